/*
 * Seeds the app's watchlist with three entries, taps the to-top icon on the third row and then
 * destroys the screen. It reads back the JSON that the screen saved under zx_data, decodes it with
 * Gson and checks the order of the codes.
 */
package com.sellalia.hq.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.ZxStockInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordering the watchlist: "to the top" moves a contract first, and leaving the screen saves the
 * new order where the app reads the watchlist at its next start.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageZxActivityTest {

    /**
     * Only the code and the name are set; nothing this test checks depends on any other field.
     */
    private static ZxStockInfo stock(String code, String name) {
        ZxStockInfo info = new ZxStockInfo();
        info.zqdm = code;
        info.name = name;
        return info;
    }

    @Test
    public void movedToTopIsSavedOnLeaving() {
        QlMobileApp app = QlMobileApp.getInstance();
        // A fresh list gives the screen a known starting order, whatever earlier tests left in the
        // shared app object.
        app.mZxStockInfos = new ArrayList<>();
        app.mZxStockInfos.add(stock("10006001", "50ETF购1月2800"));
        app.mZxStockInfos.add(stock("10006002", "50ETF沽1月2800"));
        app.mZxStockInfos.add(stock("510050", "50ETF"));

        ActivityController<ManageZxActivity> controller = Robolectric.buildActivity(ManageZxActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.dslv);
        // Row 2 is 510050, so after it moves to the top the order becomes 510050, 10006001,
        // 10006002.
        list.getAdapter().getView(2, null, list).findViewById(R.id.iv_top).performClick();
        // The save happens as the screen is destroyed, so the stored data is read only after this
        // call.
        controller.pause().stop().destroy();

        List<ZxStockInfo> saved = new Gson().fromJson(app.spUtils.getString2("zx_data"),
                new TypeToken<List<ZxStockInfo>>() { }.getType());
        StringBuilder order = new StringBuilder();
        for (ZxStockInfo info : saved) {
            order.append(info.zqdm).append(' ');
        }
        // Every code, the last one included, is followed by a space, hence the trailing space in
        // the expected string.
        assertEquals("510050 10006001 10006002 ", order.toString());
        // Empties the shared list and removes the saved key, so later tests start without this
        // watchlist.
        app.mZxStockInfos.clear();
        app.spUtils.removeKey("zx_data");
    }
}
