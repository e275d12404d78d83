package com.sellalia.common.bean;

/**
 * One minute point of an intraday trend.
 */
public class TrendInfo {
    public int now;//当前价
    public int average;//均价
    public int jjc;//净卖出
    public int xjc;//小计差
    public int lbc;//量比差
    public int hlz;//换流值
    public int BUY_CASH_SPEED;//买入现金流斜率(买入现金流/成交金额)
    public int SELL_CASH_SPEED;//卖出现金流斜率(卖出现金流/成交金额)
    public int LJZLDX;//累计主力大小单换流和
    public int lb;//量比
    public long kc;//空窗期
    /**
     * A volume of 0 marks a suspended period, not a quiet minute.
     */
    public long volume;//当时分钟成交量，如果为0，则说明这是停牌段
    public long amount;//当时分钟成交额
    public long WBZL;//外买资量
    public long WSZL;//外卖资量
    public long ZLZJL;//主力资金流
    public long kcb_cyb_volume;// 科创版、创业板特有 -融资余额
    public long kcb_cyb_amount; // 科创版、创业板特有 -融券余额

    /**
     * Defaults to "0930" until it is filled in.
     */
    public String hqTime = "0930";//时间字符串
    public int hqTimeInt;
    /**
     * amount_s is in units of ten thousand yuan, so 12 means 120000 yuan.
     */
    public int amount_s;//万元为单位
    public long volume_s;//分钟成交(股)

    //北向资金增加
    public double amount_double;//成交金额(元)
    public short dphlzzc;//单笔换流总变差(手，整数)
    public long ccl;//持仓量

    public long pc;//拍出均笔额(元)
    public short sjc;//收敛散度差(百万分之几，整数)
}
