/*
 * Base class shared by the trade reconnectors. It loads the stored address list for a key and
 * holds the timer and running flag that subclasses schedule and check. It routes EventBus
 * MessageParams events, delivered on the main thread, to the subclass's onNetEvent. Toast text
 * raised on timer threads goes through a main-looper Handler. reloginGp and reloginQq rebuild a
 * login request from the saved, AES-decrypted JSON plus the password held in account info. stop
 * unregisters from EventBus and cancels the timer.
 */
package app.trade.reconnect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.service.AppStatusService;
import com.sellalia.main._new.activity.QLMainActivity;
import com.sellalia.utils.AesUtil;
import com.sellalia.utils.ToastUtils;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 类描述：封装重连逻辑基类
 *
 */
public abstract class TradeReconnector {
    public QlMobileApp app;
    
    /**
     * Read once in the constructor, so a changed stored list is picked up only by a newly built
     * reconnector.
     */
    public List<String> addresses;
    
    /**定时器*/
    public ScheduledExecutorService reconnectTimer;

    /**定时器是否运行*/
    public boolean running;

    /**
     * Non-static anonymous Handler on the main looper, whichever thread constructs the reconnector;
     * it is used to post toast text from timer threads back to the main thread.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every sender posts what 0 with a String in obj, which this cast relies on.
            showToast((String) msg.obj);
        }
    };

    public TradeReconnector(String key) {
        this.app = QlMobileApp.getInstance();
        addresses = app.spUtils.getStringList(key);
    }

    /**
     * Toasts only while the app is in the foreground; with broker 11 they show only when the
     * main activity is a QLMainActivity on tab index 3.
     */
    public void showToast(String str) {
        // Nothing is shown while the app is in the background, whichever thread calls this.
        if (AppStatusService.isAppForeground()) {
            boolean isSysVersion = app.mConfigInfo.getQsId() == 11;
            if (isSysVersion) {
                Activity activity = app.mainActivity;
                if (activity != null && activity instanceof QLMainActivity) {
                    if (((QLMainActivity) activity).currentIndex == 3) {
                        ToastUtils.showShortToast(str);
                    }
                }
            } else {
                ToastUtils.showShortToast(str);
            }
        }
    }

    public void register2() {
        try {
            // The isRegistered check makes repeated calls from each timer start register only
            // once.
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract void onNetEvent(int totalNum, int handleNum, int pageID, int pageTaskGuid, int netEventType);

    /**重新登录资金股票账户*/
    public void reloginGp(){
        String spTradeLoginInfo = AesUtil.decryptWithDefaultKey(app.spUtils.getString("gplogin_info"));
        TradeLoginBean tradeLoginBean = new Gson().fromJson(spTradeLoginInfo, TradeLoginBean.class);
        // The password in the saved JSON is replaced by the one held in memory for the account.
        tradeLoginBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        // Flag 5 is the netEventType that GpTradeReconnector.onNetEvent waits for.
        app.mTradegpNet.loginWithFlag(tradeLoginBean, 5);
    }
    /**重新登录资金期权账户*/
    public void reloginQq(){
        String spTradeLoginInfo = AesUtil.decryptWithDefaultKey(app.spUtils.getString("qqlogin_info"));
        TradeLoginBean tradeLoginBean = new Gson().fromJson(spTradeLoginInfo, TradeLoginBean.class);
        tradeLoginBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        // Flag 4 is the netEventType that QqTradeReconnector.onNetEvent waits for.
        app.mTradeqqNet.requestLoginOpt(tradeLoginBean, 4);
    }

    public void stop() {
        try {
            if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        cancelTimer();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams event) {
        // Without a message the value stays -5, which matches neither the 5 nor the 4 that the
        // subclasses check for.
        int pageId = -5;
        if (event.getMessage() != null) {
            pageId = event.getMessage().getData().getInt("pageId");
        }
        // arg3 and arg2 are passed in swapped order, so arg3 becomes pageID and arg2 becomes
        // pageTaskGuid.
        onNetEvent(event.getWhat(), event.getArg1(), event.getArg3(), event.getArg2(), pageId);
    }

    /**取消定时器*/
    public void cancelTimer() {
        // Cleared before shutdown, so a tick that checks running afterwards skips its work.
        running = false;
        if (reconnectTimer != null) {
            reconnectTimer.shutdownNow();
            reconnectTimer = null;
        }
    }
}
