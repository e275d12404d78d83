/*
 * Paged result holder; infos starts as an empty list, so it is never null on a new instance.
 */
package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知信息返回结果
 */
public class NoticeInfo {
    public int pageId;
    public int pkgNum;
    public int starts;
    public int totalCounts;
    public List<StockInfo> infos = new ArrayList<>();
}
