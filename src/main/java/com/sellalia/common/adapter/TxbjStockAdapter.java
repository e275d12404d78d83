/*
 * Builds a two-sided price table in which each row has left cells, a centre price cell and right
 * cells, filled from per-row SparseArrays keyed by column index. setStocks copies the stock list
 * and passes it, with the three table lists and the column keys, to StringUtils.fillPriceTable,
 * then refreshes. getView reads rows, leftCells and rightCells by position. When the context is an
 * MTxbjActivity, new row views register their two scroll views and centre text with it. A tap or
 * long press on either side saves that stock to preferences and opens SubMainActivity.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.view.MCHScrollView;
import com.sellalia.hq.activity.MTxbjActivity;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TxbjStockAdapter  extends BaseAdapter {
    private Context context;
    /**
     * Set only here, so getItemViewType reports 0 for every row out of the three types declared.
     */
    private int viewType = 0;
    private int totalWidth = 0;
    private int columnCount = 0;
    /**
     * Column keys in right-side order; the left side reads them reversed, because getView reverses
     * this shared list in place and restores it afterwards.
     */
    private List<Integer> columnIndexes;
    /**
     * One SparseArray per row, keyed by column index. getView looks a cell up with the key taken
     * from columnIndexes, not with the cell's position in the row.
     */
    private CopyOnWriteArrayList<SparseArray<StockItemData>> leftCells = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<SparseArray<StockItemData>> rightCells = new CopyOnWriteArrayList<>();
    /**
     * Holds one centre-cell item per row; its size is the adapter's count, so leftCells and
     * rightCells need an entry at each of these indexes.
     */
    private CopyOnWriteArrayList<StockItemData> rows = new CopyOnWriteArrayList<>();
    /**
     * Holds two stocks per row, left at the even index and right at the odd one, which lets
     * openDetail map a row and side back to a stock.
     */
    private CopyOnWriteArrayList<StockInfo> stocks;

    /**
     * Null unless the constructing context is an MTxbjActivity; in that case scroll and text
     * registration is skipped.
     */
    private MTxbjActivity activity;

    public TxbjStockAdapter(Context _context, int _width, int _count, List<Integer> _getHqColumnIndexes) {
        this.context = _context;
        totalWidth = _width;
        columnCount = _count;
        this.columnIndexes = _getHqColumnIndexes;

        if (context instanceof MTxbjActivity) {
            activity = (MTxbjActivity) context;
        }
    }

    @Override
    public int getCount() {
        return rows == null ? 0 : rows.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        RowViewHolder holder;
        try {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.ql_item_mlistview_txbj, viewGroup, false);

                holder = new RowViewHolder();
                holder.leftScroll = view.findViewById(R.id.item_scroll_left);
                holder.leftScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
                holder.rightScroll = view.findViewById(R.id.item_scroll_right);
                holder.rightScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);

                holder.leftContainer = view.findViewById(R.id.ll_left);
                holder.rightContainer = view.findViewById(R.id.ll_right);
                holder.priceText = view.findViewById(R.id.tv_zxj);

                // Both sides get one cell per column key, each totalWidth / columnCount wide with
                // integer division: 1080 px over 4 columns gives 270 px. A columnCount of 0 throws
                // ArithmeticException here.
                int columnSize = columnIndexes.size();
                for (int i = 0; i < columnSize; i++) {
                    TextView textView = new TextView(context);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(totalWidth / columnCount, DensityUtils.dpToPx(context, 40f));
                    textView.setLayoutParams(params);
                    textView.setGravity(Gravity.CENTER);
                    holder.leftContainer.addView(textView);
                }

                for (int i = 0; i < columnSize; i++) {
                    TextView textView = new TextView(context);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(totalWidth / columnCount, DensityUtils.dpToPx(context, 40f));
                    textView.setLayoutParams(params);
                    textView.setGravity(Gravity.CENTER);
                    holder.rightContainer.addView(textView);
                }

                // 控制滚动同步
                if (activity != null) {
                    // Runs only for new row views, so each holder's views are registered once.
                    activity.registerScrollView(holder.leftScroll, true);
                    activity.registerScrollView(holder.rightScroll, false);
                    activity.registerTextView(holder.priceText);
                }
                // Only new row views are scrolled to the end; recycled ones keep their current
                // offset.
                scrollToEnd(holder.leftScroll);
                view.setTag(holder);
            } else {
                holder = (RowViewHolder) view.getTag();
            }

            StockItemData stockItem = rows.get(position);
            holder.priceText.setText(stockItem.stockItem);
            holder.priceText.setTextColor(stockItem.colorId);
            holder.priceText.setBackgroundColor(stockItem.bgColorId);

            int childCount = holder.leftContainer.getChildCount();

            // Reversing makes left cell 0 use the last key. Keys [1,2,3] give the left cells
            // 3,2,1, while the right cells read 1,2,3 after the restore below.
            Collections.reverse(columnIndexes);

            for (int i = 0; i < childCount; i++) {
                View childView = holder.leftContainer.getChildAt(i);
                if (childView instanceof TextView) {
                    TextView textView = (TextView) childView;
                    // The theme colour is only a starting value; it is replaced by the cell's
                    // colorId whenever the row has data.
                    int textColor = context.getResources().getColor(R.color.ql_text_main);
                    int columnKey = columnIndexes.get(i);
                    // A null SparseArray for the row leaves these cells showing whatever a
                    // recycled row displayed.
                    if (leftCells.get(position) != null) {
                        StockItemData data = leftCells.get(position).get(columnKey);
                        String text = data.stockItem;
                        textColor = data.colorId;
                        // An exact text of 0.0000 is shown as ---- on the left side only; the
                        // right-side loop has no such replacement.
                        if(TextUtils.equals(text,"0.0000"))
                        {
                            text = "----";
                        }
                        textView.setText(text);
                        textView.setTextColor(textColor);
                        // A bgColorId of -1 means no background, so a recycled cell's previous
                        // background colour is cleared.
                        if (data.bgColorId != -1) {
                            textView.setBackgroundColor(leftCells.get(position).get(columnKey).bgColorId);
                        } else {
                            textView.setBackgroundResource(0);
                        }
                    }
                }
            }
            // Restores the original order before the right-side loop, which expects keys in their
            // stored order.
            Collections.reverse(columnIndexes);

            childCount = holder.rightContainer.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = holder.rightContainer.getChildAt(i);
                if (childView instanceof TextView) {
                    TextView textView = (TextView) childView;
                    int textColor = context.getResources().getColor(R.color.ql_text_main);
                    int columnKey = columnIndexes.get(i);
                    if (rightCells.get(position) != null) {
                        StockItemData data = rightCells.get(position).get(columnKey);
                        String text = data.stockItem;
                        textColor = data.colorId;
                        textView.setText(text);
                        textView.setTextColor(textColor);
                        if (data.bgColorId != -1) {
                            textView.setBackgroundColor(rightCells.get(position).get(columnKey).bgColorId);
                        } else {
                            textView.setBackgroundResource(0);
                        }
                    }
                }
            }

            // Listeners are replaced on every bind so that taps on a recycled row use its current
            // position, and each half passes its own side.
            holder.leftContainer.setOnClickListener(new RowClickListener(position, true));
            holder.leftContainer.setOnLongClickListener(new RowLongClickListener(position, true));
            holder.rightContainer.setOnClickListener(new RowClickListener(position, false));
            holder.rightContainer.setOnLongClickListener(new RowLongClickListener(position, false));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * A null list is ignored. The table is rebuilt from the given stocks, kept for the rows.
     */
    public void setStocks(List<StockInfo> stkList) {
        if (stkList == null) {
            return;
        }
        // Copied so that later changes to the caller's list cannot shift the stock indexes
        // openDetail depends on.
        this.stocks = new CopyOnWriteArrayList<>(stkList);
        // getView reads these same list objects afterwards, and notifyDataSetChanged below makes
        // it redraw from them.
        StringUtils.fillPriceTable(this.context, this.stocks,
                this.leftCells, this.rightCells, this.rows, this.columnIndexes);
        this.notifyDataSetChanged();
    }

    private class RowViewHolder {

        public MCHScrollView leftScroll;
        public MCHScrollView rightScroll;
        public LinearLayout leftContainer;
        public LinearLayout rightContainer;

        public TextView priceText;
    }

    private class RowClickListener implements View.OnClickListener {

        private int position;
        private boolean leftSide = true;

        /**
         * Captures the row and side at bind time; a tap passes page index 2 to openDetail.
         */
        private RowClickListener(int _position, boolean _leftSide) {
            position = _position;
            leftSide = _leftSide;
        }

        @Override
        public void onClick(View view) {
            openDetail(position, leftSide, 2);
        }
    }

    private class RowLongClickListener implements View.OnLongClickListener {
        private int position;
        private boolean leftSide = true;

        private RowLongClickListener(int _position, boolean _leftSide) {
            position = _position;
            leftSide = _leftSide;
        }

        @Override
        public boolean onLongClick(View view) {
            // Long press opens page index 4; returning true consumes the press so the click does
            // not fire as well.
            openDetail(position, leftSide, 4);
            return true;
        }
    }

    // left 0 2 4  right 1 3 5
    private void openDetail(int position, boolean left, int detailIndex) {
        StockInfo stkInfo = new StockInfo();

        // A tap on row 3's right side reads stocks[7]; on its left side, stocks[6].
        stkInfo = left ? stocks.get(position * 2) : stocks.get(position * 2 + 1);

        ZxStockInfo stock = new ZxStockInfo();
        stock.name = stkInfo.zqmc_qq;
        stock.market = stkInfo.market;
        stock.zqdm = stkInfo.zqdm;
        // A stockType of 0 maps to C and any other value maps to P.
        stock.hytype = stkInfo.stockType == 0 ?"C":"P";
        stock.priceTimes = stkInfo.priceTimes;
        // 存入配置
        PreferenceHelper.getInstance(context).putEncryptedString("hyinfo", new Gson().toJson(stock));

        Intent intent = new Intent(context, SubMainActivity.class);
        // sub_index carries 2 for a tap and 4 for a long press.
        intent.putExtra("sub_index", detailIndex);
        context.startActivity(intent);
    }

    //移动ScrollView到最后
    private void scrollToEnd(final MCHScrollView scrollView) {
        // The Handler binds to the calling thread's Looper, which is the UI thread when called
        // from getView. The scroll is posted about 5 ms later rather than run at once, because a
        // row view just created in getView has not been laid out yet.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_RIGHT);
            }
        }, 5);
    }
}
