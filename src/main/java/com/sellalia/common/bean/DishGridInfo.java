/*
 * One grid cell: a label, a StockItemData value created for each instance, a text and an index.
 */
package com.sellalia.common.bean;

public class DishGridInfo {
    public String label;
    public StockItemData value = new StockItemData();
    public String text;
    public int index;
}
