package com.sellalia.utils;

/**
 * An amount typed as decimal text, shown in 万 or 亿 as StringUtils.formatCountCn shows it.
 */
public class AmountFormatter {

    public static String formatAmount(String amount) {
        // Non-numeric text throws NumberFormatException; null throws NullPointerException.
        return StringUtils.formatCountCn(Double.valueOf(amount));
    }
}
