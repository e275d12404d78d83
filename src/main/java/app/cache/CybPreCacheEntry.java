/*
 * Realm model for one Hq0481 status row. CybCacheManager.cacheCybPreInfos writes it with both
 * primaryKey and checkKey set to the bean's checkKey, giving one row per checkKey.
 * refreshCybPreInfos empties the table before each rewrite. The four status strings are stored
 * exactly as received.
 */
package app.cache;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * @ClassName CybPreCacheEntry
 * @Description Realm 缓存条目：Hq0481 返回的状态数据，以 checkKey 为主键。
 */
public class CybPreCacheEntry extends RealmObject {
    /**
     * An int key, unlike the String keys of the other cache entries, set through setPrimaryKey
     * rather than by direct field assignment.
     */
    @PrimaryKey
    public int primaryKey;
    public int checkKey;
    public String tradeStatus;
    public String financStatus;
    public String stockStatus;
    public String fundStatus;

    public int realmGet$primaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(int primaryKey) {
        this.primaryKey = primaryKey;
    }

    public int getCheckKey() {
        return checkKey;
    }

    public void setCheckKey(int checkKey) {
        this.checkKey = checkKey;
    }

    public String getTradeStatus() {
        return tradeStatus;
    }

    public void setTradeStatus(String tradeStatus) {
        this.tradeStatus = tradeStatus;
    }

    public String getFinancStatus() {
        return financStatus;
    }

    public void setFinancStatus(String financStatus) {
        this.financStatus = financStatus;
    }

    public String getStockStatus() {
        return stockStatus;
    }

    public void setStockStatus(String stockStatus) {
        this.stockStatus = stockStatus;
    }

    public String getFundStatus() {
        return fundStatus;
    }

    public void setFundStatus(String fundStatus) {
        this.fundStatus = fundStatus;
    }
}
