/*
 * Runs the options-trade login screen. It reads the trade config to build the account-type and
 * security-method choices, and it applies a chosen broker's server addresses. When the user taps
 * login it checks the inputs and the phone permission, connects to a trade server and sends a
 * login request that carries device identifiers. Server replies come back through onMessage, which
 * steps through sending the login, an optional confirmation letter, a risk notice and an optional
 * command-password change before finishLogin. startTradeSession then saves the account, records
 * the login time and routes to the next screen by the caller's page code. The flow shares the
 * account, password, authType, accountType and addressList fields with the app singleton, and
 * initParams must find the views before initListener uses them.
 */
package com.sellalia.ui.zhongxinjiantou.login;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import trade.protocol.TradeRequestSender;

import com.datong.fz.R;
import com.geemee.devices.DeviceConfig;
import com.geemee.devices.NetworkChange;
import com.geemee.devices.NetworkListener;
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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One onClick handles most views by checking the view id; trade-server replies arrive separately
 * in onMessage through the handler that each sending method installs on app.mTradeqqNet.
 */
public class ZhongXinJianTouLoginForQQActivity extends BaseActivity implements View.OnClickListener {
    private static final String logTag = LoginForQQActivity.class.getSimpleName();
    /**
     * Caller code read from the "from_which_page" extra, or -1 when it is absent; setCancelResult
     * and startTradeSession choose their result or next screen by it.
     */
    private int fromPage = -1;
    private EditText accountEdit;
    private EditText passwordEdit;
    /**
     * Unmasked account that is actually sent at login; it can differ from the text field, which
     * only shows a masked form.
     */
    private String account;
    private String password;
    private Button loginButton;
    public Gson gson = new Gson();
    public PreferenceHelper localStore;
    private LoginProgressPopup popupWindow;
    private LinearLayout popupLayout;
    private TextView minuteView;
    private TextView titleView;
    private TextView brokerNameView;
    private ImageView brokerIcon;
    private ImageView userButton;
    private TextView backView;

    /**
     * Loaded lazily by loadBrokerConfig and replaced in applyBroker after the app resets its
     * configuration file.
     */
    private IniFile tradeCfg = null;
    /**
     * Security-method code: 0 enables the local captcha check, 4 sends the auth-code field as
     * safePwd, and the binding-error retry in onMessage forces 1.
     */
    private int authType;
    /**
     * Account-type code from the config list; code 7 switches the label to the customer-number
     * wording, and any other code shows the fund-account wording.
     */
    private int accountType;
    private EditText authCodeEdit;
    private ImageView authCodeButton;
    private TextView accountTypeView, clearView;
    /**
     * authCodeValue holds the captcha text currently drawn; zjzhAccount keeps the full account
     * behind the masked text shown in accountEdit.
     */
    private String authCodeValue, zjzhAccount;
    /**
     * New command password the user entered; finishLogin and the password-change success reply
     * copy it into the account's basic info.
     */
    private String commandPassword;
    /**
     * 1 shows the captcha row and enforces the captcha check; read from the LoginAuthCode/authcode
     * ini entry in initParams, with a default of 0 there.
     */
    private int authCodeMode = -1;
    private RelativeLayout authCodeLayout;
    private CaptchaGenerator captchaHelper = new CaptchaGenerator();
    private Button checkButton;
    /**
     * Server entries passed to connectTradeServer, narrowed by filterAddressList to the saved
     * selected server when it is found.
     */
    private List<String> addressList;
    protected QlMobileApp qlApp;
    /**
     * True while the server picker is open, so showErrorDialog stays silent; connectTradeServer
     * and the picker's dismiss both clear it.
     */
    private boolean addressSelecting;
    /**
     * Current error dialog; the error branch of onMessage skips its toast while this dialog is
     * showing.
     */
    private DialogUtils dialog;

    /**
     * Both arrays are keyed 0..n-1 in insertion order, so the loops that call get(i) over size()
     * reach every option.
     */
    private SparseArray<ServerOption> accountTypes = new SparseArray<>();
    private SparseArray<ServerOption> authTypes = new SparseArray<>();

    @Override
    protected void initData(Bundle savedInstanceState) {
        // With the SMS switch on and no saved phone, the SMS check screen opens for result 1; if
        // it comes back RESULT_CANCELED, onActivityResult closes this screen too.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(this.app.spUtils.getString("phone"))) {
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        setContentView(R.layout.ql_activity_login_qq);
        qlApp = QlMobileApp.getInstance();
    }

    public void initBrokers() {
        // The broker selection only applies when the login/qsdm ini value is exactly 0; the
        // default of -1 skips it.
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        // A saved nonzero broker code restores the last broker, and applyBroker then rebuilds the
        // server list and the trade config for it.
        if (this.app.spUtils.getInt("brokers_code") != 0) {
            this.app.mBrokersInfo = new BrokersInfo();
            this.app.mBrokersInfo.qsdm = this.app.spUtils.getInt("brokers_code");
            this.app.mBrokersInfo.qsName = this.app.spUtils.getString("brokers_name");
            applyBroker(this.app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row is tappable only when no broker is set yet or the app is not in
        // stock-login mode.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initParams() {
        Intent intent = getIntent();
        fromPage = intent.getIntExtra("from_which_page", -1);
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
        popupLayout = findViewById(R.id.layout_loginqq_on);
        minuteView = findViewById(R.id.tv_loginqq_minute);
        userButton = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeButton = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);
        localStore = PreferenceHelper.getInstance(this);
        // Number of saved account slots; saveAccount scans slots 0..COUNTQQ and saveAccountToStore
        // appends one past it.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);/*校验按钮*/
        accountEdit.addTextChangedListener(textWatcher);
    }

    @Override
    protected void initListener() {
        // initBrokers runs first because applyBroker may reset the trade config before
        // loadBrokerConfig reads it; when a broker is restored, loadBrokerConfig therefore runs
        // twice.
        initBrokers();
        // 读取账号类型和安全方式
        loadBrokerConfig();
        titleView.setText(R.string.ql_option_trade_login);
        // The account is chosen in this order: the intent extra, then empty for caller page 3,
        // then the last saved account_qq.
        String account = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(account)) {
            if (fromPage == 3) {
                account = "";
            } else {
                account = app.spUtils.getString("account_qq");
            }
        }
        this.zjzhAccount = account;
        // The display is masked while zjzhAccount keeps the full value, so the login tap can
        // recover it; the cursor goes to the end of the text.
        accountEdit.setText(StringUtils.maskMiddle(account));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        String ProgressTimeQQ_progress = app.spUtils.getString("ProgressTimeQQ_progress");
        // A saved minutes string overrides the app default and is written back to
        // app.ProgressTimeQQ so both agree.
        if (!TextUtils.isEmpty(ProgressTimeQQ_progress)) {
            minuteView.setText(ProgressTimeQQ_progress + "分钟");
            app.ProgressTimeQQ = (ProgressTimeQQ_progress);
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }
        // Only mode 1 shows the captcha row, and it draws the first captcha here; validateAuthCode
        // relies on authCodeValue being set in this mode.
        if (this.authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        /* 获取IP列表 */
        List<String> list = this.app.spUtils.getStringList("addr_trade_qq");
        // A saved selected server narrows the list to that one entry; with nothing saved or no
        // match, the whole saved list is kept.
        String addr = this.app.spUtils.getString("select_addr_trade_qq");
        this.addressList = filterAddressList(list, addr);
    }

    /**
     * 设置点击监听
     */
    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        popupLayout.setOnClickListener(this);
        userButton.setOnClickListener(this);
        authCodeButton.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    private void setCancelResult() {
        // Only caller pages 2 and 9 get an explicit RESULT_CANCELED; other callers receive
        // whatever result the activity already had.
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Persists the account, then runs afterLogin on a new thread so it stays off the UI thread,
     * and picks the next step by fromPage: 2 and 9 return RESULT_OK, 12 returns 986, 15 returns
     * 985, 3 finishes, and 5, 6, 7, 8 and 13 open a screen. 10 and 19 forward the incoming intent
     * with its extras. Other values do nothing here, and the callers finish afterwards.
     */
    private void startTradeSession() {
        app.spUtils.put("account_qq", account);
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
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 7) {
            Intent it = new Intent(this, QueryHistoryOrderActivity.class);
            startActivity(it);
        } else if (fromPage == 5) {
            Intent it = new Intent(this, LockUnlockActivity.class);
            startActivity(it);
        } else if (fromPage == 8) {
            Intent it = new Intent(this, ExerciseActivity.class);
            startActivity(it);
        } else if (fromPage == 6) {
            Intent intent = new Intent(this, BankTransferActivity.class);
            startActivity(intent);
        } else if (fromPage == 9) {
            setResult(RESULT_OK);
        } else if (fromPage == 12) {
            setResult(986);
        } else if (fromPage == 13) {
            Intent it = new Intent(this, TradeActivity.class);
            it.putExtra("trade_index", 0);
            startActivity(it);
        } else if (fromPage == 15) {
            setResult(985);
        } else if (fromPage == 19) {
            // The incoming intent is reused so its extras reach the policy screen unchanged.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (fromPage == 10) {
            Intent intent = getIntent();
            intent.setClass(this, RiseFallActivity.class);
            startActivity(intent);
        }
    }

    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is visible only while the account field holds text.
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // The login tap checks in order: network, non-empty account, non-empty password and
        // captcha, and only then the phone permission before connecting.
        if (v.getId() == R.id.btn_login_trade) {
            String input = accountEdit.getText().toString().trim();
            password = passwordEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(input)) {
                showToastMessage("输入账户不能为空！");
                return;
            }
            // The typed text is passed with the stored unmasked account, so a field that still
            // shows the masked display can map back to the full account.
            account = StringUtils.fallbackIfMasked(input, zjzhAccount);
            if (TextUtils.isEmpty(password)) {
                showToastMessage("输入密码不能为空！");
                return;
            }
            if (!validateAuthCode())//检验验证码
                return;
            // Without READ_PHONE_STATE, the permission is requested with code 122;
            // onRequestPermissionsResult connects whether it is granted or not, so login continues
            // either way.
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {//校验权限
                DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission 已授权");
                //获取设备标识
                app.IMEI = DeviceInfoUtil.getImei(activity);
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                connectTradeServer(addressList);
            }
        } else if (v.getId() == R.id.layout_loginqq_on) {
            // The chosen minutes are written to preferences and to app.ProgressTimeQQ so that
            // initListener restores them next time.
            popupWindow = new LoginProgressPopup(this, 0);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(popupLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String minutes) {
                        minuteView.setText(minutes + "分钟");
                        app.spUtils.put("ProgressTimeQQ_progress", minutes);
                        app.ProgressTimeQQ = minutes;
                    }
                });
            }
        } else if (v.getId() == R.id.tv_back) {
            setCancelResult();
            finish();
        } else if (v.getId() == R.id.iv_user) {
            // The account manager opens for result 0; a returned code of 577 carries the picked
            // account into onActivityResult.
            Intent it = new Intent(this, AccountManageActivity.class);
            it.putExtra("from_which_page_account", 13);
            startActivityForResult(it, 0);
        } else if (v.getId() == R.id.iv_authCode) {//刷新验证码
            refreshAuthCode();
        } else if (v.getId() == R.id.iv_accType) {
            DebugLog.logInfo(logTag, "点击选择账号类型" + accountTypes.size());
            // The picker opens only with two or more options; with one option there is nothing to
            // choose.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (v.getId() == R.id.bt_check) {//选择 校验
            if (authTypes.size() <= 1) {
                return;
            }
            showAuthTypeDialog(authTypes);
        } else if (v.getId() == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] requestedPermissions, int[] grantResults) {
        // Request 1 comes from requestPhonePermission at startup, and request 122 comes from the
        // login tap.
        switch (requestCode) {
            case 1:
                // When one result comes back per requested permission, any denial shows the
                // settings dialog and stops further checks.
                if (grantResults.length == permissions.length) {
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            // 显示一个提示权限的对话框
                            showPermissionDialog();
                            Toast.makeText(this, "请求权限被拒绝", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                } else {
                    Toast.makeText(this, "已授权", Toast.LENGTH_LONG).show();
                }
                break;
            case 122:
                // When granted, real identifiers are read before connecting; when denied, fixed
                // placeholder strings are sent instead, so the login request never lacks these
                // fields.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTradeServer(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTradeServer(addressList);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled child screen, including the SMS check and the account manager, closes this
        // login screen as well.
        if (resultCode == RESULT_CANCELED) {// 默认返回登录，直接结束界面
            finish();
        } else if (resultCode == 577) {
            zjzhAccount = data.getStringExtra("account_qq_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    /**
     * Removes the first saved slot whose name equals the account, then appends a fresh slot and
     * saves the grown count. For example, with COUNTQQ 2 it scans QQ_Account0..2, writes
     * QQ_Account3 and stores 3; a removed slot is left empty and the count does not go down.
     */
    private void saveAccount() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {//存储账户信息,防止重复
            Account acc1 = AccountStore.loadAccount(gson, localStore, "QQ_Account" + (i));
            if (acc1 != null && TextUtils.equals(acc1.accName, account)) {
                AccountStore.removeAccount(localStore, "QQ_Account" + (i));
                break;
            }
        }
        saveAccountToStore();
        app.spUtils.put("QQACCOUNTVELUE", app.COUNTQQ);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo info = event.getBrokers();
        if (info == null) {
            return;
        }
        applyBroker(info);
        app.spUtils.put("brokers_code", info.qsdm);
        app.spUtils.put("brokers_name", info.qsName);
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {/*选择券商界面*/
                Intent it = new Intent(appContext, QLSelectBrokersActivity.class);
                startActivity(it);
            }
        }
    };

    /**
     * Called from onCreate; it asks for permissions and starts DeviceConfig, whose system info
     * sendTradeLogin attaches. It also registers the network listener that onDestroy removes.
     */
    private void initDevices() {
        requestPhonePermission();
        deviceInfo = DeviceConfig.getInstance(this);//获取设备信息
        deviceInfo.start();
        NetworkChange.getInstance().register(this);
        NetworkChange.getInstance().addListener(networkListener);
    }

    private void requestPhonePermission() {
        // Runtime permission requests exist only from Android M onward; older versions grant them
        // at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    DeviceConfig deviceInfo = null;
    /**
     * Only logs network type changes; it does not reconnect or change login state.
     */
    NetworkListener networkListener = new NetworkListener() {
        @Override
        public void onNetworkChanged(int netTypeMobile, int netTypeWifi, int netTypeNone, int previousNetType, int currentNetType) {
            if (currentNetType == netTypeNone) {
                DebugLog.logInfo("没有网络" + currentNetType);
            }
            if (currentNetType == netTypeWifi) {
                DebugLog.logInfo("移动" + currentNetType);
            }
            if (currentNetType == netTypeMobile) {
                DebugLog.logInfo("移动" + currentNetType);
                if (previousNetType == netTypeWifi) {
                    DebugLog.logInfo("移动" + currentNetType);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NetworkChange.getInstance().removeListener(networkListener);
    }

    /**
     * Increments COUNTQQ first so the new slot sits one past the highest slot scanned; it stores
     * the name, the password and one Shares entry per stockholder account returned at login.
     */
    private void saveAccountToStore() {
        app.COUNTQQ++;
        Account account = new Account();
        String accName = this.account;
        String accPwd = this.password;
        account.accName = accName;
        account.accPwd = accPwd;
        for (AccountInfo.StockHolderInfo info : app.qqAccountInfo.gdzhList) {
            String exchName = info.gdzh;
            Shares sha = new Shares();
            sha.shaName = exchName;
            account.lst.add(sha);
        }
        AccountStore.saveAccount(account, gson, localStore, "QQ_Account" + (app.COUNTQQ));
    }

    private void showPermissionDialog() {
        // The dialog cannot be cancelled, so the user must answer; "是" opens the app's system
        // settings page.
        new AlertDialog.Builder(this)
                .setMessage("手机READ_PHONE_STATE权限，是否去设置？")
                .setPositiveButton("是",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                openAppSettings();
                            }
                        })
                .setNegativeButton("否",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setCancelable(false).show();

    }


    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Reads the account-type and security-method entries from the trade config as '|'-separated
     * records with ','-separated fields; account types take token 1 as the label and token 2 as
     * the code, and security methods take token 1 and token 3.
     */
    private void loadBrokerConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String tempA = tradeCfg.getValue("login", "账号类型", "");
        String tempB = tradeCfg.getValue("login", "安全方式", "");

        app.fileVersion = tradeCfg.getValue("base", "ver", "");

        DebugLog.logInfo(logTag, "账号类型:" + tempA);
        DebugLog.logInfo(logTag, "安全方式:" + tempB);


        // split takes a regex, so the bar is escaped; an empty config string still yields one
        // empty element, so accountTypes always gets at least one option, which get(0) below
        // relies on.
        String[] aItems = tempA.split("\\|");

        authTypes.clear();
        accountTypes.clear();
        if (aItems.length > 0) {
            for (int i = 0; i < aItems.length; i++) {
                ServerOption option = new ServerOption();
                option.label = StringUtils.extractToken(aItems[i], 1, ',');
                option.code = StringUtils.parseIntAtIndex(aItems[i], 2, ',');
                StringUtils.parseIntAtIndex(aItems[i], 3, ',');
                accountTypes.put(i, option);
            }
        }

        int item_checked = 0;
        // A saved choice wins; otherwise the first option's code becomes the default.
        item_checked = app.spUtils.getInt("account_type_qq", -1);
        if (item_checked == -1) {
            item_checked = accountTypes.get(0).code;
        }

        if (item_checked == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = item_checked;


        // As with the account types, an empty string gives one element, so authTypes is never
        // empty and updateAuthCodeView always runs its main branch.
        String[] bItems = tempB.split("\\|");

        if (aItems.length > 0) {
            for (int i = 0; i < bItems.length; i++) {
                ServerOption option = new ServerOption();
                option.label = StringUtils.extractToken(bItems[i], 1, ',');
                option.code = StringUtils.parseIntAtIndex(bItems[i], 3, ',');
                StringUtils.parseIntAtIndex(bItems[i], 2, ',');
                authTypes.put(i, option);
            }
        }

        updateAuthCodeView();
    }

    /**
     * With risk text present, a dialog shows it with the mutual info as its button data; only the
     * button keyed "2" continues to finishLogin, and any other button leaves login unfinished.
     * Empty risk text continues straight away.
     */
    private void showRiskInfo() {
        AccountInfo.BasicInfo info = qlApp.qqAccountInfo.mBasicInfo;
        String mRiskInfo = info.RiskInfo;
        String mMutualInfo = info.MutualInfo;

        if (!TextUtils.isEmpty(mRiskInfo)) {
            Bundle b = new Bundle();
            b.putString("dialog_content", mRiskInfo);
            b.putString("dialog_button", mMutualInfo);
            SdxDialogFragment dialog = SdxDialogFragment.newInstance(b);
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    if ("2".equals(button.key)) {
                        finishLogin();
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "");
        } else {
            finishLogin();
        }
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 100:
                switch (msg.arg1) {
                    case 0:
                        // The fields are read again at send time so that edits after the tap are
                        // used.
                        password = passwordEdit.getText().toString().trim();
                        commandPassword = authCodeEdit.getText().toString().trim();
                        loginTrade(account, password, accountType);
                        break;
                    case 1:
                        dismissLoading();
                        // When the confirmation string contains that marker, the account password
                        // is sent again before continuing; otherwise login goes on to finishLogin.
                        if (!TextUtils.isEmpty(qlApp.qqAccountInfo.mBasicInfo.Confirmation) && qlApp.qqAccountInfo.mBasicInfo.Confirmation.contains("0x3024")) {
                            qlApp.mTradeqqNet.sendAccountPwd(account, password);
                        } else {
                            finishLogin();
                        }
                        break;
                    case 25:
                        showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                        // The new command password from modfiyPwd is recorded before the session
                        // starts, completing the change that finishLogin required.
                        qlApp.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                        qlApp.isTradeLogin = true;
                        startTradeSession();
                        saveLoginTime();
                        finish();
                        break;
                    default:
                        if (msg.arg2 == 18 && msg.arg1 == 2) {
                            if (msg.obj instanceof RecordSet) {
                                RecordSet recordSet = (RecordSet) msg.obj;
                                showConfirmDialog(recordSet);
                            }
                        }
                        break;
                }
                break;
            case 204:
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                // A new captcha is drawn after each failure so a retry needs fresh input.
                refreshAuthCode();
                break;
            case 102:
                if (msg.obj instanceof String && !isSubHandError) {
                    String error = (String) msg.obj;
                    // For broker 34, a machine-binding error retries the login once with authType
                    // 1; the authType != 1 check stops the retry from looping.
                    if (iniFile.getInt("login", "qsdm", 0) == 34 && error.contains("您的账户已做过机器绑定") && authType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        authType = 1;
                        loginTrade(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    if (error.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (dialog == null || !dialog.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                // This arg2/arg1 pair still finishes login after the error text is shown.
                if (msg.arg2 == 48 && msg.arg1 == 36) {
                    finishLogin();
                }
                break;
            case 106:
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToastMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Clears addressSelecting so failures can show the error dialog, and builds the connection
     * from the given list; a null connection means there is no usable address. Replies go to this
     * screen's handler: a live link asks for the version, and a dropped one reconnects first.
     */
    private void connectTradeServer(List<String> list) {
        addressSelecting = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(list);
        TradeRequestSender tradeNet = app.mTradeqqNet;
        if (tradeNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        tradeNet.setHandler(handler);
        DebugLog.logInfo(logTag, "是否断开连接：" + app.mTradeqqNet.isDisconnected());
        if (!app.mTradeqqNet.isDisconnected()) {
            app.mTradeqqNet.requestVersion();
        } else {
            app.mTradeqqNet.connect("20090514.01");
        }
    }

    /**
     * Sends the user's answer to the confirmation letter, together with the account and trade
     * password kept from login.
     */
    private void sendSdxInfo(String mutualValue) {
        qlApp.mTradeqqNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        AccountInfo.BasicInfo mBasicInfo = qlApp.qqAccountInfo.mBasicInfo;
        info.zjzh = mBasicInfo.ZJZH;
        info.tradePwd = mBasicInfo.PassWord;
        info.mutualValue = mutualValue;
        qlApp.mTradeqqNet.sendSdxInfo(info);
    }

    /**
     * Stays silent while the server picker is open; otherwise it replaces any error dialog already
     * showing. OK opens the server picker so the user can try another address.
     */
    private void showErrorDialog(String msg) {
        if (addressSelecting) {
            return;
        }
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(this, "提示", msg, null, true);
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
        } catch (Exception ex) {
            DebugLog.logError(logTag + "--->DialogShow:" + ex.toString());
        }
    }

    /**
     * Lists each saved entry by its token 2, splitting on '|'; the entry equal to the current
     * connection gets a marker and is preselected, otherwise index 0 is. Choosing an entry
     * reconnects with that entry alone, and a null or empty list shows nothing.
     */
    private void showAddressDialog() {
        List<String> addrList = app.spUtils.getStringList("addr_trade_qq");
        String curraddr = this.app.mConnectAddress.qqAddress;
        if (addrList != null && addrList.size() >= 1) {
            List<String> list = new ArrayList<String>();
            int index = 0;
            int i = 0;
            for (String addr : addrList) {
                String address = StringUtils.extractToken(addr, 2, '|');
                if (TextUtils.equals(addr, curraddr)) {
                    address += " (当前连接服务器)";
                    index = i;
                }
                list.add(address);
                i++;
            }
            addressSelecting = true;
            SingleChoiceDialog dialog = new SingleChoiceDialog(this);
            dialog.setDialogTitle("选择交易服务器");
            dialog.setData(list, index, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String content, int index) {
                    List<String> arrList = new ArrayList<>();
                    arrList.add(addrList.get(index));
                    DebugLog.logInfo("address==选择==>" + arrList.get(0));
                    connectTradeServer(arrList);
                    addressSelecting = false;
                }
            });
            dialog.setOnDismissListener(d -> addressSelecting = false);
            dialog.show();
        }
    }

    /**
     * Shown by finishLogin when the login type requires a new command password; confirming runs
     * modfiyPwd on the inflated view.
     */
    private void showChangePwdDialog() {
        View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Requires all three fields to be filled and the new and confirm fields to match. The new
     * value is stored first because reply 100/25 copies commandPassword into the basic info; the
     * request uses password type 4.
     */
    public void modfiyPwd(View view) {
        EditText pwdEdt = view.findViewById(R.id.et_pwd);
        EditText newPwdEdt = view.findViewById(R.id.et_newPwd);
        EditText confirmPwdEdt = view.findViewById(R.id.et_confirmPwd);

        String pwd = pwdEdt.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToastMessage("请输入原密码");
            return;
        }

        String newPwd = newPwdEdt.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToastMessage("请输入新密码");
            return;
        }

        String confirmPwd = confirmPwdEdt.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPassword = newPwd;
        requestModifyPwd(pwd, newPwd, 4);
    }

    private void requestModifyPwd(String pwd, String newPwd, int type) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        AccountInfo.BasicInfo mBasicInfo = app.qqAccountInfo.mBasicInfo;
        modfiyPwdBean.zjzh = mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = mBasicInfo.PassWord;
        modfiyPwdBean.pwd = pwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = type;
        app.mTradeqqNet.modifyPwd(modfiyPwdBean);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and recent-app previews when the config turns it on; it
        // is set before any content is shown.
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);// 防止截屏
        }
        initDevices();
    }

    /**
     * 刷新验证码
     */
    private void refreshAuthCode() {
        // Draws a new 4-character captcha. Debug builds prefill it when authType is 0; release
        // builds clear the field, and debug builds with another authType leave the field
        // unchanged.
        authCodeValue = captchaHelper.generateCode(4);
        authCodeButton.setBackgroundDrawable(captchaHelper.createCaptchaImage(authCodeValue));
        captchaHelper.createCaptchaImage(authCodeValue).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeEdit.setText(authCodeValue);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Stores the current local time as "yyyy-MM-dd HH:mm:ss" under login_time_qq.
     */
    private void saveLoginTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String str = formatter.format(curDate);
        DebugLog.logError("当前时间：" + str);
        app.spUtils.put("login_time_qq", "" + str);
    }

    /**
     * One config choice: the numeric code sent to the server and the label shown in dialogs.
     */
    private class ServerOption {
        public int code;
        public String label = "";
    }

    /**
     * 显示确认书
     *
     * @param ret
     */
    private void showConfirmDialog(RecordSet ret) {
        StringBuilder sb = new StringBuilder();
        int length = ret.getCount();
        for (int i = 0; i < length; i++) {
            ret.getNumber(i);
            String text = ret.getText(559);
            ret.getLength(1820);
            sb.append(text);
            sb.append("\n");
        }


        if (TextUtils.isEmpty(sb.toString())) {
            showRiskInfo();
        } else {
            ConfirmDialogFragment.newInstance("确认书", sb.toString(), new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    Toast.makeText(appContext, "用户取消登录", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onClickOk() {
                    sendSdxInfo("1");
                    showRiskInfo();
                }
            }).show(getSupportFragmentManager(), "");
        }
    }

    /**
     * Preselects the option whose code matches accountType (the last match wins, default 0); a
     * choice is saved to account_type_qq and updates the label.
     */
    private void showAccountTypeDialog(final SparseArray<ServerOption> options) {
        int item_checked = 0;
        String[] items = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType) {
                item_checked = i;
            }
            items[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(items, item_checked, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int position) {
                app.spUtils.put("account_type_qq", options.get(position).code);
                accountType = options.get(position).code;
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
     * Code 0 shows the captcha image with plain numeric input (2 is TYPE_CLASS_NUMBER) and draws a
     * new captcha; other codes hide the image and use masked numeric input. The chosen label
     * becomes the button text.
     */
    private void showAuthTypeDialog(final SparseArray<ServerOption> options) {
        int item_checked = 0;
        String[] items = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == authType) {
                item_checked = i;
            }
            items[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(items, item_checked, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int position) {
                app.spUtils.put("auth_code_qq", options.get(position).code);
                authType = options.get(position).code;
                if (options.get(position).code == 0) {
                    authCodeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(2);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeButton.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER |
                            InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(text);
            }
        });
        dialog.show();
    }

    /**
     * Used by requestPhonePermission and by the result-length check for request 1.
     */
    private static final String[] permissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE};


    /**
     * With one option, its code is forced, and the picker button is hidden when that code is the
     * captcha (0). With several options, the saved auth_code_qq is used, or else the first code.
     * If the saved code matches no option, the button keeps its text but authType still takes the
     * saved code.
     */
    private void updateAuthCodeView() {
        if (authTypes.size() > 0) {
            int item_checked = 0;
            item_checked = app.spUtils.getInt("auth_code_qq", -1);
            if (item_checked == -1) {
                item_checked = authTypes.get(0).code;
            }

            if (authTypes.size() == 1) {
                item_checked = authTypes.get(0).code;
                if (authTypes.get(0).code == 0) {
                    authCodeEdit.setInputType(2);
                    checkButton.setVisibility(View.GONE);
                    authCodeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeButton.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER |
                            InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authTypes.get(0).label);
                }
            } else {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == item_checked) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (item_checked == 0) {
                    authCodeEdit.setInputType(2);
                    authCodeButton.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeButton.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER |
                            InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            authType = item_checked;
        }
    }

    /**
     * Only authType 0 with authCodeMode 1 is checked: the input must be non-empty and equal,
     * case-sensitively, to authCodeValue, and a mismatch draws a new captcha. Every other
     * combination passes.
     */
    private boolean validateAuthCode() {
        if (authType != 0)
            return true;
        String authCode = authCodeEdit.getText().toString().trim();

        if (authCodeMode == 1) {
            if (authCode.length() < 1) {
                showToast("请输入验证码!");
                return false;
            }
            if (!authCodeValue.equals(authCode)) {
                showToast("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    /**
     * Hands the send to CallbackUtil.execute, so the device IP is read inside the callback rather
     * than on the calling thread.
     */
    public void loginTrade(final String account, final String tradePwd, final int accType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendTradeLogin(account, tradePwd, accType, DeviceInfoUtil.getIpAddress());
            }
        });

    }

    /**
     * Shows the broker and uses icon "appicon_" plus its code, falling back to the default icon
     * when getIdentifier returns 0. It then collects server entries from the saved addr_list and
     * from the bundled brokers.cfg, rebuilds the saved server list and reloads the trade config
     * for this broker.
     */
    private void applyBroker(BrokersInfo info) {
        brokerNameView.setText(info.qsName);
        app.mBrokersInfo = info;
        String imageName = "appicon_" + info.qsdm;
        int res = getResources().getIdentifier(imageName, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(logTag, "imgId:" + res);
        brokerIcon.setImageResource(res == 0 ? R.mipmap.login_icon : res);


        HashSet<String> addrList = new HashSet<String>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(logTag, "serverAddrList=" + serverAddrList);
            // The count of '|' bounds the addr1..addrN scan; for example "addr1=x|addr2=y|" gives
            // 2. The scan stops at the first missing key.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String serverAddr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serverAddr)) {
                    break;
                }
                //只增加相应券商的地址
                if (serverAddr.contains(info.qsName) && !serverAddr.contains("股票")) {
                    DebugLog.logInfo(logTag, "serveraddr:" + serverAddr);
                    addrList.add(serverAddr);
                }

            }
        }

        IniFile brokers = new IniFile();
        brokers.parse(brokers.readAsset(appContext, "brokers.cfg"));
        String addrs = brokers.getValue("addr_list", "add", "");
        DebugLog.logInfo(logTag, "addrList=" + addrs);
        int count = countOccurrences(addrs, "|");
        for (int i = 1; i <= count; i++) {
            String tempAddr = StringUtils.extractField(addrs, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(tempAddr)) {
                break;
            }
            if (tempAddr.contains(info.qsName) && !tempAddr.contains("股票")) {
                DebugLog.logInfo(logTag, "localaddr:" + tempAddr);
                addrList.add(tempAddr);
            }

        }


        // The HashSet removes duplicates found in both sources but does not keep their order, so
        // the saved list order is not fixed.
        List<String> arrList = new ArrayList<String>();
        arrList.addAll(addrList);

        for (String addrStr : arrList) {
            DebugLog.logInfo(logTag, "Final addr--->" + addrStr);
        }

        app.spUtils.putStringList(arrList, "addr_trade_qq");
        addressList = filterAddressList(arrList, this.app.spUtils.getString("select_addr_trade_qq"));

        // The config is reset and read again so the account-type and security options match the
        // newly applied broker.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadBrokerConfig();
    }

    /**
     * Counts matches of key in text by searching again from one past each hit; the -2 start makes
     * the first search begin at 0. For example, "a|b|" finds positions 1 and 3 and returns 2; an
     * empty text returns 0.
     */
    private int countOccurrences(String text, String key) {
        int cnt = 0;
        int pos = -2;

        while (pos != -1) {
            if (pos == -2) {
                pos = -1;
            }
            pos = text.indexOf(key, pos + 1);
            if (pos != -1) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Fills the login bean from the fields, the device identifiers and the app settings, then
     * sends it. The bean as sent is also saved as JSON under qqlogin_info.
     */
    private void sendTradeLogin(String account, String tradePwd, int accType, String ip) {
        DebugLog.logInfo(logTag, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = accType;
        tradeLoginBean.att = 6;
        tradeLoginBean.market = 0;
        tradeLoginBean.account = account;
        tradeLoginBean.tradePwd = tradePwd;
        String phone = app.spUtils.getString("phone");
        tradeLoginBean.phone = phone;
        // deviceInfo is set only after initDevices runs; without it the request carries no system
        // info.
        if (deviceInfo != null) {//获取系统信息
            DeviceConfig.setPhone(phone);
            DeviceConfig.setFlag("0");
            tradeLoginBean.app_sys_info = deviceInfo.getSysInfo();
        }
        tradeLoginBean.tfi_1_pid = String.valueOf(android.os.Process.myPid());
        tradeLoginBean.tfi_1_thread_id = String.valueOf(android.os.Process.myTid());
        tradeLoginBean.ip = ip;
        tradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(this);
        tradeLoginBean.imei = app.IMEI;
        tradeLoginBean.imsi = app.IMSI;
        tradeLoginBean.iccid = app.ICCID;
        tradeLoginBean.lineNumber = app.LINENUMBER;
        tradeLoginBean.version = "V5.4.0.63(20210309)";
        tradeLoginBean.code_yyb = app.yybCode;
        tradeLoginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;

        // Only security method 4 sends the typed value as safePwd; every other method sends an
        // empty one.
        if (authType == 4) {
            tradeLoginBean.safeType = authType;
            tradeLoginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            tradeLoginBean.safeType = authType;
            tradeLoginBean.safePwd = "";
        }
        tradeLoginBean.fileVersion = app.fileVersion;
        app.mTradeqqNet.login(tradeLoginBean);
        app.spUtils.put("qqlogin_info", new Gson().toJson(tradeLoginBean));
    }

    /**
     * Copies the chosen types and passwords into the account's basic info. Login type "1" first
     * requires a command-password change, which completes through reply 100/25; otherwise the
     * session starts, the login time is saved and the screen closes.
     */
    private void finishLogin() {
        AccountInfo.BasicInfo mBasicInfo = qlApp.qqAccountInfo.mBasicInfo;

        mBasicInfo.safeType = authType;
        mBasicInfo.accountType = accountType;
        mBasicInfo.PassWord = password;
        mBasicInfo.CommandPassWord = commandPassword;

        if ("1".equals(mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            qlApp.isTradeLogin = true;
            startTradeSession();
            saveLoginTime();
            finish();
        }
    }

    /**
     * Returns a one-element list holding the first address that contains itemAccess; for example,
     * ["A|x","B|y"] with "B" gives ["B|y"]. With an empty itemAccess or no match, the input list
     * itself is returned.
     */
    private List<String> filterAddressList(List<String> addressList, String itemAccess) {
        List<String> adList = new ArrayList<String>();
        if (!TextUtils.isEmpty(itemAccess)) {
            for (String address : addressList) {
                if (address.contains(itemAccess)) {
                    adList.add(address);
                    break;
                }
            }
        }
        if (adList.size() == 0) {
            return addressList;
        }
        return adList;
    }
}
