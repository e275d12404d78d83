/*
 * Boots the application in a fixed sequence. It configures the QlMobileApp singleton: init with
 * context and URL status, logging off, SDK on, then config loaded. It then registers the message
 * sticky keys and creates the stock list manager, which subscribes itself to the event bus. Last,
 * it initializes and applies the theme.
 */
package com.sellalia.common.app;

import android.content.Context;

import hq.message.MessageDispatcher;
import cn.feng.skin.manager.ThemeManager;

public class AppInitializer {
    public static void init2(Context context, int qsUrlStatus) {
        QlMobileApp.getInstance().init(context,qsUrlStatus);
        QlMobileApp.getInstance().IsPrintLog(false);
        QlMobileApp.getInstance().SetOpenSdk(true);
        QlMobileApp.getInstance().initQlmobileCfg();
        MessageDispatcher.registerStickyKeys(context);
        StockListManager.getInstance();
        initLibraries(context);
    }

    // 初始化主题
    private static void initLibraries(Context context) {
        ThemeManager.getInstance().init(context);
        ThemeManager.getInstance().applyTheme();
    }
}
