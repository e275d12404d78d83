/*
 * Sends request 39 for a market and type over quote connection type 2 and forwards the QuoteGroup
 * reply to the view. requestKcbData builds an Hq39Bean that carries the kcb_sha1 value stored in
 * preferences. onTypeTwo handles only package type 145 with main id 39 and treats sequences 100
 * and 101 alike.
 */
package com.sellalia.common.hq.presenter;

import androidx.lifecycle.Lifecycle;

import app.hq.callback.ValueCallback;
import app.cache.QuoteGroup;
import hq.message.MessageEvent;
import trade.protocol.QuoteRequests;
import app.net.ConnectionManager;
import app.net.decode.QuoteConnection;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.Hq39Bean;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.PreferenceHelper;

public class Hq39Presenter extends BasePresenterNew<ValueCallback> {
    private static final String logTag = Hq39Presenter.class.getSimpleName();
    private final QuoteConnection client;

    public Hq39Presenter(ValueCallback view, Lifecycle lifecycle) {
        super(lifecycle);
        setView(view);
        // The connection is fixed at construction, and every request goes out on connection type
        // 2.
        client = ConnectionManager.getInstance().getConnectionByType(2);
    }

    public void requestKcbData(byte market, int type) {
        Hq39Bean hq39Bean = new Hq39Bean();
        hq39Bean.market = market;
        // The type is narrowed to a byte, so only its low 8 bits are sent; for example, 257 goes
        // out as 1.
        hq39Bean.type = (byte) type;
        // The stored kcb_sha1 is sent with the request; this class only reads that preference and
        // never writes it.
        hq39Bean.sha1 = PreferenceHelper.getInstance(QlMobileApp.getInstance().getContext()).getString2("kcb_sha1");
        QuoteRequests.requestHq39(client, hq39Bean);
    }

    @Override
    public void onTypeTwo(int sequenceId, int pkgType, int mainRequestID, int subRequestID, Object data, MessageEvent event) {
        if (pkgType != 145 || mainRequestID != 39) return;
        DebugLog.logInfo(logTag, "onEvent--->type:行情--->[" + sequenceId + "," + mainRequestID + "]");
        switch (sequenceId) {
            case 100:
            case 101:
                // A payload that is not a QuoteGroup, or a missing view, ends handling with no
                // callback.
                if (!(data instanceof QuoteGroup) || getView() == null) return;
                QuoteGroup quoteGroup = (QuoteGroup) data;
                getView().onValue(quoteGroup);
                break;
        }
    }
}
