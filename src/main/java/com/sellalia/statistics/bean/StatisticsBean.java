package com.sellalia.statistics.bean;

/**
 * Option trading statistics of one variety: the request keys of [13,54] and [13,55], the day
 * totals that QuotePacketParser.parseStatistics reads from [13,54], and the per-strike rows that
 * parseStatisticsList reads from [13,55]. Each pair holds the call (认购) figure first and the put
 * (认沽) figure second; the statistics screen shows them in that order.
 */
public class StatisticsBean {

    // request: underlying code (6 bytes at 18), contract month yyyyMM (24), query day yyyyMMdd (28)
    public String code;
    /**
     * Month and day are digits held as numbers, yyyyMM as six digits and yyyyMMdd as eight.
     */
    public long month;
    public long date;
    public int pageId;

    // [13,54] day totals and [13,55] rows alike
    /** Volume in contracts, call and put. */
    public int upCount;
    public int downCount;
    /** Turnover, call and put. */
    public double amount;
    public double volume;
    /** Net buy volume, call and put. */
    public int limitUpCount;
    public int limitDownCount;
    /** Open interest, call and put. */
    public int sealedUpCount;
    public int sealedDownCount;
    /** Open interest change, call and put. */
    public int strongCount;
    public int weakCount;

    // [13,54] only
    /** Max pain price, times 10000. */
    public int maxPainPrice;
    /** Implied volatility, plain mean and weighted by open interest, call and put. */
    public float renGouYb;
    public float renGuYb;
    public float renGouWeightedYb;
    public float renGuWeightedYb;

    // [13,55] only
    /** Strike price, times 10000. */
    public int price;
    /** Payoff of the open interest at this strike, call and put. */
    public int firstMaxPain;
    /**
     * Same order as every pair here: firstMaxPain is the call, secondMaxPain the put.
     */
    public int secondMaxPain;
    /** Implied volatility at this strike, call and put. */
    public float firstImpliedVolatility;
    /**
     * firstImpliedVolatility is the call, secondImpliedVolatility the put.
     */
    public float secondImpliedVolatility;
}
