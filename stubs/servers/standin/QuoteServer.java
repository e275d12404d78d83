package standin;

import java.io.IOException;

/**
 * Stand-in for the quote server (not the real one, which cannot be had here). Answers the quote
 * login [145,1] (MessageNetSender.sendLogin) and the heartbeat [145,26] with pageId 1 (HqClient);
 * the quote requests of the screens are registered by QuoteBoards and QuoteLists, each reply
 * computed from Instruments and the bars in data/.
 */
public class QuoteServer extends FrameServer {

    QuoteServer() {
        on(145, 1, this::login);
        QuoteLists.register(this);
        // After QuoteLists: the watchlist's [145,17] (market 101, type 1) goes to QuoteBoards, the rest on.
        QuoteBoards.register(this);
        QuoteHedging.register(this);
    }

    @Override
    protected void onUnhandled(Session session, Request request) {
        System.out.println("quote stand-in: no handler for [" + request.main() + "," + request.child() + "]");
    }

    private void login(Session session, Request request) throws IOException {
        String version = request.records().getString(20);
        if (version.isEmpty()) {
            session.error(request, "登录参数错误");
            return;
        }
        session.reply(request, new Records().row().set(20, version).set(1, 0).build());
    }
}
