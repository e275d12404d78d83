/*
 * Decides for each outgoing trade request whether it goes out through the inherited sendBytes or
 * is diverted with forwardData. The choice rests on the app's GP login and reconnect flags and on
 * the last main and sub type recorded on the GP trade connection.
 */
package app.trade.gp.handler;

import app.net.connection.ConnectionListener;
import com.sellalia.common.app.QlMobileApp;
import net.valsarex.trade.TradeConnection;
import net.valsarex.trade.TradeHandler;

/**
 * 拦截交易请求
 */
public class GpRequestInterceptor extends TradeHandler implements TradeConnection {

    public GpRequestInterceptor(ConnectionListener stockEventListener) {
        super(stockEventListener);
    }

    @Override
    public int sendBytes(byte[] payload, int offset, int size) {
        QlMobileApp myApp = QlMobileApp.getInstance();
        trade.protocol.TradeConnection tradeNet = myApp.mTradegpNet;
        boolean isgpreconnect = myApp.isgpReconnect;

        boolean isLogin = myApp.isGpLogin && !isgpreconnect;
        // A request made after a 146 message with sub type 0, 1 or 2 is always sent, whatever the
        // login state.
        boolean canAuthe = tradeNet.lastMainType == 146 && (tradeNet.lastSubType == 0
                || tradeNet.lastSubType == 1 || tradeNet.lastSubType == 2);

        if (canAuthe) {
            //to auth, no check
            return super.sendBytes(payload, offset, size);
        }
        if (isLogin && !canAuthe) {
            //auth or commerrs message loop, intercept
            this.forwardData(payload, offset, size);
            // A diverted request reports 0 to the caller instead of the inherited send result.
            return 0;
        } else {
            return super.sendBytes(payload, offset, size);
        }

    }
}
