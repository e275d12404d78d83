/*
 * Supplies screen metrics in pixels. initScreenSize and initDensity cache values in static fields
 * that are only filled once they are called. The get methods query the WindowManager on each call.
 * The status bar and navigation bar heights are found through reflection and fall back to fixed
 * results when it fails.
 */
package com.sellalia.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DisplayUtils {
    /**
     * Zero until initScreenSize has run.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Scale from dp to pixels (2.0 means one dp is two pixels); zero until initDensity has run.
     */
    public static float density;

    /**
     * Keeps the screen size of the activity's display in screenWidth and screenHeight.
     */
    public static void initScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    public static void initDensity(Activity activity) {
        density = activity.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * Returns -1 if any step throws; the exception is logged and not rethrown.
     */
    public static int getStatusBarHeight(Context context) {
        int result = -1;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            // The static field holds an int resource id, which is read through its string form and
            // then resolved to pixels by getDimensionPixelSize.
            int x = Integer.parseInt(field.get(o).toString());
            result = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            DebugLog.logError(e1.toString());
        }
        return result;
    }

    /**
     * Real display height, including system bars, minus the height the app can use; for example
     * 2340 - 2208 = 132.
     */
    public static int getNavigationBarHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        // 获取屏幕的真实尺寸，即包括NavigationBar
        DisplayMetrics displayMetrics = new DisplayMetrics();
        int totalHeight = 0;
        int contentHeight = 0;
        // If getRealMetrics cannot be found or invoked, both heights stay 0 and the method returns
        // 0.
        try {
            Class c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, displayMetrics);
            totalHeight = displayMetrics.heightPixels;
            contentHeight = windowManager.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totalHeight - contentHeight;
    }
}
