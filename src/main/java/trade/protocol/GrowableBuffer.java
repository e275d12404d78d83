/*
 * Collects appended byte chunks into one backing array and reallocates it in 1024-byte steps when
 * a chunk would not fit. size counts the bytes in use and capacity is the array length.
 */
package trade.protocol;

import com.sellalia.utils.StringUtils;

/**
 * 类说明：动态增长的缓冲区，数据量可以超过预先设置的大小
 */
public class GrowableBuffer {
    byte[] data = null;
    int size = 0;

    int capacity = 0;

    public void reset()
    {
        if (this.size > 0) {
            // Zeroes only the bytes in use; the array and capacity are kept for reuse.
            StringUtils.clearBytes(this.data, 0, this.size);
            this.size = 0;
        }
    }

    public byte[] getData()
    {
        return this.data;
    }

    public int ensureCapacity(int capacity)
    {
        if (capacity > this.capacity) {
            // round up to a multiple of 1024
            capacity = capacity + 1023 >> '\n' << '\n';

            byte[] data = new byte[capacity];
            if (this.size > 0) {
                System.arraycopy(this.data, 0, data, 0, this.size);
            }
            this.data = data;
            this.capacity = capacity;
        }

        return this.capacity;
    }

    public boolean append(byte[] data, int size)
    {
        if (size <= 0) {
            return false;
        }
        int totalSize = this.size + size;
        // One byte past the data is reserved, so appending 1024 bytes to an empty buffer grows the
        // array to 2048.
        if (ensureCapacity(totalSize + 1) >= totalSize) {
            System.arraycopy(data, 0, this.data, this.size, size);
            this.size = totalSize;
            return true;
        }
        return false;
    }
}
