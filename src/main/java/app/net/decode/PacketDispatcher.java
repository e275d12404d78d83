/*
 * Decodes raw frames arriving on one socket connection of a quote feed and publishes each decoded
 * result to listeners. handlePacket checks the 16-byte frame head through PacketCodec, decrypts
 * the body when the head asks for it, expands it through LzwDecoder when needed, and then either
 * sends it on as text or passes it to dispatch. dispatch picks a handler from the main type and
 * the subtype. Most handlers rebuild multi-packet replies: packet 0 resets an accumulator, each
 * packet appends its parsed items, and the packet whose count equals sequence - 1 triggers
 * delivery and clears the accumulator, so this relies on the packets of one reply arriving in
 * order. The accumulators are either this instance's fields or app-wide lists on QlMobileApp that
 * several handlers share. sendMessage sends every result to LiveEventBus under the account key, to
 * the connection's Handler and to EventBus.
 */
package app.net.decode;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.jeremyliao.liveeventbus.LiveEventBus;
import app.cache.CybPreStatus;
import app.cache.QuoteGroup;
import hq.message.MessageEvent;
import trade.protocol.CryptoUtil;
import trade.protocol.FieldRecord;
import trade.protocol.LzwDecoder;
import trade.protocol.PacketCodec;
import trade.protocol.PacketHeader;
import trade.protocol.RecordSet;
import trade.protocol.QuotePacketParser;
import app.net.ConnectionManager;
import com.sellalia.common.base.MessageParams;
import com.sellalia.statistics.bean.StatisticsBean;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.StringUtils;
import com.sellalia.zhdc.ui.bean.ZhdcSectionBean;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.CacheKey;
import com.sellalia.common.bean.KLineData;
import com.sellalia.common.bean.NoticeInfo;
import com.sellalia.common.bean.QQDetailList;
import com.sellalia.common.bean.QQDetailResponse;
import com.sellalia.common.bean.QuanXiInfor;
import com.sellalia.common.bean.QuanXiList;
import com.sellalia.common.bean.ReLoadBean;
import com.sellalia.common.bean.StockDictResp;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockListData;
import com.sellalia.common.bean.TrendData;
import com.sellalia.common.bean.TrendInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Each instance is bound to one connection slot and one account key, both fixed at construction,
 * and keeps the partial replies for that connection.
 */
public class PacketDispatcher {
    private static final String TAG = "b";
    /**
     * Used both to look up the connection whose Handler receives each Message and as the channel
     * stamped on every MessageEvent.
     */
    private final int slotId; //第几个socket
    /**
     * Groups being assembled. Subtype 39 keys them by the group id it parses, and subtype 66 of
     * main type 4 uses the fixed key 2 in this same map.
     */
    private HashMap<Integer, QuoteGroup> pagesByKey = new HashMap<>();
    /**
     * Partial minute-line data for main type 4 subtypes 48 and 104, one entry per stock, matched
     * by market and zqdm.
     */
    private HashMap<StockInfo, TrendData> trendCache = new HashMap<>();
    /**
     * This is null between replies. accumulatePayload creates it lazily and drops it after the
     * last packet, so the next reply starts with a new RecordSet.
     */
    private RecordSet mdbfDecoder;// 多包合并
    /**
     * Partial dictionaries keyed by market, shared by subtypes 5 and 105 of main type 145.
     */
    private SparseArray<StockDictResp> dictByMarket = new SparseArray<>();
    /**
     * Holds the flags of the last group parsed in handleReloadCount. While it is non-zero, a
     * packet 0 does not start a new group, and it returns to 0 after delivery.
     */
    private short reloadCount;
    /**
     * Statuses gathered by handlePriceTable. It is null outside a reply and is created only on
     * packet 0 while reloadTotal is 0.
     */
    private CybPreStatus pendingList;
    /**
     * Holds the version of the last status list parsed. It works like reloadCount, as a guard on
     * starting a new pendingList.
     */
    private short reloadTotal;
    /**
     * Accumulates subtype 14 details. It is cleared only after the last packet is delivered, not
     * on packet 0.
     */
    private List<QQDetailResponse> qqDetails = new ArrayList<>();
    /**
     * Accumulates subtype 16 rights entries, and it follows the same rule of being cleared only
     * after delivery.
     */
    private List<QuanXiInfor> quanXiInfos = new ArrayList<>();
    /**
     * Partial stock lists for subtypes 27 and 37, keyed by zqdm, market and hydate through
     * cacheStockList.
     */
    private HashMap<CacheKey, StockListData> stockListCache = new HashMap<>();
    /**
     * Accumulator for subtype 17. It is cleared on packet 0 and again after delivery.
     */
    public List<StockInfo> pendingStocks = new ArrayList<>();
    /**
     * Accumulator for subtype 71. It is null outside a reply.
     */
    public List<ZhdcSectionBean> pendingItems;
    /**
     * Reader for subtype 53 bodies. It is cleared on packet 0 and loaded with every packet before
     * the fields are read.
     */
    private FieldRecord bodyReader = new FieldRecord();
    /**
     * One decoder for the lifetime of this instance, used whenever header.version is 1.
     */
    private final LzwDecoder inflater = new LzwDecoder();
    /**
     * Selects the LiveEventBus channel that every MessageEvent is posted to.
     */
    private String accountKey;

    public PacketDispatcher(int slot, String account) {
        accountKey = account;
        slotId = slot;
    }

    /**
     * Rebuilds a subtype 5 dictionary reply per market, and delivers it through sendMessage once
     * the last packet arrives.
     */
    private void handleStockDict(byte[] body, int len, PacketHeader header) {
        StockDictResp dict = QuotePacketParser.parseDictResp(body, len);
        DebugLog.logInfo(TAG, "decode_145_5  resp.market=" + dict.market + ",head.PackageNo=" + header.count +
                ",head.PackageNum=" + header.sequence);
        DebugLog.logInfo(TAG, "decode_145_5  resp.market=" + dict.market + ",head.PackageNo=" + header.count +
                ",head.PackageNum=" + header.sequence);
        // Packet 0 replaces any earlier entry for this market, which throws away leftovers from an
        // incomplete reply.
        if (header.count == 0) {
            dictByMarket.put(dict.market, new StockDictResp());
        }
        int size = dictByMarket.size();
        // SparseArray keys are unique, so at most one entry matches. A non-zero packet for a
        // market that has no entry matches nothing, and its items are dropped.
        for (int i = 0; i < size; i++) {
            int key = dictByMarket.keyAt(i);
            if (key == dict.market) {
                StockDictResp cached = dictByMarket.get(key);
                cached.mDictList.addAll(dict.mDictList);
                // The market and md5Flag come from the last packet only. The entry stays in
                // dictByMarket after delivery until the next packet 0 for that market replaces it.
                if (header.count == header.sequence - 1) {
                    cached.market = dict.market;
                    cached.md5Flag = dict.md5Flag;
                    sendMessage(cached, header);
                    stockListCache.remove(key);
                }
            }
        }
    }

    /**
     * Handles subtype 53, the reply to uploading the self-selected list. It loads all packets into
     * bodyReader and reads the reply only when the last one is in.
     */
    private void handleSelfSelectUpload(byte[] body, int len, PacketHeader head) {
        // Packet 0 clears the reader, so data from an earlier reply is not read together with the
        // new one.
        if (head.count == 0) {
            bodyReader.clear();
            bodyReader.setBytes(body, len);
        } else {
            bodyReader.setBytes(body, len);
        }
        // This is the same last-packet test the other handlers use, written as count + 1 ==
        // sequence. For example, sequence 2 means the fields are read on packet 1.
        if (head.count + 1 == head.sequence) {
            // Fields 1, 2, 5, 3 and 4 are read in this order once everything is loaded. Only
            // updateFlag is sent on, and the other values go only to the log.
            int actionType = bodyReader.getNumber(1);
            String user = bodyReader.getText(2);
            int updateFlag = bodyReader.getNumber(5);
            int date = bodyReader.getDate(3);
            int time = bodyReader.getTailNumber(3);
            String codeList = bodyReader.getText(4);
            sendMessage(updateFlag, head);
            DebugLog.logInfo(TAG, "上传自选股[145,53]返回--->actionType = "
                    + actionType
                    + ", user = "
                    + user
                    + ", date = "
                    + date
                    + " "
                    + time
                    + ", nUpdateFlag = "
                    + updateFlag
                    + ", codelist = "
                    + codeList);
        }
    }

    /**
     * Routes a decoded body by main type (header.code), then subtype (header.size). Subtypes with
     * no case fall through to accumulatePayload under 4 and 145 and for unlisted main types, but
     * are dropped under 13. Subtype 31 of main type 145 is deliberately ignored.
     */
    private void dispatch(byte[] body, int len, PacketHeader header) {
        switch (header.code) {
            case 4:
                switch (header.size) {
                    case 48:
                        handleTrendBlocks(body, len, header);
                        break;
                    case 66:
                        handleReloadCount(body, len, header);
                        break;
                    case 65:
                        handleSimple(body, len, header);
                        break;
                    case 81:
                        handlePriceTable(body, len, header);
                        break;
                    case 104:
                        handleTrendBlocks(body, len, header);
                        break;
                    default:
                        // 主类型 4 中没有专门处理的子类型交给多包累计
                        accumulatePayload(body, len, header);
                }
                break;
            case 13:
                switch (header.size) {
                    case 54:
                        handleStatistics(body, len, header);
                        break;
                    case 55:
                        dispatchPayload(body, len, header);
                        break;
                }
                break;
            case 145:
                switch (header.size) {
                    case 5:
                        handleStockDict(body, len, header);
                        break;
                    case 12:
                        handleSelfStocks(body, len, header);
                        break;
                    case 16:
                        handleQuanXi(body, len, header);
                        break;
                    case 17:
                        handleWatchlist(body, len, header);
                        break;
                    case 33:
                        handleTrend(body, len, header);
                        break;
                    case 32:
                        handleKLine(body, len, header);
                        break;
                    case 27:
                        handleAlert(body, len, header);
                        break;
                    case 26:
                        handleRequest26(body, len, header);
                        break;
                    case 28:
                        handleContractReport(body, len, header);
                        break;
                    case 105:
                        handleDictPaged(body, len, header);
                        break;
                    case 29:
                        handleNotice(body, len, header);
                        break;
                    case 36:
                        handleStockList(body, len, header);
                        break;
                    case 37:
                        handleStockListBatch(body, len, header);
                        break;
                    case 39:
                        handleCacheGroup(body, len, header);
                        break;
                    case 45:
                        handleTimedPayload(body, len, header);
                        break;
                    case 53:
                        handleSelfSelectUpload(body, len, header);
                        break;
                    case 46:
                        dispatchPackedCodes(body, len, header);
                        break;
                    case 71:
                        handleCollected(body, len, header);
                        break;
                    case 14:
                        handleQQDetails(body, len, header);
                        break;
                    case 10:
                        handleStockInfo(body, header, len);
                        break;
                    case 11:
                        handleStockPages(body, len, header);
                        break;
                    case 110:
                        forwardAccumulate(body, len, header);
                        break;
                    case 112:
                        forwardDefault(body, len, header);
                        break;
                    case 31:
                        break;
                    case 111:
                        handleMessageText(body, len, header);
                        break;
                    default:
                        accumulatePayload(body, len, header);
                }
                break;
            // Main type 144 is routed to the same accumulator as unknown main types.
            case 144:
                accumulatePayload(body, len, header);
                break;
            default:
                accumulatePayload(body, len, header);
        }
    }

    /**
     * 功能:累计收到的数据,把分包的数据合成一包数据以方便前台统一调用。
     */
    private void accumulatePayload(byte[] body, int len, PacketHeader header) {
        // Under every main type and subtype routed here, the reply becomes one RecordSet. Packet 0
        // parses and later packets append, so one reply of this kind can be in progress at a time.
        DebugLog.logInfo(TAG, "ChildType =" + header.size + " MainType=" + header.code);
        try {
            // A non-zero packet that arrives while the field is null still gets a fresh RecordSet,
            // and its bytes are appended to that.
            if (mdbfDecoder == null) {
                mdbfDecoder = new RecordSet();
            }
            DebugLog.logInfo(TAG, "[" + header.code + "," + header.size + "]PackageNum:" + header.sequence + " PackageNo:" + header.count + "  PackageSize:" + header.timestamp);
            if (header.count == 0) {
                mdbfDecoder.parse(body, 0, len);
            } else {
                mdbfDecoder.append(body, 0, len);
            }
            // On the last packet the whole RecordSet is sent and the reference is dropped. For
            // example, with sequence 3, packets 0 and 1 only accumulate and packet 2 delivers.
            if (header.count == header.sequence - 1) {
                sendMessage(mdbfDecoder, header);
                mdbfDecoder = null;
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, "reponse_MDBF--->" + e.toString());
        }
    }

    private void dispatchPayload(byte[] body, int len, PacketHeader header) {
        // Main type 13, subtype 55 is a single-packet reply: the statistics list is parsed and
        // sent at once.
        sendMessage(QuotePacketParser.parseStatisticsList(body, len), header);
    }

    private void handleStockPages(byte[] body, int len, PacketHeader header) {
        // Appends to the app-wide QlMobileApp.mStockInfos list without clearing it on packet 0.
        // Subtypes 12, 28 and 36 use the same list and do clear it on packet 0.
        QlMobileApp mQlMobileApp = QlMobileApp.getInstance();
        List<StockInfo> stockCodes = QuotePacketParser.parseStockCodes(body, len);
        mQlMobileApp.mStockInfos.addAll(stockCodes);
        DebugLog.logInfo(TAG, "多包 PackageNo：" + header.count + "PackageNum:" + header.sequence);
        if (header.count == header.sequence - 1) {
            StockListData stockListData = new StockListData();
            // The items are copied into a new StockListData before the shared list is cleared, so
            // clearing it does not empty the payload that was sent.
            stockListData.mStockInfos.addAll(mQlMobileApp.mStockInfos);
            sendMessage(stockListData, header);
            DebugLog.logInfo(TAG, "[145,11]num：" + stockListData.mStockInfos.size());
            mQlMobileApp.mStockInfos.clear();
        }
    }

    private void forwardAccumulate(byte[] body, int len, PacketHeader header) {
        // Subtype 110 of main type 145 is handled exactly like an unlisted subtype.
        accumulatePayload(body, len, header);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void handleMessageText(byte[] body, int len, PacketHeader header) {
        // The whole body is decoded as UTF-8 and stored under "MESSAGE" in spUtils. The same bytes
        // are then parsed as a RecordSet and sent, with no multi-packet accumulation.
        String message = EncodingUtils.getString(body, 0, len, "UTF-8");
        QlMobileApp.getInstance().spUtils.putString("MESSAGE", message);
        RecordSet reader = new RecordSet();
        reader.parse(body, 0, len);
        sendMessage(reader, header);
    }

    private void forwardDefault(byte[] body, int len, PacketHeader header) {
        // Subtype 112 of main type 145 is also handled exactly like an unlisted subtype.
        accumulatePayload(body, len, header);
    }

    private void handleSelfStocks(byte[] body, int len, PacketHeader header) {
        QlMobileApp mQlMobileApp = QlMobileApp.getInstance();
        // Uses the app-wide list shared with subtypes 11, 28 and 36. Packet 0 clears it here so
        // that earlier leftovers are not mixed into this reply.
        if (header.count == 0) {
            mQlMobileApp.mStockInfos.clear();
        }
        List<StockInfo> stockList = QuotePacketParser.parseStockList(body, len);
        mQlMobileApp.mStockInfos.addAll(stockList);
        DebugLog.logInfo(TAG, "多包 PackageNo：" + header.count + "PackageNum:" + header.sequence);
        // On the last packet a snapshot of the list is sent, and then the shared list is cleared.
        if (header.count == header.sequence - 1) {
            StockListData stockListData = new StockListData();
            stockListData.mStockInfos.addAll(mQlMobileApp.mStockInfos);
            sendMessage(stockListData, header);
            DebugLog.logInfo(TAG, "自选num：" + stockListData.mStockInfos.size());
            mQlMobileApp.mStockInfos.clear();
        }
    }

    private void handleWatchlist(byte[] body, int len, PacketHeader header) {
        // Works like handleSelfStocks, but on this instance's pendingStocks list, and it stamps
        // the page id from header.status on the result.
        if (header.count == 0) {
            pendingStocks.clear();
        }
        List<StockInfo> shortStockList = QuotePacketParser.parseShortStockList(body, len);
        pendingStocks.addAll(shortStockList);
        DebugLog.logInfo(TAG, "多包 PackageNo：" + header.count + "PackageNum:" + header.sequence);
        if (header.count == header.sequence - 1) {
            StockListData stockListData = new StockListData();
            stockListData.pageID = header.status;
            stockListData.mStockInfos.addAll(pendingStocks);
            sendMessage(stockListData, header);
            DebugLog.logInfo(TAG, "自选num：" + stockListData.mStockInfos.size());
            pendingStocks.clear();
        }
    }

    private void handleKLine(byte[] body, int len, PacketHeader header) {
        QlMobileApp mQlMobileApp = QlMobileApp.getInstance();
        KLineData kLineData = QuotePacketParser.parseKLine(body, len);
        // K-line items pile up in the app-wide mKLineInfo, which is cleared only after delivery.
        // The start and newest times are overwritten on every packet, so the last packet's values
        // win.
        mQlMobileApp.mKLineInfo.addAll(kLineData.mKLineInfos);
        mQlMobileApp.kLineData.startTime = kLineData.startTime;//记录起始时间
        mQlMobileApp.kLineData.newTime = kLineData.newTime;//记录最新K线时间
        // The result is built as a new KLineData from the accumulated items, so clearing
        // mKLineInfo afterwards does not empty it.
        if (header.count == header.sequence - 1) {
            kLineData = new KLineData();
            kLineData.pagerId = header.status;
            kLineData.mKLineInfos.addAll(mQlMobileApp.mKLineInfo);
            kLineData.newTime = mQlMobileApp.kLineData.newTime;
            kLineData.startTime = mQlMobileApp.kLineData.startTime;
            sendMessage(kLineData, header);
            mQlMobileApp.mKLineInfo.clear();
        }
    }

    private void handleTrend(byte[] body, int len, PacketHeader header) {
        QlMobileApp mQlMobileApp = QlMobileApp.getInstance();
        // Trend items collect in the app-wide mTrendInfos list, which is cleared only after the
        // last packet, not on packet 0.
        List<TrendInfo> trendInfoList = QuotePacketParser.parseTrendList(body, len);
        mQlMobileApp.mTrendInfos.addAll(trendInfoList);
        if (header.count == header.sequence - 1) {
            TrendData trendData = new TrendData();
            trendData.mTrendInfos.addAll(mQlMobileApp.mTrendInfos);
            trendData.pageId = header.status;
            sendMessage(trendData, header);
            mQlMobileApp.mTrendInfos.clear();
        }
    }

    private void handleStockList(byte[] body, int len, PacketHeader header) {
        DebugLog.logInfo(TAG, "36+pageID=" + header.status);
        QlMobileApp mQlMobileApp = QlMobileApp.getInstance();
        if (header.count == 0) {
            mQlMobileApp.mStockInfos.clear();
        }
        // The page id from header.status is passed to the parser as well as being carried in the
        // header of the sent message.
        List<StockInfo> pageStocks = QuotePacketParser.parseStockInfoPage(body, len, header.status);
        mQlMobileApp.mStockInfos.addAll(pageStocks);
        DebugLog.logInfo(TAG, "多包 PackageNo：" + header.count + "PackageNum:" + header.sequence);
        if (header.count == header.sequence - 1) {
            List<StockInfo> stockInfos = new ArrayList<StockInfo>();
            stockInfos.addAll(mQlMobileApp.mStockInfos);
            sendMessage(stockInfos, header);
            DebugLog.logInfo(TAG, "[145,36]--->num：" + stockInfos.size());
            mQlMobileApp.mStockInfos.clear();
        }
    }

    private void handleCollected(byte[] body, int len, PacketHeader header) {
        // The list is created lazily on the first packet of a reply and set back to null after
        // delivery.
        if (pendingItems == null) {
            pendingItems = new ArrayList<ZhdcSectionBean>();
        }
        List<ZhdcSectionBean> stockInfos = QuotePacketParser.parseZhdcList(body, len);
        pendingItems.addAll(stockInfos);
        if (header.count == header.sequence - 1) {
            // The parsed list of the last packet is reused as the payload: it is cleared and
            // refilled with every accumulated item, so the sent list holds the whole reply.
            stockInfos.clear();
            stockInfos.addAll(pendingItems);
            sendMessage(stockInfos, header);
            pendingItems.clear();
            pendingItems = null;
        }
    }

    private void handleTrendBlocks(byte[] body, int len, PacketHeader header) {
        // The body must be longer than 10 bytes, and the part after those 10 bytes must be a whole
        // number of 20-byte blocks. For example, len 50 gives 40 % 20 = 0 and is parsed, while len
        // 45 gives 35 % 20 = 15, and a null payload is sent instead.
        int fragmentLen = (len - 10) % 20;
        if ((len - 10) > 0 && fragmentLen == 0) {
            TrendData minuteLineBodyList = QuotePacketParser.parseTrendData(body, len);
            // Packet 0 registers an empty TrendData under a new StockInfo that holds only market
            // and zqdm.
            if (header.count == 0) {
                StockInfo stockInfo = new StockInfo();
                stockInfo.zqdm = minuteLineBodyList.zqdm;
                stockInfo.market = minuteLineBodyList.market;
                trendCache.put(stockInfo, new TrendData());
            }
            // Entries are found by comparing market and zqdm field by field while scanning the
            // map.
            for (Map.Entry<StockInfo, TrendData> entry : trendCache.entrySet()) {
                StockInfo stockInfo = entry.getKey();
                TrendData minuteLineBodys = entry.getValue();
                if (minuteLineBodyList.market == stockInfo.market && TextUtils.equals(stockInfo.zqdm, minuteLineBodyList.zqdm)) {
                    minuteLineBodys.mTrendInfos.addAll(minuteLineBodyList.mTrendInfos);
                    if (header.count == header.sequence - 1) {
                        TrendData completeTrend = new TrendData();
                        completeTrend.pageId = header.status;
                        completeTrend.market = minuteLineBodyList.market;
                        completeTrend.zqdm = minuteLineBodyList.zqdm;
                        completeTrend.mTrendInfos.addAll(minuteLineBodys.mTrendInfos);
                        sendMessage(completeTrend, header);
                        trendCache.remove(stockInfo);
                        // The scan stops right after the removal, because going on iterating a
                        // HashMap after remove() throws ConcurrentModificationException.
                        break;
                    }
                }
            }
        } else {
            sendMessage(null, header);
        }
    }

    private void handleSimple(byte[] body, int len, PacketHeader header) {
        sendMessage(QuotePacketParser.parseSha1(body, len), header);
    }

    /**
     * Three cases are handled. When sequence is 1, the packet is parsed and sent at once. When
     * count equals sequence, a ReLoadBean is sent with the size of the cached group. Any other
     * packet is accumulated under key 2 of pagesByKey. When len is 0 or less, a null payload is
     * sent.
     */
    private void handleReloadCount(byte[] body, int len, PacketHeader header) {
        DebugLog.logInfo(TAG, "decode_04_66>>>head.PackageNo:" + header.count + ",head.PackageNum:" + header.sequence + ",datasize:" + len);
        if (len > 0) {
            if (header.sequence == 1) {
                QuoteGroup group = QuotePacketParser.parseHqList(body, len);
                sendMessage(group, header);
            } else if (header.count == header.sequence) { //全部包发送完毕
                if (pagesByKey.get(2) != null) {
                    int mapSize = pagesByKey.get(2).items.size();
                    ReLoadBean bean = new ReLoadBean(mapSize);
                    sendMessage(bean, header);
                }
            } else {
                // A new group starts only on packet 0 while no earlier reply has left reloadCount
                // non-zero.
                if (header.count == 0 && reloadCount == 0) {
                    pagesByKey.put(2, new QuoteGroup());
                }
                QuoteGroup group = QuotePacketParser.parseHqList(body, len);
                reloadCount = group.flags;
                for (Map.Entry<Integer, QuoteGroup> entry : pagesByKey.entrySet()) {
                    Integer key = entry.getKey();
                    if (2 == key) {
                        QuoteGroup cached = entry.getValue();
                        cached.items.addAll(group.items);
                        // On the last packet, for example packet 2 of sequence 3, a copy of the
                        // group is sent, then key 2 is removed and reloadCount is reset, so the
                        // next packet 0 starts fresh.
                        if (header.count == header.sequence - 1) {
                            QuoteGroup screen = new QuoteGroup();
                            screen.items.addAll(cached.items);
                            sendMessage(screen, header);
                            pagesByKey.remove(2);
                            reloadCount = 0;
                        }
                        // Only key 2 is of interest, so the loop stops at the first match. This
                        // also keeps the loop from iterating on after a removal.
                        break;
                    }
                }
            }
        } else {
            sendMessage(null, header);
        }
    }

    /**
     * Uses the same three cases as handleReloadCount, with CybPreStatus lists kept in pendingList
     * and reloadTotal acting as the guard.
     */
    private void handlePriceTable(byte[] body, int len, PacketHeader header) {
        DebugLog.logInfo(TAG, "decode_04_81>>>head.PackageNo:" + header.count + ",head.PackageNum:" + header.sequence);
        if (header.sequence == 1) {
            CybPreStatus hqStatuLists = QuotePacketParser.parseStatusList(body, len);
            sendMessage(hqStatuLists, header);
            return;
        }
        if (header.count == header.sequence) { //全部包发送完毕，且缓存数据还存在
            if (pendingList != null) {
                int mapSize = pendingList.items.size();
                ReLoadBean bean = new ReLoadBean(mapSize);
                sendMessage(bean, header);
            }
            return;
        }
        // pendingList is created only here, on packet 0 while reloadTotal is 0. Later packets add
        // to whatever list was created then.
        if (header.count == 0 && reloadTotal == 0) {
            pendingList = new CybPreStatus();
        }
        CybPreStatus hqStatuLists = QuotePacketParser.parseStatusList(body, len);
        reloadTotal = hqStatuLists.version;
        pendingList.items.addAll(hqStatuLists.items);
        if (header.count == header.sequence - 1) {
            CybPreStatus cybStatu = new CybPreStatus();
            cybStatu.items.addAll(pendingList.items);
            sendMessage(cybStatu, header);
            pendingList = null;
            reloadTotal = 0;
        }
    }

    /**
     * Subtype 105 paged dictionary. It accumulates per market like handleStockDict, and it also
     * counts the packets it received and the total size.
     */
    private void handleDictPaged(byte[] body, int len, PacketHeader header) {
        StockDictResp dict = QuotePacketParser.parseDictRespAlt(body, len);
        DebugLog.logDebug(TAG, "decode_145_105  resp.market=" + dict.market + ",head.PackageNo=" + header.count +
                ",head.PackageNum=" + header.sequence + ",resp.size=" + dict.mDictList.size());
        if (header.count == 0) {
            dictByMarket.put(dict.market, new StockDictResp());
        }
        int size = dictByMarket.size();
        for (int i = 0; i < size; i++) {
            int key = dictByMarket.keyAt(i);
            if (key == dict.market) {
                StockDictResp cached = dictByMarket.get(key);
                cached.mDictList.addAll(dict.mDictList);
                // Counts each packet merged into this market's entry, starting from the new entry
                // made on packet 0.
                cached.pageCount++;
                if (header.count == header.sequence - 1) {
                    cached.market = dict.market;
                    cached.md5Flag = dict.md5Flag;
                    cached.totalNum = dict.totalNum;
                    // losePage is true when fewer packets were merged than the header announced.
                    // For example, a reply of 4 whose packet 2 never came merges packets 0, 1 and
                    // 3, so the count falls short of 4.
                    cached.losePage = cached.pageCount != header.sequence;
                    // Posted only through EventBus, not through sendMessage.
                    postResult(cached, header);
                    stockListCache.remove(key);
                }
            }
        }
    }

    /**
     * Details collect in qqDetails across packets, and the page id of the last packet goes onto
     * the delivered QQDetailList.
     */
    private void handleQQDetails(byte[] body, int len, PacketHeader header) {
        List<QQDetailResponse> details = QuotePacketParser.parseDetailList(body, len);
        qqDetails.addAll(details);
        DebugLog.logInfo(TAG, "多包 PackageNo：" + header.count + "PackageNum:" + header.sequence);
        if (header.count == header.sequence - 1) {

            QQDetailList detailList = new QQDetailList();
            detailList.qqDetails.addAll(qqDetails);
            detailList.pagerId = header.status;
            sendMessage(detailList, header);
            qqDetails.clear();
        }
    }

    private void dispatchPackedCodes(byte[] body, int len, PacketHeader header) {
        // Subtype 46 is a single-packet reply that is parsed and sent at once.
        sendMessage(QuotePacketParser.parseTradeStatus(body, len), header);
    }

    private void handleQuanXi(byte[] body, int len, PacketHeader header) {
        // Rights entries accumulate like handleQQDetails, using quanXiInfos, and the last packet's
        // page id goes onto the delivered list.
        List<QuanXiInfor> rights = QuotePacketParser.parseRightsList(body, len);
        quanXiInfos.addAll(rights);
        DebugLog.logInfo(TAG, "多包 PackageNo：" + header.count + "PackageNum:" + header.sequence);
        if (header.count == header.sequence - 1) {

            QuanXiList quanxiInfos = new QuanXiList();
            quanxiInfos.qxDetails.addAll(quanXiInfos);
            quanxiInfos.pageId = header.status;
            sendMessage(quanxiInfos, header);
            quanXiInfos.clear();
        }
    }

    private void handleRequest26(byte[] body, int len, PacketHeader header) {
        // The page id from header.status is passed to the parser, so the menu list it builds is
        // tied to the requesting page.
        sendMessage(QuotePacketParser.parseMenuList(body, len, header.status), header);
        DebugLog.logInfo(TAG, "26+pageID=" + header.status + " 请求了36");
    }

    private void handleAlert(byte[] body, int len, PacketHeader header) {
        // Subtype 27 is reassembled per stock and date through cacheStockList.
        StockListData data = QuotePacketParser.parseStockListData(body, len);
        cacheStockList(header, data);
    }

    private void handleContractReport(byte[] body, int len, PacketHeader header) {
        QlMobileApp mQlMobileApp = QlMobileApp.getInstance();
        // Uses the app-wide list shared with subtypes 11, 12 and 36, and clears it on packet 0.
        if (header.count == 0) {
            mQlMobileApp.mStockInfos.clear();
        }
        List<StockInfo> stockInfoList = QuotePacketParser.parseStockInfoList(body, len);
        mQlMobileApp.mStockInfos.addAll(stockInfoList);
        DebugLog.logInfo(TAG, "多包 PackageNo：" + header.count + "PackageNum:" + header.sequence);
        if (header.count == header.sequence - 1) {
            StockListData stockListData = new StockListData();
            stockListData.mStockInfos.addAll(mQlMobileApp.mStockInfos);
            sendMessage(stockListData, header);
            DebugLog.logInfo(TAG, "合约报表num：" + stockListData.mStockInfos.size());
            mQlMobileApp.mStockInfos.clear();
        }
    }

    /**
     * 公告数据
     */
    private void handleNotice(byte[] body, int len, PacketHeader header) {
        // Each packet is parsed, but only the last packet's NoticeInfo is sent. For example, with
        // sequence 3, packets 0 and 1 are parsed and then discarded.
        NoticeInfo noticeInfo = QuotePacketParser.parseNotice(body, len);
        noticeInfo.pageId = header.status;
        DebugLog.logInfo(TAG, "多包 PackageNo：" + header.count + "PackageNum:" + header.sequence);
        if (header.count == header.sequence - 1) {
            sendMessage(noticeInfo, header);
        }
    }

    private void handleStockListBatch(byte[] body, int len, PacketHeader header) {
        // Subtype 37 is parsed with its own parser but reassembled the same way as subtype 27.
        StockListData data = QuotePacketParser.parseStockListData37(body, len);
        cacheStockList(header, data);
    }

    private void handleCacheGroup(byte[] body, int len, PacketHeader header) {
        // The group id parsed from the body, group.count, is the key in pagesByKey. Replies for
        // different groups can therefore be in progress at the same time.
        QuoteGroup group = QuotePacketParser.parseHqListBlock(body, len);
        if (header.count == 0) {
            // Packet 0 replaces any earlier partial group that has the same id.
            pagesByKey.put(group.count, new QuoteGroup());
        }
        for (Map.Entry<Integer, QuoteGroup> entry : pagesByKey.entrySet()) {
            Integer key = entry.getKey();
            if (group.count == key) {
                QuoteGroup cached = entry.getValue();
                cached.items.addAll(group.items);
                if (header.count == header.sequence - 1) {
                    QuoteGroup screen = new QuoteGroup();
                    screen.count = group.count;
                    screen.name = group.name;
                    screen.items.addAll(cached.items);
                    sendMessage(screen, header);
                    pagesByKey.remove(group.count);
                    // The scan stops after the removal, which avoids a
                    // ConcurrentModificationException from going on iterating the HashMap.
                    break;
                }
            }
        }
    }

    private void handleTimedPayload(byte[] body, int len, PacketHeader header) {
        // Single-packet reply. The parser is told whether the header priority is 2.
        sendMessage(QuotePacketParser.parseHq45(body, len, header.priority == 2), header);
    }

    /**
     * 功能：数据包处理的入口函数
     *
     * @param orgBuf 原始数据
     */
    public void handlePacket(byte[] orgBuf) {
        // 16 为帧头长度
        if (orgBuf == null || orgBuf.length < 16) {
            DebugLog.logError(TAG, "size < MC_FrameHead_LEN!");
            return;
        }

        // The header is filled in by PacketCodec.checkData from the first bytes of the frame.
        PacketHeader header = new PacketHeader();
        int ret = PacketCodec.checkData(orgBuf, orgBuf.length, header);
        // A result of 0 returns without logging. Only negative results are logged as errors.
        if (ret <= 0) {
            if (ret < 0)
                DebugLog.logError(TAG, "CheckData Error!!! " + ret);
            return;
        }
        // header.timestamp holds the body length, and it must fit after the 16-byte head. For
        // example, a 116-byte frame allows len from 0 up to 100.
        int len = header.timestamp;
        if (len < 0 || len > orgBuf.length - 16) {
            DebugLog.logError(TAG, "PackageSize Error!!! " + len);
            return;
        }

        DebugLog.logDebug(TAG, "MainType: " + header.code + " ChildType: " + header.size + "  ErrorFlag:" + header.flagB + "  ErrorCode" + header.length + ";head.PageID=" + header.status);

        int bodyLen;
        // flagA 1 means the body is decrypted in place into orgBuf at offset 16, and bodyLen
        // becomes the decrypted length. Any other non-zero flagA drops the frame.
        if (header.flagA == 1) {
            bodyLen = CryptoUtil.decrypt(orgBuf, 16, len, orgBuf, 16, len, CryptoUtil.key);
            if (bodyLen < 0) {
                DebugLog.logError(TAG, "Decrypt Error!!! " + bodyLen);
                return;
            }
        } else if (header.flagA != 0) {
            DebugLog.logError(TAG, "head.crypt not support...");
            return;
        } else {
            bodyLen = len;
        }

        // The output buffer is at least 9100 bytes. For example, len 200 gives 9100 bytes, while
        // len 12000 gives a buffer of 12000.
        byte[] xmlBuff = new byte[Math.max(9100, len)];
        // version 1 copies the body into a buffer with 100 spare bytes and expands it into
        // xmlBuff, with 9000 passed as the limit. bodyLen is then replaced by the expanded length,
        // and 0 or less drops the frame.
        if (header.version == 1) {
            byte[] buf1 = new byte[len + 100];
            System.arraycopy(orgBuf, 16, buf1, 0, len);
            bodyLen = inflater.decode(buf1, len, xmlBuff, 9000);
            if (bodyLen <= 0) {
                DebugLog.logError(TAG, "ExpandBuf Error!!!");
                return;
            }
        } else if (header.version != 0) {
            DebugLog.logError(TAG, "head.zip not support...");
            return;
        } else {
            // version 0 copies len raw bytes, while bodyLen keeps the value set above, which is
            // the decrypted length or len.
            System.arraycopy(orgBuf, 16, xmlBuff, 0, len);
        }

        // flagB == 1 marks a text reply. It is read as a string of bodyLen bytes and sent with
        // what = 102 instead of going through dispatch. bodyLen is the post-expansion length.
        if (header.flagB == 1) {
            String strXml = StringUtils.readString(xmlBuff, 0, bodyLen);
            sendMessage(strXml, header);
        } else {
            dispatch(xmlBuff, bodyLen, header);
        }

    }

    /**
     * Builds one MessageEvent from the header and the payload and sends it through three channels:
     * LiveEventBus, the connection's Handler, and EventBus through postMessage.
     */
    private void sendMessage(Object obj, PacketHeader header) {
        int what = 0;
        // The type is 101 for priority 2 and 100 otherwise, and flagB 1 overrides either one with
        // 102. For example, priority 2 with flagB 0 gives 101, and priority 2 with flagB 1 gives
        // 102.
        if (header.priority == 2) {
            what = 101;//高优先级
        } else {
            what = 100;
        }
        if (header.flagB == 1) {
            what = 102;//xml 类型
        }
        Log.i(TAG, "sendMsg>>>head.MainType:" + header.code + ",head.ChildType:" + header.size + ",obj:" + obj);
        // arg1 carries the subtype and arg2 the main type. The page id and slot are added so
        // receivers can tell which page and connection the result is for.
        MessageEvent.Builder build = new MessageEvent.Builder();
        build.setPageId(header.status);
        build.setType(what);
        build.setArg1(header.size);
        build.setArg2(header.code);
        build.setPayload(obj);
        build.setChannel(slotId);//用于标识推送哪个连接
        MessageEvent event = build.build();
        LiveEventBus.get(accountKey).post(event);

        // The connection for this slot is looked up on each send. The Message is handed over only
        // when that connection has a Handler.
        if (ConnectionManager.getInstance().getConnectionByType(slotId).getHandler() != null) {
            ConnectionManager.getInstance().getConnectionByType(slotId).getHandler().sendMessage(event.message);
        }

        // postMessage passes arg2 (main type) before arg1 (subtype) into MessageParams. This
        // matches postResult, which also puts the main type before the subtype. The values are
        // the event's own, as the handler recycles its Message once handled.
        postMessage(what, header.size, header.code, obj);
    }


    /**
     * Unlike sendMessage, this posts only to EventBus, never to the dispatcher or Handler. The
     * priority value travels in arg1 rather than as what.
     */
    private void postResult(Object obj, PacketHeader header) {
        // priority 2 becomes 101 and anything else 100, as in sendMessage. flagB plays no part
        // here.
        int what = 0;
        if (header.priority == 2) {
            what = 101;//高优先级
        } else {
            what = 100;
        }
        MessageParams.Builder builder = new MessageParams.Builder();
        // what is always 0 for these events, so receivers tell replies apart by arg2 and arg3.
        builder.setWhat(0);
        builder.setArg1(what);
        builder.setArg2(header.code);
        builder.setArg3(header.size);
        builder.setObj(obj);
        MessageParams messageParams = builder.build();
        postEvent(messageParams);

    }

    private void postEvent(MessageParams params) {
        // Posts to the default EventBus instance.
        EventBus.getDefault().post(params);
    }

    /**
     * Single-packet stock info reply, stamped with the page id. This handler takes the header
     * before len, unlike the other handlers.
     */
    private void handleStockInfo(byte[] body, PacketHeader header, int len) {
        StockInfo info = QuotePacketParser.parseStockInfo(body, len);
        info.pageId = header.status;
        sendMessage(info, header);
    }

    private void handleStatistics(byte[] body, int len, PacketHeader header) {
        // Main type 13, subtype 54, is a single-packet statistics reply, stamped with the page id
        // before it is sent.
        StatisticsBean bean = QuotePacketParser.parseStatistics(body, len);
        bean.pageId = header.status;
        sendMessage(bean, header);
    }

    /**
     * 分合包管理
     */

    private void cacheStockList(PacketHeader header, StockListData data) {
        // Packet 0 registers an empty StockListData under a new key built from zqdm, market and
        // hydate.
        if (header.count == 0) {
            CacheKey cacheKey = new CacheKey();
            cacheKey.zqdm = data.zqdm;
            cacheKey.market = data.market;
            cacheKey.hydate = data.hydate;
            stockListCache.put(cacheKey, new StockListData());
        }
        // Entries are matched by comparing market, zqdm and hydate directly. Several stocks or
        // dates can therefore be in progress at once.
        for (Map.Entry<CacheKey, StockListData> entry : stockListCache.entrySet()) {
            CacheKey cacheKey = entry.getKey();
            StockListData cached = entry.getValue();
            if (data.market == cacheKey.market && TextUtils.equals(cacheKey.zqdm, data.zqdm) && data.hydate == cacheKey.hydate) {
                cached.mStockInfos.addAll(data.mStockInfos);
                // On the last packet the result takes its page id, market, zqdm and totalNum from
                // this packet, and all items from the cache.
                if (header.count == header.sequence - 1) {
                    StockListData completeList = new StockListData();
                    completeList.pageID = header.status;
                    completeList.market = data.market;
                    completeList.zqdm = data.zqdm;
                    completeList.mStockInfos.addAll(cached.mStockInfos);
                    completeList.totalNum = data.totalNum;
                    sendMessage(completeList, header);
                    // The cached list is reset and its key removed, and the scan must then stop,
                    // because going on iterating the HashMap after remove() throws
                    // ConcurrentModificationException.
                    cached.reset();
                    stockListCache.remove(cacheKey);
                    break;
                }
            }
        }
    }

    private void postMessage(int what, int arg1, int arg2, Object obj) {
        // A new Message is built here, separate from event.message, which sendMessage gives to the
        // Handler. EventBus receivers therefore get their own object.
        Message m = new Message();
        m.what = what;
        m.arg1 = arg1;
        m.arg2 = arg2;
        m.obj = obj;
        MessageParams messageParams = new MessageParams(0, what, arg2, arg1, obj, m);
        EventBus.getDefault().post(messageParams);
    }
}
