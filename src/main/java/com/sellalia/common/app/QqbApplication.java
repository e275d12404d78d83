/*
 * Application startup that initialises QlMobileApp, its configuration, sticky message keys, the
 * stock list and the theme manager, all skipped when AppStatusService.isAppProcessRunning returns
 * false. Crash reporting starts only when getQSIDFromMIniFile returns 63, logging is then switched
 * on, and the process exits if the signature check fails.
 */
package com.sellalia.common.app;

import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.datong.fz.R;
import com.sellalia.common.service.AppStatusService;
import com.sellalia.utils.BrokerLookup;
import com.tencent.bugly.crashreport.CrashReport;

import cn.feng.skin.manager.ThemeManager;
import hq.message.MessageDispatcher;

public class QqbApplication extends MultiDexApplication {
    private static boolean initialized;

    @Override
    public void onCreate() {
        super.onCreate();
        if (!AppStatusService.isAppProcessRunning(this)) {
            return;
        }
        QlMobileApp.getInstance().init(this, 1);
        QlMobileApp.getInstance().SetOpenSdk(false);
        QlMobileApp.getInstance().initQlmobileCfg();
        MessageDispatcher.registerStickyKeys(this);
        StockListManager.getInstance();
        initSdk();
        initialized = true;
        if (QlMobileApp.getInstance().getQSIDFromMIniFile() == 63) {
            CrashReport.initCrashReport(getApplicationContext(), getString(R.string.ql_appid), false);
        }
        // initialized is always true at this point, so logging is switched on.
        QlMobileApp.getInstance().IsPrintLog(initialized);
        checkSignature();
    }

    private void checkSignature() {
        // Checks against the fingerprint BrokerLookup returns for 63; on mismatch a toast is
        // queued and System.exit(0) ends the process at once.
        SignatureVerifier verify = new SignatureVerifier(getApplicationContext(), BrokerLookup.getCertFingerprint(63));
        boolean normal = verify.checkSignature();
        if (!normal) {
            Toast.makeText(getApplicationContext(), "非正常签名", Toast.LENGTH_SHORT).show();
            System.exit(0);
        }
    }

    private void initSdk() {
        // 初始化主题管理器
        ThemeManager.getInstance().init(this);
        ThemeManager.getInstance().loadTheme();
    }
}
