/*
 * Holds up to two labelled values per row, using one of two constructors.
 */
package com.sellalia.common.bean;

/**
 * 买卖5,和买卖10
 */
public class SingleBuySellInfo {
    public String key;
    public StockItemData value;
    public String key2;
    public String value2;
    public StockItemData value3;

    /**
     * The parameters run value2 before key2, so callers must pass value2 third.
     */
    public SingleBuySellInfo(String key, StockItemData value, String value2, String key2, StockItemData value3) {
        this.key = key;
        this.value = value;
        this.key2 = key2;
        this.value2 = value2;
        this.value3 = value3;
    }

    /**
     * Leaves key2 and value3 null.
     */
    public SingleBuySellInfo(String key, StockItemData value, String value2) {
        this.key = key;
        this.value = value;
        this.value2 = value2;
    }
}
