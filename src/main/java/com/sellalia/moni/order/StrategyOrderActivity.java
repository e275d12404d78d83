/*
 * Lets the user review and place a multi-leg options strategy order that arrives as JSON in the
 * "info" intent extra. initView strips the extra up to its first colon. initListener parses it
 * into legs, adds one amount view per leg and requests a quote per leg; quote replies fill the
 * margin of sell legs and refresh the estimated margin and premium totals. The order button opens
 * a confirmation dialog, whose building also loads the split thresholds, and on confirm each leg
 * is sent either directly or in timed batches by SplitOrderHandler. Trade replies, errors and
 * timeouts all arrive through onMessage.
 */
package com.sellalia.moni.order;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalia.utils.StringUtils;

import trade.protocol.RecordSet;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.moni.bean.CelueOrderBean;
import com.sellalia.moni.bean.CelueOrderList;
import com.sellalia.moni.widget.OptPriceAmountView;
import com.sellalia.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class StrategyOrderActivity extends BaseActivity implements OptPriceAmountView.OnAmountChangeListener{
    private static final String TAG = StrategyOrderActivity.class.getSimpleName();

    private TextView titleView,backView,bailView,royaltyView;
    private Button orderButton;
    private LinearLayout groupLayout;
    /**
     * Parsed strategy whose data list holds one entry per leg; quote replies and split batches
     * write into these entries in place.
     */
    private CelueOrderBean orderBean;
    /**
     * Whether limit legs (FOK index 0) and market legs (FOK index 1) are split into batches;
     * loadSplitSettings reads both from preferences.
     */
    private boolean splitMarketEnabled, splitLimitEnabled;
    private String orderInfo;
    /**
     * Batch sizes for limit and market legs. They keep these defaults until loadSplitNumbers runs,
     * and onConfirm applies whatever values were loaded last to every leg.
     */
    private int limitOrderThreshold=30, marketOrderThreshold=10;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.tv_back) {
                finish();
            } else if (v.getId() == R.id.btn_order) {
                initScreenMetrics();
            }
        }
    };

    /**
     * Builds one confirmation list covering every leg and shows it in a dialog. Nothing is shown
     * when the strategy or its leg list is missing. Building the list also loads the split
     * thresholds that onConfirm uses later.
     */
    private void initScreenMetrics() {
        if(orderBean != null) {
            if(orderBean.data!=null) {
                Bundle bundle = new Bundle();
                ArrayList<String> contentList = new ArrayList<>();
                // All legs share one list and one bundle, so the dialog shows the legs in order,
                // each followed by a newline entry.
                for (CelueOrderList list : orderBean.data) {
                    bundle = buildConfirmContent(contentList, bundle, list);
                }
                OrderConfirmDialog orderConfirmDialog = OrderConfirmDialog.newInstance(bundle);
                orderConfirmDialog.setConfirmListener(confirmListener);
                orderConfirmDialog.show(getSupportFragmentManager(), "orderConfirmDialog");
            }
        }
    }

    private OrderConfirmDialog.ConfirmListener confirmListener = new OrderConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            for (CelueOrderList list : orderBean.data) {
                // A null leg ends the loop, so no leg after it is sent.
                if(list==null)return;
                int count=0;
                // An empty count stays 0 and is therefore never split.
                if(!StringUtils.isEmpty(list.getOptionsTradeCount())){
                    count=Integer.parseInt(list.getOptionsTradeCount());
                }
                 // A limit leg above the limit threshold, or a market leg above the market
                 // threshold, goes out in batches; for example, 95 with a threshold of 30 is sent
                 // as 30, 30, 30 and then 5.
                 if(list.optionsFOKIndex == 0 && splitLimitEnabled && count > limitOrderThreshold) {
                    new SplitOrderHandler(list,count,limitOrderThreshold).start();//拆单
                }else if(list.optionsFOKIndex == 1 && splitMarketEnabled && count > marketOrderThreshold){
                    new SplitOrderHandler(list,count,marketOrderThreshold).start();//拆单
                }else{
                    sendOrder(list);//正常下单
                }
            }
        }
    };

    @Override
    protected void initView() {
//       拿到期权bean
        orderInfo = getIntent().getStringExtra("info");
        // Keeps only the text after the first colon. Without a colon, indexOf gives -1 and the
        // whole string is kept. The extra must be present.
        orderInfo = orderInfo.substring(orderInfo.indexOf(":")+1);
    }

    @Override
    protected void initListener() {
        // The split flags are read before the early return, so they are set even when there is
        // nothing to parse.
        loadSplitSettings();//拆单的设置
        if(TextUtils.isEmpty(orderInfo))return;
        orderBean=new Gson().fromJson(orderInfo, CelueOrderBean.class);
        if(orderBean!=null) {
            if(orderBean.data!=null){
                for (CelueOrderList list : orderBean.data) {
                    // Each leg gets its own amount view, which calls back into onAmountChanged to
                    // refresh the totals, and its own quote request, whose reply supplies the
                    // leg's margin. This relies on orderInfo and groupLayout already being set.
                    OptPriceAmountView optPriceAmountView=new OptPriceAmountView(this);
                    optPriceAmountView.setOrderBean(list);
                    optPriceAmountView.setListener(this);
                    groupLayout.addView(optPriceAmountView);
                    subscribeQuote(list);
                }
            }
        }
    }

    @Override
    protected void initParams() {
        initStatusBar();//风险提示
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        bailView = findViewById(R.id.tv_bail);
        royaltyView = findViewById(R.id.tv_royalty);
        orderButton = findViewById(R.id.btn_order);
        groupLayout=findViewById(R.id.ll_group);
        titleView.setText("策略下单");
        backView.setOnClickListener(clickListener);
        orderButton.setOnClickListener(clickListener);
    }
    @Override
    protected void initOther() {

    }

    @Override
    protected void initData(Bundle bundle) {
        // initParams looks up views in this layout, so it must run after this call.
        setContentView(R.layout.trade_order_moni_strategy_order_activity);
    }

    @Override
    public void onMessage(Message msg) {
        DebugLog.logInfo(TAG, "what:"+msg.what+" arg1:"+msg.arg1);
        // Every reply clears the loading indicator, whatever its type.
        dismissLoading();
        switch (msg.what){
            case 100:
                // arg1 213 carries the order number as a String; 252 carries a RecordSet from
                // the margin query.
                if(msg.arg1 == 213 && msg.obj instanceof String){
                    String orderNum = (String) msg.obj;
                    showMessageDialog("委托已发送",String.format("委托编号:%s",orderNum),true);
                }else if(msg.arg1 == 252 && msg.obj instanceof RecordSet){
                    RecordSet queryResult = (RecordSet) msg.obj;
                    onPacketReceived(queryResult);
                }
                break;
            case 102:
                // Code 102 carries an error text in obj, which is shown as a toast.
                String errMsg="";
                if(msg !=null){
                    errMsg= (String)msg.obj;
                }
                showToast(errMsg);
                break;
            // Timeouts (106) and disconnects (204) are only logged.
            case 106:
                DebugLog.logError(TAG, "----期权超时----");
                break;
            case 204:
                DebugLog.logError(TAG, "----期权断开----");
                break;
        }
    }
    /**
     * Sends one leg as a chain of delayed messages. The what field counts the remaining batches
     * down from batchCount to 1, and what 0 ends the chain. The handler reuses the leg object and
     * overwrites its optionsTradeCount for each batch, so afterwards the leg holds the size of the
     * last batch.
     */
    private  class SplitOrderHandler extends Handler {

        private CelueOrderList order;
        private int batchSize, delayMs;
        private int batchCount,totalCount;
        public SplitOrderHandler(CelueOrderList orderBean, int totalCount, int splitSize) {
            this.batchSize = splitSize;
            this.order = orderBean;
            this.totalCount =  totalCount;
            this.batchCount = totalCount;
            // batchCount is the ceiling of totalCount / splitSize: 95 by 30 gives 4, and 60 by 30
            // gives 2.
            if (this.batchCount%splitSize > 0) {
                this.batchCount = this.batchCount/splitSize + 1;
            } else {
                this.batchCount = this.batchCount/splitSize;
            }
            // Gap between batches in milliseconds, read from the dp_time preference, or 200 if
            // unset.
            delayMs = app.spUtils.getInt("dp_time", 200);
        }

        public void start() {
            sendEmptyMessageDelayed(batchCount, delayMs);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    removeMessages(msg.what);
                    break;
                default:
                    // With a remainder, the final message (what 1) carries the remainder and each
                    // earlier message an equal share of the rest. For 95 by 30, what 4, 3 and 2
                    // each get (95-5)/3 = 30, then what 1 gets 5. Without a remainder, each batch
                    // is totalCount / batchCount.
                    if (this.totalCount%batchSize > 0) {
                        if (msg.what == 1) {
                            this.order.optionsTradeCount = String.valueOf(this.totalCount%this.batchSize);
                        }else {
                            this.order.optionsTradeCount = String.valueOf((this.totalCount - this.totalCount%this.batchSize)/(this.batchCount-1));
                        }
                    }else {
                        this.order.optionsTradeCount = String.valueOf(this.totalCount/this.batchCount);
                    }
                    sendOrder(this.order);
                    DebugLog.logInfo("insen", "" + this.order.getOptionsTradeCount());
                    DebugLog.logInfo("insen", "num=" + msg.what);
                    DebugLog.logInfo("insen", "mOrderBean=" + this.order.getOptionsTradeCount());
                    // Posting what - 1 chains the next batch. After what 1 this posts 0, which
                    // only clears pending messages.
                    this.sendEmptyMessageDelayed(msg.what - 1, delayMs);
                    break;
            }
        }
    }
    /**
     * When the config asks for it, shows a risk warning that cannot be cancelled and closes only
     * through its confirm text.
     */
    private void  initStatusBar(){
        if(app.mConfigInfo.getRiskTip()) {
            final View ll_confirm = LayoutInflater.from(this).inflate(R.layout.dialog_risk_warning_item, null, false);
            final CheckBox cb_agree = ll_confirm.findViewById(R.id.cb_agree);
            final TextView tv_confirm = ll_confirm.findViewById(R.id.tv_confirm);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_translucent);
            builder.setCancelable(false);
            final AlertDialog dialog = builder.create();
            dialog.setView(ll_confirm, 0, 0, 0, 0);
            dialog.show();
            tv_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }

            });
        }
    }
    private void loadSplitSettings() {
        splitLimitEnabled = app.spUtils.getBoolean("dp_is_xj_divide",false);
        splitMarketEnabled = app.spUtils.getBoolean("dp_is_sj_divide",false);
    }
    /**
     * Sets the thresholds from a leg's market code. Codes 1 and 18, and codes 2 and 19, read
     * different preference keys for the limit threshold. Any other code or a non-numeric code
     * leaves the limit threshold unchanged. An unparsable preference falls back to a string
     * resource. The market threshold comes from one key for all markets.
     */
    private void loadSplitNumbers(String exchangeStr){
//        拆单的设置
        loadSplitSettings();
        if(!StringUtils.isEmpty(exchangeStr) && StringUtils.isNumeric(exchangeStr)){
            if (Integer.parseInt(exchangeStr) == 1 || Integer.parseInt(exchangeStr) == 18) {
                String hs = app.spUtils.getString("dp_xj_divide_number_hushi");
                try {
                    limitOrderThreshold = Integer.parseInt(hs);
                } catch (NumberFormatException ex) {
                    limitOrderThreshold = Integer.parseInt(getString(R.string.text_xianjia_defaultnum_hushi));
                }
            }else if (Integer.parseInt(exchangeStr) == 2 || Integer.parseInt(exchangeStr) == 19) {
                String sh = app.spUtils.getString("dp_xj_divide_number_shi");
                try {
                    limitOrderThreshold = Integer.parseInt(sh);
                } catch (NumberFormatException ex) {
                    limitOrderThreshold = Integer.parseInt(getString(R.string.text_xianjia_defaultnum_shengshi));
                }
            }
        }


        String dpSjDivideNumber = app.spUtils.getString("dp_sj_divide_number");
        try {
            marketOrderThreshold = Integer.parseInt(dpSjDivideNumber);
        } catch (NumberFormatException ex) {
            marketOrderThreshold = Integer.parseInt(getString(R.string.text_shijia_defaultnum));
        }
    }
    /**
     * Recomputes the estimated totals over all legs. Buy legs add price x count x 10000 to the
     * premium, and every other leg adds margin x count to the margin. For example, a buy of 2 at
     * 0.05 adds 1000.00, and a sell of 3 with margin 1500 adds 4500.00. Empty fields count as 0.
     */
    public void  initApp(){
        float bail =0;
        float royalty= 0;
        try{
            for (CelueOrderList list : orderBean.data) {
                String optionsBSType=list.getOptionsBSType();
                String optionsTradeCount="0";
                if(!StringUtils.isEmpty(list.getOptionsTradeCount())){
                    optionsTradeCount=list.getOptionsTradeCount();
                }
                Float totalCount= Float.valueOf(optionsTradeCount);
                if("买入".equals(optionsBSType)){
                    float optionsTradePrice=0;
                    if(!StringUtils.isEmpty(list.getOptionsTradePrice())){
                        optionsTradePrice=Float.valueOf(list.getOptionsTradePrice());
                    }
                     royalty+=optionsTradePrice*totalCount*10000;
                }else{
                    float Margin=0;
                    if(!StringUtils.isEmpty(list.getOptionsMargin())){
                        Margin=Float.valueOf(list.getOptionsMargin());
                    }
                    bail+=Margin*totalCount;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // A parse failure stops the summing, but the totals reached so far are still displayed.
        bailView.setText(String.format("保证金：%.2f(预估值,仅供参考))",bail));
        royaltyView.setText(String.format("权利金：%.2f(预估值,仅供参考))",royalty));
    }
    /**
     * Appends one leg's lines to the shared list and returns the same bundle; a null leg adds
     * nothing. When splitting applies to the leg, this also reloads the split settings and
     * thresholds that onConfirm relies on.
     */
    private Bundle buildConfirmContent(ArrayList<String> contentList, Bundle bundle, CelueOrderList orderBean) {
        if(orderBean==null)return bundle;
        bundle.putString("order_name", "委托确认");
        bundle.putStringArrayList("order_content", contentList);
        contentList.add("合约名称:" + orderBean.getOptionsName());
        contentList.add("合约代码:" + orderBean.getOptionsCode());
        contentList.add("委托价格:" + orderBean.getOptionsTradePrice());
        contentList.add("委托数量:" + orderBean.getOptionsTradeCount());
        contentList.add("买卖类型:" + orderBean.getOptionsBSType());
        // Only "0" is shown as closing; any other value reads as opening.
        contentList.add("开平类型:" + ("0".equals(orderBean.getOptionsKPCType()) ? "平仓" : "开仓"));
        int totalCount=0;
        if(!StringUtils.isEmpty(orderBean.getOptionsTradeCount())){
            totalCount=Integer.parseInt(orderBean.getOptionsTradeCount());
        }
        if(orderBean.optionsFOKIndex == 0 && splitLimitEnabled) {
            loadSplitNumbers(orderBean.optionsTradeMarket);
            // Previews the split: 95 at a threshold of 30 gives 4 orders, the first 3 of 30 and
            // the last of 5, while 60 gives 2 orders of 30 each.
            if(totalCount>limitOrderThreshold) {
                int totalBuyCount;
                if (totalCount % limitOrderThreshold > 0) {
                    totalBuyCount = totalCount / limitOrderThreshold + 1;
                } else {
                    totalBuyCount = totalCount / limitOrderThreshold;
                }
                int lastBuyQty = totalCount % limitOrderThreshold;
                if(lastBuyQty==0) {
                    contentList.add("将分成" + totalBuyCount + "笔委托," + "每笔" + limitOrderThreshold + "张");
                }else{
                    contentList.add("将分成" + totalBuyCount + "笔委托,前" + (totalBuyCount - 1) + "笔每笔" + limitOrderThreshold + "张,最后1笔" + lastBuyQty + "张");
                }
            }
        }
        if(orderBean.optionsFOKIndex == 1 && splitMarketEnabled) {
            loadSplitNumbers(orderBean.optionsTradeMarket);
            if(totalCount>marketOrderThreshold) {
                int totalBuyCount;
                if (totalCount % marketOrderThreshold > 0) {
                    totalBuyCount = totalCount / marketOrderThreshold + 1;
                } else {
                    totalBuyCount = totalCount / marketOrderThreshold;
                }
                int lastBuyQty = totalCount % marketOrderThreshold;
                if(lastBuyQty==0) {
                    contentList.add("将分成" + totalBuyCount + "笔委托,每笔" + marketOrderThreshold + "张");
                }else{
                    contentList.add("将分成" + totalBuyCount + "笔委托,前" + (totalBuyCount - 1) + "笔每笔" + marketOrderThreshold + "张,最后1笔" + lastBuyQty + "张");
                }
            }
        }
        contentList.add("\n");
        return bundle;
    }

    // 查询合约信息，结果回填保证金
    private void subscribeQuote(CelueOrderList orderBean){
        // Requests contract information only when the trade connection exists and the leg has a
        // code. Replies with arg1 252 are handled by onPacketReceived.
        if (app.mTradeqqNet != null && !TextUtils.isEmpty(orderBean.optionsCode)) {
            AccountInfo accountInfo = app.qqAccountInfo;
            String zjzh = accountInfo.mBasicInfo.ZJZH;
            String ghdm = accountInfo.getAccount(Integer.valueOf(orderBean.getOptionsTradeMarket()));

            app.mTradeqqNet.setHandler(handler);
            app.mTradeqqNet.sendQuote( zjzh,Integer.parseInt(orderBean.optionsTradeMarket), orderBean.optionsCode, ghdm);
        }
    }
    //    策略下单
    private void sendOrder(CelueOrderList orderBean) {
        showLoading("委托中，请稍后...");
        // The connection's handler is set before submitting. onMessage shows the order number
        // carried by replies with arg1 213.
        app.mTradeqqNet.setHandler(handler);
        OrderBean mOrderBean=new OrderBean();

        AccountInfo accountInfo = app.qqAccountInfo;
        mOrderBean.zjzh = accountInfo.mBasicInfo.ZJZH;
        mOrderBean.tradePwd=accountInfo.mBasicInfo.PassWord;
        mOrderBean.gdzh= accountInfo.getAccount(Integer.valueOf(orderBean.getOptionsTradeMarket()));
        //这个合约编号是合约代码
        mOrderBean.hydm = orderBean.getOptionsCode();
        mOrderBean.market=Integer.valueOf(orderBean.getOptionsTradeMarket());
        // The open/close flag is sent as 1 whatever the leg holds. Market, covered flag, price
        // type and count are parsed from strings into integers.
        mOrderBean.kpcFlag=1;
        mOrderBean.fokFlag=orderBean.optionsFOKIndex;
        mOrderBean.bdFlag=Integer.valueOf(orderBean.getOptionsCovered());
        // Side is 2 for "卖出" and 1 for anything else.
        mOrderBean.mmlb=orderBean.getOptionsBSType().equals("卖出")?2:1;
        mOrderBean.wtPrice=orderBean.getOptionsTradePrice();
        mOrderBean.jglb=Integer.valueOf(orderBean.getOptionsPriceType());
        mOrderBean.wtNum=Integer.valueOf(orderBean.getOptionsTradeCount());
        app.mTradeqqNet.submitOrder(mOrderBean);

    }

    @Override
    public void onAmountChanged() {
        initApp();
    }

    public void onPacketReceived(RecordSet queryResult) {
        // Uses only the first row. Column 20 is compared with each leg's optionsCode, and column
        // 42 is stored as optionsMargin on matching legs whose side contains "卖". Buy legs with
        // the same code keep their margin. The totals are recomputed even when the code is empty.
        queryResult.moveToFirst();
        String optionsCode = queryResult.getString(20);
        if(!TextUtils.isEmpty(optionsCode)){
            String Margin = queryResult.getString(42);
            List<CelueOrderList> list = orderBean.data;
            if(list != null && list.size()>0){
                for(int i=0;i < orderBean.data.size(); i++){
                    if(optionsCode.equals(orderBean.data.get(i).optionsCode) && orderBean.data.get(i).getOptionsBSType().contains("卖")){
                        orderBean.data.get(i).optionsMargin = Margin;
                    }
                }
            }
        }
        initApp();
    }

}
