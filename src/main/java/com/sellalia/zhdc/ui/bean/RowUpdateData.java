/*
 * Mutable holder bundling one row's index, counts, column indexes, stocks, cell data, row view,
 * click listener and target row list, read by ZhdcMLinkageHScrollView's row-update handler.
 */
package com.sellalia.zhdc.ui.bean;

import android.util.SparseArray;
import android.view.View;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;

import java.util.List;

public class RowUpdateData {
    public int stockIndex;
    public int stockCount;
    public int insertPosition;
    public List<Integer> columnIndexes;
    public List<StockInfo> stocks;
    public SparseArray<StockItemData> stockData;
    public View rowView;
    public View.OnClickListener clickListener;
    public List<View> rowViews;
}
