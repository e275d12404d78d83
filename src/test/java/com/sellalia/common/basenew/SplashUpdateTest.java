/*
 * Drives the splash-to-update flow against servers started once for the class. Each test sets the
 * certification server's current version, waits for the splash to start UpdateApkActivity for a
 * result, then builds that screen from the same intent. Every screen built is kept in a list so
 * the after-method can destroy it, put the server's version back and clear the app's update flag.
 * The tests then cover a forced offer, an optional one that is closed, and a download whose server
 * has stopped.
 */
package com.sellalia.common.basenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.main._new.activity.QLMainActivity;
import com.sellalia.update.activity.UpdateApkActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.net.ConnectionManager;
import lib.update.core.R;
import standin.Await;
import standin.StandInServers;

/**
 * With the certification server's current version newer than the app's, the splash opens the
 * update screen, which downloads the package from the HTTP stand-in and hands it to the installer;
 * a forced update has no way out, an optional one goes on to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashUpdateTest {

    /**
     * Offered in all three tests; it has to compare newer than the app's own version for the
     * splash to offer an update.
     */
    private static final String NEWER = "V5.4.1.63(20210601)";
    private static StandInServers servers;
    /**
     * Filled by open and emptied of live screens by destroying each after the test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @BeforeClass
    public static void startServers() {
        servers = StandInServers.start();
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    /** Each test is a new start: storage granted, no certification link left from before. */
    @Before
    public void newStart() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Closing connection 1 makes the splash certify again from the start.
        ConnectionManager.getInstance().closeConnection(1);
        Await.until("the old link closed", 5000, () -> !ConnectionManager.getInstance().isConnected(1));
        Await.pause(Duration.ofMillis(300)); // its last event (109, link lost) reaches the main thread

    }

    /** The screens are closed, as the process ending would; the server's version is back. */
    @After
    public void currentVersionBack() {
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
        servers.cert.setCurrentVersion("V5.4.0.63(20210309)", false);
        // The flag lives in the app singleton and would otherwise carry into the next test.
        QlMobileApp.getInstance().isUpdate = false;
    }

    /** Starts the app; returns the splash once it has opened the update screen. */
    private SplashActivity splashOffering(String version, boolean forced) {
        servers.cert.setCurrentVersion(version, forced);
        SplashActivity splash = open(Robolectric.buildActivity(SplashActivity.class));
        // Certification goes over the network, so the started intent is polled for up to 9
        // seconds; peek leaves it in place for the test to take.
        Await.until("the update screen", 9000, () -> {
            ShadowActivity.IntentForResult started = Shadows.shadowOf(splash).peekNextStartedActivityForResult();
            return started != null && started.intent.getComponent().getClassName().equals(UpdateApkActivity.class.getName());
        });
        return splash;
    }

    private <T extends android.app.Activity> T open(ActivityController<T> controller) {
        screens.add(controller);
        // setup runs the screen through create, start and resume, so it is live when returned.
        return controller.setup().get();
    }

    private static String text(UpdateApkActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void forcedUpdateDownloadsAndInstallsWithNoWayOut() {
        SplashActivity splash = splashOffering(NEWER, true);
        Intent offer = Shadows.shadowOf(splash).getNextStartedActivityForResult().intent;
        // The download address comes in the intent extra and points at the local HTTP server on
        // port 18007.
        assertEquals("http://127.0.0.1:18007/update/app.apk", offer.getStringExtra("download_apk_url"));
        UpdateApkActivity update = open(Robolectric.buildActivity(UpdateApkActivity.class, offer));
        // A forced update hides the close button.
        assertEquals(View.GONE, update.findViewById(R.id.iv_close).getVisibility());

        Await.until("the download", 9000, () -> "下载完成".equals(text(update, R.id.tv_msg)));
        assertEquals("100%", text(update, R.id.tv_progress));
        // With the download done the progress reads 100 of 100.
        assertEquals("100/100", text(update, R.id.tv_progress_precent));
        assertEquals(View.GONE, update.findViewById(R.id.tv_cancel).getVisibility());
        update.onBackPressed();
        // Back does not finish a forced update.
        assertFalse(update.isFinishing());

        // Allowing package installs lets the update button start the installer.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        update.findViewById(R.id.tv_update).performClick();
        Intent install = Shadows.shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package goes out as a content URI under the app's file provider authority, ending in
        // the downloaded file name.
        assertTrue(install.getData().toString(), install.getData().toString().startsWith("content://com.datong.fz.provider/"));
        assertTrue(install.getData().toString().endsWith("/app.apk"));
    }

    @Test
    public void optionalUpdateSkippedGoesOnToTheMainScreen() {
        SplashActivity splash = splashOffering(NEWER, false);
        Intent offer = Shadows.shadowOf(splash).getNextStartedActivityForResult().intent;
        UpdateApkActivity update = open(Robolectric.buildActivity(UpdateApkActivity.class, offer));
        View close = update.findViewById(R.id.iv_close);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(update.isFinishing());
        // Closing an optional update finishes the screen with result code 100.
        assertEquals(100, Shadows.shadowOf(update).getResultCode());

        // The splash is handed that result as if the update screen had returned, and must then
        // start the main screen.
        Shadows.shadowOf(splash).receiveResult(offer, 100, null);
        assertEquals(QLMainActivity.class.getName(),
                Shadows.shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadFailsWhenTheServerIsGone() throws Exception {
        SplashActivity splash = splashOffering(NEWER, false);
        Intent offer = Shadows.shadowOf(splash).getNextStartedActivityForResult().intent;
        // The port is kept so the same server can be started again in finally; while it is stopped
        // the download cannot connect.
        int port = servers.http.port();
        servers.http.stop();
        try {
            UpdateApkActivity update = open(Robolectric.buildActivity(UpdateApkActivity.class, offer));
            Await.until("the failure", 9000, () -> "更新失败".equals(text(update, R.id.tv_msg)));
            // On failure the cancel button shows and the update button hides.
            assertEquals(View.VISIBLE, update.findViewById(R.id.tv_cancel).getVisibility());
            assertEquals(View.GONE, update.findViewById(R.id.tv_update).getVisibility());
        } finally {
            servers.http.start(port);
        }
    }
}
