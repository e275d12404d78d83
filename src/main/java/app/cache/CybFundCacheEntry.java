package app.cache;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * @ClassName CybFundCacheEntry
 * @Description Realm 缓存条目：cyb 个股信息，按 stockCode 查询。
 */
public class CybFundCacheEntry extends RealmObject {
    /**
     * CybCacheManager sets this to the stock code, so writing the same code again replaces the
     * earlier row.
     */
    @PrimaryKey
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
    public int k() {
        return checkCode;
    }

    public void b(int checkCode) {
        this.checkCode = checkCode;
    }

    public String a() {
        return stockCode;
    }

    public void a(String stockCode) {
        this.stockCode = stockCode;
    }

    public String o() {
        return marketCode;
    }

    public void p(String marketCode) {
        this.marketCode = marketCode;
    }

    public long f() {
        return startTime;
    }

    public void f(long startTime) {
        this.startTime = startTime;
    }

    public long B() {
        return updateTime;
    }

    public void b(long updateTime) {
        this.updateTime = updateTime;
    }

    public long i() {
        return tradeFlag;
    }

    public void c(long tradeFlag) {
        this.tradeFlag = tradeFlag;
    }

    public long p() {
        return rateMin;
    }

    public void h(long rateMin) {
        this.rateMin = rateMin;
    }

    public long m() {
        return rateMax;
    }

    public void a(long rateMax) {
        this.rateMax = rateMax;
    }

    public String D() {
        return remark;
    }

    public void o(String remark) {
        this.remark = remark;
    }

    public String g() {
        return zqlb;
    }

    public void s(String zqlb) {
        this.zqlb = zqlb;
    }

    public String x() {
        return indexCode;
    }

    public void t(String indexCode) {
        this.indexCode = indexCode;
    }

    public long F() {
        return sortTime;
    }

    public void d(long sortTime) {
        this.sortTime = sortTime;
    }

    public long v() {
        return endTime;
    }

    public void i(long endTime) {
        this.endTime = endTime;
    }

    public long t() {
        return stopTime;
    }

    public void e(long stopTime) {
        this.stopTime = stopTime;
    }

    public String E() {
        return secuAbbr;
    }

    public void l(String secuAbbr) {
        this.secuAbbr = secuAbbr;
    }

    public String s() {
        return limitPrice;
    }

    public void f(String limitPrice) {
        this.limitPrice = limitPrice;
    }

    public String w() {
        return sfGrade;
    }

    public void m(String sfGrade) {
        this.sfGrade = sfGrade;
    }

    public String l() {
        return uwv;
    }

    public void j(String uwv) {
        this.uwv = uwv;
    }

    public String r() {
        return uwvText;
    }

    public void k(String uwvText) {
        this.uwvText = uwvText;
    }

    public String u() {
        return uwvCode;
    }

    public void c(String uwvCode) {
        this.uwvCode = uwvCode;
    }

}
