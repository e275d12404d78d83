/*
 * Exercises a call and a matching put together on HeBinExerciseActivity. The test buys 3 contracts
 * of 10008006 through the ledger, picks the first holding, picks the single pairing contract the
 * screen offers, then submits 2 through the order confirmation dialog. Fragments are nested, so
 * every lookup goes through find, which searches the fragment tree afresh each time.
 */
package com.sellalia.options.activity;

import static org.junit.Assert.assertEquals;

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
import org.robolectric.shadows.ShadowToast;

import app.norvoza.HebinExerciseFragment;
import app.norvoza.HoldingListFragment;
import app.norvoza.PairStrategyFragment;
import standin.Await;
import standin.Instruments;
import standin.OptionLedger;
import standin.OptionLogin;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class HeBinExerciseActivityTest {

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
     * Depth-first search of the fragment tree for the first fragment of that type that has a view,
     * or null.
     */
    private static <T extends Fragment> T find(androidx.fragment.app.FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
            // Only added fragments are searched inside, because getChildFragmentManager throws on
            // a fragment that is not attached.
            T inner = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private static DialogFragment confirm(HeBinExerciseActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("orderConfirmDialog");
        // Any added fragment under the tag is taken as the dialog, whatever its class.
        return f != null && f.isAdded() ? (DialogFragment) f : null;
    }

    @Test
    public void callAndPutAreExercisedTogether() throws Exception {
        OptionLogin.loggedIn("880001", "123456");
        OptionLedger ledger = servers.optionTrade.ledger;
        OptionLedger.Account account = ledger.accounts.get("880001");
        // Buying 3 contracts of 10008006 at the first ask price makes the put leg, after which the
        // holding list shows 2 rows.
        ledger.place(account, "10008006", OptionLedger.BUY, OptionLedger.OPEN, false, 1,
                Instruments.get("10008006").ask(1), 3);

        HeBinExerciseActivity activity = OptionLogin.start(HeBinExerciseActivity.class, null);
        Await.until("the holdings", 5000, () -> find(activity.getSupportFragmentManager(), HoldingListFragment.class) != null
                && ((ListView) find(activity.getSupportFragmentManager(), HoldingListFragment.class).getView()
                .findViewById(R.id.lv_query)).getAdapter().getCount() == 2);
        ListView holdings = find(activity.getSupportFragmentManager(), HoldingListFragment.class).getView().findViewById(R.id.lv_query);
        // Waits for the first holding's dqDate to be filled by the quotes before tapping that
        // holding.
        Await.until("the holdings' quotes", 5000, () -> !android.text.TextUtils.isEmpty(
                ((com.sellalia.common.bean.OrderQueryInfo) holdings.getAdapter().getItem(0)).dqDate));
        // Tapping row 0's ll_group puts that holding into the HebinExerciseFragment form.
        holdings.getAdapter().getView(0, null, holdings).findViewById(R.id.ll_group).performClick();

        HebinExerciseFragment form = find(activity.getSupportFragmentManager(), HebinExerciseFragment.class);
        EditText quantity = form.getView().findViewById(R.id.et_kxqnum);
        Await.until("the put that pairs with it", 5000, () -> find(activity.getSupportFragmentManager(), PairStrategyFragment.class) != null
                && ((ListView) find(activity.getSupportFragmentManager(), PairStrategyFragment.class).getView()
                .findViewById(R.id.lv_query)).getAdapter().getCount() == 1);
        ListView pairs = find(activity.getSupportFragmentManager(), PairStrategyFragment.class).getView().findViewById(R.id.lv_query);
        pairs.getAdapter().getView(0, null, pairs).findViewById(R.id.ll_group).performClick();
        // The hint "可行权3张" matches the 3 contracts bought, which is the pairing quantity. The
        // paired contract's name fills et_renguhyname.
        Await.until("the paired quantity", 6000, () -> "可行权3张".equals(String.valueOf(quantity.getHint())));
        assertEquals("50ETF沽12月3100", ((EditText) form.getView().findViewById(R.id.et_renguhyname)).getText().toString());

        quantity.setText("2");
        form.getView().findViewById(R.id.btn_ok).performClick();
        Await.until("the confirmation", 2000, () -> confirm(activity) != null);
        confirm(activity).getDialog().findViewById(R.id.btn_confirm).performClick();
        Await.until("the merge exercise", 5000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("委托成功！委托编号："));
        // Exercising 2 leaves 8 available on 10008001 and 3 − 2 = 1 available on 10008006, both on
        // the long side.
        assertEquals(8, account.position("10008001", OptionLedger.LONG).available());
        assertEquals(1, account.position("10008006", OptionLedger.LONG).available());
    }
}
