package com.welvilio.lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Welvilio monitoring agent (not served by a registry); it records nothing.
 * It keeps the registered listeners.
 */
public class AppStateMonitor {

    private static final List<AppStateListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(AppStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(AppStateListener listener) {
        listeners.remove(listener);
    }
}
