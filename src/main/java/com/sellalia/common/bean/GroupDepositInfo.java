package com.sellalia.common.bean;

/**
 * 组合保证金
 */

public class GroupDepositInfo implements Comparable<GroupDepositInfo> {

    public String dwbzjsq; //单位保证金实缴
    public String dwbzjsf ; //单位保证金实收
    public String title; //组合信息
    public PositionInfo topValues;
    public PositionInfo bottomValues;
    public String bzjsf; //保证金实收
    public String kbsl; //可备数量
    public String kysl; //可用数量
    public String cldm; //策略代码
    public String clmc; //策略名称
    public String zqmc; //合约名称
    public int type;
    public boolean isShowbzjsq = true;
    public boolean isShowbzjsf = true;

    @Override
    public int compareTo(GroupDepositInfo o) {
        // Sorts by bzjsf in descending order.
        // A null or non-numeric bzjsf throws.
        return Double.compare(Double.parseDouble(o.bzjsf), Double.parseDouble(bzjsf));
    }
}
