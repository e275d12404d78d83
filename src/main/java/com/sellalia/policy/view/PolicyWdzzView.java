/*
 * Draws a two-leg profit/loss chart from two stocks, a price for each and a hand count, which the
 * PolicyDataListener getters expose. Each setter stores its value and then calls updateChart on a
 * ProfitLossPresenter3 constructed with this view. setData takes ChartDataExtended, replaces the
 * axis labels and range in the PolicyView base, fills resultData, notifies the optional listener
 * and invalidates. Placement of the two break-even labels depends on whether data.decimals or
 * data.centerValue is 0.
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
import com.sellalia.policy.Presenter.ProfitLossPresenter3;
import com.sellalia.utils.DebugLog;

public class PolicyWdzzView extends PolicyView implements PolicyDataListener {

	private StockInfo leftStock = null;
	private StockInfo rightStock = null;
	/**
	 * Stays null until setData runs, and onDraw skips drawAxes while it is null.
	 */
	private ChartDataExtended data = null;
	
	/**
	 * One hand is the starting count.
	 */
	private int handNum = 1;
	private int leftPrice;
	private int rightPrice;
	private ProfitLossPresenter3 updater = null;
	
	public PolicyWdzzView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Built in the constructor so it exists before any setter calls updateChart.
		this.updater = new ProfitLossPresenter3(this);
	}
	
	@Override
	public void setData(ChartDataExtended data) {
		this.data = data;
		// Cleared first so each result fully replaces the previous axis labels.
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
		
		// resultData is filled before this call, so the listener sees the four texts of this
		// result.
		if (onResultListener != null) {
			onResultListener.onResult(resultData);
		}
		
		invalidate();
	}
	
	@Override
	public int getType() {
		// Type is fixed at 0 here.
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
		updater.updateChart();
	}
	
	/**
	 * 设置左侧价位
	 */
	public void setLeftPrice(int price) {
		this.leftPrice = price;
		updater.updateChart();
	}
	
	/**
	 * 设置右侧价位
	 */
	public void setRightPrice(int price) {
		this.rightPrice = price;
		updater.updateChart();
	}
	
	/**
	 * 设置股票
	 */
	public void setStock(StockInfo leftStock, StockInfo rightStock) {
		this.leftStock = leftStock;
		this.rightStock = rightStock;
		
		// Both stocks and both chosen prices are in place before the one updateChart call; the
		// left leg passes true to choosePrice and the right passes false.
		leftPrice = PriceSelector.choosePrice(leftStock, true);
		rightPrice = PriceSelector.choosePrice(rightStock, false);
		
		updater.updateChart();
	}
	
	/**
	 * 绘制盈亏折线及盈亏平衡点
	 */
	private void drawAxes(Canvas canvas) {
		Paint p = getFillPaint();
		
		// 绘制左图
		p.setColor(resources.getColor(R.color.ql_price_down));
		// The combined line is drawn last, over the two leg lines.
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
			// When data.decimals is 0 the first label starts at the centerValue x; otherwise it is
			// pinned to the plot's left edge.
			if (data.decimals == 0) {
				DebugLog.logInfo("---------只有盈亏平衡点1---------");
				// E.g. plotWidth 600, prices 100 to 200 and centerValue 120 give leftMargin + 2 +
				// 120.
				x = leftMargin + 2f + (plotWidth / (priceMax - priceMin)) * (data.centerValue - priceMin);
			} else {
				x = leftMargin + 2f;
			}
			// Both cases use the row valueBase steps of plotHeight / valueSpan below topMargin,
			// with no vertical offset.
			y = topMargin + plotHeight / valueSpan * (valueBase + 0);
			
			canvas.drawText(label, x, y, p);
		}
		
		// 绘制第二个盈亏平衡点
		{
			// An empty data.label ends drawAxes here, after the first label.
			if (TextUtils.isEmpty(data.label)) {
				return;
			}
			
			String label = "盈亏平衡点:" + data.label;
			
			p.setColor(resources.getColor(R.color.ql_text_main));
			p.setTextSize(28f);
			
			float x = 0;
			float y = 0;
			// When data.centerValue is 0 the second label starts at the data.decimals x: with
			// plotWidth 600, prices 100 to 200 and decimals 180 that is leftMargin + 2 + 480.
			if (data.centerValue == 0) {
				DebugLog.logInfo("---------只有盈亏平衡点2---------");
				x = leftMargin + 2f + (plotWidth / (priceMax - priceMin)) * (data.decimals - priceMin);
				y = topMargin + plotHeight / valueSpan * (valueBase + 0);
			} else {
				// Otherwise the label is right-aligned to end at leftMargin + 2 + plotWidth and
				// sits one text height below the row.
				x = leftMargin + 2f + plotWidth - measureText(p, label);
				y = topMargin + plotHeight / valueSpan * (valueBase + 0);
				y = y + getTextHeight(p);
			}
			
			canvas.drawText(label, x, y, p);
		}
	}
}
