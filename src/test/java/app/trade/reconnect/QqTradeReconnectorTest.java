/*
 * Checks that the option trade connection's reconnector logs in again on its own once a version
 * reply arrives. A TradeRequestSender subclass records each outgoing frame instead of sending it,
 * so the test plays the server: it decodes the first frame with the session key, builds the key
 * for its reply from that frame, and feeds an encoded version reply to the type 4 listener. The
 * second recorded frame is then decoded as the login.
 */
package app.trade.reconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static trade.protocol.TradeLoginTest.bytes;
import static trade.protocol.TradeLoginTest.replyFrame;
import static trade.protocol.TradeLoginTest.serverRead;

import com.google.gson.Gson;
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
import trade.protocol.CryptoUtil;
import trade.protocol.RecordSet;
import trade.protocol.TradeRequestSender;

/**
 * After the option link comes back, the reconnector logs in again by itself: with the login the
 * login screen saved (encrypted, without its password) and the password held in memory.
 */
@RunWith(RobolectricTestRunner.class)
public class QqTradeReconnectorTest {

    @Test
    public void relogsInWithSavedAccountAndPasswordInMemory() {
        QlMobileApp app = QlMobileApp.getInstance();
        List<byte[]> sent = new ArrayList<>();
        TradeRequestSender sender = new TradeRequestSender(app) {
            @Override
            public int sendBytes(byte[] buffer, int offset, int length) {
                // Only the bytes from offset to offset plus length are copied, so each entry holds
                // exactly one send.
                sent.add(Arrays.copyOfRange(buffer, offset, offset + length));
                return 0;
            }
        };
        app.mTradeqqNet = sender;
        sender.setCodeList(new String[0], 0);

        TradeLoginBean saved = new TradeLoginBean();
        saved.account = "100200300";
        saved.tradePwd = "135790";
        // The saved password 135790 differs from the in-memory 246800, so the last assertion shows
        // which one the reconnector sends.
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(saved));
        String stored = app.spUtils.getString2("qqlogin_info");
        // The stored text must hold neither the account nor the saved password in plain form.
        assertFalse(stored, stored.contains("100200300") || stored.contains("135790"));
        app.qqAccountInfo.mBasicInfo.PassWord = "246800";
        app.isTradeLogin = true;
        QqTradeReconnector reconnector = QqTradeReconnector.getInstance();
        reconnector.register2();

        sender.startOptionConnect("20090514.01", 4);
        RecordSet hello = serverRead(sent.get(0), CryptoUtil.sessionKey, 146, 0, 4);
        byte[] serverKey = Arrays.copyOf(CryptoUtil.sessionKey, 16);
        // The reply key starts as the first 16 bytes of the session key and is mixed with field 21
        // of the decoded first frame.
        CryptoUtil.mixKey(hello.getString(21).getBytes(StandardCharsets.US_ASCII), 1024, serverKey, 16);
        RecordSet version = new RecordSet();
        version.setString(20, "srv");
        version.setString(21, "again");
        byte[] reply = replyFrame(146, 0, 4, 1, bytes(version), serverKey);
        ((TradeHandler) ConnectionManager.getInstance().getListenerByType(4)).getListener().onData(reply);
        ShadowLooper.idleMainLooper();
        // Stopping the reconnector and clearing the login flag keep this state out of later tests
        // in the same process.
        reconnector.stop();
        app.isTradeLogin = false;

        // Mixing in "again", the field 21 of the version reply, gives the key the login frame is
        // encoded with.
        CryptoUtil.mixKey("again".getBytes(StandardCharsets.US_ASCII), 5, serverKey, 16);
        RecordSet login = serverRead(sent.get(1), serverKey, 146, 1, 4);
        // Field 22 must carry the saved account and field 2 the in-memory password, not the saved
        // one.
        assertEquals("100200300 246800", login.getString(22) + " " + login.getString(2));
    }
}
