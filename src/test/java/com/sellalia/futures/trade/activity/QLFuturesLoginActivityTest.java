/*
 * Checks that starting a futures login dials the address from the ini's QhIp/ip1 entry, trimmed.
 * It calls LoginFutures(null), polls the app's recorded connect address every 50 ms for up to 10
 * seconds, asserts it, and then closes the connection and the screen itself.
 */
package com.sellalia.futures.trade.activity;

import static org.junit.Assert.assertEquals;

import com.sellalia.common.app.QlMobileApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class QLFuturesLoginActivityTest {

    @Test
    public void loginDialsTheConfiguredFuturesAddress() throws Exception {
        QlMobileApp app = QlMobileApp.getInstance();
        // Falls back to "" when the entry is absent, and the trim keeps surrounding spaces in the
        // ini file from breaking the match.
        String configured = app.getMIniFile().getValue("QhIp", "ip1", "").trim();
        ActivityController<QLFuturesLoginActivity> login =
                Robolectric.buildActivity(QLFuturesLoginActivity.class).setup();
        login.get().LoginFutures(null);
        // The connect thread records the entry it dials, whether or not anything answers there.
        long deadline = System.currentTimeMillis() + 10000;
        while (!configured.equals(app.mConnectAddress.qqAddress) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(configured, app.mConnectAddress.qqAddress);
        app.mTradeqhNet.closeConnect();
        login.pause().stop().destroy();
    }
}
