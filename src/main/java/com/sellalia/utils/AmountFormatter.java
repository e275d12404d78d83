package com.sellalia.utils;

public class AmountFormatter {
}
