/*
 * Holds user name, password and phone, each defaulting to an empty string.
 */
package com.sellalia.common.bean;

public class UserInfo {
    public String userName = "";
    public String password = "";
    public String phone = "";
}
