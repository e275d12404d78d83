/*
 * Fills record sets in the test, serializes them and reads them back by column id. The second test
 * reuses TradeLoginTest's holder rows and byte helper to build its frames.
 */
package trade.protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The record-set body every request and reply carries: the three column types on the wire, and
 * the frames of one reply put together when a later frame lays a column out wider or narrower.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordSetTest {

    @Test
    public void threeColumnTypesSurviveTheWire() {
        RecordSet order = new RecordSet();
        order.setString(148, "100200300");
        order.setInt(360, -25);
        order.setUnicodeString(23, "上证50ETF购");
        byte[] buf = new byte[256];
        // Writes from record 0 for one record (bytes() passes getCount() in this place) after a
        // 16-byte gap where a frame header would sit; the result is the body length.
        int length = order.serialize(0, 1, buf, 16, buf.length - 16);

        RecordSet read = new RecordSet();
        // parse returns the bytes it consumed, so a whole body gives back exactly length.
        assertEquals(length, read.parse(buf, 16, length));
        read.rewind();
        // Reads convert across types: the int column 360 comes back as the text "-25" and the
        // string column 148 as the number 100200300.
        assertEquals("100200300 -25 上证50ETF购", read.getString(148) + " " + read.getString(360) + " "
                + read.getString(23));
        assertEquals(100200300, read.getInt(148));
        assertEquals(-25, read.getInt(360));
        // A column the set lacks gives "" and 0 rather than failing.
        assertEquals(" 0", read.getString(999) + " " + read.getInt(999));
    }

    @Test
    public void framesWithOtherColumnWidthsKeepEveryRow() {
        RecordSet reply = new RecordSet();
        // Holder accounts of 2, 6 and 2 characters make the column widen and then narrow from
        // frame to frame.
        for (byte[] frame : new byte[][] {TradeLoginTest.bytes(TradeLoginTest.holder("A1", 7)),
                TradeLoginTest.bytes(TradeLoginTest.holder("B12345", 9)),
                TradeLoginTest.bytes(TradeLoginTest.holder("C3", 5))}) {
            reply.loadFrom(frame, 0, frame.length);
        }

        // loadFrom appends each frame's rows instead of replacing them, so three frames give three
        // rows.
        assertEquals(3, reply.getRowCount());
        reply.moveToRow(0);
        assertEquals("A1 7", reply.getString(5) + " " + reply.getInt(7));
        reply.moveToRow(1);
        assertEquals("B12345 9", reply.getString(5) + " " + reply.getInt(7));
        reply.moveToRow(2);
        assertEquals("C3 5", reply.getString(5) + " " + reply.getInt(7));
    }
}
