/*
 * Login fields with defaults: osType 5, product 256, yybdm 60 and pmd_version "0". phone,
 * phoneModel, password, deviceToken, passport and ext start as empty strings, while handwareCode
 * and version start as null.
 */
package com.sellalia.common.bean;

public class HqLoginInfo {
    public int osType = 5;
    public int product = 256;
    public String handwareCode;
    public String phone = "";
    public String phoneModel = "";
    public String version;

    public String password = "";
    public int yybdm = 60;
    public int qsdm;//券商代码
    public String deviceToken = "";
    public String passport = "";

    public int pmd_type;
    public String pmd_version = "0";
    public String ext = "";
}
