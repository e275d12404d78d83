package app.trade.model;

import app.order.request.BaseRequestParams;
import app.order.row.OrderQueryRow;
import trade.protocol.RecordSet;

import com.sellalia.common.app.QlMobileApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The futures positions that PositionFragment lists: [180,54] and its six columns; a row's first
 * field (the contract) is what a tap puts into the order's code box.
 */
public class AccountModel {

    private static final String[] NAMES = {"合约", "名称", "多空", "持仓", "开仓均价", "最新价"};
    /**
     * FIELDS[i] is read for NAMES[i]. 持仓 comes from field 12 and 开仓均价 from 11, so keep the two
     * arrays in step.
     */
    private static final int[] FIELDS = {8, 9, 10, 12, 11, 13};

    public List<String> getColumnNames() {
        return Arrays.asList(NAMES);
    }

    public List<Integer> getColumnWidths() {
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < NAMES.length; i++) {
            // One width of 100 for each column name.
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
        // Field 8, the contract, comes first, so it becomes the row title.
        return HoldingModel.readRows(obj, FIELDS);
    }
}
