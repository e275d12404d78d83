package standin;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in servers' instruments (data/instruments.txt): underlyings, stocks and option chains,
 * shared by the quote and trade stand-ins. Five-level books are derived from the last price and
 * the price tick: bid level n is last - n ticks, ask level n is last + n ticks.
 */
public class Instruments {

    public static class Instrument {
        public final DataFile.Row row;
        public final String code;
        public final int market;
        public final String name;
        /** 1 fund/ETF, 2 stock, 3 call option, 4 put option. */
        public final int type;

        Instrument(DataFile.Row row) {
            this.row = row;
            code = row.text("code");
            market = row.integer("market");
            name = row.text("name");
            type = row.integer("type");
        }

        public boolean isOption() {
            return type == 3 || type == 4;
        }

        public double price(String column) {
            return row.decimal(column);
        }

        public double last() {
            return row.decimal("last");
        }

        public double tick() {
            return row.decimal("tick");
        }

        /** Units in a lot, sent as VOLUNIT: an option's contract unit, 100 shares otherwise. */
        public int unit() {
            return isOption() ? row.integer("multiplier") : 100;
        }

        /** Bid price of level 1..5. */
        public double bid(int level) {
            return round(last() - level * tick());
        }

        /** Ask price of level 1..5. */
        public double ask(int level) {
            return round(last() + level * tick());
        }

        /** Volume resting at a level, fewer further from the last price. */
        public int depth(int level) {
            return (int) (row.number("volume") % 97 + 10) * (6 - level);
        }

        private double round(double price) {
            return Math.round(price / tick()) * tick();
        }
    }

    private static Map<String, Instrument> all;

    /**
     * The day for which the data files' yyyyMMdd dates (daily bars, expiries, ex-rights) are
     * written: they move with today, so each keeps its distance from it (the bars end before
     * today, the nearest expiry is ten days ahead, the underlying goes ex-rights five days ahead).
     */
    static final LocalDate WRITTEN = LocalDate.of(2026, 12, 13);

    /** A yyyyMMdd date of the data files, moved by as many days as today is after WRITTEN. */
    public static int dated(int yyyymmdd) {
        LocalDate date = LocalDate.of(yyyymmdd / 10000, yyyymmdd / 100 % 100, yyyymmdd % 100);
        date = date.plusDays(ChronoUnit.DAYS.between(WRITTEN, LocalDate.now()));
        return Integer.parseInt(date.format(DateTimeFormatter.BASIC_ISO_DATE));
    }

    /**
     * The rows of a data file, their "date" and "expiry" columns moved as dated() does. Contract
     * names keep the month that they are written with.
     */
    public static List<DataFile.Row> read(String name) {
        List<DataFile.Row> rows = DataFile.read(name);
        for (DataFile.Row row : rows) {
            for (String column : new String[] {"date", "expiry"}) {
                if (row.text(column).matches("\\d{8}")) {
                    row.put(column, String.valueOf(dated(row.integer(column))));
                }
            }
        }
        return rows;
    }

    public static synchronized Map<String, Instrument> all() {
        if (all == null) {
            all = new LinkedHashMap<>();
            for (DataFile.Row row : read("instruments.txt")) {
                all.put(row.text("code"), new Instrument(row));
            }
        }
        return all;
    }

    public static Instrument get(String code) {
        return code == null ? null : all().get(code.trim());
    }

    /** The option chain of an underlying, in the file's order. */
    public static List<Instrument> options(String underlying) {
        List<Instrument> list = new ArrayList<>();
        for (Instrument i : all().values()) {
            if (i.isOption() && i.row.text("underlying").equals(underlying)) {
                list.add(i);
            }
        }
        return list;
    }
}
