/*
 * Wraps one int, set by the constructor and read through getValue.
 */
package com.sellalia.common.app;

public class ValueHolder {
    private int value = -1;

    public ValueHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
