package com.sellalia.common.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.datong.fz.R;

/**
 * Registered by the base activities while they live: when the home key sends the app to the
 * background, the user is told that the app now runs in the background.
 */
public class HomeReceiver extends BroadcastReceiver {

    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The system sends this broadcast for several reasons. Only the home key reason shows the
        // message.
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())
                && SYSTEM_DIALOG_REASON_HOME_KEY.equals(intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY))) {
            // The application context is used because the toast is shown while the activity is
            // leaving the foreground.
            Toast.makeText(context.getApplicationContext(),
                    context.getString(R.string.ql_app_name) + "已经被切换到后台", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each register needs an unregister from the same activity before it is destroyed, or Android
     * reports the receiver as leaked.
     */
    public static void register(HomeReceiver receiver, Activity activity) {
        activity.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public static void unregister(HomeReceiver receiver, Activity activity) {
        try {
            activity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Not registered: the activity was destroyed before it started.
        }
    }
}
