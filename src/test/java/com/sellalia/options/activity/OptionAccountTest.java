/*
 * Drives the option account screens under Robolectric and checks what they show against the ledger
 * kept by the option trade server. The servers start once per class. Most tests log in, often
 * change the ledger directly by placing or filling orders, then open a screen by clicking a button
 * on the trade home. Replies arrive asynchronously, so every check polls with Await instead of
 * reading once. Ledger balances and orders are shared by all tests in the class, so funds checks
 * compare against values read earlier in the same test.
 */
package com.sellalia.options.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.datong.fz.R;
import com.sellalia.main._new.activity.QLMainActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.Await;
import standin.OptionLedger;
import standin.OptionLogin;
import standin.StandInServers;

/**
 * Positions, funds, cancel, the day's queries and the history of an option account, each screen
 * opened from the option trade home after a login, showing what the stand-in's ledger holds.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionAccountTest {

    /**
     * Static so that one set of servers serves every test: started before the first test and
     * stopped after the last.
     */
    private static StandInServers servers;
    private static OptionLedger ledger;

    @BeforeClass
    public static void startServers() {
        servers = StandInServers.start();
        // Tests reach into this ledger to place and fill orders and to read balances, without
        // going through the app's screens.
        ledger = servers.optionTrade.ledger;
    }

    @After
    public void closeScreens() {
        // Runs after each test so that screens left open by one test do not carry into the next
        // login.
        OptionLogin.closeAll();
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    /**
     * The click has to come first, because OptionLogin.next looks up the screen that this click
     * started from the given screen.
     */
    private static <T extends Activity> T open(Activity from, int button, Class<T> type) {
        from.findViewById(button).performClick();
        return OptionLogin.next(from, type);
    }

    private static View root(Activity activity) {
        // The decor view is the root of the whole window, so text lookups below it reach views
        // from any part of the layout.
        return activity.getWindow().getDecorView();
    }

    private static String money(double value) {
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale is, so 1234.5
        // becomes "1234.50", matching the two-decimal text the screens show.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** The available funds that the funds screen shows, opened over a screen and left again. */
    private static String available(Activity from) {
        // Opens the funds screen over the caller and waits for its row to load. It then reads cell
        // 1 of the row, the value beside the label, and goes back so the caller's screen is on top
        // again.
        MoneyInfoActivity funds = OptionLogin.over(from, MoneyInfoActivity.class);
        Await.until("the funds", 9000, () -> OptionLogin.row(root(funds), "可用资金") != null);
        String available = OptionLogin.row(root(funds), "可用资金").get(1);
        OptionLogin.back(funds, from);
        return available;
    }

    /** Waits for the funds screen to show the expected 可用资金: a reply to an earlier query may come first. */
    private static void assertAvailable(Activity from, String expected) {
        // Each poll reopens the funds screen through available, so a stale value from an earlier
        // query is retried until it matches or 20 seconds pass.
        Await.until("可用资金 " + expected, 20000, () -> expected.equals(available(from)));
    }

    /**
     * A row of the query screens, which show the names in a fixed column list beside the list of
     * the other columns: the name followed by the other columns.
     */
    private static List<String> queryRow(Activity screen, String entrustNo) {
        // The fixed name column's rows come first, then the rows of the other columns, so the
        // second half starts at half the count. For example, with 4 rows, names is 2, and data
        // rows 2 and 3 are joined with name rows 0 and 1. The method returns null when no data row
        // holds the entrust number, which tests use both to wait and to assert absence.
        List<List<String>> rows = OptionLogin.rows(root(screen));
        int names = rows.size() / 2;
        for (int i = names; i < rows.size(); i++) {
            if (rows.get(i).contains(entrustNo)) {
                // Copied into a new list so that appending the other columns leaves the rows read
                // from the screen unchanged.
                List<String> row = new java.util.ArrayList<>(rows.get(i - names));
                row.addAll(rows.get(i));
                return row;
            }
        }
        return null;
    }

    @Test
    public void positionsAndFundsFollowAFill() throws Exception {
        QLMainActivity main = OptionLogin.login("880001", "123456");
        // The home's floating profit at the last prices, per contract unit (10000): the long
        // 10 x (0.0840 - 0.0800) and the short 2 x (0.0790 - 0.0770).
        OptionLogin.awaitQuotes(); // the profit is summed from the positions' quotes
        // The two terms come to 400 + 40 = 440.0.
        Await.until("the floating profit 440.0", 9000, () -> "440.0".equals(OptionLogin.text(main.findViewById(R.id.tv_fdyk))));
        OptionLedger.Account account = ledger.accounts.get("880001");
        // Read from the screen and checked against the ledger, so the later expectation builds on
        // what the screen showed before the fill.
        String before = available(main);
        assertEquals(money(account.available), before);
        // A market buy fills at once at the best ask.
        ledger.place(account, "10008003", OptionLedger.BUY, OptionLedger.OPEN, false, 7, 0, 3);

        OptionsOpenActivity positions = open(main, R.id.tv_position, OptionsOpenActivity.class);
        // The list shows once the quote server has priced its rows.
        Await.until("the new position", 9000, () -> OptionLogin.row(root(positions), "50ETF购12月3000") != null);
        // The last cell agrees with 3 x (0.0320 - 0.0321) x 10000 = -3.00, the fill price against
        // the last price.
        assertEquals(Arrays.asList("权利", "50ETF购12月3000", "3", "3", "0.0321", "0.0320", "-3.00"),
                OptionLogin.row(root(positions), "50ETF购12月3000").subList(0, 7));
        OptionLogin.back(positions, main);
        // The premium and the fee left the available funds: 3 x 0.0321 x 10000 + 3 x 1.60.
        assertAvailable(main, money(Double.parseDouble(before) - 963 - 4.80));
        // After the fill, the detail screen must agree with the ledger on both the available funds
        // and the margin it computes.
        MoneyDetailActivity detail = open(main, R.id.ll_zjxq, MoneyDetailActivity.class);
        Await.until("the fund details", 9000, () -> OptionLogin.row(root(detail), "可用资金") != null);
        assertEquals(money(account.available), OptionLogin.row(root(detail), "可用资金").get(1));
        assertEquals(money(account.margin()), OptionLogin.row(root(detail), "占用保证金").get(1));
    }

    @Test
    public void tradeHomeShowsTheAvailableFundsBesideTheFloatingProfit() throws Exception {
        QLMainActivity main = OptionLogin.login("880002", "654321");
        // The floating profit, summed from the positions' quotes, goes into the second row.
        Await.until("the floating profit", 20000, () -> !text(main, R.id.tv_fdyk).isEmpty());
        // The labels confirm which rows hold which value, since the value below is read by id.
        assertEquals("浮动盈亏", text(main, R.id.tv_label2));
        assertEquals("可用资金", text(main, R.id.tv_label3));
        // tv_yzybzj is the value under the third label, the available funds.
        assertEquals(money(ledger.accounts.get("880002").available), text(main, R.id.tv_yzybzj));
    }

    @Test
    public void reservedInformationIsChangedFromTheMenu() throws Exception {
        QLMainActivity main = OptionLogin.login("880002", "654321");
        OptionLogin.tap(main.getWindow().getDecorView(), "修改预留信息");
        Activity screen = OptionLogin.next(main, com.sellalia.ui.caifu.sdx.CaiFuModifyYuLiuXinInfoActivity.class);
        // The check box has to be ticked before the modify button opens the dialog with the edit
        // box.
        screen.findViewById(R.id.checkbox).performClick();
        screen.findViewById(R.id.btn_modify).performClick();
        ((android.widget.EditText) OptionLogin.dialog().findViewById(R.id.et_info)).setText("蓝色海洋");
        OptionLogin.dialog().findViewById(R.id.tv_confirm).performClick();
        // The screen finishes only once the change is stored, so the ledger can then be read.
        Await.until("the change", 5000, screen::isFinishing);
        // The ledger keeps the new value under the extra key "reserve".
        assertEquals("蓝色海洋", ledger.accounts.get("880002").extra.get("reserve"));
        // a new login brings it back as the old value
        main = OptionLogin.login("880002", "654321");
        OptionLogin.tap(main.getWindow().getDecorView(), "修改预留信息");
        screen = OptionLogin.next(main, com.sellalia.ui.caifu.sdx.CaiFuModifyYuLiuXinInfoActivity.class);
        screen.findViewById(R.id.checkbox).performClick();
        screen.findViewById(R.id.btn_modify).performClick();
        // Read from the dialog's tv_info, which shows the stored value rather than an edit box.
        assertEquals("蓝色海洋", text(OptionLogin.dialog().findViewById(R.id.tv_info)));
    }

    /** The edit box under a label of the basic information screen. */
    private static android.widget.EditText field(Activity screen, String label) {
        // A label TextView is directly followed by its EditText. The loop stops one child short of
        // the end, so i + 1 is always a valid child. An EditText is itself a TextView, so an edit
        // box whose text equals the label would also match. If no label matches, an AssertionError
        // fails the test.
        android.view.ViewGroup rows = screen.findViewById(R.id.line_account_content);
        for (int i = 0; i < rows.getChildCount() - 1; i++) {
            if (rows.getChildAt(i) instanceof android.widget.TextView && label.equals(text(rows.getChildAt(i)))) {
                return (android.widget.EditText) rows.getChildAt(i + 1);
            }
        }
        throw new AssertionError("no field " + label);
    }

    @Test
    public void basicInformationIsShownAndUpdated() throws Exception {
        QLMainActivity main = OptionLogin.login("880001", "123456");
        OptionLogin.tap(main.getWindow().getDecorView(), "账户基础信息");
        Activity info = OptionLogin.next(main, com.sellalia.ui.lianxun.sdx.LianXunAccountInfoActivity.class);
        // The name field stays empty until the query reply fills the screen.
        Await.until("the information", 9000, () -> !text(field(info, "客户姓名")).isEmpty());
        assertEquals(Arrays.asList("张明", "男", "19900101", "北京市东城区东长安街1号", "本科"), Arrays.asList(
                text(field(info, "客户姓名")), text(field(info, "性别")), text(field(info, "出生日期")),
                text(field(info, "通讯地址")), ((android.widget.Spinner) info.findViewById(R.id.spinner_education)).getSelectedItem()));
        field(info, "通讯地址").setText("北京市西城区金融街5号");
        // This adapter is kept so that the wait below can detect, by identity, the new adapter
        // that the screen sets when it queries again after storing.
        android.widget.SpinnerAdapter before = ((android.widget.Spinner) info.findViewById(R.id.spinner_education)).getAdapter();
        info.findViewById(R.id.btn_update_data).performClick();
        // once stored the screen asks for the information again
        Await.until("the new query", 9000, () -> ((android.widget.Spinner) info.findViewById(R.id.spinner_education)).getAdapter() != before);
        // The new address is stored in the ledger's extra map under "address".
        assertEquals("北京市西城区金融街5号", ledger.accounts.get("880001").extra.get("address"));
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    private static String text(View view) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id was not found.
        return ((android.widget.TextView) view).getText().toString();
    }

    @Test
    public void cancelOfARestingOrderReleasesItsFunds() throws Exception {
        QLMainActivity main = OptionLogin.login("880001", "123456");
        OptionLedger.Account account = ledger.accounts.get("880001");
        // Taken from the ledger before the order, so the final check can expect exactly this
        // amount back.
        String before = money(account.available);
        // A limit buy below the best ask rests and freezes its premium and fee.
        OptionLedger.Order order = ledger.place(account, "10008009", OptionLedger.BUY, OptionLedger.OPEN,
                false, 1, 0.0400, 2);
        // Premium 2 x 0.0400 x 10000 = 800, and fee 2 x 1.60 = 3.20, both frozen.
        assertAvailable(main, money(Double.parseDouble(before) - 800 - 3.20));

        OptionsCancelActivity cancel = open(main, R.id.tv_cancelOrder, OptionsCancelActivity.class);
        Await.until("the resting order", 9000, () -> OptionLogin.row(root(cancel), order.entrustNo) != null);
        // containsAll checks the cells without depending on their order or on the row's other
        // cells.
        assertTrue(OptionLogin.row(root(cancel), order.entrustNo).containsAll(
                Arrays.asList("50ETF购1月3000", "买入开仓", "0.0400", "2", "已报")));
        tapCancel(cancel, order.entrustNo);
        Await.until("the cancel", 9000, () -> OptionLogin.dialogTexts().contains("委托已发送成功"));
        // The cancel and its reply each reload the list half a second later.
        Await.pause(Duration.ofMillis(1200));
        Await.until("the list without it", 9000, () -> OptionLogin.row(root(cancel), order.entrustNo) == null);
        OptionLogin.back(cancel, main);
        // Once the order is cancelled, the frozen 803.20 returns and the funds equal the starting
        // value.
        assertAvailable(main, before);
    }

    @Test
    public void theCancelScreenTurnedWhileItsDialogShowsComesBack() throws Exception {
        QLMainActivity main = OptionLogin.login("880001", "123456");
        OptionLedger.Order order = ledger.place(ledger.accounts.get("880001"), "10008009", OptionLedger.BUY,
                OptionLedger.OPEN, false, 1, 0.0400, 1);
        OptionsCancelActivity cancel = open(main, R.id.tv_cancelOrder, OptionsCancelActivity.class);
        Await.until("the resting order", 9000, () -> OptionLogin.row(root(cancel), order.entrustNo) != null);
        // Opens the cancel dialog without confirming, so the dialog is still showing when the
        // screen is recreated.
        OptionLogin.rowView(root(cancel), order.entrustNo).findViewById(R.id.action_revoke).performClick();
        Await.until("the cancel dialog", 9000, () -> OptionLogin.dialogTexts().contains("委托编号：" + order.entrustNo));
        // Recreating the activity mimics a rotation. The returned instance is the one to query
        // afterwards.
        OptionsCancelActivity turned = OptionLogin.recreate(cancel);
        Await.until("the list again", 9000, () -> OptionLogin.row(root(turned), order.entrustNo) != null);
        // After recreation, no dialog remains, and the list has loaded again.
        assertNull(OptionLogin.dialog());
    }

    /** Taps the row's cancel button and confirms in the dialog it opens. */
    private static void tapCancel(Activity cancel, String entrustNo) {
        OptionLogin.rowView(root(cancel), entrustNo).findViewById(R.id.action_revoke).performClick();
        // The dialog appears asynchronously, so its confirm button is clicked only after the
        // dialog shows this order's number.
        Await.until("the cancel dialog", 9000, () -> OptionLogin.dialogTexts().contains("委托编号：" + entrustNo));
        OptionLogin.dialog().findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void cancellingAnOrderThatFilledShowsTheServersError() throws Exception {
        QLMainActivity main = OptionLogin.login("880001", "123456");
        OptionLedger.Account account = ledger.accounts.get("880001");
        OptionLedger.Order order = ledger.place(account, "10008010", OptionLedger.BUY, OptionLedger.OPEN,
                false, 1, 0.0900, 1);
        OptionsCancelActivity cancel = open(main, R.id.tv_cancelOrder, OptionsCancelActivity.class);
        Await.until("the resting order", 9000, () -> OptionLogin.row(root(cancel), order.entrustNo) != null);
        // The market reaches the order while the list is shown.
        ledger.fill(account, order, 0.0900);
        tapCancel(cancel, order.entrustNo);
        Await.until("the server's error", 9000, () -> OptionLogin.dialogTexts().contains("委托已成交，不能撤单"));
        // The rejected cancel leaves the order filled in the ledger.
        assertEquals(OptionLedger.FILLED, order.status);
    }

    @Test
    public void queriesListTheDaysOrdersAndFills() throws Exception {
        QLMainActivity main = OptionLogin.login("880001", "123456");
        OptionLedger.Account account = ledger.accounts.get("880001");
        OptionLedger.Order filled = ledger.place(account, "10008005", OptionLedger.BUY, OptionLedger.OPEN,
                false, 7, 0, 1);
        OptionLedger.Order resting = ledger.place(account, "10008011", OptionLedger.BUY, OptionLedger.OPEN,
                false, 1, 0.0400, 2);
        OptionsQueryActivity query = open(main, R.id.tv_query, OptionsQueryActivity.class);
        // The menu stays on the query screen and is reused for both queries below.
        android.widget.ListView menu = query.findViewById(R.id.listview);

        // Item 0 opens the day's orders, and item 1, below, opens the day's fills.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        OptionsQueryManageActivity orders = OptionLogin.next(query, OptionsQueryManageActivity.class);
        Await.until("the day's orders", 9000, () -> queryRow(orders, resting.entrustNo) != null);
        // queryRow puts the name first and the entrust number last.
        assertEquals(Arrays.asList("50ETF购1月3100", "买入开仓", "0.0400", "2", "已报", resting.entrustNo),
                queryRow(orders, resting.entrustNo));
        // In the orders list, the filled market order shows 0.0000 as its price, while the fills
        // list below shows the 0.0321 it filled at.
        assertEquals(Arrays.asList("50ETF购12月3100", "买入开仓", "0.0000", "1", "已成", filled.entrustNo),
                queryRow(orders, filled.entrustNo));

        // Going back returns to the same query screen, so the menu reference stays valid.
        OptionLogin.back(orders, query);
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        OptionsQueryManageActivity fills = OptionLogin.next(query, OptionsQueryManageActivity.class);
        Await.until("the day's fills", 9000, () -> queryRow(fills, filled.entrustNo) != null);
        assertEquals(Arrays.asList("50ETF购12月3100", "买入开仓", "0.0321", "1", filled.entrustNo),
                queryRow(fills, filled.entrustNo));
        // The resting order never filled, so it has no row among the fills.
        assertNull(queryRow(fills, resting.entrustNo));
    }

    @Test
    public void historyOverADateRange() throws Exception {
        QLMainActivity main = OptionLogin.login("880001", "123456");
        // As the login screens that lead there build it.
        QueryHistoryOrderActivity history = OptionLogin.over(main, QueryHistoryOrderActivity.class);
        // The last week holds no fills: the screen says it has no result.
        Await.until("the empty week", 9000, () -> history.findViewById(R.id.tv_result) != null
                && history.findViewById(R.id.tv_result).isShown());
        assertTrue(OptionLogin.rows(root(history)).isEmpty());

        // rbtn_2 switches to the wider range, which reaches the ledger's older fills.
        history.findViewById(R.id.rbtn_2).performClick();
        Await.until("the month's fills", 9000, () -> OptionLogin.rows(root(history)).size() == 4);
        List<String> first = OptionLogin.rows(root(history)).get(0);
        // daysAgo(20) gives the date text expected for a fill twenty days back.
        assertEquals(Arrays.asList(OptionLedger.daysAgo(20), "买入开仓", "0.0800", "10", "901"), first.subList(0, 5));
        assertNotNull(OptionLogin.row(root(history), "905"));
    }
}
