/*
 * Drives the purchase-limit application screen end to end under Robolectric. A logged-in user
 * opens it from the main screen's 买入额度申请 menu entry and waits for the limit to read 0. The user
 * submits 50000, then the test checks the entrust-number dialog, the refreshed limit and the
 * ledger entry the server wrote. The servers are started once for the class, and screens are
 * closed after each test.
 */
package com.sellalia.options.activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.datong.fz.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Await;
import standin.OptionLogin;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class PurchaseLimitApplicationActivityTest {

    /**
     * Shared by the test and the class teardown; set once in startServers before any test runs.
     */
    private static StandInServers servers;

    @BeforeClass
    public static void startServers() {
        servers = StandInServers.start();
    }

    @After
    public void closeScreens() {
        OptionLogin.closeAll();
    }

    @AfterClass
    public static void stopServers() {
        OptionLogin.logout();
        servers.stop();
    }

    @Test
    public void appliedLimitIsGrantedAndShown() throws Exception {
        // Opened from the option trade home's menu.
        com.sellalia.main._new.activity.QLMainActivity main = OptionLogin.login("880002", "654321");
        OptionLogin.tap(main.getWindow().getDecorView(), "买入额度申请");
        PurchaseLimitApplicationActivity activity = OptionLogin.next(main, PurchaseLimitApplicationActivity.class);
        TextView granted = activity.findViewById(R.id.text_BuyinLimit);
        // The limits load asynchronously, so this polls for up to 5000 ms; matching only the
        // prefix lets any text after the 0 pass.
        Await.until("the limits", 5000, () -> granted.getText().toString().startsWith("可申请买入额度：0"));

        ((EditText) activity.findViewById(R.id.edt_inputamount)).setText("50000");
        activity.findViewById(R.id.text_submit).performClick();
        Await.until("the entrust number", 5000, () -> OptionLogin.dialogText().contains("委托编号:"));
        Await.until("the granted limit", 5000, () -> granted.getText().toString().startsWith("可申请买入额度：50000"));
        // The amount must also land in the account's extra map under quota.1, so a screen-only
        // update would fail here.
        assertEquals("50000", servers.optionTrade.ledger.accounts.get("880002").extra.get("quota.1"));
    }
}
