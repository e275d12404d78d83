/*
 * Shows a quote for the first instrument of the app's menu and three order cells: rise, fall, and
 * a combined cell that orders both legs. On resume it points the quote and trade connections at
 * this activity's handler and sends a code quote request, a menu list request and a status
 * request. onMessage dispatches replies on msg.what and msg.arg1: it updates the price header,
 * keeps the 'H'-flagged instruments in stockList and subscribes to them, and builds the cell data
 * once two quotes arrive. A cell's button opens a confirmation, and placeOrder sends the order
 * through app.mTradeqqNet, either whole or in timed slices.
 */
package com.sellalia.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.common.bean.StockListData;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.common.view.RiseFallCellView;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.PriceCalculator;
import com.sellalia.utils.StringUtils;

import trade.protocol.RecordSet;
import trade.protocol.QuoteRequests;
import trade.protocol.TradeRequestSender;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RiseFallActivity extends BaseActivity implements RiseFallCellView.CellActionListener {

    private String TAG=RiseFallActivity.class.getSimpleName();

    private TextView expertOptionView;
    private TextView dividedView;

    private TextView nowPriceView;
    private TextView changeView;
    private TextView changePercentView;
    private TextView nameView;
    /**
     * Market passed to the trade side. showOrderConfirm sets it to 1 when the cell's market is 18
     * and to 2 otherwise, and placeOrder reads it later. It stays 0 until the first confirmation
     * is built.
     */
    private int market;
    /**
     * First entry of the app menu list, set by initScreenMetrics. requestTrendData and
     * refreshMidData dereference it directly, so it must be set before they run.
     */
    private TypeTmenu menuItem;

    /**
     * Slice size for split orders. loadDivideNumber reloads it before each use, so a value from an
     * earlier market can remain when the market matches none of its cases.
     */
    private int divideNumber;
    private StockInfo selectedStock;
    /**
     * Only the 'H'-flagged instruments from the latest list reply, in reply order. getStockName
     * searches it, and initRiseFallBreachViewData works only when it holds exactly two entries.
     */
    private List<StockInfo> stockList = new ArrayList<>();

    private RiseFallCellView riseCell;
    private RiseFallCellView fallCell;
    private RiseFallCellView breachCell;

    /**
     * The three data objects live for the whole screen and are refilled in place on each quote
     * update. Orders from the combined cell are built from the rise and fall data, not from its
     * own code.
     */
    private RiseFallCellView.RiseFallCellData riseCellData = new RiseFallCellView.RiseFallCellData();
    private RiseFallCellView.RiseFallCellData fallCellData = new RiseFallCellView.RiseFallCellData();
    private RiseFallCellView.RiseFallCellData breachCellData = new RiseFallCellView.RiseFallCellData();

    /**
     * Raw prices are scaled by this factor. For example, an order price of 12345 becomes 1.2345 in
     * the "%.4f" order text.
     */
    private double priceRatio = 0.0001;
    /**
     * Copied from the first quote in initRiseFallBreachViewData and passed unchanged to every
     * calculator call in initApp.
     */
    private double qqbLsbdl;

    /**
     * A single calculator is shared by the three rate calculations in initApp, and setParams
     * replaces its inputs before each calculate call.
     */
    private PriceCalculator calculator=new PriceCalculator();

    /**
     * Routes quote replies to this activity and requests the menu item's code. Any exception, such
     * as an empty menu list, is printed and swallowed, and menuItem then keeps its previous value.
     */
    private void initScreenMetrics() {
        try {
            menuItem = QlMobileApp.getInstance().mTMenu.menuList.get(0);
            if (menuItem != null) {
                byte market = menuItem.market;
                String code = menuItem.code;
                QlMobileApp.getInstance().mHqNet.setHandler(handler);
                QuoteRequests.requestMarketCode(QlMobileApp.getInstance().mHqNet, market, code);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the trade connection for status after routing its replies here. Nothing is sent when
     * app.mTradeqqNet is null.
     */
    private void initStatusBar() {
        try {
            TradeRequestSender mTradeqqNet = app.mTradeqqNet;
            if (mTradeqqNet != null) {
                mTradeqqNet.setHandler(handler);
                mTradeqqNet.requestStatus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search of stockList by code. It returns null for an empty code or when no entry
     * matches.
     */
    private String getStockName(String code) {
        if (!TextUtils.isEmpty(code)) {
            for (StockInfo info : stockList) {
                if (info.zqdm.equals(code)) {
                    return info.zqmc_qq;
                }
            }
        }
        return null;
    }

    /**
     * Fills the rate text of all three cells. The base price is parsed from the now-price text
     * view, so refreshMidData must already have shown a plain number there. Otherwise a
     * NumberFormatException skips all three rates and leaves the old texts in place.
     */
    private void initApp(){
        try {
            double basePrice = Double.valueOf(nowPriceView.getText().toString());

            double RiseHalfPrice = riseCellData.getLastPrice();
            double RiseEntrustPrice = riseCellData.getOrderPrice();
            // The last prices were scaled by priceRatio when stored, but the order prices are raw,
            // so only these two are scaled here.
            double RiseAveragePrice = RiseEntrustPrice * priceRatio;

            double FallHalfPrice = fallCellData.getLastPrice();
            double FallEntrustPrice = fallCellData.getOrderPrice();
            double FallAveragePrice = FallEntrustPrice * priceRatio;

            // Mode 1, 2 and 3 give the rise, fall and combined rates, matching the cell types.
            // Each result is multiplied by 100 and rounded half up to three places; for example
            // 0.0123456 becomes 1.23456 and then "1.235%".
            calculator.setParams(1, basePrice, RiseHalfPrice, RiseAveragePrice, riseCellData.getOrderNum(), qqbLsbdl, FallHalfPrice, FallAveragePrice, fallCellData.getOrderNum());
            calculator.calculate();
            double result = calculator.getResult();
            result = result * 100;
            String text = new BigDecimal(result).setScale(3, BigDecimal.ROUND_HALF_UP).toString();
            riseCellData.setRateText(text + "%");

            calculator.setParams(2, basePrice, RiseHalfPrice, RiseAveragePrice, riseCellData.getOrderNum(), qqbLsbdl, FallHalfPrice, FallAveragePrice, fallCellData.getOrderNum());
            calculator.calculate();
            result = calculator.getResult();
            result = result * 100;
            text = new BigDecimal(result).setScale(3, BigDecimal.ROUND_HALF_UP).toString();
            fallCellData.setRateText(text + "%");

            calculator.setParams(3, basePrice, RiseHalfPrice, RiseAveragePrice, riseCellData.getOrderNum(), qqbLsbdl, FallHalfPrice, FallAveragePrice, fallCellData.getOrderNum());
            calculator.calculate();
            result = calculator.getResult();
            result = result * 100;
            text = new BigDecimal(result).setScale(3, BigDecimal.ROUND_HALF_UP).toString();
            breachCellData.setRateText(text + "%");

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the list and drops the cell and calculator references after the base class has torn
     * down.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stockList.clear();
        riseCellData = null;
        fallCellData = null;
        breachCellData = null;
        riseCell = null;
        fallCell = null;
        breachCell = null;
        calculator = null;
    }

    /**
     * Only sets the layout; the views are looked up later in initParams.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_rise_fall);
    }

    @Override
    protected void initView() {

    }

    /**
     * Looks up the header and cell views. The fall and combined cells are restyled here, while the
     * rise cell keeps its layout style. Every cell reports its button presses to onPlaceOrder
     * through cellActionListener.
     */
    @Override
    protected void initParams() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView titleV = findViewById(R.id.tv_title);
        titleV.setText(getString(R.string.txt_rise_fall));

        riseCell = findViewById(R.id.cell_rise);
        riseCell.cellActionListener = this;

        fallCell = findViewById(R.id.cell_fall);
        fallCell.cellActionListener = this;
        fallCell.setCellStyle(R.drawable.bg_dash_border_green, R.color.bg_fall_green, R.mipmap.image_fall, false, true);

        breachCell = findViewById(R.id.line_breach);
        breachCell.setCellStyle(R.drawable.bg_dash_border_orange, R.color.bg_breach_orange, R.mipmap.image_rise, true, false);
        breachCell.cellActionListener = this;

        nowPriceView = findViewById(R.id.tv_nowPrice);
        changeView = findViewById(R.id.tv_zd);
        changePercentView = findViewById(R.id.tv_fd);
        nameView = findViewById(R.id.tv_name);
        expertOptionView = findViewById(R.id.txt_expert_option);
        dividedView = findViewById(R.id.txt_divided);

        // A tap opens SubMainActivity at page index 2 for the quoted instrument, and a long press
        // opens index 4. Both do nothing until a quote has set selectedStock.
        findViewById(R.id.rl_entry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedStock != null) {
                    jumpToSubMain(false, 2, selectedStock);
                }
            }
        });

        findViewById(R.id.rl_entry).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (selectedStock != null) {
                    jumpToSubMain(false, 4, selectedStock);
                }
                // Returning true consumes the press, so the normal click does not also run.
                return true;
            }
        });

    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initOther() {

    }

    /**
     * The order matters: initScreenMetrics sets menuItem, which requestTrendData reads. Repeating
     * these calls on every resume routes the connection replies back to this activity after
     * another screen has taken the handlers.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initScreenMetrics();
        requestTrendData(true);
        initStatusBar();
    }

    /**
     * Copies the menu item's market and code with its first date, start position 0 and num -1, so
     * menuItem.dateList must have at least one entry. The field ids come from saved settings.
     */
    private void requestTrendData(boolean isShowDialog) {
        TypeTmenu typeMenu = new TypeTmenu();
        typeMenu.market = menuItem.market;
        typeMenu.code = menuItem.code;
        typeMenu.date = menuItem.dateList.get(0).intValue();
        typeMenu.startPos = 0;
        typeMenu.num = -1;

        QlMobileApp.getInstance().mHqNet.setHandler(handler);
        List<Integer> fieldIds = app.spUtils.getTxbjFieldIds();
        QuoteRequests.requestTypeMenu(QlMobileApp.getInstance().mHqNet, typeMenu, fieldIds, isShowDialog);
    }
    /**
     * msg.what selects a group (100, 101 or 102) and msg.arg1 selects the payload within it. Under
     * 100 and 101, arg1 10 and 27 are handled the same way apart from one debug log. Only group
     * 100 handles 36, 73 and 213, and group 102 just logs the text of 73 and 213.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 100: {
                switch (msg.arg1) {
                    case 10: {
                        Object obj = msg.obj;
                        if(obj instanceof  StockInfo){
                            selectedStock = (StockInfo) obj;
                            DebugLog.logDebug(TAG, "handlerRecvMsg: ");
                            refreshMidData(selectedStock);
                        }
                    }
                    break;
                    case 27: {
                        if(msg.obj instanceof StockListData) {
                            StockListData hqData = (StockListData)msg.obj;
                            if(stockList != null) {
                                stockList.clear();
                            }else {
                                stockList = new ArrayList<StockInfo>();
                            }
                            for(int i=0;i<hqData.mStockInfos.size();i++) {
                                StockInfo info = hqData.mStockInfos.get(i);
                                // Only instruments flagged 'H' are kept, in reply order.
                                // initRiseFallBreachViewData later reads the stockType of position
                                // 0.
                                if(info.isHighlightShow == 'H') {
                                    stockList.add(hqData.mStockInfos.get(i));
                                }
                            }
                        }
                        //订阅合约列表
                        if(stockList.size() > 0) {
                            // This check sits outside the instanceof test, so a reply of another
                            // type resubscribes to the previous list if that list is non-empty.
                            subscribeStockList(stockList);
                        }
                    }
                    break;
                    case 36: {
                        try {
                            List<StockInfo> list = (List<StockInfo>)msg.obj;
                            if(list != null) {
                                // Builds all three cells from the quoted list. The catch only
                                // covers failures before that call, since the callee catches its
                                // own exceptions.
                                initRiseFallBreachViewData(list);
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    case 73:{
                        try {
                            RecordSet result = (RecordSet)msg.obj;
                            if(result !=null){
                                // Fields 20 and 21 of the record set go straight into the two
                                // counters in the header.
                                String expertCount = result.getText(20);
                                String dividendCount = result.getText(21);
                                DebugLog.logDebug(TAG,"handlerRecvMsg: "+expertCount+dividendCount);
                                expertOptionView.setText(expertCount);
                                dividedView.setText(dividendCount);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    case 213:{
                        Object obj = msg.obj;
                        if(obj instanceof String){
                            String orderStr = (String)obj;
                            // Shows the order reply text after a fixed prefix.
                            Toast.makeText(appContext,"委托成功"+orderStr,Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
            }
            break;
            case 101: {
                switch (msg.arg1) {
                    case 10: {
                        Object obj = msg.obj;
                        if(obj instanceof  StockInfo){
                            selectedStock = (StockInfo) obj;
                            refreshMidData(selectedStock);
                        }
                    }
                    break;
                    case 27: {
                        if(msg.obj instanceof StockListData) {
                            StockListData hqData = (StockListData)msg.obj;
                            if(stockList != null) {
                                stockList.clear();
                            }else {
                                stockList = new ArrayList<StockInfo>();
                            }
                            for(int i=0;i<hqData.mStockInfos.size();i++) {
                                StockInfo info = hqData.mStockInfos.get(i);
                                if(info.isHighlightShow == 'H') {
                                    stockList.add(hqData.mStockInfos.get(i));
                                }
                            }
                        }
                        //订阅合约列表
                        if(stockList.size() > 0) {
                            subscribeStockList(stockList);
                        }
                    }

                }
            }
            break;
            case 102: {
                switch (msg.arg1) {
                    case 73:
                    case 213: {
                        // msg.obj must be non-null here, and the error text is only logged.
                        String errStr = msg.obj.toString();
                        DebugLog.logDebug(TAG,"handlerRecvMsg: "+errStr);
                    }
                    break;
                }
            }
            break;
        }
    }


    /**
     * Price and change are formatted with the instrument's priceTimes, and the percentage with two
     * decimals plus a '%' sign, each with a colour from StringUtils. The name comes from menuItem,
     * not from the quote. An exception is logged and leaves the later views unchanged.
     */
    private void refreshMidData(StockInfo info){

        try{
            StockItemData nowPrice = StringUtils.buildPriceItemByRef(appContext,info.now,info.yesterday,info.priceTimes,info.priceTimes);
            nowPriceView.setText(nowPrice.stockItem);
            nowPriceView.setTextColor(nowPrice.colorId);

            StockItemData change = StringUtils.buildSignedItem(appContext,info.zd,info.priceTimes,info.priceTimes,true);
            changeView.setText(change.stockItem);
            changeView.setTextColor(change.colorId);

            StockItemData changePer = StringUtils.buildSignedItem(appContext,info.zf,2,2,true);
            changePercentView.setText(changePer.stockItem+"%");
            changePercentView.setTextColor(changePer.colorId);


            nameView.setText(menuItem.name);
        }catch (Exception ex){
            DebugLog.logError(TAG,"loadMidData--->"+ex.toString());
        }
    }

    /**
     * Saves a JSON summary of the instrument under the encrypted preference "hyinfo" before
     * starting SubMainActivity with sub_index. With hasHytype true it also records hytype as "C"
     * for stockType 0 and "P" otherwise. The callers in this activity always pass false.
     */
    private void jumpToSubMain(boolean hasHytype,int index,StockInfo info){
        Intent intent;
        if(hasHytype){
            ZxStockInfo zxStockInfo = new ZxStockInfo();
            zxStockInfo.name = info.zqmc_qq;
            zxStockInfo.market = info.market;
            zxStockInfo.zqdm = info.zqdm;
            zxStockInfo.hytype = (info.stockType ==0) ? "C":"P";
            zxStockInfo.priceTimes = info.priceTimes;
            String hyInfoStr = new Gson().toJson(zxStockInfo);
            PreferenceHelper.getInstance(appContext).putEncryptedString("hyinfo", hyInfoStr);

            intent = new Intent(appContext,SubMainActivity.class);
            intent.putExtra("sub_index", index);
            startActivity(intent);
        }else{
            ZxStockInfo zxStockInfo = new ZxStockInfo();
            zxStockInfo.name = info.zqmc_qq;
            zxStockInfo.market = info.market;
            zxStockInfo.zqdm = info.zqdm;
            zxStockInfo.priceTimes = info.priceTimes;
            String hyInfoStr = new Gson().toJson(zxStockInfo);
            PreferenceHelper.getInstance(appContext).putEncryptedString("hyinfo", hyInfoStr);

            intent = new Intent(RiseFallActivity.this,SubMainActivity.class);
            intent.putExtra("sub_index", index);
            startActivity(intent);
        }
    }
    /**
     * Subscribes the given instruments with a fixed set of six field ids, and the replies reach
     * this activity's handler.
     */
    private void subscribeStockList(List<StockInfo> list) {
        app.mHqNet.setHandler(handler);
        List<Integer> fieldIds = new ArrayList<Integer>();
        fieldIds.add(9);
        fieldIds.add(10);
        fieldIds.add(19);
        fieldIds.add(170);
        fieldIds.add(188);
        fieldIds.add(5);

        QuoteRequests.requestStockList(QlMobileApp.getInstance().mHqNet, list, fieldIds);
    }

    /**
     * Does nothing unless the filtered stockList holds exactly two instruments. Positions 0 and 1
     * of the quoted list go to the rise and fall cells when stockList's first entry has stockType
     * 0, and swapped otherwise. The market of the first quote is used for all three cells.
     */
    private void initRiseFallBreachViewData(List<StockInfo> list) {
        try {
            if(stockList.size() != 2) return;

            StockInfo riseInfo = list.get(0);
            StockInfo fallInfo = list.get(1);

            byte market = riseInfo.market;
            if(stockList.get(0).stockType == 0) {//第一个合约是认购
                riseCellData.setOrderPrice(riseInfo.now);
                riseCellData.setNowPrice(riseInfo.now);
                riseCellData.setMarket(market);
                riseCellData.setCode(riseInfo.zqdm);
                // The last price is stored already scaled, which initApp relies on.
                riseCellData.setLastPrice(riseInfo.zxj * priceRatio);

                fallCellData.setOrderPrice(fallInfo.now);
                fallCellData.setNowPrice(fallInfo.now);
                fallCellData.setMarket(market);
                fallCellData.setCode(fallInfo.zqdm);
                fallCellData.setLastPrice(fallInfo.zxj * priceRatio);
            }else {//第一个合约是认沽
                fallCellData.setOrderPrice(riseInfo.now);
                fallCellData.setNowPrice(riseInfo.now);
                fallCellData.setMarket(market);
                fallCellData.setCode(riseInfo.zqdm);
                fallCellData.setLastPrice(riseInfo.zxj * priceRatio);

                riseCellData.setOrderPrice(fallInfo.now);
                riseCellData.setNowPrice(fallInfo.now);
                riseCellData.setMarket(market);
                riseCellData.setCode(fallInfo.zqdm);
                riseCellData.setLastPrice(fallInfo.zxj * priceRatio);

            }
            // Cell types 1, 2 and 3 drive the log in onPlaceOrder, the two-leg branch in
            // showOrderConfirm and the calculator mode in initApp.
            riseCellData.setCellType(1);
            fallCellData.setCellType(2);


            // The combined price is the sum of both raw prices; for example 1200 + 800 = 2000,
            // which prints as 0.2000. The combined cell has no code set, because its orders use
            // the two leg cells.
            breachCellData.setOrderPrice(riseInfo.now+fallInfo.now);
            breachCellData.setNowPrice(riseInfo.now+fallInfo.now);
            breachCellData.setCellType(3);
            breachCellData.setMarket(market);

            // initApp runs before setCell so that each cell receives its new rate text together
            // with its data.
            qqbLsbdl = riseInfo.qqb_lsbdl;
            initApp();
            riseCell.setCell(riseCellData);
            fallCell.setCell(fallCellData);
            breachCell.setCell(breachCellData);
        }catch (Exception ex) {
            DebugLog.logDebug(TAG, "initRiseFallBreachViewData: 初始化涨跌宝cell数据异常"+ex.getLocalizedMessage());
        }
    }

    /**
     * Builds the dialog arguments: the account lines, then one block per leg. The combined cell
     * adds both the rise and fall blocks, each with the combined cell's quantity. When the
     * "is_order_confirm" preference (default true) is off, the orders go out at once without the
     * dialog.
     */
    private void showOrderConfirm(final RiseFallCellView.RiseFallCellData cellData) {
        ArrayList<String> details = new ArrayList<>();
        Bundle args = new Bundle();
        args.putString("order_name", "买入开仓");
        args.putInt("order_color", getResources().getColor(R.color.ql_price_up));

        // For the combined cell this market, taken from its own data, applies to both legs, since
        // placeOrder reads this field rather than the data passed to it.
        market = cellData.getMarket() == 18 ? 1 : 2;
        String gddm = app.qqAccountInfo.getAccount(market);
        details.add("资金账号：" + app.qqAccountInfo.mBasicInfo.ZJZH);
        details.add("股东账号：" + gddm);
        if(cellData.getCellType() == 3) {
            appendOrderContent(riseCellData, details, cellData.getOrderNum());
            appendOrderContent(fallCellData, details, cellData.getOrderNum());
        }else {
            appendOrderContent(cellData, details, cellData.getOrderNum());
        }
        args.putStringArrayList("order_content", details);
        OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(args);
        dialog.setConfirmListener(new OrderConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if(cellData.getCellType() == 3) {
                    placeOrder(riseCellData, cellData.getOrderNum());
                    placeOrder(fallCellData, cellData.getOrderNum());
                }else {
                    placeOrder(cellData, cellData.getOrderNum());
                }
            }
        });
        boolean isOrderConfirm = app.spUtils.getBooleanWithDefault("is_order_confirm", true);
        if(isOrderConfirm) {
            dialog.show(getSupportFragmentManager(), "orderConfirmDialog");
        }else {
            if(cellData.getCellType() == 3) {
                placeOrder(riseCellData, cellData.getOrderNum());
                placeOrder(fallCellData, cellData.getOrderNum());
            }else {
                placeOrder(cellData, cellData.getOrderNum());
            }
        }
    }

    /**
     * Markets 1 and 18 read one saved slice size and markets 2 and 19 another. A value that fails
     * to parse falls back to the matching string resource. Any other market leaves divideNumber
     * unchanged.
     */
    private void loadDivideNumber(int market) {
        String divideNumStr = "";
        switch (market) {
            case 1:
            case 18:{
                divideNumStr = app.spUtils.getString2("dp_xj_divide_number_hushi");
                try {
                    divideNumber = Integer.parseInt(divideNumStr);
                }catch (NumberFormatException e) {
                    divideNumber = Integer.parseInt(getString(R.string.text_xianjia_defaultnum_hushi));
                }
            }break;
            case 2:
            case 19:{
                divideNumStr = app.spUtils.getString2("dp_xj_divide_number_shi");
                try {
                    divideNumber = Integer.parseInt(divideNumStr);
                }catch (NumberFormatException e) {
                    divideNumber = Integer.parseInt(getString(R.string.text_xianjia_defaultnum_shengshi));
                }
            }break;
        }
    }

    /**
     * Adds the code with its name, the side, the open flag, the price scaled to four decimals and
     * the quantity. A split description is appended only when splitting is on and the quantity
     * exceeds the slice size, so a quantity equal to it is sent whole.
     */
    private void appendOrderContent(RiseFallCellView.RiseFallCellData cellData, ArrayList<String> content, int entrustNum) {
        String hydm = cellData.getCode();
        String price =  String.format(Locale.CHINA, "%.4f", cellData.getOrderPrice()*priceRatio);
        content.add("合约代码：" + hydm +"("+ getStockName(hydm)+")");
        content.add("买卖类型：买入");
        content.add("开平类型：开仓");
        content.add("委托价格："+price);
        content.add("委托数量："+entrustNum);

        loadDivideNumber(cellData.getMarket());
        boolean divideXianJia = app.spUtils.getBooleanWithDefault("dp_is_xj_divide", false);
        if(divideXianJia && entrustNum > divideNumber) {//如果是限价分单, 并且委托数量大于拆分后的每次委托数量
            int entrustTimes = 0;
            if(entrustNum % divideNumber > 0) {//如果有余数
                // For example, 25 with a slice size of 10 gives 25 / 10 + 1 = 3 orders, and 30
                // with 10 gives 3.
                entrustTimes = entrustNum / divideNumber + 1;//计算余数次数, 要加上余数的一次委托
            }else {//没有余数
                entrustTimes = entrustNum / divideNumber;
            }
            // Despite its name, this holds the remainder, which is the size of the last slice; for
            // 25 and 10 it is 5.
            int entrustAverage = entrustNum % divideNumber;
            if(entrustAverage == 0) {//如果余数是0, 则每次均有委托
                content.add("将分成" + entrustTimes + "笔委托,每笔" + divideNumber + "张");
            }else {//如果余数不是0, 则最后一笔委托要补上
                content.add("将分成" + entrustTimes + "笔委托,前" + (entrustTimes - 1) + "笔每笔" + divideNumber + "张,最后1笔"+entrustAverage+"张");
            }
        }
    }

    /**
     * Called by a cell's button; it logs the cell type and then goes through the confirmation
     * path.
     */
    @Override
    public void onPlaceOrder(RiseFallCellView.RiseFallCellData cellData) {
        switch (cellData.getCellType()) {
            case 1: {
                DebugLog.logDebug(TAG,"placeOrderButtonClick:  rise item");
            }break;
            case 2: {
                DebugLog.logDebug(TAG,"placeOrderButtonClick:  fall item");
            }break;
            case 3: {
                DebugLog.logDebug(TAG,"placeOrderButtonClick:  breach item");
            }break;
        }
        showOrderConfirm(cellData);
    }
    /**
     * Builds one OrderBean from the account, the cell's code, the market field and the scaled
     * price formatted to four decimals. The same instance is reused for every slice, with only
     * wtNum changing. A combined order calls this twice, so each leg gets its own order object and
     * its own timer.
     */
    private void placeOrder(RiseFallCellView.RiseFallCellData cellData, final int entrustNum) {
        showLoading("委托中，请稍后...");

        app.mTradeqqNet.setHandler(handler);
        final OrderBean order = new OrderBean();
        String gddm = app.qqAccountInfo.getAccount(market);
        order.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        order.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        order.gdzh = gddm;
        order.hydm = cellData.getCode();
        order.market = market;
        int kpcFlag = 1;//开仓
        order.kpcFlag = kpcFlag;
        order.mmlb = 1;
        String price =  String.format(Locale.CHINA, "%.4f", cellData.getOrderPrice()*priceRatio);
        order.wtPrice = price;
        order.jglb = 1;
        order.fokFlag = 0x00;

        // The slice size depends on the cell's market, while the order's market comes from the
        // field set in showOrderConfirm.
        loadDivideNumber(cellData.getMarket());
        // As appendOrderContent describes it: split into slices of divideNumber only when the
        // dp_is_xj_divide preference is on and the quantity exceeds the slice size.
        if(app.spUtils.getBooleanWithDefault("dp_is_xj_divide", false) && entrustNum > divideNumber) {//委托数量大于拆分后的每次委托数量时分笔委托
            final int entrustTimes;
            if( entrustNum % divideNumber > 0) {//如果有余数
                entrustTimes = entrustNum / divideNumber + 1;//计算余数次数, 要加上余数的一次委托
            }else {//没有余数
                entrustTimes = entrustNum / divideNumber;
            }
            // The interval resource is only the default. The "dp_time" preference overrides it,
            // and it is used as milliseconds by CountDownTimer.
            int timeInterval = Integer.valueOf(getString(R.string.txt_split_interval_time));
            final int timeIntervalValue = app.spUtils.getIntWithDefault("dp_time", timeInterval);
            // The timer only paces the slices: onTick fires at the start and once per interval
            // after it, sending one slice each time. The slices are counted, not read off the time
            // left, so a late tick neither drops nor resizes one; the timer is cancelled after the
            // last. For 25 contracts split by 10 it sends 10, 10 and 5.
            new CountDownTimer(Long.MAX_VALUE / 2, timeIntervalValue) {
                int slicesSent = 0;
                @Override
                public void onTick(long millisUntilFinished) {
                    order.wtNum = divideNumber;
                    // The last slice gets the remainder; every other one sends divideNumber
                    // contracts.
                    if (++slicesSent == entrustTimes && entrustNum % divideNumber != 0) {
                        order.wtNum = entrustNum % divideNumber;
                    }
                    if (slicesSent >= entrustTimes) {
                        cancel();
                    }
                    app.mTradeqqNet.sendOrder(order);
                }
                @Override
                public void onFinish() {

                }
            }.start();
        }else {//一次委托全部数量
            // Taken when splitting is off or the quantity is no larger than one slice.
            order.wtNum = entrustNum;
            app.mTradeqqNet.sendOrder(order);
        }
    }
}
