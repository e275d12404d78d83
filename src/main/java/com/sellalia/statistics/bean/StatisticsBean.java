package com.sellalia.statistics.bean;

/**
 * Option trading statistics: the request keys ([13,54] and [13,55]), the day totals that
 * QuotePacketParser.parseStatistics reads, the per-price rows of parseStatisticsList, and the
 * figures the statistics screen shows.
 */
public class StatisticsBean {

    // request
    public String qsdm;
    public int startDate;
    public int endDate;
    public String code;
    public long month;
    public long date;
    public int pageId;

    // [13,54] day totals
    public int upCount;
    public int downCount;
    public double amount;
    public double volume;
    public int limitUpCount;
    public int limitDownCount;
    public int sealedUpCount;
    public int sealedDownCount;
    public int strongCount;
    public int weakCount;
    public int newHighCount;
    public float newLowValue;
    public float publishTime;
    public float upDownRatio;
    public float turnoverRate;

    // [13,55] rows
    public int time;
    public int newHighNum;
    public int newLowNum;
    public float releaseTime;
    public float riseFallRatio;

    // shown by the statistics screen
    public long price;
    public double firstVolume;
    public double firstAmount;
    public double firstNetBuy;
    public double firstOpenInterest;
    public double firstOpenInterestChange;
    public double firstImpliedVolatility;
    public double firstMaxPain;
    public double secondVolume;
    public double secondAmount;
    public double secondNetBuy;
    public double secondOpenInterest;
    public double secondOpenInterestChange;
    public double secondImpliedVolatility;
    public double secondMaxPain;
    public double callVolume;
    public double putVolume;
    public double callAmount;
    public double putAmount;
    public double callPosition;
    public double putPosition;
    public double renGouVolume;
    public double renGuVolume;
    public double renGouAmount;
    public double renGuAmount;
    public double renGouNetVolume;
    public double renGuNetVolume;
    public double renGouPosition;
    public double renGuPosition;
    public double renGouPositionChange;
    public double renGuPositionChange;
    public double renGouYb;
    public double renGuYb;
    public double renGouWeightedYb;
    public double renGuWeightedYb;
    public int maxPainPrice;
}
