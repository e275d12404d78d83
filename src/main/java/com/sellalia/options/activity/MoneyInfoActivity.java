/*
 * Shows an options account's fund figures as a list of label and value rows. initListener attaches
 * the list adapter and then calls initStatusBar. initStatusBar reads function pairs from the
 * "opt_银衍资金表" section of the trade config and sends the matching query through mTradeqqNet for
 * each pair. onMessage either displays a reply or sends the other query, judged against mainType
 * and childType, which hold the last pair read. The two show methods rebuild fieldMap through
 * initApp and turn each non-empty mapped field of each record into one MoneyItem.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.feng.skin.manager.ThemeManager;

import trade.protocol.RecordSet;

import com.datong.fz.R;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;
import com.sellalia.utils.TradeUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MoneyInfoActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = MoneyInfoActivity.class.getSimpleName();

    private ListView listView;

    private TextView titleView;
    private TextView backView;

    /**
     * Loaded lazily from app.getTradeCfg() by whichever of initStatusBar or initApp runs first.
     */
    private IniFile tradeConfig = null;

    private List<MoneyItem> itemList = new ArrayList<>();
    private GenericListAdapter<MoneyItem> adapter;
    /**
     * Resolved once from the theme in initParams and applied to both text views of every row.
     */
    private int textColor;

    /**
     * Insertion order follows c1, c2, and so on, so rows appear in config order; a repeated field
     * number keeps its first position but takes the later name.
     */
    private LinkedHashMap<Integer, String> fieldMap = new LinkedHashMap<>();//字段号 -> 显示名称

    /**
     * Overwritten by each func entry read; onMessage compares them to decide whether to show a
     * reply or send the other query.
     */
    int mainType;
    int childType;

    private void initScreenMetrics() {


        // 0x92/0xD9 (146/217) sends queryFundDetail and 0x10/0x07 (16/7) sends queryFundSummary;
        // any other pair sends nothing.
        if (mainType == 0x92 && childType == 0xD9) {
            queryFundDetail();
        } else if (mainType == 0x10 && childType == 0x07) {
            queryFundSummary();
        }
    }

    /**
     * 读取配置中的功能号并发起查询
     */
    private void initStatusBar() {
        if (null == tradeConfig) {
            tradeConfig = app.getTradeCfg();
        }
        // A missing "funcnum" gives 0 and no query. Each funcN value is comma-separated, and
        // StringUtils.parseIntAtIndex positions 1 and 2 give the main and child numbers.
        int num = tradeConfig.getInt("opt_银衍资金表", "funcnum", 0);
        // With several entries a query goes out on each pass, and afterwards mainType and
        // childType hold the last pair.
        for (int index = 0; num > 0 && index < num; index++) {
            String func = "func" + (index + 1);
            String appName = tradeConfig.getValue("opt_银衍资金表", func, "");
            mainType = StringUtils.parseIntAtIndex(appName, 1, ',');
            childType = StringUtils.parseIntAtIndex(appName, 2, ',');
            DebugLog.logInfo(TAG, "mainType:" + mainType + " childType:" + childType);
            initScreenMetrics();
        }
    }

    /*[146,217]*/
    private void queryFundDetail() {
        DebugLog.logInfo(TAG, "个股期权资金查询[146,217]");
        // Both query methods send the qq account's ZJZH and cached password; only the network call
        // differs.
        app.mTradeqqNet.setHandler(handler);
        TradeBaseBean bean = new TradeBaseBean();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        app.mTradeqqNet.sendBase217(bean);
    }
    /*[16,7]*/
    private void queryFundSummary() {
        DebugLog.logInfo(TAG,"个股期权资金查询[146,217]");
        app.mTradeqqNet.setHandler(handler);
        TradeBaseBean bean = new TradeBaseBean();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        app.mTradeqqNet.requestPasswordCheck(bean);
    }

    private void initApp() {
        if (null == tradeConfig) {
            tradeConfig = app.getTradeCfg();
        }

        // Each cN value is comma-separated; token 1 is the display name, and token 3 is split on
        // ':' where position 1 gives the field number passed to RecordSet.getText.
        int num = tradeConfig.getInt("opt_银衍资金表", "cn", 0);
        fieldMap.clear();
        for (int index = 0; num > 0 && index < num; index++) {
            String cn = "c" + (index + 1);
            //扩展字段的名称和数据所在的字段索引
            String cnFiled = tradeConfig.getValue("opt_银衍资金表", cn, "");
            String filedName = StringUtils.extractToken(cnFiled, 1, ',');
            String filedAndDesc = StringUtils.extractToken(cnFiled, 3, ',');
            int filedKey = StringUtils.parseIntAtIndex(filedAndDesc, 1, ':');
            DebugLog.logInfo(TAG, "filedName:" + filedName + " filedKey:" + filedKey);
            fieldMap.put(filedKey, filedName);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_money_info);
    }

    @Override
    protected void initView() {

    }


    @Override
    protected void initListener() {
        titleView.setText("资金信息");
        adapter = new GenericListAdapter<MoneyItem>(appContext, R.layout.ql_item_money_info) {

            @Override
            protected void convert(ViewHolder helper, MoneyItem item) {
                helper.setText(R.id.tv_des_info, item.description);
                helper.setTextColor(R.id.tv_des_info, textColor);
                helper.setText(R.id.tv_value, item.value);
                helper.setTextColor(R.id.tv_value, textColor);
            }

        };
        listView.setAdapter(adapter);

        // Queries are sent only after the adapter exists, because both show methods call
        // adapter.setData.
        initStatusBar();
    }


    @Override
    protected void initParams() {
        listView = findViewById(R.id.lv_money_info);

        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);

        textColor = ThemeManager.getInstance().getColor(R.color.ql_text_main);
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back: {//返回
                // Returns result code 578 to the caller before closing.
                setResult(578);
                finish();
                break;
            }
        }
    }

    @Override
    public void onMessage(Message msg) {
        if (msg.what == 100) {
            // arg2 carries the reply's main function number and arg1 its sub number.
            int funcNum = msg.arg2;
            int subFuncNum = msg.arg1;
            // Example: with only func1 = "146,217" configured, a 146/217 reply goes to
            // showListResult. A 16/7 reply is shown when mainType is 16 or childType is 7, and
            // otherwise, when the pair is 146/217, it triggers queryFundDetail.
            if (funcNum == 0x92 && subFuncNum == 0xD9) {
                if (msg.obj instanceof RecordSet) {
                    RecordSet result = (RecordSet) msg.obj;
                    if (mainType == 0x10 || childType == 0x07) {
                        queryFundSummary();
                    } else if (mainType == 0x92 && childType == 0xD9) {
                        showListResult(result);
                    }
                }
            } else if (funcNum == 0x10 && subFuncNum == 0x07) {
                if (msg.obj instanceof RecordSet) {
                    RecordSet result = (RecordSet) msg.obj;
                    if (mainType == 0x10 || childType == 0x07) {
                        showTableResult(result);
                    } else if (mainType == 0x92 && childType == 0xD9) {
                        queryFundDetail();
                    }
                }
            }
        }
    }

    private class MoneyItem {
        public String description;
        public String value;
    }

    /**
     * Flattens every record into items, one per mapped field with non-empty text; for example, 2
     * records with 3 mapped fields and one empty field each give 4 rows.
     */
    private void showListResult(RecordSet result) {
        initApp();
        itemList.clear();

        result.moveToFirst();
        int num = result.getCount();
        DebugLog.logInfo(TAG, "[146,217]--->num:" + num);
        for (int index = 0; index < num; index++) {
            MoneyItem item;
            String value;

            result.moveToRow(index);

            for (Integer key : fieldMap.keySet()) {

                value = result.getText(key);
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                item = new MoneyItem();
                item.value = value;
                item.description = fieldMap.get(key);
                DebugLog.logInfo(TAG, "key:" + key + " value:" + item.value + " desc:" + item.description);
                itemList.add(item);
            }
        }

        adapter.setData(itemList);
    }

    /**
     * Works like showListResult but starts with selectFirstRow and may replace field 1748 with a
     * computed value.
     */
    private void showTableResult(RecordSet result) {
        initApp();
        itemList.clear();

        result.selectFirstRow();
        int num = result.getCount();
        DebugLog.logInfo(TAG, "[16,7]--->num:" + num);
        for (int index = 0; index < num; index++) {
            MoneyItem item;
            String value;

            // Moves to the record at this index before reading its fields.
            result.moveToRow(index);


            for (Integer key : fieldMap.keySet()) {
                value = result.getText(key);
                // With configType 63, field 1748 takes TradeUtils.getTotalValue over the whole
                // result instead of the record's own text, and is still skipped if empty.
                if ((key == 1748) && (configType == 63)) {
                    value = TradeUtils.getTotalValue(result);
                }
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                item = new MoneyItem();
                item.value = value;
                item.description = fieldMap.get(key);
                DebugLog.logInfo(TAG, "key:" + key + " value:" + item.value + " desc:" + item.description);
                itemList.add(item);
            }
        }

        adapter.setData(itemList);
    }


}
