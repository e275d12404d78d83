/*
 * Drives the stock-trading login screen. It loads the broker, account types and verification modes
 * from trade config files into the form, and checks the input when login is pressed. It then reads
 * device identifiers, once READ_PHONE_STATE has been answered, and connects the app-wide stock
 * trade network object. Network replies arrive in onMessage. A message with what 100 and arg1 0
 * sends the login request, and a successful login runs the account-hint and risk dialogs, then
 * goNextStep. goNextStep either asks for a command-password change or calls startTradeSession,
 * which saves the account, starts the heartbeat and routes by fromWhere. Most state is shared
 * through app fields (mTradegpNet, gpAccountInfo, spUtils, yybCode), and a broker picked elsewhere
 * comes back through EventBus to rebuild the server list and reload the config.
 */
package com.sellalia.ui.caifu.login;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.widget.AdapterView;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements View.OnClickListener so that every control wired in initOther (and iv_accType in
 * initBrokers) ends up in the single id-dispatching onClick below.
 */
public class CaiFuLoginForGPActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = CaiFuLoginForGPActivity.class.getSimpleName();
    private TextView titleText;
    private TextView backButton;
    private TextView brokerNameText;
    private TextView accTypeText;
    private ImageView brokerIcon;
    private ImageView accountIcon;
    private EditText accountEdit;
    private EditText pwdEdit;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private RelativeLayout branchLayout;
    private RelativeLayout authCodeLayout;
    private Button loginButton;
    private Spinner branchSpinner;
    private TextView clearText;
    private LinearLayout loginOnLayout;
    private TextView minuteText;
    private ImageView branchArrow;
    private Button checkButton;

    private QlMobileApp mobileApp;
    /**
     * gson and storage are always passed together to AccountStore, which serializes Account
     * objects into preferences under the keys "GP_Account" followed by a slot number.
     */
    public Gson gson = new Gson();
    public PreferenceHelper storage;
    private BranchAdapter branchAdapter = null;
    /**
     * Static, so the array outlives this activity and is shared by every instance. It is rebuilt
     * by updateBranchView, each entry is "name,code", and slots whose ini value was empty stay
     * null.
     */
    private static String[] depositBranches = null;

    /**
     * Set to 1 when the trade config line "是否需要设置营业部" equals "yes", and -1 otherwise. It decides
     * both whether the branch row is shown and whether saveBusinessCode persists the spinner
     * position.
     */
    private int needsBranch = -1;
    private String selectedBranch = "";
    private int selectedBranchIndex = -1;
    /**
     * Caller code taken from the "from_which_page" extra (-1 if absent). startTradeSession and
     * setCancelResult choose how to hand control back based on this value.
     */
    private int fromWhere = -1;

    private String account;//账号
    private String password;//密码
    private String commandPwd;//口令
    /**
     * Holds the unmasked account, because the edit box only ever receives the
     * StringUtils.maskMiddle form. onClick recovers the real value from this field when the text
     * still matches the mask.
     */
    private String zjzhAccount;//资金账号
    /**
     * Text of the current locally drawn captcha. It is regenerated by refreshAuthCode and compared
     * verbatim by checkAuthCode.
     */
    private String authCodeValue;//验证码
    LoginProgressPopup popupWindow;
    protected IniFile tradeZtIni;

    /**
     * Read from ini section LoginAuthCode, key authcode (default 0). Only the value 1 shows the
     * captcha row and makes checkAuthCode test it.
     */
    private int authCodeMode = -1;              //验证码模式，1为需要验证码
    private int accountType;                    //账户类型
    /**
     * Selected verification type. Type 0 means the local captcha is checked on the device, type 4
     * sends the verification box text as safePwd, and any other value sends an empty safePwd.
     */
    private int safeType;                       //验证方式
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    private IniFile tradeCfg = null;
    /**
     * Keyed by position 0..n-1 in config order, so get(0) is the first configured entry.
     * loadConfig clears and refills it.
     */
    private SparseArray<AuthItem> accTypeList = new SparseArray<>();    //股票登录账户类型列表(资金账号和客户号)
    private SparseArray<AuthItem> authCodeList = new SparseArray<>();    //股票登录验证方式列表

    /**
     * Index of a risk protocol, kept between steps because the question, answer and paper requests
     * all reuse it after the risk dialog sets it.
     */
    private String protocolIndex;
    /**
     * Server entries handed to connectTrade. It is either every saved entry for the broker or the
     * single entry matching the user's selected server.
     */
    private List<String> addrList;      //服务器地址
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    private DialogUtils dialogUtils;
    /**
     * True while the server chooser is open. showErrorDialog checks it so that a failure reply
     * cannot stack an error dialog over the chooser.
     */
    private boolean addrDialogShowing;

    /**
     * Opens the broker picker. The choice comes back as a BrokersEvent handled by onEvent, not as
     * an activity result.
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
    protected void initParams() {
        // Must be read before initListener, which uses fromWhere to decide whether to prefill the
        // saved account.
        fromWhere = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);

        titleText = findViewById(R.id.tv_title);
        backButton = findViewById(R.id.tv_back);
        brokerNameText = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        pwdEdit = findViewById(R.id.et_pwd);
        accTypeText = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        loginOnLayout = findViewById(R.id.layout_logingp_on);
        minuteText = findViewById(R.id.tv_logingp_minute);
        branchSpinner = findViewById(R.id.spinner_yyb);
        TextView branchTitleView = findViewById(R.id.tv_yyb);
        branchLayout = findViewById(R.id.rl_yyb_code);
        branchArrow = findViewById(R.id.iv_yyb2);
        accountIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeIcon = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearText = findViewById(R.id.tv_clear);
        storage = PreferenceHelper.getInstance(this);
        // COUNTGP is the highest slot number used by saved stock accounts. saveAccountInfo
        // increments it and saveAccount writes it back under the same key.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);
        // The watcher only toggles the clear button, so the button appears as soon as a prefilled
        // account is set in initListener.
        accountEdit.addTextChangedListener(authTextWatcher);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        // initBrokers may call showBroker, which already loads the broker's config. loadConfig
        // still runs here so the type and verification lists are filled even when no broker is
        // restored.
        initBrokers();
        loadConfig();
        titleText.setText(R.string.ql_gp_trade_login);

        // The account comes from the "account_gp_zjzh" extra first. If that is empty, fromWhere 3
        // starts blank and every other caller gets the saved "account_gp" value.
        String account = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(account)) {
            if (fromWhere == 3)
                account = "";
            else
                account = app.spUtils.getString2("account_gp");
        }
        zjzhAccount = account;
        // Only the masked form is shown. The real value stays in zjzhAccount so that an untouched
        // field can still log in.
        accountEdit.setText(StringUtils.maskMiddle(account));

        // Moves the cursor to the end of the trimmed masked text so the user can append or delete
        // from there.
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // A minute value saved from the login-duration popup overrides the app default in
        // ProgressTimeGP, and it is also copied into that field so later code sees the same value.
        String minute = app.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(minute)){
            minuteText.setText(minute + "分钟");
            app.ProgressTimeGP = minute;
        }else {
            minuteText.setText(app.ProgressTimeGP + "分钟");
        }

        //股票交易的地址
        addrList = filterAddresses(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString2("select_addr_trade_gp"));
    }

    /**
     * Does nothing unless ini login/qsdm is exactly 0 (a missing key gives -1 and returns). In
     * that case the broker is restored from the saved code and name, or the user is prompted to
     * choose one.
     */
    public void initBrokers() {
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            showBroker(app.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row only opens the picker when no broker is set or no trade login is active,
        // so a logged-in session keeps its broker.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * Returns a one-element list holding the first entry that contains newAddr as a substring; for
     * entries a1 and a2 where only a2 contains newAddr, the result is [a2]. An empty newAddr or no
     * match returns oldList itself, not a copy.
     */
    private List<String> filterAddresses(List<String> oldList, String newAddr) {
        List<String> newList = new ArrayList<>();
        if (!TextUtils.isEmpty(newAddr)){
            for (String old : oldList) {
                //保存的地址包含该地址即认为是匹配
                if (old.contains(newAddr)){
                    newList.add(old);
                    break;
                }
            }
        }
        if (newList.size() == 0){
            return oldList;
        }else {
            return newList;
        }
    }

    /**
     * fromWhere 2 callers wait for an activity result. All others are notified through an EventBus
     * LoginEvent carrying RESULT_CANCELED.
     */
    private void setCancelResult() {
        if (fromWhere == 2) {
            setResult(RESULT_CANCELED);
        } else {
            EventBus.getDefault().post(new LoginEvent(RESULT_CANCELED));
        }
    }

    /**
     * The confirm callback reads the three fields from the same inflated view, so modfiyPwd must
     * receive this view rather than the activity layout.
     */
    private void showCommandPwdDialog() {
        View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, (content, position) -> {
            modfiyPwd(view);
        });
        dialog.show();
    }

    /**
     * Checks original, new and confirm fields in that order, each trimmed, and stops at the first
     * empty one or at a new/confirm mismatch. Only then is the request sent with password type 4.
     */
    public void modfiyPwd(View view){
        EditText et_pwd = view.findViewById(R.id.et_pwd);
        EditText et_newPwd = view.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = view.findViewById(R.id.et_confirmPwd);

        String pwd = et_pwd.getText().toString().trim();
        if(TextUtils.isEmpty(pwd)) {
            showToastMessage("请输入原密码");
            return;
        }

        String newPwd = et_newPwd.getText().toString().trim();
        if(TextUtils.isEmpty(newPwd)) {
            showToastMessage("请输入新密码");
            return;
        }

        String confirmPwd = et_confirmPwd.getText().toString().trim();
        if(TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }

        if(!TextUtils.equals(newPwd,confirmPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Stored before sending because the arg1 25 reply in onMessage copies commandPwd into the
        // account info; a reply cannot carry the new value back.
        commandPwd = newPwd;
        sendModifyPwd(pwd,newPwd,4);
    }
    /**
     * Completes login. It marks the stock session active, saves the account, starts the heartbeat
     * and routes back by fromWhere, then saves the login time and branch and finishes.
     */
    private void startTradeSession() {
        DebugLog.logInfo(TAG,"fromWhere:"+ fromWhere);
        app.isGpLogin = true;
        // Saves the account resolved in onClick, not the masked text in the edit box.
        app.spUtils.putEncryptedString("account_gp",account);
        saveAccount();
        // The heartbeat is started on its own thread, so this method returns at once and routing
        // continues on the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
            }
        }).start();
        // Routing: 2 and 9 return RESULT_OK, 10 returns result code 988, 3 just finishes, 5 opens
        // lock/unlock, 14 opens TradeActivity on tab 1, and 18 opens policy trading. Any other
        // value simply finishes.
        if (fromWhere == 2) {
            setResult(RESULT_OK);
        }  else if (fromWhere == 3) {
            finish();
        } else if (fromWhere == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromWhere == 10) {
            setResult(988);
        }  else if (fromWhere == 9) {
            setResult(RESULT_OK);
        } else if (fromWhere == 14) {
            Intent it = new Intent(this, TradeActivity.class);
            it.putExtra("trade_index", 1);
            startActivity(it);
        } else if (fromWhere == 18) {
            // For fromWhere 18 the options and stock account holder names must match. On a
            // mismatch the stock login is undone, pending requests are cancelled and the method
            // returns without finishing.
            if (!TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME, app.gpAccountInfo.mBasicInfo.NAME)) {
                showToastMessage("期权与股票账户不一致");
                app.isGpLogin = false;
                app.mTradegpNet.cancelPending();
                return;
            }
            // Reuses the incoming intent so that whatever extras the caller sent reach
            // QLPolicyTradeActivity unchanged.
            Intent it = getIntent();
            it.setClass(this, QLPolicyTradeActivity.class);
            startActivity(it);
        }
        saveLoginTime();
        saveBusinessCode();
        finish();
    }

    /**
     * With no RiskInfo text the flow goes straight to goNextStep. Otherwise a dialog shows the
     * text, with buttons described by MutualInfo, and what a pressed button does depends on
     * ForceRiskBJ and the button key.
     */
    private void showRiskInfo() {
        String riskInfo = mobileApp.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", riskInfo);
            args.putString("dialog_button", mobileApp.gpAccountInfo.mBasicInfo.MutualInfo);

            SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
            String forceRiskBj = mobileApp.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(button -> {
                dialog.dismiss();
                // ForceRiskBJ empty or "0": key "0" stops the login there, and any other key
                // continues. Neither later branch can match this flag, so nothing else runs after
                // goNextStep.
                if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                    if ("0".equals(button.key)) {
                        return;
                    } else {
                        goNextStep();
                    }
                }
                // ForceRiskBJ "1": key "0" stops, keys "1" and "2" continue the login, and keys
                // "3" and "4" open the URL or protocol without continuing. Any other key does
                // nothing.
                if ("1".equals(forceRiskBj)) {
                    if ("0".equals(button.key)) {
                        return;
                    } else if ("1".equals(button.key) || "2".equals(button.key)) {
                        goNextStep();
                    } else if ("3".equals(button.key) || "4".equals(button.key)) {
                        String url = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(url)) {
                            // Any value starting with "https" also starts with "http", so the
                            // first test alone decides. Web addresses go to a viewer, and every
                            // other value is read as a protocol reference.
                            if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                Intent action = new Intent();
                                action.setAction(Intent.ACTION_VIEW);
                                action.setData(Uri.parse(url));
                                startActivity(action);
                            } else {
                                // Takes the first character of the second comma-separated field.
                                // For "x,5ab" the index is "5". That index then starts the
                                // question, answer and paper request chain handled under arg1 36,
                                // 37 and 39.
                                protocolIndex = url.split(",")[1].substring(0, 1);
                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                requestProtocol(protocolIndex);
                            }
                        }
                        return;
                    }
                }
                // ForceRiskBJ "2": when MutualBJ is "1", the key is sent with requestMutual. Key
                // "0" then stops, keys "1" and "2" also continue the login, and keys "3" and "4"
                // behave as in the "1" branch.
                String mutualBj = mobileApp.gpAccountInfo.mBasicInfo.MutualBJ;
                if ("2".equals(forceRiskBj)) {
                    if ("0".equals(button.key)) {
                        if ("1".equals(mutualBj)) {
                            requestMutual(button.key);
                        } else {
                            return;
                        }
                    } else if ("1".equals(button.key) || "2".equals(button.key)) {
                        if ("1".equals(mutualBj)) {
                            requestMutual(button.key);
                        }
                        goNextStep();
                    } else if ("3".equals(button.key) || "4".equals(button.key)) {
                        String url = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(url)) {
                            if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                Intent action = new Intent();
                                action.setAction(Intent.ACTION_VIEW);
                                action.setData(Uri.parse(url));
                                startActivity(action);
                            } else {
                                protocolIndex = url.split(",")[1].substring(0, 1);
                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                requestProtocol(protocolIndex);
                            }
                        }
                    }
                }
            });

            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            goNextStep();
        }
    }


    /**
     * Only safeType 0 uses the local captcha. Every other type, and authCodeMode other than 1,
     * passes here and is left to the server. A wrong code draws a new captcha, so the user must
     * read the image again.
     */
    private boolean checkAuthCode() {
        if (safeType != 0) {
            return true;
        }
        String vinputText = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (vinputText.length() < 1) {
                showToast("请输入验证码!");
                return false;
            }
            if (!authCodeValue.equals(vinputText)) {
                showToast("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new 4-character code. In debug builds with safeType 0 the box is prefilled with it;
     * in other builds the box is cleared.
     */
    private void refreshAuthCode() {
        authCodeValue = codeGenerator.generateCode(4);
        authCodeIcon.setBackgroundDrawable(codeGenerator.createCaptchaImage(authCodeValue));
        codeGenerator.createCaptchaImage(authCodeValue).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(authCodeValue);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    private void connectTrade(List<String> address) {
        // The flag is reset because starting a connection closes any chooser flow, which lets
        // later failure replies show the error dialog again.
        addrDialogShowing = false;
        showLoading("登录中，请稍侯...");
        // initGpTradeNet builds app.mTradegpNet from the list. A null result is treated as having
        // no usable address, and the attempt is abandoned with a toast.
        app.initGpTradeNet(address);
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        // Routing the network's handler here is what makes its replies arrive in onMessage. Every
        // request method in this class sets it again before sending.
        app.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradegpNet.checkWorker());
        // When checkWorker reports false, connectWithVersion is used; otherwise connectTrade is
        // called with a fixed version string.
        if (!app.mTradegpNet.checkWorker()) {
            app.mTradegpNet.connectWithVersion();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Returns the spinner position stored under "Busines_Code" by saveBusinessCode.
     */
    private int loadBranchIndex() {
        int index = 0;
        if (!TextUtils.isEmpty(app.spUtils.getInt("Busines_Code")+""))
            index = app.spUtils.getInt("Busines_Code");
        return index;
    }

    /**
     * A loginType of "1" means the command password must be changed first. The session then starts
     * from the arg1 25 reply in onMessage instead of here.
     */
    private void goNextStep() {
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showCommandPwdDialog();
        } else {
            app.isGpLogin = true;
            startTradeSession();
        }
    }

    /**
     * Fills the account-type list from the config value "账号类型" and the verification list from
     * "安全方式", then refreshes the verification and branch views. Both values are '|'-separated
     * entries whose comma fields are read with StringUtils.
     */
    private void loadConfig() {
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();
        String typeCfg = tradeCfg.getValue("login", "账号类型", "");
        String codeCfg = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base",  "ver",   "");

        //dicTypes 账号类型--资金账号或者客户号
        String[] dicTypes = typeCfg.split("\\|");
        accTypeList.clear();
        if (dicTypes.length > 0) {
            for (int i = 0; i < dicTypes.length; i++) {
                AuthItem authItem = new AuthItem();
                authItem.label = StringUtils.extractToken(dicTypes[i], 1, ',');     //资金账号或者客户号
                authItem.type = StringUtils.parseIntAtIndex(dicTypes[i], 2, ',');   //账户类型
                StringUtils.parseIntAtIndex(dicTypes[i], 3, ',');
                accTypeList.put(i, authItem);
            }
        }
        // A saved account type wins. Otherwise the first configured entry's type is used, which
        // requires at least one entry. Type 7 is labelled customer number, and every other type is
        // labelled fund account.
        int cType = app.spUtils.getIntWithDefault("account_type_gp", -1);
        if (cType == -1) {
            cType = accTypeList.get(0).type;
        }
        if (cType == 7) {
            accTypeText.setText("账户类型(客户号)");
        } else {
            accTypeText.setText("账户类型(资金账号)");
        }
        accountType = cType;

        //stss 验证方式
        String[] stss = codeCfg.split("\\|");
        authCodeList.clear();
        if (dicTypes.length > 0) {
            for (int i = 0; i < stss.length; i++) {
                AuthItem authItem = new AuthItem();
                authItem.label = StringUtils.extractToken(stss[i], 1, ',');         //验证方式名称
                authItem.type = StringUtils.parseIntAtIndex(stss[i], 3, ',');       //验证方式
                StringUtils.parseIntAtIndex(stss[i], 2, ',');
                authCodeList.put(i, authItem);
            }
        }
        // Both views depend on the lists filled above, and updateAuthCodeView also sets safeType,
        // so this step must come last.
        updateAuthCodeView();
        updateBranchView();
    }

    /**
     * Scans slots 0 to COUNTGP and removes the first saved entry whose name equals the login
     * account, then appends the account as a new slot. For example, with COUNTGP 3 and the account
     * in slot 2, slot 2 is removed, the account is written to slot 4 and 4 is stored.
     */
    private void saveAccount() {

        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson,storage,"GP_Account"+i) != null) {
                Account accountTemp = AccountStore.loadAccount(gson,storage,"GP_Account"+i);
                if (TextUtils.equals(accountTemp.accName, account)) {
                    AccountStore.removeAccount(storage,"GP_Account"+i);
                    break;
                }
            }
        }
        saveAccountInfo();
        app.spUtils.putInt("GPACCOUNTVELUE",app.COUNTGP);



    }

    /**
     * Persists the spinner position only when a branch is required, so loadBranchIndex can restore
     * it next time.
     */
    private void saveBusinessCode() {
        if (needsBranch == 1) {
            app.spUtils.putInt("Busines_Code", selectedBranchIndex);
        }
    }

    /**
     * Reads the "need branch" flag from the trade config. When it is set, the DepAccount count and
     * the keys dep1..depN are read from the zhongtai ini into "name,code" strings. For example,
     * count 2 reads dep1 and dep2 into indexes 0 and 1.
     */
    private void updateBranchView() {
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();
        if (TextUtils.equals(tradeCfg.getValue("login", "是否需要设置营业部", "no"), "yes")) {
            needsBranch = 1;
        } else {
            needsBranch = -1;
        }
        if (needsBranch == 1) {
            branchLayout.setVisibility(View.VISIBLE);
            tradeZtIni = app.getTradZtMIniFile();
            int count = tradeZtIni.getInt("trade_zhongtai", "DepAccount", 0);
            depositBranches = new String[count];
            for (int i = 0; i < count; i++) {
                String key = "dep" + (i + 1);
                String value = tradeZtIni.getValue("trade_zhongtai", key, "");
                if (value.length() > 0) {
                    String name = StringUtils.extractToken(value, 1, ',');
                    int code = StringUtils.parseIntAtIndex(value, 3, ',');
                    depositBranches[i] = name + "," + code;
                }
            }
            branchAdapter = new BranchAdapter();
            branchSpinner.setAdapter(branchAdapter);
            branchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The chosen branch code (the text after the comma) goes into app.yybCode,
                    // which sendLoginRequest sends as code_yyb. A null slot leaves the previous
                    // code in place.
                    selectedBranch = depositBranches[position];
                    selectedBranchIndex = position;
                    if (selectedBranch != null) {
                        app.yybCode = selectedBranch.split(",")[1];
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the position saved by saveBusinessCode for the same branch list.
            branchSpinner.setSelection(loadBranchIndex());
            return;
        }
        branchLayout.setVisibility(View.GONE);
    }

    /**
     * One parsed config entry: the label shown in a chooser and the numeric type that gets stored
     * and sent.
     */
    private class AuthItem {
        public int type;
        public String label = "";
    }

    /**
     * Reads the static depositBranches array directly. getItem and getItemId both return the
     * position, so the selection listener indexes the array itself.
     */
    private class BranchAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return depositBranches == null ? 0 : depositBranches.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Standard holder reuse: a recycled row keeps its TextView in the tag, so findViewById
            // runs only for newly inflated rows.
            if (convertView == null) {
                convertView = LayoutInflater.from(appContext).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                vh = new ViewHolder();
                vh.textView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            String branch = depositBranches[position];
            // A null slot shows an empty label. Otherwise the text before the first comma, the
            // branch name, is displayed.
            String[] items = branch == null ? new String[]{""} : branch.split(",");
            vh.textView.setText(""+items[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }



    /**
     * Increments COUNTGP before saving, so the new entry takes the slot after the previous
     * highest. It stores the name, the password and one Shares per shareholder code in
     * gpAccountInfo.
     */
    private void saveAccountInfo() {
        app.COUNTGP++;
        Account account = new Account();
        String count = this.account;
        String pwd = this.password;
        account.accName = count;
        account.accPwd = pwd;
        for (AccountInfo.StockHolderInfo stockholder:app.gpAccountInfo.gdzhList) {
            String gdh = stockholder.gdzh;
            Shares shares = new Shares();
            shares.shaName = gdh;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account,gson,storage,"GP_Account"+app.COUNTGP);
    }


    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // The timestamp is stored as encrypted text under "login_time_gp" in this fixed pattern,
        // for example "2000-01-31 09:05:00".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(new Date());
        DebugLog.logError("当前时间："+date);
        app.spUtils.putEncryptedString("login_time_gp", ""+date);
    }

    /**
     * Picks the verification type: the saved "auth_code_gp" value, or else the first entry. With
     * several options, the chooser button shows the matching label. Type 0 shows a numeric captcha
     * with its image, and any other type shows a numeric password field with no image and clears
     * the box.
     */
    private void updateAuthCodeView() {
        if (authCodeList.size() > 0) {
            int safeTypes = app.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (safeTypes == -1) {
                safeTypes = authCodeList.get(0).type;
            }
            if (authCodeList.size() != 1) {
                for (int i = 0; i < authCodeList.size(); i++) {
                    if (authCodeList.get(i).type == safeTypes) {
                        checkButton.setText(authCodeList.get(i).label);
                        break;
                    }
                }

                if (safeTypes == 0) {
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
                // With a single option the saved choice is ignored and that option's type is used.
                // The chooser button is hidden only when that type is 0.
                safeTypes = authCodeList.get(0).type;
                if (authCodeList.get(0).type == 0) {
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
                    checkButton.setText(authCodeList.get(0).label);
                }
            }
            // safeType changes only when at least one verification mode is configured; otherwise
            // it keeps its previous value.
            safeType = safeTypes;
        }
    }
    /**
     * 选择股票登录验证方式,并存储选择的安全方式
     * @param authCodeList 验证方式列表
     */
    private void showAuthTypeDialog(final SparseArray<AuthItem> authCodeList) {
        String[] arrayList = new String[authCodeList.size()];
        int currectIndex = 0;
        for (int i = 0; i < authCodeList.size(); i++) {
            if (authCodeList.get(i).type == safeType) {
                currectIndex = i;
            }
            arrayList[i] = authCodeList.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(arrayList, currectIndex, (content, position) -> {
            app.spUtils.putInt("auth_code_gp", authCodeList.get(position).type);
            safeType = authCodeList.get(position).type;
            if (authCodeList.get(position).type == 0) {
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
            checkButton.setText(content);
        });
        dialog.show();

    }

    /**
     * Same pattern as the verification chooser. The chosen account type is saved under
     * "account_type_gp", becomes accountType (sent as the login type) and updates the label, where
     * 7 means customer number.
     */
    private void showAccTypeDialog(final SparseArray<AuthItem> authTypeList) {
        String[] arrayList = new String[authTypeList.size()];
        int currectIndex = 0;
        for (int i = 0; i < authTypeList.size(); i++) {
            if (authTypeList.get(i).type == accountType) {
                currectIndex = i;
            }
            arrayList[i] = authTypeList.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(arrayList, currectIndex, (content, position) -> {
            app.spUtils.putInt("account_type_gp", authTypeList.get(position).type);
            accountType = authTypeList.get(position).type;
            if (authTypeList.get(position).type == 7) {
                accTypeText.setText("账户类型(客户号)");
            } else {
                accTypeText.setText("账户类型(资金账号)");
            }
        });
        dialog.show();

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // With the SMS switch on and no phone saved, phone verification opens first under request
        // code 1. Cancelling it finishes this screen through onActivityResult.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
            Intent intent = new Intent(this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        // The layout is set here, so the findViewById calls in initParams need this method to have
        // run first.
        setContentView(R.layout.ql_activity_login_gp);
        mobileApp = QlMobileApp.getInstance();
    }
    @Override
    protected void initOther() {
        backButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginOnLayout.setOnClickListener(this);
        branchLayout.setOnClickListener(this);
        branchArrow.setOnClickListener(this);
        accountIcon.setOnClickListener(this);
        accountIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearText.setOnClickListener(this);
    }

    /**
     * Lists every saved stock server by its second '|' field and marks the one currently
     * connected. Picking a row connects to that single entry only. An empty or missing list shows
     * nothing.
     */
    private void showAddressDialog() {
        final List<String> addrList = app.spUtils.getStringList("addr_trade_gp");
        String arry = app.mConnectAddress.gpAddress;
        if (addrList == null || addrList.size() < 1) {
            return;
        }
        List<String> arrays = new ArrayList<>();
        int selectIndex = 0;
        int index = 0;
        for (String adr: addrList) {
            String newAddr = StringUtils.extractToken(adr, 2, '|');
            // The match is against the whole saved entry, so the current server is recognised only
            // when gpAddress equals the stored string exactly.
            if (TextUtils.equals(adr, arry)) {
                newAddr += " (当前连接服务器)";
                selectIndex = index;
            }
            arrays.add(newAddr);
            index++;
        }
        addrDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(CaiFuLoginForGPActivity.this);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(arrays, selectIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String content, int index) {
                List<String> list = new ArrayList<>();
                list.add(addrList.get(index));
                DebugLog.logInfo("address==选择==>" + list.get(0));
                connectTrade(list);
                addrDialogShowing = false;
            }
        });
        // Closing the chooser any way, including without a pick, clears the flag so later errors
        // can show again.
        dialog.setOnDismissListener(d -> addrDialogShowing = false);
        dialog.show();
    }

    /**
     * Shows one error dialog at a time: an open one is closed and replaced. OK leads to the server
     * chooser so the user can try another address. Failures to show are logged rather than thrown.
     */
    private void showErrorDialog(String message) {
        if (addrDialogShowing) {
            return;
        }
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(this, "提示", message, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressDialog();
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }


    TextWatcher authTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearText.setVisibility(View.VISIBLE);
            } else {
                clearText.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Request code 1 is used for both phone verification and account management, so a cancel from
     * either closes this screen. Result 577 carries a chosen account, which is kept raw and shown
     * masked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            zjzhAccount = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    /**
     * Login is checked in this order: network, empty account, masked-account recovery, empty
     * password, captcha, then the phone-state permission. Only the permitted branch connects at
     * once; a request goes to onRequestPermissionsResult with code 122.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) {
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
            // The typed text and the stored zjzhAccount go through StringUtils.fallbackIfMasked.
            // The result is the account used for the login request and for saving.
            this.account = StringUtils.fallbackIfMasked(account,zjzhAccount);
            if (TextUtils.isEmpty(password)) {
                showToastMessage("输入密码不能为空！");
                return;
            }
            if (!checkAuthCode()) {
                return;
            }
            // With the permission granted, device identifiers are read now and stored on app, from
            // where sendLoginRequest copies them into the login bean.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(activity);
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                connectTrade(addrList);
            }
        } else if (id == R.id.layout_logingp_on) {
            // A new popup is created on each tap, so its isShowing check is made on the fresh
            // instance. The minutes chosen are shown, saved encrypted and copied to
            // ProgressTimeGP.
            popupWindow = new LoginProgressPopup(this, 1);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(loginOnLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String time) {
                        minuteText.setText(time + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeGP_progress",time);
                        app.ProgressTimeGP = time;
                    }
                });
            }
        } else if (id == R.id.tv_back) {
            setCancelResult();
            finish();
        } else if (id == R.id.iv_yyb2) {
            branchSpinner.performClick();
        } else if (id == R.id.iv_user) {
            // Opens account management. A chosen account returns with result 577 and replaces the
            // account field.
            Intent intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 1);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // The account-type and verification choosers open only when more than one option is
            // configured.
            if (accTypeList.size() <= 1) {
                return;
            }
            showAccTypeDialog(accTypeList);
        } else if (id == R.id.bt_check) {
            if (authCodeList.size() <= 1) {
                return;
            }
            showAuthTypeDialog(authCodeList);
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    /**
     * The IP address is read inside the CallbackUtil callback, and sendLoginRequest is then called
     * from there with the same account, password and type.
     */
    public void requestLogin(String account, String pwd, int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                sendLoginRequest(account, pwd, type, ip);
            }
        });
    }

    /**
     * Builds the TradeLoginBean from the form, the saved phone, the device identifiers, the branch
     * code and the config file version. After login is called, the bean is saved as encrypted JSON
     * under "gplogin_info".
     */
    private void sendLoginRequest(String account, String pwd, int type, String ip) {
        app.mTradegpNet.setHandler(handler);

        TradeLoginBean mTradeLoginBean = new TradeLoginBean();
        mTradeLoginBean.type = type;
        mTradeLoginBean.att = 0;
        mTradeLoginBean.market = 0;
        mTradeLoginBean.account = account;
        mTradeLoginBean.tradePwd = pwd;
        mTradeLoginBean.phone = app.spUtils.getString2("phone");
        mTradeLoginBean.ip = ip;
        mTradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(this);
        mTradeLoginBean.imei = app.IMEI;
        mTradeLoginBean.imsi = app.IMSI;
        mTradeLoginBean.iccid = app.ICCID;
        mTradeLoginBean.lineNumber = app.LINENUMBER;
        mTradeLoginBean.version = "V5.4.0.63(20210309)";
        mTradeLoginBean.code_yyb = app.yybCode;
        mTradeLoginBean.phoneOs = android.os.Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only type 4 sends the verification box text as safePwd. Type 0 has already been checked
        // locally and every other type sends an empty string.
        if (safeType == 4) {
            mTradeLoginBean.safeType = safeType;
            mTradeLoginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            mTradeLoginBean.safeType = safeType;
            mTradeLoginBean.safePwd = "";
        }
        mTradeLoginBean.fileVersion = app.fileVersion;
        app.mTradegpNet.login(mTradeLoginBean);
        app.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(mTradeLoginBean));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QlMobileApp mApp = QlMobileApp.getInstance();
        // When the config turns it on, FLAG_SECURE keeps screenshots and screen capture away from
        // this password screen.
        if (mApp.mConfigInfo.getScreensInPwdDisabled()) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

    }


    /**
     * Runs on the main thread. A null broker is ignored; otherwise the screen switches to the
     * broker, and its code and name are saved for initBrokers next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent mEvent) {
        BrokersInfo mBroker = mEvent.getBrokers();
        if (mBroker == null) return;
        showBroker(mBroker);
        app.spUtils.putInt("brokers_code", mBroker.qsdm);
        app.spUtils.putEncryptedString("brokers_name", mBroker.qsName);
    }


    /**
     * Sets the broker name and icon ("appicon_" plus the code, or the default icon when no
     * resource exists). It gathers matching server entries from the saved list and from the
     * brokers.cfg asset, saves them as the stock server list, then reloads that broker's config.
     */
    private void showBroker(BrokersInfo mBroker) {
        this.brokerNameText.setText(mBroker.qsName);
        app.mBrokersInfo = mBroker;
        String iconName = "appicon_" + mBroker.qsdm;
        int imgId = getResources().getIdentifier(iconName, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        this.brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        List<String> newAddrs = new ArrayList<>();
        HashSet<String> set = new HashSet<>();
        // 获取本地保存的对应券商的服务器地址
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG,"serverAddrList="+serverAddrList);
            // Keys addr1..addrN are read, where N is the number of '|' characters in the text.
            // Reading stops at the first missing key. Kept entries contain the broker name and not
            // "期权", which removes options servers.
            int len = countSubstring(serverAddrList, "|");
            for (int i = 1; i <= len; i++) {
                String address = "addr" + i;
                String newAddr = StringUtils.extractField(serverAddrList, address, '=', ',');
                if (TextUtils.isEmpty(newAddr)){
                    break;
                }
                if (newAddr.contains(mBroker.qsName) && !newAddr.contains("期权")) {
                    DebugLog.logInfo(TAG,"serveraddr:"+newAddr);
                    set.add(newAddr);
                }
            }
        }

        IniFile brokers = new IniFile();
        String brokersCfg = brokers.readAsset(appContext, "brokers.cfg");
        brokers.parse(brokersCfg);
        String addrList = brokers.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG,"addrList=" + addrList);
        int len = countSubstring(addrList, "|");
        for (int i = 1; i <= len; i++) {
            String address = "addr" + i;
            String newAddrs1 = StringUtils.extractField(addrList, address, '=', ',');
            if (TextUtils.isEmpty(newAddrs1)){
                break;
            }
            if (newAddrs1.contains(mBroker.qsName) && !newAddrs1.contains("期权")) {
                DebugLog.logInfo(TAG,"localaddr:"+newAddrs1);
                set.add(newAddrs1);
            }
        }
        // The HashSet removes entries found in both sources, and its iteration order sets the list
        // order that is saved and offered in the chooser.
        newAddrs.addAll(set);
        for (String str : newAddrs) {
            DebugLog.logInfo(TAG,"Final addr--->"+str);
        }
        app.spUtils.putStringList(newAddrs, "addr_trade_gp");
        this.addrList = filterAddresses(newAddrs, app.spUtils.getString2("select_addr_trade_gp"));
        DebugLog.logInfo(TAG,"读取配置文件:" + "trade_server" + mBroker.qsdm + ".ini");
        // 切换为该券商的配置文件
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadConfig();

    }

    /**
     * Counts occurrences of str2 in str1, starting each search one character after the previous
     * match, so overlapping matches also count. -2 is only a start marker that makes the first
     * search begin at index 0. For "a|b|c" with "|" the result is 2.
     */
    private int countSubstring(String str1, String str2) {
        int counter = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = str1.indexOf(str2, index + 1);
            if (index != -1) {
                counter++;
            }
        }
        return counter;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // Granted or not, the connection goes ahead. A denial only replaces the
                // identifiers with placeholder strings and empty values in the login bean.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//点击允许
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTrade(addrList);
                } else {//点击拒绝
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(addrList);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onMessage(Message msg) {
        // Codes 100, 102, 107 and 205 are handled. Every failure path (102, 107, 205) draws a new
        // captcha, so a code typed for the failed attempt cannot be reused.
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 0) {
                    // The password is read again, and the verification box text is taken as the
                    // command password, just before login is requested with the account resolved
                    // in onClick.
                    password = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    requestLogin(account, password, accountType);
                } else if (msg.arg1 == 1) {//登录成功
                    dismissLoading();
                    // The chosen verification and account types and both passwords are copied into
                    // the logged-in account info. The requestMutual, requestProtocol and
                    // sendModifyPwd calls read the password from there.
                    app.gpAccountInfo.mBasicInfo.safeType = safeType;
                    app.gpAccountInfo.mBasicInfo.accountType = accountType;
                    mobileApp.echoInfo = mobileApp.gpAccountInfo.mBasicInfo.getEchoInfo();
                    app.gpAccountInfo.mBasicInfo.PassWord = password;
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.spUtils.putBoolean("isRemindLastLoginInfor",true);

                    String accountHint = mobileApp.gpAccountInfo.mBasicInfo.AccountHint;
                    // A non-empty account hint is shown first, and its button leads to
                    // showRiskInfo. Without a hint the risk step runs at once.
                    if(!TextUtils.isEmpty(accountHint)) {
                        Bundle args = new Bundle();
                        args.putString("dialog_content", accountHint);
                        args.putString("dialog_button", getString(R.string.ql_ok));

                        SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
                        dialog.setButtonListener(button -> {
                            dialog.dismiss();
                            showRiskInfo();
                        });

                        dialog.show(getSupportFragmentManager(), "accounthint");

                    } else {
                        showRiskInfo();
                    }
                } else if (msg.arg1 == 25) {//认证口令修改成功
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    // The new command password from modfiyPwd is recorded, and the session starts
                    // now, which is the continuation of goNextStep for loginType "1".
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    saveBusinessCode();
                    finish();
                } else if (msg.arg1 == 36) {//获取风险测评试题
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    // Rebuilds the question list from the record set, one question per row, each
                    // titled with its number, then asks for the answers with the same
                    // protocolIndex.
                    int totalSize = recordSet.getCount();
                    for (int i = 0; i < totalSize; i++) {
                        recordSet.getNumber(i);
                        int questId = recordSet.getLength(682);
                        String questTitle = recordSet.getText(685);
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questId;
                        data.title = questId + "、" + questTitle;
                        riskQuestions.add(data);
                    }
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {//获取风险测评答案
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    int totalSize = recordSet.getCount();
                    for (int i = 0; i < totalSize; i++) {
                        recordSet.getNumber(i);
                        String answer = recordSet.getText(687);
                        // Answer rows are grouped four to a question in row order: rows 0-3 go to
                        // question 0, and row 5 goes to question 1.
                        int index = i / 4;
                        riskQuestions.get(index).chooseItem.add(answer);
                    }
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) {//获取风险测评试卷
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    String paperTitle = recordSet.getText(693);

                    try {
                        Intent intent = new Intent(CaiFuLoginForGPActivity.this, RiskCheckActivity.class);
                        Bundle data = new Bundle();
                        data.putString("paper_title", paperTitle);
                        data.putString("protical_index", protocolIndex);
                        data.putInt("from_where", 2);
                        data.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(data);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
            case 102:
                if (msg.obj instanceof String && !isSubHandError) {
                    String result = (String) msg.obj;
                    // Special case: when ini qsdm is 34, the reply says the account is bound to a
                    // machine and safeType is not yet 1, safeType becomes 1 and login is retried.
                    // The retry has safeType 1, so this branch cannot loop.
                    if (iniFile.getInt("login", "qsdm", 0) == 34 && result.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        requestLogin(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection failure gets the dialog that offers another server. Other text
                    // is toasted, unless an error dialog is already open.
                    if (result.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (dialogUtils == null || !dialogUtils.isShowing()) {
                        showToast(((String) msg.obj));
                    }
                }
                refreshAuthCode();
                break;
            case 107:
                // Clears the stock-login flag first. arg1 1 gets the server-choice dialog, and any
                // other reply with a string shows it as a toast.
                this.app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToastMessage(((String) msg.obj));
                }
                refreshAuthCode();
                break;
            case 205:
                dismissLoading();
                // Separates a server failure, which offers another server, from a device with no
                // network, which only gets a toast.
                if (DeviceInfoUtil.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Each request below first points the network handler here so its reply reaches onMessage, and
     * sends the account's ZJZH and stored password with one extra value. This one sends the
     * pressed risk-dialog button key.
     */
    private void requestMutual(String mutualType) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        info.mutualValue = mutualType;
        mobileApp.mTradegpNet.querySdxG(info);
    }

    /**
     * Sends the protocol index from the risk dialog. The question, answer and paper replies (arg1
     * 36, 37, 39) continue the chain with requestAnswers and requestPaper, which reuse
     * protocolIndex.
     */
    private void requestProtocol(String index) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = index;
        mobileApp.mTradegpNet.querySdxE(info);
    }

    private void requestAnswers(String index) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = index;
        mobileApp.mTradegpNet.querySdxD(info);
    }

    private void requestPaper(String index) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = index;
        mobileApp.mTradegpNet.querySdxB(info);
    }
    /**
     * Sends the old and new passwords with the given type (4 when called from modfiyPwd), together
     * with the logged-in account and trade password. Success arrives as what 100, arg1 25.
     */
    private void sendModifyPwd(String pwd,String newPwd,int type) {
        app.mTradegpNet.setHandler(handler);
        ModfiyPwdBean mModfiyPwdBean = new ModfiyPwdBean();
        mModfiyPwdBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        mModfiyPwdBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        mModfiyPwdBean.pwd = pwd;
        mModfiyPwdBean.newPwd = newPwd;
        mModfiyPwdBean.pwdType = type;
        app.mTradegpNet.changePassword(mModfiyPwdBean);
    }

}
