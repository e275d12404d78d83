/*
 * Builds and sends request packets for a trading protocol. Each request method fills a RecordSet
 * of numbered fields, either directly or through TradeRequestBuilder2, and passes it with a main
 * and child type to one of four encoders. An encoder serializes the fields into a 2048-byte buffer
 * after 16 reserved bytes and encrypts them with cryptKey, except for main type 144 with child 20
 * or 21. It then frames the packet through PacketCodec and hands it to sendBytes, which forwards
 * it to the connection created by setCodeList. startOptionConnect sends the handshake under the
 * base key from CryptoUtil.sessionKey and only afterwards mixes random session bytes into
 * cryptKey, so requests sent after it use the mixed key. afterLogin starts a ten-second heartbeat
 * that sends only while the app reports a trade login.
 */
package trade.protocol;

import android.os.Handler;
import android.util.Log;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.AuthCodeInfo;
import com.sellalia.common.bean.AutoRightBean;
import com.sellalia.common.bean.AutoRightQueryBean;
import com.sellalia.common.bean.BankDataInfo;
import com.sellalia.common.bean.CoveredEntrust;
import com.sellalia.common.bean.DisEntrustBean;
import com.sellalia.common.bean.GroupDepositBean;
import com.sellalia.common.bean.ModfiyPwdBean;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.common.bean.PermissionOpenBean;
import com.sellalia.common.bean.PermissionQueryBean;
import com.sellalia.common.bean.QuEnableLockAmountBean;
import com.sellalia.common.bean.QuMaxAmount;
import com.sellalia.common.bean.QuerQqinforBean;
import com.sellalia.common.bean.QueryTransferNumBean;
import com.sellalia.common.bean.QuotaBean;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.bean.StockPosition;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.bean.TradePosition;
import com.sellalia.common.bean.ZuheXingQuanBean;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.TradeUtils;
import app.net.ConnectionManager;
import net.valsarex.trade.TradeConnection;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TradeRequestSender implements TradeConnection {
    private static final String TAG = "x";
    /**
     * Counts requestMaxAmount2 calls. Because requestMaxAmount2 delegates to requestMaxAmount1,
     * one such call raises both this counter and request146Count1.
     */
    int request146Count2 = 0;
    int request146Count1 = 0;
    /**
     * Counts sendMaxAmount calls; the value is only logged.
     */
    private int request1002Count = 0;
    private QlMobileApp app;
    /**
     * Holds at most ten codes, filled by setCodeList with digit-led codes first; any codes past
     * ten are dropped.
     */
    private String[] digitCodes;
    /**
     * Number of filled slots in digitCodes and sortedCodes; only these leading slots are used.
     */
    private int digitCount;
    private String[] sortedCodes;
    /**
     * Holds the running heartbeat timer, or null after stopHeartbeat cancels it.
     */
    private Timer heartbeatTimer;
    /**
     * lastMainType and lastSubType are written only by decodeMdbf and decodeMdbfOpt, so requests
     * sent through decodeMdbfPart or decodeMdbfPartOpt leave them unchanged.
     */
    public int lastMainType;
    public int lastSubType;
    /**
     * Every encoder sets this to the child id before framing, so it always equals the child type
     * of the most recent request that went through an encoder.
     */
    public int requestCode;
    /**
     * Maps a child id to its request code, which equals the child id itself. A repeated child id
     * overwrites its entry. The 144/20 and 144/21 path never adds entries.
     */
    public Map<Integer, Integer> requestCodeMap;
    /**
     * Passed as the sequence argument to every encoder and to the heartbeat; this class reads it
     * but never writes it.
     */
    public int requestSeq;
    /**
     * Created by setCodeList. sendBytes and setHandler delegate to it, so sendBytes needs
     * setCodeList to have run first.
     */
    public TradeConnection connection;
    /**
     * Sixteen key bytes plus a trailing zero, which startOptionConnect resets after each change to
     * the key.
     */
    public byte[] cryptKey;
    public LzwDecoder lzwDecoder;
    /**
     * Used only by sendHeartbeat to send. The constructor does not set it, so it must be assigned
     * before a heartbeat fires after login.
     */
    public SocketThread socketThread;
    /**
     * Stored only when setHandler runs while connection is still null.
     */
    private Handler handler;

    public TradeRequestSender(QlMobileApp app) {
        this.app = app;
        this.requestCodeMap = new HashMap<Integer, Integer>();
        this.cryptKey = new byte[17];
        this.lzwDecoder = new LzwDecoder();
        ByteBuffer.allocateDirect(9100);
        this.digitCodes = new String[10];
        this.digitCount = 0;
        this.sortedCodes = new String[digitCodes.length];
    }


    /**
     * Reorders the first count entries so that codes starting with an ASCII digit come first and
     * the rest follow, each group kept in input order. Null and empty entries are skipped. For
     * example, ["A1","600","","B2","510"] with count 5 gives 600, 510, A1, B2 and digitCount 4.
     * count must not exceed codeList.length.
     */
    public void setCodeList(String[] codeList, int count) {
        // Resets the fill position so each call rebuilds the list from scratch instead of
        // appending to the previous one.
        digitCount = 0;
        //先放数字开头的代码
        for (int i = 0; i < count; i++) {
            String code = codeList[i];
            if (code != null && code.length() >= 1) {
                char c = code.charAt(0);
                // Once ten codes are stored, any further digit-led codes are ignored.
                if (c >= '0' && c <= '9' && digitCount < digitCodes.length) {
                    digitCodes[digitCount++] = code;
                }
            }
        }
        //再放非数字开头的代码
        for (int i = 0; i < count; i++) {
            String code = codeList[i];
            if (code != null && code.length() >= 1) {
                char c = code.charAt(0);
                // Non-digit codes only take the slots the digit-led codes left free; ten digit
                // codes leave none.
                if ((c < '0' || c > '9') && digitCount < digitCodes.length) {
                    digitCodes[digitCount++] = code;
                }
            }
        }
        // Only the first digitCount slots are overwritten, and only those slots are passed on.
        for (int i = 0; i < digitCount; i++) {
            sortedCodes[i] = digitCodes[i];
        }
        // Each call replaces connection with a new connector built from exactly digitCount codes.
        connection = ConnectionManager.getInstance()
                .createQqConnector(Arrays.asList(Arrays.copyOf(sortedCodes, digitCount)));
    }

    /**
     * Reports the state of connection id 4 in ConnectionManager, the same id that
     * closeAllConnections closes.
     */
    public boolean isSocketReady() {
        return ConnectionManager.getInstance().isConnected(4);
    }

    public int requestStatus() {
        // Sends request 146/73 with an empty RecordSet.
        return decodeMdbf(146, 73, new RecordSet());
    }

    /**
     * Sends a 146/217 packet carrying the account and password straight through socketThread,
     * bypassing sendBytes. It leaves requestCode, requestCodeMap and the last-type fields
     * untouched. It returns 0 whether it sends, skips or catches an exception.
     */
    public int sendHeartbeat() {

        if (app.isTradeLogin) {
            if (app != null && app.mTradeqqNet != null) {
                try {
                    RecordSet paras = new RecordSet();
                    paras.setString(1, app.qqAccountInfo.mBasicInfo.ZJZH);
                    paras.setString(2, app.qqAccountInfo.mBasicInfo.PassWord);
                    byte[] buffer = new byte[2048];
                    // Serializes with the arguments 0 and 1, like decodeMdbf, whereas
                    // decodeMdbfPart passes rs.getCount().
                    int length = paras.serialize(0, 1, buffer, 16, buffer.length - 16);
                    // Encryption runs in place only when serialization returned a non-negative
                    // length.
                    if (length >= 0) {
                        length = CryptoUtil.encrypt(buffer, 16, length, buffer, 16, buffer.length
                                - 16, cryptKey);
                    }
                    // Gives the codec the whole buffer from offset 0, including the 16 reserved
                    // bytes, with the request code fixed at 217. The value it returns is the
                    // number of bytes sent.
                    length = PacketCodec.encodeRequest(146, 217, 1, requestSeq, 217, buffer,
                            0, length + 16, 1);
                    DebugLog.logInfo(TAG, "SendHeartRequest-->MainType: " + 146 + " ChildType:"
                            + 217);
                    socketThread.send(buffer, 0, length);
                    return 0;
                } catch (Exception e) {
                    DebugLog.logError(TAG, e.toString());
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * The first heartbeat runs 10 seconds after scheduling and then every 10 seconds on the
     * Timer's own thread, not the Android main thread. Each call creates a new Timer.
     */
    public void startHeartbeat() {
        heartbeatTimer = new Timer();
        heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendHeartbeat();
            }
        }, 10 * 1000, 10 * 1000);
    }

    /**
     * Closes connection id 4 through ConnectionManager, the id that isSocketReady checks.
     */
    public synchronized void closeAllConnections() {
        ConnectionManager.getInstance().closeConnection(4);
    }


    public void requestVersion() {
        // Starts the handshake with a fixed version string, exchange slot 0.
        startOptionConnect("20090514.01");
    }

    /**
     * Repeat calls do nothing, and clearing the field lets a later startHeartbeat create a fresh
     * timer.
     */
    public void stopHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }

    public class SocketThread extends Thread {
        public boolean isReady() {
            throw null;
        }

        public int send(byte[] buffer, int offset, int length) {
            throw null;
        }
    }

    public int requestSdx34(SdxInfo sdxInfo) {
        // requestSdx34 and requestSdxSubscribe build identical 1/34 packets from the same builder.
        return decodeMdbf(1, 34, TradeRequestBuilder2.buildSdxSubscribeParams(sdxInfo));
    }

    public int requestSdx36(SdxInfo sdxInfo) {
        return decodeMdbf(1, 36, TradeRequestBuilder2.buildSdxQueryParams(sdxInfo));
    }

    public int requestSdx6(SdxInfo sdxInfo) {
        // Child 6 reuses the subscribe parameters, while children 36, 37 and 39 use the query
        // builder.
        return decodeMdbf(1, 6, TradeRequestBuilder2.buildSdxSubscribeParams(sdxInfo));
    }

    public int requestSdx39(SdxInfo sdxInfo) {
        return decodeMdbf(1, 39, TradeRequestBuilder2.buildSdxQueryParams(sdxInfo));
    }

    public int requestSdxSubscribe(SdxInfo sdxInfo) {
        return decodeMdbf(1, 34, TradeRequestBuilder2.buildSdxSubscribeParams(sdxInfo));
    }

    /**
     * Increments its own counter and then delegates, so the packet is the same as
     * requestMaxAmount1's.
     */
    public int requestMaxAmount2(QuMaxAmount bean, int exchangeId) {
        request146Count2++;
        Log.i(TAG, "Request_146_212_2: " + request146Count2);
        return requestMaxAmount1(bean, exchangeId);
    }

    /**
     * Sends check 16/7 with the account in field 148 and the password in field 2. Going through
     * decodeMdbfPart, it serializes rs.getCount() and does not update lastMainType or lastSubType.
     */
    public void requestPasswordCheck(TradeBaseBean paras) {
        RecordSet recs = new RecordSet();
        recs.setString(148, paras.zjzh);
        recs.setString(2, paras.tradePwd);
        decodeMdbfPart(16, 7, recs);
    }

    /**
     * Same as requestPasswordCheck plus the bz value in field 200, sent as child 15.
     */
    public void requestPasswordCheckBz15(TradeBaseBean paras) {
        RecordSet recs = new RecordSet();
        recs.setString(148, paras.zjzh);
        recs.setString(2, paras.tradePwd);
        recs.setString(200, paras.bz);
        decodeMdbfPart(16, 15, recs);
    }

    /**
     * Same fields as requestPasswordCheckBz15, sent as child 50.
     */
    public void requestPasswordCheckBz50(TradeBaseBean paras) {
        RecordSet recs = new RecordSet();
        recs.setString(148, paras.zjzh);
        recs.setString(2, paras.tradePwd);
        recs.setString(200, paras.bz);
        decodeMdbfPart(16, 50, recs);
    }


    public void sendTradeBase226(TradeBaseBean bean) {
        // sendTradeBase226, sendBase217 and sendBase245 share one builder and differ only in child
        // type.
        decodeMdbf(146, 226, TradeRequestBuilder2.buildTradeBaseQueryParams(bean));
    }

    public void sendBase217(TradeBaseBean bean) {
        decodeMdbf(146, 217, TradeRequestBuilder2.buildTradeBaseQueryParams(bean));
    }

    public void sendPosition218(TradePosition tradePosition) {
        decodeMdbf(146, 218, TradeRequestBuilder2.buildPositionParams(tradePosition));
    }

    public void sendBankQuery43(BankDataInfo bankDataInfo) {
        decodeMdbf(146, 43, TradeRequestBuilder2.buildBankTransferParams(bankDataInfo));
    }


    /**
     * Picks the route from retCode. 34 sends 150/121 with fixed extra fields 25, 22, 21 and 26. 52
     * sends 146/70 with the phone only. Any other value sends 146/253 with the phone only.
     */
    public void sendPhoneCode(String phone, int retCode) {
        RecordSet result = new RecordSet();
        result.setString(20, phone);
        if (retCode == 34) {
            result.setString(25, "def");
            result.setString(22, "5");
            result.setString(21, "xxx[%s]xx");
            result.setString(26, "QLSJ");
            decodeMdbf(150, 121, result);
        } else if (retCode == 52) {
            decodeMdbf(146, 70, result);
        } else {
            decodeMdbf(146, 253, result);
        }
    }


    /**
     * Field 22 is added only when market is not -1, and field 1767 only when comboCode is
     * non-empty, so those fields are absent from the packet rather than sent as blanks.
     */
    public void sendGroupDeposit114(GroupDepositBean bean) {
        RecordSet recs = new RecordSet();
        recs.setString(148, bean.zjzh);// 资金帐号
        recs.setString(2, bean.passWord);
        if (bean.market != -1) {
            recs.setInt(22, bean.market);
        }
        if (!com.sellalia.utils.StringUtils.isEmpty((CharSequence) bean.comboCode)) {
            recs.setString(1767, bean.comboCode);
        }
        decodeMdbfPart(16, 114, recs);
    }

    public int requestSdx37(SdxInfo sdxInfo) {
        return decodeMdbf(1, 37, TradeRequestBuilder2.buildSdxQueryParams(sdxInfo));
    }

    public void sendBase245(TradeBaseBean bean) {
        decodeMdbf(146, 245, TradeRequestBuilder2.buildTradeBaseQueryParams(bean));
    }

    public void sendBankBind44(BankDataInfo bean) {
        decodeMdbf(146, 44, TradeRequestBuilder2.buildBankBindParams(bean));
    }

    @Override
    public void setHandler(Handler handler) {
        if (connection != null) {
            connection.setHandler(handler);
        } else {
            if (handler != null)
                this.handler = handler;
        }
    }


    public void sendAccount72(String phone) {
        RecordSet result = new RecordSet();
        result.setString(20, phone);
        // Sends 146/72 with the phone in field 20.
        decodeMdbf(146, 72, result);
    }

    @Override
    public Handler getHandler() {
        return this.handler;
    }


    @Override
    public int sendBytes(byte[] buffer, int offset, int length) {
        connection.sendBytes(buffer, offset, length);
        return 0;
    }

    public int requestTradeBase0(TradeBaseBean paras) {
        RecordSet result = TradeRequestBuilder2.buildTradeBaseParams(paras);
        // Sends 18/0 from the trade-base builder; requestTradeBase1 sends the same fields as child
        // 1.
        return decodeMdbf(18, 0, result);
    }

    @Override
    public int decodeMdbfPart(int mainId, int childId, RecordSet rs) {
        byte[] buffer = new byte[2048];
        // The payload starts at offset 16 to leave room for the header, so at most 2032 payload
        // bytes fit.
        int length = rs.serialize(0, rs.getCount(), buffer, 16, buffer.length - 16);

        requestCode = childId;

        // Packets 144/20 and 144/21 are framed with encodeSpecial without encryption, and they are
        // not recorded in requestCodeMap.
        if (mainId == 144 && (childId == 20 || childId == 21)) {
            DebugLog.logDebug(TAG, "maintype==144 && (subtype==20 || subtype==21)");
            if (length >= 0) {
                // This branch frames only when serialization succeeded.
                length = PacketCodec.encodeSpecial(mainId, childId, 0, requestSeq,
                        requestCode, buffer, 0, length + 16, 1);
            }
        } else {
            if (length >= 0) {
                // Encrypts in place, reading and writing the same region starting at 16, and the
                // result replaces length.
                length = CryptoUtil.encrypt(buffer, 16, length, buffer, 16, buffer.length - 16,
                        cryptKey);
            }
            DebugLog.logDebug(TAG, "AddRequest--->mRequestCode = " + requestCode);
            requestCodeMap.put(childId, requestCode);
            // The total length passed is the encrypted payload length plus the 16 reserved bytes.
            // For example, a payload that encrypts to 80 bytes is framed as 96.
            length = PacketCodec.encodeRequest(mainId, childId, 0, requestSeq, requestCode,
                    buffer, 0, length + 16, 1);
        }

        return this.sendBytes(buffer, 0, length);
    }


    public void sendQuota6(QuotaBean bean) {
        // Sends 18/6 from the quota base builder.
        decodeMdbf(18, 6, TradeRequestBuilder2.buildQuotaBaseParams(bean));
    }

    public void sendBank41(BankDataInfo bean) {
        // Sends 146/41 with bank transfer detail parameters.
        decodeMdbf(146, 41, TradeRequestBuilder2.buildBankTransferDetailParams(bean));
    }

    /**
     * Sends every leg field unconditionally, unlike sendGroupDeposit114. It matches
     * sendGroupDeposit112 except for the extra wtNum in field 360 and child 113.
     */
    public void sendGroupDeposit113(GroupDepositBean bean) {
        RecordSet recs = new RecordSet();
        recs.setString(148, bean.zjzh);// 资金帐号
        recs.setString(2, bean.passWord);// 密码
        recs.setString(190, bean.gdzh);
        recs.setInt(22, bean.market);
        recs.setString(1767, bean.comboCode);
        recs.setString(1768, bean.comboId);
        recs.setInt(219, bean.type);
        recs.setString(1769, bean.LegCode1);
        recs.setString(1770, bean.LegDirect1);
        recs.setString(1771, bean.LegCode2);
        recs.setString(1700, bean.LegDirect2);
        recs.setString(360, bean.wtNum);
        decodeMdbfPart(16, 113, recs);
    }


    /**
     * Same steps as decodeMdbfPart, except that exchangeId fills the third codec argument where
     * decodeMdbfPart passes 0.
     */
    public int decodeMdbfPartOpt(int mainId, int childId, RecordSet rs, int exchangeId) {
        byte[] buffer = new byte[2048];
        int length = rs.serialize(0, rs.getCount(), buffer, 16, buffer.length - 16);

        requestCode = childId;

        if (mainId == 144 && (childId == 20 || childId == 21)) {
            DebugLog.logDebug(TAG, "maintype==144 && (subtype==20 || subtype==21)");
            if (length >= 0) {
                length = PacketCodec.encodeSpecial(mainId, childId, exchangeId, requestSeq,
                        requestCode, buffer, 0, length + 16, 1);
            }
        } else {
            if (length >= 0) {
                length = CryptoUtil.encrypt(buffer, 16, length, buffer, 16, buffer.length - 16,
                        cryptKey);
            }
            DebugLog.logDebug(TAG, "AddRequest--->mRequestCode = " + requestCode);
            requestCodeMap.put(childId, requestCode);
            length = PacketCodec.encodeRequest(mainId, childId, exchangeId, requestSeq,
                    requestCode, buffer, 0, length + 16, 1);
        }

        return this.sendBytes(buffer, 0, length);


    }

    @Override
    public int decodeMdbf(int mainId, int childId, RecordSet paras) {
        byte[] buffer = new byte[2048];
        int length = paras.serialize(0, 1, buffer, 16, buffer.length - 16);
        requestCode = childId;

        if (mainId == 144 && (childId == 20 || childId == 21)) {
            DebugLog.logDebug(TAG, "maintype==144 && (subtype==20 || subtype==21)");
            if (length >= 0) {
                length = PacketCodec.encodeSpecial(mainId, childId, 0, requestSeq,
                        requestCode, buffer, 0, length + 16, 1);
            }
        } else {
            if (length >= 0) {
                length = CryptoUtil.encrypt(buffer, 16, length, buffer, 16, buffer.length - 16,
                        cryptKey);
            }
            DebugLog.logDebug(TAG, "AddRequest--->mRequestCode = " + requestCode);
            requestCodeMap.put(childId, requestCode);
            length = PacketCodec.encodeQueryRequest(mainId, childId, 0, requestSeq, requestCode,
                    buffer, 0, length + 16, 1);
        }
        // Recorded after framing, so even a special 144 packet updates these fields.
        lastMainType = mainId;

        lastSubType = childId;

        return this.sendBytes(buffer, 0, length);
    }

    /**
     * Same as decodeMdbf, with exchangeId passed to the codec in place of 0; sendMaxAmountOpt,
     * requestLoginOpt and the two-argument handshake use it.
     */
    public int decodeMdbfOpt(int mainId, int childId, RecordSet paras, int exchangeId) {
        byte[] buffer = new byte[2048];
        int length = paras.serialize(0, 1, buffer, 16, buffer.length - 16);

        requestCode = childId;

        if (mainId == 144 && (childId == 20 || childId == 21)) {
            DebugLog.logDebug(TAG, "maintype==144 && (subtype==20 || subtype==21)");
            if (length >= 0) {
                length = PacketCodec.encodeSpecial(mainId, childId, exchangeId, requestSeq,
                        requestCode, buffer, 0, length + 16, 1);
            }
        } else {
            if (length >= 0) {
                length = CryptoUtil.encrypt(buffer, 16, length, buffer, 16, buffer.length - 16,
                        cryptKey);
            }
            DebugLog.logDebug(TAG, "AddRequest--->mRequestCode = " + requestCode);
            requestCodeMap.put(childId, requestCode);
            length = PacketCodec.encodeQueryRequest(mainId, childId, exchangeId, requestSeq,
                    requestCode, buffer, 0, length + 16, 1);
        }

        lastMainType = mainId; // 保留了最后一次发包信息
        lastSubType = childId;
        return this.sendBytes(buffer, 0, length);
    }

    /**
     * Generates 1024 random bytes, sends them with the version as handshake 146/0, and only then
     * mixes them into cryptKey. Because of this order, the handshake is encrypted under the base
     * key, and requests sent afterwards use the derived key.
     */
    public int startOptionConnect(String versionName) {
        DebugLog.logInfo(TAG, "开始期权交易连接[146,0]");
        byte[] sessionKey = new byte[1025];
        CryptoUtil.fillRandom(sessionKey, 1024);
        // The array is 1025 bytes, so index 1024 holds a zero terminator after the 1024 random
        // bytes.
        sessionKey[1024] = 0;
        RecordSet rs = new RecordSet();
        rs.setString(20, versionName);
        rs.setBytes(21, sessionKey);

        // Resets cryptKey to the base key before sending, so repeated handshakes start from the
        // same key instead of mixing onto an earlier result.
        System.arraycopy(CryptoUtil.sessionKey, 0, cryptKey, 0, 16);
        cryptKey[16] = 0;

        decodeMdbf(146, 0, rs);
        // Folds the same 1024 session bytes that were sent in field 21 into the 16 key bytes.
        CryptoUtil.mixKey(sessionKey, 1024, cryptKey, 16);
        cryptKey[16] = 0;
        return 0;
    }

    /**
     * Same handshake and key order as the one-argument form, with cg passed as the exchange slot
     * through decodeMdbfOpt.
     */
    public int startOptionConnect(String versionName, int cg) {
        DebugLog.logInfo(TAG, "开始期权交易连接[146,0]");
        byte[] sessionKey = new byte[1025];
        CryptoUtil.fillRandom(sessionKey, 1024);
        sessionKey[1024] = 0;
        RecordSet rs = new RecordSet();
        rs.setString(20, versionName);
        rs.setBytes(21, sessionKey);

        System.arraycopy(CryptoUtil.sessionKey, 0, cryptKey, 0, 16);
        cryptKey[16] = 0;
        decodeMdbfOpt(146, 0, rs, cg);
        CryptoUtil.mixKey(sessionKey, 1024, cryptKey, 16);
        cryptKey[16] = 0;
        return 0;
    }


    public int requestLogin(TradeLoginBean bean) {
        // Overwrites the caller's bean.ip with the local address of connection before building the
        // fields, so connection must already exist.
        bean.ip = TradeUtils.getLocalIpAddress(connection);
        RecordSet result = TradeRequestBuilder2.buildTradeLoginParams(bean);
        return decodeMdbf(146, 1, result);
    }

    public int requestLoginOpt(TradeLoginBean bean, int coin) {
        bean.ip = TradeUtils.getLocalIpAddress(connection);
        RecordSet result = TradeRequestBuilder2.buildTradeLoginParams(bean);
        // Same as requestLogin, with coin placed in the exchange slot.
        return decodeMdbfOpt(146, 1, result, coin);
    }


    public int requestModifyPwd(ModfiyPwdBean bean) {
        // Sends 146/25; modifyPassword, sendModifyPwd and modifyPwd delegate here.
        return decodeMdbf(146, 25, TradeRequestBuilder2.buildModifyPwdParams(bean));
    }


    public int requestSdx4(SdxInfo sdxInfo) {
        // Sends 1/4 from the mutual builder; sendSdxInfo, sendMutualInfo and sendMutualValue
        // delegate here.
        return decodeMdbf(1, 4, TradeRequestBuilder2.buildSdxMutualParams(sdxInfo));
    }

    public int requestMaxAmount(QuMaxAmount paras) {
        // Sends 146/212 with exchange slot 0 and no counter, unlike requestMaxAmount1, which
        // counts and passes an exchange id.
        return decodeMdbf(146, 212, TradeRequestBuilder2.buildMaxAmountTradeParams(paras));
    }

    public int requestMaxAmount1(QuMaxAmount paras, int exchage) {
        RecordSet result = TradeRequestBuilder2.buildMaxAmountTradeParams(paras);
        request146Count1++;
        Log.i(TAG, "Request_146_212_1: " + request146Count1);
        return decodeMdbfOpt(146, 212, result, exchage);
    }

    public int submitOrder(OrderBean paras) {
        // Logs the bean's toString before sending 146/213.
        DebugLog.logInfo(TAG, "下单bean--->" + paras.toString());
        return decodeMdbf(146, 213, TradeRequestBuilder2.buildOrderSubmitParams(paras));
    }

    public void sendOrder(int mainId, int childId, OrderBean bean) {
        // Caller picks the main and child types. It uses the order request builder, not the submit
        // builder used by submitOrder.
        decodeMdbf(mainId, childId, TradeRequestBuilder2.buildOrderRequestParams(bean));
    }

    public void sendComboRight(int mainId, int childId, ZuheXingQuanBean bean) {
        // Sends combo right parameters under caller-chosen types.
        decodeMdbf(mainId, childId, TradeRequestBuilder2.buildComboRightParams(bean));
    }


    /**
     * Uses buildMaxAmountRequestParams, whereas sendMaxAmountOpt uses buildMaxAmountQueryParams
     * for the same bean type.
     */
    public void sendMaxAmount(int mainId, int childId, QuMaxAmount paras) {
        request1002Count++;
        Log.i(TAG, "Request1002: " + request1002Count);
        RecordSet result = TradeRequestBuilder2.buildMaxAmountRequestParams(paras);
        decodeMdbf(mainId, childId, result);
    }

    /**
     * Sends one string in field 2020 through decodeMdbfPart.
     */
    public void sendStringParam(int mainId, int childId, String paras) {
        RecordSet recs = new RecordSet();
        recs.setString(2020, paras);
        decodeMdbfPart(mainId, childId, recs);
    }

    public void sendMaxAmountOpt(int mainId, int childId, QuMaxAmount paras, int coin) {
        decodeMdbfOpt(mainId, childId, TradeRequestBuilder2.buildMaxAmountQueryParams(paras), coin);
    }

    /**
     * Sends 16/8 with the account, password and the flag in field 434.
     */
    public void requestPositionUpdate(TradePosition paras) {
        RecordSet recs = new RecordSet();
        recs.setString(148, paras.zjzh);
        recs.setString(2, paras.tradePwd);
        recs.setString(434, paras.flag);
        decodeMdbfPart(16, 8, recs);
    }


    public void sendStockPosition218(StockPosition paras) {
        // Same 146/218 type as sendPosition218, but with stock position fields.
        decodeMdbf(146, 218, TradeRequestBuilder2.buildStockPositionParams(paras));
    }

    public void sendPositionOpt(TradePosition paras, int childId) {
        // The caller chooses the child type under main type 146.
        RecordSet result = TradeRequestBuilder2.buildPositionParams(paras);
        decodeMdbf(146, childId, result);
    }


    public void sendDisEntrust(DisEntrustBean paras, int childId) {
        // Main type is fixed at 146 with query parameters.
        decodeMdbf(146, childId, TradeRequestBuilder2.buildDisEntrustQueryParams(paras));
    }

    public void sendDisEntrustOpt(DisEntrustBean paras, int mainId, int childId) {
        // The caller chooses both types, and the fields come from the cancel builder through
        // decodeMdbf, so the exchange slot is 0.
        decodeMdbf(mainId, childId, TradeRequestBuilder2.buildDisEntrustCancelParams(paras));
    }


    /**
     * 34 sends 150/122 with fixed fields 25 and 24; 52 sends 146/71 with the code id in field 22;
     * any other reCode sends nothing.
     */
    public void sendAuthCode(AuthCodeInfo authCodeInfo, int reCode) {
        RecordSet result = new RecordSet();
        result.setString(20, authCodeInfo.phone);
        result.setString(21, authCodeInfo.authCode);
        DebugLog.logInfo("phone:" + authCodeInfo.phone);
        if (reCode == 34) {
            result.setString(25, "def");
            result.setString(24, "60");
            decodeMdbf(150, 122, result);
        } else if (reCode == 52) {
            result.setString(22, authCodeInfo.authCodeID);
            decodeMdbf(146, 71, result);
        }
    }


    public void requestTradeBase1(TradeBaseBean bean) {
        // Sends 18/1 from the same builder as requestTradeBase0.
        decodeMdbf(18, 1, TradeRequestBuilder2.buildTradeBaseParams(bean));
    }

    public void sendQuota84(QuotaBean bean) {
        // Sends 16/84 from the quota query builder.
        decodeMdbf(16, 84, TradeRequestBuilder2.buildQuotaQueryParams(bean));
    }

    public void sendQuote(String market, int mancode, String categoryCode, String wtCode) {
        // Sends 146/252 built from the four quote arguments.
        decodeMdbf(146, 252, TradeRequestBuilder2.buildQuoteParams(market, mancode,
                categoryCode, wtCode));
    }

    /**
     * Sends 16/1 with account, password, holder account, two contract fields, market and contract
     * id.
     */
    public void requestQqInfo(QuerQqinforBean bean) {
        RecordSet recs = new RecordSet();
        recs.setString(148, bean.zjzh);
        recs.setString(2, bean.tradePwd);
        recs.setString(190, bean.gdzh);
        recs.setString(736, bean.hydm);
        recs.setString(737, bean.hymc);
        recs.setInt(22, bean.market);
        recs.setString(1758, bean.contractID);
        decodeMdbfPart(16, 1, recs);
    }

    public void sendEnableLock228(QuEnableLockAmountBean bean) {
        // Sends 146/228 from the lock amount builder.
        decodeMdbf(146, 228, TradeRequestBuilder2.buildEnableLockParams(bean));
    }

    public void sendTransferNum215(QueryTransferNumBean bean) {
        // Sends 146/215 from the transfer count builder.
        decodeMdbf(146, 215, TradeRequestBuilder2.buildTransferNumParams(bean));
    }

    public void sendCoveredEntrust216(CoveredEntrust bean) {
        // Sends 146/216 from the covered entrust builder.
        decodeMdbf(146, 216, TradeRequestBuilder2.buildCoveredEntrustParams(bean));

    }

    public void sendPermissionQuery(PermissionQueryBean bean) {
        // Queries under child 21; sendPermissionOpen uses child 22.
        decodeMdbf(146, 21, TradeRequestBuilder2.buildPermissionQueryParams(bean));
    }

    public void sendPermissionOpen(PermissionOpenBean bean) {
        decodeMdbf(146, 22, TradeRequestBuilder2.buildPermissionOpenParams(bean));
    }


    public void sendAutoRight231(AutoRightBean bean) {
        // Sends 146/231 from the auto right builder.
        decodeMdbf(146, 231, TradeRequestBuilder2.buildAutoRightParams(bean));
    }

    /**
     * Sends 16/21 through decodeMdbfPart, so it shares a child id with the 146/21 permission query
     * but differs in main type and encoder.
     */
    public void sendAutoRightQuery(AutoRightQueryBean bean) {
        RecordSet recs = new RecordSet();
        recs.setString(148, bean.zjzh);
        recs.setString(2, bean.tradePwd);
        recs.setString(190, bean.gdzh);
        recs.setString(736, bean.hydm);
        recs.setInt(22, bean.market);
        decodeMdbfPart(16, 21, recs);
    }

    public void sendBank40(BankDataInfo bankDataInfo) {
        // Sends 146/40 from the bank query builder.
        decodeMdbf(146, 40, TradeRequestBuilder2.buildBankQueryParams(bankDataInfo));
    }

    public void sendTradeBase(int mainId, int childId, TradeBaseBean bean) {
        // Caller-chosen types with the history builder, not the trade-base query builder.
        decodeMdbf(mainId, childId, TradeRequestBuilder2.buildHistoryTradeParams(bean));
    }

    /**
     * Same fields as sendGroupDeposit113 without wtNum, sent as child 112.
     */
    public void sendGroupDeposit112(GroupDepositBean bean) {
        RecordSet recs = new RecordSet();
        recs.setString(148, bean.zjzh);// 资金帐号
        recs.setString(2, bean.passWord);// 密码
        recs.setString(190, bean.gdzh);
        recs.setInt(22, bean.market);
        recs.setString(1767, bean.comboCode);
        recs.setString(1768, bean.comboId);
        recs.setInt(219, bean.type);
        recs.setString(1769, bean.LegCode1);
        recs.setString(1770, bean.LegDirect1);
        recs.setString(1771, bean.LegCode2);
        recs.setString(1700, bean.LegDirect2);
        decodeMdbfPart(16, 112, recs);
    }

    /**
     * Always includes field 1767, sending an empty string when comboCode is empty, whereas
     * sendGroupDeposit114 leaves the field out. coin goes into the exchange slot.
     */
    public void sendGroupDeposit115(GroupDepositBean bean, int coin) {
        RecordSet recs = new RecordSet();
        recs.setString(148, bean.zjzh);// 资金帐号
        recs.setString(2, bean.passWord);// 密码
        recs.setInt(22, bean.market);
        recs.setString(1767, com.sellalia.utils.StringUtils.isEmpty((CharSequence) bean.comboCode) ? "" : bean.comboCode);
        decodeMdbfPartOpt(16, 115, recs, coin);
    }

    /**
     * Sends 18/2 with only the account and password.
     */
    public void sendAccountPwd(String account, String password) {
        RecordSet recs = new RecordSet();
        recs.setString(148, account);// 资金帐号
        recs.setString(2, password);// 密码
        decodeMdbfPart(18, 2, recs);
    }

    public void queryPosition(TradePosition tradePosition) {
        // Delegates to sendPosition218.
        sendPosition218(tradePosition);
    }

    public int sendOrder(OrderBean paras) {
        // Delegates to submitOrder, unlike the three-argument sendOrder, which uses another
        // builder.
        return submitOrder(paras);
    }

    // Names the broker screens call
    public boolean isConnected() {
        // isConnected and isDisconnected both read isSocketReady, so they always give opposite
        // answers.
        return isSocketReady();
    }

    public boolean isDisconnected() {
        return !isSocketReady();
    }

    public void connect() {
        // Same handshake as requestVersion with its fixed version string.
        requestVersion();
    }

    public int connect(String versionName) {
        // connect, sendVersion, sendHandshake and sendRequest all run the one-argument
        // startOptionConnect with the caller's version.
        return startOptionConnect(versionName);
    }

    public int sendVersion(String versionName) {
        return startOptionConnect(versionName);
    }

    public int sendHandshake(String versionName) {
        return startOptionConnect(versionName);
    }

    public int sendRequest(String versionName) {
        return startOptionConnect(versionName);
    }

    public int login(TradeLoginBean bean) {
        // login and sendLogin both delegate to requestLogin.
        return requestLogin(bean);
    }

    public int sendLogin(TradeLoginBean bean) {
        return requestLogin(bean);
    }

    public void setMainHandler(Handler handler) {
        // Delegates to setHandler, so the same storage rule applies.
        setHandler(handler);
    }

    public int modifyPassword(ModfiyPwdBean bean) {
        return requestModifyPwd(bean);
    }

    public int sendModifyPwd(ModfiyPwdBean bean) {
        return requestModifyPwd(bean);
    }

    public int modifyPwd(ModfiyPwdBean bean) {
        return requestModifyPwd(bean);
    }

    public int sendSdxInfo(SdxInfo sdxInfo) {
        return requestSdx4(sdxInfo);
    }

    public int sendMutualInfo(SdxInfo sdxInfo) {
        return requestSdx4(sdxInfo);
    }

    public int sendMutualValue(SdxInfo sdxInfo) {
        return requestSdx4(sdxInfo);
    }

    public int queryRiskQuestions(SdxInfo sdxInfo) {
        // queryRiskQuestions uses child 36 and queryRiskAnswers child 37, while queryRiskPaper and
        // requestRiskPaper both send child 39.
        return requestSdx36(sdxInfo);
    }

    public int queryRiskAnswers(SdxInfo sdxInfo) {
        return requestSdx37(sdxInfo);
    }

    public int queryRiskPaper(SdxInfo sdxInfo) {
        return requestSdx39(sdxInfo);
    }

    public int requestRiskPaper(SdxInfo sdxInfo) {
        return requestSdx39(sdxInfo);
    }

    /**
     * Starts the heartbeat timer, which still sends nothing while app.isTradeLogin is false. Each
     * call creates another Timer.
     */
    public void afterLogin() {
        startHeartbeat();
    }
}
