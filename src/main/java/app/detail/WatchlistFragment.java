/*
 * Shows a list of stocks kept by the app as a name header beside a horizontally scrolled grid of
 * quote fields, and lets each field header sort the list. Each time it becomes visible it uploads
 * the stored code list, and the reply to that upload starts a rank request for the field codes in
 * columnCodes. The rank reply fills the adapter and is saved as JSON. Replies come in through
 * EventBus in onEvent, are repacked into a Message and handled in handleResultMessage. initAdapter
 * must run before any rank request, because it builds columnCodes, the header row and the adapter
 * that those steps use.
 */
package app.detail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import trade.protocol.QuoteRequests;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.StockGridAdapter;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.RankBean;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockListData;
import com.sellalia.common.bean.ZxStockBean;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.view.HScrollViewZx;
import com.sellalia.hq.activity.ManageZxActivity;
import com.sellalia.hq.activity.SearchActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DrawableUtil;
import com.sellalia.utils.StockFieldUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 自选股
 */
public class WatchlistFragment extends BaseFragment implements OnClickListener {

    private static final String TAG = WatchlistFragment.class.getSimpleName();

    private ImageView searchIcon;
    private TextView rightButton;
    private ListView stockListView;
    private HScrollViewZx scrollView;
    private TextView nameHeaderView;
    private LinearLayout columnGroupLayout;
    private StockGridAdapter stockAdapter;
    /**
     * Field codes shown as grid columns, in display order. initAdapter fills this list, and every
     * rank request sends it.
     */
    private List<Integer> columnCodes;

    /**
     * Header text, header cell and field code of the column sorted last, with the code at -1
     * before any sort. A click on a different column uses them to clear the old arrow and
     * highlight.
     */
    private TextView lastSortView;
    private View lastSortRow;
    private int selectedColumn = -1;

    /**
     * Request object for rank requests. initBase replaces it, and each header click writes its
     * sortType.
     */
    private RankBean rankBean;

    /**
     * Cached instance returned by createInstance. It is held by whichever fragment createInstance
     * is called on.
     */
    private WatchlistFragment zxFragment = null;

    /**
     * Every scroll view registered through addScrollView. The same list instance is handed to each
     * view.
     */
    protected List<HScrollViewZx> scrollViews = new ArrayList<>();

    /**
     * Starts a new rank request. It clears the app-wide stock list and swaps in a new RankBean, so
     * a sortType set by an earlier header click is not carried over. It runs after the upload
     * reply, so the ranking covers the codes just uploaded.
     */
    private void initBase() {
        DebugLog.logDebug(TAG, "\u8bf7\u6c42\u81ea\u9009\u80a1\u5217\u8868");

        app.mStockInfos.clear();
        rankBean = new RankBean();

        // The handler is created lazily and set on app.mHqNet before each request, so the
        // connection holds this fragment's handler when the request goes out.
        if (handler == null)
            initHandler();
        app.mHqNet.setHandler(handler);
        QuoteRequests.requestRank(app.mHqNet, rankBean, columnCodes);
    }

    /**
     * Sends the stored code list to the server. After onEvent repacks it, the success reply
     * arrives as what 100, arg1 53, which calls initBase.
     */
    private void uploadZxStocks() {
        DebugLog.logDebug(TAG, "\u4e0a\u4f20\u81ea\u9009\u80a1");

        // With no connection nothing is sent, so no rank request follows either.
        if (app.mHqNet == null) {
            return;
        }

        if (handler == null)
            initHandler();
        app.mHqNet.setHandler(handler);
        ZxStockBean zxStockBean = new ZxStockBean();
        zxStockBean.codeList = app.getZxCodeList();
        // A null or empty code list is sent as an empty string rather than null.
        if (TextUtils.isEmpty(zxStockBean.codeList)) {
            zxStockBean.codeList = "";
        }
        QuoteRequests.requestZxStock(app.mHqNet, zxStockBean);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_zx;
    }

    /**
     * The right title button opens the management screen and the search icon opens search. Clicks
     * on any other view are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_right) {
            Intent manageZxActivity = new Intent(getActivity(), ManageZxActivity.class);
            startActivity(manageZxActivity);
        } else if (v.getId() == R.id.iv_search) {
            Intent searchActivity = new Intent(getActivity(), SearchActivity.class);
            startActivity(searchActivity);
        }
    }

    /**
     * Repacks an EventBus MessageParams into an android Message. getArg1 becomes what, and getArg3
     * becomes arg1 (and also arg2). For example, getArg1 100 with getArg3 53 gives what 100, arg1
     * 53, which handleResultMessage sends to initBase. Only type 0 events with getArg2 of 145 and
     * arg3 of 17 or 53 are forwarded; all others are only logged. It runs on the main thread, so
     * the adapter can be updated directly downstream.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final MessageParams message) {
        int type = message.getWhat();
        int packet = message.getArg1();
        int what = message.getArg3();
        Object obj = message.getObj();

        Message msg = new Message();
        msg.arg1 = what;
        msg.arg2 = message.getArg3();
        msg.obj = obj;
        msg.what = packet;
        DebugLog.logInfo(TAG, "onEvent--->type:" + type + "--->[" + packet + "," + what + "]");

        if (type == 0) {
            if (message.getArg2() == 145) {
                switch (what) {
                    case 17:
                    case 53:
                        handleResultMessage(msg);
                        break;
                }
            }
        }
    }

    /**
     * Ties EventBus registration to visibility. Showing the fragment re-registers and uploads
     * again; hiding it unregisters, so replies are not handled while hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        DebugLog.logInfo(TAG, "hidden:" + hidden);
        if (!hidden) {
            registerEventBus();
            uploadZxStocks();
        } else {
            unregisterEventBus();
        }

    }

    /**
     * Registers with EventBus and, only if the fragment is visible, restarts the upload-then-rank
     * chain. onAppEvent also reaches this method.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerEventBus();
        if (!isHidden()) {
            uploadZxStocks();
        }
    }

    /**
     * Builds the header row and the adapter. It must run after findViews, because it uses the
     * views found there.
     */
    @Override
    public void initAdapter() {
        // Puts the header's scroll view into the shared scrollViews list.
        addScrollView(scrollView);

        searchIcon.setVisibility(View.VISIBLE);
        searchIcon.setImageResource(R.mipmap.qqbd_search);

        nameHeaderView.setTextColor(getResources().getColor(R.color.ql_zx_list_text));
        nameHeaderView.setBackgroundColor(getResources().getColor(R.color.ql_zx_list_title_bg));

        // Twenty-one field codes in column order. The header loop and the adapter both read this
        // list, so changing it changes both.
        columnCodes = new ArrayList<>();
        columnCodes.add(5);
        columnCodes.add(17);
        columnCodes.add(23);
        columnCodes.add(6);
        columnCodes.add(160);
        columnCodes.add(72);
        columnCodes.add(73);
        columnCodes.add(182);
        columnCodes.add(178);
        columnCodes.add(179);
        columnCodes.add(177);
        columnCodes.add(180);
        columnCodes.add(181);
        columnCodes.add(171);
        columnCodes.add(183);
        columnCodes.add(172);
        columnCodes.add(173);
        columnCodes.add(174);
        columnCodes.add(175);
        columnCodes.add(176);
        columnCodes.add(74);

        for (Integer code : columnCodes) {
            // Each header cell is one fifth of the screen wide, so five columns are visible at
            // once. For example, a 1080 px screen gives 216 px cells, and 21 columns span 4536 px.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.MATCH_PARENT);
            LinearLayout headerLayout = new LinearLayout(context);
            headerLayout.setLayoutParams(lp);
            headerLayout.setGravity(Gravity.CENTER);
            headerLayout.setBackgroundColor(getResources().getColor(R.color.ql_zx_list_title_bg));

            TextView headerText = new TextView(context);
            headerText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            headerText.setGravity(Gravity.CENTER);
            headerText.setText(StockFieldUtils.getFieldName(code));
            headerText.setTextColor(getResources().getColor(R.color.ql_zx_list_text));
            // Each header gets its own SortClickListener holding its field code and text view, so
            // each column keeps its own ascending flag.
            headerLayout.setOnClickListener(new SortClickListener(code, headerText));
            headerLayout.addView(headerText);

            columnGroupLayout.addView(headerLayout);
        }

        stockAdapter = new StockGridAdapter(getActivity(), screenWidth, columnCodes, this);
        // Long press on rows is disabled only when the ini entry HaveStock/isHave equals 1. A
        // missing entry defaults to 0.
        if (app.getMIniFile().getInt("HaveStock", "isHave", 0) == 1) {
            stockAdapter.setLongPressDisabled(true);
        }

        stockListView.setAdapter(stockAdapter);
        stockListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * getArguments() is used without a null check, so the fragment needs arguments, as
     * createInstance sets.
     */
    @Override
    public void findViews() {
        TextView titleView = rootView.findViewById(R.id.tv_title);
        titleView.setText(R.string.ql_title_zx);
        searchIcon = rootView.findViewById(R.id.iv_search);
        searchIcon.setOnClickListener(this);

        TextView tvBack = rootView.findViewById(R.id.tv_back);
        boolean isShowBack = getArguments().getBoolean("isshowback");
        boolean isShowTitle = getArguments().getBoolean("isshowtitle");
        if (!isShowTitle) {
            rootView.findViewById(R.id.re_titele).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.re_titele).setVisibility(View.VISIBLE);
        }
        // The back button shows in open-SDK mode or when isshowback is true, and it finishes the
        // host activity.
        if (app.getIsOpenSdk() || isShowBack) {
            tvBack.setVisibility(View.VISIBLE);
            tvBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        } else {
            tvBack.setVisibility(View.GONE);
        }

        rightButton = rootView.findViewById(R.id.tv_right);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(this);
        stockListView = rootView.findViewById(R.id.lv_zx);
        scrollView = rootView.findViewById(R.id.hsvc);
        columnGroupLayout = rootView.findViewById(R.id.ll_group);
        nameHeaderView = rootView.findViewById(R.id.tv_name);
    }

    /**
     * Rebuilds app.mZxStockInfos from the ranked reply, copying code, market and zqmc_qq as the
     * name, then stores the list as JSON under zx_data. A null list leaves both untouched; an
     * empty list clears them and stores an empty JSON array.
     */
    private void saveZxStocks(List<StockInfo> stockInfos) {
        if (stockInfos == null) {
            return;
        }

        app.mZxStockInfos.clear();
        for (StockInfo stock : stockInfos) {
            ZxStockInfo zxStock = new ZxStockInfo();
            zxStock.zqdm = stock.zqdm;
            zxStock.market = stock.market;
            zxStock.name = stock.zqmc_qq;
            app.mZxStockInfos.add(zxStock);
        }
        app.spUtils.putString("zx_data", new Gson().toJson(app.mZxStockInfos));
    }

    /**
     * 创建自选股实例
     *
     * @param isShowBack 是否显示返回按钮
     * @param isShowTitle 是否显示标题
     * @return 自选股实例
     */
    public WatchlistFragment createInstance(boolean isShowBack, boolean isShowTitle) {
        // Repeat calls reuse the cached instance, but each call replaces its arguments with a new
        // Bundle built from the two flags.
        if (zxFragment == null) {
            zxFragment = new WatchlistFragment();
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("isshowback", isShowBack);
        bundle.putBoolean("isshowtitle", isShowTitle);
        zxFragment.setArguments(bundle);
        return zxFragment;
    }

    /**
     * Click handler for one header cell. Each click flips that column's direction and asks for the
     * rank again with the new sortType. The first click on a column flips ascending from true to
     * false, shows sort_down and requests toSortType(code, false). The next click on it shows
     * sort_up and requests ascending order.
     */
    private class SortClickListener implements OnClickListener {

        /**
         * Holds a field code from columnCodes, not a position in that list.
         */
        private int columnIndex;
        private TextView headerView;
        private boolean ascending = true;

        public SortClickListener(int columnIndex, TextView headerView) {
            this.columnIndex = columnIndex;
            this.headerView = headerView;
        }

        @Override
        public void onClick(View v) {
            v.setBackgroundColor(getResources().getColor(R.color.ql_hybj_filed_selected_bg));

            // The old arrow is removed and the old cell's background reset only when moving to a
            // different column. Clicking the same column again keeps its highlight.
            if (selectedColumn != -1 && selectedColumn != columnIndex) {
                if (lastSortView != null)
                    lastSortView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                if (lastSortRow != null)
                    lastSortRow.setBackgroundColor(getResources().getColor(R.color.ql_hybj_filed_bg));
            }

            if (ascending) {
                ascending = false;
                DrawableUtil.setTextViewDrawables(context, headerView, 0, 0, R.mipmap.sort_down, 0);
            } else {
                ascending = true;
                DrawableUtil.setTextViewDrawables(context, headerView, 0, 0, R.mipmap.sort_up, 0);
            }

            // rankBean can still be null if no rank request has run yet.
            if (rankBean == null) {
                rankBean = new RankBean();
            }
            rankBean.sortType = (byte) StockFieldUtils.toSortType(columnIndex, ascending);

            // Without a connection the arrow still flips, but no request is sent.
            if (app.mHqNet != null) {
                if (handler == null)
                    initHandler();
                app.mHqNet.setHandler(handler);
                QuoteRequests.requestRank(app.mHqNet, rankBean, columnCodes);
            }

            // Remembered after the request, so the next click on another column can clear this
            // one.
            selectedColumn = columnIndex;
            lastSortView = headerView;
            lastSortRow = v;
        }
    }

    /**
     * Handles replies repacked by onEvent, where what is the packet value and arg1 the request
     * kind. what 101 with arg1 17 only refreshes the adapter. what 100 with arg1 17 refreshes the
     * adapter and also saves the list. what 100 with arg1 53 starts the rank request. Rank data is
     * used only when it is a StockListData whose pageID is 17.
     */
    @Override
    public void handleResultMessage(Message msg) {
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 101:
                switch (msg.arg1) {
                    case 17:
                        if (msg.obj instanceof StockListData) {
                            StockListData data = (StockListData) msg.obj;
                            if (data != null && data.pageID == 17) {
                                stockAdapter.setStockList(data.mStockInfos);
                            }
                        }
                        break;
                }
                break;

            case 100:
                switch (msg.arg1) {
                    case 17:
                        if (msg.obj instanceof StockListData) {
                            StockListData data = (StockListData) msg.obj;
                            if (data instanceof StockListData && data.pageID == 17) {
                                stockAdapter.setStockList(data.mStockInfos);
                                saveZxStocks(data.mStockInfos);
                            }
                        }
                        break;

                    case 53:
                        DebugLog.logDebug(TAG, "\u6210\u529f\u4e0a\u4f20\u81ea\u9009\u80a1");
                        initBase();
                        break;
                }
                break;
        }
    }

    /**
     * Adds a scroll view to the shared list and hands it that list, so every registered view holds
     * the same list instance.
     */
    public void addScrollView(HScrollViewZx scrollView) {
        scrollViews.add(scrollView);
        scrollView.setViews(scrollViews);
    }

    /**
     * Status event type 4 reruns onResume, which re-registers with EventBus and restarts the
     * upload-then-rank chain.
     */
    @Override
    public void onAppEvent(StatusEvent event) {
        super.onAppEvent(event);
        if (event.getType() == 4) {
            onResume();
        }
    }

}
