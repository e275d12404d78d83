package com.sellalia.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.constant.ReminderManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import standin.Await;
import standin.Instruments;
import standin.Screens;
import standin.StandInServers;

/**
 * The 重要通告 home menu: its first tab registers with the message server, which pushes its latest
 * message, asks for the broker's notice file and shows the notices in it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportantNoticeActivityTest {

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
    public void firstTabShowsTheBrokersNotices() {
        Screens.start();
        ImportantNoticeActivity screen = Robolectric.buildActivity(ImportantNoticeActivity.class,
                Screens.menuIntent("重要通告")).setup().get();
        ShadowWebView page = Shadows.shadowOf((WebView) screen.findViewById(R.id.webview));
        // The notices are rendered as HTML handed to loadDataWithBaseURL, not loaded from an
        // address, so that call is what the test waits on.
        Await.until("the notices", 8000, () -> page.getLastLoadDataWithBaseURL() != null);
        // Each notice becomes an h3 title, a date paragraph and a text paragraph, in the order of
        // the file.
        assertEquals("<h3>关于期权合约调整的公告</h3><p>2026-12-01</p><p>因标的分红，12月合约行权价与合约单位将作相应调整。</p>"
                + "<h3>关于12月合约到期的提示</h3><p>2026-12-12</p><p>12月合约将于2026年12月23日到期，请及时平仓或准备行权资金。</p>",
                page.getLastLoadDataWithBaseURL().data);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.webview).getVisibility());
        // The message pushed on registering is kept where the screen reads it, as text (followed
        // by the NULs of the receive buffer, which the app keeps whole).
        assertEquals("关于12月合约到期的提示", QlMobileApp.getInstance().spUtils.getString("MESSAGE").replaceAll("\0+$", ""));
    }

    @Test
    public void remindersTabShowsTheExRightsAndExpiringContractsFetchedAtStart() {
        // The start fetches the menu, its quotes, each underlying's ex-rights entries and the
        // option notices; 510050 goes ex-rights five days from today, before its options expire
        // ten days from today, which is within 159919's warning of ten days (data/exrights.txt,
        // instruments.txt; their dates move with today).
        Screens.start();
        ImportantNoticeActivity screen = Robolectric.buildActivity(ImportantNoticeActivity.class,
                Screens.menuIntent("重要通告")).setup().get();
        // The tab is chosen only after the reminder manager holds more than 13 items, so the list
        // is built from the full set.
        Await.until("the option notices", 10000, () -> ReminderManager.getInstance(screen).getReminderItems().size() > 13);
        ((RadioButton) ((RadioGroup) screen.findViewById(R.id.rl_notice_tab)).getChildAt(2)).setChecked(true);
        ListView list = screen.findViewById(R.id.lv_notice_grid);
        Await.until("the reminders tab", 5000, () -> list.getAdapter().getCount() > 0);
        StringBuilder shown = new StringBuilder();
        // Section headings are rows of their own, so they appear in the text alongside the
        // entries.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.append(Screens.row(list.getAdapter(), i, list)).append('\n');
        }
        // The expected dates go through Instruments.dated, because the data's dates shift with
        // today.
        int exRights = Instruments.dated(20261218);
        assertTrue(shown.toString(), shown.toString().startsWith("除权调整:\n50ETF购12月2900 除权，调整日 " + exRights
                + "\n50ETF沽12月2900 除权，调整日 " + exRights + "\n"));
        // The expiring line carries the current month as two digits.
        assertTrue(shown.toString(), shown.toString().endsWith("50ETF沽1月3100 除权，调整日 " + exRights + "\n到期提醒:\n"
                + "300ETF(159919)" + LocalDate.now().format(DateTimeFormatter.ofPattern("MM")) + " 到期日 "
                + Instruments.dated(20261223) + "\n"));
        // The 15 rows are two headings, twelve ex-rights entries and one expiring contract.
        assertEquals(15, list.getAdapter().getCount());
    }
}
