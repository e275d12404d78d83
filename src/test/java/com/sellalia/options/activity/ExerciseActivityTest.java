/*
 * Exercises option contracts and sets up automatic exercise on ExerciseActivity while checking the
 * ledger behind StandInServers. Each test logs the account in, starts the activity, finds the
 * visible tab fragment in the support fragment manager and drives its views. Orders follow one
 * pattern: fill the form, tap submit, wait for the "orderConfirmDialog" fragment and tap its
 * confirm button. Screens are closed after each test, and the class logs out before the servers
 * stop.
 */
package com.sellalia.options.activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.datong.fz.R;
import com.sellalia.common.view.OrderConfirmDialog;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.norvoza.NorvoZaFragment;
import app.norvoza.OptionExerciseFragment;
import standin.Await;
import standin.OptionLogin;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class ExerciseActivityTest {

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
     * Returns the first fragment of that type whose view exists and skips instances that have no
     * view. It returns null when none qualifies, and callers treat null as "not ready yet" inside
     * Await.
     */
    private static <T extends Fragment> T tab(ExerciseActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static OptionExerciseFragment exerciseTab(ExerciseActivity activity) {
        return tab(activity, OptionExerciseFragment.class);
    }

    private static EditText quantity(ExerciseActivity activity) {
        return exerciseTab(activity).getView().findViewById(R.id.et_num);
    }

    /**
     * The confirm dialog appears asynchronously, so the wait is needed. Without it,
     * confirm(activity) could still be null when its button is looked up.
     */
    private static void submit(ExerciseActivity activity, String amount) {
        quantity(activity).setText(amount);
        exerciseTab(activity).getView().findViewById(R.id.btn_ok).performClick();
        Await.until("the confirmation", 2000, () -> confirm(activity) != null);
        confirm(activity).getDialog().findViewById(R.id.btn_confirm).performClick();
    }

    /**
     * Only an added OrderConfirmDialog counts, so a removed or still-pending fragment under the
     * same tag reads as absent.
     */
    private static DialogFragment confirm(ExerciseActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("orderConfirmDialog");
        return f instanceof OrderConfirmDialog && f.isAdded() ? (DialogFragment) f : null;
    }

    @Test
    public void exerciseFreezesTheHeldContractsAndRefusesMoreThanHeld() {
        OptionLogin.loggedIn("880001", "123456");
        ExerciseActivity activity = OptionLogin.start(ExerciseActivity.class, null);
        // The quantity field's hint carries the exercisable count, "可行权10张" for ten contracts, and
        // is the signal that the holdings have loaded.
        Await.until("the exercisable quantity", 5000, () -> "可行权10张".equals(String.valueOf(quantity(activity).getHint())));

        submit(activity, "4");
        Await.until("the exercise order", 3000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("委托成功！委托编号："));
        // Worked example: 10 exercisable minus the 4 just submitted leaves "可行权6张". The ledger's
        // available count for contract 10008001, position 0, must also be 6.
        Await.until("the refreshed holding", 6000, () -> "可行权6张".equals(String.valueOf(quantity(activity).getHint())));
        assertEquals(6, servers.optionTrade.ledger.accounts.get("880001").position("10008001", 0).available());

        // Asking for 7 when only 6 are exercisable must be refused with a dialog, and the ledger's
        // available count stays at 6.
        submit(activity, "7");
        Await.until("the refusal", 3000, () -> OptionLogin.dialogText().contains("可行权数量不足，可行权6张"));
        assertEquals(6, servers.optionTrade.ledger.accounts.get("880001").position("10008001", 0).available());
    }

    @Test
    public void autoExerciseSettingIsStoredAndListed() {
        OptionLogin.loggedIn("880001", "123456");
        ExerciseActivity activity = OptionLogin.start(ExerciseActivity.class, null);
        // rbtn_2 switches to the automatic exercise tab, whose NorvoZaFragment form fills in the
        // held contract's name once it loads.
        activity.findViewById(R.id.rbtn_2).performClick();
        Await.until("the held contract in the form", 5000, () -> tab(activity, NorvoZaFragment.class) != null
                && "50ETF购12月2900".contentEquals(((TextView) tab(activity, NorvoZaFragment.class).getView().findViewById(R.id.tv_hyName)).getText()));
        View form = tab(activity, NorvoZaFragment.class).getView();
        RadioGroup tabs = form.findViewById(R.id.rl_tab);
        // 关闭 is picked, then the tabs are switched: the form shows 开启 again, and 开启 is what is sent.
        form.findViewById(R.id.ll_operType).performClick();
        // The operation type is picked from a popup window, taken as the latest one the
        // application showed.
        OptionLogin.tap(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "关闭");
        assertEquals("关闭", ((TextView) form.findViewById(R.id.tv_operType)).getText().toString());
        tabs.getChildAt(1).performClick();
        tabs.getChildAt(0).performClick();
        assertEquals("开启", ((TextView) form.findViewById(R.id.tv_operType)).getText().toString());
        ((EditText) form.findViewById(R.id.et_clValue)).setText("5");
        ((EditText) form.findViewById(R.id.et_num)).setText("3");
        // With value 5 and quantity 3 entered, submit goes through the same confirm dialog as an
        // exercise order.
        form.findViewById(R.id.btn_submit).performClick();
        Await.until("the confirmation", 2000, () -> confirm(activity) != null);
        confirm(activity).getDialog().findViewById(R.id.btn_confirm).performClick();
        Await.until("the setting", 5000, () -> "自动行权设置成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // Tab 1 of rl_tab lists the stored settings, and the new one appears as a row containing
        // "实值行权".
        tabs.getChildAt(1).performClick();
        Await.until("the listed setting", 8000, () -> OptionLogin.rowView(form, "实值行权") != null);

        // The setting is deleted from the list.
        OptionLogin.rowView(form, "实值行权").findViewById(R.id.iv_right).performClick();
        // Tapping the row's iv_right asks for confirmation with "操作类别：删除设置". After confirming,
        // both the toast and the row's removal must follow.
        Await.until("the delete confirmation", 8000, () -> OptionLogin.dialogText().contains("操作类别：删除设置"));
        OptionLogin.dialog().findViewById(R.id.btn_confirm).performClick();
        Await.until("the delete", 8000, () -> "自动行权已取消".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        Await.until("the emptied list", 8000, () -> OptionLogin.rowView(form, "实值行权") == null);
    }
}
