package com.sellalia.common.app;

import com.datong.fz.R;
import com.sellalia.common.service.AppStatusService;
import com.tencent.bugly.crashreport.CrashReport;

import cn.feng.skin.manager.ThemeManager;
import hq.message.MessageDispatcher;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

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

    /*
     * Screens end the process with System.exit when they think the app went to the background
     * (BaseActivity.onStop's thread, once Robolectric quits its looper), which would end the test
     * JVM. The test JVM keeps running: only the test runner itself may exit it.
     */
    static {
        System.setSecurityManager(new SecurityManager() {
            // Left empty so that installing this manager refuses nothing but exit.
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                    // Exits called from the surefire runner's own frames go through, so the test
                    // JVM can still end after the run.
                    if (frame.getClassName().startsWith("org.apache.maven.surefire")) {
                        return;
                    }
                }
                throw new SecurityException("System.exit(" + status + ") in a test");
            }
        });
    }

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
            // Crash reports of test runs go to this machine, not to the reporting service.
            CrashReport.setServerUrl("http://127.0.0.1/rqd/async");
            CrashReport.initCrashReport(getApplicationContext(), getString(R.string.ql_appid), false);
        }
        QlMobileApp.getInstance().IsPrintLog(true);
        restartEventBusDelivery();
    }

    /**
     * EventBus hands main-thread events to one Handler that stays marked active until its queue is
     * empty. Robolectric drops the main looper's messages after each test, so an event still
     * queued then would stop every later main-thread delivery in the process: each new
     * application empties that queue and clears the mark.
     */
    private static void restartEventBusDelivery() {
        try {
            // The private EventBus fields are looked up by name; if one is missing, the
            // application fails to start rather than letting main-thread delivery stop unnoticed.
            Field posterField = EventBus.class.getDeclaredField("mainThreadPoster");
            posterField.setAccessible(true);
            Object poster = posterField.get(EventBus.getDefault());
            // The runtime class of the poster is used, so the fields are found where that class
            // declares them.
            Field queueField = poster.getClass().getDeclaredField("queue");
            Field activeField = poster.getClass().getDeclaredField("handlerActive");
            queueField.setAccessible(true);
            activeField.setAccessible(true);
            Object queue = queueField.get(poster);
            Method poll = queue.getClass().getDeclaredMethod("poll");
            poll.setAccessible(true);
            // The poster's own lock is held, so no event queued from another thread lands between
            // draining the queue and clearing the mark.
            synchronized (poster) {
                while (poll.invoke(queue) != null) {
                    // dropped with the looper's messages
                }
                activeField.setBoolean(poster, false);
            }
        } catch (ReflectiveOperationException e) {
            // A failed lookup ends the start of this application instead of being ignored.
            throw new IllegalStateException(e);
        }
    }
}
