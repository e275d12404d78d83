package com.sellalia.utils;

public class DecimalUtil {
}
