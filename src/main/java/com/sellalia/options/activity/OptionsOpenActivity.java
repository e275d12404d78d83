package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.lockunlock.PositionFragment;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.view.HScrollViewPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * 持仓: hosts the option PositionFragment. Rows built from HScrollViewPosition register here, and
 * the row being touched moves every other registered row to the same horizontal offset.
 */
public class OptionsOpenActivity extends BaseActivity {

    private TextView titleView;

    /**
     * The row the user touched last; only its scrolling is passed on to the others.
     */
    public HScrollViewPosition scrollView;

    private List<HScrollViewPosition> scrollViews = new ArrayList<>();

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The shared host layout: fl_content takes the fragment, tv_title the title.
        setContentView(R.layout.ql_activity_options_cancel);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fl_content, new PositionFragment());
        ft.commit();
    }

    @Override
    protected void initParams() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText("持仓");
        // The right text and the refresh button of the shared layout are not used on this page.
        findViewById(R.id.tv_right).setVisibility(View.GONE);
        findViewById(R.id.iv_refresh).setVisibility(View.GONE);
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

    /**
     * A new row starts at the offset the registered rows already show.
     */
    public void registerScrollView(final HScrollViewPosition view) {
        if (!scrollViews.isEmpty()) {
            // The last row stands for all, since syncScroll keeps every row at one offset.
            final int x = scrollViews.get(scrollViews.size() - 1).getScrollX();
            // Posted, so the scroll runs after the new row has been attached and laid out.
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.scrollTo(x, 0);
                }
            });
        }
        // Added after the offset is read, so the new row never reads its own offset of 0.
        scrollViews.add(view);
    }

    public void syncScroll(int l, int t, int oldl, int oldt) {
        for (HScrollViewPosition view : scrollViews) {
            // The touched row is the source and already shows the offset; only the others are
            // moved.
            if (view != scrollView) {
                view.smoothScrollTo(l, t);
            }
        }
    }
}
