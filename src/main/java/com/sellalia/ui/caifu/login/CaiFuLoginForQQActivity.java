/*
 * Drives the login screen for the options trade account (the connection held in app.mTradeqqNet).
 * It fills the form from intent extras, preferences and the trade config, and checks the account,
 * password and local captcha on the login button. It then builds or reuses the network object in
 * connectTrade and waits for replies, which arrive as Messages in onMessage. A reply with what 100
 * and arg1 0 triggers loginTradeAccount and then doLogin; arg1 1 leads through the account hint
 * and risk dialogs to continueLogin and startTradeSession, which save the account and route by
 * fromPage. The fields safeType, accountType, loginAccount, tradePassword and protocolIndex carry
 * state between these callbacks, and every request first points the network at this screen's
 * handler. setContentView in initData must run before initParams, because the findViewById calls
 * there only find views once the layout is set.
 */
package com.sellalia.ui.caifu.login;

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
import com.sellalia.login.RiskCheckData;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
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
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 交易QQ账号登录界面
 */
public class CaiFuLoginForQQActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = CaiFuLoginForQQActivity.class.getSimpleName();
    private TextView titleView, backView;

    private TextView brokerNameView;
    private ImageView brokerIconView;
    private TextView minuteView;
    private EditText accountEdit, passwordEdit, authCodeEdit;
    private TextView accountTypeView;
    private ImageView userIconView;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    private Button loginButton, checkButton;
    private LinearLayout qqPopupLayout;
    private LoginProgressPopup timePopup;
    private TextView clearView;
    /**
     * Preference store that AccountStore reads and writes; saved accounts live under the keys
     * "QQ_Account" followed by a slot number.
     */
    public PreferenceHelper storage;
    /**
     * Makes the local captcha; currentAuthCode holds the text of the image last drawn, which
     * checkAuthCode compares against.
     */
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    private String currentAuthCode;

    public Gson gson = new Gson();
    protected QlMobileApp qlMobileApp;
    /**
     * savedAccount is the real account behind the possibly masked text in accountEdit;
     * loginAccount is resolved from the two on each login click, and tradePassword and
     * commandPassword are copied into the account's basic info after a successful login.
     */
    private String savedAccount, loginAccount, tradePassword, commandPassword;

    /**
     * Caller code read from "from_which_page"; it selects the result or next screen in
     * startTradeSession and setCancelResult, and stays -1 when the caller passed nothing, which
     * matches no branch.
     */
    private int fromPage = -1;
    private int authCodeMode = -1;
    /**
     * safeType is the chosen security mode: 0 means the local captcha is checked, 4 makes doLogin
     * send the auth field as safePwd, and onMessage can switch it to 1 for one retry.
     */
    private int safeType, accountType;
    /**
     * First character taken from the second comma field of QQBIniURL; the questionnaire requests
     * 36, 37 and 39 all reuse it, so it must be set before that chain starts.
     */
    private String protocolIndex;

    private IniFile tradeCfg = null;

    /**
     * Both arrays are keyed 0..n-1 in config order, so get(i) inside the loops below behaves like
     * indexing a list.
     */
    private SparseArray<AuthTypeItem> accountTypes = new SparseArray<>();
    private SparseArray<AuthTypeItem> authTypes = new SparseArray<>();
    /**
     * Addresses handed to connectTrade: either the one stored address matching the saved selection
     * or the whole stored list.
     */
    private List<String> addressList;

    /**
     * Filled by reply 36, given four options per question by reply 37, and passed to
     * RiskCheckActivity on reply 39.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    /**
     * True while the server choice dialog is open; showErrorDialog returns early meanwhile, so a
     * failure reply cannot stack a second dialog over the choice.
     */
    private boolean addressSelecting;
    /**
     * The single error dialog; onMessage also checks it so a toast is not shown while it is
     * visible.
     */
    private DialogUtils tipDialog;

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shows the clear button only while the account field holds text, including text set
            // in code, not only typed text.
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void initView() {

    }

    @Override
    protected void initParams() {
        // Read before any branch uses it; later code only compares it against fixed codes.
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);//0不需要1需要
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIconView = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        passwordEdit = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        qqPopupLayout = findViewById(R.id.layout_loginqq_on);
        minuteView = findViewById(R.id.tv_loginqq_minute);
        userIconView = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);
        storage = PreferenceHelper.getInstance(this);
        // COUNTQQ is the highest saved account slot; saveAccount writes the updated value back
        // under the same key.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);
        // Attached here, before initListener sets the saved account, so that first setText already
        // shows or hides the clear button.
        accountEdit.addTextChangedListener(textWatcher);
    }

    @Override
    protected void initListener() {
        // initBrokers may call showBrokerInfo, which itself reloads the trade config, so the
        // config can be read twice on startup.
        initBrokers();

        loadTradeConfig();

        titleView.setText(R.string.ql_option_trade_login);

        // Account source order: the intent extra, then an empty field when the caller is page 3,
        // otherwise the stored account.
        String savedAcc = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(savedAcc)) {
            if (fromPage == 3) savedAcc = "";
            else savedAcc = app.spUtils.getString2("account_qq");
        }
        savedAccount = savedAcc;

        // The field shows the text run through StringUtils.maskMiddle while savedAccount keeps the
        // unmasked value; onClick turns it back through fallbackIfMasked.
        accountEdit.setText(StringUtils.maskMiddle(savedAcc));
        // Moves the cursor to the end of the shown text.
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());

        String progressTime = app.spUtils.getString2("ProgressTimeQQ_progress");
        // A stored duration wins over the app default, and is also copied into app.ProgressTimeQQ
        // so both stay in step.
        if (!TextUtils.isEmpty(progressTime)) {
            minuteView.setText(progressTime + "分钟");
            app.ProgressTimeQQ = progressTime;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }

        // The first captcha is drawn right away so currentAuthCode is set before checkAuthCode
        // compares against it.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // Restores the server list from the addresses and the preferred address saved by
        // showBrokerInfo and the server choice.
        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_qq"), app.spUtils.getString2("select_addr_trade_qq"));
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // With the SMS switch on and no phone stored, AuthCodeActivity opens with request code 1;
        // if it returns RESULT_CANCELED, onActivityResult closes this screen.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        // The layout is set here; the view lookups in initParams depend on this having run first.
        setContentView(R.layout.ql_activity_login_qq);
        qlMobileApp = QlMobileApp.getInstance();
    }

    @Override
    protected void initOther() {
        // Wires every clickable view to onClick, which dispatches by view id.
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        qqPopupLayout.setOnClickListener(this);
        userIconView.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    //初始化券商相关信息
    public void initBrokers() {
        // Broker selection applies only when the config's qsdm is 0; any other value, including
        // the -1 default for a missing key, leaves the broker views as the layout sets them.
        int qsdm = iniFile.getInt("login", "qsdm", -1);
        if (qsdm != 0) {
            return;
        }
        // A stored brokers_code of 0 means no broker has been chosen yet, so the prompt text is
        // shown instead.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            showBrokerInfo(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);

        // The broker row opens the broker list only while no broker is known or isGpLogin is
        // false.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /*****************
     * 返回时设置取消结果
     **************/

    private void setCancelResult() {
        // Only callers 2 and 9 get RESULT_CANCELED; for other callers no result is set before
        // finishing.
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Opens the broker list; the chosen broker comes back as a BrokersEvent handled by onEvent,
     * not as an activity result.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_account://选择券商
                    startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
                    break;
                default:
                    break;
            }
        }
    };

    /*****************
     * 登录成功后保存账户并跳转到对应界面
     **************/

    private void startTradeSession() {

        // The account is stored before saveAccount runs; saveAccount reads loginAccount to find
        // and replace an older slot.
        app.spUtils.putEncryptedString("account_qq", loginAccount);
        saveAccount();

        // startHeartbeat runs on its own thread, so the call does not block the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
            }
        }).start();

        // Routing by caller: 2 and 9 set RESULT_OK, 12 sets 986 and 15 sets 985, 3 just finishes,
        // 5, 6, 7, 8 and 13 open their screens, and 19 forwards this screen's own intent with its
        // extras to QLPolicySelectActivity; any other value only saves the account.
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
            Intent newIntent = new Intent(this, TradeActivity.class);
            newIntent.putExtra("trade_index", 0);
            startActivity(newIntent);
        } else if (fromPage == 15) {
            setResult(985);
        } else if (fromPage == 19) {
            // The intent is reused with setClass, so every extra passed to this screen reaches
            // QLPolicySelectActivity.
            Intent intent = this.getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);
        }
    }


    /*****************
     * 显示风险提示对话框
     **************/
    private void showRiskInfo() {
        // With no risk text the login goes straight on; otherwise a dialog is shown whose buttons
        // decide what happens.
        String riskInfo = qlMobileApp.qqAccountInfo.mBasicInfo.RiskInfo;
        if (TextUtils.isEmpty(riskInfo)) {
            continueLogin();
        } else {
            final Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            // MutualInfo supplies the dialog's button definitions; each button's key is what the
            // listener compares below.
            bundle.putString("dialog_button", qlMobileApp.qqAccountInfo.mBasicInfo.MutualInfo);

            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            // ForceRiskBJ sets the button handling: empty or "0" means key "0" stops and any other
            // key continues; "1" means 1 or 2 continue and 3 or 4 open the link; "2" acts like "1"
            // but also reports the key through sendMutualInfo when MutualBJ is "1", and key 0
            // never continues.
            final String forceRiskBj = qlMobileApp.qqAccountInfo.mBasicInfo.ForceRiskBJ;

            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    // The dialog closes first, so every branch below, including the early returns,
                    // leaves it dismissed.
                    dialog.dismiss();
                    // After continueLogin here, the later checks for "1" and "2" cannot match, so
                    // nothing else runs for this case.
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            return;
                        } else {
                            continueLogin();//点击了同意继续登录
                        }
                    }
                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            return;
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            continueLogin();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            //打开连接地址
                            String addr = qlMobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(addr)) {
                                // An address that starts with http opens in the browser through
                                // ACTION_VIEW; any other address is read as comma fields, and the
                                // first character of the second field becomes the protocol index,
                                // so "a,5x" gives "5".
                                if (addr.toLowerCase().startsWith("http") || addr.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(addr);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = addr.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    // Starts the questionnaire chain: reply 36 asks for 37, reply
                                    // 37 asks for 39, and reply 39 opens RiskCheckActivity.
                                    requestProtocolIndex(protocolIndex);
                                }
                            }
                            // Ends handling for keys 3 and 4, so the ForceRiskBJ "2" block below
                            // is never reached from here.
                            return;
                        }
                    }
                    // Read only for the "2" case; "1" means the pressed key must be reported to
                    // the server.
                    String mutualBj = qlMobileApp.qqAccountInfo.mBasicInfo.MutualBJ;
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(mutualBj)) {
                                // Key 0 only reports the choice; the login does not continue.
                                sendMutualInfo(button.key);
                            }
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            if ("1".equals(mutualBj)) {
                                sendMutualInfo(button.key);
                                continueLogin();
                            } else {
                                continueLogin();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            //打开连接地址
                            String addr = qlMobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(addr)) {
                                if (addr.toLowerCase().startsWith("http") || addr.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(addr);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = addr.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestProtocolIndex(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            // Tagged "riskInfo" on the support fragment manager.
            dialog.show(getSupportFragmentManager(), "riskInfo");
        }
    }

    /*****************
     * 校验图形验证码
     **************/
    private boolean checkAuthCode() {
        // Any security mode other than 0 skips the local captcha, and the check also passes
        // whenever authCodeMode is not 1.
        if (safeType != 0) {
            return true;
        }
        String authCode = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (authCode.length() < 1) {
                showToast("请输入验证码!");
                return false;
            } else if (!currentAuthCode.equals(authCode)) {
                showToast("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }

        return true;
    }

    /*****************
     * 刷新验证码
     **************/
    private void refreshAuthCode() {
        // Four characters; the same text is both drawn and stored for checkAuthCode.
        currentAuthCode = codeGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(codeGenerator.createCaptchaImage(currentAuthCode));
        codeGenerator.createCaptchaImage(currentAuthCode).getBitmap().recycle();
        // In debug builds with mode 0 the field is filled with the answer; otherwise it is cleared
        // on every refresh so old input does not remain.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(currentAuthCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /*****************
     * 继续登录
     **************/
    private void continueLogin() {//继续登录
        // loginType "1" forces a change of the command password first; when that succeeds, reply
        // 100 with arg1 25 runs the same finishing steps as the else branch.
        if ("1".equals(qlMobileApp.qqAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            // Marks the trade login active before startTradeSession routes and finish closes this
            // screen.
            qlMobileApp.isTradeLogin = true;
            startTradeSession();
            saveLoginTime();
            finish();
        }
    }

    /*****************
     * 加载配置文件的账户类型、安全方式
     **************/
    private void loadTradeConfig() {
        // Fetched lazily; showBrokerInfo assigns a fresh config before calling this method, so
        // broker changes are picked up.
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();

        // Both keys hold "|"-separated entries made of comma fields: account types take the label
        // from field 1 and the type from field 2, while security modes take the label from field 1
        // and the type from field 3.
        String sDenounceType = tradeCfg.getValue("login", "账号类型", "");
        final String sAuthcodeType = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        DebugLog.logInfo(TAG, "账号类型:" + sDenounceType);
        DebugLog.logInfo(TAG, "安全方式:" + sAuthcodeType);

        //account type deal
        String[] info = sDenounceType.split("\\|");
        // Both arrays are cleared before they are rebuilt, so repeated calls do not pile up old
        // entries.
        authTypes.clear();

        int defaultAccType = -1;
        accountTypes.clear();
        if (info.length > 0) {
            for (int i = 0; i < info.length; i++) {
                AuthTypeItem item = new AuthTypeItem();
                item.label = StringUtils.extractToken(info[i], 1, ',');
                item.type = StringUtils.parseIntAtIndex(info[i], 2, ',');
                int needcheck = StringUtils.parseIntAtIndex(info[i], 3, ',');
                accountTypes.put(i, item);
            }
        }

        // A type saved from the account type dialog wins; otherwise the first configured entry is
        // used.
        defaultAccType = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (defaultAccType == -1) {
            defaultAccType = accountTypes.get(0).type;
        }
        // Type 7 means the account entered is a customer number; every other type is labelled as a
        // fund account.
        if (defaultAccType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        // accountType is what doLogin sends and what showAccountTypeDialog marks as selected.
        accountType = defaultAccType;

        //auth type deal
        String[] auString = sAuthcodeType.split("\\|");
        // Security mode entries are parsed with a different field order than account types; see
        // the note on the config keys above.
        if (info.length > 0) {
            for (int i = 0; i < auString.length; i++) {
                AuthTypeItem item = new AuthTypeItem();
                item.label = StringUtils.extractToken(auString[i], 1, ',');
                item.type = StringUtils.parseIntAtIndex(auString[i], 3, ',');
                int needcheck = StringUtils.parseIntAtIndex(auString[i], 2, ',');

                authTypes.put(i, item);
            }
        }

        // Applies the parsed modes to the captcha row and sets safeType.
        refreshAuthType();
    }

    /**
     * Scans slots 0..COUNTQQ and removes the first whose accName equals loginAccount, then
     * saveAccountInfo appends at COUNTQQ+1. For example, with COUNTQQ 2 and the same account in
     * slot 1, slot 1 is removed, the account is written to slot 3, and 3 is stored; the emptied
     * slot is not refilled.
     */
    private void saveAccount() {
        // 是否保存了相同账号
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            // The slot is loaded twice, once for the null check and once for the name compare.
            if (AccountStore.loadAccount(gson, storage, "QQ_Account" + i) != null
                    && TextUtils.equals(AccountStore.loadAccount(gson, storage, "QQ_Account" + i).accName, loginAccount)) {
                AccountStore.removeAccount(storage, "QQ_Account" + i);
                break;
            }
        }
        saveAccountInfo();

        // Persisted after saveAccountInfo has increased COUNTQQ.
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Chooses the mode: the saved auth_code_qq, else the first configured type. When only one mode
     * is configured it is always used, whatever was saved. Type 0 shows the captcha image with
     * numeric input; other types hide the image, use hidden numeric input and show the check
     * button with that mode's label. When the array is empty, safeType keeps its earlier value.
     */
    private void refreshAuthType() {
        if (authTypes.size() > 0) {
            int defaultAuthType = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (defaultAuthType == -1) {
                defaultAuthType = authTypes.get(0).type;
            }
            // With a single mode the check button shows only in the non-zero case, and onClick
            // ignores it because no choice is possible.
            if (authTypes.size() == 1) {
                defaultAuthType = authTypes.get(0).type;
                if (authTypes.get(0).type == 0) {//普通模式
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {//口令验证码
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authTypes.get(0).label);
                }
            } else {
                // With several modes the button shows the label of the matching mode and stays
                // visible so the user can switch through showAuthTypeDialog.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).type == defaultAuthType) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }

                if (defaultAuthType == 0) {//普通模式
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {//口令验证码
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            safeType = defaultAuthType;
        }
    }

    /*****************
     * 保存登陆时间
     **************/
    private void saveLoginTime() {
        // Local time as year-month-day hours:minutes:seconds, stored encrypted under
        // "login_time_qq".
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = sDateFormat.format(new Date());
        DebugLog.logError("当前时间：" + dateString);
        app.spUtils.putEncryptedString("login_time_qq", "" + dateString);
    }

    //保存登录账户信息
    private void saveAccountInfo() {
        // Incremented before saving, so the new slot key is one past the highest slot used before.
        app.COUNTQQ++;

        Account account = new Account();
        account.accName = loginAccount;
        account.accPwd = tradePassword;
        // One Shares entry is added per shareholder record in gdzhList, keeping only its gdzh
        // code.
        for (AccountInfo.StockHolderInfo info : app.qqAccountInfo.gdzhList) {
            String shareholder = info.gdzh;
            Shares shares = new Shares();
            shares.shaName = shareholder;
            account.lst.add(shares);
        }

        AccountStore.saveAccount(account, gson, storage, "QQ_Account" + app.COUNTQQ);
    }

    /*****************
     * 选择交易服务器
     **************/
    private void chooseTradeServer() {//选择交易服务器
        // Nothing is shown when no server list is stored. Each entry's display name is its '|'
        // field 2; the entry equal to the address now in use is marked and preselected, otherwise
        // index 0 is preselected.
        List<String> addrs = app.spUtils.getStringList("addr_trade_qq");
        final String connAddr = app.mConnectAddress.qqAddress;
        if (addrs == null || addrs.size() < 1) {
            return;
        }
        List<String> names = new ArrayList<>();
        int selectIndex = 0;
        int index = 0;
        for (String s : addrs) {
            String name = StringUtils.extractToken(s, 2, '|');
            if (TextUtils.equals(s, connAddr)) {
                name = name + " (当前连接服务器)";
                selectIndex = index;
            }
            names.add(name);

            index++;
        }
        addressSelecting = true;
        SingleChoiceDialog choiceDialog = new SingleChoiceDialog(this);
        choiceDialog.setDialogTitle("选择交易服务器");
        choiceDialog.setData(names, selectIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String item, int pos) {
                final List<String> listAddr = new ArrayList<>();
                // Only the chosen address goes to connectTrade, so the network object is rebuilt
                // with that single server.
                listAddr.add(addrs.get(pos));
                DebugLog.logInfo("address==选择==>" + listAddr.get(0));
                connectTrade(listAddr);
                addressSelecting = false;
            }
        });
        // Clears the flag on any dismissal, so later failures can show the error dialog again.
        choiceDialog.setOnDismissListener(d -> addressSelecting = false);
        choiceDialog.show();
    }

    /*****************
     * 显示修改口令dialog
     **************/
    private void showChangePwdDialog() {
        // Inflated with no parent; modfiyPwd reads the three fields from this same view when the
        // dialog confirms.
        View contentView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(contentView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int pos) {
                modfiyPwd(contentView);
            }
        });
        dialog.show();
    }

    //修改认证口令
    public void modfiyPwd(View contentView) {
        // Fields are checked in order (old, new, confirm, then new equals confirm); the first
        // failure shows a message and stops without any request.
        EditText oldPwdEt = contentView.findViewById(R.id.et_pwd);
        EditText newPwdEt = contentView.findViewById(R.id.et_newPwd);
        EditText confirmPwdEt = contentView.findViewById(R.id.et_confirmPwd);

        String oldPwd = oldPwdEt.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwd = newPwdEt.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        String confirmPwd = confirmPwdEt.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }

        // Set before the request so that reply 25 stores the new value into the account's basic
        // info.
        commandPassword = newPwd;
        modifyPassword(oldPwd, newPwd, 4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            //账号返回
            savedAccount = data.getStringExtra("account_qq_zjzh");
            // Same masking as on startup: the field shows the masked text while savedAccount keeps
            // the real value.
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Checks run in order: network, account, password, captcha, then the phone-state
        // permission; any failure stops with a message before a connection is attempted.
        if (id == R.id.btn_login_trade) {//登录
            String account = accountEdit.getText().toString().trim();
            tradePassword = passwordEdit.getText().toString().trim();

            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }

            if (TextUtils.isEmpty(account)) {
                showToastMessage("输入账户不能为空！");
                return;
            }

            // If the field still shows the masked saved account, fallbackIfMasked is expected to
            // return savedAccount; typed text is used otherwise.
            loginAccount = StringUtils.fallbackIfMasked(account, savedAccount);

            if (TextUtils.isEmpty(tradePassword)) {
                showToastMessage("输入密码不能为空！");
                return;
            }

            if (!checkAuthCode()) return;
            // Without the permission, request code 122 is used and the connection continues in
            // onRequestPermissionsResult whatever the user answers.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(activity);
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                connectTrade(addressList);
            }
        } else if (id == R.id.layout_loginqq_on) {//弹出时长选择
            // The chosen minutes are shown, stored encrypted and copied into app.ProgressTimeQQ,
            // matching how initListener restores them.
            timePopup = new LoginProgressPopup(this, 0);
            timePopup.setAnimationStyle(R.style.PopupAnimation);
            if (timePopup.isShowing()) {
                timePopup.dismiss();
            } else {
                timePopup.showAtLocation(qqPopupLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                timePopup.isShowing();
                timePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String minute) {
                        minuteView.setText(minute + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", minute);
                        app.ProgressTimeQQ = minute;
                    }
                });
            }
        } else if (id == R.id.tv_back) {
            setCancelResult();
            finish();
        } else if (id == R.id.iv_user) {//启动账号管理界面
            // Opens the account manager with request code 0; a picked account comes back as result
            // 577.
            Intent intent2 = new Intent(this, AccountManageActivity.class);
            intent2.putExtra("from_which_page_account", 13);
            startActivityForResult(intent2, 0);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypes.size());
            // The dialog opens only when there is more than one type to choose from.
            if(accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            // Same rule for security modes: a single mode offers no choice.
            if(authTypes.size() <= 1) {
                return;
            }
            showAuthTypeDialog(authTypes);
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops screenshots and hides the window in the recent apps view when the
        // config disables screenshots on password screens.
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Delivered on the main thread after a broker is chosen; a null broker is ignored, otherwise
     * it is shown and persisted so initBrokers can restore it next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo broker = event.getBrokers();
        if (broker == null) {
            return;
        }
        showBrokerInfo(broker);
        //持久化
        app.spUtils.putInt("brokers_code", broker.qsdm);
        app.spUtils.putEncryptedString("brokers_name", broker.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTrade(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(addressList);
                }
                break;
            default:
                break;
        }
    }

    /*****************
     * 处理交易连接的回复消息：100 成功，102 错误，106 登录失败，204 连接失败
     **************/
    @Override
    public void onMessage(Message msg) {
        // Every failure case (204, 102, 106) redraws the captcha, because the user must enter the
        // form again.
        switch (msg.what) {
            case 204:
                dismissLoading();
                // Only when the network is up does the dialog appear, and its OK button leads to
                // the server choice; offline, a short toast is shown.
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 102:
                // Handled only when the payload is text and isSubHandError is false.
                if (msg.obj instanceof String && !isSubHandError) {
                    String errorMsg = (String) msg.obj;
                    int qsdm = iniFile.getInt("login", "qsdm", 0);

                    //绑定mac
                    if (qsdm == 34 && errorMsg.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginTradeAccount(loginAccount, tradePassword, accountType);//执行登录
                        return;
                    }

                    dismissLoading();
                    if (errorMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else {
                        // The server's message is toasted only when no error dialog is visible.
                        if (tipDialog == null || !tipDialog.isShowing()) {
                            showToast((String) msg.obj);
                        }
                    }
                }
                refreshAuthCode();
                break;
            case 106:
                dismissLoading();
                // Clears the login flag; arg1 1 shows the connection dialog, and otherwise any
                // text payload is shown as a message.
                this.app.isTradeLogin = false;
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToastMessage((String) msg.obj);
                }
                refreshAuthCode();
                break;
            case 100:
                // arg1 0 follows a connect call: the password and the auth field are read again
                // from the form and the login request is sent on the open connection.
                if (msg.arg1 == 0) {

                    tradePassword = passwordEdit.getText().toString().trim();
                    commandPassword = authCodeEdit.getText().toString().trim();
                    loginTradeAccount(loginAccount, tradePassword, accountType);//执行登录
                } else if (msg.arg1 == 1) {
                    // arg1 1: safeType and accountType are written into basic info before
                    // getEchoInfo is read, and the passwords are kept for the later modify and
                    // questionnaire requests.
                    dismissLoading();

                    app.qqAccountInfo.mBasicInfo.safeType = safeType;
                    app.qqAccountInfo.mBasicInfo.accountType = accountType;
                    qlMobileApp.echoInfo = qlMobileApp.qqAccountInfo.mBasicInfo.getEchoInfo();
                    app.qqAccountInfo.mBasicInfo.PassWord = tradePassword;
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    app.spUtils.putBoolean("isRemindLastLoginInfor", true);

                    // An account hint, when present, is shown first; its button then leads on to
                    // the risk dialog.
                    String accountHint = qlMobileApp.qqAccountInfo.mBasicInfo.AccountHint;
                    if (!TextUtils.isEmpty(accountHint)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("dialog_content", accountHint);
                        bundle.putString("dialog_button", getString(R.string.ql_ok));
                        final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                            @Override
                            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                dialog.dismiss();
                                showRiskInfo();//继续显示风险提示
                            }
                        });
                        dialog.show(getSupportFragmentManager(), "accounthint");
                    } else {
                        showRiskInfo();
                    }
                }
                //口令修改成功
                else if (msg.arg1 == 25) {
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    app.isTradeLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    finish();
                } else if (msg.arg1 == 36) {//请求获取风险测试题
                    DebugLog.logError(TAG, "handlerRecvMsg: " + "取试题信息成功");
                    RecordSet record = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    // Builds one entry per record row; the title joins number and text, so
                    // question 3 with text "X" becomes "3、X".
                    for (int i = 0, count = record.getCount(); i < count; i++) {
                        record.getNumber(i);
                        int questNo = record.getLength(682);//题号

                        String question = record.getText(685);//题目内容
                        RiskCheckData riskCheckData = new RiskCheckData();
                        riskCheckData.questNo = questNo;
                        riskCheckData.title = questNo + "、" + question;
                        riskQuestions.add(riskCheckData);
                    }
                    requestRiskQuestions(protocolIndex);//查询到题号后，去请求题卷中第一题的选项
                } else if (msg.arg1 == 37) {//请求获取问题答案
                    DebugLog.logError(TAG, "handlerRecvMsg: " + "取取答案信息成功");
                    RecordSet record = (RecordSet) msg.obj;
                    for (int i = 0, count = record.getCount(); i < count; i++) {
                        record.getNumber(i);
                        String answer = record.getText(687);//答案
                        // Rows are grouped four per question: rows 0-3 go to question 0 and rows
                        // 8-11 to question 2, so the list from reply 36 must be in the same order
                        // and long enough.
                        int currentQuest = i / 4;//每题4个选项
                        List<String> chooseItem = riskQuestions.get(currentQuest).chooseItem;
                        chooseItem.add(answer);
                    }
                    // Moves the chain on to request 39, whose reply carries the paper title.
                    requestRiskAnswers(protocolIndex);
                } else if (msg.arg1 == 39) {//请求题卷信息
                    DebugLog.logError(TAG, "handlerRecvMsg: " + "取试卷信息成功");
                    RecordSet record = (RecordSet) msg.obj;
                    String paperTitle = record.getText(693);//试卷标题
                    try {
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        // riskQuestions is an ArrayList, which lets it pass through the bundle as
                        // Serializable.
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
     * Counts occurrences by searching again from one past each match, so overlapping matches
     * count; "a|b|c" with "|" gives 2 and "||" gives 2. The -2 start becomes -1 on the first pass
     * so the search begins at 0 without ending the loop at once.
     */
    private int countSubstring(String data, String sub) {
        int index = -2, count = 0;//index默认值绝对不能为-1!
        while (index != -1) {
            index = index == -2 ? -1 : index;//针对首次条件
            index = data.indexOf(sub, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * One entry from the config: the label shown in dialogs and the numeric type code compared
     * against accountType or safeType.
     */
    private class AuthTypeItem {
        public String label = "";
        public int type;
    }

    //选择账号类型
    private void showAccountTypeDialog(final SparseArray<AuthTypeItem> types) {
        // Preselects the entry whose type equals accountType (the last match wins; 0 if none
        // match). The choice is saved to account_type_qq, which loadTradeConfig prefers on the
        // next load.
        int selectIndex = 0;
        final String[] names = new String[types.size()];
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).type == accountType) {
                selectIndex = i;
            }
            names[i] = types.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(names, selectIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int pos) {
                app.spUtils.putInt("account_type_qq", types.get(pos).type);
                accountType = types.get(pos).type;
                if (types.get(pos).type == 7) {//账号类型为7时，代表输入的账号是客户号
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    //在后台获取IP地址后执行登录
    public void loginTradeAccount(final String account, final String tradePwd, final int type) {

        // The IP address is read inside the CallbackUtil callback, and doLogin then builds and
        // sends the request with it.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                doLogin(account, tradePwd, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    private void doLogin(String account, String tradePwd, int type, String iP) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);

        // Points the network at this screen's handler so the reply reaches onMessage.
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean data = new TradeLoginBean();
        data.type = type;//账户类型
        data.att = 6;
        data.market = 0;
        data.account = account;
        data.tradePwd = tradePwd;
        data.phone = app.spUtils.getString2("phone");//手机号
        data.ip = iP;
        data.mac = DeviceInfoUtil.getMacAddress2(this);
        data.imei = app.IMEI;
        data.imsi = app.IMSI;
        data.iccid = app.ICCID;
        data.lineNumber = app.LINENUMBER;
        data.version = "V5.4.0.63(20210309)";
        data.code_yyb = app.yybCode;//营业部编号

        // Device model and OS release joined by a comma.
        data.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;

        //安全方式为4时发送输入的安全认证码
        if (safeType == 4) {
            // Only mode 4 sends the auth field's text; every other mode sends an empty safePwd
            // along with its type.
            data.safeType = safeType;
            data.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            data.safeType = safeType;
            data.safePwd = "";
        }

        // Taken from the trade config's base/ver key, set in loadTradeConfig.
        data.fileVersion = app.fileVersion;
        app.mTradeqqNet.login(data);
        Gson gson = new Gson();
        app.spUtils.putEncryptedString("qqlogin_info", gson.toJson(data));
    }

    //显示券商信息并更新交易地址列表
    private void showBrokerInfo(BrokersInfo broker) {
        // Looks up the broker icon as a mipmap named "appicon_" plus qsdm (for example, appicon_34
        // for qsdm 34) and falls back to login_icon when getIdentifier returns 0.
        brokerNameView.setText(broker.qsName);
        app.mBrokersInfo = broker;

        //需要显示的券商信息
        String iconName = "appicon_" + broker.qsdm;
        int identifier = getResources().getIdentifier(iconName, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + identifier);
        brokerIconView.setImageResource(identifier == 0
                ? R.mipmap.login_icon : identifier);

        //所有的行情服务器，过滤其中
        Set<String> addrSet = new HashSet<>();
        // Candidate servers come from the stored addr_list and the bundled brokers.cfg. Keys
        // addr1..addrN are read, where N is the number of "|" characters, stopping at the first
        // missing key. Only entries containing the broker name and not containing 股票 are kept, and
        // the HashSet removes duplicates but does not keep order.
        String addrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(addrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + addrList);
            int count = countSubstring(addrList, "|");
            for (int i = 1; i <= count; i++) {
                String serverAddr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serverAddr))
                    break;
                if (serverAddr
                        .contains(broker.qsName) && !serverAddr.contains("股票")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + serverAddr);
                    addrSet.add(serverAddr);
                }
            }
        }
        IniFile iniConfig = new IniFile();
        iniConfig.parse(iniConfig.readAsset(appContext, "brokers.cfg"));
        String addressList = iniConfig.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addressList);
        int count = countSubstring(addressList, "|");
        for (int i = 1; i <= count; i++) {
            String localAddr = StringUtils.extractField(addressList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(localAddr))
                break;
            if (localAddr.contains(broker.qsName) && !localAddr.contains("股票")) {
                DebugLog.logInfo(TAG, "localaddr:" + localAddr);
                addrSet.add(localAddr);
            }
        }

        final List<String> addrList2 = new ArrayList<>();
        addrList2.addAll(addrSet);
        for (String adr : addrList2) {
            DebugLog.logInfo(TAG, "Final addr--->" + adr);
        }
        // Saved for chooseTradeServer; addressList is then narrowed again by the saved server
        // selection.
        app.spUtils.putStringList(addrList2, "addr_trade_qq");
        this.addressList = filterAddresses(addrList2, app.spUtils.getString2("select_addr_trade_qq"));
        // The config is reset and fetched again before loadTradeConfig, so account types and
        // security modes follow the new broker.
        app.resetConfigurationFile();

        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Returns a list holding only the first address that contains select; with an empty select or
     * no match it returns the input list itself. With ["A|x","B|y"], select "B" gives ["B|y"] and
     * select "Z" gives both entries.
     */
    private List<String> filterAddresses(List<String> addrs, String select) {
        List<String> addresses = new ArrayList<>();
        if (!TextUtils.isEmpty(select)) {
            for (String s : addrs) {
                if (s.contains(select)) {
                    addresses.add(s);
                    break;
                }
            }
        }
        if (addresses.size() == 0) {
            addresses = addrs;
        }
        return addresses;
    }

    /**
     * Clears the selection flag and shows the loading view. If initQqTradeNet leaves no network
     * object, it reports that no address exists and stops. Otherwise it connects when
     * disconnected, or starts the option session on the live connection; the reply comes back to
     * onMessage.
     */
    private void connectTrade(List<String> addressList) {
        addressSelecting = false;
        showLoading("登录中，请稍侯...");

        app.initQqTradeNet(addressList);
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
     * Uses the account and trade password stored in basic info at login with the old and new
     * values; the success reply is 100 with arg1 25. modfiyPwd passes type 4.
     */
    private void modifyPassword(String oldPwd, String newPwd, int type) {
        app.mTradeqqNet.setHandler(handler);

        ModfiyPwdBean data = new ModfiyPwdBean();
        data.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        data.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        data.pwd = oldPwd;
        data.newPwd = newPwd;
        data.pwdType = type;

        app.mTradeqqNet.requestModifyPwd(data);
    }

    /**
     * Does nothing while the server choice dialog is open. Any visible dialog is closed and
     * replaced, OK opens the server choice, and any exception while building or showing the dialog
     * is logged and swallowed.
     */
    private void showErrorDialog(String msg) {
        if (addressSelecting) return;

        try {
            if (tipDialog != null && tipDialog.isShowing()) {
                tipDialog.cancel();
                tipDialog.dismiss();
                tipDialog = null;
            }
            tipDialog = new DialogUtils(this, "提示", msg, null, true);
            tipDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    tipDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    chooseTradeServer();
                    tipDialog.dismiss();
                }
            });
            tipDialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Preselects the entry whose type equals safeType. The choice is saved to auth_code_qq for
     * refreshAuthType; type 0 shows the image and draws a new captcha, other types hide it and
     * clear the field, and the button takes the chosen label.
     */
    private void showAuthTypeDialog(final SparseArray<AuthTypeItem> types) {
        int selectIndex = 0;
        final String[] names = new String[types.size()];
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).type == safeType) {
                selectIndex = i;
            }
            names[i] = types.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(names, selectIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int pos) {
                app.spUtils.putInt("auth_code_qq", types.get(pos).type);
                safeType = types.get(pos).type;
                if (types.get(pos).type == 0) {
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

                checkButton.setText(item);
            }
        });
        dialog.show();
    }

    /**
     * 发送双开提示的选择结果
     */
    private void sendMutualInfo(String mutualValue) {
        // Reports the pressed risk dialog button key for the logged-in account; only called when
        // MutualBJ is "1".
        qlMobileApp.mTradeqqNet.setHandler(handler);

        SdxInfo data = new SdxInfo();
        data.zjzh = qlMobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        data.tradePwd = qlMobileApp.qqAccountInfo.mBasicInfo.PassWord;
        data.mutualValue = mutualValue;//选择按钮值

        qlMobileApp.mTradeqqNet.sendMutualInfo(data);
    }

    /**
     * 请求协议编号
     */
    private void requestProtocolIndex(String type) {
        // Sends request 36 with the protocol index; its reply (arg1 36) fills riskQuestions.
        qlMobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo data = new SdxInfo();
        data.zjzh = qlMobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        data.tradePwd = qlMobileApp.qqAccountInfo.mBasicInfo.PassWord;
        data.ProtocalIndex = type;//协议编号
        qlMobileApp.mTradeqqNet.requestSdx36(data);
    }

    /**
     * 请求题目列表
     */
    private void requestRiskQuestions(String type) {
        // Sends request 37; its reply (arg1 37) adds the options to each question.
        qlMobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo data = new SdxInfo();
        data.zjzh = qlMobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        data.tradePwd = qlMobileApp.qqAccountInfo.mBasicInfo.PassWord;
        data.ProtocalIndex = type;//协议编号
        qlMobileApp.mTradeqqNet.requestSdx37(data);
    }

    /**
     * 请求题目答案
     */
    private void requestRiskAnswers(String type) {
        // Sends request 39; its reply (arg1 39) carries the paper title and opens
        // RiskCheckActivity.
        qlMobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo data = new SdxInfo();
        data.zjzh = qlMobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        data.tradePwd = qlMobileApp.qqAccountInfo.mBasicInfo.PassWord;
        data.ProtocalIndex = type;//协议编号
        qlMobileApp.mTradeqqNet.requestSdx39(data);
    }
}
