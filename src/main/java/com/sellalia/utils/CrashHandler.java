package com.sellalia.utils;

public class CrashHandler {
}
