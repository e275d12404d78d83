/*
 * A name/value pair; the constructor takes the name before the value.
 */
package com.sellalia.common.bean;

public class StockWTJGType {
    public String value;
    public String name;

    public StockWTJGType(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
