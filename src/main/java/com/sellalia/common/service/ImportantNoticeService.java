/*
 * Short-lived launcher service. On creation it goes foreground on Android O and later, using
 * channel service_02. It then starts RequstHq16Service and RequstHq29Service, as foreground
 * services on O and later and as plain services before that. A delayed handler message 1000 then
 * stops this service after 20 seconds. Nothing is done per start and binding returns null.
 */
package com.sellalia.common.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.datong.fz.R;
import com.sellalia.utils.DebugLog;

public class ImportantNoticeService extends Service {
    private String TAG = "ImportantNoticeService";

    public ImportantNoticeService() {
    }

    /**
     * Created during service construction on the main thread, so handleMessage runs there. Message
     * 1000 is the only one acted on.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
            switch (msg.what) {
                case 1000:

                    stopSelf();
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("service_02", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(channel);
                Notification notification = new Notification.Builder(getApplicationContext(), "service_02").build();
                startForeground(1, notification);
            }
        }


        Intent intent16 = new Intent(getApplicationContext(), RequstHq16Service.class);
        Intent intent29 = new Intent(getApplicationContext(), RequstHq29Service.class);
        // On O and later a service started this way must call startForeground soon after starting.
        // RequstHq16Service does this in its onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent16);
        } else {
            startService(intent16);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent29);
        } else {
            startService(intent29);
        }

        // 20000 ms after creation this service stops itself; the services it started are not
        // stopped here.
        handler.sendEmptyMessageDelayed(1000, 20000);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
