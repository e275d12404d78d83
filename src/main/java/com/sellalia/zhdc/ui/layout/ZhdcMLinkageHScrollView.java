/*
 * Horizontally scrolling grid whose single LinearLayout child becomes either a header bar or a
 * vertical stack of rows, depending on which builder runs first. setRenGourightLabelBar and
 * setRenGourightContent lay columns out last-to-first, while setRenGurightLabelBar and
 * setRenGurightContent lay them out first-to-last. All four give each cell a fifth of the screen
 * width, so headers and cells line up. Each content builder keeps the rows it showed last time in
 * its own list and reuses them by position on the next call. Once touched, the view copies its
 * scroll position to a linked scroll view and reports it to a listener.
 */
package com.sellalia.zhdc.ui.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.utils.DisplayUtils;
import com.sellalia.utils.StockFieldUtils;
import com.sellalia.zhdc.ui.bean.RowUpdateData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class ZhdcMLinkageHScrollView extends HorizontalScrollView {
    private Context context;
    /**
     * Single child of this scroll view, created by the first ensureContentLayout call. The
     * orientation chosen in that call is kept for good.
     */
    private LinearLayout contentLayout;
    /**
     * View that mirrors this one's horizontal scroll position, as driven by onScrollChanged.
     */
    private HorizontalScrollView linkedScrollView;
    /**
     * Set to this on any touch and never cleared. Until it is set, scroll changes are not
     * forwarded.
     */
    private ZhdcMLinkageHScrollView lastTouchedView;
    /**
     * Rows from the last setRenGurightContent call, while rightRowViewsOther holds those from
     * setRenGourightContent, so the two builders never reuse each other's rows.
     */
    private ArrayList<View> rightRowViews = new ArrayList<>();
    private ArrayList<View> rightRowViewsOther = new ArrayList<>();

    public ZhdcMLinkageHScrollView(Context context) {
        super(context);
        init(context);
    }

    public ZhdcMLinkageHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZhdcMLinkageHScrollView(Context context, AttributeSet attrs,
                                   int defStyleRes) {
        super(context, attrs, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        new RowUpdateHandler();
        Executors.newSingleThreadExecutor();
    }

    /**
     * 设置组合对冲持仓右边内容
     */
    public void setRenGourightContent(CopyOnWriteArrayList<SparseArray<StockItemData>> stockRows,
                                      List<Integer> columnIndexes, List<StockInfo> stocks,
                                      OnClickListener clickListener) {

        // For example, a 1080 px wide screen gives 216 px per column, the same width addLabelView
        // gives each header label.
        int width = DisplayUtils.getScreenWidth(context);
        int itemWidth = width / 5;
        ensureContentLayout(context, LinearLayout.VERTICAL);
        // Snapshot of the last call's rows. The field is then refilled, in order, with the rows
        // shown now.
        ArrayList<View> oldRowViews = new ArrayList<>();
        oldRowViews.addAll(rightRowViewsOther);
        rightRowViewsOther.clear();
        int index = 0;
        for (SparseArray<StockItemData> row : stockRows) {
            View rowView = null;
            // A row is reused whenever an old row exists at this index, otherwise it is inflated.
            // With 2 old rows and 4 new ones, rows 0 and 1 are reused and rows 2 and 3 are
            // inflated.
            if (oldRowViews.size() == stockRows.size()) {
                /**当前行显示的商品数量和之前行显示的商品数量一致*/
                rowView = oldRowViews.get(index);
            } else if (oldRowViews.size() < stockRows.size()) {
                /**新行显示的商品数量大于之前的商品数量*/
                if (oldRowViews.size() > index) {
                    /**判断新行和之前行中共有的商品行数*/
                    rowView = oldRowViews.get(index);
                } else {
                    /**新产生的多余商品行*/
                    rowView = LayoutInflater.from(context).inflate(R.layout.trade_zhdc_trade_content_item, null, false);
                }
            } else if (oldRowViews.size() > index) {
                /**新行显示的商品数量小于之前的商品数量*/
                rowView = oldRowViews.get(index);
                // With 5 old rows and 2 new ones, index 0 removes old row 4 and index 1 removes
                // old row 3. The loop after the rows then removes old rows 2 to 4, and removing a
                // view that is no longer a child has no effect.
                if (oldRowViews.size() - stockRows.size() > index) {
                    /**删除多余的*/
                    contentLayout.removeView(oldRowViews.get(oldRowViews.size() - (1 + index)));
                }
            }
            LinearLayout llyt_add_view = rowView.findViewById(R.id.llyt_add_view);
            // The tag carries this row's StockInfo for the click listener. stocks must therefore
            // hold at least as many entries as stockRows, or get throws IndexOutOfBoundsException.
            llyt_add_view.setTag(stocks.get(index));
            llyt_add_view.setOnClickListener(clickListener);
            // A reused row already has cells and is updated in place, assuming the column count is
            // unchanged. A new row has no cells and gets one TextView per column.
            int childCount = llyt_add_view.getChildCount();
            // 列按倒序显示
            int childIndex = 0;
            // columnIndexes [3, 7, 9] fills cells 0, 1 and 2 with columns 9, 7 and 3, matching the
            // order of setRenGourightLabelBar.
            for (int i = columnIndexes.size() - 1; i >= 0; i--) {
                Integer column = columnIndexes.get(i);
                if (childCount > 0) {
                    // A column absent from the row's SparseArray gives null, which setStockText
                    // shows as the placeholder.
                    setStockText(row.get(column), ((TextView) llyt_add_view.getChildAt(childIndex)));
                } else {
                    addStockTextView(row.get(column), llyt_add_view, itemWidth);
                }
                childIndex++;
            }
            // All rows are attached when there were none before. Otherwise only rows at indexes
            // past the old count are attached, since the others are already children.
            if (oldRowViews.size() == 0) {
                contentLayout.addView(rowView);
            } else if (oldRowViews.size() < stockRows.size() && index >= oldRowViews.size()) {
                contentLayout.addView(rowView);
            }
            rightRowViewsOther.add(rowView);

            index++;
        }
        // Drops every old row past the new count. An empty stockRows removes all of them.
        for (int i = index; i < oldRowViews.size(); i++) {
            contentLayout.removeView(oldRowViews.get(i));
        }
    }

    /**设置组合对冲持仓右边标题*/
    public void setRenGourightLabelBar(List<Integer> columnIndexes) {
        // Labels are appended on each call without clearing earlier ones.
        ensureContentLayout(context, LinearLayout.HORIZONTAL);
        contentLayout.setOnTouchListener(new OnTouchListener() { // 拦截touch事件
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        int width = DisplayUtils.getScreenWidth(context);
        // Reversed so that header label i sits above cell i from setRenGourightContent.
        for (int i = columnIndexes.size() - 1; i >= 0; --i) {
            addLabelView(width, columnIndexes.get(i));
        }
    }

    /**
     * 设置非组合对冲持仓右边内容
     */
    public void setRenGurightContent(CopyOnWriteArrayList<SparseArray<StockItemData>> stockRows,
                                     List<Integer> columnIndexes, List<StockInfo> stocks,
                                     OnClickListener clickListener) {

        int width = DisplayUtils.getScreenWidth(context);
        int itemWidth = width / 5;
        ensureContentLayout(context, LinearLayout.VERTICAL);
        // Same reuse and trimming as setRenGourightContent, but with its own row list and the
        // columns in forward order.
        ArrayList<View> oldRowViews = new ArrayList<>();
        oldRowViews.addAll(rightRowViews);
        rightRowViews.clear();
        int index = 0;
        for (SparseArray<StockItemData> row : stockRows) {

            View rowView = null;
            if (oldRowViews.size() == stockRows.size()) {
                /**当前行显示的商品数量和之前行显示的商品数量一致*/
                rowView = oldRowViews.get(index);
            } else if (oldRowViews.size() < stockRows.size()) {
                /**新行显示的商品数量大于之前的商品数量*/
                if (oldRowViews.size() > index) {
                    /**判断新行和之前行中共有的商品行数*/
                    rowView = oldRowViews.get(index);
                } else {
                    /**新产生的多余商品行*/
                    rowView = LayoutInflater.from(context).inflate(R.layout.trade_zhdc_trade_content_item, null, false);
                }
            } else if (oldRowViews.size() > index) {
                /**新行显示的商品数量小于之前的商品数量*/
                rowView = oldRowViews.get(index);
                if (oldRowViews.size() - stockRows.size() > index) {
                    /**删除多余的*/
                    contentLayout.removeView(oldRowViews.get(oldRowViews.size() - (1 + index)));
                }
            }
            LinearLayout llyt_add_view = rowView.findViewById(R.id.llyt_add_view);
            llyt_add_view.setTag(stocks.get(index));
            llyt_add_view.setOnClickListener(clickListener);
            int childCount = llyt_add_view.getChildCount();
            // Forward order: cell i shows columnIndexes[i], matching setRenGurightLabelBar.
            for (int i=0;i<columnIndexes.size();i++){
                Integer column = columnIndexes.get(i);
                if (childCount > 0) {
                    setStockText(row.get(column), ((TextView) llyt_add_view.getChildAt(i)));
                } else {
                    addStockTextView(row.get(column), llyt_add_view, itemWidth);
                }
            }
            if (oldRowViews.size() == 0) {
                contentLayout.addView(rowView);
            } else if (oldRowViews.size() < stockRows.size() && index >= oldRowViews.size()) {
                contentLayout.addView(rowView);
            }
            rightRowViews.add(rowView);
            index++;
        }
        for (int i = index; i < oldRowViews.size(); i++) {
            contentLayout.removeView(oldRowViews.get(i));
        }
    }

    /**设置非组合对冲持仓右边点标题*/
    public void setRenGurightLabelBar(List<Integer> columnIndexes) {

        ensureContentLayout(context, LinearLayout.HORIZONTAL);
        contentLayout.setOnTouchListener(new OnTouchListener() { // 拦截touch事件
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        int width = DisplayUtils.getScreenWidth(context);
        for (Integer columnIndex : columnIndexes) {
            addLabelView(width, columnIndex);
        }
    }

    /**
     * Before this view has been touched, or when it is its own linked view, only the normal scroll
     * handling runs. After that, every scroll change, whether from touch or code, is copied to the
     * linked view and reported to the listener without calling super. Two views linked to each
     * other settle, because scrollTo to the current position does not fire onScrollChanged again.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // 将此控件的滑动事件附加到关联控件滑动
        if (lastTouchedView == null || this == linkedScrollView) {
            super.onScrollChanged(l, t, oldl, oldt);
            return;
        }
        linkedScrollView.scrollTo(l,t);
        if (scrollListener != null) {
            scrollListener.onScrolled(this, l, t);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Recorded on every touch event before the normal handling.
        lastTouchedView = this;
        return super.onTouchEvent(ev);
    }

    /**
     * Creates the child only once. Later calls with another orientation keep the first one.
     */
    private void ensureContentLayout(Context context,int orientationType) {
        if (contentLayout == null) {
            contentLayout = new LinearLayout(context);
            contentLayout
                    .setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));
            contentLayout.setOrientation(orientationType);
            this.addView(contentLayout);
        }
    }
    private void addLabelView(int width, Integer columnIndex) {
        TextView tv = new TextView(context);
        // Same fifth-of-screen width as the content cells, so the columns align.
        tv.setLayoutParams(new LinearLayout.LayoutParams(width/5, LayoutParams.MATCH_PARENT));
        tv.setGravity(Gravity.CENTER);
        tv.setText(StockFieldUtils.getFieldName(columnIndex));
        tv.setTextSize(14);
        tv.setTextColor(getResources().getColor(R.color.ql_txbj_put_text));
        tv.setBackgroundColor(getResources().getColor(R.color.ql_txbj_put_filed_bg));
        contentLayout.addView(tv);
    }
    private void addStockTextView(StockItemData model,
                                  LinearLayout llyt, int cellWidth) {
        TextView tv = new TextView(context);
        tv.setLayoutParams(new LinearLayout.LayoutParams(cellWidth,
                LayoutParams.MATCH_PARENT));
        tv.setGravity(Gravity.CENTER);
        // A null model throws on field access and the cell shows "----" in the text view's
        // existing colour.
        try {
            tv.setText(model.stockItem);
            tv.setTextColor(model.colorId);
        } catch (Exception e) {
            tv.setText("----");
        }
        tv.setTextSize(14);
        llyt.addView(tv);

    }
    private void setStockText(StockItemData model, TextView tv) {
        // Same null handling as addStockTextView, but it reuses an existing cell instead of
        // creating one.
        try {
            tv.setText(model.stockItem);
            tv.setTextColor(model.colorId);
        } catch (Exception e) {
            tv.setText("----");
        }
        tv.setTextSize(14);
    }
    /**
     * Must be set before this view is touched and scrolled, because onScrollChanged then calls
     * scrollTo on it.
     */
    public void setHorizontalScrollView(HorizontalScrollView scrollView) {
        linkedScrollView = scrollView;
    }

    private ScrollListener scrollListener;
    /**
     * Called after the linked view has been scrolled. When it is null, reporting is skipped.
     */
    public void setOnScrollViewListener(ScrollListener sl) {
        scrollListener = sl;
    }

    /**
     * Receives this view and its new scroll x and y.
     */
    public interface ScrollListener {
        public void onScrolled(HorizontalScrollView scrollView, int x, int y);
    }
    /**
     * The no-argument Handler constructor binds it to the looper of the thread that builds the
     * view. It applies row updates carried as RowUpdateData messages: what 1 fills and attaches a
     * row, what 2 detaches one, and any other value does nothing.
     */
    private class RowUpdateHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            // msg.obj must be a RowUpdateData, since any other object fails the cast.
            RowUpdateData message = (RowUpdateData) msg.obj;
            int stockIndex = message.stockIndex;
            int stockCount = message.stockCount;
            int insertPosition = message.insertPosition;
            List<Integer> columnIndexes = message.columnIndexes;
            List<StockInfo> stocks = message.stocks;
            View rowView = message.rowView;
            OnClickListener clickListener = message.clickListener;
            SparseArray<StockItemData> row = message.stockData;
            List<View> rowViews = message.rowViews;

            switch (what){
                case 1:
                    LinearLayout llyt_add_view = rowView.findViewById(R.id.llyt_add_view);
                    llyt_add_view.setTag(stocks.get(stockIndex));
                    llyt_add_view.setOnClickListener(clickListener);
                    int index = 0;
                    int childCount = llyt_add_view.getChildCount();
                    // Cells are filled in forward order, as in setRenGurightContent.
                    for (Integer column : columnIndexes) {
                        if (childCount> 0){
                            setStockText(row.get(column), ((TextView) llyt_add_view.getChildAt(index)));
                        } else {
                            int width = DisplayUtils.getScreenWidth(context);
                            int itemWidth = width / 5;
                            addStockTextView(row.get(column), llyt_add_view, itemWidth);
                        }
                        index ++;
                    }
                    // insertPosition plays the role of the old row count. For example,
                    // insertPosition 3, stockCount 5 and stockIndex 4 attaches the row, while
                    // stockIndex 1 does not.
                    if (insertPosition == 0) {
                        contentLayout.addView(rowView);
                    } else if (insertPosition < stockCount && stockIndex >= insertPosition) {
                        contentLayout.addView(rowView);
                    }
                    // Appends to the list carried in the message, not to this view's row fields.
                    rowViews.add(rowView);
                    break;
                case 2:
                    contentLayout.removeView(rowView);
                    break;
            }
        }
    }
}
