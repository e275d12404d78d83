/*
 * Extends UserInfo with login fields; the string fields start as "" rather than null and yybdm
 * starts at 60.
 */
package com.sellalia.common.bean;

public class LoginInfo extends UserInfo {

    public String version = "";
    public int qsdm;
    public int yybdm = 60;
    public String deviceid = "";

    // 元宝
    public int platform;
    public String deviceToken = "";
    public int usertype;
    public int product;
    public int qsdm_4X;
    public int if_create_deviceToken;// 1：生成新的 0：不生成
}
