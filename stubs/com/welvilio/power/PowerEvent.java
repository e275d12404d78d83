package com.welvilio.power;

/**
 * Stand-in for the Welvilio monitoring agent (not served by a registry); it records nothing.
 * A change of the battery level.
 */
public class PowerEvent {

    public final int level;

    public PowerEvent(int level) {
        this.level = level;
    }
}
