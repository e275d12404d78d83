/*
 * Drives the combination hedging flow from the home menu under Robolectric against servers started
 * once per class. positions() logs in to options, goes through the stock login screens only if the
 * app's stock login flag is still unset, then opens the positions screen. settings() selects the
 * first position on that screen, and the trade helpers continue from the settings to a put or call
 * trade screen. The option ledger's orders accumulate across tests, so tests count orders before
 * and after placing one. A test that edits the stock ledger restores it in a finally block.
 */
package com.sellalia.zhdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.ui.datong.login.DaTongLoginForGPActivity;
import com.sellalia.zhdc.ui.activity.ZhdcSettingActivity;
import com.sellalia.zhdc.ui.activity.ZhdcStructureZuHeActivity;
import com.sellalia.zhdc.ui.activity.ZhdcTradeKTActivity;
import com.sellalia.zhdc.ui.activity.ZhdcTradeRenGuActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.Await;
import standin.OptionLedger;
import standin.OptionLogin;
import standin.Screens;
import standin.StandInServers;

/** Combination hedging from the home menu's 组合对冲: stock positions, the settings, the hedge order. */
@RunWith(RobolectricTestRunner.class)
public class HedgingTest {

    /**
     * Shared by every test and stopped once after the last one.
     */
    private static StandInServers servers;

    @BeforeClass
    public static void startServers() {
        servers = StandInServers.start();
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    /** From the home menu's 组合对冲 (logging in to stock trading first) to the settings, 601318 chosen. */
    private static ZhdcSettingActivity settings() throws Exception {
        ZhdcStructureZuHeActivity positions = positions();
        ListView list = positions.findViewById(R.id.listview);
        // getView with a null convert view builds a fresh row, so its check box can be clicked
        // without the list being laid out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("中国平安", OptionLogin.text(row.findViewById(R.id.tv_heyue_value)));
        row.findViewById(R.id.checkbox).performClick();
        positions.findViewById(R.id.btn_order).performClick();

        ZhdcSettingActivity setting = OptionLogin.next(positions, ZhdcSettingActivity.class);
        // The same market value as on the positions screen, shown here with three decimals.
        assertEquals("1046000.000", OptionLogin.text(setting.findViewById(R.id.tv_zhsz_value)));
        assertEquals("50ETF", OptionLogin.text(setting.findViewById(R.id.tv_bdsp_value)));
        return setting;
    }

    /** The positions screen of 组合对冲, logged in to stock trading, with its one position listed. */
    private static ZhdcStructureZuHeActivity positions() throws Exception {
        OptionLogin.loggedIn("880002", "654321");
        OptionLogin.awaitQuotes();
        QlMobileApp app = QlMobileApp.getInstance();
        // The flag lives on the app instance, so after an earlier test has logged in to stock
        // trading, the login screens are skipped.
        if (!app.isGpLogin) {
            Intent toLogin = Screens.menuIntent("组合对冲");
            // The menu entry routes through LoginForGPActivity before any stock login, which this
            // assertion pins down.
            assertEquals(LoginForGPActivity.class.getName(), toLogin.getComponent().getClassName());
            LoginForGPActivity router = OptionLogin.start(LoginForGPActivity.class, toLogin);
            DaTongLoginForGPActivity login = OptionLogin.next(router, DaTongLoginForGPActivity.class);
            OptionLogin.typeAndLogin(login.getWindow().getDecorView(), login, "880002", "654321");
            Await.until("the stock login", 10000, () -> app.isGpLogin);
        }
        // With the stock login done, the positions screen is started directly from the menu's
        // intent.
        ZhdcStructureZuHeActivity positions = OptionLogin.start(ZhdcStructureZuHeActivity.class,
                Screens.menuIntent("组合对冲"));
        ListView list = positions.findViewById(R.id.listview);
        Await.until("the stock positions", 10000, () -> list.getAdapter().getCount() == 1);
        // 5000 cash + 20000 x 52.30; profit 20000 x 2.30
        assertEquals("1051000.00", OptionLogin.text(positions.findViewById(R.id.tv_assets_value)));
        // Market value: 20000 x 52.30 = 1046000.
        assertEquals("1046000.00", OptionLogin.text(positions.findViewById(R.id.tv_sz_value)));
        // Profit: 20000 x 2.30 = 46000.
        assertEquals("46000.00", OptionLogin.text(positions.findViewById(R.id.tv_yk_value)));
        return positions;
    }

    @Test
    public void selectAllCheckedThenUncheckedHedgesNothing() throws Exception {
        ZhdcStructureZuHeActivity positions = positions();
        ViewGroup screen = (ViewGroup) positions.findViewById(R.id.btn_order).getParent();
        // The select-all view is taken as the sibling just before the order button in their shared
        // parent.
        View selectAll = screen.getChildAt(screen.indexOfChild(positions.findViewById(R.id.btn_order)) - 1);
        // Drains activities started so far, so the final check sees only what the order button
        // starts.
        while (Shadows.shadowOf(positions).getNextStartedActivity() != null) { } // e.g. a permission request
        // Two clicks tick and then untick select-all, leaving no stock chosen.
        selectAll.performClick();
        selectAll.performClick();
        positions.findViewById(R.id.btn_order).performClick();
        // With nothing chosen, the order button starts no screen.
        assertNull(Shadows.shadowOf(positions).getNextStartedActivity());
    }

    @Test
    public void aSoldOutStockLeavesTheListOnTheNextRefresh() throws Exception {
        ZhdcStructureZuHeActivity positions = positions();
        standin.StockLedger.Holding holding = servers.stockTrade.ledger.account("880002").holdings.get("601318");
        long shares = holding.shares;
        // Zero shares makes the next position reply leave the stock out.
        holding.shares = 0;
        try {
            // The screen asks again every 10 seconds; the answer has no rows.
            ListView list = positions.findViewById(R.id.listview);
            // Fifteen seconds allows for one 10-second refresh plus the reply.
            Await.until("the list without it", 15000, () -> list.getAdapter().getCount() == 0);
        } finally {
            // Restored because the ledger is shared, and later tests expect the one position.
            holding.shares = shares;
        }
    }

    /** The settings with 认沽 (buying puts) checked, then its trade screen. */
    private static ZhdcTradeRenGuActivity putTrade() throws Exception {
        ZhdcSettingActivity setting = settings();
        // Ticking cb_rg before the settings button leads to the put trade screen.
        setting.findViewById(R.id.cb_rg).performClick();
        setting.findViewById(R.id.btn_click_dc_settings).performClick();
        return OptionLogin.next(setting, ZhdcTradeRenGuActivity.class);
    }

    /** The beta shown from [145,71], then the first strike of the board picked by its check box. */
    private static void pickFirstStrike(Activity trade, int board, int box) {
        TextView beta = trade.findViewById(R.id.tv_beta_value);
        // The beta text is empty until it has been computed, so the wait is for any text at all.
        Await.until("the beta from [145,71]", 10000, () -> beta.getText().length() > 0);
        // The adjusted beta of 601318 against 510050 over a month of daily bars, times its share (all of it).
        assertEquals("0.34332", beta.getText().toString());
        ListView strikes = trade.findViewById(board);
        Await.until("the option board", 10000, () -> strikes.getAdapter().getCount() > 0);
        // Clicking the first row's box selects its strike, which sets the quantity the screen
        // shows.
        strikes.getAdapter().getView(0, null, strikes).findViewById(box).performClick();
    }

    @Test
    public void buyingPutsHedgesTheChosenStocks() throws Exception {
        ZhdcTradeRenGuActivity trade = putTrade();
        pickFirstStrike(trade, R.id.lv_left_content, R.id.cb_rg_click_buy);
        // 1046000 / (strike 2.900 x the contract unit 10000) x beta x 0.75 (对冲数量 一手)
        assertEquals("9", OptionLogin.text(trade.findViewById(R.id.tv_zhangshu)));
        // The quantity of 9 above comes from 1046000 / 29000 = 36.07, x 0.34332 = 12.38, x 0.75 =
        // 9.29. The order count is taken here so the new order can be found by index.
        OptionLedger.Account account = servers.optionTrade.ledger.accounts.get("880002");
        int before = account.orders.size();
        trade.findViewById(R.id.btn_click_order).performClick();
        // Placing the order takes two dialogs: a confirmation showing the quantity, then a reply
        // carrying the entrust number.
        Await.until("the order confirmation", 5000, () -> OptionLogin.dialogText().contains("委托数量: 9"));
        OptionLogin.dialog().findViewById(R.id.btn_confirm).performClick();
        Await.until("the entrust number", 9000, () -> OptionLogin.dialogText().contains("委托编号为:"));
        // One order: buy to open 9 of the first strike's put, 50ETF沽12月2900.
        assertEquals(before + 1, account.orders.size());
        OptionLedger.Order placed = account.orders.get(before);
        // The fields are joined into one string so that a failure shows all four at once.
        assertEquals("10008002 1 1 9", placed.code + " " + placed.side + " " + placed.openClose + " " + placed.quantity);
        assertTrue(OptionLogin.dialogText().contains("委托编号为:" + placed.entrustNo));
    }

    /** Each price row of the put board has one cell per column title. */
    @Test
    public void priceRowsHaveOneCellPerTitle() throws Exception {
        ZhdcTradeRenGuActivity trade = putTrade();
        ListView prices = trade.findViewById(R.id.lv_right_content);
        Await.until("the option board", 10000, () -> prices.getAdapter().getCount() > 0);
        // The titles sit in the first child of the horizontal scroll view, which is compared cell
        // for cell with a freshly built row.
        ViewGroup titles = (ViewGroup) ((ViewGroup) trade.findViewById(R.id.hsv_right_label)).getChildAt(0);
        ViewGroup cells = prices.getAdapter().getView(0, null, prices).findViewById(R.id.llyt_add_view);
        assertEquals(titles.getChildCount(), cells.getChildCount());
    }

    @Test
    public void sellingCallsPastTheMarginShowsTheRejection() throws Exception {
        ZhdcSettingActivity setting = settings();
        // Ticking cb_kt leads to the call trade screen, whose board is the centre list with a sell
        // box per row.
        setting.findViewById(R.id.cb_kt).performClick();
        setting.findViewById(R.id.btn_click_dc_settings).performClick();
        ZhdcTradeKTActivity trade = OptionLogin.next(setting, ZhdcTradeKTActivity.class);
        pickFirstStrike(trade, R.id.lv_centre_content, R.id.cb_click_sell);
        assertEquals("9", OptionLogin.text(trade.findViewById(R.id.tv_sell_zhangshu)));
        assertEquals("9", OptionLogin.text(trade.findViewById(R.id.tv_buy_zhangshu)));
        OptionLedger.Account account = servers.optionTrade.ledger.accounts.get("880002");
        int before = account.orders.size();
        trade.findViewById(R.id.btn_click_order).performClick();
        Await.until("the order confirmation", 5000, () -> OptionLogin.dialogText().contains("委托数量: 9"));
        OptionLogin.dialog().findViewById(R.id.btn_confirm).performClick();
        // The wait ends on the first dialog text without "委托", which leaves out the confirmation
        // and the entrust number reply.
        Await.until("the rejection", 9000, () -> !OptionLogin.dialogText().isEmpty()
                && !OptionLogin.dialogText().contains("委托"));
        // The put is bought; selling 9 calls to open needs more margin than the account has.
        assertTrue(OptionLogin.dialogText().contains("可用资金不足"));
        // Only the put order is recorded; the rejected call sale adds none.
        assertEquals(before + 1, account.orders.size());
        assertEquals("10008002 1", account.orders.get(before).code + " " + account.orders.get(before).side);
    }
}
