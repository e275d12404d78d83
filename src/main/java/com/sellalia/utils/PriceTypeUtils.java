package com.sellalia.utils;

/**
 * Price-type codes of a stock order (StockWTJGType.value): "-01" limit price, "-02" the
 * after-hours fixed price, and the market-price types "01" to "06".
 */
public class PriceTypeUtils {

    public static boolean isLimitPrice(String type) {
        return "-01".equals(type);
    }

    public static boolean isAfterHoursPrice(String type) {
        return "-02".equals(type);
    }

    /**
     * Any non-null code other than "-01" and "-02" counts as market, including "" and unknown
     * codes.
     */
    public static boolean isMarketPrice(String type) {
        return type != null && !isLimitPrice(type) && !isAfterHoursPrice(type);
    }
}
