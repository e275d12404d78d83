package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import standin.FrameServer.Request;
import standin.FrameServer.Session;
import standin.Instruments.Instrument;
import trade.protocol.FieldRecord;

/**
 * Stand-in quote server's board, detail and watchlist requests, each
 * reply laid out as QuotePacketParser / PacketDispatcher read it and computed from
 * data/instruments.txt, data/bars.txt (daily bars before today) and data/minutes.txt (today's
 * minute line as checkpoints, interpolated minute by minute):
 * [145,26] option menu, [145,36]/[145,12]/[145,10] quotes of a code list or one code,
 * [145,27] the T-board of an underlying and expiry, [145,28] contract screening, [145,14] ticks,
 * [145,33] the minute line, [145,32] K-lines (daily bars, weekly and monthly aggregated from them,
 * minute periods aggregated from the minute line), [145,11] code search, [145,46] trade status,
 * [145,53] watchlist upload and download kept per user, [145,17] market 101 type 1 the watchlist's
 * quotes. Prices go out as integers with the instrument's decimals (field 19).
 */
final class QuoteBoards {

    /** Market and type of the watchlist in a [145,17] request. */
    static final int WATCHLIST_MARKET = 101;
    static final int WATCHLIST_TYPE = 1;
    /** Watchlists by user name: "date time" and the code list, as [145,53] carries them. */
    static final Map<String, String[]> WATCHLISTS = new ConcurrentHashMap<>();

    private QuoteBoards() {
    }

    static void register(QuoteServer server) {
        server.on(145, 26, QuoteBoards::menu);
        server.on(145, 36, (s, r) -> codeList(s, r, 2, true));
        server.on(145, 12, (s, r) -> codeList(s, r, 2, false));
        server.on(145, 10, QuoteBoards::oneCode);
        server.on(145, 27, QuoteBoards::board);
        server.on(145, 28, QuoteBoards::screening);
        server.on(145, 14, QuoteBoards::ticks);
        server.on(145, 33, QuoteBoards::trend);
        server.on(145, 32, QuoteBoards::kline);
        server.on(145, 11, QuoteBoards::search);
        server.on(145, 46, QuoteBoards::tradeStatus);
        server.on(145, 53, QuoteBoards::watchlist);
        FrameServer.Handler ranks = server.handler(145, 17);
        server.on(145, 17, (s, r) -> {
            // The watchlist asks for market 101 with type 1 (RankBean's defaults); the 指数 tab for
            // market 101 with type 2, which the rank lists answer.
            if ((r.body[0] & 0xFF) == WATCHLIST_MARKET && r.body[1] == WATCHLIST_TYPE) {
                watchlistQuotes(s, r);
            } else if (ranks != null) {
                ranks.handle(s, r);
            }
        });
    }

    // ---- little-endian writer ----

    static final class Out {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Out u8(int v) {
            bytes.write(v);
            return this;
        }

        Out u16(int v) {
            return u8(v).u8(v >> 8);
        }

        Out i32(int v) {
            return u16(v).u16(v >> 16);
        }

        Out i64(long v) {
            return i32((int) v).i32((int) (v >> 32));
        }

        Out ascii(String text, int width) {
            byte[] b = java.util.Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), width);
            bytes.write(b, 0, width);
            return this;
        }

        /** UTF-16LE text, NUL-padded to width bytes (at least one NUL char kept). */
        Out unicode(String text, int width) {
            byte[] b = java.util.Arrays.copyOf(text.getBytes(StandardCharsets.UTF_16LE), width - 2);
            bytes.write(b, 0, width - 2);
            return u16(0);
        }

        Out zeros(int n) {
            for (int i = 0; i < n; i++) {
                bytes.write(0);
            }
            return this;
        }

        byte[] bytes() {
            return bytes.toByteArray();
        }
    }

    // ---- request readers ----

    static int u8(byte[] b, int at) {
        return at < b.length ? b[at] & 0xFF : 0;
    }

    static int u16(byte[] b, int at) {
        return u8(b, at) | u8(b, at + 1) << 8;
    }

    static int i32(byte[] b, int at) {
        return u16(b, at) | u16(b, at + 2) << 16;
    }

    static String code(byte[] b, int at) {
        int end = at;
        while (end < at + 8 && end < b.length && b[end] != 0) {
            end++;
        }
        return new String(b, at, end - at, StandardCharsets.US_ASCII).trim();
    }

    /** The field list that starts with its count at at. */
    static List<Integer> ids(byte[] b, int at) {
        List<Integer> ids = new ArrayList<>();
        int n = u8(b, at);
        for (int i = 0; i < n; i++) {
            ids.add(u8(b, at + 1 + i));
        }
        return ids;
    }

    // ---- instrument values ----

    static int decimals(Instrument in) {
        return new BigDecimal(in.row.text("tick")).scale();
    }

    /** A price in yuan as the integer sent for the instrument. */
    static int px(Instrument in, double price) {
        return (int) Math.round(price * Math.pow(10, decimals(in)));
    }

    static int zqlb(Instrument in) {
        switch (in.type) {
            case 1:
                return 5;
            case 3:
                return 1;
            case 4:
                return 0x81;
            default:
                return 0;
        }
    }

    static int today() {
        return Integer.parseInt(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
    }

    static double strike(Instrument in) {
        return in.price("strike");
    }

    static double underlyingLast(Instrument in) {
        Instrument u = Instruments.get(in.row.text("underlying"));
        return u == null ? 0 : u.last();
    }

    static double intrinsic(Instrument in) {
        double s = underlyingLast(in);
        return in.type == 3 ? Math.max(0, s - strike(in)) : in.type == 4 ? Math.max(0, strike(in) - s) : 0;
    }

    static double delta(Instrument in) {
        double m = (underlyingLast(in) - strike(in)) / strike(in);
        double call = Math.max(0.05, Math.min(0.95, 0.5 + m * 8));
        return in.type == 3 ? call : call - 1;
    }

    /** Field ids that the app's readStockField knows, with their widths. */
    static final Map<Integer, Integer> WIDTHS = new TreeMap<>();

    static {
        int[][] widths = {{1, 4}, {2, 4}, {3, 4}, {4, 4}, {5, 4}, {6, 8}, {7, 8}, {8, 8}, {9, 1}, {10, 8},
                {11, 1}, {12, 16}, {13, 1}, {14, 4}, {15, 4}, {16, 4}, {17, 4}, {18, 4}, {19, 3}, {22, 8},
                {23, 4}, {24, 4}, {25, 4}, {26, 4}, {27, 1}, {29, 8}, {30, 32}, {31, 1}, {32, 40}, {40, 4},
                {42, 2}, {43, 2}, {44, 2}, {46, 4}, {60, 8}, {61, 8}, {62, 8}, {70, 4}, {71, 4}, {72, 4},
                {73, 4}, {74, 120}, {75, 8}, {80, 8}, {83, 8}, {84, 8}, {85, 8}, {114, 8}, {160, 21},
                {161, 16}, {163, 4}, {164, 4}, {166, 8}, {167, 8}, {168, 8}, {169, 8}, {170, 12},
                {171, 4}, {172, 4}, {173, 4}, {174, 4}, {175, 4}, {176, 4}, {177, 4}, {178, 4}, {179, 4},
                {180, 4}, {181, 4}, {182, 4}, {183, 4}, {188, 4}, {189, 4}, {190, 16}, {208, 4}};
        for (int[] w : widths) {
            WIDTHS.put(w[0], w[1]);
        }
    }

    /** The asked ids that the reader knows, each once, in the asked order. */
    static List<Integer> known(List<Integer> asked) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (int id : asked) {
            if (WIDTHS.containsKey(id)) {
                ids.add(id);
            }
        }
        return new ArrayList<>(ids);
    }

    static int recordSize(List<Integer> ids) {
        int n = 0;
        for (int id : ids) {
            n += WIDTHS.get(id);
        }
        return n;
    }

    /** Writes one field of an instrument's quote. */
    static void field(Out o, int id, Instrument in) {
        double prev = in.price("prev");
        double last = in.last();
        // Volumes and open interest go out in units (an option's contracts times its contract
        // unit), which the screens divide by VOLUNIT (field 19).
        int mult = Math.max(1, in.row.integer("multiplier"));
        long volume = in.row.number("volume") * mult;
        long oi = in.row.number("oi") * mult;
        switch (id) {
            case 1: o.i32(px(in, prev)); break;
            case 2: o.i32(px(in, in.price("open"))); break;
            case 3: o.i32(px(in, in.price("high"))); break;
            case 4: o.i32(px(in, in.price("low"))); break;
            case 5: o.i32(px(in, last)); break;
            case 6: o.i64(volume); break;
            case 7: o.i64(in.row.number("amount") * 100); break; // in fen: the screens divide by 100
            case 8: o.i64((in.row.number("volume") % 97 + 1) * mult); break;
            case 9: o.u8(in.market); break;
            case 10: o.ascii(in.code, 8); break;
            case 11: o.u8(zqlb(in)); break;
            case 12: o.unicode(in.name, 16); break;
            case 17: o.i32(px(in, last) - px(in, prev)); break;
            case 18: o.i32(volume == 0 ? 0 : px(in, in.row.number("amount") / (double) volume)); break;
            case 19: o.u8(decimals(in)).u16(in.unit()); break;
            case 22: o.u8(in.isOption() ? 'M' : 0).zeros(7); break;
            case 23: o.i32((int) Math.round((last - prev) / prev * 10000)); break;
            case 24: o.i32((int) Math.round((in.price("high") - in.price("low")) / prev * 10000)); break;
            case 29: {
                LocalDateTime now = LocalDateTime.now();
                o.i32(today()).i32(Integer.parseInt(now.format(DateTimeFormatter.ofPattern("HHmmss"))));
                break;
            }
            case 30: o.unicode(in.name, 32); break;
            case 31: o.u8(decimals(in)); break;
            case 32: o.unicode(in.name, 40); break;
            case 60: o.i64(sumDepth(in)); break;
            case 61: o.i64(sumDepth(in)); break;
            case 62: o.i64(volume / 2); break;
            case 75: o.i64(volume - volume / 2); break;
            case 70: o.i32(px(in, in.isOption() ? prev + underlyingLast(in) * 0.1 : prev * 1.1)); break;
            case 71: o.i32(px(in, in.isOption() ? Math.max(in.tick(), prev - underlyingLast(in) * 0.1) : prev * 0.9)); break;
            case 72: o.i32(px(in, in.bid(1))); break;
            case 73: o.i32(px(in, in.ask(1))); break;
            case 74:
                for (int level = 1; level <= 5; level++) {
                    o.i32(px(in, in.bid(level))).i64(in.depth(level) * in.unit());
                }
                for (int level = 1; level <= 5; level++) {
                    o.i32(px(in, in.ask(level))).i64(in.depth(level) * in.unit());
                }
                break;
            case 160: o.i64(oi).i32(px(in, last)).i64(oi - volume / 20).u8(0); break;
            case 161: o.i64(volume / 2 + volume / 20).i64(volume / 2 - volume / 20); break;
            case 163: o.i32(px(in, prev)); break;
            case 170: o.i32(in.isOption() ? 20000 : 0).i64(Double.doubleToLongBits(underlyingLast(in))); break;
            case 171: o.i32(px(in, last)); break;
            case 172: o.i32(in.isOption() ? (int) Math.round(delta(in) * 10000) : 0); break;
            case 173: o.i32(in.isOption() ? (int) Math.round((0.25 - Math.pow(Math.abs(delta(in)) - 0.5, 2)) * 40000) : 0); break;
            case 174: o.i32(in.isOption() ? (int) Math.round(underlyingLast(in) * 0.12 * 10000) / 10 : 0); break;
            case 175: o.i32(in.isOption() ? -(int) Math.round(last * 0.02 * 10000) : 0); break;
            case 176: o.i32(in.isOption() ? (int) Math.round(delta(in) * strike(in) * 0.05 * 10000) : 0); break;
            case 177: {
                double s = underlyingLast(in);
                double premium = !in.isOption() ? 0 : in.type == 3 ? strike(in) + last - s : s + last - strike(in);
                o.i32((int) Math.round(premium / Math.max(s, 0.001) * 10000));
                break;
            }
            case 178: o.i32(px(in, intrinsic(in))); break;
            case 179: o.i32(px(in, Math.max(0, last - intrinsic(in)))); break;
            case 180: o.i32(in.isOption() ? (int) Math.round(underlyingLast(in) / last * 10000) : 0); break;
            case 181: o.i32(in.isOption() ? (int) Math.round(underlyingLast(in) / last * Math.abs(delta(in)) * 10000) : 0); break;
            case 182: {
                double s = underlyingLast(in);
                double x = !in.isOption() ? 0 : in.type == 3 ? (s - strike(in)) / strike(in) : (strike(in) - s) / strike(in);
                o.i32((int) Math.round(x * 10000));
                break;
            }
            case 188: o.i32(in.isOption() ? px(in, strike(in)) : 0); break;
            case 189: o.i32(in.row.integer("expiry")); break;
            case 190: o.ascii("T00", 16); break;
            default: o.zeros(WIDTHS.get(id));
        }
    }

    static long sumDepth(Instrument in) {
        long n = 0;
        for (int level = 1; level <= 5; level++) {
            n += in.depth(level);
        }
        return n;
    }

    /** Records of instruments, split so that each frame is a whole reply of its own. */
    static List<byte[]> frames(List<Instrument> list, List<Integer> ids, int room, FrameLead lead) {
        List<byte[]> frames = new ArrayList<>();
        int per = Math.max(1, (FrameServer.MAX_PLAIN - room - ids.size()) / Math.max(1, recordSize(ids)));
        int from = 0;
        do {
            List<Instrument> part = list.subList(from, Math.min(list.size(), from + per));
            Out o = new Out();
            lead.write(o, from, part.size());
            for (Instrument in : part) {
                for (int id : ids) {
                    field(o, id, in);
                }
            }
            frames.add(o.bytes());
            from += per;
        } while (from < list.size());
        return frames;
    }

    interface FrameLead {
        void write(Out o, int from, int count);
    }

    static void listHead(Out o, int count, List<Integer> ids) {
        o.u16(count).u8(ids.size());
        for (int id : ids) {
            o.u8(id);
        }
    }

    // ---- handlers ----

    /** [145,26]: one entry per underlying and expiry of its option chain (market s1, 0 all). */
    static void menu(Session session, Request request) throws IOException {
        int market = u8(request.body, 0);
        Map<String, Set<Integer>> expiries = new LinkedHashMap<>();
        for (Instrument in : Instruments.all().values()) {
            Instrument u = Instruments.get(in.row.text("underlying"));
            if (in.isOption() && u != null && (market == 0 || market == u.market || market == in.market)) {
                expiries.computeIfAbsent(u.code, k -> new java.util.TreeSet<>()).add(in.row.integer("expiry"));
            }
        }
        Out o = new Out();
        int total = 0;
        for (Set<Integer> dates : expiries.values()) {
            total += dates.size();
        }
        o.u16(0).u16(total).u16(total).zeros(10);
        for (Map.Entry<String, Set<Integer>> e : expiries.entrySet()) {
            Instrument u = Instruments.get(e.getKey());
            for (int date : e.getValue()) {
                o.u8(u.market).ascii(u.code, 8).i32(date);
            }
        }
        session.reply(request, o.bytes());
    }

    /** [145,36] and [145,12]: quotes of the listed codes, each once (count u16 or u8 at 0, 9-byte entries at 2). */
    static void codeList(Session session, Request request, int entriesAt, boolean wideCount) throws IOException {
        byte[] b = request.body;
        int count = wideCount ? u16(b, 0) : u8(b, 0);
        List<Instrument> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Instrument in = Instruments.get(code(b, entriesAt + 9 * i + 1));
            if (in != null && !list.contains(in)) {
                list.add(in);
            }
        }
        List<Integer> ids = known(ids(b, entriesAt + 9 * count));
        session.sendParts(145, request.child(), request.pageId(),
                frames(list, ids, 3, (o, from, n) -> listHead(o, n, ids)), 0);
    }

    /** [145,10]: the quote of one code (market at 0, code at 1, fields at 9). */
    static void oneCode(Session session, Request request) throws IOException {
        Instrument in = Instruments.get(code(request.body, 1));
        if (in == null) {
            session.error(request, "代码不存在");
            return;
        }
        List<Integer> ids = known(ids(request.body, 9));
        Out o = new Out().u8(ids.size());
        for (int id : ids) {
            o.u8(id);
        }
        for (int id : ids) {
            field(o, id, in);
        }
        session.reply(request, o.bytes());
    }

    /** The option chain of an underlying and expiry, by strike, calls before puts. */
    static List<Instrument> chain(String underlying, int expiry) {
        List<Instrument> list = new ArrayList<>();
        for (Instrument in : Instruments.options(underlying)) {
            if (expiry == 0 || in.row.integer("expiry") == expiry) {
                list.add(in);
            }
        }
        list.sort(Comparator.comparingDouble(QuoteBoards::strike).thenComparingInt(i -> i.type));
        return list;
    }

    static List<Instrument> page(List<Instrument> list, int start, int num) {
        int from = Math.min(start, list.size());
        int to = num <= 0 || num == 0xFFFF ? list.size() : Math.min(list.size(), from + num);
        return new ArrayList<>(list.subList(from, to));
    }

    /** [145,27]: the T-board of an underlying for one expiry. */
    static void board(Session session, Request request) throws IOException {
        byte[] b = request.body;
        int market = u8(b, 0);
        String underlying = code(b, 1);
        int expiry = i32(b, 10);
        List<Instrument> all = chain(underlying, expiry);
        List<Instrument> list = page(all, u16(b, 14), u16(b, 16));
        List<Integer> ids = known(b.length > 32 ? ids(b, 32) : java.util.Arrays.asList(9, 10, 11, 19, 5, 188));
        session.sendParts(145, 27, request.pageId(), frames(list, ids, 33, (o, from, n) -> {
            o.u8(market).ascii(underlying, 9).i32(expiry).u16(all.size()).u16(from).u16(n).zeros(12).u8(ids.size());
            for (int id : ids) {
                o.u8(id);
            }
        }), 0);
    }

    /** The app's sort codes of [145,28] (StockFieldUtils.toSortType) by the field they sort. */
    static final int[][] SORTS = {{1, 15}, {2, 24}, {3, 16}, {4, 17}, {5, 3}, {6, 6}, {7, 7}, {8, 45}, {10, 35},
            {14, 19}, {15, 4}, {16, 5}, {17, 2}, {23, 1}, {24, 18}, {160, 38}, {60, 30}, {61, 32}, {62, 33},
            {72, 29}, {73, 31}, {171, 52}, {172, 54}, {173, 55}, {174, 56}, {175, 57}, {176, 58}, {177, 49},
            {178, 47}, {179, 48}, {180, 50}, {181, 51}, {182, 46}, {183, 53}, {188, 59}};

    /** A field's value as a number for sorting (its first 4 or 8 bytes). */
    static long sortValue(Instrument in, int id) {
        Out o = new Out();
        field(o, id, in);
        byte[] b = o.bytes();
        long low = i32(b, 0) & 0xFFFFFFFFL;
        return WIDTHS.get(id) >= 8 ? low | (long) i32(b, 4) << 32 : i32(b, 0);
    }

    /**
     * [145,28]: contract screening over an underlying's chain (every chain for an empty code). Direction at 9 (0 calls, 1 puts),
     * expiry at 10 (0 this month, 1 next month, 2 next quarter, 3 the one after: the n-th expiry, none when the chain has fewer),
     * moneyness at 11 (0..5 deep, middle, shallow in the money, shallow, middle, deep out of it:
     * the strike's distance from the underlying's price, 2% and 5% apart), activity at 12 (0 very,
     * 1 fairly, 2 not active: volume at least 99%, 97% or below 97% of the chain's busiest),
     * sort at 14 (StockFieldUtils' code, bit 0x80 descending), start and count at 15 and 17.
     * Any other value of a filter means all.
     */
    static void screening(Session session, Request request) throws IOException {
        byte[] b = request.body;
        String underlying = code(b, 1);
        int direction = u8(b, 9);
        int dateIndex = u8(b, 10);
        int moneyness = u8(b, 11);
        int activity = u8(b, 12);
        int sort = u8(b, 14);
        List<Instrument> chain = new ArrayList<>();
        for (Instrument u : Instruments.all().values()) {
            if (underlying.isEmpty() ? !u.isOption() : u.code.equals(underlying)) {
                chain.addAll(chain(u.code, 0));
            }
        }
        List<Integer> expiries = new ArrayList<>();
        long busiest = 1;
        for (Instrument in : chain) {
            if (!expiries.contains(in.row.integer("expiry"))) {
                expiries.add(in.row.integer("expiry"));
            }
            busiest = Math.max(busiest, in.row.number("volume"));
        }
        java.util.Collections.sort(expiries);
        List<Instrument> all = new ArrayList<>();
        for (Instrument in : chain) {
            double x = sortValue(in, 182) / 100.0;
            int money = x > 5 ? 0 : x > 2 ? 1 : x >= 0 ? 2 : x > -2 ? 3 : x > -5 ? 4 : 5;
            double share = in.row.number("volume") / (double) busiest;
            int active = share >= 0.99 ? 0 : share >= 0.97 ? 1 : 2;
            if ((direction > 1 || direction == (in.type == 3 ? 0 : 1))
                    && (dateIndex > 3 || dateIndex < expiries.size() && expiries.get(dateIndex) == in.row.integer("expiry"))
                    && (moneyness > 5 || moneyness == money) && (activity > 2 || activity == active)) {
                all.add(in);
            }
        }
        for (int[] pair : SORTS) {
            if (pair[1] == (sort & 0x7F)) {
                Comparator<Instrument> order = Comparator.comparingLong(in -> sortValue(in, pair[0]));
                all.sort((sort & 0x80) != 0 ? order.reversed() : order);
            }
        }
        List<Instrument> list = page(all, u16(b, 15), u16(b, 17));
        List<Integer> ids = known(ids(b, 32));
        session.sendParts(145, 28, request.pageId(), frames(list, ids, 33, (o, from, n) -> {
            o.u8(u8(b, 0)).ascii(underlying, 8).zeros(6).u16(all.size()).u16(from).u16(n).zeros(11).u8(ids.size());
            for (int id : ids) {
                o.u8(id);
            }
        }), 0);
    }

    // ---- today's minute line and the bars ----

    /** One minute of today: minutes since midnight, price, volume and amount in it, open interest. */
    static final class Minute {
        int minute;
        double price;
        long volume;
        long total;
        double amount;
        long oi;
    }

    static final int[] SESSIONS = {9 * 60 + 30, 11 * 60 + 30, 13 * 60, 15 * 60};

    /** The trading minutes of a day, 9:30..11:30 and 13:01..15:00 (241 points). */
    static List<Integer> tradingMinutes() {
        List<Integer> list = new ArrayList<>();
        for (int m = SESSIONS[0]; m <= SESSIONS[1]; m++) {
            list.add(m);
        }
        for (int m = SESSIONS[2] + 1; m <= SESSIONS[3]; m++) {
            list.add(m);
        }
        return list;
    }

    static int toMinute(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(2));
    }

    /** Today's minute line, interpolated between the checkpoints of data/minutes.txt. */
    static List<Minute> minutes(Instrument in) {
        List<double[]> points = new ArrayList<>();
        for (DataFile.Row row : DataFile.read("minutes.txt")) {
            if (row.text("code").equals(in.code)) {
                points.add(new double[]{index(toMinute(row.text("time"))), row.decimal("price"), row.number("volume")});
            }
        }
        List<Minute> line = new ArrayList<>();
        List<Integer> minutes = tradingMinutes();
        long before = 0;
        double amount = 0;
        int mult = Math.max(1, in.row.integer("multiplier"));
        for (int i = 0; i < minutes.size(); i++) {
            double[] a = points.get(0);
            double[] z = points.get(points.size() - 1);
            for (int p = 0; p + 1 < points.size(); p++) {
                if (points.get(p)[0] <= i && i <= points.get(p + 1)[0]) {
                    a = points.get(p);
                    z = points.get(p + 1);
                    break;
                }
            }
            double t = z[0] == a[0] ? 0 : (i - a[0]) / (z[0] - a[0]);
            Minute m = new Minute();
            m.minute = minutes.get(i);
            m.price = Math.round((a[1] + (z[1] - a[1]) * t) / in.tick()) * in.tick();
            m.total = Math.round(a[2] + (z[2] - a[2]) * t);
            m.volume = m.total - before;
            before = m.total;
            amount += m.volume * m.price * mult;
            m.amount = amount;
            m.oi = in.row.number("oi") - (minutes.size() - 1 - i) * in.row.number("oi") / 2000;
            line.add(m);
        }
        return line;
    }

    /** Index of a clock minute in the trading minutes (the lunch break counts as 11:30). */
    static double index(int minute) {
        List<Integer> minutes = tradingMinutes();
        for (int i = 0; i < minutes.size(); i++) {
            if (minutes.get(i) >= minute) {
                return i;
            }
        }
        return minutes.size() - 1;
    }

    /** [145,33]: today's minute line from startTime (minutes since midnight; 0 the whole day). */
    static void trend(Session session, Request request) throws IOException {
        byte[] b = request.body;
        Instrument in = Instruments.get(code(b, 1));
        if (in == null) {
            session.error(request, "代码不存在");
            return;
        }
        int start = u16(b, 9);
        List<Integer> ids = new ArrayList<>();
        for (int id : ids(b, 11)) {
            if (java.util.Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 20, 21, 22, 23, 24).contains(id)) {
                ids.add(id);
            }
        }
        List<Minute> line = new ArrayList<>();
        for (Minute m : minutes(in)) {
            if (m.minute >= start) {
                line.add(m);
            }
        }
        int size = 0;
        for (int id : ids) {
            size += id == 3 || id == 4 || id >= 22 ? 8 : id == 20 || id == 21 ? 2 : 4;
        }
        int per = (FrameServer.MAX_PLAIN - 14 - ids.size()) / Math.max(1, size);
        List<byte[]> frames = new ArrayList<>();
        int from = 0;
        do {
            List<Minute> part = line.subList(from, Math.min(line.size(), from + per));
            Out o = new Out().u8(in.market).ascii(in.code, 8).u16(line.size()).u16(part.size()).u8(ids.size());
            for (int id : ids) {
                o.u8(id);
            }
            // Each frame is read on its own: its first time and open interest are whole values,
            // the later ones differences from the minute before. Volumes and open interest in
            // units, as field() sends them.
            int mult = Math.max(1, in.row.integer("multiplier"));
            int lastMinute = 0;
            long lastOi = 0;
            for (Minute m : part) {
                for (int id : ids) {
                    switch (id) {
                        case 1: o.i32(px(in, m.price)); break;
                        case 2: o.i32(m.total == 0 ? px(in, m.price) : px(in, m.amount / m.total / Math.max(1, in.row.integer("multiplier")))); break;
                        case 3: o.i64(m.volume * mult); break;
                        case 4: o.i64(Math.round(m.amount * 100)); break; // in fen, as field 7
                        case 9: o.i32((int) m.volume * mult); break;
                        case 10: o.i32((int) Math.round(m.amount / 10000)); break; // in ten thousands
                        case 20: o.u16(m.minute - lastMinute); break;
                        case 21: o.u16(0); break;
                        case 22: o.i64((m.oi - lastOi) * mult); break;
                        case 23: o.i64(m.volume / 2 * mult); break;
                        case 24: o.i64((m.volume - m.volume / 2) * mult); break;
                        default: o.i32(0);
                    }
                }
                lastMinute = m.minute;
                lastOi = m.oi;
            }
            frames.add(o.bytes());
            from += per;
        } while (from < line.size());
        session.sendParts(145, 33, request.pageId(), frames, 0);
    }

    /** [145,14]: the last ticks of today (one per minute, oldest first), at most len of them. */
    static void ticks(Session session, Request request) throws IOException {
        byte[] b = request.body;
        Instrument in = Instruments.get(code(b, 1));
        if (in == null) {
            session.error(request, "代码不存在");
            return;
        }
        int len = u16(b, 9);
        List<Minute> line = minutes(in);
        List<Minute> part = line.subList(Math.max(0, line.size() - (len <= 0 ? 20 : len)), line.size());
        Out o = new Out().u8(in.market).ascii(in.code, 8).u16(part.size());
        // Time (seconds since midnight) and price go out as differences from the row before;
        // volume and open interest change in units, as field() sends them.
        int mult = Math.max(1, in.row.integer("multiplier"));
        Minute before = null;
        for (Minute m : part) {
            boolean up = before == null || m.price >= before.price;
            long oiChange = before == null ? 0 : m.oi - before.oi;
            o.i32(m.minute * 60 - (before == null ? 0 : before.minute * 60))
                    .i32(px(in, m.price) - (before == null ? 0 : px(in, before.price)))
                    .u8(up ? 0 : 1).i64(m.volume * mult).i32((int) oiChange * mult)
                    .u8(oiChange > 0 ? (up ? 2 : 7) : oiChange < 0 ? (up ? 8 : 3) : up ? 1 : 6).i32((int) m.volume);
            before = m;
        }
        session.reply(request, o.bytes());
    }

    /** A bar: date (yyyyMMdd, or packed date and time for minute bars), prices, volume, amount, oi. */
    static final class Bar {
        int time;
        double open;
        double high;
        double low;
        double close;
        long volume;
        double amount;
        long oi;

        void add(Bar b) {
            high = Math.max(high, b.high);
            low = Math.min(low, b.low);
            close = b.close;
            volume += b.volume;
            amount += b.amount;
            oi = b.oi;
            time = b.time;
        }
    }

    /** Daily bars: the stored ones, then today's from instruments.txt. */
    /**
     * Daily bars with the ex-rights entries (data/exrights.txt) applied as the K-line settings ask:
     * style 1 forward (bars before an ex-rights date scaled to the price after it), 2 backward
     * (bars from the date on scaled to the price before it), 0 as traded. An entry dated after
     * today is not applied yet.
     */
    static List<Bar> restored(Instrument in, List<Bar> bars, int style) {
        if (style != 1 && style != 2) {
            return bars;
        }
        List<Bar> out = new ArrayList<>();
        for (Bar b : bars) {
            double f = 1;
            for (DataFile.Row x : Instruments.read("exrights.txt")) {
                if (x.text("code").equals(in.code) && x.decimal("before") > 0 && x.integer("date") <= today()) {
                    double r = x.decimal("price") / x.decimal("before");
                    if (style == 1 && b.time < x.integer("date")) {
                        f *= r;
                    } else if (style == 2 && b.time >= x.integer("date")) {
                        f /= r;
                    }
                }
            }
            Bar copy = new Bar();
            copy.time = b.time;
            copy.open = b.open * f;
            copy.high = b.high * f;
            copy.low = b.low * f;
            copy.close = b.close * f;
            copy.volume = b.volume;
            copy.amount = b.amount;
            copy.oi = b.oi;
            out.add(copy);
        }
        return out;
    }

    static List<Bar> daily(Instrument in) {
        List<Bar> bars = new ArrayList<>();
        int mult = Math.max(1, in.row.integer("multiplier"));
        for (DataFile.Row row : Instruments.read("bars.txt")) {
            if (row.text("code").equals(in.code)) {
                Bar bar = new Bar();
                bar.time = row.integer("date");
                bar.open = row.decimal("open");
                bar.high = row.decimal("high");
                bar.low = row.decimal("low");
                bar.close = row.decimal("close");
                bar.volume = row.number("volume");
                bar.amount = bar.volume * (bar.open + bar.close) / 2 * mult;
                bar.oi = row.number("oi");
                bars.add(bar);
            }
        }
        Bar today = new Bar();
        today.time = today();
        today.open = in.price("open");
        today.high = in.price("high");
        today.low = in.price("low");
        today.close = in.last();
        today.volume = in.row.number("volume");
        today.amount = in.row.number("amount");
        today.oi = in.row.number("oi");
        if (bars.isEmpty() || bars.get(bars.size() - 1).time < today.time) {
            bars.add(today);
        }
        return bars;
    }

    /** Bars merged by a key of their time (the week, the month, the n-minute slot). */
    static List<Bar> group(List<Bar> bars, java.util.function.IntUnaryOperator key) {
        List<Bar> out = new ArrayList<>();
        int lastKey = Integer.MIN_VALUE;
        for (Bar b : bars) {
            int k = key.applyAsInt(b.time);
            if (out.isEmpty() || k != lastKey) {
                Bar copy = new Bar();
                copy.time = b.time;
                copy.open = b.open;
                copy.high = b.high;
                copy.low = b.low;
                copy.close = b.close;
                copy.volume = b.volume;
                copy.amount = b.amount;
                copy.oi = b.oi;
                out.add(copy);
            } else {
                out.get(out.size() - 1).add(b);
            }
            lastKey = k;
        }
        return out;
    }

    static LocalDate date(int yyyymmdd) {
        return LocalDate.of(yyyymmdd / 10000, yyyymmdd / 100 % 100, yyyymmdd % 100);
    }

    /** Today's minute bars of n minutes, their times packed as the app's DateUtils reads them. */
    static List<Bar> minuteBars(Instrument in, int n) {
        LocalDate day = date(today());
        List<Bar> bars = new ArrayList<>();
        int mult = Math.max(1, in.row.integer("multiplier"));
        double before = in.price("open");
        for (Minute m : minutes(in)) {
            Bar b = new Bar();
            b.time = day.getYear() << 20 | day.getMonthValue() << 16 | day.getDayOfMonth() << 11
                    | (m.minute / 60) << 6 | m.minute % 60;
            b.open = before;
            b.close = m.price;
            b.high = Math.max(before, m.price);
            b.low = Math.min(before, m.price);
            b.volume = m.volume;
            b.amount = m.volume * m.price * mult;
            b.oi = m.oi;
            before = m.price;
            bars.add(b);
        }
        // Slot k holds the minutes (k-1)*n+1 .. k*n of each session; 9:30 joins the first slot.
        return group(bars, t -> {
            int minute = (t >> 6 & 31) * 60 + (t & 63);
            int session = minute <= SESSIONS[1] ? 0 : 1;
            int since = Math.max(1, minute - (session == 0 ? SESSIONS[0] : SESSIONS[2]));
            return session * 1000 + (since - 1) / n;
        });
    }

    /**
     * [145,32]: K-lines. Period 1 daily, 2 weekly, 3 monthly (aggregated from the daily bars);
     * 0 one minute, 4 five, 6 fifteen, 7 thirty, 5 sixty minutes (aggregated from today's line).
     * The newest num bars, ending at last (yyyyMMdd) when it is given.
     */
    static void kline(Session session, Request request) throws IOException {
        byte[] b = request.body;
        Instrument in = Instruments.get(code(b, 1));
        if (in == null) {
            session.error(request, "代码不存在");
            return;
        }
        int style = u8(b, 9);
        int period = u8(b, 10);
        int last = i32(b, 15);
        int num = u16(b, 19);
        List<Bar> bars;
        switch (period) {
            case 2: bars = group(restored(in, daily(in), style), t -> (int) (date(t).toEpochDay() + 3) / 7); break;
            case 3: bars = group(restored(in, daily(in), style), t -> t / 100); break;
            case 0: bars = minuteBars(in, 1); break;
            case 4: bars = minuteBars(in, 5); break;
            case 6: bars = minuteBars(in, 15); break;
            case 7: bars = minuteBars(in, 30); break;
            case 5: bars = minuteBars(in, 60); break;
            default: bars = restored(in, daily(in), style);
        }
        if (last > 19000000 && last < 30000000 && period >= 1 && period <= 3) {
            List<Bar> upTo = new ArrayList<>();
            for (Bar bar : bars) {
                if (bar.time <= last) {
                    upTo.add(bar);
                }
            }
            bars = upTo;
        }
        if (num > 0 && num < bars.size()) {
            bars = bars.subList(bars.size() - num, bars.size());
        }
        List<Integer> ids = new ArrayList<>();
        for (int id : ids(b, 21)) {
            if (java.util.Arrays.asList(1, 2, 3, 4, 5, 6, 16, 17, 28, 29).contains(id)) {
                ids.add(id);
            }
        }
        int size = 0;
        for (int id : ids) {
            size += id == 6 || id == 16 || id == 17 || id == 28 ? 8 : 4;
        }
        int per = (FrameServer.MAX_PLAIN - 22 - ids.size()) / Math.max(1, size);
        List<byte[]> frames = new ArrayList<>();
        int from = 0;
        int first = bars.isEmpty() ? 0 : bars.get(0).time;
        int newest = bars.isEmpty() ? 0 : bars.get(bars.size() - 1).time;
        do {
            List<Bar> part = bars.subList(from, Math.min(bars.size(), from + per));
            Out o = new Out().u8(in.market).ascii(in.code, 8).u8(in.market).u8(period).u16(part.size())
                    .i32(first).i32(newest).u8(ids.size());
            for (int id : ids) {
                o.u8(id);
            }
            long oi = 0;
            int mult = Math.max(1, in.row.integer("multiplier")); // volumes in units, as field() sends them
            for (Bar bar : part) {
                for (int id : ids) {
                    switch (id) {
                        case 1: o.i32(bar.time); break;
                        case 2: o.i32(px(in, bar.open)); break;
                        case 3: o.i32(px(in, bar.high)); break;
                        case 4: o.i32(px(in, bar.low)); break;
                        case 5: o.i32(px(in, bar.close)); break;
                        case 6: case 16: o.i64(bar.volume * mult); break;
                        case 17: o.i64((long) bar.amount); break;
                        case 28: o.i64((bar.oi - oi) * mult); break;
                        case 29: o.i32(px(in, bar.close)); break;
                        default: break;
                    }
                }
                oi = bar.oi;
            }
            frames.add(o.bytes());
            from += per;
        } while (from < bars.size());
        session.sendParts(145, 32, request.pageId(), frames, 0);
    }

    /**
     * [145,11]: code search. The text at 0 matches the start of a code, or of the name's initials
     * as a user types them (for each Chinese character the first letter of any of its pinyin
     * readings, so that 银行 is YH or YX; latin letters and digits as they are).
     */
    static void search(Session session, Request request) throws IOException {
        String text = code(request.body, 0).toUpperCase(java.util.Locale.ROOT);
        List<Instrument> found = new ArrayList<>();
        for (Instrument in : Instruments.all().values()) {
            if (!text.isEmpty() && (in.code.startsWith(text) || typed(initials(in.name), text))) {
                found.add(in);
            }
        }
        // Names are 40 bytes wide: the screens that search set QlMobileApp.queryCodeType to 2.
        int nameWidth = 40;
        List<byte[]> frames = new ArrayList<>();
        int per = (FrameServer.MAX_PLAIN - 2) / (10 + nameWidth);
        int from = 0;
        do {
            List<Instrument> part = found.subList(from, Math.min(found.size(), from + per));
            Out o = new Out().u8(part.size()).u8(0);
            for (Instrument in : part) {
                o.u8(in.market).ascii(in.code, 8).u8(zqlb(in)).unicode(in.name, nameWidth);
            }
            frames.add(o.bytes());
            from += per;
        } while (from < found.size());
        session.sendParts(145, 11, request.pageId(), frames, 0);
    }

    /** The letters that each character of a name may be typed with. */
    static List<String> initials(String name) {
        List<String> out = new ArrayList<>();
        for (char c : name.toCharArray()) {
            if (c < 128) {
                out.add(String.valueOf(Character.toUpperCase(c)));
            } else {
                try {
                    String[] pinyin = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c);
                    if (pinyin != null && pinyin.length > 0) {
                        StringBuilder letters = new StringBuilder();
                        for (String reading : pinyin) {
                            letters.append(Character.toUpperCase(reading.charAt(0)));
                        }
                        out.add(letters.toString());
                    }
                } catch (RuntimeException e) {
                    // no reading for this character
                }
            }
        }
        return out;
    }

    /** Whether text starts the initials: its k-th letter is one of the k-th character's. */
    static boolean typed(List<String> initials, String text) {
        for (int k = 0; k < text.length(); k++) {
            if (k >= initials.size() || initials.get(k).indexOf(text.charAt(k)) < 0) {
                return false;
            }
        }
        return true;
    }

    /** [145,46]: trade status of a code: trading, financing, stock and fund flags. */
    static void tradeStatus(Session session, Request request) throws IOException {
        Instrument in = Instruments.get(code(request.body, 0));
        Out o = new Out().ascii(in == null ? code(request.body, 0) : in.code, 6);
        o.u8(in == null ? 'N' : 'Y').u8('N').u8(in != null && in.type == 2 ? 'Y' : 'N').u8(in != null && in.type == 1 ? 'Y' : 'N');
        session.reply(request, o.bytes());
    }

    /**
     * [145,53]: watchlist up- and download. Action 2 stores the code list under the user
     * (updateFlag 1); action 0 returns the stored list (updateFlag 1 when the server's copy is
     * newer than the client's date and time, else 0).
     */
    static void watchlist(Session session, Request request) throws IOException {
        FieldRecord in = new FieldRecord();
        in.setBytes(request.body, request.body.length);
        int action = in.getNumber(1);
        String user = in.getText(2) == null ? "" : in.getText(2);
        String when = in.getText(3) == null ? "" : in.getText(3);
        String[] stored = WATCHLISTS.get(user);
        int flag;
        if (action == 2) {
            String codes = in.getText(4) == null ? "" : in.getText(4);
            stored = new String[]{LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd HHmmss")), codes};
            WATCHLISTS.put(user, stored);
            flag = 1;
        } else {
            flag = stored != null && stored[0].compareTo(when) > 0 ? 1 : 0;
        }
        FieldRecord out = new FieldRecord();
        out.putNumber(1, action);
        out.putText(2, user);
        String[] at = (stored == null ? "00000000 000000" : stored[0]).split(" ");
        out.putDateTime(3, Integer.parseInt(at[0]), Integer.parseInt(at[1]));
        out.putText(4, stored == null ? "" : stored[1]);
        out.putNumber(5, flag);
        session.state.put("watchlist.user", user);
        byte[] body = new byte[9000];
        int length = out.readInto(body, 0, body.length);
        session.reply(request, java.util.Arrays.copyOf(body, length));
    }

    /** The codes of a stored list ("01510050,18...,"): market (two digits for 1 and 2) and code. */
    static List<Instrument> watchlistOf(String user) {
        List<Instrument> list = new ArrayList<>();
        String[] stored = WATCHLISTS.get(user);
        if (stored != null) {
            for (String item : stored[1].split(",")) {
                if (item.length() > 2) {
                    Instrument in = Instruments.get(item.substring(2));
                    if (in != null) {
                        list.add(in);
                    }
                }
            }
        }
        return list;
    }

    /** [145,17] market 101: the quotes of the watchlist stored for this link's last upload. */
    static void watchlistQuotes(Session session, Request request) throws IOException {
        byte[] b = request.body;
        String user = (String) session.state.getOrDefault("watchlist.user", "");
        List<Instrument> all = watchlistOf(user);
        List<Instrument> list = page(all, u16(b, 3), (short) u16(b, 5));
        List<Integer> ids = known(ids(b, 7));
        session.sendParts(145, 17, request.pageId(), frames(list, ids, 10, (o, from, n) -> {
            o.zeros(7).u16(n).u8(ids.size());
            for (int id : ids) {
                o.u8(id);
            }
        }), 0);
    }
}
