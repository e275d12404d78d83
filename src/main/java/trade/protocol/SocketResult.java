package trade.protocol;

import java.nio.channels.SocketChannel;

/**
 * What AddressConnector.connect found: the connected channel (null on failure), the address
 * entry it was reached by, and that entry's index in the list.
 */
public class SocketResult {
    public SocketChannel channel;
    public String address;
    /**
     * Stays -1 until connect tries an entry.
     */
    public int label = -1;
}
