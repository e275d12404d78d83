/*
 * Reads and writes fixed-size little-endian values in byte arrays at a caller-given offset, with
 * the lowest-order byte at offset and higher bytes after it. Callers must leave room for 1, 2, 4
 * or 8 bytes. Float and double are read through their raw int and long bit patterns.
 */
package trade.protocol;

/**
 * 类说明：字节操作工具
 */
public class ByteUtils {
    public static byte readByte(byte[] data, int offset)
    {
        return data[offset];
    }

    public static char readChar(byte[] data, int offset)
    {
        return (offset >= data.length) ? (char)0 : (char)((data[offset + 1] << 8 & 0xFF00) + (data[(offset + 0)] & 0xFF));
    }

    public static int readInt(byte[] data, int offset)
    {
        // Each byte is masked after shifting because Java sign-extends bytes: without & 0xFF00, a
        // byte 0x80 shifted by 8 would become 0xFFFF8000. Example: bytes 78 56 34 12 starting at
        // offset give 0x12345678.
        return (data[(offset + 3)] << 24 & 0xFF000000) + (data[(offset + 2)] << 16 & 0xFF0000) + (data[(offset + 1)] << 8 & 0xFF00) + (data[(offset + 0)] & 0xFF);
    }

    public static long readLong(byte[] data, int offset)
    {
        // The top five bytes are widened to long before shifting, because an int shift by 32 or
        // more wraps modulo 32. The low three bytes fit in an int and stay non-negative after
        // masking, so adding them keeps the sum correct.
        long v = ((long) data[(offset + 7)] << 56 & 0xFF00000000000000L) + ((long) data[(offset + 6)] << 48 & 0xFF000000000000L) + ((long) data[(offset + 5)] << 40 & 0xFF0000000000L) + ((long) data[(offset + 4)] << 32 & 0xFF00000000L) + ((long) data[(offset + 3)] << 24 & 0xFF000000L) + (data[(offset + 2)] << 16 & 0xFF0000) + (data[(offset + 1)] << 8 & 0xFF00) + (data[(offset + 0)] & 0xFF);

        return v;
    }

    public static short readShort(byte[] data, int offset)
    {
        short v = (short)((data[offset + 1] << 8 & 0xFF00) + (data[(offset + 0)] & 0xFF));

        return v;
    }

    public static void writeByte(byte[] dest, int offset, byte data)
    {
        dest[offset] = data;
    }

    public static void writeBytes(byte[] dest, int offset, byte[] src, int srcOffset, int size)
    {
        System.arraycopy(src, srcOffset, dest, offset, size);
    }

    public static void writeShort(byte[] dest, int offset, short data)
    {
        dest[offset] = ((byte)(data & 0xFF));
        dest[(offset + 1)] = ((byte)(data >> 8 & 0xFF));
    }

    public static void writeChar(byte[] dest, int offset, char data)
    {
        dest[offset] = ((byte)(data & 0xFF));
        // '\b' is the char value 8, so this is the same high-byte shift that writeShort uses.
        dest[(offset + 1)] = ((byte)(data >> '\b' & 0xFF));
    }

    public static void writeInt(byte[] dest, int offset, int data)
    {
        dest[offset] = ((byte)(data & 0xFF));
        dest[(offset + 1)] = ((byte)(data >> 8 & 0xFF));
        dest[(offset + 2)] = ((byte)(data >> 16 & 0xFF));
        dest[(offset + 3)] = ((byte)(data >> 24 & 0xFF));
    }

    public static void writeLong(byte[] dest, int offset, long data)
    {
        dest[offset] = ((byte)(int)(data & 255L));
        dest[(offset + 1)] = ((byte)(int)(data >> 8 & 255L));
        dest[(offset + 2)] = ((byte)(int)(data >> 16 & 255L));
        dest[(offset + 3)] = ((byte)(int)(data >> 24 & 255L));
        dest[(offset + 4)] = ((byte)(int)(data >> 32 & 255L));
        dest[(offset + 5)] = ((byte)(int)(data >> 40 & 255L));
        dest[(offset + 6)] = ((byte)(int)(data >> 48 & 255L));
        dest[(offset + 7)] = ((byte)(int)(data >> 56 & 255L));
    }

    public static int readUnsignedByte(byte[] data, int offset)
    {
        return data[offset] & 0xFF;
    }

    public static int readUnsignedShort(byte[] data, int offset)
    {
        // readShort sign-extends, so bytes FF FF give -1; masking with 0xFFFF turns that into
        // 65535.
        return readShort(data, offset) & 0xFFFF;
    }

    public static float readFloat(byte[] data, int offset)
    {
        return Float.intBitsToFloat(readInt(data, offset));
    }

    public static double readDouble(byte[] data, int offset)
    {
        return Double.longBitsToDouble(readLong(data, offset));
    }

    /**
     * Text in a fixed field of size bytes, ending at the first zero byte.
     */
    public static String readText(byte[] data, int offset, int size)
    {
        // This String constructor decodes the bytes with the platform default charset.
        return new String(data, offset, com.sellalia.utils.StringUtils.boundedNullLength(data, offset, size));
    }

    /**
     * Bit index of b (0 is the lowest), as 0 or 1.
     */
    public static byte bitAt(byte b, int index)
    {
        // The arithmetic shift copies the sign bit into the high positions, but & 1 keeps only the
        // requested bit; for b = 0b0100 and index 2 the result is 1.
        return (byte) ((b >> index) & 1);
    }
}
