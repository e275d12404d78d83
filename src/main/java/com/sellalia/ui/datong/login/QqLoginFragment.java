/*
 * Runs the sign-in screen for options trading: it picks a broker and its server addresses, reads
 * login options from the trade config, checks input, and drives the login exchange through
 * app.mTradeqqNet. After findViews and initAdapter set up the widgets and saved values, a login
 * click collects phone identifiers (asking for permission if needed) and calls login(), which
 * connects or handshakes with handler as the reply target. Replies arrive in handleResultMessage:
 * the handshake reply triggers loginTrade, and a successful login runs the optional hint, risk and
 * assessment dialogs before finishLogin. finishLogin either asks for a new command password or
 * calls startTradeSession, which saves the account, starts the heartbeat and closes the host
 * activity. State is shared through the app object (mTradeqqNet, qqAccountInfo, COUNTQQ,
 * isTradeLogin) and through the safeType, accountType and addressSelecting fields.
 */
package com.sellalia.ui.datong.login;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import com.sellalia.utils.StringUtils;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.Account;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.BrokersEvent;
import com.sellalia.common.bean.BrokersInfo;
import com.sellalia.common.bean.ModfiyPwdBean;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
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

import trade.protocol.RecordSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 期权交易登录界面
 */
public class QqLoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = QqLoginFragment.class.getSimpleName();

    private TextView brokerNameText;
    private ImageView brokerIcon;
    private LinearLayout loginQqLayout; // 分钟设置布局
    private TextView minuteText;//分钟文本
    private EditText accountInput;
    private EditText pwdInput;
    private EditText authCodeInput;
    private TextView accountTypeText;
    private ImageView userIcon;
    private Button loginButton;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    private TextView clearView;//清除账号图标
    private Button authTypeButton;

    private DialogUtils dialogUtils;

    /**
     * Account actually sent to the server; it can differ from the field text when that text shows
     * the masked form of fundAccountCode.
     */
    private String accountName;
    /**
     * Password from the password field, read on each login click and again when the handshake
     * reply arrives; copied into qqAccountInfo and into the saved account.
     */
    private String tradePwd;
    /**
     * Preference store that AccountStore uses for the numbered QQ_Account slots.
     */
    public PreferenceHelper accountStore;
    public Gson gson = new Gson();
    /**
     * Text of the auth field captured at the handshake reply, or the new password set in
     * modfiyPwd; copied into CommandPassWord after a successful login or password change.
     */
    private String commandPassword;

    /**
     * Passed to login() on each login click; holds either the single entry matching the saved
     * selection or the full list (see filterAddresses).
     */
    private List<String> tradeAddresses;  // 交易服务器地址段
    private LoginProgressPopup minutePopup;
    private IniFile tradeConfig = null;        //trade.cfg配置文件

    /**
     * Read from the LoginAuthCode section in findViews; initAdapter and validateAuthCode only
     * treat the value 1 as "on".
     */
    private int authCodeMode = -1;      // 验证码模式:0代表不启用，1代表启用
    private String authCode;            // 验证码
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();

    /**
     * Unmasked account kept while the field shows a masked form; set from saved preferences or
     * from the account manager result.
     */
    private String fundAccountCode;  // 资金账号

    /**
     * Code of the chosen security option. 0 turns on the local captcha check in validateAuthCode,
     * 4 sends the auth field text as safePwd, and a 102 reply with the binding message can switch
     * it to 1 and retry.
     */
    private int safeType;            // 安全方式

    private int accountType;   // 7-客户号，其他-资金账号
    /**
     * Keys are positions 0..n-1 in config order, so get(i) and get(which) line up with dialog
     * rows.
     */
    private SparseArray<Option> accountTypeOptions = new SparseArray<>();   // 不同类型的账户选项
    private SparseArray<Option> authCodeOptions = new SparseArray<>();      // 不同类型的验证方式
    /**
     * True while the server picker is open; showErrorDialog does nothing then, so connection
     * errors from a retry do not stack dialogs.
     */
    private boolean addressSelecting;

    /**
     * When the SmsSwitch flag is 1 and no phone number is saved, AuthCodeActivity is opened first
     * with request code 1; its result reaches onActivityResult, where result code 0
     * (Activity.RESULT_CANCELED) finishes the host activity.
     */
    @Override
    public int getLayoutId() {
        int loginRequired = app.getMIniFile().getInt("SmsSwitch", "switch", 0);
        if (loginRequired == 1) {
            String phoneNumber = app.spUtils.getString2("phone");
            if (TextUtils.isEmpty(phoneNumber)) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_qq;
    }

    @Override
    public void initAdapter() {
        // initBrokers can call updateBrokerInfo, which already runs loadLoginConfig; the next call
        // loads it again, so the account and auth options end up the same either way.
        initBrokers();
        loadLoginConfig();
        // 本地保存了资金账号
        String fundAccountCode = app.spUtils.getString2("account_qq");
        if (!TextUtils.isEmpty(fundAccountCode)) {
            this.fundAccountCode = fundAccountCode;
            // The field gets the masked form while fundAccountCode keeps the real value. The
            // cursor then moves to the end of the shown text.
            this.accountInput.setText(StringUtils.maskMiddle(fundAccountCode));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
        // 登录分时进度
        String minute = app.spUtils.getString2("ProgressTimeQQ_progress");
        // A saved minute value wins and is copied into app.ProgressTimeQQ; otherwise the label
        // shows whatever app.ProgressTimeQQ already holds.
        if (!TextUtils.isEmpty(minute)) {
            minuteText.setText(minute + "分钟");
            app.ProgressTimeQQ = minute;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }
        // 是否显示验证码
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // Combines the saved address list with the saved selection, so a login uses one server
        // when the selection matches an entry.
        this.tradeAddresses = filterAddresses(app.spUtils.getStringList("addr_trade_qq"), app.spUtils.getString2("select_addr_trade_qq"));
    }

    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Read here so that initAdapter can choose whether to show the captcha row.
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        this.brokerNameText = rootView.findViewById(R.id.tv_qs);
        this.brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        this.accountInput = rootView.findViewById(R.id.et_user);
        this.pwdInput = rootView.findViewById(R.id.et_pwd);
        this.accountTypeText = rootView.findViewById(R.id.tv_type);
        this.loginButton = rootView.findViewById(R.id.btn_login_trade);
        this.loginQqLayout = rootView.findViewById(R.id.layout_loginqq_on);
        this.minuteText = rootView.findViewById(R.id.tv_loginqq_minute);
        this.userIcon = rootView.findViewById(R.id.iv_user);
        this.authCodeInput = rootView.findViewById(R.id.et_authCode);
        this.authCodeImage = rootView.findViewById(R.id.iv_authCode);
        this.authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        this.clearView = rootView.findViewById(R.id.tv_clear);
        this.accountStore = PreferenceHelper.getInstance(context);
        // Restores the number of saved account slots; updateSavedAccounts and saveQqAccount use it
        // as the highest slot index.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        authTypeButton = rootView.findViewById(R.id.bt_check);
        // The watcher toggles the clear icon as the account text changes.
        accountInput.addTextChangedListener(accountWatcher);
        bindClickListeners();
    }

    /**
     * 初始化基本设置
     */
    public void initBrokers() {
        // Does nothing unless the ini login qsdm is 0. A saved nonzero broker code rebuilds
        // app.mBrokersInfo and loads its addresses; otherwise the label asks the user to pick a
        // broker. The broker row only becomes clickable when no broker is set or app.isGpLogin is
        // false.
        int qsdm = app.getMIniFile().getInt("login", "qsdm", -1);
        if (qsdm == 0) {
            if (app.spUtils.getInt("brokers_code") != 0) {
                app.mBrokersInfo = new BrokersInfo();
                app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
                updateBrokerInfo(app.mBrokersInfo);
            } else {
                brokerNameText.setText("请选择券商");
            }
            rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
            if (app.mBrokersInfo == null || !app.isGpLogin) {
                rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }
    }

    /**
     * Every button and icon here is routed to onClick, which dispatches on the view id.
     */
    protected void bindClickListeners() {
        loginButton.setOnClickListener(this);   // 登录
        loginQqLayout.setOnClickListener(this); // 点击分钟设置
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authTypeButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }


    /**
     * Handles every click bound in bindClickListeners; the broker row uses brokerClickListener
     * instead.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        String account;
        switch (v.getId()) {
            case R.id.btn_login_trade:
                // Clearing this lets connection errors from this attempt show their dialog again.
                addressSelecting = false;
                account = accountInput.getText().toString().trim();
                tradePwd = pwdInput.getText().toString().trim();
                // Checks run in order: network, account, password, then captcha. The first failure
                // shows a message and stops the login.
                if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                    showMessageDialog("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(account)) {
                    showToast("输入账户不能为空！");
                    return;
                }
                // Built from the typed text and fundAccountCode, so the masked text shown in the
                // field is not sent as the account.
                this.accountName = StringUtils.fallbackIfMasked(account, fundAccountCode);
                if (TextUtils.isEmpty(tradePwd)) {
                    showToast("输入密码不能为空！");
                    return;
                }
                if (!validateAuthCode()) return;
                // Without READ_PHONE_STATE, permission request 122 is made and the login continues
                // in onRequestPermissionsResult; with it, identifiers are read now and login
                // starts at once.
                int phoneStatePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);
                if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceInfoUtil.getImei(getActivity());
                    app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    login(tradeAddresses);
                }
                break;
            // The chosen minute is saved encrypted and mirrored to app.ProgressTimeQQ, which
            // initAdapter reads back on the next start.
            case R.id.layout_loginqq_on:               // 点击分钟设置
                minutePopup = new LoginProgressPopup(getActivity(), 0);
                minutePopup.setAnimationStyle(R.style.PopupAnimation);
                if (minutePopup.isShowing()) {
                    minutePopup.dismiss();
                } else {
                    minutePopup.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    minutePopup.isShowing();
                    minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {

                        @Override
                        public void onLogin(String minute) {
                            minuteText.setText(minute + "分钟");
                            app.spUtils.putEncryptedString("ProgressTimeQQ_progress", minute);
                            app.ProgressTimeQQ = minute;
                        }
                    });
                }
                break;
            case R.id.iv_user:                         // 打开账号管理
                intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 13);
                // Request code 0; the returned account is applied in onActivityResult.
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_authCode:                     // 点击刷新验证码
                refreshAuthCode();
                break;
            case R.id.iv_accType:                      // 点击选择账号类型
                DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypeOptions.size());
                // One or zero options means there is nothing to choose, so no dialog is shown.
                if (accountTypeOptions.size() <= 1) return;
                showAccountTypeDialog(accountTypeOptions);
                break;
            case R.id.bt_check:                        // 点击验证方式
                if (authCodeOptions.size() <= 1) return;
                showAuthCodeTypeDialog(authCodeOptions);
                break;
            case R.id.tv_clear:                        // 清除资金账号
                // The watcher then hides the clear icon; fundAccountCode keeps its value.
                accountInput.setText("");
                break;
            default:
        }

    }

    /**
     * 接收券商选择事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        // Runs on the main thread for each BrokersEvent. A null broker is ignored; otherwise the
        // UI, addresses and login config are refreshed, and code and name are saved for
        // initBrokers to restore later.
        BrokersInfo info = event.getBrokers();
        if (info == null) {
            return;
        }
        updateBrokerInfo(info);
        app.spUtils.putInt("brokers_code", info.qsdm);
        app.spUtils.putEncryptedString("brokers_name", info.qsName);
    }

    /**
     * Only request 122 is handled. Login goes ahead either way: on denial the identifiers are
     * filled with fixed text for IMEI and IMSI and empty strings for ICCID and line number.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 122:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(context);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(context);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(context);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(context);
                    login(tradeAddresses);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    login(tradeAddresses);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Branches on resultCode alone, not requestCode, so result code 0 from either started activity
     * finishes the host activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String account;
        switch (resultCode) {
            case 0:
                getActivity().finish();
                break;
            case 577:
                // Result 577 carries the chosen account: the real value goes into fundAccountCode,
                // the masked form into the field, and the cursor moves to the end.
                account = data.getStringExtra("account_qq_zjzh");
                fundAccountCode = account;
                accountInput.setText(StringUtils.maskMiddle(account));
                accountInput.setSelection(accountInput.getText().toString().trim().length());
                break;
            default:
                break;
        }
    }

    /**
     * 券商选择事件
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {

        // Only rl_account is expected here. Broker changes are applied in onEvent when a
        // BrokersEvent arrives.
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.rl_account) {
                Intent intent = new Intent(context, QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * 输入内容监听
     */
    TextWatcher accountWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        // The clear icon is visible only while the account field has text.
        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Dispatches trade-net replies on msg.what, with arg1, arg2 and obj as sub-codes. Most failure
     * branches end with refreshAuthCode so the next attempt needs a new captcha.
     */
    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 106:
                // Any 106 reply marks the trade login as down. arg1 1 opens the error dialog with
                // a server choice; any other arg1 shows obj as a toast when it is a String.
                app.isTradeLogin = false;
                dismissLoading();
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 204:
                dismissLoading();
                // The error dialog with a server choice appears only while the network is up;
                // without network a toast is shown instead.
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            // 连接服务器完成
            case 100:
                // The [146,0] reply to the handshake sent by login(): password and auth text are
                // re-read so the request matches the current fields.
                if (msg.arg2 == 146 && msg.arg1 == 0) {
                    tradePwd = pwdInput.getText().toString().trim();
                    commandPassword = authCodeInput.getText().toString().trim();
                    loginTrade(accountName, tradePwd, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    // The login settings are copied into the shared account info, where later
                    // password and risk requests read them.
                    app.qqAccountInfo.mBasicInfo.safeType = safeType;              // 安全方式
                    app.qqAccountInfo.mBasicInfo.accountType = accountType;        // 账号类型
                    app.qqAccountInfo.mBasicInfo.PassWord = tradePwd;              // 登录密码
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    // 动态测评开关
                    if (app.qqSdxEnable) {
                        String accString = app.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accString)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accString);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment fragment = SdxDialogFragment.newInstance(bundle);
                            fragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    fragment.dismiss();
                                    checkRiskInfo();
                                }
                            });
                            fragment.show(getFragmentManager(), "accounthint");
                        } else {
                            // 登录后的业务流程：检查风险信息—检查动态测评—登录成功
                            checkRiskInfo();
                        }
                    } else {                // 登录后的业务流程：登录成功
                        finishLogin();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    // 保存在内存中，下次使用
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    app.isTradeLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    getActivity().finish();
                } else if (msg.arg2 == 18 && msg.arg1 == 0) {
                    // Runs only when obj is a RecordSet; the dialog text comes from
                    // Compwdforcmodiflag.
                    if (msg.obj instanceof RecordSet) {
                        showAssessmentDialog(app.qqAccountInfo.mBasicInfo.Compwdforcmodiflag);
                    }
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String stMess = (String) msg.obj;
                    int qsdm = app.getMIniFile().getInt("login", "qsdm", 0);
                    // For ini broker code 34, the binding message switches safeType to 1 and
                    // resends the login. Because safeType is then 1, a second such message falls
                    // through to the normal error path, so there is only one retry.
                    if (qsdm == 34 && safeType != 1 && stMess.contains("您的账户已做过机器绑定")) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginTrade(accountName, tradePwd, accountType);
                        return;
                    } else {
                        dismissLoading();
                        // Both returns here skip the refreshAuthCode call at the end of this case.
                        if (stMess.contains("连接交易服务器失败")) {
                            showErrorDialog("连接交易服务器失败!");
                            return;
                        } else {
                            // A generic message is shown only when no error dialog from
                            // dialogUtils is already on screen.
                            if (dialogUtils == null || !dialogUtils.isShowing()) {
                                showMessageDialog((String) msg.obj);
                            }
                        }
                    }
                }
                refreshAuthCode();
                break;
            default:
                break;
        }
    }

    /**
     * 检查风险信息
     */
    private void checkRiskInfo() {
        // An empty RiskInfo completes the login at once. Otherwise the dialog buttons come from
        // MutualInfo, and each press refreshes the captcha and closes the dialog before acting on
        // the key.
        String riskInfo = app.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.qqAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment fragment = SdxDialogFragment.newInstance(bundle);
            String forceRiskFlag = app.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            fragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    refreshAuthCode();
                    fragment.dismiss();
                    String mutualFlag = app.qqAccountInfo.mBasicInfo.MutualBJ;
                    // Key 0 only sends the confirmation, and only when MutualBJ is "1";
                    // finishLogin is not called, so the user stays on the login screen.
                    if ("0".equals(button.key)) {
                        if ("1".equals(mutualFlag)) {
                            sendRiskConfirm(button.key);
                        }
                    } else if ("1".equals(button.key) || "2".equals(button.key)) {
                        if ("1".equals(mutualFlag)) {
                            sendRiskConfirm(button.key);
                            finishLogin();
                        } else {
                            finishLogin();
                        }
                    } else if ("3".equals(button.key) || "4".equals(button.key)) {
                        // Keys 3 and 4 open the URL in a browser when it starts with http, else
                        // the local RiskCheckActivity; an empty URL does nothing and the login
                        // stays unfinished.
                        String url = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(url)) {
                            if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            } else {
                                // 本地风险测评页面
                                try {
                                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle extras = new Bundle();
                                    extras.putInt("from_where", 1);
                                    intent.putExtras(extras);
                                    getActivity().startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if ("99".equals(button.key)) {
                        // The risk table's button calls checkRiskInfo again, so this dialog comes
                        // back afterward.
                        showRiskLevelDialog();
                    } else if ("8".equals(button.key)) {
                        // Key 8 sends a trade-base request with the stored account and password,
                        // and the login is not completed here.
                        TradeBaseBean entity = new TradeBaseBean();
                        entity.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
                        entity.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
                        app.mTradeqqNet.requestTradeBase0(entity);
                    }
                }
            });
            fragment.show(getFragmentManager(), "riskInfo");
        } else {
            finishLogin();
        }
    }

    /**
     * 风险等级对照表
     */
    private void showRiskLevelDialog() {
        // Shows the risk level table loaded from feng_xian_url. The button string uses the same
        // key,label|... form as showAssessmentDialog, giving one button with key 5. Pressing it
        // reopens the risk dialog through checkRiskInfo.
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "风险等级对照表");
        bundle.putString("data_url", getString(R.string.feng_xian_url));
        bundle.putString("dialog_button", "5,确认|");
        final SdxDialogFragment fragment = SdxDialogFragment.newInstance(bundle);
        fragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    checkRiskInfo();
                    fragment.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        fragment.show(getFragmentManager(), "");
    }

    /**
     * 登录完成：需修改口令时弹出修改框，否则进入交易
     */
    private void finishLogin() {
        // loginType "1" requires a new command password: the modify dialog opens, and completion
        // later comes through the arg1 25 reply. Any other value marks trade login, saves the
        // session and time, then closes the host activity.
        if ("1".equals(app.qqAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            app.isTradeLogin = true;
            startTradeSession();
            saveLoginTime();
            getActivity().finish();
        }
    }

    /**
     * 登录前异常验证
     *
     * @return 布尔值
     */
    private boolean validateAuthCode() {
        // Returns true without checking unless safeType is 0 and authCodeMode is 1. The check is
        // an exact, case-sensitive String.equals against the code from refreshAuthCode, and a
        // mismatch also generates a new code.
        if (safeType != 0) return true;
        String value = authCodeInput.getText().toString().trim();
        if (authCodeMode != 1) return true;
        if (value.length() < 1) {
            showMessageDialog("请输入验证码!");
            return false;
        }
        if (!authCode.equals(value)) {
            showMessageDialog("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    /**
     * 更换验证码
     */
    private void refreshAuthCode() {
        // Generates a new four-character code, sets its image as the view background and clears
        // the input, so an earlier entry can never match the new code.
        authCode = captchaGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptchaImage(authCode));
        captchaGenerator.createCaptchaImage(authCode).getBitmap().recycle();
        authCodeInput.setText("");
    }

    /**
     * 发送风险提示确认
     *
     * @param mutualValue mutualValue
     */
    private void sendRiskConfirm(String mutualValue) {
        //风险提示确认
        app.mTradeqqNet.setMainHandler(handler);
        // Sets this fragment's handler first so the reply reaches handleResultMessage; the request
        // uses the account and password saved at login.
        SdxInfo mSdxInfo = new SdxInfo();
        mSdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        mSdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        mSdxInfo.mutualValue = mutualValue;
        app.mTradeqqNet.sendMutualInfo(mSdxInfo);
    }

    /**
     * Suppressed while the server picker is open. Any visible error dialog is replaced; OK opens
     * the server picker, Cancel only closes. Exceptions from building the dialog are logged and
     * not rethrown.
     */
    private void showErrorDialog(String msg) {
        if (addressSelecting) return;
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(context, "提示", msg, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressDialog();
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /*************************************  启动交易服务器  ****************************************/

    private void login(final List<String> address) {
        // The loading indicator stays up until a reply branch or the missing-net branch dismisses
        // it. app.initQqTradeNet gets the addresses first, so a null mTradeqqNet afterwards means
        // no usable address.
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(address);
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setMainHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isDisconnected());
        // A disconnected link goes through connect(), a live one gets the version handshake; both
        // send the same [146,0] handshake here. The result arrives at handler.
        if (app.mTradeqqNet.isDisconnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.sendVersion("20090514.01");
        }
    }

    /**
     * 选择地址弹出框(多地址情况下可选)
     */
    private void showAddressDialog() {
        // Uses the full saved list, not the filtered tradeAddresses. With no saved addresses it
        // returns before addressSelecting is set, so error dialogs stay allowed.
        final List<String> addresses = app.spUtils.getStringList("addr_trade_qq");
        String currentAddress = app.mConnectAddress.qqAddress;
        if (addresses == null || addresses.size() < 1) return;
        final List<String> items = new ArrayList<>();
        int index = 0;
        int i = 0;
        for (String tadeAddr : addresses) {
            // The row label is the token extractToken returns at position 2 with '|' as separator.
            String item = StringUtils.extractToken(tadeAddr, 2, '|');
            // addr_trade_qq holds whole entries, the form qqAddress is set to, so this equality
            // finds the current server.
            if (TextUtils.equals(tadeAddr, currentAddress)) {
                item += " (当前连接服务器)";
                index = i;
            }
            items.add(item);
            i++;
        }
        // From here until a choice or dismissal, showErrorDialog stays silent.
        addressSelecting = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(items, index, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String item, int choice) {
                final List<String> addList = new ArrayList<>();
                // Logging in again uses only the chosen server. addressSelecting is cleared after
                // login() runs, or when the dialog is closed without a choice.
                addList.add(addresses.get(choice));
                DebugLog.logInfo("address==选择==>" + addList.get(0));
                login(addList);
                addressSelecting = false;
            }
        });
        dialog.setOnDismissListener(d -> addressSelecting = false);
        dialog.show();
    }

    /**
     * 修改交易口令弹出框
     */
    private void showModifyPwdDialog() {
        // 设置自定义布局
        LayoutInflater inflater = LayoutInflater.from(context);
        // The dialog's custom layout holds the three password fields that modfiyPwd reads when the
        // user confirms.
        final View view = inflater.inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog customLayoutDialog = new MultiFunctionDialog(context);
        customLayoutDialog.setDialogTitle("修改口令");
        customLayoutDialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int which) {
                // 弹窗中点击确定执行的操作
                modfiyPwd(view);
            }
        });
        customLayoutDialog.show();
    }

    /**
     * 修改交易密码
     *
     * @param view view
     */
    public void modfiyPwd(View view) {
        // Reads the old, new and confirm fields from the dialog layout. Any empty field or a
        // new/confirm mismatch shows a toast and sends nothing. commandPassword is set before the
        // request so the arg1 25 reply can store it.
        EditText mEt_pwd = view.findViewById(R.id.et_pwd);
        EditText mEt_newPwd = view.findViewById(R.id.et_newPwd);
        EditText mEt_confirmPwd = view.findViewById(R.id.et_confirmPwd);

        String password = mEt_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            showToast("请输入原密码");
            return;
        }

        String newPwd = mEt_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }

        String confrimPwd = mEt_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confrimPwd)) {
            showToast("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwd, confrimPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPassword = newPwd;
        modifyPassword(password, newPwd, 4);
    }

    /**
     * 发送修改密码请求
     */
    private void modifyPassword(String pwd, String newPwd, int pwdType) {
        // Replies go to this fragment's handler; the entity carries the logged-in account and
        // password next to the old and new values, with password type 4 from modfiyPwd.
        app.mTradeqqNet.setMainHandler(handler);
        ModfiyPwdBean entity = new ModfiyPwdBean();
        entity.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        entity.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        entity.pwd = pwd;
        entity.newPwd = newPwd;
        entity.pwdType = pwdType;
        app.mTradeqqNet.modifyPassword(entity);
    }

    /**
     * 动态测评提示
     *
     * @param msg
     */
    private void showAssessmentDialog(String msg) {
        // Key 0 sends the trade-base confirmation and completes the login. Any other key only
        // closes the dialog, leaving the user on the login screen.
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "动态测评");
        bundle.putString("dialog_content", msg);
        bundle.putString("dialog_button", "0,确认|1,取消");
        final SdxDialogFragment fragment = SdxDialogFragment.newInstance(bundle);
        fragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    if ("0".equals(button.key)) {
                        // 确认，登录成功
                        final TradeBaseBean entity = new TradeBaseBean();
                        entity.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;    // 资金账户
                        entity.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;  // 登录密码

                        app.mTradeqqNet.requestTradeBase1(entity);
                        finishLogin();
                    }
                    fragment.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        fragment.show(getFragmentManager(), "");
    }

    /**
     * 保存账号并开始发送心跳
     */
    private void startTradeSession() {
        // Saves the account, updates the saved-account slots, starts the heartbeat on a new thread
        // and posts a sticky LoginEvent, so subscribers that register later still receive it.
        app.spUtils.putEncryptedString("account_qq", accountName);    // 保存登录交易账号
        updateSavedAccounts();
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
                DebugLog.logDebug(TAG, "run: 开始发送心跳");
            }
        }).start();
        EventBus.getDefault().postSticky(new LoginEvent(1,3));
    }

    /************************************* 登录设置  *****************************************/

    /**
     * 移除同名的已保存账号后重新保存，并记录账号数
     */
    private void updateSavedAccounts() {
        // Scans slots 0..COUNTQQ and removes the first one whose name matches, then appends the
        // account as a new slot. For example, with COUNTQQ 2 and the name in slot 1, slot 1 is
        // removed, the account goes to slot 3, and 3 is saved as the count.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i) != null
                    && TextUtils.equals(AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i).accName, accountName)) {
                AccountStore.removeAccount(accountStore, "QQ_Account" + i);
                break;
            }
        }
        saveQqAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * 保存账号信息
     */

    private void saveQqAccount() {
        // The count goes up before saving, so the new slot is one past the old highest index. The
        // slot stores name, password and one Shares entry per shareholder account in gdzhList.
        app.COUNTQQ++;
        Account mAccount = new Account();
        String accountInp = accountName;
        String accountPwd = tradePwd;
        mAccount.accName = accountInp;      // 账户
        mAccount.accPwd = accountPwd;       // 交易密码
        for (AccountInfo.StockHolderInfo gdzh : app.qqAccountInfo.gdzhList) {
            String shares = gdzh.gdzh;
            Shares info = new Shares();
            info.shaName = shares;
            mAccount.lst.add(info);
        }
        AccountStore.saveAccount(mAccount, gson, accountStore, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * 加载登录配置
     */
    private void loadLoginConfig() {
        // Each config value is a '|'-separated list of comma-separated entries. For account types,
        // StringUtils field 1 is the label and field 2 the code; for security modes the code is
        // field 3. Both option maps are rebuilt, then the saved choice or the first option sets
        // accountType and the UI.
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        String accountTypeStr = tradeConfig.getValue("login", "账号类型", "");
        String authCodeStr = tradeConfig.getValue("login", "安全方式", "");
        this.app.fileVersion = tradeConfig.getValue("base", "ver", "");
        DebugLog.logInfo(TAG, "账号类型:" + accountTypeStr);
        DebugLog.logInfo(TAG, "安全方式:" + authCodeStr);
        String[] accountTypeArray = accountTypeStr.split("\\|");
        accountTypeOptions.clear();
        if (accountTypeArray.length > 0) {
            for (int i = 0; i < accountTypeArray.length; i++) {
                Option option = new Option();
                option.label = StringUtils.extractToken(accountTypeArray[i], 1, ',');
                option.code = StringUtils.parseIntAtIndex(accountTypeArray[i], 2, ',');
                int visible = StringUtils.parseIntAtIndex(accountTypeArray[i], 3, ',');
                accountTypeOptions.put(i, option);
            }
        }
        // -1 means no saved account type, so the first option's code is used.
        int cacheAccountType = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (cacheAccountType == -1) {
            Option option = accountTypeOptions.get(0);
            cacheAccountType = option.code;
        }
        if (cacheAccountType == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = cacheAccountType;
        String[] authCodeArray = authCodeStr.split("\\|");
        // The auth options are cleared, as accountTypeOptions was above, so a broker with fewer
        // entries leaves none from the previous one.
        authCodeOptions.clear();
        if (accountTypeArray.length > 0) {
            for (int i = 0; i < authCodeArray.length; i++) {
                Option option = new Option();
                option.label = StringUtils.extractToken(authCodeArray[i], 1, ',');
                option.code = StringUtils.parseIntAtIndex(authCodeArray[i], 3, ',');
                int visible = StringUtils.parseIntAtIndex(authCodeArray[i], 2, ',');
                authCodeOptions.put(i, option);
            }
        }
        updateAuthCodeUi();
    }

    /**
     * 更新验证码UI
     */
    private void updateAuthCodeUi() {
        // With no options nothing changes, including safeType. With one option its code is used
        // whatever was saved. With several, the saved code (or the first) picks the button label.
        // Code 0 shows the captcha image; any other code hides it and switches to a numeric
        // password input.
        if (authCodeOptions.size() > 0) {
            int cacheAuthType = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (cacheAuthType == -1) {
                Option option = authCodeOptions.get(0);
                cacheAuthType = option.code;
            }
            if (authCodeOptions.size() == 1) {
                cacheAuthType = authCodeOptions.get(0).code;
                if (authCodeOptions.get(0).code == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authTypeButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    authTypeButton.setText(authCodeOptions.get(0).label);
                }
            } else {
                for (int i = 0; i < authCodeOptions.size(); i++) {
                    if (authCodeOptions.get(i).code == cacheAuthType) {
                        authTypeButton.setText(authCodeOptions.get(i).label);
                        break;
                    }
                }
                if (cacheAuthType == 0) {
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
            safeType = cacheAuthType;
        }
    }

    /**
     * 保存登录时间
     */
    private void saveLoginTime() {
        // Local time as yyyy-MM-dd HH:mm:ss, saved encrypted under login_time_qq.
        Date date = new java.util.Date();
        SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String loginTime = mFormat.format(date);
        DebugLog.logError("当前时间：" + loginTime);
        this.app.spUtils.putEncryptedString("login_time_qq", loginTime + "");
    }

    /**
     * 验证码选择卡
     *
     * @param options options
     */
    private void showAuthCodeTypeDialog(final SparseArray<Option> options) {
        // Preselects the row whose code equals safeType, else row 0. A pick saves and applies the
        // code; choosing code 0 also makes a new captcha.
        String[] types = new String[options.size()];
        int selected = 0;
        for (int i = 0; i < options.size(); i++) {
            Option op = options.get(i);
            if (op.code == safeType) {
                selected = i;
            }
            types[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(types, selected, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int which) {
                app.spUtils.putInt("auth_code_qq", options.get(which).code);
                safeType = options.get(which).code;
                if (options.get(which).code == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);//设置输入数字键盘
                    authCodeInput.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                authTypeButton.setText(text);
            }
        });
        dialog.show();
    }

    /**
     * 账号类型
     *
     * @param options
     */
    private void showAccountTypeDialog(final SparseArray<Option> options) {
        // Preselects the row matching accountType, else row 0. A pick is saved under
        // account_type_qq, which loadLoginConfig reads back, and the label follows the same code-7
        // rule.
        String[] types = new String[options.size()];
        int selected = 0;
        for (int i = 0; i < options.size(); i++) {
            Option op = options.get(i);
            if (op.code == accountType) {
                selected = i;
            }
            types[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(types, selected, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int which) {
                Option choice = options.get(which);
                app.spUtils.putInt("account_type_qq", options.get(which).code);
                accountType = options.get(which).code;
                if (choice.code == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * One config entry: the label shown in dialogs and the code used as accountType or safeType.
     */
    private class Option {

        public String label = "";        // 选项值

        public int code;                 // 键值

    }

    /******************************************  交易相关  ******************************************/

    /**
     * 获取IP后发送登录请求
     */
    public void loginTrade(final String account, final String tradePwd, final int accountType) {
        // Called from the handshake reply and from the binding retry; the device IP is looked up
        // inside the CallbackUtil callback before the request is built.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                sendLoginRequest(account, tradePwd, accountType, ip);
            }
        });
    }

    /**
     * 发送登录请求
     *
     * @param account   账号
     * @param password  密码
     * @param type      账号类型
     * @param ipAddress ip地址
     */
    private void sendLoginRequest(final String account, String password, int type, String ipAddress) {
        // Builds the login request from the arguments, the saved phone number and the device
        // identifiers gathered before login. safePwd carries the auth field text only when
        // safeType is 4. After sending, the request is also saved as JSON, encrypted, under
        // qqlogin_info.
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setMainHandler(handler);
        TradeLoginBean entity = new TradeLoginBean();
        entity.type = type;
        entity.att = 6;
        entity.market = 0;
        entity.account = account;
        entity.tradePwd = password;
        entity.phone = app.spUtils.getString2("phone"); // 用户输入手机号
        entity.ip = ipAddress;
        entity.mac = DeviceInfoUtil.getMacAddress2(context);
        entity.imei = app.IMEI;
        entity.imsi = app.IMSI;
        entity.iccid = app.ICCID;
        entity.lineNumber = app.LINENUMBER;
        entity.version = "V5.4.0.63(20210309)";
        entity.code_yyb = app.yybCode;
        entity.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (safeType == 4) {
            String value = authCodeInput.getText().toString().trim();
            entity.safeType = safeType;
            entity.safePwd = value;
        } else {
            entity.safeType = safeType;
            entity.safePwd = "";
        }
        entity.fileVersion = app.fileVersion;
        app.mTradeqqNet.login(entity);
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(entity));
    }

    /**
     * 统计某个字符在字符串中出现的个数
     *
     * @param str str
     * @param key key
     * @return int
     */
    private int countSubstring(String str, String key) {
        // Counts matches by searching again one character after each hit. For example, "a|b|c"
        // with "|" finds index 1, then 3, then none, giving 2.
        int count = 0;
        int index = -2;

        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index++;
            index = str.indexOf(key, index);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * 更新券商信息
     */
    private void updateBrokerInfo(BrokersInfo info) {
        // Sets the broker name and icon, using login_icon when no mipmap named appicon_<qsdm>
        // exists. It then gathers matching addresses from the saved addr_list and from assets
        // brokers.cfg, saves and filters them, and reloads the trade config and login options.
        this.brokerNameText.setText(info.qsName);
        app.mBrokersInfo = info;
        String iconName = "appicon_" + info.qsdm;
        int imgId = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        // 收集该券商的交易地址
        HashSet<String> hs = new HashSet<>();
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The number of '|' sets the upper bound on addrN keys; for example, three bars check
            // addr1..addr3, and the loop stops at the first empty one.
            int serverAddrLen = countSubstring(serverAddrList, "|");
            for (int i = 1; i <= serverAddrLen; i++) {
                String str = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(str)) {
                    break;
                }
                // Only entries naming this broker are kept, and any entry containing "股票" is
                // skipped. The whole entry is stored, so the same entry listed in both sources
                // collapses in the HashSet.
                if (str.contains(info.qsName) && !str.contains("股票")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + str);
                    hs.add(str);
                }
            }
        }
        IniFile mIniFile = new IniFile();
        String addrStr = mIniFile.readAsset(context, "brokers.cfg");
        mIniFile.parse(addrStr);
        String addrList = mIniFile.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int addrLen = countSubstring(addrList, "|");
        for (int i = 1; i <= addrLen; i++) {
            String str = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(str)) {
                break;
            }
            if (str.contains(info.qsName) && !str.contains("股票")) {
                DebugLog.logInfo(TAG, "localaddr:" + str);
                hs.add(str);
            }
        }
        ArrayList<String> resultAddrList = new ArrayList<>();
        // Copied from a HashSet, so the saved order is not the discovery order; the server picker
        // lists rows in this order.
        resultAddrList.addAll(hs);
        for (String addr : resultAddrList) {
            DebugLog.logInfo(TAG, "Final addr--->" + addr);
        }
        // 保存缓存
        this.app.spUtils.putStringList(resultAddrList, "addr_trade_qq");
        tradeAddresses = filterAddresses(resultAddrList, app.spUtils.getString2("select_addr_trade_qq"));
        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();
        loadLoginConfig();
    }

    /**
     * With a non-empty selection, returns a new list holding only the first entry that contains
     * it; otherwise, or when nothing matches, returns the list passed in. For example, [A, B] with
     * a selection found in B gives [B].
     */
    private List<String> filterAddresses(List<String> addresses, String currentAddress){
        List<String> filtered = new ArrayList<>();
        if (!TextUtils.isEmpty(currentAddress)) {
            for (String address : addresses) {
                if (address.contains(currentAddress)) {
                    filtered.add(address);
                    break;
                }
            }
        }
        return filtered.size() == 0 ? addresses : filtered;
    }
}
