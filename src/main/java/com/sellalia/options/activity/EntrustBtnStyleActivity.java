/*
 * Lets the user choose between two entrust button styles, stored as the boolean
 * "entrust_btn_style" in app.spUtils, and marks the current one with a check icon. Every exit
 * returns result code 222: the back view, the system back key and either style choice. The caller
 * therefore sees the same code however the screen closes.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;

/**
 * 委托按钮风格
 */
public class EntrustBtnStyleActivity extends BaseActivity {

    private TextView titleView;//标题
    private ImageView selectedIcon1;
    private ImageView selectedIcon2;

    @Override
    protected void initData(Bundle bundle) {
        setContentView(R.layout.ql_activity_entrustbtn_style);
    }

    @Override
    public void onMessage(Message message) {

    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        titleView.setText("委托风格");
    }

    @Override
    protected void initParams() {
        titleView = findViewById(R.id.tv_title);
        selectedIcon1 = findViewById(R.id.iv_selected);
        selectedIcon2 = findViewById(R.id.iv_selected2);
        // A missing preference defaults to true, which shows style 2 as selected; false shows
        // style 1.
        boolean btn_style = app.spUtils.getBoolean("entrust_btn_style", true);
        if (btn_style) {
            selectedIcon1.setVisibility(View.INVISIBLE);
            selectedIcon2.setVisibility(View.VISIBLE);
        } else {
            selectedIcon1.setVisibility(View.VISIBLE);
            selectedIcon2.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void initOther() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(222);
                finish();
            }
        });
    }

    //选择风格1
    public void SelectStyle(View view) {
        // Public with a View parameter, the form an android:onClick layout handler needs. Style 1
        // is saved as false.
        selectedIcon1.setVisibility(View.VISIBLE);
        selectedIcon2.setVisibility(View.INVISIBLE);
        app.spUtils.putBoolean("entrust_btn_style", false);
        setResult(222);
        finish();
    }

    //选择风格2
    public void SelectStyle2(View view) {
        // Style 2 is saved as true, the same value as the default, so choosing it matches the
        // state before any choice was made.
        selectedIcon1.setVisibility(View.INVISIBLE);
        selectedIcon2.setVisibility(View.VISIBLE);
        app.spUtils.putBoolean("entrust_btn_style", true);
        setResult(222);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling so the system back key also returns 222.
        setResult(222);
        finish();
    }
}
