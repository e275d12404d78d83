/*
 * Listener for quote, news and authentication links. The channel type picks a LiveEventBus key and
 * a PacketDispatcher, incoming frames go to that dispatcher, and connect and disconnect become
 * status events 108 and 109 on that key. When a quote link connects, the matching full server
 * address is also stored in the app's shared address holder.
 */
package app.net.decode;

import com.jeremyliao.liveeventbus.LiveEventBus;
import hq.message.MessageEvent;
import app.net.ConnectionManager;
import app.net.connection.ConnectionListener;

import com.sellalia.utils.StringUtils;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.PreferenceHelper;

import java.util.List;

public class QuoteSession implements ConnectionListener {
    private static final String TAG = "d";

    /**
     * Starts empty; an unmapped type keeps the previous key, and sendStatus posts nothing while
     * the key is empty.
     */
    private String stickyKey = "";
    private int connType;
    private PacketDispatcher protocol;

    public QuoteSession(int type) {
        setConnType(type);
    }

    @Override
    public int getType() {
        return connType;

    }

    @Override
    public String getAddress() {
        return stickyKey;
    }

    // 2, 6 and 7 are quote channels, 3 is the news channel, 1 is authentication
    public void setConnType(int connType) {
        this.connType = connType;
        if (connType == 2) {
            stickyKey = "sticky_key_hq";
        } else if (connType == 6) {
            stickyKey = "sticky_key_hq_1";
        } else if (connType == 7) {
            stickyKey = "sticky_key_hq_2";
        } else if (connType == 3) {
            stickyKey = "sticky_key_zx";
        } else if (connType == 1) {
            stickyKey = "sticky_key_rn";
        }

        // Rebuilt on every call, even for an unmapped type, with whatever key is current.
        protocol = new PacketDispatcher(connType, stickyKey);
    }


    private void sendStatus(int type) {
        if (StringUtils.isEmpty(stickyKey)) {
            return;
        }
        MessageEvent.Builder builder = new MessageEvent.Builder();
        builder.setType(type);
        builder.setChannel(connType);
        MessageEvent event = builder.build();
        LiveEventBus.get(stickyKey).post(event);
    }

    @Override
    public synchronized void onData(byte[] data) {
        try {
            if (protocol != null) {
                protocol.handlePacket(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onIdle() {

    }

    @Override
    public void onConnectionState(int status) {
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        QlMobileApp qlMobileApp = QlMobileApp.getInstance();
        PreferenceHelper spUtils = qlMobileApp.spUtils;

        if (status == 1) {
            if (connType == 2
                    || connType == 6
                    || connType == 7) {
                // Each stored entry that contains the current value replaces it, and the last
                // match wins: address "ab" with list ["ab-1", "cab"] becomes "ab-1", because "cab"
                // does not contain "ab-1".
                String connectionAddr = ((QuoteHandler) connectionManager.getConnectionByType(connType)).getAddress();
                List<String> serverAddrs = spUtils.getStringList("addr_hq");
                if (serverAddrs != null && serverAddrs.size() > 0) {
                    for (int i = 0; i < serverAddrs.size(); i++) {
                        String value = serverAddrs.get(i);
                        if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(connectionAddr)
                                && value.contains(connectionAddr)) {
                            connectionAddr = value;
                        }
                    }
                }
                qlMobileApp.mConnectAddress.hqAddress = connectionAddr;
                DebugLog.logInfo(TAG, "行情连接成功");
            } else if (connType == 3) {
                DebugLog.logInfo(TAG, "咨询连接成功");
            } else if (connType == 1) {
                DebugLog.logInfo(TAG, "认证连接成功");
            }
            // Posted for every connected type whose key is non-empty, including types with no log
            // branch.
            sendStatus(108);
        } else if (status == 0) {
            // Types 6 and 7 leave hqAddress as it was; only type 2 clears it, after the close and
            // the status post.
            ConnectionManager.getInstance().closeConnection(connType);
            DebugLog.logInfo(TAG, "已断开连接");
            sendStatus(109);
            if (connType == 2) {
                qlMobileApp.mConnectAddress.hqAddress = "";
            }
        }
    }
}
