/*
 * Decodes quote-server reply bodies, each given as a byte array and a length, into bean objects:
 * stock records, dictionary entries, status lists, K-line and intraday trend points, trade
 * details, rights records, statistics, menu items and section lists. Most parsers read a fixed
 * header, then a field-count byte and one field-id byte per field, then repeat records laid out in
 * that id order. The per-id readers return how many bytes each id used, and the caller adds that
 * to its position. The trend and K-line paths share two static running totals, timeAccumulator and
 * cclTotal, which the parsers reset before reading, so calls that use them must not overlap.
 */
package trade.protocol;

import android.text.TextUtils;
import android.util.Base64;

import app.cache.CybPreStatus;
import app.cache.ExtraStockInfo;
import app.cache.QuoteGroup;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.Hq0481Bean;
import com.sellalia.common.bean.Hq45Bean;
import com.sellalia.common.bean.Hq46Bean;
import com.sellalia.common.bean.KLineData;
import com.sellalia.common.bean.KLineInfo;
import com.sellalia.common.bean.NoticeInfo;
import com.sellalia.common.bean.QQDetailResponse;
import com.sellalia.common.bean.QuanXiInfor;
import com.sellalia.common.bean.Sha1Bean;
import com.sellalia.common.bean.StockDictItem;
import com.sellalia.common.bean.StockDictResp;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockListData;
import com.sellalia.common.bean.TrendData;
import com.sellalia.common.bean.TrendInfo;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.statistics.bean.StatisticsBean;
import com.sellalia.utils.BuySellUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.MarketIconUtils;
import com.sellalia.utils.StringUtils;
import com.sellalia.zhdc.ui.bean.ZhdcPriceBean;
import com.sellalia.zhdc.ui.bean.ZhdcSectionBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 行情回包解析：把协议字节逐字段解析为股票记录、K 线、分时、明细、权息、统计等数据对象。
 */
public class QuotePacketParser {

    private static final String TAG = "y";

    /** 读 8 字节定长串。 */
    public static String readSizedString(byte[] src, int start) {
        // The length comes from StringUtils.boundedNullLength over an 8-byte window, and the bytes
        // are decoded with the platform default charset. Callers still advance by the full slot
        // width, not by the returned string's length.
        int sz = StringUtils.boundedNullLength(src, start, 8);
        return new String(src, start, sz);
    }

    /**
     * Header trace: byte 0 is skipped, the 20-byte SHA sits at 1..20, and three shorts follow at
     * 21, 23 and 25 (total records, start index, records in this packet). After five skipped bytes
     * comes the field count at 32, then the id list from 33. pkgNum records are then read, each
     * field by field in id order.
     */
    public static NoticeInfo parseNotice(byte[] byteBody, int byteLength) {
        NoticeInfo result = new NoticeInfo();
        int pos = 1;
        byte[] byteSHA = new byte[20];
        System.arraycopy(byteBody, pos, byteSHA, 0, byteSHA.length);
        // The SHA is only logged and is not stored in the result.
        String sha = new String(byteSHA);

        DebugLog.logInfo(TAG, "SHA:" + sha);
        pos += 20;

        short totalCounts = ByteUtils.readShort(byteBody, pos);
        pos += 2;
        short starts = ByteUtils.readShort(byteBody, pos);
        pos += 2;
        short pkgNum = ByteUtils.readShort(byteBody, pos);
        pos += 2;

        DebugLog.logInfo(TAG, "总记录数:" + totalCounts + "起始位置" + starts + "本包数量" + pkgNum);
        result.totalCounts = totalCounts;
        result.starts = starts;
        result.pkgNum = pkgNum;

        pos += 5; // 跳过未解析的字节，字段个数位于偏移 32

        int dataTypes = byteBody[pos] & 0xff;
        pos += 1;

        DebugLog.logInfo(TAG, "应答字段个数：" + dataTypes);
        List<StockInfo> list = new ArrayList<StockInfo>();
        // This loop only moves pos past the id list, the same as pos += dataTypes. The ids are
        // read again below from their fixed offset.
        for (int pkgNo = 0; pkgNo < dataTypes; pkgNo++) {
            pos += 1;
        }
        for (int i = 0; i < pkgNum; i++) {
            StockInfo stockInfo = new StockInfo();
            for (int j = 0; j < dataTypes; j++) {
                // Ids are fetched at 33 + j, which matches the id list only because the count byte
                // is at offset 32. If the header length changes, this constant must change with
                // it.
                byte name = byteBody[33 + j];
                // readStockField returns 0 for an unknown id, or for a checked field when too few
                // bytes remain. In that case pos stays put and the next field of the record is
                // read from the same offset.
                int delta = readStockField(byteBody, pos, byteLength, name, stockInfo);
                pos += delta;
            }

            DebugLog.logInfo(TAG, stockInfo.toString());
            // The timeValue from MarketIconUtils replaces any value that id 0xB3 stored while the
            // fields were read.
            stockInfo.timeValue = MarketIconUtils.getTimeValue(stockInfo);
            list.add(stockInfo);
        }
        result.infos = list;
        return result;
    }

    public static Hq46Bean parseTradeStatus(byte[] byteBody, int byteLength) {
        // Fixed 10-byte layout: a 6-byte code cut at its first zero byte, then four single-byte
        // status characters at offsets 6 through 9. byteLength is not consulted.
        Hq46Bean bean = new Hq46Bean();
        int pos = 0;
        int sz = StringUtils.boundedNullLength(byteBody, pos, 6);
        bean.code = new String(byteBody, pos, sz);
        pos += 6;

        // Casting a byte to char sign-extends it first, so a byte above 0x7F becomes a char in the
        // U+FF80 to U+FFFF range rather than its unsigned value.
        bean.tradeStatus = (char) (byteBody[pos++]);
        bean.financStatus = (char) (byteBody[pos++]);
        bean.stockStatus = (char) (byteBody[pos++]);
        bean.fundStatus = (char) (byteBody[pos++]);
        return bean;
    }

    public static Sha1Bean parseSha1(byte[] byteBody, int byteLength) {
        Sha1Bean sha1Bean = new Sha1Bean();
        int sh1Length = ByteUtils.readByte(byteBody, 12);
        // The hash offset depends on the count byte at 12. For example, a count of 2 gives 59 + 40
        // + 48 = 147, so the old 16-byte hash is bytes 147..162 and the new one is 163..178.
        int pos = 59 + sh1Length * 20 + 48;
        byte[] byteCybSha1Old = new byte[16];
        System.arraycopy(byteBody, pos, byteCybSha1Old, 0, byteCybSha1Old.length);
        // Flag 0 is Base64.DEFAULT, which wraps lines and ends the string with a newline. Any
        // comparison against these strings must use the same flag.
        sha1Bean.preSha1 = Base64.encodeToString(byteCybSha1Old, 0);
        pos += 16;
        byte[] byteCybSha1New = new byte[16];
        System.arraycopy(byteBody, pos, byteCybSha1New, 0, byteCybSha1New.length);
        sha1Bean.sha1 = Base64.encodeToString(byteCybSha1New, 0);
        return sha1Bean;
    }

    /**
     * Reads a 2-byte flags value, then as many fixed 133-byte records as fit after it. A trailing
     * partial record is ignored.
     */
    public static QuoteGroup parseHqList(byte[] byteBody, int byteLength) {
        QuoteGroup g = new QuoteGroup();
        g.flags = ByteUtils.readShort(byteBody, 0);
        int pos = 2;
        if (byteLength < pos) return g;
        int rem = byteLength - pos;
        // The widths sum to 133, which is exactly what readHqRecord consumes. Keep the two in step
        // when either changes. For example, byteLength 268 leaves 266 bytes, which is 2 records
        // with nothing left over.
        int per = 6 + 16 + 8 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 8 + 8 + 8 + 8 + 8 + 8 + 8 + 8 + 1 + 31;
        int n = rem / per; if (n <= 0) return g;
        for (int i = 0; i < n; i++) {
            ExtraStockInfo hq = new ExtraStockInfo();
            // checkCode numbers the records from flags upward. With flags 100, the records get
            // 100, 101, and so on.
            hq.checkCode = g.flags + i;
            pos = readHqRecord(byteBody, pos, hq);
            g.items.add(hq);
            DebugLog.logDebug("response_hq_0466", "response_hq_0466>>>" + hq.stockCode + ",uw:" + hq.uwv);
        }
        return g;
    }

    public static CybPreStatus parseStatusList(byte[] byteBody, int byteLength) {
        // Same framing as parseHqList with 4-byte records: a 2-byte version, then one
        // single-character text per status (trade, financing, stock, fund). For example,
        // byteLength 14 gives (14 - 2) / 4 = 3 records with checkKeys version, version + 1 and
        // version + 2.
        CybPreStatus p = new CybPreStatus(); p.version = ByteUtils.readShort(byteBody, 0);
        int pos = 2; if (byteLength < pos) return p; int rem = byteLength - pos; int per = 4;
        int n = rem / per; if (n <= 0) return p;
        for (int i = 0; i < n; i++) {
            Hq0481Bean b = new Hq0481Bean();
            b.checkKey = p.version + i;
            b.tradeStatus = ByteUtils.readText(byteBody, pos, 1); pos++;
            b.financStatus = ByteUtils.readText(byteBody, pos, 1); pos++;
            b.stockStatus = ByteUtils.readText(byteBody, pos, 1); pos++;
            b.fundStatus = ByteUtils.readText(byteBody, pos, 1); pos++;
            p.items.add(b);
        }
        return p;
    }

    public static TrendData parseTrendData(byte[] byteBody, int byteLength) {
        // Both shared totals are zeroed here even though this fixed-width path uses neither.
        timeAccumulator = 0; cclTotal = 0;
        TrendData data = new TrendData();
        int sz = StringUtils.boundedNullLength(byteBody, 2, 6);
        // The code is at 2..7. The short at 8 is read and dropped, and the points start at offset
        // 10.
        data.zqdm = new String(byteBody, 2, sz); ByteUtils.readShort(byteBody, 8);
        int pos = 10; int smsgLen = byteLength - pos;
        // Each point is 20 bytes: a 4-byte price, an 8-byte volume and an 8-byte double amount. A
        // remainder under 20 bytes is ignored.
        int maxCnt = smsgLen / 20;
        for (int i = 0; i < maxCnt; i++) { TrendInfo t = new TrendInfo();
            t.now = ByteUtils.readInt(byteBody, pos); pos += 4;
            t.volume = ByteUtils.readLong(byteBody, pos); pos += 8;
            t.volume_s += t.volume;
            // The amount is kept both as the double and as a long, truncated toward zero.
            t.amount_double = ByteUtils.readDouble(byteBody, pos); t.amount = (long)t.amount_double; pos += 8;
            data.mTrendInfos.add(t);
        }
        // Second pass: the server values are cumulative, and this turns volume_s and amount into
        // per-point differences while kcb_cyb_volume and kcb_cyb_amount keep the cumulative
        // figures. For example, cumulative volumes 100, 250 and 300 become 100, 150 and 50.
        for (int i = 0; i < data.mTrendInfos.size(); i++) { TrendInfo ti = data.mTrendInfos.get(i);
            if (i != 0) { TrendInfo prev = data.mTrendInfos.get(i - 1);
                // The cumulative values must be saved into kcb_cyb_* before subtracting, because
                // the next point subtracts prev.kcb_cyb_*. Reversing the order would subtract a
                // difference instead of a total.
                ti.kcb_cyb_volume = ti.volume_s; ti.kcb_cyb_amount = ti.amount;
                ti.volume_s -= prev.kcb_cyb_volume; ti.amount -= prev.kcb_cyb_amount;
            } else {
                ti.kcb_cyb_volume = ti.volume_s; ti.kcb_cyb_amount = ti.amount;
            }
        }
        return data;
    }

    public static StockDictResp parseDictResp(byte[] byteBody, int byteLength) {
        // Header trace: market at 1, a 16-byte MD5 at 2..17, byte 18 skipped, the total at 19, the
        // stock count at 21, the field count at 23 and ids from 24. Every item carries the reply's
        // market.
        StockDictResp result = new StockDictResp();
        int pos = 1;
        result.market = byteBody[pos];
        pos++;

        byte[] byteMd5 = new byte[16];
        System.arraycopy(byteBody, pos, byteMd5, 0, byteMd5.length);
        pos += 16;

        result.md5Flag = Base64.encodeToString(byteMd5, 0);
        DebugLog.logInfo(TAG, "[145,05]--->market:" + result.market + "  md5Flag:" + result.md5Flag);

        pos += 1;

        short totalNum = ByteUtils.readShort(byteBody, pos);
        pos += 2;
        short stockNum = ByteUtils.readShort(byteBody, pos);
        pos += 2;

        DebugLog.logInfo(TAG, "[145,05]--->totalNum:" + totalNum + " 股票数：" + stockNum);

        int dataTypes = ByteUtils.readUnsignedByte(byteBody, pos);
        pos += 1;

        DebugLog.logInfo(TAG, "[145,05]--->应答字段个数：" + dataTypes);

        for (int pkgNo = 0; pkgNo < dataTypes; pkgNo++) {
            pos += 1;
        }

        result.mDictList.clear();
        for (int i = 0; i < stockNum; i++) {
            StockDictItem dic = new StockDictItem();
            dic.market = result.market;

            for (int j = 0; j < dataTypes; j++) {
                byte name = byteBody[24 + j];
                // readDictItemField returns 0 for an unrecognised id, so such an id consumes no
                // bytes.
                int delta = readDictItemField(byteBody, pos, name, dic);
                pos += delta;
            }

            DebugLog.logInfo(TAG,
                    "response_hq_05:zj_realzqdm = " + dic.zj_realZqdm + "zqdm = " + dic.zqdm);
            result.mDictList.add(dic);
        }

        return result;
    }

    public static StockInfo parseStockInfo(byte[] byteBody, int byteLength) {
        // A single record with no count header: the field count is at 0, the ids are at 1..count
        // and the values follow. For example, count 3 puts the values at offset 4.
        int pos = 0;
        final int dataTypes = byteBody[pos] & 0xff;
        pos += dataTypes * 1 + 1;

        StockInfo stockInfo = new StockInfo();
        for (int j = 0; j < dataTypes; j++) {
            byte name = byteBody[1 + j];
            int delta = readStockField(byteBody, pos, byteLength, name, stockInfo);
            pos += delta;
        }

        stockInfo.timeValue = MarketIconUtils.getTimeValue(stockInfo);
        return stockInfo;
    }

    public static StockDictResp parseDictRespAlt(byte[] byteBody, int byteLength) {
        // Header trace: market at 1, the MD5 copied from bytes 3..18 (not 2..17 as in
        // parseDictResp), the total at 19 (kept in totalNum), the stock count at 21, 41 skipped
        // bytes, the field count at 64 and ids from 65.
        StockDictResp result = new StockDictResp();
        int pos = 1;
        result.market = byteBody[pos];
        pos++;

        byte[] byteMd5 = new byte[16];
        System.arraycopy(byteBody, pos + 1, byteMd5, 0, byteMd5.length);

        result.md5Flag = Base64.encodeToString(byteMd5, 0);
        DebugLog.logInfo(TAG, "[145,105]--->market:" + result.market + "  md5Flag:" + result.md5Flag);

        // pos goes from 2 to 19 here, because the MD5 copy above did not move it.
        pos += 17;

        short totalNum = ByteUtils.readShort(byteBody, pos);
        result.totalNum = totalNum;
        pos += 2;
        short stockNum = ByteUtils.readShort(byteBody, pos);
        pos += 2;

        DebugLog.logInfo(TAG, "[145,105]--->totalNum:" + totalNum + " 股票数：" + stockNum);

        pos += 41;

        int dataTypes = ByteUtils.readUnsignedByte(byteBody, pos);
        pos += 1;

        DebugLog.logInfo(TAG, "[145,05]--->应答字段个数：" + dataTypes);

        for (int pkgNo = 0; pkgNo < dataTypes; pkgNo++) {
            pos += 1;
        }

        result.mDictList.clear();
        for (int i = 0; i < stockNum; i++) {
            StockDictItem dic = new StockDictItem();
            dic.market = result.market;

            for (int j = 0; j < dataTypes; j++) {
                byte name = byteBody[65 + j];
                int delta = readDictItemField(byteBody, pos, name, dic);
                pos += delta;
            }

            result.mDictList.add(dic);
        }

        return result;
    }

    public static List<StockInfo> parseStockCodes(byte[] byteBody, int byteLength) {
        // Byte 0 is a signed record count, so a value above 127 reads as negative and yields an
        // empty list. Byte 1 is skipped.
        List<StockInfo> list = new ArrayList<StockInfo>();

        int pos = 0;
        final int num = byteBody[pos];
        pos += 2;
        for (int i = 0; i < num; i++) {

            StockInfo stockInfo = new StockInfo();

            byte market = byteBody[pos];
            pos += 1;
            stockInfo.market = market;

            int sz = StringUtils.boundedNullLength(byteBody, pos, 8);
            String zqdm = new String(byteBody, pos, sz);
            pos += 8;
            stockInfo.zqdm = zqdm;

            byte zqlb = byteBody[pos];
            pos += 1;
            stockInfo.zqlb = zqlb;

            // The name width follows the global queryCodeType: 16 bytes by default, 32 for type 1
            // and 40 for type 2. A record is therefore 10 + width bytes, for example 26, 42 or 50.
            int zqmcSize = 16;
            if (QlMobileApp.queryCodeType == 1) {
                zqmcSize = 16 * 2;
            } else if (QlMobileApp.queryCodeType == 2) {
                zqmcSize = 16 * 2 + 8;
            }

            stockInfo.zqmc = StringUtils.readString(byteBody, pos, zqmcSize).trim();
            pos += zqmcSize;
            list.add(stockInfo);
        }
        return list;
    }

    public static List<StockInfo> parseStockList(byte[] byteBody, int byteLength) {
        // A short stock count at 0, the field count at 2 and ids from 3, then stockNum records
        // read by readStockField.
        List<StockInfo> list = new ArrayList<StockInfo>();

        int pos = 0;
        short stockNum = ByteUtils.readShort(byteBody, pos);
        pos += 2;

        DebugLog.logInfo(TAG, "股票数：" + stockNum);

        int dataTypes = byteBody[pos] & 0xff;
        pos += 1;

        DebugLog.logInfo(TAG, "应答字段个数：" + dataTypes);

        for (int pkgNo = 0; pkgNo < dataTypes; pkgNo++) {
            pos += 1;
        }

        for (int i = 0; i < stockNum; i++) {
            StockInfo stockInfo = new StockInfo();
            for (int j = 0; j < dataTypes; j++) {
                byte name = byteBody[3 + j];
                int delta = readStockField(byteBody, pos, byteLength, name, stockInfo);
                pos += delta;
            }

            DebugLog.logInfo(TAG, stockInfo.toString());
            stockInfo.timeValue = MarketIconUtils.getTimeValue(stockInfo);
            list.add(stockInfo);
        }
        return list;
    }

    public static StatisticsBean parseStatistics(byte[] byteBody, int byteLength) {
        // Fixed layout of 108 bytes: ten 8-byte values (counts read as longs and cast to int,
        // keeping the low 32 bits; amount and volume read as doubles), then a 4-byte int and six
        // 4-byte floats.
        StatisticsBean sb = new StatisticsBean();
        // Inside this method, Integer and Long name these width constants and shadow the java.lang
        // types, so any use of those classes here must be fully qualified.
        final int Integer = 4; // int
        final int Long = 8; // long

        int pos = 0;
        sb.upCount = (int) ByteUtils.readLong(byteBody, pos);
        pos += Long;
        sb.downCount = (int) ByteUtils.readLong(byteBody, pos);
        pos += Long;
        sb.amount = ByteUtils.readDouble(byteBody, pos);
        pos += Long;
        sb.volume = ByteUtils.readDouble(byteBody, pos);
        pos += Long;
        sb.limitUpCount = (int) ByteUtils.readLong(byteBody, pos);
        pos += Long;
        sb.limitDownCount = (int) ByteUtils.readLong(byteBody, pos);
        pos += Long;
        sb.sealedUpCount = (int) ByteUtils.readLong(byteBody, pos);
        pos += Long;
        sb.sealedDownCount = (int) ByteUtils.readLong(byteBody, pos);
        pos += Long;
        sb.strongCount = (int) ByteUtils.readLong(byteBody, pos);
        pos += Long;
        sb.weakCount = (int) ByteUtils.readLong(byteBody, pos);
        pos += Long;
        sb.maxPainPrice = ByteUtils.readInt(byteBody, pos);
        pos += Integer;
        sb.renGouYb = ByteUtils.readFloat(byteBody, pos);
        pos += Integer;
        sb.renGuYb = ByteUtils.readFloat(byteBody, pos);
        pos += Integer;
        sb.renGouWeightedYb = ByteUtils.readFloat(byteBody, pos);
        pos += Integer;

        sb.renGuWeightedYb = ByteUtils.readFloat(byteBody, pos);
        pos += Integer;

        // The last two floats are read but not stored.
        ByteUtils.readFloat(byteBody, pos);
        pos += Integer;

        ByteUtils.readFloat(byteBody, pos);
        pos += Integer;
        return sb;
    }

    public static List<StatisticsBean> parseStatisticsList(byte[] byteBody, int byteLength) {
        // Skips a 2-byte header, then reads exactly 20 records of 100 bytes each (4 + 80 + 16).
        // The count does not come from the reply, so the body must hold at least 2002 bytes.
        final int Integer = 4; // int
        final int Long = 8; // long

        List<StatisticsBean> list = new ArrayList<StatisticsBean>();

        int pos = 0;
        ByteUtils.readShort(byteBody, pos);
        pos += 2;
        for (int k = 0; k < 20; k++) {
            StatisticsBean sb = new StatisticsBean();

            sb.price = ByteUtils.readInt(byteBody, pos);
            pos += Integer;

            sb.upCount = (int) ByteUtils.readLong(byteBody, pos);
            pos += Long;
            sb.downCount = (int) ByteUtils.readLong(byteBody, pos);
            pos += Long;
            sb.amount = ByteUtils.readDouble(byteBody, pos);
            pos += Long;
            sb.volume = ByteUtils.readDouble(byteBody, pos);
            pos += Long;
            sb.limitUpCount = (int) ByteUtils.readLong(byteBody, pos);
            pos += Long;
            sb.limitDownCount = (int) ByteUtils.readLong(byteBody, pos);
            pos += Long;
            sb.sealedUpCount = (int) ByteUtils.readLong(byteBody, pos);
            pos += Long;
            sb.sealedDownCount = (int) ByteUtils.readLong(byteBody, pos);
            pos += Long;
            sb.strongCount = (int) ByteUtils.readLong(byteBody, pos);
            pos += Long;
            sb.weakCount = (int) ByteUtils.readLong(byteBody, pos);
            pos += Long;
            // Both max-pain values arrive as floats and are truncated toward zero into ints. For
            // example, 12.9 becomes 12.
            sb.firstMaxPain = (int) ByteUtils.readFloat(byteBody, pos);
            pos += Integer;
            sb.secondMaxPain = (int) ByteUtils.readFloat(byteBody, pos);
            pos += Integer;
            sb.firstImpliedVolatility = ByteUtils.readFloat(byteBody, pos);
            pos += Integer;
            sb.secondImpliedVolatility = ByteUtils.readFloat(byteBody, pos);
            pos += Integer;
            list.add(sb);
        }

        return list;
    }

    public static List<QQDetailResponse> parseDetailList(byte[] byteBody, int byteLength) {
        // Bytes 0..8 are skipped and the record count is the short at 9. Records start at 11 and
        // are 26 bytes each (4 + 4 + 1 + 8 + 4 + 1 + 4).
        List<QQDetailResponse> list = new ArrayList<QQDetailResponse>();
        int pos = 9;
        short mRecordPageNum = ByteUtils.readShort(byteBody, pos);
        pos += 2;
        DebugLog.logInfo(TAG, "明细个数：" + mRecordPageNum);
        for (int i = 0; i < mRecordPageNum; i++) {
            QQDetailResponse qqDetailResponse = new QQDetailResponse();
            qqDetailResponse.timeHms = ByteUtils.readInt(byteBody, pos); // 时分秒
            pos += 4;
            qqDetailResponse.price = ByteUtils.readInt(byteBody, pos); // 价格
            pos += 4;
            qqDetailResponse.flag = byteBody[pos];
            pos += 1;
            qqDetailResponse.volume_g = ByteUtils.readLong(byteBody, pos);
            pos += 8;
            qqDetailResponse.cangcha = ByteUtils.readInt(byteBody, pos); // 仓差
            pos += 4;
            qqDetailResponse.xz = byteBody[pos];
            pos += 1;
            qqDetailResponse.realVol = ByteUtils.readInt(byteBody, pos);
            pos += 4;
            list.add(qqDetailResponse);
        }
        return list;
    }

    public static List<QuanXiInfor> parseRightsList(byte[] byteBody, int byteLength) {
        // Header: market at 0, an 8-byte code at 1..8 and the record count at 9. Each 48-byte
        // record from offset 11 is stamped with that market and code.
        List<QuanXiInfor> list = new ArrayList<QuanXiInfor>();

        int pos = 0;
        byte market = ByteUtils.readByte(byteBody, pos);
        pos += 1;
        String code = readSizedString(byteBody, pos);
        pos += 8;
        short mRecordPageNum = ByteUtils.readShort(byteBody, pos);
        pos += 2;
        for (int i = 0; i < mRecordPageNum; i++) {
            QuanXiInfor info = new QuanXiInfor();
            info.market = market;
            info.zqdm = code;
            info.data = ByteUtils.readInt(byteBody, pos);
            pos += 4;
            info.sgNume = ByteUtils.readInt(byteBody, pos); // 送股数
            pos += 4;
            info.pgNume = ByteUtils.readInt(byteBody, pos); // 配股数
            pos += 4;
            info.pgPrice = ByteUtils.readInt(byteBody, pos); // 配股价
            pos += 4;
            info.bonus = ByteUtils.readInt(byteBody, pos); // 分红
            pos += 4;
            info.zzNume = ByteUtils.readInt(byteBody, pos); // 转增股
            pos += 4;
            // The share-capital fields each occupy an 8-byte slot, and readInt takes the first
            // four bytes of it. The same applies to circulateStock below.
            info.capitalStock = ByteUtils.readInt(byteBody, pos); // 总股本
            pos += 8;
            info.qxPrice = ByteUtils.readInt(byteBody, pos); // 除权价
            pos += 4;
            info.qxPriceOfBefore = ByteUtils.readInt(byteBody, pos);
            pos += 4;
            info.circulateStock = ByteUtils.readInt(byteBody, pos); // 流通股本
            pos += 8;
            // For markets 3 and 16 only, SplitConsolidation is capitalStock integer-divided by
            // 100000000. For example, 250000000 gives 2, and anything below 100000000 gives 0.
            if (market == 3||market==16) {
                info.SplitConsolidation = (int) (info.capitalStock / 100000000L);
            }
            list.add(info);
        }
        return list;
    }

    public static List<StockInfo> parseShortStockList(byte[] byteBody, int byteLength) {
        // Bytes 0..6 are skipped, the stock count is at 7, the field count at 9 and ids from 10.
        // The decoding is otherwise the same as parseStockList.
        List<StockInfo> list = new ArrayList<StockInfo>();
        int pos = 7;
        short stockNum = ByteUtils.readShort(byteBody, pos);
        pos += 2;
        DebugLog.logInfo(TAG, "股票数：" + stockNum);
        int dataTypes = byteBody[pos] & 0xff;
        pos += 1;
        DebugLog.logInfo(TAG, "应答字段个数：" + dataTypes);
        for (int pkgNo = 0; pkgNo < dataTypes; pkgNo++) {
            pos += 1;
        }
        for (int i = 0; i < stockNum; i++) {
            StockInfo stockInfo = new StockInfo();
            for (int j = 0; j < dataTypes; j++) {
                byte name = byteBody[10 + j];
                int delta = readStockField(byteBody, pos, byteLength, name, stockInfo);
                pos += delta;
            }
            DebugLog.logInfo(TAG, stockInfo.toString());
            stockInfo.timeValue = MarketIconUtils.getTimeValue(stockInfo);
            list.add(stockInfo);
        }
        return list;
    }

    public static StockListData parseStockListData(byte[] byteBody, int byteLength) {
        // Header trace: market at 0, the code at 1..8 (9 bytes are advanced, so byte 9 is
        // skipped), hydate at 10, totalSize at 14, two skipped bytes and packageNum at 18. pos
        // then reaches 20 and jumps 12 to the count at 32.
        StockListData result = new StockListData();

        int pos = 0;
        result.market = byteBody[pos];
        pos++;
        result.zqdm = readSizedString(byteBody, pos);
        pos += 9;
        result.hydate = ByteUtils.readInt(byteBody, pos);
        pos += 4;
        short totalSize = ByteUtils.readShort(byteBody, pos);
        pos += 2;

        DebugLog.logInfo(TAG, "totalSize:" + totalSize);

        pos += 2;
        short packageNum = ByteUtils.readShort(byteBody, pos);
        pos += 2;

        DebugLog.logInfo(TAG, "本包数量:" + packageNum);

        pos += 12; // 字段个数位于偏移 32

        final int dataTypes = ByteUtils.readUnsignedByte(byteBody, pos);
        pos += 1;

        DebugLog.logInfo(TAG, "应答字段个数：" + dataTypes);

        for (int pkgNo = 0; pkgNo < dataTypes; pkgNo++) {
            pos += 1;
        }

        result.mStockInfos.clear();
        for (int i = 0; i < packageNum; i++) {
            StockInfo stockInfo = new StockInfo();

            for (int j = 0; j < dataTypes; j++) {
                byte name = byteBody[33 + j];
                int delta = readStockField(byteBody, pos, byteLength, name, stockInfo);

                pos += delta;
            }

            stockInfo.timeValue = MarketIconUtils.getTimeValue(stockInfo);
            result.mStockInfos.add(stockInfo);
        }

        return result;
    }

    public static List<StockInfo> parseStockInfoList(byte[] byteBody, int byteLength) {
        // The header starts at 15: totalSize at 15, two skipped bytes, packageNum at 19, then an
        // 11-byte jump puts the field count at 32 and ids from 33.
        int pos = 15;

        short totalSize = ByteUtils.readShort(byteBody, pos);
        pos += 2;

        DebugLog.logInfo(TAG, "totalSize:" + totalSize);

        pos += 2;
        short packageNum = ByteUtils.readShort(byteBody, pos);
        pos += 2;

        DebugLog.logInfo(TAG, "本包数量:" + packageNum);

        pos += 11; // 字段个数位于偏移 32

        final int dataTypes = byteBody[pos] & 0xff;
        pos += 1;

        DebugLog.logInfo(TAG, "应答字段个数：" + dataTypes);

        for (int pkgNo = 0; pkgNo < dataTypes; pkgNo++) {
            pos += 1;
        }

        List<StockInfo> list = new ArrayList<StockInfo>();
        for (int i = 0; i < packageNum; i++) {
            StockInfo stockInfo = new StockInfo();

            for (int j = 0; j < dataTypes; j++) {
                byte name = byteBody[33 + j];
                int delta = readStockField(byteBody, pos, byteLength, name, stockInfo);

                pos += delta;
            }

            stockInfo.timeValue = MarketIconUtils.getTimeValue(stockInfo);

            list.add(stockInfo);
        }
        return list;
    }

    public static KLineData parseKLine(byte[] byteBody, int byteLength) {
        // cclTotal is reset so that id 0x1C accumulates its deltas from zero for this reply only.
        cclTotal = 0;

        KLineData result = new KLineData();
        List<KLineInfo> list = new ArrayList<KLineInfo>();

        // Header: market at 9 and another byte at 10 (neither stored), the record count at 11,
        // startTime at 13, newTime at 17, the field count at 21 and ids from 22.
        byte market = byteBody[9];
        byte shortMarket = byteBody[10];
        short mRecordPageNum = ByteUtils.readShort(byteBody, 11);
        result.startTime = ByteUtils.readInt(byteBody, 13);
        result.newTime = ByteUtils.readInt(byteBody, 17);
        // The count is a signed byte here, so a count above 127 is negative and both loops below
        // are skipped.
        byte dataTypes = byteBody[21];
        int pos = 21 + 1;

        for (int pkgNo = 0; pkgNo < dataTypes; pkgNo++) {
            pos += 1;
        }
        for (int i = 0; i < mRecordPageNum; i++) {
            KLineInfo innerData = new KLineInfo();
            for (int k = 0; k < dataTypes; k++) {
                byte name = byteBody[22 + k];
                pos += readKLineField(byteBody, pos, byteLength, name, innerData);
            }
            // Each bar's yesterday is the previous bar's close, and the first bar uses its own
            // close. For example, closes 10, 12 and 11 give yesterday values 10, 10 and 12.
            if (i >= 1) {
                KLineInfo lastData = list.get(i - 1);
                innerData.yesterday = lastData.close;
            } else {
                innerData.yesterday = innerData.close;
            }
            list.add(innerData);
        }
        result.mKLineInfos = list;
        return result;
    }

    public static List<TrendInfo> parseTrendList(byte[] byteBody, int byteLength) {
        // Both shared totals are zeroed so that time offsets (id 0x14) and CCL deltas (id 0x16)
        // add up from zero for this reply.
        timeAccumulator = 0;
        cclTotal = 0;
        List<TrendInfo> list = new ArrayList<TrendInfo>();
        int pos = 9;
        // The short at 9 is dropped. The per-page count is at 11, the field count at 13 and ids
        // from 14.
        ByteUtils.readShort(byteBody, pos);
        pos += 2;
        short mRecordPageNum = ByteUtils.readShort(byteBody, pos); // 每页记录数
        pos += 2;
        final int dataTypes = byteBody[pos] & 0xff;
        pos += 1;

        for (int pkgNo = 0; pkgNo < dataTypes; pkgNo++) {
            pos += 1;
        }
        for (int i = 0; i < mRecordPageNum; i++) {
            TrendInfo innerData = new TrendInfo();
            for (int k = 0; k < dataTypes; k++) {
                byte name = byteBody[14 + k];
                pos += readTrendField(byteBody, pos, byteLength, name, innerData);
            }
            list.add(innerData);
        }
        return list;
    }

    public static StockListData parseStockListData37(byte[] byteBody, int byteLength) {
        // Header trace: market at 0, the code at 1..8, the count at 10 (byte 9 is skipped by the
        // 9-byte advance), then a jump of 20 from 12 to the field count at 32.
        StockListData result = new StockListData();

        int pos = 0;

        result.market = byteBody[pos];
        pos++;
        result.zqdm = readSizedString(byteBody, pos);
        pos += 9;
        short packageNum = ByteUtils.readShort(byteBody, pos);
        pos += 2;

        DebugLog.logInfo(TAG, "[145,37]--->股票数：" + packageNum);

        pos += 20; // 字段个数位于偏移 32

        final int dataTypes = ByteUtils.readUnsignedByte(byteBody, pos);
        pos += 1;

        DebugLog.logInfo(TAG, "[145,37]--->应答字段个数：" + dataTypes);

        for (int pkgNo = 0; pkgNo < dataTypes; pkgNo++) {
            pos += 1;
        }

        result.mStockInfos.clear();
        for (int i = 0; i < packageNum; i++) {
            StockInfo stockInfo = new StockInfo();

            for (int j = 0; j < dataTypes; j++) {
                byte name = byteBody[33 + j];
                int delta = readStockField(byteBody, pos, byteLength, name, stockInfo);

                pos += delta;
            }

            DebugLog.logInfo(TAG, "[145,37]--->" + stockInfo.toString());
            stockInfo.timeValue = MarketIconUtils.getTimeValue(stockInfo);
            result.mStockInfos.add(stockInfo);
        }

        return result;
    }

    public static QuoteGroup parseHqListBlock(byte[] byteBody, int byteLength) {
        // Header: byte 0 is dropped, byte 1 is stored in count and also used as the record type,
        // three 2-byte values are dropped, the record count is at 8, byte 10 is dropped, and 20
        // bytes at 11..30 are Base64-encoded into name.
        QuoteGroup group = new QuoteGroup();
        int idx = 0;

        ByteUtils.readByte(byteBody, idx);
        idx++;
        byte type = (byte) (group.count = ByteUtils.readByte(byteBody, idx));
        idx++;
        ByteUtils.readShort(byteBody, idx);
        idx += 2;
        ByteUtils.readUnsignedShort(byteBody, idx);
        idx += 2;
        ByteUtils.readUnsignedShort(byteBody, idx);
        idx += 2;
        int recordNum = ByteUtils.readUnsignedShort(byteBody, idx);// 记录条数
        idx += 2;
        ByteUtils.readByte(byteBody, idx);
        idx += 1;
        byte[] typeCode = new byte[20];
        System.arraycopy(byteBody, idx, typeCode, 0, 20);
        group.name = Base64.encodeToString(typeCode, 0);

        // Records start at fixed offset 32. Only type 1 decodes fields (20 bytes each). For any
        // other type pos never moves and recordNum empty items are still added.
        int pos = 32;
        for (int i = 0; i < recordNum; i++) {
            ExtraStockInfo hqIndexInfo = new ExtraStockInfo();
            if (type == 1) {
                pos = readHqRecordFields(byteBody, pos, hqIndexInfo);
            }
            group.items.add(hqIndexInfo);
        }
        return group;
    }

    public static ArrayList<ZhdcSectionBean> parseZhdcList(byte[] byteBody, int byteLength) {
        // Header: a sequence byte at 0, an 8-byte category at 1..8, then bytes 9 through 12. The
        // count byte is at 13, the record count at 14 and a block value at 16. None of these
        // except count and recordNum are used. Sections start at 32.
        ArrayList<ZhdcSectionBean> sectionList = new ArrayList<ZhdcSectionBean>();
        int idx = 0;

        byte sequenceNumber = ByteUtils.readByte(byteBody, idx);
        idx++;

        int sz = StringUtils.boundedNullLength(byteBody, idx, 8);
        String zhlb = new String(byteBody, idx, sz);
        idx += 8;
        byte fieldNum1 = ByteUtils.readByte(byteBody, idx);
        idx += 1;
        short versionNumber = ByteUtils.readShort(byteBody, idx);
        idx += 2;
        @SuppressWarnings("unused")
        int referenceValue = ByteUtils.readShort(byteBody, idx);
        // Only one byte is advanced after the 2-byte read, which is why count comes from offset
        // 13.
        idx += 1;
        byte count = ByteUtils.readByte(byteBody, idx);
        idx += 1;

        int recordNum = ByteUtils.readShort(byteBody, idx);// 记录条数
        idx += 2;
        int block = ByteUtils.readShort(byteBody, idx);
        idx += 2;

        int pos = 32;
        // Each section is 1 byte (read but not stored) plus an 8-byte title, followed by count
        // items of 25 bytes. A section therefore spans 9 + 25 * count bytes, for example 109 for
        // count 4. A negative count byte yields no items.
        for (int k = 0; k < recordNum; k++) {
            ZhdcSectionBean sectionBean = new ZhdcSectionBean();
            String sectionName;
            sectionName = String.valueOf(ByteUtils.readByte(byteBody, pos));
            pos = pos + 1;
            sz = StringUtils.boundedNullLength(byteBody, pos, 8);
            String section = new String(byteBody, pos, sz);
            sectionBean.title = section;

            ArrayList<ZhdcPriceBean> items = new ArrayList<ZhdcPriceBean>();
            pos = pos + 8;
            for (int j = 0; j < count; j++) {
                ZhdcPriceBean itemBean = new ZhdcPriceBean();
                // Of each 25-byte item, only the first double is kept, as value. The leading byte
                // and the two trailing doubles are read and discarded.
                String ZhdcDm = String.valueOf(byteBody[pos]);
                pos = pos + 1;
                double ZhdcNum = ByteUtils.readDouble(byteBody, pos);
                itemBean.value = ZhdcNum;
                pos = pos + 8;
                double p0 = ByteUtils.readDouble(byteBody, pos);
                pos = pos + 8;
                double p1 = ByteUtils.readDouble(byteBody, pos);
                pos = pos + 8;
                items.add(itemBean);
            }
            sectionBean.items = items;
            sectionList.add(sectionBean);
        }

        return sectionList;
    }

    private static int readDictItemField(byte[] byteBody, int pos, byte name, StockDictItem dic) {
        // Returns the bytes used by the id, or 0 when the id is unknown. Only that return value
        // moves the caller's position; changes to the local pos are discarded. There is no length
        // argument, so every read assumes the buffer holds the full width.
        int result = 0;
        switch (name) {
            case 3: { // "zqdm"
                int sz = StringUtils.boundedNullLength(byteBody, pos, 8);
                String zqdm = new String(byteBody, pos, sz);
                pos += 8;
                result += 8;
                dic.zqdm = zqdm;
                break;
            }

            // Ids 1, 2, 6 and 7 all write zqmc, with widths of 16 (Unicode), 8, 32 and 40. If
            // several appear in one record, the one later in the id list wins.
            case 1: // zqmc
                dic.zqmc = StringUtils.readUnicodeString(byteBody, pos, 16);
                pos += 16;
                result += 16;
                break;

            case 2: // zqmc
                dic.zqmc = StringUtils.readString(byteBody, pos, 8);
                pos += 8;
                result += 8;
                break;

            case 5: // zqlb
                byte zqlb = ByteUtils.readByte(byteBody, pos);
                pos += 1;
                result += 1;
                dic.zqlb = zqlb;
                break;

            case 6: // zqmc
                dic.zqmc = StringUtils.readUnicodeString(byteBody, pos, 32);
                pos += 32;
                result += 32;
                break;

            case 7: // zqmc
                dic.zqmc = StringUtils.readUnicodeString(byteBody, pos, 32 + 8);
                pos += 32 + 8;
                result += 32 + 8;
                break;

            case 8: { // zj_realzqdm
                // The real code takes a 32-byte slot, cut at its first zero byte.
                int sz = StringUtils.boundedNullLength(byteBody, pos, 32);
                String zqdm = new String(byteBody, pos, sz);
                pos += 32;
                result += 32;
                dic.zj_realZqdm = zqdm;
                break;
            }

            case 9: // subMatter
                byte subMatter = ByteUtils.readByte(byteBody, pos);
                pos += 1;
                result += 1;
                dic.subMatter = subMatter;
                break;

            case 10: { // subMatter_dm
                int sz = StringUtils.boundedNullLength(byteBody, pos, 8);
                String subMatter_dm = new String(byteBody, pos, sz);
                pos += 8;
                result += 8;
                dic.subMatter_dm = subMatter_dm;
                break;
            }

            default:
                break;
        }

        return result;
    }

    public static List<TypeTmenu> parseMenuList(byte[] byteBody, int byteLength, int pageId)
    {
        List<TypeTmenu> mTmenus = new ArrayList<TypeTmenu>();
        // Bytes 0..1 are skipped, the total is at 2, the packet count at 4 and 10 reserved bytes
        // follow. Each 13-byte record from offset 16 is stamped with pageId.
        int pos = 2;
        short total = ByteUtils.readShort(byteBody, pos);// 总的菜单条数
        DebugLog.logInfo(TAG, "总的菜单条数:" + total);
        pos += 2;
        short num = ByteUtils.readShort(byteBody, pos);// 本包菜单条数
        DebugLog.logInfo(TAG, "本包菜单条数:" + num);
        pos += 2;
        pos += 10; // 保留字段

        for (int i = 0; i < num; i++) {
            TypeTmenu tm = new TypeTmenu();
            tm.pageId = pageId;
            tm.market = byteBody[pos];
            pos++;
            int sz = StringUtils.boundedNullLength(byteBody, pos, 8);
            tm.code = new String(byteBody, pos, sz);
            pos += 8;
            tm.date = ByteUtils.readInt(byteBody, pos);
            pos += 4;
            mTmenus.add(tm);
            // The check runs after the add, so the record that crosses byteLength is still kept
            // before stopping. For example, with byteLength 40 the records at 16 and 29 are both
            // added, and the loop ends because pos reaches 42.
            if (pos > byteLength) {
                break;
            }
        }
        return mTmenus;
    }

    public static List<StockInfo> parseStockInfoPage(byte[] byteBody, int byteLength, int pageId) {
        // Same framing as parseStockList, with every record stamped with the given pageId before
        // its fields are read.
        List<StockInfo> list = new ArrayList<StockInfo>();
        int pos = 0;
        short stockNum = ByteUtils.readShort(byteBody, pos);
        pos += 2;

        DebugLog.logInfo(TAG, "股票数：" + stockNum);

        int dataTypes = byteBody[pos] & 0xff;
        pos += 1;

        DebugLog.logInfo(TAG, "应答字段个数：" + dataTypes);

        for (int pkgNo = 0; pkgNo < dataTypes; pkgNo++) {
            pos += 1;
        }

        for (int i = 0; i < stockNum; i++) {
            StockInfo stockInfo = new StockInfo();
            stockInfo.pageId = pageId;
            for (int j = 0; j < dataTypes; j++) {
                byte name = byteBody[3 + j];
                int delta = readStockField(byteBody, pos, byteLength, name, stockInfo);

                pos += delta;
            }
            DebugLog.logInfo(TAG, stockInfo.toString());
            stockInfo.timeValue = MarketIconUtils.getTimeValue(stockInfo);
            list.add(stockInfo);
        }
        return list;
    }

    /*
     * @return 读取的字节数；数据不足或未知字段时为 0
     */
    private static int readStockField(byte[] byteBody, int pos, int max, byte name, StockInfo stockInfo) {
        // Only result tells the caller how far to move, so each case must add its full slot width
        // even when it reads fewer bytes or advances the local pos. Cases that compare max - pos
        // return 0 when too few bytes remain, which leaves the caller's position unchanged.
        int result = 0;
        switch (name) {
            case 1: // yesterday
                if (max - pos < 4)
                    return 0;
                stockInfo.yesterday = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 2: // kpj
                if (max - pos < 4)
                    return 0;
                stockInfo.open = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 3: // zgj
                if (max - pos < 4)
                    return 0;
                stockInfo.high = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 4: // zdj
                if (max - pos < 4)
                    return 0;
                stockInfo.low = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 5: // zxj
                if (max - pos < 4)
                    return 0;
                stockInfo.now = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 6: // 总手
                if (max - pos < 8)
                    return 0;
                stockInfo.volume = ByteUtils.readLong(byteBody, pos);
                result += 8;
                break;

            case 7: // 成交额
                if (max - pos < 8)
                    return 0;
                stockInfo.amount = ByteUtils.readLong(byteBody, pos);
                result += 8;
                break;

            case 8: // 现手
                if (max - pos < 8)
                    return 0;
                stockInfo.realvol = ByteUtils.readLong(byteBody, pos);
                result += 8;
                break;

            case 9: // market
                if (max - pos < 1)
                    return 0;
                stockInfo.market = byteBody[pos++];
                result++;
                break;

            case 10: { // zqdm
                if (max - pos < 8)
                    return 0;
                int sz = StringUtils.boundedNullLength(byteBody, pos, 8);
                String zqdm = new String(byteBody, pos, sz);
                pos += 8;
                result += 8;
                stockInfo.zqdm = zqdm;
                break;
            }

            case 11:// zqlb
                if (max - pos < 1)
                    return 0;
                stockInfo.zqlb = byteBody[pos++];
                // stockType is bit 7 of zqlb, taken with ByteUtils.bitAt.
                stockInfo.stockType = ByteUtils.bitAt(stockInfo.zqlb, 7);
                result++;
                break;

            case 12: // zqmc
                if (max - pos < 16)
                    return 0;
                stockInfo.zqmc = StringUtils.readString(byteBody, pos, 16);
                pos += 16;
                result += 16;
                break;

            case 13:// ldflag
                if (max - pos < 1)
                    return 0;
                stockInfo.ldflag = byteBody[pos++];
                result++;
                break;


            case 14: // 量比
                stockInfo.lb = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 15: // hsl
                stockInfo.hsl = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 16: // syl
                if (max - pos < 4)
                    return 0;
                stockInfo.syl = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 17: // zd
                if (max - pos < 4)
                    return 0;
                stockInfo.zd = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;


            case 18: // pjj
                if (max - pos < 4)
                    return 0;
                stockInfo.average = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 19: { // priceTimes + VOLUNIT
                // This is a 3-byte field: a price-multiplier byte followed by a 2-byte VOLUNIT.
                stockInfo.priceTimes = byteBody[pos++];
                result++;

                stockInfo.VOLUNIT = ByteUtils.readShort(byteBody, pos);
                pos += 2;
                result += 2;
                break;
            }

            case 22: { // kcbStatus
                if (max - pos < 8)
                    return 0;
                // This is an 8-byte block. In the first branch, kcbStatus takes byte 0 and moves
                // pos, so priceDiff, isHighlightShow and the flag byte come from offsets 1, 2 and
                // 3 rather than 0, 1 and 2. In the second branch, the status is byte 1, or byte 0
                // when byte 1 is the character '0'. Eight bytes are reported in every case.
                if (BuySellUtils.isCybBulletin(stockInfo.market, stockInfo.zqlb)) {
                    stockInfo.kcbStatus = (char) (byteBody[pos++]);
                } else if (BuySellUtils.isKcbCybBulletin(stockInfo.market, stockInfo.zqlb)) {
                    stockInfo.cybStatus = (char) (byteBody[pos + 1]);
                    if (stockInfo.cybStatus == '0') {
                        stockInfo.cybStatus = (char) (byteBody[pos]);
                    }
                }
                int diffValue = byteBody[pos++];
                stockInfo.priceDiff = (char)diffValue;
                stockInfo.isHighlightShow = (char)(byteBody[pos]); pos++;
                byte statusDoFlag = byteBody[pos];
                // Bits 0 to 3 of the flag byte become xg, tp, dq and cq. The byte after it is read
                // into tag and not stored.
                byte xg = ByteUtils.bitAt(statusDoFlag, 0);
                byte tp = ByteUtils.bitAt(statusDoFlag, 1);
                byte dq = ByteUtils.bitAt(statusDoFlag, 2);
                byte cq = ByteUtils.bitAt(statusDoFlag, 3);
                int tag = byteBody[++pos];
                result = result + 8;
                stockInfo.xg = xg;
                stockInfo.tp = tp;
                stockInfo.dq = dq;
                stockInfo.cq = cq;
                break;
            }

            case 23: // zf
                if (max - pos < 4)
                    return 0;
                stockInfo.zf = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 24: // amplitude
                stockInfo.amplitude = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 25: // sj
                stockInfo.sj = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 26: // zf5
                if (max - pos < 4)
                    return 0;
                stockInfo.zf5 = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 27: // nwpFlag
                stockInfo.nwpFlag = byteBody[pos++];
                result++;
                break;

            case 29:// hqdate + hqtime
                // This is an 8-byte field: a 4-byte date followed by a 4-byte time.
                stockInfo.hqdate = ByteUtils.readInt(byteBody, pos);
                result = result + 4;
                pos = pos + 4;
                stockInfo.hqtime = ByteUtils.readInt(byteBody, pos);
                result = result + 4;
                break;

            case 30: // zqmc
                if (max - pos < 32)
                    return 0;
                stockInfo.zqmc = StringUtils.readString(byteBody, pos, 32);
                pos += 32;
                result += 32;
                break;

            case 31:
                stockInfo.xsws = byteBody[pos++];
                result++;
                break;

            case 32: // zqmc_qq
                if (max - pos < 32 + 8)
                    return 0;
                stockInfo.zqmc_qq = StringUtils.readString(byteBody, pos, 32 + 8);
                pos += 32 + 8;
                result += 32 + 8;
                break;

            case 40: // wb
                stockInfo.wb = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 42: // index_up
                if (max - pos < 2)
                    return 0;
                stockInfo.index_up = ByteUtils.readShort(byteBody, pos) & 0xffff;
                pos += 2;
                result += 2;
                break;

            case 43: // index_same
                if (max - pos < 2)
                    return 0;
                stockInfo.index_same = ByteUtils.readShort(byteBody, pos) & 0xffff;
                pos += 2;
                result += 2;
                break;

            case 44: // index_down
                if (max - pos < 2)
                    return 0;
                stockInfo.index_down = ByteUtils.readShort(byteBody, pos) & 0xffff;
                pos += 2;
                result += 2;
                break;

            case 46: // qrd
                if (max - pos < 4)
                    return 0;
                stockInfo.qrd = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 60: // 买总量
                stockInfo.buyVol = ByteUtils.readLong(byteBody, pos);
                result += 8;
                break;

            case 61: // 卖总量
                stockInfo.sellVol = ByteUtils.readLong(byteBody, pos);
                result += 8;
                break;

            case 62: // NPZL : 内盘
                stockInfo.npzl = ByteUtils.readLong(byteBody, pos);
                result += 8;
                break;

            case 70: // upprice
                if (max - pos < 4)
                    return 0;
                stockInfo.upprice = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 71: // downprice
                if (max - pos < 4)
                    return 0;
                stockInfo.downprice = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 72: // buy
                if (max - pos < 4)
                    return 0;
                stockInfo.buy = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 73: // sell
                if (max - pos < 4)
                    return 0;
                stockInfo.sell = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 74: { // 买卖五档:(4bytes+8bytes)*5*2
                // Ten levels of 12 bytes each (a 4-byte price, then an 8-byte volume): five buy
                // levels first, then five sell levels, 120 bytes in total. The target arrays must
                // hold at least five entries.
                if (max - pos < (12 * 10))
                    return 0;
                for (int i = 0; i < 5; i++) {
                    stockInfo.buyprice[i] = ByteUtils.readInt(byteBody, pos);
                    pos += 4;
                    stockInfo.buyvolume[i] = ByteUtils.readLong(byteBody, pos);
                    pos = pos + 8;
                }
                for (int i = 0; i < 5; i++) {
                    stockInfo.sellprice[i] = ByteUtils.readInt(byteBody, pos);
                    pos += 4;
                    stockInfo.sellvolume[i] = ByteUtils.readLong(byteBody, pos);
                    pos += 8;
                }
                result += (12 * 10);
                break;
            }

            case 75: // wpzl
                stockInfo.wpzl = ByteUtils.readLong(byteBody, pos);
                result += 8;
                break;

            case 80: // LTGB : 流通股本
                stockInfo.ltgb = ByteUtils.readLong(byteBody, pos);
                result += 8;
                break;

            case 83: // ZGB : 总股本
                stockInfo.zgb = ByteUtils.readLong(byteBody, pos);
                result += 8;
                break;

            case 84: // LTSZ : 流通市值
                stockInfo.ltsz = ByteUtils.readLong(byteBody, pos);
                result += 8;
                break;

            case 85: // ZSZ : 总市值
                stockInfo.zsz = ByteUtils.readLong(byteBody, pos);
                result += 8;
                break;

            case 114: // ZZCGB
                stockInfo.zzcgb = ByteUtils.readLong(byteBody, pos);
                result += 8;
                break;

            case (byte) -96: { // 持仓
                // The hex differences are slot widths: 8 for cc, 4 for jrjsj, 8 for zrcc and 1 for
                // ccXz, 21 bytes in total.
                if (max - pos < 0x108 - 0x100)
                    return 0;
                stockInfo.cc = ByteUtils.readLong(byteBody, pos);
                pos += 0x108 - 0x100;
                result += 0x108 - 0x100;
                stockInfo.jrjsj = ByteUtils.readInt(byteBody, pos);
                pos += 0x10c - 0x108;
                result += 0x10c - 0x108;
                stockInfo.zrcc = ByteUtils.readLong(byteBody, pos);
                pos += 0x114 - 0x10c;
                result += 0x114 - 0x10c;
                stockInfo.ccXz = byteBody[pos];
                result += 0x115 - 0x114;
                pos += 0x115 - 0x114;
                break;
            }

            case (byte) -95: { // 开仓和平仓
                if (max - pos < 16)
                    return 0;
                // KC is the long at offset 0 and PC is the long at offset 8 of this 16-byte field.
                stockInfo.KC = ByteUtils.readLong(byteBody, pos);
                stockInfo.PC = ByteUtils.readLong(byteBody, pos + 8);
                pos += 16;
                result += 16;
                break;
            }

            case (byte) -93: // ZRJSJ
                if (max - pos < 4)
                    return 0;
                stockInfo.ZRJSJ = ByteUtils.readInt(byteBody, pos);
                pos += 4;
                result += 4;
                break;
            case (byte) -92: // phcjj
                stockInfo.phcjj = ByteUtils.readInt(byteBody, pos);
                pos += 4;
                result += 4;
                break;

            case (byte) -87: // phSellNum
                // This value takes an 8-byte slot, of which a 4-byte int is read. The same holds
                // for id -88 below.
                stockInfo.phSellNum = ByteUtils.readInt(byteBody, pos);
                pos += 8;
                result += 8;
                break;

            case (byte) -88: // phBuyNum
                stockInfo.phBuyNum = ByteUtils.readInt(byteBody, pos);
                pos += 8;
                result += 8;
                break;

            case (byte) -86: { // qqb_lsbdl + titleNow
                // An int scaled by 0.001 (so 12345 becomes 12.345), then a double at the next
                // 4-byte boundary. The field is 12 bytes in all.
                double lsbdl = ByteUtils.readInt(byteBody, pos) * 0.001D;
                stockInfo.qqb_lsbdl = lsbdl;
                stockInfo.titleNow = ByteUtils.readDouble(byteBody, pos += 4);
                pos += 8;
                result += 12;
                break;
            }
            // name is a signed byte, so the hex tags are cast to match it. For example, (byte)
            // 0xAB equals -85 and (byte) 0xB7 equals -73.
            case (byte) 0xAB: // 'llPrice'
                if (max - pos < 4)
                    return 0;
                stockInfo.llPrice = ByteUtils.readInt(byteBody, pos);
                pos+= 4;
                result += 4;
                break;
            case (byte) 0xAC: // 'Delta'
                if (max - pos < 4)
                    return 0;
                stockInfo.Delta = ByteUtils.readInt(byteBody, pos);
                pos+= 4;
                result += 4;
                break;

            case (byte) 0xAD: // 'Gamma'
                if (max - pos < 4)
                    return 0;
                stockInfo.Gamma = ByteUtils.readInt(byteBody, pos);
                pos+= 4;
                result += 4;
                break;

            case (byte) 0xAE: // 'Vega'
                if (max - pos < 4)
                    return 0;
                stockInfo.Vega = ByteUtils.readInt(byteBody, pos);
                pos+= 4;
                result += 4;
                break;

            case (byte) 0xAF: // 'Theta'
                if (max - pos < 4)
                    return 0;
                stockInfo.Theta = ByteUtils.readInt(byteBody, pos);
                pos+= 4;
                result += 4;
                break;

            case (byte) 0xB0: // 'Rho'
                if (max - pos < 4)
                    return 0;
                stockInfo.Rho = ByteUtils.readInt(byteBody, pos);
                pos+= 4;
                result += 4;
                break;

            case (byte) 0xB1: // 'yjl'
                if (max - pos < 4)
                    return 0;
                stockInfo.yjl = ByteUtils.readInt(byteBody, pos);
                pos+= 4;
                result += 4;
                break;
            case (byte) 0xB2: // 'inValue'
                if (max - pos < 4)
                    return 0;
                stockInfo.inValue = ByteUtils.readInt(byteBody, pos);
                pos+= 4;
                result += 4;
                break;
            case (byte) 0xB3: // 'timeValue'
                if (max - pos < 4)
                    return 0;
                stockInfo.timeValue = ByteUtils.readInt(byteBody, pos);
                pos+= 4;
                result += 4;
                break;

            case (byte) 0xB4: // 'gg'
                if (max - pos < 4)
                    return 0;
                stockInfo.gg = ByteUtils.readInt(byteBody, pos);
                pos += 4;
                result += 4;
                break;

            case (byte) 0xB5: // 'zsgg'
                if (max - pos < 4)
                    return 0;
                stockInfo.zsgg = ByteUtils.readInt(byteBody, pos);
                pos += 4;
                result += 4;
                break;

            case (byte) 0xB6: // 'xsd'
                if (max - pos < 4)
                    return 0;
                stockInfo.xsd = ByteUtils.readInt(byteBody, pos);
                pos += 4;
                result += 4;
                break;

            case (byte) 0xB7: // 'yb'
                if (max - pos < 4)
                    return 0;
                stockInfo.yb = ByteUtils.readInt(byteBody, pos);
                pos += 4;
                result += 4;
                break;
            case (byte) -89: // 'phl'
                stockInfo.phl = ByteUtils.readLong(byteBody, pos);
                pos += 8;
                result += 8;
                break;
            case (byte) -90: // 'phe'
                stockInfo.phe = ByteUtils.readDouble(byteBody, pos);
                pos += 8;
                result += 8;
                break;
            case (byte) 0xBC: //'zxj'
                if(max - pos < 4)
                    return 0;
                stockInfo.zxj = ByteUtils.readInt(byteBody, pos);
                pos+= 4;
                result += 4;
                break;
            case (byte) 0xBD: //'dqDate' 到期日
                stockInfo.dqDate = ByteUtils.readInt(byteBody, pos);
                pos+= 4;
                result += 4;
                break;
            case (byte) 0xBE: //'status'
                // This sz is declared at switch-block scope without braces. Another unbraced int
                // sz in a later case would not compile, while the braced cases above keep their
                // own.
                int sz = StringUtils.boundedNullLength(byteBody, pos, 16);
                stockInfo.status = new String(byteBody, pos, sz);
                pos+= 16;
                result += 16;
                break;
            case (byte) 0xD0: //'ssdate'
                stockInfo.ssdate = ByteUtils.readInt(byteBody, pos);
                pos += 4;
                result += 4;
                break;

            default:
                break;
        }

        return result;
    }

    private static int readHqRecordFields(byte[] byteBody, int pos, ExtraStockInfo hqIndexInfo) {
        // A 20-byte record: a 6-byte code at 0, a 3-byte code at 6, two flags at 9 and 10, cdr at
        // 11, sortValue at 12 and volume at 16. The return value is the offset of the next record.
        hqIndexInfo.stockCode = ByteUtils.readText(byteBody, pos, 6);
        pos = pos + 6;
        hqIndexInfo.extraCode = ByteUtils.readText(byteBody, pos, 3);
        pos = pos + 3;
        hqIndexInfo.profitFlag = ByteUtils.readText(byteBody, pos, 1);
        pos = pos + 1;
        hqIndexInfo.voteDiffFlag = ByteUtils.readText(byteBody, pos, 1);

        pos = pos + 1;
        // uwv is the two trimmed flags joined together. For example, "A" and " " give "A".
        hqIndexInfo.uwv = hqIndexInfo.profitFlag.trim() + hqIndexInfo.voteDiffFlag.trim();
        hqIndexInfo.cdr = ByteUtils.readText(byteBody, pos, 1);

        hqIndexInfo.sortValue = ByteUtils.readInt(byteBody, ++pos);

        hqIndexInfo.volume = ByteUtils.readInt(byteBody, pos += 4);

        return pos + 4;
    }

    /**
     * These values are shared across calls. timeAccumulator is a short, so sums above 32767 wrap
     * to negative. parseTrendData and parseTrendList reset both values, and parseKLine resets only
     * cclTotal.
     */
    private static short timeAccumulator = 0;
    private static long cclTotal = 0;

    private static int readHqRecord(byte[] byteBody, int pos, ExtraStockInfo hqIndexInfo) {
        // A 133-byte record: the code at 0..5, the abbreviation at 6..21 and 8 skipped bytes. The
        // U, W and V flags are at 30, 31 and 32, four more flags are at 33..36, eight longs fill
        // 37..100, an unsigned byte is at 101 and 32 trailing bytes are skipped.
        hqIndexInfo.stockCode = ByteUtils.readText(byteBody, pos, 6);
        pos = pos + 6;
        hqIndexInfo.secuAbbr = ByteUtils.readText(byteBody, pos, 16);
        pos = pos + 16 + 8;
        hqIndexInfo.uFlag = ByteUtils.readText(byteBody, pos, 1);
        pos = pos + 1;
        hqIndexInfo.wFlag = ByteUtils.readText(byteBody, pos, 1);
        pos = pos + 1;
        hqIndexInfo.vFlag = ByteUtils.readText(byteBody, pos, 1);
        pos = pos + 1;
        // Each flag equal to "Y" contributes its letter in U, W, V order. For example, U and V set
        // gives "UV", and none set gives an empty string.
        hqIndexInfo.uwv = (TextUtils.equals(hqIndexInfo.uFlag, "Y") ? "U" : "")
                + (TextUtils.equals(hqIndexInfo.wFlag, "Y") ? "W" : "")
                + (TextUtils.equals(hqIndexInfo.vFlag, "Y") ? "V" : "");
        hqIndexInfo.fourthFlag = ByteUtils.readText(byteBody, pos, 1);
        pos = pos + 1;
        hqIndexInfo.fifthFlag = ByteUtils.readText(byteBody, pos, 1);
        pos = pos + 1;
        hqIndexInfo.sixthFlag = ByteUtils.readText(byteBody, pos, 1);
        pos = pos + 1;
        hqIndexInfo.seventhFlag = ByteUtils.readText(byteBody, pos, 1);
        hqIndexInfo.upCount = ByteUtils.readLong(byteBody, ++pos);
        hqIndexInfo.downCount = ByteUtils.readLong(byteBody, pos += 8);
        hqIndexInfo.sealedUpCount = ByteUtils.readLong(byteBody, pos += 8);
        hqIndexInfo.sealedDownCount = ByteUtils.readLong(byteBody, pos += 8);
        hqIndexInfo.newHighCount = ByteUtils.readLong(byteBody, pos += 8);
        hqIndexInfo.newLowCount = ByteUtils.readLong(byteBody, pos += 8);
        hqIndexInfo.limitUpCount = ByteUtils.readLong(byteBody, pos += 8);

        hqIndexInfo.upDownRatio = ByteUtils.readLong(byteBody, pos += 8);
        hqIndexInfo.tailFlag = String.valueOf(ByteUtils.readUnsignedByte(byteBody, pos += 8));
        return pos + 32;
    }

    public static Hq45Bean parseHq45(byte[] byteBody, int byteLength, boolean bSum) {
        Hq45Bean hq45 = new Hq45Bean();

        int nOff = 0;
        // marketID is the unsigned byte at 0 and byte 1 is skipped. byteLength and bSum are not
        // used.
        hq45.marketID = ByteUtils.readUnsignedByte(byteBody, nOff);

        // Thirty-two 16-byte entries start at offset 2 and end at 514. Each entry is a table
        // number byte, a character byte and 14 unread bytes, stored in array keyed by the table
        // number.
        for (int i = 0, idx = 2; i < 32; i++) {
            // 1byte
            int nTable = ByteUtils.readUnsignedByte(byteBody, idx);
            idx++;

            // 15bytes
            char cChar = (char) byteBody[idx];
            idx += 15;

            hq45.array.put(nTable, cChar);
        }
        return hq45;
    }

    private static int readTrendField(byte[] byteBody, int pos, int max, byte name, TrendInfo stockInfo) {
        // Returns the bytes used by the id, or 0 for ids outside the switch (such as 0xB to 0xD).
        // The max argument is not checked, so reads assume the full width is present.
        int result = 0;
        switch (name) {
            case 0x1: // now
                stockInfo.now = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 0x2: // pjj
                stockInfo.average = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 0x3: // total
                stockInfo.volume = ByteUtils.readLong(byteBody, pos);
                result += 8;
                break;

            case 0x4: // 成交额:amount
                stockInfo.amount = ByteUtils.readLong(byteBody, pos);
                result += 8;
                break;

            case 0x5: // 量比
                stockInfo.lb = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 0x6: // xjc
                stockInfo.xjc = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 0x7: // jjc
                stockInfo.jjc = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 0x8: // lbc
                stockInfo.lbc = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 0x9: // VOLUME
                stockInfo.volume_s = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 0xA: // AMOUNT
                stockInfo.amount_s = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 0xE: // WBZL
                stockInfo.WBZL = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 0xF: // WSZL
                stockInfo.WSZL = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 0x10: // LJZLDX
                stockInfo.LJZLDX = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 0x11: // BUY_CASH_SPEED
                stockInfo.BUY_CASH_SPEED = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 0x12: // SELL_CASH_SPEED
                stockInfo.SELL_CASH_SPEED = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 0x13: // ZLZJL
                stockInfo.ZLZJL = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 0x14: // 时间差，累加得到分时时间
                // Each record carries a time delta that is added to the shared total. For example,
                // deltas 570, 1 and 1 give hqTimeInt values 570, 571 and 572, and hqTime is the
                // StringUtils.formatMinutes text for that sum.
                stockInfo.sjc = ByteUtils.readShort(byteBody, pos);
                result += 2;
                timeAccumulator += stockInfo.sjc;
                stockInfo.hqTimeInt = timeAccumulator;
                stockInfo.hqTime = StringUtils.formatMinutes(timeAccumulator);
                break;

            case 0x15: // DPHLZZC
                stockInfo.dphlzzc = ByteUtils.readShort(byteBody, pos);
                result += 2;
                break;

            case 0x16: // CCL: 增量累加
                // The wire value is a delta, and ccl stores the running sum within this reply. For
                // example, 100 then -20 gives 100 then 80.
                long ccl = ByteUtils.readLong(byteBody, pos);
                cclTotal += ccl;
                stockInfo.ccl = cclTotal;
                result += 8;
                break;

            case 0x17: // KC
                stockInfo.kc = ByteUtils.readLong(byteBody, pos);
                result += 8;
                break;

            case 0x18: // PC
                stockInfo.pc = ByteUtils.readLong(byteBody, pos);
                result += 8;
                break;

            default:
                break;
        }

        return result;
    }

    private static int readKLineField(byte[] byteBody, int pos, int max, byte name, KLineInfo kLineInfo) {
        // Returns the bytes used by the id, or 0 when the id is unknown. The max argument is not
        // checked.
        int result = 0;
        switch (name) {
            case 0x1: { // "TIME"
                kLineInfo.time = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;
            }

            case 0x2: // opened
                kLineInfo.open = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 0x3: // highest
                kLineInfo.high = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 0x4: // Lowest
                kLineInfo.low = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 0x5: // price
                kLineInfo.close = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 0x6: // VOLUME
                kLineInfo.volume = ByteUtils.readLong(byteBody, pos);
                result += 8;
                break;

            case 0x1C: { // CCL
                // Like the trend reader, this adds each delta to the shared cclTotal that
                // parseKLine zeroed. For example, 5, 3 and -2 give 5, 8 and 6.
                long ccl = ByteUtils.readLong(byteBody, pos);
                cclTotal += ccl;
                kLineInfo.ccl = cclTotal;
                result += 8;
                break;
            }

            case 0x1D: // jsj
                kLineInfo.jsj = ByteUtils.readInt(byteBody, pos);
                result += 4;
                break;

            case 0x10: // volume_s
                kLineInfo.volume_s = ByteUtils.readLong(byteBody, pos);
                result += 8;
                break;

            case 0x11: // amount
                kLineInfo.amount = ByteUtils.readLong(byteBody, pos);
                result += 8;
                break;

            default:
                break;
        }

        return result;
    }
}
