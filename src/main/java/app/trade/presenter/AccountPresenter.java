/*
 * Connects an account screen to its model: loadAccount pushes column names and widths, and
 * queryFunds shows loading and sends a query. Replies of type 2 with dataType 54 come back through
 * handleEvent.
 */
package app.trade.presenter;

import app.order.request.BaseRequestParams;
import app.order.row.OrderQueryRow;
import app.trade.model.AccountModel;
import app.trade.view.AccountView;

import com.sellalia.common.base.BaseEventSubscriber;
import com.sellalia.utils.DebugLog;

import java.util.List;

public class AccountPresenter extends BaseEventSubscriber {
    private static final String TAG = "c";

    private AccountView view;
    private AccountModel model;

    public AccountPresenter(AccountView view) {
        this.view = view;
        this.model = new AccountModel();
    }

    public void loadAccount() {
        view.showColumns(model.getColumnNames(), model.getColumnWidths());
    }

    public void queryFunds() {
        view.showLoading();
        BaseRequestParams params = new BaseRequestParams();
        // The account code is fixed here rather than read from the view.
        params.accountCode = "012873";
        model.query(params);
    }

    @Override
    public void handleEvent(int type, int eventId, int dataType, Object obj) {
        DebugLog.logInfo(TAG, "ResponseListener--->type:" + type + "--->[" + eventId + "," + dataType + "]");
        if (type == 2) {
            switch (eventId) {
                // eventId 100 hides loading and shows the rows the model parses from the reply.
                case 100:
                    switch (dataType) {
                        case 54:
                            view.hideLoading();
                            List<OrderQueryRow> funds = model.parseRows(obj);
                            view.showItems(funds);
                            break;
                    }
                    break;
                // eventId 102 expects obj to be a String; any other object makes the cast throw.
                case 102:
                    switch (dataType) {
                        case 54:
                            view.showMessage((String) obj);
                    }
                    break;
            }
        }
    }

    @Override
    public void handleEventDetail(int type, int eventId, int dataType, int nTotal, Object obj) {

    }
}
