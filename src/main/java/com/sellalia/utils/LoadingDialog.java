package com.sellalia.utils;

import android.app.Dialog;
import android.content.Context;

public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context, String message) {
        super(context);
    }
}
