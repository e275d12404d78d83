/*
 * Callback for an action on one stock; isAdd tells whether it is an addition.
 */
package app.ui.market.listener;

import com.sellalia.common.bean.StockInfo;

public interface StockActionListener {
    void onStockAction(boolean isAdd, StockInfo stock);
}
