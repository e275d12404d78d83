package com.welvilio.sampling;

import com.welvilio.agent.android.business.entity.MemoryCpuInfoBean;

/**
 * Stand-in for the Welvilio monitoring agent (not served by a registry); it records nothing.
 */
public interface MemoryCpuListener {

    void onMemoryCpuSample(MemoryCpuInfoBean event);
}
