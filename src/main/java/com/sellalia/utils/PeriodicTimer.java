/*
 * start() and stop() share the timer field, so a second start() replaces the running Timer instead
 * of adding one, and stop() may be called at any time.
 */
package com.sellalia.utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a task every period milliseconds, the first time one period after start.
 */
public class PeriodicTimer {

    private final int period;
    private final TimerTask task;
    private Timer timer;

    public PeriodicTimer(int period, TimerTask task) {
        this.period = period;
        this.task = task;
    }

    public void start() {
        stop();
        timer = new Timer();
        // A fresh wrapper is scheduled on each start, because a TimerTask that was scheduled once
        // cannot be scheduled again.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        }, period, period);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
