/*
 * Describes one menu entry that identifies a security by market and code, with a request start and
 * count. Entries are ordered by their code taken as a number.
 */
package com.sellalia.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TypeTmenu implements Serializable, Comparable<TypeTmenu> {

    private static final long serialVersionUID = 1L;


    public String name;
    public String code;
    public byte market;
    public int date;
    public List<Integer> dateList = new ArrayList<>();//期权合约日期列表，其余正常为1个数据
    public byte type = 0;            //0:期权普通菜单  1：期货普通菜单  2：用户自定义菜单
    public short startPos;                    //请求起始位置
    public short num;                        //请求数量
    public double yesterday = 0;    //标的前收价
    public double noterday = 0;//前结算价

    public int pageId;                            //0: 默认页面1为期权页面  2为期货页面 3为穿透页面
    public byte zqlb;//证券类别
    public String getCode() {
        return code;
    }

    public void setNoterday(double v) {
        noterday = v;
    }

    @Override
    public String toString() {
        return "股票名称：" + name + " 股票市场代码:" + market + " 股票代码:" + code
                + " 合约日期:" + date + "菜单类型:" + type + "起始位置：" + startPos + "请求数量:" + num + "标的昨收价:" + yesterday;
    }

    /**
     * Parses both codes as ints and subtracts them, so "600000" sorts after "000001". A null or
     * non-numeric code throws when the comparison runs.
     */
    @Override
    public int compareTo(TypeTmenu another) {
        return Integer.parseInt(code) - Integer.parseInt(another.getCode());
    }
}
