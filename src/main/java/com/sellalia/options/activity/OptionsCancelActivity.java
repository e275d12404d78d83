/*
 * Hosts an OrderCancelFragment for cancelling orders, with a title bar holding back, right and
 * refresh buttons. initParams binds the views and listeners, and initListener then builds the
 * fragment, sets its flags from two config switches and places it in fl_content. initListener
 * relies on rightButton and refreshButton already being bound. Taps on the right and refresh
 * buttons reach the fragment only while app.isTradeLogin is true, and onMessage handles nothing.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.norvoza.OrderCancelFragment;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;

public class OptionsCancelActivity extends BaseActivity {

    TextView titleView;
    TextView rightButton;
    ImageView refreshButton;

    /**
     * Set in initListener; the button listeners null-check it, so a tap before then does nothing.
     */
    private OrderCancelFragment cancelFragment = null;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_options_cancel);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        cancelFragment = new OrderCancelFragment();
        // With both switches on, checkMode becomes 1 and both buttons are hidden; otherwise both
        // buttons show and checkMode keeps the fragment's own value.
        if(app.mConfigInfo.getShowSeptemberDemand()&&app.mConfigInfo.getShowBatchCancellation()){
            cancelFragment.checkMode = 1;
            rightButton.setVisibility(View.GONE);
            refreshButton.setVisibility(View.GONE);
        }else {
            rightButton.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.VISIBLE);
        }
        // These two flags are set in both cases before the commit.
        cancelFragment.openedFromMain = true;
        cancelFragment.singleCancelMode = true;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already held in fl_content.
        ft.replace(R.id.fl_content, cancelFragment);
        ft.commit();
    }

    @Override
    protected void initParams() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText(getString(R.string.ce_dan));

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rightButton = findViewById(R.id.tv_right);

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored when not logged in for trading; otherwise it asks the fragment to
                // initBase.
                if (!app.isTradeLogin) return;
                if (null != cancelFragment) {
                    cancelFragment.initBase();
                }
            }
        });

        refreshButton = findViewById(R.id.iv_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same login guard applies before refreshOrderList.
                if (!app.isTradeLogin) return;
                if (null != cancelFragment) {
                    cancelFragment.refreshOrderList();
                }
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
