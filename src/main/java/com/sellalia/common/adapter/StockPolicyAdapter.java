/*
 * Backs a ListView of strategy rows, each with a left and a right check icon whose state is an
 * integer code that setCheckImage maps to an image. setPolicy picks a style code from 0 to 13,
 * seeds a default selection from the first row flagged isLight when none is held, writes the icon
 * codes into the StockItemData rows and redraws. getView renders those codes and attaches per-icon
 * click listeners. Clicks route by policyStyle either to single-selection moves (styles 0–5,
 * tracked in selectedIndex and reported through OnLeftChangeListener) or to two-ended moves
 * (styles 6–13, tracked in leftIndex/rightIndex and reported through OnRangeChangeListener). Call
 * setStockList before setPolicy, and call clearSelection first if the default should be seeded
 * again.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 策略选择
 */
public class StockPolicyAdapter extends BaseAdapter {
    /**
     * Rows shown by the list; setStockList refills this same list, and the style methods mutate
     * leftType/rightType directly on these row objects, so the caller's objects change too.
     */
    protected List<StockItemData> stockList = new ArrayList<StockItemData>();

    /**
     * Caches a row's child views in the row's tag so that recycled rows skip the findViewById
     * lookups.
     */
    protected class ViewHolder {
        public TextView contentText;
        public LinearLayout rowLayout;
        private ImageView leftIcon;
        private ImageView rightIcon;
        public View upperBgView;
        public View lowerBgView;
    }

    /**
     * Selected row for styles 0–5; -1 means none, which is the only state in which the style
     * methods take a default from an isLight row.
     */
    private int selectedIndex = -1; // 策略选中
    /**
     * Left end for styles 6–13, with -1 meaning unset; in styles 8 and 10 it stays below
     * rightIndex, and in 9 and 11 above it.
     */
    private int leftIndex = -1; // 策略选中
    /**
     * Right end for styles 6–13; in styles 12 and 13 it always moves together with leftIndex onto
     * the same row.
     */
    private int rightIndex = -1; // 策略选中

    private OnLeftChangeListener onSelectListener = null;
    private OnRangeChangeListener onRangeListener = null;

    /**
     * Style code set by setPolicy; while it is still -1, clicks match no case and only trigger a
     * redraw.
     */
    private int policyStyle = -1;
    /**
     * When true, the style methods skip listener callbacks. It is reset to false whenever getView
     * creates a click listener, so only the setPolicy pass itself can be silent.
     */
    private boolean silent = false;
    private Context context;

    /**
     * Overlay colours matched to stockList by position; only bgColorId of each entry is read, and
     * -1 means no overlay.
     */
    protected List<StockItemData> upperBgList = new ArrayList<StockItemData>();
    protected List<StockItemData> lowerBgList = new ArrayList<StockItemData>();

    public StockPolicyAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return (stockList != null) ? stockList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View convert;
        ViewHolder holder;
        // A new row is inflated and its holder is stored; a recycled row reuses the holder from
        // its tag, so every field below must be rewritten on each bind.
        if (convertView == null) {
            holder = new ViewHolder();
            // The parent is passed with attachToRoot false, so the list's layout params apply but
            // ListView attaches the view itself.
            convert = LayoutInflater.from(context).inflate(R.layout.ql_item_listview_txbj_mid, viewGroup, false);
            holder.contentText = convert.findViewById(R.id.tv_content);
            holder.rowLayout = convert.findViewById(R.id.ll_main);
            holder.leftIcon = convert.findViewById(R.id.iv_left);
            holder.rightIcon = convert.findViewById(R.id.iv_right);
            holder.lowerBgView = convert.findViewById(R.id.renGouBgView);
            holder.upperBgView = convert.findViewById(R.id.renGuBgView);

            convert.setTag(holder);
        } else {
            convert = convertView;
            holder = (ViewHolder) convert.getTag();
        }
        StockItemData stockItemData = stockList.get(position);
        if (stockItemData != null) {
            holder.contentText.setText(stockItemData.stockItem);
            // colorId and bgColorId are passed as colour values, not as resource ids.
            holder.contentText.setTextColor(stockItemData.colorId);
            holder.rowLayout.setBackgroundColor(stockItemData.bgColorId);
            setCheckImage(stockItemData.leftType, holder.leftIcon);
            setCheckImage(stockItemData.rightType, holder.rightIcon);

            // A zero code still shows the normal image but disables the icon. A nonzero code gets
            // a new listener bound to this position, replacing the one left by whatever row this
            // view showed before.
            if (stockItemData.leftType != 0) {
                holder.leftIcon.setEnabled(true);
                holder.leftIcon.setOnClickListener(new LeftClickListener(position));
            } else {
                holder.leftIcon.setEnabled(false);
            }
            if (stockItemData.rightType != 0) {
                holder.rightIcon.setEnabled(true);
                holder.rightIcon.setOnClickListener(new RightClickListener(position));
            } else {
                holder.rightIcon.setEnabled(false);
            }

            // Both overlays are hidden first because a recycled view may still show the previous
            // row's overlay. For example, with an upperBgList of size 3, the upper overlay at
            // position 5 stays hidden.
            holder.upperBgView.setVisibility(View.INVISIBLE);
            holder.lowerBgView.setVisibility(View.INVISIBLE);
            // Any exception, such as a null entry in the list, is printed, and that overlay stays
            // hidden while the rest of the row still renders.
            try {
                if (upperBgList.size() > position) {
                    StockItemData upperStockItemData = upperBgList.get(position);
                    if (upperStockItemData.bgColorId != -1) {
                        holder.upperBgView.setVisibility(View.VISIBLE);
                        holder.upperBgView.setBackgroundColor(upperStockItemData.bgColorId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (lowerBgList.size() > position) {
                    StockItemData lowerStockItemData = lowerBgList.get(position);
                    if (lowerStockItemData.bgColorId != -1) {
                        holder.lowerBgView.setVisibility(View.VISIBLE);
                        holder.lowerBgView.setBackgroundColor(lowerStockItemData.bgColorId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return convert;
    }

    /**
     * 0:普通 1:买未选 2:买选中 3:卖未选 4:卖选中 其他:隐藏
     */
    private void setCheckImage(int type, ImageView imageView) {
        // Codes 1 to 4 pair buy and sell images. Any code outside 0 to 4 uses GONE, so the icon
        // also gives up its space.
        if (type == 0) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.mipmap.policy_cb_normal);
        } else if (type == 1) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.mipmap.policy_cb_buy_normal);
        } else if (type == 2) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.mipmap.policy_cb_buy);
        } else if (type == 3) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.mipmap.policy_cb_sell_normal);
        } else if (type == 4) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.mipmap.policy_cb_sell);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Handles a left-icon click for the row bound at creation time and dispatches on the current
     * policyStyle, not on the style in force when the row was bound.
     */
    private class LeftClickListener implements View.OnClickListener {
        private int position;

        public LeftClickListener(int position) {
            this.position = position;
            // Clears a silent flag left by setPolicy, so clicks made after any row is bound always
            // notify listeners.
            silent = false;
        }

        @Override
        public void onClick(View v) {
            // Styles 1, 2 and 5 move the single selection, 6/7/12/13 move the left end, 8/10 use
            // the inner range and 9/11 the outer range; styles 0, 3 and 4 have no left action.
            switch (policyStyle) {
                case 1:
                case 2:
                    moveSelection(position);
                    break;
                case 5:
                    moveSelection(position);
                    break;
                case 6:
                case 7:
                case 12:
                case 13:
                    moveLeftSelection(position);
                    break;
                case 8:
                case 10: // 连选
                    setLeftIndexRefresh(position);
                    break;
                case 9:
                case 11: // 连选
                    setLeftIndex(position);
                    break;
            }
            // Redraws after every click, including ignored ones, so the icons reflect the codes
            // that were just written.
            notifyDataSetChanged();
        }
    }

    private class RightClickListener implements View.OnClickListener {
        private int position;

        public RightClickListener(int position) {
            this.position = position;
            silent = false;
        }

        @Override
        public void onClick(View v) {
            // Styles 0, 3 and 4 use single selection on the right icon; styles 1, 2 and 5 have no
            // right action here.
            switch (policyStyle) {
                case 0:
                case 3: // 单选
                case 4:
                    selectSingle(position);
                    break;
                case 6:
                case 7:
                case 12:
                case 13:
                    moveRightSelection(position);
                    break;
                case 8:
                case 10: // 连选
                    setRightIndexRefresh(position);
                    break;
                case 9:
                case 11: // 连选
                    setRightIndex(position);
                    break;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * 设置第0-5策略
     */
    private void initPolicyStyle() {
        DebugLog.logInfo("TZxjAdapter--->initPolicyStyle");
        // Styles 0 and 3 share the right buy images, 1 and 5 the left sell images, 2 uses the left
        // buy images and 4 the right sell images. Each branch writes only one side's codes.
        switch (policyStyle) {
            case 0:
            case 3:
                applyRightBuyStyle();
                break;
            case 1:
            case 5:
                applyLeftSelectStyle();
                break;
            case 2:
                applyLeftBuyStyle();
                break;
            case 4:
                applyRightSelectStyle();
                break;
        }
        // Notifies even when no row ended up selected, passing -1 in that case.
        if (!silent && onSelectListener != null) {
            onSelectListener.onLeftChanged(selectedIndex);
        }
    }

    /**
     * 设置策略
     *
     * @param type   策略类型
     * @param silent 触发点击事件 ture:不触发
     */
    public void setPolicy(int type, boolean silent) {
        // The silent flag is stored before dispatch because every style method reads it when it
        // decides whether to notify.
        this.policyStyle = type;
        this.silent = silent;
        // A code outside 0–13 changes only policyStyle and leaves the row codes as they were.
        switch (policyStyle) {
            case 0:    // 单选
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                initPolicyStyle();
                break;
            case 6:
                applyBuyBuyStyle();
                break;
            case 7:
                applyInverseStyle();
                break;
            case 8:
            case 10: // 向后连选
                selectNeighborRange();
                break;
            case 9:
            case 11: // 向前连选
                selectPreviousRange();
                break;
            case 12:
                applyDualPolicyStyle();
                break;
            case 13: // 卖买策略
                applySellBuyStyle();
                break;
        }
        notifyDataSetChanged();
    }

    /**
     * Example: four rows, row 2 flagged isLight, and selectedIndex -1. Rows 0 and 1 get 1, row 2
     * gets 2 and becomes selectedIndex, and row 3 gets 1. If selectedIndex was already 1, row 1
     * gets 2 and isLight is ignored. Only rightType is written.
     */
    private void applyRightBuyStyle() {
        int index = 0;
        for (StockItemData stockItemData : stockList) {
            if (stockItemData.isLight && selectedIndex == -1) { // 默认
                stockItemData.rightType = 2;
                selectedIndex = index;
            } else {
                if (selectedIndex == index) {
                    stockItemData.rightType = 2;
                } else {
                    stockItemData.rightType = 1;
                }
            }
            index++;
        }
    }

    /**
     * Same seeding as applyRightBuyStyle, but it writes leftType with the buy codes 1 and 2.
     */
    private void applyLeftBuyStyle() {
        int index = 0;
        for (StockItemData stockItemData : stockList) {
            if (stockItemData.isLight && selectedIndex == -1) {
                stockItemData.leftType = 2;
                selectedIndex = index;
            } else {
                if (selectedIndex == index) {
                    stockItemData.leftType = 2;
                } else {
                    stockItemData.leftType = 1;
                }
            }
            index++;
        }
    }

    /**
     * Same seeding, but it writes leftType with the sell codes 3 and 4.
     */
    private void applyLeftSelectStyle() {
        int index = 0;
        for (StockItemData stockItemData : stockList) {
            if (stockItemData.isLight && selectedIndex == -1) { // 默认
                selectedIndex = index;
                stockItemData.leftType = 4; // 选中
            } else {
                if (selectedIndex == index) {
                    stockItemData.leftType = 4;
                } else {
                    stockItemData.leftType = 3; // 未选
                }
            }
            index++;
        }
    }

    /**
     * Same seeding, but it writes rightType with the sell codes 3 and 4.
     */
    private void applyRightSelectStyle() {
        int index = 0;
        for (StockItemData stockItemData : stockList) {
            if (stockItemData.isLight && selectedIndex == -1) { // 默认
                stockItemData.rightType = 4;
                selectedIndex = index;
            } else {
                if (selectedIndex == index) {
                    stockItemData.rightType = 4;
                } else {
                    stockItemData.rightType = 3;
                }
            }
            index++;
        }
    }

    /**
     * 买买
     */
    private void applyBuyBuyStyle() {
        // Both ends are seeded on the same first isLight row, and only when both are unset; after
        // that, each side is marked independently from its own index.
        int index = 0;
        for (StockItemData stockItemData : stockList) {
            if (stockItemData.isLight && leftIndex == -1 && rightIndex == -1) { // 默认
                leftIndex = index;
                rightIndex = index;
                stockItemData.leftType = 2;
                stockItemData.rightType = 2;
            } else {
                if (leftIndex == index) {
                    stockItemData.leftType = 2;
                } else {
                    stockItemData.leftType = 1;
                }
                if (rightIndex == index) {
                    stockItemData.rightType = 2;
                } else {
                    stockItemData.rightType = 1;
                }
            }
            index++;
        }
        // If there was no isLight row and nothing was held, this reports (-1, -1).
        if (onRangeListener != null && !silent) {
            onRangeListener.onRangeChanged(leftIndex, rightIndex);
        }
    }

    /**
     * 左侧卖出，右侧卖出
     */
    private void applyInverseStyle() {
        // Same seeding as applyBuyBuyStyle, with sell codes 3 and 4 on both sides.
        int index = 0;
        for (StockItemData stockItemData : stockList) {
            if (stockItemData.isLight && leftIndex == -1 && rightIndex == -1) { // 默认
                leftIndex = index;
                rightIndex = index;
                stockItemData.leftType = 4;
                stockItemData.rightType = 4;
            } else {
                if (leftIndex == index) {
                    stockItemData.leftType = 4;
                } else {
                    stockItemData.leftType = 3;
                }
                if (rightIndex == index) {
                    stockItemData.rightType = 4;
                } else {
                    stockItemData.rightType = 3;
                }
            }
            index++;
        }
        if (onRangeListener != null && !silent) {
            onRangeListener.onRangeChanged(leftIndex, rightIndex);
        }
    }

    /**
     * 卖买策略 左侧卖出，右侧买入
     */
    private void applySellBuyStyle() {
        // Same seeding as applyBuyBuyStyle, with sell codes on the left and buy codes on the
        // right.
        int index = 0;
        for (StockItemData stockItemData : stockList) {
            if (stockItemData.isLight && leftIndex == -1 && rightIndex == -1) { // 默认
                leftIndex = index;
                rightIndex = index;
                stockItemData.leftType = 4;
                stockItemData.rightType = 2;
            } else {
                if (leftIndex == index) {
                    stockItemData.leftType = 4;
                } else {
                    stockItemData.leftType = 3;
                }
                if (rightIndex == index) {
                    stockItemData.rightType = 2;
                } else {
                    stockItemData.rightType = 1;
                }
            }
            index++;
        }
        if (onRangeListener != null && !silent) {
            onRangeListener.onRangeChanged(leftIndex, rightIndex);
        }
    }

    /**
     * 买卖策略 左侧买入，右侧卖出
     */
    private void applyDualPolicyStyle() {
        // Same seeding as applyBuyBuyStyle, with buy codes on the left and sell codes on the
        // right.
        int index = 0;
        for (StockItemData stockItemData : stockList) {
            if (stockItemData.isLight && leftIndex == -1 && rightIndex == -1) { // 默认
                leftIndex = index;
                rightIndex = index;
                stockItemData.leftType = 2;
                stockItemData.rightType = 4;
            } else {
                if (leftIndex == index) {
                    stockItemData.leftType = 2;
                } else {
                    stockItemData.leftType = 1;
                }
                if (rightIndex == index) {
                    stockItemData.rightType = 4;
                } else {
                    stockItemData.rightType = 3;
                }
            }
            index++;
        }
        if (onRangeListener != null && !silent) {
            onRangeListener.onRangeChanged(leftIndex, rightIndex);
        }
    }

    /**
     * 向后选取相邻范围, 内圈刷新
     */
    private void selectNeighborRange() {
        int index = 0;
        // Used so that a default falling on the last row shifts the pair back one row, keeping
        // rightIndex inside the list.
        int lastIndex = stockList.size() - 1;
        for (StockItemData stockItemData : stockList) {
            if (stockItemData.isLight && leftIndex == -1 && rightIndex == -1) { // 默认
                // Example with five rows: isLight at row 2 gives left 2 and right 3; isLight at
                // row 4 gives left 3 and right 4. The first isLight row wins, because the indices
                // are no longer -1 afterwards.
                if (index == lastIndex) {
                    leftIndex = index - 1;
                    rightIndex = index;
                } else {
                    leftIndex = index;
                    rightIndex = index + 1;
                }
            }
            index++;
        }
        refreshRangeInner();
    }

    /**
     * 向前选取相邻范围, 外圈刷新
     */
    private void selectPreviousRange() {
        int index = 0;
        for (StockItemData stockItemData : stockList) {
            // Example: isLight at row 3 gives left 3 and right 2, so the left end sits after the
            // right. An isLight row 0 is skipped, which lets a later isLight row supply the
            // default.
            if (stockItemData.isLight && leftIndex == -1 && rightIndex == -1 && index > 0) { // 默认
                leftIndex = index;
                rightIndex = index - 1;
            }
            index++;
        }
        refreshRangeOuter();
    }

    /**
     * 左侧移动选中, 外圈刷新
     *
     * @param position 选中项
     */
    private void setLeftIndex(int position) {
        // Clicks on the current left row are ignored and do not notify. Otherwise the outer
        // refresh recomputes which rows may be chosen next.
        if (position == leftIndex) { // 点击相同不做处理
            return;
        }
        leftIndex = position;
        refreshRangeOuter();
    }

    /**
     * 右侧移动选中, 外圈刷新
     *
     * @param position 选中项
     */
    private void setRightIndex(int position) {
        if (position == rightIndex) { // 点击相同不做处理
            return;
        }
        rightIndex = position;
        refreshRangeOuter();
    }

    /**
     * 左侧移动选中, 内圈刷新
     *
     * @param position 选中项
     */
    private void setLeftIndexRefresh(int position) {
        if (position == leftIndex) { // 点击相同不做处理
            return;
        }
        leftIndex = position;
        refreshRangeInner();
    }

    /**
     * 右侧移动选中, 内圈刷新
     *
     * @param position 选中项
     */
    private void setRightIndexRefresh(int position) {
        if (position == rightIndex) { // 点击相同不做处理
            return;
        }
        rightIndex = position;
        refreshRangeInner();
    }

    /**
     * 内圈刷新范围, 外圈置空
     */
    private void refreshRangeInner() {
        int index = 0;
        for (StockItemData stockItemData : stockList) {
            // Left icons are active only above rightIndex and right icons only below leftIndex;
            // other rows get code 0, which getView disables. Example with five rows, left 2 and
            // right 3: left codes are 1,1,2,0,0 and right codes are 0,0,0,4,3, so the ends cannot
            // cross.
            if (index < rightIndex) {
                if (leftIndex == index) { // 点击后左侧选中项
                    stockItemData.leftType = 2;
                } else {
                    stockItemData.leftType = 1;
                }
            } else {
                stockItemData.leftType = 0;
            }
            if (index > leftIndex) {
                if (index == rightIndex) { // 点击后右侧选中项
                    stockItemData.rightType = 4;
                } else {
                    stockItemData.rightType = 3;
                }
            } else {
                stockItemData.rightType = 0;
            }
            index++;
        }
        if (onRangeListener != null && !silent) {
            onRangeListener.onRangeChanged(leftIndex, rightIndex);
        }
    }

    /**
     * 外圈刷新范围, 内圈置空
     */
    private void refreshRangeOuter() {
        int index = 0;
        for (StockItemData stockItemData : stockList) {
            // Mirror of the inner refresh. Example with five rows, left 3 and right 2: left codes
            // are 0,0,0,2,1 and right codes are 3,3,4,0,0, which keeps the left end after the
            // right.
            if (index > rightIndex) {
                if (leftIndex == index) { // 点击后左侧选中项
                    stockItemData.leftType = 2;
                } else {
                    stockItemData.leftType = 1;
                }
            } else {
                stockItemData.leftType = 0;
            }
            if (index < leftIndex) {
                if (index == rightIndex) { // 点击后右侧选中项
                    stockItemData.rightType = 4;
                } else {
                    stockItemData.rightType = 3;
                }
            } else {
                stockItemData.rightType = 0;
            }
            index++;
        }
        if (onRangeListener != null && !silent) {
            onRangeListener.onRangeChanged(leftIndex, rightIndex);
        }
    }

    /**
     * 左侧移动选中
     *
     * @param position 选中项
     */
    private void moveSelection(int position) {
        // Styles 1 and 5 use sell codes and style 2 uses buy codes. Only the old and new rows are
        // rewritten, so the earlier codes from setPolicy must already be in place. Example under
        // style 2 with selectedIndex 1 and a click on row 3: row 1 gets 1, row 3 gets 2, and the
        // listener receives 3.
        if (position == selectedIndex) { // 点击相同不做处理
            return;
        }
        switch (policyStyle) {
            case 1:
            case 5:
                // The previous row is reset only when a selection exists; with no default from
                // setPolicy, selectedIndex is still -1.
                if (selectedIndex != -1) stockList.get(selectedIndex).leftType = 3;
                stockList.get(position).leftType = 4;
                break;
            case 2:
                if (selectedIndex != -1) stockList.get(selectedIndex).leftType = 1;
                stockList.get(position).leftType = 2;
                break;
        }
        selectedIndex = position;
        // Fires on every accepted click, because creating the listener has already cleared silent.
        if (!silent) {
            if (onSelectListener != null) {
                onSelectListener.onLeftChanged(selectedIndex);
            }
        }
    }

    /**
     * 单选
     *
     * @param position 选中项
     */
    private void selectSingle(int position) {
        // Right-side equivalent of moveSelection: styles 0 and 3 use buy codes and style 4 uses
        // sell codes. Clicks on the current row are ignored.
        if (position == selectedIndex) { // 点击相同不做处理
            return;
        }
        switch (policyStyle) {
            case 0:
            case 3:
                if (selectedIndex != -1) stockList.get(selectedIndex).rightType = 1;
                stockList.get(position).rightType = 2;
                break;
            case 4:
                if (selectedIndex != -1) stockList.get(selectedIndex).rightType = 3;
                stockList.get(position).rightType = 4;
                break;
        }
        selectedIndex = position;
        if (!silent) {
            if (onSelectListener != null) {
                if (policyStyle == 0 || policyStyle == 3
                        || policyStyle == 4) {
                    onSelectListener.onLeftChanged(selectedIndex);
                }
            }
        }
    }

    /**
     * 左侧移动选中
     *
     * @param position 选中项
     */
    private void moveLeftSelection(int position) {
        // Styles 6 and 7 move only the left end. Styles 12 and 13 move both ends onto the clicked
        // row. Example under style 12 with both ends at 1 and a click on row 4: row 1 gets left 1
        // and right 3, row 4 gets left 2 and right 4, and the listener receives (4, 4).
        if (position == leftIndex) { // 点击相同不做处理
            return;
        }
        switch (policyStyle) {
            case 6: // 买买策略 都是买
                // The previous row is reset only when the style's default set leftIndex.
                if (leftIndex != -1) stockList.get(leftIndex).leftType = 1;
                stockList.get(position).leftType = 2;
                leftIndex = position;
                break;
            case 7: // 左侧卖 右侧卖
                if (leftIndex != -1) stockList.get(leftIndex).leftType = 3;
                stockList.get(position).leftType = 4;
                leftIndex = position;
                break;
            case 12:
                if (leftIndex != -1) stockList.get(leftIndex).leftType = 1;
                stockList.get(position).leftType = 2;
                if (rightIndex != -1) stockList.get(rightIndex).rightType = 3;
                stockList.get(position).rightType = 4;
                leftIndex = position;
                rightIndex = position;
                break;
            case 13:
                if (leftIndex != -1) stockList.get(leftIndex).leftType = 3;
                stockList.get(position).leftType = 4;
                if (rightIndex != -1) stockList.get(rightIndex).rightType = 1;
                stockList.get(position).rightType = 2;
                leftIndex = position;
                rightIndex = position;
                break;
        }
        if (onRangeListener != null && !silent) {
            onRangeListener.onRangeChanged(leftIndex, rightIndex);
        }
    }

    /**
     * 右侧移动选中
     *
     * @param position 选中项
     */
    private void moveRightSelection(int position) {
        // The ignore check uses rightIndex only, so under styles 12 and 13 a click on the shared
        // row does nothing.
        if (position == rightIndex) { // 点击相同不做处理
            return;
        }
        switch (policyStyle) {
            case 6: // 买买策略 都是买
                if (rightIndex != -1) stockList.get(rightIndex).rightType = 1;
                stockList.get(position).rightType = 2;
                rightIndex = position;
                break;
            case 7: // 左侧卖 右侧卖
                if (rightIndex != -1) stockList.get(rightIndex).rightType = 3;
                stockList.get(position).rightType = 4;
                rightIndex = position;
                break;
            case 12:
                if (leftIndex != -1) stockList.get(leftIndex).leftType = 1;
                stockList.get(position).leftType = 2;
                if (rightIndex != -1) stockList.get(rightIndex).rightType = 3;
                stockList.get(position).rightType = 4;
                leftIndex = position;
                rightIndex = position;
                break;
            case 13:
                if (leftIndex != -1) stockList.get(leftIndex).leftType = 3;
                stockList.get(position).leftType = 4;
                if (rightIndex != -1) stockList.get(rightIndex).rightType = 1;
                stockList.get(position).rightType = 2;
                leftIndex = position;
                rightIndex = position;
                break;
        }
        if (onRangeListener != null && !silent) {
            // In every case above, rightIndex has just been set to position, so this reports the
            // same pair as the other range methods.
            onRangeListener.onRangeChanged(leftIndex, position);
        }
    }

    /**
     * Replaces the rows but keeps policyStyle and every index. The new rows carry whatever codes
     * they arrived with until setPolicy runs again.
     */
    public void setStockList(List<StockItemData> stocks) {
        stockList.clear();
        stockList.addAll(stocks);
        notifyDataSetChanged();
    }

    /**
     * Touches neither the rows nor the view. The next setPolicy then finds -1 and takes its
     * default from an isLight row again.
     */
    public void clearSelection() {
        selectedIndex = -1;
        leftIndex = -1;
        rightIndex = -1;
    }

    /**
     * Receives selectedIndex for styles 0–5, including -1 from initPolicyStyle when no row is
     * selected.
     */
    public interface OnLeftChangeListener {
        void onLeftChanged(int index);
    }

    /**
     * Receives the left and right indices for styles 6–13; either one can be -1 if no default was
     * found.
     */
    public interface OnRangeChangeListener {
        void onRangeChanged(int lIndex, int rIndex);
    }

    public void setOnSelectListener(OnLeftChangeListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public void setOnRangeListener(OnRangeChangeListener onRangeListener) {
        this.onRangeListener = onRangeListener;
    }

    /**
     * The entries are copied into the adapter's own list; null or empty input removes every lower
     * overlay on the next redraw.
     */
    public void setLowerBgList(List<StockItemData> lowerBgList) {
        this.lowerBgList.clear();
        if (lowerBgList != null && lowerBgList.size() > 0) {
            this.lowerBgList.addAll(lowerBgList);
        }
        notifyDataSetChanged();
    }

    /**
     * Same copying and clearing rules as setLowerBgList, applied to the upper overlays.
     */
    public void setUpperBgList(List<StockItemData> upperBgList) {
        this.upperBgList.clear();
        if (upperBgList != null && upperBgList.size() > 0) {
            this.upperBgList.addAll(upperBgList);
        }
        notifyDataSetChanged();
    }
}
