/*
 * Drives the stock-account trade login screen: it loads account-type, security-type and branch
 * options from the trade config, fills in the last used account and broker, and on the login tap
 * checks input, reads device identifiers and connects through app.mTradegpNet. Replies come back
 * as Messages to onMessage, which chains the steps: a connection (what 100, arg1 0) sends the
 * login, and a login success (arg1 1) runs the optional account-hint and risk dialogs before
 * doLogin. doLogin then either asks for a command-password change or calls startTradeSession. Each
 * network request first points app.mTradegpNet at this activity's handler so its replies reach
 * onMessage. Shared state sits on the app object (account info, address lists, yybCode, device
 * ids, spUtils preferences), and a finished session saves the account, login time and branch
 * before the activity closes.
 */
package com.sellalia.ui.donghai.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.sellalia.login.LoginEvent;
import com.sellalia.login.LoginForQQActivity;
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
import com.sellalia.zhdc.ui.activity.ZhdcStructureZuHeActivity;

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

public class DongHaiLoginForGPActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = DongHaiLoginForGPActivity.class.getSimpleName();
    /**
     * Set in initBranchSpinner from app.getTradZtMIniFile(); its trade_zhongtai section supplies
     * the branch list.
     */
    protected IniFile tradeZtIni;

    /*************界面控件*********/
    private TextView backView, clearView, accountTypeView, brokerNameView;
    private TextView minuteView, titleView;
    private Button loginButton;
    private EditText accountEdit, pwdEdit, authCodeEdit;
    private LinearLayout loginPopupLayout;
    private RelativeLayout authCodeLayout, branchLayout;
    private ImageView accountPicker, authCodeImage, yybArrow, brokerIconView;

    private Button authTypeButton;

    //params
    private int fromWhere = -1;
    /**
     * accountZjzh holds the full account number while the edit box shows a masked form; password
     * and commandPwd hold the values sent in the last login and command-password change, and are
     * copied into gpAccountInfo once the server accepts them.
     */
    private String accountZjzh, password, commandPwd;
    /**
     * Resolved in onClick from the edit text and accountZjzh; saved as account_gp and used by
     * saveGpAccount to find an existing slot for the same account.
     */
    private String accountName;  //登录的帐号
    private QlMobileApp mobileApp;

    /**
     * Static, so the list outlives a single instance of this screen; rebuilt by initBranchSpinner
     * with one slot per configured dep entry, each holding 'name,brId' or null when the entry is
     * empty.
     */
    private static String[] depList = null;	// 营业部code列表：名称+营业部code

    /**
     * Preference store that holds the GP_Account slots read and written through AccountStore.
     */
    public PreferenceHelper accountDb;
    public Gson gson = new Gson();
    private BranchAdapter branchAdapter = null;
    private List<String> addressList;
    private Spinner branchSpinner;

    private int branchEnabled = -1;         //-1：不需要设置营业部，1：需要设置营业部
    private String selectedBranchInfo = ""; //营业部信息：名称+营业部code
    private int selectedBranchIndex = -1;   //营业部列表下标

    /**
     * Read from the LoginAuthCode section; only the value 1 shows the captcha row and makes
     * checkAuthCode compare the input.
     */
    private int authCodeMode = -1;
    private int accountType;    //账户类型
    /**
     * Security type sent with the login. 0 uses the local captcha, 4 sends the auth-code text as
     * safePwd, and the machine-binding error in what 102 switches it to 1 for one retry.
     */
    private int safeType;

    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();

    /**
     * Last generated captcha text; checkAuthCode compares the input against it exactly, case
     * included.
     */
    private String authCodeText;
    /**
     * Loaded lazily from app.getTradeCfg() and replaced by applyBroker after
     * app.resetConfigurationFile().
     */
    private IniFile tradeCfg = null;

    //账户类型
    private SparseArray<AccountOption> accountTypes = new SparseArray<>();
    //安全方式
    private SparseArray<AccountOption> authTypes = new SparseArray<>();

    // 问卷协议序号
    private String protocolIndex;
    /**
     * Built by the arg1 36 reply, filled with answers by the 37 reply and passed whole to
     * RiskCheckActivity by the 39 reply; cleared at each 36 reply.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    LoginProgressPopup loginPopup;	// 登录进度
    // 连接失败提示对话框
    private DialogUtils errorDialog;

    /**
     * Set while the server picker is open so showErrorDialog does not stack an error dialog over
     * it; cleared on a pick, on dismiss and at each connectTrade.
     */
    private boolean addressDialogShowing;   // 是否正在显示地址选择对话框

    //options
    private class AccountOption {
        public String label = "";
        public int type;
    }

    /**
     * Shows the clear button only while the account field has text.
     */
    TextWatcher accountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The broker row opens QLSelectBrokersActivity; the chosen broker comes back as a BrokersEvent
     * to onEvent, not as an activity result.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int nViewId = view.getId();
            if (nViewId == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public void onMessage(Message message) {
        switch (message.what) {
            case 100:	// 登录进度
                // Follows a successful connection: the password and auth-code fields are read at
                // this moment, not when the button was tapped, and the login request goes out.
                if (message.arg1 == 0) {
                    password = pwdEdit.getText().toString().trim();
                    commandPwd=authCodeEdit.getText().toString().trim();
                    loginTrade(accountName, password, accountType);
                    break;
                }
                // Login accepted: the security type, account type and passwords are stored in
                // gpAccountInfo before any follow-up request, because sendMutualInfo, the
                // questionnaire requests and sendModifyPwd read PassWord from there.
                if (message.arg1 == 1) {
                    dismissLoading();
                    //保存安全方式、帐号类型和登录密码
                    app.gpAccountInfo.mBasicInfo.safeType = safeType;
                    app.gpAccountInfo.mBasicInfo.accountType = accountType;
                    app.gpAccountInfo.mBasicInfo.PassWord = password;
                    app.gpAccountInfo.mBasicInfo.CommandPassWord=commandPwd;
                    // With gpSdxEnable, a non-empty AccountHint is shown first and checkRiskInfo
                    // runs after its button is pressed; without a hint checkRiskInfo runs at once.
                    // With gpSdxEnable off, login completes through doLogin directly.
                    if(mobileApp.gpSdxEnable) {
                        String accountHint = mobileApp.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", accountHint);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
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
                    }else{
                        doLogin();
                    }
                    break;
                }
                // Command-password change accepted: the new value is stored and the session starts
                // here instead of through doLogin, then login time and branch are saved and the
                // screen closes.
                if(message.arg1==25){
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord=commandPwd;
                    app.isGpLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    saveBusinessCode(); // 记住营业部
                    finish();
                    break;
                }
                // Question list reply: each record becomes a RiskCheckData numbered from 1 in
                // record order, with the number prefixed to its title, e.g. the third record gets
                // orderNum 3 and the title '3、' followed by its text. The list is cleared first so
                // a repeated reply does not duplicate questions.
                if (message.arg1 == 36) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet set = (RecordSet)message.obj;
                    riskQuestions.clear();
                    int recordCount = set.getCount();
                    for (int i=0; i<recordCount; ++i) {
                        set.getNumber(i);
                        int questionNo = set.getLength(682);
                        String title = set.getText(685);
                        RiskCheckData itemData = new RiskCheckData();
                        itemData.questNo = questionNo;
                        itemData.orderNum = (i + 1);
                        itemData.title = itemData.orderNum + "、" + title;
                        riskQuestions.add(itemData);
                    }

                    // 取答案信息
                    sendQuestionRequest(protocolIndex);
                    break;
                }
                // Answer reply: each answer is appended to chooseItem of the question whose
                // questNo matches the record; answers whose question is not in riskQuestions are
                // dropped. The next request of the chain is then sent.
                if (message.arg1 == 37) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet set = (RecordSet)message.obj;
                    int recordCount = set.getCount();
                    for (int i=0; i<recordCount; ++i) {
                        set.getNumber(i);
                        String answer = set.getText(687);
                        RiskCheckData t = RiskCheckData.getDataFromQuestNo(set.getLength(682), riskQuestions);
                        if (t != null) {
                            t.chooseItem.add(answer);
                        }
                    }

                    // 发送取练习试卷列表请求
                    sendAnswerRequest(protocolIndex);
                    break;
                }
                // Paper reply: opens RiskCheckActivity with the paper title, protocolIndex,
                // from_where 2 and the collected questions; any exception while building or
                // starting the intent is only printed.
                if (message.arg1 == 39) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet set = (RecordSet) message.obj;
                    String paperTitle = set.getText(693);
                    try {
                        Intent intent = new Intent(DongHaiLoginForGPActivity.this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable)riskQuestions);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                break;
            // Server error text, handled only when isSubHandError is false. For qsdm 34 with the
            // machine-binding message the login is resent with safeType 1; the safeType != 1 test
            // lets this retry happen once, so the same message a second time falls through to the
            // normal error handling.
            case 102:
                if (message.obj instanceof String && !isSubHandError) {
                    if (iniFile.getInt("login", "qsdm", 0) == 34 && ((String)message.obj).contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginTrade(accountName, password, accountType);
                        break;
                    }
                    dismissLoading();
                    // A connection-failure text gets the dialog that offers the server picker; any
                    // other text becomes a toast unless an error dialog is already showing.
                    if (((String)message.obj).contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        break;
                    } else {
                        if (errorDialog == null || !errorDialog.isShowing()) showToast((String) message.obj);
                    }
                }
                // Each failure path here regenerates the captcha, so a retry needs the new code.
                refreshAuthCode();
                break;
            // Tells a missing network (toast) apart from an unreachable server (dialog that offers
            // another server).
            case 205: // 连接失败
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            // arg1 1 is handled as a connection failure; otherwise a String obj is shown as a
            // toast.
            case 107:
                dismissLoading();
                if (message.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (message.obj instanceof String) {
                    showToastMessage((String)message.obj);
                }
                refreshAuthCode();
                break;
            default:
                break;
        }
    }

    @Override
    protected void initParams() {
        fromWhere = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);

        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIconView = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        pwdEdit = findViewById(R.id.et_pwd);
        accountTypeView=findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        loginPopupLayout = findViewById(R.id.layout_logingp_on);
        minuteView = findViewById(R.id.tv_logingp_minute);
        branchSpinner = findViewById(R.id.spinner_yyb);
        TextView branchLabel = findViewById(R.id.tv_yyb);
        branchLayout=findViewById(R.id.rl_yyb_code);
        yybArrow=findViewById(R.id.iv_yyb2);
        accountPicker = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);

        accountDb = PreferenceHelper.getInstance(this);
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        authTypeButton=findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountTextWatcher);
    }

    @Override
    protected void initData(Bundle arg0) {
        if(iniFile.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString2("phone"))){ //启用手机验证
            Intent intent = new Intent(DongHaiLoginForGPActivity.this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        setContentView(R.layout.ql_activity_login_gp);
        mobileApp = QlMobileApp.getInstance();
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        initBrokers();
        loadLoginConfig();
        titleView.setText(R.string.ql_gp_trade_login);

        // An account passed by the caller wins; otherwise the last saved one is used, except for
        // fromWhere 3, which starts empty. The full number stays in accountZjzh while the field
        // shows the masked form, and the cursor goes to the end.
        String accountNumber = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(accountNumber)) {
            accountNumber = fromWhere == 3 ? "" : app.spUtils.getString2("account_gp");
        }
        accountZjzh = accountNumber;
        accountEdit.setText(StringUtils.maskMiddle(accountNumber));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());

        if(authCodeMode == 1){
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // 登录进度
        String progress = app.spUtils.getString2("ProgressTimeGP_progress");
        if(!TextUtils.isEmpty(progress)){
            minuteView.setText(progress + "分钟");
            app.ProgressTimeGP = progress;
        }else{
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }
        // Narrows the saved server list to the user's selected server when one is stored and
        // found.
        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString2("select_addr_trade_gp"));
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginPopupLayout.setOnClickListener(this);
        branchLayout.setOnClickListener(this);
        yybArrow.setOnClickListener(this);
        accountPicker.setOnClickListener(this);
        accountPicker.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authTypeButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * Runs only when the ini's login qsdm is 0; any other value, including a missing key read as
     * -1, returns at once. A saved non-zero brokers_code restores that broker through applyBroker,
     * which also rebuilds the address list; otherwise the name view asks for a choice. The broker
     * row is clickable only when no broker is set or app.isTradeLogin is false.
     */
    public void initBrokers() {
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            applyBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * Marks the stock login active, starts the heartbeat on a new thread, saves the account and
     * then routes by fromWhere: 2, 9 and 10 set a result, 5, 14, 18 and 20 open the next screen,
     * and other values just close. Login time and branch are saved and the activity finishes
     * afterwards.
     */
    protected void startTradeSession() {
        app.isGpLogin = true;
        DebugLog.logInfo(TAG, "fromWhere:" + fromWhere);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(mobileApp!=null && mobileApp.mTradegpNet!=null){
                    mobileApp.mTradegpNet.startHeartbeat();
                }
            }
        }).start();
        app.spUtils.putEncryptedString("account_gp",accountName);
        saveGpAccount(); // 保存帐户界面跳转登录界面后，保存最后一次使用的股票帐户;
        if (fromWhere == 2) {
            setResult(Activity.RESULT_OK);
        } else if(fromWhere == 3){
            finish();
        } else if(fromWhere == 5){
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromWhere == 10) {
            setResult(988);
        } else if(fromWhere == 9){
            setResult(Activity.RESULT_OK);
        } else if (fromWhere == 14){
            Intent intent = new Intent(DongHaiLoginForGPActivity.this, TradeActivity.class);
            intent.putExtra("trade_index", 1);
            startActivity(intent);
        } else if (fromWhere == 18) { //跳转到期权策略交易界面
            if (TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME, app.gpAccountInfo.mBasicInfo.NAME)) {
                Intent intent = getIntent();
                intent.setClass(DongHaiLoginForGPActivity.this,QLPolicyTradeActivity.class);
                startActivity(intent);
            } else {
                showToastMessage("期权与股票账户不一致");
                app.mTradegpNet.cancelPending();
                return;
            }
        }else if(fromWhere == 20){ //跳转到组合构建界面
            // Without the options login, the options login screen is opened first with code 20;
            // otherwise the combination screen opens directly.
            if(!mobileApp.isTradeLogin){
                Intent intent = new Intent(DongHaiLoginForGPActivity.this, LoginForQQActivity.class);
                intent.putExtra("from_which_page",20);
                startActivity(intent);
            }else {
                Intent intent = new Intent(DongHaiLoginForGPActivity.this, ZhdcStructureZuHeActivity.class);
                startActivity(intent);
            }
        }
        saveLoginTime(); //更新登录时间
        saveBusinessCode();
        finish();
    }

    /**
     * Shows the server's RiskInfo with a button set from MutualInfo and acts on the pressed button
     * key according to ForceRiskBJ; with no RiskInfo it goes straight to doLogin.
     */
    private void checkRiskInfo() {
        String riskInfo = mobileApp.gpAccountInfo.mBasicInfo.RiskInfo;
        if(!TextUtils.isEmpty(riskInfo)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", riskInfo);
            args.putString("dialog_button", mobileApp.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
            final String forceRiskBj = mobileApp.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    // ForceRiskBJ empty or '0': any key but '0' logs in. Control then reaches the
                    // checks below, which match only '1' and '2', so nothing more happens.
                    if(TextUtils.isEmpty(forceRiskBj)||"0".equals(forceRiskBj)){
                        if("0".equals(button.key)) {
                            return;
                        }
                        doLogin();
                    }
                    // ForceRiskBJ '1': key '0' stops, keys '1' and '2' log in, keys '3' and '4'
                    // open the URL or the questionnaire and return without logging in.
                    if("1".equals(forceRiskBj)){
                        if("0".equals(button.key)) {
                            return;
                        }else if("1".equals(button.key)||"2".equals(button.key)){
                            doLogin();
                        }else if("3".equals(button.key)||"4".equals(button.key)){
                            String url = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if(!TextUtils.isEmpty(url)){
                                // A URL starting with http opens in a browser; anything else is
                                // read as comma-separated values and the first character of the
                                // second value becomes protocolIndex, e.g. 'a,7b' gives '7'. That
                                // form needs at least two values with a non-empty second one.
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    String[] urlValues = url.split(",");
                                    protocolIndex = urlValues[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolInfo(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                    String mutualBj = mobileApp.gpAccountInfo.mBasicInfo.MutualBJ;
                    // ForceRiskBJ '2': the pressed key is reported through sendMutualInfo when
                    // MutualBJ is '1'; key '0' only reports, keys '1' and '2' report when required
                    // and then log in.
                    if("2".equals(forceRiskBj)){
                        if("0".equals(button.key)) {
                            if("1".equals(mutualBj)){
                                sendMutualInfo(button.key);
                            }
                        }else if("1".equals(button.key)||"2".equals(button.key)){
                            if("1".equals(mutualBj)){
                                sendMutualInfo(button.key);
                                doLogin();
                            }else {
                                doLogin();
                            }
                        }else if("3".equals(button.key)||"4".equals(button.key)){
                            String url = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if(!TextUtils.isEmpty(url)){
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    String[] urlValues = url.split(",");
                                    protocolIndex = urlValues[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolInfo(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        }else {
            doLogin();
        }
    }
    /**
     * Reports the pressed button key through querySdxG, authenticated with the account and
     * password stored after login.
     */
    private void sendMutualInfo(String type) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = type;
        mobileApp.mTradegpNet.querySdxG(sdxInfo);
    }

    // 发送问卷协议请求
    private void sendProtocolInfo(String protocolIdx) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIdx;
        mobileApp.mTradegpNet.querySdxE(sdxInfo);
    }

    /**
     * Sent by the arg1 36 handler once the questions are stored, with the same account fields as
     * the other questionnaire requests.
     */
    private void sendQuestionRequest(String protocolIdx) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIdx;
        mobileApp.mTradegpNet.querySdxD(sdxInfo);
    }

    /**
     * Sent by the arg1 37 handler after the answers are attached to their questions.
     */
    private void sendAnswerRequest(String protocolIdx) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIdx;
        mobileApp.mTradegpNet.querySdxB(sdxInfo);
    }

    /**
     * Replaces any visible error dialog with a new one whose OK button opens the server picker;
     * skipped while the picker is open. Exceptions raised while showing are only logged.
     */
    private void showErrorDialog(final String msg) {
        if (addressDialogShowing) return; // 地址选择对话框正在显示，忽略错误提示
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(this, "提示", msg, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressDialog();
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Stores the spinner index only when branch selection is enabled; getBusinessCode reads it
     * back to preselect the spinner.
     */
    private void saveBusinessCode() {
        if (branchEnabled == 1){
            app.spUtils.putInt("Busines_Code", selectedBranchIndex);
        }
    }

    //营业部spinner的代码
    private int getBusinessCode() {
        // Returns the index stored by saveBusinessCode, used to preselect the branch spinner.
        return TextUtils.isEmpty( app.spUtils.getInt("Busines_Code")+"")?0: app.spUtils.getInt("Busines_Code");
    }

    /**
     * loginType '1' requires a command-password change first: the dialog sends the change and the
     * arg1 25 reply starts the session. Any other value starts the session now.
     */
    private void doLogin() {
        if(TextUtils.equals("1",app.gpAccountInfo.mBasicInfo.loginType)){ //认证口令登录
            showCommandPwdDialog();
        }else{
            app.isGpLogin = true;
            startTradeSession();
        }
    }

    /**
     * Slots are the keys GP_Account0 to GP_Account{COUNTGP}. The first slot with the same accName
     * is removed, addGpAccount stores the account in a slot one higher than the old count, and the
     * count is saved. Example: COUNTGP 2 and the account in slot 1; slot 1 is removed, COUNTGP
     * becomes 3 and the account is written as GP_Account3, so the latest login has the highest
     * slot.
     */
    private void saveGpAccount() {
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, accountDb, "GP_Account" + i) != null
                    && TextUtils.equals(AccountStore.loadAccount(gson, accountDb, "GP_Account" + i).accName, accountName)) {
                AccountStore.removeAccount(accountDb, "GP_Account" + i);
                break;
            }
        }
        addGpAccount();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }
    // 刷新验证码
    private void refreshAuthCode() {
        authCodeText = captchaGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptchaImage(authCodeText));
        authCodeEdit.setText("");
    }

    //登录配置信息
    private void loadLoginConfig() {

        if(tradeCfg==null)
        {
            tradeCfg = app.getTradeCfg();
        }

        String accountTypesStr = tradeCfg.getValue("login", "账号类型", "");
        String authCodeTypes = tradeCfg.getValue("login", "安全方式", "");

        app.fileVersion = tradeCfg.getValue("base", "ver", "");


        String[] accountTypeItem = accountTypesStr.split("\\|");
        int accountItemStringLen = accountTypeItem.length;

        // 处理帐户类型
        if (accountItemStringLen > 0) {
            accountTypes.clear();
            for (int i = 0; i < accountTypeItem.length; ++i) {
                AccountOption nAccOption = new AccountOption();
                nAccOption.label = StringUtils.extractToken(accountTypeItem[i], 1, ',');
                nAccOption.type = StringUtils.parseIntAtIndex(accountTypeItem[i], 2, ',');
                StringUtils.parseIntAtIndex(accountTypeItem[i], 3, ',');
                accountTypes.put(i, nAccOption);
            }
        }

        //init last accountType
        int accountType = app.spUtils.getIntWithDefault("account_type_gp",-1);
        if (accountType == -1) {
            accountType = accountTypes.get(0).type;
        }
        if(accountType== 7){ //客户号
            accountTypeView.setText("账户类型(客户号)");
        }else{
            accountTypeView.setText("账户类型(资金账号)");
        }

        this.accountType = accountType;


        //处理认证方式
        String[] authCodeItem = authCodeTypes.split("\\|");
        authTypes.clear();
        if (accountItemStringLen > 0) {
            for (int i = 0; i < authCodeItem.length; ++i) {
                AccountOption nPassOption = new AccountOption();
                nPassOption.label = StringUtils.extractToken(authCodeItem[i], 1, ',');
                nPassOption.type = StringUtils.parseIntAtIndex(authCodeItem[i], 3, ',');
                StringUtils.parseIntAtIndex(authCodeItem[i], 2, ',');
                authTypes.put(i, nPassOption);
            }
        }

        //init last safeType
        updateAuthCodeView();
        initBranchSpinner();
    }

    /**
     * Sets safeType and the auth-code views from the saved auth_code_gp, or from the first option
     * when none is saved. With several options the button shows the matching label; with a single
     * option its type is used even if another was saved, and the button is hidden when that type
     * is 0. Type 0 shows the captcha image with plain numeric input, other types hide it and use a
     * numeric password field. With no options nothing changes.
     */
    private void updateAuthCodeView() {
        if (authTypes.size() > 0) {
            int authCodeType = app.spUtils.getIntWithDefault("auth_code_gp",-1);
            if (authCodeType == -1) {
                authCodeType = authTypes.get(0).type;
            }
            if (authTypes.size() != 1) {
                for (int i = 0; i < authTypes.size(); ++i) {
                    if (authTypes.get(i).type == authCodeType) {
                        authTypeButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (authCodeType == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            } else {
                authCodeType = authTypes.get(0).type;
                if (authTypes.get(0).type == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authTypeButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    authTypeButton.setText(authTypes.get(0).label);
                }
            }
            safeType = authCodeType;
        }
    }

    // 检查验证码
    private boolean checkAuthCode() {
        if (safeType != 0) return true;
        String code = authCodeEdit.getText().toString().trim();
        if (authCodeMode != 1) return true;
        if (code.length() < 1) {
            showToast("请输入验证码!");
            return false;
        } else if (!authCodeText.equals(code)) {
            showToast("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    // 保存上次登录时间
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date();
        String curTime = sdf.format(curDate);
        DebugLog.logError("当前时间：" + curTime);
        app.spUtils.putEncryptedString("login_time_gp", "" + curTime);
    }

    /**
     * Enabled only when the config value is exactly 'yes'; a missing key defaults to 'no'.
     * DepAccount gives the count N, and entries dep1 to depN fill slots 0 to N-1 as 'name,brId'
     * from fields 1 and 3, e.g. an entry 'A,x,12' becomes 'A,12'. Empty entries leave null slots,
     * and the spinner then preselects the saved index.
     */
    private void initBranchSpinner(){
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String haveYybSet = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        branchEnabled = TextUtils.equals(haveYybSet, "yes") ? 1 : -1;

        if (branchEnabled == 1){
            branchLayout.setVisibility(View.VISIBLE);

            tradeZtIni = app.getTradZtMIniFile();
            int nDepCount = tradeZtIni.getInt("trade_zhongtai", "DepAccount", 0);
            depList = new String[nDepCount];
            for (int i = 0; i < nDepCount; i++) {
                int nDepIndex = i + 1;
                String depStr = tradeZtIni.getValue("trade_zhongtai", "dep" + nDepIndex, "");
                if (depStr.length() > 0) {
                    String depName = StringUtils.extractToken(depStr, 1, ',');
                    int nBrId = StringUtils.parseIntAtIndex(depStr, 3, ',');
                    depList[i] = depName + "," + nBrId;
                }
            }
            branchAdapter = new BranchAdapter();
            branchSpinner.setAdapter(branchAdapter);
            branchSpinner.setSelection(getBusinessCode());
        }else {
            branchLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Adapter over the static depList; getItem returns the position itself rather than the entry.
     */
    private class BranchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return depList == null ? 0 : depList.length;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(appContext).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.textView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String[] select = (depList[i] == null ? "" : depList[i]).split(",");
            if (i == branchSpinner.getSelectedItemPosition() && depList[i] != null) {
                selectedBranchInfo = depList[i];
                selectedBranchIndex=i;
                app.yybCode = select[1];
            }
            holder.textView.setText("" + select[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }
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
                    connectTrade(addressList);
                }else{
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(addressList);
                }
                break;
            }
        }
    }
    @Override
    public void onClick(View view) {
        int i = view.getId();
        // Checks run in order: network, non-empty account, non-empty password, captcha, and the
        // first failure shows a message and stops. The account used is
        // StringUtils.fallbackIfMasked of the typed text and accountZjzh.
        if (i == R.id.btn_login_trade) {
            String account = accountEdit.getText().toString().trim();
            password = pwdEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(account)) {
                showToastMessage("输入账户不能为空！");
                return;
            }
            accountName = StringUtils.fallbackIfMasked(account, accountZjzh);
            if (TextUtils.isEmpty(password)) {
                showToastMessage("输入密码不能为空！");
                return;
            }
            if (!checkAuthCode()) return;

            // Without READ_PHONE_STATE a request goes out and connectTrade runs from
            // onRequestPermissionsResult; with it, the identifiers are read and the connection
            // starts now.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                //没有权限,去请求权限
                DebugLog.logInfo(TAG,"READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(TAG,"READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(activity);
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                connectTrade(addressList);
            }
        } else if (i == R.id.layout_logingp_on) {    // 登录进度
            // Picking a value in the progress popup stores it encrypted and updates the label and
            // app.ProgressTimeGP.
            loginPopup = new LoginProgressPopup(this, 1);
            // 设置动画
            loginPopup.setAnimationStyle(R.style.PopupAnimation);
            if (loginPopup.isShowing()) {
                loginPopup.dismiss();
            } else {
                loginPopup.showAtLocation(loginPopupLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                loginPopup.isShowing();
                loginPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(final String str) {
                        minuteView.setText(str + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeGP_progress", str);
                        app.ProgressTimeGP = str;
                    }
                });
            }

        } else if (i == R.id.tv_back) {
            setCancelResult();
            finish();

        } else if (i == R.id.iv_yyb2) {
            branchSpinner.performClick();
        } else if (i == R.id.iv_user) {
            // Account picker, request 1; it returns the chosen account with result 577.
            Intent intent = new Intent(DongHaiLoginForGPActivity.this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 1);

        } else if (i == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (i == R.id.iv_accType) {
            // Pickers open only when there is more than one option to choose from.
            if (accountTypes.size() > 1) {
                showAccountTypeDialog(accountTypes);
            }
        } else if (i == R.id.bt_check) {
            if (authTypes.size() > 1) {
                showAuthTypeDialog(authTypes);
            }
        } else if (i == R.id.tv_clear) {
            accountEdit.setText("");

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent){
        super.onActivityResult(requestCode, resultCode, returnIntent);
        switch (resultCode){
            case Activity.RESULT_CANCELED:
                finish();
                break;
            case 577:
                accountZjzh = returnIntent.getStringExtra("account_gp_zjzh");
                accountEdit.setText(StringUtils.maskMiddle(returnIntent.getStringExtra("account_gp_zjzh")));
                accountEdit.setSelection(accountEdit.getText().toString().trim().length());
                break;

        }
    }

    // 保存帐户
    private void addGpAccount() {
        app.COUNTGP++;
        Account account = new Account();
        account.accName = accountName;
        account.accPwd = password;
        for (AccountInfo.StockHolderInfo stockHolderInfo : app.gpAccountInfo.gdzhList) {
            String gdzh = stockHolderInfo.gdzh;
            Shares share = new Shares();
            share.shaName = gdzh;
            account.lst.add(share);
        }
        AccountStore.saveAccount(account, gson, accountDb, "GP_Account" + app.COUNTGP);
    }

    /**
     * Reports the cancel to the caller: an activity result for fromWhere 2, a LoginEvent on the
     * EventBus for any other caller.
     */
    private void setCancelResult(){
        if(fromWhere == 2){
            setResult(Activity.RESULT_CANCELED);
        }else{
            EventBus.getDefault().post(new LoginEvent(Activity.RESULT_CANCELED));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) {
            return;
        }
        applyBroker(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }

    /**
     * Shows the broker name and the mipmap appicon_<qsdm>, falling back to login_icon when no such
     * resource exists. It then rebuilds the server list from the saved addr_list string and the
     * bundled brokers.cfg, keeping entries that contain the broker name and not 期权, stores them as
     * addr_trade_gp and reloads the trade config and login options.
     */
    private void applyBroker(BrokersInfo brokersInfo) {
        brokerNameView.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;
        String idName = "appicon_" + brokersInfo.qsdm;
        int imgId = getResources().getIdentifier(idName, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        brokerIconView.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        Set<String> serverAddrs = new HashSet<>();
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            String qsName = brokersInfo.qsName;
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // Probes addr1 to addrN, where N is the number of '|' in the string, and stops at the
            // first missing field; e.g. a string with 3 '|' probes addr1, addr2 and addr3.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String matchedStr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(matchedStr)) break;
                if (matchedStr.contains(qsName) && !matchedStr.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + matchedStr);
                    serverAddrs.add(matchedStr);
                }
            }
        }

        // The bundled list is merged into the same set, so an address found in both sources
        // appears once; the HashSet gives no fixed order.
        IniFile iniFile = new IniFile();
        String cfgStr = iniFile.readAsset(appContext, "brokers.cfg");
        iniFile.parse(cfgStr);
        String addrList = iniFile.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        String qsName = brokersInfo.qsName;
        for (int i = 1; i <= count; i++) {
            String matchedStr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(matchedStr)) break;
            if (matchedStr.contains(qsName) && !matchedStr.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:" + matchedStr);
                serverAddrs.add(matchedStr);
            }
        }
        List<String> filteredList = new ArrayList<>();
        filteredList.addAll(serverAddrs);
        for (String addr : filteredList) {
            DebugLog.logInfo(TAG, "Final addr--->" + addr);
        }

        app.spUtils.putStringList(filteredList, "addr_trade_gp");
        addressList = filterAddresses(filteredList, app.spUtils.getString2("select_addr_trade_gp"));
        DebugLog.logInfo(TAG, "读取配置文件:trade_server" + brokersInfo.qsdm + ".ini");
        // After the reset, app.getTradeCfg() returns the new broker's trade config, which
        // loadLoginConfig then reads.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadLoginConfig();
    }

    /**
     * With a non-empty selectedAddr, returns a one-element list holding the first address that
     * contains it; when nothing matches or nothing is selected, returns the input list itself.
     * E.g. ['a|1','b|2'] with 'b' gives ['b|2'], with 'c' both entries.
     */
    private List<String> filterAddresses(List<String> addresses, String selectedAddr) {
        List<String> filteredAddresses = new ArrayList<>();
        if (!TextUtils.isEmpty(selectedAddr)) {
            for (String addr : addresses) {
                if (addr.contains(selectedAddr)) {
                    filteredAddresses.add(addr);
                    break;
                }
            }
        }
        if (filteredAddresses.size() == 0) return addresses;
        return filteredAddresses;
    }

    /**
     * Clears the picker flag, shows the loading view and builds the trade connection from addrs;
     * when app.mTradegpNet is still null the login stops with a toast. Without a running worker
     * connectWithVersion is used, otherwise connectTrade with a fixed version tag; the what 100,
     * arg1 0 branch of onMessage then sends the login.
     */
    private void connectTrade(List<String> addrs) {
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(addrs);
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接："+app.mTradegpNet.checkWorker());
        if (!app.mTradegpNet.checkWorker()) {
            app.mTradegpNet.connectWithVersion();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    // 统计子串出现次数
    private int countOccurrences(String str, String subStr) {
        int lastIndex = -2;
        int count = 0;
        while (lastIndex != -1) {
            if (lastIndex == -2) lastIndex = -1;
            lastIndex = str.indexOf(subStr, lastIndex + 1);
            if (lastIndex != -1) count++;
        }
        return count;
    }

    // 显示可登录地址选择对话框
    private void showAddressDialog() {
        final List<String> addrs = app.spUtils.getStringList("addr_trade_gp");
        String connAddr = app.mConnectAddress.gpAddress;
        if (addrs == null || addrs.size() < 1) return;
        List<String> addrLabels = new ArrayList<>();
        int defIndex = 0;
        int index = 0;
        for (String addr : addrs) {
            String label = StringUtils.extractToken(addr, 2, '|');
            if (TextUtils.equals(addr, connAddr)) {
                defIndex = index;
                label += " (当前连接服务器)";
            }
            addrLabels.add(label);
            index++;
        }
        addressDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(addrLabels, defIndex, new SingleChoiceDialog.OnChoiceListener() {

            @Override
            public void onChoiceSelected(String selectedItem, int selectIndex) {
                final List<String> list = new ArrayList<>();
                list.add(addrs.get(selectIndex));
                DebugLog.logInfo("address==选择==>" + list.get(0));
                connectTrade(list);
                addressDialogShowing = false;
            }
        });
        dialog.setOnDismissListener(d -> addressDialogShowing = false);
        dialog.show();
    }


    //弹出修改口令的界面
    private void showCommandPwdDialog() {
        final View linearLayout = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog codeDialog = new MultiFunctionDialog(this);
        codeDialog.setDialogTitle("修改口令");
        codeDialog.showCustomView(linearLayout, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectItem, int position) {
                modfiyPwd(linearLayout);
            }
        });
        codeDialog.show();
    }
    /**
    * 修改口令
    * */
    public void modfiyPwd(View contentView) {
        EditText oldPwdEdit = contentView.findViewById(R.id.et_pwd);
        EditText newPwdEdit = contentView.findViewById(R.id.et_newPwd);
        EditText confirmPwdEdit = contentView.findViewById(R.id.et_confirmPwd);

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
        sendModifyPwd(oldPwd,newPwd, 4);
    }

    /**
     * Authenticates with the ZJZH and PassWord stored at login success and sends the old and new
     * values with the given type through changePassword.
     */
    private void sendModifyPwd(String oldPwd,String pwd, int pwdType) {
        app.mTradegpNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = oldPwd;
        modfiyPwdBean.newPwd = pwd;
        modfiyPwdBean.pwdType = pwdType;

        app.mTradegpNet.changePassword(modfiyPwdBean);
    }

    /*******************************选择认证方式对话框************************************/

    private void showAuthTypeDialog(final SparseArray<AccountOption> options) {
        String[] items = new String[options.size()];
        int position = 0;
        for (int i = 0; i < options.size(); ++i) {
            if (options.get(i).type == safeType)
                position = i;
            items[i] = options.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(items, position, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectItem, int position) {
                app.spUtils.putInt("auth_code_gp", options.get(position).type);
                safeType = options.get(position).type;
                if (options.get(position).type == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                authTypeButton.setText(selectItem);
            }
        });
        dialog.show();
    }

    /*******************************选择账户类型对话框************************************/


    private void showAccountTypeDialog(final SparseArray<AccountOption> options) {
        String[] items = new String[options.size()];
        int position = 0;
        for (int i = 0; i < options.size(); ++i) {
            if (options.get(i).type == accountType)
                position = i;
            items[i] = options.get(i).label;
        }

            MultiFunctionDialog dialog = new MultiFunctionDialog(this);
            dialog.showListWithSelection(items, position, new MultiFunctionDialog.ItemSelectListener() {
                @Override
                public void onItemSelected(String selectItem, int position) {
                    app.spUtils.putInt("account_type_gp", options.get(position).type);
                    accountType = options.get(position).type;
                    if(options.get(position).type == 7){ //客户号
                        accountTypeView.setText("账户类型(客户号)");
                    }else{
                        accountTypeView.setText("账户类型(资金账号)");
                    }
                }
            });
            dialog.show();

    }

    /*******************************账户登录************************************/
    public void loginTrade(final String accountString, final String accountPwd, final int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendTradeLogin(accountString, accountPwd, accountType, DeviceInfoUtil.getIpAddress());
            }
        });
    }


    /**
     * Fills the login request from the arguments, the saved phone, the device identifiers gathered
     * at the login tap, app.yybCode from the branch spinner, app.fileVersion and the device model
     * and release. Only safeType 4 sends the auth-code field as safePwd; other types send an empty
     * value. The request is also saved as JSON under gplogin_info through putEncryptedString.
     */
    private void sendTradeLogin(String accountString, String accountPwd, int accountType, String lip) {
        app.mTradegpNet.setHandler(handler);
        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = accountType;
        tradeLoginBean.att = 0;
        tradeLoginBean.market = 0;
        tradeLoginBean.account = accountString;
        tradeLoginBean.tradePwd = accountPwd;
        //获取全局的手机号码
        tradeLoginBean.phone = app.spUtils.getString2("phone");
        tradeLoginBean.ip = lip;
        tradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(this);
        tradeLoginBean.imei = app.IMEI;
        tradeLoginBean.imsi = app.IMSI;
        tradeLoginBean.iccid = app.ICCID;
        tradeLoginBean.lineNumber = app.LINENUMBER;
        tradeLoginBean.version = "V5.4.0.63(20210309)";
        tradeLoginBean.code_yyb = app.yybCode;
        tradeLoginBean.phoneOs = Build.MODEL +","+ Build.VERSION.RELEASE;

        if (safeType == 4) {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = "";
        }
        tradeLoginBean.fileVersion = app.fileVersion;
        app.mTradegpNet.login(tradeLoginBean);
        app.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(tradeLoginBean));
    }
}
