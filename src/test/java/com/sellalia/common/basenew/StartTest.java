/*
 * Runs the launcher screen through the start chain in four cases: no servers, no network and no
 * storage, local servers up, and a quote connection whose server is down. Each case must end with
 * the splash starting QLMainActivity. Storage permission is granted before every test, and the one
 * case that needs it revokes it again.
 */
package com.sellalia.common.basenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.datong.fz.R;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.main._new.activity.QLMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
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
        // Runs queued and delayed main-looper work over 9 seconds of looper time, so splash timers
        // fire without waiting in real time.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        return splash;
    }

    @Test
    public void startReachesMainScreen() {
        // No servers are started here, yet the start still has to reach the main screen.
        Intent next = Shadows.shadowOf(startSplash()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(QLMainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void offlineStartWithoutStorageShowsTheNetworkDialogAndGoesOn() {
        // No storage permission (never granted on newer devices) and no network.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        Shadows.shadowOf(network).setActiveNetworkInfo(null);
        SplashActivity splash = startSplash();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        assertTrue(dialog.isShowing());
        assertEquals("请检查网络是否连接", ((TextView) dialog.findViewById(R.id.tv_toast_title)).getText().toString());
        // Clicking OK must let the start go on to the main screen within 9 seconds.
        dialog.findViewById(R.id.btn_toast_ok).performClick();
        Await.until("the main screen", 9000, () -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(QLMainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startWithServersUpCertifiesAndLogsInToQuotes() {
        // Started inside the test and stopped in finally, so only this test sees them.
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
            // The main screen's 期权标的 tab lists the underlyings with the quote server's prices.
            QLMainActivity main = Robolectric.buildActivity(QLMainActivity.class, next).setup().get();
            RadioGroup tabs = main.findViewById(R.id.rl_btm);
            for (int i = 0; i < tabs.getChildCount(); i++) {
                // The tab is found by its label text, not by its position.
                if ("期权标的".contentEquals(((RadioButton) tabs.getChildAt(i)).getText())) {
                    tabs.getChildAt(i).performClick();
                }
            }
            Await.until("the 期权标的 rows", 10000, () -> {
                ListView rows = main.findViewById(R.id.lv_qqbd);
                // Polling goes on until the adapter holds exactly three rows.
                return rows != null && rows.getAdapter() != null && rows.getAdapter().getCount() == 3;
            });
            ListView rows = main.findViewById(R.id.lv_qqbd);
            View first = rows.getAdapter().getView(0, null, rows);
            // The first row's title and price are joined by a space, so 50ETF at 2.962 gives
            // "50ETF 2.962".
            assertEquals("50ETF 2.962", ((TextView) first.findViewById(R.id.tv_listtitle)).getText() + " "
                    + ((TextView) first.findViewById(R.id.tv_listXz)).getText());
        } finally {
            servers.stop();
        }
    }

    @Test
    public void quoteLinkDownStillEndsInMainScreen() {
        // The quote link exists but its server is down, so every send on it reports a lost link;
        // the failed login is answered once, not again for each later send.
        ConnectionManager.getInstance().getHqConnection();
        // Start goes on to the main screen even though the quote login fails.
        Intent next = Shadows.shadowOf(startSplash()).getNextStartedActivity();
        assertEquals(QLMainActivity.class.getName(), next.getComponent().getClassName());
    }
}
