package com.sellalia.zhdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.ui.datong.login.DaTongLoginForGPActivity;
import com.sellalia.zhdc.ui.activity.ZhdcSettingActivity;
import com.sellalia.zhdc.ui.activity.ZhdcStructureZuHeActivity;
import com.sellalia.zhdc.ui.activity.ZhdcTradeKTActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Await;
import standin.OptionLogin;
import standin.Screens;
import standin.StandInServers;

/** Combination hedging from the home menu's 组合对冲: stock positions, the settings, the hedge order. */
@RunWith(RobolectricTestRunner.class)
public class HedgingTest {

    private static StandInServers servers;

    @BeforeClass
    public static void startServers() {
        servers = StandInServers.start();
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    @Test
    public void hedgeHeldStocksWithOptions() throws Exception {
        OptionLogin.loggedIn("880001", "123456");
        OptionLogin.awaitQuotes();
        QlMobileApp app = QlMobileApp.getInstance();
        // 组合对冲 asks for the stock login first.
        Intent toLogin = Screens.menuIntent("组合对冲");
        assertEquals(LoginForGPActivity.class.getName(), toLogin.getComponent().getClassName());
        LoginForGPActivity router = OptionLogin.start(LoginForGPActivity.class, toLogin);
        DaTongLoginForGPActivity login = OptionLogin.next(router, DaTongLoginForGPActivity.class);
        OptionLogin.typeAndLogin(login.getWindow().getDecorView(), login, "880001", "123456");
        Await.until("the stock login", 10000, () -> app.isGpLogin);

        ZhdcStructureZuHeActivity positions = OptionLogin.start(ZhdcStructureZuHeActivity.class,
                Screens.menuIntent("组合对冲"));
        ListView list = positions.findViewById(R.id.listview);
        Await.until("the stock positions", 10000, () -> list.getAdapter().getCount() == 2);
        // 100000 cash + 1000 x 10.26 + 500 x 11.98; profit 1000 x 0.46 - 500 x 0.52
        assertEquals("116250.00", OptionLogin.text(positions.findViewById(R.id.tv_assets_value)));
        assertEquals("16250.00", OptionLogin.text(positions.findViewById(R.id.tv_sz_value)));
        assertEquals("200.00", OptionLogin.text(positions.findViewById(R.id.tv_yk_value)));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("浦发银行", OptionLogin.text(row.findViewById(R.id.tv_heyue_value)));
        row.findViewById(R.id.checkbox).performClick();
        positions.findViewById(R.id.btn_order).performClick();

        ZhdcSettingActivity setting = OptionLogin.next(positions, ZhdcSettingActivity.class);
        assertEquals("10260.000", OptionLogin.text(setting.findViewById(R.id.tv_zhsz_value)));
        assertEquals("50ETF", OptionLogin.text(setting.findViewById(R.id.tv_bdsp_value)));
        setting.findViewById(R.id.cb_kt).performClick();
        setting.findViewById(R.id.btn_click_dc_settings).performClick();

        ZhdcTradeKTActivity trade = OptionLogin.next(setting, ZhdcTradeKTActivity.class);
        TextView beta = trade.findViewById(R.id.tv_beta_value);
        Await.until("the beta from [145,71]", 10000, () -> beta.getText().length() > 0);
        System.out.println("BETA " + beta.getText());
        ListView calls = trade.findViewById(R.id.lv_left_content);
        Await.until("the option board", 10000, () -> calls.getAdapter().getCount() > 0);
        View board = calls.getAdapter().getView(0, null, calls);
        board.findViewById(R.id.cb_click_sell).performClick();
        System.out.println("COUNTS " + OptionLogin.text(trade.findViewById(R.id.tv_sell_zhangshu)) + " / "
                + OptionLogin.text(trade.findViewById(R.id.tv_buy_zhangshu)));
        trade.findViewById(R.id.btn_click_order).performClick();
        Await.until("the order confirmation", 5000, () -> OptionLogin.dialog() != null);
        System.out.println("DIALOG " + OptionLogin.dialogText());
        assertTrue(false);
    }
}
