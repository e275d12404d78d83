package com.sellalia.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Volumes in the five-level order book: in the screen's unit, whole below 10000, then in 万 and
 * from 10^8 in 亿 with two decimals.
 */
@RunWith(RobolectricTestRunner.class)
public class VolumeFormatterTest {

    @Test
    public void volumeThresholdsAndUnits() {
        assertEquals("9999", VolumeFormatter.formatVolume(9999, 1));
        assertEquals("1.00万", VolumeFormatter.formatVolume(10000, 1));
        // A unit of 0 leaves the volume as given, like 1, and the sign is kept.
        assertEquals("-15.00万", VolumeFormatter.formatVolume(-150000, 0));
        assertEquals("1.00亿", VolumeFormatter.formatVolume(100000000L, 1));
        // 12345 / 100 = 123.45, whole below 10000, so 123.
        assertEquals("123", VolumeFormatter.formatVolume(12345, 100));
        // 1234500 / 100 = 12345, that is 1.2345万, shown as 1.23万.
        assertEquals("1.23万", VolumeFormatter.formatVolume(1234500, 100));
    }
}
