/*
 * One row holding a label, a StockItemData price and a volume string, all set through the
 * constructor.
 */
package com.sellalia.common.bean;

public class FiveDisc {
    public String label;
    public StockItemData price;
    public String volume;

    public FiveDisc(String label, StockItemData price, String volume) {
        this.label = label;
        this.price = price;
        this.volume = volume;
    }
}
