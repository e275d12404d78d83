/*
 * QR-code share screen: it inflates its layout, sets the title and makes the back button finish
 * the activity.
 */
package com.sellalia.main.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;

public class ShareActivity extends BaseActivity {

    private TextView backView;
    private TextView titleView;

    @Override
    public void onMessage(Message message) {

    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_share);
    }

    @Override
    protected void initListener() {
        // titleView is found in initParams, so initParams must have run first or this throws a
        // NullPointerException.
        titleView.setText("二维码分享");
    }

    @Override
    protected void initParams() {
        backView = findViewById(R.id.tv_back);
        titleView = findViewById(R.id.tv_title);
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

}
