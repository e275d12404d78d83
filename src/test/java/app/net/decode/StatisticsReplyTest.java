/*
 * Feeds one hand-built statistics frame to the quote connection's listener and reads back what its
 * handler receives. The quote address list is set to one portless entry before the connection is
 * fetched. The body is 108 little-endian bytes behind a 16-byte header that PacketCodec.encode
 * fills in place. The decoded StatisticsBean goes through StringUtils.fillStatistics into eight
 * rows, and the shown strings of rows 1 to 7 are compared as one line.
 */
package app.net.decode;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.net.ConnectionManager;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.statistics.bean.StatisticsBean;
import com.sellalia.statistics.bean.StatisticsItemData;
import com.sellalia.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import trade.protocol.PacketCodec;

/**
 * A [13,54] statistics reply, framed as the quote server sends it, goes in where the socket hands
 * it to the quote connection and must come out as the rows the statistics screen fills.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsReplyTest {

    @Test
    public void dayTotalsReachTheStatisticsRows() {
        // An address without a port: the quote connection is made but dials nothing.
        QlMobileApp.getInstance().spUtils.putStringList(Collections.singletonList("none"), "addr_hq");
        // Fetched after the address list is stored, so the connection is built from the portless
        // entry.
        QuoteHandler hq = ConnectionManager.getInstance().getHqConnection();
        List<Message> received = new ArrayList<>();
        hq.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles a message once handleMessage returns.
                received.add(Message.obtain(msg));
            }
        });

        // Ten 8-byte values, one int and four floats take 100 bytes, so the last 8 bytes of the
        // body stay zero.
        ByteBuffer body = ByteBuffer.allocate(108).order(ByteOrder.LITTLE_ENDIAN);
        body.putLong(120).putLong(80).putDouble(5000).putDouble(3000).putLong(7).putLong(-4)
                .putLong(900).putLong(600).putLong(30).putLong(-20).putInt(25000)
                .putFloat(0.21f).putFloat(0.25f).putFloat(0.22f).putFloat(0.26f);
        // The first 16 bytes are left empty for the header that encode writes into this same
        // array.
        byte[] frame = new byte[16 + 108];
        System.arraycopy(body.array(), 0, frame, 16, 108);
        PacketCodec.encode(13, 54, 54, 0, 0, frame, 0, frame.length, 0);
        hq.getListener().onData(frame);
        // Delivers the message the listener posted to the main-looper handler.
        ShadowLooper.idleMainLooper();

        Message reply = received.get(0);
        // The three fields are what, arg1 and arg2, expected to be 100, 54 and 13.
        assertEquals("100 54 13", reply.what + " " + reply.arg1 + " " + reply.arg2);
        List<StatisticsItemData> rows = new ArrayList<>();
        // Eight rows are made; row 0 is filled but never read.
        for (int i = 0; i < 8; i++) {
            rows.add(new StatisticsItemData());
        }
        StringUtils.fillStatistics(rows, null, (StatisticsBean) reply.obj, 0);
        StringBuilder shown = new StringBuilder();
        // Rows 1 to 6 give their two values joined by '/'. For example, the floats 0.21 and 0.25
        // show as "21.00%/25.00%".
        for (int i = 1; i < 7; i++) {
            shown.append(rows.get(i).getRenGouValue()).append('/').append(rows.get(i).getRenGuValue()).append(' ');
        }
        shown.append(rows.get(7).getAllValue());
        // Only the first two floats appear. The third and fourth are in the body but not in any
        // checked string.
        assertEquals("120/80 5000/3000 7/-4 900/600 30/-20 21.00%/25.00% 2.50", shown.toString());
    }
}
