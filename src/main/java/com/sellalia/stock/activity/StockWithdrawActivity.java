/*
 * Places WithdrawFragment in fl_content and turns the shared title bar into a back-only bar titled
 * 股票撤单; back finishes the activity and messages go unhandled.
 */
package com.sellalia.stock.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.trade.stock.WithdrawFragment;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;

/**
 * 股票撤单: hosts WithdrawFragment.
 */
public class StockWithdrawActivity extends BaseActivity {

    private TextView titleView;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_options_cancel);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // An empty Bundle is passed, so the fragment starts with no preset arguments.
        ft.replace(R.id.fl_content, WithdrawFragment.newInstance(new Bundle()));
        ft.commit();
    }

    @Override
    protected void initParams() {
        // Relies on setContentView in initData having run, or findViewById returns null here.
        titleView = findViewById(R.id.tv_title);
        titleView.setText("股票撤单");
        findViewById(R.id.tv_right).setVisibility(View.GONE);
        findViewById(R.id.iv_refresh).setVisibility(View.GONE);
        // Back only finishes the activity; nothing is saved or sent.
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initOther() {

    }

    @Override
    public void onMessage(Message msg) {
    }
}
