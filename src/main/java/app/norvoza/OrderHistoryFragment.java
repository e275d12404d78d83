/*
 * Shows a paged history query as a table split into a fixed first column in one list and the
 * remaining columns in a horizontally scrolling list, with a header that scrolls along with them.
 * Column titles, data keys and the two request function ids come from the trade config section
 * named by the query_type argument. requestData sends a paged request with the account's
 * credentials; the reply arrives in handleResultMessage, which refills orderList through
 * fillOrders, recomputes the page count and refreshes both adapters. The page buttons,
 * pull-to-refresh and the date query callback each move startPos (and sometimes currentPage)
 * before sending a new request.
 */
package app.norvoza;

import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.bean.StockPosition;
import com.sellalia.common.view.MLinkageHScrollView;
import com.sellalia.common.view.CustomListView;
import com.sellalia.common.view.internal.LoadingLayout;
import com.sellalia.common.view.internal.PullToRefreshBase;
import com.sellalia.common.view.internal.PullToRefreshScrollView;
import com.sellalia.stock.activity.StockHistoryQueryActivity;
import com.sellalia.utils.StringUtils;
import trade.protocol.RecordSet;
import trade.protocol.RequestBuilder;
import cn.feng.skin.manager.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Class: 历史查询页面，分页请求数据并以左右联动列表展示
 */
public class OrderHistoryFragment extends BaseFragment implements StockHistoryQueryActivity.QueryListener {

    /**
     * The header and content scrollers are linked to each other in findViews, so a horizontal
     * scroll on either one moves both.
     */
    protected MLinkageHScrollView titleScrollView;
    protected MLinkageHScrollView contentLinkageView;
    protected PullToRefreshScrollView refreshScrollView;

    /**
     * Both adapters read the same orderList: the left one (type 1) renders only the first column,
     * and the right one (type 0) renders every other column.
     */
    protected ColumnAdapter leftAdapter;
    protected ColumnAdapter rightAdapter;
    protected CustomListView leftListView;
    protected CustomListView rightListView;

    protected LinearLayout titleLayout;
    protected TextView titleView;
    /**
     * Holds only the rows of the latest accepted reply, because fillOrders clears it before adding
     * rows.
     */
    protected List<OrderQueryInfo> orderList = new ArrayList<>();

    /**
     * Data keys of the configured columns in display order; index 0 is the fixed left column and
     * the rest belong to the scrolling part.
     */
    protected List<Integer> columnKeys = new ArrayList<>();
    private SparseArray<String> titleMap;
    /**
     * Both ids are parsed from the config entry func1 and passed with every request; funcId2 is
     * also matched against msg.arg1 to accept a reply.
     */
    private int funcId1 = 0;
    private int funcId2 = 0;

    private String queryType = "";
    private boolean isLoadingMore;
    private int textColor;
    /**
     * Derived from totalCount in handleResultMessage and used as the upper bound for the next-page
     * button.
     */
    private int totalPages;
    private int totalCount;
    private int pageSize = 10;
    protected RelativeLayout bufferLayout;
    private String startDate;
    private String endDate;
    /**
     * 1-based position of the first record requested. For page p it is (p - 1) * pageSize + 1;
     * with pageSize 10, page 2 starts at 11.
     */
    private int startPos = 1;
    private TextView lastPageView;
    private TextView nextPageView;
    private int currentPage = 1;
    private int dividerColor;

    /**
     * Reads the column layout from the config section named by type and builds the header to
     * match. The first title goes into the fixed titleView, and each later title gets a view a
     * third of the screen wide, the same width ColumnAdapter gives its data cells. textColor and
     * dividerColor must already be set, which findViews does.
     */
    private void initTitles(String type) {
        iniFile = app.getTradeCfg();
        titleMap = new SparseArray<>();
        // cn gives the number of columns; entries c1 to cN are read in order, so a missing count
        // of 0 leaves no columns.
        int count = iniFile.readInt(type, "cn", 0);
        String sfunc1 = iniFile.readString(type, "func1", "");
        funcId1 = StringUtils.parseIntAtIndex(sfunc1, 1, ',');
        funcId2 = StringUtils.parseIntAtIndex(sfunc1, 2, ',');
        for (int i = 0; i < count; i++) {
            String sid = "c" + (i + 1);
            String fullText = iniFile.readString(type, sid, "");
            String title = StringUtils.extractToken(fullText, 1, ',');
            // In each column entry, the first comma-separated token is the title and the third
            // holds the data key as its first colon-separated field.
            String fullEx = StringUtils.extractToken(fullText, 3, ',');
            int key = StringUtils.parseIntAtIndex(fullEx, 1, ':');
            columnKeys.add(key);
            titleMap.put(key, title);
        }

        for (int j = 0; j < columnKeys.size(); j++) {
            if (j == 0) {
                titleView.setText(titleMap.get(columnKeys.get(j)));
                titleView.setTextColor(textColor);
                titleView.setBackgroundColor(dividerColor);
                titleView.setTextSize(14.0f);
            } else {
                TextView textView = new TextView(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth / 3, ViewGroup.LayoutParams.MATCH_PARENT);
                textView.setLayoutParams(layoutParams);
                textView.setGravity(Gravity.CENTER);
                textView.setText(titleMap.get(columnKeys.get(j)));
                textView.setTextColor(textColor);
                textView.setPadding(0, 15, 0, 15);
                textView.setTextSize(14.0f);
                textView.setBackgroundColor(dividerColor);
                titleLayout.addView(textView);
            }
        }
    }

    /**
     * Pull-to-refresh starts out disabled; only the labels for pulling from the top and the bottom
     * are set here.
     */
    private void initRefreshLabels() {
        refreshScrollView.setMode(PullToRefreshBase.Mode.DISABLED);
        LoadingLayout startLabels = refreshScrollView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新");
        startLabels.setRefreshingLabel("正在刷新...");
        startLabels.setReleaseLabel("松开刷新");
        startLabels.setLoadingDrawable(null);

        LoadingLayout endLabels = refreshScrollView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载");
        endLabels.setRefreshingLabel("好嘞! 正在加载...");
        endLabels.setReleaseLabel("松开加载");
        endLabels.setLoadingDrawable(null);
    }

    @Override
    public void initAdapter() {
        // Registering as the activity's query listener lets date queries chosen there reach
        // onQuery.
        if (getActivity() instanceof StockHistoryQueryActivity) {
            ((StockHistoryQueryActivity) getActivity()).setQueryListener((StockHistoryQueryActivity.QueryListener) this);
        }

        // initBase must come first, because initTitles needs queryType. initTitles must come
        // before requestData, which needs the function ids and column keys. The adapters are
        // attached before the request so the reply has lists to refresh.
        initBase();
        initTitles(queryType);

        leftAdapter = new ColumnAdapter(1);
        rightAdapter = new ColumnAdapter(0);

        leftListView.setAdapter(leftAdapter);
        rightListView.setAdapter(rightAdapter);

        requestData();//请求数据

        initRefreshLabels();
    }

    @Override
    public void findViews() {
        leftListView = rootView.findViewById(R.id.lv_Left);
        rightListView = rootView.findViewById(R.id.lv_right);
        titleScrollView = rootView.findViewById(R.id.lhsv_title);
        contentLinkageView = rootView.findViewById(R.id.lhsv_Content);
        refreshScrollView = rootView.findViewById(R.id.contentScrollView);
        titleView = rootView.findViewById(R.id.tv_title);
        titleLayout = rootView.findViewById(R.id.ll_title);
        bufferLayout = rootView.findViewById(R.id.rl_buffer);
        lastPageView = rootView.findViewById(R.id.tv_last_page);
        nextPageView = rootView.findViewById(R.id.tv_next_page);

        titleScrollView.setLinkageScrollView(contentLinkageView);
        contentLinkageView.setLinkageScrollView(titleScrollView);
        refreshScrollView.setOnRefreshListener(refreshListener);
        // The theme colors are read here so that initTitles can use them when it builds the
        // header.
        dividerColor = ThemeManager.getInstance().getColor(R.color.ql_divider);
        textColor = ThemeManager.getInstance().getColor(R.color.ql_text_main);

        bindPageButtons();
    }

    /**
     * Without arguments, queryType stays empty and both dates stay null, and requests are sent
     * with those values.
     */
    protected void initBase() {
        if (getArguments() != null) {
            queryType = getArguments().getString("query_type");
            startDate = getArguments().getString("startdate");
            endDate = getArguments().getString("enddate");
        }
    }

    protected void requestData() {
        // Points replies from the trade connection at this fragment's handler, so they come back
        // through handleResultMessage.
        app.mTradegpNet.setHandler(handler);
        StockPosition info = new StockPosition();
        QlMobileApp mobileApp = app;
        AccountInfo.BasicInfo mBasicInfo = mobileApp.gpAccountInfo.mBasicInfo;
        info.zjzh = mBasicInfo.ZJZH;
        info.Pwd = mBasicInfo.PassWord;
        info.start = startPos;
        info.requesNum = pageSize;
        info.dataStart = startDate;
        info.dataStop = endDate;
        info.type = queryType;

        RequestBuilder.sendPositionRequest(mobileApp.mTradegpNet, info, funcId1, funcId2);
    }

    protected void bindPageButtons() {
        rootView.findViewById(R.id.tv_last_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back from page p requests page p - 1. For example, from page 3 it requests
                // startPos 11. On page 1 it reloads page 1 with startPos 1.
                int page = currentPage - 1;
                if (page >= 1) {
                    startPos = (page - 1) * pageSize + 1;
                    currentPage = page;
                    showLoading(getString(R.string.loading_query));
                    requestData();
                } else if (currentPage == 1) {
                    startPos = 1;
                    showLoading(getString(R.string.loading_query));
                    requestData();
                }
            }
        });

        rootView.findViewById(R.id.tv_next_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next page is requested only while it stays within totalPages. From page 2 of
                // 3, startPos becomes 2 * 10 + 1 = 21 and currentPage becomes 3.
                int page = currentPage + 1;
                if (page <= totalPages) {
                    startPos = currentPage * pageSize + 1;
                    currentPage = page;
                    showLoading(getString(R.string.loading_query));
                    requestData();
                }
            }
        });
    }

    /**
     * Same request as requestData, but it first stores the new dates. This lets later page and
     * refresh requests keep using them.
     */
    protected void queryByDate(String start, String end) {
        startDate = start;
        endDate = end;
        app.mTradegpNet.setHandler(handler);
        StockPosition info = new StockPosition();
        QlMobileApp mobileApp = app;
        AccountInfo.BasicInfo mBasicInfo = mobileApp.gpAccountInfo.mBasicInfo;
        info.zjzh = mBasicInfo.ZJZH;
        info.Pwd = mBasicInfo.PassWord;
        info.start = startPos;
        info.requesNum = pageSize;
        info.dataStart = start;
        info.dataStop = end;
        info.type = queryType;

        RequestBuilder.sendPositionRequest(mobileApp.mTradegpNet, info, funcId1, funcId2);
    }


    /**
     * The bundle is read by initBase under the keys query_type, startdate and enddate.
     */
    public static OrderHistoryFragment newInstance(Bundle arg) {
        OrderHistoryFragment fragment = new OrderHistoryFragment();
        fragment.setArguments(arg);
        return fragment;
    }

    PullToRefreshBase.OnRefreshListener<ScrollView> refreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
            // A pull from the top switches to both directions and reloads from the first record.
            if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                refreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
                isLoadingMore = false;
                startPos = 1;
                requestData();
            } else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                // A pull from the bottom compares the rows now held with totalCount. If fewer are
                // held, it advances startPos by one page. Otherwise it limits pulling to the top
                // and ends the refresh animation.
                if (orderList.size() < totalCount) {
                    isLoadingMore = true;
                    startPos = startPos + pageSize;
                    requestData();
                } else {
                    Toast.makeText(context, "没有更多数据", Toast.LENGTH_LONG).show();
                    refreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    refreshScrollView.onRefreshComplete();
                }
            }
        }
    };

    @Override
    public void handleResultMessage(Message msg) {
        // The loading dialog is dismissed for every message, including replies that are then
        // ignored.
        dismissLoading();
        switch (msg.what) {
            case 100:
                // Only a code-100 reply whose arg1 matches funcId2 and that carries a RecordSet is
                // taken as data.
                if (msg.arg1 == funcId2 && msg.obj instanceof RecordSet) {
                    fillOrders((RecordSet) (msg.obj));
                    // Pages round up. For example, 23 records with pageSize 10 give 23 / 10 = 2
                    // with remainder 3, so totalPages is 3. If the total is 0, the page labels and
                    // totalPages keep their earlier values.
                    totalCount = ((RecordSet) (msg.obj)).getLength(1831);
                    if (totalCount != 0) {
                        int k = totalCount % pageSize;
                        totalPages = totalCount / pageSize;
                        if (k > 0) {
                            totalPages++;
                        }

                        // 处理页码UI显示
                        if (currentPage == 1) {
                            lastPageView.setText(String.format("首页(第%d页)", currentPage));
                        } else {
                            lastPageView.setText(String.format("上一页(第%d页)", currentPage));
                        }
                        // The last page shows the total page count as the final page; every other
                        // page shows it as the next-page label.
                        if (currentPage == totalPages) {
                            nextPageView.setText(String.format("末页(共%d页)", totalPages));
                        } else {
                            nextPageView.setText(String.format("下一页(共%d页)", totalPages));
                        }
                    }

                    // Hiding the buffer overlay, refreshing both lists and ending the refresh
                    // animation happen on every accepted reply and on codes 102 and 106.
                    bufferLayout.setVisibility(View.GONE);
                    leftAdapter.notifyDataSetChanged();
                    rightAdapter.notifyDataSetChanged();
                    refreshScrollView.onRefreshComplete();
                }
                break;
            case 102:
            case 106:
                bufferLayout.setVisibility(View.GONE);
                leftAdapter.notifyDataSetChanged();
                rightAdapter.notifyDataSetChanged();
                refreshScrollView.onRefreshComplete();
                break;
        }
    }

    /**
     * Turns each record of the reply into an OrderQueryInfo keyed by the configured column keys.
     * It skips all work once the fragment is detached.
     */
    private void fillOrders(RecordSet rs) {
        if (getActivity() == null) {
            return;
        }
        orderList.clear();
        for (int row = 0, count = rs.getCount(); row < count; row++) {
            // getText takes only a column key, so the row it reads depends on the record set's
            // state; getNumber(row) is called for each row before its columns are read.
            rs.getNumber(row);
            OrderQueryInfo item = new OrderQueryInfo();
            item.FiledList.clear();
            for (int i = 0; i < columnKeys.size(); i++) {
                int key = columnKeys.get(i);
                String value = rs.getText(key);
                item.FiledList.put(key, value);
            }
            orderList.add(item);
        }
    }

    @Override
    public void onQuery(String startDate, String endDate) {
        // The buffer overlay stays shown until a reply hides it.
        bufferLayout.setVisibility(View.VISIBLE);
        // A new date range starts again from the first record and page 1. The list is emptied and
        // redrawn at once, and the overlay stays shown until a reply hides it.
        orderList.clear();
        startPos = 1;
        currentPage = 1;
        leftAdapter.notifyDataSetChanged();
        rightAdapter.notifyDataSetChanged();
        queryByDate(startDate, endDate);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_item_mlistview_base_orderquery2;
    }

    /**
     * One adapter per column group. viewType 1 builds a single full-width cell for column 0.
     * viewType 0 builds one cell, a third of the screen wide, for each remaining column.
     */
    class ColumnAdapter extends BaseAdapter {
        int viewType;

        public ColumnAdapter(int viewType) {
            this.viewType = viewType;
        }

        @Override
        public int getCount() {
            return orderList == null ? 0 : orderList.size();
        }

        @Override
        public Object getItem(int position) {
            return orderList == null ? null : orderList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ColumnRowHolder holder = null;
            View view = convertView;
            // A row's cells are built once, when it is first inflated, and are reused through the
            // holder. This depends on each adapter keeping a single viewType and the column count
            // not changing.
            if (convertView == null) {
                holder = new ColumnRowHolder();
                view = LayoutInflater.from(context).inflate(R.layout.ql_item_mlistview_query, parent, false);
                holder.container = view.findViewById(R.id.ll_itme);
                switch (viewType) {
                    case 0:
                        // The loop creates columnKeys.size() - 1 cells, one for each column after
                        // the first. With 5 columns, that gives 4 cells.
                        for (int i = 0; i < columnKeys.size() - 1; i++) {
                            TextView tv = new TextView(context);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth / 3, ViewGroup.LayoutParams.MATCH_PARENT);
                            tv.setLayoutParams(layoutParams);
                            tv.setGravity(Gravity.CENTER);
                            tv.setTextColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));
                            tv.setTextSize(11);
                            holder.container.addView(tv);
                        }
                        break;
                    case 1:
                        TextView tv = new TextView(context);
                        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        tv.setGravity(Gravity.CENTER);
                        tv.setTextColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));
                        tv.setTextSize(11);
                        holder.container.addView(tv);
                        break;
                }

                view.setTag(holder);
            } else {
                holder = (ColumnRowHolder) view.getTag();
            }

            switch (viewType) {
                case 0:
                    // Cell i - 1 shows column i. The offset matches the cells built above, which
                    // leave out column 0.
                    for (int i = 1; i < columnKeys.size(); i++) {
                        TextView tv = (TextView) holder.container.getChildAt(i - 1);
                        int key = columnKeys.get(i);
                        tv.setText(orderList.get(position).FiledList.get(key));
                    }
                    break;
                case 1:
                    TextView tv = (TextView) holder.container.getChildAt(0);
                    int key = columnKeys.get(0);
                    tv.setText(orderList.get(position).FiledList.get(key));
                    break;
            }
            return view;
        }

        class ColumnRowHolder {
            LinearLayout container;
        }
    }
}
