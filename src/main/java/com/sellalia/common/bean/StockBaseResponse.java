/*
 * Generic paged response: market and md5Flag describe the source, and mDictList collects items
 * across pages.
 */
package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

public class StockBaseResponse<T> {
    public int market; // 交易所 byte
    public String md5Flag; // MD5标识长度(10) string
    public int pageCount; // 总页数 nativelong
    public int totalNum; // 总个数 nativelong
    public List<T> mDictList = new ArrayList<>(); // 数据区
    public boolean losePage; // 漏页标志

    /**
     * A null resp is ignored. Otherwise it appends, so 3 items plus a resp of 2 gives 5;
     * pageCount, totalNum and losePage are untouched.
     */
    public void add(StockBaseResponse resp) {
        if (resp == null) {
            return;
        }

        this.market = resp.market;
        this.md5Flag = resp.md5Flag;
        this.mDictList.addAll(resp.mDictList);
    }
    
    /**
     * Replaces rather than appends: 3 items and a resp of 2 leave 2.
     */
    public void copy(StockBaseResponse resp) {
        if (resp == null) {
            return;
        }

        this.market = resp.market;
        this.md5Flag = resp.md5Flag;
        this.mDictList.clear();
        this.mDictList.addAll(resp.mDictList);
    }
}
