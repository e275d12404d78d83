/*
 * Feeds a list view of query rows, each showing a name cell followed by a horizontally scrolling
 * strip of value cells. setData swaps the backing list and refreshes. getView inflates or reuses a
 * row and, for a newly inflated row only, hands its scroll view to the fragment through
 * bindScrollView. It then rebuilds the value cells from the column indexes on every bind. The
 * holder, current item and temporary text view are instance fields overwritten on each getView
 * call, so after any bind they refer only to the last row bound.
 */
package com.sellalia.common.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.bean.BeakQueryInfo;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.utils.DensityUtils;

import app.norvoza.BankQueryFragment;
import cn.feng.skin.manager.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class BankQueryAdapter extends BaseAdapter {

    private int totalWidth = 0;
    /**
     * Entry 0 picks the field for the name cell and later entries pick the value cells in order.
     * The list must not be empty, because getView always reads entry 0.
     */
    private List<Integer> columnIndexes; //item列需要显示的项
    private List<BeakQueryInfo> dataList = new ArrayList<BeakQueryInfo>();
    private BankViewHolder viewHolder;
    private Context context;
    private BankQueryFragment linkageListener;
    private BeakQueryInfo currentItem;
    private TextView tempTextView;

    /**
     * Resolved once from the current theme in the constructor, so a theme change afterwards does
     * not reach an existing adapter.
     */
    private int textColor;

    public BankQueryAdapter(Context context, int totalWidth, List<Integer> columnIndexes, BankQueryFragment linkageListener) {
        this.context = context;
        this.totalWidth = totalWidth;
        this.columnIndexes = columnIndexes;
        this.linkageListener = linkageListener;
        textColor = ThemeManager.getInstance().getColor(R.color.ql_text_main);
    }

    /**
     * Keeps the given list by reference rather than copying it; null is accepted and makes
     * getCount report zero, so getView is not asked for rows.
     */
    public void setData(List<BeakQueryInfo> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        currentItem = dataList.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ql_item_listview_bankquery, parent, false);
            viewHolder = new BankViewHolder();
            viewHolder.divider = convertView.findViewById(R.id.view_bank_list_item);
            viewHolder.linkageScrollView = convertView.findViewById(R.id.lhsv);
            viewHolder.linkageScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            //绑定控件的水平滚动事件
            if(linkageListener != null)
                linkageListener.bindScrollView(viewHolder.linkageScrollView);
            viewHolder.cellGroup = convertView.findViewById(R.id.ll_group);

            //第一列名称控件
            viewHolder.nameView = convertView.findViewById(R.id.tv_name);
        } else {
            // A recycled row's holder comes from the tag set at the end of this method. Its old
            // value cells are removed because the loop below always adds a fresh set.
            viewHolder = (BankViewHolder) convertView.getTag();
            viewHolder.cellGroup.removeAllViews();
        }
        // The name cell is only given text when the item has a field list.
        if(currentItem.FiledList != null && columnIndexes.get(0) != null) {
            viewHolder.nameView.setText(currentItem.FiledList.get(columnIndexes.get(0)));
            viewHolder.nameView.setTextSize(10);
        }
        viewHolder.nameView.setTextColor(textColor);
        // Starts at 1 because index 0 feeds the name cell; with three column indexes, two value
        // cells are created.
        for (int i = 1, len = columnIndexes.size(); i < len; i++) {
            tempTextView = new TextView(context);
            // Cells are a fifth of totalWidth wide, e.g. 1000 px gives 200 px, and 40 dp high.
            tempTextView.setLayoutParams(new LinearLayout.LayoutParams(totalWidth / 5, DensityUtils.dp2px(context, 40.0F)));
            tempTextView.setGravity(Gravity.CENTER);
            int key = columnIndexes.get(i);
            // Defaults to an empty string so a missing field, or a missing field list, shows a
            // blank cell.
            String title = "";
            if(currentItem.FiledList != null && currentItem.FiledList.get(key) != null)
                title = currentItem.FiledList.get(key);
            tempTextView.setText(title);
            tempTextView.setTextColor(textColor);
            tempTextView.setOnClickListener(new CellClickListener(position));
            tempTextView.setTextSize(10);
            viewHolder.cellGroup.addView(tempTextView);
        }
        // Set after binding so the next reuse of this view can find its holder.
        convertView.setTag(viewHolder);
        return convertView;
    }

    public final class BankViewHolder {
        public View divider;
        public LinkageHScrollView linkageScrollView;
        public TextView nameView;
        public LinearLayout cellGroup;
    }

    private class CellClickListener implements View.OnClickListener {

        private CellClickListener(int position) {
        }

        @Override
        public void onClick(View v) {

        }
    }
}
