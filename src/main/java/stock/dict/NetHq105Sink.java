/*
 * Sends Hq105Bean requests over the network: push passes each one to QuoteRequests.requestHq105 on
 * the connection that ConnectionManager returns for type 2.
 */
package stock.dict;

import trade.protocol.QuoteRequests;
import app.net.ConnectionManager;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.Hq105Bean;

public class NetHq105Sink implements Hq105Sink {
    public NetHq105Sink() {
        QlMobileApp.getInstance();
    }


    @Override
    public void push(Hq105Bean hq105msg) {
        QuoteRequests.requestHq105(ConnectionManager.getInstance().getConnectionByType(2), hq105msg);
    }
}
