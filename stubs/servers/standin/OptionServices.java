package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import trade.protocol.RecordSet;

/**
 * Stand-in option trade server's account services (the broker's own server cannot be had here):
 * exercise and merge exercise, automatic exercise and its permission, combinations and the margin
 * they free, covered lock and unlock, bank transfers, password changes, the electronic signature,
 * the purchase limit, the suitability questionnaire and to-do list and the reserved information,
 * each read from and written to the
 * server's ledger (under its lock, through OptionTradeServer.onAccount). Answers go out as
 * OptionTradeServer.records sends them.
 */
final class OptionServices {

    /** What the ledger does not keep per account: exercises, transfers, locks. */
    static final class Extra {
        final List<String[]> exercises = new ArrayList<>();
        final List<String[]> transfers = new ArrayList<>();
        final Map<String, Integer> locked = new HashMap<>();
        /** Combinations made: id, code, name, leg codes and sides, quantity, margin freed per unit. */
        final Map<String, Object[]> combos = new java.util.LinkedHashMap<>();
        /** Automatic exercise settings by contract. */
        final Map<String, Map<Integer, Object>> autoExercise = new java.util.LinkedHashMap<>();
    }

    private static final Map<OptionLedger.Account, Extra> EXTRA = new HashMap<>();
    private static int serial = 7001;

    private OptionServices() {
    }

    static synchronized Extra extra(OptionLedger.Account a) {
        return EXTRA.computeIfAbsent(a, k -> new Extra());
    }

    static synchronized String nextSerial() {
        return String.valueOf(serial++);
    }

    static void register(OptionTradeServer server) {
        // exercise: holdings, the exercisable quantity, the exercise order and its list
        answer(server, 16, 15, (a, p) -> holdings(a, true));
        answer(server, 16, 2, (a, p) -> maxExercise(a, p));
        // [16,3] is also the order of RequestBuilder.sendOrderRequest (the hedging screens): 219 side 1/2, 1750 open/close
        answer(server, 16, 3, (a, p) -> integer(p, 219) == 39 ? exercise(a, p) : new Records().row().set(193,
                server.ledger.place(a, p.getString(736).trim(), integer(p, 219), integer(p, 1750), false,
                        integer(p, 358), Double.parseDouble(p.getString(185).trim()), integer(p, 360)).entrustNo).build());
        answer(server, 16, 18, (a, p) -> exercises(a));
        answer(server, 17, 2, (a, p) -> mergeExercise(a, p));
        answer(server, 16, 8, (a, p) -> holdings(a, "2".equals(p.getString(434).trim())));
        // automatic exercise settings and the permission that they need
        answer(server, 146, 231, (a, p) -> autoExercise(a, p));
        answer(server, 16, 21, (a, p) -> autoExercises(a));
        answer(server, 146, 21, (a, p) -> permissions(a));
        answer(server, 146, 22, (a, p) -> openPermission(a, p));
        // combinations: strategies, making and splitting them, the margin they free
        answer(server, 16, 115, (a, p) -> strategies(p.getString(1767).trim()));
        answer(server, 16, 112, (a, p) -> comboMost(a, p));
        answer(server, 16, 113, (a, p) -> combo(a, p));
        answer(server, 16, 114, (a, p) -> combos(a, p.getString(1767).trim()));
        answer(server, 16, 1, (a, p) -> contract(p.getString(736).trim()));
        // covered lock and unlock
        answer(server, 16, 57, (a, p) -> lockable(a, false));
        answer(server, 16, 17, (a, p) -> lockable(a, true));
        answer(server, 146, 245, (a, p) -> lockable(a, false));
        answer(server, 146, 228, (a, p) -> lockable(a, true));
        answer(server, 146, 215, (a, p) -> lockQuantity(a, p));
        answer(server, 146, 216, (a, p) -> lock(a, p));
        // bank transfers
        answer(server, 146, 40, (a, p) -> banks(a));
        answer(server, 146, 43, (a, p) -> bankBalance(a, p));
        answer(server, 146, 41, (a, p) -> transfer(a, p));
        answer(server, 146, 44, (a, p) -> transfers(a));
        // the electronic signature agreement, the suitability questionnaire and to-do list, the
        // reserved information: the stock stand-in gives them too
        for (int[] service : ACCOUNT_SERVICES) {
            answer(server, service[0], service[1], (a, p) -> service(service[0], service[1], a.extra, p));
        }
        // the client's basic information with its risk level, its update, the investor
        // confirmation's state and its signing (interaction value 1853)
        answer(server, 1, 32, (a, p) -> basicInfo(a.id, a.name, a.branch, a.idCard, a.phone, a.holder(1), a.holder(2),
                a.extra));
        answer(server, 1, 33, (a, p) -> {
            a.phone = p.getString(156).trim();
            return updateBasicInfo(a.extra, p);
        });
        answer(server, 146, 248, (a, p) -> confirmation(a));
        answer(server, 1, 4, (a, p) -> {
            a.extra.put("mutual", p.getString(1853).trim());
            return new Records().row().set(559, Records.unicode("签署成功")).build();
        });
        // purchase limit
        answer(server, 18, 6, (a, p) -> quota(a, integer(p, 22)));
        answer(server, 16, 84, (a, p) -> applyQuota(a, p));
        // password
        answer(server, 146, 25, (a, p) -> changePassword(a, p));
        // the rise/fall screen's counters: option contracts held (20) and the day's orders (21)
        answer(server, 146, 73, (a, p) -> new Records().row()
                .set(20, String.valueOf(holdings(a, false).getCount()))
                .set(21, String.valueOf(a.orders(OptionLedger.today()).size())).build());
        // phone activation: an SMS code to a phone (given back in field 21 by [146,253]; by
        // message only for [146,70] and [150,121], checked by [146,71] / [150,122]); then the
        // phone that got a code on this link is bound to the logged-in account ([146,72])
        server.on(146, 253, (s, r) -> smsCode(server, s, r, 21));
        server.on(146, 70, (s, r) -> smsCode(server, s, r, 22));
        server.on(150, 121, (s, r) -> smsCode(server, s, r, 23));
        server.on(146, 71, (s, r) -> smsCheck(server, s, r, 23));
        server.on(150, 122, (s, r) -> smsCheck(server, s, r, 26));
        server.on(146, 72, (s, r) -> {
            String phone = r.records().getString(20).trim();
            OptionLedger.Account a = OptionTradeServer.account(s);
            if (!phone.equals(s.state.get("smsPhone"))) {
                s.error(r, "手机号码未经短信验证");
                return;
            } else if (a != null) {
                a.phone = phone; // before the login the phone is only checked
            }
            OptionTradeServer.records(s, r, new Records().row().set(20, phone).build());
        });
    }

    /** Sends an SMS code to the phone of field 20; field 21 of the reply is the code, other fields a message id. */
    private static void smsCode(OptionTradeServer server, FrameServer.Session s, FrameServer.Request r, int field)
            throws java.io.IOException {
        String phone = r.records().getString(20).trim();
        try {
            String code = server.ledger.sendSmsCode(phone);
            s.state.put("smsPhone", phone);
            OptionTradeServer.records(s, r, new Records().row()
                    .set(field, field == 21 ? code : String.valueOf(code.hashCode() & 0xffff)).build());
        } catch (OptionLedger.LedgerException e) {
            s.error(r, e.getMessage());
        }
    }

    /** Checks the code of field 21 for the phone of field 20: [146,71] 1 right / 0 not, [150,122] 0/2/3. */
    private static void smsCheck(OptionTradeServer server, FrameServer.Session s, FrameServer.Request r, int field)
            throws java.io.IOException {
        RecordSet p = r.records();
        int result = server.ledger.checkSmsCode(p.getString(20).trim(), p.getString(21).trim());
        OptionTradeServer.records(s, r, new Records().row().set(field, field == 23 ? (result == 0 ? 1 : 0) : result).build());
    }

    interface Service {
        RecordSet answer(OptionLedger.Account a, RecordSet params) throws OptionLedger.LedgerException;
    }

    /** Registers a request of a logged-in link whose answer is computed from its account. */
    private static void answer(OptionTradeServer server, int main, int child, Service service) {
        server.onAccount(main, child, (s, r, p, a) -> OptionTradeServer.records(s, r, service.answer(a, p)));
    }

    static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    static String price(double value) {
        return String.format(Locale.US, "%.4f", value);
    }

    static int integer(RecordSet params, int field) {
        try {
            return (int) Double.parseDouble(params.getString(field).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static double decimal(RecordSet params, int field) {
        try {
            return Double.parseDouble(params.getString(field).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // ---- exercise ----

    /** Option holdings: the long ones that can be exercised, or all of them. */
    private static RecordSet holdings(OptionLedger.Account a, boolean longOnly) {
        Records rows = new Records();
        for (OptionLedger.Position p : a.positions) {
            Instruments.Instrument i = Instruments.get(p.code);
            if (p.side == OptionLedger.STOCK || longOnly && p.side != OptionLedger.LONG || p.quantity == 0) {
                continue;
            }
            double strike = i.row.decimal("strike");
            double underlying = Instruments.get(i.row.text("underlying")).last();
            double intrinsic = i.type == 3 ? underlying - strike : strike - underlying;
            int unit = OptionLedger.multiplier(p.code);
            int sign = p.side == OptionLedger.LONG ? 1 : -1;
            String side = p.side == OptionLedger.LONG ? "权利仓" : p.side == OptionLedger.SHORT ? "义务仓" : "备兑仓";
            rows.row().set(737, Records.unicode(p.name)).set(736, p.code).set(1758, p.code).set(190, p.holder)
                    .set(22, p.market).set(287, p.quantity).set(1753, p.quantity).set(212, p.available())
                    .set(2091, p.available()).set(1032, p.side == OptionLedger.LONG ? 0 : 1)
                    .set(1751, p.side == OptionLedger.COVERED ? 1 : 0).set(1752, Records.unicode(side))
                    .set(1754, Records.unicode(p.side == OptionLedger.COVERED ? "备兑" : "非备兑"))
                    .set(198, money(sign * (i.last() - p.cost) * unit * p.quantity))
                    .set(1800, money(Math.max(0, intrinsic) * unit * p.quantity - p.cost * unit * p.quantity))
                    .set(1704, i.type == 3 ? "C" : "P").set(1705, Records.unicode(i.type == 3 ? "认购" : "认沽"))
                    .set(1712, i.row.text("expiry")).set(1801, price(strike)).set(263, price(p.cost))
                    .set(285, price(p.cost)).set(288, price(p.cost)).set(192, price(i.last()))
                    .set(264, money(i.last() * unit * p.quantity)).set(1755, money(p.margin));
        }
        return rows.build();
    }

    private static OptionLedger.Position exercisable(OptionLedger.Account a, String code)
            throws OptionLedger.LedgerException {
        OptionLedger.Position p = a.position(code, OptionLedger.LONG);
        if (p == null) {
            throw new OptionLedger.LedgerException("没有该合约的权利仓持仓");
        }
        return p;
    }

    /** Exercisable quantity; a merge exercise (mmlb 36) is limited by both legs (736, 2093). */
    private static RecordSet maxExercise(OptionLedger.Account a, RecordSet params) throws OptionLedger.LedgerException {
        OptionLedger.Position p = exercisable(a, params.getString(736).trim());
        int most = p.available();
        String second = params.getString(2093).trim();
        if (integer(params, 219) == 36 && !second.isEmpty()) {
            most = Math.min(most, mergeLegs(a, p.code, second)[1].available());
        }
        return new Records().row().set(187, most).set(736, p.code).build();
    }

    /**
     * The two long legs of a merge exercise: a call and a put of the same underlying and expiry,
     * the put's strike above the call's. Returns {call, put}.
     */
    private static OptionLedger.Position[] mergeLegs(OptionLedger.Account a, String first, String second)
            throws OptionLedger.LedgerException {
        OptionLedger.Position one = exercisable(a, first);
        OptionLedger.Position two = exercisable(a, second);
        Instruments.Instrument i = Instruments.get(one.code);
        Instruments.Instrument j = Instruments.get(two.code);
        if (i.type == j.type || !i.row.text("underlying").equals(j.row.text("underlying"))
                || !i.row.text("expiry").equals(j.row.text("expiry"))) {
            throw new OptionLedger.LedgerException("两个合约不能合并行权");
        }
        OptionLedger.Position call = i.type == 3 ? one : two;
        OptionLedger.Position put = i.type == 3 ? two : one;
        if (Instruments.get(put.code).row.decimal("strike") <= Instruments.get(call.code).row.decimal("strike")) {
            throw new OptionLedger.LedgerException("认沽行权价须高于认购行权价");
        }
        return new OptionLedger.Position[] {call, put};
    }

    private static RecordSet mergeExercise(OptionLedger.Account a, RecordSet params) throws OptionLedger.LedgerException {
        OptionLedger.Position[] legs = mergeLegs(a, params.getString(2092).trim(), params.getString(2093).trim());
        int quantity = integer(params, 360);
        int most = Math.min(legs[0].available(), legs[1].available());
        if (quantity <= 0 || quantity > most) {
            throw new OptionLedger.LedgerException("可合并行权数量不足，可行权" + most + "张");
        }
        String entrust = nextSerial();
        for (OptionLedger.Position p : legs) {
            p.frozen += quantity;
            extra(a).exercises.add(new String[] {entrust, p.code, p.name, String.valueOf(quantity),
                    OptionLedger.today(), OptionLedger.now(), p.holder, String.valueOf(p.market)});
        }
        return new Records().row().set(193, entrust).set(360, quantity).build();
    }

    private static RecordSet exercise(OptionLedger.Account a, RecordSet params) throws OptionLedger.LedgerException {
        OptionLedger.Position p = exercisable(a, params.getString(736).trim());
        int quantity = integer(params, 360);
        if (quantity <= 0) {
            throw new OptionLedger.LedgerException("行权数量必须大于0");
        }
        if (quantity > p.available()) {
            throw new OptionLedger.LedgerException("可行权数量不足，可行权" + p.available() + "张");
        }
        p.frozen += quantity;
        String entrust = nextSerial();
        extra(a).exercises.add(new String[] {entrust, p.code, p.name, String.valueOf(quantity),
                OptionLedger.today(), OptionLedger.now(), p.holder, String.valueOf(p.market)});
        return new Records().row().set(193, entrust).set(736, p.code).set(360, quantity).build();
    }

    private static RecordSet exercises(OptionLedger.Account a) {
        Records rows = new Records();
        for (String[] e : extra(a).exercises) {
            rows.row().set(193, e[0]).set(736, e[1]).set(737, Records.unicode(e[2])).set(360, e[3])
                    .set(237, e[4]).set(238, e[5]).set(190, e[6]).set(22, Integer.parseInt(e[7]))
                    .set(242, Records.unicode("已报"));
        }
        return rows.build();
    }

    // ---- combinations ----

    private static DataFile.Row strategy(String code) throws OptionLedger.LedgerException {
        for (DataFile.Row r : DataFile.read("option_combos.txt")) {
            if (r.text("code").equals(code)) {
                return r;
            }
        }
        throw new OptionLedger.LedgerException("组合策略不存在");
    }

    /** The strategies (or the one asked for), in the layout of the client's strategy list. */
    private static RecordSet strategies(String code) {
        Records rows = new Records();
        for (int market = 1; market <= 2; market++) {
            for (DataFile.Row r : DataFile.read("option_combos.txt")) {
                if (!code.isEmpty() && !code.equals(r.text("code"))) {
                    continue;
                }
                rows.row().set(22, market).set(24, Records.unicode(market == 1 ? "上海" : "深圳"))
                        .set(1767, r.text("code")).set(397, Records.unicode(r.text("name")))
                        .set(1737, "S").set(1738, Records.unicode("相同")).set(1739, "S").set(1740, Records.unicode("相同"))
                        .set(1741, "S").set(1742, Records.unicode("相同")).set(1743, r.integer("legs"))
                        .set(1746, r.text("near"));
                for (int leg = 1; leg <= 2; leg++) {
                    String dir = r.text("dir" + leg);
                    String type = r.text("type" + leg);
                    rows.set(leg == 1 ? 1770 : 1700, dir)
                            .set(leg == 1 ? 1731 : 1736, Records.unicode(dir.isEmpty() ? "" : dir.equals("0") ? "权利方" : "义务方"))
                            .set(leg == 1 ? 1727 : 1732, type)
                            .set(leg == 1 ? 1728 : 1733, Records.unicode(type.isEmpty() ? "" : type.equals("C") ? "认购" : "认沽"))
                            .set(leg == 1 ? 1744 : 1745, dir.isEmpty() ? 0 : r.integer("right" + leg))
                            .set(leg == 1 ? 1730 : 1735, dir.isEmpty() ? 0 : 1);
                }
            }
        }
        return rows.build();
    }

    /** The position of a leg: side "0" the long, "1" the short position of the contract. */
    private static OptionLedger.Position leg(OptionLedger.Account a, String code, String side)
            throws OptionLedger.LedgerException {
        OptionLedger.Position p = a.position(code.trim(), "0".equals(side.trim()) ? OptionLedger.LONG : OptionLedger.SHORT);
        if (p == null || p.quantity == 0) {
            throw new OptionLedger.LedgerException("没有合约" + code.trim() + "的对应持仓");
        }
        return p;
    }

    /** Margin that one unit of a combination frees from its short legs, checking the legs' fit. */
    private static double freedMargin(DataFile.Row strategy, OptionLedger.Position one, OptionLedger.Position two)
            throws OptionLedger.LedgerException {
        Instruments.Instrument i = Instruments.get(one.code);
        Instruments.Instrument j = Instruments.get(two.code);
        String[] types = {i.type == 3 ? "C" : "P", j.type == 3 ? "C" : "P"};
        double k1 = i.row.decimal("strike");
        double k2 = j.row.decimal("strike");
        int r1 = strategy.integer("right1");
        int r2 = strategy.integer("right2");
        if (!types[0].equals(strategy.text("type1")) || !types[1].equals(strategy.text("type2"))
                || !i.row.text("underlying").equals(j.row.text("underlying"))
                || !i.row.text("expiry").equals(j.row.text("expiry"))
                || (r1 == r2 ? k1 != k2 : (r1 == 1) != (k1 > k2))) {
            throw new OptionLedger.LedgerException("持仓不符合" + strategy.text("name") + "策略");
        }
        double held = (one.side == OptionLedger.SHORT ? one.margin / one.quantity : 0)
                + (two.side == OptionLedger.SHORT ? two.margin / two.quantity : 0);
        double kept;
        if (one.side == OptionLedger.SHORT && two.side == OptionLedger.SHORT) {
            // a short straddle or strangle keeps the larger margin and the other leg's premium
            boolean firstLarger = one.margin / one.quantity >= two.margin / two.quantity;
            OptionLedger.Position other = firstLarger ? two : one;
            kept = Math.max(one.margin / one.quantity, two.margin / two.quantity)
                    + Instruments.get(other.code).last() * OptionLedger.multiplier(other.code);
        } else {
            // a spread keeps what it can lose at expiry: the strike gap when the short strike is the better one
            OptionLedger.Position shortLeg = one.side == OptionLedger.SHORT ? one : two;
            OptionLedger.Position longLeg = shortLeg == one ? two : one;
            double gap = Instruments.get(longLeg.code).row.decimal("strike") - Instruments.get(shortLeg.code).row.decimal("strike");
            kept = Math.max(0, "C".equals(types[0]) ? gap : -gap) * OptionLedger.multiplier(shortLeg.code);
        }
        return Math.max(0, held - kept);
    }

    /** Most units that can be made of the legs ([16,112] type 45) or split of a combination (46). */
    private static RecordSet comboMost(OptionLedger.Account a, RecordSet params) throws OptionLedger.LedgerException {
        if (integer(params, 219) == 46) {
            Object[] c = madeCombo(a, params.getString(1768).trim());
            return new Records().row().set(825, String.valueOf(c[6])).build();
        }
        OptionLedger.Position one = leg(a, params.getString(1769), params.getString(1770));
        OptionLedger.Position two = leg(a, params.getString(1771), params.getString(1700));
        freedMargin(strategy(params.getString(1767).trim()), one, two);
        return new Records().row().set(825, String.valueOf(Math.min(one.available(), two.available()))).build();
    }

    private static Object[] madeCombo(OptionLedger.Account a, String id) throws OptionLedger.LedgerException {
        Object[] c = extra(a).combos.get(id);
        if (c == null) {
            throw new OptionLedger.LedgerException("组合编号不存在");
        }
        return c;
    }

    /** Makes (type 45) or splits (46) a combination; the freed margin goes back to the funds. */
    private static RecordSet combo(OptionLedger.Account a, RecordSet params) throws OptionLedger.LedgerException {
        int quantity = integer(params, 360);
        boolean make = integer(params, 219) != 46;
        Object[] c;
        if (make) {
            DataFile.Row strategy = strategy(params.getString(1767).trim());
            OptionLedger.Position one = leg(a, params.getString(1769), params.getString(1770));
            OptionLedger.Position two = leg(a, params.getString(1771), params.getString(1700));
            double freed = freedMargin(strategy, one, two);
            if (quantity <= 0 || quantity > Math.min(one.available(), two.available())) {
                throw new OptionLedger.LedgerException("可组合数量不足，可组合" + Math.min(one.available(), two.available()) + "张");
            }
            // the freed margin is shared by the short legs in proportion to what each holds
            double held1 = one.side == OptionLedger.SHORT ? one.margin / one.quantity : 0;
            double held2 = two.side == OptionLedger.SHORT ? two.margin / two.quantity : 0;
            double[] shares = {freed * held1 / (held1 + held2), freed * held2 / (held1 + held2)};
            c = new Object[] {"ZH" + nextSerial(), strategy.text("code"), strategy.text("name"), one, two, shares, quantity};
            extra(a).combos.put((String) c[0], c);
        } else {
            c = madeCombo(a, params.getString(1768).trim());
            if (quantity <= 0 || quantity > (Integer) c[6]) {
                throw new OptionLedger.LedgerException("可拆分数量不足，可拆分" + c[6] + "张");
            }
            c[6] = (Integer) c[6] - quantity;
            if ((Integer) c[6] == 0) {
                extra(a).combos.remove(c[0]);
            }
        }
        int units = make ? quantity : -quantity;
        double freed = 0;
        for (int n = 3; n <= 4; n++) {
            OptionLedger.Position p = (OptionLedger.Position) c[n];
            double share = ((double[]) c[5])[n - 3] * units;
            p.frozen += units;
            p.margin -= share;
            freed += share;
        }
        a.available += freed;
        a.frozen -= freed;
        return new Records().row().set(193, nextSerial()).set(1768, (String) c[0]).set(1755, money(freed)).build();
    }

    /** A contract's underlying and the margin of one short contract. */
    private static RecordSet contract(String code) throws OptionLedger.LedgerException {
        Instruments.Instrument i = Instruments.get(code);
        if (i == null || !i.isOption()) {
            throw new OptionLedger.LedgerException("合约代码不存在");
        }
        Instruments.Instrument u = Instruments.get(i.row.text("underlying"));
        return new Records().row().set(736, code).set(737, Records.unicode(i.name)).set(183, u.code)
                .set(184, Records.unicode(u.name)).set(1714, money(OptionLedger.margin(i))).build();
    }

    private static RecordSet combos(OptionLedger.Account a, String code) {
        Records rows = new Records();
        for (Object[] c : extra(a).combos.values()) {
            if (!code.isEmpty() && !code.equals(c[1])) {
                continue;
            }
            OptionLedger.Position one = (OptionLedger.Position) c[3];
            OptionLedger.Position two = (OptionLedger.Position) c[4];
            rows.row().set(1768, (String) c[0]).set(1767, (String) c[1]).set(397, Records.unicode((String) c[2]))
                    .set(212, (Integer) c[6]).set(22, one.market).set(190, one.holder)
                    .set(1769, one.code).set(1770, one.side == OptionLedger.LONG ? "0" : "1")
                    .set(1727, Instruments.get(one.code).type == 3 ? "C" : "P")
                    .set(1771, two.code).set(1700, two.side == OptionLedger.LONG ? "0" : "1")
                    .set(1732, Instruments.get(two.code).type == 3 ? "C" : "P")
                    .set(1755, money((((double[]) c[5])[0] + ((double[]) c[5])[1]) * (Integer) c[6]));
        }
        return rows.build();
    }

    // ---- automatic exercise ----

    private static final String[] STRATEGIES = {"", "实值行权", "全部行权"};

    /** Switch 1 sets (or changes) a contract's automatic exercise, 0 removes it. */
    private static RecordSet autoExercise(OptionLedger.Account a, RecordSet params) throws OptionLedger.LedgerException {
        String code = params.getString(20).trim();
        Instruments.Instrument i = Instruments.get(code);
        if (i == null || !i.isOption()) {
            throw new OptionLedger.LedgerException("合约代码不存在");
        }
        Map<String, Map<Integer, Object>> settings = extra(a).autoExercise;
        if (integer(params, 24) == 0) {
            if (settings.remove(code) == null) {
                throw new OptionLedger.LedgerException("该合约没有自动行权设置");
            }
            return new Records().row().set(19, Records.unicode("自动行权已取消")).build();
        }
        int strategy = integer(params, 22);
        if (strategy < 1 || strategy >= STRATEGIES.length) {
            throw new OptionLedger.LedgerException("策略类别错误");
        }
        int market = OptionLedger.tradeMarket(i);
        OptionLedger.Position p = a.position(code, OptionLedger.LONG);
        int quantity = params.getString(25).trim().isEmpty() ? (p == null ? 0 : p.quantity) : integer(params, 25);
        Map<Integer, Object> setting = new java.util.LinkedHashMap<>();
        Object side = Records.unicode(i.type == 3 ? "认购" : "认沽");
        Object[] fields = {737, Records.unicode(i.name), 736, code, 190, a.holder(market), 22, market,
            183, i.row.text("underlying"), 299, i.type == 3 ? 0 : 1, 300, side, 1796, strategy,
            1797, Records.unicode(STRATEGIES[strategy]), 1798, params.getString(23).trim(),
            1802, integer(params, 30), 360, quantity, 1704, i.type == 3 ? "C" : "P", 1705, side};
        for (int f = 0; f < fields.length; f += 2) {
            setting.put((Integer) fields[f], fields[f + 1]);
        }
        settings.put(code, setting);
        return new Records().row().set(19, Records.unicode("自动行权设置成功")).build();
    }

    private static RecordSet autoExercises(OptionLedger.Account a) {
        Records rows = new Records();
        for (Map<Integer, Object> setting : extra(a).autoExercise.values()) {
            rows.row();
            setting.forEach(rows::set);
        }
        return rows.build();
    }

    /** Automatic exercise permission per market: 1 opened, 0 not yet (the agreement is shown). */
    private static RecordSet permissions(OptionLedger.Account a) {
        Records rows = new Records();
        for (OptionLedger.Holder h : a.holders) {
            rows.row().set(7, h.market).set(5, h.holder).set(26, "1".equals(a.extra.get("permission." + h.market)) ? 1 : 0);
        }
        return rows.build();
    }

    private static RecordSet openPermission(OptionLedger.Account a, RecordSet params) throws OptionLedger.LedgerException {
        int market = integer(params, 7);
        if (a.holder(market).isEmpty()) {
            throw new OptionLedger.LedgerException("该市场没有股东账号");
        }
        a.extra.put("permission." + market, "1");
        return new Records().row().set(19, Records.unicode("开通成功")).set(7, market).build();
    }

    // ---- covered lock and unlock ----

    private static int locked(OptionLedger.Account a, String code) {
        Integer n = extra(a).locked.get(code);
        return n == null ? 0 : n;
    }

    /** Underlying holdings: the lockable ones, or (unlock) those with units locked. */
    private static RecordSet lockable(OptionLedger.Account a, boolean lockedOnly) {
        Records rows = new Records();
        for (OptionLedger.Position p : a.positions) {
            if (p.side != OptionLedger.STOCK || lockedOnly && locked(a, p.code) == 0) {
                continue;
            }
            rows.row().set(183, p.code).set(184, Records.unicode(p.name)).set(22, p.market).set(5, p.holder)
                    .set(1756, locked(a, p.code)).set(212, p.available());
        }
        return rows.build();
    }

    private static OptionLedger.Position underlying(OptionLedger.Account a, String code)
            throws OptionLedger.LedgerException {
        OptionLedger.Position p = a.position(code, OptionLedger.STOCK);
        if (p == null) {
            throw new OptionLedger.LedgerException("没有该证券的持仓");
        }
        return p;
    }

    private static RecordSet lockQuantity(OptionLedger.Account a, RecordSet params) throws OptionLedger.LedgerException {
        OptionLedger.Position p = underlying(a, params.getString(20).trim());
        int n = integer(params, 21) == 43 ? p.available() : locked(a, p.code);
        return new Records().row().set(22, n).set(20, p.code).build();
    }

    private static RecordSet lock(OptionLedger.Account a, RecordSet params) throws OptionLedger.LedgerException {
        OptionLedger.Position p = underlying(a, params.getString(20).trim());
        boolean lock = integer(params, 21) == 43;
        int quantity = integer(params, 23);
        int most = lock ? p.available() : locked(a, p.code);
        if (quantity <= 0 || quantity > most) {
            throw new OptionLedger.LedgerException((lock ? "可锁定数量不足，可锁定" : "可解锁数量不足，可解锁") + most);
        }
        int change = lock ? quantity : -quantity;
        p.frozen += change;
        extra(a).locked.put(p.code, locked(a, p.code) + change);
        return new Records().row().set(24, nextSerial()).set(20, p.code).build();
    }

    // ---- bank transfers ----

    private static OptionLedger.BankAccount bank(OptionLedger.Account a, RecordSet params)
            throws OptionLedger.LedgerException {
        String code = params.getString(20).trim();
        for (OptionLedger.BankAccount b : a.banks) {
            if (b.bankCode.equals(code)) {
                return b;
            }
        }
        throw new OptionLedger.LedgerException("银行信息错误");
    }

    /** The fund password: the trade password until changed on its own (password type 2). */
    static String fundPassword(OptionLedger.Account a) {
        String fund = a.extra.get("password.2");
        return fund != null ? fund : a.password;
    }

    /**
     * Banks of the account with their password flags: a balance query asks for the bank's query
     * password, bank-to-broker for the bank's fund password, broker-to-bank for the fund password.
     */
    private static RecordSet banks(OptionLedger.Account a) {
        Records rows = new Records();
        for (OptionLedger.BankAccount b : a.banks) {
            rows.row().set(20, b.bankCode).set(21, Records.unicode(b.bankName)).set(22, b.bankAccount)
                    .set(6, b.currency).set(15, Records.unicode("人民币"))
                    .set(23, 1).set(42, 0).set(24, 1).set(25, 0).set(26, 0).set(27, 2).set(29, a.banks.size());
        }
        return rows.build();
    }

    private static void checkBankPassword(OptionLedger.BankAccount b, RecordSet params)
            throws OptionLedger.LedgerException {
        if (!b.bankPassword.equals(params.getString(14).trim())) {
            throw new OptionLedger.LedgerException("银行密码错误");
        }
    }

    private static RecordSet bankBalance(OptionLedger.Account a, RecordSet params) throws OptionLedger.LedgerException {
        OptionLedger.BankAccount b = bank(a, params);
        checkBankPassword(b, params);
        return new Records().row().set(20, b.bankAccount).set(21, b.bankCode).set(24, Records.unicode(b.bankName))
                .set(27, money(b.balance)).build();
    }

    /** Direction 1 moves money from the bank to the account, 0 from the account to the bank. */
    private static RecordSet transfer(OptionLedger.Account a, RecordSet params) throws OptionLedger.LedgerException {
        OptionLedger.BankAccount b = bank(a, params);
        double amount = decimal(params, 33);
        boolean in = integer(params, 34) == 1;
        if (amount <= 0) {
            throw new OptionLedger.LedgerException("转账金额必须大于0");
        }
        if (in) {
            checkBankPassword(b, params);
            if (amount > b.balance) {
                throw new OptionLedger.LedgerException("银行余额不足");
            }
        } else {
            if (!fundPassword(a).equals(params.getString(13).trim())) {
                throw new OptionLedger.LedgerException("资金密码错误");
            }
            if (amount > a.available) {
                throw new OptionLedger.LedgerException("可取资金不足，可取" + money(a.available));
            }
        }
        double change = in ? amount : -amount;
        b.balance -= change;
        a.balance += change;
        a.available += change;
        String[] t = {nextSerial(), OptionLedger.today(), OptionLedger.now(), in ? "银行转证券" : "证券转银行",
                money(amount), "成功", money(a.balance), b.bankName};
        extra(a).transfers.add(t);
        return transferRow(new Records(), t).build();
    }

    private static Records transferRow(Records rows, String[] t) {
        return rows.row().set(20, t[0]).set(21, t[1]).set(23, t[2]).set(24, Records.unicode(t[3])).set(25, t[4])
                .set(26, Records.unicode(t[5])).set(27, t[6]).set(22, Records.unicode(t[7]));
    }

    private static RecordSet transfers(OptionLedger.Account a) {
        Records rows = new Records();
        for (String[] t : extra(a).transfers) {
            transferRow(rows, t);
        }
        return rows.build();
    }

    // ---- account services: signature, suitability, reserved information ----

    /** The [main, child] of the services that service() answers. */
    static final int[][] ACCOUNT_SERVICES = {{16, 24}, {1, 53}, {1, 36}, {1, 37}, {1, 39}, {1, 34}, {1, 6},
            {108, 153}, {108, 152}, {1, 60}};

    /** Answers one of ACCOUNT_SERVICES for an account whose state is kept in extra. */
    static RecordSet service(int main, int child, Map<String, String> extra, RecordSet p)
            throws OptionLedger.LedgerException {
        switch (main * 1000 + child) {
            case 16024: // the signature's state: 0 signed
                return new Records().row().set(1725, "1".equals(extra.get("signed")) ? 0 : 1).build();
            case 1053:
                return sign(extra);
            case 1036: // the risk questionnaire, its answers and title
                return riskQuestions(false);
            case 1037:
                return riskQuestions(true);
            case 1039:
                return new Records().row().set(693, Records.unicode("期权投资者风险承受能力评估问卷")).build();
            case 1034: // its result, then the result confirmed and stored
                return riskResult(extra, p, false);
            case 1006:
                return riskResult(extra, p, true);
            case 108153:
                return agency(extra);
            case 108152: // the token that a to-do item's page opens with
                return new Records().row().set(1865, nextSerial()).build();
            default: // [1,60] the reserved information (修改预留信息)
                String reserve = p.getString(614).trim();
                if (reserve.isEmpty()) {
                    throw new OptionLedger.LedgerException("预留信息不能为空");
                }
                extra.put("reserve", reserve);
                return new Records().row().set(614, Records.unicode(reserve)).build();
        }
    }

    private static RecordSet sign(Map<String, String> extra) throws OptionLedger.LedgerException {
        if ("1".equals(extra.get("signed"))) {
            throw new OptionLedger.LedgerException("电子签名约定书已签署");
        }
        extra.put("signed", "1");
        return new Records().row().set(1725, 0).set(20, OptionLedger.today()).build();
    }

    /**
     * The suitability to-do list (待办适当性) of [108,153]: the risk test is a must (category 0)
     * until a level is stored, then its result is to read (status 1); the signature is to do
     * (status 0) until signed. 1871 title, 1869 token, 1870 status, 1873 page, 1875 category,
     * 1882 text.
     */
    private static RecordSet agency(Map<String, String> extra) {
        Records rows = new Records();
        String level = extra.get("riskLevel");
        if (level == null) {
            rows.row().set(1871, Records.unicode("风险测评")).set(1869, "1").set(1870, 0).set(1875, 0)
                    .set(1873, "http://127.0.0.1:18007/explain/3").set(1882, Records.unicode("请完成风险承受能力测评"));
        } else {
            rows.row().set(1871, Records.unicode("风险测评结果")).set(1869, "1").set(1870, 1).set(1875, 1)
                    .set(1873, "").set(1882, Records.unicode("您的风险承受能力等级为" + level));
        }
        if (!"1".equals(extra.get("signed"))) {
            rows.row().set(1871, Records.unicode("电子签名约定书")).set(1869, "2").set(1870, 0).set(1875, 1)
                    .set(1873, "http://127.0.0.1:18007/explain/2").set(1882, Records.unicode("请签署电子签名约定书"));
        }
        return rows.build();
    }

    // ---- basic information ----

    /** The fields of the basic information that the account keeps in extra, by their name there. */
    static final Object[][] BASIC_INFO = {{154, "email"}, {152, "address"}, {153, "zip"}, {165, "education"},
            {164, "occupation"}, {1985, "duty"}, {1987, "investor"}, {1988, "beneficiary"}, {1991, "honesty"},
            {1986, "honesty_score"}, {1992, "honesty_code"}};

    /** The choices of the list fields: the current key first, then label,key for each. */
    private static final Map<Integer, String> CHOICES = Map.of(
            165, "博士,1|硕士,2|本科,3|大专,4|中专,5|高中,6|初中及以下,7",
            164, "党政机关工作人员,1|企事业单位职工,2|农民,3|个体工商户,4|学生,5|证券从业人员,6|无业,7|其他,8",
            1991, "无不良诚信记录,0|有不良诚信记录,1");

    /**
     * The client's basic information of an option or stock account, the rest of it kept in extra;
     * the sex and birth date come from the id card number.
     */
    static RecordSet basicInfo(String account, String name, String branch, String idCard, String phone, String holderSh,
            String holderSz, Map<String, String> extra) {
        Records row = new Records().row().set(148, account).set(23, Records.unicode(name))
                .set(160, Records.unicode("身份证")).set(161, idCard).set(156, phone).set(4, branch)
                .set(162, Records.unicode(idCard.length() == 18 ? (idCard.charAt(16) % 2 == 1 ? "男" : "女") : ""))
                .set(163, idCard.length() == 18 ? idCard.substring(6, 14) : "").set(190, holderSh).set(191, holderSz);
        for (Object[] f : BASIC_INFO) {
            String value = extra.getOrDefault((String) f[1], "");
            String choices = CHOICES.get((Integer) f[0]);
            row.set((Integer) f[0], Records.unicode(choices == null ? value : value + "|" + choices));
        }
        String level = extra.get("riskLevel");
        for (String levelName : LEVELS) {
            if (levelName.startsWith(level == null ? "-" : level)) {
                row.set(1856, level).set(1857, Records.unicode(levelName));
            }
        }
        return row.build();
    }

    /** Stores the basic information sent (but the phone, which the account keeps itself). */
    static RecordSet updateBasicInfo(Map<String, String> extra, RecordSet params) {
        for (Object[] f : BASIC_INFO) {
            extra.put((String) f[1], params.getString((Integer) f[0]).trim());
        }
        return new Records().row().set(559, Records.unicode("修改成功")).build();
    }

    /**
     * The investor confirmation (投资者确认书): 23 is 0 once signed (interaction value 6 of
     * [1,4]), else 1 with the text to sign in 29; 27 is the signing screen's source, 0 for a
     * signing without an SMS code.
     */
    private static RecordSet confirmation(OptionLedger.Account a) {
        return new Records().row().set(23, "6".equals(a.extra.get("mutual")) ? 0 : 1).set(27, "0")
                .set(29, Records.unicode("本人" + a.name + "（资金账户" + a.id
                        + "）已阅读并理解期权交易的风险，确认自愿参与期权交易并承担其风险。")).build();
    }

    // ---- purchase limit ----

    /** The most that can be applied for: ten times the assets, in whole ten thousands. */
    private static long maxQuota(OptionLedger.Account a) {
        return (long) ((a.balance + a.marketValue()) * 10 / 10000) * 10000;
    }

    private static RecordSet quota(OptionLedger.Account a, int market) throws OptionLedger.LedgerException {
        if (a.holder(market).isEmpty()) {
            throw new OptionLedger.LedgerException("该市场没有股东账号");
        }
        String granted = a.extra.get("quota." + market);
        return new Records().row().set(22, market).set(2123, String.valueOf(maxQuota(a)))
                .set(2124, granted == null ? "0" : granted).build();
    }

    private static RecordSet applyQuota(OptionLedger.Account a, RecordSet params) throws OptionLedger.LedgerException {
        int market = integer(params, 22);
        quota(a, market);
        long amount = (long) decimal(params, 2123);
        if (amount <= 0 || amount % 10000 != 0 || amount > maxQuota(a)) {
            throw new OptionLedger.LedgerException("申请额度须为1万的整数倍且不超过" + maxQuota(a));
        }
        a.extra.put("quota." + market, String.valueOf(amount));
        return new Records().row().set(193, nextSerial()).set(2124, String.valueOf(amount)).build();
    }

    // ---- suitability ----

    private static final String[] LEVELS = {"C1（保守型）", "C2（谨慎型）", "C3（稳健型）", "C4（积极型）", "C5（激进型）"};

    /** The questions, or (answers) one row per answer of each question. */
    private static RecordSet riskQuestions(boolean answers) {
        Records rows = new Records();
        for (DataFile.Row q : DataFile.read("option_risk_paper.txt")) {
            if (!answers) {
                rows.row().set(682, q.integer("no")).set(683, q.integer("type")).set(685, Records.unicode(q.text("question")));
                continue;
            }
            for (String answer : q.text("answers").split(";")) {
                rows.row().set(682, q.integer("no")).set(687, Records.unicode(answer));
            }
        }
        return rows.build();
    }

    /**
     * Scores the answers "no:choice;..." (field 563); the level is shown for confirmation and,
     * when confirmed, stored as the account's risk level.
     */
    private static RecordSet riskResult(Map<String, String> extra, RecordSet params, boolean store)
            throws OptionLedger.LedgerException {
        Map<String, String> chosen = new HashMap<>();
        for (String pair : params.getString(563).split(";")) {
            String[] kv = pair.split(":");
            if (kv.length == 2) {
                chosen.put(kv[0].trim(), kv[1].trim());
            }
        }
        List<DataFile.Row> paper = DataFile.read("option_risk_paper.txt");
        int score = 0;
        for (int n = 0; n < paper.size(); n++) {
            int count = paper.get(n).text("answers").split(";").length;
            int choice;
            try {
                choice = Integer.parseInt(chosen.getOrDefault(String.valueOf(n + 1), ""));
            } catch (NumberFormatException e) {
                choice = 0;
            }
            if (choice < 1 || choice > count) {
                throw new OptionLedger.LedgerException("第" + (n + 1) + "题没有作答");
            }
            score += choice;
        }
        int most = 0;
        for (DataFile.Row q : paper) {
            most += q.text("answers").split(";").length;
        }
        int level = Math.min(LEVELS.length - 1, (score - paper.size()) * LEVELS.length / Math.max(1, most - paper.size() + 1));
        if (!store) {
            return new Records().row().set(559, Records.unicode("您的风险承受能力等级为" + LEVELS[level] + "，请确认。"))
                    .set(1855, Records.unicode("5,确认|4,重新测评|")).set(2054, "").build();
        }
        extra.put("riskLevel", LEVELS[level].substring(0, 2));
        return new Records().row().set(559, Records.unicode("风险测评已完成，您的风险等级为" + LEVELS[level])).build();
    }

    // ---- password ----

    private static RecordSet changePassword(OptionLedger.Account a, RecordSet params) throws OptionLedger.LedgerException {
        int type = integer(params, 22);
        String old = params.getString(20).trim();
        String now = params.getString(21).trim();
        String current = type == 2 ? fundPassword(a) : type == 4 ? a.commPassword : a.password;
        if (!current.equals(old)) {
            throw new OptionLedger.LedgerException("原密码错误");
        }
        if (now.isEmpty()) {
            throw new OptionLedger.LedgerException("新密码不能为空");
        }
        if (type == 2) {
            a.extra.put("password.2", now);
        } else if (type == 4) {
            a.commPassword = now;
        } else {
            a.password = now;
        }
        return new Records().row().set(20, Records.unicode("修改成功")).build();
    }
}
