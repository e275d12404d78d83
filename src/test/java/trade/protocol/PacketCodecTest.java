package trade.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The header rules the socket readers rest on (HqClient, TcpConnection, the trade and quote
 * sessions): a whole frame gives its length, a frame still arriving gives 0, a bad header is
 * negative, and a body too long for the length field is refused when the frame is built.
 */
public class PacketCodecTest {

    @Test
    public void wholeShortAndBadFrames() {
        byte[] frame = new byte[16 + 40];
        // A 16-byte header plus a 40-byte body gives 56.
        assertEquals(56, PacketCodec.encode(145, 10, 3, 77, 10, frame, 0, frame.length, 1));
        PacketHeader head = new PacketHeader();
        assertEquals(56, PacketCodec.checkData(frame, 56, head));
        // The header fields are used as the string shows: size holds the child code, status the
        // page, timestamp the body length, offset the session and length the code.
        assertEquals("145,10 page 3 body 40 session 77 code 10 crypt 1", head.code + "," + head.size + " page "
                + head.status + " body " + head.timestamp + " session " + head.offset + " code " + head.length
                + " crypt " + head.flagA);

        // One byte short of the frame gives 0, meaning wait for more. The header alone still
        // decodes (16), and fewer than 16 bytes do not (0).
        assertEquals(0, PacketCodec.checkData(frame, 55, head));
        assertEquals(16, PacketCodec.decodeHeader(frame, 55, head));
        assertEquals(0, PacketCodec.decodeHeader(frame, 15, head));

        // A flag bit other than those set in byte 2, or a nonzero byte 15, makes the header bad.
        frame[2] |= 0x10;
        assertTrue(PacketCodec.checkData(frame, 56, head) < 0);
        frame[2] = 1;
        frame[15] = 1;
        assertTrue(PacketCodec.checkData(frame, 56, head) < 0);

        // A body of 0x10000 bytes does not fit the length field, so encode returns -1.
        assertEquals(-1, PacketCodec.encode(145, 10, 3, 77, 10, frame, 0, 16 + 0x10000, 0));
    }
}
