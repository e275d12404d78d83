package com.sellalia.utils;

public class PinyinUtils {
}
