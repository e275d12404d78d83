package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import trade.protocol.CryptoUtil;
import trade.protocol.RecordSet;

/**
 * Stand-in trade server base (the option and stock trade servers cannot be had here): the
 * handshake and the login. A new link's requests are decrypted with
 * CryptoUtil.sessionKey; the hello [146,0] {20 version, 21 random} mixes the random bytes into
 * the link's key, the reply [146,0] {20 server version, 21 text} is encrypted with it, and both
 * sides then mix the text in. The login [146,1] is checked by the subclass; its reply holds two
 * record-set blocks back to back (the account, then its holder accounts). Heartbeats [146,217]
 * and [146,2] are answered with an empty record set.
 */
public abstract class TradeServer extends FrameServer {

    static final String VERSION = "standin V1.0(20261213)";

    protected TradeServer() {
        on(146, 0, this::hello);
        on(146, 1, (session, request) -> login(session, request, request.records()));
        on(146, 217, this::beat);
        on(146, 2, this::beat);
    }

    @Override
    protected byte[] initialKey() {
        return Arrays.copyOf(CryptoUtil.sessionKey, 16);
    }

    /**
     * The client may start a second handshake on a new link before the first is answered (the
     * login screen's and the connect event's); each is answered after a short wait, and only the
     * last one, so that the client's key follows one handshake only.
     */
    private void hello(Session session, Request request) {
        Object mark = new Object();
        session.state.put("hello", mark);
        HELLO_TIMER.schedule(() -> {
            synchronized (session) {
                if (session.state.get("hello") == mark) {
                    try {
                        answerHello(session, request);
                    } catch (IOException e) {
                        session.close();
                    }
                }
            }
        }, 300, TimeUnit.MILLISECONDS);
    }

    private static final ScheduledExecutorService HELLO_TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "trade-hello");
        t.setDaemon(true);
        return t;
    });

    private void answerHello(Session session, Request request) throws IOException {
        session.key = Arrays.copyOf(CryptoUtil.sessionKey, 16);
        byte[] random = request.records().getString(21).getBytes(StandardCharsets.US_ASCII);
        CryptoUtil.mixKey(random, random.length, session.key, 16);
        byte[] text = new byte[32];
        CryptoUtil.fillRandom(text, text.length);
        String serverText = new String(text, StandardCharsets.US_ASCII);
        session.reply(request, new Records().row().set(20, VERSION).set(21, serverText).build());
        CryptoUtil.mixKey(text, text.length, session.key, 16);
    }

    private void beat(Session session, Request request) throws IOException {
        session.reply(request, new RecordSet());
    }

    /**
     * Checks the login fields against the accounts and answers with loginReply or session.error.
     */
    protected abstract void login(Session session, Request request, RecordSet params) throws IOException;

    /** The [146,1] reply body: the account block followed by the holder block. */
    protected void loginReply(Session session, Request request, RecordSet account, RecordSet holders)
            throws IOException {
        byte[] buf = new byte[MAX_PLAIN];
        int first = account.serialize(0, account.getCount(), buf, 0, buf.length);
        int second = holders.serialize(0, holders.getCount(), buf, first, buf.length - first);
        session.reply(request, Arrays.copyOf(buf, first + second));
    }
}
