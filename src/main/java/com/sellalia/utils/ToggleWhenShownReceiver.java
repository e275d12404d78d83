/*
 * Receives an InputMethodManager result code and calls InputMethodUtils.toggleInputMethod with its
 * context when the code reports the input method shown.
 */
package com.sellalia.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;

final class ToggleWhenShownReceiver extends ResultReceiver {
    /**
     * Package-private and not set here, so the creator must fill it in before a result is
     * delivered.
     */
    Context context;

    // 输入法处于显示状态时切换输入法
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if ((resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN)
                || (resultCode == InputMethodManager.RESULT_SHOWN)) {
            InputMethodUtils.toggleInputMethod(this.context);
        }
    }

    protected ToggleWhenShownReceiver() {
        // With a null Handler, onReceiveResult runs on whichever thread delivers the result.
        super(null);
    }
}
