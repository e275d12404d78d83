/*
 * Toggles the soft input window through the system InputMethodManager, passing SHOW_FORCED as the
 * show flag and no hide flags.
 */
package com.sellalia.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class InputMethodUtils {
    public static void toggleInputMethod(Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    }
}
