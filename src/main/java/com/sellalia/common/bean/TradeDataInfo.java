package com.sellalia.common.bean;

/**
 * Row data kept as strings, except for the held quantity.
 */
public class TradeDataInfo {


    public String BBWY_ONE_CODE;//股票代码
    public String BBWY_ONE_ETF;//ETF代码
    public int BBWY_ONE_Have;//持有数量
    public String BBWY_ONE_IsChe;//是否可撤
    public String BBWY_THR_Bengjin;//净泡差
    public String BBWY_THR_QiXian;//剩余期限
    public String BBWY_TWO_StrategyDetails;//优先策略

}
