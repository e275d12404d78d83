/*
 * Process-wide helper for the option-trading login. It builds a fixed-profile TradeLoginBean from
 * device and app fields, sends it through app.mTradeqqNet, and saves its JSON encrypted under
 * "qqlogin_info". Before each send it attaches its handler to the net object. The handler reacts
 * to message 100: arg1 0 starts another login with the fixed account strings, and arg1 1 fills in
 * app.qqAccountInfo basic info and sets isTradeLogin unless already logged in.
 */
package com.sellalia.login;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.utils.CallbackUtil;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DeviceInfoUtil;

/**
 * 登录帮助类
 */
public class QqLoginHelper {

    private static QqLoginHelper instance;
    private Context context;

    private QlMobileApp app;

    private QqLoginHelper() {
        app = QlMobileApp.getInstance();
    }

    /**
     * Creates the instance lazily on first call, with no locking.
     */
    public static QqLoginHelper getInstance() {
        if (instance == null) {
            instance = new QqLoginHelper();
        }
        return instance;
    }


    /**
     * Hands the work to CallbackUtil.execute; the IP address is read when the callback runs, not
     * when login is called.
     */
    public void login(String account, String sTradePwd) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                doLogin(account, sTradePwd, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    int type = msg.arg1;
                    switch (type) {
                        case 0:
                            login("ACCOUNT_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
                            break;
                        case 1:
                            // Returns without changing anything once a trade login is already
                            // recorded, so repeated 100/1 messages are ignored.
                            if (app.isTradeLogin) {
                                return;
                            }
                            app.qqAccountInfo.mBasicInfo.safeType = 0;
                            app.qqAccountInfo.mBasicInfo.accountType = 1;
                            app.qqAccountInfo.mBasicInfo.PassWord = "PASSWORD_PLACEHOLDER";
                            app.qqAccountInfo.mBasicInfo.CommandPassWord = "COMMAND_PASSWORD_PLACEHOLDER";
                            app.isTradeLogin = true;
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * 期权登录
     */
    private void doLogin(String account, String sTradePwd, String ipAddress) {
        DebugLog.logInfo("LoginForQqForSdk", "IMEI:" + app.IMEI);
        // The handler is attached before sendLogin, so the net object already holds it when the
        // request goes out.
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean loginBean = new TradeLoginBean();
        // The type, att, market and security fields are fixed, so this path always sends an option
        // login with no security code, whatever the caller passes.
        loginBean.type = 1;
        loginBean.att = 6;
        loginBean.market = 0;
        loginBean.account = account;
        loginBean.tradePwd = sTradePwd;
        loginBean.phone = app.spUtils.getString2("phone");
        loginBean.ip = ipAddress;
        loginBean.mac = DeviceInfoUtil.getMacAddress2(context);
        loginBean.imei = app.IMEI;
        loginBean.imsi = app.IMSI;
        loginBean.iccid = app.ICCID;
        loginBean.lineNumber = app.LINENUMBER;
        loginBean.version = "V5.4.0.63(20210309)";
        loginBean.code_yyb = app.yybCode;
        // Joins the device model and OS release with a comma, giving the form "MODEL,RELEASE".
        loginBean.phoneOs = Build.MODEL + ',' + Build.VERSION.RELEASE;
        loginBean.safeType = 0;
        loginBean.safePwd = "";
        loginBean.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendLogin(loginBean); // 期权
        // The JSON written after sending includes tradePwd; it is stored through
        // putEncryptedString.
        String lastLoginJson = new Gson().toJson(loginBean);
        app.spUtils.putEncryptedString("qqlogin_info",lastLoginJson);
    }

}
