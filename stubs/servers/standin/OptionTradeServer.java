/*
 * Routes option trade requests to handlers that read and change one shared ledger. The constructor
 * binds each [main, child] pair, and onAccount wraps most of them so that they run only after
 * login has stored the link's account in session.state. While a wrapped handler runs, it holds the
 * ledger's lock, and any ledger error it raises becomes an error reply. Replies for main 146 go
 * out as one record set. For other main types, records() serializes the rows in chunks that fit
 * MAX_PLAIN and sends them as parts.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import trade.protocol.ByteUtils;
import trade.protocol.RecordSet;

/**
 * Stand-in for the Option trade server (not the real one, which cannot be had here): the login
 * against the option accounts of the ledger (account field 22 and password field 2, or a token
 * of the accounts file in field 22, 2 or 55 for the token login), the funds [146,217] (also the
 * heartbeat), the trade config [146,17], the contract [146,252], the maximum quantity [146,212],
 * orders [146,213], cancels [146,214], positions [146,218], the day's orders [146,221/222] and
 * fills [146,226], the holders' contract accounts [1,48], and the record-set queries of the query
 * screens ([16,7] funds, [16,10/11] orders, [16,12] fills, [16,13/14] history over fields
 * 229-230), each answered from the ledger.
 * Replies to [146,x] use the short field ids, replies to other main types the long ones and come
 * as record-set frames (header mode bit). The logged-in account of a link is session.state
 * "account".
 */
public class OptionTradeServer extends TradeServer {

    /** The trading ledger that every request of this server reads and changes. */
    public final OptionLedger ledger = new OptionLedger();

    /** A request of a logged-in link: the link's account. */
    interface AccountHandler {
        void handle(Session session, Request request, RecordSet params, OptionLedger.Account account)
                throws IOException, OptionLedger.LedgerException;
    }

    OptionTradeServer() {
        on(146, 17, this::config);
        onAccount(146, 217, this::funds);
        onAccount(146, 218, this::positions);
        onAccount(146, 221, (s, r, p, a) -> s.reply(r, orders146(a, p.getString(20), false)));
        onAccount(146, 222, (s, r, p, a) -> s.reply(r, orders146(a, "", true)));
        onAccount(146, 226, this::dayFills146);
        onAccount(146, 252, this::contract);
        onAccount(146, 212, this::maxQuantity);
        onAccount(146, 213, this::order);
        onAccount(146, 214, this::cancel);
        onAccount(16, 7, this::funds16);
        onAccount(16, 10, (s, r, p, a) -> records(s, r, orders16(a.orders(OptionLedger.today()), false)));
        onAccount(16, 11, (s, r, p, a) -> records(s, r, orders16(a.orders(OptionLedger.today()), true)));
        onAccount(16, 12, (s, r, p, a) -> records(s, r,
                fills16(a.fills(OptionLedger.today(), OptionLedger.today()))));
        onAccount(16, 13, this::historyOrders);
        onAccount(16, 14, (s, r, p, a) -> records(s, r, fills16(a.fills(from(p), to(p)))));
        onAccount(1, 48, this::contractAccounts);
        OptionServices.register(this);
    }

    @Override
    protected void onUnhandled(Session session, Request request) {
        System.out.println("option trade stand-in: no handler for [" + request.main() + "," + request.child() + "]");
    }

    /** Registers a handler that needs the link's account; errors of the ledger become error replies. */
    public void onAccount(int main, int child, AccountHandler handler) {
        on(main, child, (session, request) -> {
            OptionLedger.Account a = account(session);
            if (a == null && main == 146 && child == 217) {
                session.reply(request, new RecordSet()); // a heartbeat before the login
                return;
            } else if (a == null) {
                session.error(request, "请先登录期权交易");
                return;
            }
            try {
                synchronized (ledger) {
                    handler.handle(session, request, request.records(), a);
                }
            } catch (OptionLedger.LedgerException e) {
                session.error(request, e.getMessage());
            }
        });
    }

    /** The account logged in on a link, or null. */
    public static OptionLedger.Account account(Session session) {
        return (OptionLedger.Account) session.state.get("account");
    }

    /**
     * A reply in the layout the client's handler takes: for main 146 plain record-set frames, for
     * the other main types record-set frames with the header's mode bit.
     */
    public static void records(Session session, Request request, RecordSet records) throws IOException {
        if (request.main() == 146) {
            session.reply(request, records);
            return;
        }
        byte[] buf = new byte[MAX_PLAIN];
        List<byte[]> parts = new ArrayList<>();
        int total = records.getCount();
        int from = 0;
        do {
            int length = records.serialize(from, Math.max(total - from, 1), buf, 0, buf.length);
            int rows = ByteUtils.readShort(buf, 6);
            parts.add(java.util.Arrays.copyOf(buf, length));
            from += Math.max(rows, 1);
        } while (from < total);
        session.sendParts(request.main(), request.child(), request.pageId(), parts, 8);
    }

    @Override
    protected void login(Session session, Request request, RecordSet params) throws IOException {
        OptionLedger.Account a = null;
        for (int field : new int[] {22, 2, 55}) {
            a = a != null ? a : ledger.byToken(params.getString(field));
        }
        try {
            if (a == null) {
                a = ledger.login(params.getString(22), params.getString(2));
            }
        } catch (OptionLedger.LedgerException e) {
            session.error(request, e.getMessage());
            return;
        }
        session.state.put("account", a);
        String today = OptionLedger.today();
        RecordSet account = new Records().row()
                .set(1, a.id).set(23, Records.unicode(a.name)).set(4, a.branch)
                .set(34, 0).set(35, 0).set(50, "").set(21, today)
                .set(56, today).set(59, OptionLedger.now()).set(57, "127.0.0.1").set(58, "00:00:00:00:00:00")
                .set(86, "0").set(124, today + " " + OptionLedger.now())
                .set(126, Records.unicode(a.extra.getOrDefault("reserve", "")))
                .build();
        Records holders = new Records();
        for (OptionLedger.Holder h : a.holders) {
            holders.row().set(5, h.holder).set(7, h.market).set(6, 0).set(118, h.main ? 1 : 0);
        }
        loginReply(session, request, account, holders.build());
    }

    /**
     * [1,48], sent once the trade home opens: each holder account's option contract account (2072),
     * here the holder account itself, by 22 market and 190 holder (AccountInfo.SetQQHyHolderInfo).
     */
    private void contractAccounts(Session session, Request request, RecordSet params, OptionLedger.Account a)
            throws IOException {
        Records rows = new Records();
        for (OptionLedger.Holder h : a.holders) {
            rows.row().set(22, h.market).set(190, h.holder).set(2072, h.holder);
        }
        records(session, request, rows.build());
    }

    /** The trade config file, as the client saves it: UTF-16LE text. */
    private void config(Session session, Request request) throws IOException {
        byte[] text = Files.readAllBytes(new File("src/main/assets/trade_server.ini").toPath());
        session.reply(request, new String(text, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_16LE));
    }

    static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    static String price(double v) {
        return String.format(Locale.ROOT, "%.4f", v);
    }

    /** Risk degree in percent: margin over equity. */
    static double risk(OptionLedger.Account a) {
        double equity = a.balance + a.marketValue();
        return equity <= 0 ? 0 : OptionLedger.round(a.margin() / equity * 100);
    }

    private void funds(Session session, Request request, RecordSet params, OptionLedger.Account a)
            throws IOException {
        String total = money(a.balance + a.marketValue());
        session.reply(request, new Records().row().set(1, a.id).set(6, "0")
                .set(20, money(a.balance)).set(21, money(risk(a))).set(22, money(a.marketValue()))
                .set(23, money(a.margin())).set(24, total).set(25, money(a.frozen))
                .set(28, money(a.available)).set(46, money(a.available)).set(53, money(risk(a)))
                .build());
    }

    private void funds16(Session session, Request request, RecordSet params, OptionLedger.Account a)
            throws IOException {
        records(session, request, new Records().row().set(148, a.id).set(200, "0")
                .set(1748, money(a.balance + a.marketValue()))
                .set(2134, money(a.balance + a.marketValue())).set(2122, "0.00").set(1781, money(a.available))
                .set(210, money(a.margin())).set(1747, money(risk(a))).set(198, money(floating(a)))
                .set(264, money(a.marketValue())).set(1782, money(a.frozen)).set(1783, money(a.balance))
                .build());
    }

    /** Floating profit of the option positions at the last price. */
    static double floating(OptionLedger.Account a) {
        double pnl = 0;
        for (OptionLedger.Position p : a.positions) {
            if (p.side != OptionLedger.STOCK) {
                pnl += profit(p);
            }
        }
        return OptionLedger.round(pnl);
    }

    static double profit(OptionLedger.Position p) {
        Instruments.Instrument i = Instruments.get(p.code);
        double diff = (i.last() - p.cost) * p.quantity * OptionLedger.multiplier(p.code);
        return OptionLedger.round(p.side == OptionLedger.LONG ? diff : -diff);
    }

    private void positions(Session session, Request request, RecordSet params, OptionLedger.Account a)
            throws IOException {
        Records rows = new Records();
        for (OptionLedger.Position p : a.positions) {
            if (p.side == OptionLedger.STOCK) {
                continue;
            }
            Instruments.Instrument i = Instruments.get(p.code);
            double units = p.quantity * OptionLedger.multiplier(p.code);
            rows.row().set(7, p.market).set(5, p.holder).set(20, p.code).set(22, Records.unicode(p.name))
                    .set(23, i.type == 3 ? "C" : "P").set(24, i.row.text("underlying"))
                    .set(26, p.side == OptionLedger.LONG ? 0 : 1)
                    .set(27, Records.unicode(p.side == OptionLedger.LONG ? "权利仓" : p.side == OptionLedger.COVERED
                            ? "备兑仓" : "义务仓"))
                    .set(28, p.side == OptionLedger.COVERED ? 1 : 0)
                    .set(29, p.side == OptionLedger.COVERED ? Records.unicode("备兑") : "")
                    .set(31, String.valueOf(p.available())).set(32, money(profit(p)))
                    .set(33, money(p.margin)).set(34, String.valueOf(p.quantity))
                    .set(35, money(i.last() * units)).set(36, money(p.cost * units))
                    .set(37, money(profit(p))).set(40, price(p.cost)).set(41, price(i.last()))
                    .set(48, price(p.cost)).set(54, p.side == OptionLedger.COVERED ? String.valueOf(p.quantity) : "0");
        }
        session.reply(request, rows.build());
    }

    static String sideName(int side, int openClose, boolean covered) {
        if (covered) {
            return openClose == OptionLedger.OPEN ? "备兑开仓" : "备兑平仓";
        }
        return (side == OptionLedger.BUY ? "买" : "卖") + (openClose == OptionLedger.OPEN ? "开" : "平");
    }

    /** The day's orders in the [146,x] layout; only resting ones for the cancel list. */
    private RecordSet orders146(OptionLedger.Account a, String entrustNo, boolean resting) {
        Records rows = new Records();
        for (OptionLedger.Order o : a.orders(OptionLedger.today())) {
            if ((resting && !OptionLedger.RESTING.equals(o.status))
                    || (!entrustNo.trim().isEmpty() && !o.entrustNo.equals(entrustNo.trim()))) {
                continue;
            }
            rows.row().set(20, o.entrustNo).set(21, o.date).set(23, o.time).set(24, o.code)
                    .set(26, Records.unicode(o.name)).set(27, o.code).set(5, o.holder).set(7, o.market)
                    .set(30, Records.unicode(o.side == OptionLedger.BUY ? "买入" : "卖出"))
                    .set(32, String.valueOf(o.openClose)).set(33, o.covered ? Records.unicode("备兑") : "")
                    .set(35, o.covered ? Records.unicode("备兑") : "").set(38, String.valueOf(o.quantity))
                    .set(39, price(o.price)).set(40, String.valueOf(o.filled)).set(41, price(o.fillPrice))
                    .set(42, Records.unicode(o.status)).set(46, String.valueOf(o.cancelled))
                    .set(62, o.entrustNo).set(63, o.entrustNo);
        }
        return rows.build();
    }

    private void dayFills146(Session session, Request request, RecordSet params, OptionLedger.Account a)
            throws IOException {
        Records rows = new Records();
        for (OptionLedger.Fill f : a.fills(OptionLedger.today(), OptionLedger.today())) {
            Instruments.Instrument i = Instruments.get(f.code);
            rows.row().set(20, f.code).set(22, Records.unicode(f.name)).set(23, i.type == 3 ? "C" : "P")
                    .set(24, f.entrustNo).set(25, f.fillNo).set(53, f.date).set(54, f.time)
                    .set(30, Records.unicode(sideName(f.side, f.openClose, false)))
                    .set(38, String.valueOf(f.quantity)).set(39, price(f.price)).set(40, money(f.amount));
        }
        session.reply(request, rows.build());
    }

    /** Orders in the record-set layout of the query screens. */
    static RecordSet orders16(List<OptionLedger.Order> orders, boolean resting) {
        Records rows = new Records();
        for (OptionLedger.Order o : orders) {
            if (resting && !OptionLedger.RESTING.equals(o.status)) {
                continue;
            }
            rows.row().set(193, o.entrustNo).set(237, o.date).set(238, o.time).set(736, o.code)
                    .set(737, Records.unicode(o.name)).set(183, Instruments.get(o.code).row.text("underlying"))
                    .set(22, o.market).set(190, o.holder)
                    .set(220, Records.unicode(o.side == OptionLedger.BUY ? "买入" : "卖出"))
                    .set(219, String.valueOf(o.side)).set(1750, String.valueOf(o.openClose))
                    .set(1998, o.covered ? Records.unicode("备兑") : "").set(185, price(o.price))
                    .set(360, String.valueOf(o.quantity)).set(387, String.valueOf(o.filled))
                    .set(757, String.valueOf(o.cancelled)).set(242, Records.unicode(o.status))
                    .set(296, o.entrustNo).set(1766, o.entrustNo);
        }
        return rows.build();
    }

    static RecordSet fills16(List<OptionLedger.Fill> fills) {
        Records rows = new Records();
        for (OptionLedger.Fill f : fills) {
            rows.row().set(193, f.entrustNo).set(194, f.fillNo).set(237, f.date).set(238, f.time)
                    .set(736, f.code).set(737, Records.unicode(f.name)).set(22, f.market).set(190, f.holder)
                    .set(220, Records.unicode(f.side == OptionLedger.BUY ? "买入" : "卖出"))
                    .set(1750, String.valueOf(f.openClose)).set(185, price(f.price)).set(360, String.valueOf(f.quantity)).set(361, money(f.amount))
                    .set(362, money(f.fee));
        }
        return rows.build();
    }

    static String from(RecordSet params) {
        String from = params.getString(229).trim();
        return from.isEmpty() ? "00000000" : from;
    }

    static String to(RecordSet params) {
        String to = params.getString(230).trim();
        return to.isEmpty() ? "99999999" : to;
    }

    private void historyOrders(Session session, Request request, RecordSet params, OptionLedger.Account a)
            throws IOException {
        List<OptionLedger.Order> list = new ArrayList<>();
        for (OptionLedger.Order o : a.orders) {
            if (o.date.compareTo(from(params)) >= 0 && o.date.compareTo(to(params)) <= 0) {
                list.add(o);
            }
        }
        records(session, request, orders16(list, false));
    }

    /** Contract details of [146,252]: field 20 code. */
    private void contract(Session session, Request request, RecordSet params, OptionLedger.Account a)
            throws IOException, OptionLedger.LedgerException {
        Instruments.Instrument i = Instruments.get(params.getString(20));
        if (i == null || !i.isOption()) {
            throw new OptionLedger.LedgerException("合约代码不存在");
        }
        Instruments.Instrument under = Instruments.get(i.row.text("underlying"));
        session.reply(request, new Records().row().set(20, i.code).set(22, Records.unicode(i.name))
                .set(7, OptionLedger.tradeMarket(i)).set(23, i.type == 3 ? "C" : "P")
                .set(27, price(i.row.decimal("strike"))).set(28, under.code).set(29, Records.unicode(under.name))
                .set(36, 0).set(40, i.row.text("expiry")).set(41, i.row.text("expiry"))
                .set(42, money(OptionLedger.margin(i))).set(43, String.valueOf(OptionLedger.multiplier(i.code)))
                .build());
    }

    private static boolean covered(RecordSet params) {
        return "1".equals(params.getString(23).trim());
    }

    private static int number(RecordSet params, int field) {
        String text = params.getString(field).trim();
        try {
            return text.isEmpty() ? 0 : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double decimal(RecordSet params, int field) {
        String text = params.getString(field).trim();
        try {
            return text.isEmpty() ? 0 : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** [146,212]: fields 20 code, 21 side, 22 open/close, 23 covered, 25 price, 26 price type. */
    private void maxQuantity(Session session, Request request, RecordSet params, OptionLedger.Account a)
            throws IOException, OptionLedger.LedgerException {
        int max = ledger.maxQuantity(a, params.getString(20).trim(), number(params, 21),
                Math.max(number(params, 22), 1), covered(params), Math.max(number(params, 26), 1),
                decimal(params, 25));
        session.reply(request, new Records().row().set(27, String.valueOf(max)).build());
    }

    /** [146,213]: the order fields of [146,212] and 28 quantity; the reply's field 29 is the entrust number. */
    private void order(Session session, Request request, RecordSet params, OptionLedger.Account a)
            throws IOException, OptionLedger.LedgerException {
        OptionLedger.Order o = ledger.place(a, params.getString(20).trim(), number(params, 21),
                Math.max(number(params, 22), 1), covered(params), Math.max(number(params, 26), 1),
                decimal(params, 25), number(params, 28));
        session.reply(request, new Records().row().set(29, o.entrustNo).set(30, Records.unicode(o.status)).build());
    }

    /** [146,214]: field 20 the entrust number. */
    private void cancel(Session session, Request request, RecordSet params, OptionLedger.Account a)
            throws IOException, OptionLedger.LedgerException {
        OptionLedger.Order o = ledger.cancel(a, params.getString(20));
        session.reply(request, new Records().row().set(20, o.entrustNo).set(46, String.valueOf(o.cancelled)).build());
    }
}
