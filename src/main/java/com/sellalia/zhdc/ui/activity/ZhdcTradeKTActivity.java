/*
 * Runs a three-column trade screen: a buyAdapter list on the left, the stockAdapter list in the
 * centre and a sellAdapter list on the right. The two outer lists sit in horizontal scroll views
 * with label bars above them. scrollSyncListener mirrors the left pair against the right pair
 * around scrollOffset, which is measured once after the first layout. Selecting a row copies
 * prices into a sell entry panel and a buy entry panel, whose plus and minus buttons step the
 * price by 0.0001. refreshView refills the adapters and panels from the base class's lists.
 */
package com.sellalia.zhdc.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalia.utils.StringUtils;

import com.datong.fz.R;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.utils.DebugLog;
import com.sellalia.zhdc.ui.layout.ZhdcListView;
import com.sellalia.zhdc.ui.layout.ZhdcMLinkageHScrollView;

import app.module.option.ui.adapter.PriceListAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

public class ZhdcTradeKTActivity extends BaseZhdcActivity {

	private ZhdcMLinkageHScrollView leftLabelScrollView;
	private ZhdcMLinkageHScrollView leftContentScrollView;
	private ZhdcListView leftContentListView;
	private ZhdcListView centreContentListView;
	private ZhdcMLinkageHScrollView rightLabelScrollView;
	private ZhdcMLinkageHScrollView rightContentScrollView;
	private ZhdcListView rightContentListView;
	/**
	 * How far the left label bar can scroll, found as its child's measured width minus its own. It
	 * stays 0 until a layout pass finds that child, and both the starting left position and every
	 * mirrored scroll are worked out from it.
	 */
	private int scrollOffset;
	
	private TextView sellPlusView;
	private TextView sellReduceView;
	private TextView buyPlusView;
	private TextView buyReduceView;

	//左右两侧滚动联动
	private ZhdcMLinkageHScrollView.ScrollListener scrollSyncListener = new ZhdcMLinkageHScrollView.ScrollListener() {

		// A scroll on a left view moves both right views, and a scroll on a right view moves both
		// left views. Any view other than these four is ignored.
		@Override
		public void onScrolled(HorizontalScrollView horizontalScrollView, int offsetX, int offsetY) {
			if(horizontalScrollView ==  leftLabelScrollView) {
				syncScroll(rightLabelScrollView, rightContentScrollView, offsetX, offsetY);
			}else if(horizontalScrollView == leftContentScrollView) {
				syncScroll(rightLabelScrollView, rightContentScrollView, offsetX, offsetY);
			}else if(horizontalScrollView == rightLabelScrollView) {
				syncScroll(leftLabelScrollView, leftContentScrollView, offsetX, offsetY);
			}else if(horizontalScrollView == rightContentScrollView) {
				syncScroll(leftLabelScrollView, leftContentScrollView, offsetX, offsetY);
			}
		}
	};

	@Override
	protected void initParams() {
		super.initParams();
		stockAdapter = new PriceListAdapter(this,3,clickListener);
		leftLabelScrollView = findViewById(R.id.hsv_left_label);
		leftContentScrollView = findViewById(R.id.hsv_left_content);
		leftContentListView = findViewById(R.id.lv_left_content);
		// Once the left label bar has a measured child, it scrolls to its right end and stores
		// that distance in scrollOffset. For example, a 900 px child in a 600 px bar gives 300.
		// The listener then removes itself, so later layouts don't reset the position.
		leftLabelScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				View inner = leftLabelScrollView.getChildAt(0);
				if (inner != null){
					int measuredWidth = leftLabelScrollView.getMeasuredWidth();
					scrollOffset = inner.getMeasuredWidth() - measuredWidth;
					leftLabelScrollView.scrollTo(scrollOffset, 0);
					leftLabelScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					DebugLog.logInfo(TAG,"mScrollX="+scrollOffset+"measuredWidth="+measuredWidth+"measuredWidthChildAt(="+inner.getMeasuredWidth());
				}
			}
		});
		// Waits until the left list has rows, then scrolls the content view to scrollOffset to
		// line up with the label bar and removes itself. If the label listener hasn't run yet,
		// scrollOffset is still 0.
		leftContentScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (leftContentListView.getChildCount()>0){
					leftContentScrollView.scrollTo(scrollOffset, 0);
					leftContentScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
		centreContentListView = findViewById(R.id.lv_centre_content);
		rightLabelScrollView = findViewById(R.id.hsv_right_label);
		rightContentScrollView = findViewById(R.id.hsv_right_content);
		rightContentListView = findViewById(R.id.lv_right_content);

		// One listener serves all four views and tells them apart by identity.
		leftLabelScrollView.setOnScrollViewListener(scrollSyncListener);
		leftContentScrollView.setOnScrollViewListener(scrollSyncListener);
		rightLabelScrollView.setOnScrollViewListener(scrollSyncListener);
		rightContentScrollView.setOnScrollViewListener(scrollSyncListener);

		// Each label bar and its own content view are registered with each other in both
		// directions.
		leftLabelScrollView.setHorizontalScrollView(leftContentScrollView);
		leftContentScrollView.setHorizontalScrollView(leftLabelScrollView);
		rightLabelScrollView.setHorizontalScrollView(rightContentScrollView);
		rightContentScrollView.setHorizontalScrollView(rightLabelScrollView);

		//ll_sell item控件
		tvAmount = findViewById(R.id.tv_sell_hyName);
		sellReduceView = findViewById(R.id.tv_sell_reduce);
		sellPriceView = findViewById(R.id.tv_sell_price);
		sellPlusView = findViewById(R.id.tv_sell_plus);
		sellCountView = findViewById(R.id.tv_sell_zhangshu);
		//ll_buy item控件
		tvPriceLabel = findViewById(R.id.tv_buy_hyName);
		buyReduceView = findViewById(R.id.tv_buy_reduce);
		buyPriceView = findViewById(R.id.tv_buy_price);
		buyPlusView = findViewById(R.id.tv_buy_plus);
		buyCountView = findViewById(R.id.tv_buy_zhangshu);

		layoutBuy = findViewById(R.id.llyt_buy);
		layoutSell = findViewById(R.id.llyt_sell);

		centreContentListView.setAdapter(stockAdapter);
		// buyAdapter and sellAdapter aren't created here, unlike stockAdapter.
		leftContentListView.setAdapter(buyAdapter);
		rightContentListView.setAdapter(sellAdapter);
	}

	@Override
	protected void initOther() {
		super.initOther();
		sellReduceView.setOnClickListener(clickListener);
		sellPlusView.setOnClickListener(clickListener);
		buyReduceView.setOnClickListener(clickListener);
		buyPlusView.setOnClickListener(clickListener);
		sellPriceView.setOnClickListener(clickListener);
		buyPriceView.setOnClickListener(clickListener);
		findViewById(R.id.btn_click_order).setOnClickListener(clickListener);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// Sets the layout that every findViewById in initParams and initOther reads from, so it
		// has to be in place before those run.
		setContentView(R.layout.trade_zhdc_trade_kt_activity);
	}

	@Override
	public void initScreenMetrics() {
		leftLabelScrollView.setRenGourightLabelBar(dateList);
		rightLabelScrollView.setRenGurightLabelBar(dateList);
	}

	@Override
	public void refreshView() {
		// The adapters get the new lists first, so the panel values filled below come from the
		// same data.
		buyAdapter.setData(buyStockList,stockSparseList);
		sellAdapter.setData(sellStockList,sellSparseList);
		stockAdapter.setItems(stockItemList);
		// A value of -1 means no row is selected. Otherwise selectedIndex must lie within both
		// lists, or get() throws IndexOutOfBoundsException. The sell panel is filled from the buy
		// list entry and the buy panel from the sell list entry, the same as in click().
		if (selectedIndex != -1) {
			ArrayList buyArray = new ArrayList<StockInfo>();
			ArrayList sellArray = new ArrayList<StockInfo>();
			buyArray.addAll(buyStockList);
			sellArray.addAll(sellStockList);
			fillPriceAndName(sellPriceLabel, (StockInfo) buyArray.get(selectedIndex),sellPriceView,tvAmount);
			fillPriceAndName(buyPriceLabel, (StockInfo) sellArray.get(selectedIndex),buyPriceView,tvPriceLabel);
		}
		scrollToLightItem(leftContentListView,stockItemList);
	}

	@Override
	public void click(View v) {
		switch (v.getId()) {
			case R.id.cb_click_sell:		//点击选中卖出,改变选中项
			case R.id.cb_rg_click_buy:		//点击选中买入,改变选中项
				// Both selection boxes carry their row index as an Integer tag. A tag of any other
				// type makes this cast throw, and that isn't caught here.
				int index = (int) v.getTag();
				selectedIndex = index;
				stockAdapter.setSelectedIndex(selectedIndex);
				fillPriceAndName(sellPriceLabel,(StockInfo) buyAdapter.getItem(index),sellPriceView,tvAmount);
				fillPriceAndName(buyPriceLabel,(StockInfo) sellAdapter.getItem(index),buyPriceView,tvPriceLabel);
				initApp();
				break;
			case R.id.tv_sell_reduce:
				// Steps the sell price down by 0.0001 when the trimmed text is numeric, formatted
				// to four places with Locale.US so the separator is a dot; for example, 1.2345
				// becomes 1.2344. Results at or below zero show 0.0000, and any exception is
				// printed and leaves the text unchanged.
				try {
					if (StringUtils.isNumeric(sellPriceView.getText().toString().trim())){
						String s = sellPriceView.getText().toString().trim();
						BigDecimal sReduce = new BigDecimal(s);
						BigDecimal offset = new BigDecimal(0.0001);
						double positive = sReduce.subtract(offset).doubleValue();
						if (positive>0) {
							sellPriceView.setText(String.format(Locale.US, "%.4f", positive));
						}else {
							sellPriceView.setText("0.0000");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.tv_sell_plus:
				// Same step upward, with no upper bound: 1.2345 becomes 1.2346.
				try {
					if (StringUtils.isNumeric(sellPriceView.getText().toString().trim())){
						String s = sellPriceView.getText().toString().trim();
						BigDecimal sReduce = new BigDecimal(s);
						BigDecimal offset = new BigDecimal(0.0001);
						double positive = sReduce.add(offset).doubleValue();
						sellPriceView.setText(String.format(Locale.US, "%.4f", positive));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.tv_buy_reduce:
				// Same as the sell minus button, applied to the buy price.
				try {
					if (StringUtils.isNumeric(buyPriceView.getText().toString().trim())){
						String s = buyPriceView.getText().toString().trim();
						BigDecimal sReduce = new BigDecimal(s);
						BigDecimal offset = new BigDecimal(0.0001);
						double positive = sReduce.subtract(offset).doubleValue();
						if (positive>0) {
							buyPriceView.setText(String.format(Locale.US, "%.4f", positive));
						}else {
							buyPriceView.setText("0.0000");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.tv_buy_plus:
				// Same as the sell plus button, applied to the buy price.
				try {
					if (StringUtils.isNumeric(buyPriceView.getText().toString().trim())){
						String s = buyPriceView.getText().toString().trim();
						BigDecimal sReduce = new BigDecimal(s);
						BigDecimal offset = new BigDecimal(0.0001);
						double positive = sReduce.add(offset).doubleValue();
						buyPriceView.setText(String.format(Locale.US, "%.4f", positive));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.tv_sell_price: // 卖出价格触发
				// The sell price menu uses the buy list entry of the selected row, and the buy
				// menu uses the sell list entry. Nothing opens until a row is selected.
				if (selectedIndex != -1) {
					showPriceMenu(buyStockList.get(selectedIndex),sellPriceView, layoutSell, sellPriceLabel);
				}
				break;
			case R.id.tv_buy_price: // 买入价格触发
				if (selectedIndex != -1) {
					showPriceMenu(sellStockList.get(selectedIndex),buyPriceView, layoutBuy, buyPriceLabel);
				}
				break;
			case R.id.btn_click_order:
				showOrderConfirm();
				break;
		}
	}

	/**
	 * 实现 ScrollView 同步滚动(以 scrollOffset 为基准反向滚动)
	 * @param syncScrollView1
	 * 				同步滚动的 Scrollview1
	 * @param syncScrollView2
	 * 				同步滚动的 Scrollview2
	 * @param L
	 * 				最新的横向位置坐标
	 * @param T
	 * 				最新的纵向位置坐标
	 */
	private void syncScroll(HorizontalScrollView syncScrollView1, HorizontalScrollView syncScrollView2, int L, int T) {
		// The target is scrollOffset minus the source position. With scrollOffset 300, a source at
		// 300 puts the other side at 0, and a source at 100 puts it at 200, so the two sides move
		// in opposite directions.
		syncScrollView1.scrollTo(scrollOffset-L, T);
		syncScrollView2.scrollTo(scrollOffset-L, T);
	}
}
