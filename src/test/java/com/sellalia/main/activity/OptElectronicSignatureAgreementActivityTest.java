/*
 * Drives the electronic signature agreement screen from a logged-in main screen and checks both
 * the screen text and the trade ledger that StandInServers serves. The servers start once for the
 * class, each test's screens are closed after it, and the class logs out before servers.stop()
 * runs.
 */
package com.sellalia.main.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.main._new.activity.QLMainActivity;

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
public class OptElectronicSignatureAgreementActivityTest {

    /**
     * Shared by every test in the class. The tests read the account ledger through it to check
     * what the screen sent.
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

    /** The screen that the option trade home's menu opens. */
    private static OptElectronicSignatureAgreementActivity open(QLMainActivity main) {
        // Finds the menu entry by its visible label anywhere under the main window's decor view,
        // so main must already show the option trade home.
        OptionLogin.tap(main.getWindow().getDecorView(), "电子签名约定书");
        return OptionLogin.next(main, OptElectronicSignatureAgreementActivity.class);
    }

    @Test
    public void signingIsStoredAndNotAskedTwice() throws Exception {
        QLMainActivity main = OptionLogin.login("880002", "654321");
        OptElectronicSignatureAgreementActivity activity = open(main);
        TextView state = activity.findViewById(R.id.tv_qianshu_type);
        // The state text is empty or stale until the screen gets its answer, so the test waits for
        // "未签署" before it signs.
        Await.until("the state", 5000, () -> "未签署".contentEquals(state.getText()));
        activity.findViewById(R.id.checkbox_qianshu).performClick();
        activity.findViewById(R.id.btn_confirm).performClick();
        Await.until("the signing", 5000, () -> OptionLogin.dialogText().contains("电子签名约定书签署成功"));
        // Signing is recorded in the ledger as the string "1" under the account's "signed" extra.
        assertEquals("1", servers.optionTrade.ledger.accounts.get("880002").extra.get("signed"));

        // Going back and opening the screen again makes it reload its state, which now reads
        // "已签署". A second confirm must then raise the "无需重复签署" notice instead of signing again.
        OptionLogin.back(activity, main);
        OptElectronicSignatureAgreementActivity again = open(main);
        TextView stateAgain = again.findViewById(R.id.tv_qianshu_type);
        Await.until("the state", 5000, () -> "已签署".contentEquals(stateAgain.getText()));
        again.findViewById(R.id.checkbox_qianshu).performClick();
        again.findViewById(R.id.btn_confirm).performClick();
        Await.until("the notice", 2000, () -> OptionLogin.dialogText().contains("无需重复签署"));
    }
}
