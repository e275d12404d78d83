package com.sellalia.common.bean;

/**
 * All values are kept as strings, exactly as received.
 */
public class SubjectItemBean {

    public String Sl;//数量（单位：元）

    public String Inof;//说明

    public String Num;//科目代码

}
