/*
 * Decodes incoming QQ trade reply frames and routes them by the header's mode, code, size and
 * status values. Most handlers parse a RecordSet and hand it to the inherited dispatch. Mode 1
 * frames on code 16 become typed beans, either a combo strategy list or a maximum stock amount,
 * tagged with header.status as the page id; other mode 1 frames go to onMdbfFrame. The 146/0 reply
 * mixes a server string into the inherited key, and 146/1 sets the reconnect flag and stores
 * account and stockholder info. The 146/17 reply builds a config file across frames in
 * configStream.
 */
package app.trade.qq.handler;

import app.norvoza.CombinationFragment;
import app.net.decode.PacketDispatcher;
import com.sellalia.common.bean.ConnectAddress;
import com.sellalia.common.bean.MustNumBean;
import com.sellalia.common.bean.SearchKeWeiTuoNum;
import com.sellalia.common.bean.ZuHeCeLueTypeData;
import com.sellalia.common.bean.ZuHeCelueType;
import com.sellalia.options.activity.GroupDepositActivity;
import com.sellalia.utils.DebugLog;
import net.valsarex.trade.TradeProtocolHandler;
import trade.protocol.CryptoUtil;
import trade.protocol.PacketHeader;
import trade.protocol.RecordSet;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QqTradeHandler extends TradeProtocolHandler {
    /**
     * Log entries use PacketDispatcher's simple class name as their tag, not this class's name.
     */
    private static final String logTag = PacketDispatcher.class.getSimpleName();
    /**
     * Collects the frames of a multi-frame config file; it is created when frame 0 arrives and
     * reused until the next frame 0 replaces it.
     */
    private ByteArrayOutputStream configStream;

    public QqTradeHandler(int handlerIndex, String tag) {
        super(handlerIndex, tag);
    }

    @Override
    public void onPacket(PacketHeader header, byte[] frameBody, int frameSize) {
        DebugLog.logDebug("我是数据", "MainType:" + header.code + "     ChildType:" + header.size);
        if (header.mode == 1) {
            DebugLog.logError("head.Unused");
            if (header.code == 16) {
                if (header.size == 115) {
                    // A 16/115 frame is decoded as a combo list only when its status equals the
                    // page id of CombinationFragment or GroupDepositActivity. With any other
                    // status it falls through the checks below and ends in onMdbfFrame.
                    if (header.status == CombinationFragment.pageId || header.status == GroupDepositActivity.pageId) {
                        handleComboStrategyList(frameBody, frameSize, header);
                        // Returning right after each typed handler keeps these frames from also
                        // reaching onMdbfFrame.
                        return;
                    }
                }
            }
            if (header.code == 16) {
                if (header.size == 2) {
                    handleStockAmount(frameBody, frameSize, header);
                    return;
                }
            }
            onMdbfFrame(frameBody, frameSize, header);
        } else {
            // Code 0 and every code other than 146 and 150 are dropped. For 150 only sizes 121 and
            // 122 are handled, while unlisted 146 sizes go to handleBundle.
            switch (header.code) {
                case 0:
                    break;
                case 146:
                    switch (header.size) {
                        case 0:
                            handleServerVersion(frameBody, frameSize, header);
                            break;
                        case 1:
                            // Every 146/1 reply sets the reconnect flag before the account info is
                            // stored, and this class never clears it.
                            app.isqqReconnect = true;
                            handleAccountInfo(frameBody, frameSize, header);
                            break;
                        case 2:
                            handleReply146_2(frameBody, frameSize, header);
                            break;
                        case 17:
                            handleConfigFile(frameBody, frameSize, header);
                            break;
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
                        case 212:
                            // Status 0x15 (21) or 22 selects the must-num reply, which receives
                            // the status as its page id. Any other status on size 212 falls back
                            // to handleBundle.
                            if (header.status == 0x15 || header.status == 22) {// 资产必备信息
                                handleMustNumReply(frameBody, frameSize, header.status, header);
                            } else {
                                handleBundle(frameBody, frameSize, header);
                            }
                            break;
                        case 213:
                            handleReply146_213(frameBody, frameSize, header);
                            break;

                        case 243:
                            handleReply146_243(frameBody, frameSize, header);
                            break;

                        case 254:
                            handleReply146_254(frameBody, frameSize, header);
                            break;
                        case 73:
                            handleReply146_73(frameBody, frameSize, header);
                            break;
                        default:
                            handleBundle(frameBody, frameSize, header);
                            break;
                    }
                    break;
                case 150: {
                    switch (header.size) {
                        case 121:
                            handleReply150_121(frameBody, frameSize, header);
                            break;
                        case 122:
                            handleReply150_122(frameBody, frameSize, header);
                            break;
                    }
                    break;
                }
            }
        }
    }

    /*** 应答查询组合策略列表 */
    private void handleComboStrategyList(byte[] frameBody, int frameSize, PacketHeader header) {
        RecordSet recordSet = new RecordSet();
        recordSet.parseHeader(frameBody, 0, frameSize);
        recordSet.selectFirstRow();
        // Rows are decoded only when the header's row count equals getCount; otherwise nothing is
        // dispatched. For example, a header stating 5 rows with 5 present yields up to 5
        // ZuHeCelueType entries.
        int rowNumber = recordSet.getHeaderRows();
        int rowResult = recordSet.getCount();
        if (rowNumber == rowResult) {
            ZuHeCeLueTypeData typeData = new ZuHeCeLueTypeData();
            List<ZuHeCelueType> dataList = new ArrayList<>();
            // The status that selected this handler travels with the list as its page id.
            typeData.pageId = header.status;
            for (int i = 0; i < rowResult; i++) {
                // getNumber(i) is called before each row's fields are read. If any read throws,
                // the stack trace is printed and the loop stops, but the rows read before the
                // failure are still dispatched. For example, a failure on row 3 of 5 dispatches
                // rows 0 to 2.
                try {
                    recordSet.getNumber(i);
                    ZuHeCelueType data = new ZuHeCelueType();
                    data.exchangeNum = recordSet.getLength(22);// 所属交易所
                    data.exchangeName = recordSet.getText(24);// 交易所名称
                    data.comboCode = recordSet.getText(1767);// 组合策略代码
                    data.comboName = recordSet.getText(397);// 组合策略名称
                    data.sameEndDateType = recordSet.getText(1737);// 相同到期日类型
                    data.sameEndDateName = recordSet.getText(1738);// 相同到期日名称
                    data.sameObjectType = recordSet.getText(1739);// 标的相同类型
                    data.sameObjectName = recordSet.getText(1740);// 标的相同标识
                    data.sameUnitType = recordSet.getText(1741);// 相同单位类型
                    data.sameUnitName = recordSet.getText(1742);// 相同单位名称
                    data.legCount = recordSet.getLength(1743);// 组合腿数
                    data.legDirect1 = recordSet.getText(1770);// 第一腿买卖方向
                    data.legDirectN1 = recordSet.getText(1731);// 第一腿买卖方向名称
                    data.legType1 = recordSet.getText(1727);// 第一腿开平类型
                    data.legTypeN1 = recordSet.getText(1728);// 第一腿开平名称
                    data.legRightNo1 = recordSet.getLength(1744);// 第一腿行权价标识
                    data.legAmount1 = recordSet.getLength(1730);// 第一腿下单张数
                    data.legDirect2 = recordSet.getText(1700);// 第二腿买卖方向
                    data.legDirectN2 = recordSet.getText(1736);// 第二腿买卖方向名称
                    data.legType2 = recordSet.getText(1732);// 第二腿开平类型
                    data.legTypeN2 = recordSet.getText(1733);// 第二腿开平名称
                    data.legRightNo2 = recordSet.getLength(1745);// 第二腿行权价标识
                    data.legAmount2 = recordSet.getLength(1735);// 第二腿下单张数
                    data.nearExpireDays = recordSet.getText(1746);// 条件单自动执行临近到期日天数
                    dataList.add(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            typeData.zuHeCelueTypeList = dataList;
            dispatch(typeData, header);
        }
    }

    /**
     * 股票可委托张数
     */
    private void handleStockAmount(byte[] frameBody, int frameSize, PacketHeader header) {
        RecordSet recordSet = new RecordSet();
        recordSet.parseHeader(frameBody, 0, frameSize);
        recordSet.selectFirstRow();
        int rowNumber = recordSet.getHeaderRows();
        int rowResult = recordSet.getCount();
        // As with the combo list, a mismatch between header rows and getCount drops the reply
        // without dispatch. Only field 187 is read, from the row chosen by selectFirstRow.
        if (rowNumber == rowResult) {
            SearchKeWeiTuoNum num = new SearchKeWeiTuoNum();
            num.pageId = header.status;
            num.stockAmount = recordSet.getLength(187);// 股票最大可委托数量
            dispatch(num, header);
        }
    }

    /*** 获取交易配置信息文件 */
    private void handleConfigFile(byte[] frameBody, int frameSize, PacketHeader header) {
        // header.sequence acts as the total frame count and header.count as the zero-based index
        // of this frame. With sequence 2, frame 0 creates a fresh configStream and appends its
        // bytes. Frame 1 appends its bytes too, and since 1 + 1 equals 2 the assembled bytes are
        // saved.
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
        // count 0) is saved from the first frameSize bytes of frameBody and never touches
        // configStream.
        if ((header.count + 1) == header.sequence) {
            if (header.sequence == 1) {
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
        RecordSet queryPkt = new RecordSet();
        queryPkt.parse(frameBody, 0, frameSize);
        queryPkt.rewind();

        String realval = queryPkt.getString(21);

        // mixKey is given the bytes of field 21, the string's character length, the inherited key
        // buffer and 16. key[16] is then set to 0, so key must have at least 17 elements. This
        // happens before dispatch, so receivers of this reply see the updated key.
        CryptoUtil.mixKey(realval.getBytes(), realval.length(), key, 16);

        key[16] = 0;
        ConnectAddress connectAddress = app.mConnectAddress;
        // The version from field 20 is stored only when a connect address exists; the reply is
        // dispatched either way.
        if (connectAddress != null) {
            connectAddress.qqserverVersion = queryPkt.getString(20);
        }
        dispatch(queryPkt, header);
    }

    /*** 用户资产查询应答 */
    private void handleAccountInfo(byte[] frameBody, int frameSize, PacketHeader header) {
        RecordSet result = new RecordSet();
        // parse returns the offset where the account record set ends. The stockholder record set
        // is then parsed from that offset over the remaining frameSize - i bytes. For example,
        // with a 400-byte body and a returned offset of 250, the stockholder set covers bytes 250
        // to 399.
        int i = result.parse(frameBody, 0, frameSize);
        result.parse(frameBody, 0, frameSize);
        result.rewind();
        app.qqAccountInfo.SetAccountInfo(result);
        printMdbf(result);

        RecordSet queryPkt1 = new RecordSet();
        queryPkt1.parse(frameBody, i, frameSize - i);
        app.qqAccountInfo.SetStockHolderInfo(queryPkt1);
        printMdbf(result);

        // Only the account RecordSet is dispatched; the stockholder set is passed only to
        // SetStockHolderInfo.
        dispatch(result, header);
    }

    /**
     * Sizes 34, 36, 37 and 39 of code 146 use parseHeader and selectFirstRow instead of parse and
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

    /*** 资金查询应答 */
    private void handleReply146_2(byte[] frameBody, int frameSize, PacketHeader header) {
        RecordSet queryPkt = new RecordSet();
        queryPkt.parse(frameBody, 0, frameSize);
        queryPkt.rewind();
        dispatch(queryPkt, header);
        DebugLog.logInfo(logTag, "146_2:" + queryPkt);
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
        DebugLog.logError(logTag, "146_40:" + queryPkt);
    }

    /*** 标准券转入转出查询交易日期 */
    private void handleReply146_40Third(byte[] frameBody, int frameSize, PacketHeader header) {
        RecordSet queryPkt = new RecordSet();
        queryPkt.parse(frameBody, 0, frameSize);
        queryPkt.rewind();
        dispatch(queryPkt, header);
        // Sizes 40, 41 and 43 all log with the same 146_40 label, so the log lines alone don't
        // tell these three replies apart.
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

    private void handleReply146_243(byte[] frameBody, int frameSize, PacketHeader header) {
        // Handles 146/243 by passing the frame to the inherited handleBundle, then logs a label
        // without the payload.
        handleBundle(frameBody, frameSize, header);
        DebugLog.logError(logTag, "response_146_243:");
    }

    /*** 行权费用 */
    private void handleReply146_254(byte[] frameBody, int frameSize, PacketHeader header) {
        RecordSet queryPkt = new RecordSet();
        queryPkt.parse(frameBody, 0, frameSize);
        queryPkt.rewind();
        dispatch(queryPkt, header);
        DebugLog.logError(logTag, "146_254:" + queryPkt);
    }

    /**
     * Unlike the other handlers this one is public, so callers outside this class can also feed it
     * a frame body.
     */
    public void handleReply146_73(byte[] frameBody, int frameSize, PacketHeader header) {
        // 组合持仓查询应答
        RecordSet queryPkt = new RecordSet();
        queryPkt.parse(frameBody, 0, frameSize);
        queryPkt.rewind();
        dispatch(queryPkt, header);
        DebugLog.logError(logTag, "146_73:" + queryPkt);
    }

    /***
     * 期权资产查询应答
     */
    private void handleReply146_213(byte[] frameBody, int frameSize, PacketHeader header) {
        DebugLog.logError("146_213", "action");
        RecordSet queryPkt = new RecordSet();
        queryPkt.parse(frameBody, 0, frameSize);
        queryPkt.rewind();

        // Only the string in field 29 is dispatched, not the RecordSet.
        String mustnumstr = queryPkt.getString(29);
        dispatch(mustnumstr, header);
        DebugLog.logError("146_213:" + mustnumstr);
    }

    /***
     * 行权所需部号
     */
    private void handleMustNumReply(byte[] frameBody, int frameSize, byte pageId, PacketHeader header) {
        // header.status arrives here as a byte page id, and only 0x15 or 22 reach this handler.
        // Field 27 fills the bean's num, and the bean is dispatched in place of the RecordSet.
        DebugLog.logError("146_212", "action");
        RecordSet queryPkt = new RecordSet();
        queryPkt.parse(frameBody, 0, frameSize);
        queryPkt.rewind();
        MustNumBean bean = new MustNumBean();
        bean.num = queryPkt.getString(27);
        bean.mPageId = pageId;
        dispatch(bean, header);
    }

}
