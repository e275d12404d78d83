/*
 * Getter and setter pair that ValueBridge reads on a background thread and writes on the main
 * thread.
 */
package com.sellalia.utils.rx;

public interface ValueHolder<T> {
    void setValue(T value);

    T getValue();
}
