/*
 * Builds a profit-and-loss chart from the cost string, the order price and the stock's zxj. It
 * sets a center at cbj - c, profits at three prices, a nine-label y grid and one or two filled
 * polygons, then hands the reused ChartData to the view. Every input is read from the view at call
 * time. Any exception, such as an unparsable cost, is only logged, and the view then receives
 * nothing.
 */
package com.sellalia.policy.Presenter;

import android.text.TextUtils;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.view.PriceOrderView;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;

import java.math.BigDecimal;
import java.util.List;

public class CostBreakevenPresenter {

	private static final String TAG = "b";

	/**
	 * Created once and cleared at the start of each build, so every call refills the same object
	 * the view is given.
	 */
	private ChartData chartData;

	private PriceOrderView view;

	public CostBreakevenPresenter(PriceOrderView view) {
		super();
		this.view = view;
		this.chartData = new ChartData();
	}

	public void buildBreakEven() {
		if (TextUtils.isEmpty(view.getCbj())) {
			return;
		}

		StockInfo stockInfo = this.view.getStock();
		if (stockInfo == null) return;

		ChartData chartData = this.chartData;
		chartData.clear();

		byte priceTimes = stockInfo.priceTimes;
		try {
			int handNum = this.view.getHandNum();
			// scaleToInt puts the parsed cost on the same int scale as c and zxj, so centerValue
			// and every x value below share that unit.
			int cbj = DecimalUtil.scaleToInt(Float.parseFloat(view.getCbj()), stockInfo.priceTimes);
			int c = this.view.getPrice();
			int zxj = stockInfo.zxj;
			DebugLog.logInfo(TAG, "CBJ:" + cbj + " C:" + c);

			chartData.centerValue = cbj - c;
			DebugLog.logInfo(TAG, "YKPH:"+chartData.centerValue);

			int centerValue = chartData.centerValue, C = c, p1 = zxj;  //ykph
			// Only a center below zxj is labelled and used. Otherwise the axis centers on zxj and
			// p1 sits 2000 units above it, while chartData.centerValue keeps cbj - c for the
			// polygons.
			if (chartData.centerValue < zxj) {
				chartData.centerLabel = DecimalUtil.formatFloatScaled(centerValue, priceTimes, priceTimes);
				centerValue = chartData.centerValue;
				p1 = zxj;
			} else {
				DebugLog.logInfo(TAG, "盈亏平衡点不存在");
				centerValue = zxj;
				p1 = zxj + 2000;
			}

			// The range runs two steps either side of the center, one step being p1 - centerValue.
			// With centerValue 1000 and p1 1200, leftValue is 800, minX 600 and maxX 1400.
			int leftValue = 2*centerValue-p1;
			chartData.minX = 2*leftValue-centerValue;
			chartData.maxX = 2*p1-centerValue;

			// Each profit is (price + c - cbj) times VOLUNIT and hands, at zxj, at minX and at
			// price 0, converted with priceTimes. leftText shows the largest and rightText the
			// smallest, each shown as 0.00 when its sign is wrong.
			long l = ((long)(zxj + C - cbj)) * stockInfo.VOLUNIT * handNum;
			float profitK = DecimalUtil.divideLongToFloat(l, stockInfo.priceTimes, stockInfo.priceTimes);
			l = ((long)(chartData.minX + C - cbj)) * stockInfo.VOLUNIT * handNum;
			float profitMin = DecimalUtil.divideLongToFloat(l, stockInfo.priceTimes, stockInfo.priceTimes);
			l = ((long)(C-cbj)) * stockInfo.VOLUNIT * handNum;
			float profitDown = DecimalUtil.divideLongToFloat(l, stockInfo.priceTimes, stockInfo.priceTimes);
			int syzK = Math.round(profitK);
			int syzMin = Math.round(profitMin);
			float bigLoss = Math.max(Math.max(profitK, profitMin), profitDown);
			if (bigLoss <= 0) {
				chartData.leftText = "0.00"; //最大盈利
			} else {
				chartData.leftText = new BigDecimal(bigLoss).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
			}
			float smallLoss = Math.min(Math.min(profitK, profitMin), profitDown);
			if (smallLoss >= 0) {
				chartData.rightText = "0.00";//最大亏损
			} else {
				chartData.rightText = new BigDecimal(smallLoss).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
			}
			DebugLog.logInfo(TAG, "syzK:" + syzK + " syzMin:" + syzMin + " bigLoss:" + chartData.rightText);


			List<String> profitLabels = chartData.profitLabels;
			profitLabels.add("损益值");
			float spacing = 0, spacing1 = 0;

			// Mixed signs: the eight grid steps are split by proportion, with form (held to 1..7)
			// below zero, and the larger step is used so both ends fit. For syzK 300 and syzMin
			// -100, spacingAll is 50, form 2, and labels run 300 down to -100.
			if (syzMin < 0 && syzK > 0) {
				DebugLog.logInfo(TAG, "----左下绿 右上红---");

				float spacingAll = DecimalUtil.divideIntToFloat(Math.abs(syzK) + Math.abs(syzMin), 8, 1);
				DebugLog.logInfo(TAG, "spacing:" + spacingAll);
				int form = Math.round((float) Math.abs(syzMin) / spacingAll);
				form = form == 8 ? 7 : form;
				form = form == 0 ? 1 : form;

				spacing1 = DecimalUtil.divideIntToFloat(syzK, 8 - form, 1);
				spacing = DecimalUtil.divideIntToFloat(Math.abs(syzMin), form, 1);
				spacing = spacing >= spacing1 ? spacing : spacing1; //取较大值

				// Adds nine labels, from 8 - form steps above zero down to form steps below it.
				for (int i = 8 - form; i >= -form; i--) {
					profitLabels.add(new BigDecimal(i*spacing).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
				}
				chartData.stepFive = new BigDecimal((9-form)*spacing).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

				List<ChartPoint> leftPoints = chartData.leftPoints;
				leftPoints.add(new ChartPoint(chartData.minX,  0));
				leftPoints.add(new ChartPoint(chartData.minX, syzMin));
				leftPoints.add(new ChartPoint(chartData.centerValue, 0));
				leftPoints.add(new ChartPoint(chartData.minX, 0));

				List<ChartPoint> rightPoints = chartData.rightPoints;
				rightPoints.add(new ChartPoint(chartData.centerValue, 0));
				rightPoints.add(new ChartPoint(zxj, syzK));
				rightPoints.add(new ChartPoint(chartData.maxX, syzK));
				rightPoints.add(new ChartPoint(chartData.maxX, 0));
				rightPoints.add(new ChartPoint(chartData.centerValue, 0));

			} else if (syzK <= 0 && syzMin < 0) {
				// All losses: zero at the top and syzMin exact at the bottom instead of a rounded
				// grid value.
				DebugLog.logInfo(TAG, "----全绿---");
				spacing = DecimalUtil.divideIntToFloat(Math.abs(syzMin), 8, 1);

				for (int i = 0; i >= -7; i--) {
					profitLabels.add(new BigDecimal(i*spacing).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
				}
				profitLabels.add(syzMin+"");
				chartData.stepFive = new BigDecimal(spacing).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
				List<ChartPoint> leftPoints = chartData.leftPoints;
				leftPoints.add(new ChartPoint(chartData.minX,  0));
				leftPoints.add(new ChartPoint(chartData.minX, syzMin));
				leftPoints.add(new ChartPoint(zxj, syzK));
				leftPoints.add(new ChartPoint(chartData.maxX, syzK));
				leftPoints.add(new ChartPoint(chartData.maxX, 0));
				leftPoints.add(new ChartPoint(chartData.minX, 0));

			} else if (syzK > 0 && syzMin >= 0) {
				// All gains: syzK exact at the top, then seven steps down to 0.
				spacing = DecimalUtil.divideIntToFloat(syzK, 8, 1);
				profitLabels.add(syzK+"");
				for (int i = 7; i >= 0; i--) {
					profitLabels.add(new BigDecimal(i*spacing).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
				}
				chartData.stepFive = new BigDecimal(9*spacing).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

				List<ChartPoint> rightPoints = chartData.rightPoints;
				rightPoints.add(new ChartPoint(chartData.minX,  0));
				rightPoints.add(new ChartPoint(chartData.minX, syzMin));
				rightPoints.add(new ChartPoint(zxj, syzK));
				rightPoints.add(new ChartPoint(chartData.maxX, syzK));
				rightPoints.add(new ChartPoint(chartData.maxX, 0));
				rightPoints.add(new ChartPoint(chartData.minX, 0));

			} else {
				// Only syzK at or below zero with syzMin not negative gets here, and setData is
				// skipped.
				DebugLog.logInfo(TAG, "策略图不成立");
				return;
			}

			chartData.stepTen = new BigDecimal(10*spacing).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

			List<String> priceAxisLabels = chartData.priceAxisLabels;
			priceAxisLabels.clear();
			priceAxisLabels.add(DecimalUtil.formatFloatScaled(leftValue, priceTimes, priceTimes));
			priceAxisLabels.add(DecimalUtil.formatFloatScaled(centerValue, priceTimes, priceTimes));
			priceAxisLabels.add(DecimalUtil.formatFloatScaled(p1,  priceTimes, priceTimes));
			priceAxisLabels.add("股价");

			this.view.setData(chartData);
		} catch(Exception e) {
			DebugLog.logError(TAG, e.toString());
		}

	}
}
