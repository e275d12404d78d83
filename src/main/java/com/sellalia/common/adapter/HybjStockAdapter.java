/*
 * Binds StockInfo rows for HybjActivity. Each row shows the contract name with a market icon, plus
 * one text cell per configured column in a horizontally scrolling strip. setData must run before
 * the list draws: it keeps the list and precomputes, for each row, a SparseArray of cell data
 * keyed by column id through StockItemFactory, which getView then reads by position. When the
 * context is a HybjActivity, each newly inflated row's scroll view is registered with it. A tap or
 * long tap saves the row's contract as JSON under hyinfo and opens SubMainActivity on tab 2 or tab
 * 4.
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
import com.sellalia.common.view.HScrollViewContract;
import com.sellalia.hq.activity.HybjActivity;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.MarketIconUtils;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StockItemFactory;

import java.util.ArrayList;
import java.util.List;

public class HybjStockAdapter extends BaseAdapter {
    private Context context;//上下文
    private List<Integer> columnIndexes;//需要显示的列
    private List<String> nameList = new ArrayList<>();//名字列表
    private List<StockInfo> stockList;
    /**
     * Pixel width used to size cells; each cell gets one fifth of it.
     */
    private int totalWidth = 0;
    /**
     * Null unless the adapter was built with a HybjActivity context; scroll views are registered
     * only in that case.
     */
    private HybjActivity hybjActivity;
    /**
     * Parallel to nameList and stockList: entry i holds row i's cells, keyed by column id.
     */
    private List<SparseArray<StockItemData>> itemDataList = new ArrayList<>();

    public HybjStockAdapter(Context context, int totalWidth, List<Integer> columnIndexes) {
        this.context = context;
        this.totalWidth = totalWidth;
        this.columnIndexes = columnIndexes;
        if (this.context instanceof HybjActivity) {
            hybjActivity = (HybjActivity) this.context;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        HybjStockAdapter.ViewHolder holder;
        // Depends on setData having assigned stockList; throws if it has not.
        final StockInfo infoItem = stockList.get(position);

        if (convertView == null) {
            //显示创建的空行
            convertView = LayoutInflater.from(context).inflate(R.layout.ql_item_listview_hybj, parent, false);
            holder = new HybjStockAdapter.ViewHolder();
            holder.llMain = convertView.findViewById(R.id.ll_main);
            holder.scrollView = convertView.findViewById(R.id.hsvc);
            holder.scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            if (hybjActivity != null) {
                // Runs only when the row view is first inflated, so each scroll view is registered
                // once even though the view is later rebound to other positions.
                hybjActivity.registerScrollView(holder.scrollView);
            }
            holder.groupLayout = convertView.findViewById(R.id.ll_group);
            holder.nameView = convertView.findViewById(R.id.tv_name);
            // The number of cells is fixed here from columnIndexes. Each cell is totalWidth / 5
            // wide and 40 dp tall; for example, 1080 px gives 216 px per cell.
            int count = columnIndexes.size();
            for (int i = 0; i < count; i++) {
                TextView textView = new TextView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                        (totalWidth / 5, DensityUtils.dp2px(context, 40));
                textView.setLayoutParams(params);
                textView.setGravity(Gravity.CENTER);
                holder.groupLayout.addView(textView);
            }
            convertView.setTag(holder);
        } else {
            holder = (HybjStockAdapter.ViewHolder) convertView.getTag();
        }

        //此处设置名字
        holder.nameView.setText(nameList.get(position));
        holder.nameView.setTextColor(context.getResources().getColor(R.color.text_red));
        holder.nameView.setSingleLine(false);
        holder.nameView.setMaxLines(2);
        holder.nameView.setTextSize(14);
        holder.nameView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        //根据市场设置图标
        MarketIconUtils.setDrawableLeft(context, holder.nameView, infoItem.market);
        //循环设置每行里的textView，因为addView只是增加到了行的view里面，没有设置具体的显示数据
        for (int j = 0; j < holder.groupLayout.getChildCount(); j++) {
            View groupView = holder.groupLayout.getChildAt(j);
            if (groupView instanceof TextView) {
                TextView tv = (TextView) groupView;//取每行里面的TextView
                int color = context.getResources().getColor(R.color.ql_text_main);
                //取出后台需要的列Id
                int settingColumnId = columnIndexes.get(j);
                //取出每列需要的数据和颜色
                if (itemDataList.get(position) != null) {
                    // Looked up by column id rather than by j; columnIndexes.get(j) maps the cell
                    // at index j to its id.
                    StockItemData stockItemData = itemDataList.get(position).get(settingColumnId);
                    String item = stockItemData.stockItem;//取具体显示数据
                    int colorId = stockItemData.colorId;//取显示字符串的颜色id
                    tv.setText(item);//显示具体数据
                    tv.setTextColor(colorId);
                    tv.setTextSize(14);

                    //没有背景颜色时col_bg_color==-1，不需要设置
                    if (stockItemData.bgColorId != -1) {
                        tv.setBackgroundColor(itemDataList.get(position).get(settingColumnId).bgColorId);
                    } else {
                        // Resource 0 clears the background, so a recycled cell does not keep the
                        // colour of the row it showed before.
                        tv.setBackgroundResource(0);
                    }
                }
            }
        }
        // Listeners are replaced on every bind so they carry this row's position rather than that
        // of the view's previous row.
        holder.llMain.setOnClickListener(new ItemClickListener(position));
        holder.llMain.setOnLongClickListener(new ItemLongClickListener(position));

        holder.groupLayout.setOnClickListener(new ItemClickListener(position));
        holder.groupLayout.setOnLongClickListener(new ItemLongClickListener(position));
        return convertView;
    }

    private void openSubPage(int position, int index) {
        final StockInfo infoItem = stockList.get(position);

        ZxStockInfo stockInfo = new ZxStockInfo();
        stockInfo.name = infoItem.zqmc_qq;
        stockInfo.market = infoItem.market;
        stockInfo.zqdm = infoItem.zqdm;
        // stockType 0 maps to C; any other value maps to P.
        stockInfo.hytype = infoItem.stockType == 0 ? "C" : "P";
        stockInfo.priceTimes = infoItem.priceTimes;
        // The contract is passed through this preference, and only the tab index goes in the
        // Intent. The write happens before the activity starts.
        PreferenceHelper.getInstance(context).putEncryptedString("hyinfo", new Gson().toJson(stockInfo));


        Intent intent = new Intent(context, SubMainActivity.class);
        // Tab index: 2 from a tap, 4 from a long tap.
        intent.putExtra("sub_index", index);
        context.startActivity(intent);
    }

    private class ItemClickListener implements View.OnClickListener {
        private int position;

        private ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            openSubPage(position, 2);
        }
    }

    private class ItemLongClickListener implements View.OnLongClickListener {
        private int position;

        private ItemLongClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true marks the long click as handled, so no ordinary click follows it.
            openSubPage(position, 4);
            return true;
        }
    }

    public void setData(List<StockInfo> dataList, int i) {
        // A null list is ignored, and the rows already shown stay as they are.
        if (dataList == null) return;

        // Both caches are cleared and rebuilt in one loop, so they keep the same length and order
        // as stockList.
        nameList.clear();
        itemDataList.clear();

        this.stockList = dataList;

        // 保存数据到listView的适配器（这样能恢复数据，不然一滚动完数据就还原了）
        for (StockInfo infoItem : dataList) {
            nameList.add(infoItem.zqmc_qq);
            itemDataList.add(StockItemFactory.createItems(context, infoItem, columnIndexes));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Counts nameList rather than stockList; the two match in size once setData has run.
        return nameList == null ? 0 : nameList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public final class ViewHolder {
        public LinearLayout llMain;
        public TextView nameView;
        public LinearLayout groupLayout;
        public HScrollViewContract scrollView;
    }
}
