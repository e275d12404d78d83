/*
 * Holds one bank query record: application time, bank platform code and name, serial number,
 * amount and message text.
 */
package com.sellalia.common.bean;

import android.util.SparseArray;

/**
 * 银行查询实体类
 */
public class BeakQueryInfo {

    //业务申请时间
    public String start;

    //银行平台代码
    public String yhlb;

    //银行平台名称
    public String yhName;

    //银行流水号
    public String yhtime;

    //金额
    public String yhje;

    //网上银行-银行转账发起时录入的文字信息
    public String outwbdyxxnr;

    public transient SparseArray<String> FiledList = new SparseArray<String>();

}
