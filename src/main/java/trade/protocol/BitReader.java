/*
 * Extracts a bit field of up to 32 bits from a byte array, most significant bit first, recursing
 * when the field crosses a byte boundary.
 */
package trade.protocol;

public class BitReader {
    BitReader() {}

    // Reads length bits starting at startBit into out[0]; returns 1 or a negative error code
    int readBits(byte[] data, int dataLen, int startBit, int[] out, int length) {
        if ((data == null) || (out == null)) {
            return -1610612734;
        }

        if (startBit + length > dataLen) {
            return -1610612721;
        }
        out[0] = 0;

        int byteIdx = startBit >> 3;
        int bitIdx = startBit - (byteIdx << 3);


        int bytesLen = 8 - bitIdx;
        if (bytesLen >= length) {
            // The shift binds before &, so 255 >> bitIdx masks off the bits before startBit; the
            // right shift then drops the bits after the field.
            out[0] = ((data[byteIdx] & 255 >> bitIdx) & 0xFF);
            out[0] >>= bytesLen - length;
            return 1;
        }

        out[0] = (data[byteIdx] & 255 >> bitIdx & 0xFF);
        int[] nTemp = new int[1];
        // Example: startBit 3, length 7 keeps the five low bits of byte 0 here, gets the top two
        // bits of byte 1 from this call, and returns (a << 2) | b.
        int nRet = readBits(data, dataLen, startBit + bytesLen, nTemp, length - bytesLen);
        if (nRet < 0) {
            return nRet;
        }
        out[0] <<= (length - bytesLen);
        out[0] |= nTemp[0];

        return 1;
    }
}
