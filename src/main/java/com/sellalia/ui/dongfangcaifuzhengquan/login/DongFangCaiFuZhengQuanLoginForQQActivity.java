/*
 * Runs the login screen for the trading account whose settings live under the "_qq" keys. It
 * collects an account, a password and an optional captcha or token, connects the shared
 * trade-network object to a list of server addresses, and sends a login request built from device
 * and configuration data. Every network reply arrives in onMessage: the arg1 values of message 100
 * drive the connect-then-login step, the post-login account hint and risk notices, the
 * command-password change, and a three-step questionnaire fetch that ends in RiskCheckActivity.
 * Login-form choices come from tradeCfg into two SparseArrays of AuthOption, whose selected codes
 * sendLoginRequest sends. initParams' findViewById calls need the layout set in initData, and
 * initListener uses those views, so those hooks must run in that order.
 */
package com.sellalia.ui.dongfangcaifuzhengquan.login;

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
import android.view.KeyEvent;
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

/**
 * Serves as the click listener for the views wired in initOther and initBrokers. Every request
 * method first points the network object at handler, so replies come back through onMessage on
 * this screen.
 */
public class DongFangCaiFuZhengQuanLoginForQQActivity extends BaseActivity implements View.OnClickListener {

    private static final String logTag = DongFangCaiFuZhengQuanLoginForQQActivity.class
            .getSimpleName();
    /**
     * 从哪个页面跳转过来
     */
    private int fromPage = -1;

    /**
     * Shows the chosen session length with a "分钟" suffix. It is filled from the saved preference
     * in initListener and updated by the minute popup's callback.
     */
    private TextView minuteText;
    private TextView titleText;
    private TextView backText;
    /**
     * Shows the mipmap resource "appicon_<qsdm>" found in showBroker, or R.mipmap.login_icon when
     * getIdentifier returns 0.
     */
    private ImageView brokerIcon;
    private TextView brokerNameText;
    /**
     * Shows the account through StringUtils.maskMiddle. The unmasked number is kept in
     * zjzhAccount, and onClick resolves the typed text against it.
     */
    private EditText accountEdit;
    private EditText pwdEdit;
    /**
     * Holds either the locally generated captcha (authCodeType 0) or a token or command password.
     * sendLoginRequest sends its text as safePwd only when authCodeType is 4.
     */
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    /**
     * Made visible in initListener only when authMode is 1. Otherwise it is GONE.
     */
    private RelativeLayout authCodeLayout;
    /**
     * Labelled with the current safety-method option. A click opens the chooser only when more
     * than one option is configured.
     */
    private Button authCodeButton;
    /**
     * Shows the customer-number label for account type code 7 and the fund-account label for any
     * other code.
     */
    private TextView accountTypeText;
    private Button loginButton;
    /**
     * A tap opens the minute popup, and this view also anchors the popup at the bottom centre.
     */
    private LinearLayout loginLayout;
    private ImageView userIcon;
    /**
     * 验证码
     */
    private String authCodeValue;
    /**
     * 验证码产生类
     */
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * typeCode of the selected account option. It is persisted under "account_type_qq" and sent as
     * bean.type.
     */
    private int accountType;
    /**
     * Code 0 means a local captcha that validateAuthCode checks. Code 4 sends the auth edit text
     * as safePwd. onMessage switches it to 1 for the machine-binding retry.
     */
    private int authCodeType;
    /**
     * Read from the ini section LoginAuthCode, key authcode, defaulting to 0. Only the value 1
     * shows the captcha layout and enforces the captcha check.
     */
    private int authMode = -1;
    /**
     * Keyed by position 0..n-1 in configuration order, so get(i) works like a list index in the
     * chooser loops. Each entry is a label and a typeCode.
     */
    private SparseArray<AuthOption> accountTypes = new SparseArray<>();
    /**
     * Filled the same way as accountTypes, from the "安全方式" configuration entries.
     */
    private SparseArray<AuthOption> authCodeTypes = new SparseArray<>();
    private TextView clearText;
    /**
     * Shared with AccountStore for converting the saved account records to and from JSON.
     */
    public Gson gson = new Gson();
    /**
     * Set in initParams. It backs the numbered QQ_Account<n> records read and written by
     * removeAccountRecord and saveAccountRecord.
     */
    public PreferenceHelper dataStore;
    /**
     * Taken lazily from app in loadAccountConfig, and replaced in showBroker after
     * app.resetConfigurationFile so that a broker change reloads the form options.
     */
    private IniFile tradeCfg = null;
    /**
     * The unmasked account resolved on the login click. It matches and names the saved record and
     * is stored as "account_qq" after a successful login.
     */
    private String accountName;

    /**
     * Server list handed to loginWithAddresses, narrowed by filterAddresses to the saved selected
     * server when that server is found. initListener sets it after initBrokers, so its value
     * overrides the one showBroker set.
     */
    private List<String> addressList;

    /**
     * At most one error dialog is kept. showErrorDialog dismisses and replaces any dialog that is
     * still showing.
     */
    private DialogUtils errorDialog;
    /**
     * True while the server picker is open. While it is true, showErrorDialog does nothing, so a
     * late failure message cannot cover the picker. It is reset on a choice, on dismiss and at the
     * start of each login.
     */
    private boolean addressDialogShowing;

    /**
     * Assigned QlMobileApp.getInstance() in initData. The risk, questionnaire and heartbeat steps
     * go through this field, while the other steps use app.
     */
    protected QlMobileApp mobileApp;
    /**
     * zjzhAccount is the real number behind the masked text. tradePwd is the trimmed password
     * captured at click time and again at message 100, arg1 0. protocolIndex is the character
     * taken from QQBIniURL and reused by all three questionnaire requests.
     */
    private String zjzhAccount, tradePwd, protocolIndex;
    /**
     * Cleared and refilled at arg1 36. Answers are appended to it at arg1 37, and it is passed as
     * a Serializable to RiskCheckActivity at arg1 39.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    /**
     * Holds the auth edit text read at message 100, arg1 0, or the new password from modfiyPwd. It
     * is copied into CommandPassWord when arg1 1 or arg1 25 arrives.
     */
    private String commandPwd;
    /**
     * 选择分钟数的弹窗
     */
    private LoginProgressPopup minutePopup;

    /**
     * When the configuration flag is set, FLAG_SECURE is added so the window, which shows password
     * fields, cannot be captured in screenshots or shown in the recent-apps preview.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Only callers with fromPage 2 or 9 get an explicit RESULT_CANCELED. Other callers receive
     * whatever result was already set.
     */
    private void setCancelResult() {
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Saves the account encrypted as "account_qq", rewrites the saved account list, starts the
     * heartbeat, and then routes by fromPage. For example, 13 opens TradeActivity with trade_index
     * 0, 12 and 15 return the result codes 986 and 985, and 19 and 10 forward the incoming intent.
     */
    private void startTradeSession() {
        // 保存最新登录的账户
        app.spUtils.putEncryptedString("account_qq", accountName);
        // Drops any older record with the same account name before saveAccountRecord appends a
        // fresh one, so one account is not stored twice.
        removeAccountRecord();
        // startHeartbeat runs on its own thread, so this method goes on to the routing steps
        // without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mobileApp.mTradeqqNet.startHeartbeat();
            }
        }).start();

        // Result-returning callers (2, 9, 12, 15) get a code. Screen-opening callers (5, 6, 7, 8,
        // 10, 13, 19) have the next screen started. completeLogin finishes this activity
        // afterwards in every case.
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            // completeLogin also calls finish after this method returns, so fromPage 3 reaches
            // finish twice.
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
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 0);
            startActivity(intent);
        }  else if (fromPage == 15) {
            setResult(985);
        } else if (fromPage == 19) {
            // Reusing getIntent with a new class keeps every extra the caller passed, so
            // QLPolicySelectActivity receives the original parameters.
            Intent intent1 = getIntent();
            intent1.setClass(DongFangCaiFuZhengQuanLoginForQQActivity.this,
                    QLPolicySelectActivity.class);
            startActivity(intent1);
        } else if (fromPage == 10) {
            // Same extra-forwarding pattern as fromPage 19, but the target is RiseFallActivity.
            Intent intent1 = getIntent();
            intent1.setClass(DongFangCaiFuZhengQuanLoginForQQActivity.this,
                    RiseFallActivity.class);
            startActivity(intent1);
        }
    }

    /**
     * 风险提示
     */
    private void checkRiskNotice() {
        // An empty RiskInfo skips the dialog and completes the login at once. Otherwise MutualInfo
        // supplies the dialog's buttons, and ForceRiskBJ decides what each button key does.
        String riskInfo = mobileApp.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            final Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", mobileApp.qqAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            // Captured before the dialog is shown, so the click handler uses the value from this
            // login even if the basic info changes later.
            final String forceRiskBj = mobileApp.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton item) {
                    dialog.dismiss();
                    // With ForceRiskBJ empty or "0", key "0" only closes the dialog, and any other
                    // key completes the login.
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(item.key)) {
                            return;
                        } else {
                            completeLogin();
                        }
                    }
                    // With ForceRiskBJ "1", keys "1" and "2" complete the login. Keys "3" and "4"
                    // start the questionnaire or open a web page and do not log in.
                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(item.key)) {
                            return;
                        } else if ("1".equals(item.key)) {
                            completeLogin();
                        } else if ("2".equals(item.key)) {
                            completeLogin();
                        } else if ("3".equals(item.key)) {
                            // A value that does not start with http, compared in lower case, is
                            // treated as a comma list. The first character of its second field
                            // becomes the protocol index, so "x,7ab" gives "7". Any other value is
                            // opened with ACTION_VIEW.
                            String QQBIniURL = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(QQBIniURL)) {
                                if (!QQBIniURL.toLowerCase().startsWith("http") &&
                                        !QQBIniURL.toLowerCase().startsWith("https")) {
                                    String[] splitArray = QQBIniURL.split(",");
                                    // The split result needs at least two fields here.
                                    protocolIndex = splitArray[1].substring(0, 1);
                                    DebugLog.logDebug(logTag, "mutualInfoClick: " + protocolIndex);
                                    // Starts the chain questions → answers → paper. onMessage
                                    // handles it at arg1 36, 37 and 39.
                                    requestQuestions(protocolIndex);
                                } else {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(QQBIniURL);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                }
                            }
                        } else if ("4".equals(item.key)) {
                            String QQBIniURL = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(QQBIniURL)) {
                                if (!QQBIniURL.toLowerCase().startsWith("http") &&
                                        !QQBIniURL.toLowerCase().startsWith("https")) {
                                    String[] splitArray = QQBIniURL.split(",");
                                    protocolIndex = splitArray[1].substring(0, 1);
                                    DebugLog.logDebug(logTag, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                } else {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(QQBIniURL);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                    // When MutualBJ is "1", the chosen key is reported to the server through
                    // requestMutualCheck before the rest of the handling.
                    String MutualBJ = mobileApp.qqAccountInfo.mBasicInfo.MutualBJ;
                    // With ForceRiskBJ "2", key "0" only reports the choice, keys "1" and "2"
                    // report and then log in, and keys "3" and "4" behave as they do under "1".
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(item.key)) {
                            if ("1".equals(MutualBJ)) {
                                requestMutualCheck(item.key);
                            }
                        } else if ("1".equals(item.key)) {
                            if ("1".equals(MutualBJ)) {
                                // completeLogin runs right after the request is sent. It does not
                                // wait for the mutual-check reply.
                                requestMutualCheck(item.key);
                                completeLogin();
                            } else {
                                completeLogin();
                            }
                        } else if ("2".equals(item.key)) {
                            if ("1".equals(MutualBJ)) {
                                requestMutualCheck(item.key);
                                completeLogin();
                            } else {
                                completeLogin();
                            }
                        } else if ("3".equals(item.key)) {
                            String QQBIniURL = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(QQBIniURL)) {
                                if (!QQBIniURL.toLowerCase().startsWith("http") &&
                                        !QQBIniURL.toLowerCase().startsWith("https")) {
                                    String[] splitArray = QQBIniURL.split(",");
                                    protocolIndex = splitArray[1].substring(0, 1);
                                    DebugLog.logDebug(logTag, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                } else {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(QQBIniURL);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                }
                            }
                        } else if ("4".equals(item.key)) {
                            String QQBIniURL = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(QQBIniURL)) {
                                if (!QQBIniURL.toLowerCase().startsWith("http") &&
                                        !QQBIniURL.toLowerCase().startsWith("https")) {
                                    String[] splitArray = QQBIniURL.split(",");
                                    protocolIndex = splitArray[1].substring(0, 1);
                                    DebugLog.logDebug(logTag, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                } else {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(QQBIniURL);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                }
            });
            // The "riskInfo" tag names the fragment in the support fragment manager.
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            completeLogin();
        }
    }

    /**
     * 验证验证码的有效性
     */
    private boolean validateAuthCode() {
        // Returns true for every safety method other than the local captcha (code 0), and also for
        // code 0 unless authMode is 1.
        if (authCodeType != 0) {
            return true;
        }
        String editCode = authCodeEdit.getText().toString().trim();
        if (authMode == 1) {
            // The text is trimmed first, so input made only of spaces counts as empty.
            if (editCode.length() < 1) {
                showToast("请输入验证码!");
                return false;
            }
            // Exact, case-sensitive comparison with the last generated code. A mismatch draws a
            // new captcha so the same code cannot be tried again.
            if (!authCodeValue.equals(editCode)) {
                showToast("验证码不正确!");
                refreshAuthCode();
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    private void refreshAuthCode() {
        // Generates a new 4-character code and shows its image as the captcha view's background.
        authCodeValue = captchaGenerator.generateCode(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator
                .createCaptchaImage(authCodeValue));
        captchaGenerator.createCaptchaImage(authCodeValue).getBitmap()
                .recycle();
        // In debug builds with code 0, the field is filled with the answer. In non-debug builds
        // the field is cleared, and this includes a token typed for other safety methods.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                authCodeEdit.setText(authCodeValue);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * 完成登录
     */
    private void completeLogin() {
        // loginType "1" requires a command-password change before the session starts. That path
        // ends at message 100, arg1 25, which runs the same start steps that the else branch runs
        // here.
        if ("1".equals(mobileApp.qqAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            mobileApp.isTradeLogin = true;
            startTradeSession();
            saveLoginTime();
            finish();
        }
    }

    /**
     * Reads two '|'-separated lists from the "login" section of tradeCfg. For account entries,
     * comma token 1 is the label and token 2 is the type code. For safety entries, token 1 is the
     * label and token 3 is the code. The base "ver" value is kept as app.fileVersion for the login
     * request.
     */
    private void loadAccountConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String customerType = tradeCfg.getValue("login", "账号类型", "");
        String authType = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        DebugLog.logInfo(logTag, "账号类型:" + customerType);
        DebugLog.logInfo(logTag, "安全方式:" + authType);
        // 账户类型
        String[] customerTypeArray = customerType.split("\\|");
        // Both arrays are cleared first, because showBroker can call this method again and the
        // keys restart at 0.
        authCodeTypes.clear();
        accountTypes.clear();
        if (customerTypeArray.length > 0) {
            for (int i = 0; i < customerTypeArray.length; i++) {
                AuthOption authOption = new AuthOption();
                authOption.label = StringUtils.extractToken(customerTypeArray[i], 1,
                        ',');
                authOption.typeCode = StringUtils.parseIntAtIndex(customerTypeArray[i],
                        2, ',');
                int hasOrNot = StringUtils.parseIntAtIndex(customerTypeArray[i], 3, ',');
                accountTypes.put(i, authOption);
            }
        }
        // -1 means nothing has been saved yet, so the first configured option's code is used.
        // accountTypes must have an entry at key 0 here.
        int savedAccountType = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (savedAccountType == -1) {
            savedAccountType = accountTypes.get(0).typeCode;
        }
        // Code 7 gets the customer-number label. This matches the same test in
        // showAccountTypeDialog.
        if (savedAccountType == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = savedAccountType;
        // 安全方式
        String[] authCodeTypeArray = authType.split("\\|");
        if (customerTypeArray.length > 0) {
            for (int i = 0; i < authCodeTypeArray.length; i++) {
                AuthOption authOption = new AuthOption();
                authOption.label = StringUtils.extractToken(authCodeTypeArray[i], 1, ',');
                authOption.typeCode = StringUtils.parseIntAtIndex(authCodeTypeArray[i], 3, ',');
                int notice = StringUtils.parseIntAtIndex(authCodeTypeArray[i], 2, ',');
                authCodeTypes.put(i, authOption);
            }
        }
        // Applies the saved or only safety method to the auth views now that authCodeTypes is
        // filled.
        updateAuthCodeView();
    }

    /**
     * Scans the slots QQ_Account0..QQ_Account<COUNTQQ>, removes the first one whose accName equals
     * accountName, appends the current account, and persists the new count. For example, with
     * COUNTQQ 3, slots 0..3 are checked, the new record goes to QQ_Account4, and 4 is stored under
     * "QQACCOUNTVELUE".
     */
    private void removeAccountRecord() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            // Empty slots return null and are skipped, so gaps left by earlier removals do not
            // stop the scan.
            if (AccountStore.loadAccount(gson, dataStore, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, dataStore, "QQ_Account" + i).accName, accountName)) {
                    AccountStore.removeAccount(dataStore, "QQ_Account" + i);
                    break;
                }
            }
        }
        saveAccountRecord();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * With one option, the saved choice is ignored and that option is forced. With several
     * options, the saved code is used, falling back to the first option's code when none is saved.
     * Nothing happens when there are no options, and authCodeType keeps its previous value.
     */
    private void updateAuthCodeView() {
        if (authCodeTypes.size() > 0) {
            int savedAuthCodeTypeValue = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (savedAuthCodeTypeValue == -1) {
                savedAuthCodeTypeValue = authCodeTypes.get(0).typeCode;
            }
            // With a single option there is nothing to choose from, so captcha mode (code 0) hides
            // the chooser button and shows the image. A token mode shows the button with the
            // option's label.
            if (authCodeTypes.size() == 1) {
                savedAuthCodeTypeValue = authCodeTypes.get(0).typeCode;
                if (authCodeTypes.get(0).typeCode == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);// 设置输入数字
                    authCodeButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeButton.setVisibility(View.VISIBLE);
                    // The number-password variation hides the typed token digits.
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    authCodeButton.setText(authCodeTypes.get(0).label);
                }
            } else {
                // If the saved code matches no option, the button label is left unchanged, but
                // authCodeType still takes the saved code below.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).typeCode == savedAuthCodeTypeValue) {
                        authCodeButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                if (savedAuthCodeTypeValue == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);// 设置输入数字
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
            // From here on, validateAuthCode and sendLoginRequest read this value.
            authCodeType = savedAuthCodeTypeValue;
        }
    }

    /**
     * Stores the local time of a successful login, as text in "yyyy-MM-dd HH:mm:ss" form,
     * encrypted under "login_time_qq".
     */
    private void saveLoginTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = simpleDateFormat.format(new Date());
        DebugLog.logError("当前时间：" + time);
        app.spUtils.putEncryptedString("login_time_qq", "" + time);
    }

    /**
     * COUNTQQ is incremented before the key is built, so each record lands in the slot after the
     * highest one used. Each record stores the name and password plus one Shares entry per holder
     * account in gdzhList.
     */
    private void saveAccountRecord() {
        app.COUNTQQ = app.COUNTQQ + 1;
        Account account = new Account();
        String account_name = accountName;
        String account_pwd = tradePwd;
        account.accName = account_name;
        account.accPwd = account_pwd;
        for (AccountInfo.StockHolderInfo gdInfo : app.qqAccountInfo.gdzhList) {
            final String shareId = gdInfo.gdzh;
            Shares shares = new Shares();
            shares.shaName = shareId;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, dataStore, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * Returns without showing anything when no server list has been saved. Otherwise it builds the
     * display names and preselects the address that is in use now.
     */
    private void showAddressDialog() {
        List<String> savedAddrList = app.spUtils.getStringList("addr_trade_qq");
        String selAddr = app.mConnectAddress.qqAddress;
        if (savedAddrList == null || savedAddrList.size() < 1) {
            return;
        }
        final List<String> finalAddrList = savedAddrList;
        List<String> addrNames = new ArrayList<String>();
        int selAddrIndex = 0;
        for (int i = 0; i < savedAddrList.size(); i++) {
            String item = savedAddrList.get(i);
            // Token 2 of the '|'-separated entry is the display name. The entry equal to qqAddress
            // gets the "(当前连接服务器)" suffix and becomes the preselected index.
            String name = StringUtils.extractToken(item, 2, '|');
            if (TextUtils.equals(item, selAddr)) {
                selAddrIndex = i;
                name += " (当前连接服务器)";
            }
            addrNames.add(name);
        }
        addressDialogShowing = true;
        // 显示列表
        final SingleChoiceDialog choiceDlg = new SingleChoiceDialog(this);
        choiceDlg.setDialogTitle("选择交易服务器");
        choiceDlg.setData(addrNames, selAddrIndex,
                new SingleChoiceDialog.OnChoiceListener() {
                    public void onChoiceSelected(String name, int index) {
                        List<String> selectArray = new ArrayList<String>();
                        // The login retry uses only the chosen address, not the whole list.
                        selectArray.add(finalAddrList.get(index));
                        DebugLog.logInfo("address==选择==>" + selectArray.get(0));
                        loginWithAddresses(selectArray);
                        addressDialogShowing = false;
                    }
                });
        // Dismissing the picker without a choice also clears the flag, so later connection errors
        // can show their dialog again.
        choiceDlg.setOnDismissListener(d -> addressDialogShowing = false);
        choiceDlg.show();
    }

    /**
     * Shown when loginType is "1". The dialog's confirm callback runs modfiyPwd on the inflated
     * view, so the validation and the request happen there.
     */
    private void showModifyPwdDialog() {
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        final MultiFunctionDialog passwordDialog = new MultiFunctionDialog(this);
        passwordDialog.setDialogTitle("修改口令");
        passwordDialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String name, int which) {
                modfiyPwd(view);
            }
        });
        passwordDialog.show();
    }

    /**
     * Checks the three fields in order: old password present, new password present, confirmation
     * present, then new equal to confirmation. The first failing check shows a toast and stops.
     * The new password is kept in commandPwd so that arg1 25 can store it, and the request is sent
     * with password type 4.
     */
    public void modfiyPwd(View view) {
        EditText et_pwd = view.findViewById(R.id.et_pwd);
        EditText et_newPwd = view.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = view.findViewById(R.id.et_confirmPwd);
        String oldPwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwd = et_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        String confirmPwd = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwd;
        requestPwdModify(oldPwd, newPwd, 4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            zjzhAccount = data.getStringExtra("account_qq_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            // Moves the cursor to the end of the masked text.
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:
                String user = accountEdit.getText().toString().trim();
                tradePwd = pwdEdit.getText().toString().trim();
                if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                    showToast("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(user)) {
                    showToastMessage("输入账户不能为空！");
                    return;
                }
                // Resolves the typed text against zjzhAccount, which holds the unmasked number
                // behind the masked text set in initListener and onActivityResult.
                accountName = StringUtils.fallbackIfMasked(user, zjzhAccount);
                if (TextUtils.isEmpty(tradePwd)) {
                    showToastMessage("输入密码不能为空！");
                    return;
                }
                //验证安全认证是否一致
                if (!validateAuthCode()) {
                    // break rather than return, but the switch ends here either way. A failed
                    // captcha check stops the login.
                    break;
                }
                //取IMEI
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission 已授权");
                    // Device identifiers are read only after the permission check and are stored
                    // on app, where sendLoginRequest reads them.
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    loginWithAddresses(addressList);
                }
                break;
            case R.id.layout_loginqq_on:
                //分钟到
                minutePopup = new LoginProgressPopup(this, 0);
                minutePopup.setAnimationStyle(R.style.PopupAnimation);
                if (minutePopup.isShowing()) {
                    minutePopup.dismiss();
                } else {
                    minutePopup.showAtLocation(loginLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    minutePopup.isShowing();
                    // The chosen minute count is shown, saved encrypted under
                    // "ProgressTimeQQ_progress", and copied to app.ProgressTimeQQ. initListener
                    // restores it from there.
                    minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        public void onLogin(String time) {
                            minuteText.setText(time + "分钟");
                            app.spUtils.putEncryptedString("ProgressTimeQQ_progress", time);
                            app.ProgressTimeQQ = time;
                        }
                    });
                }
                break;
            case R.id.tv_back:
                // The back label behaves like the hardware back key: cancel result first, then
                // finish.
                setCancelResult();
                finish();
                break;
            case R.id.iv_user:
                //跳转账号管理页面
                Intent intent = new Intent(this, AccountManageActivity.class);
                // Request code 0. When this screen returns 577 with an account, onActivityResult
                // fills the field.
                intent.putExtra("from_which_page_account", 13);
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                DebugLog.logInfo(logTag, "点击选择账号类型" + accountTypes.size());
                // With zero or one option there is nothing to choose, so the tap is ignored.
                if (accountTypes.size() <= 1) {
                    break;
                }
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:
                // Same rule as the account-type chooser: the dialog opens only with two or more
                // safety methods.
                if (authCodeTypes.size() <= 1) {
                    break;
                }
                showAuthCodeTypeDialog(authCodeTypes);
                break;
            case R.id.tv_clear:
                accountEdit.setText("");
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) {
            return;
        }
        showBroker(brokersInfo);
        // 保存最新的券商代码
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            setCancelResult();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                }
                loginWithAddresses(addressList);
                break;
            default:
                break;
        }
    }

    @Override
    protected void initListener() {
        initBrokers();
        loadAccountConfig();
        titleText.setText(R.string.ql_option_trade_login);
        //登录跳转传递过来
        String accountNumber = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(accountNumber)) {
            if (fromPage == 3) {
                accountNumber = "";
            } else {
                accountNumber = app.spUtils.getString2("account_qq");
            }
        }
        zjzhAccount = accountNumber;
        accountEdit.setText(StringUtils.maskMiddle(accountNumber));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());

        // A saved minute count wins. Otherwise the field shows whatever app.ProgressTimeQQ already
        // holds.
        String progress = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progress)) {
            minuteText.setText(progress + "分钟");
            app.ProgressTimeQQ = progress;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }
        // With authMode 1, the captcha layout is shown and its first code is generated right away,
        // so validateAuthCode always has a value to compare against.
        if (authMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // Rebuilt from the saved list, narrowed to the saved selected server when that server is
        // found.
        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_qq"),
                app.spUtils.getString2("select_addr_trade_qq"));
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initParams() {
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleText = findViewById(R.id.tv_title);
        backText = findViewById(R.id.tv_back);
        brokerNameText = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        pwdEdit = findViewById(R.id.et_pwd);
        accountTypeText = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        loginLayout = findViewById(R.id.layout_loginqq_on);
        minuteText = findViewById(R.id.tv_loginqq_minute);
        userIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeIcon = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearText = findViewById(R.id.tv_clear);
        dataStore = PreferenceHelper.getInstance(this);
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        authCodeButton = findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountWatcher);
    }

    /**
     * The clear label is visible only while the account field has text.
     */
    TextWatcher accountWatcher = new TextWatcher() {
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

    @Override
    protected void initOther() {
        // The accType view's listener is set here and also again in initBrokers.
        backText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authCodeButton.setOnClickListener(this);
        clearText.setOnClickListener(this);
    }

    /**
     * Runs only when the ini's login qsdm value is 0. A saved non-zero brokers_code rebuilds
     * app.mBrokersInfo and shows it. Otherwise the "请选择券商" prompt is shown.
     */
    public void initBrokers() {
        if (iniFile.getInt("login", "qsdm", -1) == 0) {
            if (app.spUtils.getInt("brokers_code") != 0) {
                app.mBrokersInfo = new BrokersInfo();
                app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
                showBroker(app.mBrokersInfo);
            } else {
                brokerNameText.setText("请选择券商");
            }
            findViewById(R.id.iv_accType).setOnClickListener(this);
            // The account row opens the broker picker unless a broker is set and isGpLogin is
            // true.
            if (app.mBrokersInfo == null || !app.isGpLogin) {
                findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }
    }

    /**
     * Opens QLSelectBrokersActivity. The choice comes back as a BrokersEvent handled in onEvent.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * 互动问答
     */
    private void requestMutualCheck(String index) {
        // Sends the dialog's button key with the ZJZH and PassWord kept in the basic info. Setting
        // the handler first routes the reply to onMessage.
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = index;
        mobileApp.mTradeqqNet.requestSdx4(sdxInfo);
    }

    /**
     * 风险问卷
     */
    private void requestQuestions(String index) {
        // First questionnaire step. Its reply arrives as arg1 36, which fills riskQuestions and
        // then calls requestAnswers.
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        mobileApp.mTradeqqNet.requestSdx36(sdxInfo);
    }

    /**
     * 取风险问卷答案
     */
    private void requestAnswers(String index) {
        // Second step. Its arg1 37 reply attaches the answer texts to questions by number and then
        // calls requestPaper.
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        mobileApp.mTradeqqNet.requestSdx37(sdxInfo);
    }

    /**
     * 取风险试卷
     */
    private void requestPaper(String index) {
        // Third step. Its arg1 39 reply supplies the paper title and opens RiskCheckActivity with
        // the collected questions.
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        mobileApp.mTradeqqNet.requestRiskPaper(sdxInfo);
    }


    /**
     * 系统错误提示
     *
     * @param message 提示内容
     */
    private void showErrorDialog(String message) {
        // Does nothing while the server picker is open. OK opens the picker so the user can retry
        // on another server, and Cancel only closes the dialog. Exceptions while showing are
        // logged and ignored.
        if (addressDialogShowing) {
            return;
        }
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(this, "提示", message, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                public void onClickOk() {
                    showAddressDialog();
                    errorDialog.dismiss();
                }

                public void onClickCancel() {
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            DebugLog.logError(logTag + "--->DialogShow:" + e.toString());
        }
    }

    private void loginWithAddresses(List<String> addrList) {
        // Cleared because a login is now under way and any picker has been used or closed.
        addressDialogShowing = false;
        // 开始登录
        showLoading("登录中，请稍侯...");
        // Builds the trade-network object from the list. A null result means no usable address, so
        // the loading indicator is removed and nothing is sent.
        app.initQqTradeNet(addrList);
        if (app.mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(logTag, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // 判断连接是否断开
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.startOptionConnect("20090514.01");
        }
    }


    /**
     * Sends the old and new passwords with the account credentials from the basic info. A
     * successful reply arrives as arg1 25.
     */
    private void requestPwdModify(String oldPwd, String newPwd, int pwdType) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean pwdBean = new ModfiyPwdBean();
        pwdBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        pwdBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        pwdBean.pwd = oldPwd;
        pwdBean.newPwd = newPwd;
        pwdBean.pwdType = pwdType;
        app.mTradeqqNet.requestModifyPwd(pwdBean);
    }

    /**
     * When the SMS switch is 1 and no phone number is saved, the verification screen opens first
     * with request code 1. Canceling it closes this screen through onActivityResult. The layout is
     * set after that.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        //短信认证
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1 &&
                TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
            Intent intent = new Intent(this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }
        setContentView(R.layout.ql_activity_login_qq);
        mobileApp = QlMobileApp.getInstance();
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 204:
                dismissLoading();
                // With the network up, the dialog offers server selection. With the network down,
                // only a toast is shown.
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 106:
                dismissLoading();
                // arg1 1 shows the server-selection dialog. Any other value shows the message text
                // when msg.obj is a String.
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToastMessage((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 102:
                if (msg.obj instanceof String && !isSubHandError) {
                    String jsonString = (String) msg.obj;
                    // When the ini qsdm value is 34 and the reply says the account is
                    // machine-bound, the login is sent again once with safety method 1. The check
                    // authCodeType != 1 stops a second retry, and the loading indicator stays up
                    // during the retry.
                    if (iniFile.getInt("login", "qsdm", 0) == 34
                            && jsonString.contains("您的账户已做过机器绑定") && authCodeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        authCodeType = 1;
                        loginTrade(accountName,
                                tradePwd,
                                accountType);
                        return;
                    }
                    dismissLoading();
                    if (jsonString.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // The toast is skipped while the error dialog is showing, so it does not cover
                    // the dialog.
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }
                // 刷新验证码
                refreshAuthCode();
                break;
            case 100:
                // The fields are read again at this point, so edits made while connecting are
                // used, and the auth text becomes commandPwd.
                if (msg.arg1 == 0) {
                    tradePwd = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    loginTrade(accountName,
                            tradePwd,
                            accountType);
                    return;
                }
                if (msg.arg1 == 1) {
                    dismissLoading();
                    // The selected methods and credentials are stored on the account info.
                    // requestMutualCheck, the questionnaire requests and requestPwdModify all read
                    // PassWord from there.
                    app.qqAccountInfo.mBasicInfo.safeType = authCodeType;
                    app.qqAccountInfo.mBasicInfo.accountType = accountType;
                    app.qqAccountInfo.mBasicInfo.PassWord = tradePwd;
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    // When the feature is enabled, a non-empty AccountHint is shown first and its
                    // button leads into checkRiskNotice. Otherwise the login completes directly.
                    if (mobileApp.qqSdxEnable) {
                        String accountHint = mobileApp.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            final Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton item) {
                                    dialog.dismiss();
                                    checkRiskNotice();
                                }
                            });
                            dialog.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            checkRiskNotice();
                        }
                    } else {
                        completeLogin();
                    }
                } else if (msg.arg1 == 25) {
                    //显示提示框
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    // The password change succeeded, so the new command password is stored and the
                    // same start steps as in completeLogin run.
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isTradeLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    finish();
                } else if (msg.arg1 == 36) {
                    DebugLog.logError(logTag, "handlerRecvMsg: 取试题信息成功");
                    RecordSet recordSet2 = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    int recordCount = recordSet2.getCount();
                    // getNumber(j) is called before each row's reads, and the fields are read by
                    // fixed ids. orderNum counts from 1, so the first title becomes "1、" followed
                    // by the text.
                    for (int j = 0; j < recordCount; j++) {
                        recordSet2.getNumber(j);
                        //题目编号
                        int questNo = recordSet2.getLength(682);
                        //试题内容
                        String testTitle = recordSet2.getText(685);
                        RiskCheckData data2 = new RiskCheckData();
                        data2.questNo = questNo;
                        data2.orderNum = j + 1;
                        data2.title = data2.orderNum + "、" + testTitle;
                        riskQuestions.add(data2);
                    }
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {
                    DebugLog.logError(logTag, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet recordSet3 = (RecordSet) msg.obj;
                    int recordCount2 = recordSet3.getCount();
                    for (int j = 0; j < recordCount2; j++) {
                        recordSet3.getNumber(j);
                        String answerText = recordSet3.getText(687);
                        int questNo = recordSet3.getLength(682);
                        // Answers are matched to questions by questNo. An answer whose number
                        // matches no question is dropped.
                        RiskCheckData findData = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                        if (findData != null) {
                            findData.chooseItem.add(answerText);
                        }
                    }
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) {
                    DebugLog.logError(logTag, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet recordSet4 = (RecordSet) msg.obj;
                    String paperTitle = recordSet4.getText(693);
                    try {
                        Intent intent = new Intent(DongFangCaiFuZhengQuanLoginForQQActivity.this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        // riskQuestions is an ArrayList, so the Serializable cast holds as long as
                        // RiskCheckData can be serialized.
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * One configured choice: a display label and the numeric code stored in preferences and sent
     * with the login.
     */
    private class AuthOption {
        public String label = "";
        public int typeCode;
    }

    /**
     * Counts the matches of str2 in str1, starting each search one character after the previous
     * match. The value -2 marks the first pass, so the search starts at 0. For example, "a|b|c"
     * with "|" gives 2.
     */
    private int countOccurrences(String str1, String str2) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = str1.indexOf(str2, index + 1);
            if (index != -1) {
                count = count + 1;//判断出现的次数标识
            }
        }
        return count;
    }

    /**
     * Preselects the entry whose code equals accountType, or entry 0 when none matches. A choice
     * is persisted under "account_type_qq" and updates the label using the same code-7 rule.
     */
    private void showAccountTypeDialog(
            final SparseArray<AuthOption> options) {
        String[] actionTexts = new String[options.size()];
        int current = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).typeCode == accountType) {
                current = i;
            }
            actionTexts[i] = options.get(i).label;
        }
        MultiFunctionDialog functionDialog = new MultiFunctionDialog(this);
        // 显示列表
        functionDialog.showListWithSelection(actionTexts, current,
                new MultiFunctionDialog.ItemSelectListener() {
                    @Override
                    public void onItemSelected(String name, int which) {
                        app.spUtils.putInt("account_type_qq", options.get(which).typeCode);
                        accountType = options.get(which).typeCode;
                        if (options.get(which).typeCode == 7) {
                            accountTypeText.setText("账户类型(客户号)");
                        } else {
                            accountTypeText.setText("账户类型(资金账号)");
                        }
                    }
                });
        functionDialog.show();
    }

    /**
     * A choice is persisted under "auth_code_qq". Choosing the captcha (code 0) shows the image
     * and generates a new code. A token mode hides the image and clears the field. The button
     * takes the chosen name.
     */
    private void showAuthCodeTypeDialog(
            final SparseArray<AuthOption> options) {
        String[] actionTexts = new String[options.size()];
        int current = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).typeCode == authCodeType) {
                current = i;
            }
            actionTexts[i] = options.get(i).label;
        }
        MultiFunctionDialog functionDialog = new MultiFunctionDialog(this);
        // 显示列表
        functionDialog.showListWithSelection(actionTexts, current,
                new MultiFunctionDialog.ItemSelectListener() {
                    @Override
                    public void onItemSelected(String name, int which) {
                        app.spUtils.putInt("auth_code_qq", options.get(which).typeCode);
                        authCodeType = options.get(which).typeCode;
                        if (options.get(which).typeCode == 0) {
                            authCodeIcon.setVisibility(View.VISIBLE);
                            authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);// 设置输入数字
                            authCodeEdit.setHint("请输入验证码");
                            refreshAuthCode();
                        } else {
                            authCodeIcon.setVisibility(View.GONE);
                            authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                            authCodeEdit.setHint("请输入口令验证码");
                            authCodeEdit.setText("");
                        }
                        authCodeButton.setText(name);
                    }
                });
        functionDialog.show();
    }

    /**
     * Passes the device IP address and the given credentials to sendLoginRequest through
     * CallbackUtil.execute.
     */
    public void loginTrade(final String account, final String pwd, final int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendLoginRequest(account, pwd, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Fills a TradeLoginBean with the account, device identifiers and configuration values, using
     * fixed att, market and version values. The handler is set before the request so the reply
     * comes to onMessage. After sending, the bean is saved as encrypted JSON under "qqlogin_info".
     */
    private void sendLoginRequest(String account, String pwd, int type,
                                  String ipAddress) {
        DebugLog.logInfo(logTag, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = type;
        bean.att = 6;
        bean.market = 0;
        bean.account = account;
        bean.tradePwd = pwd;
        bean.phone = app.spUtils.getString2("phone");
        bean.ip = ipAddress;
        bean.mac = DeviceInfoUtil.getMacAddress2(this);
        // 手机设备ID
        bean.imei = app.IMEI;
        bean.imsi = app.IMSI;
        bean.iccid = app.ICCID;
        bean.lineNumber = app.LINENUMBER;
        bean.version = "V5.4.0.63(20210309)";
        bean.code_yyb = app.yybCode;
        bean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only safety method 4 sends the typed text. Every other method sends an empty safePwd.
        if (authCodeType == 4) {
            bean.safeType = authCodeType;
            bean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            bean.safeType = authCodeType;
            bean.safePwd = "";
        }
        bean.fileVersion = app.fileVersion;
        app.mTradeqqNet.requestLogin(bean);
        // 保存一份登录信息
        String qqloginInfo = new Gson().toJson(bean);
        app.spUtils.putEncryptedString("qqlogin_info", qqloginInfo);
    }

    /**
     * Shows the broker's name and icon and stores it as app.mBrokersInfo. It then rebuilds the
     * server list from two sources, the server-supplied "addr_list" preference and the bundled
     * brokers.cfg, and reloads the form options from the reset configuration.
     */
    private void showBroker(BrokersInfo info) {
        brokerNameText.setText(info.qsName);
        app.mBrokersInfo = info;
        String packName = "appicon_" + info.qsdm;
        int imgId = getResources()
                .getIdentifier(packName, "mipmap",
                        appContext.getPackageName());
        DebugLog.logInfo(logTag, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        String tempQsName = info.qsName;
        // The HashSet removes an address found in both sources, but the list built from it has no
        // set order.
        HashSet<String> addressSet = new HashSet<>();
        // 从服务器配置文件中取得交易地址列表
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(logTag, "serverAddrList=" + serverAddrList);
            // The number of '|' characters bounds how many addrN keys are tried, starting at
            // addr1. The first missing key ends the scan.
            int addLen = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= addLen; i++) {
                String key = "addr" + i;
                String value = StringUtils.extractField(serverAddrList, key, '=', ',');
                if (TextUtils.isEmpty(value)) {
                    break;
                }
                // An entry is kept only when it contains the broker's name and does not contain
                // "股票".
                if (value.contains(tempQsName)
                        && !value.contains("股票")) {
                    DebugLog.logInfo(logTag, "serveraddr:" + value);
                    addressSet.add(value);
                }
            }
        }
        // 从本地配置文件中取得交易地址列表
        IniFile brokerFile = new IniFile();
        brokerFile.parse(brokerFile.readAsset(appContext, "brokers.cfg"));
        String addrList = brokerFile.getValue("addr_list", "add", "");
        DebugLog.logInfo(logTag, "addrList=" + addrList);
        int addrLen = countOccurrences(addrList, "|");
        for (int i = 1; i <= addrLen; i++) {
            String key = "addr" + i;
            String value = StringUtils.extractField(addrList, key, '=', ',');
            if (TextUtils.isEmpty(value)) {
                break;
            }
            if (value.contains(tempQsName)
                    && !value.contains("股票")) {
                DebugLog.logInfo(logTag, "localaddr:" + value);
                addressSet.add(value);
            }
        }
        List<String> addrArray = new ArrayList<String>();
        addrArray.addAll(addressSet);
        for (String addr : addrArray) {
            DebugLog.logInfo(logTag, "Final addr--->" + addr);
        }
        // The merged list is saved for showAddressDialog and initListener, then narrowed to the
        // saved selected server for the next login.
        app.spUtils.putStringList(addrArray, "addr_trade_qq");
        addressList = filterAddresses(addrArray, app.spUtils.getString2("select_addr_trade_qq"));
        // 更新tradeCfg变量
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadAccountConfig();
    }

    /**
     * 过滤登录时的交易服务器地址，如果没找到则显示全部
     *
     * @param addrList 全部地址
     * @param saveAddr 保存的主机地址
     * @return 过滤后的地址列表
     */
    private List<String> filterAddresses(List<String> addrList, String saveAddr) {
        // Keeps only the first address that contains the saved text and returns the full list when
        // nothing matches. For example, with saved text "H", a list [A contains H, B] gives [A],
        // and a list where no entry contains it is returned unchanged. An empty saved value skips
        // the search.
        List<String> tempList = new ArrayList<String>();
        if (!TextUtils.isEmpty(saveAddr)) {
            for (String addr : addrList) {
                if (addr.contains(saveAddr)) {
                    tempList.add(addr);
                    break;
                }
            }
        }
        return tempList.size() == 0 ? addrList : tempList;
    }
}
