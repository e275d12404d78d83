/*
 * Shows one configured trade query as a table with a fixed left column and horizontally scrolling
 * right columns that share one row list. The arguments carry the query section name and date
 * range. buildTitleColumns reads that section for field keys, column titles and request ids, and
 * requestData sends a paged request. handleResultMessage turns the returned RecordSet into
 * OrderQueryInfo rows. Pulling down reloads from the first record, pulling up appends pages until
 * totalCount is reached, and tapping a row opens a detail dialog.
 */
package app.norvoza;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalia.utils.StringUtils;
import cn.feng.skin.manager.ThemeManager;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.view.MLinkageHScrollView;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.common.view.CustomListView;
import com.sellalia.common.view.internal.LoadingLayout;
import com.sellalia.common.view.internal.PullToRefreshBase;
import com.sellalia.common.view.internal.PullToRefreshScrollView;
import com.sellalia.options.activity.OptionsQueryManageActivity;
import com.sellalia.utils.DebugLog;

import trade.protocol.RecordSet;
import trade.protocol.RequestBuilder;

import java.util.ArrayList;
import java.util.List;

public class OrderQueryFragment extends BaseFragment {
    /**
     * Rows shared by both adapters; a reload clears the list and a load-more appends to it.
     */
    protected List<OrderQueryInfo> orderList = new ArrayList<>();
    /**
     * Field keys in column order. Index 0 is the left column and the rest fill the right columns;
     * showDetail uses the same order.
     */
    protected List<Integer> fieldKeys = new ArrayList<>();
    /**
     * Column title for each field key, filled in the same loop as fieldKeys.
     */
    private SparseArray<String> columnNames;
    /**
     * Both ids are parsed from func1. handleResultMessage also uses requestId to recognise the
     * replies for this query.
     */
    private int funcId = 0;
    private int requestId = 0;
    private String queryType = "";
    private String startDate;
    private String endDate;
    /**
     * pageStart is the start record sent with each request. It starts at 1 and moves by pageSize
     * on each load-more: 1, then 21, then 41.
     */
    private int pageSize = 20;
    private int pageStart = 1;
    /**
     * Tells handleResultMessage whether the next reply is appended (pull up) or replaces the list
     * (first load or pull down).
     */
    private boolean isLoadingMore = false;
    /**
     * Used to fill blank contract names by code. It may stay null, and both lookups check for
     * that.
     */
    private TMenu menu = null;
    protected CustomListView leftList;        //左侧的列表
    protected CustomListView rightList;       //右侧的列表
    protected MLinkageHScrollView titleScroll;  //横向滚动的标题头部
    protected MLinkageHScrollView contentScroll;//横向滚动的列表内容
    protected PullToRefreshScrollView refreshScroll;
    protected TextView titleText;
    protected LinearLayout titleLayout;
    protected RelativeLayout bufferLayout;
    protected TextView resultText;
    protected ProgressBar progressBar;
    protected OrderQueryAdapter leftAdapter;           //左侧列表的适配器
    protected OrderQueryAdapter rightAdapter;          //右侧列表的适配器
    PullToRefreshBase.OnRefreshListener refreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
            // Re-enables both directions, because the end direction is turned off once every row
            // is loaded. It then restarts from record 1, so the reply replaces the list.
            if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                refreshScroll.setMode(PullToRefreshBase.Mode.BOTH);
                //下拉刷新
                isLoadingMore = false;
                pageStart = 1;
                requestData();
            } else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                // Loads more only while fewer rows are held than totalCount. With 40 of 45 rows,
                // pageStart moves from 21 to 41. With 45 of 45, a toast is shown, pull-up is
                // disabled and the indicator is closed here, since no request will complete it.
                if (orderList.size() < totalCount) {
                    isLoadingMore = true;
                    //上拉加载更多
                    pageStart += pageSize;
                    requestData();
                } else {
                    Toast.makeText(context, "没有更多数据", Toast.LENGTH_LONG).show();
                    refreshScroll.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    refreshScroll.onRefreshComplete();
                }
            }
        }
    };
    /**
     * Total record count read from each reply; it limits pull-up loading.
     */
    private int totalCount;
    private int dividerColor;
    /**
     * Both lists share this listener, so a tap on either column opens the same row's detail.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            showDetail(position);
        }
    };

    /**
     * Reads the query section named by type. cn is the column count, func1 holds funcId and
     * requestId as comma-separated tokens at index 1 and 2, and c_title becomes the title when the
     * host is OptionsQueryManageActivity. Each entry c1..cn gives a title (token 1) and a field
     * key (the index-1 part of token 3 split on ':'). It must run before requestData, which sends
     * both ids.
     */
    private void buildTitleColumns(String type) {
        iniFile = app.getTradeCfg();
        columnNames = new SparseArray<>();
        int cn = iniFile.getInt(type, "cn", 0); //字段数
        String value1 = iniFile.getValue(type, "func1", "");
        String c_title = iniFile.getValue(type, "c_title", "");
        funcId = StringUtils.parseIntAtIndex(value1, 1, ',');
        requestId = StringUtils.parseIntAtIndex(value1, 2, ',');
        if (getActivity() instanceof OptionsQueryManageActivity) {
            ((OptionsQueryManageActivity) getActivity()).titleView.setText(c_title);
        }
        for (int i = 0; i < cn; i++) {
            String cx = "c" + (i + 1);
            String col = iniFile.getValue(type, cx, "");
            String leftName = StringUtils.extractToken(col, 1, ',');
            int filedKey = StringUtils.parseIntAtIndex(StringUtils.extractToken(col, 3, ','), 1, ':');
            fieldKeys.add(filedKey);
            columnNames.put(filedKey, leftName);
        }
        // The first title goes into the fixed left header. Each other title becomes a header cell
        // one third of the screen wide, matching the right-list cells. For example, four keys give
        // one left title and three scrolling titles.
        for (int i = 0; i < fieldKeys.size(); i++) {
            if (i == 0) {
                titleText.setText(columnNames.get(fieldKeys.get(i)));
                titleText.setTextColor(getResources().getColor(R.color.text_gray));
                titleText.setBackgroundColor(dividerColor);
                titleText.setTextSize(14f);
            } else {
                TextView tv_item = new TextView(context);
                tv_item.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 3,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                tv_item.setGravity(Gravity.CENTER);
                tv_item.setText(columnNames.get(fieldKeys.get(i)));
                tv_item.setTextColor(getResources().getColor(R.color.text_gray));
                tv_item.setPadding(0, 15, 0, 15);
                tv_item.setTextSize(14);
                tv_item.setBackgroundColor(dividerColor);
                titleLayout.addView(tv_item);
            }
        }
    }

    /**
     * Labels the header (pull down) and footer (pull up) for pull, refreshing and release states
     * and removes their drawables. BOTH is set so that both directions start enabled.
     */
    private void setupPullLabels() {
        refreshScroll.setMode(PullToRefreshBase.Mode.BOTH);
        LoadingLayout headerLayout = refreshScroll.getLoadingLayoutProxy(true, false);
        headerLayout.setPullLabel("下拉刷新");
        headerLayout.setRefreshingLabel("正在刷新...");
        headerLayout.setReleaseLabel("松开刷新");
        headerLayout.setLoadingDrawable(null);
        LoadingLayout footerLayout = refreshScroll.getLoadingLayoutProxy(false, true);
        footerLayout.setPullLabel("上拉加载");
        footerLayout.setRefreshingLabel("好嘞! 正在加载...");
        footerLayout.setReleaseLabel("松开加载");
        footerLayout.setLoadingDrawable(null);
    }

    /**
     * Order matters. initBase supplies the query type and dates; buildTitleColumns needs that type
     * and sets the ids and fieldKeys; the adapters must exist before requestData, because its
     * reply notifies them. The menu comes from app.mTMenu, or from the JSON cached under txbj_menu
     * when that menu is empty.
     */
    @Override
    public void initAdapter() {
        initBase();
        buildTitleColumns(queryType);
        leftAdapter = new OrderQueryAdapter(1);
        rightAdapter = new OrderQueryAdapter(0);
        leftList.setAdapter(leftAdapter);
        rightList.setAdapter(rightAdapter);
        if (app.mTMenu.menuList.size() <= 0) {
            menu = new Gson().fromJson(app.spUtils.getString("txbj_menu"), TMenu.class);
        } else {
            menu = app.mTMenu;
        }
        requestData();
        setupPullLabels();
    }

    /**
     * Links the title and content scroll views both ways, so the header and the right columns
     * scroll horizontally together. dividerColor is read here because buildTitleColumns colours
     * the headers with it, so this must run before initAdapter.
     */
    @Override
    public void findViews() {
        leftList = rootView.findViewById(R.id.lv_Left);
        rightList = rootView.findViewById(R.id.lv_right);
        titleScroll = rootView.findViewById(R.id.lhsv_title);
        contentScroll = rootView.findViewById(R.id.lhsv_Content);
        refreshScroll = rootView.findViewById(R.id.contentScrollView);
        titleText = rootView.findViewById(R.id.tv_title);
        titleLayout = rootView.findViewById(R.id.ll_title);
        bufferLayout = rootView.findViewById(R.id.rl_buffer);
        resultText = rootView.findViewById(R.id.tv_result);
        progressBar = rootView.findViewById(R.id.pb);
        titleScroll.setLinkageScrollView(contentScroll);
        contentScroll.setLinkageScrollView(titleScroll);
        refreshScroll.setOnRefreshListener(refreshListener);
        leftList.setOnItemClickListener(itemClickListener);
        rightList.setOnItemClickListener(itemClickListener);
        dividerColor = ThemeManager.getInstance().getColor(R.color.ql_divider);
    }

    /**
     * Without arguments, queryType stays an empty string and the dates stay null.
     */
    protected void initBase() {
        if (getArguments() != null) {
            queryType = getArguments().getString("query_type");
            startDate = getArguments().getString("startdate");
            endDate = getArguments().getString("enddate");
        }
    }

    /**
     * Sends one page of the query for the logged-in account. It creates the handler if needed and
     * sets it on app.mTradeqqNet, so the reply is delivered to this fragment's handler. The start
     * record, page size, dates and query section are then packed into a TradeBaseBean and sent
     * with funcId and requestId.
     */
    protected void requestData() {
        if (handler == null) {
            initHandler();
        }
        app.mTradeqqNet.setHandler(handler);
        TradeBaseBean mTradeBaseBean = new TradeBaseBean();
        AccountInfo.BasicInfo mBasicInfo = app.qqAccountInfo.mBasicInfo;
        mTradeBaseBean.zjzh = mBasicInfo.ZJZH;
        mTradeBaseBean.tradePwd = mBasicInfo.PassWord;
        mTradeBaseBean.start = pageStart;
        mTradeBaseBean.requesNum = pageSize;
        mTradeBaseBean.dataStart = startDate;
        mTradeBaseBean.dataStop = endDate;
        DebugLog.logDebug("dataStart==" + startDate + ",dataStop==" + endDate);
        mTradeBaseBean.type = queryType;
        RequestBuilder.sendTradeRequest(app.mTradeqqNet, mTradeBaseBean, funcId, requestId);
    }

    /**
     * Builds one OrderQueryInfo per record, whose FiledList holds the text of every configured
     * field key. getText takes no row index, so these reads follow the getNumber(i) call for the
     * same row. Keys 220 and 737 get extra handling before the row is added.
     */
    private void parseRecords(RecordSet recordSet) {
        for (int i = 0; i < recordSet.getCount(); i++) {
            recordSet.getNumber(i);
            OrderQueryInfo mCurDetail = new OrderQueryInfo();
            mCurDetail.FiledList.clear();
            for (int j = 0; j < fieldKeys.size(); j++) {
                int key = fieldKeys.get(j);
                String val = recordSet.getText(key);
                mCurDetail.FiledList.put(key, val);
                switch (key) {
                    // A value that already names an open or a close is stored as is. Otherwise a
                    // direction is appended, taken from field 1998 or, if that is empty, mapped
                    // from field 1750. For example, 买入 with field 1750 equal to "1" becomes 买入开仓.
                    // For "G" the original value is dropped and only the adjustment label is
                    // stored.
                    case 220://补上开平仓方向
                        String str = "开仓";
                        boolean isDirect = val.contains("开仓") || val.contains("平仓");
                        if (!isDirect) {
                            str = recordSet.getText(1998);
                            if (StringUtils.isEmpty(str)) {
                                String value = recordSet.getText(1750);//1：开仓，2：平仓，G：合约持仓调整
                                if ("1".equals(value)) {
                                    str = "开仓";
                                } else if ("2".equals(value)) {
                                    str = "平仓";
                                } else if ("G".equals(value)) {
                                    str = "合约持仓调整";
                                    val = "";
                                }
                            }
                            mCurDetail.FiledList.put(key, val + str);
                        }
                        break;
                    case 737://合约名称
                        // A blank name is filled from the menu entry whose code equals field 183.
                        // The loop does not stop at a match, so the last matching entry wins; with
                        // no match the field stays blank.
                        if (TextUtils.isEmpty(val) || TextUtils.isEmpty(val.trim())) {
                            if (menu != null && menu.menuList.size() > 0) {
                                for (TypeTmenu tMenu : menu.menuList) {
                                    if (tMenu.code.equals(recordSet.getText(183))) {
                                        val = tMenu.name;
                                        mCurDetail.hyName = val;
                                        mCurDetail.FiledList.put(key, val);
                                    }
                                }
                            }
                        }
                        break;
                }
            }
            orderList.add(mCurDetail);
        }
    }

    /**
     * Replaces the list with this reply's rows; skipped when the fragment is not attached to an
     * activity.
     */
    private void reloadRecords(RecordSet recordSet) {
        if (getActivity() != null) {
            orderList.clear();
            parseRecords(recordSet);
        }
    }

    public static OrderQueryFragment newInstance(Bundle bundle) {
        OrderQueryFragment fragment = new OrderQueryFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Messages 102 and 106 show the result text with the current lists and close the refresh
     * indicator. Message 100 is used only when arg1 equals requestId and obj is a RecordSet. In
     * that case the rows are appended or reloaded according to isLoadingMore, totalCount is
     * updated, and the empty or data view is chosen from the row count.
     */
    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 102:
            case 106:
                updateViewState(false, true);
                leftAdapter.notifyDataSetChanged();
                rightAdapter.notifyDataSetChanged();
                refreshScroll.onRefreshComplete();
                break;
            case 100:
                if (msg.arg1 == requestId) {
                    if (msg.obj instanceof RecordSet) {
                        if (isLoadingMore) {
                            appendRecords((RecordSet) msg.obj);
                        } else {
                            reloadRecords((RecordSet) msg.obj);
                        }
                        totalCount = ((RecordSet) msg.obj).getLength(1831);
                        if (orderList != null && orderList.size() != 0)
                            updateViewState(false, false);
                        else updateViewState(false, true);
                        leftAdapter.notifyDataSetChanged();
                        rightAdapter.notifyDataSetChanged();
                        refreshScroll.onRefreshComplete();
                    }
                }
                break;
        }
    }

    /**
     * Adds a load-more reply's rows; an empty reply or a detached fragment leaves the list
     * unchanged.
     */
    private void appendRecords(RecordSet recordSet) {
        if (getActivity() != null) {
            if (recordSet.getCount() > 0) {
                parseRecords(recordSet);
            }
        }
    }

    /**
     * isRequest shows the buffer area with its progress bar. Otherwise an empty result shows the
     * buffer area with the result text, and data hides the buffer area.
     */
    private void updateViewState(boolean isRequest, boolean isNoData) {
        if (isRequest) {
            bufferLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            resultText.setVisibility(View.GONE);
        } else {
            if (isNoData) {
                bufferLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                resultText.setVisibility(View.VISIBLE);
            } else {
                bufferLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                resultText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds one title:value line per column, in fieldKeys order, for the tapped row and shows
     * them in an OrderConfirmDialog. The row is read from rightAdapter, but both adapters index
     * the same orderList, so a position from either list gives the same row.
     */
    private void showDetail(int position) {
        Bundle mBundle = new Bundle();
        ArrayList<String> detail = new ArrayList<>();
        OrderQueryInfo orderQueryInfo = (OrderQueryInfo) rightAdapter.getItem(position);
        SparseArray<String> filedList = orderQueryInfo.FiledList;
        for (int j = 0; j < columnNames.size(); j++) {
            Integer key = fieldKeys.get(j);
            String value = String.format("%s:%s", columnNames.get(key), filedList.get(key));
            detail.add(value);
        }
        String title = "详情";
        mBundle.putString("order_name", title);
        mBundle.putStringArrayList("order_content", detail);
        OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(mBundle);
        dialog.show(getFragmentManager(), OrderQueryFragment.class.getSimpleName());
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_item_mlistview_base_orderquery;
    }

    /**
     * 自定义适配器 分左右2个
     */
    class OrderQueryAdapter extends BaseAdapter {
        /**
         * 1 renders the fixed left column from fieldKeys[0]; 0 renders the remaining keys as
         * scrolling cells. Both instances read the shared orderList.
         */
        int viewType;

        public OrderQueryAdapter(int viewType) {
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

        /**
         * Cells are created only when a row view is first inflated, then reused through the
         * RowHolder tag, so fieldKeys at that moment fixes the cell count. Right rows get
         * fieldKeys.size() - 1 cells, each a third of the screen wide. For example, four keys give
         * three cells, and cell i - 1 shows key i.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder rowHolder;
            if (convertView == null) {
                rowHolder = new RowHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_item_mlistview_query, parent, false);
                rowHolder.rowLayout = convertView.findViewById(R.id.ll_itme);
                switch (viewType) {
                    case 0:
                        for (int i = 0; i < fieldKeys.size() - 1; i++) {
                            TextView textView = new TextView(context);
                            textView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 3, ViewGroup.LayoutParams.MATCH_PARENT));
                            textView.setGravity(Gravity.CENTER);
                            textView.setMaxLines(1);
                            textView.setEllipsize(TextUtils.TruncateAt.END);
                            textView.setTextColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));
                            textView.setTextSize(11f);
                            rowHolder.rowLayout.addView(textView);
                        }
                        break;
                    case 1:
                        TextView textView = new TextView(context);
                        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        textView.setGravity(Gravity.CENTER);
                        textView.setTextColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));
                        textView.setTextSize(11f);
                        rowHolder.rowLayout.addView(textView);
                        break;
                }
                convertView.setTag(rowHolder);
            } else {
                rowHolder = (RowHolder) convertView.getTag();
            }

            switch (viewType) {
                case 0:
                    for (int i = 1; i < fieldKeys.size(); i++) {
                        TextView textView = (TextView) rowHolder.rowLayout.getChildAt(i - 1);
                        int key = fieldKeys.get(i);
                        textView.setText(orderList.get(position).FiledList.get(key));
                    }
                    break;
                case 1:
                    TextView tvltemText = (TextView) rowHolder.rowLayout.getChildAt(0);
                    int key = fieldKeys.get(0);
                    // When the left value is blank, the name of the first menu entry whose code
                    // equals the row's zqdm is shown instead. With no match, the text is not set.
                    if (menu != null && TextUtils.isEmpty(orderList.get(position).FiledList.get(key).trim())) {
                        for (TypeTmenu tMenu : menu.menuList) {
                            if (tMenu.code.equals(orderList.get(position).zqdm)) {
                                tvltemText.setText(tMenu.name);
                                break;
                            }
                        }
                    } else {
                        tvltemText.setText(orderList.get(position).FiledList.get(key));
                    }
                    break;
            }
            return convertView;
        }

        /**
         * Keeps the row's cell container so getView can reach the cells of a recycled view without
         * another lookup.
         */
        class RowHolder {
            LinearLayout rowLayout;
        }
    }
}
