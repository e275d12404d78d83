/*
 * Drives the futures login and order screens under Robolectric against local trade servers that
 * are started once for the whole class. Each activity a test opens goes through start, which
 * records its controller in SHOWN so closeLink can take it down after the test and close the app's
 * futures connection. Helpers type into fields, find buttons by their text, read the latest
 * message dialog and flatten query-tab rows to strings for the asserts. Server replies arrive
 * asynchronously, so every check waits through Await.until with a timeout before asserting.
 */
package com.sellalia.futures.trade.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.Await;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class FuturesTradeTest {

    /**
     * Shared by all tests in the class: set before the first test runs and stopped after the last
     * one.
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

    /**
     * Static so it outlives each test instance; it holds the controllers in the order start
     * created them until closeLink empties it.
     */
    private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> SHOWN =
            new java.util.ArrayList<>();

    /** The screens of the test closed, as when the user leaves them, and the link with them. */
    @After
    public void closeLink() {
        // Each screen is paused, then stopped, then destroyed, the same order an activity goes
        // through when the user leaves it.
        for (org.robolectric.android.controller.ActivityController<?> shown : SHOWN) {
            shown.pause().stop().destroy();
        }
        SHOWN.clear();
        // The connection object exists only once something has tried to connect, so a test that
        // never logged in leaves it null.
        if (QlMobileApp.getInstance().mTradeqhNet != null) {
            QlMobileApp.getInstance().mTradeqhNet.closeConnect();
        }
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start and resume, so its views are laid out
        // before the caller touches them.
        org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        SHOWN.add(controller);
        return controller.get();
    }

    /** The login screen as the home menu's 期货交易 entry opens it, filled in and sent. */
    static QLFuturesLoginActivity login(String account, String password) {
        // An empty Intent, with no extras, is all the login screen gets here.
        QLFuturesLoginActivity login = start(QLFuturesLoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.et_user)).setText(account);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(password);
        // If no button carries exactly this text, button returns null and performClick throws,
        // failing the test.
        button(login.getWindow().getDecorView(), "登录").performClick();
        return login;
    }

    /**
     * Searches depth first in child order and returns the first Button whose text equals the given
     * string exactly; it returns null when none matches.
     */
    static View button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text of the message dialog shown last (DialogUtils: its title, or else its message). */
    static String dialogText() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A null result means either no dialog has been shown or the latest one lacks
        // tv_toast_title, so it is not the app's message dialog.
        if (dialog == null || dialog.findViewById(R.id.tv_toast_title) == null) {
            return null;
        }
        String title = ((TextView) dialog.findViewById(R.id.tv_toast_title)).getText().toString();
        // An empty title falls back to the message, so a dialog with title "" and message "交易密码错误"
        // yields "交易密码错误".
        return title.isEmpty() ? ((TextView) dialog.findViewById(R.id.tv_toast_message)).getText().toString() : title;
    }

    @Test
    public void loginThenAnOrderShowsInTheQueryPages() {
        QLFuturesLoginActivity login = login("900001", "888888");
        // peekNextStartedActivity only looks and does not consume; the getNext call below then
        // takes the intent.
        Await.until("the futures main screen", 15000, () -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(QLFuturesMainActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric does not launch the started activity itself, so the main screen is built
        // from the intent the login screen sent.
        Activity main = start(QLFuturesMainActivity.class, next);
        // tv_money1 showing the contract code is taken as the sign that the contract list has
        // arrived.
        Await.until("the contracts", 5000, () -> "IF2612".equals(((TextView) main.findViewById(R.id.tv_money1)).getText().toString()));
        // Through the best ask (3950.2) it fills there; below it, it rests.
        order(main, "3951.0");
        // String.valueOf turns a null dialog text into "null", so the condition is simply false
        // until a dialog exists and never throws.
        Await.until("the order reply", 5000, () -> String.valueOf(dialogText()).startsWith("委托成功,委托编号:"));
        order(main, "3940.0");
        // The regex requires the whole text to be a reply with a number, and the end check rejects
        // any reply whose number ends in 50001, so a dialog carrying that number cannot satisfy
        // this wait.
        Await.until("the second reply", 5000, () -> String.valueOf(dialogText()).matches("委托成功,委托编号:\\d+")
                && !dialogText().endsWith("50001"));

        // The tabs used below are index 0 for positions, 1 for resting orders, 2 for the day's
        // orders and 3 for fills.
        RadioGroup tabs = main.findViewById(R.id.rl_tab);
        ((RadioButton) tabs.getChildAt(2)).setChecked(true);
        // Only the row count is awaited; the exact text is asserted afterwards, so a mismatch
        // fails with both strings shown.
        Await.until("the day's orders", 5000, () -> rows(main, 2).size() == 2);
        assertEquals("[IF2612 沪深300股指2612 买开 3951.0 1 已成, IF2612 沪深300股指2612 买开 3940.0 1 已报]",
                rows(main, 2).toString());
        ((RadioButton) tabs.getChildAt(1)).setChecked(true);
        Await.until("the resting order", 5000, () -> rows(main, 1).size() == 1);
        assertEquals("IF2612 沪深300股指2612 买开 3940.0 1 已报", rows(main, 1).get(0));
        ((RadioButton) tabs.getChildAt(3)).setChecked(true);
        Await.until("the fill", 5000, () -> rows(main, 3).size() == 1);
        assertEquals("IF2612 沪深300股指2612 买开 3950.2 1 已成", rows(main, 3).get(0));
        ((RadioButton) tabs.getChildAt(0)).setChecked(true);
        // The positions tab is read from its own ListView by cell ids, not through rows(), which
        // only covers the query tabs.
        ListView positions = main.findViewById(R.id.listview);
        Await.until("the position", 5000, () -> positions.getAdapter().getCount() == 1);
        // Passing a null convertView makes the adapter inflate and fill a fresh row view.
        View row = positions.getAdapter().getView(0, null, positions);
        assertEquals("IF2612 多 1 3950.2", text(row, R.id.tv_filed1) + " " + text(row, R.id.tv_filed3) + " "
                + text(row, R.id.tv_filed4) + " " + text(row, R.id.tv_filed5));
    }

    /**
     * Enters the contract code, the price and a quantity of 1, then taps buy-open; it does not
     * wait for any reply.
     */
    static void order(Activity main, String price) {
        ((EditText) main.findViewById(R.id.et_code)).setText("IF2612");
        ((EditText) main.findViewById(R.id.et_price)).setText(price);
        ((EditText) main.findViewById(R.id.et_hand)).setText("1");
        main.findViewById(R.id.btn_buyOpen).performClick();
    }

    static String text(View row, int id) {
        // Throws if the row has no view with this id or that view is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The rows of the order entry's query tab, each its cells joined by spaces. */
    static java.util.List<String> rows(Activity main, int tab) {
        // The order entry fragment sits in fl_container, and its child fragments are the
        // HoldingTabFragment pages.
        androidx.fragment.app.Fragment entry = ((androidx.fragment.app.FragmentActivity) main)
                .getSupportFragmentManager().findFragmentById(R.id.fl_container);
        // Pages are matched on their holding_type argument, which is one less than the tab index:
        // tab 2 selects holding_type 1, and tab 0 would look for -1.
        androidx.fragment.app.Fragment page = entry.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof app.order.ui.TabFragmentFactory.HoldingTabFragment
                        && f.getArguments().getInt("holding_type") == tab - 1).findFirst().orElse(null);
        java.util.List<String> rows = new java.util.ArrayList<>();
        // A page that does not exist yet, or has no view yet, gives an empty list, which the
        // callers' size waits keep polling past.
        if (page == null || page.getView() == null) {
            return rows;
        }
        ListView list = page.getView().findViewById(R.id.lv_query);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each cell in ll_group is cast to TextView, so a row holding any other kind of child
            // view throws here.
            ViewGroup cells = list.getAdapter().getView(i, null, list).findViewById(R.id.ll_group);
            StringBuilder line = new StringBuilder();
            for (int c = 0; c < cells.getChildCount(); c++) {
                // A space goes before every cell except the first, so cells "IF2612" and "买开"
                // become "IF2612 买开".
                line.append(c == 0 ? "" : " ").append(((TextView) cells.getChildAt(c)).getText());
            }
            rows.add(line.toString());
        }
        return rows;
    }

    @Test
    public void serverGoneShowsTheConnectError() throws Exception {
        // The port is saved so that the finally block can restart the futures server on the same
        // port for the tests that follow.
        int port = servers.futures.port();
        servers.futures.stop();
        try {
            login("900001", "888888");
            // With nothing listening on the port, the connect attempt fails and the app's
            // connect-error dialog is expected.
            Await.until("the connect error", 10000, () -> "连接服务器失败,请稍后重试".equals(dialogText()));
        } finally {
            servers.futures.start(port);
        }
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        // The connection succeeds and the server rejects the password, so the dialog must show the
        // server's own error text.
        login("900001", "000000");
        Await.until("the error", 15000, () -> "交易密码错误".equals(dialogText()));
    }
}
