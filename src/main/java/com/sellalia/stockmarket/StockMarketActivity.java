/*
 * Runs the market quote screen. Two horizontal tab rows pick a market and a sub-market, and
 * requests go out through StockMarketRequester. List replies come back in onMessage and are drawn
 * by a name adapter on the left and a column adapter on the right. Tab contents come from the
 * quote config: initMarketList fills the market row, and selectMarket fills the sub-market row and
 * starts a load. Tapping a column header sends a sorted request and marks that header with an
 * arrow. Pulling up from the bottom re-requests with a wider range.
 */
package com.sellalia.stockmarket;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockListData;
import com.sellalia.common.view.MLinkageHScrollView;
import com.sellalia.common.view.CustomListView;
import com.sellalia.common.view.internal.ILoadingLayout;
import com.sellalia.common.view.internal.PullToRefreshBase;
import com.sellalia.common.view.internal.PullToRefreshScrollView;
import com.sellalia.hq.activity.SearchActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

// Stock market list screen: market tabs, sub-market tabs and a sortable quote list
public class StockMarketActivity extends BaseActivity {
    public static final String TAG = StockMarketActivity.class.getSimpleName();
    private TextView titleLeft;
    private TextView backButton;
    /**
     * Together with pageSize, sets the last argument of the pull-up request.
     */
    int loadedCount, itemCount;

    protected CustomListView leftListView;
    protected CustomListView rightListView;
    protected MLinkageHScrollView contentLinkageScrollView;
    protected MLinkageHScrollView titleScrollView;

    private RecyclerView firstSubtitleView;
    private RecyclerView secondSubtitleView;
    private LinearLayoutManager firstLayoutManager, secondLayoutManager;
    private LinearLayout headerContainer;
    StockMarketActivity.HeadClickListener headClickListener;
    StockNameAdapter leftAdapter;
    StockDataAdapter rightAdapter;
    StockMarketAdapter firstSubtitleAdapter;
    StockMarketAdapter secondSubtitleAdapter;

    // ------------hq-----------------------------------
    QlMobileApp mobileApp;
    IniFile hqConfig;
    StockMarketRequester hqRequester;

    ArrayList<StockMarketEntry> marketList = new ArrayList<>();
    ArrayList<StockMarketEntry> subMarketList = new ArrayList<>();

    PullToRefreshScrollView refreshScrollView;
    ImageView searchButton;

    int pageSize = 10;
    /**
     * sortType holds the requested sort code, with bit 0x80 set for the reverse direction.
     * lastSortType keeps the code of the previous header request, so a repeated tap on the second
     * title can be dropped.
     */
    int sortType = 0, lastSortType = 0;
    /**
     * Set to true after a header tap, so showStockList keeps the current headers and their arrow
     * instead of rebuilding them. Tab changes set it back to false.
     */
    boolean sortedByHeader = false;
    /**
     * Passed as the data argument of header-sort and pull-up requests.
     */
    StockMarketEntry selectedItem = new StockMarketEntry();
    private int marketCount, subMarketCount;
    /**
     * Direction of the last header sort: updateSortHeader draws ↓ when true and ↑ when false.
     */
    private boolean sortAscending = true;

    @Override
    protected void initView() {
        setContentView(R.layout.ql_activity_mystock);
    }

    @Override
    protected void initParams() {
        mobileApp = QlMobileApp.getInstance();
        hqConfig = mobileApp.getStockHqCfg();
        hqRequester = new StockMarketRequester(StockMarketActivity.this, handler, StockMarketActivity.this);
    }

    @Override
    protected void initOther() {
        // Order matters here. The market list must exist before selectMarket runs, and
        // marketList.get(0) needs at least one configured market. initMarketList also needs
        // hqConfig and firstSubtitleAdapter to be set already.
        initMarketList();
        selectMarket(marketList.get(0));
        initRefreshLabels();
    }

    private void initRefreshLabels() {
        // pulltorefresh
        refreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // Only the bottom labels are set, which matches the PULL_FROM_END mode chosen above.
        ILoadingLayout endLabels = refreshScrollView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载");
        endLabels.setRefreshingLabel("好嘞! 正在加载...");
        endLabels.setReleaseLabel("松开加载");
        endLabels.setLoadingDrawable(null);
        endLabels.setLastUpdatedLabel("----");
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        backButton = findViewById(R.id.tv_back);
        firstSubtitleView = findViewById(R.id.first_subtitle);
        secondSubtitleView = findViewById(R.id.second_subtitle);

        // Each tab row gets its own LinearLayoutManager, because one layout manager can be
        // attached to only one RecyclerView.
        firstLayoutManager = new LinearLayoutManager(this);
        firstLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        firstSubtitleView.setLayoutManager(firstLayoutManager);
        firstSubtitleAdapter = new StockMarketAdapter(this, screenWidth);
        firstSubtitleView.setAdapter(firstSubtitleAdapter);

        secondLayoutManager = new LinearLayoutManager(this);
        secondLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        secondSubtitleView.setLayoutManager(secondLayoutManager);
        secondSubtitleAdapter = new StockMarketAdapter(this, screenWidth);
        secondSubtitleView.setAdapter(secondSubtitleAdapter);

        leftListView = findViewById(R.id.content_Left);
        rightListView = findViewById(R.id.content_right);
        titleScrollView = findViewById(R.id.lhsv_title);
        contentLinkageScrollView = findViewById(R.id.lhsv_Content);
        // Linked in both directions, so a horizontal scroll of either the header row or the body
        // moves the other and columns stay under their titles.
        titleScrollView.setLinkageScrollView(contentLinkageScrollView);
        contentLinkageScrollView.setLinkageScrollView(titleScrollView);

        leftAdapter = new StockNameAdapter(this, screenWidth);
        rightAdapter = new StockDataAdapter(this, screenWidth);
        leftListView.setAdapter(leftAdapter);
        rightListView.setAdapter(rightAdapter);

        titleLeft = findViewById(R.id.title_left);
        titleLeft.setText("名称");
        headerContainer = findViewById(R.id.title_right);

        refreshScrollView = findViewById(R.id.contentScrollView);
        refreshScrollView.setOnRefreshListener(refreshListener);
        searchButton = findViewById(R.id.search_btn);
    }

    @Override
    protected void initListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Points the shared quote connection at this screen's handler before opening
                // search.
                app.mHqNet.setHandler(handler);
                Handler notifyhandler = app.mHqNet.getHandler();
                startActivity(new Intent(StockMarketActivity.this, SearchActivity.class));
            }
        });        // add listener
        firstSubtitleAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View v, Object data) {
                StockMarketEntry item = (StockMarketEntry) data;
                // Marks only the tapped market as selected. It then parses that market's type, a
                // decimal index string set in initMarketList, into selectedMarketIndex, which
                // later requestData calls dispatch on.
                for (int i = 0; i < marketList.size(); i++) {
                    if (item.getType().equals(marketList.get(i).getType())) {
                        marketList.get(i).setSelected(1);
                        selectedMarketIndex = Integer.parseInt(marketList.get(i).getType());
                    } else {
                        marketList.get(i).setSelected(0);
                    }
                }
                firstSubtitleAdapter.setItems(marketList);
                firstSubtitleAdapter.notifyDataSetChanged();
                selectMarket(item);
            }
        });
        secondSubtitleAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View v, Object data) {
                StockMarketEntry item = (StockMarketEntry) data;
                // Marks the tapped sub-market the same way. Clearing sortedByHeader lets the reply
                // rebuild the header row without arrows, and the request itself is unsorted (sort
                // 0).
                for (int i = 0; i < subMarketList.size(); i++) {
                    if (item.getType().equals(subMarketList.get(i).getType())) {
                        subMarketList.get(i).setSelected(1);
                    } else {
                        subMarketList.get(i).setSelected(0);
                    }
                }
                secondSubtitleAdapter.setItems(subMarketList);
                secondSubtitleAdapter.notifyDataSetChanged();
                sortedByHeader = false;
                requestData(data, 0, 0, 10);
            }
        });
        headClickListener = new StockMarketActivity.HeadClickListener();
        // The left title shares the header listener with the column titles built in showStockList.
        titleLeft.setOnClickListener(headClickListener);
    }

    public void initMarketList() {
        // Reads the market count from key "cn" of section "hq_market_type", then entries "c1" to
        // "cN". Each entry is split on commas into a name (token 1) and a code (token 2); for
        // example, a count of 3 reads c1, c2 and c3.
        marketCount = hqConfig.getInt("hq_market_type", "cn", 0);
        StockMarketEntry entry;
        marketList.clear();
        for (int i = 0; i < marketCount; i++) {
            String idx1 = "c" + String.valueOf(i + 1);
            String k1 = hqConfig.getValue("hq_market_type", idx1, "");
            // Empty entries are skipped but i still advances, so types keep their config position.
            // If c2 is empty, the list holds types "0" and "2".
            if (k1.equals("")) continue;
            String marketName = StringUtils.extractToken(k1, 1, ',');
            String marketCode = StringUtils.extractToken(k1, 2, ',');
            entry = new StockMarketEntry();
            // Only the first config entry starts selected, and only if it is present.
            if (i == 0) {
                entry.setSelected(1);
                selectedMarketIndex = i;
            }
            entry.setName(marketName);
            entry.setCode(marketCode);
            entry.setType(String.valueOf(i));
            marketList.add(entry);
        }
        firstSubtitleAdapter.setItems(marketList);
        firstSubtitleAdapter.notifyDataSetChanged();
    }

    private void loadByType(StockMarketEntry entry) {
        // The type string picks the request. Type "1" sends the market entry itself, while the
        // others send the first sub-market and send nothing when no sub-market is loaded. Every
        // request here uses sort 0 and arguments 0 and 10.
        if (entry.getType().equals("0")) {
            if (subMarketList != null && subMarketList.size() > 0)
                hqRequester.requestStockInfo(subMarketList.get(0), 0, 0, 10);
        } else if (entry.getType().equals("1")) {
            hqRequester.requestIndex(entry, 0, 0, 10);
        } else if (entry.getType().equals("2")) {
            if (subMarketList != null && subMarketList.size() > 0)
                hqRequester.requestBlock(subMarketList.get(0), 0, 0, 10);
        } else if (entry.getType().equals("3")) {
            if (subMarketList != null && subMarketList.size() > 0)
                hqRequester.requestHK(subMarketList.get(0), 0, 0, 10);
        } else if (entry.getType().equals("4")) {
            if (subMarketList != null && subMarketList.size() > 0)
                hqRequester.requestUS(subMarketList.get(0), 0, 0, 10);
        } else if (entry.getType().equals("5")) {
            if (subMarketList != null && subMarketList.size() > 0)
                hqRequester.requestFutures(subMarketList.get(0), 0, 0, 10);
        } else if (entry.getType().equals("6")) {
            if (subMarketList != null && subMarketList.size() > 0)
                hqRequester.requestGlobal(subMarketList.get(0), 0, 0, 10);
        }
    }

    public void selectMarket(StockMarketEntry entry) {
        if (marketList == null || marketList.size() == 0) return;
        sortedByHeader = false;

        // The market's code names the config section that lists its sub-markets, counted by key
        // "cn" and stored as c1 to cN.
        String marketsInMarket = entry.getCode();
        subMarketCount = hqConfig.getInt(marketsInMarket, "cn", 0);
        StockMarketEntry item;
        if (subMarketCount == 0) {
            secondSubtitleView.setVisibility(View.GONE);
        } else {
            secondSubtitleView.setVisibility(View.VISIBLE);
            subMarketList.clear();

            for (int i = 0; i < subMarketCount; i++) {
                String idx1 = "c" + String.valueOf(i + 1);
                String k1 = hqConfig.getValue(marketsInMarket, idx1, "");
                String submarketName = StringUtils.extractToken(k1, 1, ',');
                String marketCode = StringUtils.extractToken(k1, 2, ',');

                item = new StockMarketEntry();
                if (i == 0) {
                    item.setSelected(1);
                }
                item.setName(submarketName);
                // A sub-market's type holds its code from config rather than an index, so taps in
                // the second row match entries by code.
                item.setType(marketCode);
                subMarketList.add(item);
            }
            secondSubtitleAdapter.setItems(subMarketList);
            secondSubtitleAdapter.notifyDataSetChanged();
        }

        loadByType(entry);
    }

    private void requestData(Object data, int sorttype, int up, int down) {
        // Dispatches on selectedMarketIndex, using the same numbering that loadByType applies to
        // type strings, and passes the sort code and range through unchanged.
        if (selectedMarketIndex == 0) {
            hqRequester.requestStockInfo(data, sorttype, up, down);
        } else if (selectedMarketIndex == 1) {
            hqRequester.requestIndex(data, sorttype, up, down);
        } else if (selectedMarketIndex == 2) {
            hqRequester.requestBlock(data, sorttype, up, down);
        }
        if (selectedMarketIndex == 3) {
            hqRequester.requestHK(data, sorttype, up, down);
        } else if (selectedMarketIndex == 4) {
            hqRequester.requestUS(data, sorttype, up, down);
        } else if (selectedMarketIndex == 5) {
            hqRequester.requestFutures(data, sorttype, up, down);
        } else if (selectedMarketIndex == 6) {
            hqRequester.requestGlobal(data, sorttype, up, down);
        } else {
            DebugLog.logError(TAG, "no request");
        }
    }

    private void updateSortHeader(TextView v) {
        // Strips the arrow from the first header that carries one and turns it grey. One pass is
        // enough as long as at most one header is marked at a time.
        for (int i = 0; i < headerContainer.getChildCount(); i++) {
            TextView view = (TextView) headerContainer.getChildAt(i);
            String s = view.getText().toString();
            if (s.endsWith("↓") || s.endsWith("↑")) {  //clear to gray the header text
                view.setText(s.substring(0, s.length() - 1));
                view.setTextColor(Color.GRAY);
                break;
            }
        }

        // The second title never gets an arrow; the loop above has already cleared any other
        // header.
        if (v.getText().toString().compareToIgnoreCase(MarketCodes.titles[1].toString()) == 0)
            return;

        // A header that showed "X↓" before the tap ends up as "X↑", because the listener set
        // sortAscending to false.
        if (sortAscending) { //trangle down
            v.setText(v.getText() + "↓");
            v.setTextColor(Color.RED);
        } else { //trangle up
            v.setText(v.getText() + "↑");
            v.setTextColor(Color.RED);
        }
    }

    private void showStockList(List<StockInfo> stockData) {
        // Headers are rebuilt only for unsorted replies, so a sorted reply keeps the arrow that
        // the tap set.
        if (!sortedByHeader) {
            headerContainer.removeAllViews();
            int gravity = Gravity.CENTER;
            // the first two columns are shown in the left list
            for (int i = 2; i < MarketCodes.titles.length; i++) {
                TextView tv = new TextView(this);
                // Each header is a fifth of the screen wide, the same width StockDataAdapter gives
                // each cell, so titles sit over their columns.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.MATCH_PARENT);
                tv.setLayoutParams(params);
                tv.setGravity(gravity);
                tv.setText(MarketCodes.titles[i]);
                tv.setOnClickListener(headClickListener);
                tv.setTextColor(Color.GRAY);
                headerContainer.addView(tv);
            }
        }
        List<Integer> columnIndexs = new ArrayList<>();
        // Both adapters get the same id list: the left one shows ids 0 and 1, and the right one
        // shows the rest.
        for (int i = 0; i < MarketCodes.columnIds.length; i++) {
            columnIndexs.add(MarketCodes.columnIds[i]);
        }
        leftAdapter.setData(stockData, columnIndexs);
        rightAdapter.setData(stockData, columnIndexs);
        leftAdapter.notifyDataSetChanged();
        rightAdapter.notifyDataSetChanged();
    }

    /**
     * Index of the chosen market, parsed from its type string; requestData dispatches on it.
     */
    private int selectedMarketIndex = 0;

    private class HeadClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            TextView tv = (TextView) view;
            String head = new String();
            // The arrow is cut off before matching, so "X↓" matches the title "X".
            head = tv.getText().toString();
            if (head.endsWith("↓") || head.endsWith("↑")) {
                head = head.substring(0, head.length() - 1);
            }
            int headid = 0;
            CharSequence[] heads = MarketCodes.titles;
            for (headid = 0; headid < heads.length; headid++) {
                if (head.compareToIgnoreCase(heads[headid].toString()) == 0) {
                    DebugLog.logInfo(TAG, "headText = " + head + ", heads = " + heads[headid]);
                    break;
                }
            }
            // no matching header falls back to the first one
            if (headid >= heads.length) {
                headid = 0;
            }
            sortType = MarketCodes.toSortType(MarketCodes.sortFields[headid]);
            // For the second title, a repeat of the last sort code is dropped; otherwise the sort
            // resets to code 0, ascending.
            if (head.compareToIgnoreCase(heads[1].toString()) == 0) {
                if (lastSortType == sortType) {
                    DebugLog.logError(TAG, "Sort not! mSortTypeLast==mSortType");
                    return;
                }
                sortAscending = true;
                sortType = 0;
            }

            // The arrow shown before the tap picks the new direction. A trailing ↓ sets bit 0x80,
            // so code 5 becomes 133; ↑ or no arrow clears it, so 133 goes back to 5.
            if (tv.getText().toString().endsWith("↓")) {
                sortAscending = false;
                sortType |= 0x80;
            } else if (tv.getText().toString().endsWith("↑")) {
                sortAscending = true;
                sortType &= 0x7F;
            } else {
                sortAscending = true;
                sortType &= 0x7F;
            }
            updateSortHeader(tv);
            requestData(selectedItem, sortType, 0, 10);
            lastSortType = sortType;
            // Set so that the reply to this request keeps the marked headers instead of rebuilding
            // them.
            sortedByHeader = true;
        }
    }

    @Override
    public void onMessage(Message msg) {
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        // Codes 100 and 101 are handled alike; 101 is only logged as pushed data.
        switch (msg.what) {
            case 100:
            case 101:
                // Other replies on the shared quote link (the start's ex-rights, ...) are not lists.
                if (!(msg.obj instanceof StockListData)) {
                    break;
                }
                if (msg.what == 101) {
                    DebugLog.logInfo(TAG, "handleMessage--->MSG_PUSH_DATA");
                }
                StockListData stockListData = (StockListData) msg.obj;
                showStockList(stockListData.mStockInfos);
                // Ends the pull-up spinner whether the reply came from a pull, a tab tap or a
                // header tap.
                refreshScrollView.onRefreshComplete();
                break;
            default:
                break;
        }
    }

    PullToRefreshBase.OnRefreshListener<ScrollView> refreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
            // Only a pull from the bottom loads more. It resends the current item and sort code
            // with the last argument widened by pageSize: with loadedCount 20 that is 20 + 10 =
            // 30.
            if (refreshView.getCurrentMode() != PullToRefreshBase.Mode.PULL_FROM_START
                    && refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                requestData(selectedItem, sortType, 0, loadedCount + pageSize);
            }
        }
    };

    /**
     * Callback that both tab adapters use to report the tapped entry as data.
     */
    public interface ItemClickListener {
        void onItemClick(View view, Object data);
    }
}
