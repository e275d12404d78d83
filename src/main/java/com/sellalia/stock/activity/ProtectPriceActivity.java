/*
 * Lets the user pick a protect price for a buy or sell order, either with one of six preset
 * buttons or by typing a custom value, and returns the choice to the caller. initView reads the
 * buy/sell flag, initParams binds the six buttons and labels them for that side, initListener
 * highlights the first preset, and initOther wires the back, confirm and text-change listeners.
 * isSeleted holds the chosen preset and isSeletedTmp the button currently highlighted. A positive
 * custom value clears the presets and blocks preset taps. Confirm returns result code 990 with a
 * protect_price_type extra.
 */
package com.sellalia.stock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;

public class ProtectPriceActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvTitle;
    private TextView tvEnsure;
    private EditText etPrice7;
    private Button[] priceBtns;
    /**
     * Index 0–5 into priceBtns of the chosen preset; isSeletedTmp holds the button currently
     * highlighted so it can be unselected when the choice moves.
     */
    private int isSeleted = 0;
    private int isSeletedTmp = 0;
    public boolean isBuy = true;

    @Override
    public void onMessage(Message msg) {

    }

    /**
     * 清除所有按钮的选中状态
     */
    private void initApp() {
        // Resets both indexes to the first preset and unhighlights every button; called when a
        // positive custom price is entered so no preset looks active.
        isSeletedTmp = isSeleted = 0;

        for (Button btn : priceBtns) {
            btn.setSelected(false);
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.tv_back) {
            // Back also uses code 990 but with no data, so the caller can tell cancel from confirm
            // by the missing intent.
            setResult(990, null);
            finish();

        } else if (i == R.id.tv_right) {
            Intent result = new Intent();
            String protectPriceType = (String) priceBtns[isSeleted].getTag();
            String etProtectPrice = etPrice7.getText().toString();
            // The typed value wins when it is non-empty and not zero, otherwise the tag of the
            // selected preset button is returned: text "15" returns "15", while empty or "0" falls
            // back to the tag.
            result.putExtra("protect_price_type", (!TextUtils.isEmpty(etProtectPrice) && Integer.parseInt(etProtectPrice) != 0) ? etProtectPrice : protectPriceType);
            setResult(990, result);
            finish();

        }
    }

    @Override
    protected void initView() {

        // Must run before initParams, which chooses the button labels from isBuy; an absent extra
        // means buy.
        isBuy = this.getIntent().getBooleanExtra("isPurchase", true);
    }


    /**
     * 输入了自定义保护价时不切换按钮选中状态
     */
    public void selectProtectPriceType(View v) {

        int i = v.getId();
        // A positive custom price locks the presets, so taps do nothing until the field is emptied
        // or set to zero.
        if (!TextUtils.isEmpty(etPrice7.getText().toString()) && Integer.parseInt(etPrice7.getText().toString()) > 0) {

        } else {
            if (i == R.id.btn_price1) {
                isSeleted = 0;
            } else if (i == R.id.btn_price2) {
                isSeleted = 1;
            } else if (i == R.id.btn_price3) {
                isSeleted = 2;
            } else if (i == R.id.btn_price4) {
                isSeleted = 3;
            } else if (i == R.id.btn_price5) {
                isSeleted = 4;
            } else if (i == R.id.btn_price6) {
                isSeleted = 5;
            }
            // Highlight the new choice, then unhighlight the previous one and remember it: with 2
            // selected, tapping btn_price5 sets 4, selects button 4, deselects button 2 and sets
            // isSeletedTmp to 4. Re-tapping the same button leaves the highlight unchanged.
            priceBtns[isSeleted].setSelected(true);
            if (isSeleted != isSeletedTmp) {
                priceBtns[isSeletedTmp].setSelected(false);
                isSeletedTmp = isSeleted;
            }
        }
    }

    @Override
    protected void initListener() {
        tvTitle.setText("设置保护价");
        tvEnsure.setText("完成");

        // Needs priceBtns from initParams; the screen starts with the first preset highlighted.
        priceBtns[isSeleted].setSelected(true);
    }

    @Override
    protected void initParams() {
        tvTitle = findViewById(R.id.tv_title);
        tvEnsure = findViewById(R.id.tv_right);
        tvEnsure.setVisibility(View.VISIBLE);
        etPrice7 = findViewById(R.id.et_price7);

        priceBtns = new Button[6];
        priceBtns[0] = findViewById(R.id.btn_price1);
        priceBtns[1] = findViewById(R.id.btn_price2);
        priceBtns[2] = findViewById(R.id.btn_price3);
        priceBtns[3] = findViewById(R.id.btn_price4);
        priceBtns[4] = findViewById(R.id.btn_price5);
        priceBtns[5] = findViewById(R.id.btn_price6);

        // Buy orders label the presets with the up strings, sell orders with the down strings;
        // only the text changes, the indexes stay the same.
        if (isBuy) {//买入
            priceBtns[0].setText(getResources().getString(R.string.up_priec));
            priceBtns[1].setText(getResources().getString(R.string.protect_price_up_1));
            priceBtns[2].setText(getResources().getString(R.string.protect_price_up_2));
            priceBtns[3].setText(getResources().getString(R.string.protect_price_up_3));
            priceBtns[4].setText(getResources().getString(R.string.protect_price_up_4));
            priceBtns[5].setText(getResources().getString(R.string.protect_price_up_5));
        } else {//卖出
            priceBtns[0].setText(getResources().getString(R.string.down_price));
            priceBtns[1].setText(getResources().getString(R.string.protect_price_down_1));
            priceBtns[2].setText(getResources().getString(R.string.protect_price_down_2));
            priceBtns[3].setText(getResources().getString(R.string.protect_price_down_3));
            priceBtns[4].setText(getResources().getString(R.string.protect_price_down_4));
            priceBtns[5].setText(getResources().getString(R.string.protect_price_down_5));
        }
    }

    @Override
    protected void initOther() {
        findViewById(R.id.tv_back).setOnClickListener(this);
        tvEnsure.setOnClickListener(this);
        etPrice7.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a positive whole number clears the presets; emptying the text afterwards
                // does not reselect any button.
                if (!TextUtils.isEmpty(s.toString()) && Integer.parseInt(s.toString()) > 0){
                    initApp();
                }
            }
        });
    }

    @Override
    protected void initData(Bundle mBundle) {
        setContentView(R.layout.ql_activity_protect_price);
    }
}
