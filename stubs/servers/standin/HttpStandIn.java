package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the broker's web server (not the real one, which cannot be had here): a plain JDK
 * HttpServer on loopback that serves the update package and the pages of qlmobile.cfg's
 * [HttpIp_*] entries. The package (data/cert.txt's path) is a small zip built at start that holds
 * the current version; each page of data/pages.txt, and each item's page that data/information.txt
 * links to, is a plain HTML page with its title and text, served for the longest path prefix that
 * matches; any other path is 404.
 */
public class HttpStandIn {

    private HttpServer server;
    private int port;

    public void start(int port) throws IOException {
        this.port = port;
        Map<String, String> cert = DataFile.settings("cert.txt");
        byte[] apk = buildPackage(cert.get("version"));
        String packagePath = cert.get("package");
        List<DataFile.Row> pages = DataFile.read("pages.txt");
        for (DataFile.Row item : DataFile.read("information.txt")) {
            item.put("path", java.net.URI.create(item.text("link")).getPath());
            pages.add(item);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.equals(packagePath)) {
                    send(exchange, 200, "application/vnd.android.package-archive", apk);
                    return;
                }
                DataFile.Row page = null;
                for (DataFile.Row row : pages) {
                    if (path.startsWith(row.text("path"))
                            && (page == null || row.text("path").length() > page.text("path").length())) {
                        page = row;
                    }
                }
                if (page == null) {
                    send(exchange, 404, "text/plain; charset=utf-8", ("no page " + path).getBytes(StandardCharsets.UTF_8));
                } else {
                    String html = "<html><head><meta charset=\"utf-8\"><title>" + page.text("title")
                            + "</title></head><body><h1>" + page.text("title") + "</h1><p>" + page.text("text")
                            + "</p></body></html>";
                    send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public int port() {
        return port;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A zip in the package's place, holding the version it updates to. */
    private static byte[] buildPackage(String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("assets/version.txt"));
            zip.write(version.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
