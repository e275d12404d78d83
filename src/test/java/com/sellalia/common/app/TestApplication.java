package com.sellalia.common.app;

import com.datong.fz.R;
import com.sellalia.common.service.AppStatusService;
import com.tencent.bugly.crashreport.CrashReport;

import cn.feng.skin.manager.ThemeManager;
import hq.message.MessageDispatcher;

/**
 * The application under Robolectric: QqbApplication's start steps, stopping short of its signature
 * check (the test build is not signed with the release key, so the check would end the process).
 */
public class TestApplication extends QqbApplication {

    /**
     * Android makes one Application per process; Robolectric makes one per test in one process,
     * where the dispatcher's observers are static. They are registered once, as in the app.
     */
    private static boolean stickyKeysRegistered;

    @Override
    public void onCreate() {
        if (!AppStatusService.isAppProcessRunning(this)) {
            return;
        }
        QlMobileApp.getInstance().init(this, 1);
        QlMobileApp.getInstance().SetOpenSdk(false);
        QlMobileApp.getInstance().initQlmobileCfg();
        if (!stickyKeysRegistered) {
            MessageDispatcher.registerStickyKeys(this);
            stickyKeysRegistered = true;
        }
        StockListManager.getInstance();
        ThemeManager.getInstance().init(this);
        ThemeManager.getInstance().loadTheme();
        if (QlMobileApp.getInstance().getQSIDFromMIniFile() == 63) {
            CrashReport.initCrashReport(getApplicationContext(), getString(R.string.ql_appid), false);
        }
        QlMobileApp.getInstance().IsPrintLog(true);
    }
}
