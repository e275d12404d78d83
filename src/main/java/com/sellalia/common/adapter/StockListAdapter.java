/*
 * Shows a table of stock rows: a name cell with a market icon, plus value cells in a horizontally
 * scrolling strip. setData builds two lists parallel to the stock list, one of names and one of
 * per-row cell data keyed by column index; getView reads both by position. Cells are created once
 * per inflated row and refilled on each bind. Tapping a row stores the selected stock as JSON in
 * an encrypted preference and opens SubMainActivity.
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
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.view.HScrollViewBDZS;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.MarketIconUtils;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StockItemFactory;

import app.detail.IndexFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 四方数据适配器
 */
public class StockListAdapter extends BaseAdapter {

    Context context;
    private BaseFragment listener;
    private int totalWidth = 0;
    /**
     * Column keys: cell i of each row shows the data stored under entry i. Cells are counted from
     * this list only when a row is first inflated.
     */
    private List<Integer> columnIndexes;
    /**
     * One sparse array per row, parallel to nameList and stockList, mapping a column key to that
     * cell's text, text colour and background colour.
     */
    private List<SparseArray<StockItemData>> itemDataList = new ArrayList<>();
    private List<String> nameList = new ArrayList<>();
    /**
     * Null until the first setData call. getCount reads nameList, which stays empty until then, so
     * getView is not called earlier.
     */
    private List<StockInfo> stockList;
    /**
     * When true, openSubMain returns early for sub-page index 4 if the stock's market is below 18.
     */
    private boolean blockZxJump = false;

    /**
     * StockListAdapter构造方法
     *
     * @param context
     * @param totalWidth    列表总宽，每列占五分之一
     * @param columnIndexes 当前显示的列表
     * @param listener      相对应fragment
     */
    public StockListAdapter(Context context, int totalWidth, List<Integer> columnIndexes, BaseFragment listener) {
        this.context = context;
        this.totalWidth = totalWidth;
        this.columnIndexes = columnIndexes;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return nameList == null ? 0 : nameList.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself as a boxed Integer, not the row's stock.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        StockViewHolder holder;
        StockInfo info = stockList.get(position);
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.ql_item_listview_bdzs, viewGroup, false);

            holder = new StockViewHolder();
            holder.llMain = view.findViewById(R.id.ll_main);
            holder.scrollView = view.findViewById(R.id.hsvc);
            holder.scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            //绑定控件的水平滚动事件
            if(listener != null){
                // Only an IndexFragment is given the scroll view through addScrollView; other
                // fragment types skip the registration.
                if(listener instanceof IndexFragment) {
                    ((IndexFragment)listener).addScrollView(holder.scrollView);
                }
            }
            holder.cellGroup = view.findViewById(R.id.ll_group);

            //第一列名称控件
            holder.nameView = view.findViewById(R.id.tv_name);
            // One cell per column index, created here once and reused by every later bind of this
            // view.
            for (int i = 0, len = columnIndexes.size(); i < len; i++) {
                TextView tv = new TextView(context);
                // Each cell is a fifth of totalWidth wide, e.g. 1000 px gives 200 px, and 40 dp
                // high.
                tv.setLayoutParams(new LinearLayout.LayoutParams(totalWidth / 5, DensityUtils.dp2px(context,40.0F)));
                tv.setGravity(Gravity.CENTER);
                holder.cellGroup.addView(tv);
            }
            view.setTag(holder);
        } else {
            holder = (StockViewHolder) view.getTag();
        }
        holder.nameView.setText(nameList.get(position));
        holder.nameView.setTextColor(context.getResources().getColor(R.color.text_keyboard));
        holder.nameView.setSingleLine(false);
        holder.nameView.setMaxLines(2);
        holder.nameView.setTextSize(14);
        holder.nameView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Adds a market-dependent icon to the left of the name through MarketIconUtils.
        MarketIconUtils.setDrawableLeft(context,holder.nameView, info.market);
        // New listeners are made on every bind so a recycled view opens its current position, not
        // the one it was first built for. A tap on either the row or the cell strip opens sub-page
        // index 2.
        holder.llMain.setOnClickListener(new RowClickListener(position));
        holder.cellGroup.setOnClickListener(new RowClickListener(position));

        TextView tempView;
        // Cell i takes the data under columnIndexes.get(i); keys [3, 7] fill cell 0 from key 3 and
        // cell 1 from key 7.
        for (int i = 0, len = holder.cellGroup.getChildCount(); i < len; i++) {
            View cellView = holder.cellGroup.getChildAt(i);
            if (cellView instanceof TextView) {
                tempView = (TextView) cellView;
                int key = columnIndexes.get(i);
                // Cells are only refreshed when the row has a data array. The entry for each key
                // is then read directly, so it must be present.
                if (itemDataList.get(position) != null) {
                    StockItemData stockItemData = itemDataList.get(position).get(key);
                    tempView.setText(stockItemData.stockItem);
                    tempView.setTextColor(stockItemData.colorId);
                    tempView.setTextSize(14);
                    // -1 marks no background colour; the cell's current background is then
                    // cleared.
                    if (stockItemData.bgColorId != -1) {
                        tempView.setBackgroundColor(itemDataList.get(position).get(key).bgColorId);
                    } else {
                        tempView.setBackgroundResource(0);
                    }
                }
            }
        }
        return view;
    }

    /**
     * Copies the tapped stock's name, market, code and price scale into a ZxStockInfo. It stores
     * that as JSON under the encrypted preference key "hyinfo", then starts SubMainActivity with
     * the given sub-page index.
     */
    private void openSubMain(int pos, int index) {
        StockInfo stockInfo = new StockInfo();
        stockInfo = stockList.get(pos);
        // Markets 18 and above are never blocked, whatever blockZxJump holds.
        if(stockInfo.market < 18) {
            if(index == 4 && blockZxJump) {
                return;
            }
        }

        ZxStockInfo zxStockInfo = new ZxStockInfo();
        zxStockInfo.name = stockInfo.zqmc_qq;
        zxStockInfo.market = stockInfo.market;
        zxStockInfo.zqdm = stockInfo.zqdm;
        zxStockInfo.priceTimes = stockInfo.priceTimes;
        if (stockInfo.market == 18 || stockInfo.market == 19) {
            // stockType 0 gives "C"; any other value gives "P".
            zxStockInfo.hytype = stockInfo.stockType==0?"C":"P";
        }
        String jsonStr = new Gson().toJson(zxStockInfo);
        PreferenceHelper.getInstance(context).putEncryptedString("hyinfo", jsonStr);

        // The intent carries only the is_gp flag and the sub-page index, not the stock itself.
        Intent intent = new Intent(context, SubMainActivity.class);
        intent.putExtra("is_gp", "is_gp");
        intent.putExtra("sub_index", index);
        context.startActivity(intent);
    }

    private class RowClickListener implements View.OnClickListener {
        private int pos;

        private RowClickListener(int pos) {
            this.pos = pos;
        }

        @Override
        public void onClick(View view) {
            openSubMain(pos,2);
        }
    }

    //设置四方的具体数据
    public void setData(List<StockInfo> data) {
        // A null list is ignored and leaves the current rows showing; an empty list clears them.
        if (data == null) return;
        nameList.clear();
        itemDataList.clear();

        // Kept by reference; the loop below fills nameList and itemDataList in the same order, so
        // all three lists have matching size and positions.
        stockList = data;
        for (StockInfo info : data) {
            nameList.add(info.zqmc_qq);
            itemDataList.add(StockItemFactory.createItems(context, info, columnIndexes));
        }
        notifyDataSetChanged();
    }

    public final class StockViewHolder {
        public LinearLayout llMain;
        public HScrollViewBDZS scrollView;
        public TextView nameView;
        public LinearLayout cellGroup;
    }

}
