/*
 * Picks one price for a stock from its quote fields. choosePrice is a stateless static fallback
 * chain that treats a zero field as missing.
 */
package com.sellalia.policy.Presenter;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.utils.DebugLog;

/**
 * 价格选择
 * 按买卖优先顺序从行情中选择报价，依次退回到现价、昨收价，如果都无效，则返回0
 */
public class PriceSelector {
    private final static String logTag = "o";

    /**
     * stock must be non-null because its fields are read directly. sellFirst only changes whether
     * sell or buy is tried first.
     */
    public static int choosePrice(StockInfo stock, boolean sellFirst) {
        if (sellFirst) {
            if (stock.sell != 0) {
                DebugLog.logInfo(logTag, "取 卖一价");
                return stock.sell;
            } else if (stock.buy != 0) {
                DebugLog.logInfo(logTag, "取 买一价");
                return stock.buy;
            }
        } else {
            if (stock.buy != 0) {
                DebugLog.logInfo(logTag, "取 买一价");
                return stock.buy;
            }
            else if (stock.sell != 0) {
                DebugLog.logInfo(logTag, "取 卖一价");
                return stock.sell;
            }
        }

        // Reached when both sell and buy are 0, whatever order was requested. A return value of 0
        // tells the caller no usable price was found.
        if (stock.now != 0) {
            DebugLog.logInfo(logTag, "取 现价");
            return stock.now;
        } else if (stock.yesterday != 0) {
            DebugLog.logInfo(logTag, "取 昨收价");
            return stock.yesterday;
        }

        return 0;
    }
}
