/*
 * Broadcast receiver whose onReceive is empty, so any broadcast delivered to it has no effect.
 */
package com.sellalia.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class JPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
