package com.sellalia.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its activity weakly. Once that activity is gone or destroyed,
 * messages are dropped instead of reaching handleMessage. Built with no activity (a fragment's
 * field set before it is attached), it passes every message on.
 */
public class WeakActivityHandler extends Handler {

    private final WeakReference<Activity> activityReference;
    private final boolean hasActivity;

    public WeakActivityHandler(Activity activity) {
        super(Looper.getMainLooper());
        activityReference = new WeakReference<>(activity);
        // Recorded here because a reference to a null activity cannot be told apart from one that
        // was cleared.
        hasActivity = activity != null;
    }

    @Override
    public void dispatchMessage(Message msg) {
        Activity activity = activityReference.get();
        // A missing or destroyed activity means the message is dropped silently; no callback runs.
        if (hasActivity && (activity == null || activity.isDestroyed())) {
            return;
        }
        super.dispatchMessage(msg);
    }
}
