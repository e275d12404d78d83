/*
 * Limits repeated toasts by reusing one shared Toast: a different message is shown at once, while
 * the same message is shown again only after more than 2000 ms. showShortToast skips this logic
 * and always creates a new toast from the application context.
 */
package com.sellalia.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.sellalia.common.app.QlMobileApp;

import java.lang.ref.WeakReference;

public class ToastUtils {
    /**
     * Created on the first call and kept for the life of the process.
     */
    protected static Toast toast = null;
    private static long lastShowTime;  // 上次提示时间
    private static long currentTime;
    private static String lastMessage;

    public static void showToast(Context context, String message) {
        // Built from the application context, so the static Toast does not keep the caller's
        // Activity; the reference is read once, straight away.
        WeakReference<Context> mWeakReference = new WeakReference<>(context.getApplicationContext());
        // The first call does not record lastMessage and leaves currentTime at 0, so the next call
        // always counts as a new message.
        if (toast == null) {
            toast = Toast.makeText(mWeakReference.get(), message, Toast.LENGTH_SHORT);
            toast.show();
            lastShowTime = System.currentTimeMillis();
        } else {
            currentTime = System.currentTimeMillis();
            boolean isDiffButton = !TextUtils.equals(message, lastMessage);
            if (isDiffButton) {
                lastMessage = message;
                toast.setText(message);
                toast.show();
            } else {
                long diffTime = currentTime - lastShowTime;
                // Example: a toast shown at t = 1000 and the same text at t = 2500 differ by 1500
                // ms, so the second toast is not shown.
                if (diffTime > 2000) {
                    toast.show();
                }
            }
        }
        // Updated even when the toast was suppressed, so repeats closer than 2000 ms apart keep
        // pushing the window forward.
        lastShowTime = currentTime;
    }

    public static void showShortToast(String msg) {
        Toast.makeText(QlMobileApp.getInstance().getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
