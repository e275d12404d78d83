package com.sellalia.stockmarket;

import com.sellalia.utils.StockFieldUtils;

import java.util.Arrays;

/**
 * Market and column tables of the stock market screen. A sub-market code read from gphqlist.ini
 * maps to the market and security type that the rank request asks for, and each field set
 * (1001 to 1011) names the columns a list shows. selectFields fills the shared arrays, so a
 * request reads them right after the call.
 */
public class MarketCodes {

    /**
     * Sub-market code, market, security type: 沪深 1-7, 港股 11-20, 美股 21-23.
     */
    private static final int[][] MARKET_CODES = {
            {1, 1, 1}, {2, 2, 1}, {3, 1, 2}, {4, 2, 2}, {5, 2, 3}, {6, 1, 3}, {7, 1, 4},
            {11, 3, 1}, {12, 3, 3}, {13, 3, 4}, {14, 3, 2}, {15, 3, 5},
            {21, 4, 1}, {22, 4, 3}, {23, 4, 2}};

    /**
     * Sub-market code, market, security type: 期货 30-40 and 43.
     */
    private static final int[][] FUTURES_CODES = {
            {30, 5, 2}, {31, 5, 1}, {32, 6, 1}, {33, 7, 1}, {34, 8, 1}, {35, 8, 2}, {36, 8, 3},
            {37, 8, 4}, {38, 8, 5}, {39, 8, 6}, {40, 8, 7}, {43, 6, 2}};

    /**
     * Sub-market code, market, security type: 全球 41-42 and 44-45.
     */
    private static final int[][] GLOBAL_CODES = {{41, 10, 2}, {42, 10, 1}, {44, 11, 1}, {45, 12, 1}};

    /**
     * 港股 lists asked for by board id (request 24) instead of by market.
     */
    private static final String[][] BOARD_IDS = {{"19", "HKRED"}, {"20", "HKSOE"}};

    private static final CharSequence[] STOCK_TITLES = {"名称", "代码", "最新价", "涨跌幅", "涨跌", "成交量", "成交额", "换手率", "今开", "最高", "最低", "昨收"};
    /**
     * Parallel to STOCK_TITLES in length and order, e.g. 名称 is key 12 and 代码 key 10; change both
     * together.
     */
    private static final int[] STOCK_COLUMNS = {12, 10, 5, 23, 17, 6, 7, 15, 2, 3, 4, 1};
    private static final CharSequence[] INDEX_TITLES = {"名称", "代码", "最新价", "涨跌幅", "涨跌", "上涨", "平盘", "下跌", "成交量", "成交额"};
    private static final int[] INDEX_COLUMNS = {12, 10, 5, 23, 17, 42, 43, 44, 6, 7};
    private static final CharSequence[] FUTURES_TITLES = {"名称", "代码", "最新价", "涨跌幅", "涨跌", "持仓量", "持仓变化", "结算价", "昨结", "成交量"};
    /**
     * 160 and 163 fit in a byte and are requested; 502 and 503 don't, and are left out.
     */
    private static final int[] FUTURES_COLUMNS = {12, 10, 5, 23, 17, 160, 502, 503, 163, 6};
    private static final CharSequence[] GLOBAL_TITLES = {"名称", "代码", "最新价", "涨跌幅", "涨跌", "今开", "最高", "最低", "昨收"};
    private static final int[] GLOBAL_COLUMNS = {12, 10, 5, 23, 17, 2, 3, 4, 1};

    /**
     * Fields every row carries besides its columns: market, type and the price scale.
     */
    private static final int[] BASE_FIELDS = {9, 11, 19, 22, 188};

    public static CharSequence[] titles = STOCK_TITLES;
    /**
     * Column keys of StockItemFactory, parallel to titles; the first two are name and code.
     */
    public static int[] columnIds = STOCK_COLUMNS;
    /**
     * The field each title sorts on, parallel to titles.
     */
    public static int[] sortFields = STOCK_COLUMNS;
    /**
     * BASE_FIELDS, then the columns below 256, e.g. 5 + 12 = 17 bytes for 1001 and 5 + 8 = 13 for
     * 1007.
     */
    public static byte[] fieldIds;
    /**
     * The same array as fieldIds, not a copy.
     */
    public static byte[] requestFieldIds;

    static {
        // Runs at class load, so the arrays are filled before any request reads them.
        selectFields(1001);
    }

    public static void selectFields(int fieldSet) {
        // Any field set not named below, 1001 included, gets the stock columns.
        if (fieldSet == 1004 || fieldSet == 1006) {
            titles = INDEX_TITLES;
            columnIds = INDEX_COLUMNS;
        } else if (fieldSet == 0 || fieldSet == 1007 || fieldSet == 1008 || fieldSet == 1011) {
            titles = FUTURES_TITLES;
            columnIds = FUTURES_COLUMNS;
        } else if (fieldSet == 1009 || fieldSet == 1010) {
            titles = GLOBAL_TITLES;
            columnIds = GLOBAL_COLUMNS;
        } else {
            titles = STOCK_TITLES;
            columnIds = STOCK_COLUMNS;
        }
        // The same array as columnIds, so a column sorts on its own key, keys above 255 included.
        sortFields = columnIds;
        // Keys above 255 are worked out on the client from the fields sent, so they are not asked for.
        byte[] fields = new byte[BASE_FIELDS.length + columnIds.length];
        int count = 0;
        for (int field : BASE_FIELDS) {
            // 188 does not fit a signed byte and is stored as -68, bit pattern 0xBC.
            fields[count++] = (byte) field;
        }
        for (int field : columnIds) {
            if (field < 256) {
                fields[count++] = (byte) field;
            }
        }
        // Trims to the fields actually written, e.g. 13 of 15 for the futures set.
        fieldIds = Arrays.copyOf(fields, count);
        requestFieldIds = fieldIds;
    }

    public static int[] getMarketCodes(int type) {
        return find(MARKET_CODES, type);
    }

    public static int[] getFuturesCodes(int type) {
        return find(FUTURES_CODES, type);
    }

    public static int[] getGlobalCodes(int type) {
        return find(GLOBAL_CODES, type);
    }

    public static String getBoardId(int type) {
        for (String[] board : BOARD_IDS) {
            // Compared as text, so type 19 finds "19" and gives HKRED.
            if (board[0].equals(String.valueOf(type))) {
                return board[1];
            }
        }
        // "" means the list is asked for by market, not by board.
        return "";
    }

    /**
     * Ascending sort type of a field; the caller sets bit 0x80 for descending.
     */
    public static int toSortType(int field) {
        // false selects the ascending type.
        return StockFieldUtils.toSortType(field, false);
    }

    /**
     * An unknown code gives market 0 and type 0.
     */
    private static int[] find(int[][] table, int type) {
        for (int[] row : table) {
            if (row[0] == type) {
                // A new array on every call, so a caller may change it without touching the table.
                return new int[]{row[1], row[2]};
            }
        }
        return new int[]{0, 0};
    }
}
