/*
 * Binds group position records to rows with the record's xuhao in a name view and a horizontally
 * scrolling strip of cells. Each cell's text is read from the record's FiledList by a column code.
 * Scroll views of newly inflated rows are registered with the CombinePositionFragment so they can
 * scroll in step. Taps on a row or its strip forward the record to the listener set through
 * setOnGroupClickListener. setItems and clear change the adapter's own list and refresh the view.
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

import app.norvoza.CombinePositionFragment;

import com.datong.fz.R;
import com.sellalia.common.bean.GroupPositionInfo;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.utils.DensityUtils;

import cn.feng.skin.manager.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class SeparateAdapter extends BaseAdapter {

    private Context context;

    private int totalWidth = 0;

    /**
     * Keys into each record's FiledList, in display order. With codes [3, 7], the first cell shows
     * FiledList.get(3) and the second shows FiledList.get(7).
     */
    private List<Integer> columnIndexes;

    /**
     * Null until set, and taps are ignored while it is null. It is read at click time, so setting
     * it later also covers rows already on screen.
     */
    private OnGroupClickListener listener;


    /**
     * Owned by the adapter and never reassigned. setItems and clear only change its contents.
     */
    private List<GroupPositionInfo> items = new ArrayList<GroupPositionInfo>();

    private CombinePositionFragment scrollLinker;


    public SeparateAdapter(Context context, int totalWidth, List<Integer> columnIndexes,
        CombinePositionFragment scrollLinker) {
        this.context = context;
        this.totalWidth = totalWidth;
        this.columnIndexes = columnIndexes;
        this.scrollLinker = scrollLinker;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New rows inflate the layout, register their scroll view once and build one cell per
        // column. Reused rows take everything from the holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ql_item_listview_separate, parent, false);
            holder = new ViewHolder();
            holder.scrollView = convertView.findViewById(R.id.lhsv);
            holder.scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            if (scrollLinker != null) {
                scrollLinker.addScrollView(holder.scrollView);
            }

            holder.cellContainer = convertView.findViewById(R.id.ll_group);
            holder.nameView = convertView.findViewById(R.id.tv_name);
            // Cell count is fixed when the row is built. Changing columnIndexes afterwards would
            // leave recycled rows with the old number of cells.
            for (int index = 0; index < columnIndexes.size(); ++index) {
                TextView cellView = new TextView(context);
                // Each cell is a quarter of totalWidth wide, in pixels. For example, 1080 gives
                // 270-pixel cells.
                cellView.setLayoutParams(new LinearLayout.LayoutParams(totalWidth / 4,
                        DensityUtils.dp2px(context, 50f)));
                cellView.setGravity(Gravity.CENTER);
                holder.cellContainer.addView(cellView);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final GroupPositionInfo info = items.get(position);
        holder.nameView.setText(String.valueOf(info.xuhao));
        holder.nameView.setTextColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));
        for (int index = 0; index < columnIndexes.size(); ++index) {
            int res = columnIndexes.get(index);
            View v = holder.cellContainer.getChildAt(index);
            if (v instanceof TextView) {
                TextView cellView = (TextView) v;
                cellView.setTextColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));
                cellView.setText(info.FiledList.get(res));
            }
        }
        // Both the whole row and the cell strip report the same record, so a tap on either reaches
        // onGroupClick. Each bind replaces these listeners with ones capturing the record now
        // shown.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGroupClick(info);
                }
            }
        });
        holder.cellContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGroupClick(info);
                }
            }
        });

        return convertView;
    }

    public final class ViewHolder {
        public LinearLayout cellContainer;
        public TextView nameView;
        public LinkageHScrollView scrollView;
    }

    /**
     * Copies the entries, so later changes to the caller's list do not reach the adapter until
     * setItems is called again. Passing null makes addAll throw a NullPointerException after the
     * list has already been cleared.
     */
    public void setItems(List<GroupPositionInfo> groupPositionInfos) {
        items.clear();
        items.addAll(groupPositionInfos);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void setOnGroupClickListener(OnGroupClickListener listener) {
        this.listener = listener;
    }

    /**
     * Callback for row taps, receiving the record bound to the tapped row.
     */
    public interface OnGroupClickListener {
        public void onGroupClick(GroupPositionInfo info);
    }
}
