/*
 * Checks two menus built from the trade config against the config itself. The option trade home is
 * added by hand into TradeOptionsActivity. Its grid must show the first cn entries of its section,
 * capped at 8, with matching labels and icon names that resolve to mipmap resources. The stock
 * query menu in StockQueryActivity must show all cn entries with matching labels. In each menu, a
 * click on the first item must start the expected activity, and for the query menu the started
 * intent must carry the right extra.
 */
package app.norvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.hq.activity.QQBDActivity;
import com.sellalia.options.activity.TradeOptionsActivity;
import com.sellalia.stock.activity.StockHistoryQueryActivity;
import com.sellalia.stock.activity.StockQueryActivity;
import com.sellalia.utils.IniFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The option trade home's function grid and the stock query menu take their entries from the trade
 * config, and a tap opens the screen the entry names.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeMenusFromConfigTest {

    /**
     * Read from the app instance when the test object is built, before any activity exists.
     */
    private final IniFile tradeConfig = QlMobileApp.getInstance().getTradeCfg();

    /**
     * Entries are keyed c1, c2, … and hold comma-separated fields: token 0 is the label and token
     * 1 the icon name. For example, index 0 reads key "c1". A missing key yields one empty token,
     * so asking for token 1 throws.
     */
    private String entry(String section, int index, int token) {
        return tradeConfig.getValue(section, "c" + (index + 1), "").split(",")[token];
    }

    /**
     * Depth-first search that returns the first view of the given type and id, or null if there is
     * none.
     */
    private static <T extends View> T find(View view, Class<T> type, int id) {
        if (type.isInstance(view) && view.getId() == id) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View row(AdapterView<?> list, int position) {
        // A null convertView makes the adapter inflate a fresh row for reading.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void optionTradeHomeGridComesFromConfig() {
        TradeOptionsActivity activity = Robolectric.buildActivity(TradeOptionsActivity.class).setup().get();
        // TradeOptionsActivity adds the trade home this way for the broker that uses it.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_container, new TradeHomeFragment()).commitNow();
        // commitNow adds the fragment at once; idling then runs the work it posts, so the grid is
        // filled.
        ShadowLooper.idleMainLooper();
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.fl_container);
        GridView grid = find(home.getView(), GridView.class, R.id.gv_menu);

        String section = "opt_期权首页功能菜单";
        // The grid shows at most 8 entries. A cn of 10 gives 8, and a cn of 5 gives 5.
        assertEquals(Math.min(8, tradeConfig.getInt(section, "cn", 0)), grid.getAdapter().getCount());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView label = row(grid, i).findViewById(R.id.tv_label);
            assertEquals(entry(section, i, 0), label.getText().toString());
            // getIdentifier returns 0 when no mipmap has that name, so every configured icon must
            // exist.
            assertNotEquals(0, activity.getResources().getIdentifier(entry(section, i, 1), "mipmap",
                    activity.getPackageName()));
        }

        // Confirms the first entry is the one whose click the next lines expect to open
        // QQBDActivity.
        assertEquals("行情", entry(section, 0, 0));
        grid.performItemClick(row(grid, 0), 0, 0);
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(QQBDActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void stockQueryMenuComesFromConfig() {
        StockQueryActivity activity = Robolectric.buildActivity(StockQueryActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment menu = activity.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        ListView list = menu.getView().findViewById(R.id.listview);

        String section = "tra_股票查询菜单";
        // Unlike the grid, this menu has no cap and must list every configured entry.
        assertEquals(tradeConfig.getInt(section, "cn", 0), list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView label = row(list, i).findViewById(R.id.tv_label);
            assertEquals(entry(section, i, 0), label.getText().toString());
        }

        list.performItemClick(row(list, 0), 0, 0);
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(StockHistoryQueryActivity.class.getName(), started.getComponent().getClassName());
        // The query type is the fixed prefix "tra_股票" followed by the clicked entry's label.
        assertEquals("tra_股票" + entry(section, 0, 0), started.getStringExtra("query_type"));
    }
}
