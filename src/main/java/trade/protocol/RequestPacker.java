/*
 * Builds binary request packets in a buffer the caller supplies. Each public method writes one
 * request's fields at fixed positions from offset + 16. Most of them then add optional sections,
 * each made of a one-byte length followed by that many bytes. Each method then calls
 * PacketCodec.buildPacket or buildExtendedPacket with a service number, a command number, the
 * caller's type and flag values and the end position of the written data, and returns what the
 * codec returns. Most layouts share a market byte followed by an 8-byte code slot, filled through
 * ByteUtils and emptyIfNull. The class keeps no state beyond its constants, so calls are
 * independent.
 */
package trade.protocol;

import android.text.TextUtils;
import android.util.Base64;

import com.sellalia.common.bean.Hq105Bean;
import com.sellalia.common.bean.Hq39Bean;
import com.sellalia.common.bean.HybjBean;
import com.sellalia.common.bean.KLineBean;
import com.sellalia.common.bean.OptionNotificationQueryBean;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.common.bean.QQDetailBean;
import com.sellalia.common.bean.QuanXiBean;
import com.sellalia.common.bean.RankBean;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TrendBean;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.bean.ZxStockBean;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.statistics.bean.StatisticsBean;
import com.sellalia.utils.DebugLog;
import com.sellalia.zhdc.ui.bean.ZhdcBean;

import java.util.List;

/**
 * Request packet builder.
 *
 * Each method writes its body after the 16-byte header at {@code offset} and hands
 * the body length to the packet codec. Methods that check the buffer size return -1
 * when it is too small.
 */
public class RequestPacker {
    /**
     * Tag that packHybj passes to DebugLog when the bean has no code.
     */
    private static final String TAG = "o";

    /**
     * Command number used with service 145 by packFlagRequest.
     */
    private static final int CMD_FLAG = 45;
    /**
     * Command number used with service 145 by packCodeRequest.
     */
    private static final int CMD_CODE = 46;

    /**
     * Layout: market at 16, code at 17 to 24, style 25, period 26, start date 27 to 30, last date
     * 31 to 34, num 35 to 36, then the second section, then the first section. For example, a
     * secondBodyLen of 3 and a firstBodyLen of 2 give the second body at 38 to 40, its length at
     * 37 and the first length at 41. The first body then sits at 42 to 43, and 44 is passed as the
     * end position.
     */
    public static int packKLine(int mainType, int childType, int flags, KLineBean bean, int secondBodyLen, byte[] secondBody, int firstBodyLen, byte[] firstBody, byte[] buf, int offset) {
        if ((buf.length - offset) < secondBodyLen + 28) return -1;
        buf[offset + 16] = bean.market;
        // getBytes uses the platform default charset. A code shorter than 8 bytes leaves the rest
        // of the slot holding whatever the buffer already had.
        byte[] code = emptyIfNull(bean.code).getBytes();
        ByteUtils.writeBytes(buf, offset + 17, code, 0, Math.min(code.length, 8));
        buf[offset + 25] = bean.style;
        buf[offset + 26] = bean.period;
        ByteUtils.writeInt(buf, offset + 27, bean.startdate);
        ByteUtils.writeInt(buf, offset + 31, bean.lastdate);
        ByteUtils.writeShort(buf, offset + 35, bean.num);
        // The cast keeps only the low 8 bits, so a length of 300 is sent as 44.
        buf[offset + 37] = (byte) secondBodyLen;
        ByteUtils.writeBytes(buf, offset + 38, secondBody, 0, secondBodyLen);
        int cur = 38 + secondBodyLen;
        buf[offset + cur] = (byte) firstBodyLen;
        ByteUtils.writeBytes(buf, offset + ++cur, firstBody, 0, firstBodyLen);
        cur += firstBodyLen;
        return PacketCodec.buildPacket(145, 32, flags, mainType, childType, buf, offset, cur, 0);
    }

    /**
     * The start time is written as a short at 25 to 26, the section length at 27 and the body from
     * 28. The size check equals the end position exactly, 28 + secondBodyLen.
     */
    public static int packTrendRequest(int mainType, int childType, int flags, TrendBean bean, int secondBodyLen, byte[] secondBody, byte[] buf, int offset) {
        if ((buf.length - offset) < secondBodyLen * 1 + 28) return -1;
        buf[offset + 16] = bean.market;
        byte[] code = emptyIfNull(bean.code).getBytes();
        ByteUtils.writeBytes(buf, offset + 17, code, 0, Math.min(code.length, 8));
        // startTime is a boxed value, so a null startTime throws NullPointerException here, after
        // the market and code are already written.
        ByteUtils.writeShort(buf, offset + 25, bean.startTime.shortValue());
        buf[offset + 27] = (byte) secondBodyLen;
        ByteUtils.writeBytes(buf, offset + 28, secondBody, 0, secondBodyLen);
        int cur = 28 + secondBodyLen;
        return PacketCodec.buildPacket(145, 33, flags, mainType, childType, buf, offset, cur, 0);
    }

    /**
     * No size check is made, so the caller must leave at least 32 bytes after offset. The body is
     * the shared statistics header, sent as service 13, command 55.
     */
    public static int packStatisticsUpload(int mainType, int childType, int flags, StatisticsBean bean, byte[] buf, int offset) {
        int cur = writeStatHeader(bean, buf, offset);
        return PacketCodec.buildPacket(13, 55, flags, mainType, childType, buf, offset, cur, 0);
    }

    /**
     * Bytes 37 to 47 are not written by this method. The section length sits at 48 and its body
     * starts at 49, the same place as in packOptionNotification and packHybj.
     */
    public static int packQuanXi(int mainType, int childType, int flags, QuanXiBean bean, int secondBodyLen, byte[] secondBody, byte[] buf, int offset) {
        if ((buf.length - offset) < secondBodyLen * 1 + 49) return -1;
        buf[offset + 16] = bean.market;
        byte[] code = emptyIfNull(bean.code).getBytes();
        ByteUtils.writeBytes(buf, offset + 17, code, 0, Math.min(code.length, 8));
        buf[offset + 25] = bean.type;
        ByteUtils.writeInt(buf, offset + 26, bean.startTime);
        ByteUtils.writeInt(buf, offset + 30, bean.endTime);
        ByteUtils.writeShort(buf, offset + 34, bean.num);
        buf[offset + 36] = bean.isReturnLastDate;
        buf[offset + 48] = (byte) secondBodyLen;
        ByteUtils.writeBytes(buf, offset + 49, secondBody, 0, secondBodyLen);
        int cur = 49 + secondBodyLen;
        return PacketCodec.buildPacket(145, 16, flags, mainType, childType, buf, offset, cur, 0);
    }

    /**
     * Same layout as packTrendRequest, but with requestLen at 25 to 26 and command 14. A null
     * requestLen throws NullPointerException at the shortValue call.
     */
    public static int packQQDetail(int mainType, int childType, int flags, QQDetailBean bean, int secondBodyLen, byte[] secondBody, byte[] buf, int offset) {
        if ((buf.length - offset) < secondBodyLen * 1 + 28) return -1;
        buf[offset + 16] = bean.market;
        byte[] code = emptyIfNull(bean.code).getBytes();
        ByteUtils.writeBytes(buf, offset + 17, code, 0, Math.min(code.length, 8));
        ByteUtils.writeShort(buf, offset + 25, bean.requestLen.shortValue());
        buf[offset + 27] = (byte) secondBodyLen;
        ByteUtils.writeBytes(buf, offset + 28, secondBody, 0, secondBodyLen);
        int cur = 28 + secondBodyLen;
        return PacketCodec.buildPacket(145, 14, flags, mainType, childType, buf, offset, cur, 0);
    }

    /**
     * notificationType goes at 16, the SHA-1 text at 17 to 36, start at 37 to 38 and amount at 39
     * to 40. Bytes 41 to 47 stay as they were.
     */
    public static int packOptionNotification(int mainType, int childType, int flags, OptionNotificationQueryBean bean, int secondBodyLen, byte[] secondBody, byte[] buf, int offset) {
        if ((buf.length - offset) < secondBodyLen * 1 + 49) return -1;
        buf[offset + 16] = bean.notificationType;
        byte[] sha1 = emptyIfNull(bean.notificationTypeSHA1).getBytes();
        // At most 20 bytes are copied. A shorter notificationTypeSHA1 leaves the rest of the
        // 20-byte slot unwritten.
        ByteUtils.writeBytes(buf, offset + 17, sha1, 0, Math.min(sha1.length, 20));
        ByteUtils.writeShort(buf, offset + 37, bean.start);
        ByteUtils.writeShort(buf, offset + 39, bean.amount);
        buf[offset + 48] = (byte) secondBodyLen;
        ByteUtils.writeBytes(buf, offset + 49, secondBody, 0, secondBodyLen);
        int cur = 49 + secondBodyLen;
        return PacketCodec.buildPacket(145, 29, flags, mainType, childType, buf, offset, cur, 0);
    }

    /**
     * The fixed part runs from 16 to 34, bytes 35 to 47 are left untouched, the second section
     * starts at 48 and the first section follows right after it.
     */
    public static int packHybj(int mainType, int childType, int flags, HybjBean bean, int secondBodyLen, byte[] secondBody, int firstBodyLen, byte[] firstBody, byte[] buf, int offset) {
        if ((buf.length - offset) < secondBodyLen * 1 + 49 + 1 + firstBodyLen * 1) return -1;
        buf[offset + 16] = bean.market;
        // An empty or null code skips the write, so bytes 17 to 24 keep their previous contents
        // rather than being cleared.
        if (TextUtils.isEmpty(bean.code)) {
            DebugLog.logInfo(TAG, "requestPackage_28: mHybjBean.code is null");
        } else {
            byte[] code = emptyIfNull(bean.code).getBytes();
            ByteUtils.writeBytes(buf, offset + 17, code, 0, Math.min(code.length, 8));
        }
        buf[offset + 25] = bean.direction;
        buf[offset + 26] = bean.date;
        buf[offset + 27] = bean.xsd;
        buf[offset + 28] = bean.hyd;
        buf[offset + 29] = bean.flag;
        buf[offset + 30] = bean.sortType;
        ByteUtils.writeShort(buf, offset + 31, bean.startPos);
        ByteUtils.writeShort(buf, offset + 33, bean.num);
        buf[offset + 48] = (byte) secondBodyLen;
        ByteUtils.writeBytes(buf, offset + 49, secondBody, 0, secondBodyLen);
        int cur = 49 + secondBodyLen;
        buf[offset + cur] = (byte) firstBodyLen;
        ByteUtils.writeBytes(buf, offset + ++cur, firstBody, 0, firstBodyLen);
        cur += firstBodyLen;
        return PacketCodec.buildPacket(145, 28, flags, mainType, childType, buf, offset, cur, 0);
    }

    /**
     * This layout has no code slot. Market, stock type and sort type take 16 to 18, startPos 19 to
     * 20 and num 21 to 22, with the second length at 23. For example, a secondBodyLen of 4 puts
     * the first length at 28, and with a firstBodyLen of 2 the end position is 31.
     */
    public static int packRank(int mainType, int childType, int flags, RankBean bean, int secondBodyLen, byte[] secondBody, int firstBodyLen, byte[] firstBody, byte[] buf, int offset) {
        if ((buf.length - offset) < secondBodyLen * 1 + 24 + 1 + firstBodyLen * 1) return -1;
        buf[offset + 16] = bean.market;
        buf[offset + 17] = bean.stockType;
        buf[offset + 18] = bean.sortType;
        ByteUtils.writeShort(buf, offset + 19, bean.startPos);
        ByteUtils.writeShort(buf, offset + 21, bean.num);
        buf[offset + 23] = (byte) secondBodyLen;
        ByteUtils.writeBytes(buf, offset + 24, secondBody, 0, secondBodyLen);
        int cur = 24 + secondBodyLen;
        buf[offset + cur] = (byte) firstBodyLen;
        ByteUtils.writeBytes(buf, offset + ++cur, firstBody, 0, firstBodyLen);
        cur += firstBodyLen;
        return PacketCodec.buildPacket(145, 17, flags, mainType, childType, buf, offset, cur, 0);
    }

    /**
     * The code is copied at its full byte length, not cut to 8. Byte 24 = 1 marks this as a
     * subscribe, while packUnsubscribe sends 2 with the same command 145/11.
     */
    public static int packSubscribe(int mainType, int childType, int flags, String code, byte[] buf, int offset) {
        if ((buf.length - offset) < 24) return -1;
        byte[] codeBytes = emptyIfNull(code).getBytes();
        ByteUtils.writeBytes(buf, offset + 16, codeBytes, 0, codeBytes.length);
        ByteUtils.writeByte(buf, offset + 24, (byte) 1);
        // The ten type bytes are fixed here. Their count goes at 25 and they fill 26 to 35, so the
        // end position is always 36.
        byte[] types = {1, 2, 3, 4, 5, 6, 7, 9, 10, 16};
        buf[offset + 25] = (byte) types.length;
        int cur = 26;
        for (byte b : types) {
            buf[offset + cur++] = b;
        }
        return PacketCodec.buildPacket(145, 11, flags, mainType, childType, buf, offset, cur, 0);
    }

    /**
     * Unlike packSubscribe, the caller chooses the types, so the end position is 26 +
     * types.length. A null types array throws NullPointerException.
     */
    public static int packUnsubscribe(int mainType, int childType, int flags, String code, byte[] types, byte[] buf, int offset) {
        if ((buf.length - offset) < 24) return -1;
        byte[] codeBytes = emptyIfNull(code).getBytes();
        ByteUtils.writeBytes(buf, offset + 16, codeBytes, 0, codeBytes.length);
        ByteUtils.writeByte(buf, offset + 24, (byte) 2);
        buf[offset + 25] = (byte) types.length;
        int cur = 26;
        for (byte b : types) {
            buf[offset + cur++] = b;
        }
        return PacketCodec.buildPacket(145, 11, flags, mainType, childType, buf, offset, cur, 0);
    }

    /**
     * Every part is optional. With a null menu, cur stays at 16 and the sections start right after
     * the header. Otherwise the fixed fields fill 16 to 33 and cur jumps to 48.
     */
    public static int packTypeMenu(int mainType, int childType, int flags, TypeTmenu menu, int secondBodyLen, byte[] secondBody, int firstBodyLen, byte[] firstBody, byte[] buf, int offset) {
        if ((buf.length - offset) < secondBodyLen * 1 + 49 + 1 + firstBodyLen * 1) return -1;
        int cur = 16;
        if (menu != null) {
            DebugLog.logInfo(menu.toString());
            buf[offset + 16] = menu.market;
            byte[] code = emptyIfNull(menu.code).getBytes();
            ByteUtils.writeBytes(buf, offset + 17, code, 0, Math.min(code.length, 8));
            buf[offset + 25] = menu.type;
            ByteUtils.writeInt(buf, offset + 26, menu.date);
            ByteUtils.writeShort(buf, offset + 30, menu.startPos);
            ByteUtils.writeShort(buf, offset + 32, menu.num);
            cur = 48;
        }
        // A section is written only when its array is non-null, and its length byte comes first.
        // For example, a menu, a 4-byte secondBody and a null firstBody give length at 48, data at
        // 49 to 52, and 53 as the end.
        if (secondBody != null) {
            buf[offset + cur] = (byte) secondBodyLen;
            ByteUtils.writeBytes(buf, offset + ++cur, secondBody, 0, secondBodyLen);
            cur += secondBodyLen;
        }
        if (firstBody != null) {
            DebugLog.logInfo("[145,27]  有推送字段");
            buf[offset + cur] = (byte) firstBodyLen;
            ByteUtils.writeBytes(buf, offset + ++cur, firstBody, 0, firstBodyLen);
            cur += firstBodyLen;
        }
        return PacketCodec.buildPacket(145, 27, flags, mainType, childType, buf, offset, cur, 0);
    }

    /**
     * Fixed fields: code at 16 to 23, market 24, startPos 25 to 26, num 27 to 28 and type 29.
     * Bytes 30 to 68 are not written, and the length byte sits at 69.
     */
    public static int packStockQuery(int mainType, int childType, int flags, String code, int market, int type, int startPos, int num, String name, int nameLen, byte[] requestData, byte[] buf, int offset) {
        // The check allows for nameLen bytes, and requestData is copied at that length. The
        // name string itself is never written.
        if ((buf.length - offset) < nameLen + 69) return -1;
        byte[] codeBytes = emptyIfNull(code).getBytes();
        ByteUtils.writeBytes(buf, offset + 16, codeBytes, 0, Math.min(codeBytes.length, 8));
        buf[offset + 24] = (byte) market;
        ByteUtils.writeShort(buf, offset + 25, (short) startPos);
        ByteUtils.writeShort(buf, offset + 27, (short) num);
        buf[offset + 29] = (byte) type;
        buf[offset + 69] = (byte) nameLen;
        ByteUtils.writeBytes(buf, offset + 70, requestData, 0, nameLen);
        int cur = 70 + nameLen;
        return PacketCodec.buildPacket(145, 24, flags, mainType, childType, buf, offset, cur, 0);
    }

    /**
     * The count is written as a short at 16 to 17, but the loop walks the whole list, so count
     * only matters for the header value and the size check. Each entry takes 9 bytes. For example,
     * 2 stocks and a 5-byte secondBody give entries at 18 to 35, the length at 36, data at 37 to
     * 41 and an end of 42, which equals the checked 2*9 + 18 + 1 + 5.
     */
    public static int packStockList(int mainType, int childType, int flags, List<StockInfo> stocks, int count, int secondBodyLen, byte[] secondBody, byte[] buf, int offset) {
        if ((buf.length - offset) < count * 9 + 18 + 1 + secondBodyLen * 1) return -1;
        ByteUtils.writeShort(buf, offset + 16, (short) count);
        int cur = 18;
        for (StockInfo s : stocks) {
            buf[offset + cur++] = s.market;
            byte[] code = emptyIfNull(s.zqdm).getBytes();
            ByteUtils.writeBytes(buf, offset + cur, code, 0, Math.min(code.length, 8));
            // cur moves a full 8 bytes whatever the code's real length, so every entry keeps its
            // fixed width.
            cur += 8;
        }
        buf[offset + cur] = (byte) secondBodyLen;
        ByteUtils.writeBytes(buf, offset + ++cur, secondBody, 0, secondBodyLen);
        cur += secondBodyLen;
        return PacketCodec.buildPacket(145, 36, flags, mainType, childType, buf, offset, cur, 0);
    }

    /**
     * Same entry layout as packStockList, but the count is a single byte at 16, byte 17 is not
     * written, and a first section follows the second.
     */
    public static int packZxStockList(int mainType, int childType, int flags, List<ZxStockInfo> stocks, int count, int secondBodyLen, byte[] secondBody, int firstBodyLen, byte[] firstBody, byte[] buf, int offset) {
        if ((buf.length - offset) < count * 9 + 18 + 1 + secondBodyLen * 1) return -1;
        buf[offset + 16] = (byte) count;
        int cur = 18;
        for (ZxStockInfo s : stocks) {
            buf[offset + cur++] = s.market;
            byte[] code = emptyIfNull(s.zqdm).getBytes();
            ByteUtils.writeBytes(buf, offset + cur, code, 0, Math.min(code.length, 8));
            cur += 8;
        }
        buf[offset + cur] = (byte) secondBodyLen;
        ByteUtils.writeBytes(buf, offset + ++cur, secondBody, 0, secondBodyLen);
        cur += secondBodyLen;
        buf[offset + cur] = (byte) firstBodyLen;
        ByteUtils.writeBytes(buf, offset + ++cur, firstBody, 0, firstBodyLen);
        cur += firstBodyLen;
        return PacketCodec.buildPacket(145, 12, flags, mainType, childType, buf, offset, cur, 0);
    }

    /**
     * Market goes at 16, code at 17 to 24, the second length at 25 and its data from 26, followed
     * by the first section. The check equals the end position exactly.
     */
    public static int packCodeBlock(int mainType, int childType, int flags, int market, String code, int secondBodyLen, byte[] secondBody, int firstBodyLen, byte[] firstBody, byte[] buf, int offset) {
        if ((buf.length - offset) < secondBodyLen + 26 + 1 + firstBodyLen) return -1;
        buf[offset + 16] = (byte) market;
        byte[] codeBytes = emptyIfNull(code).getBytes();
        ByteUtils.writeBytes(buf, offset + 17, codeBytes, 0, Math.min(codeBytes.length, 8));
        buf[offset + 25] = (byte) secondBodyLen;
        ByteUtils.writeBytes(buf, offset + 26, secondBody, 0, secondBodyLen);
        int cur = 26 + secondBodyLen;
        buf[offset + cur] = (byte) firstBodyLen;
        ByteUtils.writeBytes(buf, offset + ++cur, firstBody, 0, firstBodyLen);
        cur += firstBodyLen;
        return PacketCodec.buildPacket(145, 10, flags, mainType, childType, buf, offset, cur, 0);
    }

    /**
     * Only bytes 16 and 17 are written, but the end position is always 32, so bytes 18 to 31 go
     * out with whatever the buffer held.
     */
    public static int packSimpleRequest(int mainType, int childType, int flags, int s1, int s2, byte[] buf, int offset) {
        if ((buf.length - offset) < 32) return -1;
        buf[offset + 16] = (byte) s1;
        buf[offset + 17] = (byte) s2;
        return PacketCodec.buildPacket(145, 26, flags, mainType, childType, buf, offset, 32, 0);
    }

    /**
     * The body is built as tagged fields in FieldRecord rather than at fixed positions, using tags
     * 1 to 4 and 6 to 9. It is always written from byte 16 with the header at 0, so this method
     * has no offset.
     */
    public static int packZxStock(int mainType, int childType, int flags, ZxStockBean bean, byte[] buf) {
        FieldRecord fr = new FieldRecord();
        fr.putNumber(1, bean.actionType);
        fr.putText(2, bean.username);
        fr.putDateTime(3, bean.date, bean.time);
        fr.putText(4, bean.codeList);
        fr.putText(6, bean.version);
        fr.putNumber(7, bean.platform);
        fr.putNumber(8, bean.product);
        fr.putText(9, String.valueOf(bean.qsdm_4X));
        // readInto gets the room left after the header. A negative result is returned as is,
        // without building a packet.
        int bodyLen = fr.readInto(buf, 16, buf.length - 16);
        return bodyLen >= 0 ? PacketCodec.buildPacket(145, 53, flags, mainType, childType, buf, 0, bodyLen + 16, 0) : bodyLen;
    }

    /**
     * No size check is made. The caller must leave room for 50 bytes plus 9 per position.
     */
    public static int packZhdc(int mainType, int childType, int flags, ZhdcBean bean, byte[] buf, int offset) {
        buf[offset + 16] = bean.zssc;
        byte[] code = emptyIfNull(bean.zsdm).getBytes();
        ByteUtils.writeBytes(buf, offset + 17, code, 0, Math.min(code.length, 8));
        buf[offset + 25] = bean.kLineCycle;
        // cycleTime is cast to a byte, and byte 27 is not written.
        buf[offset + 26] = (byte) bean.cycleTime;
        buf[offset + 28] = bean.shyTpe;
        buf[offset + 29] = bean.isPush;
        int cur = 30;
        // Bytes 30 to 47 are cleared, so gpQuantity always lands at 48 to 49 and the first
        // position at 50.
        for (int i = 0; i < 18; i++) {
            buf[offset + cur++] = 0;
        }
        ByteUtils.writeShort(buf, offset + cur, bean.gpQuantity);
        cur += 2;
        // Each position moves cur by 9, one step for the market value and eight for the code slot.
        // For example, two positions give an end position of 68.
        for (PositionInfo h : bean.mListPositionInfo) {
            ByteUtils.writeInt(buf, offset + cur, h.tradeMarket);
            cur++;
            byte[] hydm = emptyIfNull(h.hydm).getBytes();
            ByteUtils.writeBytes(buf, offset + cur, hydm, 0, Math.min(hydm.length, 8));
            cur += 8;
        }
        return PacketCodec.buildPacket(145, 71, flags, mainType, childType, buf, offset, cur, 0);
    }

    /**
     * Same body as packStatisticsUpload, sent as command 54 instead of 55.
     */
    public static int packStatisticsQuery(int mainType, int childType, int flags, StatisticsBean bean, byte[] buf, int offset) {
        int count = writeStatHeader(bean, buf, offset);
        return PacketCodec.buildPacket(13, 54, flags, mainType, childType, buf, offset, count, 0);
    }

    public static int packHq105(int mainType, int childType, int flags, Hq105Bean bean, byte[] buf, int offset) {
        // reqFileds is read before the size check, so a null array throws NullPointerException
        // rather than returning -1.
        int fieldsLen = bean.reqFileds.length;
        if ((buf.length - offset) < fieldsLen * 1 + 81) return -1;
        buf[offset + 16] = bean.reqType;
        buf[offset + 17] = bean.market;
        // md5Flag is Base64 text, and flag 0 is Base64.DEFAULT. Up to 16 decoded bytes go at 19 to
        // 34, with byte 18 left untouched. Base64.decode throws IllegalArgumentException on bad
        // input, and nothing catches it here.
        if (!TextUtils.isEmpty(bean.md5Flag)) {
            byte[] md5 = Base64.decode(bean.md5Flag, 0);
            ByteUtils.writeBytes(buf, offset + 19, md5, 0, Math.min(md5.length, 16));
        }
        ByteUtils.writeShort(buf, offset + 35, bean.startPos);
        ByteUtils.writeShort(buf, offset + 37, bean.requestNum);
        // Bytes 39 to 79 are not written. The field count at 80 and the field bytes from 81 set
        // the end position to 81 + fieldsLen.
        buf[offset + 80] = (byte) fieldsLen;
        ByteUtils.writeBytes(buf, offset + 81, bean.reqFileds, 0, fieldsLen);
        return PacketCodec.buildPacket(145, 105, flags, mainType, childType, buf, offset, 81 + fieldsLen, 0);
    }

    /**
     * Shared by packStatisticsUpload and packStatisticsQuery. It performs no size check and always
     * returns 32 as the end position.
     */
    private static int writeStatHeader(StatisticsBean bean, byte[] buf, int offset) {
        // Byte 16 is written as 0 and byte 17 is not written. The underlying code then takes up to
        // 6 bytes at 18 to 23.
        buf[offset + 16] = 0;
        byte[] codeBytes = emptyIfNull(bean.code).getBytes();
        ByteUtils.writeBytes(buf, offset + 18, codeBytes, 0, Math.min(codeBytes.length, 6));
        // The int casts keep month and date to 4 bytes each, at 24 to 27 and 28 to 31.
        ByteUtils.writeInt(buf, offset + 24, (int) bean.month);
        ByteUtils.writeInt(buf, offset + 28, (int) bean.date);
        return 32;
    }

    public static int packHq39(int mainType, int childType, int flags, Hq39Bean bean, byte[] buf, int offset) {
        if ((buf.length - offset) < 48) return -1;
        buf[offset + 16] = bean.market;
        buf[offset + 17] = bean.type;
        // sessionId takes 18 to 19 and startPos 20 to 21.
        ByteUtils.writeShort(buf, offset + 18, bean.sessionId);
        ByteUtils.writeShort(buf, offset + 20, bean.startPos);
        if (!TextUtils.isEmpty(bean.sha1)) {
            byte[] sha1;
            // A decode failure is logged and treated as empty, so bytes 22 to 41 keep their
            // previous contents, just as when sha1 is empty.
            try {
                sha1 = Base64.decode(bean.sha1, 0);
            } catch (Exception e) {
                e.printStackTrace();
                sha1 = new byte[0];
            }
            ByteUtils.writeBytes(buf, offset + 22, sha1, 0, Math.min(sha1.length, 20));
        }
        // Bytes 42 to 47 are cleared, so the end position is always 48, the same size the check
        // demands.
        int cur = 42;
        for (int i = 0; i < 6; i++) {
            buf[offset + cur++] = 0;
        }
        return PacketCodec.buildPacket(145, 39, flags, mainType, childType, buf, offset, cur, 0);
    }

    /**
     * Sent through buildExtendedPacket under service 4, with the command taken from bean.childType
     * instead of a fixed number.
     */
    public static int packApplyRequest(int mainType, int childType, int flags, TrendBean bean, int secondBodyLen, byte[] secondBody, byte[] buf, int offset) {
        if ((buf.length - offset) < secondBodyLen * 1 + 27) return -1;
        ByteUtils.writeShort(buf, offset + 16, bean.applyType);
        // code is not passed through emptyIfNull, so a null code throws NullPointerException. At
        // most 6 bytes are kept, at 18 to 23.
        byte[] codeBytes = bean.code.getBytes();
        ByteUtils.writeBytes(buf, offset + 18, codeBytes, 0, Math.min(codeBytes.length, 6));
        ByteUtils.writeShort(buf, offset + 24, bean.applyOffset);
        buf[offset + 26] = (byte) secondBodyLen;
        ByteUtils.writeBytes(buf, offset + 27, secondBody, 0, secondBodyLen);
        return PacketCodec.buildExtendedPacket(4, bean.childType, flags, mainType, childType, buf, offset, 27 + secondBodyLen, 0);
    }

    public static int packHeartbeat(int mainType, int childType, int flags, byte[] buf, int offset) {
        if ((buf.length - offset) < 18) return -1;
        // The constant 2 at 16 to 17 is the whole body, sent as service 4, command 65 with an end
        // position of 18.
        ByteUtils.writeShort(buf, offset + 16, (short) 2);
        return PacketCodec.buildExtendedPacket(4, 65, flags, mainType, childType, buf, offset, 18, 0);
    }

    /**
     * The caller chooses service and command. s1 goes at 16 to 17 and s2, cut to a short, at 18 to
     * 19.
     */
    public static int packShortRequest(int serviceType, int command, short s1, int mainType, int childType, int flags, int s2, byte[] buf, int offset) {
        if ((buf.length - offset) < 20) return -1;
        ByteUtils.writeShort(buf, offset + 16, s1);
        ByteUtils.writeShort(buf, offset + 18, (short) s2);
        return PacketCodec.buildExtendedPacket(serviceType, command, flags, mainType, childType, buf, offset, 20, 0);
    }

    public static int packFlagRequest(int mainType, int childType, int flags, int value, byte[] buf, int offset) {
        if ((buf.length - offset) < 19) return -1;
        // The body is always 1, the value cut to a byte, then 0, which gives an end position of
        // 19.
        buf[offset + 16] = 1;
        buf[offset + 17] = (byte) value;
        buf[offset + 18] = 0;
        return PacketCodec.buildPacket(145, CMD_FLAG, flags, mainType, childType, buf, offset, 19, 0);
    }

    // code @+16, field @+22, fixed 1 @+23
    public static int packCodeRequest(int mainType, int childType, int flags, String code, int field, byte[] buf, int offset) {
        if ((buf.length - offset) < 24) return -1;
        // code is not guarded against null. The field byte and the constant 1 are written after
        // the code, so they take bytes 22 and 23 even when the code is 7 or 8 bytes long.
        byte[] codeBytes = code.getBytes();
        ByteUtils.writeBytes(buf, offset + 16, codeBytes, 0, Math.min(codeBytes.length, 8));
        buf[offset + 22] = (byte) field;
        buf[offset + 23] = 1;
        return PacketCodec.buildPacket(145, CMD_CODE, flags, mainType, childType, buf, offset, 24, 0);
    }


    // ---- helpers ----
    private static String emptyIfNull(String s) { return TextUtils.isEmpty(s) ? "" : s; }
}
