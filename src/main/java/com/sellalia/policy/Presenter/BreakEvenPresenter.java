/*
 * Computes the two break-even prices of a two-leg position and fills a reused ChartDataExtended
 * for the view. updateBreakEven reads both StockInfo objects, the prices, the type and the hand
 * count from the PolicyDataListener on each call, and does nothing when either stock is null. It
 * then derives the x-range, the texts at each edge, the profit-axis labels and steps, and the
 * point lists, and hands them back through view.setData. Prices stay scaled integers and become
 * text only through DecimalUtil with each stock's priceTimes.
 */
package com.sellalia.policy.Presenter;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.view.PolicyDataListener;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;

import java.math.BigDecimal;

public class BreakEvenPresenter {
    private static final String logTag = "i";

    private ChartDataExtended chartData;

    private PolicyDataListener view;

    public BreakEvenPresenter(PolicyDataListener view) {
        this.view = view;
        this.chartData = new ChartDataExtended();
    }

    public void updateBreakEven() {
        StockInfo stock1 = view.getLeftStock();
        StockInfo stock2 = view.getRightStock();
        if (stock1 == null || stock2 == null) {
            return;
        }

        // The same object is reused across calls, so it is cleared first; the early-return path
        // below adds to leftPoints without clearing them itself.
        chartData.clear();

        int ykph1;
        int ykph3, mu;
        int maxLoss, minLoss;

        int left, right;
        int min, max, avg;

        int type = view.getType();
        int stockZxj = stock1.zxj;
        int stock2Zxj = stock2.zxj;
        int kzxj = view.getLeftPrice();
        int gzxj = view.getRightPrice();

        DebugLog.logInfo(logTag, "认购--->K:" + stockZxj + " C:" + kzxj + " P:" + gzxj);
        DebugLog.logInfo(logTag, "认沽--->K:" + stock2Zxj + " C:" + kzxj + " P:" + gzxj);

        byte stock2Bs;
        int count = view.getHandNum();
        // lower break-even point
        ykph1 = stock2Zxj - gzxj - DecimalUtil.divideIntRound(stock1.VOLUNIT * kzxj, stock2.VOLUNIT);
        // 0 doubles as the marker for a point that does not hold. A lower point above the lower
        // zxj is dropped, and the range falls back to the span between the two zxj values.
        // Otherwise min and max start at 0 and are settled by the checks below.
        if (ykph1 > Math.min(stockZxj, stock2Zxj)) {
            DebugLog.logInfo(logTag, "盈亏平衡点1 不成立");
            min = Math.min(stockZxj, stock2Zxj);
            max = Math.max(stockZxj, stock2Zxj);
            ykph1 = 0;
        } else {
            min = 0;
            max = 0;
        }

        // upper break-even point
        mu = stockZxj + kzxj;
        ykph3 = mu + DecimalUtil.divideIntRound(stock2.VOLUNIT * gzxj, stock1.VOLUNIT);
        // An upper point below the higher zxj is dropped the same way.
        if (ykph3 < Math.max(stockZxj, stock2Zxj)) {
            DebugLog.logInfo(logTag, "盈亏平衡点2不成立");
            min = Math.min(stockZxj, stock2Zxj);
            max = Math.max(stockZxj, stock2Zxj);
            ykph3 = 0;
        }

        // The range becomes the span between the points only when both hold; a point computed as
        // exactly 0 counts as not holding, here and in the label checks below.
        if (ykph1 != 0 && ykph3 != 0) {
            min = Math.min(ykph1, ykph3);
            max = Math.max(ykph1, ykph3);
        } else {
            DebugLog.logInfo(logTag, "无效");
        }

        avg = (min + max) / 2;

        // With one point zeroed, centerValue becomes 0 and decimals the valid point: ykph1 0 and
        // ykph3 1250 give 0 and 1250, so only label is filled below.
        chartData.centerValue = Math.min(ykph1, ykph3);
        chartData.decimals = Math.max(ykph1, ykph3);
        DebugLog.logInfo(logTag, "ykph:" + chartData.centerValue + " ykph2:" + chartData.decimals);

        stock2Bs = stock2.priceTimes;

        if (0 != chartData.centerValue) {
            chartData.centerLabel = DecimalUtil.formatFloatScaled((float) chartData.centerValue, stock2Bs, stock2Bs);
        }

        if (0 != chartData.decimals) {
            chartData.label = DecimalUtil.formatFloatScaled((float) chartData.decimals, stock2Bs, stock2Bs);
        }

        // The x-range reaches half the span past each end: min 900 and max 1100 give avg 1000,
        // maxX 1200 and minX 800.
        chartData.maxX = max * 2 - avg;
        chartData.minX = min * 2 - avg;
        DebugLog.logInfo(logTag, "maxX:" + chartData.maxX + " minX:" + chartData.minX);
        String maxText1, maxText2, minText1, minText2;
        // For type 6, the left text is fixed and the right text sums the minText parts, and which
        // zxj is higher decides which leg carries the price gap. Other types mirror this.
        if (6 == type) {
            maxText1 = DecimalUtil.formatLongScaled((long) (chartData.maxX - stockZxj - kzxj) * stock1.VOLUNIT * count, stock1.priceTimes, stock1.priceTimes);
            maxText2 = DecimalUtil.formatLongScaled((long) -gzxj * stock2.VOLUNIT * count, stock2.priceTimes, stock2.priceTimes);
            if (stockZxj >= stock2Zxj) {
                minText1 = DecimalUtil.formatLongScaled((long) -kzxj * stock1.VOLUNIT * count, stock1.priceTimes, stock1.priceTimes);
                minText2 = DecimalUtil.formatLongScaled((long) -gzxj * stock2.VOLUNIT * count, stock2.priceTimes, stock2.priceTimes);
            } else {
                minText1 = DecimalUtil.formatLongScaled((long) (stock2Zxj - stockZxj - gzxj) * stock2.VOLUNIT * count, stock2.priceTimes, stock2.priceTimes);
                minText2 = DecimalUtil.formatLongScaled((long) -kzxj * stock1.VOLUNIT * count, stock1.priceTimes, stock1.priceTimes);
            }
            chartData.leftText = "无限";
            chartData.rightText = DecimalUtil.addStrings(minText1, minText2, 2);
        } else {
            minText1 = DecimalUtil.formatLongScaled((long) (mu - chartData.maxX) * stock1.VOLUNIT * count, stock1.priceTimes, stock1.priceTimes);
            minText2 = DecimalUtil.formatLongScaled((long) gzxj * stock2.VOLUNIT * count, stock2.priceTimes, stock2.priceTimes);
            if (stockZxj >= stock2Zxj) {
                maxText1 = DecimalUtil.formatLongScaled((long) kzxj * stock1.VOLUNIT * count, stock1.priceTimes, stock1.priceTimes);
                maxText2 = DecimalUtil.formatLongScaled((long) gzxj * stock2.VOLUNIT * count, stock2.priceTimes, stock2.priceTimes);
            } else {
                maxText1 = DecimalUtil.formatLongScaled((long) (stockZxj - stock2Zxj + kzxj) * stock1.VOLUNIT * count, stock1.priceTimes, stock1.priceTimes);
                maxText2 = DecimalUtil.formatLongScaled((long) gzxj * stock2.VOLUNIT * count, stock2.priceTimes, stock2.priceTimes);
            }
            chartData.leftText = DecimalUtil.addStrings(maxText1, maxText2, 2);
            chartData.rightText = "无限";
        }

        // These sums are parsed back from the formatted texts and set the profit-axis scale and
        // the y-values of the points.
        maxLoss = DecimalUtil.addStringsToInt(maxText1, maxText2);
        minLoss = DecimalUtil.addStringsToInt(minText1, minText2);

        DebugLog.logInfo(logTag, "最大损益值:" + maxLoss + " 最小损益值:" + minLoss);

        chartData.priceAxisLabels.clear();
        chartData.priceAxisLabels.add(DecimalUtil.formatFloatScaled((float) min, stock2Bs, stock2Bs));
        chartData.priceAxisLabels.add(DecimalUtil.formatFloatScaled((float) avg, stock1.priceTimes, stock1.priceTimes));
        chartData.priceAxisLabels.add(DecimalUtil.formatFloatScaled((float) max, stock1.priceTimes, stock1.priceTimes));
        chartData.priceAxisLabels.add("股价");

        float step;
        chartData.profitLabels.clear();
        chartData.profitLabels.add("损益值");
        if (6 == type) {
            // When even minLoss is not negative, the axis runs from 0 up to maxLoss. The method
            // then returns early, so rightPoints, points, profitAmount and pointCount are not set
            // on this path.
            if (minLoss >= 0) {
                chartData.rightText = "0.00";
                chartData.profitLabels.add(String.valueOf(maxLoss));
                step = DecimalUtil.divideIntToFloat(maxLoss, 8, 1);
                for (int i = 7; i >= 0; i--) {
                    // BigDecimal rounds half up, so a step of 12.5 gives 87.5 at i = 7 and the
                    // label 88.
                    String t = new BigDecimal(i * step).setScale(0, BigDecimal.ROUND_HALF_UP).toString();
                    chartData.profitLabels.add(t);
                }

                chartData.stepFive = new BigDecimal(9 * step).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                chartData.stepTen = new BigDecimal(step * 10).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

                chartData.leftPoints.add(new ChartPoint(chartData.minX, maxLoss));
                chartData.leftPoints.add(new ChartPoint(chartData.minX, 0));
                chartData.leftPoints.add(new ChartPoint(chartData.maxX, 0));
                chartData.leftPoints.add(new ChartPoint(chartData.maxX, maxLoss));

                chartData.leftPoints.add(new ChartPoint(max, minLoss));
                chartData.leftPoints.add(new ChartPoint(min, minLoss));
                chartData.leftPoints.add(new ChartPoint(chartData.minX, maxLoss));
                view.setData(chartData);
                return;
            } else {

                // The eight slots are shared out by magnitude: j below zero and k = 8 - j above.
                step = DecimalUtil.divideIntToFloat(Math.abs(maxLoss) + Math.abs(minLoss), 8, 1);
                int j = DecimalUtil.divideIntByFloat(Math.abs(minLoss), step);

                int k = 8 - j;
                float positiveStep = 0;
                // If the call throws, positiveStep stays 0 and the step from the negative side is
                // kept.
                try {
                    positiveStep = DecimalUtil.divideIntToFloat(maxLoss, k, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (j > 0) {
                    step = DecimalUtil.divideIntToFloat(Math.abs(minLoss), j, 1);
                    // The larger step wins, so both sides fit their slots; the negated test also
                    // replaces a NaN step.
                    if (!(step >= positiveStep)) {
                        step = positiveStep;
                    }
                }

                // The labels run from k steps above zero to j below, nine values, since k + j is
                // 8.
                for (int i = k; i >= -j; i--) {
                    String t = new BigDecimal(i * step).setScale(0, BigDecimal.ROUND_HALF_UP).toString();
                    chartData.profitLabels.add(t);
                }
                chartData.stepFive = new BigDecimal((9 - j) * step).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            }
        } else {
            // A negative maxLoss puts the whole axis at or below zero, so the labels run from 0
            // down eight steps and left is 0.
            if (maxLoss < 0) {
                step = DecimalUtil.divideIntToFloat(Math.abs(minLoss), 8, 1);
                for (int i = 0; i >= -8; i--) {
                    String t = new BigDecimal(i * step).setScale(0, BigDecimal.ROUND_HALF_UP).toString();
                    chartData.profitLabels.add(t);
                }
                left = 0;
            } else {
                float totalStep = DecimalUtil.divideIntToFloat(Math.abs(maxLoss) + Math.abs(minLoss), 8, 1);
                left = DecimalUtil.divideIntByFloat(Math.abs(maxLoss), totalStep);
                step = 0;
                float positiveStep = 0;
                // Either step count can be 0; the catch leaves that step at 0 and the other is used.
                try {
                    step = DecimalUtil.divideIntToFloat(Math.abs(minLoss), 8 - left, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    positiveStep = DecimalUtil.divideIntToFloat(Math.abs(maxLoss), left, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (positiveStep >= step) {
                    step = positiveStep;
                }

                // These are nine labels, from left steps above zero down to 8 - left below: left 3
                // gives i from 3 to -5.
                for (int i = left; i >= left - 8; --i) {
                    String t = new BigDecimal(i * step).setScale(0, BigDecimal.ROUND_HALF_UP).toString();
                    chartData.profitLabels.add(t);
                }
            }
            // stepFive sits one step above the top label; in the all-negative case that is a
            // single step.
            chartData.stepFive = new BigDecimal((left + 1) * step).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        }

        chartData.stepTen = new BigDecimal(step * 10).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

        // left is the profit at both chart edges and right the profit on the flat between the two
        // zxj values; type 6 swaps which sum goes where.
        left = 6 == type ? maxLoss : minLoss;
        right = 6 == type ? minLoss : maxLoss;

        chartData.profitAmount = maxLoss;
        chartData.pointCount = minLoss;

        chartData.leftPoints.clear();
        // Each side is a closed triangle from the edge value at minX or maxX to its break-even
        // point on zero; both sides use left as their height.
        chartData.leftPoints.add(new ChartPoint(chartData.minX, left));
        chartData.leftPoints.add(new ChartPoint(ykph1, 0));
        chartData.leftPoints.add(new ChartPoint(chartData.minX, 0));
        chartData.leftPoints.add(new ChartPoint(chartData.minX, left));

        chartData.rightPoints.clear();
        chartData.rightPoints.add(new ChartPoint(chartData.maxX, left));
        chartData.rightPoints.add(new ChartPoint(ykph3, 0));
        chartData.rightPoints.add(new ChartPoint(chartData.maxX, 0));
        chartData.rightPoints.add(new ChartPoint(chartData.maxX, left));

        chartData.points.clear();
        chartData.points.add(new ChartPoint(ykph1, 0));
        // The middle path runs closed from ykph1 along the flat at right to ykph3 and back; equal
        // zxj values give one corner at avg.
        if (stockZxj > stock2Zxj) {
            chartData.points.add(new ChartPoint(stock2Zxj, right));
            chartData.points.add(new ChartPoint(stockZxj, right));
        } else if (stockZxj < stock2Zxj) {
            chartData.points.add(new ChartPoint(stockZxj, right));
            chartData.points.add(new ChartPoint(stock2Zxj, right));
        } else {
            chartData.points.add(new ChartPoint(avg, right));
        }
        chartData.points.add(new ChartPoint(ykph3, 0));
        chartData.points.add(new ChartPoint(ykph1, 0));

        view.setData(chartData);
    }
}
