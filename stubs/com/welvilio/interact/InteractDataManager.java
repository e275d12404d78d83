package com.welvilio.interact;

import com.welvilio.action.ActionEvent;
import com.welvilio.agent.android.business.entity.InteractResultBean;
import com.welvilio.core.Agent;
import com.welvilio.power.PowerEvent;
import com.welvilio.trace.TraceEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Welvilio monitoring agent (not served by a registry); it records nothing.
 * It collects no interaction results, so both result lists are empty.
 */
public class InteractDataManager {

    private volatile boolean timedOut;
    private int sampleInterval;

    public static void init(Agent agent) {
    }

    public static final class InstanceHolder {
        public static final InteractDataManager INSTANCE = new InteractDataManager();
    }

    public List<InteractResultBean> getResults() {
        return new ArrayList<>();
    }

    public List<InteractResultBean> getCachedResults() {
        return new ArrayList<>();
    }

    public void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    public void setSampleInterval(int sampleInterval) {
        this.sampleInterval = sampleInterval;
    }

    public void start() {
    }

    public void stop() {
    }

    public void pause() {
    }

    public void flush(boolean force) {
    }

    public void clear() {
    }

    public void finish() {
    }

    public void handleActionEvent(ActionEvent event) {
    }

    public void handleTraceEvent(TraceEvent event) {
    }

    public void handlePowerEvent(PowerEvent event) {
    }
}
