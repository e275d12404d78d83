/*
 * Builds its layout in code when first created: a centred vertical panel on a see-through window,
 * holding a progress spinner and, only when the message is non-empty, white centred text.
 */
package com.sellalia.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The waiting dialog shown while a request runs: a spinner and the message under it. Touches
 * outside it do not close it; the back key does.
 */
public class LoadingDialog extends Dialog {

    private final String message;

    public LoadingDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView; after content is added,
        // Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The 20 dp padding becomes device pixels.
        int padding = DensityUtils.dpToPx(getContext(), 20);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(padding, padding, padding, padding);
        // Alpha 0xCC is 204 of 255, about 80 % opaque black.
        content.setBackgroundColor(0xCC000000);
        content.addView(new ProgressBar(getContext()));
        if (!TextUtils.isEmpty(message)) {
            TextView text = new TextView(getContext());
            text.setText(message);
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
            content.addView(text);
        }
        setContentView(content);
        if (getWindow() != null) {
            // A transparent window background hides the default dialog frame, so only the dark
            // panel shows.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCanceledOnTouchOutside(false);
    }
}
