/*
 * Screen contract for the login presenter; getLoginInfo supplies the fields it checks and sends.
 */
package app.trade.view;

import app.order.request.OrderRequestParams;

public interface LoginView {
    void showMessage(String msg);

    void showLoading();

    void hideLoading();

    void navigateToMain();

    OrderRequestParams getLoginInfo();
}
