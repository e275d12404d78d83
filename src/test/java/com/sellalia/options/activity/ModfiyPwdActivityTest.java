/*
 * Changes passwords on ModfiyPwdActivity for a logged-in account and checks which password the
 * ledger then holds. change starts the screen with the modfiy_pwd and pwd_type extras, fills the
 * old password, the new one and its confirmation, taps the first button and waits for the "修改成功"
 * toast. The second test then logs in again from the login screen to see that the old trade
 * password is refused and the new one accepted.
 */
package com.sellalia.options.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Await;
import standin.OptionLogin;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class ModfiyPwdActivityTest {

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

    /**
     * Returns the first Button in depth-first order, or null when there is none.
     */
    private static Button button(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = button(((ViewGroup) view).getChildAt(i));
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** Changes the logged-in account's password of the given type on ModfiyPwdActivity. */
    private static void change(int type, String old, String now) {
        // pwd_type chooses which password changes: with 4 the ledger's commPassword changes, and
        // with 1 its password changes, as the tests assert.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModfiyPwdActivity.class)
                .putExtra("modfiy_pwd", true).putExtra("pwd_type", type);
        ModfiyPwdActivity activity = OptionLogin.start(ModfiyPwdActivity.class, intent);
        ((EditText) activity.findViewById(R.id.et_pwd)).setText(old);
        ((EditText) activity.findViewById(R.id.et_newPwd)).setText(now);
        ((EditText) activity.findViewById(R.id.et_confirmPwd)).setText(now);
        // The first Button in the window is taken as the submit button, so it must stay first in
        // the layout.
        button(activity.getWindow().getDecorView()).performClick();
        Await.until("the change", 5000, () -> "修改成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void changedCommunicationPasswordLeavesTheTradePassword() throws Exception {
        OptionLogin.loggedIn("880001", "123456");
        change(4, "123456", "777888");
        // Joined as "comm trade": only the communication password moves to 777888, while the trade
        // password stays 123456.
        assertEquals("777888 123456", servers.optionTrade.ledger.accounts.get("880001").commPassword + " "
                + servers.optionTrade.ledger.accounts.get("880001").password);
    }

    @Test
    public void changedTradePasswordIsTheOneLoginTakes() throws Exception {
        OptionLogin.loggedIn("880003", "111111");
        change(1, "111111", "222333");
        assertEquals("222333", servers.optionTrade.ledger.accounts.get("880003").password);

        // The login screen is opened from the main screen, and its fragment in frameLayout takes
        // the account and password.
        com.sellalia.login.QLLoginForAllActivity login = OptionLogin.loginScreen(OptionLogin.mainScreen());
        androidx.fragment.app.Fragment screen = login.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        OptionLogin.typeAndLogin(screen.getView(), screen, "880003", "111111");
        // The old password 111111 is refused with "交易密码错误" and leaves isTradeLogin false. The
        // dialog is dismissed before the second try.
        Await.until("the refusal", 8000, () -> OptionLogin.dialogText().contains("交易密码错误"));
        assertEquals(false, QlMobileApp.getInstance().isTradeLogin);
        OptionLogin.dialog().dismiss();
        OptionLogin.typeAndLogin(screen.getView(), screen, "880003", "222333");
        // With 222333 the login screen finishes and isTradeLogin turns true.
        Await.until("the login with the new password", 9000, login::isFinishing);
        assertEquals(true, QlMobileApp.getInstance().isTradeLogin);
    }
}
