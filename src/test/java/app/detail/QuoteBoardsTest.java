/*
 * Runs the app's option screens under Robolectric against local frame servers, which are started
 * once for the class and stopped afterwards. Before each test, the splash screen is driven through
 * its start chain until it launches its next screen and the option menu holds three entries. The
 * single test then goes through the underlyings list, both T-quote boards, the board's field
 * manager and contract screening with two filter choices. It ends by dropping every quote link and
 * checking that the list loads again. Helpers gather the non-empty texts of a view tree, lay an
 * activity out at a fixed size, count screening rows and play a drag.
 */
package app.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.SplashActivity;
import com.sellalia.hq.activity.HybjActivity;
import com.sellalia.hq.activity.HybjFilterActivity;
import com.sellalia.hq.activity.MTxbjActivity;
import com.sellalia.hq.activity.TxbjFiledManageActivity;
import com.sellalia.hq.activity.QQBDActivity;
import com.sellalia.hq.activity.TxbjActivity;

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
import standin.FrameServer;
import standin.Instruments;
import standin.StandInServers;

/** Jobs of the option board: the 期权标的 list and the T-quote boards, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class QuoteBoardsTest {

    /** The month of the nearest expiry, as the boards show it (12月 on the day the data is written for). */
    private static final String NEAR = Instruments.dated(20261223) / 100 % 100 + "月";

    private static StandInServers servers;

    @BeforeClass
    public static void startServers() {
        servers = StandInServers.start();
    }

    @AfterClass
    public static void stopServers() {
        stopAndForget(servers);
    }

    /**
     * Stops the servers and drops the addresses that certification stored, so that the app does
     * not keep dialling stopped servers (and replacing its links) in the test classes after this.
     */
    static void stopAndForget(StandInServers servers) {
        servers.stop();
        for (String key : new String[]{"addr_hq", "addr_message", "addr_trade_qq", "addr_trade_gp"}) {
            // Only the entry named by the key plus "_num" is removed, for example addr_hq_num, for
            // each of the four channels.
            QlMobileApp.getInstance().spUtils.removeKey(key + "_num");
        }
    }

    @Before
    public void loadMenu() {
        // Granted before SplashActivity is built, because setup() runs the activity's create,
        // start and resume right away.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        QlMobileApp app = QlMobileApp.getInstance();
        // The start chain: certification, the quote login, then the option menu.
        app.mTMenu.menuList.clear();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Await.until("the main screen", 9000, () -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        // menuList was emptied above, so a size of 3 shows that this run's start chain loaded the
        // menu, not an earlier one.
        Await.until("the option menu", 8000, () -> app.mTMenu.menuList.size() == 3);
    }

    /**
     * Walks the tree depth-first, adding a view's own text before its children's. Empty texts are
     * skipped, so the positions used in the assertions count only labels that show something. The
     * same list is returned so that a call can be used inline.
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

    @Test
    public void underlyingsListedAndTBoardOpens() {
        Activity qqbd = Robolectric.buildActivity(QQBDActivity.class).setup().get();
        Await.until("the underlyings", 8000, () -> {
            ListView list = qqbd.findViewById(R.id.lv_qqbd);
            return list.getAdapter() != null && list.getAdapter().getCount() == 3;
        });
        ListView list = qqbd.findViewById(R.id.lv_qqbd);
        ListAdapter adapter = list.getAdapter();
        // A null convertView makes the adapter inflate a fresh row, which can be read without
        // laying out the list.
        View first = adapter.getView(0, null, list);
        assertEquals("[50ETF, 2.962, 0.012, 0.41%, 510050]", texts(first, new ArrayList<>()).toString());
        // Clicking the row starts the board activity; the intent it records is built into a board
        // here and reused later for the reordered board.
        list.performItemClick(first, 0, 0);
        Intent next = Shadows.shadowOf(qqbd).getNextStartedActivity();
        Activity board = Robolectric.buildActivity(TxbjActivity.class, next).setup().get();
        Await.until("the T board", 8000, () -> {
            ListView mid = board.findViewById(R.id.lv_mid);
            return mid != null && mid.getAdapter() != null && mid.getAdapter().getCount() == 3;
        });
        ListView mid = board.findViewById(R.id.lv_mid);
        ListView left = board.findViewById(R.id.lv_left);
        ListView right = board.findViewById(R.id.lv_right);
        // 50ETF, December: strikes 2.9/3.0/3.1; the 2.9 call last 0.0840 (+0.0040), the put 0.0290.
        assertTrue(shown(board).contains(NEAR));
        assertEquals("[2.9000]", texts(mid.getAdapter().getView(0, null, mid), new ArrayList<>()).toString());
        List<String> call = texts(left.getAdapter().getView(0, null, left), new ArrayList<>());
        // On the call side the last text of the row is the last price and the one before it is the
        // change.
        assertEquals("0.0840", call.get(call.size() - 1));
        assertEquals("0.0040", call.get(call.size() - 2));
        // The put side starts with its last price, mirroring the call side.
        assertEquals("0.0290", texts(right.getAdapter().getView(0, null, right), new ArrayList<>()).get(0));

        // The other T board, by menu index: 300ETF (index 1).
        Activity mboard = Robolectric.buildActivity(MTxbjActivity.class, new Intent().putExtra("sub_index", 1)).setup().get();
        shown(mboard);
        Await.until("the second T board", 8000, () -> {
            ListView grid = mboard.findViewById(R.id.lv_grid);
            return grid.getAdapter() != null && grid.getAdapter().getCount() == 3;
        });
        ListView mgrid = mboard.findViewById(R.id.lv_grid);
        // 300ETF, December, strike 3.9: the call last 0.1470, the put 0.0290.
        assertTrue(shown(mboard).containsAll(java.util.Arrays.asList("300ETF", NEAR, "4.042")));
        // One grid row holds the strike together with the call's and the put's last prices.
        List<String> mrow = texts(mgrid.getAdapter().getView(0, null, mgrid), new ArrayList<>());
        assertTrue(mrow.toString(), mrow.containsAll(java.util.Arrays.asList("3.9000", "0.1470", "0.0290")));

        // The T board's field manager: dragging the first field below the next two moves that
        // column on the boards opened afterwards.
        ActivityController<TxbjFiledManageActivity> fields = Robolectric.buildActivity(TxbjFiledManageActivity.class).setup();
        // Taken before the drag so that the untouched fields after the first three can be compared
        // afterwards.
        List<Integer> columns = QlMobileApp.getInstance().spUtils.getTxbjFieldIds();
        // Laying the screen out is what gives the ListView its child rows and their positions;
        // without it, getChildAt would find nothing.
        shown(fields.get());
        ListView dslv = fields.get().findViewById(R.id.dslv);
        View top = dslv.getChildAt(0);
        View handle = top.findViewById(R.id.iv_handle);
        // The touch point is the centre of the first row's handle: the row's offset in the list
        // plus the handle's offset and half its size.
        float x = top.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = top.getTop() + handle.getTop() + handle.getHeight() / 2f;
        // The drop point is the vertical centre of the third row.
        float to = dslv.getChildAt(2).getTop() + dslv.getChildAt(2).getHeight() / 2f;
        drag(dslv, x, y, to);
        // The field manager is taken through pause, stop and destroy before the stored order is
        // read.
        fields.pause().stop().destroy();
        // The first field moved below the next two, so the stored order [5, 17, 23] became [17,
        // 23, 5].
        assertEquals(java.util.Arrays.asList(17, 23, 5), QlMobileApp.getInstance().spUtils.getTxbjFieldIds().subList(0, 3));
        assertEquals(columns.subList(3, columns.size()), QlMobileApp.getInstance().spUtils.getTxbjFieldIds().subList(3, columns.size()));
        Activity reordered = Robolectric.buildActivity(TxbjActivity.class, next).setup().get();
        Await.until("the reordered board", 8000, () -> {
            ListView strikes = reordered.findViewById(R.id.lv_mid);
            return strikes != null && strikes.getAdapter() != null && strikes.getAdapter().getCount() == 3;
        });
        List<String> puts = texts(reordered.findViewById(R.id.ll_title_right), new ArrayList<>());
        // The put side's title row now follows the new field order.
        assertEquals("[涨跌, 涨幅%, 最新, 总量]", puts.subList(0, 4).toString());

        // Contract screening: first the very active contracts of 50ETF (the default), then the
        // December calls picked in the filter screen, by strike descending.
        Activity hybj = Robolectric.buildActivity(HybjActivity.class).setup().get();
        Await.until("the screened contracts", 8000, () -> rowCount(hybj) > 0);
        // The wait above only ends once the rows arrive; the count then has to be exactly four for
        // the default screening.
        assertEquals(4, rowCount(hybj));
        assertTrue(shown(hybj).contains("50ETF+全部+全部+全部+非常活跃"));
        hybj.findViewById(R.id.iv_sx).performClick();
        // This intent is passed back with receiveResult, so the screening screen takes the
        // filter's result as the answer to its own request.
        Intent toFilter = Shadows.shadowOf(hybj).getNextStartedActivityForResult().intent;
        Activity filter = Robolectric.buildActivity(HybjFilterActivity.class, toFilter).setup().get();
        filter.findViewById(R.id.type_2).performClick();
        filter.findViewById(R.id.date_2).performClick();
        filter.findViewById(R.id.hyd_1).performClick();
        filter.findViewById(R.id.btn_ok).performClick();
        // The filter's result intent is delivered to the screening activity by hand, since the two
        // activities were built separately.
        Shadows.shadowOf(hybj).receiveResult(toFilter, Activity.RESULT_OK, Shadows.shadowOf(filter).getResultIntent());
        Await.until("the December calls", 8000, () -> rowCount(hybj) == 3);
        List<String> shown = shown(hybj);
        assertTrue(shown.contains("50ETF+认购+当月+全部+全部"));
        // Strikes run in descending order, so 3100 is shown above 3000 and 3000 above 2900.
        assertTrue(shown.indexOf("50ETF购12月3100") < shown.indexOf("50ETF购12月3000"));
        assertTrue(shown.indexOf("50ETF购12月3000") < shown.indexOf("50ETF购12月2900"));
        // 下季: the chain has no third expiry, so no contract answers.
        hybj.findViewById(R.id.iv_sx).performClick();
        toFilter = Shadows.shadowOf(hybj).getNextStartedActivityForResult().intent;
        filter = Robolectric.buildActivity(HybjFilterActivity.class, toFilter).setup().get();
        filter.findViewById(R.id.date_4).performClick();
        filter.findViewById(R.id.btn_ok).performClick();
        Shadows.shadowOf(hybj).receiveResult(toFilter, Activity.RESULT_OK, Shadows.shadowOf(filter).getResultIntent());
        // The same filter flow now ends with an empty list.
        Await.until("no contract of a third expiry", 8000, () -> rowCount(hybj) == 0);
        assertTrue(shown(hybj).contains("50ETF+全部+下季+全部+非常活跃"));

        // The quote server drops every link: the app dials again, and the board loads once more.
        List<FrameServer.Session> before = new ArrayList<>(servers.quotes.sessions());
        // The sessions are copied before closing so that new sessions can be told apart from the
        // old ones below.
        for (FrameServer.Session session : before) {
            session.close();
        }
        // Any session missing from the copy shows that the app has dialled again. This wait is
        // longer than the others.
        Await.until("a new quote link", 20000, () -> servers.quotes.sessions().stream().anyMatch(l -> !before.contains(l)));
        Activity again = Robolectric.buildActivity(QQBDActivity.class).setup().get();
        Await.until("the underlyings after the reconnect", 15000, () -> {
            ListView rows = again.findViewById(R.id.lv_qqbd);
            return rows.getAdapter() != null && rows.getAdapter().getCount() == 3;
        });
        ListView rows = again.findViewById(R.id.lv_qqbd);
        // The second row belongs to 300ETF, whose value 4.042 was also shown on the second T
        // board.
        assertTrue(texts(rows.getAdapter().getView(1, null, rows), new ArrayList<>()).contains("4.042"));
    }

    /**
     * Sends a down at the start point, moves halfway and then to the target, and lifts there. The
     * events are 50 ms apart and share one down time. The coordinates are in the list's own frame.
     */
    static void drag(View list, float x, float from, float to) {
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, from, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, x, (from + to) / 2, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, x, to, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 150, android.view.MotionEvent.ACTION_UP, x, to, 0));
    }

    /**
     * Counts 0 while the adapter is still unset, so it can be polled before any data arrives.
     */
    static int rowCount(Activity activity) {
        ListView list = activity.findViewById(R.id.lv_hybj);
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /**
     * Measures and lays out the whole window at an exact 1080 by 1920 size, so that lists create
     * their rows, before collecting texts.
     */
    static List<String> shown(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return texts(root, new ArrayList<>());
    }

}
