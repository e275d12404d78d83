/*
 * Runs only after connectTradeNet has put its handler on app.mTradeqqNet. handleMessage answers
 * the handshake reply by calling sendLogin, which reads and decrypts the saved login. The login
 * reply sets the app-wide app.isTradeLogin flag before telling the view. Codes 102 and 106 clear
 * that flag and pass msg.obj to the view as text.
 */
package com.sellalia.newlogin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;

import com.google.gson.Gson;
import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.utils.AesUtil;

/**
 * Option trade login with the saved login (qqlogin_info): connects to the addr_trade_qq servers,
 * and when the version handshake [146,0] is answered sends the login [146,1]; its reply marks the
 * option account logged in. Replies come through the trade sender's handler, like
 * TradeLoginPresenter's.
 */
public class QQTradeLoginPresenter extends BasePresenterNew<QqLoginView> {

    public QQTradeLoginPresenter(QqLoginView view, Lifecycle lifecycle, Context context) {
        super(lifecycle);
        setView(view);
    }

    public void connectTradeNet() {
        // initQqTradeNet is fed the saved address list; a null sender afterwards ends the attempt
        // with a failure, and no handler is set.
        app.initQqTradeNet(app.spUtils.getStringList("addr_trade_qq"));
        if (app.mTradeqqNet == null) {
            getView().qqLoginFail("无期权交易连接地址");
            return;
        }
        app.mTradeqqNet.setHandler(handler);
    }

    private void sendLogin() {
        // Gives "" when nothing is stored or the text was not made with the default key; the empty
        // case then reports the failure below.
        String saved = AesUtil.decryptWithDefaultKey(app.spUtils.getString("qqlogin_info"));
        TradeLoginBean loginBean = TextUtils.isEmpty(saved) ? null : new Gson().fromJson(saved, TradeLoginBean.class);
        if (loginBean == null) {
            getView().qqLoginFail("无期权登录信息");
            return;
        }
        app.mTradeqqNet.requestLogin(loginBean);
    }

    /**
     * Bound to the main looper, so the view is always called on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            QqLoginView view = getView();
            // With no view attached the message is dropped, including a handshake reply, so no
            // login is sent.
            if (view == null) {
                return;
            }
            switch (msg.what) {
                case 100:
                    if (msg.arg1 == 0) {
                        sendLogin();
                    } else if (msg.arg1 == 1) {
                        app.isTradeLogin = true;
                        view.qqLoginSuccess();
                    }
                    break;
                case 102:
                case 106:
                    app.isTradeLogin = false;
                    view.qqLoginFail(String.valueOf(msg.obj));
                    break;
                default:
                    break;
            }
        }
    };
}
