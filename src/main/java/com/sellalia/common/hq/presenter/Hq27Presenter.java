/*
 * Requests a page of stock list data for a TypeTmenu entry and forwards StockListData replies to
 * the view. requestStockList sends the menu, the page, a true flag and field ids read from saved
 * settings over the hq connection. onTypeTwo applies no package type or main id filter. It passes
 * each StockListData with its sub-request id, setting the last argument true for sequence 101 and
 * false for 100.
 */
package com.sellalia.common.hq.presenter;

import androidx.lifecycle.Lifecycle;

import app.hq.callback.StockListDataCallback;
import hq.message.MessageEvent;
import trade.protocol.QuoteRequests;
import app.net.ConnectionManager;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.StockListData;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.utils.DebugLog;

import java.util.List;

public class Hq27Presenter extends BasePresenterNew<StockListDataCallback> {
    private static final String logTag = Hq27Presenter.class.getSimpleName();

    public Hq27Presenter(StockListDataCallback view,Lifecycle lifecycle) {
        super(lifecycle);
        setView(view);
    }

    public void requestStockList(TypeTmenu tmenu,int page) {
        // Field ids are read from spUtils on every call, so a change to the saved list takes
        // effect on the next request.
        List<Integer> fieldIds = QlMobileApp.getInstance().spUtils.getTxbjFieldIds();
        QuoteRequests.requestTypeMenu(ConnectionManager.getInstance().getHqConnection(),tmenu,fieldIds,page,true);
    }
    @Override
    public void onTypeTwo(int sequenceId, int pkgType, int mainRequestID, int subRequestID, Object data, MessageEvent event) {
        DebugLog.logInfo(logTag, "onEvent--->type:行情27--->[" + sequenceId + "," + mainRequestID + "]");
        switch (sequenceId) {
            case 100:
                if (data instanceof StockListData) {
                    // Sequence 100 delivers with the last argument false.
                    getView().onStockListData((StockListData) data,subRequestID,false);
                }
                break;
            case 101:
                if (data instanceof StockListData) {
                    // Sequence 101 delivers the same data type, flagged true.
                    getView().onStockListData((StockListData) data,subRequestID,true);
                }
                break;
        }
    }
}
