package com.sellalia.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Prices travel as integers scaled by 10^priceTimes: shown with that many decimals, rounded half
 * up, typed back to the same integer, and stepped by one tick.
 */
public class DecimalUtilTest {

    @Test
    public void scaledIntegerPrices() {
        // 12345 at scale 3 is 12.345, shown with all three decimals.
        assertEquals("12.345", DecimalUtil.format(12345, 3, 3));
        assertEquals("12.35", DecimalUtil.formatFloatScaled(12345, 3, 2));
        // -1250 at scale 4 is -0.125; half up rounds the tie away from zero, to -0.13.
        assertEquals("-0.13", DecimalUtil.formatFloatScaled(-1250, 4, 2));
        assertEquals(1235, DecimalUtil.scaleToInt(1.235f, 3));
        assertEquals("0.124", DecimalUtil.addScaled("0.123", 3));
        assertEquals("0.099", DecimalUtil.subtractScaled("0.100", 3));
    }
}
