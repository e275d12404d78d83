/*
 * Robolectric tests drive the quote detail screen after the app's real start chain has run against
 * servers started once for the whole class. Before each test, loadMenu runs the splash until it
 * starts the next screen and the option menu has three entries. The single test then walks one
 * underlying's ticks, book, K-lines, K-line settings and landscape chart, and goes on to an option
 * reached from the T board and to a volatility index. Assertions read screen text through texts,
 * shown and clickText, which walk the view tree depth-first. Steps share the app singleton, its
 * preferences and the detail controller kept in a field, so their order matters.
 */
package app.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.SplashActivity;
import com.google.gson.Gson;
import com.sellalia.common.bean.KLineData;
import com.sellalia.common.bean.KLineInfo;
import com.sellalia.common.view.wheel.views.WheelView;
import com.sellalia.hq.activity.BDZSActivity;
import com.sellalia.hq.activity.KlingSetingActivity;
import com.sellalia.hq.activity.LandscapeActivity;
import com.sellalia.hq.activity.QQBDActivity;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.hq.activity.TxbjActivity;
import com.sellalia.utils.DateUtils;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.PreferenceHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.Await;
import standin.Screens;
import standin.StandInServers;

/** Quote detail of an underlying, of an option and of a volatility index: ticks, book, K-lines, order tab. */
@RunWith(RobolectricTestRunner.class)
public class QuoteDetailTest {

    private static StandInServers servers;

    @BeforeClass
    public static void startServers() {
        servers = StandInServers.start();
    }

    @AfterClass
    public static void stopServers() {
        // Shutdown is delegated to QuoteBoardsTest.stopAndForget, the same call WatchlistTest
        // makes.
        QuoteBoardsTest.stopAndForget(servers);
    }

    @Before
    public void loadMenu() {
        // Storage permissions are granted before the splash is built, so start-up runs with them
        // already allowed.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        QlMobileApp app = QlMobileApp.getInstance();
        // The start chain: certification, the quote login, then the option menu.
        app.mTMenu.menuList.clear();
        // The menu list was emptied just above, so the wait below for three entries can only be
        // met by the menu this start loads, not by one left from an earlier test.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash finishes its part by starting another activity; peekNextStartedActivity
        // checks for it without consuming the intent.
        Await.until("the main screen", 9000, () -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        Await.until("the option menu", 8000, () -> app.mTMenu.menuList.size() == 3);
    }

    /**
     * Appends, in depth-first pre-order, the text of every TextView with non-empty text, including
     * subclasses such as buttons. Blank views are skipped, so a tick row of three text views reads
     * as "[15:00:00, 2.962, 4000]" through List.toString. It returns the list it was given, so
     * callers can pass a fresh list inline.
     */
    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * Measures and lays out the whole window at a fixed 1080 by 1920 before reading texts. Laying
     * out makes list views create their row views as children, so rows that arrived from the
     * server since the last layout are included.
     */
    static List<String> shown(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return texts(root, new ArrayList<>());
    }

    /**
     * Kept so the test can pause and resume the same detail screen later, making it reread the
     * K-line settings.
     */
    private ActivityController<SubMainActivity> detailController;

    /**
     * Waits until the underlying grid holds its three entries, clicks the first, and builds the
     * detail screen from the intent the grid's screen started.
     */
    private Activity openUnderlyingDetail() {
        Activity qqbd = Robolectric.buildActivity(QQBDActivity.class).setup().get();
        Await.until("the underlyings", 15000, () -> {
            android.widget.GridView grid = qqbd.findViewById(R.id.grid_zs);
            return grid.getAdapter() != null && grid.getAdapter().getCount() == 3;
        });
        android.widget.GridView grid = qqbd.findViewById(R.id.grid_zs);
        // The click passes a freshly built row view with position 0 and id 0, as a user tap on the
        // first cell would.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // getNextStartedActivity consumes the intent, so the next call on this screen sees only
        // later starts.
        Intent next = Shadows.shadowOf(qqbd).getNextStartedActivity();
        detailController = Robolectric.buildActivity(SubMainActivity.class, next).setup();
        return detailController.get();
    }

    /**
     * Taps the bottom bar's button at the given index; this test uses 0 for ticks, 1 for the book,
     * 3 for K-lines and 4 for the order tab.
     */
    private static void tab(Activity detail, int index) {
        android.widget.RadioGroup bar = detail.findViewById(R.id.rl_btm);
        ((android.widget.RadioButton) bar.getChildAt(index)).performClick();
    }

    /**
     * The detail screen stores the K-lines it shows as JSON in preferences under "k_linedata";
     * this parses them back with Gson and yields null while nothing is stored.
     */
    private static KLineData shownKLines(Activity detail) {
        return new Gson().fromJson(PreferenceHelper.getInstance(detail).getString2("k_linedata"), KLineData.class);
    }

    @Test
    public void underlyingAndOptionDetail() {
        Activity detail = openUnderlyingDetail();
        tab(detail, 0);
        // The tick list fills asynchronously; fifty rows are expected, with the newest at index
        // 49.
        Await.until("the ticks", 8000, () -> {
            ListView ticks = detail.findViewById(R.id.lv_detail);
            return ticks != null && ticks.getAdapter() != null && ticks.getAdapter().getCount() == 50;
        });
        ListView ticks = detail.findViewById(R.id.lv_detail);
        // The newest tick is the 15:00 minute at the last price.
        assertEquals("[15:00:00, 2.962, 4000]", texts(ticks.getAdapter().getView(49, null, ticks), new ArrayList<>()).toString());
        tab(detail, 1);
        // The five-level book: one tick (0.001) either side of the last price 2.962.
        Await.until("the book", 8000, () -> shown(detail).toString().contains("买一, 2.961, 115, 卖一, 2.963, 115, 买二, 2.960, 92"));
        String book = shown(detail).toString();
        // Passing the whole text as the message shows everything on screen if the match fails.
        assertTrue(book, book.contains("买一, 2.961, 115, 卖一, 2.963, 115, 买二, 2.960, 92"));
        // A new user, with no K-line history stored: a bar pushed before the history arrives.
        PreferenceHelper.getInstance(detail).removeKey("k_linedata");
        tab(detail, 3);
        KLineData bar = new KLineData();
        bar.pagerId = 0x66; // the K-line tab's page id
        bar.mKLineInfos.add(new KLineInfo());
        // dispatchMessage runs the handler on the calling thread rather than posting, so the early
        // bar has been handled before the wait starts. The bar carries one empty KLineInfo.
        QlMobileApp.getInstance().mHqNet.getHandler().dispatchMessage(Message.obtain(null, 101, 32, 0, bar));
        // Possible only because the stored key was removed above: shownKLines returns null until
        // the screen saves its first K-lines.
        Await.until("the daily K-lines", 8000, () -> shownKLines(detail) != null);
        KLineData daily = shownKLines(detail);
        // 120 stored days and today's bar, which closes at the last price. The settings' default
        // restoration is backward: from the ex-rights day (20261016, 0.03 bonus, close before 2.801)
        // on, prices are raised by 2.801 / 2.771.
        assertEquals(121, daily.mKLineInfos.size());
        assertEquals(2801, daily.mKLineInfos.get(78).close);
        assertEquals(2875, daily.mKLineInfos.get(79).close);
        assertEquals(2994, daily.mKLineInfos.get(120).close);
        // Switching period is a tap on the label with exactly this text.
        clickText(detail.getWindow().getDecorView(), "5分");
        // The wait ends when the stored data holds the 48 five-minute bars, so index 47 is the
        // newest.
        Await.until("the 5-minute K-lines", 8000, () -> shownKLines(detail).mKLineInfos.size() == 48);
        KLineData fiveMinutes = shownKLines(detail);
        // The newest bar's formatted time must start with the two characters "20".
        assertEquals("20" + "", String.valueOf(DateUtils.formatDate(fiveMinutes.mKLineInfos.get(47).time)).substring(0, 2));
        // Unlike the daily bars, the five-minute close is the unrestored last price, 2962.
        assertEquals(2962, fiveMinutes.mKLineInfos.get(47).close);

        // K-line settings: the period picked there (60分钟线) is the one the K-line tab shows next;
        // the restoration picked there (forward) applies to the daily K-lines.
        // A settings screen left after its picker was closed by a touch outside: the next one's
        // picker is its own, and what is picked there shows there.
        Activity left = Robolectric.buildActivity(KlingSetingActivity.class).setup().get();
        // The first settings screen opens its period picker and is then finished while its picker
        // is gone.
        left.findViewById(R.id.re_klineterm).performClick();
        // ACTION_OUTSIDE on the popup's root is the event a popup window receives for a touch
        // outside its bounds.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().getRootView()
                .dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        left.finish();
        // The settings screen is opened from the detail's own button, so it starts with the intent
        // the detail sends.
        clickText(detail.getWindow().getDecorView(), "设置");
        Activity settings = Robolectric.buildActivity(KlingSetingActivity.class,
                Shadows.shadowOf(detail).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.re_klineterm).performClick();
        // The latest popup must be the one this second screen opened; the pick below and the text
        // asserted after it both go through it.
        android.widget.PopupWindow picker = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((WheelView) picker.getContentView().findViewById(R.id.wheel)).setCurrentItem(3);
        // The pick takes effect only on confirm; wheel item 3 gives the 60分钟线 checked next.
        picker.getContentView().findViewById(R.id.btnOk).performClick();
        assertEquals("60分钟线", ((TextView) settings.findViewById(R.id.tv_klineterm)).getText().toString());
        ((android.widget.RadioButton) settings.findViewById(R.id.radiobtn_2)).setChecked(true);
        settings.finish();
        // The detail rereads the settings when it resumes; the wait for four 60-minute bars shows
        // the new period took effect.
        detailController.pause().resume();
        Await.until("the 60-minute K-lines", 8000, () -> shownKLines(detail).mKLineInfos.size() == 4);
        // Forward: the days before the ex-rights day are lowered by 2.771 / 2.801; the entry five
        // days ahead (close before 2.962) is not applied yet, so today closes at the last price.
        clickText(detail.getWindow().getDecorView(), "日K");
        // Forward restoration lowers the days before the ex-rights day: 2801 × 2771 / 2801 = 2771
        // at index 78, while today stays at the last price, 2962.
        Await.until("the forward-restored daily K-lines", 8000, () -> shownKLines(detail).mKLineInfos.size() == 121);
        assertEquals(2771, shownKLines(detail).mKLineInfos.get(78).close);
        assertEquals(2962, shownKLines(detail).mKLineInfos.get(120).close);

        // The landscape chart of the same code.
        clickText(detail.getWindow().getDecorView(), "横屏");
        Activity landscape = Robolectric.buildActivity(LandscapeActivity.class,
                Shadows.shadowOf(detail).getNextStartedActivity()).setup().get();
        // contentEquals compares with the CharSequence directly, so the label's text is not
        // converted for each poll.
        Await.until("the landscape quote", 8000, () -> "2.962".contentEquals(
                ((TextView) landscape.findViewById(R.id.tv_nowPrice)).getText()));
        // The landscape screen shows the same underlying code, price and change as the detail it
        // was opened from.
        assertEquals("510050", ((TextView) landscape.findViewById(R.id.tv_zqdm)).getText().toString());
        assertEquals("0.41%", ((TextView) landscape.findViewById(R.id.tv_zf)).getText().toString());
        // Both run inside this test, on the app started by loadMenu and the servers already
        // holding these quotes.
        optionDetailFromTheBoard();
        volatilityIndexDetail();
    }

    /**
     * Opens the volatility index list from its menu intent, taps the first row and checks that the
     * fifth tab leaves the index name on screen.
     */
    private void volatilityIndexDetail() {
        // A volatility index from the home menu's list: its detail has no order page.
        BDZSActivity indexes = Robolectric.buildActivity(BDZSActivity.class, Screens.menuIntent("波动指数")).setup().get();
        Await.until("the volatility indexes", 8000, () -> {
            ListView list = indexes.findViewById(R.id.lv_bdzs);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        ListView list = indexes.findViewById(R.id.lv_bdzs);
        // The tap goes to the row's ll_main view, so the row's own click listener starts the
        // detail.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ll_main).performClick();
        Activity detail = Robolectric.buildActivity(SubMainActivity.class,
                Shadows.shadowOf(indexes).getNextStartedActivity()).setup().get();
        // shown returns a list, so contains matches a whole text exactly, not a substring.
        Await.until("the index quote", 8000, () -> shown(detail).contains("中国波指"));
        // The fifth tab (the order tab of other details) leaves the index's pages in place.
        tab(detail, 4);
        // shown is called once for the message and once for the check; the screen is laid out
        // again each time.
        assertTrue(shown(detail).toString(), shown(detail).contains("中国波指"));
    }

    /**
     * Depth-first search that clicks the first TextView whose text equals the given text and
     * returns the click's result. performClick returns false when no listener handles it, so the
     * search then goes on to later views. It returns false when nothing matches.
     */
    static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Goes from the underlying list to the T board of its second entry, then to the middle call's
     * detail, checking its book, its newest tick and the order tab's login.
     */
    private void optionDetailFromTheBoard() {
        Activity qqbd = Robolectric.buildActivity(QQBDActivity.class).setup().get();
        Await.until("the underlyings", 15000, () -> {
            ListView list = qqbd.findViewById(R.id.lv_qqbd);
            return list.getAdapter() != null && list.getAdapter().getCount() == 3;
        });
        ListView list = qqbd.findViewById(R.id.lv_qqbd);
        // Position and id 1 select the second underlying, whose board lists the 300ETF calls.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Activity board = Robolectric.buildActivity(TxbjActivity.class, Shadows.shadowOf(qqbd).getNextStartedActivity()).setup().get();
        // The board's call column fills from the server; three strikes are expected.
        Await.until("the T board", 8000, () -> {
            ListView left = board.findViewById(R.id.lv_left);
            return left != null && left.getAdapter() != null && left.getAdapter().getCount() == 3;
        });
        ListView left = board.findViewById(R.id.lv_left);
        // 300ETF's December calls: strike 4.0000 is the middle row, its last 0.0420.
        left.performItemClick(left.getAdapter().getView(1, null, left), 1, 1);
        // The detail opens from the intent the board started when the row was tapped.
        Activity detail = Robolectric.buildActivity(SubMainActivity.class, Shadows.shadowOf(board).getNextStartedActivity()).setup().get();
        tab(detail, 1);
        // The book is ready once the first bid, one tick under the last 0.0420, is on screen.
        Await.until("the option's book", 8000, () -> shown(detail).contains("0.0419"));
        String shown = shown(detail).toString();
        assertTrue(shown, shown.contains("300ETF购12月4000"));
        assertTrue(shown, shown.contains("买一, 0.0419, 375"));
        tab(detail, 0);
        // The tick list is taken from the TickDetailFragment's own view, so the lookup stays
        // inside that fragment; findFirst().get() throws if no such fragment is attached.
        ListView ticks = ((androidx.fragment.app.FragmentActivity) detail).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TickDetailFragment).findFirst().get().getView().findViewById(R.id.lv_detail);
        // The newest tick is read from the last row, whatever the count.
        Await.until("the option's ticks", 8000, () -> ticks.getAdapter() != null && ticks.getAdapter().getCount() > 0);
        // The newest tick: 18 contracts, open interest up 10 with the price: 多开.
        assertEquals("[15:00:00, 0.0420, 18, 10, 多开]",
                texts(ticks.getAdapter().getView(ticks.getAdapter().getCount() - 1, null, ticks), new ArrayList<>()).toString());
        // With no option trade login, tapping the fifth tab starts the login screen instead of
        // showing the order page.
        tab(detail, 4);
        // No option trade login yet: the order tab asks for it first.
        Intent order = Shadows.shadowOf(detail).getNextStartedActivity();
        // The intent's component names the activity class, so comparing class names checks the
        // screen started without building it.
        assertEquals(LoginForQQActivity.class.getName(), order.getComponent().getClassName());
    }
}
