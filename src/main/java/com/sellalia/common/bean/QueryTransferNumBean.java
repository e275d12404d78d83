/*
 * TradeBaseBean query; gdzh and zqdm start as "", not null.
 */
package com.sellalia.common.bean;

public class QueryTransferNumBean extends TradeBaseBean {
    public String gdzh = "";  //股东账号
    public String zqdm = "";
    public int mmlb;
    public int market;
}
