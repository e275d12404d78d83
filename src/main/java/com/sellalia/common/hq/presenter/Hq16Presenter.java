/*
 * Relays QuanXiList replies to the view without sending any request of its own. Sequences 100 and
 * 101 are handled identically, passing the list and the sub-request id. Other sequences and other
 * payload types are ignored, and no package type or main id filter is applied.
 */
package com.sellalia.common.hq.presenter;

import app.hq.callback.QuanXiCallback;
import hq.message.MessageEvent;

import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.QuanXiList;
import com.sellalia.utils.DebugLog;

public class Hq16Presenter extends BasePresenterNew<QuanXiCallback> {
    private static final String logTag = Hq16Presenter.class.getSimpleName();


    @Override
    public void onTypeTwo(int sequenceId, int pkgType, int mainRequestID, int subRequestID, Object data, MessageEvent event) {
        DebugLog.logInfo(logTag, "onEvent--->type:行情10--->[" + sequenceId + "," + mainRequestID + "]");
        switch (sequenceId) {
            case 100:
                if (data instanceof QuanXiList) {
                    getView().onQuanXi((QuanXiList) data, subRequestID);
                }
                break;
            case 101:
                if (data instanceof QuanXiList) {
                    getView().onQuanXi((QuanXiList) data, subRequestID);
                }
                break;
        }
    }

    /**
     * Passes a null lifecycle to the base and sets no view here, so a view has to be set before
     * onTypeTwo delivers anything.
     */
    protected Hq16Presenter() {
        super(null);
    }
}
