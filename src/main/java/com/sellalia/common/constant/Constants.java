package com.sellalia.common.constant;

/**
 * Scopes of the quote server's code searches. The byte arrays list the markets a code lookup
 * ([145,11]) covers: 1 and 2 are the Shanghai and Shenzhen stock markets, 18 and 19 their option
 * markets. The ints are the type byte of a text search ([145,46]): 0 all markets, 1 Shanghai and
 * Shenzhen stocks, 2 options.
 */
public class Constants {

    public static final byte[] QUERY_CODE_TYPE = {1, 2};

    /**
     * These are the markets StockGridAdapter treats as options when it sets a call or put type.
     */
    public static final byte[] CODE_SEARCH_TYPE = {18, 19};

    /**
     * This has the same markets as QUERY_CODE_TYPE but is its own array.
     */
    public static final byte[] DEFAULT_HQ_PAGE = {1, 2};

    public static final int SEARCH_TYPE = 0;

    public static final int HS_MARKETS = 1;

    public static final int QUERY_TYPE = 2;
}
