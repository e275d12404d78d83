package com.welvilio.trace;

/**
 * Stand-in for the Welvilio monitoring agent (not served by a registry); it records nothing.
 * A traced call and its data.
 */
public class TraceEvent {

    private final Object data;

    public TraceEvent(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
