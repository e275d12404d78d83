package com.welvilio.lifecycle;

/**
 * Stand-in for the Welvilio monitoring agent (not served by a registry); it records nothing.
 * The app coming to the foreground (onStart) or going to the background (onStop).
 */
public interface AppStateListener {

    void onStart();

    void onStop();
}
