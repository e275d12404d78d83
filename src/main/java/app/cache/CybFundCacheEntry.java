/*
 * Realm model for one cyb record. CybCacheManager.cacheCybFundInfos fills it field by field from
 * an ExtraStockInfo, and queryCybFund looks it up by its stockCode column. primaryKey is set to
 * that same stock code, so each code has at most one row, and a later download overwrites it
 * through copyToRealmOrUpdate. Of the stored columns, queryCybFund copies back only stockCode,
 * sfGrade, zqlb, uwvCode, checkCode and uwv; the rest are reachable only through the getters.
 */
package app.cache;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * @ClassName CybFundCacheEntry
 * @Description Realm 缓存条目：cyb 个股信息，按 stockCode 查询。
 */
public class CybFundCacheEntry extends RealmObject {
    /**
     * The unique key; CybCacheManager stores the stock code here, so for every row it writes this
     * equals stockCode.
     */
    @PrimaryKey
    public String primaryKey;
    public int checkCode;
    public String stockCode;
    public String marketCode;
    /**
     * The long time, flag and rate columns are copied unchanged from ExtraStockInfo; nothing here
     * converts or validates them.
     */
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
    /**
     * uwv, uwvText and uwvCode are separate columns; queryCybFund returns uwv and uwvCode but not
     * uwvText.
     */
    public String uwv;
    public String uwvText;
    public String uwvCode;

    /**
     * The key has accessor methods but no setPrimaryKey, so cacheCybFundInfos assigns the field
     * directly.
     */
    public String realmGet$primaryKey() {
        return primaryKey;
    }

    public void realmSet$primaryKey(String value) {
        primaryKey = value;
    }

    public int getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(int checkCode) {
        this.checkCode = checkCode;
    }

    public String getStockCode() {
        return stockCode;
    }

    public void setStockCode(String stockCode) {
        this.stockCode = stockCode;
    }

    public String getMarketCode() {
        return marketCode;
    }

    public void setMarketCode(String marketCode) {
        this.marketCode = marketCode;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getTradeFlag() {
        return tradeFlag;
    }

    public void setTradeFlag(long tradeFlag) {
        this.tradeFlag = tradeFlag;
    }

    public long getRateMin() {
        return rateMin;
    }

    public void setRateMin(long rateMin) {
        this.rateMin = rateMin;
    }

    public long getRateMax() {
        return rateMax;
    }

    public void setRateMax(long rateMax) {
        this.rateMax = rateMax;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getZqlb() {
        return zqlb;
    }

    public void setZqlb(String zqlb) {
        this.zqlb = zqlb;
    }

    public String getIndexCode() {
        return indexCode;
    }

    public void setIndexCode(String indexCode) {
        this.indexCode = indexCode;
    }

    public long getSortTime() {
        return sortTime;
    }

    public void setSortTime(long sortTime) {
        this.sortTime = sortTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }

    public String getSecuAbbr() {
        return secuAbbr;
    }

    public void setSecuAbbr(String secuAbbr) {
        this.secuAbbr = secuAbbr;
    }

    public String getLimitPrice() {
        return limitPrice;
    }

    public void setLimitPrice(String limitPrice) {
        this.limitPrice = limitPrice;
    }

    public String getSfGrade() {
        return sfGrade;
    }

    public void setSfGrade(String sfGrade) {
        this.sfGrade = sfGrade;
    }

    public String getUwv() {
        return uwv;
    }

    public void setUwv(String uwv) {
        this.uwv = uwv;
    }

    public String getUwvText() {
        return uwvText;
    }

    public void setUwvText(String uwvText) {
        this.uwvText = uwvText;
    }

    public String getUwvCode() {
        return uwvCode;
    }

    public void setUwvCode(String uwvCode) {
        this.uwvCode = uwvCode;
    }

}
