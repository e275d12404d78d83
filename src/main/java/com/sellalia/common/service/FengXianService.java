/*
 * Service that, once started, runs a 15-second timer. Each tick queries the option trading account
 * and checks for a new calendar day. The day is stored in encrypted preferences under
 * "system_data". When it changes, the "risk_tip" JSON is reset to false for both FXDJ and FXDJ1.
 * onCreate goes foreground on Android O and later, caches the app instance that queryTradeInfo
 * reads, and makes sure a risk_tip value exists.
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

import com.sellalia.utils.StringUtils;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FengXianService extends Service {
    private long intervalMillis = 15000;
    /**
     * A daemon Timer, so its thread does not keep the process alive by itself.
     */
    private Timer timer = new Timer(true);
    private TimerTask refreshTask;

    private QlMobileApp app;

    public FengXianService() {
    }

    /**
     * handleMessage is not overridden, so messages sent to this handler are not acted on by this
     * service.
     */
    private Handler handler = new Handler() {
    };

    private String getTodayDate(){
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date(System.currentTimeMillis());
        // Produces a year-month-day string that checkDateChange compares by plain string equality.
        return format.format(date);
    }

    public void saveRiskTip(boolean tip, boolean tip1) {
        Map<String, Object> objectMap = new HashMap<>();
        objectMap.put("FXDJ", tip);
        objectMap.put("FXDJ1", tip1);
        // Stored as one JSON object holding the two boolean flags under FXDJ and FXDJ1.
        PreferenceHelper.getInstance(getApplicationContext()).putEncryptedString("risk_tip", new Gson().toJson(objectMap));
    }

    public void checkDateChange() {
        String systemData = getSystemData();
        String today = getTodayDate();

        // With no stored date, today is recorded and the risk flags are left as they are.
        if (StringUtils.isEmpty(systemData)) {
            saveSystemData(today);
            return;
        }
        if (!systemData.equals(today)){ // 新的一天
            saveSystemData(today);

            // 清空高风险提示
            saveRiskTip(false, false);
        }
    }

    public boolean hasRiskTip() {
        // Only tests whether a non-empty string is stored; the JSON content is not checked.
        return !StringUtils.isEmpty(PreferenceHelper.getInstance(getApplicationContext()).getString2("risk_tip"));
    }

    public void ensureRiskTip() {
        if (!hasRiskTip())
            saveRiskTip(false, false);
    }

    public void queryTradeInfo() {
        // Both guards return quietly, so a tick without a trade connection or login sends nothing.
        if (null == app.mTradeqqNet){
            return;
        }
        if(!app.isTradeLogin){
            return;
        }
        // Points the trade connection's replies at this service's handler on every tick before
        // sending.
        app.mTradeqqNet.setHandler(handler);

        TradeBaseBean bean = new TradeBaseBean();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        app.mTradeqqNet.sendBase217(bean);
    }

    @Override
    public void onCreate() {
        super.onCreate();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("service_05", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(channel);
                Notification notification = new Notification.Builder(getApplicationContext(), "service_05").build();
                startForeground(1, notification);
            }
        }

        // Must be set before onStart schedules the timer, because queryTradeInfo dereferences app.
        app = QlMobileApp.getInstance();

        ensureRiskTip();
    }

    public String getSystemData() {
        return PreferenceHelper.getInstance(getApplicationContext()).getString2("system_data");
    }

    public void saveSystemData(String todayDate) {
        PreferenceHelper.getInstance(getApplicationContext()).putEncryptedString("system_data", todayDate);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        refreshTask = new TimerTask() {

            @Override
            public void run() {
                DebugLog.logVerbose("TEST","3秒");

                queryTradeInfo();
                checkDateChange();
            }
        };
        // Runs immediately and then every intervalMillis. Each onStart adds another task to the
        // same timer, so two starts give two queries per interval.
        timer.schedule(refreshTask, 0, intervalMillis);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The default implementation forwards to onStart, which schedules the refresh task.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
