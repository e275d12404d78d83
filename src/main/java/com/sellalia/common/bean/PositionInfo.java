/*
 * Serializable holder for one position record: most values are strings so they pass through
 * without numeric conversion, while Balance, type, HaveNum, dqDays, unit, tradeMarket and bdFlag
 * are ints. bzj and dwbzj start as "0", num, bdName, bdNum and CBJ as "", and the other strings
 * start as null. The boolean flags start false.
 */
package com.sellalia.common.bean;

import com.sellalia.zhdc.ui.bean.SparseArraySerializable;

import java.io.Serializable;

/**
 * 持仓信息
 */
public class PositionInfo implements Serializable {

    /**
     * Part of the serialized form; changing it makes objects written before the change fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;
    public String comboAmount;
    public String hyType;
    public String sjcc; // 实际持仓
    public String kysl; // 可用数量
    public String hyName; // 合约名称
    public String xqj; // 行权价
    public String cjsz; // 成交时占用
    public String typeName; // 类别
    public String ccjj; // 成本金额
    public String dqDate; // 到期时间
    public int Balance; // 合约乘数
    public int type; // 成本计价方式
    public String ljpcyk; // 累计盈亏
    public String drpcyk; // 当日盈亏
    public String gdzh; // 股东账号
    public String buyCb; // 买入成本
    public int HaveNum; // 持仓数量
    public String sellPrice; // 卖出成本
    public String buyPrice; // 持仓均价
    public String hydm; // 期权合约代码
    public String contractID; // 期权合约代码(深市)
    public String xqyk; // 估计盈亏
    public String xj; // 现价
    public String num = "";
    /**
     * Java serialization writes every non-transient field, so this type must itself be
     * serializable or writing a PositionInfo throws NotSerializableException.
     */
    public SparseArraySerializable<String> reponseValues = new SparseArraySerializable<String>();


    public String fdyk; // 浮动盈亏
    public int dqDays; // 剩余期限
    public String zqdm; // 合约代码
    public String zqmc;
    public int unit;
    public String jrjsjPrice; // 今日结算价
    public String zrjsjPrice; // 昨日结算价
    /**
     * Starts as "0" rather than null, so an unfilled record still shows a number.
     */
    public String bzj = "0"; // 保证金
    public String dwbzj = "0"; // 单位保证金
    public boolean isSelected = false;
    public boolean isHasPosition = false;
    public String totalloss;
    public String nowPrice;
    public String totallbl;
    public int tradeMarket;// 交易市场
    public String delta;
    public String gamma;
    public String theta;
    public String vega;
    public String rho;

    public int bdFlag = 0;
    public String bdName = "";

    public String bdNum = "";

    public boolean isShowBackhand = false; // 是否显示反手按钮

    public String CBJ = ""; // 持仓成本价


}
