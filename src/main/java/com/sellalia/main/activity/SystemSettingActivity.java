/*
 * Settings host built directly on FragmentActivity. It sets the layout, blocks screenshots when
 * configured, and places a SettingsFragment created with isshowback true into fl_main.
 */
package com.sellalia.main.activity;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.home.SettingsFragment;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;

public class SystemSettingActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ql_activity_system_setting);
        if (QlMobileApp.getInstance().mConfigInfo.getScreenshotsDisabled()){
            // FLAG_SECURE keeps the window out of screenshots and screen recordings; it is added
            // only when the app config disables screenshots.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        FragmentTransaction transitionFragMan = getSupportFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        args.putBoolean("isshowback",true);
        SettingsFragment fragment = SettingsFragment.newInstance(args);

        transitionFragMan.replace(R.id.fl_main, fragment);
        transitionFragMan.commit();
    }

}
