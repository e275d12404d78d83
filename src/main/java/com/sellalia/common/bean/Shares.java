/*
 * Wraps a single shaName string, null until assigned.
 */
package com.sellalia.common.bean;

/**
 * 用于五档行情的保存股票的名称
 */
public class Shares {
    public String shaName;
}
