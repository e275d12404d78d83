/*
 * Request parameters for a stock alert: code, market and mmlb, which defaults to 1.
 */
package com.sellalia.common.bean;

public class WarnBean extends StockBaseBean {
    public String zqdm = "";
    public int market = 0;
    public int mmlb = 1;

}
