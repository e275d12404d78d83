/*
 * Runs the trade login screen for the connection kept on the app as mTradeqqNet. It fills the
 * account, server list, account types and verification modes from saved preferences and config
 * files, and rebuilds the server list whenever a broker is picked. A login tap checks the input,
 * reads device identifiers after a permission request, and connects or reuses the connection.
 * Replies arrive through onMessage and drive the account login, an extra request, an optional
 * pending-items page, and an optional command-password change. Only after that does
 * startTradeActivity save the account and route the user by fromWhichPage.
 */
package com.sellalia.ui.anxin.login;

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
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import trade.protocol.RecordSet;
import trade.protocol.RequestBuilder;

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
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.RiskCheckData;
import com.sellalia.main._new.activity.QLMainActivity;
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
import com.sellalia.ui.anxin.sdx.AnXinAgencyActivity;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Holds the login state in fields. accountName, tradePwd, safeType, accountType and commandPwd are
 * set by the UI and read again when handler messages arrive, so these values must stay current
 * between the tap and the server replies.
 */
public class AnXinLoginForQQActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = AnXinLoginForQQActivity.class.getSimpleName();
    /**
     * 返回图标view
     */
    private TextView backView;
    /**
     * title 内容view
     */
    private TextView titleText;
    /**
     * 账号名称编辑框
     */
    private EditText accountEdit;
    /**
     * 交易密码编辑框
     */
    private EditText pwdEdit;
    /**
     * 客户/资金账号文本view
     */
    private TextView accountTypeText;
    private Button loginButton;
    private LinearLayout loginQqLayout;
    private TextView progressMinuteText;
    private TextView brokerNameText;
    private ImageView brokerIcon;

    /*账号资金账号*/
    private String accountZjzh;
    /*账号名称*/
    private String accountName;
    /*交易密码*/
    private String tradePwd;
    /**
     * Caller code read from "from_which_page"; -1 when absent. startTradeActivity maps it to a
     * result code or a next screen, and setCanceledResult only acts on 2 and 9.
     */
    private int fromWhichPage = -1;
    /**
     * Preference store that holds the saved account records under the keys "QQ_Account" plus a
     * counter.
     */
    public PreferenceHelper accountDb;

    public Gson gson = new Gson();

    /**
     * Loaded lazily in loadAccountConfig and replaced in showBrokerInfo after the app's
     * configuration is reset, so account types and verification modes follow the current config.
     */
    private IniFile tradeCfg = null;

    /**
     * Recreated on every tap of the minutes row; its listener stores the chosen minutes.
     */
    private LoginProgressPopup minutePopup;

    protected QlMobileApp qlApp;

    private ImageView userIcon;

    private EditText authCodeEdit;
    /**
     * 验证码图像 iv
     */
    private ImageView authCodeIcon;
    private RelativeLayout authCodeLayout;
    /**
     * 验证码字符
     */
    private String authCodeValue;

    /*交易密码校验方式*/
    private int safeType;
    /*账号类型*/
    private int accountType;
    /**
     * 交易密码校验方式
     */
    private Button checkButton;
    private TextView clearButton;

    /*认证口令*/
    private String commandPwd;

    /**
     * Read from the ini key LoginAuthCode/authcode with default 0. Only the value 1 shows the
     * image captcha row and makes validateAuthCode check the typed code.
     */
    private int authCodeMode = -1; // 图片验证码

    /**
     * Makes both the captcha text and its image; authCodeValue keeps the text for comparison.
     */
    private CaptchaGenerator captchaUtils = new CaptchaGenerator();

    /**
     * 文件中配置的 账号类型
     */
    private SparseArray<AuthItem> accTypeItems = new SparseArray<AuthItem>();
    /**
     * 文件中配置的 登陆验证方式
     */
    private SparseArray<AuthItem> authItems = new SparseArray<AuthItem>();
    /**
     * Filled by the arg1 36 reply, given answer items by the 37 reply, and passed whole to
     * RiskCheckActivity on the 39 reply; cleared at the start of each 36 reply.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    /**
     * Sent with both risk requests and handed to RiskCheckActivity as "protical_index".
     */
    private String protocolIndex;
    /**
     * Candidate server addresses given to app.initQqTradeNet. Built from "addr_trade_qq" and
     * narrowed by filterAddresses to the entry matching the saved selection, if any.
     */
    private List<String> addressList;
    /**
     * 提示对话框
     */
    private DialogUtils tipDialog;
    /**
     * 地址选择框是否开启
     */
    private boolean addressSelecting;

    /**
     * 账号输入有内容时显示清除按钮
     */
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE also keeps the window content out of the recent-apps preview, not only out
        // of screenshots.
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) { //禁止截屏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

    }

    @Override
    protected void initView() {
        Intent intent = this.getIntent();
        if (intent != null) {

            intent.getBooleanExtra("dbsx_flag", true);
            // pendingFlag comes from the "go_sy" extra with default false and decides what
            // onBackPressed does.
            pendingFlag = intent.getBooleanExtra( "go_sy",false);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        //判断验证方式是否为短信 如果为短信 跳转到短信验证页面
        if(iniFile.getInt("SmsSwitch", "switch",0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))){
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page",9);
                startActivityForResult(intent, 1);
            }
        }

        setContentView(R.layout.ql_activity_login_qq);
        qlApp = QlMobileApp.getInstance();
    }

    @Override
    protected void initParams() {
        // Read before any routing or result code is decided; startTradeActivity and
        // setCanceledResult depend on it.
        fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleText = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameText = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        pwdEdit = findViewById(R.id.et_pwd);
        accountTypeText = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        loginQqLayout = findViewById(R.id.layout_loginqq_on);
        progressMinuteText = findViewById(R.id.tv_loginqq_minute);
        userIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeIcon = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearButton = findViewById(R.id.tv_clear);
        accountDb = PreferenceHelper.getInstance(this);
        // Restores the highest suffix used for saved account records; clearOldAccountRecord writes
        // it back after each save.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);
        // Added here so the clear button follows every later setText on the account field.
        accountEdit.addTextChangedListener(accountWatcher);
    }

    @Override
    protected void initOther() {
        // 券商信息
        initBrokers();
        loadAccountConfig();
        titleText.setText(R.string.ql_option_trade_login);
        // The account comes from the intent extra first. If that is empty, page 3 starts blank and
        // every other page uses the last account saved as "account_qq" by startTradeActivity.
        accountZjzh = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(accountZjzh)) {
            if (fromWhichPage == 3) {
                accountZjzh = "";
            } else {
                accountZjzh = app.spUtils.getString2("account_qq");
            }
        }

        // Only a masked form is shown. accountZjzh keeps the full value so the login tap can
        // resolve it through fallbackIfMasked.
        accountEdit.setText(StringUtils.maskMiddle(accountZjzh));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        String progressTime = "";
        progressTime = app.spUtils.getString2("ProgressTimeQQ_progress");
        // A saved minutes value wins and is copied into app.ProgressTimeQQ; otherwise the app's
        // current value is shown unchanged.
        if(!TextUtils.isEmpty(progressTime)){
            progressMinuteText.setText(progressTime+"分钟");
            app.ProgressTimeQQ = progressTime;
        }else {
            progressMinuteText.setText(app.ProgressTimeQQ+"分钟");
        }

        // Generates the first captcha only when the image mode is on; refreshAuthCode also sets
        // authCodeValue, which validateAuthCode compares against.
        if (authCodeMode == 1) { // authCodeMode = 1 图片验证码
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        addressList = app.spUtils.getStringList("addr_trade_qq");
        // The saved selection key narrows the list to one entry when it matches; see
        // filterAddresses.
        String curAddrKey = app.spUtils.getString2("select_addr_trade_qq");
        addressList = filterAddresses(addressList, curAddrKey);

    }

    public void initBrokers() {
        // Broker handling only runs when the ini login/qsdm value is exactly 0. A missing key
        // yields -1 and returns at once.
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        // A stored broker code of 0 counts as none; onEvent writes this key when a broker is
        // picked.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            showBrokerInfo(app.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The account row opens the broker picker only when no broker is set or app.isGpLogin is
        // false.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * 取第一个包含所选地址关键字的地址，没有匹配时使用原地址列表
     *
     * @param addressList   可选地址
     * @param curAddrKey    所选地址关键字
     * @return
     */
    private List<String> filterAddresses(List<String> addressList, String curAddrKey) {
        List<String> filterList = new ArrayList<>();
        if (!TextUtils.isEmpty(curAddrKey)) {
            for (String address : addressList) {
                if (address.contains(curAddrKey)) {
                    filterList.add(address);
                    break;
                }
            }
        }
        if (filterList.size() == 0) {//过滤后没有，匹配地址列表为原始数据
            return addressList;
        }
        return filterList;
    }

    @Override
    protected void initListener() {
        // iv_accType may already have this listener from initBrokers; setting it again replaces it
        // with the same handler.
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        //account type
        findViewById(R.id.iv_accType).setOnClickListener(this);
        //login auth type
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Without pendingFlag the screen closes with a cancel result. With it, the main activity
        // opens and a LoginEvent(0, 0) is posted, and this activity is not finished here.
        if (!pendingFlag) {
            setCanceledResult();
            finish();
        } else {
            startActivity(new Intent(this, QLMainActivity.class));
            EventBus.getDefault().post(new LoginEvent(0, 0));
        }
    }

    private void setCanceledResult() {
        // Only callers with page codes 2 and 9 get an explicit RESULT_CANCELED.
        if (fromWhichPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromWhichPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) {
            // The checks run in order: network, empty account, empty password, captcha. The first
            // failure shows a toast and stops the login.
            String inputAccount = accountEdit.getText().toString().trim();
            tradePwd = pwdEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(inputAccount)) {
                showToastMessage("输入账户不能为空！");
                return;
            }
            // Resolved after the empty check because the field may still hold the masked text set
            // from accountZjzh.
            accountName = StringUtils.fallbackIfMasked(inputAccount, accountZjzh);
            if (TextUtils.isEmpty(tradePwd)) {
                showToastMessage("输入密码不能为空！");
                return;
            }
            if (!validateAuthCode()) {
                return;
            }
            // Request code 122 is matched in onRequestPermissionsResult. Whether the permission is
            // granted now or answered later, startLogin runs with the current addressList.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(activity);
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                startLogin(addressList);
            }
        } else if (id == R.id.layout_loginqq_on) {
            // A new popup is built each time, so the isShowing branch below sees a popup that was
            // never shown.
            minutePopup = new LoginProgressPopup(this, 0);
            minutePopup.setAnimationStyle(R.style.PopupAnimation);
            if (minutePopup.isShowing()) {
                minutePopup.dismiss();
            } else {
                minutePopup.showAtLocation(loginQqLayout, 81, 0, 10);
                minutePopup.isShowing();
                minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String minute) {
                        progressMinuteText.setText(minute + "分钟");
                        // The chosen minutes are stored encrypted and read back by initOther on
                        // the next launch.
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", minute);
                        app.ProgressTimeQQ = minute;
                    }
                });
            }
        } else if (id == R.id.tv_back) {
            setCanceledResult();
            finish();
        } else if (id == R.id.iv_user) {
            // Request 0; AccountManageActivity answers with result code 577 and the chosen account
            // in "account_qq_zjzh", which onActivityResult puts into the field.
            Intent intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            DebugLog.logInfo(TAG, "点击选择账号类型" + accTypeItems.size());
            // With zero or one configured type there is nothing to choose, so no dialog opens.
            if (accTypeItems.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accTypeItems);
        } else if (id == R.id.bt_check) {
            if (authItems.size() <= 1) {
                return;
            }
            showAuthTypeDialog(authItems);
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    /**
     * Preselects the entry whose value equals accountType, or the first entry when none does.
     * Choosing an entry saves "account_type_qq", which loadAccountConfig reads on the next load.
     * The value 7 switches the label to the customer-number text.
     */
    private void showAccountTypeDialog(final SparseArray<AuthItem> items) {
        String[] labels = new String[items.size()];
        int selected = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).value == accountType) {
                selected = i;
            }
            labels[i] = items.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(labels, selected, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int index) {
                app.spUtils.putInt("account_type_qq", items.get(index).value);
                accountType = items.get(index).value;
                if (items.get(index).value == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Value 0 means image captcha: the icon shows and a new code is made. Any other value hides
     * the icon and turns the field into a masked numeric entry for the command code. The choice is
     * saved as "auth_code_qq" for refreshAuthCodeUi.
     */
    private void showAuthTypeDialog(final SparseArray<AuthItem> items) {
        String[] labels = new String[items.size()];
        int selected = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).value == safeType) {
                selected = i;
            }
            labels[i] = items.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(labels, selected, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int index) {
                app.spUtils.putInt("auth_code_qq", items.get(index).value);
                safeType = items.get(index).value;
                if (items.get(index).value == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(value);
            }
        });
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    startLogin(addressList);

                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    startLogin(addressList);
                }
                return;
            }
        }
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 100: {
                // arg1 0 starts the account login. The password and command code are read again
                // from the fields because they may have changed since the tap.
                if (msg.arg1 == 0) {
                    tradePwd = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    startTradeLogin(accountName, tradePwd, accountType);
                } else if (msg.arg1 == 1) {
                    //login success
                    dismissLoading();
                    //登录应答包中的对应的字段
                    app.qqAccountInfo.mBasicInfo.safeType = safeType;
                    app.qqAccountInfo.mBasicInfo.accountType = accountType;

                    qlApp.qqAccountInfo.mBasicInfo.PassWord = tradePwd;
                    qlApp.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;

                    qlApp.isTradeLogin = true;
                    requestTradeLogin();
                } else if (msg.arg1 == 25) {
                    // commandPwd already holds the new value set in modfiyPwd, so the shared info
                    // gets the changed command password before the usual final steps run.
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;

                    app.isTradeLogin = true;
                    startTradeActivity();
                    saveLoginTime();
                    finish();
                } else if (msg.arg1 == 36) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    int ResultCount = recordSet.getCount();
                    // Each row i is read through recordSet.getNumber(i) and then fields 682 and
                    // 685. Titles are numbered from 1; the third row becomes "3、" plus its text.
                    for (int i = 0; i < ResultCount; i++) {
                        recordSet.getNumber(i);
                        int questNo = recordSet.getLength(682);
                        String questTitle = recordSet.getText(685);
                        RiskCheckData checkData = new RiskCheckData();
                        checkData.questNo = questNo;
                        checkData.orderNum = i + 1;
                        checkData.title = checkData.orderNum + "、" + questTitle;
                        riskQuestions.add(checkData);
                    }
                    requestRiskQuestions(protocolIndex);
                } else if (msg.arg1 == 37) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    int ResultCount = recordSet.getCount();
                    // Each item is added to the question with the same number; items whose number
                    // matches no question are dropped.
                    for (int i = 0; i < ResultCount; i++) {
                        recordSet.getNumber(i);
                        String questItem = recordSet.getText(687);
                        int questNo = recordSet.getLength(682);
                        RiskCheckData riskCheckData = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                        if (null != riskCheckData) {
                            riskCheckData.chooseItem.add(questItem);
                        }
                    }
                    requestRiskAnswers(protocolIndex);
                } else if (msg.arg1 == 39) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    // The cast to Serializable holds because riskQuestions is an ArrayList. Any
                    // failure while starting the activity is only printed.
                    String paperVol = recordSet.getText(693);
                    try {
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperVol);
                        bundle.putString("protical_index",protocolIndex);
                        bundle.putInt("from_where",1);
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if(msg.arg1 == 153){//查询代办事项
                    // Rows present open the pending-items page with request 100; onActivityResult
                    // continues with proceedAfterLogin on RESULT_OK. No rows continue at once.
                    if(msg.obj instanceof RecordSet){
                        RecordSet record = (RecordSet) msg.obj;
                        if(record.getCount() >0){
                            Intent intent = new Intent(this, AnXinAgencyActivity.class);
                            intent.putExtra("from_where","from_qq");
                            intent.putExtra("token_flag","1");
                            intent.putExtra("title", getString(R.string.txt_sdx_dbsx));
                            startActivityForResult(intent,100);
                        }else{
                            proceedAfterLogin();
                        }
                    }
                }
                break;
            }
            case 102: {
                if (msg.obj instanceof String) {
                    // For broker ini code 34, a machine-binding fault retries the login once with
                    // safeType 1. The safeType != 1 check stops the retry from repeating.
                    if (!isSubHandError) {
                        String strFault = (String) msg.obj;
                        if (iniFile.getInt("login", "qsdm", 0) == 34) {
                            if (strFault.contains("您的账户已做过机器绑定") && safeType != 1) {
                                DebugLog.logError("您的账户已做过机器绑定");
                                safeType = 1;
                                startTradeLogin(accountName, tradePwd, accountType);
                                return;
                            }
                        }
                        dismissLoading();

                        if (strFault.contains("连接交易服务器失败")) {
                            showErrorDialog("连接交易服务器失败!");
                            return;
                        } else {
                            // While the error dialog is up, further fault texts are not shown as
                            // toasts.
                            if (tipDialog == null || !tipDialog.isShowing()) {
                                showToast((String) msg.obj);
                            }
                        }

                    }

                }
                // A fault with arg2 108 on the arg1 153 query still continues to
                // proceedAfterLogin.
                if(msg.arg2 == 108 && msg.arg1==153){
                    proceedAfterLogin();
                }
                // Each failure makes a new captcha, so a code typed for a failed attempt cannot be
                // reused.
                refreshAuthCode();
                break;
            }
            case 106: { //断开连接
                dismissLoading();
                // A disconnect clears the login flag. arg1 1 gets the dialog with the server
                // chooser; other cases show the text if one is given.
                app.isTradeLogin = false;
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToastMessage((String) msg.obj);
                    }
                }
                /*刷新验证码*/
                refreshAuthCode();
                break;
            }
            case 204: {
                dismissLoading();
                // With a network present, the failure is treated as a server problem and the
                // dialog offers the server chooser; without one, only a toast shows.
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) { //网络已连接
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            }
        }
    }

    /**
     * Counts matches by searching again from one past each hit, with -2 as a start marker. Example
     * "a|b|c" with "|": a search from 0 finds 1, from 2 finds 3, and from 4 finds -1, so the count
     * is 2.
     */
    private int countOccurrences(String const_str, String ch) {
        int len = 0;
        int pos, offset = -2;
        while (offset != -1) {
            if (offset == -2)
                offset = -1;
            offset = offset + 1;
            pos = const_str.indexOf(ch, offset);
            offset = pos;
            if (offset != -1)
                len++;
        }
        return len;
    }

    /**
     * Clears addressSelecting and shows the loading view before building the connection from the
     * given list. A null connection ends with a toast. The handler is set before connect or
     * sendVersion so that replies reach onMessage.
     */
    private void startLogin(List<String> addressList) {
        addressSelecting = false;
        String showText = "登录中，请稍侯...";
        showLoading(showText);
        app.initQqTradeNet(addressList);
        if (null == app.mTradeqqNet) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.sendVersion("20090514.01");
        }
    }

    /**
     * Uses the account and password just copied into qqAccountInfo by the arg1 1 branch.
     */
    private void requestTradeLogin() {
        qlApp.mTradeqqNet.setHandler(handler);
        String zjzh = qlApp.qqAccountInfo.mBasicInfo.ZJZH;
        String password = qlApp.qqAccountInfo.mBasicInfo.PassWord;
        RequestBuilder.sendExtraRequest(qlApp.mTradeqqNet, zjzh, password, "0");
    }

    /**
     * Sends requestSdx37 with the shared account details; this sits in the 36 reply, so the 37
     * reply follows.
     */
    private void requestRiskQuestions(String index) {
        qlApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        String zjzh = qlApp.qqAccountInfo.mBasicInfo.ZJZH;
        String password = qlApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.zjzh = zjzh;
        sdxInfo.tradePwd = password;
        sdxInfo.ProtocalIndex = index;
        qlApp.mTradeqqNet.requestSdx37(sdxInfo);
    }

    /**
     * Sends requestSdx39 after the answers arrive; the 39 reply then opens the risk check screen.
     */
    private void requestRiskAnswers(String index) {
        qlApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        String zjzh = qlApp.qqAccountInfo.mBasicInfo.ZJZH;
        String password = qlApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.zjzh = zjzh;
        sdxInfo.tradePwd = password;
        sdxInfo.ProtocalIndex = index;
        qlApp.mTradeqqNet.requestSdx39(sdxInfo);
    }

    /**
     * A loginType of "1" requires a command-password change before entry; "1".equals also handles
     * a null loginType. Otherwise the final steps run: flag set, account saved, navigation, login
     * time stored, screen closed.
     */
    private void proceedAfterLogin() {
        // 是否需要弹出修改口令框
        if ("1".equals(qlApp.qqAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            qlApp.isTradeLogin = true;
            startTradeActivity();
            saveLoginTime();
            finish();
        }
    }

    private void showChangePwdDialog() {
        final View pwdView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        // The confirm callback only validates and sends, so the dialog does not decide whether the
        // change succeeded.
        dialog.showCustomView(pwdView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int index) {
                modfiyPwd(pwdView);
            }
        });
        dialog.show();
    }

    /**
     * Stops at the first empty field or at a new/confirm mismatch. commandPwd is set before the
     * request so the arg1 25 reply can store it.
     */
    public void modfiyPwd(View view) {
        EditText oldPwdEdit = view.findViewById(R.id.et_pwd);
        EditText newPwdEdit = view.findViewById(R.id.et_newPwd);
        EditText confirmPwdEdit = view.findViewById(R.id.et_confirmPwd);
        String oldPwd = oldPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwd = newPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        String confirmPwd = confirmPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwd;
        requestModifyPwd(oldPwd, newPwd, 4);
    }

    private void requestModifyPwd(String pwd, String newPwd, int pwdType) {
        // The handler is set again so the modify reply reaches onMessage; the stored account and
        // trade password go with the old and new values.
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        bean.pwd = pwd;
        bean.newPwd = newPwd;
        bean.pwdType = pwdType;
        app.mTradeqqNet.sendModifyPwd(bean);
    }

    private void showErrorDialog(String message) {
        // While the server chooser is open, further connection errors show no dialog. The flag is
        // cleared when the chooser closes or the next login starts.
        if (addressSelecting) {
            return;
        }
        try {
            // An open dialog is cancelled and dropped first, so at most one error dialog is shown.
            // Display errors are only logged.
            if (tipDialog != null && tipDialog.isShowing()) {
                tipDialog.cancel();
                tipDialog.dismiss();
                tipDialog = null;
            }
            tipDialog = new DialogUtils(this, "提示", message, null, true);
            tipDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    tipDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    // OK opens the server chooser; cancel just closes.
                    showAddressChooser();
                    tipDialog.dismiss();
                }
            });
            tipDialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }


    private void showAddressChooser() {
        // Uses the full saved list, not the filtered addressList, so every server stays
        // selectable. Each entry shows its '|' token at position 2. The one equal to the current
        // address is tagged and preselected. A null or empty list shows nothing.
        final List<String> adrList = app.spUtils.getStringList("addr_trade_qq");
        final String curServer = app.mConnectAddress.qqAddress;
        if (adrList != null && adrList.size() >= 1) {
            List<String> displayList = new ArrayList<>();
            int selectNo = 0;
            int index = 0;
            for (String string : adrList) {
                String mAddr = StringUtils.extractToken(string, 2, '|');
                if (TextUtils.equals(string, curServer)) {
                    mAddr = mAddr + " (当前连接服务器)";
                    selectNo = index;
                }
                displayList.add(mAddr);
                index++;
            }
            addressSelecting = true;
            SingleChoiceDialog mS区选择Dialog = new SingleChoiceDialog(AnXinLoginForQQActivity.this);
            mS区选择Dialog.setDialogTitle("选择交易服务器");
            mS区选择Dialog.setData(displayList, selectNo, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String value, int index) {
                    List<String> selectList = new ArrayList<>();
                    selectList.add(adrList.get(index));
                    DebugLog.logInfo("address==选择==>" + selectList.get(0));
                    // The chosen entry alone is passed to startLogin.
                    startLogin(selectList);
                    addressSelecting = false;
                }
            });
            // Clears the flag however the dialog closes, so connection errors can show the dialog
            // again.
            mS区选择Dialog.setOnDismissListener(d -> addressSelecting = false);
            mS区选择Dialog.show();
        }
    }


    /**
     * 保存登陆时间的逻辑
     */
    private void saveLoginTime() {
        // Stores the time as "yyyy-MM-dd HH:mm:ss" in the device's default zone, encrypted under
        // "login_time_qq".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String currentTime = sdf.format(date);
        DebugLog.logError("当前时间：" + currentTime);
        String loginTime = "" + currentTime;
        app.spUtils.putEncryptedString("login_time_qq", loginTime);
    }

    private void saveAccountInfo() {
        // The counter rises first, so each record gets a new key: with COUNTQQ at 3, the record
        // goes to "QQ_Account4". The record holds the account, the password and one entry per item
        // in gdzhList.
        app.COUNTQQ++;
        //保存账号信息
        Account mAccount = new Account();
        String strAccountNumber = accountName;
        String strPassword = tradePwd;
        mAccount.accName = strAccountNumber;
        mAccount.accPwd = strPassword;
        for (AccountInfo.StockHolderInfo holderInfo : app.qqAccountInfo.gdzhList) {
            String gdzh = holderInfo.gdzh;
            Shares mShares = new Shares();
            mShares.shaName = gdzh;
            mAccount.lst.add(mShares);
        }

        AccountStore.saveAccount(mAccount, gson, accountDb, "QQ_Account" + app.COUNTQQ);

    }

    private void clearOldAccountRecord() {
        // 查找账号是否存在，若存在 删除后，在使用保存逻辑
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            Account oldAcc = AccountStore.loadAccount(gson, accountDb, "QQ_Account" + i);
            if (oldAcc != null) {
                if (TextUtils.equals(oldAcc.accName, accountName)) {
                    //移除该账号记录
                    AccountStore.removeAccount(accountDb, "QQ_Account" + i);
                    break;
                }
            }
        }
        saveAccountInfo();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * 验证码验证
     *
     * @return true 校验成功 false 校验失败
     */
    private boolean validateAuthCode() {
        // Only safeType 0 uses the image captcha; command modes skip the check here.
        if (safeType != 0) {
            return true;
        }

        String inputAuthCode = authCodeEdit.getText().toString().trim();
        /*未开启图片验证码时不校验*/
        if (authCodeMode != 1) {
            return true;
        }

        /*校验验证码输入为空*/
        if (inputAuthCode.length() < 1) {
            showToast("请输入验证码!");
            return false;
        }

        /*校验验证码错误*/
        if (!authCodeValue.equals(inputAuthCode)) {
            showToast("验证码不正确!");
            refreshAuthCode();
            return false;
        }

        return true;
    }

    /**
     * 刷新验证码
     */
    private void refreshAuthCode() {
        // Makes a four-character code and its image. In debug builds the code is pre-filled when
        // safeType is 0; otherwise the field is cleared, which also empties a typed command code.
        authCodeValue = captchaUtils.generateCode(4);
        authCodeIcon.setBackgroundDrawable(captchaUtils.createCaptchaImage(authCodeValue));
        captchaUtils.createCaptchaImage(authCodeValue).getBitmap().recycle();

        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(authCodeValue);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * 加载配置文件对应的 账号类型 认证方式
     */
    private void loadAccountConfig() {
        // The config is fetched only if none is held; showBrokerInfo replaces it first when the
        // broker changes.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }


        String accTypeStr = tradeCfg.getValue("login", "账号类型", "");
        String authCodeStr = tradeCfg.getValue("login", "安全方式", "");
        AuthItem accItem;
        AuthItem authItem;
        String fileVersion = tradeCfg.getValue("base", "ver", "");
        app.fileVersion = fileVersion;

        DebugLog.logInfo(TAG, "账号类型:" + accTypeStr);
        DebugLog.logInfo(TAG, "安全方式:" + authCodeStr);
        // Entries are '|'-separated. For account types, position 1 of each entry is the label and
        // position 2 the value, as StringUtils counts positions. split always yields at least one
        // entry, so get(0) below exists.
        String accTs[] = accTypeStr.split("\\|");
        // Both lists are cleared here, so a reload with fewer types keeps no entries from the
        // previous config.
        authItems.clear();
        accTypeItems.clear();
        if (accTs.length > 0) {
            for(int i = 0;i< accTs.length;i++){
                accItem = new AuthItem();
                accItem.label = StringUtils.extractToken(accTs[i], 1, ',');
                accItem.value = StringUtils.parseIntAtIndex(accTs[i], 2, ',');
                StringUtils.parseIntAtIndex(accTs[i], 3, ',');
                accTypeItems.put(i, accItem);
            }
        }
        // A saved choice wins; -1 means none was saved, so the first configured type is used.
        accountType = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if(accountType == -1){
            accountType = accTypeItems.get(0).value;
        }
        if (accountType == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }

        String acss[] = authCodeStr.split("\\|");
        if (accTs.length > 0) {
            for(int i =0;i<acss.length;i++){
                authItem = new AuthItem();
                authItem.label = StringUtils.extractToken(acss[i], 1, ',');
                // For verification modes, the value comes from position 3 of each entry, not
                // position 2 as for account types.
                authItem.value = StringUtils.parseIntAtIndex(acss[i], 3, ',');
                StringUtils.parseIntAtIndex(acss[i], 2, ',');
                authItems.put(i, authItem);
            }
        }
        // Applies the saved or first verification mode to the widgets and sets safeType.
        refreshAuthCodeUi();
    }

    private void refreshAuthCodeUi() {
        // With no verification modes loaded, safeType and the widgets keep their current state.
        if (authItems.size() > 0) {

            int authCode = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if(authCode == -1){
                authCode = authItems.get(0).value;
            }
            // With several modes, the button shows the label of the entry matching the saved mode.
            // With one mode, that mode is forced, and the button hides only when that mode is 0,
            // the image captcha.
            if (authItems.size() != 1) {
                for (int i = 0; i < authItems.size(); i++) {
                    if (authItems.get(i).value == authCode) {
                        checkButton.setText(authItems.get(i).label);
                        break;
                    }
                }
                if (authCode == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            } else {
                authCode = authItems.get(0).value;
                if (authItems.get(0).value == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authItems.get(0).label);
                }
            }
            // Every login reads safeType, so the mode shown here is the mode sent to the server.
            safeType = authCode;
        }
    }

    // 账号类型 / 安全方式 配置项
    private class AuthItem {
        public String label = "";
        public int value;
    }

    /**
     * Runs the request through CallbackUtil, and the IP address is looked up inside that task, so
     * the network work stays off the calling code.
     */
    public void startTradeLogin(final String account, final String pwd, final int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                doTradeLogin(account, pwd, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Builds the login bean from the arguments, the device data gathered on the tap and stored app
     * values. A safe password is sent only for safeType 4. After sending, the bean is kept as
     * JSON, encrypted, under "qqlogin_info".
     */
    private void doTradeLogin(String account, String pwd, int type, String ip) {
        DebugLog.logInfo(TAG, "IMEI:" + qlApp.IMEI);
        qlApp.mTradeqqNet.setHandler(handler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = type;
        bean.att = 6;
        bean.market = 0;
        bean.account = account;
        bean.tradePwd = pwd;
        bean.phone = qlApp.spUtils.getString2("phone");
        bean.ip = ip;
        bean.mac = DeviceInfoUtil.getMacAddress(appContext);
        bean.imei = qlApp.IMEI;
        bean.imsi = qlApp.IMSI;
        bean.iccid = app.ICCID;
        bean.lineNumber = app.LINENUMBER;
        bean.version = "V5.4.0.63(20210309)";
        bean.code_yyb = qlApp.yybCode;
        bean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (safeType == 4) {
            bean.safeType = safeType;
            bean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            bean.safeType = safeType;
            bean.safePwd = "";
        }
        bean.fileVersion = qlApp.fileVersion;
        qlApp.mTradeqqNet.requestLogin(bean);
        qlApp.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(bean));
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the broker picker; the pick comes back as a BrokersEvent to onEvent.
            if (v.getId() == R.id.rl_account) {
                Intent intent = new Intent(appContext, QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo qsInfo = event.getBrokers();
        if (qsInfo == null) return;
        showBrokerInfo(qsInfo);
        app.spUtils.putInt("brokers_code", qsInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", qsInfo.qsName);
    }

    private void showBrokerInfo(BrokersInfo qsInfo) {
        brokerNameText.setText(qsInfo.qsName);
        app.mBrokersInfo = qsInfo;
        // The icon name comes from the broker code; code 34 looks up "appicon_34". getIdentifier
        // returns 0 when no match exists, so the default icon is used.
        String iconName = "appicon_" + qsInfo.qsdm; //资源文件名
        //获取资源ID
        int imgId = getResources().getIdentifier(iconName, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(imgId);

        Set<String> set = new HashSet<>();
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The number of '|' characters sets the upper bound N for the "addr1".."addrN" keys;
            // the loop stops at the first empty value.
            int count = countOccurrences(serverAddrList, "|");
            for (int index = 1; index <= count; index++) {
                String serveraddr = StringUtils.extractField(serverAddrList, "addr" + index, '=', ',');
                if (TextUtils.isEmpty(serveraddr)) {
                    break;
                }
                // Only entries that name the chosen broker and do not contain "股票" are kept, and
                // the whole entry is stored, so the chooser can show its name. Because of the Set,
                // an entry in both lists is kept once.
                if (serveraddr.contains(qsInfo.qsName) && !serveraddr.contains("股票")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + serveraddr);
                    set.add(serveraddr);
                }

            }
        }
        // The bundled brokers.cfg asset adds its matching entries to the same set, so an address
        // from both sources appears once.
        IniFile cfg = new IniFile();
        String proconfig = cfg.readAsset(appContext, "brokers.cfg");
        cfg.parse(proconfig);
        String addrList = cfg.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        for (int index = 1; index <= count; index++) {
            String mAddr = StringUtils.extractField(addrList, "addr" + index, '=', ',');
            if (TextUtils.isEmpty(mAddr)) {
                break;
            }
            if (mAddr.contains(qsInfo.qsName) && !mAddr.contains("股票")) {
                DebugLog.logInfo(TAG, "localaddr:" + mAddr);
                set.add(mAddr);
            }

        }

        // HashSet order is not defined, so the saved order, and the chooser positions read from
        // it, can differ from the order in the sources.
        List<String> list = new ArrayList<>();
        list.addAll(set);
        for (String string : list) {
            DebugLog.logInfo(TAG, "Final addr--->" + string);
        }
        app.spUtils.putStringList(list, "addr_trade_qq");
        addressList = filterAddresses(list, app.spUtils.getString2("select_addr_trade_qq"));
        // The trade config is reset and fetched again before loadAccountConfig, so types and modes
        // come from the reloaded file.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadAccountConfig();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any cancelled result closes this screen, whatever the request. Result 577 carries the
        // full account, kept in accountZjzh while the field shows it masked.
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            accountZjzh = data.getStringExtra("account_qq_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

        // The pending-items page returning OK continues the login flow.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            proceedAfterLogin();
        }

    }

    private void startTradeActivity() {
        // The saved account becomes the default that initOther fills in next time.
        app.spUtils.putEncryptedString("account_qq", accountName);

        clearOldAccountRecord();

        // The heartbeat is sent on a new thread, so the network call does not block the UI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.sendHeartbeat();
                DebugLog.logDebug(TAG,"run: 开始发送心跳");
            }
        }).start();

        // Codes 2, 9, 12 and 15 only set a result code for the caller. Codes 5, 6, 7, 8, 10, 13
        // and 19 open a next screen. Any other code does neither, and the callers finish the
        // screen afterwards.
        if (fromWhichPage == 2) {
            setResult(RESULT_OK);
        } else if (fromWhichPage == 3) {
            finish();
        } else if (fromWhichPage == 7) {
            Intent intent = new Intent(this, QueryHistoryOrderActivity.class);
            startActivity(intent);
        } else if (fromWhichPage == 5) {
            Intent intent = new Intent(this, LockUnlockActivity.class);
            startActivity(intent);
        } else if (fromWhichPage == 8) {
            Intent intent = new Intent(this, ExerciseActivity.class);
            startActivity(intent);
        } else if (fromWhichPage == 6) {
            Intent intent = new Intent(this, BankTransferActivity.class);
            startActivity(intent);
        } else if(fromWhichPage == 9){
            setResult(RESULT_OK);
        } else if(fromWhichPage == 12) {
            setResult(986);
        }else if(fromWhichPage == 13){
            // The local named app hides the app field only inside this branch.
            Intent app = new Intent(this, TradeActivity.class);
            app.putExtra("trade_index", 0);
            startActivity(app);
        }else if(fromWhichPage == 15){
            setResult(985);
        }else if(fromWhichPage == 19){
            // This activity's own intent, with all its extras, is reused with a new target class.
            Intent qqStrategy =  getIntent();
            qqStrategy.setClass(this, QLPolicySelectActivity.class);
            startActivity(qqStrategy);
        }else if(fromWhichPage == 10){
            Intent qqStrategy =  getIntent();
            qqStrategy.setClass(this, RiseFallActivity.class);
            startActivity(qqStrategy);
        }

    }


}
