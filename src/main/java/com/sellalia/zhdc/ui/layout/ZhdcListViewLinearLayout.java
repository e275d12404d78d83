/*
 * Vertical list of rows, each a text cell with a sell and a buy checkbox, rebuilt from a list of
 * items. setZXJleftContent reuses the rows from the previous call by position, attaches only the
 * extra ones and removes surplus rows. It then rewrites text, colours, checkbox visibility, check
 * state, tags and listener on each row. rowViews carries the displayed rows from one call to the
 * next.
 */
package com.sellalia.zhdc.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZhdcListViewLinearLayout extends LinearLayout {

	private Context context;
	static final String TAG = ZhdcListViewLinearLayout.class.getSimpleName();
	/**
	 * Rebuilt in row order on each update, together with sellCheckBoxes, so entry i is row i's
	 * box.
	 */
	private List<CheckBox> buyCheckBoxes = new ArrayList<>();
	private List<CheckBox> sellCheckBoxes = new ArrayList<>();

	public ZhdcListViewLinearLayout(Context context) {
		super(context);
		setContext(context);
	}
	private void setContext(Context context) {
		this.context = context;
	}


	/**
	 * Rows displayed after the last update, in list order. The next update reuses them by
	 * position.
	 */
	private List<View> rowViews = new ArrayList<>();

	public void setZXJleftContent(CopyOnWriteArrayList<StockItemData> list,
								  OnClickListener listener,int goodsIndex,int zxjIndex) {
		try {

			// Snapshot taken before clearing, so the old rows can still be reused and trimmed.
			ArrayList<View> oldRowViews = new ArrayList<>();
			oldRowViews.addAll(rowViews);

			buyCheckBoxes.clear();
			sellCheckBoxes.clear();
			rowViews.clear();
			// Shrinking removes rows past the new count first. For example, 5 old rows and 3 items
			// removes old rows 3 and 4.
			for (int i = list.size(); i < oldRowViews.size(); i++) {
				this.removeView(oldRowViews.get(i));
			}
			int index = 0;
			for (StockItemData stockItemData : list) {
				View view = LayoutInflater.from(context).inflate(R.layout.trade_zhdc_trade_zxj_item, null, false);
				// All three branches reduce to one rule: reuse the old row at this position when
				// one exists, otherwise keep the freshly inflated view.
				if (oldRowViews.size() == list.size()) {
					view = oldRowViews.get(index);
				} else if (oldRowViews.size() > list.size()) {
					// The surplus old rows were removed before the loop.
					view = oldRowViews.get(index);
				} else if (oldRowViews.size() < list.size()) {
					if (index < oldRowViews.size()){
						view = oldRowViews.get(index);
					}
				}

				LinearLayout lt_zxj = view.findViewById(R.id.lt_zxj);
				TextView tv_zxj = view.findViewById(R.id.tv_zxj);
				lt_zxj.setBackgroundColor(stockItemData.bgColorId);
				tv_zxj.setText(stockItemData.stockItem);
				tv_zxj.setTextColor(stockItemData.colorId);
				DebugLog.logInfo(TAG, stockItemData.stockItem);
				CheckBox mCheckSell = view.findViewById(R.id.cb_click_sell);
				CheckBox mCheckBuy = view.findViewById(R.id.cb_rg_click_buy);
				// goodsIndex 1 hides the sell box and 2 shows both boxes. Other values leave
				// visibility as the reused or inflated view already had it.
				if(goodsIndex == 1){
					mCheckSell.setVisibility(GONE);
				} else if(goodsIndex==2){
					mCheckSell.setVisibility(VISIBLE);
					mCheckBuy.setVisibility(VISIBLE);
				}
				sellCheckBoxes.add(mCheckSell);
				buyCheckBoxes.add(mCheckBuy);
				// zxjIndex -1 applies each item's default selection to both boxes. Any other value
				// checks only the row at that position and unchecks the rest.
				if (zxjIndex == -1) {

					boolean isDefaultSelection = stockItemData.isDefaultSelection;
					mCheckSell.setChecked(stockItemData.isDefaultSelection);
					mCheckBuy.setChecked(stockItemData.isDefaultSelection);
				}else {
					if (index == zxjIndex) {
						mCheckSell.setChecked(true);
						mCheckBuy.setChecked(true);
					}else{
						mCheckSell.setChecked(false);
						mCheckBuy.setChecked(false);
					}

				}

				// The row position is the tag, so the shared listener can tell which row's box was
				// clicked.
				mCheckSell.setTag(index);
				mCheckBuy.setTag(index);
				mCheckSell.setOnClickListener(listener);
				mCheckBuy.setOnClickListener(listener);

				// Only rows that are not already children get attached. With 2 old rows and 4
				// items, rows 2 and 3 are added.
				if (oldRowViews.size() == 0) {
					addView(view);
				} else if (oldRowViews.size() < list.size() && index >= oldRowViews.size()) {
					addView(view);
				}
				rowViews.add(view);

				index++;
			}
		} catch (Exception e) {
			// A failure stops the update midway, leaving the earlier rows updated and rowViews
			// only partly refilled.
			e.printStackTrace();
		}
	}

	public ZhdcListViewLinearLayout(Context context, AttributeSet attrs,
									int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setContext(context);
	}

	public ZhdcListViewLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContext(context);
	}
}
