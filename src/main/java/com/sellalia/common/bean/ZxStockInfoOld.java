package com.sellalia.common.bean;

/**
 * A watchlist entry shaped like ZxStockInfo but without priceTimes, kysl or kyslShowStyle.
 */
public class ZxStockInfoOld {
    public String name;
    public String zqdm;
    public byte market;
    public boolean remind = false;
    public String hytype;
    public int openType = -1;//是否有期权权证ConfConsts.ZX_OPENPZMODULE_NO ConfConsts.ZX_OPENPZMODULE_YES
    public int bdFlag = -1;//债券对冲默认下单方式  0 买入，1 卖出
    public boolean isReSelect = false;//选中状态tag
}
