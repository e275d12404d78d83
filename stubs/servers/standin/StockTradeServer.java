package standin;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import trade.protocol.RecordSet;

/**
 * Stand-in for the Stock trade server (not the real one, which cannot be had here): the login
 * against data/stock_accounts.txt and the stock requests that trade.protocol.TradeConnection
 * sends, answered from a StockLedger in the layouts that GpTradeHandler and the stock screens
 * read (field ids as trade_server.ini's tra_ sections name them): [146,2] funds, [146,10]
 * holdings, [146,26] the most shares an order can take, [6,2] the suitability check before an
 * order, [3,0] orders, [146,7] cancellable orders, [146,28] cancel, [146,3/4/5/6] today's fills,
 * orders over a date range, today's orders and fills over a date range, [146,40] bank accounts, [146,43]
 * bank balance, [146,41] bank transfers, [146,44] transfer records, [146,25] password changes; for
 * the combination hedging screen, [5,1] holdings and [5,2] funds in the ids of trade_server.ini's
 * 组合对冲持仓列表 and opt_构建组合资金, sent as record-set frames (flag 8) as GpTradeHandler reads main type 5.
 */
public class StockTradeServer extends TradeServer {

    public final StockLedger ledger = new StockLedger();

    StockTradeServer() {
        on(146, 2, this::funds);
        on(146, 10, this::holdings);
        on(146, 26, this::maxShares);
        on(6, 2, (session, request) -> session.reply(request, new Records().row().set(559, "").build()));
        on(3, 0, this::order);
        on(146, 28, this::cancel);
        for (int child : new int[] {3, 4, 5, 6, 7}) {
            on(146, child, this::orders);
        }
        on(146, 40, this::banks);
        on(146, 43, this::bankBalance);
        on(146, 41, this::transfer);
        on(146, 44, this::transfers);
        on(146, 25, this::changePassword);
        on(5, 1, this::hedgePositions);
        on(5, 2, this::hedgeFunds);
        for (int[] service : OptionServices.ACCOUNT_SERVICES) {
            on(service[0], service[1], this::accountService);
        }
        on(1, 32, this::accountService);
        on(1, 33, this::accountService);
    }

    /** Per stock account for the run: what the account services keep (signature, risk level, ...). */
    private final java.util.Map<String, java.util.Map<String, String>> extras = new java.util.HashMap<>();

    /**
     * The electronic signature, the suitability questionnaire and to-do list, the basic information
     * ([1,32], [1,33]; its phone kept in extra too), as the option stand-in gives them.
     */
    private void accountService(Session session, Request request) throws IOException {
        StockLedger.Account a = account(session, request);
        if (a == null) {
            return;
        }
        java.util.Map<String, String> extra = extras.computeIfAbsent(a.id, id -> new java.util.HashMap<>());
        RecordSet p = request.records();
        try {
            RecordSet reply;
            if (request.main() == 1 && request.child() == 32) {
                reply = OptionServices.basicInfo(a.id, a.name, a.branch, "", extra.getOrDefault("phone", ""),
                        a.holders.getOrDefault(1, ""), a.holders.getOrDefault(2, ""), extra);
            } else if (request.main() == 1 && request.child() == 33) {
                extra.put("phone", p.getString(156).trim());
                reply = OptionServices.updateBasicInfo(extra, p);
            } else {
                reply = OptionServices.service(request.main(), request.child(), extra, p);
            }
            records(session, request, reply);
        } catch (OptionLedger.LedgerException e) {
            session.error(request, e.getMessage());
        }
    }

    @Override
    protected void login(Session session, Request request, RecordSet params) throws IOException {
        StockLedger.Account a = ledger.account(params.getString(22).trim());
        if (a == null) {
            session.error(request, "账号不存在");
            return;
        }
        if (!a.password.equals(params.getString(2).trim())) {
            session.error(request, "交易密码错误");
            return;
        }
        session.state.put("account", a);
        Records holders = new Records();
        for (java.util.Map.Entry<Integer, String> h : a.holders.entrySet()) {
            holders.row().set(5, h.getValue()).set(7, h.getKey()).set(6, 0).set(118, 1);
        }
        loginReply(session, request, new Records().row().set(1, a.id).set(23, Records.unicode(a.name))
                .set(4, a.branch).set(21, now("yyyyMMdd")).build(), holders.build());
    }

    /** The [146,2] heartbeat of the base is the funds query here, which the heartbeat never reaches. */
    private void funds(Session session, Request request) throws IOException {
        StockLedger.Account a = account(session, request);
        if (a == null) {
            return;
        }
        long value;
        long cost;
        synchronized (ledger) {
            value = ledger.marketValue(a);
            cost = ledger.cost(a);
        }
        long pnl = value - cost;
        session.reply(request, new Records().row().set(1, a.id).set(6, 0).set(15, Records.unicode("人民币"))
                .set(25, StockLedger.yuan(a.cash + value)).set(26, StockLedger.yuan(value))
                .set(27, StockLedger.yuan(pnl)).set(28, StockLedger.yuan(a.available()))
                .set(29, StockLedger.yuan(a.available())).set(32, StockLedger.yuan(pnl)).build());
    }

    private void holdings(Session session, Request request) throws IOException {
        StockLedger.Account a = account(session, request);
        if (a == null) {
            return;
        }
        Records rows = new Records();
        synchronized (ledger) {
            for (StockLedger.Holding h : a.holdings.values()) {
                if (h.shares == 0) {
                    continue;
                }
                Instruments.Instrument i = Instruments.get(h.code);
                long last = StockLedger.fen(i.last());
                long value = last * h.shares;
                long pnl = value - h.cost;
                rows.row().set(1, a.id).set(5, a.holders.get(i.market)).set(7, i.market).set(8, h.code)
                        .set(22, Records.unicode(i.name)).set(34, (int) h.shares).set(31, (int) h.sellable())
                        .set(40, StockLedger.yuan(Math.round((double) h.cost / h.shares)))
                        .set(23, StockLedger.yuan(Math.round((double) h.cost / h.shares)))
                        .set(41, StockLedger.yuan(last)).set(35, StockLedger.yuan(value))
                        .set(32, StockLedger.yuan(pnl)).set(49, String.format(java.util.Locale.ROOT, "%.2f%%",
                                h.cost == 0 ? 0 : pnl * 100.0 / h.cost));
            }
        }
        session.reply(request, rows.build());
    }

    private void hedgePositions(Session session, Request request) throws IOException {
        StockLedger.Account a = account(session, request);
        if (a == null) {
            return;
        }
        Records rows = new Records();
        synchronized (ledger) {
            for (StockLedger.Holding h : a.holdings.values()) {
                if (h.shares == 0) {
                    continue;
                }
                Instruments.Instrument i = Instruments.get(h.code);
                long last = StockLedger.fen(i.last());
                long pnl = last * h.shares - h.cost;
                rows.row().set(148, a.id).set(22, i.market).set(183, h.code).set(184, Records.unicode(i.name))
                        .set(264, StockLedger.yuan(last * h.shares)).set(287, (int) h.shares)
                        .set(212, (int) h.sellable()).set(285, StockLedger.yuan(Math.round((double) h.cost / h.shares)))
                        .set(192, StockLedger.yuan(last)).set(198, StockLedger.yuan(pnl))
                        .set(1757, String.format(java.util.Locale.ROOT, "%.2f%%", h.cost == 0 ? 0 : pnl * 100.0 / h.cost));
            }
        }
        records(session, request, rows.build());
    }

    private void hedgeFunds(Session session, Request request) throws IOException {
        StockLedger.Account a = account(session, request);
        if (a == null) {
            return;
        }
        long value;
        long pnl;
        synchronized (ledger) {
            value = ledger.marketValue(a);
            pnl = value - ledger.cost(a);
        }
        records(session, request, new Records().row().set(1748, StockLedger.yuan(a.cash + value))
                .set(198, StockLedger.yuan(pnl)).set(264, StockLedger.yuan(value)).build());
    }

    private static void records(Session session, Request request, RecordSet records) throws IOException {
        byte[] buf = new byte[8000];
        int length = records.serialize(0, records.getCount(), buf, 0, buf.length);
        session.send(request.main(), request.child(), request.pageId(), java.util.Arrays.copyOf(buf, length), 8);
    }

    /** [146,26] {8 code, 20 price, 21 side (1 buy, 2 sell)}: field 23 is the most shares. */
    private void maxShares(Session session, Request request) throws IOException {
        StockLedger.Account a = account(session, request);
        if (a == null) {
            return;
        }
        RecordSet p = request.records();
        try {
            long max = ledger.maxShares(a, p.getString(8).trim(), side(p.getInt(21)), price(p.getString(20)));
            session.reply(request, new Records().row().set(23, (int) max).build());
        } catch (StockLedger.Rejected e) {
            session.error(request, e.getMessage());
        }
    }

    /** [3,0] {183 code, 185 price, 360 shares, 219 side}: field 193 is the entrust number. */
    private void order(Session session, Request request) throws IOException {
        StockLedger.Account a = account(session, request);
        if (a == null) {
            return;
        }
        RecordSet p = request.records();
        try {
            StockLedger.Order o = ledger.place(a, p.getString(183).trim(), side(p.getInt(219)),
                    price(p.getString(185)), p.getInt(360), now("yyyyMMdd"), now("HHmmss"));
            session.reply(request, new Records().row().set(193, String.valueOf(o.no))
                    .set(19, Records.unicode("委托已提交")).build());
        } catch (StockLedger.Rejected e) {
            session.error(request, e.getMessage());
        }
    }

    /** [146,28] {10 entrust number}. */
    private void cancel(Session session, Request request) throws IOException {
        StockLedger.Account a = account(session, request);
        if (a == null) {
            return;
        }
        try {
            StockLedger.Order o = ledger.cancel(a, Integer.parseInt(request.records().getString(10).trim()));
            session.reply(request, new Records().row().set(10, String.valueOf(o.no)).build());
        } catch (StockLedger.Rejected | NumberFormatException e) {
            session.error(request, e instanceof StockLedger.Rejected ? e.getMessage() : "委托编号不存在");
        }
    }

    /**
     * [146,7] today's cancellable orders; [146,5] today's orders, [146,3] today's fills, [146,4]
     * orders, [146,6] fills between 229 and 230 (yyyyMMdd), past and today's, paged by 1829 (first,
     * from 1) and 1830 (count); field 1831 is the total.
     */
    private void orders(Session session, Request request) throws IOException {
        StockLedger.Account a = account(session, request);
        if (a == null) {
            return;
        }
        RecordSet p = request.records();
        int child = request.child();
        String from = p.getString(229).trim();
        String to = p.getString(230).trim();
        List<StockLedger.Order> list = new ArrayList<>();
        synchronized (ledger) {
            List<StockLedger.Order> source = new ArrayList<>(child == 4 || child == 6 ? a.history : a.orders);
            if (child == 4 || child == 6) {
                source.addAll(a.orders);
            }
            for (StockLedger.Order o : source) {
                boolean inRange = (from.isEmpty() || o.date.compareTo(from) >= 0)
                        && (to.isEmpty() || o.date.compareTo(to) <= 0);
                if ((child == 7 && o.resting()) || child == 5 || (child == 3 && o.filled > 0)
                        || (child == 4 && inRange) || (child == 6 && inRange && o.filled > 0)) {
                    list.add(o);
                }
            }
        }
        int first = Math.max(1, parse(p.getString(1829), 1));
        int count = parse(p.getString(1830), list.size());
        Records rows = new Records();
        for (int n = first - 1; n < list.size() && n < first - 1 + count; n++) {
            row(rows.row(), a, list.get(n)).set(1831, list.size());
        }
        session.reply(request, rows.build());
    }

    private static Records row(Records r, StockLedger.Account a, StockLedger.Order o) {
        Instruments.Instrument i = Instruments.get(o.code);
        return r.set(5, a.holders.get(o.market)).set(7, o.market).set(8, o.code).set(9, Records.unicode(i.name))
                .set(10, String.valueOf(o.no)).set(26, Records.unicode(i.name))
                .set(21, Records.unicode(o.side == 0 ? "买入" : "卖出")).set(39, StockLedger.yuan(o.price))
                .set(38, (int) o.shares).set(22, (int) o.filled).set(23, StockLedger.yuan(o.fillPrice))
                .set(24, StockLedger.yuan(o.fillPrice * o.filled)).set(25, o.filled > 0 ? o.time : "")
                .set(69, o.filled > 0 ? o.date : "").set(46, o.resting() ? (int) o.shares : 0)
                .set(41, Records.unicode(o.status())).set(42, Records.unicode(o.status()))
                .set(35, o.date).set(36, o.time).set(44, Records.unicode(o.market == 1 ? "上海A股" : "深圳A股"));
    }

    private void banks(Session session, Request request) throws IOException {
        StockLedger.Account a = account(session, request);
        if (a == null) {
            return;
        }
        Records rows = new Records();
        for (StockLedger.Bank b : a.banks) {
            // Password flags: balance query asks the bank password (23), securities to bank the
            // fund password (24), bank to securities the bank password (27).
            rows.row().set(20, b.code).set(21, Records.unicode(b.name)).set(22, b.account).set(6, 0)
                    .set(15, Records.unicode("人民币")).set(23, 1).set(42, 0).set(24, 1).set(25, 0)
                    .set(26, 0).set(27, 1).set(29, 0);
        }
        session.reply(request, rows.build());
    }

    /** [146,43] {20 bank, 14 bank password}: 20 serial number, 27 balance. */
    private void bankBalance(Session session, Request request) throws IOException {
        StockLedger.Account a = account(session, request);
        if (a == null) {
            return;
        }
        RecordSet p = request.records();
        try {
            StockLedger.Bank b = ledger.bank(a, p.getString(20).trim());
            if (!b.password.equals(p.getString(14).trim())) {
                throw new StockLedger.Rejected("银行密码错误");
            }
            session.reply(request, new Records().row().set(20, "0").set(27, StockLedger.yuan(b.balance)).build());
        } catch (StockLedger.Rejected e) {
            session.error(request, e.getMessage());
        }
    }

    /** [146,41] {20 bank, 14 bank password, 13 fund password, 33 amount, 34 direction (1 in, 0 out)}: 20 serial number. */
    private void transfer(Session session, Request request) throws IOException {
        StockLedger.Account a = account(session, request);
        if (a == null) {
            return;
        }
        RecordSet p = request.records();
        try {
            StockLedger.Transfer t = ledger.transfer(a, p.getString(20).trim(), p.getString(14).trim(),
                    p.getString(13).trim(), parse(p.getString(34), 0), StockLedger.fen(decimal(p.getString(33))), now("yyyyMMdd"),
                    now("HHmmss"));
            session.reply(request, new Records().row().set(20, String.valueOf(t.no)).build());
        } catch (StockLedger.Rejected e) {
            session.error(request, e.getMessage());
        }
    }

    private void transfers(Session session, Request request) throws IOException {
        StockLedger.Account a = account(session, request);
        if (a == null) {
            return;
        }
        Records rows = new Records();
        long balance = a.cash;
        List<StockLedger.Transfer> list = new ArrayList<>(a.transfers);
        java.util.Collections.reverse(list);
        for (StockLedger.Transfer t : list) {
            String bank = a.banks.stream().filter(b -> b.code.equals(t.bank)).findFirst().get().name;
            rows.row().set(20, String.valueOf(t.no)).set(21, t.date).set(22, Records.unicode(bank)).set(23, t.time)
                    .set(24, Records.unicode(t.direction == 1 ? "银行转证券" : "证券转银行"))
                    .set(25, StockLedger.yuan(t.amount)).set(26, Records.unicode("成功"))
                    .set(27, StockLedger.yuan(balance));
            balance -= t.direction == 1 ? t.amount : -t.amount;
        }
        session.reply(request, rows.build());
    }

    /**
     * [146,25] {20 old password, 21 new one, 22 type (2 the fund password, 4 the 口令, any other the
     * trade password, as the option stand-in reads it)}.
     */
    private void changePassword(Session session, Request request) throws IOException {
        StockLedger.Account a = account(session, request);
        if (a == null) {
            return;
        }
        RecordSet p = request.records();
        try {
            ledger.changePassword(a, OptionServices.integer(p, 22), p.getString(20).trim(), p.getString(21).trim());
            session.reply(request, new Records().row().set(20, Records.unicode("修改成功")).build());
        } catch (StockLedger.Rejected e) {
            session.error(request, e.getMessage());
        }
    }

    /** The logged-in account of the link, or an error reply when none is. */
    private StockLedger.Account account(Session session, Request request) throws IOException {
        StockLedger.Account a = (StockLedger.Account) session.state.get("account");
        if (a == null) {
            session.error(request, "请先登录");
        }
        return a;
    }

    /** The app's buy/sell codes: 1 and 216 buy, 2 and 217 sell. */
    private static int side(int code) {
        return code == 2 || code == 217 ? 1 : 0;
    }

    private static long price(String text) {
        return StockLedger.fen(decimal(text));
    }

    private static double decimal(String text) {
        try {
            return text == null || text.trim().isEmpty() ? 0 : Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int parse(String text, int otherwise) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static String now(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }
}
