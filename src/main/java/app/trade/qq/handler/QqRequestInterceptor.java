/*
 * Decides for each outgoing trade request whether it goes out through the inherited sendBytes or
 * is diverted with forwardData. The choice uses the app's trade login and reconnect flags and the
 * last main and sub type recorded on the QQ trade connection.
 */
package app.trade.qq.handler;

import app.net.connection.ConnectionListener;
import com.sellalia.common.app.QlMobileApp;
import net.valsarex.trade.TradeConnection;
import net.valsarex.trade.TradeHandler;
import trade.protocol.TradeRequestSender;

/**
 * 拦截交易请求
 */
public class QqRequestInterceptor extends TradeHandler implements TradeConnection {

    public QqRequestInterceptor(ConnectionListener stockEventListener) {
        super(stockEventListener);
    }

    @Override
    public int sendBytes(byte[] payload, int offset, int size) {
        QlMobileApp myApp = QlMobileApp.getInstance();
        TradeRequestSender tradeNet = myApp.mTradeqqNet;
        boolean isLoginFlag = myApp.isTradeLogin;
        boolean isqqreconnect = myApp.isqqReconnect;

        boolean isLogin = isLoginFlag && !isqqreconnect;
        boolean isAuth = tradeNet.lastMainType == 146 && (tradeNet.lastSubType == 0 || tradeNet.lastSubType == 1);
        // A 146 message with sub type 217 is also let through. For example, a request made after a
        // 146/217 is sent even while logged in and not reconnecting.
        boolean isHeart = tradeNet.lastMainType == 146 && tradeNet.lastSubType == 217;

        if (isHeart||isAuth) {
            //to auth, no check
            return super.sendBytes(payload, offset, size);
        }
        if (isLogin) {
            //auth or commerrs message loop, intercept
            this.forwardData(payload, offset, size);
            // A diverted request reports 0 to the caller instead of the inherited send result.
            return 0;
        } else {
            return super.sendBytes(payload, offset, size);
        }

    }
}
