package app.cache;

/**
 * Extra information on a growth-board or STAR-board stock: the [4,66] and [145,39] records that
 * QuotePacketParser reads, and the fund details that CybCacheManager and KcbCacheManager keep in
 * their caches. uwv holds the U/W/V marks shown after the stock name.
 */
public class ExtraStockInfo {

    public int seqNo;
    public String stockCode;
    public String name;
    public String shortCode;
    public String uwv;
    public String uFlag;
    public String wFlag;
    public String vFlag;
    public String fourthFlag;
    public String fifthFlag;
    public String sixthFlag;
    public String seventhFlag;
    public String tailFlag;
    public String leftMark;
    public String rightMark;
    public String extraFlag;
    public int indexValue;
    public int boardValue;
    public long upCount;
    public long downCount;
    public long sealedUpCount;
    public long sealedDownCount;
    public long newHighCount;
    public long newLowCount;
    public long limitUpCount;
    public long upDownRatio;

    public int checkCode;
    public String secuAbbr;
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

    public long sortValue;
    public long volume;
    public String extraCode;
    public String uProfit;
    public String disVote;
    public String cdr;

    public String profitFlag;
    public String voteDiffFlag;
    public String registerFlag;
    public String vieFlag;
}
