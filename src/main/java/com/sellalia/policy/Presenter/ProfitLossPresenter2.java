/*
 * Builds the chart data for a two-leg profit and loss graph from the left and right stocks, the
 * two prices and the hand count that a PolicyDataListener supplies, and hands the result back to
 * that same listener. ProfitLossPresenter2 holds one ChartDataExtended, which refresh() clears,
 * refills and passes to view.setData at the end. refresh first picks a price range centred on a
 * pivot value. It then evaluates the profit at a few fixed prices and chooses one of four layouts
 * from the signs of those profits. From these it builds nine evenly stepped value labels, the
 * filled polygons and the price-axis labels.
 */
package com.sellalia.policy.Presenter;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.view.PolicyDataListener;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;

import java.math.BigDecimal;

public class ProfitLossPresenter2 {
    private static final String logTag = "k";

    /**
     * One instance is reused by every refresh: it is cleared at the start of each call and passed
     * to the view at the end.
     */
    private ChartDataExtended data;
    private PolicyDataListener view;
    /**
     * Each of the four layout branches of refresh sets this before it is read, so it only reflects
     * the latest call; it is true in the layouts whose value axis crosses zero.
     */
    private boolean hasYkph = false;

    public ProfitLossPresenter2(PolicyDataListener view) {
        this.view = view;
        data = new ChartDataExtended();
    }

    /**
     * Inputs are read fresh from the view on each call, so calling it again after the view's
     * stocks, prices or hand count change rebuilds everything.
     */
    public void refresh() {
        data.clear();
        StockInfo info1 = view.getLeftStock();
        StockInfo info2 = view.getRightStock();
        // If either stock is missing, the method returns after the data has been cleared and
        // without calling setData.
        if(info1 == null || info2 == null) return;
        int handNum = view.getHandNum();
        int jg1 = info1.zxj;
        int p1 = view.getLeftPrice();
        short unit1 = info1.VOLUNIT;
        int jg2 = info2.zxj;
        int p2 = view.getRightPrice();
        short unit2 = info2.VOLUNIT;
        int maxX,minX;
        // Each leg's multiplier is derived from its VOLUNIT and 10^priceTimes; y1 and y2 weight
        // the left and right legs in every profit formula below.
        float y1 = DecimalUtil.divideIntToFloatDouble(unit1, Math.pow(10, info1.priceTimes), info1.priceTimes);
        float y2 = DecimalUtil.divideIntToFloatDouble(unit2, Math.pow(10, info2.priceTimes), info2.priceTimes);
        DebugLog.logInfo(logTag, " UNIT1:"+info1.VOLUNIT+" UNIT2:"+info2.VOLUNIT);
        DebugLog.logInfo(logTag, "P1:"+p1+" P2:"+p2+" y1:"+y1+" y2:"+y2);
        int ykph;
        // Only the left stock's priceTimes is used to format the price-axis, centre and breakpoint
        // labels.
        int priceTimes=info1.priceTimes;
        if(unit1 != unit2){
            //中心点
            ykph = Math.round(p2 * y2 / y1 + (jg1 - p1));
            // centerValue solves (jg1 - x - p1)*y1 + p2*y2 = 0; for example jg1=120, p1=8, p2=3
            // with y1 equal to y2 give 115.
            data.centerValue = ykph;
            //断点
            ykph = Math.round(((jg1 - p1) * y1 - (jg2 - p2) * y2) / (y1 - y2));
            // decimals solves (jg1 - x - p1)*y1 = (jg2 - x - p2)*y2, the price where both weighted
            // terms cancel; ykph holds this value and stays the pivot unless a branch below
            // reassigns it.
            data.decimals = ykph;
            DebugLog.logInfo(logTag,"ykph:"+data.centerValue+"  ykph2:"+data.decimals);
            //只有一个最大盈亏点和一个断点时，为了保证等比例，求中心点时断点应该为盈亏点的2倍
            if(data.decimals<data.centerValue && data.centerValue<jg2) {//最小值+
                // Every branch picks maxX, minX and the pivot ykph so that ykph is the midpoint of
                // [minX, maxX]. Here the breakpoint stays the pivot and jg1 is mirrored across it;
                // for example decimals=90 and jg1=120 give minX=60.
                maxX = jg1;
                minX = data.decimals * 2 - maxX;
            }else if(data.decimals<data.centerValue && data.centerValue<jg1&&data.centerValue>jg2) {//最大值+
                // The pivot moves to the midpoint of the breakpoint and jg1, which become the
                // range ends.
                ykph=Math.round((data.decimals + jg1) / 2);
                maxX = jg1;
                minX = data.decimals;
            }else if(data.decimals>jg1&&data.centerValue>jg1) {//中心点最小值+
                maxX= jg1;
                // The pivot is the midpoint of jg1 and jg2, which bound the range.
                ykph = Math.round((maxX + jg2) / 2);
                minX = jg2;
            }else if(data.decimals > jg1&&data.centerValue <= jg1) {//中心点最大值+
                // centerValue becomes the pivot, and the farther of jg1 and jg2 is mirrored across
                // it.
                ykph = data.centerValue;
                //取中心点与盈亏点的最小差，作为比例点
                float object1=Math.abs(data.centerValue-jg1);
                float object2=Math.abs(data.centerValue-jg2);
                // Example: with center 115, jg1=120 and jg2=100, jg1 is nearer, so maxX = 230-100
                // = 130 and minX = 100, and 115 stays the midpoint.
                if(object1<=object2) {//最大值+
                    maxX = data.centerValue * 2 - jg2;
                    minX = jg2;
                }else {//+最小值
                    maxX= jg1;
                    minX = data.centerValue * 2 - jg1;
                }

            }else{                  //最大值
                // In the fallback the breakpoint stays the pivot, jg1 is the upper end and its
                // mirror across the breakpoint is the lower end.
                maxX = jg1;
                minX = data.decimals * 2 - jg1;
            }
        }else{
            // With equal units the unit factors are left out, so the zero of the left-only term is
            // jg1 - p1 + p2.
            data.centerValue = jg1 - p1 + p2;//中心点
            DebugLog.logInfo(logTag,"ykph:"+data.centerValue);
            ykph = data.centerValue;
            // A pivot at or above jg2 is kept. The farther of jg1 and jg2 is mirrored across it so
            // the pivot stays the midpoint of the range.
            if(ykph>=jg2){//一个最大值和一个盈亏点时，为了保证等比例，比例点求中心点时为盈亏点的2倍
                float object1=Math.abs(ykph-jg1);
                float object2=Math.abs(ykph-jg2);
                if(object1>object2) {//最大值
                    minX = ykph * 2 - jg1;
                    maxX= jg1;
                } else {//+最小值
                    maxX = ykph * 2 - jg2;
                    minX = jg2;
                }
            }else{      //最小值
                // Below jg2 the pivot becomes the midpoint of jg1 and jg2, which bound the range.
                ykph = Math.round((jg1 + jg2) / 2);//中心点
                minX = jg2;
                maxX= jg1;
            }
        }
        // Each end is stretched to twice its distance from the pivot: with ykph=100, maxX=120 and
        // minX=80 the axis runs from 60 to 140. The unstretched minX, maxX and ykph are still used
        // for the price labels and some polygon corners.
        data.maxX = maxX*2-ykph;
        data.minX = minX*2-ykph;
        DebugLog.logInfo(logTag,"maxX:"+data.maxX+" minX:"+data.minX);
        //盈亏数
        float profitAmount = (jg1 - jg2 - p1) * y1 + p2 * y2;
        profitAmount =profitAmount * handNum;
        float syzMin = ((jg1 - data.minX - p1) * y1 - (jg2 - data.minX - p2) * y2) * handNum;
        float syzJG = ((jg1 - p1) * y1 - (jg2 - p2) * y2) * handNum;
        float syzLMax = (p2 * y2 - p1 * y1) * handNum;
        // pointCount holds the rounded syzLMax, the flat value drawn at the high-price end from
        // jg1 or maxX out to data.maxX.
        data.profitAmount = Math.round(profitAmount);
        data.pointCount = Math.round(syzLMax);
        int syzMin2 = Math.round(syzMin);
        DebugLog.logInfo(logTag,"SyzMax:"+data.profitAmount+" syzMin:"+data.pointCount+" minX--Syz:"+syzMin2);
        // leftText shows the largest of the four profits with two decimals, or 0.00 when none is
        // positive; rightText below shows the smallest, or 0.00 when none is negative.
        float syzMaxs = Math.max(Math.max(Math.max(profitAmount, syzMin), syzLMax), syzJG);
        if(syzMaxs<=0){
            data.leftText = "0.00";
        }else {
            data.leftText = new BigDecimal(syzMaxs).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        }
        float syzMins = Math.min(Math.min(Math.min(profitAmount, syzMin), syzLMax), syzJG);
        if(syzMins>=0){
            data.rightText = "0.00";
        }else {
            data.rightText = new BigDecimal(syzMins).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        }

        // profitLabels always ends up as a header plus nine value labels from top to bottom. Each
        // branch adds either one exact extreme and eight stepped values, or nine stepped values.
        data.profitLabels.clear();
        data.profitLabels.add("损益值");
        float everyStep;
        // The layout is chosen from the signs of the rounded profits. The first layout has all of
        // them non-negative. The second has a positive low end and jg2 value but a negative
        // pointCount. The third has all three negative. The fourth covers every other mix.
        if (syzMin2 >= data.profitAmount && data.profitAmount > 0 && data.pointCount >= 0) {
            hasYkph = false;
            DebugLog.logInfo(logTag,"----------全为红-------------");
            data.profitLabels.add(String.valueOf( syzMin2));
            // Float division. For example, (90 + 10) / 8 = 12.5.
            everyStep = (Math.abs(syzMin2) + Math.abs(data.pointCount)) / 8f;//步长
            // The stepped labels run from seven steps down to zero, below the exact syzMin2 at the
            // top.
            for (int i = 7; i >= 0; i--) {
                data.profitLabels.add(new BigDecimal(i * everyStep).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
            }
            data.rightPoints.add( new ChartPoint( data.minX,syzMin2) );
            data.rightPoints.add( new ChartPoint( minX, data.profitAmount) );
            data.rightPoints.add( new ChartPoint( maxX,data.pointCount) );//left point
            data.rightPoints.add( new ChartPoint( data.maxX,data.pointCount) );
            data.rightPoints.add( new ChartPoint( data.maxX,0) );
            data.rightPoints.add( new ChartPoint( data.minX,0) );
            data.rightPoints.add( new ChartPoint( data.minX,syzMin2) );
            // In every layout stepFive lies one step above the top label's row: 9 steps here, (9 -
            // leftBlue) or (9 - leftGreen) steps where zero sits that many rows up, and a single
            // step when zero is the top label.
            data.stepFive = new BigDecimal(9 * everyStep).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();//第5个点
        } else if (syzMin2 >= data.profitAmount && data.profitAmount > 0 && data.pointCount < 0) {
            hasYkph = true;
            DebugLog.logInfo(logTag,"----------左红右绿-------------");
            int leftBlue,rightBlue;
            // The eight rows are shared between loss and gain in proportion to their sizes, then
            // clamped to 1..7 so each side keeps a row and no divisor below is zero. For example,
            // a loss of 30 and a gain of 90 with a per-row size of 15 give leftBlue 2 and
            // rightBlue 6.
            leftBlue = Math.round(Math.abs(data.pointCount) / DecimalUtil.divideIntToFloat(Math.abs(data.pointCount) + Math.abs(syzMin2), 8,1));
            if (leftBlue == 8) {
                leftBlue = 7;
            }
            if (leftBlue == 0) {
                leftBlue = 1;
            }
            rightBlue = 8 - leftBlue;
            // Each side needs a step that fits its extreme into its rows. The larger step is kept
            // so both fit, and labels run from rightBlue steps down to -leftBlue.
            everyStep = DecimalUtil.divideIntToFloat(syzMin2, rightBlue, 1);//右边正向步长
            float everyStep4 = DecimalUtil.divideIntToFloat(Math.abs(data.pointCount), leftBlue, 1);
            // 取较大的步长
            if (everyStep4 >= everyStep) {
                everyStep = everyStep4;
            }
            for (int i = rightBlue; i >= -leftBlue; i--) {
                data.profitLabels.add(new BigDecimal(i * everyStep).setScale(0, BigDecimal.ROUND_HALF_UP).toString() );
            }
            // The gain polygon reaches from the low end to centerValue, where the profit crosses
            // zero; the loss polygon in points runs from centerValue to the high end at
            // pointCount.
            data.rightPoints.add( new ChartPoint( data.minX,syzMin2) );
            data.rightPoints.add( new ChartPoint( jg2, data.profitAmount) );
            data.rightPoints.add( new ChartPoint( data.centerValue,0) );
            data.rightPoints.add( new ChartPoint( data.minX,0) );
            data.rightPoints.add( new ChartPoint( data.minX, data.profitAmount) );
            data.points.add( new ChartPoint( data.centerValue,0) );
            data.points.add( new ChartPoint( data.maxX,0) );
            data.points.add( new ChartPoint( data.maxX,data.pointCount) );
            data.points.add( new ChartPoint( jg1,data.pointCount) );//left point
            data.points.add( new ChartPoint( data.centerValue,0) );
            data.stepFive = new BigDecimal((9 - leftBlue) * everyStep).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();//第5个点
        } else if (data.profitAmount < 0 && data.pointCount < 0 && syzMin2 < 0) {
            hasYkph = false;
            DebugLog.logInfo(logTag,"----------全为绿-------------");
            everyStep = Math.abs(data.pointCount) / 8;//步长
            for (int i = 0; i >= -7; i--) {
                data.profitLabels.add( new BigDecimal(i * everyStep).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
            }
            // In this layout zero is the top label and the exact pointCount is the bottom one.
            data.profitLabels.add( String.valueOf(data.pointCount) );
            data.leftPoints.add( new ChartPoint( data.minX,0 ) );
            data.leftPoints.add( new ChartPoint( data.minX,syzMin2 ) );
            data.leftPoints.add( new ChartPoint( minX, data.profitAmount) );
            data.leftPoints.add( new ChartPoint( maxX,data.pointCount) );//left point
            data.leftPoints.add( new ChartPoint( data.maxX,data.pointCount) );
            data.leftPoints.add( new ChartPoint( data.maxX,0) );
            data.leftPoints.add( new ChartPoint( data.minX,0 ) );
            data.stepFive = new BigDecimal(everyStep).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();//第5个点
        } else {
            hasYkph = true;
            DebugLog.logInfo(logTag,"----------分3块-------------");
            int leftGreen,rightRed;
            float everyStep2;
            // If the profit is positive at the low end but negative at jg2, the rows are split
            // between |pointCount| and |syzMin2|. Otherwise they are split between |profitAmount|
            // and the lower of pointCount and syzMin2, with the same 1..7 clamp.
            if (syzMin2 > 0 && data.profitAmount < 0) {
                float everyStep0 = DecimalUtil.divideIntToFloat(Math.abs(data.pointCount) + Math.abs(syzMin2), 8,1);
                leftGreen = Math.round(Math.abs(data.pointCount) / everyStep0);
                if (leftGreen == 8) {
                    leftGreen = 7;
                }
                if (leftGreen == 0) {
                    leftGreen = 1;
                }
                rightRed = 8 - leftGreen;
                everyStep2 = DecimalUtil.divideIntToFloat(Math.abs(syzMin2), rightRed, 1);
                everyStep = DecimalUtil.divideIntToFloat(Math.abs(data.pointCount), leftGreen, 1);
            } else {
                int minSyz = data.pointCount;
                if (syzMin2 < minSyz) {
                    minSyz = syzMin2;
                }
                float everyStep0 = DecimalUtil.divideIntToFloat(Math.abs(data.profitAmount) + Math.abs(minSyz), 8,1);
                leftGreen = Math.round(Math.abs(minSyz) / everyStep0);
                if (leftGreen == 8) {
                    leftGreen = 7;
                }
                if (leftGreen == 0) {
                    leftGreen = 1;
                }
                rightRed = 8 - leftGreen;

                everyStep2 = DecimalUtil.divideIntToFloat(Math.abs(data.profitAmount), rightRed, 1);
                everyStep = DecimalUtil.divideIntToFloat(Math.abs(minSyz), leftGreen, 1);
            }
            // 取较大的步长
            if (!(everyStep >= everyStep2)) {
                // The negated test also replaces a NaN in everyStep, which a plain less-than
                // comparison would keep.
                everyStep = everyStep2;
            }
            for (int i = 8 - leftGreen; i >= -leftGreen; i--) {
                data.profitLabels.add( new BigDecimal(i * everyStep).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
            }
            data.stepFive = new BigDecimal((9 - leftGreen) * everyStep).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();//第5个点
            // A positive low end with a negative jg2 value gives one crossing at data.decimals and
            // two polygons. Otherwise three polygons meet at data.decimals and data.centerValue.
            if (data.profitAmount < 0 && syzMin2 > 0) {
                data.leftPoints.add( new ChartPoint( data.minX,0) );
                data.leftPoints.add( new ChartPoint( data.minX,syzMin2 ) );
                data.leftPoints.add( new ChartPoint( data.decimals,0 ) );
                data.leftPoints.add( new ChartPoint( data.minX,0) );
                data.rightPoints.add( new ChartPoint( data.decimals,0 ) );
                data.rightPoints.add( new ChartPoint( data.maxX,0) );
                data.rightPoints.add( new ChartPoint( data.maxX,data.pointCount) );
                data.rightPoints.add( new ChartPoint( jg1,data.pointCount) );//left point
                data.rightPoints.add( new ChartPoint( data.centerValue,data.profitAmount) );
                data.rightPoints.add( new ChartPoint( data.decimals,0 ) );
            } else {
                data.leftPoints.add( new ChartPoint( data.minX,syzMin2) );
                data.leftPoints.add( new ChartPoint( data.decimals,0 ) );
                data.leftPoints.add( new ChartPoint( data.minX,0 ) );
                data.leftPoints.add( new ChartPoint( data.minX,syzMin2) );
                data.rightPoints.add( new ChartPoint( data.decimals,0 ) );
                data.rightPoints.add( new ChartPoint( jg2, data.profitAmount) );
                data.rightPoints.add( new ChartPoint( data.centerValue,0 ) );
                data.rightPoints.add( new ChartPoint( data.decimals,0 ) );
                data.points.add( new ChartPoint( data.centerValue,0 ) );
                data.points.add( new ChartPoint( jg1, data.pointCount) );//left point
                data.points.add( new ChartPoint( data.maxX,data.pointCount) );
                data.points.add( new ChartPoint( data.maxX,0) );
                data.points.add( new ChartPoint( data.centerValue,0 ) );
            }
        }
        // stepTen is ten label steps, rounded half up.
        data.stepTen = new BigDecimal(everyStep * 10).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();//10个点
        // The price labels are the unstretched minX, the pivot and maxX, formatted with the left
        // stock's priceTimes, followed by the axis title.
        data.priceAxisLabels.clear();
        data.priceAxisLabels.add(DecimalUtil.formatFloatScaled( (float) minX, priceTimes, priceTimes));
        data.priceAxisLabels.add(DecimalUtil.formatFloatScaled( (float) ykph, priceTimes, priceTimes));
        data.priceAxisLabels.add(DecimalUtil.formatFloatScaled( (float) maxX, priceTimes, priceTimes));
        data.priceAxisLabels.add("股价");
        // The centre label is set only when centerValue lies above jg2 and profitAmount is
        // non-negative. The breakpoint label is set only when data.decimals lies strictly between
        // the stretched low end and jg1.
        if(hasYkph) {
            DebugLog.logInfo(logTag,"isHasYkph:"+hasYkph);
            //中心点的值
            if(data.centerValue>jg2&&data.profitAmount>=0)
                data.centerLabel = DecimalUtil.formatFloatScaled( (float) data.centerValue, priceTimes, priceTimes);
            //断点值
            if(data.decimals>data.minX&&data.decimals<jg1) {
                data.label = DecimalUtil.formatFloatScaled( (float) data.decimals, priceTimes, priceTimes);
            }
            DebugLog.logInfo(logTag,"YKPHText:"+data.centerLabel+" YKPHText2:"+data.label);
        }
        // The view receives the data only on this full path.
        view.setData(data);
    }
}
