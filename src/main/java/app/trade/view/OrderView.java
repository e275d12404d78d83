/*
 * Screen contract for the order presenter: loading, tips and the list of selectable codes.
 */
package app.trade.view;

import java.util.List;

public interface OrderView {
    void showLoading();

    void hideLoading();

    void showTip(String msg);

    void showOptions(List<String> stocks);
}
