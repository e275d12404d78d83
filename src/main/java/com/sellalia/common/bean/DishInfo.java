package com.sellalia.common.bean;

/**
 * One row of the quote grid: a label and two values on the left (value, value2, value3), and the
 * same on the right (value4, value5, value6).
 */
public class DishInfo {
    public String value;
    public StockItemData value2;
    public StockItemData value3;
    public String value4;
    public StockItemData value5;
    public StockItemData value6;

    /**
     * The arguments are stored as given, with no null checks, in the same order as the fields: the
     * left group first.
     */
    public DishInfo(String value, StockItemData value2, StockItemData value3,
                    String value4, StockItemData value5, StockItemData value6) {
        this.value = value;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
        this.value6 = value6;
    }
}
