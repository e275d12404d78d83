/*
 * Builds a profit-and-loss chart from zxj and the view's price and hand count: the gain side is
 * price times VOLUNIT and hands, and the loss side reaches twice that. xqType 5 centers above zxj
 * with a fixed right text; other types center below zxj with a computed one. The y grid scales to
 * the money values when they total 40 or more, or else uses a fixed grid of fives. The result goes
 * into a reused ChartData passed to the view.
 */
package com.sellalia.policy.Presenter;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.view.PriceTypeView;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;

import java.math.BigDecimal;
import java.util.List;

public class PriceStrategyPresenter {

	private static final String TAG = "a";

	private ChartData chartData;

	private PriceTypeView view;

	public PriceStrategyPresenter(PriceTypeView view) {
		super();
		this.view = view;
		this.chartData = new ChartData();
	}

	public void buildProfitLoss() {
		ChartData chartData = this.chartData;
		StockInfo stockInfo = this.view.getStock();
		if (stockInfo == null) return;
		int handNum = this.view.getHandNum();
		int xqType  = this.view.getType();
		int zxj = stockInfo.zxj;
		byte priceTimes = stockInfo.priceTimes;
		int price = this.view.getPrice();
		if (xqType == 5) {
			chartData.centerValue = zxj + price;
			chartData.rightText = "无限";
		} else {
			chartData.centerValue = zxj - price;
			long syValue = ((long)(price - zxj)) * stockInfo.VOLUNIT * handNum;
			chartData.rightText = DecimalUtil.formatLongScaled(syValue, priceTimes, 2);
		}
		long syValue = ((long)price) * stockInfo.VOLUNIT * handNum;
		chartData.leftText = DecimalUtil.formatLongScaled(syValue, priceTimes, 2);

		int syzK = 0, syzMin = 0, priceHigh = 0, syzDown = 0, centerValue = chartData.centerValue, C = price;

		List<String> profitLabels = chartData.profitLabels;
		profitLabels.clear();
		profitLabels.add("损益值");
		// Both round C over 10^priceTimes times VOLUNIT and hands, with syzDown at minus twice the
		// size. For C 50, VOLUNIT 100, 1 hand and priceTimes 2, they are -100 and 50.
		syzDown = (int) Math.round((double)(-2*C)/Math.pow(10, priceTimes)*stockInfo.VOLUNIT*handNum);
		syzK = (int) Math.round((double)C/Math.pow(10, priceTimes)*stockInfo.VOLUNIT*handNum);
		if (Math.abs(syzDown) + Math.abs(syzK) >= 40) {

			chartData.maxX = centerValue + C*2;
			chartData.minX = centerValue - C*2;
			syzMin = centerValue - C;
			priceHigh = centerValue + C;
			// Three steps above zero and five below; since syzDown is about twice syzK, spacing2
			// normally wins. In the example spacing2 is 20, stepFive 80, and labels run 60 down to
			// -80, then -100 and a blank.
			float spacing1 = DecimalUtil.divideIntToFloat(syzK, 3, 1);
			float spacing2 = DecimalUtil.divideIntToFloat(Math.abs(syzDown), 5, 1);
			DebugLog.logInfo(TAG, "spacing1:"+spacing1 + " spacing2:"+ spacing2);
			if (spacing1 >= spacing2) {
				chartData.stepFive= new BigDecimal(spacing1*4).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
				chartData.stepTen = new BigDecimal(spacing1*10).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
				profitLabels.add(syzK+"");
				// This writes 8 rounded labels from 2 down to -5 steps after the syzK top label,
				// and a blank label closes the list.
				for (int i = 2; i >= -5; i--) {
					profitLabels.add(new BigDecimal(i*spacing1).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
				}
				profitLabels.add("");
			} else {
				chartData.stepFive= new BigDecimal(spacing2*4).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
				chartData.stepTen = new BigDecimal(spacing2*10).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
				for (int i = 3; i > -5; i--) {
					profitLabels.add(new BigDecimal(i*spacing2).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
				}
				profitLabels.add(syzDown+"");
				profitLabels.add("");
			}


		} else {
			// Small values: syzDown becomes (form - 9)*5, which sets both the x half-width and the
			// loss depth. Form 3 gives -30, a range 30 either side of the center, and labels 15
			// down to -25.
			int form  = DecimalUtil.divideInts(Math.abs(syzDown), 5);
			DebugLog.logInfo(TAG, "form:"+form);
			chartData.stepFive= 5 * (form+1);
			chartData.stepTen = 50;

			syzDown = (form-9)*5;
			chartData.minX = centerValue + syzDown;
			chartData.maxX = centerValue + Math.abs(syzDown);

			syzMin = centerValue - Math.abs(syzDown)/2;
			priceHigh = centerValue + Math.abs(syzDown)/2;
			for (int i = form; i >= form-8; i--) {
				profitLabels.add((i*5)+"");
			}
			profitLabels.add("");
		}
		int L1 = 0, L2 = 0;
		// xqType 4 draws the gain shape toward maxX and the loss triangle toward minX; other types
		// swap the sides.
		if (xqType == 4) {
			L1 = chartData.maxX;
			L2 = chartData.minX;
		} else {
			L1 = chartData.minX;
			L2 = chartData.maxX;
		}
		// Recomputed from price after both branches, so the gain height stays a money value even
		// on the fixed grid.
		int syzMax = DecimalUtil.divideLongRoundDouble(((long)price) * stockInfo.VOLUNIT * handNum, Math.pow(10,stockInfo.priceTimes));


		List<ChartPoint> leftPoints = chartData.leftPoints;
		leftPoints.clear();
		leftPoints.add(new ChartPoint(L1,  0));
		leftPoints.add(new ChartPoint(L1, syzMax));
		leftPoints.add(new ChartPoint(zxj, syzMax));
		leftPoints.add(new ChartPoint(centerValue, 0));
		leftPoints.add(new ChartPoint(L1, 0));

		List<ChartPoint> rightPoints = chartData.rightPoints;
		rightPoints.clear();
		rightPoints.add(new ChartPoint(centerValue, 0));
		rightPoints.add(new ChartPoint(L2, 0));
		rightPoints.add(new ChartPoint(L2, syzDown));
		rightPoints.add(new ChartPoint(centerValue, 0));

		// syzMin here holds a price one step below the center and serves as the left axis label.
		chartData.centerLabel = DecimalUtil.formatFloatScaled(centerValue, priceTimes, priceTimes);

		List<String> priceAxisLabels = chartData.priceAxisLabels;
		priceAxisLabels.clear();
		priceAxisLabels.add(DecimalUtil.formatFloatScaled(syzMin, priceTimes, priceTimes));
		priceAxisLabels.add(chartData.centerLabel);
		priceAxisLabels.add(DecimalUtil.formatFloatScaled(priceHigh, priceTimes, priceTimes));
		priceAxisLabels.add("股价");

		this.view.setData(chartData);
	}
}
