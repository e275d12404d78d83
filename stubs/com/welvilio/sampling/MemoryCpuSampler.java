package com.welvilio.sampling;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Welvilio monitoring agent (not served by a registry); it records nothing.
 * It keeps the registered listeners; sampling takes no samples.
 */
public class MemoryCpuSampler {

    private static final MemoryCpuSampler INSTANCE = new MemoryCpuSampler();

    private final List<MemoryCpuListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean sampling;

    public static MemoryCpuSampler getInstance() {
        return INSTANCE;
    }

    public void registerListener(MemoryCpuListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(MemoryCpuListener listener) {
        listeners.remove(listener);
    }

    public void startSampling() {
        sampling = true;
    }

    public void stopSampling() {
        sampling = false;
    }
}
