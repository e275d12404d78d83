/*
 * Default item text color resource and pixel padding for QlDialog.Builder.
 */
package com.ql.widgetmodle.dialog;

import android.graphics.Rect;

import com.datong.fz.R;

public class DialogDefaults {

    public static final int textColor = R.color.ql_text_main;

    public static final Rect padding = new Rect(0, 5, 0, 10);
}
