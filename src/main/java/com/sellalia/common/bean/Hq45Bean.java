/*
 * Holds one marketID with status characters keyed by int, in a SparseArray created with capacity
 * 32.
 */
package com.sellalia.common.bean;

import android.util.SparseArray;

/**
 * 存储心跳包解析到的各市场的状态
 *
 */
public class Hq45Bean {

    public int marketID;

    public SparseArray<Character> array = new SparseArray<>(32);

}
