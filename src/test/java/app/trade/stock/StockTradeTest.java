/*
 * Robolectric tests that drive the stock-trading screens end to end against servers started once
 * for the class, whose ledger the tests also read and change directly to set up or check a case.
 * Logging in goes through loginScreen, which routes via LoginForGPActivity to the broker's login
 * form, fills and sends it, and loggedIn, which waits for that form to finish and then starts the
 * trade home from the intent it left. Activities started through start are kept in SHOWN, so a
 * test can drive one screen's lifecycle later, and logOut can close them all and wait for the
 * trade link to drop before the next test. The servers and ledger outlive each test, so tests that
 * change balances, holdings, passwords or config flags put them back in finally blocks. Tests
 * whose order pages need quotes call startChain before logging in.
 */
package app.trade.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.login.QLLoginForAllActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.ui.datong.login.DaTongLoginForGPActivity;

import android.app.Activity;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import app.home.TradeTabFragment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import com.sellalia.stock.activity.StockHistoryQueryActivity;
import com.sellalia.stock.activity.StockOpenActivity;
import com.sellalia.stock.activity.StockQueryActivity;
import com.sellalia.stock.activity.StockWithdrawActivity;
import android.view.ViewGroup;

import app.trade.reconnect.GpTradeReconnector;
import standin.Await;
import standin.StockLedger;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class StockTradeTest {

    /**
     * Shared by every test in the class; its ledger keeps whatever a test leaves in it, so later
     * tests see those changes unless they are restored.
     */
    private static StandInServers servers;

    @BeforeClass
    public static void startServers() {
        servers = StandInServers.start();
    }

    @AfterClass
    public static void stopServers() {
        // Stopped once, after the last test of the class.
        servers.stop();
        // The addresses that certification stored, so that later test classes do not dial stopped servers.
        for (String key : new String[]{"addr_hq", "addr_message", "addr_trade_qq", "addr_trade_gp"}) {
            // Each stored address is removed under its key plus "_num".
            QlMobileApp.getInstance().spUtils.removeKey(key + "_num");
        }
    }

    @Before
    public void grant() {
        // Granted before each test, so screens started by the test find these permissions already
        // held.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Reads a private field by reflection; getDeclaredField looks only at the owner's own class,
     * not its superclasses. Any reflective failure becomes an AssertionError, which fails the test
     * with the cause attached.
     */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Logged out as the trade home's 退出 does, so the next test logs in afresh. */
    @After
    public void logOut() {
        QlMobileApp app = QlMobileApp.getInstance();
        // Cleared first, so any screen that checks the login flag sees the account as logged out.
        app.isGpLogin = false;
        if (app.mTradegpNet != null) {
            // Requests still waiting on the stock link are dropped before the link goes away.
            app.mTradegpNet.cancelPending();
        }
        // The reconnect timer is cancelled and the reconnector stopped, so it does not dial the
        // server again after the link is closed.
        GpTradeReconnector.getInstance().cancelTimer();
        GpTradeReconnector.getInstance().stop();
        // The wait ends only when the server holds no stock-trade session, up to 3000 ms.
        Await.until("the link closed", 3000, () -> servers.stockTrade.sessions().isEmpty());
        // The screens of the test are closed, as when the user leaves them.
        for (org.robolectric.android.controller.ActivityController<?> shown : SHOWN.values()) {
            // Each controller is taken through pause, stop and destroy, in that order.
            shown.pause().stop().destroy();
        }
        // Emptied, so a second call to logOut in the same test closes only screens started after
        // the first call.
        SHOWN.clear();
    }

    @Test
    public void stockLoginFromTheLoginScreensStockTab() {
        // Started with no intent, as from the launcher.
        QLLoginForAllActivity login = start(QLLoginForAllActivity.class, null);
        // A tap on the title opens the popup of login types.
        login.findViewById(R.id.tv_title).performClick();
        // The popup is held in a private field of the screen, so it is read by reflection.
        PopupWindow popup = (PopupWindow) field(login, "popupWindow");
        LinearLayout items = (LinearLayout) popup.getContentView();
        // The third popup entry, index 2, opens the stock login form in the frameLayout container.
        items.getChildAt(2).performClick();
        Await.until("the stock login form", 3000,
                () -> login.getSupportFragmentManager().findFragmentById(R.id.frameLayout) != null);
        androidx.fragment.app.Fragment gp = login.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        View form = gp.getView();
        // The captcha the image shows.
        ((EditText) form.findViewById(R.id.et_authCode)).setText((String) field(gp, "captchaCode"));
        ((EditText) form.findViewById(R.id.et_user)).setText("880001");
        ((EditText) form.findViewById(R.id.et_pwd)).setText("123456");
        form.findViewById(R.id.btn_login_trade).performClick();
        QlMobileApp app = QlMobileApp.getInstance();
        // The login is complete only when the app sets isGpLogin, which can take up to 10 s.
        Await.until("the stock login", 10000, () -> app.isGpLogin);
        // The name comes from the account information that the login reply filled in.
        assertEquals("张三", app.gpAccountInfo.mBasicInfo.NAME);
    }

    /** The stock login screen that LoginForGPActivity picks for the configured broker, filled in and sent. */
    static DaTongLoginForGPActivity loginScreen(Intent fromTradeTab, String account, String password) {
        // The router chooses the login screen and starts it; it does not show a form of its own.
        Activity router = start(LoginForGPActivity.class, fromTradeTab);
        // Taking the started intent consumes it, so it is passed on to start the login screen.
        Intent next = Shadows.shadowOf(router).getNextStartedActivity();
        // Fails if the configured broker maps to a different login screen.
        assertEquals(DaTongLoginForGPActivity.class.getName(), next.getComponent().getClassName());
        DaTongLoginForGPActivity login = start(DaTongLoginForGPActivity.class, next);
        ((EditText) login.findViewById(R.id.et_user)).setText(account);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(password);
        ((EditText) login.findViewById(R.id.et_authCode)).setText((String) field(login, "authCode"));
        login.findViewById(R.id.btn_login_trade).performClick();
        // Returns without waiting, so each caller chooses the sign to wait for: the screen
        // finishing on success, or an error dialog on refusal.
        return login;
    }

    @Test
    public void tradeHomeShowsTheFundsAfterTheStockLogin() {
        // The quote login must be in place, or the sell page opened at the end of this test has no
        // quotes.
        startChain();
        // With the flag cleared, the router sends the user to the login form.
        QlMobileApp.getInstance().isGpLogin = false;
        // The home menu's 股票交易 entry before a login.
        DaTongLoginForGPActivity login = loginScreen(new Intent().putExtra("from_which_page", 14), "880001", "123456");
        // The login screen finishes only after a successful login.
        Await.until("the stock login", 10000, login::isFinishing);
        // The remembered account keeps the account number and its holders, not the trade password.
        String remembered = login.accountStore.getAccountString("GP_Account" + QlMobileApp.getInstance().COUNTGP, "");
        // On failure, the remembered string itself is the assertion's message.
        assertTrue(remembered, remembered.contains("880001") && !remembered.contains("123456"));
        // The login screen started the trade home; that intent starts it here.
        Intent next = Shadows.shadowOf(login).getNextStartedActivity();
        TradeActivity trade = start(TradeActivity.class, next);
        Await.until("the funds", 10000, () -> !text(trade, R.id.tv_zzc).isEmpty());
        // 100000 cash + 1000 x 10.26 (600000) + 500 x 11.98 (000001)
        assertEquals("116250.00", text(trade, R.id.tv_zzc));
        // The market value alone: 1000 x 10.26 = 10260.00 plus 500 x 11.98 = 5990.00 gives
        // 16250.00.
        assertEquals("16250.00", text(trade, R.id.tv_zsz));
        // The third of the four values stands under the third label, 总市值.
        ViewGroup home = (ViewGroup) trade.findViewById(R.id.tv_zzc).getParent();
        // Position is counted from the first label, tv_label; two children on is the third label.
        assertEquals("总市值", ((TextView) home.getChildAt(home.indexOfChild(trade.findViewById(R.id.tv_label)) + 2)).getText().toString());
        // Two children after the first value, tv_zzc, is the third value, which must match the
        // market value above.
        assertEquals("16250.00", ((TextView) home.getChildAt(home.indexOfChild(trade.findViewById(R.id.tv_zzc)) + 2)).getText().toString());
        assertEquals("欢迎您,张三", text(trade, R.id.tv_customer));
        // 卖出 opens the order page on the sell side, for the option menu's first underlying.
        Activity sell = open(trade, R.id.tv_trade_sell, com.sellalia.main.activity.SubMainActivity.class);
        // The hint reads "最大可…" only once the page has the sellable count.
        Await.until("the most shares", 8000, () -> String.valueOf(((TextView) sell.findViewById(R.id.tv_sub_zdkm)).getHint()).startsWith("最大可"));
        assertEquals("卖出", text(sell, R.id.btn_sub_mr));
        // The sell side shows a sellable count of 0 in its hint.
        assertEquals("最大可卖:0", String.valueOf(((TextView) sell.findViewById(R.id.tv_sub_zdkm)).getHint()));
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        // Cleared so the router shows the form.
        QlMobileApp.getInstance().isGpLogin = false;
        // "000000" is not the account's password, so the server refuses the login.
        DaTongLoginForGPActivity login = loginScreen(new Intent().putExtra("from_which_page", 10), "880001", "000000");
        // The refusal reaches the user as the message dialog whose text is the server's error.
        Await.until("the error", 10000, () -> "交易密码错误".equals(dialogText()));
        // A refused login must leave the flag unset.
        assertTrue(!QlMobileApp.getInstance().isGpLogin);
    }

    /** Logged in to the stock account from the home menu's 股票交易 entry; the trade screen it opens. */
    static TradeActivity loggedIn() {
        // The account and password that the ledger's first account accepts.
        return loggedIn("880001", "123456");
    }

    static TradeActivity loggedIn(String account, String password) {
        // Cleared so that the router shows the form even after an earlier login in the same test.
        QlMobileApp.getInstance().isGpLogin = false;
        DaTongLoginForGPActivity login = loginScreen(new Intent().putExtra("from_which_page", 14), account, password);
        // Waits up to 10 s for the form to finish, which it does only on success.
        Await.until("the stock login", 10000, login::isFinishing);
        return start(TradeActivity.class, Shadows.shadowOf(login).getNextStartedActivity());
    }

    /**
     * Maps each started activity to its controller, so a test can later pause, stop or restart a
     * given screen; logOut destroys all of them.
     */
    private static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<?>> SHOWN =
            new java.util.HashMap<>();

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible; with
        // no intent, the activity is built without one.
        org.robolectric.android.controller.ActivityController<T> controller =
                (intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent)).setup();
        // Recorded so that logOut can destroy it after the test.
        SHOWN.put(controller.get(), controller);
        return controller.get();
    }

    /** The activity that a tap on the view opened. */
    static <T extends Activity> T open(Activity from, int viewId, Class<T> type) {
        // Taps the view, then checks and starts the activity that the tap launched, consuming its
        // intent.
        from.findViewById(viewId).performClick();
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    /** Row views of the list, as its adapter binds them. */
    static View row(Activity activity, int listId, int position) {
        android.widget.ListView list = activity.findViewById(listId);
        // A fresh row is built and bound from the adapter each time (null convertView), so the
        // result reflects the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    static int rows(Activity activity, int listId) {
        android.widget.ListView list = activity.findViewById(listId);
        // -1 when the list has no adapter yet, so a wait for 0 rows does not end before the list
        // is filled.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    @Test
    public void restingOrderIsCancelledFromTheCancelScreen() throws Exception {
        TradeActivity trade = loggedIn();
        StockLedger ledger = servers.stockTrade.ledger;
        StockLedger.Account account = ledger.account("880001");
        // Amounts in the ledger are in hundredths of a yuan.
        long available = account.available();
        // A buy below the best ask rests and freezes its cash.
        StockLedger.Order order = ledger.place(account, "600000", 0, 1000, 200, "20261213", "100000");
        // 1000 x 200 = 200000 hundredths, 2000.00 yuan, is frozen from the available cash.
        assertEquals(available - 200000, account.available());

        StockWithdrawActivity cancel = open(trade, R.id.tv_chedan, StockWithdrawActivity.class);
        // The cancel screen queries the server and lists the one resting order.
        Await.until("the resting order", 5000, () -> rows(cancel, R.id.lv_stock_grid) == 1);
        LinearLayout cells = row(cancel, R.id.lv_stock_grid, 0).findViewById(R.id.ll_group);
        // The first four cells are the side, the price, the quantity and the filled quantity.
        assertEquals("买入 10.00 200 0", cellTexts(cells, 4));
        assertEquals("已报", ((TextView) cells.getChildAt(5)).getText().toString());
        // A tap on the row's first cell asks for confirmation in a dialog.
        cells.getChildAt(0).performClick();
        // The dialog's OK sends the cancel.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_toast_ok).performClick();
        Await.until("the cancel", 5000, () -> "撤单成功".equals(ShadowToast.getTextOfLatestToast()));
        // The ledger marks the order cancelled and gives the frozen 2000.00 back.
        assertTrue(order.cancelled);
        assertEquals(available, account.available());
        // After the cancel, the screen queries again and the list empties.
        Await.until("the list without it", 5000, () -> rows(cancel, R.id.lv_stock_grid) == 0);
    }

    @Test
    public void historyQueryListsTheFillsOfTheDateRangeChosen() throws Exception {
        TradeActivity trade = loggedIn();
        StockQueryActivity query = open(trade, R.id.tv_query, StockQueryActivity.class);
        android.widget.ListView menu = query.findViewById(R.id.listview);
        // Row 3 of the query menu must be 历史成交 before it is tapped.
        assertEquals("历史成交", ((TextView) row(query, R.id.listview, 3).findViewById(R.id.tv_label)).getText().toString());
        // The item click uses position 3 and id 3.
        menu.performItemClick(row(query, R.id.listview, 3), 3, 3);
        // The menu's tap starts the history screen; its intent is taken here.
        Intent next = Shadows.shadowOf(query).getNextStartedActivity();
        StockHistoryQueryActivity history = start(StockHistoryQueryActivity.class, next);
        // stock_history.txt's fills lie 12, 10, 5 and 4 days before today (their dates move with today).
        java.time.LocalDate today = java.time.LocalDate.now();
        // With fills 12, 10, 5 and 4 days back, the range from 11 to 5 days ago holds the fills at
        // 10 and 5 days, so two rows are expected.
        java.time.LocalDate from = today.minusDays(11);
        java.time.LocalDate to = today.minusDays(5);
        // Both ends of the range are set through the screen's own date picker.
        pickDate(history, R.id.tv_start, from.getYear(), from.getMonthValue(), from.getDayOfMonth());
        pickDate(history, R.id.tv_end, to.getYear(), to.getMonthValue(), to.getDayOfMonth());
        history.findViewById(R.id.tv_query).performClick();
        Await.until("the fills of 11 to 5 days ago", 5000, () -> rows(history, R.id.lv_Left) == 2);
        assertEquals("平安银行", firstText(row(history, R.id.lv_Left, 0)));
        assertEquals("中国平安", firstText(row(history, R.id.lv_Left, 1)));

        // Up to today, today's fills come after them, as today's orders do in 历史委托.
        StockLedger.Account account = servers.stockTrade.ledger.account("880001");
        // A buy placed today through the ledger; whether it fills depends on its price against the
        // market.
        servers.stockTrade.ledger.place(account, "000001", 0, 2000, 100,
                today.format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE), "100000");
        // Every filled order the account holds is counted, including fills that earlier tests left
        // in this account.
        long filledToday = account.orders.stream().filter(o -> o.filled > 0).count();
        // Moving the end to today adds the 4-day-old fill and the fills from today to the list.
        pickDate(history, R.id.tv_end, today.getYear(), today.getMonthValue(), today.getDayOfMonth());
        history.findViewById(R.id.tv_query).performClick();
        // Three dated fills (10, 5 and 4 days back) plus every filled order counted above.
        Await.until("the fills up to today", 5000, () -> rows(history, R.id.lv_Left) == 3 + filledToday);
        // The row at index 2 + filledToday, the last row of the list, shows 平安银行.
        assertEquals("平安银行", firstText(row(history, R.id.lv_Left, (int) (2 + filledToday))));
    }

    /**
     * Depth-first search that returns the text of the first TextView found (EditText included), or
     * null when the view holds none.
     */
    static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = firstText(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    @Test
    public void bankTransferMovesMoneyIntoTheAccount() throws Exception {
        // The second account is the one with a bank account linked for transfers.
        TradeActivity trade = loggedIn("880002", "654321");
        ViewGroup menu = trade.findViewById(R.id.ll_content);
        View transferRow = null;
        // Every menu child is checked, and the last one named 银证转账 wins; transferRow stays null if
        // none is.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if ("银证转账".equals(((TextView) menu.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) {
                transferRow = menu.getChildAt(i).findViewById(R.id.rl_item);
            }
        }
        // The tap starts the transfer screen, whose intent is taken next.
        transferRow.performClick();
        Intent next = Shadows.shadowOf(trade).getNextStartedActivity();
        com.sellalia.options.activity.GPTransferActivity transfer = start(com.sellalia.options.activity.GPTransferActivity.class, next);
        // The bank name appears once the screen has queried the linked bank.
        Await.until("the bank account", 5000, () -> "建设银行".equals(text(transfer, R.id.txt_bank_name)));
        StockLedger.Account account = servers.stockTrade.ledger.account("880002");
        // Saved so that the change can be checked after the transfer.
        long cash = account.cash;
        ((EditText) transfer.findViewById(R.id.etxt_transfer_amount)).setText("500");
        ((EditText) transfer.findViewById(R.id.etxt_custom_pwd2)).setText("222222");
        // Sends 500.00 from the bank to the account.
        transfer.findViewById(R.id.btn_transfer_account).performClick();
        // A dialog starting "流水号：" reports a transfer the server accepted.
        Await.until("the serial number", 5000, () -> String.valueOf(dialogText()).startsWith("流水号："));
        // 500 yuan is 50000 in the ledger's hundredths.
        assertEquals(cash + 50000, account.cash);
        // The ledger's balance for bank "02" after the transfer must be 30000.
        assertEquals(30000, servers.stockTrade.ledger.bank(account, "02").balance);
        // The transfer screen then opens its records (操作记录), which list the transfer.
        Await.until("the records screen", 3000, () -> Shadows.shadowOf(transfer).peekNextStartedActivity() != null);
        com.sellalia.options.activity.SearchTransferActivity records = start(
                com.sellalia.options.activity.SearchTransferActivity.class, Shadows.shadowOf(transfer).getNextStartedActivity());
        Await.until("the transfer's record", 5000, () -> rows(records, R.id.lv_query) > 0);
        // The newest transfer is the account's last; its number and date fill the expected row.
        StockLedger.Transfer made = account.transfers.get(account.transfers.size() - 1);
        assertEquals("银行转证券 500.00 成功 " + made.no + " " + made.date,
                standin.Screens.row(row(records, R.id.lv_query, 0)));
    }

    /** Changes a password from the stock home's menu entry (修改交易密码, 修改资金密码). */
    static void changePassword(TradeActivity trade, String entry, String old, String now) {
        // Finds the menu entry by its text and taps it.
        standin.OptionLogin.tap(trade.findViewById(R.id.ll_content), entry);
        // The tap on the entry starts the password screen.
        Activity change = start(com.sellalia.options.activity.ModfiyPwdActivity.class,
                Shadows.shadowOf(trade).getNextStartedActivity());
        ((EditText) change.findViewById(R.id.et_pwd)).setText(old);
        ((EditText) change.findViewById(R.id.et_newPwd)).setText(now);
        ((EditText) change.findViewById(R.id.et_confirmPwd)).setText(now);
        // Taps the button whose text is 确定.
        standin.OptionLogin.tap(change.getWindow().getDecorView(), "确定");
        // The form is emptied on success. The 修改成功 toast is no sure sign: the app drops a repeat
        // of the toast it showed last if it comes within 2 seconds.
        Await.until("the change", 5000, () -> ((EditText) change.findViewById(R.id.et_pwd)).getText().length() == 0);
    }

    @Test
    public void tradePasswordChangedFromTheMenuIsTheOneLoginTakes() {
        try {
            // The trade password goes from 654321 to 765432.
            changePassword(loggedIn("880002", "654321"), "修改交易密码", "654321", "765432");
            // Logs out within the test so that the next login opens a new session; @After runs
            // again afterwards.
            logOut();
            // The old password must now be refused.
            loginScreen(new Intent().putExtra("from_which_page", 10), "880002", "654321");
            Await.until("the old password refused", 10000, () -> "交易密码错误".equals(dialogText()));
            // The 口令 is kept apart: still the first password, and changing it leaves the trade password.
            changePassword(loggedIn("880002", "765432"), "修改口令密码", "654321", "135790");
            logOut();
            // The trade password still works after the 口令 change.
            loggedIn("880002", "765432");
            assertTrue(QlMobileApp.getInstance().isGpLogin);
        } finally {
            // Both passwords are set back even when an assertion fails, because later tests log in
            // to this account with 654321.
            servers.stockTrade.ledger.account("880002").password = "654321";
            servers.stockTrade.ledger.account("880002").commPassword = "654321";
        }
    }

    /** The basic information screen (账户基础信息) opened from the stock home's menu, once it shows the account. */
    static Activity basicInfo(TradeActivity trade) {
        // The entry starts the basic information screen.
        standin.OptionLogin.tap(trade.findViewById(R.id.ll_content), "账户基础信息");
        Activity info = start(com.sellalia.ui.lianxun.sdx.LianXunAccountInfoActivity.class,
                Shadows.shadowOf(trade).getNextStartedActivity());
        // Waits until the customer's name appears, the sign that the account's information
        // arrived.
        Await.until("the information", 5000, () -> !box(info, "客户姓名").getText().toString().isEmpty());
        return info;
    }

    /** The edit box under a label of the basic information screen. */
    static EditText box(Activity screen, String label) {
        // The screen lists each label as a TextView with its edit box as the next child.
        ViewGroup rows = screen.findViewById(R.id.line_account_content);
        // The loop stops before the last child, so i + 1 always names a child.
        for (int i = 0; i < rows.getChildCount() - 1; i++) {
            if (rows.getChildAt(i) instanceof TextView && label.equals(((TextView) rows.getChildAt(i)).getText().toString())) {
                return (EditText) rows.getChildAt(i + 1);
            }
        }
        // Fails, naming the missing label.
        throw new AssertionError("no field " + label);
    }

    @Test
    public void basicInformationFromTheStockHomeIsStoredAndShownAgain() {
        TradeActivity trade = loggedIn();
        Activity info = basicInfo(trade);
        // Checked in this order: the fund account, the name, the branch, and the Shanghai and
        // Shenzhen holder accounts.
        assertEquals(java.util.Arrays.asList("880001", "张三", "0063", "A880001001", "0880001001"),
                java.util.stream.Stream.of("资金账号", "客户姓名", "营业部", "上海股东账号", "深圳股东账号")
                        .map(label -> box(info, label).getText().toString()).collect(java.util.stream.Collectors.toList()));
        box(info, "通讯地址").setText("上海市浦东新区世纪大道8号");
        // The update button sends the edited information to the server.
        info.findViewById(R.id.btn_update_data).performClick();
        // The toast 修改成功 confirms the update.
        Await.until("the update", 5000, () -> "修改成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // A newly opened information screen reads the address back from the server, so the match
        // shows that the address was stored.
        assertEquals("上海市浦东新区世纪大道8号", box(basicInfo(trade), "通讯地址").getText().toString());
    }

    @Test
    public void signatureFromTheStockHomeLeavesTheToDoList() {
        TradeActivity trade = loggedIn();
        standin.OptionLogin.tap(trade.findViewById(R.id.ll_content), "电子签名约定书");
        Activity sign = start(com.sellalia.main.activity.OptElectronicSignatureAgreementActivity.class,
                Shadows.shadowOf(trade).getNextStartedActivity());
        // The screen shows the account's state, 未签署, before signing.
        Await.until("the state", 5000, () -> "未签署".equals(text(sign, R.id.tv_qianshu_type)));
        // The box must be ticked before the confirm button takes effect.
        sign.findViewById(R.id.checkbox_qianshu).performClick();
        sign.findViewById(R.id.btn_confirm).performClick();
        // The dialog reports that the agreement was signed.
        Await.until("the signing", 5000, () -> standin.OptionLogin.dialogText().contains("电子签名约定书签署成功"));

        standin.OptionLogin.tap(trade.findViewById(R.id.ll_content), "待办事项");
        Activity agency = start(com.sellalia.ui.anxin.sdx.AnXinAgencyActivity.class, Shadows.shadowOf(trade).getNextStartedActivity());
        // Once signed, the to-do screen shows 必办1条 and 待办0条.
        Await.until("the to-do list", 5000, () -> "必办1条".equals(text(agency, R.id.tv_bb)));
        assertEquals("待办0条", text(agency, R.id.tv_db));
    }

    @Test
    public void transferOutWithAWrongFundPasswordIsRefused() {
        // The fund password, the trade password until then, changed on its own.
        changePassword(loggedIn("880002", "654321"), "修改资金密码", "654321", "112233");
        // Started directly with an empty intent, not from the menu.
        com.sellalia.options.activity.GPTransferActivity transfer =
                start(com.sellalia.options.activity.GPTransferActivity.class, new Intent());
        Await.until("the bank account", 5000, () -> "建设银行".equals(text(transfer, R.id.txt_bank_name)));
        ((androidx.viewpager.widget.ViewPager) transfer.findViewById(R.id.viewPager)).setCurrentItem(1);
        // The page's fragment is found by type, and its view holds the form.
        View out = transfer.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof app.norvoza.BankPasswordFragment).findFirst().get().getView();
        // Saved so the test can show that a refused transfer moves no money.
        long cash = servers.stockTrade.ledger.account("880002").cash;
        ((EditText) out.findViewById(R.id.etxt_transfer_amount)).setText("100");
        ((EditText) out.findViewById(R.id.etxt_bank_pwd1)).setText("654321");
        out.findViewById(R.id.btn_transfer_account).performClick();
        // The refusal arrives as the dialog 资金密码错误.
        Await.until("the refusal", 5000, () -> "资金密码错误".equals(dialogText()));
        assertEquals(cash, servers.stockTrade.ledger.account("880002").cash);
        // Cleared so that later tests find no separate fund password set on this account.
        servers.stockTrade.ledger.account("880002").fundPassword = null;
    }

    /** The program's start (certification, the quote login), which the order page's quotes need. */
    static void startChain() {
        // The splash screen runs the start chain that certification and the quote login belong to.
        com.sellalia.common.basenew.SplashActivity splash = start(com.sellalia.common.basenew.SplashActivity.class, null);
        // The chain has finished once the splash screen starts its next activity; peek leaves that
        // intent unconsumed, and the activity is not started.
        Await.until("the main screen", 9000, () -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
    }

    /** The order page that the positions screen's buy (0) or sell (1) on the first row opens. */
    static Activity orderPage(TradeActivity trade, int action) {
        // Opens the positions screen, then the order page from its first row.
        StockOpenActivity positions = open(trade, R.id.tv_position, StockOpenActivity.class);
        Await.until("the positions", 5000, () -> rows(positions, R.id.lv_stock_grid) > 0);
        // The first row must be 浦发银行 for the order to be for that stock.
        assertEquals("浦发银行", text(row(positions, R.id.lv_stock_grid, 0), R.id.tv_name));
        return orderPage(positions, action);
    }

    /** The same, from a positions screen already open. */
    static Activity orderPage(StockOpenActivity positions, int action) {
        Await.until("the positions", 5000, () -> rows(positions, R.id.lv_stock_grid) > 0);
        // Action 0 taps the row's buy view, any other value its sell view.
        row(positions, R.id.lv_stock_grid, 0).findViewById(action == 0 ? R.id.tv_stock_p_mr : R.id.tv_stock_p_mc)
                .performClick();
        Intent next = Shadows.shadowOf(positions).getNextStartedActivity();
        // The row's tap starts the order page; its intent starts it here.
        Activity order = start(com.sellalia.main.activity.SubMainActivity.class, next);
        // The page is ready once the quantity box exists, the price is filled in, and the hint
        // reads "最大可买:" or "最大可卖:" followed by digits.
        Await.until("the price and the most shares", 8000, () -> order.findViewById(R.id.ed_sub_num) != null
                && !text(order, R.id.tv_sub_ztdtjia).isEmpty()
                && String.valueOf(((TextView) order.findViewById(R.id.tv_sub_zdkm)).getHint()).matches("最大可[买卖]:\\d+"));
        return order;
    }

    @Test
    public void buyAtTheAskFillsAndShowsInThePositions() {
        startChain();
        TradeActivity trade = loggedIn();
        Activity order = orderPage(trade, 0);
        // The price filled in is 10.26.
        assertEquals("10.26", text(order, R.id.tv_sub_ztdtjia));
        // 100000.00 available at 10.26: 9700 shares in lots of 100.
        assertEquals("最大可买:9700", String.valueOf(((TextView) order.findViewById(R.id.tv_sub_zdkm)).getHint()));
        // The + key raises the price one step, from 10.26 to the best ask of 10.27.
        order.findViewById(R.id.ll_sub_jia).performClick();
        ((EditText) order.findViewById(R.id.ed_sub_num)).setText("200");
        // The same button sends the order on both the buy and sell sides.
        order.findViewById(R.id.btn_sub_mr).performClick();
        // The order goes to the server only after the confirmation is accepted.
        confirm(order);
        Await.until("the order reply", 5000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("委托成功,委托编号:"));

        // At 10.27, the best ask, it filled: the position and the funds show it.
        StockOpenActivity positions = open(trade, R.id.tv_position, StockOpenActivity.class);
        Await.until("the positions", 5000, () -> rows(positions, R.id.lv_stock_grid) > 0);
        View row = row(positions, R.id.lv_stock_grid, 0);
        // The first figure, 1200, is the 1000 held before plus the 200 bought; the second stays at
        // 1000, so the 200 bought today are not counted in it.
        assertEquals("1200 1000", text(row, R.id.tv_use) + " " + text(row, R.id.tv_use1));
        // The home menu's 股票交易 entry once logged in: 100000 - 200 x 10.27 available.
        TradeActivity home = start(TradeActivity.class, new Intent().putExtra("trade_index", 1));
        // 200 x 10.27 = 2054.00, which leaves 97946.00 of 100000.00.
        Await.until("the funds", 5000, () -> "97946.00".equals(text(home, R.id.tv_kequ)));
    }

    @Test
    public void badPriceStepShowsAMessageAndASoldOutStockLeavesThePositions() {
        startChain();
        StockLedger.Account account = servers.stockTrade.ledger.account("880002");
        // The account holds 20000 shares of 601318, all of which this test sells.
        StockLedger.Holding holding = account.holdings.get("601318");
        // Cash and cost are saved so that the finally block can restore the holding in full.
        long cash = account.cash;
        long cost = holding.cost;
        try {
            // The second account, which holds 601318.
            StockOpenActivity positions = open(loggedIn("880002", "654321"), R.id.tv_position, StockOpenActivity.class);
            Activity sell = orderPage(positions, 1);
            // The order page now covers the positions screen.
            SHOWN.get(positions).pause().stop();
            // A price that is not a number, then the + step key: a message, and the price stays as typed.
            EditText price = sell.findViewById(R.id.tv_sub_ztdtjia);
            // Any earlier toast is cleared, so the one read below must come from this tap.
            ShadowToast.reset();
            // "-" is not a number, so the + key cannot step it.
            price.setText("-");
            sell.findViewById(R.id.ll_sub_jia).performClick();
            // The + key on a price that is not a number shows 请输入购买数量！.
            assertEquals("请输入购买数量！", shown());
            assertEquals("-", price.getText().toString());
            // All 20000 shares sold at the best bid, 52.29.
            price.setText("52.29");
            ((EditText) sell.findViewById(R.id.ed_sub_num)).setText("20000");
            sell.findViewById(R.id.btn_sub_mr).performClick();
            confirm(sell);
            Await.until("the order reply", 5000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("委托成功,委托编号:"));
            // The ledger holds no shares of the stock once the order fills.
            assertEquals(0, holding.shares);
            // Back on the positions screen, which queries the holdings again: the sold-out stock is gone.
            sell.findViewById(R.id.tv_back).performClick();
            // The back key finishes the order page.
            assertTrue(sell.isFinishing());
            // The positions screen is taken through restart, start and resume, as when it comes
            // back into view, and it queries the holdings again.
            SHOWN.get(positions).restart().start().resume();
            Await.until("the positions without it", 8000, () -> rows(positions, R.id.lv_stock_grid) == 0);
        } finally {
            // The sale is undone in the ledger, so the holding is whole for later tests.
            holding.shares = 20000;
            holding.cost = cost;
            account.cash = cash;
        }
    }

    @Test
    public void ordersPastTheHoldingOrTheFundsAreRefused() {
        startChain();
        TradeActivity trade = loggedIn();
        Activity sell = orderPage(trade, 1);
        // The sellable count is read from the hint "最大可卖:N".
        int sellable = Integer.parseInt(String.valueOf(((TextView) sell.findViewById(R.id.tv_sub_zdkm)).getHint())
                .replace("最大可卖:", ""));
        // The page shows the ledger's sellable count for the holding.
        assertEquals(servers.stockTrade.ledger.account("880001").holdings.get("600000").sellable(), sellable);
        ((EditText) sell.findViewById(R.id.ed_sub_num)).setText(String.valueOf(sellable + 100));
        sell.findViewById(R.id.btn_sub_mr).performClick();
        // The page refuses the order itself with a toast; shown() runs the main looper first.
        assertEquals("最大可卖超出范围", shown());

        Activity buy = orderPage(trade, 0);
        ((EditText) buy.findViewById(R.id.ed_sub_num)).setText("100000");
        buy.findViewById(R.id.btn_sub_mr).performClick();
        assertEquals("最大可买超出范围", shown());
    }

    /** The stock trade tabs page (股票新页面), as qlmobile.cfg's IsShowGuPiaoNewPage enable=1 turns it on. */
    static void tradeTabsPage(boolean on) throws ReflectiveOperationException {
        // Sets the private guPiaoNewPageEnabled field on the app's mConfigInfo, which therefore
        // must be an AppSettings.
        java.lang.reflect.Field newPage = com.sellalia.common.app.AppSettings.class.getDeclaredField("guPiaoNewPageEnabled");
        newPage.setAccessible(true);
        newPage.setBoolean(QlMobileApp.getInstance().mConfigInfo, on);
    }

    @Test
    public void tradeTabsPageRefreshesTheShownPositionsTabOnResume() throws Exception {
        startChain();
        TradeActivity trade = loggedIn();
        // Turned on after the login, before the trade screens open.
        tradeTabsPage(true);
        StockLedger.Holding holding = servers.stockTrade.ledger.account("880001").holdings.get("600000");
        // Saved so the finally block can restore the holding.
        long shares = holding.shares;
        try {
            // 持仓, then 撤单, then 持仓 again: 撤单 stays added but hidden.
            Activity sub = open(trade, R.id.tv_position, com.sellalia.main.activity.SubMainActivity.class);
            // rl_tab_1 is the tab bar; child 3 is 撤单 and child 2 is 持仓.
            ViewGroup tabs = sub.findViewById(R.id.rl_tab_1);
            // The positions tab's view stays the same through the tab switches below.
            View held = tab(sub, StockOpenFragment.class);
            Await.until("the positions", 5000, () -> sharesShown(held).equals(String.valueOf(shares)));
            tabs.getChildAt(3).performClick();
            // The main looper runs so the tab switch completes before the ledger changes.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            // Changed while the positions tab is hidden, so only a new query shows 100 more.
            holding.shares = shares + 100;
            tabs.getChildAt(2).performClick();
            // Back on 持仓, the tab queries again and shows the extra 100.
            Await.until("the positions on the tab", 5000, () -> sharesShown(held).equals(String.valueOf(shares + 100)));
            // The screen comes back: the shown tab queries again and gets its answer.
            holding.shares = shares + 200;
            // A pause and resume of the screen must make the shown tab query again, bringing the
            // extra 200.
            SHOWN.get(sub).pause().resume();
            Await.until("the positions on resume", 5000, () -> sharesShown(held).equals(String.valueOf(shares + 200)));
        } finally {
            // The flag and the holding are reset even if a wait above fails.
            tradeTabsPage(false);
            holding.shares = shares;
        }
    }

    @Test
    public void sellWithTheCodeClearedAsksForAPrice() throws Exception {
        startChain();
        TradeActivity trade = loggedIn();
        tradeTabsPage(true);
        try {
            // The sell tap opens SubMainActivity; its StockOrderFragment tab holds the order form.
            View sell = tab(open(trade, R.id.tv_trade_sell, com.sellalia.main.activity.SubMainActivity.class), StockOrderFragment.class);
            // Waits until the price is filled with digits and dots.
            Await.until("the price", 8000, () -> text(sell, R.id.tv_sub_ztdtjia).matches("[0-9.]+"));
            // The code's keypad: 清空, then 600 of another code; the price shows the placeholder.
            sell.findViewById(R.id.tv_contract).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 0, 0, 0));
            // The keypad is the last popup window the app showed.
            View keys = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            // 清空 clears the code, so the page no longer has a price.
            keys.findViewById(R.id.btn_cleanl).performClick();
            keys.findViewById(R.id.btn_600).performClick();
            // With no valid code, the price shows the placeholder ----.
            assertEquals("----", text(sell, R.id.tv_sub_ztdtjia));
            sell.findViewById(R.id.btn_sub_mr).performClick();
            // The page refuses an order with the placeholder price.
            assertEquals("请输入正确的委托价格", shown());
        } finally {
            tradeTabsPage(false);
        }
    }

    /** The view of the trade tabs page's tab of that type. */
    static View tab(Activity sub, Class<?> type) {
        // The first fragment of the given type; Optional.get throws when none is present.
        return ((androidx.fragment.app.FragmentActivity) sub).getSupportFragmentManager().getFragments()
                .stream().filter(type::isInstance).findFirst().get().getView();
    }

    /** The shares on the first row of the positions tab. */
    static String sharesShown(View tab) {
        android.widget.ListView list = tab.findViewById(R.id.lv_stock_grid);
        // An empty string while the list has no adapter or no rows, so equality waits keep waiting
        // and do not fail.
        return list.getAdapter() == null || list.getAdapter().getCount() < 1 ? ""
                : text(list.getAdapter().getView(0, null, list), R.id.tv_use);
    }

    /** The toast shown last. */
    static String shown() {
        // Runs the main looper so that a toast posted to the main thread is shown before it is
        // read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Confirms on the order confirmation that the order page shows. */
    static void confirm(Activity order) {
        // The confirmation appears only after its fragment has a view, within 3 s.
        Await.until("the confirmation", 3000, () -> confirmation(order) != null);
        confirmation(order).getView().findViewById(R.id.btn_confirm).performClick();
    }

    static androidx.fragment.app.Fragment confirmation(Activity order) {
        // Breadth-first over the fragment tree: pop takes from the head, and addAll queues child
        // fragments at the tail.
        java.util.ArrayDeque<androidx.fragment.app.Fragment> all = new java.util.ArrayDeque<>(
                ((androidx.fragment.app.FragmentActivity) order).getSupportFragmentManager().getFragments());
        while (!all.isEmpty()) {
            androidx.fragment.app.Fragment f = all.pop();
            // Only a confirmation whose view exists can be tapped.
            if (f instanceof com.sellalia.common.view.OrderConfirmDialog && f.getView() != null) {
                return f;
            }
            all.addAll(f.getChildFragmentManager().getFragments());
        }
        // null when no confirmation is shown yet, which keeps confirm waiting.
        return null;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Picks a date on the date screen's picker for the start or end field. */
    static void pickDate(Activity activity, int field, int year, int month, int day) {
        // A tap on the start or end field opens the picker as a popup.
        activity.findViewById(field).performClick();
        // The picker is the last popup window the app showed.
        PopupWindow picker = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = picker.getContentView();
        ((com.sellalia.common.view.wheel.views.WheelView) content.findViewById(R.id.wh_year)).setCurrentItem(year - 1970);
        ((com.sellalia.common.view.wheel.views.WheelView) content.findViewById(R.id.wh_month)).setCurrentItem(month - 1);
        ((com.sellalia.common.view.wheel.views.WheelView) content.findViewById(R.id.wh_day)).setCurrentItem(day - 1);
        // The select button applies the three wheels to the field.
        content.findViewById(R.id.btn_select).performClick();
    }

    static String cellTexts(LinearLayout cells, int count) {
        StringBuilder text = new StringBuilder();
        // Joins the first count cells with single spaces; the first cell has no leading space.
        for (int i = 0; i < count; i++) {
            text.append(i == 0 ? "" : " ").append(((TextView) cells.getChildAt(i)).getText());
        }
        return text.toString();
    }

    /** The text of the message dialog shown last (DialogUtils: its title, or else its message). */
    static String dialogText() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // null when no dialog is shown yet, or when the last dialog does not use the app's message
        // layout.
        if (dialog == null || dialog.findViewById(R.id.tv_toast_title) == null) {
            return null;
        }
        String title = ((TextView) dialog.findViewById(R.id.tv_toast_title)).getText().toString();
        // An empty title means the dialog shows only its message.
        return title.isEmpty() ? ((TextView) dialog.findViewById(R.id.tv_toast_message)).getText().toString() : title;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
