/*
 * Order request on TradeBaseBean. The first group of fields carries a new order, with bdFlag
 * defaulting to 0, xqType to "" and zqType to 27. wtbh and wtrq hold the confirmation fields named
 * in the block comment.
 */
package com.sellalia.common.bean;

public class OrderBean extends TradeBaseBean {
    //	 * 01	委托代码合约:资金账户、交易密码、股东账号、期权合约代码、交易市场、买卖类别、开平仓标志、委托价格、委托数量、
    //	 * 价格类别、FOK标识、证券类型、备兑标志、主券代码、主券减持、备兑证券代码、备兑券减持
    //	 * 01（sub：“c61001”）

    public String hydm; // 期权合约代码
    public int market; // 交易市场
    public String gdzh; // 股东账号
    public int mmlb; // 买卖类别
    public int kpcFlag; // 开平仓标志
    public String wtPrice; // 委托价格
    public int wtNum; // 委托数量
    public int jglb; // 价格类别
    public int fokFlag; // FOK标识
    public int bdFlag = 0; // 备兑标志
    public String wtExcess; // 主券减持
    public String xqType = ""; // 备兑证券代码
    public int zqType = 27; // 证券类别

    /**
     * 委托确认合约:股东账号、市场代码、期权合约代码、买卖类别、价格类型、委托价格、委托数量、开平仓标志、证券类别、FOK标志、备兑标志、
     * 备兑证券代码、合同状态
     * 01（sub：“4261001”）
     */

    public String wtbh;
    public String wtrq;

    /**
     * Joins labelled values without separators; zjzh and tradePwd are not declared here and come
     * from TradeBaseBean.
     */
    @Override
    public String toString() {
        return "资金账户：" + zjzh +
                "交易密码：" + tradePwd +
                "股东账号：" + gdzh +
                "期权合约代码：" + hydm +
                "交易市场：" + market +
                "买卖类别：" + mmlb +
                "开平仓标志：" + kpcFlag +
                "委托价格：" + wtPrice +
                "委托数量：" + wtNum +
                "价格类别：" + jglb +
                "FOK标识：" + fokFlag +
                "证券类型：" + zqType;
    }
}
