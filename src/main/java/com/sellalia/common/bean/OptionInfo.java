/*
 * Holds one contract's codes, market, type and date. xqj is a boxed Double, so it stays null until
 * set.
 */
package com.sellalia.common.bean;

public class OptionInfo {

    public String zqdm; // 合约代码
    public String zqmc; // 合约名称
    public String hydm;
    public int market;
    public Double xqj;
    public int type; // 合约代码的类型
    public String dqDate; // 期权到期日

    /**
     * Concatenation renders null fields, including a null xqj, as the text null instead of
     * throwing.
     */
    @Override
    public String toString() {
        return "OptionInfo{" +
                "zqdm='" + zqdm + '\'' +
                ", zqmc='" + zqmc + '\'' +
                ", hydm='" + hydm + '\'' +
                ", market=" + market +
                ", xqj=" + xqj +
                ", type='" + type + '\'' +
                '}';
    }
}
