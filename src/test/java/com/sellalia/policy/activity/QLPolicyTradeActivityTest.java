/*
 * Walks a strategy order from choosing the underlying to two filled legs. After login and quotes,
 * the select screen opens the title list; 50ETF is tapped there and its result is delivered back
 * by hand. The 买入跨式 row's button then opens the trade screen. Once both price fields are filled,
 * the order is confirmed through the orderConfirmDialog fragment. The test checks the dialog lists
 * both legs' entrust numbers, the ledger gains two orders, and each leg holds one long contract.
 */
package com.sellalia.policy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.datong.fz.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.Await;
import standin.OptionLedger;
import standin.OptionLogin;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class QLPolicyTradeActivityTest {

    private static StandInServers servers;

    @BeforeClass
    public static void startServers() {
        servers = StandInServers.start();
    }

    @After
    public void closeScreens() {
        OptionLogin.closeAll();
    }

    @AfterClass
    public static void stopServers() {
        OptionLogin.logout();
        servers.stop();
    }

    private static DialogFragment confirm(QLPolicyTradeActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("orderConfirmDialog");
        // Returns null until the fragment exists and has created its dialog, so Await can poll on
        // it; the tag must match the one the trade screen shows it under.
        return f != null && ((DialogFragment) f).getDialog() != null ? (DialogFragment) f : null;
    }

    @Test
    public void straddleStrategyOrdersBothLegs() {
        OptionLogin.loggedIn("880001", "123456");
        OptionLogin.awaitQuotes();
        QLPolicySelectActivity select = OptionLogin.start(QLPolicySelectActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QLPolicySelectActivity.class));
        select.findViewById(R.id.ll_entry).performClick();
        // peek, unlike getNext, leaves the intent queued for OptionLogin.next, while pick keeps
        // the request to answer later with receiveResult.
        Intent pick = Shadows.shadowOf(select).peekNextStartedActivity();
        QLPolicyTitleActivity titles = OptionLogin.next(select, QLPolicyTitleActivity.class);
        OptionLogin.tap(titles.getWindow().getDecorView(), "50ETF");
        Shadows.shadowOf(select).receiveResult(pick, Shadows.shadowOf(titles).getResultCode(), Shadows.shadowOf(titles).getResultIntent());
        OptionLogin.back(titles, select);
        Await.until("the chosen underlying", 3000, () -> "50ETF".contentEquals(((TextView) select.findViewById(R.id.tv_name)).getText()));
        android.view.View row = OptionLogin.rowView(select.getWindow().getDecorView(), "买入跨式");
        android.widget.Button straddle = row.findViewById(R.id.btn_red);
        assertEquals("买入跨式", straddle.getText().toString());
        straddle.performClick();
        QLPolicyTradeActivity activity = OptionLogin.next(select, QLPolicyTradeActivity.class);
        OptionLedger.Account account = servers.optionTrade.ledger.accounts.get("880001");
        // Counted before ordering, so the two legs must show up as exactly orders + 2.
        int orders = account.orders.size();
        EditText call = activity.findViewById(R.id.et_price);
        EditText put = activity.findViewById(R.id.et_price2);
        // Allows up to 8000 ms because both price fields must be filled before ordering.
        Await.until("both legs' prices from the board", 8000, () -> call.getText().length() > 0 && put.getText().length() > 0);
        activity.findViewById(R.id.btn_order).performClick();
        Await.until("the confirmation", 3000, () -> confirm(activity) != null);
        confirm(activity).getDialog().findViewById(R.id.btn_confirm).performClick();
        Await.until("both legs", 6000, () -> OptionLogin.dialogText().contains("50ETF沽12月3000  委托编号:"));
        assertTrue(OptionLogin.dialogText().contains("50ETF购12月3000  委托编号:"));
        assertEquals(orders + 2, account.orders.size());
        // Each of the two contract codes must show a single long contract, one per leg.
        assertEquals(1, account.position("10008003", OptionLedger.LONG).quantity);
        assertEquals(1, account.position("10008004", OptionLedger.LONG).quantity);
    }
}
