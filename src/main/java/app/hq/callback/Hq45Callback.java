/*
 * Delivers one Hq45Bean together with an isRising flag to the listener.
 */
package app.hq.callback;

import com.sellalia.common.bean.Hq45Bean;

public interface Hq45Callback {
    void onHq45(Hq45Bean hq45Bean, boolean isRising);
}
