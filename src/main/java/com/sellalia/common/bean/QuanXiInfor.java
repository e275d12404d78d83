/*
 * Plain holder: price-like values are ints, the two stock counts longs, plus zqdm, zqmc, data and
 * market.
 */
package com.sellalia.common.bean;

public class QuanXiInfor {
    public long circulateStock;
    public int SplitConsolidation;
    public int bonus;
    public int pgNume;
    public int pgPrice;
    public int zzNume;
    public int sgNume;
    public int qxPrice;
    public int qxPriceOfBefore;
    public long capitalStock;
    public String zqdm;
    public String zqmc;
    public int data;
    public byte market;
}
