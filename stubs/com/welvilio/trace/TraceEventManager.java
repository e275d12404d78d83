package com.welvilio.trace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Welvilio monitoring agent (not served by a registry); it records nothing.
 * It keeps the registered listeners.
 */
public class TraceEventManager {

    private static final TraceEventManager INSTANCE = new TraceEventManager();

    private final List<TraceListener> listeners = new CopyOnWriteArrayList<>();

    public static TraceEventManager getInstance() {
        return INSTANCE;
    }

    public void registerListener(TraceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(TraceListener listener) {
        listeners.remove(listener);
    }
}
