/*
 * Sets compound drawables on a TextView or RadioButton from resource ids, where 0 means no
 * drawable on that side. On API 17 and above, the framework's relative setter loads and sizes the
 * drawables and puts the first and third ids at start and end, so right-to-left layouts mirror
 * them. On older releases each non-zero id is loaded here, sized by setDrawableBounds, and placed
 * at absolute left and right. Both public methods do the same work for their own view type, and a
 * null view is ignored.
 */
package com.sellalia.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 *  Drawable工具类
 *
 */
public class DrawableUtil {

    public static void setTextViewDrawables(Context c, TextView textView, int left, int top, int right, int bottom) {
        if (textView == null) {
            return;
        }
        // The relative setter exists only from API 17, which is why this branch is gated on the
        // version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(left, top, right, bottom);
        } else {
            Drawable leftDw = left == 0 ? null : c.getResources().getDrawable(left);
            Drawable topDw = top == 0 ? null : c.getResources().getDrawable(top);
            Drawable rightDw = right == 0 ? null : c.getResources().getDrawable(right);
            Drawable bottomDw = bottom == 0 ? null : c.getResources().getDrawable(bottom);

            if (leftDw != null) {
                setDrawableBounds(leftDw);
            }
            if (topDw != null) {
                setDrawableBounds(topDw);
            }
            if (rightDw != null) {
                setDrawableBounds(rightDw);
            }
            if (bottomDw != null) {
                setDrawableBounds(bottomDw);
            }
            // setCompoundDrawables uses each drawable's current bounds, which default to empty, so
            // each drawable is sized before this call.
            textView.setCompoundDrawables(leftDw, topDw, rightDw, bottomDw);
        }
    }

    public static void setRadioButtonDrawables(Context c, RadioButton radioButton, int left, int top, int right, int bottom) {
        if (radioButton == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            radioButton.setCompoundDrawablesRelativeWithIntrinsicBounds(left, top, right, bottom);
        } else {
            Drawable leftDw = left == 0 ? null : c.getResources().getDrawable(left);
            Drawable topDw = top == 0 ? null : c.getResources().getDrawable(top);
            Drawable rightDw = right == 0 ? null : c.getResources().getDrawable(right);
            Drawable bottomDw = bottom == 0 ? null : c.getResources().getDrawable(bottom);

            if (leftDw != null) {
                setDrawableBounds(leftDw);
            }
            if (topDw != null) {
                setDrawableBounds(topDw);
            }
            if (rightDw != null) {
                setDrawableBounds(rightDw);
            }
            if (bottomDw != null) {
                setDrawableBounds(bottomDw);
            }
            radioButton.setCompoundDrawables(leftDw, topDw, rightDw, bottomDw);
        }
    }

    private static void setDrawableBounds(Drawable drawable) {
        // Minimum width and height, which for most drawables equal their intrinsic size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
    }
}
