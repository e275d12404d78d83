/*
 * Two int fields, pageId and stockAmount, zero until set.
 */
package com.sellalia.common.bean;

public class SearchKeWeiTuoNum {
    public int pageId;
    public int stockAmount;
}
