/*
 * Shows the account's option positions whose available quantity is above zero as a selectable
 * list, and passes the row the user taps to the exercise screen as the first leg. initBase sends
 * the trade request, and handleResultMessage passes the RecordSet reply to parseOrderReply. That
 * method builds one OrderQueryInfo per qualifying row, shows the list, then subscribes quotes for
 * the same contracts. Quote replies reach hqHandler, which fills price, unit, expiry and profit
 * fields on matching orders and re-marks the row equal to selectedInfo. loadColumnConfig runs from
 * initAdapter and must run before any reply, because parsing reads the columnIndexes, sortType and
 * orderType it sets.
 */
package app.norvoza;

import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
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
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;
import com.sellalia.utils.StringUtils;
import com.sellalia.utils.WeakActivityHandler;

import java.util.ArrayList;
import java.util.List;

/*
 *组合行权界面---持仓列表
 */
public class HoldingListFragment extends BaseQueryFragment{

    private static final String TAG = HoldingListFragment.class.getSimpleName();

    /**
     * Rebuilt from scratch by every positions reply; the adapter shows this list and onColumnClick
     * indexes into it.
     */
    public List<OrderQueryInfo> orders;
    /**
     * Static, so every instance shares the fragment passed most recently to newInstance;
     * screen-specific steps below run only when it is a HebinExerciseFragment.
     */
    private static BaseFragment listener;

    /**
     * Receives quote replies once subscribeQuotes registers it on app.mHqNet; it only updates the
     * orders built by the latest parseOrderReply, then redraws through the adapter.
     */
    private WeakActivityHandler hqHandler = new WeakActivityHandler((BaseActivity) getActivity()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            DebugLog.logInfo(TAG, "行情--->what:" + msg.what + " arg1:" + msg.arg1);
            // Only what 100 with arg1 36 is read as a quote list; any other message is only
            // logged.
            if (msg.what == 100 && msg.arg1 == 36) {
                try {
                    List<StockInfo> data = (List<StockInfo>) msg.obj;
                    //表格数据包含期权本身的行情，直接获取即可，
                 selectedIndex = -1;
                    // Each order is compared with every returned quote by contract code, so a
                    // contract quoted twice is processed twice and the later quote wins.
                    for(int i = 0; i < orders.size(); i++){
                        OrderQueryInfo order = orders.get(i);
                        for (StockInfo info : data) {
                            //期权代码对应
                            if(TextUtils.equals(info.zqdm, order.hydm)) {
                                //先用委托价，委托价为0时再解析行情价
                                float lastPrice = order.xqPrice;
                                // The price parsed from the order's price field is used first;
                                // only when it is 0 is the formatted latest quote price parsed
                                // instead, and if that fails lastPrice stays 0.
                                if(lastPrice == 0){
                                    String value = DecimalUtil.formatFloatScaled((float) info.zxj, info.priceTimes, info.priceTimes);
                                    try {
                                        lastPrice = Float.parseFloat(value);
                                    }catch (Exception e){}
                                }
                                //期权现价
                                order.xqj = DecimalUtil.formatFloatScaled((float) info.zxj, info.priceTimes, info.priceTimes);
                                order.unit = info.VOLUNIT;
                                //合约到期日
                                order.dqDate = String.valueOf(info.dqDate);
                                // A profit text already present in the position record is shown as
                                // it is; only an empty one is computed by calcProfit from
                                // lastPrice, the quote's titleNow and its volume unit.
                                String showVal = TextUtils.isEmpty(order.xqyk)?
                                        calcProfit(order, lastPrice, (float) info.titleNow, info.VOLUNIT) : order.xqyk;
                                // Stored under the field key of the configured 行权盈亏 column so that
                                // column shows it; key 192 receives the quote's formatted now
                                // price.
                                order.FiledList.put(orderType, showVal);
                                order.FiledList.put(192, DecimalUtil.formatFloatScaled((float) info.now, info.priceTimes, info.priceTimes));

                            }
                       }
                        // Restores the highlight after each quote update: a row matches only when
                        // contract code and market are equal and both bdFlag values are set (not
                        // -1) and equal. selectedIndex ends at the last match, or -1 if none.
                        if(selectedInfo != null && TextUtils.equals(selectedInfo.hydm, order.hydm)
                                && selectedInfo.market == order.market && selectedInfo.bdFlag != -1
                                    && order.bdFlag != -1 && selectedInfo.bdFlag == order.bdFlag){
                            order.isSelected = true;
                            selectedIndex = i;
                        }else {
                            //只让一个item行数选中，其他的设置为不选中
                            order.isSelected = false;
                        }
                    }
                    // One redraw after all orders are updated; an exception in the loop, such as a
                    // failed cast of msg.obj, skips the redraw and is only logged.
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    DebugLog.logError(TAG, e.toString());
                }
            }
        }
    };

    private void subscribeQuotes(List<StockInfo> allData) {
        // Registers hqHandler before the request so that the quote reply is delivered to it.
        app.mHqNet.setHandler(hqHandler);

        // Quote field ids requested for each contract; hqHandler later reads zxj, now, titleNow,
        // priceTimes, VOLUNIT and dqDate from the returned StockInfo objects.
        List<Integer> fields = new ArrayList<>();
        fields.add(10);
        fields.add(32);
        fields.add(19);
        fields.add(188);
        fields.add(5);
        fields.add(72);
        fields.add(73);
        fields.add(163);
        fields.add(189);
        fields.add(9);
        fields.add(170);
        QuoteRequests.requestStockList(app.mHqNet, allData, fields);
    }

    /**
     * Index in orders of the highlighted row, or -1 for none; both hqHandler and onColumnClick
     * keep it current.
     */
    private int selectedIndex = -1;

    public HoldingListFragment() {
    }

    /**
     * 解析初始化列名信息
     */
    private void loadColumnConfig(){
        //组合行权持仓;
        String key = "opt_组合行权持仓";
        iniFile = app.getTradeCfg();
        // The section's cn entry gives the column count (0 when missing, which adds no columns),
        // and keys c1..cN each hold one comma-separated column definition.
        int count = iniFile.getInt(key, "cn", 0);
        for (int i = 0; i < count; i++) {
            String keyC = "c" + (i + 1);
            String value = iniFile.getString(key, keyC, "");
            // The first comma token is the caption; the third token is split on ':' and its
            // element at index 1 is parsed as the record field key for the column.
            String name = StringUtils.extractToken(value, 1, ',');
            int filedKey = StringUtils.parseIntAtIndex(StringUtils.extractToken(value, 3, ','),
                    1, ':');
            DebugLog.logInfo(TAG, "filedKey:" + filedKey);
            // Entry c1 is not a column: it sets the name header and sortType, the key later read
            // as the contract name. Each later entry adds a TextView a quarter of the screen wide,
            // so with cn=5 the entries c2..c5 fill the width.
            if (i != 0){
                TextView column = new TextView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth / 4, LinearLayout.LayoutParams.MATCH_PARENT);
                column.setLayoutParams(params);
                column.setGravity(Gravity.CENTER);
                column.setText(name);
                column.setTextColor(getResources().getColor(R.color.text_gray));
                column.setTextSize(14);
                groupLayout.addView(column);

                //可用张数
                if (name.contains("可用")){
                    // Any caption containing 可用 matches, so a later such entry overwrites the key
                    // an earlier one stored.
                    columnCount = filedKey;
                }
                //浮动盈亏
                if(TextUtils.equals(name, "浮动盈亏")){
                    rowCount = filedKey;
                }
                //行权盈亏
                if(TextUtils.equals(name, "行权盈亏")){
                    // This key is both the record field read into xqyk and the FiledList slot
                    // where hqHandler writes the shown profit.
                    orderType = filedKey;
                }
                // Only c2 onward are collected, in config order; parseOrderReply copies exactly
                // these fields into each row's FiledList.
                columnIndexes.add(filedKey);
            }else {
                sortType = filedKey;
                nameView.setText(name);
            }
        }
    }

    /*
     *刷新持仓列表
     */
    private void refreshList(){
        // Skips the update when a reply arrives while the fragment has no activity.
        if (getActivity() == null){
            return;
        }

        adapter.setData(orders);
    }

    public void onOrderSelected(OrderQueryInfo order) {
    }

    @Override
    public void onEvent(StatusEvent event) {
        super.onEvent(event);
        // Reloads positions when an event of type 3 carries the string DisconnectQQSucceed, but
        // only while logged in, attached to the exercise screen, visible and resumed.
        if (event.getType() == 3) {
            if (event.getData() instanceof String) {
                if (TextUtils.equals("DisconnectQQSucceed", (String) event.getData())) {
                    if (app.isTradeLogin) {
                    /*当该窗口获得slected重新请求数据*/
                        if (listener instanceof HebinExerciseFragment){
                            if (!isHidden() && isResumed) {
                                initBase();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        DebugLog.logInfo(TAG, "hidden:" + hidden);
        if (!hidden){
            // Becoming visible reloads whenever the listener is the exercise screen, without the
            // login check that onResume makes.
            if (listener instanceof HebinExerciseFragment){
                initBase();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (app.isTradeLogin) {
            if (listener instanceof HebinExerciseFragment){
                initBase();
            }
        }
    }

    @Override
    public void initAdapter() {
        super.initAdapter();
        // Column config is loaded right after base adapter setup, so its keys exist before any
        // positions reply is parsed.
        loadColumnConfig();
    }


    /**
     * 请求持仓数据，数据到了，再请求行情的数据
     */
    public void initBase() {
        // Sets the inherited handler as receiver of trade replies, then sends a request carrying
        // the account number and password from app.qqAccountInfo.
        app.mTradeqqNet.setMainHandler(handler);
        TradeBaseBean tradeBaseBean = new TradeBaseBean();

        AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
        tradeBaseBean.zjzh = basicInfo.ZJZH;
        tradeBaseBean.tradePwd = basicInfo.PassWord;
        app.mTradeqqNet.requestPasswordCheckBz15(tradeBaseBean);
    }

    public static HoldingListFragment newInstance(BaseFragment fragment) {
        listener = fragment;
        return new HoldingListFragment();
    }

    private OrderQueryInfo selectedInfo;

    /**
     * Used only by hqHandler, which compares it by contract code, market and bdFlag rather than by
     * identity.
     */
    public void setSelectedInfo(OrderQueryInfo info) {
        this.selectedInfo = info;
    }

    @Override
    public void handleResultMessage(Message message) {
        super.handleResultMessage(message);

        DebugLog.logInfo(TAG, "what:" + message.what + " arg1:" + message.arg1);
        // Only what 100, arg1 15, arg2 16 with a RecordSet payload is parsed.
        if (message.what == 100 && message.arg1 == 15 &&
                message.arg2 == 16) {
            if(message.obj instanceof RecordSet){
                parseOrderReply((RecordSet) message.obj);
            }
        }
    }

    /**
     * 解析报文，封装到对象中，填充显示到UI界面
     * @param rs
     */
    private void parseOrderReply(RecordSet rs){
        if (getActivity() == null){
            return;
        }
        // A fresh list drops the previous selection flags until hqHandler restores them from
        // selectedInfo.
        orders = new ArrayList<>();
        List<StockInfo> data = new ArrayList<>();

        int count = rs.getCount();
        for (int i = 0; i < count; i++) {
            // Called for each row before that row's fields are read; its return value is unused.
            rs.getNumber(i);

            OrderQueryInfo order = new OrderQueryInfo();
            order.FiledList.clear();
            for (int feildKey : columnIndexes) {
                order.FiledList.put(feildKey, rs.getText(feildKey).trim());
            }
            order.kysl = rs.getText(212);
            order.fdyk = rs.getText(198);
            order.hyName = rs.getText(sortType).trim();
            order.xqyk = rs.getText(orderType);
            order.hydm = rs.getText(736);
            order.hyType = rs.getText(1704);
            order.hyTypeName = rs.getText(1705);
            order.posType = rs.getLength(1032);
            order.gdzh = rs.getText(190);
            order.market = rs.getLength(22);
            order.xqdate = rs.getText(1712);
            order.bdFlag = rs.getLength(1751);
            order.bdname =rs.getText(1754);
            //委托价
            order.wtPrice = rs.getText(1801);
            // A missing or non-numeric price leaves xqPrice as a new OrderQueryInfo holds it.
            try {
                order.xqPrice = Float.parseFloat(order.wtPrice);
            }catch (Exception e){}
            //成交价
            String ccjPrice = rs.getText(263);
            // The price falls back from field 263 to 285 when 263 is empty; if the value still
            // does not parse, cjjPrice is left unchanged.
            try{
                 if (TextUtils.isEmpty(ccjPrice)){
                     ccjPrice = rs.getText(285);
                 }
                 order.cjjPrice = Float.parseFloat(ccjPrice);
            }catch (Exception e){}
            //求持仓数量
            try {
                // Read as a number first; if that throws, the text form is parsed, and 0 is used
                // when that fails too.
                order.hynum = rs.getLength(287);
            }catch (Exception e){
                String hynum = rs.getText(287);
                try {
                    order.hynum = Float.parseFloat(hynum);
                }catch (Exception e2){
                    order.hynum = 0;
                }
            }
            //可用数量
            double kysl = 0;
            try {
                kysl = Double.valueOf(order.kysl);
            }catch (Exception e){}
            // Only rows whose available quantity parses above 0 are listed and quoted: '2' is
            // kept, while '0', an empty string or other text gives 0 and the row is dropped.
            if (kysl > 0) {
                orders.add(order);
                StockInfo stockInfo = new StockInfo();
                stockInfo.zqdm = order.hydm;
                // Market 1 maps to quote market 18, every other value to 19.
                stockInfo.market = (byte) (order.market == 1 ? 18 : 19);
                data.add(stockInfo);
            }
        }
        // The list is drawn before quotes arrive, so the price and profit columns fill in later;
        // no quote request is sent when no row qualifies.
        refreshList();

        if (data.size() > 0) {
            subscribeQuotes(data);
        }
    }

    @Override
    protected void onColumnClick(int position) {
        super.onColumnClick(position);
        // Hands the tapped position to the exercise screen as the first leg before the highlights
        // change.
        OrderQueryInfo order = orders.get(position);
        if (listener instanceof HebinExerciseFragment){
            ((HebinExerciseFragment) listener).setFirstOrder(order);
        }

        order.isSelected = true;
        // The old highlight is cleared by its stored index before redrawing; selectedIndex is
        // updated last, so the old value is still available here.
        int temPos = selectedIndex;
        if(selectedIndex != -1)
            orders.get(temPos).isSelected = false;

        adapter.setData(orders);

        selectedIndex = position;
    }

    @Override
    public void bindItem(ViewHolder holder, OrderQueryInfo item) {

    }
}
