/*
 * Base for connectors: it takes a list of address entries and asks the subclass to connect to each
 * one. It tracks the connected flag, the address actually reached and how many entries were given.
 * Subclasses supply connectTo, send and the listener.
 */
package app.net.connection;

import android.text.TextUtils;

import com.sellalia.utils.DebugLog;
import com.sellalia.utils.StringUtils;

import java.util.List;

/**
 * 联网主类
 */
public abstract class BaseConnector {
    private static final String logTag = "a";
    protected boolean connected = false;
    protected String address;
    protected int addressCount = 0;

    public abstract ConnectionListener getListener();

    /**
     * Every usable entry is attempted, not just the first, so the subclass decides which success
     * wins.
     */
    public void connectAddresses(List<String> addrs) {
        DebugLog.logInfo(logTag, String.valueOf(addrs));
        if (addrs == null || addrs.size() == 0) {
            DebugLog.logError(logTag, "无可用连接地址");
            return;
        }

        if (!connected) {
            this.address = null;
            // Holds the full list size, counting entries that the check below skips.
            addressCount = addrs.size();
            for (String addr : addrs) {
                if (!TextUtils.isEmpty(addr) && addr.contains(":")) {
                    String hp = StringUtils.extractToken(addr, 1, '|');
                    String host = StringUtils.splitAtLastColon(hp, 0);
                    String port = StringUtils.splitAtLastColon(hp, 1);
                    DebugLog.logInfo(logTag, "start connect addr：" + hp);
                    // A non-numeric port makes Integer.parseInt throw NumberFormatException. It
                    // leaves this method and the remaining entries are not tried.
                    connectTo(host, Integer.parseInt(port));
                }
            }
        } else {
            // No new attempt is made when already connected; the listener is simply told state 1
            // again.
            ConnectionListener listener = getListener();
            if (listener != null) {
                // already connected
                listener.onConnectionState(1);
            }
        }
    }

    protected abstract void connectTo(String host, int port);

    public String getAddress() {
        return address;
    }

    public abstract boolean send(byte[] bytes);

    public boolean isConnected() {
        return connected;
    }

    /**
     * Copies len bytes starting at mdatabegin into a new array and sends that. An out-of-range
     * offset or length throws from arraycopy. Returns 0 whatever send reports.
     */
    public int sendBytes(byte[] bytes, int mdatabegin, int len) {

        byte[] temp = new byte[len];
        System.arraycopy(bytes, mdatabegin, temp, 0, len);
        send(temp);
        return 0;
    }
}
