/*
 * Paging, type flag and date-range parameters shared by trade query request beans.
 */
package com.sellalia.common.bean;

public class TradeBaseBean extends BaseBean {
    public int requesNum;
    public int start;
    public String type;                //用于查询参数/委托查询，历史委托，成交查询时的flag’0-查询全部未成交的委托 1-查询可以撤单的委托 ’
    public String dataStart;//历史交割数据查询时间段
    public String dataStop;
}
