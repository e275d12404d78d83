/*
 * Collects a stock trading account, password and optional captcha or token code, connects to a
 * trading server, logs in, and runs the post-login prompts before closing the host activity.
 * Choosing a broker (setBroker) builds the server address list from stored and bundled address
 * lists and reloads the trade config. loadTradeConfig then rebuilds the account-type and
 * auth-method options and the business-department spinner. Login takes two round trips:
 * connectTrade opens the connection, and handleResultMessage sends the login request once the
 * connected message arrives. On success it runs the account-hint, risk and password-change
 * dialogs, which end in finishLogin. The click handler, the message handler and the save helpers
 * share fields such as accountName, tradePwd, accountType and authCodeType, while qlApp holds
 * connection and account state across screens.
 */
package com.sellalia.ui.guojin.login;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.datong.fz.R;
import com.sellalia.utils.StringUtils;

import trade.protocol.RecordSet;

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
 * 股票交易登录页面
 */
public class GpTradeLoginActivity extends BaseFragment implements View.OnClickListener {
    private static final String TAG = GpTradeLoginActivity.class.getSimpleName();
    /**
     * Department entries as "name,code", filled by setupBusinessDept and read by YybAdapter;
     * static, so every instance sees the last list built, and an entry stays null when its config
     * line was empty.
     */
    private static String[] yybOptions = null;
    /**
     * Real account number used for login and for account persistence, resolved from the edit text
     * at login so a masked display still yields the full value.
     */
    private String accountName;
    private String tradePwd;
    public PreferenceHelper cacheStore;
    LoginProgressPopup minutePopup;
    private RelativeLayout yybLayout;
    private Spinner yybSpinner;
    protected IniFile iniConfig;
    private ImageView userIcon;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private RelativeLayout authCodeLayout;
    /**
     * Last generated four-character captcha; validateCaptcha compares the typed code against it
     * exactly.
     */
    private String captchaCode;
    private Button authCodeButton;
    /**
     * Code of the chosen account type; the value 7 switches the label to the customer-number
     * wording, any other value to the fund-account wording.
     */
    private int accountType;
    /**
     * Code of the chosen verification method: 0 means the locally drawn image captcha, any other
     * value hides the image and treats the edit as a numeric token field, and only 4 sends that
     * field's text as safePwd.
     */
    private int authCodeType;
    /**
     * Token password kept so a successful login or password change can copy it into the account
     * info.
     */
    private String commandPwd;
    private TextView clearButton;
    private TextView brokerNameView;
    private ImageView brokerIconView;
    private QlMobileApp qlApp;
    /**
     * Candidate server addresses passed to initGpTradeNet, narrowed by filterList to the
     * previously selected server when one matches.
     */
    private List<String> loginAddresses;
    private DialogUtils dialogUtils;
    /**
     * True while the server chooser is open; showErrorDialog does nothing while it is set, and
     * connectTrade and the chooser's callbacks clear it.
     */
    private boolean addressDialogShowing;
    private TextView titleView, backView;
    private EditText accountEdit, pwdEdit;
    private TextView accountTypeView;
    private Button loginButton;
    private LinearLayout layoutLogin;
    private TextView minuteView;
    private ImageView yybIconView;
    /**
     * Unmasked account behind the masked text shown in accountEdit.
     */
    private String savedAccount;
    public Gson gson = new Gson();
    private YybAdapter yybAdapter = null;
    /**
     * 1 when the trade config requires a business department, otherwise -1; gates the spinner row
     * and saveBusinessCode.
     */
    private int businessFlag = -1;
    private String selectedYyb = "";
    /**
     * Spinner position of the department last drawn as selected, saved by saveBusinessCode after
     * login.
     */
    private int selectedYybIndex = -1;
    /**
     * Value of LoginAuthCode/authcode from the ini file; only 1 shows the captcha row and enforces
     * validateCaptcha.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator captchaUtils = new CaptchaGenerator();
    private IniFile tradeCfg = null;
    /**
     * Both arrays are keyed by 0-based position in config order, so index i matches the i-th
     * pipe-separated entry.
     */
    private SparseArray<AccountOption> accountTypes = new SparseArray<>();
    private SparseArray<AccountOption> authCodes = new SparseArray<>();

    /**
     * Assigns qlApp and iniFile, which findViews and initBrokers read, and applies an SMS gate
     * before returning the layout. When SmsSwitch/switch is 1 and no phone is stored, it launches
     * AuthCodeActivity for a result; onActivityResult finishes the host activity if that screen
     * returns result code 0.
     */
    @Override
    public int getLayoutId() {
        qlApp = app;
        iniFile = qlApp.getMIniFile();
        int smsSwitch = iniFile.getInt("SmsSwitch", "switch", 0);
        if (smsSwitch == 1) {
            String phone = qlApp.spUtils.getString2("phone");
            if (TextUtils.isEmpty(phone)) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    /**
     * Shows the clear button only while the account field holds text; emptying the field hides it
     * again.
     */
    TextWatcher clearWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Opens broker selection; initBrokers attaches this listener only when no broker is set or no
     * trade login is active.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_account:
                    startActivity(new Intent(context, QLSelectBrokersActivity.class));
                    break;
            }
        }
    };

    /**
     * Runs loadTradeConfig unconditionally, so the account-type and auth options are filled even
     * when initBrokers returned early or no broker is stored.
     */
    @Override
    public void initAdapter() {
        initBrokers();
        loadTradeConfig();
        titleView.setText(R.string.ql_gp_trade_login);
        String lastAccount = app.spUtils.getString2("account_gp");
        if (!TextUtils.isEmpty(lastAccount)) {
            savedAccount = lastAccount;
            // Only a masked form is displayed; savedAccount keeps the full number for
            // fallbackIfMasked at login.
            accountEdit.setText(com.sellalia.utils.StringUtils.maskMiddle(lastAccount));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

        // A captcha is generated only when the ini enables it, so captchaCode stays null in any
        // other mode.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // Restores the minutes last chosen in the progress popup, otherwise shows the
        // application's current default, and keeps qlApp.ProgressTimeGP in step with the label.
        String GpTime = qlApp.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(GpTime)) {
            minuteView.setText(GpTime + "分钟");
            qlApp.ProgressTimeGP = GpTime;
        } else {
            minuteView.setText(qlApp.ProgressTimeGP + "分钟");
        }
        // Uses the addresses stored by the last setBroker, narrowed to the server the user last
        // picked.
        loginAddresses = filterList(qlApp.spUtils.getStringList("addr_trade_gp"), qlApp.spUtils.getString2("select_addr_trade_gp"));
    }

    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Read here because initAdapter checks authCodeMode to decide whether to show the captcha
        // row.
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);
        brokerNameView = rootView.findViewById(R.id.tv_qs);
        brokerIconView = rootView.findViewById(R.id.iv_qsicon);
        accountEdit = rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        layoutLogin = rootView.findViewById(R.id.layout_logingp_on);
        minuteView = rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView yybView = rootView.findViewById(R.id.tv_yyb);
        yybLayout = rootView.findViewById(R.id.rl_yyb_code);
        yybIconView = rootView.findViewById(R.id.iv_yyb2);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeIcon = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);
        cacheStore = PreferenceHelper.getInstance(getActivity());
        // Restores the saved-account slot counter that saveAccountInfo and saveAccountRecord
        // advance.
        qlApp.COUNTGP = qlApp.spUtils.getInt("GPACCOUNTVELUE");
        authCodeButton = rootView.findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(clearWatcher);
        bindClickListeners();
    }

    public void initBrokers() {
        // Broker selection applies only when login/qsdm is 0; a missing key reads as -1 and
        // returns early.
        final int qsdm = iniFile.getInt("login", "qsdm", -1);
        if (qsdm != 0) return;
        // A nonzero stored broker code rebuilds BrokersInfo from preferences and goes through
        // setBroker, which also rebuilds the address list and reloads the trade config.
        if (qlApp.spUtils.getInt("brokers_code") != 0) {
            qlApp.mBrokersInfo = new BrokersInfo();
            qlApp.mBrokersInfo.qsdm = qlApp.spUtils.getInt("brokers_code");
            qlApp.mBrokersInfo.qsName = qlApp.spUtils.getString2("brokers_name");
            setBroker(qlApp.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        if (qlApp.mBrokersInfo == null || !qlApp.isTradeLogin)
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
    }

    protected void bindClickListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        layoutLogin.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIconView.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCodeButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * Login click order: network check, non-empty account, non-empty password, captcha check, then
     * the phone-state permission. Without permission, request code 122 is sent and the connection
     * continues in onRequestPermissionsResult; with permission, device identifiers are read and
     * connectTrade starts at once.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_login_trade://登录
                String account = accountEdit.getText().toString().trim();
                tradePwd = pwdEdit.getText().toString().trim();
                if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                    showMessageDialog("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(account)) {
                    showToast("输入账户不能为空！");
                    return;
                } else {
                    // The field may hold the masked display text, so StringUtils.fallbackIfMasked
                    // gets savedAccount to choose from.
                    accountName = com.sellalia.utils.StringUtils.fallbackIfMasked(account, savedAccount);
                }
                if (TextUtils.isEmpty(tradePwd)) {
                    showToast("输入密码不能为空！");
                    return;
                }
                if (!validateCaptcha()) return;
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                            122);
                } else {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                    qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    connectTrade(loginAddresses);
                }
                break;
            case R.id.layout_logingp_on:
                // The chosen minutes are persisted encrypted and copied to qlApp.ProgressTimeGP,
                // so initAdapter restores them next time.
                minutePopup = new LoginProgressPopup(getActivity(), 1);
                minutePopup.setAnimationStyle(R.style.PopupAnimation);
                if (minutePopup.isShowing()) {
                    minutePopup.dismiss();
                } else {
                    minutePopup.showAtLocation(layoutLogin, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    minutePopup.isShowing();
                    minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String s) {
                            minuteView.setText(s + "分钟");
                            qlApp.spUtils.putEncryptedString("ProgressTimeGP_progress", s);
                            qlApp.ProgressTimeGP = s;
                        }
                    });
                }
                break;
            case R.id.iv_yyb2:
                yybSpinner.performClick();
                break;
            // The account manager replies with result code 577 and the account in account_gp_zjzh,
            // which onActivityResult masks into the field.
            case R.id.iv_user://选择账户
                intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 1);
                break;
            case R.id.iv_authCode:
                refreshCaptcha();
                break;
            case R.id.iv_accType://账户类型
                // With zero or one account type there is nothing to choose, so the chooser is
                // skipped.
                if (accountTypes.size() <= 1) return;
                showAccountTypeChooser(accountTypes);
                break;
            case R.id.bt_check://验证方式
                // Same rule for verification methods: the chooser opens only with two or more
                // options.
                if (authCodes.size() <= 1) return;
                showAuthCodeChooser(authCodes);
                break;
            case R.id.tv_clear:
                accountEdit.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * Applies a broker chosen elsewhere and persists its code and name, so initBrokers restores it
     * on the next launch; a null broker is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final BrokersEvent event) {
        BrokersInfo info = event.getBrokers();
        if (info == null) return;

        setBroker(info);

        qlApp.spUtils.putInt("brokers_code", info.qsdm);
        qlApp.spUtils.putEncryptedString("brokers_name", info.qsName);
    }

    /**
     * Request code 122 continues the login either way: granted reads the real identifiers, denied
     * fills placeholder IMEI/IMSI strings and empty ICCID and line number before connecting.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    connectTrade(loginAddresses);
                } else {
                    qlApp.IMEI = "NoPermissionGetIMEI";
                    qlApp.IMSI = "NoPermissionGetIMSI";
                    qlApp.ICCID = "";
                    qlApp.LINENUMBER = "";
                    connectTrade(loginAddresses);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the loading indicator, builds the trade network object from the given addresses and
     * points its replies at this fragment's handler. A null network object means no usable address
     * and ends with a toast. Depending on checkWorker it calls connectWithVersion or connectTrade
     * with a fixed string; the login itself is sent later from handleResultMessage.
     */
    private void connectTrade(List<String> loginAddresses) {
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        qlApp.initGpTradeNet(loginAddresses);
        if (qlApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        qlApp.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + qlApp.mTradegpNet.checkWorker());
        if (!qlApp.mTradegpNet.checkWorker()) {
            qlApp.mTradegpNet.connectWithVersion();
        } else {
            qlApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Draws a new four-character code into the icon. In debug builds it pre-fills the field when
     * the image captcha is active; otherwise it clears the field, so each refresh forces the user
     * to type the new code.
     */
    private void refreshCaptcha() {
        captchaCode = captchaUtils.generateCode(4);
        authCodeIcon.setBackgroundDrawable(captchaUtils.createCaptchaImage(captchaCode));
        captchaUtils.createCaptchaImage(captchaCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) authCodeEdit.setText(captchaCode);
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Only authCodeType 0 with authCodeMode 1 is checked; token methods and other modes pass. A
     * mismatch also regenerates the code, so a second attempt must match the new image.
     */
    private boolean validateCaptcha() {
        if (authCodeType != 0) return true;
        String authCode = authCodeEdit.getText().toString().trim();
        switch (authCodeMode) {
            case 1:
                if (authCode.length() < 1) {
                    showMessageDialog("请输入验证码!");
                    return false;
                } else if (!captchaCode.equals(authCode)) {
                    showMessageDialog("验证码不正确!");
                    refreshCaptcha();
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Reads pipe-separated lists of comma-separated fields from the login section. For account
     * types the label and code come from fields 1 and 2; for auth methods from fields 1 and 3, as
     * StringUtils counts them. An empty setting splits into one empty entry, because "".split
     * gives an array of length 1, so index 0 exists for the lookups below.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null)
            tradeCfg = qlApp.getTradeCfg();

        String accounts = tradeCfg.getValue("login", "账号类型", "");
        String authcodes = tradeCfg.getValue("login", "安全方式", "");
        qlApp.fileVersion = tradeCfg.getValue("base", "ver", "");
        String[] accountArray = accounts.split("\\|");
        accountTypes.clear();
        if (accountArray.length > 0) {
            for (int i = 0; i < accountArray.length; i++) {
                AccountOption accountOption = new AccountOption();
                accountOption.label = StringUtils.extractToken(accountArray[i], 1, ',');
                accountOption.code = StringUtils.parseIntAtIndex(accountArray[i], 2, ',');
                StringUtils.parseIntAtIndex(accountArray[i], 3, ',');
                accountTypes.put(i, accountOption);
            }
        }

        // The stored choice wins; with none stored (-1), the first configured account type is
        // used.
        int intAccountType = qlApp.spUtils.getIntWithDefault("account_type_gp", -1);
        if (intAccountType == -1) {
            intAccountType = accountTypes.get(0).code;
        }
        if (intAccountType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = intAccountType;

        String[] authArray = authcodes.split("\\|");
        authCodes.clear();
        // Both the account-type and auth-method lists are cleared first, so switching broker
        // leaves no stale options behind.
        if (accountArray.length > 0) {
            for (int i = 0; i < authArray.length; i++) {
                AccountOption authcode = new AccountOption();
                authcode.label = StringUtils.extractToken(authArray[i], 1, ',');
                authcode.code = StringUtils.parseIntAtIndex(authArray[i], 3, ',');
                StringUtils.parseIntAtIndex(authArray[i], 2, ',');
                authCodes.put(i, authcode);
            }
        }

        // Runs after both option arrays are rebuilt, since these helpers read authCodes and the
        // trade config.
        setupAuthCodeUi();
        setupBusinessDept();
    }

    /**
     * Scans slots GP_Account0 through GP_Account<COUNTGP> and removes the first record with the
     * same account name, then appends a fresh record. Example: COUNTGP 2 with the account in slot
     * 1 removes slot 1 and writes slot 3, leaving COUNTGP at 3; slots are not compacted.
     */
    private void saveAccountInfo() {
        for (int i = 0; i < qlApp.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, cacheStore, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, cacheStore, "GP_Account" + i).accName, accountName)) {
                    AccountStore.removeAccount(cacheStore, "GP_Account" + i);
                    break;
                }
            }
        }
        saveAccountRecord();
        qlApp.spUtils.putInt("GPACCOUNTVELUE", qlApp.COUNTGP);
    }

    /**
     * Picks the stored method, or the first configured one when none is stored (-1). A single
     * option overrides the stored choice and, for a token method, labels the button with its name.
     * With several options the button shows the label whose code matches and keeps its text if
     * none matches. With no options, authCodeType is left unchanged.
     */
    private void setupAuthCodeUi() {
        if (authCodes.size() > 0) {
            int authcode = qlApp.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (authcode == -1) {
                authcode = authCodes.get(0).code;
            }

            if (authCodes.size() == 1) {
                authcode = authCodes.get(0).code;
                if (authCodes.get(0).code == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    authCodeButton.setText(authCodes.get(0).label);
                }
            } else {
                for (int i = 0; i < authCodes.size(); i++) {
                    if (authCodes.get(i).code == authcode) {
                        authCodeButton.setText(authCodes.get(i).label);
                        break;
                    }
                }

                // Unlike the single-option branch, the button stays visible here so the user can
                // switch methods.
                if (authcode == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }

            authCodeType = authcode;
        }
    }

    /**
     * Stores the spinner position, not the department code, under Busines_Code; getBusinessCode
     * reads it back to preselect the spinner.
     */
    private void saveBusinessCode() {
        switch (businessFlag) {
            case 1:
                qlApp.spUtils.putInt("Busines_Code", selectedYybIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Increments the counter first, so the new record's slot number equals the new count. The
     * record holds the password and one Shares entry per holder account in
     * qlApp.gpAccountInfo.gdzhList.
     */
    private void saveAccountRecord() {
        qlApp.COUNTGP = qlApp.COUNTGP + 1;

        Account accountRec = new Account();
        accountRec.accName = accountName;
        accountRec.accPwd = tradePwd;
        for (AccountInfo.StockHolderInfo holder : qlApp.gpAccountInfo.gdzhList) {
            String shares = holder.gdzh;
            Shares shareObj = new Shares();
            shareObj.shaName = shares;
            accountRec.lst.add(shareObj);
        }

        AccountStore.saveAccount(accountRec, gson, cacheStore, "GP_Account" + qlApp.COUNTGP);
    }

    /**
     * Stores the login moment as "yyyy-MM-dd HH:mm:ss" in encrypted preferences under
     * login_time_gp.
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedLoginTime = sd.format(new Date());
        DebugLog.logError("当前时间：" + formattedLoginTime);
        qlApp.spUtils.putEncryptedString("login_time_gp", formattedLoginTime + "");
    }

    /**
     * Only the literal "yes" enables the department row. Entries are then read from keys dep1
     * through depN of trade_zhongtai, where N is DepAccount; for example, N=2 reads dep1 and dep2
     * into positions 0 and 1 as "name,code".
     */
    private void setupBusinessDept() {
        if (tradeCfg == null) tradeCfg = qlApp.getTradeCfg();
        String set = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(set, "yes")) {
            businessFlag = 1;
        } else {
            businessFlag = -1;
        }

        switch (businessFlag) {
            case 1:
                yybLayout.setVisibility(View.VISIBLE);
                iniConfig = qlApp.getTradZtMIniFile();
                int count = iniConfig.getInt("trade_zhongtai", "DepAccount", 0);
                yybOptions = new String[count];
                for (int i = 0; i < count; i++) {
                    String key = "dep" + (i + 1);
                    String options = iniConfig.getValue("trade_zhongtai", key, "");

                    if (options.length() > 0) {
                        String name = StringUtils.extractToken(options, 1, ',');
                        int code = StringUtils.parseIntAtIndex(options, 3, ',');
                        yybOptions[i] = name + "," + code;
                    }
                }
                yybAdapter = new YybAdapter();
                yybSpinner.setAdapter(yybAdapter);
                // Preselects the position saved after the last successful login.
                yybSpinner.setSelection(getBusinessCode());
                break;
            default:
                yybLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Returns the spinner position saved by saveBusinessCode under Busines_Code.
     */
    private int getBusinessCode() {
        int businessCode = 0;
        if (!TextUtils.isEmpty(qlApp.spUtils.getInt("Busines_Code") + "")) {
            businessCode = qlApp.spUtils.getInt("Busines_Code");
        }
        return businessCode;
    }

    /**
     * Lists the stored addresses by the display name in field 2 of each '|'-separated address and
     * marks and preselects the one matching the current connection. Picking an entry reconnects to
     * that single address. Without stored addresses it returns before any dialog opens.
     */
    private void showServerChooser() {
        List<String> addresses = qlApp.spUtils.getStringList("addr_trade_gp");
        String gpTradeAddr = qlApp.mConnectAddress.gpAddress;
        if (null == addresses || addresses.size() < 1) return;
        List<String> serverList = new ArrayList<>();
        int idx = 0;
        int selectedIndex = 0;
        for (String addr : addresses) {
            String serverName = StringUtils.extractToken(addr, 2, '|');
            if (TextUtils.equals(addr, gpTradeAddr)) {
                serverName = serverName + " (当前连接服务器)";
                selectedIndex = idx;
            }
            serverList.add(serverName);
            idx++;
        }
        // Set before showing so a failure reported while the chooser is open does not stack an
        // error dialog on top of it.
        addressDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(serverList, selectedIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String value, int index) {
                List<String> loginArr = new ArrayList<>();
                loginArr.add(addresses.get(index));
                DebugLog.logInfo("address==选择==>" + loginArr.get(0));
                connectTrade(loginArr);
                addressDialogShowing = false;
            }
        });
        dialog.setOnDismissListener(d -> addressDialogShowing = false);
        dialog.show();
    }

    /**
     * Confirming runs modfiyPwd with the inflated view so it can read the three password fields.
     */
    private void showModifyPwdDialog() {
        //弹出修改密码的对话框
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        final MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(dialogView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int index) {
                modfiyPwd(dialogView);
            }
        });
        dialog.show();

    }

    /**
     * Persists the account, saved-account list, login time and department, then posts a sticky
     * LoginEvent. With EventBus sticky events, subscribers registered later still receive the last
     * one. Finally it closes the host activity.
     */
    private void finishLogin() {
        qlApp.spUtils.putEncryptedString("account_gp", accountName);
        saveAccountInfo();
        saveLoginTime();
        saveBusinessCode();
        EventBus.getDefault().postSticky(new LoginEvent(2, 3));
        getActivity().finish();
    }

    /**
     * The button spec uses the same "key,label|" form as the other dialogs; any button re-runs
     * checkRiskInfo, which shows the risk dialog again.
     */
    private void showRiskLevelTable() {
        Bundle arg = new Bundle();
        arg.putString("dialog_title", "风险等级对照表");
        arg.putString("data_url", getString(R.string.feng_xian_url));
        arg.putString("dialog_button", "5,确认|");
        final SdxDialogFragment dialog = SdxDialogFragment.newInstance(arg);
        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton btn) {
                try {
                    checkRiskInfo();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    //修改密码
    public void modfiyPwd(View dialogView) {
        // All three fields must be non-empty and the new and confirm values equal. The new value
        // goes into commandPwd so handleResultMessage can copy it into the account info when the
        // server reports success.
        EditText etPwd = dialogView.findViewById(R.id.et_pwd);
        EditText etNewPwd = dialogView.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = dialogView.findViewById(R.id.et_confirmPwd);
        String pwd, newPwd, confirmPwd;
        pwd = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        newPwd = etNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        confirmPwd = etConfirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }

        commandPwd = newPwd;//保存口令密码
        modifyPassword(pwd, newPwd, 4/*口令验证码修改*/);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        // Both launches use request code 1, so the result code tells them apart: 0
        // (Activity.RESULT_CANCELED) closes the host activity, and 577 carries an account from the
        // account manager.
        switch (resultCode) {
            case 0:
                getActivity().finish();
                break;
            case 577:
                savedAccount = data.getStringExtra("account_gp_zjzh");
                accountEdit.setText(com.sellalia.utils.StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
                accountEdit.setSelection(accountEdit.getText().toString().trim().length());
                break;
            default:
                break;
        }
    }

    /**
     * With no RiskInfo it goes straight to proceedLogin. Otherwise it shows RiskInfo with buttons
     * built from MutualInfo, and the pressed key decides the path. Key 0 only reports the choice
     * when MutualBJ is "1", leaving the user on this screen. Keys 1 and 2 report it under the same
     * condition, then continue the login. Keys 3 and 4 open the questionnaire, 99 shows the risk
     * table, and 8 sends a base query.
     */
    private void checkRiskInfo() {
        String riskLevel = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskLevel)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskLevel);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            String sdxBj = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton btn) {
                    refreshCaptcha();
                    dialog.dismiss();
                    String mutualbj = app.gpAccountInfo.mBasicInfo.MutualBJ;

                    if ("0".equals(btn.key)) {
                        if ("1".equals(mutualbj))
                            sendRiskChoice(btn.key);
                    } else if ("1".equals(btn.key) || "2".equals(btn.key)) {
                        if ("1".equals(mutualbj)) {
                            sendRiskChoice(btn.key);
                            proceedLogin();
                        } else {
                            proceedLogin();
                        }
                    } else if ("3".equals(btn.key) || "4".equals(btn.key)) {
                        String qqbUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(qqbUrl)) {
                            // Any URL starting with "http" in lower case, which includes https,
                            // opens in a browser through ACTION_VIEW; anything else opens
                            // RiskCheckActivity with from_where 2. An empty URL does nothing.
                            if (!(qqbUrl.toLowerCase().startsWith("http") || qqbUrl.toLowerCase().startsWith("https"))) {
                                try {
                                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle bundleRiskCheck = new Bundle();
                                    bundleRiskCheck.putInt("from_where", 2);
                                    intent.putExtras(bundleRiskCheck);
                                    getActivity().startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Intent i = new Intent();
                                i.setAction("android.intent.action.VIEW");
                                Uri u = Uri.parse(qqbUrl);
                                i.setData(u);
                                startActivity(i);
                            }
                        }
                    } else if ("99".equals(btn.key)) {
                        showRiskLevelTable();
                    } else if ("8".equals(btn.key)) {
                        TradeBaseBean baseInfo = new TradeBaseBean();
                        baseInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
                        baseInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
                        qlApp.mTradegpNet.sendBaseQuery(baseInfo);
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

    /**
     * loginType "1" forces a token password change first, and finishLogin then runs only after the
     * server confirms the change (arg1 25 in handleResultMessage); any other value marks the stock
     * login active and finishes.
     */
    private void proceedLogin() {
        if ("1".equals(qlApp.gpAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            qlApp.isGpLogin = true;
            finishLogin();
        }
    }

    /**
     * One configured option: the label shown in choosers and the numeric code sent to the server
     * or stored in preferences.
     */
    private class AccountOption {
        public String label = "";
        public int code;
    }

    /**
     * Backs the department spinner from yybOptions. Drawing the row at the selected position also
     * records selectedYyb, selectedYybIndex and qlApp.yybCode, so the code sent at login is the
     * one last drawn as selected.
     */
    private class YybAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return yybOptions == null ? 0 : yybOptions.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(viewHolder);
            } else viewHolder = (ViewHolder) convertView.getTag();

            // A null entry becomes an empty string; it shows a blank row and is never taken as the
            // selection.
            String codes[] = (yybOptions[position] == null ? "" : yybOptions[position]).split(",");
            if (position == yybSpinner.getSelectedItemPosition() && yybOptions[position] != null) {
                selectedYyb = yybOptions[position];
                selectedYybIndex = position;
                qlApp.yybCode = codes[1];
            }

            viewHolder.textView.setText(codes[0] + "");
            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    /**
     * Counts occurrences by repeated indexOf, starting one past each hit; -2 marks the first pass
     * so the search begins at 0. Example: "addr1=a,|addr2=b,|" with "|" gives 2, which makes
     * setBroker try keys addr1 and addr2.
     */
    private int countOccurrences(String string, String substring) {
        int result = 0;
        int lastIndex = -2;
        while (lastIndex != -1) {
            if (lastIndex == -2) lastIndex = -1;
            lastIndex = string.indexOf(substring, lastIndex + 1);
            if (lastIndex != -1) result++;
        }
        return result;
    }

    /**
     * 修改密码
     *
     * @param oldPwd  原密码
     * @param pwd     新密码
     * @param pwdType 密码类型
     */
    private void modifyPassword(String oldPwd, String pwd, int pwdType) {
        // The handler is set again so the server's reply reaches handleResultMessage. The request
        // uses the logged-in account number and trade password from gpAccountInfo plus the old and
        // new values passed in.
        qlApp.mTradegpNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = qlApp.gpAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = qlApp.gpAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = oldPwd;
        modfiyPwdBean.newPwd = pwd;
        modfiyPwdBean.pwdType = pwdType;
        qlApp.mTradegpNet.changePassword(modfiyPwdBean);
    }

    @Override
    public void handleResultMessage(Message msg) {
        // Reacts to messages from the trade network object; the what, arg1 and arg2 values decide
        // which stage of the login flow continues.
        switch (msg.what) {
            case 100:
                // The connected message (arg2 146, arg1 0) sends the login, re-reading password
                // and token from the fields in case they changed during connection.
                if (msg.arg2 == 146 && msg.arg1 == 0) {
                    //登录
                    tradePwd = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    login(accountName, tradePwd, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();

                    app.gpAccountInfo.mBasicInfo.safeType = authCodeType;
                    app.gpAccountInfo.mBasicInfo.accountType = accountType;
                    app.gpAccountInfo.mBasicInfo.PassWord = tradePwd;
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    // When gpSdxEnable is set, a non-empty AccountHint is shown first and its
                    // button leads into checkRiskInfo; otherwise the risk check starts at once.
                    if (app.gpSdxEnable) {
                        String excMsg = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(excMsg)) {
                            Bundle arg = new Bundle();
                            arg.putString("dialog_content", excMsg);
                            arg.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(arg);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton btn) {
                                    dialog.dismiss();
                                    checkRiskInfo();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            checkRiskInfo();
                        }
                    } else {
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    finishLogin();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                } else if (msg.arg2 == 18 && msg.arg1 == 0 && msg.obj instanceof RecordSet) {
                    showEvaluationDialog(app.gpAccountInfo.mBasicInfo.Compwdforcmodiflag);
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String erroInfo = (String) msg.obj;
                    IniFile iniFile_qlot = app.getMIniFile();
                    int brokers = iniFile_qlot.getInt("login", "qsdm", 0);
                    // For broker configuration 34, a machine-binding error triggers one retry with
                    // authCodeType forced to 1; since the retry only happens while the type is not
                    // yet 1, it cannot repeat endlessly.
                    if (brokers == 34 && erroInfo.contains("您的账户已做过机器绑定") && authCodeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        authCodeType = 1;

                        login(accountName, tradePwd, accountType);
                        return;
                    } else {
                        dismissLoading();
                    }

                    // A connection-failure text opens the error dialog that offers the server
                    // chooser; other errors show as a message only when no error dialog is already
                    // up.
                    if (erroInfo.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else {
                        if (dialogUtils == null || !dialogUtils.isShowing())
                            showMessageDialog((String) msg.obj);
                    }
                }
                // Reached after any error string so the failed attempt's captcha cannot be reused.
                refreshCaptcha();
                break;
            case 107:
                // Clears the stock-login flag; arg1 1 is shown as a connection failure, any other
                // value as a toast of the message text.
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String)
                        showToast((String) msg.obj);
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshCaptcha();
                break;
            case 205:
                dismissLoading();
                // The failure dialog with server choice appears only when the device has network;
                // without network a short toast is shown instead.
                if (DeviceInfoUtil.isNetworkAvailable(context))
                    showErrorDialog("连接交易服务器失败!");
                else
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                refreshCaptcha();
                break;
        }
    }

    /**
     * Preselects the option whose code equals the current authCodeType, or the first one when none
     * matches. A choice is persisted under auth_code_gp and switches the field between image
     * captcha and token input; switching to the image captcha draws a fresh code.
     */
    private void showAuthCodeChooser(final SparseArray<AccountOption> options) {
        String[] optionText = new String[options.size()];
        int selectedIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == authCodeType) {
                selectedIndex = i;
            }
            optionText[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(optionText, selectedIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int index) {
                qlApp.spUtils.putInt("auth_code_gp", options.get(index).code);
                authCodeType = options.get(index).code;
                if (options.get(index).code == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshCaptcha();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                authCodeButton.setText(value);
            }
        });
        dialog.show();
    }

    /**
     * Preselects the current account type. A choice is persisted under account_type_gp and updates
     * the label, with code 7 showing the customer-number wording.
     */
    private void showAccountTypeChooser(final SparseArray<AccountOption> options) {
        String[] optionText = new String[options.size()];
        int selectedIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType) {
                selectedIndex = i;
            }
            optionText[i] = options.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(optionText, selectedIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int index) {
                qlApp.spUtils.putInt("account_type_gp", options.get(index).code);
                accountType = options.get(index).code;
                if (options.get(index).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else accountTypeView.setText("账户类型(资金账号)");
            }
        });
        dialog.show();
    }

    /**
     * Hands the request to CallbackUtil.execute; the IP address is read inside the callback, at
     * send time.
     */
    public void login(final String accountName, final String password, final int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendLoginRequest(accountName, password, accountType, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Builds the login request from the arguments, the device identifiers gathered at login, the
     * department code and the config file version. Only authCodeType 4 sends the typed token as
     * safePwd; every other type sends an empty string. After sending, the whole request is stored
     * as JSON in encrypted preferences under gplogin_info.
     */
    private void sendLoginRequest(String accountName, String password, int accountType, String ip) {
        qlApp.mTradegpNet.setHandler(handler);
        TradeLoginBean loginBean = new TradeLoginBean();
        loginBean.type = accountType;
        loginBean.att = 0;
        loginBean.market = 0;
        loginBean.account = accountName;
        loginBean.tradePwd = password;
        loginBean.phone = qlApp.spUtils.getString2("phone");
        loginBean.ip = ip;
        loginBean.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        loginBean.imei = qlApp.IMEI;
        loginBean.imsi = qlApp.IMSI;
        loginBean.iccid = qlApp.ICCID;
        loginBean.lineNumber = qlApp.LINENUMBER;
        loginBean.version = "V5.4.0.63(20210309)";
        loginBean.code_yyb = qlApp.yybCode;
        loginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;

        if (authCodeType == 4) {
            loginBean.safeType = authCodeType;
            loginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            loginBean.safeType = authCodeType;
            loginBean.safePwd = "";
        }
        loginBean.fileVersion = qlApp.fileVersion;
        qlApp.mTradegpNet.login(loginBean);
        qlApp.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(loginBean));
    }

    private void setBroker(BrokersInfo info) {
        brokerNameView.setText(info.qsName);
        qlApp.mBrokersInfo = info;
        String imgName = "appicon_" + info.qsdm;
        // The icon resource is named appicon_<qsdm>; an unknown name yields 0, and the default
        // login icon is shown instead.
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        brokerIconView.setImageResource(imgId != 0 ? imgId : R.mipmap.login_icon);
        Set<String> result = new HashSet<>();
        //读取服务器返回的addrList
        String file = qlApp.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(file)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + file);

            // The server-provided list is scanned by keys addr1..addrN, where N is the number of
            // '|' in it, and scanning stops at the first key with no value.
            int keyCount = countOccurrences(file, "|");
            for (int i = 1; i <= keyCount; i++) {
                String addrKey = "addr" + i;
                String addr = StringUtils.extractField(file, addrKey, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                // Keeps addresses that contain the broker name and do not contain "期权", so
                // option-trading servers are left out of the stock list.
                if (addr.contains(info.qsName) && !addr.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + addr);
                    result.add(addr);
                }
            }
        }
        //读取本地服务器地址
        IniFile iniFile1 = new IniFile();
        // The bundled brokers.cfg list is filtered by the same rules; the HashSet drops addresses
        // found in both lists but does not keep their order.
        iniFile1.parse(iniFile1.readAsset(context, "brokers.cfg"));
        String localList = iniFile1.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + localList);
        int keyCount = countOccurrences(localList, "|");
        for (int i = 1; i <= keyCount; i++) {
            String addrKey = "addr" + i;
            String addr = StringUtils.extractField(localList, addrKey, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(info.qsName) && !addr.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:" + addr);
                result.add(addr);
            }
        }

        List<String> finalList = new ArrayList<>();
        finalList.addAll(result);
        for (String s : finalList) {
            DebugLog.logInfo(TAG, "Final addr--->" + s);
        }
        // The merged list replaces the stored one that showServerChooser and initAdapter read; the
        // trade config is then reset and reloaded for the new broker.
        qlApp.spUtils.putStringList(finalList, "addr_trade_gp");
        loginAddresses = filterList(finalList, qlApp.spUtils.getString2("select_addr_trade_gp"));
        DebugLog.logInfo(TAG, "读取配置文件:" + "trade_server" + info.qsdm + ".ini");
        //读取配置文件
        qlApp.resetConfigurationFile();
        tradeCfg = qlApp.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Returns a new one-item list with the first address containing the selected text. With no
     * selection or no match it returns the given list itself. Example: addresses [x|A, y|B] with
     * selection "y|B" gives [y|B], while selection "z" gives both.
     */
    private List<String> filterList(List<String> addresses, String selectedAddress) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(selectedAddress)) {
            for (String address : addresses) {
                if (address.contains(selectedAddress)) {
                    result.add(address);
                    break;
                }
            }
        }

        if (result.size() == 0) {
            result = addresses;
        }
        return result;
    }

    /**
     * Key 0 sends the base info and continues through proceedLogin; key 1 only closes the dialog
     * and leaves the user on the login screen.
     */
    private void showEvaluationDialog(String title) {
        Bundle arg = new Bundle();
        arg.putString("dialog_title", "动态测评");
        arg.putString("dialog_content", title);
        arg.putString("dialog_button", "0,确认|1,取消");
        final SdxDialogFragment dialog = SdxDialogFragment.newInstance(arg);
        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton btn) {
                try {
                    if ("0".equals(btn.key)) {
                        TradeBaseBean baseInfo = new TradeBaseBean();
                        baseInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
                        baseInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
                        app.mTradegpNet.sendBaseInfo(baseInfo);
                        proceedLogin();
                    }
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    /**
     * Reports the user's risk-dialog choice for the logged-in account; the handler is re-pointed
     * here first so the reply returns to this fragment.
     */
    private void sendRiskChoice(String choice) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdx = new SdxInfo();
        sdx.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdx.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdx.mutualValue = choice;
        app.mTradegpNet.querySdxG(sdx);
    }

    /**
     * Does nothing while the server chooser is open. Otherwise it replaces any dialog already
     * showing with a new one, whose OK button opens the server chooser so the user can try another
     * address.
     */
    private void showErrorDialog(String error) {
        if (addressDialogShowing) {
            return;
        }
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(context, "提示", error, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickOk() {
                    showServerChooser();
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }
}
