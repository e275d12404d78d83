/*
 * Assembles paged stock dictionary responses and reports progress to the StockDictCallback given
 * to the constructor. Only events with function 145 and sub id 105 are handled. A full dictionary
 * that arrives in one response is passed on at once. Otherwise pages are merged per market in
 * dictCache until their count reaches totalNum. A lost page or a page that does not match the
 * cached one drops that market's entry and reports onProgress. saveHq105Bean only forwards a
 * non-null bean to the app's data manager.
 */
package com.sellalia.common.hq.presenter;

import android.util.SparseArray;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseEventSubscriber;
import com.sellalia.common.bean.Hq105Bean;
import com.sellalia.common.bean.StockDictResp;
import com.sellalia.utils.DebugLog;

import app.hq.listener.StockDictCallback;

/**
 * 股票字典代理类
 */
public class DictPresenter extends BaseEventSubscriber {

    private static final String TAG = "a";

    private StockDictCallback listener = null;
    /**
     * Holds the partial dictionary for each market, keyed by market number. An entry stays here
     * until its list reaches totalNum or a bad page discards it.
     */
    private SparseArray<StockDictResp> dictCache = new SparseArray<>();

    public DictPresenter(StockDictCallback listener){
        this.listener = listener;
    }

    public void saveHq105Bean(Hq105Bean bean) {
        if (bean == null)
            return;
        QlMobileApp.getInstance().getDataManager().push(bean);
    }

    @Override
    public void handleEvent(int what, int arg1, int arg2, Object result) {

    }

    @Override
    public void handleEventDetail(int eventType, int mRet, int mFunID, int mSubID, Object result) {

        // Any other function or sub id is ignored, whatever the event type.
        if (mFunID != 145 || mSubID != 105)
            return;
        switch (eventType) {
            case 0:
                // Return code -101 ends loading: only onComplete is called and the result object
                // is not read.
                if (mRet == -101){
                    if (listener != null){
                        listener.onComplete();
                    }
                    return;
                }
                if (mRet == 100) {
                    if (result instanceof StockDictResp) {
                        StockDictResp dictResp = (StockDictResp) result;
                        DebugLog.logInfo(TAG, "market=" + dictResp.market + "，totalNum:" + dictResp.totalNum + "，当前Num=" + dictResp.mDictList.size() + "，是否丢包:" + dictResp.losePage);
                        // For example, totalNum 500 with 500 entries in this response is delivered
                        // directly and dictCache is not touched. This holds even when a partial
                        // entry for the same market is already cached.
                        if (dictResp.totalNum == dictResp.mDictList.size()) { // 当前所有字典加载完毕
                            if (null != listener){
                                listener.onStockDict(dictResp);
                            }
                        } else {
                            if (null == dictCache)
                                dictCache = new SparseArray<>();
                            StockDictResp cacheDict = dictCache.get(dictResp.market);
                            // On a first page, a lost-page flag means nothing is cached and only
                            // onProgress is reported. Otherwise the page becomes the market's
                            // cache entry.
                            if (cacheDict == null) { // 当前集合对应市场字典为空，先放进集合
                                if (dictResp.losePage) {
                                    if (listener != null) {
                                        listener.onProgress(dictResp.market);
                                    }
                                } else {
                                    dictCache.put(dictResp.market, dictResp);
                                    if (listener != null) {
                                        listener.onRangeChanged(dictResp.market, dictResp.mDictList.size());
                                    }
                                }
                            } else if (dictResp.losePage) { // 当前集合对应市场字典不为空，包不全，先移除该市场字典
                                // The partial dictionary is discarded so the market's pages start
                                // over.
                                dictCache.remove(dictResp.market);

                                if (listener != null) {
                                    listener.onProgress(dictResp.market);
                                }
                            } else { // 当前集合对应市场字典不为空，合并字典，同一个市场设置的MD5和字典个数一样相加字典生成一个当前新的字典个数否则移除之前字典缓存从头开始
                                DebugLog.logInfo(TAG, "cacheDict.md5Flag:" + cacheDict.md5Flag + "，dictResp.md5Flag:" + dictResp.md5Flag);
                                // Pages merge only when both the MD5 flag and the total count
                                // match. For example, 200 cached entries plus 300 new ones against
                                // totalNum 500 reach 500 and are delivered; plus 100 would report
                                // 300 through onRangeChanged.
                                if (cacheDict.md5Flag.equals(dictResp.md5Flag) && cacheDict.totalNum == dictResp.totalNum) {
                                    cacheDict.mDictList.addAll(dictResp.mDictList);
                                    // The completed entry leaves the cache on delivery, so a later
                                    // page for the same market starts a fresh cache entry.
                                    if (dictResp.totalNum == cacheDict.mDictList.size()) { // 字典加载完毕
                                        dictCache.remove(dictResp.market);
                                        if (listener != null) {
                                            listener.onStockDict(cacheDict);
                                        }
                                    } else {
                                        if (listener != null) {
                                            listener.onRangeChanged(dictResp.market, cacheDict.mDictList.size());
                                        }
                                    }
                                } else {
                                    // A differing MD5 flag or total drops the cached pages, so the
                                    // next page for this market starts a new entry.
                                    dictCache.remove(dictResp.market);
                                    if (listener != null) {
                                        listener.onProgress(dictResp.market);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
        }
    }


}
