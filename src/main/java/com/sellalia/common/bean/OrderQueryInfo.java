package com.sellalia.common.bean;

import android.util.SparseArray;

import java.io.Serializable;

/**
 * One row of order or deal query results. FiledList is transient, so it is dropped when the object
 * is serialized.
 */
public class OrderQueryInfo implements Serializable {

    public boolean isCheckBox; // 是否点击查询
    public float hynum; // 委托手数
    public String hyName; // 合约名称
    public String kp; // 开平（类别）
    public String xqyk; // 估计盈亏
    public String ycj; // 已成交
    public String ycd; // 已撤单
    public String xqj; // 行权价
    public String dqDate; // 到期日期
    public int mmlb; // 买卖类别
    public String wtrq; // 委托日期
    public String wtDate;
    public String wtTime;
    public String wtPrice; // 委托价格
    public String wtNum; // 委托数量
    public String xwh;
    public int wtstart; // 委托状态
    public String wtztname; // 委托状态名称
    public String hyType; // 合约类别
    public String hyTypeName; // 类别名称
    public String zqdm; // 证券代码
    public int cjhye;// 剩余
    public int kwtsl;
    public int cdsl;
    public String clTypeName; // 证券性质名称
    public int clType; // 证券性质
    public int zqlb; // 证券类别
    public String zqlbName; // 证券类别名称
    public String scmc; // 市场（名称）
    public int market; // 市场（名称）
    public String xqdate; // 到期日期
    public int setWay;
    public String contractCode2; // 扩大标准靴赠合约2
    public String status; // 委托状态
    public String wtbh2; // 撤单委托编号
    public int unit; // 乘数
    /**
     * Defaults to "" so that string use does not hit null. The other string fields without a
     * default start out null.
     */
    public String hydm = ""; // 合约代码三合一前缀加数字
    public String wtbh;
    public String gdNum; // 股东代码
    public String fdyk = ""; // 浮动盈亏
    /**
     * -1 means not set; it is kept apart from real values, which the shown code never sets to -1.
     * bdFlag works the same way.
     */
    public int posType = -1; // 备兑类别
    public float xqPrice = 0.0f; // 行权价
    public float cjjPrice = 0.0f; // 成交价
    public String gdzh = ""; // 股东账号
    public String clValue; // 次成交金额
    public String cjje; // 涉及金额
    public int bdFlag = -1; // 备兑标志
    public String bdname; // 备兑名称
    public String bdmc; // 合约名称
    public String cjNum; // 涉及委托
    public String cjPrice; // 成交价
    public String cjTime; // 成交时间
    public String mmmc; // 买卖名称
    public String cjDate; // 成交日期
    public String OrderXwh; // 委托序号
    public String cancelableNum; // 可撤单数量
    // 是否选中点击全部撤单
    public boolean isSelected = false;
    public boolean isShowBtn = false;
    public String kysl;

    /**
     * Rebuilt empty only when a new object is constructed. After deserialization it is null.
     */
    public transient SparseArray<String> FiledList = new SparseArray<String>();
}
