package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import trade.protocol.RecordSet;

/**
 * Stand-in servers' reply builder: rows of fields turned into one RecordSet (the app's own
 * record-set class) with every row laid out alike. A field is text (type 0), a number (Integer,
 * type 1) or Chinese text (a Unicode value, type 3); each column is as wide as its widest value.
 */
public class Records {

    /** Marks a value sent as UTF-16LE text (type 3). */
    public static final class Unicode {
        final String text;

        Unicode(String text) {
            this.text = text == null ? "" : text;
        }
    }

    public static Unicode unicode(String text) {
        return new Unicode(text);
    }

    private final List<Integer> ids = new ArrayList<>();
    private final List<Map<Integer, Object>> rows = new ArrayList<>();
    private Map<Integer, Object> row;

    /** Starts a new row; the fields set next belong to it. */
    public Records row() {
        row = new LinkedHashMap<>();
        rows.add(row);
        return this;
    }

    public Records set(int id, Object value) {
        if (row == null) {
            row();
        }
        if (!ids.contains(id)) {
            ids.add(id);
        }
        row.put(id, value);
        return this;
    }

    public int size() {
        return rows.size();
    }

    public RecordSet build() {
        Map<Integer, Integer> width = new LinkedHashMap<>();
        Map<Integer, Integer> type = new LinkedHashMap<>();
        for (int id : ids) {
            int w = 0;
            int t = 0;
            for (Map<Integer, Object> r : rows) {
                Object v = r.get(id);
                if (v instanceof Integer) {
                    t = 1;
                    w = 4;
                } else if (v instanceof Unicode) {
                    t = 3;
                    w = Math.max(w, ((Unicode) v).text.length() * 2);
                } else if (v != null) {
                    w = Math.max(w, String.valueOf(v).getBytes(StandardCharsets.UTF_8).length);
                }
            }
            width.put(id, Math.max(w, t == 1 ? 4 : 1));
            type.put(id, t);
        }
        RecordSet all = null;
        for (Map<Integer, Object> r : rows) {
            RecordSet one = new RecordSet();
            for (int id : ids) {
                Object v = r.get(id);
                int w = width.get(id);
                switch (type.get(id)) {
                    case 1:
                        one.setInt(id, v instanceof Integer ? (Integer) v : 0);
                        break;
                    case 3: {
                        StringBuilder text = new StringBuilder(v == null ? "" : v instanceof Unicode
                                ? ((Unicode) v).text : String.valueOf(v));
                        while (text.length() * 2 < w) {
                            text.append('\0');
                        }
                        one.setUnicodeString(id, text.toString());
                        break;
                    }
                    default: {
                        byte[] bytes = new byte[w];
                        byte[] text = v == null ? new byte[0] : String.valueOf(v).getBytes(StandardCharsets.UTF_8);
                        System.arraycopy(text, 0, bytes, 0, text.length);
                        one.setBytes(id, bytes);
                    }
                }
            }
            if (all == null) {
                all = one;
            } else {
                all.appendRecords(one);
            }
        }
        if (all == null) {
            all = new RecordSet();
        }
        all.rewind();
        return all;
    }
}
