package com.sellalia.utils;

public class PriceTypeUtils {
}
