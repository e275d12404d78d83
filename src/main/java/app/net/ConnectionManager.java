/*
 * Keeps one connection per numeric type code and hands it out, rebuilding it when it is missing or
 * disconnected. The cert (1), quote (2, 6, 7) and message (3) getters close any old handler, then
 * build a QuoteHandler over a QuoteSession tagged with the same code and start it on an address
 * list read from the app's stored string lists. The trade connectors (5 and 4) are built from
 * addresses the caller passes. isConnected, closeConnection, getConnectionByType and
 * getListenerByType all switch on these same codes, so a new type has to be added to each switch.
 */
package app.net;

import app.net.connection.BaseConnector;
import app.net.decode.QuoteConnection;
import app.net.decode.QuoteHandler;
import app.net.decode.QuoteSession;
import net.valsarex.trade.TradeConnection;
import net.valsarex.trade.TradeHandler;
import net.valsarex.trade.TradeSession;
import app.trade.gp.handler.GpRequestInterceptor;
import app.trade.qq.handler.QqRequestInterceptor;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DeviceInfoUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection types: 1 cert, 2 hq, 3 message, 4 qq, 5 gp, 6 hq1, 7 hq2.
 */
public class ConnectionManager {
    //行情
    private QuoteHandler hqConnection;
    private QuoteHandler hqConnection1;
    private QuoteHandler hqConnection2;
    //资讯
    private QuoteHandler messageConnection;
    //后台验证链接
    private QuoteHandler certConnection;
    /**
     * Trade connector of type 4; replaced only by createQqConnector.
     */
    private TradeHandler qqConnector;

    /**
     * Trade connector of type 5; replaced only by createGpConnector.
     */
    private TradeHandler gpConnector;

    /**
     * Assigned only by getInstance, but it is public, so callers can also read it directly and may
     * see null before the first getInstance call.
     */
    public static ConnectionManager instance;
    private final QlMobileApp app;
    public static int minPoolSize = 20;
    public static int maxPoolSize = 20;

    /**
     * Captures the application singleton once, so the getters can publish new handlers on it. The
     * counters are already zero from their field initializers.
     */
    private ConnectionManager() {
        new ArrayList<>();
        retryCount = 0;
        errorCount = 0;
        app = QlMobileApp.getInstance();
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * building a manager.
     */
    public static ConnectionManager getInstance() {
        if (instance == null) {
            synchronized (ConnectionManager.class) {
                if (instance == null) {
                    instance = new ConnectionManager();
                }
            }
        }
        return instance;
    }

    //获取后台验证连接
    public QuoteHandler getCertConnection() {
        // Unlike the quote getters, this one is not synchronized, has no network check and goes
        // ahead even when the stored list is null or empty. In that case connectAddresses only
        // logs, and an unconnected handler is returned.
        if (certConnection == null || !certConnection.isConnected()) {
            // Closes the old handler before the field is overwritten, so its channel is released
            // rather than orphaned.
            closeConnection(1);
            List<String> hqs = QlMobileApp.getInstance().spUtils.getStringList("addr_attestation");
            certConnection = new QuoteHandler(new QuoteSession(1));
            DebugLog.logDebug("Connect网络", "createCertNet");
            // If connectTo runs asynchronously, as NettyConnector's does, the handler returned
            // here may still be unconnected.
            certConnection.connectAddresses(hqs);
        }
        return certConnection;
    }

    //获取行情的连接
    public synchronized QuoteHandler getHqConnection() {
        // Offline, nothing is built and the current field is returned as is, possibly null or
        // disconnected, so callers must check it. The method is synchronized so that two callers
        // cannot both build a handler.
        if (DeviceInfoUtil.isNetworkAvailable(QlMobileApp.getInstance().getContext())) {
            if (hqConnection == null || !hqConnection.isConnected()) {
                List<String> hqs = QlMobileApp.getInstance().spUtils.getStringList("addr_hq");
                // A missing or empty list leaves the old handler in place without closing it.
                if (hqs != null && !hqs.isEmpty()) {
                    DebugLog.logInfo("网络连接>>>开始创建行情连接");
                    closeConnection(2);
                    hqConnection = new QuoteHandler(new QuoteSession(2));
                    // Published on the application object so that holders of that reference see
                    // the replacement.
                    app.mHqNet = hqConnection;
                    hqConnection.connectAddresses(hqs);
                }
            }
        }
        return hqConnection;
    }

    //获取行情的连接  1
    public synchronized QuoteHandler getHqConnection1() {
        // Uses the same "addr_hq" list as type 2 but its own session tagged 6, giving an
        // independent second connection to the same servers.
        if (DeviceInfoUtil.isNetworkAvailable(QlMobileApp.getInstance().getContext())) {
            if (hqConnection1 == null || !hqConnection1.isConnected()) {
                List<String> hqs = QlMobileApp.getInstance().spUtils.getStringList("addr_hq");
                if (hqs != null && !hqs.isEmpty()) {
                    DebugLog.logInfo("网络连接>>>开始创建行情1连接");
                    closeConnection(6);
                    hqConnection1 = new QuoteHandler(new QuoteSession(6));
                    app.mHqNet1 = hqConnection1;
                    hqConnection1.connectAddresses(hqs);
                }
            }
        }
        return hqConnection1;
    }

    //获取行情的连接  2
    public synchronized QuoteHandler getHqConnection2() {
        // Same as getHqConnection1, but with session type 7.
        if (DeviceInfoUtil.isNetworkAvailable(QlMobileApp.getInstance().getContext())) {
            if (hqConnection2 == null || !hqConnection2.isConnected()) {
                List<String> hqs = QlMobileApp.getInstance().spUtils.getStringList("addr_hq");
                if (hqs != null && !hqs.isEmpty()) {
                    DebugLog.logInfo("网络连接>>>开始创建行情2连接");
                    closeConnection(7);
                    hqConnection2 = new QuoteHandler(new QuoteSession(7));
                    app.mHqNet2 = hqConnection2;
                    hqConnection2.connectAddresses(hqs);
                }
            }
        }
        return hqConnection2;
    }

    //获取资讯的连接
    public QuoteHandler getMessageConnection() {
        // No list check here: a null or empty "addr_message" list makes connectAddresses log and
        // return.
        if (messageConnection == null || !messageConnection.isConnected()) {
            closeConnection(3);
            messageConnection = new QuoteHandler(new QuoteSession(3));
            app.mMessageNet = messageConnection;
            DebugLog.logDebug("Connect网络", "createZxNet");
            messageConnection.connectAddresses(app.spUtils.getStringList("addr_message"));
        }
        return messageConnection;
    }

    /**
     * Always closes and replaces the current connector, even a connected one. closeConnection(5)
     * also clears app.isgpReconnect, but only when a connector existed.
     */
    public TradeHandler createGpConnector(List<String> addrs) {
        closeConnection(5);
        gpConnector = new GpRequestInterceptor(new TradeSession(5));
        DebugLog.logDebug("Connect网络", "createGpNet");
        gpConnector.connectAddresses(addrs);

        return gpConnector;
    }

    /**
     * Same as createGpConnector for type 4; the close clears app.isqqReconnect.
     */
    public TradeHandler createQqConnector(List<String> addrs) {
        closeConnection(4);
        qqConnector = new QqRequestInterceptor(new TradeSession(4));
        DebugLog.logDebug("Connect网络", "createQqNet");
        qqConnector.connectAddresses(addrs);

        return qqConnector;
    }

    /**
     * Only trade types 5 and 4 resolve, and each can be null before its create method has run.
     * Every other code yields null.
     */
    public TradeConnection getListenerByType(int connectionType) {
        switch (connectionType) {
            case 5:
                return gpConnector;
            case 4:
                return qqConnector;
        }

        return null;
    }

    /**
     * An unknown code and a connection that was never created both report false.
     */
    public boolean isConnected(int connectionType) {
        BaseConnector baseConnector = null;
        switch (connectionType) {
            case 2:
                baseConnector = hqConnection;
                break;
            case 3:
                baseConnector = messageConnection;
                break;
            case 5:
                baseConnector = gpConnector;
                break;
            case 4:
                baseConnector = qqConnector;
                break;
            case 1:
                baseConnector = certConnection;
                break;
            case 6:
                baseConnector = hqConnection1;
                break;
            case 7:
                baseConnector = hqConnection2;
                break;
            default:
                break;
        }
        return baseConnector != null && baseConnector.isConnected();
    }

    /**
     * The field stays set after close, so the getters see a disconnected handler and rebuild it.
     * For 5 and 4 the app reconnect flags are reset only if a connector existed. Unknown codes do
     * nothing.
     */
    public void closeConnection(int connectionType) {
        switch (connectionType) {
            case 2:
                if (hqConnection != null) {
                    hqConnection.close();
                }
                break;
            case 3:
                if (messageConnection != null) {
                    messageConnection.close();
                }
                break;
            case 5:
                if (gpConnector != null) {
                    gpConnector.close();
                    app.isgpReconnect = false;
                }
                break;
            case 4:
                if (qqConnector != null) {
                    qqConnector.close();
                    app.isqqReconnect = false;
                }
                break;
            case 1:
                if (null != certConnection) {
                    certConnection.close();
                }
                break;
            case 6:
                if (hqConnection1 != null) {
                    hqConnection1.close();
                }
                break;
            case 7:
                if (hqConnection2 != null) {
                    hqConnection2.close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Trade types 4 and 5 are not covered and return null here; getListenerByType serves those.
     */
    public QuoteConnection getConnectionByType(int mType) {
        switch (mType) {
            case 2:
                return hqConnection;
            case 3:
                return messageConnection;
            case 1:
                return certConnection;
            case 6:
                return hqConnection1;
            case 7:
                return hqConnection2;
            default:
                break;
        }
        return null;
    }

    /**
     * Public counters that start at zero; nothing in this class changes them.
     */
    public int retryCount = 0;

    public int errorCount = 0;
}
