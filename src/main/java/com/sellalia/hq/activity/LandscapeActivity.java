/*
 * Shows one security's quote in landscape: a quote panel, either an intraday trend chart with
 * trade details or a K-line chart, and a buy/sell depth panel. initView reads the market, code and
 * starting chart position from the launching bundle. initData sets the layout, initParams binds
 * the views, and initListener and initOther wire the tabs and listeners. onResume sends the quote
 * and ex-rights requests, plus either K-line or trend-and-detail requests, all tagged with pageId.
 * Replies come through onEvent, which repacks them into a Message for onMessage; most replies
 * carry a page id and are dropped when it differs from pageId, the rest update stockInfo,
 * klineData, quanXiList and the views. Period codes, chart positions and tab indexes are converted
 * by toKlinePeriod, toPeriodIndex and toTabIndex, and the chosen period is saved as JSON under the
 * k_setingdata preference.
 */
package com.sellalia.hq.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.hq.callback.TrendCallback;
import trade.protocol.QuoteRequests;
import app.cache.TradeStatusText;
import cn.feng.skin.manager.ThemeManager;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.KLineBean;
import com.sellalia.common.bean.KLineData;
import com.sellalia.common.bean.KlineSetingInfor;
import com.sellalia.common.bean.QQDetailBean;
import com.sellalia.common.bean.QQDetailList;
import com.sellalia.common.bean.QQDetailResponse;
import com.sellalia.common.bean.QuanXiBean;
import com.sellalia.common.bean.QuanXiList;
import com.sellalia.common.bean.SingleBuySellInfo;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.common.bean.TrendBean;
import com.sellalia.common.bean.TrendData;
import com.sellalia.common.bean.TrendInfo;
import com.sellalia.common.bean.ZxStockBean;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.hq.presenter.Hq_04_48_104_Presenter;
import com.sellalia.common.view.KLineFrameLayout;
import com.sellalia.common.view.TrendLayout;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StringUtils;
import com.sellalia.utils.BuySellUtils;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.VolumeFormatter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 描述: 横屏界面
 */
public class LandscapeActivity extends BaseActivity implements TrendCallback {
    private static final String TAG = LandscapeActivity.class.getSimpleName();

    /**
     * Protocol period code used in K-line requests and saved settings; 1 by default, and the trend
     * tab sets it to -1. Codes 2, 3 and 12 are sent as code 1 with larger row counts, as
     * requestKLine shows.
     */
    private int period = 1;
    /**
     * Chart position 0..7 from the bundle or the chart's own period picker; -1 means trend mode,
     * which onResume and initListener test with periodId >= 0.
     */
    private int periodId = -1;
    /**
     * Indicator index handed to the K-line view on resume; onTargetClick only stores it.
     */
    private int targetId = 0;

    private byte market;
    private String stockCode;
    private StockInfo stockInfo;
    private TrendData trendData;
    /**
     * Starts empty so the push and ex-rights handlers can fill its bars before any full K-line
     * reply; a full reply replaces the whole object.
     */
    private KLineData klineData = new KLineData();

    private KLineFrameLayout klineView;
    private QuanXiList quanXiList;

    private ListView detailList, buySellList;
    private TextView stockNameText, stockCodeText, nowPriceText, changeText, changeRateText;
    private TextView labelText1, labelText2, labelText3, labelText4, labelText5, labelText6, labelText7, labelText8;
    private TextView valueText1, valueText2, valueText3, valueText4, valueText5, valueText6, valueText7, valueText8;
    private TextView trendTab, dayTab, weekTab, monthTab, yearTab, minuteTab, verticalTab, zxTab;
    private RadioGroup detailRadioGroup;
    private TrendLayout trendLayout;
    private ProgressBar loadingBar;
    private LinearLayout buySellContainer, detailContainer, rightPanel, rightPanelSecond, trendContainer;
    private ScrollView detailScroll;
    private CheckBox timeTransactionBox;
    private FrameLayout contentFrame;

    private KlineSetingInfor klineSetting;
    /**
     * Whether stockCode is on app.mZxStockInfos; set in initListener, flipped by initApp, and it
     * decides the tv_zx label text.
     */
    private boolean inZxStock = false;
    /**
     * Decimals for detail-row prices; stays 2 until a quote reply with what 100 copies
     * data.priceTimes into it.
     */
    private int priceDecimals = 2;
    private int textMainColor;
    private GenericListAdapter<QQDetailResponse> detailAdapter;
    private Hq_04_48_104_Presenter presenter;
    /**
     * Filled in initParams in the order trend, day, week, month, year, minute, so index i matches
     * the tab numbers toTabIndex returns.
     */
    private List<View> tabViews = new ArrayList<>();
    /**
     * True for market 1 or 2; picks the reference close and the volume color in detail rows.
     */
    private boolean isIndexMarket = false;
    /**
     * Tag sent with every request here; replies whose page id differs are ignored so data meant
     * for other screens does not land here.
     */
    int pageId = 102;

    /**
     * Returns Gson's parse of the JSON stored under k_setingdata; every caller sets period and
     * periodPositon on the result and writes it back with saveKlineSetting.
     */
    private KlineSetingInfor initScreenMetrics() {
        PreferenceHelper mSpUtils = PreferenceHelper.getInstance(appContext);
        Gson gson = new Gson();
        return gson.fromJson(mSpUtils.getString2("k_setingdata"), KlineSetingInfor.class);
    }

    /**
     * True only when both config flags are on. It switches detail requests to 50 rows, the depth
     * panel to rightPanelSecond, and detail and depth rows to inflated views instead of list
     * adapters.
     */
    private boolean initStatusBar() {
        return app.mConfigInfo.getShowSeptemberDemand() && app.mConfigInfo.getShowNewFiveAndDetail();
    }

    /*释放掉*/
    private void releaseKLineView() {
        // The null check plus clearing the field means a second call, e.g. from onDestroy after
        // the vertical tab already released it, does nothing.
        if (klineView != null) {
            klineView.release();
            klineView = null;
        }
    }

    private void scrollDetailToBottom() {
        // Posted rather than run at once so the scroll happens after the rows just added to the
        // containers are laid out; fullScroll before layout would use the old content height.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                detailScroll.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    private void requestQuote() {
        // Every request first points the shared network client at this activity's handler so its
        // replies come back here.
        app.mHqNet.setHandler(handler);
        QuoteRequests.requestMarketCodePage(app.mHqNet, market, stockCode, pageId);
    }

    /**
     * 请求成交明细
     */
    private void requestDetailList() {
        app.mHqNet.setHandler(handler);
        QQDetailBean qqDetailBean = new QQDetailBean();
        qqDetailBean.code = stockCode;
        qqDetailBean.market = market;
        // 50 rows for the inflated detail view; 10 for the list layout, whose rows split the frame
        // height between them.
        if (initStatusBar()) {
            qqDetailBean.requestLen = (short) 50;
        } else {
            qqDetailBean.requestLen = (short) 10;
        }
        QuoteRequests.requestQQDetail(app.mHqNet, qqDetailBean, pageId);
    }

    private void requestQuanXi() {
        QuanXiBean quanXiBean = new QuanXiBean();
        quanXiBean.code = stockCode;
        quanXiBean.market = market;
        quanXiBean.type = 1;
        quanXiBean.isReturnLastDate = 1;
        app.mHqNet.setHandler(handler);
        QuoteRequests.requestQuanXi(app.mHqNet, quanXiBean, pageId);
    }

    private void requestKLine() {
        loadingBar.setVisibility(View.VISIBLE);
        KLineBean klineBean = new KLineBean();
        klineBean.code = stockCode;
        klineBean.market = market;
        // Week (2), month (3) and year (12) go out as period 1 with 600, 2500 and 30000 rows; any
        // other code, such as 4 from the first minute option, goes out as its own period with 240
        // rows. Example: period 3 sends period 1 with num 2500.
        if (period == 2 || period == 3 || period == 12) {
            if (period == 2) {
                klineBean.num = 600;
            } else if (period == 3) {
                klineBean.num = 2500;
            } else if (period == 12) {
                klineBean.num = 30000;
            }
            klineBean.period = 1;
        } else {
            klineBean.period = (byte) period;
            klineBean.num = 240;
        }
        app.mHqNet.setHandler(handler);
        QuoteRequests.requestKLine(app.mHqNet, klineBean, pageId);
    }

    private void requestTrend() {
        loadingBar.setVisibility(View.VISIBLE);
        TrendBean trendBean = new TrendBean();
        trendBean.code = stockCode;
        trendBean.market = market;
        trendBean.startTime = 0;
        DebugLog.logInfo(TAG, "zqdm:" + stockCode + ",market:" + market);
        app.mHqNet.setHandler(handler);
        QuoteRequests.requestTrend2(app.mHqNet, trendBean, pageId);
    }

    /**
     * 请求添加或删除自选股
     */
    private void initApp() {
        // Flips watchlist membership locally first, then sends the whole resulting code list; the
        // reply (what 100, arg1 53) hides the loading bar and persists app.mZxStockInfos.
        DebugLog.logDebug(TAG, "是否已加入自选:" + inZxStock);
        loadingBar.setVisibility(View.VISIBLE);
        if (inZxStock == true) {
            inZxStock = false;
            zxTab.setText("加入自选");
            // Removes the first entry with this code; breaking right after remove keeps the
            // for-each iterator from advancing over the changed list, which would throw
            // ConcurrentModificationException.
            for (ZxStockInfo stockInfo : app.mZxStockInfos) {
                if (TextUtils.equals(stockInfo.zqdm, stockCode)) {
                    app.mZxStockInfos.remove(stockInfo);
                    break;
                }
            }
        } else {
            inZxStock = true;
            zxTab.setText("删除自选");
            ZxStockInfo zxStockInfo = new ZxStockInfo();
            zxStockInfo.market = market;
            zxStockInfo.zqdm = stockCode;
            app.mZxStockInfos.add(zxStockInfo);
        }
        app.mHqNet.setHandler(handler);
        ZxStockBean zxStockBean = new ZxStockBean();
        zxStockBean.codeList = app.getZxCodeList();
        // A null or empty code list is sent as an empty string, so removing the last watchlist
        // entry still sends a request.
        if (TextUtils.isEmpty(zxStockBean.codeList)) {
            zxStockBean.codeList = "";
        }
        QuoteRequests.requestZxStock(app.mHqNet, zxStockBean);
    }

    /*释放控件*/
    @Override
    public void onDestroy() {
        // The chart is released before the base class tears down; the presenter is unregistered
        // last, and only if initListener created it.
        releaseKLineView();
        super.onDestroy();
        if (presenter != null) presenter.unregister();
    }

    /**子线程调用主线程处理事件*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(MessageParams mParams) {
        // Repacks the event: params arg1 becomes Message.what and arg3 fills both Message.arg1 and
        // arg2. Only event type 0 with protocol 145, or type 1 with protocol 146, reaches
        // onMessage; other pairs are only logged.
        int eventtype = mParams.getWhat();
        int what = mParams.getArg1();
        int arg1 = mParams.getArg3();
        int protocolType = mParams.getArg2();
        Object obj = mParams.getObj();
        Message message = new Message();
        message.arg1 = arg1;
        message.arg2 = mParams.getArg3();
        message.obj = obj;
        message.what = what;
        DebugLog.logInfo(TAG, "onEvent--->type:" + eventtype + "--->[" + what + "," + arg1 + "]");
        switch (eventtype) {
            case 0: {
                if (protocolType == 145) {
                    onMessage(message);
                }
                break;
            }
            case 1: {
                if (protocolType == 146) {
                    onMessage(message);
                }
                break;
            }
        }
    }

    /*数据恢复刷新*/
    @Override
    protected void onResume() {
        // Each resume re-requests quote and ex-rights; in K-line mode it also restores the chart's
        // indicator and position before fetching bars, otherwise it fetches the trend and trade
        // details.
        super.onResume();
        requestQuote();  //刷新五档和行情
        requestQuanXi();
        if (periodId >= 0) {
            klineView.setTargetId(targetId);
            klineView.setPeriodId(periodId);
            requestKLine();
        } else {
            requestTrend();
            requestDetailList();
        }
    }

    @Override
    protected void initView() {
        // The bundle must hold market and zqdm; periodId defaults to -1 (trend mode) and is turned
        // into a period code, e.g. -1 or 4 give 1, 0 gives 4.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        market = bundle.getByte("market");
        stockCode = bundle.getString("zqdm");
        isIndexMarket = market == 1 || market == 2;
        periodId = bundle.getInt("periodId", -1);
        targetId = bundle.getInt("targetId");
        period = toKlinePeriod(periodId);
    }

    @Override
    protected void initListener() {
        // 选中周期对应的标签:0分时 1日K 2周K 3月K 4年K 5分钟K
        tabViews.get(toTabIndex(periodId)).setSelected(true);
        // Both depth panels start hidden; showRightPanel reveals one when a quote arrives for a
        // security whose zqlb is not 1.
        rightPanel.setVisibility(View.GONE);
        rightPanelSecond.setVisibility(View.GONE);
        // In K-line mode the chart replaces the trend container from the start; trend mode keeps
        // the layout's default visibility.
        if (periodId >= 0) {
            klineView.setVisibility(View.VISIBLE);
            trendContainer.setVisibility(View.GONE);
        }
        // Shows the delete label if the code is already on the watchlist, so the next tv_zx tap
        // removes it.
        for (ZxStockInfo stockInfo : app.mZxStockInfos) {
            if (TextUtils.equals(stockInfo.zqdm, stockCode)) {
                inZxStock = true;
                zxTab.setText("删除自选");
                break;
            }
        }
        // The presenter gets this activity; the trend reply handler calls requestTrend and
        // requestTrendDefault on it, so it must exist before a trend reply arrives.
        presenter = new Hq_04_48_104_Presenter(this, null);
        presenter.register();
    }

    @Override
    protected void initParams() {
        // Binds views from the layout set in initData, so it must run after initData and before
        // initListener and initOther use the fields.
        stockNameText = findViewById(R.id.tv_zqmc);
        stockCodeText = findViewById(R.id.tv_zqdm);
        nowPriceText = findViewById(R.id.tv_nowPrice);
        changeText = findViewById(R.id.tv_zd);
        changeRateText = findViewById(R.id.tv_zf);
        loadingBar = findViewById(R.id.progressBar);
        valueText1 = findViewById(R.id.tv_value1);
        valueText2 = findViewById(R.id.tv_value2);
        valueText3 = findViewById(R.id.tv_value3);
        valueText4 = findViewById(R.id.tv_value4);
        valueText5 = findViewById(R.id.tv_value5);
        valueText6 = findViewById(R.id.tv_value6);
        valueText7 = findViewById(R.id.tv_value7);
        valueText8 = findViewById(R.id.tv_value8);
        labelText1 = findViewById(R.id.tv_name1);
        labelText2 = findViewById(R.id.tv_name2);
        labelText3 = findViewById(R.id.tv_name3);
        labelText4 = findViewById(R.id.tv_name4);
        labelText5 = findViewById(R.id.tv_name5);
        labelText6 = findViewById(R.id.tv_name6);
        labelText7 = findViewById(R.id.tv_name7);
        labelText8 = findViewById(R.id.tv_name8);
        klineView = findViewById(R.id.klineview_land);
        // The chart's own settings control is hidden; periods are chosen with the tabs and the
        // minute dialog here.
        klineView.setSetingInvisible();
        trendTab = findViewById(R.id.tv_trend);
        dayTab = findViewById(R.id.tv_kline_day);
        weekTab = findViewById(R.id.tv_kline_week);
        monthTab = findViewById(R.id.tv_kline_month);
        yearTab = findViewById(R.id.tv_kline_year);
        minuteTab = findViewById(R.id.tv_kline_minute);
        verticalTab = findViewById(R.id.tv_vertical);
        zxTab = findViewById(R.id.tv_zx);
        // Added in tab-number order; highlightTab and toTabIndex both depend on this order.
        tabViews.add(trendTab);
        tabViews.add(dayTab);
        tabViews.add(weekTab);
        tabViews.add(monthTab);
        tabViews.add(yearTab);
        tabViews.add(minuteTab);
        trendLayout = findViewById(R.id.trendView);
        detailRadioGroup = findViewById(R.id.rg_details);
        buySellList = findViewById(R.id.lv_bs);
        detailList = findViewById(R.id.lv_detail);
        buySellContainer = findViewById(R.id.ll_bs);
        detailContainer = findViewById(R.id.ll_detail);
        detailScroll = findViewById(R.id.scroll_detail);
        timeTransactionBox = findViewById(R.id.checkbox_time_transaction);
        rightPanel = findViewById(R.id.ll_rigth);
        rightPanelSecond = findViewById(R.id.ll_rigth1);
        trendContainer = findViewById(R.id.ll_trendView);
        contentFrame = findViewById(R.id.fl_content);
        ((RadioButton) detailRadioGroup.getChildAt(0)).setChecked(true);
        detailRadioGroup.setOnCheckedChangeListener(detailCheckListener);
        // Cached neutral text color used by every row renderer below.
        textMainColor = ThemeManager.getInstance().getColor(R.color.ql_text_main);
        Rect rect = new Rect();
    }

    @Override
    protected void initOther() {
        klineView.setOnPeriodClickListerner(new KLineFrameLayout.OnPeriodClickListener() {
            // 指标切换
            @Override
            public void onTargetClick(int position) {
                // Only stored; onResume applies it to the chart next time.
                targetId = position;
            }

            //设置新的K线周期
            @Override
            public void onPeriodClick(int period1) {
                // The chart's position becomes both periodId and a protocol code, e.g. position 7
                // gives code 12 and tab 4; the matching tab is highlighted, bars are requested and
                // the choice is saved.
                period = toKlinePeriod(period1);
                periodId = period1;
                highlightTab(tabViews.get(toTabIndex(periodId)));
                requestKLine();
                klineSetting = initScreenMetrics();
                klineSetting.period = period;
                klineSetting.periodPositon = periodId;
                saveKlineSetting(klineSetting);
            }
        });
        // Tabs, watchlist, vertical switch and the detail container share one listener that
        // dispatches on view id.
        dayTab.setOnClickListener(tabClickListener);
        weekTab.setOnClickListener(tabClickListener);
        monthTab.setOnClickListener(tabClickListener);
        yearTab.setOnClickListener(tabClickListener);
        minuteTab.setOnClickListener(tabClickListener);
        verticalTab.setOnClickListener(tabClickListener);
        zxTab.setOnClickListener(tabClickListener);
        timeTransactionBox.setOnCheckedChangeListener(timeTransactionListener);
        detailContainer.setOnClickListener(tabClickListener);
        trendTab.setOnClickListener(tabClickListener);
    }


    private void fillDetailList(List<QQDetailResponse> list) {
        // A null or empty list returns before anything is cleared, so the previous rows stay on
        // screen.
        if (list == null || list.size() == 0) return;
        // Entries are cloned because the loop below rewrites time and price in place; the reply's
        // list is not changed.
        List<QQDetailResponse> responseList = new ArrayList<>();
        for (QQDetailResponse qq : list) {
            responseList.add(qq.clone());
        }
        //处理时间和价格显示
        int timeHms = 0;
        int price = 0;
        for (QQDetailResponse qq : responseList) {
            timeHms += qq.timeHms;
            price += qq.price;
            qq.timeHms = timeHms;
            qq.price = price;
        }
        if (initStatusBar()) {
            // The container is cleared before rebuilding so repeated replies do not stack rows.
            detailContainer.removeAllViews();
            if (responseList.size() == 0) return;
            for (int x = 0; x < responseList.size(); x++) {
                final QQDetailResponse qq = responseList.get(x);
                // A null entry ends row building; later entries are not shown.
                if (qq == null) break;
                View view = LayoutInflater.from(this).inflate(R.layout.ql_trend_list_item1, null);
                ItemHolder holder = new ItemHolder();
                RelativeLayout mRlSubLst = view.findViewById(R.id.rl_sub_lst);
                holder.sellText = view.findViewById(R.id.tv_item_sub_sell);
                holder.numText = view.findViewById(R.id.tv_item_sub_num);
                holder.priceText = view.findViewById(R.id.tv_item_sub_dj);
                holder.dividerView = view.findViewById(R.id.divider);
                // Pushed entries show a clock time, others a formatted duration.
                String time = qq.isPush ? DateUtils.formatTimeHms(qq.timeHms) : DateUtils.formatDuration(qq.timeHms);
                holder.sellText.setText(time);
                holder.numText.setText(DecimalUtil.formatFloatScaled((float) (qq.price), priceDecimals, priceDecimals));
                holder.priceText.setText("" + qq.realVol);

                // Volume color: the neutral title color for index markets, otherwise the up color
                // for flag 0, the down color for flag 1 and the main color for any other flag.
                if (isIndexMarket) {
                    holder.priceText.setTextColor(getResources().getColor(R.color.ql_detail_title_text));
                } else {
                    if (qq.flag == 0) {
                        holder.priceText.setTextColor(getResources().getColor(R.color.ql_price_up));
                    } else if (qq.flag == 1) {
                        holder.priceText.setTextColor(getResources().getColor(R.color.ql_price_down));
                    } else {
                        holder.priceText.setTextColor(textMainColor);
                    }
                }

                // Price color compares with the reference close: yesterday for index markets,
                // ZRJSJ otherwise. It reads stockInfo, which the quote replies in onMessage set.
                int yesterday = isIndexMarket ? stockInfo.yesterday : stockInfo.ZRJSJ;
                int color = qq.price > yesterday ? getResources().getColor(R.color.ql_price_up) :
                        qq.price < yesterday ? getResources().getColor(R.color.ql_price_down) : textMainColor;
                holder.numText.setTextColor(color);
                holder.sellText.setTextColor(textMainColor);
                detailContainer.addView(view);
            }
            scrollDetailToBottom();
        } else {
            detailAdapter = new GenericListAdapter<QQDetailResponse>(appContext, R.layout.ql_trend_list_item, responseList) {
                @Override
                public void convert(ViewHolder holder, QQDetailResponse model) {
                    // Rows split the content frame height evenly. Example: frame 600 px and 10
                    // entries give 60, then (int)(59.5) - 2 = 57 px per row.
                    int height = contentFrame.getHeight();
                    double h = 1.0f * height / list.size();
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, (int) (h - 0.5) - 2);
                    holder.getConvertView().setLayoutParams(lp);

                    String time = model.isPush ? DateUtils.formatTimeHms(model.timeHms) : DateUtils.formatDuration(model.timeHms);
                    holder.setText(R.id.tv_item_sub_sell, time);
                    holder.setText(R.id.tv_item_sub_num,
                            DecimalUtil.formatFloatScaled((float) (model.price), priceDecimals, priceDecimals));
                    holder.setText(R.id.tv_item_sub_dj, "" + model.realVol);

                    if (isIndexMarket) {
                        holder.setTextColor(R.id.tv_item_sub_dj, getResources().getColor(R.color.ql_detail_title_text));
                    } else {
                        if (model.flag == 0) {
                            holder.setTextColor(R.id.tv_item_sub_dj, getResources().getColor(R.color.ql_price_up));
                        } else if (model.flag == 1) {
                            holder.setTextColor(R.id.tv_item_sub_dj, getResources().getColor(R.color.ql_price_down));
                        } else {
                            holder.setTextColor(R.id.tv_item_sub_dj, textMainColor);
                        }
                    }

                    int yesterday = isIndexMarket ? stockInfo.yesterday : stockInfo.ZRJSJ;
                    int color = model.price > yesterday ? getResources().getColor(R.color.ql_price_up) :
                            model.price < yesterday ? getResources().getColor(R.color.ql_price_down) : textMainColor;
                    holder.setTextColor(R.id.tv_item_sub_num, color);
                    holder.setTextColor(R.id.tv_item_sub_sell, textMainColor);
                }
            };
            detailList.setAdapter(detailAdapter);
        }
    }

    /**
     * 填充行情面板
     */
    private void updateQuoteView(StockInfo data) {
        stockNameText.setText(data.zqmc_qq);
        stockCodeText.setText(data.zqdm);

        // 昨收
        int yesterday = (data.market == 18 || data.market == 19) ?
                (data.zqlb == 3 || data.zqlb == 4 || data.zqlb == 5) ?
                        data.yesterday : data.ZRJSJ : data.yesterday;

        // The now price is colored against that reference; compareFlag 0 adds the up arrow and -2
        // the down arrow, other values set no drawable here.
        StockItemData nowStockItemData = StringUtils.buildPriceItemByRef(this.appContext, data.now, yesterday, data.priceTimes, data.priceTimes);
        nowPriceText.setText(nowStockItemData.stockItem);
        nowPriceText.setTextColor(nowStockItemData.colorId);
        switch (nowStockItemData.compareFlag) {
            case 0:
                nowPriceText.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.up, 0, 0, 0);
                break;
            case -2:
                nowPriceText.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.down, 0, 0, 0);
                break;
        }

        // Change keeps price decimals and gets a sign; the change rate below uses fixed 2 decimals
        // with a percent sign appended.
        StockItemData zdItemData = StringUtils.buildSignedItem(this.appContext, data.zd, data.priceTimes, data.priceTimes, true);
        changeText.setText(zdItemData.stockItem);
        changeText.setTextColor(zdItemData.colorId);

        StockItemData zfItemData = StringUtils.buildSignedItem(this.appContext, data.zf, 2, 2, true);
        changeRateText.setText(zfItemData.stockItem + "%");
        changeRateText.setTextColor(zfItemData.colorId);
        // Markets 1 and 2 keep the layout's own labels and fill all eight values; the other two
        // branches also relabel all eight slots.
        if (market == 1 || market == 2) {
            StockItemData stockItemData = StringUtils.buildPriceItemByRef(this.appContext, data.high, data.yesterday, data.priceTimes, data.priceTimes);
            valueText1.setText(stockItemData.stockItem);
            valueText1.setTextColor(stockItemData.colorId);

            stockItemData = StringUtils.buildPriceItemByRef(this.appContext, data.low, data.yesterday, data.priceTimes, data.priceTimes);
            valueText2.setText(stockItemData.stockItem);
            valueText2.setTextColor(stockItemData.colorId);

            valueText3.setText(DecimalUtil.formatFloatScaled((float) (data.open), data.priceTimes, data.priceTimes));
            valueText3.setTextColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));

            // When hsl is 0 the percentage is computed from volume and ltgb instead.
            if (data.hsl == 0) {
                valueText4.setText(StringUtils.formatPercent(data.volume, data.ltgb));
            } else {
                valueText4.setText(DecimalUtil.formatFloatScaled((float) data.hsl, data.priceTimes, data.priceTimes) + "%");
            }
            valueText4.setTextColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));

            // Volume is divided by the VOLUNIT short value with integer division.
            valueText5.setText(String.valueOf(data.volume / data.VOLUNIT.shortValue()));
            valueText5.setTextColor(getResources().getColor(R.color.ql_yellow));

            // Amount and the two values after it are scaled with formatLongScaled and then
            // shortened by VolumeFormatter with argument 1.
            valueText6.setText(VolumeFormatter.format(DecimalUtil.formatLongScaled(data.amount, 2, 0), 1));
            valueText6.setTextColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));

            valueText7.setText(VolumeFormatter.format(DecimalUtil.formatLongScaled(data.zsz, 2, 0), 1));

            valueText8.setText(VolumeFormatter.format(DecimalUtil.formatLongScaled(data.ltsz, 2, 0), 1));

            valueText7.setTextColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));
            valueText8.setTextColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));
        } else if (data.zqlb == 3 || data.zqlb == 4 || data.zqlb == 5) {
            // Types 3 to 5 show amount, cc, volume, cc minus zrcc, high, low, open and average;
            // only some of these values get a color here.
            labelText1.setText("金额");
            String amountStr = VolumeFormatter.format(data.amount, 100);
            valueText1.setText(amountStr);

            labelText2.setText("持仓");
            valueText2.setText(String.valueOf(data.cc / data.VOLUNIT.shortValue()));
            valueText2.setTextColor(getResources().getColor(R.color.ql_yellow));

            labelText3.setText("总量");
            String volume = VolumeFormatter.format(data.volume, data.VOLUNIT.shortValue());
            valueText3.setText(volume);
            valueText3.setTextColor(getResources().getColor(R.color.ql_yellow));

            labelText4.setText("仓差");
            // The difference between cc and zrcc, shown unformatted.
            valueText4.setText(String.valueOf(data.cc - data.zrcc));

            labelText5.setText("最高");
            valueText5.setText(DecimalUtil.formatFloatScaled((float) data.high, data.priceTimes, data.priceTimes));

            labelText6.setText("最低");
            nowStockItemData = StringUtils.buildPriceItemByRef(this.appContext, data.low, yesterday, data.priceTimes, data.priceTimes);
            valueText6.setText(nowStockItemData.stockItem);

            // Open is colored against ZRJSJ; average against yesterday with scale arguments 4 and
            // 2.
            StockItemData stockItemData = StringUtils.buildPriceItem(this.appContext, data.open, data.ZRJSJ, data.priceTimes, data.priceTimes);
            labelText7.setText("开盘");
            valueText7.setText(stockItemData.stockItem);
            valueText7.setTextColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));

            StockItemData higgin = StringUtils.buildPriceItem(this.appContext, data.average, data.yesterday, 4, 2);
            labelText8.setText("均价");
            valueText8.setText(higgin.stockItem);
            valueText8.setTextColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));
        } else {  // 期权
            // The remaining types show yb, cc, llPrice, yjl, volume, xsd, inValue and gg; yjl and
            // xsd are colored by their sign.
            labelText1.setText("隐波");
            valueText1.setText(DecimalUtil.formatFloatScaled((float) (data.yb), 2, 2));
            valueText1.setTextColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));

            labelText2.setText("持仓");
            valueText2.setText(String.valueOf(data.cc / data.VOLUNIT.shortValue()));
            valueText2.setTextColor(getResources().getColor(R.color.ql_yellow));

            labelText3.setText("理论");
            valueText3.setText(DecimalUtil.formatFloatScaled((float) (data.llPrice), data.priceTimes, data.priceTimes));
            valueText3.setTextColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));

            labelText4.setText("溢价");
            valueText4.setText(DecimalUtil.formatFloatScaled((float) (data.yjl), 2, 2));
            if (data.yjl > 0) {
                valueText4.setTextColor(getResources().getColor(R.color.ql_price_up));
            } else if (data.yjl < 0) {
                valueText4.setTextColor(getResources().getColor(R.color.ql_price_down));
            } else {
                valueText4.setTextColor(textMainColor);
            }

            labelText5.setText("总量");
            valueText5.setText(String.valueOf(data.volume / data.VOLUNIT.shortValue()));
            valueText5.setTextColor(getResources().getColor(R.color.ql_yellow));

            labelText6.setText("虚实");
            valueText6.setText(DecimalUtil.formatFloatScaled((float) (data.xsd), 2, 2) + "%");
            if (data.xsd > 0) {
                valueText6.setTextColor(getResources().getColor(R.color.ql_price_up));
            } else if (data.xsd < 0) {
                valueText6.setTextColor(getResources().getColor(R.color.ql_price_down));
            } else {
                valueText6.setTextColor(textMainColor);
            }

            labelText7.setText("内在");
            nowStockItemData = StringUtils.buildSignedItem(this.appContext, data.inValue, data.priceTimes, data.priceTimes, false);
            valueText7.setText(nowStockItemData.stockItem);
            valueText7.setTextColor(nowStockItemData.colorId);

            StockItemData higgin = StringUtils.buildSignedItem(this.appContext, data.gg, 4, 3, false);
            labelText8.setText("杠杆");
            valueText8.setText(higgin.stockItem);
            valueText8.setTextColor(higgin.colorId);
        }
    }

    @Override
    public void onTrendError(String errorInfo) {
        // On a failed extra trend request the stored day trend is drawn alone.
        trendLayout.setTrendData(trendData, market);
    }

    private void showRightPanel(StockInfo data) {
        // Nothing is shown for zqlb 1; otherwise one panel, chosen by initStatusBar, is shown and
        // filled.
        if (data.zqlb != 1) {
            if (initStatusBar()) {
                rightPanelSecond.setVisibility(View.VISIBLE);
            } else {
                rightPanel.setVisibility(View.VISIBLE);
            }
            fillBuySellPanel(data);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Must come before initParams, which looks up views in this layout.
        setContentView(R.layout.ql_activity_landscape);
    }

    @Override
    public void onMessage(Message msg) {
        // Dispatches on what (101 or 100) and then on arg1; each branch checks the object's type
        // before casting, so a mismatched payload is ignored.
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 101: {
                switch (msg.arg1) {
                    case 10: {
                        // Quote reply: stored as stockInfo before the views and detail colors read
                        // it, then details are requested again.
                        if (!(msg.obj instanceof StockInfo)) break;
                        StockInfo data = (StockInfo) msg.obj;
                        if (data.pageId == pageId) {
                            BuySellUtils.appendStockSuffix(data);
                            stockInfo = data;
                            updateQuoteView(data);
                            trendLayout.setRealStock(data);
                            showRightPanel(data);
                            requestDetailList();
                        }
                        break;
                    }
                    case 32: {
                        if (!(msg.obj instanceof KLineData)) break;
                        // A pushed K-line update: the cached bars are reloaded from k_linedata
                        // when present, then the last cached bar is replaced by the single pushed
                        // bar. Example: 240 cached bars lose index 239 and gain the pushed bar,
                        // still 240.
                        KLineData klineData = (KLineData) msg.obj;
                        if (klineData.pagerId != pageId) break;
                        Gson gson = new Gson();
                        PreferenceHelper mSpUtils = PreferenceHelper.getInstance(this);
                        KLineData klineDataSp = gson.fromJson(mSpUtils.getString2("k_linedata"), KLineData.class);
                        if (klineDataSp != null) this.klineData.mKLineInfos = klineDataSp.mKLineInfos;
                        DebugLog.logInfo(TAG, "推送获取K线的最后一条数据并更新K线数据,size:" + klineData.mKLineInfos.size());
                        // Pushes with anything other than exactly one bar, or with no cached bars,
                        // change nothing.
                        if (klineData == null || klineData.mKLineInfos.size() != 1) break;
                        if (this.klineData == null) break;
                        if (this.klineData.mKLineInfos.size() <= 0) break;
                        this.klineData.mKLineInfos.remove(this.klineData.mKLineInfos.size() - 1);
                        this.klineData.mKLineInfos.add(klineData.mKLineInfos.get(0));
                        if (klineView == null) break;
                        // The chart takes the bars as JSON together with the latest ex-rights
                        // list.
                        klineView.setKLineData(new Gson().toJson(this.klineData), quanXiList);
                        break;
                    }
                    case 16: {
                        if (!(msg.obj instanceof QuanXiList)) break;
                        // Ex-rights on this branch are stored without a page check and used at the
                        // next chart update.
                        quanXiList = (QuanXiList) msg.obj;
                        break;
                    }
                }
                break;
            }
            case 100: {
                switch (msg.arg1) {
                    case 10: {
                        if (!(msg.obj instanceof StockInfo)) break;
                        StockInfo data = (StockInfo) msg.obj;
                        if (data.pageId == pageId) {
                            BuySellUtils.appendStockSuffix(data);
                            stockInfo = data;
                            updateQuoteView(data);
                            trendLayout.setRealStock(data);
                            showRightPanel(data);
                            klineView.setStockInfo(data);
                            // Only this quote branch also updates the chart's stock info and
                            // priceDecimals.
                            priceDecimals = data.priceTimes;
                            requestDetailList();
                        }
                        break;
                    }
                    case 14: {
                        if (!(msg.obj instanceof QQDetailList)) break;
                        QQDetailList detailList = (QQDetailList) msg.obj;
                        if (detailList.pagerId != pageId) break;
                        // Detail rows are rebuilt only for replies tagged with this page.
                        fillDetailList(detailList.qqDetails);
                        break;
                    }
                    case 32: {
                        if (!(msg.obj instanceof KLineData)) break;
                        if (((KLineData) msg.obj).pagerId != pageId) break;
                        // A full K-line reply replaces klineData and hides the loading bar.
                        klineData = (KLineData) msg.obj;
                        loadingBar.setVisibility(View.GONE);
                        klineView.setKLineData(new Gson().toJson(klineData), quanXiList);
                        break;
                    }
                    case 33: {
                        if (!(msg.obj instanceof TrendData)) break;
                        loadingBar.setVisibility(View.GONE);
                        TrendData integerTrendBean = (TrendData) msg.obj;
                        if (integerTrendBean.pageId != pageId) break;
                        // The after-hours flags come from stockInfo, so a quote reply must have
                        // arrived before the trend reply.
                        boolean isCybData = BuySellUtils.isCybBulletin(stockInfo.market, stockInfo.zqlb);
                        boolean isKcbCybData = BuySellUtils.isKcbCybBulletin(stockInfo.market, stockInfo.zqlb);
                        boolean isKcbAfter = TradeStatusText.isAfterPeriodStart(stockInfo.hqtime, stockInfo.kcbStatus);
                        boolean isCybAfter = TradeStatusText.isAfterPeriodStart(stockInfo.hqtime, stockInfo.cybStatus);
                        TrendBean trendBean = new TrendBean();
                        trendBean.code = stockInfo.zqdm;
                        // The day trend is first drawn on a 241-minute axis.
                        stockInfo.minuteCount = 241;
                        trendLayout.setRealStock(stockInfo);
                        trendLayout.setTrendData(integerTrendBean, market);
                        // When the security qualifies, isShowPHFS is on and either status is past
                        // its start, the day data is kept in trendData, the axis is widened to 266
                        // minutes and extra data is requested through the presenter; onTrend
                        // appends such extra points to trendData.
                        if ((isCybData || isKcbCybData) && QlMobileApp.getInstance().isShowPHFS && (isKcbAfter || isCybAfter)) {
                            // 盘后分时:保存当日分时并请求盘后数据
                            this.trendData = integerTrendBean;
                            stockInfo.minuteCount = 266;
                            trendLayout.setRealStock(stockInfo);
                            if (isCybData) {
                                presenter.requestTrendDefault(trendBean);
                            } else if (isKcbCybData) {
                                presenter.requestTrend(trendBean);
                            }
                        }
                        break;
                    }
                    case 16: {
                        if (!(msg.obj instanceof QuanXiList)) break;
                        if (((QuanXiList) msg.obj).pageId != pageId) break;
                        quanXiList = (QuanXiList) msg.obj;
                        // With a matching page, bars are taken from k_linedata when that key
                        // exists, then the chart is redrawn with the new ex-rights list.
                        if (PreferenceHelper.getInstance(this).containsKey("k_linedata")) {
                            Gson gson = new Gson();
                            PreferenceHelper mSpUtils = PreferenceHelper.getInstance(this);
                            KLineData klineDataSp = gson.fromJson(mSpUtils.getString2("k_linedata"), KLineData.class);
                            this.klineData.mKLineInfos = klineDataSp.mKLineInfos;
                        }
                        this.klineView.setKLineData(new Gson().toJson(this.klineData), quanXiList);
                        break;
                    }
                    case 53: {
                        loadingBar.setVisibility(View.GONE);
                        Gson gson = new Gson();
                        // Watchlist reply: the current list is saved as encrypted JSON under
                        // zx_data.
                        app.spUtils.putEncryptedString("zx_data", gson.toJson(app.mZxStockInfos));
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * 填充买卖盘
     */
    private void fillBuySellPanel(StockInfo data) {
        // With both flags on, depth rows are inflated by showBuySellList using the checkbox state;
        // otherwise a list adapter renders the full list with row 5 as a thin divider.
        if (initStatusBar()) {
            showBuySellList(data, timeTransactionBox.isChecked());
        } else {
            final List<SingleBuySellInfo> list = BuySellUtils.buildBuySellList(appContext, data, false);
            GenericListAdapter<SingleBuySellInfo> adapter = new GenericListAdapter<SingleBuySellInfo>(appContext, R.layout.ql_trend_list_item, list) {
                @Override
                public void convert(ViewHolder holder, SingleBuySellInfo model) {
                    // The divider row is 4 dp; the remaining frame height is split over the other
                    // rows. Example: frame 604 px, 4 px divider, 11 rows give 600 / 10 = 60, then
                    // (int)(59.5) - 2 = 57 px.
                    float h = DensityUtils.dip2px(LandscapeActivity.this, 4.0f);
                    double h1 = (contentFrame.getHeight() - h) * 1.0f / (list.size() - 1);
                    int height = (int) (h1 - 0.5) - 2;
                    if (holder.getPosition() == 5) {
                        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, (int) h);
                        holder.getConvertView().setLayoutParams(lp);
                        holder.setVisible(R.id.divider, true);
                        holder.setVisible(R.id.tv_item_sub_sell, false);
                        holder.setVisible(R.id.tv_item_sub_num, false);
                        holder.setVisible(R.id.tv_item_sub_dj, false);
                    } else {
                        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, height);
                        holder.getConvertView().setLayoutParams(lp);
                        holder.setText(R.id.tv_item_sub_sell, model.key);
                        TextView view = holder.getView(R.id.tv_item_sub_num);
                        // Shows --- when there is no price item; the color is set only when one
                        // exists.
                        view.setText(model.value == null ? "---" : model.value.stockItem);
                        if (model.value != null) {
                            view.setTextColor(model.value.colorId);
                        }
                        // 数量为0时显示占位符，否则显示数量
                        TextView view1 = holder.getView(R.id.tv_item_sub_dj);
                        // value2 must be non-null here; an empty value2 leaves that text view's
                        // content as it was.
                        if (model.value2.equals("0")) {
                            holder.setText(R.id.tv_item_sub_dj, "----");
                            view1.setTextColor(Color.GRAY);
                        } else if (!TextUtils.isEmpty(model.value2)) {
                            holder.setText(R.id.tv_item_sub_dj, model.value2);
                            view1.setTextColor(Color.rgb(200, 152, 53));
                        }

                        holder.setTextColor(R.id.tv_item_sub_sell, textMainColor);
                    }
                }
            };
            buySellList.setAdapter(adapter);
        }
    }

    /**
     * Holds the four views of one inflated row; rows are built anew on each refresh, not recycled.
     */
    class ItemHolder {
        TextView sellText, numText, priceText;
        View dividerView;
    }


    /**
     * Selects the given view and deselects every other tab; a view outside the list leaves all
     * tabs deselected.
     */
    private void highlightTab(View view) {
        for (View item : tabViews) {
            if (item == view) {
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }
        }
    }

    // 保存K线相关的配置到本地
    private void saveKlineSetting(KlineSetingInfor setingInfor) {
        // Writes encrypted JSON under k_setingdata, the key initScreenMetrics reads back with
        // getString2.
        PreferenceHelper mSpUtils = PreferenceHelper.getInstance(appContext);
        Gson gson = new Gson();
        String klineSetting = gson.toJson(setingInfor);
        mSpUtils.putEncryptedString("k_setingdata", klineSetting);
    }

    // 显示K线周期选择对话框
    private void showPeriodDialog(String[] items) {
        // Item i goes through toKlinePeriod, so the 5, 15, 30 and 60 minute entries (0..3) become
        // codes 4, 6, 7 and 5; the chart is shown, the minute tab takes the chosen label and the
        // setting is saved with position i.
        MultiFunctionDialog optionDialog = new MultiFunctionDialog(this);
        optionDialog.setDialogTitle("设置K线周期");
        optionDialog.showList(items, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String content, int position) {
                period = toKlinePeriod(position);
                requestKLine();
                klineView.setPeriodId(position);
                klineView.setVisibility(View.VISIBLE);
                trendContainer.setVisibility(View.GONE);
                minuteTab.setText(content);
                klineSetting = initScreenMetrics();
                klineSetting.period = period;
                klineSetting.periodPositon = position;
                saveKlineSetting(klineSetting);
            }
        });
        optionDialog.show();
    }

    /********
     * 显示买卖五档的方法
     *
     * @param data 股票的基本信息
     * @param checked    复选框是否选中
     */
    private void showBuySellList(StockInfo data, boolean checked) {
        // checked picks the short list from buildSimpleBuySellList with the divider at row 1;
        // unchecked picks the full list with the divider at row 5.
        List<SingleBuySellInfo> list;
        if (checked) {
            list = BuySellUtils.buildSimpleBuySellList(appContext, data, true);
        } else {
            list = BuySellUtils.buildBuySellList(appContext, data, true);
        }

        // The container is cleared first, so a null or empty list leaves it blank.
        buySellContainer.removeAllViews();
        if (list == null || list.size() == 0) return;

        int midPos = checked ? 1 : 5;

        for (int x = 0; x < list.size(); x++) {
            SingleBuySellInfo model = list.get(x);
            if (model == null) break;
            View view = LayoutInflater.from(this).inflate(R.layout.ql_trend_list_item1, null);
            ItemHolder holder = new ItemHolder();
            RelativeLayout mRlSubLst = view.findViewById(R.id.rl_sub_lst);
            holder.sellText = view.findViewById(R.id.tv_item_sub_sell);
            holder.numText = view.findViewById(R.id.tv_item_sub_num);
            holder.priceText = view.findViewById(R.id.tv_item_sub_dj);
            holder.dividerView = view.findViewById(R.id.divider);
            // The divider row shows only its divider; the three text views are removed from
            // layout.
            if (x == midPos) {
                holder.dividerView.setVisibility(View.VISIBLE);
                holder.sellText.setVisibility(View.GONE);
                holder.numText.setVisibility(View.GONE);
                holder.priceText.setVisibility(View.GONE);
            } else {
                holder.sellText.setText(model.key);
                holder.numText.setText(model.value == null ? "---" : model.value.stockItem);
                if (model.value != null) {
                    holder.numText.setTextColor(model.value.colorId);
                }
                // 数量为0时显示占位符，否则显示数量
                if (model.value2.equals("0")) {
                    holder.priceText.setText("----");
                    holder.priceText.setTextColor(Color.GRAY);
                } else if (!TextUtils.isEmpty(model.value2)) {
                    holder.priceText.setText(model.value2);
                    holder.priceText.setTextColor(Color.rgb(200, 152, 53));
                }
                holder.sellText.setTextColor(textMainColor);
            }
            buySellContainer.addView(view);
        }

        // Scrolls after the rows are laid out, using the shared scroll view.
        scrollDetailToBottom();
    }

    @Override
    public void onTrend(final TrendData integerTrendBean) {
        // A null reply changes nothing.
        if (integerTrendBean == null) return;
        // Works on a clone of the stored day list, so trendData keeps only the day points across
        // repeated calls.
        ArrayList<TrendInfo> list = (ArrayList<TrendInfo>) this.trendData.mTrendInfos.clone();
        // With an empty stored list the new points are dropped and an empty trend is drawn.
        if (!list.isEmpty()) {
            // New points continue from the last stored one: start at its hqTimeInt + 5, and each
            // point takes the last point's sjc and advances by it. Example: last hqTimeInt 900,
            // sjc 1 gives new points at 906, 907, 908.
            TrendInfo lastTrend = list.get(list.size() - 1);
            int hqTimeInt = lastTrend.hqTimeInt + 5;
            for (TrendInfo info : integerTrendBean.mTrendInfos) {
                info.sjc = lastTrend.sjc;
                hqTimeInt += info.sjc;
                info.hqTimeInt = hqTimeInt;
                info.hqTime = StringUtils.formatMinutes(hqTimeInt);
                list.add(info);
            }
        }

        // A new TrendData carries the reply's ids with the merged points and is drawn with the
        // current stockInfo.
        TrendData rt = new TrendData();
        rt.pageId = integerTrendBean.pageId;
        rt.zqdm = integerTrendBean.zqdm;
        rt.market = integerTrendBean.market;
        rt.mTrendInfos = list;
        trendLayout.setRealStock(stockInfo);
        trendLayout.setTrendData(rt, market);
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Trend tab: period becomes -1, the chart is hidden and the trend and details are
            // requested; periodId is left unchanged.
            if (v.getId() == R.id.tv_trend) {
                highlightTab(v);
                period = -1;
                klineView.setVisibility(View.GONE);
                trendContainer.setVisibility(View.VISIBLE);
                requestTrend();
                requestDetailList();
            } else if (v.getId() == R.id.tv_kline_day) {
                highlightTab(v);
                period = 1;
                requestKLine();
                klineView.setPeriodId(toPeriodIndex(period));
                klineView.setVisibility(View.VISIBLE);
                trendContainer.setVisibility(View.GONE);
                klineSetting = initScreenMetrics();
                klineSetting.period = period;
                klineSetting.periodPositon = toPeriodIndex(period);
                saveKlineSetting(klineSetting);
            } else if (v.getId() == R.id.tv_kline_week) {
                highlightTab(v);
                period = 2;
                requestKLine();
                klineView.setPeriodId(toPeriodIndex(period));
                klineView.setVisibility(View.VISIBLE);
                trendContainer.setVisibility(View.GONE);
                klineSetting = initScreenMetrics();
                klineSetting.period = period;
                klineSetting.periodPositon = toPeriodIndex(period);
                saveKlineSetting(klineSetting);
            } else if (v.getId() == R.id.tv_kline_month) {
                highlightTab(v);
                period = 3;
                requestKLine();
                klineView.setPeriodId(toPeriodIndex(period));
                klineView.setVisibility(View.VISIBLE);
                trendContainer.setVisibility(View.GONE);
                klineSetting = initScreenMetrics();
                klineSetting.period = period;
                klineSetting.periodPositon = toPeriodIndex(period);
                saveKlineSetting(klineSetting);
            } else if (v.getId() == R.id.tv_kline_year) {
                highlightTab(v);
                period = 12;
                requestKLine();
                klineView.setPeriodId(toPeriodIndex(period));
                klineView.setVisibility(View.VISIBLE);
                trendContainer.setVisibility(View.GONE);
                klineSetting = initScreenMetrics();
                klineSetting.period = period;
                klineSetting.periodPositon = toPeriodIndex(period);
                saveKlineSetting(klineSetting);
            } else if (v.getId() == R.id.tv_kline_minute) {
                // The minute tab only opens the period dialog; the request happens when an item is
                // chosen.
                highlightTab(v);
                String[] mins = {"5分钟", "15分钟", "30分钟", "60分钟"};
                showPeriodDialog(mins);
            } else if (v.getId() == R.id.tv_vertical) {
                // Event delivery stops before finishing and releasing the chart; then portrait
                // orientation is requested.
                unregisterEventBus();
                finish();
                releaseKLineView();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (v.getId() == R.id.tv_zx) {
                initApp();
            } else if (v.getId() == R.id.ll_detail) {
                // Tapping the detail container flips the checkbox, which fires
                // timeTransactionListener.
                timeTransactionBox.setChecked(!timeTransactionBox.isChecked());
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener detailCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Shows exactly one of the depth list and the detail list, by the checked radio id.
            if (checkedId == R.id.rb_buysell) {
                buySellList.setVisibility(View.VISIBLE);
                detailList.setVisibility(View.GONE);
            } else if (checkedId == R.id.rb_detail) {
                buySellList.setVisibility(View.GONE);
                detailList.setVisibility(View.VISIBLE);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener timeTransactionListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Rebuilds the inflated depth rows with the short or full list from the last
            // stockInfo.
            showBuySellList(stockInfo, isChecked);
        }
    };

    /**
     * Chart position to protocol code: 0→4, 1→6, 2→7, 3→5, 5→2, 6→3, 7→12; 4, -1 and any other
     * value give 1.
     */
    private int toKlinePeriod(int klinePeriod) {
        int period = 1;
        switch (klinePeriod) {
            case 0:
                period = 4;
                break;
            case 1:
                period = 6;
                break;
            case 2:
                period = 7;
                break;
            case 3:
                period = 5;
                break;
            case 5:
                period = 2;
                break;
            case 6:
                period = 3;
                break;
            case 7:
                period = 12;
                break;
        }
        return period;
    }

    /**
     * KlineSetingInfor格式的时间转化为0 1 2 3 4 5 6 7***/
    private int toPeriodIndex(int period) {
        int periodId = 0;
        switch (period) {
            case 1: //日线
                periodId = 4;
                break;
            case 2: //周线
                periodId = 5;
                break;
            case 3: //月线
                periodId = 6;
                break;
            case 5:
                periodId = 3;
                break;
            case 6:
                periodId = 1;
                break;
            case 7:
                periodId = 2;
                break;
            case 12:  //年线
                periodId = 7;
                break;
        }
        return periodId;
    }

    /**
     * Chart position to tab index: 0..3 give 5 (minute), 4..7 give 1..4 (day to year), and -1 or
     * any other value gives 0 (trend).
     */
    private int toTabIndex(int klinePeriod) {
        int period = 0;
        switch (klinePeriod) {
            case 0:
            case 1:
            case 2:
            case 3:
                period = 5;
                break;
            case 4:
                period = 1;
                break;
            case 5:
                period = 2;
                break;
            case 6:
                period = 3;
                break;
            case 7:
                period = 4;
                break;
        }
        return period;
    }
}
