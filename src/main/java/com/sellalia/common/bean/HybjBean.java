/*
 * Filter request fields: market, direction, expiry date, moneyness and activity bytes, sort type,
 * start position, count, underlying code and a filter flag. toString labels most of them in
 * Chinese.
 */
package com.sellalia.common.bean;

public class HybjBean {

    public byte market;

    public byte direction;

    public byte date; //到期日

    public byte xsd; //虚实度

    public byte hyd; //活跃度

    public byte sortType;

    public short startPos;

    public short num;

    public String code; //标的证券代码

    public byte flag; //筛选标志

    @Override
    public String toString() {
        return "code:" + code + " market:" + market + " 方向:" + direction + " 到期日:" + date + " 虚实度:" + xsd + " 活跃度:" + hyd + " 排序类别:" + sortType + " 起始位置:" + startPos + " 请求数量:" + num + " 筛选标志:" + flag;
    }
}
