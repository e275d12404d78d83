/*
 * Carries one page of quote rows with its request position and push flag, and can be cleared for
 * reuse.
 */
package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

public class StockListData extends CacheKey {
    public boolean isPush = false;//界面设定对应该实体的取值

    public byte mainNo = -1;
    public byte secondNo = -1;
    public int startPos = 0;
    public int totalNum;
    public int pageID;
    public int extFlag;

    public List<StockInfo> mStockInfos = new ArrayList<>();
    public int clxgQrFlag;
    //--用于微笑
    public int clxgTime;//时间戳
    public int clxgType;//默认为0，为卡片中的行情列表；为1时，为点击卡片中标题后弹出的窗口的行情列表

    /**
     * Restores the paging fields and empties the existing list in place, but leaves pageID,
     * extFlag and the clxg fields unchanged.
     */
    public void reset() {
        isPush = false;
        mainNo = -1;
        secondNo = -1;
        startPos = 0;
        totalNum = 0;
        mStockInfos.clear();
    }
}
