package com.sellalia.utils;

public class OrientationUtils {
}
