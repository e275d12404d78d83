/*
 * Shows the caller's watchlist, one row per contract, and keeps the list the caller passed in.
 * setZxStocks swaps in a new list and refreshes the rows, and getView binds each row from it. The
 * top button edits that list in place, then refreshes, so the caller's list reflects the new order
 * at once.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.feng.skin.manager.ThemeManager;

import com.datong.fz.R;
import com.sellalia.common.bean.ZxStockInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the watchlist manager: the contract's name and code, a button that moves it to the top,
 * and the handle to drag it by. The list is the caller's, so moving a row reorders the watchlist
 * itself.
 */
public class ZxManageAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<ZxStockInfo> zxStocks = new ArrayList<>();

    public ZxManageAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setZxStocks(List<ZxStockInfo> stocks) {
        // A null list becomes an empty one, so getCount returns 0 rather than failing.
        zxStocks = stocks == null ? new ArrayList<ZxStockInfo>() : stocks;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return zxStocks.size();
    }

    @Override
    public Object getItem(int position) {
        return zxStocks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only new rows are inflated; the views are looked up on every bind because no holder
            // is cached.
            convertView = inflater.inflate(R.layout.ql_item_listview_txbj_filedmanage, parent, false);
        }
        TextView nameView = convertView.findViewById(R.id.tv_name);
        ImageView topView = convertView.findViewById(R.id.iv_top);
        ImageView handleView = convertView.findViewById(R.id.iv_handle);
        topView.setImageResource(R.mipmap.filed_top);
        handleView.setImageResource(R.mipmap.filed_handle);

        ZxStockInfo stock = zxStocks.get(position);
        // The name and the code are joined by two spaces.
        nameView.setText(stock.name + "  " + stock.zqdm);
        nameView.setTextColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));
        // A new listener is made on each bind, so that it captures the row's current position.
        topView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With position 3, the element at index 3 is removed and put in front, and the
                // elements at 0 to 2 each move down one place; at position 0 nothing changes and
                // no refresh happens.
                if (position != 0) {
                    zxStocks.add(0, zxStocks.remove(position));
                    notifyDataSetChanged();
                }
            }
        });
        return convertView;
    }
}
