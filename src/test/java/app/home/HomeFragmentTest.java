/*
 * Checks that every entry in the home tab's menu grids starts the screen the table below expects
 * for its label. The test builds QLMainActivity, gathers every GridView with id gv_menu under
 * fl_content, and walks each adapter position on each page. For each position it reads the label,
 * clicks the item and rebuilds the started intent as a class name plus one telling extra. It also
 * counts the items on all pages and compares that count with the config's "sytype"/"num" value,
 * which catches an entry that is missing or shown twice.
 */
package app.home;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.futures.trade.activity.QLFuturesLoginActivity;
import com.sellalia.hq.activity.BDZSActivity;
import com.sellalia.hq.activity.HybjActivity;
import com.sellalia.hq.activity.MyChooseActivity;
import com.sellalia.hq.activity.QQBDActivity;
import com.sellalia.hq.activity.WebViewActivity;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.main._new.activity.QLMainActivity;
import com.sellalia.main.activity.ImportantNoticeActivity;
import com.sellalia.moni.activity.MoNiWebActivity;
import com.sellalia.statistics.activity.OptionTransactionStatisticsActivity;
import com.sellalia.stockmarket.StockMarketActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The home tab's menu grid, both pages: every entry the config lists is shown and a tap starts its
 * screen, or the login first for the entries that trade.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Depth-first walk that adds each gv_menu GridView in child order, so the pages come out in
     * layout order. A matching grid is not searched further. A view that is neither a matching
     * grid nor a ViewGroup ends that branch.
     */
    private static void grids(View view, List<GridView> found) {
        if (view instanceof GridView && view.getId() == R.id.gv_menu) {
            found.add((GridView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                grids(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void menuEntriesStartTheirScreens() {
        // Each value is the class name, then a space and the extra that tells apart entries
        // sharing a class. For example, "期权交易" expects LoginForQQActivity with from_which_page 13.
        // Entries with no telling extra have no suffix. The loop below must build its string in
        // exactly this form.
        Map<String, String> screens = new HashMap<>();
        screens.put("行情报价", QQBDActivity.class.getName());
        screens.put("合约筛选", HybjActivity.class.getName());
        screens.put("自选商品", MyChooseActivity.class.getName());
        screens.put("期权交易", LoginForQQActivity.class.getName() + " 13");
        screens.put("股票交易", LoginForGPActivity.class.getName() + " 14");
        screens.put("策略交易", LoginForQQActivity.class.getName() + " 19");
        screens.put("组合对冲", LoginForGPActivity.class.getName() + " 20");
        screens.put("重要通告", ImportantNoticeActivity.class.getName());
        screens.put("股票行情", StockMarketActivity.class.getName());
        screens.put("市场统计", OptionTransactionStatisticsActivity.class.getName());
        screens.put("期货交易", QLFuturesLoginActivity.class.getName());
        screens.put("涨跌突破", LoginForQQActivity.class.getName() + " 10");
        screens.put("波动指数", BDZSActivity.class.getName());
        screens.put("玩赚期权", MoNiWebActivity.class.getName() + " 0");
        screens.put("投资学堂", MoNiWebActivity.class.getName() + " 1");
        screens.put("我要开户", MoNiWebActivity.class.getName() + " 2");
        // This entry's suffix is the page address carried in the intent's "url" extra.
        screens.put("历史行情", WebViewActivity.class.getName() + " http://127.0.0.1:18007/history/");

        // setup() takes the activity to the resumed state. Idling the main looper then runs posted
        // work, so the grids are filled before the search.
        QLMainActivity activity = Robolectric.buildActivity(QLMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        List<GridView> pages = new ArrayList<>();
        grids(activity.findViewById(R.id.fl_content), pages);
        int shown = 0;
        for (GridView grid : pages) {
            // shown advances with i, so after both loops it holds the number of adapter items
            // across all pages.
            for (int i = 0; i < grid.getAdapter().getCount(); i++, shown++) {
                // A null convertView makes the adapter inflate a fresh row, so the label does not
                // depend on which rows are on screen.
                String label = ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.tv_label))
                        .getText().toString();
                // The click passes no view, with position and id both i, so it relies on the
                // listener reading the position.
                grid.performItemClick(null, i, i);
                // getNextStartedActivity removes the intent it returns, so each click is checked
                // against its own intent only. A click that starts nothing leaves next null and
                // fails the test.
                Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
                int from = next.getIntExtra("from_which_page", 0);
                // from_which_page wins when it is non-zero, then webtype, then url, otherwise
                // there is no suffix. For example, a "玩赚期权" click with webtype "0" and no page
                // number gives "…MoNiWebActivity 0".
                String arg = from != 0 ? " " + from : next.hasExtra("webtype") ? " " + next.getStringExtra("webtype")
                        : next.hasExtra("url") ? " " + next.getStringExtra("url") : "";
                // The label is the failure message. A label missing from the table has a null
                // expectation and fails.
                assertEquals(label, screens.get(label), next.getComponent().getClassName() + arg);
            }
        }
        // If the key is absent, the expected count is 0.
        assertEquals(QlMobileApp.getInstance().getMIniFile().getInt("sytype", "num", 0), shown);
    }
}
