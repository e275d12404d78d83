/*
 * Startup screen that logs in step by step and then opens the options trading screen.
 * Certification runs first, and its success sets certDone and asks for the market session. Market
 * success cancels the timeout and connects to the trade network. Trade success starts MenuService,
 * opens TradeOptionsActivity and closes this screen. Each certification or market failure retries
 * its own step at once, and without a network at start-up a dialog is shown while a broadcast
 * receiver waits for connectivity before certification begins.
 */
package com.sellalia.common.basenew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.KlineSetingInfor;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.service.MenuService;
import com.sellalia.newlogin.CertLoginPresenter;
import com.sellalia.newlogin.CertLoginView;
import com.sellalia.newlogin.HqLoginView;
import com.sellalia.newlogin.QQTradeLoginPresenter;
import com.sellalia.newlogin.QlghLoginPresenter;
import com.sellalia.newlogin.QqLoginView;
import com.sellalia.options.activity.TradeOptionsActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DeviceInfoUtil;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.WeakActivityHandler;

public class InitDataActivity_HuaRong extends BaseActivityNew implements CertLoginView, HqLoginView, QqLoginView {
    /**
     * Messages other than 888 are ignored, and so is 888 before certification has succeeded.
     */
    public WeakActivityHandler handler = new WeakActivityHandler(this) {
        @Override
        public void handleMessage(Message msg) {
            // Message 888 is a timeout. If it arrives after certification it counts as a
            // market-login failure and restarts the market session request.
            if (msg.what == 888 && certDone) {
                hqLoginFail("");
            }
        }
    };
    private NetworkChangedReceiver networkReceiver;
    /**
     * Set in certSuccess and never cleared here.
     */
    private boolean certDone;
    private CertLoginPresenter certPresenter;
    private QlghLoginPresenter qlghPresenter;
    private QQTradeLoginPresenter qqPresenter;

    private void checkNetwork() {
        if (!DeviceInfoUtil.isNetworkAvailable(context)) {
            // Either dialog button closes it and calls certFail with an empty string. That shows
            // no message, since showMessage ignores empty text, and then asks for certification
            // again.
            DialogUtils dialog = new DialogUtils(activity, "请检查网络是否连接", "", null, true);
            dialog.show();
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                    certFail("");
                }

                @Override
                public void onClickOk() {
                    dialog.dismiss();
                    certFail("");
                }
            });
        } else {
            // The 8 s timeout is armed here only when the network is up. It is cancelled once the
            // market login succeeds, and by onDestroy.
            handler.sendEmptyMessageDelayed(888, 1000 * 8);
        }
    }

    @Override
    public void certFail(String retString) {
        // Each failure asks for certification again at once, with no count or delay here.
        showMessage(retString);
        certPresenter.requestCertification();
    }

    @Override
    public void certSuccess() {
        certDone = true;
        qlghPresenter.requestHqSession();
    }

    @Override
    public void hqLoginFail(String retString) {
        showMessage(retString);
        // Also reached from the timeout with an empty string, in which case no dialog appears and
        // only the session request is repeated.
        qlghPresenter.requestHqSession();
    }

    @Override
    public void hqLoginSuccess() {
        handler.removeMessages(888);
        qqPresenter.connectTradeNet();
    }

    @Override
    public void onBackPressed() {
        // Leaving this screen with Back exits the whole app through ExitApp.
        super.onBackPressed();
        QlMobileApp.getInstance().ExitApp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already run initData, so on a working network the certification
        // request is sent before the timeout is armed.
        checkNetwork();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null when the network was up at start-up or when the receiver has already unregistered
        // itself.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        if (handler != null) {
            handler.removeMessages(888);
        }
    }

    @Override
    public void qqLoginSuccess() {
        // finish() removes this screen, so Back from the trade screen does not return to it.
        MenuService.getInstance(getApplicationContext()).start();
        startActivity(new Intent(InitDataActivity_HuaRong.this, TradeOptionsActivity.class));
        finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_initdata_huarong;
    }

    @Override
    public void initViews() {
        // Each presenter gets this activity as its callback, together with this activity's
        // lifecycle.
        certPresenter = new CertLoginPresenter(this, this.getLifecycle());
        qlghPresenter = new QlghLoginPresenter(this, this.getLifecycle(), context);
        qqPresenter = new QQTradeLoginPresenter(this, this.getLifecycle(), this);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // The k_setingdata entry defaults to a fresh KlineSetingInfor saved as JSON when the
        // stored value is missing or empty; is_pingcang is reset to false on every start.
        String k_setingdata = PreferenceHelper.getInstance(this).getString2("k_setingdata");
        PreferenceHelper.getInstance(this).putBoolean("is_pingcang", false);
        if (k_setingdata == null || k_setingdata.isEmpty()) {
            PreferenceHelper.getInstance(this).putEncryptedString("k_setingdata", new Gson().toJson(new KlineSetingInfor()));
        }

        // is_add becomes true once app.mZxStockInfos holds an entry with zqdm 510180 or 510050;
        // after that the scan is skipped on later starts.
        if (!app.spUtils.getBoolean("is_add")) {
            for (ZxStockInfo stockInfo : app.mZxStockInfos) {
                if (stockInfo.zqdm.equals("510180") || stockInfo.zqdm.equals("510050")) {
                    app.spUtils.putBoolean("is_add", true);
                    break;
                }
            }
        }
        // With no network, certification waits for a connectivity broadcast. The receiver is
        // unregistered once it has started certification.
        if (!DeviceInfoUtil.isNetworkAvailable(this)) { // 检查网络是否可用
            networkReceiver = new NetworkChangedReceiver();
            IntentFilter filters = new IntentFilter();
            filters.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            filters.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            filters.addAction("android.net.wifi.STATE_CHANGE");
            registerReceiver(networkReceiver, filters);
        } else {
            certPresenter.requestCertification();
        }
    }

    @Override
    public void initListeners() {
    }

    @Override
    public void qqLoginFail(String retString) {
    }

    public class NetworkChangedReceiver extends BroadcastReceiver {
        private final String TAG = NetworkChangedReceiver.class.getSimpleName();

        /**
         * Does nothing until a network is available. It then unregisters itself and clears
         * networkReceiver before asking for certification, so no later broadcast reaches it. It
         * always returns false, and any exception is printed and swallowed.
         */
        private boolean retryLogin(Context context) {
            try {
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    unregisterReceiver(this);
                    networkReceiver = null;
                    certPresenter.requestCertification();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.logInfo(TAG, "action:" + intent.getAction());
            this.retryLogin(context);
        }
    }
}
