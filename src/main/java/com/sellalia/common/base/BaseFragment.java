/*
 * Base for the app's fragments: it sets up shared app state, inflates the subclass layout, calls
 * the subclass hooks in a fixed order and routes handler messages through one common filter.
 * onCreateView runs initBase, inflates getLayoutId, then calls findViews and initAdapter. Each
 * message reaching the handler first passes a switch on msg.what. That switch may dismiss the
 * loading dialog, show an error dialog or toast, or drop the message; surviving messages then go
 * to handleResultMessage and to the notice and risk checks. The loading and message dialogs are
 * static, so every fragment instance shares one of each.
 */
package com.sellalia.common.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import trade.protocol.RecordSet;

import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.basenew.MessageHandler;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.view.NoticeManager;
import com.sellalia.common.view.RiskTipManager;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.WeakActivityHandler;
import com.sellalia.utils.LoadingDialog;
import com.sellalia.utils.DisplayUtils;
import com.sellalia.utils.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseFragment extends cn.feng.skin.manager.base.SkinBaseFragment implements MessageHandler {
    private static final String TAG = BaseFragment.class.getSimpleName();

    protected QlMobileApp app;
    /**
     * Static, so showLoading in any fragment replaces a dialog another fragment opened, and any
     * fragment's onDestroy or timer can dismiss it.
     */
    public static LoadingDialog loadingDialog;
    /**
     * Static like loadingDialog; showDialog and showSimpleDialog overwrite it, and the click
     * listeners dismiss whatever it holds at click time.
     */
    public static DialogUtils currentDialog;
    public static int defaultWhat = 100;

    /**
     * True between onResume and onPause.
     */
    public boolean isResumed;

    protected IniFile iniFile;
    protected Context context;
    protected int screenWidth;
    protected View rootView;
    /**
     * Created by initHandler only when the host activity is a BaseActivity; otherwise it stays
     * null.
     */
    protected WeakActivityHandler handler = null;
    /**
     * Read by case 102 of the handler: when false, the whole String-error branch is skipped, so no
     * dialog or toast appears.
     */
    protected boolean isFragmentReady = true;
    public int configValue;

    protected OrderQueryInfo orderInfo;
    protected boolean isCancelOrder = false;

    public abstract int getLayoutId();

    public abstract void findViews();

    public abstract void initAdapter();

    public abstract void handleResultMessage(Message msg);

    public void onAppEvent(StatusEvent event) {}

    @Override
    public void handlerMsg(Message msg) {}

    @Override
    public void showErrorMessage(String errorInfo) {
        showMessageDialog(errorInfo);
    }

    /**
     * Messages that the host activity hands on are handled like those of this fragment's handler.
     */
    public void onMessage(Message msg) {
        handleResultMessage(msg);
    }


    /**
     * Runs in onCreateView before inflation, so app, iniFile, context and the handler are ready
     * before findViews and initAdapter use them. The EventBus registration made here is undone in
     * onDestroy.
     */
    private void initBase() {
        isFragmentReady = true;
        app = QlMobileApp.getInstance();
        iniFile = app.getMIniFile();
        context = getActivity();
        screenWidth = DisplayUtils.getScreenWidth(getActivity());
        DisplayUtils.getScreenHeight(getActivity());
        registerEventBus();
        if (getActivity() instanceof BaseActivity) {
            initHandler();
        }
    }

    public void showDialog(final String title, String content, final boolean isClickCancel) {
        try {
            // Titles containing the decrypt-data or receive-data texts are dropped without showing
            // anything.
            if (!TextUtils.isEmpty(title) && (title.contains("解密数据") || title.contains("接收数据"))) {
                return;
            }
            // Only one message dialog is kept: a shown one is closed and cleared before the new
            // one is created. A failure while closing is printed and does not stop the new dialog.
            try {
                if (currentDialog != null && currentDialog.isShowing()) {
                    currentDialog.cancel();
                    currentDialog.dismiss();
                    currentDialog = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            currentDialog = new DialogUtils(context, title, content, null, isClickCancel);
            currentDialog.show();
            // Both buttons only dismiss; the listener reads the static field when clicked.
            currentDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    currentDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    currentDialog.dismiss();
                }
            });

        } catch (Exception e) {
            DebugLog.logError(TAG, "DialogShow--->" + e.toString());
        }
    }

    public void showSimpleDialog(String title, String msg) {
        try {
            // Unlike showDialog, this neither filters titles nor closes a dialog already shown; it
            // only overwrites currentDialog.
            currentDialog = new DialogUtils(context, title, msg, null, true);
            currentDialog.show();
            currentDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    currentDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    currentDialog.dismiss();
                }
            });

        } catch (Exception e) {
            DebugLog.logError("BaseActivity--->DialogShow:" + e.toString());
        }
    }


    public void showMessageDialog(String str) {
        // Null or empty text is ignored. Otherwise the text becomes the dialog title with empty
        // content, so the title filters in showDialog apply.
        if (TextUtils.isEmpty(str)) return;
        showDialog(str, "", true);
    }

    public void showLoading(String msg) {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.cancel();
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadingDialog = new LoadingDialog(getActivity(), msg);
        loadingDialog.show();
        // After 6000 ms the timer thread calls dismissLoading and cancels itself. dismissLoading
        // acts on the static field at that moment, so it closes whichever loading dialog is
        // current then, which may be a later one.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                dismissLoading();
                timer.cancel();
            }
        }, 6000);
    }

    protected void showToast(String warn) {
        ToastUtils.showToast(context, warn);
    }


    public void dismissLoading() {
        try {
            // Unlike showLoading, this closes the dialog even when it is not showing, then clears
            // the field.
            if (loadingDialog != null) {
                loadingDialog.cancel();
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configValue = QlMobileApp.getInstance().mConfigInfo.getQsId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initBase must come before inflation because it sets context and creates the handler.
        // findViews runs before initAdapter, so a subclass can use the views it found when it
        // builds its adapter.
        initBase();

        rootView = inflater.inflate(getLayoutId(), container,
                false);
        findViews();
        initAdapter();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissLoading();
        // Pairs with the registration in initBase; onPause does not unregister, so events still
        // arrive while the fragment is paused.
        unregisterEventBus();
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.cancel();
            currentDialog.dismiss();
            currentDialog = null;
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Delivered on the posting thread. A type 1 event carries a String that is shown as a toast,
     * and every event is then passed to onAppEvent, which subclasses may override.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(StatusEvent event) {
        if (event.getType() == 1) {
            String msg = (String) event.getData();
            showToast(msg);
        }
        onAppEvent(event);
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;

        Log.i(TAG, "onResume: this is " + this);
    }

    public void registerEventBus() {
        try {
            // The isRegistered check lets initBase call this on every onCreateView without
            // registering twice.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unregisterEventBus() {
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("HandlerLeak")
    protected void initHandler() {
        // Builds the handler once and keeps it on later calls; messages are ignored once the
        // fragment has no activity.
        if (handler == null) {
            handler = new WeakActivityHandler(getActivity()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (BaseFragment.this.getActivity() == null) return;
                    if (msg == null) return;
                    // Each case either breaks, which lets the message reach handleResultMessage
                    // and the notice and risk checks below, or returns, which drops the message
                    // entirely.
                    switch (msg.what) {
                        // If the text does not contain the timeout phrase, control falls through
                        // into case 205, whose login and background check then applies; if it
                        // does, the switch just breaks.
                        case 107:
                            if (((String) msg.obj).contains("接收委托服务器应答数据超时")) {
                                //过滤超时的消息提示
                                break;
                            }
                        case 205:
                            // When app.isGpLogin and app.IsBackground are both true, the message
                            // is dropped.
                            if (app.isGpLogin && app.IsBackground) {
                                return;
                            }
                            break;
                        // Same pattern as 107 and 205, but case 204 checks app.isTradeLogin
                        // instead.
                        case 106:
                            if (((String) msg.obj).contains("接收委托服务器应答数据超时")) {
                                //过滤超时的消息提示
                                break;
                            }
                        case 204:
                            if (app.isTradeLogin && app.IsBackground) {
                                return;
                            }
                            break;
                        // Shows the text as a dialog unless arg1 is 213 or 212; either way
                        // handleResultMessage still runs.
                        case -100:
                            dismissLoading();
                            if (msg.arg1 != 213 && msg.arg1 != 212) {
                                showMessageDialog((String) msg.obj);
                            }
                            break;
                        case 102:
                            dismissLoading();
                            // The filters below only decide whether a dialog or toast appears, and
                            // after a break handleResultMessage still runs. Example: arg1 16 with
                            // arg2 145 breaks at the next test, so no dialog is shown but the
                            // subclass still gets the message.
                            if (msg.arg2 == 1 && msg.arg1 == 5) {
                                break;
                            }
                            if (msg.arg1 == 232 ||
                                    msg.arg1 == 26 ||
                                    (msg.arg1 == 16 && msg.arg2 == 145) ||
                                    (msg.arg2 == 16 && msg.arg1 == 2)
                                    ) {
                                break;
                            }
                            if (msg.arg1 == 35) {
                                break;
                            }
                            // arg2 1 with arg1 4 is the only case in this block that drops the
                            // message before handleResultMessage.
                            if (msg.arg2 == 1 && msg.arg1 == 4) {
                                return;
                            }
                            if (isFragmentReady && msg.obj instanceof String) {
                                String error = (String) msg.obj;
                                DebugLog.logDebug("异常MSG_RET_ERROR---->BaseFragment", "msg.arg2:" + msg.arg2 + "  msg.arg1:" + msg.arg1 + "   error:" + error);
                                // Connection-failure text is not shown while either login flag is
                                // set.
                                if (error.contains("连接失败") && (app.isTradeLogin || app.isGpLogin))
                                    break;
                                if (!TextUtils.isEmpty(error)
                                        && !error.contains("结果集没有记录")
                                        && !error.contains("接收委托服务器应答数据超时")
                                        && !error.contains("没有返回结果")
                                        && !error.contains("解密数据异常")
                                        && !error.contains("发送数据失败")
                                ) {
                                    //以上错误不弹对话框,由调用者自己处理或者不用显示提示
                                    if (msg.arg2 == 16 && msg.arg1 == 114 && error.contains("没有查询结果")) {
                                        // This one pairing of arg2 16 and arg1 114 with the
                                        // no-query-result text gets a short toast instead of a
                                        // dialog.
                                        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                                    } else {
                                        // arg1 212, 16 and 10 never get a dialog from this branch.
                                        if (msg.arg1 != 212
                                                && msg.arg1 != 16
                                                && msg.arg1 != 10
                                        ) {
                                            // For arg2 146 with arg1 214 during a cancel, with
                                            // orderInfo set, the server text is replaced by a
                                            // cancel-invalid message chosen by orderInfo.kp. There
                                            // is one message for buy-open, one for sell-open and
                                            // one for any other value.
                                            if (msg.arg2 == 146 && msg.arg1 == 214 && BaseFragment.this.isCancelOrder && BaseFragment.this.orderInfo != null) {
                                                if (TextUtils.equals(BaseFragment.this.orderInfo.kp, "买入开仓")) {
                                                    error = "撤单无效,无法撤单后再买入";
                                                } else if (TextUtils.equals(BaseFragment.this.orderInfo.kp, "卖出开仓")) {
                                                    error = "撤单无效,无法撤单后再卖出";
                                                } else {
                                                    error = "撤单无效,无法撤单后再平仓";
                                                }
                                            }
                                            showMessageDialog(error);
                                        }
                                    }
                                }
                            }
                            break;
                    }
                    // Runs for every message that was not returned above, including what values
                    // the switch does not list.
                    handleResultMessage(msg);

                    // After the subclass has handled the message, an arg1 243 RecordSet is shown
                    // as a notice and an arg1 217 RecordSet goes to the risk check.
                    if (msg.arg1 == 243 && msg.obj != null && msg.obj instanceof RecordSet) {
                        RecordSet result = (RecordSet) msg.obj;
                        NoticeManager.getInstance().showNotice(BaseFragment.this.getActivity(), result);
                    }

                    if (msg.arg1 == 217 && msg.obj != null && msg.obj instanceof RecordSet) {
                        DebugLog.logVerbose("TEST", "Basefragment====handlerRecvMsg");
                        RiskTipManager.getInstance().checkRisk(BaseFragment.this.getActivity(), (RecordSet) msg.obj);
                    }

                }
            };
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams params) {
        // Only MessageParams carrying a Message are handled; any other is ignored here.
        if (params.getMessage() != null) {
            dispatchDialogMessage(params.getMessage());
        }
    }

    public void dispatchDialogMessage(Message msg) {
        if (msg == null) return;
        // Only what 100 with arg1 217 and a RecordSet payload reaches the risk check; every other
        // message is ignored.
        if (msg.what == 100) {
            if (msg.arg1 == 217 && msg.obj != null && msg.obj instanceof RecordSet) {
                RecordSet result = (RecordSet) msg.obj;
                RiskTipManager.getInstance().checkRisk(getActivity(), result);
            }
        }
    }
}
