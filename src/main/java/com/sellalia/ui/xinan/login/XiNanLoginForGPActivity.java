/*
 * Runs the stock-trading login screen: it picks a broker and branch, reads the account-type and
 * security-method options from the trade config, checks the typed account, password and optional
 * on-device captcha, then connects to a trade server and logs in off the main thread. Server
 * replies come back through onMessage, keyed by msg.what and msg.arg1. A successful login can pass
 * through an account hint, a risk-disclosure dialog, a questionnaire exchange or a forced
 * command-password change before onLoginSuccess saves the account and routes by fromPage. Fields
 * such as safeType, accountType, addressList and protocolIndex carry state between these
 * callbacks.
 */
package com.sellalia.ui.xinan.login;

import android.Manifest;
import android.annotation.SuppressLint;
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
import com.sellalia.login.LoginEvent;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.login.RiskCheckData;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.policy.activity.QLPolicyTradeActivity;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import trade.protocol.RecordSet;
import trade.protocol.TradeConnection;

public class XiNanLoginForGPActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = LoginForGPActivity.class.getSimpleName();

    /**
     * Static, so it is shared by every instance; initYybSpinner fills it with "name,code" entries,
     * and BranchAdapter reads them, treating null slots as blank rows.
     */
    private static String[] yybItems = null;

    /**
     * The real account sent to the server; it is resolved in onClick from the typed text or from
     * zjzhAccount when the field still shows the masked value.
     */
    private String gpAccount;
    private String tradePassword;
    /**
     * Unmasked account whose masked form is shown in userEdit; it is set from the intent, stored
     * preferences or an AccountManageActivity result.
     */
    private String zjzhAccount;

    private QlMobileApp qlApp;
    private TextView titleView;
    private TextView backView;
    private EditText userEdit;
    private ImageView userIcon;
    private EditText pwdEdit;
    private TextView clearButton;
    private Spinner yybSpinner;
    private Button loginButton;
    private LinearLayout loginProgressLayout;
    private TextView progressMinuteView;
    private TextView accountTypeView;
    private ImageView yybArrowIcon;
    private RelativeLayout yybLayout;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private RelativeLayout authCodeLayout;
    private Button authTypeButton;
    private TextView brokerNameView;
    private ImageView brokerIcon;
    private BranchAdapter yybAdapter = null;
    /**
     * 1 when the trade config asks for a branch, otherwise -1; saveBusinessCode only persists the
     * branch when this is 1.
     */
    private int yybRequired = -1;
    // 保存选中的营业部
    private String selectedYyb = "";
    // 保存选中的营业部索引
    private int selectedYybIndex = -1;
    // 是否启用图形验证码（1为启用）
    private int authCodeMode = -1;
    // 保存交易服务器地址
    private List<String> addressList;
    /**
     * True while the server-address chooser is open; showErrorDialog shows nothing during that
     * time, so a failed reconnect does not stack a second dialog over the chooser.
     */
    private boolean addressSelecting;

    /* 界面来源 */
    private int fromPage = -1;
    // 保存验证码
    private String captchaCode;
    /**
     * Account-type code taken from the trade config options, or from the saved "account_type_gp";
     * code 7 switches the label to the customer-number wording.
     */
    private int accountType;
    /**
     * Security-method code: 0 means the on-device captcha is checked, 4 makes sendLogin send the
     * auth field as safePwd, and 1 is forced on the machine-binding retry in onMessage.
     */
    private int safeType;
    /**
     * Command password read from the auth field before login, or the new value from modfiyPwd; it
     * is copied into the account info after a successful login or password change.
     */
    private String commandPwd;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();

    private IniFile tradeCfg = null;
    protected IniFile zhongtaiIni;

    /**
     * Both maps are keyed by list position 0..n-1 in config order, so get(idx) in the pickers and
     * get(0) for defaults depend on that contiguous numbering.
     */
    private SparseArray<AuthOption> accountTypeOptions = new SparseArray<>();
    private SparseArray<AuthOption> authTypeOptions = new SparseArray<>();
    public PreferenceHelper prefHelper;

    /**
     * Questions gathered from the arg1 36 reply; the arg1 37 reply appends each answer choice to
     * the matching question, and the list is passed to RiskCheckActivity on arg1 39.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    private DialogUtils dialogUtils;
    /**
     * Single character cut from the QQBIniURL field; it is reused for the check, query and submit
     * requests so that all three refer to the same protocol.
     */
    private String protocolIndex;
    public Gson gson = new Gson();
    LoginProgressPopup progressPopup;
    /**
     * Shows the clear button only while the account field has text, so emptying the field hides it
     * again.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Opens the broker selection screen; the chosen broker comes back as a BrokersEvent, which
     * onEvent applies.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the config says so, FLAG_SECURE keeps screenshots and recordings from capturing the
        // password entry.
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Runs on the main thread because applyBroker updates views; the broker code and name are
     * stored so that initBrokers can restore them on the next launch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo mBrokersInfo = event.getBrokers();
        if (mBrokersInfo == null) {
            return;
        }
        applyBroker(mBrokersInfo);
        app.spUtils.putInt("brokers_code", mBrokersInfo.qsdm);
        app.spUtils.putString("brokers_name", mBrokersInfo.qsName);
    }

    @Override
    protected void initView() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 122 matches the READ_PHONE_STATE request in onClick. Granted or not, the
        // connection still goes ahead; denial only swaps the device identifiers for fixed
        // placeholder text.
        switch (requestCode) {
            // 获取连接信息 权限
            case 122:
                // 如果请求被取消，那么result数组将为空
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 权限已经被授予
                    app.IMEI = DeviceInfoUtil.getImei(activity); // 获取IMEI
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity); // 获取IMSI
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity); // 获取手机sim卡ICCID唯一标识
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity); // 获取手机号码
                    connectTrade(addressList);
                } else {
                    // 权限已经被拒绝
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

    @Override
    protected void initListener() {
        // initBrokers may call applyBroker, which itself reloads the trade config; loadTradeConfig
        // is then run again here so that the option lists are filled even when no broker step ran.
        initBrokers();
        loadTradeConfig();
        titleView.setText(R.string.ql_gp_trade_login);
        String tempAccount = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(tempAccount)) {
            // When opened from page 3, no saved account is prefilled, so the user has to type or
            // pick one.
            if (fromPage == 3) {
                tempAccount = "";
            } else {
                tempAccount = app.spUtils.getString("account_gp");
            }
        }
        zjzhAccount = tempAccount;
        // The field shows only a masked form of the account; the full value stays in zjzhAccount
        // for use at login.
        userEdit.setText(StringUtils.maskMiddle(tempAccount));
        userEdit.setSelection(userEdit.getText().toString().trim().length());
        // The captcha row is shown only when the ini's authcode setting is 1; refreshAuthCode also
        // fills captchaCode, which validateAuthCode compares against later.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // A saved progress duration overrides the app default and is copied back into
        // app.ProgressTimeGP, so both places agree.
        String tempMinute = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(tempMinute)) {
            progressMinuteView.setText(tempMinute + "分钟");
            app.ProgressTimeGP = tempMinute;
        } else {
            progressMinuteView.setText(app.ProgressTimeGP + "分钟");
        }
        // If a server address was picked earlier, only the first saved address containing it is
        // used; otherwise all saved addresses are tried.
        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginProgressLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybArrowIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authTypeButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * Broker choice only applies when the ini's login qsdm is 0; any other value, including a
     * missing key (default -1), returns at once.
     */
    public void initBrokers() {
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        // A stored code of 0 means no broker has been saved yet, so the user is prompted to choose
        // one.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            applyBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row stays clickable until a broker is set and a trade login is active.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    @Override
    protected void initParams() {
        // fromPage decides what onLoginSuccess and handleBackResult do when the screen closes; -1
        // means the intent gave no source.
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        userEdit = findViewById(R.id.et_user);
        pwdEdit = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        loginProgressLayout = findViewById(R.id.layout_logingp_on);
        progressMinuteView = findViewById(R.id.tv_logingp_minute);
        yybSpinner = findViewById(R.id.spinner_yyb);
        TextView yybTextView = findViewById(R.id.tv_yyb);
        yybLayout = findViewById(R.id.rl_yyb_code);
        yybArrowIcon = findViewById(R.id.iv_yyb2);
        userIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeIcon = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearButton = findViewById(R.id.tv_clear);
        prefHelper = PreferenceHelper.getInstance(this);
        // 已保存的GP账户数量
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        authTypeButton = findViewById(R.id.bt_check);
        userEdit.addTextChangedListener(textWatcher);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // When the SMS switch is on and no phone number is stored, phone verification opens first;
        // its result arrives in onActivityResult under request code 1.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString("phone"))) {
            Intent tempIntent = new Intent(this, AuthCodeActivity.class);
            tempIntent.putExtra("from_which_page", 10);
            startActivityForResult(tempIntent, 1);
        }
        // The views that initParams looks up exist only after this layout is set.
        setContentView(R.layout.ql_activity_login_gp);
        qlApp = QlMobileApp.getInstance();
    }

    @Override
    public void onMessage(Message msg) {
        // Code 100 carries success replies with the kind in arg1, while 102, 107 and 205 report
        // errors or a lost connection; each error path ends by refreshing the captcha so that a
        // new attempt needs a new code.
        switch (msg.what) {
            case 100:
                switch (msg.arg1) {
                    // arg1 0 starts the login request, reading the password and command text again
                    // at the time the message arrives.
                    case 0:
                        tradePassword = pwdEdit.getText().toString().trim();
                        commandPwd = authCodeEdit.getText().toString().trim();
                        loginAsync(gpAccount, tradePassword, accountType);
                        break;
                    // arg1 1 is the login answer: the chosen security settings and passwords are
                    // copied into the shared account info before any hint or risk step, because
                    // later requests such as sendModifyPwd and the protocol queries read PassWord
                    // from it.
                    case 1:
                        dismissLoading();
                        AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
                        basicInfo.safeType = safeType;
                        basicInfo.accountType = accountType;
                        basicInfo.PassWord = tradePassword;
                        basicInfo.CommandPassWord = commandPwd;
                        //是否开启加载风险信息
                        if (qlApp.mConfigInfo.getShowXiNaZiMu()) {
                            String tempInfo = qlApp.gpAccountInfo.mBasicInfo.AccountHint;
                            if (!TextUtils.isEmpty(tempInfo)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("dialog_content", tempInfo);
                                bundle.putString("dialog_button", getString(R.string.ql_ok));
                                final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                                dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                    @Override
                                    public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                        dialog.dismiss();
                                        checkRiskInfo();
                                    }
                                });
                                dialog.show(getSupportFragmentManager(), "accounthint");
                            } else {
                                checkRiskInfo();
                            }
                        } else {
                            proceedLogin();
                        }
                        break;
                    // arg1 25 confirms the command-password change begun in modfiyPwd, so login
                    // completes here. onLoginSuccess already saves the time and branch and
                    // finishes, so these later calls repeat that work.
                    case 25:
                        showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                        app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                        app.isGpLogin = true;
                        onLoginSuccess();
                        saveLoginTime();
                        saveBusinessCode();
                        finish();
                        break;
                    // arg1 36 rebuilds the question list from scratch and numbers titles from 1,
                    // for example the third row becomes "3、" plus its title; it then asks for the
                    // paper with sendProtocolQuery.
                    case 36:
                        //风险信息获取成功
                        DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                        RecordSet riskRs = (RecordSet) msg.obj;
                        riskQuestions.clear();
                        int lines = riskRs.getCount();
                        for (int i = 0; i < lines; i++) {
                            // getNumber(i) is called for each row before that row's fields are
                            // read by their numeric field ids.
                            riskRs.getNumber(i);
                            int questNoIndex = 682;
                            int questNo = riskRs.getLength(questNoIndex);

                            int questTitleIndex = 685;
                            String questTitle = riskRs.getText(questTitleIndex);
                            int orderNum = i + 1;
                            String questTitle2 = orderNum + "、" + questTitle;

                            RiskCheckData data = new RiskCheckData();
                            data.questNo = questNo;
                            data.title = questTitle2;
                            data.orderNum = orderNum;
                            riskQuestions.add(data);
                        }
                        sendProtocolQuery(protocolIndex);
                        break;
                    // arg1 39 opens the questionnaire screen with the collected questions, the
                    // paper title and the protocol index; from_where 2 tells that screen where it
                    // was opened from.
                    case 39:
                        //试卷信息
                        DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                        RecordSet paperRs = (RecordSet) msg.obj;
                        int paperIndex = 693;
                        String paperTitle = paperRs.getText(paperIndex);
                        // Any failure while packing or starting the intent is logged, not thrown,
                        // so the handler keeps running.
                        try {
                            Intent intent = new Intent(this, RiskCheckActivity.class);
                            Bundle b2 = new Bundle();
                            b2.putSerializable("paper_item", (Serializable) riskQuestions);
                            b2.putString("paper_title", paperTitle);
                            b2.putString("protical_index", protocolIndex);
                            b2.putInt("from_where", 2);
                            intent.putExtras(b2);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // arg1 37 matches each answer row to its question by question number; rows
                    // with no matching question are dropped, and the submit request follows.
                    case 37:
                        DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                        RecordSet answerRs = (RecordSet) msg.obj;
                        //获取到问题answerRs数量
                        int answerLines = answerRs.getCount();
                        for (int i = 0; i < answerLines; i++) {
                            answerRs.getNumber(i);
                            int chooseIndex = 687;
                            String choose = answerRs.getText(chooseIndex);
                            int questNoIndex = 682;
                            int questNo = answerRs.getLength(questNoIndex);
                            RiskCheckData qData = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                            if (qData != null) {
                                qData.chooseItem.add(choose);
                            }
                        }
                        sendProtocolSubmit(protocolIndex);
                        break;
                    default:
                        break;
                }
                break;
            case 102: {
                if (msg.obj instanceof String && !isSubHandError) {
                    String tips = (String) msg.obj;
                    // For broker code 34 only, a machine-binding error triggers one silent retry
                    // with safeType 1; the safeType != 1 test stops this from looping if the retry
                    // fails the same way.
                    if (iniFile.getInt("login", "qsdm", 0) == 34 && tips.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.printError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginAsync(gpAccount, tradePassword, accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection-failure text opens the error dialog, which lets the user pick
                    // another server, in place of a plain toast.
                    if (tips.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // The toast is held back while an error dialog is already on screen.
                    if (dialogUtils == null || !dialogUtils.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            }
            // Code 107 clears the logged-in flag; arg1 1 marks a connection failure and offers the
            // server chooser, and any other value just shows the server text.
            case 107:
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToastMessage((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            // Code 205 tells a server fault apart from a missing network by checking connectivity
            // again at that moment.
            case 205:
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络",
                            Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Checks run in order: network, non-empty account, password, then captcha. Reading the
        // phone identifiers needs READ_PHONE_STATE, so without it the connection is deferred to
        // onRequestPermissionsResult.
        if (id == R.id.btn_login_trade) {
            String tempUser = userEdit.getText().toString().trim();
            tradePassword = pwdEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(tempUser)) {
                showToastMessage("输入账户不能为空！");
                return;
            }
            // The field may still hold the masked account, so the helper gets both the typed text
            // and zjzhAccount to resolve the real account.
            gpAccount = StringUtils.fallbackIfMasked(tempUser, zjzhAccount);
            if (TextUtils.isEmpty(tradePassword)) {
                showToastMessage("输入密码不能为空！");
                return;
            }
            if (!validateAuthCode()) {
                return;
            }
            //连接
            int hasPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                // 申请相关权限
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_PHONE_STATE}, 122);

            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                // 读取相关信息
                app.IMEI = DeviceInfoUtil.getImei(activity); // 获取IMEI
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity); // 获取IMSI
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity); // 获取手机sim卡ICCID唯一标识
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity); // 获取手机号码
                connectTrade(addressList);
            }
        } else if (id == R.id.layout_logingp_on) {
            // A new popup is built on every tap, so the isShowing branch sees a fresh instance;
            // the chosen minutes are saved both to preferences and to app.ProgressTimeGP.
            progressPopup = new LoginProgressPopup(this, 1);
            progressPopup.setAnimationStyle(R.style.PopupAnimation);
            if (progressPopup.isShowing()) {
                progressPopup.dismiss();
            } else {
                progressPopup.showAtLocation(loginProgressLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                progressPopup.isShowing();
                progressPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String clickInfo) {
                        progressMinuteView.setText(clickInfo + "分钟");
                        app.spUtils.putString("ProgressTimeGP_progress", clickInfo);
                        app.ProgressTimeGP = clickInfo;
                    }
                });
            }
        } else if (id == R.id.tv_back) {
            // The result or event is sent before finish so that the caller learns that the login
            // was abandoned.
            handleBackResult();
            finish();
        } else if (id == R.id.iv_yyb2) {
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {
            // Opens account management with request code 1; a picked account returns with result
            // code 577.
            Intent tempIntent = new Intent(this, AccountManageActivity.class);
            tempIntent.putExtra("from_which_page_account", 14);
            startActivityForResult(tempIntent, 1);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // The pickers open only when the config offers more than one choice.
            if (accountTypeOptions.size() <= 1) {
                return;
            }
            showAccountTypePicker(accountTypeOptions);
        } else if (id == R.id.bt_check) {
            if (authTypeOptions.size() <= 1) {
                return;
            }
            showAuthTypePicker(authTypeOptions);
        } else if (id == R.id.tv_clear) {
            userEdit.setText("");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled child, including the phone verification opened in initData, closes this
        // screen too.
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            // The returned account replaces zjzhAccount and is shown masked, with the cursor
            // placed at the end.
            zjzhAccount = data.getStringExtra("account_gp_zjzh");
            userEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            userEdit.setSelection(userEdit.getText().toString().trim().length());
        }
    }

    private void handleBackResult() {
        // Page 2 opened this screen for a result, so it gets RESULT_CANCELED; every other source
        // is told through a LoginEvent(0) on the event bus.
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else {
            EventBus.getDefault().post(new LoginEvent(0));
        }
    }

    /**
     * Marks the stock login active, saves the account, starts the heartbeat on a background
     * thread, and then acts on fromPage: it sets a result (2, 9, 10), opens lock/unlock (5), the
     * trade screen at tab 1 (14), or policy trading (18).
     */
    private void onLoginSuccess() {
        DebugLog.logInfo(TAG, "fromWhere:" + fromPage);
        app.isGpLogin = true;
        app.spUtils.putString("account_gp", gpAccount);
        saveAccountAndCount();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (qlApp != null) {
                    if (qlApp.mTradegpNet != null) {
                        qlApp.mTradegpNet.startHeartbeat();
                        DebugLog.logDebug(TAG, "run: 开始发送心跳");
                    }
                }
            }
        }).start();
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 5) {
            Intent tempIntent = new Intent(this, LockUnlockActivity.class);
            startActivity(tempIntent);
        } else if (fromPage == 10) {
            setResult(988);
        } else if (fromPage == 9) {
            setResult(RESULT_OK);
        } else if (fromPage == 14) {
            Intent tempIntent = new Intent(this, TradeActivity.class);
            tempIntent.putExtra("trade_index", 1);
            startActivity(tempIntent);
        } else if (fromPage == 18) {
            // Page 18 needs the options account and the stock account to belong to the same name;
            // on a mismatch the login is undone, pending work is cancelled and the screen stays
            // open.
            AccountInfo cInfo = app.qqAccountInfo;
            AccountInfo gInfo = app.gpAccountInfo;
            if (!TextUtils.equals(cInfo.mBasicInfo.NAME, gInfo.mBasicInfo.NAME)) {
                showToastMessage("期权与股票账户不一致");
                app.isGpLogin = false;
                app.mTradegpNet.cancelPending();
                return;
            }
            // The original intent is reused so that its extras pass on to the policy trade screen.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicyTradeActivity.class);
            startActivity(intent);
        }
        saveLoginTime();
        saveBusinessCode();
        finish();
    }

    /**
     * Shows the server's risk text with buttons taken from MutualInfo; what a button does depends
     * on ForceRiskBJ. Empty or "0": any key but "0" continues. "1": keys 1–2 continue and keys 3–4
     * open the protocol. "2": like "1", but keys 0–2 also report the key through sendMutualValue
     * when MutualBJ is "1", and key 0 never continues.
     */
    private void checkRiskInfo() {
        AccountInfo gInfo = qlApp.gpAccountInfo;
        String riskInfo = gInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", gInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            final String forceRiskBJ = gInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    if (TextUtils.isEmpty(forceRiskBJ) || "0".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {
                            return;
                        }
                        proceedLogin();
                    }
                    if ("1".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {
                            return;
                        }

                        if ("1".equals(button.key) || "2".equals(button.key)) {
                            proceedLogin();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String proString = qlApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (TextUtils.isEmpty(proString)) {
                                return;
                            }
                            // An http(s) value is opened in a browser; any other value is parsed
                            // as a comma list whose second field starts with the protocol index,
                            // for example "x,5ab" gives "5".
                            if (proString.toLowerCase().startsWith("http") || proString.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri uri = Uri.parse(proString);
                                intent.setData(uri);
                                startActivity(intent);
                            } else {
                                protocolIndex = proString.split(",")[1].substring(0, 1);
                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                sendProtocolCheck(protocolIndex);
                            }
                            return;
                        }
                    }
                    String mutualBJ = qlApp.gpAccountInfo.mBasicInfo.MutualBJ;
                    if ("2".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(mutualBJ)) {
                                sendMutualValue(button.key);
                            }
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            if ("1".equals(mutualBJ)) {
                                sendMutualValue(button.key);
                                proceedLogin();
                            } else {
                                proceedLogin();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String proString = qlApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (TextUtils.isEmpty(proString)) {
                                return;
                            }
                            if (proString.toLowerCase().startsWith("http") || proString.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri uri = Uri.parse(proString);
                                intent.setData(uri);
                                startActivity(intent);
                            } else {
                                protocolIndex = proString.split(",")[1].substring(0, 1);
                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                sendProtocolCheck(protocolIndex);
                            }
                        }
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

    /**
     * loginType "1" requires a new command password before the login counts; otherwise success is
     * immediate.
     */
    private void proceedLogin() {
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showCommandPwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    private void showCommandPwdDialog() {
        // The dialog's confirm action hands the inflated view to modfiyPwd, which reads the three
        // password fields from it.
        final View pwdView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(pwdView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                modfiyPwd(pwdView);
            }
        });
        dialog.show();
    }

    /**
     * Checks that the old, new and confirm fields are filled and that new equals confirm. It keeps
     * the new value in commandPwd so the arg1 25 reply can store it, then sends the change with
     * password type 4.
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
        sendModifyPwd(oldPwd, newPwd, 4);
    }

    private void initYybSpinner() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // The branch row appears only when the config value is exactly "yes".
        String yybString = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(yybString, "yes")) {
            yybRequired = 1;
        } else {
            yybRequired = -1;
        }
        if (yybRequired == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = app.getTradZtMIniFile();
            // Each depN entry (N from 1 to DepAccount) gives its name from token 1 and its code
            // from field index 3, stored as "name,code". Empty entries leave a null slot, which
            // the adapter shows as a blank row.
            int depCount = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            yybItems = new String[depCount];
            int idx = 0;
            while (idx < depCount) {
                int depIdx = idx + 1;
                String key = "dep" + depIdx;
                String str_mDep = zhongtaiIni.getValue("trade_zhongtai", key, "");
                if (str_mDep.length() > 0) {
                    String yybName = StringUtils.extractToken(str_mDep, 1, ',');
                    int dwCode = StringUtils.parseIntAtIndex(str_mDep, 3, ',');
                    yybItems[idx] = yybName + "," + dwCode;
                }
                idx = depIdx;
            }
            yybAdapter = new BranchAdapter();
            yybSpinner.setAdapter(yybAdapter);
            // The saved branch index from the last successful login becomes the preselected
            // spinner row.
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the index saved by saveBusinessCode; this is a spinner position, not a branch code.
     */
    private int getBusinessCode() {
        int code_value = app.spUtils.getInt("Busines_Code");
        String code = "" + code_value;
        return TextUtils.isEmpty(code) ? 0 : app.spUtils.getInt("Busines_Code");
    }

    /**
     * Parses the pipe-separated account-type and security-method lists, each entry
     * comma-separated: type label from token 1 and code from index 2, method label from token 1
     * and code from index 3. It then applies the security mode and rebuilds the branch spinner.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String str_account_type = tradeCfg.getValue("login", "账号类型", "");
        String str_security_type = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        String[] account_type_items = str_account_type.split("\\|");
        accountTypeOptions.clear();
        if (account_type_items.length > 0) {
            for (int idx = 0; idx < account_type_items.length; idx++) {
                AuthOption option = new AuthOption();
                option.label = StringUtils.extractToken(account_type_items[idx], 1, ',');
                option.code = StringUtils.parseIntAtIndex(account_type_items[idx], 2, ',');
                StringUtils.parseIntAtIndex(account_type_items[idx], 3, ',');
                accountTypeOptions.put(idx, option);
            }
        }
        // -1 means no saved choice, so the first config option is used; split always yields at
        // least one element, so position 0 is always filled.
        int cachedAccountType = app.spUtils.getIntOrDefault("account_type_gp", -1);
        if (cachedAccountType == -1) {
            cachedAccountType = accountTypeOptions.get(0).code;
        }
        if (cachedAccountType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = cachedAccountType;
        String[] security_type_items = str_security_type.split("\\|");
        authTypeOptions.clear();
        if (account_type_items.length > 0) {
            for (int idx = 0; idx < security_type_items.length; idx++) {
                AuthOption option = new AuthOption();
                option.label = StringUtils.extractToken(security_type_items[idx], 1, ',');
                option.code = StringUtils.parseIntAtIndex(security_type_items[idx], 3, ',');
                StringUtils.parseIntAtIndex(security_type_items[idx], 2, ',');
                authTypeOptions.put(idx, option);
            }
        }
        applyAuthCodeMode();
        initYybSpinner();
    }

    private void applyAuthCodeMode() {
        // With no security options, safeType and the auth field are left as they are.
        if (authTypeOptions.size() <= 0) {
            return;
        }
        int cachedSafeType = app.spUtils.getIntOrDefault("auth_code_gp", -1);
        if (cachedSafeType == -1) {
            cachedSafeType = authTypeOptions.get(0).code;
        }
        // A single option always wins over any saved choice. Code 0 shows the captcha image with a
        // numeric field; any other code hides the image and uses a numeric password field labeled
        // with that option.
        if (authTypeOptions.size() == 1) {
            cachedSafeType = authTypeOptions.get(0).code;
            if (authTypeOptions.get(0).code == 0) {
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                authTypeButton.setVisibility(View.GONE);
                authCodeIcon.setVisibility(View.VISIBLE);
                authCodeEdit.setHint("请输入验证码");
            } else {
                authCodeIcon.setVisibility(View.GONE);
                authTypeButton.setVisibility(View.VISIBLE);
                authCodeEdit.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD
                        | InputType.TYPE_CLASS_NUMBER);
                authCodeEdit.setHint("请口令验证码");
                authCodeEdit.setText("");
                authTypeButton.setText(authTypeOptions.get(0).label);
            }
        } else {
            // With several options, the button shows the label whose code matches the saved
            // choice; if none matches, the button text is left unchanged.
            for (int idx = 0; idx < authTypeOptions.size(); idx++) {
                if (authTypeOptions.get(idx).code == cachedSafeType) {
                    authTypeButton.setText(authTypeOptions.get(idx).label);
                    break;
                }
            }
            if (cachedSafeType == 0) {
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                authCodeIcon.setVisibility(View.VISIBLE);
                authTypeButton.setVisibility(View.VISIBLE);
                authCodeEdit.setHint("请输入验证码");
            } else {
                authCodeIcon.setVisibility(View.GONE);
                authTypeButton.setVisibility(View.VISIBLE);
                authCodeEdit.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD
                        | InputType.TYPE_CLASS_NUMBER);
                authCodeEdit.setHint("请输入口令验证码");
                authCodeEdit.setText("");
            }
        }
        safeType = cachedSafeType;
    }

    /**
     * Scans the saved slots for a record with the same account name and removes the first match,
     * then saves the account under a new highest slot. For example, with COUNTGP 2 and the account
     * in slot 1, slot 1 is removed and the record is written as GP_Account3 with the count set to
     * 3.
     */
    private void saveAccountAndCount() {
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, prefHelper, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, prefHelper, "GP_Account" + i).accName, gpAccount)) {
                    AccountStore.removeAccount(prefHelper, "GP_Account" + i);
                    break;
                }
            }
        }
        saveGpAccount();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    private void saveBusinessCode() {
        // The index comes from BranchAdapter.getView, which records the spinner's selected row
        // while drawing it.
        if (yybRequired == 1) {
            app.spUtils.putInt("Busines_Code", selectedYybIndex);
        }
    }

    private void saveGpAccount() {
        app.COUNTGP += 1;
        // 放进list
        Account saveItem = new Account();
        String accName = gpAccount;
        String accPwd = tradePassword;
        saveItem.accName = accName;
        saveItem.accPwd = accPwd;
        // Every shareholder account returned at login is stored with the saved account.
        for (AccountInfo.StockHolderInfo h : app.gpAccountInfo.gdzhList) {
            String gdzh = h.gdzh;
            Shares shares = new Shares();
            shares.shaName = gdzh;
            saveItem.lst.add(shares);
        }
        AccountStore.saveAccount(saveItem, gson, prefHelper, "GP_Account" + app.COUNTGP);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        //获取登录时间，格式为：yyyy-MM-dd HH:mm:ss
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String loginTime = simpleDateFormat.format(date);
        DebugLog.printError("当前时间：" + loginTime);
        app.spUtils.putString("login_time_gp", loginTime + "");
    }

    /**
     * Only security method 0 with captcha mode 1 is checked here; other methods pass, and the
     * server checks them. A wrong code draws a new captcha at once.
     */
    private boolean validateAuthCode() {
        if (safeType != 0) {
            return true;
        }
        String inputCode = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (inputCode.length() < 1) {
                showToast("请输入验证码!");
                return false;
            } else if (!captchaCode.equals(inputCode)) {
                showToast("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;

    }

    private void refreshAuthCode() {
        // A new 4-character code replaces the old one, so each refresh makes the earlier typed
        // code invalid.
        captchaCode = captchaGenerator.generateCode(4);
        // 设置验证码图片
        authCodeIcon.setBackgroundDrawable(captchaGenerator
                .createCaptchaImage(captchaCode));
        //回收图片
        Bitmap bitmap = captchaGenerator.createCaptchaImage(captchaCode).getBitmap();
        bitmap.recycle();

        // In debug builds with the captcha method, the code is filled in automatically; release
        // builds clear the field.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(captchaCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    private void showAccountTypePicker(final SparseArray<AuthOption> options) {
        String[] labels = new String[options.size()];
        int checkedItem = 0;
        // The row whose code equals the current accountType is preselected, defaulting to row 0;
        // the pick is saved and its code 7 switches the label.
        for (int idx = 0; idx < options.size(); idx++) {
            if (options.get(idx).code == accountType) {
                checkedItem = idx;
            }
            labels[idx] = options.get(idx).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(labels, checkedItem, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                app.spUtils.putInt("account_type_gp", options.get(position).code);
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
     * 显示安全方式选择
     *
     * @param options
     */
    private void showAuthTypePicker(final SparseArray<AuthOption> options) {
        // 获取数据
        String[] authTypeItems = new String[options.size()];
        // Same pattern for security methods: the pick is saved to "auth_code_gp" and updates
        // safeType. Picking method 0 redraws the captcha, and any other method clears the field
        // for a command code.
        int checkItem = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == safeType) {
                checkItem = i;
            }
            authTypeItems[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(authTypeItems, checkItem, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                app.spUtils.putInt("auth_code_gp", options.get(position).code);
                safeType = options.get(position).code;
                if (options.get(position).code == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD
                            | InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                authTypeButton.setText(item);
            }
        });
        dialog.show();
    }

    /**
     * 异步执行处理登录业务逻辑, 调用登录接口
     */
    public void loginAsync(final String account, final String tradePassword, final int accountType) {
        // Runs the login request through CallbackUtil, away from the click path, and looks up the
        // device IP just before sending.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String ipAddress = DeviceInfoUtil.getIpAddress();
                sendLogin(account, tradePassword, accountType, ipAddress);
            }
        });
    }

    private void sendLogin(String account, String tradePassword, int accountType, String ipAddress) {
        // The connection's handler is set again before each request, so replies reach this
        // screen's onMessage.
        app.mTradegpNet.setHandler(handler);
        TradeLoginBean tradeBean = new TradeLoginBean();
        tradeBean.type = accountType;//账户类型
        tradeBean.att = 0;
        tradeBean.market = 0;
        tradeBean.account = account;//交易账号
        tradeBean.tradePwd = tradePassword;//交易密码
        tradeBean.phone = app.spUtils.getString("phone");
        tradeBean.ip = ipAddress;
        tradeBean.mac = DeviceInfoUtil.getMacAddress2(this);
        tradeBean.imei = app.IMEI;//获取IMEI
        tradeBean.imsi = app.IMSI;
        tradeBean.iccid = app.ICCID;
        tradeBean.lineNumber = app.LINENUMBER;
        tradeBean.version = "V5.4.0.63(20210309)";//版本号信息
        tradeBean.code_yyb = app.yybCode;//营业部代码
        tradeBean.phoneOs = Build.MODEL + "," + android.os.Build.VERSION.RELEASE;//移动设备型号
        // The auth field is sent as safePwd only for method 4; all other methods send an empty
        // safePwd.
        if (safeType == 4) {
            tradeBean.safeType = safeType;
            tradeBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            tradeBean.safeType = safeType;
            tradeBean.safePwd = "";
        }
        tradeBean.fileVersion = app.fileVersion;
        app.mTradegpNet.login(tradeBean);
        // The request is saved as JSON under "gplogin_info" after the login call is made.
        app.spUtils.putString("gplogin_info", new Gson().toJson(tradeBean));
    }

    /**
     * 发送修改密码业务
     *
     * @param pwd  旧密码
     * @param pwd1 新密码
     */
    private void sendModifyPwd(String pwd, String pwd1, int moduleId) {
        // Sends the old and new command passwords together with the account and trade password
        // stored at login; the reply arrives as arg1 25.
        app.mTradegpNet.setHandler(handler);
        ModfiyPwdBean modifyPwd = new ModfiyPwdBean();
        AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
        modifyPwd.zjzh = basicInfo.ZJZH;
        modifyPwd.tradePwd = basicInfo.PassWord;
        modifyPwd.pwd = pwd;
        modifyPwd.newPwd = pwd1;
        modifyPwd.pwdType = moduleId;
        app.mTradegpNet.changePassword(modifyPwd);
    }

    /**
     * Shows the broker name and icon, using the mipmap "appicon_" plus the broker code, or the
     * default login icon when none exists. It then gathers that broker's server addresses and
     * reloads the trade config for that broker.
     */
    private void applyBroker(BrokersInfo mBrokersInfo) {
        brokerNameView.setText(mBrokersInfo.qsName);
        app.mBrokersInfo = mBrokersInfo;
        //动态读取icon
        String uri = "appicon_" + mBrokersInfo.qsdm;
        int imgId = getResources().getIdentifier(uri, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        Set<String> addrSet = new HashSet<>();

        String addrlist = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(addrlist)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + addrlist);

            // Fields addr1..addrN are read, where N is the count of '|'. Reading stops at the
            // first missing field, and only entries that contain the broker name and do not
            // mention options are kept.
            int cnt = countOccurrences(addrlist, "|");
            for (int i = 1; i <= cnt; i++) {
                String name = "addr" + i;
                String tempStr = StringUtils.extractField(addrlist, name, '=', ',');
                if (TextUtils.isEmpty(tempStr)) {
                    break;
                }
                if (tempStr.contains(mBrokersInfo.qsName) && !tempStr.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + tempStr);
                    addrSet.add(tempStr);
                }
            }
        }

        //读取券商配置文件
        IniFile brokersCfg = new IniFile();
        String addrStr = brokersCfg.readAsset(appContext, "brokers.cfg");
        brokersCfg.parse(addrStr);
        String addrlist_local = brokersCfg.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrlist_local);
        int cnt = countOccurrences(addrlist_local, "|");
        for (int i = 1; i <= cnt; i++) {
            String name = "addr" + i;
            String tempStr = StringUtils.extractField(addrlist_local, name, '=', ',');
            if (TextUtils.isEmpty(tempStr)) {
                break;
            }
            if (tempStr.contains(mBrokersInfo.qsName) && !tempStr.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:" + tempStr);
                addrSet.add(tempStr);
            }
        }

        List<String> addrList = new ArrayList<>();
        addrList.addAll(addrSet);
        for (String str : addrList) {
            DebugLog.logInfo(TAG, "Final addr--->" + str);
        }
        // The merged list is saved for the address chooser, then narrowed by any saved server
        // choice.
        app.spUtils.putStringList(addrList, "addr_trade_gp");
        addressList = filterAddresses(addrList, app.spUtils.getString("select_addr_trade_gp"));

        //重新加载交易配置文件
        DebugLog.logInfo(TAG, "读取配置文件:trade_server" + mBrokersInfo.qsdm + ".ini");
        // The broker's config must be reset before loadTradeConfig rebuilds the option lists and
        // the branch spinner from it.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Counts occurrences that do not overlap by searching again from one past each match. For
     * example, "a|b|c" finds '|' at 1 and 3 and returns 2; an empty string returns 0.
     */
    private int countOccurrences(String str, String target) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index++;
            if ((index = str.indexOf(target, index)) != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a one-item list with the first address containing id, or the whole list when id is
     * empty or nothing matches. For example, id "B" on ["A1","B2","B3"] gives ["B2"].
     */
    private List<String> filterAddresses(List<String> allAddressList, String id) {
        List<String> selectedList = new ArrayList<>();
        if (!TextUtils.isEmpty(id)) {
            for (String item : allAddressList) {
                if (item.contains(id)) {
                    selectedList.add(item);
                    break;
                }
            }
        }
        if (selectedList.size() == 0) {
            return allAddressList;
        } else {
            return selectedList;
        }
    }

    private void connectTrade(List<String> addressList) {
        // Reset here so that errors from this new attempt can show their dialog again.
        addressSelecting = false;
        showLoading("登录中，请稍侯...");
        // 连接交易服务器
        app.initGpTradeNet(addressList);
        TradeConnection tradeNet = app.mTradegpNet;
        // A null connection after setup means no stock trade address was available.
        if (tradeNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        tradeNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradegpNet.checkWorker());
        // A connection whose worker check fails is connected with its built-in version; otherwise
        // the fixed version string passed here is used.
        if (!app.mTradegpNet.checkWorker()) {
            app.mTradegpNet.connectWithVersion();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * The check, query and submit requests differ only in the querySdx call they make; each sends
     * the account, the trade password and the protocol index.
     */
    private void sendProtocolCheck(String protocolIndex) {
        qlApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        AccountInfo accountInfo = qlApp.gpAccountInfo;
        sdxInfo.zjzh = accountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = accountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        qlApp.mTradegpNet.querySdxE(sdxInfo);
    }

    private void sendProtocolQuery(String protocolIndex) {
        qlApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        AccountInfo accountInfo = qlApp.gpAccountInfo;
        sdxInfo.zjzh = accountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = accountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        qlApp.mTradegpNet.querySdxD(sdxInfo);
    }

    private void sendProtocolSubmit(String protocolIndex) {
        qlApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        AccountInfo accountInfo = qlApp.gpAccountInfo;
        sdxInfo.zjzh = accountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = accountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        qlApp.mTradegpNet.querySdxB(sdxInfo);
    }

    /**
     * Reports the pressed button key from the risk dialog in place of a protocol index.
     */
    private void sendMutualValue(String str) {
        qlApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        AccountInfo accountInfo = qlApp.gpAccountInfo;
        sdxInfo.zjzh = accountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = accountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = str;
        qlApp.mTradegpNet.querySdxG(sdxInfo);
    }

    /**
     * 展示错误对话框
     */
    private void showErrorDialog(String message) {
        // While the address chooser is open, error dialogs are not shown.
        if (addressSelecting) {
            return;
        }
        try {
            // An existing dialog is closed and dropped before a new one is built, so only one is
            // on screen at a time. OK opens the server chooser.
            if (dialogUtils != null) {
                if (dialogUtils.isShowing()) {
                    dialogUtils.cancel();// 关闭对话框
                    dialogUtils.dismiss();
                    dialogUtils = null;
                }
            }
            dialogUtils = new DialogUtils(XiNanLoginForGPActivity.this, "提示",
                    message, null, true);
            dialogUtils.setonClick(new IClickCallBack() {

                @Override
                public void onClickOk() {
                    showAddressDialog();
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            DebugLog.printError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    private void showAddressDialog() {
        final List<String> addrList = app.spUtils.getStringList("addr_trade_gp");
        // Display names are token 2 of each '|'-separated address. The entry equal to the current
        // connection is preselected and marked, and picking one reconnects using only that
        // address.
        final String addressStr = app.mConnectAddress.gpAddress;
        if (addrList == null || addrList.size() < 1) {
            return;
        }
        int selectedIdx = 0;
        List<String> addr = new ArrayList<>();
        int index = 0;
        for (String item : addrList) {
            String displayName = StringUtils.extractToken(item, 2, '|');
            if (TextUtils.equals(item, addressStr)) {
                selectedIdx = index;
                displayName = displayName + " (当前连接服务器)";
            }
            addr.add(displayName);
            index++;
        }
        addressSelecting = true;
        SingleChoiceDialog addrDialog = new SingleChoiceDialog(this);
        addrDialog.setDialogTitle("选择交易服务器");
        addrDialog.setData(addr, selectedIdx, new SingleChoiceDialog.OnChoiceListener() {

            @Override
            public void onChoiceSelected(String s, int which) {
                List<String> oneAddr = new ArrayList<>();
                oneAddr.add(addrList.get(which));
                DebugLog.logInfo("address==选择==>" + oneAddr.get(0));
                connectTrade(oneAddr);
                addressSelecting = false;
            }
        });
        // Closing the chooser without a pick also clears the flag, so later error dialogs can
        // appear again.
        addrDialog.setOnDismissListener(d -> addressSelecting = false);
        addrDialog.show();
    }

    /**
     * Spinner的适配器
     *
     */
    private class BranchAdapter extends BaseAdapter {

        /**
         * Row count follows yybItems, so building a new array in initYybSpinner changes the rows
         * without a change to the adapter.
         */
        @Override
        public int getCount() {
            return yybItems == null ? 0 : yybItems.length;
        }

        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        /*此为显示选中各项时的视图 */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(appContext).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.text = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 缓存当前选中
            //保存营业部代码
            String[] strings = (yybItems[position] == null ? "" : yybItems[position]).split(",");
            // Drawing the selected row is what records the chosen branch string, its index and
            // app.yybCode (the code after the comma) for sendLogin and saveBusinessCode.
            if (position == yybSpinner.getSelectedItemPosition() && yybItems[position] != null) {
                selectedYyb = yybItems[position];
                selectedYybIndex = position;   //保存对应的营业部index
                app.yybCode = strings[1];
            }
            holder.text.setText("" + strings[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView text;
        }

    }

    /**
     * 选项信息（账号类型或安全方式）
     *
     */
    private class AuthOption {
        /**
         * 值
         */
        public int code;
        /**
         * 显示
         */
        public String label = "";
    }

}
