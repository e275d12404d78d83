/*
 * Runs the options-trading login screen. It loads account-type and security-mode choices from the
 * trade config, checks the typed account, password and captcha, opens the trade connection and
 * sends the login request. Server replies reach onMessage, which retries, reports errors through a
 * dialog that can open a server-address picker, or continues through account-hint,
 * risk-disclosure, evaluation and password-change dialogs until onLoginFlowNext finishes the flow.
 * On success, startTradeSession saves the account, starts the heartbeat and routes by the
 * from_which_page extra. Fields here and on the app object carry state between steps, and
 * initParams must run before initListener because initListener uses the views it looks up.
 */
package com.sellalia.ui.qlmoni.login;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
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

public class QlMoNiLoginForQQActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Account type sent in the login request. It comes from the stored account_type_qq or the
     * first configured option, and the type picker can change it; the value 7 switches the label
     * to the customer-number wording.
     */
    private int accountType;
    private String accountName;
    /**
     * Password captured when the login button is pressed and again just before sending, so the
     * success branch of onMessage stores the same value in the account info.
     */
    private String password;
    /**
     * Security-code text read just before login, or the new code typed in the change-password
     * dialog; onMessage copies it into the account's CommandPassWord.
     */
    private String commandPwd;
    private ImageView brokerIconView;
    private EditText accountEdit;
    private EditText authCodeEdit;
    private EditText passwordEdit;
    private Button authCheckButton;
    private TextView accountTypeView;
    private ImageView authCodeImage;
    private Button loginButton;
    private ImageView userIconView;
    private LinearLayout popupAnchorLayout;
    private TextView progressMinuteView;
    private TextView titleView;
    private TextView backView;
    private TextView brokerNameView;

    private static final String TAG = QlMoNiLoginForQQActivity.class.getSimpleName();
    /**
     * Selected security mode. A value of 0 means the local image captcha, which checkAuthCodeValid
     * verifies. A value of 4 sends the typed code as safePwd in doLogin. The broker-34 retry in
     * onMessage sets it to 1.
     */
    private int authType;
    /**
     * Read from the ini LoginAuthCode/authcode entry in initParams. Only the value 1 shows the
     * captcha row and makes checkAuthCodeValid compare the typed code. It stays -1 until then.
     */
    private int authCodeMode;
    private CaptchaGenerator authCodeGenerator;
    /**
     * Text of the captcha currently drawn. refreshAuthCode regenerates it, and checkAuthCodeValid
     * needs an exact match.
     */
    private String authCode;
    private LoginProgressPopup loginPopup;
    public Gson gson;
    public PreferenceHelper accountStorage;
    /**
     * Caller code taken from the from_which_page extra. It decides which result is set and which
     * screen opens after login, and -1 means no extra was given.
     */
    private int fromPage = -1;
    private IniFile tradeCfg;
    /**
     * Both SparseArrays are keyed 0..n-1 in config order, so get(i) works like a list index in the
     * loops and pickers.
     */
    private SparseArray<LoginOption> accountTypeOptions;
    private SparseArray<LoginOption> authOptions;

    protected QlMobileApp mobileApp;
    private RelativeLayout authCodeLayout;
    private TextView clearView;
    /**
     * Unmasked account number. The edit field shows only its masked form, so this field keeps the
     * real value for the login button handler.
     */
    private String zjzh;
    /**
     * True while the server picker is open, which stops showTipDialog from stacking a
     * connection-failure dialog over the choice.
     */
    private boolean addressSelecting;
    /**
     * Addresses passed to startLogin, narrowed by filterAddresses to the user's chosen server when
     * that server is in the list.
     */
    private List<String> tradeAddresses;
    /**
     * The connection-failure dialog currently shown, kept so a newer one can replace it and so
     * case 102 can skip toasting while it is visible.
     */
    private DialogUtils dialog;

    /**
     * Field set-up only; views and config values are filled later by initParams and initListener.
     */
    public QlMoNiLoginForQQActivity() {
        gson = new Gson();
        tradeCfg = null;
        // Stays -1 until initParams reads the ini value, so nothing treats the captcha as enabled
        // before that.
        authCodeMode = -1;
        authCodeGenerator = new CaptchaGenerator();
        accountTypeOptions = new SparseArray<>();
        authOptions = new SparseArray<>();
    }

    @Override
    protected void initListener() {
        // Brokers are applied first because applyBroker reloads the trade config and login
        // options, and loadLoginConfig then reads the current configuration.
        initBrokers();
        loadLoginConfig();
        titleView.setText(R.string.ql_option_trade_login);
        String user = getIntent().getStringExtra("account_qq_zjzh");
        // The account comes from the intent extra when present. Otherwise it comes from the saved
        // account_qq, except that fromPage 3 starts with an empty field.
        if (TextUtils.isEmpty(user)) {
            if (fromPage == 3) {
                user = "";
            } else {
                user = app.spUtils.getString2( "account_qq");
            }
        }
        zjzh = user;
        // The field shows a masked account while zjzh keeps the full value, and the cursor is
        // moved to the end of the masked text.
        accountEdit.setText(StringUtils.maskMiddle(user));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());

        // A saved duration wins and is copied into app.ProgressTimeQQ. Without one, the app's
        // current value is shown unchanged.
        String progressTimeQQ = app.spUtils.getString2( "ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progressTimeQQ)) {
            progressMinuteView.setText(progressTimeQQ + "分钟");
            app.ProgressTimeQQ = progressTimeQQ;
        } else {
            progressMinuteView.setText(app.ProgressTimeQQ + "分钟");
        }
        // Generating the first captcha here also sets authCode, which checkAuthCodeValid compares
        // against when authCodeMode is 1.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // Starts from the stored address list and narrows it to the stored chosen server, if any.
        tradeAddresses = filterAddresses(app.spUtils.getStringList("addr_trade_qq"),
                app.spUtils.getString2( "select_addr_trade_qq"));
    }

    @Override
    protected void initParams() {
        // fromPage and authCodeMode are read before the views, and initListener relies on both.
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);

        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIconView = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        passwordEdit = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        popupAnchorLayout = findViewById(R.id.layout_loginqq_on);
        progressMinuteView = findViewById(R.id.tv_loginqq_minute);
        userIconView = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);
        //获取账号编辑存储类
        accountStorage = PreferenceHelper.getInstance(this);
        // Number of saved account slots. removeOldAccount scans slots up to one past it, and
        // saveAccount increments it.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");// 已存储账号数量
        authCheckButton = findViewById(R.id.bt_check);

        // The watcher only toggles the clear button; the typed text is read when the login button
        // is pressed.
        accountEdit.addTextChangedListener(accountTextWatcher);
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        popupAnchorLayout.setOnClickListener(this);
        userIconView.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        // The same listener serves all these views, and onClick dispatches on the view id.
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * 初始化券商信息
     */
    public void initBrokers() {
        // Broker handling runs only when the ini login/qsdm value is 0; any other value leaves the
        // broker views untouched.
        boolean dynamic = iniFile.getInt("login", "qsdm", -1) == 0;
        if (!dynamic) {
            return;
        }
        // A non-zero saved broker code rebuilds the broker from preferences and applies it, which
        // also refreshes addresses and login options.
        if (app.spUtils.getInt( "brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt( "brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2( "brokers_name");
            applyBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row opens the broker picker unless a broker is already set and isGpLogin is
        // true.
        if (!(app.mBrokersInfo != null && app.isGpLogin)) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * 开始登录
     */
    private void startLogin(List<String> addressList) {
        // Clearing the flag lets a later connection failure show its dialog again, even when this
        // call comes from the picker.
        addressSelecting = false;
        showLoading("登录中，请稍侯...");
        // Builds the trade connection for the given addresses; a null connection afterwards means
        // there was nothing to connect to, so the loading view is dropped.
        app.initQqTradeNet(addressList);
        if (app.mTradeqqNet == null) {
            Toast.makeText(QlMoNiLoginForQQActivity.this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        //注册登录之后才能获取到的socket的连接状态
        app.mTradeqqNet.setHandler(handler);
        DebugLog.info(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // An existing live socket skips connect and sends the handshake directly; otherwise the
        // connect result arrives later through onMessage.
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.sendHandshake("20090514.01");
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // When the SMS switch is on and no phone is stored, the verification screen opens first
        // with request code 1; a cancel result there finishes this screen in onActivityResult.
        if (iniFile.getInt( "SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString2("phone"))) {//再次登录增加短信验证功能切默认关
            Intent intent = new Intent(this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }
        // The layout is set here, so initParams and the other view look-ups must run after this
        // method.
        setContentView(R.layout.ql_activity_login_qq);
        mobileApp = QlMobileApp.getInstance();

    }

    @Override
    protected void initView() {

    }

    @Override
    public void onMessage(Message msg) {
        // Dispatches connection and login replies. Every error branch regenerates the captcha so
        // the used code cannot be reused.
        switch (msg.what) {
            // Clears the login flag. When arg1 is 1 it shows the dialog that can lead to the
            // server picker; otherwise it toasts a string payload.
            case 106:
                dismissLoading();
                app.isTradeLogin = false;
                if (msg.arg1 == 1) {
                    showTipDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToastMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 100:
                // With arg2 146 and arg1 0, the fields are re-read and the login request is sent
                // through the background login call.
                if (msg.arg2 == 146 && msg.arg1 == 0) {
                    password = passwordEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    login(accountName, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
                    basicInfo.safeType = authType;
                    basicInfo.accountType = accountType;
                    basicInfo.PassWord = password;
                    basicInfo.CommandPassWord = commandPwd;
                    //是否开启动态测试
                    if (mobileApp.qqSdxEnable) {
                        String hint = mobileApp.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(hint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", hint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bundle);
                            sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    sdxDialog.dismiss();
                                    checkRiskInfo();
                                }
                            });
                            sdxDialog.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            checkRiskInfo();
                        }
                    } else {
                        onLoginFlowNext();
                    }
                } else if (msg.arg1 == 25) {//口令修改成功
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    // The new code was kept in commandPwd by modfiyPwd, so it replaces the stored
                    // one before the session starts and the screen closes.
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isTradeLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    finish();
                } else if (msg.arg2 == 18 && msg.arg1 == 0) {
                    if (msg.obj instanceof RecordSet) {
                        showEvaluationDialog(mobileApp.qqAccountInfo.mBasicInfo.Compwdforcmodiflag);
                    }
                }

                break;
            case 102:
                if (msg.obj instanceof String) {
                    // Error strings are handled only when isSubHandError is false; in every case
                    // the captcha is refreshed at the end of the branch.
                    if (!isSubHandError) {
                        String error = (String) msg.obj;
                        int brokersCode = iniFile.getInt("login", "qsdm", 0);
                        //指定设备登录
                        if (brokersCode == 34 && error.contains("您的账户已做过机器绑定") && authType != 1) {
                            DebugLog.print("您的账户已做过机器绑定");
                            authType = 1;
                            login(accountName, password, accountType);
                            return;
                        }
                        dismissLoading();
                        // A connection-failure text gets the dialog with the server-picker option.
                        // Other texts are toasted unless that dialog is already showing.
                        if (error.contains("连接交易服务器失败")) {
                            showTipDialog("连接交易服务器失败!");
                            return;
                        } else {
                            if (dialog == null || !dialog.isShowing()) {
                                showToast((String) msg.obj);
                            }
                        }
                    }
                }
                refreshAuthCode();
                break;
            case 204://交易服务器连接失败
                dismissLoading();
                // The dialog offering the server picker appears only when the network is up; with
                // no network a toast asks the user to check it.
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showTipDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(QlMoNiLoginForQQActivity.this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * 交易服务器连接对话框
     */
    private void showTipDialog(String msg) {
        // Returns at once while the server picker is open, so a failure during a picker-started
        // login cannot cover the picker.
        if (addressSelecting) {
            return;
        }
        try {
            //重置dialog
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(this,
                    "提示", msg, null, true);

            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    // Confirming opens the server picker, from which a new login can be started
                    // with a single address.
                    showAddressPicker();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            DebugLog.print(TAG + "--->DialogShow:" + e.toString());
        }
    }

    private void showAddressPicker() {
        // Does nothing when no addresses are stored. Each entry is shown by its token 2 split on
        // '|', and the connected entry is marked and preselected.
        List<String> addressList = app.spUtils.getStringList("addr_trade_qq");
        String serverAddress = app.mConnectAddress.qqAddress;
        if (addressList != null && addressList.size() >= 1) {
            List<String> servers = new ArrayList<>();
            int selectPosition = 0;
            int loop = 0;
            for (String s : addressList) {
                String server = StringUtils.extractToken(s, 2, '|');
                // The entry equal to the current connect address, for example the second of three,
                // sets selectPosition to 1 and gets the current-server suffix.
                if (TextUtils.equals(s, serverAddress)) {
                    server += " (当前连接服务器)";
                    selectPosition = loop;
                }
                servers.add(server);
                loop++;
            }
            // While the picker is open, showTipDialog returns early, so a new connection failure
            // cannot stack a dialog over the choice. The flag is cleared when the picker closes
            // or when the next login starts.
            addressSelecting = true;
            final SingleChoiceDialog choiceDialog = new SingleChoiceDialog(this);
            choiceDialog.setDialogTitle("选择交易服务器");
            choiceDialog.setData(servers, selectPosition, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String choice, int choiceIndex) {
                    // Only the chosen raw entry is passed on, so this login tries just that
                    // server.
                    List<String> addresses = new ArrayList<>();
                    addresses.add(addressList.get(choiceIndex));
                    DebugLog.logInfo("address==选择==>" + addresses.get(0));
                    startLogin(addresses);
                    addressSelecting = false;
                }
            });
            choiceDialog.setOnDismissListener(d -> addressSelecting = false);
            choiceDialog.show();
        }
    }

    /**
     * 点击事件监听
     *
     * @param v 点击控件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_user:
                Intent intent = new Intent(this, AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 13);
                startActivityForResult(intent, 0);
                break;
            case R.id.layout_loginqq_on:
                // A new popup is created on every click, and the chosen duration is shown, stored
                // encrypted and copied to app.ProgressTimeQQ.
                loginPopup = new LoginProgressPopup(this, 0);
                // 设置动画
                loginPopup.setAnimationStyle(R.style.PopupAnimation);
                if (loginPopup.isShowing()) {
                    loginPopup.dismiss();
                } else {
                    // 显示窗口
                    loginPopup.showAtLocation(popupAnchorLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    loginPopup.isShowing();
                    loginPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String value) {
                            progressMinuteView.setText(value + "分钟");
                            app.spUtils.putEncryptedString( "ProgressTimeQQ_progress", value);
                            app.ProgressTimeQQ = value;
                        }
                    });
                }
                break;
            case R.id.tv_back:
                // Sets a cancel result only for fromPage 2 or 9 before closing.
                setCancelResult();
                finish();
                break;
            case R.id.btn_login_trade:
                // Checks run in order: network, account, password, captcha; the first failure
                // toasts and stops.
                final String accountEditText = accountEdit.getText().toString().trim();
                password = passwordEdit.getText().toString().trim();
                if (!DeviceInfoUtil.isNetworkAvailable(QlMoNiLoginForQQActivity.this)) {
                    showToast("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(accountEditText)) {
                    showToastMessage("输入账户不能为空！");
                    return;
                } else {
                    // The field may still hold the masked form of zjzh, so both the typed text and
                    // zjzh go to fallbackIfMasked to choose the account that is sent.
                    this.accountName = StringUtils.fallbackIfMasked(accountEditText, zjzh);
                }
                if (TextUtils.isEmpty(password)) {
                    showToastMessage("输入密码不能为空！");
                    return;
                }
                if (!checkAuthCodeValid()) {
                    return;
                }
                //安卓6.0获取设备运行时权限
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.info(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    DebugLog.info(TAG, "READ_PHONE_STATE Permission 已授权");
                    // Device identifiers are stored on the app object because doLogin reads them
                    // from there into the login request.
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    startLogin(tradeAddresses);
                }
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                DebugLog.info(TAG, "点击选择账号类型" + accountTypeOptions.size());
                // With one option or none, there is nothing to choose, so no picker is shown.
                if (accountTypeOptions.size() <= 1) {
                    return;
                }
                showAccountTypeOptions(accountTypeOptions);
                break;
            case R.id.bt_check:
                if (authOptions.size() <= 1) {
                    return;
                }
                showAuthOptions(authOptions);
                break;
            case R.id.tv_clear:
                // Clearing the field leaves zjzh unchanged; the next login uses whatever is typed.
                accountEdit.setText("");
                break;
        }
    }


    /**
     * The ZJZH and trade password come from the account info filled in on login success. The reply
     * arrives in onMessage, where arg1 25 means the change succeeded.
     */
    private void sendModifyPwd(String oldpwd, String newpwd, final int modifType) {
        app.mTradeqqNet.setHandler(handler);

        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = oldpwd;
        modfiyPwdBean.newPwd = newpwd;
        modfiyPwdBean.pwdType = modifType;
        app.mTradeqqNet.modifyPassword(modfiyPwdBean);
    }

    private void showModifyPwdDialog() {
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        final MultiFunctionDialog multiDialog = new MultiFunctionDialog(this);
        multiDialog.setDialogTitle("修改口令");
        multiDialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int index) {
                // Validation and sending happen in modfiyPwd; a failed check only toasts and
                // leaves the dialog's fields as typed.
                modfiyPwd(view);
            }
        });

        multiDialog.show();
    }

    /**
     * All three fields must be non-empty, and the new and confirm values must match exactly after
     * trimming.
     */
    public void modfiyPwd(View view) {
        EditText oldpwdEditText = view.findViewById(R.id.et_pwd);
        EditText newpwdEditText = view.findViewById(R.id.et_newPwd);
        EditText confrimEditText = view.findViewById(R.id.et_confirmPwd);
        final String oldpwd = oldpwdEditText.getText().toString().trim();
        if (TextUtils.isEmpty(oldpwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        final String newpwd = newpwdEditText.getText().toString().trim();
        if (TextUtils.isEmpty(newpwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        String confirmPwd = confrimEditText.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newpwd, confirmPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Kept before sending so onMessage can store the new code as CommandPassWord when the
        // change succeeds.
        commandPwd = newpwd;
        sendModifyPwd(oldpwd, newpwd, 4);
    }

    /**
     * 页面跳转返回结果
     *
     * @param requestCode 请求码
     * @param resultCode  返回码
     * @param data        返回的数据
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled child screen closes this one, including the SMS check from initData and
        // the account manager.
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            zjzh = data.getStringExtra("account_qq_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    /**
     * 退出页面时设置返回结果
     */
    private void setCancelResult() {
        // Only callers 2 and 9 get an explicit cancel result; for other callers no result is set
        // here.
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * 登录成功后保存账号，页面流程走向控制
     */
    private void startTradeSession() {
        // The logged-in account is saved as the default account before the saved-account list is
        // updated.
        app.spUtils.putEncryptedString( "account_qq", accountName);
        removeOldAccount();//修改的时候删除当前的账号
        // The heartbeat starts on its own thread, so the routing below does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
                DebugLog.verbose(TAG, "run: 开始发送心跳");
            }
        }).start();
        // Routing by caller: some codes set a result for the caller (2, 9 and 21 RESULT_OK; 12
        // gives 986; 15 gives 985), others open a follow-up screen. The callers of this method
        // call finish next.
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
            Intent intent1 = new Intent(this, TradeActivity.class);
            intent1.putExtra("trade_index", 0);
            startActivity(intent1);
        } else if (fromPage == 15) {
            setResult(985);
        } else if (fromPage == 19) {
            // Codes 19 and 10 reuse this screen's intent, extras included, and only change its
            // target class.
            Intent intent1 = getIntent();
            intent1.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent1);
        } else if (fromPage == 10) {
            Intent intent1 = getIntent();
            intent1.setClass(this, RiseFallActivity.class);
            startActivity(intent1);
        } else if (fromPage == 21) {
            setResult(RESULT_OK);
            finish();
        }
    }


    /**
     * 启动初始化配置文件，启动初始化检测是否之前切换账号存储在内部
     */
    private void loadLoginConfig() {
        // The trade config is loaded lazily; applyBroker resets it and reloads before calling this
        // again.
        if (null == tradeCfg) {
            tradeCfg = app.getTradeCfg();
        }

        // Both entries are '|'-separated lists of ','-separated fields. For account types, token 1
        // is the label and token 2 the numeric value.
        String accountTypeString = tradeCfg.getValue("login", "账号类型", "");
        String authCodeString = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");

        DebugLog.info(TAG, "账号类型:" + accountTypeString);
        DebugLog.info(TAG, "安全方式:" + authCodeString);

        String[] accountTypes = accountTypeString.split("\\|");

        authOptions.clear();

        //账号类型设置
        accountTypeOptions.clear();
        // String.split on an empty value returns one empty element, so this loop always adds at
        // least one option and get(0) below is defined.
        if (accountTypes.length > 0) {
            for (int i = 0; i < accountTypes.length; i++) {
                LoginOption loginOption = new LoginOption();
                loginOption.label = StringUtils.extractToken(accountTypes[i], 1, ',');
                loginOption.value = StringUtils.parseIntAtIndex(accountTypes[i], 2, ',');
                StringUtils.parseIntAtIndex(accountTypes[i], 3, ',');
                accountTypeOptions.put(i, loginOption);
            }

        }

        //之前切换账号后存储的账号类型
        int tempSafetype = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (tempSafetype == -1) {
            tempSafetype = accountTypeOptions.get(0).value;
        }
        if (tempSafetype == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = tempSafetype;


        // For security modes, token 1 is the label and token 3 the numeric value, in the reverse
        // order of the account-type fields.
        String[] authTypes = authCodeString.split("\\|");
        //安全方式
        authOptions.clear();
        if (accountTypes.length > 0) {
            for (int i = 0; i < authTypes.length; i++) {
                LoginOption authOption = new LoginOption();
                authOption.label = StringUtils.extractToken(authTypes[i], 1, ',');
                authOption.value = StringUtils.parseIntAtIndex(authTypes[i], 3, ',');
                StringUtils.parseIntAtIndex(authTypes[i], 2, ',');
                authOptions.put(i, authOption);

            }
        }
        // Applies the chosen security mode to the captcha views now that the options are known.
        refreshAuthType();
    }

    private void removeOldAccount() {
        // Slots 0 through COUNTQQ are checked, and only the first slot whose account name matches
        // the one just logged in is removed.
        for (int i=0;i<app.COUNTQQ+1;i++) {
            if (AccountStore.loadAccount(gson,accountStorage,"QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson,accountStorage,"QQ_Account" + i).accName,accountName)) {
                    AccountStore.removeAccount(accountStorage,"QQ_Account" + i);
                    break;
                }
            }
        }
        // saveAccount increments COUNTQQ and writes the new slot; the count is then persisted. For
        // example, with COUNTQQ 2 and a match in slot 1, slot 1 is removed, slot 3 is written and
        // the count becomes 3.
        saveAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    private void refreshAuthType() {
        // Does nothing with no options. A stored auth_code_qq choice wins; otherwise the first
        // option's value is used.
        if (authOptions.size() > 0) {
            int authTempSafe = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (authTempSafe == -1) {
                authTempSafe = authOptions.get(0).value;
            }
            // With several options, the button shows the label whose value matches, and the
            // selector button stays visible.
            if (authOptions.size() != 1) {
                for (int i = 0; i < authOptions.size(); i++) {
                    if (authOptions.get(i).value == authTempSafe) {
                        authCheckButton.setText(authOptions.get(i).label);
                        break;
                    }
                }
                if (authTempSafe == 0) {
                    // Input type 2 is the numeric class. Mode 0 shows the image captcha; other
                    // modes hide it and use 18, numeric plus password variation, with the field
                    // cleared.
                    authCodeEdit.setInputType(2);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(18);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            } else {
                // With a single option, any stored choice is ignored and that option's value is
                // used, and the selector button is hidden when it is the image captcha.
                authTempSafe = authOptions.get(0).value;
                if (authOptions.get(0).value == 0) {
                    authCodeEdit.setInputType(2);
                    authCheckButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(18);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    authCheckButton.setText(authOptions.get(0).label);
                }
            }

            // The result feeds checkAuthCodeValid, refreshAuthCode and doLogin.
            authType = authTempSafe;
        }

    }

    private void saveLoginTime() {
        Date date = new Date();
        // Time of the successful login, stored encrypted as text under login_time_qq.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String nowTime = format.format(date);
        DebugLog.print("当前时间：" + nowTime);
        app.spUtils.putEncryptedString( "login_time_qq", "" + nowTime);
    }

    /**
     * 保存登录的账号及股东账号信息，交易密码不保存
     */
    private void saveAccount() {
        // The counter is raised first, so the new account goes into the next slot number. Its
        // name, password and one Shares entry per shareholder account are saved there.
        app.COUNTQQ++;
        Account account = new Account();
        account.accName = accountName;
        account.accPwd = password;
        for (AccountInfo.StockHolderInfo stockHolderInfo : app.qqAccountInfo.gdzhList) {
            Shares shares = new Shares();
            shares.shaName = stockHolderInfo.gdzh;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, accountStorage, "QQ_Account" + app.COUNTQQ);
    }

    //显示风险提示，按所选按钮处理
    private void checkRiskInfo() {
        // An empty risk text skips the dialog and continues the login flow. Otherwise its buttons
        // come from MutualInfo, and the key of the tapped button decides the next step.
        String riskInfo = mobileApp.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", mobileApp.qqAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bundle);
            String forceRiskBj = mobileApp.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    refreshAuthCode();
                    sdxDialog.dismiss();

                    String mutualBj = mobileApp.qqAccountInfo.mBasicInfo.MutualBJ;
                    // Key 0 only reports the choice when MutualBJ is "1" and does not continue the
                    // login flow.
                    if ("0".equals(button.key)) {
                        if ("1".equals(mutualBj)) {
                            sendMutualRisk(button.key);
                        }
                    } else if ("1".equals(button.key) || "2".equals(button.key)) {
                        if ("1".equals(mutualBj)) {
                            sendMutualRisk(button.key);
                            onLoginFlowNext();
                        } else {
                            onLoginFlowNext();
                        }
                    } else if ("3".equals(button.key) || "4".equals(button.key)) {
                        // Keys 3 and 4 open QQBIniURL in a browser when it starts with http; any
                        // other non-empty value opens the risk-check screen, and an empty value
                        // does nothing.
                        String url = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(url)) {
                            if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(url);
                                intent.setData(content_url);
                                startActivity(intent);
                            } else {
                                try {
                                    Intent intent = new Intent(QlMoNiLoginForQQActivity.this, RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("from_where", 1);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if ("99".equals(button.key)) {//风险等级对照表
                        // The table's confirm button calls checkRiskInfo again, so the risk dialog
                        // comes back after the table.
                        showRiskTable();
                    } else if ("8".equals(button.key)) {
                        // Key 8 sends requestTradeBase0 with the account and password and does not
                        // continue the login flow here.
                        TradeBaseBean tradeBaseBean = new TradeBaseBean();
                        tradeBaseBean.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
                        tradeBaseBean.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
                        mobileApp.mTradeqqNet.requestTradeBase0(tradeBaseBean);
                    }
                }
            });
            sdxDialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            onLoginFlowNext();
        }
    }

    /**
     * 发送所选的风险确认选项
     *
     * @param mutualValue 选项类型
     */
    private void sendMutualRisk(String mutualValue) {
        // The handler is set again so the reply to this request also reaches onMessage.
        mobileApp.mTradeqqNet.setHandler(handler);

        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = mutualValue;
        mobileApp.mTradeqqNet.sendMutualInfo(sdxInfo);
    }

    /**
     * Button spec "0,确认|1,取消" lists key,label pairs. Key 0 sends requestTradeBase1 and continues
     * the login, while any other key just closes the dialog.
     */
    private void showEvaluationDialog(String date) {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "动态测评");
        bundle.putString("dialog_content", date);
        bundle.putString("dialog_button", "0,确认|1,取消");
        final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bundle);
        sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    if ("0".equals(button.key)) {
                        TradeBaseBean tradeBaseBean = new TradeBaseBean();
                        tradeBaseBean.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
                        tradeBaseBean.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
                        mobileApp.mTradeqqNet.requestTradeBase1(tradeBaseBean);

                        onLoginFlowNext();
                    }
                    sdxDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        sdxDialog.show(getSupportFragmentManager(), "");
    }

    private void showRiskTable() {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "风险等级对照表");
        // The table content is loaded from the feng_xian_url string resource, and its single
        // button has key 5.
        bundle.putString("data_url", getString(R.string.feng_xian_url));
        bundle.putString("dialog_button", "5,确认|");
        final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bundle);
        sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    checkRiskInfo();
                    sdxDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        sdxDialog.show(getSupportFragmentManager(), "");
    }

    private boolean checkAuthCodeValid() {
        // The typed code is compared only for image-captcha mode with authCodeMode 1. A wrong code
        // also draws a new captcha, so each attempt needs the current image.
        if (authType == 0) {
            String authCodeText = authCodeEdit.getText().toString().trim();
            if (authCodeMode == 1) {
                if (authCodeText.length() < 1) {
                    showToast("请输入验证码!");
                    return false;
                } else if (!authCode.equals(authCodeText)) {
                    showToast("验证码不正确!");
                    refreshAuthCode();
                    return false;
                }
            }
        }
        return true;
    }

    private void refreshAuthCode() {
        // Draws a new 4-character code. In debug builds it is pre-filled when authType is 0;
        // otherwise the field is cleared.
        authCode = authCodeGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(authCodeGenerator.createCaptchaImage(authCode));
        authCodeGenerator.createCaptchaImage(authCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }

    }

    //需修改口令时弹出修改框，否则完成登录
    private void onLoginFlowNext() {
        // loginType "1" requires changing the security code before the session starts. The change
        // reply in onMessage then finishes the login.
        String loginType = mobileApp.qqAccountInfo.mBasicInfo.loginType;
        if ("1".equals(loginType)) {
            showModifyPwdDialog();
        } else {
            //登录成功
            app.isTradeLogin = true;
            startTradeSession();
            saveLoginTime();
            finish();
        }
    }

    private void showAuthOptions(SparseArray<LoginOption> accOptions) {
        // Preselects the option whose value equals authType, or index 0 if none does.
        int select = 0;
        String[] items = new String[accOptions.size()];
        for (int i = 0; i < accOptions.size(); i++) {
            if (accOptions.get(i).value == authType) {
                select = i;
            }
            items[i] = accOptions.get(i).label;
        }
        final MultiFunctionDialog multiDialog = new MultiFunctionDialog(this);
        final String[] finalItems = items;
        multiDialog.showListWithSelection(finalItems, select, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int index) {
                // The choice is persisted as auth_code_qq, so refreshAuthType restores it next
                // time. Mode 0 draws a fresh captcha, and other modes switch the field to a
                // numeric password entry.
                app.spUtils.putInt("auth_code_qq", accOptions.get(index).value);
                authType = accOptions.get(index).value;
                if (accOptions.get(index).value == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(2);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(18);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                authCheckButton.setText(value);
            }
        });
        multiDialog.show();
    }


    /**
     * One configured choice: a display label and the numeric value sent to the server.
     */
    private class LoginOption {
        public int value;
        public String label = "";
    }

    private void showAccountTypeOptions(SparseArray<LoginOption> accOptions) {
        // Same picker pattern as showAuthOptions, but the choice is persisted as account_type_qq
        // and 7 switches to the customer-number label.
        int select = 0;
        String[] items = new String[accOptions.size()];
        for (int i = 0; i < accOptions.size(); i++) {
            if (accOptions.get(i).value == accountType) {
                select = i;
            }
            items[i] = accOptions.get(i).label;
        }
        final MultiFunctionDialog multiDialog = new MultiFunctionDialog(this);
        final String[] finalItems = items;
        multiDialog.showListWithSelection(finalItems, select, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int index) {
                app.spUtils.putInt("account_type_qq", accOptions.get(index).value);
                accountType = accOptions.get(index).value;
                if (accOptions.get(index).value == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        multiDialog.show();
    }

    /**
     * 获取本机IP后发送登录请求
     */
    public void login(final String account, final String tradePwd, final int accountType) {
        // getIpAddress is called inside the callback passed to CallbackUtil.execute, and doLogin
        // sends the request from there.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                doLogin(account, tradePwd, accountType, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * 发送登录
     *
     * @param account 账户
     * @param tradePwd 交易密码
     * @param accountType 账户类型
     * @param ipAddress 手机ip地址
     */
    private void doLogin(String account, String tradePwd, int accountType, String ipAddress) {
        DebugLog.info(TAG, "IMEI:" + app.IMEI);
        //注册登录之后才能获取到的socket的连接状态
        app.mTradeqqNet.setHandler(handler);

        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = accountType;
        tradeLoginBean.att = 6;
        tradeLoginBean.market = 0;
        tradeLoginBean.account = account;
        tradeLoginBean.tradePwd = tradePwd;
        tradeLoginBean.phone = app.spUtils.getString2( "phone");
        tradeLoginBean.ip = ipAddress;
        tradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(this);
        tradeLoginBean.imei = app.IMEI;
        tradeLoginBean.imsi = app.IMSI;
        tradeLoginBean.iccid = app.ICCID;
        tradeLoginBean.lineNumber = app.LINENUMBER;
        tradeLoginBean.version = "V5.4.0.63(20210309)";
        tradeLoginBean.code_yyb = app.yybCode;
        tradeLoginBean.phoneOs = (Build.MODEL + "," + Build.VERSION.RELEASE);
        // Only mode 4 sends the typed security code as safePwd; every other mode sends an empty
        // safePwd.
        if (authType == 4) {
            tradeLoginBean.safeType = authType;
            tradeLoginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            tradeLoginBean.safeType = authType;
            tradeLoginBean.safePwd = "";
        }
        tradeLoginBean.fileVersion = app.fileVersion;
        app.mTradeqqNet.login(tradeLoginBean);



        // The sent request is also stored as JSON under qqlogin_info through the encrypted
        // preference writer.
        app.spUtils.putEncryptedString( "qqlogin_info", new Gson().toJson(tradeLoginBean));
    }




    private void applyBroker(BrokersInfo brokersInfo) {
        brokerNameView.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;

        // The icon resource is named appicon_ plus the broker code. getIdentifier returns 0 when
        // it is missing, so the default login icon is used instead.
        String iconFileName = "appicon_" + brokersInfo.qsdm;
        int imgId = getResources().getIdentifier(iconFileName, "mipmap", appContext.getPackageName());
        DebugLog.info(TAG, "imgId:" + imgId);
        brokerIconView.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        // A set removes duplicates between the stored list and the bundled file, though it does
        // not keep their order.
        Set<String> addresses = new HashSet<>();
        String serverAddrList = app.spUtils.getString2(  "addr_list");

        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.info(TAG, "serverAddrList=" + serverAddrList);
            // Counts '|' separators and reads fields addr1 to addrN. It stops at the first empty
            // field and keeps entries that contain the broker name but not "股票".
            int lc = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= lc; i++) {
                String serveraddr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serveraddr)) {
                    break;
                }
                if (serveraddr.contains(brokersInfo.qsName) && !serveraddr.contains("股票")) {
                    DebugLog.info(TAG, "serveraddr:" + serveraddr);
                    addresses.add(serveraddr);
                }
            }
        }

        // The bundled brokers.cfg addr_list/add entry is scanned the same way and merged into the
        // set.
        IniFile brokers = new IniFile();
        brokers.parse(brokers.readAsset(appContext, "brokers.cfg"));
        String addrList = brokers.getValue("addr_list", "add", "");
        DebugLog.info(TAG, "addrList=" + addrList);
        int lc = countOccurrences(addrList, "|");
        for (int i = 1; i <= lc; i++) {
            String localList = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(localList)) {
                break;
            }
            if (localList.contains(brokersInfo.qsName) && !localList.contains("股票")) {
                DebugLog.info(TAG, "localaddr:" + localList);
                addresses.add(localList);
            }
        }
        List<String> addressList = new ArrayList<>();
        addressList.addAll(addresses);
        for (String s : addressList) {
            DebugLog.info(TAG, "Final addr--->" + s);
        }
        // The merged list replaces the stored trade addresses, is narrowed by the saved chosen
        // server, and then the config and login options are reloaded.
        app.spUtils.putStringList(addressList, "addr_trade_qq");
        tradeAddresses = filterAddresses(addressList, app.spUtils.getString2( "select_addr_trade_qq"));
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadLoginConfig();

    }


    /**
     * 选择了服务器地址过滤更新服务器地址列表以符合用户选择
     */
    private List<String> filterAddresses(List<String> addressList, String selectServer) {
        List<String> selectList = new ArrayList<>();
        // Only the first entry containing the chosen server text is kept. For example, entries
        // [A|x, B|y] with "B" give [B|y], while an empty choice or no match returns the whole
        // list.
        if (!TextUtils.isEmpty(selectServer)) {
            for (String s : addressList) {
                if (s.contains(selectServer)) {
                    selectList.add(s);
                    break;
                }
            }
        }
        if (selectList.size() == 0) {
            return addressList;
        }
        return selectList;
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.rl_account:
                    startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
                    break;
            }
        }
    };

    /**
     * 计算some出现在str中的次数
     */
    private int countOccurrences(String str, String some) {
        // -2 marks the first pass so the search starts at index 0. For "a|b|c" with "|", matches
        // at 1 and 3 give a count of 2, and the search from 4 returns -1 and ends the loop.
        int pos = -2;
        int counts = 0;
        while (pos != -1) {
            if (pos == -2) {
                pos = -1;
            }
            pos = str.indexOf(some, pos + 1);
            if (pos != -1) {
                counts++;
            }
        }
        return counts;
    }

    /**
     * Delivered on the main thread after a broker is picked. It applies the broker and saves its
     * code and name for initBrokers to restore later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        final BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) return;
        applyBroker(brokersInfo);
        app.spUtils.putInt( "brokers_code", brokersInfo.qsdm);
        app.spUtils.putEncryptedString( "brokers_name", brokersInfo.qsName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the config disables screenshots on password screens, FLAG_SECURE keeps this window
        // out of screenshots and captures.
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // Login proceeds either way. Without the permission, fixed placeholder text goes
                // into IMEI and IMSI, and ICCID and line number are left empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    startLogin(tradeAddresses);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    startLogin(tradeAddresses);
                }
                break;
        }
    }

    TextWatcher accountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The clear button is shown only while the account field has text.
            if (editable.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };
}
