package trade.protocol;

import com.sellalia.utils.DebugLog;
import com.sellalia.utils.StringUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * Opens a socket to the first reachable address of a list, for the blocking-socket clients
 * (HqClient, TcpConnection). Entries read "host:port|label...", as in BaseConnector; entries
 * without ':' are skipped. The channel handed back is non-blocking, as the clients' read loops
 * expect.
 */
public class AddressConnector {
    private static final String TAG = "AddressConnector";

    private String[] addresses = new String[0];

    public void setAddresses(String[] addresses, int count) {
        // Copies only the first count entries. A count above addresses.length makes arraycopy
        // throw.
        this.addresses = new String[count];
        System.arraycopy(addresses, 0, this.addresses, 0, count);
    }

    /**
     * Tries the entries in order until one connects or timeoutMillis has passed in all.
     */
    public boolean connect(SocketResult result, int timeoutMillis) {
        // One deadline covers the whole list. Each attempt gets only the time left, so a slow
        // first address shortens the time for the rest.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        for (int i = 0; i < addresses.length; i++) {
            String entry = addresses[i];
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                break;
            }
            if (entry == null || !entry.contains(":")) {
                continue;
            }
            // Set before the attempt, so after a false return the result names the last entry
            // tried.
            result.address = entry;
            result.label = i;
            String hostPort = StringUtils.extractToken(entry, 1, '|');
            SocketChannel channel = null;
            try {
                channel = SocketChannel.open();
                channel.socket().connect(new InetSocketAddress(StringUtils.splitAtLastColon(hostPort, 0),
                        Integer.parseInt(StringUtils.splitAtLastColon(hostPort, 1).trim())), (int) remaining);
                // Switched to non-blocking only after connecting, so the timed connect above still
                // blocks.
                channel.configureBlocking(false);
                result.channel = channel;
                return true;
            } catch (IOException | RuntimeException e) {
                DebugLog.logError(TAG, entry + ": " + e);
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (IOException ignored) {
                        // already failed
                    }
                }
            }
        }
        return false;
    }

    /**
     * Forgets the list; the channel handed back stays open.
     */
    public void close() {
        addresses = new String[0];
    }
}
