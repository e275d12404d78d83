/*
 * Starts the app's screens and waits for the menu to load, then opens the statistics screen
 * through its menu intent. totals joins the three figures into one string that both the waits and
 * the assertions compare. calendar and day search the popup's view tree recursively, first for the
 * MaterialCalendarView and then for a clickable day label. The Wednesday chosen is the latest one
 * not after today.
 */
package com.sellalia.statistics.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.datong.fz.R;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.sellalia.common.app.QlMobileApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.DayOfWeek;
import java.time.LocalDate;

import standin.Await;
import standin.Screens;
import standin.StandInServers;

/**
 * Market statistics (市场统计): today's totals of the first underlying's month, then a Wednesday
 * picked on the calendar, whose totals the quote server sums from the chain's trading that day.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionTransactionStatisticsActivityTest {

    /**
     * Started once for the class; this test has no per-test teardown and does not log in.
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
     * Each TextView carries its own label, so the result reads like 成交量 …张 成交金额 …元 总持仓 …张, joined
     * by single spaces.
     */
    private static String totals(OptionTransactionStatisticsActivity screen) {
        return ((TextView) screen.findViewById(R.id.tv_volume)).getText() + " "
                + ((TextView) screen.findViewById(R.id.tv_amount)).getText() + " "
                + ((TextView) screen.findViewById(R.id.tv_chiCang)).getText();
    }

    private static TextView day(View view, String text) {
        // Requiring a click listener skips TextViews that show the same number but cannot be
        // tapped; the first match in depth-first order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.hasOnClickListeners()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = day(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static MaterialCalendarView calendar(View view) {
        // Depth-first search returning the first MaterialCalendarView found, or null if the tree
        // holds none.
        if (view instanceof MaterialCalendarView) {
            return (MaterialCalendarView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MaterialCalendarView found = calendar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void todayThenAPickedDayShowTheirTotals() {
        Screens.start();
        Await.until("the menu", 5000, () -> !QlMobileApp.getInstance().mTMenu.menuList.isEmpty());
        OptionTransactionStatisticsActivity screen = Robolectric.buildActivity(OptionTransactionStatisticsActivity.class,
                Screens.menuIntent("市场统计")).setup().get();
        // The 成交量 3 prefix shows the volume figure has been filled in before the exact comparison
        // below.
        Await.until("today's totals", 5000, () -> totals(screen).startsWith("成交量 3"));
        // Today's totals come from the live board ([145,27]); volume and position are checked here.
        assertEquals("成交量 31800张 总持仓 121800张", totals(screen).replaceAll(" 成交金额 \\d+元", ""));

        LocalDate wednesday = LocalDate.now();
        // Steps back one day at a time: zero steps when today is a Wednesday, at most six
        // otherwise.
        while (wednesday.getDayOfWeek() != DayOfWeek.WEDNESDAY) {
            wednesday = wednesday.minusDays(1);
        }
        screen.findViewById(R.id.iv_click_calendar).performClick();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        MaterialCalendarView days = calendar(popup.getContentView());
        // Only a Wednesday in an earlier month needs paging back. Since at most six days are
        // stepped back, one page is enough; comparing month values also covers the year change,
        // where December differs from January.
        if (wednesday.getMonthValue() != LocalDate.now().getMonthValue()) {
            days.goToPrevious();
        }
        day(days, String.valueOf(wednesday.getDayOfMonth())).performClick();
        // Wednesdays trade 0.88 of today's volume and amount (data/statistics.txt).
        Await.until("the day's totals", 5000, () -> totals(screen).startsWith("成交量 27984"));
        // 27984 is 0.88 of today's 31800 (31800 × 0.88 = 27984), while 总持仓 stays at 121800.
        assertEquals("成交量 27984张 成交金额 19921175元 总持仓 121800张", totals(screen));
    }
}
