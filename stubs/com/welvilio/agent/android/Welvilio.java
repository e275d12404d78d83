package com.welvilio.agent.android;

import android.content.Context;

import com.welvilio.core.Agent;

/**
 * Stand-in for the Welvilio monitoring agent (not served by a registry); it records nothing.
 * start() only hands the application token and the configuration address to the Agent.
 */
public class Welvilio {

    private final String applicationToken;
    private String configUrl;

    private Welvilio(String applicationToken) {
        this.applicationToken = applicationToken;
    }

    public static Welvilio withApplicationToken(String applicationToken) {
        return new Welvilio(applicationToken);
    }

    public Welvilio withConfigUrl(String configUrl) {
        this.configUrl = configUrl;
        return this;
    }

    public void start(Context context) {
        Agent.getInstance().configure(context.getApplicationContext(), applicationToken, configUrl);
    }
}
