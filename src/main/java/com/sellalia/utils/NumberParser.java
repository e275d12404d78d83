/*
 * Parses through Double so that "12.7" yields 12 (truncated). Empty, null or unparsable input
 * yields 0.
 */
package com.sellalia.utils;

import android.text.TextUtils;

public class NumberParser {
    public static int parseIntSafe(String str) {
        try {
            return Double.valueOf(TextUtils.isEmpty(str) ? "0" : str).intValue();
        } catch (Throwable throwable) {
            return 0;
        }
    }
}
