/*
 * Holds one dictionary entry: market and zqlb ints plus four code and name strings.
 */
package com.sellalia.common.bean;

public class StockDictItem {
    
    public int market; // 市场代码
    public String zqdm; // 证券代码_1_
    public String zqmc; // 证券名称_2_(详情界面使用)
    public int zqlb; // 证券类别 _3_
    public String subMatter_dm; // 子项(新医学【行情报价类别】(个股字典):1状态代码、2板块)
    public int subMatter; // 子项(新医学【行情报价类别】(个股字典):3自定义batch)
    public String zj_realZqdm;  // 申万行业直接取证券代码_1_  4
}
