package com.welvilio.trace;

/**
 * Stand-in for the Welvilio monitoring agent (not served by a registry); it records nothing.
 */
public interface TraceListener {

    void onTraceEvent(TraceEvent event);
}
