/*
 * Runs a two-column trade screen: the stockAdapter list on the left and a sellAdapter list on the
 * right, inside a horizontal scroll view whose label bar is registered with it. There is only a
 * buy panel, which takes its price from the sell list entry of the selected row. Its plus and
 * minus buttons step that price by 0.0001 at four decimal places. refreshView refills both
 * adapters and the panel from the base class's lists.
 */
package com.sellalia.zhdc.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalia.utils.StringUtils;

import com.datong.fz.R;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.zhdc.ui.layout.ZhdcListView;
import com.sellalia.zhdc.ui.layout.ZhdcMLinkageHScrollView;

import app.module.option.ui.adapter.PriceListAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

public class ZhdcTradeRenGuActivity extends BaseZhdcActivity {

	private ZhdcMLinkageHScrollView rightLabelScrollView;
	private ZhdcMLinkageHScrollView rightContentScrollView;
	private ZhdcListView leftContentListView;
	private ZhdcListView rightContentListView;
	private TextView plusView;
	private TextView reduceView;

	@Override
	protected void initParams() {
		super.initParams();
		// These lookups need the layout set in initData. Only the right label bar and content view
		// are registered with each other; there is no mirroring or starting offset here.
		stockAdapter = new PriceListAdapter(this,2,clickListener);
		rightLabelScrollView = findViewById(R.id.hsv_right_label);
		rightContentScrollView = findViewById(R.id.hsv_right_content);
		rightLabelScrollView.setHorizontalScrollView(rightContentScrollView);
		rightContentScrollView.setHorizontalScrollView(rightLabelScrollView);
		leftContentListView = findViewById(R.id.lv_left_content);
		rightContentListView = findViewById(R.id.lv_right_content);
		tvPriceLabel = findViewById(R.id.tv_hyName);
		plusView = findViewById(R.id.tv_plus);
		buyPriceView = findViewById(R.id.tv_buy_price);
		reduceView = findViewById(R.id.tv_reduce);
		buyCountView = findViewById(R.id.tv_zhangshu);
		layoutBuy = findViewById(R.id.llyt_buy);
		leftContentListView.setAdapter(stockAdapter);
		// The left list shows stockAdapter, and the right list shows sellAdapter, which isn't
		// created in this class.
		rightContentListView.setAdapter(sellAdapter);
	}

	@Override
	protected void initOther() {
		super.initOther();
		reduceView.setOnClickListener(clickListener);
		plusView.setOnClickListener(clickListener);
		buyPriceView.setOnClickListener(clickListener);
		findViewById(R.id.btn_click_order).setOnClickListener(clickListener);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// Sets the layout that every findViewById in initParams and initOther reads from.
		setContentView(R.layout.trade_zhdc_trade_rengu_activity);
	}

	@Override
	public void initScreenMetrics() {
		rightLabelScrollView.setRenGurightLabelBar(dateList);
	}

	@Override
	public void refreshView() {
		sellAdapter.setData(sellStockList,sellSparseList);
		stockAdapter.setItems(stockItemList);
		// A value of -1 means no selection. Otherwise selectedIndex must lie within sellStockList,
		// or get() throws IndexOutOfBoundsException.
		if (selectedIndex != -1) {
			ArrayList array = new ArrayList<StockInfo>();
			array.addAll(sellStockList);
			fillPriceAndName(buyPriceLabel, (StockInfo) array.get(selectedIndex),buyPriceView,tvPriceLabel);
		}
		scrollToLightItem(leftContentListView,stockItemList);
	}

	@Override
	public void click(View v) {
		switch (v.getId()) {
			case R.id.cb_click_sell:		//点击选中卖出,改变选中项
			case R.id.cb_rg_click_buy:		//点击选中买入,改变选中项
				// Both selection boxes carry their row index as an Integer tag. The index goes to
				// stockAdapter, the buy panel is filled from sellAdapter's item at that row, and
				// then initApp runs.
				int index = (int) v.getTag();
				selectedIndex = index;
				stockAdapter.setSelectedIndex(selectedIndex);
				fillPriceAndName(buyPriceLabel, (StockInfo) sellAdapter.getItem(selectedIndex),buyPriceView,tvPriceLabel);
				initApp();
				break;
			case R.id.tv_reduce:
				// Steps the buy price down by 0.0001 if its trimmed text is numeric, formatted to
				// four places with Locale.US; for example, 2.5000 becomes 2.4999. Zero or below
				// shows 0.0000, and an exception is printed with the text left unchanged.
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
			case R.id.tv_plus:
				// Same step upward, with no upper bound: 2.5000 becomes 2.5001.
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
			case R.id.tv_buy_price: // 买入价格触发
				// Opens the price menu for the selected row's sell list entry, and only once a row
				// is selected.
				if (selectedIndex != -1) {
					showPriceMenu(sellStockList.get(selectedIndex),buyPriceView, layoutBuy, buyPriceLabel);
				}
				break;
			case R.id.btn_click_order:
				showOrderConfirm();
				break;
		}
	}
}
