/*
 * Wraps a single BrokersInfo, which is set at construction and read back through getBrokers.
 */
package com.sellalia.common.bean;

public class BrokersEvent {
    private BrokersInfo mBrokers;

    public BrokersEvent(BrokersInfo mBrokers) {
        this.mBrokers = mBrokers;
    }

    public BrokersInfo getBrokers() {
        return mBrokers;
    }
}
