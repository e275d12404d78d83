/*
 * Static helpers fall into three groups: scaled numbers turned into text or floats through
 * BigDecimal, integer divisions rounded with Math.round, and arithmetic on decimal texts that
 * BigDecimal parses. The formatting names from formatPrice to formatLongScaled all delegate to
 * formatFloatScaled and give the same text.
 */
package com.sellalia.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Decimal arithmetic for quotes and orders. Prices travel as scaled integers: the real price is
 * the integer divided by 10^priceTimes. Rounding is half up throughout.
 */
public class DecimalUtil {

    /**
     * value / 10^scale with the given number of decimals, e.g. (12345, 3, 2) gives "12.35".
     */
    public static String formatFloatScaled(double value, int scale, int decimals) {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 stays 0.1 instead of its binary
        // expansion, and movePointLeft shifts the point exactly before the single rounding step.
        return BigDecimal.valueOf(value).movePointLeft(scale)
                .setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }

    public static String formatPrice(double value, int scale, int decimals) {
        return formatFloatScaled(value, scale, decimals);
    }

    public static String format(double value, int scale, int decimals) {
        return formatFloatScaled(value, scale, decimals);
    }

    public static String formatLongScaled(double value, int scale, int decimals) {
        return formatFloatScaled(value, scale, decimals);
    }

    /**
     * Same as formatFloatScaled but returned as a double, e.g. (12345, 2, 1) gives 123.45, rounded
     * to 123.5.
     */
    public static double scaleToDouble(int value, int scale, int decimals) {
        return BigDecimal.valueOf(value).movePointLeft(scale)
                .setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    public static float divideLongToFloat(long value, int scale, int decimals) {
        return BigDecimal.valueOf(value).movePointLeft(scale)
                .setScale(decimals, RoundingMode.HALF_UP).floatValue();
    }

    /**
     * A price typed as text back to its scaled integer, e.g. (1.235f, 3) gives 1235.
     */
    public static int scaleToInt(float value, int scale) {
        // Float.toString keeps the short typed form; new BigDecimal(float) would carry the float's
        // binary error into the rounding. A result past int range keeps only its low 32 bits.
        return new BigDecimal(Float.toString(value)).movePointRight(scale)
                .setScale(0, RoundingMode.HALF_UP).intValue();
    }

    public static float divideIntToFloat(int dividend, int divisor, int decimals) {
        // A zero divisor throws ArithmeticException; e.g. (7, 3, 2) gives 2.33.
        return BigDecimal.valueOf(dividend)
                .divide(BigDecimal.valueOf(divisor), decimals, RoundingMode.HALF_UP).floatValue();
    }

    public static float divideIntToFloatDouble(int dividend, double divisor, int decimals) {
        return BigDecimal.valueOf(dividend)
                .divide(BigDecimal.valueOf(divisor), decimals, RoundingMode.HALF_UP).floatValue();
    }

    public static int divideLongRoundDouble(long dividend, double divisor) {
        // Math.round takes halves toward positive infinity: (7, 2.0) gives 4, and (-7, 2.0) gives
        // -3.
        return (int) Math.round(dividend / divisor);
    }

    public static long divideLongRound(long dividend, int divisor) {
        return Math.round(dividend / (double) divisor);
    }

    public static int divideIntRound(int dividend, int divisor) {
        return (int) Math.round(dividend / (double) divisor);
    }

    public static int divideIntByFloat(int dividend, float divisor) {
        return Math.round(dividend / divisor);
    }

    public static String divideIntToString(int dividend, int divisor) {
        return String.valueOf(divideIntRound(dividend, divisor));
    }

    public static int divideInts(int dividend, int divisor) {
        // Integer division truncates toward zero, e.g. 7 / 2 gives 3 and -7 / 2 gives -3; a zero
        // divisor throws.
        return dividend / divisor;
    }

    public static int addInts(int first, int second) {
        // Overflow wraps around as int arithmetic does.
        return first + second;
    }

    public static int subtractInts(int first, int second) {
        return first - second;
    }

    public static String multiplyFormatted(String first, String second, int decimals) {
        // Texts BigDecimal cannot parse throw NumberFormatException; e.g. ("1.25", "3", 1) gives
        // 3.75, rounded to "3.8".
        return new BigDecimal(first).multiply(new BigDecimal(second))
                .setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }

    public static String multiply(String first, String second, int decimals) {
        return multiplyFormatted(first, second, decimals);
    }

    public static String divideStringsFormatted(String dividend, String divisor, int decimals) {
        return new BigDecimal(dividend).divide(new BigDecimal(divisor), decimals, RoundingMode.HALF_UP)
                .toPlainString();
    }

    public static String divide(String dividend, String divisor, int decimals) {
        return divideStringsFormatted(dividend, divisor, decimals);
    }

    public static String addStrings(String first, String second, int decimals) {
        return new BigDecimal(first).add(new BigDecimal(second))
                .setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }

    public static String subtractStrings(String first, String second) {
        // No rescaling is done, so the result keeps the larger scale, e.g. "1.20" and "0.2" give
        // "1.00".
        return new BigDecimal(first).subtract(new BigDecimal(second)).toPlainString();
    }

    /**
     * The sum of two decimal texts without its fraction, e.g. "12.80" and "3.50" give 16.
     */
    public static int addStringsToInt(String first, String second) {
        // intValue truncates toward zero, so "-1.5" and "0" give -1.
        return new BigDecimal(first).add(new BigDecimal(second)).intValue();
    }

    public static String average(String first, String second) {
        // Halving always ends in a finite decimal, so the divide without a scale cannot throw;
        // e.g. "1" and "2" give "1.5".
        return new BigDecimal(first).add(new BigDecimal(second)).divide(BigDecimal.valueOf(2))
                .toPlainString();
    }

    /**
     * The smaller of two decimal texts, returned as written.
     */
    public static String minString(String first, String second) {
        // Equal values return the first text, so "1.0" and "1" give "1.0".
        return new BigDecimal(first).compareTo(new BigDecimal(second)) <= 0 ? first : second;
    }

    public static String maxString(String first, String second) {
        return new BigDecimal(first).compareTo(new BigDecimal(second)) >= 0 ? first : second;
    }

    /**
     * Drops the fraction of a decimal text, e.g. "3.00" gives "3".
     */
    public static String stripDecimal(String number) {
        // Cuts without rounding, so "3.99" gives "3".
        int point = number.indexOf('.');
        return point < 0 ? number : number.substring(0, point);
    }

    /**
     * One price step up: price + 10^-priceTimes, e.g. ("0.123", 3) gives "0.124".
     */
    public static String addScaled(String price, int priceTimes) {
        return new BigDecimal(price).add(BigDecimal.ONE.movePointLeft(priceTimes))
                .setScale(priceTimes, RoundingMode.HALF_UP).toPlainString();
    }

    public static String subtractScaled(String price, int priceTimes) {
        // One price step down, padded to priceTimes decimals, e.g. ("1", 2) gives "0.99".
        return new BigDecimal(price).subtract(BigDecimal.ONE.movePointLeft(priceTimes))
                .setScale(priceTimes, RoundingMode.HALF_UP).toPlainString();
    }
}
