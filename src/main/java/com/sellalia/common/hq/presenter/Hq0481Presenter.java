/*
 * Sends request 81 with an offset over quote connection type 2 and passes each decoded
 * CybPreStatus to the view callback. requestData sends the request. onTypeTwo accepts only package
 * type 4 with main id 81. It forwards data on sequence 100, resends the request from a
 * ReLoadBean's offset, and gives the view an empty CybPreStatus on sequence -101 or 102.
 */
package com.sellalia.common.hq.presenter;

import androidx.lifecycle.Lifecycle;

import app.hq.callback.CybPreStatusCallback;
import app.cache.CybPreStatus;
import hq.message.MessageEvent;
import trade.protocol.QuoteRequests;
import app.net.ConnectionManager;
import app.net.decode.QuoteConnection;

import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.ReLoadBean;
import com.sellalia.utils.DebugLog;

public class Hq0481Presenter extends BasePresenterNew<CybPreStatusCallback> {
    private static final String logTag = Hq0481Presenter.class.getSimpleName();
    /**
     * The connection is looked up once, when the presenter is built, and every request this
     * presenter sends goes out on it.
     */
    private final QuoteConnection client = ConnectionManager.getInstance().getConnectionByType(2);

    public Hq0481Presenter(CybPreStatusCallback view, Lifecycle lifecycle) {
        super(lifecycle);
        setView(view);
    }

    public void requestData(int offset) {
        QuoteRequests.requestHq81(client,offset);
    }

    @Override
    public void onTypeTwo(int sequenceId, int pkgType, int mainRequestID, int subRequestID, Object data, MessageEvent event) {
        // The filter runs before logging, so replies to other requests leave no trace here.
        if (pkgType != 4 || mainRequestID != 81) return;
        DebugLog.logInfo(logTag, "onEvent--->type:行情--->[" + sequenceId + "," + mainRequestID + "]");
        switch (sequenceId) {
            case 100:
                if (data instanceof CybPreStatus && getView() != null) {
                    getView().onCybPreStatus((CybPreStatus) data);
                } else if (data instanceof ReLoadBean) {
                    // A ReLoadBean repeats request 81 from the offset it carries, and this happens
                    // even when no view is attached.
                    requestData(((ReLoadBean) data).offset);
                }
                break;
            case -101:
            case 102:
                // On either error sequence the payload is cast to String only for logging; the
                // view is still answered with a new, empty CybPreStatus.
                String errMsg = (String) data;
                DebugLog.logError(logTag, "[04,81] Response err:" + errMsg);
                if(getView()!=null){
                    getView().onCybPreStatus(new CybPreStatus());
                }
                break;
        }
    }
}
