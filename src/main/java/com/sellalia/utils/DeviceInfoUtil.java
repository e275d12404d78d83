package com.sellalia.utils;

public class DeviceInfoUtil {
}
