/*
 * Delivers a list of StockInfo tagged with the id of its request.
 */
package app.hq.callback;

import com.sellalia.common.bean.StockInfo;

import java.util.List;

public interface StockInfoListCallback {
    void onStockInfoList(List<StockInfo> stockInfoList, int requestId);
}
