/*
 * Checks the three lines of the about screen, and that the passphrase prompt opens only on the
 * sixth tap on the version line.
 */
package com.sellalia.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.datong.fz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * About us shows the app's name, version and company; six taps on the version open the
 * passphrase prompt, fewer do not.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    @Test
    public void showsVersionAndOpensPromptOnSixthTap() {
        AboutUsActivity screen = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // The content lines are read by position: 0 is the app name, 1 the version and 2 the
        // company.
        LinearLayout lines = screen.findViewById(R.id.ll_content);
        assertEquals(screen.getString(R.string.ql_about_name), ((TextView) lines.getChildAt(0)).getText().toString());
        TextView version = (TextView) lines.getChildAt(1);
        assertTrue(version.getText().toString().startsWith("内部版本号:V"));
        assertEquals(screen.getString(R.string.ql_company), ((TextView) lines.getChildAt(2)).getText().toString());

        for (int i = 0; i < 5; i++) {
            version.performClick();
        }
        // No alert dialog has appeared after five taps, so the fifth tap does not open the prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        version.performClick();
        // The sixth tap is the first to open and show the prompt.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
