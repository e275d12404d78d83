/*
 * Delivers a list of StockInfo plus an integer isPage value.
 */
package app.hq.callback;

import com.sellalia.common.bean.StockInfo;

import java.util.ArrayList;

public interface StockArrayCallback {
    void onStockArray(ArrayList<StockInfo> stockList, int isPage);
}
