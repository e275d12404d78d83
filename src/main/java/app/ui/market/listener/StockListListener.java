/*
 * Callback that is handed the full stock list when that list changes.
 */
package app.ui.market.listener;

import com.sellalia.common.bean.StockInfo;

import java.util.List;

public interface StockListListener {
    void onStockListChanged(List<StockInfo> stocks);
}
