/*
 * Expands a variable-width LZW code stream into a byte array. Codes 0 to 255 are literal bytes,
 * 256 ends the stream, 257 widens the code by one bit, and table entries start at 258. decode
 * pulls codes through the inherited readBits, rebuilds each string with unwind and copies it out,
 * then adds one table entry per code. The tables are instance fields, so one instance serves one
 * decode at a time.
 */
package trade.protocol;

public class LzwDecoder extends BitReader {

    /**
     * Entry n is the string of entry prefix[n] followed by byte suffix[n]; all three arrays share
     * the 9973 bound.
     */
    private short[] prefix = new short[9973];
    private byte[] suffix = new byte[9973];
    private byte[] stack = new byte[9973];

    /**
     * Follows prefix links down to a literal, pushing each suffix onto stack from newSize, so the
     * string lies last byte first, and returns the new stack height. Example: with entry 258 as
     * 'a','b', unwind(0, 258) stores 'b','a' and returns 2.
     */
    int unwind(int newSize, int code) {
        int stackSize = newSize;
        while (code > 255) {
            if (stackSize < 9973 && code < 9973) {
                stack[stackSize++] = suffix[code];
                code = prefix[code];
            } else {
                return -1610612719;
            }
        }
        stack[stackSize++] = (byte) code;

        return stackSize;
    }

    public int decode(byte[] inBuffer, int inOffset, byte[] outBuffer, int outSize) {

        // byte_ptr is the bit position relative to start
        int byte_ptr = inOffset;
        int[] code = new int[1];
        int[] prevCode = new int[1];
        int nBits = 9; //starting number of bits;
        byte firstChar;
        int nStackSize;

        int start;
        start = byte_ptr << 3;
        byte_ptr = readBits(inBuffer, start, 0, prevCode, nBits);
        if (byte_ptr < 0) {
            return byte_ptr;
        }
        firstChar = (byte) prevCode[0];
        outBuffer[0] = (byte) prevCode[0];
        byte_ptr = nBits;

        int nOutSize = 1;
        int nNext = 256 + 2;

        while (true) {
            int status = readBits(inBuffer, start, byte_ptr, code, nBits);

            if (status <= 0) {
                return status;
            }

            //end of stream
            if (code[0] == 256) {
                break;
            }

            if (code[0] == 256 + 1) {
                //increase the number of bits.
                nBits += 1;
                // The widening code was read at the old width, so the position moves by nBits - 1;
                // no entry is added and prevCode stays.
                byte_ptr += nBits - 1;
            } else {
                byte_ptr += nBits;

                // A code at or above nNext is the entry about to be made: the previous string plus
                // its own first byte, so firstChar sits at the stack bottom.
                if (code[0] >= nNext) { // code not yet in the table
                    stack[0] = firstChar;
                    nStackSize = unwind(1, prevCode[0]);
                } else {
                    nStackSize = unwind(0, code[0]);
                }

                if (nStackSize < 0) { //DECOMPRESSION ERROR
                    return nStackSize;
                }

                if (nStackSize > 9973) {
                    return -1610612719;
                }

                // The stack top is the first byte of the current string, used as the new entry's
                // suffix and kept for the next code.
                firstChar = stack[nStackSize - 1];

                // Popping from the top restores forward order; output starts at index 1 because
                // index 0 holds the first code.
                while (nStackSize > 0) {
                    if (nOutSize < outSize) {
                        outBuffer[nOutSize] = stack[nStackSize - 1];
                        nStackSize--;
                        nOutSize++;
                    } else {
                        return -1610612722;
                    }
                }

                //update
                if (nNext < 9973) {
                    prefix[nNext] = (short) prevCode[0];
                    suffix[nNext] = firstChar;
                    nNext++;
                } else {
                    return -1610612719;
                }

                prevCode[0] = code[0];
            }

        }
        return nOutSize;
    }

}
