/*
 * Pairs a broker name with its numeric broker code.
 */
package com.sellalia.common.bean;

public class BrokersInfo {
    public String qsName;
    public int qsdm;
}
