/*
 * Shows the settings screen by hosting a SettingsFragment, created with isshowback set to true, in
 * the fl_container layout. initParams builds the fragment, keeps it in the public fragment field
 * and commits a replace transaction.
 */
package com.sellalia.main.activity;

import android.os.Bundle;
import android.os.Message;

import androidx.fragment.app.FragmentTransaction;

import app.home.SettingsFragment;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;

public class SettingActivity extends BaseActivity {

    @Override
    public void onMessage(Message message) {

    }

    public SettingsFragment fragment= null;

    @Override
    protected void initView() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_my_choose);
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void initParams() {
        FragmentTransaction transitionFragMan = getSupportFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        args.putBoolean("isshowback",true);
        fragment = SettingsFragment.newInstance(args);

        // replace removes any fragment fl_container already holds before adding this one.
        transitionFragMan.replace(R.id.fl_container,fragment);
        transitionFragMan.commit();
    }

    @Override
    protected void initOther() {

    }

}
