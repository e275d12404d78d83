package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import trade.protocol.CryptoUtil;
import trade.protocol.RecordSet;

/**
 * Stand-in for the futures trade server (not the real one, which cannot be had here), as
 * trade.protocol.TcpConnection and the futures models (app.trade.model) talk to it: [180,0]
 * connect {21 the client's RSA public key, Base64 X.509} answered in plain with field 21 a new
 * session key, RSA/PKCS#1-encrypted to that key and Base64-encoded, as RsaHelper.decrypt unwraps
 * it; every later frame both ways is encrypted with the key. [180,2] login {1 account, 2
 * password} against data/futures_accounts.txt (3 broker code), [180,3] the step after it,
 * [180,51] contracts, [180,30] orders {8 contract, 25 price, 28 lots, 21 0 buy/1 sell, 22 0
 * open/1 close} (19 the message shown), [180,31] cancel {10 order number}, [180,54] positions,
 * [180,52] cancellable orders, [180,53] the day's orders, [180,56] fills, answered from a
 * FuturesLedger in the columns of app.trade.model's AccountModel and HoldingModel.
 */
public class FuturesServer extends FrameServer {

    public final FuturesLedger ledger = new FuturesLedger();

    FuturesServer() {
        on(180, 0, this::connect);
        on(180, 2, this::login);
        on(180, 3, (session, request) -> session.reply(request, new RecordSet()));
        on(180, 51, this::contracts);
        on(180, 30, this::order);
        on(180, 31, this::cancel);
        on(180, 54, this::positions);
        for (int child : new int[] {52, 53, 56}) {
            on(180, child, this::orders);
        }
    }

    private void connect(Session session, Request request) throws IOException {
        byte[] random = new byte[16];
        CryptoUtil.fillRandom(random, random.length);
        StringBuilder key = new StringBuilder();
        for (byte b : random) {
            key.append((char) ('A' + (b & 0xFF) % 26));
        }
        String wrapped;
        try {
            PublicKey client = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getMimeDecoder().decode(request.records().getString(21))));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, client);
            wrapped = Base64.getEncoder().encodeToString(
                    cipher.doFinal(key.toString().getBytes(StandardCharsets.US_ASCII)));
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            session.error(request, "连接参数错误");
            return;
        }
        session.key = null;
        session.reply(request, new Records().row().set(20, "standin-1.0").set(21, wrapped).build());
        session.key = key.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private void login(Session session, Request request) throws IOException {
        RecordSet p = request.records();
        FuturesLedger.Account a = ledger.account(p.getString(1).trim());
        if (a == null) {
            session.error(request, "客户号不存在");
            return;
        }
        if (!a.password.equals(p.getString(2).trim())) {
            session.error(request, "交易密码错误");
            return;
        }
        session.state.put("account", a);
        session.reply(request, new Records().row().set(1, a.id).set(3, a.broker)
                .set(23, Records.unicode(a.name)).build());
    }

    private void contracts(Session session, Request request) throws IOException {
        Records rows = new Records();
        for (FuturesLedger.Contract c : ledger.contracts()) {
            rows.row().set(7, c.market).set(8, c.code).set(9, Records.unicode(c.name));
        }
        session.reply(request, rows.build());
    }

    private void order(Session session, Request request) throws IOException {
        FuturesLedger.Account a = account(session, request);
        if (a == null) {
            return;
        }
        RecordSet p = request.records();
        try {
            FuturesLedger.Order o = ledger.place(a, p.getString(8).trim(), p.getInt(21) == 0, p.getInt(22) == 0,
                    Double.parseDouble(p.getString(25).trim()), Long.parseLong(p.getString(28).trim()));
            session.reply(request, new Records().row().set(10, String.valueOf(o.no))
                    .set(19, Records.unicode("委托成功,委托编号:" + o.no)).build());
        } catch (StockLedger.Rejected e) {
            session.error(request, e.getMessage());
        } catch (NumberFormatException e) {
            session.error(request, "委托价格或数量错误");
        }
    }

    private void cancel(Session session, Request request) throws IOException {
        FuturesLedger.Account a = account(session, request);
        if (a == null) {
            return;
        }
        try {
            FuturesLedger.Order o = ledger.cancel(a, Integer.parseInt(request.records().getString(10).trim()));
            session.reply(request, new Records().row().set(10, String.valueOf(o.no))
                    .set(19, Records.unicode("撤单成功")).build());
        } catch (StockLedger.Rejected e) {
            session.error(request, e.getMessage());
        } catch (NumberFormatException e) {
            session.error(request, "委托编号不存在");
        }
    }

    private void positions(Session session, Request request) throws IOException {
        FuturesLedger.Account a = account(session, request);
        if (a == null) {
            return;
        }
        Records rows = new Records();
        synchronized (ledger) {
            for (java.util.Map.Entry<String, Long> p : a.positions.entrySet()) {
                if (p.getValue() != 0) {
                    FuturesLedger.Contract c = FuturesLedger.contracts.get(p.getKey());
                    rows.row().set(8, c.code).set(9, Records.unicode(c.name))
                            .set(10, Records.unicode(p.getValue() > 0 ? "多" : "空"))
                            .set(12, String.valueOf(Math.abs(p.getValue())))
                            .set(11, String.valueOf(a.openPrice(c.code))).set(13, String.valueOf(c.last));
                }
            }
        }
        session.reply(request, rows.build());
    }

    /**
     * Rows in the columns of app.trade.model.HoldingModel: 8 code, 9 name, 10 side, 11 price (of
     * the fill for fills), 12 lots, 13 status.
     */
    private void orders(Session session, Request request) throws IOException {
        FuturesLedger.Account a = account(session, request);
        if (a == null) {
            return;
        }
        Records rows = new Records();
        synchronized (ledger) {
            for (FuturesLedger.Order o : a.orders) {
                boolean listed = request.child() == 53 || (request.child() == 52 && !o.filled && !o.cancelled)
                        || (request.child() == 56 && o.filled);
                if (listed) {
                    rows.row().set(8, o.contract.code).set(9, Records.unicode(o.contract.name))
                            .set(10, Records.unicode(o.side()))
                            .set(11, String.valueOf(request.child() == 56 ? o.fillPrice : o.price))
                            .set(12, String.valueOf(o.lots)).set(13, Records.unicode(o.status()))
                            .set(14, String.valueOf(o.no));
                }
            }
        }
        session.reply(request, rows.build());
    }

    private FuturesLedger.Account account(Session session, Request request) throws IOException {
        FuturesLedger.Account a = (FuturesLedger.Account) session.state.get("account");
        if (a == null) {
            session.error(request, "请先登录");
        }
        return a;
    }
}
