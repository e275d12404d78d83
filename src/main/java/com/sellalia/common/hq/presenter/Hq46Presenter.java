/*
 * Requests quote data for a code over quote connection type 2 and forwards only Hq46Bean replies
 * whose code matches the most recent request. requestByCode stores the code before sending, and
 * onTypeTwo compares each reply against it. Replies with sequence 100 or 101 reach the view,
 * flagged true for 101.
 */
package com.sellalia.common.hq.presenter;

import androidx.lifecycle.Lifecycle;

import app.hq.callback.Hq46Callback;
import hq.message.MessageEvent;
import trade.protocol.QuoteRequests;
import app.net.ConnectionManager;
import app.net.decode.QuoteConnection;

import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.Hq46Bean;
import com.sellalia.utils.DebugLog;

public class Hq46Presenter extends BasePresenterNew<Hq46Callback> {
    /**
     * Code of the latest request; it is null until requestByCode is first called.
     */
    private String code;
    private final QuoteConnection client;

    public Hq46Presenter(Hq46Callback view,Lifecycle lifecycle) {
        super(lifecycle);
        setView(view);
        client = ConnectionManager.getInstance().getConnectionByType(2);
    }

    public void requestByCode(String code, int fieldCount) {
        // The code is stored before sending, so a reply that arrives right away is already matched
        // against the new code.
        this.code = code;
        QuoteRequests.requestByText(client, code, fieldCount);
    }

    @Override
    public void onTypeTwo(int msgType, int pkgType, int mainRequestID, int subRequestID, Object data, MessageEvent event) {
        if (pkgType != 145 || mainRequestID != 46) return;
        DebugLog.logInfo(className, "onEvent--->type:行情--->[" + msgType + "," + mainRequestID + "]");
        if ((msgType == 100 || msgType == 101) && getView() != null && data instanceof Hq46Bean) {
            Hq46Bean bean = (Hq46Bean) data;
            // After a switch from code X to Y, late replies for X are dropped. Before any request
            // the stored code is null, equals returns false, and every bean is dropped.
            if (!bean.code.equals(code)) return; //取当前的代码
            getView().onHq46((Hq46Bean) data, msgType == 101);
        }
    }
}
