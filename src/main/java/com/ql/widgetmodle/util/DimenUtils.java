/*
 * Converts dp values to pixels with the system display metrics, read once when the class loads.
 */
package com.ql.widgetmodle.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DimenUtils {

    //默认的像素密度
    private static DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

    public static int dp2px(int dpValue) {
        return dp2px((float) dpValue);
    }

    public static int dp2px(float dpValue) {
        // The cast truncates toward zero: 1.5 dp at density 1.5 gives 2.25 px, then 2.
        return (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, displayMetrics);
    }
}
