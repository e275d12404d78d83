/*
 * Holds one code with its trade, stock, fund and financing status characters.
 */
package com.sellalia.common.bean;

public class Hq46Bean {
    public String code;
    public char tradeStatus;
    public char stockStatus;
    public char fundStatus;
    public char financStatus;
}
