/*
 * Holds the fields of an exercise setting request and extends TradeBaseBean, from which it takes
 * zjzh. settingWay chooses whether the setting applies by contract zqType, by market or by
 * contract type hyType, and controlSwitch chooses between forbidding and allowing auto exercise.
 * toString lists the account, codes, types and both switches, but leaves out names, dates, clValue
 * and xqNum.
 */
package com.sellalia.common.bean;

/**
 * 行权委托
 */

public class AutoRightBean extends TradeBaseBean {
    //自动弃权设置类型 0：按照合约设置(zqType) 1：按照市场(market) 2：按照合约类型(hyType)
    public int settingWay;
    //自动弃权控制模式 1：禁止自动行权 2：自动行权
    public int controlSwitch;
    //期权合约
    public String zqdm = "";
    //证券名称
    public String bdzqName;
    //期权标的
    public String hydm;
    public int market;
    public int zqType;
    //合约类型（认购/认沽）
    public String hyType;
    //策略类型(保留字段，传固定值 0
    public int clType;
    public String clValue;
    //股东账号
    public String gdzh;
    public String hyName;
    //起始日期
    public String startDate;
    //结束日期
    public String endDate;
    public String xqNum;

    @Override
    public String toString() {
        return "zjzh:" + zjzh +
                ",gdzh:" + gdzh +
                ",zqdm:" + zqdm +
                ",zqType:" + zqType +
                ",hydm:" + hydm +
                ",hyType:" + hyType +
                ",clType:" + clType +
                ",market:" + market +
                ",controlSwitch:" + controlSwitch +
                ",settingWay:" + settingWay;
    }
}
