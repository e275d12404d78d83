/*
 * Holds market, code and requestLen; requestLen is a boxed Short, null until set.
 */
package com.sellalia.common.bean;

public class QQDetailBean {
    public byte market;
    public String code;
    public Short requestLen;
}
