package com.sellalia.utils;

public class CaptchaGenerator {
}
