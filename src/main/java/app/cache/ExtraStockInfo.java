package app.cache;

/**
 * Extra information on a growth-board or STAR-board stock: the [4,66] and [145,39] records that
 * QuotePacketParser reads, and the fund details that CybCacheManager and KcbCacheManager keep in
 * their caches. uwv holds the U/W/V marks shown after the stock name.
 */
public class ExtraStockInfo {

    /**
     * Plain fields with no checks: anything not filled stays null for strings and 0 for numbers.
     */
    public String stockCode;
    public String uwv;

    // [4,66] record, kept by CybCacheManager
    /** Record number: the reply's first value plus the index. */
    public int checkCode;
    /** Stock name, 16 bytes. */
    public String secuAbbr;
    /** Y/N flags behind the U, W and V marks, and the next four flags. */
    public String uFlag;
    public String wFlag;
    public String vFlag;
    public String fourthFlag;
    public String fifthFlag;
    public String sixthFlag;
    public String seventhFlag;
    public long upCount;
    public long downCount;
    public long sealedUpCount;
    public long sealedDownCount;
    public long newHighCount;
    public long newLowCount;
    public long limitUpCount;
    public long upDownRatio;
    public String tailFlag;
    // what CybCacheManager stores besides: no line of the parser sets these
    public String marketCode;
    public String zqlb;
    public String sfGrade;
    public String indexCode;
    public String limitPrice;
    public long rateMin;
    public long rateMax;
    public long updateTime;
    public long startTime;
    public long endTime;
    public long stopTime;
    public long tradeFlag;
    public long sortTime;
    public String remark;
    public String uwvCode;
    public String uwvText;

    // [145,39] record, kept by KcbCacheManager
    /** Three-character code after the stock code. */
    public String extraCode;
    /** "U" when not yet profitable, "W" when voting rights differ. */
    public String profitFlag;
    public String voteDiffFlag;
    public String cdr;
    public long sortValue;
    public long volume;

    // read by StockDishFragment for a growth-board stock: no line sets these
    public String registerFlag;
    public String vieFlag;
}
