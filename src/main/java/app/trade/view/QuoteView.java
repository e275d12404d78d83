/*
 * Callbacks a quote and order screen implements to show notices, codes, names, raw reply records,
 * price updates and stock lists, and to supply the maximum amount for the given isOpen flag.
 */
package app.trade.view;

import com.sellalia.common.bean.QuMaxAmount;
import com.sellalia.common.bean.StockInfo;

import java.util.List;

import trade.protocol.RecordSet;

/**
 * <p/>
 * 行情与下单视图接口
 */
public interface QuoteView {
    void showQuoteNotice(String errorInfo);
    void showQuoteCodes(List<String> columns);
    void showQuoteCode(String errorInfo);
    void showQuoteName(String name);
    void showQuoteMessage(RecordSet result);
    void updateStockPrice(boolean onlyDivide, StockInfo stockInfo);
    void showStockList(List<StockInfo> stockInfos);

    QuMaxAmount getMaxAmount(boolean isOpen);
}
