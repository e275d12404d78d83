package com.sellalia.utils;

public class AesUtil {
}
