/*
 * Builds quote ranking requests for the market category chosen in an entry, sends them on the
 * shared quote connection, and records the request on the activity. Each request method parses the
 * entry type as an int and maps it to market and security-type codes through MarketCodes. It then
 * picks a field-set id and sends through sendRankRequest, sendBoardRequest, or an inline
 * equivalent. Every send first sets the connection's handler to callback, so replies reach that
 * handler. MarketCodes.selectFields fills the static fieldIds and requestFieldIds arrays, so it
 * must run before they are read.
 */
package com.sellalia.stockmarket;

import android.content.Context;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.RankBean;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.WeakActivityHandler;

import trade.protocol.QuoteRequests;

public class StockMarketRequester {
    public static final String TAG = "f";
    /**
     * The singleton is fetched when the requester is created.
     */
    public QlMobileApp hqApp = QlMobileApp.getInstance();
    public WeakActivityHandler callback;
    StockMarketActivity activity;

    /**
     * Only the handler and activity are stored. The context is not kept.
     */
    public StockMarketRequester(Context context, WeakActivityHandler callback, StockMarketActivity activity) {
        this.callback = callback;
        this.activity = activity;
    }

    /**
     * 板块
     *
     * @param item      二级标题对象
     * @param sortType  排序类型
     * @param startPos  开始位置
     * @param requestNum 请求数量
     */
    public void requestBlock(Object item, int sortType, int startPos, int requestNum) {
        // A non-entry argument throws ClassCastException. A non-numeric type throws
        // NumberFormatException before anything is sent.
        StockMarketEntry stockMarketEntry = (StockMarketEntry) item;
        int type = Integer.parseInt(stockMarketEntry.getType());
        // The market is fixed at 9 and the entry's type is used directly as the security type.
        int marketCode = 9;//板块
        int stockType = type;//证券类型

        DebugLog.logDebug(TAG, "板块requestBK-->二级标题:"
                + stockMarketEntry.getName() + " id:" + stockMarketEntry.getType());

        hqApp.mHqNet.setHandler(callback);
        RankBean reqData = new RankBean();
        // The byte casts keep only the low 8 bits, so 300 becomes 44. The short casts wrap too, so
        // 40000 becomes -25536.
        reqData.market = (byte) marketCode;
        reqData.stockType = (byte) stockType;
        reqData.sortType = (byte) sortType;
        reqData.startPos = (short) startPos;
        reqData.num = (short) requestNum;

        // Field set 1004 is selected before the static arrays are read on the next two lines.
        MarketCodes.selectFields(1004);
        byte[] codes = MarketCodes.fieldIds;
        byte[] requestCodes = MarketCodes.requestFieldIds;
        QuoteRequests.requestRankWithBuffers(hqApp.mHqNet, reqData, 17, codes, requestCodes);
        // The request is recorded only after it has been sent.
        setCurrentRequest(stockMarketEntry, sortType, startPos, requestNum);
    }


    /**
     * 港股
     *
     * @param item      // 二级标题对象
     * @param sortType  // 排序类型
     * @param startPos  // 开始位置
     * @param requestNum // 请求数量
     */
    public void requestHK(Object item, int sortType, int startPos, int requestNum) {
        StockMarketEntry rowData = (StockMarketEntry) item;
        int type = Integer.parseInt(rowData.getType());
        int noDisplay = 0;
        // Type 14 uses field set 1006, and every other type uses 1001.
        if (type == 14){
            noDisplay = 1006;
        } else {
            noDisplay = 1001;
        }
        int[] code = MarketCodes.getMarketCodes(type);
        // Index 0 of the mapped array is the market and index 1 is the security type.
        int marketCode = code[0];//市场类型
        int stockType = code[1];//证券类型

        DebugLog.logDebug(TAG, "港股requestHK-->二级标题:"
                + rowData.getName() + " id:" + rowData.getType());
        // Types 19 and 20 go by board id with field set 1005, so the codes and noDisplay above do
        // not reach this path.
        if (type == 19 || type == 20) { // 按板块请求
            sendBoardRequest(MarketCodes.getBoardId(type), sortType, startPos, requestNum);
        } else {
            sendRankRequest(marketCode, stockType, sortType, startPos, requestNum, noDisplay);
        }
        setCurrentRequest(rowData, sortType, startPos, requestNum);
    }


    /**
     * 期货
     *
     * @param item      二级标题对象
     * @param sortType  排序类型
     * @param startPos  开始位置
     * @param requestNum 请求数量
     */
    public void requestFutures(Object item, int sortType, int startPos, int requestNum) {
        StockMarketEntry rowData = (StockMarketEntry) item;
        int type = Integer.parseInt(rowData.getType());
        int noDisplay = 0;
        // Types 30 and 43 map to 1007, types 31–33 to 1008, and types 34–40 to 1011. Any other
        // type keeps 0, which is passed to selectFields as 0.
        if (type == 30 || type == 43) {
            noDisplay = 1007;
        }else if (type == 31 || type == 32 || type == 33) {
            noDisplay = 1008;
        }else if (type == 34 || type == 35 || type == 36 || type == 37 || type == 38 || type == 39 ||type == 40){
            noDisplay = 1011;
        }

        int[] code = MarketCodes.getFuturesCodes(type);
        int marketCode = code[0];//市场类型
        int stockType = code[1];//证券类型

        DebugLog.logDebug(TAG, "期货requestQH-->二级标题:"
                + rowData.getName() + " id:" + rowData.getType());

        sendRankRequest(marketCode, stockType, sortType, startPos, requestNum, noDisplay);
        setCurrentRequest(rowData, sortType, startPos, requestNum);
    }

    /**
     * 全球市场
     *
     * @param item      二级标题对象
     * @param sortType  排序类型
     * @param startPos  开始位置
     * @param requestNum 请求数量
     */
    public void requestGlobal(Object item, int sortType, int startPos, int requestNum) {
        StockMarketEntry rowData = (StockMarketEntry) item;
        int type = Integer.parseInt(rowData.getType());
        int noDisplay = 0;
        // Type 41 uses field set 1009, and every other type uses 1010.
        if (type == 41) {
            noDisplay = 1009;
        } else {
            noDisplay = 1010;
        }
        int[] code = MarketCodes.getGlobalCodes(type);
        int marketCode = code[0];//市场类型
        int stockType = code[1];//证券类型

        DebugLog.logDebug(TAG, "全球市场requestQQSC-->二级标题:"
                + rowData.getName() + " id:" + rowData.getType());

        sendRankRequest(marketCode, stockType, sortType, startPos, requestNum, noDisplay);
        setCurrentRequest(rowData, sortType, startPos, requestNum);
    }

    /**
     * 沪深
     *
     * @param item      二级标题对象
     * @param sortType  排序类型
     * @param startPos  开始位置
     * @param requestNum 请求数量
     */
    public void requestStockInfo(Object item, int sortType, int startPos, int requestNum) {
        StockMarketEntry rowData = (StockMarketEntry) item;
        int type = Integer.parseInt(rowData.getType());
        // Field set 1001 is always used and the codes come from getMarketCodes. The US method
        // below follows the same path and differs only in its log text.
        int[] code = MarketCodes.getMarketCodes(type);
        int marketCode = code[0];//市场类型
        int stockType = code[1];//证券类型

        DebugLog.logDebug(TAG, "沪深RequestStockInfo-->二级标题:"
                + rowData.getName() + " id:" + rowData.getType());
        sendRankRequest(marketCode, stockType, sortType, startPos, requestNum, 1001);
        setCurrentRequest(rowData, sortType, startPos, requestNum);
    }


    /**
     * 美股
     *
     * @param item      二级标题对象
     * @param sortType  排序类型
     * @param startPos  开始位置
     * @param requestNum 请求数量
     */
    public void requestUS(Object item, int sortType, int startPos, int requestNum) {
        StockMarketEntry rowData = (StockMarketEntry) item;
        int type = Integer.parseInt(rowData.getType());
        int[] code = MarketCodes.getMarketCodes(type);
        int marketCode = code[0];//市场类型
        int stockType = code[1];//证券类型

        DebugLog.logDebug(TAG, "美股requestUS-->二级标题:"
                + rowData.getName() + " id:" + rowData.getType());
        sendRankRequest(marketCode, stockType, sortType, startPos, requestNum, 1001);
        setCurrentRequest(rowData, sortType, startPos, requestNum);
    }

    /**
     * 请求指数
     *
     * @param item      二级标题对象
     * @param sortType  排序类型
     * @param startPos  开始位置
     * @param requestNum 请求数量
     */
    public void requestIndex(Object item, int sortType, int startPos, int requestNum) {
        DebugLog.logDebug(TAG, "指数RequestZS-->二级标题:无");
        // The market is fixed at 101 and the security type at 2, with field set 1006. The entry's
        // type is never read, and the cast after the send can still throw.
        sendRankRequest(101, 2, sortType, startPos, requestNum,  1006);
        StockMarketEntry stockMarketEntry = (StockMarketEntry) item;
        setCurrentRequest(stockMarketEntry, sortType, startPos, requestNum);
    }


    /**
     * The start position goes into itemCount and the request size into loadedCount. For example,
     * startPos 40 with requestNum 20 gives itemCount 40 and loadedCount 20.
     */
    private void setCurrentRequest(StockMarketEntry stockMarketEntry, int sortType, int itemCount, int loadedCount) {
        activity.selectedItem = stockMarketEntry;
        activity.sortType = sortType;
        activity.itemCount = itemCount;
        activity.loadedCount = loadedCount;
    }

    /**
     * Packs the arguments into a RankBean with the same narrowing casts as requestBlock. It
     * selects the field set named by showwhat and sends with the constant 17 and both field
     * arrays.
     */
    public void sendRankRequest(int market, int stocktype, int sorttype, int start, int num, int showwhat) {
        DebugLog.logDebug(TAG, "Request17--->market" + market + ",stocktype = " + stocktype
                + ", sorttype = " + sorttype + ", start = " + start + ", num = " + num);
        hqApp.mHqNet.setHandler(callback);

        RankBean reqData = new RankBean();
        reqData.market = (byte) market;
        reqData.stockType = (byte) stocktype;
        reqData.sortType = (byte) sorttype;
        reqData.startPos = (short) start;
        reqData.num = (short) num;

        MarketCodes.selectFields(showwhat);
        byte[] codes = MarketCodes.fieldIds;
        byte[] requestCodes = MarketCodes.requestFieldIds;
        QuoteRequests.requestRankWithBuffers(hqApp.mHqNet, reqData, 17, codes, requestCodes);
    }

    /**
     * Unlike the rank path, only requestFieldIds from field set 1005 is passed, along with a fixed
     * 1 after the sort type.
     */
    public void sendBoardRequest(String boardID, int sorttype, int startpos, int reqnum) {
        DebugLog.logDebug(TAG, "Request24---> mBoardID" + boardID
                + "sorttype = " + sorttype + ", start = " + startpos + ", num = " + reqnum);
        hqApp.mHqNet.setHandler(callback);
        MarketCodes.selectFields(1005);

        byte[] requestCodes = MarketCodes.requestFieldIds;
        QuoteRequests.requestBoardList(hqApp.mHqNet, boardID, sorttype, 1, startpos, reqnum, requestCodes);
    }
}
