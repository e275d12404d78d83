/*
 * Holds a list of contracts and a matching list of prepared cell data, both indexed by row
 * position, and renders each row from them. setStockList replaces both lists together and
 * refreshes the list. getView builds a row's column cells once, when the row is first inflated,
 * and fills them again on every bind from the prepared data. A tap or long press stores the chosen
 * contract in preferences, then starts SubMainActivity with the page to open.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.view.HScrollViewZx;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.MarketIconUtils;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StockItemFactory;

import app.detail.WatchlistFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the watchlist: the name, then one cell per column in a horizontal scroller that the
 * fragment keeps in step with the header. A tap opens the contract's detail, a long press its
 * order page, unless long press is turned off.
 */
public class StockGridAdapter extends BaseAdapter {

    /**
     * Sent as the "sub_index" extra: a tap sends 2, and an enabled long press sends 4.
     */
    private static final int PAGE_DETAIL = 2;
    private static final int PAGE_ORDER = 4;

    private final Context context;
    private final int totalWidth;
    private final List<Integer> columnIndexes;
    private final WatchlistFragment fragment;
    /**
     * Entry i holds the cells of stockList entry i, keyed by column index, so the two lists must
     * keep the same length and order.
     */
    private final List<SparseArray<StockItemData>> itemDataList = new ArrayList<>();
    /**
     * Holds the list passed to setStockList itself, not a copy.
     */
    private List<StockInfo> stockList = new ArrayList<>();
    private boolean longPressDisabled;

    public StockGridAdapter(Context context, int totalWidth, List<Integer> columnIndexes, WatchlistFragment fragment) {
        this.context = context;
        this.totalWidth = totalWidth;
        this.columnIndexes = columnIndexes;
        this.fragment = fragment;
    }

    public void setStockList(List<StockInfo> stocks) {
        // A null list leaves the current rows and their cell data as they were.
        if (stocks == null) return;
        stockList = stocks;
        // Cleared and rebuilt in the same order as stocks, so each position keeps pointing at its
        // own contract's cells.
        itemDataList.clear();
        for (StockInfo info : stocks) {
            itemDataList.add(StockItemFactory.createItems(context, info, columnIndexes));
        }
        notifyDataSetChanged();
    }

    public void setLongPressDisabled(boolean disabled) {
        this.longPressDisabled = disabled;
    }

    @Override
    public int getCount() {
        return stockList.size();
    }

    @Override
    public Object getItem(int position) {
        return stockList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        // Only a newly inflated row gets column cells and joins the scroll group, so a recycled
        // row is never added twice.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ql_item_listview_zx, parent, false);
            holder = new RowHolder();
            holder.llMain = convertView.findViewById(R.id.ll_main);
            holder.nameView = convertView.findViewById(R.id.tv_name);
            holder.groupLayout = convertView.findViewById(R.id.ll_group);
            HScrollViewZx scrollView = convertView.findViewById(R.id.hsvc);
            scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // Each new row scrolls together with the header and the other rows.
            fragment.addScrollView(scrollView);
            // One cell per column, each a fifth of totalWidth wide; with totalWidth 1000 every
            // cell is 200 px, so five columns fill the width and any further columns are reached
            // by scrolling.
            for (int i = 0; i < columnIndexes.size(); i++) {
                TextView cell = new TextView(context);
                cell.setLayoutParams(new LinearLayout.LayoutParams(totalWidth / 5, DensityUtils.dp2px(context, 40)));
                cell.setGravity(Gravity.CENTER);
                holder.groupLayout.addView(cell);
            }
            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }

        StockInfo info = stockList.get(position);
        holder.nameView.setText(info.zqmc_qq);
        MarketIconUtils.setDrawableLeft(context, holder.nameView, info.market);
        // The listeners are made again on every bind because a recycled row now shows a different
        // position.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSubMain(position, PAGE_DETAIL);
            }
        };
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed, so nothing opens.
                if (longPressDisabled) {
                    return false;
                }
                openSubMain(position, PAGE_ORDER);
                return true;
            }
        };
        holder.llMain.setOnClickListener(clickListener);
        holder.llMain.setOnLongClickListener(longClickListener);
        // The cell group gets the same listeners as the name area, so a press on the scrolling
        // part opens the same page.
        holder.groupLayout.setOnClickListener(clickListener);
        holder.groupLayout.setOnLongClickListener(longClickListener);

        SparseArray<StockItemData> rowData = itemDataList.get(position);
        for (int i = 0; i < holder.groupLayout.getChildCount(); i++) {
            TextView cell = (TextView) holder.groupLayout.getChildAt(i);
            // Cells are matched to data by columnIndexes.get(i), not by i; a row without data, or
            // a column without an entry, shows empty text.
            StockItemData data = rowData == null ? null : rowData.get(columnIndexes.get(i));
            // Cleared first, because a recycled cell may still show the previous row's background.
            cell.setBackgroundResource(0);
            if (data != null) {
                cell.setText(data.stockItem);
                cell.setTextColor(data.colorId);
                // -1 means the cell keeps no background.
                if (data.bgColorId != -1) {
                    cell.setBackgroundColor(data.bgColorId);
                }
            } else {
                cell.setText("");
            }
        }
        return convertView;
    }

    /**
     * The contract is handed to the detail screen through the encrypted "hyinfo" preference.
     */
    private void openSubMain(int position, int index) {
        StockInfo info = stockList.get(position);
        ZxStockInfo zxStockInfo = new ZxStockInfo();
        zxStockInfo.name = info.zqmc_qq;
        zxStockInfo.market = info.market;
        zxStockInfo.zqdm = info.zqdm;
        zxStockInfo.priceTimes = info.priceTimes;
        // For the option markets 18 and 19 only, hytype is "C" when stockType is 0 and "P" for any
        // other value.
        if (info.market == 18 || info.market == 19) {
            zxStockInfo.hytype = info.stockType == 0 ? "C" : "P";
        }
        // Written before the activity starts, so the contract is already stored when the next
        // screen opens.
        PreferenceHelper.getInstance(context).putEncryptedString("hyinfo", new Gson().toJson(zxStockInfo));
        Intent intent = new Intent(context, SubMainActivity.class);
        intent.putExtra("sub_index", index);
        context.startActivity(intent);
    }

    /**
     * Views of one row, cached in the row's tag so they are not looked up on every bind.
     */
    private static final class RowHolder {
        LinearLayout llMain;
        TextView nameView;
        LinearLayout groupLayout;
    }
}
