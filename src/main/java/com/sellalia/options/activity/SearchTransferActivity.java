/*
 * Sends a bank query for one of two accounts and turns the reply into BeakQueryInfo rows. An
 * intent extra picks the path. The qq path sends through mTradeqqNet with the qq account's ZJZH
 * and password, and the other path sends through mTradegpNet with the gp account's. initListener
 * reads two config sections into column-key lists, one for each path. When a reply with what 100
 * and arg1 44 arrives, onMessage maps each RecordSet row using the first five keys of the active
 * list. initParams adds a BankQueryFragment with isBank set to true.
 */
package com.sellalia.options.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.norvoza.BankQueryFragment;
import trade.protocol.RecordSet;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.BankDataInfo;
import com.sellalia.common.bean.BeakQueryInfo;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchTransferActivity extends BaseActivity {
    private static final String TAG = SearchTransferActivity.class.getSimpleName();
    private BankQueryFragment bankFragment;
    /**
     * Column keys in config order. parseQueryResult needs at least five entries in the list for
     * the active path.
     */
    private List<Integer> optFileKeys = new ArrayList<>();
    private List<Integer> traFileKeys = new ArrayList<>();
    private List<BeakQueryInfo> queryResults = new ArrayList<>();
    /**
     * Set in initView from the intent. It chooses both the network channel for the request and
     * which key list parseQueryResult reads.
     */
    private boolean isQqTransfer = false;
    private IniFile tradeCfg = null;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_search_transfer);
    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        if (intent != null) {
            // Any other value, or a missing extra, leaves the flag false and takes the gp path. A
            // null intent also takes that path but writes no transferType preference.
            isQqTransfer = "transfer_type_qq".equals(intent.getStringExtra("transfer_type"));
            if (isQqTransfer) {
                app.spUtils.putString("transferType","transfer_type_qq");
            } else {
                app.spUtils.putString("transferType","transfer_type");
            }
        }
        if (isQqTransfer) {
            initStatusBar();
        } else {
            queryGpBank();
        }
    }

    @Override
    protected void initListener() {
        initApp();
        initScreenMetrics();
    }

    @Override
    protected void initParams() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText("操作记录");
        Bundle bundle = new Bundle();
        bundle.putBoolean("isBank", true);
        bankFragment = BankQueryFragment.newInstance(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frame_content, bankFragment);
        transaction.commit();
    }

    @Override
    protected void initOther() {

    }

    /**
     * Fills traFileKeys from the tra section. "cn" gives the item count and the items are named
     * c1, c2 and so on; a missing cn yields 0 and adds no keys.
     */
    private void initScreenMetrics() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        int traCnt = tradeCfg.getInt("tra_银证转账", "cn", 0);
        String itemStr = "";
        for (int i = 0; i < traCnt; i++) {
            itemStr = tradeCfg.getValue("tra_银证转账", "c" + (i + 1), "");

            // Tokens are counted from 1, so an item such as "x,y,12:z" gives key 12.
            StringUtils.extractToken(itemStr, 1, ',');

            //解析出字段key：以，分割的第3个字段的第一段
            int filedKey = StringUtils.parseIntAtIndex(StringUtils.extractToken(itemStr, 3, ','), 1, ':');
            DebugLog.logInfo(TAG, "filedKey:" + filedKey);
            traFileKeys.add(filedKey);

        }
    }

    private void initStatusBar() {
        // The handler is attached before sending so the reply reaches this activity's onMessage.
        app.mTradeqqNet.setHandler(handler);
        BankDataInfo bankDataInfo = new BankDataInfo();
        bankDataInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bankDataInfo.Pwd = app.qqAccountInfo.mBasicInfo.PassWord;
        app.mTradeqqNet.sendBankBind44(bankDataInfo);
    }

    private void queryGpBank() {
        app.mTradegpNet.setHandler(handler);
        BankDataInfo bankDataInfo = new BankDataInfo();
        bankDataInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bankDataInfo.Pwd = app.gpAccountInfo.mBasicInfo.PassWord;
        app.mTradegpNet.sendBankTransfer(bankDataInfo);
    }

    /**
     * Parses the same way as initScreenMetrics, but reads the opt section into optFileKeys, which
     * the qq path uses. Neither method clears its list before appending.
     */
    private void initApp() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        int optCnt = tradeCfg.getInt("opt_银衍转账", "cn", 0);
        String itemStr = "";
        for (int i = 0; i < optCnt; i++) {

            itemStr = tradeCfg.getValue("opt_银衍转账", "c" + (i + 1), "");

            StringUtils.extractToken(itemStr, 1, ',');

            //解析出字段key：以，分割的第3个字段的第一段
            int filedKey = StringUtils.parseIntAtIndex(StringUtils.extractToken(itemStr, 3, ','), 1, ':');
            DebugLog.logInfo(TAG, "filedKey:" + filedKey);
            optFileKeys.add(filedKey);

        }
    }

    @Override
    public void onMessage(Message msg) {
        // Any other message is ignored without dismissing the loading indicator.
        if (msg.what != 100 || msg.arg1 != 44) {
            return;
        }
        dismissLoading();

        // The loading indicator is already dismissed even when obj is not a RecordSet, in which
        // case nothing is parsed.
        if (msg.obj instanceof RecordSet) {
            RecordSet queryResult = (RecordSet) msg.obj;
            parseQueryResult(queryResult);

        }
    }


    /**
     * Rebuilds queryResults from scratch by rewinding the cursor, clearing the list and visiting
     * each row by index. Key positions 0 to 4 fill yhName, yhlb, yhje, start and yhtime. A key
     * list shorter than five throws IndexOutOfBoundsException on the first row, and an empty
     * RecordSet leaves the list empty.
     */
    private void parseQueryResult(RecordSet queryResult) {
        queryResult.rewind();
        queryResults.clear();
        int rowCount = queryResult.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            queryResult.moveToRow(i);
            BeakQueryInfo info = new BeakQueryInfo();
            if (isQqTransfer) {
                String yhMc = queryResult.getString(optFileKeys.get(0));
                String yhLb = queryResult.getString(optFileKeys.get(1));
                String yhje = queryResult.getString(optFileKeys.get(2));
                queryResult.getString(38);
                String start = queryResult.getString(optFileKeys.get(3));
                String yhtime = queryResult.getString(optFileKeys.get(4));
                info.start = start;
                info.yhName = yhMc;
                info.yhlb = yhLb;
                info.yhje = yhje;
                info.yhtime = yhtime;
            } else {
                String yhMc = queryResult.getString(traFileKeys.get(0));
                String yhLb = queryResult.getString(traFileKeys.get(1));
                String yhje = queryResult.getString(traFileKeys.get(2));
                String start = queryResult.getString(traFileKeys.get(3));
                String yhtime = queryResult.getString(traFileKeys.get(4));
                info.start = start;
                info.yhName = yhMc;
                info.yhlb = yhLb;
                info.yhje = yhje;
                info.yhtime = yhtime;
            }
            queryResults.add(info);
        }
    }


}
