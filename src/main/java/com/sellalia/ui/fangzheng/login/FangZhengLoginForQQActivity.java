/*
 * Drives a trading-account login screen: it picks a broker and builds that broker's list of server
 * addresses, checks the account, password and captcha, connects through app.mTradeqqNet and sends
 * the login request. Network results come back as handler messages in onMessage, which chains the
 * next step: connection ready, then login, then optional account-hint and risk dialogs, then
 * completeLogin and startTradeSession. Fields such as account, tradePassword, accountType,
 * safeType and tradeAddresses carry state between the click handlers, the dialogs and those
 * callbacks. initListener uses views looked up in initParams, so initParams must run first. After
 * a successful login the account is saved in a numbered history and the screen returns a result or
 * opens a follow-up screen chosen by the caller's from_which_page value.
 */
package com.sellalia.ui.fangzheng.login;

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
import android.view.View;
import android.view.WindowManager;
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
import com.sellalia.common.base.BaseActivity;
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
import com.sellalia.login.RiskCheckData;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.main.activity.RiseFallActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.BankTransferActivity;
import com.sellalia.options.activity.ExerciseActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.options.activity.QueryHistoryOrderActivity;
import com.sellalia.policy.activity.QLPolicySelectActivity;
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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FangZhengLoginForQQActivity extends BaseActivity implements View.OnClickListener {

    private static final String logTag = FangZhengLoginForQQActivity.class.getSimpleName();

    /**
     * Caller code read from the from_which_page extra, or -1 when absent; setCancelResult and
     * startTradeSession both branch on it to choose what to return or which screen to open.
     */
    private int fromPage = -1;

    /**
     * gson and accountStore are passed together to AccountStore to serialize and load the numbered
     * "QQ_Account" history records.
     */
    public Gson gson = new Gson();
    public PreferenceHelper accountStore;

    /**
     * Filled lazily by loadAccountConfig and replaced after a broker change, so account and
     * security options always come from the current broker's configuration.
     */
    private IniFile tradeCfg = null;
    private String account;
    /**
     * Full account value behind the masked text shown in accountEdit; at login it is handed to
     * StringUtils.fallbackIfMasked together with the typed text.
     */
    private String zjzhAccount;
    /**
     * Read from authCodeEdit when the login request is sent, or set to the new password in
     * modfiyPwd, then stored on app.qqAccountInfo after success.
     */
    private String commandPassword;
    /**
     * Last captcha produced by refreshAuthCode; validateAuthCode compares the typed code with it
     * exactly.
     */
    private String authCodeText;
    /**
     * Read from the LoginAuthCode ini section; only 1 shows the captcha layout and makes
     * validateAuthCode check the typed code.
     */
    private int authCodeMode = -1;
    /**
     * Selected security mode from the "安全方式" options: 0 is the image captcha, 4 sends the typed
     * code as safePwd, and the broker-34 retry in onMessage switches it to 1.
     */
    private int safeType = 0;
    /**
     * Account type sent in the login request; 7 shows the customer-number label and every other
     * value the fund-account label.
     */
    private int accountType;
    private String tradePassword;
    /**
     * Address list used by connectTradeServer on the login button and the permission callback;
     * filterAddresses builds it, and the server chooser can bypass it.
     */
    private List<String> tradeAddresses;

    private TextView titleView;
    private TextView backView;
    private TextView brokerNameView;
    private ImageView brokerIconView;
    private EditText accountEdit;
    private EditText passwordEdit;
    private EditText authCodeEdit;
    private TextView accountTypeView;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    private Button loginButton;
    private LinearLayout minuteLayout;
    private TextView minuteView;
    private LoginProgressPopup minutePopup;
    private ImageView accountManageIcon;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private Button riskCheckButton;
    private TextView clearView;

    /**
     * Built in three steps: questions on result 36, answer options on 37, then handed to
     * RiskCheckActivity on 39.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    /**
     * Keys run 0..n-1 in config order, so get(i) works as a positional index in the dialogs and in
     * updateAuthCodeUi.
     */
    private SparseArray<AuthOption> accountTypes = new SparseArray<>();
    private SparseArray<AuthOption> authCodeTypes = new SparseArray<>();
    private DialogUtils errorDialog;
    /**
     * While true, showErrorDialog does nothing, so a connection error cannot open a second dialog
     * over the server chooser.
     */
    private boolean addressDialogShowing;

    protected QlMobileApp mobileApp;

    /**
     * Protocol index taken from QQBIniURL in showRiskInfoDialog and reused by all three
     * questionnaire requests, so those replies must arrive while it is unchanged.
     */
    private String protocolIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            // FLAG_SECURE stops screenshots and screen recording of the password screen when the
            // app config asks for it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * 接收券商变更事件
     * @param event 券商变更事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        // Events without broker info are ignored; otherwise the broker is applied, which rebuilds
        // the address list and config, and then saved so initBrokers can restore it on the next
        // launch.
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) {
            return;
        }
        applyBroker(brokersInfo);

        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }

    public void initBrokers() {
        // Broker restore and selection only run when the ini login qsdm value is 0; a missing key
        // gives -1, so this method returns early.
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }

        // A saved broker code of 0 counts as "none saved" and leaves the prompt text in place
        // instead of applying a broker.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            applyBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);

        // The broker row is clickable unless a broker is already set and app.isGpLogin is true.
        if (!(app.mBrokersInfo != null && app.isGpLogin)) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * 券商点击监听
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the broker chooser; this listener handles only the rl_account row.
            switch (view.getId()) {
                case R.id.rl_account:
                    // 选择券商点击事件
                    Intent intent = new Intent(appContext, QLSelectBrokersActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    protected void initData(Bundle savedInstanceState) {
        // When the SMS switch is 1 and no phone number is stored, the phone-verification screen
        // opens first with request code 1; a RESULT_CANCELED from it reaches onActivityResult,
        // which finishes this screen.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                Intent intent = new Intent(FangZhengLoginForQQActivity.this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        setContentView(R.layout.ql_activity_login_qq);

        mobileApp = QlMobileApp.getInstance();
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initParams() {
        // authCodeMode defaults to 0 when the ini lacks the key, so the captcha stays hidden
        // unless the config sets it to 1.
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);

        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIconView = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        passwordEdit = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        minuteLayout = findViewById(R.id.layout_loginqq_on);
        minuteView = findViewById(R.id.tv_loginqq_minute);
        accountManageIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);
        accountStore = PreferenceHelper.getInstance(FangZhengLoginForQQActivity.this);
        // Restores the highest history slot number, which saveAccountRecord scans and
        // addAccountRecord increments.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        riskCheckButton = findViewById(R.id.bt_check);

        // The watcher shows the clear button only while the account field has text.
        accountEdit.addTextChangedListener(accountTextWatcher);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    protected void initListener() {
        // initBrokers can call applyBroker, which itself reloads the account config;
        // loadAccountConfig then runs again to set up the type and security widgets either way.
        initBrokers();

        loadAccountConfig();

        titleView.setText(R.string.ql_option_trade_login);

        // The account comes from the intent extra first; if that is empty, a caller with fromPage
        // 3 gets a blank field and every other caller gets the last saved account_qq.
        String accountExtra = getIntent().getStringExtra("account_qq_zjzh");

        if (TextUtils.isEmpty(accountExtra)) {
            if (fromPage == 3) {
                accountExtra = "";
            } else {
                accountExtra = app.spUtils.getString2("account_qq");
            }
        }
        zjzhAccount = accountExtra;

        // The field shows a masked form while zjzhAccount keeps the full value; the cursor is then
        // moved to the end of the shown text.
        accountEdit.setText(StringUtils.maskMiddle(accountExtra));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());

        String qqProgress = app.spUtils.getString2("ProgressTimeQQ_progress");

        // A saved minutes choice overrides the app default and is also copied into
        // app.ProgressTimeQQ.
        if (!TextUtils.isEmpty(qqProgress)) {
            minuteView.setText(qqProgress + "分钟");
            app.ProgressTimeQQ = qqProgress;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }

        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // Starts from the saved broker address list, narrowed to the saved server choice when one
        // exists.
        tradeAddresses = filterAddresses(
                app.spUtils.getStringList("addr_trade_qq"),
                app.spUtils.getString2("select_addr_trade_qq")
        );
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        minuteLayout.setOnClickListener(this);
        accountManageIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        riskCheckButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Login runs these checks in order, and each one stops at the first failure with a toast:
        // network, non-empty account, non-empty password, then captcha.
        switch (view.getId()) {

            case R.id.btn_login_trade: // 点击交易登录
                String accountText = accountEdit.getText().toString().trim();
                tradePassword = passwordEdit.getText().toString().trim();

                // 1. 网络可用性检查
                if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                    showToast("请检查网络是否连接!");
                    return;
                }

                // 2. 账户
                if (TextUtils.isEmpty(accountText)) {
                    showToastMessage("输入账户不能为空！");
                    return;
                }
                // The field normally shows a masked copy of zjzhAccount, so the typed text and the
                // stored full account both go to StringUtils.fallbackIfMasked to resolve the real
                // account.
                account = StringUtils.fallbackIfMasked(accountText, zjzhAccount);

                // 3. 密码
                if (TextUtils.isEmpty(tradePassword)) {
                    showToastMessage("输入密码不能为空！");
                    return;
                }

                // 4. 验证码
                if (!validateAuthCode()) {
                    return;
                }

                // 5. 申请 READ_PHONE_STATE 权限 开始登录交易服务器
                if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[] { "android.permission.READ_PHONE_STATE" }, 122);
                } else {
                    DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission 已授权");

                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);

                    connectTradeServer(tradeAddresses);
                }
                break;
            case R.id.iv_user: // 账户管理点击
                Intent intent = new Intent(FangZhengLoginForQQActivity.this, AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 13);
                startActivityForResult(intent, 0);
                break;
            case R.id.layout_loginqq_on:
                // A new popup is built on every click; the chosen minutes are saved under
                // ProgressTimeQQ_progress and in app.ProgressTimeQQ, which initListener reads back
                // on the next launch.
                minutePopup = new LoginProgressPopup(FangZhengLoginForQQActivity.this, 0);
                minutePopup.setAnimationStyle(R.style.PopupAnimation);
                if (minutePopup.isShowing()) {
                    minutePopup.dismiss();
                } else {
                    minutePopup.showAtLocation(minuteLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    minutePopup.isShowing();

                    minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {

                        @Override
                        public void onLogin(String minute_anquan_level) {
                            minuteView.setText(minute_anquan_level + "分钟");
                            app.spUtils.putEncryptedString("ProgressTimeQQ_progress", minute_anquan_level);
                            app.ProgressTimeQQ = minute_anquan_level;
                        }
                    });
                }
                break;
            case R.id.tv_back:
                // 判断从哪个界面进入登录 来控制返回的数据
                setCancelResult();
                finish();
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                DebugLog.logInfo(logTag, "点击选择账号类型" + accountTypes.size());
                // The chooser opens only when the config offers at least two account types; with
                // one or none the tap is ignored.
                if (accountTypes.size() <= 1) {
                    return;
                }

                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:
                // The security-mode chooser likewise needs at least two configured modes.
                if (authCodeTypes.size() <= 1) {
                    return;
                }

                showAuthCodeTypeDialog(authCodeTypes);
                break;
            case R.id.tv_clear:
                // Clearing the text fires accountTextWatcher, which hides this clear button.
                accountEdit.setText("");
                break;
        }
    }

    private void setCancelResult() {
        // Only callers 2 and 9 receive RESULT_CANCELED explicitly; for other callers no result is
        // set here.
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    @Override
    public void onMessage(Message msg) {
        // Result codes from the trade connection: 100 carries a step result in arg1, 102 an error
        // string, 106 a login failure, and 204 a connection error; other codes are ignored.
        switch (msg.what) {
            // 请求结果
            case 100:
                // Result 0 sends the login request for the account resolved at click time, after
                // re-reading the password and the command password from their fields.
                if (msg.arg1 == 0) {
                    tradePassword = passwordEdit.getText().toString().trim();
                    commandPassword = authCodeEdit.getText().toString().trim();

                    loginTrade(account, tradePassword, accountType);
                } else if (msg.arg1 == 1) { // 交易登录成功
                    // After a successful login the chosen security mode, account type and both
                    // passwords are stored on app.qqAccountInfo, which the password-change and
                    // questionnaire requests later read.
                    dismissLoading();

                    app.qqAccountInfo.mBasicInfo.safeType = safeType;
                    app.qqAccountInfo.mBasicInfo.accountType = accountType;
                    app.qqAccountInfo.mBasicInfo.PassWord = tradePassword;
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;

                    // With qqSdxEnable on, the optional account hint is shown first and its button
                    // leads to the risk dialog; with it off, login completes at once.
                    if(mobileApp.qqSdxEnable) {
                        String AccountHint = mobileApp.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(AccountHint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", AccountHint);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    dialog.dismiss();

                                    // 风险信息弹窗
                                    showRiskInfoDialog();
                                }
                            });
                            dialog.show(getSupportFragmentManager(), "accounthint");
                        } else{
                            showRiskInfoDialog();
                        }
                    } else {
                        completeLogin();
                    }
                } else if (msg.arg1 == 25) { // 修改密码成功
                    // Result 25 follows the forced command-password change from completeLogin: the
                    // new password is stored and the session starts as on a normal login.
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");

                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    app.isTradeLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    finish();
                } else if (msg.arg1 == 36) { // 取试题信息成功
                    DebugLog.logError(logTag, "handlerRecvMsg: 取试题信息成功");

                    // Result 36 rebuilds the question list; orderNum is 1-based, so the first
                    // question's title becomes "1、" followed by the returned title. The answers
                    // request follows.
                    RecordSet recordSet = (RecordSet) msg.obj;

                    // 清空
                    riskQuestions.clear();
                    int nRecordCount = recordSet.getCount();
                    for (int i = 0; i < nRecordCount; i++) {
                        recordSet.getNumber(i);

                        int questNo = recordSet.getLength(682);
                        String title = recordSet.getText(685);
                        RiskCheckData riskCheckData = new RiskCheckData();
                        riskCheckData.questNo = questNo;
                        riskCheckData.orderNum = i + 1;
                        riskCheckData.title = riskCheckData.orderNum + "、" + title;
                        riskQuestions.add(riskCheckData);
                    }

                    requestRiskAnswers(protocolIndex);
                } else if (msg.arg1 == 37) { // 取试题答案成功
                    DebugLog.logError(logTag, "handlerRecvMsg: 取取答案信息成功");
                    // Each answer record is attached to the question with the same questNo;
                    // records that match no question are dropped. The paper request follows.
                    RecordSet recordSet = (RecordSet) msg.obj;
                    int nRecordCount = recordSet.getCount();
                    for (int i = 0; i < nRecordCount; i++) {
                        recordSet.getNumber(i);
                        String chooseItem = recordSet.getText(687);
                        int questNo = recordSet.getLength(682);
                        RiskCheckData riskCheckData = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                        if (riskCheckData != null) {
                            riskCheckData.chooseItem.add(chooseItem);
                        }
                    }

                    requestRiskPaper(protocolIndex);
                } else if (msg.arg1 == 39) { // 取试卷信息成功
                    DebugLog.logError(logTag, "handlerRecvMsg: 取试卷信息成功");
                    // Result 39 ends the chain by opening the questionnaire screen with the paper
                    // title, the protocol index, from_where 1 and the collected question list.
                    RecordSet recordSet = (RecordSet) msg.obj;
                    String title = recordSet.getText(693);


                    try {
                        Intent intent = new Intent(FangZhengLoginForQQActivity.this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", title);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1); // 来自登录
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 102: {
                // Only string errors are handled, and only while the inherited isSubHandError flag
                // is false.
                Object obj = msg.obj;
                if (obj instanceof String && !isSubHandError) {
                    String errorString = (String) obj;
                    // For configured broker 34, a machine-binding error triggers one silent retry
                    // with safeType 1; because safeType is then 1, the same error a second time
                    // falls through to the normal handling.
                    if (iniFile.getInt("login", "qsdm", 0) == 34
                            && errorString.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginTrade(account, tradePassword, accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection failure gets the dialog that offers the server chooser; other
                    // errors toast only when no error dialog is showing. Both returns above skip
                    // the captcha refresh below.
                    if (errorString.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
            }
            break;
            case 106:
                dismissLoading();
                // Result 106 always clears the logged-in flag; arg1 1 is treated as a connection
                // failure and anything else shows the returned text.
                app.isTradeLogin = false;
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Object obj = msg.obj;
                    if (obj instanceof String) {
                        showToastMessage((String) obj);
                    }
                }
                refreshAuthCode();
                break;
            case 204:
                dismissLoading();
                // Result 204 offers the server chooser only when the network is up; otherwise it
                // tells the user to check the network.
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            default:
                break;
        }
    }

    private void showAccountTypeDialog(SparseArray<AuthOption> accountTypes) {
        // Preselects the entry whose type equals accountType, defaulting to index 0; if two
        // entries share a type, the later one is selected.
        String[] strings = new String[accountTypes.size()];
        int selectIndex = 0;
        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).type == accountType) {
                selectIndex = i;
            }
            strings[i] = accountTypes.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(strings, selectIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int position) {
                // The choice is saved under account_type_qq, which loadAccountConfig reads on the
                // next load, and it takes effect for the next login at once.
                app.spUtils.putInt("account_type_qq", accountTypes.get(position).type);
                accountType = accountTypes.get(position).type;
                if (accountTypes.get(position).type == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    private void showAuthCodeTypeDialog(SparseArray<AuthOption> authCodeTypes) {
        String[] strings = new String[authCodeTypes.size()];
        int selectIndex = 0;
        for (int i = 0; i < authCodeTypes.size(); i++) {
            // Same preselection rule as the account-type chooser, matched against safeType.
            if (authCodeTypes.get(i).type == safeType) {
                selectIndex = i;
            }
            strings[i] = authCodeTypes.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(strings, selectIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int position) {
                // The saved auth_code_qq value is what updateAuthCodeUi restores; type 0 switches
                // back to a refreshed image captcha, and any other type hides the image and clears
                // the field for a masked numeric code.
                app.spUtils.putInt("auth_code_qq", authCodeTypes.get(position).type);
                safeType = authCodeTypes.get(position).type;

                if (authCodeTypes.get(position).type == 0) { // 验证码
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }

                riskCheckButton.setText(text);
            }
        });
        dialog.show();
    }

    /**
     * One configured option: the numeric type sent to the server and the label shown in the
     * choosers.
     */
    private class AuthOption {
        public int type;
        public String label = "";
    }

    TextWatcher accountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Called after every edit, including setText calls from code, so the clear button
            // tracks programmatic changes too.
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            }else{
                clearView.setVisibility(View.GONE);
            }
        }
    };

    private void loadAccountConfig() {
        // After a broker change applyBroker assigns tradeCfg first, so this lazy load only covers
        // the first call.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        String accountTypeString = tradeCfg.getValue("login", "账号类型", "");
        String safeModeString = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");

        DebugLog.logInfo(logTag, "账号类型:" + accountTypeString);
        DebugLog.logInfo(logTag, "安全方式:" + safeModeString);

        // Each "|"-separated entry is a comma list: the label comes from token 1 and the type from
        // token 2. For example "A|B" yields keys 0 and 1. An empty value still splits into one
        // empty element, so at least one entry is always created.
        String[] splitAccountType = accountTypeString.split("\\|");
        authCodeTypes.clear();
        accountTypes.clear();
        if (splitAccountType.length > 0) {
            for (int i = 0; i < splitAccountType.length; i++) {
                AuthOption authOption = new AuthOption();
                authOption.label = StringUtils.extractToken(splitAccountType[i], 1, ',');
                authOption.type = StringUtils.parseIntAtIndex(splitAccountType[i], 2, ',');

                StringUtils.parseIntAtIndex(splitAccountType[i], 3, ',');

                accountTypes.put(i, authOption);
            }
        }

        // A stored choice wins; on first use the first configured type is taken.
        int qqSaveType = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (qqSaveType == -1) { // 第一次用配置好的第一个
            qqSaveType = accountTypes.get(0).type;
        }

        if (qqSaveType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }

        accountType = qqSaveType;

        // Security modes use the same entry format but read their type from token 3 instead of
        // token 2.
        String[] splitSafeMode = safeModeString.split("\\|");
        authCodeTypes.clear();
        if (splitAccountType.length > 0) {
            for (int i = 0; i < splitSafeMode.length; i++) {
                AuthOption authOption = new AuthOption();
                authOption.label = StringUtils.extractToken(splitSafeMode[i], 1, ',');
                authOption.type = StringUtils.parseIntAtIndex(splitSafeMode[i], 3, ',');

                StringUtils.parseIntAtIndex(splitSafeMode[i], 2, ',');

                authCodeTypes.put(i, authOption);
            }
        }

        updateAuthCodeUi();
    }

    private void updateAuthCodeUi() {
        // A single configured mode is always used, whatever was saved; the chooser button is
        // hidden for a captcha and shows the mode's label otherwise. With several modes, the saved
        // type picks the label and the input style; if it matches no option, the label stays
        // unchanged but safeType still takes the saved value.
        if (authCodeTypes.size() > 0) {
            int safeModeSaveType = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (safeModeSaveType == -1) { // 第一次用配置好的第一个
                safeModeSaveType = authCodeTypes.get(0).type;
            }

            if (authCodeTypes.size() == 1) {
                safeModeSaveType = authCodeTypes.get(0).type;
                if (authCodeTypes.get(0).type == 0) { // 0 是验证码，其他是口令验证码
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    riskCheckButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    riskCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    riskCheckButton.setText(authCodeTypes.get(0).label);
                }
            } else {
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).type == safeModeSaveType) {
                        riskCheckButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }

                if (safeModeSaveType == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    riskCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    riskCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }

            safeType = safeModeSaveType;
        }
    }

    private void refreshAuthCode() {
        // Makes a new 4-character code and draws it as the captcha image. In debug builds with
        // captcha mode it is pre-filled; in release builds the field is cleared so each attempt
        // needs the new code.
        authCodeText = captchaGenerator.generateCode(4);

        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptchaImage(authCodeText));
        captchaGenerator.createCaptchaImage(authCodeText).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(authCodeText);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    public void loginTrade(String account, String tradePassword, int accountType) {
        // The device IP lookup and the request itself run inside a CallbackUtil callback rather
        // than directly in this call.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String ipAddress = DeviceInfoUtil.getIpAddress();

                doTradeLogin(account, tradePassword, accountType, ipAddress);
            }
        });
    }

    private void doTradeLogin(String account, String tradePassword, int accountType, String ipAddress) {
        DebugLog.logInfo(logTag, "IMEI:" + app.IMEI);

        // The handler is set again before every request, so replies to this screen's requests
        // reach onMessage.
        app.mTradeqqNet.setMainHandler(handler);

        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = accountType;
        // att and market are sent as fixed values; the device fields come from the permission
        // step, or from the placeholders set when it was denied.
        tradeLoginBean.att = 6;
        tradeLoginBean.market = 0;
        tradeLoginBean.account = account;
        tradeLoginBean.tradePwd = tradePassword;
        tradeLoginBean.phone = app.spUtils.getString2("phone");
        tradeLoginBean.ip = ipAddress;
        tradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(this);

        tradeLoginBean.imei = app.IMEI;
        tradeLoginBean.imsi = app.IMSI;
        tradeLoginBean.iccid = app.ICCID;
        tradeLoginBean.lineNumber = app.LINENUMBER;

        tradeLoginBean.version = "V5.4.0.63(20210309)";
        tradeLoginBean.code_yyb = app.yybCode;
        tradeLoginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;

        // Only security mode 4 sends the typed code as safePwd; captcha mode checks the code
        // locally, so an empty safePwd is sent for it.
        if (safeType == 4) {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = "";
        }

        tradeLoginBean.fileVersion = app.fileVersion;

        app.mTradeqqNet.requestLogin(tradeLoginBean);

        // The full request, including the account and password fields, is kept as JSON under
        // qqlogin_info.
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(tradeLoginBean));
    }

    // 检查登录文本是否正确
    private boolean validateAuthCode() {
        // Captcha input is checked only for mode 0, and only compared when authCodeMode is 1; a
        // wrong code draws a new captcha, so every retry needs a fresh one.
        if (safeType != 0) { // 只有是验证码才需要检查登录验证码
            return true;
        }

        String etAuthCodeStr = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (etAuthCodeStr.length() < 1) {
                showToast("请输入验证码!");
                return false;
            } else if (!authCodeText.equals(etAuthCodeStr)) {
                showToast("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }

        return true;
    }

    private void completeLogin() {
        // A loginType of "1" forces a command-password change first, and the session only starts
        // when result 25 arrives; otherwise the session starts at once and the screen closes.
        if("1".equals(mobileApp.qqAccountInfo.mBasicInfo.loginType)){
            showModifyPwdDialog();
        } else {
            mobileApp.isTradeLogin = true;
            startTradeSession();
            saveLoginTime();
            finish();
        }
    }

    private void saveLoginTime() {
        // Stores the login moment as text in "yyyy-MM-dd HH:mm:ss" form under login_time_qq.
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = formatter.format(date);
        DebugLog.logError("当前时间：" +time);
        app.spUtils.putEncryptedString("login_time_qq", time+"");
    }

    /**
     * 保存账户并按来源页面跳转或返回结果
     */
    private void startTradeSession() {
        // The account is saved before routing so later screens and the next launch see it. Callers
        // 2 and 9 get RESULT_OK and callers 12 and 15 get custom codes; these reach them because
        // the callers of this method finish afterwards. Callers 5, 6, 7, 8 and 13 open a new
        // screen, while 19 and 10 retarget this screen's own intent so its extras carry over. Any
        // other value only saves.
        app.spUtils.putEncryptedString("account_qq", account);
        saveAccountRecord();
        // startHeartbeat runs on a new thread. Navigation below does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
            }
        }).start();
        // 986 and 985 are result codes defined by the calling screens.
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 7) {
            startActivity(new Intent(this, QueryHistoryOrderActivity.class));
        } else if (fromPage == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromPage == 8) {
            startActivity(new Intent(this, ExerciseActivity.class));
        } else if (fromPage == 6) {
            startActivity(new Intent(this, BankTransferActivity.class));
        } else if (fromPage == 9) {
            setResult(RESULT_OK);
        } else if (fromPage == 12) {
            setResult(986);
        } else if (fromPage == 13) {
            Intent intent = new Intent(FangZhengLoginForQQActivity.this, TradeActivity.class);
            intent.putExtra("trade_index", 0);
            startActivity(intent);
        } else if (fromPage == 15) {
            setResult(985);
        } else if (fromPage == 19) {
            Intent intent = getIntent();
            intent.setClass(FangZhengLoginForQQActivity.this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (fromPage == 10) {
            Intent intent = getIntent();
            intent.setClass(FangZhengLoginForQQActivity.this, RiseFallActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 保存账户记录
     */
    private void saveAccountRecord() {
        // Removes the first slot from 0 to COUNTQQ whose name equals the account, then adds a
        // fresh slot at the end. Example: with COUNTQQ 3, logging in with the account stored in
        // slot 1 deletes slot 1, writes slot 4, and saves 4, so the counter only grows.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i) != null
                    && TextUtils.equals(AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i).accName, account)) {
                AccountStore.removeAccount(accountStore, "QQ_Account" + i);
                break;
            }
        }
        addAccountRecord();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * 增加账户记录
     */
    private void addAccountRecord() {
        // The counter is raised before the key is built, so the new record takes slot COUNTQQ+1
        // and the slot numbers stay increasing.
        app.COUNTQQ++;
        Account account = new Account();
        account.accName = this.account;
        // Each shareholder account returned by the login is saved as a Shares entry under the
        // record.
        for (AccountInfo.StockHolderInfo stockHolderInfo : app.qqAccountInfo.gdzhList) {
            String gdzh = stockHolderInfo.gdzh;
            Shares shares = new Shares();
            shares.shaName = gdzh;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, accountStore, "QQ_Account"
                + app.COUNTQQ);
    }



    private void showServerAddressDialog() {
        // Uses the full saved list rather than the filtered tradeAddresses, so every address of
        // the broker can be chosen.
        List<String> tradeAddresses = app.spUtils.getStringList("addr_trade_qq");

        String qqAddress = app.mConnectAddress.qqAddress;

        if (tradeAddresses == null) {
            return;
        }
        if (tradeAddresses.size() < 1) {
            return;
        }

        List<String> addresses = new ArrayList<>();
        int count = 0;
        int index = 0;
        for (String address : tradeAddresses) {
            // Each row shows token 2 of the "|"-separated address; the address currently connected
            // is marked and preselected, and index stays 0 if none matches.
            String ipString = StringUtils.extractToken(address, 2, '|');

            if (TextUtils.equals(address, qqAddress)) {
                ipString += " (当前连接服务器)";
                index = count;
            }
            addresses.add(ipString);
            count++;
        }
        // Suppresses error dialogs while the chooser is open. The flag is cleared when the
        // chooser closes or the next connect starts.
        addressDialogShowing = true;

        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(this);
        singleChoiceDialog.setDialogTitle("选择交易服务器");
        singleChoiceDialog.setData(addresses, index, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String value, int pos) {
                // Connects to just the chosen address, bypassing the saved selection filter.
                List<String> addresss = new ArrayList<>();
                addresss.add(tradeAddresses.get(pos));

                DebugLog.logInfo("address==选择==>" + addresss.get(0));

                connectTradeServer(addresss);

                addressDialogShowing = false;
            }
        });
        singleChoiceDialog.setOnDismissListener(d -> addressDialogShowing = false);
        singleChoiceDialog.show();

    }

    public void modfiyPwd(View view) {
        // Runs from the change-password dialog: the old, new and confirm fields must be non-empty
        // and the new value must equal the confirm value, checked in that order.
        EditText etPwd = view.findViewById(R.id.et_pwd);
        EditText etNewPwd = view.findViewById(R.id.et_newPwd);
        EditText etConfirm = view.findViewById(R.id.et_confirmPwd);
        String pwd = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwd = etNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        String confirm = etConfirm.getText().toString().trim();
        if (TextUtils.isEmpty(confirm)) {
            showToastMessage("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwd, confirm)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Stored before the request so that result 25 saves the new value as the command password;
        // the request uses type 4.
        commandPassword = newPwd;
        requestModifyPwd(pwd, newPwd, 4);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any canceled result finishes this screen, including the phone-verification result from
        // request 1.
        if (resultCode == RESULT_CANCELED) {
            finish();
        }else if (resultCode == 577) { // 带回账户
            zjzhAccount = data.getStringExtra("account_qq_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // The connection starts in both branches; on denial fixed placeholder identifiers
                // are sent instead of device values.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);

                    connectTradeServer(tradeAddresses);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";

                    connectTradeServer(tradeAddresses);
                }
                break;
            default:
                break;
        }
    }

    private int countSubstring(String str, String subStr) {
        // Counts occurrences of subStr by restarting the search one character after each hit, so
        // overlapping matches are counted. Example: "a|b|c" with "|" finds index 1, then index 3,
        // then -1, and returns 2. The -2 start value only marks the first pass, which is moved to
        // search from 0.
        int count = 0, index = -2;

        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index++;

            index = str.indexOf(subStr, index);

            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    private void applyBroker(BrokersInfo brokersInfo) {
        brokerNameView.setText(brokersInfo.qsName);

        // 加载图标
        app.mBrokersInfo = brokersInfo;
        // The icon is looked up by name from the broker code, "appicon_" plus qsdm, and the
        // default login icon is used when no such resource exists.
        String iconName = "appicon_" + brokersInfo.qsdm;
        int imgId = getResources().getIdentifier(iconName, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(logTag, "imgId:" + imgId);

        brokerIconView.setImageResource(imgId != 0 ? imgId : R.mipmap.login_icon);

        // 先从已保存的 addr_list 中按券商名称收集地址
        HashSet<String> addressSet = new HashSet<>();
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(logTag, "serverAddrList=" + serverAddrList);
            // Entries are read as fields addr1..addrN, where N is the number of "|" in the saved
            // list; reading stops at the first empty field. Only entries that contain the broker
            // name and do not contain "股票" are kept.
            int count = countSubstring(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String addr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                if (addr.contains(brokersInfo.qsName) && !addr.contains("股票")) { // 券商名称
                    DebugLog.logInfo(logTag, "serveraddr:" + addr);
                    addressSet.add(addr);
                }
            }
        }

        // The bundled brokers.cfg is scanned by the same rule; the HashSet removes duplicates
        // between the two sources but does not keep their order.
        IniFile addrCfg = new IniFile();
        String tmpCfg = addrCfg.readAsset(appContext, "brokers.cfg");
        addrCfg.parse(tmpCfg);

        String addrList = addrCfg.getValue("addr_list", "add", "");
        DebugLog.logInfo(logTag, "addrList=" + addrList);

        int count = countSubstring(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(brokersInfo.qsName) && !addr.contains("股票")) { // 券商名称
                DebugLog.logInfo(logTag, "localaddr:" + addr);
                addressSet.add(addr);
            }
        }

        List<String> addrArr = new ArrayList<>();
        addrArr.addAll(addressSet);
        for (String o : addrArr) {
            DebugLog.logInfo(logTag, "Final addr--->" + o);
        }

        // The merged list is saved, narrowed again by the saved selection, and the trade config is
        // reset and reloaded so the account and security options match the new broker.
        app.spUtils.putStringList(addrArr, "addr_trade_qq");
        this.tradeAddresses = filterAddresses(addrArr, app.spUtils.getString2("select_addr_trade_qq"));

        // 更新配置文件
        app.resetConfigurationFile();

        tradeCfg = app.getTradeCfg();
        loadAccountConfig();
    }


    private List<String> filterAddresses(List<String> addressList, String selectAddress) {
        List<String> tradeAddresses = new ArrayList<>();
        // Keeps only the first address that contains the saved selection. If nothing matches or no
        // selection exists, the original list object itself is returned.
        if(!TextUtils.isEmpty(selectAddress)){
            // 如果存在服务器选择，则filter
            for (String tradeAddress : addressList){
                if(tradeAddress.contains(selectAddress)){
                    tradeAddresses.add(tradeAddress);
                    break;
                }
            }
        }

        if(tradeAddresses.size() == 0){
            // 如果过滤为空，就用原始数据
            tradeAddresses = addressList;
        }

        return tradeAddresses;
    }

    /**
     * 登录交易服务器
     */
    private void connectTradeServer(List<String> tradeAddresses) {
        // Starting a connect clears the chooser flag so errors from this attempt can show their
        // dialog.
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");

        // The connection object is created from the given addresses; if it stays null there is
        // nothing to connect to, so the loading indicator is dismissed and the attempt ends.
        app.initQqTradeNet(tradeAddresses);

        if (app.mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }

        app.mTradeqqNet.setMainHandler(handler);

        DebugLog.logInfo(logTag, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // A new connection is opened when needed; an existing one moves on to the option-connect
        // step. Both lead to handler messages in onMessage.
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.startOptionConnect("20090514.01");
        }
    }

    /**
     * 显示错误弹框
     *
     * @param info 信息
     */
    private void showErrorDialog(String info) {
        // Only one error dialog is kept: an open one is closed before the new one is made, and OK
        // opens the server chooser. Exceptions while showing are logged, not thrown.
        if (addressDialogShowing) {
            return;
        }

        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(this, "提示", info, null, true);

            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showServerAddressDialog();
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            DebugLog.logError(logTag + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * 请求修改密码
     */
    private void requestModifyPwd(String oldPwd, String newPwd, int type) {
        // The fund account and trade password are taken from the basic info stored on the login
        // success message, so this must run only after result 1.
        app.mTradeqqNet.setMainHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = oldPwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = type;
        app.mTradeqqNet.requestModifyPwd(modfiyPwdBean);
    }

    /**
     * 显示修改密码对话框
     */
    private void showModifyPwdDialog() {
        // The dialog's confirm action passes the inflated view to modfiyPwd, which reads the three
        // password fields from it.
        View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * 显示风险信息弹窗
     */
    private void showRiskInfoDialog() {
        // Without risk text, login completes at once. Otherwise the pressed button's key and
        // ForceRiskBJ decide what happens. With ForceRiskBJ empty or "0", any key except "0"
        // continues. With "1" or "2", keys 1 and 2 continue and keys 3 and 4 open the
        // questionnaire; "2" also sends the reply when MutualBJ is "1", even on cancel. Other
        // ForceRiskBJ values do nothing.
        String RiskInfo = mobileApp.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(RiskInfo)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", RiskInfo);
            args.putString("dialog_button", mobileApp.qqAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
            String forceRiskBj = mobileApp.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    // forceRiskBJ 为空或 0：除 0 以外的选择都继续登录
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) { // 取消不进行登录
                        } else {
                            completeLogin();
                        }
                    }
                    // 如果forceRiskBj是1，0 取消不进行登录 ，1/2 成功继续登录
                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) { // 取消不进行登录
                        } else {
                            if ("1".equals(button.key) || "2".equals(button.key)) {
                                completeLogin();
                            } else if ("3".equals(button.key) || "4".equals(button.key)) { // 跳转风险问卷
                                String url = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                                if (!TextUtils.isEmpty(url)) {
                                    // A non-web URL is read as a comma list whose second field
                                    // starts with the protocol index: for "p,3x" the index is "3".
                                    // That index starts the question, answer and paper chain.
                                    if (!(url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https"))) {
                                        // 跳转风险问卷--需要获取协议号
                                        String[] Arr = url.split(",");
                                        protocolIndex = Arr[1].substring(0, 1);
                                        DebugLog.logDebug(logTag, "mutualInfoClick: " + protocolIndex);
                                        requestRiskQuestions(protocolIndex);
                                    } else {
                                        Intent intent = new Intent();
                                        intent.setAction("android.intent.action.VIEW");
                                        Uri uri = Uri.parse(url);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                }
                            }
                        }
                    }
                    String mutualBj = mobileApp.qqAccountInfo.mBasicInfo.MutualBJ;
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(mutualBj)) {
                                sendRiskMutual(button.key);
                            }
                        } else {
                            if ("1".equals(button.key) || "2".equals(button.key)) {
                                if ("1".equals(mutualBj)) {
                                    sendRiskMutual(button.key);
                                    completeLogin();
                                } else {
                                    completeLogin();
                                }
                            } else if ("3".equals(button.key) || "4".equals(button.key)) { // 跳转风险问卷
                                String url = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                                if (!TextUtils.isEmpty(url)) {
                                    if (!(url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https"))) {
                                        // 跳转风险问卷--需要获取协议号
                                        String[] Arr = url.split(",");
                                        protocolIndex = Arr[1].substring(0, 1);
                                        DebugLog.logDebug(logTag, "mutualInfoClick: " + protocolIndex);
                                        requestRiskQuestions(protocolIndex);
                                    } else {
                                        Intent intent = new Intent();
                                        intent.setAction("android.intent.action.VIEW");
                                        Uri uri = Uri.parse(url);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            completeLogin();
        }
    }

    /**
     * 发送mutual交互
     */
    private void sendRiskMutual(String mutualValue) {
        // Sends the pressed button's key back to the server, using the credentials stored at
        // login.
        mobileApp.mTradeqqNet.setMainHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = mutualValue;
        mobileApp.mTradeqqNet.requestSdx4(sdxInfo);
    }

    /**
     * 请求试题信息,风险问卷
     */
    private void requestRiskQuestions(String protocalIndex) {
        // First step of the questionnaire chain; its reply arrives as result 36.
        mobileApp.mTradeqqNet.setMainHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocalIndex;
        mobileApp.mTradeqqNet.requestSdx36(sdxInfo);
    }

    /**
     * 请求答案,风险问卷
     */
    private void requestRiskAnswers(String protocalIndex) {
        // Second step, sent from the result-36 handler; its reply arrives as result 37.
        mobileApp.mTradeqqNet.setMainHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocalIndex;
        mobileApp.mTradeqqNet.requestSdx37(sdxInfo);
    }

    /**
     * 请求试卷,风险问卷
     */
    private void requestRiskPaper(String protocalIndex) {
        // Last step, sent from the result-37 handler; its reply, result 39, opens the
        // questionnaire screen.
        mobileApp.mTradeqqNet.setMainHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocalIndex;
        mobileApp.mTradeqqNet.requestSdx39(sdxInfo);
    }
}
