/*
 * Drives the option order page against servers that StandInServers starts once for the class. Each
 * test logs in through OptionLogin and reaches SubMainActivity from the trade home. orderPage
 * picks a contract with the keypad popup and the code list. Await.until then polls until the
 * screen shows a server reply, and the test checks the screen and the account's ledger on the
 * server side. Screens are closed after each test. Tests that change entrust settings through
 * spUtils write them back in a finally block, because those values outlive the test.
 */
package app.norvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.main._new.activity.QLMainActivity;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.main.activity.DefalutPriceActivity;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.options.activity.EntrustSetActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.Locale;

import standin.Await;
import standin.OptionLedger;
import standin.OptionLogin;
import standin.StandInServers;

/**
 * The option order page opened from the trade home: a contract typed on its keypad and picked
 * from the code list, its prices and the maximum quantities [146,212], an order [146,213] that
 * shows in the entrust list, and the server's refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionOrderTest {

    /**
     * Shared by all tests in the class, so ledger orders from earlier tests remain. That is why
     * the split test counts only orders placed after its own start.
     */
    private static StandInServers servers;

    @BeforeClass
    public static void startServers() {
        servers = StandInServers.start();
    }

    @After
    public void closeScreens() {
        // Closes what the test opened, so the next test starts from a fresh login.
        OptionLogin.closeAll();
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    /**
     * The decor view covers the whole window, so text searches also reach fragments and tab
     * content.
     */
    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if it is not
     * found.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Logs in, opens the order page from the trade home and picks a contract on its keypad. */
    static SubMainActivity orderPage(String code) throws ReflectiveOperationException {
        // Account 880001 is also the key the tests use to read that account's ledger.
        return orderPage(OptionLogin.login("880001", "123456"), code);
    }

    static SubMainActivity orderPage(QLMainActivity main, String code) {
        // Waits for quotes first, so the order page can show prices once a contract is picked.
        OptionLogin.awaitQuotes();
        main.findViewById(R.id.tv_order).performClick();
        SubMainActivity order = OptionLogin.next(main, SubMainActivity.class);
        // Polls for up to 9000 ms until the page's contract field exists.
        Await.until("the order page", 9000, () -> order.findViewById(R.id.tv_contract) != null);
        order.findViewById(R.id.tv_contract).performClick();
        // Clicking the contract field opens the keypad, and Robolectric records it as the latest
        // popup window.
        View keypad = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // For each character the first Button with that text is clicked. A character with no key
        // is skipped without failing.
        for (char c : code.toCharArray()) {
            for (View key : keypad.getTouchables()) {
                if (key instanceof Button && ((Button) key).getText().toString().equals(String.valueOf(c))) {
                    key.performClick();
                    break;
                }
            }
        }
        ListView codes = order.findViewById(R.id.lv_code);
        Await.until("the code list", 9000, () -> codes.getAdapter() != null && codes.getAdapter().getCount() > 0);
        // Picks the first row of the code list, so the typed code must leave the wanted contract
        // at the top.
        codes.performItemClick(codes.getAdapter().getView(0, null, codes), 0, 0);
        return order;
    }

    /** Types a quantity, taps an order button and confirms in the dialog it opens. */
    static void order(SubMainActivity order, int button, int quantity) {
        ((EditText) order.findViewById(R.id.et_hand)).setText(String.valueOf(quantity));
        order.findViewById(button).performClick();
        // Waiting for the dialog line with this quantity makes the confirm click apply to this
        // order.
        Await.until("the confirm dialog", 9000, () -> OptionLogin.dialogTexts().contains("委托数量：" + quantity));
        OptionLogin.dialog().findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void buyToOpenShowsInTheEntrustList() throws Exception {
        SubMainActivity order = orderPage("10008003");
        OptionLedger.Account account = servers.optionTrade.ledger.accounts.get("880001");
        // The counterparty price of a buy is the best ask; the maximum follows from the funds.
        Await.until("the prices", 9000, () -> "0.0321".equals(text(order, R.id.tv_bPrice)));
        // Truncated quotient. For example, 100000 available gives 100000 / (321 + 1.6) = 309.98,
        // so 309.
        int max = (int) (account.available / (0.0321 * 10000 + 1.6));
        Await.until("the maximum quantities", 9000, () -> ("买开:" + max).equals(text(order, R.id.tv_buy_num)));

        order(order, R.id.ll_order1, 2);
        // The reply dialog's entrust-number line is the sign that the server answered.
        Await.until("the order reply", 9000, () -> entrustNo() != null);
        String entrustNo = entrustNo();
        assertEquals(OptionLedger.FILLED, account.order(entrustNo).status);
        // Locale.ROOT keeps '.' as the decimal sign, matching the two-decimal funds text whatever
        // the default locale is.
        Await.until("the funds after the fill", 9000, () -> OptionLogin.texts(root(order)).contains(
                "可用资金" + String.format(Locale.ROOT, "%.2f", account.available)));

        // Taps the view whose text is "委托", which shows the entrust list.
        OptionLogin.tap(root(order), "委托");
        Await.until("the entrust list", 9000, () -> OptionLogin.row(root(order), entrustNo) != null);
        // The row's cells in order: direction, price, quantity, status, entrust number, contract
        // name.
        assertEquals(Arrays.asList("买入开仓", "0.0321", "2", "已成", entrustNo, "50ETF购12月3000"),
                OptionLogin.row(root(order), entrustNo));
    }

    /** The entrust number that the order page's reply dialog shows, or null. */
    private static String entrustNo() {
        // Returns the text after the first "委托编号:" prefix among the dialog's texts.
        for (String text : OptionLogin.dialogTexts()) {
            if (text.startsWith("委托编号:")) {
                return text.substring("委托编号:".length());
            }
        }
        return null;
    }

    @Test
    public void entrustSettingsChangeWhatTheOrderPageDoes() throws Exception {
        QLMainActivity main = OptionLogin.login("880001", "123456");
        QlMobileApp app = QlMobileApp.getInstance();
        // The finally block puts back is_order_confirm and dp_name, which this test changes.
        try {
            OptionLogin.tap(root(main), "委托设置");
            EntrustSetActivity settings = OptionLogin.next(main, EntrustSetActivity.class);
            // An add quantity that is not a number is refused with a message; the old value stays.
            settings.findViewById(R.id.rl_add_defaultNumber).performClick();
            // A non-numeric add quantity must bring up the range message and leave tv_add_num at
            // "1".
            typeInDialog("abc");
            assertTrue(OptionLogin.dialogText().contains("默认下单增加数量不能超过1~9999"));
            assertEquals("1", text(settings, R.id.tv_add_num));
            OptionLogin.dialog().dismiss();
            // Turns order confirmation off; the finally block sets is_order_confirm back to true.
            settings.findViewById(R.id.order_switch).performClick();
            settings.findViewById(R.id.rl_defaultPrice).performClick();
            DefalutPriceActivity prices = OptionLogin.next(settings, DefalutPriceActivity.class);
            OptionLogin.tap(root(prices), "挂单价");
            // Choosing a price finishes the price page at once.
            assertTrue(prices.isFinishing());
            OptionLogin.back(prices, settings);
            assertEquals("挂单价", text(settings, R.id.tv_dPrice));
            OptionLogin.back(settings, main);

            SubMainActivity order = orderPage(main, "10008003");
            // The own-side price of a buy is the best bid; the order goes without a confirmation.
            Await.until("the default price", 9000, () -> "0.0319".equals(text(order, R.id.tv_bPrice)));
            assertEquals("挂单价", text(order, R.id.tv_price));
            ((EditText) order.findViewById(R.id.et_hand)).setText("1");
            // With confirmation off, this click sends the order with no dialog.
            order.findViewById(R.id.ll_order1).performClick();
            Await.until("the order reply", 9000, () -> entrustNo() != null);
            OptionLedger.Order placed = servers.optionTrade.ledger.accounts.get("880001").order(entrustNo());
            // At the bid 0.0319 the buy does not fill and stays in the ledger as resting.
            assertEquals(OptionLedger.RESTING, placed.status);
            assertEquals(0.0319, placed.price, 1e-9);
        } finally {
            app.spUtils.putBoolean("is_order_confirm", true);
            app.spUtils.putString("dp_name", "");
        }
    }

    /** Types a value into the input dialog that a settings row opens and confirms it. */
    private static void typeInDialog(String value) {
        ((EditText) OptionLogin.dialog().findViewById(R.id.et_input)).setText(value);
        OptionLogin.dialog().findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void splitOrderSendsTheConfirmedTotalWhenTheQuantityChangesMidSplit() throws Exception {
        QLMainActivity main = OptionLogin.login("880001", "123456");
        QlMobileApp app = QlMobileApp.getInstance();
        try {
            // Limit orders on Shanghai are split into pieces of 3, one piece a second.
            OptionLogin.tap(root(main), "委托设置");
            EntrustSetActivity settings = OptionLogin.next(main, EntrustSetActivity.class);
            // Turns on limit-order splitting. The next two dialogs set the Shanghai piece size to
            // 3 and the interval to 1000.
            settings.findViewById(R.id.xj_defaultDivide_switch).performClick();
            settings.findViewById(R.id.rl_xj_defaultDivideNum_Hushi).performClick();
            typeInDialog("3");
            settings.findViewById(R.id.rl_defaultTime).performClick();
            typeInDialog("1000");
            assertEquals("3", text(settings, R.id.tv_xj_Dividenum_Hushi));
            assertEquals("1000", text(settings, R.id.tv_defaultTime));
            OptionLogin.back(settings, main);

            SubMainActivity order = orderPage(main, "10008003");
            Await.until("the prices", 9000, () -> "0.0321".equals(text(order, R.id.tv_bPrice)));
            OptionLedger.Account account = servers.optionTrade.ledger.accounts.get("880001");
            // Orders already in today's ledger from earlier tests are counted here and excluded
            // later.
            int before = account.orders(OptionLedger.today()).size();
            // With the entrust list shown, the position list does not refill the quantity box.
            OptionLogin.tap(root(order), "委托");
            // 7 in pieces of 3 makes three pieces: 3, 3 and 1.
            order(order, R.id.ll_order1, 7);
            Await.until("the first piece", 9000, () -> account.orders(OptionLedger.today()).size() > before);
            // The quantity is raised to 9 while the other pieces are still to be sent.
            order.findViewById(R.id.ll_hand_add).performClick();
            order.findViewById(R.id.ll_hand_add).performClick();
            assertEquals("9", text(order, R.id.et_hand));
            // Allows 15000 ms, since the pieces go out one interval apart.
            Await.until("the three pieces", 15000, () -> account.orders(OptionLedger.today()).size() == before + 3);

            int total = 0;
            for (OptionLedger.Order o : account.orders(OptionLedger.today()).subList(before, before + 3)) {
                assertEquals("10008003", o.code);
                total += o.quantity;
            }
            // The pieces add up to 7, the confirmed quantity, and not to the 9 now in the box.
            assertEquals(7, total);
        } finally {
            // Undoes the split switch and removes the interval and piece size set above.
            app.spUtils.putBoolean("dp_is_xj_divide", false);
            app.spUtils.removeKey("dp_time");
            app.spUtils.removeKey("dp_xj_divide_number_hushi");
        }
    }

    @Test
    public void ordersPastTheFundsOrThePositionShowTheServersRefusal() throws Exception {
        SubMainActivity order = orderPage("10008001");
        Await.until("the prices", 9000, () -> "0.0841".equals(text(order, R.id.tv_bPrice)));
        // 9999 is far above what the funds allow, so the server refuses it.
        order(order, R.id.ll_order1, 9999);
        Await.until("the refusal", 9000, () -> OptionLogin.dialogTexts().contains("可用资金不足"));
        // Dismissing the refusal first makes the next dialog lookups find the new dialog.
        OptionLogin.dialog().dismiss();

        // The account holds 10 of this call: selling 11 to close is refused.
        Await.until("the close button", 9000, () -> text(order, R.id.tv_cPrice).equals("0.0839"));
        // ll_order3 is tapped once the close price shows. 11 is one more than the 10 held.
        order(order, R.id.ll_order3, 11);
        Await.until("the refusal", 9000, () -> OptionLogin.dialogTexts().contains("可平仓数量不足"));
        // Neither refused order for 10008001 may appear in today's ledger.
        for (OptionLedger.Order o : servers.optionTrade.ledger.accounts.get("880001").orders(OptionLedger.today())) {
            assertTrue(o.entrustNo, !o.code.equals("10008001"));
        }
    }
}
