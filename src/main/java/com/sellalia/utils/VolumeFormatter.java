package com.sellalia.utils;

import android.os.SystemClock;

/**
 * Volume and amount texts in 万 and 亿, and a guard against double taps.
 */
public class VolumeFormatter {

    private static final long FAST_CLICK_INTERVAL = 500;
    private static long lastClickTime;

    /**
     * value / unit as a whole number below 10000, else with two decimals in 万 or 亿; e.g.
     * (1234500, 100) gives "1.23万". A unit of 0 or 1 leaves the value as it is.
     */
    public static String format(long value, int unit) {
        // (1234500, 100) rounds to 12345, which is at least 10000 and so goes to formatCountCn. A
        // negative amount is compared by its absolute value.
        long amount = unit > 1 ? Math.round(value / (double) unit) : value;
        if (Math.abs(amount) < 10000) {
            return String.valueOf(amount);
        }
        return StringUtils.formatCountCn((double) amount);
    }

    /**
     * The same for a value written as a whole number, e.g. a scaled amount already formatted.
     */
    public static String format(String value, int unit) {
        // Text that is not a whole number, e.g. "12.5", throws NumberFormatException.
        return format(Long.parseLong(value), unit);
    }

    public static String formatVolume(long value, int unit) {
        return format(value, unit);
    }

    /**
     * True when called again within half a second of the last call.
     */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        // One timestamp is shared by all callers, and it is updated even on a fast call. Taps
        // under 500 ms apart therefore keep being blocked.
        boolean fast = now - lastClickTime < FAST_CLICK_INTERVAL;
        lastClickTime = now;
        return fast;
    }
}
