package com.sellalia.newlogin;

import android.app.Activity;
import android.content.Context;

import androidx.lifecycle.Lifecycle;

import app.net.ConnectionManager;
import app.net.decode.QuoteHandler;
import hq.message.MessageEvent;
import trade.protocol.MessageNetSender;

import com.sellalia.common.basenew.BasePresenterNew;

/**
 * The quote session on channel 2: opens the link to the addr_hq servers and sends the quote
 * login [145,1] once it is up; the [145,1] reply ends it as a success, a lost link or no address
 * as a failure. Each request is answered once: link events after the answer (the view's next
 * steps send on the same link) are not reported again.
 */
public class QlghLoginPresenter extends BasePresenterNew<HqLoginView> {

    public QlghLoginPresenter(HqLoginView view, Lifecycle lifecycle, Context context) {
        super(lifecycle);
        setView(view);
    }

    public QlghLoginPresenter(HqLoginView view, Lifecycle lifecycle, Context context, Activity activity) {
        this(view, lifecycle, context);
    }

    private boolean pending;

    public void requestHqSession() {
        // Set before connecting, so link events raised by the connect itself are handled.
        pending = true;
        QuoteHandler connection = ConnectionManager.getInstance().getHqConnection();
        // The second quote link (app.mHqNet1, the watchlist of the contract picker) starts with it.
        ConnectionManager.getInstance().getHqConnection1();
        // Without a connection there is nothing to wait for, so the request ends here.
        if (connection == null) {
            pending = false;
            getView().hqLoginFail("无行情服务器地址");
        } else if (connection.isConnected()) {
            MessageNetSender.sendLogin(connection);
        }
    }

    @Override
    public void onTypeTwo(int msgTyp, int arg2, int arg1, int pageId, Object obj, MessageEvent message) {
        // Events while no request is open belong to the view's later steps on this link.
        if (!pending) {
            return;
        }
        switch (msgTyp) {
            case 108:
                // Sends on the link of the event's channel; pending stays set until the [145,1]
                // reply.
                MessageNetSender.sendLogin(ConnectionManager.getInstance().getConnectionByType(message.channel));
                break;
            case 109:
                pending = false;
                getView().hqLoginFail("行情服务器连接失败");
                break;
            case 100:
                // Other replies on the link pass by and leave the request open.
                if (arg2 == 145 && arg1 == 1) {
                    pending = false;
                    getView().hqLoginSuccess();
                }
                break;
            case 102:
                if (arg2 == 145 && arg1 == 1) {
                    pending = false;
                    getView().hqLoginFail(String.valueOf(obj));
                }
                break;
            default:
                break;
        }
    }
}
