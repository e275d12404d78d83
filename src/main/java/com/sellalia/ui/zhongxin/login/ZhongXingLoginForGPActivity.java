package com.sellalia.ui.zhongxin.login;

import android.os.Bundle;
import android.os.Message;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;

/**
 * ZhongXing stock login screen (broker 3002) when it is started on its own: it hosts the broker's
 * stock login fragment, GpTradeLoginFragment, which does the whole login and closes this screen.
 */
public class ZhongXingLoginForGPActivity extends BaseActivity {

    @Override
    protected void initData(Bundle savedInstanceState) {
        // R.layout.fragment supplies frameLayout, the container the login fragment is placed in.
        setContentView(R.layout.fragment);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        // Placed when the screen starts; the fragment ends the login and closes this screen.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayout, new GpTradeLoginFragment())
                .commit();
    }

    @Override
    protected void initParams() {

    }

    @Override
    protected void initOther() {

    }

    @Override
    public void onMessage(Message msg) {

    }
}
