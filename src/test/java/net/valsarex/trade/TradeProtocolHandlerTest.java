/*
 * Puts reply frames from TradeLoginTest.replyFrame, encrypted with a fixed key, into the listener
 * that ConnectionManager holds for type 4. It then runs the main looper and looks at what reached
 * the screen's handler or the EventBus. connect gives each test a fresh TradeRequestSender, with
 * that key copied into its cryptKey, before any frame is received. The cases are an error text, a
 * record set split over two frames, and a payload compressed by the LZW encoder at the end of the
 * file.
 */
package net.valsarex.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static trade.protocol.TradeLoginTest.bytes;
import static trade.protocol.TradeLoginTest.holder;
import static trade.protocol.TradeLoginTest.replyFrame;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.MessageParams;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.net.ConnectionManager;
import trade.protocol.RecordSet;
import trade.protocol.TradeRequestSender;

/**
 * Option trade replies put in where the socket hands them to the channel's session (after the
 * handshake, so encrypted with the mixed key), and what the screen's handler then gets.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeProtocolHandlerTest {

    /**
     * The same 16 bytes go into cryptKey and into replyFrame, so the sender can decrypt what the
     * test encrypted.
     */
    private final byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    /**
     * Stores copies made with Message.obtain, because the looper recycles each message once
     * handleMessage returns.
     */
    private final List<Message> screen = new ArrayList<>();

    @Before
    public void connect() {
        QlMobileApp app = QlMobileApp.getInstance();
        app.mTradeqqNet = new TradeRequestSender(app);
        app.mTradeqqNet.setCodeList(new String[0], 0);
        app.mTradeqqNet.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                screen.add(Message.obtain(msg));
            }
        });
        // The key is copied into the sender's own array, which must hold at least 16 bytes.
        System.arraycopy(key, 0, app.mTradeqqNet.cryptKey, 0, 16);
    }

    /**
     * onData runs on the test thread; idling the looper afterwards delivers whatever the handler
     * was sent.
     */
    private void receive(byte[] frame) {
        ((TradeHandler) ConnectionManager.getInstance().getListenerByType(4)).getListener().onData(frame);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void errorReplyReachesTheScreenAsText() {
        // The trailing NUL ends the UTF-16LE string; the text that reaches the screen does not
        // contain it.
        byte[] text = "密码错误\0".getBytes(StandardCharsets.UTF_16LE);
        receive(replyFrame(146, 1, 0, 0x03, text, key));
        Message msg = screen.get(0);
        // The screen gets what 102, with the frame's 146 in arg2, its 1 in arg1 and the text in
        // obj.
        assertEquals("102 [146,1] 密码错误", msg.what + " [" + msg.arg2 + "," + msg.arg1 + "] " + msg.obj);
    }

    /** Collects the replies that the decoder posts on EventBus. */
    public static class Bus {
        final List<MessageParams> events = new ArrayList<>();

        @Subscribe
        public void onEvent(MessageParams params) {
            // Keeps only events with what 1.
            if (params.getWhat() == 1) {
                events.add(params);
            }
        }
    }

    @Test
    public void eventBusGetsTheReplyAfterTheScreenHandledIt() {
        // The screen's looper handles and recycles the message before the socket thread goes on.
        QlMobileApp.getInstance().mTradeqqNet.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                dispatchMessage(msg);
                msg.recycle();
                return true;
            }
        });
        Bus bus = new Bus();
        EventBus.getDefault().register(bus);
        // Unregistering in finally keeps this subscriber off the shared default bus for later
        // tests.
        try {
            receive(replyFrame(146, 1, 0, 0x03, "密码错误\0".getBytes(StandardCharsets.UTF_16LE), key));
        } finally {
            EventBus.getDefault().unregister(bus);
        }
        MessageParams reply = bus.events.get(0);
        // Although the screen's message was already recycled, the bus event still carries 102 and
        // the text.
        assertEquals("102 密码错误", reply.getArg1() + " " + reply.getObj());
    }

    @Test
    public void recordSetFramesAreDeliveredOnceAllRowsAreIn() {
        // Three one-row record sets are appended into one record set of three rows.
        RecordSet positions = holder("A000000001", 0);
        positions.appendRecords(holder("A000000002", 1));
        positions.appendRecords(holder("A000000003", 2));
        byte[] buf = new byte[512];
        // The first frame carries rows 0 and 1 and the second carries row 2, both with the same
        // 218 and 7. Nothing may reach the screen until 2 + 1 = 3 rows are in.
        int length = positions.serialize(0, 2, buf, 0, buf.length);
        receive(replyFrame(146, 218, 7, 0x09, Arrays.copyOf(buf, length), key));
        assertTrue(screen.isEmpty());

        length = positions.serialize(2, 1, buf, 0, buf.length);
        receive(replyFrame(146, 218, 7, 0x09, Arrays.copyOf(buf, length), key));
        assertEquals(1, screen.size());
        RecordSet rows = (RecordSet) screen.get(0).obj;
        assertEquals(3, rows.getRowCount());
        rows.moveToRow(2);
        // Row 2 came from holder("A000000003", 2).
        assertEquals("A000000003 2", rows.getString(5) + " " + rows.getInt(7));
    }

    @Test
    public void compressedReplyIsExpanded() {
        RecordSet funds = new RecordSet();
        funds.setString(1, "100200300");
        funds.setString(3, "1250000.50");
        funds.setString(4, "1250000.50");
        funds.setString(5, "1250000.50");
        byte[] plain = bytes(funds);
        byte[] packed = lzw(plain);
        // The three equal amounts repeat byte runs, which the table codes cover, so the packed
        // form must be shorter.
        assertTrue(packed.length < plain.length);
        receive(replyFrame(146, 2, 0, 0x05, packed, key));
        RecordSet reply = (RecordSet) screen.get(0).obj;
        assertEquals("100200300 1250000.50", reply.getString(1) + " " + reply.getString(5));
    }

    /** LZW as LzwDecoder reads it: 9-bit codes, most significant bit first, entries from 258, 256 ends. */
    private static byte[] lzw(byte[] data) {
        // Maps each string of two or more bytes to its code, counting from 258; a single byte is
        // its own code, 0 to 255.
        Map<String, Integer> table = new HashMap<>();
        List<Integer> codes = new ArrayList<>();
        String word = "";
        for (byte b : data) {
            String next = word + (char) (b & 0xFF);
            // The word grows while the longer string is already known.
            if (next.length() == 1 || table.containsKey(next)) {
                word = next;
                continue;
            }
            // Emits the code for the known word, adds the new string under the next code, and
            // starts again from this byte. Codes are 9 bits wide, so the table must stay below 512
            // entries.
            codes.add(word.length() == 1 ? word.charAt(0) : table.get(word));
            table.put(next, 258 + table.size());
            word = String.valueOf((char) (b & 0xFF));
        }
        // Flushes the last word, then emits the end code 256.
        codes.add(word.length() == 1 ? word.charAt(0) : table.get(word));
        codes.add(256);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0;
        int count = 0;
        for (int code : codes) {
            // bits collects pending bits and count says how many there are; each whole byte is
            // written from the top. Example: code 65 gives count 9, writes 65 >> 1 = 32 and keeps
            // one bit. Bits shifted out of the int have already been written, and write uses only
            // the low 8 bits.
            bits = bits << 9 | code;
            for (count += 9; count >= 8; count -= 8) {
                out.write(bits >> (count - 8));
            }
        }
        if (count > 0) {
            // The remaining bits are padded with zeros on the right to fill one last byte.
            out.write(bits << (8 - count));
        }
        return out.toByteArray();
    }
}
