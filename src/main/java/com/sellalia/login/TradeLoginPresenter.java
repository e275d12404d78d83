/*
 * Runs the Qq trade login for a LoginView. login opens or reuses the app's mTradeqqNet link, and
 * the shared handler reacts to the link's messages: it sends the login request once the link
 * reports ready, then reports success, failure or connection errors back to the view. The app
 * field is set only in connectTradeNet, so sendLoginRequest and the handler's branches that use
 * app need a prior connect.
 */
package com.sellalia.login;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.utils.CallbackUtil;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DeviceInfoUtil;

import java.util.List;

public class TradeLoginPresenter {
    private static final String TAG = "f";
    private LoginView view;
    private QlMobileApp app = null;
    private Context context = null;

    /**
     * Only the context is cached here; the app is fetched again on each connect.
     */
    public TradeLoginPresenter(LoginView view) {
        this.view = view;
        this.context = view.getContext();
    }

    public void login() {
        view.onConnectStart();
        connectTradeNet();
    }

    public void connectTradeNet() {
        app = view.getApp();
        // The address list comes from stored preferences. When initQqTradeNet leaves mTradeqqNet
        // null, the view gets a message and no connection is attempted.
        List<String> addr_trade_qq = app.spUtils.getStringList("addr_trade_qq");
        app.initQqTradeNet(addr_trade_qq);
        if (app.mTradeqqNet == null) {
            view.showMessage("无期权交易连接地址");
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // A link that is not up yet is connected; an open one starts the version handshake. The
        // login request is sent later, when message 100 arrives with arg1 0.
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.startOptionConnect("20090514.01");
        }
    }


    public void sendLoginRequest(String ip) {
        TradeLoginBean loginBean = view.getLoginBean();
        // Fills the view's bean from preferences, device info and app fields. ip comes from the
        // caller, which for message 100 is the device's current address.
        loginBean.att = 6;
        loginBean.market = 0;
        loginBean.phone = app.spUtils.getString("phone");
        loginBean.ip = ip;
        loginBean.mac = DeviceInfoUtil.getMacAddress2(context);
        loginBean.imei = app.IMEI;
        loginBean.imsi = app.IMSI;
        loginBean.version = "V5.4.0.63(20210309)";
        loginBean.code_yyb = app.yybCode;
        loginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        loginBean.fileVersion = "20150215.01";
        // Re-attaching the handler makes the login reply reach this presenter's handler, whatever
        // handler was set after connectTradeNet.
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendLogin(loginBean);
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that creates the presenter, and messages from the net are handled there.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                case 106:
                    view.onTradeLogin();
                    // 102 and 106 both end the attempt: the login flag is cleared, and a String
                    // payload, if present, is shown. For 100, arg1 values other than 0 and 1 are
                    // ignored.
                    app.isTradeLogin = false;
                    if (msg.obj instanceof String) {
                        view.showMessage((String) msg.obj);
                    }
                    break;
                case 100:
                    int type = msg.arg1;
                    if (type == 0) {
                        // 获取本机IP后发送登录请求
                        CallbackUtil.execute(new CallbackUtil.Callback() {
                            @Override
                            public void run() {
                                sendLoginRequest(DeviceInfoUtil.getIpAddress());
                            }
                        });
                    } else if (type == 1) {
                        view.onTradeLogin();
                        view.onLoginComplete();
                    }
                    break;
                case 204: // 网络连接错误
                    view.showMessage("连接服务器失败");
                    break;
            }
        }
    };

}
