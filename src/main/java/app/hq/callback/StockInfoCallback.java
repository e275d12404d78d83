/*
 * Delivers one StockInfo with its request id and an isWithDetail flag.
 */
package app.hq.callback;

import com.sellalia.common.bean.StockInfo;

public interface StockInfoCallback {
    void onStockInfo(StockInfo stockInfo, int requestId, boolean isWithDetail);
}
