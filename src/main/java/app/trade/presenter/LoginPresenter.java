/*
 * Drives login in two steps: login checks the entered fields, shows loading and connects, and then
 * handleEvent reacts to replies of type 2. A dataType 0 reply sends a login built from the view's
 * current fields. A dataType 2 reply carrying a RecordSet logs its field 3, sends a cancel request
 * with default parameters and opens the main screen. eventId 102 and 206 hide loading and show a
 * message.
 */
package app.trade.presenter;

import android.text.TextUtils;

import app.order.request.CancelRequestParams;
import app.order.request.OrderRequestParams;
import app.trade.model.LoginModel;
import app.trade.view.LoginView;
import trade.protocol.RecordSet;

import com.sellalia.common.base.BaseEventSubscriber;
import com.sellalia.utils.DebugLog;

public class LoginPresenter extends BaseEventSubscriber {
    private static final String TAG = "a";

    private LoginView view;
    private LoginModel model;

    public LoginPresenter(LoginView view) {
        this.view = view;
        this.model = new LoginModel();
    }

    public void login() {
        OrderRequestParams params = view.getLoginInfo();
        // accountCode and stockCode of the view's OrderRequestParams are checked in that order;
        // the first empty one shows a message and nothing is sent.
        if (TextUtils.isEmpty(params.accountCode)) {
            view.showMessage("请输入用户名");
            return;
        }

        if (TextUtils.isEmpty(params.stockCode)) {
            view.showMessage("请输入密码");
            return;
        }

        view.showLoading();

        // Only quantity is passed to connect; the other fields are read again from the view when
        // the dataType 0 reply arrives, so edits made in between are used.
        model.connect(params.quantity);
    }

    @Override
    public void handleEvent(int type, int eventId, int dataType, Object obj) {
        if (type == 2) {
            switch (eventId) {
                case 100:
                    if (dataType == 0) {
                        model.login(view.getLoginInfo());
                    } else if (dataType == 2) {
                        view.hideLoading();
                        if (obj instanceof RecordSet) {
                            RecordSet result = (RecordSet) obj;
                            // The record cursor is set to the first record before field 3 is read; a result
                            // without a record is not guarded against here.
                            result.rewind();
                            String baseCode = result.getText(3);
                            DebugLog.logInfo(TAG, "经纪公司代码:" + baseCode);
                            CancelRequestParams params = new CancelRequestParams();
                            model.sendCancelRequest(params);
                            view.navigateToMain();
                        }
                    }
                    break;
                case 102:
                    view.hideLoading();
                    view.showMessage((String) obj);
                    break;
                case 206:
                    view.hideLoading();
                    view.showMessage("连接服务器失败,请稍后重试");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void handleEventDetail(int type, int eventId, int dataType, int nTotal, Object obj) {

    }
}
