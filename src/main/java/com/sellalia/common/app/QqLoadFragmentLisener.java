/*
 * Receives the fragment from getQLOptionsFragment, which only ever calls the success method.
 */
package com.sellalia.common.app;

import androidx.fragment.app.Fragment;

public interface QqLoadFragmentLisener {
    /**
     * 加载fragment成功
     */
    void loadFragmentSucced(Fragment fragment);

    /**
     * 加载fragment失败
     */
    void loadFragmnetFaild(String faillInfor);

}
