package com.sellalia.hq.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.RadioButton;

import com.datong.fz.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Await;
import standin.Screens;
import standin.StandInServers;

/**
 * The volatility index screen, opened as the home menu opens it: each tab lists the volatility
 * index of its underlying with the quote server's prices, the change and the range.
 */
@RunWith(RobolectricTestRunner.class)
public class BDZSActivityTest {

    private static StandInServers servers;

    @BeforeClass
    public static void startServers() {
        servers = StandInServers.start();
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    /** The first row of the tab shown, or "" while it has none. */
    private static String firstRow(BDZSActivity screen) {
        for (androidx.fragment.app.Fragment page : screen.getSupportFragmentManager().getFragments()) {
            // Only the visible fragment is the tab shown. Other tabs' fragments can be attached
            // but hidden.
            if (page.isVisible()) {
                ListView list = page.getView().findViewById(R.id.lv_bdzs);
                // An empty adapter gives "", so the wait keeps polling instead of failing on row
                // 0.
                return list.getAdapter().getCount() == 0 ? "" : Screens.row(list.getAdapter(), 0, list);
            }
        }
        return "";
    }

    private static void shows(BDZSActivity screen, String row) {
        Await.until(row, 5000, () -> firstRow(screen).equals(row));
        // Repeated after the wait so a mismatch reports the row actually shown.
        assertEquals(row, firstRow(screen));
    }

    @Test
    public void tabsShowTheirVolatilityIndexes() {
        Screens.start();
        BDZSActivity screen = Robolectric.buildActivity(BDZSActivity.class, Screens.menuIntent("波动指数")).setup().get();
        // Columns: last, change %, change, volume, range %, open, high, low, previous close; name.
        shows(screen, "17.86 3.54 0.61 0 6.03 17.20 18.02 16.98 17.25 中国波指");

        ((RadioButton) screen.findViewById(R.id.rbtn_3)).setChecked(true);
        // Same rule on this tab: 0.51 / 18.90 = 2.70 % and (19.60 - 18.70) / 18.90 = 4.76 %.
        shows(screen, "19.41 2.70 0.51 0 4.76 18.88 19.60 18.70 18.90 深300波指");
    }
}
