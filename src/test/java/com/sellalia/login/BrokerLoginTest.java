/*
 * Logs in through the option login screen of each broker id in a list and collects the failures
 * instead of stopping at the first one. For each id, configureBroker writes the private qsId field
 * of the app's config. logIn then closes the app's trade connections, clears isTradeLogin and
 * opens the LoginForQQActivity router. It follows the router to whatever activity it starts, types
 * the account and password there and waits for isTradeLogin. The screens are backed out in order
 * so the one main screen serves every id, and each test puts broker 63 back in finally.
 */
package com.sellalia.login;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sellalia.common.app.AppSettings;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.main._new.activity.QLMainActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.Await;
import standin.OptionLogin;
import standin.StandInServers;

/**
 * Every broker's option login screen that LoginForQQActivity routes to by the configured broker
 * id logs in against the stand-in option trade server with the account and password typed in.
 */
@RunWith(RobolectricTestRunner.class)
public class BrokerLoginTest {

    /**
     * Shared by both tests: it is started before the first test and stopped after the last.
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

    /**
     * AppSettings keeps qsId private, so it is written through reflection on the app's mConfigInfo
     * instance. This throws ReflectiveOperationException if the field is renamed or removed.
     */
    private static void configureBroker(int id) throws ReflectiveOperationException {
        Field f = AppSettings.class.getDeclaredField("qsId");
        f.setAccessible(true);
        f.set(QlMobileApp.getInstance().mConfigInfo, id);
    }

    /** The login through the broker screen that the router opens; null when it succeeded. */
    private static String logIn(QLMainActivity main) {
        QlMobileApp app = QlMobileApp.getInstance();
        // mTradeqqNet can be null before any login has run. Otherwise its connections are closed
        // so each broker's login opens its own link.
        if (app.mTradeqqNet != null) {
            app.mTradeqqNet.closeAllConnections();
        }
        // Cleared so the wait below ends only on this broker's login, not on one left over from
        // the previous id.
        app.isTradeLogin = false;
        try {
            // As the trade tab's option tab starts it.
            main.startActivity(new Intent(main, LoginForQQActivity.class).putExtra("from_which_page", 12));
            LoginForQQActivity router = OptionLogin.next(main, LoginForQQActivity.class);
            // The router picks the broker screen itself, so its class is read from the intent it
            // started. With broker 35, for example, that is DongHaiLoginForQQActivity, as the
            // second test shows.
            String name = org.robolectric.Shadows.shadowOf(router).peekNextStartedActivity().getComponent().getClassName();
            Activity screen = OptionLogin.next(router, Class.forName(name).asSubclass(Activity.class));
            OptionLogin.typeAndLogin(screen.getWindow().getDecorView(), screen, "880001", "123456");
            Await.until("the login of " + name, 20000, () -> app.isTradeLogin);
            // Backed out in reverse order of opening so main is the top screen again for the next
            // broker.
            OptionLogin.back(screen, router);
            OptionLogin.back(router, main);
            return null;
        } catch (Throwable e) {
            // Throwable also catches assertion errors and the timeout from Await, so a failure
            // becomes text that the loop can retry and then record.
            return e.toString();
        }
    }

    @Test
    public void everyBrokersLoginScreen() throws Exception {
        QLMainActivity main = OptionLogin.mainScreen();
        // The broker ids that LoginForQQActivity routes.
        int[] brokers = {50, 75, 52, 64, 99, 9, 11, 214, 49, 78, 34, 45, 59, 85, 35, 205, 220, 43, 13, 72, 61, 218, 217,
            219, 63, 3001, 3003, 3002, 31, 29};
        // Entries read "id: error". Comparing its toString with "[]" makes a failed assertion
        // print every failing broker at once.
        List<String> failed = new ArrayList<>();
        try {
            for (int id : brokers) {
                configureBroker(id);
                String failure = logIn(main);
                if (failure != null) {
                    // An earlier screen's callback can fail on the shared looper: once more.
                    failure = logIn(main);
                }
                if (failure != null) {
                    failed.add(id + ": " + failure);
                }
            }
        } finally {
            // Put back to 63 even when a login throws, so later tests run with that broker id.
            configureBroker(63);
        }
        assertEquals("[]", failed.toString());
    }

    @Test
    public void combinationPageOptionLoginGoesOnToTheStockLogin() throws Exception {
        QLMainActivity main = OptionLogin.mainScreen();
        QlMobileApp app = QlMobileApp.getInstance();
        configureBroker(35);
        try {
            // Marks the stock side as logged out before the option login, the state in which the
            // test expects the screen to go on to LoginForGPActivity.
            app.isGpLogin = false;
            main.startActivity(new Intent(main, LoginForQQActivity.class).putExtra("from_which_page", 20));
            LoginForQQActivity router = OptionLogin.next(main, LoginForQQActivity.class);
            Activity screen = OptionLogin.next(router, com.sellalia.ui.donghai.login.DongHaiLoginForQQActivity.class);
            OptionLogin.typeAndLogin(screen.getWindow().getDecorView(), screen, "880001", "123456");
            Await.until("the login", 20000, () -> app.isTradeLogin);
            // The check reads the broker screen's next started activity, not the router's: after
            // the option login it must be the stock login.
            assertEquals(LoginForGPActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(screen).peekNextStartedActivity().getComponent().getClassName());
        } finally {
            configureBroker(63);
        }
    }
}
