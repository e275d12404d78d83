package com.sellalia.common.bean;

/**
 * Dates use the YYYYMMDD format; a market of 0 means all markets.
 */
public class TradeHistoryQueryBean extends TradeBaseBean {
    public String startDate;    //查询开始日期（格式：YYYYMMDD）
    public String endDate;      //查询结束日期（格式：YYYYMMDD）                可为空也可以有数值
    public int market;          //市场范围    0-所有市场                        可为空也可以有数值
    public String qqdm;         //证券代码    空                                可为空也可以有数值
    public String hydm;         //查询范围    0-香港红股
    public String wtbh;
}
