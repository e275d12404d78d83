/*
 * Locks and unlocks units of 510050 on LockUnlockActivity and checks the on-screen counts against
 * the ledger's position 3 for that code. perform types a quantity, taps the action and confirms
 * the order dialog. After each step the test waits on the et_kssl text.
 */
package com.sellalia.options.activity;

import static org.junit.Assert.assertEquals;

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
import org.robolectric.shadows.ShadowToast;

import standin.Await;
import standin.OptionLogin;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class LockUnlockActivityTest {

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
     * Used for both locking and unlocking; the selected tab decides which one runs.
     */
    private static void perform(LockUnlockActivity activity, String quantity) {
        ((EditText) activity.findViewById(R.id.et_sdsl)).setText(quantity);
        activity.findViewById(R.id.btn_perform).performClick();
        Await.until("the confirmation", 2000, () -> confirm(activity) != null);
        confirm(activity).getDialog().findViewById(R.id.btn_confirm).performClick();
    }

    private static DialogFragment confirm(LockUnlockActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("orderConfirmDialog");
        // The dialog is only taken once its Dialog exists and is showing, so that its confirm
        // button can be found.
        return f != null && f.isAdded() && ((DialogFragment) f).getDialog() != null
                && ((DialogFragment) f).getDialog().isShowing() ? (DialogFragment) f : null;
    }

    @Test
    public void lockedUnitsLeaveTheLockableQuantityUntilUnlocked() {
        OptionLogin.loggedIn("880001", "123456");
        LockUnlockActivity activity = OptionLogin.start(LockUnlockActivity.class, null);
        TextView available = activity.findViewById(R.id.et_kssl);
        // At the start, 100000 units are lockable and 510050 fills the code field.
        Await.until("the lockable units", 5000, () -> "100000".contentEquals(available.getText()));
        assertEquals("510050", ((TextView) activity.findViewById(R.id.et_zqdm)).getText().toString());

        perform(activity, "30000");
        Await.until("the lock", 5000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("委托成功！委托编号："));
        // Worked example: 100000 − 30000 locked = 70000 lockable, which must match the ledger's
        // available count.
        Await.until("the lockable units after it", 5000, () -> "70000".contentEquals(available.getText()));
        assertEquals(70000, servers.optionTrade.ledger.accounts.get("880001").position("510050", 3).available());

        activity.findViewById(R.id.rbtn_2).performClick();
        // rbtn_2 switches to unlocking, and the same field now shows the 30000 units locked.
        Await.until("the unlockable units", 5000, () -> "30000".contentEquals(available.getText()));
        // 40000 exceeds the 30000 unlockable and is refused. Unlocking 10000 then leaves 20000
        // unlockable and raises the available count to 70000 + 10000 = 80000.
        perform(activity, "40000");
        Await.until("the refusal", 5000, () -> OptionLogin.dialogText().contains("可解锁数量不足"));
        perform(activity, "10000");
        Await.until("the unlockable units after it", 5000, () -> "20000".contentEquals(available.getText()));
        assertEquals(80000, servers.optionTrade.ledger.accounts.get("880001").position("510050", 3).available());
    }
}
