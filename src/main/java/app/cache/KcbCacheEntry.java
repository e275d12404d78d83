/*
 * Realm model for one kcb row, written by KcbCacheManager.cacheKcbInfos and read back by queryKcb,
 * which searches the stockCode column rather than the key. Several columns map onto ExtraStockInfo
 * fields under other names: uProfit holds profitFlag, disVote holds voteDiffFlag and uwvCode holds
 * uwv.
 */
package app.cache;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * @ClassName KcbCacheEntry
 * @Description Realm 缓存条目：kcb 附加信息，按 stockCode 查询。
 */
public class KcbCacheEntry extends RealmObject {

    /**
     * Built from the list index plus the stock code, e.g. "0S1", so stockCode is not unique across
     * rows; the field is assigned directly.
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

    public String getStockCode() {
        return stockCode;
    }

    public void setStockCode(String value) {
        stockCode = value;
    }

    public long getSortValue() {
        return sortValue;
    }

    public void setSortValue(long value) {
        sortValue = value;
    }

    public long getVolume() {
        return volume;
    }

    public void setVolume(long value) {
        volume = value;
    }

    public String getDisVote() {
        return disVote;
    }

    public void setDisVote(String value) {
        disVote = value;
    }

    public String getUProfit() {
        return uProfit;
    }

    public void setUProfit(String value) {
        uProfit = value;
    }

    public String getExtraCode() {
        return extraCode;
    }

    public void setExtraCode(String value) {
        extraCode = value;
    }

    public String getCdr() {
        return cdr;
    }

    public void setCdr(String value) {
        cdr = value;
    }

    public String getUwvCode() {
        return uwvCode;
    }

    public void setUwvCode(String value) {
        uwvCode = value;
    }
}
