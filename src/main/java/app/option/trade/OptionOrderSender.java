/*
 * Sends a sell-side or buy-side order for a held option position at the caller's price, using the
 * position's account, contract, market and available quantity. Both methods build the same order
 * from the app's fund account and trade password and clear the trade connection's handler before
 * sending. placeOrder always uses kpcFlag 2, while placeOrderWithFlag takes the flag from its
 * caller.
 */
package app.option.trade;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.common.bean.PositionInfo;

public class OptionOrderSender {

    /**
     * 下单操作
     * @param pi 持仓信息
     * @param price 委托价格
     */
    public void placeOrder(PositionInfo pi, String price) {
        QlMobileApp app = QlMobileApp.getInstance();
        app.mTradeqqNet.setHandler(null);
        
        OrderBean orderBean = new OrderBean();
        orderBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        orderBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        orderBean.gdzh = pi.gdzh;
        orderBean.hydm = pi.hydm;
        orderBean.market = pi.tradeMarket;
        orderBean.kpcFlag = 2;
        // 买卖方向映射：type 为 0 时 mmlb 取 2，否则取 1
        orderBean.mmlb = (pi.type == 0) ? 2 : 1;
        // The price string is passed on unchanged; jglb is fixed at 1 in both methods.
        orderBean.wtPrice = price;
        orderBean.jglb = 1;
        
        // The available quantity may be a decimal string: "100.0" is parsed as a float and
        // truncated to 100, while "100" goes straight to parseInt.
        if (pi.kysl.contains(".")) {
            orderBean.wtNum = (int) Float.parseFloat(pi.kysl);
        } else {
            orderBean.wtNum = Integer.parseInt(pi.kysl);
        }
        
        app.mTradeqqNet.sendOrder(orderBean);
    }

    /**
     * 带开平标志的下单操作
     * @param pi 持仓信息
     * @param price 委托价格
     * @param kpcFlag 开平标志
     */
    public void placeOrderWithFlag(PositionInfo pi, String price, int kpcFlag) {
        QlMobileApp app = QlMobileApp.getInstance();
        app.mTradeqqNet.setHandler(null);
        
        OrderBean orderBean = new OrderBean();
        orderBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        orderBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        orderBean.gdzh = pi.gdzh;
        orderBean.hydm = pi.hydm;
        orderBean.market = pi.tradeMarket;
        orderBean.kpcFlag = kpcFlag;
        orderBean.mmlb = (pi.type == 0) ? 2 : 1;
        orderBean.wtPrice = price;
        orderBean.jglb = 1;
        
        if (pi.kysl.contains(".")) {
            orderBean.wtNum = (int) Float.parseFloat(pi.kysl);
        } else {
            orderBean.wtNum = Integer.parseInt(pi.kysl);
        }
        
        app.mTradeqqNet.sendOrder(orderBean);
    }
}
