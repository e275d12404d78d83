/*
 * Forwards Hq45Bean replies for package type 145 and main id 45 to the view, and can send a
 * position request on quote connection type 2. Replies with sequence 100 or 101 reach the view,
 * with a flag that is true only for 101. unsubscribe sends requestByPosition with the value 2.
 */
package com.sellalia.common.hq.presenter;

import androidx.lifecycle.Lifecycle;

import app.hq.callback.Hq45Callback;
import hq.message.MessageEvent;
import trade.protocol.QuoteRequests;
import app.net.ConnectionManager;
import app.net.decode.QuoteConnection;

import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.Hq45Bean;
import com.sellalia.utils.DebugLog;

public class Hq45Presenter extends BasePresenterNew<Hq45Callback> {
    private final QuoteConnection client;

    public Hq45Presenter(Hq45Callback view,Lifecycle lifecycle) {
        super(lifecycle);
        setView(view);
        client = ConnectionManager.getInstance().getConnectionByType(2);
    }

    @Override
    public void onTypeTwo(int msgType, int pkgType, int mainRequestID, int subRequestID, Object data, MessageEvent event) {
        if (pkgType != 145 || mainRequestID != 45) return;
        DebugLog.logInfo(className, "onEvent--->type:行情--->[" + msgType + "," + mainRequestID + "]");
        if ((msgType == 100 || msgType == 101) && getView() != null) {
            // The payload is cast to Hq45Bean without a type check; the second argument is true
            // only when msgType is 101.
            getView().onHq45((Hq45Bean) data, msgType == 101);
        }
    }

    /**
     * Sends requestByPosition with 2 on the same type-2 connection that the constructor fetched.
     */
    public void unsubscribe() {
        QuoteRequests.requestByPosition(client, 2);
    }
}
