/*
 * Runs holding queries for one of three kinds chosen by the view and shows the results. refresh is
 * the only place the model is told the kind and the table is laid out; query reads the kind only
 * to choose between the stock, option and fund requests. Replies of type 2 with dataType 52, 53 or
 * 56 all go through one handler.
 */
package app.trade.presenter;

import app.order.request.AccountRequestParams;
import app.order.row.OrderQueryRow;
import app.trade.model.HoldingModel;
import app.trade.view.HoldingView;

import com.sellalia.common.base.BaseEventSubscriber;

import java.util.List;

public class HoldingPresenter extends BaseEventSubscriber {
    private HoldingView view;
    private HoldingModel model;

    public HoldingPresenter(HoldingView view) {
        this.view = view;
        this.model = new HoldingModel();
    }

    public void query() {
        int type = view.getHoldingType();
        // 0 selects stock, 1 option and 2 fund; any other value sends nothing.
        switch (type) {
            case 0:
                queryStock();
                break;
            case 1:
                queryOption();
                break;
            case 2:
                queryFund();
                break;
        }
    }

    public void refresh() {
        int type = view.getHoldingType();
        model.setType(type);
        view.showTable(model.getTitle(), model.getColumns());
    }

    private void queryStock() {
        AccountRequestParams params = view.buildRequest();
        model.queryStock(params);
    }

    private void queryFund() {
        AccountRequestParams params = view.buildRequest();
        model.queryFund(params);
    }

    private void queryOption() {
        AccountRequestParams params = view.buildRequest();
        model.queryOption(params);
    }

    @Override
    public void handleEvent(int type, int eventId, int dataType, Object obj) {
        if (type == 2) {
            switch (eventId) {
                case 100:
                    // The three data types share one path: loading is hidden and the model's
                    // parsed rows replace the list.
                    switch (dataType) {
                        case 52:
                        case 53:
                        case 56:
                            view.hideLoading();
                            List<OrderQueryRow> stocks = model.parseRows(obj);
                            view.showItems(stocks);
                            break;
                    }
                    break;
                case 102:
                    // On eventId 102, obj must be a String message, or the cast throws.
                    switch (dataType) {
                        case 52:
                        case 53:
                        case 56:
                            view.hideLoading();
                            view.showMessage((String) obj);
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void handleEventDetail(int type, int eventId, int dataType, int nTotal, Object obj) {

    }
}
