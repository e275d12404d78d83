/*
 * Futures home screen that sets its layout in initData and, in initParams, replaces whatever sits
 * in fl_container with a new OrderEntryFragment. Because it uses replace rather than add, running
 * initParams again swaps in a fresh fragment instead of stacking a second one.
 */
package com.sellalia.futures.trade.activity;

import android.os.Bundle;
import android.os.Message;

import androidx.fragment.app.FragmentTransaction;

import app.order.ui.OrderEntryFragment;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;

/**
 * 期货主页
 */
public class QLFuturesMainActivity extends BaseActivity {

    @Override
    public void onMessage(Message msg) {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_qh_main);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initParams() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.fl_container, new OrderEntryFragment());

        transaction.commit();
    }

    @Override
    protected void initOther() {

    }
}
