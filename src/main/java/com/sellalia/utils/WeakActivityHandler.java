package com.sellalia.utils;

import android.app.Activity;
import android.os.Handler;

public class WeakActivityHandler extends Handler {
    public WeakActivityHandler(Activity activity) {
    }
}
