/*
 * Reacts to any broadcast it receives by logging the action and scheduling reconnection work on
 * the shared TaskExecutor. After a 600 ms pause, quote reconnection starts for three channels if
 * the network is available. Option trade reconnection starts when trading is logged in and
 * isqqReconnect is false. Stock trade reconnection starts when isGpLogin is true and isgpReconnect
 * is false. The two trade reconnects first reset a ConnectionManager counter.
 */
package com.sellalia.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.net.ConnectionManager;
import app.net.connection.TaskExecutor;
import app.trade.reconnect.GpTradeReconnector;
import app.trade.reconnect.QqTradeReconnector;
import app.trade.reconnect.QuoteReconnector;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DeviceInfoUtil;

public class NetworkChangedReceiver extends BroadcastReceiver {

    private static final String TAG = NetworkChangedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        DebugLog.logInfo(TAG, "action:" + action);

        // The action is not checked, so every broadcast routed here triggers the same reconnect
        // attempt.
        reconnectOnNetworkChange(context);
    }

    private void reconnectOnNetworkChange(Context context) {
        try {
            TaskExecutor.getInstance().execute(() -> {

                // This sleep runs on the executor thread, so onReceive returns without waiting for
                // it.
                SystemClock.sleep(600);

                // 行情网络断了重连
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    DebugLog.logInfo("网络连接>>>系统网络状态监听>>>行情开始重连");

                    // Three separate quote reconnects are started, one per channel number.
                    QuoteReconnector.getInstance().startReconnect(2);
                    QuoteReconnector.getInstance().startReconnect(6);
                    QuoteReconnector.getInstance().startReconnect(7);
                }

                // 期权网络断了重连
                if (QlMobileApp.getInstance().isTradeLogin && !QlMobileApp.getInstance().isqqReconnect) {
                    DebugLog.logInfo("网络连接>>>系统网络状态监听>>>期权开始重连");
                    // retryCount is cleared before the option reconnector starts.
                    ConnectionManager.getInstance().retryCount = 0;
                    QqTradeReconnector.getInstance().start();
                }

                // 股票网络断了重连
                if (QlMobileApp.getInstance().isGpLogin && !QlMobileApp.getInstance().isgpReconnect) {
                    DebugLog.logInfo("网络连接>>>系统网络状态监听>>>股票开始重连");
                    // errorCount is cleared before the stock trade reconnector starts.
                    ConnectionManager.getInstance().errorCount = 0;
                    GpTradeReconnector.getInstance().start();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
