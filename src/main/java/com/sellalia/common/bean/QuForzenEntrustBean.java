/*
 * TradeBaseBean query; wtbh starts as "", other strings null.
 */
package com.sellalia.common.bean;

public class QuForzenEntrustBean extends TradeBaseBean {

    public int market;

    public String zjzh;

    public String tradePwd;

    public String wtbh = "";

    public String zqdm;
}
