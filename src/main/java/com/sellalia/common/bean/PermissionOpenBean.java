/*
 * TradeBaseBean request; agreeIndex defaults 9, actionType 1.
 */
package com.sellalia.common.bean;

public class PermissionOpenBean extends TradeBaseBean {

    public int market;
    public String gdzh;
    public int agreeIndex = 9;
    public int actionType = 1;

}
