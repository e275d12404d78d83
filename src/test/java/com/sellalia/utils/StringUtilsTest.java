package com.sellalia.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account field of the trade login screens: the saved account is shown masked, and logging in
 * takes the saved account while the field still shows that mask, else what was typed.
 */
@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void maskedAccountInTheLoginField() {
        String saved = "100200300";
        String shown = StringUtils.maskMiddle(saved);
        // Nine characters keep three at each end.
        assertEquals("100***300", shown);
        assertEquals(saved, StringUtils.fallbackIfMasked(shown, saved));
        assertEquals("100200301", StringUtils.fallbackIfMasked("100200301", saved));
        // With no saved account, the mask stays as it is.
        assertEquals("100***300", StringUtils.fallbackIfMasked(shown, ""));
        // Six characters keep only one at each end.
        assertEquals("1****6", StringUtils.maskMiddle("123456"));
        assertEquals("123456", StringUtils.fallbackIfMasked("1****6", "123456"));
    }
}
