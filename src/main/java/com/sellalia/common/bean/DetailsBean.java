/*
 * Adds detail values to StockBaseBean. The Option fields hold name, quantity, current price,
 * exercise price, exercise date and outlay, and the Stock fields follow the same suffixes with
 * some different types.
 */
package com.sellalia.common.bean;

public class DetailsBean extends StockBaseBean {
    public  String OptionName;//名称
    public  String OptionSl;//数量
    public double  OptionXj;//现价
    public double  OptionXqj;//行权价
    public  String OptionXqrq;//行权日期
    public  String OptionZc;//支出
    public  int  StockSl;
    public  double  StockXj;
    public  String  StockZc;
    public  String  StockXqrq;
    public  String  StockName;
    public  String StockXqj;
}
