package com.sellalia.common.view.wheel.views;

/**
 * Told when the wheel's current item changes.
 */
public interface OnWheelChangedListener {
    /**
     * Both values are item indexes, and the listener is only called when they differ.
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
