/*
 * Hosts TradeTabFragment in fl_content, opening on the tab given by the trade_index extra (0 when
 * absent), and forwards activity results to that fragment.
 */
package com.sellalia.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import androidx.fragment.app.FragmentTransaction;

import app.home.TradeTabFragment;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;

public class TradeActivity extends BaseActivity {

    private TradeTabFragment tradeFragment = null;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_trade);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any exception here is swallowed, including tradeFragment still being null before
        // initParams, so a delivered result never crashes the activity.
        try {
            tradeFragment.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {}
    }

    @Override
    protected void initView() {
        
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initParams() {
        FragmentTransaction transitionFragMan = getSupportFragmentManager().beginTransaction();

        tradeFragment = new TradeTabFragment();
        // selectedTab is set before the commit so the fragment already holds it when it is
        // attached.
        tradeFragment.selectedTab = getIntent().getIntExtra("trade_index", 0);

        transitionFragMan.replace(R.id.fl_content, tradeFragment);
        transitionFragMan.commit();
    }

    @Override
    protected void initOther() {

    }

    @Override
    public void onMessage(Message message) {

    }
}
