/*
 * Host token provider; QLOptionsSDK passes isCleanToken true and waits for the callback.
 */
package com.sellalia.common.app;

import android.content.Context;

public interface QLOptionsSDKGetTokenLisener {
    /**
     * 获取token
     */
    void getToken(Context context, boolean isCleanToken, GetTokenCallBack getTokenCallBack);
}
