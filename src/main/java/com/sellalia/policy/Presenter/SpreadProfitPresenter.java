/*
 * Builds a profit-and-loss chart for a two-leg position from the view's left and right stocks,
 * hand count and entered prices, and returns it through PolicyDataListener.setData. The
 * constructor keeps the listener and creates one ChartDataExtended, which every updateChart call
 * clears, refills and passes back, so the view receives the same object each time. updateChart
 * first finds one or two break-even prices. From them it picks the lower, middle and upper price
 * ticks and the x range. It then evaluates the profit at three prices and picks one of four
 * layouts for the y labels and the filled polygons.
 */
package com.sellalia.policy.Presenter;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.view.PolicyDataListener;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;

import java.math.BigDecimal;

public class SpreadProfitPresenter {
    private static final String TAG = "m";
    private PolicyDataListener view;
    private ChartDataExtended chartData;
    /**
     * Each of the four layout branches sets this, and it is read only at the end of the same
     * updateChart call, where it decides whether break-even labels are written.
     */
    private boolean hasYkph = false;

    /**
     * The view must be non-null, because updateChart calls it without a check.
     */
    public SpreadProfitPresenter(PolicyDataListener view) {
        this.view = view;
        chartData = new ChartDataExtended();
    }

    /**
     * Reads every input from the view on each call, so it has to run again whenever the stocks,
     * prices or hand count change. When either stock is missing it returns without touching
     * chartData or the view.
     */
    public void updateChart() {
        StockInfo leftStock = view.getLeftStock();
        StockInfo rightStock = view.getRightStock();
        if (leftStock == null || rightStock == null) {
            return;
        }

        // The point lists are only appended to in this method, while profitLabels and
        // priceAxisLabels are cleared separately below, so any reset of the point lists rests on
        // this call.
        chartData.clear();
        int handNum = view.getHandNum();
        int leftLastPrice = leftStock.zxj;
        int leftPriceValue = view.getLeftPrice();
        short leftUnit = leftStock.VOLUNIT;
        int rightLastPrice = rightStock.zxj;
        int rightPriceValue = view.getRightPrice();
        short rightUnit = rightStock.VOLUNIT;
        // Each leg's factor multiplies that leg's price differences in every profit formula below.
        // DecimalUtil derives it from VOLUNIT and 10 raised to priceTimes, with priceTimes also
        // passed as the precision.
        float leftFactor = DecimalUtil.divideIntToFloatDouble(leftUnit, Math.pow(10, (double) leftStock.priceTimes), leftStock.priceTimes);
        float rightFactor = DecimalUtil.divideIntToFloatDouble(rightUnit, Math.pow(10, (double) rightStock.priceTimes), rightStock.priceTimes);
        DebugLog.logInfo(TAG, " UNIT1:" + leftStock.VOLUNIT + " UNIT2:" + rightStock.VOLUNIT);
        DebugLog.logInfo(TAG, "C1:" + leftPriceValue + " C2:" + rightPriceValue + " y1:" + leftFactor + " y2:" + rightFactor);
        // Every price label is formatted with the left stock's priceTimes, so right-leg prices are
        // printed with the left leg's decimals.
        byte priceTimes = leftStock.priceTimes;
        int upperPrice;
        int lowerPrice;
        int midPrice;

        if (leftUnit != rightUnit) {
            // different contract units give two break-even points
            float leftCost = leftLastPrice + leftPriceValue;
            // First break-even: the left cost minus the right premium converted by the factor
            // ratio. Example: leftLastPrice 1000, leftPriceValue 50, rightPriceValue 20,
            // leftFactor 1, rightFactor 2 gives 1050 - 40 = 1010.
            chartData.centerValue = Math.round(leftCost - rightPriceValue * rightFactor / leftFactor);
            // decimals holds the second break-even here, the x where (x - leftCost)*leftFactor +
            // (rightLast + rightPrice - x)*rightFactor is zero. With the same numbers and
            // rightLastPrice 1100: (1050 - 2240) / (1 - 2) = 1190.
            chartData.decimals = Math.round((leftCost * leftFactor - (rightLastPrice + rightPriceValue) * rightFactor) / (leftFactor - rightFactor));
            DebugLog.logInfo(TAG, "ykph:" + chartData.centerValue + "  ykph2:" + chartData.decimals);
            if (chartData.decimals < chartData.centerValue
                    && (chartData.centerValue < leftLastPrice || chartData.centerValue > rightLastPrice)) {
                // The int sum is halved by integer division before Math.round, so 1000 + 1101
                // gives 1050. Math.round here only converts the type.
                midPrice = Math.round((leftLastPrice + rightLastPrice) / 2);
                lowerPrice = leftLastPrice;
                upperPrice = rightLastPrice;
            } else {
                // Continuing the example, upperPrice is 1190 and midPrice is 1010. Since 1010 lies
                // within the last prices, the lines below move midPrice to (1000 + 1190) / 2 =
                // 1095 and set lowerPrice to 1000.
                upperPrice = chartData.decimals;
                midPrice = chartData.centerValue;
                if (upperPrice < midPrice) {
                    // The last price nearer to midPrice decides which side is mirrored, so
                    // midPrice sits halfway between lowerPrice and upperPrice. A tie makes
                    // rightLastPrice the upperPrice.
                    if (Math.abs(midPrice - leftLastPrice) <= Math.abs(midPrice - rightLastPrice)) {
                        lowerPrice = midPrice * 2 - rightLastPrice;
                        upperPrice = rightLastPrice;
                    } else {
                        upperPrice = midPrice * 2 - leftLastPrice;
                        lowerPrice = leftLastPrice;
                    }
                } else {
                    if (midPrice >= leftLastPrice && midPrice <= rightLastPrice) {
                        midPrice = Math.round((leftLastPrice + upperPrice) / 2);
                    } else {
                        // centerValue lies outside the last-price range here, so the second
                        // break-even becomes the middle tick and leftLastPrice is mirrored across
                        // it to give upperPrice.
                        midPrice = chartData.decimals;
                        upperPrice = midPrice * 2 - leftLastPrice;
                    }
                    lowerPrice = leftLastPrice;
                }
            }
        } else {
            // The single break-even applies no factors. Example: 1000 + 50 - 20 = 1030.
            // chartData.decimals is not assigned on this path.
            chartData.centerValue = leftLastPrice + leftPriceValue - rightPriceValue;
            DebugLog.logInfo(TAG, "ykph:" + chartData.centerValue);
            midPrice = chartData.centerValue;
            // A break-even on or outside either last price falls back to their midpoint; otherwise
            // the farther last price is mirrored across it. Last prices 1000 and 1100 with
            // break-even 1030 give ticks 960, 1030 and 1100.
            if (midPrice <= leftLastPrice || midPrice >= rightLastPrice) {
                midPrice = Math.round((leftLastPrice + rightLastPrice) / 2);
                lowerPrice = leftLastPrice;
                upperPrice = rightLastPrice;
            } else if (Math.abs(midPrice - leftLastPrice) <= Math.abs(midPrice - rightLastPrice)) {
                lowerPrice = midPrice * 2 - rightLastPrice;
                upperPrice = rightLastPrice;
            } else {
                upperPrice = midPrice * 2 - leftLastPrice;
                lowerPrice = leftLastPrice;
            }
        }

        // The x range extends past each outer tick by that tick's distance from midPrice. In the
        // equal-unit example, maxX = 2*1100 - 1030 = 1170 and minX = 2*960 - 1030 = 890.
        chartData.maxX = upperPrice * 2 - midPrice;
        chartData.minX = lowerPrice * 2 - midPrice;
        DebugLog.logInfo(TAG, "maxX:" + chartData.maxX);
        float rightPremium = rightPriceValue * rightFactor;
        float hands = handNum;
        // Profit at rightLastPrice: the left leg's price rise minus its cost, scaled by
        // leftFactor, plus the right premium, all times the hands.
        float rightEdgeProfit = ((rightLastPrice - leftLastPrice - leftPriceValue) * leftFactor + rightPremium) * hands;
        // Profit on the flat part at or below leftLastPrice, where only the two premiums count.
        float leftEdgeProfit = (rightPremium - leftPriceValue * leftFactor) * hands;
        int maxX = chartData.maxX;
        // The two-leg formula evaluated at maxX. With the different-unit example, one hand and
        // maxX 2*1190 - 1095 = 1285, it gives 235 - 330 = -95.
        float maxXProfit = ((maxX - leftLastPrice - leftPriceValue) * leftFactor + (rightPriceValue + rightLastPrice - maxX) * rightFactor) * hands;
        // From here on, profitAmount holds the rounded profit at rightLastPrice and pointCount the
        // rounded profit on the left flat part, and every branch below reads them with these
        // meanings.
        chartData.profitAmount = Math.round(rightEdgeProfit);
        chartData.pointCount = Math.round(leftEdgeProfit);
        int rightProfit = Math.round(maxXProfit);
        DebugLog.logInfo(TAG, "SyzMax:" + chartData.profitAmount + " syzMin:" + chartData.pointCount + " MaxX--Syz:" + rightProfit);

        // leftText shows the largest of the three profits and rightText the smallest. Each has two
        // decimals rounded half up, and is clamped to 0.00 when it is zero or has the other sign.
        float max = Math.max(Math.max(rightEdgeProfit, leftEdgeProfit), maxXProfit);
        if (max <= 0.0f) {
            chartData.leftText = "0.00";
        } else {
            // new BigDecimal(float) takes the float's exact binary value, and the rounding is
            // applied to that value.
            chartData.leftText = new BigDecimal(max).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        }
        float min = Math.min(Math.min(rightEdgeProfit, leftEdgeProfit), maxXProfit);
        if (min >= 0.0f) {
            chartData.rightText = "0.00";
        } else {
            chartData.rightText = new BigDecimal(min).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        }

        // After the fixed title string, every branch adds nine y labels running from top to
        // bottom.
        chartData.profitLabels.clear();
        chartData.profitLabels.add("损益值");
        float step;
        // The first two tests share their conditions on rightProfit and profitAmount and split on
        // the sign of pointCount. Anything none of the three tests matches falls to the three-area
        // layout, for example profitAmount negative with rightProfit positive.
        if (rightProfit >= chartData.profitAmount && chartData.profitAmount > 0 && chartData.pointCount >= 0) {
            // whole curve in profit
            hasYkph = false;
            DebugLog.logInfo(TAG, "----------全为红-------------");
            chartData.profitLabels.add(String.valueOf(rightProfit));
            // Float division, so step is not truncated.
            step = (Math.abs(rightProfit) + Math.abs(chartData.pointCount)) / 8f;
            // The labels under the top one are step multiples from 7 down to 0. rightProfit 800
            // with pointCount 0 gives step 100 and labels 800, 700 down to 0.
            for (int index = 7; index >= 0; index--) {
                chartData.profitLabels.add(new BigDecimal(index * step).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
            }
            // The polygon follows the curve through lowerPrice and upperPrice to maxX, returns
            // along the zero line, and repeats its first point to close.
            chartData.rightPoints.add(new ChartPoint(chartData.minX, chartData.pointCount));
            chartData.rightPoints.add(new ChartPoint(lowerPrice, chartData.pointCount));
            chartData.rightPoints.add(new ChartPoint(upperPrice, chartData.profitAmount));
            chartData.rightPoints.add(new ChartPoint(chartData.maxX, rightProfit));
            chartData.rightPoints.add(new ChartPoint(chartData.maxX, 0));
            chartData.rightPoints.add(new ChartPoint(chartData.minX, 0));
            chartData.rightPoints.add(new ChartPoint(chartData.minX, chartData.pointCount));
            // stepFive is nine steps here; the other branches use other multiples.
            chartData.stepFive = new BigDecimal(9 * step).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        } else if (rightProfit >= chartData.profitAmount && chartData.profitAmount > 0 && chartData.pointCount < 0) {
            // loss on the left, profit on the right
            hasYkph = true;
            DebugLog.logInfo(TAG, "----------左绿右红-------------");
            // Splits the eight label gaps between loss and profit in proportion to their sizes,
            // kept between one and seven so each side gets at least one. pointCount -300 and
            // rightProfit 500 give roughStep 100, negativeSteps 3 and index 5.
            float roughStep = DecimalUtil.divideIntToFloat(Math.abs(chartData.pointCount) + Math.abs(rightProfit), 8, 1);
            int negativeSteps = Math.round(Math.abs(chartData.pointCount) / roughStep);
            if (negativeSteps == 8) {
                negativeSteps = 7;
            }
            if (negativeSteps == 0) {
                negativeSteps = 1;
            }
            int index = 8 - negativeSteps;
            step = DecimalUtil.divideIntToFloat(rightProfit, index, 1);
            float negativeStep = DecimalUtil.divideIntToFloat(Math.abs(chartData.pointCount), negativeSteps, 1);
            // Taking the larger per-side step keeps both extremes within the nine labels. In the
            // example both steps are 100, so the labels run from 500 down to -300.
            if (negativeStep >= step) {
                step = negativeStep;
            }
            for (; index >= -negativeSteps; index--) {
                chartData.profitLabels.add(new BigDecimal(index * step).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
            }
            // The loss area stays flat at pointCount up to leftLastPrice and rises to zero at
            // centerValue. The profit polygon then climbs to profitAmount at rightLastPrice and
            // stays there out to maxX.
            chartData.leftPoints.add(new ChartPoint(chartData.minX, chartData.pointCount));
            chartData.leftPoints.add(new ChartPoint(leftLastPrice, chartData.pointCount));
            chartData.leftPoints.add(new ChartPoint(chartData.centerValue, 0));
            chartData.leftPoints.add(new ChartPoint(chartData.minX, 0));
            chartData.leftPoints.add(new ChartPoint(chartData.minX, chartData.pointCount));
            chartData.rightPoints.add(new ChartPoint(chartData.centerValue, 0));
            chartData.rightPoints.add(new ChartPoint(chartData.maxX, 0));
            chartData.rightPoints.add(new ChartPoint(chartData.maxX, chartData.profitAmount));
            chartData.rightPoints.add(new ChartPoint(rightLastPrice, chartData.profitAmount));
            chartData.rightPoints.add(new ChartPoint(chartData.centerValue, 0));
            chartData.stepFive = new BigDecimal((9 - negativeSteps) * step).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        } else if (chartData.profitAmount < 0 && chartData.pointCount < 0 && rightProfit < 0) {
            // whole curve in loss
            hasYkph = false;
            DebugLog.logInfo(TAG, "----------全为绿-------------");
            // Both operands are int, so the division truncates before widening: pointCount -810
            // gives step 101, labels 0 to -707, and the exact -810 appended last.
            step = Math.abs(chartData.pointCount) / 8;
            for (int index = 0; index >= -7; index--) {
                chartData.profitLabels.add(new BigDecimal(index * step).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
            }
            chartData.profitLabels.add(String.valueOf(chartData.pointCount));
            // One polygon runs from the zero line down through the curve's points at minX,
            // leftLastPrice, rightLastPrice and maxX and back up; this layout fills leftPoints
            // only.
            chartData.leftPoints.add(new ChartPoint(chartData.minX, 0));
            chartData.leftPoints.add(new ChartPoint(chartData.minX, chartData.pointCount));
            chartData.leftPoints.add(new ChartPoint(leftLastPrice, chartData.pointCount));
            chartData.leftPoints.add(new ChartPoint(rightLastPrice, chartData.profitAmount));
            chartData.leftPoints.add(new ChartPoint(chartData.maxX, rightProfit));
            chartData.leftPoints.add(new ChartPoint(chartData.maxX, 0));
            chartData.leftPoints.add(new ChartPoint(chartData.minX, 0));
            chartData.stepFive = new BigDecimal(step).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        } else {
            // curve crosses zero twice, split into three areas
            hasYkph = true;
            DebugLog.logInfo(TAG, "----------分3块-------------");
            float positiveStep;
            int negativeSteps;
            // When the profit is negative at rightLastPrice but positive at maxX, the left flat
            // profit sets the loss extent. Otherwise the lower of pointCount and rightProfit sets
            // it, and profitAmount sets the profit extent.
            if (rightProfit > 0 && chartData.profitAmount < 0) {
                float roughStep = DecimalUtil.divideIntToFloat(Math.abs(chartData.pointCount) + Math.abs(rightProfit), 8, 1);
                negativeSteps = Math.round(Math.abs(chartData.pointCount) / roughStep);
                if (negativeSteps == 8) {
                    negativeSteps = 7;
                }
                if (negativeSteps == 0) {
                    negativeSteps = 1;
                }
                positiveStep = DecimalUtil.divideIntToFloat(Math.abs(rightProfit), 8 - negativeSteps, 1);
                step = DecimalUtil.divideIntToFloat(Math.abs(chartData.pointCount), negativeSteps, 1);
            } else {
                int minProfit = chartData.pointCount;
                if (rightProfit < minProfit) {
                    minProfit = rightProfit;
                }
                float roughStep = DecimalUtil.divideIntToFloat(Math.abs(chartData.profitAmount) + Math.abs(minProfit), 8, 1);
                negativeSteps = Math.round(Math.abs(minProfit) / roughStep);
                if (negativeSteps == 8) {
                    negativeSteps = 7;
                }
                if (negativeSteps == 0) {
                    negativeSteps = 1;
                }
                positiveStep = DecimalUtil.divideIntToFloat(Math.abs(chartData.profitAmount), 8 - negativeSteps, 1);
                step = DecimalUtil.divideIntToFloat(Math.abs(minProfit), negativeSteps, 1);
            }
            // Keeps the larger step. The negated test also switches to positiveStep when step is
            // NaN, because every comparison with NaN is false.
            if (!(step >= positiveStep)) {
                step = positiveStep;
            }
            for (int index = 8 - negativeSteps; index >= -negativeSteps; index--) {
                chartData.profitLabels.add(new BigDecimal(index * step).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
            }
            chartData.stepFive = new BigDecimal((9 - negativeSteps) * step).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            // The left area, between minX and centerValue, goes into rightPoints when the left
            // flat profit is positive and into leftPoints otherwise.
            if (chartData.pointCount > 0) {
                chartData.rightPoints.add(new ChartPoint(chartData.minX, chartData.pointCount));
                chartData.rightPoints.add(new ChartPoint(leftLastPrice, chartData.pointCount));
                chartData.rightPoints.add(new ChartPoint(chartData.centerValue, 0));
                chartData.rightPoints.add(new ChartPoint(chartData.minX, 0));
                chartData.rightPoints.add(new ChartPoint(chartData.minX, chartData.pointCount));
            } else {
                chartData.leftPoints.add(new ChartPoint(chartData.minX, chartData.pointCount));
                chartData.leftPoints.add(new ChartPoint(leftLastPrice, chartData.pointCount));
                chartData.leftPoints.add(new ChartPoint(chartData.centerValue, 0));
                chartData.leftPoints.add(new ChartPoint(chartData.minX, 0));
                chartData.leftPoints.add(new ChartPoint(chartData.minX, chartData.pointCount));
            }
            // points takes whichever of the middle and right areas is not drawn in
            // rightPoints, so the middle and right areas always land in different lists.
            if (chartData.profitAmount < 0 && rightProfit > 0) {
                chartData.points.add(new ChartPoint(chartData.centerValue, 0));
                chartData.points.add(new ChartPoint(rightLastPrice, chartData.profitAmount));
                chartData.points.add(new ChartPoint(chartData.decimals, 0));
                chartData.points.add(new ChartPoint(chartData.centerValue, 0));
                chartData.rightPoints.add(new ChartPoint(chartData.decimals, 0));
                chartData.rightPoints.add(new ChartPoint(chartData.maxX, 0));
                chartData.rightPoints.add(new ChartPoint(chartData.maxX, rightProfit));
                chartData.rightPoints.add(new ChartPoint(chartData.decimals, 0));
            } else {
                chartData.rightPoints.add(new ChartPoint(chartData.centerValue, 0));
                chartData.rightPoints.add(new ChartPoint(rightLastPrice, chartData.profitAmount));
                chartData.rightPoints.add(new ChartPoint(chartData.decimals, 0));
                chartData.rightPoints.add(new ChartPoint(chartData.centerValue, 0));
                chartData.points.add(new ChartPoint(chartData.decimals, 0));
                chartData.points.add(new ChartPoint(chartData.maxX, 0));
                chartData.points.add(new ChartPoint(chartData.maxX, rightProfit));
                chartData.points.add(new ChartPoint(chartData.decimals, 0));
            }
        }

        // stepTen is ten times whichever step the chosen branch left.
        chartData.stepTen = new BigDecimal(step * 10.0f).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        chartData.priceAxisLabels.clear();
        // The three price ticks are formatted from their scaled ints with priceTimes, and a fixed
        // axis title string is appended after them.
        chartData.priceAxisLabels.add(DecimalUtil.formatFloatScaled((float) lowerPrice, priceTimes, priceTimes));
        chartData.priceAxisLabels.add(DecimalUtil.formatFloatScaled((float) midPrice, priceTimes, priceTimes));
        chartData.priceAxisLabels.add(DecimalUtil.formatFloatScaled((float) upperPrice, priceTimes, priceTimes));
        chartData.priceAxisLabels.add("股价");
        // centerLabel also needs centerValue above leftLastPrice and a non-negative profit at
        // rightLastPrice. label needs decimals strictly inside minX and maxX.
        if (hasYkph) {
            DebugLog.logInfo(TAG, "isHasYkph:" + hasYkph);
            int centerValue = chartData.centerValue;
            if (centerValue > leftLastPrice && chartData.profitAmount >= 0) {
                chartData.centerLabel = DecimalUtil.formatFloatScaled((float) centerValue, priceTimes, priceTimes);
            }
            int secondBreakEven = chartData.decimals;
            if (secondBreakEven > chartData.minX && secondBreakEven < chartData.maxX) {
                chartData.label = DecimalUtil.formatFloatScaled((float) secondBreakEven, priceTimes, priceTimes);
            }
            DebugLog.logInfo(TAG, "YKPHText:" + chartData.centerLabel + " YKPHText2:" + chartData.label);
        }
        // The early return at the top is the only path that skips handing the data to the view.
        view.setData(chartData);
    }
}
