package com.welvilio.lags;

/**
 * Stand-in for the Welvilio monitoring agent (not served by a registry); it records nothing.
 * flush and report have no data to send.
 */
public class LagsMonitor {

    public void flush(long delayMillis) {
    }

    public void report() {
    }
}
