/*
 * Sends the contract list and order requests on mTradeqhNet and reads their replies. parseCodes
 * gathers the contract codes, and parseMessage returns the reply text.
 */
package app.trade.model;

import app.order.request.BaseRequestParams;
import app.order.request.QueryRequestParams;
import trade.protocol.RecordSet;

import com.sellalia.common.app.QlMobileApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Futures order entry: the contract list [180,51] and the order [180,30].
 */
public class OrderModel {

    /**
     * Grows with each parseCodes call, and only reset empties it. Call reset before parsing a
     * fresh contract list, or earlier codes stay in it. parseCodes returns this same list, not a
     * copy.
     */
    private final List<String> codes = new ArrayList<>();

    public void reset() {
        codes.clear();
    }

    public void query(BaseRequestParams info) {
        RecordSet params = new RecordSet();
        params.setString(1, info.accountCode);
        params.setString(7, info.marketCode);
        QlMobileApp.getInstance().mTradeqhNet.sendRequest(180, 51, params);
    }

    /**
     * accountNo carries the contract, beginDate the price and endDate the quantity; pageIndex the
     * side (0 buy, 1 sell) and pageSize open (0) or close (1), as the order buttons set them.
     */
    public void placeOrder(QueryRequestParams info) {
        RecordSet params = new RecordSet();
        params.setString(1, info.accountCode);
        params.setString(7, info.marketCode);
        params.setString(8, info.accountNo);
        params.setString(25, info.beginDate);
        params.setString(28, info.endDate);
        // The side and the open/close choice go into fields 21 and 22 as ints; every other value
        // goes as a string.
        params.setInt(21, info.pageIndex);
        params.setInt(22, info.pageSize);
        QlMobileApp.getInstance().mTradeqhNet.sendRequest(180, 30, params);
    }

    /**
     * A RecordSet reply gives field 19 of its first row. Anything else is turned into text, so
     * null becomes "null".
     */
    public String parseMessage(Object obj) {
        if (obj instanceof RecordSet) {
            RecordSet result = (RecordSet) obj;
            result.selectFirstRow();
            return result.getText(19);
        }
        return String.valueOf(obj);
    }

    public List<String> parseCodes(Object obj) {
        if (obj instanceof RecordSet) {
            RecordSet result = (RecordSet) obj;
            for (int i = 0; i < result.getCount(); i++) {
                result.getNumber(i);
                codes.add(result.getText(8));
            }
        }
        return codes;
    }
}
