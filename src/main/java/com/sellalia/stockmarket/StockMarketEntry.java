/*
 * Plain holder for one tab in the market or sub-market row: a label, a type string, a code, and a
 * selected flag that the click handlers set to 1 for the picked tab and 0 for the others.
 */
package com.sellalia.stockmarket;

public class StockMarketEntry {
    String name;
    String type;
    String code;
    int selected;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

}
