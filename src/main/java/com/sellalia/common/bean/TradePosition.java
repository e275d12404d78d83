package com.sellalia.common.bean;

/**
 * Position query; wtbh starts empty so that the first page asks from the beginning.
 */
public class TradePosition extends TradeBaseBean {
    //address=/position 股东持仓查询  请求TC_STR  响应TC_TABLE
    public int market;      //股东所在市场0-所有市场 1-上海市场 2-深圳市场       可空
    public String hydm;        //股东代码    为零时，查询所有股东代码的持仓   可空
    /**
     * 0 sorts by code; 1 to 3 sort by the rate and loss columns.
     */
    public int flag = 0;     //排序方式 0 按证券代码排序 1 按汇率变动排序 2 按汇率效果排序 3 按滚存损益排序                       可空
    public String wtbh = "";     //已经回报的委托编号，用于翻页请求       可空
}
