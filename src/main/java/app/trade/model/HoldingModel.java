/*
 * Keeps the selected tab type and turns it into a title. It sends one of three [180,x] requests
 * that carry only the account and market codes. readRows turns a RecordSet reply into
 * OrderQueryRow objects, and AccountModel also uses it with its own field list.
 */
package app.trade.model;

import app.order.request.AccountRequestParams;
import app.order.row.OrderQueryRow;
import trade.protocol.RecordSet;

import com.sellalia.common.app.QlMobileApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The futures order entry's query tabs (OrderEntryFragment: 撤单, 委托, 成交), which
 * HoldingPresenter queries as kinds 0 [180,52], 1 [180,53] and 2 [180,56]: the orders that can be
 * cancelled, the day's orders and the fills.
 */
public class HoldingModel {

    private static final String[] TITLES = {"可撤委托", "当日委托", "当日成交"};
    private static final String[] NAMES = {"代码", "名称", "买卖", "价格", "数量", "状态"};
    private static final int[] FIELDS = {8, 9, 10, 11, 12, 13};

    /**
     * Set through setType before getTitle is called; any value outside 0 to 2 gives an empty
     * title.
     */
    private int type;

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return type >= 0 && type < TITLES.length ? TITLES[type] : "";
    }

    public List<String> getColumns() {
        return Arrays.asList(NAMES);
    }

    public void queryStock(AccountRequestParams info) {
        query(52, info);
    }

    public void queryOption(AccountRequestParams info) {
        query(53, info);
    }

    public void queryFund(AccountRequestParams info) {
        query(56, info);
    }

    /**
     * Every query fills the same two fields, 1 with the account code and 7 with the market code;
     * only the child type differs.
     */
    private void query(int childType, AccountRequestParams info) {
        RecordSet params = new RecordSet();
        params.setString(1, info.accountCode);
        params.setString(7, info.marketCode);
        QlMobileApp.getInstance().mTradeqhNet.sendRequest(180, childType, params);
    }

    public List<OrderQueryRow> parseRows(Object obj) {
        return readRows(obj, FIELDS);
    }

    /**
     * One row per record: the first field is the title, every field a cell.
     */
    static List<OrderQueryRow> readRows(Object obj, int[] fields) {
        List<OrderQueryRow> rows = new ArrayList<>();
        // A reply that is not a RecordSet, null included, yields an empty list.
        if (obj instanceof RecordSet) {
            RecordSet result = (RecordSet) obj;
            for (int i = 0; i < result.getCount(); i++) {
                result.getNumber(i);
                OrderQueryRow row = new OrderQueryRow();
                // The title repeats fields[0], so it also appears as the first cell. With FIELDS
                // each row has six cells and takes field 8 as its title.
                row.title = result.getText(fields[0]);
                for (int field : fields) {
                    row.cells.add(result.getText(field));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
