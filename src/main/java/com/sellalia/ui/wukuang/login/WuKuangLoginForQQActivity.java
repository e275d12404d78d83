/*
 * Runs the options-trade login screen. It loads broker addresses and login settings, checks the
 * typed account, password and local captcha, and collects device identifiers, asking for
 * phone-state permission if needed. It then opens app.mTradeqqNet with this screen's handler, and
 * onMessage acts on the reply codes. A code 100 reply with arg1 0 sends the login request through
 * prepareLogin and doLogin. Later replies lead through optional confirmation and risk dialogs into
 * loginTrade. Fields (accountName, password, accountType, safeType, commandPassword) carry state
 * between these steps, and app carries the connection, account info and saved preferences. On
 * success the account is stored, afterLogin runs on a new thread, and fromPage decides what
 * happens next.
 */
package com.sellalia.ui.wukuang.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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

/**
 * initListener uses views that initParams looks up, so the base class has to call initParams
 * before initListener or the first setText fails on a null view.
 */
public class WuKuangLoginForQQActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Logcat
     */
    private static final String TAG = LoginForQQActivity.class.getSimpleName();

    /*————————————————FindViewById————————————————————*/
    private TextView titleView;//标题
    private TextView backView;//back
    private TextView brokerNameView;//券商名
    private ImageView brokerIcon;//券商图标
    private EditText accountEdit;//账户
    private EditText passwordEdit;//密码
    private TextView accountTypeView;//账户类型
    private Button loginButton;//登陆按钮
    private LinearLayout qqLoginLayout;//选择时长
    private TextView minuteView;//时间
    private ImageView userIcon;//账号管理入口
    private EditText authCodeEdit;// 验证码或口令的编辑框
    private ImageView authCodeIcon;// 验证码图片
    private Button checkButton;// 选择认证方式
    private RelativeLayout authCodeLayout;//验证码或口令的验证区域
    private TextView clearView;// 清除账号

    /**
     * Comes from the from_which_page extra and is -1 when the extra is absent. startTradeSession
     * and setCancelResult use it to pick the result code or the next screen. A value of 3 also
     * stops the saved account from being prefilled.
     */
    private int fromPage = -1;
    private String accountName;
    private String password;
    /**
     * Set from the auth-code box when a code 100/arg1 0 reply arrives, or to the new value typed
     * in the change dialog. loginTrade copies it into the account's basic info.
     */
    private String commandPassword;
    /**
     * Written only by refreshAuthCode and compared by checkAuthCode. It is null until the first
     * refresh.
     */
    private String authCodeText;// 保存验证码String
    /**
     * Type code sent as the login type. A value of 7 shows the 客户号 label and any other value shows
     * 资金账号.
     */
    private int accountType;// 账号类型
    /**
     * Type 0 means the local captcha is checked before connecting. Type 4 sends the auth box text
     * as safePwd. The value is restored from "auth_code_qq".
     */
    private int safeType;// 认证方式
    /**
     * Unmasked account. The edit box shows only StringUtils.maskMiddle of it, so the real value is
     * kept here for the login request.
     */
    private String zjzh;
    /**
     * Read from LoginAuthCode/authcode in initParams. Any value other than 1 hides the captcha
     * area and skips the captcha check.
     */
    private int authCodeMode = -1;// 为 1 时显示并校验验证码
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();// 验证码生成器

    /**
     * Addresses handed to connectTrade. filterAddresses may narrow them to the single address the
     * user selected earlier.
     */
    private List<String> addressList;// 保存连接服务器地址
    public Gson gson = new Gson();
    // 保存登录账号信息
    public PreferenceHelper dbManager;
    private LoginProgressPopup loginPopup;
    /**
     * Fetched lazily by loadTradeConfig. setBroker replaces it after the configuration is reset
     * for a new broker.
     */
    private IniFile tradeCfg = null;//券商数据

    /**
     * At most one error dialog is kept. showErrorDialog closes the previous one, and failure
     * toasts are suppressed while it is showing.
     */
    private DialogUtils dialog;
    /**
     * True while the server picker is open. showErrorDialog returns early then, so a failure does
     * not stack an error dialog on top of the picker.
     */
    private boolean addressSelecting;

    // 存储账号类型
    private SparseArray<AuthTypeItem> accountTypes = new SparseArray<AuthTypeItem>();
    // 存储认证方式
    private SparseArray<AuthTypeItem> safeTypes = new SparseArray<AuthTypeItem>();

    /**
     * Set in initData. The trade-connection and confirmation paths read the account info and
     * connection through this field.
     */
    protected QlMobileApp qlApp;//全局变量

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //防止截屏
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * The content view is set after the verification screen is started, so this layout still
     * inflates underneath it.
     */
    @Override
    protected void initData(Bundle bundle) {
        // 开启短信验证且未保存手机号时先进行手机验证
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString("phone"))) {
            Intent intent = new Intent(this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }
        setContentView(R.layout.ql_activity_login_qq);
        qlApp = QlMobileApp.getInstance();
    }

    @Override
    protected void initView() {
    }

    /**
     * Does the data setup as well as listeners: it loads broker and trade configuration, prefills
     * the account and duration, and builds the address list. When a broker is saved,
     * initBrokers→setBroker already runs loadTradeConfig, so the configuration is parsed twice.
     */
    @Override
    protected void initListener() {
        initBrokers();
        loadTradeConfig();
        titleView.setText(R.string.ql_option_trade_login);
        // The account comes from the account_qq_zjzh extra first. Otherwise it is the saved
        // "account_qq", except when fromPage is 3, which starts with an empty box.
        String zjzh = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(zjzh)) {
            if (fromPage == 3) {
                zjzh = "";
            } else {
                zjzh = app.spUtils.getString("account_qq");
            }
        }
        this.zjzh = zjzh;
        // Only the masked form is shown. The real value stays in zjzh so that onClick can restore
        // it if the box is left unchanged.
        accountEdit.setText(StringUtils.maskMiddle(zjzh));
        // Moves the caret to the end of the prefilled text.
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        String time_progress = app.spUtils.getString("ProgressTimeQQ_progress");
        // A saved duration overrides app.ProgressTimeQQ, so the label and the app value always
        // match. Without a saved value the app's current value is shown.
        if (!TextUtils.isEmpty(time_progress)) {
            minuteView.setText(time_progress + "分钟");
            app.ProgressTimeQQ = time_progress;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }

        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            // Generates the first captcha here, so checkAuthCode has a code to compare against
            // once authCodeMode is 1.
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // Starts from the stored address list and keeps only the first entry containing the saved
        // selected address, if one matches.
        addressList = filterAddresses(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
    }

    /**
     * Reads the extras and INI switches and looks up every view that later methods use. It has to
     * run before initListener.
     */
    @Override
    protected void initParams() {
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        // The go_sy extra is read but its value is discarded.
        getIntent().getStringExtra("go_sy");
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        passwordEdit = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        qqLoginLayout = findViewById(R.id.layout_loginqq_on);
        minuteView = findViewById(R.id.tv_loginqq_minute);
        userIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeIcon = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);

        dbManager = PreferenceHelper.getInstance(this);
        // COUNTQQ is the highest QQ_Account index in use. saveAccount scans up to it and
        // saveQqAccount writes one past it.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);
        // Shows the clear button only while the account box has text.
        accountEdit.addTextChangedListener(accountTextWatcher);
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        qqLoginLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * Runs only when the INI value login/qsdm is 0, meaning the broker is picked on this screen. A
     * saved non-zero broker code rebuilds BrokersInfo from preferences and applies it through
     * setBroker, which also rebuilds the addresses and configuration.
     */
    public void initBrokers() {
        if (iniFile.getInt("login", "qsdm", -1) == 0) {
            //初始化券商信息
            if (app.spUtils.getInt("brokers_code") != 0) {
                app.mBrokersInfo = new BrokersInfo();
                app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
                setBroker(app.mBrokersInfo);
            } else {
                brokerNameView.setText("请选择券商");
            }
            findViewById(R.id.iv_accType).setOnClickListener(this);
            // Tapping the broker row opens the broker list only when no broker is set yet or the
            // stock login is not active.
            if (app.mBrokersInfo == null || !app.isGpLogin) {
                findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }
    }

    /**
     * Builds the trade connection from the given addresses and points its replies at this screen's
     * handler. If it is already connected, only the handshake is sent. When no connection can be
     * built, a toast is shown, the loading view closes and nothing is sent.
     */
    private void connectTrade(List<String> address) {
        // Clears the picker flag so that a failure of this attempt can show the error dialog
        // again.
        addressSelecting = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(address);
        if (app.mTradeqqNet == null) {
            Toast.makeText(WuKuangLoginForQQActivity.this, "无期权交易连接地址",
                    Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.sendHandshake("20090514.01");
        }
    }

    /**
     * Sends the user's agreement value together with the account and trade password already stored
     * in qqAccountInfo. showCertificates calls it with "1" after the user accepts.
     */
    private void sendMutualValue(String sdxValue) {
        qlApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = qlApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = qlApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = sdxValue;
        qlApp.mTradeqqNet.sendSdxInfo(sdxInfo);
    }

    // 展示风险提示对话框
    private void showRiskDialog() {
        AccountInfo.BasicInfo basicInfo = qlApp.qqAccountInfo.mBasicInfo;
        String content = basicInfo.RiskInfo;
        String dialogButton = basicInfo.MutualInfo;

        if (!TextUtils.isEmpty(content)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", content);
            args.putString("dialog_button", dialogButton);
            SdxDialogFragment sdxDialogFragment = SdxDialogFragment.newInstance(args);
            sdxDialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    if ("2".equals(button.key)) {
                        loginTrade();
                    }
                }
            });
            sdxDialogFragment.show(getSupportFragmentManager(), "");
        } else {
            loginTrade();
        }
    }

    // 加载券商交易配置
    private void loadTradeConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accountTypeValue = tradeCfg.getValue("login", "账号类型", "");
        String safeTypeValue = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        DebugLog.logInfo(TAG, "账号类型:" + accountTypeValue);
        DebugLog.logInfo(TAG, "安全方式:" + safeTypeValue);

        // split always returns at least one element, so accountTypes.get(0) below exists even for
        // an empty config value.
        String[] accountTypeItems = accountTypeValue.split("\\|");
        // Both arrays are cleared first because setBroker reloads the configuration for a new
        // broker. Without this, old entries would mix with the new ones.
        safeTypes.clear();
        accountTypes.clear();
        if (accountTypeItems.length > 0) {
            for (int i = 0; i < accountTypeItems.length; i++) {
                AuthTypeItem authTypeItem = new AuthTypeItem();
                authTypeItem.label = StringUtils.extractToken(accountTypeItems[i], 1, ',');
                authTypeItem.type = StringUtils.parseIntAtIndex(accountTypeItems[i], 2, ',');
                // This parsed value is discarded.
                StringUtils.parseIntAtIndex(accountTypeItems[i], 3, ',');
                accountTypes.put(i, authTypeItem);
            }
        }
        // -1 means no type was chosen before, so the first configured type is used.
        int saveAccountType = app.spUtils.getInt("account_type_qq", -1);// 获取保存的账号类型
        if (saveAccountType == -1) {
            saveAccountType = accountTypes.get(0).type;
        }

        if (saveAccountType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = saveAccountType;

        String[] authTypeItems = safeTypeValue.split("\\|");
        if (accountTypeItems.length > 0) {
            for (int i = 0; i < authTypeItems.length; i++) {
                AuthTypeItem authTypeItem = new AuthTypeItem();
                authTypeItem.label = StringUtils.extractToken(authTypeItems[i], 1, ',');
                authTypeItem.type = StringUtils.parseIntAtIndex(authTypeItems[i], 3, ',');
                // This parsed value is discarded; the type comes from index 3.
                StringUtils.parseIntAtIndex(authTypeItems[i], 2, ',');
                safeTypes.put(i, authTypeItem);
            }
        }
        // Applies the freshly loaded security types to the auth-code row.
        updateAuthCodeUi();
    }

    /**
     * Removes the first stored record with the same account name among QQ_Account0..COUNTQQ, then
     * appends the account again. For example, with COUNTQQ 2 and the name stored in QQ_Account1,
     * slot 1 is removed, the account is written to QQ_Account3, and 3 is saved as the new count.
     * Freed slots are not reused.
     */
    private void saveAccount() {
        // 删除同名的旧账号记录
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            // loadAccount runs twice per index, once for the null check and once for the name
            // comparison.
            if (AccountStore.loadAccount(gson, dbManager, "QQ_Account" + i) != null
                    && TextUtils.equals(AccountStore.loadAccount(gson, dbManager, "QQ_Account" + i).accName, accountName)) {
                AccountStore.removeAccount(dbManager, "QQ_Account" + i);
                break;
            }
        }
        saveQqAccount();
        // Saves the incremented counter so that initParams can restore it next time.
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Does nothing when no security types are configured. Otherwise it starts from the saved
     * "auth_code_qq" or the first type. With a single type that type is always used, and for
     * captcha (type 0) the chooser button is hidden. With several types the button shows the
     * matching label. If the saved type is not in the list, the button keeps its old text.
     */
    private void updateAuthCodeUi() {
        if (safeTypes.size() > 0) {
            int saveAuthCode = app.spUtils.getInt("auth_code_qq", -1);// 获取保存的认证方式
            if (saveAuthCode == -1) {
                saveAuthCode = safeTypes.get(0).type;
            }

            // 只有一种认证方式
            if (safeTypes.size() == 1) {
                saveAuthCode = safeTypes.get(0).type;
                if (safeTypes.get(0).type == 0) { // 显示验证码
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {// 显示输入框复用自定义按钮
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(safeTypes.get(0).label);
                }
            } else {// 有多种认证方式
                for (int i = 0; i < safeTypes.size(); i++) {
                    if (safeTypes.get(i).type == saveAuthCode) {
                        checkButton.setText(safeTypes.get(i).label);
                        break;
                    }
                }
                if (saveAuthCode == 0) { // 显示验证码
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {// 显示输入框复用自定义按钮
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            // Only this line changes safeType, so the setting is left as it was when no types are
            // configured.
            safeType = saveAuthCode;
        }
    }

    // 保存登录时间
    private void saveLoginTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        String dateTime = dateFormat.format(now);
        DebugLog.logError("当前时间：" + dateTime);
        app.spUtils.putString("login_time_qq", "" + dateTime);
    }

    /**
     * Only fromPage 2 and 9 set RESULT_CANCELED explicitly. Other callers get whatever result the
     * activity already has.
     */
    private void setCancelResult() {
        if (fromPage == 2) {
            setResult(Activity.RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * ************************************************** 点击事件
     * **************************************************
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Any RESULT_CANCELED closes this screen, whether it came from the SMS verification (request
     * 1) or the account manager (request 0).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            zjzh = data.getStringExtra("account_qq_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:
                // Checks run in order: network, account, password, captcha. Each failure shows a
                // message and stops before any connection is made.
                String et_account = accountEdit.getText().toString().trim(); // 账户
                password = passwordEdit.getText().toString().trim(); // password
                if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                    showToast("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(et_account)) {
                    showToastMessage("输入账户不能为空！");
                    return;
                } else {
                    // Uses fallbackIfMasked with the stored zjzh, so an unchanged masked prefill
                    // still logs in with the real account.
                    accountName = StringUtils.fallbackIfMasked(et_account, zjzh);
                }
                if (TextUtils.isEmpty(password)) {
                    showToastMessage("输入密码不能为空！");
                    return;
                }
                // The captcha is checked only for safeType 0 with authCodeMode 1. A wrong entry
                // also regenerates the code.
                if (!checkAuthCode()) return;
                // With the permission granted, the identifiers are read and the connection starts
                // at once. Otherwise the request uses code 122, and onRequestPermissionsResult
                // starts the connection whether or not the permission is granted.
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);

                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTrade(addressList);
                } else {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(
                            activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                }
                break;

            case R.id.layout_loginqq_on:
                loginPopup = new LoginProgressPopup(this, 0);
                loginPopup.setAnimationStyle(R.style.PopupAnimation);
                if (loginPopup.isShowing()) {
                    loginPopup.dismiss();
                } else {
                    loginPopup.showAtLocation(qqLoginLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    loginPopup.isShowing();
                    // The chosen minutes go to the label, the preferences and app.ProgressTimeQQ,
                    // so initListener restores them next time.
                    loginPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String progess) {
                            minuteView.setText(progess + "分钟");
                            app.spUtils.putString("ProgressTimeQQ_progress", progess);
                            app.ProgressTimeQQ = progess;
                        }
                    });
                }
                break;

            case R.id.tv_back:// 返回
                // Sets the cancel result for callers waiting on 2 or 9 before closing.
                setCancelResult();
                finish();
                break;
            case R.id.iv_user:// 用户
                Intent intent = new Intent(this, AccountManageActivity.class);
                // Opened with request code 0. A result of 577 returns the picked account to
                // onActivityResult.
                intent.putExtra("from_which_page_account", 13);
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypes.size());
                // With one type or none there is nothing to choose, so the tap is ignored.
                if (accountTypes.size() <= 1) return;
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:// 选择认证方式
                if (safeTypes.size() <= 1) return;
                showAuthCodeDialog(safeTypes);
                break;
            case R.id.tv_clear:// 清除输入框
                accountEdit.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * Handles trade-connection replies by their what code. 100 carries progress and success, 102
     * and 106 carry failures and 204 reports a lost connection. Every failure branch refreshes the
     * captcha so that the next attempt needs a new code.
     */
    @Override
    public void onMessage(Message message) {
        // 交易连接回调消息
        switch (message.what) {
            case 100:
                // Reads the password and auth box again at this point, so that what is sent is
                // what the fields hold now, then sends the login request.
                if (message.arg1 == 0) {
                    password = passwordEdit.getText().toString().trim();
                    commandPassword = authCodeEdit.getText().toString().trim(); // 设置口令
                    prepareLogin(accountName,
                            password, accountType);
                } else if (message.arg1 == 1) {
                    dismissLoading();
                    // A Confirmation containing "0x3024" makes the account and password be sent
                    // once more. Any other value moves on to loginTrade.
                    if (!TextUtils.isEmpty(qlApp.qqAccountInfo.mBasicInfo.Confirmation)
                            && qlApp.qqAccountInfo.mBasicInfo.Confirmation.contains("0x3024")) {
                        qlApp.mTradeqqNet.sendAccountPwd(accountName, password);
                    } else {
                        loginTrade();
                    }
                } else if (message.arg1 == 25) {//修改口令成功
                    this.showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    // The new password comes from modfiyPwd and is stored in the account info
                    // before the session starts. The steps then match the normal path of
                    // loginTrade.
                    qlApp.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    qlApp.isTradeLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    finish();
                } else if (message.arg2 == 18
                        && message.arg1 == 2) {
                    Object object = message.obj;
                    if (object instanceof RecordSet) {
                        showCertificates((RecordSet) object);
                    }
                }
                break;
            case 102:
                Object fail = message.obj;
                if (fail instanceof String) {
                    if (!isSubHandError) {
                        String returnMsg = (String) fail;

                        // For broker 34, a machine-binding failure retries the login once with
                        // safeType 1. The safeType != 1 check stops a second failure from looping
                        // back into another retry.
                        if (iniFile.getInt("login", "qsdm", 0) == 34 && returnMsg.contains("您的账户已做过机器绑定") && safeType != 1) {
                            DebugLog.logError("您的账户已做过机器绑定");
                            safeType = 1;
                            prepareLogin(accountName,
                                    password, accountType);
                            return;
                        }
                        dismissLoading();
                        if (returnMsg.contains("连接交易服务器失败")) {
                            showErrorDialog("连接交易服务器失败!");
                            return;
                        }
                        // The failure text is shown only when no error dialog is already showing.
                        if (dialog == null || !dialog.isShowing()) {
                            showToast((String) message.obj);
                        }
                    }
                }
                refreshAuthCode();
                // This failure pair still counts as logged in and moves on to loginTrade.
                if (message.arg2 == 48     // 0x30
                        && message.arg1 == 36) { //0x24
                    loginTrade();
                }
                break;
            case 106:
                dismissLoading();
                // arg1 1 offers the server picker through the error dialog. Other failures show
                // the returned text.
                if (message.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (message.obj instanceof String) {
                        showToastMessage((String) message.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 204:
                dismissLoading();
                // Uses network availability to choose between the server-failure dialog, which
                // offers another address, and a plain network toast.
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(WuKuangLoginForQQActivity.this, "网络连接异常,请检查网络",
                            Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }
    /**
     * ************************************************ 功能模块 ***********************************************
     */
    /**
     * 检查验证码
     */
    private boolean checkAuthCode() {
        // 认证方式不是验证码时不校验
        if (safeType != 0) return true;

        // 验证码
        String tempAuthCode = authCodeEdit.getText().toString().trim();
        // 显示验证码时进行校验
        if (authCodeMode == 1) {
            // An empty entry is rejected without changing the code.
            if (tempAuthCode.length() < 1) {
                showToast("请输入验证码!");
                return false;
            } else {
                // The entry has to match the generated text exactly. A mismatch generates a new
                // code so that the same guess cannot be tried again.
                if (authCodeText.equals(tempAuthCode)) {
                    return true;
                } else {
                    showToast("验证码不正确!");
                    refreshAuthCode();
                    return false;
                }
            }
        }
        // When captcha mode is off, safeType 0 passes without any check.
        return true;
    }

    /**
     * Generates a new 4-character code and draws its image as the box background. The auth box is
     * cleared, except in debug builds with safeType 0, where it is filled with the code.
     */
    private void refreshAuthCode() {
        // 更新
        authCodeText = authCodeGenerator.generateCode(4);
        authCodeIcon.setBackgroundDrawable(authCodeGenerator
                .createCaptchaImage(authCodeText));
        Bitmap bitmap = authCodeGenerator.createCaptchaImage(authCodeText).getBitmap();
        bitmap.recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(authCodeText);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * 登录交易
     */
    private void loginTrade() {
        // Copies the choices made on this screen into the account's basic info, which
        // sendModifyPwd and later trade screens read.
        AccountInfo.BasicInfo info = qlApp.qqAccountInfo.mBasicInfo;
        info.safeType = safeType;
        info.accountType = accountType;
        info.PassWord = password;
        info.CommandPassWord = commandPassword;
        // loginType "1" first requires a new command password. The session then starts from the
        // code 100/arg1 25 reply instead of here.
        if ("1".equals(info.loginType)) {
            showChangePwdDialog();
        } else {
            qlApp.isTradeLogin = true;
            startTradeSession();
            saveLoginTime();
            finish();
        }

    }

    /**
     * Increments COUNTQQ before writing, so the record goes to the next unused QQ_Account key.
     * Each shareholder account in gdzhList becomes one Shares entry.
     */
    private void saveQqAccount() {
        app.COUNTQQ = app.COUNTQQ + 1;
        Account account = new Account();
        String accName = accountName;
        String accPwd = password;
        account.accName = accName;
        account.accPwd = accPwd;
        for (AccountInfo.StockHolderInfo info : app.qqAccountInfo.gdzhList) {
            String gdzh = info.gdzh;
            Shares shares = new Shares();
            shares.shaName = gdzh;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, dbManager, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * Saves the account name and record, then runs afterLogin on its own thread; an exception
     * there is only printed. fromPage then picks a result code or the next screen. Callers finish
     * this screen afterwards, so fromPage 13 opens TradeActivity with trade_index 0 and this
     * screen then closes. Pages 19 and 10 pass the original intent, with all its extras, on to the
     * new target. Page values not listed only close the screen.
     */
    private void startTradeSession() {
        app.spUtils.putString("account_qq", accountName);
        saveAccount();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    qlApp.mTradeqqNet.afterLogin();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        if (fromPage == 2) {
            setResult(Activity.RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 7) {
            startActivity(new Intent(WuKuangLoginForQQActivity.this, QueryHistoryOrderActivity.class));
        } else if (fromPage == 5) {
            startActivity(new Intent(WuKuangLoginForQQActivity.this, LockUnlockActivity.class));
        } else if (fromPage == 8) {
            startActivity(new Intent(WuKuangLoginForQQActivity.this, ExerciseActivity.class));
        } else if (fromPage == 6) {
            startActivity(new Intent(WuKuangLoginForQQActivity.this, BankTransferActivity.class));
        } else if (fromPage == 9) {
            setResult(Activity.RESULT_OK);
        } else if (fromPage == 12) {
            setResult(986);
        } else if (fromPage == 13) {
            Intent intent = new Intent(WuKuangLoginForQQActivity.this, TradeActivity.class);
            intent.putExtra("trade_index", 0);
            startActivity(intent);
        } else if (fromPage == 15) {
            setResult(985);
        } else if (fromPage == 19) {
            Intent intent = getIntent();
            intent.setClass(WuKuangLoginForQQActivity.this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (fromPage == 10) {
            Intent intent = getIntent();
            intent.setClass(WuKuangLoginForQQActivity.this, RiseFallActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Shows the broker's name and the icon appicon_<qsdm>, using login_icon when that resource is
     * missing. It then rebuilds the address list from saved and bundled addresses and reloads the
     * trade configuration for the new broker.
     */
    private void setBroker(BrokersInfo info) {
        brokerNameView.setText(info.qsName);
        app.mBrokersInfo = info;
        String strImgeName = "appicon_" + info.qsdm;// 图片名字
        int imgId = getResources().getIdentifier(strImgeName, "mipmap", appContext.getPackageName());// 根据图片名称拿到图片ID
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        if (imgId == 0) {// 没查到资源
            imgId = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(imgId);

        Set<String> newAddrSet = new HashSet<String>();

        String strSerAddr = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(strSerAddr)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + strSerAddr);
            // One addrN key is tried for each '|' in the text. For example, 3 bars try
            // addr1..addr3, stopping at the first empty field.
            int addrCount = countOccurrences(strSerAddr, "|");
            for (int i = 1; i <= addrCount; i++) {
                String serveraddr = StringUtils.extractField(strSerAddr, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serveraddr)) {
                    break;
                }
                // Keeps only addresses that contain the broker name and do not contain 股票.
                if (serveraddr.contains(info.qsName)) {
                    if (!serveraddr.contains("股票")) {
                        DebugLog.logInfo(TAG, "serveraddr:" + serveraddr);
                        newAddrSet.add(serveraddr);
                    }
                }
            }
        }

        IniFile iniConfig = new IniFile();
        // The bundled brokers.cfg asset adds its own addresses, filtered in the same way.
        iniConfig.parse(iniConfig.readAsset(appContext, "brokers.cfg"));
        String strLocalAddr = iniConfig.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + strLocalAddr);
        int localAddrCount = countOccurrences(strLocalAddr, "|");
        for (int i = 1; i <= localAddrCount; i++) {
            String localaddr = StringUtils.extractField(strLocalAddr, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(localaddr)) {
                break;
            }
            if (localaddr.contains(info.qsName)) {
                if (!localaddr.contains("股票")) {
                    DebugLog.logInfo(TAG, "localaddr:" + localaddr);
                    newAddrSet.add(localaddr);
                }
            }
        }

        List<String> newAddrList = new ArrayList<String>();

        // The HashSet drops duplicates between the two sources, but it also leaves the list order
        // unspecified.
        newAddrList.addAll(newAddrSet);

        for (String addr : newAddrList) {
            DebugLog.logInfo(TAG, "Final addr--->" + addr);
        }

        // The stored list is what showAddressDialog offers later.
        app.spUtils.putList(newAddrList, "addr_trade_qq");
        this.addressList = filterAddresses(newAddrList, app.spUtils.getString("select_addr_trade_qq"));

        // Resets the configuration so that getTradeCfg returns the new broker's file before
        // loadTradeConfig parses it.
        app.resetConfigurationFile();

        tradeCfg = app.getTradeCfg();

        loadTradeConfig();
    }

    /**
     * Counts matches by restarting indexOf one character after each hit. For example, "a|b|c" with
     * "|" finds indexes 1 and 3 and returns 2. The -2 start makes the first search begin at 0.
     */
    private int countOccurrences(String str, String target) {
        int count = 0;
        int index = -2; // -2 marks the first search
        while (index != -1) {
            if (index == -2) {
                index = -1; // Reset index for first run
            }
            index = str.indexOf(target, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    // 返回第一个包含 filterString 的地址，没有则返回原列表
    private List<String> filterAddresses(List<String> inputList, String filterString) {
        // The result holds at most one address. When the filter is empty or nothing matches, the
        // input list itself is returned.
        List<String> addressList = new ArrayList<String>();
        if (!TextUtils.isEmpty(filterString)) {
            for (String item : inputList) {
                if (item.contains(filterString)) {
                    addressList.add(item);
                    break;
                }
            }
        }
        if (addressList.size() == 0) {
            return inputList;
        } else {
            return addressList;
        }
    }

    // 显示错误对话框
    private void showErrorDialog(String message) {
        if (addressSelecting) return;
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(this, "提示", message, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressDialog();
                    dialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Uses the saved address list and shows token 2 (split on '|') of each entry. The entry equal
     * to the current connection's address is marked and preselected. Picking an entry reconnects
     * with that single address. With no saved addresses nothing is shown.
     */
    private void showAddressDialog() {
        List<String> addresses = app.spUtils.getList("addr_trade_qq");
        String connectedAddr = app.mConnectAddress.qqAddress;
        if (addresses == null || addresses.size() < 1) {
            return;
        } else {
            int selectIndex = 0;
            List<String> list = new ArrayList<String>();
            int index = 0;
            for (String addr : addresses) {
                String entry = StringUtils.extractToken(addr, 2, '|');
                if (TextUtils.equals(addr, connectedAddr)) {
                    entry += " (当前连接服务器)";
                    selectIndex = index;
                }
                list.add(entry);
                index++;
            }
            addressSelecting = true;
            SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(WuKuangLoginForQQActivity.this);
            singleChoiceDialog.setDialogTitle("选择交易服务器");
            singleChoiceDialog.setData(
                    list,
                    selectIndex,
                    new SingleChoiceDialog.OnChoiceListener() {
                        @Override
                        public void onChoiceSelected(String item, int position) {
                            List<String> addressList_Q = new ArrayList<String>();
                            addressList_Q.add(addresses.get(position));
                            DebugLog.logInfo("address==选择==>" + addressList_Q.get(0));
                            connectTrade(addressList_Q);
                            addressSelecting = false;
                        }
                    });
            // Dismissing without a choice also clears the flag, so error dialogs can appear again.
            singleChoiceDialog.setOnDismissListener(d -> addressSelecting = false);
            singleChoiceDialog.show();
        }
    }

    /**
     * Opens a dialog with three password fields. Confirming passes the inflated view to modfiyPwd,
     * which validates the fields and sends the change.
     */
    private void showChangePwdDialog() {
        View commandView = this.getLayoutInflater()
                .inflate(
                        R.layout.ql_dialog_command_pwd,
                        null);
        MultiFunctionDialog mMultiFunctionDialog = new MultiFunctionDialog(this);
        mMultiFunctionDialog.setDialogTitle("修改口令");
        mMultiFunctionDialog.showCustomView(commandView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int pos) {
                modfiyPwd(commandView);

            }
        });
        mMultiFunctionDialog.show();
    }

    /**
     * Checks the old, new and confirm fields in that order, then checks that new and confirm are
     * equal. commandPassword is set before sending, so the code 100/arg1 25 success reply can
     * store it.
     */
    public void modfiyPwd(View view) {
        EditText et_pwd = view.findViewById(R.id.et_pwd);
        EditText et_newPwd = view.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = view.findViewById(R.id.et_confirmPwd);
        String pwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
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
        commandPassword = newPwd;
        sendModifyPwd(pwd, newPwd,
                4);
    }

    /**
     * Sends the change along with the account and trade password that loginTrade put into the
     * basic info.
     */
    private void sendModifyPwd(String oldPwd, String newPwd, int pwdType) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean tradeLoginBean = new ModfiyPwdBean();
        tradeLoginBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        tradeLoginBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        tradeLoginBean.pwd = oldPwd;
        tradeLoginBean.newPwd = newPwd;
        tradeLoginBean.pwdType = pwdType;
        app.mTradeqqNet.sendModifyPwd(tradeLoginBean);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // When granted, the real identifiers are read. When denied, fixed text for IMEI
                // and IMSI and empty ICCID and line number are used. Either way the connection
                // starts, so login goes ahead without the permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
        }
    }

    /******************************* EventBus ********************************/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo info = event.getBrokers();
        if (info == null) return;
        setBroker(info);
        app.spUtils.putInt("brokers_code", info.qsdm); // 券商的代码
        app.spUtils.putString("brokers_name", info.qsName); // 券商的名字
    }

    // 弹出认证方式选择框
    private void showAuthCodeDialog(final SparseArray<AuthTypeItem> items) {
        // Preselects the item whose type equals safeType, or the last such item if there are
        // several; it falls back to item 0.
        String[] texts = new String[items.size()];
        int curIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == safeType) {
                curIndex = i;
            }
            texts[i] = items.get(i).label;
        }
        MultiFunctionDialog mMultiFunctionDialog = new MultiFunctionDialog(this);
        mMultiFunctionDialog.showListWithSelection(texts, curIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int pos) {
                // Saves and applies the chosen type at once. Choosing the captcha type also
                // generates a new code.
                app.spUtils.putInt("auth_code_qq", items.get(pos).type);
                safeType = items.get(pos).type;
                if (items.get(pos).type == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    // 刷新验证码显示
                    refreshAuthCode();
                } else {// 不是验证码时显示复用输入框
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    // 设置输入框的hint
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(item);
            }
        });
        mMultiFunctionDialog.show();
    }

    // 弹出账号类型选择框
    private void showAccountTypeDialog(final SparseArray<AuthTypeItem> items) {
        // Preselects the entry matching accountType, defaulting to the first. A choice is saved
        // under account_type_qq and updates the type label the same way loadTradeConfig does.
        String[] texts = new String[items.size()];
        int curIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == accountType) {
                curIndex = i;
            }
            texts[i] = items.get(i).label;
        }
        MultiFunctionDialog mMultiFunctionDialog = new MultiFunctionDialog(this);
        mMultiFunctionDialog.showListWithSelection(texts, curIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int pos) {
                app.spUtils.putInt("account_type_qq", items.get(pos).type);
                accountType = items.get(pos).type;
                if (items.get(pos).type == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        mMultiFunctionDialog.show();
    }

    /**
     * 获取 IP 后发送登录请求
     */
    public void prepareLogin(final String account, final String tradePwd, final int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                doLogin(account, tradePwd, type, ip);
            }
        });
    }

    /**
     * 登录交易
     */
    private void doLogin(String account, String password, int accountType, String ip) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = accountType;//账户类型
        tradeLoginBean.att = 6;
        tradeLoginBean.market = 0;
        tradeLoginBean.account = account;
        tradeLoginBean.tradePwd = password;
        tradeLoginBean.phone = app.spUtils.getString("phone");
        tradeLoginBean.ip = ip;
        tradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(this);
        tradeLoginBean.imei = app.IMEI;
        tradeLoginBean.imsi = app.IMSI;
        tradeLoginBean.iccid = app.ICCID;
        tradeLoginBean.lineNumber = app.LINENUMBER;
        tradeLoginBean.version = "V5.4.0.63(20210309)";
        tradeLoginBean.code_yyb = app.yybCode;
        // The device model and Android release, joined by a comma.
        tradeLoginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only safeType 4 sends the auth box text as safePwd. Every other type sends an empty
        // safePwd.
        if (safeType == 4) {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = "";
        }
        tradeLoginBean.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendLogin(tradeLoginBean);
        app.spUtils.putString("qqlogin_info", new Gson().toJson(tradeLoginBean));
    }

    // 展示确认书
    private void showCertificates(RecordSet recordSet) {
        int count = recordSet.getRecordCount();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            recordSet.moveToRecord(i);
            String title = recordSet.getString(559);
            // This field is read but its value is discarded.
            recordSet.getString(1820);
            builder.append(title).append("\n");
        }
        String msg = builder.toString();
        if (TextUtils.isEmpty(msg)) {
            showRiskDialog();
        } else {
            ConfirmDialogFragment mConfirmDialogFragment = ConfirmDialogFragment.newInstance("确认书", msg, new IClickCallBack() {
                @Override
                public void onClickOk() {
                    sendMutualValue("1");
                    showRiskDialog();
                }

                @Override
                public void onClickCancel() {
                    Toast.makeText(appContext, "用户取消登录", Toast.LENGTH_SHORT).show();
                }
            });
            mConfirmDialogFragment.show(getSupportFragmentManager(), "");
        }
    }

    /**
     * One configured choice. The label starts as "" so the dialog texts never hold null for items
     * whose label is never filled.
     */
    private class AuthTypeItem {
        public int type;
        public String label = "";
    }

    /****************************** TextWatcher **************************/
    TextWatcher accountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is visible exactly when the account box is not empty.
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };
}
