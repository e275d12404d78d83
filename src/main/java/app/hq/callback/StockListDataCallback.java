/*
 * Delivers a StockListData with its request id and an isRising flag.
 */
package app.hq.callback;

import com.sellalia.common.bean.StockListData;

public interface StockListDataCallback {
    void onStockListData(StockListData stockListData, int requestId, boolean isRising);
}
