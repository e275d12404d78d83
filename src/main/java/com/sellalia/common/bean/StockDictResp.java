/*
 * Dictionary response that merges pages into mDictList; fields are declared after the methods.
 */
package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

public class StockDictResp {

    public List<StockDictItem> mDictList = new ArrayList<>();

    /**
     * Skips a null resp; otherwise it overwrites market and md5Flag and appends, so lists of 4 and
     * 6 merge to 10.
     */
    public void add(StockDictResp resp) {
        if (resp == null) {
            return;
        }
        
        this.market = resp.market;
        this.md5Flag = resp.md5Flag;
        this.mDictList.addAll(resp.mDictList);
    }
    
    /**
     * Clears first, so lists of 4 and 6 leave 6.
     */
    public void copy(StockDictResp resp) {
        if (resp == null) {
            return;
        }

        this.market = resp.market;
        this.md5Flag = resp.md5Flag;
        this.mDictList.clear();
        this.mDictList.addAll(resp.mDictList);
    }
    public int market; // 市场
    public int pageCount; // 总页数
    public int totalNum; // 总个数
    public String md5Flag; // MD5标识长度(10)
    public boolean losePage; // 漏页标志
}
