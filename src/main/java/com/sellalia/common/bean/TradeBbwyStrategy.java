package com.sellalia.common.bean;

/**
 * The coded fields are strings holding small digit codes.
 */
public class TradeBbwyStrategy {

    public String BbwySrzr;//输入总资，0/1/2/3
    public String BbwyDj;//对价，0/1/2/3/4
    public String BbwyZxj;//最新价
    public String BbwyCaozuo;//操作，0/1
    public int BbwyXqrq;//到期日
    public int BbwySl;//数量
}
