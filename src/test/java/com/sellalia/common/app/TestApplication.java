package com.sellalia.common.app;

import com.sellalia.common.service.AppStatusService;

import cn.feng.skin.manager.ThemeManager;
import hq.message.MessageDispatcher;

/**
 * The application under Robolectric: QqbApplication's start steps, stopping short of its signature
 * check (the test build is not signed with the release key, so the check would end the process).
 */
public class TestApplication extends QqbApplication {

    @Override
    public void onCreate() {
        if (!AppStatusService.isAppProcessRunning(this)) {
            return;
        }
        QlMobileApp.getInstance().init(this, 1);
        QlMobileApp.getInstance().SetOpenSdk(false);
        QlMobileApp.getInstance().initQlmobileCfg();
        MessageDispatcher.registerStickyKeys(this);
        StockListManager.getInstance();
        ThemeManager.getInstance().init(this);
        ThemeManager.getInstance().loadTheme();
        QlMobileApp.getInstance().IsPrintLog(true);
    }
}
