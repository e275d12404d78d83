/*
 * Robolectric tests open the settings screens, the more menu and the home screen's web pages, some
 * after a full start against the servers and some directly. Every screen is opened through open,
 * which checks that the intent targets the expected activity, runs it to resumed, drains the main
 * looper and records the controller for closeScreens to destroy after the test. startApp closes
 * connections 1 and 2 and then runs the splash to reach the main screen. mineRow and tapRow follow
 * list rows by their visible names and return the intent each tap starts. Tests that change shared
 * state, a skin or a stored phone, undo it in finally blocks.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.SplashActivity;
import com.sellalia.hq.activity.EducationActivity;
import com.sellalia.hq.activity.WebViewActivity;
import com.sellalia.main._new.activity.QLMainActivity;
import com.sellalia.main.activity.AboutUsActivity;
import com.sellalia.main.activity.ConnectServerActivity;
import com.sellalia.main.activity.ExplainActivity;
import com.sellalia.main.activity.SelectServerActivity;
import com.sellalia.main.activity.SettingActivity;
import com.sellalia.main.activity.ShareActivity;
import com.sellalia.main.activity.ShowAssociationPhoneActivity;
import com.sellalia.main.activity.SkinChangActivity;
import com.sellalia.main.activity.WriteOffOrModifyAssociatePhoneActivity;
import com.sellalia.moni.activity.MoNiWebActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.net.ConnectionManager;
import standin.Await;
import standin.StandInServers;

/**
 * The 我的 tab's screens with the app started against the servers (connected servers, server
 * choice, phone), the more menu of the broker whose main screen shows it, and the web pages that
 * the home screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Static, so the servers are started once for the class and stopped after its last test.
     */
    private static StandInServers servers;
    /**
     * JUnit builds a new instance for each test, so this list starts empty each time and holds
     * only that test's screens.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @BeforeClass
    public static void startServers() {
        servers = StandInServers.start();
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    @After
    public void closeScreens() {
        // Each screen opened during the test is destroyed, including when the test failed partway.
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
    }

    /**
     * Asserting the component first makes a wrong navigation fail here, naming both classes,
     * instead of opening a screen from the wrong intent. setup drives the activity to resumed, and
     * idling the main looper then runs the work it posted.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        screens.add(controller);
        T screen = controller.setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * Consumes the intent, so each call returns only starts made since the last one.
     */
    private static Intent next(Activity from) {
        return Shadows.shadowOf(from).getNextStartedActivity();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns the last URL handed to the WebView as recorded by Robolectric's shadow; nothing is
     * fetched.
     */
    private static String loaded(Activity screen, int webViewId) {
        return Shadows.shadowOf((WebView) screen.findViewById(webViewId)).getLastLoadedUrl();
    }

    /** The main screen reached from the splash, certified and logged in to the quote server. */
    private QLMainActivity startApp() {
        // Storage permissions are granted before the splash starts.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A new process: no certification or quote link left from before.
        ConnectionManager.getInstance().closeConnection(1);
        ConnectionManager.getInstance().closeConnection(2);
        // Both links must report closed before the splash starts, so a connection seen later was
        // opened by this start.
        Await.until("no links from before", 5000, () -> !ConnectionManager.getInstance().isConnected(1)
                && !ConnectionManager.getInstance().isConnected(2));
        Await.pause(Duration.ofMillis(300));
        SplashActivity splash = open(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // The splash hands off by starting the main screen; peeking leaves that intent for next to
        // consume below.
        Await.until("the main screen", 9000, () -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        return open(QLMainActivity.class, next(splash));
    }

    /**
     * Builds each row's view afresh just to read its tv_name and compares it for exact equality;
     * rows without that view are skipped. The matching position is clicked with a null view, and
     * the intent started is returned. If no row matches, an AssertionError names the row.
     */
    private static Intent tapRow(Activity screen, int listId, String row) {
        ListView list = screen.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.tv_name);
            if (name != null && row.equals(name.getText().toString())) {
                list.performItemClick(null, i, i);
                return next(screen);
            }
        }
        throw new AssertionError("no row " + row);
    }

    /**
     * Checking the fifth bottom tab and idling the looper brings up that tab's settings list, so
     * lv_setting can then be searched.
     */
    private static Intent mineRow(QLMainActivity main, String row) {
        ((RadioButton) ((RadioGroup) main.findViewById(R.id.rl_btm)).getChildAt(4)).setChecked(true);
        ShadowLooper.idleMainLooper();
        return tapRow(main, R.id.lv_setting, row);
    }

    /**
     * Depth-first pre-order search that returns the first view of the type, the root itself
     * included, or null if none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view whose text starts with the given words. */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void connectedServersShownAndChosenQuoteServerKept() {
        QLMainActivity main = startApp();
        ConnectServerActivity connected = open(ConnectServerActivity.class, mineRow(main, "当前连接服务器"));
        // The row's text carries the port the quote server was started on, so it is built from
        // servers.quotes.port().
        assertEquals("行情\n127.0.0.1 端口: " + servers.quotes.port() + " 行情服务器", text(connected, R.id.tv_hq));
        // Only the quote link is listed after start-up; the option link's row is hidden.
        assertEquals(View.GONE, connected.findViewById(R.id.tv_qq).getVisibility());

        SelectServerActivity select = open(SelectServerActivity.class, mineRow(main, "服务器默认选择"));
        TextView quoteChoice = select.findViewById(R.id.tv_hq_address);
        quoteChoice.performClick();
        // Tapping the quote choice opens a dialog, and its list is found by type inside the
        // dialog's window.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView choices = find(dialog.getWindow().getDecorView(), ListView.class);
        assertEquals(2, choices.getAdapter().getCount());
        assertEquals("行情服务器", choices.getAdapter().getItem(1).toString());
        // Choosing item 1 must both relabel the choice and reconnect the quote link, which the
        // wait and the address check confirm.
        choices.performItemClick(null, 1, 1);
        assertEquals("行情服务器", quoteChoice.getText().toString());
        Await.until("the quote link on the chosen server", 9000, () -> ConnectionManager.getInstance().isConnected(2));
        assertEquals("127.0.0.1:" + servers.quotes.port(), ConnectionManager.getInstance().getHqConnection().getAddress());

        // A freshly opened screen shows the earlier choice, so the choice is kept beyond the
        // screen it was made on.
        select = open(SelectServerActivity.class, mineRow(main, "服务器默认选择"));
        assertEquals("行情服务器", text(select, R.id.tv_hq_address));
    }

    @Test
    public void blackSkinChangesTheColoursShown() {
        // Opened directly, with no start: this test needs no server connection.
        QLMainActivity main = open(QLMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), QLMainActivity.class));
        SkinChangActivity skin = open(SkinChangActivity.class, mineRow(main, "风格切换"));
        // The finally block puts the default skin back, so later screens see default colours even
        // if an assertion fails.
        try {
            find(skin.findViewById(R.id.iv_selected2).getRootView(), "黑色").performClick();
            assertEquals(View.VISIBLE, skin.findViewById(R.id.iv_selected2).getVisibility());
            AboutUsActivity about = open(AboutUsActivity.class, mineRow(main, "关于我们"));
            TextView line = (TextView) ((ViewGroup) about.findViewById(R.id.ll_content)).getChildAt(0);
            // With the black skin, the first line of the about screen is drawn opaque white (ARGB
            // 0xFFFFFFFF).
            assertEquals(0xFFFFFFFF, line.getCurrentTextColor());
        } finally {
            find(skin.findViewById(R.id.iv_selected).getRootView(), "默认").performClick();
        }
        AboutUsActivity about = open(AboutUsActivity.class, mineRow(main, "关于我们"));
        TextView line = (TextView) ((ViewGroup) about.findViewById(R.id.ll_content)).getChildAt(0);
        // After the default skin is back, the same line is drawn in 0xFF222222.
        assertEquals(0xFF222222, line.getCurrentTextColor());
    }

    @Test
    public void phoneScreenShowsTheBoundPhoneAndOpensItsChange() {
        QLMainActivity main = startApp();
        ShowAssociationPhoneActivity phone = open(ShowAssociationPhoneActivity.class, mineRow(main, "修改/注销手机号"));
        // With no phone stored, the screen has no view with this id at all, so findViewById
        // returns null.
        assertEquals(null, phone.findViewById(R.id.tvAssociatedPhone));

        // The phone is stored before the screen is opened again, and removed in finally so later
        // tests start without one.
        QlMobileApp.getInstance().spUtils.putString("phone", "13812345678");
        try {
            phone = open(ShowAssociationPhoneActivity.class, mineRow(main, "修改/注销手机号"));
            // Only the first three and last four digits show: 13812345678 becomes 138****5678.
            assertEquals("138****5678", text(phone, R.id.tvAssociatedPhone));
            phone.findViewById(R.id.btnModify).performClick();
            Intent change = next(phone);
            assertEquals(WriteOffOrModifyAssociatePhoneActivity.class.getName(), change.getComponent().getClassName());
            // getIntExtra falls back to 0, so reading 2 proves the extra was set.
            assertEquals(2, change.getIntExtra("fragmentIndex", 0));
        } finally {
            QlMobileApp.getInstance().spUtils.removeKey("phone");
        }
    }

    /** The more menu is the main screen's fifth tab for broker 61; it is shown here the same way. */
    @Test
    public void moreMenuOpensEducationShareAndSettings() {
        QLMainActivity main = open(QLMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), QLMainActivity.class));
        // commitNow attaches the fragment synchronously, so its lv_more list can be searched on
        // the next line.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, new MoreFragment()).commitNow();

        EducationActivity education = open(EducationActivity.class, tapRow(main, R.id.lv_more, "投资者教育"));
        assertEquals("投资者教育", text(education, R.id.tv_title));
        ShareActivity share = open(ShareActivity.class, tapRow(main, R.id.lv_more, "二维码分享"));
        assertEquals("二维码分享", text(share, R.id.tv_title));
        SettingActivity settings = open(SettingActivity.class, tapRow(main, R.id.lv_more, "设置"));
        assertEquals("系统设置", text(settings, R.id.tv_title));
        // Opened from the more menu, the settings screen shows a back control.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tv_back).getVisibility());
        // The settings list inside it opens the connected-servers screen, like the 我的 tab's row.
        assertEquals(ConnectServerActivity.class.getName(),
                tapRow(settings, R.id.lv_setting, "当前连接服务器").getComponent().getClassName());
    }

    @Test
    public void homePagesLoadTheirUrls() {
        QLMainActivity main = open(QLMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), QLMainActivity.class));
        // The banner pager sits inside view_video; tapping its first page opens the explain
        // screen.
        ViewPager banners = main.findViewById(R.id.view_video).findViewById(R.id.viewPager);
        banners.getChildAt(0).performClick();
        ExplainActivity explain = open(ExplainActivity.class, next(main));
        assertEquals("期权入门", text(explain, R.id.tv_title));
        assertEquals("http://127.0.0.1:18007/explain/1", loaded(explain, R.id.ql_webview));

        // The menu pager holds one page per child, and the first GridView of each page is
        // collected so an entry can be found on any page.
        List<GridView> grids = new ArrayList<>();
        View menus = main.findViewById(R.id.view_menu);
        for (int i = 0; i < ((ViewGroup) menus.findViewById(R.id.viewPager)).getChildCount(); i++) {
            grids.add(find(((ViewGroup) menus.findViewById(R.id.viewPager)).getChildAt(i), GridView.class));
        }
        // entries and urls are parallel arrays: each label's tap must load the URL at the same
        // index.
        String[] entries = {"历史行情", "玩赚期权", "投资学堂", "我要开户"};
        String[] urls = {"http://127.0.0.1:18007/history/", "https://sso.broker.example:8000/#/sso?webtype=0",
                "https://sso.broker.example:8000/#/sso?webtype=1", "https://sso.broker.example:8000/#/sso?webtype=2"};
        for (int e = 0; e < entries.length; e++) {
            Intent page = null;
            for (GridView grid : grids) {
                // The page == null condition stops the scan after the first match, so each entry
                // is tapped once.
                for (int i = 0; i < grid.getAdapter().getCount() && page == null; i++) {
                    TextView label = grid.getAdapter().getView(i, null, grid).findViewById(R.id.tv_label);
                    if (entries[e].equals(label.getText().toString())) {
                        grid.performItemClick(null, i, i);
                        page = next(main);
                    }
                }
            }
            // The first entry opens WebViewActivity; the others open MoNiWebActivity.
            if (e == 0) {
                WebViewActivity history = open(WebViewActivity.class, page);
                assertEquals(urls[e], loaded(history, R.id.webview));
                // the remote page with the app's script bridge reads no files
                assertFalse(((WebView) history.findViewById(R.id.webview)).getSettings().getAllowFileAccess());
            } else {
                MoNiWebActivity web = open(MoNiWebActivity.class, page);
                // The entry's label is the failure message, naming which page loaded the wrong
                // URL.
                assertEquals(entries[e], urls[e], loaded(web, R.id.webview));
                // Each of these pages must show some title.
                assertTrue(text(web, R.id.tv_title).length() > 0);
            }
        }
    }
}
