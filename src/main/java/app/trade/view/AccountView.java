/*
 * Screen contract for the account presenter: table columns and widths, rows, a loading indicator
 * and messages.
 */
package app.trade.view;

import app.order.row.OrderQueryRow;

import java.util.List;

public interface AccountView {
    void showColumns(List<String> columns, List<Integer> widths);

    void showItems(List<OrderQueryRow> items);

    void showLoading();

    void hideLoading();

    void showMessage(String msg);
}
