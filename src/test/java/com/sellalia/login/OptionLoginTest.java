package com.sellalia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.main._new.activity.QLMainActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import standin.Await;
import standin.OptionLedger;
import standin.OptionLogin;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class OptionLoginTest {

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
        servers.stop();
    }

    @Test
    public void tradeTabLogsInWithAccountPasswordAndCaptcha() throws Exception {
        QLMainActivity main = OptionLogin.mainScreen();
        QLLoginForAllActivity login = OptionLogin.loginScreen(main);
        Fragment screen = login.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        OptionLogin.typeAndLogin(screen.getView(), screen, "880001", "123456");
        Await.until("the login", 9000, login::isFinishing);
        OptionLogin.back(login, main);
        assertTrue(QlMobileApp.getInstance().isTradeLogin);
        assertEquals("张明", QlMobileApp.getInstance().qqAccountInfo.mBasicInfo.NAME);
        // The trade tab opens on the option trade home, with the account's funds from the server.
        OptionLedger.Account account = servers.optionTrade.ledger.accounts.get("880001");
        String total = String.format(Locale.ROOT, "%.2f", account.balance + account.marketValue());
        Await.until("the trade home's total assets", 9000, () -> main.findViewById(R.id.tv_zzc) != null
                && total.equals(((TextView) main.findViewById(R.id.tv_zzc)).getText().toString()));
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        QLLoginForAllActivity login = OptionLogin.loginScreen(OptionLogin.mainScreen());
        Fragment screen = login.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        OptionLogin.typeAndLogin(screen.getView(), screen, "880001", "999999");
        Await.until("the error", 9000, () -> OptionLogin.dialogTexts().contains("交易密码错误"));
        assertFalse(login.isFinishing());
        assertFalse(QlMobileApp.getInstance().isTradeLogin);
    }
}
