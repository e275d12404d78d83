package app.cache;

import io.realm.RealmObject;
import io.realm.c0;
import io.realm.internal.RealmObjectProxy;

/**
 * @ClassName CybFundCacheEntry
 * @Description Realm 缓存条目：cyb 个股信息，按 stockCode 查询。
 */
public class CybFundCacheEntry extends RealmObject implements c0 {
    /**
     * CybCacheManager sets this to the stock code, so writing the same code again replaces the
     * earlier row.
     */
    public String primaryKey;
    public int checkCode;
    public String stockCode;
    public String marketCode;
    public long startTime;
    public long endTime;
    public long sortTime;
    public long tradeFlag;
    public long updateTime;
    public long rateMin;
    public long rateMax;
    public String remark;
    public String zqlb;
    public String indexCode;
    public long stopTime;
    public String secuAbbr;
    public String limitPrice;
    public String sfGrade;
    public String uwv;
    public String uwvText;
    public String uwvCode;

    /**
     * Proxy instances must run c() on construction; plain instances skip it.
     */
    public CybFundCacheEntry() {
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
     * The short accessor names are the c0 interface's method names, and overloads share a name
     * across types: f(long) sets startTime while f(String) sets limitPrice, and a(String) sets
     * stockCode while a(long) sets rateMax.
     */
    @Override
    public int k() {
        return checkCode;
    }

    @Override
    public void b(int checkCode) {
        this.checkCode = checkCode;
    }

    @Override
    public String a() {
        return stockCode;
    }

    @Override
    public void a(String stockCode) {
        this.stockCode = stockCode;
    }

    @Override
    public String o() {
        return marketCode;
    }

    @Override
    public void p(String marketCode) {
        this.marketCode = marketCode;
    }

    @Override
    public long f() {
        return startTime;
    }

    @Override
    public void f(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public long B() {
        return updateTime;
    }

    @Override
    public void b(long updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public long i() {
        return tradeFlag;
    }

    @Override
    public void c(long tradeFlag) {
        this.tradeFlag = tradeFlag;
    }

    @Override
    public long p() {
        return rateMin;
    }

    @Override
    public void h(long rateMin) {
        this.rateMin = rateMin;
    }

    @Override
    public long m() {
        return rateMax;
    }

    @Override
    public void a(long rateMax) {
        this.rateMax = rateMax;
    }

    @Override
    public String D() {
        return remark;
    }

    @Override
    public void o(String remark) {
        this.remark = remark;
    }

    @Override
    public String g() {
        return zqlb;
    }

    @Override
    public void s(String zqlb) {
        this.zqlb = zqlb;
    }

    @Override
    public String x() {
        return indexCode;
    }

    @Override
    public void t(String indexCode) {
        this.indexCode = indexCode;
    }

    @Override
    public long F() {
        return sortTime;
    }

    @Override
    public void d(long sortTime) {
        this.sortTime = sortTime;
    }

    @Override
    public long v() {
        return endTime;
    }

    @Override
    public void i(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public long t() {
        return stopTime;
    }

    @Override
    public void e(long stopTime) {
        this.stopTime = stopTime;
    }

    @Override
    public String E() {
        return secuAbbr;
    }

    @Override
    public void l(String secuAbbr) {
        this.secuAbbr = secuAbbr;
    }

    @Override
    public String s() {
        return limitPrice;
    }

    @Override
    public void f(String limitPrice) {
        this.limitPrice = limitPrice;
    }

    @Override
    public String w() {
        return sfGrade;
    }

    @Override
    public void m(String sfGrade) {
        this.sfGrade = sfGrade;
    }

    @Override
    public String l() {
        return uwv;
    }

    @Override
    public void j(String uwv) {
        this.uwv = uwv;
    }

    @Override
    public String r() {
        return uwvText;
    }

    @Override
    public void k(String uwvText) {
        this.uwvText = uwvText;
    }

    @Override
    public String u() {
        return uwvCode;
    }

    @Override
    public void c(String uwvCode) {
        this.uwvCode = uwvCode;
    }

}
