/*
 * Option-trading login screen. initData sets the layout, initParams binds the views, and
 * initListener builds the presenter, restores the remembered account, reads the captcha mode and
 * calls initStatusBar and then initScreenMetrics; initListener uses views from initParams, so
 * initParams must run first. ClickLogin validates the form, checks the local captcha and gets the
 * phone-state permission before calling loginPresenter.login(), which reads the form through
 * getLoginBean. On success, onLoginComplete remembers the account, writes it into numbered
 * preference slots "QQ_Account<n>" counted by app.COUNTQQ, and returns RESULT_OK.
 */
package com.sellalia.login;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.Account;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DeviceInfoUtil;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/** 登陆activity */
public class QLLoginActivity extends BaseActivity implements LoginView {

    private static final String TAG = QLLoginActivity.class.getSimpleName();

    /**
     * Account type code for the login bean; initStatusBar sets it from the remembered preference
     * or from the first configured option.
     */
    private int accountType;
    private EditText accountInput;
    private EditText passwordInput;
    /**
     * Trimmed password that ClickLogin captures; getLoginBean and saveNewAccount read it.
     */
    private String password;
    /**
     * Security mode set by refreshAuthCodeView: 0 means the local image captcha and any other
     * value means a typed code; getLoginBean sends the typed code only when this is 4.
     */
    private int safeType;

    private TextView accountTypeText;
    /**
     * Options keyed by their position in the configured list (0..n-1), so get(i) walks them in
     * config order.
     */
    private SparseArray<LoginOption> accountTypeOptions = new SparseArray<>();
    private SparseArray<LoginOption> safeTypeOptions = new SparseArray<>();
    /**
     * Stays -1 until initListener reads it from the ini file; only the value 1 turns on the
     * captcha check in initApp.
     */
    private int authMode = -1;
    private EditText authCodeInput;
    private ImageView authCodeImage;
    /**
     * captchaText is the last generated code, compared exactly (case-sensitive) with the input;
     * account is the trimmed account ClickLogin reads.
     */
    private String captchaText, account;
    private Button checkButton;
    private CaptchaGenerator captchaHelper = new CaptchaGenerator();
    /**
     * Preference store that holds the remembered accounts under the keys "QQ_Account<n>".
     */
    public PreferenceHelper cacheStore;
    private TextView titleView;
    private QLDropDownListView dropDownList;
    private TradeLoginPresenter loginPresenter = null;
    public Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the config disables screenshots on password screens, FLAG_SECURE keeps this window
        // out of screenshots and screen recordings.
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_login);
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Makes a new 4-character code and shows it as the image background. Debug builds fill in the
     * answer only when safeType is 0, so initListener must call refreshAuthCodeView (through
     * initStatusBar) first. Release builds clear the input. A debug build with a non-zero safeType
     * leaves the input as it is.
     */
    private void initScreenMetrics() {
        captchaText = captchaHelper.generateCode(4);
        authCodeImage.setBackgroundDrawable(captchaHelper.createCaptchaImage(captchaText));
        captchaHelper.createCaptchaImage(captchaText).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeInput.setText(captchaText);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * Builds both option lists from the "login" section of the trade config. Entries are split on
     * '|' and their fields on ','. For account types, token 1 is the label and token 2 the value.
     * For security modes, token 3 is the value.
     */
    private void initStatusBar() {
        IniFile cfg = app.getTradeCfg();
        String typeString = cfg.getValue("login", "账号类型", "");
        String authTypeString = cfg.getValue("login", "安全方式", "");
        DebugLog.logInfo(TAG, "账号类型:" + typeString);
        DebugLog.logInfo(TAG, "安全方式:" + authTypeString);
        String[] types = typeString.split("\\|");
        int i;
        // split always returns at least one element, so an empty config still gives one option
        // whose label and value come from an empty entry.
        if (types.length > 0) {
            for (i = 0; i < types.length; i++) {
                LoginOption option = new LoginOption();
                option.label = StringUtils.extractToken(types[i], 1, ',');
                option.value = StringUtils.parseIntAtIndex(types[i], 2, ',');
                int defaultStyle = StringUtils.parseIntAtIndex(types[i], 3, ',');
                this.accountTypeOptions.put(i, option);
            }
        }
        // -1 means no type was remembered, so the first configured option is used instead.
        int lasttype = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (lasttype == -1) {
            lasttype = accountTypeOptions.get(0).value;
        }
        // Type 7 gets the customer-number label; every other value gets the fund-account label.
        if (lasttype == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        this.accountType = lasttype;
        String[] authTypes = authTypeString.split("\\|");
        if (types.length > 0) {
            for (i = 0; i < authTypes.length; i++) {
                LoginOption option = new LoginOption();
                option.label = StringUtils.extractToken(authTypes[i], 1, ',');
                option.value = StringUtils.parseIntAtIndex(authTypes[i], 3, ',');
                boolean hasPerm = StringUtils.parseIntAtIndex(authTypes[i], 2, ',') == 1;
                this.safeTypeOptions.put(i, option);
            }
        }

        // Must come after safeTypeOptions is filled, because refreshAuthCodeView returns at once
        // when the list is empty.
        refreshAuthCodeView();
    }

    /**
     * Keeps one slot per account name. It scans slots 0..COUNTQQ, deletes the first slot whose
     * accName equals the current account, then saves into a new slot and stores the counter.
     * Example: with COUNTQQ=3 and a match in slot 2, slot 2 is removed, the account goes to
     * QQ_Account4 and the counter becomes 4, leaving a gap at slot 2.
     */
    private void updateAccountRecord() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, cacheStore, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, cacheStore, "QQ_Account" + i).accName, account)) {
                    AccountStore.removeAccount(cacheStore, "QQ_Account" + i);
                    break;
                }
            }
        }
        saveNewAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Picks the remembered security mode ("auth_code_qq"), or the first option's value if none is
     * stored, and sets up the captcha image, the input type and the check button to match.
     * safeType ends up as that chosen value in both branches.
     */
    private void refreshAuthCodeView() {
        if (this.safeTypeOptions.size() <= 0) {
            return;
        }
        int lastType = app.spUtils.getIntWithDefault("auth_code_qq", -1);
        if (lastType == -1) {
            lastType = safeTypeOptions.get(0).value;
        }
        // With a single option, the layout follows that option. A value of 0 shows the image
        // captcha with numeric input and hides the button. Any other value hides the image, uses
        // hidden numeric input and labels the button with the option's label.
        if (this.safeTypeOptions.size() == 1) {
            if (safeTypeOptions.get(0).value == 0) {
                authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER); // 设置输入框为数字输入
                checkButton.setVisibility(View.GONE);
                this.authCodeImage.setVisibility(View.VISIBLE);
                this.authCodeInput.setHint("请输入验证码");
            } else {
                authCodeImage.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeInput.setHint("请口令验证码");
                authCodeInput.setText("");
                checkButton.setText(safeTypeOptions.get(0).label);
            }
        } else {
            // With several options, the button takes the label of the option whose value matches
            // lastType; if none matches, the label stays as it was.
            for (int i = 0; i < safeTypeOptions.size(); i++) {
                if (safeTypeOptions.get(i).value == lastType) {
                    checkButton.setText(safeTypeOptions.get(i).label);
                    break;
                }
            }
            if (lastType == 0) {
                authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER); // 设置输入框为数字输入
                authCodeImage.setVisibility(View.VISIBLE);
                checkButton.setVisibility(View.VISIBLE);
                this.authCodeInput.setHint("请输入验证码");
            } else {
                authCodeImage.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeInput.setHint("请输入口令验证码");
                authCodeInput.setText("");
            }
        }
        this.safeType = lastType;
    }



    /**
     * COUNTQQ is incremented before the key is built, so the new slot is the old count plus one.
     * The saved Account holds the name, the password and one Shares entry for each stockholder
     * code in app.qqAccountInfo.gdzhList.
     */
    private void saveNewAccount() {
        app.COUNTQQ++;
        Account account = new Account();
        String name = this.account;
        String pwd = this.password;
        account.accName = name;
        account.accPwd = pwd;
        List<AccountInfo.StockHolderInfo> gdzhList =app.qqAccountInfo.gdzhList;
        int i = 0;
        while (i < gdzhList.size()) {
            String gdzh =gdzhList.get(i).gdzh;
            Shares shares = new Shares();
            shares.shaName = gdzh;
            account.lst.add(shares);
            ++i;
        }
        AccountStore.saveAccount(account, gson,cacheStore, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * Returns true to go on with login. Only when safeType is 0 and authMode is 1 does it check
     * the input: an empty input stops the login with a toast, and a wrong code stops it with a
     * toast and a fresh captcha.
     */
    private boolean initApp() {
        if (this.safeType != 0) {
            return true;
        }

        String authCode = this.authCodeInput.getText().toString().trim();
        if (authMode == 1) {
            if (authCode.length() < 1) {
                showToast("请输入验证码!");
                return false;
            }
            if (!captchaText.equals(authCode)) {
                showToast("验证码不正确!");
                initScreenMetrics();
                return false;
            }
        } else
            return true;
        return true;
    }

    /**
     * Checks run in order (account, password, captcha), then the permission. Without
     * READ_PHONE_STATE it asks for it with request code 122, and login goes on in
     * onRequestPermissionsResult instead of here.
     */
    public void ClickLogin(View v) {
        account = accountInput.getText().toString().trim();
        password = passwordInput.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            showMessageDialog("输入账户不能为空！", "", true);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showMessageDialog("输入密码不能为空！", "", true);
            return;
        }
        if (!initApp()) {
            return;
        }

        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)) {
            DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
            //进行权限请求
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    122);
        } else {
            DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
            // The IMEI is stored on the app before login() so the login request can read it from
            // there.
            app.IMEI = DeviceInfoUtil.getImei(activity);
            loginPresenter.login();
        }
    }

    @Override
    public QlMobileApp getApp() {
        return app;
    }

    /**
     * Hides the loading dialog that onConnectStart shows.
     */
    @Override
    public void onTradeLogin() {
        dismissLoading();
    }

    @Override
    public void onConnectStart() {
        showLoading("登录中，请稍侯...");
    }

    /**
     * The account stored under "account_qq" is what initListener reads back to pre-fill the field
     * next time; isTradeLogin marks the app as logged in before the screen closes with RESULT_OK.
     */
    @Override
    public void onLoginComplete() {
        app.spUtils.putEncryptedString("account_qq", account);
        updateAccountRecord();
        app.isTradeLogin = true;
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void showMessage(String value) {
    }

    /**
     * Builds the request from the fields ClickLogin captured, so it is only meaningful after
     * ClickLogin. The typed security code is sent only for safeType 4; every other mode sends an
     * empty safePwd.
     */
    @Override
    public TradeLoginBean getLoginBean() {
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = accountType;
        bean.account = account;
        bean.tradePwd = password;
        if (safeType == 4) {
            bean.safeType = safeType;
            bean.safePwd = authCodeInput.getText().toString().trim();
        } else {
            bean.safeType = safeType;
            bean.safePwd = "";
        }

        return bean;
    }

    @Override
    protected void initView() {
    }

    /**
     * Code 122 matches the request in ClickLogin. Login goes ahead whether or not the permission
     * is granted; when it is denied, the IMEI is set to the fixed string "NoPermissionGetIMEI".
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    loginPresenter.login();
                    break;
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    loginPresenter.login();
                }
                break;
        }
    }

    @Override
    public void onMessage(Message msg) {
    }

    /**
     * Creates the presenter and the account store. It loads the saved-slot counter from
     * "QQACCOUNTVELUE" before any account is saved. initStatusBar must run before
     * initScreenMetrics so that safeType is set when the captcha is drawn.
     */
    @Override
    protected void initListener() {
        loginPresenter = new TradeLoginPresenter(this);
        this.titleView.setText("登陆");
        cacheStore = PreferenceHelper.getInstance(this);
        authMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);

        app.COUNTQQ  = app.spUtils.getInt("QQACCOUNTVELUE");

        String str = app.spUtils.getString2("account_qq");
        // Pre-fills the last logged-in account and puts the cursor at its end.
        if (!TextUtils.isEmpty(str)) {
            accountInput.setText(str);
            accountInput.setSelection(str.length());
        }

        List<String> list = new ArrayList<>();
        list.add("期权交易登陆");
        list.add("股票交易登陆");
        dropDownList.setDataList(list);

        initStatusBar();
        initScreenMetrics();
    }



    @Override
    protected void initParams() {
        titleView = findViewById(R.id.tv_title);
        TextView dtTv1 = findViewById(R.id.tv_qs);
        ImageView iconImgView = findViewById(R.id.iv_qsicon);
        dropDownList = findViewById(R.id.ddListview);
        this.accountInput = findViewById(R.id.et_user);
        this.passwordInput = findViewById(R.id.et_pwd);
        this.accountTypeText = findViewById(R.id.tv_type);
        Button loginBtn = findViewById(R.id.btn_login_trade);
        LinearLayout qqWrapper = findViewById(R.id.layout_loginqq_on);
        TextView tipText = findViewById(R.id.tv_loginqq_minute);
        ImageView accountIcon = findViewById(R.id.iv_user);
        this.authCodeInput = findViewById(R.id.et_authCode);
        this.authCodeImage = findViewById(R.id.iv_authCode);
        RelativeLayout rl_login_authcode = findViewById(R.id.rl_login_authcode);
        this.checkButton = findViewById(R.id.bt_check);
        TextView clearTv1 = findViewById(R.id.tv_clear);
    }

    /**
     * The back control closes the screen with RESULT_CANCELED, so the caller can tell a cancel
     * from the RESULT_OK of a completed login.
     */
    @Override
    protected void initOther() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * One label/value pair parsed from the trade config, used for both account types and security
     * modes.
     */
    private class LoginOption {
        public String label = "";
        public int value;
    }
}
