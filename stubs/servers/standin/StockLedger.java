package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in stock trade server's ledger, in memory for the run and
 * starting from data/stock_*.txt: funds available and frozen, holdings, the day's orders with
 * their entrust numbers, fills, cancels, bank transfers and the fills before today. Amounts and
 * prices are kept in fen (0.01 yuan). A limit order whose price meets the opposite best quote
 * (Instruments' book) fills at once at that quote, a market order (price 0) at the best quote;
 * any other rests until cancelled, its cash (buy) or shares (sell) frozen.
 */
public class StockLedger {

    /** A check the broker makes failed; the text is what the app shows. */
    public static class Rejected extends Exception {
        Rejected(String text) {
            super(text);
        }
    }

    public static class Account {
        public final String id;
        public String password;
        /** The fund password once changed on its own; until then it is the trade password. */
        public String fundPassword;
        /** The 口令 (password type 4 of a change), starting as the trade password. */
        public String commPassword;
        public final String name;
        public final String branch;
        /** Holder account by market (1 Shanghai, 2 Shenzhen). */
        public final Map<Integer, String> holders = new LinkedHashMap<>();
        public long cash;
        public long frozen;
        public final Map<String, Holding> holdings = new LinkedHashMap<>();
        public final List<Order> orders = new ArrayList<>();
        public final List<Bank> banks = new ArrayList<>();
        public final List<Transfer> transfers = new ArrayList<>();
        public final List<Order> history = new ArrayList<>();

        Account(DataFile.Row row) {
            id = row.text("account");
            password = row.text("password");
            commPassword = password;
            name = row.text("name");
            branch = row.text("branch");
            cash = Math.round(row.decimal("cash") * 100);
        }

        public String fundPassword() {
            return fundPassword != null ? fundPassword : password;
        }

        /** Cash free to use. */
        public long available() {
            return cash - frozen;
        }
    }

    public static class Holding {
        public final String code;
        public long shares;
        /** Shares bought today, which cannot be sold today. */
        public long boughtToday;
        /** Shares held back by resting sell orders. */
        public long frozen;
        /** Total cost in fen. */
        public long cost;

        Holding(String code) {
            this.code = code;
        }

        public long sellable() {
            return shares - boughtToday - frozen;
        }
    }

    public static class Order {
        public int no;
        public String date;
        public String time;
        public String code;
        public int market;
        /** 0 buy, 1 sell. */
        public int side;
        /** Price in fen asked; 0 for a market order. */
        public long price;
        public long shares;
        public long filled;
        /** Fill price in fen. */
        public long fillPrice;
        public boolean cancelled;
        /** Cash (buy) frozen in fen. */
        public long frozenCash;

        public String status() {
            return cancelled ? "已撤" : filled == shares ? "已成" : "已报";
        }

        public boolean resting() {
            return !cancelled && filled < shares;
        }
    }

    public static class Bank {
        public String code;
        public String name;
        public String account;
        public String password;
        public long balance;
    }

    public static class Transfer {
        public int no;
        public String date;
        public String time;
        public String bank;
        /** 1 bank to securities, 0 securities to bank. */
        public int direction;
        public long amount;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private int nextNo = 10001;

    public StockLedger() {
        for (DataFile.Row row : DataFile.read("stock_accounts.txt")) {
            Account a = new Account(row);
            accounts.put(a.id, a);
        }
        for (DataFile.Row row : DataFile.read("stock_holders.txt")) {
            accounts.get(row.text("account")).holders.put(row.integer("market"), row.text("holder"));
        }
        for (DataFile.Row row : DataFile.read("stock_holdings.txt")) {
            Holding h = new Holding(row.text("code"));
            h.shares = row.number("shares");
            h.cost = Math.round(row.decimal("cost") * 100) * h.shares;
            accounts.get(row.text("account")).holdings.put(h.code, h);
        }
        for (DataFile.Row row : DataFile.read("stock_banks.txt")) {
            Bank b = new Bank();
            b.code = row.text("bank");
            b.name = row.text("bank_name");
            b.account = row.text("bank_account");
            b.password = row.text("bank_password");
            b.balance = Math.round(row.decimal("balance") * 100);
            accounts.get(row.text("account")).banks.add(b);
        }
        for (DataFile.Row row : Instruments.read("stock_history.txt")) {
            Order o = new Order();
            o.no = row.integer("entrust");
            o.date = row.text("date");
            o.time = row.text("time");
            o.code = row.text("code");
            o.market = Instruments.get(o.code).market;
            o.side = row.integer("side");
            o.price = Math.round(row.decimal("price") * 100);
            o.fillPrice = o.price;
            o.shares = row.number("shares");
            o.filled = o.shares;
            accounts.get(row.text("account")).history.add(o);
        }
    }

    public synchronized Account account(String id) {
        return accounts.get(id);
    }

    static long fen(double yuan) {
        return Math.round(yuan * 100);
    }

    static String yuan(long fen) {
        return String.format(java.util.Locale.ROOT, "%.2f", fen / 100.0);
    }

    /** Best price a new order meets: the best ask for a buy, the best bid for a sell. */
    static long best(Instruments.Instrument i, int side) {
        return fen(side == 0 ? i.ask(1) : i.bid(1));
    }

    /** Shares a buy at this price (0: the best ask) can pay for, in lots of 100, or a sell can sell. */
    public synchronized long maxShares(Account a, String code, int side, long price) throws Rejected {
        Instruments.Instrument i = instrument(code);
        if (side == 1) {
            Holding h = a.holdings.get(i.code);
            return h == null ? 0 : h.sellable();
        }
        long p = price > 0 ? price : best(i, 0);
        return a.available() / p / 100 * 100;
    }

    private Instruments.Instrument instrument(String code) throws Rejected {
        Instruments.Instrument i = Instruments.get(code);
        if (i == null || i.isOption()) {
            throw new Rejected("证券代码不存在");
        }
        return i;
    }

    /** Places an order; it fills at once when its price meets the book, else rests. */
    public synchronized Order place(Account a, String code, int side, long price, long shares, String date,
            String time) throws Rejected {
        Instruments.Instrument i = instrument(code);
        if (shares <= 0) {
            throw new Rejected("委托数量错误");
        }
        long quote = best(i, side);
        boolean fills = price == 0 || (side == 0 ? price >= quote : price <= quote);
        Holding h = a.holdings.get(i.code);
        if (side == 0 && (fills ? quote : price) * shares > a.available()) {
            throw new Rejected("可用资金不足");
        }
        if (side == 1 && (h == null || h.sellable() < shares)) {
            throw new Rejected("可卖股份不足");
        }
        Order o = new Order();
        o.no = nextNo++;
        o.date = date;
        o.time = time;
        o.code = i.code;
        o.market = i.market;
        o.side = side;
        o.price = price;
        o.shares = shares;
        a.orders.add(o);
        if (fills) {
            fill(a, o, quote);
        } else if (side == 0) {
            o.frozenCash = price * shares;
            a.frozen += o.frozenCash;
        } else {
            h.frozen += shares;
        }
        return o;
    }

    private void fill(Account a, Order o, long at) {
        long amount = at * o.shares;
        Holding h = a.holdings.computeIfAbsent(o.code, Holding::new);
        if (o.side == 0) {
            a.cash -= amount;
            h.shares += o.shares;
            h.boughtToday += o.shares;
            h.cost += amount;
        } else {
            a.cash += amount;
            h.cost -= h.cost * o.shares / h.shares;
            h.shares -= o.shares;
        }
        o.filled = o.shares;
        o.fillPrice = at;
    }

    /** Cancels a resting order and releases what it froze. */
    public synchronized Order cancel(Account a, int no) throws Rejected {
        for (Order o : a.orders) {
            if (o.no == no) {
                if (!o.resting()) {
                    throw new Rejected(o.cancelled ? "该委托已撤单" : "该委托已成交，不能撤单");
                }
                o.cancelled = true;
                if (o.side == 0) {
                    a.frozen -= o.frozenCash;
                    o.frozenCash = 0;
                } else {
                    a.holdings.get(o.code).frozen -= o.shares;
                }
                return o;
            }
        }
        throw new Rejected("委托编号不存在");
    }

    public synchronized long marketValue(Account a) {
        long value = 0;
        for (Holding h : a.holdings.values()) {
            value += fen(Instruments.get(h.code).last()) * h.shares;
        }
        return value;
    }

    public synchronized long cost(Account a) {
        long cost = 0;
        for (Holding h : a.holdings.values()) {
            cost += h.cost;
        }
        return cost;
    }

    /**
     * Moves money between the bank and the account: direction 1 bank to securities (the bank
     * password checked), 0 back (the fund password checked).
     */
    public synchronized Transfer transfer(Account a, String bankCode, String bankPassword, String fundPassword,
            int direction, long amount, String date, String time) throws Rejected {
        Bank b = bank(a, bankCode);
        if (direction == 1 && !b.password.equals(bankPassword)) {
            throw new Rejected("银行密码错误");
        }
        if (direction == 0 && !a.fundPassword().equals(fundPassword)) {
            throw new Rejected("资金密码错误");
        }
        if (amount <= 0) {
            throw new Rejected("转账金额错误");
        }
        if (direction == 1 ? b.balance < amount : a.available() < amount) {
            throw new Rejected(direction == 1 ? "银行余额不足" : "可取资金不足");
        }
        b.balance += direction == 1 ? -amount : amount;
        a.cash += direction == 1 ? amount : -amount;
        Transfer t = new Transfer();
        t.no = nextNo++;
        t.date = date;
        t.time = time;
        t.bank = b.code;
        t.direction = direction;
        t.amount = amount;
        a.transfers.add(t);
        return t;
    }

    /** Changes the fund password (type 2), the 口令 (type 4) or else the trade password, the current one checked first. */
    public synchronized void changePassword(Account a, int type, String old, String now) throws Rejected {
        if (!(type == 2 ? a.fundPassword() : type == 4 ? a.commPassword : a.password).equals(old)) {
            throw new Rejected("原密码错误");
        }
        if (now.isEmpty()) {
            throw new Rejected("新密码不能为空");
        }
        if (type == 2) {
            a.fundPassword = now;
        } else if (type == 4) {
            a.commPassword = now;
        } else {
            a.password = now;
        }
    }

    public synchronized Bank bank(Account a, String code) throws Rejected {
        for (Bank b : a.banks) {
            if (b.code.equals(code)) {
                return b;
            }
        }
        throw new Rejected("银行不存在");
    }
}
