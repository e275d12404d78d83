/*
 * Draws the fixed left column of the stock table, where each row stacks a stock's name over its
 * code. Both come from the first two column ids of the shared column list. setData builds one cell
 * map per stock through StockItemFactory and stores it at that stock's position in itemCache.
 * getView fills the two TextViews of a recycled row from that map.
 */
package com.sellalia.stockmarket;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.utils.StockItemFactory;

import java.util.ArrayList;
import java.util.List;

public class StockNameAdapter extends BaseAdapter {

    Context context;
    List<StockInfo> stockList = new ArrayList<StockInfo>();
    /**
     * Runs parallel to stockList: entry n holds the cells for stock n, keyed by column id.
     */
    List<SparseArray<StockItemData>> itemCache = new ArrayList<SparseArray<StockItemData>>();
    List<Integer> columnIndexes = new ArrayList<Integer>();

    public StockNameAdapter(Context context, int cellWidth) {
        this.context = context;
    }

    public void setData(List<StockInfo> stockList, List<Integer> columnIndexes) {
        this.stockList = stockList;
        this.columnIndexes = columnIndexes;
        // Cleared first so that the cache length matches the new stock list.
        itemCache.clear();
        for (StockInfo stock : stockList) {
            itemCache.add(StockItemFactory.createSummaryItems(context, stock, columnIndexes));
        }
    }

    public int getCount() {
        // A null list reads as empty.
        return stockList == null ? 0 : stockList.size();
    }

    public Object getItem(int position) {
        return stockList == null ? null : stockList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        StockNameAdapter.ViewHolder viewHolder;
        // Each new row gets exactly two children: the name at index 0 and the code at index 1. The
        // fill loop below reads them by index.
        if (convertView == null) {
            viewHolder = new StockNameAdapter.ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.ql_item_mlistview_query, parent, false);
            viewHolder.container = convertView.findViewById(R.id.ll_itme);
            viewHolder.container.setOrientation(LinearLayout.VERTICAL);
            viewHolder.container.setGravity(Gravity.CENTER);
            viewHolder.container.removeAllViews();

            TextView nameView = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameView.setLayoutParams(params);
            nameView.setTextColor(context.getResources().getColor(R.color.ql_text_main));
            // With no unit given, setTextSize takes scaled pixels, so the name is 12sp and the
            // code 10sp.
            nameView.setTextSize(12);
            viewHolder.container.addView(nameView);
            TextView codeView = new TextView(context);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            codeView.setLayoutParams(params1);
            codeView.setTextColor(context.getResources().getColor(R.color.ql_text_main));
            codeView.setTextSize(10);
            viewHolder.container.addView(codeView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (StockNameAdapter.ViewHolder) convertView.getTag();
        }


        SparseArray<StockItemData> item = itemCache.get(position);
        if (item != null) {
            SparseArray<StockItemData> summaryItems = itemCache.get(position);
            // Child i shows column id columnIndexes.get(i). The list must hold at least two ids
            // and each cache entry must have both cells, since data is used here without a null
            // test.
            for (int i = 0; i < 2; i++) {
                TextView textView = (TextView) viewHolder.container.getChildAt(i);
                StockItemData data = summaryItems.get(columnIndexes.get(i));
                textView.setText(data.stockItem);
                int bgColor = data.bgColorId;
                // -1 means no background, so a recycled view is cleared of any earlier colour.
                if (bgColor != -1) {
                    textView.setBackgroundColor(bgColor);
                } else {
                    textView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }

        return convertView;
    }

    class ViewHolder {
        LinearLayout container;
    }
}
