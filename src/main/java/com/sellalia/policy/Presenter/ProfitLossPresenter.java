/*
 * Builds a single-center profit chart into a reused ChartDataExtended and hands it to
 * view.setData. updateChart centers it at stock1's zxj plus kzxj minus gzxj, derives a half-range
 * delta from the price difference and raises it to at least 40. That delta sets both the x-range
 * and the profit labels. Type 12 mirrors the edge texts and the shapes of the two closed polygons.
 */
package com.sellalia.policy.Presenter;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.view.PolicyDataListener;
import com.sellalia.utils.DecimalUtil;

public class ProfitLossPresenter {
    private PolicyDataListener view;
    private ChartDataExtended chartData;

    public ProfitLossPresenter(PolicyDataListener view) {
        this.view = view;
        this.chartData = new ChartDataExtended();
    }

    public void updateChart() {
        StockInfo stock1 = view.getLeftStock();
        StockInfo stock2 = view.getRightStock();
        if (stock1 == null || stock2 == null) {
            return;
        }

        int rangeMin, rangeMax, delta;
        
        int type = view.getType();
        int stockZxj = stock1.zxj;
        int kzxj = view.getLeftPrice();
        int gzxj = view.getRightPrice();
        int count = view.getHandNum();
        byte ykBs = stock1.priceTimes;

        chartData.centerValue = stockZxj + kzxj - gzxj;
        int diff = kzxj - gzxj;
        // Because of 2L the product is a long from the first multiplication on, so large VOLUNIT
        // or count values do not overflow int.
        long product = diff * 2L * stock1.VOLUNIT * count;
        delta = Math.abs(DecimalUtil.divideLongRoundDouble(product, Math.pow(10, stock1.priceTimes)));

        // Updated below if delta is raised to 40, so the bottom label matches the adjusted
        // value.
        int negDelta = 0 - delta;

        // A small delta is raised to 40, and the price axis becomes 20 either side of the center.
        // A center of 1020 gives a price axis of 1000 to 1040 and an x-range of 980 to 1060.
        if (delta < 40) {
            rangeMin = chartData.centerValue - 20;
            rangeMax = chartData.centerValue + 20;
            delta = 40;
            negDelta = 0 - delta;
        }
        else if(kzxj > gzxj) {
            rangeMin = stockZxj;
            rangeMax = diff * 2 + stockZxj;
        }
        else {
            rangeMin = diff * 2 + stockZxj;
            rangeMax = stockZxj;
        }

        chartData.profitAmount = delta;

        chartData.maxX = chartData.centerValue + delta;
        chartData.minX = chartData.centerValue - delta;

        int maxLoss;

        String leftText, rightText, leftMaxText, rightMaxText;
        int stockDiff;
        // Type 12 uses gzxj - stockZxj and -kzxj as the two legs and puts their summed text on the
        // right. Other types use stockZxj - gzxj and kzxj and put the sum on the left.
        if (type == 12) {
            stockDiff = gzxj - stockZxj;
            maxLoss = -kzxj;
        } else {
            stockDiff = stockZxj - gzxj;
            maxLoss = kzxj;
        }
        leftMaxText = DecimalUtil.formatLongScaled((long) maxLoss * stock1.VOLUNIT * count, stock1.priceTimes, stock1.priceTimes);
        rightMaxText = DecimalUtil.formatLongScaled((long) stockDiff * stock2.VOLUNIT * count, stock2.priceTimes, stock2.priceTimes);
        leftText = DecimalUtil.addStrings(leftMaxText, rightMaxText, 2);
        rightText = type == 12 ? leftText : "无限";
        leftText = type == 12 ? "无限" : leftText;

        chartData.leftText = leftText;
        chartData.rightText = rightText;

        chartData.profitLabels.clear();
        chartData.profitLabels.add("损益值");
        chartData.profitLabels.add(String.valueOf(delta));
        // Between the delta and -delta ends sit seven labels built from i * |delta| with divisor
        // 4. For delta 40 the arguments run from 120 down to -120.
        for (int i = 3; i >= -3; i--) {
            chartData.profitLabels.add(DecimalUtil.divideIntToString(i * Math.abs(delta), 4));
        }
        chartData.profitLabels.add(String.valueOf(negDelta));

        chartData.stepFive = DecimalUtil.divideIntRound(5 * Math.abs(delta), 4);
        chartData.stepTen = DecimalUtil.divideIntRound(10 * Math.abs(delta), 4);

        chartData.centerLabel = DecimalUtil.formatFloatScaled((float) chartData.centerValue, ykBs, ykBs);

        chartData.priceAxisLabels.clear();
        chartData.priceAxisLabels.add(DecimalUtil.formatFloatScaled((float) rangeMin, ykBs, ykBs));
        chartData.priceAxisLabels.add(chartData.centerLabel);
        chartData.priceAxisLabels.add(DecimalUtil.formatFloatScaled((float) rangeMax, ykBs, ykBs));
        chartData.priceAxisLabels.add("股价");

        // Both polygons of a branch meet at (centerValue, 0). For type 12 the left one drops to
        // -delta at minX and the right one rises to delta at maxX; otherwise the drop is toward
        // maxX and the rise toward minX.
        if (12 == type) {
            chartData.leftPoints.clear();
            chartData.leftPoints.add(new ChartPoint(chartData.minX, negDelta));
            chartData.leftPoints.add(new ChartPoint(chartData.centerValue, 0));
            chartData.leftPoints.add(new ChartPoint(chartData.minX, 0));
            chartData.leftPoints.add(new ChartPoint(chartData.minX, negDelta));

            chartData.rightPoints.clear();
            chartData.rightPoints.add(new ChartPoint(chartData.centerValue, 0));
            chartData.rightPoints.add(new ChartPoint(chartData.maxX, 0));
            chartData.rightPoints.add(new ChartPoint(chartData.maxX, delta));
            chartData.rightPoints.add(new ChartPoint(chartData.centerValue, 0));
        }
        else {
            chartData.leftPoints.clear();
            chartData.leftPoints.add(new ChartPoint(chartData.centerValue, 0));
            chartData.leftPoints.add(new ChartPoint(chartData.maxX, 0));
            chartData.leftPoints.add(new ChartPoint(chartData.maxX, negDelta));
            chartData.leftPoints.add(new ChartPoint(chartData.centerValue, 0));

            chartData.rightPoints.clear();
            chartData.rightPoints.add(new ChartPoint(chartData.minX, delta));
            chartData.rightPoints.add(new ChartPoint(chartData.centerValue, 0));
            chartData.rightPoints.add(new ChartPoint(chartData.minX, 0));
            chartData.rightPoints.add(new ChartPoint(chartData.minX, delta));
        }
        view.setData(chartData);
    }
}
