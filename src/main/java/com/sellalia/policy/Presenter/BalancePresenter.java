/*
 * Computes break-even prices and a profit-and-loss chart for a pair of securities read from a
 * PolicyDataListener, and returns the result to that same listener. calculateBalancePoints reads
 * both stocks, their entered prices and the hand count from the view, and works out up to two
 * break-even prices. It then sizes the price axis around them and evaluates profit at the chart's
 * corner prices. Last, it builds the y-axis labels, two closed point lists and the price labels.
 * All output goes into one ChartDataExtended instance, created in the constructor and reused and
 * refilled on every call, which is passed to view.setData at the end.
 */
package com.sellalia.policy.Presenter;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.view.PolicyDataListener;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;

import java.math.BigDecimal;

public class BalancePresenter {
    private static final String logTag = "n";
    /**
     * Created once in the constructor and never replaced, so every run mutates and re-sends this
     * same object.
     */
    private ChartDataExtended data;
    /**
     * Both the source of all inputs (stocks, prices, hand count) and the receiver of the finished
     * chart data.
     */
    private PolicyDataListener view;

    public BalancePresenter(PolicyDataListener view) {
        this.view = view;
        data = new ChartDataExtended();
    }

    /**
     * Runs the whole pipeline in a fixed order: break-even points, then axis range, then corner
     * profits, then labels and polygons. Later steps read fields that earlier steps set on data.
     */
    public void calculateBalancePoints() {
        StockInfo item1 = view.getLeftStock();
        StockInfo item2 = view.getRightStock();
        // The return comes before data.clear() and setData, so a missing stock leaves the previous
        // chart data untouched and the view is not notified.
        if (item1 == null || item2 == null) {
            return;
        }

        data.clear();
        // Every corner profit below is multiplied by this count, so 0 makes all four profits 0.
        int handNum = view.getHandNum();
        int S1 = item1.zxj;
        int P1 = view.getLeftPrice();

        //十进制市价按位数变化 例如0.001 小数位数就是3 ...... 0.00001：5
        byte decimal1 = item1.priceTimes;
        short unit1 = item1.VOLUNIT;      // 证券1的交易单位，例如：100股为一手,unit1表示1手对应的股数
        int S2 = item2.zxj;
        int P2 = view.getRightPrice();

        byte decimal2 = item2.priceTimes;
        short unit2 = item2.VOLUNIT;      // 证券2的交易单位，例如：100股为一手
        // y1 and y2 are derived from each stock's lot unit and 10 raised to its price decimals.
        // Every price difference below is weighted by y1 or y2 before handNum scales it.
        float y1 = DecimalUtil.divideIntToFloatDouble(unit1, Math.pow(10, decimal1), decimal1);
        float y2 = DecimalUtil.divideIntToFloatDouble(unit2, Math.pow(10, decimal2), decimal2);
        // x1 becomes the axis centre price. In the mixed-sign cases it is also where the loss and
        // profit shapes meet the zero line.
        int x1 = 0;
        DebugLog.logInfo(logTag, " UNIT1:" + item1.VOLUNIT + " UNIT2:" + item2.VOLUNIT);
        DebugLog.logInfo(logTag, "P1:" + P1 + " P2:" + P2 + " y1:" + y1 + " y2:" + y2);
        // With y1 equal to y2, S2=2000, P2=1500 and P1=800 give round(500 + 800) = 1300, which
        // lies in [S1, S2] for S1=1000 and is kept.
        data.centerValue = Math.round((S2 - P2) + ((P1 * y1) / y2));

        if (data.centerValue < S1 || data.centerValue > S2) {
            DebugLog.logInfo(logTag, "盈亏平衡点1不成立--->" + data.centerValue);
            data.centerValue = 0;
        }

        //两者交易单位相同时，盈亏平衡点2不存在
        if (unit1 != unit2) {
            // The second break-even point divides by (y1 - y2), which is why it is only computed
            // when the lot units differ. It keeps its 0 default when the units are equal, and it
            // is kept only if it lies in [0, S1].
            data.decimals = Math.round((((S1 - P1) * y1) - ((S2 - P2) * y2)) / (y1 - y2));
            if (data.decimals > S1 || data.decimals < 0) {
                DebugLog.logInfo(logTag, "盈亏平衡点2不成立--->" + data.decimals);
                data.decimals = 0;
            }
        }
        // minX and maxX are the bounds printed as price labels. data.minX and data.maxX are the
        // drawn extent, obtained by reflecting each bound about x1.
        int maxX = 0, minX = 0;
        float spacing, spacing1, spacing2;
        DebugLog.logInfo(logTag, "ykph:" + data.centerValue + "  ykph2:" + data.decimals);

        // When both points exist, x1 is the midpoint of decimals and S2. The division is integer
        // division before Math.round, so (1001 + 2000) / 2 gives 1500.
        if (data.centerValue != 0 && data.decimals != 0) {
            x1 = Math.round((data.decimals + S2) / 2);
            data.minX = data.decimals * 2 - x1;
            // If mirroring decimals about x1 would go below zero, the range is built from x1
            // alone. For example, x1=1500 gives minX 750 (integer halving) and maxX 2250.
            if (data.minX < 0) {
                data.minX = 0;
                minX = Math.round(x1 / 2);
                maxX = Math.round((x1 / 2) + x1);
            } else {
                minX = data.decimals;
                maxX = S2;
            }
        } else {
            // With only the first point, the side farther from centerValue is kept and the other
            // bound mirrors it, so centerValue sits in the middle. For S1=1000, S2=2000 and
            // centerValue=1600, the gap to S1 (600) is larger, so minX=1000 and maxX=2200.
            if (data.centerValue != 0) {
                x1 = data.centerValue;
                if (Math.abs(data.centerValue - S1) > Math.abs(data.centerValue - S2)) {//盈亏平衡点1更靠近右边，x轴坐标为盈亏平衡点1扩大两倍
                    maxX = data.centerValue * 2 - S1;
                    minX = S1;
                } else {
                    minX = data.centerValue * 2 - S2;
                    maxX = S2;
                }
            } else {
                // With only the second point, minX mirrors S2 about it. With neither point, the
                // axis spans S1 to S2 and is centred on their integer midpoint.
                x1 = data.decimals;
                if (x1 != 0) {
                    minX = x1 * 2 - S2;
                    data.minX = minX * 2 - x1;
                } else {
                    x1 = Math.round((S1 + S2) / 2);
                    minX = S1;
                }
                maxX = S2;
            }
        }
        // Doubling each bound's distance from x1 widens the plot. For x1=1600, minX=1000 and
        // maxX=2200, this gives data.minX 400 and data.maxX 2800.
        data.maxX = maxX * 2 - x1;
        data.minX = minX * 2 - x1;
        DebugLog.logInfo(logTag, "maxX:" + data.maxX + " minX:" + data.minX);

        //各折点处的损益值
        float syzT1 = (((S1 - S2 + P2) * y2) - (P1 * y1)) * handNum;
        float syzT2 = (((S1 - data.minX - P1) * y1) + ((data.minX + P2 - S2) * y2)) * handNum;
        float syzT3 = (((S1 - P1) * y1) + ((P2 - S2) * y2)) * handNum;
        float syzT4 = (((P2 * y2) - (P1 * y1)) * handNum);

        // The numbering is crossed: syzInt1 comes from syzT2 (profit at data.minX) and syzInt2
        // from syzT1. syzT3 only feeds the max and min texts, not the chart shape.
        int syzInt1 = Math.round(syzT2);
        int syzInt2 = Math.round(syzT1);
        int syzInt3 = Math.round(syzT4);
        DebugLog.logInfo(logTag, "SyzMax:" + data.profitAmount + " syzMin:" + data.pointCount + " MaxX--Syz:" + syzInt1);


        // leftText shows the largest of the four profits, clamped to "0.00" when none is positive.
        float syzMax = Math.max(Math.max(Math.max(syzT1, syzT2), syzT4), syzT3);

        if (syzMax <= 0) {
            data.leftText = "0.00";
        } else {
            // new BigDecimal(float) takes the float's exact binary value before rounding. 1234.5f
            // becomes "1234.50".
            BigDecimal bigSyz = new BigDecimal(syzMax);
            data.leftText = bigSyz.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        }

        // rightText mirrors leftText for the smallest profit, clamped to "0.00" when none is
        // negative.
        float syzMin = Math.min(Math.min(Math.min(syzT1, syzT2), syzT4), syzT3);

        if (syzMin >= 0) {
            data.rightText = "0.00";
        } else {
            BigDecimal bigSyz = new BigDecimal(syzMin);
            data.rightText = bigSyz.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        }
        //两端损益相同且只有盈亏平衡点2时，不显示盈亏平衡点2
        if (syzInt2 == syzInt1 && data.decimals != 0 && data.centerValue == 0) {
            x1 = Math.round((S1 + S2) / 2);
            maxX = S2;
            minX = S1;
            data.maxX = maxX * 2 - x1;
            data.minX = minX * 2 - x1;
            data.decimals = 0;
            DebugLog.logInfo(logTag, "不显示盈亏平衡点2");
        }

        //两端损益相同且同时有盈亏平衡点1和盈亏平衡点2时，调整图表的x轴坐标
        if (syzInt2 == syzInt1 && data.decimals != 0 && data.centerValue != 0) {
            x1 = data.centerValue;
            if (Math.abs(data.centerValue - S1) > Math.abs(data.centerValue - S2)) {//盈亏平衡点1更靠近右边，x轴坐标为盈亏平衡点1扩大两倍
                minX = S1;
                maxX = data.centerValue * 2 - S1;
            } else {
                minX = data.centerValue * 2 - S2;
                maxX = S2;
            }
            data.maxX = maxX * 2 - data.centerValue;
            data.minX = minX * 2 - data.centerValue;
            data.decimals = 0;
            DebugLog.logInfo(logTag, "有" + "2个盈亏平衡点 坐标调整 不显示盈亏平衡点2");
        }

        //===========================================图表折点计算=========================================//
        data.profitLabels.clear();//盈亏数值，按大到小

        // The header text is always the first entry; value labels follow from highest to lowest.
        data.profitLabels.add("损益值");

        // All three plotted profits are positive. The top label is the maximum, and eight more
        // labels step from 7*spacing down to 0. For a maximum of 100, spacing is 12.5 and the
        // labels are 100, 88, 75, 63, 50, 38, 25, 13, 0, since HALF_UP rounds each .5 up.
        if (syzInt1 > 0 && syzInt2 > 0 && syzInt3 > 0) {//-------全红-------
            DebugLog.logInfo(logTag, "---全红---");
            int maxSyzInt = Math.max(Math.max(syzInt1, syzInt2), syzInt3);
            data.profitLabels.add(String.valueOf(maxSyzInt));

            // Float division. For example, 100 gives 12.5.
            spacing = maxSyzInt / 8f;
            DebugLog.logInfo(logTag, "spacing:" + spacing);
            for (int i = 7; i >= 0; i--) {
                data.profitLabels.add(new BigDecimal(i * spacing).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
            }
            // In every branch, stepFive sits one spacing above the top label: 9*spacing here,
            // 112.5 rounding to 113 in the example.
            data.stepFive = new BigDecimal(9 * spacing).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            // The polygon starts and ends at (data.minX, 0), so it closes on itself.
            data.rightPoints.add(new ChartPoint(data.minX, 0));
            data.rightPoints.add(new ChartPoint(data.minX, syzInt2));
            data.rightPoints.add(new ChartPoint(S1, syzInt2));
            data.rightPoints.add(new ChartPoint(S2, syzInt3));
            data.rightPoints.add(new ChartPoint(data.maxX, maxSyzInt));
            data.rightPoints.add(new ChartPoint(data.maxX, 0));
            data.rightPoints.add(new ChartPoint(data.minX, 0));
            spacing1 = 0;
            spacing2 = 0;
        } else {
            // All three plotted profits are negative. Labels run from 0 down to -7*spacing and end
            // with the minimum itself.
            if (syzInt1 < 0 && syzInt2 < 0 && syzInt3 < 0) {//-------全为绿--------
                DebugLog.logInfo(logTag, "---全为绿---");
                int minSyzInt = Math.min(Math.min(syzInt1, syzInt2), syzInt3);

                // This is integer division before abs, so a minimum of -100 gives 12, not 12.5,
                // and the labels 0, -12, ..., -84, -100.
                spacing = Math.abs(minSyzInt / 8);
                DebugLog.logInfo(logTag, "spacing:" + spacing);
                for (int i = 0; i >= -7; i--) {
                    data.profitLabels.add(new BigDecimal(i * spacing).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
                }
                data.profitLabels.add(String.valueOf(minSyzInt));

                // Here the top label is 0, so one spacing above it is spacing itself.
                data.stepFive = new BigDecimal(spacing).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                data.leftPoints.add(new ChartPoint(data.minX, 0));
                data.leftPoints.add(new ChartPoint(data.minX, minSyzInt));
                data.leftPoints.add(new ChartPoint(S1, syzInt2));
                data.leftPoints.add(new ChartPoint(S2, syzInt3));
                data.leftPoints.add(new ChartPoint(data.maxX, syzInt3));
                data.leftPoints.add(new ChartPoint(data.maxX, 0));
                data.leftPoints.add(new ChartPoint(data.minX, 0));
                spacing1 = 0;
                spacing2 = 0;
            } else {
                // Loss at both left corners, profit on the right. totalDivi counts grid steps
                // below zero and is clamped to 1..7, so each side gets at least one step.
                if (syzInt3 > 0 && syzInt1 < 0 && syzInt2 < 0) {//------左下红右上绿----
                    DebugLog.logInfo(logTag, "---左下红右上绿---");

                    int minSyzInt = Math.min(syzInt2, syzInt1);
                    // For syzInt3=300 and minSyzInt=-100, a spacing of 50 gives totalDivi=2 and
                    // lineNum1=6. The labels are then 300, 250, ..., 0, -50, -100.
                    spacing = DecimalUtil.divideIntToFloat(Math.abs(minSyzInt) + Math.abs(syzInt3), 8, 1);
                    DebugLog.logInfo(logTag, "spacing:" + spacing);
                    int totalDivi = Math.round(Math.abs(minSyzInt) / spacing);

                    if (totalDivi == 8) {
                        totalDivi = 7;
                    }

                    if (totalDivi == 0) {
                        totalDivi = 1;
                    }

                    int lineNum1 = 8 - totalDivi;
                    spacing1 = DecimalUtil.divideIntToFloat(syzInt3, lineNum1, 1);
                    spacing2 = DecimalUtil.divideIntToFloat(Math.abs(minSyzInt), totalDivi, 1);
                    // The larger per-side spacing is used so that both the highest profit and the
                    // deepest loss fit inside the labelled range.
                    spacing = spacing2 >= spacing1 ? spacing2 : spacing1;
                    // This loop always adds lineNum1 + totalDivi + 1 = 9 labels.
                    for (int i = lineNum1; i >= -totalDivi; i--) {
                        data.profitLabels.add(new BigDecimal(i * spacing).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
                    }

                    data.stepFive = new BigDecimal((8 + 1 - totalDivi) * spacing).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                    // The loss shape runs from data.minX to x1 and the profit shape from x1 to
                    // data.maxX. They meet at (x1, 0).
                    data.leftPoints.add(new ChartPoint(data.minX, 0));
                    data.leftPoints.add(new ChartPoint(data.minX, syzInt1));
                    data.leftPoints.add(new ChartPoint(S1, syzInt2));
                    data.leftPoints.add(new ChartPoint(x1, 0));
                    data.leftPoints.add(new ChartPoint(data.minX, 0));
                    data.rightPoints.add(new ChartPoint(x1, 0));
                    data.rightPoints.add(new ChartPoint(S2, syzInt3));
                    data.rightPoints.add(new ChartPoint(data.maxX, syzInt3));
                    data.rightPoints.add(new ChartPoint(data.maxX, 0));
                    data.rightPoints.add(new ChartPoint(x1, 0));
                } else {
                    // Profit at both ends with a loss at S1, so both break-even prices are used.
                    // The profit polygon follows the zero line from decimals to centerValue, and
                    // the loss triangle sits between them.
                    if (syzInt3 > 0 && syzInt2 < 0 && syzInt1 > 0) {//-------红绿红---
                        DebugLog.logInfo(logTag, "---红- 绿 -红---");

                        spacing = DecimalUtil.divideIntToFloat(Math.abs(Math.max(syzInt3, syzInt1)) + Math.abs(syzInt2), 8, 1);
                        DebugLog.logInfo(logTag, "spacing:" + spacing);
                        int totalDivi = Math.round(Math.abs(syzInt2) / spacing);

                        if (totalDivi == 8) {
                            totalDivi = 7;
                        }

                        if (totalDivi == 0) {
                            totalDivi = 1;
                        }

                        int lineNum1 = 8 - totalDivi;
                        spacing1 = DecimalUtil.divideIntToFloat(Math.max(syzInt3, syzInt1), lineNum1, 1);
                        spacing2 = DecimalUtil.divideIntToFloat(Math.abs(syzInt2), totalDivi, 1);
                        spacing = spacing2 >= spacing1 ? spacing2 : spacing1;

                        for (int i = lineNum1; i >= -totalDivi; i--) {
                            data.profitLabels.add(new BigDecimal(i * spacing).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
                        }
                        data.stepFive = new BigDecimal((8 + 1 - totalDivi) * spacing).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                        data.rightPoints.add(new ChartPoint(data.minX, 0));
                        data.rightPoints.add(new ChartPoint(data.minX, syzInt1));
                        data.rightPoints.add(new ChartPoint(data.decimals, 0));
                        data.rightPoints.add(new ChartPoint(data.centerValue, 0));
                        data.rightPoints.add(new ChartPoint(S2, syzInt3));
                        data.rightPoints.add(new ChartPoint(data.maxX, syzInt3));
                        data.rightPoints.add(new ChartPoint(data.maxX, 0));
                        data.rightPoints.add(new ChartPoint(data.minX, 0));
                        data.leftPoints.add(new ChartPoint(data.decimals, 0));
                        data.leftPoints.add(new ChartPoint(S1, syzInt2));
                        data.leftPoints.add(new ChartPoint(data.centerValue, 0));
                        data.leftPoints.add(new ChartPoint(data.decimals, 0));
                    } else {
                        // Loss only at data.minX. The two shapes meet at x1.
                        if (syzInt2 > 0 && syzInt3 > 0 && syzInt1 < 0) {
                            DebugLog.logInfo(logTag, "---绿--红--红---");

                            spacing = DecimalUtil.divideIntToFloat(Math.abs(Math.max(syzInt2, syzInt3)) + Math.abs(syzInt1), 8, 1);
                            DebugLog.logInfo(logTag, "spacing:" + spacing);
                            int totalDivi = Math.round(Math.abs(syzInt1) / spacing);

                            if (totalDivi == 8) {
                                totalDivi = 7;
                            }

                            if (totalDivi == 0) {
                                totalDivi = 1;
                            }

                            spacing1 = DecimalUtil.divideIntToFloat(Math.abs(syzInt1), totalDivi, 1);
                            spacing2 = DecimalUtil.divideIntToFloat(Math.abs(Math.max(syzInt2, syzInt3)), (8 - totalDivi), 1);
                            spacing = spacing2 >= spacing1 ? spacing2 : spacing1;

                            for (int i = 8 - totalDivi; i >= -totalDivi; i--) {
                                data.profitLabels.add(new BigDecimal(i * spacing).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
                            }
                            data.stepFive = new BigDecimal((8 + 1 - totalDivi) * spacing).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                            data.rightPoints.add(new ChartPoint(x1, 0));
                            data.rightPoints.add(new ChartPoint(S1, syzInt2));
                            data.rightPoints.add(new ChartPoint(S2, syzInt3));
                            data.rightPoints.add(new ChartPoint(data.maxX, syzInt3));
                            data.rightPoints.add(new ChartPoint(data.maxX, 0));
                            data.rightPoints.add(new ChartPoint(x1, 0));
                            data.leftPoints.add(new ChartPoint(x1, 0));
                            data.leftPoints.add(new ChartPoint(data.minX, 0));
                            data.leftPoints.add(new ChartPoint(data.minX, syzInt1));
                            data.leftPoints.add(new ChartPoint(x1, 0));
                        } else {//-----绿绿红-----
                            DebugLog.logInfo(logTag, "---绿--绿--红---");
                            int minSyzInt = Math.min(syzInt2, syzInt3);
                            spacing = DecimalUtil.divideIntToFloat(Math.abs(minSyzInt) + Math.abs(syzInt1), 8, 1);
                            DebugLog.logInfo(logTag, "spacing:" + spacing);
                            int totalDivi = Math.round(Math.abs(minSyzInt) / spacing);

                            if (totalDivi == 8) {
                                totalDivi = 7;
                            }

                            if (totalDivi == 0) {
                                totalDivi = 1;
                            }

                            spacing1 = DecimalUtil.divideIntToFloat(syzInt1, (8 - totalDivi), 1);
                            spacing2 = DecimalUtil.divideIntToFloat(Math.abs(minSyzInt), totalDivi, 1);
                            spacing = spacing2 >= spacing1 ? spacing2 : spacing1;
                            for (int i = 8 - totalDivi; i >= -totalDivi; i--) {
                                data.profitLabels.add(new BigDecimal(i * spacing).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
                            }
                            data.stepFive = new BigDecimal((8 + 1 - totalDivi) * spacing).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                            data.leftPoints.add(new ChartPoint(data.maxX, 0));
                            data.leftPoints.add(new ChartPoint(data.maxX, syzInt3));
                            data.leftPoints.add(new ChartPoint(S2, syzInt3));
                            data.leftPoints.add(new ChartPoint(S1, syzInt2));
                            data.leftPoints.add(new ChartPoint(x1, 0));
                            data.leftPoints.add(new ChartPoint(data.maxX, 0));
                            data.rightPoints.add(new ChartPoint(x1, 0));
                            data.rightPoints.add(new ChartPoint(data.minX, 0));
                            data.rightPoints.add(new ChartPoint(data.minX, syzInt1));
                            data.rightPoints.add(new ChartPoint(x1, 0));
                        }
                    }
                }
            }
        }

        DebugLog.logInfo(logTag, " spacing1:" + spacing1 + " spacing2:" + spacing2);
        // For example, a spacing of 12.5 gives a stepTen of 125.
        data.stepTen = new BigDecimal(spacing * 10).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

        // These use the unreflected minX, x1 and maxX rather than the drawn extent. All are
        // formatted with the left stock's price decimals, and the header text comes last.
        data.priceAxisLabels.clear();//-----------股价数字---------
        data.priceAxisLabels.add(DecimalUtil.formatFloatScaled(minX, decimal1, decimal1));
        data.priceAxisLabels.add(DecimalUtil.formatFloatScaled(x1, decimal1, decimal1));
        data.priceAxisLabels.add(DecimalUtil.formatFloatScaled(maxX, decimal1, decimal1));
        data.priceAxisLabels.add("股价");

        // A value of 0 means that break-even point is absent, so its label is left as it was.
        if (data.centerValue != 0)
            data.centerLabel = DecimalUtil.formatFloatScaled(data.centerValue, decimal1, decimal1);
        if (data.decimals != 0)
            data.label = DecimalUtil.formatFloatScaled(data.decimals, decimal1, decimal1);

        // The view receives the same instance on every call, so a later run changes what it
        // already holds.
        view.setData(data);
    }
}
