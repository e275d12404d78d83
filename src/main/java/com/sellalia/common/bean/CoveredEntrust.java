package com.sellalia.common.bean;

/**
 * 备兑开平仓
 */

public class CoveredEntrust extends TradeBaseBean {

    public String gdzh = ""; //合约股东账号
    public String zqdm = ""; //合约代码
    public int market; //交易市场
    /**
     * Quantity is kept as text.
     */
    public String wtsl; //委托数量

    public int mmlb; //委托类别


}
