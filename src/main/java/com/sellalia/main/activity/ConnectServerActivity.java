/*
 * Lists the quote, option-trade and stock-trade server addresses and the two trade server versions
 * taken from app.mConnectAddress. The layout is set in initData and the views are bound in
 * initParams; initListener needs those views and fills each row or hides it when its data is
 * empty. Each address string is split on '|', with token 1 as host:port and token 2 as the mode.
 * Trade rows appear only when the matching login flag is set, and the back button closes the
 * screen.
 */
package com.sellalia.main.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.utils.StringUtils;

public class ConnectServerActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvTitle;
    private TextView tvBack;
    private TextView tvQq;
    private TextView tvHq;
    private TextView tvGp;
    private TextView tvGpServer;
    private TextView tvQqServer;

    @Override
    protected void initView() {

    }

    @Override
    protected void initData(Bundle args) {
        setContentView(R.layout.ql_activity_connect_server);
    }

    @Override
    protected void initListener() {
        String hqMsg, qqMsg, gpMsg;
        String gpServer, qqServer;
        hqMsg = app.mConnectAddress.hqAddress;
        qqMsg = app.mConnectAddress.qqAddress;
        gpMsg = app.mConnectAddress.gpAddress;

        gpServer = app.mConnectAddress.gpserverVersion;
        qqServer = app.mConnectAddress.qqserverVersion;

        // One builder is reused for every row; setLength(0) clears it before each row after the
        // first.
        StringBuilder sb = new StringBuilder();

        // 判断行情是否为空
        if (TextUtils.isEmpty(hqMsg)) {
            tvHq.setVisibility(View.GONE);
        } else {

            // Token 1 is split at its last colon: part 0 is shown as the host and part 1 as the
            // port.
            String address = StringUtils.extractToken(hqMsg, 1, '|');

            String ipAdd = StringUtils.splitAtLastColon(address, 0);

            String port = StringUtils.splitAtLastColon(address, 1);
            // Token 2 is appended after the port as the connection mode.
            String mode = StringUtils.extractToken(hqMsg, 2, '|');
            sb.append("行情").append("\n").append(ipAdd).append(" 端口: ").append(port).append(" ").append(mode);
            tvHq.setText(sb.toString());
        }

        //判断期权是否为空
        if (TextUtils.isEmpty(qqMsg)) {
            tvQq.setVisibility(View.GONE);
        } else {
            // The option address is shown only while isTradeLogin is set; otherwise the row is
            // hidden even when an address exists.
            if (app.isTradeLogin) {

                sb.setLength(0);
                String address = StringUtils.extractToken(qqMsg, 1, '|');

                String ipAdd = StringUtils.splitAtLastColon(address, 0);
                String port = StringUtils.splitAtLastColon(address, 1);
                String mode = StringUtils.extractToken(qqMsg, 2, '|');
                sb.append("期权交易").append("\n").append(ipAdd).append(" 端口: ").append(port).append(" ").append(mode);
                tvQq.setText(sb.toString());
            } else {
                tvQq.setVisibility(View.GONE);
            }
        }

        if (TextUtils.isEmpty(gpMsg)) {
            tvGp.setVisibility(View.GONE);
        } else {
            // The stock address is shown only while isGpLogin is set.
            if (app.isGpLogin) {

                sb.setLength(0);
                String address = StringUtils.extractToken(gpMsg, 1, '|');
                String ipAdd = StringUtils.splitAtLastColon(address, 0);
                String port = StringUtils.splitAtLastColon(address, 1);
                String mode = StringUtils.extractToken(gpMsg, 2, '|');
                sb.append("股票交易").append("\n").append(ipAdd).append(" 端口: ").append(port).append(" ").append(mode);
                tvGp.setText(sb.toString());
            } else {
                tvGp.setVisibility(View.GONE);
            }
        }

        if (TextUtils.isEmpty(gpServer)) {
            tvGpServer.setVisibility(View.GONE);
        } else {
            // Keeps the text up to and including the first ')', so "V(1) extra" becomes "V(1)".
            // Without any ')', indexOf gives -1 and the result is an empty string.
            gpServer = gpServer.substring(0, gpServer.indexOf(")") + 1);

            sb.setLength(0);
            sb.append("股票交易服务器版本信息:").append("\n").append(gpServer);
            tvGpServer.setText(sb.toString());
        }

        if (TextUtils.isEmpty(qqServer)) {
            tvQqServer.setVisibility(View.GONE);
        } else {
            // Trimmed the same way as the stock version text.
            qqServer = qqServer.substring(0, qqServer.indexOf(")") + 1);

            sb.setLength(0);
            sb.append("期权交易服务器版本信息:").append("\n").append(qqServer);
            tvQqServer.setText(sb.toString());
        }
    }

    @Override
    protected void initParams() {
        tvTitle = findViewById(R.id.tv_title);
        tvHq = findViewById(R.id.tv_hq);
        tvQq = findViewById(R.id.tv_qq);
        tvGp = findViewById(R.id.tv_gp);
        tvGpServer = findViewById(R.id.tv_gp_server);
        tvQqServer = findViewById(R.id.tv_qq_server);
        tvBack = findViewById(R.id.tv_back);

        // Sets the screen title.
        tvTitle.setText("当前连接服务器");
    }

    @Override
    protected void initOther() {
        tvBack.setOnClickListener(this);
    }

    @Override
    public void onMessage(Message msg) {
    }

    @Override
    public void onClick(View v) {
        // Only the back button uses this listener, so any click closes the screen.
        finish();
    }
}
