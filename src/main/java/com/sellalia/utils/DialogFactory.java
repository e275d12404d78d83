/*
 * Builds a configured ActionSheetDialog from a mutable settings holder. Callers fill DialogBuilder
 * through its chained setters or directly, since every field is public, then call build() and
 * create(). create picks the item source, applies each numeric option only when it differs from
 * its -1 default, and finishes with applyOptions, which sets animations, cancel behaviour and two
 * options that override earlier ones.
 */
package com.sellalia.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseAdapter;

import com.flyco.animation.BaseAnimatorSet;
import com.flyco.dialog.entity.DialogMenuItem;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.flyco.dialog.widget.base.BaseDialog;

import java.util.ArrayList;

public class DialogFactory {
    /**
     * Read on every create() call; held by reference, so field changes made after build() affect
     * later dialogs.
     */
    private final DialogBuilder builder;

    public DialogFactory(DialogBuilder builder) {
        this.builder = builder;
    }

    /**
     * For the numeric fields, -1 means unset and leaves the dialog's own default in place. As an
     * int colour, -1 is opaque white (0xFFFFFFFF), so white in messageColor or buttonColor is
     * treated as unset.
     */
    public static class DialogBuilder {
        public Context context;
        public String title;
        public String[] itemArray;
        public ArrayList<DialogMenuItem> items;
        public BaseAdapter adapter;
        public View contentView;
        public BaseAnimatorSet titleStyle;
        public BaseAnimatorSet messageStyle;
        public boolean cancelable = false;            //返回键是否可以关闭
        public boolean canceledOnTouchOutside = false;    //点击外部是否可以关闭
        public int gravity = -1;
        public boolean autoDismiss = true;

        public int maxHeight = -1;
        public float widthRatio = -1;
        public float heightRatio = -1;
        public int titleSize = -1;
        public int messageColor = -1;
        public float messageSize = -1;
        public int buttonColor = -1;
        public int buttonSize = -1;
        public LayoutAnimationController layoutAnimation;
        public int animationRes = -1;
        public float radius = -1;
        public float dimAmount = -1;
        public float height = -1;
        public float padding = -1;
        /**
         * Passed to cancelText on every create() with no guard, so it always labels the cancel
         * button, even when null.
         */
        public String positiveText = "取消";
        public float negativeTextSize = -1;
        public float cornerRadius = -1;

        public DialogBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public DialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Takes an int that is stored in a float, so this setter only gives whole ratios (1
         * becomes 1.0f); a fractional ratio has to be assigned to the field directly.
         */
        public DialogBuilder setWidthRatio(int widthRatio) {
            this.widthRatio = widthRatio;
            return this;
        }

        public DialogBuilder setItemArray(String[] itemArray){
            this.itemArray = itemArray;
            return this;
        }

        public DialogFactory build() {
            return new DialogFactory(this);
        }
    }

    /**
     * Uses the first non-null source in the order itemArray, items, adapter; contentView goes to
     * whichever constructor is chosen.
     */
    public ActionSheetDialog create() {
        ActionSheetDialog dialog = null;
        if (builder.itemArray != null) {
            dialog = new ActionSheetDialog(builder.context, builder.itemArray, builder.contentView);
        } else if (builder.items != null) {
            dialog = new ActionSheetDialog(builder.context, builder.items, builder.contentView);
        } else if (builder.adapter != null) {
            dialog = new ActionSheetDialog(builder.context, builder.adapter, builder.contentView);
        }

        // If none of the three sources is set, dialog is still null here and this first call
        // throws NullPointerException.
        if (builder.titleSize != -1) {
            dialog.titleTextSize(builder.titleSize);
        }
        if (!TextUtils.isEmpty(builder.title)) {
            dialog.title(builder.title);
        }
        if (builder.dimAmount != -1) {
            dialog.heightScale(builder.height);
        }
        if (builder.widthRatio != -1) {
            dialog.widthScale(builder.widthRatio);
        }
        if (builder.maxHeight != -1) {
            dialog.maxHeight(builder.maxHeight);
        }
        // Applied unconditionally; defaults to true.
        dialog.autoDismiss(builder.autoDismiss);
        if (builder.messageColor != -1) {
            dialog.itemTextColor(builder.messageColor);
        }
        if (builder.heightRatio != -1) {
            dialog.heightScale(builder.heightRatio);
        }
        if (builder.gravity != -1) {
            dialog.gravity(builder.gravity);
        }
        if (builder.messageSize != -1) {
            dialog.itemTextSize(builder.messageSize);
        }
        if (builder.buttonColor != -1) {
            dialog.cancelTextColor(builder.buttonColor);
        }
        if (builder.buttonSize != -1) {
            dialog.cancelTextSize(builder.buttonSize);
        }
        if (builder.radius != -1) {
            dialog.cornerRadius(builder.widthRatio);
        }
        if (builder.dimAmount != -1) {
            dialog.dimAmount(builder.dimAmount);
        }
        // Passed even when null.
        dialog.layoutAnimation(builder.layoutAnimation);
        if (builder.animationRes != -1) {
            dialog.windowAnimations(builder.animationRes);
        }
        dialog.cancelText(builder.positiveText);
        if (builder.padding != -1) {
            dialog.itemPadding(builder.padding);
        }
        // Runs last, so a set negativeTextSize replaces the cancel text size taken from
        // buttonSize, and a set cornerRadius replaces the corner radius applied above.
        applyOptions(dialog);
        return dialog;
    }


    /**
     * titleStyle is used as the show animation and messageStyle as the dismiss animation; both are
     * passed even when null.
     */
    private void applyOptions(BaseDialog dialog) {
        dialog.showAnim(builder.titleStyle);
        dialog.dismissAnim(builder.messageStyle);
        if (builder.negativeTextSize != -1) {
            dialog.cancelTextSize(builder.negativeTextSize);
        }
        if (builder.cornerRadius != -1) {
            dialog.cornerRadius(builder.cornerRadius);
        }
        // Both flags default to false, so unless they are changed neither the back key nor an
        // outside touch closes the dialog.
        dialog.setCancelable(builder.cancelable);
        dialog.setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
    }
}
