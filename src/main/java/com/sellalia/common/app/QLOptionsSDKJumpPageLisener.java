/*
 * Receives jumpToPage's failure message; the returned string is ignored.
 */
package com.sellalia.common.app;

public interface QLOptionsSDKJumpPageLisener {

    /**
     * 跳转失败回调
     */
    String jumpFail(String faillMsg);
}
