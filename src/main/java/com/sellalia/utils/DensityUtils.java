package com.sellalia.utils;

public class DensityUtils {
}
