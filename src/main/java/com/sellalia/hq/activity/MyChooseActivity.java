/*
 * Hosts a watchlist screen: initData sets the layout that holds fl_container, and initParams puts
 * a WatchlistFragment into it. The other hooks do nothing.
 */
package com.sellalia.hq.activity;

import android.os.Bundle;
import android.os.Message;

import app.detail.WatchlistFragment;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;

public class MyChooseActivity extends BaseActivity {

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_my_choose);
    }

    @Override
    protected void initParams() {
        // replace removes any fragment already in fl_container before adding the new one.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_container, new WatchlistFragment().createInstance(true, true)).commit();
    }
    @Override
    public void onMessage(Message msg) {

    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initOther() {

    }
}
