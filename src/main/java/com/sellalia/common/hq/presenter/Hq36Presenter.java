/*
 * Forwards replies to main id 36 with package type 145 to the view as a list of StockInfo,
 * together with the event's page id. Sequence 100 passes the payload, cast without a check to a
 * List. Sequence 102 passes a new empty list instead, so the view gets a list for both sequences.
 */
package com.sellalia.common.hq.presenter;

import app.hq.callback.StockInfoListCallback;
import hq.message.MessageEvent;

import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class Hq36Presenter extends BasePresenterNew<StockInfoListCallback> {

    @Override
    public void onTypeTwo(int sequenceId, int pkgType, int mainRequestID, int subRequestID, Object data, MessageEvent event) {
        if (mainRequestID != 36 || pkgType != 145) return;
        DebugLog.logInfo(className, "onEvent--->type:行情--->[" + sequenceId + "," + mainRequestID + "]");
        switch (sequenceId) {
            case 100:
                // The payload is cast unchecked; the page id comes from the event, not from the
                // payload.
                List<StockInfo> stocks = (List<StockInfo>) data;
                getView().onStockInfoList(stocks, event.pageId);
                break;
            case 102:
                // Error replies still reach the view, as an empty list under the same page id.
                getView().onStockInfoList(new ArrayList<>(), event.pageId);
                break;
        }
    }

    /**
     * Passes a null lifecycle to the base and sets no view here.
     */
    protected Hq36Presenter() {
        super(null);
    }
}
