/*
 * Holds a num string and a byte mPageId, limited to -128..127.
 */
package com.sellalia.common.bean;

/**
 * 用于查询必发数字与签名的bean类
 */
public class MustNumBean {
    public String num;
    public byte mPageId;

}
