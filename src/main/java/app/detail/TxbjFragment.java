/*
 * Shows the option contracts of one underlying as a three-column table: a left and a right
 * horizontally scrollable field grid on either side of a middle list, under a price header for the
 * underlying and a three-tab bar that shows both sides or only one. initAdapter relies on the
 * views that findViews looks up, and onResume then requests the contract list, subscribes to the
 * underlying's quote and starts a one-minute menu poll, while onPause stops the poll and drops
 * pushed lists. Every network reply arrives through handleResultMessage, which either replaces
 * stocks and calls loadData to split them into left, middle and right rows, or updates the header,
 * the expiry dates or the position colours. The three vertical lists follow whichever one the user
 * last dragged. Taps open a contract detail screen, and in the visible_index modes picks in the
 * middle list are reported to listeners as one contract or as a pair.
 */
package app.detail;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sellalia.utils.StringUtils;

import cn.feng.skin.manager.ThemeManager;

import trade.protocol.RecordSet;
import trade.protocol.QuoteRequests;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.StockPolicyAdapter;
import com.sellalia.common.adapter.StockRightAdapter;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.common.bean.StockListData;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.TradePosition;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.view.CustomListView;
import com.sellalia.common.view.DatePickerPopup;
import com.sellalia.common.view.MarketPickerPopup;
import com.sellalia.common.view.TxbjHsclView;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.MarketIconUtils;
import com.sellalia.utils.NumberParser;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StockFieldUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * T型报价股票列表Fragment
 */
public class TxbjFragment extends BaseFragment implements View.OnClickListener, ListView.OnScrollListener {
    private static final String TAG = TxbjFragment.class.getSimpleName();

    //---------start 顶部相关---------
    private TextView titleText;
    private TextView codeText;
    private TextView monthText;
    private LinearLayout entryLayout;

    private TextView priceText;
    private TextView changeText;
    private TextView rangeText;

    private TextView nameText;

    //---------end 顶部相关---------

    //---------start 中间列表---------
    private ScrollView scrollView;

    private LinearLayout contentLayout;

    private ProgressBar progressBar;
    //---------end 中间列表---------

    /**
     * 左右滚动数据相关
     **/
    private LinearLayout leftTitleContainer;
    private LinearLayout rightTitleContainer;

    private TxbjHsclView leftTitleView;
    private TxbjHsclView leftScrollView;
    protected List<TxbjHsclView> leftScrollViews = new ArrayList<>();

    private TxbjHsclView rightTitleView;
    private TxbjHsclView rightScrollView;
    protected List<TxbjHsclView> rightScrollViews = new ArrayList<>();

    private CustomListView leftListView, midListView, rightListView;
    private CustomListView scrollSourceList;
    private StockRightAdapter leftAdapter, rightAdapter;
    private StockPolicyAdapter midAdapter;

    /**
     * Horizontal pixel position that the left grids are scrolled to, so that their columns nearest
     * the middle are in view; updateColumnSizes sets it, and bindScrollViews and the show-panel
     * methods read it.
     */
    private int scrollOffset;// 左右滚动的距离

    //1.如果是进入各自页面的，显示对应的一半的数据
    //2.否则显示一页的数据
    private int visibleIndex = -1;

    /**
     * Middle-list row returned by fillPriceTableLists and passed to both side adapters; when it is
     * -1, scrollToSelected stays at the top.
     */
    private int selectedPosition; // 中间列表中选中行的位置
    private int selectedMonthIndex = 0;// 月份选中

    // 暂停后忽略推送数据
    private boolean paused = false;
    /**
     * Both flags are consumed by the next full list message (what 100, arg1 27), which posts
     * scrollToSelected and clears them; the date picker sets both again.
     */
    private boolean scrollAfterLoad = false; // 加载完成后滚动
    private boolean needsInitialScroll = true; // 首次进入滚动
    private boolean isPushUpdate = false; // 是否是推送更新刷新页面

    /**
     * 个股持仓相关
     **/
    private LinkedHashMap<String, StockItemData> buyItems = new LinkedHashMap<>();
    /**
     * Rebuilt by updatePositions from buyItems and sellItems in those maps' insertion order, which
     * loadData fixes from the order of stocks; stockType 0 goes to buyItems and any other type to
     * sellItems.
     */
    private List<StockItemData> buyList = new ArrayList<>();
    private LinkedHashMap<String, StockItemData> sellItems = new LinkedHashMap<>();
    private List<StockItemData> sellList = new ArrayList<>();


    /**
     * tab切换
     */
    private RadioGroup tabGroup;
    private ImageView tabCursor;
    private TextView downTabText;
    private TextView upTabText;
    /**
     * Its length sets the tab count, each tab's width and the cursor step, and each title's index
     * is also its RadioButton id.
     */
    private String[] tabTitles = {"T型报价", "认购期权", "认沽期权"};
    private int currentTab = 0;
    private int tabWidth;
    private int tabOffset;

    /**
     * Pixel width of one field cell on either side, shared by the header cells and both side
     * adapters.
     */
    private int columnWidth;
    private int columnCount;
    /**
     * Field ids from saved settings; columnCount is their size and sets how many header cells each
     * side gets and how far the left grids are scrolled.
     */
    private List<Integer> columnValues;// 显示的字段列表

    /**
     * Filled in place by StringUtils.fillPriceTableLists on each loadData and handed to the
     * adapters; the same list objects are reused between loads.
     */
    private List<SparseArray<StockItemData>> leftItems = new ArrayList<>();

    private List<SparseArray<StockItemData>> rightItems = new ArrayList<>();
    private List<StockItemData> midItems = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_txbj;
    }

    /**
     * Receives the single contract picked in the middle list, through midClickListener, which is
     * installed only when visible_index is 0 to 5.
     */
    public interface OnStockSelectedListener {
        void onStockSelected(StockInfo stock);
    }

    private OnStockSelectedListener stockListener = null;

    /**
     * Receives the two contracts of a range picked in the middle list, through midPairListener,
     * which is installed only when visible_index is 6 to 13; either contract may be null.
     */
    public interface OnPairSelectedListener {
        void onPairSelected(StockInfo left, StockInfo right);
    }

    private OnPairSelectedListener pairListener = null;

    @Override
    public void initAdapter() {
        DatePickerPopup.setResetAllowed(true);
        if (getActivity().getIntent() != null) {
            // visible_index defaults to -1, which keeps the tab bar and both sides; any value from
            // 0 up hides the tab bar, and the value also decides the middle-list listener in
            // setupAdapters.
            visibleIndex = getActivity().getIntent().getIntExtra("visible_index", -1);
            if (visibleIndex >= 0) {
                rootView.findViewById(R.id.rl_tab).setVisibility(View.GONE);
            }
            // 如果有指定Tab位置,直接显示对应的Tab
            switch (visibleIndex) {
                case 0:
                case 9:
                case 10:
                    // Values 0, 3, 4, 9 and 10 call showLeftPanel, which hides the left grids and
                    // keeps the right ones; 1, 2, 5, 8 and 11 call showRightPanel, which does the
                    // opposite; any other value leaves both sides.
                    showLeftPanel();
                    break;
                case 3:
                case 4:
                    showLeftPanel();
                    break;
                case 1:
                case 8:
                case 11:

                    showRightPanel();
                    break;
                case 2:
                case 5:
                    showRightPanel();
                    break;
                default:
                    break;
            }
        }

        // columnValues must be set before updateColumnSizes and setupAdapters, since both use its
        // size or contents.
        columnValues = app.spUtils.getTxbjFieldIds();
        columnCount = columnValues.size();

        // The extra supplies market, code, name and the expiry list; without it the header stays
        // empty and refreshMenu requests nothing.
        menu = (TypeTmenu) getActivity().getIntent().getSerializableExtra("sub_index");
        if (menu != null) {
            String name = menu.name;
            String code = menu.code;
            if (!TextUtils.isEmpty(name)) name = name.trim();
            if (!TextUtils.isEmpty(code)) code = code.trim();
            titleText.setText(name);
            MarketIconUtils.setDrawableLeft(context, titleText, menu.market);
            codeText.setText(code);
            nameText.setText(menu.name);
        }

        updateColumnSizes();
        // Left headers are added in reverse field order so that the first field ends up next to
        // the middle column, mirroring the right side, which runs in field order: for fields A, B,
        // C the left reads C B A and the right reads A B C.
        for (int i = columnCount - 1; i >= 0; i--) {
            TextView tv = new TextView(context);
            tv.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.MATCH_PARENT));
            tv.setGravity(Gravity.CENTER);
            tv.setText(StockFieldUtils.getFieldName(columnValues.get(i)));
            tv.setTextColor(getResources().getColor(R.color.ql_txbj_subscribe_text));
            tv.setBackgroundColor(getResources().getColor(R.color.ql_txbj_subscribe_filed_bg));
            leftTitleContainer.addView(tv);
        }

        for (int item : columnValues) {
            TextView tv = new TextView(context);
            tv.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.MATCH_PARENT));
            tv.setGravity(Gravity.CENTER);
            tv.setText(StockFieldUtils.getFieldName(item));
            tv.setTextColor(getResources().getColor(R.color.ql_txbj_put_text));
            tv.setBackgroundColor(getResources().getColor(R.color.ql_txbj_put_filed_bg));
            rightTitleContainer.addView(tv);
        }
        //三个列表适配器
        setupAdapters();

        // The adapters are created only after updateColumnSizes, because the side adapters take
        // columnWidth.
        leftListView.setAdapter(leftAdapter);
        midListView.setAdapter(midAdapter);
        rightListView.setAdapter(rightAdapter);

        // A click opens the row's contract from leftStocks or rightStocks with tab index 2, and a
        // long click opens it with 4.
        leftListView.setOnItemClickListener(leftItemClickListener);
        rightListView.setOnItemClickListener(rightItemClickListener);
        leftListView.setOnItemLongClickListener(leftItemLongClickListener);
        rightListView.setOnItemLongClickListener(rightItemLongClickListener);

        // bindScrollViews passes scrollOffset by value at this call, so it has to come after
        // updateColumnSizes.
        bindScrollViews();

        // Uses screenWidth and the tab count, like buildTabs, so the cursor step matches the tab
        // width.
        layoutTabCursor();
    }

    @Override
    public void findViews() {
        rootView.findViewById(R.id.tv_back).setOnClickListener(v -> getActivity().finish());
        scrollView = rootView.findViewById(R.id.scrollView);
        titleText = rootView.findViewById(R.id.tv_title);
        codeText = rootView.findViewById(R.id.tv_code);
        monthText = rootView.findViewById(R.id.tv_month);
        entryLayout = rootView.findViewById(R.id.rl_entry);
        priceText = rootView.findViewById(R.id.tv_nowPrice);
        changeText = rootView.findViewById(R.id.tv_zd);
        rangeText = rootView.findViewById(R.id.tv_fd);
        nameText = rootView.findViewById(R.id.tv_name);

        contentLayout = rootView.findViewById(R.id.ll_content);
        progressBar = rootView.findViewById(R.id.progressBar);

        leftTitleView = rootView.findViewById(R.id.hscl_title_left);
        leftScrollView = rootView.findViewById(R.id.hscl_left);
        // Each side group holds its header view and then its body view; showAllPanels walks both
        // groups with one index, so the two must stay the same size.
        leftScrollViews.add(leftTitleView);
        leftScrollViews.add(leftScrollView);

        rightTitleView = rootView.findViewById(R.id.hscl_title_right);
        rightScrollView = rootView.findViewById(R.id.hscl_right);
        rightScrollViews.add(rightTitleView);
        rightScrollViews.add(rightScrollView);

        leftListView = rootView.findViewById(R.id.lv_left);
        midListView = rootView.findViewById(R.id.lv_mid);
        rightListView = rootView.findViewById(R.id.lv_right);

        // All three lists report to onScroll, which lets only the list last touched drive the
        // others.
        leftListView.setOnScrollListener(this);
        midListView.setOnScrollListener(this);
        rightListView.setOnScrollListener(this);

        leftTitleContainer = rootView.findViewById(R.id.ll_title_left);
        rightTitleContainer = rootView.findViewById(R.id.ll_title_right);

        LinearLayout llMid = rootView.findViewById(R.id.ll_zxj);

        RelativeLayout rlMidP = rootView.findViewById(R.id.ll_mid_group);

        monthText.setOnClickListener(this);

        entryLayout.setOnClickListener(this);
        // The long-press shortcut on the header entry is registered only when the ini value
        // HaveStock/isHave is not 1.
        if (app.getMIniFile().readInt("HaveStock", "isHave", 0) != 1) {
            entryLayout.setOnLongClickListener(entryLongClickListener);
        }

        tabGroup = rootView.findViewById(R.id.rg_qqbd);
        tabCursor = rootView.findViewById(R.id.cursor);
        upTabText = rootView.findViewById(R.id.tv_rgu);
        downTabText = rootView.findViewById(R.id.tv_rgou);
        // buildTabs checks the first tab before the change listener is attached on the next line,
        // so that initial check runs neither the cursor animation nor a panel switch.
        buildTabs();
        tabGroup.setOnCheckedChangeListener(tabCheckListener);
    }

    /**
     * Rebuilds all three lists from stocks: fillPriceTableLists fills the row lists plus
     * leftStocks and rightStocks and returns the row to select. When net value tips are on and the
     * user is logged in to trade, one empty background holder is made per contract code, and a
     * position query is sent whose reply reaches updatePositions. A repeated code replaces its
     * holder but keeps its first place. Any exception is logged and dropped, so adapters updated
     * before it keep the new rows.
     */
    public void loadData() {
        try {
            //数据处理 左右列表 数据绑定
            selectedPosition = StringUtils.fillPriceTableLists(getActivity(), stocks, leftItems,
                    rightItems, midItems, columnValues, leftStocks, rightStocks);

            leftAdapter.setRows(leftItems, selectedPosition);
            rightAdapter.setRows(rightItems, selectedPosition);
            midAdapter.setStockList(midItems);

            midAdapter.setPolicy(visibleIndex, isPushUpdate);
            buyItems.clear();
            sellItems.clear();
            if (app.mConfigInfo.getNetValueTip() && app.isTradeLogin) {
                for (StockInfo info : stocks) {
                    if (info.stockType == 0) {
                        buyItems.put(info.zqdm, new StockItemData());
                    } else {
                        sellItems.put(info.zqdm, new StockItemData());
                    }
                }
                queryStockPosition();
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, "loadTdata--->" + e.toString());
        }
    }

    /**
     * 查询个股持仓
     */
    public void queryStockPosition() {
        // Returns quietly when there is no trade connection; otherwise this fragment's handler is
        // set on it first, so the reply reaches handleResultMessage, where arg1 218 is handled
        // only under what 100.
        if (app.mTradeqqNet == null) {
            return;
        }
        DebugLog.logInfo(TAG, "[146,218] 个股持仓查询");
        app.mTradeqqNet.setHandler(handler);
        TradePosition mTradePosition = new TradePosition();
        mTradePosition.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        mTradePosition.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        app.mTradeqqNet.queryPosition(mTradePosition);
    }

    /**
     * Gives each of the four horizontal views both groups and the current scrollOffset, with true
     * for the two left views and false for the two right ones.
     */
    public void bindScrollViews() {
        leftTitleView.setSyncScrollViews(leftScrollViews, rightScrollViews, scrollOffset, true);
        leftScrollView.setSyncScrollViews(leftScrollViews, rightScrollViews, scrollOffset, true);

        rightTitleView.setSyncScrollViews(leftScrollViews, rightScrollViews, scrollOffset, false);
        rightScrollView.setSyncScrollViews(leftScrollViews, rightScrollViews, scrollOffset, false);

    }

    /**
     * 更新字段列表宽度信息
     */
    private void updateColumnSizes() {
        // Fits four columns into the screen width less 100 dp in portrait and eight in landscape,
        // and scrollOffset is the width of all columns beyond two or four. On a 1080 px portrait
        // screen at density 3 a column is (1080 - 300) / 4 = 195 px, and six fields give an offset
        // of (6 - 2) * 195 = 780 px. Any other orientation leaves both values unchanged.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columnWidth = (screenWidth - DensityUtils.dipToPx(context, 100)) / 8;
            scrollOffset = (columnCount - 4) * columnWidth;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            columnWidth = (screenWidth - DensityUtils.dipToPx(context, 100)) / 4;
            scrollOffset = (columnCount - 2) * columnWidth;
        }
    }

    /**
     * Both side adapters share the field list and column width, with true for the left one.
     * visible_index 0 to 5 install the single-pick listener and 6 to 13 the range listener; any
     * other value, including -1, installs neither.
     */
    private void setupAdapters() {
        leftAdapter = new StockRightAdapter(context, columnValues, columnWidth, true);
        rightAdapter = new StockRightAdapter(context, columnValues, columnWidth, false);
        midAdapter = new StockPolicyAdapter(context);

        switch (visibleIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                midAdapter.setOnSelectListener(midClickListener);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                midAdapter.setOnRangeListener(midPairListener);
                break;
        }
    }

    /**
     * Each button's id is its index, which tabCheckListener uses as the tab number, and each
     * button takes an equal share of the screen width; the transparent button drawable hides the
     * radio circle.
     */
    private void buildTabs() {
        ColorStateList textColor = ThemeManager.getInstance().getColorStateList(R.color.text_main_red_selector);
        for (int i = 0, length = tabTitles.length; i < length; i++) {

            RadioButton button = new RadioButton(context);
            button.setId(i);
            button.setButtonDrawable(android.R.color.transparent);
            button.setGravity(Gravity.CENTER);
            button.setText(tabTitles[i]);
            button.setTextColor(textColor);
            button.setTextSize(16);
            tabGroup.addView(button, screenWidth / length, LinearLayout.LayoutParams.MATCH_PARENT);
        }

        View view = tabGroup.getChildAt(currentTab);
        if (view instanceof RadioButton) {
            ((RadioButton) view).setChecked(true);
        }
    }

    // 滚动到中间列表选中的行
    private void scrollToSelected() {
        try {
            // Starts from the top, then scrolls the outer ScrollView by how far the selected row's
            // screen top lies beyond the ScrollView's height. A row at screen y 2200 in a 1600 px
            // tall ScrollView gives a scroll to 600, and a result of zero or less leaves it at the
            // top.
            scrollView.scrollTo(0, 0);
            if (selectedPosition != -1) {
                //定位选中滚到顶
                if (selectedPosition > midItems.size()) return;
                // getChildAt returns null when the list has no child view at that index, and the
                // ScrollView then stays at the top.
                View selectedView = midListView.getChildAt(selectedPosition);
                if (null != selectedView) {
                    final int[] location = new int[2];
                    selectedView.getLocationOnScreen(location);//得到控件在屏幕中的左上角坐标
                    int calcHeight = scrollView.getMeasuredHeight();
                    int x = location[1] - calcHeight;
                    if (x > 0) {
                        scrollView.scrollTo(0, x);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the quote for the menu's market and code; the reply (arg1 10) updates selectedStock
     * and the header texts. menu is read before any check, so it must be set.
     */
    private void subscribeMenuQuote() {
        byte market = menu.market;
        String code = menu.code;
        if (handler == null) return;
        if (app == null || app.mHqNet == null) return;
        app.mHqNet.setHandler(handler);
        QuoteRequests.requestMarketCode(app.mHqNet, market, code);
    }

    /**
     * At most one timer runs, because startRefreshTimer cancels the old one before creating a new
     * one, and onPause cancels it.
     */
    private Timer refreshTimer;

    /**
     * requestMenuData runs 1 s after the start and then every 60 s, on the timer's own thread and
     * not on the UI thread.
     */
    private void startRefreshTimer() {
        if (refreshTimer != null) refreshTimer.cancel();
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestMenuData();
            }
        }, 1000, 60000);
    }

    /**
     * Sets the shared isForTxbj flag, then asks for the range list of the market stored under
     * market/bd in the ini file; the reply (what 100, arg1 26) may replace the menu's expiry
     * dates.
     */
    private void requestMenuData() {
        DebugLog.logInfo(TAG, "开始请求T型菜单数据");
        app.isForTxbj = true;
        if (handler == null) return;
        if (app == null || app.mHqNet == null) return;
        app.mHqNet.setHandler(handler);
        QuoteRequests.requestRange(app.mHqNet, app.getMIniFile().readInt("market", "bd", 0), 0);
    }

    /**
     * Shows both tab labels and both side groups, then moves the left views to scrollOffset and
     * the right views to 0, so that each side's first field sits next to the middle. The scrolls
     * are posted 5 ms later so that they run after the visibility change has been handled.
     */
    private void showAllPanels() {
        downTabText.setVisibility(View.VISIBLE);
        upTabText.setVisibility(View.VISIBLE);
        for (int x = 0; x < rightScrollViews.size(); x++) {
            rightScrollViews.get(x).setVisibility(View.VISIBLE);
            leftScrollViews.get(x).setVisibility(View.VISIBLE);
            final int index = x;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    leftScrollViews.get(index).smoothScrollTo(scrollOffset, 0);
                    rightScrollViews.get(index).smoothScrollTo(0, 0);
                }
            }, 5);
        }
    }

    /**
     * Hides the left grids and downTabText, and shows the right grids from their start; tab 2 and
     * several visible_index values use it.
     */
    private void showLeftPanel() {
        upTabText.setVisibility(View.VISIBLE);
        downTabText.setVisibility(View.GONE);
        for (int x = 0; x < rightScrollViews.size(); x++) {
            rightScrollViews.get(x).setVisibility(View.VISIBLE);
            leftScrollViews.get(x).setVisibility(View.GONE);
            rightScrollViews.get(x).smoothScrollTo(0, 0);
        }
    }

    /**
     * Hides the right grids and upTabText, and shows the left grids scrolled to scrollOffset,
     * their end nearest the middle; tab 1 and several visible_index values use it.
     */
    private void showRightPanel() {
        upTabText.setVisibility(View.GONE);
        downTabText.setVisibility(View.VISIBLE);
        for (int x = 0; x < rightScrollViews.size(); x++) {
            rightScrollViews.get(x).setVisibility(View.GONE);
            leftScrollViews.get(x).setVisibility(View.VISIBLE);
            leftScrollViews.get(x).smoothScrollTo(scrollOffset, 0);
        }
    }

    // 更新菜单数据
    private void refreshMenu() {
        // Does something only when a menu exists: it requests the contract list with a loading
        // page, shows the selected expiry month, subscribes to the underlying's quote and restarts
        // the poll timer.
        if (menu != null) {
            requestStockList(true);
            monthText.setText(DateUtils.formatMonthChinese(menu.dateList.get(selectedMonthIndex)));
            subscribeMenuQuote();
            startRefreshTimer();
        }
    }

    /**
     * 对Tab游标布局进行精确定位
     */
    private void layoutTabCursor() {
        // A tab is screenWidth divided by the tab count, and the cursor is shifted by half of what
        // is left after 60 dp, which centres a 60 dp span in the first tab. At 1080 px and density
        // 3, tabs are 360 px wide and the offset is (360 - 180) / 2 = 90 px.
        tabWidth = screenWidth / tabTitles.length;
        tabOffset = (tabWidth - DensityUtils.dipToPx(context, 60)) / 2;
        Matrix matrix = new Matrix();
        matrix.postTranslate(tabOffset, 0);
        tabCursor.setImageMatrix(matrix);
    }

    @Override
    public void onClick(View v) {
        // The month label opens the expiry picker. The header entry opens selectedStock in the
        // detail screen with tab index 2, and does nothing until a quote has set selectedStock.
        switch (v.getId()) {
            case R.id.tv_month:
                showDatePopup();
                break;
            case R.id.rl_entry://选中的合约
                if (selectedStock == null) return;
                openStockDetail(false, 2, selectedStock);
                break;
            default:
                break;
        }
    }

    private void showDatePopup() {
        // 到期日选择
        if (menu == null || menu.dateList == null || menu.dateList.size() == 0) {
            return;
        }
        // The picker is reset before it is fetched, and its current item is preselected with the
        // selected expiry as year and month, followed in brackets by the day count between that
        // date and today.
        DatePickerPopup.reset();
        DatePickerPopup pickerPopup = DatePickerPopup.getInstance(getContext(), menu, "请选择月份");
        pickerPopup.selectItem(DateUtils.formatYearMonthChinese(menu.dateList.get(selectedMonthIndex))
                + "("
                + DateUtils.daysBetween(String.valueOf(menu.dateList.get(selectedMonthIndex)), DateUtils.getTodayString())
                + "天" + ")");
        // On a pick, the middle selection is cleared, the new month is requested with the spinner
        // shown, and both scroll flags are set, so the next full list scrolls to the selected row
        // and reveals the content.
        pickerPopup.setListener(index -> {
            if (midAdapter != null) midAdapter.clearSelection();
            selectedMonthIndex = index;
            monthText.setText(DateUtils.formatMonthChinese(menu.dateList.get(selectedMonthIndex)));
            // 标识主动选择日期完成后需要滚动中间列表至初始位置
            scrollAfterLoad = true;
            needsInitialScroll = true;
            progressBar.setVisibility(View.VISIBLE);
            requestStockList(true);
            MarketPickerPopup.setCanReset(true);
        });
        pickerPopup.setOnDismissListener(() -> {
            setWindowDimmed(false);
        });
        // The window is set to 70 % opacity while the popup is open, and the dismiss listener
        // restores it.
        setWindowDimmed(true);
        pickerPopup.show(tabGroup);
    }

    /**
     * Clears the shared app.mStockInfos, then requests the contracts for the menu's market and
     * code at the selected expiry with the configured field ids; the list comes back as arg1 27.
     * selectedMonthIndex must be a valid index into menu.dateList.
     */
    private void requestStockList(boolean showLoadingPage) {
        app.mStockInfos.clear();
        TypeTmenu typeTmenu = new TypeTmenu();
        typeTmenu.market = menu.market;
        typeTmenu.code = menu.code;
        typeTmenu.date = menu.dateList.get(selectedMonthIndex);
        typeTmenu.startPos = 0;
        typeTmenu.num = -1;
        if (handler == null) return;
        if (app == null || app.mHqNet == null) return;
        app.mHqNet.setHandler(handler);
        QuoteRequests.requestTypeMenu(app.mHqNet, typeTmenu, columnValues, showLoadingPage);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused is set, both list handlers in handleResultMessage return before touching
        // stocks; onResume clears it.
        paused = true;
        if (refreshTimer != null) refreshTimer.cancel();
        DebugLog.logInfo(TAG, "onPause:取消[145,27]推送");
        requestStockList(false);// 取消批量推送
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment is not refreshed here; otherwise the list request, quote subscription
        // and poll timer all start again.
        paused = false;
        if (!isHidden()) {
            refreshMenu();
        }
    }

    /**
     * 滚动监听
     */
    @Override
    public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
        // Only the list the user last started dragging, set in onScrollStateChanged, drives the
        // others, so the onScroll calls caused by moving the follower lists return here and do not
        // feed back.
        if (arg0 != scrollSourceList) return;
        // The other two lists get the same first visible position and the same top offset of its
        // first child, which keeps the rows level; if the first row is scrolled 40 px up, topEdge
        // is -40 for both.
        int index = scrollSourceList.getFirstVisiblePosition();
        int topEdge = 0;
        if (scrollSourceList.getChildAt(0) != null) {
            topEdge = scrollSourceList.getChildAt(0).getTop();
        }
        if (arg0 == leftListView) {
            midListView.setSelectionFromTop(index, topEdge);
            rightListView.setSelectionFromTop(index, topEdge);
        }
        if (arg0 == midListView) {
            leftListView.setSelectionFromTop(index, topEdge);
            rightListView.setSelectionFromTop(index, topEdge);
        }
        if (arg0 == rightListView) {
            // On API 17 the update from the right list is posted to the handler instead of being
            // applied inside the callback; other versions apply it at once.
            if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                int finalTopEdge = topEdge;
                handler.post(() -> {
                    leftListView.setSelectionFromTop(index, finalTopEdge);
                    midListView.setSelectionFromTop(index, finalTopEdge);
                });
            } else {
                leftListView.setSelectionFromTop(index, topEdge);
                midListView.setSelectionFromTop(index, topEdge);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a touch drag changes the source list; fling and idle states keep the list that was
        // dragged.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            scrollSourceList = (CustomListView) view;
        }
    }

    /**
     * The row position indexes leftStocks; an index past its end is caught and logged, and nothing
     * opens.
     */
    AdapterView.OnItemClickListener leftItemClickListener = (parent, view, position, id) -> {
        try {
            if (parent.getAdapter() instanceof StockRightAdapter) {
                openStockDetail(true, 2, this.leftStocks.get(position));
            }
        } catch (Exception e) {
            DebugLog.logDebug(TAG, "onItemClick: 索引越界异常" + e.getLocalizedMessage());
        }
    };
    AdapterView.OnItemClickListener rightItemClickListener = (parent, view, position, id) -> {
        try {
            if (parent.getAdapter() instanceof StockRightAdapter) {
                openStockDetail(true, 2, this.rightStocks.get(position));
            }
        } catch (Exception e) {
            DebugLog.logDebug(TAG, "onItemClick: 索引越界异常" + e.getLocalizedMessage());
        }
    };
    /**
     * A long press opens the same contract with tab index 4 and returns true, so no click follows
     * it.
     */
    AdapterView.OnItemLongClickListener leftItemLongClickListener = (parent, view, position, id) -> {
        try {
            if (parent.getAdapter() instanceof StockRightAdapter) {
                openStockDetail(true, 4, this.leftStocks.get(position));
            }
        } catch (Exception e) {
            DebugLog.logDebug(TAG, "onItemClick: 索引越界异常" + e.getLocalizedMessage());
        }
        return true;
    };
    AdapterView.OnItemLongClickListener rightItemLongClickListener = (parent, view, position, id) -> {
        try {
            if (parent.getAdapter() instanceof StockRightAdapter) {
                openStockDetail(true, 4, this.rightStocks.get(position));
            }
        } catch (Exception e) {
            DebugLog.logDebug(TAG, "onItemClick: 索引越界异常" + e.getLocalizedMessage());
        }
        return true;
    };

    /**
     * Holds the latest contract list and is replaced as a whole by each list message;
     * midClickListener and midPairListener read it as two entries per middle-list row.
     */
    public CopyOnWriteArrayList<StockInfo> stocks = new CopyOnWriteArrayList<>();
    /**
     * Filled by fillPriceTableLists and indexed by row position in the item click listeners.
     */
    public List<StockInfo> leftStocks = new ArrayList<>();
    public List<StockInfo> rightStocks = new ArrayList<>();

    /**
     * Maps a middle-list row to one contract: modes 0, 3 and 4 take the odd entry index * 2 + 1,
     * and modes 1, 2 and 5 take the even entry index * 2. For row 3 in mode 0 that is
     * stocks.get(7). Any other mode leaves stock null, and nothing is reported.
     */
    StockPolicyAdapter.OnLeftChangeListener midClickListener = index -> {
        StockInfo stock = null;
        DebugLog.logInfo(TAG, "策略index=" + index);

        switch (visibleIndex) {
            case 0:
                stock = stocks.get(index * 2 + 1);
                break;
            case 1:
            case 2:
                stock = stocks.get(index * 2);
                break;
            case 3:
            case 4:
                stock = stocks.get(index * 2 + 1);
                break;
            case 5:
                stock = stocks.get(index * 2);
                break;
            default:
                break;
        }
        if (stockListener != null && stock != null) {
            stockListener.onStockSelected(stock);
        }
    };


    /**
     * Maps a picked pair of middle-list rows to two contracts. Modes 6, 7, 12 and 13 take the even
     * entry of the first row and the odd entry of the second, modes 8 and 11 take the even entry
     * of both, and modes 9 and 10 take the odd entry of both. For rows 2 and 5 in mode 6 that
     * gives stocks 4 and 11. In any other mode both stay null, yet the listener is still called;
     * an index error is logged.
     */
    StockPolicyAdapter.OnRangeChangeListener midPairListener = (left, right) -> {
        try {
            StockInfo stockLeft = null, stockRight = null;
            switch (visibleIndex) {
                case 6:
                case 7:
                    stockLeft = stocks.get(left * 2);//左边
                    stockRight = stocks.get(right * 2 + 1);//右边
                    break;
                case 8:
                case 11:
                    stockLeft = stocks.get(left * 2);//左边
                    stockRight = stocks.get(right * 2);//左边
                    break;
                case 9:
                case 10:
                    stockLeft = stocks.get(left * 2 + 1);//右边
                    stockRight = stocks.get(right * 2 + 1);//右边
                    break;
                case 12:
                case 13:
                    stockLeft = stocks.get(left * 2);//左边
                    stockRight = stocks.get(right * 2 + 1);//右边
                    break;
                default:
                    break;
            }
            if (pairListener != null) {
                pairListener.onPairSelected(stockLeft, stockRight);
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, e.toString());
        }
    };

    /**
     * 打开合约详情
     */
    private void openStockDetail(boolean isforcus, int tabIndex, StockInfo stock) {
        // A null contract or an empty code shows a message dialog. Otherwise the contract is saved
        // as Gson JSON under the encrypted preference key hyinfo, and SubMainActivity is started
        // with sub_index set to tabIndex. With isforcus the saved record also carries hytype, C
        // for stockType 0 and P for any other type; without it hytype is left unset.
        if (stock == null || StringUtils.isEmpty(stock.zqdm)) {
            showMessageDialog("无合约信息");
            return;
        }
        if (isforcus) {
            ZxStockInfo info = new ZxStockInfo();
            info.name = stock.zqmc_qq;
            info.market = stock.market;
            info.zqdm = stock.zqdm;
            info.hytype = stock.stockType == 0 ? "C" : "P";//0:认购 1:认沽
            info.priceTimes = stock.priceTimes;

            PreferenceHelper.getInstance(context).putEncryptedString("hyinfo", new Gson().toJson(info));
            Intent intent = new Intent(context, SubMainActivity.class);
            intent.putExtra("sub_index", tabIndex);
            startActivity(intent);
        } else {
            ZxStockInfo info = new ZxStockInfo();
            info.name = stock.zqmc_qq;
            info.market = stock.market;
            info.zqdm = stock.zqdm;
            info.priceTimes = stock.priceTimes;

            PreferenceHelper.getInstance(context).putEncryptedString("hyinfo", new Gson().toJson(info));
            Intent intent = new Intent(getActivity(), SubMainActivity.class);
            intent.putExtra("sub_index", tabIndex);
            startActivity(intent);
        }
    }

    /**
     * A long press on the header entry opens selectedStock with tab index 4; findViews registers
     * it only under the HaveStock check.
     */
    private View.OnLongClickListener entryLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (selectedStock != null) {
                openStockDetail(false, 4, selectedStock);
            }
            // Returning true consumes the long press.
            return true;
        }
    };

    /**
     * Last underlying quote from an arg1 10 message; it stays null until one arrives, and until
     * then the header entry ignores clicks and long presses.
     */
    private StockInfo selectedStock;


    public void setOnStockSelectedListener(OnStockSelectedListener listener) {
        stockListener = listener;
    }

    public void setOnPairSelectedListener(OnPairSelectedListener listener) {
        pairListener = listener;
    }

    /**
     * Set from the sub_index intent extra; its dateList is changed in place when a menu reply
     * brings a different first expiry.
     */
    private TypeTmenu menu;
    private RadioGroup.OnCheckedChangeListener tabCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checked) {
            // Slides the cursor tabWidth px per tab step, from the old tab to the new one, and
            // fillAfter keeps it at the end; from tab 0 to tab 2 with 360 px tabs it moves from 0
            // to 720 px. currentTab is updated only afterwards, because the start position needs
            // the old value.
            TranslateAnimation anim = new TranslateAnimation(tabWidth * currentTab, tabWidth
                    * checked, 0, 0);

            anim.setFillAfter(true);
            anim.setDuration(300);
            tabCursor.startAnimation(anim);
            currentTab = checked;
            // Tab 0 shows both sides, tab 1 only the left grids and tab 2 only the right grids.
            switch (currentTab) {
                case 0:
                    showAllPanels();
                    break;
                case 2:
                    showLeftPanel();
                    break;
                case 1:
                    showRightPanel();
                    break;
            }
        }
    };

    @Override
    public void handleResultMessage(Message msg) {
        // what 101 and what 100 both deliver quotes (arg1 10) and contract lists (arg1 27); only
        // what 100 also handles menu updates (26), position replies (218) and the scrolling after
        // the first load or after a month pick.
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 101:
                // A quote replaces selectedStock and refreshes the header price, change and
                // change-rate texts.
                if (msg.arg1 == 10) {// 个股报价
                    if (msg.obj instanceof StockInfo) {
                        selectedStock = (StockInfo) msg.obj;
                        updateMidData(selectedStock);
                    }
                } else if (msg.arg1 == 27) {//个股推送
                    if (paused) return;
                    if (msg.obj instanceof StockListData) {
                        // A list under 101 is marked as a push before loadData rebuilds the table,
                        // and it triggers no scrolling.
                        isPushUpdate = true;
                        StockListData data = (StockListData) msg.obj;
                        stocks.clear();
                        stocks.addAll(data.mStockInfos);
                        loadData();
                    }
                }
                break;
            case 100:
                if (msg.arg1 == 10) {// 个股报价
                    if (msg.obj instanceof StockInfo) {
                        selectedStock = (StockInfo) msg.obj;
                        updateMidData(selectedStock);
                    }
                } else if (msg.arg1 == 26) {// 菜单更新
                    if (msg.obj instanceof TMenu) {
                        TMenu rangeMenu = (TMenu) msg.obj;
                        for (TypeTmenu temp : rangeMenu.menuList) {
                            // Only the entry whose code matches the current menu is considered.
                            // Expiry dates are compared by their first element only. When that
                            // differs, the whole date list is replaced, and `selectedMonthIndex`
                            // keeps its old value unless it no longer fits the new list.
                            if (!TextUtils.equals(temp.code, menu.code)) continue;
                            String BeforeT = "" + String.valueOf(menu.dateList.get(0));
                            String AfterT = "" + String.valueOf(temp.dateList.get(0));
                            if (!TextUtils.equals(BeforeT, AfterT)) {
                                menu.dateList.clear();
                                menu.dateList.addAll(temp.dateList);
                                if (selectedMonthIndex >= menu.dateList.size()) selectedMonthIndex = 0;
                                monthText.setText(DateUtils.formatMonthChinese(menu.dateList.get(selectedMonthIndex)));
                                DebugLog.logError("===T型报价到期日更新");
                            }
                            break;
                        }
                    }
                } else if (msg.arg1 == 27) {//个股推送
                    if (paused) return;
                    if (msg.obj instanceof StockListData) {
                        isPushUpdate = false;
                        StockListData data = (StockListData) msg.obj;
                        stocks.clear();
                        stocks.addAll(data.mStockInfos);
                        loadData();

                        // On the first list after entering, the left header view is scrolled to
                        // its right end.
                        if (needsInitialScroll) {
                            leftTitleView.fullScroll(View.FOCUS_RIGHT);
                        }
                        //返回之前的 滚动
                        if (scrollAfterLoad) {
                            // Posted to the ScrollView's queue so that scrollToSelected runs after
                            // this message has refilled the adapters.
                            scrollView.post(TxbjFragment.this::scrollToSelected);// 滚动
                            scrollAfterLoad = false;
                        }
                        // 首次进入滚动
                        if (needsInitialScroll) {
                            scrollView.post(TxbjFragment.this::scrollToSelected);// 滚动
                            needsInitialScroll = false;
                            // Message 1234 arrives 400 ms later and swaps the progress bar for the
                            // content layout.
                            handler.sendEmptyMessageDelayed(1234, 400);
                        }
                    }
                }
                // Checked apart from the arg1 chain above, so a position reply is handled only
                // under what 100.
                if (msg.arg1 == 218) {// 个股持仓查询
                    if (msg.obj instanceof RecordSet) {
                        RecordSet qResultRight = (RecordSet) msg.obj;
                        updatePositions(qResultRight);
                    }
                }
                break;
            case 1234:
                contentLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;
        }
    }

    public void updatePositions(RecordSet qResultRight) {
        // Colours each contract's middle-row background from the available quantities in the
        // position reply. Type 0 rows go into mapLeft and type 1 rows into mapRight, keyed by
        // code, and a later row replaces an earlier one with the same code. For each row, a is the
        // type 1 quantity and b the type 0 quantity for its code; a - b of 0 gives gray, below 0
        // red and above 0 green, so a = 5 and b = 3 give bg_fall_green. The holder comes from
        // sellItems when the name contains 沽, otherwise from buyItems when it contains 购; codes
        // without a holder are skipped.
        buyList.clear();
        sellList.clear();
        int count = qResultRight.getRowCount();
        Map<String, PositionInfo> mapRight = new HashMap<>();
        Map<String, PositionInfo> mapLeft = new HashMap<>();
        List<PositionInfo> infoList = new ArrayList<>();
        PositionInfo berfor = null;
        PositionInfo after = null;
        for (int i = 0; i < count; i++) {
            qResultRight.moveToRow(i);
            PositionInfo info = new PositionInfo();
            // Name, code, type and available quantity are read from fixed column positions of the
            // result set.
            info.hyName = qResultRight.getString(22);
            info.hydm = qResultRight.getString(20);
            info.type = qResultRight.getInt(26);
            info.kysl = qResultRight.getString(31);
            if (info.type == 0) {
                mapLeft.put(info.hydm, info);
            } else if (info.type == 1) {
                mapRight.put(info.hydm, info);
            }
            infoList.add(info);
        }
        for (PositionInfo positionInfo : infoList) {
            int a = 0, b = 0;
            berfor = mapRight.get(positionInfo.hydm);
            after = mapLeft.get(positionInfo.hydm);
            StockItemData itemData = null;
            if (berfor != null) {
                a = NumberParser.parseIntSafe(berfor.kysl);
            }
            if (after != null) {
                b = NumberParser.parseIntSafe(after.kysl);
            }
            int color = 0xFFFFFFFF;
            // 按两类持仓可用数量之差决定背景色
            if (berfor != null || after != null) {
                int diff = a - b;
                if (diff == 0) {
                    color = getResources().getColor(R.color.gray_2);
                } else if (diff < 0) {
                    color = getResources().getColor(R.color.bg_rise_red);
                } else if (diff > 0) {
                    color = getResources().getColor(R.color.bg_fall_green);
                }
                if (positionInfo.hyName.contains("沽")) {
                    itemData = sellItems.get(positionInfo.hydm);
                } else if (positionInfo.hyName.contains("购")) {
                    itemData = buyItems.get(positionInfo.hydm);
                }
                if (itemData != null) {
                    itemData.bgColorId = color;
                }
            }
            // Removing the code from both maps means later rows with the same code find nothing,
            // so the colour set by the first row stays.
            mapRight.remove(positionInfo.hydm);
            mapLeft.remove(positionInfo.hydm);
        }
        // The lists follow the holders' insertion order from loadData, not the order of the reply.
        for (Map.Entry<String, StockItemData> en : buyItems.entrySet()) {
            buyList.add(en.getValue());
        }
        for (Map.Entry<String, StockItemData> en : sellItems.entrySet()) {
            sellList.add(en.getValue());
        }

        // Each colour list reaches the middle adapter only while its side's body grid is visible:
        // the buy list as the lower list when the left grid shows, and the sell list as the upper
        // list when the right grid shows; otherwise null is passed.
        if (leftScrollView.getVisibility() == View.VISIBLE) {
            midAdapter.setLowerBgList(buyList);
        } else {
            midAdapter.setLowerBgList(null);
        }
        if (rightScrollView.getVisibility() == View.VISIBLE) {
            midAdapter.setUpperBgList(sellList);
        } else {
            midAdapter.setUpperBgList(null);
        }
    }

    @Override
    public void onAppEvent(com.sellalia.common.app.StatusEvent event) {
        super.onAppEvent(event);
        // Event type 4 with no data re-runs onResume, which refreshes the menu when the fragment
        // is not hidden.
        if (event.getType() == 4 && event.getData() == null) {
            onResume();
        }
    }

    private void updateMidData(StockInfo stockInfo) {
        // Price and change use the quote's priceTimes for both format arguments, the price being
        // built against yesterday's close, while the change rate uses 2 and gets a % sign. An
        // exception is logged and leaves the texts partly updated.
        try {
            StockItemData newPrice = StringUtils.buildPriceItemByRef(context, stockInfo.now, stockInfo.yesterday, stockInfo.priceTimes, stockInfo.priceTimes);
            priceText.setText(newPrice.stockItem);
            priceText.setTextColor(newPrice.colorId);

            StockItemData updown = StringUtils.buildSignedItem(context, stockInfo.zd, stockInfo.priceTimes, stockInfo.priceTimes, true);
            changeText.setText(updown.stockItem);
            changeText.setTextColor(updown.colorId);

            StockItemData deprice = StringUtils.buildSignedItem(context, stockInfo.zf, 2, 2, true);
            rangeText.setText(deprice.stockItem + "%");
            rangeText.setTextColor(deprice.colorId);
        } catch (Exception e) {
            DebugLog.logError(TAG, "loadMidData--->" + e.toString());
        }
    }

    /**
     * Window attributes take effect only when they are set again, so the changed alpha is written
     * back with setAttributes.
     */
    private void setWindowDimmed(boolean show) {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        if (show) {
            lp.alpha = 0.7f;
        } else {
            lp.alpha = 1f;
        }
        getActivity().getWindow().setAttributes(lp);
    }
}
