/*
 * Shows the account's stock positions as a selectable list, with asset, market value and
 * profit/loss totals above it, and passes the chosen positions to ZhdcSettingActivity. Column
 * indices for the totals and the list come from the trade config, so showSummary and onMessage
 * read record fields through summaryColumns and positionColumns. onResume clears the list, sends
 * the position and base requests, and starts a timer that resends the position request every ten
 * seconds until onPause cancels it. Replies arrive in onMessage, which either fills the header or
 * rebuilds the list through updatePositions. Selection lives both on each PositionInfo and in
 * selectedPositions, and the row listener, the select-all box and updatePositions keep the two in
 * step.
 */
package com.sellalia.zhdc.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import trade.protocol.RecordSet;
import trade.protocol.RequestBuilder;

import com.datong.fz.R;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.common.bean.StockBaseBean;
import com.sellalia.common.bean.StockPosition;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;
import com.sellalia.utils.DisplayUtils;
import com.sellalia.zhdc.ui.layout.ZhdcLabeLinearLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ZhdcStructureZuHeActivity extends BaseActivity {
    private static final String TAG = ZhdcStructureZuHeActivity.class.getSimpleName();
    private TextView assetsKeyView;
    private TextView assetsValueView;
    private TextView szKeyView;
    private TextView szValueView;
    private TextView ykKeyView;
    private TextView ykValueView;
    private ZhdcLabeLinearLayout labelLayout;
    private ListView listView;
    private GenericListAdapter<PositionInfo> adapter;

    private Timer refreshTimer;//刷新持仓定时器
    private StockPosition summary;//合计
    public ArrayList<TextView> keyViews = new ArrayList();//字段名索引控件
    public ArrayList<TextView> valueViews = new ArrayList();//字段值索引控件
    /**
     * Filled by initStatusBar in config order; showSummary reads entries 0, 1 and 2 as total
     * assets, total P/L and total market value.
     */
    public ArrayList<Integer> summaryColumns = new ArrayList();//合计字段索引
    /**
     * Handed to labelLayout.fillLabels; onMessage reads entries 0 to 7 as name, market value,
     * holding, available, cost price, current price, P/L and ratio.
     */
    public ArrayList<Integer> positionColumns = new ArrayList();//列表字段索引

    /**
     * Keys are list positions, so after a refresh updatePositions puts the new item under the same
     * index; the next-step button sends only the values.
     */
    private HashMap<Integer, PositionInfo> selectedPositions = new HashMap<Integer, PositionInfo>();// 选中数据
    private CheckBox selectAllBox;// 全部选中

    @Override
    protected void initView() {
    }

    @Override
    protected void initParams() {

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText("构建组合");

        //初始化状态栏（合计值）
        assetsKeyView = findViewById(R.id.tv_assets_key);
        assetsValueView = findViewById(R.id.tv_assets_value);
        szKeyView = findViewById(R.id.tv_sz_key);
        szValueView = findViewById(R.id.tv_sz_value);
        ykKeyView = findViewById(R.id.tv_yk_key);
        ykValueView = findViewById(R.id.tv_yk_value);
        // keyViews and valueViews share the order assets, P/L, market value, which matches the
        // order of config entries c1, c2, c3 read in initStatusBar.
        keyViews.add(assetsKeyView);
        keyViews.add(ykKeyView);
        keyViews.add(szKeyView);
        valueViews.add(assetsValueView);
        valueViews.add(ykValueView);
        valueViews.add(szValueView);

        //列表栏
        labelLayout = findViewById(R.id.llyt_add_label_bar);
        listView = findViewById(R.id.listview);
        selectAllBox = findViewById(R.id.checkbox);
    }

    @Override
    protected void initListener() {
        initStatusBar();
        setupListAdapter();
    }

    @Override
    protected void initOther() {
        //全选
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map is rebuilt from scratch: when checked, every item goes in under its list
                // index, and when unchecked the map stays empty; for example, three rows give keys
                // 0, 1 and 2.
                selectedPositions.clear();
                int i = 0;
                for (PositionInfo item : adapter.getItems()
                        ) {
                    item.isSelected = selectAllBox.isChecked();
                    if (item.isSelected) {
                        selectedPositions.put(i, item);
                    }
                    i++;
                }
                adapter.notifyDataSetChanged();
            }
        });

        //下一步
        findViewById(R.id.btn_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<PositionInfo> positionInfoList = new ArrayList<>();
                // Nothing happens unless at least one row is selected; the values are copied into
                // an ArrayList, which is Serializable, so putExtra carries the list under
                // CHI_CANG_DATA.
                if (selectedPositions.size() > 0) {
                    for (Map.Entry<Integer, PositionInfo> entry : selectedPositions.entrySet()) {
                        positionInfoList.add(entry.getValue());
                    }
                    Intent intent = new Intent(ZhdcStructureZuHeActivity.this, ZhdcSettingActivity.class);
                    intent.putExtra("CHI_CANG_DATA", positionInfoList);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 初始化状态栏（合计值）
     */
    private void initStatusBar() {
        DisplayUtils.getScreenWidth(this);

        IniFile tradeCfg = app.getTradeCfg();
        // The entry count cn decides how many header labels are set; keyViews holds three views,
        // so a count above three makes get(i) throw, and showSummary later needs at least three
        // indices.
        int count = tradeCfg.getInt("opt_构建组合资金", "cn", 0);
        for (int i = 0; i < count; i++) {
            // Each key c1, c2 and so on holds a comma-separated string: the token at index 1
            // becomes the header label and the integer at index 2 the record column for that
            // total.
            String s = tradeCfg.getString("opt_构建组合资金", String.format("c%d", i + 1), "");
            String value = StringUtils.extractToken(s, 1, ',');
            int columnIndex = StringUtils.parseIntAtIndex(s, 2, ',');

            keyViews.get(i).setText(value);
            summaryColumns.add(columnIndex);
        }

        // onMessage reads positionColumns by index, so the list columns depend on what fillLabels
        // leaves in it.
        labelLayout.fillLabels(tradeCfg,positionColumns);
    }

    /**
     * 初始化列表适配器
     */
    private void setupListAdapter() {
        adapter = new GenericListAdapter<PositionInfo>(this, R.layout.trade_zhdc_structure_zuhe_item) {
            @Override
            protected void convert(final ViewHolder holder, PositionInfo item) {
                CheckBox checkBox = holder.getView(R.id.checkbox);
                // A new listener is built on every bind with this row's item and position, so a
                // recycled row view always toggles the item it currently shows.
                checkBox.setOnClickListener(new CheckBoxClickListener(item, holder.getPosition()));

                int textColor = getResources().getColor(R.color.text_blue);
                // Row text is blue when the P/L string contains a minus sign and red otherwise;
                // for example, "-3.20" gives blue.
                if (item.totalloss.indexOf("-") != -1) {
                    textColor = getResources().getColor(R.color.text_blue);
                } else {
                    textColor = getResources().getColor(R.color.red);
                }
                holder.setText(R.id.tv_heyue_value, valueOrZero(item.hyName));
                holder.setTextColor(R.id.tv_heyue_value, textColor);
                holder.setText(R.id.tv_shiZhi, valueOrZero(item.cjsz));
                holder.setTextColor(R.id.tv_shiZhi, textColor);
                holder.setText(R.id.tv_chicang_value, String.valueOf(item.HaveNum));
                holder.setTextColor(R.id.tv_chicang_value, textColor);
                holder.setText(R.id.tv_keyong_value, String.valueOf(item.Balance));
                holder.setTextColor(R.id.tv_keyong_value, textColor);

                holder.setText(R.id.tv_keyong_value, String.valueOf(item.Balance));
                holder.setTextColor(R.id.tv_keyong_value, textColor);
                holder.setText(R.id.tv_junjia_value, valueOrZero(item.CBJ));
                holder.setTextColor(R.id.tv_junjia_value, textColor);
                holder.setText(R.id.tv_xianjia_value, valueOrZero(item.xj));
                holder.setTextColor(R.id.tv_xianjia_value, textColor);
                holder.setText(R.id.tv_xianjia_value, valueOrZero(item.xj));
                holder.setTextColor(R.id.tv_xianjia_value, textColor);
                holder.setText(R.id.tv_yk_value, valueOrZero(item.totalloss));
                holder.setTextColor(R.id.tv_yk_value, textColor);
                holder.setText(R.id.tv_bl_value, valueOrZero(item.totallbl));
                holder.setTextColor(R.id.tv_bl_value, textColor);
                checkBox.setChecked(item.isSelected);
            }
        };
        listView.setAdapter(adapter);
    }

    /**
     * Called from onResume and from the refresh timer's thread; it points the network handler at
     * this activity so the reply reaches onMessage.
     */
    public void initApp() {
        //请求持仓
        app.mTradegpNet.setHandler(this.handler);
        StockBaseBean bean = new StockBaseBean();
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.Pwd = app.gpAccountInfo.mBasicInfo.PassWord;
        RequestBuilder.sendStockBase(app.mTradegpNet, bean);
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.trade_zhdc_structure_zuhe_activity);
    }

    /**
     * Sends the same account and password as initApp, but through sendStockBaseWithCode with code
     * "1".
     */
    private void requestAccountBasic() {
        this.app.mTradegpNet.setHandler(this.handler);
        StockBaseBean baseBean = new StockBaseBean();
        baseBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        baseBean.Pwd = app.gpAccountInfo.mBasicInfo.PassWord;
        RequestBuilder.sendStockBaseWithCode(app.mTradegpNet, baseBean, "1");
    }

    /**
     * The task runs at once and then every 10000 ms on the Timer's own thread; each resume needs a
     * new Timer because a cancelled Timer cannot be scheduled again.
     */
    private void startRefreshTimer() {
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                initApp();
                DebugLog.logDebug(TAG, "run: send_refresh");
            }
        }, 0, 10000L);
    }


    /**
     * 显示空值为零
     *
     * @param data 原始值
     * @return 空值时返回"0"，否则返回原值
     */
    public String valueOrZero(String data) {
        // Null, empty and whitespace-only input all give "0"; for example, "  " gives "0" while "
        // 5" is returned unchanged.
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(data.trim())) {
            return String.format("%s", "0");
        } else {
            return data;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling stops the periodic requests while the screen is hidden; onResume starts a
        // fresh timer.
        if (null != refreshTimer) {
            refreshTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // clearSelection uses adapter, so setupListAdapter must have run before the first resume.
        clearSelection();
        initApp();
        requestAccountBasic();
        startRefreshTimer();
    }

    /**
     * 清空列表
     */
    private void clearSelection() {
        // The select-all box is unchecked as well so that it matches the now empty selection; the
        // list refills when the position reply arrives.
        adapter.clear();
        selectedPositions.clear();
        selectAllBox.setChecked(false);
    }

    /**
     * 更新持仓
     *
     * @param data 持仓数据
     */
    public void updatePositions(List<StockPosition> data) {
        List<PositionInfo> dataList = new ArrayList();
        double totalloss = 0;
        for (int i = 0; i < data.size(); i++) {
            PositionInfo listItem = new PositionInfo();
            // A selection saved under index i is carried over to the new item at that index, and
            // the map value is replaced so the next step sends fresh data. Replacing the value of
            // an existing key is not a structural change, so it does not disturb this entry-set
            // iteration.
            for (Map.Entry<Integer, PositionInfo> entry : selectedPositions.entrySet()) {
                if (entry.getKey() == i) {
                    listItem.isSelected = entry.getValue().isSelected;
                    selectedPositions.put(i, listItem);
                }
            }
            listItem.cjsz = data.get(i).cjsz;
            listItem.hyName = data.get(i).Name;
            listItem.totalloss = data.get(i).totalloss;
            listItem.totallbl = data.get(i).totallbl;
            listItem.HaveNum = data.get(i).HaveNum;
            listItem.Balance = data.get(i).Kyye;
            listItem.xj = data.get(i).Zxj;
            listItem.CBJ = data.get(i).Cbj;
            listItem.hydm = data.get(i).Zqdm;
            listItem.tradeMarket = data.get(i).Scdm;
            dataList.add(listItem);
            // Each row's P/L goes into the total: a value with a minus sign has the part after it
            // subtracted, and others are added; for example, "12.50" and "-3.20" give 9.30. A null
            // or unparsable value throws, is caught, and that row is left out of the sum.
            try {
                if (listItem.totalloss.contains("-")) {
                    BigDecimal itemtotalloss = new BigDecimal(listItem.totalloss.split("-")[1]);
                    totalloss -= itemtotalloss.doubleValue();
                } else {
                    BigDecimal itemtotalloss = new BigDecimal(listItem.totalloss);
                    totalloss += itemtotalloss.doubleValue();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The header's P/L shows this sum to two decimals, not a value from the summary record.
        ykValueView.setText(String.format("%.2f", totalloss));

        adapter.clear();
        adapter.addItems(dataList);
    }

    /**
     * 响应信息
     *
     * @param message 消息
     */
    @Override
    public void onMessage(Message message) {

        switch (message.what) {
            // Reply type 100 is split by arg1 and arg2: 2 with 5 carries the account totals, and 1
            // with 5 carries the position records.
            case 100:
                DebugLog.logInfo(TAG, "what:" + message.what + " arg1:" + message.arg1);
                if (message.arg1 == 2 && message.arg2 == 5) {
                    showSummary((RecordSet) message.obj);
                } else if (message.arg1 == 1 && message.arg2 == 5) {
                    RecordSet data = (RecordSet) message.obj;
                    if (data != null) {
                        int size = data.getCount();
                        List<StockPosition> stockPostions = new ArrayList<>();
                        // Each record builds one StockPosition; a few fields are read by fixed
                        // field numbers and the rest through positionColumns.
                        for (int i = 0; i < size; i++) {
                            //持仓编号
                            data.getNumber(i);
                            StockPosition stockPostion = new StockPosition();
                            //账号
                            stockPostion.Account = data.getText(148);
                            stockPostion.Ccjj = data.getText(263);
                            //市场代码
                            stockPostion.Scdm = data.getLength(22);

                            //证券代码
                            stockPostion.Zqdm = data.getText(183);
                            // Each configured column is read in its own try block, so a missing
                            // index or a bad field leaves only that field unset and the loop goes
                            // on.
                            try {
                                //证券名称
                                stockPostion.Name = data.getText(positionColumns.get(0));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                //市值
                                stockPostion.cjsz = data.getText(positionColumns.get(1));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                //持仓
                                stockPostion.HaveNum = data.getLength(positionColumns.get(2));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                //可用
                                stockPostion.Kyye = data.getLength(positionColumns.get(3));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                //成本价
                                stockPostion.Cbj = data.getText(positionColumns.get(4));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                //现价
                                stockPostion.Zxj = data.getText(positionColumns.get(5));
                                stockPostions.add(stockPostion);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                //盈亏
                                stockPostion.totalloss = data.getText(positionColumns.get(6));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                //比例
                                stockPostion.totallbl = data.getText(positionColumns.get(7));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The shared list is replaced only when a record set arrived; with a null
                        // object, the previous app.lstStock is shown again.
                        app.lstStock = stockPostions;
                    }
                    //更新列表信息 (an empty result as well, so a sold-out list is cleared)
                    updatePositions(app.lstStock);
                }
                break;
            case 102:
            // Both types carry a text in obj that is shown as a toast; a null obj shows as "null"
            // through string concatenation.
            case 106:
                showToast(message.obj + "");
                break;
        }
    }

    /**
     * 显示状态栏
     *
     * @param records 合计数据
     */
    private void showSummary(RecordSet records) {
        // A fresh summary is built on each reply; all three indices are read, but zyk is not
        // displayed because updatePositions sets the P/L header.
        summary = new StockPosition();

        summary.zzc = records.getText(summaryColumns.get(0));
        summary.zyk = records.getText(summaryColumns.get(1));
        summary.zsz = records.getText(summaryColumns.get(2));

        assetsValueView.setText(summary.zzc);
        szValueView.setText(summary.zsz);
    }

    /**
     * Row checkbox handler that keeps the item's isSelected flag, the selectedPositions entry for
     * its index and the select-all box in agreement.
     */
    private class CheckBoxClickListener implements View.OnClickListener {

        private PositionInfo position;
        private int index;

        public CheckBoxClickListener(PositionInfo position, int index) {
            this.position = position;
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            CheckBox checkBox = (CheckBox) v;
            position.isSelected = checkBox.isChecked();
            if (checkBox.isChecked()) {
                selectedPositions.put(index, position);
            } else {
                selectedPositions.remove(index);
            }

            // Select-all is checked only when every item is selected; for example, 3 of 3 checks
            // it and 2 of 3 clears it.
            int count = 0;
            List<PositionInfo> allData = adapter.getItems();
            for (PositionInfo positionInfo :
                    allData) {
                if (positionInfo.isSelected) {
                    count += 1;
                }
            }
            if (count == allData.size()) {
                selectAllBox.setChecked(true);
            } else {
                selectAllBox.setChecked(false);
            }
            adapter.notifyDataSetChanged();
        }
    }
}
