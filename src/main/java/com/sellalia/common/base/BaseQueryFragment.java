/*
 * Shows a list of order records as rows with a fixed name cell and a horizontally scrolling strip
 * of value cells, under a header laid out the same way, and keeps every strip scrolled to the same
 * offset. findViews locates the header and the list. initAdapter builds one row per entry of
 * orderList, with one cell per entry of columnIndexes, and subclasses finish each row in bindItem
 * and react to row taps in onColumnClick. All registered scroll views share this fragment as their
 * listener, so moving any one of them moves the rest. calcProfit turns an option position and its
 * prices into a profit string with two decimals.
 */
package com.sellalia.common.base;

import android.graphics.Color;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.feng.skin.manager.ThemeManager;

import com.datong.fz.R;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.common.view.NoticeManager;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.MarketIconUtils;

import com.sellalia.common.bean.NoticeInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseQueryFragment extends BaseFragment implements LinkageHScrollView.ScrollListener {
    private final static String TAG = BaseQueryFragment.class.getSimpleName();

    protected GenericListAdapter<OrderQueryInfo> adapter;
    protected List<OrderQueryInfo> orderList = new ArrayList<OrderQueryInfo>();
    /**
     * Holds the header strip and every row strip registered through registerScrollView;
     * onScrollChanged walks this list.
     */
    protected List<LinkageHScrollView> scrollViews = new ArrayList<LinkageHScrollView>();

    protected int sortType;
    protected int orderType;

    protected int columnCount;
    protected int rowCount;

    /**
     * Positions into each order's FiledList. Each entry becomes one value cell, in list order, so
     * a column is shown only if its index is here.
     */
    protected List<Integer> columnIndexes = new ArrayList<>();

    protected LinearLayout groupLayout;
    protected TextView nameView;
    protected ListView listView;

    private int dividerColor;
    private LinkageHScrollView headerScroll;

    /**
     * Each registered view reports its scrolls to onScrollChanged and is moved there when another
     * registered view scrolls.
     */
    public void registerScrollView(LinkageHScrollView v) {
        v.setOnScrollViewListener(this);
        scrollViews.add(v);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_base_query1;
    }

    @Override
    public void initAdapter() {
        adapter = new GenericListAdapter<OrderQueryInfo>(getActivity(), R.layout.ql_item_listview_basequery1, orderList) {
            @Override
            public void convert(ViewHolder holder, final OrderQueryInfo order) {
                LinearLayout llLeft = holder.getView(R.id.ll_main);

                TextView tvName = holder.getView(R.id.tv_name);
                tvName.setText(order.hyName);
                // A dash anywhere in fdyk picks blue text and otherwise red, e.g. "-12.50" gives
                // blue and "12.50" gives red. A selected row uses white in both cases, over the
                // theme background set below. fdyk must not be null, or contains throws
                // NullPointerException.
                if (order.fdyk.contains("-")){
                    //设置图标
                    MarketIconUtils.setDrawableLeft(BaseQueryFragment.this.context,tvName,order.market);
                    tvName.setTextColor(order.isSelected ? Color.WHITE : Color.parseColor("#1467ba"));
                }else {
                    //设置图标
                    MarketIconUtils.setDrawableLeft(BaseQueryFragment.this.context,tvName,order.market);
                    tvName.setTextColor(order.isSelected ? Color.WHITE : Color.parseColor("#a52424"));
                }

                LinkageHScrollView hScrollView = holder.getView(R.id.lhsv);
                hScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                // Registering the row strip lets it follow the header and the other rows when any
                // of them is scrolled sideways.
                registerScrollView(hScrollView);
                LinearLayout llRight = holder.getView(R.id.ll_group);

                // Row views can be reused by the list, so the old cells are cleared before this
                // order's cells are added; without this, each bind would append more cells.
                llRight.removeAllViews();
                for (Integer index : columnIndexes) {
                    TextView tvRight = new TextView(BaseQueryFragment.this.context);
                    // Each cell is a quarter of the screen width, e.g. 270 px on a 1080 px wide
                    // screen, so four cells fill the visible part and further cells are reached by
                    // scrolling the strip.
                    tvRight.setLayoutParams(new LinearLayout.LayoutParams(BaseQueryFragment.this.screenWidth / 4, LinearLayout.LayoutParams.MATCH_PARENT));
                    tvRight.setGravity(Gravity.CENTER);
                    BaseQueryFragment.this.context.getResources().getColor(R.color.ql_text_main);
                    if (order.fdyk.contains("-")){
                        tvRight.setTextColor(order.isSelected ? Color.WHITE : Color.parseColor("#1467ba"));
                    }else {
                        tvRight.setTextColor(order.isSelected ? Color.WHITE : Color.parseColor("#a52424"));
                    }
                    // Each index must be within order.FiledList, or get throws
                    // IndexOutOfBoundsException.
                    tvRight.setText(order.FiledList.get(index));
                    llRight.addView(tvRight);
                }

                holder.getView(R.id.rl_show).setVisibility(order.isShowBtn ? View.VISIBLE : View.GONE);

                if (order.isSelected) {
                    tvName.setBackgroundColor(getActivity().getResources().getColor(R.color.ql_page_theme_color));
                    llRight.setBackgroundColor(getActivity().getResources().getColor(R.color.ql_page_theme_color));
                } else {
                    tvName.setBackgroundColor(Color.TRANSPARENT);
                    llRight.setBackgroundColor(Color.TRANSPARENT);
                }
                // The position is read when the row is bound and fixed in the listener; tapping
                // either half of the row passes it to onColumnClick.
                llLeft.setOnClickListener(new ItemClickListener(holder.getPosition()));
                llRight.setOnClickListener(new ItemClickListener(holder.getPosition()));
                // The subclass hook runs last, so it can change anything this method has already
                // set on the row.
                BaseQueryFragment.this.bindItem(holder, order);
            }
        };
        listView.setAdapter(adapter);
    }

    public abstract void bindItem(ViewHolder holder, OrderQueryInfo order);

    @Override
    public void findViews() {
        // The header reuses the row ids lhsv, tv_name and ll_group inside rootView, and its name
        // cell and strip are painted with the theme divider colour.
        dividerColor=ThemeManager.getInstance().getColor(R.color.ql_divider);
        headerScroll = rootView.findViewById(R.id.lhsv);
        // The header strip is registered first, so row strips added later by the adapter follow
        // its scroll.
        registerScrollView(headerScroll);
        nameView =rootView.findViewById(R.id.tv_name);
        nameView.setBackgroundColor(dividerColor);
        groupLayout = rootView.findViewById(R.id.ll_group);
        groupLayout.setBackgroundColor(dividerColor);
        // initAdapter calls setAdapter on listView, so findViews has to run before it.
        listView = rootView.findViewById(R.id.lv_query);
    }

    @Override
    public void onScrollChanged(LinkageHScrollView scrollView, int l, int t, int oldl, int oldt) {
        for (LinkageHScrollView syncScrollView : scrollViews) {
            if (scrollView != syncScrollView) {
                syncScrollView.scrollTo(l, t);
            }
        }
    }


    /**
     * Does nothing here; subclasses override it to handle a tap on the row at the given list
     * position.
     */
    protected void onColumnClick(int index) {

    }

    @Override
    public void handleResultMessage(Message msg) {
        // Only the arg1 value 243 is handled: when its payload is a NoticeInfo, it is shown
        // through NoticeManager. Any other arg1 is ignored.
        switch (msg.arg1) {
            case 243:
                if (msg.obj != null && msg.obj instanceof NoticeInfo) {
                    NoticeInfo result = (NoticeInfo) msg.obj;
                    NoticeManager.getInstance().showNotice(getActivity(), result);
                }
                break;
        }
    }

    /**
     * @param order 委托记录的实体类
     * @param openPriceStr 行权价格
     * @param StockcurrentPrice 标的时价
     * @param hycale 合约单位
     */
    protected String calcProfit(OrderQueryInfo order, float openPriceStr, float StockcurrentPrice, int hycale) {
        DebugLog.logDebug(TAG, "标的现价：" + StockcurrentPrice + "  成交均价:" + order.cjjPrice + " 行权价：" + openPriceStr + " 张数:" + order.hynum +" 合约单位:"+hycale);
        // Per-unit result: a bought call earns max(S − K, 0) minus the premium paid, and a sold
        // call gets the reverse; puts use max(K − S, 0) instead. Any hyType other than C or P, or
        // any posType other than 0 or 1, leaves profit at 0, giving "0.00".
        float profit = 0;
        if (TextUtils.equals(order.hyType, "C")) {// 认购
            if (order.posType == 0) {// 买
                profit = Math.max(StockcurrentPrice - openPriceStr, 0) - Math.abs(order.cjjPrice);
            } else if (order.posType == 1) {// 卖
                profit = -Math.max(StockcurrentPrice - openPriceStr, 0) + Math.abs(order.cjjPrice);
            }
        } else if (TextUtils.equals(order.hyType, "P")) {// 认沽
            if (order.posType == 0) {// 买
                profit = Math.max(openPriceStr - StockcurrentPrice, 0) - Math.abs(order.cjjPrice);
            } else if (order.posType == 1) {// 卖
                profit = -Math.max(openPriceStr - StockcurrentPrice, 0) + Math.abs(order.cjjPrice);
            }
        }

        // Example: a bought call with current price 3.2, strike 3.0, average price 0.05 and 2
        // contracts of 10000 units gives (0.2 − 0.05) × 2 × 10000, about 3000, returned as
        // "3000.00".
        float fValue = profit*order.hynum*hycale;
        // The float is widened to double, so its binary error is carried in, and setScale rounds
        // the value half up to two places. A NaN or infinite fValue makes the BigDecimal
        // constructor throw NumberFormatException.
        BigDecimal decimal = new BigDecimal(fValue);
        return decimal.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
    }

    /**
     * One instance per bound half-row, holding the list position it was created with.
     */
    private class ItemClickListener implements View.OnClickListener {
        private int position;

        private ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            onColumnClick(position);
        }
    }
}
