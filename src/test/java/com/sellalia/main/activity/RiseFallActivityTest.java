/*
 * Logs in, opens the rise/fall screen from the home menu grid and checks that its two counters
 * match counts computed from the option trade ledger for the same account. tapMenu walks the view
 * tree depth-first to find the entry, so the label may be on any grid that carries the gv_menu id.
 */
package com.sellalia.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.main._new.activity.QLMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.Await;
import standin.OptionLedger;
import standin.OptionLogin;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class RiseFallActivityTest {

    private static StandInServers servers;

    @BeforeClass
    public static void startServers() {
        servers = StandInServers.start();
    }

    @AfterClass
    public static void stopServers() {
        OptionLogin.closeAll();
        servers.stop();
    }

    /** Taps the home grid's entry with this label, on whichever page of the grid it is. */
    private static boolean tapMenu(View view, String label) {
        // Each GridView with the gv_menu id is searched. Rows are built afresh with getView(i,
        // null, grid) so that each tv_label can be read, whether or not that row is on screen.
        if (view instanceof GridView && view.getId() == R.id.gv_menu) {
            GridView grid = (GridView) view;
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (label.equals(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.tv_label))
                        .getText().toString())) {
                    // performItemClick's result only says whether a listener ran. The || true
                    // makes a found label count as tapped either way, which ends the recursion.
                    return grid.performItemClick(null, i, i) || true;
                }
            }
        } else if (view instanceof ViewGroup) {
            // Other view groups are searched child by child, stopping at the first subtree where
            // the label was tapped.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapMenu(((ViewGroup) view).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void homeEntryShowsTheAccountsCountersFromTheTradeServer() throws Exception {
        QLMainActivity main = OptionLogin.login("880001", "123456");
        OptionLogin.awaitQuotes();
        // Tab 0 is checked and the main looper is idled so that the home content, with its menu
        // grid, is in place before the search.
        main.tabGroup.check(0);
        ShadowLooper.idleMainLooper();
        assertTrue(tapMenu(main.findViewById(R.id.fl_content), main.getString(R.string.txt_rise_fall)));
        RiseFallActivity screen = OptionLogin.next(main, RiseFallActivity.class);
        OptionLedger.Account account = servers.optionTrade.ledger.accounts.get("880001");
        TextView held = screen.findViewById(R.id.txt_expert_option);
        // The held-contracts text stays empty until the counters arrive, so a non-empty text is
        // the signal to compare.
        Await.until("the counters of [146,73]", 9000, () -> held.getText().length() > 0);
        // Expected count: positions whose side is not STOCK and whose quantity is above zero. For
        // example, two option positions with quantities 3 and 0 plus one stock position give "1".
        assertEquals(String.valueOf(account.positions.stream()
                .filter(p -> p.side != OptionLedger.STOCK && p.quantity > 0).count()), held.getText().toString());
        // txt_divided must equal the number of the account's orders dated OptionLedger.today().
        assertEquals(String.valueOf(account.orders(OptionLedger.today()).size()),
                ((TextView) screen.findViewById(R.id.txt_divided)).getText().toString());
    }
}
