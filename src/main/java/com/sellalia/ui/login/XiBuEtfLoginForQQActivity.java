/*
 * Runs an options trading login screen: it collects an account, a password and an optional captcha
 * or command password, connects to a trading server chosen from a broker-filtered address list,
 * and sends the login request through CallbackUtil. Server replies arrive in onMessage, keyed by
 * msg.what and msg.arg1. A 100/arg1 0 reply sends the login, and arg1 1 marks success, which may
 * show account-hint and risk dialogs before completeLogin. completeLogin either forces a
 * command-password change or starts the heartbeat, stores the account and routes by fromPage. The
 * trade cfg fills accountTypeOptions and authTypeOptions, which set the account-type label and the
 * input mode. The fields accountName, tradePassword, authType, accountType and commandPassword
 * carry state from the click handler to the message handler and then to the request builders.
 */
package com.sellalia.ui.login;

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
import com.sellalia.login.LoginForGPActivity;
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
import com.sellalia.zhdc.ui.activity.ZhdcStructureZuHeActivity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XiBuEtfLoginForQQActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = XiBuEtfLoginForQQActivity.class.getSimpleName();
    /**
     * Created anew on each tap of layout_loginqq_on; its listener writes the chosen minute value
     * to both ProgressTimeQQ_progress and app.ProgressTimeQQ.
     */
    private LoginProgressPopup loginQqPopup;//登录提示
    /**
     * Code last produced by refreshAuthCode; checkAuthCodeInput compares the typed text to it
     * exactly, so case and every character must match.
     */
    private String currentAuthCode;
    /**
     * Read from the "from_which_page" extra, -1 when absent; startTradeSession and setCancelResult
     * branch on it, and the value 3 also stops the saved account from being prefilled.
     */
    private int fromPage = -1;
    public Gson gson = new Gson();

    private TextView titleText;
    private TextView backText;
    private EditText accountEdit;
    private EditText passwordEdit;
    private TextView accountTypeText;
    private Button loginButton;
    private LinearLayout loginQqLayout;
    private TextView progressMinuteText;
    private ImageView userIconView;
    private ImageView brokerIconView;
    private TextView brokerNameText;
    private EditText authCodeEdit;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    private Button checkButton;
    private TextView clearText;

    /**
     * Resolved on the login click: the typed text, or zjzhAccount when the box still shows the
     * masked form.
     */
    private String accountName;
    /**
     * Trimmed password from the login click; it is reused when the login is retried, when it is
     * stored in the basic info, and when the account is saved.
     */
    private String tradePassword;

    public PreferenceHelper appStorage;
    protected QlMobileApp mobileApp;
    private IniFile tradeCfg = null;
    /**
     * Taken from LoginAuthCode/authcode in the ini, default 0; only the value 1 shows the graphic
     * captcha row and makes checkAuthCodeInput enforce it.
     */
    private int authCodeMode = -1;
    /**
     * True while the server-selection dialog is open; showErrorDialog returns early in that case
     * so that no error prompt stacks on top of it.
     */
    private boolean addressDialogShowing;
    /**
     * Code of the chosen account-type option; 0x07 gives the customer-number label and any other
     * code gives the fund-account label.
     */
    private int accountType;
    /**
     * Code of the chosen security option; 0x00 means the captcha path, and 0x04 makes
     * sendLoginRequest send the typed code as safePwd.
     */
    private int authType;
    private DialogUtils alertDialog;
    /**
     * New command password from the change dialog, or the typed code on a retry; it is copied into
     * the basic info after success or after bj 25.
     */
    private String commandPassword;
    /**
     * Addresses handed to connectTradeServer on login; when a selected address is saved, the list
     * is cut down to that one entry.
     */
    private List<String> addressList;
    /**
     * One character taken from QQBIniURL; the same value is used for the question, answer and
     * paper requests and is then passed to RiskCheckActivity.
     */
    private String protocolIndex;
    /**
     * Unmasked account number; the edit box shows only the masked form from
     * StringUtils.maskMiddle.
     */
    private String zjzhAccount;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Keyed by position 0..n-1 in the account-type string of the trade cfg; loadAccountTypeConfig
     * rebuilds it.
     */
    private SparseArray<AuthOption> accountTypeOptions = new SparseArray<>();
    /**
     * Keyed by position in the security-type string of the trade cfg; the bt_check chooser lists
     * these options.
     */
    private SparseArray<AuthOption> authTypeOptions = new SparseArray<>();
    /**
     * Filled by the bj 36 reply and extended by bj 37, then passed as a Serializable to
     * RiskCheckActivity.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    /**
     * Registered on rl_account by initBrokers only when no broker is set or app.isGpLogin is
     * false; in any other state, tapping the row does nothing.
     */
    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };

    @Override
    protected void initParams() {
        // Reads the caller code and the captcha mode before initListener uses both of them.
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleText = findViewById(R.id.tv_title);
        backText = findViewById(R.id.tv_back);
        brokerNameText = findViewById(R.id.tv_qs);
        brokerIconView = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        passwordEdit = findViewById(R.id.et_pwd);
        accountTypeText = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        loginQqLayout = findViewById(R.id.layout_loginqq_on);
        progressMinuteText = findViewById(R.id.tv_loginqq_minute);
        userIconView = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearText = findViewById(R.id.tv_clear);
        appStorage = PreferenceHelper.getInstance(this);
        // COUNTQQ is the highest slot index used in the QQ_Account keys; removeSavedAccount scans
        // slots 0 through this value.
        app.COUNTQQ = app.spUtils.getIntValue("QQACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);

        // The watcher shows the clear button whenever the account box has text.
        accountEdit.addTextChangedListener(inputWatcher);
    }

    @Override
    protected void initListener() {
        // When a saved broker exists, applyBrokerInfo already reloads the trade cfg and calls
        // loadAccountTypeConfig; the next call parses the same cfg a second time.
        initBrokers();
        loadAccountTypeConfig();
        titleText.setText(R.string.ql_option_trade_login);
        // Prefill order: the caller's extra first, then the saved account_qq; fromPage 3 leaves
        // the box empty when there is no extra.
        String accountQq = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(accountQq)) {
            if (fromPage != 3) {
                accountQq = app.spUtils.getString("account_qq");
            } else {
                accountQq = "";
            }
        }
        zjzhAccount = accountQq;
        // Shows the masked form and keeps the real value in zjzhAccount; fallbackIfMasked restores
        // it on the login click.
        accountEdit.setText(StringUtils.maskMiddle(accountQq));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        // A saved minute value takes priority and is also copied into app.ProgressTimeQQ;
        // otherwise the app's current value is shown.
        String progress = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progress)) {
            progressMinuteText.setText(progress + "分钟");
            app.ProgressTimeQQ = progress;
        } else {
            progressMinuteText.setText(app.ProgressTimeQQ + "分钟");
        }
        if (authCodeMode == 0x01) { // 图形验证码
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // Keeps the first saved address that contains the saved selection, or the whole list when
        // there is no selection or no match.
        addressList = filterAddressList(app.spUtils.getStringList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
    }

    @Override
    protected void initOther() {
        backText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIconView.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearText.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // With SmsSwitch on and no saved phone, AuthCodeActivity opens with request code 1; if it
        // returns RESULT_CANCELED, onActivityResult finishes this screen.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent intent = new Intent(this, AuthCodeActivity.class);//验证码
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        setContentView(R.layout.ql_activity_login_qq);
        mobileApp = QlMobileApp.getInstance();
    }

    public void initBrokers() {
        // Broker handling runs only when login/qsdm in the ini is 0; a nonzero saved brokers_code
        // rebuilds app.mBrokersInfo from preferences and applies it.
        if (iniFile.getInt("login", "qsdm", -1) == 0) {
            if (app.spUtils.getIntValue("brokers_code") != 0) {
                app.mBrokersInfo = new BrokersInfo();
                app.mBrokersInfo.qsdm = app.spUtils.getIntValue("brokers_code");
                app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
                applyBrokerInfo(app.mBrokersInfo);
            } else {
                brokerNameText.setText("请选择券商");
            }
            findViewById(R.id.iv_accType).setOnClickListener(this);
            if (app.mBrokersInfo == null || !app.isGpLogin) {
                findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
            }
        }
    }

    /**
     * Only callers 2 and 9 get RESULT_CANCELED; any other caller gets no result set.
     */
    private void setCancelResult() {
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Sends the heartbeat on a new thread, saves the account, moves it to the newest slot, then
     * acts on fromPage. Callers 2 and 9 get RESULT_OK, 12 gets 986 and 15 gets 985. Callers 19 and
     * 10 reuse the incoming intent so its extras reach the next screen. Caller 20 goes to
     * LoginForGPActivity first when mobileApp.isGpLogin is false. Callers of this method finish
     * the activity afterwards.
     */
    private void startTradeSession() {
        // 发送心跳
        new Thread(new Runnable() {
            @Override
            public void run() {
                mobileApp.mTradeqqNet.startHeartbeat();
                DebugLog.logDebug(TAG, "run: 开始发送心跳");
            }
        }).start();
        // The plain account is saved here, so the next visit prefills it.
        app.spUtils.putString("account_qq", accountName);

        removeSavedAccount();
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 7) {
            startActivity(new Intent(this, QueryHistoryOrderActivity.class));
        } else if (fromPage == 5) {
            Intent intent = new Intent(this, LockUnlockActivity.class);
            startActivity(intent);
        } else if (fromPage == 8) {
            Intent intent = new Intent(this, ExerciseActivity.class);
            startActivity(intent);
        } else if (fromPage == 6) {
            Intent intent = new Intent(this, BankTransferActivity.class);
            startActivity(intent);
        } else if (fromPage == 9) {
            setResult(RESULT_OK);
        } else if (fromPage == 12) {
            setResult(986);
        } else if (fromPage == 13) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 0x00);
            startActivity(intent);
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
        } else if (fromPage == 20) {
            if (!mobileApp.isGpLogin) {
                Intent intent = new Intent(this, LoginForGPActivity.class);
                intent.putExtra("from_which_page", 20);
                startActivity(intent);
            } else {
                startActivity(new Intent(this, ZhdcStructureZuHeActivity.class));
            }
        }
    }

    /**
     * An empty RiskInfo skips the dialog and completes the login. Otherwise each button key is
     * handled according to ForceRiskBJ.
     */
    private void showRiskInfoDialog() {
        String info = mobileApp.qqAccountInfo.mBasicInfo.RiskInfo;
        if (TextUtils.isEmpty(info)) {
            completeLogin();
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("dialog_content", info);
        bundle.putString("dialog_button", mobileApp.qqAccountInfo.mBasicInfo.MutualInfo);
        SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
        String forceBj = mobileApp.qqAccountInfo.mBasicInfo.ForceRiskBJ;
        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                // With ForceRiskBJ empty or "0", key "0" keeps the user on this screen and every
                // other key completes the login; the "1" and "2" blocks then do not match.
                dialog.dismiss();
                if (TextUtils.isEmpty(forceBj) || "0".equals(forceBj)) {
                    if ("0".equals(button.key)) {
                        return;
                    }
                    completeLogin();
                }
                // With ForceRiskBJ "1", keys 1 and 2 complete the login. Keys 3 and 4 open the URL
                // or start the questionnaire and keep the user here.
                if ("1".equals(forceBj)) {
                    if ("0".equals(button.key)) {
                        return;
                    } else if ("1".equals(button.key) || "2".equals(button.key)) {
                        completeLogin();
                    } else if ("3".equals(button.key) || "4".equals(button.key)) {
                        String qqbIniUrl=mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                        if(!TextUtils.isEmpty(qqbIniUrl)){
                            // Any value that starts with "http", including "https", opens in a
                            // viewer. Any other value is split on commas, and the first character
                            // of the second field becomes protocolIndex: "a,7b" gives "7".
                            if(qqbIniUrl.toLowerCase().startsWith("http")
                                    ||qqbIniUrl.toLowerCase().startsWith("https")){
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri data = Uri.parse(qqbIniUrl);
                                intent.setData(data);
                                XiBuEtfLoginForQQActivity.this.startActivity(intent);
                            }else {
                                protocolIndex = qqbIniUrl.split(",")[1].substring(0, 1);
                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                // This starts the chain of three replies: bj 36 loads the
                                // questions, bj 37 loads the answers and bj 39 opens the paper.
                                requestRiskQuestions(protocolIndex);

                            }
                        }
                        return;
                    }
                }
                // With ForceRiskBJ "2", the chosen key is sent as a mutual value only when
                // MutualBJ is "1". Key 0 then stays, keys 1 and 2 complete the login, and keys 3
                // and 4 behave as in the "1" case.
                String mutualBj = mobileApp.qqAccountInfo.mBasicInfo.MutualBJ;
                if ("2".equals(forceBj)) {
                    if ("0".equals(button.key)) {
                        if ("1".equals(mutualBj)) {
                            sendMutualValueRequest(button.key);
                        }
                    } else if ("1".equals(button.key) || "2".equals(button.key)) {
                        if ("1".equals(mutualBj)) {
                            sendMutualValueRequest(button.key);
                            completeLogin();
                        } else {
                            completeLogin();
                        }
                    } else if ("3".equals(button.key) || "4".equals(button.key)) {
                        String qqbIniUrlB=mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                        if(!TextUtils.isEmpty(qqbIniUrlB)){
                            if(qqbIniUrlB.toLowerCase().startsWith("http")
                                    ||qqbIniUrlB.toLowerCase().startsWith("https")){
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri data = Uri.parse(qqbIniUrlB);
                                intent.setData(data);
                                XiBuEtfLoginForQQActivity.this.startActivity(intent);
                            }else{
                                protocolIndex = qqbIniUrlB.split(",")[1].substring(0, 1);
                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                requestRiskQuestions(protocolIndex);
                            }
                        }
                    }
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "riskInfo");


    }

    /**
     * Enforces the captcha only when authType is 0x00 and authCodeMode is 1. An empty entry shows
     * a toast; a wrong entry shows a toast and draws a new code, so the same guess cannot be tried
     * again.
     */
    private boolean checkAuthCodeInput() {
        if (authType != 0x00) {
            return true;
        }
        String code = authCodeEdit.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        }
        if (code.length() < 1) {
            showToast("请输入验证码!");
            return false;
        }
        if (!currentAuthCode.equals(code)) {
            showToast("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    /**
     * Makes a new 4-character code and its image. Debug builds prefill it when the captcha path is
     * active, and other builds clear the box.
     */
    private void refreshAuthCode() {
        currentAuthCode = captchaGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptchaImage(currentAuthCode));
        captchaGenerator.createCaptchaImage(currentAuthCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0x00) {
                authCodeEdit.setText(currentAuthCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }
    /**
     * loginType "1" opens the command-password change instead of entering; that success comes back
     * as bj 25, which finishes the same steps.
     */
    private void completeLogin() {
        if("1".equals(mobileApp.qqAccountInfo.mBasicInfo.loginType)){
            showChangePasswordDialog();
        }  else {
            mobileApp.isTradeLogin = true;
            startTradeSession();
            saveLoginTime();
            finish();
        }
    }


    /**
     * Lazily takes the trade cfg, then splits the login account-type and security-type strings on
     * '|' and each entry on ','. For account types, field 1 gives the label and field 2 the code;
     * for security types, field 1 gives the label and field 3 the code.
     */
    private void loadAccountTypeConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String type = tradeCfg.getValue("login", "账号类型", "");
        String safeType = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        DebugLog.logInfo(TAG, "账号类型:" + type);
        DebugLog.logInfo(TAG, "安全方式:" + safeType);
        String[] accountTypes = type.split("\\|");
        authTypeOptions.clear();
        accountTypeOptions.clear();
        if (accountTypes.length > 0) {
            for (int i = 0; i < accountTypes.length; i++) {
                AuthOption authOption = new AuthOption();
                authOption.label = StringUtils.extractToken(accountTypes[i], 1, ',');
                authOption.code = StringUtils.parseIntAtIndex(accountTypes[i], 2, ',');
                StringUtils.parseIntAtIndex(accountTypes[i], 3, ',');
                accountTypeOptions.put(i, authOption);
            }
        }

        // A saved account_type_qq wins; -1 means no saved value, so the first option's code is
        // used.
        int accountTypeCode = app.spUtils.getInt("account_type_qq", -1);
        if ( accountTypeCode == -1) {
            accountTypeCode = accountTypeOptions.get(0).code;
        }
        if ( accountTypeCode == 0x07) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = accountTypeCode;
        String[] authTypes = safeType.split("\\|");
        if (accountTypes.length > 0) {
            for (int i = 0; i < authTypes.length; i++) {
                AuthOption authOption = new AuthOption();
                authOption.label = (StringUtils.extractToken(authTypes[i], 1, ','));
                authOption.code = (StringUtils.parseIntAtIndex(authTypes[i], 3, ','));
                StringUtils.parseIntAtIndex(authTypes[i], 2, ',');
                authTypeOptions.put(i, authOption);
            }
        }
        // The auth options must be filled before this call, because updateAuthTypeView reads them
        // to pick the input mode.
        updateAuthTypeView();
    }

    TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearText.setVisibility(View.VISIBLE);
            } else {
                clearText.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Scans slots 0..COUNTQQ and removes the first one saved under the same account name.
     * saveNewAccount then writes the account to slot COUNTQQ+1 and the new count is saved.
     * Example: COUNTQQ 2 with a match in slot 1 removes QQ_Account1, writes QQ_Account3 and stores
     * 3.
     */
    private void removeSavedAccount() {
        QlMobileApp app = this.app;
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, appStorage, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, appStorage, "QQ_Account" + i).accName, accountName)) {
                    AccountStore.removeAccount(appStorage, "QQ_Account" + i);
                    break;
                }
            }
        }
        saveNewAccount();

        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Starts from the saved auth_code_qq or, failing that, the first option. A single option
     * forces its own code. Code 0x00 shows the captcha image with numeric input; any other code
     * hides the image and uses masked numeric input. authType is set at the end.
     */
    private void updateAuthTypeView() {
        if (authTypeOptions.size() > 0) {
            int code = app.spUtils.getInt("auth_code_qq", -1);
            if ( code == -1) {
                code = authTypeOptions.get(0).code;
            }
            if ( authTypeOptions.size() == 1) {
                code = authTypeOptions.get(0).code;
                if (authTypeOptions.get(0).code == 0x00) {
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
                    checkButton.setText(authTypeOptions.get(0).label);
                }
            } else {
                // With several options, the button shows the label of the option whose code
                // matches; when none matches, the button text stays unchanged.
                for (int i = 0; i < authTypeOptions.size(); i++) {
                    if (authTypeOptions.get(i).code ==  code) {
                        checkButton.setText(authTypeOptions.get(i).label);
                        break;
                    }
                }
                if ( code == 0x00) {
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
            authType = code;
        }
    }

    /**
     * Saves the current local time in the "yyyy-MM-dd HH:mm:ss" form under login_time_qq.
     */
    private void saveLoginTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String str = formatter.format(curDate);
        DebugLog.logError("当前时间：" + str);
        app.spUtils.putString("login_time_qq", str + "");
    }

    /**
     * Raises COUNTQQ first, so the account lands in a fresh slot together with one Shares entry
     * for each shareholder account in gdzhList.
     */
    private void saveNewAccount() {
        app.COUNTQQ = app.COUNTQQ + 0x01;
        Account account = new Account();
        String accName = accountName;
        String accPwd = tradePassword;
        account.accName = accName;
        account.accPwd = accPwd;
        for(AccountInfo.StockHolderInfo holderInfo:app.qqAccountInfo.gdzhList){
            String sgdzh = holderInfo.gdzh;
            Shares shr = new Shares();
            shr.shaName = sgdzh;
            account.lst.add(shr);
        }
        AccountStore.saveAccount(account, gson, appStorage, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * Field 2 of each '|'-separated address is used as its label, and the current address is
     * marked and preselected. Picking an item reconnects with a one-element list holding only that
     * address.
     */
    private void showAddressSelectDialog() {
        final List<String> addresses = app.spUtils.getStringList("addr_trade_qq");
        String addr = app.mConnectAddress.qqAddress;
        if (addresses != null && addresses.size() >= 0x01) {
            List<String> labels = new ArrayList<>();
            int selection = 0x00;
            int index = 0x00;
            for (String address : addresses) {
                String text = StringUtils.extractToken(address, 0x02, '|');
                if (TextUtils.equals(address, addr )) {
                       text += " (当前连接服务器)";
                        selection = index;
                }
                labels.add(text);
                index++;
            }

            addressDialogShowing = true;
            SingleChoiceDialog selectAddress = new SingleChoiceDialog(this);
            selectAddress.setDialogTitle("选择交易服务器");
            selectAddress.setData(labels, selection, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String value, int position) {
                    List<String> addrs = new ArrayList<>();
                    addrs.add(addresses.get(position));
                    DebugLog.logInfo("address==选择==>" + addrs.get(0x00));
                    connectTradeServer(addrs);
                    addressDialogShowing = false;
                }
            });
            // Dismissing the dialog without a pick also clears the flag, so later connection
            // errors can show their dialog again.
            selectAddress.setOnDismissListener(d -> addressDialogShowing = false);
            selectAddress.show();
        }
    }

    /**
     * 修改口令
     */
    private void showChangePasswordDialog() {
        // The dialog's confirm callback only runs modfiyPwd; the dialog itself is not dismissed
        // here.
        View layoutView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog modifyPwdDialog = new MultiFunctionDialog(this);
        modifyPwdDialog.setDialogTitle("修改口令");
        modifyPwdDialog.showCustomView(layoutView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String content, int index) {
                modfiyPwd(layoutView);
            }
        });
        modifyPwdDialog.show();
    }

    /**
     * 修改密码
     */
    public void modfiyPwd(View layoutView) {
        // Checks the old password, the new one, the confirmation and their match, in that order,
        // and stops at the first failure. commandPassword is set before the request so that the bj
        // 25 reply can store it. Type 0x04 is the same value authType uses for the
        // command-password path.
        final EditText editpwd_etpwd = layoutView.findViewById(R.id.et_pwd);
        final EditText editpwd_etnewPwd = layoutView.findViewById(R.id.et_newPwd);
        final EditText editpwd_etconfirmPwd = layoutView.findViewById(R.id.et_confirmPwd);

        String oldPwd = editpwd_etpwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwd = editpwd_etnewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        String confirmPwd = editpwd_etconfirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPassword = newPwd;
        sendModifyPwdRequest(oldPwd, newPwd, 0x04);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 0x241) {
            zjzhAccount = data.getStringExtra("account_qq_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_login_trade) {
            final String account = accountEdit.getText().toString().trim();
            tradePassword = passwordEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(account)) {
                showToastMessage("输入账户不能为空！");
                return;
            }
            accountName = StringUtils.fallbackIfMasked(account, zjzhAccount);

            if (TextUtils.isEmpty(tradePassword)) {
                showToastMessage("输入密码不能为空！");
                return;
            }
            if (!checkAuthCodeInput()) {
                return;
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.READ_PHONE_STATE}, 122);
                return;
            }

            DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
            app.IMEI = DeviceInfoUtil.getImei(activity);
            app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
            app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
            app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
            connectTradeServer(addressList);
        } else if (id == R.id.layout_loginqq_on) {
            loginQqPopup = new LoginProgressPopup(this, 0x00);
            loginQqPopup.setAnimationStyle(R.style.PopupAnimation);
            if (loginQqPopup.isShowing()) {
                loginQqPopup.dismiss();
            } else {
                // Shows the popup above the bottom centre of loginQqLayout, raised by 0xA pixels.
                loginQqPopup.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0x00, 0xA); // 设置layout在PopupWindow中显示的位置
                loginQqPopup.isShowing();
                loginQqPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String progressValue) {
                        progressMinuteText.setText(progressValue + "分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", progressValue);
                        app.ProgressTimeQQ = progressValue;
                    }
                });
            }
        } else if (id == R.id.tv_back) {
            setCancelResult();
            finish();
        } else if (id == R.id.iv_user) {
            Intent in = new Intent(this, AccountManageActivity.class);//跳转过去
            in.putExtra("from_which_page_account", 13);
            startActivityForResult(in, 0);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            DebugLog.logInfo(TAG, "点击选择账号类型"+accountTypeOptions.size());
            // The chooser appears only when there is more than one option, since a single option
            // cannot change.
            if (accountTypeOptions.size() <= 0x01) {
                return;
            }
            showAccountTypeDialog(accountTypeOptions);
        } else if (id == R.id.bt_check) {
            if ( authTypeOptions.size() <= 0x01) {
                return;
            }
            showAuthTypeDialog(authTypeOptions);
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER =DeviceInfoUtil.getLine1Number(activity);
                    connectTradeServer(addressList);
                } else {//没有获取就写固定的值
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTradeServer(addressList);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokers = event.getBrokers();
        if (brokers == null) {
            return;
        }

        applyBrokerInfo(brokers);
        app.spUtils.putInt("brokers_code", brokers.qsdm);
        app.spUtils.putString("brokers_name", brokers.qsName);
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 106: {
                dismissLoading();
                app.isTradeLogin = false;
                // arg1 1 shows the connection-failure dialog with its address picker; any other
                // value shows the server's text, if any, as a toast.
                if (msg.arg1 != 0x01) {
                    Object rspmsg = msg.obj;
                    if (rspmsg instanceof String) {
                        showToastMessage((String) rspmsg);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
            }
            break;
            case 102: {
                if (msg.obj instanceof String && !isSubHandError) {
                    String str = (String) msg.obj;
                    // For broker 34, a machine-binding message triggers one retry with authType 1;
                    // because the guard checks authType != 1, a second identical message does not
                    // loop.
                    if (iniFile.getInt("login", "qsdm", 0) == 34 && str.contains("您的账户已做过机器绑定") && authType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        authType = 0x01;
                        requestLogin(accountName, tradePassword, accountType);
                        return;
                    }
                    dismissLoading();
                    if (str.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // A toast is suppressed while the error dialog is open, so the two are not
                    // shown together.
                    if (alertDialog == null || !alertDialog.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
            }
            break;
            case 100: {
                int bj = msg.arg1;
                // arg1 0 arrives after the connection opens, and the inputs are read again at this
                // point so that the request uses the values on screen when it goes out.
                if (bj == 0) {
                    tradePassword = passwordEdit.getText().toString().trim();
                    commandPassword = authCodeEdit.getText().toString().trim();
                    requestLogin(accountName, tradePassword, accountType);
                } else if (bj == 1) {
                    //登录成功
                    dismissLoading();
                    // Saves the credentials in the shared basic info; the mutual-value, risk and
                    // password requests read ZJZH and PassWord from it.
                    AccountInfo.BasicInfo mBasicInfo = app.qqAccountInfo.mBasicInfo;
                    mBasicInfo.safeType = authType;
                    mBasicInfo.accountType = accountType;
                    mBasicInfo.PassWord = tradePassword;
                    mBasicInfo.CommandPassWord = commandPassword;
                    // With qqSdxEnable, a non-empty AccountHint is shown first and its button
                    // leads on to showRiskInfoDialog; otherwise the login completes directly.
                    if (mobileApp.qqSdxEnable) {
                        String hint = mobileApp.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(hint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", hint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    dialog.dismiss();
                                    showRiskInfoDialog();
                                }
                            });
                            dialog.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            showRiskInfoDialog();
                        }
                    } else {
                        completeLogin();
                    }
                } else if (bj == 25) {
                    // Reply to the change from modfiyPwd: stores the new command password and
                    // enters in the same way as completeLogin.
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    app.isTradeLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    finish();
                } else if (bj == 36) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    // For each record i, reads the question number from field 682 and the text
                    // from field 685, and numbers the titles from 1, so record index 2 gets "3、"
                    // plus its text.
                    RecordSet recordSet = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    int count = recordSet.getCount();
                    for (int i = 0; i < count; i++) {
                        recordSet.getNumber(i);
                        int questNo = recordSet.getLength(682);
                        String questText = recordSet.getText(685);

                        RiskCheckData riskCheckData = new RiskCheckData();
                        riskCheckData.questNo = questNo;
                        riskCheckData.orderNum = (i + 1);
                        riskCheckData.title = riskCheckData.orderNum + "、" + questText;
                        riskQuestions.add(riskCheckData);
                    }

                    requestRiskAnswers(protocolIndex);
                } else if (bj == 37) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    // Adds each answer from field 687 to the question with the same number in
                    // field 682; an answer with no matching question is dropped.
                    RecordSet recordSet = (RecordSet) msg.obj;
                    int selectCount = recordSet.getCount();
                    for (int i = 0; i < selectCount; i++) {
                        recordSet.getNumber(i);
                        String answerValue = recordSet.getText(687);
                        int questNo = recordSet.getLength(682);

                        RiskCheckData riskCheckData = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                        if (riskCheckData != null) {
                            riskCheckData.chooseItem.add(answerValue);
                        }
                    }
                    requestRiskPaper(protocolIndex);
                } else if (bj == 39) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    // Opens RiskCheckActivity with the paper title from field 693, protocolIndex,
                    // from_where 1 and the question list.
                    RecordSet recordSet = (RecordSet) msg.obj;
                    String paperTitle = recordSet.getText(693);
                    try {
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            break;

            case 204:
                // A dialog when the network is up, so the user can pick another server; otherwise
                // a toast asking them to check the network.
                dismissLoading();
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
     * Counts every match by searching again from one past the previous hit; -2 is a start marker
     * that makes the first search begin at 0. Example: "a|b|c" with "|" finds index 1 and then 3,
     * and returns 2.
     */
    private int countOccurrences(String source, String flag) {
        int i = -2, k = 0;
        while (i != -1) {
            if (i == -2) {
                i = -1;
            }
            i++;
            i = source.indexOf(flag, i);
            if (i != -1) {
                k++;
            }
        }
        return k;
    }

    /**
     * Each request points the trade net's handler back to this activity first, so the reply
     * reaches onMessage.
     */
    private void sendMutualValueRequest(String optionIndex) {
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        AccountInfo.BasicInfo mBasicInfo = mobileApp.qqAccountInfo.mBasicInfo;
        info.zjzh = mBasicInfo.ZJZH;
        info.tradePwd = mBasicInfo.PassWord;
        info.mutualValue = optionIndex;
        mobileApp.mTradeqqNet.sendMutualValue(info);
    }

    /**
     * Step one of the questionnaire chain; its bj 36 reply fills riskQuestions and calls
     * requestRiskAnswers.
     */
    private void requestRiskQuestions(String protocolIndex) {
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        AccountInfo.BasicInfo mBasicInfo = mobileApp.qqAccountInfo.mBasicInfo;
        info.zjzh = mBasicInfo.ZJZH;
        info.tradePwd = mBasicInfo.PassWord;
        info.ProtocalIndex = protocolIndex;
        mobileApp.mTradeqqNet.requestSdx36(info);
    }

    /**
     * Step two; its bj 37 reply adds the answers and calls requestRiskPaper.
     */
    private void requestRiskAnswers(String protocolIndex) {
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        AccountInfo.BasicInfo mBasicInfo = mobileApp.qqAccountInfo.mBasicInfo;
        info.zjzh = mBasicInfo.ZJZH;
        info.tradePwd = mBasicInfo.PassWord;
        info.ProtocalIndex = protocolIndex;
        mobileApp.mTradeqqNet.requestSdx37(info);
    }

    /**
     * Step three; its bj 39 reply opens RiskCheckActivity.
     */
    private void requestRiskPaper(String protocolIndex) {
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        AccountInfo.BasicInfo mBasicInfo = mobileApp.qqAccountInfo.mBasicInfo;
        info.zjzh = mBasicInfo.ZJZH;
        info.tradePwd = mBasicInfo.PassWord;
        info.ProtocalIndex = protocolIndex;
        mobileApp.mTradeqqNet.requestRiskPaper(info);
    }

    /**
     * Replaces any open alert with a new one. OK opens the server picker, and Cancel only closes
     * the alert; errors raised while building the dialog are logged and not shown.
     */
    private void showErrorDialog(String msg) {
        if (addressDialogShowing) {
            // 交易地址选择对话框显示中，避免重复显示错误提示
            return;
        }
        try {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.cancel();
                alertDialog.dismiss();
                alertDialog = null;
            }
            alertDialog = new DialogUtils(this, "提示", msg, null, true);
            alertDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressSelectDialog();
                    alertDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * initQqTradeNet builds the trade net from the given addresses. A null net means there is no
     * usable address, and the loading indicator is closed. An existing connection restarts the
     * option session with a fixed string; otherwise connect() runs. Replies arrive at the handler
     * set here.
     */
    private void connectTradeServer(List<String> addresses) {
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addresses);
        if (app.mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }

        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.startOptionConnect("20090514.01");
        }
    }

    /**
     * Sends the old and new passwords with the account and trade password from the basic info; the
     * reply arrives as bj 25 or as an error message.
     */
    private void sendModifyPwdRequest(String oldPwd, String newPwd, int pwdTyepe) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        AccountInfo.BasicInfo mBasicInfo = app.qqAccountInfo.mBasicInfo;
        bean.zjzh = mBasicInfo.ZJZH;
        bean.tradePwd = mBasicInfo.PassWord;
        bean.pwd = oldPwd;  // pwd-原密码
        bean.newPwd = newPwd;   //newPwd-新密码
        bean.pwdType = pwdTyepe;    //pwdType-密码类型
        app.mTradeqqNet.modifyPassword(bean);
    }

    /**
     * Preselects the option whose code equals authType and saves the pick. Code 0x00 switches to
     * the captcha and draws a new code; any other code switches to masked numeric entry.
     */
    private void showAuthTypeDialog(final SparseArray<AuthOption> authOptions) {
        String[] items = new String[authOptions.size()];
        int selection = 0;
        for (int i = 0; i < authOptions.size(); i++) {
            if( authOptions.get(i).code == authType) {
                selection = i;
            }
            items[i] = authOptions.get(i).label;
        }
        MultiFunctionDialog selectAuthType = new MultiFunctionDialog(this);
        selectAuthType.showListWithSelection(items, selection, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String content, int index) {
                app.spUtils.putInt("auth_code_qq", authOptions.get(index).code);
                authType = authOptions.get(index).code;
                if (authOptions.get(index).code == 0x00) {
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
                checkButton.setText(content);
            }
        });
        selectAuthType.show();
    }

    /**
     * Preselects the option matching accountType, then saves the pick as account_type_qq and
     * updates the label; 0x07 gives the customer-number text.
     */
    private void showAccountTypeDialog(final SparseArray<AuthOption> authOptions) {
        String[] items = new String[authOptions.size()];
        int selection = 0;
        for (int i = 0; i < authOptions.size(); i++) {
            if (authOptions.get(i).code == accountType) {
                selection = i;
            }
            items[i] = authOptions.get(i).label;
        }
        MultiFunctionDialog selectAccountType = new MultiFunctionDialog(this);
        selectAccountType.showListWithSelection(items, selection, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String content, int index) {
                app.spUtils.putInt("account_type_qq", authOptions.get(index).code);
                accountType = authOptions.get(index).code;
                if ( authOptions.get(index).code == 0x07) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        selectAccountType.show();
    }

    /**
     * One entry parsed from the trade cfg: code is the value sent in the login, and label is the
     * text shown in the choosers.
     */
    private class AuthOption {
        public int code;
        public String label = "";
    }

    /**
     * Passes the IP lookup and the send to CallbackUtil.execute in a callback, instead of running
     * them inline.
     */
    public void requestLogin(final String account, final String pwd, final int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {

            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                sendLoginRequest(account, pwd, type, ip);
            }
        });
    }

    /**
     * Fills a TradeLoginBean from the arguments and the device identifiers saved in app. safePwd
     * carries the typed code only when authType is 0x04, and is empty otherwise. phoneOs is
     * "MODEL,RELEASE". After sending, the bean is saved as JSON under qqlogin_info.
     */
    private void sendLoginRequest(String account, String pwd, int type, String ip) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = type;
        bean.att = 0x06;
        bean.market = 0x00;
        bean.account = account;
        bean.tradePwd = pwd;
        bean.phone = app.spUtils.getString("phone");
        bean.ip = ip;
        bean.mac = DeviceInfoUtil.getMacAddress2(this);
        bean.imei = app.IMEI;
        bean.imsi = app.IMSI;
        bean.iccid = app.ICCID;
        bean.lineNumber = app.LINENUMBER;
        bean.version = "V5.4.0.63(20210309)";
        bean.code_yyb = app.yybCode;
        bean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (authType == 0x04) { // 认证口令
            bean.safeType = (authType);
            bean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            bean.safeType = (authType);
            bean.safePwd = ("");
        }
        bean.fileVersion = app.fileVersion;
        app.mTradeqqNet.login(bean);

        Gson gson = new Gson();
        String loginJson = gson.toJson(bean);  //保存登录信息
        app.spUtils.putString("qqlogin_info", loginJson);

    }

    /**
     * Sets the broker's name and icon, gathers its trading addresses, saves them and reloads the
     * trade cfg with its options. The icon resource is "appicon_" plus the broker code, so code 12
     * looks for appicon_12; a missing resource falls back to login_icon.
     */
    private void applyBrokerInfo(BrokersInfo brokers) {
        brokerNameText.setText(brokers.qsName);
        app.mBrokersInfo = brokers;
        String imgName = "appicon_" + brokers.qsdm;
        int imgId = getResources().getIdentifier(imgName, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        brokerIconView.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        // A HashSet drops addresses that appear in both sources, but it does not keep their order,
        // so the saved list order may differ from either source.
        final HashSet<String> addrs = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            String flag = "|";
            int count = countOccurrences(serverAddrList, flag);
            for (int i = 0x00; i < count; i++) {
                String name = "addr" + (i + 0x01);
                String address = StringUtils.extractField(serverAddrList, name, '=', ',');
                if (!TextUtils.isEmpty(address)) {
                    // Keeps only entries that contain the broker's name and do not contain the
                    // stock marker; an empty addrN field ends the scan early.
                    if (address.contains(brokers.qsName) && !address.contains("股票")) {
                        DebugLog.logInfo(TAG, "serveraddr:" + address);
                        addrs.add(address);
                    }
                } else {
                    break;
                }
            }
        }
        // The bundled brokers.cfg is read as a second source of addresses, using the same name
        // rules.
        IniFile brokerCfg = new IniFile();
        brokerCfg.parse(brokerCfg.readAsset(appContext, "brokers.cfg"));
        String addrList = brokerCfg.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        String flag = "|";
        int count = countOccurrences(addrList, flag);
        for (int i = 0x00; i < count; i++) {
            String name = "addr" + (i + 0x01);
            String address = StringUtils.extractField(addrList, name, '=', ',');
            if (!TextUtils.isEmpty(address)) {
                if (address.contains(brokers.qsName) && !address.contains("股票")) {
                    DebugLog.logInfo(TAG, "localaddr:" + address);
                    addrs.add(address);
                }
            } else {
                break;
            }
        }
        List<String> finalAddrs = new ArrayList<>();
        finalAddrs.addAll(addrs);
        for (String address : finalAddrs) {
            DebugLog.logInfo(TAG, "Final addr--->" + address);
        }
        app.spUtils.putStringList(finalAddrs, "addr_trade_qq");
        this.addressList = filterAddressList(finalAddrs, app.spUtils.getString("select_addr_trade_qq"));
        // Reloads the trade cfg after the broker change, so the account and security options are
        // parsed from the new config.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadAccountTypeConfig();
    }

    /**
     * 取第一个包含指定片段的地址，没有匹配时返回原始列表
     *
     * @param addressList 原始地址列表
     * @param until 匹配的地址片段
     * @return 过滤后地址列表
     */
    private List<String> filterAddressList(List<String> addressList, String until) {
        // A matching address is returned in a new single-element list; when there is no match, the
        // caller's own list object is returned.
        List<String> filteredAddresses = new ArrayList<>();
        if (!TextUtils.isEmpty(until)) {
            for (String address : addressList) {
                if (address.contains(until)) {
                    filteredAddresses.add(address);
                    break;
                }
            }
        }
        if (filteredAddresses.size() == 0) {
            return addressList;
        }

        return filteredAddresses;
    }

    /**
     * Widget lookups and setup happen in initParams and initListener, so this hook has no work to
     * do.
     */
    @Override
    protected void initView() {
    }
}
