package com.sellalia.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Keeps the last toast it showed, so that a screen can take back its own toast: BaseActivity
 * shows the app name when it pauses and removes that toast when a screen of the app resumes.
 */
public class ToastManager {

    private static final ToastManager instance = new ToastManager();

    private Toast lastToast;
    private String lastText;

    public static ToastManager getInstance() {
        return instance;
    }

    public void showToast(Activity activity, String text) {
        // The application context keeps the toast from holding the activity.
        lastToast = Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_SHORT);
        lastText = text;
        lastToast.show();
    }

    /**
     * Cancels the last toast when it carries this text.
     */
    public void removeLastToast(Activity activity, String text) {
        // A toast is cancelled only when its text matches, so a toast showing other text stays.
        if (lastToast != null && TextUtils.equals(lastText, text)) {
            lastToast.cancel();
            lastToast = null;
            lastText = null;
        }
    }
}
