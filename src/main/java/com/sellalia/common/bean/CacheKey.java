/*
 * Groups a market byte, a zqdm code and an int hydate. It has no equals or hashCode, so two
 * instances with equal values are different hash map keys.
 */
package com.sellalia.common.bean;

public class CacheKey {
    public byte market;
    public String zqdm;
    public int hydate;
}
