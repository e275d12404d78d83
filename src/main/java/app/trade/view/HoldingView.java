/*
 * Screen contract for the holding presenter, which also supplies the chosen holding kind and the
 * request parameters for each query.
 */
package app.trade.view;

import app.order.request.AccountRequestParams;
import app.order.row.OrderQueryRow;

import java.util.List;

public interface HoldingView {
    void hideLoading();

    void showMessage(String msg);

    void showTable(String title, List<String> columns);

    void showItems(List<OrderQueryRow> items);

    int getHoldingType();

    AccountRequestParams buildRequest();
}
