/*
 * Request on TradeBaseBean whose defaults set mmlb and kpcFlag to 1 and xqType to "". toString
 * prints labelled fields, including the inherited zjzh, but only a subset of them.
 */
package com.sellalia.common.bean;

/**
 * Description : 查询委托最大数量的bean类
 */
public class QuMaxAmount extends TradeBaseBean {

    public int market;
    public String gdzh;
    public String wtPrice;
    public String hydm;
    public int mmlb = 1;
    public int kpcFlag = 1;
    public int jglb;
    public int fokFlag;
    public int bdFlag;
    public String contractCode2;
    public String xqType = "";
    public int zqlb;

    @Override
    public String toString() {
        return "合约代码:" + hydm + "交易市场:" + market + "资金账号:"
                + zjzh + "股东账号:" + gdzh + "委托价格:" + wtPrice + "买卖类别:" + mmlb +
                "价格类别：" + jglb;
    }
}
