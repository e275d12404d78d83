/*
 * Watches activity lifecycles to notice the app coming back from the background, then applies the
 * user's auto-disconnect setting and broker-specific reconnection. inBackground and lastPausedTime
 * are public and are set outside this class; here inBackground is only cleared. On the first
 * resume after that, checkTimeout compares the time away with the 15- or 30-minute option. If a
 * trading login is still active, showTimeoutDialog asks the user to log in again and clears both
 * login flags on confirm.
 */
package com.sellalia.common.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.service.ActivityHolder;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.login.LoginEvent;
import com.sellalia.utils.DebugLog;

import app.net.ConnectionManager;
import app.net.connection.TaskExecutor;
import app.trade.reconnect.GpTradeReconnector;
import app.trade.reconnect.QqTradeReconnector;
import com.sellalia.utils.StringUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * 监听应用回到前台, 后台停留超时后提示用户重新登录
 */
public class BackgroundTimeoutMonitor implements Application.ActivityLifecycleCallbacks {
    /**
     * Created by register; getInstance returns null until register has run.
     */
    private static BackgroundTimeoutMonitor instance;
    public long lastPausedTime;
    public boolean inBackground;
    /**
     * Allowed minutes away. It is kept between checks, so a saved setting matching neither option
     * reuses the last value, which is 0 at start.
     */
    int timeoutMinutes=0;
    private BackgroundTimeoutMonitor() {}

    /**
     * Repeated calls are ignored, so the callbacks are registered with the application only once.
     */
    public static void register(Application app) {
        if (instance == null) {
            instance = new BackgroundTimeoutMonitor();
            app.registerActivityLifecycleCallbacks(instance);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Every resume records the resumed activity, whether or not the app was in the background.
        ActivityHolder.getInstance().setActivity(activity);
        // Only acts on the first resume after BaseActivity.onStop saw the app go to the background.
        if (inBackground) {
            //后台切换到前台
            inBackground = false;
            checkTimeout(activity);
            // Broker id 11 restarts both trade reconnectors. Id 45 shuts the task executor, closes
            // connection 2 and asks for a new quote connection. Any other id does nothing here.
            if (QlMobileApp.getInstance().mConfigInfo.getQsId()==11){
                QqTradeReconnector.getInstance().start();
                GpTradeReconnector.getInstance().start();
            }else if (QlMobileApp.getInstance().mConfigInfo.getQsId()== 45){ //自动重连
                TaskExecutor.getInstance().shutdown();
                ConnectionManager.getInstance().closeConnection(2);
                ConnectionManager.getInstance().getHqConnection();//行情自动重连
            }
        }
    }

    public static BackgroundTimeoutMonitor getInstance() {
        return instance;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    private void checkTimeout(Activity activity) {
        final QlMobileApp app =QlMobileApp.getInstance();
        String disconnectTime = QlMobileApp.getInstance().spUtils.getString("SETTING_LOGIN_TIME");
        DebugLog.logDebug("Foreground", "handlerDisconnectTimer: disconnectTime = " + disconnectTime);
        DebugLog.logInfo("alder", disconnectTime);

        // An unset value or the stay-logged-in option ends the check with no timeout.
        if (StringUtils.isEmpty(disconnectTime)
                || activity.getResources().getString(R.string.always_login).equals(disconnectTime)) {
            return;
        }

        if (activity.getResources().getString(R.string.fifteen_minute_exit).equals(disconnectTime)) {
            timeoutMinutes = 15;
        } else if (activity.getResources().getString(R.string.thirty_minute_exit).equals(disconnectTime)) {
            timeoutMinutes = 30;
        }
        // Example: the 15-minute option gives a threshold of 15*60*1000 = 900000 ms, so returning
        // after 16 minutes (960000 ms) shows the dialog if either login flag is set. A zero
        // lastPausedTime skips it.
        if (lastPausedTime != 0 &&
                (System.currentTimeMillis() - lastPausedTime) >= (timeoutMinutes * 60 * 1000) &&
                (app.isGpLogin || app.isTradeLogin)) {
            showTimeoutDialog(activity);
        }
    }

    private void showTimeoutDialog(Activity activity) {
        Bundle args = new Bundle();
        String message = activity.getString(R.string.ql_app_name) + "切换到后台的时间超过"+timeoutMinutes+"分钟,自动断开连接,请重新登陆.";

        args.putString("dialog_content", message);
        args.putString("dialog_button", activity.getString(R.string.ql_ok));

        final SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
        final QlMobileApp app = QlMobileApp.getInstance();
        // The login flags are checked again at click time. The logout event is posted before they
        // are cleared, and only if some login is still active.
        dialog.setButtonListener(button -> {
            if (app.isGpLogin || app.isTradeLogin) {
                EventBus.getDefault().post(new LoginEvent(0));
                app.isGpLogin = false;
                app.isTradeLogin = false;
            }
            dialog.dismiss();
        });

        // Only BaseActivity supplies the fragment manager used here; other activities get no
        // dialog.
        if (activity instanceof BaseActivity) {
            dialog.show(((BaseActivity) activity).getSupportFragmentManager(), "");
        }
    }

    // 其他必要回调
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState){}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    @Override public void onActivityDestroyed(Activity a) {}
}
