package com.sellalia.utils;

public class ToastManager {
}
