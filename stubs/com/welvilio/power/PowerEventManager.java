package com.welvilio.power;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Welvilio monitoring agent (not served by a registry); it records nothing.
 * It keeps the registered listeners.
 */
public class PowerEventManager {

    private static final PowerEventManager INSTANCE = new PowerEventManager();

    private final List<PowerListener> listeners = new CopyOnWriteArrayList<>();

    public static PowerEventManager getInstance() {
        return INSTANCE;
    }

    public void registerListener(PowerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(PowerListener listener) {
        listeners.remove(listener);
    }
}
