/*
 * Checks that a two-leg strategy handed over by the simulation web page becomes one order whose
 * legs both reach the option trade server. The test logs in and opens MoNiWebActivity. It feeds
 * the page's WebViewClient a hueyueinfo: link carrying URL-encoded JSON built by leg, then starts
 * the StrategyOrderActivity that the client launched. After the margin is shown it confirms
 * through the orderConfirmDialog fragment and reads the resulting positions from the server's
 * ledger. stopServers logs out before stopping the servers.
 */
package com.sellalia.moni.order;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.datong.fz.R;
import com.sellalia.moni.activity.MoNiWebActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.URLEncoder;
import java.util.Locale;

import standin.Await;
import standin.Instruments;
import standin.OptionLedger;
import standin.OptionLogin;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class StrategyOrderActivityTest {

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
     * Builds one leg as the page sends it: side, code, the name from Instruments, and the price
     * with four decimals in the US locale. Its fixed count of "2" is why each position is later
     * expected to hold 2.
     */
    private static String leg(String side, String code, double price) {
        return String.format(Locale.US, "{\"optionsBSType\":\"%s\",\"optionsCode\":\"%s\",\"optionsName\":\"%s\","
                + "\"optionsTradePrice\":\"%.4f\",\"optionsTradeCount\":\"2\",\"optionsTradeMarket\":\"1\","
                + "\"optionsCovered\":\"0\",\"optionsKPCType\":\"1\",\"optionsFOKIndex\":0,\"optionsPriceType\":\"1\"}",
                side, code, Instruments.get(code).name, price);
    }

    private static DialogFragment confirm(StrategyOrderActivity order) {
        Fragment f = order.getSupportFragmentManager().findFragmentByTag("orderConfirmDialog");
        // A fragment found by the tag but without a dialog yet also yields null, which the waits
        // treat as not yet shown.
        return f != null && ((DialogFragment) f).getDialog() != null ? (DialogFragment) f : null;
    }

    @Test
    public void strategyFromTheSimulationPageOrdersItsLegsTogether() throws Exception {
        OptionLogin.loggedIn("880001", "123456");
        Intent page = new Intent(RuntimeEnvironment.getApplication(), MoNiWebActivity.class).putExtra("webtype", "0");
        MoNiWebActivity web = OptionLogin.start(MoNiWebActivity.class, page);
        WebView view = web.findViewById(R.id.webview);
        // The page's address carries the webtype extra from the intent as its query.
        assertEquals("https://sso.broker.example:8000/#/sso?webtype=0", Shadows.shadowOf(view).getLastLoadedUrl());

        // the page hands the chosen strategy (a bull call spread) to the app by its link
        String strategy = "{\"data\":[" + leg("买入", "10008003", Instruments.get("10008003").ask(1)) + ","
                + leg("卖出", "10008005", Instruments.get("10008005").bid(1)) + "]}";
        // Calling shouldOverrideUrlLoading directly plays the page's navigation; the client is
        // expected to start StrategyOrderActivity with the decoded legs.
        Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "hueyueinfo:" + URLEncoder.encode(strategy, "UTF-8"));
        Intent next = Shadows.shadowOf(web).getNextStartedActivity();
        StrategyOrderActivity order = OptionLogin.start(StrategyOrderActivity.class, next);
        TextView margin = order.findViewById(R.id.tv_bail);
        // The margin text starts at 0.00 and changes once the short leg's margin has been worked
        // out.
        Await.until("the short leg's margin", 5000, () -> !margin.getText().toString().startsWith("保证金：0.00"));

        order.findViewById(R.id.btn_order).performClick();
        Await.until("the confirmation", 2000, () -> confirm(order) != null);
        confirm(order).getDialog().findViewById(R.id.btn_confirm).performClick();
        // The order number in the result dialog shows the legs were accepted; the ledger check
        // below then waits for both fills.
        Await.until("both legs sent", 5000, () -> OptionLogin.dialogText().contains("委托编号:"));
        OptionLedger.Account account = servers.optionTrade.ledger.accounts.get("880001");
        // Each leg is priced at the first ask or bid, so the buy opens a long position and the
        // sell a short one.
        Await.until("both legs filled", 3000, () -> account.position("10008005", OptionLedger.SHORT) != null
                && account.position("10008003", OptionLedger.LONG) != null);
        assertEquals(2, account.position("10008003", OptionLedger.LONG).quantity);
        assertEquals(2, account.position("10008005", OptionLedger.SHORT).quantity);
    }
}
