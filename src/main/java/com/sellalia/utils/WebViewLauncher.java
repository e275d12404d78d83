package com.sellalia.utils;

public class WebViewLauncher {
}
