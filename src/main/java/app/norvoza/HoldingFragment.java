/*
 * Shows the option-exercise holdings and passes the selected holding to the detail fragment.
 * loadColumns builds the header from the "opt_行权持仓" config: the first entry sets the name column
 * and sortType, and each later entry adds a header TextView and a field key. initBase sends the
 * password-check request through app.mTradeqqNet when the detail is an OptionExerciseFragment and
 * the fragment resumes, is shown again, or gets a disconnect event. A what 100, arg1 15, arg2 16
 * RecordSet reply is parsed into orders. Holdings without an exercise profit get quote
 * subscriptions on app.mHqNet, and quoteHandler writes the computed profit into the
 * exercise-profit column.
 */
package app.norvoza;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import trade.protocol.QuoteRequests;
import trade.protocol.RecordSet;

import com.datong.fz.R;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.BaseQueryFragment;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.utils.DecimalUtil;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.StringUtils;
import com.sellalia.utils.WeakActivityHandler;

import java.util.ArrayList;
import java.util.List;

public class HoldingFragment extends BaseQueryFragment{
    private static final String TAG = HoldingFragment.class.getSimpleName();

    /**
     * Static, so the fragment passed to the latest newInstance call is shared by every instance.
     */
    private static BaseFragment detailListener;

    /**
     * Index into orders of the highlighted row, or -1 when none is highlighted.
     */
    private int selectedPosition = -1;//选中的位置

    /**
     * Replaced with a new list on each parse and null until the first reply, so quoteHandler and
     * onColumnClick depend on a parse having run.
     */
    public List<OrderQueryInfo> orders;
    /**
     * Set from the activity intent and on each row click; parseOrders matches rows to it by hydm
     * and market.
     */
    private OrderQueryInfo selectedOrder = null;//保存选中的股票信息


    @Override
    public void bindItem(ViewHolder holder, OrderQueryInfo item) {

    }


    @Override
    public void onEvent(StatusEvent appQQEvent) {
        super.onEvent(appQQEvent);
        // Only type 3 events carrying "DisconnectQQSucceed" while logged in to trading trigger a
        // reload, and only when the detail is an OptionExerciseFragment and this fragment is
        // visible and resumed.
        switch (appQQEvent.getType()) {
            case 3:
                if (appQQEvent.getData() instanceof String) {
                    String msg = (String) appQQEvent.getData();
                    if (TextUtils.equals("DisconnectQQSucceed", msg) && app.isTradeLogin){//断开连接
                        if(detailListener instanceof OptionExerciseFragment && !this.isHidden() && isResumed){
                            initBase();
                        }

                    }
                }
                break;
        }
    }

    @Override
    public void onHiddenChanged (boolean hidden){
        super.onHiddenChanged(hidden);
        DebugLog.logInfo(TAG, "hidden:" +hidden);
        if(!hidden && detailListener instanceof OptionExerciseFragment){
            initBase();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if(app.isTradeLogin){
            if(detailListener instanceof OptionExerciseFragment){
                initBase();
            }

        }

    }

    @Override
    public void initAdapter() {
        super.initAdapter();
        //组装可滚动列表的TextView
        loadColumns();

        // selectedOrder stays null when the intent has no "select_item" extra, and updateList then
        // selects the first row.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            this.selectedOrder = (OrderQueryInfo) intent.getSerializableExtra("select_item");
        }
    }


    // 行权持仓的行情 计算利润
    private WeakActivityHandler quoteHandler = new WeakActivityHandler((BaseActivity) getActivity()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DebugLog.logInfo(TAG, "行情--->what:" + msg.what + " arg1:" + msg.arg1);
            // For each order and each quote with the same code: a zero exercise price falls back
            // to the quote's zxj formatted with priceTimes decimals, and stays 0 if that text
            // fails to parse. An existing xqyk is kept; otherwise calcProfit computes one. The
            // result goes into FiledList under orderType. Any exception, such as orders still
            // being null, is logged and skips the rest of the update and the adapter refresh.
            if (msg.what == 100 &&
                    msg.arg1 == 36) {

                try {
                    List<StockInfo> stockList = (List<StockInfo>) msg.obj;
                    //行情到来重新计算行权盈亏
                    for (OrderQueryInfo order : orders) {
                        for (StockInfo stock : stockList) {
                            if (TextUtils.equals(stock.zqdm, order.hydm)) {

                                float xqPrice = order.xqPrice;
                                if(xqPrice == 0){
                                    String cjPrice = DecimalUtil.formatFloatScaled((float)stock.zxj, (int) stock.priceTimes, (int) stock.priceTimes);
                                    try {
                                        xqPrice = Float.parseFloat(cjPrice);
                                    } catch (Exception e) {

                                    }
                                }

                                String profit = "";
                                if(!TextUtils.isEmpty(order.xqyk)){
                                    profit = order.xqyk;
                                }else {//利润为空，重新计算利润
                                    profit = calcProfit(order, xqPrice, (float) stock.titleNow, stock.VOLUNIT);
                                }
                                order.FiledList.put(orderType, profit);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    DebugLog.logError(TAG, e.toString());
                }
            }
        }
    };

    // 订阅行情
    private void subscribeQuotes(List<StockInfo> stockList) {
        // The handler is set before the request so the quote replies reach quoteHandler rather
        // than an earlier handler.
        app.mHqNet.setHandler(quoteHandler);

        //行情的部分字段
        List<Integer> fieldList = new ArrayList<>();
        fieldList.add(9);
        fieldList.add(10);
        fieldList.add(19);
        fieldList.add(170);
        fieldList.add(188);

        QuoteRequests.requestStockList(app.mHqNet, stockList, fieldList);
    }

    private void loadColumns(){
        iniFile = app.getTradeCfg();
        int cn = iniFile.getInt("opt_行权持仓","cn",0);
        // With cn = 4, c1 becomes the name column, and c2 to c4 add three header TextViews and
        // three keys to columnIndexes.
        for (int i = 0; i < cn; i++) {
            String cKey = "c" + (i + 1);
            String cValue = iniFile.getValue("opt_行权持仓",cKey,"");
            String title = StringUtils.extractToken(cValue,1,',');
            String column = StringUtils.extractToken(cValue,3,',');
            int filedKey = StringUtils.parseIntAtIndex(column,1,':');
            DebugLog.logInfo(TAG,"filedKey:" + filedKey);
            if(i != 0){
                TextView tvText = new TextView(context);
                // Each header is a quarter of the screen wide, so more than three data columns
                // extend past the screen width.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth/4, ViewGroup.LayoutParams.MATCH_PARENT);
                tvText.setLayoutParams(layoutParams);
                tvText.setGravity(Gravity.CENTER);
                tvText.setText(title);
                tvText.setTextColor(getResources().getColor(R.color.text_gray));
                tvText.setTextSize(14);
                groupLayout.addView(tvText);

                // columnCount, rowCount and orderType hold field keys picked out by header title;
                // a later matching title overwrites an earlier one.
                if (title.contains("可用")) {
                    columnCount = filedKey;
                }
                if (TextUtils.equals(title, "浮动盈亏")) {
                    rowCount = filedKey;
                }
                if(TextUtils.equals(title, "行权盈亏")){
                    orderType = filedKey;
                }
                columnIndexes.add(filedKey);

            }else {
                sortType = filedKey;
                nameView.setText(title);
            }

        }
    }


    /**
     * 选中数据或默认第一条数据传给行权页面，并刷新列表
     */
    private void updateList() {
        if(getActivity() == null){
            return;
        }
        // A selectedOrder is passed on even if the new list has no matching row; the first row is
        // marked only when nothing was selected before.
        if (orders.size() > 0) {
            if(detailListener instanceof OptionExerciseFragment){
                if(selectedOrder != null){
                    ((OptionExerciseFragment)detailListener).setOrderInfo(selectedOrder);
                }else {
                    ((OptionExerciseFragment)detailListener).setOrderInfo(orders.get(0));//默认选中第一条信息
                    orders.get(0).isSelected = true;
                    selectedPosition = 0;
                }
            }
        }
        // The adapter gets the list even when it is empty, so stale rows are cleared.
        adapter.setData(orders);
    }


    public void initBase(){
        // The reply is parsed in handleResultMessage only when it is a what 100, arg1 15, arg2 16
        // RecordSet.
        app.mTradeqqNet.setHandler(handler);
        TradeBaseBean requestData = new TradeBaseBean();
        requestData.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        requestData.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        app.mTradeqqNet.requestPasswordCheckBz15(requestData);
    }

    public static HoldingFragment newInstance(BaseFragment fragment) {
        // Stores the detail fragment in the static field before the instance exists.
        detailListener = fragment;
        return new HoldingFragment();
    }

    @Override
    public void handleResultMessage(Message msg) {
        super.handleResultMessage(msg);
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        if(msg.what == 100 &&
                msg.arg1 == 15 && msg.arg2 == 16) {
            if (msg.obj instanceof RecordSet) {
                parseOrders((RecordSet) msg.obj);
            }
        }
    }

    private void parseOrders(RecordSet recordSet){
        if(getActivity() == null){
            return;
        }
        // The selection is reset before the rows are scanned; a row matching selectedOrder sets it
        // again.
        selectedPosition = -1;
        orders = new ArrayList<>();
        List<StockInfo> stockList = new ArrayList<>();
        int count = recordSet.getCount();
        for (int i = 0; i < count; i++) {
            // getNumber(i) is called before each row's reads, and its return value is not used.
            recordSet.getNumber(i);
            OrderQueryInfo info = new OrderQueryInfo();
            info.FiledList.clear();
            for(int filed : columnIndexes){
                String filedValue = recordSet.getText(filed);
                // Values are trimmed before they are stored under each configured column key.
                info.FiledList.put(filed, filedValue.trim());
            }

            info.kysl = recordSet.getText(212);

            info.fdyk = recordSet.getText(198);
            info.hyName = recordSet.getText(sortType).trim();
            info.xqyk = recordSet.getText(orderType);
            info.hydm = recordSet.getText(736);
            info.hyType = recordSet.getText(1704);
            info.hyTypeName = recordSet.getText(1705);
            info.posType = recordSet.getLength(1032);
            info.gdzh = recordSet.getText(190);
            info.market = recordSet.getLength(22);
            info.xqdate = recordSet.getText(1712);
            info.wtPrice = recordSet.getText(1801);
            try {
                // A non-numeric wtPrice leaves xqPrice at its default, and quoteHandler then falls
                // back to the quote price.
                info.xqPrice =  Float.parseFloat(info.wtPrice);
            }catch (Exception e){

            }

            String cjPriceStr = recordSet.getText(263);
            try {
                // An empty value in field 263 falls back to field 285; if neither parses, cjjPrice
                // keeps its default.
                if(TextUtils.isEmpty(cjPriceStr)){
                    cjPriceStr = recordSet.getText(285);
                }
                info.cjjPrice = Float.parseFloat(cjPriceStr);
            }catch (Exception e){

            }
            String hynumStr = "";
            try {
                // Tries the numeric read first; if it throws, parses the text, and uses 0 when
                // that fails too.
                info.hynum = recordSet.getLength(287);
            }catch (Exception e){
                hynumStr = recordSet.getText(287);
                try {
                    info.hynum = Float.parseFloat(hynumStr);
                }catch (Exception ne){
                    info.hynum = 0;
                }
            }

            //判断是否选中
            if(selectedOrder != null){
                // Every row matching on both code and market is marked, but selectedPosition ends
                // on the last match.
                if(TextUtils.equals(selectedOrder.hydm,info.hydm) && selectedOrder.market == info.market){
                    info.isSelected = true;
                    selectedPosition = i;
                }
            }

            orders.add(info);
            // Only rows without an exercise profit need quotes; market 1 maps to quote market 18
            // and any other value to 19.
            if(TextUtils.isEmpty(info.xqyk)){
                StockInfo stockInfo = new StockInfo();
                stockInfo.zqdm = info.hydm;
                stockInfo.market = (byte) (info.market == 1 ? 18 : 19);
                stockList.add(stockInfo);//收集需要订阅行情的数据
            }
        }

        //传递数据绑定adapter
        updateList();

        //重新订阅行情
        if(stockList.size() > 0){
            subscribeQuotes(stockList);
        }
    }


    @Override
    protected void onColumnClick(int position) {
        super.onColumnClick(position);
        // Clicking the already selected row does nothing; otherwise the old row's flag is cleared
        // before selectedPosition moves to the new row.
        if(selectedPosition == position) return;

        OrderQueryInfo itemInfo = orders.get(position);

        if(detailListener instanceof OptionExerciseFragment){
            ((OptionExerciseFragment)detailListener).setOrderInfo(itemInfo);
        }

        itemInfo.isSelected = true;
        selectedOrder = itemInfo;
        if (selectedPosition != -1) {
            orders.get(selectedPosition).isSelected = false;
        }
        adapter.setData(orders);
        selectedPosition = position;
    }
}
