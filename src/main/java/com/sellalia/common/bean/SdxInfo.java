/*
 * All six string fields start as "", so none is null on a fresh instance.
 */
package com.sellalia.common.bean;

/**
 * 手动发送签名的类
 */
public class SdxInfo {

    public String zjzh = "";
    public String tradePwd = "";
    public String mutualValue = "";
    public String ProtocalIndex = "";
    public String accRiskLevel = "";
    public String smsCode = "";
}
