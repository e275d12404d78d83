package com.sellalia.common.bean;

/**
 * Default range is 0 to 99991231 with up to 200 records. isReturnLastDate 0 ignores the range.
 */
public class QuanXiBean {
    public byte market;
    /**
     * 证券代码
     */
    public String code;
    /**
     * 查询权息类别：
     * 1-拆分、增发、转配、红利送股、现金分红、股改（预留）、配股、
     * 2-扩缩股（预留）、拆分合并或拆分分析、配股上证所和深交所历史数据的增强
     */
    public byte type;
    /**
     * 查询权息起始时间 修改为可以查询除权除息的起始日期
     */
    public int startTime = 0;

    /**
     * 查询权息结束时间 int时间格式，20150101
     */
    public int endTime = 99991231;

    /**
     * 查询权息类别：按最新日期查询还是按往历史查询 0：按最新日期返回(忽略start/end) 1：按start/end参数返回
     */
    public byte isReturnLastDate;

    public short num = 200;
}
