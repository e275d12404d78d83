/*
 * Downloads kcb extra data, keeps it in the default Realm and serves it per security code.
 * fetchKcbInfo registers an Hq39Presenter, and a group with count 1 and at least one item goes to
 * cacheKcbInfos. That method replaces the rows of each received stock code, saves the group name
 * under kcb_sha1, then calls mergeKcbNames to append uwv to dictionary names when isShowUW is on.
 * queryKcb reads one cached row back into an ExtraStockInfo.
 */
package app.cache;

import android.text.TextUtils;

import app.hq.callback.ValueCallback;
import stock.dict.DictSyncManager;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.StockDictInfo;
import com.sellalia.common.bean.StockDictRealmItem;
import com.sellalia.common.hq.presenter.Hq39Presenter;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.PinyinUtils;
import com.sellalia.utils.PreferenceHelper;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.List;

/**
 * @ClassName KcbCacheManager
 * @Description kcb 附加信息：请求后写入 Realm 缓存、按证券代码查询，并在 isShowUW 开启时把 uwv 拼接到证券名称。
 */
public class KcbCacheManager {

    private static final String TAG = "c0";
    private static KcbCacheManager instance;
    /**
     * Set by fetchKcbInfo and unregistered only once a qualifying group reaches cacheKcbInfos.
     */
    private Hq39Presenter presenter;

    private KcbCacheManager() {
    }

    public static KcbCacheManager getInstance() {
        if (instance == null) {
            instance = new KcbCacheManager();
        }
        return instance;
    }

    /**
     * Does nothing unless isKCB_CYBGG is set. Groups that are null, have a count other than 1 or
     * carry no items are dropped without caching.
     */
    public void fetchKcbInfo() {
        if (!QlMobileApp.getInstance().isKCB_CYBGG) {
            return;
        }
        presenter = new Hq39Presenter((ValueCallback<QuoteGroup>) group -> {
            if (group != null && group.count == 1 && !group.items.isEmpty()) {
                cacheKcbInfos(group);
            }
        }, null);
        presenter.register();
        presenter.requestKcbData((byte) 1, 1);
    }

    /**
     * One async transaction first deletes and then inserts; success records kcb_sha1 before
     * starting the name merge.
     */
    private void cacheKcbInfos(QuoteGroup group) {
        try {
            presenter.unregister();
            Realm realm = Realm.getDefaultInstance();
            realm.executeTransactionAsync(bgRealm -> {
                for (ExtraStockInfo stockInfo : group.items) {
                    // Rows for each received code are removed first because the new keys depend on
                    // list position. A stock stored last time as "3S1" that now sits at index 0
                    // gets "0S1", and without the delete both rows would remain. Stocks missing
                    // from this group keep their old rows.
                    bgRealm.where(KcbCacheEntry.class).equalTo("stockCode", stockInfo.stockCode)
                            .findAll().deleteAllFromRealm();
                }
                int index = 0;
                for (ExtraStockInfo stockInfo : group.items) {
                    KcbCacheEntry entry = new KcbCacheEntry();
                    // Index and code are concatenated as strings, so index 2 and code S1 give
                    // "2S1"; a code appearing twice in one group yields two rows.
                    entry.primaryKey = index + stockInfo.stockCode;
                    entry.setStockCode(stockInfo.stockCode);
                    entry.setSortValue(stockInfo.sortValue);
                    entry.setVolume(stockInfo.volume);
                    entry.setExtraCode(stockInfo.extraCode);
                    entry.setUProfit(stockInfo.profitFlag);
                    entry.setDisVote(stockInfo.voteDiffFlag);
                    entry.setCdr(stockInfo.cdr);
                    // The uwv value goes into the uwvCode column, and queryKcb reads it back into
                    // uwv.
                    entry.setUwvCode(stockInfo.uwv);
                    DebugLog.logDebug("cacheKcb:" + entry.getStockCode() + ", UProfit:" + entry.getUProfit()
                            + ", DisVote:" + entry.getDisVote());
                    bgRealm.copyToRealmOrUpdate(entry);
                    index++;
                }
            }, () -> {
                DebugLog.logInfo(TAG, "onSuccess--->");
                PreferenceHelper.getInstance(QlMobileApp.getInstance().getContext())
                        .putEncryptedString("kcb_sha1", group.name);
                mergeKcbNames(group.items);
                closeRealm(realm);
            }, error -> {
                DebugLog.logInfo(TAG, "onError--->");
                DebugLog.logError(TAG, error.toString());
                closeRealm(realm);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the cyb merge's hyphen rule but without the isKcbCybBulletin check. It returns at
     * once on an empty list or when isShowUW is off. Otherwise it rewrites only items with a
     * non-empty uwv, found in the dictionary, whose name is non-empty and has no "-"; "XYZ" with
     * uwv "W" becomes "XYZ-W".
     */
    private void mergeKcbNames(List<ExtraStockInfo> infos) {
        try {
            if (infos.size() == 0) {
                return;
            }
            if (!QlMobileApp.getInstance().isShowUW) {
                return;
            }
            Realm realm = Realm.getDefaultInstance();
            realm.executeTransactionAsync(bgRealm -> {
                for (ExtraStockInfo stockInfo : infos) {
                    if (TextUtils.isEmpty(stockInfo.uwv)) {
                        continue;
                    }
                    StockDictInfo dictInfo = DictSyncManager.getInstance().queryStockDict(stockInfo.stockCode);
                    if (dictInfo == null) {
                        continue;
                    }
                    String zqmc = dictInfo.zqmc;
                    if (!TextUtils.isEmpty(zqmc) && !zqmc.contains("-")) {
                        String mergeStr = zqmc + "-" + stockInfo.uwv;
                        StockDictRealmItem mergeKcb = new StockDictRealmItem();
                        mergeKcb.primaryKey = dictInfo.primaryKey;
                        mergeKcb.market = dictInfo.market;
                        mergeKcb.zqdm = dictInfo.zqdm;
                        mergeKcb.zqmc = mergeStr;
                        mergeKcb.zqlb = dictInfo.zqlb;
                        mergeKcb.sortFlag = dictInfo.sortFlag;
                        mergeKcb.zqlbSortFlag = dictInfo.zqlbSortFlag;
                        if (!TextUtils.isEmpty(mergeStr)) {
                            mergeKcb.mcIndex = PinyinUtils.getPinyinIndex(mergeStr);
                        }
                        bgRealm.copyToRealmOrUpdate(mergeKcb);
                    }
                }
            }, () -> {
                DebugLog.logInfo(TAG, "success");
                closeRealm(realm);
            }, error -> {
                DebugLog.logInfo(TAG, "error=" + error.getStackTrace());
                closeRealm(realm);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeRealm(Realm realm) {
        if (realm != null && !realm.isClosed()) {
            DebugLog.logInfo(TAG, "主动关闭realm");
            realm.close();
        }
    }

    /**
     * Always returns a new object. On a hit, eight fields are copied from the row findFirst picks
     * for this stockCode; when duplicate keys such as "0S1" and "1S1" exist, just one of them is
     * used.
     */
    public ExtraStockInfo queryKcb(String stockCode) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<KcbCacheEntry> results = realm.where(KcbCacheEntry.class);
        results.equalTo("stockCode", stockCode);
        KcbCacheEntry entry = results.findFirst();
        ExtraStockInfo stockInfo = new ExtraStockInfo();
        if (entry != null) {
            DebugLog.logDebug("queryKcb:" + entry.getStockCode() + ",CDR:" + entry.getCdr());
            stockInfo.stockCode = entry.getStockCode();
            stockInfo.sortValue = entry.getSortValue();
            stockInfo.volume = entry.getVolume();
            stockInfo.extraCode = entry.getExtraCode();
            stockInfo.profitFlag = entry.getUProfit();
            stockInfo.voteDiffFlag = entry.getDisVote();
            stockInfo.cdr = entry.getCdr();
            stockInfo.uwv = entry.getUwvCode();
        }
        // Fields are already copied out, since a managed object cannot be read after its Realm
        // closes.
        closeRealm(realm);
        return stockInfo;
    }
}
