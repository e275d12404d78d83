/*
 * List item with a title flag, a label and a color flag, all set through the constructor.
 */
package com.sellalia.common.bean;

public class ItemInfo {
    public boolean isTitle;
    public String label;
    public boolean color;

    public ItemInfo(boolean isTitle, String label, boolean color) {
        this.isTitle = isTitle;
        this.label = label;
        this.color = color;
    }
}
