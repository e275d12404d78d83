/*
 * Holds two strings and an int requestToken, all unset by default.
 */
package com.sellalia.common.bean;

public class LoginTrade {
    public String mTradeVersion;
    public String randdata;
    public int requestToken;
}
