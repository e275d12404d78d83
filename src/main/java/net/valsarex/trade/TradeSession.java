/*
 * Listener for the two trade links. It picks the bus key and protocol handler for type 4 or 5,
 * hands incoming frames to that handler, and turns idle, connect and disconnect into status events
 * 110, 108 and 109 on the key. On connect it records the full server address for the channel. On a
 * disconnect of the link still registered, it closes the connection and clears the stored address
 * and server version.
 */
package net.valsarex.trade;

import com.jeremyliao.liveeventbus.LiveEventBus;
import hq.message.MessageEvent;
import app.net.ConnectionManager;
import app.net.connection.ConnectionListener;
import app.trade.gp.handler.GpTradeHandler;
import app.trade.qq.handler.QqTradeHandler;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.FileLogger;
import com.sellalia.utils.PreferenceHelper;

import java.util.List;

public class TradeSession implements ConnectionListener {
    private static final String TAG = "e";

    private String stickyKey;
    private int connType;
    /**
     * Null for any type other than 4 or 5, and onData calls it without a check, so only those two
     * types can take data.
     */
    private TradeProtocolHandler protocol;

    public TradeSession(int type) {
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

    // 4 is the options trade channel, 5 the stock trade channel
    public void setConnType(int connType) {
        this.connType = connType;
        // Other types leave stickyKey and protocol as they were, which on first construction is
        // null.
        switch (connType) {
            case 4:
                stickyKey = "sticky_key_qq";
                protocol = new QqTradeHandler(connType, stickyKey);
                break;
            case 5:
                stickyKey = "sticky_key_gp";
                protocol = new GpTradeHandler(connType, stickyKey);
                break;
            default:
                break;
        }
    }

    private void sendStatus(int type) {
        final MessageEvent.Builder builder = new MessageEvent.Builder();
        builder.setType(type);
        builder.setChannel(connType);
        MessageEvent event  = builder.build();
        LiveEventBus.get(stickyKey).post(event);
    }

    @Override
    public synchronized void onData(byte[] data) {
        protocol.onData(data);
    }

    @Override
    public void onIdle() {
        sendStatus(110);
    }

    @Override
    public void onConnectionState(int status) {
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        QlMobileApp qlMobileApp = QlMobileApp.getInstance();
        PreferenceHelper spUtils = qlMobileApp.spUtils;

        if (status == 1) {
            if(connType == 4){
                // Each stored entry containing the current value replaces it, and the last match
                // wins: "ab" with ["ab-1", "cab"] ends as "ab-1".
                String connectionAddr = ((TradeHandler) connectionManager.getListenerByType(4)).getAddress();
                List<String> serverAddrs = spUtils.getStringList("addr_trade_qq");
                if(serverAddrs != null && serverAddrs.size() > 0){
                    for (int i = 0; i < serverAddrs.size(); i++) {
                        String value = serverAddrs.get(i);
                        if (value != null && value.contains(connectionAddr)){
                                connectionAddr = value;
                        }
                    }
                }
                qlMobileApp.mConnectAddress.qqAddress = connectionAddr;
                DebugLog.logInfo(TAG, "期权连接成功");
            }else if(connType == 5){
                // The stock channel repeats this lookup with its own stored list and address
                // field.
                String connectionAddr = ((TradeHandler) connectionManager.getListenerByType(5)).getAddress();
                List<String> serverAddrs = spUtils.getStringList("addr_trade_gp");
                if(serverAddrs != null && serverAddrs.size() > 0){
                    for (int i = 0; i < serverAddrs.size(); i++) {
                        String value = serverAddrs.get(i);
                        if (value != null && value.contains(connectionAddr)){
                                connectionAddr = value;
                        }
                    }
                }
                qlMobileApp.mConnectAddress.gpAddress = connectionAddr;
                DebugLog.logInfo(TAG, "股票连接成功");
            }
            // Posted for every type, after any address update.
            sendStatus(108);
        } else if (status == 0 && ((TradeHandler) connectionManager.getListenerByType(connType)).getListener() == this) {
            // Only the link still registered for this type gets here: a replaced link's late close
            // is ignored, so that it cannot close the link that replaced it.
            DebugLog.logInfo(TAG, "已断开连接");
            ConnectionManager.getInstance().closeConnection(connType);
            sendStatus(109);

            // Clears both the address and the server version of the closed channel; other types
            // clear nothing.
            if(connType == 4){
                qlMobileApp.mConnectAddress.qqAddress = "";
                qlMobileApp.mConnectAddress.qqserverVersion = "";
            }else if(connType == 5){
                qlMobileApp.mConnectAddress.gpAddress = "";
                qlMobileApp.mConnectAddress.gpserverVersion = "";
            }
            FileLogger.writeLog("已断开连接",connType);
        }
    }
}
