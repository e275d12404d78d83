/*
 * Stand-in for org.litepal.LitePalApplication (LitePal 1.x, not served by Maven Central): keeps
 * the application context that the LitePal stand-in opens its SQLite database with.
 */
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {

    private static Context context;

    public static void initialize(Context appContext) {
        context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
    }

    public static Context getContext() {
        return context;
    }
}
