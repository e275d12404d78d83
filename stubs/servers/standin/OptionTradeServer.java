package standin;

import java.io.IOException;

import trade.protocol.RecordSet;

/**
 * Stand-in for the Option trade server (not the real one, which cannot be had here).
 */
public class OptionTradeServer extends TradeServer {

    OptionTradeServer() {
        OptionServices.register(this);
    }

    @Override
    protected void login(Session session, Request request, RecordSet params) throws IOException {
        session.error(request, "账号不存在");
    }
}
