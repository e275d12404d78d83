/*
 * Logs a user into the qq trade connection (qlApp.mTradeqqNet) and routes to the next screen. A
 * login click checks the account, the password and, when enabled, a locally drawn captcha. It then
 * makes sure phone-state permission has been asked so IMEI/IMSI can be filled, and opens the
 * connection through connectTrade. Replies come back to onMessage through the shared handler and
 * drive the remaining steps: send the login bean, handle confirmation and risk dialogs, and an
 * optional forced command-password change. Finally doLogin/onLoginSuccess saves the account and
 * picks a result or activity from fromPage. Broker selection rebuilds the server address list and
 * reloads the trade config, which fills the account-type and verification-type choices.
 */
package com.sellalia.ui.huafu.login;

import android.Manifest;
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
import trade.protocol.TradeRequestSender;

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
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.ConfirmDialogFragment;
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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * qq登录页面
 */
public class HuaFuLoginForQQActivity extends BaseActivity implements View.OnClickListener {
    private QlMobileApp qlApp = QlMobileApp.getInstance();
    private static final String TAG = LoginForQQActivity.class.getSimpleName();
    private TextView tvTitle, tvBack;
    private EditText etAccount, etPassword;
    private TextView tvAccountType;
    private Button btnLogin;
    private LinearLayout layoutLoginQqOn;
    private TextView tvLoginQqMinute;
    private TextView tvBrokerName;
    private ImageView ivBrokerIcon;
    /**
     * Taken from the "from_which_page" extra; the default -1 matches no branch, so neither a
     * result nor navigation is set on cancel or success.
     */
    private int fromPage = -1;
    private String account, password;
    public Gson gson = new Gson();
    public PreferenceHelper accountStore;
    private LoginProgressPopup minutePopup;

    private ImageView ivUser;

    private IniFile tradeCfg = null;
    private EditText etAuthCode;
    private ImageView ivAuthCode;
    private RelativeLayout rlLoginAuthCode;
    /**
     * 1 shows the captcha row and makes checkAuthCode compare the typed code; any other value,
     * including the default 0, skips the local check.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Text of the captcha currently drawn in ivAuthCode; replaced on every refreshAuthCode, so an
     * old code never matches after a refresh.
     */
    private String authCodeText;
    private Button btnCheck;
    /**
     * Code of the chosen verification option. 0 takes the captcha path in checkAuthCode; 4 is the
     * only value whose typed code is sent as safePwd in doTradeLogin.
     */
    private int safeType;
    private int accountType;
    /**
     * Taken from the auth-code field when message 100/0 starts the login, or set to the new value
     * in modfiyPwd; copied into mBasicInfo.CommandPassWord once login completes.
     */
    private String commandPassword;
    private TextView tvClear;//清除输入账户

    /**
     * Server addresses handed to connectTrade; filterAddress narrows it to the user's saved server
     * when one of the entries contains it.
     */
    private List<String> addressList;
    private DialogUtils dialog;
    /**
     * True while the server picker is open; showErrorDialog returns early while it is set, so a
     * new failure does not stack an error dialog over the picker.
     */
    private boolean addressDialogShowing;
    /**
     * Same singleton as qlApp, assigned in initData; the message-handling and login-completion
     * code read the account info through this field.
     */
    protected QlMobileApp app;

    /**
     * Keys run 0..n-1 in config order, so get(i) is used like a list index by the selection
     * dialogs.
     */
    private SparseArray<AuthOption> accountTypes = new SparseArray<>();//账户类型

    /**
     * Filled from the "安全方式" config value; each entry's code becomes safeType when it is chosen.
     */
    private SparseArray<AuthOption> authCodeTypes = new SparseArray<>();//验证服务类型（验证码或口令卡）


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window's contents out of screenshots and screen recordings while
        // the config flag is on.
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initParams() {
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        // The return value is discarded, so this extra has no effect here.
        getIntent().getStringExtra("go_sy");
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        tvTitle = findViewById(R.id.tv_title);
        tvBack = findViewById(R.id.tv_back);
        tvBrokerName = findViewById(R.id.tv_qs);
        ivBrokerIcon = findViewById(R.id.iv_qsicon);
        etAccount = findViewById(R.id.et_user);
        etPassword = findViewById(R.id.et_pwd);
        tvAccountType = findViewById(R.id.tv_type);
        btnLogin = findViewById(R.id.btn_login_trade);
        layoutLoginQqOn = findViewById(R.id.layout_loginqq_on);
        tvLoginQqMinute = findViewById(R.id.tv_loginqq_minute);
        ivUser = findViewById(R.id.iv_user);
        etAuthCode = findViewById(R.id.et_authCode);
        ivAuthCode = findViewById(R.id.iv_authCode);
        rlLoginAuthCode = findViewById(R.id.rl_login_authcode);
        tvClear = findViewById(R.id.tv_clear);
        accountStore = PreferenceHelper.getInstance(HuaFuLoginForQQActivity.this);
        // Restores the highest QQ_Account index saved so far; saveAccount scans indexes
        // 0..COUNTQQ.
        qlApp.COUNTQQ = qlApp.spUtils.getInt("QQACCOUNTVELUE");
        btnCheck = findViewById(R.id.bt_check);

        // Keeps the clear button in step with whether the account field has text.
        etAccount.addTextChangedListener(accountTextWatcher);
    }

    TextWatcher accountTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Clicking tvClear empties the field, which fires this again and hides the button.
            if (s.length() > 0) {
                tvClear.setVisibility(View.VISIBLE);
            } else {
                tvClear.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void initListener() {
        // initBrokers may already call loadTradeConfig through setBrokerInfo; the second run here
        // is harmless because loadTradeConfig clears both option arrays before refilling them.
        initBrokers();
        loadTradeConfig();

        tvTitle.setText(R.string.ql_option_trade_login);
        // Prefill order: the intent extra, then blank when opened from page 3, otherwise the
        // "account_qq" value saved by onLoginSuccess.
        String intentAccount = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(intentAccount)) {
            if (fromPage == 3) {
                intentAccount="";
            } else {
                intentAccount = qlApp.spUtils.getString2("account_qq");
            }
        }
        etAccount.setText(intentAccount);
        // The trimmed length is never longer than the text, so the caret index is always in range.
        etAccount.setSelection(etAccount.getText().toString().trim().length());
        // A saved choice overrides the app-wide default and is copied into qlApp.ProgressTimeQQ;
        // the popup listener in onClick writes this key.
        String progressTimeQQProgress = qlApp.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progressTimeQQProgress)) {
            tvLoginQqMinute.setText(progressTimeQQProgress + "分钟");
            qlApp.ProgressTimeQQ = progressTimeQQProgress;
        } else {
            tvLoginQqMinute.setText(qlApp.ProgressTimeQQ + "分钟");
        }

        if (authCodeMode == 1) {
            rlLoginAuthCode.setVisibility(View.VISIBLE);
            // Draws the first captcha so authCodeText is set before checkAuthCode can compare
            // against it.
            refreshAuthCode();
        } else {
            rlLoginAuthCode.setVisibility(View.GONE);
        }

        // Uses the saved list until setBrokerInfo rebuilds it; filterAddress falls back to the
        // whole list when no saved server matches.
        addressList = filterAddress(qlApp.spUtils.getStringList("addr_trade_qq"), qlApp.spUtils.getString2("select_addr_trade_qq"));
    }

    private void setCancelResult() {
        // Only pages 2 and 9 receive an explicit RESULT_CANCELED; for other callers the activity's
        // default result stays.
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initOther() {
        tvBack.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        layoutLoginQqOn.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivAuthCode.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        btnCheck.setOnClickListener(this);
        tvClear.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // When SMS verification is switched on and no phone number has been saved,
        // AuthCodeActivity runs first; cancelling it closes this screen through onActivityResult.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1  ) {
            if(TextUtils.isEmpty(qlApp.spUtils.getString2("phone"))){
                Intent intent = new Intent(HuaFuLoginForQQActivity.this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }

        // The findViewById calls in initParams need this layout to be set first.
        setContentView(R.layout.ql_activity_login_qq_huafu);
        app = QlMobileApp.getInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel from either child screen (request 0 or request 1) closes this login screen as
        // well.
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            etAccount.setText(data.getStringExtra("account_qq_zjzh"));
            etAccount.setSelection(etAccount.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_user) {
            Intent intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (v.getId() == R.id.tv_back) {
            setCancelResult();
            finish();

        } else if (v.getId() == R.id.btn_login_trade) {
            // Both values are trimmed, so a password made only of spaces counts as empty.
            account = etAccount.getText().toString().trim();
            password = etPassword.getText().toString().trim();
            if (TextUtils.isEmpty(account)) {
                Toast.makeText(this, "输入账户不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, "输入密码不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!checkAuthCode()) {
                return;
            }

            // Without the permission, the connection is opened later in onRequestPermissionsResult
            // (request 122). Either way connectTrade runs exactly once per click that gets past
            // this check.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                qlApp.IMEI = DeviceInfoUtil.getImei(activity);
                qlApp.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                connectTrade(addressList);
            }
        } else if (v.getId() == R.id.layout_loginqq_on) {
            // Each click builds a new popup; the chosen minute value reaches the screen only
            // through the listener set below.
            minutePopup = new LoginProgressPopup(HuaFuLoginForQQActivity.this, 0);

            minutePopup.setAnimationStyle(R.style.PopupAnimation);// 动画效果
            if (minutePopup.isShowing()) {
                minutePopup.dismiss();
            } else {
                minutePopup.showAtLocation(layoutLoginQqOn, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                        10);
                minutePopup.isShowing();
                minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {

                    @Override
                    public void onLogin(String str) {
                        // Saves the minutes under "ProgressTimeQQ_progress" and in qlApp, which
                        // initListener reads the next time this screen opens.
                        tvLoginQqMinute.setText(str + "分钟");
                        qlApp.spUtils.putEncryptedString("ProgressTimeQQ_progress", str);
                        qlApp.ProgressTimeQQ = str;
                    }
                });
            }


        } else if (v.getId() == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (v.getId() == R.id.iv_accType) { //用户选择账户类型
            DebugLog.logInfo(TAG,"点击选择账号类型"+accountTypes.size());
            // With one option or none there is nothing to choose, so the selector stays closed.
            if (accountTypes.size() <= 1) return;
            showAccountTypeDialog(accountTypes);

        } else if (v.getId() == R.id.bt_check) {
            // Same rule as the account type: the verification picker opens only when there are at
            // least two choices.
            if (authCodeTypes.size() <= 1) return;
            showAuthCodeDialog(authCodeTypes);
        } else if (v.getId() == R.id.tv_clear) {
            etAccount.setText("");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Ignores permission results other than the one requested from the login button.
        if (requestCode != 122) return;
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            qlApp.IMEI = DeviceInfoUtil.getImei(activity);
            qlApp.IMSI = DeviceInfoUtil.getSubscriberId(activity);

        } else {
            // A denial still lets the login go ahead, with fixed placeholder strings in place of
            // the device identifiers.
            qlApp.IMEI = "NoPermissionGetIMEI";
            qlApp.IMSI = "NoPermissionGetIMSI";

        }
        connectTrade(addressList);
    }

    private boolean checkAuthCode() {
        // Non-captcha modes skip the local check; their code is handled by the server (and sent
        // only when safeType is 4).
        if (safeType != 0) {
            return true;
        }

        String s = etAuthCode.getText().toString().trim();
        // Outside captcha mode any input, even empty, passes.
        if (authCodeMode == 1) {
            if (s.length() < 1) {
                showToast("请输入验证码!");
                return false;
            }

            // The comparison is exact and case-sensitive; a wrong code forces a new captcha, so
            // the same one can't be tried again.
            if (!authCodeText.equals(s)) {
                showToast("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    private void refreshAuthCode() {
        // Always four characters; the image is rebuilt from this text, so field and picture stay
        // in step.
        authCodeText = captchaGenerator.generateCode(4);
        ivAuthCode.setBackgroundDrawable(captchaGenerator.createCaptchaImage(authCodeText));
        captchaGenerator.createCaptchaImage(authCodeText).getBitmap().recycle();

        // Debug builds pre-fill the correct code in captcha mode to speed up login; release builds
        // clear the field on every refresh.
        if(QlMobileApp.getInstance().getIsDebug()){//debug 快速登录
            if(safeType == 0){
                etAuthCode.setText(authCodeText);
            }
        }else{
            etAuthCode.setText("");
        }

    }

    @Override
    public void onMessage(Message msg) {
        // 100 drives the login sequence by arg1, 102 and 106 carry errors, and 204 means the
        // connection failed; every error path dismisses the loading view.
        switch (msg.what) {
            case 100:
                // The fields are read again here because the user can edit them between the click
                // and this reply; the auth-code field also becomes commandPassword.
                if (msg.arg1 == 0) {
                    //开始登陆
                    account = etAccount.getText().toString().trim();
                    password = etPassword.getText().toString().trim();
                    commandPassword = etAuthCode.getText().toString().trim();
                    loginTrade(account, password, accountType);

                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    if (!TextUtils.isEmpty(app.qqAccountInfo.mBasicInfo.Confirmation)) {
                        if (app.qqAccountInfo.mBasicInfo.Confirmation.contains("0x3024")) {

                            app.mTradeqqNet.sendAccountPwd(account, password);
                        } else {
                            doLogin();
                        }
                    } else {
                        doLogin();
                    }
                } else if (msg.arg2 == 18 && msg.arg1 == 2) {//接收确认书数据
                    if (msg.obj instanceof RecordSet) {
                        showConfirmDialog((RecordSet) msg.obj);
                    }
                } else if (msg.arg1 == 25) {//认证口令修改成功
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");

                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    app.isTradeLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    finish();

                }
                break;
            case 102:
                // isSubHandError, set outside this class, silences the message. A
                // connection-failure text opens the dialog that offers a server switch and returns
                // at once, so the captcha refresh and the arg2/arg1 check below are skipped for
                // it.
                if (msg.obj instanceof String && !isSubHandError) {
                    String errorMsg = (String) msg.obj;
                    dismissLoading();
                    if (errorMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (dialog == null || !dialog.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }
                // Any other error regenerates the captcha so the next attempt needs a fresh code.
                refreshAuthCode();
                // This arg2/arg1 pair completes the login despite arriving on the error path.
                if (msg.arg2 == 48 && msg.arg1 == 36) {
                    doLogin();
                }
                break;
            case 106:
                dismissLoading();
                // arg1 1 is treated as a connection failure and offers a server switch; other
                // values show the message text, if it is a String.
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToastMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 204:
                dismissLoading();
                // When the device has a network, the trade server is blamed and the server picker
                // is offered; otherwise only a network toast is shown.
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;

        }

    }


    private void onLoginSuccess(){
        // This value is what initListener pre-fills the next time the screen opens.
        qlApp.spUtils.putEncryptedString("account_qq", account);

        saveAccount();
        // mTradeqqNet.startHeartbeat() runs on its own thread. Any exception is only printed, so the
        // navigation below still happens.
        new Thread(() -> {
            try {
                app.mTradeqqNet.startHeartbeat();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        // Routing by caller: 2 and 9 get RESULT_OK, 12 gets 986 and 15 gets 985. Pages 7, 5, 8, 6
        // and 13 open a fixed screen, while 19 and 10 reuse this intent, with its extras, aimed at
        // a new class. Both callers finish this activity afterwards, so the result is delivered.
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 7) {
            Intent i = new Intent(HuaFuLoginForQQActivity.this, QueryHistoryOrderActivity.class);
            startActivity(i);
        } else if (fromPage == 5) {//锁定解锁页面
            Intent i = new Intent(HuaFuLoginForQQActivity.this, LockUnlockActivity.class);
            startActivity(i);
        } else if (fromPage == 8) {//行权页面
            Intent i = new Intent(HuaFuLoginForQQActivity.this, ExerciseActivity.class);
            startActivity(i);
        } else if (fromPage == 6) {//出入金界面
            Intent i = new Intent(HuaFuLoginForQQActivity.this, BankTransferActivity.class);
            startActivity(i);
        } else if (fromPage == 9) {
            setResult(RESULT_OK);
        }else if(fromPage ==12){
            setResult(986);
        }else if(fromPage ==13){
            Intent i = new Intent(HuaFuLoginForQQActivity.this, TradeActivity.class);
            i.putExtra("trade_index",0);
            startActivity(i);
        }else if(fromPage ==15){
            setResult(985);
        }else if(fromPage==19){
            Intent i = getIntent();
            i.setClass(this, QLPolicySelectActivity.class);
            startActivity(i);
        }else if(fromPage==10){
            Intent i = getIntent();
            i.setClass(this, RiseFallActivity.class);
            startActivity(i);
        }
    }


    private void doLogin(){
        // Copies the user's choices into the shared account info; later requests such as
        // requestSdxInfo and requestModifyPwd read PassWord from there.
        app.qqAccountInfo.mBasicInfo.safeType=safeType;
        app.qqAccountInfo.mBasicInfo.accountType = accountType;
        app.qqAccountInfo.mBasicInfo.PassWord = password;
        app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
        // loginType "1" requires a new command password first; in that case login completes only
        // when message 100/25 arrives.
        if ("1".equals(app.qqAccountInfo.mBasicInfo.loginType)) {
            showChangeCommandPwd();
        } else {
            app.isTradeLogin = true;
            onLoginSuccess();

            saveLoginTime();

            finish();
        }
    }



    private void loadTradeConfig() {
        // Loaded once and reused; setBrokerInfo replaces tradeCfg before calling back in, so a
        // broker change takes effect.
        if (tradeCfg == null) {
            tradeCfg = qlApp.getTradeCfg();
        }

        String accountType = tradeCfg.getValue("login", "账号类型", "");
        String safeMode = tradeCfg.getValue("login", "安全方式", "");
        qlApp.fileVersion = tradeCfg.getValue("base", "ver", "");//fileversion

        DebugLog.logInfo(TAG, "账号类型:" + accountType);
        DebugLog.logInfo(TAG, "安全方式:" + safeMode);


        // Entries are '|'-separated and fields ','-separated. Account types take their label from
        // field 1 and their code from field 2. An empty value still yields one entry, because Java
        // split returns [""] for "", so accountTypes.get(0) below always exists.
        String[] accounts = accountType.split("\\|");
        authCodeTypes.clear();
        accountTypes.clear();
        if (accounts.length > 0) {
            for (int i = 0; i < accounts.length; i++) {
                AuthOption authAccountType = new AuthOption();
                authAccountType.label = StringUtils.extractToken(accounts[i], 1, ',');
                authAccountType.code = StringUtils.parseIntAtIndex(accounts[i], 2, ',');
                StringUtils.parseIntAtIndex(accounts[i], 3, ',');
                accountTypes.put(i, authAccountType);
            }

        }


         // A saved choice wins; otherwise the first configured type is used.
         int account_type = qlApp.spUtils.getIntWithDefault("account_type_qq", -1);
        if (account_type == -1) {
            account_type = accountTypes.get(0).code;
        }
        // Code 7 labels the field as a customer number; every other code labels it as a fund
        // account.
        if(account_type == 7){
            tvAccountType.setText("账户类型(客户号)");
        }else{
            tvAccountType.setText("账户类型(资金账号)");
        }
        this.accountType =account_type;

        // Verification options use field 1 as the label and field 3 as the code, unlike account
        // types, which take their code from field 2.
        String[] safes = safeMode.split("\\|");
        if (accounts.length > 0) {
            for (int i = 0; i < safes.length; i++) {
                AuthOption authCodeType = new AuthOption();
                authCodeType.label = StringUtils.extractToken(safes[i], 1, ',');
                authCodeType.code = StringUtils.parseIntAtIndex(safes[i], 3, ',');
                StringUtils.parseIntAtIndex(safes[i], 2, ',');
                authCodeTypes.put(i, authCodeType);
            }

        }

        // Applies the rebuilt verification options to the auth-code views and sets safeType.
        refreshAuthCodeView();
    }
    private void saveAccount() {
        // Drops the first stored entry with the same account name so a repeat login does not
        // duplicate it. For example, with COUNTQQ 2 and the account at QQ_Account1, index 1 is
        // removed, the new entry goes to QQ_Account3, and the count becomes 3. Empty slots load as
        // null and are skipped.
        for (int i = 0; i < qlApp.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i).accName, account)) {
                    AccountStore.removeAccount(accountStore, "QQ_Account" + i);
                    break;
                }
            }

        }

        saveAccountInfo();
        // Persisted after saveAccountInfo has bumped the count, so initParams restores the newest
        // index.
        qlApp.spUtils.putInt("QQACCOUNTVELUE", qlApp.COUNTQQ);
    }

    private void saveLoginTime() {
        // Local time in yyyy-MM-dd HH:mm:ss, stored under "login_time_qq".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String loginTime = dateFormat.format(new Date());
        DebugLog.logError("当前时间："+loginTime);
        qlApp.spUtils.putEncryptedString("login_time_qq", loginTime + "");
    }



    private void saveAccountInfo() {
        // Incremented before saving, so starting from 0 the first entry is QQ_Account1.
        qlApp.COUNTQQ++;
        Account item = new Account();
        item.accName = account;
        item.accPwd = password;

        // One Shares entry per shareholder code from the login reply.
        for (AccountInfo.StockHolderInfo info : qlApp.qqAccountInfo.gdzhList) {
            String shares = info.gdzh;
            Shares lstitem = new Shares();
            lstitem.shaName = shares;
            item.lst.add(lstitem);
        }

        AccountStore.saveAccount(item, gson, accountStore, "QQ_Account" + qlApp.COUNTQQ);

    }


    private void refreshAuthCodeView() {
        // Nothing changes when the config has no verification options, so safeType keeps its
        // previous value.
        if (authCodeTypes.size() > 0) {
            int auth_code= qlApp.spUtils.getIntWithDefault("auth_code_qq",-1);
            if(auth_code==-1){
                auth_code=authCodeTypes.get(0).code;
            }
            // A single option overrides any saved choice. Code 0 shows the captcha image and hides
            // the selector; other codes hide the image and show the option label on the button.
            if (authCodeTypes.size() == 1) {
                auth_code = authCodeTypes.get(0).code;
                if (authCodeTypes.get(0).code == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    btnCheck.setVisibility(View.GONE);//只有图形验证码时，隐藏这个按钮
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btnCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请口令验证码");
                    etAuthCode.setText("");
                    btnCheck.setText(authCodeTypes.get(0).label);
                }

            } else {
                // When no option matches the saved code, the button text is left as it was.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if(authCodeTypes.get(i).code==auth_code){
                        btnCheck.setText(authCodeTypes.get(i).label);
                        break;

                    }
                }

                // Captcha mode uses plain numeric input; command-code modes mask the digits and
                // clear any earlier input.
                if (auth_code == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    btnCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");

                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btnCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }
            }

            safeType = auth_code;

        }
    }

    /**
     * One configured choice: the numeric code sent or stored, and the label shown in pickers.
     */
    private class AuthOption {
        public int code;
        public String label = "";
    }

    private void connectTrade(List<String> addressList) {
        // Cleared so that a failure on this attempt can show the error dialog again.
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        // The connection is rebuilt from the given list; a null result means no address was
        // usable.
        qlApp.initQqTradeNet(addressList);
        TradeRequestSender tradeNet = qlApp.mTradeqqNet;
        if (tradeNet==null){
            Toast.makeText(this,"无期权交易连接地址",Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        // Routes connection and login replies to onMessage.
        tradeNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + qlApp.mTradeqqNet.isConnected());
        // A new connection starts with connect(); an existing one starts the option handshake
        // directly.
        if (qlApp.mTradeqqNet.isConnected() == false) {
            qlApp.mTradeqqNet.connect();
        } else {
            qlApp.mTradeqqNet.startOptionConnect("20090514.01");
        }

    }

    private void showErrorDialog(String errorMsg) {
        // Suppressed while the server picker is open.
        if(addressDialogShowing){
            return;
        }
        try {
            // Only one error dialog is kept; an open one is closed and replaced.
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(this, "提示", errorMsg, null, true);
            dialog.setonClick(new IClickCallBack() {

                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    // OK switches to the server picker, which reconnects with the chosen address.
                    showAddressDialog();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * 展示交易可连接的地址，选择后重新连接
     */
    private void showAddressDialog(){
        // Uses the full saved list rather than the filtered addressList, so every known server can
        // be chosen.
        List<String> addressList =  qlApp.spUtils.getStringList("addr_trade_qq");
        String selectedAddress =  qlApp.mConnectAddress.qqAddress;
        if (addressList!=null && addressList.size()>=1){
            List<String> labelList = new ArrayList<>();
            int i = 0;
            int pos = 0;
            for (String addr : addressList) {
                // The label is field 2 of the '|'-separated entry. The entry that exactly equals
                // the current address is marked and preselected; pos stays 0 when none matches.
                String address = StringUtils.extractToken(addr,2,'|');
                if(TextUtils.equals(addr,selectedAddress)){
                    address = address + " (当前连接服务器)";
                    pos = i;
                }
                labelList .add(address);
                i++;
            }
            addressDialogShowing = true;
            SingleChoiceDialog addrDialog = new SingleChoiceDialog(this);
            addrDialog.setDialogTitle("选择交易服务器");
            addrDialog.setData(labelList, pos, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String value, int position) {
                    List<String> result = new ArrayList<>();
                    // Reconnects using only the chosen address.
                    result.add(addressList.get(position));
                    DebugLog.logInfo("address==选择==>"+result.get(0));
                    connectTrade(result);
                    addressDialogShowing = false;
                }
            });
            // Closing the picker without a choice clears the flag as well, so later failures can
            // show dialogs again.
            addrDialog.setOnDismissListener(d -> addressDialogShowing = false);
            addrDialog.show();

        }
    }

    private void setBrokerInfo(BrokersInfo info) {
        tvBrokerName.setText(info.qsName);
        qlApp.mBrokersInfo = info;
        // Looks up an icon named "appicon_" plus the broker code; getIdentifier returns 0 when
        // none exists, and the default icon is used.
        String iconStr = "appicon_" + info.qsdm;
        int imgId = getResources().getIdentifier(iconStr,
                "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        ivBrokerIcon.setImageResource(imgId == 0
                ? R.mipmap.login_icon : imgId);
        // The set merges the saved and bundled lists without duplicates; their order is not kept.
        HashSet<String> set = new HashSet<>();
        String serverAddress = qlApp.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddress)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddress);
            String key = "addr";
            // The number of '|' characters bounds the addrN keys tried. With three '|', addr1 to
            // addr3 are read, stopping early at the first empty value.
            int srvCount = countSubstring(serverAddress, "|");
            for (int k = 1; k <= srvCount; k++) {
                String field = key + k;
                String value = StringUtils.extractField(serverAddress, field, '=', ',');
                if (TextUtils.isEmpty(value)) {
                    break;
                } else {
                    // Only entries that mention this broker's name and not "股票" are kept. The
                    // whole entry is stored.
                    if (value.contains(info.qsName) && !value.contains("股票")) {
                        DebugLog.logInfo(TAG, "serveraddr:" + value);
                        set.add(value);
                    }
                }
            }
        }
        // The bundled brokers.cfg supplies more addresses under section "addr_list", key "add",
        // filtered by the same broker-name rule.
        IniFile config = new IniFile();
        serverAddress = config.readAsset(
                appContext, "brokers.cfg");
        config.parse(serverAddress);
        String addrList = config.getValue("addr_list",
                "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int addrCount = countSubstring(addrList, "|");
        for (int k = 1; k <= addrCount; k++) {
            String field = "addr" + k;
            String value = StringUtils.extractField(addrList, field, '=', ',');
            if (TextUtils.isEmpty(value)) {
                break;
            } else {
                if (value.contains(info.qsName) && !value.contains("股票")) {
                    DebugLog.logInfo(TAG, "localaddr:" + value);
                    set.add(value);
                }
            }
        }
        List<String> finalAddrList = new ArrayList<>();
        finalAddrList.addAll(set);//将set地址转化到list中
        for (String item : finalAddrList) {
            DebugLog.logInfo(TAG, "Final addr--->" + item);
        }
        // Saved for showAddressDialog and the next initListener, then narrowed to the saved server
        // for the next connect.
        qlApp.spUtils.putStringList(finalAddrList,"addr_trade_qq");
        this.addressList = filterAddress(finalAddrList, qlApp.spUtils.getString2("select_addr_trade_qq"));
        // The trade config depends on the broker, so it is reset and reloaded, which also rebuilds
        // the account and verification options.
        qlApp.resetConfigurationFile();
        tradeCfg = qlApp.getTradeCfg();//进行交易配置文件设置
        loadTradeConfig();
    }

    public void initBrokers() {
        // Runs only when the config's qsdm is exactly 0; any other value, including a missing one
        // (-1), leaves the broker views untouched.
        int qsdm = iniFile.getInt("login", "qsdm", -1);
        if (qsdm != 0) return;
        // A saved non-zero broker code is restored together with its name and address list;
        // otherwise the user is asked to pick a broker.
        if (qlApp.spUtils.getInt("brokers_code") != 0) {
            qlApp.mBrokersInfo = new BrokersInfo();
            qlApp.mBrokersInfo.qsdm = qlApp.spUtils.getInt("brokers_code");
            qlApp.mBrokersInfo.qsName = qlApp.spUtils.getString2("brokers_name");
            setBrokerInfo(qlApp.mBrokersInfo);
        } else {
            tvBrokerName.setText( "请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row opens the broker picker unless a broker is set and isGpLogin is true.
        if (qlApp.mBrokersInfo == null || !qlApp.isGpLogin) {
            findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
        }
    }

    /**
     * Returns a one-element list holding the first address that contains targetAddress. When the
     * target is empty or nothing matches, the given list itself is returned. For example,
     * ["A|x","B|y"] with target "B" gives ["B|y"], and with target "C" gives the whole list.
     */
    private List<String> filterAddress(List<String> addressList, String targetAddress){
        List<String> resultList = new ArrayList<>();
        if(!TextUtils.isEmpty(targetAddress)){
            for (String address : addressList) {
                if(address.contains(targetAddress)){
                    resultList.add(address);
                    break;
                }
            }
        }

        if(resultList.size()==0){
            return addressList;
        }

        return resultList;
    }

    /**
     * The chosen broker comes back through the BrokersEvent handled in onEvent.
     */
    private View.OnClickListener accountClickListener = v -> {
        if (v.getId() == R.id.rl_account) {
            startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
        }
    };

    private void requestSdxInfo(String mutualType) {
        // Takes the account and password from the shared account info that the login reply filled.
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = mutualType;
        app.mTradeqqNet.sendSdxInfo(sdxInfo);
    }

    private void requestModifyPwd(String pwd, String newPwd, int pwdType) {
        // The reply arrives in onMessage; a success is handled as message 100 with arg1 25.
        qlApp.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        AccountInfo.BasicInfo basicInfo = qlApp.qqAccountInfo.mBasicInfo;
        bean.zjzh = basicInfo.ZJZH;
        bean.tradePwd = basicInfo.PassWord;
        bean.pwd = pwd;
        bean.newPwd = newPwd;
        bean.pwdType = pwdType;
        qlApp.mTradeqqNet.sendModifyPwd(bean);
    }

    private void showChangeCommandPwd() {
        // The dialog's confirm callback runs the checks in modfiyPwd against this inflated view.
        View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    public void modfiyPwd(View v) {
        EditText rawPwdEdit;
        EditText NewPwdEdit;
        EditText confirmPwdEdit;
        rawPwdEdit = v.findViewById(R.id.et_pwd);
        NewPwdEdit = v.findViewById(R.id.et_newPwd);
        confirmPwdEdit = v.findViewById(R.id.et_confirmPwd);
        // Fields are checked in order (old, new, confirm), and only the first problem is reported.
        String pwdString = rawPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(pwdString)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwdString = NewPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPwdString)) {
            showToastMessage("请输入新密码");
            return;
        }
        String confirmPwdString = confirmPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwdString)) {
            showToastMessage("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwdString, confirmPwdString)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Set before sending so the success reply (arg1 25) stores this new value.
        commandPassword = newPwdString;
        requestModifyPwd(pwdString, newPwdString, 4);
    }

    /**
     * Runs on the main thread because it updates views; a null broker is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo info = event.getBrokers();
        if (info == null) return;
        setBrokerInfo(info);
        // Saved so that initBrokers can restore this broker on the next launch.
        qlApp.spUtils.putInt("brokers_code", info.qsdm);
        qlApp.spUtils.putEncryptedString("brokers_name", info.qsName);

    }
    /**
     * Counts occurrences of key, starting a new search one character after each match; -2 is a
     * start marker that makes the first search begin at index 0. For example, "a|b|c" with "|"
     * gives 2.
     */
    private int countSubstring(String base, String key) {
        int count = 0;
        for (int index = -2; index != -1; ) {
            if (index == -2) {
                index = -1;
            }
            index = base.indexOf(key, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    private void showConfirmDialog(RecordSet rs) {

        // Each row adds one line of text followed by a newline; with zero rows the text is empty
        // and the confirmation step is skipped.
        int rows = rs.getCount();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < rows; i++) {
            rs.getNumber(i);
            String firstValue = rs.getText(559);
            rs.getLength(1820);
            builder.append(firstValue).append("\n");

        }

        if (TextUtils.isEmpty(builder.toString())) {
            checkRiskInfo();

        } else {
            ConfirmDialogFragment.newInstance("确认书", builder.toString(), new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    // Cancelling only shows a toast; no login step follows.
                    Toast.makeText(appContext, "用户取消登录", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onClickOk() {
                    // Acceptance is sent with mutual type "1" before the risk check.
                    requestSdxInfo("1");
                    checkRiskInfo();
                }
            }).show(getSupportFragmentManager(), "");
        }
    }
    private void checkRiskInfo() {
        // Risk text is shown with the MutualInfo buttons, and only the button with key "2"
        // continues the login; with no risk text the login continues at once.
        String riskInfo = app.qqAccountInfo.mBasicInfo.RiskInfo;
        String mutualInfo = app.qqAccountInfo.mBasicInfo.MutualInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", riskInfo);
            args.putString("dialog_button", mutualInfo);
            SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
            dialog.setButtonListener(button -> {
                if ("2".equals(button.key)) {
                    doLogin();
                }
            });
            dialog.show(getSupportFragmentManager(), "");
        } else {
            doLogin();
        }
    }
    private void showAccountTypeDialog(final SparseArray<AuthOption> options) {
        // The option whose code equals the current accountType is preselected (the last match
        // wins), otherwise the first.
        String[] list = new String[options.size()];
        int defaultIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType) {
                defaultIndex = i;
            }
            AuthOption option = options.get(i);
            list[i] = option.label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(list, defaultIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int position) {
                // Saved so that loadTradeConfig picks this type the next time the screen opens.
                qlApp.spUtils.putInt("account_type_qq", options.get(position).code);
                accountType = options.get(position).code;
                if(options.get(position).code == 7){
                    tvAccountType.setText("账户类型(客户号)");
                }else{
                    tvAccountType.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    private void showAuthCodeDialog(final SparseArray<AuthOption> options) {

        String[] list = new String[options.size()];
        int defaultIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == safeType) {
                defaultIndex = i;
            }
            AuthOption option = options.get(i);
            list[i] = option.label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        // Choosing captcha (code 0) draws a fresh code; other codes switch the field to masked
        // numeric input and clear it.
        dialog.showListWithSelection(list, defaultIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int position) {
                qlApp.spUtils.putInt("auth_code_qq", options.get(position).code);
                safeType = options.get(position).code;
                if (options.get(position).code == 0) {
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

                btnCheck.setText(value);
            }
        });
        dialog.show();
    }

    public void loginTrade(final String accountNo, final String tradePwd, final int type) {
        // The IP lookup and the send run inside CallbackUtil.execute rather than directly in the
        // message handler.
        CallbackUtil.execute(new CallbackUtil.Callback() {

            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                doTradeLogin(accountNo, tradePwd, type, ip);
            }
        });
    }

    private void doTradeLogin(String accountNo, String tradePwd, int type, String ipAddress) {
        DebugLog.logInfo(TAG, "IMEI:" + qlApp.IMEI);
        // Replies to the login request are routed to onMessage.
        qlApp.mTradeqqNet.setHandler(handler);
        TradeLoginBean item = new TradeLoginBean();
        item.type = type;
        item.att = 6;
        item.market = 0;
        item.account = accountNo;
        item.tradePwd = tradePwd;
        // The phone number saved by the SMS verification step.
        item.phone = qlApp.spUtils.getString2("phone");
        item.ip = ipAddress;
        item.mac = DeviceInfoUtil.getMacAddress2(this);
        item.imei = qlApp.IMEI;
        item.imsi = qlApp.IMSI;
        item.version = "V5.4.0.63(20210309)";
        item.code_yyb = qlApp.yybCode;
        item.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only safeType 4 sends the typed code as safePwd; every other type sends an empty string.
        if (safeType == 4) {
            item.safeType =safeType;
            String safePassword= etAuthCode.getText().toString().trim();
            item.safePwd=safePassword;
        } else {
            item.safeType =safeType;
            item.safePwd = "";
        }
        item.fileVersion = qlApp.fileVersion;
        qlApp.mTradeqqNet.sendLogin(item);
        // The whole request, trade password included, is saved as JSON through putEncryptedString
        // under "qqlogin_info".
        qlApp.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(item));
    }


}
