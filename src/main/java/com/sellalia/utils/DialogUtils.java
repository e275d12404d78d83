/*
 * Builds a themed dialog with a title, an optional message, one line of text per item in a list,
 * and a confirm button with an optional cancel button. The constructor only stores the values; the
 * views are looked up and filled in onCreate. Because of that, the setters that touch the buttons
 * or the input field work only after the dialog has been created, for example after show. Both
 * buttons dismiss the dialog and then call the IClickCallBack set through setonClick or
 * setEditTextItem, if one is set.
 */
package com.sellalia.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.app.IClickCallBack;

import java.util.List;

/**
 * 通用dialog类
 */
public class DialogUtils extends Dialog {

    private List<String> lst;
    private Context mContext;
    private TextView tvTitle, TvMsg;
    private String msg, title;
    private Button btnNo, btnYes;
    /**
     * When true, only the confirm button is shown; the cancel button and its divider are hidden.
     */
    private boolean trun;
    private LinearLayout llGroup;
    private EditText et_input;
    private IClickCallBack icallBack = null;
    /**
     * Set only by the Builder constructor; its button texts replace the layout's defaults in
     * onCreate.
     */
    private Builder builder = null;

    public DialogUtils(Context context, String title, String message, List<String> items, boolean trun) {
        super(context, R.style.DialogStyle);
        // A window feature must be requested before any content view is set, which is why this
        // runs in the constructor rather than in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        msg = message;
        this.title = title;
        this.trun = trun;
        lst = items;
        mContext = context;
        // A color of 0 is fully transparent, so only the layout's own background shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    public DialogUtils(Builder builder) {
        this(builder.context, builder.title, builder.message, builder.items, builder.singleButton);
        this.builder = builder;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ql_toast_main);
        tvTitle = findViewById(R.id.tv_toast_title);
        TvMsg = findViewById(R.id.tv_toast_message);
        et_input = findViewById(R.id.et_input);
        TvMsg.setMovementMethod(ScrollingMovementMethod.getInstance());
        View dividerLine = findViewById(R.id.divider_line);

        tvTitle.setText(title);
        // An empty or null message hides the message view so it takes no space.
        if (TextUtils.isEmpty(msg)) {
            TvMsg.setVisibility(View.GONE);
        } else {
            TvMsg.setVisibility(View.VISIBLE);
        }
        TvMsg.setText(msg);
        llGroup = ((LinearLayout) findViewById(R.id.ll_group));
        // A null list adds no rows. Each item becomes a centered 14sp TextView spanning the full
        // width (gravity 17 is Gravity.CENTER).
        if (lst != null) {
            for (String str : lst) {
                TextView textView = new TextView(mContext);
                textView.setText(str);
                textView.setTextSize(14.0F);
                textView.setTextColor(mContext.getResources().getColor(R.color.ql_text_main));
                textView.setGravity(17);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llGroup.addView(textView, lp);
            }
        }

        btnYes = findViewById(R.id.btn_toast_ok);
        btnNo = findViewById(R.id.btn_toast_no);
        if (trun) {
            btnNo.setVisibility(View.GONE);
            dividerLine.setVisibility(View.GONE);
        } else {
            btnNo.setVisibility(View.VISIBLE);
            dividerLine.setVisibility(View.VISIBLE);
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the callback runs, so the callback sees it
                    // already closing.
                    dismiss();
                    if (icallBack != null) {
                        icallBack.onClickCancel();
                    }
                }
            });
        }
        btnYes.setHeight(5);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (icallBack != null) {
                    icallBack.onClickOk();
                }
            }
        });
        if (builder != null) {
            // Both texts must be non-null, since isEmpty is called on them; an empty string keeps
            // the layout's text.
            if (!builder.noText.isEmpty())
                btnNo.setText(builder.noText);
            if (!builder.yesText.isEmpty())
                btnYes.setText(builder.yesText);
        }
    }

    /**
     * btnNo and btnYes are assigned in onCreate, so these setters need the dialog to have been
     * created.
     */
    public void setBtnCancelTitle(String title) {
        btnNo.setText(title);
    }

    public void setBtnYesTitle(String title) {
        btnYes.setText(title);
    }

    public void setBtnYesTitleColor(int color) {
        btnYes.setTextColor(color);
    }

    /**
     * Shows the input field prefilled with the message in place of the message text, and sets the
     * callback the buttons report to.
     */
    public void setEditTextItem(IClickCallBack iCallBack1) {
        et_input.setVisibility(View.VISIBLE);
        et_input.setText(msg);
        TvMsg.setVisibility(View.GONE);
        this.icallBack = iCallBack1;
    }


    public void setSingleChoiceItems(int resId, int checkedItem, final DialogInterface.OnClickListener listener) {
        String[] items = mContext.getResources().getStringArray(resId);
    }

    public void setonClick(IClickCallBack callBack) {
        this.icallBack = callBack;

    }

    /**
     * A non-static inner class, so creating one needs an enclosing DialogUtils. Its fields are
     * read directly by the DialogUtils(Builder) constructor, where singleButton becomes trun.
     */
    public class Builder {
        private String yesText;
        private String noText;
        private Context context;
        private String title;
        private String message;
        private List<String> items;
        private boolean singleButton;
    }

}
