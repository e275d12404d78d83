package com.sellalia.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Android 8.0 throws "Only fullscreen opaque activities can request orientation" when a
 * translucent or floating activity has a fixed orientation. These helpers tell such an activity
 * and take the fixed orientation away, or the translucency, before the system checks it.
 */
public class OrientationUtils {

    public static boolean isTranslucentOrFloating(Activity activity) {
        TypedArray attributes = activity.obtainStyledAttributes(new int[]{
                android.R.attr.windowIsTranslucent,
                android.R.attr.windowIsFloating,
                android.R.attr.windowSwipeToDismiss});
        // These are the three attributes the platform treats as translucent or floating,
        // swipe-to-dismiss included.
        boolean translucentOrFloating = attributes.getBoolean(0, false)
                || attributes.getBoolean(1, false)
                || attributes.getBoolean(2, false);
        // Recycled only after all three values have been read.
        attributes.recycle();
        return translucentOrFloating;
    }

    /**
     * Sets the activity's requested orientation to unspecified; false when that fails.
     */
    public static boolean fixOrientation(Activity activity) {
        try {
            // mActivityInfo is a private field of Activity, reached by reflection. Changing its
            // screenOrientation affects only this activity instance.
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo info = (ActivityInfo) field.get(activity);
            info.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            return true;
        } catch (Exception e) {
            // Reflection failures are logged and reported as false, so the caller can try
            // convertFromTranslucent instead.
            DebugLog.logError(e.toString());
            return false;
        }
    }

    /**
     * Makes the window opaque through Activity.convertFromTranslucent; false when that fails.
     */
    public static boolean convertFromTranslucent(Activity activity) {
        try {
            // convertFromTranslucent is not public, so it is called by reflection.
            Method method = Activity.class.getDeclaredMethod("convertFromTranslucent");
            method.setAccessible(true);
            method.invoke(activity);
            return true;
        } catch (Exception e) {
            DebugLog.logError(e.toString());
            return false;
        }
    }
}
