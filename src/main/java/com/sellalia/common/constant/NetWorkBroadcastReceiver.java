/*
 * A broadcast receiver whose onReceive ignores its context and intent, so a delivered broadcast
 * has no effect.
 */
package com.sellalia.common.constant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 网络状态监听
 */
public class NetWorkBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
