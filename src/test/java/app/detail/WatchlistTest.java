/*
 * A single Robolectric test follows the watchlist through the started app and the quote server.
 * After the splash and the option menu, it waits for the one-time entry recorded under "is_add",
 * then adds a second underlying from its detail. Next it checks that the list shows both with
 * prices and that moving one to the top changes the order in another list screen. It ends by
 * picking a contract, which is stored in preferences, and by searching by initials and by an
 * unknown code. Each step relies on the server and preference state left by the steps before it,
 * so their order matters.
 */
package app.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.SplashActivity;
import com.sellalia.hq.activity.ManageZxActivity;
import com.sellalia.hq.activity.MyChooseActivity;
import com.sellalia.hq.activity.QQBDActivity;
import com.sellalia.options.activity.ChooseContractActivity;
import com.sellalia.hq.activity.SearchActivity;
import com.sellalia.hq.activity.ZxActivity;
import com.sellalia.main.activity.SubMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import standin.Await;
import standin.StandInServers;

/** The watchlist: added from a quote detail, kept on the quote server, listed with live prices. */
@RunWith(RobolectricTestRunner.class)
public class WatchlistTest {

    /**
     * Static, so the servers are started once before the test and stopped after it.
     */
    private static StandInServers servers;

    @BeforeClass
    public static void startServers() {
        servers = StandInServers.start();
    }

    @AfterClass
    public static void stopServers() {
        // Shutdown is delegated to QuoteBoardsTest.stopAndForget, like QuoteDetailTest's.
        QuoteBoardsTest.stopAndForget(servers);
    }

    @Test
    public void addedFromDetailAndListedWithPrices() {
        // Storage permissions are granted before the splash runs.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        QlMobileApp app = QlMobileApp.getInstance();
        // The menu list is emptied before the splash, so the three-entry wait can only be met by
        // this start.
        app.mTMenu.menuList.clear();
        // The splash runs until it starts the next screen; peekNextStartedActivity leaves that
        // intent in place.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Await.until("the main screen", 9000, () -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        Await.until("the option menu", 8000, () -> app.mTMenu.menuList.size() == 3);
        // The menu's first quotes put 50ETF on the watchlist, once.
        Await.until("the first watchlist entry", 8000, () -> app.spUtils.getBoolean("is_add"));

        Activity qqbd = Robolectric.buildActivity(QQBDActivity.class).setup().get();
        Await.until("the underlyings", 15000, () -> {
            GridView grid = qqbd.findViewById(R.id.grid_zs);
            return grid.getAdapter() != null && grid.getAdapter().getCount() == 3;
        });
        GridView grid = qqbd.findViewById(R.id.grid_zs);
        // Position 1 is the grid's second underlying, 300ETF, which is added to the watchlist from
        // its detail.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        Activity detail = Robolectric.buildActivity(SubMainActivity.class,
                Shadows.shadowOf(qqbd).getNextStartedActivity()).setup().get();
        // The add button on the detail screen puts its code on the watchlist.
        detail.findViewById(R.id.iv_zx).performClick();
        // A fixed half-second pause lets the add run before the watchlist screen is built; nothing
        // here is polled for it.
        Await.pause(java.time.Duration.ofMillis(500));

        Activity zx = Robolectric.buildActivity(ZxActivity.class).setup().get();
        // Two rows are expected: the entry the app adds once and the one just added.
        Await.until("the watchlist rows", 8000, () -> {
            ListView rows = zx.findViewById(R.id.lv_zx);
            return rows != null && rows.getAdapter() != null && rows.getAdapter().getCount() == 2;
        });
        ListView rows = zx.findViewById(R.id.lv_zx);
        // Row 1 is the newly added 300ETF; its texts read in layout order, with the price first,
        // the change second and the name last.
        List<String> row = QuoteBoardsTest.texts(rows.getAdapter().getView(1, null, rows), new ArrayList<>());
        // 50ETF came with the first menu (the app adds it once); 300ETF was added from its detail.
        assertEquals("4.042", row.get(0));
        assertEquals("0.032", row.get(1));
        assertEquals("300ETF", row.get(row.size() - 1));

        // Put 300ETF on top in the manage screen: the next upload and list keep that order.
        Activity manage = Robolectric.buildActivity(ManageZxActivity.class).setup().get();
        ListView managed = manage.findViewById(R.id.dslv);
        // Tapping the second row's top icon moves 300ETF to the head of the list.
        managed.getAdapter().getView(1, null, managed).findViewById(R.id.iv_top).performClick();
        Activity mine = Robolectric.buildActivity(MyChooseActivity.class).setup().get();
        // The reorder counts as kept once a list screen built afterwards shows 300ETF in its first
        // row; contains matches a whole text exactly.
        Await.until("the reordered watchlist", 8000, () -> {
            ListView list = mine.findViewById(R.id.lv_zx);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 2
                    && QuoteBoardsTest.texts(list.getAdapter().getView(0, null, list), new ArrayList<>()).contains("300ETF");
        });

        // Pick a contract: the first December call, which becomes the contract shown next.
        Activity choose = Robolectric.buildActivity(ChooseContractActivity.class).setup().get();
        // The contract list fills from the server before it can be counted.
        Await.until("the contracts to pick", 8000, () -> {
            ListView list = choose.findViewById(R.id.listview);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        ListView contracts = choose.findViewById(R.id.listview);
        // 全部 underlyings, 当月: the nine December calls.
        assertEquals(9, contracts.getAdapter().getCount());
        // Tapping the first row, the first December call, picks it.
        contracts.performItemClick(contracts.getAdapter().getView(0, null, contracts), 0, 0);
        // The pick finishes the screen with result code 989.
        assertEquals(989, Shadows.shadowOf(choose).getResultCode());
        // The picked contract is kept as JSON under "hyinfo", whose code field must be the first
        // call's.
        assertTrue(app.spUtils.getString("hyinfo").contains("\"zqdm\":\"10008001\""));

        // Search by the name's initials (浦发银行, 行 typed as H), then a code that no instrument has.
        Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.edt_search)).setText("PFYH");
        // Results arrive asynchronously after the text changes; 600000 is the code expected for
        // the typed initials.
        Await.until("the search result", 8000, () -> QuoteBoardsTest.shown(search).contains("600000"));
        assertTrue(QuoteBoardsTest.shown(search).toString(), QuoteBoardsTest.shown(search).contains("浦发银行"));
        ((EditText) search.findViewById(R.id.edt_search)).setText("999999");
        // A code no instrument has is recognised by the earlier result disappearing from the
        // screen.
        Await.until("the empty result", 8000, () -> !QuoteBoardsTest.shown(search).contains("600000"));
    }
}
