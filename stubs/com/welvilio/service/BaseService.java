package com.welvilio.service;

import com.welvilio.core.Agent;
import com.welvilio.log.AgentLog;

/**
 * Stand-in for the Welvilio monitoring agent (not served by a registry); it records nothing.
 * A monitoring service that the agent starts and stops.
 */
public abstract class BaseService {

    public enum State {
        START_BEGIN, START_SUCCESS, START_FAILED, STOP_BEGIN, STOP_SUCCESS
    }

    protected final Agent agent;
    protected final AgentLog log = AgentLog.getInstance();

    public BaseService(Agent agent) {
        this.agent = agent;
    }

    public abstract boolean startMonitoring();

    public abstract boolean stopMonitoring();

    public abstract void onReset();

    protected void logStatus(String name, State state) {
        log.debug("%s %s", name, state);
    }
}
