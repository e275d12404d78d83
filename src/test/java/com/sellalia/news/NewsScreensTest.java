/*
 * Checks the news and information screens against servers started once for the class, each test
 * first calling Screens.start and waiting for a connected message link. Lists are read back
 * through titles, which asks the adapter for every row and joins date and label with " | ", so one
 * string compares a whole list. The information tests unwrap the HeaderViewListAdapter the
 * pull-to-refresh list adds, drive a pull-up with synthetic touch events and find the loading
 * strip by walking the view tree. Each information test destroys its activity at the end so late
 * replies cannot reach the next test's screen.
 */
package com.sellalia.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.view.internal.PullToRefreshListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import app.net.ConnectionManager;
import standin.Await;
import standin.Screens;
import standin.StandInServers;

/**
 * News from the message server that certification hands out: a stock's titles, newest first, and
 * the text of the one tapped; the information tabs, each with its items, and a pull past the last
 * item that loads nothing more.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsScreensTest {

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
     * The news requests need the message connection, so this waits for isConnected instead of a
     * fixed time.
     */
    private static void startWithNewsLink() {
        Screens.start();
        Await.until("the message link", 5000, () -> ConnectionManager.getInstance().getMessageConnection().isConnected());
    }

    private static String titles(ListAdapter adapter, ListView parent) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView asks the adapter for a fresh row, so rows are read even though
            // none is laid out on screen.
            View row = adapter.getView(i, null, parent);
            // The separator goes only between rows: three rows give "d1 t1 | d2 t2 | d3 t3", and
            // an empty adapter gives an empty string.
            text.append(i == 0 ? "" : " | ").append(((TextView) row.findViewById(R.id.tv_date)).getText())
                    .append(' ').append(((TextView) row.findViewById(R.id.tv_label)).getText());
        }
        return text.toString();
    }

    @Test
    public void stockNewsTitlesOpenTheirText() {
        startWithNewsLink();
        // The stock the trend screen stored when it was opened.
        ZxStockInfo stock = new ZxStockInfo();
        stock.name = "50ETF";
        stock.zqdm = "510050";
        stock.market = 1;
        // The titles screen reads its stock from this encrypted preference, so the key and the
        // JSON shape must match what that screen parses.
        QlMobileApp.getInstance().spUtils.putEncryptedString("hyinfo", new Gson().toJson(stock));

        NewsTitlesActivity titles = Robolectric.buildActivity(NewsTitlesActivity.class).setup().get();
        ListView list = titles.findViewById(R.id.lv_news);
        Await.until("the titles", 5000, () -> list.getAdapter().getCount() > 0);
        assertEquals("2026-12-12 12月合约进入到期周 | 2026-12-11 50ETF份额连续三日净申购"
                + " | 2026-12-10 50ETF期权持仓量创年内新高", titles(list.getAdapter(), list));

        // Row 0 is the newest title; the intent it starts is reused to build the detail screen.
        list.performItemClick(null, 0, 0);
        Intent next = Shadows.shadowOf(titles).getNextStartedActivity();
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, next).setup().get();
        TextView content = detail.findViewById(R.id.tv_content);
        Await.until("the text", 5000, () -> content.getText().length() > 0);
        assertEquals("50ETF期权12月合约将于本月第四个星期三到期，请投资者留意行权安排。", content.getText().toString());
    }

    private static void pullUp(PullToRefreshListView view) {
        ListView list = view.getRefreshableView();
        // The list is scrolled to its last item first, and the wait confirms it is there before
        // the drag.
        list.setSelection(list.getCount() - 1);
        Await.until("the list at its end", 2000, () -> list.getLastVisiblePosition() == list.getCount() - 1);
        long now = SystemClock.uptimeMillis();
        // A down at y 1000 followed by a move to y 0 drags 1000 pixels upward, far past any touch
        // slop, so the intercept is expected to claim the move; the up then releases the pull.
        view.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 1000, 0));
        assertTrue(view.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 0, 0)));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 0, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 0, 0));
    }

    /** Whether the list shows its loading strip ("正在加载"). */
    private static boolean loading(View view) {
        // A text view counts only when it is shown and holds the loading text, so a hidden strip
        // reads as not loading.
        if (view instanceof TextView) {
            return view.isShown() && ((TextView) view).getText().toString().contains("正在加载");
        }
        // Depth-first over the children, returning at the first match. An empty group or a leaf
        // that is not a TextView gives false.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (loading(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void informationTabsListTheirItemsAndAPagePastTheEndAddsNothing() {
        startWithNewsLink();
        ActivityController<InformationActivity> screen = Robolectric.buildActivity(InformationActivity.class).setup();
        RadioGroup tabs = screen.get().findViewById(R.id.rg_tab);
        PullToRefreshListView items = screen.get().findViewById(R.id.ptrlv_information);
        ListView list = items.getRefreshableView();
        // The adapter can still be null before the first page arrives, so it is checked before
        // counting.
        Await.until("the first tab's items", 5000, () -> adapterOf(list) != null && adapterOf(list).getCount() > 0);
        assertEquals("券商公告 市场研究", Screens.row(tabs));
        assertEquals("2026-12-12 关于调整期权交易时间的通知 | 2026-12-08 客户服务热线升级公告", titles(adapterOf(list), list));

        ((RadioButton) tabs.getChildAt(1)).setChecked(true);
        // Ten is the size of the second tab's first page.
        Await.until("the second tab's first page", 5000, () -> adapterOf(list).getCount() == 10);
        assertEquals("2026-12-11 期权周报：波动率回落", titles(adapterOf(list), list).split(" \\| ")[0]);

        // The next page starts at 11, past the last of ten items: the strip closes, nothing added.
        pullUp(items);
        // The strip must show right after the pull, proving a load began, before the wait below
        // sees it close.
        assertTrue(loading(items));
        Await.until("the empty page", 5000, () -> !loading(items));
        // Still ten, so the empty page added no rows.
        assertEquals(10, adapterOf(list).getCount());
        screen.pause().stop().destroy(); // its replies would reach the next information screen
    }

    @Test
    public void aTabLeftBeforeItsPageComesShowsNoneOfItInTheNextTab() {
        startWithNewsLink();
        ActivityController<InformationActivity> screen = Robolectric.buildActivity(InformationActivity.class).setup();
        RadioGroup tabs = screen.get().findViewById(R.id.rg_tab);
        ListView list = ((PullToRefreshListView) screen.get().findViewById(R.id.ptrlv_information)).getRefreshableView();
        Await.until("the first tab's items", 5000, () -> adapterOf(list) != null && adapterOf(list).getCount() > 0);
        // Tab 1 is left again before its page comes: that page is not added to tab 0's.
        ((RadioButton) tabs.getChildAt(1)).setChecked(true);
        ((RadioButton) tabs.getChildAt(0)).setChecked(true);
        // There is no event to wait on for a page that must not arrive, so a fixed pause gives it
        // time to come.
        Await.pause(java.time.Duration.ofMillis(500));
        assertEquals("2026-12-12 关于调整期权交易时间的通知 | 2026-12-08 客户服务热线升级公告", titles(adapterOf(list), list));
        screen.pause().stop().destroy();
    }

    @Test
    public void aShownInformationRowOpensItsOwnPage() {
        startWithNewsLink();
        ActivityController<InformationActivity> screen = Robolectric.buildActivity(InformationActivity.class).setup();
        ListView list = ((PullToRefreshListView) screen.get().findViewById(R.id.ptrlv_information)).getRefreshableView();
        Await.until("the first tab's items", 5000, () -> adapterOf(list) != null && adapterOf(list).getCount() > 0);
        list.performItemClick(null, 0, 0);
        assertEquals("http://127.0.0.1:18007/info/1.html",
                Shadows.shadowOf(screen.get()).getNextStartedActivity().getStringExtra("url"));
        // A row still shown after a tab change, before the new tab's page comes, opens its item too.
        ((RadioButton) ((RadioGroup) screen.get().findViewById(R.id.rg_tab)).getChildAt(1)).setChecked(true);
        // Position 1 still belongs to the first tab's rows, so it must open the first tab's second
        // item.
        list.performItemClick(null, 1, 1);
        assertEquals("http://127.0.0.1:18007/info/2.html",
                Shadows.shadowOf(screen.get()).getNextStartedActivity().getStringExtra("url"));
        screen.pause().stop().destroy();
    }

    /**
     * A ListView with header or footer views wraps its adapter in HeaderViewListAdapter.
     * Unwrapping it gives the item count without those extra rows, and a null adapter passes
     * through as null.
     */
    private static ListAdapter adapterOf(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof android.widget.HeaderViewListAdapter
                ? ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }
}
