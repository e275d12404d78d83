/*
 * Shows one page of a ranked stock list under a header of nine sortable columns, and keeps all row
 * scrollers horizontally aligned. findViews must run before initAdapter, which builds the header
 * cells and the adapter and sends the first rank request; onResume and status events of type 4
 * send it again. Replies for other pages are dropped, and header clicks resend the stored request
 * with a new sort type.
 */
package app.detail;

import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.adapter.StockListAdapter;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.RankBean;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockListData;
import com.sellalia.common.view.HScrollViewBDZS;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DrawableUtil;
import com.sellalia.utils.StockFieldUtils;
import trade.protocol.QuoteRequests;

import java.util.ArrayList;
import java.util.List;

public class IndexFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = BaseFragment.class.getSimpleName();

    TextView nameText;
    HScrollViewBDZS headerScroll;
    LinearLayout groupLayout;
    ListView listView;

    StockListAdapter adapter;

    public HScrollViewBDZS scrollView;
    /**
     * Scrollers that move together; the header one is added first in initAdapter, and row
     * scrollers follow through addScrollView.
     */
    protected List<HScrollViewBDZS> scrollViews = new ArrayList<>();
    /**
     * Last RankBean sent; each requestIndexData replaces it, and sort clicks and the empty-reply
     * fallback reuse it.
     */
    private RankBean rankBean;
    private List<Integer> columnIds;
    /**
     * Column id of the last clicked header, or -1 before any click; with the two fields below it
     * lets a click on another column clear the old arrow.
     */
    private int selectedColumn = -1;
    private View lastSortRow;
    private TextView lastSortView;
    /**
     * Page number from the arguments, or -1 without them; it is sent as stockType and used to
     * filter replies.
     */
    int pageFlag = -1;

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_bdzs;
    }


    public static IndexFragment newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt("pageFlag", position);
        IndexFragment fragment = new IndexFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    @Override
    public void initAdapter() {
        scrollViews.add(headerScroll);
        nameText.setTextColor(getResources().getColor(R.color.ql_zx_list_text));
        nameText.setBackgroundColor(getResources().getColor(R.color.ql_zx_list_title_bg));
        // Column ids in display order; the same list goes to the adapter and to every rank
        // request, so it fixes both orders.
        columnIds = new ArrayList<>();
        columnIds.add(5);
        columnIds.add(23);
        columnIds.add(17);
        columnIds.add(6);
        columnIds.add(24);
        columnIds.add(2);
        columnIds.add(3);
        columnIds.add(4);
        columnIds.add(1);
        for (final Integer columnId : columnIds) {
            LinearLayout linearLayout = new LinearLayout(context);
            // Each cell is a fifth of the screen wide, so the nine cells span 1.8 screen widths
            // and the rest is reached by scrolling.
            LayoutParams layoutParams = new LayoutParams(screenWidth / 5, LayoutParams.MATCH_PARENT);
            linearLayout.setLayoutParams(layoutParams);
            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.setBackgroundColor(getResources().getColor(R.color.ql_zx_list_title_bg));
            TextView textView = new TextView(context);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            textView.setLayoutParams(params);
            textView.setGravity(Gravity.CENTER);
            textView.setText(StockFieldUtils.getFieldName(columnId));
            textView.setTextColor(getResources().getColor(R.color.text_keyboard));
            linearLayout.setOnClickListener(new SortClickListener(columnId, textView));
            linearLayout.addView(textView);
            groupLayout.addView(linearLayout);
        }

        adapter = new StockListAdapter(context, screenWidth, columnIds, this);
        listView.setAdapter(adapter);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The first request uses 200; an empty reply makes handleResultMessage retry with 18.
        requestIndexData(200);

    }

    @Override
    public void findViews() {
        // Arguments are null when the fragment was not made through newInstance, and pageFlag then
        // stays -1.
        Bundle arguments = getArguments();
        if (arguments != null) {
            pageFlag = arguments.getInt("pageFlag", -1);
        }
        nameText = rootView.findViewById(R.id.tv_name);
        headerScroll = rootView.findViewById(R.id.hsvc);
        groupLayout = rootView.findViewById(R.id.ll_group);
        listView = rootView.findViewById(R.id.lv_bdzs);
    }

    @Override
    public void onResume() {
        super.onResume();
        requestIndexData(200);
    }

    /**
     * Builds a new RankBean with market and stockType taken from ranking and pageFlag, and sends
     * it with columnIds. While app.mHqNet is null nothing is sent and rankBean keeps its old
     * value. The byte cast turns 200 into -56, which is not 18, so an empty reply to that request
     * still triggers the fallback.
     */
    private void requestIndexData(int ranking) {
        if (app.mHqNet == null) {
            return;
        }
        DebugLog.logDebug(TAG, "请求波动指数");
        rankBean = new RankBean();
        rankBean.market = (byte) ranking;
        rankBean.stockType = (byte) pageFlag;
        app.mHqNet.setHandler(handler);
        QuoteRequests.requestRank(app.mHqNet, rankBean, columnIds, pageFlag);
    }

    @Override
    public void handleResultMessage(Message msg) {
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        // Codes 100 and 101 are handled alike: only arg1 17 with a StockListData for this page
        // counts; a non-empty list replaces the adapter data, and an empty one leads to the
        // fallback.
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 17) {
                    Object obj = msg.obj;
                    if (obj instanceof StockListData) {
                        StockListData stockListData = (StockListData) obj;
                        // For example, a reply with pageID 1 that reaches a fragment with pageFlag
                        // 0 is ignored.
                        if (stockListData == null || stockListData.pageID != pageFlag) {
                            return;
                        }
                        List<StockInfo> stockInfos = stockListData.mStockInfos;
                        if (stockInfos != null && stockInfos.size() > 0) {
                            adapter.setData(stockListData.mStockInfos);
                        } else if (rankBean == null || rankBean.market != 18) {
                            // An empty list falls back to market 18; an empty reply to that
                            // request is not followed by another one.
                            requestIndexData(18);
                        }
                    }
                }
                break;
            case 101:
                if (msg.arg1 == 17) {
                    Object obj = msg.obj;
                    if (obj instanceof StockListData) {
                        StockListData stockListData = (StockListData) obj;
                        if (stockListData == null || stockListData.pageID != pageFlag) {
                            return;
                        }
                        List<StockInfo> stockInfos = stockListData.mStockInfos;
                        if (stockInfos != null && stockInfos.size() > 0) {
                            adapter.setData(stockListData.mStockInfos);
                        } else if (rankBean == null || rankBean.market != 18) {
                            requestIndexData(18);
                        }
                    }
                }

                break;
        }
    }

    /**
     * Aligns a new row scroller with the last registered one: if that one sits at scrollX 240, the
     * new one is scrolled to 240, and at 0 nothing is posted. The scroll is posted to the list
     * view so it runs later on the UI thread. The shared list is then handed to the new scroller.
     */
    public void addScrollView(final HScrollViewBDZS scrollView) {
        if (!scrollViews.isEmpty()) {
            int size = scrollViews.size();
            final int scrollX = scrollViews.get(size - 1).getScrollX();
            if (scrollX != 0) {
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(scrollX, 0);
                    }
                });
            }
        }
        scrollViews.add(scrollView);
        scrollView.setViews(scrollViews, this);
    }

    @Override
    public void onAppEvent(StatusEvent statusEvent) {
        super.onAppEvent(statusEvent);
        // Status type 4 reruns onResume, which sends the request with 200 again.
        if (statusEvent.getType() == 4) {
            onResume();
        }
    }


    /**
     * Sort handler for one header cell. ascending starts true, so the first click switches to
     * descending with the down arrow and the next click back to ascending; each column keeps its
     * own direction.
     */
    private class SortClickListener implements View.OnClickListener {
        private int column;
        private TextView sortView;
        private boolean ascending = true;

        public SortClickListener(int column, TextView sort) {
            this.column = column;
            this.sortView = sort;
        }

        @Override
        public void onClick(View view) {
            view.setBackgroundColor(getResources().getColor(R.color.ql_hybj_filed_selected_bg));
            // Only a click on a different column clears the previous arrow and background;
            // repeated clicks on one column keep them.
            if (selectedColumn != -1) {
                if (selectedColumn != this.column) {
                    if (lastSortView != null) {
                        lastSortView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    if (lastSortRow != null) {
                        lastSortRow.setBackgroundColor(getResources().getColor(R.color.ql_hybj_filed_bg));
                    }
                }
            }
            if (ascending) {
                ascending = false;
                DrawableUtil.setTextViewDrawables(context, sortView, 0, 0, R.mipmap.sort_down, 0);
            } else {
                ascending = true;
                DrawableUtil.setTextViewDrawables(context, sortView, 0, 0, R.mipmap.sort_up, 0);
            }
            //请求数据
            if (rankBean != null && app.mHqNet != null) {
                // Runs only once a request has built rankBean and while the connection exists; a
                // later requestIndexData builds a new RankBean, so this sort type is not carried
                // into it.
                rankBean.sortType = (byte) StockFieldUtils.toSortType(this.column, this.ascending);
                app.mHqNet.setHandler(handler);
                QuoteRequests.requestRank(app.mHqNet, rankBean, columnIds, pageFlag);
            }
            // Saved so the next click on another column knows what to clear.
            selectedColumn = this.column;
            lastSortView = sortView;
            lastSortRow = view;
        }
    }
}
