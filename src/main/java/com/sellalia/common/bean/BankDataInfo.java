/*
 * Adds bank transfer data to StockBaseBean: the fund and bank passwords, the bank code, name and
 * account, the currency, and int flags that record which transfer directions the bank side and the
 * securities side each allow.
 */
package com.sellalia.common.bean;

/**
 * 银行接口实体类
 */
public class BankDataInfo extends StockBaseBean {
    private static final long serialVersionUID = 1L;
    //资金密码
    public String zjpwd;
    //银行代码
    public String yhbm;
    //银行名称
    public String yhname;
    //银行密码
    public String yhpwd;
    //银行账号
    public String yhzh;
    public int yhsize;
    //币种
    public int bz;
    //是否允许银期转账标志
    public int yeqsbz;
    //轮询方向
    public int direction;
    //是否允许银期存款标志(标志是否允许通过银行往资金账号中存款)
    public int yeyhbz;
    //是否允许银期取款标志(标志是否允许从资金账号中往银行取款)
    public int qzyhbz;
    //证券是否允许银证存款标志(标志证券账号中的资金是否允许往银行中存款)
    public int qzzjbz;
    //证券是否允许银证取款标志(标志证券账号中的资金是否允许到银行中取款)
    public int yzqzjbz;
    //银行是否允许银证取款标识(标志银行中的资金是否允许到证券账户取款)
    public int yzqyhbz;

    public String fsje;
}
