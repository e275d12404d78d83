/*
 * Request fields for a combination margin operation: fund account, password, holder account,
 * market, combination code and id, margin type, two legs that each have a code and a direction, a
 * quantity and a date range.
 */
package com.sellalia.common.bean;

/**
 * 组合保证金
 */
public class GroupDepositBean {

    public String zjzh; //资金账号
    public String passWord; //密码
    public String gdzh; //股东账号
    /**
     * Starts at -1, so a bean whose market was never set does not read as market 0.
     */
    public int market = -1; //市场
    public String comboCode; //组合编码
    public String comboId;
    public int type; //保证金制度
    public String LegCode1; //代码1
    public int LegDirect1; //方向1
    public String LegCode2; //代码2
    public int LegDirect2; //方向2
    public String wtNum; //委托数量
    public String startDate; //开始时间
    public String endDate; //结束时间


    /**
     * Lists every field except gdzh.
     */
    @Override
    public String toString() {
        return "GroupDepositBean{" +
                "zjzh='" + zjzh + '\'' +
                ", passWord='" + passWord + '\'' +
                ", market=" + market +
                ", comboCode='" + comboCode + '\'' +
                ", comboId='" + comboId + '\'' +
                ", type=" + type +
                ", LegCode1='" + LegCode1 + '\'' +
                ", LegDirect1=" + LegDirect1 +
                ", LegCode2='" + LegCode2 + '\'' +
                ", LegDirect2=" + LegDirect2 +
                ", wtNum=" + wtNum +
                ", startDate='" + startDate + '\'' +
                ", endDate='" + endDate + '\'' +
                '}';
    }
}
