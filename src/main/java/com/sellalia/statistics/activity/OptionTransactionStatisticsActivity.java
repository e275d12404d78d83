/*
 * Shows option trading statistics: the user picks an option variety and a date entry from two
 * spinners, and the screen requests the matching quote list through the app's mHqNet connection.
 * Replies come back through onMessage, which totals volume, turnover and open interest into three
 * labels and fills a fixed set of rows loaded from the trade config. Picking a day in the calendar
 * popup switches to historical mode, where separate statistics requests answer with StatisticsBean
 * objects instead. The isTodayStatistics flag decides which kind of reply is drawn, so live and
 * historical data never overwrite each other. initParams builds the menu data first, then binds
 * the views and spinners.
 */
package com.sellalia.statistics.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import trade.protocol.QuoteRequests;
import com.sellalia.statistics.adapter.StatisticsSpinnerAdapter;
import com.sellalia.statistics.adapter.TransactionStatisticsAdapter;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockListData;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.statistics.bean.StatisticsBean;
import com.sellalia.statistics.bean.StatisticsItemData;
import com.sellalia.statistics.view.CalendarPopupWindow;
import com.sellalia.statistics.view.StatisticsHorizontalScrollView;
import com.sellalia.statistics.view.StatisticsLinearLayout;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class OptionTransactionStatisticsActivity extends BaseActivity {

    private static final String TAG = OptionTransactionStatisticsActivity.class.getSimpleName();
    private Spinner spinForOptionName;
    private Spinner spinForOptionDate;
    private ListView listView;
    private TextView tvContact, // 成交量
            tvTurnover, // 成交金额
            tvChiCang; // 总持仓

    private TextView tvTitle;
    private ImageView ivClickCalendar;
    private CalendarPopupWindow calendarPopup;
    private TransactionStatisticsAdapter adapter;
    private StatisticsLinearLayout statisticsLinearLayout;
    private StatisticsHorizontalScrollView horizontalScrollView;

    /**
     * 显示设置对话框
     */
    private Dialog dialog;

    /**
     * 当前选中的期权品种
     */
    private TypeTmenu selectedTypeTmenu;

    /**
     * 点击期权合约时的日期
     */
    private String[] dateNameArray;

    /**
     * 期权合约
     */
    private String[] optionName;

    /**
     * Day in yyyyMMdd form, -1 until setQueryDate first runs in initParams; it is handed to the
     * calendar popup as the preselected day.
     */
    private int queryDate = -1;

    /**
     * 显示方式，由设置对话框选择（0 或 1）
     */
    public int displayFormat = 0;

    /**
     * 期权时间
     */
    private List<String[]> selectDateNameArrays = new ArrayList<>();

    /**
     * Rows built once from config in initStatusBar; the same list object is given to the adapter
     * and refilled in place by fillStatistics on every update.
     */
    private List<StatisticsItemData> statisticsItemDatas = new ArrayList<>();

    /**
     * Value taken from selectedTypeTmenu.dateList; sent as request.date and cut down to a month
     * when a calendar day is picked.
     */
    private int selectedTypeTmenuDate;

    /**
     * 当前合约代码
     */
    private String selectedContractCode;

    /**
     * Stays null until the first calendar pick, so before that refreshData only repeats the live
     * request.
     */
    private StatisticsBean currentRequestStatisticsBean;

    /**
     * True in live mode and false after a calendar pick; either spinner selection sets it back to
     * true, and onMessage drops replies meant for the other mode.
     */
    private boolean isTodayStatistics = true;

    /**
     * Latest list handed to showStockList, kept so a newly opened calendar popup can work from it.
     */
    private List<StockInfo> lastStockInfos;

    @Override
    protected void initView() {
    }

    /**
     * Must run after listView is looked up; the adapter shares statisticsItemDatas, so later
     * in-place refills show up through updateItems.
     */
    private void initScreenMetrics() {
        adapter = new TransactionStatisticsAdapter(this, statisticsItemDatas);
        listView.setAdapter(adapter);
    }

    /**
     * Reads the row count from key cn of section opt_市场统计, then keys c1..cn, each a
     * comma-separated line whose tokens 1 to 4 become the type, the two side values and the total.
     * With cn = 3, c1 becomes the header row, c2 a content row and c3 the bottom row; with cn = 1
     * the single row is styled as the header, because i == 0 is tested first; with cn = 0 no rows
     * are made.
     */
    private void initStatusBar() {
        IniFile iniCfg = app.getTradeCfg();
        int c = iniCfg.getInt("opt_市场统计", "cn", 0);
        for (int i = 0; i < c; i++) {
            StatisticsItemData statisticsItemData = new StatisticsItemData();
            String content = iniCfg.getValue("opt_市场统计", "c" + (i + 1), "");
            String type = StringUtils.extractToken(content, 1, ',');
            String totalForRenGou = StringUtils.extractToken(content, 2, ',');
            String totalForRenGu = StringUtils.extractToken(content, 3, ',');
            String total = StringUtils.extractToken(content, 4, ',');

            statisticsItemData.setType(type);
            statisticsItemData.setRenGouValue(totalForRenGou);
            statisticsItemData.setRenGuValue(totalForRenGu);
            statisticsItemData.setAllValue(total);
            if (i == 0) {
                // title
                statisticsItemData.setBgType(ContextCompat.getColor(this, R.color.gray_2));
                statisticsItemData.setBgRenGou(ContextCompat.getColor(this, R.color.ql_txbj_subscribe_bg));
                statisticsItemData.setBgRenGu(ContextCompat.getColor(this, R.color.ql_txbj_put_bg));
                statisticsItemData.setBgAll(ContextCompat.getColor(this, R.color.ql_txbj_zxj));

                // The header's type cell gets transparent text, so only the three column headings
                // are visible.
                statisticsItemData.setTextColorType(ContextCompat.getColor(this, R.color.transparent));
                statisticsItemData.setTextColorRenGou(ContextCompat.getColor(this, R.color.sub_text_white));
                statisticsItemData.setTextColorRenGu(ContextCompat.getColor(this, R.color.sub_text_white));
                statisticsItemData.setTextColorAll(ContextCompat.getColor(this, R.color.sub_text_white));
                statisticsItemData.setHeight(DensityUtils.dp2px(this, 30));

            } else if (i == c - 1) {
                // bottom(认购总额等)
                statisticsItemData.setBgType(ContextCompat.getColor(this, R.color.ql_page_bg));
                statisticsItemData.setBgRenGou(ContextCompat.getColor(this, R.color.ql_txbj_subscribe_filed_bg));
                statisticsItemData.setBgRenGu(ContextCompat.getColor(this, R.color.ql_page_bg));
                statisticsItemData.setBgAll(ContextCompat.getColor(this, R.color.ql_txbj_zxj_default_bg));

                statisticsItemData.setTextColorType(ContextCompat.getColor(this, R.color.ql_text_main));
                // In the last row the two side columns get transparent text, so only the type
                // label and the total column are readable.
                statisticsItemData.setTextColorRenGou(ContextCompat.getColor(this, R.color.transparent));
                statisticsItemData.setTextColorRenGu(ContextCompat.getColor(this, R.color.transparent));
                statisticsItemData.setTextColorAll(ContextCompat.getColor(this, R.color.ql_txbj_subscribe_text));
                statisticsItemData.setHeight(DensityUtils.dp2px(this, 35));

            } else {
                // 内容
                statisticsItemData.setBgType(ContextCompat.getColor(this, R.color.ql_page_bg));
                statisticsItemData.setBgRenGou(ContextCompat.getColor(this, R.color.ql_txbj_subscribe_filed_bg));
                statisticsItemData.setBgRenGu(ContextCompat.getColor(this, R.color.ql_page_bg));
                statisticsItemData.setBgAll(ContextCompat.getColor(this, R.color.ql_txbj_zxj_default_bg));

                statisticsItemData.setTextColorType(ContextCompat.getColor(this, R.color.ql_text_main));
                statisticsItemData.setTextColorRenGou(ContextCompat.getColor(this, R.color.ql_txbj_subscribe_text));
                statisticsItemData.setTextColorRenGu(ContextCompat.getColor(this, R.color.ql_txbj_subscribe_text));
                statisticsItemData.setTextColorAll(ContextCompat.getColor(this, R.color.ql_txbj_subscribe_text));
                statisticsItemData.setHeight(DensityUtils.dp2px(this, 35));
            }
            // Rows are kept in config order, which the adapter shows top to bottom.
            statisticsItemDatas.add(statisticsItemData);
        }
    }


    /**
     * With no menu entries the spinner is bound to an empty array, so no selection ever fires.
     */
    private void setupNameSpinner() {
        if (optionName == null) {
            optionName = new String[]{};
        }

        bindSpinner(optionName, spinForOptionName, new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0,
                                       View arg1, int arg2, long arg3) {
                isTodayStatistics = true;
                // The spinner position indexes both menuList and selectDateNameArrays;
                // initListener filled both in the same loop, so position n refers to the same
                // variety in each.
                selectedTypeTmenu = app.mTMenu.menuList.get(arg2);
                dateNameArray = selectDateNameArrays.get(arg2);
                // Rebinding the date spinner replaces its labels; its listener then picks the date
                // value and sends the request.
                setupDateSpinner();

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }


    /**
     * 请求当前品种的成交统计数据
     */
    private void requestData() {
        // Null when the menu was empty, in which case no request is sent.
        if (selectedTypeTmenu == null) {
            return;
        }
        TypeTmenu request = new TypeTmenu();
        request.market = selectedTypeTmenu.market;
        request.code = selectedTypeTmenu.code;
        // Remembered so a later calendar pick can stamp this contract code onto its request.
        selectedContractCode = selectedTypeTmenu.code;
        request.date = selectedTypeTmenuDate;
        request.startPos = 0;
        request.num = -1;
        // Sends network replies to this activity's handler, so they arrive in onMessage; this is
        // redone on every request, including from onResume.
        QlMobileApp.getInstance().mHqNet.setHandler(handler);
        // 股票品种
        List<Integer> arrays = app.spUtils.getTxbjFieldIds();
        QuoteRequests.requestTypeMenu(QlMobileApp.getInstance().mHqNet, request, arrays, 3, true);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_back:
                    finish();
                    break;

                case R.id.tv_tjSettings:
                    showSettingsDialog();
                    break;

                case R.id.iv_click_calendar:
                    // A new popup is built on each tap, using the latest stock list and the
                    // current queryDate.
                    calendarPopup = new CalendarPopupWindow(OptionTransactionStatisticsActivity.this, findViewById(R.id.rl_title), lastStockInfos, queryDate);
                    calendarPopup.setOnDateSelectedListener(new CalendarPopupWindow.OnDateSelectedListener() {

                        @Override
                        public void onDateSelected(StatisticsBean beanAtFirst) {
                            isTodayStatistics = false;
                            beanAtFirst.code = selectedContractCode;
                            // Drops the last two decimal digits of the selected date value, e.g.
                            // 12345678 becomes 123456; the value needs at least three digits, or
                            // substring or Long.valueOf throws.
                            beanAtFirst.month = Long.valueOf(String.valueOf(selectedTypeTmenuDate).substring(0, String.valueOf(selectedTypeTmenuDate).length() - 2));
                            // Stored before refreshData so the two historical requests go out; the
                            // live request that refreshData also sends is ignored, because
                            // isTodayStatistics is now false.
                            currentRequestStatisticsBean = beanAtFirst;
                            refreshData();
                            statisticsLinearLayout.setMode(statisticsLinearLayout.mode);
                            // Moves the date label to the day the popup returned.
                            setQueryDate((int) beanAtFirst.date);

                        }
                    });
                    calendarPopup.show(findViewById(R.id.rl_title));
                    break;

                default:
                    break;
            }

        }
    };


    /**
     * The dialog is built once and reused, so the radio buttons keep their state between openings;
     * if neither is checked, displayFormat keeps its old value.
     */
    private void showSettingsDialog() {
        if (dialog == null) {
            dialog = new Dialog(this,
                    R.style.dialog_transparent);
            dialog.setContentView(R.layout.trade_statistics_dialog_setting);

            RadioGroup radioGroup = dialog.findViewById(R.id.rgp);
            RadioButton rb1 = dialog.findViewById(R.id.rbtn_1);
            RadioButton rb2 = dialog.findViewById(R.id.rbtn_2);
            TextView confrimTv = dialog.findViewById(R.id.tv_confirm);
            confrimTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (rb1.isChecked()) {
                        displayFormat = 0;
                    } else if (rb2.isChecked()) {
                        displayFormat = 1;
                    }
                    // Requests again so the rows are redrawn in the chosen format when the replies
                    // arrive.
                    refreshData();
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }

    private void initApp() {

        horizontalScrollView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view's tag must hold an Integer, because the cast unboxes it
                // straight into the layout's mode.
                statisticsLinearLayout.setMode((int) v.getTag());
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume sends the live request again with the current variety and date, even while
        // a calendar day is shown.
        requestData();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Sets the layout that the findViewById calls in initParams and initOther search.
        setContentView(R.layout.trade_statistics_transaction_activity);
    }


    /**
     * 给下拉菜单赋值
     */
    private void setupDateSpinner() {
        // Position n maps to selectedTypeTmenu.dateList entry n, because initListener built each
        // label array from that list in the same order.
        bindSpinner(dateNameArray, spinForOptionDate, new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                isTodayStatistics = true;
                selectedTypeTmenuDate = selectedTypeTmenu.dateList.get(arg2);
                requestData();
                // Going back to live mode also moves the date label back to today.
                String todayString = DateUtils.getTodayString();
                setQueryDate(Integer.valueOf(todayString));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    @Override
    protected void initParams() {
        // Must come first, because it builds optionName and selectDateNameArrays, which
        // setupNameSpinner binds a few lines later.
        initListener();
        tvTitle = findViewById(R.id.tv_back);
        listView = findViewById(R.id.listview);
        spinForOptionName = findViewById(R.id.spinner_name);
        spinForOptionDate = findViewById(R.id.spinner_date);

        tvContact = findViewById(R.id.tv_volume);
        tvTurnover = findViewById(R.id.tv_amount);
        tvChiCang = findViewById(R.id.tv_chiCang);
        horizontalScrollView = findViewById(R.id.horizontalScrollView);
        statisticsLinearLayout = findViewById(R.id.statisticsLinearLayout);
        ivClickCalendar = findViewById(R.id.iv_click_calendar);
        // tvDate has to be set before setQueryDate, which writes to it.
        tvDate = findViewById(R.id.tv_date);
        setQueryDate(Integer.valueOf(DateUtils.getTodayString()));
        initStatusBar();
        setupNameSpinner();
        initScreenMetrics();
        initApp();
    }

    @Override
    protected void initOther() {
        findViewById(R.id.tv_tjSettings).setOnClickListener(clickListener);
        ivClickCalendar.setOnClickListener(clickListener);
        tvTitle.setOnClickListener(clickListener);
    }

    @Override
    protected void initListener() {
        // For each menu entry it stores the name and an array of formatted date labels, then
        // selects the first entry and its first date. If menuList is empty, optionName and
        // selectedTypeTmenu stay null; the get(0) on dateList needs the first entry to have at
        // least one date.
        TMenu tMenu = app.mTMenu;
        if (tMenu.menuList.size() > 0) {
            optionName = new String[tMenu.menuList.size()];
            int count = 0;
            for (TypeTmenu typeTmenu : tMenu.menuList) {
                String[] dateNameArray = new String[typeTmenu.dateList.size()];
                int dateCount = 0;
                for (Integer date : typeTmenu.dateList) {
                    // 导入数据
                    dateNameArray[dateCount] = DateUtils.formatYearMonthChinese(date);
                    dateCount++;
                }
                optionName[count] = typeTmenu.name;
                selectDateNameArrays.add(dateNameArray);
                count++;
            }
            selectedTypeTmenu = app.mTMenu.menuList.get(0);
            selectedTypeTmenuDate = selectedTypeTmenu.dateList.get(0);
        }
    }

    @Override
    public void onMessage(Message msg) {
        // Pushed updates (what 101) and finished loads (what 100) both feed showStockList, but
        // only in live mode; the historical statistics replies under what 100 are only used when
        // isTodayStatistics is false.
        switch (msg.what) {
            case 101:
                if (msg.arg1 == 27) {
                    if (msg.arg2 == 145) {
                        if (isTodayStatistics && msg.obj instanceof StockListData) {
                            DebugLog.logError(TAG, "------------>数据推送");
                            StockListData stockListData = (StockListData) msg.obj;
                            // A pushed list is shown only when its pageID is 3; finished loads
                            // below skip this check.
                            if (stockListData.pageID == 3) {
                                showStockList(stockListData.mStockInfos);
                            }
                        }
                    }
                }
                break;
            case 100: // 数据加载完成
                if (msg.arg1 == 27) {
                    if (msg.arg2 == 145 && msg.obj instanceof StockListData) {
                        if (isTodayStatistics) {
                            StockListData stockListData = (StockListData) msg.obj;
                            DebugLog.logError(TAG, "------------>数据加载更新----->" + stockListData.mStockInfos.size());
                            showStockList(stockListData.mStockInfos);
                        }
                    }
                } else if (msg.arg1 == 54) {
                    if (msg.arg2 == 13 && !isTodayStatistics) {
                        if (msg.obj instanceof StatisticsBean) {
                            StatisticsBean statisticsBean = (StatisticsBean) msg.obj;
                            showStatisticsDetail(statisticsBean);
                        }
                    }
                } else if (msg.arg1 == 55) {
                    if (msg.arg2 == 13 && !isTodayStatistics) {
                        if (msg.obj instanceof List) {
                            // Unchecked cast: the elements are taken to be StatisticsBean without
                            // checking each one.
                            List<StatisticsBean> statisticsBeans = (List<StatisticsBean>) msg.obj;
                            showStatisticsList(statisticsBeans);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void showStatisticsList(List<StatisticsBean> statisticsBeans) {
        if (statisticsBeans == null) {
            return;
        }
        statisticsLinearLayout.setRecords(statisticsBeans);
    }

    /**
     * Stores the list even when it is null or empty, but updates the labels and rows only for a
     * non-empty one. Per contract, volume and open interest are divided by its VOLUNIT in float
     * and the amount by 100; e.g. volume 2500 with VOLUNIT 10 adds 250 张.
     */
    private void showStockList(List<StockInfo> stockInfos) {
        lastStockInfos = stockInfos;
        if (stockInfos != null && !stockInfos.isEmpty()) {
            float count = 0; // 成交量
            long amount = 0; // 成交金额
            float sumCC = 0; // cc 持仓量
            for (StockInfo stockInfo : stockInfos) {
                float VOLUNIT = stockInfo.VOLUNIT.shortValue();
                count += stockInfo.volume / VOLUNIT;
                // Added into a long, so any fractional part left by the division by 100 is dropped
                // for each contract, not once at the end.
                amount += stockInfo.amount / 100L;
                sumCC += stockInfo.cc / VOLUNIT;
            }

            tvContact.setText(String.format("成交量 %.0f张", count));
            tvTurnover.setText(String.format("成交金额 %d元", amount));
            tvChiCang.setText(String.format("总持仓 %.0f张", sumCC));

            List<StatisticsItemData> statisticsItemDatas = this.statisticsItemDatas;
            // Passing null for the bean makes fillStatistics work from the stock list;
            // showStatisticsDetail does the opposite.
            StringUtils.fillStatistics(statisticsItemDatas, stockInfos, null, displayFormat);
            adapter.updateItems(statisticsItemDatas);

            statisticsLinearLayout.setStocks(stockInfos);
        }
    }

    private TextView tvDate;

    /**
     * Takes a yyyyMMdd integer and shows it in the form (yyyy.MM.dd).
     */
    void setQueryDate(int queryDate) {
        this.queryDate = queryDate;
        String bindDate = DateUtils.reformatDate(String.valueOf(queryDate), "yyyyMMdd", "yyyy.MM.dd");
        tvDate.setText(String.format("(%s)", bindDate));
    }

    private void showStatisticsDetail(StatisticsBean statisticsBean) {
        if (statisticsBean == null) {
            return;
        }
        // Historical totals come from the bean: volume is upCount plus downCount, turnover is
        // amount plus volume, open interest is the sum of the two sealed counts, each printed with
        // no decimals.
        double count = statisticsBean.upCount + statisticsBean.downCount;
        double amount = statisticsBean.amount + statisticsBean.volume;
        double sumCC = statisticsBean.sealedUpCount+statisticsBean.sealedDownCount;

        tvContact.setText(String.format("成交量 %.0f张", count));
        tvTurnover.setText(String.format("成交金额 %.0f元", amount));
        tvChiCang.setText(String.format("总持仓 %.0f张", sumCC));

        List<StatisticsItemData> statisticsItemDatas = this.statisticsItemDatas;
        StringUtils.fillStatistics(statisticsItemDatas, null, statisticsBean, displayFormat);
        adapter.updateItems(statisticsItemDatas);
    }


    /**
     * 给下拉框赋值
     */
    private void bindSpinner(String[] data, Spinner spin,
                             AdapterView.OnItemSelectedListener listener) {
        // The new adapter is set before the listener; the Spinner normally reports its first
        // selection once laid out, which starts the name, then date, then request chain on launch.
        StatisticsSpinnerAdapter spinnerAdapter = new StatisticsSpinnerAdapter(this, data);
        spin.setSelection(0, true);
        spin.setAdapter(spinnerAdapter);
        spin.setOnItemSelectedListener(listener);
    }


    /**
     * Always repeats the live request; the two historical requests are sent only once a calendar
     * day has been picked.
     */
    private void refreshData() {
        requestData();
        if (currentRequestStatisticsBean != null) {
            QuoteRequests.requestStatistics(QlMobileApp.getInstance().mHqNet, currentRequestStatisticsBean);
            QuoteRequests.requestStatistics2(QlMobileApp.getInstance().mHqNet, currentRequestStatisticsBean);
        }
    }
}
