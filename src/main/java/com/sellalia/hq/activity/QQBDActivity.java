/*
 * Shows QqbdFragment by placing a new instance into the fl_container frame of the shared layout;
 * the other lifecycle hooks and the message handler are empty.
 */
package com.sellalia.hq.activity;

import android.os.Bundle;
import android.os.Message;

import app.detail.QqbdFragment;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;

public class QQBDActivity extends BaseActivity {

    @Override
    protected void initListener() {
    }

    @Override
    protected void initOther() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_my_choose);
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initParams() {
        // Uses replace, so any fragment already in fl_container is swapped out rather than
        // stacked; the layout from initData must already be set.
        androidx.fragment.app.FragmentTransaction fragmentManage = getSupportFragmentManager().beginTransaction();
        QqbdFragment qqbdFragment = new QqbdFragment();
        fragmentManage.replace(R.id.fl_container, qqbdFragment);
        fragmentManage.commit();
    }


    @Override
    public void onMessage(Message msg) {
    }
}
