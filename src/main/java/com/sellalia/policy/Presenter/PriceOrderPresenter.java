/*
 * Builds a profit-and-loss chart from the stock's zxj and the price and hand count read from the
 * view. xqType 2 puts the center above zxj and any other type below it. The y grid scales to the
 * money values when they are large, or else falls back to a fixed grid of fives. Either way, the
 * axis labels, polygons and texts go into one reused ChartData handed to the view.
 */
package com.sellalia.policy.Presenter;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.view.PriceTypeView;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;

import java.math.BigDecimal;
import java.util.List;

public class PriceOrderPresenter {
	private static final String TAG = "e";

	private ChartData chartData;

	private PriceTypeView view;

	public PriceOrderPresenter(PriceTypeView view) {
		super();
		this.view = view;
		this.chartData = new ChartData();
	}

	public void buildPriceChart() {
		StockInfo stockInfo = this.view.getStock();
		if (stockInfo == null) return;
		int xqType = this.view.getType();
		int handNum = this.view.getHandNum();
		// A hand count of 0 is taken as 1, so the products below are not all zero.
		if (handNum == 0) {
			handNum = 1;
		}
		int zxj = stockInfo.zxj;
		byte priceTimes = stockInfo.priceTimes;
		int price = this.view.getPrice();
		DebugLog.logInfo(TAG, "handNum:"+handNum+" price:"+price);
		
		ChartData chartData = this.chartData;
		if (xqType == 2) {
			chartData.centerValue = zxj + price;
			chartData.leftText = "无限";
		} else {
			chartData.centerValue = zxj - price;
			long l = ((long)chartData.centerValue) * stockInfo.VOLUNIT * handNum;
			chartData.leftText = DecimalUtil.formatLongScaled(l, priceTimes, 2);
		}
		
		// l is reused: after the syzDown step it still holds -price times VOLUNIT and hands, which
		// syzMin later rounds again.
		long l = ((long) -price) * stockInfo.VOLUNIT * handNum;
		chartData.rightText = DecimalUtil.formatLongScaled(l, priceTimes, 2);
		
		int syzMax = 0, syzK = 0, syzDown = 0, priceLow = 0, centerValue = chartData.centerValue;
		
		List<String> profitLabels = chartData.profitLabels;
		profitLabels.clear();
		profitLabels.add("损益值");

		// syzMax is twice the price, and syzDown minus the price, times VOLUNIT and hands over
		// 10^priceTimes. The grid scales to them only when their sizes sum to 40 or more.
		l = 2L * price * stockInfo.VOLUNIT * handNum;
		syzMax  = DecimalUtil.divideLongRoundDouble(l, Math.pow(10, priceTimes));
		l =  ((long) -price) * stockInfo.VOLUNIT * handNum;
		syzDown = DecimalUtil.divideLongRoundDouble(l, Math.pow(10, priceTimes));
		if (Math.abs(syzMax) + Math.abs(syzDown) >= 40) {
			chartData.maxX = centerValue + price*2;
			chartData.minX = centerValue - price*2;
			syzK = centerValue + price;
			priceLow = centerValue - price;
			// Five steps above zero for syzMax and three below for syzDown, and the larger step
			// wins. For price 50, VOLUNIT 100, 1 hand and priceTimes 2, spacing1 20 beats about
			// 16.7, so labels run 100, 80 down to -60, then a blank.
			float spacing1 = DecimalUtil.divideIntToFloat(syzMax, 5, 1);
			float spacing2 = DecimalUtil.divideIntToFloat(Math.abs(syzDown), 3, 1);
			DebugLog.logInfo(TAG, "spacing1:"+spacing1 + " spacing2:"+ spacing2);
			if (spacing1 >= spacing2) {
				chartData.stepFive= new BigDecimal(spacing1*6).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
				chartData.stepTen = new BigDecimal(spacing1*10).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
				profitLabels.add(syzMax+"");
				for (int i = 4; i >= -3; i--) {
					profitLabels.add(new BigDecimal(i*spacing1).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
				}
				profitLabels.add("");
			} else {
				chartData.stepFive= new BigDecimal(spacing2*6).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
				chartData.stepTen = new BigDecimal(spacing2*10).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
				for (int i = 5; i > -3; i--) {
					profitLabels.add(new BigDecimal(i*spacing2).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
				}
				profitLabels.add(syzDown+"");
				profitLabels.add("");
			}
		}else { //绘制固定格数
			// Small values: form steps of 5 stay below zero, and the x half-width and syzMax reuse
			// the same grid number. With form 2, minX and maxX lie 30 from the center, syzMax is
			// 30 and labels run 30 down to -10.
			int form  = DecimalUtil.divideInts(Math.abs(syzDown), 5);
			DebugLog.logInfo(TAG, "form:"+form);
			chartData.stepFive= 5 * (9-form);//例如form=4, 5*5   form=2，5*7
			chartData.stepTen = 50;
			
			chartData.maxX = centerValue + 5 * (9-form) - 5;
			chartData.minX = centerValue - 5 * (9-form) + 5;
			syzMax = 5 * (9-form) - 5;
			syzK = centerValue + (5 * (9-form)-5)/2;
			priceLow = centerValue - (5 * (9-form)-5)/2;
			for (int i = 8-form; i >= -form; i--) {
				profitLabels.add((i*5)+"");
			}
			profitLabels.add("");
		}
		
		int L1 = 0, L2 = 0;
		// xqType 3 draws the syzMax triangle toward minX and the syzMin shape toward maxX; other
		// types swap the sides.
		if (xqType == 3) {
			L1 = chartData.minX;
			L2 = chartData.maxX;
		} else {
			L1 = chartData.maxX;
			L2 = chartData.minX;
		}
		
		int syzMin = DecimalUtil.divideLongRoundDouble(l, Math.pow(10,stockInfo.priceTimes));
		
		List<ChartPoint> leftPoints = chartData.leftPoints;
		leftPoints.clear();
		leftPoints.add(new ChartPoint(centerValue, 0));
		leftPoints.add(new ChartPoint(L1, 0));		
		leftPoints.add(new ChartPoint(L1, syzMax));
		leftPoints.add(new ChartPoint(centerValue, 0));
		
		List<ChartPoint> rightPoints = chartData.rightPoints;
		rightPoints.clear();
		rightPoints.add(new ChartPoint(L2, 0));
		rightPoints.add(new ChartPoint(L2, syzMin));
		rightPoints.add(new ChartPoint(zxj, syzMin));
		rightPoints.add(new ChartPoint(centerValue, 0));
		rightPoints.add(new ChartPoint(L2, 0));
		
		// Price-axis labels are priceLow, the center and syzK, which here holds a price one step
		// above the center, not a profit.
		chartData.centerLabel = DecimalUtil.formatFloatScaled(centerValue, priceTimes, priceTimes);
		
		List<String> priceAxisLabels = chartData.priceAxisLabels;
		priceAxisLabels.clear();
		priceAxisLabels.add(DecimalUtil.formatFloatScaled(priceLow, priceTimes, priceTimes));
		priceAxisLabels.add(chartData.centerLabel);
		priceAxisLabels.add(DecimalUtil.formatFloatScaled(syzK, priceTimes, priceTimes));
		priceAxisLabels.add("股价");
		
		this.view.setData(chartData);
	}
}
