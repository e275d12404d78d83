/*
 * Checks that a state-0 report from QuoteSession(3) makes the app replace its mMessageNet
 * connection. Because the new object may appear only after the looper has run, the test polls for
 * up to five seconds of real time.
 */
package hq.message;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import app.net.decode.QuoteConnection;
import app.net.decode.QuoteSession;

import com.sellalia.common.app.QlMobileApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MessageDispatcherTest {

    @Test
    public void droppedNewsLinkIsDialledAgain() throws Exception {
        QlMobileApp app = QlMobileApp.getInstance();
        QuoteConnection before = app.mMessageNet;
        new QuoteSession(3).onConnectionState(0);
        ShadowLooper.idleMainLooper();
        long deadline = System.currentTimeMillis() + 5000;
        // Stops as soon as the field refers to a different object or the deadline passes; the
        // assertions below then decide.
        while (app.mMessageNet == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertNotNull(app.mMessageNet);
        assertNotSame(before, app.mMessageNet);
    }
}
