package app.cache;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * @ClassName KcbCacheEntry
 * @Description Realm 缓存条目：kcb 附加信息，按 stockCode 查询。
 */
public class KcbCacheEntry extends RealmObject {

    /**
     * Primary key built by KcbCacheManager as the list index followed by the stock code, e.g.
     * "0600000".
     */
    @PrimaryKey
    public String primaryKey;
    public String stockCode;
    public long sortValue;
    public long volume;
    public String uProfit;
    public String disVote;
    public String extraCode;
    public String uwvCode;
    public String cdr;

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
    public String a() {
        return stockCode;
    }

    public void a(String value) {
        stockCode = value;
    }

    public long d() {
        return sortValue;
    }

    public void g(long value) {
        sortValue = value;
    }

    public long j() {
        return volume;
    }

    public void j(long value) {
        volume = value;
    }

    public String n() {
        return disVote;
    }

    public void r(String value) {
        disVote = value;
    }

    public String H() {
        return uProfit;
    }

    public void e(String value) {
        uProfit = value;
    }

    public String C() {
        return extraCode;
    }

    public void n(String value) {
        extraCode = value;
    }

    public String e() {
        return cdr;
    }

    public void i(String value) {
        cdr = value;
    }

    public String q() {
        return uwvCode;
    }

    public void b(String value) {
        uwvCode = value;
    }
}
