package com.sellalia.common.bean;

public class KLineBean {
    // 复权方式
    public byte style = 1;

    // 周期
    public byte period = 1;

    // 市场类别
    public byte market;

    // 证券代码
    public String code;

    // 开始日期
    public int startdate = 0;

    // 截至日期
    public int lastdate = 20481231;

    // 数目
    public short num = 240;
}
