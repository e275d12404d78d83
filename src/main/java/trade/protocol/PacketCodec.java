package trade.protocol;

/**
 * Frame header codec. Every frame on every channel is a 16-byte header followed by the body.
 * Numbers are little-endian. The layout, with the PacketHeader field that holds each value:
 *
 * <pre>
 * offset size  value                                        PacketHeader
 *  0     1     main type                                    code
 *  1     1     child type                                   size
 *  2     1     flags: bit 0 body encrypted (CryptoUtil)     flagA
 *                     bit 1 body is error text (UTF-16LE)   flagB
 *                     bit 2 body LZW compressed             version
 *                     bit 3 body is a record-set frame      mode
 *                     bits 4-7 zero
 *  3     1     page id, echoed in the reply                 status
 *  4     1     number of frames in the reply (1 if single)  sequence
 *  5     1     index of this frame, from 0                  count
 *  6     2     body length (frame length - 16)              timestamp
 *  8     4     session id                                   offset
 * 12     2     request code, error code in a reply          length
 * 14     1     priority (2 = pushed)                        priority
 * 15     1     zero
 * </pre>
 *
 * The encoders take (main, child, pageId, sessionId, requestCode, buf, offset, totalLen, crypt)
 * with the body already at offset + 16, write the header at offset for a frame of totalLen bytes
 * (header included) and return totalLen, or -1 when the body does not fit a frame. The decoders
 * return the frame length (> 0) when a whole frame is there, 0 when more bytes are needed and a
 * negative value for a bad header.
 */
public class PacketCodec {

    public static final int HEADER_LENGTH = 16;

    public static int encode(int mainType, int childType, int pageId, int sessionId, int requestCode,
                             byte[] buf, int offset, int totalLen, int crypt) {
        // The body length field is 16 bits, so bodies of 0..65535 bytes fit. A totalLen under 16
        // is refused too.
        int bodyLen = totalLen - HEADER_LENGTH;
        if (bodyLen < 0 || bodyLen > 0xFFFF) {
            return -1;
        }
        // Only the low 8 bits of each type are kept.
        buf[offset] = (byte) mainType;
        buf[offset + 1] = (byte) childType;
        // Only the encrypted bit can be set by a request. encode marks the flag but does not
        // encrypt the body.
        buf[offset + 2] = (byte) (crypt & 1);
        buf[offset + 3] = (byte) pageId;
        // A request is always a single frame: a count of one, index 0.
        buf[offset + 4] = 1;
        buf[offset + 5] = 0;
        // Lengths over 32767 become negative as a short, but decodeHeader reads them back unsigned
        // with & 0xFFFF.
        ByteUtils.writeShort(buf, offset + 6, (short) bodyLen);
        ByteUtils.writeInt(buf, offset + 8, sessionId);
        // Only the low 16 bits of requestCode survive.
        ByteUtils.writeShort(buf, offset + 12, (short) requestCode);
        buf[offset + 14] = 0;
        buf[offset + 15] = 0;
        return totalLen;
    }

    /**
     * The [144,20] and [144,21] frames, whose body goes out unencrypted whatever crypt says.
     */
    public static int encodeSpecial(int mainType, int childType, int pageId, int sessionId, int requestCode,
                                    byte[] buf, int offset, int totalLen, int crypt) {
        // crypt is ignored here, and the encrypted flag is always written as 0.
        return encode(mainType, childType, pageId, sessionId, requestCode, buf, offset, totalLen, 0);
    }

    public static int encodeRequest(int mainType, int childType, int pageId, int sessionId, int requestCode,
                                    byte[] buf, int offset, int totalLen, int crypt) {
        return encode(mainType, childType, pageId, sessionId, requestCode, buf, offset, totalLen, crypt);
    }

    public static int encodeQueryRequest(int mainType, int childType, int pageId, int sessionId, int requestCode,
                                         byte[] buf, int offset, int totalLen, int crypt) {
        return encode(mainType, childType, pageId, sessionId, requestCode, buf, offset, totalLen, crypt);
    }

    public static int encodeCompact(int mainType, int childType, int pageId, int sessionId, int requestCode,
                                    byte[] buf, int offset, int totalLen, int crypt) {
        return encode(mainType, childType, pageId, sessionId, requestCode, buf, offset, totalLen, crypt);
    }

    public static int encodeWithFlag(int mainType, int childType, int pageId, int sessionId, int requestCode,
                                     byte[] buf, int offset, int totalLen, int crypt) {
        return encode(mainType, childType, pageId, sessionId, requestCode, buf, offset, totalLen, crypt);
    }

    public static int buildPacket(int mainType, int childType, int pageId, int sessionId, int requestCode,
                                  byte[] buf, int offset, int totalLen, int crypt) {
        return encode(mainType, childType, pageId, sessionId, requestCode, buf, offset, totalLen, crypt);
    }

    public static int buildExtendedPacket(int mainType, int childType, int pageId, int sessionId, int requestCode,
                                          byte[] buf, int offset, int totalLen, int crypt) {
        return encode(mainType, childType, pageId, sessionId, requestCode, buf, offset, totalLen, crypt);
    }

    /**
     * Reads the header of the frame at buf[0]. Returns 16, 0 when fewer than 16 bytes are there,
     * -1 for unknown flag bits and -2 for a non-zero last byte. The body need not be complete.
     */
    public static int decodeHeader(byte[] buf, int len, PacketHeader head) {
        if (len < HEADER_LENGTH) {
            return 0;
        }
        int flags = buf[2] & 0xFF;
        // A set high nibble means the bytes are not a header, for example when the stream is out
        // of step.
        if ((flags & 0xF0) != 0) {
            return -1;
        }
        if (buf[15] != 0) {
            return -2;
        }
        head.code = (short) (buf[0] & 0xFF);
        head.size = (short) (buf[1] & 0xFF);
        head.flagA = (byte) (flags & 1);
        head.flagB = (byte) ((flags >> 1) & 1);
        head.version = (byte) ((flags >> 2) & 1);
        head.mode = (byte) ((flags >> 3) & 1);
        // Kept signed, so page ids above 127 read back negative.
        head.status = buf[3];
        head.sequence = (short) (buf[4] & 0xFF);
        head.count = (short) (buf[5] & 0xFF);
        // timestamp holds the body length, unsigned, 0..65535.
        head.timestamp = ByteUtils.readShort(buf, 6) & 0xFFFF;
        head.offset = ByteUtils.readInt(buf, 8);
        head.length = ByteUtils.readShort(buf, 12) & 0xFFFF;
        head.priority = buf[14];
        return HEADER_LENGTH;
    }

    /**
     * Reads the header and checks that the whole body is there: returns the frame length, 0 when
     * it is not complete yet, or decodeHeader's negative value.
     */
    public static int checkData(byte[] buf, int len, PacketHeader head) {
        // ret is either 16 or at most 0 here.
        int ret = decodeHeader(buf, len, head);
        if (ret <= 0) {
            return ret;
        }
        // Example: a header saying body length 100 needs 116 bytes. With len 80 this returns 0 and
        // the caller waits for more bytes.
        int frameLen = HEADER_LENGTH + head.timestamp;
        return frameLen > len ? 0 : frameLen;
    }

    public static int parse(byte[] buf, int len, PacketHeader head) {
        return checkData(buf, len, head);
    }
}
