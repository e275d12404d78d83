/*
 * Holds market and four strings, all null until assigned.
 */
package com.sellalia.common.bean;

public class QuotaBean {

    public int market;
    // 资金账户	股东账户	交易密码	买入金额（可选,可为0）

    public String buyQuotaAmount;
    public String zjzh;
    public String gdzh;
    public String tradePwd;


}
