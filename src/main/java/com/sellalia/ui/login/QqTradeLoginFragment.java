/*
 * Drives login to the trade server held in app.mTradeqqNet: it collects the account, the trade
 * password and either a locally drawn captcha or a command password, reads the account-type and
 * security-mode options from the trade config, then connects using the fragment's address list.
 * Replies arrive in handleResultMessage. A reply with arg1 0 sends the login request. A reply with
 * arg1 1 leads, through optional hint and risk dialogs, a risk questionnaire fetch or a forced
 * command-password change, to proceedLogin or the arg1 25 branch. Both of those mark the app
 * logged in, start the heartbeat, save the account and finish the activity. Choosing a broker
 * rebuilds the addresses list and reloads the options, and app fields such as IMEI, mBrokersInfo
 * and qqAccountInfo are shared with the rest of the app. findViews assigns the views and
 * authCodeMode that initAdapter reads, so it must run first.
 */
package com.sellalia.ui.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.Account;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.BrokersEvent;
import com.sellalia.common.bean.BrokersInfo;
import com.sellalia.common.bean.ModfiyPwdBean;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.LoginRouterFragment;
import com.sellalia.login.RiskCheckData;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.CallbackUtil;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DeviceInfoUtil;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StringUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import trade.protocol.RecordSet;

/**
 * 提供QQ交易登录片段
 */
public class QqTradeLoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = LoginRouterFragment.class.getSimpleName();
    /**
     * Backing store for remembered accounts, which AccountStore keeps under keys "QQ_Account<n>";
     * it is assigned in findViews and is used by removeSavedAccount and saveAccount.
     */
    public PreferenceHelper accountStore;
    public Gson gson = new Gson();
    /**
     * Loaded lazily by loadLoginConfig; updateBrokerInfo replaces it after resetConfigurationFile
     * so a broker change picks up that broker's options.
     */
    private IniFile tradeConfig = null;
    private EditText accountInput, passwordInput;
    private TextView accountTypeView, minuteView, clearView;
    private TextView brokerNameView;
    private ImageView userIcon, authCodeImage, brokerIcon;
    private Button loginButton, authTypeButton;
    private LinearLayout loginQqLayout;
    private LoginProgressPopup minutePopup;
    private EditText authCodeInput;
    private RelativeLayout authCodeLayout;
    /**
     * authCodeMode 1 shows the locally generated captcha row, and any other value hides it.
     * accountType and authType hold Option.code values picked from the config lists or restored
     * from preferences.
     */
    private int authCodeMode = -1, accountType, authType;
    /**
     * authCode is the captcha text currently drawn. securitiesAccount keeps the real account while
     * the input shows the masked form from StringUtils.maskMiddle.
     */
    private String authCode, securitiesAccount;
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    /**
     * Keys run 0..n-1 in config order, as loadLoginConfig puts them, so the loops that call get(i)
     * with a position see every entry.
     */
    private SparseArray<Option> accountTypes = new SparseArray<>();  //账户类型
    private SparseArray<Option> authTypes = new SparseArray<>();     //安全方式
    /**
     * Filled from reply arg1 36, given answers on reply 37, and handed to RiskCheckActivity on
     * reply 39.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();   //风险测评数据
    /**
     * Set from QQBIniURL in showRiskInfo and reused by each request of the questionnaire chain,
     * which runs 36, then 37, then 39.
     */
    private String protocolIndex;   //协议索引
    /**
     * account is the unmasked login account, also used to match remembered accounts. tradePassword
     * and commandPassword are copied into qqAccountInfo once login succeeds.
     */
    private String account, tradePassword, commandPassword;
    /**
     * The list given to app.initQqTradeNet: either every address for the broker or just the single
     * entry matching the saved selection, as filterAddresses decides.
     */
    private List<String> addresses;
    private DialogUtils addressDialog;
    /**
     * True while the server chooser is open; showErrorDialog returns early so a failure reply
     * cannot stack an error dialog over the chooser.
     */
    private boolean addressDialogShowing;
    /**
     * Shows the clear button only while the account field holds text, and hides it again when the
     * field is emptied by typing or by the clear button.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Only opens the broker picker; the chosen broker comes back as a BrokersEvent handled by
     * onEvent.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * When the SmsSwitch config is 1 and no phone number is stored, this also launches
     * AuthCodeActivity with request 1; a cancelled result there finishes the activity through
     * onActivityResult.
     */
    @Override
    public int getLayoutId() {
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_qq;
    }

    /**
     * initBrokers can itself reach loadLoginConfig through updateBrokerInfo, so the options may be
     * parsed twice; the second parse uses the same tradeConfig and rebuilds the same lists.
     */
    @Override
    public void initAdapter() {
        //初始化券商信息
        initBrokers();
        // 加载配置文件
        loadLoginConfig();
        String account = app.spUtils.getString2("account_qq");
        if (!TextUtils.isEmpty(account)) {
            securitiesAccount = account;
            // The field shows a masked account, and onClick turns it back into the real one
            // through securitiesAccount.
            accountInput.setText(StringUtils.maskMiddle(account));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
        // A saved minute setting overrides app.ProgressTimeQQ; without one, the app's current
        // value is only displayed.
        String _minute = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(_minute)) {
            minuteView.setText(_minute + "分钟");
            app.ProgressTimeQQ = _minute;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }
        // authCodeMode was read in findViews, so the captcha row and its first code depend on that
        // call having run.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // Restores the server address list saved by updateBrokerInfo and narrows it to the user's
        // chosen server when one was picked.
        List<String> lstData = app.spUtils.getStringList("addr_trade_qq");
        String selectedAddr = app.spUtils.getString2("select_addr_trade_qq");
        addresses = filterAddresses(lstData, selectedAddr);
    }

    // 取第一个包含所选地址的地址，没有则返回全部
    private List<String> filterAddresses(List<String> list, String selectedAddr) {
        // Example: with the list ["a|x", "b|y"] and the selection "y", the result is ["b|y"]. An
        // empty selection or no match returns the given list object itself, and the break keeps
        // only the first match.
        List<String> selectedAddresses = new ArrayList<>();
        if (!TextUtils.isEmpty(selectedAddr)) {
            for (String address : list) {
                if (address.contains(selectedAddr)) {
                    selectedAddresses.add(address);
                    break;
                }
            }
        }
        if (selectedAddresses.size() == 0) {
            return list;
        } else {
            return selectedAddresses;
        }
    }

    @Override
    public void findViews() {
        // The embedded title bar is hidden for this screen.
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // 获取安全认证码模式
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        brokerNameView = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountInput = rootView.findViewById(R.id.et_user);
        passwordInput = rootView.findViewById(R.id.et_pwd);
        accountTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginQqLayout = rootView.findViewById(R.id.layout_loginqq_on);
        //分钟
        minuteView = rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeInput = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearView = rootView.findViewById(R.id.tv_clear);
        // Must be assigned before any login completes, since saveAccount and removeSavedAccount
        // write through it.
        accountStore = PreferenceHelper.getInstance(context);
        // COUNTQQ is the highest slot number used for remembered accounts, and removeSavedAccount
        // scans slots 0 through COUNTQQ.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        authTypeButton = rootView.findViewById(R.id.bt_check);
        accountInput.addTextChangedListener(textWatcher);
        bindClickListeners();
    }

    // 绑定点击事件的方法
    protected void bindClickListeners() {
        // Every view here routes to this fragment's onClick, which tells them apart by view id.
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authTypeButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * 订阅券商选择事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent brokersEvent) {
        // A null broker is ignored. Otherwise the UI, the addresses and the options are refreshed
        // first, then the code and name are persisted so initBrokers can restore them on the next
        // start.
        BrokersInfo brokers = brokersEvent.getBrokers();
        if (brokers == null) {
            return;
        }
        updateBrokerInfo(brokers);
        app.spUtils.putInt("brokers_code", brokers.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokers.qsName);
    }

    /**
     * Request 122 is the READ_PHONE_STATE request made from onClick. Login continues either way,
     * and a denial fills the device fields with placeholder strings and empty values instead of
     * real identifiers.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(context);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(context);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(context);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(context);
                    connectTradeServer(addresses);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTradeServer(addresses);
                }
                break;
        }
    }

    /**
     * The whole body runs only when the config key login/qsdm equals 0; the -1 default means a
     * missing key skips broker setup entirely.
     */
    public void initBrokers() {
        int isExistQs = app.getMIniFile().getInt("login", "qsdm", -1);
        //判断是否存在券商信息
        if (isExistQs == 0) {
            // A stored brokers_code of 0 counts as no saved broker, and the label then prompts the
            // user to pick one.
            if (app.spUtils.getInt("brokers_code") != 0) {
                app.mBrokersInfo = new BrokersInfo();
                //获取券商信息
                app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
                //获取券商名称
                app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");

                updateBrokerInfo(app.mBrokersInfo);
            } else {
                brokerNameView.setText("请选择券商");
            }

            rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
            // The broker row becomes clickable only when no broker is set or app.isGpLogin is
            // false.
            if (app.mBrokersInfo == null || !app.isGpLogin) {
                rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }
    }

    private boolean validateAuthCode() {
        // Non-zero security modes send a command password that this method does not check, so they
        // always pass here.
        if (authType != 0) {
            return true;
        }
        String code = authCodeInput.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        }
        // Example: mode 1 with captcha "4821" shown. Empty input fails, "4812" fails and draws a
        // new code, and "4821" passes, because the comparison is an exact string match.
        if (code.length() < 1) {
            showMessageDialog("请输入验证码!");
            return false;
        }
        if (!authCode.equals(code)) {
            showMessageDialog("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    private void connectTradeServer(List<String> addresses) {
        // Cleared here because a server picked from the chooser reconnects through this method.
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        // initQqTradeNet builds or updates app.mTradeqqNet from the address list; a null result
        // means no usable address.
        app.initQqTradeNet(addresses);
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        // The handler is set before connecting so connection and login replies reach
        // handleResultMessage.
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // An existing connection skips connect() and sends the version string directly; either
        // path is expected to end in a reply with arg1 0, which starts loginTrade.
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.sendVersion("20090514.01");
        }
    }

    private void refreshAuthCode() {
        // Draws a fresh four-character code and shows it as the captcha image's background.
        authCode = codeGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(codeGenerator.createCaptchaImage(authCode));
        Bitmap bitmap = codeGenerator
                .createCaptchaImage(authCode)
                .getBitmap();
        bitmap.recycle();
        // In debug builds the captcha is filled in for captcha mode; in release builds the input
        // is cleared, and that also happens while a command-password mode is active.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeInput.setText(authCode);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    private void sendMutualValue(String mutualValue) {
        // This method and the three sendXxx methods below read ZJZH and PassWord from
        // qqAccountInfo, so they are only meaningful after the arg1 1 reply has stored the
        // password.
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = mutualValue;
        app.mTradeqqNet.requestSdx4(sdxInfo);
    }

    private void sendProtocolIndex(String protocolIndex) {
        // Starts the questionnaire chain; reply arg1 36 triggers sendQuestionRequest.
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        app.mTradeqqNet.requestSdx36(sdxInfo);
    }

    private void sendQuestionRequest(String protocolIndex) {
        // Its reply, arg1 37, adds the answer options and triggers sendAnswerRequest.
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        app.mTradeqqNet.requestSdx37(sdxInfo);
    }

    private void sendAnswerRequest(String protocolIndex) {
        // Its reply, arg1 39, carries the paper title and opens RiskCheckActivity.
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        app.mTradeqqNet.requestSdx39(sdxInfo);
    }

    @Override
    public void handleResultMessage(Message msg) {
        // Dispatches on msg.what. Codes 102, 204 and 106 end the attempt and draw a new captcha,
        // while code 100 carries progress and success replies chosen by arg1.
        switch (msg.what) {
            case 102:
                if (msg.obj instanceof String) {
                    String result = (String) msg.obj;
                    // For config qsdm 34, a machine-binding message retries login once with
                    // authType 1. The authType != 1 guard stops a second retry from looping.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34) {
                        if (result.contains("您的账户已做过机器绑定") && authType != 1) {
                            DebugLog.logError("您的账户已做过机器绑定");
                            authType = 1;
                            loginTrade(account, tradePassword, accountType);
                            return;
                        }
                    }
                    dismissLoading();
                    if (result.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // The isShowing result is not used, so this check has no effect on the flow.
                    if (addressDialog != null) {
                        addressDialog.isShowing();
                    }
                }
                refreshAuthCode();
                break;
            case 204:
                dismissLoading();
                // Reachable network shows the error dialog, whose OK button offers another server;
                // no network only shows a toast.
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 100:
                // arg1 0 follows connect or version exchange. The passwords are read again from
                // the inputs here, so edits made after tapping login are what gets sent.
                if (msg.arg1 == 0) {
                    tradePassword = passwordInput.getText().toString().trim();
                    commandPassword = authCodeInput.getText().toString().trim();
                    loginTrade(account, tradePassword, accountType);
                } else if (msg.arg1 == 1) {     //登录成功
                    dismissLoading();   //取消加载
                    // Credentials and the chosen modes are stored on the account info before any
                    // follow-up request, because sendMutualValue, sendProtocolIndex and
                    // sendModifyPwd read PassWord from it.
                    app.qqAccountInfo.mBasicInfo.safeType = authType;
                    app.qqAccountInfo.mBasicInfo.accountType = accountType;
                    app.qqAccountInfo.mBasicInfo.PassWord = tradePassword;
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    // With qqSdxEnable, a non-empty AccountHint is shown first and its button
                    // leads to showRiskInfo; without qqSdxEnable, login completes at once.
                    if (app.qqSdxEnable) {
                        String accountHint = app.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton which) {
                                    dialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {
                    // Reply to the command-password change from modfiyPwd; it stores the new
                    // command password, then finishes the same way proceedLogin does.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    app.isTradeLogin = true;
                    //开启交易维持会话心跳数据包
                    startTradeSession();
                    saveLoginTime();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet result = (RecordSet) msg.obj;
                    // Cleared so a repeated fetch does not append a second copy of the questions.
                    riskQuestions.clear();  //先清除一次
                    int count = result.getCount();
                    for (int i = 0; i < count; i++) {
                        result.getNumber(i);
                        int quesNo = result.getLength(682);    //试题编号
                        String quesContent = result.getText(685);  //试题内容
                        RiskCheckData riskCheckData = new RiskCheckData();
                        riskCheckData.questNo = quesNo;
                        // orderNum is the 1-based row position; row 0 with the content "X" gets
                        // the title "1、X".
                        riskCheckData.orderNum = i + 1;
                        riskCheckData.title = riskCheckData.orderNum + "、" + quesContent;
                        riskQuestions.add(riskCheckData);
                    }
                    sendQuestionRequest(protocolIndex);
                } else if (msg.arg1 == 37) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet result = (RecordSet) msg.obj;
                    int count = result.getCount();
                    for (int i = 0; i < count; i++) {
                        result.getNumber(i);
                        String ansContent = result.getText(687);     //答案内容
                        int questionNo = result.getLength(682);   //问题编号
                        // Answers are attached by question number, and an answer whose number
                        // matches no fetched question is dropped.
                        RiskCheckData questionItm = RiskCheckData.getDataFromQuestNo(questionNo, riskQuestions);
                        if (questionItm != null) {
                            questionItm.chooseItem.add(ansContent);
                        }
                    }
                    sendAnswerRequest(protocolIndex);
                } else if (msg.arg1 == 39) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet result = (RecordSet) msg.obj;
                    String paperTitle = result.getText(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);          //从登陆页面跳进来的
                        // The question list is sent as a Serializable extra, which works because
                        // riskQuestions is an ArrayList.
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 106:
                dismissLoading();
                // arg1 1 shows the error dialog that offers another server; other values show the
                // message string, if one is present, as a toast.
                if (msg.arg1 != 1) {
                    Object errorMsg = msg.obj;
                    if (errorMsg instanceof String) {
                        String error = (String) errorMsg;
                        showToast(error);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
        }
    }

    private void saveLoginTime() {   //记录登录时间
        // Local time at second resolution, stored encrypted under login_time_qq.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = sdf.format(new Date());
        DebugLog.logError("当前时间：" + time);
        app.spUtils.putEncryptedString("login_time_qq", time + "");
    }

    private void removeSavedAccount() {
        String savedAccountName;
        // Scans slots QQ_Account0..QQ_Account{COUNTQQ} and removes the first whose accName equals
        // account. Example: COUNTQQ 2 with a match in slot 1 removes slot 1, saveAccount writes
        // slot 3, and 3 is persisted, so slot numbers only grow.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            savedAccountName = "QQ_Account" + i;
            if (AccountStore.loadAccount(gson, accountStore, savedAccountName) != null
                    && TextUtils.equals(AccountStore.loadAccount(gson, accountStore, savedAccountName).accName,
                    account)) {
                AccountStore.removeAccount(accountStore, savedAccountName);
                break;
            }
        }
        // The fresh record is always saved, whether or not an old one was removed, and the new
        // count is persisted after it.
        saveAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    private void saveAccount() {
        // Incremented before saving, so with COUNTQQ 0 the first record goes to QQ_Account1.
        app.COUNTQQ = app.COUNTQQ + 1;
        Account account = new Account();

        String qqAccountName = this.account;
        String qqAccountPsw = tradePassword;

        account.accName = qqAccountName;
        account.accPwd = qqAccountPsw;

        List<AccountInfo.StockHolderInfo> gdList = app.qqAccountInfo.gdzhList;
        // Each shareholder account from the login reply becomes a Shares entry, so a remembered
        // account also lists its holder accounts.
        for (final AccountInfo.StockHolderInfo accInf : gdList) {
            String gdzhAccount = accInf.gdzh;
            Shares shares = new Shares();
            shares.shaName = gdzhAccount;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, accountStore,
                "QQ_Account" + app.COUNTQQ);
    }

    /**
     * 显示错误提示信息
     */
    private void showErrorDialog(String message) {
        // Suppressed while the server chooser is open. An existing dialog is closed and replaced,
        // and OK opens the chooser.
        if (addressDialogShowing) {
            return;
        }
        try {
            if (addressDialog != null && addressDialog.isShowing()) {
                addressDialog.cancel();
                addressDialog.dismiss();
                addressDialog = null;
            }

            addressDialog = new DialogUtils(context, "提示", message, null, true);
            addressDialog.setonClick(new IClickCallBack() {

                @Override
                public void onClickOk() {
                    showAddressChooser();
                    addressDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    addressDialog.dismiss();
                }
            });
            addressDialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    private void showAddressChooser() {
        // Builds labels from the token at index 2 of each '|'-separated address. The entry equal
        // to app.mConnectAddress.qqAddress gets a marker suffix and is preselected; otherwise the
        // first entry is preselected.
        List<String> addressList = this.app.spUtils.getStringList("addr_trade_qq");
        String addr = this.app.mConnectAddress.qqAddress;
        if (addressList != null && addressList.size() >= 1) {
            int itm = 0;
            int i = 0;
            List<String> lstData = new ArrayList<>();
            for (String address : addressList) {
                String tmp = StringUtils.extractToken(address, 2, '|');
                if (TextUtils.equals(address, addr)) {
                    tmp = tmp + " (当前连接服务器)";
                    itm = i;
                }
                lstData.add(tmp);
                i++;
            }
            addressDialogShowing = true;
            SingleChoiceDialog dialog = new SingleChoiceDialog(context);
            dialog.setDialogTitle("选择交易服务器");
            // The chosen entry is taken from addressList by position, and the reconnect uses only
            // that one address.
            dialog.setData(lstData, itm, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String text, int which) {
                    List<String> lstData = new ArrayList<>();
                    lstData.add(addressList.get(which));
                    DebugLog.logInfo("address==选择==>" + lstData.get(0));
                    connectTradeServer(lstData);
                    addressDialogShowing = false;
                }
            });
            // Dismissing without a choice also clears the flag so later error dialogs can appear
            // again.
            dialog.setOnDismissListener(d -> addressDialogShowing = false);
            dialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = this.getActivity();
        // RESULT_CANCELED from either activity started here, the phone check (request 1) or
        // account management (request 0), posts LoginEvent(0) and closes the screen.
        if (resultCode == Activity.RESULT_CANCELED) {   //取消
            EventBus.getDefault().post(new LoginEvent(0));
            getActivity().finish();
        } else if (resultCode == 0x241) {   //点击自动填充到交易
            securitiesAccount = data.getStringExtra("account_qq_zjzh");
            accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Checks run in order: network, account, password, captcha or command password, then the
        // phone-state permission. Each failure stops before any connection attempt.
        if (id == R.id.btn_login_trade) {
            String inputAccount = accountInput.getText().toString().trim();
            tradePassword = passwordInput.getText().toString().trim();

            // 判断网络是否连接
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            }

            if (TextUtils.isEmpty(inputAccount)) {
                showToast("输入账户不能为空！");
                return;
            }

            // The field may hold the masked text set earlier, so the real account is resolved from
            // it together with securitiesAccount.
            account = StringUtils.fallbackIfMasked(inputAccount, securitiesAccount);

            if (TextUtils.isEmpty(tradePassword)) {
                showToast("输入密码不能为空！");
                return;
            }
            // 验证安全认证码
            if (!validateAuthCode()) return;
            // Without the permission, login continues in onRequestPermissionsResult with request
            // code 122; with it, the device identifiers are read now and the connection starts at
            // once.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {//检查是否有读取手机设备信息权限
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{
                        Manifest.permission.READ_PHONE_STATE
                }, 122);//申请设备信息权限
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(getActivity());
                app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                connectTradeServer(addresses);
            }
        } else if (id == R.id.layout_loginqq_on) {
            // The chosen minutes are shown, saved under ProgressTimeQQ_progress and copied to
            // app.ProgressTimeQQ; initAdapter restores them next time.
            minutePopup = new LoginProgressPopup(getActivity(), 0);
            minutePopup.setAnimationStyle(R.style.PopupAnimation);
            if (minutePopup.isShowing()) {
                minutePopup.dismiss();
            } else {
                minutePopup.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                minutePopup.isShowing();
                minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {

                    @Override
                    public void onLogin(String num) {
                        minuteView.setText(num + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", num + "");
                        app.ProgressTimeQQ = num;
                    }
                });
            }
        } else if (id == R.id.iv_user) {  //记住的用户信息
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            // Request 0; a chosen account comes back with result 0x241, and a cancel finishes the
            // screen.
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0x0);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypes.size());
            // With one option or none there is nothing to choose, so no dialog opens; the same
            // rule applies to the security modes below.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authTypes.size() <= 1) {
                return;
            }
            showAuthTypeDialog(authTypes);
        } else if (id == R.id.tv_clear) {
            accountInput.setText("");
        }
    }

    private void showAuthTypeDialog(final SparseArray<Option> authTypes) {
        // Labels are listed in config order with the current authType preselected, and position 0
        // is used when no code matches.
        String[] authTypesName = new String[authTypes.size()];
        int index = 0;
        for (int i = 0; i < authTypes.size(); i++) {
            if (authTypes.get(i).code == authType) {
                index = i;
            }
            authTypesName[i] = authTypes.get(i).label;
        }
        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(getActivity());
        multiFunctionDialog.showListWithSelection(authTypesName, index,
                new MultiFunctionDialog.ItemSelectListener() {
                    @Override
                    public void onItemSelected(String itemMsg, int itemPos) {
                        // The choice is saved under auth_code_qq, which updateAuthCodeViews reads
                        // back. Code 0 shows the captcha image and a numeric field; other codes
                        // hide the image and turn the field into a numeric password input for the
                        // command password.
                        app.spUtils.putInt("auth_code_qq", authTypes.get(itemPos).code);
                        authType = authTypes.get(itemPos).code;
                        if (authTypes.get(itemPos).code == 0) {
                            authCodeImage.setVisibility(View.VISIBLE);
                            authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                            authCodeInput.setHint("请输入验证码");
                            refreshAuthCode();
                        } else {
                            authCodeImage.setVisibility(View.GONE);
                            authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                            authCodeInput.setHint("请输入口令验证码");
                            authCodeInput.setText("");
                        }
                        authTypeButton.setText(itemMsg);
                    }
                });

        multiFunctionDialog.show();
    }

    private void showAccountTypeDialog(final SparseArray<Option> accountTypes) {
        // Same pattern as the security-mode dialog; the choice is saved under account_type_qq and
        // read by loadLoginConfig.
        String[] accountTypesName = new String[accountTypes.size()];
        int index = 0;
        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).code == accountType) {
                index = i;
            }
            accountTypesName[i] = accountTypes.get(i).label;
        }
        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(getActivity());
        multiFunctionDialog.showListWithSelection(accountTypesName, index,
                new MultiFunctionDialog.ItemSelectListener() {
                    @Override
                    public void onItemSelected(String itemMsg, int itemPos) {
                        app.spUtils.putInt("account_type_qq", accountTypes.get(itemPos).code);
                        accountType = accountTypes.get(itemPos).code;
                        if (accountTypes.get(itemPos).code == 7) {//7是客户号
                            accountTypeView.setText("账户类型(客户号)");
                        } else {
                            accountTypeView.setText("账户类型(资金账号)");
                        }
                    }
                }
        );
        multiFunctionDialog.show();
    }

    public void loginTrade(final String account, final String tradePassword, final int accountType) {
        // The IP lookup and the login request both run inside the callback passed to
        // CallbackUtil.execute; the parameters are final so the callback can capture them.
        CallbackUtil.Callback callback = new CallbackUtil.Callback() {
            @Override
            public void run() {
                String IP = DeviceInfoUtil.getIpAddress();
                doLogin(account, tradePassword, accountType, IP);
            }
        };
        CallbackUtil.execute(callback);
    }

    private void doLogin(String account, String tradePassword, int accountType, String ip) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean loginBean = new TradeLoginBean();
        // att 6, market 0 and the version string are fixed values sent on every login; phone is
        // the number saved by the SMS check.
        loginBean.type = accountType;
        loginBean.att = 6;
        loginBean.market = 0;
        loginBean.account = account;
        loginBean.tradePwd = tradePassword;
        loginBean.phone = app.spUtils.getString2("phone");
        loginBean.ip = ip;
        loginBean.mac = DeviceInfoUtil.getMacAddress2(context);
        loginBean.imei = app.IMEI;
        loginBean.imsi = app.IMSI;
        loginBean.iccid = app.ICCID;
        loginBean.lineNumber = app.LINENUMBER;
        loginBean.version = "V5.4.0.63(20210309)";   //版本号
        loginBean.code_yyb = app.yybCode;
        loginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only mode 4 sends the typed command password as safePwd; every other mode, captcha
        // included, sends an empty safePwd.
        if (authType == 4) {     //指定安全认证方式的输入口令
            loginBean.safeType = authType;
            loginBean.safePwd = authCodeInput.getText().toString().trim();
        } else {
            loginBean.safeType = authType;
            loginBean.safePwd = "";
        }
        loginBean.fileVersion = app.fileVersion;
        app.mTradeqqNet.login(loginBean);
        // The whole request, credentials included, is stored as JSON under the encrypted key
        // qqlogin_info after being sent.
        String loginBean_json = new Gson().toJson(loginBean);
        app.spUtils.putEncryptedString("qqlogin_info", loginBean_json);
    }

    //更新券商信息
    private void updateBrokerInfo(BrokersInfo brokersInfo) {
        brokerNameView.setText(brokersInfo.qsName);

        //保存当前券商
        app.mBrokersInfo = brokersInfo;
        //查找图片资源
        String iconName = "appicon_" + brokersInfo.qsdm;
        // Looks up the mipmap "appicon_<qsdm>"; identifier 0 means none exists, and the default
        // login icon is used instead.
        int identifier = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + identifier);

        if (identifier == 0) {
            identifier = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(identifier);  //根据券商code查找icon
        //前置机地址
        Set<String> addresses = new HashSet<>();
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The count of '|' characters bounds the addrN keys tried. Example: two '|' means
            // addr1 and addr2 are read, and the loop stops early at the first missing key.
            int countOccurrences = countOccurrences(serverAddrList, "|");//计算addrList字符串含有这个字符的个数

            for (int index = 1; index <= countOccurrences; index++) {
                String addr = StringUtils.extractField(serverAddrList, "addr" + index, '=', ',');
                if (TextUtils.isEmpty(addr)) break;
                // Entries naming the broker and containing "股票" are skipped; only other entries
                // that contain the broker name are kept.
                if (addr.contains(brokersInfo.qsName) && addr.contains("股票")) {
                    continue;
                }
                if (addr.contains(brokersInfo.qsName)) {
                    DebugLog.logInfo(TAG, "serveraddr:" + addr);
                    addresses.add(addr);
                }
            }
        }
        //地址列表
        IniFile iniAddr = new IniFile();
        iniAddr.parse(iniAddr.readAsset(context, "brokers.cfg"));
        String addrList = iniAddr.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int countOccurrences = countOccurrences(addrList, "|");
        for (int index = 1; index <= countOccurrences; index++) {
            String addr = StringUtils.extractField(addrList, "addr" + index, '=', ',');

            if (TextUtils.isEmpty(addr)) break;
            if (addr.contains(brokersInfo.qsName) && addr.contains("股票")) {
                continue;
            }
            if (addr.contains(brokersInfo.qsName)) {
                DebugLog.logInfo(TAG, "localaddr:" + addr);
                addresses.add(addr);
            }
        }

        List<String> lstAddr = new ArrayList<>();
        lstAddr.addAll(addresses);
        for (String desc : lstAddr) {
            DebugLog.logInfo(TAG, "Final addr--->" + desc);
        }
        // Saved for initAdapter and showAddressChooser, then narrowed to the user's selection for
        // the next connection.
        app.spUtils.putStringList(lstAddr, "addr_trade_qq");
        this.addresses = filterAddresses(lstAddr, app.spUtils.getString2("select_addr_trade_qq"));
        // The trade config is reset and reloaded so loadLoginConfig reads the options for the
        // newly chosen broker.
        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();
        loadLoginConfig();
    }

    // 加载配置项
    private void loadLoginConfig() {
        // Items in both config values are '|'-separated and each item is comma-separated. An
        // account item gives its label from token 1 and its code from token 2; an auth item takes
        // its code from token 3.
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        int i;
        String accountResults = tradeConfig.getValue("login", "账号类型", "");
        String authCodeResults = tradeConfig.getValue("login", "安全方式", "");
        app.fileVersion = tradeConfig.getValue("base", "ver", "");
        DebugLog.logInfo(TAG, "账号类型:" + accountResults);
        DebugLog.logInfo(TAG, "安全方式:" + authCodeResults);
        // String.split never returns an empty array here: an empty value gives one empty item, so
        // accountCount is at least 1.
        String[] accountItems = accountResults.split("\\|");
        int accountCount = accountItems.length;
        if (accountCount > 0) {
            accountTypes.clear();
            for (i = 0; i < accountItems.length; i++) {
                Option option = new Option();
                option.label = StringUtils.extractToken(accountItems[i], 1, ',');
                option.code = StringUtils.parseIntAtIndex(accountItems[i], 2, ',');
                StringUtils.parseIntAtIndex(accountItems[i], 3, ',');
                accountTypes.put(i, option);
            }
        }
        // A code saved under account_type_qq wins; the -1 default falls back to the first option's
        // code.
        int type = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (type == -1) {
            type = accountTypes.get(0).code;
        }
        // Code 7 is labelled as a customer number and every other code as a fund account, matching
        // showAccountTypeDialog.
        if (type == 7) {    //类型为7是客户号
            accountTypeView.setText("账户类型(客户号)");    //设置交易账号类型
        } else {
            accountTypeView.setText("账户类型(资金账号)");    //设置交易账号类型
        }
        this.accountType = type;
        String[] authCodeItems = authCodeResults.split("\\|");
        authTypes.clear();
        if (accountCount > 0) {
            for (i = 0; i < authCodeItems.length; i++) {
                Option option = new Option();
                option.label = StringUtils.extractToken(authCodeItems[i], 1, ',');
                option.code = StringUtils.parseIntAtIndex(authCodeItems[i], 3, ',');
                StringUtils.parseIntAtIndex(authCodeItems[i], 2, ',');
                authTypes.put(i, option);
            }
        }
        updateAuthCodeViews();
    }

    private void updateAuthCodeViews() {
        // With no auth options, authType keeps its previous value. A single option is forced and
        // its selector button is hidden for captcha; with several, the saved code or the first
        // code sets the button label and the input style.
        if (authTypes.size() > 0) {
            int type = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (type == -1) {
                type = authTypes.get(0).code;
            }
            if (authTypes.size() == 1) {
                type = authTypes.get(0).code;
                if (authTypes.get(0).code == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authTypeButton.setVisibility(View.GONE);    //选择认证方式的按钮消失
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE); //使选择认证方式按钮可见
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    authTypeButton.setText(authTypes.get(0).label);
                }
            } else {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == type) {
                        authTypeButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (type == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            // validateAuthCode and doLogin both read this value, so it must match what the inputs
            // now show.
            this.authType = type;
        }
    }

    //计算addrList字符串含有这个字符的个数
    private int countOccurrences(String haystack, String needle) {
        // index starts at the sentinel -2 so the first search begins at 0. Example: "a|b|c" finds
        // '|' at 1 and 3, then -1, and returns 2.
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = haystack.indexOf(needle, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    //系统风险提示信息
    private void showRiskInfo() {
        // Empty RiskInfo goes straight to proceedLogin. Otherwise the dialog's buttons come from
        // MutualInfo, and ForceRiskBJ decides what each button key does.
        String riskInfo = app.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.qqAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            final String bj = app.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton which) {
                    dialog.dismiss();
                    // With ForceRiskBJ empty or "0", key "0" keeps the user here and any other key
                    // completes login.
                    if (TextUtils.isEmpty(bj) || "0".equals(bj)) {
                        if ("0".equals(which.key)) {
                            return;
                        } else {
                            //登陆
                            proceedLogin();
                        }
                    }
                    // With ForceRiskBJ "1", key "0" stays, keys "1" and "2" complete login, and
                    // keys "3" and "4" open QQBIniURL.
                    if ("1".equals(bj)) {
                        if ("0".equals(which.key)) {
                            return;
                        } else if ("1".equals(which.key) || "2".equals(which.key)) {
                            proceedLogin();
                        } else if ("3".equals(which.key) || "4".equals(which.key)) {
                            String mutualInfoClick = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (TextUtils.isEmpty(mutualInfoClick)) {
                                return;
                            }
                            // A URL starting with "http" opens in a viewer. Otherwise the protocol
                            // index is the first character of the second comma field, so "a,5x"
                            // gives "5" and starts the questionnaire chain.
                            if (mutualInfoClick.toLowerCase().startsWith("http")
                                    || mutualInfoClick.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(mutualInfoClick);
                                intent.setData(content_url);
                                startActivity(intent);
                            } else {
                                protocolIndex = mutualInfoClick.split(",")[1].substring(0, 1);
                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                sendProtocolIndex(protocolIndex);
                            }
                        }
                    }

                    String mutual_bj = app.qqAccountInfo.mBasicInfo.MutualBJ;
                    // With ForceRiskBJ "2", the pressed key is also reported through
                    // sendMutualValue when MutualBJ is "1"; key "0" stays here after reporting.
                    if ("2".equals(bj)) {
                        if ("0".equals(which.key)) {
                            if ("1".equals(mutual_bj)) {
                                sendMutualValue(which.key);
                            }
                        } else if ("1".equals(which.key) || "2".equals(which.key)) {
                            if ("1".equals(mutual_bj)) {
                                sendMutualValue(which.key);
                                proceedLogin();
                            } else {
                                proceedLogin();
                            }
                        } else if ("3".equals(which.key) || "4".equals(which.key)) {
                            String mutualInfoClick = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (TextUtils.isEmpty(mutualInfoClick)) {
                                return;
                            }
                            if (mutualInfoClick.toLowerCase().startsWith("http")
                                    || mutualInfoClick.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(mutualInfoClick);
                                intent.setData(content_url);
                                startActivity(intent);
                            } else {
                                protocolIndex = mutualInfoClick.split(",")[1].substring(0, 1);
                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                sendProtocolIndex(protocolIndex);
                            }
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

    private void proceedLogin() {
        // loginType "1" demands a command-password change, and completion then waits for the reply
        // with arg1 25.
        if ("1".equals(app.qqAccountInfo.mBasicInfo.loginType)) {  //登陆类型为1是修改密码类型
            showChangePwdDialog();
        } else {  //正常登录逻辑
            app.isTradeLogin = true;
            //开启交易维持会话心跳数据包
            startTradeSession();
            saveLoginTime();
            getActivity().finish();
        }
    }

    public void modfiyPwd(View view) {
        // The views come from the inflated dialog layout, not from the fragment.
        EditText pwdOld = view.findViewById(R.id.et_pwd);
        EditText pwdNew = view.findViewById(R.id.et_newPwd);
        EditText pwdConfirm = view.findViewById(R.id.et_confirmPwd);
        String passWord = pwdOld.getText().toString().trim();   //原密码
        if (TextUtils.isEmpty(passWord)) {
            showToast("请输入原密码");
            return;
        }
        String password_new = pwdNew.getText().toString().trim();   //新密码
        if (TextUtils.isEmpty(password_new)) {
            showToast("请输入新密码");
            return;
        }
        String password_confirm = pwdConfirm.getText().toString().trim();   //确认密码
        if (TextUtils.isEmpty(password_confirm)) {
            showToast("请输入确认密码");
            return;
        }
        // Example: new "1234" with confirm "1243" only shows a toast and sends nothing.
        if (!TextUtils.equals(password_new, password_confirm)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Stored before sending so the arg1 25 reply can save the new command password into the
        // account info.
        commandPassword = password_new;
        sendModifyPwd(passWord, password_new, 4);
    }

    private void sendModifyPwd(String pwd, String pwdNew, int i) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean sdxInfo = new ModfiyPwdBean();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.pwd = pwd;
        sdxInfo.newPwd = pwdNew;
        // pwdType is always 4 when called from modfiyPwd.
        sdxInfo.pwdType = i;
        app.mTradeqqNet.modifyPassword(sdxInfo);
    }

    private void showChangePwdDialog() {
        final View dialogView =
                LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(context);
        multiFunctionDialog.setDialogTitle("修改口令");
        // The confirm callback only validates and sends; a validation failure just shows a toast.
        multiFunctionDialog.showCustomView(dialogView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String itemMsg, int itemPos) {
                modfiyPwd(dialogView);
            }
        });

        multiFunctionDialog.show();

    }

    private void startTradeSession() {
        /**期权交易维持会话心跳数据包*/
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.sendHeartbeat();
                DebugLog.logDebug(TAG, "run: 开始发送心跳");
            }
        }).start();
        // account_qq is what initAdapter restores into the field next time. Saving the account
        // list and posting LoginEvent(1) happen here, before the caller records the time and
        // finishes.
        app.spUtils.putEncryptedString("account_qq", account);  //保存用户信息
        removeSavedAccount();
        EventBus.getDefault().post(new LoginEvent(1));
    }

    /**
     * A label and code pair parsed from one config item.
     */
    private class Option {
        public String label = "";
        public int code;
    }

}
