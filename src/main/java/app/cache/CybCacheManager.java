/*
 * Fetches two data sets into the default Realm and reads one back per security code.
 * requestCybInfos starts an HqCybPresenter, and a result goes to cacheCybFundInfos. That method
 * upserts one CybFundCacheEntry per stock code, saves the group name under cyb_fund_sha1 and then
 * appends uwv to matching dictionary names in mergeToStockSql. An error string is treated as a
 * sha1: fetchCybPre requests Hq0481 data only when it differs from the stored cyb_pre_sha1.
 * refreshCybPreInfos then wipes every CybPreCacheEntry row, and cacheCybPreInfos writes the new
 * rows and saves the sha1 held in pendingSha1.
 */
package app.cache;

import android.text.TextUtils;

import app.hq.callback.ResultCallback;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.Hq0481Bean;
import com.sellalia.common.bean.StockDictInfo;
import com.sellalia.common.bean.StockDictRealmItem;
import com.sellalia.common.hq.presenter.Hq0481Presenter;
import com.sellalia.common.hq.presenter.HqCybPresenter;
import com.sellalia.utils.BuySellUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.PinyinUtils;
import com.sellalia.utils.PreferenceHelper;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import stock.dict.DictSyncManager;

/**
 * @ClassName CybCacheManager
 * @Description cyb 个股信息与 Hq0481 状态：请求后写入 Realm 缓存，并按证券代码查询。
 */
public class CybCacheManager {

    private static final String TAG = "w";
    /**
     * Replaced on every requestCybInfos call; cacheCybFundInfos unregisters it when a result
     * arrives.
     */
    private HqCybPresenter cybPresenter;
    /**
     * Created in fetchCybPre and unregistered by refreshCybPreInfos once the Hq0481 response is
     * delivered.
     */
    private Hq0481Presenter prePresenter;
    /**
     * Sha1 kept from fetchCybPre until cacheCybPreInfos succeeds and writes it under cyb_pre_sha1;
     * that write uses whatever value the field holds at that moment.
     */
    private String pendingSha1;

    private CybCacheManager() {
    }

    /**
     * The holder class is initialized on the first getInstance call, and Java runs class
     * initialization once, so all callers share one instance.
     */
    private static class SingletonHolder {
        private static CybCacheManager instance = new CybCacheManager();
    }

    public static CybCacheManager getInstance() {
        return CybCacheManager.SingletonHolder.instance;
    }

    /**
     * Starts the Hq0481 request only for a non-empty sha1 that differs from the one saved under
     * cyb_pre_sha1. With "b2" stored, an incoming "b2" or an empty string does nothing. An
     * incoming "c3" is kept in pendingSha1 and triggers requestData(0), whose response lands in
     * refreshCybPreInfos.
     */
    private void fetchCybPre(String sha1) {
        String saveSha1 = PreferenceHelper.getInstance(QlMobileApp.getInstance().getContext())
                .getString2("cyb_pre_sha1");
        if (!TextUtils.isEmpty(sha1) && !TextUtils.equals(sha1, saveSha1)) {
            pendingSha1 = sha1;
            prePresenter = new Hq0481Presenter(this::refreshCybPreInfos, null);
            prePresenter.register();
            prePresenter.requestData(0);
        }
    }

    /**
     * Does nothing unless isKCB_CYBGG is set; otherwise it registers a fresh presenter and calls
     * refresh, and the callback below routes the outcome.
     */
    public void requestCybInfos() {
        if (!QlMobileApp.getInstance().isKCB_CYBGG) {
            return;
        }
        cybPresenter = new HqCybPresenter(new ResultCallback<QuoteGroup>() {
            @Override
            public void onResult(QuoteGroup group) {
                cacheCybFundInfos(group);
            }

            @Override
            public void onError(String sha1) {
                fetchCybPre(sha1);
            }
        }, null);
        cybPresenter.register();
        cybPresenter.refresh();
    }

    /**
     * Upserts every downloaded item as a CybFundCacheEntry keyed by its stock code, then on
     * success records group.name and starts mergeToStockSql.
     */
    private void cacheCybFundInfos(QuoteGroup group) {
        try {
            // Unregistering comes before the empty check, so the presenter is released even when
            // the group is null or has no items.
            cybPresenter.unregister();
            if (group == null || group.items.size() <= 0) {
                return;
            }
            // This instance is closed inside the success and error callbacks rather than after the
            // call, so it stays open until the background transaction reports back.
            Realm realm = Realm.getDefaultInstance();
            // copyToRealmOrUpdate replaces a row with the same key, so a stock code that appears
            // twice in one group keeps the values of its last item.
            realm.executeTransactionAsync(bgRealm -> {
                for (ExtraStockInfo stockInfo : group.items) {
                    CybFundCacheEntry entry = new CybFundCacheEntry();
                    entry.primaryKey = stockInfo.stockCode;
                    entry.setCheckCode(stockInfo.checkCode);
                    entry.setStockCode(stockInfo.stockCode);
                    entry.setSecuAbbr(stockInfo.secuAbbr);
                    entry.setMarketCode(stockInfo.marketCode);
                    entry.setZqlb(stockInfo.zqlb);
                    entry.setSfGrade(stockInfo.sfGrade);
                    entry.setIndexCode(stockInfo.indexCode);
                    entry.setLimitPrice(stockInfo.limitPrice);
                    entry.setRateMin(stockInfo.rateMin);
                    entry.setRateMax(stockInfo.rateMax);
                    entry.setUpdateTime(stockInfo.updateTime);
                    entry.setEndTime(stockInfo.endTime);
                    entry.setRemark(stockInfo.remark);
                    entry.setStartTime(stockInfo.startTime);
                    entry.setStopTime(stockInfo.stopTime);
                    entry.setTradeFlag(stockInfo.tradeFlag);
                    entry.setSortTime(stockInfo.sortTime);
                    entry.setUwvCode(stockInfo.uwvCode);
                    entry.setUwvText(stockInfo.uwvText);
                    entry.setUwv(stockInfo.uwv);

                    DebugLog.logDebug("cachecybInfos: checkCode: " + entry.getCheckCode() + ", stockCode: " + entry.getStockCode()
                            + ",uwv: " + entry.getUwv());
                    bgRealm.copyToRealmOrUpdate(entry);
                }
            }, () -> {
                DebugLog.logInfo(TAG, "onSuccess---> hltResp.sha1=" + group.name);
                PreferenceHelper.getInstance(QlMobileApp.getInstance().getContext())
                        .putEncryptedString("cyb_fund_sha1", group.name);
                mergeToStockSql(group);
                closeRealm(realm);
            }, error -> {
                DebugLog.logInfo(TAG, "onError--->");
                closeRealm(realm);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one CybPreCacheEntry per Hq0481Bean. Its only caller is refreshCybPreInfos, which has
     * already rejected a null or empty status.
     */
    private void cacheCybPreInfos(CybPreStatus cybPreStatus) {
        try {
            Realm realm = Realm.getDefaultInstance();
            realm.executeTransactionAsync(bgRealm -> {
                for (Hq0481Bean hq0481Bean : cybPreStatus.items) {
                    CybPreCacheEntry entry = new CybPreCacheEntry();
                    // Both the key and checkKey take the bean's checkKey, so beans that repeat a
                    // checkKey collapse into one row holding the last bean's statuses.
                    entry.setPrimaryKey(hq0481Bean.checkKey);
                    entry.setCheckKey(hq0481Bean.checkKey);
                    entry.setTradeStatus(hq0481Bean.tradeStatus);
                    entry.setFinancStatus(hq0481Bean.financStatus);
                    entry.setStockStatus(hq0481Bean.stockStatus);
                    entry.setFundStatus(hq0481Bean.fundStatus);

                    bgRealm.copyToRealmOrUpdate(entry);
                }
            }, () -> {
                // Saving only on success means a failed write leaves cyb_pre_sha1 unchanged, and
                // that is the key fetchCybPre compares against.
                DebugLog.logInfo(TAG, "onSuccess---> cacheCybPreInfos sha1=" + pendingSha1);
                PreferenceHelper.getInstance(QlMobileApp.getInstance().getContext())
                        .putEncryptedString("cyb_pre_sha1", pendingSha1);
                closeRealm(realm);
            }, error -> {
                DebugLog.logInfo(TAG, "cacheCybPreInfos onError--->");
                closeRealm(realm);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips null or already closed instances, so calling it twice on one Realm is harmless.
     */
    private void closeRealm(Realm realm) {
        if (realm != null && !realm.isClosed()) {
            DebugLog.logInfo(TAG, "主动关闭realm");
            realm.close();
        }
    }

    /**
     * Handles the Hq0481 response: it unregisters the presenter, ignores a null or empty status,
     * deletes every cached CybPreCacheEntry, then hands the status to cacheCybPreInfos.
     */
    private void refreshCybPreInfos(CybPreStatus cybPreStatus) {
        try {
            prePresenter.unregister();
            if (cybPreStatus == null || cybPreStatus.items.size() <= 0) {
                return;
            }
            Realm realm = Realm.getDefaultInstance();
            realm.executeTransactionAsync(bgRealm -> {
                RealmResults<CybPreCacheEntry> allPre = bgRealm.where(CybPreCacheEntry.class).findAll();
                for (CybPreCacheEntry preEntry : allPre) {
                    preEntry.deleteFromRealm();
                }
            }, () -> {
                closeRealm(realm);
                cacheCybPreInfos(cybPreStatus);
            }, error -> {
                closeRealm(realm);
                cacheCybPreInfos(cybPreStatus);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns a new ExtraStockInfo. On a miss every field keeps its default; on a hit only
     * six fields are filled, from the first row with this stockCode.
     */
    public ExtraStockInfo queryCybFund(String stockCode) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<CybFundCacheEntry> results = realm.where(CybFundCacheEntry.class);
        results.equalTo("stockCode", stockCode);
        CybFundCacheEntry entry = results.findFirst();
        ExtraStockInfo stockInfo = new ExtraStockInfo();
        if (entry != null) {
            stockInfo.stockCode = entry.getStockCode();
            stockInfo.sfGrade = entry.getSfGrade();
            stockInfo.zqlb = entry.getZqlb();
            stockInfo.uwvCode = entry.getUwvCode();
            stockInfo.checkCode = entry.getCheckCode();
            stockInfo.uwv = entry.getUwv();
        }
        // Values are copied into the plain object before closing, because a managed Realm object
        // cannot be read once its Realm is closed.
        closeRealm(realm);
        return stockInfo;
    }

    /**
     * Appends "-" plus uwv to the dictionary name of each downloaded stock that has a uwv, is
     * found in the stock dictionary and passes BuySellUtils.isKcbCybBulletin. It does this by
     * upserting a StockDictRealmItem under the dictionary row's own primary key.
     */
    private void mergeToStockSql(QuoteGroup group) {
        try {
            Realm realm = Realm.getDefaultInstance();
            realm.executeTransactionAsync(bgRealm -> {
                for (ExtraStockInfo stockInfo : group.items) {
                    String uwv = stockInfo.uwv;
                    if (TextUtils.isEmpty(uwv)) {
                        continue;
                    }
                    String mcSuffix = "-" + uwv;
                    StockDictInfo dictInfo = DictSyncManager.getInstance().queryStockDict(stockInfo.stockCode);
                    if (dictInfo == null) {
                        continue;
                    }
                    if (!BuySellUtils.isKcbCybBulletin(dictInfo.market, dictInfo.zqlb)) {
                        continue;
                    }
                    String zqmc = dictInfo.zqmc;
                    // Names that are empty or already contain a hyphen are left alone, so reruns
                    // do not stack suffixes: "ABC" with uwv "U" becomes "ABC-U", and the next run
                    // sees the hyphen and skips it.
                    if (!TextUtils.isEmpty(zqmc) && !zqmc.contains("-")) {
                        zqmc += mcSuffix;
                        StockDictRealmItem mergeCyb = new StockDictRealmItem();
                        mergeCyb.primaryKey = dictInfo.primaryKey;
                        mergeCyb.market = dictInfo.market;
                        mergeCyb.zqdm = dictInfo.zqdm;
                        mergeCyb.zqmc = zqmc;
                        mergeCyb.zqlb = dictInfo.zqlb;
                        mergeCyb.sortFlag = dictInfo.sortFlag;
                        mergeCyb.zqlbSortFlag = dictInfo.zqlbSortFlag;
                        if (!TextUtils.isEmpty(zqmc)) {
                            // The pinyin index is computed from the suffixed name.
                            mergeCyb.mcIndex = PinyinUtils.getPinyinIndex(zqmc);
                        }

                        bgRealm.copyToRealmOrUpdate(mergeCyb);
                    }
                }
            }, () -> {
                DebugLog.logInfo(TAG, "mergerToStockSql success");
                closeRealm(realm);
            }, error -> {
                DebugLog.logInfo(TAG, "mergerToStockSql error=" + error.getStackTrace());
                closeRealm(realm);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
