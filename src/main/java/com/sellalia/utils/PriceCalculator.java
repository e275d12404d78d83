package com.sellalia.utils;

public class PriceCalculator {
}
