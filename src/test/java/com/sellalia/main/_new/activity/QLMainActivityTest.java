/*
 * Builds the main screen and checks that the bottom tabs match the ini's main section in number
 * and labels, and that tapping tabs 0, 1, 2 and 4 shows their fragments in fl_content. Tab 3,
 * trade, is expected to start the all-in-one login screen while the home fragment stays shown.
 * shown idles the main looper first, because the fragment switch a tap causes is queued there
 * rather than run at once.
 */
package com.sellalia.main._new.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.login.QLLoginForAllActivity;
import com.sellalia.utils.IniFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.detail.QqbdFragment;
import app.detail.WatchlistFragment;
import app.home.HomeFragment;
import app.home.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class QLMainActivityTest {

    /**
     * Runs the queued fragment transactions before the lookup; without this the previous fragment
     * would still be found.
     */
    private Fragment shown(QLMainActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_content);
    }

    @Test
    public void tabsComeFromConfigAndEachShowsItsFragment() {
        QLMainActivity activity = Robolectric.buildActivity(QLMainActivity.class).setup().get();
        IniFile ini = QlMobileApp.getInstance().getMIniFile();
        RadioGroup tabs = activity.findViewById(R.id.rl_btm);
        // The tab count comes from main/num, defaulting to 0 when the key is missing.
        int count = ini.getInt("main", "num", 0);
        assertEquals(count, tabs.getChildCount());
        for (int i = 0; i < count; i++) {
            // A label is the text before the first comma of menuN, so a value "a,b" gives the
            // label "a".
            String label = ini.getString("main", "menu" + (i + 1), "").split(",")[0];
            assertEquals(label, ((RadioButton) tabs.getChildAt(i)).getText().toString());
        }

        assertTrue(shown(activity) instanceof HomeFragment);
        ((RadioButton) tabs.getChildAt(1)).setChecked(true);
        assertTrue(shown(activity) instanceof WatchlistFragment);
        ((RadioButton) tabs.getChildAt(2)).setChecked(true);
        assertTrue(shown(activity) instanceof QqbdFragment);
        ((RadioButton) tabs.getChildAt(4)).setChecked(true);
        assertTrue(shown(activity) instanceof SettingsFragment);
    }

    @Test
    public void tradeTabAsksForLoginFirst() {
        QLMainActivity activity = Robolectric.buildActivity(QLMainActivity.class).setup().get();
        RadioGroup tabs = activity.findViewById(R.id.rl_btm);
        ((RadioButton) tabs.getChildAt(3)).setChecked(true);
        // Lets the tap's work run before the started activity is read.
        ShadowLooper.idleMainLooper();
        assertEquals(QLLoginForAllActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shown(activity) instanceof HomeFragment);
    }
}
