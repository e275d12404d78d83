package com.sellalia.utils;

public class VolumeFormatter {
}
