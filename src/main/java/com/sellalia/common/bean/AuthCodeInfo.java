/*
 * Groups an auth code, a phone string and an auth code ID.
 */
package com.sellalia.common.bean;

public class AuthCodeInfo {

    public String authCode;
    public String phone;
    public String authCodeID;
}
