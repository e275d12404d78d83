/*
 * Receives a token fetched asynchronously; QLOptionsSDK treats an empty token as failure.
 */
package com.sellalia.common.app;

public interface GetTokenCallBack {
    void tokenCallBack(String token);
}
