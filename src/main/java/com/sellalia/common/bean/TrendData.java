/*
 * Groups a security's trend points with its market, code and page ID.
 */
package com.sellalia.common.bean;

import java.util.ArrayList;

public class TrendData {
    public byte market;
    public int pageId;
    public String zqdm;

    public ArrayList<TrendInfo> mTrendInfos = new ArrayList<>();
}
