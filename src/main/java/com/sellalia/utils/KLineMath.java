package com.sellalia.utils;

public class KLineMath {
}
