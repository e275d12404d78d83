package com.sellalia.common.basenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.content.Intent;

import com.sellalia.main._new.activity.QLMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.net.ConnectionManager;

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
    public void quoteLinkDownStillEndsInMainScreen() {
        // The quote link exists but its server is down, so every send on it reports a lost link;
        // the failed login is answered once, not again for each later send.
        ConnectionManager.getInstance().getHqConnection();
        Intent next = Shadows.shadowOf(startSplash()).getNextStartedActivity();
        assertEquals(QLMainActivity.class.getName(), next.getComponent().getClassName());
    }
}
