/*
 * Drives a three-tab notice screen. Tab 0 shows notice HTML from the message server, or a fixed
 * web page, in a WebView. Tab 1 builds option reminders for the trading account, and tab 2 lists
 * the stored reminders from ReminderManager. A tab change goes through a RadioGroup listener that
 * slides the cursor image and, 300 ms later, calls switchTab, which empties the shared lists and
 * adapter and starts that tab's requests. Requests go out on the app's message, trade and quote
 * connections after each is given this activity's handler, and replies are handled in onMessage by
 * msg.what and msg.arg1. Tab 1 chains replies: positions lead to per-position detail queries
 * counted down in rightCount, and group positions lead to a quote request matched back by pageId,
 * before results go into ReminderManager and are shown through updateList.
 */
package com.sellalia.main.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sellalia.utils.StringUtils;
import cn.feng.skin.manager.ThemeManager;
import trade.protocol.MessageNetSender;
import trade.protocol.QuoteRequests;
import trade.protocol.RecordSet;
import app.net.connection.TaskExecutor;

import com.datong.fz.R;
import com.sellalia.common.adapter.ItemViewTypeProvider;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.GroupDepositBean;
import com.sellalia.common.bean.GroupPositionInfo;
import com.sellalia.common.bean.ImprotantFileInfo;
import com.sellalia.common.bean.ItemInfo;
import com.sellalia.common.bean.OptionInfo;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockPosition;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.constant.ReminderManager;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DensityUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImportantNoticeActivity extends BaseActivity {
    private static final String TAG = ImportantNoticeActivity.class.getSimpleName();
    /**
     * Cursor image width in dp; initCursor converts it to pixels to center the cursor inside one
     * tab.
     */
    private int cursorWidth = 60;

    /**
     * Index of the tab the cursor sits on; it stays -1 until the first check event, so the first
     * animation starts one tab width left of tab 0.
     */
    private int selectedTab = -1;
    private int cursorOffset = 0;

    private int tabItemWidth = 0;
    private String[] mTabTexts = {"重要通告", "我的期权", " 全部 "};

    private RadioGroup rlNoticeTab;
    private ImageView ivNoticeCursor;
    private ProgressBar pbNoticeBar;
    private WebView webview;
    private ListView lvNoticeGrid;
    protected TextView tvResult;

    private GenericListAdapter<ItemInfo> mAdapter;
    /**
     * Set to 1 only while tab 1 is active and to -1 otherwise; updateList(int, List) ignores data
     * unless it is 1, so late trade replies cannot replace another tab's list.
     */
    private int mLoadedTab;

    private List<PositionInfo> mPositionInfo = new ArrayList<>();
    private List<OptionInfo> mOptionInfo = new ArrayList<>();
    /**
     * Number of outstanding 252 detail replies, set from the position count in parsePositions and
     * decremented per reply; options are published when it reaches 0. Because it starts at -1, a
     * 252 reply that arrives before any position reply only pushes it further below zero and does
     * not trigger publishing.
     */
    private int rightCount = -1;
    private List<GroupPositionInfo> mGroupPositionInfo = new ArrayList<>();

    /**
     * Tag sent with the quote request and compared with the first returned StockInfo's pageId, so
     * only replies to this request update the group positions.
     */
    private int pageId = 49;

    private ReminderManager mReminderManager;

    /**
     * Read from the ini file in requestQsdm and reused by requestFile for the file request.
     */
    private int qsdm;
    private String messageText;

    @Override
    protected void initParams() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText("通告");
        rlNoticeTab = findViewById(R.id.rl_notice_tab);
        ivNoticeCursor = findViewById(R.id.iv_notice_cursor);
        lvNoticeGrid = findViewById(R.id.lv_notice_grid);
        lvNoticeGrid.setDividerHeight(0);
        pbNoticeBar = findViewById(R.id.pb_notice_bar);
        webview = findViewById(R.id.webview);
        tvResult = findViewById(R.id.tv_result);

        mReminderManager = ReminderManager.getInstance(ImportantNoticeActivity.this);

        // initTab checks tab 0 and so fires TabCheckedListener before initAdapter runs; that
        // listener calls switchTab only after a 300 ms delay, by which time mAdapter has been
        // created.
        initTab();
        initCursor();
        initReminder();
        initAdapter();
        switchTab(0);
    }

    /**
     * 初始化提醒数据
     */
    private void initReminder() {
        mReminderManager.initDatabase();
    }

    /**
     * 初始化适配器
     */
    private void initAdapter() {
        // Two row kinds: title rows (isTitle true) and content rows. getRightViewType gives them
        // the type numbers 1 and 2, and getLeftViewType gives the layout used for each.
        ItemViewTypeProvider<ItemInfo> provider = new ItemViewTypeProvider<ItemInfo>() {

            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getRightViewType(int position, ItemInfo meta) {
                if (meta.isTitle) return 1;
                else return 2;
            }

            @Override
            public int getLeftViewType(int position, ItemInfo meta) {
                if (meta.isTitle) {
                    return R.layout.ql_item_notice_title;
                } else {
                    return R.layout.ql_item_opquery_content;
                }
            }
        };
        mAdapter = new GenericListAdapter<ItemInfo>(this, provider) {
            @Override
            protected void convert(ViewHolder holder, ItemInfo item) {
                // The layout id picked by getLeftViewType decides which text view receives the
                // item's label.
                int layoutId = holder.layoutId;
                if (layoutId == R.layout.ql_item_notice_title) {//重要通告标题
                    holder.setText(R.id.tv_notice_title, item.label);
                } else if (layoutId == R.layout.ql_item_opquery_content) {//重要通告内容、期权通知内容、全部内容（都用同一个布局）
                    holder.setText(R.id.tv_label, item.label);
                }
            }
        };
        lvNoticeGrid.setAdapter(mAdapter);
    }

    /**
     * 设置Tab
     */
    private void initTab() {
        // Selector colors, so the checked tab's text can differ from the unchecked ones.
        ColorStateList colors = ThemeManager.getInstance().getColorStateList(R.color.text_main_red_selector);
        int tabNumber = mTabTexts.length;
        for (int i = 0; i < tabNumber; i++) {
            RadioButton radio = new RadioButton(appContext);
            // The button id equals the tab index, which onCheckedChanged receives and later passes
            // to switchTab.
            radio.setId(i);
            radio.setButtonDrawable(android.R.color.transparent);
            radio.setGravity(Gravity.CENTER);
            radio.setText(mTabTexts[i]);
            radio.setTextColor(colors);
            radio.setTextSize(18);
            // Each button gets an equal share of the screen width, e.g. 1080 px / 3 = 360 px, and
            // a height of -1 (match parent).
            rlNoticeTab.addView(radio, screenWidth / tabNumber, -1);
        }
        // The listener is attached before selectTab, so the default selection fires it and starts
        // the cursor animation and the first load.
        rlNoticeTab.setOnCheckedChangeListener(new TabCheckedListener());

        int defaultIndex = 0;
        selectTab(defaultIndex);
    }

    /**
     * 初始化光标
     */
    private void initCursor() {
        // Centers the cursor under tab 0. With a 1080 px screen each tab is 360 px wide, and 60 dp
        // at density 3 is 180 px, so the offset is (360 - 180) / 2 = 90 px.
        tabItemWidth = screenWidth / mTabTexts.length;

        // 设置图片偏移量
        cursorOffset = (int) ((tabItemWidth
                - DensityUtils.dipToPx(appContext, cursorWidth)) / 2.0F);

        // The offset is applied through the image matrix, so the tab animation can move the view
        // by whole tab widths on top of this shift.
        Matrix matrix = new Matrix();
        matrix.postTranslate(cursorOffset, 0);

        ivNoticeCursor.setImageMatrix(matrix);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initOther() {

    }

    /**
     * Only sets the layout; initParams looks up its views in this layout, so it has to run after
     * this.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_notice);
    }

    /**
     * Checks the button at the given index if one exists; an index outside 0..2 does nothing.
     * Checking a different button fires TabCheckedListener.
     */
    public void selectTab(int index) {
        if (rlNoticeTab == null) return;

        View mView = rlNoticeTab.getChildAt(index);
        if (mView instanceof RadioButton) {
            ((RadioButton) mView).setChecked(true);
        }
    }


    /**
     * Runs on each check change: it slides the cursor from the old tab to the new one and, for a
     * different tab, loads that tab after the animation.
     */
    private class TabCheckedListener implements RadioGroup.OnCheckedChangeListener {

        /**
         * One tab width in pixels, computed the same way as tabItemWidth.
         */
        private int offset = screenWidth / mTabTexts.length;

        @Override
        public void onCheckedChanged(RadioGroup group, final int index) {

            // 动画效果
            Animation animation = new TranslateAnimation(offset * selectedTab, offset * index, 0, 0);
            // Moves from offset * selectedTab to offset * index, e.g. from 0 to 720 px when going
            // from tab 0 to tab 2 on a 1080 px screen.
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(300);
            ivNoticeCursor.startAnimation(animation);

            // When index equals selectedTab, no reload is scheduled. The 300 ms delay matches the
            // animation length, so loading starts once the cursor has arrived.
            if (selectedTab != index) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switchTab(index);
                    }
                }, 300);
                selectedTab = index;
            }
            // The progress bar shows at once, before the delayed switchTab runs.
            setLoadingState(true, true);
        }
    }

    /**
     * Resets shared state before starting the chosen tab: the position and option lists and the
     * adapter are emptied, and mLoadedTab is set back to -1 unless index is 1.
     */
    private void switchTab(int index) {
        mPositionInfo.clear();
        mOptionInfo.clear();
        mAdapter.clear();

        mLoadedTab = -1;
        switch (index) {
            case 0://重要通告
                connectMessageServer();
                break;
            case 1: {
                mLoadedTab = 1;
                // Progress bar and list are shown and the WebView is hidden.
                setViewVisibility(View.VISIBLE, View.GONE, View.VISIBLE);
                loadOptionNotices();
                break;
            }
            case 2: {
                setViewVisibility(View.VISIBLE, View.GONE, View.VISIBLE);
                // Tab 2 is filled at once from ReminderManager; a null or empty result shows the
                // result text instead of the list.
                mAdapter.setData(mReminderManager.getReminderItems());
                if (mReminderManager.getReminderItems() == null || mReminderManager.getReminderItems().size() == 0) {
                    setLoadingState(false, true);
                } else {
                    setLoadingState(false, false);
                }
                break;
            }
        }
    }

    /**
     * 加载期权通告
     */
    private void loadOptionNotices() {
        // Without a trading login, the reminders come from ReminderManager with no network
        // queries. Otherwise three trade queries start, whose replies arrive in onMessage as arg1
        // 218, 226 and 114.
        if (app != null && !app.isTradeLogin) {
            mAdapter.setData(mReminderManager.getAccountReminderItems(app.isTradeLogin));
            if (mReminderManager.getAccountReminderItems(app.isTradeLogin) == null || mReminderManager.getAccountReminderItems(app.isTradeLogin).size() == 0)
                setLoadingState(false, true);
            else
                setLoadingState(false, false);
            return;
        }
        queryPositions();//个股持仓
        queryTradeBase();

        queryGroupDeposit();//组合保证金
    }


    /**
     * Runs after registration succeeds: asks for file info with the ini's qsdm value, default 0,
     * and the reply arrives as arg1 110.
     */
    private void requestQsdm() {
        app.mMessageNet.setHandler(handler);
        qsdm = app.getMIniFile().getInt("login", "qsdm", 0);
        // 发送请求指令 145,110
        MessageNetSender.sendQsdmRequest(app.mMessageNet, qsdm);
        DebugLog.logInfo(TAG, "正在发送145,110 qsdm: " + qsdm);
    }

    /**
     * Takes the file name from field 20 and the type from field 21 of the 110 reply; an empty name
     * stops here, otherwise requestFile asks for the file.
     */
    private void handleFileInfo(RecordSet result) {
        ImprotantFileInfo fileInfo = new ImprotantFileInfo();
        fileInfo.fileName = result.getText(20);
        fileInfo.fileType = result.getLength(21);

        DebugLog.logInfo(TAG, "fileInfo.fileName: " + fileInfo.fileName + " fileInfo.fileType:" + fileInfo.fileType);
        if (!TextUtils.isEmpty(fileInfo.fileName)) {
            requestFile(fileInfo);
        }
    }


    /**
     * A string already stored under MESSAGE wins; the 111 reply's text form is used only when that
     * string is empty or absent.
     */
    private void handleMessageText(RecordSet result) {
        messageText = app.spUtils.getString("MESSAGE");
        DebugLog.logInfo(TAG, "已获取到文本数据: " + messageText);
        if (TextUtils.isEmpty(messageText)) {
            messageText = result.toString();
        }
    }

    /**
     * Field 25 holds the registration status: 1 moves on to requestQsdm, 0 is logged, and any
     * other value is ignored.
     */
    private void handleRegisterResult(RecordSet result) {

        int status = result.getLength(25);
        if (1 == status) {
            DebugLog.logInfo(TAG, "注册文本资讯服务器成功");
            requestQsdm();
        } else if (status == 0) {
            DebugLog.logError(TAG, "注册文本资讯服务器失败");
        }
    }

    /**
     * Routes replies. For what 100, arg1 (and for some kinds arg2) names the kind of result; what
     * 102 is handled as a failure of the kind in arg1. Except for arg1 36, a what-100 reply whose
     * obj is not a RecordSet is dropped.
     */
    @Override
    public void onMessage(Message msg) {
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 100:
                switch (msg.arg1) {
                    case 218: {//个股持仓
                        if (msg.obj instanceof RecordSet) {
                            parsePositions((RecordSet) msg.obj);
                        }
                        break;
                    }
                    case 112: {
                        if (msg.obj instanceof RecordSet) {
                            DebugLog.logError(TAG, "145,112");
                            RecordSet result = (RecordSet) msg.obj;
                            handleRegisterResult(result);
                        }
                        break;
                    }
                    case 110: {
                        if (msg.obj instanceof RecordSet) {
                            DebugLog.logError(TAG, "145,110");
                            RecordSet result = (RecordSet) msg.obj;
                            handleFileInfo(result);
                        }
                        break;
                    }
                    case 111: {
                        if (msg.obj instanceof RecordSet) {
                            DebugLog.logError(TAG, "145,111");
                            RecordSet result = (RecordSet) msg.obj;
                            handleMessageText(result);
                        }
                        break;
                    }
                    case 226: {
                        if (msg.obj instanceof RecordSet) {
                            RecordSet result = (RecordSet) msg.obj;
                            // One order per row, taken from fields 20 (code), 23 (type) and 53
                            // (date).
                            List<OrderQueryInfo> orders = new ArrayList<>();
                            OrderQueryInfo order;
                            int count = result.getCount();
                            for (int i = 0; i < count; i++) {
                                result.selectRow(i);
                                order = new OrderQueryInfo();
                                order.hydm = result.getText(20);
                                order.hyType = result.getText(23);
                                order.cjDate = result.getText(53);
                                orders.add(order);
                            }
                            mReminderManager.setOrders(orders);
                            updateList(100, mReminderManager.getAccountReminderItems(app.isTradeLogin));
                            return;
                        }
                        break;
                    }
                    case 252: {
                        if (msg.obj instanceof RecordSet) {
                            // Each detail reply counts rightCount down; with 3 positions, the
                            // third reply reaches 0 and publishes options and positions together.
                            rightCount--;
                            RecordSet result = (RecordSet) msg.obj;
                            OptionInfo option = new OptionInfo();
                            option.hydm = result.getText(20);
                            option.zqdm = result.getText(28);
                            option.zqmc = result.getText(29);
                            option.dqDate = result.getText(40);
                            // An empty field 27 gives 0.0; any other text is parsed with
                            // Double.parseDouble.
                            if (TextUtils.isEmpty(result.getText(27)))
                                option.xqj = 0.0;
                            else
                                option.xqj = Double.parseDouble(result.getText(27));
                            option.market = result.getLength(7);//交易所
                            // Type text "C" maps to 0 and any other text maps to 1.
                            option.type = ("C".equals(result.getText(23)) ? 0 : 1);
                            this.mOptionInfo.add(option);
                            DebugLog.logInfo(option.toString());
                            if (rightCount == 0) {//查完期权最后一个在去查通知
                                mReminderManager.setOptions(mOptionInfo);
                                mReminderManager.setPositions(mPositionInfo);
                                updateList(100, mReminderManager.getAccountReminderItems(app.isTradeLogin));
                            }
                            return;
                        }
                        break;
                    }
                    case 116: {//重要通告
                        if (msg.obj instanceof RecordSet) {
                            RecordSet result = (RecordSet) msg.obj;

                            // Each row's field 22 is one piece of notice HTML; the pieces are
                            // joined in row order into a single document.
                            int count = result.getCount();
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < count; i++) {
                                result.selectRow(i);
                                String strBody = result.getText(22);
                                sb.append(strBody);
                            }

                            if (!TextUtils.isEmpty(sb)) {
                                // Server HTML is shown with JavaScript and file access turned off
                                // on this WebView; setupWebView turns them on for the fixed-page
                                // path.
                                webview.getSettings().setJavaScriptEnabled(false);
                                webview.getSettings().setAllowFileAccess(false);
                                // No base URL; the content is loaded as text/html in utf-8.
                                webview.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
                                sb.setLength(0);
                                setLoadingState(false, false);
                            } else {
                                setLoadingState(false, true);
                            }
                            return;
                        }
                        break;
                    }
                    case 114: {
                        // Only arg2 16 replies are parsed as group positions.
                        if (msg.arg2 == 16 && msg.obj instanceof RecordSet) {
                            parseGroupPositions((RecordSet) msg.obj);
                        }
                        break;
                    }
                    case 36: {
                        // Quote replies with arg2 145 carry a list of StockInfo; updateList then
                        // checks its pageId.
                        if (msg.arg2 == 145) {
                            updateList((List<StockInfo>) msg.obj);
                        }
                        break;
                    }
                }
                break;
            // Failures of tab-1 requests show the result text only while tab 1 is loaded; a failed
            // notice request shows it at once.
            case 102:
                switch (msg.arg1) {
                    case 218:
                    case 252:
                    case 226:
                    case 36:
                        updateList(102, null);
                        break;
                    case 116:
                        setLoadingState(false, true);
                        break;
                }
                break;
        }
    }

    /**
     * Shows tab-1 data only when mLoadedTab is 1. what 102, or a null or empty list, shows the
     * result text; otherwise the list replaces the adapter's data. Several replies call this, so
     * the last one to arrive decides what is shown.
     */
    private void updateList(int what, List dataList) {
        if (mLoadedTab != 1) return;

        if (what == 102) {
            setLoadingState(false, true);
        } else {
            mAdapter.setData(dataList);
            if (dataList == null || dataList.size() == 0)
                setLoadingState(false, true);
            else
                setLoadingState(false, false);
        }
    }

    /**
     * 连接资讯服务器
     */
    public void connectMessageServer() {
        // When the ini QSID is 0x23, the notice page is loaded into the WebView directly and the
        // message server is not contacted.
        if (app.getQSIDFromMIniFile() == 0x23) {
            setViewVisibility(View.GONE, View.VISIBLE, View.GONE);
            setLoadingState(false, false);
            setupWebView();
        } else {
            // Server addresses come from the stored addr_message list; with none, the WebView is
            // shown together with the result text.
            List<String> netInfos = app.spUtils.getList("addr_message");
            if (netInfos == null || netInfos.isEmpty()) {
                setViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                setLoadingState(false, true);
                return;
            }
            setViewVisibility(View.VISIBLE, View.VISIBLE, View.GONE);
            app.initMessageNet(netInfos);
            // The request is sent from the executor thread after a 500 ms sleep, so the UI thread
            // is not blocked; the reply is handled in onMessage as arg1 116.
            TaskExecutor.getInstance().execute(() -> {
                SystemClock.sleep(500);
                sendNoticeRequest();
            });
        }
    }

    /**
     * Arguments in order: progress bar, WebView, list.
     */
    private void setViewVisibility(int pbNoticveBarVisibility, int webviewVisibility, int noticeGridVisibility) {
        pbNoticeBar.setVisibility(pbNoticveBarVisibility);
        webview.setVisibility(webviewVisibility);
        lvNoticeGrid.setVisibility(noticeGridVisibility);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);// 缓存文件最大值为8M
        webSettings.setAllowFileAccess(true);// 设置可以访问文件
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);// 设置支持通过js打开新的窗口
        webSettings.setDefaultTextEncodingName("utf-8");// set encoding

        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setSupportZoom(true);// 启动webview的zoom功能

        // 支持缩放
        webview.getSettings().setBuiltInZoomControls(true); // 支持缩放
        webview.getSettings().setDisplayZoomControls(false);//隐藏缩放控件

        // 加载通告列表页面
        webview.loadUrl("http://www.broker.example/main/xywzl/ggqqzl/qqgg/index.html");

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;// consumed by WebView
            }

            @Override
            public void onReceivedError(WebView view,
                                        WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });
    }

    /**
     * 请求通告
     */
    public void sendNoticeRequest() {
        // Called on the executor thread, so a failure is posted to the UI thread before it touches
        // views.
        try {
            app.mMessageNet.setHandler(handler);
            MessageNetSender.sendNoticeList(app.mMessageNet);
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(() -> setLoadingState(false, true));
        }
    }

    @Override
    protected void onDestroy() {
        // 移除Webview中的所有view并销毁Webview
        super.onDestroy();
        // Child views are removed before the WebView is destroyed.
        if (webview != null) {
            webview.removeAllViews();
            webview.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key, not only Back, steps back in the WebView history while the WebView is visible
        // and has history; otherwise the default handling applies.
        if (webview != null && webview.getVisibility() == View.VISIBLE && webview.canGoBack()) {
            webview.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Sends the 218 position query with the account and password from qqAccountInfo; any exception
     * is printed and not rethrown.
     */
    public void queryPositions() {
        try {
            DebugLog.logInfo(TAG, "[146,218] 个股持仓查询");
            this.app.mTradeqqNet.setHandler(handler);
            StockPosition sp = new StockPosition();
            sp.zjzh = this.app.qqAccountInfo.mBasicInfo.ZJZH;
            sp.Pwd = this.app.qqAccountInfo.mBasicInfo.PassWord;
            this.app.mTradeqqNet.sendStockPosition218(sp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the 226 query, whose rows become orders in onMessage; exceptions are printed and not
     * rethrown.
     */
    public void queryTradeBase() {
        try {
            app.mTradeqqNet.setHandler(handler);
            TradeBaseBean tb = new TradeBaseBean();
            tb.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
            tb.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
            app.mTradeqqNet.sendTradeBase226(tb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 985 reruns the same three queries that loadOptionNotices starts for a
        // logged-in account.
        if (resultCode == 985) {
            queryPositions();
            queryTradeBase();

            queryGroupDeposit();//组合保证金
        }
    }

    /**
     * Sent with an empty comboCode; the reply arrives as arg1 114 with arg2 16.
     */
    private void queryGroupDeposit() {
        GroupDepositBean bean = new GroupDepositBean();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.passWord = app.qqAccountInfo.mBasicInfo.PassWord;
        bean.comboCode = "";
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendGroupDeposit114(bean);
    }

    private void parseGroupPositions(RecordSet result) {
        // Rebuilds the group list from scratch; xuhao is a 1-based row number.
        mGroupPositionInfo.clear();

        List<StockInfo> resultgList = new ArrayList<>();
        int count = result.getCount();
        String comboName, comboId;

        GroupPositionInfo gp;
        for (int i = 0; i < count; i++) {
            result.selectRow(i);
            gp = new GroupPositionInfo();
            gp.xuhao = i + 1;
            comboName = result.getText(397);
            gp.comboName = comboName;
            gp.market = result.getLength(22);
            gp.comboCode = result.getText(1767);
            gp.LegDirect1 = result.getLength(1770);
            gp.LegCode1 = result.getText(1769);
            gp.LegName1 = result.getText(1729);
            gp.LegType1 = result.getText(1727);
            gp.LegDirect2 = result.getLength(1700);
            gp.LegCode2 = result.getText(1771);
            gp.LegName2 = result.getText(1734);
            gp.LegType2 = result.getText(1732);
            gp.kysl = result.getText(212);
            comboId = result.getText(1768);
            gp.comboId = comboId;
            mGroupPositionInfo.add(gp);

            //行情
            StockInfo stockInfo = new StockInfo();
            // The quote code is leg 1's code, or leg 2's code when leg 1 is empty.
            if (!StringUtils.isEmpty(gp.LegCode1)) {
                stockInfo.zqdm = gp.LegCode1;
            } else {
                stockInfo.zqdm = gp.LegCode2;
            }
            int market = gp.market;
            // Trade market 1 maps to quote market 18 and 2 maps to 19; other values pass through
            // unchanged and are cast to byte.
            if (market == 1) {
                market = 18;
            } else if (market == 2) {
                market = 19;
            }
            stockInfo.market = (byte) market;
            resultgList.add(stockInfo);
        }
        requestStockQuotes(resultgList);
    }

    /**
     * Requests 16 quote fields for the leg codes of the group positions, tagged with pageId so
     * updateList(List) can recognize the reply.
     */
    private void requestStockQuotes(List<StockInfo> resultgList) {
        app.mHqNet.setHandler(handler);
        // 请求的行情字段
        List<Integer> list = new ArrayList<>();
        list.add(10);
        list.add(30);
        list.add(19);
        list.add(11);
        list.add(5);
        list.add(3);
        list.add(4);
        list.add(32);
        list.add(9);
        list.add(2);
        list.add(170);
        list.add(188);
        list.add(72);
        list.add(73);
        list.add(163);
        list.add(189);
        QuoteRequests.requestStockList(app.mHqNet, resultgList, list, pageId);
    }


    private void updateList(List<StockInfo> resultgList) {
        // The reply is used only when its first entry carries this activity's pageId (49); other
        // quote lists are ignored.
        if (resultgList != null && resultgList.size() != 0 && resultgList.get(0) != null &&
                pageId == (resultgList.get(0)).pageId) {
            Iterator<GroupPositionInfo> inE = mGroupPositionInfo.iterator();
            Iterator<StockInfo> inL;

            // For each group position, every quote is scanned. A code matching leg 1 copies the
            // quote's dqDate and skips the leg-2 test for that quote, and a match on leg 2 also
            // copies it. Later matches overwrite earlier ones, e.g. quotes [leg 1 with date A, leg
            // 2 with date B] leave dqDate = B.
            while (inE.hasNext()) {
                GroupPositionInfo tgInfo = inE.next();
                if (resultgList != null) {
                    inL = resultgList.iterator();
                    while (inL.hasNext()) {
                        StockInfo stockInfo = inL.next();
                        if (tgInfo != null && stockInfo != null && !StringUtils.isEmpty(stockInfo.zqdm)) {
                            if (!StringUtils.isEmpty(tgInfo.LegCode1) && TextUtils.equals(stockInfo.zqdm, tgInfo.LegCode1)) {
                                tgInfo.dqDate = stockInfo.dqDate;
                                continue;
                            }
                            if (!StringUtils.isEmpty(tgInfo.LegCode2) && TextUtils.equals(stockInfo.zqdm, tgInfo.LegCode2)) {
                                tgInfo.dqDate = stockInfo.dqDate;
                            }
                        }
                    }
                }
            }

            // Group positions go to ReminderManager, then the combined account reminders are
            // shown.
            mReminderManager.setGroupPositions(mGroupPositionInfo);
            updateList(100, mReminderManager.getAccountReminderItems(app.isTradeLogin));
        }
    }


    /**
     * Handles the 218 reply. rightCount is set to the row count so the 252 replies from
     * requestTradeDetail can be counted, and zero rows show the result text (only while tab 1 is
     * loaded).
     */
    public void parsePositions(RecordSet result) {
        mPositionInfo.clear();
        List<StockInfo> resultgList = new ArrayList<>();
        int count = result.getCount();
        rightCount = count;
        if (count < 1) {
            try {
                updateList(102, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            PositionInfo data;
            for (int i = 0; i < count; i++) {
                result.selectRow(i);
                data = new PositionInfo();
                data.tradeMarket = result.getLength(7);//市场
                data.gdzh = result.getText(5);
                data.bdFlag = result.getLength(28);
                String hyStr = result.getText(20);//证券代码
                data.hydm = hyStr;
                data.hyName = result.getText(22).trim();//证券名称
                data.nowPrice = result.getText(41);
                data.hyType = result.getText(23);
                data.type = result.getLength(26);

                mPositionInfo.add(data);
                DebugLog.logInfo(TAG, "持仓列表:" + data.tradeMarket + "," + data.gdzh + "," + data.hydm + "," + data.hyName);
                //处理行情
                StockInfo stockInfo = new StockInfo();
                // Same market mapping as for group positions; for other markets StockInfo.market
                // keeps its default value.
                if (data.tradeMarket == 1) {
                    stockInfo.market = 18;
                } else if (data.tradeMarket == 2) {
                    stockInfo.market = 19;
                }
                stockInfo.zqdm = result.getText(20);
                resultgList.add(stockInfo);

                // The manager's positions are updated on every row, and one detail request is sent
                // per position.
                mReminderManager.setPositions(mPositionInfo);
                requestTradeDetail(data.tradeMarket, data.hydm, data.gdzh);
            }
        }
    }

    /**
     * Detail query for one position; its reply is handled as arg1 252.
     */
    private void requestTradeDetail(int tradeMarket, String hydm, String gdzh) {
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendQuote(app.qqAccountInfo.mBasicInfo.ZJZH, tradeMarket, hydm, gdzh);
    }


    /**
     * Only file type 0 is requested; for other types nothing is sent.
     */
    private void requestFile(ImprotantFileInfo fileInfo) {
        app.mMessageNet.setHandler(handler);
        String filedName = fileInfo.fileName;
        int fileType = fileInfo.fileType;
        if (fileType == 0) {
            MessageNetSender.sendFileRequest(app.mMessageNet, filedName, qsdm);
            DebugLog.logInfo(TAG, "正在发送145,111 filedName: " + filedName + " qsdm: " + qsdm);
        }
    }


    /**
     * load true shows the progress bar and hides the result text, and isError is ignored. load
     * false hides the progress bar and shows the result text only when isError is true.
     */
    private void setLoadingState(boolean load, boolean isError) {
        if (load) {
            pbNoticeBar.setVisibility(View.VISIBLE);
            tvResult.setVisibility(View.GONE);
        } else {
            if (isError) {
                pbNoticeBar.setVisibility(View.GONE);
                tvResult.setVisibility(View.VISIBLE);
            } else {
                pbNoticeBar.setVisibility(View.GONE);
                tvResult.setVisibility(View.GONE);
            }
        }
    }
}
