package app.cache;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * @ClassName CybPreCacheEntry
 * @Description Realm 缓存条目：Hq0481 返回的状态数据，以 checkKey 为主键。
 */
public class CybPreCacheEntry extends RealmObject {
    /**
     * Set from checkKey by CybCacheManager, so both fields hold the same value.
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

    /**
     * The short accessor names are the g0 interface's method names; each one reads or writes
     * exactly the field shown in its body.
     */
    public int y() {
        return checkKey;
    }

    public void a(int checkKey) {
        this.checkKey = checkKey;
    }

    public String h() {
        return tradeStatus;
    }

    public void h(String tradeStatus) {
        this.tradeStatus = tradeStatus;
    }

    public String z() {
        return financStatus;
    }

    public void q(String financStatus) {
        this.financStatus = financStatus;
    }

    public String A() {
        return stockStatus;
    }

    public void g(String stockStatus) {
        this.stockStatus = stockStatus;
    }

    public String G() {
        return fundStatus;
    }

    public void d(String fundStatus) {
        this.fundStatus = fundStatus;
    }
}
