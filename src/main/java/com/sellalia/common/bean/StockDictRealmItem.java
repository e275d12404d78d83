package com.sellalia.common.bean;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model. primaryKey must be unique, and every other field is indexed.
 */
public class StockDictRealmItem extends RealmObject {
    
    @PrimaryKey
    public String primaryKey; // 主键(市场+证券代码，作为id)
    @Index
    public int market; // 市场代码
    @Index
    public String zqdm; // 证券代码
    @Index
    public String zqmc; // 证券名称
    @Index
    public int zqlb; // 证券类别 
    @Index
    public int zqlbSortFlag; // 证券类别排序标识(0.默认; 1.板块)        
    @Index
    public int sortFlag; // 页面展示加权排序 (0：默认 1：加权, 2：非加权)
    @Index
    public int subMatter; // 子项(港股使用)
    @Index
    public String subMatter_dm; // 个股字典使用
    @Index
    public String zj_realzqmc; // 个股字典使用
    
    /**
     * Grouped by its first letter.
     */
    @Index
    public String mcIndex; // 名称索引-ABCDEFG...(用于分类)
}
