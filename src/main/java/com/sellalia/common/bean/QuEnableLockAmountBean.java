/*
 * TradeBaseBean query; gdzh starts as "" rather than null.
 */
package com.sellalia.common.bean;

public class QuEnableLockAmountBean extends TradeBaseBean {

    public int market;
    public String gdzh = "";

}
