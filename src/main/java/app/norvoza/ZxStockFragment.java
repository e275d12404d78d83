/*
 * Shows the user's watchlist quotes with sortable, horizontally scrolling columns. Showing the
 * fragment, resuming while visible, or an app event of type 4 starts a chain: uploadZxStocks sends
 * the stored code list on mHqNet1. A reply with arg1 53 triggers requestZxStockList, which asks
 * for a rank over columnIds. A reply with arg1 17 fills the adapter and persists the codes through
 * saveZxStocks. Replies arrive through the handler or through onEvent. Tapping a header cell sets
 * rankBean.sortType and sends a rank request on mHqNet. rankBean is shared, so later refreshes
 * keep the last chosen order.
 */
package app.norvoza;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import trade.protocol.QuoteRequests;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.ZxStockAdapter;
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
public class ZxStockFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = ZxStockFragment.class.getSimpleName();

    private LinearLayout mainLayout;
    private ListView listView;
    private HScrollViewZx headerScrollView;
    private LinearLayout groupLayout;
    private ZxStockAdapter adapter;
    private TextView nameTextView;
    /**
     * Label and cell of the last sorted column, kept so their arrow and highlight can be cleared
     * when another column is sorted.
     */
    private TextView lastSortTextView;
    private View lastSortView;
    /**
     * Created on first use by either requester and reused, so a sortType chosen by a header tap is
     * sent again on later list refreshes.
     */
    private RankBean rankBean;
    private ZxStockAdapter.OnStockSelectListener sortListener;
    /**
     * The shared list handed to each view through setViews. addHeaderScrollView appends the
     * header's view.
     */
    protected List<HScrollViewZx> scrollViews = new ArrayList<>();
    /**
     * Quote field ids shown as columns, in display order. The same list goes to the adapter and to
     * every rank request.
     */
    private List<Integer> columnIds;
    /**
     * Field id of the last sorted column, or -1 before any sort.
     */
    private int selectedColumn = -1;
    /**
     * Read when initAdapter builds the header and again on each sort click. setNightMode must
     * therefore run before initAdapter for the header colors to match.
     */
    private boolean nightMode = false;

    public static ZxStockFragment newInstance() {
        return new ZxStockFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_choose_mine_contract;
    }

    @Override
    public void findViews() {
        mainLayout = rootView.findViewById(R.id.ll_main);
        listView = rootView.findViewById(R.id.lv_zx);
        headerScrollView = rootView.findViewById(R.id.hsvc);
        groupLayout = rootView.findViewById(R.id.ll_group);
        nameTextView = rootView.findViewById(R.id.tv_name);
    }

    @Override
    public void initAdapter() {
        //添加表头滑动同步
        addHeaderScrollView(headerScrollView);

        //设置黑夜模式/日间模式
        nameTextView.setTextColor(getResources().getColor(R.color.ql_zx_list_text));
        // Night mode also gives the main layout a 100 px minimum height.
        if (nightMode) {
            mainLayout.setMinimumHeight(100);
            nameTextView.setBackgroundColor(getResources().getColor(R.color.ql_divider));
        } else {
            nameTextView.setBackgroundColor(getResources().getColor(R.color.ql_zx_list_title_bg));
        }

        // The column set is fixed here rather than read from config, and StockFieldUtils supplies
        // each header name.
        columnIds = new ArrayList<>();
        columnIds.add(5);
        columnIds.add(17);
        columnIds.add(23);
        columnIds.add(6);
        columnIds.add(160);
        columnIds.add(72);
        columnIds.add(73);
        columnIds.add(182);
        columnIds.add(178);
        columnIds.add(179);
        columnIds.add(177);
        columnIds.add(180);
        columnIds.add(181);
        columnIds.add(171);
        columnIds.add(183);
        columnIds.add(172);
        columnIds.add(173);
        columnIds.add(174);
        columnIds.add(175);
        columnIds.add(176);

        for (Integer fieldId : columnIds) {
            LinearLayout layout = new LinearLayout(context);
            // Each header cell is a fifth of the screen wide, which is 216 px on a 1080 px screen.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth / 5, LinearLayout.LayoutParams.MATCH_PARENT);
            layout.setLayoutParams(params);
            layout.setGravity(Gravity.CENTER);
            if (nightMode) {
                layout.setBackgroundColor(getResources().getColor(R.color.ql_divider));
            } else {
                layout.setBackgroundColor(getResources().getColor(R.color.ql_zx_list_title_bg));
            }
            TextView textView = new TextView(context);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            textView.setLayoutParams(textParams);
            textView.setGravity(Gravity.CENTER);
            textView.setText(StockFieldUtils.getFieldName(fieldId));
            textView.setTextColor(getResources().getColor(R.color.ql_zx_list_text));
            // Each cell gets its own SortClickListener, so the sort direction is tracked per
            // column.
            layout.setOnClickListener(new SortClickListener(fieldId, textView));
            layout.addView(textView);
            groupLayout.addView(layout);
        }
        // sortListener is read only here, so calling setSortListener after this does not reach the
        // adapter.
        adapter = new ZxStockAdapter(getActivity(), getActivity(), screenWidth, columnIds, this, nightMode, sortListener);

        // Refresh is enabled only when the main ini's HaveStock section has isHave set to 1. The
        // default of 0 leaves it off.
        int isHave = app.getMIniFile().getInt("HaveStock", "isHave", 0);
        if (1 == isHave) {
            adapter.setRefreshEnabled(true);
        }

        listView.setAdapter(adapter);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public void initBase() {
        uploadZxStocks();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_right) {
            //管理自选
            startActivity(new Intent(getActivity(), ManageZxActivity.class));
        } else if (v.getId() == R.id.iv_search) {
            //搜索
            startActivity(new Intent(getActivity(), SearchActivity.class));
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams message) {
        // Only what 0 with arg3 17 or 53 is handled, and only while the fragment is visible.
        if (message.getWhat() == 0 && (message.getArg3() == 17 || message.getArg3() == 53)) {
            if (isVisible() && message.getMessage() != null) {
                handleResultMessage(message.getMessage());
            }
        }
    }

    @Override
    public void handleResultMessage(Message msg) {
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 100:
                switch (msg.arg1) {
                    // A list reply both updates the rows and persists the codes through
                    // saveZxStocks.
                    case 17:
                        if (msg.obj instanceof StockListData) {
                            StockListData stockListData = (StockListData) msg.obj;
                            adapter.setData(stockListData.mStockInfos);
                            saveZxStocks(stockListData.mStockInfos);
                        }
                        break;
                    case 53:
                        // The upload succeeded, so the list is fetched next. The fetch is made
                        // only after this reply, which keeps upload and fetch in that order.
                        DebugLog.logDebug(TAG, "成功上传自选股");
                        requestZxStockList();
                        break;
                }
                break;
            case 101:
                // what 101 with arg1 17 only refreshes the rows and saves nothing.
                if (msg.arg1 == 17) {
                    if (msg.obj instanceof StockListData) {
                        StockListData stockListData = (StockListData) msg.obj;
                        adapter.setData(stockListData.mStockInfos);
                    }
                }
                break;
        }
    }

    private void requestZxStockList() {
        DebugLog.logDebug(TAG, "请求自选股列表");
        // app.mStockInfos is emptied before each request.
        app.mStockInfos.clear();
        if (rankBean == null) {
            rankBean = new RankBean();
        }
        // The handler is created on demand if it does not exist yet, so the connection always has
        // one to report to.
        if (handler == null) {
            initHandler();
        }
        app.mHqNet1.setHandler(handler);
        QuoteRequests.requestRank(app.mHqNet1, rankBean, columnIds);
    }

    private void uploadZxStocks() {
        DebugLog.logDebug(TAG, "上传自选股");
        if (handler == null) {
            initHandler();
        }
        app.mHqNet1.setHandler(handler);
        ZxStockBean zxStockBean = new ZxStockBean();
        zxStockBean.codeList = app.getZxCodeList();
        // TextUtils.isEmpty also covers null, so a missing code list is sent as an empty string
        // instead of null.
        if (TextUtils.isEmpty(zxStockBean.codeList)) {
            zxStockBean.codeList = "";
        }

        QuoteRequests.requestZxStock(app.mHqNet1, zxStockBean);
    }

    /**
     * 保存自选股代码
     */
    private void saveZxStocks(List<StockInfo> stockInfos) {
        // A null list returns before clearing, so the previously saved watchlist is kept.
        if (stockInfos == null) {
            return;
        }
        app.mZxStockInfos.clear();
        for (StockInfo stockInfo : stockInfos) {
            ZxStockInfo zxStockInfo = new ZxStockInfo();
            zxStockInfo.zqdm = stockInfo.zqdm;
            zxStockInfo.market = stockInfo.market;
            zxStockInfo.name = stockInfo.zqmc_qq;
            app.mZxStockInfos.add(zxStockInfo);
        }
        // Overwrites the "zx_data" entry with the whole list as JSON. Each item holds the code,
        // the market and the zqmc_qq name.
        Gson gson = new Gson();
        app.spUtils.putString("zx_data", gson.toJson(app.mZxStockInfos));
    }

    public void addHeaderScrollView(HScrollViewZx scrollViewZx) {
        scrollViews.add(scrollViewZx);
        scrollViewZx.setViews(scrollViews);
    }

    private class SortClickListener implements View.OnClickListener {

        /**
         * Starts true, so the first tap on a column flips it to false and shows the sort_down
         * icon.
         */
        private boolean ascending = true;
        private int columnId;
        private TextView sortTextView;

        public SortClickListener(int columnId, TextView textView) {
            this.columnId = columnId;
            this.sortTextView = textView;
        }

        @Override
        public void onClick(View v) {
            // In night mode the tapped cell gets ql_divider, the same color unselected night-mode
            // cells use.
            if (nightMode) {
                v.setBackgroundColor(getResources().getColor(R.color.ql_divider));
            } else {
                v.setBackgroundColor(getResources().getColor(R.color.ql_hybj_filed_selected_bg));
            }
            // Trace: tap 17 and it sorts descending. Tap 23 and 17's arrow and background reset
            // while 23 sorts descending. Tap 17 again and it sorts ascending, since its own flag
            // is still false. Tapping the same column again keeps its highlight.
            if (selectedColumn != -1 && selectedColumn != columnId) {
                if (lastSortTextView != null) {
                    lastSortTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                if (lastSortView != null) {
                    if (nightMode) {
                        lastSortView.setBackgroundColor(getResources().getColor(R.color.ql_divider));
                    } else {
                        lastSortView.setBackgroundColor(getResources().getColor(R.color.ql_zx_list_title_bg));
                    }
                }
            }
            if (ascending) {
                ascending = false;
                DrawableUtil.setTextViewDrawables(context, sortTextView, 0, 0, R.mipmap.sort_down, 0);
            } else {
                ascending = true;
                DrawableUtil.setTextViewDrawables(context, sortTextView, 0, 0, R.mipmap.sort_up, 0);
            }
            if (rankBean == null) {
                rankBean = new RankBean();
            }
            // StockFieldUtils.toSortType combines the column and the direction into one value,
            // which is stored as a byte.
            rankBean.sortType = (byte) StockFieldUtils.toSortType(columnId, ascending);
            // Sort requests go through app.mHqNet, not mHqNet1. If it is null, the icon and
            // selection state still change but nothing is sent.
            if (app.mHqNet != null) {
                if (handler == null) {
                    initHandler();
                }
                app.mHqNet.setHandler(handler);
                QuoteRequests.requestRank(app.mHqNet, rankBean, columnIds);
            }
            selectedColumn = columnId;
            lastSortTextView = sortTextView;
            lastSortView = v;
        }
    }

    @Override
    public void onAppEvent(StatusEvent event) {
        super.onAppEvent(event);
        switch (event.getType()) {
            // Event type 4 re-runs the upload-then-fetch chain.
            case 4:
                initBase();
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        DebugLog.logInfo(TAG, "hidden:" + hidden);
        if (!hidden) {
            uploadZxStocks();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The upload is skipped while hidden, and onHiddenChanged starts it once the fragment is
        // shown.
        if(!isHidden()){
            uploadZxStocks();
        }
    }

    /**
     * 设置黑夜/日间模式
     */
    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    /**
     * 设置排序监听
     */
    public void setSortListener(ZxStockAdapter.OnStockSelectListener sortListener) {
        this.sortListener = sortListener;
    }
}
