package com.sellalia.common.bean;

/**
 * A null startTime is allowed because the field is a boxed Short.
 */
public class TrendBean {

    public int childType;//0 分时，1 5日分时
    public String code;//股票代码
    public byte market;//市场1上0深
    public Short startTime;//开始时间
    public short applyType=0;//请求个数
    public short applyOffset=0;//请求偏移
}
