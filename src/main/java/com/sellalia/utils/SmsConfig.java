package com.sellalia.utils;

/**
 * Build-wide switch over the [SmsSwitch] section: when it is on, IniFile reports SMS verification
 * as off whatever the config file says. This build leaves the choice to qlmobile.cfg.
 */
final class SmsConfig {

    private SmsConfig() {
    }

    /**
     * A constant false leaves IniFile to follow the configuration file.
     */
    static boolean isSmsDisabled() {
        return false;
    }
}
