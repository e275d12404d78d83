/*
 * Runs the futures trading login screen as the view half of a LoginPresenter. The presenter is
 * started through LoginFutures, reads the entered account data through getLoginInfo, and answers
 * through showLoading, hideLoading, showMessage and navigateToMain. initListener uses the views
 * found in initParams and creates the presenter, so initParams must run first. The presenter's
 * event-bus subscription is held only between onResume and onPause.
 */
package com.sellalia.futures.trade.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.order.request.OrderRequestParams;
import app.trade.presenter.LoginPresenter;
import app.trade.view.LoginView;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.utils.DeviceInfoUtil;

/**
 * 期货登陆
 */
public class QLFuturesLoginActivity extends BaseActivity implements LoginView {

    private TextView titleView;
    private EditText userInput;
    private EditText passwordInput;

    private LoginPresenter presenter = null;

    /**
     * Takes a View so it can serve as a click handler; presenter is null until initListener has
     * run.
     */
    public void LoginFutures(View view) {
        presenter.login();
    }

    @Override
    public void onMessage(Message msg) {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_login_qh);
    }

    @Override
    protected void initView() {

    }

    @Override
    public void showLoading() {
        showLoading("\u767b\u5f55\u4e2d\uff0c\u8bf7\u7a0d\u4faf...");
    }

    @Override
    public void hideLoading() {
        dismissLoading();
    }

    @Override
    public void showMessage(String message) {
        showToast(message);
    }

    @Override
    public void navigateToMain() {
        // Opens the main futures screen with sub_index 4, then finishes so Back does not return to
        // login.
        Intent intent = new Intent(appContext, QLFuturesMainActivity.class);
        intent.putExtra("sub_index", 4);
        startActivity(intent);
        finish();
    }

    @Override
    public OrderRequestParams getLoginInfo() {
        // Fills a fresh OrderRequestParams: accountCode gets the trimmed customer number,
        // stockCode the trimmed trade password, stockName the IP address, price the MAC address
        // and quantity a fixed client string.
        OrderRequestParams params = new OrderRequestParams();
        params.accountCode = userInput.getText().toString().trim(); //客户号
        params.stockCode = passwordInput.getText().toString().trim(); //交易密码
        params.stockName = DeviceInfoUtil.getIpAddress();
        params.price = DeviceInfoUtil.getMacAddress2(this);
        params.quantity = "V5.4.0.63(20210309)";
        return params;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with registering in onResume, so presenter events reach this
        // screen only while it is in the foreground.
        presenter.unregisterEventBus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Needs presenter, which initListener creates.
        presenter.registerEventBus();
    }

    @Override
    protected void initListener() {
        titleView.setText("\u671f\u8d27\u4ea4\u6613\u767b\u9646");
        presenter = new LoginPresenter(this);

        // In debug mode both input fields are pre-filled.
        if (app.getIsDebug()) {
            userInput.setText("100001");
            passwordInput.setText("YOUR_PASSWORD");
        }
    }

    @Override
    protected void initParams() {
        titleView = findViewById(R.id.tv_title);
        userInput = findViewById(R.id.et_user);
        passwordInput = findViewById(R.id.et_pwd);
    }

    @Override
    protected void initOther() {
        // The back control just closes the screen.
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });
    }
}
