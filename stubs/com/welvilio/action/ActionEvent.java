package com.welvilio.action;

/**
 * Stand-in for the Welvilio monitoring agent (not served by a registry); it records nothing.
 * A page event: its type, state, time and page.
 */
public class ActionEvent {

    public static final String TYPE_ENTER = "enter";
    public static final String TYPE_RESUME = "resume";
    public static final String TYPE_EXIT = "exit";

    private final String type;
    private final int state;
    private final long timestamp;
    private final String pageName;

    public ActionEvent(String type, int state, long timestamp, String pageName) {
        this.type = type;
        this.state = state;
        this.timestamp = timestamp;
        this.pageName = pageName;
    }

    public String getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getPageName() {
        return pageName;
    }
}
