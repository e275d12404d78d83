/*
 * Base screen for order-query lists: each row shows a fixed name column beside a horizontally
 * scrolling strip of cells, with a header strip above. findViews must run before initAdapter,
 * because the adapter is attached to the listView found there and renders the shared rows list.
 * Every scroll view passed through bindScrollView joins scrollViews and reports to this fragment,
 * and onScrollChanged copies the moving strip's offset to all the others, so the header and the
 * rows scroll as one. Subclasses supply bindRow for per-row handling such as clicks.
 */
package app.order.ui;

import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.view.LinkageHScrollView;

import app.order.row.OrderQueryRow;
import cn.feng.skin.manager.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseOrderQueryFragment extends BaseFragment implements LinkageHScrollView.ScrollListener {

    protected GenericListAdapter<OrderQueryRow> adapter;
    protected LinkageHScrollView headerScroll;
    protected ListView listView;
    protected RelativeLayout rlBuffer;
    /**
     * Read once from the current theme in findViews and used as the background of the header name
     * cell and the cell group.
     */
    private int dividerColor;
    protected TextView tvName;
    protected LinearLayout llGroup;
    protected List<OrderQueryRow> rows = new ArrayList<>();
    protected List<LinkageHScrollView> scrollViews = new ArrayList<>();

    @Override
    public void handleResultMessage(Message msg) {
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_base_orderquery;
    }

    @Override
    public void findViews() {
        dividerColor = ThemeManager.getInstance().getColor(R.color.ql_divider);

        RadioGroup rgRmain = rootView.findViewById(R.id.rg_main);

        tvName = rootView.findViewById(R.id.tv_name);
        tvName.setBackgroundColor(dividerColor);
        llGroup = rootView.findViewById(R.id.ll_group);
        llGroup.setBackgroundColor(dividerColor);

        headerScroll = rootView.findViewById(R.id.lhsv);
        // The header strip is registered first, so it follows row scrolling and drives the rows in
        // turn.
        bindScrollView(headerScroll);
        listView = rootView.findViewById(R.id.lv_query);
        rlBuffer = rootView.findViewById(R.id.rl_buffer);
        ProgressBar pb = rootView.findViewById(R.id.pb);
        TextView tv_result = rootView.findViewById(R.id.tv_result);
    }

    @Override
    public void initAdapter() {
        // The adapter holds the same list object as rows, so changes made to rows show up once the
        // adapter is told to refresh.
        adapter = new GenericListAdapter<OrderQueryRow>(getActivity(), R.layout.ql_item_listview_base_orderquery, rows) {
            @Override
            public void convert(ViewHolder holder, final OrderQueryRow orderQueryRow) {
                // A null or empty title is shown as an empty text rather than passed through.
                holder.setText(R.id.tv_name, TextUtils.isEmpty(orderQueryRow.title) ? "" : orderQueryRow.title);
                holder.setTextColor(R.id.tv_name, ThemeManager.getInstance().getColor(R.color.ql_text_main));

                LinearLayout group = holder.getView(R.id.ll_group);
                // A recycled item view still holds the previous row's cells, so they are removed
                // before this row's cells are added.
                group.removeAllViews();
                LinkageHScrollView hsv = holder.getView(R.id.lhsv);
                // Each bound row strip is added to scrollViews, so it joins the synchronized
                // scrolling.
                bindScrollView(hsv);

                for (String item : orderQueryRow.cells) {
                    TextView tv = new TextView(BaseOrderQueryFragment.this.context);
                    // Each cell is one fifth of the screen width, for example 216 px on a 1080 px
                    // screen, so five cells fill the strip and any more are reached by scrolling.
                    tv.setLayoutParams(new LinearLayout.LayoutParams(BaseOrderQueryFragment.this.screenWidth / 5, ViewGroup.LayoutParams.WRAP_CONTENT));
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));
                    tv.setText(item);
                    group.addView(tv);
                }
                // Called after the cells are built, so the subclass sees a fully populated item
                // view.
                bindRow(holder, orderQueryRow);
            }
        };
        listView.setAdapter(adapter);
    }

    /**
     * Registers this fragment as the strip's listener and records the strip, so that
     * onScrollChanged can mirror offsets to it.
     */
    public void bindScrollView(LinkageHScrollView hsv) {
        hsv.setOnScrollViewListener(this);
        scrollViews.add(hsv);
    }

    /**
     * ListView中Item绑定行数据，如点击事件处理等
     */
    public abstract void bindRow(ViewHolder holder, OrderQueryRow item);

    /**
     * 同步滚动
     */
    @Override
    public void onScrollChanged(LinkageHScrollView scrollView, int x, int y, int oldX, int oldY) {
        // The strip that reported the change is skipped, and every other registered strip is
        // smoothly scrolled to the same x and y.
        for (LinkageHScrollView item : scrollViews) {
            if (scrollView != item) {
                item.smoothScrollTo(x, y);
            }
        }
    }
}
