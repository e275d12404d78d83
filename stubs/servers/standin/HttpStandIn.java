package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the broker's web server (not the real one, which cannot be had here): a plain JDK
 * HttpServer on loopback that serves the update package and the pages of qlmobile.cfg's
 * [HttpIp_*] entries.
 */
public class HttpStandIn {

    private HttpServer server;
    private int port;

    public void start(int port) throws IOException {
        this.port = port;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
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
}
