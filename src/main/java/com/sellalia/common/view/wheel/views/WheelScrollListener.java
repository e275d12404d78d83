package com.sellalia.common.view.wheel.views;

/**
 * Told when the user starts and stops turning the wheel.
 */
public interface WheelScrollListener {
    /**
     * Called on the first move of at least one row; onScrollingFinished follows on up or cancel.
     */
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
