package com.welvilio.core;

import android.content.Context;

import com.welvilio.lags.LagsMonitor;

/**
 * Stand-in for the Welvilio monitoring agent (not served by a registry); it records nothing.
 * It holds what Welvilio.start was given and the lags monitor.
 */
public class Agent {

    private static final Agent INSTANCE = new Agent();

    private final LagsMonitor lagsMonitor = new LagsMonitor();
    private Context context;
    private String applicationToken;
    private String configUrl;

    public static Agent getInstance() {
        return INSTANCE;
    }

    public void configure(Context context, String applicationToken, String configUrl) {
        this.context = context;
        this.applicationToken = applicationToken;
        this.configUrl = configUrl;
    }

    public LagsMonitor getLagsMonitor() {
        return lagsMonitor;
    }
}
