/*
 * Lets the user pick the server address for quotes (hq) and for two kinds of trade connection (qq
 * and gp), each from a stored address list. initParams binds the views, initListener fills each
 * label from the saved selection via resolveAddress, and initOther routes clicks to
 * showAddressDialog. A selection is saved under a select_addr_* preference key, either as the
 * auto-connect label or as the full list entry. Picking a specific quote server also reconnects on
 * a background thread and sends a login through initApp, and a -100 message resets the quote
 * selection to auto-connect.
 */
package com.sellalia.main.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import trade.protocol.MessageNetSender;
import app.net.ConnectionManager;
import app.net.connection.BaseConnector;
import app.net.connection.TaskExecutor;
import app.net.decode.QuoteHandler;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.HqLoginInfo;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectServerActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SelectServerActivity.class.getSimpleName();

    private TextView hqAddressView;
    private TextView qqAddressView;
    private TextView gpAddressView;
    private TextView backView;
    private TextView titleView;

    private LinearLayout gpLayout;

    /**
     * Shared between showAddressDialog and its item callback: it is refilled each time a dialog
     * opens, and the callback later indexes into it by the picked position.
     */
    List<String> addressList = new ArrayList<>();

    /**
     * Serves both as the first dialog item and as the stored selection value meaning no fixed
     * server.
     */
    private String autoConnectLabel ="自动连接最快站点";

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_select_server);

    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        if (app.spUtils == null) {
            app.spUtils = PreferenceHelper.getInstance(this);
        }

        // The gp row is hidden when the ini file's HaveStock section has isHave set to 1; a
        // missing value reads as 0 and keeps the row visible. This uses gpLayout and the address
        // views bound in initParams, which must have run first.
        if (app.getMIniFile().readInt("HaveStock", "isHave", 0) == 1) {
            gpLayout.setVisibility(View.GONE);
        }

        String hq = resolveAddress(app.spUtils.getList("addr_trade_qq"),
                app.spUtils.getString("select_addr_trade_qq"));
        qqAddressView .setText(hq);

        hq = resolveAddress(app.spUtils.getList("addr_hq"),
                app.spUtils.getString("select_addr_hq"));
        hqAddressView .setText(hq);

        hq = resolveAddress(app.spUtils.getList("addr_trade_gp"),
                app.spUtils.getString("select_addr_trade_gp"));
        gpAddressView .setText(hq);
    }

    @Override
    protected void initParams() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText("连接服务器选择");
        hqAddressView = findViewById(R.id.tv_hq_address);
        qqAddressView = findViewById(R.id.tv_qq_address);
        gpAddressView = findViewById(R.id.tv_gp_address);
        backView = findViewById(R.id.tv_back);
        gpLayout = findViewById(R.id.ll_select_gp);
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        hqAddressView.setOnClickListener(this);
        qqAddressView.setOnClickListener(this);
        gpAddressView.setOnClickListener(this);
    }

    @Override
    public void onMessage(Message message) {
        DebugLog.logInfo(TAG, "what:" + message.what + " arg1:" + message.arg1);
        switch (message.what){
            // Falls back to auto-connect for quotes: the label is shown and saved, and the quote
            // network is reinitialised with the whole hq list rather than one address.
            case -100:
                hqAddressView.setText(autoConnectLabel);
                app.spUtils.putString("select_addr_hq", autoConnectLabel);
                app.initHqNet(app.spUtils.getList("addr_hq"));
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_back) {
            finish();
        } else {
            showAddressDialog(view);
        }
    }

    /**
     * Returns the display text for a saved selection. It gives the auto-connect label when the
     * selection is empty or no list entry contains it. Otherwise it gives the selection's part at
     * position 2 of its '|'-separated fields, as returned by StringUtils.extractToken. A saved
     * specific selection is a full list entry, so it matches that entry itself.
     */
    private String resolveAddress(List<String> list, String address) {
        String ret = autoConnectLabel;

        if (!TextUtils.isEmpty(address)) {
            for (String addr : list) {
                if (addr.contains(address)) {
                    ret = address;
                    break;
                }
            }
        }

        // The label is not '|'-separated, so only a matched address is split.
        if (!TextUtils.equals(ret, autoConnectLabel)) {
            ret = StringUtils.extractToken(ret, 2, '|');
        }

        return ret;
    }

    private void showAddressDialog(View view) {
        final int id = view.getId();
        addressList.clear();
        List<String> mAddressList = null;
        if (id == R.id.tv_hq_address) {
            mAddressList = app.spUtils.getList("addr_hq");
        } else if (id == R.id.tv_qq_address) {
            mAddressList = app.spUtils.getList("addr_trade_qq");
        } else if (id == R.id.tv_gp_address) {
            mAddressList = app.spUtils.getList("addr_trade_gp");
        }
        addressList.addAll(mAddressList);
        // Item 0 is the auto-connect label and item i+1 shows addressList entry i, so a picked tag
        // maps back to addressList.get(tag - 1). With two addresses the array has three items, and
        // tag 2 selects entry 1.
        String[] item = new String[addressList.size() + 1];
        item[0] = autoConnectLabel;

        for (int i = 0; i < addressList.size(); i++) {
            item[i+1] = StringUtils.extractToken(addressList.get(i), 2, '|');
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showList(item, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String str, int tag) {
                if (id == R.id.tv_hq_address) {
                    hqAddressView.setText(str);
                    if (tag == 0) {
                        app.spUtils.putString("select_addr_hq", str);
                    } else {
                        // The full list entry is saved rather than the shown field, so
                        // resolveAddress and the reconnect below can match it.
                        app.spUtils.putString("select_addr_hq", addressList.get(tag - 1));
                        // Reconnection runs on TaskExecutor rather than the UI thread. Picking
                        // auto-connect (tag 0) only saves the label and does not reconnect.
                        TaskExecutor.getInstance().execute(() -> {
                            /** 重连行情*/
                            BaseConnector qh = (QuoteHandler) ConnectionManager.getInstance().getConnectionByType(2);
                            if (qh == null){
                                qh = ConnectionManager.getInstance().getHqConnection();
                            }

                            String currConnAddress = qh.getAddress();
                            // Skips reconnecting when the current connection's address is part of
                            // the new selection and type 2 is still connected, so picking the live
                            // server again does nothing.
                            if (!StringUtils.isEmpty(currConnAddress) && app.spUtils.getString("select_addr_hq").contains(currConnAddress)
                                    && ConnectionManager.getInstance().isConnected(2)) {
                                    return;
                            }
                            // The old type-2 connection is closed before connecting to a
                            // one-element list holding only the chosen address, after which
                            // initApp sends a fresh login.
                            ConnectionManager.getInstance().closeConnection(2);

                            List<String> address = new ArrayList<>();
                            address.add(app.spUtils.getString("select_addr_hq"));
                            DebugLog.logDebug("Connect网络", "SelectServerActivity");
                            qh.connectAddresses(address);
                            initApp();
                        });
                    }

                } else if (id == R.id.tv_qq_address) {
                    qqAddressView.setText(str);
                    // Trade selections are only saved here; no connection is changed.
                    if (tag != 0) {
                        app.spUtils.putString("select_addr_trade_qq", addressList.get(tag - 1));
                    } else
                        app.spUtils.putString("select_addr_trade_qq", str);
                } else if (id == R.id.tv_gp_address) {
                    gpAddressView.setText(str);
                    if (tag != 0) {
                        app.spUtils.putString("select_addr_trade_gp", addressList.get(tag - 1));
                    } else
                        app.spUtils.putString("select_addr_trade_gp", str);
                }

            }
        });

        dialog.show();
    }
    /**
     * Sends a quote login over app.mHqNet, and does nothing when no sjtxz passport is stored. The
     * activity's handler is set on the network first so the reply comes back to this activity.
     * qsdm comes from the ini file's login section and is 0 when absent.
     */
    private void initApp(){
        // 尝试登陆
        HqLoginInfo info = new HqLoginInfo();
        info.passport = app.spUtils.getString("sjtxz");
        if (TextUtils.isEmpty(info.passport)) {
            return;
        }
        app.mHqNet.setHandler(handler);
        info.qsdm = iniFile.readInt("login", "qsdm", 0);
        info.version = "V5.4.0.63(20210309)";
        MessageNetSender.sendLogin(app.mHqNet, info);
    }
}
