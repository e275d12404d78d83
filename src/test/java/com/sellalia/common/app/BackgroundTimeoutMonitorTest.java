/*
 * Checks that coming back to a screen after more than the chosen background time brings up an
 * SdxDialogFragment. The setting is fifteen minutes, the app's only process is reported as cached,
 * and the monitor's last pause time is pushed back before the screen resumes.
 */
package com.sellalia.common.app;

import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import androidx.fragment.app.Fragment;

import com.datong.fz.R;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.futures.trade.activity.QLFuturesLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTimeoutMonitorTest {

    @Test
    public void returnAfterTheChosenTimeAsksToLogInAgain() {
        Context context = RuntimeEnvironment.getApplication();
        QlMobileApp app = QlMobileApp.getInstance();
        app.spUtils.putString("SETTING_LOGIN_TIME", context.getString(R.string.fifteen_minute_exit));
        app.isTradeLogin = true;
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), Process.myPid(), null);
        // A cached importance makes the app's process look as though it is not in the foreground.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        Shadows.shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        try {
            ActivityController<QLFuturesLoginActivity> screen =
                    Robolectric.buildActivity(QLFuturesLoginActivity.class).setup().pause().stop();
            // 16 × 60 × 1000 = 960000 ms, one minute past the fifteen-minute setting.
            BackgroundTimeoutMonitor.getInstance().lastPausedTime -= 16 * 60 * 1000L;
            screen.restart().start();
            // The monitor's resume handler gets the restarted screen, and idling the main looper
            // runs any queued work such as the fragment transaction.
            BackgroundTimeoutMonitor.getInstance().onActivityResumed(screen.get());
            ShadowLooper.idleMainLooper();
            boolean asked = false;
            for (Fragment fragment : screen.get().getSupportFragmentManager().getFragments()) {
                asked |= fragment instanceof SdxDialogFragment;
            }
            assertTrue(asked);
        } finally {
            // Cleared even when the assertion fails, so later tests start logged out.
            app.isTradeLogin = false;
        }
    }
}
