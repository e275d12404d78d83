/*
 * Two separate deliveries, each tagged with a request id: TypeTmenu entries through onTypeMenu and
 * StockInfo entries through onStockList.
 */
package app.hq.callback;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TypeTmenu;

import java.util.List;

public interface StockListCallback {
    void onTypeMenu(List<TypeTmenu> typeTmenuList, int requestId);
    void onStockList(List<StockInfo> stockList, int requestId);
}
