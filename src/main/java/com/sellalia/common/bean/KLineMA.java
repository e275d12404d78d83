/*
 * Pairs an int MA with an isShow flag that starts false.
 */
package com.sellalia.common.bean;

public class KLineMA {
    public int MA;// MA移动平均
    public boolean isShow = false;
}
