package com.sellalia.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes an uncaught exception with its stack trace to crash.log in the app's files folder, then
 * hands it on to the handler that was in place before, which ends the process as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler instance = new CrashHandler();

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        // The application context, so the singleton never holds an Activity.
        this.context = context.getApplicationContext();
        // Call init once: a second call saves this handler as the previous one, and a crash then
        // calls itself in a loop.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Opened in append mode, so earlier crashes stay in the file.
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(context.getFilesDir(), "crash.log"), true))) {
            writer.println(DateUtils.getNowDateTime() + " " + thread.getName());
            throwable.printStackTrace(writer);
        } catch (Exception e) {
            // A failed write is logged, and the exception still goes on to the previous handler.
            DebugLog.logError(e.toString());
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
