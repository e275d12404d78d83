/*
 * Base for order-query list screens: it shows OrderQueryInfo rows whose columns scroll sideways
 * together and lets a tapped row open its llOfCancelAndChange panel. In check mode it also shows
 * per-row checkboxes and two extra buttons. checkMode must be set through setCheckMode before the
 * view is created, because getLayoutId, findViews and initAdapter all read it. The adapter binds
 * the shared parts of each row and leaves the rest to bindItem, and row taps change
 * expandedPosition and rebind the list.
 */
package com.sellalia.common.base;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import trade.protocol.RecordSet;

import cn.feng.skin.manager.ThemeManager;

import com.datong.fz.R;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.common.view.NoticeManager;
import com.sellalia.utils.MarketIconUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseOrderQueryFragment extends BaseFragment implements LinkageHScrollView.ScrollListener {
    protected LinkageHScrollView scrollView;
    protected ListView listView;
    protected RelativeLayout rlBuffer;
    protected ProgressBar progressBar;
    protected TextView tvResult, tvName;
    protected GenericListAdapter<OrderQueryInfo> adapter;
    protected List<Integer> selectedPositions = new ArrayList<>();
    protected List<OrderQueryInfo> orderList = new ArrayList<>();
    private ArrayList<ViewHolder> holders = new ArrayList<>();
    /**
     * Row whose panel is open, or -1 for none; only one row can be expanded, because binding
     * resets every other row.
     */
    public int expandedPosition = -1;
    protected List<LinkageHScrollView> scrollViews = new ArrayList<>();
    /**
     * -1 selects the plain layouts; any other value selects the checkbox layouts and wires the two
     * extra buttons.
     */
    public int checkMode = -1;
    protected boolean isCheckMode = false;
    protected LinearLayout llGroup;
    public Button confirmButton;
    private int whiteColor;

    @Override
    public int getLayoutId() {
        // Called from onCreateView, so setCheckMode must come first; it also sets isCheckMode as a
        // side effect.
        if (checkMode != -1) {
            this.isCheckMode = true;
            return R.layout.ql_fragment_base_orderquery_all;
        }
        this.isCheckMode = false;
        return R.layout.ql_fragment_base_orderquery;
    }

    @Override
    public void initAdapter() {
        int layoutId = R.layout.ql_item_listview_base_orderquery;
        if (checkMode != -1)
            layoutId = R.layout.ql_item_listview_base_orderquery_checkbox;
        adapter = new GenericListAdapter<OrderQueryInfo>(getActivity(), layoutId, orderList) {
            @Override
            protected void onItemBound(ViewHolder holder, final OrderQueryInfo orderInfo, final int position) {
                // Falls back to hydm when hyName is empty.
                holder.setText(R.id.tv_name, TextUtils.isEmpty(orderInfo.hyName) ? orderInfo.hydm : orderInfo.hyName);
                holder.setTextColor(R.id.tv_name, ThemeManager.getInstance().getColor(R.color.ql_text_main));
                TextView tvName = holder.getView(R.id.tv_name);
                MarketIconUtils.setDrawableLeft(BaseOrderQueryFragment.this.context, tvName, orderInfo.market);

                // Both the row content and ll_group get a listener holding this row's position, so
                // a tap on either one toggles the same row.
                holder.getView(R.id.llItemContent).setOnClickListener(new ItemClickListener(orderInfo, holder, position));
                holder.getView(R.id.ll_group).setOnClickListener(new ItemClickListener(orderInfo, holder, position));

                // Every other row is reset, since a recycled view may still carry an earlier
                // highlight.
                if (position == expandedPosition) {//展开菜单，特殊处理
                    listView.setSelection(position);
                    highlightItem(holder, position, orderInfo);
                } else {
                    resetItemStyle(holder, position);
                }

                if (checkMode != -1) {
                    CheckBox checkBox = holder.getView(R.id.checkbox);
                    // isShowBtn decides whether the checkbox (check mode) or rl_show (plain mode)
                    // is visible, and isCheckBox restores the checked state on rebinding.
                    checkBox.setVisibility(orderInfo.isShowBtn ? View.VISIBLE : View.GONE);
                    checkBox.setChecked(orderInfo.isCheckBox);
                } else {
                    holder.getView(R.id.rl_show).setVisibility(orderInfo.isShowBtn ? View.VISIBLE : View.GONE);
                }
                // Runs last, so the subclass can override anything set above.
                bindItem(holder, orderInfo);
            }

            @Override
            public void convert(ViewHolder holder, OrderQueryInfo orderInfo) {}
        };
        listView.setAdapter(adapter);
    }

    @Override
    public void findViews() {
        whiteColor = ThemeManager.getInstance().getColor(R.color.ql_white);
        RadioGroup rgTitle = rootView.findViewById(R.id.rg_main);
        tvName = rootView.findViewById(R.id.tv_name);
        tvName.setBackgroundColor(whiteColor);
        llGroup = rootView.findViewById(R.id.ll_group);
        llGroup.setBackgroundColor(whiteColor);
        scrollView = rootView.findViewById(R.id.lhsv);
        addScrollView(scrollView);
        listView = rootView.findViewById(R.id.lv_query);
        rlBuffer = rootView.findViewById(R.id.rl_buffer);
        progressBar = rootView.findViewById(R.id.pb);
        tvResult = rootView.findViewById(R.id.tv_result);
        if (checkMode != -1) {
            Button btnAll = rootView.findViewById(R.id.btn_all_chedan);
            confirmButton = rootView.findViewById(R.id.btn_confirm_chedan);
            btnAll.setOnClickListener(clickListener);
            confirmButton.setOnClickListener(clickListener);
        }
        tvName.setTextSize(15);
        holders.clear();
    }

    /**
     * Forwards the two check-mode buttons to onClick, which does nothing here unless a subclass
     * overrides it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseOrderQueryFragment.this.onClick(v);
        }
    };

    public void onClick(View v) {

    }

    public void setCheckMode(int checkMode) {
        this.checkMode = checkMode;
    }

    /**
     * Returns false here, so rows never expand unless a subclass overrides this.
     */
    protected boolean isItemClickable(View view, OrderQueryInfo info) {
        return false;
    }

    private boolean canHandleClick(View view, OrderQueryInfo orderQueryInfo) {
        // Expansion needs the subclass hook and both config flags getShowSeptemberDemand and
        // getAlterPrice to be true.
        return isItemClickable(view, orderQueryInfo)
                && app.mConfigInfo.getShowSeptemberDemand()
                && app.mConfigInfo.getAlterPrice()
                ;
    }

    private class ItemClickListener implements View.OnClickListener {
        private OrderQueryInfo orderInfo;
        ViewHolder holder;
        private int position;

        public ItemClickListener(OrderQueryInfo orderInfo, ViewHolder holder, int position) {
            this.orderInfo = orderInfo;
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            if (canHandleClick(view, orderInfo)) {
                View llItemContent = holder.getView(R.id.llItemContent);
                View llOfCancelAndChange = holder.getView(R.id.llOfCancelAndChange);

                // A hidden panel makes this row the expanded one, and a visible panel collapses to
                // -1. Example: with row 1 expanded, tapping row 3 sets expandedPosition to 3, and
                // the rebind resets row 1.
                if (llOfCancelAndChange.getVisibility() == View.GONE) {
                    expandedPosition = position;
                } else {
                    expandedPosition = -1;
                }

                // Invalidating rebinds every visible row, so onItemBound applies the new
                // expandedPosition.
                adapter.notifyDataSetInvalidated();
            }
        }
    }

    private void resetItemStyle(ViewHolder holder, int position) {
        View llItemContent = holder.getView(R.id.llItemContent);
        View llOfCancelAndChange = holder.getView(R.id.llOfCancelAndChange);

        llItemContent.setBackgroundColor(getResources().getColor(R.color.ql_page_bg));
        llOfCancelAndChange.setVisibility(View.GONE);
    }

    private void highlightItem(ViewHolder holder, int position, OrderQueryInfo orderInfo) {
        View llItemContent = holder.getView(R.id.llItemContent);
        View llOfCancelAndChange = holder.getView(R.id.llOfCancelAndChange);
        final int color = getResources().getColor(R.color.ql_positions_item_selected_color);
        llItemContent.setBackgroundColor(color);
        // Rows with isShowBtn keep the panel hidden even when highlighted.
        if (orderInfo.isShowBtn)
            llOfCancelAndChange.setVisibility(View.GONE);
        else
            llOfCancelAndChange.setVisibility(View.VISIBLE);
    }


    protected void showState(boolean isLoading, boolean isNetError) {
        // Loading shows the buffer with the progress bar, a net error shows the buffer with
        // tvResult instead, and otherwise the whole buffer is hidden. isLoading wins when both
        // flags are true.
        if (isLoading) {
            rlBuffer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            tvResult.setVisibility(View.GONE);
        } else if (isNetError) {
            rlBuffer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            tvResult.setVisibility(View.VISIBLE);
        } else {
            rlBuffer.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            tvResult.setVisibility(View.GONE);
        }
    }

    public void addScrollView(LinkageHScrollView scrollView) {
        // Each linked view starts at x 0, y 0 and reports its scrolling back to this fragment.
        scrollView.setOnScrollViewListener(this);
        scrollViews.add(scrollView);
        scrollView.scrollTo(0, 0);
    }

    @Override
    public void onScrollChanged(com.sellalia.common.view.LinkageHScrollView scrollView, final int x, final int y, int oldx, int oldy) {
        // Moves every other linked view to the same x and y so the columns stay aligned; the view
        // that scrolled is skipped.
        for (LinkageHScrollView hScrollView : scrollViews) {
            if (scrollView != hScrollView) {
                hScrollView.smoothScrollTo(x, y);
            }
        }
    }

    @Override
    public void handleResultMessage(Message msg) {
        // Replaces the base hook with a notice for arg1 243 RecordSet results; a subclass
        // overriding this loses the notice unless it calls super.
        if (msg.arg1 == 243 && msg.obj != null && msg.obj instanceof RecordSet) {
            RecordSet result = (RecordSet) msg.obj;
            NoticeManager.getInstance().showNotice(getActivity(), result);
        }
    }

    /**
     * Called at the end of each row binding so the subclass can fill in its own columns.
     */
    public abstract void bindItem(final ViewHolder holder, OrderQueryInfo orderInfo);
}
