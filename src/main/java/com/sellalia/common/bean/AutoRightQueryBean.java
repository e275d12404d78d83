/*
 * Query fields for the auto-exercise setting: option contract, underlying, holder account and
 * market.
 */
package com.sellalia.common.bean;

/**
 * 行权自动弃权委托默认定制--查询
 */
public class AutoRightQueryBean extends TradeBaseBean {
    public String zqdm;
    public String hydm;
    public String gdzh;
    public int market;
}
