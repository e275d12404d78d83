/*
 * Holds a table of fixed-width rows in one growing byte buffer, each column described by an id,
 * type, width and byte offset inside a row. parseHeader and serialize read and write a wire layout
 * of an 8-byte header, 7 bytes per column, then the raw rows. loadFrom parses another set and
 * merges it, widening this layout first when needed. A cursor set by getNumber decides which row
 * the getters and setters act on. Each setter adds a new column, so a row is built with one setter
 * call per field.
 */
package trade.protocol;

import com.sellalia.utils.DebugLog;
import com.sellalia.utils.StringUtils;

public final class RecordSet implements RecordSource {

    /**
     * Bytes per row: the sum of all column widths and the step between rows in the buffer.
     */
    int recordSize;
    /**
     * headerRows and headerFlags both come from the header's second 16-bit field; copyRange
     * carries over only headerFlags.
     */
    private int headerRows;
    public int rowCount;
    int headerFlags;
    int columnCount;
    /**
     * Cursor: rowOffset is currentRow * recordSize, the byte start of the selected row.
     */
    int currentRow;
    int rowOffset;
    int headerExtra;
    /**
     * All 65535 entries are allocated once and reused; only the first columnCount are in use.
     */
    FieldEntry[] columns = new FieldEntry[65535];

    DataBuffer buffer;
    // column id -> column position + 1 (0 means no such column)
    int[] columnIndex;

    public RecordSet() {
        for (int i = 0; i < 65535; i++) {
            columns[i] = new FieldEntry();
        }
        headerRows = 0;
        columnIndex = new int[65535];
        buffer = new DataBuffer();
        reset();
    }

    /**
     * Reads 7-byte column descriptors and lays the columns end to end, so sizes 4 and 2 get
     * offsets 0 and 4 and a record size of 6. It returns -1 on an id outside columnIndex or a
     * negative size, leaving earlier columns in place, so callers reset.
     */
    int readColumns(byte[] data, int offset, int len) {
        reset();
        columnCount = Math.min(len, 65535);
        FieldEntry entry = columns[0];

        for (int i = 0; i < columnCount; i++) {
            entry = columns[i];
            // each column: id (4 bytes), size (2 bytes), type (1 byte)
            entry.id = ByteUtils.readInt(data, offset);
            offset += 4;
            if (entry.id < 0 || entry.id >= columnIndex.length) {
                return -1;
            }
            columnIndex[entry.id] = i + 1;
            entry.size = ByteUtils.readShort(data, offset);
            offset += 2;
            // The width check looks at the total before this column's size is added.
            if (entry.size < 0 || recordSize > Short.MAX_VALUE) {
                return -1;
            }
            entry.type = ByteUtils.readByte(data, offset);
            offset += 1;
            entry.offset = (short) recordSize;
            recordSize += entry.size;
            entry.maxSize = 0;
        }

        return columnCount;
    }

    /**
     * An id out of range or never added gives null, which the getters turn into an empty or zero
     * result.
     */
    FieldEntry getColumn(int id) {
        if (id < 0 || id >= columnIndex.length) {
            return null;
        }
        int i = columnIndex[id];
        if (i == 0) {
            return null;
        } else {
            return columns[i - 1];
        }
    }

    /**
     * With no rows this asks for row -1, which leaves no row selected and returns -1.
     */
    public int selectLastRow() {
        return getNumber(rowCount - 1);
    }

    public int selectFirstRow() {
        return getNumber(0);
    }

    /**
     * Zeroes the used buffer bytes but keeps its capacity; headerRows and the FieldEntry objects
     * are left as they are.
     */
    public void reset() {
        recordSize = 0;
        rowCount = 0;
        columnCount = 0;
        currentRow = 0;
        rowOffset = 0;
        headerFlags = 0;
        headerExtra = 0;
        StringUtils.clearInts(columnIndex, 0, columnIndex.length);
        buffer.clear();
    }

    /**
     * Reads a numeric field by its width of 1, 2, 4 or 8 bytes; any other width reads as 0.
     */
    static long readNumber(byte[] data, int offset, int size) {
        int n;
        if (size == 1) {
            n = ByteUtils.readByte(data, offset);
        } else if (size == 2) {
            n = ByteUtils.readShort(data, offset);
        } else if (size == 4) {
            n = ByteUtils.readInt(data, offset);
        } else if (size == 8) {
            return ByteUtils.readLong(data, offset);
        } else {
            return 0;
        }

        return (long) n;
    }

    /**
     * Reads two bytes per char, stopping at the first zero char or after size / 2 chars, so a
     * 6-byte field holds at most 3 chars.
     */
    public static StringBuffer readString(byte[] data, int offset, int size) {
        int n = size / 2;
        StringBuffer sb = new StringBuffer(n);
        for (int i = 0; i < n; i++) {
            int ch = (int) ByteUtils.readChar(data, offset);
            if (ch == 0) {
                break;
            }
            offset += 2;
            sb.append((char) ch);
        }
        return sb;
    }

    /**
     * Columns are compared by position on id, type, offset, width and maxSize; addColumn sets
     * maxSize to the width while parsed or loaded columns get 0, so a built column and a parsed
     * one of nonzero width never compare equal.
     */
    boolean sameLayout(RecordSet other) {
        if (getColumnCount() == other.getColumnCount()) {
            for (int i = 0; i < getColumnCount(); i++) {
                if (!columns[i].sameAs(other.columns[i])) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Appends rowCount whole records from data, then selects the last row and returns its index.
     */
    int appendData(byte[] data, int offset, int rowCount) {
        buffer.append(data, offset, recordSize * rowCount);
        this.rowCount += rowCount;
        return selectLastRow();
    }

    /**
     * Returns the bytes consumed, or -1 when the data is short or invalid; a column count of zero
     * or less consumes only the 8-byte header. Example: 2 columns of record size 6 and 3 rows give
     * 8 + 14 + 18 = 40.
     */
    public int parseHeader(byte[] data, int offset, int len) {
        reset();

        if (len < 8) {
            return -1;
        }
        int rowcnt_ = 0;
        rowcnt_ = ByteUtils.readShort(data, offset + 6);
        if (rowcnt_ < 0) {
            return -1;
        }

        int colCnt_ = (int) ByteUtils.readShort(data, offset + 0);
        if (colCnt_ <= 0) {
            return 8;
        }

        this.headerRows = ByteUtils.readShort(data, offset + 2);
        this.headerFlags = headerRows;
        this.headerExtra = ByteUtils.readShort(data, offset + 4);

        len -= 8;
        offset += 8;
        if (len < (7 * colCnt_)) {
            return -1;
        }

        if (this.readColumns(data, offset, colCnt_) < 0) {
            reset();
            return -1;
        }
        len -= 7 * colCnt_;
        offset += 7 * colCnt_;

        // The long product keeps a large record size times row count from wrapping before the
        // compare.
        if ((long) len < ((long) this.recordSize * rowcnt_)) {
            reset();
            return -1;
        }

        this.appendData(data, offset, rowcnt_);

        return (8 + (7 * colCnt_) + (recordSize * rowcnt_));
    }

    /**
     * Text columns of types 0 and 3 are parsed as a decimal int through Integer.valueOf, so empty
     * text gives 0 and non-numeric text throws NumberFormatException.
     */
    public long getLongValue(int column) {
        FieldEntry entry = getColumn(column);
        if (entry == null) {
            return 0l;
        }
        if (rowOffset == -1) {
            return 0l;
        }

        int offset = rowOffset + entry.offset;
        byte[] data = buffer.getData();
        long n;
        switch (entry.type) {

        case 0: { //string

            int size = StringUtils.zeroTerminatedLength(data, offset, entry.size);
            String st_ = new String(data, offset, size);
            if (st_.length() <= 0) {
                return 0l;
            }
            n = Integer.valueOf(st_).longValue();
            return n;
        }

        case 1: { // Number

            n = readNumber(data, offset, entry.size);
            return n;
        }

        case 3: { // Unicode string
            StringBuffer sb = readString(data, offset, entry.size);
            if (sb.length() <= 0) {
                return 0l;
            }
            n = Integer.valueOf(sb.toString()).longValue();
            return n;
        }

        default:
            return 0l;
        }

    }

    /**
     * Same layout appends raw bytes; otherwise each incoming row gets a fresh blank row and each
     * incoming column is copied to this set's column of the same id, which must exist and be at
     * least as wide.
     */
    public int mergeFrom(RecordSet other) {
        if (sameLayout(other)) {
            return appendRecords(other);
        }

        for (int row = 0; row < other.getCount(); row++) {
            // addRow selects the new blank row, so rowOffset points at the record filled below,
            // while getNumber(row) moves the source set's cursor.
            addRow();
            other.getNumber(row);
            byte[] data = other.buffer.getData();
            for (int i = 0; i < other.getColumnCount(); i++) {
                FieldEntry entry = other.columns[i];
                System.arraycopy(data, other.rowOffset + entry.offset, buffer.getData(), rowOffset + getColumn(entry.id).offset, entry.size);
            }
        }
        return selectLastRow();
    }

    public int addRow() {
        buffer.advance(recordSize);
        rowCount++;
        return selectLastRow();
    }

    public int appendRecords(RecordSet other) {
        return appendData(other.buffer.getData(), 0, other.getCount());
    }

    /**
     * Out of range sets currentRow to -1 and rowOffset to 0 and returns -1. Example: row 2 with
     * record size 6 gives rowOffset 12.
     */
    @Override
    public int getNumber(int row) {
        if ((row < 0) || (row >= rowCount)) {
            currentRow = -1;
            rowOffset = 0;
            return -1;
        }

        currentRow = row;
        rowOffset = currentRow * recordSize;
        return currentRow;
    }

    /**
     * Returns parseHeader's byte count rather than a row count, or its non-positive result when
     * nothing was parsed.
     */
    public int loadFrom(byte[] data, int offset, int len) {
        RecordSet other = new RecordSet();

        int rowsLoaded = other.parseHeader(data, offset, len);
        if (rowsLoaded <= 0) {
            return rowsLoaded;
        }

        // An empty set takes the incoming layout and rows as they are.
        if (0 == rowCount) {
            this.copyRange(other, 0, -1);
            return rowsLoaded;
        }

        if (!sameLayout(other)) {
            SortEntry sec = null;

            SortEntry[] secs = new SortEntry[65535];
            for (int i = 0; i < 65535; i++) {
                secs[i] = new SortEntry();
            }
            // build the merged layout: own columns first, then new or wider incoming columns
            boolean bUpgradeNeeded = false;
            FieldEntry column = this.columns[0];
            sec = secs[0];
            int mergedCount = 0;

            for (int i = 0; i < this.getColumnCount(); i++) {
                column = this.columns[i];
                sec = secs[mergedCount];
                sec.id = column.id;
                sec.type = column.type;
                sec.size = column.size;
                mergedCount++;
            }

            column = other.columns[0];
            for (int j = 0; j < other.getColumnCount(); j++) {
                FieldEntry tempcolumn = other.columns[j];
                sec = secs[0];
                int k;
                for (k = 0; k < mergedCount; k++) {
                    sec = secs[k];
                    if (sec.id == tempcolumn.id) {
                        break;
                    }
                }

                // An unseen id is appended and a known id widens only for a larger incoming width;
                // both fall through to mark the upgrade. Example: own id 7 of width 4 meeting
                // incoming id 7 of width 10 becomes width 10.
                if (k == mergedCount) {
                    if (mergedCount < 65535) {
                        sec = secs[mergedCount];
                        sec.id = tempcolumn.id;
                        sec.type = tempcolumn.type;
                        sec.size = tempcolumn.size;
                        mergedCount++;
                    } else {
                        continue;
                    }
                } else if (tempcolumn.size <= sec.size) {
                    continue;
                }

                sec.size = tempcolumn.size;
                bUpgradeNeeded = true;
            }

            // Rows already held are rebuilt under the merged layout and replace this set before
            // the incoming rows merge in.
            if (bUpgradeNeeded) {
                RecordSet merged = new RecordSet();
                merged.loadEntries(secs, mergedCount);
                merged.mergeFrom(this);
                this.copyFrom(merged);
            }
        }

        this.mergeFrom(other);

        return rowsLoaded;

    }

    /**
     * Adds a type 3 column two bytes per char wide and writes the chars into the current row; null
     * or empty text adds a zero-width column. Example: "ab" takes 4 bytes.
     */
    public void setUnicodeString(int id, String data_string) {
        int size = (data_string == null || data_string.isEmpty()) ? 0 : data_string.length();
        boolean bNewColumn = addColumn(id, (byte) 3, size * 2);

        if (!bNewColumn) {
            return;
        }

        byte[] data = buffer.getData();
        // The column just added is always the last in columns.
        int columnOffset = columns[columnCount - 1].offset;
        int offset = this.rowOffset + columnOffset;
        int i = 0;
        for (i = 0; i < size; i++) {
            char data_char = data_string.charAt(i);
            ByteUtils.writeChar(data, offset, data_char);
            offset += 2;
        }

    }

    public int getColumnCount() {
        return this.columnCount;
    }

    @Override
    public String getText(int column) {
        FieldEntry entry = getColumn(column);
        if (entry == null) {
            return "";
        }
        if (this.rowOffset == -1) {
            return "";
        }
        String text_ = "";
        int offset = this.rowOffset + entry.offset;
        byte[] data = buffer.getData();
        if (null == data) {
            return "";
        }

        // Type 0 bytes, measured by boundedNullLength, are decoded with the platform default
        // charset; type 3 is read as 16-bit chars and type 1 as a decimal number.
        switch (entry.type) {
        case 0: { // string
            int size = StringUtils.boundedNullLength(data, offset, entry.size);

            DebugLog.logInfo("String--->" + new String(data, offset, size));
            text_ = new String(data, offset, size);
            break;
        }
        case 3: { // Unicode string
            StringBuffer sb = readString(data, offset, entry.size);
            text_ = sb.toString();
            break;
        }
        case 1: // Number
        {
            long num = readNumber(data, offset, entry.size);
            text_ = Long.toString(num);
            break;
        }
        default:
            return "";
        }

        return text_;
    }

    public int getHeaderRows() {
        return headerRows;
    }

    public int copyFrom(RecordSet other) {
        return copyRange(other, 0, -1);
    }

    /**
     * Writes rows from fromRow in the layout parseHeader reads and returns the bytes written. Rows
     * are capped by maxRows, the rows after fromRow, and what fits in maxSize: with maxSize 100, 2
     * columns and record size 6, (100 - 8 - 14) / 6 gives 13.
     */
    public int serialize(int fromRow, int maxRows, byte[] buffer, int offset, int maxSize) {
        // An empty set, a non-positive maxRows or a zero record size writes 8 zero bytes.
        if ((rowCount == 0) || (maxRows <= 0) || (recordSize <= 0)) {
            ByteUtils.writeLong(buffer, offset, 0L);
            return 8;
        }

        //（2字节）列数
        //（2字节）总行数
        //　（2字节）起始行
        //　（2字节）传输返回 的行数
        int maxrow = Math.min(Math.min(maxRows, rowCount - fromRow), (maxSize - 8 - (columnCount * 7)) / recordSize);
        // When no row fits, only the header goes out, with the column and returned-row fields 0.
        if (maxrow <= 0) {
            ByteUtils.writeShort(buffer, offset + 0, (short) 0);
            ByteUtils.writeShort(buffer, offset + 2, (short) rowCount);
            ByteUtils.writeShort(buffer, offset + 4, (short) fromRow);
            ByteUtils.writeShort(buffer, offset + 6, (short) 0);
            return 8;
        }

        ByteUtils.writeShort(buffer, offset + 0, (short) columnCount);
        ByteUtils.writeShort(buffer, offset + 2, (short) rowCount);
        //from witch nRow will be transmit
        ByteUtils.writeShort(buffer, offset + 4, (short) fromRow);
        //arow count be transmit
        ByteUtils.writeShort(buffer, offset + 6, (short) maxrow);

        offset += 8;
        // Column offsets are not written; the reader recomputes them by laying widths end to end,
        // as this set does.
        for (int i = 0; i < columnCount; i++) {
            FieldEntry entry = this.columns[i];

            ByteUtils.writeInt(buffer, offset, entry.id);
            offset += 4;
            ByteUtils.writeShort(buffer, offset, entry.size);

            offset += 2;
            ByteUtils.writeByte(buffer, offset, entry.type);

            offset += 1;
        }

        System.arraycopy(this.buffer.getData(), fromRow * recordSize, buffer, offset, (maxrow * recordSize));

        return (8 + columnCount * 7 + maxrow * recordSize);
    }

    /**
     * Lays out columns end to end like readColumns, with maxSize 0.
     */
    int loadEntries(SortEntry[] entries, int len) {
        reset();

        this.columnCount = Math.min(len, 65535);
        FieldEntry entry = this.columns[0];
        SortEntry sec = entries[0];

        for (int i = 0; i < columnCount; i++) {
            sec = entries[i];
            entry = this.columns[i];
            entry.id = sec.id;
            columnIndex[entry.id] = i + 1;
            entry.type = sec.type;
            entry.offset = (short) recordSize;
            entry.size = sec.size;
            recordSize += entry.size;
            entry.maxSize = 0;
        }

        return columnCount;
    }

    @Override
    public int getCount() {
        return rowCount;
    }

    @Override
    public int getLength(int column) {
        return (int) getLongValue(column);
    }

    /**
     * Replaces this set with other's layout and up to transferRows of its rows from fromRow, where
     * -1 means all remaining rows. It returns this set's row count and moves the other set's
     * cursor.
     */
    public int copyRange(RecordSet other, int fromRow, int transferRows) {
        reset();
        this.recordSize = other.recordSize;
        this.headerFlags = other.headerFlags;
        this.headerExtra = other.headerExtra;

        this.columnCount = other.columnCount;
        // Copies references, so both sets then share the same FieldEntry objects at these
        // positions.
        System.arraycopy(other.columns, 0, this.columns, 0, other.columnCount);
        System.arraycopy(other.columnIndex, 0, this.columnIndex, 0, other.columnIndex.length);
        if (fromRow < 0) {
            fromRow = 0;
        }
        if (fromRow >= other.rowCount) {
            return this.rowCount;
        }
        int rowsLeft = other.rowCount - fromRow;
        if (transferRows == -1) {
            transferRows = rowsLeft;
        }
        int rowCountAdded = Math.min(transferRows, rowsLeft);
        if (rowCountAdded <= 0) {
            return this.getCount();
        }
        other.getNumber(fromRow);
        if (other.rowOffset != -1) {
            this.appendData(other.buffer.getData(), other.rowOffset, rowCountAdded);
        }
        return this.getCount();
    }

    /**
     * Each call adds a new column at the end, even when the id already exists; the newest position
     * wins in columnIndex. With no rows a first row is created; otherwise every row is moved to its
     * wider place, last row first, and its new column starts zeroed.
     */
    public boolean addColumn(int columnId, byte columnType, int size) {
        if (columnCount < 65535) {
            columnIndex[columnId] = columnCount + 1;
            FieldEntry entry = this.columns[columnCount];
            entry.id = columnId;
            entry.type = columnType;
            entry.offset = (short) recordSize;
            entry.size = (short) size;
            entry.maxSize = entry.size;
            recordSize += size;
            columnCount += 1;
        } else {
            return false;
        }

        // Rows widen in place from the last down so none is overwritten before it moves, each pass
        // zeroing the new column of the row below. Example: width 4 plus 2 with 3 rows moves row 2
        // from 8 to 12 and clears 10-11, then row 1 from 4 to 6 and clears 4-5; row 0 stays.
        if (this.rowCount == 0) {
            this.addRow();
        } else {
            this.buffer.advance(size * rowCount);
            byte[] data = this.buffer.getData();
            for (int row = rowCount - 1; row > 0; row--) {
                System.arraycopy(data, row * (recordSize - size), data, row * recordSize, recordSize - size);
                StringUtils.clearBytes(data, row * recordSize - size, size);
            }
            // With the cursor on row 0, the setter's write after this call lands in the first row.
            this.getNumber(0); //move cursor to first row.
        }
        return true;
    }

    /**
     * Adds a 4-byte number column of type 1 and writes the value into the current row.
     */
    public void setInt(int columnId, int data_int) {
        int size = 4;
        boolean bNewColumn = addColumn(columnId, (byte) 1, size);

        if (!bNewColumn) {
            return;
        }
        byte[] data = buffer.getData();
        int columnOffset = columns[columnCount - 1].offset;
        ByteUtils.writeInt(data, columnOffset + rowOffset, data_int);
    }

    /**
     * The column is as wide as the text's bytes in the platform default charset; null becomes a
     * zero-width column.
     */
    public void setString(int column, String data_str) {
        //set the value of the current row.
        if (data_str == null) {
            data_str = new String();
        }
        byte[] data_bytes = data_str.getBytes();
        int size = data_bytes.length;

        boolean bNewColumn = addColumn(column, (byte) 0, size);

        if (!bNewColumn) {
            return;
        }

        int columnOffset = columns[columnCount - 1].offset;
        ByteUtils.writeBytes(buffer.getData(), columnOffset + rowOffset, data_bytes, 0, size);

    }

    /**
     * A byte column (type 0) holding data as it is, such as the handshake's random bytes.
     */
    public void setBytes(int column, byte[] data) {
        if (addColumn(column, (byte) 0, data.length)) {
            ByteUtils.writeBytes(buffer.getData(), columns[columnCount - 1].offset + rowOffset, data, 0, data.length);
        }
    }

    /**
     * Past the last row this returns -1 and leaves no row selected.
     */
    public int moveNext() {
        return getNumber(currentRow + 1);
    }

    /**
     * index is a column position, not an id.
     */
    public int getFieldId(int index) {
        return columns[index].id;
    }

    /**
     * Logs each row as id=text pairs, then selects the first row, so the previous cursor is lost.
     */
    public void dump() {
        for (int row = 0; row < rowCount; row++) {
            getNumber(row);
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < columnCount; i++) {
                line.append(columns[i].id).append('=').append(getText(columns[i].id)).append(", ");
            }
            DebugLog.logDebug("RecordSet", line.toString());
        }
        selectFirstRow();
    }

    /**
     * The methods from here are thin aliases over the setters, getters and cursor methods above.
     */
    public void setString(int column, int value) {
        setString(column, String.valueOf(value));
    }

    public void put(int column, String value) {
        setString(column, value);
    }

    public void put(int column, int value) {
        setInt(column, value);
    }

    public String getString(int column) {
        return getText(column);
    }

    public int getInt(int column) {
        return getLength(column);
    }

    public int getRowCount() {
        return getCount();
    }

    public int getRecordCount() {
        return getCount();
    }

    public int moveTo(int row) {
        return getNumber(row);
    }

    public int moveToRow(int row) {
        return getNumber(row);
    }

    public int selectRow(int row) {
        return getNumber(row);
    }

    public int moveToRecord(int row) {
        return getNumber(row);
    }

    public int moveToFirst() {
        return selectFirstRow();
    }

    public int rewind() {
        return selectFirstRow();
    }

    public int parse(byte[] data, int offset, int len) {
        return parseHeader(data, offset, len);
    }

    public int load(byte[] data, int offset, int len) {
        return loadFrom(data, offset, len);
    }

    public int append(byte[] data, int offset, int len) {
        return loadFrom(data, offset, len);
    }

    public String getValue(int column) {
        return getText(column);
    }

    /**
     * Row storage: data is allocated on first growth, usedDataLen counts bytes in use and dataSize
     * is the array length.
     */
    class DataBuffer {
        byte[] data = null;
        int usedDataLen = 0;
        int dataSize = 0;

        public DataBuffer() {
        }

        public void clear() {
            if (usedDataLen > 0) {
                StringUtils.clearBytes(data, 0, usedDataLen);
                usedDataLen = 0;
            }
        }

        public byte[] getData() {
            return data;
        }

        /**
         * A need of 1500 bytes gives a 2048-byte array; the used bytes are copied over.
         */
        public int ensureCapacity(int newUsed) {
            if (newUsed > dataSize || data == null) {
                // grow in 1 KB steps
                int newDataSize = ((newUsed + (1023)) >> 10) << 10;
                byte[] newData = new byte[newDataSize];
                if (usedDataLen > 0) {
                    System.arraycopy(data, 0, newData, 0, usedDataLen);
                }
                data = newData;
                dataSize = newDataSize;
            }
            return dataSize;
        }

        /**
         * Extends the used length by offset bytes without writing them.
         */
        public boolean advance(int offset) {
            int newUsedData = offset + usedDataLen;
            int newCapacity = ensureCapacity(newUsedData);
            if (newCapacity >= newUsedData) {
                usedDataLen = newUsedData;
                return true;
            }
            return false;
        }

        /**
         * A zero or negative length appends nothing and returns false.
         */
        public boolean append(byte[] newData, int newDataOffset, int newDataLen) {
            if (newDataLen <= 0) {
                return false; //nothing to append.
            }
            int newUsedData = usedDataLen + newDataLen;
            int newCapacity = ensureCapacity(newUsedData);
            if (newCapacity < newUsedData) {
                return false;
            }
            System.arraycopy(newData, newDataOffset, data, usedDataLen, newDataLen);
            usedDataLen = newUsedData;
            return true;
        }

    }

    /**
     * One column: offset is its byte start inside a record and size its width, both 16-bit.
     */
    class FieldEntry {
        public int id;
        public byte type;
        public short size;
        public short offset;
        public short maxSize;

        public boolean sameAs(FieldEntry other) {
            if (this.id != other.id) {
                return false;
            } else if (this.type != other.type) {
                return false;
            } else if (this.offset != other.offset) {
                return false;
            } else if (this.size != other.size) {
                return false;
            } else if (this.maxSize != other.maxSize) {
                return false;
            }
            return true;
        }
    }

    /**
     * Column description used while building a merged layout in loadFrom.
     */
    class SortEntry {
        public int id;
        public byte type;
        public short size;
    }

}
