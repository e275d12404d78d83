/*
 * Runs the options-trade login screen: it shows the broker and saved account, builds the
 * account-type and security-mode choices from the trade config, checks the input and a locally
 * drawn captcha, then opens the trade connection and sends a login request. initData must set the
 * layout before initParams looks up the views and reads fromPage and authCodeMode, which
 * initListener then relies on. Server replies come through the handler to onMessage, which moves
 * on through confirmation, risk and command-password dialogs or shows errors with a server picker.
 * The steps share the account, password, authType, accountType and commandPwd fields and the
 * app-wide trade connection and account info. Success ends in onLoginSuccess, which saves the
 * account, starts the heartbeat and routes by fromPage.
 */
package com.sellalia.ui.zhongxin.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import com.sellalia.common.view.ConfirmDialogFragment;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginForQQActivity;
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
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.CallbackUtil;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DeviceInfoUtil;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ZhongXingLoginForQQActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LoginForQQActivity.class.getSimpleName();
    /**
     * Read from the "from_which_page" extra in initParams; it decides how setCancelResult and
     * onLoginSuccess finish. For example, 2 and 9 set RESULT_OK or RESULT_CANCELED, and 3 leaves
     * the account field empty at start.
     */
    private int fromPage = -1;
    public Gson gson = new Gson();
    /**
     * Holds the saved-account slots under keys "QQ_Account" plus a number, which saveAccount and
     * appendAccount read and write.
     */
    public PreferenceHelper tradeStore;
    private TextView titleView;
    private TextView backView;
    private EditText accountEdit;
    private EditText pwdEdit;
    private TextView accountTypeView;
    private Button loginButton;
    protected QlMobileApp mobileApp;
    /**
     * Stays null until loadAccountConfig or applyBrokers fetches it from app.getTradeCfg();
     * applyBrokers fetches it again after the configuration is reset, so the type lists follow the
     * newly chosen broker.
     */
    private IniFile tradeCfg = null;

    private LinearLayout loginQqLayout;
    private TextView minuteView;


    /**
     * 券商名称和图标
     */
    private TextView qsNameView;
    private ImageView qsIcon;

    /**
     * account and password are read from the fields when login is clicked and read again when the
     * connection reply arrives, so onMessage and proceedLogin use the latest input.
     */
    private String account;
    private String password;
    /**
     * Account type value sent in the login bean; it comes from the saved "account_type_qq"
     * preference, the first config entry, or the account-type picker.
     */
    private int accountType;
    private LoginProgressPopup popupWindow;
    private ImageView ivUser;
    private EditText etAuthCode;
    private ImageView ivAuthCode;
    private RelativeLayout authCodeLayout;
    /**
     * Read from the ini key LoginAuthCode/authcode with default 0; only the value 1 shows the
     * captcha row and makes checkAuthCode compare codes.
     */
    private int authCodeMode = -1;//登录验证码方式
    /**
     * Text of the captcha currently shown. When authCodeMode is 1, initListener draws one before
     * any login click, so checkAuthCode always has a value to compare with.
     */
    private String authCode;
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();


    /**
     * Command password kept for the login result: taken from the code field when the connection is
     * ready, or set to the new value by modfiyPwd before a change request is sent.
     */
    private String commandPwd;
    private Button btCheck;
    /**
     * Besides 0, the value 4 makes loginWithIp send the code field as safePwd; onMessage can force
     * it to 1 for one retry.
     */
    private int authType; //安全方式，0为图形验证码

    /**
     * Both arrays are keyed 0..n-1 in config order by loadAccountConfig, so the pickers can treat
     * get(i) for i below size() as a list lookup.
     */
    private SparseArray<OptionItem> accountTypes = new SparseArray<>();
    private SparseArray<OptionItem> authTypes = new SparseArray<>();
    /**
     * Server addresses passed to connectTrade: either every stored address or only the first one
     * that matches the saved selection filter.
     */
    private List<String> addressList;
    private DialogUtils errorDialog;
    private boolean addressDialogShowing;   //地址选择框正在显示
    private TextView tvClear;

    @Override
    protected void initData(Bundle savedInstanceState) {
        // When the SMS switch is 1 and no bound phone is stored yet, binding is asked for first;
        // if that screen returns RESULT_CANCELED, onActivityResult closes this activity.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {//验证
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {//未获取过绑定信息
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        // The layout is set here so that the findViewById calls in initParams find their views.
        setContentView(R.layout.ql_activity_login_qq_zhongxin);
        mobileApp = QlMobileApp.getInstance();
    }

    @Override
    protected void initListener() {
        // loadBrokerInfo may call applyBrokers, which already loads the account config; the
        // following loadAccountConfig call rebuilds both type lists again in every case.
        loadBrokerInfo();
        loadAccountConfig();
        titleView.setText(R.string.ql_option_trade_login);

        // An account passed in the intent wins. Without one, page 3 starts empty and every other
        // page shows the last account saved by onLoginSuccess.
        String accText = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(accText)) {
            if (fromPage == 3) {
                accText = "";
            } else {
                accText = app.spUtils.getString2("account_qq");
            }
        }
        accountEdit.setText(accText);
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        // The minutes chosen earlier in the progress popup are shown and copied into
        // app.ProgressTimeQQ; if none are saved, the app's current value is shown.
        String user_time = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(user_time)) {
            minuteView.setText(user_time + "分钟");
            app.ProgressTimeQQ = user_time;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }
        //是否加载验证码
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // Example: with the saved selection "B" and stored addresses ["A..", "B..1", "B..2"], only
        // "B..1" is used; with no selection or no match, every stored address is used.
        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_qq"),
                app.spUtils.getString2("select_addr_trade_qq"));
    }

    @Override
    protected void initParams() {
        // Read before initListener runs, because the account prefill there depends on it.
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        getIntent().getStringExtra("go_sy");
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);

        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        qsNameView = findViewById(R.id.tv_qs);
        qsIcon = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        pwdEdit = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        loginQqLayout = findViewById(R.id.layout_loginqq_on);
        minuteView = findViewById(R.id.tv_loginqq_minute);
        ivUser = findViewById(R.id.iv_user);

        etAuthCode = findViewById(R.id.et_authCode);
        ivAuthCode = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        tvClear = findViewById(R.id.tv_clear);

        tradeStore = PreferenceHelper.getInstance(this);
        // Restores the highest saved-account slot number that saveAccount scans and appendAccount
        // extends.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        btCheck = findViewById(R.id.bt_check);

        // The watcher only shows or hides the clear button for the account field.
        accountEdit.addTextChangedListener(authCodeWatcher);
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivAuthCode.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        btCheck.setOnClickListener(this);
        tvClear.setOnClickListener(this);
    }


    /**
     * Shows tv_clear only while the account field has text; clicking it empties the field, which
     * hides the button again through this same watcher.
     */
    TextWatcher authCodeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                tvClear.setVisibility(View.VISIBLE);
            } else {
                tvClear.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Does nothing unless the ini login/qsdm is exactly 0, and a missing key counts as -1.
     * Otherwise it restores the broker stored by onEvent, or asks the user to pick one.
     */
    public void loadBrokerInfo() {
        int prevQsdm = iniFile.getInt("login", "qsdm", -1);
        if (prevQsdm != 0) {
            return;
        }
        int code = app.spUtils.getInt("brokers_code");
        if (code != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            applyBrokers(app.mBrokersInfo);
        } else {
            qsNameView.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The account row opens broker selection only when no broker is set or isGpLogin is false.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * The chosen broker comes back as a BrokersEvent handled by onEvent, not as an activity
     * result.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Only pages 2 and 9 get RESULT_CANCELED; for other pages no result is set.
     */
    private void setCancelResult() {
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * 接收从选择券商页面返回的broker对象
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        // Runs on the main thread because of ThreadMode.MAIN; an event without a broker is
        // ignored. The code and name are saved so that loadBrokerInfo can restore this broker next
        // time.
        BrokersInfo item = event.getBrokers();
        if (item == null) {
            return;
        }
        applyBrokers(item);
        app.spUtils.putInt("brokers_code", item.qsdm);
        app.spUtils.putEncryptedString("brokers_name", item.qsName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 禁止截屏
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled child closes this screen, including the phone binding screen (request 1)
        // and the account manager (request 0). Result code 577 carries an account into the input
        // field.
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            accountEdit.setText(data.getStringExtra("account_qq_zjzh"));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }


    public void onClick(View v) {
        switch (v.getId()) {
            // Checks run in this order: account, password, captcha, then the phone-state
            // permission. Only after they pass does it connect, either here or in
            // onRequestPermissionsResult under request code 122.
            case R.id.btn_login_trade:
                account = accountEdit.getText().toString().trim();
                password = pwdEdit.getText().toString().trim();
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(this, "输入账户不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(this, "输入密码不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!checkAuthCode()) return;
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    connectTrade(addressList);
                }
                break;
            case R.id.layout_loginqq_on:
                // The chosen minutes are shown, saved encrypted under "ProgressTimeQQ_progress"
                // and copied to app.ProgressTimeQQ, which initListener reads on the next start.
                popupWindow = new LoginProgressPopup(this, 0);
                popupWindow.setAnimationStyle(R.style.PopupAnimation);
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    popupWindow.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    popupWindow.isShowing();
                    popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {
                        @SuppressLint("SetTextI18n")
                        @Override
                        public void onLogin(String user_time) {
                            minuteView.setText(user_time + "分钟");
                            app.spUtils.putEncryptedString("ProgressTimeQQ_progress", user_time);
                            app.ProgressTimeQQ = user_time;
                        }
                    });
                }
                break;
            case R.id.tv_back:
                setCancelResult();
                finish();
                break;
            case R.id.iv_user:
                // Opened for a result with request 0; a 577 result from it fills the account field
                // in onActivityResult.
                Intent userInfoIntent = new Intent(ZhongXingLoginForQQActivity.this, AccountManageActivity.class);
                userInfoIntent.putExtra("from_which_page_account", 13);
                startActivityForResult(userInfoIntent, 0);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypes.size());
                // With one type or none there is nothing to choose, so the picker is not shown;
                // the same rule holds for bt_check below.
                if (accountTypes.size() <= 1) break;
                showAccountTypePicker(accountTypes);
                break;
            case R.id.bt_check:
                if (authTypes.size() <= 1) break;
                showAuthTypePicker(authTypes);
                break;
            case R.id.tv_clear:
                accountEdit.setText("");
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // Both branches connect. When the permission is denied, fixed placeholder strings
                // stand in for the device IDs so that login can still go ahead.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    connectTrade(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTrade(addressList);
                }

                break;
        }
    }

    private void connectTrade(List<String> addressList) {
        // Clearing the flag lets errors from this attempt reach showErrorDialog again.
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        // The network object is built from the given list; a null result means no usable address,
        // so the loading view is removed and nothing is sent.
        app.initQqTradeNet(addressList);
        if (app.mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }

        // The handler is set again before each use so replies reach this activity's onMessage.
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // An existing connection is reused: the version message is sent on it instead of
        // connecting again.
        if (!app.mTradeqqNet.isConnected())
            app.mTradeqqNet.connect();
        else
            app.mTradeqqNet.sendVersion("20090514.01");
    }

    @Override
    protected void initView() {
    }

    /**
     * One choice parsed from a config entry: the text shown in a picker and the numeric code sent
     * or saved.
     */
    private class OptionItem {
        public String label = "";
        public int value;
    }

    private boolean checkAuthCode() {
        // The captcha is checked only when the security mode is 0 and authCodeMode is 1; for
        // example, authType 4 returns true at once. A wrong code draws a new captcha, so the next
        // attempt needs the new one, and the comparison is case-sensitive.
        if (authType != 0) {
            return true;
        }
        String code = etAuthCode.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        }
        if (code.length() < 1) {
            showToast("请输入验证码!");
            return false;
        }
        if (!authCode.equals(code)) {
            showToast("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    private void refreshAuthCode() {
        // Makes a new 4-character code and shows it as the background of the captcha image.
        authCode = authCodeGenerator.generateCode(4);
        ivAuthCode.setBackgroundDrawable(authCodeGenerator.createCaptchaImage(authCode));
        authCodeGenerator.createCaptchaImage(authCode).getBitmap().recycle();
        // Debug builds fill in the code by themselves when the mode is captcha. Release builds
        // clear the field in every mode, so the user must type the code again after each error.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                etAuthCode.setText(authCode);
            }
        } else {
            etAuthCode.setText("");
        }
    }

    /**
     * Picks the saved "auth_code_qq", falling back to the first item, and with exactly one item
     * always uses it. Example: items (0, 4) with 4 saved set the button to item 4's label, hide
     * the image, switch to password input and set authType to 4. An empty list leaves the views
     * and authType unchanged.
     */
    private void updateAuthCodeView() {
        if (authTypes.size() > 0) {
            int code = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (code == -1) {
                code = authTypes.get(0).value;
            }
            if (authTypes.size() == 1) {
                code = authTypes.get(0).value;
            }
            if (authTypes.size() != 1) {
                for (int i = 0; i < authTypes.size(); i++) {
                    // If the saved code matches no item, the button text stays as it was, but
                    // authType still takes that code below.
                    if (authTypes.get(i).value == code) {
                        btCheck.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (code == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    btCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }
            } else if (authTypes.get(0).value == 0) {
                etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                btCheck.setVisibility(View.GONE);
                ivAuthCode.setVisibility(View.VISIBLE);
                etAuthCode.setHint("请输入验证码");
            } else {
                ivAuthCode.setVisibility(View.GONE);
                btCheck.setVisibility(View.VISIBLE);
                etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                etAuthCode.setHint("请口令验证码");
                etAuthCode.setText("");
                btCheck.setText(authTypes.get(0).label);
            }
            authType = code;
        }
    }

    private void saveLoginTime() {
        // Uses the device's local time zone; the text is stored encrypted under "login_time_qq".
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        DebugLog.logError("当前时间：" + time);
        app.spUtils.putEncryptedString("login_time_qq", "" + time);
    }

    private void saveAccount() {
        // Scans slots 0 to COUNTQQ and removes the first slot whose name equals the current
        // account, so that account is kept only once. Example: COUNTQQ 3 with the account in slot
        // 2 removes slot 2, writes slot 4 and saves 4 as the count. Emptied slots stay and are
        // skipped by the null check.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, tradeStore, "QQ_Account" + i) != null
                    && TextUtils.equals(AccountStore.loadAccount(gson, tradeStore, "QQ_Account" + i).accName, account)) {
                AccountStore.removeAccount(tradeStore, "QQ_Account" + i);
                break;
            }
        }
        appendAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    private void appendAccount() {
        // Incremented first, so the new entry goes into the slot after the previous highest one.
        app.COUNTQQ++;
        Account qqAccount = new Account();
        qqAccount.accName = account;
        qqAccount.accPwd = password;
        // Each holder account from the login reply is stored as one Shares entry with the account.
        for (AccountInfo.StockHolderInfo info : app.qqAccountInfo.gdzhList) {
            Shares shares = new Shares();
            shares.shaName = info.gdzh;
            qqAccount.lst.add(shares);
        }
        AccountStore.saveAccount(qqAccount, gson, tradeStore, "QQ_Account" + app.COUNTQQ);
    }

    private void showAddressPicker() {
        // Lists every stored address, not only the filtered addressList. Each label is token 2 of
        // the address split on '|', and the server now connected is marked and preselected. With
        // no stored addresses nothing is shown and the flag stays unchanged.
        final List<String> addresses = app.spUtils.getStringList("addr_trade_qq");
        String qqAddress = app.mConnectAddress.qqAddress;
        if (addresses != null && addresses.size() >= 1) {
            List<String> names = new ArrayList<>();
            int selectedIndex = 0;
            int index = 0;
            for (String addr : addresses) {
                String name = StringUtils.extractToken(addr, 2, '|');
                if (TextUtils.equals(addr, qqAddress)) {
                    name = name + " (当前连接服务器)";
                    selectedIndex = index;
                }
                names.add(name);
                index++;
            }
            addressDialogShowing = true;
            SingleChoiceDialog dialog = new SingleChoiceDialog(this);
            dialog.setDialogTitle("选择交易服务器");
            dialog.setData(names, selectedIndex, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String item, int position) {
                    List<String> selected = new ArrayList<>();
                    // Only the chosen address is passed on, so this attempt connects to that
                    // server alone.
                    selected.add(addresses.get(position));
                    DebugLog.logInfo("address==选择==>" + selected.get(0));
                    connectTrade(selected);
                    addressDialogShowing = false;
                }
            });
            // Closing without a choice also clears the flag, so errors can show again.
            dialog.setOnDismissListener(d -> addressDialogShowing = false);
            dialog.show();
        }
    }

    private void showAuthTypePicker(final SparseArray<OptionItem> items) {
        // The current authType is preselected; if it matches no item, the first row is.
        int selectedIndex = 0;
        final String[] displayArray = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).value == authType) {
                selectedIndex = i;
            }
            displayArray[i] = items.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(displayArray,
                selectedIndex, new MultiFunctionDialog.ItemSelectListener() {
                    @Override
                    public void onItemSelected(String item, int position) {
                        // The choice is saved so updateAuthCodeView restores it next time. Mode 0
                        // draws a fresh captcha, and any other mode switches to hidden numeric
                        // input.
                        app.spUtils.putInt("auth_code_qq", items.get(position).value);
                        authType = items.get(position).value;
                        if (items.get(position).value == 0) {
                            ivAuthCode.setVisibility(View.VISIBLE);
                            etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                            etAuthCode.setHint("请输入验证码");
                            refreshAuthCode();
                        } else {
                            ivAuthCode.setVisibility(View.GONE);
                            etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                            etAuthCode.setHint("请输入口令验证码");
                            etAuthCode.setText("");
                        }
                        btCheck.setText(item);
                    }
                });
        dialog.show();
    }


    @Override
    public void onMessage(Message msg) {
        // Codes handled: 100 for login progress, 106 and 102 for errors, 204 for a broken
        // connection; other codes are ignored.
        switch (msg.what) {
            case 100:
                // arg1 0: the connection is ready, so the fields are read again (including the
                // command password) and the login request is sent.
                if (msg.arg1 == 0) {
                    account = accountEdit.getText().toString().trim();
                    password = pwdEdit.getText().toString().trim();
                    commandPwd = etAuthCode.getText().toString().trim();
                    loginAsync(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    if (!TextUtils.isEmpty(mobileApp.qqAccountInfo.mBasicInfo.Confirmation) && mobileApp.qqAccountInfo.mBasicInfo.Confirmation.contains("0x3024")) {
                        mobileApp.mTradeqqNet.sendAccountPwd(account, password);
                    } else {
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    mobileApp.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    mobileApp.isTradeLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    finish();
                } else if (msg.arg2 == 18 && msg.arg1 == 2) {  // 确认书信息
                    if (msg.obj instanceof RecordSet)
                        showConfirmDialog(((RecordSet) msg.obj));
                }

                break;
            case 106:
                dismissLoading();
                // arg1 1 opens the error dialog, which offers the server picker; other values show
                // the server text as a toast. A new captcha is drawn in both cases.
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String)
                        showToastMessage((String) msg.obj);
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 102:
                // isSubHandError comes from the base class and skips the messages, but the captcha
                // is still refreshed below.
                if (!isSubHandError && msg.obj instanceof String) {
                    String msg1 = (String) msg.obj;
                    // For broker 34, a machine-binding message while authType is not yet 1
                    // switches to mode 1 and logs in again with the loading view kept. Because
                    // authType is then 1, this retry happens only once.
                    if (iniFile.getInt("login", "qsdm", 0) == 34 && msg1.contains("您的账户已做过机器绑定") && authType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        authType = 1;
                        loginAsync(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    // The early return skips the captcha refresh; other errors appear as a toast
                    // unless the error dialog is already open.
                    if (msg1.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else if (errorDialog == null || !errorDialog.isShowing())
                        showToast((String) msg.obj);
                }
                refreshAuthCode();
                // arg2 48 with arg1 36 still completes the login after the message above is shown.
                if (msg.arg2 == 48 && msg.arg1 == 36) {
                    proceedLogin();
                }
                break;
            case 204:
                dismissLoading();
                // The retry dialog appears only when the network is up; without a network a toast
                // asks the user to check it.
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * 判断字符在字符串中出现几次
     */
    private int countOccurrences(String src, String find) {
        // i is -2 before the first search, so searching starts at 0, and each later search starts
        // one past the last hit, so overlapping matches count. Example: "a|b|c" with "|" finds
        // indexes 1 and 3, giving 2.
        int count = 0;
        //每次从上次找到的位置之后继续检索
        for (int i = -2; i != -1; ) {
            i = src.indexOf(find, i == -2 ? 0 : i + 1);
            if (i != -1) {
                count++;
            }
        }
        return count;
    }

    private void showConfirmDialog(RecordSet recordset) {
        int n = recordset.getCount();
        String info = "";
        // Builds one line per record from text field 559. With no text, the flow skips to the risk
        // step.
        for (int i = 0; i < n; i++) {
            recordset.getNumber(i);
            String line = recordset.getText(559);
            recordset.getLength(1820);
            info += line + "\n";
        }
        if (TextUtils.isEmpty(info)) {
            showRiskDialog();
        } else {
            ConfirmDialogFragment.newInstance("确认书", info, new IClickCallBack() {
                @Override
                public void onClickOk() {
                    sendSdxInfo("1");
                    showRiskDialog();
                }

                @Override
                public void onClickCancel() {
                    Toast.makeText(appContext, "用户取消登录", Toast.LENGTH_SHORT).show();
                }
            }).show(getSupportFragmentManager(), "");
        }
    }

    private void showRiskDialog() {
        // A non-empty RiskInfo is shown with MutualInfo as the button data, and only the button
        // keyed "2" completes the login. Without RiskInfo the login completes at once.
        AccountInfo.BasicInfo mBasicInfo = mobileApp.qqAccountInfo.mBasicInfo;
        String riskInfo = mBasicInfo.RiskInfo;
        String sdxInfo = mBasicInfo.MutualInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", sdxInfo);
            SdxDialogFragment sdxDialogFragment = SdxDialogFragment.newInstance(bundle);
            sdxDialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton btn) {
                    if ("2".equals(btn.key)) {
                        proceedLogin();
                    }
                }
            });
            sdxDialogFragment.show(getSupportFragmentManager(), "");
        } else {
            proceedLogin();
        }
    }

    private void sendSdxInfo(String mutualInfo) {
        // The handler is set again so the reply reaches onMessage; the account and trade password
        // come from the login result.
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        AccountInfo.BasicInfo mBasicInfo = mobileApp.qqAccountInfo.mBasicInfo;
        sdxInfo.zjzh = mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mBasicInfo.PassWord;
        sdxInfo.mutualValue = mutualInfo;
        mobileApp.mTradeqqNet.sendSdxInfo(sdxInfo);
    }

    /**
     * 显示错误提示
     */
    private void showErrorDialog(String content) {
        // No error dialog appears while the server picker is open. The flag is cleared when the
        // picker closes or the next connect starts.
        if (addressDialogShowing) return;
        // Any open error dialog is closed first, so at most one is on screen.
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(this, "提示", content, null, true);
            // 设置按钮监听
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }

                // OK opens the server picker so the user can retry on another server.
                @Override
                public void onClickOk() {
                    showAddressPicker();
                    errorDialog.dismiss();
                }
            });

            errorDialog.show();
        } catch (Exception e) {
            // Errors while showing the dialog, for example when the window is gone, are logged and
            // not thrown.
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * 修改密码
     */
    private void sendModifyPwd(String pwd, String newPwd, int pwdType) {
        // The account and current trade password come from the stored login result; onMessage
        // treats code 100 with arg1 25 as a successful change.
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean pwdInfo = new ModfiyPwdBean();
        AccountInfo.BasicInfo mBasicInfo = app.qqAccountInfo.mBasicInfo;
        pwdInfo.zjzh = mBasicInfo.ZJZH;
        pwdInfo.tradePwd = mBasicInfo.PassWord;
        pwdInfo.pwd = pwd;
        pwdInfo.newPwd = newPwd;
        pwdInfo.pwdType = pwdType;
        app.mTradeqqNet.modifyPassword(pwdInfo);
    }

    private void showAccountTypePicker(final SparseArray<OptionItem> items) {
        // Same steps as showAuthTypePicker: the current accountType is preselected, the choice is
        // saved under "account_type_qq", and value 7 shows the customer-number label.
        int selectedIndex = 0;
        final String[] displayArray = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).value == accountType) {
                selectedIndex = i;
            }
            displayArray[i] = items.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(displayArray,
                selectedIndex, new MultiFunctionDialog.ItemSelectListener() {
                    @Override
                    public void onItemSelected(String item, int position) {
                        app.spUtils.putInt("account_type_qq", items.get(position).value);
                        accountType = items.get(position).value;
                        if (items.get(position).value == 7) {
                            accountTypeView.setText("账户类型(客户号)");
                        } else {
                            accountTypeView.setText("账户类型(资金账号)");
                        }
                    }
                });
        dialog.show();
    }

    public void loginAsync(final String account, final String tradePwd,
                           final int type) {
        // The device IP is looked up inside the CallbackUtil callback, which then builds and sends
        // the request through loginWithIp.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                loginWithIp(account, tradePwd, type, ip);
            }
        });
    }

    /**
     * att 6 and market 0 are fixed. safeType is always authType, but safePwd carries the code
     * field only in mode 4. After sending, the whole bean is saved encrypted as JSON under
     * "qqlogin_info".
     */
    private void loginWithIp(final String account, final String tradePwd, final int type, String ip) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = type;
        bean.att = 6;
        bean.market = 0;
        bean.account = account;
        bean.tradePwd = tradePwd;
        bean.phone = app.spUtils.getString2("phone");
        bean.ip = ip;
        bean.mac = DeviceInfoUtil.getMacAddress2(this);
        bean.imei = app.IMEI;
        bean.imsi = app.IMSI;
        bean.version = "V5.4.0.63(20210309)";
        bean.code_yyb = app.yybCode;
        String phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
        bean.phoneOs = phoneOs;
        if (authType == 4) {
            bean.safeType = authType;
            bean.safePwd = etAuthCode.getText().toString().trim();
        } else {
            bean.safeType = authType;
            bean.safePwd = "";
        }
        bean.fileVersion = app.fileVersion;
        app.mTradeqqNet.login(bean);
        String gson = new Gson().toJson(bean);
        app.spUtils.putEncryptedString("qqlogin_info", gson);
    }

    private void applyBrokers(BrokersInfo info) {
        qsNameView.setText(info.qsName);
        app.mBrokersInfo = info;
        // Looks up a mipmap named "appicon_" plus the broker code, for example "appicon_12"; a
        // lookup result of 0 means no such icon, so the default login icon is used.
        String icon = "appicon_" + info.qsdm;
        int resourcesId = getResources().getIdentifier(icon, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + resourcesId);
        if (resourcesId != 0) {
            qsIcon.setImageResource(resourcesId);
        } else {
            qsIcon.setImageResource(R.mipmap.login_icon);
        }
        Set<String> addrSet = new HashSet<>();
        //首先加入在线的券商服务器地址
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The number of '|' characters sets how many keys (addr1, addr2, …) are tried, and the
            // loop stops at the first key with no value.
            int num = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= num; i++) {
                String value = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(value)) break;
                // Only entries that name this broker are kept, and entries containing "股票" are
                // skipped. The whole entry is stored. The HashSet drops duplicates
                // between the online and bundled lists, but it also loses their order.
                if (value.contains(info.qsName) && !value.contains("股票")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + value);
                    addrSet.add(value);
                }

            }
        }
        //其次加入本地券商服务器
        IniFile iniConfig = new IniFile();
        // Reads the bundled brokers.cfg asset and takes the addr_list/add value, in the same key
        // format as the online list.
        iniConfig.parse(iniConfig.readAsset(appContext, "brokers.cfg"));
        String addrList = iniConfig.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int num = countOccurrences(addrList, "|");
        for (int i = 1; i <= num; i++) {
            String value = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(value)) break;
            if (value.contains(info.qsName) && !value.contains("股票")) {
                DebugLog.logInfo(TAG, "localaddr:" + value);
                addrSet.add(value);
            }
        }
        List<String> addrList1 = new ArrayList<>();
        addrList1.addAll(addrSet);
        for (String addr : addrList1) {
            DebugLog.logInfo(TAG, "Final addr--->" + addr);
        }
        // The stored list is what showAddressPicker offers, and addressList is rebuilt from it
        // with the saved filter.
        app.spUtils.putStringList(addrList1, "addr_trade_qq");
        addressList = filterAddresses(addrList1, app.spUtils.getString2("select_addr_trade_qq"));
        // The reset must happen before getTradeCfg so the newly fetched config belongs to this
        // broker, and loadAccountConfig then rebuilds the types from it.
        app.resetConfigurationFile(); //重新配置cfg文件
        tradeCfg = app.getTradeCfg();
        loadAccountConfig();
    }

    /**
     * Entries are separated by '|' and fields by ','. An account type takes its value from
     * position 2, while a security mode takes its value from position 3.
     */
    private void loadAccountConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accountTypeStr = tradeCfg.getValue("login", "账号类型", "");
        String authTypeStr = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        DebugLog.logInfo(TAG, "账号类型:" + accountTypeStr);
        DebugLog.logInfo(TAG, "安全方式:" + authTypeStr);
        String[] accountTypes = accountTypeStr.split("\\|");
        // Both lists are cleared, so no old entries from a longer previous list stay in place.
        authTypes.clear();
        this.accountTypes.clear();
        // split always returns at least one element, so an empty config string gives one item with
        // an empty label.
        if (accountTypes.length > 0) {
            for (int i = 0; i < accountTypes.length; i++) {
                OptionItem item = new OptionItem();
                item.label = StringUtils.extractToken(accountTypes[i], 1, ',');
                item.value = StringUtils.parseIntAtIndex(accountTypes[i], 2, ',');
                StringUtils.parseIntAtIndex(accountTypes[i], 3, ',');
                this.accountTypes.put(i, item);
            }
        }
        // The saved type wins; otherwise the first config entry is used. Value 7 means customer
        // number, and any other value means fund account.
        int code = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (code == -1) {
            code = this.accountTypes.get(0).value;
        }
        if (code == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = code;

        String[] temp1 = authTypeStr.split("\\|");
        if (accountTypes.length > 0) {
            for (int i = 0; i < temp1.length; i++) {
                OptionItem item = new OptionItem();
                item.label = StringUtils.extractToken(temp1[i], 1, ',');
                item.value = StringUtils.parseIntAtIndex(temp1[i], 3, ',');
                StringUtils.parseIntAtIndex(temp1[i], 2, ',');
                authTypes.put(i, item);
            }
        }
        // Called last, after authTypes has been rebuilt, so the security views and authType match
        // the new list.
        updateAuthCodeView();
    }

    /**
     * 取第一个包含指定内容的地址，没有则返回全部地址
     */
    private List<String> filterAddresses(List<String> addrList, String addressFilterContain) {
        // An empty filter, or one that matches nothing, returns the given list itself. Otherwise
        // only the first matching entry is returned.
        List<String> filter = new ArrayList<>();
        if (!TextUtils.isEmpty(addressFilterContain)) {
            for (String temp : addrList) {
                if (temp.contains(addressFilterContain)) {
                    filter.add(temp);
                    break;
                }
            }
        }
        return filter.size() == 0 ? addrList : filter;
    }

    private void proceedLogin() {
        // The chosen modes and passwords are written into the shared account info for later trade
        // screens. When loginType is "1", the command password must be changed first, and the
        // login completes only when onMessage reports arg1 25.
        AccountInfo.BasicInfo mBasicInfo = mobileApp.qqAccountInfo.mBasicInfo;
        mBasicInfo.safeType = authType;
        mBasicInfo.accountType = accountType;
        mBasicInfo.PassWord = password;
        mBasicInfo.CommandPassWord = commandPwd;
        if ("1".equals(mBasicInfo.loginType)) {
            showModifyPwdDialog();
            return;
        }
        // finish runs after onLoginSuccess, so any result it sets is delivered to the caller.
        mobileApp.isTradeLogin = true;
        onLoginSuccess();
        saveLoginTime();
        finish();

    }

    private void showModifyPwdDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        // Confirming reads the three password fields from this same inflated view in modfiyPwd.
        dialog.showCustomView(dialogView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                modfiyPwd(dialogView);
            }
        });
        dialog.show();
    }

    /**
     * 修改口令
     */
    public void modfiyPwd(View view) {// 修改密码
        final EditText etPwd = view.findViewById(R.id.et_pwd);
        final EditText etNewPwd = view.findViewById(R.id.et_newPwd);
        final EditText etConfirmPwd = view.findViewById(R.id.et_confirmPwd);
        // Empty fields and a mismatched confirmation stop the request with a toast, and the
        // dialog's fields keep their text.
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
        String confirmPwd = etConfirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Saved before sending so that the success branch in onMessage stores the new value.
        commandPwd = newPwd;//先记录模块口令密码
        sendModifyPwd(pwd, newPwd, 4);
    }

    private void onLoginSuccess() {
        // Saves the account used for the initListener prefill and moves it into the newest slot of
        // the saved list.
        app.spUtils.putEncryptedString("account_qq", account);
        saveAccount();
        // The heartbeat is started on its own thread so the UI does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mobileApp.mTradeqqNet.startHeartbeat();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // Pages 2 and 9 return RESULT_OK, 12 returns 986 and 15 returns 985; other listed pages
        // open their target screen, and unlisted pages only close. Pages 19 and 10 forward this
        // activity's own intent with the class changed, so their extras are passed along.
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 7) {
            startActivity(new Intent(this, QueryHistoryOrderActivity.class));
        } else if (fromPage == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromPage == 6) {
            startActivity(new Intent(this, BankTransferActivity.class));
        } else if (fromPage == 9) {
            setResult(RESULT_OK);
        } else if (fromPage == 8) {
            startActivity(new Intent(this, ExerciseActivity.class));
        } else if (fromPage == 13) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 0);
            startActivity(intent);
        } else if (fromPage == 12) {
            setResult(986);
        } else if (fromPage == 15) {
            setResult(985);
        } else if (fromPage == 19) {
            Intent intent = getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (fromPage == 10) {
            Intent intent = getIntent();
            intent.setClass(this, RiseFallActivity.class);
            startActivity(intent);
        }
    }
}
