package com.flyco.dialog.widget.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.flyco.animation.BaseAnimatorSet;

/**
 * Stand-in for the Flyco dialog library's base dialog (not served by a registry): a plain Dialog
 * whose content has rounded corners and plays an animation when it shows and when it closes.
 */
public class BaseDialog extends Dialog {

    protected BaseAnimatorSet showAnim;
    protected BaseAnimatorSet dismissAnim;
    protected float cornerRadius = 5;
    protected float cancelTextSize = 17;
    private View content;

    public BaseDialog(Context context) {
        super(context);
    }

    public void showAnim(BaseAnimatorSet showAnim) {
        this.showAnim = showAnim;
    }

    public void dismissAnim(BaseAnimatorSet dismissAnim) {
        this.dismissAnim = dismissAnim;
    }

    public void cancelTextSize(float cancelTextSize) {
        this.cancelTextSize = cancelTextSize;
    }

    public void cornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    /**
     * Sets the content on a white background with the rounded corners chosen.
     */
    protected void setRoundedContent(View content) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(cornerRadius);
        content.setBackground(background);
        this.content = content;
        setContentView(content);
    }

    @Override
    public void show() {
        super.show();
        if (showAnim != null && content != null) {
            showAnim.playOn(content);
        }
    }

    @Override
    public void dismiss() {
        if (dismissAnim != null && content != null) {
            dismissAnim.playOn(content);
        }
        // Closes at once, so the close animation is cut short; the Flyco dialog closes only when
        // it ends.
        super.dismiss();
    }
}
