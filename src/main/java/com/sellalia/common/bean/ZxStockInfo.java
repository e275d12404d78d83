/*
 * Holds one watchlist entry with its code, market, display options, selection state and available
 * quantity.
 */
package com.sellalia.common.bean;

public class ZxStockInfo {

    public String name;
    public String zqdm;
    public byte market;
    public boolean remind = false;
    public byte priceTimes;
    public String hytype;
    public int openType = -1;//是否有期权权证ConfConsts.ZX_OPENPZMODULE_NO ConfConsts.ZX_OPENPZMODULE_YES
    public int bdFlag = -1;//债券对冲默认下单方式  0 买入，1 卖出
    public boolean isReSelect = false;//选中状态tag
    public String kysl = "";//可用数量
    public int kyslShowStyle = 0;//可用数量显示的样式：0表示涨跌色，1白色，2灰色

    public ZxStockInfo() {
    }

    /**
     * Narrows the int market to a byte and resets the other fields to their defaults, leaving kysl
     * and kyslShowStyle at their initializers.
     */
    public ZxStockInfo(int market) {
        name = "";
        zqdm = "";
        this.market = (byte) market;
        remind = false;
        priceTimes = 0;
        hytype = "";
        openType = -1;
        bdFlag = -1;
        isReSelect = false;
    }
}
