/*
 * Adds xwh, wtbh, wtDate, tradeMarket, OrderXwh and the holder account gdzh to TradeBaseBean.
 */
package com.sellalia.common.bean;

public class DisEntrustBean extends TradeBaseBean {
    public String xwh;
    public String wtbh;
    public String wtDate;
    public int tradeMarket;
    public String OrderXwh;
    public String gdzh;
}
