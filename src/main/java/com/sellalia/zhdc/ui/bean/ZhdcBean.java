package com.sellalia.zhdc.ui.bean;

import com.sellalia.common.bean.PositionInfo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 组合对冲开仓 组合对冲交易 策略配置持仓保值 数量配比下单 非组合对冲比例配比担保 非组合对冲持仓保植
 */
public class ZhdcBean implements Serializable {
    /**
     * 组合策略类型
     */
    public int bataType;
    /**
     * 指数代码
     */
    public String shiZhiCode;
    /**
     * 指数市场
     */
    public byte shyTpe;
    /**
     * 指数
     */
    public String shiZhi;
    /**
     * 轮询板块代码
     */
    public String zsdm;
    /**
     * 轮询板块市场
     */
    public byte zssc = 1;
    /**
     * 是否轮询
     */
    public byte isPush = 1;
    /**
     * 无锁仓 默认
     */
    public String wsy = "";
    /**
     * 几档
     */
    public short gpQuantity;
    /**
     * K线周期
     */
    public byte kLineCycle;

    /**
     * Holds the position rows for the strategy; it is null until assigned, because no initializer
     * is given.
     */
    public ArrayList<PositionInfo> mListPositionInfo;

    /**
     * 策略--持仓比例配此B保证金
     */
    public short cycleTime;
}
