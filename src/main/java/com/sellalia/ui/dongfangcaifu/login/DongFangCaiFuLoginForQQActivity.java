/*
 * Runs a trading login screen for one broker: the user enters an account, a password and a
 * verification code or token, and the activity connects to a trade server through app.mTradeqqNet
 * and sends the login. Broker selection (initBrokers, onEvent, showBroker) rebuilds the server
 * address list and calls loadLoginConfig, which fills accountTypes and authTypes from the trade
 * config and sets up the security-method widgets. A login tap checks the input and the phone-state
 * permission, then startConnect; server replies return through onMessage, which sends the login,
 * then walks the account hint, risk warning and optional password change before doLogin saves the
 * account and routes by fromPage. Connection and login failures show a toast or an error dialog
 * that leads to the address picker, and each regenerates the captcha. State is shared through
 * fields and the app object (app.spUtils, app.qqAccountInfo, app.mTradeqqNet).
 */
package com.sellalia.ui.dongfangcaifu.login;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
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
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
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
import com.sellalia.utils.CallbackUtil;
import com.sellalia.utils.AccountStore;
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
 * One onClick handles the login button, back, clear, captcha image, account-type and
 * security-method taps; initOther and initBrokers attach the views to it.
 */
public class DongFangCaiFuLoginForQQActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = DongFangCaiFuLoginForQQActivity.class.getSimpleName();
    protected QlMobileApp mobileApp;

    /**
     * Read from the from_which_page extra, -1 when absent; it picks the cancel result in
     * setCancelResult and the result code or next screen in onLoginSuccess.
     */
    private int fromPage = -1;//标记界面跳转
    public Gson gson = new Gson();

    public PreferenceHelper storage;
    private LoginProgressPopup popupWindow;
    private DialogUtils dialog;

    private TextView titleView;
    private TextView backView;
    private TextView brokerNameView;
    private ImageView brokerIcon;
    private EditText accountEdit;
    private EditText passwordEdit;

    private TextView accountTypeText;
    private Button loginButton;
    private LinearLayout loginLayout;
    private TextView minuteText;
    private ImageView userIcon;

    private Button checkButton;
    private EditText authCodeEdit;
    private ImageView authCodeImage;
    private TextView clearText;
    private RelativeLayout authCodeLayout;

    /**
     * Captured from the edit fields on a login tap and captured again when the server reply in
     * onMessage triggers the actual login request.
     */
    private String accountName;        //账号
    private String accountPassword;    //密码
    private int accountType;           //账户类型
    private int authType;         		//安全方式
    /**
     * Set from the verification field when the login is sent and from the new password in
     * modfiyPwd; copied into mBasicInfo.CommandPassWord on success.
     */
    private String commandPassword;

    /**
     * Fetched lazily from app.getTradeCfg() in loadLoginConfig; showBroker replaces it after
     * app.resetConfigurationFile().
     */
    private IniFile tradeCfg = null;
    /**
     * Server list handed to startConnect on a login tap or after the permission reply; built by
     * filterAddresses in initListener and showBroker.
     */
    private List<String> addressList;   //交易服务器地址
    /**
     * Loaded from section LoginAuthCode, key authcode (default 0); only the value 1 shows the
     * captcha row and turns on the captcha check.
     */
    private int authCodeMode = -1;       //为1时显示验证码
    /**
     * Last code made by refreshAuthCode; checkAuthCode compares the typed text with it exactly,
     * case included.
     */
    private String authCodeValue;      	//验证码

    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Both arrays are keyed 0 to n-1 in config order, so the loops that call get(i) by position
     * see every option.
     */
    private SparseArray<AuthOption> accountTypes = new SparseArray<AuthOption>();
    private SparseArray<AuthOption> authTypes = new SparseArray<AuthOption>();

    /**
     * One option parsed from a config entry: label is shown in the dialogs, code is what gets
     * saved and sent as the account type or safeType.
     */
    private class AuthOption {
        public int code;
        public String label = "";
    }

    /**
     * Only callers that opened this screen with fromPage 2 or 9 get RESULT_CANCELED; for any other
     * value the result is left unchanged.
     */
    private void setCancelResult() {
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Shows the clear button while the account field has text and hides it when emptied, including
     * after tv_clear sets it to "".
     */
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0)
                clearText.setVisibility(View.VISIBLE);
            else
                clearText.setVisibility(View.GONE);
        }
    };

    /**
     * The findViewById calls here need the layout that initData sets with setContentView.
     */
    @Override
    protected void initParams() {
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);

        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        passwordEdit = findViewById(R.id.et_pwd);
        accountTypeText = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        loginLayout = findViewById(R.id.layout_loginqq_on);
        minuteText = findViewById(R.id.tv_loginqq_minute);
        userIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearText = findViewById(R.id.tv_clear);
        storage = PreferenceHelper.getInstance(DongFangCaiFuLoginForQQActivity.this);
        // Restores the counter of saved QQ_Account records; removeExistingAccount scans indexes 0
        // through this value and saveAccountRecord uses the next one.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);

        accountEdit.addTextChangedListener(accountWatcher);
    }

    @Override
    protected void initView() {

    }

    /**
     * initBrokers runs first because, when a broker is stored, showBroker refreshes the trade
     * config and address list before loadLoginConfig reads them.
     */
    @Override
    protected void initListener() {
        initBrokers();
        loadLoginConfig();

        titleView.setText(R.string.ql_option_trade_login);

        // Prefill order: the account_qq_zjzh extra, then an empty field when fromPage is 3,
        // otherwise the last account saved under account_qq by onLoginSuccess.
        String account = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(account)) {
            if (fromPage == 3) {
                account = "";
            } else {
                account = app.spUtils.getString2("account_qq");
            }
        }
        accountEdit.setText(account);
        // Puts the cursor after the last character of the prefilled account.
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());

        // A saved minute choice wins and is pushed into app.ProgressTimeQQ; without one the app's
        // current value is shown unchanged.
        String progress = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progress)) {
            minuteText.setText(progress + "分钟");
            app.ProgressTimeQQ = progress;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }
        //根据参数,显示验证码界面
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }


        // Narrows the saved addr_trade_qq list to the user's selected server when one matches,
        // otherwise keeps the whole list (see filterAddresses).
        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_qq"), app.spUtils.getString2("select_addr_trade_qq"));
    }

    /**
     * Stores the current local time, formatted with the pattern below, under login_time_qq; called
     * after every successful login path.
     */
    private void recordLoginTime() {
        //记录时间
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String time = formatter.format(curDate);
        DebugLog.logError("当前时间：" + time);
        app.spUtils.putEncryptedString("login_time_qq", time + "");
    }

    /**
     * When the SMS switch is on and no phone is stored, AuthCodeActivity opens first with request
     * code 1; if it comes back RESULT_CANCELED, onActivityResult closes this screen too.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                Intent intent = new Intent(DongFangCaiFuLoginForQQActivity.this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        setContentView(R.layout.ql_activity_login_qq);
        mobileApp = QlMobileApp.getInstance();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and screen capture of the password screen when the app
        // config asks for it.
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * EventBus delivers the broker chosen in QLSelectBrokersActivity on the main thread; it is
     * stored so initBrokers can restore it next time, and showBroker rebuilds addresses and login
     * options.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) return;
        showBroker(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }

    /**
     * Request code 122 matches the READ_PHONE_STATE request in onClick; the connection starts
     * whether or not the permission is granted, with placeholder strings for IMEI and IMSI on
     * denial or an empty result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                }
                startConnect(addressList);
            }
            break;
            default:
                break;
        }
    }

    /**
     * The captcha is checked only when the security method code is 0 and authCodeMode is 1; any
     * other method or mode passes straight through.
     */
    private boolean checkAuthCode() {
        if (authType != 0) {
            return true;
        }
        String authCodeInput = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (authCodeInput.length() < 1) {
                showToast("请输入验证码!");
                return false;
            }
            // A wrong guess gets a fresh code, so the same image cannot be retried.
            if (!authCodeValue.equals(authCodeInput)) {
                showToast("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new 4-character code and shows it as the image background; in debug builds with
     * security code 0 it prefills the answer, otherwise (outside debug) the field is cleared.
     */
    private void refreshAuthCode() {
        authCodeValue = captchaGenerator.generateCode(4);
        BitmapDrawable bitmapDrawable = captchaGenerator.createCaptchaImage(authCodeValue);
        authCodeImage.setBackgroundDrawable(bitmapDrawable);
        captchaGenerator.createCaptchaImage(authCodeValue).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeEdit.setText(authCodeValue);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Button spec uses "key,label" entries separated by '|'; only key "0" sends requestTradeBase1
     * with the stored account and password and continues to doLogin, and every key closes the
     * dialog.
     */
    private void showDynamicEvaluation(String content) {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "动态测评");
        bundle.putString("dialog_content", content);
        bundle.putString("dialog_button", "0,确认|1,取消");
        final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    if ("0".equals(button.key)) {

                        TradeBaseBean tradeBaseBean = new TradeBaseBean();
                        tradeBaseBean.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
                        tradeBaseBean.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
                        mobileApp.mTradeqqNet.requestTradeBase1(tradeBaseBean);
                        doLogin();
                    }
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * 登录成功，进入相关页面
     */
    private void onLoginSuccess() {
        // The account name is saved first so the next visit prefills it; doLogin and the
        // password-change reply finish the activity right after this call, so setResult branches
        // reach the caller and startActivity branches open the next screen above the closing one.
        app.spUtils.putEncryptedString("account_qq", accountName);
        removeExistingAccount();
        //发送心跳
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
                Log.d(TAG, "run: 开始发送心跳");
            }
        }).start();

        //跳转到相关页面
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 7) {
            Intent intent = new Intent(DongFangCaiFuLoginForQQActivity.this, QueryHistoryOrderActivity.class);
            startActivity(intent);
        } else if (fromPage == 5) {
            Intent intent = new Intent(DongFangCaiFuLoginForQQActivity.this, LockUnlockActivity.class);
            startActivity(intent);
        } else if (fromPage == 8) {
            Intent intent = new Intent(DongFangCaiFuLoginForQQActivity.this, ExerciseActivity.class);
            startActivity(intent);
        } else if (fromPage == 6) {
            Intent intent = new Intent(DongFangCaiFuLoginForQQActivity.this, BankTransferActivity.class);//银期转账
            startActivity(intent);
        } else if (fromPage == 9) {
            setResult(RESULT_OK);
        } else if (fromPage == 12) {
            setResult(986);
        } else if (fromPage == 13) {
            Intent intent = new Intent(DongFangCaiFuLoginForQQActivity.this, TradeActivity.class);
            intent.putExtra("trade_index", 0);
            startActivity(intent);
        } else if (fromPage == 15) {
            setResult(985);
        } else if (fromPage == 19) {
            // Branches 19 and 10 reuse this activity's own intent with a new target class, so
            // every extra it arrived with is passed on.
            Intent intent = getIntent();
            intent.setClass(DongFangCaiFuLoginForQQActivity.this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (fromPage == 10) {
            Intent intent = getIntent();
            intent.setClass(DongFangCaiFuLoginForQQActivity.this, RiseFallActivity.class);
            startActivity(intent);
        } else if (fromPage == 21) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void removeExistingAccount() {
        // Scans QQ_Account0 through QQ_Account<COUNTQQ> and removes only the first record whose
        // accName equals the logged-in account, so the account is not listed twice.
        for (int count = 0; count < app.COUNTQQ + 1; count++) {

            Account accItem = AccountStore.loadAccount(gson, storage, "QQ_Account" + count);
            if (accItem != null && TextUtils.equals(AccountStore.loadAccount(gson, storage, "QQ_Account" + count).accName, accountName)) {
                AccountStore.removeAccount(storage, "QQ_Account" + count);
                break;
            }
        }

        //登录成功后,保存账户
        saveAccountRecord();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    //加载交易配置信息
    private void loadLoginConfig() {

        // Each config value is a '|' separated list of comma-separated entries; token 1 is the
        // label, and the code comes from token 2 for account types and token 3 for security
        // methods.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        String accountTypeStr = tradeCfg.getValue("login", "账号类型", "");
        String authTypeStr = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        DebugLog.logInfo(TAG, "账号类型:" + accountTypeStr);
        DebugLog.logInfo(TAG, "安全方式:" + authTypeStr);
        //账号类型
        String[] mArray1 = accountTypeStr.split("\\|");
        // Both lists are cleared, so a shorter config after a broker change leaves no stale
        // higher-index entries.
        authTypes.clear();
        accountTypes.clear();
        if (mArray1.length > 0) {
            for (int i = 0; i < mArray1.length; i++) {
                AuthOption auth = new AuthOption();
                auth.label = StringUtils.extractToken(mArray1[i], 1, ',');
                auth.code = StringUtils.parseIntAtIndex(mArray1[i], 2, ',');
                StringUtils.parseIntAtIndex(mArray1[i], 3, ',');
                accountTypes.put(i, auth);
            }
        }
        // The account type saved under account_type_qq wins; with none saved the first option's
        // code is used, and code 7 switches the label to 客户号 instead of 资金账号.
        int type = 0;
        type = app.spUtils.getIntWithDefault("account_type_qq", -1);

        if (type == -1) {
            type = accountTypes.get(0).code;
        }

        if (type == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = type;
        //安全方式
        String[] mArray2 = authTypeStr.split("\\|");
        if (mArray1.length > 0) {
            for (int i = 0; i < mArray2.length; i++) {
                AuthOption auth = new AuthOption();
                auth.label = StringUtils.extractToken(mArray2[i], 1, ',');
                auth.code = StringUtils.parseIntAtIndex(mArray2[i], 3, ',');
                StringUtils.parseIntAtIndex(mArray2[i], 2, ',');
                authTypes.put(i, auth);
            }
        }

        setupAuthType();
    }

    //设置安全方式
    private void setupAuthType() {
        // When the list is empty, nothing changes and authType keeps its previous value (0 on a
        // new activity).
        if (authTypes.size() > 0) {
            int code = 0;
            // With several options the saved auth_code_qq choice is used, falling back to the
            // first option's code.
            code = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (code == -1) {
                code = authTypes.get(0).code;
            }
            // With exactly one option, the saved code is ignored; the UI and authType follow
            // option 0.
            if (authTypes.size() == 1) {
                code = authTypes.get(0).code;
                if (authTypes.get(0).code == 0) {//验证码状态
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {//口令
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authTypes.get(0).label);
                }
            } else {
                // The button shows the label of the option whose code matches; if none matches,
                // its text is left as it was.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == code) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                // Code 0 means the image captcha is typed; any other code hides the image,
                // switches the field to hidden numeric input and clears it.
                if (code == 0) {//验证码状态
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {//口令
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            // authType is set last, after the widgets, and is what doTradeLogin sends as safeType.
            authType = code;
        }
    }


    //保存账号记录到本地
    private void saveAccountRecord() {
        // 把账号密码加入普通账户
        app.COUNTQQ++;
        // COUNTQQ has already been incremented above, so the record lands at the index after the
        // highest one scanned.
        Account acc = new Account();
        String accNo = accountName;
        String accPwd = accountPassword;
        acc.accName = accNo;
        acc.accPwd = accPwd;
        // Each stockholder account from the login reply (gdzhList) is stored with the account name
        // and password in the same record.
        for (AccountInfo.StockHolderInfo stockHolderInfo : app.qqAccountInfo.gdzhList) {
            String shaName = stockHolderInfo.gdzh;
            Shares shares = new Shares();
            shares.shaName = shaName;
            acc.lst.add(shares);
        }

        AccountStore.saveAccount(acc, gson, storage, "QQ_Account" + app.COUNTQQ);
    }

    private boolean addressSelecting;

    //ip选择
    private void showAddressPicker() {

        // Reads the full saved list, not the narrowed addressList, so every server for the broker
        // can be chosen; an empty or missing list shows nothing.
        final List<String> addressList = app.spUtils.getStringList("addr_trade_qq");
        String selectedItem = app.mConnectAddress.qqAddress;

        if (addressList == null || addressList.size() < 1)
            return;

        List<String> addresses = new ArrayList<String>();
        int selectedIndex = 0;

        for (String addr : addressList) {
            // Only token 2 of each '|' separated entry is displayed; the entry equal to the
            // current connection is marked and preselected.
            String address = StringUtils.extractToken(addr, 2, '|');

            if (TextUtils.equals(addr, selectedItem)) {
                address = address + " (当前连接服务器)";
                selectedIndex = addresses.size();
            }

            addresses.add(address);
        }

        addressSelecting = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(DongFangCaiFuLoginForQQActivity.this);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(addresses, selectedIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String selectedItem, int index) {
                List<String> list = new ArrayList<>();
                // The chosen full entry is connected to on its own, bypassing the saved selection
                // filter.
                list.add(addressList.get(index));
                DebugLog.logInfo("address==选择==>" + list.get(0));
                startConnect(list);
                addressSelecting = false;
            }
        });
        // Cancelling the picker also clears the flag, so later failures can show the error dialog
        // again.
        dialog.setOnDismissListener(d -> addressSelecting = false);
        dialog.show();
    }


    //选择账号类型
    private void showAccountTypeDialog(final SparseArray<AuthOption> accountTypes) {
        // The option whose code equals the current accountType is preselected; with duplicates the
        // last match wins, and with no match the first.
        String[] items = new String[accountTypes.size()];
        int selection = 0;

        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).code == accountType)
                selection = i;
            items[i] = accountTypes.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(items, selection, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectedItem, int index) {
                // Saving under account_type_qq makes loadLoginConfig pick this type again on later
                // visits and broker changes.
                app.spUtils.putInt("account_type_qq", accountTypes.get(index).code);
                accountType = accountTypes.get(index).code;
                if (accountTypes.get(index).code == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    private void showModifyPwdDialog() {
        // Any callback from the dialog runs modfiyPwd with the inflated view, which reads the
        // three password fields from it.
        final View passwordView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(passwordView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectedItem, int index) {
                modfiyPwd(passwordView);
            }
        });
        dialog.show();
    }


    private void startConnect(List<String> addressList) {
        // Clears the picker flag so a failure during this attempt can raise the error dialog.
        addressSelecting = false;

        showLoading("登录中，请稍侯...");

        app.initQqTradeNet(addressList);
        // initQqTradeNet leaves mTradeqqNet null when it cannot build a connection from the list;
        // the spinner is then removed and the attempt stops.
        if (app.mTradeqqNet == null) {
            Toast.makeText(DongFangCaiFuLoginForQQActivity.this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        // Routing replies to this activity's handler is what brings them into onMessage.
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // A fresh connection connects first; an already open one goes straight to sending the
        // handshake.
        if (!app.mTradeqqNet.isConnected())
            app.mTradeqqNet.connect();
        else
            app.mTradeqqNet.sendHandshake("20090514.01");
    }


    /**
     * Fields are checked in order old, new, confirm, each stopping with its own toast; only
     * matching new and confirm values are sent.
     */
    public void modfiyPwd(View passwordView) {
        EditText et_pwd = passwordView.findViewById(R.id.et_pwd);
        EditText et_newPwd = passwordView.findViewById(R.id.et_newPwd);
        EditText et_checkPwd = passwordView.findViewById(R.id.et_confirmPwd);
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
        String checkPwd = et_checkPwd.getText().toString().trim();
        if (TextUtils.isEmpty(checkPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (TextUtils.equals(newPwd, checkPwd)) {
            // Kept so the arg1 25 branch in onMessage can store the new token once the server
            // accepts it.
            commandPassword = newPwd;
            modifyPassword(pwd, newPwd, 4);

        } else {
            showToastMessage("新密码与确认密码不一致,请重新输入");
        }
    }

    // 提示风险等级对照表
    private void showRiskLevelDialog() {
        // The only button returns to showRiskInfoDialog, so the user lands back on the risk
        // warning after viewing the table.
        Bundle riskBundle = new Bundle();
        riskBundle.putString("dialog_title", "风险等级对照表");
        riskBundle.putString("data_url", getString(R.string.feng_xian_url));
        riskBundle.putString("dialog_button", "5,确认|");
        final SdxDialogFragment riskDialog = SdxDialogFragment.newInstance(riskBundle);
        riskDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    showRiskInfoDialog();
                    riskDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        riskDialog.show(getSupportFragmentManager(), "");
    }


    /**
     * 新增风险警示
     */
    private void showRiskInfoDialog() {
        // With no risk text from the server, login completes directly.
        final String riskInfo = mobileApp.qqAccountInfo.mBasicInfo.RiskInfo;
        if (TextUtils.isEmpty(riskInfo)) {
            doLogin();
            return;
        }
        Bundle riskBundle = new Bundle();
        riskBundle.putString("dialog_content", riskInfo);

        // The buttons come from the server's MutualInfo, so the key values handled below depend on
        // that reply.
        riskBundle.putString("dialog_button", mobileApp.qqAccountInfo.mBasicInfo.MutualInfo);
        final SdxDialogFragment riskDialog = SdxDialogFragment.newInstance(riskBundle);
        final String forceRiskBJ = mobileApp.qqAccountInfo.mBasicInfo.ForceRiskBJ;
        riskDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                // Every button regenerates the captcha and closes the warning before acting on its
                // key.
                refreshAuthCode();
                riskDialog.dismiss();
                final String mutualBJ = mobileApp.qqAccountInfo.mBasicInfo.MutualBJ;
                // Key 0 only reports the choice (when MutualBJ is "1") and does not log in,
                // leaving the user on this screen.
                if ("0".equals(button.key)) {
                    if ("1".equals(mutualBJ)) {
                        sendSdxInfo(button.key);
                    }
                } else if ("1".equals(button.key) || "2".equals(button.key)) {
                    if ("1".equals(mutualBJ)) {
                        sendSdxInfo(button.key);
                        doLogin();
                    } else {
                        doLogin();
                    }
                } else if ("3".equals(button.key) || "4".equals(button.key)) {
                    // Keys 3 and 4 open QQBIniURL in a browser when it starts with http, otherwise
                    // RiskCheckActivity; an empty URL does nothing and login does not complete.
                    String qsxxurl = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                    if (!TextUtils.isEmpty(qsxxurl)) {
                        if (qsxxurl.toLowerCase().startsWith("http") || qsxxurl.toLowerCase().startsWith("https")) {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            Uri content_url = Uri.parse(qsxxurl);
                            intent.setData(content_url);
                            startActivity(intent);
                        } else {
                            try {
                                Intent intent = new Intent(DongFangCaiFuLoginForQQActivity.this, RiskCheckActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putInt("from_where", 1);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if ("99".equals(button.key)) {
                    showRiskLevelDialog();
                } else if ("8".equals(button.key)) {
                    // Key 8 sends requestTradeBase0 and does not finish the login here.
                    TradeBaseBean tradeBaseBean = new TradeBaseBean();
                    tradeBaseBean.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
                    tradeBaseBean.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
                    mobileApp.mTradeqqNet.requestTradeBase0(tradeBaseBean);
                }

            }
        });
        riskDialog.show(getSupportFragmentManager(), "riskInfo");
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_login_trade) {
            // The login tap checks, in order, network, non-empty account, non-empty password and
            // captcha, stopping with a toast at the first failure.
            accountName = accountEdit.getText().toString().trim();
            accountPassword = passwordEdit.getText().toString().trim();

            if (!DeviceInfoUtil.isNetworkAvailable(DongFangCaiFuLoginForQQActivity.this)) {
                showToast("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(accountName)) {
                Toast.makeText(DongFangCaiFuLoginForQQActivity.this, "输入账户不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(accountPassword)) {
                Toast.makeText(DongFangCaiFuLoginForQQActivity.this, "输入密码不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!checkAuthCode()) {
                return;
            }

            // Without READ_PHONE_STATE the login pauses here; onRequestPermissionsResult with code
            // 122 resumes it by calling startConnect.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
                return;
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(activity);
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                startConnect(addressList);
            }
        } else if (i == R.id.layout_loginqq_on) {
            // The selected minutes are shown, saved encrypted under ProgressTimeQQ_progress and
            // set on app.ProgressTimeQQ, which initListener restores on the next visit.
            popupWindow = new LoginProgressPopup(DongFangCaiFuLoginForQQActivity.this, 0);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(loginLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10); // 设置layout在PopupWindow中显示的位置
                popupWindow.isShowing();
                popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {

                    @Override
                    public void onLogin(String request) {
                        minuteText.setText(request + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", request);
                        app.ProgressTimeQQ = request;
                    }
                });
            }

        } else if (i == R.id.tv_back) {
            setCancelResult();
            finish();
        } else if (i == R.id.iv_user) {
            // 选择账户
            Intent qqIntent = new Intent(DongFangCaiFuLoginForQQActivity.this, AccountManageActivity.class);
            // Result code 577 from the account manager fills the account field; RESULT_CANCELED
            // closes this screen as well, since onActivityResult ignores the request code.
            qqIntent.putExtra("from_which_page_account", 13);
            startActivityForResult(qqIntent, 0);

        } else if (i == R.id.iv_authCode) {
            refreshAuthCode();

        } else if (i == R.id.iv_accType) {
            //选择账号类型
            DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypes.size());
            // With one option or none there is nothing to choose, so taps are ignored.
            if (accountTypes.size() <= 1)
                return;
            showAccountTypeDialog(accountTypes);

        } else if (i == R.id.bt_check) {
            //选择安全方式
            if (authTypes.size() <= 1)
                return;
            showAuthTypeDialog(authTypes);

        } else if (i == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    /**
     * Opens the broker list; the choice comes back as a BrokersEvent to onEvent, not as an
     * activity result.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };

    public void initBrokers() {
        // Broker selection is active only when the ini login/qsdm value is 0; a stored nonzero
        // brokers_code restores the last broker via showBroker.
        int mType = iniFile.getInt("login", "qsdm", -1);
        if (mType == 0) {
            if (app.spUtils.getInt("brokers_code") != 0) {
                app.mBrokersInfo = new BrokersInfo();
                app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
                showBroker(app.mBrokersInfo);
            } else {
                brokerNameView.setText("请选择券商");
            }
            findViewById(R.id.iv_accType).setOnClickListener(this);
            // The broker row opens the broker list only when no broker is set or app.isGpLogin is
            // false.
            if (app.mBrokersInfo == null || !app.isGpLogin) {
                findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }
    }

    @Override
    public void onMessage(Message msg) {

        switch (msg.what) {

            case 100: {

                // Message 100 with arg2 146 and arg1 0 triggers the real login, using the field
                // values at that moment, including the verification text as commandPassword.
                if (msg.arg2 == 146 && msg.arg1 == 0) {
                    accountName = accountEdit.getText().toString().trim();
                    accountPassword = passwordEdit.getText().toString().trim();
                    commandPassword = authCodeEdit.getText().toString().trim();
                    login(accountName, accountPassword, accountType);
                } else {
                    //登录成功
                    if (msg.arg1 == 1) {
                        // On arg1 1 the session data is completed locally so later requests
                        // (modifyPassword, sendSdxInfo, dynamic evaluation) can reuse account,
                        // password and token from mBasicInfo.
                        dismissLoading();
                        app.qqAccountInfo.mBasicInfo.safeType = authType;
                        app.qqAccountInfo.mBasicInfo.accountType = accountType;
                        app.qqAccountInfo.mBasicInfo.PassWord = accountPassword;
                        app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                        // 登录风险提示
                        if (mobileApp.qqSdxEnable) {
                            final String accountHint = mobileApp.qqAccountInfo.mBasicInfo.AccountHint;
                            if (!TextUtils.isEmpty(accountHint)) {
                                Bundle hintBundle = new Bundle();
                                hintBundle.putString("dialog_content", accountHint);
                                hintBundle.putString("dialog_button", getString(R.string.ql_ok));
                                final SdxDialogFragment hintDialog = SdxDialogFragment.newInstance(hintBundle);
                                hintDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                    @Override
                                    public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                        hintDialog.dismiss();
                                        showRiskInfoDialog();
                                    }
                                });
                                hintDialog.show(getSupportFragmentManager(), "accounthint");
                            } else {
                                showRiskInfoDialog();
                            }
                        } else {
                            doLogin();
                        }
                    } else if (msg.arg1 == 25) {
                        // arg1 25 is handled as the token-change success: it stores the new token
                        // and completes the login that doLogin held back.
                        showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                        app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                        app.isTradeLogin = true;
                        onLoginSuccess();
                        recordLoginTime();
                        finish();
                    } else if (msg.arg2 == 18) {//期权动态测评查询

                        // Reached only when arg1 is neither 1 nor 25; a RecordSet with arg1 0
                        // opens the dynamic evaluation using Compwdforcmodiflag as its text.
                        if (msg.arg1 == 0 && msg.obj instanceof RecordSet) {
                            showDynamicEvaluation(mobileApp.qqAccountInfo.mBasicInfo.Compwdforcmodiflag);
                        }
                    }
                }
                break;

            }
            case 102:
                //登录失败
                if ((msg.obj instanceof String) && !isSubHandError) {
                    String tmp = (String) msg.obj;
                    //账户已做过机器绑定时,以安全方式 1 重新登录
                    if (iniFile.getInt("login", "qsdm", 0) == 34 && tmp.contains("您的账户已做过机器绑定") && authType != 1) {
                        // Broker 34's machine-binding error retries once with security method 1;
                        // the authType != 1 check stops a repeat, and the break keeps the spinner
                        // and skips the captcha refresh.
                        DebugLog.logError("您的账户已做过机器绑定");
                        authType = 1;
                        login(accountName, accountPassword, accountType);
                        break;
                    }
                    dismissLoading();
                    if (tmp.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        break;
                    } else {
                        // The toast is skipped while the error dialog is open so two messages do
                        // not overlap.
                        if (dialog == null || !dialog.isShowing())
                            showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();

                break;
            // arg1 1 shows the connection error dialog; otherwise a String message is toasted; the
            // logged-in flag is cleared either way.
            case 106:

                //连接地址失败
                dismissLoading();
                app.isTradeLogin = false;
                if (msg.arg1 == 1) {//为1连接地址失败
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToastMessage((String) msg.obj);
                }
                refreshAuthCode();
                break;
            // Shows the server error dialog when the network is up, otherwise a network toast.
            case 204:
                //连接地址错误
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(DongFangCaiFuLoginForQQActivity.this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();

                break;
        }

    }

    private void showBroker(BrokersInfo brokersInfo) {
        // The broker icon comes from mipmap appicon_<qsdm>; getIdentifier returns 0 when there is
        // none, and the default login_icon is used.
        brokerNameView.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;
        String imgIdString = "appicon_" + brokersInfo.qsdm;
        int imgId = getResources().getIdentifier(imgIdString, "mipmap",
                appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        // A HashSet drops duplicates shared by the saved list and brokers.cfg, so the final order
        // of addresses is not the order of either source.
        Set<String> serverList = new HashSet<String>();
        //读取保存的地址列表
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The count of '|' gives the highest addrN key tried: with 3 pipes it tries addr1 to
            // addr3 and stops early at the first empty value.
            int addrCount = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= addrCount; i++) {
                String serveraddr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serveraddr)) {
                    break;
                } else {
                    // Only addresses containing the broker name are kept, and those containing 股票
                    // are dropped.
                    if (serveraddr.contains(brokersInfo.qsName) && !serveraddr.contains("股票")) {//排除股票地址
                        DebugLog.logInfo(TAG, "serveraddr:" + serveraddr);
                        serverList.add(serveraddr);
                    }
                }
            }
        }
        //brokers.cfg配置文件里的地址
        IniFile mConfig1 = new IniFile();
        // Adds the addresses bundled in the brokers.cfg asset, filtered the same way.
        mConfig1.parse(mConfig1.readAsset(appContext, "brokers.cfg"));
        String addrList = mConfig1.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int addrCount = countOccurrences(addrList, "|");
        for (int i = 1; i <= addrCount; i++) {
            String addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            } else {
                if (addr.contains(brokersInfo.qsName) && !addr.contains("股票")) {//排除股票地址
                    DebugLog.logInfo(TAG, "localaddr:" + addr);
                    serverList.add(addr);
                }
            }
        }

        List<String> lists = new ArrayList<>();
        lists.addAll(serverList);
        for (String addr : lists) {
            DebugLog.logInfo(TAG, "Final addr--->" + addr);
        }
        // The merged list replaces addr_trade_qq, which showAddressPicker and initListener read
        // later.
        app.spUtils.putStringList(lists, "addr_trade_qq");
        addressList = filterAddresses(lists, app.spUtils.getString2("select_addr_trade_qq"));
        // The trade config is reset and reloaded before loadLoginConfig so account types and
        // security methods follow the new broker.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadLoginConfig();
    }

    public void login(final String zjzh, final String userPwd, final int accountType) {
        // Runs through CallbackUtil.execute; the device IP is looked up there and passed with the
        // credentials to doTradeLogin.
        CallbackUtil.execute(new CallbackUtil.Callback() {

            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                doTradeLogin(zjzh, userPwd, accountType, ip);
            }

        });
    }

    private void doTradeLogin(String account, String password, int type,
                              String ip) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        // The handler is set again in case another screen took over the shared connection's
        // replies.
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean loginBean = new TradeLoginBean();
        loginBean.type = type;
        loginBean.att = 6;
        loginBean.market = 0;
        loginBean.account = account;
        loginBean.tradePwd = password;
        loginBean.phone = app.spUtils.getString2("phone");
        loginBean.ip = ip;
        loginBean.mac = DeviceInfoUtil.getMacAddress2(this);
        loginBean.imei = app.IMEI;
        loginBean.imsi = app.IMSI;
        loginBean.version = "V5.4.0.63(20210309)";
        loginBean.code_yyb = app.yybCode;
        loginBean.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
        // Only security method 4 sends the verification field as safePwd; every other method sends
        // an empty string.
        if (authType == 4) {
            loginBean.safeType = authType;
            loginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            loginBean.safeType = authType;
            loginBean.safePwd = "";
        }
        loginBean.fileVersion = app.fileVersion;  //版本号
        app.mTradeqqNet.sendLogin(loginBean);
        // The sent request is stored as JSON, encrypted, under qqlogin_info.
        Gson json = new Gson();
        app.spUtils.putEncryptedString("qqlogin_info", json.toJson(loginBean));
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearText.setOnClickListener(this);
    }

    private int countOccurrences(String str1, String str2) {
        int count = 0;
        // The -2 start value makes the first search begin at index 0; each later one starts one
        // past the last hit. Example: "a|b|c" with "|" gives 2.
        int offset = -2;
        while (offset != -1) {
            if (offset == -2)
                offset = -1;
            offset = str1.indexOf(str2, offset + 1);
            if (offset != -1)
                count++;
        }
        return count;
    }

    private List<String> filterAddresses(List<String> serverAddrList, String ads) {
        List<String> addresses = new ArrayList<>();
        // Returns a one-element list with the first address containing ads; when ads is empty or
        // nothing matches, the input list itself is returned.
        if (!TextUtils.isEmpty(ads)) {
            for (String address : serverAddrList) {
                if (address.contains(ads)) {
                    addresses.add(address);
                    break;
                }
            }
        }
        if (addresses.size() == 0) {//用户未设置
            return serverAddrList;
        }
        return addresses;
    }

    //连接失败的弹框
    private void showErrorDialog(String title) {
        // While the address picker is open, a new failure must not stack a second dialog over it.
        // The flag is cleared when the picker closes or when the next connect starts.
        if (addressSelecting)
            return;

        // Any dialog already open is closed before a new one is made, so only one error dialog
        // shows at a time; OK opens the address picker.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(DongFangCaiFuLoginForQQActivity.this, "提示", title, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressPicker();
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    //显示安全方式
    private void showAuthTypeDialog(final SparseArray<AuthOption> authTypes) {
        // The option whose code equals authType is preselected, the last match winning if codes
        // repeat.
        String[] items = new String[authTypes.size()];
        int selection = 0;

        for (int i = 0; i < authTypes.size(); i++) {
            if (authTypes.get(i).code == authType)
                selection = i;
            items[i] = authTypes.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(items, selection, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectedItem, int index) {
                // Saved under auth_code_qq so setupAuthType restores this choice when there is
                // more than one option.
                app.spUtils.putInt("auth_code_qq", authTypes.get(index).code);
                authType = authTypes.get(index).code;
                if (authTypes.get(index).code == 0) {//验证码
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    // Switching to the captcha method makes a new code so the image and
                    // authCodeValue match.
                    refreshAuthCode();
                } else {//口令
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                // Unlike setupAuthType, button visibility is not touched here; only its text
                // follows the chosen label.
                checkButton.setText(selectedItem);
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel from either child screen (AuthCodeActivity or the account manager) closes this
        // screen as well.
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            // Result 577 carries the picked account in account_qq_zjzh and puts the cursor at its
            // end.
            accountEdit.setText(data.getStringExtra("account_qq_zjzh"));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

    }

    /**
     * 发送新增风险警示
     */
    private void sendSdxInfo(String status) {
        // Reports the risk-warning button key as mutualValue with the stored account and password;
        // replies still go to onMessage.
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        info.mutualValue = status;
        mobileApp.mTradeqqNet.requestSdx4(info);
    }

    private void doLogin() {


        // loginType "1" makes the user change the token first; the login then completes in
        // onMessage's arg1 25 branch rather than here.
        if ("1".equals(mobileApp.qqAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            // Otherwise the login completes at once: flag set, account saved and routed, time
            // recorded, screen closed.
            mobileApp.isTradeLogin = true;
            onLoginSuccess();
            recordLoginTime();
            finish();
        }
    }

    /**
     * 修改口令
     *
     * @param oldPwd  老密码
     * @param newPwd  新密码
     * @param pwdType 口令类型
     */
    private void modifyPassword(String oldPwd, String newPwd, int pwdType) {
        // Uses the account and trade password stored by onMessage's arg1 1 branch, so it is valid
        // only after a successful login reply.
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean modifyBean = new ModfiyPwdBean();
        modifyBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        modifyBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        modifyBean.pwd = oldPwd;
        modifyBean.newPwd = newPwd;
        modifyBean.pwdType = pwdType;
        app.mTradeqqNet.sendModifyPwd(modifyBean);
    }

}
