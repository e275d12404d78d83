package com.sellalia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.main._new.activity.QLMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Field;

import standin.Await;
import standin.OptionLogin;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class OptionLoginTest {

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
    public void tradeTabLogsInWithAccountPasswordAndCaptcha() throws Exception {
        QLMainActivity main = OptionLogin.mainScreen();
        main.tabGroup.check(3);
        Intent loginIntent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(QLLoginForAllActivity.class.getName(), loginIntent.getComponent().getClassName());
        QLLoginForAllActivity login = Robolectric.buildActivity(QLLoginForAllActivity.class, loginIntent).setup().get();
        Fragment screen = login.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        ((EditText) screen.getView().findViewById(R.id.et_user)).setText("880001");
        ((EditText) screen.getView().findViewById(R.id.et_pwd)).setText("123456");
        Field code = screen.getClass().getDeclaredField("authCode");
        code.setAccessible(true);
        ((EditText) screen.getView().findViewById(R.id.et_authCode)).setText((String) code.get(screen));
        screen.getView().findViewById(R.id.btn_login_trade).performClick();
        Await.until("the login", 9000, login::isFinishing);
        assertTrue(QlMobileApp.getInstance().isTradeLogin);
        assertEquals("张明", QlMobileApp.getInstance().qqAccountInfo.mBasicInfo.NAME);
    }
}
