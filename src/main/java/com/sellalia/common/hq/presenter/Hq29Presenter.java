/*
 * Collects notice entries in batches of 10 and gives the view one combined list. requestNotices
 * asks for 10 entries from the running start offset, with field ids read from the trade ini file.
 * Each sequence 100 reply appends its infos and advances start by its package count. A full batch
 * sends the next request at once; a shorter batch delivers everything gathered and resets the
 * buffer and offset. Sequence 102 discards a partial run. Runs must not overlap, because stockList
 * and start are shared across a run.
 */
package com.sellalia.common.hq.presenter;

import app.hq.callback.StockArrayCallback;
import hq.message.MessageEvent;
import trade.protocol.QuoteRequests;
import app.net.ConnectionManager;
import app.net.decode.QuoteConnection;

import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.NoticeInfo;
import com.sellalia.common.bean.OptionNotificationQueryBean;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class Hq29Presenter extends BasePresenterNew<StockArrayCallback> {
    private static final String logTag = Hq29Presenter.class.getSimpleName();
    /**
     * Buffers entries across the replies of one run until a short batch ends it.
     */
    private List<StockInfo> stockList = new ArrayList<>();
    /**
     * Package count of the latest reply; it decides whether another request follows.
     */
    private int pkgNum;
    /**
     * Running offset of the next notice request; it grows by each reply's package count and is
     * reset once a batch is delivered or an error arrives.
     */
    private int start;   //重要通告数据起始
    private QuoteConnection client = ConnectionManager.getInstance().getConnectionByType(2);


    public void requestNotices(int page) {
        OptionNotificationQueryBean bean = new OptionNotificationQueryBean();
        // The offset is sent as a short, so only its low 16 bits go out.
        bean.start = (short) start;
        bean.amount = 10;

        List<Integer> fieldIds = new ArrayList<>();
        IniFile config = app.getTradMIniFile();
        // cn gives the number of cN entries in the opt section; if it is absent, the default 0
        // sends an empty field id list.
        int cn = config.getInt("opt_重要通告查询", "cn", 0);
        for(int i = 0; i < cn; i++) {
            String  value = config.getValue("opt_重要通告查询", "c" + (i + 1), "");
            // Each value is comma-separated: the first token is only logged, and the second is
            // parsed as the field id.
            String key =  StringUtils.extractToken(value, 1, ',');
            String cId =  StringUtils.extractToken(value, 2, ',');
            DebugLog.logInfo(logTag, "opt_重要通告查询:"+key+"//"+cId);
            // A second token that is not an integer makes parseInt throw NumberFormatException and
            // the request is not sent.
            fieldIds.add(Integer.parseInt(cId));
        }

        QuoteRequests.requestOptionNotification(client,bean,fieldIds,page);
    }

    @Override
    public void onTypeTwo(int sequenceId, int pkgType, int mainRequestID, int subRequestID, Object data, MessageEvent event) {
        if (pkgType != 145 || mainRequestID != 29) return;
        DebugLog.logInfo(logTag, "onEvent--->type:行情--->[" + sequenceId + "," + mainRequestID + "]");
        switch (sequenceId) {
            case 100:
                if (subRequestID == subRequestID && data instanceof NoticeInfo && getView() != null) {
                    NoticeInfo info = (NoticeInfo) data;
                    pkgNum = info.pkgNum;
                    // For example, replies of 10, 10 and 3 packages request offsets 0, 10 and 20,
                    // then deliver and set start back to 0.
                    start += pkgNum;
                    DebugLog.logDebug("29接口返回数据包的个数------>" + pkgNum);
                    stockList.addAll(info.infos);

                    if (pkgNum == 10) {
                        // The next batch is requested with the sub-request id as its page.
                        requestNotices(subRequestID);
                    } else {
                        // The view gets a fresh copy, so clearing stockList below does not empty
                        // what it received; the page id comes from the final reply.
                        ArrayList<StockInfo> returnInfo = new ArrayList<>();
                        returnInfo.addAll(stockList);
                        getView().onStockArray(returnInfo,info.pageId);
                        stockList.clear();
                        start = 0;
                    }
                }
                break;
            case 102:
                //发生错误，清空stockList
                stockList.clear();
                start = 0;
                break;
        }
    }

    protected Hq29Presenter() {
        super(null);
    }
}
