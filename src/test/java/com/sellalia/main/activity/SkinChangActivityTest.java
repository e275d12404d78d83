/*
 * Builds the style screen with Robolectric, switches styles through its click handlers, and builds
 * a new instance to see that the choice persists.
 */
package com.sellalia.main.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.datong.fz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The style screen marks the style chosen, and shows the same choice when it is opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinChangActivityTest {

    /**
     * Reads which check mark shows: "default " for iv_selected and "black" for iv_selected2,
     * concatenated. Both visible gives "default black", and neither visible gives an empty string.
     */
    private static String marked(SkinChangActivity screen) {
        return (screen.findViewById(R.id.iv_selected).getVisibility() == View.VISIBLE ? "default " : "")
                + (screen.findViewById(R.id.iv_selected2).getVisibility() == View.VISIBLE ? "black" : "");
    }

    @Test
    public void chosenStyleIsRemembered() {
        SkinChangActivity screen = Robolectric.buildActivity(SkinChangActivity.class).setup().get();
        assertEquals("default ", marked(screen));
        // The handlers are called with a null view, so they must not read their argument.
        screen.SelectStyle2(null);
        assertEquals("black", marked(screen));
        screen.finish();

        // A fresh instance must read the stored choice back; the same check runs again after
        // switching to the default style.
        screen = Robolectric.buildActivity(SkinChangActivity.class).setup().get();
        assertEquals("black", marked(screen));
        screen.SelectStyle(null);
        screen = Robolectric.buildActivity(SkinChangActivity.class).setup().get();
        assertEquals("default ", marked(screen));
    }
}
