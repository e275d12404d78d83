/*
 * Lists the positions that can be combined with the one chosen on the exercise screen, and passes
 * the user's pick on as the second leg. As in the holding list, initBase requests positions, and
 * handleResultMessage hands the RecordSet to parseOrderReply, which keeps rows with positive
 * available quantity and subscribes their quotes. Here nothing is shown until quotes arrive:
 * hqHandler fills price, unit, expiry and profit fields, then findPairs filters orders against
 * selectedInfo into pairedOrders. findPairs also highlights the row equal to holdingInfo, and
 * refreshPairList displays the result. Both selectedInfo and holdingInfo are read at the moment
 * quotes arrive, so they must be set before then.
 */
package app.norvoza;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalia.utils.StringUtils;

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
import com.sellalia.utils.WeakActivityHandler;

import java.util.ArrayList;
import java.util.List;

/*
 *组合行权界面---可与所选持仓组合的持仓列表
 */
public class PairStrategyFragment extends BaseQueryFragment{

    private static final String TAG = PairStrategyFragment.class.getSimpleName();

    /**
     * All positions from the latest reply whose available quantity is above zero; these are the
     * candidates findPairs filters.
     */
    public List<OrderQueryInfo> orders;
    /**
     * The subset of orders that passes findPairs; this list, not orders, is what the adapter shows
     * and what onColumnClick indexes.
     */
    public List<OrderQueryInfo> pairedOrders;
    private static BaseFragment listener;

    /**
     * Index into pairedOrders of the highlighted row, or -1 for none.
     */
    private int selectedIndex = -1;
    /**
     * Order taken from the host activity's intent under select_item; it is sent to the exercise
     * screen as the second leg whenever a non-empty pair list is shown.
     */
    private OrderQueryInfo initialSelection = null;
    @SuppressLint("HandlerLeak")
    private WeakActivityHandler hqHandler = new WeakActivityHandler((BaseActivity) getActivity()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            DebugLog.logInfo(TAG, "行情--->what:" + msg.what + " arg1:" + msg.arg1);
            // Only what 100 with arg1 36 is treated as a quote list; other messages are only
            // logged.
            if (msg.what == 100 && msg.arg1 == 36) {
                try {
                    List<StockInfo> data = (List<StockInfo>) msg.obj;
                    //表格数据包含期权本身的行情，直接获取即可，
                    for(int i = 0; i < orders.size(); i++){
                        OrderQueryInfo order = orders.get(i);
                        for (StockInfo info : data) {
                            //期权代码对应
                            if(TextUtils.equals(info.zqdm, order.hydm)) {
                                //先用委托价，委托价为0时再解析行情价
                                float lastPrice = order.xqPrice;
                                // The parsed price from the order is used first; the formatted
                                // latest quote price replaces it only when it is 0, and lastPrice
                                // stays 0 if that parse fails.
                                if(lastPrice == 0) {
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
                                // A profit text already in the position record is kept; only an
                                // empty one is computed by calcProfit from lastPrice, the quote's
                                // titleNow and the volume unit.
                                String showVal = TextUtils.isEmpty(order.xqyk)?
                                        calcProfit(order, lastPrice, (float) info.titleNow, info.VOLUNIT) : order.xqyk;
                                // Written under the 行权盈亏 column key so that column shows it; key
                                // 192 gets the formatted now price.
                                order.FiledList.put(orderType, showVal);
                                order.FiledList.put(192, DecimalUtil.formatFloatScaled((float) info.now, info.priceTimes, info.priceTimes));
                            }
                        }
                    }
                    // Every quote update rebuilds the pair list from scratch against selectedInfo;
                    // an exception inside findPairs, such as non-numeric xqj text, lands in the
                    // catch below and leaves the shown list unchanged.
                    findPairs(selectedInfo, orders);
                } catch (Exception e) {
                    DebugLog.logError(TAG, e.toString());
                }
            }
        }
    };

    private void subscribeQuotes(List<StockInfo> allData) {
        // Registers hqHandler on app.mHqNet before the request so the quote reply reaches it.
        app.mHqNet.setHandler(hqHandler);

        // Quote field ids requested per contract; hqHandler reads zxj, now, titleNow, priceTimes,
        // VOLUNIT and dqDate from the reply.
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

    public PairStrategyFragment() {
    }

    /**
     * 解析初始化列名信息
     */
    private void loadColumnConfig(){
        //组合行权持仓;
        String key = "opt_组合行权持仓";
        // Reads the same config section as the holding list, so both screens get the same columns
        // and field keys.
        iniFile = app.getTradeCfg();
        int count = iniFile.getInt(key, "cn", 0);
        for (int i = 0; i < count; i++) {
            String keyC = "c" + (i + 1);
            String value = iniFile.getString(key, keyC, "");
            String name = StringUtils.extractToken(value, 1, ',');
            // The first comma token is the caption; the third token, split on ':', gives at index
            // 1 the record field key.
            int filedKey = StringUtils.parseIntAtIndex(StringUtils.extractToken(value, 3, ','),
                    1, ':');
            DebugLog.logInfo(TAG, "filedKey:" + filedKey);
            // Entry c1 sets the name header and sortType, the key read as the contract name that
            // findPairs splits; later entries each add a quarter-width column.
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
                    columnCount = filedKey;
                }
                //浮动盈亏
                if(TextUtils.equals(name, "浮动盈亏")){
                    rowCount = filedKey;
                }
                //行权盈亏
                if(TextUtils.equals(name, "行权盈亏")){
                    // orderType is both the field read into xqyk and the FiledList key hqHandler
                    // writes profit to; a later matching entry overwrites it.
                    orderType = filedKey;
                }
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
    private void refreshPairList(){
        // Skips the update when the fragment has no activity to draw into.
        if (getActivity() == null){
            return;
        }

        // When at least one pair exists, initialSelection, if present, is re-sent to the exercise
        // screen as the second leg on every refresh, before any tap.
        if (pairedOrders.size()> 0){
            if (listener instanceof HebinExerciseFragment){
                if (initialSelection != null){
                    ((HebinExerciseFragment) listener).setSecondOrder(initialSelection);
                }
            }
        }
        // Only pairedOrders reaches the adapter; positions that fail the filter are never shown.
        adapter.setData(pairedOrders);
    }

    @Override
    public void onEvent(StatusEvent event) {
        super.onEvent(event);
        // Reloads on an event of type 3 carrying DisconnectQQSucceed, only while logged in,
        // attached to the exercise screen, visible and resumed.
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
        // Becoming visible reloads whenever the listener is the exercise screen, with no login
        // check.
        if (!hidden){
            if (listener instanceof HebinExerciseFragment){
                initBase();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming reloads only while logged in and attached to the exercise screen.
        if (app.isTradeLogin) {
            if (listener instanceof HebinExerciseFragment){
                initBase();
            }
        }
    }

    @Override
    public void initAdapter() {
        super.initAdapter();
        loadColumnConfig();
        // Runs once per adapter setup and needs an attached activity, since getActivity() is used
        // directly; the extra must be an OrderQueryInfo or the cast throws.
        Intent intent = getActivity().getIntent();
        if (intent != null){
            initialSelection = (OrderQueryInfo) intent.getSerializableExtra("select_item");
        }
    }


    /**
     * 请求持仓数据，数据到了，再请求行情的数据
     */
    public void initBase() {
        // Sets the inherited handler as receiver of trade replies, then sends a request with the
        // account number and password from app.qqAccountInfo.
        app.mTradeqqNet.setMainHandler(handler);
        TradeBaseBean tradeBaseBean = new TradeBaseBean();

        AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
        tradeBaseBean.zjzh = basicInfo.ZJZH;
        tradeBaseBean.tradePwd = basicInfo.PassWord;
        app.mTradeqqNet.requestPasswordCheckBz15(tradeBaseBean);
    }

    /**
     * Decides which row of pairedOrders starts highlighted; it is matched by contract code, market
     * and equal bdFlag values that are not -1.
     */
    private OrderQueryInfo holdingInfo;

    public void setHoldingInfo(OrderQueryInfo info) {
        this.holdingInfo = info;
    }
    /**
     * listener is static, so the most recent call decides, for all instances, whether the
     * exercise-screen callbacks run.
     */
    public static PairStrategyFragment newInstance(BaseFragment fragment) {
        listener = fragment;
        return new PairStrategyFragment();
    }

    /**
     * The position that candidates are paired against; while it is null, findPairs returns without
     * touching the list.
     */
    private OrderQueryInfo selectedInfo;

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
     * 筛选可与所选持仓组合的合约：
     * 期权标的相同，市场相同，
     * 期权类型不同，
     * 期权单位相同，
     * 期权到期日相同，
     * 认沽期权价格>认购期权价格
     */
    private void findPairs(OrderQueryInfo info,
                           List<OrderQueryInfo> orders){
        List<OrderQueryInfo> list = new ArrayList<>();
        // Returning here leaves pairedOrders and its highlight exactly as last shown.
        if (info == null || orders == null || orders.size() == 0){
            return;
        }
       for (OrderQueryInfo order : orders){
           if (StringUtils.isEmpty(info.hyName) || StringUtils.isEmpty(order.hyName)){
               continue;
           }
           String targetVal = "", selectVal = "";
           //取标的名称及市场
           int targetType = -1;
           // The underlying is the name prefix before the first 购, or else before the first 沽; for
           // example, 购 at index 3 gives the first three characters. A name with neither leaves
           // the prefix empty, and the check below skips it.
           if (info.hyName.contains("购")){
               int index = info.hyName.indexOf("购");
               targetType = info.market;
               targetVal = info.hyName.substring(0, index);
           }else if (info.hyName.contains("沽")){
               int index = info.hyName.indexOf("沽");
               targetType = info.market;
               targetVal = info.hyName.substring(0, index);
           }
           //取标的名称及市场
           int changeType = -1;
           if (order.hyName.contains("购")){
               int index = order.hyName.indexOf("购");
               changeType = order.market;
               selectVal = order.hyName.substring(0, index);
           }else if (order.hyName.contains("沽")){
               int index = order.hyName.indexOf("沽");
               changeType = order.market;
               selectVal = order.hyName.substring(0, index);
           }

           if (StringUtils.isEmpty(targetVal)
                   || StringUtils.isEmpty(selectVal)){
               continue;
           }

           //期权标的相同，
           if (!TextUtils.equals(targetVal, selectVal)){
               continue;
           }

           //市场相同，
           if(targetType == -1 || changeType == -1 || targetType != changeType){
               continue;
           }

           //期权类型不同，
           if (StringUtils.isEmpty(info.hyType)
                   || StringUtils.isEmpty(order.hyType)
                   || TextUtils.equals(info.hyType, order.hyType)){
               // Both types must be present and differ, which also rejects the selected position
               // itself if it appears in orders.
               continue;
           }
           //期权单位相同，
           if (info.unit != order.unit){
               // The selectedInfo values compared from here on (unit, dqDate, xqj) are not filled
               // by this fragment; an empty dqDate or xqj on it rejects every candidate.
               continue;
           }
           //期权到期日相同，
           if (StringUtils.isEmpty(info.dqDate) || StringUtils.isEmpty(order.dqDate)
                   || !TextUtils.equals(info.dqDate, order.dqDate)){
               continue;
           }
           //认沽期权价格>认购期权价格
           if (StringUtils.isEmpty(info.xqj) || StringUtils.isEmpty(order.xqj)){
               continue;
           }
           // Empty values were skipped above, but non-numeric text throws here and ends the whole
           // filtering pass.
           double targetPrice = Double.parseDouble(info.xqj);
           double changePrice = Double.parseDouble(order.xqj);
           // The put side must have the higher current price: a selected P at 1.2 pairs with a C
           // at 0.8, and a selected C at 0.8 pairs with a P at 1.2. Equal prices never pair, and
           // types other than P and C add nothing.
           if (TextUtils.equals(info.hyType, "P") && TextUtils.equals(order.hyType, "C")){
               if (targetPrice > changePrice){
                   list.add(order);
               }
           }else {
               if (TextUtils.equals(info.hyType, "C") && TextUtils.equals(order.hyType, "P")){
                   if (targetPrice < changePrice){
                       list.add(order);
                   }
               }
           }
       }
        // The filtered list replaces pairedOrders and the highlight is recomputed from
        // holdingInfo, so a previous tap is forgotten unless holdingInfo names the same contract.
        pairedOrders = list;
        selectedIndex = -1;
        for (int i = 0; i < pairedOrders.size(); i++){
            //监听到某项选中变化，修改对应数据的选择状态即可
            OrderQueryInfo order = pairedOrders.get(i);
            // A match needs equal contract code and market and equal bdFlag values, neither -1;
            // selectedIndex ends at the last match.
            if (holdingInfo != null && TextUtils.equals(holdingInfo.hydm, order.hydm)
                    && holdingInfo.market == order.market && holdingInfo.bdFlag != -1
                    && order.bdFlag != -1 && holdingInfo.bdFlag == order.bdFlag){
                order.isSelected = true;
                selectedIndex = i;
            }else {
                //只让一个item行数选中，其他的设置为不选中
                order.isSelected = false;
            }
        }
        refreshPairList();
    }

    /**
     * 解析报文，封装到对象中，请求行情后填充显示到UI界面
     * @param rs
     */
    private void parseOrderReply(RecordSet rs){
        if (getActivity() == null){
            return;
        }
        // Rebuilds orders only; pairedOrders and the screen change later, once quotes arrive.
        orders = new ArrayList<>();
        List<StockInfo> data = new ArrayList<>();

        int count = rs.getCount();
        for (int i = 0; i < count; i++) {
            // Called for each row before its fields are read; its return value is unused.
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
            // Falls back from field 263 to 285 when 263 is empty; if the value still does not
            // parse, cjjPrice is left unchanged.
            try{
                if (TextUtils.isEmpty(ccjPrice)){
                    ccjPrice = rs.getText(285);
                }
                order.cjjPrice = Float.parseFloat(ccjPrice);
            }catch (Exception e){}
            //求持仓数量
            try {
                // Read as a number first, then as parsed text, and 0 if both fail.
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
                kysl = Double.parseDouble(order.kysl);
            }catch (Exception e){}
            // Only quantities that parse above 0 are kept: '0', an empty string or other text
            // leaves kysl at 0 and the row is dropped.
            if (kysl > 0) {
                orders.add(order);
                StockInfo stockInfo = new StockInfo();
                stockInfo.zqdm = order.hydm;
                // Market 1 maps to quote market 18, every other value to 19.
                stockInfo.market = (byte) (order.market == 1 ? 18 : 19);
                data.add(stockInfo);
            }
        }

        // When no row qualifies, no quotes are requested, so findPairs does not run and the
        // previously shown pairs remain.
        if (data.size() > 0) {
            subscribeQuotes(data);
        }
    }

    @Override
    protected void onColumnClick(int position) {
        super.onColumnClick(position);
        // Tapping the row that is already highlighted does nothing, so the exercise screen is not
        // notified again.
        if (selectedIndex == position){
            return;
        }
        // position indexes pairedOrders, the list the adapter is showing.
        OrderQueryInfo order = pairedOrders.get(position);
        if (listener instanceof HebinExerciseFragment){
            ((HebinExerciseFragment) listener).setSecondOrder(order);
        }
        order.isSelected = true;
        // The old highlight is cleared by its stored index before the redraw; selectedIndex is
        // updated last so that index is still available here.
        int temPos = selectedIndex;
        if(selectedIndex != -1)
            pairedOrders.get(temPos).isSelected = false;
        adapter.setData(pairedOrders);

        selectedIndex = position;
    }

    @Override
    public void bindItem(ViewHolder holder, OrderQueryInfo item) {

    }
}
