package standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts and stops every stand-in server (certification, quotes, messages, option trade, stock
 * trade, futures, HTTP) on the loopback ports that the app's own src/main/assets/qlmobile.cfg
 * names: [RzIp], [HqIp], [QqIp], [GpIp] and [QhIp] ip1, the messages port from its header, and
 * the HTTP port from its http://127.0.0.1 base URLs. One start call, one stop call:
 *
 * <pre>
 *   StandInServers servers = StandInServers.start();
 *   ...
 *   servers.stop();
 * </pre>
 */
public class StandInServers {

    static final File CONFIG = new File("src/main/assets/qlmobile.cfg");

    public final CertServer cert;
    public final QuoteServer quotes;
    public final MessageServer messages;
    public final OptionTradeServer optionTrade;
    public final StockTradeServer stockTrade;
    public final FuturesServer futures;
    public final HttpStandIn http = new HttpStandIn();

    private StandInServers() {
        cert = new CertServer(this);
        quotes = new QuoteServer();
        messages = new MessageServer();
        optionTrade = new OptionTradeServer();
        stockTrade = new StockTradeServer();
        futures = new FuturesServer();
    }

    public static StandInServers start() {
        String config;
        try {
            config = new String(Files.readAllBytes(CONFIG.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        StandInServers servers = new StandInServers();
        try {
            servers.http.start(port(config, "http://127\\.0\\.0\\.1:(\\d+)"));
            servers.cert.start(section(config, "RzIp"));
            servers.quotes.start(section(config, "HqIp"));
            servers.messages.start(port(config, "messages/news\\s+127\\.0\\.0\\.1:(\\d+)"));
            servers.optionTrade.start(section(config, "QqIp"));
            servers.stockTrade.start(section(config, "GpIp"));
            servers.futures.start(section(config, "QhIp"));
        } catch (IOException e) {
            servers.stop();
            throw new UncheckedIOException(e);
        }
        return servers;
    }

    public void stop() {
        cert.stop();
        quotes.stop();
        messages.stop();
        optionTrade.stop();
        stockTrade.stop();
        futures.stop();
        http.stop();
    }

    /** The port of ip1 in a [name] section. */
    private static int section(String config, String name) {
        return port(config, "\\[" + name + "\\][^\\[]*?ip1=127\\.0\\.0\\.1:(\\d+)");
    }

    private static int port(String config, String regex) {
        Matcher m = Pattern.compile(regex).matcher(config);
        if (!m.find()) {
            throw new IllegalStateException("qlmobile.cfg names no port for " + regex);
        }
        return Integer.parseInt(m.group(1));
    }
}
