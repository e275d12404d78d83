package com.sellalia.common.bean;

/**
 * A null hydm requests all contracts, as the notes above describe.
 */
public class QuerQqinforBean {
    // [01]委托代码合约;
    // （1）用于交易核对期权合约信息;
    // （2）期权合约代码，不输入时返回期权交易所全部期权合约信息，包括期货合约，期权账户只需要7个字段信息;
    // （3）股票账户输入时，返回全部期权品种;
    // （4）期权账户输入时或不输入时，返回自己股东代码包含的合约信息

    public String hydm;
    public String contractID;
    public int market;
    public String gdzh; // 股东账号
    public String zjzh; //资金账号
    public String tradePwd; //交易密码
    public String hymc;
}
