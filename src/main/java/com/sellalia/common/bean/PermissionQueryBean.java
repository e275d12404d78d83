/*
 * TradeBaseBean request carrying only agreeIndex, default 9.
 */
package com.sellalia.common.bean;

public class PermissionQueryBean extends TradeBaseBean {

    public int agreeIndex = 9;

}
