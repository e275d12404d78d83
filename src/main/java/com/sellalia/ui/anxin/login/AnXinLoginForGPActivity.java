/*
 * Runs the GP trading login: it gathers account, password and an auth value, connects through
 * app.mTradegpNet and sends a TradeLoginBean. Replies reach onMessage keyed by msg.what and arg1,
 * and each reply starts the next step. An arg1 0 reply triggers loginAsync. An arg1 1 reply stores
 * credentials on app.gpAccountInfo and calls startGpLogin, whose 153/108 reply opens the
 * pending-items screen or continues to checkChangePwdBeforeLogin and startTradeSession. Replies
 * 36, 37 and 39 build riskChecks and open RiskCheckActivity. Choosing a broker runs applyBroker,
 * which rewrites the saved server list and reloads the trade config behind the account-type,
 * auth-type and branch choices.
 */
package com.sellalia.ui.anxin.login;

import android.Manifest;
import android.annotation.SuppressLint;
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
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.policy.activity.QLPolicyTradeActivity;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AnXinLoginForGPActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = AnXinLoginForGPActivity.class.getSimpleName();
    private QlMobileApp mobileApp;
    private TextView tvTitle;
    private TextView tvBack;
    private TextView tvQSMC;
    private EditText etUser;
    private EditText etPwd;
    private TextView accountTypeView;
    private Button btnLogin;
    /**
     * Rebuilt on each click of layout_logingp_on; its listener writes the chosen minutes to
     * tvTime, to encrypted prefs and to app.ProgressTimeGP.
     */
    LoginProgressPopup timePopup;
    private LinearLayout layoutLogin;
    private TextView tvTime;
    private RelativeLayout ql_rl_selcet_yyb;
    private Spinner spinner_yyb;

    /**
     * Static, so the branch list built by setupBranchSpinner is shared across instances; non-null
     * entries are "name,code" strings, and entries whose config value was empty stay null.
     */
    private static String[] depList = null;
    private DepartmentAdapter depAdapter = null;
    protected IniFile iniConfig;
    /**
     * Set to 1 by setupBranchSpinner when the trade config asks for a branch, else -1;
     * saveBusinessCode writes the selected branch index only when it is 1.
     */
    private int isYybUse = -1;
    private ImageView ivYYB2;
    private ImageView ivUser;
    private EditText et_authCode;
    private ImageView iv_authCode;
    private RelativeLayout rl_login_authcode;
    private TextView tv_clear;

    /**
     * Read from the "from_which_page" extra, -1 when absent; startTradeSession and setCancelResult
     * branch on it to decide where the user goes and which result is reported.
     */
    private int fromWhere = -1;
    /**
     * The unmasked account behind the masked text shown in etUser; the login click and result 577
     * rely on it to recover the real account.
     */
    private String lastAccountGp;
    /**
     * Both this and selectTestDepart are written as a side effect of DepartmentAdapter.getView for
     * the row at the spinner's selected position; selectTestDepart is what saveBusinessCode
     * persists as "Busines_Code".
     */
    private String selectSDepart = "";
    private String account;
    private String pwd;
    private int selectTestDepart = -1;
    /**
     * From the ini key LoginAuthCode/authcode, with a default of 0; a value of 1 shows the captcha
     * row and makes checkAuthCode require a matching code.
     */
    private int authCodeFlag = -1;
    private Button bt_check;
    /**
     * Id of the chosen auth method, taken from mlst_authCode. A value of 0 means the local
     * captcha, 4 makes loginTrade send the auth field as safePwd, and case 102 switches it to 1
     * for a retry.
     */
    private int safeType;
    /**
     * Account-type id sent as TradeLoginBean.type; id 7 gets the customer-number label, and other
     * ids get the funds-account label.
     */
    private int accountType;
    /**
     * Text of the current captcha image, regenerated by refreshAuthCode and compared by
     * checkAuthCode.
     */
    private String authCodeAB;
    public PreferenceHelper localStore;
    public Gson gson = new Gson();
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private IniFile tradeCfg = null;
    /**
     * Both option maps are keyed by position 0..n-1 as loadTradeConfig fills them, so get(i) in a
     * loop over size() works like a list lookup.
     */
    private SparseArray<AccoutTypeSoption> mlst_accountType = new SparseArray<AccoutTypeSoption>();
    private SparseArray<AccoutTypeSoption> mlst_authCode = new SparseArray<AccoutTypeSoption>();
    private String protical_index;
    /**
     * Filled by the arg1 36 reply, given answer items by the arg1 37 reply, then passed whole to
     * RiskCheckActivity on the arg1 39 reply.
     */
    private List<RiskCheckData> riskChecks = new ArrayList<RiskCheckData>();
    /**
     * The error dialog currently shown, if any; case 102 skips its toast while this dialog is
     * showing, and showErrorDialog replaces it.
     */
    private DialogUtils dialog;
    private ImageView ivBrokerIcon;
    /**
     * Holds the auth field captured before login, or the new password from modfiyPwd so that the
     * arg1 25 reply can store it on the account info.
     */
    private String commandPwd;
    /**
     * Addresses handed to connectTrade, narrowed by getAddrList to the saved selected server when
     * one matches.
     */
    private List<String> serverAddrList;

    /**
     * Uses the views looked up in initParams, so those must be assigned before this runs, or each
     * call throws NullPointerException.
     */
    @Override
    protected void initOther() {
        tvBack.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        layoutLogin.setOnClickListener(this);
        ql_rl_selcet_yyb.setOnClickListener(this);
        ivYYB2.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        iv_authCode.setOnClickListener(this);
        //账号类型选择触发事件
        findViewById(R.id.iv_accType).setOnClickListener(this);
        bt_check.setOnClickListener(this);
        tv_clear.setOnClickListener(this);
    }

    /**
     * Looks up the views, which exist only after initData has set the layout. It also reads the
     * entry page and captcha flag, restores the saved account-slot count into app.COUNTGP and
     * hooks the clear-button watcher to etUser.
     */
    @Override
    protected void initParams() {
        Intent intent = getIntent();
        fromWhere = intent.getIntExtra("from_which_page", -1);
        authCodeFlag = iniFile.getInt("LoginAuthCode","authcode",0);
        tvTitle = findViewById(R.id.tv_title);
        tvBack = findViewById(R.id.tv_back);
        tvQSMC = findViewById(R.id.tv_qs);
        ivBrokerIcon =  findViewById(R.id.iv_qsicon);
        etUser = findViewById(R.id.et_user);
        etPwd = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        btnLogin = findViewById(R.id.btn_login_trade);
        layoutLogin = findViewById(R.id.layout_logingp_on);
        tvTime = findViewById(R.id.tv_logingp_minute);
        spinner_yyb = findViewById(R.id.spinner_yyb);
        TextView mTv_yyb = findViewById(R.id.tv_yyb);
        ql_rl_selcet_yyb = findViewById(R.id.rl_yyb_code);
        ivYYB2 = findViewById(R.id.iv_yyb2);
        ivUser = findViewById(R.id.iv_user);
        et_authCode = findViewById(R.id.et_authCode);
        iv_authCode = findViewById(R.id.iv_authCode);
        rl_login_authcode = findViewById(R.id.rl_login_authcode);
        tv_clear = findViewById(R.id.tv_clear);
        localStore = PreferenceHelper.getInstance(this);
        // app.COUNTGP is the index of the last written GP_Account slot; saveAccountSlot scans
        // slots 0..COUNTGP, and saveGpAccount increments it.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        bt_check = findViewById(R.id.bt_check);
        etUser.addTextChangedListener(textWatcher);
    }

    /**
     * When the ini SmsSwitch is on and no phone is stored, opens AuthCodeActivity with request 1
     * first; a RESULT_CANCELED from it reaches onActivityResult, which finishes this screen.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        // The layout is set here, so the findViewById calls in initParams return views only if
        // this has already run.
        setContentView(R.layout.ql_activity_login_gp);
        mobileApp = QlMobileApp.getInstance();
    }

    /**
     * pendingFlag, read from "go_sy", decides whether back returns to QLMainActivity instead of
     * finishing with a cancel result.
     */
    @Override
    protected void initView() {
        Intent intent = getIntent();
        if (intent != null) {
            intent.getBooleanExtra("dbsx_flag", true);
            pendingFlag = intent.getBooleanExtra("go_sy", false);
        }
    }

    /**
     * Answers the READ_PHONE_STATE request 122 made by the login click. Both outcomes continue to
     * connectTrade: a grant reads the real device identifiers, and a refusal uses fixed
     * placeholder values with an empty ICCID and line number. A refusal therefore does not stop
     * the login.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122://phone_state
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI =  DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTrade(serverAddrList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(serverAddrList);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Final step after the server has accepted the login: it persists the account, starts the
     * heartbeat, then routes by fromWhere. Values 2 and 9 report RESULT_OK, 10 reports 988, 5
     * opens LockUnlockActivity, 14 opens TradeActivity on tab 1 and 18 opens
     * QLPolicyTradeActivity. It then saves the login time and branch and finishes; other fromWhere
     * values just reach those closing steps.
     */
    private void startTradeSession() {
        app.isGpLogin = true;
        DebugLog.logInfo(TAG, "fromWhere:" + fromWhere);
        app.spUtils.putEncryptedString("account_gp", account);
        // The slot is saved before the heartbeat thread starts, so the account list is updated
        // even when the fromWhere 18 check later returns early.
        saveAccountSlot();
        //启动交易
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();// 激活进入 交易核心
            }
        }).start();
        if (fromWhere == 2) {
            setResult(RESULT_OK);
        } else if (fromWhere == 3) {
            finish();
        } else if (fromWhere == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromWhere == 10) {
            setResult(988);
        } else if (fromWhere == 9) {
            setResult(RESULT_OK);
        } else if (fromWhere == 14) {
            Intent intent02 = new Intent(this, TradeActivity.class);
            intent02.putExtra("trade_index", 1);
            startActivity(intent02);
        } else if (fromWhere == 18) {
            // For entry 18 the names in app.qqAccountInfo and app.gpAccountInfo must match. On a
            // mismatch it shows a toast, clears isGpLogin, calls cancelPending and returns without
            // saving the login time or finishing.
            if (!TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME, app.gpAccountInfo.mBasicInfo.NAME)) {
                showToastMessage("\u671f\u6743\u4e0e\u80a1\u7968\u8d26\u6237\u4e0d\u4e00\u81f4");
                app.isGpLogin = false;
                app.mTradegpNet.cancelPending();
                return;
            }
            // Reuses the incoming intent so that its extras travel on to QLPolicyTradeActivity.
            Intent intentPolicy = getIntent();
            intentPolicy.setClass(this, QLPolicyTradeActivity.class);
            startActivity(intentPolicy);
        }
        saveLoginTime();
        saveBusinessCode();
        finish();
    }

    /**
     * 验证验证码（仅本地验证）
     */
    private boolean checkAuthCode() {
        // Only the local captcha (safeType 0) is checked here; other auth methods pass through to
        // the server, and the check is also skipped when authCodeFlag is not 1. A wrong code
        // regenerates the captcha, so the user must enter the new one.
        if (safeType != 0) return true;
        String authCode = et_authCode.getText().toString().trim();
        if (authCodeFlag == 1) {
            if (authCode.length() < 1) {
                showToast("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801!");
                return false;
            }
            if (!authCodeAB.equals(authCode)) {
                showToast("\u9a8c\u8bc1\u7801\u4e0d\u6b63\u786e!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new 4-character code into iv_authCode's background. In debug builds with safeType 0,
     * the field is pre-filled with that code; in other debug cases the field is left as it is, and
     * outside debug it is cleared.
     */
    private void refreshAuthCode() {
        authCodeAB = captchaGenerator.generateCode(4);
        iv_authCode.setBackgroundDrawable(captchaGenerator.createCaptchaImage(authCodeAB));
        captchaGenerator.createCaptchaImage(authCodeAB).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                et_authCode.setText(authCodeAB);
            }
        } else {
            et_authCode.setText("");
        }
    }

    /**
     * Returns the saved branch index, which setupBranchSpinner uses as the spinner's initial
     * selection.
     */
    private int readBusinessCode() {
        if (TextUtils.isEmpty("" + app.spUtils.getInt("Busines_Code"))) {
            return 0;
        }
        return app.spUtils.getInt("Busines_Code");
    }

    /**
     * A loginType of "1" on the server's basic info forces the command-password change dialog, and
     * the session then starts from the arg1 25 reply; any other value starts the session at once.
     */
    private void checkChangePwdBeforeLogin() {
        //股票登录前判断是否修改密码
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            app.isGpLogin = true;
            startTradeSession();
        }
    }

    /**
     * Restores the broker and trade config, prefills the account field and captcha row, shows the
     * saved progress time and picks the server list; the login click reads the state prepared
     * here.
     */
    @Override
    protected void initListener() {
        initBrokers();
        loadTradeConfig();
        tvTitle.setText(R.string.ql_gp_trade_login);
        // Account prefill order: the "account_gp_zjzh" extra first, else empty for fromWhere 3,
        // else the saved "account_gp".
        String gpAccountZjzh = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(gpAccountZjzh)) {
            if (fromWhere == 3) {
                gpAccountZjzh = "";
            } else {
                gpAccountZjzh = app.spUtils.getString2("account_gp");
            }
        }
        lastAccountGp = gpAccountZjzh;
        // Only the masked form is displayed; lastAccountGp keeps the real account so that the
        // login click can send it.
        etUser.setText(StringUtils.maskMiddle(gpAccountZjzh));
        etUser.setSelection(etUser.getText().toString().trim().length());
        if (authCodeFlag == 1) {
            rl_login_authcode.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            rl_login_authcode.setVisibility(View.GONE);
        }
        // A saved minute value overrides app.ProgressTimeGP; when none is saved, the current app
        // value is shown.
        String timeGp = app.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(timeGp)) {
            tvTime.setText(timeGp + "\u5206\u949f");
            app.ProgressTimeGP = timeGp;
        } else {
            tvTime.setText(app.ProgressTimeGP + "\u5206\u949f");
        }
        // With a saved selected server, the list shrinks to the first address containing it; see
        // getAddrList.
        List<String> serverAddr_list = app.spUtils.getStringList("addr_trade_gp");
        String select_serverAddr = app.spUtils.getString2("select_addr_trade_gp");
        serverAddrList = getAddrList(serverAddr_list, select_serverAddr);
    }

    /**
     * 读取已保存的券商并设置券商选择入口
     */
    public void initBrokers() {
        // Broker choice applies only when ini login/qsdm is 0; any other value leaves the broker
        // as it is and skips the rest of this method.
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        // A brokers_code of 0 means no broker has been saved yet, so a prompt text is shown
        // instead of a name.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            applyBroker(app.mBrokersInfo);
        } else {
            tvQSMC.setText("\u8bf7\u9009\u62e9\u5238\u5546");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row opens QLSelectBrokersActivity unless a broker is set and trade is already
        // logged in.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * With pendingFlag false, reports a cancel and finishes. With it true, opens QLMainActivity
     * and posts LoginEvent(0, 0) without calling finish here.
     */
    @Override
    public void onBackPressed() {
        if (!pendingFlag) {
            setCancelResult();
            finish();
        } else {
            startActivity(new Intent(this, QLMainActivity.class));
            EventBus.getDefault().post(new LoginEvent(0, 0));
        }
    }

    /**
     * Receives trade-network replies through handler, which is set on app.mTradegpNet before each
     * request in this class. what 100 carries success replies keyed by arg1 (and by arg2 for 153),
     * 107 a login failure, 205 a connection failure and 102 an error message.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 100:
                int cmdType = msg.arg1;
                // arg1 0 leads to the login request: the password and the auth field are read at
                // this point, then loginAsync sends them with the current account and accountType.
                if (cmdType == 0) {
                    pwd = etPwd.getText().toString().trim();
                    commandPwd = et_authCode.getText().toString().trim();
                    loginAsync(account, pwd, accountType);
                } else if (cmdType == 1) {
                    dismissLoading();
                    AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
                    basicInfo.safeType = safeType;
                    basicInfo.accountType = accountType;
                    basicInfo.PassWord = pwd;
                    basicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    startGpLogin();
                } else if (cmdType == 25) {//认证口令修改成功
                    // A successful command-password change started by modfiyPwd lands here; after
                    // the toast, the new password is stored and the session starts.
                    showToastMessage("\u8ba4\u8bc1\u53e3\u4ee4\u4fee\u6539\u6210\u529f\uff0c\u8bf7\u4e0b\u6b21\u4f7f\u7528\u4fee\u6539\u540e\u7684\u65b0\u8ba4\u8bc1\u53e3\u4ee4\u767b\u5f55\u4ea4\u6613");
                    //更新commandPwd 和 基础信息
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    saveBusinessCode();
                    finish();
                } else if (cmdType == 36) {
                    DebugLog.logError(TAG, "handlerRecvMsg: \u53d6\u8bd5\u9898\u4fe1\u606f\u6210\u529f");
                    RecordSet item = (RecordSet) msg.obj;
                    riskChecks.clear();
                    for (int idx = 0, n = item.getCount(); idx < n; idx++) {
                        item.moveTo(idx);
                        int questCode = item.getInt(682);
                        String questMc = item.getText(685);
                        RiskCheckData riskCheckData = new RiskCheckData();
                        riskCheckData.questNo = questCode;
                        riskCheckData.orderNum = idx + 1;
                        riskCheckData.title = riskCheckData.orderNum + "\u3001" + questMc;
                        riskChecks.add(riskCheckData);
                    }
                    requestQuestions(protical_index);
                } else if (cmdType == 37) {
                    DebugLog.logError(TAG, "handlerRecvMsg: \u53d6\u53d6\u7b54\u6848\u4fe1\u606f\u6210\u529f");
                    RecordSet item = (RecordSet) msg.obj;
                    // Each row's text from column 687 is added to the question whose code in
                    // column 682 matches; rows with no matching question are ignored.
                    // requestAnswers then sends the next query.
                    for (int idx = 0, n = item.getCount(); idx < n; idx++) {
                        item.moveTo(idx);
                        String gpDm = item.getText(687);
                        int questCode = item.getInt(682);
                        RiskCheckData riskCheckData = RiskCheckData.getDataFromQuestNo(questCode, riskChecks);
                        if (riskCheckData != null) {
                            riskCheckData.chooseItem.add(gpDm);
                        }
                    }
                    requestAnswers(protical_index);
                } else if (cmdType == 39) {
                    DebugLog.logError(TAG, "handlerRecvMsg: \u53d6\u8bd5\u5377\u4fe1\u606f\u6210\u529f");
                    // The last reply carries the paper title. RiskCheckActivity receives it
                    // together with protical_index, from_where 2 and riskChecks; riskChecks is an
                    // ArrayList, which implements Serializable, so the cast holds.
                    RecordSet recordSet = (RecordSet) msg.obj;
                    String paperTitle = recordSet.getText(693);
                    try {
                        Intent i0 = new Intent(this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protical_index);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) riskChecks);
                        i0.putExtras(bundle);
                        startActivity(i0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (msg.arg2 == 108 && cmdType == 153) {
                    if (msg.obj instanceof RecordSet) {
                        RecordSet rs = (RecordSet) msg.obj;
                        if (rs.getCount() > 0) {
                            Intent i0 = new Intent(this, AnXinAgencyActivity.class);
                            i0.putExtra("from_where", "from_gp");
                            i0.putExtra("token_flag", "1");
                            i0.putExtra("title", getString(R.string.txt_sdx_dbsx));
                            startActivityForResult(i0, 103);
                        } else {//无代办事项, 直接登录
                            checkChangePwdBeforeLogin();
                        }
                    }
                }
                break;
            // Login refused: isGpLogin is cleared. arg1 1 shows the server-choice error dialog;
            // other cases show the server text when it is a String. A new captcha is drawn because
            // the old one has been used.
            case 107:
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToastMessage((String) msg.obj);
                    }
                } else {
                    showErrorDialog("\u8fde\u63a5\u4ea4\u6613\u670d\u52a1\u5668\u5931\u8d25!");
                }
                refreshAuthCode();
                break;
            // Connection failure: a dialog offering another server when the device has a network,
            // otherwise a network toast.
            case 205:
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(activity)) {
                    showErrorDialog("\u8fde\u63a5\u4ea4\u6613\u670d\u52a1\u5668\u5931\u8d25!");
                } else {
                    Toast.makeText(this, "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38,\u8bf7\u68c0\u67e5\u7f51\u7edc", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            // Error-text reply, ignored while isSubHandError is set. For broker 34, one specific
            // server message triggers a silent retry with safeType 1 and keeps the loading
            // indicator up. The safeType != 1 guard prevents a second retry.
            case 102:
                if (msg.obj instanceof String && !isSubHandError) {
                    String string = (String) msg.obj;
                    int qsdm = iniFile.getInt("login", "qsdm", 0);
                    if (qsdm == 34 && string.contains("\u60a8\u7684\u8d26\u6237\u5df2\u505a\u8fc7\u673a\u5668\u7ed1\u5b9a") && safeType != 1) {
                        DebugLog.logError("\u60a8\u7684\u8d26\u6237\u5df2\u505a\u8fc7\u673a\u5668\u7ed1\u5b9a");
                        safeType = 1;
                        loginAsync(account, pwd, accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection-failure text gets the server dialog and returns early, so the
                    // captcha is not refreshed in that case.
                    if (string.contains("\u8fde\u63a5\u4ea4\u6613\u670d\u52a1\u5668\u5931\u8d25")) {
                        showErrorDialog("\u8fde\u63a5\u4ea4\u6613\u670d\u52a1\u5668\u5931\u8d25!");
                        return;
                    }
                    if (dialog == null || !dialog.isShowing()) { //上一个弹窗未关闭时不再提示
                        showToast((String) msg.obj);
                    }
                }
                // An error on the 153/108 extra request still continues into the password check,
                // so a failure of that request does not block login.
                if (msg.arg2 == 108 && msg.arg1 == 153) {
                    checkChangePwdBeforeLogin();
                }
                refreshAuthCode();
                break;
            default:
                break;
        }
    }

    /**
     * Removes the first saved slot whose accName equals account, so a repeat login does not
     * duplicate it; saveGpAccount then writes a new slot and the slot count is persisted. Example:
     * with COUNTGP 2 and the account in GP_Account1, slot 1 is removed, the new data goes to
     * GP_Account3 and GPACCOUNTVELUE becomes 3. Removed slots leave gaps, which the null check
     * tolerates.
     */
    private void saveAccountSlot() {
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            Account gpAccount = AccountStore.loadAccount(gson, localStore, "GP_Account" + i);
            if (gpAccount != null) { //先删除重复的
                String gp = gpAccount.accName;
                if (TextUtils.equals(gp, account)) {
                    AccountStore.removeAccount(localStore, "GP_Account" + i);
                    break;
                }
            }
        }
        //存入 最新的 股票账户
        saveGpAccount();
        // 重新赋值 账号槽
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * The login button validates in this order: network, empty account, masked-account resolution,
     * empty password, captcha, then the phone-state permission; connectTrade starts only after all
     * of these pass.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.btn_login_trade:   //登录
                String userInput = etUser.getText().toString().trim();
                pwd = etPwd.getText().toString().trim();
                if (!DeviceInfoUtil.isNetworkAvailable(this)) { //用户主动登录网络检测
                    showToast("\u8bf7\u68c0\u67e5\u7f51\u7edc\u662f\u5426\u8fde\u63a5!");
                    return;
                }
                if (TextUtils.isEmpty(userInput)) {
                    showToastMessage("\u8f93\u5165\u8d26\u6237\u4e0d\u80fd\u4e3a\u7a7a\uff01");
                    return;
                }
                // The field shows the maskMiddle form, so both the typed text and lastAccountGp go
                // to fallbackIfMasked to choose the account that is sent.
                account = StringUtils.fallbackIfMasked(userInput, lastAccountGp);
                if (TextUtils.isEmpty(pwd)) {
                    showToastMessage("\u8f93\u5165\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\uff01");
                    return;
                }
                if (!checkAuthCode()) {
                    return;
                }
                // Without the permission, the request goes out with code 122 and the login
                // continues in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission \u5df2\u6388\u6743");
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTrade(serverAddrList);
                }
                break;
            case R.id.layout_logingp_on:
                // A new popup is built on each click; the chosen minute value is shown, saved
                // encrypted and copied to app.ProgressTimeGP.
                timePopup = new LoginProgressPopup(this, 1);
                timePopup.setAnimationStyle(R.style.PopupAnimation);
                if (timePopup.isShowing()) {
                    timePopup.dismiss();
                } else {
                    timePopup.showAtLocation(layoutLogin, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    timePopup.isShowing();
                    timePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String msg) {
                            tvTime.setText(msg + "\u5206\u949f");
                            app.spUtils.putEncryptedString("ProgressTimeGP_progress", msg);
                            app.ProgressTimeGP = msg;
                        }
                    });
                }
                break;
            case R.id.tv_back:
                setCancelResult();
                finish();
                break;
            case R.id.iv_yyb2:
                spinner_yyb.performClick();
                break;
            case R.id.iv_user:
                // AccountManageActivity returns a chosen account with result 577, which
                // onActivityResult handles.
                intent = new Intent(this, AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 1);
                break;
            case R.id.iv_authCode: //初始化验证码
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                // The chooser opens only when there is more than one option; with a single option
                // the choice cannot change.
                if (mlst_accountType.size() <= 1) return;
                showAccountTypeDialog(mlst_accountType);
                break;
            case R.id.bt_check:
                if (mlst_authCode.size() <= 1) return;
                showAuthTypeDialog(mlst_authCode);
                break;
            case R.id.tv_clear:
                etUser.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * A caller using fromWhere 2 started this screen for a result and gets RESULT_CANCELED; other
     * callers learn of the cancel through LoginEvent(0) on EventBus.
     */
    private void setCancelResult() {
        if (fromWhere == 2) {
            setResult(RESULT_CANCELED);
        } else {
            EventBus.getDefault().post(new LoginEvent(0));
        }
    }

    /**
     * Any RESULT_CANCELED from a started screen finishes this one, including AuthCodeActivity and
     * the pending-items screen. Result 577 expects data carrying "account_gp_zjzh": the real value
     * is stored and shown masked. Request 103 with RESULT_OK resumes login after the pending
     * items.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {

            lastAccountGp = data.getStringExtra("account_gp_zjzh");
            etUser.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));//掩码上身
            etUser.setSelection(etUser.getText().toString().trim().length());
        }
        if (requestCode == 103 && resultCode == RESULT_OK) {
            checkChangePwdBeforeLogin();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

    }

    /**
     * Receives broker choices on the main thread. applyBroker rewrites "addr_trade_gp" first, so
     * serverAddrList is rebuilt after it; the broker code and name are then saved so that
     * initBrokers can restore them next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) return;
        applyBroker(brokersInfo);
        serverAddrList = getAddrList(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString2("select_addr_trade_gp"));
        // 保存最新选的券商
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }

    /**
     * Each row shows the name part of a "name,code" entry; for example, entry "X,12" shows "X".
     * getView also records the row at the spinner's selected position into selectSDepart,
     * selectTestDepart and app.yybCode ("12" here). Non-null entries are built with a comma by
     * setupBranchSpinner, so dep[1] exists; null entries show empty text and are not recorded.
     */
    private class DepartmentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return depList == null ? 0 : depList.length;
        }

        @Override
        public Object getItem(int index) {
            // Returns the position itself as the item rather than the entry text.
            return index;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View pView, ViewGroup arg2) {
            ViewHolder cHolder;
            if (pView == null) {
                pView = LayoutInflater.from(appContext).inflate(R.layout.ql_spinner_yyb_item, arg2, false);
                cHolder = new ViewHolder();
                cHolder.textView = pView.findViewById(R.id.tv_text);
                pView.setTag(cHolder);
            } else {
                cHolder = (ViewHolder) pView.getTag();
            }
            String[] dep = (depList[index] == null ? "" : depList[index]).split(",");
            if (index == spinner_yyb.getSelectedItemPosition() && depList[index] != null) {
                selectSDepart = depList[index];
                selectTestDepart = index;//得到下标，告诉登录按钮
                app.yybCode = dep[1];
            }
            cHolder.textView.setText(dep[0] + "");
            return pView;
        }

        public final class ViewHolder {
            public TextView textView;
        }

    }

    /**
     * Called from the change dialog with its inflated view. It checks that the old, new and
     * confirm fields are non-empty and that new equals confirm, keeps the new value in commandPwd
     * for the arg1 25 reply, and sends a change of type 4.
     */
    public void modfiyPwd(View v) {
        EditText et_pwd = v.findViewById(R.id.et_pwd);
        EditText et_newPwd = v.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = v.findViewById(R.id.et_confirmPwd);
        String pwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToastMessage("\u8bf7\u8f93\u5165\u539f\u5bc6\u7801");
            return;
        }
        String newPwd = et_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToastMessage("\u8bf7\u8f93\u5165\u65b0\u5bc6\u7801");
            return;
        }

        String confirmPwd = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("\u8bf7\u8f93\u5165\u786e\u8ba4\u5bc6\u7801");
            return;
        }

        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToastMessage("\u65b0\u5bc6\u7801\u4e0e\u786e\u8ba4\u5bc6\u7801\u4e0d\u4e00\u81f4,\u8bf7\u91cd\u65b0\u8f93\u5165");
            return;
        }

        commandPwd = newPwd;

        sendPwdUpdateMsg(pwd, newPwd, 4);
    }

    /**
     * 开启登录并查询代办事项,并在onMessage中跳转代办事项
     */
    private void startGpLogin() {
        // The reply, with arg1 153 and arg2 108, lands in onMessage, so handler is set before
        // sending; ZJZH and PassWord come from the basic info filled by the arg1 1 reply.
        mobileApp.mTradegpNet.setHandler(handler);
        AccountInfo.BasicInfo basicInfo = mobileApp.gpAccountInfo.mBasicInfo;
        String zhzh = basicInfo.ZJZH;
        String pwd = basicInfo.PassWord;
        RequestBuilder.sendExtraRequest(mobileApp.mTradegpNet,zhzh, pwd,"0");
    }

    /**
     * Starts each connection attempt: it clears dialog suppression, shows loading and builds
     * app.mTradegpNet from the given list. When the worker is not running, it opens a fresh
     * connection with version; otherwise it sends connectTrade on the existing one. Replies arrive
     * through handler, and a null net after init stops the attempt with a toast.
     */
    private void connectTrade(List<String> serverAddr_list) {
        dialogSuppressed = false;
        showLoading("\u767b\u5f55\u4e2d\uff0c\u8bf7\u7a0d\u4faf...");
        app.initGpTradeNet(serverAddr_list);
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "\u65e0\u80a1\u7968\u4ea4\u6613\u8fde\u63a5\u5730\u5740", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(TAG, "\u662f\u5426\u65ad\u5f00\u8fde\u63a5\uff1a" + app.mTradegpNet.checkWorker());
        if (!app.mTradegpNet.checkWorker()) {
            app.mTradegpNet.connectWithVersion();
            return;
        }
        app.mTradegpNet.connectTrade("20090514.01");
    }

    /**
     * 账号输入框有内容时显示清除按钮
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The clear button appears only while the account field has text.
            if (editable.length() > 0) {
                tv_clear.setVisibility(View.VISIBLE);
            } else {
                tv_clear.setVisibility(View.GONE);
            }
        }
    };

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens broker selection from the account row.
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };

    private void requestQuestions(String protocalIndex) {
        // Sends querySdxD with the account and password stored by the arg1 1 reply; its answer
        // returns to onMessage through handler.
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        AccountInfo.BasicInfo basicInfo = mobileApp.gpAccountInfo.mBasicInfo;
        info.zjzh = (basicInfo.ZJZH);
        info.tradePwd = (basicInfo.PassWord);
        info.ProtocalIndex = protocalIndex;
        mobileApp.mTradegpNet.querySdxD(info);
    }

    private void requestAnswers(String protocalIndex) {
        // Same request shape as requestQuestions, but sent as querySdxB.
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        AccountInfo.BasicInfo basicInfo = mobileApp.gpAccountInfo.mBasicInfo;
        info.zjzh = (basicInfo.ZJZH);
        info.tradePwd = (basicInfo.PassWord);
        info.ProtocalIndex = protocalIndex;
        mobileApp.mTradegpNet.querySdxB(info);
    }

    private void showErrorDialog(String msg) {
        // Shown for connection failures unless the server picker has suppressed it. An older
        // dialog is closed first, OK opens showAddressPicker to pick another server, and
        // exceptions while showing are logged.
        if (dialogSuppressed) {
            return;
        }
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(this,
                    "\u63d0\u793a", msg,
                    null, true);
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

    /**
     * 密码修改
     */
    private void sendPwdUpdateMsg(String pwd, String newPwd, int type) {
        // Change requests carry the account and current trade password from the basic info, plus
        // the old and new values; the type comes from the caller, and modfiyPwd passes 4.
        app.mTradegpNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
        modfiyPwdBean.zjzh = basicInfo.ZJZH;
        modfiyPwdBean.tradePwd = basicInfo.PassWord;
        modfiyPwdBean.pwd = pwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = type;
        app.mTradegpNet.changePassword(modfiyPwdBean);
    }

    /**
     * Hands loginTrade to CallbackUtil.execute, with the device IP looked up inside the callback;
     * the three arguments are captured at call time.
     */
    public void loginAsync(String account, String password, int accountType) {

        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                loginTrade(account, password, accountType, DeviceInfoUtil.getIpAddress());
            }
        });

    }

    /**
     * The dialog's confirm action passes the inflated view to modfiyPwd, which reads the three
     * fields from it; the dialog is not dismissed here.
     */
    private void showChangePwdDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.ql_dialog_command_pwd, null);
        final MultiFunctionDialog dialog = new MultiFunctionDialog(AnXinLoginForGPActivity.this);
        dialog.setDialogTitle("\u4fee\u6539\u53e3\u4ee4");
        dialog.showCustomView(v, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String sItem, int position) {
                modfiyPwd(v);
            }
        });
        dialog.show();
    }

    /**
     * 交易登录
     */
    private void loginTrade(String account, String password, int accountType, String ip) {
        // Builds and sends the login request: att and market are fixed at 0, the device
        // identifiers come from the app fields set before connectTrade, and the version string is
        // fixed. After sending, the bean is saved as JSON under "gplogin_info" in encrypted prefs.
        app.mTradegpNet.setHandler(handler);
        TradeLoginBean loginInfo = new TradeLoginBean();
        loginInfo.type = accountType;
        loginInfo.att = 0;
        loginInfo.market = 0;
        loginInfo.account = account;
        loginInfo.tradePwd = password;
        loginInfo.phone = app.spUtils.getString2("phone");
        loginInfo.ip = ip;
        loginInfo.mac = DeviceInfoUtil.getMacAddress2(this);
        loginInfo.imei = app.IMEI;
        loginInfo.imsi = app.IMSI;
        loginInfo.iccid = app.ICCID;
        loginInfo.lineNumber = app.LINENUMBER;
        loginInfo.version = "V5.4.0.63(20210309)";
        loginInfo.code_yyb = app.yybCode;
        loginInfo.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;

        // Only safeType 4 sends the auth field as safePwd; every other safeType sends an empty
        // safePwd.
        if (safeType == 4) {
            loginInfo.safeType = safeType;
            loginInfo.safePwd = et_authCode.getText().toString().trim();//动态口令
        } else {// 非动态口令
            loginInfo.safeType = safeType;
            loginInfo.safePwd = "";
        }

        loginInfo.fileVersion = app.fileVersion;
        
        app.mTradegpNet.login(loginInfo);
        app.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(loginInfo));
    }

    /**
     * 登陆成功后保存最后登陆时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Stored as yyyy-MM-dd HH:mm:ss text under "login_time_gp".
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sDateFormat.format(new java.util.Date());
        DebugLog.logError("\u5f53\u524d\u65f6\u95f4\uff1a" + date);
        app.spUtils.putEncryptedString("login_time_gp", date + "");
    }

    private void saveGpAccount() {
        // Increments first, so the new slot index equals the new count. The entry gets the account
        // and password, plus each shareholder account number from gdzhList as a Shares item.
        app.COUNTGP += 1;
        Account user = new Account();
        user.accName = account;
        user.accPwd = pwd;
        AccountInfo acFG = app.gpAccountInfo;
        for (AccountInfo.StockHolderInfo tmpStockInfo : acFG.gdzhList) {
            String shaName = tmpStockInfo.gdzh;
            Shares sa = new Shares();
            sa.shaName = shaName;
            user.lst.add(sa);
        }
        AccountStore.saveAccount(user, gson, localStore, "GP_Account" + app.COUNTGP);
    }

    private void saveBusinessCode() {
        // Persists the selected branch index only when the branch spinner is in use;
        // readBusinessCode restores it as the initial selection.
        if (isYybUse == 1) {
            app.spUtils.putInt("Busines_Code", selectTestDepart);
        }
    }

    /**
     * 根据交易配置决定是否显示营业部选择
     */
    private void setupBranchSpinner() {
        // The trade config decides whether a branch is needed. When it is, entries dep1..depN of
        // the trade_zhongtai section, with N taken from DepAccount, become "name,code" strings
        // built from token 1 and the integer at index 3 of each value. Example: DepAccount 2
        // yields two entries, and an empty dep2 value leaves index 1 null.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String showDep = tradeCfg.getValue("login", "\u662f\u5426\u9700\u8981\u8bbe\u7f6e\u8425\u4e1a\u90e8", "no");
        if (TextUtils.equals(showDep, "yes")) {
            isYybUse = 1;
        } else {
            isYybUse = -1;
        }
        if (isYybUse == 1) {
            ql_rl_selcet_yyb.setVisibility(View.VISIBLE);
            iniConfig = app.getTradZtMIniFile();
            int dep_size = iniConfig.getInt("trade_zhongtai", "DepAccount", 0);
            // A fresh array replaces the static list on each call, so branches from a previous
            // broker are dropped.
            depList = new String[dep_size];
            for (int i = 0; i < dep_size; i++) {
                int depNum = i + 1;
                String keyName = "dep" + depNum;
                String valString = iniConfig.getValue("trade_zhongtai", keyName, "");
                if (valString.length() > 0) {
                    String st = StringUtils.extractToken(valString, 1, ',');
                    int depcode = StringUtils.parseIntAtIndex(valString, 3, ',');
                    depList[i] = st + "," + depcode;
                }
            }
            depAdapter = new DepartmentAdapter();
            spinner_yyb.setAdapter(depAdapter);
            // readBusinessCode supplies the saved index as the initial selection.
            spinner_yyb.setSelection(readBusinessCode());
        } else {
            ql_rl_selcet_yyb.setVisibility(View.GONE);
        }
    }

    // 选择服务器对话框显示期间不再弹出错误提示
    private boolean dialogSuppressed;

    /**
     * Lists the saved servers, labelled by token 2 of each '|'-separated entry, and marks and
     * preselects the currently connected address; choosing one reconnects to that server alone.
     * Error dialogs stay suppressed from opening until a choice or a dismissal, and with no saved
     * addresses it returns without showing anything.
     */
    private void showAddressPicker() {
        List<String> addrList = app.spUtils.getStringList("addr_trade_gp");
        String select_addr = app.mConnectAddress.gpAddress;
        if (addrList == null || addrList.size() < 1) return;
        int selectIndex = 0;
        List<String> tipsList = new ArrayList<>();
        int idx = 0;
        for (String addrStr : addrList) {
            String addrTips = StringUtils.extractToken(addrStr, 2, '|');
            if (TextUtils.equals(addrStr, select_addr)) {
                addrTips += " (\u5f53\u524d\u8fde\u63a5\u670d\u52a1\u5668)";
                selectIndex = idx;
            }
            tipsList.add(addrTips);
            idx++;
        }
        dialogSuppressed = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setDialogTitle("\u9009\u62e9\u4ea4\u6613\u670d\u52a1\u5668");
        dialog.setData(tipsList, selectIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String item, int position) {
                List<String> addressArray = new ArrayList<>();
                addressArray.add(addrList.get(position));
                DebugLog.logInfo("address==\u9009\u62e9==>" + addressArray.get(0));

                // A one-element list makes connectTrade use just the chosen server.
                connectTrade(addressArray);

                dialogSuppressed = false;
            }
        });
        dialog.setOnDismissListener(d -> dialogSuppressed = false);
        dialog.show();
    }

    /**
     * 统计子串在字符串中出现的次数
     */
    private int countOccurrences(String text, String sub) {
        // -2 marks the first pass so the search starts at 0; later passes start one past the last
        // hit, so overlapping matches are counted. Example: "a|b|c" with "|" finds positions 1 and
        // 3, then none, giving 2; "aaa" with "aa" also gives 2.
        int index = -2;
        int count = 0;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index++;
            index = text.indexOf(sub, index);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * 有选中的地址时只返回包含它的第一条，否则返回全部地址
     */
    private List<String> getAddrList(List<String> list, String select) {
        // With a non-empty select, returns a new list holding the first address that contains it;
        // otherwise, or when no address matches, the input list itself is returned. Example:
        // select "B" with ["A|1", "B|2", "B|3"] gives ["B|2"].
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(select)) {
            for (String addr : list) {
                if (addr.contains(select)) {
                    result.add(addr);
                    break;
                }
            }
        }
        if (result.size() == 0) {
            return list;
        }
        return result;
    }

    //=================================账号类型、权限验证方式BEGEIN=================================
    private class AccoutTypeSoption {
        /**
         * Holds a name and id parsed from one '|'-separated item of the trade config; used for
         * both account types and auth methods.
         */
        public String name = ""; // 名称
        public int id = 0; // id
    }

    private void showAuthTypeDialog(SparseArray<AccoutTypeSoption> authCodes) {
        // Preselects the last entry whose id equals safeType, or the first entry when none
        // matches. Choosing saves the id under "auth_code_gp" and sets safeType. Id 0 shows the
        // captcha image with a fresh code; other ids hide it, switch to a masked numeric field and
        // clear it.
        String[] strArray = new String[authCodes.size()];
        int checkedItem = 0;
        for (int i = 0; i < authCodes.size(); i++) {
            if (authCodes.get(i).id == safeType) {
                checkedItem = i;
            }
            strArray[i] = authCodes.get(i).name;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(AnXinLoginForGPActivity.this);
        dialog.showListWithSelection(strArray, checkedItem, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String sItem, int position) {
                app.spUtils.putInt("auth_code_gp", authCodes.get(position).id);
                safeType = authCodes.get(position).id;
                if (authCodes.get(position).id == 0) {
                    iv_authCode.setVisibility(View.VISIBLE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    et_authCode.setHint("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801");
                    refreshAuthCode();
                } else {
                    iv_authCode.setVisibility(View.GONE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et_authCode.setHint("\u8bf7\u8f93\u5165\u53e3\u4ee4\u9a8c\u8bc1\u7801");
                    et_authCode.setText("");
                }
                bt_check.setText(sItem);
            }
        });
        dialog.show();
    }

    private void showAccountTypeDialog(SparseArray<AccoutTypeSoption> accountTypes) {
        // Preselects the entry matching accountType. Choosing saves it under "account_type_gp",
        // sets accountType and relabels the type view, with id 7 getting the customer-number
        // label.
        String[] strArray = new String[accountTypes.size()];
        int checkedItem = 0;
        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).id == accountType) {
                checkedItem = i;
            }
            strArray[i] = accountTypes.get(i).name;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(AnXinLoginForGPActivity.this);
        dialog.showListWithSelection(strArray, checkedItem, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String sItem, int position) {
                app.spUtils.putInt("account_type_gp", accountTypes.get(position).id);
                accountType = accountTypes.get(position).id;
                if (accountTypes.get(position).id == 7) {
                    accountTypeView.setText("\u8d26\u6237\u7c7b\u578b(\u5ba2\u6237\u53f7)");
                } else {
                    accountTypeView.setText("\u8d26\u6237\u7c7b\u578b(\u8d44\u91d1\u8d26\u53f7)");
                }
            }
        });
        dialog.show();
    }

    /**
     * 应用券商配置
     *
     * @param brokersInfo
     */
    private void applyBroker(BrokersInfo brokersInfo) {
        // Applies a broker in this order: its name, then the icon "appicon_<qsdm>" from mipmap,
        // falling back to login_icon when getIdentifier returns 0, then the server list, then the
        // broker's trade config.
        tvQSMC.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;
        String startDrawable = "appicon_" + brokersInfo.qsdm;
        int imgId = getResources().getIdentifier(startDrawable, "mipmap", appContext.getPackageName()); //这里的mipmap 图标文件需要以小写字符a~z,0~9或下划线""开头，命名要规则
        DebugLog.logInfo(TAG,"imgId:"+imgId);
        if (imgId == 0)
            imgId = R.mipmap.login_icon;
        ivBrokerIcon.setImageResource(imgId);

        // 设置股票可选择地址列表
        HashSet<String> qsgpAddr = new HashSet<>(); // 去重复
        // Saved "addr_list" entries are collected first, and a HashSet merges them with the
        // bundled ones so that duplicates collapse; the list written back has no defined order.
        String addressTX = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(addressTX)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + addressTX);
            // The '|' count bounds the keys tried, addr1..addrN, and the loop stops at the first
            // key with no value. Entries are kept when they contain the broker name and do not
            // contain a fixed excluded text. Example: two '|' characters mean addr1 and addr2 are
            // tried.
            int addcount = this.countOccurrences(addressTX, "|");
            for (int i = 0; i < addcount; i++) {
                String keyTx = "addr";
                String itemMore = keyTx + (i + 1);
                String valueMore = StringUtils.extractField(addressTX, itemMore, '=', ',');
                if (TextUtils.isEmpty(valueMore)) {
                    break;
                } else {
                    if (valueMore.contains(brokersInfo.qsName) && !valueMore.contains("\u671f\u6743")) {
                        DebugLog.logInfo(TAG, "serveraddr:" + valueMore);
                        qsgpAddr.add(valueMore); // 整条保存，选择服务器时显示其中的服务商名称
                    }
                }
            }
        }

        //加载带内置的券商配置
        IniFile config = new IniFile();
        // The same filter runs over the "add" value of the bundled brokers.cfg asset.
        String data = config.readAsset(appContext, "brokers.cfg");
        config.parse(data);
        String addrList = config.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int addcountby = this.countOccurrences(addrList, "|");
        for (int i = 0; i < addcountby; i++) {
            String keyAdd = "addr";
            String name = keyAdd + (i + 1);
            String stringAdd = StringUtils.extractField(addrList, name, '=', ',');
            if (TextUtils.isEmpty(stringAdd)) {
                break;
            } else {
                if (stringAdd.contains(brokersInfo.qsName) && !stringAdd.contains("\u671f\u6743")) {
                    DebugLog.logInfo(TAG, "localaddr:" + stringAdd);
                    qsgpAddr.add(stringAdd);
                }
            }
        }
        List<String> stockServers = new ArrayList<>();
        stockServers.addAll(qsgpAddr);
        for (String address : stockServers) {
            DebugLog.logInfo(TAG, "Final addr--->" + address);
        }
        // Saved under "addr_trade_gp", which initListener, onEvent and showAddressPicker read
        // back.
        app.spUtils.putStringList(stockServers, "addr_trade_gp");

        DebugLog.logInfo(TAG, "\u8bfb\u53d6\u914d\u7f6e\u6587\u4ef6:trade_server" + brokersInfo.qsdm + ".ini");
        // The config file is reset before getTradeCfg, so tradeCfg holds the new broker's settings
        // when loadTradeConfig parses it.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        // 加载交易配置
        loadTradeConfig();
    }

    /**
     * 解析交易配置
     */
    private void loadTradeConfig() {
        // Parses the login section's account-type and auth-method lists ('|'-separated items) into
        // the two option maps. It restores the saved account type or takes the first one, updates
        // the auth UI and rebuilds the branch spinner. app.fileVersion comes from base/ver and is
        // later sent in the login bean.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String types = tradeCfg.getValue("login", "\u8d26\u53f7\u7c7b\u578b", "");
        String auths = tradeCfg.getValue("login", "\u5b89\u5168\u65b9\u5f0f", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");

        String[] arrType = types.split("\\|");
        mlst_accountType.clear();
        if (arrType.length > 0) {
            for (int i = 0; i < arrType.length; i++) {
                AccoutTypeSoption tmp = new AccoutTypeSoption();
                // Account-type items take their id from index 2, while the auth items below take
                // theirs from index 3.
                tmp.name = StringUtils.extractToken(arrType[i], 1, ',');
                tmp.id = StringUtils.parseIntAtIndex(arrType[i], 2, ',');
                StringUtils.parseIntAtIndex(arrType[i], 3, ',');
                mlst_accountType.put(i, tmp);
            }
        }
        int authTyp = app.spUtils.getIntWithDefault("account_type_gp", -1);
        // Splitting an empty string still yields one empty item, so get(0) exists; -1 means no
        // account type has been saved yet.
        if (authTyp == -1) {
            //初次登陆 默认取第一个账号类型
            authTyp = mlst_accountType.get(0).id;
        }
        if (authTyp == 7) {
            accountTypeView.setText("\u8d26\u6237\u7c7b\u578b(\u5ba2\u6237\u53f7)");
        } else {
            accountTypeView.setText("\u8d26\u6237\u7c7b\u578b(\u8d44\u91d1\u8d26\u53f7)");
        }
        accountType = authTyp;

        String[] arrAuth = auths.split("\\|");
        mlst_authCode.clear(); // 每次对list中的值进行填充的时候，需要清除集合中的值
        if (arrType.length > 0) {
            for (int i = 0; i < arrAuth.length; i++) {
                AccoutTypeSoption tmp = new AccoutTypeSoption();
                tmp.name = StringUtils.extractToken(arrAuth[i], 1, ',');
                tmp.id = StringUtils.parseIntAtIndex(arrAuth[i], 3, ',');
                StringUtils.parseIntAtIndex(arrAuth[i], 2, ',');
                mlst_authCode.put(i, tmp);
            }
        }

        //初始化 验证码类型 按钮
        updateAuthCodeUi();

        // 切换券商，修改营业部下拉框
        setupBranchSpinner();

    }

    /**
     * 给验证码更新 视图 样式
     */
    private void updateAuthCodeUi() {
        // With several methods, the saved choice (or the first one) sets the button label and
        // picks the captcha input or the masked-code input. With a single method, the saved value
        // is ignored and that method is used, and the switch button is hidden only when that
        // method is the captcha. Example: a single method with id 4 shows the masked field and a
        // button labelled with its name. The chosen id becomes safeType.
        if (mlst_authCode.size() > 0) {
            int authcodeCache = app.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (authcodeCache == -1)
                authcodeCache = mlst_authCode.get(0).id;
            int lenAuth = mlst_authCode.size();
            if (lenAuth != 1) {
                for (int i = 0; i < mlst_authCode.size(); i++) {
                    if (mlst_authCode.get(i).id == authcodeCache) {
                        bt_check.setText(mlst_authCode.get(i).name);
                        break;
                    }
                }

                // 设置输入框 类型 和 提示
                if (authcodeCache == 0) {
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    iv_authCode.setVisibility(View.VISIBLE);
                    bt_check.setVisibility(View.VISIBLE);
                    et_authCode.setHint("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801");
                } else {
                    iv_authCode.setVisibility(View.GONE);
                    bt_check.setVisibility(View.VISIBLE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et_authCode.setHint("\u8bf7\u8f93\u5165\u53e3\u4ee4\u9a8c\u8bc1\u7801");
                    et_authCode.setText("");
                }
            } else {
                authcodeCache = mlst_authCode.get(0).id;
                //当前只有一种验证方式
                if (mlst_authCode.get(0).id == 0) {
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    bt_check.setVisibility(View.GONE);
                    iv_authCode.setVisibility(View.VISIBLE);
                    et_authCode.setHint("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801");
                } else {
                    iv_authCode.setVisibility(View.GONE);
                    bt_check.setVisibility(View.VISIBLE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et_authCode.setHint("\u8bf7\u53e3\u4ee4\u9a8c\u8bc1\u7801");
                    et_authCode.setText("");
                    bt_check.setText(mlst_authCode.get(0).name);
                }
            }
            safeType = authcodeCache;
        }

    }

    //=================================账号类型、权限验证方式END=================================
}
