/*
 * Started service that watches whether a given process is still in the foreground and announces
 * once when it is not. Each start reads className and pageName from the intent extras and restarts
 * a 50 ms polling timer. The timer runs checkTask, which tests isPageForeground. On the first
 * negative result it posts a notification and a toast on the main thread and cancels the timer.
 * The static helpers query ActivityManager for the app process, the running pid or the top
 * activity, and do not use the service state.
 */
package com.sellalia.common.service;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;

import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class AppStatusService extends Service {

    /**
     * Fully qualified activity class name from the "className" extra; Class.forName loads it to
     * build the notification's click intent.
     */
    private String className;
    /**
     * Compared with running process names, not activity names; a null value never matches.
     */
    private String pageName;
    private Timer timer;
    /**
     * Bound to the main looper because the toast and notification are posted from the Timer
     * thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    TimerTask checkTask = new TimerTask() {
        @Override
        public void run() {
            boolean isForeground = isPageForeground();
            if(!isForeground){//应用在后台
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showBackgroundNotification();
                        Toast.makeText(getApplicationContext(),String.format("%s,%s", getString(R.string.ql_app_name),"已经运行到后台"),Toast.LENGTH_SHORT).show();
                    }
                });
                // Cancelling from inside the task stops all later runs, so the notice appears once
                // per start.
                timer.cancel();
            }
        }
    };

    public AppStatusService() {
    }

    private void showBackgroundNotification() {
        Intent intent= null;
        try {
            // className comes from the start intent; if it is missing or cannot be loaded, intent
            // stays null and the notice is posted without a click intent.
            intent = new Intent(this, Class.forName(className));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // FLAG_UPDATE_CURRENT with request code 0 lets a new notice update the extras of an
        // existing pending intent.
        PendingIntent pendingIntent = intent == null ? null : PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setSmallIcon(R.mipmap.appicon);// 设置小图标
        builder.setAutoCancel(true);
        builder.setContentTitle("提示");
        builder.setContentIntent(pendingIntent);// 设置通知栏点击意图
        builder.setContentText(String.format("%s,%s", getString(R.string.ql_app_name),"已经运行到后台"));

        // Id 0 means each new notice replaces the previous one instead of stacking.
        notificationManager.notify(0, builder.build());
    }

    @Override
    public void onStart(Intent intent, int startId) {
        try{
            Bundle bundle = null;
            if(intent!=null){
                bundle = intent.getExtras();
            }
            // Without extras the values from an earlier start are kept. On a first start they stay
            // null, so the check fails on the first tick and the notice shows after about 50 ms.
            if (bundle != null) {
                className = bundle.getString("className");
                pageName = bundle.getString("pageName");
            }

            // Each start creates a new Timer and a new task that runs checkTask, since a TimerTask
            // can be scheduled only once.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkTask.run();
                }
            }, 50, 50);//每定时50毫秒检查程序在前台还是后台。
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The default implementation forwards to onStart, which is where the timer is set up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 判断应用进程是否在前台
     * @return 应用进程在前台时返回true, 否则返回false
     */
    public static boolean isAppForeground() {
        ActivityManager activityManager = (ActivityManager) QlMobileApp.getInstance().getContext().getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            // Matches only a foreground process whose name equals this application's own process
            // name.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && TextUtils.equals(appProcess.processName, QlMobileApp.getInstance().getContext().getApplicationInfo().processName)) {
                return true;
            }
        }

        return false;
    }

    public boolean isPageForeground() {
        ActivityManager manager = (ActivityManager) QlMobileApp.getInstance().getContext().getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();
        // A null process list counts as not in the foreground.
        if (runningAppProcesses != null){
            for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(pageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断该应用app的进程是否已经启动
     *
     * @param context
     * @return true--> 启动
     */
    public static boolean isAppProcessRunning(Context context) {
        final int pid = android.os.Process.myPid();

        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Looks for this process's own pid among the running processes.
            if (process.pid == pid) {
                return true;
            }
        }

        return false;
    }

    public static boolean isTopActivity(String contains) {
        // A null or empty argument returns false before ActivityManager is queried.
        if(TextUtils.isEmpty(contains)) return false;

        List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager)QlMobileApp.getInstance().getContext().getSystemService(Context.
                ACTIVITY_SERVICE)).getRunningTasks(1);
        if(tasks != null && tasks.size() > 0) {
            // Only the top task is requested. The match is a substring test on the top activity's
            // class name, and a null topActivity throws.
            return Objects.requireNonNull(tasks.get(0).topActivity).getClassName().contains(contains);
        }
        return false;
    }

}
