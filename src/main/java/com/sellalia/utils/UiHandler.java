/*
 * A Handler that holds its activity only weakly, so pending messages don't keep a finished
 * activity in memory; handleMessage returns early once the activity is gone.
 */
package com.sellalia.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class UiHandler extends Handler {

    private WeakReference<Activity> activityRef;

    /**
     * The implicit no-argument Handler constructor binds to the current thread's Looper, so create
     * this on a thread that has one.
     */
    public UiHandler(Activity activityRef) {
        this.activityRef = new WeakReference<Activity>(activityRef);
    }

    @Override
    public void handleMessage(Message msg) {
        Activity activity = activityRef.get();
        if (activity == null) return;
    }
}
