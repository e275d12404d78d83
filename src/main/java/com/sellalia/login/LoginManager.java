package com.sellalia.login;

import com.sellalia.common.app.QlMobileApp;

/**
 * Forgets the option trade login: the saved login request that a reconnect logs in again with.
 */
public class LoginManager {

    private static LoginManager instance;

    /**
     * The method is synchronized so two threads cannot each create an instance.
     */
    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void clearLoginInfo() {
        // Only this one key is removed; other saved values stay.
        QlMobileApp.getInstance().spUtils.removeKey("qqlogin_info");
    }
}
