/*
 * Presenter for the quote and order page that sends quote lookups and trade requests and routes
 * their replies to QuoteView. Quote lookups go over the app's quote connection mHqNet. Trade
 * queries, max-amount requests and orders go over the option trade connection mTradeqqNet. Event 0
 * replies update the price panel or the search result list. Event 1 replies fill the rows, the
 * stock name, notices or messages. OptionFundLoader serves both loadStocks and the group 217
 * reply, and both of them show rows through showQuoteCodes.
 */
package app.trade.presenter;

import app.option.trade.OptionFundLoader;
import app.trade.view.QuoteView;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseEventSubscriber;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.common.bean.QuMaxAmount;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockListData;
import com.sellalia.common.constant.Constants;
import com.sellalia.utils.DebugLog;

import java.util.List;

import trade.protocol.RecordSet;
import trade.protocol.QuoteRequests;

/**
 * <p/>
 * 行情查询与下单 Presenter
 */
public class QuotePresenter extends BaseEventSubscriber {

    private static final String TAG = "b";
    private QuoteView view;
    /**
     * Used by loadStocks to load columns and query fund info, and by the group 217 reply to build
     * rows.
     */
    private OptionFundLoader manager;

    public QuotePresenter(QuoteView view) {
        this.view = view;
        manager = new OptionFundLoader();
    }

    public void loadStocks() {
        // The column callback may fire after queryFundInfo has been sent; both end up in
        // showQuoteCodes.
        manager.loadColumns(new OptionFundLoader.ColumnsCallback() {
            @Override
            public void onColumnsLoaded(List<String> columns) {
                view.showQuoteCodes(columns);
            }
        });
        manager.queryFundInfo();
    }

    /**
     * 行情查询
     */
    public void queryQuote(int marketNo, String code) {
        // Looks up one security by its market number and code, while queryQuoteByCode searches by
        // the code text alone.
        QlMobileApp instance = QlMobileApp.getInstance();
        QuoteRequests.requestMarketCode(instance.mHqNet, marketNo, code);
    }

    /**
     * 行情查询
     */
    public void queryQuoteByCode(String code) {
        QlMobileApp instance = QlMobileApp.getInstance();
        // Sets a global flag before the text search, which later reply handling can read; it stays
        // set after this call returns.
        QlMobileApp.queryCodeType = 2;
        QuoteRequests.requestCodeMarket(instance.mHqNet, code, Constants.CODE_SEARCH_TYPE);
    }

    /**
     * 按资金账号发送交易查询
     */
    public void queryTrade(int queryNo, String btype, String beginpos) {
        QlMobileApp instance = QlMobileApp.getInstance();
        // Assumes the option account info has already been loaded; a null here throws before the
        // query is sent.
        String zjzh = instance.qqAccountInfo.mBasicInfo.ZJZH;
        // queryNo, btype and beginpos are passed on unchanged, together with the fund account
        // number read above.
        instance.mTradeqqNet.sendQuote(zjzh, queryNo, btype, beginpos);
    }

    public void submitMaxAmount(boolean isOpen) {
        QlMobileApp instance = QlMobileApp.getInstance();
        // isOpen is handed to the view, which builds the request for whichever side the flag
        // selects.
        QuMaxAmount item = view.getMaxAmount(isOpen);
        // The view returns null when its input is incomplete, and in that case nothing is sent.
        if (item == null) {
            return;
        }
        // The full request is logged before it is sent.
        DebugLog.logDebug(TAG, "最大可开权利仓/义务仓--->" + item.toString());
        instance.mTradeqqNet.requestMaxAmount(item);
    }

    public void submitOrder(OrderBean orderBean) {
        QlMobileApp instance = QlMobileApp.getInstance();
        // orderBean is sent as given; unlike submitMaxAmount, no null check is made here.
        instance.mTradeqqNet.sendOrder(orderBean);
    }

    @Override
    public void handleEvent(int event, int type, int groupId, Object obj) {
        switch (event) {
            case 0:    // 行情推送来的通知
                switch (type) {
                    case 100:
                        // Group 10 carries a single StockInfo quote, and group 11 carries a
                        // StockListData search result.
                        if (groupId == 10) {
                            // 行情查询
                            if (obj instanceof StockInfo) {
                                StockInfo stockInfo = (StockInfo) obj;
                                // The false flag marks a full quote reply; the type 101 push below
                                // passes true.
                                view.updateStockPrice(false, stockInfo);
                            }

                        } else if (groupId == 11) {
                            if (obj instanceof StockListData) {
                                StockListData stockListData = (StockListData) obj;
                                List<StockInfo> stockInfos = stockListData.mStockInfos;
                                // Only the StockInfo list inside the result is passed on.
                                view.showStockList(stockInfos);
                            }
                        }
                        break;
                    case 101:
                        // Type 101 updates the same price panel as type 100, but passes true so
                        // the view can tell a push from a full reply.
                        if (groupId == 10) {
                            if (obj instanceof StockInfo) {
                                StockInfo stockInfo = (StockInfo) obj;
                                view.updateStockPrice(true, stockInfo);
                            }
                        }
                        break;
                }
                break;
            case 1:
                switch (type) {
                    case 100:
                        if (groupId == 217) {
                            if (obj instanceof RecordSet) {
                                RecordSet result = (RecordSet) obj;
                                // Rows are rebuilt from the reply and shown through the same view
                                // call that loadStocks uses.
                                List<String> columns = manager.buildRiskRows(result);
                                view.showQuoteCodes(columns);
                            }
                        } else if (groupId == 212) {
                            if (obj instanceof RecordSet) { // 股票名称查询
                                RecordSet result = (RecordSet) obj;
                                // Field 27 of the reply row holds the name that is shown.
                                String name = result.getString(27);
                                view.showQuoteName(name);
                            }
                        } else if (groupId == 213) {
                            // A payload that is not a String is ignored, so nothing is shown.
                            if (obj instanceof String) {
                                String errorInfo = (String) obj;
                                view.showQuoteNotice(errorInfo);
                            }
                        } else if (groupId == 252) {
                            if (obj instanceof RecordSet) {
                                RecordSet result = (RecordSet) obj;
                                // The whole RecordSet is passed on, and the view reads the fields
                                // it needs.
                                view.showQuoteMessage(result);
                            }
                        }
                        break;
                    case 102:
                        if (groupId == 213) {
                            if (obj instanceof String) {
                                String errorInfo = (String) obj;
                                // Type 102 errors use showQuoteCode, while type 100 errors in the
                                // same group use showQuoteNotice.
                                view.showQuoteCode(errorInfo);
                            }
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void handleEventDetail(int event, int type, int groupId, int subGroupId, Object obj) {

    }
}
