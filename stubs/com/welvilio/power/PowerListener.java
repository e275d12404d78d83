package com.welvilio.power;

/**
 * Stand-in for the Welvilio monitoring agent (not served by a registry); it records nothing.
 */
public interface PowerListener {

    void onPowerEvent(PowerEvent event);
}
