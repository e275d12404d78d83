package app.cache;

import io.realm.RealmObject;
import io.realm.e0;
import io.realm.internal.RealmObjectProxy;

/**
 * @ClassName KcbCacheEntry
 * @Description Realm 缓存条目：kcb 附加信息，按 stockCode 查询。
 */
public class KcbCacheEntry extends RealmObject implements e0 {

    /**
     * Primary key built by KcbCacheManager as the list index followed by the stock code, e.g.
     * "0600000".
     */
    public String primaryKey;
    public String stockCode;
    public long sortValue;
    public long volume;
    public String uProfit;
    public String disVote;
    public String extraCode;
    public String uwvCode;
    public String cdr;

    /**
     * Proxy instances must run c() on construction; plain instances skip it.
     */
    public KcbCacheEntry() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).c();
        }
    }

    @Override
    public String realmGet$primaryKey() {
        return primaryKey;
    }

    public void realmSet$primaryKey(String value) {
        primaryKey = value;
    }

    /**
     * The short accessor names are the e0 interface's method names; each one reads or writes
     * exactly the field shown in its body.
     */
    @Override
    public String a() {
        return stockCode;
    }

    @Override
    public void a(String value) {
        stockCode = value;
    }

    @Override
    public long d() {
        return sortValue;
    }

    @Override
    public void g(long value) {
        sortValue = value;
    }

    @Override
    public long j() {
        return volume;
    }

    @Override
    public void j(long value) {
        volume = value;
    }

    @Override
    public String n() {
        return disVote;
    }

    @Override
    public void r(String value) {
        disVote = value;
    }

    @Override
    public String H() {
        return uProfit;
    }

    @Override
    public void e(String value) {
        uProfit = value;
    }

    @Override
    public String C() {
        return extraCode;
    }

    @Override
    public void n(String value) {
        extraCode = value;
    }

    @Override
    public String e() {
        return cdr;
    }

    @Override
    public void i(String value) {
        cdr = value;
    }

    @Override
    public String q() {
        return uwvCode;
    }

    @Override
    public void b(String value) {
        uwvCode = value;
    }
}
