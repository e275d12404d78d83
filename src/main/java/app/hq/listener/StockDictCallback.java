/*
 * Reports stock dictionary responses, a change from oldSize to gotSize, progress values and
 * completion.
 */
package app.hq.listener;

import com.sellalia.common.bean.StockDictResp;

public interface StockDictCallback {
    void onStockDict(StockDictResp resp);
    void onRangeChanged(int oldSize, int gotSize);
    void onProgress(int progress);
    void onComplete();
}
