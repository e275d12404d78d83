/*
 * Sends trend requests on quote connection type 2 in two variants and forwards TrendData replies
 * to the view. One variant sets child type 104 and apply type 9 on the bean; the other sets child
 * type 48 and apply type 0. Both change the caller's bean before sending. Replies must have
 * package type 4, and both main and sub ids must each be 48 or 104. Sequences 100 and 101 deliver
 * data, and -101 delivers the error string.
 */
package com.sellalia.common.hq.presenter;

import androidx.lifecycle.Lifecycle;

import app.hq.callback.TrendCallback;
import hq.message.MessageEvent;
import trade.protocol.QuoteRequests;
import app.net.ConnectionManager;
import app.net.decode.QuoteConnection;

import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.TrendBean;
import com.sellalia.common.bean.TrendData;
import com.sellalia.utils.DebugLog;

public class Hq_04_48_104_Presenter extends BasePresenterNew<TrendCallback> {
    private static final String logTag = Hq_04_48_104_Presenter.class.getSimpleName();
    private final QuoteConnection client = ConnectionManager.getInstance().getConnectionByType(2);

    public Hq_04_48_104_Presenter(TrendCallback view,Lifecycle lifecycle) {
        super(lifecycle);
        setView(view);
    }

    /**
     * Uses request type 104 with the 104 bean settings.
     */
    public void requestTrend(TrendBean bean) {
        requestTrendType(bean, 104);
    }

    /**
     * Uses request type 48 with the 48 bean settings.
     */
    public void requestTrendDefault(TrendBean bean) {
        requestTrendDefaultType(bean, 48);
    }

    /**
     * childType is always set to 104 whatever requestType is, so requestType only chooses the
     * request id. For example, requestTrendType(bean, 48) still sends child type 104 with apply
     * type 9.
     */
    public void requestTrendType(TrendBean bean, int requestType) {
        bean.childType = 104;
        bean.applyType = 9;
        QuoteRequests.requestTrend(client, bean, requestType);
    }

    /**
     * Sets child type 48 and apply type 0 on the caller's bean whatever requestType is;
     * requestType only picks the request id sent.
     */
    public void requestTrendDefaultType(TrendBean bean, int requestType) {
        bean.childType = 48;
        bean.applyType = 0;
        QuoteRequests.requestTrend(client, bean, requestType);
    }

    @Override
    public void onTypeTwo(int sequenceId, int pkgType, int mainRequestID, int subRequestID, Object data, MessageEvent event) {
        if (pkgType != 4 || (mainRequestID != 48 && mainRequestID != 104)) return;
        // Both checks must pass, so main id and sub id each have to be 48 or 104, though they need
        // not equal each other.
        if (pkgType != 4 || (subRequestID != 48 && subRequestID != 104)) return;
        DebugLog.logInfo(logTag, "onEvent--->type:行情--->[" + sequenceId + "," + mainRequestID + "]");
        switch (sequenceId) {
            case 100:
            case 101:
                if (data instanceof TrendData && getView() != null) {
                    getView().onTrend((TrendData) data);
                }
                break;
            // On -101 the payload is cast to String and passed to onTrendError.
            case -101:
                if (getView() != null) {
                    getView().onTrendError((String) data);
                }
                break;
        }
    }
}
