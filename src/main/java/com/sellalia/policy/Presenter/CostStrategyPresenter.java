/*
 * Builds a profit-and-loss chart whose center is cost plus order price. From the cost string, the
 * price and zxj it sets the x range, two rounded profits, a nine-label y grid and filled polygons
 * in a ChartData that is cleared and reused on every call, then passes it to the view. A missing
 * cost or stock leaves the data cleared and unsent. Any exception is logged and nothing is sent.
 */
package com.sellalia.policy.Presenter;

import android.text.TextUtils;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.view.PriceOrderView;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;

import java.math.BigDecimal;
import java.util.List;

public class CostStrategyPresenter {

	private static final String TAG = "c";

	private ChartData chartData;

	private PriceOrderView view;

	public CostStrategyPresenter(PriceOrderView view) {
		super();
		this.view = view;
		this.chartData = new ChartData();
	}

	public void buildCostChart() {
		ChartData chartData = this.chartData;
		// Clearing comes before the input checks, so an early return still leaves the shared data
		// empty.
		chartData.clear();
		if (TextUtils.isEmpty(this.view.getCbj())) return;

		StockInfo stockInfo = this.view.getStock();
		if (stockInfo == null) return;

		byte priceTimes = stockInfo.priceTimes;
		try {
			int handNum = this.view.getHandNum();
			int cbj = DecimalUtil.scaleToInt(Float.parseFloat(view.getCbj()), stockInfo.priceTimes);
			int c = this.view.getPrice();
			int zxj = stockInfo.zxj;

			DebugLog.logInfo(TAG, "CBJ:" + cbj + " P:" + c);


			// zxj is mirrored about the center, and the range goes one more step right. With
			// centerValue 1200 and zxj 1000, p1 is 1400, minX 800 and maxX 1600.
			int centerValue = cbj+c, p1 = centerValue*2-zxj;
			chartData.minX = 2*zxj - centerValue;
			chartData.maxX = 2*p1-centerValue;
			chartData.centerValue = centerValue;

			// Profit at zxj and at maxX is (price - cbj - c) times VOLUNIT and hands, over
			// 10^priceTimes, rounded. With VOLUNIT 100, 2 hands and priceTimes 2, the prices above
			// give -400 and 800.
			long l = ((long)zxj - cbj - c) * stockInfo.VOLUNIT * handNum;
			int syzK = DecimalUtil.divideLongRoundDouble(l, Math.pow(10, stockInfo.priceTimes));
			l =  ((long)chartData.maxX - cbj - c) * stockInfo.VOLUNIT * handNum;
			int syzMax = DecimalUtil.divideLongRoundDouble(l, Math.pow(10, stockInfo.priceTimes));

			chartData.leftText = "无限";
			// The right text is the profit at zxj to 2 decimals; the left text is fixed.
			chartData.rightText = DecimalUtil.formatFloatScaled(((long)zxj - cbj - c) * stockInfo.VOLUNIT * handNum, stockInfo.priceTimes, 2);


			DebugLog.logInfo(TAG, "syzK:" + syzK + " syzMax:" + syzMax);

			List<String> profitLabels = chartData.profitLabels;
			profitLabels.add("损益值");
			float spacing = 0, spacing1 = 0;
			// Mixed signs share eight steps by proportion. For -400 and 800, spacingAll is 150,
			// form rounds 2.67 to 3, spacing1 160 beats about 133, and labels run 800 down to
			// -480.
			if (syzK < 0 && syzMax > 0) {
				DebugLog.logInfo(TAG, "----左下绿 右上红---");

				float spacingAll = DecimalUtil.divideIntToFloat(Math.abs(syzK) + Math.abs(syzMax), 8, 1);
				DebugLog.logInfo(TAG, "spacing:" + spacingAll);
				int form = Math.round((float) Math.abs(syzK) / spacingAll);
				form = form == 8 ? 7 : form;
				form = form == 0 ? 1 : form;

				spacing1 = DecimalUtil.divideIntToFloat(syzMax, 8 - form, 1);
				spacing = DecimalUtil.divideIntToFloat(Math.abs(syzK), form, 1);
				spacing = spacing >= spacing1 ? spacing : spacing1; //取较大值

				for (int i = 8 - form; i >= -form; i--) {
					profitLabels.add(new BigDecimal(i*spacing).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
				}
				chartData.stepFive = new BigDecimal((9-form)*spacing).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

				List<ChartPoint> leftPoints = chartData.leftPoints;
				leftPoints.add(new ChartPoint(chartData.minX, 0));
				leftPoints.add(new ChartPoint(chartData.minX, syzK));
				leftPoints.add(new ChartPoint(zxj, syzK));
				leftPoints.add(new ChartPoint(centerValue, 0));
				leftPoints.add(new ChartPoint(chartData.minX, 0));

				List<ChartPoint> rightPoints = chartData.rightPoints;
				rightPoints.add(new ChartPoint(centerValue, 0));
				rightPoints.add(new ChartPoint(chartData.maxX, syzMax));
				rightPoints.add(new ChartPoint(chartData.maxX, 0));
				rightPoints.add(new ChartPoint(centerValue, 0));


			} else if (syzK < 0 && syzMax <= 0) {
				// All losses: zero at the top and syzK exact at the bottom.
				spacing = DecimalUtil.divideIntToFloat(Math.abs(syzK), 8, 1);
				for (int i = 0; i >= -7; i--) {
					profitLabels.add(new BigDecimal(i*spacing).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
				}
				profitLabels.add(syzK+"");
				chartData.stepFive = new BigDecimal(spacing).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

				List<ChartPoint> leftPoints = chartData.leftPoints;
				leftPoints.add(new ChartPoint(chartData.minX, 0));
				leftPoints.add(new ChartPoint(chartData.minX, syzK));
				leftPoints.add(new ChartPoint(zxj, syzK));
				leftPoints.add(new ChartPoint(chartData.maxX, syzMax));
				leftPoints.add(new ChartPoint(chartData.maxX, 0));
				leftPoints.add(new ChartPoint(chartData.minX, 0));


			} else if (syzK >= 0 && syzMax > 0) {
				// All gains: syzMax exact at the top, then seven steps down to 0.
				spacing = DecimalUtil.divideIntToFloat(syzMax, 8, 1);
				profitLabels.add(syzMax+"");
				for (int i = 7; i >= 0; i--) {
					profitLabels.add(new BigDecimal(i*spacing).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
				}
				chartData.stepFive = new BigDecimal(9*spacing).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

				List<ChartPoint> rightPoints = chartData.rightPoints;
				rightPoints.add(new ChartPoint(chartData.minX, 0));
				rightPoints.add(new ChartPoint(chartData.minX, syzK));
				rightPoints.add(new ChartPoint(zxj, syzK));
				rightPoints.add(new ChartPoint(chartData.maxX, syzMax));
				rightPoints.add(new ChartPoint(chartData.maxX, 0));
				rightPoints.add(new ChartPoint(chartData.minX, 0));


			} else {
				// Only syzK of at least 0 with syzMax at most 0 reaches here, and setData is
				// skipped.
				DebugLog.logInfo(TAG, "策略图不成立");
				return;
			}
			chartData.stepTen = new BigDecimal(10*spacing).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

			// Set only after a grid was built, and reused as the middle price-axis label.
			chartData.centerLabel = DecimalUtil.formatFloatScaled(centerValue, priceTimes, priceTimes);

			List<String> priceAxisLabels = chartData.priceAxisLabels;
			priceAxisLabels.clear();
			priceAxisLabels.add(DecimalUtil.formatFloatScaled(zxj, priceTimes, priceTimes));
			priceAxisLabels.add(chartData.centerLabel);
			priceAxisLabels.add(DecimalUtil.formatFloatScaled(p1, priceTimes, priceTimes));
			priceAxisLabels.add("股价");

			this.view.setData(chartData);
		} catch(Exception e) {
			DebugLog.logError(TAG, e.toString());
		} 
		
	}
}
