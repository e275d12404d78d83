package com.welvilio.log;

import android.util.Log;

/**
 * Stand-in for the Welvilio monitoring agent (not served by a registry); it records nothing.
 * Messages go to the Android log under the tag "Welvilio".
 */
public class AgentLog {

    private static final String TAG = "Welvilio";
    private static final AgentLog INSTANCE = new AgentLog();

    public static AgentLog getInstance() {
        return INSTANCE;
    }

    public void error(String message, Throwable error) {
        Log.e(TAG, message, error);
    }

    public void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }
}
