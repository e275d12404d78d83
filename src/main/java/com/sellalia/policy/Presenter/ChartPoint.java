package com.sellalia.policy.Presenter;

/**
 * One point of a strategy profit chart: x is the underlying price and y the profit, in the
 * scaled units the presenters compute with.
 */
public class ChartPoint {

    public float x;
    public float y;

    /**
     * Fields are public and mutable, so any write changes the point in place.
     */
    public ChartPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
