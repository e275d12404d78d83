package app.net.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static trade.protocol.TradeLoginTest.replyFrame;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.cache.CybPreStatus;
import app.net.ConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import trade.protocol.CryptoUtil;
import trade.protocol.RecordSet;

/**
 * A news-title reply on the message channel, encrypted with the fixed quote key and split over two
 * frames, put in where the socket hands frames to the channel's session: the screen gets it once,
 * with every row, when the last frame is in.
 */
@RunWith(RobolectricTestRunner.class)
public class QuoteSessionTest {

    private static RecordSet title(String date, String code, String text) {
        RecordSet row = new RecordSet();
        row.setString(21, date);
        row.setString(22, code);
        row.setUnicodeString(23, text);
        return row;
    }

    /** The messages the link hands to its screen, in order. */
    private static List<Message> screen(QuoteHandler link) {
        List<Message> screen = new ArrayList<>();
        link.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                screen.add(Message.obtain(msg));
            }
        });
        return screen;
    }

    @Test
    public void encryptedMultiFrameReplyArrivesWhole() {
        QuoteHandler news = ConnectionManager.getInstance().getMessageConnection();
        List<Message> screen = screen(news);
        RecordSet titles = title("20240105", "N0001", "期权新规发布");
        titles.appendRecords(title("20240105", "N0002", "市场成交回顾"));
        titles.appendRecords(title("20240108", "N0003", "行权日期提醒"));

        byte[] buf = new byte[1024];
        for (int part = 0; part < 2; part++) {
            int length = titles.serialize(part * 2, 2 - part, buf, 0, buf.length);
            byte[] frame = replyFrame(145, 81, 12, 1, Arrays.copyOf(buf, length), CryptoUtil.key);
            frame[4] = 2;
            frame[5] = (byte) part;
            news.getListener().onData(frame);
            ShadowLooper.idleMainLooper();
            assertEquals(part, screen.size());
        }
        Message msg = screen.get(0);
        assertEquals("100 [145,81] page 12", msg.what + " [" + msg.arg2 + "," + msg.arg1 + "] page "
                + msg.getData().getInt("pageId"));
        RecordSet rows = (RecordSet) msg.obj;
        assertEquals(3, rows.getRowCount());
        rows.moveToRow(2);
        assertEquals("N0003 行权日期提醒", rows.getString(22) + " " + rows.getString(23));
        assertTrue(rows.moveToRow(3) < 0);
    }

    /** A one-frame [4,81] status table reaches the screen once, as the table and not again raw. */
    @Test
    public void statusTableReplyArrivesOnce() {
        QuoteHandler link = ConnectionManager.getInstance().getMessageConnection();
        List<Message> screen = screen(link);
        // Version 7, then one stock's four status letters.
        link.getListener().onData(replyFrame(4, 81, 12, 0, new byte[]{7, 0, 'T', 'N', 'N', 'N'}, CryptoUtil.key));
        ShadowLooper.idleMainLooper();
        assertEquals(1, screen.size());
        assertEquals("T", ((CybPreStatus) screen.get(0).obj).items.get(0).tradeStatus);
    }
}
