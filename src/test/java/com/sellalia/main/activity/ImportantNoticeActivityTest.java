package com.sellalia.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import standin.Await;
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
        Await.until("the notices", 8000, () -> page.getLastLoadDataWithBaseURL() != null);
        assertEquals("<h3>关于期权合约调整的公告</h3><p>2026-12-01</p><p>因标的分红，12月合约行权价与合约单位将作相应调整。</p>"
                + "<h3>关于12月合约到期的提示</h3><p>2026-12-12</p><p>12月合约将于2026年12月23日到期，请及时平仓或准备行权资金。</p>",
                page.getLastLoadDataWithBaseURL().data);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.webview).getVisibility());
        // The message pushed on registering is kept where the screen reads it.
        assertTrue(QlMobileApp.getInstance().spUtils.getString("MESSAGE").contains("关于12月合约到期的提示"));
    }
}
