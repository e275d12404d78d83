/*
 * Shows TxbjFragment in the shared fl_container layout and sets the screen orientation policy from
 * configType before the fragment is attached.
 */
package com.sellalia.hq.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;

import app.detail.TxbjFragment;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;

/**
 * T型报价界面
 */
public class TxbjActivity extends BaseActivity {
    public TxbjFragment fieldFragment = null;

    @Override
    protected void initView() {
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void initOther() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_my_choose);
        // A configType of 11 locks the screen to portrait; any other value lets the sensor rotate
        // it.
        if (configType == 11) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void initParams() {
        // The created fragment is kept in the public fieldFragment field, which stays null until
        // this runs.
        androidx.fragment.app.FragmentTransaction fragmentManage = getSupportFragmentManager().beginTransaction();
        fieldFragment = new TxbjFragment();
        fragmentManage.replace(R.id.fl_container, fieldFragment);
        fragmentManage.commit();
    }

    @Override
    public void onMessage(Message msg) {
    }
}
