/*
 * Lets the user replace the reserve info stored on the qq account. A checkbox enables or disables
 * the modify button. Tapping that button opens a dialog, built once and reused, that shows the
 * current ReserveInfo and an edit box. Confirm sends the trimmed text, with ZJZH and PassWord,
 * through RequestBuilder.sendStockQuery on the qq connection. A reply with what 100 and arg1 60
 * stores the new text, sets RESULT_OK and closes the screen.
 */
package com.sellalia.ui.caifu.sdx;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import trade.protocol.RequestBuilder;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;

public class CaiFuModifyYuLiuXinInfoActivity extends BaseActivity {
    /**
     * The dialog is built on the first tap and kept, so later taps show it again with any text
     * already typed.
     */
    private Dialog dialog;
    /**
     * Read both when sending and again in onMessage, where it supplies the value to store.
     */
    private EditText infoEdit;

    @Override
    protected void initView() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.caifu_ql_activity_modify_yuliu_info);
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void initParams() {
        final Button modifyButton = findViewById(R.id.btn_modify);

        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText("修改预留信息");

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving via back also returns RESULT_OK, the same result as a successful change.
                setResult(RESULT_OK);
                finish();
            }
        });

        ((CheckBox) findViewById(R.id.checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The button's background and enabled state follow the checkbox; until the first
                // change, its state comes from the layout.
                if (isChecked) {
                    modifyButton.setBackgroundResource(R.color.ql_page_bg);
                    modifyButton.setEnabled(true);
                } else {
                    modifyButton.setBackgroundResource(R.color.color_79000000);
                    modifyButton.setEnabled(false);
                }
            }
        });
        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog == null) {
                    dialog = new Dialog(CaiFuModifyYuLiuXinInfoActivity.this, R.style.dialog_transparent);
                    dialog.setContentView(R.layout.caifu_ql_dialog_modify_yuliu_info);
                    dialog.setCancelable(false);
                    TextView oldInfoText = dialog.findViewById(R.id.tv_info);
                    // The old value is filled in only when the dialog is first built.
                    oldInfoText.setText(app.qqAccountInfo.mBasicInfo.ReserveInfo);

                    infoEdit = dialog.findViewById(R.id.et_info);

                    dialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String money = infoEdit.getText().toString().trim();
                            // Empty or whitespace-only input is refused before any request is
                            // sent.
                            if (TextUtils.isEmpty(money)) {
                                showToastMessage("新预留信息不能为空！");
                                return;
                            }

                            // The handler is set first so that the reply reaches this activity's
                            // onMessage.
                            app.mTradeqqNet.setHandler(handler);
                            RequestBuilder.sendStockQuery(app.mTradeqqNet, infoEdit.getText().toString().trim(),
                                    app.qqAccountInfo.mBasicInfo.ZJZH, app.qqAccountInfo.mBasicInfo.PassWord);
                        }
                    });
                }
                dialog.show();
            }
        });
    }

    @Override
    protected void initOther() {
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 100:
                switch (msg.arg1) {
                    case 60:
                        // The stored value is taken from the edit box at the time the reply
                        // arrives, trimmed in the same way as the value that was sent.
                        app.qqAccountInfo.mBasicInfo.ReserveInfo = infoEdit.getText().toString().trim();
                        setResult(RESULT_OK);
                        finish();
                        break;
                }
                break;
        }
    }
}
