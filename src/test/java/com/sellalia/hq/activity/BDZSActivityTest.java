package com.sellalia.hq.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;

import com.datong.fz.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    private static String firstRow(BDZSActivity screen) {
        ListView list = null;
        for (androidx.fragment.app.Fragment page : screen.getSupportFragmentManager().getFragments()) {
            if (page.isVisible()) {
                list = page.getView().findViewById(R.id.lv_bdzs);
            }
        }
        ListView shown = list;
        Await.until("an index row", 5000, () -> shown.getAdapter().getCount() > 0);
        return Screens.row(shown.getAdapter(), 0, shown);
    }

    @Test
    public void tabsShowTheirVolatilityIndexes() {
        Screens.start();
        BDZSActivity screen = Robolectric.buildActivity(BDZSActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BDZSActivity.class)).setup().get();
        // Columns: last, change %, change, volume, range %, open, high, low, previous close; name.
        assertEquals("17.86 3.54 0.61 0 6.03 17.20 18.02 16.98 17.25 中国波指", firstRow(screen));

        ((RadioButton) screen.findViewById(R.id.rbtn_3)).setChecked(true);
        assertEquals("19.41 2.70 0.51 0 4.76 18.88 19.60 18.70 18.90 深300波指", firstRow(screen));
    }
}
