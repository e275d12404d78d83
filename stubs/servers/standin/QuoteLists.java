/*
 * Serves six quote request kinds that register() attaches to the server, reading every request
 * body as little-endian through body() and computing replies from Instruments and the data files.
 * Record fields are written by writeField, which always moves the buffer to the start of the field
 * plus WIDTH of that field, so unknown fields leave zero padding. Rankings and dictionary replies
 * are split into frames holding whole records within FRAME bytes and sent with sendParts. The
 * index list is loaded once, lazily and synchronized, in universe(). The dictionary version is
 * read from dict.txt on first use unless setDictVersion supplied one.
 */
package standin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in quote server's lists, rankings, statistics, dictionary and service requests,
 * each reply laid out as QuotePacketParser reads it and computed from
 * Instruments and data/indexes.txt, ranks.txt, exrights.txt, statistics.txt and dict.txt:
 * [145,17] rankings filtered by ranks.txt, sorted on the requested field and paged by start and
 * count; [145,16] ex-rights entries; [145,29] option
 * notices (expiring or ex-rights contracts); [145,105] the contract dictionary of a market,
 * sent only when its md5 differs from the client's; [13,54] a day's option statistics summed
 * from the chain, [13,55] the same by strike.
 */
public final class QuoteLists {

    /** Field id -> width in the record layout of QuotePacketParser.readStockField. */
    private static final int[] WIDTH = new int[256];

    static {
        int[][] widths = {{1, 4}, {2, 4}, {3, 4}, {4, 4}, {5, 4}, {6, 8}, {7, 8}, {8, 8}, {9, 1}, {10, 8},
                {11, 1}, {12, 16}, {13, 1}, {14, 4}, {15, 4}, {16, 4}, {17, 4}, {18, 4}, {19, 3}, {22, 8},
                {23, 4}, {24, 4}, {25, 4}, {26, 4}, {27, 1}, {29, 8}, {30, 32}, {31, 1}, {32, 40}, {40, 4},
                {42, 2}, {43, 2}, {44, 2}, {46, 4}, {60, 8}, {61, 8}, {62, 8}, {70, 4}, {71, 4}, {72, 4},
                {73, 4}, {74, 120}, {75, 8}, {80, 8}, {83, 8}, {84, 8}, {85, 8}, {114, 8}, {160, 21},
                {161, 16}, {163, 4}, {164, 4}, {166, 8}, {167, 8}, {168, 8}, {169, 8}, {170, 12}, {171, 4},
                {172, 4}, {173, 4}, {174, 4}, {175, 4}, {176, 4}, {177, 4}, {178, 4}, {179, 4}, {180, 4},
                {181, 4}, {182, 4}, {183, 4}, {188, 4}, {189, 4}, {190, 16}, {208, 4}};
        for (int[] w : widths) {
            WIDTH[w[0]] = w[1];
        }
    }

    /** Sort type (StockFieldUtils.toSortType, bit 0x80 off) -> the field it sorts on. */
    private static final int[][] SORT_FIELDS = {{15, 1}, {24, 2}, {16, 3}, {17, 4}, {3, 5}, {6, 6}, {7, 7},
            {35, 10}, {2, 17}, {1, 23}, {18, 24}, {38, 160}, {59, 188}};

    private static final int FRAME = 7000;

    private QuoteLists() {
    }

    static void register(QuoteServer server) {
        server.on(145, 17, QuoteLists::rank);
        server.on(145, 16, QuoteLists::exRights);
        server.on(145, 29, QuoteLists::notices);
        server.on(145, 105, QuoteLists::dictionary);
        server.on(13, 54, QuoteLists::dayStatistics);
        server.on(13, 55, QuoteLists::strikeStatistics);
    }

    // ---- instruments ------------------------------------------------------------------------

    private static List<Instruments.Instrument> indexes;

    /** The instruments and the indexes of data/indexes.txt. */
    static synchronized List<Instruments.Instrument> universe() {
        if (indexes == null) {
            indexes = new ArrayList<>();
            for (DataFile.Row row : DataFile.read("indexes.txt")) {
                indexes.add(new Instruments.Instrument(row));
            }
        }
        List<Instruments.Instrument> all = new ArrayList<>(Instruments.all().values());
        all.addAll(indexes);
        return all;
    }

    static int priceTimes(Instruments.Instrument i) {
        String tick = i.row.text("tick");
        int dot = tick.indexOf('.');
        return dot < 0 ? 0 : tick.length() - dot - 1;
    }

    static int scaled(Instruments.Instrument i, double price) {
        return (int) Math.round(price * Math.pow(10, priceTimes(i)));
    }

    /** A field's value as a number, for sorting. */
    static double value(Instruments.Instrument i, int field) {
        double prev = i.price("prev");
        switch (field) {
            case 1: return prev;
            case 2: return i.price("open");
            case 3: return i.price("high");
            case 4: return i.price("low");
            case 5: return i.last();
            case 6: return i.row.number("volume");
            case 7: return i.row.number("amount");
            case 17: return i.last() - prev;
            case 23: return prev == 0 ? 0 : Math.round((i.last() - prev) / prev * 10000);
            case 24: return prev == 0 ? 0 : Math.round((i.price("high") - i.price("low")) / prev * 10000);
            case 160: return i.row.number("oi");
            case 188: return i.price("strike");
            default: return 0;
        }
    }

    /**
     * Units in a row's volume or open interest: an option's are contracts of its contract unit;
     * quotes send units, which the screens divide by VOLUNIT (field 19).
     */
    static int units(Instruments.Instrument i) {
        return Math.max(1, i.row.integer("multiplier"));
    }

    /** Writes one field of an instrument at the width the app reads. */
    static void writeField(ByteBuffer out, Instruments.Instrument i, int field) {
        int start = out.position();
        switch (field) {
            case 1: case 2: case 3: case 4: case 5: case 17: case 163: case 188:
                out.putInt(scaled(i, value(i, field == 163 ? 1 : field)));
                break;
            case 6:
                out.putLong(i.row.number("volume") * units(i));
                break;
            case 7:
                out.putLong(i.row.number("amount") * 100);
                break;
            case 9:
                out.put((byte) i.market);
                break;
            case 10:
                out.put(Arrays.copyOf(i.code.getBytes(StandardCharsets.US_ASCII), 8));
                break;
            case 11:
                out.put((byte) (i.type == 4 ? 0x80 : 0));
                break;
            case 12: case 30: case 32:
                out.put(Arrays.copyOf(i.name.getBytes(StandardCharsets.UTF_16LE), WIDTH[field]));
                break;
            case 18: {
                long volume = i.row.number("volume");
                out.putInt(volume == 0 ? 0 : scaled(i, i.row.number("amount") / (double) volume
                        / Math.max(1, i.row.integer("multiplier"))));
                break;
            }
            case 19:
                out.put((byte) priceTimes(i)).putShort((short) i.unit());
                break;
            case 23: case 24:
                out.putInt((int) value(i, field));
                break;
            case 29:
                out.putInt(Integer.parseInt(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)))
                        .putInt(Integer.parseInt(LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmss"))));
                break;
            case 22:
                out.put(new byte[]{0, 0, (byte) noticeFlags(i)});
                break;
            case 42: case 43: case 44:
                out.putShort((short) breadth(i, 43 - field));
                break;
            case 72: case 73:
                out.putInt(scaled(i, field == 72 ? i.bid(1) : i.ask(1)));
                break;
            case 74:
                for (int side = 0; side < 2; side++) {
                    for (int level = 1; level <= 5; level++) {
                        out.putInt(scaled(i, side == 0 ? i.bid(level) : i.ask(level))).putLong(i.depth(level) * i.unit());
                    }
                }
                break;
            case 160:
                out.putLong(i.row.number("oi") * units(i)).putInt(scaled(i, i.last())).putLong(i.row.number("oi") * units(i)).put((byte) 0);
                break;
            case 189:
                out.putInt(i.row.integer("expiry"));
                break;
            default:
                break;
        }
        out.position(start + WIDTH[field & 0xFF]);
    }

    /** Stocks of an index's market that rose (1), held (0) or fell (-1). */
    private static int breadth(Instruments.Instrument index, int sign) {
        int n = 0;
        for (Instruments.Instrument i : Instruments.all().values()) {
            if (i.type == 2 && i.market == index.market && (int) Math.signum(i.last() - i.price("prev")) == sign) {
                n++;
            }
        }
        return n;
    }

    static int recordWidth(byte[] fields) {
        int w = 0;
        for (byte f : fields) {
            w += WIDTH[f & 0xFF];
        }
        return w;
    }

    /**
     * A reply in frames that each hold whole records: every frame is lead + records, the lead
     * written by head(buffer, records in this frame).
     */
    static List<byte[]> pages(int leadLength, HeadWriter head, byte[] fields, List<Instruments.Instrument> rows) {
        List<byte[]> parts = new ArrayList<>();
        int per = Math.max(1, (FRAME - leadLength) / Math.max(1, recordWidth(fields)));
        int from = 0;
        do {
            List<Instruments.Instrument> slice = rows.subList(from, Math.min(rows.size(), from + per));
            ByteBuffer out = ByteBuffer.allocate(leadLength + slice.size() * recordWidth(fields)).order(ByteOrder.LITTLE_ENDIAN);
            head.write(out, slice.size());
            out.position(leadLength);
            for (Instruments.Instrument i : slice) {
                for (byte f : fields) {
                    writeField(out, i, f & 0xFF);
                }
            }
            parts.add(out.array());
            from += per;
        } while (from < rows.size());
        return parts;
    }

    interface HeadWriter {
        void write(ByteBuffer out, int count);
    }

    static ByteBuffer body(FrameServer.Request request) {
        return ByteBuffer.wrap(request.body).order(ByteOrder.LITTLE_ENDIAN);
    }

    static String code(ByteBuffer in, int at, int length) {
        byte[] bytes = new byte[length];
        for (int k = 0; k < length && at + k < in.limit(); k++) {
            bytes[k] = in.get(at + k);
        }
        return new String(bytes, StandardCharsets.US_ASCII).replace("\0", "").trim();
    }

    static byte[] fieldList(ByteBuffer in, int at) {
        int n = in.get(at) & 0xFF;
        byte[] ids = new byte[n];
        for (int k = 0; k < n; k++) {
            ids[k] = in.get(at + 1 + k);
        }
        return ids;
    }

    // ---- [145,17] rankings ------------------------------------------------------------------

    /** The instruments that a rank request's market and security type list (data/ranks.txt). */
    static List<Instruments.Instrument> listed(int market, int stockType) {
        List<Instruments.Instrument> list = new ArrayList<>();
        for (DataFile.Row rank : DataFile.read("ranks.txt")) {
            if (rank.integer("market") != market || rank.integer("stocktype") != stockType) {
                continue;
            }
            List<String> markets = Arrays.asList(rank.text("markets").split(","));
            List<String> types = Arrays.asList(rank.text("types").split(","));
            for (Instruments.Instrument i : universe()) {
                if (markets.contains(String.valueOf(i.market)) && types.contains(String.valueOf(i.type))
                        && (rank.text("underlying").isEmpty() || rank.text("underlying").equals(i.row.text("underlying")))) {
                    list.add(i);
                }
            }
        }
        return list;
    }

    private static void rank(FrameServer.Session session, FrameServer.Request request) throws IOException {
        ByteBuffer in = body(request);
        int market = in.get(0) & 0xFF;
        int stockType = in.get(1) & 0xFF;
        int sortType = in.get(2) & 0xFF;
        int start = Math.max(0, in.getShort(3));
        int num = in.getShort(5);
        byte[] fields = fieldList(in, 7);
        List<Instruments.Instrument> rows = listed(market, stockType);
        for (int[] sort : SORT_FIELDS) {
            if (sort[0] == (sortType & 0x7F)) {
                Comparator<Instruments.Instrument> order = Comparator.comparingDouble(i -> value(i, sort[1]));
                rows.sort((sortType & 0x80) != 0 ? order.reversed() : order);
            }
        }
        int total = rows.size();
        int end = num < 0 ? total : Math.min(total, start + num);
        List<Instruments.Instrument> page = start >= total ? new ArrayList<>() : rows.subList(start, end);
        session.sendParts(145, 17, request.pageId(), pages(10 + fields.length, (out, count) -> {
            out.put(0, (byte) market).put(1, (byte) stockType).put(2, (byte) sortType)
                    .putShort(3, (short) start).putShort(5, (short) total).putShort(7, (short) count)
                    .put(9, (byte) fields.length);
            for (int k = 0; k < fields.length; k++) {
                out.put(10 + k, fields[k]);
            }
        }, fields, page), 0);
    }

    // ---- [145,16] ex-rights -----------------------------------------------------------------

    private static void exRights(FrameServer.Session session, FrameServer.Request request) throws IOException {
        ByteBuffer in = body(request);
        int market = in.get(0);
        String code = code(in, 1, 8);
        int from = in.getInt(10);
        int to = in.getInt(14);
        boolean byRange = in.get(20) == 1;
        int num = in.getShort(18);
        List<DataFile.Row> rows = new ArrayList<>();
        for (DataFile.Row row : Instruments.read("exrights.txt")) {
            int date = row.integer("date");
            if (row.text("code").equals(code) && (!byRange || (date >= from && date <= to)) && rows.size() < num) {
                rows.add(row);
            }
        }
        ByteBuffer out = ByteBuffer.allocate(11 + 48 * rows.size()).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) market).put(Arrays.copyOf(code.getBytes(StandardCharsets.US_ASCII), 8)).putShort((short) rows.size());
        for (DataFile.Row row : rows) {
            out.putInt(row.integer("date")).putInt(milli(row, "shares")).putInt(milli(row, "rights"))
                    .putInt(milli(row, "rightsprice")).putInt(milli(row, "bonus")).putInt(milli(row, "transfer"))
                    .putLong(row.number("capital")).putInt(milli(row, "price")).putInt(milli(row, "before"))
                    .putLong(row.number("float"));
        }
        session.reply(request, out.array());
    }

    private static int milli(DataFile.Row row, String column) {
        return (int) Math.round(row.decimal(column) * 1000);
    }

    // ---- [145,29] option notices ------------------------------------------------------------

    /**
     * An option's notice flags as field 22 carries them (bit 2 expiring: the nearest expiry; bit
     * 3 ex-rights: its underlying goes ex-rights, data/exrights.txt, between today and expiry).
     */
    static int noticeFlags(Instruments.Instrument option) {
        if (!option.isOption()) {
            return 0;
        }
        int nearest = Integer.MAX_VALUE;
        for (Instruments.Instrument i : Instruments.all().values()) {
            if (i.isOption()) {
                nearest = Math.min(nearest, i.row.integer("expiry"));
            }
        }
        int expiry = option.row.integer("expiry");
        int flags = expiry == nearest ? 4 : 0;
        int today = Integer.parseInt(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        for (DataFile.Row row : Instruments.read("exrights.txt")) {
            if (row.text("code").equals(option.row.text("underlying")) && row.integer("date") >= today
                    && row.integer("date") <= expiry) {
                flags |= 8;
            }
        }
        return flags;
    }

    /** The option contracts that need notice. */
    static List<Instruments.Instrument> notable() {
        List<Instruments.Instrument> list = new ArrayList<>();
        for (Instruments.Instrument i : Instruments.all().values()) {
            if (noticeFlags(i) != 0) {
                list.add(i);
            }
        }
        return list;
    }

    private static void notices(FrameServer.Session session, FrameServer.Request request) throws IOException {
        ByteBuffer in = body(request);
        int type = in.get(0);
        byte[] sha = new byte[20];
        for (int k = 0; k < 20; k++) {
            sha[k] = in.get(1 + k);
        }
        int start = Math.max(0, in.getShort(21));
        int amount = in.getShort(23);
        byte[] fields = fieldList(in, 32);
        List<Instruments.Instrument> all = notable();
        List<Instruments.Instrument> page = start >= all.size() ? new ArrayList<>()
                : all.subList(start, Math.min(all.size(), start + Math.max(0, amount)));
        ByteBuffer out = ByteBuffer.allocate(33 + fields.length + page.size() * recordWidth(fields)).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) type).put(sha).putShort((short) all.size()).putShort((short) start).putShort((short) page.size());
        out.position(32);
        out.put((byte) fields.length).put(fields);
        for (Instruments.Instrument i : page) {
            for (byte f : fields) {
                writeField(out, i, f & 0xFF);
            }
        }
        session.reply(request, out.array());
    }

    // ---- [145,105] dictionary ---------------------------------------------------------------

    private static volatile String dictVersion;

    /** The dictionary's version (data/dict.txt); another version changes every market's md5. */
    public static void setDictVersion(String version) {
        dictVersion = version;
    }

    static byte[] dictMd5(int market) {
        if (dictVersion == null) {
            dictVersion = DataFile.settings("dict.txt").get("version");
        }
        StringBuilder text = new StringBuilder(dictVersion).append('\n');
        for (Instruments.Instrument i : Instruments.all().values()) {
            if (i.market == market) {
                text.append(i.code).append('|').append(i.name).append('\n');
            }
        }
        try {
            return MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void dictionary(FrameServer.Session session, FrameServer.Request request) throws IOException {
        ByteBuffer in = body(request);
        int market = in.get(1);
        byte[] clientMd5 = new byte[16];
        for (int k = 0; k < 16; k++) {
            clientMd5[k] = in.get(3 + k);
        }
        int start = Math.max(0, in.getShort(19));
        int num = in.getShort(21);
        byte[] fields = fieldList(in, 64);
        byte[] md5 = dictMd5(market);
        List<Instruments.Instrument> entries = new ArrayList<>();
        if (!Arrays.equals(md5, clientMd5)) {
            for (Instruments.Instrument i : Instruments.all().values()) {
                if (i.market == market) {
                    entries.add(i);
                }
            }
        }
        int total = entries.size();
        List<Instruments.Instrument> page = start >= total ? new ArrayList<>()
                : entries.subList(start, num < 0 ? total : Math.min(total, start + num));
        List<byte[]> parts = new ArrayList<>();
        int per = Math.max(1, (FRAME - 65 - fields.length) / Math.max(1, dictWidth(fields)));
        int from = 0;
        do {
            List<Instruments.Instrument> slice = page.subList(from, Math.min(page.size(), from + per));
            ByteBuffer out = ByteBuffer.allocate(65 + fields.length + slice.size() * dictWidth(fields)).order(ByteOrder.LITTLE_ENDIAN);
            out.put(0, in.get(0)).put(1, (byte) market);
            for (int k = 0; k < 16; k++) {
                out.put(3 + k, md5[k]);
            }
            out.putShort(19, (short) total).putShort(21, (short) slice.size()).put(64, (byte) fields.length);
            out.position(65);
            out.put(fields);
            for (Instruments.Instrument i : slice) {
                for (byte f : fields) {
                    writeDictField(out, i, f);
                }
            }
            parts.add(out.array());
            from += per;
        } while (from < page.size());
        session.sendParts(145, 105, request.pageId(), parts, 0);
    }

    /** Widths of QuotePacketParser.readDictItemField. */
    private static int dictWidth(int field) {
        switch (field) {
            case 1: return 16;
            case 2: case 3: case 10: return 8;
            case 5: case 9: return 1;
            case 6: case 8: return 32;
            case 7: return 40;
            default: return 0;
        }
    }

    private static int dictWidth(byte[] fields) {
        int w = 0;
        for (byte f : fields) {
            w += dictWidth(f);
        }
        return w;
    }

    private static void writeDictField(ByteBuffer out, Instruments.Instrument i, int field) {
        int width = dictWidth(field);
        switch (field) {
            case 1: case 6: case 7:
                out.put(Arrays.copyOf(i.name.getBytes(StandardCharsets.UTF_16LE), width));
                break;
            case 2: case 3: case 10:
                out.put(Arrays.copyOf((field == 2 ? i.name : i.code).getBytes(StandardCharsets.US_ASCII), width));
                break;
            case 5:
                out.put((byte) i.type);
                break;
            default:
                out.position(out.position() + width);
        }
    }

    // ---- [13,54] / [13,55] statistics -------------------------------------------------------

    /**
     * The option chain of an underlying on a day: the share of today's trading that
     * data/statistics.txt gives for the date's weekday (0 for a day without trading), and the
     * contracts of the expiry month (yyyyMM, 0 for all) listed then (expiry not before the date).
     */
    static double dayShare(int date) {
        int weekday;
        try {
            weekday = LocalDate.parse(String.valueOf(date), DateTimeFormatter.BASIC_ISO_DATE).getDayOfWeek().getValue();
        } catch (RuntimeException e) {
            return 0;
        }
        for (DataFile.Row row : DataFile.read("statistics.txt")) {
            if (row.integer("weekday") == weekday) {
                return row.decimal("share");
            }
        }
        return 0;
    }

    static void sum(String underlying, int month, int date, Consumer<Instruments.Instrument> each) {
        for (Instruments.Instrument i : Instruments.options(underlying)) {
            int expiry = i.row.integer("expiry");
            if (expiry >= date && (month == 0 || expiry / 100 == month)) {
                each.accept(i);
            }
        }
    }

    /** Totals of calls (index 0) and puts (1): volume, amount, net book, oi. */
    static double[][] totals(String underlying, int month, int date, double strike) {
        double share = dayShare(date);
        double[][] t = new double[2][4];
        sum(underlying, month, date, i -> {
            if (strike > 0 && i.price("strike") != strike) {
                return;
            }
            double[] side = t[i.type == 3 ? 0 : 1];
            side[0] += Math.round(i.row.number("volume") * share);
            side[1] += Math.round(i.row.number("amount") * share);
            side[2] += Math.round((i.depth(1) - i.depth(2)) * share);
            side[3] += i.row.number("oi");
        });
        return t;
    }

    /** The strike at which option holders in all would be paid least (max pain), in 1/1000. */
    static int maxPain(String underlying, int month, int date) {
        double best = Double.MAX_VALUE;
        double at = 0;
        List<Instruments.Instrument> chain = new ArrayList<>();
        sum(underlying, month, date, chain::add);
        for (Instruments.Instrument k : chain) {
            double price = k.price("strike");
            double pain = 0;
            for (Instruments.Instrument i : chain) {
                double strike = i.price("strike");
                pain += (i.type == 3 ? Math.max(price - strike, 0) : Math.max(strike - price, 0)) * i.row.number("oi");
            }
            if (pain < best) {
                best = pain;
                at = price;
            }
        }
        return (int) Math.round(at * 1000);
    }

    private static void putTotals(ByteBuffer out, double[][] t) {
        out.putLong((long) t[0][0]).putLong((long) t[1][0]).putDouble(t[0][1]).putDouble(t[1][1])
                .putLong((long) t[0][2]).putLong((long) t[1][2]).putLong((long) t[0][3]).putLong((long) t[1][3])
                .putLong(0).putLong(0);
    }

    private static void dayStatistics(FrameServer.Session session, FrameServer.Request request) throws IOException {
        ByteBuffer in = body(request);
        String underlying = code(in, 2, 6);
        int month = in.getInt(8);
        int date = in.getInt(12);
        ByteBuffer out = ByteBuffer.allocate(108).order(ByteOrder.LITTLE_ENDIAN);
        putTotals(out, totals(underlying, month, date, 0));
        out.putInt(dayShare(date) == 0 ? 0 : maxPain(underlying, month, date));
        session.reply(request, out.array());
    }

    private static void strikeStatistics(FrameServer.Session session, FrameServer.Request request) throws IOException {
        ByteBuffer in = body(request);
        String underlying = code(in, 2, 6);
        int month = in.getInt(8);
        int date = in.getInt(12);
        List<Double> strikes = new ArrayList<>();
        sum(underlying, month, date, i -> {
            if (!strikes.contains(i.price("strike"))) {
                strikes.add(i.price("strike"));
            }
        });
        strikes.sort(null);
        ByteBuffer out = ByteBuffer.allocate(2 + 20 * 100).order(ByteOrder.LITTLE_ENDIAN);
        out.putShort((short) Math.min(20, strikes.size()));
        for (int k = 0; k < 20; k++) {
            int at = out.position();
            if (k < strikes.size() && dayShare(date) > 0) {
                out.putInt((int) Math.round(strikes.get(k) * 1000));
                putTotals(out, totals(underlying, month, date, strikes.get(k)));
            }
            out.position(at + 100);
        }
        session.reply(request, out.array());
    }
}
