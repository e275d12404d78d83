/*
 * Delivers a QuanXiList plus an integer isPage value to the listener.
 */
package app.hq.callback;

import com.sellalia.common.bean.QuanXiList;

public interface QuanXiCallback {
    void onQuanXi(QuanXiList quanXiList, int isPage);
}
