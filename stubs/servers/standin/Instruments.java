package standin;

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

    public static synchronized Map<String, Instrument> all() {
        if (all == null) {
            all = new LinkedHashMap<>();
            for (DataFile.Row row : DataFile.read("instruments.txt")) {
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
