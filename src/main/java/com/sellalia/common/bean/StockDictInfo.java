package com.sellalia.common.bean;

public class StockDictInfo {

    public int market; // 市场代码
    /**
     * The id is made from market plus security code.
     */
    public String primaryKey; // 主键(市场+证券代码，作为id)
    public String zqdm; // 证券代码
    public String zqmc; // 证券名称
    public int zqlb; // 证券类别 
    public int zqlbSortFlag; // 证券类别排序标识(0.默认; 1.板块)        
    public int sortFlag; // 页面展示加权排序 (0：默认 1：加权, 2：非加权)
}
