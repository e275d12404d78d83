/*
 * Builds the data for a two-stock profit and loss chart. updateChart reads both stocks, the lot
 * count and two entry prices from the PolicyDataListener. From these it finds up to two break-even
 * prices, a price range centred on one point and three profit values. It then fills one reused
 * ChartDataExtended with axis labels, grid steps and profit and loss polygons, and hands it back
 * through view.setData. The view is both the input source and the output sink. A break-even value
 * of 0 means that point does not exist.
 */
package com.sellalia.policy.Presenter;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.view.PolicyDataListener;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;

import java.math.BigDecimal;

/**
 * Keeps one view and one model for its whole life; updateChart is the only entry point and does
 * nothing until both stocks are present.
 */
public class ProfitLossPresenter3 {
    private static final String TAG = "l";
    private PolicyDataListener view;
    /**
     * Created once in the constructor and rebuilt in place by every updateChart call, so the view
     * always receives the same object.
     */
    private ChartDataExtended model;

    public ProfitLossPresenter3(PolicyDataListener view) {
        this.view = view;
        model = new ChartDataExtended();
    }

    public void updateChart() {
        StockInfo stock1 = view.getLeftStock();
        StockInfo stock2 = view.getRightStock();

        // With either stock missing the method returns before touching the model or calling
        // setData, so the view keeps whatever it was last given.
        if (stock1 == null || stock2 == null) {
            return;
        }

        // Points are only appended further down, so any removal of the previous call's polygons
        // has to come from this clear().
        model.clear();
        int hand = view.getHandNum();//手数
        int entrustPrice1 = view.getLeftPrice();//价格1
        int v1 = stock1.zxj;
        short UNIT1 = stock1.VOLUNIT;
        int entrustPrice2 = view.getRightPrice();//价格2
        int v2 = stock2.zxj;
        short UNIT2 = stock2.VOLUNIT;

        // y1 and y2 are the per-lot multipliers taken from each stock's VOLUNIT and 10 to the
        // power of its priceTimes; every profit formula below weights prices by them.
        float y1 = DecimalUtil.divideIntToFloatDouble(UNIT1, Math.pow(10, stock1.priceTimes), stock1.priceTimes);//第一支股票的价值
        float y2 = DecimalUtil.divideIntToFloatDouble(UNIT2, Math.pow(10, stock2.priceTimes), stock2.priceTimes);//第二支股票的价值

        DebugLog.logInfo(TAG, " UNIT1:" + stock1.VOLUNIT + " UNIT2:" + stock2.VOLUNIT);
        DebugLog.logInfo(TAG, "C1:" + entrustPrice1 + " C2:" + entrustPrice2 + " y1:" + y1 + " y2:" + y2);

        // The first stock's priceTimes is used to format every price label at the end, including
        // those derived from the second stock's price.
        byte priceTimes = stock1.priceTimes;
        //获取盈亏平衡点1
        model.centerValue = Math.round(entrustPrice2 + v2 - (entrustPrice1 * y1) / y2);
        // Break-even 1 is kept only when it lies between v2 and v1 inclusive; otherwise it becomes
        // 0, the absent marker. Example: v1=110, v2=100, entrustPrice2=10, entrustPrice1=5, y1=y2
        // gives 100+10-5=105, which is kept.
        int ykph = model.centerValue;

        if (ykph < v2 || ykph > v1) {//如果超出范围 则不成立
            DebugLog.logInfo(TAG, "盈亏平衡点1不成立--->" + model.centerValue);
            model.centerValue = 0;
        }

        // Break-even 2 divides by y1 - y2, so it is only tried when the two VOLUNIT values differ;
        // a result below v1 is set to 0.
        if (UNIT1 != UNIT2) {//获取盈亏平衡点2
            model.decimals = Math.round(((entrustPrice1 + v1) * y1 - (entrustPrice2 + v2) * y2) / (y1 - y2));
            //如果超出范围 则不成立
            if (model.decimals < v1) {
                DebugLog.logInfo(TAG, "盈亏平衡点2不成立--->" + model.decimals);
                model.decimals = 0;
            }
        }


        DebugLog.logInfo(TAG, "ykph:" + model.centerValue + "  ykph2:" + model.decimals);
        int centerValue;
        int defaultMaxDisplayPrice;
        int defaultMinDisplayPrice;
        // Picks the chart centre and the default display range according to which break-even
        // points survived.
        if (model.centerValue != 0 && model.decimals != 0) {//如果结果1和结果2 都能成立
            // The sum is halved with integer division before Math.round sees it, so 101 + 110
            // gives 105, not 106.
            centerValue = Math.round((v2 + model.decimals) / 2);//结果1和结果2
            defaultMaxDisplayPrice = model.decimals;//默认显示的最大值
            defaultMinDisplayPrice = v2;//默认显示的最小值
        } else if (model.centerValue != 0) {
            // The range is mirrored around the break-even using whichever current price lies
            // farther away. Example: centre 105, v1=110, v2=102 gives x=5 > y=3, so max=110 and
            // min=2*105-110=100.
            centerValue = ykph;
            int x = Math.abs(centerValue - v1);
            int y = Math.abs(centerValue - v2);
            if (x > y) {
                defaultMaxDisplayPrice = v1;
                defaultMinDisplayPrice = centerValue * 2 - v1;
            } else {
                defaultMaxDisplayPrice = centerValue * 2 - v2;
                defaultMinDisplayPrice = v2;
            }
        } else if (model.decimals != 0) {
            // Only break-even 2 exists: it becomes the centre, and the range runs from v2 to its
            // mirror image above the centre.
            centerValue = model.decimals;
            model.minX = v2 * 2 - model.decimals;
            defaultMaxDisplayPrice = model.decimals * 2 - v2;
            defaultMinDisplayPrice = v2;
        } else {
            // No break-even exists, so the range is simply v2 to v1, centred at their truncated
            // midpoint.
            centerValue = Math.round((v2 + v1) / 2);
            defaultMaxDisplayPrice = v1;
            defaultMinDisplayPrice = v2;
        }

        // Pushes each edge out by its distance from the centre. Example: centre 105, max 110, min
        // 100 gives maxX=115 and minX=95.
        model.maxX = defaultMaxDisplayPrice * 2 - centerValue;
        model.minX = defaultMinDisplayPrice * 2 - centerValue;

        DebugLog.logInfo(TAG, "maxX:" + model.maxX + " minX:" + model.minX);

        //计算盈利
        float P1 = ((v2 - v1 + entrustPrice2) * y2 - (entrustPrice1 * y1)) * hand;
        // P1 is the profit at price v1, P2 is the flat profit left of v2, and P3 is the profit at
        // the right edge maxX; each is multiplied by the lot count.
        float P2 = (entrustPrice2 * y2 - (entrustPrice1 * y1)) * hand;
        float P3 = ((model.maxX - v1 - entrustPrice1) * y1 + (v2 + entrustPrice2 - model.maxX) * y2) * hand;
        // Go by the formulas, not the names: SyzMax is the value at maxX (P3), syzMin the value at
        // v1 (P1) and MinX the flat left value (P2).
        int SyzMax = Math.round(P3);
        int syzMin = Math.round(P1);
        int MinX = Math.round(P2);

        DebugLog.logInfo(TAG, "SyzMax:" + model.profitAmount + " syzMin:" + model.pointCount + " MaxX--Syz:" + SyzMax);
        // leftText shows the largest of the three profits to two decimals, with half-up rounding,
        // or "0.00" when none is positive.
        float syzoverMax = Math.max(Math.max(P2, P1), P3);

        if (syzoverMax <= 0) {
            model.leftText = "0.00";
        } else {
            model.leftText = new BigDecimal(syzoverMax).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        }

        // rightText shows the most negative profit, or "0.00" when none is below zero.
        float syzoverMin = Math.min(Math.min(P2, P1), P3);

        if (syzoverMin >= 0) {
            model.rightText = "0.00";
        } else {
            model.rightText = new BigDecimal(syzoverMin).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        }

        // When the profit at v1 equals the profit at maxX, break-even 2 is dropped. With no
        // break-even 1 left, the layout falls back to the v2..v1 midpoint. P1..P3 are not
        // recomputed for the new maxX.
        if (syzMin == SyzMax && model.decimals != 0 && model.centerValue == 0) {
            centerValue = Math.round((v2 + v1) / 2);
            model.maxX = v1 * 2 - centerValue;
            model.minX = v2 * 2 - centerValue;
            model.decimals = 0;
            DebugLog.logInfo(TAG, "不显示盈亏平衡点2");
            defaultMaxDisplayPrice = v1;
            defaultMinDisplayPrice = v2;
        }
        // This block cannot follow the one above, because that block already set decimals to 0.
        // Here break-even 1 survives, so the mirrored layout around it is rebuilt and break-even 2
        // is removed.
        if (syzMin == SyzMax && model.decimals != 0 && model.centerValue != 0) {
            centerValue = model.centerValue;

            int x2 = Math.abs(centerValue - v1);
            int y3 = Math.abs(centerValue - v2);
            if (x2 > y3) {
                defaultMaxDisplayPrice = v1;
                defaultMinDisplayPrice = centerValue * 2 - v1;
            } else {
                defaultMaxDisplayPrice = centerValue * 2 - v2;
                defaultMinDisplayPrice = v2;
            }
            model.maxX = defaultMaxDisplayPrice * 2 - centerValue;
            model.minX = defaultMinDisplayPrice * 2 - centerValue;
            model.decimals = 0;
            DebugLog.logInfo(TAG, "不显示盈亏平衡点2");
        }

        // The header label comes first; the numeric grid labels follow from top to bottom.
        model.profitLabels.clear();
        model.profitLabels.add("损益值");

        // spacing1 and spacing2 are assigned on every branch, including the all-one-sign ones, so
        // the log after the branches compiles.
        float spacing = 0, spacing1, spacing2;//每格的跨度
        // Branches on the signs of the three profits. The outer else means all are positive. The
        // inner else means all are negative. Mixed or zero values take one of the four named
        // patterns, with the last acting as the catch-all.
        if (SyzMax <= 0 || syzMin <= 0 || MinX <= 0) {
            if (SyzMax >= 0 || syzMin >= 0 || MinX >= 0) {
                // Eight grid steps are shared between the positive side (MinX) and the negative
                // side (the lower of syzMin and SyzMax). Example: MinX=300 and a negative of -100
                // give spacing 50, last=2, six steps up and two down.
                if (MinX > 0 && syzMin < 0 && SyzMax < 0) {//左红右绿
                    DebugLog.logInfo(TAG, "---左红右绿---");
                    int maxSpacing = Math.min(syzMin, SyzMax);
                    spacing = DecimalUtil.divideIntToFloat(Math.abs(maxSpacing) + Math.abs(MinX), 8, 1);
                    DebugLog.logInfo(TAG, "spacing:" + spacing);
                    float temp = Math.abs(maxSpacing) / spacing;
                    int last = Math.round(temp);
                    // last, the number of steps below zero, is kept within 1..7 so that both the
                    // positive and the negative side always get at least one step.
                    if (last == 8) {
                        last = 7;
                    }
                    if (last == 0) {
                        last = 1;
                    }
                    float temp1 = 8 - last;
                    spacing1 = DecimalUtil.divideIntToFloat(MinX, (int) temp1, 1);
                    spacing2 = DecimalUtil.divideIntToFloat(Math.abs(maxSpacing), last, 1);
                    // Taking the larger per-step size ensures both the positive and the negative
                    // extreme fit inside the eight steps.
                    if (spacing2 >= spacing1) {
                        spacing = spacing2;
                    } else {
                        spacing = spacing1;
                    }
                    // Writes nine labels, from (8-last)*spacing down to -last*spacing; with the
                    // example above that is 300, 250, ... 0, -50, -100.
                    for (int i = (int) temp1; i >= -last; i--) {
                        float temp3 = i * spacing;
                        BigDecimal bg3 = new BigDecimal(temp3);
                        model.profitLabels.add(bg3.setScale(0, BigDecimal.ROUND_HALF_UP).toString());
                    }
                    BigDecimal bg1_temp = new BigDecimal((9 - last) * spacing);
                    // stepFive is (9 - last) steps of spacing, rounded half-up; the example gives
                    // 7*50=350.
                    model.stepFive = bg1_temp.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

                    // In each named pattern, rightPoints collects the closed polygons of the
                    // positive (red) areas and leftPoints those of the negative (green) areas;
                    // each list repeats its first point to close the shape.
                    model.rightPoints.add(new ChartPoint(model.minX, 0));
                    model.rightPoints.add(new ChartPoint(model.minX, MinX));
                    model.rightPoints.add(new ChartPoint(v2, MinX));
                    model.rightPoints.add(new ChartPoint(centerValue, 0));
                    model.rightPoints.add(new ChartPoint(model.minX, 0));

                    model.leftPoints.add(new ChartPoint(centerValue, 0));
                    model.leftPoints.add(new ChartPoint(v1, syzMin));
                    model.leftPoints.add(new ChartPoint(model.maxX, SyzMax));
                    model.leftPoints.add(new ChartPoint(model.maxX, 0));
                    model.leftPoints.add(new ChartPoint(centerValue, 0));
                } else if (MinX > 0 && syzMin < 0 && SyzMax > 0) {//红绿红
                    DebugLog.logInfo(TAG, "---红- 绿 -红---");
                    // The positive peak is the larger of MinX and SyzMax and the loss side is
                    // syzMin, but the step size for the upper part is computed from MinX alone.
                    int P13 = Math.max(MinX, SyzMax);
                    int P15 = Math.abs(syzMin) + Math.abs(P13);
                    spacing = DecimalUtil.divideIntToFloat(P15, 8, 1);
                    DebugLog.logInfo(TAG, "spacing:" + spacing);
                    float temp = Math.abs(syzMin) / spacing;
                    int last = Math.round(temp);
                    if (last == 8) {
                        last = 7;
                    }
                    if (last == 0) {
                        last = 1;
                    }
                    float temp1 = 8 - last;
                    spacing1 = DecimalUtil.divideIntToFloat(MinX, (int) temp1, 1);
                    spacing2 = DecimalUtil.divideIntToFloat(Math.abs(syzMin), last, 1);
                    if (spacing2 >= spacing1) {
                        spacing = spacing2;
                    } else {
                        spacing = spacing1;
                    }
                    for (int i = (int) temp1; i >= -last; i--) {
                        float temp3 = i * spacing;
                        BigDecimal bg3 = new BigDecimal(temp3);
                        model.profitLabels.add(bg3.setScale(0, BigDecimal.ROUND_HALF_UP).toString());
                    }
                    BigDecimal bg1_temp = new BigDecimal((9 - last) * spacing);
                    model.stepFive = bg1_temp.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

                    model.rightPoints.add(new ChartPoint(model.minX, 0));
                    model.rightPoints.add(new ChartPoint(model.minX, MinX));
                    model.rightPoints.add(new ChartPoint(v2, MinX));
                    // The positive polygon runs down to break-even 1, jumps along zero to
                    // break-even 2 and rises to maxX, using the model fields, which may be 0 when
                    // a point was dropped.
                    model.rightPoints.add(new ChartPoint(model.centerValue, 0));
                    model.rightPoints.add(new ChartPoint(model.decimals, 0));
                    model.rightPoints.add(new ChartPoint(model.maxX, SyzMax));
                    model.rightPoints.add(new ChartPoint(model.maxX, 0));
                    model.rightPoints.add(new ChartPoint(model.minX, 0));

                    model.leftPoints.add(new ChartPoint(model.centerValue, 0));
                    model.leftPoints.add(new ChartPoint(v1, syzMin));
                    model.leftPoints.add(new ChartPoint(model.decimals, 0));
                    model.leftPoints.add(new ChartPoint(model.centerValue, 0));
                } else if (syzMin > 0 && MinX > 0 && SyzMax < 0) {//红-红-绿
                    DebugLog.logInfo(TAG, "---红--红--绿---");
                    // Two positive values on the left and a loss at maxX; P13 is the larger
                    // positive value and sets the upper span.
                    int P13 = Math.max(syzMin, MinX);
                    int P15 = Math.abs(P13) + Math.abs(SyzMax);
                    spacing = DecimalUtil.divideIntToFloat(P15, 8, 1);
                    DebugLog.logInfo(TAG, "spacing:" + spacing);
                    float temp = Math.abs(SyzMax) / spacing;
                    int last = Math.round(temp);
                    if (last == 8) {
                        last = 7;
                    }
                    if (last == 0) {
                        last = 1;
                    }
                    float temp1 = 8 - last;
                    // Here the positive side is taken from P13 and the negative side from SyzMax.
                    spacing1 = DecimalUtil.divideIntToFloat(P13, (int) temp1, 1);
                    spacing2 = DecimalUtil.divideIntToFloat(Math.abs(SyzMax), last, 1);
                    if (spacing2 >= spacing1) {
                        spacing = spacing2;
                    } else {
                        spacing = spacing1;
                    }
                    for (int i = (int) temp1; i >= -last; i--) {
                        float temp3 = i * spacing;
                        BigDecimal bg3 = new BigDecimal(temp3);
                        model.profitLabels.add(bg3.setScale(0, BigDecimal.ROUND_HALF_UP).toString());
                    }
                    BigDecimal bg1_temp = new BigDecimal((9 - last) * spacing);
                    model.stepFive = bg1_temp.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

                    model.rightPoints.add(new ChartPoint(model.minX, 0));
                    model.rightPoints.add(new ChartPoint(model.minX, MinX));
                    model.rightPoints.add(new ChartPoint(v2, MinX));
                    model.rightPoints.add(new ChartPoint(v1, syzMin));
                    model.rightPoints.add(new ChartPoint(centerValue, 0));
                    model.rightPoints.add(new ChartPoint(model.minX, 0));

                    model.leftPoints.add(new ChartPoint(centerValue, 0));
                    model.leftPoints.add(new ChartPoint(model.maxX, 0));
                    model.leftPoints.add(new ChartPoint(model.maxX, SyzMax));
                    model.leftPoints.add(new ChartPoint(centerValue, 0));
                } else {
                    // Catch-all for the remaining mixed-sign cases, including zeros. The lower of
                    // syzMin and MinX forms the negative side, and SyzMax alone sizes the upper
                    // steps.
                    DebugLog.logInfo(TAG, "---绿--绿--红---");
                    int temp = Math.min(syzMin, MinX);
                    int P15 = Math.abs(temp) + Math.abs(SyzMax);
                    spacing = DecimalUtil.divideIntToFloat(P15, 8, 1);
                    DebugLog.logInfo(TAG, "spacing:" + spacing);
                    float dd = Math.abs(temp) / spacing;
                    int last = Math.round(dd);
                    if (last == 8) {
                        last = 7;
                    }
                    if (last == 0) {
                        last = 1;
                    }
                    float temp1 = 8 - last;
                    spacing1 = DecimalUtil.divideIntToFloat(SyzMax, (int) temp1, 1);
                    spacing2 = DecimalUtil.divideIntToFloat(Math.abs(temp), last, 1);
                    if (spacing2 >= spacing1) {
                        spacing = spacing2;
                    } else {
                        spacing = spacing1;
                    }
                    for (int i = (int) temp1; i >= -last; i--) {
                        float temp3 = i * spacing;
                        BigDecimal bg3 = new BigDecimal(temp3);
                        model.profitLabels.add(bg3.setScale(0, BigDecimal.ROUND_HALF_UP).toString());
                    }
                    BigDecimal bg1_temp = new BigDecimal((9 - last) * spacing);
                    model.stepFive = bg1_temp.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

                    // Here the left-hand area through v1 goes to leftPoints and the triangle to
                    // maxX goes to rightPoints, the reverse of the previous pattern.
                    model.leftPoints.add(new ChartPoint(model.minX, 0));
                    model.leftPoints.add(new ChartPoint(model.minX, MinX));
                    model.leftPoints.add(new ChartPoint(v2, MinX));
                    model.leftPoints.add(new ChartPoint(v1, syzMin));
                    model.leftPoints.add(new ChartPoint(centerValue, 0));
                    model.leftPoints.add(new ChartPoint(model.minX, 0));

                    model.rightPoints.add(new ChartPoint(centerValue, 0));
                    model.rightPoints.add(new ChartPoint(model.maxX, 0));
                    model.rightPoints.add(new ChartPoint(model.maxX, SyzMax));
                    model.rightPoints.add(new ChartPoint(centerValue, 0));
                }
            } else {//左右都为绿
                // Every profit is negative: labels run from 0 down in eight steps, and the most
                // negative value itself is the last label.
                DebugLog.logInfo(TAG, "---全为绿---");
                int temp = Math.min(SyzMax, syzMin);
                int temp2 = Math.min(temp, MinX);
                // The division is integer division before abs, so -100/8 gives 12, not 12.5.
                int P15 = Math.abs(temp2 / 8);
                spacing = P15;
                DebugLog.logInfo(TAG, "spacing:" + spacing);
                for (int i = 0; i >= -7; i--) {
                    int temp4 = (int) (i * spacing);
                    BigDecimal bg4 = new BigDecimal(temp4);
                    model.profitLabels.add(bg4.setScale(0, BigDecimal.ROUND_HALF_UP).toString());
                }
                model.profitLabels.add(String.valueOf(temp2));
                BigDecimal bg1_temp = new BigDecimal(spacing);
                // stepFive here is just one step of spacing, unlike the (9 - last) steps used in
                // the mixed patterns.
                model.stepFive = bg1_temp.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

                // A single loss polygon covers the whole range from minX to maxX.
                model.leftPoints.add(new ChartPoint(model.minX, 0));
                model.leftPoints.add(new ChartPoint(model.minX, MinX));
                model.leftPoints.add(new ChartPoint(v2, MinX));
                model.leftPoints.add(new ChartPoint(v1, syzMin));
                model.leftPoints.add(new ChartPoint(model.maxX, SyzMax));
                model.leftPoints.add(new ChartPoint(model.maxX, 0));
                model.leftPoints.add(new ChartPoint(model.minX, 0));
                spacing1 = 0;
                spacing2 = 0;
            }
        } else {//左右都为红
            DebugLog.logInfo(TAG, "---全红---");
            // Every profit is positive: the largest value is the top label, then eight evenly
            // spaced labels from 7*spacing down to 0.
            int temp = Math.max(SyzMax, syzMin);
            int temp2 = Math.max(temp, MinX);
            model.profitLabels.add(String.valueOf(temp2));
            // Float division. For example, 100 / 8 gives spacing 12.5.
            spacing = temp2 / 8f;
            DebugLog.logInfo(TAG, "spacing:" + spacing);
            for (int i = 7; i >= 0; i--) {
                float temp4 = i * spacing;
                BigDecimal bg4 = new BigDecimal(temp4);
                model.profitLabels.add(bg4.setScale(0, BigDecimal.ROUND_HALF_UP).toString());
            }
            // stepFive is nine steps, rounded half-up; with a top value of 100 that is
            // 9*12.5=112.5, which becomes 113.
            BigDecimal bg1_temp = new BigDecimal(9 * spacing);
            model.stepFive = bg1_temp.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

            // A single profit polygon covers the whole range from minX to maxX.
            model.rightPoints.add(new ChartPoint(model.minX, 0));
            model.rightPoints.add(new ChartPoint(model.minX, MinX));
            model.rightPoints.add(new ChartPoint(v2, MinX));
            model.rightPoints.add(new ChartPoint(v1, syzMin));
            model.rightPoints.add(new ChartPoint(model.maxX, SyzMax));
            model.rightPoints.add(new ChartPoint(model.maxX, 0));
            model.rightPoints.add(new ChartPoint(model.minX, 0));
            spacing1 = 0;
            spacing2 = 0;
        }

        DebugLog.logInfo(TAG, " spacing1:" + spacing1 + " spacing2:" + spacing2);

        // stepTen is ten steps of whichever spacing the chosen branch produced, rounded half-up.
        BigDecimal bg4_temp = new BigDecimal(spacing * (float) 10);
        model.stepTen = bg4_temp.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

        model.priceAxisLabels.clear();
        // The price axis gets three ticks: the default minimum, the centre and the default
        // maximum, followed by the axis title.
        model.priceAxisLabels.add(DecimalUtil.formatFloatScaled((float) defaultMinDisplayPrice, priceTimes, priceTimes));
        model.priceAxisLabels.add(DecimalUtil.formatFloatScaled((float) centerValue, priceTimes, priceTimes));
        model.priceAxisLabels.add(DecimalUtil.formatFloatScaled((float) defaultMaxDisplayPrice, priceTimes, priceTimes));
        model.priceAxisLabels.add("股价");

        // Break-even labels are written only for points that survived, since 0 marks an absent
        // point.
        if (model.centerValue != 0) {
            model.centerLabel = DecimalUtil.formatFloatScaled((float) model.centerValue, priceTimes, priceTimes);
        }
        if (model.decimals != 0) {
            model.label = DecimalUtil.formatFloatScaled((float) model.decimals, priceTimes, priceTimes);
        }

        // Hands the rebuilt model to the view; this is the only output of the method.
        view.setData(model);
    }

}
