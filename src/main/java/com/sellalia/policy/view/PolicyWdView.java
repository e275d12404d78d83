/*
 * Draws a two-leg profit/loss chart and holds its inputs: two stocks, a price for each and a hand
 * count, all read back through the PolicyDataListener getters. Each setter stores its value and
 * then calls refresh on a ProfitLossPresenter2 that was built with this view. setData accepts
 * ChartDataExtended, copies its labels, axis range and four texts into the PolicyView base,
 * notifies the result listener and invalidates. onDraw adds nothing until the first setData, then
 * draws three polylines and up to two break-even labels.
 */
package com.sellalia.policy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.datong.fz.R;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.Presenter.ChartDataExtended;
import com.sellalia.policy.Presenter.PriceSelector;
import com.sellalia.policy.Presenter.ProfitLossPresenter2;

public class PolicyWdView extends PolicyView implements PolicyDataListener {

	private StockInfo leftStock = null;
	private StockInfo rightStock = null;
	/**
	 * Null until the first setData; onDraw checks it so drawAxes never reads missing data.
	 */
	private ChartDataExtended data = null;
	
	/**
	 * Starts at one hand until setHandNum is called.
	 */
	private int handNum = 1;
	private int leftPrice;
	private int rightPrice;
	private ProfitLossPresenter2 updater = null;
	
	public PolicyWdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Created here, before any setter can run, because every setter calls refresh on it.
		this.updater = new ProfitLossPresenter2(this);
	}
	
	@Override
	public void setData(ChartDataExtended data) {
		this.data = data;
		// Both label lists are cleared before refilling so labels from an earlier result do not
		// pile up.
		xLabels.clear();
		xLabels.addAll(data.priceAxisLabels);
		yLabels.clear();
		yLabels.addAll(data.profitLabels);
		this.priceMax = this.data.maxX;
		this.priceMin = this.data.minX;
		this.valueBase = this.data.stepFive;
		this.valueSpan = this.data.stepTen;
		
		this.resultData.firstText = data.centerLabel;
		this.resultData.secondText = data.label;
		this.resultData.thirdText = data.leftText;
		this.resultData.fourthText = data.rightText;
		
		// The listener is optional; resultData is filled first so it receives this result's four
		// texts.
		if (onResultListener != null) {
			onResultListener.onResult(resultData);
		}
		
		invalidate();
	}
	
	@Override
	public int getType() {
		// This view always reports type 0.
		return 0;
	}

	@Override
	public int getHandNum() {
		return handNum;
	}

	@Override
	public int getLeftPrice() {
		return leftPrice;
	}

	@Override
	public StockInfo getLeftStock() {
		return leftStock;
	}

	@Override
	public int getRightPrice() {
		return rightPrice;
	}

	@Override
	public StockInfo getRightStock() {
		return rightStock;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (data == null) {
			return;
		}
		
		drawAxes(canvas);
	}
	
	/**
	 * 设置手数
	 */
	public void setHandNum(int handNum) {
		this.handNum = handNum;
		updater.refresh();
	}
	
	/**
	 * 设置左侧价位
	 */
	public void setLeftPrice(int price) {
		this.leftPrice = price;
		updater.refresh();
	}
	
	/**
	 * 设置右侧价位
	 */
	public void setRightPrice(int price) {
		this.rightPrice = price;
		updater.refresh();
	}
	
	/**
	 * 设置股票
	 */
	public void setStock(StockInfo leftStock, StockInfo rightStock) {
		this.leftStock = leftStock;
		this.rightStock = rightStock;
		
		// Stocks are stored before the prices are chosen, left with true and right with false, and
		// all four fields are set before the single refresh call.
		leftPrice = PriceSelector.choosePrice(leftStock, true);
		rightPrice = PriceSelector.choosePrice(rightStock, false);

		updater.refresh();
	}
	
	/**
	 * 绘制盈亏折线及盈亏平衡点
	 */
	private void drawAxes(Canvas canvas) {
		Paint p = getFillPaint();
		
		// 绘制左图
		p.setColor(resources.getColor(R.color.ql_price_down));
		// Drawn in this order so the combined line in data.points, painted last, lies over both
		// leg lines.
		drawPolyline(canvas, p, data.leftPoints);
		
		// 绘制右图
		p.setColor(resources.getColor(R.color.ql_price_up));
		drawPolyline(canvas, p, data.rightPoints);
		
		// 绘制折线
		p.setColor(resources.getColor(R.color.ql_price_down));
		drawPolyline(canvas, p, data.points);
		
		// 绘制盈亏平衡点
		if (!TextUtils.isEmpty(data.centerLabel)) {
			String label = "盈亏平衡点:" + data.centerLabel;
			
			p.setColor(resources.getColor(R.color.ql_text_main));
			p.setTextSize(28f);
			
			float x = 0;
			float y = 0;
			if (data.points.size() == 0) {
				// With no combined points the label starts at the centerValue x: for plotWidth
				// 600, a price range 100 to 200 and centerValue 150 that is leftMargin + 2 + 300.
				x = leftMargin + 2f + (plotWidth / (priceMax - priceMin)) * (data.centerValue - priceMin);
				// The row is valueBase steps of plotHeight / valueSpan below topMargin, e.g. 400 /
				// 10 * 5 = 200.
				y = topMargin + plotHeight / valueSpan * (valueBase + 0);
			} else {
				// With points present the label is shifted left by its own width so it ends at the
				// centerValue x, and it is moved one text height lower.
				x = leftMargin + 2f + (plotWidth / (priceMax - priceMin)) * (data.centerValue - priceMin) - measureText(p, label);
				y = topMargin + plotHeight / valueSpan * (valueBase + 0);
				y = y + getTextHeight(p);
			}
			
			// Both cases are raised 8 pixels from the computed baseline.
			canvas.drawText(label, x, y-8, p);
		}
		
		// 绘制第二个盈亏平衡点
		{
			// Returning here ends drawAxes; drawing added after this block would be skipped
			// whenever data.label is empty.
			if (TextUtils.isEmpty(data.label)) {
				return;
			}
			
			String label = "盈亏平衡点:" + data.label;
			
			p.setColor(resources.getColor(R.color.ql_text_main));
			p.setTextSize(28f);
			
			// This label is always pinned to the plot's left edge, 10 pixels above the same row.
			float x = leftMargin + 2f;
			float y = topMargin + plotHeight / valueSpan * (valueBase + 0);
			
			canvas.drawText(label, x, y - 10, p);
		}
	}
}
