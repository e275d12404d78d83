package app.cache;

import io.realm.RealmObject;
import io.realm.g0;
import io.realm.internal.RealmObjectProxy;

/**
 * @ClassName CybPreCacheEntry
 * @Description Realm 缓存条目：Hq0481 返回的状态数据，以 checkKey 为主键。
 */
public class CybPreCacheEntry extends RealmObject implements g0 {
    /**
     * Set from checkKey by CybCacheManager, so both fields hold the same value.
     */
    public int primaryKey;
    public int checkKey;
    public String tradeStatus;
    public String financStatus;
    public String stockStatus;
    public String fundStatus;

    /**
     * Proxy instances must run c() on construction; plain instances skip it.
     */
    public CybPreCacheEntry() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).c();
        }
    }

    @Override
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
    @Override
    public int y() {
        return checkKey;
    }

    @Override
    public void a(int checkKey) {
        this.checkKey = checkKey;
    }

    @Override
    public String h() {
        return tradeStatus;
    }

    @Override
    public void h(String tradeStatus) {
        this.tradeStatus = tradeStatus;
    }

    @Override
    public String z() {
        return financStatus;
    }

    @Override
    public void q(String financStatus) {
        this.financStatus = financStatus;
    }

    @Override
    public String A() {
        return stockStatus;
    }

    @Override
    public void g(String stockStatus) {
        this.stockStatus = stockStatus;
    }

    @Override
    public String G() {
        return fundStatus;
    }

    @Override
    public void d(String fundStatus) {
        this.fundStatus = fundStatus;
    }
}
