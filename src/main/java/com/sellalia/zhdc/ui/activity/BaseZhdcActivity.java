/*
 * Drives an options order screen: it shows the live quote of the selected underlying, loads a
 * price table for one expiry month, computes a weighted beta over the holdings passed in by
 * intent, and from that sizes and sends a buy and a sell opening order. Quote, list, beta and
 * order replies all come back as messages to onMessage, because each request first points the
 * market or trade connection at this activity's handler. Picking a month, or a price in the price
 * menu, changes shared fields such as selectedDate, the price type codes and selectedIndex, which
 * later order steps read. Orders flow through showOrderConfirm, then submitOrders, then one single
 * order or a timed series of split orders per side; the replies are counted down in
 * pendingResponses until the last one ends the loading state.
 */
package com.sellalia.zhdc.ui.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sellalia.utils.StringUtils;

import app.module.option.ui.adapter.PriceListAdapter;
import trade.protocol.QuoteRequests;
import trade.protocol.RecordSet;
import trade.protocol.RequestBuilder;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.common.bean.StockListData;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.common.view.PriceSelectPopup;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.options.activity.OptionsOpenActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.zhdc.ui.bean.ZhdcBean;
import com.sellalia.zhdc.ui.bean.ZhdcSectionBean;
import com.sellalia.zhdc.ui.layout.ZhdcListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base screen; subclasses supply the row views, the price and count views and the layout refresh,
 * and this class holds the request, reply and order logic they share.
 */
public abstract class BaseZhdcActivity extends BaseActivity {
    public static final String TAG = BaseZhdcActivity.class.getSimpleName();


    public TextView tvTitle;
    public TextView tvMonth;
    public PopupWindow monthPopup;
    /**
     * Row picked in the price table; -1 means none, and then initApp leaves both counts alone. A
     * new month resets it to -1.
     */
    public int selectedIndex = -1;

    //行情报价
    public TextView tvName;
    public TextView tvNowPrice;//现价
    public TextView tvFd;
    public TextView tvZd;
    public TextView tvPriceLabel;
    public TextView tvAmount;

    public TextView buyPriceView;
    public TextView buyCountView;
    public TextView sellPriceView;
    public TextView sellCountView;

    public View spaceView;
    public ScrollView scrollView;
    public ProgressBar progressBar;
    public LinearLayout layoutBuy;
    public LinearLayout layoutSell;

    /**
     * The menu entry for the underlying; when it is null the market and list requests return early
     * and the month popup is never built.
     */
    public TypeTmenu selectedMenu;
    /**
     * Last contract whose quote was shown, kept so that a tap on the quote area can open its
     * detail page.
     */
    private StockInfo selectedStock;
    /**
     * Field ids read from preferences and passed to both adapters and to the list request, so the
     * table columns match the requested fields.
     */
    public List<Integer> dateList;
    /**
     * Expiry date number for the list request; it starts at the menu's first date and changes when
     * a month is picked.
     */
    private int selectedDate;
    /**
     * One-shot flag for scrollToLightItem: it is cleared after the first scroll and armed again on
     * a month change.
     */
    public boolean scrollPending = true;

    //解析数据
    public CopyOnWriteArrayList<SparseArray<StockItemData>> stockSparseList = new CopyOnWriteArrayList<>();
    /**
     * Contracts behind the table rows, filled by StringUtils.fillPriceTableLists. The sell order
     * and the sell count take their contract from this list, and the buy side takes its contract
     * from sellStockList, at the same selectedIndex.
     */
    public List<StockInfo> buyStockList = new ArrayList<>();
    public CopyOnWriteArrayList<SparseArray<StockItemData>> sellSparseList = new CopyOnWriteArrayList<>();
    public List<StockInfo> sellStockList = new ArrayList<>();
    public CopyOnWriteArrayList<StockItemData> stockItemList = new CopyOnWriteArrayList<>();
    /**
     * Number of order replies each side expects: 1 for a single order, or the chunk count set by
     * DivideOrderHandler.
     */
    public int buyPendingCount;
    public int sellPendingCount;
    /**
     * Split size for orders whose price type code is "0", used for both the buy and the sell side
     * despite its name; sellDivideNum is the split size for every other price type.
     */
    private int buyDivideNum; // 限价分单数量
    public int sellDivideNum; // 市价分单数量
    /**
     * Replies still awaited; -1 means counting has not begun. The first order reply sets it to
     * buyPendingCount + sellPendingCount.
     */
    public int pendingResponses = -1;


    public PriceListAdapter buyAdapter;
    public PriceListAdapter sellAdapter;
    public PriceListAdapter stockAdapter;
    /**
     * Label shown for each side's price and the price type code sent as jglb; code "0" is the
     * limit path, and any other code takes the market-price split settings.
     */
    public String buyPriceLabel, buyPriceTypeCode;
    public String sellPriceLabel, sellPriceTypeCode;

    /**
     * Called after each list update, once the row lists are filled, so the subclass can redraw its
     * table.
     */
    public abstract void refreshView();

    /**
     * Receives every click that the shared clickListener does not handle itself.
     */
    public abstract void click(View v);

    /**
     * Holdings and settings read from the launching intent; the beta, quantity and status requests
     * all read it.
     */
    private ZhdcBean zhdcBean;

    /**
     * Called at the end of initListener, after the menu and the month popup are set up.
     */
    public abstract void initScreenMetrics();

    private TextView betaValueView; //beta 值


    @Override
    protected void initView() {

    }

    /**
     * Reads the intent bean and the default price label, picks the underlying and fills the title
     * and month. It relies on tvTitle and tvMonth already being bound by initParams.
     */
    @Override
    protected void initListener() {
        // The extra key "1" must hold a ZhdcBean; calcBetaValue, initApp and initStatusBar read it
        // without a null check.
        zhdcBean = (ZhdcBean) getIntent().getSerializableExtra("1");
        String dp_name = app.spUtils.getString2("dp_name");
        // A blank or whitespace-only preference falls back to 对手价, so both sides start on the
        // counterparty price with type code "0".
        if (StringUtils.isEmpty(dp_name) || StringUtils.isEmpty(dp_name.trim())){
            dp_name="对手价";
        }
        buyPriceLabel = dp_name;
        buyPriceTypeCode = "0";
        sellPriceLabel = dp_name;
        sellPriceTypeCode = "0";

        // The loop does not break, so when several entries are named 50ETF in any letter case, the
        // last one is kept.
        for(TypeTmenu typeTmenu:app.mTMenu.menuList){
            if(typeTmenu.name.equalsIgnoreCase("50ETF")){
                selectedMenu = typeTmenu;
            }
        }

        if (selectedMenu != null) {
            // Requires a non-empty dateList on the chosen menu.
            selectedDate = selectedMenu.dateList.get(0);
            //赋值 50ETF
            tvTitle.setText(selectedMenu.name);
            //月份
            tvMonth.setText(DateUtils.formatMonthChinese(selectedDate));
            initMonthPopup();
        }

        initScreenMetrics();
    }

    /**
     * Each time the screen returns, the status, quote and list requests are sent again, so the
     * data is fresh after another screen was on top.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initStatusBar();
        requestMarketData();//查询行情
        requestHistory(true, selectedDate);
    }


    /**
     * Binds the shared header and quote views and builds the buy (type 0) and sell (type 1)
     * adapters with the same field id list and click listener.
     */
    @Override
    protected void initParams() {
        spaceView = findViewById(R.id.space);
        tvTitle = findViewById(R.id.tv_title);
        tvMonth = findViewById(R.id.tv_month);
        tvName = findViewById(R.id.tv_name);
        tvNowPrice = findViewById(R.id.tv_now_price);
        tvFd = findViewById(R.id.tv_fd);
        tvZd = findViewById(R.id.tv_zd);

        scrollView = findViewById(R.id.scrollView);
        betaValueView = findViewById(R.id.tv_beta_value);
        progressBar = findViewById(R.id.progressBar);


        dateList = app.spUtils.getTxbjFieldIds();
        buyAdapter = new PriceListAdapter(this, 0, dateList, clickListener);
        sellAdapter = new PriceListAdapter(this, 1, dateList, clickListener);
    }

    /**
     * Only the back button, the month label and the quote area are wired here; row and price views
     * route to clickListener from the adapters or the subclass.
     */
    @Override
    protected void initOther() {

        findViewById(R.id.tv_back).setOnClickListener(clickListener);
        tvMonth.setOnClickListener(clickListener);//点击月份弹出popwindow
        findViewById(R.id.llyt_click_fs).setOnClickListener(clickListener);

    }

    /**
     * Shared click handler: it handles back, the month popup and opening the detail page, and
     * passes every other id on to click(View).
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_back:
                    finish();
                    break;

                // The popup exists only when a menu was found; the window is dimmed to 0.7 alpha,
                // and the popup's dismiss listener sets it back to 1.
                case R.id.tv_month:
                    if (monthPopup == null) {
                        break;
                    }
                    WindowManager.LayoutParams attributes = getWindow().getAttributes();
                    attributes.alpha = 0.7f;//设置透明度
                    getWindow().setAttributes(attributes);

                    monthPopup.showAtLocation(spaceView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
                    break;
                //代码分时图点击事件
                case R.id.llyt_click_fs:
                    // Page index 2 of SubMainActivity opens for the stock from the latest quote;
                    // it does nothing before the first quote arrives.
                    if (selectedStock != null) {
                        openSubActivity(2, selectedStock);
                    }
                    break;

                //点击合约代码或者名称弹出分时图
                case R.id.llyt_add_view:
                    // Rows must carry their StockInfo as the view tag for this case.
                    StockInfo stockinfo = (StockInfo)view.getTag();
                    openSubActivity(2, stockinfo);
                    break;

                default:
                    click(view);
            }
        }
    };

    /**
     * 初始化状态
     */
    public void initStatusBar() {
        // Points the market connection at this handler and sends the request built from the intent
        // bean; its reply reaches onMessage.
        app.mHqNet.setHandler(handler);
        QuoteRequests.requestZhdc(app.mHqNet, zhdcBean);
    }

    /**
     * 请求标的现价
     */
    public void requestMarketData() {
        // Asks for the underlying's current quote; the reply goes to updateQuoteView through
        // onMessage.
        if (selectedMenu == null) {
            return;
        }
        byte market = selectedMenu.market;
        String code = selectedMenu.code;
        app.mHqNet.setHandler(handler);
        QuoteRequests.requestMarketCode(app.mHqNet, market, code);//请求标的现价
    }

    /**
     * Builds one text row per expiry date, each with a click listener bound to its index, and puts
     * a 1dp divider between rows but not after the last.
     */
    private void initMonthPopup() {
        if (monthPopup != null && monthPopup.isShowing()) {
            monthPopup.dismiss();
        }

        LinearLayout llyt = new LinearLayout(appContext);
        llyt.setOrientation(LinearLayout.VERTICAL);
        llyt.setBackgroundResource(R.drawable.bg_popwindow);

        int i = 0;
        for (Integer dateNumber : selectedMenu.dateList) {
            TextView textView = new TextView(appContext);
            textView.setPadding(0, 20, 0, 20);
            textView.setGravity(Gravity.CENTER);
            String s = DateUtils.formatYearMonthChinese(dateNumber);
            // Label is the year and month, then in brackets the days between that date and today
            // from DateUtils.daysBetween.
            textView.setText(s + "(" + DateUtils.daysBetween(String.valueOf(dateNumber), DateUtils.getTodayString()) + "天)");
            textView.setTextSize(20);
            textView.setTextColor(getResources().getColor(android.R.color.black));
            textView.setOnClickListener(new MonthItemClickListener(i));
            llyt.addView(textView);
            if (i < selectedMenu.dateList.size() - 1) {
                LinearLayout llyt_spt = new LinearLayout(appContext);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(appContext, 1));
                layoutParams.setMargins(10, 0, 10, 0);
                llyt_spt.setLayoutParams(layoutParams);
                llyt_spt.setBackgroundColor(getResources().getColor(R.color.ql_divider));
                llyt.addView(llyt_spt);
            }
            i++;
        }

        // The popup is 40dp narrower than the screen and wraps its height; it is focusable and
        // dismisses on an outside touch.
        monthPopup = new PopupWindow(llyt, screenWidth - DensityUtils.dpToPx(appContext, 40), LinearLayout.LayoutParams.WRAP_CONTENT);
        monthPopup.setOutsideTouchable(true);
        monthPopup.setFocusable(true);
        monthPopup.setAnimationStyle(R.style.PopupAnimation);
        new ColorDrawable(0);
        // Transparent background, so only the layout's own bg_popwindow drawable shows.
        monthPopup.setBackgroundDrawable(new ColorDrawable(0x0000));

        monthPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                attributes.alpha = 1f;//设置透明度
                getWindow().setAttributes(attributes);
            }
        });
    }

    /**
     * Holds the row index captured when the popup was built and maps it back to
     * selectedMenu.dateList when clicked.
     */
    private class MonthItemClickListener implements View.OnClickListener {
        private int monthIndex;

        public MonthItemClickListener(int index) {
            this.monthIndex = index;
        }

        @Override
        public void onClick(View v) {
            // Closing first restores the window alpha through the dismiss listener. The list is
            // then requested for the new date, and the row selection and scroll are reset for the
            // new table.
            monthPopup.dismiss();
            tvMonth.setText(DateUtils.formatMonthChinese(selectedMenu.dateList.get(monthIndex)));
            selectedDate = selectedMenu.dateList.get(monthIndex);
            requestHistory(true, selectedDate);
            selectedIndex = -1;
            scrollPending = true;
        }
    }

    /**
     * Sizes both order counts from the beta. The quantity is market value / (last price × VOLUNIT)
     * × betaSum × ratio, truncated to int; for example 100000 / (0.5 × 10000) = 20, × 0.8 beta =
     * 16, × 0.75 ratio = 12.
     */
    public void initApp() {
        Double shiZhi = Double.valueOf(zhdcBean.shiZhi);//资金市值
        // The sell count uses the contract in buyStockList and the buy count uses the one in
        // sellStockList, the same pairing submitSellOrder and submitBuyOrder use. Nothing is set
        // while no row is selected.
        if (sellCountView != null && selectedIndex != -1) {
            StockInfo lStock = buyStockList.get(selectedIndex);
            // zxj is scaled by priceTimes and xsws into a decimal string and parsed back to a
            // double price.
            Double priceNum = Double.valueOf(DecimalUtil.formatFloatScaled(lStock.zxj, lStock.priceTimes, lStock.xsws));
            int buyNum = (int)(shiZhi/(priceNum*lStock.VOLUNIT)*betaSum*getShiZhiRatio());
            sellCountView.setText(String.valueOf(buyNum));
        }
        if (buyCountView != null && selectedIndex != -1) {
            StockInfo lStock = sellStockList.get(selectedIndex);
            Double priceNum = Double.valueOf(DecimalUtil.formatFloatScaled(lStock.zxj, lStock.priceTimes, lStock.xsws));
            int buyNum = (int)(shiZhi/(priceNum*lStock.VOLUNIT)*betaSum*getShiZhiRatio());
            buyCountView.setText(String.valueOf(buyNum));
        }
    }


    /**
     * Dispatches handler replies by what, arg1 and arg2: quote replies go to updateQuoteView and
     * beta data to calcBetaValue. Full and pushed lists go to refreshStockList, and order replies
     * count down pendingResponses.
     */
    @Override
    public void onMessage(Message message) {
        switch (message.what) {
            case 100:
                if (message.arg1 == 10 && message.arg2 == 145) {
                    if (message.obj instanceof StockInfo) {
                        updateQuoteView((StockInfo) message.obj);
                    }
                } else if (message.arg2 == 145 && message.arg1 == 71) {
                    // This reply carries the section list for the beta calculation; the raw List
                    // is passed on unchecked.
                    calcBetaValue((List) message.obj);
                 } else if (message.arg1 == 27 &&
                        message.arg2 == 145) {
                    if (message.obj instanceof StockListData) {
                        // Marks that the full list has arrived; from now on pushed list updates
                        // under what 101 are applied.
                        listLoaded = true;
                        StockListData stockListData = (StockListData) message.obj;
                        DebugLog.logError(TAG, "------------>数据加载更新----->" + stockListData.mStockInfos.size());
                           refreshStockList(stockListData.mStockInfos, false);
                        progressBar.setVisibility(View.GONE);
                    }
                } else if (message.arg2 == 16) {
                    // 委托应答
                    if (message.arg1 == 3) {
                        // Success and failure replies share this counter. For example, a buy split
                        // into 3 chunks plus one sell order gives 4; the dialog or toast appears
                        // only with the fourth reply.
                        if (pendingResponses == -1) {
                            pendingResponses = buyPendingCount + sellPendingCount;
                        }
                        pendingResponses--;
                        if (pendingResponses == 0) {
                            dismissLoading();
                            pendingResponses = -1;
                            // The order number comes from the last reply's record; if that reply
                            // is not a RecordSet, the dialog shows an empty number.
                            String auxiliaryWTBH = "";
                            if (message.obj instanceof RecordSet) {
                                auxiliaryWTBH = ((RecordSet)message.obj).getText(193);
                            }
                            String TZZCInfo = String.format("委托编号为:%s", auxiliaryWTBH);
                            final DialogUtils dialog = new DialogUtils(activity, "提示", TZZCInfo, null, true);
                            dialog.show();
                            dialog.setCancelable(false);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setonClick(new IClickCallBack() {
                                @Override
                                public void onClickCancel() {
                                    dialog.dismiss();
                                }

                                @Override
                                public void onClickOk() {
                                    // OK opens the options position screen; the dialog cannot be
                                    // cancelled by touch or back.
                                    startActivity(new Intent(activity, OptionsOpenActivity.class));
                                }
                            });
                        }
                    }
                }
                break;
            case 101:
                if (message.arg1 == 10 && message.arg2 == 145) {
                    if (message.obj instanceof StockInfo) {
                        updateQuoteView((StockInfo) message.obj);
                    }
                } else if (message.arg2 == 145 && message.arg1 == 27) {
                    // Pushed lists that arrive before the full list are dropped, because
                    // requestHistory clears listLoaded.
                    if (listLoaded){
                        if (message.obj instanceof StockListData) {
                            StockListData stockListData = (StockListData) message.obj;
                            refreshStockList(stockListData.mStockInfos, true);
                        }
                    }
                }
                break;
            case 102:
                if (message.arg2 == 16) {
                    // 委托失败应答
                    if (message.arg1 == 3) {
                        // Counts the same way as the success branch; when this failure is the last
                        // reply, its text is shown as a toast and no order number dialog appears.
                        if (pendingResponses == -1) {
                            pendingResponses = buyPendingCount + sellPendingCount;
                        }
                        pendingResponses--;
                        if (pendingResponses == 0) {
                            dismissLoading();
                            pendingResponses = -1;
                            if (message.obj instanceof String) {
                                showToast((String) message.obj);
                            }
                        }
                    }
                }
                break;
        }
    }




    /**
     * Computes a market-value-weighted beta over the intent's positions. Each position's figure
     * comes from the matching section, and its weight is its value over the total market value.
     * For example, a figure of 1.0 gives (1.0 − 0.33) / 0.67 = 1.0, and value 5000 of 10000 adds
     * 0.5.
     */
    public void calcBetaValue(List<ZhdcSectionBean> mListHQInfo) {
        betaSum = 0;
        ArrayList<PositionInfo> mListPosition = zhdcBean.mListPositionInfo;
        PositionInfo stockInfo;
        Double shiZhi = Double.valueOf(zhdcBean.shiZhi);
        for (int i = 0; i < mListPosition.size(); i++) {
            stockInfo = mListPosition.get(i);

            double dumpEx = 0;
            {
                for (ZhdcSectionBean sectionBean : mListHQInfo) {
                    // The section whose title equals the position's contract code supplies item
                    // shyTpe; if several match, the last one wins, and with no match the term is
                    // 0.
                    if (stockInfo.hydm.equals(sectionBean.title)) {
                        //计算dumpEx
                        dumpEx = (sectionBean.items.get(zhdcBean.shyTpe).value - 0.33) / (0.67);
                    }
                }
            }
            // A non-numeric cjsz counts as 0, so that position adds nothing.
            double smv = 0;
            if (StringUtils.isNumeric(stockInfo.cjsz)) {
                smv = Double.valueOf(stockInfo.cjsz);
            }

            // A zero total market value skips every term and leaves betaSum at 0.
            if (shiZhi != 0) {
                betaSum += dumpEx * (smv / shiZhi);
            }
        }
        // Type 1 applies the forward mapping to the sum: 0.5 becomes 0.5 × 0.67 + 0.33 = 0.665.
        if (zhdcBean.bataType == 1) {
            betaSum = betaSum * (0.67) + (0.33);
        }

        // The shown value has five decimals; if formatting fails it falls back to the fixed zero
        // text.
        try {
            String betaValue = String.format("%.5f", betaSum);
            betaValueView.setText(betaValue);
        } catch (Exception e) {
            betaValueView.setText("0.00000");
        }
        // The counts depend on betaSum, so they are recomputed each time the beta changes.
        initApp();
    }


    /**
     * PRIVATE:刷新报价视图
     */
    private void updateQuoteView(StockInfo stockInfo) {
        try {
            // Any exception here is ignored, so some views may keep older text if a later step
            // throws.
            selectedStock = stockInfo;

            StockItemData item = StringUtils.buildPriceItemByRef(appContext,
                    stockInfo.now, stockInfo.yesterday, stockInfo.priceTimes, stockInfo.priceTimes);
            tvNowPrice.setText(item.stockItem);
            tvNowPrice.setTextColor(item.colorId);

            item = StringUtils.buildSignedItem(appContext,
                    stockInfo.zd, stockInfo.priceTimes, stockInfo.priceTimes, true);
            tvZd.setText(item.stockItem);
            tvZd.setTextColor(item.colorId);

            // The change percentage always uses two decimals, whatever the contract's priceTimes.
            item = StringUtils.buildSignedItem(appContext,
                    stockInfo.zf, 2, 2, true);
            tvFd.setText(item.stockItem + "%");
            tvFd.setTextColor(item.colorId);

            tvName.setText(selectedMenu.name);
        } catch (Exception ex) {

        }
    }

    /**
     * Weighted beta from the last calcBetaValue; initApp multiplies each order count by it, so a
     * count stays 0 until the beta reply has been handled.
     */
    private double betaSum = 0;
    /**
     * True only after a full list reply for the current request; it gates pushed updates.
     */
    private boolean listLoaded = false;

    /**
     * 更新报价列表 刷新委托买卖的价格
     */
    public void refreshStockList(List<StockInfo> stockInfoList, boolean isPushData) {
            try {
                // The helper refills the sparse row lists, the item list and both contract lists
                // in one pass; the subclass then redraws and the counts are recomputed against the
                // new prices.
                StringUtils.fillPriceTableLists(this, stockInfoList, stockSparseList, sellSparseList, stockItemList, dateList, buyStockList, sellStockList);
                    refreshView();
                initApp();
            } catch (Exception ex) {

        }
    }

    /**
     * 委托数据
     */
    private OrderConfirmDialog.ConfirmListener dialogCallback = new OrderConfirmDialog.ConfirmListener() {
        // Confirming the dialog is the only path here to submitOrders.
        @Override
        public void onConfirm() {
            submitOrders();
        }

    };

    /**
     * 弹出委托确认框
     */
    public void showOrderConfirm() {
        // Builds the buy lines first and then the sell lines into one list for OrderConfirmDialog.
        ArrayList<String> list = new ArrayList<>();
        Bundle bundle = new Bundle();
        bundle.putString("order_name", "提示");
        appendBuyOrderInfo(list);
        appendSellOrderInfo(list);
        bundle.putStringArrayList("order_content", list);
        OrderConfirmDialog confirmDialog = OrderConfirmDialog.newInstance(bundle);
        confirmDialog.setConfirmListener(dialogCallback);
        confirmDialog.show(getSupportFragmentManager(), BaseZhdcActivity.class.getSimpleName());
    }

    private void submitOrders() {

        // The loading state stays up until onMessage sees the last expected reply.
        showLoading("委托中，请稍后...");

        app.mTradeqqNet.setHandler(handler);//交易委托

        // Buy goes first, then sell; each side sets its own pending count, or hands it to its
        // DivideOrderHandler.
        submitBuyOrder();//买入委托

        submitSellOrder();//卖出委托

    }

    /**
     * Reads the split sizes from preferences, falling back to string resources when the stored
     * text is not an integer. The limit size is chosen by market group (1 and 18, or 2 and 19),
     * and the market size is one value for all.
     */
    private void updateDivideNumbers(StockInfo stockInfo) {
        if (stockInfo != null) {
            // For a null stock or any other market, buyDivideNum keeps its earlier value.
            if (stockInfo.market == 1
                    || stockInfo.market == 18) {
                String stringExtra = app.spUtils.getString2("dp_xj_divide_number_hushi");
                try {
                    buyDivideNum = Integer.parseInt(stringExtra);
                } catch (NumberFormatException e) {
                    buyDivideNum = Integer.parseInt(getString(R.string.text_xianjia_defaultnum_hushi));
                }
            } else if (stockInfo.market == 2
                    || stockInfo.market == 19) {
                String stringExtra = app.spUtils.getString2("dp_xj_divide_number_shi");
                try {
                    buyDivideNum = Integer.parseInt(stringExtra);
                } catch (NumberFormatException e) {
                    buyDivideNum = Integer.parseInt(getString(R.string.text_xianjia_defaultnum_shengshi));
                }
            }
        }
        String stringExtra = app.spUtils.getString2("dp_sj_divide_number");
        try {
            sellDivideNum = Integer.parseInt(stringExtra);
        } catch (NumberFormatException e) {
            sellDivideNum = Integer.parseInt(getString(R.string.text_shijia_defaultnum));
        }
    }


    /**
     * Maps the intent's shiZhiCode to the share of market value used: "0" 1, "1" 0.75, "2" 0.5,
     * "3" 0.25. Any other or non-numeric code gives 0, which makes every computed count 0.
     */
    private double getShiZhiRatio() {
        double shiZhiMi = 0;
        String shiZhi = zhdcBean.shiZhiCode;
        if (StringUtils.isNumeric(shiZhi)) {
            if (shiZhi.equals("0")) {
                shiZhiMi = 1;
            } else if (shiZhi.equals("1")) {
                shiZhiMi = 0.75;
            } else if (shiZhi.equals("2")) {
                shiZhiMi = 0.5;
            } else if (shiZhi.equals("3")) {
                shiZhiMi = 0.25;
            }
        }
        return shiZhiMi;
    }


    /**
     * Sends the sell-to-open order for the selected row, either as one order or as a timed split
     * series.
     */
    private void submitSellOrder() {
        if (sellCountView != null) {
            OrderBean orderBean = new OrderBean();
            StockInfo stockInfo = buyStockList.get(selectedIndex);
            orderBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;// 资金账号
            orderBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;//交易密码

            // Market 18 maps to account and market code 1, and every other market to 19; the same
            // code picks the shareholder account.
            String stockaccount = "";
            if (stockInfo.market == 18) {
                stockaccount = "1";

            } else {
                stockaccount = "19";
            }
            orderBean.gdzh = app.qqAccountInfo.getAccount(Integer.valueOf(stockaccount));//股东账号
            orderBean.hydm = stockInfo.zqdm;//合约代码
            orderBean.market = Integer.valueOf(stockaccount);//交所类型
            orderBean.kpcFlag = Integer.valueOf("1");//开平仓标志   开仓
            orderBean.mmlb = Integer.valueOf("2");//买卖类别      卖出
            orderBean.zqType = 0;//证券类别

            // A non-numeric price, such as a market type label, is sent as "0" with the type code
            // in jglb.
            orderBean.wtPrice = StringUtils.isNumeric(sellPriceView.getText().toString()) ? sellPriceView.getText().toString() : "0";//委托价格
            orderBean.jglb = Integer.valueOf(sellPriceTypeCode);//价格类别
            int wtNum = StringUtils.isNumeric(sellCountView.getText().toString()) ? Integer.valueOf(sellCountView.getText().toString()) : Integer.valueOf("0");

            // "0".hashCode() is 48, so typeCode is 0 only for code "0"; a code with the same hash
            // that is not "0" falls through to -1.
            int typeCode = 0;
            String hashCodeValue = sellPriceTypeCode;
            switch (hashCodeValue.hashCode()) {
                case 48:
                    if (hashCodeValue.equals("0")) {
                        typeCode = 0;
                        break;
                    }

                default:
                    typeCode = -1;
                    break;
            }
            // Market price types use the market split setting and sellDivideNum, and limit prices
            // use the limit setting and buyDivideNum. A split happens only when the count is above
            // that size.
            if (typeCode != 0) {//市价
                updateDivideNumbers(stockInfo);
                if (app.spUtils.getBooleanWithDefault("dp_is_sj_divide", false)) {//市价分单
                    if (wtNum > sellDivideNum) {
                        DivideOrderHandler sellHandler = new DivideOrderHandler(orderBean, sellDivideNum, wtNum, sellCountView);
                        sellHandler.sendNext();
                        return;
                    }
                }
            } else {
                updateDivideNumbers(stockInfo);
                if (app.spUtils.getBooleanWithDefault("dp_is_xj_divide", false)) {//限价分单
                    if (wtNum > buyDivideNum) {
                        DivideOrderHandler sellHandler = new DivideOrderHandler(orderBean, buyDivideNum, wtNum, sellCountView);
                        sellHandler.sendNext();
                        return;
                    }
                }
            }
            // Single order path: exactly one reply is expected from this side.
            orderBean.wtNum = Integer.valueOf(wtNum);//委托数量
            sellPendingCount = 1;
            RequestBuilder.sendOrderRequest(app.mTradeqqNet, orderBean);
        }

    }

    /**
     * Buy-to-open counterpart of submitSellOrder; it takes its contract from sellStockList and the
     * count and price from the buy views.
     */
    private void submitBuyOrder() {

        if (buyCountView != null) {//买入
            OrderBean orderBean = new OrderBean();
            StockInfo stockInfo = sellStockList.get(selectedIndex);
            orderBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;//资金账号
            orderBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;//交易密码
            String stockaccount = "";
            if (stockInfo.market == 18) {

                stockaccount = "1";

            } else {
                stockaccount = "19";
            }
            orderBean.gdzh = app.qqAccountInfo.getAccount(Integer.valueOf(stockaccount));//股东账号
            orderBean.hydm = stockInfo.zqdm;//合约代码
            orderBean.market = Integer.valueOf(stockaccount);//交所类型
            orderBean.kpcFlag = Integer.valueOf("1");//开平仓标志
            orderBean.mmlb = Integer.valueOf("1");//买卖方向
            orderBean.zqType = 0;//证券类别
            orderBean.wtPrice = StringUtils.isNumeric(buyPriceView.getText().toString()) ? buyPriceView.getText().toString() : "0";
            orderBean.jglb = Integer.valueOf(buyPriceTypeCode);//价格类别
            int wtNum = StringUtils.isNumeric(buyCountView.getText().toString()) ? Integer.valueOf(buyCountView.getText().toString()) : Integer.valueOf("0");
            int typeCode = 0;
            String hashCodeValue = buyPriceTypeCode;
            switch (hashCodeValue.hashCode()) {
                case 48:
                    if (hashCodeValue.equals("0")) {
                        typeCode = 0;
                        break;
                    }

                default:
                    typeCode = -1;
                    break;
            }
            // Same split rules as the sell side, with the type code taken from buyPriceTypeCode.
            if (typeCode != 0) {
                updateDivideNumbers(stockInfo);
                if (app.spUtils.getBooleanWithDefault("dp_is_sj_divide", false)) {
                    if (wtNum > sellDivideNum) {//大于则分单
                        DivideOrderHandler buyHandler = new DivideOrderHandler(orderBean, sellDivideNum, wtNum, buyCountView);
                        buyHandler.sendNext();
                        return;
                    }
                }
            } else {
                updateDivideNumbers(stockInfo);
                if (app.spUtils.getBooleanWithDefault("dp_is_xj_divide", false)) {
                    if (wtNum > buyDivideNum) {
                        DivideOrderHandler buyHandler = new DivideOrderHandler(orderBean, buyDivideNum, wtNum, buyCountView);
                        buyHandler.sendNext();
                        return;
                    }
                }
            }

            // Single order path: exactly one reply is expected from this side.
            orderBean.wtNum = wtNum;//委托数量
            buyPendingCount = 1;

            RequestBuilder.sendOrderRequest(app.mTradeqqNet, orderBean);
        }
    }


    /**
     * Handler进行分单操作
     */
    private class DivideOrderHandler extends Handler {
        /**
         * Sends an order as timed chunks, using the message what value as a countdown from the
         * chunk count to 0.
         */
        private int totalCount;
        private int remainingCount;
        private OrderBean orderBean;
        /**
         * Chunk size; the constructor divides by it, so it must be positive.
         */
        private final int divisor;
        /**
         * Gap between chunks in ms, from the dp_time preference, 200 by default.
         */
        private int delayMs;

        /**
         * @param divisorValue 分单单数
         * @param num          总数
         */
        public DivideOrderHandler(OrderBean orderBean, int divisorValue, int num, View view) {
            // The chunk count is total / divisor rounded up; for example 25 with divisor 10 gives
            // 3.
            this.divisor = divisorValue;
            this.orderBean = orderBean;
            this.remainingCount = num;
            this.totalCount = num;
            if (totalCount % divisor > 0) {
                this.remainingCount = (totalCount / divisor) + 1;
            } else {
                this.remainingCount = (totalCount / divisor);
            }
            // The view identifies the side, so the matching pending count equals the chunk count
            // and onMessage waits for every chunk's reply.
            if (view != null && view == buyCountView) {
                buyPendingCount = remainingCount;
            }
            if (view != null && view == sellCountView) {
                sellPendingCount = remainingCount;
            }
            delayMs = app.spUtils.getIntWithDefault("dp_time", 200);
        }

        /**
         * The first message is posted after delayMs with what equal to the chunk count.
         */
        public void sendNext() {
            this.sendEmptyMessageDelayed(remainingCount, delayMs);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A what of 0 ends the series without sending.
                case 0:
                    removeMessages(msg.what);
                    break;
                default:
                    // For 25 by 10: what 3 and 2 send (25 − 5) / (3 − 1) = 10 each, and what 1
                    // sends the remainder 5. For 30 by 10, every chunk is 30 / 3 = 10.
                    if (totalCount % divisor > 0) {
                        if (msg.what == 1) {
                            orderBean.wtNum = totalCount % divisor;
                        } else {
                            orderBean.wtNum = (totalCount - (totalCount % divisor)) / (remainingCount - 1);
                        }
                    } else {
                        orderBean.wtNum = totalCount / remainingCount;
                    }
                    // The trade connection's handler is set again before each chunk, so the reply
                    // reaches this activity.
                    app.mTradeqqNet.setHandler(handler);
                    RequestBuilder.sendOrderRequest(app.mTradeqqNet, orderBean);
                    DebugLog.logInfo("insen1", "" + orderBean.wtNum);
                    DebugLog.logInfo("insen1", "num=" + msg.what);
                    DebugLog.logInfo("insen1", "mOrderBean=" + orderBean.wtNum);
                    // The next chunk is scheduled with what reduced by one; reaching 0 stops the
                    // series.
                    this.sendEmptyMessageDelayed(msg.what - 1, delayMs);
                    break;
            }
        }
    }

    /**
     * Activity跳转
     */
    private void openSubActivity(int position, StockInfo selectStock) {
        // Only name, market and code travel, stored as JSON in the encrypted "hyinfo" preference;
        // the intent carries just the page index.
        ZxStockInfo zxStockInfo = new ZxStockInfo();
        zxStockInfo.name = selectStock.zqmc_qq;
        zxStockInfo.market = selectStock.market;
        zxStockInfo.zqdm = selectStock.zqdm;
        PreferenceHelper.getInstance(appContext).putEncryptedString("hyinfo", new Gson().toJson(zxStockInfo));
        Intent intent = new Intent(this, SubMainActivity.class);
        intent.putExtra("sub_index", position);
        startActivity(intent);
    }

    /**
     * Requests the price table for the underlying and date; the full reply arrives under what 100
     * and later pushes under 101.
     */
    public void requestHistory(boolean isFirst, int date) {
        // Cleared before the early return too, so pushes are ignored until a new full list
        // arrives.
        listLoaded = false;
        TypeTmenu listTMenu = new TypeTmenu();
        if (selectedMenu == null) {
            return;
        }
        listTMenu.market = selectedMenu.market;
        listTMenu.code = selectedMenu.code;
        listTMenu.date = date;
        listTMenu.startPos = 0;
        // Start position 0 and count -1 are passed as they stand, together with the field id list.
        listTMenu.num = -1;
        app.mHqNet.setHandler(handler);

        QuoteRequests.requestTypeMenu(app.mHqNet, listTMenu, dateList, isFirst);
    }

    /**
     * One-shot scroll that brings the highlighted row into view after a table load.
     */
    public void scrollToLightItem(final ZhdcListView listView, final CopyOnWriteArrayList<StockItemData> items) {
        if (scrollPending) {
            scrollPending = false;
            // The reset to the top runs first, so the screen positions read in the posted task are
            // measured from the top of the scroll.
            scrollView.scrollTo(0, 0);
            // Posting delays the lookup until the list has laid out its children.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).isLight) {
                            View firstView = listView.getChildAt(i);
                            if (firstView != null) {
                                int outLocation[] = new int[2];
                                firstView.getLocationOnScreen(outLocation);
                                // The row's screen y minus the scroll view's height is scrolled to
                                // only when positive. Child i is taken to be item i, and if
                                // several rows are highlighted, the last one wins.
                                int scrollY = outLocation[1] - scrollView.getMeasuredHeight();
                                if (scrollY > 0) {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            }
                        }
                    }
                }
            });
        }
    }







    /**
     * 弹出菜单按钮
     * @param priceParent 控件的父布局
     * @param stockInfo 下单合约
     */
    public void showPriceMenu(final StockInfo stockInfo, final View view, View priceParent, String buyPriceType) {
        // Opens the price picker with the current label or typed price; a numeric value is flagged
        // so the popup can treat it as a price.
        final String buyPriceString = buyPriceType;
        final boolean isNumer = StringUtils.isNumeric(buyPriceType);
        // The market is folded into 18 (for 1 or 18) or 19 (for all others) before it reaches the
        // popup.
        PriceSelectPopup priceSelectPopup = new PriceSelectPopup(this, buyPriceString,
                isNumer, stockInfo.priceTimes, stockInfo.market == 1 || stockInfo.market == 18 ? 18 : 19);
        priceSelectPopup.setPriceSelectListener(new PriceSelectPopup.PriceSelectListener() {
            @Override
            public void onPriceSelected(String selectStr) {
                onPriceMenuSelected(selectStr,stockInfo,view);
            }
        });
        priceSelectPopup.showAt(priceParent);
    }
    /**
     * Maps a picked label to a price type code: the listed market labels set codes 2 to 9 and show
     * only the label. The four named prices, or any numeric text, resolve to a real price with
     * code "0". An unknown label changes nothing.
     */
    private void onPriceMenuSelected(String priceLabel, StockInfo stockInfo, View view) {

        if ("市价转限".equals(priceLabel)) {
            setPriceTypeOnly(priceLabel, "2", view);
        } else if ("市价FOK".equals(priceLabel)) {
            setPriceTypeOnly(priceLabel, "3", view);
        } else if ("市价IOC".equals(priceLabel)) {
            setPriceTypeOnly(priceLabel, "4", view);
        } else if ("对方最优价".equals(priceLabel)) {
            setPriceTypeOnly(priceLabel, "5", view);
        } else if ("本方最优价".equals(priceLabel)) {
            setPriceTypeOnly(priceLabel, "6", view);
        } else if ("即时成交剩余撤销".equals(priceLabel)) {
            setPriceTypeOnly(priceLabel, "7", view);
        } else if ("五档即成剩撤".equals(priceLabel)) {
            setPriceTypeOnly(priceLabel, "8", view);
        } else if ("全额成交或撤销".equals(priceLabel)) {
            setPriceTypeOnly(priceLabel, "9", view);
        } else if ("对手价".equals(priceLabel) || "挂单价".equals(priceLabel)
                || "涨停价".equals(priceLabel) || "跌停价".equals(priceLabel)) {
            setPriceText(priceLabel, "0", stockInfo, view);
        }
        // A typed numeric price matches none of the labels above, and this check catches it.
        if (StringUtils.isNumeric(priceLabel)) {
            setPriceText(priceLabel, "0", stockInfo, view);
        }
    }

    /**
     * Updates one side's price view, type code and label. The side is chosen by the clicked view's
     * id, which must be the buy or sell price view.
     */
    private void setPriceText(String priceLabel, String jglb, StockInfo stockInfo, View view) {

        TextView priceView = null;
        StockItemData item = null;
        if (view.getId() == R.id.tv_buy_price) {
            priceView = buyPriceView;
            buyPriceTypeCode = jglb;
            buyPriceLabel = priceLabel;
        } else if (view.getId() == R.id.tv_sell_price) {
            priceView = sellPriceView;
            sellPriceTypeCode = jglb;
            sellPriceLabel = priceLabel;
        }
        if (StringUtils.isNumeric(priceLabel)) {
            priceView.setText(priceLabel);
        } else {
            // The counterparty price for the buy side is the contract's sell price, and for the
            // sell side its buy price; the pending price (挂单价) is the reverse.
            if ("对手价".equals(priceLabel)) {
                if (priceView.getId() == R.id.tv_buy_price) {
                    item = buildPriceItem(stockInfo, stockInfo.sell);
                } else {
                    item = buildPriceItem(stockInfo, stockInfo.buy);
                }
            } else if ("挂单价".equals(priceLabel)) {
                if (priceView.getId() == R.id.tv_buy_price) {
                    item = buildPriceItem(stockInfo, stockInfo.buy);
                } else {
                    item = buildPriceItem(stockInfo, stockInfo.sell);
                }
            } else if ("涨停价".equals(priceLabel)) {
                item = buildPriceItem(stockInfo, stockInfo.upprice);
            } else if ("跌停价".equals(priceLabel)) {
                item = buildPriceItem(stockInfo, stockInfo.downprice);
            }
            priceView.setText(item.stockItem);
            priceView.setTextColor(item.colorId);
        }
    }

    /**
     * 设置价格类型
     */
    private void setPriceTypeOnly(String priceLabel, String jglb, View view) {
        // Shows the label itself as the price in the main text color; the order methods then send
        // price "0" because the text is not numeric.
        TextView priceView = null;
        if (view.getId() == R.id.tv_buy_price) {
            priceView = buyPriceView;
            buyPriceTypeCode = jglb;
            buyPriceLabel = priceLabel;


        } else if (view.getId() == R.id.tv_sell_price) {
            priceView = sellPriceView;
            sellPriceTypeCode = jglb;
            sellPriceLabel = priceLabel;
        }
        priceView.setTextColor(getResources().getColor(R.color.ql_text_main));
        priceView.setText(priceLabel);
    }


    /**
     * Fills a price view and a name view from a label without changing any stored type code or
     * label. A price view id other than buy or sell clears textView.
     */
    public void fillPriceAndName(String priceLabel, StockInfo stockInfo, TextView tv, TextView textView) {
        TextView priceView = null;
        StockItemData item = null;
        if (tv.getId() == R.id.tv_buy_price) {
            priceView = buyPriceView;
        } else if (tv.getId() == R.id.tv_sell_price) {
            priceView = sellPriceView;
        } else {
            textView = null;
        }
        if (StringUtils.isNumeric(priceLabel)) {
            priceView.setText(priceLabel);
            priceView.setTextColor(getResources().getColor(R.color.ql_text_main));
            textView.setText(stockInfo.zqmc_qq);
        } else {
            // Labels other than the four named prices are shown as given, in the main text color.
            int colorId = getResources().getColor(R.color.ql_text_main);
            String priceText = priceLabel;
            if ("对手价".equals(priceLabel)) {
                if (priceView.getId() == R.id.tv_buy_price) {
                    item = buildPriceItem(stockInfo, stockInfo.sell);
                } else {
                    item = buildPriceItem(stockInfo, stockInfo.buy);
                }
            } else if ("挂单价".equals(priceLabel)) {
                if (priceView.getId() == R.id.tv_buy_price) {
                    item = buildPriceItem(stockInfo, stockInfo.buy);
                } else {
                    item = buildPriceItem(stockInfo, stockInfo.sell);
                }
            } else if ("涨停价".equals(priceLabel)) {
                item = buildPriceItem(stockInfo, stockInfo.upprice);
            } else if ("跌停价".equals(priceLabel)) {
                item = buildPriceItem(stockInfo, stockInfo.downprice);
            }
            if (item != null) {
                priceText = item.stockItem;
                colorId = item.colorId;
            }
            textView.setText(stockInfo.zqmc_qq);
            priceView.setText(priceText);
            priceView.setTextColor(colorId);
        }
    }

    /**
     * Builds colored price text for a raw price: markets 1 and 2 are compared against yesterday's
     * close, and all others against ZRJSJ.
     */
    private StockItemData buildPriceItem(StockInfo stockInfo, int price) {
        int refPrice;
        if (stockInfo.market == 1 || stockInfo.market == 2) {
            refPrice = stockInfo.yesterday;
        } else {
            refPrice = stockInfo.ZRJSJ;
        }
        return StringUtils.buildPriceItemByRef(appContext, price, refPrice, stockInfo.priceTimes, stockInfo.priceTimes);
    }


    /**
     * Adds the buy order lines to the confirm dialog using the same contract, type code and split
     * rules as submitBuyOrder, so the preview matches what will be sent.
     */
    private void appendBuyOrderInfo(ArrayList<String> list) {
        if (buyPriceView != null) {
            int typeCode = 0;
            String hashCodeValue = buyPriceTypeCode;
            switch (hashCodeValue.hashCode()) {
                case 48:
                    if (hashCodeValue.equals("0")) {
                        typeCode = 0;
                        break;
                    }

                default:
                    typeCode = -1;
                    break;
            }
            int wtNum = Integer.valueOf(StringUtils.isNumeric(buyCountView.getText().toString()) ? buyCountView.getText().toString() : "0");
            // With an empty contract list, no buy lines are added.
            if (sellStockList.isEmpty()) {
                return;
            }
            StockInfo stockInfo = sellStockList.get(selectedIndex);
            list.add("资金账号: " + app.qqAccountInfo.mBasicInfo.ZJZH);
            // Same 18 to "1", else "19" account mapping as the order methods, parsed as a byte for
            // the account lookup.
            String stockaccount = stockInfo.market == 18 ? "1" : "19";
            list.add(String.format("股东账号: %s",
                    app.qqAccountInfo.getAccount(Byte.parseByte(stockaccount))));
            list.add(String.format("合约代码: %s(%s)", stockInfo.zqdm, stockInfo.zqmc_qq));
            list.add("买卖类型：买入");
            list.add("开平类型：开仓");
            list.add(String.format("价格类型: %s", typeCode != 0 ? "市价" : "限价"));
            list.add("委托价格: " + buyPriceView.getText().toString());
            list.add("委托数量: " + wtNum);
            // Reloads the split sizes so the hint uses the same values the order will use.
            updateDivideNumbers(stockInfo);
            if (typeCode == 0 && app.spUtils.getBooleanWithDefault("dp_is_xj_divide", false)) {
                appendSplitHint(list, wtNum, buyDivideNum);
            } else if (typeCode != 0 && app.spUtils.getBooleanWithDefault("dp_is_sj_divide", false)) {
                appendSplitHint(list, wtNum, sellDivideNum);
            }
        }
    }

    /**
     * Sell counterpart of appendBuyOrderInfo; it uses the contract in buyStockList and the sell
     * views.
     */
    private void appendSellOrderInfo(ArrayList<String> list) {
        if (sellPriceView != null) {
            int typeCode = 0;
            String hashCodeValue = sellPriceTypeCode;
            switch (hashCodeValue.hashCode()) {
                case 48:
                    if (hashCodeValue.equals("0")) {
                        typeCode = 0;
                        break;
                    }

                default:
                    typeCode = -1;
                    break;
            }
            int wtNum = Integer.valueOf(StringUtils.isNumeric(sellCountView.getText().toString()) ? sellCountView.getText().toString() : "0");
            StockInfo stockInfo = buyStockList.get(selectedIndex);
            list.add("资金账号: " + app.qqAccountInfo.mBasicInfo.ZJZH);
            String stockaccount = stockInfo.market == 18 ? "1" : "19";
            list.add(String.format("股东账号: %s",
                    app.qqAccountInfo.getAccount(Byte.parseByte(stockaccount))));
            list.add(String.format("合约代码: %s(%s)", stockInfo.zqdm, stockInfo.zqmc_qq));
            list.add("买卖类型: 卖出");
            list.add("开平类型: 开仓");
            list.add(String.format("价格类型:%s", typeCode != 0 ? "市价" : "限价"));
            list.add("委托价格: " + sellPriceView.getText().toString());
            list.add("委托数量: " + wtNum);
            updateDivideNumbers(stockInfo);
            if (typeCode == 0 && app.spUtils.getBooleanWithDefault("dp_is_xj_divide", false)) {
                appendSplitHint(list, wtNum, buyDivideNum);
            } else if (typeCode != 0 && app.spUtils.getBooleanWithDefault("dp_is_sj_divide", false)) {
                appendSplitHint(list, wtNum, sellDivideNum);
            }
        }
    }


    /**
     * Adds a split description only when the total exceeds the split size, with the same chunk
     * arithmetic as DivideOrderHandler.
     */
    private void appendSplitHint(ArrayList<String> data, int totalAmount, int splitAmount) {
        if (totalAmount > splitAmount) {
            // For 30 by 10, rest is 0 and the line reads 3 orders of 10 each.
            int rest = totalAmount % splitAmount;
            int maxPosition = rest > 0 ? (totalAmount / splitAmount + 1) : ((totalAmount / splitAmount));
            if (rest == 0) {
                data.add("将分成" + (maxPosition) + "笔委托,每笔" + splitAmount + "张");
            } else {
                // For 25 by 10, maxPosition goes from 3 to 2, and the line reads 3 orders: the
                // first 2 with 10 each and the last 1 with 5.
                maxPosition -= 1;
                data.add("将分成" + (maxPosition + 1) + "笔委托,前" + maxPosition + "笔每笔" + splitAmount + "张,最后1笔" + rest + "张");
            }
        }
    }



}
