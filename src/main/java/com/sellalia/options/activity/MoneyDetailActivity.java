/*
 * Shows an account's fund details as a list of label and value rows, and can add floating profit
 * and loss and summed option greeks built from the account's positions. Configuration sections
 * from the trade config file map reply field ids to labels. Replies from the trade and quote
 * connections come back through onEvent, which repacks them into a Message for onMessage.
 * onMessage dispatches on the broker id from mConfigInfo and on the reply's type pair. The update
 * methods fill the shared dataList and positionList, and every path ends in refreshList, which
 * merges the floating profit and greek rows and hands the list to the adapter.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalia.utils.StringUtils;

import cn.feng.skin.manager.ThemeManager;

import trade.protocol.QuoteRequests;
import trade.protocol.RecordSet;
import trade.protocol.RequestBuilder;

import com.datong.fz.R;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.BaseBean;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.common.bean.StockBaseBean;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.bean.TradePosition;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.TradeUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.valsarex.trade.TradeConnection;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds every row shown on the screen in dataList and rebuilds it from whichever reply arrived
 * last; update methods either clear it first or append to it.
 */
public class MoneyDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = MoneyDetailActivity.class.getSimpleName();

    private TextView backView;
    private TextView titleView;
    private ListView moneyListView;
    private int textColor;

    private GenericListAdapter<MoneyItem> adapter;
    /**
     * Loaded on the first call to loadFieldConfig and reused by loadConfigAndQuery, which
     * therefore needs loadFieldConfig to have run first.
     */
    private IniFile tradeConfig = null;

    //判断是否是个股期权
    private boolean isStock;
    /**
     * Name of the trade config section that lists the main fund fields and the request that
     * fetches them.
     */
    private String queryType;
    /**
     * Rows handed to the adapter; refreshList strips greek rows from it and appends greekList each
     * time.
     */
    private List<MoneyItem> dataList = new ArrayList<>();
    //显示的Delta Gamma Vega Theta Rho数据
    private List<MoneyItem> greekList = new ArrayList<>();
    /**
     * Page id sent with the position quote request; onMessage accepts a quote list only when its
     * first entry carries this same id.
     */
    private int stockPageId = 95;

    /**
     * Maps a reply field id to its label; insertion order is the display order, because
     * updateListData walks the keys in this order.
     */
    private LinkedHashMap<Integer, String> mainFieldMap = new LinkedHashMap<>();
    /**
     * Field id to label for the detail section read by loadConfigAndQuery; it is cleared only in
     * loadFieldConfig, so entries from several detail sections can build up.
     */
    private LinkedHashMap<Integer, String> subFieldMap = new LinkedHashMap<>();

    /**
     * Request type pair parsed from the func1 entry of the queryType section; updateMoneyInfo can
     * change childType to 217 and query again.
     */
    private int mainType = 0;
    private int childType = 0;

    /**
     * Request type pair for the detail query, taken from func1 of the section passed to
     * loadConfigAndQuery; both stay 0 until such a section with a non-zero cn is read.
     */
    private int mainTypeFromConfig = 0;
    private int childTypeFromConfig = 0;
    /**
     * Positions rebuilt by loadPositions; updateDeltaFromStocks and updateFloatProfit fill in
     * their greeks and prices from quotes.
     */
    private List<PositionInfo> positionList = new ArrayList<>();
    /**
     * Sum of the per-position floating profit values, written into any row whose label contains
     * the floating profit text.
     */
    private double floatProfitLoss = 0.0;

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_back) {
            finish();
        }
    }

    /**
     * Turns a bus event into a Message with what taken from arg1, arg1 from arg2 and arg2 from
     * arg3, so onMessage sees the event's arg2 as msg.arg1 and its arg3 as msg.arg2.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams messageParams) {
        int type = messageParams.getWhat();
        int configType = messageParams.getArg1();
        int funcno = messageParams.getArg3();
        Object object = messageParams.getObj();
        Message message = new Message();
        message.arg1 = messageParams.getArg2();
        message.arg2 = messageParams.getArg3();
        message.obj = object;
        message.what = configType;
        DebugLog.logInfo(TAG, "onEvent--->type:" + type + "--->[" + configType + "," + funcno + "]");
        switch (type) {
            case 0:
                // Type 0 events are passed on only for function number 36, the quote list replies
                // that onMessage then filters by page id.
                if (funcno == 36) {
                    onMessage(message);
                }
                break;
            case 1:
                // Type 1 events pass if arg2 matches mainType, or arg2 matches mainTypeFromConfig
                // while arg3 matches childType, or arg3 matches childTypeFromConfig; any other
                // trade reply is dropped here.
                if (messageParams.getArg2() == mainType || (messageParams.getArg2() == mainTypeFromConfig && messageParams.getArg3() == childType) ||
                        messageParams.getArg3() == childTypeFromConfig) {
                    onMessage(message);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void initView() {
        // Must run before initListener, because loadFieldConfig reads queryType; without the
        // "is_stock" extra the screen uses the options account.
        if (getIntent() != null) {
            queryType = getIntent().getStringExtra("query_type");
            isStock = getIntent().getBooleanExtra("is_stock", false);
        }
    }

    /**
     * Uses titleView and moneyListView, so initParams must have run, and queryType, so initView
     * must have run.
     */
    @Override
    protected void initListener() {
        titleView.setText("资金信息详情");
        adapter = new GenericListAdapter<MoneyItem>(appContext, R.layout.ql_item_money_info) {
            @Override
            protected void convert(ViewHolder holder, MoneyItem obj) {
                holder.setText(R.id.tv_des_info, obj.name);
                holder.setTextColor(R.id.tv_des_info, textColor);
                holder.setText(R.id.tv_value, obj.value);
                holder.setTextColor(R.id.tv_value, textColor);
            }
        };
        moneyListView.setAdapter(adapter);

        // The table reply comes on the event bus, so the screen subscribes before it asks.
        registerEventBus();
        //请求资金信息表格配置
        loadFieldConfig();
        //根据type请求资金信息
        if(mainType==0x10){
            // A main type of 0x10 is fetched with the table request, any other with the plain
            // query; both replies reach onMessage as a RecordSet.
            queryData(mainType, childType, true, true);
        }else {
            queryData(mainType, childType, true, false);
        }
    }

    @Override
    protected void initParams() {
        moneyListView = findViewById(R.id.lv_money_info);
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        textColor = ThemeManager.getInstance().getColor(R.color.ql_text_main);
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
    }

    /**
     * Sends the empty 0x10/64 request on the stock or options connection after pointing it at this
     * screen's handler; under broker id 35 the reply is handled by updateSummaryItems.
     */
    protected void initApp() {
        if (isStock) {
            app.mTradegpNet.setHandler(handler);
            RequestBuilder.sendEmptyRequest(app.mTradegpNet, 0x10, 64);
        } else {
            app.mTradeqqNet.setHandler(handler);
            RequestBuilder.sendEmptyRequest(app.mTradeqqNet, 0x10, 64);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_money_info);
    }

    /**
     * Only what == 100 is handled. Position records and quote lists are processed first, and then
     * the same message still falls into the broker switch below.
     */
    @Override
    public void onMessage(Message msg) {
        // Closes any loading dialog from queryData on every reply, whatever its type.
        dismissLoading();
        if (msg.what == 100) {
            // The 218 reply holds the account's positions; loadPositions stores them and may ask
            // for quotes on them.
            if (msg.arg1 == 218 && msg.obj instanceof RecordSet) {
                RecordSet result=(RecordSet)msg.obj;
                loadPositions(result);
            }else if(msg.arg1 == 145 && msg.arg2 == 36){
                // A 145/36 reply carries quotes; it is used only when its first entry has this
                // screen's page id, and each config flag turns on its own update.
                List<StockInfo> list=(List<StockInfo>)msg.obj;
                if(list!=null && list.size()>0){
                    if(list.get(0)!=null && list.get(0).pageId==stockPageId){
                        if(app.mConfigInfo.isShowGreeks()){
                            updateDeltaFromStocks(list);
                        }
                        if(app.mConfigInfo.getAllFuDongYingKui()){
                            updateFloatProfit(list);
                        }
                    }
                }
            }
            // The broker id picks which type pairs are expected and how each reply is shown; every
            // case returns.
            int configType = app.mConfigInfo.getQsId();
            switch (configType) {
                case 13:
                    // The main reply becomes the list, and then the detail section named here is
                    // loaded and queried; its reply matches the second branch and is merged by
                    // updateTableData.
                    if (msg.arg2 == mainType && msg.arg1 == childType) {
                        if (msg.obj instanceof RecordSet) {
                            RecordSet result = (RecordSet) msg.obj;
                            updateListData(result);
                            //获取科目明细字段
                            loadConfigAndQuery("opt_vip银衍资金表");
                        }
                    } else if (msg.arg2 == mainTypeFromConfig && msg.arg1 == childTypeFromConfig) {
                        // The detail reply for the pair read from the config section is merged
                        // into the existing rows.
                        if (msg.obj instanceof RecordSet) {
                            RecordSet recordSet = (RecordSet) msg.obj;
                            updateTableData(recordSet);
                        }
                    }
                    return;
                case 35:
                    // Here the pair is compared the other way round, childType against msg.arg2
                    // and mainType against msg.arg1.
                    if (msg.arg2 == childType && msg.arg1 == mainType) {
                        if (msg.obj instanceof RecordSet) {
                            RecordSet recordSet = (RecordSet) msg.obj;
                            updateTableData(recordSet);
                        } else if (msg.obj instanceof RecordSet) {
                            RecordSet result = (RecordSet) msg.obj;
                            updateListData(result);
                        }
                    } else if (msg.arg2 == 64 && msg.arg1 == 0x10) {
                        // Reply to the 0x10/64 request sent by initApp, whose description and
                        // value rows are appended to the list.
                        if (msg.obj instanceof RecordSet) {
                            RecordSet recordSet = (RecordSet) msg.obj;
                            updateSummaryItems(recordSet);
                        }
                    } else if (msg.arg2 == 217 && msg.arg1 == 146) {
                        // A 146/217 reply starts a new table query for the main pair, with the
                        // loading dialog shown.
                        queryData(mainType, childType, true, true);
                    }
                    return;
                case 52:
                    // Same flow as broker 13, with the risk detail section loaded after the main
                    // list.
                    if (msg.arg2 == mainType && msg.arg1 == childType) {
                        if (msg.obj instanceof RecordSet) {
                            RecordSet result = (RecordSet) msg.obj;
                            updateListData(result);
                            //获取科目明细字段
                            loadConfigAndQuery("opt_对冲后实时风险度");
                        }
                    } else if (msg.arg2 == mainTypeFromConfig && msg.arg1 == childTypeFromConfig) {
                        if (msg.obj instanceof RecordSet) {
                            RecordSet recordSet = (RecordSet) msg.obj;
                            updateTableData(recordSet);
                        }
                    }
                    return;
                case 78:
                    // The main pair's reply goes to updateMoneyInfo while childType is 254 and to
                    // updateListData otherwise, which covers the retry with 217.
                    if (msg.arg2 == mainType && msg.arg1 == childType) {
                        if (msg.obj instanceof RecordSet) {
                            RecordSet result = (RecordSet) msg.obj;
                            if (childType == 254) {
                                updateMoneyInfo(result);
                                return;
                            }
                            updateListData(result);
                            return;
                        }
                    }
                    return;
                case 63:
                case 85:
                    // Brokers 63 and 85 share this path: the main reply goes to updateTableData,
                    // and a 146/217 reply triggers a fresh table query.
                    if (msg.arg2 == childType && msg.arg1 == mainType) {
                        if (msg.obj instanceof RecordSet) {
                            RecordSet recordSet = (RecordSet) msg.obj;
                            updateTableData(recordSet);
                        } else if (msg.obj instanceof RecordSet) {
                            RecordSet result = (RecordSet) msg.obj;
                            updateListData(result);
                        }
                    } else if (msg.arg2 == 217 && msg.arg1 == 146) {
                        queryData(mainType, childType, true, true);
                    }
                    return;
                default:
                    // For any other broker, a reply to the main pair is shown with updateListData.
                    if (msg.arg2 == mainType && msg.arg1 == childType) {
                        if (msg.obj instanceof RecordSet) {
                            RecordSet result = (RecordSet) msg.obj;
                            updateListData(result);
                        } else if (msg.obj instanceof RecordSet) {
                            RecordSet recordSet = (RecordSet) msg.obj;
                            updateTableData(recordSet);
                        }
                    }
            }
        }
    }

    //加载资金项目
    private void loadFieldConfig() {
        // Reads the main field layout from the queryType section: cn gives the number of entries
        // c1..cn, and func1 gives the request pair.
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        // With no cn entry the count is 0 and no labels are loaded, so later replies produce no
        // rows from mainFieldMap.
        int num = tradeConfig.getInt(queryType, "cn", 0);
        String sendKey = tradeConfig.getValue(queryType, "func1", "");
        DebugLog.logInfo(TAG, "sendKey:" + sendKey);
        // mainType and childType are the tokens at indices 1 and 2 of the comma-separated func1
        // value, as StringUtils counts them.
        mainType = StringUtils.parseIntAtIndex(sendKey, 1, ',');
        childType = StringUtils.parseIntAtIndex(sendKey, 2, ',');
        DebugLog.logInfo(TAG, "mianType:" + mainType + " childType:" + childType);
        // Both maps are cleared, so a reload never mixes labels from an earlier layout.
        mainFieldMap.clear();
        subFieldMap.clear();
        for (int i = 0; i < num; i++) {
            String key = "c" + (i + 1);
            String des = tradeConfig.getValue(queryType, key, "");
            String filedName = StringUtils.extractToken(des, 1, ',');
            // Each entry's label is comma token 1, and the field id is the part after ':' in comma
            // token 3.
            int filedKey = StringUtils.parseIntAtIndex(StringUtils.extractToken(des, 3, ','), 1, ':');
            DebugLog.logInfo(TAG, "filedName:" + filedName + " filedKey:" + filedKey);
            // A repeated field id replaces the label but keeps its first position, because
            // LinkedHashMap keeps the original insertion order on re-put.
            mainFieldMap.put(filedKey, filedName);
        }
    }

    /**
     * 更新数据
     */
    private void refreshList() {
        // Brings dataList into its shown form: it patches the floating profit row, removes old
        // greek rows, appends the current greekList and pushes the list to the adapter.
        Iterator<MoneyItem> iterator = dataList.iterator();
        while (iterator.hasNext()) {
            MoneyItem item = iterator.next();
            if (item.name.contains("浮动盈亏") && app.mConfigInfo.getAllFuDongYingKui()) {
                String string ="";
                BigDecimal b1 = new BigDecimal(floatProfitLoss);
                // Rounds half up to two places and prints the double, so 1234.567 shows as 1234.57
                // and 12.5 shows as 12.5 rather than 12.50.
                string += (b1.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                item.value =( string);
            }
            // Greek rows are matched by their upper-case names and removed, so repeated refreshes
            // never show them twice.
            if(item.name.contains("DELTA")|| item.name.contains("GAMMA")||item.name.contains("VEGA")||item.name.contains("THETA")||item.name.contains("RHO")){
                iterator.remove();
            }
        }

        //添加greek 数据
        if(greekList!=null && greekList.size()>0){
            // An empty greekList adds nothing, so greek rows appear only after initStatusBar has
            // run.
            dataList.addAll(greekList);
        }
        adapter.setData(dataList);
    }

    //获取配置表格信息
    private void updateTableData(RecordSet recordSet) {
        // Turns a table reply into rows, and how depends on configType: some branches append to
        // the existing rows, others clear and rebuild from mainFieldMap.
        recordSet.selectFirstRow();
        int num = recordSet.getCount();
        DebugLog.logInfo(TAG, String.format("[%d,%d]--->num", mainTypeFromConfig, childTypeFromConfig) + num);
        int filedNum = subFieldMap.size();
        DebugLog.logInfo(TAG, String.format("[%d,%d]--->filedNum", mainTypeFromConfig, childTypeFromConfig) + num);

        //风险度
        if (configType == 52) {
            // The risk branch appends every row and field with a label and no clearing, and shows
            // an empty value as 0%.
            for (int i = 0; i < num; i++) {
                recordSet.moveToRow(i);
                Set<Integer> keys = subFieldMap.keySet();
                for (int filedKey : keys) {
                    if (!TextUtils.isEmpty(subFieldMap.get(filedKey))) {
                        String value = recordSet.getText(filedKey);
                        MoneyItem item = new MoneyItem();
                        if(StringUtils.isEmpty(value)){
                            value = "0%";
                        }
                        item.value = value;
                        item.name = subFieldMap.get(filedKey);
                        dataList.add(item);
                    }
                }
            }
        } else if (configType == 13) {
            // Appends non-empty values from every row using the detail labels; the inner loop
            // skips an item whose name is already in the list, as tested by its comparison.
            for (int i = 0; i < num; i++) {
                recordSet.moveToRow(i);
                Set<Integer> keys = subFieldMap.keySet();
                for (int filedKey : keys) {
                    String value = recordSet.getText(filedKey);
                    if (!TextUtils.isEmpty(value)) {
                        MoneyItem item = new MoneyItem();
                        if (filedKey == 2045) {
                            if(StringUtils.isEmpty(value)){
                                value = "0%";
                            }
                            item.value = value;
                        } else {
                            item.value = value;
                        }
                        item.name = subFieldMap.get(filedKey);
                        boolean isContains = false;
                        for (int j = 0; j < dataList.size(); j++) {
                            MoneyItem tempItem = dataList.get(j);
                            if (tempItem != null) {
                                if (tempItem.name == item.name) {
                                    isContains = true;
                                    break;
                                }
                            }
                        }
                        if (!isContains) {
                            dataList.add(item);
                        }
                    }
                }
            }
        } else if (configType == 63) {
            // Clears the list and reads only the row selected by selectFirstRow, since this branch
            // never moves to another row.
            dataList.clear();
            DebugLog.logInfo(TAG, String.format("[%d,%d] ---->filedNum", mainType, mainType) + filedNum);
            Set<Integer> keys = mainFieldMap.keySet();
            for (int filedKey : keys) {
                String value = recordSet.getText(filedKey);
                if (filedKey == 1748) {
                    // Field 1748 is not shown as received; TradeUtils.getTotalValue works its
                    // value out from the whole record set.
                    value = TradeUtils.getTotalValue(recordSet);
                }
                if (!TextUtils.isEmpty(value)) {
                    MoneyItem item = new MoneyItem();
                    item.value = value;
                    item.name = mainFieldMap.get(filedKey);
                    DebugLog.logInfo(TAG, "key:" + filedKey + " value:" + item.value + " desc:" + item.name);
                    dataList.add(item);
                }
            }
        } else {
            // Any other configType rebuilds the list from the first row using the main labels.
            dataList.clear();
            filedNum = mainFieldMap.size();
            DebugLog.logInfo(TAG, String.format("[%d,%d] ---->filedNum", mainType, mainType) + filedNum);
            Set<Integer> keys = mainFieldMap.keySet();
            for (int filedKey : keys) {
                String value = recordSet.getText(filedKey);
                if (!TextUtils.isEmpty(value)) {
                    MoneyItem item = new MoneyItem();
                    item.value = value;
                    item.name = mainFieldMap.get(filedKey);
                    DebugLog.logInfo(TAG, "key:" + filedKey + " value:" + item.value + " desc:" + item.name);
                    dataList.add(item);
                }
            }
        }

        // Under configType 35 the summary request is also sent, and its rows are appended when the
        // reply arrives.
        if (configType == 35) {
            initApp();
        }
        refreshList();

        // Only the options account asks for positions; the 218 reply then drives the greek and
        // floating profit updates.
        if (!isStock) {
            //发送[146,218] 个股持仓查询
            initScreenMetrics();
        }
    }

    /**
     * Returns without sending when the options connection is null; otherwise queries positions
     * with the options account id and password.
     */
    public void initScreenMetrics() {
        if (app.mTradeqqNet == null)
            return;
        DebugLog.logInfo(TAG, "[146,218] 个股持仓查询");
        TradePosition obj = new TradePosition();
        obj.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        obj.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        app.mTradeqqNet.queryPosition(obj);
    }

    /**
     * One shown row; its name is also matched by substring in refreshList to find the floating
     * profit and greek rows.
     */
    private class MoneyItem {
        public String value;
        public String name;
    }

    //获取查询结果
    private void updateListData(RecordSet result) {
        // Clears the list and adds one row per field per record, row by row, in mainFieldMap
        // order, skipping empty values; two records with three non-empty fields give six rows.
        dataList.clear();
        result.moveToFirst();
        int num = result.getRowCount();
        DebugLog.logInfo(TAG, String.format("[%d,%d] ---->num", mainType, mainType) + num);
        int filedNum = mainFieldMap.size();
        DebugLog.logInfo(TAG, String.format("[%d,%d] ---->filedNum", mainType, mainType) + filedNum);
        for (int i = 0; i < num; i++) {
            result.moveToRow(i);
            Set<Integer> keys = mainFieldMap.keySet();
            for (int filedKey : keys) {
                String value = result.getString(filedKey);
                if (!TextUtils.isEmpty(value)) {
                    MoneyItem item = new MoneyItem();
                    item.value = value;
                    item.name = mainFieldMap.get(filedKey);
                    DebugLog.logInfo(TAG, "key:" + filedKey + " value:" + item.value + " desc:" + item.name);
                    dataList.add(item);
                }
            }
        }

        refreshList();

        // As in updateTableData, the options account asks for positions after each list update.
        if (!isStock) {
            //发送[146,218] 个股持仓查询
            initScreenMetrics();
        }
    }

    /**
     * Fills in a missing current price from the quotes, works out each matched position's floating
     * profit, sums all numeric values into floatProfitLoss and refreshes.
     */
    private void updateFloatProfit(List<StockInfo> list) {
        if (list != null && list.size() >= 1) {
            for (PositionInfo holdStockInfo : positionList) {
                for (StockInfo stockInfo : list) {
                    if (stockInfo != null && holdStockInfo != null) {
                        // A position and a quote match on a non-empty instrument code equal to the
                        // quote's code; every pair is compared, so the cost is positions times
                        // quotes.
                        if ((!StringUtils.isEmpty(holdStockInfo.hydm)) && (!StringUtils.isEmpty(stockInfo.zqdm)) && TextUtils.equals(holdStockInfo.hydm, stockInfo.zqdm)) {

                            // A price already loaded from the position record is kept; only an
                            // empty one is filled from the quote.
                            if (!StringUtils.isEmpty(holdStockInfo.nowPrice)) {
                                holdStockInfo.nowPrice = holdStockInfo.nowPrice;
                            } else {
                                // Uses jrjsj when it is above zero and now otherwise, formatted
                                // with the quote's priceTimes as both scale arguments.
                                if (stockInfo.jrjsj > 0) {
                                    holdStockInfo.nowPrice = DecimalUtil.formatFloatScaled(stockInfo.jrjsj, stockInfo.priceTimes, stockInfo.priceTimes);
                                } else {
                                    holdStockInfo.nowPrice = DecimalUtil.formatFloatScaled(stockInfo.now, stockInfo.priceTimes, stockInfo.priceTimes);
                                }
                            }


                            double value;
                            try {
                                // Type 0 gains when the price rises: (now − cost) × num × VOLUNIT.
                                // Other types use (|cost| − now) instead; now 0.25, cost 0.2, num
                                // 3, VOLUNIT 10000 gives about 1500.
                                if (holdStockInfo.type == 0) {
                                    value = (Double.parseDouble(holdStockInfo.nowPrice) - Double.parseDouble(holdStockInfo.CBJ)) * Integer.parseInt(holdStockInfo.num) * stockInfo.VOLUNIT;
                                } else {
                                    value = ((Math.abs(Double.parseDouble(holdStockInfo.CBJ)) - Double.parseDouble(holdStockInfo.nowPrice)) * (Integer.parseInt(holdStockInfo.num)) * stockInfo.VOLUNIT);
                                }
                                BigDecimal b1 = new BigDecimal(value);
                                // 保留2位小数
                                holdStockInfo.fdyk = (b1.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()) + "";
                            } catch (Exception e) {
                                // An unparsable price, cost or quantity leaves fdyk at the value
                                // read from the position record.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // The total is rebuilt from zero on each call, so repeated quotes do not add up twice.
            floatProfitLoss = 0;
            for (int j = 0; j < positionList.size(); j++) {
                PositionInfo holdStockInfo = positionList.get(j);

                // Positions whose fdyk is empty or not numeric are left out of the total.
                if (holdStockInfo != null && !StringUtils.isEmpty(holdStockInfo.fdyk) && StringUtils.isNumeric(holdStockInfo.fdyk)) {
                    Log.d("计算浮动盈亏2", floatProfitLoss + holdStockInfo.fdyk + "=" + (floatProfitLoss + Double.parseDouble(holdStockInfo.fdyk)));
                    floatProfitLoss += Double.parseDouble(holdStockInfo.fdyk);
                }
            }
            refreshList();
        }
    }

    /**
     * Rebuilds positionList from the 218 reply by fixed column numbers and collects one quote key
     * per position for the greek and floating profit updates.
     */
    private void loadPositions(RecordSet result) {

        List<StockInfo> stockInfos = new ArrayList<>();
        positionList.clear();
        int num = result.getRowCount();
        for (int i = 0; i < num; i++) {
            result.moveToRow(i);
            PositionInfo item = new PositionInfo();
            item.tradeMarket = result.getInt(7);
            item.gdzh = result.getString(5);
            item.hyName = result.getString(22);
            item.hydm = result.getString(20);
            item.typeName = result.getString(27);
            item.kysl = result.getString(31);
            item.fdyk = result.getString(32);
            item.typeName = result.getString(27);
            item.isHasPosition = true;
            item.num = result.getString(34);
            item.hyType = result.getString(23);
            item.bdFlag = result.getInt(28);
            item.bdName = result.getString(29);
            item.bdNum = result.getString(54);
            // sjcc and num both come from column 34; sjcc weights the greeks and num weights the
            // floating profit.
            item.sjcc = result.getString(34);
            item.cjsz = result.getString(35);
            item.CBJ = result.getString(40);
            item.bzj = result.getString(33);
            item.xqyk = result.getString(52);
            item.totalloss = result.getString(37);
            item.drpcyk = result.getString(38);
            item.ljpcyk = result.getString(39);
            item.buyCb = result.getString(36);
            item.type = result.getInt(26);
            item.xj = result.getString(41);
            // nowPrice starts as column 41, the same value as xj, so updateFloatProfit fills it
            // from quotes only when this column is empty.
            item.nowPrice = result.getString(41);
            item.ccjj = result.getString(48);
            result.getString(32);
            positionList.add(item);

            StockInfo stockInfo = new StockInfo();
            stockInfo.zqdm = item.hydm;
            // The quote market byte is 0x12 when tradeMarket is 1 and 0x13 for any other value.
            stockInfo.market = (byte) ((item.tradeMarket == 1) ? 0x12 : 0x13);
            stockInfos.add(stockInfo);
        }
        //计算Delta值或者计算浮动盈亏
        if (app.mConfigInfo.isShowGreeks() || app.mConfigInfo.getAllFuDongYingKui()) {
            // With greeks on and no positions, zero greek rows are shown right away and no quote
            // request is sent.
            if (app.mConfigInfo.isShowGreeks() && positionList.size() == 0) {
                initStatusBar();
            } else {
                // Quote field ids requested for each position; the reply arrives as a 145/36
                // message tagged with stockPageId.
                List<Integer> list = new ArrayList<>();
                list.add(10);
                list.add(32);
                list.add(19);
                list.add(188);
                list.add(5);
                list.add(72);
                list.add(73);
                list.add(163);
                list.add(160);
                list.add(189);
                list.add(172);
                list.add(173);
                list.add(174);
                list.add(175);
                list.add(176);
                QuoteRequests.requestStockList(app.mHqNet, stockInfos, list, stockPageId);
            }
        }
    }

    /**
     * Rebuilds greekList from positionList and refreshes; an empty position list yields five rows
     * of "0" in the order DELTA, GAMMA, VEGA, THETA, RHO.
     */
    private void initStatusBar() {
        if (greekList == null)
            greekList = new ArrayList<MoneyItem>();
        greekList.clear();
        if (positionList == null || positionList.size() == 0) {
            MoneyItem itemDelta = new MoneyItem();
            itemDelta.value = "0";
            itemDelta.name = "DELTA";
            greekList.add(itemDelta);
            MoneyItem itemGamma = new MoneyItem();
            itemGamma.value = "0";
            itemGamma.name = "GAMMA";
            greekList.add(itemGamma);
            MoneyItem itemVega = new MoneyItem();
            itemVega.value = "0";
            itemVega.name = "VEGA";
            greekList.add(itemVega);
            MoneyItem itemTheta = new MoneyItem();
            itemTheta.value = "0";
            itemTheta.name = "THETA";
            greekList.add(itemTheta);
            MoneyItem itemRho = new MoneyItem();
            itemRho.value = "0";
            itemRho.name = "RHO";
            greekList.add(itemRho);
        } else {
            // Each greek total adds a position's value × unit, combined with sjcc through
            // TradeUtils.multiply2, for type 0 and subtracts it for any other type.
            double deltaL = 0;
            double gammaL = 0;
            double vegaL = 0;
            double thetaL = 0;
            double rhol = 0;

            for (PositionInfo positionInfo : positionList) {
                double sjcc = 0;
                // A missing or non-numeric sjcc stays 0 and is still passed to multiply2 with each
                // greek of that position.
                if (!StringUtils.isEmpty(positionInfo.sjcc) && StringUtils.isNumeric(positionInfo.sjcc)) {
                    try {
                        sjcc = Double.parseDouble(positionInfo.sjcc);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!StringUtils.isEmpty(positionInfo.delta) && StringUtils.isNumeric(positionInfo.delta)) {
                    double deltaTemp = 0;
                    try {
                        // A parse failure leaves the term at 0; a non-numeric greek string is
                        // skipped before any parsing.
                        deltaTemp = Double.parseDouble(positionInfo.delta) * positionInfo.unit;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    deltaTemp = TradeUtils.multiply2(deltaTemp, sjcc);
                    if (positionInfo.type == 0)
                        deltaL += deltaTemp;
                    else
                        deltaL -= deltaTemp;
                }
                if (!StringUtils.isEmpty(positionInfo.gamma) && StringUtils.isNumeric(positionInfo.gamma)) {
                    double gammaTemp = 0;
                    try {
                        gammaTemp = Double.parseDouble(positionInfo.gamma) * positionInfo.unit;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    gammaTemp = TradeUtils.multiply2(gammaTemp, sjcc);
                    if (positionInfo.type == 0)
                        gammaL += gammaTemp;
                    else
                        gammaL -= gammaTemp;
                }
                if (!StringUtils.isEmpty(positionInfo.vega) && StringUtils.isNumeric(positionInfo.vega)) {
                    double vegaTemp = 0;
                    try {
                        vegaTemp = Double.parseDouble(positionInfo.vega) * positionInfo.unit;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    vegaTemp = TradeUtils.multiply2(vegaTemp, sjcc);
                    if (positionInfo.type == 0)
                        vegaL += vegaTemp;
                    else
                        vegaL -= vegaTemp;
                }
                if (!StringUtils.isEmpty(positionInfo.theta) && StringUtils.isNumeric(positionInfo.theta)) {
                    double thetaTemp = 0;
                    try {
                        thetaTemp = Double.parseDouble(positionInfo.theta) * positionInfo.unit;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    thetaTemp = TradeUtils.multiply2(thetaTemp, sjcc);
                    if (positionInfo.type == 0)
                        thetaL += thetaTemp;
                    else
                        thetaL -= thetaTemp;
                }
                if (!StringUtils.isEmpty(positionInfo.rho) && StringUtils.isNumeric(positionInfo.rho)) {
                    double rhoTemp = 0;
                    try {
                        rhoTemp = Double.parseDouble(positionInfo.rho) * positionInfo.unit;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    rhoTemp = TradeUtils.multiply2(rhoTemp, sjcc);
                    if (positionInfo.type == 0)
                        rhol += rhoTemp;
                    else
                        rhol -= rhoTemp;
                }
            }

            MoneyItem itemDelta = new MoneyItem();
            // Every total is divided by 10000 before display, so a summed delta of 15000 shows as
            // 1.5.
            String deltaStr = String.valueOf(deltaL / 10000);
            itemDelta.value = deltaStr;
            itemDelta.name = "DELTA";
            greekList.add(itemDelta);

            MoneyItem itemGamma = new MoneyItem();
            String gammaStr = String.valueOf(gammaL / 10000);
            itemGamma.value = gammaStr;
            itemGamma.name = "GAMMA";
            greekList.add(itemGamma);

            MoneyItem itemVega = new MoneyItem();
            String vegaStr = String.valueOf(vegaL / 10000);
            itemVega.value = vegaStr;
            itemVega.name = "VEGA";
            greekList.add(itemVega);

            MoneyItem itemTheta = new MoneyItem();
            String thetaStr = String.valueOf(thetaL / 10000);
            itemTheta.value = thetaStr;
            itemTheta.name = "THETA";
            greekList.add(itemTheta);

            MoneyItem itemRho = new MoneyItem();
            String rhoStr = String.valueOf(rhol / 10000);
            itemRho.value = rhoStr;
            itemRho.name = "RHO";
            greekList.add(itemRho);
        }
        // The new greek rows replace the old ones in dataList through refreshList.
        refreshList();

    }

    /**
     * Copies quote greeks and volume unit onto every position with a matching code, then
     * recomputes the greek rows.
     */
    private void updateDeltaFromStocks(List<StockInfo> stockInfos) {
        // Returns without touching greekList when either list is empty, so the greek rows from
        // before stay on screen.
        if (stockInfos == null || positionList == null || stockInfos.size() == 0 || positionList.size() == 0) {
            return;
        }

        for (PositionInfo holdStockInfo : positionList) {
            for (StockInfo stockInfo : stockInfos) {
                if (stockInfo != null && holdStockInfo != null) {
                    if ((!StringUtils.isEmpty(holdStockInfo.hydm)) && (!StringUtils.isEmpty(stockInfo.zqdm)) && TextUtils.equals(holdStockInfo.hydm, stockInfo.zqdm)) {
                        //更新Delta值
                        holdStockInfo.delta = String.valueOf(stockInfo.Delta);
                        holdStockInfo.gamma = String.valueOf(stockInfo.Gamma);
                        holdStockInfo.vega = String.valueOf(stockInfo.Vega);
                        holdStockInfo.theta = String.valueOf(stockInfo.Theta);
                        holdStockInfo.rho = String.valueOf(stockInfo.Rho);
                        // The volume unit taken here is the multiplier initStatusBar applies to
                        // each greek.
                        holdStockInfo.unit = stockInfo.VOLUNIT;

                    }
                }
            }
        }
        initStatusBar();
    }

    /**
     * Handles the 254 reply under broker 78, where each record carries up to three label and value
     * pairs in columns 20 to 25.
     */
    private void updateMoneyInfo(RecordSet result) {
        result.moveToFirst();
        int num = result.getRowCount();
        DebugLog.logInfo(TAG, "[146,254]--->num:" + num);
        // With no rows, childType is switched to 217 and the plain query repeats; since childType
        // changed, case 78 then sends that reply to updateListData.
        if (num == 0) {
            childType = 217;
            queryData(mainType, childType, true, false);
            return;
        } else {
            dataList.clear();
            for (int i = 0; i < num; i++) {
                result.moveToRow(i);
                MoneyItem firstItem = new MoneyItem();
                MoneyItem secondItem = new MoneyItem();
                MoneyItem thirdItem = new MoneyItem();
                firstItem.name = result.getString(20);
                firstItem.value = result.getString(21);
                secondItem.name = result.getString(22);
                secondItem.value = result.getString(23);
                thirdItem.name = result.getString(24);
                thirdItem.value = result.getString(25);

                DebugLog.logInfo("desc:" + firstItem.name + "value:" + firstItem.value);
                DebugLog.logInfo("desc2:" + secondItem.name + "value:" + secondItem.value);
                DebugLog.logInfo("desc3:" + thirdItem.name + "value:" + thirdItem.value);

                // A pair is kept when either its label or its value is non-empty.
                if (!TextUtils.isEmpty(firstItem.name) || !TextUtils.isEmpty(firstItem.value)) {
                    dataList.add(firstItem);
                }

                if (!TextUtils.isEmpty(secondItem.name) || !TextUtils.isEmpty(secondItem.value)) {
                    dataList.add(secondItem);
                }

                if (!TextUtils.isEmpty(thirdItem.name) || !TextUtils.isEmpty(thirdItem.value)) {
                    dataList.add(thirdItem);
                }
            }
            // If no pair was kept, the same 217 fallback is sent; the refresh below still runs and
            // shows whatever is left, such as greek rows.
            if (dataList.size() == 0) {
                childType = 217;
                queryData(mainType, childType, true, false);
            }
            refreshList();
        }
    }

    /**
     * Appends one row per record from fields 2138 and 2139 without clearing, so these rows follow
     * whatever the list already held.
     */
    private void updateSummaryItems(RecordSet recordSet) {
        recordSet.selectFirstRow();
        int num = recordSet.getCount();
        for (int i = 0; i < num; i++) {
            recordSet.moveToRow(i);
            String des = recordSet.getText(2138);
            String value = recordSet.getText(2139);
            // Rows lacking either a description or a value are skipped.
            if (StringUtils.isEmpty(des) || StringUtils.isEmpty(value)) {
                continue;
            }
            MoneyItem item = new MoneyItem();
            item.value = value;
            item.name = des;
            if (dataList == null) {
                dataList = new ArrayList<MoneyItem>();
            }
            dataList.add(item);
        }
        refreshList();
    }

    /**
     * For the options account only, reads the named detail section, stores its request pair and
     * labels, and sends the detail table query without a loading dialog.
     */
    private void loadConfigAndQuery(String key) {
        if (!isStock) {
            int num = tradeConfig.getInt(key, "cn", 0);
            // When the section has no cn entries, the pair and the labels stay as they were, and
            // the query below is still sent with them.
            if (num != 0) {
                String sendKey = tradeConfig.getValue(key, "func1", "");
                mainTypeFromConfig = StringUtils.parseIntAtIndex(sendKey, 1, ',');
                childTypeFromConfig = StringUtils.parseIntAtIndex(sendKey, 2, ',');
                for (int i = 0; i < num; i++) {
                    String filedKey = "c" + (i + 1);
                    String des = tradeConfig.getValue(key, filedKey, "");
                    String filedName = StringUtils.extractToken(des, 1, ',');
                    int key2 = StringUtils.parseIntAtIndex(StringUtils.extractToken(des, 3, ','), 1, ':');
                    DebugLog.logInfo(TAG, "filedName:" + filedName + " filedKey:" + key2);
                    // subFieldMap is not cleared here, so labels from an earlier detail section
                    // stay unless loadFieldConfig runs again.
                    subFieldMap.put(key2, filedName);
                }
            }
            // The reply matches mainTypeFromConfig and childTypeFromConfig in onMessage and is
            // merged by updateTableData.
            queryData(mainTypeFromConfig, childTypeFromConfig, false, true);
        }
    }

    /**
     * The parameters shadow the fields of the same name. needRecordSet selects the table request (sendBeanRequest)
     * rather than the plain one (sendBeanQueryRequest); both replies arrive as a RecordSet. The
     * handler is set before sending so the reply reaches this screen.
     */
    private void queryData(int mainType, int childType, boolean showDialog, boolean needRecordSet) {
        TradeConnection net;
        BaseBean obj;
        if (isStock) {
            obj = new StockBaseBean();
            obj.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
            obj.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
            net = app.mTradegpNet;
        } else {
            obj = new TradeBaseBean();
            obj.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
            obj.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
            net = app.mTradeqqNet;
        }
        obj.mianType = mainType;
        obj.childType = childType;
        // The dialog shown here is closed by dismissLoading at the top of onMessage when any reply
        // arrives.
        if (showDialog) {
            showLoading("请求数据,请稍后...");
        }
        net.setHandler(handler);
        if (needRecordSet) {
            RequestBuilder.sendBeanRequest(net, obj);
        } else {
            RequestBuilder.sendBeanQueryRequest(net, obj);
        }
    }
}
