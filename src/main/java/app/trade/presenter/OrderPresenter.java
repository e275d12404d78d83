/*
 * Connects an order screen to its model: queryPrice resets the model and queries with a fixed
 * account code, and submitOrder validates and places an order. Replies of type 2 update the view:
 * dataType 51 fills the options list from parsed codes, and dataType 30 hides loading and shows a
 * tip.
 */
package app.trade.presenter;

import android.text.TextUtils;

import app.order.request.BaseRequestParams;
import app.order.request.QueryRequestParams;
import app.trade.model.OrderModel;
import app.trade.view.OrderView;

import com.sellalia.common.base.BaseEventSubscriber;

import java.util.List;

public class OrderPresenter extends BaseEventSubscriber {
    private OrderView view;
    private OrderModel model;

    public OrderPresenter(OrderView view) {
        this.view = view;
        this.model = new OrderModel();
    }

    public void queryPrice() {
        model.reset();

        BaseRequestParams params = new BaseRequestParams();
        params.accountCode = "012873";

        model.query(params);
    }

    public void submitOrder(QueryRequestParams params) {
        // accountNo, beginDate and endDate are checked in that order; only the first empty one is
        // reported, and no order is sent.
        if (TextUtils.isEmpty(params.accountNo)) {
            view.showTip("请选择期货");
            return;
        }

        if (TextUtils.isEmpty(params.beginDate)) {
            view.showTip("请输入价格");
            return;
        }

        if (TextUtils.isEmpty(params.endDate)) {
            view.showTip("请输入数量");
            return;
        }

        view.showLoading();

        model.placeOrder(params);
    }

    @Override
    public void handleEvent(int type, int eventId, int dataType, Object obj) {
        if (type == 2) {
            switch (eventId) {
                case 100: {
                    switch (dataType) {
                        case 30:
                            view.hideLoading();
                            view.showTip(model.parseMessage(obj));
                            break;
                        case 51:
                            List<String> stocks = model.parseCodes(obj);
                            view.showOptions(stocks);
                            break;
                    }
                    break;
                }
                // On eventId 102, obj must be a String or the cast throws; data types other than
                // 30 are ignored.
                case 102: {
                    switch (dataType) {
                        case 30:
                            view.hideLoading();
                            view.showTip((String) obj);
                            break;
                    }
                }
            }

        }
    }

    @Override
    public void handleEventDetail(int type, int eventId, int dataType, int nTotal, Object obj) {

    }
}
