/*
 * Carries a page choice as two ints. Constants from different groups share values: SUB_INDEX_HQ
 * and SUB_INDEX_HQ_TREND are both 2, so each index must be read against its own group.
 */
package com.sellalia.common.bean;

public class PageEvent {

    public final static int SUB_INDEX_HQ = 2;
    public final static int SUB_INDEX_TRADE = 4;

    public final static int SUB_INDEX_HQ_DETAIL = 0;
    public final static int SUB_INDEX_HQ_TREND = 2;

    public final static int SUB_INDEX_TRADE_BUY = 0;
    public final static int SUB_INDEX_TRADE_SELL = 1;


    public int subIndex;
    public int secondSubIndex;

    public PageEvent(int subIndex, int secondSubIndex) {
        this.subIndex = subIndex;
        this.secondSubIndex = secondSubIndex;
    }
}
