package standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in servers' data: a plain text file under stubs/servers/data/. Lines starting with '#'
 * and blank lines are skipped; the first other line names the columns, separated by '|', and
 * each line after it is a row in the same order.
 */
public class DataFile {

    public static final File DIR = new File(System.getProperty("standin.data", "stubs/servers/data"));

    /** One row: its values by column name. */
    public static class Row extends LinkedHashMap<String, String> {
        public String text(String column) {
            String value = get(column);
            return value == null ? "" : value;
        }

        public int integer(String column) {
            String value = text(column);
            return value.isEmpty() ? 0 : Integer.parseInt(value.trim());
        }

        public long number(String column) {
            String value = text(column);
            return value.isEmpty() ? 0 : Long.parseLong(value.trim());
        }

        public double decimal(String column) {
            String value = text(column);
            return value.isEmpty() ? 0 : Double.parseDouble(value.trim());
        }
    }

    public static List<Row> read(String name) {
        try {
            List<Row> rows = new ArrayList<>();
            String[] columns = null;
            for (String line : Files.readAllLines(new File(DIR, name).toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] values = line.split("\\|", -1);
                if (columns == null) {
                    columns = values;
                    continue;
                }
                Row row = new Row();
                for (int i = 0; i < columns.length; i++) {
                    row.put(columns[i].trim(), i < values.length ? values[i].trim() : "");
                }
                rows.add(row);
            }
            return rows;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A file of "key=value" lines, for single settings. */
    public static Map<String, String> settings(String name) {
        try {
            Map<String, String> values = new LinkedHashMap<>();
            for (String line : Files.readAllLines(new File(DIR, name).toPath(), StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                if (!line.startsWith("#") && eq > 0) {
                    values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
            return values;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
