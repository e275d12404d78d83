package com.sellalia.utils;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * The search index of a stock name: the first pinyin letter of each Chinese character, other
 * letters and digits as they are, in upper case; e.g. "中国平安" gives "ZGPA".
 */
public class PinyinUtils {

    public static String getPinyinIndex(String name) {
        StringBuilder index = new StringBuilder();
        // For a character with several readings, the first one is used.
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(ch);
            if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
                index.append(pinyins[0].charAt(0));
            } else if (Character.isLetterOrDigit(ch) && ch < 128) {
                index.append(ch);
            }
        }
        return index.toString().toUpperCase();
    }
}
