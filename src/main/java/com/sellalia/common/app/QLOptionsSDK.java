/*
 * Singleton facade that host code uses to bring up market-data and options-trading sessions and to
 * open options screens. initSdkData stores the context, initialises QlMobileApp and starts a
 * chain: certification through CertLoginPresenter, then on certSuccess a market session through
 * QlghLoginPresenter, then MenuService on hqLoginSuccess. Trading login runs separately through
 * QQTradeLoginPresenter, driven by setToken or by jumpToPage with a token from the host's
 * QLOptionsSDKGetTokenLisener. Presenters report back through the view methods here; the cert and
 * market presenters are released after either result, the trading presenter only after success,
 * and pending listeners live in single fields, so one request of each kind is tracked at a time.
 */
package com.sellalia.common.app;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.sellalia.utils.StringUtils;
import app.home.TradeTabFragment;
import app.net.ConnectionManager;
import app.trade.reconnect.QqTradeReconnector;
import trade.protocol.TradeRequestSender;

import com.google.gson.Gson;
import com.sellalia.common.basenew.SplashActivity;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.constant.ReminderManager;
import com.sellalia.common.service.MenuService;
import com.sellalia.hq.activity.QQBDActivity;
import com.sellalia.hq.activity.ZxActivity;
import com.sellalia.login.LoginManager;
import com.sellalia.login.QqLoginHelper;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.newlogin.CertLoginPresenter;
import com.sellalia.newlogin.CertLoginView;
import com.sellalia.newlogin.HqLoginView;
import com.sellalia.newlogin.QQTradeLoginPresenter;
import com.sellalia.newlogin.QlghLoginPresenter;
import com.sellalia.newlogin.QqLoginView;
import com.sellalia.options.activity.OptionsOpenActivity;
import com.sellalia.options.activity.OptionsQueryActivity;
import com.sellalia.options.activity.TradeOptionsActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.LoadingDialog;
import com.sellalia.utils.PreferenceHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class QLOptionsSDK implements CertLoginView, HqLoginView, QqLoginView {

    private static final String TAG = QLOptionsSDK.class.getSimpleName();

    /**
     * Lazily created single instance; see getInstance.
     */
    private static QLOptionsSDK qlQqbSdkApi;
    /**
     * Set in initSdkData and null until then; clearLoginInfor and setToken check it, but
     * jumpToPage reads it without a check, so initSdkData must run before jumpToPage.
     */
    QlMobileApp mQlApp;

    /**
     * Context from initSdkData, reused by setToken, clearLoginInfor, initHqData and
     * hqLoginSuccess.
     */
    private Context mContext;
    private QqLoginHelper loginForQqForSdk;
    //获取token回调
    private QLOptionsSDKGetTokenLisener qlOptionsSDKGetTokenLisener;
    /**
     * Listener waiting for the market-data session; null for the startup chain from initNetData,
     * and cleared after success or failure.
     */
    private HqLoginListener hqIsLoginLisener;
    /**
     * Listener for the current trading login; each initQQtradeLoginForHuarong call replaces it,
     * and qqLoginSuccess or qqLoginFail clears it.
     */
    private TradeLoginListener qqTradeLoginLisener;
    /**
     * Static, so one error dialog is shared by all callers; DialogShow replaces one that is still
     * showing.
     */
    public static DialogUtils dialogUtils;
    /**
     * Single shared loading dialog; showProgressDialog replaces it and closeProgressDialog clears
     * it.
     */
    public static LoadingDialog prodialogUtils;
    private CertLoginPresenter mCertLoginPresenter;
    private QlghLoginPresenter mQlghLoginPresenter;
    private QQTradeLoginPresenter mQQTradeLoginPresenter;
    /**
     * Last token given to setTokenValue or setToken; starts empty.
     */
    private String token = "";


    /**
     * Creates the instance on first call with double-checked locking, synchronizing on the
     * QlMobileApp class object.
     */
    public static QLOptionsSDK getInstance() {
        if (qlQqbSdkApi == null) {
            synchronized (QlMobileApp.class) {
                if (qlQqbSdkApi == null) {
                    qlQqbSdkApi = new QLOptionsSDK();
                }
            }
        }
        return qlQqbSdkApi;
    }


    public void setPrintLog(boolean flag) {
        QlMobileApp.getInstance().IsPrintLog(flag);
    }

    /**
     * 初始化SDK数据
     */
    public void initSdkData(Context context, QLOptionsSDKGetTokenLisener getTokenLisener) {
        // Without this listener getToken does nothing, so trading pages in jumpToPage never open.
        qlOptionsSDKGetTokenLisener = getTokenLisener;
        initSdkData(context);
    }

    /**
     * 初始化SDK数据
     */
    public void initSdkData(Context context) {
        mContext = context;
        //初始化sdk数据
        QlMobileApp.getInstance().initSDKData(context, 1);
        mQlApp = QlMobileApp.getInstance();
        // Starts the certification and market-data login chain with no listener, so its outcome
        // shows no dialog.
        initNetData();
        loginForQqForSdk = QqLoginHelper.getInstance();
    }
    /**
     * 设置动态token值
     */
    public void setTokenValue(String token) {
        // Stores the token only; unlike setToken it neither clears login state nor starts a login.
        this.token = token;
    }
    public void setToken(String token) {
        // Re-login is skipped only when both the new and the stored tokens are non-empty and equal
        // and trading is already logged in; the same token while logged out still clears state and
        // logs in again.
        if (!StringUtils.isEmpty(token) && !StringUtils.isEmpty(this.token) && StringUtils.equalsStrings(token, this.token) &&
                mQlApp != null && mQlApp.isTradeLogin) {
            return;
        }
        this.token = token;
        // Existing trading connections and cached login data are torn down before a new login, and
        // also when the token is empty, which then acts as a logout.
        clearLoginInfor();
        if (!StringUtils.isEmpty(token)) {
            // Uses mContext, so initSdkData must have run; on success StatusEvent(4) is posted on
            // EventBus.
            QLOptionsSDK.getInstance().initQQtradeLoginForHuarong(mContext, new TradeLoginListener() {
                @Override
                public void onTradeLoginSuccess() {
                    Log.d(TAG, "登录期权交易成功");
                    EventBus.getDefault().post(new StatusEvent(4));
                }

                @Override
                public void onTradeLoginFail(String msg) {
                    Log.d(TAG, "登录期权交易失败:" + msg);
                }
            });
        }
    }
    /**
     * 清除登录信息
     */
    public void clearLoginInfor() {
        // Trading is marked logged out and its connections and heartbeat stopped only when a trade
        // sender exists; LoginManager, the reconnector and the reminder cache are cleared
        // regardless.
        if (mQlApp != null) {
            TradeRequestSender mTradeqqNet = mQlApp.mTradeqqNet;
            if (mTradeqqNet != null) {
                mQlApp.isTradeLogin = false;
                if (mTradeqqNet != null) {
                    mQlApp.mTradeqqNet.closeAllConnections();
                    mQlApp.mTradeqqNet.stopHeartbeat();
                }
            }
        }
        LoginManager.getInstance().clearLoginInfo();
        QqTradeReconnector.getInstance().stop();
        ReminderManager.getInstance(mContext).clearCache();

    }
    /**
     * Each call creates and registers a new trading presenter and overwrites the listener; results
     * come back through qqLoginSuccess or qqLoginFail.
     */
    public void initQQtradeLoginForHuarong(Context context, TradeLoginListener listener) {
        qqTradeLoginLisener = listener;
        mQQTradeLoginPresenter = new QQTradeLoginPresenter(this, null, context);
        mQQTradeLoginPresenter.register();
        mQQTradeLoginPresenter.connectTradeNet();
    }
    /**
     * Only logs; nothing is forwarded to the login listener here.
     */
    public void qqTradeConnectSuccess() {
        Log.d(TAG, "期权交易连成功");
    }
    public void qqTradeConnectFail() {
        // Retries the connection at once, but only while a login is still pending, that is, until
        // success or failure has cleared the listener.
        if (qqTradeLoginLisener != null) {
            mQQTradeLoginPresenter.connectTradeNet();
        }
    }

    @Override
    public void qqLoginSuccess() {
        if (qqTradeLoginLisener != null) {
            qqTradeLoginLisener.onTradeLoginSuccess();
        }
        // Clearing the listener keeps a repeated success callback from being forwarded twice.
        qqTradeLoginLisener = null;
        if (mQQTradeLoginPresenter != null) {
            mQQTradeLoginPresenter.unregister();
            mQQTradeLoginPresenter = null;
        }
    }

    @Override
    public void qqLoginFail(String errMsg) {
        Log.d(TAG, "期权交易登录失败");
        if (qqTradeLoginLisener != null) {
            qqTradeLoginLisener.onTradeLoginFail(errMsg);
        }
        // Unlike success, failure leaves the presenter registered and only clears the listener,
        // which also stops qqTradeConnectFail from retrying.
        qqTradeLoginLisener = null;
    }

    /**
     * 初始化网络
     */
    private void initNetData() {
        initCertData(null);
    }

    private void initCertData(HqLoginListener loginListener) {
        // Overwrites any pending listener; jumpToPage passes one so a market page opens once login
        // completes.
        hqIsLoginLisener = loginListener;
        mCertLoginPresenter = new CertLoginPresenter(this, null);
        mCertLoginPresenter.register();
        mCertLoginPresenter.requestCertification();
    }

    @Override
    public void certSuccess() {
        Log.d(TAG, "认证成功");
        // Continues to the market-data login; hqLoginSuccess later reads the listener from the
        // field, not from the argument passed here.
        initHqData(hqIsLoginLisener);
        if (mCertLoginPresenter != null) {
            mCertLoginPresenter.unregister();
            mCertLoginPresenter = null;
        }
    }

    @Override
    public void certFail(String msg) {
        DebugLog.logDebug(TAG, "认证失败");
        // A listener exists only when jumpToPage opened the loading dialog, so only then is the
        // dialog closed.
        if (hqIsLoginLisener != null) {
            closeProgressDialog();
        }
        hqIsLoginLisener = null;
        if (mCertLoginPresenter != null) {
            mCertLoginPresenter.unregister();
            mCertLoginPresenter = null;
        }
    }

    private void initHqData(HqLoginListener loginListener) {
        // Uses mContext from initSdkData.
        mQlghLoginPresenter = new QlghLoginPresenter(this, null, mContext);
        mQlghLoginPresenter.register();
        mQlghLoginPresenter.requestHqSession();
    }

    @Override
    public void hqLoginSuccess() {
        Log.d(TAG, "行情登录成功");
        if (hqIsLoginLisener != null) {
            hqIsLoginLisener.onHqLoginSuccess();
        }
        // MenuService starts after every successful market-data login, whether from startup or
        // from jumpToPage.
        MenuService.getInstance(mContext.getApplicationContext()).start();
        hqIsLoginLisener = null;
        if (mQlghLoginPresenter != null) {
            mQlghLoginPresenter.unregister();
            mQlghLoginPresenter = null;
        }

    }
    @Override
    public void hqLoginFail(String msg) {
        Log.d(TAG, "行情登录失败");
        if (hqIsLoginLisener != null) {
            closeProgressDialog();
        }
        hqIsLoginLisener = null;
        if (mQlghLoginPresenter != null) {
            mQlghLoginPresenter.unregister();
            mQlghLoginPresenter = null;
        }
    }

    /**
     * View callbacks from the presenters are left empty; results reach the host through listeners
     * and this class's own dialogs instead.
     */
    public void showMessage(String message) {

    }

    public void showMessage(String title, String content) {

    }

    public void showShortToast(String message) {

    }

    public void showLongToast(String content) {

    }

    public void showLoadingView() {

    }

    public void hideLoadingView() {

    }

    @Override
    public void handlerMsg(Message msg) {

    }

    @Override
    public void showErrorMessage(String message) {

    }

    /**
     * 页面跳转
     */
    public void jumpToPage(final Context context, final JumpPage Page, final QLOptionsSDKJumpPageLisener pageLisenr) {
        //自选
        if (Page.equals(JumpPage.PAGE_OPTIONAL) || Page.equals(JumpPage.PAGE_QQHQ)) {
            // If getConnectionByType(2) returns a connection the page opens directly; otherwise a
            // loading dialog is shown and the cert and market login chain runs first, opening the
            // page only on success.
            if (ConnectionManager.getInstance().getConnectionByType(2) != null) {
                jumpTopageImpl(context, Page);
            } else {
                showProgressDialog("正在初始化行情数据,请稍等...", context);
                initCertData(new HqLoginListener() {
                    @Override
                    public void onHqLoginSuccess() {
                        jumpTopageImpl(context, Page);
                        closeProgressDialog();
                    }
                });
            }
        } else if (Page.equals(JumpPage.PAGE_HOMEPAGE)) {
            //期权首页
            if (mQlApp.getQSIDFromMIniFile() != 75) {
                // The home page opens unless getQSIDFromMIniFile returns 75, in which case the
                // caller's jumpFail receives the message.
                jumpTopageImpl(context, Page);
            } else {
                if (pageLisenr != null) {
                    pageLisenr.jumpFail("不支持的跳转方式");
                }
            }
        } else if (Page.equals(JumpPage.PAGE_POSITION) || Page.equals(JumpPage.PAGE_ORDER) ||
                Page.equals(JumpPage.PAGE_TRADE_QQ) || Page.equals(JumpPage.PAGE_SEARCH)) {
            //持仓，委托，期权交易，查询
            if (mQlApp.getQSIDFromMIniFile() == 75) {
                // Trading pages are handled only when getQSIDFromMIniFile returns 75; for any
                // other value nothing happens and no callback fires. The token is fetched from the
                // host with isCleanToken true and stored without clearing login state.
                getToken(context, true, new GetTokenCallBack() {
                    @Override
                    public void tokenCallBack(String token) {
                        QLOptionsSDK.getInstance().setTokenValue(token);
                        if (!StringUtils.isEmpty(token)) {
                            if (!mQlApp.isTradeLogin) {
                                // 需要登录才跳转到下个页面
                                showProgressDialog("期权交易正在登录,请稍等...", context);
                                initQQtradeLoginForHuarong(context, new TradeLoginListener() {
                                    @Override
                                    public void onTradeLoginSuccess() {
                                        jumpTopageImpl(context, Page);
                                        closeProgressDialog();
                                    }

                                    @Override
                                    public void onTradeLoginFail(String msg) {
                                        // A failed login shows the error dialog with the
                                        // presenter's message and opens no page.
                                        DialogShow("登录期权交易失败:" + msg, context);
                                        closeProgressDialog();
                                    }
                                });
                            } else {
                                jumpTopageImpl(context, Page);
                            }
                        } else {
                            // A null or empty token shows the failure dialog and no login is
                            // attempted.
                            DialogShow("登录期权交易失败:无token值", context);
                        }
                    }
                });
            }
        }
    }

    /**
     * Maps each JumpPage to its activity and starts it from the given context. For PAGE_ORDER it
     * also asks SubMainActivity for sub_index 4 and, before starting, saves a ZxStockInfo with
     * market 18 as the encrypted "hyinfo" preference.
     */
    final void jumpTopageImpl(Context context, JumpPage Page) {
        Intent intent = null;
        //自选
        if (Page.equals(JumpPage.PAGE_OPTIONAL)) {
            intent = new Intent(context, ZxActivity.class);
            //期权行情
        } else if (Page.equals(JumpPage.PAGE_QQHQ)) {
            intent = new Intent(context, QQBDActivity.class);
            //查询
        } else if (Page.equals(JumpPage.PAGE_SEARCH)) {
            intent = new Intent(context, OptionsQueryActivity.class);
            //持仓
        } else if (Page.equals(JumpPage.PAGE_POSITION)) {
            intent = new Intent(context, OptionsOpenActivity.class);
            //委托
        } else if (Page.equals(JumpPage.PAGE_ORDER)) {
            intent = new Intent(context, SubMainActivity.class);
            intent.putExtra("sub_index", 4);
            ZxStockInfo stock = new ZxStockInfo();
            stock.market = 18;
            PreferenceHelper.getInstance(context).putEncryptedString("hyinfo", new Gson().toJson(stock));
            //期权交易
        } else if (Page.equals(JumpPage.PAGE_TRADE_QQ)) {
            intent = new Intent(context, TradeOptionsActivity.class);
            //期权首页
        } else if (Page.equals(JumpPage.PAGE_HOMEPAGE)) {
            intent = new Intent(context, SplashActivity.class);

        } else {
            // Reached only by a JumpPage without a branch above; every current constant has one.
            DialogShow("暂时不支持的跳转方式", context);
        }
        if (intent != null) {
            context.startActivity(intent);
        }

    }

    /**
     * Delegates to the host listener; if initSdkData got none, the callback is never called.
     */
    public void getToken(Context context, boolean isCleanToken, GetTokenCallBack getTokenCallBack) {
        if (qlOptionsSDKGetTokenLisener != null) {
            qlOptionsSDKGetTokenLisener.getToken(context, isCleanToken, getTokenCallBack);
        }
    }

    /**
     * 获取fragment页面
     */
    public void getQLOptionsFragment(FragmentPage Fragment, QqLoadFragmentLisener fragmentLisener) {
        //期权交易
        if (Fragment.equals(FragmentPage.FRAGMENT_TRADE)) {
            // Only FRAGMENT_TRADE is handled, and loadFragmnetFaild is never called here.
            if (fragmentLisener != null) {
                fragmentLisener.loadFragmentSucced(new TradeTabFragment());
            }
        }
    }

    /**
     * Empty messages are ignored; the rest use the exit-view variant with an empty header.
     */
    final void DialogShow(String info, Context context) {
        if (TextUtils.isEmpty(info)) {
            return;
        }
        DialogShow(info, "", true, context);
    }

    private void DialogShow(String info, String header, boolean isExitView,
                            Context context) {
        // 不显示数据交互（解密/接收数据）的错误对话框

        try {
            if (!TextUtils.isEmpty(info)
                    && (info.contains("解密数据") || info.contains("接收数据"))) {
                return;
            }
            // A dialog that is still showing is closed before being replaced, so at most one error
            // dialog is visible.
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(context, info, header, null,
                    isExitView);
            dialogUtils.show();
            // The click listener is attached after show(); both buttons dismiss whatever dialog
            // the static field holds at click time.
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }
            });

        } catch (Exception e) {
            // Any exception is logged and swallowed, so a failed dialog never reaches the caller.
            DebugLog.logError("BaseActivity--->DialogShow:" + e.toString());
        }
    }



    /**
     * Always uses the exit-view flag, does not filter messages and does not close an existing
     * dialog first.
     */
    private void DialogShow(String info, String header, Context context) {

        try {
            dialogUtils = new DialogUtils(context, info, header, null,
                    true);
            dialogUtils.show();
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }
            });

        } catch (Exception e) {
            DebugLog.logError("BaseActivity--->DialogShow:" + e.toString());
        }
    }

    /**
     * Replaces a loading dialog that is still showing with a new one bound to the given context.
     */
    public void showProgressDialog(String msg, Context context) {
        try {
            if (prodialogUtils != null && prodialogUtils.isShowing()) {
                prodialogUtils.cancel();
                prodialogUtils.dismiss();
                prodialogUtils = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        prodialogUtils = new LoadingDialog(context, msg);
        prodialogUtils.show();
        // The timer only cancels itself after 6000 ms and does not close the dialog, so callers
        // must call closeProgressDialog.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                timer.cancel();
            }
        }, 6000);

    }


    public void closeProgressDialog() {
        try {
            // Does nothing when no dialog exists; if cancel or dismiss throws, the error is
            // printed and the field stays set.
            if (prodialogUtils != null) {
                prodialogUtils.cancel();
                prodialogUtils.dismiss();
                prodialogUtils = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Private, so only jumpToPage's market-login path supplies one.
     */
    private interface HqLoginListener {
        void onHqLoginSuccess();
    }

    /**
     * Result listener for the trading login, used by setToken and jumpToPage.
     */
    public interface TradeLoginListener {
        void onTradeLoginSuccess();

        void onTradeLoginFail(String msg);
    }

    /**
     * 跳转页面的枚举类型
     *
     */
    public enum JumpPage {
        /**
         * PAGE_OPTIONAL and PAGE_QQHQ need a market session, PAGE_HOMEPAGE is refused when the ID
         * is 75, and the other four need a trading login in jumpToPage.
         */
        PAGE_POSITION, PAGE_ORDER, PAGE_SEARCH, PAGE_OPTIONAL, PAGE_QQHQ, PAGE_TRADE_QQ, PAGE_HOMEPAGE
    }

    /**
     * fragment页面的枚举类型
     *
     */
    public enum FragmentPage {
        FRAGMENT_TRADE
    }
}
