package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in stock trade server's ledger (servers.md "Trading ledger"), in memory for the run and
 * starting from data/stock_*.txt: funds available and frozen, holdings, the day's orders with
 * their entrust numbers, fills, cancels, bank transfers and the fills before today. Amounts are
 * kept in fen (0.01 yuan), prices in li (0.001 yuan).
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
        public final String password;
        public final String name;
        public final String branch;
        public final String tradeDate;
        /** Holder account by trade market (0 Shanghai A, 1 Shenzhen A). */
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
            name = row.text("name");
            branch = row.text("branch");
            tradeDate = row.text("trade_date");
            cash = Math.round(row.decimal("cash") * 100);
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
        /** Price in li asked; 0 for a market order. */
        public long price;
        public long shares;
        public long filled;
        /** Fill price in li. */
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
        /** 1 bank to securities, 2 securities to bank. */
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
        for (DataFile.Row row : DataFile.read("stock_history.txt")) {
            Order o = new Order();
            o.no = row.integer("entrust");
            o.date = row.text("date");
            o.time = row.text("time");
            o.code = row.text("code");
            o.market = Instruments.get(o.code).market - 1;
            o.side = row.integer("side");
            o.price = Math.round(row.decimal("price") * 1000);
            o.fillPrice = o.price;
            o.shares = row.number("shares");
            o.filled = o.shares;
            accounts.get(row.text("account")).history.add(o);
        }
    }

    public synchronized Account account(String id) {
        return accounts.get(id);
    }
}
