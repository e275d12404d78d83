/*
 * Runs a two-step fetch on quote connection type 2. refresh sends request 65, and its Sha1Bean
 * reply is compared with the cyb_fund_sha1 value stored in preferences; only a non-empty hash that
 * differs triggers request 66 from offset 0. Replies to 66 arrive as QuoteGroup objects stamped
 * with the new hash in their name field, or as ReLoadBean markers that resend 66 from a given
 * offset. Errors on either request give the view an empty QuoteGroup. The sha1 field carries the
 * hash from the 65 reply to the 66 replies, so 66 data depends on a 65 reply having set it first.
 */
package com.sellalia.common.hq.presenter;

import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;

import app.hq.callback.ResultCallback;
import app.cache.QuoteGroup;
import hq.message.MessageEvent;
import trade.protocol.QuoteRequests;
import app.net.ConnectionManager;
import app.net.decode.QuoteConnection;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.ReLoadBean;
import com.sellalia.common.bean.Sha1Bean;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.PreferenceHelper;

public class HqCybPresenter extends BasePresenterNew<ResultCallback<QuoteGroup>> {
    private static final String logTag = HqCybPresenter.class.getSimpleName();
    private final QuoteConnection client = ConnectionManager.getInstance().getConnectionByType(2);
    /**
     * Hash taken from the latest 65 reply that differed from the stored one; it stays null until
     * such a reply arrives.
     */
    private String sha1;

    public HqCybPresenter(ResultCallback view,Lifecycle lifecycle) {
        super(lifecycle);
        setView(view);
    }

    /**
     * Offset 0 starts request 66; later offsets come only from ReLoadBean replies.
     */
    private void requestData(int offset) {
        QuoteRequests.requestHq66(client,offset);
    }

    private void requestFund() {
        QuoteRequests.requestHq65(client);
    }

    @Override
    public void onTypeTwo(int sequenceId, int pkgType, int mainRequestID, int subRequestID, Object data, MessageEvent event) {
        DebugLog.logInfo(logTag, "onEvent--->type:行情--->[" + sequenceId + "," + mainRequestID + "]");
        if (pkgType == 4 && mainRequestID == 65) {
            switch (sequenceId) {
                case 100:
                    if (data instanceof Sha1Bean) {
                        Sha1Bean bean = (Sha1Bean) data;
                        // This class only reads cyb_fund_sha1 and never writes it.
                        String oldSha1 = PreferenceHelper.getInstance(QlMobileApp.getInstance().getContext()).getString2("cyb_fund_sha1");
                        // For example, with a stored "x", a reply of "x" or an empty hash sends
                        // nothing, while "y" records "y" and requests offset 0.
                        if (!TextUtils.isEmpty(bean.sha1)&&!TextUtils.equals(oldSha1,bean.sha1)) {
                            //sha1跟原先的不一致，发送66接口获取数据
                            sha1 = bean.sha1;
                            requestData(0);
                        }
                        if(getView()!=null){
                            // The view's onError receives bean.preSha1 on every 65 reply, whether
                            // or not request 66 was sent.
                            getView().onError(bean.preSha1);
                        }
                    }
                    break;
                case -101:
                case 102:
                    // The error payload is cast to String for logging, then the view gets an empty
                    // QuoteGroup.
                    String errMsg = (String) data;
                    DebugLog.logError(logTag, "[04,65] Response err:" + errMsg);
                    if(getView()!=null){
                        getView().onResult(new QuoteGroup());
                    }
                    break;
            }
        } else if (pkgType == 4 && mainRequestID == 66) {
            switch (sequenceId) {
                case 100:
                case 101:
                    if (data instanceof QuoteGroup && getView() != null) {
                        QuoteGroup group = (QuoteGroup) data;
                        // Each delivered group takes the hash from the 65 reply as its name.
                        group.name = sha1;
                        getView().onResult(group);
                    } else if (data instanceof ReLoadBean) {
                        // A ReLoadBean resends request 66 from its offset even when no view is
                        // attached.
                        requestData(((ReLoadBean) data).offset);
                    }
                    break;
                // For request 66, only -101 produces a callback; sequence 102 falls through the
                // switch with none.
                case -101:
                    if (getView() != null) {
                        getView().onResult(new QuoteGroup());
                    }
                    break;
            }
        }
    }

    /**
     * Every refresh starts over at request 65, so request 66 is sent again only when the hash has
     * changed.
     */
    public void refresh() {
        requestFund();
    }
}
