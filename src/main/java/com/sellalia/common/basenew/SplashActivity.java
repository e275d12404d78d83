/*
 * Splash screen that decides when to open the main screen. onCreate requests storage permissions
 * and may start an agent and a risk-tip service. checkNetwork then either shows a no-network
 * dialog or arms an 8-second timeout. initData either goes straight to main when the quote
 * connection is already up, starts certification, or waits for a network broadcast. Certification
 * success asks for a quote session. Certification failure, quote-login failure, the timeout and
 * the update screen's result 100 all end in hqLoginSuccess, which starts menu and dictionary sync
 * and opens the main screen.
 */
package com.sellalia.common.basenew;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welvilio.agent.android.Welvilio;
import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.KlineSetingInfor;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.service.FengXianService;
import com.sellalia.common.service.MenuService;
import com.sellalia.main._new.activity.QLMainActivity;
import com.sellalia.newlogin.CertLoginPresenter;
import com.sellalia.newlogin.CertLoginView;
import com.sellalia.newlogin.HqLoginView;
import com.sellalia.newlogin.QlghLoginPresenter;
import com.sellalia.update.activity.UpdateApkActivity;
import com.sellalia.utils.DeviceInfoUtil;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.WeakActivityHandler;
import com.sellalia.utils.PreferenceHelper;
import app.net.ConnectionManager;
import app.net.connection.BaseConnector;
import app.net.decode.QuoteHandler;
import stock.dict.DictSyncManager;

public class SplashActivity extends BaseActivityNew implements CertLoginView, HqLoginView {

    private NetworkChangedReceiver networkReceiver;
    private CertLoginPresenter certLoginPresenter;
    private QlghLoginPresenter qlghLoginPresenter;


    @Override
    public int getLayoutId() {

        return R.layout.activity_splash;
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initViews() {
        // Both presenters are built here, and initData and the receiver both call
        // certLoginPresenter, so they depend on initViews having run first.
        certLoginPresenter = new CertLoginPresenter(this, this.getLifecycle());
        qlghLoginPresenter = new QlghLoginPresenter(this, this.getLifecycle(), context, this);
    }

    @Override
    public void initData(Bundle savedInstanceState) {

        // The K-line settings are seeded with a default KlineSetingInfor serialized as JSON only
        // when nothing is stored yet; saved settings are left alone.
        String jsonString = PreferenceHelper.getInstance(this).getString2("k_setingdata");
        // is_pingcang is reset to false on every launch.
        PreferenceHelper.getInstance(this).putBoolean("is_pingcang", false);

        if (jsonString == null || jsonString.isEmpty()) {
            Gson gson = new Gson();
            jsonString = gson.toJson(new KlineSetingInfor());
            PreferenceHelper.getInstance(this).putEncryptedString("k_setingdata", jsonString);
        }
        // is_add becomes true as soon as any saved watch-list entry has code 510180 or 510050;
        // once true, the loop is skipped on later launches.
        if (!app.spUtils.getBoolean("is_add")) {
            for (ZxStockInfo sfinfor : app.mZxStockInfos) {
                if (sfinfor.zqdm.equals("510180") || sfinfor.zqdm.equals("510050")) {
                    app.spUtils.putBoolean("is_add", true);
                    break;
                }
            }
        }
        // With no network, this waits for a connectivity or Wi-Fi broadcast before trying to
        // certify. The receiver is unregistered once it has started certification, or in
        // onDestroy.
        if (!DeviceInfoUtil.isNetworkAvailable(this)) {
            networkReceiver = new NetworkChangedReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            intentFilter.addAction("android.net.wifi.STATE_CHANGE");
            registerReceiver(networkReceiver, intentFilter);
        } else {
            // If the connection returned for type 1 is already connected, certification is skipped
            // and the main screen opens at once.
            BaseConnector quoteHandler = (QuoteHandler) ConnectionManager.getInstance().getConnectionByType(1);
            if (quoteHandler != null && quoteHandler.isConnected()) {
                goToMain();
            } else {
                certLoginPresenter.requestCertification();
            }
        }
    }


    /**
     * Starts certification on the first connectivity broadcast while the device reports a network,
     * then unregisters itself.
     */
    public class NetworkChangedReceiver extends BroadcastReceiver {
        private final String tag = com.sellalia.common.receiver.NetworkChangedReceiver.class.getSimpleName();

        public NetworkChangedReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DebugLog.logInfo(tag, "action:" + action);
            reconnectIfOnline(context);
        }

        private boolean reconnectIfOnline(Context context) {
            try {
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    // Unregistering and clearing the field before certification keeps later
                    // broadcasts from requesting it again and keeps onDestroy from unregistering a
                    // second time.
                    unregisterReceiver(this);
                    networkReceiver = null;
                    certLoginPresenter.requestCertification();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    private void initStatusBar() {
        try {
            // Status-bar colour calls need API 21; older devices keep their default bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                //取消设置Window半透明的Flag
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                //允许绘制系统状态栏背景
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.ql_bg_red));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        context = this;

        super.onCreate(savedInstanceState);

        //获取Android应用程序权限
        requestSdCardPermissions();
        //判断是否获得读写权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            checkNetwork();
            return;
        }

        // The Welvilio agent is started only when the config qsId is 13.
        if (QlMobileApp.getInstance().mConfigInfo.getQsId() == 13) {
            String appToken = QlMobileApp.getInstance().mConfigInfo.getSimulationAppKey();
            String debugUrl = QlMobileApp.getInstance().mConfigInfo.getSimulationConfigAddress();
            Welvilio.withApplicationToken(appToken).withConfigUrl(debugUrl).start(this);
        }

        // A HaveRiskTip/riskTip value of 1 turns on the risk tip and starts FengXianService. From
        // API 26 it is started as a foreground service, since background service starts are
        // restricted there.
        if (iniFile.readInt("HaveRiskTip", "riskTip", 0) == 1) {
            app.IsShowRiskTip = true;
            Intent intent = new Intent(this, FengXianService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }

        // QS id 9 keeps its default status bar; every other id gets the red bar.
        if (app.getQSIDFromMIniFile() != 9) {
            initStatusBar();
        }

        checkNetwork();

    }

    private void checkNetwork() {
        if (!DeviceInfoUtil.isNetworkAvailable(context)) {
            // Either button is treated as a certification failure, which still leads through
            // hqLoginSuccess to the main screen, so either choice moves on.
            DialogUtils dialog = new DialogUtils(activity, "请检查网络是否连接", "", null, true);
            dialog.show();
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    dialog.dismiss();
                    certFail("");
                }

                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                    certFail("");
                }
            });
        } else {
            // With a network the 8000 ms timeout is armed. hqLoginSuccess removes it, so it fires
            // only if no login result arrives in time.
            timeoutHandler.sendEmptyMessageDelayed(888, 8000);
        }
    }


    /**
     * 申请SD卡读写权限
     */
    private void requestSdCardPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Both permission requests share request code 100.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        } else {
            Log.d("TAG", "requestMyPermissions: 有写SD权限");
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
        } else {
            Log.d("TAG", "requestMyPermissions: 有读SD权限");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is non-null only while still waiting for a network, so this covers the
        // screen closing before one appears.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(888);
        }
    }

    /**
     * Message 888 fires 8000 ms after checkNetwork. Unless an app update is in progress, it ends the
     * wait as a quote-login failure.
     */
    public WeakActivityHandler timeoutHandler = new WeakActivityHandler(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 888:
                    // isUpdate is set by certUpdate, so while the update screen is showing the
                    // timeout does nothing.
                    if (!app.isUpdate) {
                        hqLoginFail("");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void certFail(String des) {
        showMessage(des);
        // A failed certification is shown and then handled like a successful quote login, so the
        // app still proceeds to the main screen.
        hqLoginSuccess();
    }

    @Override
    public void certSuccess() {
        // Certification success moves on to the quote session, whose outcome comes back through
        // the HqLoginView callbacks on this activity.
        qlghLoginPresenter.requestHqSession();
    }

    /**
     * The update screen downloads the offered package; its cancel (result 100) goes on to the
     * main screen, and while it is up the 8-second timeout stays quiet.
     */
    @Override
    public void certUpdate(String apkUrl, boolean force) {
        app.isUpdate = true;
        Intent intent = new Intent(this, UpdateApkActivity.class);
        intent.putExtra("download_apk_url", apkUrl);
        intent.putExtra("isForceUpdata", force);
        startActivityForResult(intent, 100);
    }

    @Override
    public void hqLoginFail(String des) {
        showMessage(des);
        hqLoginSuccess();
    }

    @Override
    public void hqLoginSuccess() {
        // Answered once: the timeout must not start the services and the main screen again.
        timeoutHandler.removeMessages(888);
        // Menu service and dictionary sync start on every path that reaches this method. The
        // direct goToMain in initData, taken when the quote connection is already up, skips them.
        MenuService.getInstance(getApplicationContext()).start();
        DictSyncManager.getInstance().syncDictionaries();
        app = QlMobileApp.getInstance();
        iniFile = app.getMIniFile();
        goToMain();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only result code 100 continues; any other result from the update screen leaves this
        // screen as it is.
        if (resultCode == 100) {
            hqLoginSuccess();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back finishes the splash and then also calls ExitApp.
        QlMobileApp.getInstance().ExitApp();
    }


    private void goToMain() {
        // finish removes the splash, so pressing back on the main screen does not return here.
        startActivity(new Intent(this, QLMainActivity.class));
        finish();
    }
}
