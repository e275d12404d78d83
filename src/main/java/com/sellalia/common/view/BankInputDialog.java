/*
 * Collects up to two trimmed text values in a title-less dialog and hands them to a
 * ConfirmListener. The caller must set the title, hints and listener before the dialog is first
 * shown, because onCreate reads them once to build the layout. A field whose hint is null or empty
 * is hidden together with its divider, and validation skips it. Confirm shows the hint of the
 * first visible empty field as a toast; otherwise it passes both values to the listener and
 * closes.
 */
package com.sellalia.common.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.datong.fz.R;

/**
 * 普通输入框
 */
public class BankInputDialog extends Dialog implements View.OnClickListener {

    private TextView tvTitle;
    private EditText etFirst, etSec;
    private View divider_fir, divider_sec;
    private Button btnConfirm, btnCancel;
    private String title;
    private String et1;
    private String et2;
    /**
     * Serves three roles: the field's hint, the toast shown when the field is left empty, and the
     * switch that hides the field when it is empty.
     */
    private String firHint;
    private String secHint;
    private Context mContext;
    private ConfirmListener confirmListener;

    public BankInputDialog(Context context) {
        super(context);
        // Runs in the constructor so the no-title feature is already requested when onCreate later
        // calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = context;
    }

    private void findViews() {
        tvTitle = findViewById(R.id.tv_title);
        etFirst = findViewById(R.id.et_yh);
        etSec = findViewById(R.id.et_qs);
        divider_fir = findViewById(R.id.divider_yh);
        divider_sec = findViewById(R.id.divider_qs);
        btnConfirm = findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);
        btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // Both fields are read on every confirm, even a hidden one, so a hidden field
                // normally reaches the listener as an empty string.
                et1 = etFirst.getText().toString().trim();
                et2 = etSec.getText().toString().trim();
                // Only visible fields are required; the first empty one stops the confirm and
                // leaves the dialog open.
                if (etFirst.getVisibility() == View.VISIBLE && TextUtils.isEmpty(et1)) {
                    Toast.makeText(mContext, firHint, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (etSec.getVisibility() == View.VISIBLE && TextUtils.isEmpty(et2)) {
                    Toast.makeText(mContext, secHint, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The listener comes from setInputHints, so that call is a precondition for
                // confirming.
                confirmListener.onConfirm(et1, et2);
                dismiss();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ql_dialog_bankinput);
        findViews();
        // The title is applied only here, at creation; a null or empty title hides the whole title
        // row.
        tvTitle.setText(title);
        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(firHint)) {
            etFirst.setHint(firHint);
        } else {
            etFirst.setVisibility(View.GONE);
            divider_fir.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(secHint)) {
            etSec.setHint(secHint);
        } else {
            etSec.setVisibility(View.GONE);
            divider_sec.setVisibility(View.GONE);
        }
    }

    /**
     * 设置标题
     * @param title 标题
     */
    public void setTitle(String title) {
        // Only stores the value; since it is read in onCreate, a call made after the dialog was
        // first created does not change the displayed title.
        this.title = title;
    }

    /**
     * 设置输入框提示
     */
    public void setInputHints(String first, String sec, ConfirmListener confirmListener) {
        // A null or empty hint here hides that input and its divider, e.g. passing an empty second
        // hint gives a single-field dialog.
        this.firHint = first;
        this.secHint = sec;
        this.confirmListener = confirmListener;
    }

    public interface ConfirmListener {
        void onConfirm(String string, String val);
    }
}
