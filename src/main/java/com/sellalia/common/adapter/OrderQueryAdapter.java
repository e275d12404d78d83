/*
 * Renders query results as rows made of a name and a horizontally scrollable set of cells, one per
 * entry in the column id list. getView creates the cells once, when a row view is inflated, and
 * registers the row's scroll view with the QueryResultFragment. Each bind then writes the name,
 * the market icon and each column's text from the OrderQueryInfo at that position. setOrders
 * replaces the list and refreshes the adapter.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.norvoza.QueryResultFragment;

import cn.feng.skin.manager.ThemeManager;

import com.datong.fz.R;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.MarketIconUtils;

import java.util.ArrayList;
import java.util.List;

// 查询界面列表适配器
public class OrderQueryAdapter extends BaseAdapter {

    private Context context;
    private int totalWidth = 0;
    /**
     * Its order fixes both how many cells each row gets and which value goes into each cell; row
     * views are built against its size at inflation time.
     */
    private List<Integer> columnIds;
    private List<OrderQueryInfo> orders = new ArrayList<>();
    private QueryResultFragment listener;

    public OrderQueryAdapter(Context _context, int _width, List<Integer> _columnIds, QueryResultFragment onScrollListener) {
        context = _context;
        totalWidth = _width;
        columnIds = _columnIds;
        listener = onScrollListener;
    }

    /**
     * Held by reference; a null list shows zero rows.
     */
    public void setOrders(List<OrderQueryInfo> datas) {
        orders = datas;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return orders == null ? 0 : orders.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        OrderViewHolder holder;
        // Advances in step with columnIds during binding, so cell i receives column id i.
        int column_index = 0;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.ql_item_listview_orderquery, viewGroup, false);
            holder = new OrderViewHolder();

            holder.scrollView = view.findViewById(R.id.lhsv);
            holder.scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // A null listener skips registration; the scroll view still has over-scroll disabled.
            if (listener != null) {
                listener.registerScrollView(holder.scrollView);
            }
            holder.container = view.findViewById(R.id.ll_group);
            holder.nameText = view.findViewById(R.id.tv_name);

            // The loop variable is not read: only the number of column ids matters, with one empty
            // cell created for each.
            for (Integer columnId : columnIds) {
                TextView textView = new TextView(context);
                // Each cell is a fifth of totalWidth with integer division, so 1080 px gives 216
                // px. The height is 40 dp converted to pixels.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(totalWidth / 5, DensityUtils.dpToPx(context, 40f));
                textView.setLayoutParams(params);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(11f);
                holder.container.addView(textView);
            }
            view.setTag(holder);
        } else {
            holder = (OrderViewHolder) view.getTag();
        }

        OrderQueryInfo queryInfo = orders.get(position);
        holder.nameText.setText(queryInfo.hyName);
        holder.nameText.setTextSize(11f);
        holder.nameText.setTextColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));

        MarketIconUtils.setDrawableLeft(context, holder.nameText, queryInfo.market);
        for (Integer itCol : columnIds) {
            // If the list has grown since this row was inflated, getChildAt returns null for the
            // extra indexes and the instanceof check skips them.
            View childView = holder.container.getChildAt(column_index);
            if (childView instanceof TextView) {
                TextView textView = (TextView) childView;
                int textColor = ThemeManager.getInstance().getColor(R.color.ql_text_main);
                int columnKey = itCol;
                textView.setTextColor(textColor);
                // The value is looked up in FiledList by the column id itself, not by the cell's
                // index in the row.
                textView.setText(queryInfo.FiledList.get(columnKey));

                // Setting any click listener makes the cell clickable; this listener's onClick has
                // an empty body.
                textView.setOnClickListener(new EmptyClickListener(position));
            }
            column_index++;
        }

        return view;
    }

    public final class OrderViewHolder {
        public LinkageHScrollView scrollView;
        public LinearLayout container;
        public TextView nameText;
    }

    private class EmptyClickListener implements View.OnClickListener {
        private EmptyClickListener(int position) {
        }

        @Override
        public void onClick(View view) {
        }
    }
}
