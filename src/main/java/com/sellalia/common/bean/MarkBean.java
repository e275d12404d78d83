/*
 * Five public String fields, each null until set; no behaviour.
 */
package com.sellalia.common.bean;

/**
 * 返回风险测评的结果
 */
public class MarkBean {
    public String riskMark; // 风险类别
    public String elecSign; // 电子签名
    public String account;
    public String password;
    public String mutualValue;
}
