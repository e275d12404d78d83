package standin;

import java.io.IOException;

import trade.protocol.RecordSet;

/**
 * Stand-in for the Stock trade server (not the real one, which cannot be had here): the login
 * against data/stock_accounts.txt and the stock trade requests that trade.protocol.TradeConnection
 * sends, answered from a StockLedger.
 */
public class StockTradeServer extends TradeServer {

    public final StockLedger ledger = new StockLedger();

    StockTradeServer() {
    }

    @Override
    protected void onUnhandled(Session session, Request request) throws IOException {
        System.out.println("DEBUG-STOCK unhandled [" + request.main() + "," + request.child() + "] " + request.records());
    }

    @Override
    protected void login(Session session, Request request, RecordSet params) throws IOException {
        String account = params.getString(22).trim();
        StockLedger.Account a = ledger.account(account);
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
                .set(4, a.branch).set(21, a.tradeDate).build(), holders.build());
    }
}
