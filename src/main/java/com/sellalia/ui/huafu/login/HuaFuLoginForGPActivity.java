/*
 * Signs a user in to the stock trading connection and then sends them on to the screen the caller
 * asked for. Setup reads the broker, account-type and security-mode options from INI configs and
 * fills the form. A login click checks the input and the local captcha, asks for phone-state
 * permission, then connects through app.mTradegpNet with this activity's handler. Replies arrive
 * in onMessage. After the server accepts the login, optional account-hint and risk dialogs run,
 * then proceedLogin, and finally onLoginSuccess. The steps share the app singleton and the fields
 * accountName, tradePwd, commandPwd, authType and accountType.
 */
package com.sellalia.ui.huafu.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import trade.protocol.TradeConnection;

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
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.policy.activity.QLPolicyTradeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.ui.zhongshan.login.ZhongShanLoginForGPActivity;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 登录界面
 */
@SuppressWarnings("deprecation")
public class HuaFuLoginForGPActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tag passed to every DebugLog and Log call in this activity.
     */
    private static final String logTag = ZhongShanLoginForGPActivity.class.getSimpleName();

    /**
     * Read from the "from_which_page" extra, with -1 when the extra is absent. Value 2 makes
     * cancel use setResult instead of an EventBus LoginEvent. Value 3 leaves the account field
     * blank. onLoginSuccess uses 2, 3, 5, 9, 10, 14 and 18 to pick where to go after login.
     */
    private int fromWhere = -1;
    public Gson gson = new Gson();
    private EditText accountInput;
    private EditText passwordInput;
    /**
     * Addresses handed to connectTrade on a login click or after the permission reply.
     * initListener and showBroker set it through filterAddresses, so it holds either the one entry
     * matching the stored selection or the whole list.
     */
    private List<String> addressList;
    /**
     * True while the server picker is open. showErrorDialog returns early while it is set, so a
     * connection error cannot open a second dialog over the picker. The picker's choice, its
     * dismissal and connectTrade all clear it.
     */
    private boolean addressSelecting;
    /**
     * Error dialog built by showErrorDialog, which replaces it on each call. onMessage case 102
     * checks it so that no toast is shown while it is visible.
     */
    private DialogUtils dialog;
    private TextView titleView;
    private TextView backView;
    private Button loginButton;
    private LinearLayout loginLayout;
    private TextView minuteView;
    private ImageView userIcon;
    LoginProgressPopup timePopup;
    /**
     * Created only when the trade config requires a branch. It feeds the spinner from branchNames.
     */
    private BranchAdapter branchAdapter = null;
    /**
     * 1 when the trade config value "是否需要设置营业部" is exactly "yes", otherwise -1. It controls
     * whether the branch row is shown and whether saveBusinessCode persists anything.
     */
    private int needBranch = -1;
    private String branchInfo = "";
    private ImageView yybIconView;
    /**
     * Spinner position recorded by BranchAdapter.getView when it draws the selected row.
     * saveBusinessCode stores it as "Busines_Code", and getBusinessCode reads it back to restore
     * the selection.
     */
    private int branchIndex = -1;
    /**
     * Static, so it is shared by every instance of this activity. Each entry is "name,code"; a
     * slot stays null when its config value is empty.
     */
    private static String[] branchNames = null;
    private Spinner branchSpinner;
    private RelativeLayout branchLayout;
    private EditText authCodeInput;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    /**
     * Last captcha text produced by refreshAuthCode. validateAuthCode compares it with the user's
     * input, and the comparison is case-sensitive.
     */
    private String authCode;
    /**
     * Read from iniFile section LoginAuthCode, key authcode, defaulting to 0. Only 1 shows the
     * captcha row and turns on the captcha check in validateAuthCode.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    protected IniFile zhongtaiConfig;
    /**
     * Loaded lazily from app.getTradeCfg(). showBroker replaces it after the app reloads the
     * configuration for a new broker.
     */
    private IniFile tradeConfig = null;
    private TextView accountTypeView;
    /**
     * Account-type options keyed 0..n-1 in config order. A code of 7 gets the "客户号" label; any
     * other code gets the "资金账号" label.
     */
    private SparseArray<LoginOption> loginTypes = new SparseArray<LoginOption>();
    /**
     * Selected security-mode code. 0 means the local captcha is checked on the device; 4 sends the
     * typed value as safePwd in the login request; any other code sends an empty safePwd.
     */
    private int authType;
    private Button authTypeButton;
    private SparseArray<LoginOption> authTypes = new SparseArray<LoginOption>();
    private int accountType;
    private TextView clearView;
    private TextView brokerNameView;
    private ImageView brokerIconView;
    private QlMobileApp mobileApp;
    /**
     * The next three fields are captured when login is clicked and read again when the connection
     * reply arrives. After the server accepts the login, they are copied into
     * app.gpAccountInfo.mBasicInfo.
     */
    private String accountName;
    private String tradePwd;
    private String commandPwd;
    public PreferenceHelper cacheStore;// 数据缓存相关

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the app config disables screenshots on password screens, FLAG_SECURE stops Android
        // from capturing this window or showing it on non-secure displays.
        super.onCreate(savedInstanceState);
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            // 禁止截屏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Tells the caller that login was abandoned. A caller that started this screen for a result
     * (fromWhere 2) gets RESULT_CANCELED; every other caller gets a LoginEvent carrying
     * RESULT_CANCELED on the default EventBus.
     */
    private void setCancelResult() {
        if (fromWhere == 2) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            EventBus.getDefault().post(new LoginEvent(Activity.RESULT_CANCELED));
        }
    }

    @Override
    protected void initParams() {
        Intent intentParms = getIntent();
        fromWhere = intentParms.getIntExtra("from_which_page", -1);
        intentParms.getStringExtra("go_sy");
        // Decides whether the captcha row is used; initListener and validateAuthCode read this
        // value.
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        // The findViewById calls below find views only if the layout from initData has already
        // been set.
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIconView = findViewById(R.id.iv_qsicon);
        accountInput = findViewById(R.id.et_user);
        passwordInput = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        loginLayout = findViewById(R.id.layout_logingp_on);
        minuteView = findViewById(R.id.tv_logingp_minute);
        branchSpinner = findViewById(R.id.spinner_yyb);
        TextView branchLabel = findViewById(R.id.tv_yyb);
        branchLayout = findViewById(R.id.rl_yyb_code);
        yybIconView = findViewById(R.id.iv_yyb2);
        userIcon = findViewById(R.id.iv_user);
        authCodeInput = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);
        cacheStore = PreferenceHelper.getInstance(this);
        // Restores the number of saved-account slots. saveAccountRecord increments it, and
        // saveAccount writes it back under the same key.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        authTypeButton = findViewById(R.id.bt_check);
        // Shows the clear button while the account field has text and hides it when the field is
        // empty.
        accountInput.addTextChangedListener(clearWatcher);
    }

    @Override
    protected void initOther() {
        // Every listener below is this activity, so every click goes through the view-id switch in
        // onClick.
        backView.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authTypeButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        branchLayout.setOnClickListener(this);
        yybIconView.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initListener() {
        // initBrokers calls showBroker when it restores a broker, and showBroker already reloads
        // the login config. The call on the next line covers the case where no broker was
        // restored.
        initBrokers();
        loadLoginConfig();
        titleView.setText(R.string.ql_gp_trade_login);

        // Prefill order for the account field: the "account_gp_zjzh" extra first, then an empty
        // field when fromWhere is 3, otherwise the last account saved under "account_gp".
        String accountNo = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(accountNo)) {
            if (fromWhere == 3) {
                accountNo = "";
            } else {
                accountNo = app.spUtils.getString2("account_gp");
            }
        }
        accountInput.setText(accountNo);
        // Places the cursor after the prefilled account text.
        accountInput.setSelection(accountInput.getText().toString().trim().length());

        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            // Generates the first captcha so the image and authCode are filled before the user
            // types.
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // A stored popup choice overrides the app default, and it is copied into
        // app.ProgressTimeGP so that both places agree.
        String grogressT = app.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(grogressT)) {
            minuteView.setText(grogressT + "分钟");
            app.ProgressTimeGP = grogressT;
        } else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }
        // Narrows the stored server list to the previously selected address when one is stored and
        // matches an entry.
        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString2("select_addr_trade_gp"));
    }

    /**
     * 初始化参数
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        // 短信验证版本
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            // With the SMS switch set to 1 and no phone number stored, phone verification runs
            // first. If it returns RESULT_CANCELED, onActivityResult finishes this screen.
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {//1进入短信验证
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        // The layout is set here, so every findViewById in initParams depends on this line running
        // first.
        setContentView(R.layout.ql_activity_login_gp_huafu);
        mobileApp = QlMobileApp.getInstance();
    }

    /**
     * 显示券商基本信息
     */
    public void initBrokers() {
        // Returns at once unless login/qsdm is 0; a missing key reads as -1 and also returns.
        int qsCode = iniFile.getInt("login", "qsdm", -1);
        if (qsCode != 0) return;

        // A stored brokers_code of 0 means no broker has been chosen, so the prompt text is shown
        // instead.
        int code = app.spUtils.getInt("brokers_code");
        if (code != 0){
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            showBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The account row opens the broker picker only when no broker info is known or no trade
        // session is logged in.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * Parses the '|'-separated lists "账号类型" and "安全方式" from the trade config's login section into
     * loginTypes and authTypes, with ',' separating the fields of each item. An account item takes
     * token 1 as label and token 2 as code; an auth item takes token 1 as label and token 3 as
     * code. It also copies base/ver into app.fileVersion, which is later sent in the login
     * request.
     */
    private void loadLoginConfig() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        String accountTypes = tradeConfig.getValue("login", "账号类型", "");
        String authTypeValues = tradeConfig.getValue("login", "安全方式", "");
        app.fileVersion = tradeConfig.getValue("base", "ver", "");

        // The bar is escaped because split takes a regular expression. An empty config value still
        // splits into one empty item, so one option is stored.
        String[] accountItems = accountTypes.split("\\|");
        loginTypes.clear();
        if (accountItems.length > 0) {
            for (int i = 0; i < accountItems.length; i++) {
                String text = StringUtils.extractToken(accountItems[i], 1, ',');
                int value = StringUtils.parseIntAtIndex(accountItems[i], 2, ',');
                StringUtils.parseIntAtIndex(accountItems[i], 3, ',');
                LoginOption option = new LoginOption();
                option.label = text;
                option.code = value;
                loginTypes.put(i, option);
            }
        }

        // A saved choice wins; with no saved choice (-1), the first option's code is used.
        int zjzh = app.spUtils.getIntWithDefault("account_type_gp", -1);
        if (zjzh == -1) {
            zjzh = loginTypes.get(0).code;
        }
        if (zjzh == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = zjzh;

        String[] authItems = authTypeValues.split("\\|");
        authTypes.clear();
        if (accountItems.length > 0) {
            for (int i = 0; i < authItems.length; i++) {
                String text = StringUtils.extractToken(authItems[i], 1, ',');
                int value = StringUtils.parseIntAtIndex(authItems[i], 3, ',');
                StringUtils.parseIntAtIndex(authItems[i], 2, ',');
                LoginOption option = new LoginOption();
                option.label = text;
                option.code = value;
                authTypes.put(i, option);
            }
        }
        // Must run after authTypes is filled, because it picks the visible security mode from that
        // list.
        applyAuthCodeMode();
        loadBranchConfig();
    }

    /**
     * Re-saves the current account as the newest slot. It scans slots GP_Account0 through
     * GP_Account{COUNTGP} and removes the first one whose accName equals accountName, then appends
     * a new record and persists the counter. For example, with COUNTGP 3 and the account in slot
     * 2, slot 2 is removed, the record goes to slot 4, and COUNTGP becomes 4. The counter never
     * goes down here.
     */
    private void saveAccount() {
        // 删除同名的已保存账号后重新保存
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, cacheStore, "GP_Account" + i) != null
                    && TextUtils.equals(AccountStore.loadAccount(gson, cacheStore, "GP_Account" + i).accName, accountName)) {
                AccountStore.removeAccount(cacheStore, "GP_Account" + i);
                break;
            }
        }
        saveAccountRecord();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * Picks authType from the saved "auth_code_gp" value, falling back to the first option, and
     * sets up the input row to match. Code 0 shows the captcha image and plain numeric input. Any
     * other code hides the image, masks the numeric input and clears it. With a single option,
     * that option is forced and the picker button is hidden in captcha mode. If the saved code
     * matches none of several options, the button label is left unchanged.
     */
    private void applyAuthCodeMode() {
        if (authTypes.size() <= 0) return;

        int authCode = app.spUtils.getIntWithDefault("auth_code_gp", -1);
        if (authCode == -1) {
            authCode = authTypes.get(0).code;
        }
        if (authTypes.size() == 1) {
            authCode = authTypes.get(0).code;
            if (authTypes.get(0).code == 0) {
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
                authTypeButton.setText(authTypes.get(0).label);
            }
        } else {
            for (int i = 0; i < authTypes.size(); i++) {
                if (authTypes.get(i).code == authCode) {
                    authTypeButton.setText(authTypes.get(i).label);
                    break;
                }
            }
            if (authCode == 0) {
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
        authType = authCode;
    }

    /**
     * Opens a list of auth modes with the current authType preselected; if codes repeat, the last
     * match wins. A choice is persisted under "auth_code_gp" and updates authType. The input row
     * is then set up as in applyAuthCodeMode, and a fresh captcha is generated when switching to
     * code 0.
     */
    private void showAuthTypePicker(SparseArray<LoginOption> options) {
        int initSelect = 0;
        String[] labels = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == authType) {
                initSelect = i;
            }
            labels[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(labels, initSelect, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String label, int position) {
                app.spUtils.putInt("auth_code_gp", options.get(position).code);
                authType = options.get(position).code;
                if (options.get(position).code == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                authTypeButton.setText(label);
            }
        });
        dialog.show();
    }

    /**
     * Persists the branch spinner position only when a branch is required, so a later login can
     * restore it.
     */
    private void saveBusinessCode() {
        if (needBranch == 1) {
            app.spUtils.putInt("Busines_Code", branchIndex);
        }
    }

    /**
     * 保存当前用户帐户，交易密码不保存
     */
    private void saveAccountRecord() {
        // The counter is incremented first, so the new record's slot number equals the updated
        // COUNTGP.
        app.COUNTGP = app.COUNTGP + 1;
        //保存登录账号
        Account account = new Account();
        String acc_gdtxt = accountName;
        String acc_pwdtxt = tradePwd;
        account.accName = acc_gdtxt;
        // accPwd receives the tradePwd value typed at login.
        account.accPwd = acc_pwdtxt;
        // Adds one Shares entry per shareholder account the server returned in
        // app.gpAccountInfo.gdzhList.
        for (AccountInfo.StockHolderInfo stockHolder : app.gpAccountInfo.gdzhList) {
            String gdzh = stockHolder.gdzh;
            Shares shares = new Shares();
            shares.shaName = gdzh;
            account.lst.add(shares);
        }
        //保存到本地
        AccountStore.saveAccount(account, gson, cacheStore, "GP_Account" + app.COUNTGP);
    }

    /**
     * 保存当前时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Formats the current time as yyyy-MM-dd HH:mm:ss and stores it encrypted under
        // "login_time_gp".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        DebugLog.logError("当前时间：" + str);
        app.spUtils.putEncryptedString("login_time_gp", "" + str);
    }

    /**
     * Shows the branch row only when the trade config asks for it. It then reads the branch count
     * from DepAccount in the trade_zhongtai section and looks up keys dep1 to depN. For example, a
     * count of 2 reads dep1 into slot 0 and dep2 into slot 1. Each non-empty value is stored as
     * token 1 plus ',' plus token 3 parsed as an int.
     */
    private void loadBranchConfig() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        String branchValue = tradeConfig.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(branchValue, "yes")) {
            needBranch = 1;
        } else {
            needBranch = -1;
        }
        // 加载营业部配置
        if (needBranch == 1) {
            branchLayout.setVisibility(View.VISIBLE);
            zhongtaiConfig = app.getTradZtMIniFile();
            int branchCount = zhongtaiConfig.getInt("trade_zhongtai", "DepAccount", 0);
            branchNames = new String[branchCount];
            for (int i = 0; i < branchCount; i++) {
                String key = "dep" + (i + 1);
                String branchName = zhongtaiConfig.getValue("trade_zhongtai", key, "");
                if (branchName.length() > 0) {
                    String name = StringUtils.extractToken(branchName, 1, ',');
                    int companyCode = StringUtils.parseIntAtIndex(branchName, 3, ',');
                    branchNames[i] = name + ',' + companyCode;
                }
            }
            branchAdapter = new BranchAdapter();
            branchSpinner.setAdapter(branchAdapter);
            // Restores the last saved branch position; the adapter records the selected entry when
            // it draws it.
            branchSpinner.setSelection(getBusinessCode());
        } else {
            branchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Makes a new 4-character captcha and sets it as the image background. In debug builds with
     * captcha mode active, the field is filled with the answer. In release builds, the field is
     * cleared.
     */
    private void refreshAuthCode() {
        authCode = codeGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(codeGenerator.createCaptchaImage(authCode));
        Bitmap bitmap = codeGenerator.createCaptchaImage(authCode).getBitmap();
        bitmap.recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeInput.setText(authCode);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * Returns the stored "Busines_Code" spinner position used to restore the branch selection.
     */
    private int getBusinessCode() {
        return !TextUtils.isEmpty(app.spUtils.getInt("Busines_Code") + "") ? app.spUtils.getInt("Busines_Code") : 0;
    }

    /**
     * 展示交易服务器选择界面
     */
    private void showAddressDialog() {
        // Offers the full stored server list, not the filtered addressList. Returns without
        // showing anything when the list is missing or empty.
        List<String> addrs = app.spUtils.getStringList("addr_trade_gp");
        String currentAddr = app.mConnectAddress.gpAddress;
        if (addrs == null || addrs.size() < 1) {
            return;
        }
        int defaultSelect = 0;
        List display = new ArrayList<String>();
        int i = 0;
        for (String a : addrs) {
            // Each entry shows its second '|'-separated token. The entry equal to
            // app.mConnectAddress.gpAddress is marked as current and preselected.
            String tag = StringUtils.extractToken(a, 2, '|');
            if (TextUtils.equals(a, currentAddr)) {
                tag += " (当前连接服务器)";
                defaultSelect = i;
            }
            display.add(tag);
            i++;
        }
        addressSelecting = true;
        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(HuaFuLoginForGPActivity.this);
        singleChoiceDialog.setDialogTitle("选择交易服务器");
        singleChoiceDialog.setData(display, defaultSelect, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String name, int index) {
                List<String> addr = new ArrayList<String>();
                // Connects to the chosen address alone, ignoring the rest of the list.
                addr.add(addrs.get(index));
                DebugLog.logInfo("address==选择==>" + addr.get(0));
                connectTrade(addr);
                addressSelecting = false;
            }
        });
        // Dismissing without a choice also clears the flag, so later connection errors can show
        // their dialog again.
        singleChoiceDialog.setOnDismissListener(d -> addressSelecting = false);
        singleChoiceDialog.show();
    }

    /**
     * 验证码检测
     */
    private boolean validateAuthCode() {
        // Only mode 0 with authCodeMode 1 is checked here; every other combination passes. An
        // empty input shows a toast and fails. A mismatch also fails and regenerates the captcha
        // so the old code cannot be retried.
        if (authType != 0) return true;

        String inputCode = authCodeInput.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        }
        if (inputCode.length() < 1) {
            showToast("请输入验证码!");
            return false;
        } else if (!authCode.equals(inputCode)) {
            showToast("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    /**
     * 提示连接失败，是否重新选择服务器
     */
    private void showErrorDialog(String msg) {
        // Any existing error dialog is closed before the new one is built. OK opens the server
        // picker; cancel only dismisses. Any exception while building or showing the dialog is
        // logged instead of thrown.
        if (addressSelecting) return;
        try {
            if ((dialog != null) && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(HuaFuLoginForGPActivity.this, "提示", msg, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressDialog();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            DebugLog.logError(logTag + "--->" + "DialogShow:" + e.toString());
        }
    }

    /**
     * Opens the account-type list with the current accountType preselected. A choice is persisted
     * under "account_type_gp", updates accountType, and switches the label to "客户号" for code 7 or
     * "资金账号" otherwise.
     */
    private void showAccountTypePicker(SparseArray<LoginOption> options) {
        int initSelect = 0;
        String[] labels = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType) {
                initSelect = i;
            }
            labels[i] = options.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(labels, initSelect, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String label, int position) {
                app.spUtils.putInt("account_type_gp", options.get(position).code);
                accountType = options.get(position).code;//重新赋值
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
     * 更新当前券商信息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent entity) {
        BrokersInfo brokersInfo = entity.getBrokers();
        if (brokersInfo == null) return;

        showBroker(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }

    /**
     * Makes the broker current and rebuilds its trading server list. The icon is looked up by
     * resource name appicon_<qsdm> and falls back to login_icon when getIdentifier returns 0.
     * Addresses come from the stored "addr_list" and from the brokers.cfg asset. An entry is kept
     * when it contains the broker name and does not contain "期权". The list is saved under
     * "addr_trade_gp", and the login config is then reloaded for this broker.
     */
    private void showBroker(BrokersInfo brokersInfo) {
        brokerNameView.setText(brokersInfo.qsName);

        app.mBrokersInfo = brokersInfo;
        String iconIndex = "appicon_" + brokersInfo.qsdm;
        int imgId = getResources().getIdentifier(iconIndex, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(logTag, "imgId:" + imgId);
        brokerIconView.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);


        // 券商服务器地址列表、本地地址列表
        Set<String> addresses = new HashSet<String>();
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(logTag, "serverAddrList=" + serverAddrList);
            // The number of '|' characters sets how many keys addr1, addr2, … are tried; three
            // bars try addr1 to addr3. The loop stops early at the first key with no value.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String addrInfo = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addrInfo)) break;
                if (addrInfo.contains(brokersInfo.qsName) && !addrInfo.contains("期权")) {
                    DebugLog.logInfo(logTag, "serveraddr:" + addrInfo);
                    addresses.add(addrInfo);
                }
            }
        }

        IniFile cfg = new IniFile();
        cfg.parse(cfg.readAsset(appContext, "brokers.cfg"));
        String addrList = cfg.getValue("addr_list", "add", "");
        DebugLog.logInfo(logTag, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) break;
            if (addr.contains(brokersInfo.qsName) && !addr.contains("期权")) {
                DebugLog.logInfo(logTag, "localaddr:" + addr);
                addresses.add(addr);
            }
        }

        List<String> addrs = new ArrayList<String>();
        addrs.addAll(addresses);
        for (String s : addrs) {
            DebugLog.logInfo(logTag, "Final addr--->" + s);
        }
        app.spUtils.putStringList(addrs, "addr_trade_gp");
        addressList = filterAddresses(addrs, app.spUtils.getString2("select_addr_trade_gp"));

        // 重新读取配置文件
        DebugLog.logInfo(logTag, "读取配置文件:" + "trade_server" + brokersInfo.qsdm + ".ini");
        // The trade config is re-read after the reset, so loadLoginConfig parses the options of
        // the new broker.
        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();
        loadLoginConfig();
    }

    /**
     * Counts the occurrences of substring. The -2 sentinel makes the first search start at index
     * 0; each later search starts one past the previous hit. For example, "a|b|" with "|" finds
     * index 1, then 3, then -1, giving 2. An empty fullString gives 0.
     */
    private int countOccurrences(String fullString, String substring) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) index = -1;
            index = fullString.indexOf(substring, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a new one-item list holding the first address that contains selected. When selected
     * is empty or matches nothing, it returns the addrs list object itself. For example, with
     * ["x|A", "y|B"] and "y", the result is ["y|B"].
     */
    private List<String> filterAddresses(List<String> addrs, String selected) {
        List<String> newAddrs = new ArrayList<String>();
        if (!TextUtils.isEmpty(selected)) {
            for (String a : addrs) {
                if (a.contains(selected)) {
                    newAddrs.add(a);
                    break;
                }
            }
        }
        if (newAddrs.size() == 0) return addrs;

        return newAddrs;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                setCancelResult();
                finish();
                break;
            // Order matters: empty account, then empty password, then captcha, each returning
            // early. Only then is permission checked. If READ_PHONE_STATE is missing, connecting
            // waits for onRequestPermissionsResult with request code 122.
            case R.id.btn_login_trade:
                accountName = accountInput.getText().toString().trim();
                tradePwd = passwordInput.getText().toString().trim();
                if (TextUtils.isEmpty(accountName)) {
                    Toast.makeText(HuaFuLoginForGPActivity.this, "输入账户不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(tradePwd)) {
                    Toast.makeText(HuaFuLoginForGPActivity.this, "输入密码不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!validateAuthCode()) return;
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission 已授权");
                    // With the permission already granted, the device identifiers are read before
                    // connecting, so they are set when the login request is built.
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    connectTrade(addressList);
                }
                break;
            case R.id.layout_logingp_on:
                timePopup = new LoginProgressPopup(this, 1);
                timePopup.setAnimationStyle(R.style.PopupAnimation);
                if (timePopup.isShowing()) {
                    timePopup.dismiss();
                } else {
                    timePopup.showAtLocation(loginLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    timePopup.isShowing();
                    // The chosen duration is shown, stored encrypted under
                    // "ProgressTimeGP_progress" and copied to app.ProgressTimeGP; initListener
                    // restores it on the next visit.
                    timePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String time) {
                            minuteView.setText(time + "分钟");
                            app.spUtils.putEncryptedString("ProgressTimeGP_progress", time);
                            app.ProgressTimeGP = time;
                        }
                    });
                }
                break;
            case R.id.iv_yyb2:
                // The arrow icon opens the branch spinner's dropdown.
                branchSpinner.performClick();
                break;
            case R.id.iv_user://跳转账户记录
                // Opens saved-account management; a result code of 0x241 sends the chosen account
                // back to fill the field.
                Intent accountManageIntent = new Intent(this, AccountManageActivity.class);
                accountManageIntent.putExtra("from_which_page_account", 14);
                startActivityForResult(accountManageIntent, 1);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                // The picker opens only when there is more than one option.
                if (loginTypes.size() <= 1) {
                    return;
                }
                showAccountTypePicker(loginTypes);
                break;
            case R.id.bt_check:
                if (authTypes.size() <= 1) {
                    return;
                }
                showAuthTypePicker(authTypes);
                break;
            case R.id.tv_clear:
                accountInput.setText("");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 0x241) {
            String name = data.getStringExtra("account_gp_zjzh");
            accountInput.setText(name);
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            proceedLogin();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 122) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            app.IMEI = DeviceInfoUtil.getImei(activity);
            app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
        } else {
            app.IMEI = "NoPermissionGetIMEI";
            app.IMSI = "NoPermissionGetIMSI";
        }
        connectTrade(addressList);
    }

    /**
     * Reads the old, new and confirm fields from the command-password dialog view. Each empty
     * field stops with a toast, and a mismatch between new and confirm also stops. The new value
     * is kept in commandPwd so the 100/25 branch of onMessage can store it in the account info.
     */
    public void modfiyPwd(View v) {
        EditText oldPassEt = v.findViewById(R.id.et_pwd);
        EditText newPassEt = v.findViewById(R.id.et_newPwd);
        EditText newPassAgainEt = v.findViewById(R.id.et_confirmPwd);

        String oldPwd = oldPassEt.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwd = newPassEt.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        String newPwdAgain = newPassAgainEt.getText().toString().trim();
        if (TextUtils.isEmpty(newPwdAgain)) {
            showToastMessage("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwd, newPwdAgain)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }

        commandPwd = newPwd;

        requestModifyPwd(oldPwd, newPwd, 4);
    }

    /**
     * Uses the account number and trading password stored on the account info at login. The
     * handler is set before the request so that the reply reaches onMessage.
     */
    private void requestModifyPwd(String oldPwd, String newPwd, int pwdType) {
        app.mTradegpNet.setHandler(handler);
        ModfiyPwdBean pwdInfo = new ModfiyPwdBean();
        pwdInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        pwdInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        pwdInfo.pwd = oldPwd;
        pwdInfo.newPwd = newPwd;
        pwdInfo.pwdType = pwdType;
        app.mTradegpNet.changePassword(pwdInfo);
    }

    /**
     * 向服务器请求连接
     */
    private void connectTrade(List<String> addresses) {
        addressSelecting = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(addresses);
        TradeConnection connection = app.mTradegpNet;
        if (connection == null) {
            Toast.makeText(HuaFuLoginForGPActivity.this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        connection.setHandler(handler);
        DebugLog.logInfo(logTag, "是否断开连接：" + app.mTradegpNet.checkWorker());
        if (!app.mTradegpNet.checkWorker()) {
            app.mTradegpNet.connectWithVersion();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * 接收支线程发来的消息
     */
    @Override
    public void onMessage(Message message) {
        switch (message.what) {
            case 100:
                if (message.arg1 == 0) {
                    // The fields are read again because the user may have edited them while the
                    // connection was being made.
                    accountName = accountInput.getText().toString().trim();
                    tradePwd = passwordInput.getText().toString().trim();
                    commandPwd = authCodeInput.getText().toString().trim();
                    //开始登录
                    startLogin(accountName, tradePwd, accountType);
                } else if (message.arg1 == 1) {
                    dismissLoading();
                    // The account info is filled before any dialog, because requestModifyPwd later
                    // reads PassWord from it.
                    AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
                    basicInfo.safeType = authType;
                    basicInfo.accountType = accountType ;//账户类型
                    basicInfo.PassWord = tradePwd;  // 交易密码
                    basicInfo.CommandPassWord = commandPwd;  // 口令

                    // 风险提示开关
                    if (mobileApp.gpSdxEnable) {
                        String hintMsg = mobileApp.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(hintMsg)) {
                            Bundle data = new Bundle();
                            data.putString("dialog_content", hintMsg);
                            data.putString("dialog_button", getString(R.string.ql_ok));
                            SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(data);
                            dialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton btn) {
                                    dialogFragment.dismiss();
                                    checkRiskInfo();
                                }
                            });
                            dialogFragment.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            checkRiskInfo();
                        }
                    } else {
                        // 检测认证口令修改
                        proceedLogin();
                    }
                } else if (message.arg1 == 25) {
                    // After a successful password change, the new command password replaces the
                    // stored one, and the login completes.
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    onLoginSuccess();

                    saveLoginTime();
                    saveBusinessCode();
                    finish();
                }
                break;
            case 107:
                int errorCode = message.arg1;
                Object msg = message.obj;
                dismissLoading();
                // Error code 1 offers to pick another server. Any other error shows its message
                // only when it is a String.
                if (errorCode == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg instanceof String) {
                        showToastMessage((String) msg);
                    }
                }
                refreshAuthCode();
                break;
            case 102:
                Object stateObj = message.obj;
                // Nothing is reported when isSubHandError is set. A connection-failure text opens
                // the server dialog and returns, which skips the captcha refresh. arg1 4 returns
                // silently. Otherwise a toast is shown unless the error dialog is already up.
                if (stateObj instanceof String && !isSubHandError) {
                    String errorMsg = (String) stateObj;
                    this.dismissLoading();
                    if (errorMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (message.arg1 == 4) {
                        return;
                    }
                    if (dialog == null || !dialog.isShowing()) {
                        this.showToast((String) message.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 205:
                this.dismissLoading();
                // With a network available, the fault is treated as a server problem and the
                // picker is offered; otherwise the user is told to check the network.
                if (DeviceInfoUtil.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(HuaFuLoginForGPActivity.this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Looks up the device IP and sends the login request inside a CallbackUtil callback.
     */
    public void startLogin(final String accountName, final String tradePwd, final int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String IP = DeviceInfoUtil.getIpAddress();
                sendLoginRequest(accountName, tradePwd, accountType, IP);
            }
        });
    }

    /**
     * Builds the login request from the arguments, the stored phone number, device details and the
     * app's branch code and file version. Only authType 4 sends the security-code field as
     * safePwd; every other mode sends an empty one. After the login call, the request is
     * serialised with Gson and stored encrypted under "gplogin_info".
     */
    private void sendLoginRequest(String account, String tradePwd, int accountType, String IP) {
        app.mTradegpNet.setHandler(handler);

        TradeLoginBean loginInfo = new TradeLoginBean();
        loginInfo.type = accountType;
        loginInfo.att = 0;
        loginInfo.market = 0;
        loginInfo.account = account;
        loginInfo.tradePwd = tradePwd;
        loginInfo.phone = app.spUtils.getString2("phone");
        loginInfo.ip = IP;
        loginInfo.mac = DeviceInfoUtil.getMacAddress2(this);
        loginInfo.imei = app.IMEI;
        loginInfo.imsi = app.IMSI;
        loginInfo.version = "V5.4.0.63(20210309)";
        loginInfo.code_yyb = app.yybCode;
        loginInfo.phoneOs = Build.MODEL + "," + "" + Build.VERSION.RELEASE;
        if (authType == 4) {//以口令登陆
            loginInfo.safeType = authType;
            loginInfo.safePwd = authCodeInput.getText().toString().trim();//口令
        } else {
            loginInfo.safeType = authType;
            loginInfo.safePwd = "";
        }
        loginInfo.fileVersion = app.fileVersion;
        app.mTradegpNet.login(loginInfo);
        app.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(loginInfo));
    }

    /**
     * An empty RiskInfo continues straight to proceedLogin. Otherwise a dialog shows RiskInfo with
     * buttons built from MutualInfo. Keys "1" and "2" continue the login. Keys "3" and "4" open
     * QQBIniURL: a value starting with "http" opens in a browser, and any other value is split on
     * commas. Any other key, or an empty QQBIniURL, only closes the dialog.
     */
    private void checkRiskInfo() {
        String riskInfo = mobileApp.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle data = new Bundle();
            data.putString("dialog_content", riskInfo);
            data.putString("dialog_button", mobileApp.gpAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(data);
            dialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton btn) {
                    dialogFragment.dismiss();
                    if ("1".equals(btn.key) || "2".equals(btn.key)) {
                        proceedLogin();
                    } else if ("3".equals(btn.key) || "4".equals(btn.key)) {
                        String mutualInfo = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(mutualInfo)) {
                            if (mutualInfo.toLowerCase().startsWith("http") || mutualInfo.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(mutualInfo);
                                intent.setData(content_url);
                                startActivity(intent);
                            } else {
                                String[] mutuals = mutualInfo.split(",");
                                // The first character of the second comma field becomes the
                                // protocol index; for example, "a,7xyz" gives "7".
                                // RiskCheckActivity is started with request 101, and
                                // onActivityResult resumes the login when it returns RESULT_OK.
                                String where = mutuals[1].substring(0,1);
                                Log.d(logTag, "mutualInfoClick: " + where);
                                try {
                                    Intent intent = new Intent(HuaFuLoginForGPActivity.this, RiskCheckActivity.class);
                                    Bundle riskBudle = new Bundle();
                                    riskBudle.putString("protical_index", where);
                                    riskBudle.putInt("from_where",2);
                                    intent.putExtras(riskBudle);
                                    startActivityForResult(intent,101);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
            dialogFragment.show(getSupportFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

    /**
     * A loginType of "1" requires changing the command password before login can finish, so the
     * change dialog opens instead; any other value completes the login now.
     */
    private void proceedLogin() {
        String authMode = app.gpAccountInfo.mBasicInfo.loginType;
        if ("1".equals(authMode)) {
            showCommandPwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * Confirming the dialog sends the values in the inflated view to modfiyPwd.
     */
    private void showCommandPwdDialog() {
        View v = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(v, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String option, int select) {
                modfiyPwd(v);
            }
        });
        dialog.show();
    }

    /**
     * Saves the account name and the account record, starts the heartbeat on a new thread, then
     * routes by fromWhere. Most paths end by saving the login time and branch position, then
     * finishing. For fromWhere 18, if the option account name differs from the stock account name,
     * login is undone and pending requests are cancelled. That path returns without saving or
     * finishing.
     */
    private void onLoginSuccess() {
        DebugLog.logInfo(logTag, "fromWhere:" + fromWhere);
        app.spUtils.putEncryptedString("account_gp", accountName);
        app.isGpLogin = true;
        saveAccount();
        new Thread(() -> {
            mobileApp.mTradegpNet.startHeartbeat();
            Log.d(logTag, "run: 开始发送心跳");
        }).start();
        if (fromWhere == 2) {
            setResult(RESULT_OK);
        } else if (fromWhere == 3) {
            finish();
        } else if (fromWhere == 5) {
            //解锁设置
            Intent intent2 = new Intent(this, LockUnlockActivity.class);
            startActivity(intent2);
        } else if (fromWhere == 10) {
            setResult(988);
        } else if (fromWhere == 9) {
            setResult(RESULT_OK);
        } else if (fromWhere == 14) {
            Intent intent4 = new Intent(this, TradeActivity.class);
            intent4.putExtra("trade_index", 1);
            startActivity(intent4);
        } else if (fromWhere == 18) {
            if (!TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME, app.gpAccountInfo.mBasicInfo.NAME)) {
                showToastMessage("期权与股票账户不一致");
                app.isGpLogin = false;
                app.mTradegpNet.cancelPending();
                return;
            }
            // Reuses the incoming intent, extras included, to open the policy trade screen.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicyTradeActivity.class);
            startActivity(intent);
        }
        saveLoginTime();
        saveBusinessCode();
        finish();
    }

    /**
     * 营业部适配器
     */
    private class BranchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return branchNames == null ? 0 : branchNames.length;
        }

        @Override
        public Object getItem(int position) {
            // Items are identified only by position; the names are read from branchNames in
            // getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            // Rows are inflated once and then reused through the holder stored in the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(appContext).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ItemHolder();
                holder.textView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            // A null slot becomes an empty label. The selection fields are updated only for
            // non-null entries, so infos[1] is read only when the entry has both fields.
            String[] infos = (branchNames[position] == null ? "" : branchNames[position]).split(",");
            if (position == branchSpinner.getSelectedItemPosition() && branchNames[position] != null) {
                branchInfo = branchNames[position];
                branchIndex = position;
                app.yybCode = infos[1];
            }
            holder.textView.setText("" + infos[0]);
            return convertView;
        }

        public final class ItemHolder {
            public TextView textView;
        }
    }

    /**
     * One label and code pair parsed from the trade config, used for both account types and
     * security modes.
     */
    private class LoginOption {
        public String label = "";
        public int code;
    }

    /**
     * Shows the clear button only while the account field has at least one character.
     */
    TextWatcher clearWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };
    
    /**
     * Handles only the account row, which opens the broker selection screen.
     */
    private View.OnClickListener brokerClickListener = v -> {
        switch (v.getId()) {
            case R.id.rl_account:
                Intent selectBroker = new Intent(appContext, QLSelectBrokersActivity.class);
                startActivity(selectBroker);
                break;
        }
    };
}
