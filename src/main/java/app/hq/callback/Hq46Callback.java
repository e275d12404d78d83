/*
 * Delivers one Hq46Bean together with an isRising flag to the listener.
 */
package app.hq.callback;

import com.sellalia.common.bean.Hq46Bean;

public interface Hq46Callback {
    void onHq46(Hq46Bean bean,  boolean isRising);
}
