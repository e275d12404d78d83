/*
 * Shows a contract list filtered by a menu entry (market, code and name) and four filter values:
 * direction, date, xsd and hyd. loadStockList builds a HybjBean from these and sends it with
 * QuoteRequests.requestHybj. Filters come from saved preferences at start-up, from
 * HybjFilterActivity's result, or are re-sent on status event type 4. Replies come in through
 * onEvent, are reshaped into a Message and fill listAdapter in onMessage. Header columns are built
 * from the saved field ids; each column has its own SortClickListener that sends the current
 * request again with a new sortType. Registered horizontal scroll views are kept in step by
 * registerScrollView and syncScroll.
 */
package com.sellalia.hq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import trade.protocol.QuoteRequests;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.HybjStockAdapter;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.HybjBean;
import com.sellalia.common.bean.StockListData;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.view.HScrollViewContract;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DrawableUtil;
import com.sellalia.utils.LabelUtils;
import com.sellalia.utils.StockFieldUtils;
import com.sellalia.utils.VolumeFormatter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HybjActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = HybjActivity.class.getSimpleName();
    private TextView backView;
    private ListView listView;
    private TextView titleView;
    private ImageView sxIcon;
    private TextView showSxView;
    private ImageView refreshIcon;

    private HybjStockAdapter listAdapter;
    /**
     * Header cell of the column sorted last; its background is reset when another column is
     * sorted.
     */
    private View lastSortRow;
    /**
     * Holds the field id of the sorted column, not its position; -1 until the first sort.
     */
    private int selectedPos = -1;

    /**
     * 滑动视图
     */
    public HorizontalScrollView scrollView;
    private LinearLayout groupLayout;
    private HScrollViewContract headerScroll;
    protected List<HScrollViewContract> scrollViews = new ArrayList<>();
    private TextView lastSortView;

    private TextView nameView;

    private List<Integer> columnIndexes;
    private HybjBean requestBean;
    private TypeTmenu selectedMenu;
    /**
     * Current filter values: -1 is the default for direction, date and xsd, 0 for hyd, the same
     * defaults used when loading saved values.
     */
    private int direction = -1;
    private int date = -1;
    private int xsd = -1;
    private int hyd = -1;

    @Override
    public void onMessage(Message msg) {
        // Cases 100 and 101 are handled the same; only replies whose arg1 is 28 (the value onEvent
        // forwards) are used, and each replaces the adapter's data using the market of the last
        // request.
        switch (msg.what) {
            case 100:
                if(msg.arg1 == 28) {
                    dismissLoading();

                    if (msg.obj instanceof StockListData) {
                        StockListData stockListData = (StockListData) msg.obj;
                        listAdapter.setData(stockListData.mStockInfos, requestBean.market);
                    }
                }
                break;
            case 101:
                if(msg.arg1 == 28){
                    dismissLoading();

                    if (msg.obj instanceof StockListData) {
                        StockListData stockListData = (StockListData) msg.obj;
                        listAdapter.setData(stockListData.mStockInfos, requestBean.market);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_hybj);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        // The header scroller is registered first, so it is one of the views syncScroll moves.
        scrollViews.add(headerScroll);

        titleView.setText("\u5408\u7ea6\u7b5b\u9009");
        refreshIcon.setImageResource(R.mipmap.qqbd_search);
        nameView.setTextColor(getResources().getColor(R.color.ql_zx_list_text));
        nameView.setBackgroundColor(getResources().getColor(R.color.ql_zx_list_title_bg));

        // Column order here sets both the header cells and the adapter's cells, since the same
        // list is passed to HybjStockAdapter and to every request.
        columnIndexes = app.spUtils.getHybjFieldIds();
        for (Integer columnIndex : columnIndexes) {
            LinearLayout columnLayout = new LinearLayout(appContext);
            // Each column is a fifth of the screen wide; extra columns go past the screen edge and
            // are reached by horizontal scrolling.
            columnLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, LinearLayout.LayoutParams.MATCH_PARENT));
            columnLayout.setGravity(Gravity.CENTER);
            columnLayout.setBackgroundColor(getResources().getColor(R.color.ql_zx_list_title_bg));

            final TextView textView = new TextView(appContext);
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            textView.setGravity(Gravity.CENTER);
            textView.setText(StockFieldUtils.getFieldName(columnIndex));
            textView.setTextColor(getResources().getColor(R.color.ql_zx_list_text));

            // Each column gets its own listener, so each column keeps its own ascending/descending
            // state.
            columnLayout.setOnClickListener(new SortClickListener(columnIndex, textView));

            columnLayout.addView(textView);

            groupLayout.addView(columnLayout);
        }

        // 添加adapter
        listAdapter = new HybjStockAdapter(this, screenWidth, columnIndexes);
        listView.setAdapter(listAdapter);

        //解决拖动到上下端出现蓝色阴影问题
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // When a saved filter exists, the menu entry is read back from JSON and the four values
        // from preferences.
        if(app.spUtils.getBoolean("is_save_hysx")){
            String titleStr = app.spUtils.getString("hybj_title");
            Gson gson = new Gson();
            selectedMenu = gson.fromJson(titleStr, TypeTmenu.class);
            direction = app.spUtils.getInt("hybj_type",-1);
            date = app.spUtils.getInt("hybj_date",-1);
            xsd = app.spUtils.getInt("hybj_xsd",-1);
            hyd = app.spUtils.getInt("hybj_hyd",0);

            // If the saved menu JSON gives null, menu index 0 is used with the saved filter
            // values.
            if (selectedMenu != null) {
                loadStockList(selectedMenu, direction, date, xsd, hyd);
            } else {
                loadStockList(0, direction, date, xsd, hyd);
            }
        } else {
            // With no saved filter: first menu entry, all defaults.
            loadStockList(0, -1, -1, -1, 0);
        }
    }

    @Override
    protected void initParams() {
        backView = findViewById(R.id.tv_back);
        listView = findViewById(R.id.lv_hybj);
        titleView = findViewById(R.id.tv_title);
        showSxView = findViewById(R.id.tv_showSx);
        headerScroll = findViewById(R.id.hsvc);
        groupLayout = findViewById(R.id.ll_group);
        nameView = findViewById(R.id.tv_name);
        sxIcon = findViewById(R.id.iv_sx);
        refreshIcon = findViewById(R.id.iv_refresh);
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        sxIcon.setOnClickListener(this);
        refreshIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks that come too close together are dropped.
        if (VolumeFormatter.isFastClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.iv_sx:
                Intent sxIntent = new Intent(this, HybjFilterActivity.class);
                // The filter screen reports back through onActivityResult.
                startActivityForResult(sxIntent, 11);
                break;
            case R.id.iv_refresh:
                Intent searchIntent = new Intent(this, SearchActivity.class);
                startActivity(searchIntent);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.logDebug(TAG,"onActivityResult()");
        // Acts on any RESULT_OK reply; the request code is not checked.
        if(resultCode == RESULT_OK){
            // The filter screen returns the menu entry as a Serializable extra plus four int
            // extras.
            selectedMenu = (TypeTmenu) data.getSerializableExtra("hybj_title");
            direction = data.getIntExtra("hybj_type", -1);
            date = data.getIntExtra("hybj_date", -1);
            xsd = data.getIntExtra("hybj_xsd", -1);
            hyd = data.getIntExtra("hybj_hyd", 0);

            loadStockList(selectedMenu, direction, date, xsd, hyd);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams param) {
        int messageType = param.getWhat();
        int msgWhat = param.getArg1();
        int arg3 = param.getArg3();
        Object arg4 = param.getObj();
        // Reshapes the bus event: param.arg1 becomes Message.what, param.arg3 becomes arg1, arg2
        // is kept. Example: arg1 100, arg2 145, arg3 28 gives what 100, arg1 28.
        Message message = new Message();
        message.arg1 = param.getArg3();
        message.arg2 = param.getArg2();
        message.obj = arg4;
        message.what = param.getArg1();

        Log.i(TAG, ""+TAG + ">>>onEvent--->type:" + messageType + "--->[" + msgWhat + "," + arg3 + "]");

        // Only type 0 events with arg2 145 and arg3 28 reach onMessage; all other events are just
        // logged.
        if (messageType == 0 && param.getArg2() == 145 && param.getArg3() == 28) {
            onMessage(message);
        }
    }

    //获取数据
    private void loadStockList(int arg1, int direction, int date, int xsd, int hyd) {

        DebugLog.logInfo(TAG, "direction:" + direction + " date:" + date + " xsd:" + xsd + " hyd:" + hyd);

        // Clears the shared app-wide stock list before each new request.
        app.mStockInfos.clear();

        requestBean = new HybjBean();
        // Byte casts keep -1 as -1, since -1 fits in a signed byte.
        requestBean.direction = (byte) direction;
        requestBean.date = (byte) date;
        requestBean.xsd = (byte) xsd;
        requestBean.hyd = (byte) hyd;

        // HybjBean其他参数
        requestBean.sortType = (byte) StockFieldUtils.toSortType(188, true);
        requestBean.flag = 1;
        requestBean.startPos = 0;
        requestBean.num = -1;

        // If the in-memory menu is empty, it is restored from the saved txbj_menu JSON, but only
        // when that JSON gives a non-empty list.
        if (app.mTMenu.menuList.isEmpty()) {
            String menuStr = app.spUtils.getString("txbj_menu");
            Gson gson = new Gson();
            TMenu selectTMenu = gson.fromJson(menuStr, TMenu.class);
            if (selectTMenu != null) {
                if (selectTMenu.menuList.size() > 0) {
                    app.mTMenu = selectTMenu;
                }
            }
        }

        // arg1 is an index into the menu list; selectedMenu is set here, so later reloads use the
        // TypeTmenu overload.
        selectedMenu = app.mTMenu.menuList.get(arg1);
        requestBean.market = selectedMenu.market;
        requestBean.code = selectedMenu.code;

        String typeStr = selectedMenu.name;
        String directionStr = LabelUtils.getWarrantTypeName(direction);
        String dateStr = LabelUtils.getPeriodName(date);
        String xsdStr = LabelUtils.getMoneynessName(xsd);
        String hydStr = LabelUtils.getActivityName(hyd);
        // The summary joins the menu name and the four filter labels with "+".
        showSxView.setText(typeStr + "+" + directionStr + "+" + dateStr + "+" + xsdStr + "+" + hydStr);

        // Sets app.mHqNet's handler to this activity's handler before the request is sent.
        app.mHqNet.setHandler(handler);

        QuoteRequests.requestHybj(app.mHqNet, requestBean, columnIndexes);
    }

    /**
     * Same as the index overload, but takes market, code and name straight from the given entry,
     * without looking up app.mTMenu or changing selectedMenu.
     */
    private void loadStockList(TypeTmenu tTMenu, int direction, int date, int xsd, int hyd) {
        DebugLog.logInfo(TAG, tTMenu.toString());
        DebugLog.logInfo(TAG, "direction:" + direction + " date:" + date + " xsd:" + xsd + " hyd:" + hyd);

        app.mStockInfos.clear();
        requestBean = new HybjBean();
        requestBean.direction = (byte) direction;
        requestBean.date = (byte) date;
        requestBean.xsd = (byte) xsd;
        requestBean.hyd = (byte) hyd;

        // HybjBean其他参数
        requestBean.sortType = (byte) StockFieldUtils.toSortType(188, true);
        requestBean.flag = 1;
        requestBean.startPos = 0;
        requestBean.num = -1;

        requestBean.market = tTMenu.market;
        requestBean.code = tTMenu.code;

        String typeStr = tTMenu.name;
        String directionStr = LabelUtils.getWarrantTypeName(direction);
        String dateStr = LabelUtils.getPeriodName(date);
        String xsdStr = LabelUtils.getMoneynessName(xsd);
        String hydStr = LabelUtils.getActivityName(hyd);
        showSxView.setText(typeStr + "+" + directionStr + "+" + dateStr + "+" + xsdStr + "+" + hydStr);

        app.mHqNet.setHandler(handler);

        QuoteRequests.requestHybj(app.mHqNet, requestBean, columnIndexes);
    }

    @Override
    public void onBusEvent(StatusEvent event) {
        super.onBusEvent(event);

        // Type 4 repeats the current request; if no menu entry has been chosen yet, initListener
        // runs again and does the initial load.
        if(event.getType() == 4){
            if (selectedMenu != null) {
                loadStockList(selectedMenu, direction, date, xsd, hyd);
            } else {
                initListener();
            }
        }
    }

    /**
     * 排序监听器
     */
    private class SortClickListener implements View.OnClickListener {

        private TextView sortView;
        private int sortColumn;
        private boolean ascending = true;

        public SortClickListener(int sortColumn, TextView sortView) {
            this.sortColumn = sortColumn;
            this.sortView = sortView;
        }

        @Override
        public void onClick(View v) {
            // Sorting is ignored while the current request has no contract code.
            if (TextUtils.isEmpty(requestBean.code)){
                return;
            }

            v.setBackgroundColor(getResources().getColor(R.color.ql_hybj_filed_selected_bg));
            // Clicking a different column clears the previous column's arrow and background;
            // clicking the same column keeps them.
            if (selectedPos != -1 && selectedPos != sortColumn) {
                if(lastSortView != null){
                    lastSortView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                }
                if(lastSortRow != null){
                    lastSortRow.setBackgroundColor(getResources().getColor(R.color.ql_hybj_filed_bg));
                }
            }

            // The flag flips before the request, so the first click on a column sorts with
            // ascending false and shows sort_down; the next click sorts ascending with sort_up.
            if (ascending) {
                ascending = false;
                DrawableUtil.setTextViewDrawables(appContext, sortView, 0, 0, R.mipmap.sort_down, 0);
            } else {
                ascending = true;
                DrawableUtil.setTextViewDrawables(appContext, sortView, 0, 0, R.mipmap.sort_up, 0);
            }

            // Only sortType changes; the filters and market/code of the existing requestBean are
            // kept for the new request.
            requestBean.sortType = (byte) StockFieldUtils.toSortType(sortColumn, ascending);

            app.mHqNet.setHandler(handler);
            QuoteRequests.requestHybj(app.mHqNet, requestBean, columnIndexes);

            // Recorded after sending, so the next click on another column can reset this one.
            selectedPos = sortColumn;
            lastSortView = sortView;
            lastSortRow = v;
        }
    }

    /**
     * A newly registered row scroller takes the horizontal offset of the last registered view;
     * e.g. a last offset of 240 makes the new view scroll to 240. The scroll is posted to listView
     * so it runs on the UI thread after the current message, and offset 0 needs no scroll.
     */
    public void registerScrollView(final HScrollViewContract scrollView) {
        int scrollViewsSize = scrollViews.size();
        if (!scrollViews.isEmpty()) {
            int lastScrollX = scrollViews.get(scrollViewsSize - 1).getScrollX();
            if (lastScrollX != 0) {
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(lastScrollX, 0);
                    }
                });
            }
        }
        scrollViews.add(scrollView);
    }

    /**
     * 同步滑动：除当前滚动视图外，其他视图滚动到同一位置
     *
     * @param l 横向滚动距离
     * @param t 纵向滚动距离
     * @param oldl
     * @param oldt
     */
    public void syncScroll(int l, int t, int oldl, int oldt) {
        // Moves every registered view except the one held in the scrollView field (compared by
        // reference) smoothly to (l, t).
        for (HScrollViewContract view : scrollViews) {
            if (scrollView != view) {
                view.smoothScrollTo(l, t);
            }
        }
    }
}
