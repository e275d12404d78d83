package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in option trade server's trading ledger (not a broker's, which cannot be had here): the
 * option accounts of data/option_accounts.txt with their holder accounts, funds, bank accounts
 * (option_banks.txt), positions (option_positions.txt) and the orders and fills before today
 * (option_history.txt, dated relative to the start), kept in memory for the run. Each order gets
 * an entrust number; a limit order whose price meets the opposite best quote (Instruments' book)
 * fills at once at that quote, a market order fills at the best quote, any other rests until
 * cancelled. An open buy freezes its premium, a sell to open its margin, a close its position;
 * a fill or a cancel releases what the order froze. Callers synchronize on the ledger.
 */
public class OptionLedger {

    /** Side of a position: long (right), short (obligation), covered short, underlying stock. */
    public static final int LONG = 0;
    public static final int SHORT = 1;
    public static final int COVERED = 2;
    public static final int STOCK = 3;

    /** Order side (the client's mmlb) and open/close flag (kpcFlag). */
    public static final int BUY = 1;
    public static final int SELL = 2;
    public static final int OPEN = 1;
    public static final int CLOSE = 2;

    /** Order states, as the entrust lists show them. */
    public static final String RESTING = "已报";
    public static final String FILLED = "已成";
    public static final String CANCELLED = "已撤";

    /** A broker's check that fails; its text is what the app shows. */
    public static class LedgerException extends Exception {
        public LedgerException(String message) {
            super(message);
        }
    }

    public static class Holder {
        /** Trade market: 1 Shanghai, 2 Shenzhen. */
        public int market;
        public String holder;
        public boolean main;
    }

    public static class BankAccount {
        public String bankCode;
        public String bankName;
        public String bankAccount;
        public String bankPassword;
        /** Currency code: 0 RMB. */
        public int currency;
        public double balance;
    }

    public static class Position {
        public String code;
        public String name;
        /** Trade market: 1 Shanghai, 2 Shenzhen. */
        public int market;
        public String holder;
        /** LONG, SHORT, COVERED or STOCK. */
        public int side;
        public int quantity;
        /** Held for resting close orders (and, for STOCK, covered locks). */
        public int frozen;
        /** Average cost price per unit. */
        public double cost;
        /** Margin held for a short position. */
        public double margin;

        public int available() {
            return quantity - frozen;
        }
    }

    public static class Order {
        public String entrustNo;
        public String date;
        public String time;
        public String code;
        public String name;
        public int market;
        public String holder;
        public int side;
        public int openClose;
        public boolean covered;
        /** The client's jglb: 1-4 limit prices, 6 and above market types. */
        public int priceType;
        public double price;
        public int quantity;
        public int filled;
        public double fillPrice;
        public int cancelled;
        public String status;
        /** Funds and position quantity that the order holds until it fills or is cancelled. */
        public double frozenFunds;
        public int frozenQuantity;

        public boolean isMarket() {
            return priceType >= 6;
        }
    }

    public static class Fill {
        public String fillNo;
        public String entrustNo;
        public String date;
        public String time;
        public String code;
        public String name;
        public int market;
        public String holder;
        public int side;
        public int openClose;
        public double price;
        public int quantity;
        public double amount;
        public double fee;
    }

    public static class Account {
        public String id;
        public String password;
        /** The communication password (口令, password type 4 of a change). */
        public String commPassword;
        /** Token of the token (SDK) login. */
        public String token;
        public String name;
        public String branch;
        public String phone;
        public String idCard;
        public final List<Holder> holders = new ArrayList<>();
        public final List<BankAccount> banks = new ArrayList<>();
        /** Total cash, available cash and cash frozen by resting orders. */
        public double balance;
        public double available;
        public double frozen;
        public final List<Position> positions = new ArrayList<>();
        public final List<Order> orders = new ArrayList<>();
        public final List<Fill> fills = new ArrayList<>();
        /** Whatever else a service keeps for the account (risk level, agreements, ...). */
        public final Map<String, String> extra = new LinkedHashMap<>();

        public String holder(int market) {
            for (Holder h : holders) {
                if (h.market == market) {
                    return h.holder;
                }
            }
            return "";
        }

        public Position position(String code, int side) {
            for (Position p : positions) {
                if (p.code.equals(code) && p.side == side) {
                    return p;
                }
            }
            return null;
        }

        public Order order(String entrustNo) {
            for (Order o : orders) {
                if (o.entrustNo.equals(entrustNo == null ? "" : entrustNo.trim())) {
                    return o;
                }
            }
            return null;
        }

        /** Orders of one day (yyyyMMdd). */
        public List<Order> orders(String date) {
            List<Order> list = new ArrayList<>();
            for (Order o : orders) {
                if (o.date.equals(date)) {
                    list.add(o);
                }
            }
            return list;
        }

        /** Fills from one day to another, both included (yyyyMMdd). */
        public List<Fill> fills(String from, String to) {
            List<Fill> list = new ArrayList<>();
            for (Fill f : fills) {
                if (f.date.compareTo(from) >= 0 && f.date.compareTo(to) <= 0) {
                    list.add(f);
                }
            }
            return list;
        }

        /** Market value of the held options at the last price (short ones count negative). */
        public double marketValue() {
            double value = 0;
            for (Position p : positions) {
                if (p.side == STOCK) {
                    continue;
                }
                Instruments.Instrument i = Instruments.get(p.code);
                double last = i == null ? p.cost : i.last();
                double units = p.quantity * multiplier(p.code);
                value += p.side == LONG ? last * units : -last * units;
            }
            return round(value);
        }

        /** Margin held by the short positions. */
        public double margin() {
            double m = 0;
            for (Position p : positions) {
                m += p.margin;
            }
            return round(m);
        }
    }

    /** The accounts by account id. */
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** SMS codes sent and not yet used, by phone: what the phone's owner reads in the message. */
    public final Map<String, String> smsCodes = new LinkedHashMap<>();
    private final java.util.Random random = new java.util.Random();
    private int nextEntrust = 1001;
    private int nextFill = 5001;

    /** Sends a new six-digit SMS code to a phone; the code of an earlier message no longer holds. */
    public synchronized String sendSmsCode(String phone) throws LedgerException {
        if (!phone.matches("1\\d{10}")) {
            throw new LedgerException("手机号码格式错误");
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        return code;
    }

    /** Checks an SMS code, which is used up when right: 0 right, 2 none sent to the phone, 3 wrong. */
    public synchronized int checkSmsCode(String phone, String code) {
        String sent = smsCodes.get(phone);
        if (sent == null) {
            return 2;
        } else if (!sent.equals(code)) {
            return 3;
        }
        smsCodes.remove(phone);
        return 0;
    }

    public OptionLedger() {
        for (DataFile.Row r : DataFile.read("option_accounts.txt")) {
            Account a = new Account();
            a.id = r.text("account");
            a.password = r.text("password");
            a.commPassword = r.text("comm_password").isEmpty() ? a.password : r.text("comm_password");
            a.token = r.text("token");
            a.name = r.text("name");
            a.branch = r.text("branch");
            a.phone = r.text("phone");
            a.idCard = r.text("idcard");
            a.balance = r.decimal("funds");
            a.available = a.balance;
            for (Object[] f : OptionServices.BASIC_INFO) {
                a.extra.put((String) f[1], r.text((String) f[1]));
            }
            addHolder(a, 1, r.text("holder_sh"));
            addHolder(a, 2, r.text("holder_sz"));
            accounts.put(a.id, a);
        }
        for (DataFile.Row r : DataFile.read("option_banks.txt")) {
            BankAccount b = new BankAccount();
            b.bankCode = r.text("bank");
            b.bankName = r.text("bank_name");
            b.bankAccount = r.text("bank_account");
            b.bankPassword = r.text("bank_password");
            b.balance = r.decimal("balance");
            accounts.get(r.text("account")).banks.add(b);
        }
        for (DataFile.Row r : DataFile.read("option_positions.txt")) {
            Account a = accounts.get(r.text("account"));
            Position p = new Position();
            p.code = r.text("code");
            Instruments.Instrument i = Instruments.get(p.code);
            p.name = i.name;
            p.market = tradeMarket(i);
            p.holder = a.holder(p.market);
            p.side = r.integer("side");
            p.quantity = r.integer("quantity");
            p.cost = r.decimal("cost");
            if (p.side == SHORT) {
                p.margin = margin(i) * p.quantity;
                a.available -= p.margin;
                a.frozen += p.margin;
            }
            a.positions.add(p);
        }
        for (DataFile.Row r : DataFile.read("option_history.txt")) {
            Account a = accounts.get(r.text("account"));
            Instruments.Instrument i = Instruments.get(r.text("code"));
            Order o = new Order();
            o.entrustNo = r.text("entrust");
            o.date = daysAgo(r.integer("days_ago"));
            o.time = r.text("time");
            o.code = i.code;
            o.name = i.name;
            o.market = tradeMarket(i);
            o.holder = a.holder(o.market);
            o.side = r.integer("side");
            o.openClose = r.integer("open_close");
            o.priceType = 1;
            o.price = r.decimal("price");
            o.quantity = r.integer("quantity");
            o.filled = r.integer("filled");
            o.cancelled = o.quantity - o.filled;
            o.fillPrice = o.filled > 0 ? o.price : 0;
            o.status = o.filled == o.quantity ? FILLED : CANCELLED;
            a.orders.add(o);
            if (o.filled > 0) {
                addFill(a, o, o.price, o.filled, o.date, o.time);
            }
        }
    }

    private static void addHolder(Account a, int market, String holder) {
        if (!holder.isEmpty()) {
            Holder h = new Holder();
            h.market = market;
            h.holder = holder;
            h.main = true;
            a.holders.add(h);
        }
    }

    /** The account of a login: the id and password must match. */
    public Account login(String id, String password) throws LedgerException {
        Account a = accounts.get(id == null ? "" : id.trim());
        if (a == null) {
            throw new LedgerException("账号不存在");
        }
        if (!a.password.equals(password)) {
            throw new LedgerException("交易密码错误");
        }
        return a;
    }

    /** The account whose token this is, or null. */
    public Account byToken(String token) {
        for (Account a : accounts.values()) {
            if (!a.token.isEmpty() && a.token.equals(token)) {
                return a;
            }
        }
        return null;
    }

    public static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /** The date so many days before today (yyyyMMdd). */
    public static String daysAgo(int days) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    public static String now() {
        return new SimpleDateFormat("HH:mm:ss").format(new Date());
    }

    /** Trade market of an instrument: 1 Shanghai (quote markets 1, 18), 2 Shenzhen. */
    public static int tradeMarket(Instruments.Instrument i) {
        return i.market == 1 || i.market == 18 ? 1 : 2;
    }

    public static int multiplier(String code) {
        Instruments.Instrument i = Instruments.get(code);
        int m = i == null ? 1 : (int) i.row.number("multiplier");
        return m <= 0 ? 1 : m;
    }

    /**
     * Margin per contract of a short option: the premium plus the larger of 12% of the underlying
     * less the out-of-the-money amount and 7% of the underlying (the exchanges' formula).
     */
    public static double margin(Instruments.Instrument option) {
        Instruments.Instrument under = Instruments.get(option.row.text("underlying"));
        double s = under == null ? 0 : under.last();
        double k = option.row.decimal("strike");
        double outOfMoney = option.type == 3 ? Math.max(k - s, 0) : Math.max(s - k, 0);
        double base = option.type == 3 ? s : k;
        // This takes the option's and the underlying's last prices and never caps a put's margin.
        // The exchanges' formula instead uses the option's settlement price and the underlying's
        // closing price, and for a put it takes the lesser of this sum and the strike. So a deep
        // in-the-money put asks more margin here than it does there.
        double perUnit = option.last() + Math.max(0.12 * s - outOfMoney, 0.07 * base);
        return round(perUnit * multiplier(option.code));
    }

    /** Fee per contract. */
    public static double fee(int quantity) {
        return round(1.6 * quantity);
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** The price that an order would fill at now, or NaN when it would rest. */
    public static double matchPrice(Instruments.Instrument i, int side, int priceType, double price) {
        double best = side == BUY ? i.ask(1) : i.bid(1);
        if (priceType >= 6) {
            return best;
        }
        boolean meets = side == BUY ? price >= best - 1e-9 : price <= best + 1e-9;
        return meets ? best : Double.NaN;
    }

    /** Largest quantity the account can order at this price. */
    public synchronized int maxQuantity(Account a, String code, int side, int openClose, boolean covered,
            int priceType, double price) throws LedgerException {
        Instruments.Instrument i = option(code);
        if (openClose == CLOSE) {
            Position p = a.position(code, closedSide(side, covered));
            return p == null ? 0 : p.available();
        }
        if (side == SELL && covered) {
            Position stock = a.position(i.row.text("underlying"), STOCK);
            return stock == null ? 0 : stock.available() / multiplier(code);
        }
        double perContract = side == BUY
                ? orderPrice(i, side, priceType, price) * multiplier(code) + fee(1)
                : margin(i) + fee(1);
        return perContract <= 0 ? 0 : (int) Math.floor(a.available / perContract + 1e-9);
    }

    /** The side of the position that an order closes. */
    public static int closedSide(int side, boolean covered) {
        return side == SELL ? LONG : covered ? COVERED : SHORT;
    }

    private static Instruments.Instrument option(String code) throws LedgerException {
        Instruments.Instrument i = Instruments.get(code);
        if (i == null || !i.isOption()) {
            throw new LedgerException("合约代码不存在");
        }
        return i;
    }

    private static double orderPrice(Instruments.Instrument i, int side, int priceType, double price) {
        return priceType >= 6 || price <= 0 ? (side == BUY ? i.ask(1) : i.bid(1)) : price;
    }

    /** Places an order: checks funds or position, freezes them, and fills it when it matches. */
    public synchronized Order place(Account a, String code, int side, int openClose, boolean covered,
            int priceType, double price, int quantity) throws LedgerException {
        Instruments.Instrument i = option(code);
        if (quantity <= 0) {
            throw new LedgerException("委托数量错误");
        }
        if (priceType < 6 && price <= 0) {
            throw new LedgerException("委托价格错误");
        }
        Order o = new Order();
        o.code = code;
        o.name = i.name;
        o.market = tradeMarket(i);
        o.holder = a.holder(o.market);
        o.side = side;
        o.openClose = openClose;
        o.covered = covered;
        o.priceType = priceType;
        o.price = priceType >= 6 ? 0 : price;
        o.quantity = quantity;
        if (openClose == CLOSE) {
            Position p = a.position(code, closedSide(side, covered));
            if (p == null || p.available() < quantity) {
                throw new LedgerException("可平仓数量不足");
            }
            p.frozen += quantity;
            o.frozenQuantity = quantity;
            if (side == BUY) {
                o.frozenFunds = freeze(a, orderPrice(i, side, priceType, price) * multiplier(code) * quantity
                        + fee(quantity));
            }
        } else if (side == SELL && covered) {
            Position stock = a.position(i.row.text("underlying"), STOCK);
            int units = quantity * multiplier(code);
            if (stock == null || stock.available() < units) {
                throw new LedgerException("可用备兑证券不足");
            }
            stock.frozen += units;
            o.frozenQuantity = units;
        } else if (side == BUY) {
            o.frozenFunds = freeze(a, orderPrice(i, side, priceType, price) * multiplier(code) * quantity
                    + fee(quantity));
        } else {
            o.frozenFunds = freeze(a, margin(i) * quantity + fee(quantity));
        }
        o.entrustNo = String.valueOf(nextEntrust++);
        o.date = today();
        o.time = now();
        o.status = RESTING;
        a.orders.add(o);
        double at = matchPrice(i, side, priceType, o.price);
        if (!Double.isNaN(at)) {
            fill(a, o, at);
        }
        return o;
    }

    private static double freeze(Account a, double amount) throws LedgerException {
        amount = round(amount);
        if (amount > a.available + 1e-9) {
            throw new LedgerException("可用资金不足");
        }
        a.available = round(a.available - amount);
        a.frozen = round(a.frozen + amount);
        return amount;
    }

    private static void release(Account a, Order o) {
        a.available = round(a.available + o.frozenFunds);
        a.frozen = round(a.frozen - o.frozenFunds);
        o.frozenFunds = 0;
        if (o.frozenQuantity > 0) {
            Position p = o.openClose == CLOSE ? a.position(o.code, closedSide(o.side, o.covered))
                    : a.position(Instruments.get(o.code).row.text("underlying"), STOCK);
            if (p != null) {
                p.frozen -= o.frozenQuantity;
            }
            o.frozenQuantity = 0;
        }
    }

    /** Fills the rest of an order at a price: positions, funds and margin follow. */
    public synchronized void fill(Account a, Order o, double price) {
        int qty = o.quantity - o.filled - o.cancelled;
        Instruments.Instrument i = Instruments.get(o.code);
        int units = qty * multiplier(o.code);
        double premium = round(price * units);
        double fee = fee(qty);
        release(a, o);
        if (o.openClose == OPEN) {
            int side = o.side == BUY ? LONG : o.covered ? COVERED : SHORT;
            Position p = a.position(o.code, side);
            if (p == null) {
                p = new Position();
                p.code = o.code;
                p.name = o.name;
                p.market = o.market;
                p.holder = o.holder;
                p.side = side;
                a.positions.add(p);
            }
            p.cost = (p.cost * p.quantity + price * qty) / (p.quantity + qty);
            p.quantity += qty;
            if (o.side == BUY) {
                a.available -= premium + fee;
                a.balance -= premium + fee;
            } else {
                a.available += premium - fee;
                a.balance += premium - fee;
                if (side == SHORT) {
                    double m = margin(i) * qty;
                    p.margin += m;
                    a.available -= m;
                    a.frozen += m;
                } else {
                    Position stock = a.position(i.row.text("underlying"), STOCK);
                    stock.frozen += units;
                }
            }
        } else {
            Position p = a.position(o.code, closedSide(o.side, o.covered));
            if (o.side == SELL) {
                a.available += premium - fee;
                a.balance += premium - fee;
            } else {
                a.available -= premium + fee;
                a.balance -= premium + fee;
                if (p.side == SHORT) {
                    double m = round(p.margin * qty / p.quantity);
                    p.margin -= m;
                    a.available += m;
                    a.frozen -= m;
                } else {
                    Position stock = a.position(i.row.text("underlying"), STOCK);
                    stock.frozen -= units;
                }
            }
            p.quantity -= qty;
            if (p.quantity == 0) {
                a.positions.remove(p);
            }
        }
        a.available = round(a.available);
        a.balance = round(a.balance);
        a.frozen = round(a.frozen);
        o.filled += qty;
        o.fillPrice = price;
        o.status = FILLED;
        addFill(a, o, price, qty, today(), now()).fee = fee;
    }

    private Fill addFill(Account a, Order o, double price, int qty, String date, String time) {
        Fill f = new Fill();
        f.fillNo = String.valueOf(nextFill++);
        f.entrustNo = o.entrustNo;
        f.date = date;
        f.time = time;
        f.code = o.code;
        f.name = o.name;
        f.market = o.market;
        f.holder = o.holder;
        f.side = o.side;
        f.openClose = o.openClose;
        f.price = price;
        f.quantity = qty;
        f.amount = round(price * qty * multiplier(o.code));
        f.fee = fee(qty);
        a.fills.add(f);
        return f;
    }

    /** Cancels a resting order and releases what it froze. */
    public synchronized Order cancel(Account a, String entrustNo) throws LedgerException {
        Order o = a.order(entrustNo);
        if (o == null) {
            throw new LedgerException("委托不存在");
        }
        if (!RESTING.equals(o.status)) {
            throw new LedgerException(FILLED.equals(o.status) ? "委托已成交，不能撤单" : "委托已撤销，不能撤单");
        }
        release(a, o);
        o.cancelled = o.quantity - o.filled;
        o.status = CANCELLED;
        return o;
    }
}
