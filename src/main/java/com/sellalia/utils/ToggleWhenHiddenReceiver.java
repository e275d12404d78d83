/*
 * Receives an InputMethodManager result code and calls InputMethodUtils.toggleInputMethod with its
 * context when the code reports the input method hidden.
 */
package com.sellalia.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;

final class ToggleWhenHiddenReceiver extends ResultReceiver {
    /**
     * Package-private and not set here, so the creator must fill it in before a result is
     * delivered.
     */
    Context context;

    // 输入法处于隐藏状态时切换输入法
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if ((resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN)
                || (resultCode == InputMethodManager.RESULT_HIDDEN)) {
            InputMethodUtils.toggleInputMethod(this.context);
        }
    }

    protected ToggleWhenHiddenReceiver() {
        // With a null Handler, onReceiveResult runs on whichever thread delivers the result.
        super(null);
    }
}
