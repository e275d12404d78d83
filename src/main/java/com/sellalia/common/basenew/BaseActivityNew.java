/*
 * Base activity that runs a set setup sequence in onCreate and adds shared behaviour for every
 * screen built on it. onCreate first works around the orientation restriction on translucent
 * windows. It then sets the content view from getLayoutId, asks for storage permission, and calls
 * initViews, status bar setup, initApp, onPrepare, initData, initListeners and onLoaded in that
 * order. The class also shows one error dialog at a time, forces a default resource configuration,
 * and registers the home receiver in onStart and unregisters it in onDestroy. It hides the
 * keyboard on touch, and in onStop it checks whether the app has left the foreground and warns the
 * user.
 */
package com.sellalia.common.basenew;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import cn.feng.skin.manager.base.SkinBaseFragmentActivity;

import com.datong.fz.R;
import com.gyf.immersionbar.ImmersionBar;
import com.sellalia.common.app.AppCallback;
import com.sellalia.common.app.AppEvent;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.receiver.HomeReceiver;
import com.sellalia.main._new.activity.QLMainActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.OrientationUtils;
import com.sellalia.utils.ToastManager;
import com.sellalia.utils.ToastUtils;
import com.sellalia.utils.TradeUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import account.format.ForegroundAppUtils;

public abstract class BaseActivityNew extends SkinBaseFragmentActivity implements MessageHandler, AppCallback, AppEvent {
    private final static String TAG = BaseActivityNew.class.getSimpleName();
    /**
     * The dialog now on screen, if any; showDialog closes it before making a new one, so only one
     * is kept.
     */
    public DialogUtils dialog;
    /**
     * Set in onCreate from the app configuration's qsId.
     */
    public int configValue;
    protected FragmentActivity activity;
    protected Context context;
    protected IniFile iniFile;
    protected QlMobileApp app;
    private HomeReceiver homeReceiver = new HomeReceiver();

    /**
     * Runs in onCreate after initViews and status bar setup, so app, iniFile, context and activity
     * are still null inside a subclass's initViews and are set from onPrepare onward. context is
     * the application context, not this activity.
     */
    private void initApp() {
        app = QlMobileApp.getInstance();
        app.getDataManager();
        iniFile = app.getMIniFile();
        context = getApplicationContext();
        activity = this;

        initScreenMetrics();
    }


    private void initScreenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
    }

    /**
     * Colours the status bar with the title background and uses dark icons unless the
     * ql_statusbar_text_is_white string is exactly "true". It also makes the layout fit the system
     * windows. Any exception is printed, and the screen carries on without this styling.
     */
    private void initStatusBar() {
        try {
            ImmersionBar mImmersionBar = ImmersionBar.with(this);
            mImmersionBar.statusBarColor(R.color.ql_title_bg);
            String statusBarTextIsWhite = getResources().getString(R.string.ql_statusbar_text_is_white);
            mImmersionBar.statusBarDarkFont(!TextUtils.equals(statusBarTextIsWhite, "true"));
            mImmersionBar.fitsSystemWindows(true);
            mImmersionBar.init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showDialog(String contentMessage, String buttonText, boolean mIsNeedLogout) {
        try {
            // Messages containing either of these two phrases are dropped without any dialog; a
            // null or empty message passes this check.
            if (!TextUtils.isEmpty(contentMessage) && (contentMessage.contains("解密数据") || contentMessage.contains("接收数据"))) {
                return;
            }
            // An open dialog is cancelled and dismissed before the new one is built, so dialogs
            // never stack.
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(activity, contentMessage, buttonText, null, mIsNeedLogout);
            dialog.show();
            // Both buttons only close the dialog here.
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            // Failures are only logged, so callers get no sign that no dialog appeared.
            DebugLog.logError("BaseActivity--->DialogShow:" + e.toString());
        }
    }

    /**
     * Null or empty text shows nothing. Other text opens a dialog with an empty button label and
     * the logout flag set to true.
     */
    public void showMessage(String contentMessage) {
        if (TextUtils.isEmpty(contentMessage)) {
            return;
        }
        showDialog(contentMessage, "", true);
    }

    protected void showToast(String message) {
        ToastUtils.showToast(context, message);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        //使用默认配置
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /**
         * 在Android8.0版本中禁止在之前静态指定Activity的屏幕方向不允许被其他Activity更改否则会抛出异常：
         * Only fullscreen opaque activities can request orientation
         * 因此当我们主动修改之前的屏幕方向时，应该采取某些措施避免异常
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && OrientationUtils.isTranslucentOrFloating(this)) {
            OrientationUtils.convertFromTranslucent(this);
        }

        super.onCreate(savedInstanceState);
        // A SplashActivity runs full screen; the flag is set before the content view is attached.
        if (this instanceof SplashActivity) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(getLayoutId());
        //请求存储权限
        requestStoragePermission(this);
        initViews();
        configValue = QlMobileApp.getInstance().mConfigInfo.getQsId();
        initStatusBar();
        initApp();
        onPrepare();
        initData(savedInstanceState);
        initListeners();
        onLoaded();
        // The main screen records itself on the app object as mainActivity.
        if (this instanceof QLMainActivity) {
            app.mainActivity = this;
        }
        // FLAG_SECURE keeps screenshots and screen recording from capturing this window when the
        // configuration disables screenshots.
        if (QlMobileApp.getInstance().mConfigInfo.getScreenshotsDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    public abstract int getLayoutId();

    public abstract void initViews();

    public abstract void initData(Bundle savedInstanceState);

    public abstract void initListeners();

    /**
     * Optional hook with an empty default, run after initApp and before initData.
     */
    public void onPrepare() {
    }

    /**
     * Optional hook with an empty default, run last in onCreate, after initListeners.
     */
    public void onLoaded() {
    }

    @Override
    public void handlerMsg(Message msg) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onStart.
        HomeReceiver.unregister(homeReceiver, this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StatusEvent event) {
        // Runs on the main thread and hands the status event and this activity to
        // TradeUtils.handleLogout.
        TradeUtils.handleLogout(event, this);
    }

    @Override
    public void showErrorMessage(String contentMessage) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Shows a toast with the app name through ToastManager on pause; onResume removes the last
        // such toast.
        ToastManager.getInstance().showToast(this, getString(R.string.ql_app_name));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ToastManager.getInstance().removeLastToast(this, getString(R.string.ql_app_name));
    }


    @Override
    protected void onStart() {
        super.onStart();
        HomeReceiver.register(homeReceiver, this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // 应用退到后台时提示并退出
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The foreground checks run on a new thread each time onStop is called. The
                // warning appears only when neither the app nor the home screen is in front and
                // the screen is not locked, for example when another app has been opened.
                boolean isAppForeground = ForegroundAppUtils.isAppForeground(getApplicationContext());
                boolean isHomeForeground = ForegroundAppUtils.isHomeForeground(getApplicationContext());
                boolean isLockScreen = ForegroundAppUtils.isKeyguardLocked(getApplicationContext());
                if (!isAppForeground && !isHomeForeground && !isLockScreen) {
                    // Toast needs a Looper on the calling thread, so this worker prepares one and
                    // enters it to show the message.
                    Looper.prepare();
                    Toast.makeText(getApplicationContext(), getString(R.string.ql_app_name) + "已经被切换到后台," +
                            "不会要求你输入任何隐私信息。后台运行中请勿在任一页面输入证券资金账号、密码、身份证等重要信息", Toast.LENGTH_LONG).show();
                    Looper.loop();
                    System.exit(0);
                }
            }
        }).start();
    }

    /**
     * 触摸屏幕隐藏虚拟键盘
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a view has focus, the touch is used to hide the keyboard and the result of
        // hideSoftInputFromWindow is returned. super.onTouchEvent runs only when nothing has
        // focus.
        if (getCurrentFocus() != null) {
            return ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).
                    hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        /**
         * 在Android8.0版本中禁止在之前静态指定Activity的屏幕方向不允许被其他Activity更改否则会抛出异常：
         * Only fullscreen opaque activities can request orientation
         * 因此当我们主动修改之前的屏幕方向时，应该采取某些措施避免异常
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && OrientationUtils.isTranslucentOrFloating(this)) {
            // On API 26 and up with a translucent or floating window, the request is only logged
            // and dropped, so the orientation stays as it is.
            DebugLog.logInfo(TAG, "api 26 全屏横竖屏切换 crash");
        } else {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    /**
     * Both storage permissions are asked for together.
     */
    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * 申请存储权限
     */
    private void requestStoragePermission(Activity activity) {
        try {
            // Only the write permission is checked; when it is missing, both permissions are
            // requested with request code 1. Exceptions are printed and ignored.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, storagePermissions, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
