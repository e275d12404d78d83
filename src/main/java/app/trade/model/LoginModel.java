package app.trade.model;

import android.os.SystemClock;

import app.order.request.CancelRequestParams;
import app.order.request.OrderRequestParams;
import trade.protocol.RecordSet;
import trade.protocol.TcpConnection;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.MessageParams;
import com.sellalia.utils.RsaHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * Futures login over app.mTradeqhNet: connect sends [180,0] with the RSA public key the server
 * encrypts the session key to; login sends [180,2]. Replies arrive as type 2 events.
 */
public class LoginModel {

    public void connect(final String version) {
        final TcpConnection net = QlMobileApp.getInstance().mTradeqhNet;
        if (net == null) {
            // Without a connection, a 206 event for [180,0] is posted at once, in the same form as
            // a reply.
            EventBus.getDefault().post(new MessageParams(2, 206, 180, 0, ""));
            return;
        }
        net.startConnectThread();
        // The wait can last 20 s, so it runs on its own thread instead of the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The connect thread dials for up to 20 s; the request then reports 206 itself
                // when the link is still down.
                for (int i = 0; i < 200 && !net.isConnected(); i++) {
                    SystemClock.sleep(100);
                }
                RsaHelper rsaHelper = RsaHelper.getInstance();
                // A new key pair is made on every connect, before its public key goes into field
                // 21.
                rsaHelper.generateKeyPair();
                RecordSet params = new RecordSet();
                params.setString(20, version);
                params.setString(21, rsaHelper.getPublicKey());
                net.sendRequest(180, 0, params);
            }
        }).start();
    }

    /**
     * stockCode, quantity, stockName and price go into fields 2, 20, 43 and 44 of [180,2].
     */
    public void login(OrderRequestParams info) {
        RecordSet params = new RecordSet();
        params.setString(1, info.accountCode);
        params.setString(2, info.stockCode);
        params.setString(20, info.quantity);
        params.setString(43, info.stockName);
        params.setString(44, info.price);
        QlMobileApp.getInstance().mTradeqhNet.sendRequest(180, 2, params);
    }

    /**
     * The cancel request [180,3] sends value in field 10 and name in field 11.
     */
    public void sendCancelRequest(CancelRequestParams info) {
        RecordSet params = new RecordSet();
        params.setString(1, info.accountCode);
        params.setString(7, info.marketCode);
        params.setString(10, info.value);
        params.setString(11, info.name);
        QlMobileApp.getInstance().mTradeqhNet.sendRequest(180, 3, params);
    }
}
