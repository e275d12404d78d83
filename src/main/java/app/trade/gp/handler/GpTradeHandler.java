/*
 * Decodes incoming GP trade reply frames and routes each one to a handler chosen by the header's
 * code and size values; mode 1 frames go straight to the inherited onMdbfFrame. Most handlers
 * parse the body into a RecordSet, rewind it or select its first row, pass it to the inherited
 * dispatch and log it. A few also change shared app state. The 146/0 reply mixes a server string
 * into the inherited key and records the server version. The 146/1 reply sets the reconnect flag
 * and stores account and stockholder info. The 146/17 reply builds a config file that may span
 * several frames, using the configStream field.
 */
package app.trade.gp.handler;

import app.net.decode.PacketDispatcher;
import com.sellalia.common.bean.ConnectAddress;
import com.sellalia.utils.DebugLog;
import net.valsarex.trade.TradeProtocolHandler;
import trade.protocol.CryptoUtil;
import trade.protocol.PacketHeader;
import trade.protocol.RecordSet;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class GpTradeHandler extends TradeProtocolHandler {
    /**
     * Log entries use PacketDispatcher's simple class name as their tag, not this class's name.
     */
    private static final String logTag = PacketDispatcher.class.getSimpleName();
    /**
     * Collects the frames of a multi-frame config file; it is created when frame 0 arrives and
     * reused until the next frame 0 replaces it.
     */
    private ByteArrayOutputStream configStream;

    public GpTradeHandler(int handlerIndex, String tag) {
        super(handlerIndex, tag);
    }

    @Override
    public void onPacket(PacketHeader header, byte[] frameBody, int frameSize) {
        // Mode 1 frames skip all code and size routing below.
        if (header.mode == 1) {
            DebugLog.logError("head.Unused");
            onMdbfFrame(frameBody, frameSize, header);
        } else {
            // The checks below are separate ifs, not an else-if chain, so code 6 is tested against
            // the 0602, 0300 and 01xx branches in turn. Their size values never overlap, so at
            // most one of them runs for a given frame.
            if (header.code == 6) {
                if (header.size == 2) {
                    handleQuery0602(frameBody, frameSize, header);
                }
            }

            // main type 6 falls through to the handling of main types 3 and 1
            if ((header.code == 3) || (header.code == 6)) {
                if (header.size == 0) {
                    handleQuery0300(frameBody, frameSize, header);
                }
            }
            if ((header.code == 1) || (header.code == 3) || (header.code == 6)) {
                switch (header.size) {
                    case 34:
                        handleQuery0122(frameBody, frameSize, header);
                        break;
                    case 36:
                        handleQuery0124(frameBody, frameSize, header);
                        break;
                    case 37:
                        handleQuery0125(frameBody, frameSize, header);
                        break;
                    case 39:
                        handleQuery0127(frameBody, frameSize, header);
                        break;
                }
            }
            // For code 146, any size not listed goes to the inherited handleBundle. For codes 1, 3
            // and 6, unlisted sizes get no handling at all.
            if (header.code == 146) {
                switch (header.size) {
                    case 0:
                        handleServerVersion(frameBody, frameSize, header);
                        break;
                    case 1:
                        //重连后
                        app.isgpReconnect = true;
                        handleAccountInfo(frameBody, frameSize, header);
                        break;
                    case 2:
                        handleReply146_2(frameBody, frameSize, header);
                        break;
                    case 10:
                        //查询股票持仓
                        queryHoldings(frameBody, frameSize, header);
                        break;
                    case 17:
                        handleConfigFile(frameBody, frameSize, header);
                        break;
                    case 26:
                        handleReply146_26(frameBody, frameSize, header);
                        break;
                    case 27:
                        handleReply146_27(frameBody, frameSize, header);
                        break;
                    case 28:
                        handleReply146_28(frameBody, frameSize, header);
                        break;
                    case 40:
                        handleReply146_40First(frameBody, frameSize, header);
                        break;
                    case 41:
                        handleReply146_40Second(frameBody, frameSize, header);
                        break;
                    case 43:
                        handleReply146_40Third(frameBody, frameSize, header);
                        break;
                    case 44:
                        handleReply146_44(frameBody, frameSize, header);
                        break;
                    default:
                        handleBundle(frameBody, frameSize, header);
                        break;
                }
            }
            // For code 150, sizes other than 121 and 122 are dropped, as are all codes other than
            // 1, 3, 6, 146 and 150.
            if (header.code == 150) {
                switch (header.size) {
                    case 121:
                        handleReply150_121(frameBody, frameSize, header);
                        break;
                    case 122:
                        handleReply150_122(frameBody, frameSize, header);
                        break;
                }
            }
        }
    }

    /**
     * Handles 146/10. It parses the full body from offset 0, rewinds and dispatches the RecordSet,
     * and logs it only after dispatch.
     */
    private void queryHoldings(byte[] frameBody, int frameSize, PacketHeader header) {
        DebugLog.logInfo("查询股票持仓应答", "action");
        RecordSet result = new RecordSet();
        result.parse(frameBody, 0, frameSize);
        result.rewind();

        dispatch(result, header);

        DebugLog.logInfo(logTag, "146_10:" + result);
    }

    /*** 获取交易配置信息文件 */
    private void handleConfigFile(byte[] frameBody, int frameSize, PacketHeader header) {
        // header.sequence acts as the total frame count and header.count as the zero-based index
        // of this frame. With sequence 3, frame 0 creates a fresh configStream and every frame
        // appends its first frameSize bytes. When count 2 arrives, 2 + 1 equals 3 and the
        // assembled bytes are saved.
        DebugLog.logError("//获取交易配置信息文件:", "starthead.PackageNum==" + header.sequence + "head.PackageNo==" + header.count);

        if (header.sequence > 1) {
            if (header.count == 0) {
                configStream = new ByteArrayOutputStream();
            }
            // If a later frame arrives before any frame 0, configStream is still null and its
            // bytes are skipped. If an earlier transfer left a stream behind, the bytes are
            // appended to that stream.
            if (configStream != null) {
                configStream.write(frameBody, 0, frameSize);
            }
        }

        // The file is saved only when the last frame arrives. A single-frame file (sequence 1,
        // count 0) never touches configStream.
        if ((header.count + 1) == header.sequence) {
            if (header.sequence == 1) {
                // Only the first frameSize bytes are valid, as on the multi-part path; here they
                // are copied out of frameBody and saved.
                app.saveConfigFile("src/opguojin/assets/trade_server.ini", Arrays.copyOf(frameBody, frameSize));
            } else {
                if (configStream != null) {
                    app.saveConfigFile("src/opguojin/assets/trade_server.ini", configStream.toByteArray());
                }
            }
        }
    }

    /*** 交易服务器版本检测应答 */
    private void handleServerVersion(byte[] frameBody, int frameSize, PacketHeader header) {
        // Handles 146/0. Field 21 feeds the key mix, and field 20 is stored as gpserverVersion.
        RecordSet queryPkt = new RecordSet();
        queryPkt.parse(frameBody, 0, frameSize);
        queryPkt.rewind();

        String realval = queryPkt.getString(21);
        DebugLog.logInfo("randstr received");

        // mixKey is given the bytes of field 21, the string's character length, the inherited key
        // buffer and 16. key[16] is then set to 0, so key must have at least 17 elements or this
        // line throws.
        CryptoUtil.mixKey(realval.getBytes(), realval.length(), key, 16);
        key[16] = 0;

        ConnectAddress connectAddress = app.mConnectAddress;
        // The version is stored only when a connect address exists; the reply is dispatched either
        // way.
        if (connectAddress != null) {
            connectAddress.gpserverVersion = queryPkt.getString(20);
        }
        dispatch(queryPkt, header);
    }

    /*** 用户资产查询应答 */
    private void handleAccountInfo(byte[] frameBody, int frameSize, PacketHeader header) {
        RecordSet result = new RecordSet();
        // parse returns the offset where the account record set ends. The stockholder record set
        // is then parsed from that offset over the remaining frameSize - offset bytes. For
        // example, with a 500-byte body and a returned offset of 320, the stockholder set covers
        // bytes 320 to 499.
        int offset = result.parse(frameBody, 0, frameSize);
        result.parse(frameBody, 0, frameSize);
        result.rewind();
        app.gpAccountInfo.SetAccountInfo(result);
        printMdbf(result);

        RecordSet queryPkt1 = new RecordSet();
        queryPkt1.parse(frameBody, offset, frameSize - offset);
        app.gpAccountInfo.SetStockHolderInfo(queryPkt1);
        printMdbf(result);
        // Only the account RecordSet is dispatched; the stockholder set is passed only to
        // SetStockHolderInfo.
        dispatch(result, header);
    }

    /**
     * Query replies on codes 1, 3 and 6 use parseHeader and selectFirstRow instead of parse and
     * rewind, then dispatch and log at error level.
     */
    private void handleQuery0122(byte[] frameBody, int frameSize, PacketHeader header) {
        RecordSet recordSet = new RecordSet();
        recordSet.parseHeader(frameBody, 0, frameSize);
        recordSet.selectFirstRow();
        dispatch(recordSet, header);
        DebugLog.logError(logTag, "0122:" + recordSet);
    }

    private void handleQuery0124(byte[] frameBody, int frameSize, PacketHeader header) {
        RecordSet recordSet = new RecordSet();
        recordSet.parseHeader(frameBody, 0, frameSize);
        recordSet.selectFirstRow();
        dispatch(frameBody, header);
        DebugLog.logError(logTag, "0124:" + recordSet);
    }

    private void handleQuery0125(byte[] frameBody, int frameSize, PacketHeader header) {
        RecordSet recordSet = new RecordSet();
        recordSet.parseHeader(frameBody, 0, frameSize);
        recordSet.selectFirstRow();
        dispatch(recordSet, header);
        DebugLog.logError(logTag, "0125:" + recordSet);
    }

    private void handleQuery0127(byte[] frameBody, int frameSize, PacketHeader header) {
        RecordSet recordSet = new RecordSet();
        recordSet.parseHeader(frameBody, 0, frameSize);
        recordSet.selectFirstRow();
        dispatch(recordSet, header);
        DebugLog.logError(logTag, "0127:" + recordSet);
    }

    private void handleQuery0300(byte[] frameBody, int frameSize, PacketHeader header) {
        RecordSet recordSet = new RecordSet();
        recordSet.parseHeader(frameBody, 0, frameSize);
        recordSet.selectFirstRow();
        dispatch(recordSet, header);
        DebugLog.logError(logTag, "0300:" + recordSet);
    }

    /*** 可开张数 */
    private void handleQuery0602(byte[] frameBody, int frameSize, PacketHeader header) {
        RecordSet recordSet = new RecordSet();
        recordSet.parseHeader(frameBody, 0, frameSize);
        recordSet.selectFirstRow();
        dispatch(recordSet, header);
        DebugLog.logError(logTag, "0602:" + recordSet);
    }

    /*** 资金查询应答 */
    private void handleReply146_2(byte[] frameBody, int frameSize, PacketHeader header) {
        RecordSet queryPkt = new RecordSet();
        queryPkt.parse(frameBody, 0, frameSize);
        queryPkt.rewind();
        dispatch(queryPkt, header);
        DebugLog.logInfo(logTag, "146_2:" + queryPkt);
    }

    /*** 股转系统密码修改应答 */
    private void handleReply146_26(byte[] frameBody, int frameSize, PacketHeader header) {
        RecordSet queryPkt = new RecordSet();
        queryPkt.parse(frameBody, 0, frameSize);
        queryPkt.rewind();

        // Only the integer in field 23 is dispatched, boxed as an Integer, rather than the
        // RecordSet.
        int val = queryPkt.getInt(23);
        dispatch(Integer.valueOf(val), header);
        DebugLog.logError(logTag, "146_26:" + val);
    }

    /*** 股转系统资金转出查询应答 */
    private void handleReply146_27(byte[] frameBody, int frameSize, PacketHeader header) {
        RecordSet queryPkt = new RecordSet();
        queryPkt.parse(frameBody, 0, frameSize);
        queryPkt.rewind();
        dispatch(queryPkt, header);
        DebugLog.logError(logTag, "146_27:" + queryPkt);
    }

    /*** 股转系统资金转出应答 */
    private void handleReply146_28(byte[] frameBody, int frameSize, PacketHeader header) {
        RecordSet queryPkt = new RecordSet();
        queryPkt.parse(frameBody, 0, frameSize);
        queryPkt.rewind();
        dispatch(queryPkt, header);
        DebugLog.logError(logTag, "146_28:" + queryPkt);
    }

    /*** 标准券转入转出查询股份资产 */
    private void handleReply146_40First(byte[] frameBody, int frameSize, PacketHeader header) {
        RecordSet queryPkt = new RecordSet();
        queryPkt.parse(frameBody, 0, frameSize);
        queryPkt.rewind();
        dispatch(queryPkt, header);
        DebugLog.logError(logTag, "146_40:" + queryPkt);
    }

    /*** 标准券转入转出查询非交易时间查询暂停转托管 */
    private void handleReply146_40Second(byte[] frameBody, int frameSize, PacketHeader header) {
        RecordSet queryPkt = new RecordSet();
        queryPkt.parse(frameBody, 0, frameSize);
        queryPkt.rewind();
        dispatch(queryPkt, header);
        // Sizes 40, 41 and 43 all log with the same 146_40 label, so the log lines alone don't
        // tell these three replies apart.
        DebugLog.logError(logTag, "146_40:" + queryPkt);
    }

    /*** 标准券转入转出查询交易日期 */
    private void handleReply146_40Third(byte[] frameBody, int frameSize, PacketHeader header) {
        RecordSet queryPkt = new RecordSet();
        queryPkt.parse(frameBody, 0, frameSize);
        queryPkt.rewind();
        dispatch(queryPkt, header);
        DebugLog.logError(logTag, "146_40:" + queryPkt);
    }

    /*** 标准券转入转出处理 */
    private void handleReply146_44(byte[] frameBody, int frameSize, PacketHeader header) {
        RecordSet queryPkt = new RecordSet();
        queryPkt.parse(frameBody, 0, frameSize);
        queryPkt.rewind();
        dispatch(queryPkt, header);
        DebugLog.logError(logTag, "146_44:" + queryPkt);
    }

    /*** 获取公告信息目录应答 */
    private void handleReply150_121(byte[] frameBody, int frameSize, PacketHeader header) {
        // Both announcement replies, 150/121 and 150/122, log at info level, like 146/2 and
        // 146/10; the other replies here log at error level.
        RecordSet queryPkt = new RecordSet();
        queryPkt.parse(frameBody, 0, frameSize);
        queryPkt.rewind();
        dispatch(queryPkt, header);
        DebugLog.logInfo(logTag, "150_121:" + queryPkt);
    }

    /*** 获取公告信息内容应答 */
    private void handleReply150_122(byte[] frameBody, int frameSize, PacketHeader header) {
        RecordSet queryPkt = new RecordSet();
        queryPkt.parse(frameBody, 0, frameSize);
        queryPkt.rewind();
        dispatch(queryPkt, header);
        DebugLog.logInfo(logTag, "150_122:" + queryPkt);
    }
}
