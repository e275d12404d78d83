/*
 * Abstract base for the app's screens. onCreate fixes orientation on translucent windows, styles
 * the status bar and binds to the shared QlMobileApp state. It registers a screen on/off receiver,
 * then calls the subclass hooks initView, initData, initParams, initOther and initListener in that
 * order. Handler messages close a loading dialog and show error text in a message dialog before
 * reaching the subclass's onMessage; both dialogs live in static fields shared by every screen.
 * Bus MessageEvents go to handleRecvMessage instead. Lifecycle methods register and release
 * EventBus and the receivers, and onStop records background timestamps on the app object.
 */
package com.sellalia.common.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import account.format.ForegroundAppUtils;

import trade.protocol.RecordSet;

import cn.feng.skin.manager.base.SkinBaseFragmentActivity;

import com.datong.fz.R;
import com.gyf.immersionbar.ImmersionBar;
import com.sellalia.common.app.AppCallback;
import com.sellalia.common.app.AppEvent;
import com.sellalia.common.app.BackgroundTimeoutMonitor;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.basenew.MessageHandler;
import com.sellalia.common.constant.NetWorkBroadcastReceiver;
import com.sellalia.common.receiver.HomeReceiver;
import com.sellalia.common.view.NoticeManager;
import com.sellalia.common.view.RiskTipManager;
import com.sellalia.main.activity.RiseFallActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.LoadingDialog;
import com.sellalia.utils.OrientationUtils;
import com.sellalia.utils.ToastManager;
import com.sellalia.utils.ToastUtils;
import com.sellalia.utils.TradeUtils;
import com.sellalia.utils.WeakActivityHandler;

import hq.message.MessageEvent;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends SkinBaseFragmentActivity implements AppCallback, AppEvent, MessageHandler {

    private static final String TAG = BaseActivity.class.getSimpleName();
    protected QlMobileApp app;
    protected FragmentActivity activity;
    /**
     * Static, so shared by all screens: showLoading on one screen replaces a dialog opened by
     * another, and onDestroy of any screen closes whichever is showing.
     */
    public static LoadingDialog progressDialog;
    /**
     * Shared across screens like progressDialog; showMessageDialog replaces it and onDestroy of
     * any screen closes it.
     */
    public static DialogUtils messageDialog;
    protected Context appContext;
    /**
     * While true, the handler suppresses the error dialog for string payloads in cases -100 and
     * 102.
     */
    protected boolean isSubHandError = false;
    public boolean pendingFlag = false;
    /**
     * True between onResume and onPause.
     */
    public boolean resumed;
    protected IniFile iniFile;
    /**
     * Set from mConfigInfo.getQsId() in onCreate before any init hook runs, so subclasses can
     * branch on it in initView.
     */
    public int configType;

    /**
     * Filled by initScreenMetrics during initApp, so valid from initView onward.
     */
    protected int screenWidth;
    protected int screenHeight;

    /**
     * Registered in onStart and unregistered in onDestroy.
     */
    private HomeReceiver homeReceiver = new HomeReceiver();

    private void initScreenMetrics() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Reads the default display's pixel size.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
    }

    private void initStatusBar() {
        try {
            ImmersionBar immersionBar = ImmersionBar.with(this); //在BaseActivity里执行
            immersionBar.statusBarColor(R.color.ql_title_bg);
            // Dark status-bar text unless the ql_statusbar_text_is_white string is exactly "true".
            immersionBar.statusBarDarkFont(!TextUtils.equals(getResources().getString(R.string.ql_statusbar_text_is_white), "true"));
            immersionBar.fitsSystemWindows(true);
            immersionBar.init();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initApp() {
        app = QlMobileApp.getInstance();
        app.getDataManager();
        iniFile = app.getMIniFile();
        appContext = this.getApplicationContext();
        activity = this;

        // With no connect address the process is ended at once rather than continuing without a
        // server address.
        if (app.mConnectAddress == null) {
            Process.killProcess(Process.myPid());
        }
        if (app.mHqNet == null) {
            // Builds the quote network from the stored addr_hq list when missing; onResume repeats
            // the check.
            app.initHqNet(app.spUtils.getStringList("addr_hq"));
        }

        //注册广播监控锁屏
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.test.receive.data");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Unregistered in onDestroy; networkReceiver acts only on ACTION_SCREEN_OFF of these
        // actions.
        registerReceiver(networkReceiver, filter);

        initScreenMetrics();
    }

    public boolean isAppInBackground(Context ctx) {
        ActivityManager myManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcess = myManager.getRunningAppProcesses();
        // Walks the running processes looking for the one named after this package; if none
        // matches, the app counts as not in background.
        for (ActivityManager.RunningAppProcessInfo process : runningProcess) {
            if (process.processName.equals(ctx.getPackageName())) {
                return (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
            }
        }
        return false;
    }

    /**
     * Empty MessageHandler hook; subclasses override it to take messages.
     */
    @Override
    public void handlerMsg(Message msg) {

    }

    @Override
    public void showErrorMessage(String errorInfo) {
        // Shows the text through showToast, which opens a message dialog.
        showToast(errorInfo);
    }

    /**
     * Reached from MessageEvent and MessageParams bus events on the main thread. Only what 100
     * with arg1 217 and a RecordSet payload does anything here; every other message is ignored.
     */
    public void handleRecvMessage(Message msg) {
        if (msg == null) {
            return;
        }
        //处理风险提示
        if (msg.what == 100 && msg.arg1 == 217) {
            if (msg.obj instanceof RecordSet) {
                RecordSet queryResult = (RecordSet) msg.obj;
                DebugLog.logVerbose("TEST", "BaseActiviy====handlerRecvMsg1");
                RiskTipManager.getInstance().checkRisk(this, queryResult);
            }
        }
    }

    public void showToast(String message) {
        // Despite the name this opens a message dialog with an empty button label, closable by
        // outside touch; null or empty text is dropped.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        showMessageDialog(message, "", true);
    }

    public void showLoading(String message) {
        try {
            // Closes a dialog that is still showing before opening a new one, so at most one
            // loading dialog is open from these calls.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressDialog = new LoadingDialog(activity, message);
        progressDialog.show();

        // The task only cancels its own timer after six seconds, so the dialog closes through
        // dismissLoading or onDestroy.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                timer.cancel();
            }
        };
        timer.schedule(task, 6000);
    }

    protected void showToastMessage(String title) {
        // A real toast, built on the application context; StatusEvent type 1 uses this path.
        ToastUtils.showToast(appContext, title);
    }

    /**
     * 重写Resources，使APP不随系统字体大小改变
     */
    @Override
    public Resources getResources(){
        Resources resources = super.getResources();
        // Every lookup applies a fresh default Configuration, so fontScale goes back to 1.0 each
        // time; text sizes stay fixed even with a large system font.
        Configuration config = new Configuration();
        config.setToDefaults();
        resources.updateConfiguration(config,resources.getDisplayMetrics());
        return resources;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        // On API 26+ a translucent or floating window goes through OrientationUtils before
        // super.onCreate; setRequestedOrientation skips requests in the same case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && OrientationUtils.isTranslucentOrFloating(this)) {
            OrientationUtils.fixOrientation(this);
        }

        super.onCreate(icicle);
        configType = QlMobileApp.getInstance().mConfigInfo.getQsId();

        // initApp runs before the subclass hooks, so app, iniFile, appContext and the screen size
        // are ready in initView; initData gets the saved state bundle.
        initStatusBar();
        initApp();
        initView();
        initData(icicle);
        initParams();
        initOther();
        initListener();

        if(QlMobileApp.getInstance().mConfigInfo.getScreenshotsDisabled()){
           // FLAG_SECURE blocks screenshots and screen recording of this window when the config
           // disables screenshots.
           getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases what initApp, onStart and onResume registered. Because the dialogs are static,
        // destroying this screen also closes a dialog another screen opened.
        unregisterReceiver(networkReceiver);
        unregisterEventBus();
        HomeReceiver.unregister(homeReceiver, this);
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.cancel();
            messageDialog.dismiss();
            messageDialog = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * 处理StatusEvent，在发布事件的线程中调用
     *
     * @param event 状态事件
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(StatusEvent event) {
        // Type 1 casts the data to String and shows it as a toast; type 7 passes the event to
        // TradeUtils for logout. Every event, whatever its type, then reaches onBusEvent.
        if (event.getType() == 1) {//提示框
            showToastMessage((String) event.getData());
        } else if (event.getType() == 7) {
            TradeUtils.handleLogout(event, this);
        }
        onBusEvent(event);
    }

    /**
     * 子类可重写以处理StatusEvent
     */
    public void onBusEvent(StatusEvent event){

    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // The app-name toast shown here is removed by removeLastToast in the next onResume with
        // the same text.
        ToastManager.getInstance().showToast(this, getString(R.string.ql_app_name));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume but unregistered only in onDestroy, so paused screens still
        // receive events; the isRegistered check keeps repeat resumes from registering twice.
        registerEventBus();
        // Also rebuilds the quote network when it exists but has zero addresses.
        if (null == app.mHqNet || app.mAddrNum_hq == 0) {
            app.initHqNet(app.spUtils.getStringList("addr_hq"));
        }
        // Clears the background flag that onStop and the screen-off receiver set.
        app.IsBackground = false;
        resumed = true;

        ToastManager.getInstance().removeLastToast(this, this.getString(R.string.ql_app_name));
        Log.i(TAG, "this is: " + this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        HomeReceiver.register(homeReceiver, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Login flags and timestamps are recorded only when isAppInBackground returns true. It
        // returns true when this package's process is listed with an importance other than
        // IMPORTANCE_FOREGROUND.
        if (isAppInBackground(appContext)) {
            // Unlike the screen-off receiver, this overwrites lastTimeQQ and lastTimeGP even when
            // they are already set.
            BackgroundTimeoutMonitor.getInstance().inBackground = true;
            BackgroundTimeoutMonitor.getInstance().lastPausedTime = System.currentTimeMillis();
            if (app.isTradeLogin) {
                app.IsBackground = true;
                app.lastTimeQQ = System.currentTimeMillis();
            }
            if (app.isGpLogin) {
                app.IsBackground = true;
                app.lastTimeGP = System.currentTimeMillis();
            }
        }
        //三项检查都不成立时提示并退出进程
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The three checks run on a new thread; Looper.prepare is needed because a Toast
                // needs a looper on its calling thread.
                final boolean isAppForeground = ForegroundAppUtils.isAppForeground(getApplicationContext());
                final boolean isHomeForeground = ForegroundAppUtils.isHomeForeground(getApplicationContext());
                final boolean isKeyguardLocked = ForegroundAppUtils.isKeyguardLocked(getApplicationContext());
                if (!(isAppForeground || isHomeForeground || isKeyguardLocked)) {
                    Looper.prepare();
                    Toast.makeText(BaseActivity.this.getApplicationContext(), getString(R.string.ql_app_name) + "已经被切换到后台" + "," + "不会要求你输入任何隐私信息。后台运行中请勿在任一页面输入证券资金账号、密码、身份证等重要信息", Toast.LENGTH_LONG).show();
                    Looper.loop();
                    System.exit(0);
                }
            }
        }).start();
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // A touch no view consumed hides the soft keyboard when a view has focus, returning
            // the hide result instead of the superclass result.
            return inputMethodManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    /**
     * The five hooks are called by onCreate in this order: initView, initData, initParams,
     * initOther, initListener.
     */
    protected abstract void initData(Bundle icicle);

    protected abstract void initView();

    protected abstract void initListener();

    protected abstract void initParams();

    protected abstract void initOther();

    /**
     * Handles what codes -100, 204, 205 and 102. A return inside case 204 or 205 skips the rest,
     * onMessage included. A break reaches the common tail, which closes the loading dialog, calls
     * onMessage and handles notice (243) and risk (217) record sets.
     */
    public WeakActivityHandler handler = new WeakActivityHandler(this) {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null)
                return;

            DebugLog.logInfo(TAG, "what:" + msg.what + " arg2:" + msg.arg2 + " arg1:" + msg.arg1 + " isSubHandError:" + isSubHandError);
            switch (msg.what) {
                // Closes the loading dialog and shows a String payload in the message dialog
                // unless isSubHandError is set.
                case -100:
                    dismissLoading();
                    if (msg.obj instanceof String && isSubHandError == false) {
                        showToast((String) msg.obj);
                    }
                    break;
                case 204:
                    //已登录且在后台时不处理
                    if (app.isTradeLogin && app.IsBackground) {
                        return;
                    }
                    break;
                case 205:
                    // Same rule as 204, using the GP login flag and IsBackground.
                    if (app.isGpLogin && app.IsBackground) {
                        return;
                    }
                    break;
                case 102:
                    // These arg1 values leave the case without showing anything, though the tail
                    // still closes loading: arg1 16 breaks here, and since 16 is neither 0 nor 1,
                    // dismissLoading runs below.
                    if (msg.arg2 == 1 && msg.arg1 == 5) {
                        break;
                    }
                    if (msg.arg1 == 16 || msg.arg1 == 212
                            || msg.arg1 == 1
                            || msg.arg1 == 4) {
                        break;
                    }
                    dismissLoading();
                    if (msg.obj instanceof String && isSubHandError == false) {
                        String sMsg = (String) msg.obj;
                        // Text containing any of these five phrases is never shown.
                        if (!sMsg.contains("不支持的功能号:[146,254]")
                                && !sMsg.contains("结果集没有记录")
                                && !sMsg.contains("接收委托服务器应答数据超时")
                                && !sMsg.contains("没有返回结果")
                                && !sMsg.contains("没有查询结果")) {
                            // Connection-failure text is dropped while a trade or GP login is
                            // active.
                            if (sMsg.contains("连接失败") && (app.isTradeLogin || app.isGpLogin)) {
                                break;
                            }
                            // arg1 112 shows nothing; arg1 213 on a RiseFallActivity uses
                            // showDialog, all others the replacing showMessageDialog.
                            if (msg.arg1 != 112) {
                                if(msg.arg1 == 213 && BaseActivity.this instanceof RiseFallActivity){
                                    showDialog((String) msg.obj, "");
                                }else {
                                    showToast((String) msg.obj);
                                }
                            }
                        }
                    }
                    break;
            }
            if (msg.arg1 != 0 && msg.arg1 != 1) {    //为0或1时不关闭loading层
                dismissLoading();
            }
            if (msg != null) {
                // Runs after the switch, so the subclass sees the message before the notice and
                // risk managers do.
                onMessage(msg);
                if (msg.arg1 == 243) {
                    if (msg.obj != null && msg.obj instanceof RecordSet) {
                        NoticeManager.getInstance().showNotice(BaseActivity.this, (RecordSet) msg.obj);
                    }
                }
                if (msg.arg1 == 217) {
                    if (msg.obj != null && msg.obj instanceof RecordSet) {
                        RecordSet queryResult = (RecordSet) msg.obj;
                        DebugLog.logVerbose("TEST", "BaseActiviy====handlerRecvMsg1");
                        RiskTipManager.getInstance().checkRisk(BaseActivity.this, queryResult);
                    }
                }
            }
        }
    };

    public abstract void onMessage(Message msg);

    public void dismissLoading() {
        try {
            // Closes the shared dialog whether or not it is showing and clears the reference;
            // exceptions are printed.
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Matches the onCreate check: on API 26+ a translucent or floating window ignores
        // orientation requests and only logs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && OrientationUtils.isTranslucentOrFloating(this)) {
            DebugLog.logInfo(TAG, "api 26 全屏横竖屏切换 crash");
            return;
        }
        super.setRequestedOrientation(requestedOrientation);
    }

    /**
     * 注册eventbus
     */
    protected void registerEventBus() {
        try {
            // EventBus throws when a subscriber registers twice, so the check makes repeated
            // onResume calls harmless.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 反注册eventbus
     */
    protected void unregisterEventBus() {
        try {
            // Checked first so onDestroy works even if the screen never resumed.
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public NetWorkBroadcastReceiver networkReceiver = new NetWorkBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();//得到actionName
            // Only screen-off acts; for each active login the time is recorded only while its
            // timestamp is still 0, so an earlier time from onStop is kept.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {//关屏事件
                if (app.isTradeLogin == true && app.lastTimeQQ == 0l) {
                    app.IsBackground = true;
                    app.lastTimeQQ = System.currentTimeMillis();
                }
                if (app.isGpLogin == true && app.lastTimeGP == 0l) {
                    app.IsBackground = true;
                    app.lastTimeGP = System.currentTimeMillis();
                }
            }
        }
    };

    public void showMessageDialog(String message, String strbutton1, boolean bCanceledOnTouchOutside) {
        try {
            // Text containing either phrase is dropped with no dialog.
            if(!TextUtils.isEmpty(message) && (message.contains("解密数据") || message.contains("接收数据"))){
                return;
            }
            // Replaces a dialog still showing on any screen, so only the latest message stays
            // visible.
            if (messageDialog != null && messageDialog.isShowing()) {
                messageDialog.cancel();
                messageDialog.dismiss();
                messageDialog = null;
            }
            messageDialog = new DialogUtils(activity, message, strbutton1, null, bCanceledOnTouchOutside);
            messageDialog.show();
            // Both buttons only dismiss the dialog held in the static field.
            messageDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    messageDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    messageDialog.dismiss();
                }
            });

        } catch (Exception e) {
            // Failures while building or showing the dialog are logged, not rethrown.
            DebugLog.logError("BaseActivity--->DialogShow:" + e.toString());
        }
    }

    /**
     * 处理消息事件
     *
     * @param event 携带Message的事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        // Runs on the main thread; an event with a null message is ignored.
        if (event.message != null) {
            handleRecvMessage(event.message);
        }
    }

    /**
     * Messages posted on the event bus are handled like those of the handler above; screens that
     * take these events themselves override this.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams params) {
        if (params.getMessage() != null) {
            handleRecvMessage(params.getMessage());
        }
    }

    public void showDialog(String message, String strbutton1) {
        // Unlike showMessageDialog, this neither filters the text nor closes a dialog already
        // showing; it overwrites the static reference, and outside touch always closes it.
        try {
            messageDialog = new DialogUtils(activity, message, strbutton1, null, true);
            messageDialog.show();
            messageDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    messageDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    messageDialog.dismiss();
                }
            });

        } catch (Exception e) {
            DebugLog.logError("BaseActivity--->DialogShow:" + e.toString());
        }
    }
}
