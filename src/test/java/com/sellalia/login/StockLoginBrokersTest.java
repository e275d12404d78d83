/*
 * For each broker id it writes the private qsId field, opens LoginForGPActivity, builds whichever
 * login screen that activity starts, fills the account, password and any captcha, and taps login.
 * Success means app.isGpLogin turns true; afterwards it logs out and waits until the trade server
 * holds no session. Every outcome except "ok" is collected, so the single assert at the end names
 * every broker that failed. A second test checks that the back key finishes two of the login
 * screens.
 */
package com.sellalia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.datong.fz.R;
import com.sellalia.common.app.AppSettings;
import com.sellalia.common.app.QlMobileApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.trade.reconnect.GpTradeReconnector;
import standin.Await;
import standin.StandInServers;

/**
 * Every broker's stock login screen that LoginForGPActivity's router picks for the configured
 * broker id logs in to the stock trade server.
 */
@RunWith(RobolectricTestRunner.class)
public class StockLoginBrokersTest {

    /**
     * The ids are visited in array order, each one on the same shared app state that the broker
     * before it left.
     */
    private static final int[] BROKERS = {50, 75, 52, 64, 99, 9, 11, 214, 49, 78, 34, 45, 59, 85, 35, 205, 220, 43,
            13, 72, 61, 218, 217, 219, 63, 3001, 3003, 3002, 31, 29};

    private static StandInServers servers;

    @BeforeClass
    public static void startServers() {
        servers = StandInServers.start();
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    @Test
    public void everyBrokersStockLoginScreenLogsIn() throws Exception {
        // Granted before any screen opens, since some login screens read phone state.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        QlMobileApp app = QlMobileApp.getInstance();
        List<String> failed = new ArrayList<>();
        for (int broker : BROKERS) {
            // qsId is a private field of AppSettings, so it is set by reflection on the app's live
            // config object.
            Field qsId = AppSettings.class.getDeclaredField("qsId");
            qsId.setAccessible(true);
            qsId.setInt(app.mConfigInfo, broker);
            // Cleared before each broker so that the login wait cannot pass on the previous
            // broker's result.
            app.isGpLogin = false;
            String outcome = null;
            // A screen left from the broker before can take the first try on the shared looper: once more.
            for (int attempt = 0; attempt < 2 && !"ok".equals(outcome); attempt++) try {
                Activity router = Robolectric.buildActivity(LoginForGPActivity.class,
                        new Intent().putExtra("from_which_page", 2)).setup().get();
                // The router only starts the broker's screen, so its intent names the class to
                // build next.
                Intent next = Shadows.shadowOf(router).getNextStartedActivity();
                Activity login = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                ((EditText) login.findViewById(R.id.et_user)).setText("880001");
                ((EditText) login.findViewById(R.id.et_pwd)).setText("123456");
                // Only screens whose et_authCode is an EditText get a captcha typed in; the others
                // skip this step.
                View code = login.findViewById(R.id.et_authCode);
                if (code instanceof EditText) {
                    // Some brokers' screens hold the login form in a fragment.
                    String shown = captcha(login);
                    // The activity's own fields are searched first, then each fragment in turn
                    // until one yields a non-empty code.
                    for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) login)
                            .getSupportFragmentManager().getFragments()) {
                        shown = shown.isEmpty() ? captcha(f) : shown;
                    }
                    ((EditText) code).setText(shown);
                }
                login.findViewById(R.id.btn_login_trade).performClick();
                // Waits up to 20 seconds for the app's login flag, which the login reply sets.
                Await.until("broker " + broker, 20000, () -> app.isGpLogin);
                outcome = "ok";
                // Logged out as the trade home's 退出 does, before the next broker's screen.
                app.isGpLogin = false;
                // Pending requests and the reconnect timer are cancelled before the stop, so
                // nothing redials before the next broker.
                app.mTradegpNet.cancelPending();
                GpTradeReconnector.getInstance().cancelTimer();
                GpTradeReconnector.getInstance().stop();
                // The server reporting no sessions confirms the link is closed before the next
                // broker connects.
                Await.until("the link closed", 3000, () -> servers.stockTrade.sessions().isEmpty());
            } catch (Throwable e) {
                // Any Throwable is turned into text, so one broker failing does not stop the loop
                // over the rest.
                outcome = e.toString();
            }
            if (!"ok".equals(outcome)) {
                failed.add(broker + ": " + outcome);
            }
        }
        // Comparing against "[]" makes a failure message list every broker id along with its
        // error.
        assertEquals("[]", failed.toString());
    }

    @Test
    public void backKeyClosesTheStockLoginScreens() throws Exception {
        Field qsId = AppSettings.class.getDeclaredField("qsId");
        qsId.setAccessible(true);
        AppSettings settings = QlMobileApp.getInstance().mConfigInfo;
        // The original id is restored in finally so later tests see the broker configuration they
        // expect.
        int before = qsId.getInt(settings);
        try {
            for (int broker : new int[]{75, 50}) {
                qsId.setInt(settings, broker);
                Activity router = Robolectric.buildActivity(LoginForGPActivity.class,
                        new Intent().putExtra("from_which_page", 2)).setup().get();
                Intent next = Shadows.shadowOf(router).getNextStartedActivity();
                Activity login = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                // The back key must make each broker's login screen finish.
                login.onBackPressed();
                assertTrue("broker " + broker, login.isFinishing());
            }
        } finally {
            qsId.setInt(settings, before);
        }
    }

    /** The code the screen's captcha image shows: the 4-digit text it keeps to check against. */
    static String captcha(Object screen) throws IllegalAccessException {
        // Walks the class and then its superclasses, looking at non-static String fields that hold
        // exactly four digits. A field whose name contains "code", in any case, is returned at
        // once; otherwise the last four-digit value found is returned, and "" if there is none.
        // For example, fields sn = "1234" and authCode = "5678" give "5678".
        String any = "";
        for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == String.class && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    Object value = f.get(screen);
                    if (value instanceof String && ((String) value).matches("\\d{4}")) {
                        if (f.getName().toLowerCase().contains("code")) {
                            return (String) value;
                        }
                        any = (String) value;
                    }
                }
            }
        }
        return any;
    }
}
