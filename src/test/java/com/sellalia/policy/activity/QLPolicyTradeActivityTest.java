package com.sellalia.policy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.TypeTmenu;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        return f != null && ((DialogFragment) f).getDialog() != null ? (DialogFragment) f : null;
    }

    @Test
    public void straddleStrategyOrdersBothLegs() {
        OptionLogin.loggedIn("880001", "123456");
        OptionLogin.awaitQuotes();
        TypeTmenu underlying = null;
        for (TypeTmenu m : QlMobileApp.getInstance().mTMenu.menuList) {
            if ("510050".equals(m.code)) {
                underlying = m;
            }
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QLPolicyTradeActivity.class)
                .putExtra("visible_index", 6).putExtra("sub_index", underlying);
        QLPolicyTradeActivity activity = OptionLogin.start(QLPolicyTradeActivity.class, intent);
        OptionLedger.Account account = servers.optionTrade.ledger.accounts.get("880001");
        int orders = account.orders.size();
        EditText call = activity.findViewById(R.id.et_price);
        EditText put = activity.findViewById(R.id.et_price2);
        Await.until("both legs' prices from the board", 8000, () -> call.getText().length() > 0 && put.getText().length() > 0);
        activity.findViewById(R.id.btn_order).performClick();
        Await.until("the confirmation", 3000, () -> confirm(activity) != null);
        confirm(activity).getDialog().findViewById(R.id.btn_confirm).performClick();
        Await.until("both legs", 6000, () -> OptionLogin.dialogText().contains("50ETF沽12月3000  委托编号:"));
        assertTrue(OptionLogin.dialogText().contains("50ETF购12月3000  委托编号:"));
        assertEquals(orders + 2, account.orders.size());
        assertEquals(1, account.position("10008003", OptionLedger.LONG).quantity);
        assertEquals(1, account.position("10008004", OptionLedger.LONG).quantity);
    }
}
