/*
 * Persists stock dictionary responses into a Realm database and answers name searches over them.
 * For a non-empty response, saveStockDict first deletes that market's rows in one async
 * transaction. It then calls insertStockDict, which writes the new rows in a second transaction,
 * ranking them by the order of the markets and types in the ini section requestdict and adding a
 * pinyin index. After the insert it stores the response's md5 flag and refreshes the per-market
 * caches. Every operation opens its own default Realm and ends in closeRealm, which also clears
 * the shared disposables. The constructor must run before any of this, since it installs the
 * default configuration.
 */
package app.stock.dict;

import android.text.TextUtils;
import android.util.SparseArray;

import app.cache.CybCacheManager;
import app.cache.KcbCacheManager;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.StockDictItem;
import com.sellalia.common.bean.StockDictRealmItem;
import com.sellalia.common.bean.StockDictResp;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.PinyinUtils;
import com.sellalia.utils.PreferenceHelper;

import io.reactivex.Flowable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import org.reactivestreams.Publisher;

import java.util.ArrayList;
import java.util.List;

public class RealmStockDictStore implements StockDictStore {
    private static final String TAG = "h";

    private Realm realm;
    private CompositeDisposable disposables;

    /**
     * Makes a file named qlRealm.realm the default for every later getDefaultInstance call, and
     * deletes it instead of migrating when the schema changes.
     */
    public RealmStockDictStore() {
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.deleteRealmIfMigrationNeeded();
        builder.name("qlRealm.realm");
        Realm.setDefaultConfiguration(builder.build());
    }

    /**
     * 将字典插入Realm数据库中
     */
    @Override
    public void saveStockDict(final StockDictResp stockDictResp) {
        try {
            // An empty list deletes nothing and inserts nothing; the market's existing rows stay,
            // and only its cache is cleared.
            if (stockDictResp.mDictList.size() == 0) {
                clearMarketCache(stockDictResp.market);
                return;
            }

            // Each call keeps its own instance, which its callbacks close.
            final Realm realm = Realm.getDefaultInstance();
            // Removes every stored row whose market equals the response's market, so entries
            // missing from the new list do not linger.
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmQuery<StockDictRealmItem> result = realm.where(StockDictRealmItem.class);
                    result.equalTo("market", stockDictResp.market);
                    RealmResults<StockDictRealmItem> items = result.findAll();
                    DebugLog.logInfo(TAG, "删除的市场--->market:" + stockDictResp.market + " ，个数：" + items.size());
                    for (StockDictRealmItem item : items) {
                        item.deleteFromRealm();
                    }
                }
            }, () -> {
                // The success and error callbacks both close this instance and go on to insert, so
                // a failed delete still writes the new rows over the old ones.
                DebugLog.logInfo(TAG, "delete onSuccess");
                closeRealm(realm);
                insertStockDict(stockDictResp);
            }, error -> {
                DebugLog.logInfo(TAG, "delete onError");
                closeRealm(realm);
                insertStockDict(stockDictResp);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every entry of the response in one async transaction, then closes the instance it
     * opened, whether the transaction succeeds or fails.
     */
    public void insertStockDict(StockDictResp stockDictResp) {
        try {
            final Realm realm = Realm.getDefaultInstance();
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // The market and type orderings are read from the ini file once per
                    // transaction and reused for every item.
                    SparseArray<Integer> requestMarkets = loadRequestDict("markets");
                    SparseArray<Integer> requestTypes = loadRequestDict("types");
                    StockDictRealmItem item;
                    for (StockDictItem stockDictItem : stockDictResp.mDictList) {
                        item = new StockDictRealmItem();
                        // The key joins the code text and the market number, for example "600000"
                        // and 1 give "6000001", so copyToRealmOrUpdate overwrites an existing row
                        // with that key.
                        item.primaryKey = stockDictItem.zqdm + stockDictItem.market;
                        item.market = stockDictItem.market;
                        item.zqdm = stockDictItem.zqdm;
                        item.zj_realzqmc = stockDictItem.zj_realZqdm;
                        item.subMatter = stockDictItem.subMatter;
                        item.zqlb = stockDictItem.zqlb;
                        item.subMatter_dm = stockDictItem.subMatter_dm;
                        item.zqmc = stockDictItem.zqmc;
                        // The sort flags come from the positions in the configured lists, or 127
                        // when a value is not configured.
                        item.sortFlag = marketSortFlag(stockDictItem, requestMarkets);
                        item.zqlbSortFlag = zqlbSortFlag(stockDictItem, requestTypes);

                        // If the text chosen for the market is empty, mcIndex is left unset; a
                        // non-23 market with an empty zqmc gets no index.
                        if (!TextUtils.isEmpty(stockDictItem.zqmc) && stockDictItem.market != 23) {
                            // 市场23以外，拼音索引取zqmc
                            item.mcIndex = PinyinUtils.getPinyinIndex(stockDictItem.zqmc);
                        } else if (stockDictItem.market == 23 && !TextUtils.isEmpty(stockDictItem.zj_realZqdm)) {
                            // 市场23，拼音索引取zj_realZqdm
                            item.mcIndex = PinyinUtils.getPinyinIndex(stockDictItem.zj_realZqdm);
                        }
                        realm.copyToRealmOrUpdate(item);
                    }
                }
            }, () -> {
                DebugLog.logInfo(TAG, "md5show: cachemd5Flag = " + stockDictResp.market + "-" + stockDictResp.md5Flag);
                // The md5 flag is stored only on success, so after a failed insert the cached flag
                // for this market stays as it was.
                QlMobileApp.getInstance().getDataManager().setDictMd5Flag(stockDictResp.market, stockDictResp.md5Flag); // 请求成功后缓存stock_md5

                DebugLog.logInfo(TAG, "onSuccess--->market:" + stockDictResp.market + " 时间:" + DateUtils.getTodayString());

                // 插入数据完成后再清除缓存
                clearMarketCache(stockDictResp.market);
                closeRealm(realm);
            }, error -> {
                // On failure the market cache is still cleared and the instance closed, the same
                // as on success.
                DebugLog.logInfo(TAG, "onError--->market:" + stockDictResp.market + " 时间:" + DateUtils.getNowDateTime());
                DebugLog.logError(TAG, "onError: " + error.toString());

                // 插入数据完成后再清除缓存
                clearMarketCache(stockDictResp.market);
                closeRealm(realm);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 品种的排序标记
     */
    private int zqlbSortFlag(StockDictItem stockDictItem, SparseArray<Integer> requestTypes) {
        // Looks up the position of zqlb in the configured types, for example 127 for a type not
        // listed.
        Integer index = requestTypes.get(stockDictItem.zqlb);
        return index != null ? index : 127;
    }

    private int marketSortFlag(StockDictItem stockDictItem, SparseArray<Integer> requestMarkets) {
        // Type 1 always gets 100; for other types a market not in the configured list gets 127.
        if (stockDictItem.zqlb == 1) {
            return 100;
        }
        Integer index = requestMarkets.get(stockDictItem.market);
        return index != null ? index : 127;
    }

    private SparseArray<Integer> loadRequestDict(String key) {
        // 按配置中的顺序记录每个值的位置
        String section = "requestdict";
        String ma_str = QlMobileApp.getInstance().getMIniFile().readString(section, key, "");
        // For example "1,2,,5" maps 1 to 0, 2 to 1 and 5 to 2, since empty entries are skipped
        // without advancing the index; a non-numeric entry makes parseInt throw.
        String[] m_mar = ma_str.split(",");
        SparseArray<Integer> array = new SparseArray<>();
        int index = 0;
        for (String item : m_mar) {
            if (!TextUtils.isEmpty(item)) {
                array.put(Integer.parseInt(item), index);
                index++;
            }
        }
        return array;
    }

    @Override
    public List<StockInfo> queryStockFuzzy(String keyword, int market) {
        // Matches rows of exactly this market whose zqmc contains the keyword as a substring.
        final Realm realm = Realm.getDefaultInstance();
        final List<StockInfo> stockInfos = new ArrayList<>();
        try {
            RealmQuery<StockDictRealmItem> result = realm.where(StockDictRealmItem.class);
            result.equalTo("market", market);
            result.contains("zqmc", keyword);
            // Each matching row is copied into a new StockInfo, so the returned objects do not
            // depend on the Realm instance closed below.
            addDisposable(result.findAll().asFlowable().flatMap((Function<RealmResults<StockDictRealmItem>, Publisher<StockDictRealmItem>>) results -> Flowable.fromIterable(results))
                    .map(stockDictRealmItem -> {
                        final StockInfo stockInfo = new StockInfo();
                        // The market number is narrowed to a byte here.
                        stockInfo.market = (byte) stockDictRealmItem.market;
                        // For market 23 the displayed name is taken from zj_realzqmc instead of
                        // zqmc, which matches the pinyin rule used on insert.
                        if (market == 23) {
                            stockInfo.zqmc = stockDictRealmItem.zj_realzqmc;
                        } else {
                            stockInfo.zqmc = stockDictRealmItem.zqmc;
                        }
                        stockInfo.zqdm = stockDictRealmItem.zqdm;
                        return stockInfo;
                    })
                    .subscribe(new Consumer<StockInfo>() {
                        @Override
                        public void accept(StockInfo stockInfo) {
                            stockInfos.add(stockInfo);
                        }
                    }));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The returned list holds only what the subscriber added before this close, and
            // closing also clears the subscription together with every other stored disposable.
            closeRealm(realm);
        }
        DebugLog.logInfo(TAG, "queryStockFuzzy: " + stockInfos.size());
        return stockInfos;
    }

    private void closeRealm(Realm mRealm) {
        // Clears all stored subscriptions, not only those of the instance being closed, before
        // closing it if it is still open.
        cancelDisposables();
        if (mRealm != null && !mRealm.isClosed()) {
            DebugLog.logInfo(TAG, "主动关闭realm");
            mRealm.close();
        }
    }

    private void cancelDisposables() {
        if (disposables != null) {
            disposables.clear();
        }
    }

    /**
     * 清除指定市场缓存
     */
    private void clearMarketCache(int market) {
        // Market 1 blanks the stored kcb_sha1 value and fetches again, market 2 requests fresh
        // data, and any other market does nothing.
        if (market == 1) { // 清除科创板缓存
            PreferenceHelper.getInstance(QlMobileApp.getInstance().getContext()).putEncryptedString("kcb_sha1", "");
            KcbCacheManager.getInstance().fetchKcbInfo();
        } else if (market == 2) { // 清除创业板缓存
            CybCacheManager.getInstance().requestCybInfos();
        }
    }

    /**
     * The composite is created on first use and is reused after clear, since clear leaves it
     * usable.
     */
    private void addDisposable(Disposable d) {
        if (disposables == null) {
            disposables = new CompositeDisposable();
        }
        disposables.add(d);
    }
}
