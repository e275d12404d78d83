package com.geemee.devices;

/**
 * Stand-in for the geemee device SDK's network listener (not served by a registry). Each change
 * passes the three type constants first, then the previous and the current type.
 */
public interface NetworkListener {

    void onNetworkChanged(int wifiType, int mobileType, int noneType, int previousType, int currentType);
}
