/*
 * Builds trade requests as record sets and serializes each one into a 2048-byte buffer after a
 * 16-byte header slot. The payload is encrypted in place with key, and PacketCodec writes the
 * header before the bytes go to the delegate connector. The many send and query methods differ
 * only in the main and sub type they pass and in which TradeRequestBuilder2 helper fills the
 * record set; most of them go through decodeMdbf. connectTrade sends its handshake under the
 * session key copied into key and then mixes fresh random bytes into key, so requests sent later
 * are encrypted under the mixed key. subscribeCodes creates the delegate that sendBytes writes to,
 * and a timer can send a heartbeat every 30 seconds.
 */
package trade.protocol;

import android.os.Handler;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.AuthCodeInfo;
import com.sellalia.common.bean.BankDataInfo;
import com.sellalia.common.bean.ModfiyPwdBean;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.bean.StockBaseBean;
import com.sellalia.common.bean.StockPos;
import com.sellalia.common.bean.StockPosition;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.bean.WarnBean;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.TradeUtils;

import app.net.ConnectionManager;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 类说明：客户端与服务器端的一个数据连接
 */
public class TradeConnection implements net.valsarex.trade.TradeConnection{
    private final static String TAG = "u";

    /**
     * Holds 16 key bytes plus a zero at index 16; connectTrade and connectTradeWithFlag rewrite
     * the zero after copying and after mixing. CryptoUtil.encrypt receives the whole array.
     */
    public byte[] key;

    private Timer timer;

    public QlMobileApp app;

    private Handler handler;


    /**
     * Scratch array for subscribeCodes; its length of 10 caps how many names are kept.
     */
    private String[] sortBuffer;

    private int sortCount;

    /**
     * Entries past sortCount can be left over from an earlier call; Arrays.copyOf leaves them out.
     */
    private String[] sortedNames;

    /**
     * Set by decodeMdbf and sendPacketWithFlag, but not by decodeMdbfPart or the heartbeat.
     */
    public int lastMainType;

    public int lastSubType;

    public WorkerThread worker;
    /**
     * Each of the three packet builders overwrites this with the sub type before framing.
     */
    public int requestCode;
    public int sequence;
    public LzwDecoder packer;
    /**
     * Keyed by sub type, with the requestCode just taken from that same sub type as the value, so
     * each entry maps a sub type to itself. Type 144 requests with sub type 20 or 21 are not
     * recorded.
     */
    public Map<Integer, Integer> requestCodeMap;

    /**
     * Created by subscribeCodes; sendBytes and setHandler forward to it.
     */
    private net.valsarex.trade.TradeConnection delegate;

    public TradeConnection(QlMobileApp app)
    {
        super();
        this.app = app;

        this.requestCodeMap = new HashMap<>();
        this.key = new byte[17];

        this.packer = new LzwDecoder();
        ByteBuffer.allocateDirect(8100);
        this.sortBuffer = new String[10];
        this.sortCount = 0;
        this.sortedNames = new String[10];
    }

    public void subscribeCodes(String[] sortedNames, int sortedNameCount)
    {
        // Works in two passes: names that start with an ASCII digit come first, then the rest,
        // each group keeping input order. Null and empty names are dropped and at most 10 names
        // are kept. Example: {"SH", "600000", "", "000001"} gives 600000, 000001, SH.
        this.sortCount = 0;
        for (int i = 0; i < sortedNameCount; i++) {
            String name = sortedNames[i];
            if ((name == null) || (name.length() < 1)) {
                continue;
            }
            char firstChar = name.charAt(0);
            if ((firstChar >= '0') && (firstChar <= '9')) {
                if (this.sortCount < this.sortBuffer.length) {
                    this.sortBuffer[(this.sortCount++)] = name;
                }
            }
        }

        for (int i = 0; i < sortedNameCount; i++) {
            String name = sortedNames[i];
            if ((name == null) || (name.length() < 1)) {
                continue;
            }
            char firstChar = name.charAt(0);
            if ((firstChar < '0') || (firstChar > '9')) {
                if (this.sortCount < this.sortBuffer.length) {
                    this.sortBuffer[(this.sortCount++)] = name;
                }
            }
        }
        for (int i = 0; i < sortCount; i++) {
            this.sortedNames[i] = this.sortBuffer[i];
        }
        // Replaces any earlier delegate with one built from exactly the sortCount ordered names.
        this.delegate = ConnectionManager.getInstance().createGpConnector(Arrays.asList(Arrays.copyOf(this.sortedNames, this.sortCount)));
    }

    public boolean checkWorker() {
        if (this.worker == null) {
            return false;
        }
        if (!this.worker.isConnected())
        {
            return false;
        }
        return true;
    }

    public int sendTradeHeartbeat() {
        // Sends only when isGpLogin is set and checkWorker succeeds. The skip path, the send path
        // and the exception path all return 0, so the result says nothing about delivery.
        if ((this.app.isGpLogin) && (checkWorker()))
            try {
                DebugLog.logDebug(TAG, "SendTradeHeartRequest: 开始发送心跳");
                RecordSet query = new RecordSet();
                // Fields 1 and 2 carry ZJZH and PassWord, the same slots sendWarnSetting fills
                // from zjzh and Pwd.
                query.setString(1, this.app.gpAccountInfo.mBasicInfo.ZJZH);
                query.setString(2, this.app.gpAccountInfo.mBasicInfo.PassWord);

                byte[] buf = new byte[2048];
                // The payload starts at offset 16, which leaves the first 16 bytes for the header
                // that PacketCodec writes.
                int lzwsize = query.serialize(0, 1, buf, 16, buf.length - 16);
                if (lzwsize >= 0) {
                    lzwsize = CryptoUtil.encrypt(buf, 16, lzwsize, buf, 16, buf.length - 16, this.key);
                }
                // Unlike the other requests, the heartbeat goes to worker instead of the delegate.
                // It uses a fixed request code of 2 and adds no requestCodeMap entry.
                lzwsize = PacketCodec.encodeCompact(146, 2, 1, this.sequence, 2, buf, 0, lzwsize + 16, 1);
                DebugLog.logInfo(this.TAG, "SendHeartRequest-->MainType: 146 ChildType:2");
                worker.sendData(buf, 0, lzwsize);
            }
            catch (Exception ex) {
                DebugLog.logError(TAG, ex.toString());

                return 0;
            }
            return 0;
    }

    public void startHeartbeat() {
        // First runs after 30 seconds, then every 30 seconds on the Timer's own thread until
        // stopHeartbeat cancels it.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendTradeHeartbeat();
            }
        }, 30000L, 30000L);
    }

    public synchronized void cancelPending() {
        // Only the shared ConnectionManager is asked to close connection 5; this object's delegate
        // and timer are left as they were.
        ConnectionManager.getInstance().closeConnection(5);
    }

    public void connectWithVersion() {
        connectTrade("20090514.01");
    }

    public void stopHeartbeat() {
        // A second call finds timer null and does nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void sendOrderCancel(OrderBean orderBean, int markaet, String symbol){
        decodeMdbf(6, 2, TradeRequestBuilder2.buildOrderSubmitExParams(orderBean,markaet,symbol));
    }

    public int querySdxA(SdxInfo sdxInfo) {
        return decodeMdbf(1, 34, TradeRequestBuilder2.buildSdxSubscribeParams(sdxInfo));
    }

    public void sendOrderModify(OrderBean orderBean, int marketno, String symbol) {
        decodeMdbf(146, 26, TradeRequestBuilder2.buildOrderWithStateParams(orderBean,marketno,symbol));
    }

    public int querySdxB(SdxInfo sdxInfo) {
        return decodeMdbf(1, 39, TradeRequestBuilder2.buildSdxQueryParams(sdxInfo));
    }





    public void sendQuery(String token, int sign) {
        RecordSet query = new RecordSet();
        query.setString(20, token);
        // sign selects the request. 34 adds fields 21, 22, 25 and 26 and sends 150/121; 52 sends
        // 146/70; any other value sends 146/253 with only the token.
        if (sign == 34) {
            query.setString(25, "def");
            query.setString(22, "5");
            query.setString(21, "xxx[%s]xx");
            query.setString(26, "QLSJ");
            decodeMdbf(150, 121, query);
        } else if (sign == 52) {
            decodeMdbf(146, 70, query);
        } else {
            decodeMdbf(146, 253, query);
        }
    }

    public int querySdxC(SdxInfo sdxInfo) {
        return decodeMdbf(1, 6, TradeRequestBuilder2.buildSdxSubscribeParams(sdxInfo));
    }

    public int querySdxD(SdxInfo sdxInfo) {
        return decodeMdbf(1, 37, TradeRequestBuilder2.buildSdxQueryParams(sdxInfo));
    }

    public void sendBankTransfer(BankDataInfo bankDataInfo) {
        decodeMdbf(146, 44, TradeRequestBuilder2.buildBankBindParams(bankDataInfo));
    }

    public void sendOrderWithdraw(OrderBean orderBean,int market,String orderno) {
        decodeMdbf(146, 27, TradeRequestBuilder2.buildOrderModifyParams(orderBean,market,orderno));
    }

    public void sendAccountQuery(String account) {
        RecordSet query = new RecordSet();
        query.setString(20, account);
        decodeMdbf(146, 72, query);
    }

    public int querySdxE(SdxInfo sdxInfo) {
        return decodeMdbf(1, 36, TradeRequestBuilder2.buildSdxQueryParams(sdxInfo));
    }

    public int sendBaseInfo(TradeBaseBean baseBean) {
        return decodeMdbf(18, 1, TradeRequestBuilder2.buildTradeBaseParams(baseBean));
    }

    public void sendBankQuery(BankDataInfo bankDataInfo) {
        decodeMdbf(146, 43, TradeRequestBuilder2.buildBankTransferParams(bankDataInfo));
    }

    @Override
    public void setHandler(Handler h)
    {
        // Once a delegate exists, the handler goes only to it and the local field keeps its old
        // value. So getHandler returns only a handler set before subscribeCodes, and a null
        // handler is ignored when there is no delegate.
        if (this.delegate != null) {
            this.delegate.setHandler(h);
        }
        else if (h != null) {
            this.handler = h;
        }
    }

    public int querySdxF(SdxInfo sdxInfo) {
        return decodeMdbf(1, 34, TradeRequestBuilder2.buildSdxSubscribeParams(sdxInfo));
    }

    @Override
    public Handler getHandler() {
        return this.handler;
    }

    public void sendBankDetail(BankDataInfo bankDataInfo) {
        decodeMdbf(146, 41, TradeRequestBuilder2.buildBankTransferDetailParams(bankDataInfo));
    }

    @Override
    public int sendBytes(byte[] buf, int offset, int size) {
        // Returns 0 whatever the delegate does, so every request method built on sendBytes reports
        // 0.
        this.delegate.sendBytes(buf, offset, size);
        return 0;
    }

    @Override
    public int decodeMdbfPart(int mainType, int subType, RecordSet recordSet) {
        byte[] buf = new byte[2048];
        // Passes recordSet.getCount() as the second serialize argument, where decodeMdbf and
        // sendPacketWithFlag pass 1.
        int lzwsize = recordSet.serialize(0, recordSet.getCount(), buf, 16, buf.length - 16);
        this.requestCode = subType;

        // Type 144 with sub type 20 or 21 is framed by encodeSpecial without encryption and
        // without a requestCodeMap entry. Every other request is encrypted in place with key and
        // framed by encodeCompact.
        if ((mainType == 144) && ((subType == 20) || (subType == 21)))
        {
            DebugLog.logDebug(TAG, "maintype==144 && (subtype==20 || subtype==21)");
            if (lzwsize >= 0) {
                lzwsize = PacketCodec.encodeSpecial(mainType, subType, 0, this.sequence, this.requestCode, buf, 0, lzwsize + 16, 1);
            }
        } else {
            if (lzwsize >= 0) {
                lzwsize = CryptoUtil.encrypt(buf, 16, lzwsize, buf, 16, buf.length - 16, this.key);
            }
            DebugLog.logDebug(TAG, "AddRequest--->mRequestCode = " + this.requestCode);
            this.requestCodeMap.put(subType, this.requestCode);
            lzwsize = PacketCodec.encodeCompact(mainType, subType, 0, this.sequence, this.requestCode, buf, 0, lzwsize + 16, 1);
        }
        return sendBytes(buf, 0, lzwsize);
    }

    @Override
    public int decodeMdbf(int mainType, int subType, RecordSet queryResult) {
        byte[] buf = new byte[2048];
        // Serialization starts at offset 16 and encryption runs in place, so the codec gets
        // lzwsize + 16 as the framed length and writes the header in front of the payload in the
        // same buffer.
        int lzwsize = queryResult.serialize(0, 1, buf, 16, buf.length - 16);
        this.requestCode = subType;

        if ((mainType == 144) && ((subType == 20) || (subType == 21)))
        {
            DebugLog.logDebug(TAG, "maintype==144 && (subtype==20 || subtype==21)");
            if (lzwsize >= 0) {
                lzwsize = PacketCodec.encodeSpecial(mainType, subType, 0, this.sequence, this.requestCode, buf, 0, lzwsize + 16, 1);
            }
        } else {
            if (lzwsize >= 0) {
                lzwsize = CryptoUtil.encrypt(buf, 16, lzwsize, buf, 16, buf.length - 16, this.key);
            }
            DebugLog.logDebug(TAG, "AddRequest--->mRequestCode = " + this.requestCode);
            this.requestCodeMap.put(subType, this.requestCode);
            // Differs from decodeMdbfPart by framing with encodeWithFlag and flag 0;
            // sendPacketWithFlag follows the same path with a flag chosen by the caller.
            lzwsize = PacketCodec.encodeWithFlag(mainType, subType, 0, this.sequence, this.requestCode, buf, 0, lzwsize + 16, 1);
        }
        // Recorded on both branches, after framing and before sending.
        this.lastMainType = mainType;
        this.lastSubType = subType;
        return sendBytes(buf, 0, lzwsize);
    }

    public int sendPacketWithFlag(int mainType, int subType, RecordSet queryResult, int flag) {
        byte[] buf = new byte[2048];
        int lzwsize = queryResult.serialize(0, 1, buf, 16, buf.length - 16);
        this.requestCode = subType;

        if ((mainType == 144) && ((subType == 20) || (subType == 21)))
        {
            DebugLog.logDebug(TAG, "maintype==144 && (subtype==20 || subtype==21)");
            if (lzwsize >= 0) {
                lzwsize = PacketCodec.encodeSpecial(mainType, subType, 0, this.sequence, this.requestCode, buf, 0, lzwsize + 16, 1);
            }
        } else {
            if (lzwsize >= 0) {
                lzwsize = CryptoUtil.encrypt(buf, 16, lzwsize, buf, 16, buf.length - 16, this.key);
            }
            DebugLog.logDebug(TAG, "AddRequest--->mRequestCode = " + this.requestCode);
            this.requestCodeMap.put(subType, this.requestCode);
            lzwsize = PacketCodec.encodeWithFlag(mainType, subType, flag, this.sequence, this.requestCode, buf, 0, lzwsize + 16, 1);
        }
        this.lastMainType = mainType;
        this.lastSubType = subType;
        return sendBytes(buf, 0, lzwsize);
    }

    public int connectTrade(String version) {
        DebugLog.logInfo(TAG, "开始股票交易连接[146,0]");
        // 1024 random bytes plus a trailing zero, sent as field 21 of the handshake beside the
        // version string in field 20.
        byte[] randPasswd = new byte[1025];
        CryptoUtil.fillRandom(randPasswd, 1024);
        randPasswd[1024] = 0;

        RecordSet query = new RecordSet();
        query.setString(20, version);
        query.setBytes(21, randPasswd);

        // key must hold the session key while the handshake is encrypted, and it is mixed with the
        // random bytes only after decodeMdbf returns. Moving mixKey above the send would encrypt
        // the handshake under the mixed key instead.
        System.arraycopy(CryptoUtil.sessionKey,0,this.key,0,16);
        this.key[16] = 0;
        decodeMdbf(146, 0, query);
        CryptoUtil.mixKey(randPasswd, 1024, this.key, 16);
        this.key[16] = 0;
        return 0;
    }

    public int connectTradeWithFlag(String version, int flag) {
        DebugLog.logInfo(TAG, "开始股票交易连接[146,0]");
        byte[] randPasswd = new byte[1025];
        CryptoUtil.fillRandom(randPasswd, 1024);
        randPasswd[1024] = 0;

        RecordSet query = new RecordSet();
        query.setString(20, version);
        query.setBytes(21, randPasswd);

        // Same handshake and key order as connectTrade, but the packet is framed through
        // sendPacketWithFlag, so the header carries flag.
        System.arraycopy(CryptoUtil.sessionKey,0,this.key,0,16);
        this.key[16] = 0;
        sendPacketWithFlag(146, 0, query, flag);
        CryptoUtil.mixKey(randPasswd, 1024, this.key, 16);
        this.key[16] = 0;
        return 0;
    }

    public int login(TradeLoginBean tradeLoginBean) {
        // The bean's ip is overwritten with what TradeUtils.getLocalIpAddress returns for the
        // current delegate, before the login record set is built.
        tradeLoginBean.ip = TradeUtils.getLocalIpAddress(this.delegate);

        return decodeMdbf(146, 1, TradeRequestBuilder2.buildTradeLoginParams(tradeLoginBean));
    }

    public int loginWithFlag(TradeLoginBean tradeLoginBean, int flag) {
        tradeLoginBean.ip = TradeUtils.getLocalIpAddress(this.delegate);

        return sendPacketWithFlag(146, 1, TradeRequestBuilder2.buildTradeLoginParams(tradeLoginBean), flag);
    }

    public int sendStockPos(StockPos stockPos) {
        return decodeMdbf(146, 10, TradeRequestBuilder2.buildStockHoldingParams(stockPos));
    }

    public int sendWarnSetting(WarnBean warnBean) {
        RecordSet query = new RecordSet();
        query.setString(1, warnBean.zjzh);
        query.setString(2, warnBean.Pwd);

        query.setString(7, warnBean.market);
        query.setString(8, warnBean.zqdm);
        query.setString(14, warnBean.mmlb);
        return decodeMdbf(146, 19, query);
    }

    public void sendStockBase(StockBaseBean stockBaseBean, int which) {
        decodeMdbf(146, 2, TradeRequestBuilder2.buildStockBaseParams(stockBaseBean,which));
    }

    public void sendOrder(OrderBean orderBean, int marketNo, String code) {
        decodeMdbf(3, 0, TradeRequestBuilder2.buildOrderSubmitOptParams(orderBean,marketNo,code));
    }

    public void sendStockPosition(StockPosition stockPosition,int which) {
        // which becomes the sub type directly, unlike sendStockBase, where which goes only to the
        // builder and the sub type stays 2.
        decodeMdbf(146, which, TradeRequestBuilder2.buildStockPositionParams(stockPosition));
    }

    public int sendOrderQuery(OrderBean orderBean) {
        return decodeMdbf(146, 28, TradeRequestBuilder2.buildOrderCancelParams(orderBean));
    }

    public void sendAuthCode(AuthCodeInfo authCodeInfo, int sign) {
        RecordSet query = new RecordSet();
        query.setString(20, authCodeInfo.phone);
        query.setString(21, authCodeInfo.authCode);
        DebugLog.logInfo("phone:" + authCodeInfo.phone);
        // Only signs 34 and 52 send anything; any other sign builds the record set and drops it.
        // Sign 52 also carries authCodeID in field 22.
        if (sign == 34) {
            query.setString(25, "def");
            query.setString(24, "60");
            decodeMdbf(150, 122, query);
        } else if (sign == 52) {
            query.setString(22, authCodeInfo.authCodeID);
            decodeMdbf(146, 71, query);
        }
    }

    public int changePassword(ModfiyPwdBean modfiyPwdBean) {
        return decodeMdbf(146, 25, TradeRequestBuilder2.buildModifyPwdParams(modfiyPwdBean));
    }

    public int sendBaseQuery(TradeBaseBean tradeBaseBean) {
        return decodeMdbf(18, 0, TradeRequestBuilder2.buildTradeBaseParams(tradeBaseBean));
    }

    public int querySdxG(SdxInfo sdxInfo) {
        return decodeMdbf(1, 4, TradeRequestBuilder2.buildSdxMutualParams(sdxInfo));
    }

    public void sendBankRequest(BankDataInfo bankDataInfo) {
        decodeMdbf(146, 40, TradeRequestBuilder2.buildBankQueryParams(bankDataInfo));
    }

    /**
     * As declared here, sendData sends nothing and returns 0, and isConnected returns false. So
     * checkWorker, and with it the heartbeat, succeeds only with a subclass that overrides them.
     */
    public class WorkerThread extends Thread {
        public int sendData(byte[] buf, int offset, int size) {
            return 0;
        }

        public boolean isConnected() { return false; }
    }

    // Names the broker screens call
    public void setMainHandler(Handler h) {
        setHandler(h);
    }

    public int queryRiskPaper(SdxInfo sdxInfo) {
        // Sends the same request as querySdxB: sub type 39 under main type 1.
        return querySdxB(sdxInfo);
    }
}
