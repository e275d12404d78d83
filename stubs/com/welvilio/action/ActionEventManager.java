package com.welvilio.action;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Welvilio monitoring agent (not served by a registry); it records nothing.
 * It keeps the registered listeners.
 */
public class ActionEventManager {

    private static final ActionEventManager INSTANCE = new ActionEventManager();

    private final List<ActionListener> listeners = new CopyOnWriteArrayList<>();

    public static ActionEventManager getInstance() {
        return INSTANCE;
    }

    public void registerListener(ActionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(ActionListener listener) {
        listeners.remove(listener);
    }
}
