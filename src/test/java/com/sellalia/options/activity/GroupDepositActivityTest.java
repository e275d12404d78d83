/*
 * Makes and splits an option combination on GroupDepositActivity and checks margin and positions
 * in the ledger. The test first places a short sale of 2 contracts of 10008003 directly in the
 * ledger, so the combination list offers exactly one straddle. Each dialog is opened, the activity
 * is recreated to see it rebuilt with the same text, and the dialog is cancelled and opened again
 * to be confirmed. Helpers look up lists and dialogs through the fragment managers on every call,
 * because recreation replaces the fragments and their views.
 */
package com.sellalia.options.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.datong.fz.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.norvoza.CombinationFragment;
import standin.Await;
import standin.Instruments;
import standin.OptionLedger;
import standin.OptionLogin;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class GroupDepositActivityTest {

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

    /**
     * Depth-first search for the first Button. The loop condition also checks for ViewGroup, so a
     * plain view that is not a Button falls through to null.
     */
    private static Button button(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button b = button(((ViewGroup) view).getChildAt(i));
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /**
     * Returns the lv_group list of the combination tab once its view exists, or null before that.
     */
    private static ListView combinations(GroupDepositActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CombinationFragment && f.getView() != null) {
                return f.getView().findViewById(R.id.lv_group);
            }
        }
        return null;
    }

    /**
     * Checks each top-level fragment's children before the fragment itself. This finds a dialog
     * shown through a child fragment manager as well as one added at the top level.
     */
    private static DialogFragment quantityDialog(GroupDepositActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment d : f.getChildFragmentManager().getFragments()) {
                if (d instanceof DialogFragment && d.isAdded()) {
                    return (DialogFragment) d;
                }
            }
            if (f instanceof DialogFragment && f.isAdded()) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    @Test
    public void shortStraddleIsMadeAndFreesMargin() throws Exception {
        OptionLogin.loggedIn("880001", "123456");
        OptionLedger ledger = servers.optionTrade.ledger;
        OptionLedger.Account account = ledger.accounts.get("880001");
        // Selling to open 2 contracts of 10008003 at the first bid price gives the short leg that,
        // with the account's holdings, forms the one straddle row.
        ledger.place(account, "10008003", OptionLedger.SELL, OptionLedger.OPEN, false, 1,
                Instruments.get("10008003").bid(1), 2);
        // Available funds before combining. This is the baseline for the freed margin and for the
        // check after splitting.
        double available = account.available;

        GroupDepositActivity opened = OptionLogin.start(GroupDepositActivity.class, null);
        // The row is built by the adapter, and its first Button opens the quantity dialog.
        button(straddle(opened)).performClick();
        Await.until("the quantity dialog", 5000, () -> quantityDialog(opened) != null);
        // A rotation rebuilds the screen and the dialog, which shows the same combination again.
        String asked = OptionLogin.text(quantityDialog(opened).getView());
        // recreate returns the new activity instance, and every later step uses that instance
        // rather than opened.
        GroupDepositActivity activity = OptionLogin.recreate(opened);
        Await.until("the quantity dialog rebuilt", 5000, () -> quantityDialog(activity) != null);
        assertEquals(asked, OptionLogin.text(quantityDialog(activity).getView()));
        // The rebuilt dialog must be gone before the straddle is tapped again; otherwise
        // quantityDialog would return the old one.
        quantityDialog(activity).getView().findViewById(R.id.btn_cancel).performClick();
        Await.until("the rebuilt dialog closed", 5000, () -> quantityDialog(activity) == null);

        button(straddle(activity)).performClick();
        Await.until("the quantity dialog", 5000, () -> quantityDialog(activity) != null);
        ((EditText) quantityDialog(activity).getView().findViewById(R.id.et_wtnum)).setText("2");
        // Quantity 2 is confirmed, and success shows a toast starting with "委托编号:".
        quantityDialog(activity).getView().findViewById(R.id.btn_confirm).performClick();
        Await.until("the combination", 5000, () -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith("委托编号:"));
        // Combining must free margin, so the available funds rise. Both short contracts are now
        // tied up, which leaves 0 available on the short leg.
        double freed = account.available - available;
        assertTrue(freed > 0);
        assertEquals(0, account.position("10008003", OptionLedger.SHORT).available());

        // The held combination is on the second tab. Tapping its row asks for a split through the
        // "SeparateDialog" fragment.
        heldGroup(activity).performClick();
        Await.until("the split dialog", 5000, () -> splitDialog(activity) != null);
        // The split dialog of the held combinations' tab comes back the same way.
        String split = OptionLogin.text(splitDialog(activity).getView());
        GroupDepositActivity rotated = OptionLogin.recreate(activity);
        Await.until("the split dialog rebuilt", 5000, () -> splitDialog(rotated) != null);
        assertEquals(split, OptionLogin.text(splitDialog(rotated).getView()));
        splitDialog(rotated).getView().findViewById(R.id.btn_cancel).performClick();
        Await.until("the rebuilt dialog closed", 5000, () -> splitDialog(rotated) == null);

        // After the split, the funds return to the starting value within 0.01 and the 2 short
        // contracts are available again, undoing the margin freed above.
        heldGroup(rotated).performClick();
        Await.until("the split dialog", 5000, () -> splitDialog(rotated) != null);
        splitDialog(rotated).getView().findViewById(R.id.btn_confirm).performClick();
        Await.until("the split", 5000, () -> OptionLogin.dialogText().contains("委托编号:"));
        assertEquals(available, account.available, 0.01);
        assertEquals(2, account.position("10008003", OptionLedger.SHORT).available());
    }

    /** The one combination row that the holdings make, once the list shows it. */
    private static View straddle(GroupDepositActivity activity) {
        // Waits for exactly one row, so a list that showed other combinations too would fail the
        // wait instead of picking the wrong row.
        Await.until("the straddle that the holdings make", 8000, () -> {
            ListView list = combinations(activity);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 1;
        });
        ListView list = combinations(activity);
        // getView(0, null, list) builds a fresh row from the adapter instead of reading an
        // on-screen child.
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(OptionLogin.text(row).contains("50ETF购12月3000"));
        return row;
    }

    /** The one held combination, on the second tab, once the list shows it. */
    private static View heldGroup(GroupDepositActivity activity) {
        // rbtn_2 selects the held combinations' tab. Its list must show one row whose text
        // contains "KS", and the row text serves as the assertion message.
        activity.findViewById(R.id.rbtn_2).performClick();
        Await.until("the combination held", 8000, () -> held(activity) != null && held(activity).getAdapter().getCount() == 1);
        View group = held(activity).getAdapter().getView(0, null, held(activity));
        assertTrue(OptionLogin.text(group), OptionLogin.text(group).contains("KS"));
        return group;
    }

    private static ListView held(GroupDepositActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof app.norvoza.CombinePositionFragment && f.getView() != null) {
                return f.getView().findViewById(R.id.lv_query);
            }
        }
        return null;
    }

    private static DialogFragment splitDialog(GroupDepositActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("SeparateDialog");
        // Requires a built view as well as being added, so a dialog whose view does not exist yet
        // reads as absent.
        return f != null && f.isAdded() && f.getView() != null ? (DialogFragment) f : null;
    }
}
