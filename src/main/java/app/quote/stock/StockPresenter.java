/*
 * Sends quote requests over the app's quote connection and routes quote events of type 0 to
 * whichever listener interfaces the target implements. A StockInfo under eventId 100 or 101 with
 * dataType 10 goes to onStockAction, with false for 100 and true for 101. A StockListData under
 * 100 with dataType 11 goes to onStockListChanged as its stock list. Anything else is ignored, and
 * so is every event when the target implements neither interface.
 */
package app.quote.stock;

import app.ui.market.listener.StockActionListener;
import app.ui.market.listener.StockListListener;
import trade.protocol.QuoteRequests;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseEventSubscriber;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockListData;

public class StockPresenter<T> extends BaseEventSubscriber {
    private QlMobileApp app;
    private T target;

    public StockPresenter(T target) {
        this.app = QlMobileApp.getInstance();
        this.target = target;
    }

    public void requestQuote(int market, String code) {
        QuoteRequests.requestMarketCode(app.mHqNet, market, code);
    }

    public void requestRaw(String key, byte[] request) {
        // queryCodeType is a static app field, so setting it to 2 here affects the whole app, and
        // it is set before the request goes out.
        QlMobileApp.queryCodeType = 2;
        QuoteRequests.requestCodeMarket(app.mHqNet, key, request);
    }

    @Override
    public void handleEvent(int type, int eventId, int dataType, Object obj) {
        // Each branch checks both the payload class and the target's interface, so a mismatched
        // object is dropped rather than cast.
        if (type == 0) {
            switch (eventId) {
                case 100:
                    if (dataType == 10) {
                        if (obj instanceof StockInfo) {
                            if (target instanceof StockActionListener) {
                                ((StockActionListener) target).onStockAction(false, (StockInfo) obj);
                            }
                        }
                    } else if (dataType == 11) {
                        if (obj instanceof StockListData) {
                            if (target instanceof StockListListener) {
                                ((StockListListener) target).onStockListChanged(((StockListData) obj).mStockInfos);
                            }
                        }
                    }
                    break;
                case 101:
                    if (dataType == 10) {
                        if (obj instanceof StockInfo) {
                            if (target instanceof StockActionListener) {
                                ((StockActionListener) target).onStockAction(true, (StockInfo) obj);
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void handleEventDetail(int type, int eventId, int dataType, int nTotal, Object obj) {

    }
}
