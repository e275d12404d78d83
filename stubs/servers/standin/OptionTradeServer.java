package standin;

import java.io.IOException;

import trade.protocol.RecordSet;

/**
 * Stand-in for the Option trade server (not the real one, which cannot be had here): the login
 * against the option accounts of the ledger (account field 22 and password field 2, or a token
 * of the accounts file in field 22, 2 or 55 for the token login), the trade config [146,17], and
 * the order, position, fund and query requests of the trade screens, each answered from the
 * ledger. The logged-in account of a link is session.state "account".
 */
public class OptionTradeServer extends TradeServer {

    /** The trading ledger that every request of this server reads and changes. */
    public final OptionLedger ledger = new OptionLedger();

    OptionTradeServer() {
        OptionServices.register(this);
    }

    /** The account logged in on a link, or null. */
    public static OptionLedger.Account account(Session session) {
        return (OptionLedger.Account) session.state.get("account");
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
                .build();
        Records holders = new Records();
        for (OptionLedger.Holder h : a.holders) {
            holders.row().set(5, h.holder).set(7, h.market).set(6, 0).set(118, h.main ? 1 : 0);
        }
        loginReply(session, request, account, holders.build());
    }
}
