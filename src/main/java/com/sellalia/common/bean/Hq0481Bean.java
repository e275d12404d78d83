package com.sellalia.common.bean;

public class Hq0481Bean {
    public int checkKey;        //校验码

    //用来存储是否禁用股票类型
    public String stockStatus; //股票市场

    /**
     * The status fields hold per-market flags for whether each type of security is disabled.
     */
    public String fundStatus; //基金市场

    //以下为期权新增
    public String financStatus; //融资融券市场

    public String tradeStatus; //交易市场
}
