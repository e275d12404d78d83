/*
 * Carries an integer event type and optional payload; the one-argument constructor leaves data
 * null.
 */
package com.sellalia.common.app;

public class StatusEvent {
    private int type;
    private Object data;

    public StatusEvent(int event, Object obj) {
        type = event;
        data = obj;
    }

    public Object getData() {
        return data;
    }

    public int getType() {
        return type;
    }

    public StatusEvent(int event) {
        type = event;
    }

}
