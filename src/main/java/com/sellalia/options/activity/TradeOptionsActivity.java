/*
 * Sets a title and a back view, then places TradeHomeFragment in fl_container only when
 * getQSIDFromMIniFile() returns 75. For any other value the container stays empty and the
 * transaction is never committed.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.norvoza.TradeHomeFragment;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;

public class TradeOptionsActivity extends BaseActivity implements View.OnClickListener{

    private TextView backView;
    private TextView titleView;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_order_opt);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {

    }

    @Override
    public void onBackPressed() {
        // The system back key finishes this activity and then asks the application to exit. The
        // on-screen back view only finishes it.
        super.onBackPressed();
        QlMobileApp.getInstance().ExitApp();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.tv_back){
            finish();
        }
    }

    @Override
    protected void initParams() {
        backView = findViewById(R.id.tv_back);
        titleView = findViewById(R.id.tv_title);
        backView.setOnClickListener(this::onClick);
        titleView.setText("期权交易");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if(app.getQSIDFromMIniFile() == 75) {
            ft.replace(R.id.fl_container, new TradeHomeFragment());
            ft.commit();
        }
    }

    @Override
    protected void initOther() {

    }

    @Override
    public void onMessage(Message msg) {

    }
}
