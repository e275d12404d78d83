/*
 * Contract that TradeLoginPresenter drives: it reports connect, login and completion steps and
 * messages, and it supplies the context, app and login bean.
 */
package com.sellalia.login;

import android.content.Context;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.TradeLoginBean;

public interface LoginView {
    void onConnectStart();

    void onTradeLogin();

    void onLoginComplete();

    void showMessage(String msg);

    Context getContext();

    QlMobileApp getApp();

    TradeLoginBean getLoginBean();
}
