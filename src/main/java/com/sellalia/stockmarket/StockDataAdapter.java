/*
 * Draws the quote columns of a two-part stock table. setData turns each StockInfo into a
 * SparseArray of cell data keyed by column id, and stores it in itemCache at the same position as
 * the stock. getView then copies cells from that cache into a horizontal row of TextViews. The
 * first two column ids belong to the name list, so this adapter draws the rest. Each recycled row
 * is built once and then only refilled.
 */
package com.sellalia.stockmarket;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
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
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.StockItemFactory;

import java.util.ArrayList;
import java.util.List;

public class StockDataAdapter extends BaseAdapter {
    Context context;
    int cellWidth, viewWidth;
    List<StockInfo> stockList = new ArrayList<StockInfo>();
    /**
     * Holds one entry per stock at the same index as stockList. getView reads it by position, so
     * both lists must be replaced together, as setData does.
     */
    List<SparseArray<StockItemData>> itemCache = new ArrayList<SparseArray<StockItemData>>();
    List<Integer> columnIndexes = new ArrayList<Integer>();

    public StockDataAdapter(Context context, int viewWidth) {
        this.context = context;
        cellWidth = cellWidth;
        this.viewWidth = viewWidth;
    }

    public void setData(List<StockInfo> stockList, List<Integer> columnIndexes) {
        this.stockList = stockList;
        this.columnIndexes = columnIndexes;
        // Cleared before refilling so that rows of an earlier list never stay behind past the end
        // of the new one.
        itemCache.clear();
        for (StockInfo stock : stockList) {
            itemCache.add(StockItemFactory.createSummaryItems(context, stock, columnIndexes));
        }
    }

    public int getCount() {
        return stockList == null ? 0 : stockList.size();
    }

    public Object getItem(int position) {
        return stockList == null ? null : stockList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        StockDataAdapter.ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new StockDataAdapter.ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.ql_item_mlistview_query, parent, false);
            viewHolder.container = convertView.findViewById(R.id.ll_itme);
            viewHolder.container.setOrientation(LinearLayout.HORIZONTAL);
            viewHolder.container.removeAllViews();
            // Makes one cell for each column after the first two. With five column ids that gives
            // three cells, each a fifth of viewWidth wide and 40dp high.
            for (int i = 0; i < columnIndexes.size() - 2; i++) {
                new TextView(context);
                TextView textView = new TextView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(viewWidth / 5, DensityUtils.dp2px(context, 40));
                textView.setLayoutParams(params);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(context.getResources().getColor(R.color.ql_text_main));
                viewHolder.container.addView(textView);
            }

            convertView.setTag(viewHolder);
        } else {
            // A recycled row keeps the cell count it was built with. If the column list has
            // changed since, getChildAt below returns null for missing cells, and the null test
            // skips them.
            viewHolder = (StockDataAdapter.ViewHolder) convertView.getTag();
        }


        SparseArray<StockItemData> item = itemCache.get(position);
        if (item != null) {
            SparseArray<StockItemData> summaryItems = itemCache.get(position);

            for (int i = 0; i < columnIndexes.size() - 2; i++) {
                TextView textView = (TextView) viewHolder.container.getChildAt(i);
                // Child i shows column id i + 2. For ids [a, b, c, d, e], child 0 shows c and
                // child 2 shows e.
                StockItemData data = summaryItems.get(columnIndexes.get(i + 2));
                if (data != null && textView != null) {
                    if (TextUtils.isEmpty(data.stockItem)) {
                        textView.setText("---");
                    } else {
                        textView.setText(data.stockItem);
                    }
                    // colorId is passed to setTextColor as a colour value, not looked up as a
                    // resource id.
                    textView.setTextColor(data.colorId);
                    // getDimension returns pixels, so the size is set in pixel units.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_sm6));
                    int bgColor = data.bgColorId;
                    // -1 marks no background. Clearing it keeps a recycled row from showing the
                    // colour of the stock it held before.
                    if (bgColor != -1) {
                        textView.setBackgroundColor(bgColor);
                    } else {
                        textView.setBackgroundResource(0);
                    }
                }
            }
        }

        return convertView;
    }

    class ViewHolder {
        LinearLayout container;
    }
}
