package com.welvilio.agent.android.business.entity;

/**
 * Stand-in for the Welvilio monitoring agent (not served by a registry); it records nothing.
 * One memory and CPU sample.
 */
public class MemoryCpuInfoBean {

    public long mStartTimeUs;
    public double mAppCpu;
    public long mAppMemory;
}
