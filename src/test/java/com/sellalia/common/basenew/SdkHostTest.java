/*
 * Checks the SDK host screen TestAtivity against local servers started once for the class. Opening
 * the screen must bring connection 2 up, its first label must start QQBDActivity and its second
 * ZxActivity.
 */
package com.sellalia.common.basenew;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.datong.fz.R;
import com.sellalia.hq.activity.QQBDActivity;
import com.sellalia.hq.activity.ZxActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import app.net.ConnectionManager;
import standin.Await;
import standin.StandInServers;

/**
 * The SDK's host screen: starting it certifies and logs in to the quote server, and its labels
 * open the SDK's quote and watchlist pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkHostTest {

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
    public void hostStartsTheSdkAndItsLabelsOpenTheQuotePages() {
        // A new process: no certification or quote link left from before.
        ConnectionManager.getInstance().closeConnection(1);
        ConnectionManager.getInstance().closeConnection(2);
        // Waits up to 5 seconds for both connections to report down, then 300 ms more so events
        // from closing them can reach the main thread before the screen starts.
        Await.until("no links from before", 5000, () -> !ConnectionManager.getInstance().isConnected(1)
                && !ConnectionManager.getInstance().isConnected(2));
        Await.pause(Duration.ofMillis(300));

        ActivityController<TestAtivity> controller = Robolectric.buildActivity(TestAtivity.class).setup();
        try {
            TestAtivity host = controller.get();
            // Connection 2 being up is taken as the quote login being done, and only then is the
            // first label clicked.
            Await.until("the quote login", 9000, () -> ConnectionManager.getInstance().isConnected(2));
            host.findViewById(R.id.tv_label).performClick();
            // The quote page is polled for up to 9 seconds, while the second label's page is read
            // at once after its click.
            Await.until("the quote page", 9000, () -> Shadows.shadowOf(host).peekNextStartedActivity() != null);
            Intent quotes = Shadows.shadowOf(host).getNextStartedActivity();
            assertEquals(QQBDActivity.class.getName(), quotes.getComponent().getClassName());
            host.findViewById(R.id.tv_labe2).performClick();
            assertEquals(ZxActivity.class.getName(), Shadows.shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Done in finally, so a failing assertion does not leave the screen alive for the next
            // test.
            controller.destroy();
        }
    }
}
