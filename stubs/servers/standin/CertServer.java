package standin;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import trade.protocol.RecordSet;

/**
 * Stand-in for the certification server (not the real one, which cannot be had here). Answers
 * the device login [144,6] as CertLoginPresenter reads it: field 21 the server address groups
 * ("type=N,addrK=host:port|label" joined by ';', as ServerAddressManager reads them), and, when
 * the version that the client sends in field 20 is older than the current version
 * (data/cert.txt, or setCurrentVersion), field 22 the package's URL on the HTTP stand-in and
 * field 23 "1" when the update is forced.
 */
public class CertServer extends FrameServer {

    private static final Pattern DATE = Pattern.compile("\\((\\d{8})\\)");

    private final StandInServers servers;
    private volatile String currentVersion;
    private volatile boolean forced;
    private final String packagePath;

    CertServer(StandInServers servers) {
        this.servers = servers;
        Map<String, String> data = DataFile.settings("cert.txt");
        currentVersion = data.get("version");
        forced = "1".equals(data.get("forced"));
        packagePath = data.get("package");
        on(144, 6, this::certify);
    }

    /** The version that clients are measured against, and whether its update is forced. */
    public void setCurrentVersion(String version, boolean forced) {
        this.currentVersion = version;
        this.forced = forced;
    }

    /**
     * The groups: quotes (type 1), messages (3, "资讯"), certification (6, "认证") with their
     * addresses, and trade (2) without any: a type-2 group's addresses go into both the option and
     * the stock trade lists, so the two trade servers keep to the lists of qlmobile.cfg's
     * [QqIp] and [GpIp], which the app merges in.
     */
    String addressGroups() {
        String host = "127.0.0.1:";
        return "type=1,addr1=" + host + servers.quotes.port() + "|行情服务器"
                + ";type=3,addr1=" + host + servers.messages.port() + "|资讯服务器"
                + ";type=6,addr1=" + host + port() + "|认证服务器"
                + ";type=2,name=交易";
    }

    private void certify(Session session, Request request) throws IOException {
        RecordSet params = request.records();
        Records reply = new Records().row().set(21, addressGroups());
        if (older(params.getString(20), currentVersion)) {
            reply.set(22, "http://127.0.0.1:" + servers.http.port() + packagePath);
            reply.set(23, forced ? "1" : "0");
        }
        session.reply(request, reply.build());
    }

    /** Versions compare by the build date in brackets, then as text. */
    static boolean older(String client, String current) {
        if (client == null || current == null || client.isEmpty()) {
            return false;
        }
        Matcher a = DATE.matcher(client);
        Matcher b = DATE.matcher(current);
        if (a.find() && b.find() && !a.group(1).equals(b.group(1))) {
            return a.group(1).compareTo(b.group(1)) < 0;
        }
        return client.compareTo(current) < 0;
    }
}
