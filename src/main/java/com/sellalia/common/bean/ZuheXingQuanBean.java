package com.sellalia.common.bean;

//组合行权指令（交易）
public class ZuheXingQuanBean {

    public String ContractCode1;//行权合约代码1
    public String ContractCode2;//行权合约代码2
    public int market;//市场ID
    public String zjzh;//资金账号
    public String gdzh;//人民币股东帐号

    public String tradePwd;//交易密码
    public int wtNum;//委托数量

}
