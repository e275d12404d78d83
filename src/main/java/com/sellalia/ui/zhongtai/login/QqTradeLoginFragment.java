/*
 * Drives the options-trading login screen: it restores the saved broker, account and settings,
 * validates the form and a locally drawn captcha, then connects through app.mTradeqqNet and sends
 * a login request. Server replies come back as Messages into handleResultMessage, which either
 * retries, shows errors, or moves on after success. After success it may show an account hint and
 * a risk dialog, run the risk-test chain (replies 36, 37 and 39), or force a command-password
 * change (reply 25) before enterTrade starts the session. Most state lives on the shared app
 * object and on fields such as safeType, accountType, protocolIndex and riskQuestions, which
 * several callbacks read and write. initAdapter relies on the views and authCodeMode that
 * findViews sets, so it must run after findViews.
 */
package com.sellalia.ui.zhongtai.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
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

import trade.protocol.RecordSet;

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

/**
 * Handles every click on the form itself; the broker row instead uses brokerClickListener.
 */
public class QqTradeLoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String logTag = LoginRouterFragment.class.getSimpleName();

    /**
     * The full account sent to the server, resolved at login time from the field text or from
     * capitalAccount when the field shows a masked value.
     */
    private String accountName;
    /**
     * Unmasked account behind the masked text shown in accountInput, filled from storage or from
     * the account manager result.
     */
    private String capitalAccount;
    private String tradePassword;//交易密码
    private String commandPassword;//命令密码

    /**
     * Code of the chosen AccountOption, sent as the login bean's type and copied into the basic
     * info after success.
     */
    private int accountType;//账号类型
    /**
     * While true, showErrorDialog does nothing, so a connection error cannot cover the server
     * picker that is open.
     */
    private boolean addressDialogShowing;//服务器列表显示

    /**
     * Stays -1 until findViews reads it from the ini file; only the value 1 shows the captcha row
     * and makes checkAuthCodeValid compare the code.
     */
    private int authCodeMode = -1;

    /**
     * 安全方式
     * 0 输入验证码
     */
    private int safeType;
    /**
     * Addresses handed to connectTrade on login: either the single entry matching the saved
     * selection or the whole saved list.
     */
    private List<String> tradeAddresses;
    /**
     * Loaded on first use in initAccountTypes and replaced in showBroker after the configuration
     * file is reset.
     */
    private IniFile tradeConfig = null;

    private TextView brokerNameText;
    private ImageView brokerIcon;
    private EditText accountInput;
    private EditText passwordInput;
    private TextView clearButton;
    private TextView accountTypeText;
    private Button checkButton;
    private Button loginButton;
    private LinearLayout loginQqLayout;
    private ImageView userIcon;
    private EditText authCodeInput;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    private TextView progressMinuteText;

    /**
     * A new popup is built on every click of the progress-time row.
     */
    private LoginProgressPopup popupWindow;
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    /**
     * Text of the captcha currently drawn; checkAuthCodeValid compares the typed value against it,
     * case-sensitively.
     */
    private String authCode;

    /**
     * Both arrays are keyed by position 0..n-1, so get(i) inside size-bounded loops works like
     * list access.
     */
    private SparseArray<AccountOption> accountTypeOptions = new SparseArray<>();
    private SparseArray<AccountOption> authTypeOptions = new SparseArray<>();

    /**
     * 风险测评试题
     **/
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    /**
     * A single character taken from QQBIniURL and passed unchanged through the 36, 37 and 39
     * requests so all three refer to the same paper.
     */
    private String protocolIndex;
    /**
     * Holds the error dialog that is showing, so a new error closes it before opening another.
     */
    private DialogUtils dialog;

    public PreferenceHelper storage;
    public Gson gson = new Gson();

    /**
     * Apart from the layout id, this may open AuthCodeActivity (request code 1) when the SMS
     * switch is on and no phone is stored; a cancelled result finishes the host activity in
     * onActivityResult.
     */
    @Override
    public int getLayoutId() {
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1) {//打开了短信登录开关
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_qq;
    }

    @Override
    public void initAdapter() {
        // Broker setup runs first because showBroker itself calls initAccountTypes and rebuilds
        // tradeAddresses.
        initBrokers();
        initAccountTypes();

        String aname_qq = app.spUtils.getString2("account_qq");
        // The field shows a masked copy; the real value stays in capitalAccount so
        // fallbackIfMasked can swap it back on login.
        if (!TextUtils.isEmpty(aname_qq)) {
            capitalAccount = aname_qq;
            accountInput.setText(StringUtils.maskMiddle(aname_qq));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
        String time = app.spUtils.getString2("ProgressTimeQQ_progress");
        // A saved minute choice overrides the app default and is written back into
        // app.ProgressTimeQQ.
        if (!TextUtils.isEmpty(time)) {
            progressMinuteText.setText(time + "分钟");
            app.ProgressTimeQQ = time;
        } else {
            progressMinuteText.setText(app.ProgressTimeQQ + "分钟");
        }
        //验证码登陆
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        List<String> addressList = app.spUtils.getStringList("addr_trade_qq");
        String selectAddr = app.spUtils.getString2("select_addr_trade_qq");
        // Recomputed here from storage, replacing any list showBroker has just set.
        tradeAddresses = filterAddresses(addressList, selectAddr);
    }

    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);

        // Read before initAdapter runs, which decides from this value whether the captcha row
        // shows.
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);

        brokerNameText = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountInput = rootView.findViewById(R.id.et_user);
        passwordInput = rootView.findViewById(R.id.et_pwd);
        accountTypeText = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginQqLayout = rootView.findViewById(R.id.layout_loginqq_on);
        progressMinuteText = rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeInput = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);

        storage = PreferenceHelper.getInstance(context);
        // Number of saved accounts; updateSavedAccounts scans slots 0..COUNTQQ and
        // saveCurrentAccount writes the next slot.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");

        checkButton = rootView.findViewById(R.id.bt_check);

        // Keeps the clear button visible only while the account field has text.
        accountInput.addTextChangedListener(clearTextWatcher);
        bindClickListeners();
    }

    protected void bindClickListeners() {
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    public void initBrokers() {
        // The missing-key default of -1 also returns early, so the broker row is only set up when
        // login/qsdm is exactly 0.
        int qsdm = app.getMIniFile().getInt("login", "qsdm", -1);
        if (qsdm != 0) {
            return;
        }
        // A stored broker code of 0 counts as "no broker chosen" and shows the select-broker
        // prompt.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            showBroker(app.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row stays clickable unless a broker is already known and isGpLogin is set.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    @Override
    public void handleResultMessage(Message msg) {
        // Only what codes 100, 204, 102 and 106 are handled; any other code is ignored.
        switch (msg.what) {
            case 100:
                // arg1 0 rereads both fields and sends the login request; the values are kept so
                // the success branch can copy them into the basic info.
                if (msg.arg1 == 0) {
                    tradePassword = passwordInput.getText().toString().trim();
                    commandPassword = authCodeInput.getText().toString().trim();
                    startLogin(accountName, tradePassword, accountType);
                } else if (msg.arg1 == 1) {//登录成功
                    // On success the options used for this login are copied into mBasicInfo, which
                    // the later risk and password requests read for ZJZH and PassWord.
                    dismissLoading();
                    app.qqAccountInfo.mBasicInfo.safeType = safeType;
                    app.qqAccountInfo.mBasicInfo.accountType = accountType;
                    app.qqAccountInfo.mBasicInfo.PassWord = tradePassword;
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    // When qqSdxEnable is set, a non-empty AccountHint is shown first and its OK
                    // button leads to showRiskInfoDialog; otherwise the risk dialog comes straight
                    // away.
                    if (app.qqSdxEnable) {//开启了风险留证
                        String accountHint = app.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bundle);
                            sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    sdxDialog.dismiss();
                                    showRiskInfoDialog();
                                }
                            });
                            sdxDialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfoDialog();
                        }
                    } else {
                        enterTrade();
                    }
                } else if (msg.arg1 == 25) {//二次认证口令修改成功
                    // Reply 25 completes the password change started from enterTrade; it stores
                    // the new command password and then runs the same session start as
                    // enterTrade's normal branch.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");

                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    app.isTradeLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {//获取题信息
                    DebugLog.logError(logTag, "handlerRecvMsg: 取试题信息成功");
                    RecordSet record = (RecordSet) msg.obj;
                    // Clearing first means a repeated paper request does not append to questions
                    // from an earlier one.
                    riskQuestions.clear();
                    int rowCount = record.getCount();
                    for (int i = 0; i < rowCount; i++) {
                        // getNumber(i) is called before each row's field reads.
                        record.getNumber(i);
                        int questNo = record.getLength(682);
                        String question = record.getText(685);
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questNo;//试题编号
                        // orderNum is 1-based, so row 0 gets a title starting with "1、" followed
                        // by the question text.
                        data.orderNum = i + 1;//试题序号
                        data.title = data.orderNum + "、" + question;
                        riskQuestions.add(data);
                    }
                    // The answer request is sent only after all questions are built, because reply
                    // 37 looks questions up by questNo.
                    requestRiskInfo(protocolIndex);
                } else if (msg.arg1 == 37) {//获取答案信息
                    DebugLog.logError(logTag, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet record = (RecordSet) msg.obj;
                    int rowCount = record.getCount();
                    for (int i = 0; i < rowCount; i++) {
                        record.getNumber(i);
                        String answer = record.getText(687);
                        int questNo = record.getLength(682);//试题编号
                        // Each answer row is attached to the question whose questNo matches; rows
                        // with no matching question are dropped.
                        RiskCheckData dataFromQuestNo = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                        if (dataFromQuestNo != null) {
                            dataFromQuestNo.chooseItem.add(answer);
                        }
                    }
                    // The paper request comes after all answers are attached, so reply 39 can pass
                    // the finished list on.
                    submitRiskAnswers(protocolIndex);
                } else if (msg.arg1 == 39) {//获取试卷信息
                    DebugLog.logError(logTag, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet record = (RecordSet) msg.obj;
                    String title = record.getText(693);//试卷标题
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", title);

                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);//1表示通过风险提示框来
                        // The cast relies on riskQuestions being an ArrayList, which is
                        // Serializable.
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 204://连接交易服务器失败
                // A lost network gives a short toast, while a reachable network with a failed
                // server gives the error dialog that offers the server picker.
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String error = (String) msg.obj;
                    // For broker code 34, a machine-binding error triggers one silent retry with
                    // safeType 1; because safeType is then 1, the same error a second time takes
                    // the else branch.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34) {
                        if (error.contains("您的账户已做过机器绑定") && safeType != 1) {
                            DebugLog.logError("您的账户已做过机器绑定");
                            //绑定了机器添加安全方式参数 安全方式 1
                            safeType = 1;
                            startLogin(accountName, tradePassword, accountType);
                            // Returning here skips dismissLoading and the captcha refresh, so the
                            // loading view stays up for the retried login.
                            return;
                        } else {
                            dismissLoading();
                            //连接服务器失败
                            if (error.contains("连接交易服务器失败")) {
                                showErrorDialog("连接交易服务器失败!");
                                // The return also skips the captcha refresh below.
                                return;
                            }
                        }
                    } else {
                        dismissLoading();
                        //连接服务器失败
                        if (error.contains("连接交易服务器失败")) {
                            showErrorDialog("连接交易服务器失败!");
                            return;
                        }
                    }
                }
                // Any other error reaches this line, so the next attempt needs a newly drawn
                // captcha.
                refreshAuthCode();
                break;
            case 106:
                dismissLoading();
                // arg1 1 means a connection failure and shows the server-picker dialog; any other
                // arg1 shows the server's text as a toast.
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        String errorString = (String) msg.obj;
                        showToast(errorString);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Checks run in this order: network, non-empty account, non-empty password, captcha; the
        // first one that fails stops the login.
        if (id == R.id.btn_login_trade) {
            String acc_name = accountInput.getText().toString().trim();
            tradePassword = passwordInput.getText().toString().trim();
            //检查网络
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(acc_name)) {
                showToast("输入账户不能为空！");
                return;
            }
            // A masked display value is replaced by capitalAccount, so the real account is sent
            // rather than the masked text.
            accountName = StringUtils.fallbackIfMasked(acc_name, capitalAccount);

            if (TextUtils.isEmpty(tradePassword)) {
                showToast("输入密码不能为空！");
                return;
            }
            if (!checkAuthCodeValid()) {
                return;
            }
            //读取手机状态权限检查
            boolean readPhoneStatePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            if (!readPhoneStatePermission) {
                DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission 已授权");
                // These device identifiers are stored on app and later copied into the login bean.
                app.IMEI = DeviceInfoUtil.getImei(getActivity());
                app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                connectTrade(tradeAddresses);
            }
        } else if (id == R.id.layout_loginqq_on) {
            popupWindow = new LoginProgressPopup(getActivity(), 0);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                // The chosen minute is shown, stored encrypted and copied to app, where
                // initAdapter reads it back on the next start.
                popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String minute) {
                        progressMinuteText.setText(minute + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", minute);
                        app.ProgressTimeQQ = minute;
                    }
                });
            }
        } else if (id == R.id.iv_user) {
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);// 创建Intent对象
            intent.putExtra("from_which_page_account", 13);
            // The account manager returns result code 577 with the chosen account; see
            // onActivityResult.
            startActivityForResult(intent, 0);// 启动Activity

        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            DebugLog.logInfo(logTag, "点击选择账号类型" + accountTypeOptions.size());
            // With zero or one account type there is nothing to choose, so the click does nothing.
            if (accountTypeOptions.size() <= 1) {
                return;
            }
            showAccountTypePicker(accountTypeOptions);
        } else if (id == R.id.bt_check) {
            // Same rule for the auth-type list: the picker opens only with two or more options.
            if (authTypeOptions.size() <= 1) {
                return;
            }
            showAuthTypePicker(authTypeOptions);
        } else if (id == R.id.tv_clear) {
            accountInput.setText("");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) {
            return;
        }
        // showBroker also rebuilds the trade address list and reloads account and auth types for
        // the new broker.
        showBroker(brokersInfo);

        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        // The broker choice is persisted, so initBrokers can restore it on the next launch.
        app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(context);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(context);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(context);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(context);
                    connectTrade(tradeAddresses);
                } else {//权限不够 获取不到IMEI 不影响其他操作
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(tradeAddresses);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        // A cancelled result from either started screen, the SMS auth screen or the account
        // manager, closes the whole host activity.
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 577) { //修改账号选择后更新
            // Result 577 swaps in the chosen account: the full value goes to capitalAccount and a
            // masked copy goes into the field.
            capitalAccount = data.getStringExtra("account_qq_zjzh");
            accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }

    TextWatcher clearTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Keeps the clear button shown only while the account field has text.
            if (editable.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rl_account) {
                // The selection screen reports its choice back through a BrokersEvent that onEvent
                // receives.
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * @description 校验验证码是否有效
     */
    private boolean checkAuthCodeValid() {
        // Only the captcha mode (safeType 0) is checked here; other modes pass, and their field
        // value is sent as safePwd only when safeType is 4.
        if (safeType != 0) {
            return true;
        }
        String authCodeValue = authCodeInput.getText().toString().trim();
        // When authCodeMode is not 1, no captcha is shown and any input passes.
        if (authCodeMode == 1) {
            if (authCodeValue.length() < 1) {
                showMessageDialog("请输入验证码!");
                return false;
            } else {
                if (!authCode.equals(authCodeValue)) {
                    showMessageDialog("验证码不正确!");
                    // A wrong entry draws a new code, so the old one cannot be typed again.
                    refreshAuthCode();
                    return false;
                }
            }
        }
        return true;
    }

    private void refreshAuthCode() {
        // Makes a new 4-character code and draws it as the background of the captcha image.
        authCode = codeGenerator.generateCode(4);
        Drawable drawable = codeGenerator.createCaptchaImage(authCode);
        authCodeImage.setBackgroundDrawable(drawable);
        codeGenerator.createCaptchaImage(authCode).getBitmap().recycle();
        // Debug builds prefill the code when in captcha mode; release builds clear the field so a
        // stale value is never submitted.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeInput.setText(authCode);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    private void enterTrade() {
        // loginType "1" requires a new command password first; that path ends at reply 25, which
        // starts the session instead of this method.
        if ("1".equals(app.qqAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            app.isTradeLogin = true;
            startTradeSession();
            // The time is saved after the session starts, and the host activity is closed last.
            saveLoginTime();
            getActivity().finish();
        }
    }

    private void initAccountTypes() {
        // The config is loaded only once here; showBroker replaces it after a broker change.
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        String rawAccountTypes = tradeConfig.getValue("login", "账号类型", "");
        String rawSafeTypes = tradeConfig.getValue("login", "安全方式", "");
        app.fileVersion = tradeConfig.getValue("base", "ver", "");
        DebugLog.logInfo(logTag, "账号类型:" + rawAccountTypes);
        DebugLog.logInfo(logTag, "安全方式:" + rawSafeTypes);
        // Entries are '|'-separated and each entry is comma-separated; Java's split gives one
        // empty element for an empty value, so index 0 always exists and get(0) below is never
        // null.
        String[] accountTypeArray = rawAccountTypes.split("\\|");
        accountTypeOptions.clear();
        if (accountTypeArray.length > 0) {
            for (int i = 0; i < accountTypeArray.length; i++) {
                AccountOption accountOption = new AccountOption();
                // For account types, the label and the code come from tokens 1 and 2 of each entry
                // as StringUtils indexes them.
                accountOption.label = StringUtils.extractToken(accountTypeArray[i], 1, ',');
                accountOption.code = StringUtils.parseIntAtIndex(accountTypeArray[i], 2, ',');
                StringUtils.parseIntAtIndex(accountTypeArray[i], 3, ',');
                accountTypeOptions.put(i, accountOption);
            }
        }
        // A saved choice wins; otherwise the first configured type is used.
        int selectedAccountType =  app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (selectedAccountType == -1) {
            selectedAccountType = accountTypeOptions.get(0).code;
        }
        // Code 7 labels the field as a customer number; every other code labels it as a capital
        // account.
        if (selectedAccountType == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = selectedAccountType;
        String[] authTypeArray = rawSafeTypes.split("\\|");
        authTypeOptions.clear();
        if (accountTypeArray.length > 0) {
            for (int j = 0; j < authTypeArray.length; j++) {
                AccountOption accountOption = new AccountOption();
                accountOption.label = StringUtils.extractToken(authTypeArray[j], 1, ',');
                // Safe types take their code from token 3, not token 2 as account types do.
                accountOption.code = StringUtils.parseIntAtIndex(authTypeArray[j], 3, ',');
                StringUtils.parseIntAtIndex(authTypeArray[j], 2, ',');
                authTypeOptions.put(j, accountOption);
            }
        }
        // Runs after the option list is rebuilt because it reads authTypeOptions and sets safeType
        // from it.
        refreshAuthCodeMode();
    }

    private void updateSavedAccounts() {
        // Scans slots 0..COUNTQQ and removes the first one whose stored name equals accountName,
        // so re-logging an account does not keep a second copy.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, storage, "QQ_Account" + i) != null
                    && TextUtils.equals(AccountStore.loadAccount(gson, storage, "QQ_Account" + i).accName, accountName)) {
                AccountStore.removeAccount(storage, "QQ_Account" + i);
                break;
            }
        }

        //保存model类
        saveCurrentAccount();
        //保存账号的个数
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    private void refreshAuthCodeMode() {
        // With no auth options, safeType and the auth views stay as they are.
        if (authTypeOptions.size() <= 0) {
            return;
        }
        int selectedAuthType = app.spUtils.getIntWithDefault("auth_code_qq", -1);
        if (selectedAuthType == -1) {
            selectedAuthType = authTypeOptions.get(0).code;
        }
        // A single option forces its code whatever was saved; code 0 shows the captcha image and
        // hides the chooser button, any other code shows the chooser button labelled with that
        // option.
        if (authTypeOptions.size() == 1) {
            selectedAuthType = authTypeOptions.get(0).code;
            if (authTypeOptions.get(0).code == 0) {
                authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                checkButton.setVisibility(View.GONE);
                authCodeImage.setVisibility(View.VISIBLE);
                authCodeInput.setHint("请输入验证码");
            } else {
                authCodeImage.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeInput.setHint("请口令验证码");
                authCodeInput.setText("");
                checkButton.setText(authTypeOptions.get(0).label);
            }
        } else {
            // With several options, the button takes the label of the option matching the saved
            // code; if no option matches, the button text is left unchanged but safeType still
            // takes the saved code.
            for (int i = 0; i < authTypeOptions.size(); i++) {
                if (authTypeOptions.get(i).code == selectedAuthType) {
                    checkButton.setText(authTypeOptions.get(i).label);
                    break;
                }
            }
            // For example, options with codes 0 and 4 and a saved value of 4 hide the captcha
            // image, switch the field to masked digits and clear it.
            if (selectedAuthType == 0) {
                authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                authCodeImage.setVisibility(View.VISIBLE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeInput.setHint("请输入验证码");
            } else {
                authCodeImage.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeInput.setHint("请输入口令验证码");
                authCodeInput.setText("");
            }
        }
        // This is the only place the configured auth type becomes safeType; the pickers and the
        // code-34 retry change it afterwards.
        safeType = selectedAuthType;
    }

    private void saveLoginTime() {
        // Stored as, for example, "2024-01-05 09:30:00" in local time.
        SimpleDateFormat daFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = daFormat.format(new Date());
        DebugLog.logError("当前时间：" + time);
        app.spUtils.putEncryptedString("login_time_qq", time + "");
    }

    private void saveCurrentAccount() {
        // The count is increased before writing, so the new record goes into slot COUNTQQ + 1 of
        // the old count.
        app.COUNTQQ++;
        Account model = new Account();
        String accountName = this.accountName;
        String password = tradePassword;
        model.accName = accountName;
        model.accPwd = password;

        // Each holder account returned by the login becomes one Shares entry in the stored record.
        for (AccountInfo.StockHolderInfo stockHolderInfo : app.qqAccountInfo.gdzhList) {
            String gdzh = stockHolderInfo.gdzh;
            Shares shares = new Shares();
            shares.shaName = gdzh;
            model.lst.add(shares);
        }

        AccountStore.saveAccount(model, gson, storage, "QQ_Account" + app.COUNTQQ);
    }

    private void showTradeAddressDialog() {
        // Reads the full saved list rather than tradeAddresses, so the picker offers every server
        // even when login used a single filtered address.
        List<String> addressList = app.spUtils.getStringList("addr_trade_qq");
        String tradeAddress = app.mConnectAddress.qqAddress;
        if (addressList == null || addressList.size() < 1) {
            return;
        }
        List<String> labels = new ArrayList<>();
        int selectedIndex = 0;
        int index = 0;
        for (String addressItem : addressList) {
            // The display label is the entry's token 2 split on '|'; the entry equal to the live
            // address gets a current-server suffix and becomes the preselected row.
            String label = StringUtils.extractToken(addressItem, 2, '|');
            if (TextUtils.equals(addressItem, tradeAddress)) {
                label = label + " (当前连接服务器)";
                selectedIndex = index;
            }
            labels.add(label);
            index++;
        }
        addressDialogShowing = true;
        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(context);
        singleChoiceDialog.setDialogTitle("选择交易服务器");
        singleChoiceDialog.setData(labels, selectedIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String text, int position) {
                List<String> targetList = new ArrayList<>();
                // The chosen server is passed alone, so connectTrade tries only that address
                // unless app.addressTest overrides it.
                targetList.add(addressList.get(position));
                DebugLog.logInfo("address==选择==>" + targetList.get(0));
                connectTrade(targetList);
                addressDialogShowing = false;
            }
        });
        // Dismissing without a choice also clears the flag, so later connection errors show their
        // dialog again.
        singleChoiceDialog.setOnDismissListener(d -> addressDialogShowing = false);
        singleChoiceDialog.show();
    }

    private void showModifyPwdDialog() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(context);
        multiFunctionDialog.setDialogTitle("修改口令");
        multiFunctionDialog.showCustomView(contentView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String itemText, int position) {
                // The dialog's confirm action runs the field checks in modfiyPwd; a failed check
                // only shows a toast.
                modfiyPwd(contentView);
            }
        });
        multiFunctionDialog.show();
    }

    private void startTradeSession() {
        // Saving the plain account here is what initAdapter restores, masked, on the next start.
        app.spUtils.putEncryptedString("account_qq", accountName);
        updateSavedAccounts();
        // The heartbeat is started on a separate new thread rather than on the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
            }
        }).start();
        EventBus.getDefault().post(new LoginEvent(1, 3));
    }

    private void showRiskInfoDialog() {
        // An empty RiskInfo skips the dialog and enters trading directly; the button labels come
        // from MutualInfo.
        String riskInfo = app.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.qqAccountInfo.mBasicInfo.MutualInfo);
            //风险提示框
            SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bundle);
            String forceRiskBJ = app.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    sdxDialog.dismiss();
                    // Empty or "0" ForceRiskBJ: key "0" only closes the dialog, any other key
                    // enters trading; the later checks then match neither "1" nor "2" and do
                    // nothing.
                    if (TextUtils.isEmpty(forceRiskBJ) || "0".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {
                            return;
                        }
                        enterTrade();
                    }
                    // ForceRiskBJ "1": key "0" closes, keys "1" and "2" enter, keys "3" and "4"
                    // open the risk agreement instead.
                    if ("1".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {
                            return;
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            enterTrade();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {//风险协议
                            String qurl = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qurl)) {
                                // Any value starting with "http" opens in a browser (this prefix
                                // also covers "https"); any other value must contain a comma, and
                                // the first character of its second field becomes protocolIndex,
                                // for example "x,5a" gives "5".
                                if (qurl.toLowerCase().startsWith("http") || qurl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(qurl));
                                    startActivity(intent);
                                } else {
                                    String[] split = qurl.split(",");
                                    protocolIndex = split[1].substring(0, 1);
                                    DebugLog.logDebug(logTag, "mutualInfoClick: " + protocolIndex);
                                    // Starts the question, answer and paper request chain handled
                                    // by replies 36, 37 and 39.
                                    sendProtocolIndex(protocolIndex);
                                }
                            }

                            return;
                        }
                    }
                    String mutualBJ = app.qqAccountInfo.mBasicInfo.MutualBJ;
                    // ForceRiskBJ "2": key "0" only records the choice when MutualBJ is "1" and
                    // does not enter; keys "1" and "2" record when required and then enter; "3"
                    // and "4" open the agreement.
                    if ("2".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(mutualBJ)) {  //如果要求留证
                                sendMutualValue(button.key);
                            }
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            if ("1".equals(mutualBJ)) {  //如果要求留证
                                sendMutualValue(button.key);
                                enterTrade();
                            } else {
                                enterTrade();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {//风险协议
                            String qurl = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qurl)) {
                                if (qurl.toLowerCase().startsWith("http") || qurl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(qurl));
                                    startActivity(intent);
                                } else {
                                    String[] split = qurl.split(",");
                                    protocolIndex = split[1].substring(0, 1);
                                    DebugLog.logDebug(logTag, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolIndex(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            sdxDialog.show(getFragmentManager(), "riskInfo");
        } else {
            enterTrade();
        }
    }

    public void modfiyPwd(View view) {
        EditText pwdEt = view.findViewById(R.id.et_pwd);
        EditText newPwdEt = view.findViewById(R.id.et_newPwd);
        EditText confirmPwdEt = view.findViewById(R.id.et_confirmPwd);

        String userPwd = pwdEt.getText().toString().trim();
        // Checks run in order: old password, new password, confirmation, then that new and
        // confirmation match exactly after trimming.
        if (TextUtils.isEmpty(userPwd)) {
            showToast("请输入原密码");
            return;
        }

        String userNewPwd = newPwdEt.getText().toString().trim();
        if (TextUtils.isEmpty(userNewPwd)) {
            showToast("请输入新密码");
            return;
        }
        String userConfirmPwd = confirmPwdEt.getText().toString().trim();
        if (TextUtils.isEmpty(userConfirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(userNewPwd, userConfirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }

        // Set before the request so reply 25 stores the new value; a failed change leaves it set
        // to the new value.
        commandPassword = userNewPwd;
        requestModifyPwd(userPwd, userNewPwd, 4);
    }

    private void connectTrade(List<String> tradeAddress) {
        addressDialogShowing = false;
        // A non-empty app.addressTest replaces the given addresses and is also saved as the stored
        // address list.
        List<String> temAddr = app.addressTest;
        if (!temAddr.isEmpty()) {
            app.spUtils.putStringList(temAddr, "addr_trade_qq");
            tradeAddress = temAddr;
        }
        showLoading("登录中，请稍侯...");
        // A null network object after init means no usable address, so the loading view is removed
        // and no request is sent.
        app.initQqTradeNet(tradeAddress);
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        // Replies for this connection are routed to this fragment's handler.
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(logTag, "是否断开连接：" + app.mTradeqqNet.isSocketReady());
        // A socket that is not ready starts with a version request; a ready one goes straight to
        // the connect call with a fixed tag string.
        if (!app.mTradeqqNet.isSocketReady()) {
            app.mTradeqqNet.requestVersion();
        } else {
            app.mTradeqqNet.startOptionConnect("20090514.01");
        }
    }

    /**
     * 发送投资者的签名信息
     */
    private void sendMutualValue(String key) {
        // Sends the investor's key choice with the account and password stored on login; no reply
        // code for it is handled here.
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = key;

        app.mTradeqqNet.requestSdx4(sdxInfo);
    }

    /**
     * 取试题
     */
    private void sendProtocolIndex(String index) {
        // Reply 36 fills riskQuestions and then calls requestRiskInfo with the same index.
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;

        app.mTradeqqNet.requestSdx36(sdxInfo);
    }

    /**
     * 取试题答案
     */
    private void requestRiskInfo(String index) {
        // Reply 37 attaches answers to the questions and then calls submitRiskAnswers.
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;

        app.mTradeqqNet.requestSdx37(sdxInfo);
    }

    /**
     * 取试卷信息
     */
    private void submitRiskAnswers(String index) {
        // Reply 39 carries the paper title and opens RiskCheckActivity with the collected
        // questions.
        app.mTradeqqNet.setHandler(handler);
        SdxInfo model = new SdxInfo();
        model.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        model.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        model.ProtocalIndex = index;

        app.mTradeqqNet.requestSdx39(model);
    }

    private void showErrorDialog(String error) {
        // Suppressed while the server picker is open, which stops an error from covering the
        // picker.
        if (addressDialogShowing) {
            return;
        }
        try {
            // Only one error dialog is kept: a showing one is closed and dropped before the new
            // one is built.
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(context, "提示", error, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    // OK leads from the error to the server picker, where a choice reconnects to
                    // that address.
                    showTradeAddressDialog();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            // Failures while building or showing the dialog are only logged.
            DebugLog.logError(logTag + "--->DialogShow:" + e.toString());
        }
    }


    public void startLogin(final String accountName, final String pw, final int accountType) {
        // The IP lookup and the request are both made inside CallbackUtil.execute, not on the
        // calling stack.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendTradeLogin(accountName, pw, accountType, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    private void sendTradeLogin(String accountName, String tradePassword, int loginType, String ip) {
        DebugLog.logInfo(logTag, "IMEI:" + app.IMEI);
        // The handler is set again before each request so the reply reaches this fragment.
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = loginType;
        // att and market are fixed values for every login from this screen.
        bean.att = 6;
        bean.market = 0;

        bean.account = accountName;
        bean.tradePwd = tradePassword;
        bean.phone = app.spUtils.getString2("phone");
        bean.ip = ip;
        bean.mac = DeviceInfoUtil.getMacAddress2(context);
        bean.imei = app.IMEI;
        bean.imsi = app.IMSI;
        bean.iccid = app.ICCID;
        bean.lineNumber = app.LINENUMBER;
        bean.version = "V5.4.0.63(20210309)"; //版本号
        bean.code_yyb = app.yybCode;
        bean.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE; //系统版本号
        // Only safeType 4 sends the typed field as safePwd; the captcha mode and all others send
        // an empty string.
        if (safeType == 4) {
            bean.safeType = safeType;
            bean.safePwd = authCodeInput.getText().toString().trim();
        } else {
            bean.safeType = safeType;
            bean.safePwd = "";
        }
        bean.fileVersion = app.fileVersion;
        app.mTradeqqNet.requestLogin(bean);
        // The whole serialized bean, password included, is stored encrypted under qqlogin_info
        // after each request.
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(bean));
    }

    private void showBroker(BrokersInfo brokersInfo) {
        brokerNameText.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;

        String resourceName = "appicon_" + brokersInfo.qsdm;
        // Looks up an icon named from the broker code; getIdentifier returns 0 when it is missing,
        // which falls back to the default login icon.
        int imgId = getResources().getIdentifier(resourceName, "mipmap", context.getPackageName());
        DebugLog.logInfo(logTag, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        Set<String> brokerAddresses = new HashSet();

        //先获取服务器上的
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(logTag, "serverAddrList=" + serverAddrList);
            // The number of '|' characters sets how many keys are tried: three gives addr1, addr2
            // and addr3; the first empty lookup ends the loop early.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String addrItem = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addrItem)) {
                    break;
                }
                // Keeps only entries that name the current broker and drops those containing "股票".
                if (addrItem.contains(brokersInfo.qsName)) {   //筛选出 属于当前券商 且过滤掉股票
                    if (!addrItem.contains("股票")) {
                        DebugLog.logInfo(logTag, "serveraddr:" + addrItem);
                        // The whole entry is stored. The set removes duplicates
                        // between the server list and the bundled brokers.cfg list, but it does
                        // not keep their order.
                        brokerAddresses.add(addrItem);
                    }
                }
            }
        }

        IniFile brokerConfig = new IniFile();
        // The bundled brokers.cfg list is merged into the same set after the server list, using
        // the same filters.
        brokerConfig.parse(brokerConfig.readAsset(context, "brokers.cfg"));
        String localAddressList = brokerConfig.getValue("addr_list", "add", "");
        DebugLog.logInfo(logTag, "addrList=" + localAddressList);
        int locaCount = countOccurrences(localAddressList, "|");
        for (int i = 1; i <= locaCount; i++) {
            String addrItem = StringUtils.extractField(localAddressList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addrItem)) {
                break;
            }

            if (addrItem.contains(brokersInfo.qsName)) {
                if (!addrItem.contains("股票")) {
                    DebugLog.logInfo(logTag, "localaddr:" + addrItem);
                    brokerAddresses.add(addrItem);
                }
            }
        }

        List<String> brokerList = new ArrayList<>();
        brokerList.addAll(brokerAddresses);
        for (String addrItem : brokerList) {
            DebugLog.logInfo(logTag, "Final addr--->" + addrItem);
        }
        // The merged list replaces the stored one, so later server pickers show only this broker's
        // addresses.
        app.spUtils.putStringList(brokerList, "addr_trade_qq");
        tradeAddresses = filterAddresses(brokerList, app.spUtils.getString2("select_addr_trade_qq"));
        // The configuration is reset and reloaded before initAccountTypes so the option lists
        // match the new broker.
        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();
        initAccountTypes();
    }

    private int countOccurrences(String text, String keyword) {
        int count = 0;
        // -2 marks the first pass so the search starts at index 0; after that each search starts
        // one past the previous match.
        int startIndex = -2;
        while (startIndex != -1) {
            if (startIndex == -2) {
                startIndex = -1;
            }
            // For "a|b|c" and "|" the matches are at 1 and 3, so the count is 2; empty text gives
            // 0.
            startIndex = text.indexOf(keyword, startIndex + 1);
            if (startIndex != -1) {
                count++;
            }
        }
        return count;
    }

    // 取第一个包含所选地址的服务器，没有匹配时返回全部地址
    private List<String> filterAddresses(List<String> addressList, String selectedAddr) {
        List<String> filteredList = new ArrayList<>();
        // Only the first matching entry is kept, so at most one address comes back when a match
        // exists.
        if (!TextUtils.isEmpty(selectedAddr)) {
            for (String addressItem : addressList) {
                if (addressItem.contains(selectedAddr)) {
                    filteredList.add(addressItem);
                    break;
                }
            }
        }
        if (filteredList.size() == 0) {
            // With no match, or an empty selection, the caller's own list object is returned
            // rather than a copy.
            return addressList;
        }
        return filteredList;
    }

    private void requestModifyPwd(String oldPwd, String newPwd, int pwdType) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean model = new ModfiyPwdBean();
        // The account and current password come from the login's basic info; the old and new
        // values are the ones typed in the dialog.
        model.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        model.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        model.pwd = oldPwd;
        model.newPwd = newPwd;
        model.pwdType = pwdType;
        app.mTradeqqNet.requestModifyPwd(model);
    }

    /**
     * One choice parsed from the trade config: the label shown in pickers and the integer code
     * sent to the server.
     */
    private class AccountOption {
        public String label = "";
        public int code;
    }

    private void showAccountTypePicker(final SparseArray<AccountOption> options) {
        String[] items = new String[options.size()];
        // When several options share the current code, the last one becomes the preselected row.
        int defaultIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType) {
                defaultIndex = i;
            }
            items[i] = options.get(i).label;
        }

        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(getActivity());
        multiFunctionDialog.showListWithSelection(items, defaultIndex, new MultiFunctionDialog.ItemSelectListener() {

            @Override
            public void onItemSelected(String itemText, int position) {
                // The choice is saved so initAccountTypes picks it up next time instead of the
                // first option.
                app.spUtils.putInt("account_type_qq", options.get(position).code);
                accountType = options.get(position).code;
                // Code 7 relabels the field as a customer number, matching the rule in
                // initAccountTypes.
                if (options.get(position).code == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        multiFunctionDialog.show();
    }

    private void showAuthTypePicker(final SparseArray<AccountOption> options) {
        String[] items = new String[options.size()];
        int defaultIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            // Preselects the row whose code equals the current safeType, or row 0 when none does.
            if (options.get(i).code == safeType) {
                defaultIndex = i;
            }
            items[i] = options.get(i).label;
        }
        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(getActivity());
        multiFunctionDialog.showListWithSelection(items, defaultIndex, new MultiFunctionDialog.ItemSelectListener() {

            @Override
            public void onItemSelected(String itemText, int position) {
                // Saved under auth_code_qq, which refreshAuthCodeMode reads on the next setup.
                app.spUtils.putInt("auth_code_qq", options.get(position).code);
                safeType = options.get(position).code;
                // Code 0 shows the captcha image and draws a new code; any other code hides the
                // image and clears the field for a masked numeric entry.
                if (options.get(position).code == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);//验证码
                    authCodeInput.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                checkButton.setText(itemText);
            }
        });
        multiFunctionDialog.show();
    }
}
