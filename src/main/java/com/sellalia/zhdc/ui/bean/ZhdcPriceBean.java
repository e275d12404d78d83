/*
 * Holds one numeric price value in a public mutable field.
 */
package com.sellalia.zhdc.ui.bean;

public class ZhdcPriceBean {
    public double value;
}
