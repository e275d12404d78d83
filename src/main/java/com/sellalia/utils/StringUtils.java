/*
 * Converts quote data between wire formats and display text. Fixed-size byte fields and delimited
 * text are decoded into strings and ints, and prices, changes, percentages and times are formatted
 * into StockItemData that carries an up, down or neutral colour. The price-ladder methods share
 * one pairing step: entries are grouped by distinct zxj price in ascending order, stockType 0
 * entries are kept apart from the rest, and each side gets one row per price. A highlight pass
 * lights the row nearest the titleNow carried by the entries, and fillPriceTable or
 * fillPriceTableLists then turn the rows into tables through StockItemFactory. fillStatistics sums
 * per-side totals from StockInfo entries, or copies them from a StatisticsBean, and writes them
 * into a statistics list.
 */
package com.sellalia.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.feng.skin.manager.ThemeManager;

import trade.protocol.ByteUtils;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.statistics.bean.StatisticsBean;
import com.sellalia.statistics.bean.StatisticsItemData;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds only static methods and no fields; each method works on its arguments, the app-wide
 * context or the ThemeManager singleton.
 */
public final class StringUtils {
    /**
     * Reads a UTF-16 text field of length bytes at offset. copyUnicodeTrimmed drops space and NUL
     * units and swaps each byte pair, then the bytes are decoded with the "Unicode" charset and
     * trimmed. Bytes left unwritten at the end of stringBytes stay zero and become NUL characters,
     * which trim() removes because they are below the space character. Example: bytes 41 00 20 00
     * 42 00 become 00 41 00 42 00 00 and read as "AB", so an inner space is dropped as well.
     */
    public static String readUnicodeString(byte[] stringData, int offset, int length) {
        byte[] stringBytes = new byte[length];
        copyUnicodeTrimmed(stringBytes, stringData, offset, length);
        try {
            return new String(stringBytes, Charset.forName("Unicode")).trim();
        } catch (UnsupportedOperationException e) {
            return "";
        }
    }

    /**
     * Reads the value that follows prefix and delim1 in a message of delim2-terminated fields and
     * parses it as an int. A missing key, a misplaced key, an empty value or non-numeric text all
     * yield 0. Example: "px=12;qty=3" with prefix "qty", '=' and ';' gives 3.
     */
    public static final int parseIntBetween(String message, String prefix, char delim1, char delim2) {
        int value = 0;
        try {
            value = Integer.parseInt(extractField(message, prefix, delim1, delim2));
        } catch (NumberFormatException e) {
            // keep the default value
        }
        return value;
    }

    /**
     * When offset lies past the end of the array, the clipped count is negative and nothing is
     * written. Example: an 8-byte array with offset 6 and length 5 clears only indexes 6 and 7.
     */
    public static void clearBytes(byte[] input, int offset, int length) {
        // Zero the range, clipped to the end of the array
        int minLength = Math.min(input.length - offset, length);
        for (int i = 0; i < minLength; i++) {
            input[offset + i] = (byte) 0;
        }
    }

    /**
     * Reads at most maxLength UTF-16 characters, two bytes each, starting at offset.
     * readCharsFromBytes returns the count before the first NUL, so the NUL and the unused tail of
     * buf are cut off.
     */
    public static String readString(byte[] buffer, int offset, int maxLength) {
        char[] buf = new char[maxLength];
        int len = readCharsFromBytes(buf, 0, buffer, offset, maxLength);
        return new String(buf, 0, len);
    }

    /**
     * Returns the length of a NUL-terminated byte string inside the range. This is the position of
     * the first zero byte relative to offset, or the clipped range length when there is none.
     * Example: bytes 'A','B',0,'C' from offset 0 with length 4 give 2.
     */
    public static int boundedNullLength(byte[] input, int offset, int length) {
        // Short-circuit whenever the input array is shorter
        int minLength = Math.min(input.length - offset, length);
        for (int i = 0; i < minLength; i++) {
            if (input[i + offset] == 0) {
                return i;
            }
        }
        return minLength;
    }

    /**
     * Parses the index-th field (counted from 1) split by delim, with NUL also ending a field. An
     * empty or non-integer field yields 0.
     */
    public static final int parseIntAtIndex(String str, int index, char delim) {
        return parseIntAtIndexDelim(str, index, delim, (char) 0);
    }

    /**
     * Same as parseIntAtIndex, but the caller picks the second delimiter. Unlike
     * parseIntTokenOrDelim, the fallback here is fixed at 0.
     */
    public static final int parseIntAtIndexDelim(String str, int index, char delim, char delimiter2) {
        int value = 0;
        try {
            value = Integer.parseInt(extractTokenDelim(str, index, delim, delimiter2));
        } catch (NumberFormatException e) {
            // keep the default value
        }
        return value;
    }

    /**
     * 价格文本，按与参考价比较着色
     */
    public static StockItemData buildPriceItem(Context context, int price, int preclose, int volunit, int titleNow) {
        // The text is the price formatted by DecimalUtil.formatFloatScaled with volunit and
        // titleNow, or the dashed placeholder when the price is 0. compareFlag and colour follow
        // price against preclose: equal gives -1 and the theme's main text colour, higher gives 0
        // and the up colour, lower gives -2 and the down colour. A zero price under a positive
        // preclose therefore shows the placeholder in the down colour.
        StockItemData stockItemData = new StockItemData();
        if (price == 0) {
            stockItemData.stockItem = "- - - -";
        } else {
            stockItemData.stockItem = DecimalUtil.formatFloatScaled((float) price, volunit, titleNow);
        }
        if (price == preclose) {
            stockItemData.compareFlag = -1;
            stockItemData.colorId = ThemeManager.getInstance().getColor(R.color.ql_text_main);
        } else if (price > preclose) {
            stockItemData.compareFlag = 0;
            stockItemData.colorId = context.getResources().getColor(R.color.ql_price_up);
        } else {
            stockItemData.compareFlag = -2;
            stockItemData.colorId = context.getResources().getColor(R.color.ql_price_down);
        }
        return stockItemData;
    }

    /**
     * Formats minutes of the day as HH:MM.
     */
    public static final String formatMinutes(int minutes) {
        StringBuffer buffer = new StringBuffer();
        // Adding 100 pads each part to two digits; the leading "1" of the hours is
        // dropped and the one of the minutes is overwritten by the colon
        buffer.append(minutes / 60 + 100);
        buffer.deleteCharAt(0);
        buffer.append(minutes % 60 + 100);
        // Index 2 holds the "1" of the minutes' padding. Example: 545 minutes builds "09" from
        // 109, then "09105" from 105, and the colon turns it into "09:05". Only hours 0 to 99 keep
        // the two-digit layout.
        buffer.setCharAt(2, ':');
        return buffer.toString();
    }

    /**
     * Copies UTF-16 units swapping their byte order, skipping spaces and NUL characters.
     */
    public static void copyUnicodeTrimmed(byte[] dest, byte[] src, int offset, int length) {
        // Works on a copy of the source range, so the writes to dest cannot disturb bytes still to
        // be read. Units are read two bytes at a time, so length must be even; an odd length reads
        // one byte past the copy. Kept units are packed from index 0 of dest, and dest bytes after
        // them keep their earlier values.
        byte[] temp = new byte[length];
        int srcPos = 0;
        for (int i = 0; i < length; i++) {
            temp[i] = src[offset + i];
        }
        int destPos = 0;
        for (; srcPos < length; srcPos += 2) {
            // A pair is skipped when it is 32,0 (a space) or 0,0 (a NUL), in source byte order.
            // Any other pair is written with its two bytes exchanged.
            if ((temp[srcPos] != 32 || temp[srcPos + 1] != 0) && (temp[srcPos] != 0 || temp[srcPos + 1] != 0)) {
                dest[destPos + 1] = temp[srcPos];
                dest[destPos] = temp[srcPos + 1];
                destPos += 2;
            }
        }
    }

    public static void writeBytes(byte[] dest, byte[] src, int offset, int length) {
        // First zeroes dest from offset to its end (clearBytes clips the dest.length count), so no
        // stale bytes remain after the new data. Then length bytes from the start of src are
        // copied to dest at offset. Example: for a 6-byte dest, offset 1 and src "AB" with length
        // 2, indexes 1 and 2 hold 'A','B', indexes 3 to 5 become zero, and index 0 is untouched.
        clearBytes(dest, offset, dest.length);
        for (int i = 0; i < length; i++) {
            dest[i + offset] = src[i];
        }
    }

    /**
     * Finds the value of a key in a message whose fields each end with terminator. Returns "" for
     * a null message, a missing or misplaced key, or an empty value. Only the first occurrence of
     * key is examined: if it sits inside another field, no later match is tried. Example: in
     * "px=12;qty=3" the key "qty" is found at 6, the ';' before it and the '=' after it are
     * checked, and "3" is returned.
     */
    public static String extractField(String message,
									  String key,
									  char delimAfterKey,
									  char terminator) {
        if (message == null)
            return "";
        int keyLen = key.length();
        int keyPos = message.indexOf(key);

        if (keyPos < 0) // Couldn't find the key
            return "";

        // The preceding character must be the terminator
        // (or the exact beginning of the message)
        if (keyPos > 0)
            if (message.charAt(keyPos - 1) != terminator)
                return ""; // Wasn't a real key - just part of a field
        int valPos = keyPos + keyLen;
        int nextDelim;
        int length;
        char ch;
        // The next character after the key must be the delimAfterKey
        ch = message.charAt(valPos);
        if (ch != delimAfterKey)
            return ""; // Wasn't a real key - just part of a field

        valPos++; // Skip past delimAfterKey
        // The value ends in terminator (or at the end of the message)
        length = message.length();
        nextDelim = valPos;
        // Scans to the next terminator. The last field of a message has none and runs to the end
        // of the string.
        while (nextDelim < length) {
            ch = message.charAt(nextDelim);
            if (ch == terminator)
                break;
            nextDelim++;
        }

        // Was the value nonempty?
        if (nextDelim <= valPos)
            return ""; // Value was empty

        // Extract the value
        return (message.substring(valPos, nextDelim));
    }

    /**
     * Works like boundedNullLength but does not clip to the array. offset plus length must stay
     * within input unless a zero byte comes first.
     */
    public static int zeroTerminatedLength(byte[] input, int offset, int length) {
        for (int i = 0; i < length; i++) {
            if (input[offset + i] == 0) {
                return i;
            }
        }
        return length;
    }

    /**
     * 涨跌
     */
    public static StockItemData buildChangeItem(Context context, int price, int preclose, int volunit, int titleNow) {
        // The text is price minus preclose, formatted by DecimalUtil with volunit and titleNow, or
        // "0.0" when the two are equal. Flag and colour follow the buildPriceItem rule, except
        // that the equal case reads the main text colour from the context's resources rather than
        // ThemeManager. Example: price 1050 against preclose 1000 formats a difference of 50 and
        // uses the up colour.
        StockItemData stockItemData = new StockItemData();
        if (price == preclose) {
            stockItemData.stockItem = "0.0";
        } else {
            stockItemData.stockItem = DecimalUtil.formatFloatScaled((float) (price - preclose), volunit, titleNow);
        }
        if (preclose == price) {
            stockItemData.compareFlag = -1;
            stockItemData.colorId = context.getResources().getColor(R.color.ql_text_main);
        } else if (price > preclose) {
            stockItemData.compareFlag = 0;
            stockItemData.colorId = context.getResources().getColor(R.color.ql_price_up);
        } else {
            stockItemData.compareFlag = -2;
            stockItemData.colorId = context.getResources().getColor(R.color.ql_price_down);
        }
        return stockItemData;
    }

    /**
     * Returns the index-th field split by delim. NUL is passed as the second delimiter, so it also
     * ends a field.
     */
    public static final String extractToken(String str, int index, char delim) {
        return extractTokenDelim(str, index, delim, '\0');
    }

    /**
     * Returns the index-th (1-based) field of the line, trimmed of spaces.
     */
    public static final String extractTokenDelim(String str, int index, char delim, char delim2) {
        // Index 1 or less returns the first field. The skip loop counts delim characters until
        // index - 1 of them are passed, but a newline or delim2 also ends it; on a line with too
        // few fields the result is then the field after that character. Example: "A| B |C" with
        // index 2 and '|' stops after the first '|' at position 2. The field ends at the next '|'
        // at 5, the spaces are trimmed, and "B" is returned.
        int length = str.length();
        int start = 0;
        if (index > 1) {
            while (start < length) {
                char ch = str.charAt(start);
                start++;
                if (ch == '\n' || ch == delim2 || (ch == delim && --index == 1)) {
                    break;
                }
            }
        }
        // The field ends at the first newline, delim2 or delim, or at the end of the string.
        int end;
        for (end = start; end < length; end++) {
            char ch = str.charAt(end);
            if (ch == '\n' || ch == delim2 || ch == delim) {
                break;
            }
        }
        // Leading spaces move start right, then trailing spaces move end left. end is
        // pre-decremented so it lands on the last kept character, and stop turns it back into an
        // exclusive bound. An empty or all-space field leaves start equal to stop and gives "".
        for (; start < end && str.charAt(start) == ' '; start++) {}
        while (--end > start && str.charAt(end) == ' ') {}
        int stop = end + 1;
        if (start < stop) {
            return str.substring(start, stop);
        }
        return "";
    }

    /**
     * 交易限制
     */
    public static String restrictionText(String restriction) {
        // restriction must not be null and, once it is non-blank, must have at least three
        // characters, because only its third character is read. Blank input gives "". A third
        // character outside '0' to '7' leaves the builder empty and also gives "".
        if (TextUtils.isEmpty(restriction.trim())) {
            return "";
        }
        char restrictionStatus = restriction.charAt(2);
        StringBuilder stringBuilder = new StringBuilder();
        // The digit acts as three flags: '4', '2' and '1' each name one restriction. The other
        // non-zero digits join the labels of the flags that sum to them, for example '6' joins the
        // labels of '4' and '2'.
        switch (restrictionStatus) {
            case '7':
                stringBuilder.append("限制买入开仓、卖出开仓、备兑开仓");
                break;
            case '6':
                stringBuilder.append("限制买入开仓、卖出开仓");
                break;
            case '5':
                stringBuilder.append("限制买入开仓、备兑开仓");
                break;
            case '4':
                stringBuilder.append("限制买入开仓");
                break;
            case '3':
                stringBuilder.append("限制卖出开仓、备兑开仓");
                break;
            case '2':
                stringBuilder.append("限制卖出开仓");
                break;
            case '1':
                stringBuilder.append("限制备兑开仓");
                break;
            case '0':
                stringBuilder.append("不限制开仓");
                break;
        }
        return stringBuilder.toString();
    }

    /**
     * @param dayTimeString 09:17:45
     * @param get           0-time 1-second
     */
    public static String splitAtLastColon(String dayTimeString, int get) {
        // Splits at the last colon, so "09:17:45" gives "09:17" for get 0 and "45" for any other
        // get. With null, empty or colon-free input, the results are "" and "0".
        String time = "";
        String second = "0";
        if (!TextUtils.isEmpty(dayTimeString) && dayTimeString.contains(":")) {
            int i = dayTimeString.lastIndexOf(":");
            time = dayTimeString.substring(0, i);
            second = dayTimeString.substring(i + 1);
        }
        if (get == 0) {
            return time;
        } else {
            return second;
        }
    }

    /**
     * Like parseIntAtIndex, but the caller chooses the fallback returned for an empty or
     * non-integer field. NUL is the second delimiter.
     */
    public static final int parseIntToken(String str, int index, char delim, int defaultValue) {
        return parseIntTokenOrDelim(str, index, delim, '\0', defaultValue);
    }

    public static final int parseIntTokenOrDelim(String str, int index, char delim, char delim2, int defaultValue) {
        int value = defaultValue;
        try {
            value = Integer.parseInt(extractTokenDelim(str, index, delim, delim2));
        } catch (NumberFormatException e) {
            // keep the default value
        }
        return value;
    }

    /**
     * Reads up to len characters, each taken from two source bytes by ByteUtils.readChar, into
     * dest starting at destOff. A NUL character is stored but not counted: the result is the index
     * where it was read, or the clipped length. Example: with len 10 and a NUL as the third
     * character, the result is 2.
     */
    public static int readCharsFromBytes(char[] dest, int destOff, byte[] src, int srcOff, int len) {
        // Short-circuit whenever the destination array is smaller
        int minLength = Math.min(dest.length - destOff, len);
        for (int i = 0; i < minLength; i++) {
            char c = ByteUtils.readChar(src, srcOff + (i << 1));
            dest[destOff + i] = c;
            if (c == '\0') {
                return i;
            }
        }
        return minLength;
    }

    /**
     * Compares two byte strings over at most length bytes and returns -1, 0 or 1. Java bytes are
     * signed, so values 128 to 255 sort below 127. A NUL that both strings share at the same
     * position ends the comparison as equal. length must not exceed either array.
     */
    public static int compareBytes(byte[] buffer1, byte[] buffer2, int length) {
        for (int i = 0; i < length; i++) {
            int pos = buffer1[i] - buffer2[i];
            if (pos < 0)
                return -1;
            else if (pos > 0)
                return 1;
            else if (buffer1[i] == 0)
                return 0;
        }
        return 0;
    }

    /**
     * Compares string1 with the length characters of string2 that start at string2Offset,
     * returning -1, 0 or 1. When one side is a prefix of the other, the longer one sorts after.
     * Example: "AB" against a region "ABC" gives -1, and "ABC" against a region "AB" gives 1. The
     * region must lie inside string2.
     */
    public static int compareStringRegion(String string1, String string2, int string2Offset, int length) {
        int minLength = Math.min(string1.length(), length);
        for (int i = 0; i < minLength; i++) {
            int pos = string1.charAt(i) - string2.charAt(string2Offset + i);
            if (pos < 0) {
                return -1;
            }
            else if (pos > 0) {
                return 1;
            }
        }
        if (minLength < string1.length())
            return 1;
        if (minLength < length)
            return -1;
        return 0;
    }

    /**
     * Returns the length up to the first zero byte of the whole array, or the full array length
     * when it has none.
     */
    public static int nullTerminatedLength(byte[] input) {
        return boundedNullLength(input, 0, input.length);
    }

    public static void clearInts(int[] input, int offset, int length) {
        // Zero the range, clipped to the end of the array
        int minLength = Math.min(input.length - offset, length);
        for (int i = 0; i < minLength; i++) {
            input[offset + i] = 0;
        }
    }

    /**
     * Returns the absolute position of the first ch among the length characters from offset, or -1
     * if there is none. The range must lie inside string.
     */
    public static int indexOfCharInRange(String string, int offset, int length, char ch) {
        for (int i = 0; i < length; i++) {
            if (string.charAt(offset + i) == ch) {
                return offset + i;
            }
        }
        return -1;
    }

    /**
     * Finds search, read up to its first zero byte and cut to length, inside container from
     * offset, and returns the absolute index of the match or -1. Scanning stops at a zero byte in
     * container, after length start positions, when fewer bytes than the pattern remain before
     * offset + length, or at the end of container. Example: container 'X','X','A','B','C',0 with
     * offset 0 and length 5, and search 'A','B','C',0, give a 3-byte pattern that matches at 2.
     */
    public static int indexOfBytes(byte[] container, int offset, byte[] search, int length) {
        int searchLen = nullTerminatedLength(search);
        int stringLen = Math.min(length, searchLen);

        int i = offset, len = length;
        while (true) {
            if (container[i] == (byte) 0 ||
                    len <= 0 ||
                    length + offset - i < stringLen) {
                return -1;
            }
            if (container[i] == search[0]) {
                int j = i + 1, k = 1;
                // Matches the rest of the pattern byte by byte. The window check above keeps j
                // inside offset + length.
                while (k < stringLen &&
                        container[j] == search[k]) {
                    j++;
                    k++;
                }
                if (k == stringLen) {
                    return i;
                }
            }
            i++;
            len--;
            if (i >= container.length) {
                return -1;
            }
        }
    }

    /**
     * price文本
     */
    public static StockItemData buildPriceItemByRef(Context context, int price, int reference, int volunit, int titleNow) {
        // Same layout as buildPriceItem, but compares against any reference price instead of the
        // previous close. A zero price still shows the dashed placeholder.
        StockItemData stockItemData = new StockItemData();
        if (price == 0) {
            stockItemData.stockItem = "- - - -";
        } else {
            stockItemData.stockItem = DecimalUtil.formatFloatScaled((float) price, volunit, titleNow);
        }
        if (price == reference) {
            stockItemData.compareFlag = -1;
            stockItemData.colorId = ThemeManager.getInstance().getColor(R.color.ql_text_main);
        } else if (price > reference) {
            stockItemData.compareFlag = 0;
            stockItemData.colorId = context.getResources().getColor(R.color.ql_price_up);
        } else {
            stockItemData.compareFlag = -2;
            stockItemData.colorId = context.getResources().getColor(R.color.ql_price_down);
        }
        return stockItemData;
    }

    /**
     * 涨跌幅%
     */
    public static StockItemData buildPercentItem(Context context, int price, int preclose) {
        StockItemData stockItemData = new StockItemData();
        if (TextUtils.isEmpty(preclose + "")) {
            stockItemData.stockItem = "- - - -";
        } else {
            if (price == preclose) {
                stockItemData.stockItem = "0.0" + "%";
            } else {
                String percent = "";
                try {
                    // The change in percent is computed in float and rounded half-up to two
                    // decimals. floatValue drops trailing zeros, so 1.50 prints as "1.5%".
                    // Example: price 1010 against preclose 1000 gives 10 / 1000 * 100 = 1.0, shown
                    // as "1.0%". A zero preclose with a non-zero price makes the float infinite,
                    // the BigDecimal constructor throws NumberFormatException, and the catch shows
                    // "0.0%".
                    BigDecimal bd = new BigDecimal((price - preclose) * 1f / preclose * 100);
                    bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
                    percent = bd.floatValue() + "%";
                } catch (Exception e) {
                    DebugLog.logDebug(StringUtils.class.getSimpleName(), "getStockItemByOpenClose: " + e.getLocalizedMessage());
                    percent = "0.0" + "%";
                }
                stockItemData.stockItem = percent;
            }
        }
        // Flag and colour follow the sign of the change as in buildChangeItem, with the equal case
        // taking the main text colour from resources.
        if (price == preclose) {
            stockItemData.compareFlag = -1;
            stockItemData.colorId = context.getResources().getColor(R.color.ql_text_main);
        } else if (price > preclose) {
            stockItemData.compareFlag = 0;
            stockItemData.colorId = context.getResources().getColor(R.color.ql_price_up);
        } else {
            stockItemData.compareFlag = -2;
            stockItemData.colorId = context.getResources().getColor(R.color.ql_price_down);
        }
        return stockItemData;
    }

    /**
     * 涨跌幅%--0.92%
     */
    public static StockItemData buildPercentSuffixItem(Context context, int price, int volunit, int titleNow) {
        StockItemData stockItemData = new StockItemData();
        // Here price is itself a signed change. Its sign alone picks the up, down or theme main
        // colour, and compareFlag is left unset. The text is the DecimalUtil-formatted value
        // followed by "%".
        if (price > 0) {
            stockItemData.colorId = context.getResources().getColor(R.color.ql_price_up);
        } else if (price < 0) {
            stockItemData.colorId = context.getResources().getColor(R.color.ql_price_down);
        } else {
            stockItemData.colorId = ThemeManager.getInstance().getColor(R.color.ql_text_main);
        }

        StringBuilder builder = new StringBuilder();
        builder.append(DecimalUtil.formatFloatScaled((float) price, volunit, titleNow)).append("%");

        stockItemData.stockItem = builder.toString();
        return stockItemData;
    }

    /**
     * 数值文本，可按正负着色
     */
    public static StockItemData buildSignedItem(Context context, int price, int volunit, int titleNow, boolean setColor) {
        // With setColor false the colour is always the theme's main text colour, whatever the
        // sign. With it true, positive, negative and zero map to up, down and main.
        StockItemData stockItemData = new StockItemData();
        stockItemData.stockItem = DecimalUtil.formatFloatScaled((float) price, volunit, titleNow);
        if (setColor) {
            if (price > 0) {
                stockItemData.colorId = context.getResources().getColor(R.color.ql_price_up);
            } else if (price < 0) {
                stockItemData.colorId = context.getResources().getColor(R.color.ql_price_down);
            } else {
                stockItemData.colorId = ThemeManager.getInstance().getColor(R.color.ql_text_main);
            }
        } else {
            stockItemData.colorId = ThemeManager.getInstance().getColor(R.color.ql_text_main);
        }
        return stockItemData;
    }

    /**
     * 高亮区显示、不显示
     */
    public static CopyOnWriteArrayList<StockItemData> buildHighlightItems(Context context,
                                                                          CopyOnWriteArrayList<StockInfo> stockDataList) {
        // Builds one highlight-column item per distinct zxj price, in ascending order, and lights
        // at most one of them: the row nearest the scaled titleNow. Each StockInfo's
        // isHighlightShow is reset and may be set to 'H', so the input entries are modified. The
        // returned list is new; fillPriceTable copies it into its own output.
        CopyOnWriteArrayList<StockItemData> highlightItems = new CopyOnWriteArrayList<StockItemData>();
        List<StockInfo> sellDataList = new ArrayList<>();
        List<StockInfo> buyDataList = new ArrayList<>();
        List<StockInfo> dataList1 = new ArrayList<>();
        List<StockInfo> dataList2 = new ArrayList<>();
        List<Integer> priceList = new ArrayList<>();
        for (StockInfo stockData : stockDataList) {
            // Records each distinct price once, and keeps stockType 0 entries and all other
            // entries in two separate lists.
            if (!priceList.contains(stockData.zxj)) {
                priceList.add(stockData.zxj);
            }
            if (stockData.stockType == 0) {
                sellDataList.add(stockData);
            } else {
                buyDataList.add(stockData);
            }
        }
        Collections.sort(priceList);
        // For each price, the last stockType 0 entry at that price goes into buyInfo and the last
        // other entry into sellInfo. dataList1 prefers the stockType 0 entry and dataList2 the
        // other one; each falls back to the opposite side and then to an empty StockInfo. Both
        // lists therefore get exactly one entry per price.
        for (int price : priceList) {
            StockInfo buyInfo = null;
            StockInfo sellInfo = null;
            for (StockInfo data : sellDataList) {
                if (price == data.zxj) {
                    buyInfo = data;
                }
            }
            for (StockInfo data : buyDataList) {
                if (price == data.zxj) {
                    sellInfo = data;
                }
            }
            if (buyInfo != null) {
                dataList1.add(buyInfo);
            } else {
                if (sellInfo != null) {
                    dataList1.add(sellInfo);
                } else {
                    dataList1.add(new StockInfo());
                }
            }
            if (sellInfo != null) {
                dataList2.add(sellInfo);
            } else {
                if (buyInfo != null) {
                    dataList2.add(buyInfo);
                } else {
                    dataList2.add(new StockInfo());
                }
            }
        }
        // Both lists hold one entry per distinct price, so their sizes are equal and this selects
        // dataList2, which favours each price's entry of non-zero stockType.
        List<StockInfo> stockList = dataList1;
        if (dataList1.size() <= dataList2.size()) {
            stockList = dataList2;
        }

        boolean flag = false;// 设置那个高亮
        int i = 0;
        // f keeps the last scaled price seen below titleNow, starting at 0. It is the lower
        // neighbour used in the midpoint test.
        float f = 0;
        int titleNow = 0;
        for (StockInfo stock : stockList) {
            StockItemData stockItemData = new StockItemData();
            char appendix = stock.priceDiff;
            int zxj = stock.zxj;
            int volunit = stock.priceTimes;
            char isHighlightShow = 0;
            stock.isHighlightShow = isHighlightShow;
            // The row text is the price formatted with priceTimes as both scale and decimals,
            // followed by the priceDiff character unless that character is 'M'.
            if (appendix == 'M') {
                stockItemData.stockItem = (DecimalUtil.formatFloatScaled((float) zxj, volunit, volunit));
            } else {
                stockItemData.stockItem = (DecimalUtil.formatFloatScaled((float) zxj, volunit, volunit) + appendix);
            }

            String priceStr = DecimalUtil.formatFloatScaled((float) zxj, volunit, volunit);
            // priceTimes 1 to 4 becomes a factor of 10 to 10000, which turns the formatted price
            // back into a whole scaled value; any other priceTimes is used as the factor
            // unchanged. Both the row price and titleNow are multiplied by this factor so they
            // compare on one scale. Example: priceTimes 1 and a formatted "12.5" give 125.
            if (volunit == 1) {
                volunit = 10;
            } else if (volunit == 2) {
                volunit = 100;
            } else if (volunit == 3) {
                volunit = 1000;
            } else if (volunit == 4) {
                volunit = 10000;
            }
            float dPriceStr = 0;
            // Formatted text that does not parse as a float counts as price 0.
            try {
                dPriceStr = Float.valueOf(priceStr) * volunit;
            } catch (NumberFormatException e) {
                dPriceStr = 0;
            }
            try {
                titleNow = (int) (stock.titleNow * volunit);
                if (!flag) {
                    // The tests run in order until a row is lit. A row is lit if it is the first
                    // row and already at or above titleNow, the last row and titleNow is at or
                    // above it, or an exact match. It is also lit if it is the first row above
                    // titleNow and titleNow lies past the midpoint toward it; otherwise the
                    // previous row is lit instead. Rows below titleNow only update f. Example:
                    // with rows 100, 110, 120 and titleNow 112, the first two rows set f; at 120
                    // the midpoint is 115 and 112 is below it, so row 1 (110) is lit.
                    if (i == 0 && dPriceStr >= titleNow) {
                        isHighlightShow = 'H';
                        stock.isHighlightShow = (isHighlightShow);
                    } else if (i == stockList.size() - 1 && titleNow >= dPriceStr) {
                        isHighlightShow = 'H';
                        stock.isHighlightShow = (isHighlightShow);
                    } else if (dPriceStr == titleNow) {
                        isHighlightShow = 'H';
                        stock.isHighlightShow = (isHighlightShow);
                    } else if (dPriceStr > titleNow) {
                        // Nearer to this price than to the previous one: highlight this row
                        if (titleNow > dPriceStr - (dPriceStr - f) / 2) {
                            isHighlightShow = 'H';
                            stock.isHighlightShow = (isHighlightShow);
                        } else {
                            if (stockList.size() <= i - 1) {
                                return highlightItems;
                            }
                            // Lights the item already added for the lower neighbour. i is at least
                            // 1 here, because a first row above titleNow is caught by the first
                            // test.
                            StockItemData item = highlightItems.get(i - 1);
                            item.isLight = true;
                            item.colorId = context.getResources().getColor(R.color.ql_txbj_zxj_filed_selected);
                            item.bgColorId = context.getResources().getColor(R.color.ql_txbj_zxj_selected_bg);
                            item.isDefaultSelection = (true);
                            flag = true;
                        }
                    } else {
                        f = dPriceStr;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A row marked 'H' is lit only while no row has been lit yet, including through the
            // neighbour rule. Every other row gets the plain text and background colours.
            if (stock.isHighlightShow == 'H' && !flag) {
                stockItemData.isLight = (true);
                stockItemData.colorId = context.getResources().getColor(R.color.ql_txbj_zxj_filed_selected);
                stockItemData.bgColorId = context.getResources().getColor(R.color.ql_txbj_zxj_selected_bg);
                stockItemData.isDefaultSelection = (true);
                flag = true;
            } else {
                stockItemData.isLight = (false);
                stockItemData.colorId = context.getResources().getColor(R.color.ql_txbj_zxj_filed_text);
                stockItemData.bgColorId = context.getResources().getColor(R.color.ql_txbj_zxj_default_bg);
                stockItemData.isDefaultSelection = (false);
            }
            highlightItems.add(stockItemData);
            i++;
        }
        return highlightItems;
    }

    /**
     * Rebuilds the three output lists in place from stockDataList. highlightItems comes from
     * buildHighlightItems, and buyTable and sellTable get one row per distinct price from
     * splitBySide's two lists, each built by StockItemFactory.createItems for the fields in
     * fiedIds. The outputs are cleared first, so their earlier content is discarded.
     */
    public static void fillPriceTable(Context context,
                                      CopyOnWriteArrayList<StockInfo> stockDataList,
                                      CopyOnWriteArrayList<SparseArray<StockItemData>> buyTable,
                                      CopyOnWriteArrayList<SparseArray<StockItemData>> sellTable,
                                      CopyOnWriteArrayList<StockItemData> highlightItems,
                                      List<Integer> fiedIds) {
        List<StockItemData> list = new ArrayList<>();
        List<StockInfo> dataList = new ArrayList<>();
        highlightItems.clear();
        buyTable.clear();
        sellTable.clear();
        highlightItems.addAll(buildHighlightItems(context, stockDataList));
        int highlightPos = -1;// 默认看不到
        List<StockInfo> buyStockInfoDataList = splitBySide(stockDataList, 0);
        List<StockInfo> sellStockInfoDataList = splitBySide(stockDataList, 1);
        // highlightPos ends as the index of the last lit item, or -1 when none is lit.
        // buildHighlightItems lights at most one item.
        for (int i = 0; i < highlightItems.size(); i++) {
            StockItemData highlightItem = highlightItems.get(i);
            if (highlightItem != null && highlightItem.isLight) {
                highlightPos = i;
            }
        }
        // Both side lists hold one entry per distinct price, so index i is valid in each. After
        // each row is added, every row built so far is recoloured, so a row's final colour depends
        // only on its index. In buyTable, rows with an index below highlightPos get
        // ql_txbj_sz_default_bg and the rest ql_txbj_xz_default_bg; sellTable uses the opposite
        // pair. With no lit item, all buy rows get the xz background and all sell rows the sz one.
        for (int i = 0; i < buyStockInfoDataList.size(); i++) {
            StockInfo buyStockInfoData = buyStockInfoDataList.get(i);
            StockInfo sellStockInfoData = sellStockInfoDataList.get(i);
            buyTable.add(StockItemFactory.createItems(context, buyStockInfoData, fiedIds));
            for (int j = 0; j < buyTable.size(); j++) {
                SparseArray<StockItemData> buyDatas = buyTable.get(j);
                for (int k = 0; k < buyDatas.size(); k++) {
                    StockItemData datas = buyDatas.valueAt(k);
                    if (highlightPos != -1 && j < highlightPos) {
                        datas.bgColorId = context.getResources().getColor(R.color.ql_txbj_sz_default_bg);
                    } else {
                        datas.bgColorId = context.getResources().getColor(R.color.ql_txbj_xz_default_bg);
                    }
                }
            }
            sellTable.add(StockItemFactory.createItems(context, sellStockInfoData, fiedIds));
            for (int k = 0; k < sellTable.size(); k++) {
                SparseArray<StockItemData> sellDatas = sellTable.get(k);
                for (int l = 0; l < sellDatas.size(); l++) {
                    StockItemData datas = sellDatas.valueAt(l);
                    if (highlightPos != -1 && k < highlightPos) {
                        datas.bgColorId = context.getResources().getColor(R.color.ql_txbj_xz_default_bg);
                    } else {
                        datas.bgColorId = context.getResources().getColor(R.color.ql_txbj_sz_default_bg);
                    }
                }
            }
        }
    }

    /**
     * Uses the same pairing and highlight rules as buildHighlightItems, but inline, so the paired
     * entries and the lit index reach the caller. The side lists receive one entry per distinct
     * price (stockType 0 preferred on the buy list, other types on the sell list, each falling
     * back to the opposite side and then to an empty StockInfo). highlightItems receives the row
     * items, and each table receives one createItems row per price. All five outputs are cleared
     * first. Returns the lit row's index or -1; no background recolouring is done.
     */
    public static int fillPriceTableLists(Context context,
                                          List<StockInfo> stockDataList,
                                          List<SparseArray<StockItemData>> buyTable,
                                          List<SparseArray<StockItemData>> sellTable,
                                          List<StockItemData> highlightItems,
                                          List<Integer> fiedIds,
                                          List<StockInfo> buyStockInfoDataList,
                                          List<StockInfo> sellStockInfoDataList) {
        highlightItems.clear();
        buyTable.clear();
        sellTable.clear();
        buyStockInfoDataList.clear();
        sellStockInfoDataList.clear();
        List<StockItemData> list = new ArrayList<>();
        int highlightPos = -1;// 默认看不到
        List<StockInfo> sellDataList = new ArrayList<>();
        List<StockInfo> buyDataList = new ArrayList<>();
        List<Integer> priceList = new ArrayList<>();
        for (StockInfo stockData : stockDataList) {
            if (!priceList.contains(stockData.zxj)) {
                priceList.add(stockData.zxj);
            }
            if (stockData.stockType == 0) {
                sellDataList.add(stockData);
            } else {
                buyDataList.add(stockData);
            }
        }
        Collections.sort(priceList);
        for (int price : priceList) {
            StockInfo buyInfo = null;
            StockInfo sellInfo = null;
            for (StockInfo data : sellDataList) {
                if (price == data.zxj) {
                    buyInfo = data;
                }
            }
            for (StockInfo data : buyDataList) {
                if (price == data.zxj) {
                    sellInfo = data;
                }
            }
            if (buyInfo != null) {
                buyStockInfoDataList.add(buyInfo);
            } else {
                if (sellInfo != null) {
                    buyStockInfoDataList.add(sellInfo);
                } else {
                    buyStockInfoDataList.add(new StockInfo());
                }
            }
            if (sellInfo != null) {
                sellStockInfoDataList.add(sellInfo);
            } else {
                if (buyInfo != null) {
                    sellStockInfoDataList.add(buyInfo);
                } else {
                    sellStockInfoDataList.add(new StockInfo());
                }
            }
        }
        // Both side lists hold one entry per price, so this selects sellStockInfoDataList, which
        // favours each price's entry of non-zero stockType.
        List<StockInfo> stockList = buyStockInfoDataList;
        if (buyStockInfoDataList.size() <= sellStockInfoDataList.size()) {
            stockList = sellStockInfoDataList;
        }
        boolean flag = false;// 设置那个高亮
        int i = 0;
        float f = 0;
        int titleNow = 0;
        for (StockInfo stock : stockList) {
            StockItemData stockItemData = new StockItemData();
            char appendix = stock.priceDiff;
            int zxj = stock.zxj;
            int volunit = stock.priceTimes;
            char isHighlightShow = 0;
            stock.isHighlightShow = isHighlightShow;
            if (appendix == 'M') {
                stockItemData.stockItem = (DecimalUtil.formatFloatScaled((float) zxj, volunit, volunit));
            } else {
                stockItemData.stockItem = (DecimalUtil.formatFloatScaled((float) zxj, volunit, volunit) + appendix);
            }

            String priceStr = DecimalUtil.formatFloatScaled((float) zxj, volunit, volunit);
            if (volunit == 1) {
                volunit = 10;
            } else if (volunit == 2) {
                volunit = 100;
            } else if (volunit == 3) {
                volunit = 1000;
            } else if (volunit == 4) {
                volunit = 10000;
            }
            float dPriceStr = 0;
            try {
                dPriceStr = Float.valueOf(priceStr) * volunit;
            } catch (NumberFormatException e) {
                dPriceStr = 0;
            }
            try {
                titleNow = (int) (stock.titleNow * volunit);
                if (!flag) {
                    if (i == 0 && dPriceStr >= titleNow) {
                        isHighlightShow = 'H';
                        stock.isHighlightShow = (isHighlightShow);
                    } else if (i == stockList.size() - 1 && titleNow >= dPriceStr) {
                        isHighlightShow = 'H';
                        stock.isHighlightShow = (isHighlightShow);
                    } else if (dPriceStr == titleNow) {
                        isHighlightShow = 'H';
                        stock.isHighlightShow = (isHighlightShow);
                    } else if (dPriceStr > titleNow) {
                        // Nearer to this price than to the previous one: highlight this row
                        if (titleNow > dPriceStr - (dPriceStr - f) / 2) {
                            isHighlightShow = 'H';
                            stock.isHighlightShow = (isHighlightShow);
                        } else {
                            if (stockList.size() <= i - 1) {
                                break;
                            }
                            // list holds the rows already built, so i - 1 is the previous row;
                            // highlightPos is then set to i - 1, the row actually lit.
                            StockItemData item = list.get(i - 1);
                            item.isLight = true;
                            item.colorId = context.getResources().getColor(R.color.ql_txbj_zxj_filed_selected);
                            item.bgColorId = context.getResources().getColor(R.color.ql_txbj_zxj_selected_bg);
                            item.isDefaultSelection = (true);
                            highlightPos = i - 1;
                            flag = true;
                        }
                    } else {
                        f = dPriceStr;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (stock.isHighlightShow == 'H' && !flag) {
                stockItemData.isLight = (true);
                stockItemData.colorId = context.getResources().getColor(R.color.ql_txbj_zxj_filed_selected);
                stockItemData.bgColorId = context.getResources().getColor(R.color.ql_txbj_zxj_selected_bg);
                stockItemData.isDefaultSelection = (true);
                // Records the row lit here. A row lit through the neighbour rule above has already
                // set highlightPos to i - 1, and flag stops this branch from running after that.
                highlightPos = i;
                flag = true;
            } else {
                stockItemData.isLight = (false);
                stockItemData.colorId = context.getResources().getColor(R.color.ql_txbj_zxj_filed_text);
                stockItemData.bgColorId = context.getResources().getColor(R.color.ql_txbj_zxj_default_bg);
                stockItemData.isDefaultSelection = (false);
            }
            list.add(stockItemData);
            i++;
        }
        highlightItems.addAll(list);
        // Table rows are built for every price after the highlight pass. The two side lists have
        // equal length, so j is valid in both.
        for (int j = 0; j < buyStockInfoDataList.size(); j++) {

            StockInfo buyStockInfoData = buyStockInfoDataList.get(j);
            StockInfo sellStockInfoData = sellStockInfoDataList.get(j);
            buyTable.add(StockItemFactory.createItems(context, buyStockInfoData, fiedIds));
            sellTable.add(StockItemFactory.createItems(context, sellStockInfoData, fiedIds));
        }
        return highlightPos;
    }

    /**
     * Pairs entries by distinct ascending zxj price like the methods above, but without any
     * cross-side fallback. Side 0 returns the last stockType 0 entry at each price, and any other
     * side the last entry of another stockType; an empty StockInfo stands where that side has no
     * entry. Both lists hold one entry per price, which lets fillPriceTable index them together.
     */
    public static List<StockInfo> splitBySide(CopyOnWriteArrayList<StockInfo> stockDataList, int side) {
        List<StockInfo> sellDataList = new ArrayList<>();
        List<StockInfo> buyDataList = new ArrayList<>();
        List<StockInfo> buyStockInfoDataList = new ArrayList<>();
        List<StockInfo> sellStockInfoDataList = new ArrayList<>();
        List<Integer> priceList = new ArrayList<>();
        for (StockInfo stockData : stockDataList) {
            if (!priceList.contains(stockData.zxj)) {
                priceList.add(stockData.zxj);
            }
            if (stockData.stockType == 0) {
                sellDataList.add(stockData);
            } else {
                buyDataList.add(stockData);
            }
        }
        Collections.sort(priceList);
        for (int price : priceList) {
            StockInfo buyInfo = null;
            StockInfo sellInfo = null;
            for (StockInfo data : sellDataList) {
                if (price == data.zxj) {
                    buyInfo = data;
                }
            }
            for (StockInfo data : buyDataList) {
                if (price == data.zxj) {
                    sellInfo = data;
                }
            }
            if (buyInfo != null) {
                buyStockInfoDataList.add(buyInfo);
            } else {
                buyStockInfoDataList.add(new StockInfo());
            }
            if (sellInfo != null) {
                sellStockInfoDataList.add(sellInfo);
            } else {
                sellStockInfoDataList.add(new StockInfo());
            }
        }
        if (side == 0) {
            return buyStockInfoDataList;
        } else {
            return sellStockInfoDataList;
        }
    }

    /**
     * 交易状态：第二位为'1'表示连续停牌，否则按第一位取交易阶段
     */
    public static String tradeStatusText(String traceStatus) {

        // traceStatus must not be null and, once it is non-blank, must have at least two
        // characters, because both positions are read. Blank input gives "". A first character not
        // listed below leaves the result empty.
        if (TextUtils.isEmpty(traceStatus.trim())) {
            return "";
        }

        char status1 = traceStatus.charAt(0);
        char status2 = traceStatus.charAt(1);
        StringBuilder stringBuilder = new StringBuilder();
        if (status2 == '1') {
            stringBuilder.append("连续停牌");
            return stringBuilder.toString();
        }
        switch (status1) {
            case 'B':
                stringBuilder.append("休市");
                break;
            case 'C':
                stringBuilder.append("集合竞价");
                break;
            case 'E':
                stringBuilder.append("闭市");
                break;
            case 'P':
                stringBuilder.append("临时停牌");
                break;
            case 'S':
                stringBuilder.append("启动（开市前）");
                break;
            case 'T':
                stringBuilder.append("连续交易");
                break;
            case 'U':
                stringBuilder.append("收盘集合竞价");
                break;
            case 'V':
                stringBuilder.append("波动性中断");
                break;
        }
        return stringBuilder.toString();
    }

    /**
     * Returns numerator / denominator as a percentage with two decimals; rounding mode 4 is
     * BigDecimal.ROUND_HALF_UP. A zero on either side gives the dashed placeholder. Example: 1 and
     * 3 give 100 / 3 = 33.33 and "33.33%"; 2 and 3 give "66.67%".
     */
    public static String formatPercent(long numerator, long denominator) {
        if (numerator == 0 || denominator == 0) {
            return "- - - -";
        }
        BigDecimal value = new BigDecimal(numerator * 100).divide(new BigDecimal(denominator), 2, 4);
        value.add(new BigDecimal(0.5));
        return value.toString() + "%";
    }

    /**
     * Splits with model as a regular expression, as String.split does, so characters such as '.'
     * or '|' need escaping and trailing empty pieces are dropped. Null or empty input returns null
     * rather than an empty array.
     */
    public static String[] splitText(String textToJs, String model) {
        if (TextUtils.isEmpty(textToJs)) {
            return null;
        }
        String[] chars = textToJs.split(model);
        if (chars != null && chars.length > 0) {

        }
        return chars;
    }

    /**
     * Fills rows 1 to 7 of itemDatas with paired side totals and a middle column derived from
     * them. When dataList is not null, stockType 0 entries are summed on the RenGou side and other
     * entries on the RenGu side; otherwise the totals are copied from dataComputer. day 0 selects
     * a plain mean of yb, and any other day a mean weighted by position. Row 0 is left as the
     * caller set it, and the list passed in is returned.
     */
    public static List<StatisticsItemData> fillStatistics(List<StatisticsItemData> itemDatas, List<StockInfo> dataList, final StatisticsBean dataComputer, int day) {
        QlMobileApp.getInstance().getContext();
        // Maps each paired price to its total payoff. The TreeMap keeps one value per price, so a
        // later pair at the same price replaces the earlier one.
        Map<Double, Double> map = new TreeMap<>();
        List<Map.Entry<Double, Double>> lists = new ArrayList<>();
        double renGouVolume;
        double renGuVolume;
        double renGouAmount;
        double renGuAmount;
        double renGouNetVolume;
        double renGuNetVolume;
        double renGouPosition;
        double renGuPosition;
        double renGouPositionChange;
        double renGuPositionChange;
        double renGouYb;
        double renGuYb;
        if (dataList != null) {
            int renGuCount = 0;
            int renGouCount = 0;
            double renGouYbSum = 0;
            double renGuYbSum = 0;
            renGouVolume = 0;
            renGuVolume = 0;
            renGouAmount = 0;
            renGuAmount = 0;
            renGouNetVolume = 0;
            renGuNetVolume = 0;
            renGouPosition = 0;
            renGuPosition = 0;
            renGouPositionChange = 0;
            renGuPositionChange = 0;
            double renGouPrice = 0;
            double renGouPayoff = 0;
            double renGuPayoff = 0;
            for (StockInfo stockData : dataList) {
                // VOLUNIT is the per-entry divisor for volumes, positions and, in the payoff
                // loops, prices. Amounts are divided by a fixed 100 instead.
                double volunit = stockData.VOLUNIT.shortValue();
                if (stockData.stockType == 0) {
                    renGouVolume += stockData.volume / volunit;
                    renGouAmount += stockData.amount / 100f;
                    long[] buyvolume = stockData.buyvolume;
                    double buyVolumeSum = 0;
                    if (buyvolume != null) {
                        for (long buyVolume : buyvolume) {
                            buyVolumeSum += buyVolume / volunit;
                        }
                    }
                    long[] sellvolume = stockData.sellvolume;
                    double sellVolumeSum = 0;
                    if (sellvolume != null) {
                        for (long sellVolume : sellvolume) {
                            sellVolumeSum += sellVolume / volunit;
                        }
                    }
                    // Net volume is the scaled sum of buyvolume minus the scaled sum of
                    // sellvolume. A null array counts as 0.
                    renGouNetVolume += buyVolumeSum - sellVolumeSum;
                    renGouPosition += stockData.cc / volunit;
                    renGouPositionChange += stockData.cc / volunit - stockData.zrcc / volunit;
                    // day 0 adds yb as it is, for a plain mean later; any other day weights it by
                    // the entry's scaled position cc.
                    try {
                        if (day == 0) {
                            renGouYbSum += stockData.yb;
                        } else {
                            renGouYbSum += stockData.yb * (stockData.cc / volunit);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // renGouPrice is this entry's scaled price. The loop totals, over every
                    // stockType 0 entry, max(renGouPrice - that entry's scaled price, 0) times its
                    // cc. The value stays set for the RenGu entries that follow.
                    renGouPrice = stockData.zxj / volunit;
                    renGouPayoff = 0;
                    for (StockInfo stock : dataList) {
                        double stockZxj = stock.zxj;
                        double stockVolunit = stock.VOLUNIT.shortValue();
                        if (stock.stockType == 0) {
                            renGouPayoff += (Math.max(renGouPrice - stockZxj / stockVolunit, 0)) * stock.cc;
                        }
                    }
                    renGouCount++;
                } else {
                    renGuVolume += stockData.volume / volunit;
                    renGuAmount += stockData.amount / 100f;
                    long[] buyvolume = stockData.buyvolume;
                    double buyVolumeSum = 0;
                    if (buyvolume != null) {
                        for (long buyVolume : buyvolume) {
                            buyVolumeSum += buyVolume / volunit;
                        }
                    }
                    long[] sellvolume = stockData.sellvolume;
                    double sellVolumeSum = 0;
                    if (sellvolume != null) {
                        for (long sellVolume : sellvolume) {
                            sellVolumeSum += sellVolume / volunit;
                        }
                    }
                    renGuNetVolume += buyVolumeSum - sellVolumeSum;
                    renGuPosition += stockData.cc / volunit;
                    renGuPositionChange += stockData.cc / volunit - stockData.zrcc / volunit;
                    try {
                        if (day == 0) {
                            renGuYbSum += stockData.yb;
                        } else {
                            renGuYbSum += stockData.yb * (stockData.cc / volunit);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // For an entry of non-zero stockType, the payoff totals, over every such
                    // entry, max(that entry's scaled price - renGouPrice, 0) times its cc. It uses
                    // the price of the latest stockType 0 entry, not this entry's own price.
                    renGuPayoff = 0;
                    for (StockInfo stock : dataList) {
                        double stockZxj = stock.zxj;
                        double stockVolunit = stock.VOLUNIT.shortValue();
                        if (stock.stockType != 0) {
                            renGuPayoff += (Math.max(stockZxj / stockVolunit - renGouPrice, 0)) * stock.cc;
                        }
                    }
                    renGuCount++;
                }
                // A pair is recorded under renGouPrice whenever both sides have been seen the same
                // number of times. Example with entries, in scaled prices, of type 0 at 10 cc 5,
                // other at 10 cc 3, type 0 at 12 cc 2 and other at 12 cc 4. After the second entry
                // the map gets 10 → 0 + (12-10)*4 = 8. After the fourth it gets 12 → (12-10)*5 + 0
                // = 10.
                if (renGouCount == renGuCount) {
                    map.put(renGouPrice, renGouPayoff + renGuPayoff);
                }
            }
            // day 0 divides by the entry count and other days by the summed scaled position; both
            // results are then divided by 100. The arithmetic is in double, so a side with no
            // entries produces NaN or infinity instead of throwing.
            double renGuYbMean;
            if (day == 0) {
                renGouYb = renGouYbSum / renGouCount / 100.0;
                renGuYbMean = renGuYbSum / renGuCount;
            } else {
                renGouYb = renGouYbSum / renGouPosition / 100.0;
                renGuYbMean = renGuYbSum / renGuPosition;
            }
            renGuYb = renGuYbMean / 100.0;
        } else {
            // Without dataList, the twelve totals are copied field by field from dataComputer.
            // Here yb is multiplied by 100 rather than divided, and the formatting below treats
            // both branches alike.
            renGouVolume = dataComputer.upCount;
            renGuVolume = dataComputer.downCount;
            renGouAmount = dataComputer.amount;
            renGuAmount = dataComputer.volume;
            renGouNetVolume = dataComputer.limitUpCount;
            renGuNetVolume = dataComputer.limitDownCount;
            renGouPosition = dataComputer.sealedUpCount;
            renGuPosition = dataComputer.sealedDownCount;
            renGouPositionChange = dataComputer.strongCount;
            renGuPositionChange = dataComputer.weakCount;
            if (day == 0) {
                renGouYb = dataComputer.renGouYb * 100.0;
                renGuYb = dataComputer.renGuYb * 100.0;
            } else {
                renGouYb = dataComputer.renGouWeightedYb * 100.0;
                renGuYb = dataComputer.renGuWeightedYb * 100.0;
            }
        }

        // Each total gets the up colour when above 0 and the down colour otherwise, so zero shows
        // as down.
        int renGouVolumeColor = renGouVolume > 0 ? getColorResource(R.color.ql_price_up) : getColorResource(R.color.ql_price_down);
        int renGouAmountColor = renGouAmount > 0 ? getColorResource(R.color.ql_price_up) : getColorResource(R.color.ql_price_down);
        int renGouNetVolumeColor = renGouNetVolume > 0 ? getColorResource(R.color.ql_price_up) : getColorResource(R.color.ql_price_down);
        int renGouPositionColor = renGouPosition > 0 ? getColorResource(R.color.ql_price_up) : getColorResource(R.color.ql_price_down);
        int renGouPositionChangeColor = renGouPositionChange > 0 ? getColorResource(R.color.ql_price_up) : getColorResource(R.color.ql_price_down);
        int renGouYbColor = renGouYb > 0 ? getColorResource(R.color.ql_price_up) : getColorResource(R.color.ql_price_down);
        int renGuVolumeColor = renGuVolume > 0 ? getColorResource(R.color.ql_price_up) : getColorResource(R.color.ql_price_down);
        int renGuAmountColor = renGuAmount > 0 ? getColorResource(R.color.ql_price_up) : getColorResource(R.color.ql_price_down);
        int renGuNetVolumeColor = renGuNetVolume > 0 ? getColorResource(R.color.ql_price_up) : getColorResource(R.color.ql_price_down);
        int renGuPositionColor = renGuPosition > 0 ? getColorResource(R.color.ql_price_up) : getColorResource(R.color.ql_price_down);
        int renGuPositionChangeColor = renGuPositionChange > 0 ? getColorResource(R.color.ql_price_up) : getColorResource(R.color.ql_price_down);
        int renGuYbColor = renGuYb > 0 ? getColorResource(R.color.ql_price_up) : getColorResource(R.color.ql_price_down);
        int counter = 0;
        // counter is the row index. Rows 1 to 6 show the two side totals and a ratio or difference
        // between them; row 7 sets only the middle column. Any later row is given null texts, "0"
        // and colour 0.
        for (StatisticsItemData data : itemDatas) {
            String qihuoValue = null;
            String xianhuoValue = null;
            String diffValue = "0";
            int qihuoTextColor = 0;
            int diffTextColor = 0;
            int xianhuoTextColor = 0;
            if (counter == 1) {
                qihuoValue = String.format("%.0f", renGouVolume);
                xianhuoValue = String.format("%.0f", renGuVolume);
                // Ratios are RenGu over RenGou and are formatted only when the divisor is
                // non-zero, otherwise "0" stays. The colour line divides regardless; in double a
                // zero divisor gives infinity or NaN, and NaN takes the down colour.
                if (renGouVolume != 0) {
                    try {
                        diffValue = String.format("%.2f", renGuVolume / renGouVolume);
                    } catch (Exception e) {
                        // keep the default value
                    }
                }
                diffTextColor = renGuVolume / renGouVolume > 0 ? getColorResource(R.color.ql_price_up) : getColorResource(R.color.ql_price_down);
                xianhuoTextColor = renGuVolumeColor;
                qihuoTextColor = renGouVolumeColor;

            } else if (counter == 2) {
                qihuoValue = String.format("%.0f", renGouAmount);
                xianhuoValue = String.format("%.0f", renGuAmount);
                if (renGouAmount != 0) {
                    try {
                        diffValue = String.format("%.2f", renGuAmount / renGouAmount);
                    } catch (Exception e) {
                        // keep the default value
                    }
                }
                diffTextColor = renGuAmount / renGouAmount > 0 ? getColorResource(R.color.ql_price_up) : getColorResource(R.color.ql_price_down);
                xianhuoTextColor = renGuAmountColor;
                qihuoTextColor = renGouAmountColor;

            } else if (counter == 3) {
                qihuoValue = String.format("%.0f", renGouNetVolume);
                xianhuoValue = String.format("%.0f", renGuNetVolume);
                try {
                    // Rows 3 and 5 show RenGou minus RenGu instead of a ratio.
                    diffValue = String.format("%.2f", renGouNetVolume - renGuNetVolume);
                } catch (Exception e) {
                    // keep the default value
                }
                diffTextColor = getColorResource((renGouNetVolume - renGuNetVolume) > 0 ? R.color.ql_price_up : R.color.ql_price_down);
                xianhuoTextColor = renGuNetVolumeColor;
                qihuoTextColor = renGouNetVolumeColor;

            } else if (counter == 4) {
                qihuoValue = String.format("%.0f", renGouPosition);
                xianhuoValue = String.format("%.0f", renGuPosition);
                if (renGouPosition != 0) {
                    try {
                        diffValue = String.format("%.2f", renGuPosition / renGouPosition);
                    } catch (Exception e) {
                        // keep the default value
                    }
                }
                diffTextColor = getColorResource((renGuPosition / renGouPosition) > 0 ? R.color.ql_price_up : R.color.ql_price_down);
                xianhuoTextColor = renGuPositionColor;
                qihuoTextColor = renGouPositionColor;
            } else if (counter == 5) {
                qihuoValue = String.format("%.0f", renGouPositionChange);
                xianhuoValue = String.format("%.0f", renGuPositionChange);
                try {
                    diffValue = String.format("%.2f", renGouPositionChange - renGuPositionChange);
                } catch (Exception e) {
                    // keep the default value
                }
                diffTextColor = (renGouPositionChange - renGuPositionChange) > 0 ? getColorResource(R.color.ql_price_up) : getColorResource(R.color.ql_price_down);
                xianhuoTextColor = renGuPositionChangeColor;
                qihuoTextColor = renGouPositionChangeColor;
            } else if (counter == 6) {
                // Row 6 values are already in percent units, so "%" is appended to each.
                qihuoValue = String.format("%.2f%%", renGouYb);
                xianhuoValue = String.format("%.2f%%", renGuYb);
                try {
                    diffValue = String.format("%.2f%%", renGouYb - renGuYb);
                } catch (Exception e) {
                    // keep the default value
                }
                diffTextColor = (renGouYb - renGuYb) > 0 ? getColorResource(R.color.ql_price_up) : getColorResource(R.color.ql_price_down);
                xianhuoTextColor = renGuYbColor;
                qihuoTextColor = renGouYbColor;
            } else if (counter == 7) {
                if (dataList != null) {
                    // Sorting the entries by value in ascending order puts the lowest payoff
                    // first. When no pair was recorded, the method returns at once, leaving row 7
                    // and any later rows untouched.
                    lists.addAll(map.entrySet());
                    Collections.sort(lists, new Comparator<Map.Entry<Double, Double>>() {
                        @Override
                        public int compare(Map.Entry<Double, Double> doubleEntry, Map.Entry<Double, Double> doubleEntry2) {
                            return doubleEntry.getValue().compareTo(doubleEntry2.getValue());
                        }
                    });
                    if (lists.isEmpty()) {
                        return itemDatas;
                    }
                    // Price with the smallest total payoff
                    Map.Entry<Double, Double> entry = lists.get(0);
                    diffValue = String.format("%.2f", entry.getKey());
                    diffTextColor = (entry.getKey() > 0) ? getColorResource(R.color.ql_price_up) : getColorResource(R.color.ql_price_down);
                } else {
                    // The precomputed price is divided by 10000 before it is formatted to two
                    // decimals.
                    diffValue = String.format("%.2f", dataComputer.maxPainPrice / 10000.0);
                    diffTextColor = (dataComputer.maxPainPrice / 10000.0 > 0) ? getColorResource(R.color.ql_price_up) : getColorResource(R.color.ql_price_down);
                }
            }

            // Row 0 is skipped, so it keeps whatever the caller put there.
            if (counter != 0) {
                data.setRenGouValue(qihuoValue);
                data.setRenGuValue(xianhuoValue);
                data.setAllValue(diffValue);
                data.setTextColorRenGou(qihuoTextColor);
                data.setTextColorRenGu(xianhuoTextColor);
                data.setTextColorAll(diffTextColor);
            }
            counter++;
        }
        return itemDatas;
    }

    /**
     * Resolves a colour through the application context, which lets fillStatistics colour values
     * without a Context argument.
     */
    private static int getColorResource(int colorId) {
        return androidx.core.content.ContextCompat.getColor(QlMobileApp.getInstance().getContext(), colorId);
    }

    /**
     * Delegates to buildPriceItem with the same arguments.
     */
    public static StockItemData getDishPriceItem(Context context, int price, int preclose, int volunit, int titleNow) {
        return buildPriceItem(context, price, preclose, volunit, titleNow);
    }

    /**
     * Delegates to buildPriceItem with the same arguments.
     */
    public static StockItemData getPriceItem(Context context, int price, int preclose, int volunit, int titleNow) {
        return buildPriceItem(context, price, preclose, volunit, titleNow);
    }

    /**
     * Delegates to buildPriceItemByRef, which colours by an arbitrary reference price.
     */
    public static StockItemData createCompareItem(Context context, int price, int reference, int volunit, int titleNow) {
        return buildPriceItemByRef(context, price, reference, volunit, titleNow);
    }

    /**
     * Delegates to buildSignedItem; setColor chooses sign-based colouring.
     */
    public static StockItemData createValueItem(Context context, int price, int volunit, int titleNow, boolean setColor) {
        return buildSignedItem(context, price, volunit, titleNow, setColor);
    }

    /**
     * Delegates to buildSignedItem with the same arguments.
     */
    public static StockItemData getValueItem(Context context, int price, int volunit, int titleNow, boolean setColor) {
        return buildSignedItem(context, price, volunit, titleNow, setColor);
    }

    /**
     * Returns the index-th field split by delim, counted from 1 and trimmed of spaces.
     */
    public static String getValueAtIndex(String str, int index, char delim) {
        return extractToken(str, index, delim);
    }

    /**
     * True only for null or zero length; whitespace-only text counts as non-empty.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * TextUtils.equals: true when both are null or both hold the same characters.
     */
    public static boolean equalsStrings(CharSequence first, CharSequence second) {
        return TextUtils.equals(first, second);
    }

    /**
     * A signed decimal number such as "12", "-0.35" or "1.5E7"; null and "" are not numeric.
     */
    public static boolean isNumeric(String text) {
        // A leading '+', a bare ".5" and a trailing "." do not match.
        return text != null && text.matches("-?[0-9]+(\\.[0-9]+)?([eE][-+]?[0-9]+)?");
    }

    /**
     * Account shown in a login field: the middle characters become '*', the first and last three
     * (one for accounts of six characters or fewer) stay readable.
     */
    public static String maskMiddle(String account) {
        // Null and accounts shorter than three characters come back unchanged. Example: "12345678"
        // keeps three characters at each end and gives "123**678"; "abcd" keeps one and gives
        // "a**d".
        if (account == null || account.length() < 3) {
            return account;
        }
        int keep = account.length() > 6 ? 3 : 1;
        StringBuilder masked = new StringBuilder(account.substring(0, keep));
        for (int i = keep; i < account.length() - keep; i++) {
            masked.append('*');
        }
        return masked.append(account.substring(account.length() - keep)).toString();
    }

    /**
     * The account to log in with: the stored account when the field still shows its masked form,
     * else the text typed into the field.
     */
    public static String fallbackIfMasked(String typed, String account) {
        // Example: a stored "12345678" with typed text "123**678" returns "12345678". Any other
        // typed text, or an empty stored account, returns the typed text.
        if (!isEmpty(account) && equalsStrings(typed, maskMiddle(account))) {
            return account;
        }
        return typed;
    }

    /**
     * Axis label for a count or amount: 亿 from 10^8, 万 from 10^4, two decimals.
     */
    public static String formatCountCn(Double value) {
        // null counts as 0 and prints "0.00". Example: 123456789 gives "1.23亿" and 12345 gives
        // "1.23万". The sign is kept, so -20000 gives "-2.00万". Formatting follows the default
        // locale.
        double number = value == null ? 0 : value;
        if (Math.abs(number) >= 100000000) {
            return String.format("%.2f亿", number / 100000000);
        }
        if (Math.abs(number) >= 10000) {
            return String.format("%.2f万", number / 10000);
        }
        return String.format("%.2f", number);
    }
}
