/*
 * Checks the option trade login through QLLoginForAllActivity and the screens around it, against
 * servers started once for the class. Each test gets a main screen from OptionLogin and opens the
 * login screen. Its form is the fragment in R.id.frameLayout, where the test types the account and
 * password. The tests then wait on app state, such as isTradeLogin, the login activity finishing,
 * or dialog and toast text, rather than on fixed delays. Expected values such as total assets are
 * computed from the account the server's ledger holds, and the broker-45 test changes qsId by
 * reflection and restores the earlier value in finally.
 */
package com.sellalia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.datong.fz.R;
import com.sellalia.common.app.AppSettings;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.main._new.activity.QLMainActivity;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.utils.StringUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import hq.message.MessageDispatcher;
import standin.Await;
import standin.FrameServer;
import standin.OptionLedger;
import standin.OptionTradeServer;
import standin.OptionLogin;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class OptionLoginTest {

    /**
     * Shared by every test; the closeScreens step after each test clears what OptionLogin left
     * open.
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
        servers.stop();
    }

    @Test
    public void tradeTabLogsInWithAccountPasswordAndCaptcha() throws Exception {
        QLMainActivity main = OptionLogin.mainScreen();
        QLLoginForAllActivity login = OptionLogin.loginScreen(main);
        // The form lives in a fragment, so typeAndLogin fills the fragment's view rather than the
        // activity's window.
        Fragment screen = login.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        OptionLogin.typeAndLogin(screen.getView(), screen, "880001", "123456");
        // The finishing login activity marks a completed login; the wrong-password test relies on
        // it staying open when the login fails.
        Await.until("the login", 9000, login::isFinishing);
        OptionLogin.back(login, main);
        assertTrue(QlMobileApp.getInstance().isTradeLogin);
        assertEquals("张明", QlMobileApp.getInstance().qqAccountInfo.mBasicInfo.NAME);
        // The trade tab opens on the option trade home, with the account's funds from the server.
        OptionLedger.Account account = servers.optionTrade.ledger.accounts.get("880001");
        // Balance plus the market value of positions, with two decimals in the root locale so the
        // decimal point does not follow the JVM's locale. For example, a balance of 100000 with
        // 2500.5 in positions expects "102500.50".
        String total = String.format(Locale.ROOT, "%.2f", account.balance + account.marketValue());
        // tv_zzc can be absent until the trade home is shown, so the null check comes before
        // reading its text.
        Await.until("the trade home's total assets", 9000, () -> main.findViewById(R.id.tv_zzc) != null
                && total.equals(((TextView) main.findViewById(R.id.tv_zzc)).getText().toString()));
    }

    @Test
    public void loginGoesOnWhenThePhoneStatePermissionIsDenied() throws Exception {
        QLMainActivity main = OptionLogin.mainScreen();
        // Denied before the login screen opens, so the permission check made during login finds it
        // not granted.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        QLLoginForAllActivity login = OptionLogin.loginScreen(main);
        Fragment screen = login.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        OptionLogin.typeAndLogin(screen.getView(), screen, "880001", "123456");
        // The login asks for the permission first; the user denies it and the system answers.
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(login).getLastRequestedPermission();
        // The callback is invoked by hand with the request's own code and permissions so the
        // activity can match the answer to its request.
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Finishing after the denial shows that the login went on without the permission.
        Await.until("the login", 9000, login::isFinishing);
        assertTrue(QlMobileApp.getInstance().isTradeLogin);
        assertEquals("张明", QlMobileApp.getInstance().qqAccountInfo.mBasicInfo.NAME);
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        QLLoginForAllActivity login = OptionLogin.loginScreen(OptionLogin.mainScreen());
        Fragment screen = login.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        OptionLogin.typeAndLogin(screen.getView(), screen, "880001", "999999");
        // The server's error text arrives in a dialog; meanwhile the login screen must stay open
        // and isTradeLogin must stay false.
        Await.until("the error", 9000, () -> OptionLogin.dialogTexts().contains("交易密码错误"));
        assertFalse(login.isFinishing());
        assertFalse(QlMobileApp.getInstance().isTradeLogin);
    }

    @Test
    public void lostLinkLogsInAgainByItself() throws Exception {
        // Logs in first so the server holds a live session for the account, which the loop below
        // then closes from the server side.
        OptionLogin.login("880001", "123456");
        // The server drops the link, as on a network loss.
        for (FrameServer.Session session : servers.optionTrade.sessions()) {
            session.close();
        }
        // The reconnect toast is the app's own signal that it logged in again; this wait is the
        // longest in the class.
        Await.until("the re-login", 20000, () -> "期权交易,重连成功!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(QlMobileApp.getInstance().isTradeLogin);
        // The new session must map to the very same ledger Account object, compared by identity,
        // so the re-login authenticated as 880001 rather than only reconnecting.
        Await.until("the new link's account", 5000, () -> servers.optionTrade.sessions().stream()
                .anyMatch(s -> OptionTradeServer.account(s) == servers.optionTrade.ledger.accounts.get("880001")));
        // The worker that started the reconnect goes back to its pool instead of waiting forever.
        Await.until("the reconnect worker's end", 5000, () -> Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> Arrays.toString(stack).contains(MessageDispatcher.class.getName())));
    }

    @Test
    public void accountManagementListsTheSavedAccount() throws Exception {
        QLMainActivity main = OptionLogin.login("880001", "123456");
        QLLoginForAllActivity login = OptionLogin.loginScreen(main);
        Fragment screen = login.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        // The iv_user view on the login form opens account management.
        screen.getView().findViewById(R.id.iv_user).performClick();
        AccountManageActivity accounts = OptionLogin.next(login, AccountManageActivity.class);
        // The account saved by the login, with the holder accounts that the server gave it.
        List<String> texts = OptionLogin.texts(accounts.getWindow().getDecorView());
        // The account may be shown masked by maskMiddle or in full, and either form passes. The
        // message lists every text found so a failure shows what was there.
        assertTrue(texts.toString(), texts.contains(StringUtils.maskMiddle("880001")) || texts.contains("880001"));
        assertTrue(texts.toString(), texts.contains("A880000001") && texts.contains("0880000001"));
    }

    @Test
    public void brokerFortyFiveTradeTabLoginFinishesWithTheAccountHintOff() throws Exception {
        // Broker 45's option login fragment, with IsShowXiNaZiMu=0 as qlmobile.cfg ships it.
        Field qsId = AppSettings.class.getDeclaredField("qsId");
        qsId.setAccessible(true);
        // The previous id is kept so finally can restore it even if the login fails.
        int before = qsId.getInt(QlMobileApp.getInstance().mConfigInfo);
        qsId.setInt(QlMobileApp.getInstance().mConfigInfo, 45);
        try {
            // Cleared so the assertion below reflects this login, not one left by an earlier test.
            QlMobileApp.getInstance().isTradeLogin = false;
            QLLoginForAllActivity login = OptionLogin.loginScreen(OptionLogin.mainScreen());
            Fragment screen = login.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
            OptionLogin.typeAndLogin(screen.getView(), screen, "880001", "123456");
            Await.until("the login", 9000, login::isFinishing);
            assertTrue(QlMobileApp.getInstance().isTradeLogin);
        } finally {
            qsId.setInt(QlMobileApp.getInstance().mConfigInfo, before);
        }
    }
}
