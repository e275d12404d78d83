/*
 * Requests one security's page of quote data by market, code and page id, and forwards StockInfo
 * replies to the view. onTypeTwo applies no package type or main id filter. Any reply it receives
 * with sequence 100 or 101 and a StockInfo payload reaches the view, tagged with the sub-request
 * id.
 */
package com.sellalia.common.hq.presenter;

import androidx.lifecycle.Lifecycle;

import app.hq.callback.StockInfoCallback;
import hq.message.MessageEvent;
import trade.protocol.QuoteRequests;
import app.net.ConnectionManager;

import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.utils.DebugLog;

public class Hq10Presenter extends BasePresenterNew<StockInfoCallback> {
    private static final String logTag = Hq10Presenter.class.getSimpleName();

    public Hq10Presenter(StockInfoCallback view, Lifecycle lifecycle) {
        super(lifecycle);
        setView(view);
    }
    /**
     * Uses the connection manager's hq connection, not connection type 2; pageId is passed through
     * to the request unchanged.
     */
    public void requestStockData(int market, String code,int pageId) {
        QuoteRequests.requestMarketCodePage(ConnectionManager.getInstance()
                .getHqConnection(), market, code,pageId);
    }

    @Override
    public void onTypeTwo(int sequenceId, int pkgType, int mainRequestID, int subRequestID, Object data, MessageEvent event) {
        DebugLog.logInfo(logTag, "onEvent--->type:行情10--->[" + sequenceId + "," + mainRequestID + "]");
        switch (sequenceId) {
            // Sequence 100 calls onStockInfo with the last argument false.
            case 100:
                if (data instanceof StockInfo) {
                    getView().onStockInfo((StockInfo) data,subRequestID,false);
                }
                break;
            // Same delivery as sequence 100 except the last argument is true, so the view can tell
            // the two sequences apart.
            case 101:
                if (data instanceof StockInfo) {
                    getView().onStockInfo((StockInfo) data,subRequestID,true);
                }
                break;
        }
    }
}
