/*
 * Drives the option-trading login screen: it collects account, password and a captcha or command
 * code, connects to a trade server, logs in, and walks the user through any dialogs the server
 * asks for before finishing the host activity. Account types and security modes are parsed from
 * the trade config file, and server addresses are gathered from saved preferences and the bundled
 * brokers.cfg asset. A login click validates input, obtains phone identifiers (after a permission
 * request if needed) and calls connectTradeServer. Server replies arrive in handleResultMessage: a
 * connect reply triggers the login request, and a login reply leads through optional account-hint,
 * risk-info and risk-mismatch dialogs to loginTrade. Most state lives on the shared app object
 * (trade connection, account info, preferences), so the order of these callbacks matters.
 */
package com.sellalia.ui.huaan.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.LoginRouterFragment;
import com.sellalia.login.RiskCheckData;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.ui.huaan.sdx.HuaAnAgreementSignActivity;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Login fragment for the option-trade connection held in app.mTradeqqNet; it handles its own
 * clicks through onClick(View) and receives server replies through the handler passed to that
 * connection.
 */
public class OptionTradeLoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Tag for DebugLog output; it is taken from LoginRouterFragment's simple name, so entries from
     * this fragment are logged under that name.
     */
    private static final String LOG_TAG = LoginRouterFragment.class.getSimpleName();
    /**
     * Preference store for saved account records; it is assigned in findViews and passed to
     * AccountStore when records under "QQ_Account" + slot keys are loaded, removed or saved.
     */
    public PreferenceHelper accountStore;
    /**
     * Shared Gson instance used by AccountStore to serialize and parse saved account records.
     */
    public Gson gson = new Gson();
    /**
     * Parsed trade config; filled lazily by initAccountTypes and replaced in showBrokerInfo after
     * the config is reset for a new broker.
     */
    private IniFile tradeCfg = null;
    /**
     * 用户名控件
     */
    private EditText accountEdit;
    /**
     * 密码控件
     */
    private EditText pwdEdit;
    /**
     * 登录按钮
     */
    private Button loginButton;
    /**
     * 登录时长选择控件
     */
    private LinearLayout loginQqLayout;
    /**
     * 登录时间时长
     */
    private TextView minuteView;
    /**
     * 登录时长选择弹窗
     */
    private LoginProgressPopup loginPopup;
    /**
     * 券商选择控件
     */
    private TextView brokerNameView;
    /**
     * 券商图标
     */
    private ImageView brokerIcon;
    /**
     * 交易密码
     */
    private String tradePwd;
    /**
     * 认证口令
     */
    private String commandPwd;
    /**
     * 认证交易（口令认证）
     */
    private EditText authCodeEdit;
    /**
     * 图片验证码
     */
    private ImageView authCodeImage;
    /**
     * 验证码布局
     */
    private RelativeLayout authCodeLayout;
    /**
     * 账号类型显示
     */
    private TextView accountTypeView;
    /**
     * 用户图标
     */
    private ImageView userIcon;
    /**
     * 清除
     */
    private TextView clearView;
    /**
     * 账号类型
     */
    private int accountType;
    /**
     * 安全方式
     */
    private int safeType;
    /**
     * 图片验证码
     */
    private String authCode;
    /**
     * 图片验证码生成器
     */
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    /**
     * 选择按钮 动态改变name
     */
    private Button checkButton;
    /**
     * 资金账号（未脱敏）
     */
    private String accountZjzh;
    /**
     * 登录成功后保存qq账号
     */
    private String accountName;
    /**
     * 保存的账号类型数据
     */
    private SparseArray<AccountTypeOption> accountTypeOptions = new SparseArray<>();
    /**
     * 保存的认证交易（登录验证）数据
     */
    private SparseArray<AccountTypeOption> authCodeOptions = new SparseArray<>();
    /**
     * 图形验证码开关
     */
    private int authCodeType = -1;
    /**
     * 风险测评协议
     */
    private String protocolIndex;
    /**
     * 风险测试集合
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    /**
     * 交易地址
     */
    private List<String> tradeAddressList;

    /**
     * 错误提示Dialog
     */
    private DialogUtils messageDialog;

    /**
     * 是否正在显示服务器选择对话框
     */
    private boolean addressDialogShowing;

    /**
     * Besides returning the layout, this can start SMS verification: when SmsSwitch/switch is 1
     * and no phone number is stored, AuthCodeActivity is opened with request code 1, and a
     * cancelled result from it finishes the host activity in onActivityResult.
     */
    @Override
    public int getLayoutId() {
        // 判断是否开启短信验证登录
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString("phone"))) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }
        // The layout is returned whether or not the SMS activity was started, so the form is still
        // built behind it.
        return R.layout.ql_activity_login_qq;
    }

    /**
     * Binds every view, reads the image-captcha switch into authCodeType and loads the
     * saved-account slot count; initAdapter runs after this and relies on these views being set.
     */
    @Override
    public void findViews() {
        // The title bar of the shared layout is hidden in this fragment.
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // 图形验证码开关，为 1 时显示验证码
        authCodeType = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        brokerNameView = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountEdit = rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginQqLayout = rootView.findViewById(R.id.layout_loginqq_on);
        minuteView = rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearView = rootView.findViewById(R.id.tv_clear);
        // Must be set before any saveAccount call, which reads and writes records through it.
        accountStore = PreferenceHelper.getInstance(context);
        // COUNTQQ is the highest slot number used for saved accounts; saveAccount scans slots 0 to
        // COUNTQQ and addAccountRecord writes the next one.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = rootView.findViewById(R.id.bt_check);
        // The watcher toggles the clear button as the account text changes, including when text is
        // set in code.
        accountEdit.addTextChangedListener(textWatcher);
        // All views bound there go to onClick(View), which dispatches on the view id.
        bindClickListeners();
    }

    /**
     * ------------------------------------------------------QQ登录------------------------------------------------------------------------------
     */
    protected void bindClickListeners() {
        // Login, duration picker, account manager, captcha refresh, account-type and auth-mode
        // selectors and clear button all share this fragment as their listener.
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        // The account-type icon is bound here and again in initBrokers; repeating
        // setOnClickListener just replaces the same listener.
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * 账号输入变化时显示或隐藏清除按钮
     */
    TextWatcher textWatcher = new TextWatcher() {
        // Unused callback; only the text after a change matters here.
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        // Unused callback; only the text after a change matters here.
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        // Shows the clear button only while the account field holds text; clearing it through
        // tv_clear sets empty text, which hides the button again.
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
     * Runs initBrokers before initAccountTypes; when a broker is restored, showBrokerInfo already
     * calls initAccountTypes, so the types can be parsed twice, with the same result.
     */
    @Override
    public void initAdapter() {
        initBrokers();
        initAccountTypes();
        // A previously logged-in account is kept unmasked in accountZjzh while the field shows the
        // masked form; the login click later resolves the real value from both.
        String accountNo = app.spUtils.getString("account_qq");
        if (!TextUtils.isEmpty(accountNo)) {
            accountZjzh = accountNo;
            accountEdit.setText(StringUtils.maskMiddle(accountNo));
            // Puts the cursor at the end of the restored text.
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        // The chosen login duration is restored from prefs and copied to app.ProgressTimeQQ; with
        // nothing saved, the current app value is shown unchanged.
        String ProgressTime_progress = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(ProgressTime_progress)) {
            minuteView.setText(ProgressTime_progress + "分钟");

            app.ProgressTimeQQ = ProgressTime_progress;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }
        // 图形验证码开关为 1 时显示验证码
        if (authCodeType == 1) {
            // With the captcha switch at 1, a code is generated at once so checkAuthCode has
            // something to compare against.
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // Starts from the saved address list, narrowed to the user-selected server when one
        // matches (see filterAddresses).
        tradeAddressList = filterAddresses(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
    }

    /**
     * 初始化选择券商
     */
    public void initBrokers() {
        // Broker selection applies only when login/qsdm is exactly 0; the default of -1 means a
        // missing key also skips the whole method.
        int qsdmModeType = app.getMIniFile().getInt("login", "qsdm", -1);
        if (qsdmModeType != 0)
            return;
        /**以前的数据*/
        if (app.spUtils.getInt("brokers_code") != 0) {
            // A nonzero saved brokers_code rebuilds app.mBrokersInfo from prefs and refreshes
            // icon, addresses and account types through showBrokerInfo.
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            showBrokerInfo(app.mBrokersInfo);
        } else {
            // Prompt shown when no broker has been chosen yet.
            brokerNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row opens the picker only when no broker is known or app.isGpLogin is false.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * Opens the broker list; the choice comes back as a BrokersEvent handled in onEvent, not as an
     * activity result.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Single entry point for the fragment's own buttons, dispatched on view id.
        int id = v.getId();
        if (id == R.id.btn_login_trade) {
            // This may be the masked text shown for a restored account.
            String accountNo = accountEdit.getText().toString().trim();
            tradePwd = pwdEdit.getText().toString().trim();
            // Checks run in order network, account, password, captcha, and each failure stops the
            // login before any connection is made.
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(accountNo)) {
                showToast("输入账户不能为空！");
                return;
            }
            // Computed before the password check from the field text and the unmasked accountZjzh;
            // this is the value sent by startTradeLogin and stored by saveAccount.
            accountName = StringUtils.fallbackIfMasked(accountNo, accountZjzh);
            if (TextUtils.isEmpty(tradePwd)) {
                showToast("输入密码不能为空！");
                return;
            }

            // Returns false, with its own message, only in image-captcha mode when the code is
            // empty or wrong.
            if (!checkAuthCode()) {
                return;
            }

            // 动态申请READ_PHONE_STATE权限
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(LOG_TAG, "READ_PHONE_STATE Permission Denied");
                // Request code 122 is answered in onRequestPermissionsResult, which connects
                // whether or not the permission is granted.
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(LOG_TAG, "READ_PHONE_STATE Permission 已授权");

                // With the permission already granted, the phone identifiers are read into the app
                // fields that sendTradeLogin copies into the login request.
                app.IMEI = DeviceInfoUtil.getImei(getActivity());
                app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());

                // Connects with the address list built in initAdapter or showBrokerInfo.
                connectTradeServer(tradeAddressList);
            }
        } else if (id == R.id.layout_loginqq_on) {
            // 登录时长选择
            loginPopup = new LoginProgressPopup(getActivity(), 0);
            // A new popup is built on every click, so its listener always writes to the current
            // fields.
            loginPopup.setAnimationStyle(R.style.PopupAnimation);
            if (loginPopup.isShowing()) {
                loginPopup.dismiss();
            } else {
                // Shown at the bottom centre, 10 pixels above the edge, anchored to the duration
                // row.
                loginPopup.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                loginPopup.isShowing();
                // The picked duration is both saved under ProgressTimeQQ_progress for the next
                // launch and set on app.ProgressTimeQQ for the current session.
                loginPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String Progress) {
                        minuteView.setText(Progress + "分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", Progress);
                        app.ProgressTimeQQ = Progress;
                    }
                });
            }
        } else if (id == R.id.iv_user) {
            // 打开账户管理
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            // Request code 0; a chosen account comes back with result code 577, handled in
            // onActivityResult.
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (id == R.id.iv_authCode) {
            // 图形验证码
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // 选择账号类型
            DebugLog.logInfo(LOG_TAG, "点击选择账号类型" + accountTypeOptions.size());
            // With zero or one configured account type there is nothing to choose, so the click is
            // ignored.
            if (accountTypeOptions.size() <= 1) {
                return;
            }
            showAccountTypeSelector(accountTypeOptions);
        } else if (id == R.id.bt_check) {
            // 判断认证交易（登录验证）
            if (authCodeOptions.size() <= 1) {
                // Same rule for security modes: the selector opens only with two or more options.
                return;
            }
            showAuthCodeSelector(authCodeOptions);
        } else if (id == R.id.tv_clear) {
            // 清除文字
            accountEdit.setText("");
        }
    }

    /**
     * Either outcome proceeds to connect; only the identifiers sent with the login differ.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 122: {
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, is treated like a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(context);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(context);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(context);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(context);
                    connectTradeServer(tradeAddressList);
                } else {
                    // Placeholder identifiers are sent instead of real values when the permission
                    // was refused.
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTradeServer(tradeAddressList);
                }
            }
        }
    }

    /**
     * ------------------------------------------------------账户信息------------------------------------------------------------------------------
     */
    private void initAccountTypes() {
        // Parses account types and security modes from the trade config and applies the saved or
        // first choice to the form; it must run again whenever tradeCfg is replaced.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // Each setting is a "|"-separated list of comma-separated entries; a missing key yields an
        // empty string.
        String loginTypes = tradeCfg.getValue("login", "账号类型", "");
        String sdxTypes = tradeCfg.getValue("login", "安全方式", "");
        // Config version kept on the app so sendTradeLogin can report it as fileVersion.
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        DebugLog.logInfo(LOG_TAG, "账号类型:" + loginTypes);
        DebugLog.logInfo(LOG_TAG, "安全方式:" + sdxTypes);
        // The "|" is escaped because split takes a regex; an empty value still splits into one
        // empty element, so at least one option is always created.
        String[] loginTypeArray = loginTypes.split("\\|");
        accountTypeOptions.clear();
        if (loginTypeArray.length > 0) {
            for (int i = 0; i < loginTypeArray.length; i++) {
                AccountTypeOption option = new AccountTypeOption();
                // Account types take token 1 as the label and token 2 as the code.
                option.label = StringUtils.extractToken(loginTypeArray[i], 1, ',');
                option.code = StringUtils.parseIntAtIndex(loginTypeArray[i], 2, ',');
                // The parsed value is not stored.
                StringUtils.parseIntAtIndex(loginTypeArray[i], 3, ',');
                // Keys run 0 to n-1, so the selectors' get(i) by position returns the i-th parsed
                // entry.
                accountTypeOptions.put(i, option);
            }
        }

        // The saved choice wins; -1 means none was saved, and the first configured code is used
        // instead.
        int defaultAccountType = app.spUtils.getInt("account_type_qq", -1);
        if (defaultAccountType == -1) {
            defaultAccountType = accountTypeOptions.get(0).code;
        }
        // Code 7 is labelled as the customer number type; every other code is labelled as a fund
        // account.
        if (defaultAccountType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = defaultAccountType;

        // Security modes reverse the field use: token 1 is the label and token 3 is the code.
        String[] sdxTypeArray = sdxTypes.split("\\|");
        authCodeOptions.clear();
        if (loginTypeArray.length > 0) {
            for (int i = 0; i < sdxTypeArray.length; i++) {
                AccountTypeOption option = new AccountTypeOption();
                option.label = StringUtils.extractToken(sdxTypeArray[i], 1, ',');
                option.code = StringUtils.parseIntAtIndex(sdxTypeArray[i], 3, ',');
                // The parsed value is not stored.
                StringUtils.parseIntAtIndex(sdxTypeArray[i], 2, ',');
                authCodeOptions.put(i, option);
            }
        }

        // Sets safeType and the captcha/command-code widgets from the freshly parsed modes.
        updateAuthCodeView();
    }

    /**
     * Preselects the entry whose code equals safeType (the last match if codes repeat, position 0
     * if none match); selection updates safeType, prefs and the input widgets.
     */
    private void showAuthCodeSelector(SparseArray<AccountTypeOption> options) {
        int defaultType = 0;
        String[] types = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == safeType) {
                defaultType = i;
            }
            types[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(types, defaultType, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String data, int position) {
                // Persisted under auth_code_qq so updateAuthCodeView restores it on the next
                // parse.
                app.spUtils.putInt("auth_code_qq", options.get(position).code);
                safeType = options.get(position).code;
                // Code 0 means an image captcha with a plain numeric field; any other code hides
                // the image and turns the field into a masked numeric command code.
                if (options.get(position).code == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    // A fresh captcha is drawn on switching back, so checkAuthCode compares
                    // against a current code.
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                // The button text follows the chosen label.
                checkButton.setText(data);
            }
        });
        dialog.show();
    }

    /**
     * Decides safeType from the saved auth_code_qq, falling back to the first mode, and shapes the
     * input widgets; with no modes parsed it leaves everything unchanged.
     */
    private void updateAuthCodeView() {
        if (authCodeOptions.size() <= 0) {
            return;
        }
        int defaultKey = app.spUtils.getInt("auth_code_qq", -1);
        if (defaultKey == -1) {
            defaultKey = authCodeOptions.get(0).code;
        }
        // With a single mode the saved value is ignored and that mode is forced; the selector
        // button is hidden only for the captcha mode.
        if (authCodeOptions.size() == 1) {
            defaultKey = authCodeOptions.get(0).code;
            if (authCodeOptions.get(0).code == 0) {
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                checkButton.setVisibility(View.GONE);
                authCodeImage.setVisibility(View.VISIBLE);
                authCodeEdit.setHint("请输入验证码");
            } else {
                authCodeImage.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeEdit.setHint("请口令验证码");
                authCodeEdit.setText("");
                checkButton.setText(authCodeOptions.get(0).label);
            }
        } else {
            // With several modes the button shows the label of the mode matching the saved code;
            // if no code matches, the button text stays as it was while safeType still takes the
            // saved code.
            for (int i = 0; i < authCodeOptions.size(); i++) {
                if (authCodeOptions.get(i).code == defaultKey) {
                    checkButton.setText(authCodeOptions.get(i).label);
                    break;
                }
            }
            if (defaultKey == 0) {
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                authCodeImage.setVisibility(View.VISIBLE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeEdit.setHint("请输入验证码");
            } else {
                authCodeImage.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeEdit.setHint("请输入口令验证码");
                authCodeEdit.setText("");
            }
        }
        // safeType drives checkAuthCode, refreshAuthCode's debug prefill and the safePwd sent by
        // sendTradeLogin.
        safeType = defaultKey;
    }

    /**
     * Preselects the entry whose code matches the current accountType, defaulting to position 0; a
     * pick updates accountType, the saved account_type_qq and the label.
     */
    private void showAccountTypeSelector(SparseArray<AccountTypeOption> options) {
        int defaultType = 0;
        int defaultAccountType = accountType;
        String[] types = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == defaultAccountType) {
                defaultType = i;
            }
            types[i] = options.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(types, defaultType, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String data, int position) {
                app.spUtils.putInt("account_type_qq", options.get(position).code);
                accountType = options.get(position).code;
                // Same labelling rule as initAccountTypes: code 7 shows the customer number label.
                if (options.get(position).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Delivered on the main thread by EventBus; a null broker is ignored, otherwise the broker is
     * shown and persisted for initBrokers on the next start.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent brokerEvent) {
        BrokersInfo entry = brokerEvent.getBrokers();
        if (entry == null) {
            return;
        }
        showBrokerInfo(entry);
        app.spUtils.putInt("brokers_code", entry.qsdm);
        app.spUtils.putString("brokers_name", entry.qsName);
    }

    /**
     * Applies a broker choice: sets name and icon, rebuilds the trade address list from saved and
     * bundled sources, reloads the trade config and re-parses account types.
     */
    private void showBrokerInfo(BrokersInfo mBrokersInfo) {
        brokerNameView.setText(mBrokersInfo.qsName);
        app.mBrokersInfo = mBrokersInfo;

        // The icon is looked up by name, e.g. qsdm 34 gives "appicon_34"; getIdentifier returns 0
        // when no such mipmap exists, and then the default login icon is used.
        String imgName = "appicon_" + mBrokersInfo.qsdm;
        int imgId = getResources().getIdentifier(imgName, "mipmap", this.context.getPackageName());
        DebugLog.logInfo(LOG_TAG, "imgId:" + imgId);

        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        //更换地址
        HashSet<String> hsAddr = new HashSet<String>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(LOG_TAG, "serverAddrList=" + serverAddrList);
            //从已保存的地址列表中筛选当前券商的地址，添加到hsAddr集合中
            int challengeLen = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= challengeLen; i++) {
                String serverAddr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serverAddr)) {
                    break;
                }
                // Keeps only addresses that mention the broker name and do not contain "股票".
                if (serverAddr.contains(mBrokersInfo.qsName) && !serverAddr.contains("股票")) {
                    DebugLog.logInfo(LOG_TAG, "serveraddr:" + serverAddr);
                    hsAddr.add(serverAddr);
                }
            }
        }

        //从配置文件中取地址，并将地址放入hsAddr集合中
        IniFile iniConfig = new IniFile();
        // The bundled brokers.cfg asset supplies the second set of addresses, read from
        // addr_list/add.
        String confContent = iniConfig.readAsset(context, "brokers.cfg");
        iniConfig.parse(confContent);
        String addrList = iniConfig.getValue("addr_list", "add", "");
        DebugLog.logInfo(LOG_TAG, "addrList=" + addrList);

        // Same scan as above, applied to the bundled list.
        int challengeLen = countOccurrences(addrList, "|");
        for (int i = 1; i <= challengeLen; i++) {
            String addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(mBrokersInfo.qsName) && !addr.contains("股票")) {
                DebugLog.logInfo(LOG_TAG, "localaddr:" + addr);
                hsAddr.add(addr);
            }
        }

        //将hsAddr转换成list，并保存
        List<String> mList = new ArrayList<>();
        mList.addAll(hsAddr);
        for (String s : mList) {
            DebugLog.logInfo(LOG_TAG, "Final addr--->" + s);
        }
        // Saved under addr_trade_qq, the key that initAdapter and showServerAddressDialog read
        // back.
        app.spUtils.putStringList(mList, "addr_trade_qq");
        // Narrowed to the user-selected server when one matches.
        tradeAddressList = filterAddresses(mList, app.spUtils.getString("select_addr_trade_qq"));
        //重置配置文件并重新读取
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        initAccountTypes();

    }

    /**
     * Returns a one-element list holding the first address that contains selectAddr, or the whole
     * input list when selectAddr is empty or nothing matches; e.g. ["a|x", "b|y"] with "b" gives
     * ["b|y"], and with "c" gives both.
     */
    private List<String> filterAddresses(List<String> addrList, String selectAddr) {
        List<String> selectAddrList = new ArrayList<>();
        if (!TextUtils.isEmpty(selectAddr)) {
            for (String s : addrList) {
                if (s.contains(selectAddr)) {
                    selectAddrList.add(s);
                    break;
                }
            }
        }
        if (selectAddrList.size() == 0) {
            return addrList;
        }
        return selectAddrList;
    }

    /**
     * Enforced only in image-captcha mode (safeType 0) and only when the captcha switch is 1; in
     * every other case the login passes this step.
     */
    private boolean checkAuthCode() {
        if (safeType != 0) {
            return true;
        }
        String inputAuthCode = authCodeEdit.getText().toString().trim();
        if (authCodeType != 1) {
            return true;
        }
        // An empty entry fails without generating a new code.
        if (inputAuthCode.length() < 1) {
            showMessageDialog("请输入验证码!");
            return false;
        }
        // The comparison is exact and case-sensitive; a wrong entry draws a new code, so the old
        // one cannot be retried.
        if (!authCode.equals(inputAuthCode)) {
            showMessageDialog("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    private void refreshAuthCode() {
        // Each call makes a new 4-character code and image; the previous code is no longer
        // accepted.
        authCode = codeGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(codeGenerator.createCaptchaImage(authCode));
        codeGenerator.createCaptchaImage(authCode).getBitmap().recycle();
        // In debug builds the field is prefilled with the code in captcha mode; in release builds
        // it is cleared.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result from any request, including the SMS check (1) or account manager (0),
        // finishes the host activity.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 577) {
            // 获取账号
            accountZjzh = data.getStringExtra("account_qq_zjzh");
            // The picked account is kept unmasked in accountZjzh and shown masked, as in
            // initAdapter.
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));//输出到界面的账号作脱敏
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        } else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // Request 100 is the agreement-sign screen from showRiskLevelMismatchDialog; agreeing
            // there resumes the login.
            loginTrade();
        }
    }

    /**
     * Drops any earlier record for the same account name, then appends a new record in the next
     * slot and persists the slot count; e.g. with COUNTQQ 3 and the account in slot 2, slot 2 is
     * removed and the record goes to slot 4, leaving COUNTQQ 4.
     */
    private void saveAccount() {
        // 保存账号
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i).accName, accountName)) {
                    AccountStore.removeAccount(accountStore, "QQ_Account" + i);
                    break;
                }
            }
        }
        addAccountRecord();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * ------------------------------------------------------连接交易服务器------------------------------------------------------------------------------
     */

    // 连接交易服务器
    private void connectTradeServer(List<String> addrList) {
        // Cleared so showErrorDialog can report failures from this attempt.
        addressDialogShowing = false;
        // The loading view stays up until a reply in handleResultMessage dismisses it.
        showLoading("登录中，请稍侯...");
        // Builds the connection from the given addresses; a null connection means no usable
        // address.
        app.initQqTradeNet(addrList);
        // 获取交易实例
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        // Routes this connection's replies to handleResultMessage.
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(LOG_TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // A new connection reports back with message 100, arg1 0, which starts the login; an open
        // one is sent the fixed request directly.
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.sendRequest("20090514.01");
        }
    }

    // 登录
    public void startTradeLogin(final String accountNo, final String mTradePwd, final int mAccType) {
        // The IP lookup and login request run in the CallbackUtil callback rather than directly in
        // the caller.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendTradeLogin(accountNo, mTradePwd, mAccType, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    // 登录操作
    private void sendTradeLogin(String accountNo, String mTradePwd, int mAccType, String ip) {
        // Fills a TradeLoginBean from the arguments, stored phone number and app-level device
        // fields, and sends it; the reply comes back as message 100 with arg1 1 or as an error
        // message.
        DebugLog.logInfo(LOG_TAG, "IMEI:" + app.IMEI);
        // Re-registered so replies reach this fragment even if another screen set the handler
        // meanwhile.
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean loginInfo = new TradeLoginBean();
        loginInfo.type = mAccType;
        loginInfo.att = 6;
        loginInfo.market = 0;
        loginInfo.account = accountNo;
        loginInfo.tradePwd = mTradePwd;
        // The phone number is the one stored by the SMS verification flow, if any.
        loginInfo.phone = app.spUtils.getString("phone");//传入手机号
        loginInfo.ip = ip;// 设备IP
        loginInfo.mac = DeviceInfoUtil.getMacAddress2(context);// 设备的Mac地址
        loginInfo.imei = app.IMEI;
        loginInfo.imsi = app.IMSI;
        loginInfo.iccid = app.ICCID;
        loginInfo.lineNumber = app.LINENUMBER;
        loginInfo.version = "V5.4.0.63(20210309)";
        loginInfo.code_yyb = app.yybCode;
        // Device description as model and OS release, e.g. "Pixel,11".
        loginInfo.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;

        // Only security mode 4 sends the typed command code; every other mode sends an empty
        // safePwd.
        if (safeType == 4) {
            loginInfo.safeType = safeType;
            loginInfo.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            loginInfo.safeType = safeType;
            loginInfo.safePwd = "";
        }
        loginInfo.fileVersion = app.fileVersion;
        // The bean is also saved as JSON under qqlogin_info after sending.
        app.mTradeqqNet.login(loginInfo);
        //保存此次登录信息
        app.spUtils.putString("qqlogin_info", new Gson().toJson(loginInfo));
    }

    /**
     * ------------------------------------------------------handler回调------------------------------------------------------------------------------
     */
    @Override
    public void handleResultMessage(Message msg) {
        // Dispatches connection replies: 100 carries progress and results in arg1, while 204, 106
        // and 102 report failures.
        switch (msg.what) {
            case 100:
                // arg1 0 means the connection is ready; the password and command code are re-read
                // from the fields just before logging in.
                if (msg.arg1 == 0) {
                    tradePwd = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    startTradeLogin(accountName, tradePwd, accountType);
                } else if (msg.arg1 == 1) {
                    // arg1 1 means the login was accepted; credentials and modes are copied into
                    // qqAccountInfo first, because later password and risk requests read them from
                    // there.
                    dismissLoading();
                    app.qqAccountInfo.mBasicInfo.safeType = safeType;
                    app.qqAccountInfo.mBasicInfo.accountType = accountType;
                    app.qqAccountInfo.mBasicInfo.PassWord = tradePwd;
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    // With qqSdxEnable, an account hint (if any) is shown first and risk info
                    // follows after its button; otherwise the login completes directly.
                    if (app.qqSdxEnable) {
                        String accountHint = app.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", accountHint);
                            // 只有确定按钮
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    dialog.dismiss();
                                    showRiskInfoDialog();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfoDialog();
                        }
                    } else {
                        loginTrade();
                    }
                } else if (msg.arg1 == 25) {
                    //认证口令修改成功
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    // arg1 25 answers requestModifyPwd; the new command code is kept and the login
                    // completes as in loginTrade.
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isTradeLogin = true;
                    onLoginSuccess();
                    saveLoginTime(); // 保存登陆时间
                    getActivity().finish();
                } else if (msg.arg1 == 36) {
                    // 获取试题信息成功
                    DebugLog.logError(LOG_TAG, "handlerRecvMsg: 取试题信息成功");
                    // arg1 36 delivers the risk questions; the list is rebuilt from scratch, and
                    // then the answers are requested, which come back as arg1 37.
                    RecordSet recordSet = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    for (int i = 0, count = recordSet.getCount(); i < count; i++) {
                        recordSet.getNumber(i);
                        int questNo = recordSet.getLength(682);
                        String title = recordSet.getText(685);
                        int questType = recordSet.getLength(683);

                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questNo;
                        data.orderNum = i + 1;
                        data.questType = questType;
                        // Titles are prefixed with the 1-based order, e.g. the first question
                        // becomes "1、" followed by its text.
                        data.title = data.orderNum + "、" + title;
                        riskQuestions.add(data);
                    }
                    requestRiskQuestions(protocolIndex);
                } else if (msg.arg1 == 37) {
                    // 获取答案信息成功
                    DebugLog.logError(LOG_TAG, "handlerRecvMsg: 取取答案信息成功");
                    // arg1 37 delivers answer options; each is attached to the question with the
                    // same questNo, and options for unknown questions are dropped.
                    RecordSet recordSet = (RecordSet) msg.obj;
                    for (int i = 0, count = recordSet.getCount(); i < count; i++) {
                        recordSet.getNumber(i);
                        String question = recordSet.getText(687);
                        int questNo = recordSet.getLength(682);
                        RiskCheckData data = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                        if (data != null) {
                            data.chooseItem.add(question);
                        }
                    }
                    // Next step: the paper request, answered with arg1 39.
                    requestRiskAnswers(protocolIndex);
                } else if (msg.arg1 == 39) {
                    // 获取试卷信息成功
                    DebugLog.logError(LOG_TAG, "handlerRecvMsg: 取试卷信息成功");
                    // arg1 39 ends the chain by opening RiskCheckActivity with the title, protocol
                    // index and the collected questions.
                    RecordSet recordSet = (RecordSet) msg.obj;
                    String paperTitle = recordSet.getText(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        // The ArrayList in riskQuestions is passed as a Serializable extra.
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);    //把bundle传入到Intent中

                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
            // 204 is a connection failure; with the network up the error dialog offers a server
            // choice, otherwise a short toast is shown.
            case 204:
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                // Every failure path draws a new captcha so the next attempt needs a fresh code.
                refreshAuthCode();
                break;
            case 106:
                dismissLoading();
                // arg1 1 is a connection failure; otherwise a String payload is shown as a toast.
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToast((String) msg.obj);
                }
                refreshAuthCode();
                break;
            case 102:
                // 102 carries an error text; only a String payload is handled.
                if (msg.obj instanceof String) {
                    String excepStr = (String) msg.obj;
                    // Only for qsdm 34: a machine-binding message retries the login once with
                    // safeType 1, keeping the loading view and skipping the captcha refresh.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34) {
                        // 仅 qsdm 为 34 的券商处理机器绑定提示
                        if (excepStr.contains("您的账户已做过机器绑定") && safeType != 1) {
                            DebugLog.logError("您的账户已做过机器绑定");
                            safeType = 1;
                            startTradeLogin(accountName, tradePwd, accountType);
                            return;
                        }
                    }
                    dismissLoading();
                    // A connection-failure text gets the error dialog with the server picker
                    // instead of a plain message.
                    if (excepStr.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // Avoids stacking a second message dialog over one already showing.
                    if (messageDialog == null || !messageDialog.isShowing()) {
                        showMessageDialog((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * 多地址交易服务器的选择框
     */
    private void showServerAddressDialog() {
        // Lists every saved address, not the filtered one, and marks the one currently connected;
        // nothing is shown when none are saved.
        List<String> addressList = app.spUtils.getList("addr_trade_qq");
        String currentAddress = app.mConnectAddress.qqAddress;
        if (addressList == null || addressList.size() < 1) {
            return;
        }
        List<String> addrListTemp = new ArrayList<>();
        int index = 0;
        int cursor = 0;
        for (String address : addressList) {
            // Token 2 of the '|'-separated address is what the user sees.
            String addrValue = StringUtils.extractToken(address, 2, '|');
            // The connected address is tagged and preselected; with no match, the first entry is
            // preselected.
            if (TextUtils.equals(address, currentAddress)) {
                addrValue += " (当前连接服务器)";
                index = cursor;
            }
            addrListTemp.add(addrValue);
            cursor++;
        }
        // While this picker is up, showErrorDialog stays silent.
        addressDialogShowing = true;

        // 服务器选择对话框
        SingleChoiceDialog addrDialog = new SingleChoiceDialog(context);
        addrDialog.setDialogTitle("选择交易服务器");
        addrDialog.setData(addrListTemp, index, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String text, int index) {
                // The chosen address alone is used for the new connection attempt.
                List<String> addressListTemp = new ArrayList<>();
                addressListTemp.add(addressList.get(index));
                DebugLog.logInfo("address==选择==>" + addressListTemp.get(0));
                connectTradeServer(addressListTemp);
                addressDialogShowing = false;
            }
        });
        // Closing the picker without a choice also re-enables error dialogs.
        addrDialog.setOnDismissListener(d -> addressDialogShowing = false);
        addrDialog.show();
    }

    /**
     * Shows the server's risk reminder with buttons described by MutualInfo; key "6" leads to the
     * risk-mismatch dialog and any other key completes the login, as does an empty reminder.
     */
    private void showRiskInfoDialog() {
        String riskReminder = app.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskReminder)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", riskReminder);
            args.putString("dialog_button", app.qqAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    if ("6".equals(button.key)) {
                        showRiskLevelMismatchDialog();
                    } else if ("2".equals(button.key)) {
                        loginTrade();
                    } else {
                        // 默认都是交易
                        loginTrade();
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            // 默认都是交易
            loginTrade();
        }
    }

    /**
     * Offers cancel (key "1") and confirm (key "0"); confirm opens agreement signing with request
     * code 100, and cancel only closes the dialog.
     */
    private void showRiskLevelMismatchDialog() {
        String riskReminder = app.qqAccountInfo.mBasicInfo.RiskLevelNotMatch;

        Bundle args = new Bundle();
        args.putString("dialog_content", riskReminder);
        args.putString("dialog_button", "1,取消|0,确定|");
        SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                dialog.dismiss();
                if ("0".equals(button.key)) {
                    // 确定，跳转协议签署
                    Bundle arg = new Bundle();
                    arg.putInt("from_where", 1);
                    arg.putString("title_name", "协议签署");
                    Intent intent = new Intent(getActivity(), HuaAnAgreementSignActivity.class);
                    intent.putExtras(arg);
                    startActivityForResult(intent, 100);
                }
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    /**
     * 登录成功之后
     */
    private void onLoginSuccess() {
        //开始发送心跳
        new Thread(new Runnable() {
                       // The heartbeat is started on its own thread, outside the UI thread.
                       @Override
                       public void run() {
                           app.mTradeqqNet.startHeartbeat();
                           DebugLog.logDebug(LOG_TAG, "run: 开始发送心跳");
                       }
                   }
        ).start();
        // 保存登录成功的账号
        app.spUtils.putString("account_qq", accountName);
        // Saves the account under the name set by the last login click.
        saveAccount();
        // Tells other screens that this login completed.
        EventBus.getDefault().post(new LoginEvent(1, 3));
    }

    // 登陆本地保存
    private void addAccountRecord() {
        // The slot count is raised first, so the record lands in the new highest slot.
        ++app.COUNTQQ;
        Account accEntity = new Account();
        String accountNo = accountName;
        String number = tradePwd;
        accEntity.accName = accountNo;
        // The record stores the trade password along with the name.
        accEntity.accPwd = number;
        // Each holder code from the logged-in account becomes a Shares entry in the saved record.
        for (AccountInfo.StockHolderInfo info : app.qqAccountInfo.gdzhList) {
            String shaName = info.gdzh;
            Shares mSha = new Shares();
            mSha.shaName = shaName;
            accEntity.lst.add(mSha);
        }
        AccountStore.saveAccount(accEntity, gson, accountStore, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * 风险测评请求（取得试题后调用）
     */
    private void requestRiskQuestions(String protocol) {
        // Sent after the question list arrives; its reply is arg1 37.
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocol;

        app.mTradeqqNet.queryRiskAnswers(sdxInfo);
    }

    /**
     * 风险测评请求（取得答案后调用）
     */
    private void requestRiskAnswers(String protocol) {
        // Sent after the answers arrive; its reply is arg1 39.
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocol;

        app.mTradeqqNet.queryRiskPaper(sdxInfo);
    }

    /**
     * 显示错误信息对话框
     */
    private void showErrorDialog(String errMsg) {
        // Suppressed while the server picker is up; otherwise any open dialog is closed and
        // replaced so only one is visible.
        if (addressDialogShowing) {
            return;
        }

        try {
            if (messageDialog != null && messageDialog.isShowing()) {
                messageDialog.cancel();
                messageDialog.dismiss();
                messageDialog = null;
            }
            messageDialog = new DialogUtils(context, "提示", errMsg, null, true);
            messageDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    // OK opens the server picker so the user can retry on another address.
                    showServerAddressDialog();
                    messageDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();
        } catch (Exception e) {
            // Show failures, e.g. from a closing window, are only logged.
            DebugLog.logError(LOG_TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * loginType "1" means the command code must be changed first; completion then comes from reply
     * arg1 25 instead of here.
     */
    private void loginTrade() {
        if ("1".equals(app.qqAccountInfo.mBasicInfo.loginType)) {
            // loginType 为 1 时显示修改口令对话框
            showModifyPwdDialog();
        } else {
            // Marks the session logged in, saves the account, records the time and closes the host
            // activity.
            app.isTradeLogin = true;
            onLoginSuccess();
            saveLoginTime(); // 保存登陆时间
            getActivity().finish();
        }
    }

    /**
     * 保存登录时间
     */
    private void saveLoginTime() {
        // Stores the local time in "yyyy-MM-dd HH:mm:ss" form under login_time_qq.
        SimpleDateFormat formatter;
        Date curDate;
        String timer;
        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        curDate = new Date(System.currentTimeMillis());
        timer = formatter.format(curDate);
        DebugLog.logError("当前时间：" + timer);
        app.spUtils.putString("login_time_qq", "" + timer);
    }

    /**
     * Inflates the command-code form into a dialog; its confirm action hands the same view to
     * modfiyPwd.
     */
    private void showModifyPwdDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(context);
        multiFunctionDialog.setDialogTitle("修改口令");
        multiFunctionDialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String data, int position) {
                modfiyPwd(view);
            }
        });
        multiFunctionDialog.show();
    }

    /**
     * Validates the current, new and confirm fields in that order, stopping at the first empty or
     * mismatched one with a toast.
     */
    public void modfiyPwd(View view) {
        EditText curPwd = view.findViewById(R.id.et_pwd);
        EditText newPwd = view.findViewById(R.id.et_newPwd);
        EditText confirmPwd = view.findViewById(R.id.et_confirmPwd);

        String strcurPwd = curPwd.getText().toString().trim();
        if (TextUtils.isEmpty(strcurPwd)) {
            showToast("请输入原密码");
            return;
        }
        String strnewPwd = newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(strnewPwd)) {
            showToast("请输入新密码");
            return;
        }
        String strconfirmPwd = confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(strconfirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(strnewPwd, strconfirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Set before sending so the arg1 25 reply can store the new code on the account info.
        commandPwd = strnewPwd;
        requestModifyPwd(strcurPwd, strnewPwd, 4);

    }

    /**
     * 请求修改密码
     */
    private void requestModifyPwd(String pwd, String newPwd, int pwdType) {
        // Sent with the fund account and password kept on qqAccountInfo at login; the reply comes
        // back as arg1 25.
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean modifyInfo = new ModfiyPwdBean();
        modifyInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        modifyInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        modifyInfo.pwd = pwd;
        modifyInfo.newPwd = newPwd;
        modifyInfo.pwdType = pwdType;
        app.mTradeqqNet.modifyPassword(modifyInfo);
    }

    /**
     * Counts non-overlapping occurrences; -2 marks the first pass and becomes -1 so the search
     * starts at 0. For "a|b|c" and "|": finds 1, then 3, then -1, giving 2.
     */
    private int countOccurrences(String str, String target) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = str.indexOf(target, index + 1);
            if (index != -1)
                count++;
        }
        return count;
    }

    /**
     * Label and code pair used for both account types and security modes.
     */
    private class AccountTypeOption {
        public String label = "";
        public int code;
    }
}
