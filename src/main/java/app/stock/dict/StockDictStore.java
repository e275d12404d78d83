/*
 * Contract for storing a stock dictionary response and searching stored stocks by name within one
 * market.
 */
package app.stock.dict;

import com.sellalia.common.bean.StockDictResp;
import com.sellalia.common.bean.StockInfo;

import java.util.List;

public interface StockDictStore {

    void saveStockDict(StockDictResp stockDictResp);

    List<StockInfo> queryStockFuzzy(String keyword, int market);
}
