package com.sellalia.utils;

import com.sellalia.common.bean.KLineInfo;
import com.sellalia.common.bean.KLineMA;

import java.util.ArrayList;
import java.util.List;

/**
 * Moving averages for the candle chart. Prices stay in the chart's scaled integer units.
 */
public class KLineMath {

    /**
     * The period-day average of the close for the bars startPos to startPos + showCount - 1. A
     * bar with fewer than period bars up to it gets no line (isShow false).
     */
    public static List<KLineMA> calculateMA(List<KLineInfo> kLines, int period, int startPos, int showCount) {
        List<KLineMA> values = new ArrayList<>();
        // startPos is clamped to 0 and the end to the list size, so out-of-range windows shrink
        // rather than throw.
        int end = Math.min(startPos + showCount, kLines.size());
        for (int i = Math.max(startPos, 0); i < end; i++) {
            KLineMA ma = new KLineMA();
            // With period 5, bars 0 to 3 get an empty entry, and bar 4 averages bars 0 to 4.
            if (period > 0 && i >= period - 1) {
                // A long sum keeps period closes from overflowing an int.
                long sum = 0;
                for (int k = i - period + 1; k <= i; k++) {
                    sum += kLines.get(k).close;
                }
                ma.MA = (int) Math.round(sum / (double) period);
                ma.isShow = true;
            }
            values.add(ma);
        }
        return values;
    }

    /**
     * Exponential average in place over the first count values: EMA = (2 * X + (N - 1) * EMA') /
     * (N + 1), starting from the first value, each result rounded to whole units of the price
     * (priceDigits decimals of the real price).
     */
    public static void calculateEma(float[] values, int count, int period, int priceDigits) {
        for (int i = 1; i < count; i++) {
            // Example with period 12: X 1300 and EMA' 1200 give 15800 / 13 = 1215.38, stored as
            // 1215.
            values[i] = Math.round((2 * values[i] + (period - 1) * values[i - 1]) / (period + 1));
        }
    }

    /**
     * The same exponential average without rounding, for the MACD signal line (DEA) over DIF.
     */
    public static void calculateSignalEma(float[] values, int count, int period) {
        for (int i = 1; i < count; i++) {
            values[i] = (2 * values[i] + (period - 1) * values[i - 1]) / (period + 1);
        }
    }

    /**
     * Smoothed average in place: SMA = (M * X + (N - M) * SMA') / N, starting from the first
     * value, rounded to the nearest whole number.
     */
    public static void calculateSma(long[] values, int count, int period, int weight) {
        for (int i = 1; i < count; i++) {
            // Adding period / 2 before the integer division rounds to nearest for non-negative
            // sums; e.g. N 3, M 1, X 10 and SMA' 20 give 51 / 3 = 17.
            values[i] = (weight * values[i] + (period - weight) * values[i - 1] + period / 2) / period;
        }
    }
}
