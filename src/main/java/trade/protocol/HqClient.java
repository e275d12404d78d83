/*
 * Keeps one socket connection to a quote server, queues outgoing request bytes, and decodes the
 * framed responses on a background thread. sendBytes starts SocketThread and the heartbeat timer
 * when needed, then appends to its send buffer. The thread connects through AddressConnector using
 * the labels from setLabels, writes the queued bytes, reads into recvBuf and calls parsePacket
 * once per complete frame. parsePacket checks the 16-byte header, decrypts and decompresses the
 * payload, and routes it by main and child type to a handler. The handler sets result and
 * hasResult, and the thread then delivers the result through the Handler and EventBus. Several
 * handlers gather rows across packets in fields of this class or of the app, so the packets of one
 * response must arrive in order, from index 0 to the last.
 */
package trade.protocol;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.CacheKey;
import com.sellalia.common.bean.KLineData;
import com.sellalia.common.bean.NoticeInfo;
import com.sellalia.common.bean.QQDetailList;
import com.sellalia.common.bean.QQDetailResponse;
import com.sellalia.common.bean.QuanXiInfor;
import com.sellalia.common.bean.QuanXiList;
import com.sellalia.common.bean.StockDictResp;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockListData;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.TrendData;
import com.sellalia.common.bean.TrendInfo;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DeviceInfoUtil;
import com.sellalia.zhdc.ui.bean.ZhdcSectionBean;

import app.net.decode.QuoteConnection;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.EncodingUtils;
import org.greenrobot.eventbus.EventBus;

public class HqClient implements QuoteConnection {
    private static final String TAG = "e";
    /**
     * Sequence number packed into each heartbeat request; close resets it and recvSeq to 0
     * whenever the socket thread shuts down.
     */
    public int packetSeq;
    public int recvSeq;
    /**
     * Accumulates the rows of a 145/17 response; cleared on the first packet and again once the
     * last packet has been published.
     */
    public List<StockInfo> selfStockList;
    /**
     * Accumulates 145/71 rows across packets; created lazily and set back to null after the last
     * packet, so a new response starts from an empty list.
     */
    public List<ZhdcSectionBean> pendingItems;
    /**
     * When false, sendHeartbeat queues nothing and returns 0; the timer keeps running.
     */
    public boolean enabled;
    private SocketThread socketThread;
    private Timer heartbeatTimer;
    /**
     * Address labels copied by setLabels and passed to AddressConnector on every connect attempt;
     * the run loop also indexes this array with the label the connector reports.
     */
    private String[] labels;
    private int labelCount;
    private Handler handler;
    private RecordSet mdbfReader;
    /**
     * Set by a handler inside parsePacket to show that this frame completed a result. The socket
     * thread clears it before each parsePacket call and reads it right afterwards.
     */
    private volatile boolean hasResult;
    /**
     * Payload of the last completed response. It is overwritten by the next completed response, so
     * receivers must take it from the delivered message.
     */
    private volatile Object result;
    /**
     * Child type of the frame last parsed. It becomes arg1 of the delivered Message and is forced
     * to 99 for K-line snapshots.
     */
    private int childType;
    private int mainType;
    /**
     * Message "what" for delivered results: 101 when the header priority is 2, otherwise 100.
     */
    private int resultWhat;
    /**
     * Field reader for 145/53 responses; it is cleared on the first packet and fed every packet
     * until the last.
     */
    private FieldRecord payloadReader;
    /**
     * Per-market dictionary accumulators keyed by market number. A packet with index 0 replaces
     * any earlier entry for that market.
     */
    private SparseArray<StockDictResp> dictByMarket;
    /**
     * In-progress stock list pages keyed by code, market and date; mergeStockListPage adds an
     * entry on packet 0 and removes it after the last packet.
     */
    private HashMap<CacheKey, StockListData> pendingStockLists;
    private QlMobileApp app;
    private List<QQDetailResponse> qqDetails;
    private List<QuanXiInfor> quanXiInfos;
    private LzwDecoder decompressor;

    public HqClient(QlMobileApp app) {
        enabled = true;
        labelCount = 0;
        resultWhat = 100;
        payloadReader = new FieldRecord();
        qqDetails = new ArrayList<QQDetailResponse>();
        quanXiInfos = new ArrayList<QuanXiInfor>();
        selfStockList = new ArrayList<StockInfo>();
        dictByMarket = new SparseArray<>();
        pendingStockLists = new HashMap<CacheKey, StockListData>();

        this.app = app;
        decompressor = new LzwDecoder();
    }

    /**
     * 145 32
     */
    private void handleKLineData(byte[] buf, int len, PacketHeader head) {
        // K线数据
        KLineData kLineInfos = QuotePacketParser.parseKLine(buf, len);
        // Rows are appended to the app-wide list, and the start and latest times are overwritten
        // on each packet, so the last packet's times win.
        app.mKLineInfo.addAll(kLineInfos.mKLineInfos);
        app.kLineData.startTime = kLineInfos.startTime;
        app.kLineData.newTime = kLineInfos.newTime;
        // count is the zero-based index of this packet and sequence is the total packet count.
        // With 3 packets, count runs 0, 1, 2 and the merged result is built at 2. The app list is
        // cleared only here, not on packet 0.
        if (head.count == head.sequence - 1) {// 多包处理的情况
            KLineData kLineData = new KLineData();
            kLineData.pagerId = head.status;
            kLineData.mKLineInfos.addAll(app.mKLineInfo);
            kLineData.newTime = app.kLineData.newTime;
            kLineData.startTime = app.kLineData.startTime;
            result = kLineData;
            hasResult = true;
            app.mKLineInfo.clear();
        }
    }

    /**
     * 145 33 分时走势图
     */
    private void handleTrendData(byte[] buf, int len, PacketHeader head) {
        // Same accumulate-then-publish pattern as the K-line handler, using the app's shared trend
        // list and tagging the result with the page id from status.
        List<TrendInfo> trendInfos = QuotePacketParser.parseTrendList(buf, len);
        app.mTrendInfos.addAll(trendInfos);
        if (head.count == head.sequence - 1) {// 多包处理的情况

            TrendData trendData = new TrendData();
            trendData.mTrendInfos.addAll(app.mTrendInfos);
            trendData.pageId = head.status;
            result = trendData;
            hasResult = true;
            app.mTrendInfos.clear();
        }
    }

    /**
     * 145 27
     */
    private void handleMarketStockList(byte[] buf, int len, PacketHeader head) {
        // Parsing yields one page; merging and completion detection are handled by
        // mergeStockListPage.
        StockListData num = QuotePacketParser.parseStockListData(buf, len);
        mergeStockListPage(head, num);
    }

    /**
     * 145 29 公告
     */
    private void handleNotice(byte[] buf, int len, PacketHeader head) {
        NoticeInfo num = QuotePacketParser.parseNotice(buf, len);
        DebugLog.logInfo(TAG, "多包 PackageNo：" + head.count +
                "PackageNum:" + head.sequence);
        // Only the NoticeInfo parsed from the last packet is published; those from earlier packets
        // are dropped.
        if (head.count == head.sequence - 1) {// 多包处理的情况
            result = num;
            hasResult = true;
        }
    }

    /**
     * 145 11 市场代码类表
     */
    private void handleStockListChunk(byte[] buf, int len, PacketHeader head) {
        // Appends to the app-wide stock list without clearing it on packet 0, unlike the 145/12
        // and 145/28 handlers.
        List<StockInfo> num = QuotePacketParser.parseStockCodes(buf, len);
        app.mStockInfos.addAll(num);
        DebugLog.logInfo(TAG, "多包 PackageNo：" + head.count +
                "PackageNum:" + head.sequence);
        if (head.count == head.sequence - 1) {// 多包处理的情况
            StockListData stockListData = new StockListData();
            stockListData.mStockInfos.addAll(app.mStockInfos);
            result = stockListData;
            hasResult = true;
            DebugLog.logInfo(TAG, "[145,11]num：" + stockListData.mStockInfos.size());
            app.mStockInfos.clear();
        }
    }

    /**
     * 145 12 自选股列表
     */
    private void handleSelfStockList(byte[] buf, int len, PacketHeader head) {
        // The first packet resets the shared list, so rows left over from an unfinished earlier
        // response are discarded.
        if (head.count == 0) {
            app.mStockInfos.clear();
        }
        List<StockInfo> num = QuotePacketParser.parseStockList(buf, len);
        app.mStockInfos.addAll(num);
        DebugLog.logInfo(TAG, "多包 PackageNo：" + head.count +
                "PackageNum:" + head.sequence);
        if (head.count == head.sequence - 1) {// 多包处理的情况
            StockListData stockListData = new StockListData();
            stockListData.mStockInfos.addAll(app.mStockInfos);
            result = stockListData;
            hasResult = true;
            DebugLog.logInfo(TAG, "自选num：" + stockListData.mStockInfos.size());
            app.mStockInfos.clear();
        }
    }

    /**
     * 145 14
     */
    private void handleQQDetail(byte[] buf, int len, PacketHeader head) {
        // Details are kept in this object's own list rather than an app list, and that list is
        // cleared only after the last packet.
        List<QQDetailResponse> qqs = QuotePacketParser.parseDetailList(buf, len);
        qqDetails.addAll(qqs);
        DebugLog.logInfo(TAG, "多包 PackageNo：" + head.count +
                "PackageNum:" + head.sequence);

        if (head.count == head.sequence - 1) {// 多包处理的情况
            QQDetailList qqDetailList = new QQDetailList();
            qqDetailList.qqDetails.addAll(qqDetails);
            qqDetailList.pagerId = head.status;
            result = qqDetailList;
            hasResult = true;
            qqDetails.clear();
        }
    }

    /**
     * 145 16 自选股权息
     */
    private void handleQuanXi(byte[] buf, int len, PacketHeader head) {
        // Rights records gather in quanXiInfos until the last packet, then are copied into a
        // QuanXiList tagged with the page id.
        List<QuanXiInfor> quanXiInfors = QuotePacketParser.parseRightsList(buf, len);
        quanXiInfos.addAll(quanXiInfors);
        DebugLog.logInfo(TAG, "多包 PackageNo：" + head.count +
                "PackageNum:" + head.sequence);
        if (head.count == head.sequence - 1) {// 多包处理的情况
            QuanXiList quanXiList = new QuanXiList();
            quanXiList.qxDetails.addAll(quanXiInfos);
            quanXiList.pageId = head.status;
            result = quanXiList;
            hasResult = true;
            quanXiInfos.clear();
        }
    }

    /**
     * 145 17 自选股列表(分页)
     */
    private void handleSelfStockPaged(byte[] buf, int len, PacketHeader head) {
        // The first packet starts a fresh selfStockList; the published copy carries the page id
        // from status.
        if (head.count == 0) {
            selfStockList.clear();
        }
        List<StockInfo> num = QuotePacketParser.parseShortStockList(buf, len);
        selfStockList.addAll(num);
        DebugLog.logInfo(TAG, "多包 PackageNo：" + head.count +
                "PackageNum:" + head.sequence);
        if (head.count == head.sequence - 1) {// 多包处理的情况
            StockListData stockListData = new StockListData();
            stockListData.mStockInfos.addAll(selfStockList);
            stockListData.pageID = head.status;
            result = stockListData;
            hasResult = true;
            DebugLog.logInfo(TAG, "自选num：" + stockListData.mStockInfos.size());
            selfStockList.clear();
        }
    }

    /**
     * 145 37
     */
    private void handleStockPage(byte[] buf, int len, PacketHeader head) {
        // Parses a 145/37 page with its own parser, then goes through the same merging as 145/27.
        StockListData num = QuotePacketParser.parseStockListData37(buf, len);
        mergeStockListPage(head, num);
    }

    /**
     * 145 26
     */
    private void buildMenu(byte[] buf, int len, PacketHeader head) {
        // Groups consecutive entries that share a code into one menu item holding all their dates.
        // Entries with codes A, A, B and dates d1, d2, d3 produce the second A entry with [d1, d2]
        // and the B entry with [d3]. The stored item is the last entry of each run, and grouping
        // only works when equal codes are adjacent.
        List<TypeTmenu> menus = QuotePacketParser.parseMenuList(buf, len, head.status);
        TMenu tMenu = new TMenu();
        String code = "";
        List<Integer> dateList = new ArrayList<>();
        int k = 0;
        for (TypeTmenu tempMenu : menus) {
            if (!TextUtils.equals(code, tempMenu.code)) {
                // A code change closes the previous run, so the entry just before this one
                // receives the dates collected so far.
                if (k != 0) {
                    TypeTmenu m = menus.get(k - 1);
                    m.dateList.clear();
                    m.dateList.addAll(dateList);
                    tMenu.menuList.add(m);
                }
                dateList.clear();
                dateList.add(tempMenu.date);
            } else {
                dateList.add(tempMenu.date);
            }
            // The final entry has no following code change to close its run, so it is flushed
            // here.
            if (k == menus.size() - 1) {
                TypeTmenu m = menus.get(k);
                m.dateList.clear();
                m.dateList.addAll(dateList);
                tMenu.menuList.add(m);
            }
            k++;
            code = tempMenu.code;
        }
        // With an empty menu list the loop does not run, and an empty TMenu is published.
        result = tMenu;
        hasResult = true;
    }

    /**
     * 145 26
     */
    private void handleMenuAndSubscribe(byte[] buf, int len, PacketHeader head) {
        // Rebuilds the app-wide menu in place with the same grouping as buildMenu. It publishes no
        // result for this packet and instead issues a follow-up request.
        app.mTMenu.menuList.clear();

        List<TypeTmenu> menus = QuotePacketParser.parseMenuList(buf, len, head.status);
        List<StockInfo> stockInfos = new ArrayList<>();
        StockInfo stockInfo;
        String code = "";
        List<Integer> dateList = new ArrayList<>();
        int k = 0;
        for (TypeTmenu tempMenu : menus) {
            if (!TextUtils.equals(code, tempMenu.code)) {
                // One StockInfo is created per run of equal codes, from the first entry of that
                // run, so each code is requested once.
                stockInfo = new StockInfo();
                stockInfo.market = tempMenu.market;
                stockInfo.zqdm = tempMenu.code;
                stockInfos.add(stockInfo);

                if (k != 0) {
                    TypeTmenu m = menus.get(k - 1);
                    m.dateList.clear();
                    m.dateList.addAll(dateList);
                    app.mTMenu.menuList.add(m);
                }
                dateList.clear();
                dateList.add(tempMenu.date);
            } else {
                dateList.add(tempMenu.date);
            }
            if (k == menus.size() - 1) {
                TypeTmenu m = menus.get(k);
                m.dateList.clear();
                m.dateList.addAll(dateList);
                app.mTMenu.menuList.add(m);
            }
            k++;
            code = tempMenu.code;
        }
        if (QlMobileApp.getInstance().getIsDebug()) {
            StringBuilder builder;
            for (TypeTmenu t : app.mTMenu.menuList) {
                builder = new StringBuilder();
                builder.append("股票代码:" + t.code + "日期：");
                for (Integer d : t.dateList) {
                    builder.append(d + "/");
                }
                DebugLog.logDebug(TAG, builder.toString());
            }
        }
        // Points the app's quote connection at this client's handler before sending the follow-up
        // stock list request for all menu codes with these seven field types.
        app.mHqNet.setHandler(handler);
        List<Integer> nTypes = new ArrayList<>();
        nTypes.add(0x0A);
        nTypes.add(0x09);
        nTypes.add(0x1E);
        nTypes.add(0x01);
        nTypes.add(0x13);
        nTypes.add(0x05);
        nTypes.add(0x0B);
        QuoteRequests.requestStockList(app.mHqNet, stockInfos, nTypes);
    }

    /**
     * 145 112
     */
    private void handleMdbfSingle(byte[] buf, int len, PacketHeader head) {
        // Parses the whole payload as a single record set and publishes it straight away, without
        // any packet grouping.
        RecordSet num = new RecordSet();
        num.load(buf, 0, len);
        result = num;
        hasResult = true;
    }

    /**
     * 145 28 合约报表
     */
    private void handleContractList(byte[] buf, int len, PacketHeader head) {
        // The first packet clears the shared list; the last one publishes a copy and clears it
        // again.
        if (head.count == 0) {
            app.mStockInfos.clear();
        }
        List<StockInfo> num = QuotePacketParser.parseStockInfoList(buf, len);
        app.mStockInfos.addAll(num);

        DebugLog.logInfo(TAG, "多包 PackageNo：" + head.count +
                "PackageNum:" + head.sequence);
        if (head.count == head.sequence - 1) {// 多包处理的情况
            StockListData stockListData = new StockListData();
            stockListData.mStockInfos.addAll(app.mStockInfos);
            result = stockListData;
            hasResult = true;
            DebugLog.logInfo(TAG, "合约报表num：" + stockListData.mStockInfos.size());
            app.mStockInfos.clear();
        }
    }

    /**
     * MDBF 结果，可能分多包返回
     */
    private void handleMdbf(byte[] buf, int len, PacketHeader head) {
        // mdbfReader persists between calls so that the packets of one multi-packet response build
        // one record set.
        try {
            if (mdbfReader == null) {
                mdbfReader = new RecordSet();
            }
            // Multi-packet response: packet 0 loads, later packets append, and the last packet
            // publishes the set and sets the reader to null so the next response starts new.
            if (head.sequence > 1) {
                if (head.count == 0) {
                    mdbfReader.load(buf, 0, len);
                } else {
                    mdbfReader.append(buf, 0, len);
                }

                if (head.count == head.sequence - 1) {
                    result = mdbfReader;
                    hasResult = true;
                    mdbfReader = null;
                }
            } else {
                // A response with sequence 0 or 1 is treated as a single packet and published
                // immediately.
                mdbfReader.load(buf, 0, len);
                result = mdbfReader;
                hasResult = true;
                mdbfReader = null;
            }
        } catch (Exception e) {
            // Parse failures are only logged, so the frame still counts as consumed and no result
            // is set by this call.
            DebugLog.logError(TAG, "reponse_MDBF--->" + e.toString());
        }
    }

    /**
     * 145 53 上传自选股
     */
    private void handleUploadSelfStock(byte[] buf, int len, PacketHeader head) {
        // Packet 0 clears the reader before feeding it; every later packet is fed without a clear.
        if (head.count == 0) {
            payloadReader.clear();
            payloadReader.setBytes(buf, len);
        } else {
            payloadReader.setBytes(buf, len);
        }

        // Fields are read only once the last packet has arrived; earlier packets return with no
        // result.
        if ((head.count + 1) != head.sequence) {
            return;
        }

        int nType = payloadReader.getNumber(1);
        String userName = payloadReader.getText(2);
        int updateFlag = payloadReader.getNumber(5);
        int date = payloadReader.getDate(3);
        int time = payloadReader.getTailNumber(3);
        String codelist = payloadReader.getText(4);

        DebugLog.logInfo(TAG, "上传自选股[145,53]返回--->actionType = " + nType + ", user = " + userName +
                ", date = " + date + " " + time + ", nUpdateFlag = " + updateFlag + ", codelist = " + codelist);

        // Only the update flag, boxed as an Integer, reaches the receivers; the other fields are
        // only logged.
        result = updateFlag;
        hasResult = true;
    }

    /**
     * 145 105
     */
    private void handleStockDict(byte[] buf, int len, PacketHeader head) {
        // 字典数据
        StockDictResp resp = QuotePacketParser.parseDictRespAlt(buf, len);

        // Each dictionary packet carries its market, so packets from several markets can
        // interleave and still be merged per market.
        DebugLog.logInfo(TAG, "decode_145_105  resp.market=" + resp.market
                + ",head.PackageNo=" + head.count
                + ",head.PackageNum=" + head.sequence + ",resp.size=" + resp.mDictList.size());
        // Packet 0 installs a fresh accumulator for its market, replacing any earlier one.
        if (head.count == 0) {
            StockDictResp stockDictResp = new StockDictResp();
            dictByMarket.put(resp.market, stockDictResp);
        }
        // SparseArray keys are unique, so at most one entry matches resp.market.
        for (int k = 0, total = dictByMarket.size(); k < total; k++) {
            int market = dictByMarket.keyAt(k);
            if (market == resp.market) {
                StockDictResp stockDict = dictByMarket.get(market);

                stockDict.mDictList.addAll(resp.mDictList);
                // Counts the packets actually merged, so that gaps can be detected at the end.
                stockDict.pageCount += 1;
                if (head.count == head.sequence - 1) {
                    stockDict.market = resp.market;
                    stockDict.md5Flag = resp.md5Flag;
                    stockDict.totalNum = resp.totalNum;
                    // losePage is true when the number of merged packets differs from the
                    // announced total. For example, with 4 announced and only 3 merged it is true.
                    stockDict.losePage = stockDict.pageCount != head.sequence;
                    // The dictionary is posted straight to EventBus with main and child type, not
                    // through result/hasResult, so the socket thread's Handler path does not fire
                    // for it.
                    postResult(stockDict, head);
                    pendingStockLists.remove(market);
                }
            }
        }
    }

    /**
     * 145 5
     */
    private void handleMarketDict(byte[] buf, int len, PacketHeader head) {
        // 字典数据
        StockDictResp resp = QuotePacketParser.parseDictResp(buf, len);

        DebugLog.logInfo(TAG, "decode_145_5  resp.market=" + resp.market
                + ",head.PackageNo=" + head.count
                + ",head.PackageNum=" + head.sequence);
        DebugLog.logInfo(TAG, "decode_145_5  resp.market=" + resp.market
                + ",head.PackageNo=" + head.count
                + ",head.PackageNum=" + head.sequence);
        // Same per-market merge as 145/105, but without the page count, and the result goes
        // through result/hasResult for the socket thread to deliver.
        if (head.count == 0) {
            StockDictResp stockDictResp = new StockDictResp();
            dictByMarket.put(resp.market, stockDictResp);
        }
        for (int k = 0, total = dictByMarket.size(); k < total; k++) {
            int market = dictByMarket.keyAt(k);
            if (market == resp.market) {
                StockDictResp stockDict = dictByMarket.get(market);


                stockDict.mDictList.addAll(resp.mDictList);
                if (head.count == head.sequence - 1) {
                    stockDict.market = resp.market;
                    stockDict.md5Flag = resp.md5Flag;
                    result = stockDict;
                    hasResult = true;
                    pendingStockLists.remove(market);
                }
            }
        }
    }

    /**
     * 145 111
     */
    @TargetApi(9)
    private void handleMessageText(byte[] buf, int len, PacketHeader head) {
        // The raw payload is decoded as UTF-8 and stored under "MESSAGE" in the app's preferences
        // before the same bytes are parsed as a record set.
        String payloadText = EncodingUtils.getString(buf, 0, len, "UTF-8");
        app.spUtils.putString("MESSAGE", payloadText);
        RecordSet num = new RecordSet();
        num.load(buf, 0, len);
        result = num;
        hasResult = true;
    }

    /**
     * 145 110
     */
    private void handleMdbfAppend(byte[] buf, int len, PacketHeader head) {

        // A record set built with append is published first. handleMdbf then runs on the same
        // packet and replaces result with its own reader when the packet completes a response.
        RecordSet num = new RecordSet();
        num.append(buf, 0, len);
        result = num;
        hasResult = true;
        // For a non-final packet of a multi-packet response, the partial set above stays as the
        // result, so a message is delivered for every packet.
        handleMdbf(buf, len, head);
    }

    /**
     * 13 54
     */
    private void handleSingleRecord(byte[] buf, int len, PacketHeader head) {
        // A single parsed statistics object is published at once; there is no multi-packet
        // handling.
        result = QuotePacketParser.parseStatistics(buf, len);
        hasResult = true;
    }

    /**
     * 13 55
     */
    private void handleRawResult(byte[] buf, int len, PacketHeader head) {
        // The parsed statistics list is published per frame; each packet gives its own result.
        result = QuotePacketParser.parseStatisticsList(buf, len);
        hasResult = true;
    }

    /**
     * 其他协议也都放到这里解析...
     */
    public int parsePacket(byte[] buf, int len) {
        // Returns the number of bytes consumed (16 header bytes plus the header's payload length),
        // 0 when more bytes are needed, or a negative error code. The socket thread ends the
        // connection on any negative value.
        int ret = 0;
        byte crypt = 0;
        byte zip = 0;
        int payloadLen;

        // A frame header is 16 bytes, so shorter input can only mean the rest has not arrived yet.
        if (len < 16) {
            DebugLog.logError(TAG, "size < MC_FrameHead_LEN!");
            return 0;
        }

        PacketHeader head = new PacketHeader();
        ret = PacketCodec.decodeHeader(buf, len, head);
        // A zero result from the header decoder means "wait for more data", and a negative one is
        // an error; both are passed back unchanged.
        if (ret <= 0) {
            if (ret < 0) {
                DebugLog.logError(TAG, "CheckData Error!!! " + ret);
            }
            return ret;
        }

        // The header's timestamp field holds the payload length, size holds the child type and
        // code the main type.
        payloadLen = head.timestamp;
        childType = head.size;
        mainType = head.code;

        DebugLog.logDebug(TAG, "MainType: " + head.code + " ChildType: " + head.size
                + "  ErrorFlag:" + head.flagB + "  ErrorCode" + head.length + ";head.PageID=" + head.status);
        //返回错误信息
        if (head.flagB == 1) {
            // A frame with the error flag set is not consumed. The negative value makes the socket
            // thread drop the connection and report an error.
            return -14;
        }

        // The payload length must fit the 9100-byte payload buffer allocated below.
        if (head.timestamp < 0 || head.timestamp > 9100) {
            DebugLog.logError(TAG, "head.timestamp out of range: " + head.timestamp);
            return -15;
        }
        // Partial frame: for example, with 100 bytes buffered and a declared length of 200, it
        // returns 0 so the thread reads more before trying again.
        if (head.timestamp > len - 16) {
            return 0;
        }

        crypt = head.flagA;
        if (crypt == 1) // 加密
        {
            // Decrypts in place over the payload region of buf; the decrypted length becomes the
            // payload length handed to the handlers.
            payloadLen = CryptoUtil.decrypt(buf, 16, head.timestamp, buf, 16, head.timestamp, CryptoUtil.key);
            if (payloadLen < 0) {
                DebugLog.logError(TAG, "Decrypt Error!!! " + payloadLen);
                return payloadLen;
            }
        } else if (crypt != 0) {
            DebugLog.logError(TAG, "head.crypt not support...");
            return -11;
        }

        // A new buffer for each frame, so a handler's parsed output never shares storage with the
        // next frame's payload.
        byte[] payloadBuffer = new byte[9100];
        zip = head.version;
        // 解压与拷贝都按帧头中的原始长度进行
        if (zip == 1) {
            byte[] tempDatas = new byte[head.timestamp + 100];
            System.arraycopy(buf, 16, tempDatas, 0, head.timestamp);
            // Decompresses into at most 9000 bytes of payloadBuffer, using a padded copy of the
            // compressed bytes as input.
            payloadLen = decompressor.decode(tempDatas, head.timestamp, payloadBuffer, 9000);
            if (payloadLen <= 0) {
                DebugLog.logError(TAG, "ExpandBuf Error!!!");
                return -12;
            }
        } else if (zip != 0) {
            DebugLog.logError(TAG, "head.zip not support...");
            return -13;
        } else {
            // Uncompressed payloads are copied in full; payloadLen keeps either the decrypted
            // length or the header length.
            System.arraycopy(buf, 16, payloadBuffer, 0, head.timestamp);
        }
        // This sets the shared field that the socket thread uses as Message.what when it delivers
        // the result of this frame.
        if (head.priority == 2) {
            resultWhat = 101;
        } else {
            resultWhat = 100;
        }
        // Main type 145 carries most quote responses; 144 children 6 and 7 and every unknown main
        // type are parsed as record sets; 13 carries statistics. Unknown child types under 145,
        // 144 or 13 are consumed with no result.
        switch (head.code) {
            case 145:
                switch (head.size) {
                    case 114:
                    case 115:
                    case 116:
                    case 82:
                    case 81: {
                        handleMdbf(payloadBuffer, payloadLen, head);
                    }
                    break;
                    case 29: {// 公告
                        handleNotice(payloadBuffer, payloadLen, head);
                    }
                    break;
                    case 36: {// 股票代码
                        handleStockList(payloadBuffer, payloadLen, head);
                    }
                    break;
                    case 11: {// 市场代码
                        handleStockListChunk(payloadBuffer, payloadLen, head);
                    }
                    break;
                    case 12: {// 自选股
                        handleSelfStockList(payloadBuffer, payloadLen, head);
                    }
                    break;
                    case 26: {
                        // The app flag selects between publishing the grouped menu as a result and
                        // rebuilding the app menu followed by a stock list request.
                        if (app.isForTxbj) {
                            buildMenu(payloadBuffer, payloadLen, head);
                        } else {
                            handleMenuAndSubscribe(payloadBuffer, payloadLen, head);
                        }
                    }
                    break;
                    case 14:
                        handleQQDetail(payloadBuffer, payloadLen, head);
                        break;
                    case 53:
                        handleUploadSelfStock(payloadBuffer, payloadLen, head);
                        break;
                    case 71:
                        handleBlockList(payloadBuffer, payloadLen, head);
                        break;
                    case 105://字典
                        handleStockDict(payloadBuffer, payloadLen, head);
                        break;
                    case 17://自选股分页
                        handleSelfStockPaged(payloadBuffer, payloadLen, head);
                        break;
                    case 16://自选股权息请求
                        handleQuanXi(payloadBuffer, payloadLen, head);
                        break;
                    case 10:
                        handleStockInfo(payloadBuffer, head, payloadLen);
                        break;
                    case 5:
                        handleMarketDict(payloadBuffer, payloadLen, head);
                        break;
                    case 33:
                        handleTrendData(payloadBuffer, payloadLen, head);
                        break;
                    case 37:
                        handleStockPage(payloadBuffer, payloadLen, head);
                        break;
                    case 28:
                        handleContractList(payloadBuffer, payloadLen, head);
                        break;
                    case 27:
                        handleMarketStockList(payloadBuffer, payloadLen, head);
                        break;
                    // Child type 31 is consumed without setting a result.
                    case 31:
                        break;
                    case 32:
                        // Status 99 marks a K-line snapshot. Overriding childType makes arg1 of
                        // the delivered message 99 instead of 32, so receivers can tell the two
                        // apart.
                        if (head.status == 99) {
                            childType = 99;
                            handleKLineSnapshot(payloadBuffer, payloadLen, head);
                        } else {
                            handleKLineData(payloadBuffer, payloadLen, head);
                        }
                        // K线数据
                        break;
                    case 110:
                        handleMdbfAppend(payloadBuffer, payloadLen, head);
                        break;
                    case 111:
                        // 消息
                        handleMessageText(payloadBuffer, payloadLen, head);
                        break;
                    case 112:
                        handleMdbfSingle(payloadBuffer, payloadLen, head);
                        break;
                    default:
                        break;
                }
                break;
            case 144:
                switch (head.size) {
                    case 6:
                    case 7:
                        handleMdbf(payloadBuffer, payloadLen, head);
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                switch (head.size) {
                    case 54:
                        handleSingleRecord(payloadBuffer, payloadLen, head);
                        break;
                    case 55:
                        handleRawResult(payloadBuffer, payloadLen, head);
                        break;
                    default:
                        break;
                }
                break;
            default:
                handleMdbf(payloadBuffer, payloadLen, head);
                break;
        }
        // The consumed length is based on the header's length, not on the decrypted or
        // decompressed size, so the caller advances past exactly one frame.
        return (head.timestamp + 16);
    }

    @Override
    public synchronized int sendBytes(byte[] buf, int offset, int len) {
        // With no network, nothing is queued and 0 is returned.
        if (!DeviceInfoUtil.isNetworkAvailable(QlMobileApp.getInstance().getContext())) {
            return 0;
        }
        // A socket thread is started when none exists or the previous one has stopped; a stopped
        // thread is never reused.
        if (socketThread == null || !socketThread.running) {
            socketThread = new SocketThread();
            socketThread.running = true;
            socketThread.start();
        }
        // The heartbeat timer restarts on every send, so the first heartbeat comes 30 s after the
        // latest request.
        startHeartbeat();
        // Returns the total queued length, or -1 when the bytes would overflow the 9100-byte send
        // buffer; in that case nothing is queued.
        return socketThread.append(buf, offset, len);
    }

    public boolean isConnected() {
        // True only while a socket thread exists and its channel reports connected.
        return socketThread != null && socketThread.isChannelConnected();
    }

    public void disconnect() {
        // Closing the thread clears its running flag, so its loop ends after the current pass and
        // it then reports through reportError.
        if (socketThread != null) {
            socketThread.close();
            socketThread = null;
        }
        // The timer is cancelled but not set to null; startHeartbeat cancels it again harmlessly
        // before making a new one.
        if (heartbeatTimer != null) {// 断开连接，取消心跳定时器
            heartbeatTimer.cancel();
        }
    }

    private void reportError(int s, String staus) {
        if (handler != null) {
            DebugLog.logDebug(TAG, "handler 通知 各页面 进行错误处理");
            // The Handler receives -100 only for a non-empty status, and not for a status
            // containing the timeout text when s is 0. The socket thread always passes 0, so
            // timeouts reach only EventBus.
            if (!(s == 0 && staus.contains("请求数据超时")) && !TextUtils.isEmpty(staus)) {
                Message msg = handler.obtainMessage(
                        -100,
                        s,
                        0,
                        staus);
                handler.sendMessage(msg);
            }
        }
        // EventBus always receives the error, even when the status is empty.
        postMessage(-100, s, 0, staus);
    }

    private void postResult(Object result, PacketHeader head) {
        // This local shadows the field, so posting a dictionary does not change the value the
        // socket thread will use.
        int resultWhat;
        if (head.priority == 2) {
            resultWhat = 101;
        } else {
            resultWhat = 100;
        }

        // The result is carried as what 0, arg1 100 or 101 by priority, arg2 main type and arg3
        // child type.
        final MessageParams.Builder builder = new MessageParams.Builder();
        builder.setWhat(0);
        builder.setArg1(resultWhat);
        builder.setArg2(head.code);
        builder.setArg3(head.size);
        builder.setObj(result);
        postEvent(builder.build());
    }

    private void postEvent(MessageParams messageParams) {
        EventBus.getDefault().post(messageParams);
    }

    /**
     * Runs on the Timer's thread. The packet goes through appendSend, which locks the socket
     * thread, so it cannot interleave with the loop's buffer copy.
     */
    public int sendHeartbeat() {
        if (!enabled) {
            return 0;
        }
        if (socketThread != null) {
            byte[] packet = new byte[9000];
            // The heartbeat is a simple request built in a scratch buffer with the current
            // packetSeq and function 0x01.
            int size = RequestPacker.packSimpleRequest(packetSeq, 0, 0x01, 0, 0, packet, 0);
            return socketThread.appendSend(packet, 0, size, true);
        }
        // Returns 0 when disabled or without a socket thread, otherwise the queue length or -1 on
        // overflow.
        return 0;
    }

    private void startHeartbeat() {
        if (null != heartbeatTimer) {// 如果 timer 其存在则取消 原来的 timer
            heartbeatTimer.cancel();
        }
        heartbeatTimer = new Timer();
        // First run after 30 s, then every 60 s, until cancelled by disconnect or the next
        // startHeartbeat.
        heartbeatTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                sendHeartbeat();
            }
        }, 30 * 1000,
                60 * 1000);
    }

    public void setLabels(String[] labels, int count) {
        // Copies the first count entries; a count larger than the array throws
        // ArrayIndexOutOfBoundsException. It must be called before the first connect, because run
        // reads the labels.
        labelCount = count;
        this.labels = new String[labelCount];
        for (int i = 0; i < labelCount; ++i) {
            this.labels[i] = labels[i];
        }
    }

    /**
     * 145 32
     */
    private void handleKLineSnapshot(byte[] buf, int len, PacketHeader head) {
        // K线数据
        KLineData kLineInfos = QuotePacketParser.parseKLine(buf, len);
        // Same logic as handleKLineData and uses the same app list. Only the child type, set to 99
        // by parsePacket, tells the delivered results apart.
        app.mKLineInfo.addAll(kLineInfos.mKLineInfos);
        app.kLineData.startTime = kLineInfos.startTime;
        app.kLineData.newTime = kLineInfos.newTime;
        if (head.count == head.sequence - 1) {// 多包处理的情况
            KLineData kLineData = new KLineData();
            kLineData.pagerId = head.status;
            kLineData.mKLineInfos.addAll(app.mKLineInfo);
            kLineData.newTime = app.kLineData.newTime;
            kLineData.startTime = app.kLineData.startTime;
            result = kLineData;
            hasResult = true;
            app.mKLineInfo.clear();
        }
    }

    @Override
    public void setHandler(Handler handler) {
        // A null handler is allowed: results then go only to EventBus.
        this.handler = handler;
        if (handler == null) {
            DebugLog.logInfo(TAG, "handler is null!");
        }
    }

    @Override
    public Handler getHandler() {
        return handler;
    }


    /**
     * Owns the channel and both buffers. Request producers append under this object's lock, while
     * the loop alone reads, parses and delivers results.
     */
    public class SocketThread extends Thread {
        private boolean running;
        /**
         * -1 means no reply is awaited. It is set when bytes are first sent while idle and reset
         * to -1 on any data read, which drives the 20 s timeout.
         */
        private long lastReadTime;
        private SocketChannel channel;
        private byte[] sendBuf;
        private int sendLen;
        private byte[] recvBuf;
        private int recvLen;
        private ByteBuffer buffer;
        private Message message;

        public SocketThread() {
            running = true;
            lastReadTime = -1;
            sendBuf = new byte[9100];
            sendLen = 0;
            // Holds received bytes not yet parsed; a read that would exceed its size ends the
            // connection.
            recvBuf = new byte[18100];
            recvLen = 0;
            // One direct buffer is reused for every write and read, so a single read returns at
            // most 9100 bytes.
            buffer = ByteBuffer.allocateDirect(9100);
        }

        @Override
        public void run() {
            // Holds the error text reported when the loop exits; it is left empty for read
            // exceptions and peer close.
            String status = "";
            while (running) {
                // A connection is attempted only when something is queued, so an idle thread does
                // not reconnect on its own.
                if (sendLen > 0 && !isConnected()) {// 有请求信息 且 未连接
                    AddressConnector connector = new AddressConnector();
                    connector.setAddresses(labels, labelCount);
                    SocketResult socketResult = new SocketResult();
                    boolean success = connector.connect(
                            socketResult,
                            20000);
                    DebugLog.logInfo("是否成功获取SocketChannel:" + success + ",Label:" + socketResult.label);
                    connector.close();
                    if (!TextUtils.isEmpty(socketResult.address)) {
                        // Only an address containing this marker text is recorded as the app's
                        // quote address.
                        if (socketResult.address.contains("行情")) {
                            app.mConnectAddress.hqAddress = socketResult.address;
                        }
                    }
                    if (success && socketResult.channel != null) {
                        DebugLog.logDebug("成功获取SocketChannel:" + success + ",Label:" + socketResult.label + labels[socketResult.label]);
                        channel = socketResult.channel;
                    } else {
                        // Failure closes this thread through disconnect, which clears running, so
                        // the loop ends after this pass and reports the status.
                        disconnect();
                        status = "连接服务器失败!";
                    }
                }
                SocketChannel ch = channel;
                boolean idle = true;
                if (ch != null) {
                    if (sendLen > 0) {
                        // The queued bytes are copied into the direct buffer under the lock, so a
                        // concurrent append cannot change sendBuf mid-copy.
                        synchronized (this) {
                            buffer.clear();
                            buffer.put(sendBuf, 0, sendLen);
                            buffer.flip();
                        }
                        if (lastReadTime == -1) {
                            lastReadTime = System.currentTimeMillis();
                        }
                        synchronized (this) {
                            try {
                                ch.write(buffer);
                            } catch (IOException e) {
                                DebugLog.logError(e.toString());
                                status = "网络发送数据失败！";
                                break;
                            }
                            int written = buffer.position();
                            // A write may be partial. Bytes written are dropped and the rest moves
                            // to the front: with 500 queued and 300 written, 200 remain at index
                            // 0.
                            System.arraycopy(sendBuf, written, sendBuf, 0, sendLen - written);
                            sendLen -= written;
                        }
                        idle = false;
                    }
                    int readsize = 0;
                    synchronized (this) {
                        buffer.clear();
                        try {
                            // Reads into the shared buffer; -1 means the peer closed and 0 means
                            // nothing arrived yet.
                            readsize = channel.read(buffer);

                        } catch (Exception e) {
                            DebugLog.logError(e.toString());
                            DebugLog.logError(TAG, "接收数据异常");
                            status = "";
                            break;
                        }
                        buffer.flip();
                    }
                    if (readsize < 0) {
                        DebugLog.logError(TAG, "连接断开");
                        break;
                    } else if (readsize > 0) {
                        idle = false;
                        lastReadTime = -1;
                        DebugLog.logInfo(TAG, "readsize:" + readsize);

                        if ((recvLen + readsize) > recvBuf.length) {
                            DebugLog.logError(TAG, "数据有误...");
                            status = "数据有误";
                            break;
                        }
                        buffer.get(recvBuf, recvLen, readsize);
                        recvLen += readsize;
                        boolean decodeError = false;
                        // 放入到recvBuf中 解析数据
                        while (running) {
                            // Cleared before each parse so that only a handler run for this frame
                            // triggers delivery.
                            hasResult = false;
                            int decodeSize = parsePacket(recvBuf, recvLen);
                            DebugLog.logInfo(TAG, "decode size:" + recvLen + "  ret:" + decodeSize);
                            // Any negative code ends the connection, because the unconsumed bytes
                            // would fail again.
                            if (decodeSize < 0) {
                                decodeError = true;
                                DebugLog.logError(TAG, "解析数据错误");
                                break;
                            } else if (decodeSize > 0) {

                                if (hasResult && handler != null) {
                                    // Results go to the Handler with what = 100 or 101, arg1 =
                                    // child type and arg2 = main type, then also to EventBus.
                                    message = handler.obtainMessage(resultWhat,
                                            childType, mainType, result);
                                    handler.sendMessage(message);
                                }
                                if (hasResult) {
                                    postMessage(resultWhat, childType, mainType, result);
                                }
                                // The consumed frame is removed: with 300 bytes buffered and a
                                // 120-byte frame, 180 bytes move to the front and parsing
                                // continues.
                                int dm = recvLen - decodeSize;
                                if (dm > 0) {
                                    System.arraycopy(recvBuf, decodeSize, recvBuf, 0, dm);
                                    recvLen = dm;
                                } else {
                                    recvLen = 0;
                                    break;
                                }
                            } else {
                                // Zero means an incomplete frame; the loop waits for the next
                                // read.
                                break;
                            }
                        }
                        if (decodeError) {
                            break;
                        }
                    }
                }
                long now = System.currentTimeMillis();
                // 超过20秒无数据过来 处理 20秒 客户端断连
                if (lastReadTime > 0 && (now - lastReadTime) >= 20 * 1000) {
                    DebugLog.logError(TAG, "请求数据超时");
                    status = "请求数据超时!";
                    break;
                }
                if (idle) {// 避免CPU空转，非阻塞模式必须sleep...
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                }
            }
            // Every exit path closes the channel and reports once, with the status text set by the
            // path taken.
            close();
            DebugLog.logInfo(TAG, "开始处理错误信息--->" + 0 + status);
            reportError(0, status);
        }

        /**
         * Synchronized so that callers on other threads see the channel as set or cleared by this
         * thread.
         */
        private synchronized boolean isChannelConnected() {
            return channel != null && channel.isConnected();
        }

        /**
         * Can be called from this thread or via disconnect from another. Clearing running lets the
         * loop finish, and the buffers are reset only when a channel exists.
         */
        private synchronized void close() {
            running = false;
            packetSeq = 0;
            recvSeq = 0;
            if (channel != null) {
                lastReadTime = -1;
                running = false;
                sendLen = 0;
                recvLen = 0;
                buffer.clear();
                try {
                    channel.close();
                } catch (IOException e) {
                    DebugLog.logError(e.toString());
                }
                channel = null;
            }
        }

        public int appendSend(byte[] buf, int offset, int len, boolean tick) {
            synchronized (this) {
                // A chunk that does not fit is rejected whole, so a request is never split between
                // buffer and nothing.
                if ((sendLen + len) > sendBuf.length) {
                    return -1;
                }
                System.arraycopy(buf, offset, sendBuf, sendLen, len);
                sendLen += len;
                return sendLen;
            }
        }

        public int append(byte[] buf, int offset, int len) {
            return appendSend(buf, offset, len, false);
        }
    }

    //公用发送消息
    private void postMessage(int resultWhat, int childType, int handlerWhat, Object result) {
        // The Message is a plain container carried inside MessageParams, not sent through a
        // Handler.
        Message msg = new Message();
        msg.what = resultWhat;
        msg.arg1 = childType;
        msg.arg2 = handlerWhat;
        msg.obj = result;
        // Unlike postResult, the main type is passed before the child type to the MessageParams
        // constructor.
        MessageParams params = new MessageParams(0, resultWhat, handlerWhat, childType, result, msg);
        EventBus.getDefault().post(params);
    }

    /**
     * 145 10
     */
    private void handleStockInfo(byte[] buf, PacketHeader head, int len) {
        // Single-frame response published at once, tagged with the page id from status.
        StockInfo stockInfo = QuotePacketParser.parseStockInfo(buf, len);
        stockInfo.pageId = head.status;
        result = stockInfo;
        hasResult = true;
    }

    /**
     * 145 36 股票查询
     */
    private void handleStockList(byte[] buf, int len, PacketHeader head) {
        // The first packet clears the shared list; the final result is a plain List of StockInfo,
        // not a StockListData.
        if (head.count == 0) {// 多包处理逻辑
            app.mStockInfos.clear();
        }
        List<StockInfo> num = QuotePacketParser.parseStockInfoPage(buf, len, head.status);
        app.mStockInfos.addAll(num);
        DebugLog.logInfo(TAG, "多包 PackageNo：" + head.count +
                "PackageNum:" + head.sequence);
        if (head.count == head.sequence - 1) {// 多包处理的情况
            List<StockInfo> stockList = new ArrayList<>();
            stockList.addAll(app.mStockInfos);
            result = stockList;
            hasResult = true;
            DebugLog.logInfo(TAG, "[145,36]--->num：" + stockList.size());
            app.mStockInfos.clear();
        }
    }

    /**
     * 145 71
     */
    private void handleBlockList(byte[] buf, int len, PacketHeader head) {
        List<ZhdcSectionBean> datas = QuotePacketParser.parseZhdcList(buf, len);
        // Created only when the first packet of a response arrives.
        if (pendingItems == null) {
            pendingItems = new ArrayList<>();
        }

        pendingItems.addAll(datas);
        if (head.count == head.sequence - 1) {
            // The list returned by this packet's parse is emptied and refilled with every gathered
            // row, then used as the result.
            datas.clear();
            datas.addAll(pendingItems);
            result = datas;
            hasResult = true;

            pendingItems.clear();
            pendingItems = null;
        }
    }

    private void mergeStockListPage(PacketHeader head, StockListData data) {
        // The first packet registers an empty accumulator keyed by the code, market and date it
        // carries; later packets are matched by those same three values.
        if (head.count == 0) {
            CacheKey cacheKey = new CacheKey();
            cacheKey.zqdm = data.zqdm;
            cacheKey.market = data.market;
            cacheKey.hydate = data.hydate;
            StockListData stockListData = new StockListData();
            pendingStockLists.put(cacheKey, stockListData);
        }

        StockListData target;
        CacheKey tempKey;
        for (Map.Entry<CacheKey, StockListData> item : pendingStockLists.entrySet()) {
            tempKey = item.getKey();
            // Matching compares fields directly rather than relying on map lookup; a page whose
            // packet 0 was never seen matches nothing and is dropped.
            if (data.market == tempKey.market
                    && TextUtils.equals(tempKey.zqdm, data.zqdm)
                    && data.hydate == tempKey.hydate) {
                target = item.getValue();
                target.mStockInfos.addAll(data.mStockInfos);
                if (head.count == head.sequence - 1) {
                    StockListData stockListData = new StockListData();
                    stockListData.pageID = head.status;
                    stockListData.market = data.market;
                    stockListData.zqdm = data.zqdm;
                    stockListData.mStockInfos.addAll(target.mStockInfos);
                    // Total count and page id come from the last packet; the rows are copied so
                    // the accumulator can be reset.
                    stockListData.totalNum = data.totalNum;
                    result = stockListData;
                    hasResult = true;

                    target.reset();
                    pendingStockLists.remove(tempKey);
                    // Required because the entry was just removed while iterating entrySet;
                    // continuing would throw ConcurrentModificationException.
                    break;
                }
            }
        }
    }


}
