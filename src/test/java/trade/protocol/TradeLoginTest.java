/*
 * Each test swaps a capturing sender into the app, records every frame it would send in sent and
 * reads them with serverRead as a server would. Replies are built with replyFrame under the key
 * the test derives on its own, then fed through receive, which also drains the main looper so
 * screenHandler has collected the program's messages. Both ends must derive equal keys at every
 * step, or the next frame fails to decrypt.
 */
package trade.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.TradeLoginBean;

import net.valsarex.trade.TradeHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.net.ConnectionManager;

/**
 * The trade handshake and login as the program runs them: requests built by the senders and taken
 * where they hand their bytes to the connection, read the way a server reads them; replies put in
 * where the socket hands them to the channel's session, read by the program into what the login
 * screen gets.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeLoginTest {

    private final QlMobileApp app = QlMobileApp.getInstance();
    /**
     * Frames in sending order: index 0 is the handshake, index 1 the login request.
     */
    private final List<byte[]> sent = new ArrayList<>();
    private final List<Message> screen = new ArrayList<>();

    private final Handler screenHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a message once handleMessage returns, so a copy is kept.
            screen.add(Message.obtain(msg));
        }
    };

    /** What a server reads from a request frame: header checked, body decrypted and parsed. */
    public static RecordSet serverRead(byte[] frame, byte[] key, int main, int child, int pageId) {
        PacketHeader head = new PacketHeader();
        // checkData returns the frame length only for one whole, valid frame.
        assertEquals(frame.length, PacketCodec.checkData(frame, frame.length, head));
        // In the header, code holds the main number, size the child, status the page id and flagA
        // the crypt bit, as PacketCodecTest lays them.
        assertEquals(main + "," + child + " page " + pageId + " crypt 1",
                head.code + "," + head.size + " page " + head.status + " crypt " + head.flagA);
        // head.timestamp holds the encrypted body length; decrypt returns the plain length, which
        // is what parse gets.
        byte[] plain = new byte[head.timestamp];
        int length = CryptoUtil.decrypt(frame, 16, head.timestamp, plain, 0, plain.length, key);
        RecordSet request = new RecordSet();
        request.parse(plain, 0, length);
        return request;
    }

    public static byte[] bytes(RecordSet set) {
        byte[] buf = new byte[8192];
        // The set goes into an 8192-byte scratch buffer and only the serialized length is kept.
        return Arrays.copyOf(buf, set.serialize(0, set.getCount(), buf, 0, buf.length));
    }

    /** A reply frame as a server sends it: body encrypted with the key, flags as PacketCodec lays them. */
    public static byte[] replyFrame(int main, int child, int pageId, int flags, byte[] body, byte[] key) {
        // 32 spare bytes leave room for the cipher text to grow; the frame is cut to 16 plus the
        // real body length afterwards.
        byte[] frame = new byte[16 + body.length + 32];
        int length = body.length;
        if ((flags & 1) != 0) {
            length = CryptoUtil.encrypt(body, 0, body.length, frame, 16, frame.length - 16, key);
        } else {
            System.arraycopy(body, 0, frame, 16, length);
        }
        frame = Arrays.copyOf(frame, 16 + length);
        PacketCodec.encode(main, child, pageId, 0, child, frame, 0, frame.length, flags & 1);
        // encode writes only the crypt bit, so byte 2 is overwritten with the whole flags value
        // the caller asked for.
        frame[2] = (byte) flags;
        return frame;
    }

    private void receive(int channel, byte[] frame) {
        ((TradeHandler) ConnectionManager.getInstance().getListenerByType(channel)).getListener().onData(frame);
        ShadowLooper.idleMainLooper();
    }

    private static byte[] key16(byte[] key) {
        // Only the first 16 bytes are compared, the length mixKey is told to work on.
        return Arrays.copyOf(key, 16);
    }

    private void assertScreenGot(int index, int what, int main, int child, int pageId) {
        Message msg = screen.get(index);
        // The program puts the main number in arg2, the child in arg1 and the page id in the data
        // bundle.
        assertEquals(what + " [" + main + "," + child + "] page " + pageId, msg.what + " [" + msg.arg2 + ","
                + msg.arg1 + "] page " + msg.getData().getInt("pageId"));
    }

    @Test
    public void optionHandshakeAndLoginBothWays() {
        TradeRequestSender sender = new TradeRequestSender(app) {
            @Override
            public int sendBytes(byte[] buffer, int offset, int length) {
                sent.add(Arrays.copyOfRange(buffer, offset, offset + length));
                return 0;
            }
        };
        // The app's option trade sender field points at this capturing sender for the rest of the
        // test.
        app.mTradeqqNet = sender;
        sender.setCodeList(new String[0], 0);
        sender.setHandler(screenHandler);

        // What MessageDispatcher sends when channel 4 connects.
        sender.startOptionConnect("20090514.01", 4);
        // The hello is encrypted with the fixed session key and sent as 146,0 on page 4, the
        // channel number.
        RecordSet hello = serverRead(sent.get(0), CryptoUtil.sessionKey, 146, 0, 4);
        assertEquals("20090514.01", hello.getString(20));
        byte[] random = hello.getString(21).getBytes(StandardCharsets.US_ASCII);
        // The client random travels as 1024 ASCII characters in column 21.
        assertEquals(1024, random.length);
        byte[] serverKey = key16(CryptoUtil.sessionKey);
        // Mixing that random into a copy of the session key gives the key both ends use next.
        CryptoUtil.mixKey(random, 1024, serverKey, 16);
        assertArrayEquals(serverKey, key16(sender.cryptKey));

        RecordSet version = new RecordSet();
        version.setString(20, "srv-2.1");
        version.setString(21, "server-random-text");
        // The version reply is encrypted with the key from the first mix.
        receive(4, replyFrame(146, 0, 4, 1, bytes(version), serverKey));
        // The client mixes the server text in too; "server-random-text" is 18 characters, hence
        // 18.
        CryptoUtil.mixKey("server-random-text".getBytes(StandardCharsets.US_ASCII), 18, serverKey, 16);
        assertArrayEquals(serverKey, key16(sender.cryptKey));
        assertScreenGot(0, 100, 146, 0, 4);
        assertEquals("srv-2.1", app.mConnectAddress.qqserverVersion);

        TradeLoginBean bean = new TradeLoginBean();
        bean.code_yyb = "3301";
        bean.account = "100200300";
        bean.tradePwd = "135790";
        sender.requestLogin(bean);
        // The login request is read with the twice-mixed key, as 146,1 on page 0.
        RecordSet login = serverRead(sent.get(1), serverKey, 146, 1, 0);
        // Columns 4, 22 and 2 carry the branch code, account and password.
        assertEquals("3301 100200300 135790", login.getString(4) + " " + login.getString(22) + " "
                + login.getString(2));

        RecordSet account = new RecordSet();
        account.setString(1, "100200300");
        account.setUnicodeString(23, "张三");
        account.setString(21, "20240105");
        // Two holder rows, markets 0 and 1, in one set.
        RecordSet holders = holder("A123456789", 0);
        holders.appendRecords(holder("0123456789", 1));
        byte[] first = bytes(account);
        byte[] second = bytes(holders);
        // The login reply body is two record sets back to back: account details, then holder rows.
        byte[] body = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, body, first.length, second.length);
        // Cleared first, so the assertion below shows that the login reply set it.
        app.isqqReconnect = false;
        receive(4, replyFrame(146, 1, 0, 1, body, serverKey));
        assertScreenGot(1, 100, 146, 1, 0);
        assertEquals("100200300 张三 20240105", app.qqAccountInfo.mBasicInfo.ZJZH + " "
                + app.qqAccountInfo.mBasicInfo.NAME + " " + app.qqAccountInfo.mBasicInfo.Trade_Date);
        // getAccount(1) picks the holder account of market 1.
        assertEquals("0123456789", app.qqAccountInfo.getAccount(1));
        assertTrue(app.isqqReconnect);
    }

    public static RecordSet holder(String holderAccount, int market) {
        // One holder row: column 5 the account, column 7 the market.
        RecordSet row = new RecordSet();
        row.setString(5, holderAccount);
        row.setInt(7, market);
        return row;
    }

    @Test
    public void stockHandshakeKeysMatchBothWays() {
        TradeConnection connection = new TradeConnection(app) {
            @Override
            public int sendBytes(byte[] buf, int offset, int size) {
                sent.add(Arrays.copyOfRange(buf, offset, offset + size));
                return 0;
            }
        };
        app.mTradegpNet = connection;
        // An empty code list, count 0.
        connection.subscribeCodes(new String[0], 0);
        connection.setHandler(screenHandler);

        // What MessageDispatcher sends when channel 5 connects.
        connection.connectTradeWithFlag("20090514.01", 5);
        // The stock channel's hello comes as 146,0 on page 5.
        RecordSet hello = serverRead(sent.get(0), CryptoUtil.sessionKey, 146, 0, 5);
        byte[] serverKey = key16(CryptoUtil.sessionKey);
        CryptoUtil.mixKey(hello.getString(21).getBytes(StandardCharsets.US_ASCII), 1024, serverKey, 16);
        assertArrayEquals(serverKey, key16(connection.key));

        RecordSet version = new RecordSet();
        version.setString(20, "srv-gp");
        version.setString(21, "another-server-text");
        receive(5, replyFrame(146, 0, 5, 1, bytes(version), serverKey));
        // "another-server-text" is 19 characters, hence 19.
        CryptoUtil.mixKey("another-server-text".getBytes(StandardCharsets.US_ASCII), 19, serverKey, 16);
        assertArrayEquals(serverKey, key16(connection.key));
        assertScreenGot(0, 100, 146, 0, 5);
        // The stock channel stores its server version in gpserverVersion, apart from the option
        // one.
        assertEquals("srv-gp", app.mConnectAddress.gpserverVersion);
    }
}
