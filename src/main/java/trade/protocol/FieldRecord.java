/*
 * Stores numbered text fields in one growing byte buffer and reads them back by code. The put
 * methods append entries in call order and add the \002 separator only once the buffer already
 * holds data. getText returns the text for a code, and the number and date getters parse that
 * text. Putting the same code again does not replace its entry; it adds another one.
 */
package trade.protocol;

import com.sellalia.utils.DebugLog;
import com.sellalia.utils.StringUtils;

import java.text.DecimalFormat;

public class FieldRecord {

    protected GrowableBuffer buffer = new GrowableBuffer();

    /**
     * Copies at most maxLen - 1 bytes, so the last byte of the cleared range is never written;
     * e.g. maxLen 10 with 30 stored bytes copies 9. Returns the count copied, or 0 when the buffer
     * is empty.
     */
    public int readInto(byte[] sink, int offset, int maxLen) {
        if ((sink != null) && (maxLen > 0)) {
            StringUtils.clearBytes(sink, offset, maxLen);
        }

        if (this.buffer.size > 0) {
            int readLen = Math.min(maxLen - 1, this.buffer.size);
            StringUtils.writeBytes(sink, this.buffer.data, offset, readLen);
            return readLen;
        }
        return 0;
    }

    /**
     * A missing code gives getText null, which Integer.parseInt rejects with
     * NumberFormatException, so a missing value and a non-numeric value both log and return 0.
     */
    public int getNumber(int code) {
        String value = getText(code);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            DebugLog.logError(e.toString());
        }
        return 0;
    }

    // Entries are stored as "code\001value", separated by \002
    public String getText(int code) {
        StringBuffer value = new StringBuffer();
        if (this.buffer.size <= 0) {
            return null;
        }

        byte[] data = this.buffer.getData();

        StringBuffer prefix = new StringBuffer();
        int pos = 0;
        prefix.append(code);
        prefix.append('\001');
        int prefixLen = prefix.length();

        byte[] bufData = this.buffer.getData();

        // A result of 0 is taken to mean the buffer starts with code\001, which matches the first
        // entry, the only one without a leading \002.
        int prefixIndex = StringUtils.compareBytes(bufData, prefix.toString().getBytes(), prefixLen);

        if (prefixIndex == 0) {
            pos = 0;
        } else {
            // Later entries are searched with \002 in front, so code 1 cannot match inside the
            // entry for code 21.
            prefix.delete(0, prefix.length());
            prefix.append('\002');
            prefix.append(code);
            prefix.append('\001');
            prefixLen = prefix.length();
            pos = StringUtils.indexOfBytes(data, 0, prefix.toString().getBytes(), bufData.length);
            if (pos < 0) {
                return null;
            }
        }

        pos += prefixLen;
        int start = pos;
        // The value ends at the first 0, \002 or \003 byte, so a stored value cannot contain any
        // of those bytes.
        while (data[pos] != 0) {
            char ch = (char) data[pos];
            if ((ch == '\002') || (ch == '\003')) {
                break;
            }
            pos++;
        }
        value.append(new String(data, start, pos - start));

        return value.toString();
    }

    /**
     * Drops the first 9 characters, which are the date and the space written by putDateTime:
     * "00000001 093000" yields 93000. The code must exist, because null text cannot be cut with
     * substring.
     */
    public int getTailNumber(int code) {
        String value = getText(code).substring(9);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            DebugLog.logError(e.toString());
        }
        return 0;
    }

    public void clear() {
        this.buffer.reset();
    }


    /**
     * Appends the raw bytes unchanged; getText finds them only if they already follow the entry
     * format.
     */
    public void setBytes(byte[] data, int length) {
        this.buffer.append(data, length);
    }


    public void putText(int code, String text) {
        byte[] valueBytes = text.getBytes();
        StringBuffer value = new StringBuffer();
        if (this.buffer.size > 0) {
            value.append('\002');
            value.append(code);
            value.append('\001');
        } else {
            value.append(code);
            value.append('\001');
        }
        // The header holds only digits, '-' and control characters, so its char count equals its
        // byte count.
        this.buffer.append(value.toString().getBytes(), value.length());
        this.buffer.append(valueBytes, StringUtils.nullTerminatedLength(valueBytes));
    }

    public void putNumber(int code, int number) {
        StringBuffer value = new StringBuffer();
        if (this.buffer.size > 0) {
            value.append('\002');
            value.append(code);
            value.append('\001');
            value.append(number);
        } else {
            value.append(code);
            value.append('\001');
            value.append(number);
        }
        this.buffer.append(value.toString().getBytes(), value.length());
    }

    public void putDateTime(int code, int date, int time) {
        StringBuffer value = new StringBuffer();
        // Zero-padding fixes the widths: date 1 and time 93000 become "00000001 093000", so the
        // readers can cut the text at positions 8 and 9.
        DecimalFormat df = new DecimalFormat("00000000");
        String dateValue = df.format(date);
        df = new DecimalFormat("000000");
        String timeValue = df.format(time);
        if (this.buffer.size > 0) {
            value.append('\002');
            value.append(code);
            value.append('\001');
            value.append(dateValue);
            value.append(' ');
            value.append(timeValue);
        } else {
            value.append(code);
            value.append('\001');
            value.append(dateValue);
            value.append(' ');
            value.append(timeValue);
        }
        this.buffer.append(value.toString().getBytes(), value.length());
    }

    public int getDate(int code) {
        // Takes the first 8 characters, the padded date; the code must exist and its text must
        // have at least 8 characters.
        String value = getText(code).substring(0, 8);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            DebugLog.logError(e.toString());
        }
        return 0;
    }
}
