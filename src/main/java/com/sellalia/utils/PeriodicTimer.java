package com.sellalia.utils;

import java.util.TimerTask;

public class PeriodicTimer {
    public PeriodicTimer(int period, TimerTask task) {
    }
}
