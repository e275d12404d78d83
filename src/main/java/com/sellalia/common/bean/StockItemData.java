/*
 * Holds one displayed cell of a stock list. The text starts as a dash placeholder, and the cell
 * also carries color and left/right layout flags.
 */
package com.sellalia.common.bean;

public class StockItemData {
    public String stockItem = "- - - -";
    public int bgColorId = -1;
    public int colorId;
    public int compareFlag = 0; // +红色（自选）,0绿色
    /**
     * 区分自选涨跌的颜色布局
     */
    public boolean isLight = false;
    public boolean isDefaultSelection;
    public int leftType = -1;
    public int rightType = -1;

    public StockItemData() {

    }

    //默认状态下item的内容图片颜色
    public StockItemData(int colorId) {
        this.colorId = colorId;
    }

    /**
     * Sets the text and color, while bgColorId, leftType and rightType keep their -1 defaults.
     */
    public StockItemData(String stockItem, int colorId) {
        this.stockItem = stockItem;
        this.colorId = colorId;
    }
}
