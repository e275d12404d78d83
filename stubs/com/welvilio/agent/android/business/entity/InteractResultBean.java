package com.welvilio.agent.android.business.entity;

/**
 * Stand-in for the Welvilio monitoring agent (not served by a registry); it records nothing.
 * The result of one page interaction.
 */
public class InteractResultBean {

    public String pageName;
    public long startTimeUs;
    public long endTimeUs;
}
