/*
 * Decodes framed trade packets and publishes the results. onData checks a frame's 16-byte header,
 * decrypts and decompresses the payload as the header flags say, then sends text straight to
 * dispatch and binary payloads to the subclass's onPacket. onMdbfFrame and handleBundle rebuild
 * multi-part record sets, keeping a partial RecordSet between calls until it is complete. dispatch
 * posts each result on LiveEventBus under the sticky key, to the channel listener's Android
 * Handler when one is set, and on greenrobot EventBus.
 */
package net.valsarex.trade;

import android.os.Bundle;
import android.os.Message;

import com.jeremyliao.liveeventbus.LiveEventBus;
import hq.message.MessageEvent;
import trade.protocol.CryptoUtil;
import trade.protocol.LzwDecoder;
import trade.protocol.PacketCodec;
import trade.protocol.PacketHeader;
import trade.protocol.RecordSet;
import app.net.ConnectionManager;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.MessageParams;
import com.sellalia.utils.StringUtils;
import com.sellalia.utils.DebugLog;

import org.greenrobot.eventbus.EventBus;

public abstract class TradeProtocolHandler {
    /**
     * Static, so each construction overwrites it with that subclass's simple name for every
     * instance.
     */
    private static String TAG;
    public int connType;
    public String stickyKey;
    public QlMobileApp app;
    public LzwDecoder decompressor;
    public byte[] key;
    /**
     * mdbfWriter holds the partial set of onMdbfFrame and mdbfReader that of handleBundle; each is
     * null between complete results.
     */
    private RecordSet mdbfWriter;
    private RecordSet mdbfReader;

    public TradeProtocolHandler(int connType, String sticky_key) {
        this.mdbfWriter = null;
        this.app = QlMobileApp.getInstance();
        TAG = this.getClass().getSimpleName();
        this.stickyKey = sticky_key;
        this.connType = connType;
    }


    public void onData(byte[] content) {
        // Key and decompressor are re-read from the app's channel objects on every frame, for
        // types 4 and 5 only; other types keep the previous values, which start as null.
        if (this.connType == 4) {
            this.key = QlMobileApp.getInstance().mTradeqqNet.cryptKey;
            this.decompressor = QlMobileApp.getInstance().mTradeqqNet.lzwDecoder;
        } else if (this.connType == 5) {
            this.key = QlMobileApp.getInstance().mTradegpNet.key;
            this.decompressor = QlMobileApp.getInstance().mTradegpNet.packer;
        }
        // every frame starts with a 16-byte header, the payload follows it
        if (content != null && content.length >= 16) {
            PacketHeader head = new PacketHeader();
            // A negative result is a check error and is logged, zero drops the frame without a
            // log, and only a positive result goes on to decoding.
            int wl = PacketCodec.checkData(content, content.length, head);
            if (wl < 0) {
                DebugLog.logInfo("trade", "CheckData Error!!! ret = " + wl);
                return;
            } else if (wl == 0) {
                return;
            } else {
                byte[] key = this.key;
                // head.timestamp is used as the payload length and must fit after the header: a
                // 50-byte frame allows at most 34, so 40 is rejected.
                int size = head.timestamp;
                if (size < 0 || size > content.length - 16) {
                    DebugLog.logInfo("trade", "Frame size Error!!! size = " + size);
                    return;
                }
                if (head.flagA == 1) {
                    // decrypted in place
                    wl = CryptoUtil.decrypt(content, 16, size, content, 16, size, key);
                    if (wl < 0) {
                        DebugLog.logInfo("trade", "Decrypt Error! " + wl);
                        return;
                    }
                } else if (head.flagA != 0) {
                    DebugLog.logInfo("trade", "head.crypt not support...");
                    return;
                } else {
                    wl = size;
                }
                // The 9100 limit matters only for plain payloads; compressed ones are decoded into
                // at most 9000 bytes of this buffer.
                byte[] expandbuf = new byte[9100];
                if (size > expandbuf.length) {
                    DebugLog.logInfo("trade", "Frame size Error!!! size = " + size);
                    return;
                }
                if (head.version == 1) {
                    byte[] buf = new byte[size + 100];
                    System.arraycopy(content, 16, buf, 0, size);
                    wl = this.decompressor.decode(buf, size, expandbuf, 9000);
                    if (wl <= 0) {
                        DebugLog.logInfo("trade", "ExpandBuf Error!!!");
                        return;
                    }
                } else if (head.version == 0) {
                    System.arraycopy(content, 16, expandbuf, 0, size);
                } else {
                    DebugLog.logInfo("trade", "head.zip not support...");
                    return;
                }
                if (head.flagB == 1) {
                    // Text uses wl, the decompressed length, when the payload was compressed, and
                    // size, the raw payload length, otherwise.
                    String str = StringUtils.readString(expandbuf, 0, head.version == 1 ? wl : size);
                    dispatch(str, head);
                    return;
                } else {
                    // wl is the decompressed length for version 1; for version 0 it is the decrypt
                    // result when flagA is 1, else size. Example: a plain 56-byte frame with size
                    // 40 passes expandbuf bytes 0 to 39 and wl 40.
                    onPacket(head, expandbuf, wl);
                    return;
                }
            }
        } else {
            DebugLog.logInfo(TAG, "size < MC_FrameHead_LEN!");
        }
    }

    /**
     * Receives binary payloads already decrypted and decompressed, valid in content from 0 up to
     * wl.
     */
    public abstract void onPacket(PacketHeader head, byte[] content, int wl);

    public void onMdbfFrame(byte[] content, int len, PacketHeader head) {
        // The first frame starts a new set from its header, and later frames load into it; once
        // getHeaderRows equals getCount the set is dispatched and cleared, so the next frame
        // starts a new one.
        if (this.mdbfWriter == null) {
            this.mdbfWriter = new RecordSet();
            this.mdbfWriter.parseHeader(content, 0, len);
        } else {
            this.mdbfWriter.loadFrom(content, 0, len);
        }
        this.mdbfWriter.selectFirstRow();
        if (this.mdbfWriter.getHeaderRows() == this.mdbfWriter.getCount()) {
            dispatch(this.mdbfWriter, head);
            this.mdbfWriter = null;
        }
    }

    public void handleBundle(byte[] bufs, int size, PacketHeader h) {
        DebugLog.logInfo(TAG, "ChildType =" + (int) h.size + " MainType=" + (int) h.code);
        try {
            if (this.mdbfReader == null) {
                this.mdbfReader = new RecordSet();
            }
            DebugLog.logInfo(TAG, "[" + (int) h.code + "," + (int) h.size + "]PackageNum:" + (int) h.sequence + " PackageNo:" + (int) h.count + "  PackageSize:" + h.timestamp);
            // Part index count 0 restarts parsing into the kept reader, and later parts append;
            // with sequence 3, parts 0, 1 and 2 arrive and the set is dispatched at part 2.
            if (h.count == 0) {
                this.mdbfReader.parse(bufs, 0, bufs.length);
            } else {
                this.mdbfReader.append(bufs, 0, bufs.length);
            }
            if (h.count == h.sequence - 1) {
                dispatch(this.mdbfReader, h);
                this.mdbfReader = null;
            }
        } catch (Exception e) {
            // The exception is only logged; the partial reader stays in place for the next part.
            DebugLog.logError(TAG, "reponse_MDBF--->" + e.toString());
        }
    }
    
    /**
     * Logs each row's values, comma-separated, at debug level; a null set does nothing.
     */
    public void printMdbf(RecordSet mdbf) {
        if (mdbf == null) {
            return;
        }
        DebugLog.logInfo("trade", "print_MDBF");
        for (int i = 0; i < mdbf.getRowCount(); i++) {
            mdbf.moveToRow(i);
            String str1 = new String();
            for (int j = 0; j < mdbf.getColumnCount(); j++) {
                str1 = str1 + mdbf.getValue(mdbf.getFieldId(j)) + ", ";
            }
            DebugLog.logDebug("trade", str1);
        }
    }

    public void dispatch(Object result, PacketHeader head) {
        int type;
        // Text results (flagB 1) go out as type 102, all others as 100.
        if (head.flagB == 1) {
            type = 102;
        } else {
            type = 100;
        }
        MessageEvent.Builder builder = new MessageEvent.Builder();
        builder.setPageId(head.status);
        builder.setType(type);
        builder.setArg1(head.size);
        builder.setArg2(head.code);
        builder.setPayload(result);
        builder.setChannel(this.connType);
        MessageEvent event = builder.build();
        LiveEventBus.get(this.stickyKey).post(event);
        // The fields are read before sendMessage, because the target Handler's queue takes the
        // Message and may recycle it after handling; postEvent then builds a fresh copy.
        final Message message = event.message;
        final int what = message.what;
        final int arg1 = message.arg1;
        final int arg2 = message.arg2;
        final Object obj = message.obj;
        final Bundle data = message.getData();
        // Only a listener with a Handler set gets the Message; the EventBus copy is posted either
        // way.
        if (ConnectionManager.getInstance().getListenerByType(connType).getHandler() != null) {
            ConnectionManager.getInstance().getListenerByType(connType).getHandler().sendMessage(event.message);
        }
        postEvent(what, arg1, arg2, obj, data);
    }


    private void postEvent(int what, int arg1, int arg2, Object obj, Bundle bundle) {
        final Message message = new Message();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = obj;
        message.setData(bundle);
        MessageParams messageParams = new MessageParams(1, message.what,
                message.arg2, message.arg1, message.obj, message);
        EventBus.getDefault().post(messageParams);
    }
}
