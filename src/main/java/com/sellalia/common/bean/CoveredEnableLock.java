package com.sellalia.common.bean;

import android.util.SparseArray;

/**
 * 股票担保品持仓和可锁定份数
 */

public class CoveredEnableLock {

    public String zqdm = ""; //股票代码
    public String zqmc = ""; //股票名称
    public int market; //所属市场
    public String gdzh = ""; //股东号
    public String lockedNum = ""; //锁定数量
    public String canlockNum = ""; //可锁数量
    public String marketValue = ""; //股票市值
    public String fdyk = ""; //浮动盈亏
    public String ykbl = ""; //盈亏比例
    public String cbPrice = ""; //成本价
    public String now = ""; //当前价格

    /**
     * Raw response values keyed by field number, kept next to the parsed fields.
     */
    public SparseArray<String> reponseValues = new SparseArray<String>();

}
