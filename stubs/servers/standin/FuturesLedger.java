package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in futures server's ledger, in memory for the run and starting from
 * data/futures_accounts.txt and data/futures_contracts.txt: cash, margin frozen by resting orders
 * and used by open positions, long and short positions per contract, and the day's orders. An
 * order whose price meets the opposite best quote (last price one tick away) fills at once at that
 * quote; any other rests until cancelled. Amounts in fen.
 */
public class FuturesLedger {

    public static class Contract {
        public final String code;
        public final int market;
        public final String name;
        public final double last;
        public final double tick;
        public final int multiplier;
        public final double margin;

        Contract(DataFile.Row row) {
            code = row.text("code");
            market = row.integer("market");
            name = row.text("name");
            last = row.decimal("last");
            tick = row.decimal("tick");
            multiplier = row.integer("multiplier");
            margin = row.decimal("margin");
        }

        /** Best ask (buy) or bid (sell). */
        double best(boolean buy) {
            return last + (buy ? tick : -tick);
        }

        long marginOf(double price, long lots) {
            return Math.round(price * multiplier * lots * margin * 100);
        }
    }

    public static class Account {
        public final String id;
        public final String password;
        public final String name;
        public final String broker;
        public long cash;
        public long frozen;
        /** Net lots per contract: long positive, short negative. */
        public final Map<String, Long> positions = new LinkedHashMap<>();
        public final List<Order> orders = new ArrayList<>();

        Account(DataFile.Row row) {
            id = row.text("account");
            password = row.text("password");
            name = row.text("name");
            broker = row.text("broker");
            cash = Math.round(row.decimal("cash") * 100);
        }

        /** Average price of the filled orders that opened the position. */
        public double openPrice(String code) {
            double amount = 0;
            long lots = 0;
            for (Order o : orders) {
                if (o.filled && o.open && o.contract.code.equals(code)) {
                    amount += o.fillPrice * o.lots;
                    lots += o.lots;
                }
            }
            return lots == 0 ? 0 : Math.round(amount / lots * 10) / 10.0;
        }

        public long available() {
            return cash - frozen - usedMargin();
        }

        long usedMargin() {
            long used = 0;
            for (Map.Entry<String, Long> p : positions.entrySet()) {
                Contract c = contracts.get(p.getKey());
                used += c.marginOf(c.last, Math.abs(p.getValue()));
            }
            return used;
        }
    }

    public static class Order {
        public int no;
        public Contract contract;
        public boolean buy;
        public boolean open;
        public double price;
        public long lots;
        public double fillPrice;
        public boolean filled;
        public boolean cancelled;
        public long frozen;

        public String side() {
            return (buy ? "买" : "卖") + (open ? "开" : "平");
        }

        public String status() {
            return cancelled ? "已撤" : filled ? "已成" : "已报";
        }
    }

    static final Map<String, Contract> contracts = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private int nextNo = 50001;

    public FuturesLedger() {
        synchronized (contracts) {
            if (contracts.isEmpty()) {
                for (DataFile.Row row : DataFile.read("futures_contracts.txt")) {
                    contracts.put(row.text("code"), new Contract(row));
                }
            }
        }
        for (DataFile.Row row : DataFile.read("futures_accounts.txt")) {
            Account a = new Account(row);
            accounts.put(a.id, a);
        }
    }

    public synchronized Account account(String id) {
        return accounts.get(id);
    }

    public List<Contract> contracts() {
        return new ArrayList<>(contracts.values());
    }

    public synchronized Order place(Account a, String code, boolean buy, boolean open, double price, long lots)
            throws StockLedger.Rejected {
        Contract c = contracts.get(code);
        if (c == null) {
            throw new StockLedger.Rejected("合约不存在");
        }
        if (lots <= 0 || price <= 0) {
            throw new StockLedger.Rejected("委托价格或数量错误");
        }
        long held = a.positions.getOrDefault(code, 0L);
        if (!open && (buy ? -held : held) < lots) {
            throw new StockLedger.Rejected("可平仓数量不足");
        }
        long margin = open ? c.marginOf(price, lots) : 0;
        if (margin > a.available()) {
            throw new StockLedger.Rejected("可用资金不足");
        }
        Order o = new Order();
        o.no = nextNo++;
        o.contract = c;
        o.buy = buy;
        o.open = open;
        o.price = price;
        o.lots = lots;
        a.orders.add(o);
        double quote = c.best(buy);
        if (buy ? price >= quote : price <= quote) {
            o.filled = true;
            o.fillPrice = quote;
            a.positions.put(code, held + (buy ? lots : -lots));
            // Opening at the quote rather than the last price: the difference is the day's profit or loss.
            a.cash += Math.round((c.last - quote) * c.multiplier * (buy ? lots : -lots) * 100);
        } else {
            o.frozen = margin;
            a.frozen += margin;
        }
        return o;
    }

    public synchronized Order cancel(Account a, int no) throws StockLedger.Rejected {
        for (Order o : a.orders) {
            if (o.no == no) {
                if (o.filled || o.cancelled) {
                    throw new StockLedger.Rejected(o.filled ? "该委托已成交，不能撤单" : "该委托已撤单");
                }
                o.cancelled = true;
                a.frozen -= o.frozen;
                return o;
            }
        }
        throw new StockLedger.Rejected("委托编号不存在");
    }
}
