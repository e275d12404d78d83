package app.trade.model;

import app.order.request.BaseRequestParams;
import app.order.row.OrderQueryRow;
import trade.protocol.RecordSet;

import com.sellalia.common.app.QlMobileApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Futures funds: [180,54] and its columns.
 */
public class AccountModel {

    private static final String[] NAMES = {"币种", "可用资金", "冻结资金", "总权益"};
    private static final int[] FIELDS = {6, 20, 21, 22};

    public List<String> getColumnNames() {
        return Arrays.asList(NAMES);
    }

    public List<Integer> getColumnWidths() {
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < NAMES.length; i++) {
            widths.add(100);
        }
        return widths;
    }

    public void query(BaseRequestParams info) {
        RecordSet params = new RecordSet();
        params.setString(1, info.accountCode);
        params.setString(7, info.marketCode);
        QlMobileApp.getInstance().mTradeqhNet.sendRequest(180, 54, params);
    }

    public List<OrderQueryRow> parseRows(Object obj) {
        return HoldingModel.readRows(obj, FIELDS);
    }
}
