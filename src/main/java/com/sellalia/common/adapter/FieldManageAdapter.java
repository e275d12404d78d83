/*
 * Lists column ids by their field names for a field-management screen, where tapping a row's top
 * icon moves that column to the front. setColumns keeps the caller's list itself, and
 * TopClickListener reorders that same list in place, so the caller's list holds the new order.
 * Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.StockFieldUtils;
import cn.feng.skin.manager.ThemeManager;

import java.util.List;

public class FieldManageAdapter extends BaseAdapter {
    private Context context;
    private List<Integer> columnIds;
    private LayoutInflater inflater;

    public FieldManageAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return columnIds == null ? 0 : columnIds.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the column id.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ql_item_listview_txbj_filedmanage, parent, false);
            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(R.id.tv_name);
            holder.topView = convertView.findViewById(R.id.iv_top);
            holder.handleView = convertView.findViewById(R.id.iv_handle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.topView.setImageResource(R.mipmap.filed_top);
        holder.handleView.setImageResource(R.mipmap.filed_handle);

        int columnId = columnIds.get(position);
        holder.nameView.setText(StockFieldUtils.getFieldName(columnId));
        holder.nameView.setTextColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));

        // A new listener bound to this position replaces the one left from whatever row the
        // recycled view showed before.
        holder.topView.setOnClickListener(new TopClickListener(position));

        return convertView;
    }

    public void setColumns(List<Integer> columnIndexes) {
        // Keeps the reference and redraws. Passing null shows an empty list, because getCount
        // returns 0 for null.
        columnIds = columnIndexes;
        notifyDataSetChanged();
    }

    private class TopClickListener implements View.OnClickListener {
        private int position;

        public TopClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            DebugLog.logInfo("click pos=" + position);
            // Position 0 is already first, so nothing changes. For example, with ids [5, 8, 3],
            // tapping position 2 removes 3 and inserts it at index 0, giving [3, 5, 8].
            if (position != 0) {
                int columnId = columnIds.get(position);
                // remove(int) removes by index because position is an int; the id is read first so
                // it can be put back at the front.
                columnIds.remove(position);
                columnIds.add(0, columnId);
                notifyDataSetChanged();
            }
        }
    }

    private class ViewHolder {
        public TextView nameView;
        public ImageView topView;
        public ImageView handleView;
    }
}
