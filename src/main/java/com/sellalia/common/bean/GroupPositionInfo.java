package com.sellalia.common.bean;

import android.util.SparseArray;

/**
 * 组合持仓查询
 */

public class GroupPositionInfo {

    //合约编码
    public String comboCode;
    //组合编码
    public String comboId;
    //组合名称
    public String comboName;

    //合约1编码
    public String LegCode1;
    //合约2编码
    public String LegCode2;
    //合约1代码
    public String LegName1;
    //合约2代码
    public String LegName2;
    //卖出
    public int LegDirect1;
    //买入
    public int LegDirect2;
    //卖出1
    public String LegDirectN1;
    //买入2
    public String LegDirectN2;
    //限制组合持仓数量
    public String bzjsq;
    /**
     * Defaults to "0" rather than null, so it can be parsed as a number.
     */
    public String dwbzjsq = "0"; //单位保证金实缴
    //可备数量
    public String kbsl;
    //可用数量
    public String kysl;
    //开始时间
    public String startDate;
    //结束时间
    public String endDate;
    //当前时间
    public int dqDate;
    //序号
    public int xuhao;
    //市场
    public int market;
    //市场名称
    public String marketName;
    //持仓数量
    public int cysl;

    //成份数目
    public int legCount;

    //交易类型
    public String LegTypeN1;
    public String LegTypeN2;
    public String LegType1;
    public String LegType2;
    //交易数量
    public int LegAmount1;
    public int LegAmount2;

    /**
     * Transient raw field map keyed by field number; it is not serialized.
     */
    public transient SparseArray<String> FiledList = new SparseArray<String>();

}
