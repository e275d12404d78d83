package com.sellalia.common.basenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.content.Intent;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.main._new.activity.QLMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.net.ConnectionManager;
import standin.Await;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void grantStorage() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private SplashActivity startSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        return splash;
    }

    @Test
    public void startReachesMainScreen() {
        Intent next = Shadows.shadowOf(startSplash()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(QLMainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startWithServersUpCertifiesAndLogsInToQuotes() {
        StandInServers servers = StandInServers.start();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Await.until("the main screen", 9000, () -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
            Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
            assertEquals(QLMainActivity.class.getName(), next.getComponent().getClassName());
            // Certification stored the message server it handed out; neither step failed.
            assertEquals("[127.0.0.1:" + servers.messages.port() + "|资讯服务器]",
                    QlMobileApp.getInstance().spUtils.getStringList("addr_message").toString());
            assertNull(ShadowToast.getTextOfLatestToast());
        } finally {
            servers.stop();
        }
    }

    @Test
    public void quoteLinkDownStillEndsInMainScreen() {
        // The quote link exists but its server is down, so every send on it reports a lost link;
        // the failed login is answered once, not again for each later send.
        ConnectionManager.getInstance().getHqConnection();
        Intent next = Shadows.shadowOf(startSplash()).getNextStartedActivity();
        assertEquals(QLMainActivity.class.getName(), next.getComponent().getClassName());
    }
}
