/*
 * Login screen for the stock-trading account. It collects an account, a password and a second
 * factor, which is either a captcha drawn on the device or a typed command code, then connects to
 * a trade server and logs in. Startup loads the broker, the account types, the security modes and
 * the branch list from config, and fills the account box. A login click checks the input, gathers
 * device identifiers and calls connectTradeServer; the connection then posts Messages that
 * onMessage turns into the login request, a forced command-code change, or an error prompt. On
 * success startTradeSession saves the account history and moves to the next screen chosen by the
 * caller's fromWhere code, while state is shared through the app singleton and the safeType and
 * accountType fields.
 */
package com.sellalia.ui.pingan.login;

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
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.policy.activity.QLPolicyTradeActivity;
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
 * Each clickable widget that belongs to the screen registers this activity as its listener, and
 * onClick tells them apart by view id.
 */
public class PingAnLoginForGPActivity extends BaseActivity implements View.OnClickListener {


    private static final String TAG = PingAnLoginForGPActivity.class.getSimpleName();
    private EditText accountEdit;
    private EditText pwdEdit;
    private Button loginButton;
    private Spinner branchSpinner;
    private ImageView branchPickIcon;
    private ImageView accountPickIcon;
    private TextView titleView;
    private TextView backView;
    private EditText authCodeEdit;
    private ImageView authCodeImage;
    private Button authCheckButton;
    private String zjzhAccount;
    private String commandPwd;
    private TextView accountTypeView;
    private TextView brokerNameView;
    private ImageView brokerIcon;
    private RelativeLayout branchLayout;
    private LinearLayout loginOnLayout;
    private TextView minuteView;
    private RelativeLayout authCodeLayout;
    private TextView clearButton;
    /**
     * Taken from the "from_which_page" intent extra, or -1 when the extra is missing.
     * startTradeSession uses it to choose the result code or the next screen, and setCancelResult
     * uses it on back.
     */
    private int fromWhere = -1; // 调用本页面的源头
    /**
     * Candidate server addresses handed to connectTradeServer. filterAddresses narrows the list to
     * the one entry matching the server the user picked, when that entry exists.
     */
    private List<String> addressList;
    private DialogUtils dialog;
    LoginProgressPopup progressPopup;
    public PreferenceHelper storage;
    /**
     * True while the server-choice dialog is open, so that showDialog does not stack a
     * connection-failure prompt on top of it. It is cleared by a choice, by dismissing the dialog,
     * and by every call to connectTradeServer.
     */
    private boolean addressPicking = false;

    /**
     * Json解析引擎
     */
    public Gson gson = new Gson();

    /**
     * One option parsed from a config entry: the label shown in a chooser and the numeric code
     * sent to the server or saved in preferences.
     */
    private class TypeOption {
        public String label = "";
        public int code;
    }

    /**
     * 营业部集合
     */
    private static String[] depList = null;
    /**
     * 营业部Adapter
     */
    private BranchAdapter branchAdapter = null;
    /**
     * 是否设置营业部
     */
    private int needBranch = -1; // 1表示显示，-1表示隐藏
    /**
     * 单项营业部
     */
    private String branchItem = "";
    /**
     * 营业部索引
     */
    private int branchIndex = -1;
    /**
     * 验证码模式:0:不用，1:要用验证码
     */
    private int authCodeMode = -1;
    /**
     * 验证码实例
     */
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();
    /**
     * Fetched lazily from the app. applyBrokerInfo replaces it after resetConfigurationFile, so
     * the next parse reads the newly chosen broker's file.
     */
    private IniFile tradeCfg = null;

    /**
     * 账户类型和认证类型
     */
    private SparseArray<TypeOption> loginAccountTypes = new SparseArray<>();
    /**
     * Both arrays are keyed by position 0..n-1, so get(i) works like a list index; a key that is
     * not present yields null.
     */
    private SparseArray<TypeOption> authCodeTypes = new SparseArray<>();

    /**
     * The real account used for login and history; the account box may show a masked form of it.
     */
    private String account;
    private String password;
    /**
     * The captcha text generated most recently; checkAuthCode compares the typed value against it.
     */
    private String authCode;
    protected IniFile zhongtaiIni;

    /**
     * 当前使用的是密码还是验证码登录
     */
    private int safeType;
    /**
     * Login account-type code, sent as TradeLoginBean.type. Code 7 makes the label read customer
     * number; any other code reads fund account.
     */
    private int accountType;


    @Override
    protected void initView() {


    }

    /**
     * Only the caller with code 2 gets an explicit RESULT_CANCELED; every other caller keeps the
     * default result.
     */
    private void setCancelResult() {
        switch (fromWhere) {
            case 2:
                setResult(RESULT_CANCELED);
                break;
            default:
                break;
        }
    }

    /**
     * Runs after a successful login. It stores the account, moves it to the newest history slot,
     * sets the caller's result or opens the next screen, then saves the login time and branch and
     * finishes.
     */
    private void startTradeSession() {
        DebugLog.logInfo(TAG, "fromWhere:" + fromWhere);
        // initListener reads this key on the next visit to prefill the account box.
        this.app.spUtils.putEncryptedString("account_gp", account);
        removeSavedAccount();
        switch (fromWhere) {
            case 2:
                setResult(RESULT_OK);
                break;
            case 3:
                finish();
                break;
            case 5:
                Intent intent1 = new Intent(this, LockUnlockActivity.class);
                startActivity(intent1);
                break;
            case 10:
                setResult(988);
                break;
            case 9:
                setResult(RESULT_OK);
                break;
            case 14:
                Intent intent = new Intent(this, TradeActivity.class);
                intent.putExtra("trade_index", 1);
                startActivity(intent);
                break;
            case 18:
                // Code 18 requires the options account and the stock account to have the same
                // holder name. On a mismatch it clears the login flag, cancels pending requests
                // and returns before the time is saved or the screen is finished, so the user
                // stays on this screen.
                if (!TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME, app.gpAccountInfo.mBasicInfo.NAME)) {
                    showToastMessage("期权与股票账户不一致");
                    app.isGpLogin = false;
                    app.mTradegpNet.cancelPending();
                    return;
                } else {
                    Intent intent2 = getIntent();
                    intent2.setClass(this, QLPolicyTradeActivity.class);
                    startActivity(intent2);

                }
                break;
            default:
                break;
        }
        // Every path except the code-18 mismatch reaches these saves and the finish.
        saveLoginTime(); // 保存登录时间
        saveBusinessCode();
        finish();
    }

    /**
     * 检查验证码
     *
     * @return true:正确，false:错误
     */
    private boolean checkAuthCode() {
        // Only the captcha mode (safeType 0) is checked here. A command code is verified by the
        // server instead.
        if (safeType != 0) { // 非用验证码登录
            return true;
        }

        String authCode = authCodeEdit.getText().toString().trim();

        // When the config turns captcha off, its box stays hidden, so any typed value is ignored.
        if (authCodeMode != 1) {
            return true;
        }

        if (authCode.length() < 1) {
            showToast("请输入验证码!");
            return false;
        }

        // this.authCode is the generated text and the local authCode is what the user typed,
        // trimmed. A mismatch regenerates the captcha, so the old code cannot be tried again.
        if (!this.authCode.equals(authCode)) {
            showToast("验证码不正确!");
            refreshAuthCode();
            return false;
        }

        return true;
    }

    /**
     * 动态获取验证码/点击刷新验证码
     */
    private void refreshAuthCode() {
        // Produces a new four-character code and shows it as the image background.
        authCode = authCodeGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(authCodeGenerator.createCaptchaImage(authCode));
        authCodeGenerator.createCaptchaImage(authCode).getBitmap().recycle();
        // Debug builds prefill the box with the answer in captcha mode. Release builds always
        // clear the box, and that clears a typed command code too when an error handler calls this
        // method.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(authCode);// 验证码
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * 获取营业部代码编号
     */
    private int getBusinessCode() {
        // The stored value is the spinner position that saveBusinessCode wrote, and
        // setupBranchView uses it as the initial selection.
        if (!TextUtils.isEmpty(app.spUtils.getInt("Busines_Code") + "")) {
            return app.spUtils.getInt("Busines_Code");
        } else {
            return 0;
        }
    }

    @Override
    protected void initListener() {
        // initBrokers may call applyBrokerInfo, which already reloads the config for the saved
        // broker; the next call then parses it again for the current state.
        initBrokers();
        loadLoginConfig();
        titleView.setText(R.string.ql_gp_trade_login);

        // 期权传递的资金账号
        String zjzh = getIntent().getStringExtra("account_gp_zjzh");
        // A caller with code 3 starts with a blank account. Other callers without the extra get
        // the last account that logged in successfully.
        if (TextUtils.isEmpty(zjzh)) {
            if (fromWhere == 3) {
                zjzh = "";
            } else {
                zjzh = this.app.spUtils.getString("account_gp");
            }

        }
        // The real number is kept in zjzhAccount while the box shows it masked; onClick recovers
        // it through fallbackIfMasked.
        zjzhAccount = zjzh;
        accountEdit.setText(StringUtils.maskMiddle(zjzh));
        // Puts the cursor at the end of the shown text.
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());

        // authCodeMode comes from the LoginAuthCode config in initParams; only value 1 shows the
        // captcha row.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // A session timeout in minutes that the user saved earlier takes precedence over the app
        // default, and it is copied into the app so both agree.
        String progress = this.app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progress)) {
            minuteView.setText(progress + "分钟");
            this.app.ProgressTimeGP = progress;
        } else {
            minuteView.setText(this.app.ProgressTimeGP + "分钟");
        }


        // applyBrokerInfo saved these addresses; filterAddresses keeps only the server the user
        // picked, when it is present.
        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));

    }


    @Override
    protected void initParams() {
        // A missing extra yields -1, which matches no case in startTradeSession.
        fromWhere = getIntent().getIntExtra("from_which_page", -1);
        // Defaults to 0, which hides the captcha row in initListener.
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);

        // These findViewById calls find views only after initData has set the layout.
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        pwdEdit = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        loginOnLayout = findViewById(R.id.layout_logingp_on);
        minuteView = findViewById(R.id.tv_logingp_minute);
        branchSpinner = findViewById(R.id.spinner_yyb);
        TextView branchLabel = findViewById(R.id.tv_yyb);
        branchLayout = findViewById(R.id.rl_yyb_code);
        branchPickIcon = findViewById(R.id.iv_yyb2);
        accountPickIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearButton = findViewById(R.id.tv_clear);
        storage = PreferenceHelper.getInstance(this);
        // Restores the count of saved accounts. removeSavedAccount scans slots up to this count,
        // and saveNewAccount writes the next one.
        this.app.COUNTGP = this.app.spUtils.getInt("GPACCOUNTVELUE");
        authCheckButton = findViewById(R.id.bt_check);
        // Shows or hides the clear button as the account text changes.
        accountEdit.addTextChangedListener(accountWatcher);
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginOnLayout.setOnClickListener(this);
        branchLayout.setOnClickListener(this);
        branchPickIcon.setOnClickListener(this);
        accountPickIcon.setOnClickListener(this);
        accountPickIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is visible only while the account box holds text.
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    public void initBrokers() {
        // Broker selection applies only when the config's login/qsdm is 0; any other value, or a
        // missing key (-1), leaves the broker fixed and skips this setup.
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        // A non-zero saved code means the user picked a broker earlier. The info is rebuilt from
        // preferences and applied as if it had just been chosen.
        if (this.app.spUtils.getInt("brokers_code") != 0) {
            this.app.mBrokersInfo = new BrokersInfo();
            this.app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            this.app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            applyBrokerInfo(this.app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);

        // The account row opens the broker picker only while no broker is set or no trade session
        // is active.
        if (this.app.mBrokersInfo == null || !this.app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }

    }

    /**
     * The picker's choice comes back as a BrokersEvent handled by onEvent, not as an activity
     * result.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };

    @Override
    protected void initData(Bundle savedInstanceState) {
        // With the SMS switch on and no phone saved, phone verification opens first. If it returns
        // cancelled, onActivityResult finishes this screen.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(this.app.spUtils.getString("phone"))) {
            Intent intent = new Intent(this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        setContentView(R.layout.ql_activity_login_gp);
    }


    /**
     * Replaces any prompt that is still showing with a new one. OK opens the server picker, so the
     * user can retry on another address.
     */
    private void showDialog(String dialogText) {
        if (addressPicking) {
            return;
        }

        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(this, "提示", dialogText, null, true);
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
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Messages come from the trade connection, which gets this handler in connectTradeServer,
     * sendLoginRequest and changePassword. Group 100 carries progress steps in arg1, and 102, 107
     * and 205 are failures.
     */
    @Override
    public void onMessage(Message message) {
        switch (message.what) {
            case 100:
                switch (message.arg1) {
                    case 0:
                        // arg1 0 sends the login. The password is read again, and the auth box is
                        // kept as commandPwd so it can be stored after success.
                        password = pwdEdit.getText().toString().trim();
                        commandPwd = authCodeEdit.getText().toString().trim();
                        loginInBackground(account, password, accountType);
                        break;
                    case 1:
                        dismissLoading();
                        // The login succeeded, and the credentials and modes are kept on the
                        // account info for later requests.
                        this.app.gpAccountInfo.mBasicInfo.safeType = safeType;
                        this.app.gpAccountInfo.mBasicInfo.accountType = accountType;
                        this.app.gpAccountInfo.mBasicInfo.PassWord = password;
                        this.app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                        // loginType "1" forces a command-code change first. isGpLogin stays false
                        // until group 100 with arg1 25 reports the change done.
                        if ("1".equals(this.app.gpAccountInfo.mBasicInfo.loginType)) {
                            showChangePwdDialog();
                        } else {
                            this.app.isGpLogin = true;
                            startTradeSession();
                        }
                        break;
                    case 25:
                        // The command-code change succeeded, and the new code from modfiyPwd
                        // becomes the stored one.
                        String text = "认证口令修改成功，请下次使用修改后的新认证口令登录交易";
                        showToastMessage(text);
                        this.app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                        this.app.isGpLogin = true;
                        startTradeSession();
                        saveLoginTime();
                        saveBusinessCode();
                        finish();
                        break;
                }
                break;
            case 102:
                // Only String payloads are handled, and only while the base class's isSubHandError
                // flag is clear; the captcha is refreshed either way.
                if ((message.obj instanceof String) && !isSubHandError) {
                    String errorMsg = (String) message.obj;
                    // For broker code 34, a machine-binding error switches safeType to 1 and
                    // resends the login once. A second failure while in mode 1 falls through to
                    // the normal error display, so the retry cannot loop.
                    if (iniFile.getInt("login", "qsdm", 0) == 34 &&
                            errorMsg.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginInBackground(account, password, accountType);
                        return ;
                    }
                    dismissLoading();
                    // A connection failure opens the prompt that leads to the server picker
                    // instead of showing a toast.
                    if (errorMsg.contains("连接交易服务器失败")) {
                        showDialog("连接交易服务器失败!");
                        return;
                    }
                    // The toast is skipped while a prompt is already on screen.
                    if (dialog == null || !dialog.isShowing()) {
                        showToast((String) message.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 107:
                // Group 107 ends the login attempt. arg1 1 is treated as a connection failure and
                // offers the server picker; otherwise the server's text is shown.
                this.app.isGpLogin = false;
                dismissLoading();
                if (message.arg1 != 1) {
                    if (message.obj instanceof String) {
                        showToastMessage((String) message.obj);
                    }
                } else {
                    showDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 205:
                dismissLoading();
                // Telling the two cases apart sends the user to the server picker only when the
                // device has a network.
                if (DeviceInfoUtil.isNetworkAvailable(activity)) {
                    showDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * 统计target在text中出现的次数
     */
    private int countOccurrences(String text, String target) {
        // -2 marks the first pass; it becomes -1 and then 0 after the increment, so the first
        // search starts at index 0.
        int index = -2;
        int count = 0;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index++;
            index = text.indexOf(target, index);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * The dialog's confirm action runs modfiyPwd with the inflated view, so its three fields are
     * read at confirm time.
     */
    private void showChangePwdDialog() {
        View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog changeDialog = new MultiFunctionDialog(this);
        changeDialog.setDialogTitle("修改口令");
        changeDialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int which) {
                modfiyPwd(view);
            }
        });
        changeDialog.show();
    }

    /**
     * Requires old, new and confirm values that are not empty and a new value equal to the
     * confirmation. Only then is the new value kept in commandPwd and the change sent as pwdType
     * 4.
     */
    public void modfiyPwd(View view) {
        EditText oldPassword = view.findViewById(R.id.et_pwd);
        EditText newPassword = view.findViewById(R.id.et_newPwd);
        EditText newPasswords = view.findViewById(R.id.et_confirmPwd);
        String oldPwd = oldPassword.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwd = newPassword.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        String newPwds = newPasswords.getText().toString().trim();
        if (TextUtils.isEmpty(newPwds)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, newPwds)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwd;
        changePassword(oldPwd, newPwd, 4);
    }

    /**
     * Sends the old and new codes with the fund account and the stored trade password. The handler
     * is attached again so the result reaches onMessage as group 100, arg1 25.
     */
    private void changePassword(String oldPwd, String newPwd, int pwdType) {
        this.app.mTradegpNet.setHandler(this.handler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = this.app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = this.app.gpAccountInfo.mBasicInfo.PassWord;
        bean.pwd = oldPwd;
        bean.newPwd = newPwd;
        bean.pwdType = pwdType;
        this.app.mTradegpNet.changePassword(bean);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled result finishes this screen. This covers both the phone verification and
        // the account manager, since both use request code 1.
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {//账户回传
            zjzhAccount = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) {
            String accountText = accountEdit.getText().toString().trim();
            password = pwdEdit.getText().toString().trim();
            // Checks run in this order: network, account, password, then captcha; any failure
            // shows a message and stops.
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }

            // 输入账户
            if (TextUtils.isEmpty(accountText)) {
                showToastMessage("输入账户不能为空！");
                return;
            }

            // StringUtils.fallbackIfMasked chooses between the typed text and the stored real
            // account zjzhAccount.
            account = StringUtils.fallbackIfMasked(accountText, zjzhAccount);


            // 输入密码
            if (TextUtils.isEmpty(password)) {
                showToastMessage("输入密码不能为空！");
                return;
            }

            if (!checkAuthCode()) {
                return;
            }

            // READ PHONE STATE
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // Without the permission, placeholder identifiers are set and the connection waits
                // for onRequestPermissionsResult (request 122), which connects whether or not the
                // permission is granted.
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                this.app.IMEI = "ERR9401";
                this.app.IMSI = "ERR9401";
                this.app.ICCID = "ERR9401";
                this.app.LINENUMBER = "ERR9401";
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                this.app.IMEI = DeviceInfoUtil.getImei(activity);
                this.app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                this.app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                this.app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                connectTradeServer(addressList);
            }
        } else if (id == R.id.layout_logingp_on) {
            // Toggles the timeout picker; a chosen minute count is shown, saved encrypted, and
            // copied to the app.
            progressPopup = new LoginProgressPopup(this, 1);
            progressPopup.setAnimationStyle(R.style.PopupAnimation);
            if (progressPopup.isShowing()) {
                progressPopup.dismiss();
            } else {
                progressPopup.showAtLocation(loginOnLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                progressPopup.isShowing();
                progressPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String minute) {
                        minuteView.setText(minute + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeGP_progress", minute);
                        app.ProgressTimeGP = minute;
                    }
                });
            }
        } else if (id == R.id.tv_back) {
            setCancelResult();
            finish();
        } else if (id == R.id.iv_yyb2) { // 选择营业部
            // The icon opens the branch spinner's own dropdown.
            branchSpinner.performClick();
        } else if (id == R.id.iv_user) { // 选择帐户
            Intent intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 1);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) { // 选择账户类型
            // A chooser with one option or none would offer no choice, so nothing opens.
            if (loginAccountTypes.size() <= 1) {
                return;
            }
            showAccountTypeChooser(loginAccountTypes);
        } else if (id == R.id.bt_check) {
            // The security-mode chooser likewise needs at least two modes.
            if (authCodeTypes.size() <= 1) {
                return;
            }
            showAuthCodeChooser(authCodeTypes);
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    /**
     * Delivered on the main thread. Persisting the code and name lets initBrokers restore this
     * broker on the next start.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo mBrokersInfo = event.getBrokers();
        if (mBrokersInfo == null) {
            return;
        }
        applyBrokerInfo(mBrokersInfo);
        this.app.spUtils.putInt("brokers_code", mBrokersInfo.qsdm);
        this.app.spUtils.putEncryptedString("brokers_name", mBrokersInfo.qsName);
    }

    /**
     * Both outcomes connect. A grant reads the real device identifiers; a denial sends "ERR9402"
     * placeholders in their place.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.app.IMEI = DeviceInfoUtil.getImei(activity);
                    this.app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    this.app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    this.app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTradeServer(addressList);
                } else {
                    this.app.IMEI = "ERR9402";
                    this.app.IMSI = "ERR9402";
                    this.app.ICCID = "ERR9402";
                    this.app.LINENUMBER = "ERR9402";
                    connectTradeServer(addressList);
                }
                break;
        }
    }


    /**
     * 加载配置文件
     */
    private void loadLoginConfig() {
        if (tradeCfg == null) {
            tradeCfg = this.app.getTradeCfg();
        }
        String types = tradeCfg.getValue("login", "帐号类型", "");
        String safeType = tradeCfg.getValue("login", "安全方式", "");
        this.app.fileVersion = tradeCfg.getValue("base", "ver", "");
        // 帐号类型
        String[] ry_accounts = types.split("\\|");
        int len = ry_accounts.length;
        if (len > 0) {
            loginAccountTypes.clear();
            for (int i = 0; i < ry_accounts.length; i++) {
                TypeOption opt = new TypeOption();
                opt.label = StringUtils.extractToken(ry_accounts[i], 1, ',');
                opt.code = StringUtils.parseIntAtIndex(ry_accounts[i], 2, ',');
                StringUtils.parseIntAtIndex(ry_accounts[i], 3, ',');
                loginAccountTypes.put(i, opt);
            }
        }

        // 设置默认的账户类型
        int ls_accountCode = this.app.spUtils.getIntWithDefault("account_type_gp", -1);
        if (ls_accountCode == -1) {
            ls_accountCode = loginAccountTypes.get(0).code;
        }

        if (ls_accountCode == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金帐号)");
        }

        accountType = ls_accountCode;

        // 安全方式
        String[] ry_auths = safeType.split("\\|");
        authCodeTypes.clear();
        if (len > 0) {
            for (int i = 0; i < ry_auths.length; i++) {
                TypeOption opt = new TypeOption();
                opt.label = StringUtils.extractToken(ry_auths[i], 1, ',');
                opt.code = StringUtils.parseIntAtIndex(ry_auths[i], 3, ',');
                StringUtils.parseIntAtIndex(ry_auths[i], 2, ',');
                authCodeTypes.put(i, opt);
            }
        }

        // The security-mode view and the branch spinner depend on the options just parsed, so they
        // refresh last.
        updateAuthCodeView();
        setupBranchView();
    }

    /**
     * Removes the first slot among GP_Account0..COUNTGP whose name matches the account, then
     * appends the account again. For COUNTGP 3 with the account in slot 2: slot 2 is removed, the
     * account is saved in slot 4 and the count becomes 4. Repeat logins move the account to the
     * newest slot.
     */
    private void removeSavedAccount() {
        for (int i = 0; i < this.app.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, storage, "GP_Account" + i) != null && TextUtils.equals(
                    AccountStore.loadAccount(gson, storage, "GP_Account" + i).accName, account)) {
                AccountStore.removeAccount(storage, "GP_Account" + i);
                break;
            }
        }
        saveNewAccount();
        this.app.spUtils.putInt("GPACCOUNTVELUE", this.app.COUNTGP);
    }

    /**
     * Decides safeType and the look of the second-factor box. With one option that option is
     * forced; otherwise the saved mode is used, falling back to the first. Code 0 shows the
     * captcha image with plain digit input; any other code hides the image, masks digit input and
     * clears the box.
     */
    private void updateAuthCodeView() {
        if (authCodeTypes.size() > 0) {
            // 安全方式
            int code = this.app.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (code == -1) {
                code = authCodeTypes.get(0).code;
            }

            if (authCodeTypes.size() == 1) {
                code = authCodeTypes.get(0).code;
                if (authCodeTypes.get(0).code == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCheckButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    authCheckButton.setText(authCodeTypes.get(0).label);
                }
            } else {
                // If the saved code matches no option, the button text stays unchanged but
                // safeType still takes the saved code.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).code == code) {
                        authCheckButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }

                if (code == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }

            safeType = code;
        }
    }

    /**
     * Saves the spinner position, not the branch code, and only when branches are enabled;
     * getBusinessCode reads it back.
     */
    private void saveBusinessCode() {
        if (needBranch == 1) {
            this.app.spUtils.putInt("Busines_Code", branchIndex);
        }
    }

    /**
     * The count is increased before the key is built, so with a count of 0 the first account goes
     * into GP_Account1. The entry stores the name, the password and every holder account in
     * gpAccountInfo.gdzhList.
     */
    private void saveNewAccount() {


        this.app.COUNTGP = this.app.COUNTGP + 1;
        Account account = new Account();
        String trim = this.account;
        String trim2 = this.password;
        account.accName = trim;
        account.accPwd = trim2;


        List<AccountInfo.StockHolderInfo> stockHolderInfos = this.app.gpAccountInfo.gdzhList;

        for (AccountInfo.StockHolderInfo stockHolderInfo : stockHolderInfos) {
            String gdzh = stockHolderInfo.gdzh;
            Shares shares = new Shares();
            shares.shaName = gdzh;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, this.gson, this.storage, "GP_Account" + this.app.COUNTGP);
    }

    /**
     * 保存登陆时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Stores local time to the second as an encrypted preference.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date2 = sDateFormat.format(new Date());
        DebugLog.logError("当前时间：" + date2);
        this.app.spUtils.putEncryptedString("login_time_gp", date2 + "");
    }

    /**
     * 设置营业部
     */
    private void setupBranchView() {
        // 配置是否使用营业部
        if (tradeCfg == null) {
            tradeCfg = this.app.getTradeCfg();
        }
        // Only the exact value "yes" enables branches; a missing key defaults to "no".
        String needBranch1 = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(needBranch1, "yes")) {
            needBranch = 1;
        } else {
            needBranch = -1;
        }

        // 加载营业部
        if (needBranch == 1) {
            branchLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = this.app.getTradZtMIniFile();
            // Reads DepAccount entries named dep1..depN, each reduced to "name,code". An empty
            // entry leaves a null slot, which the adapter shows as a blank row.
            int count = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            depList = new String[count];
            for (int i = 0; i < count; i++) {
                String dep = "dep" + (i + 1);
                String value = zhongtaiIni.getValue("trade_zhongtai", dep, "");
                if (value.length() > 0) {
                    String depName = StringUtils.extractToken(value, 1, ',');
                    int depCode = StringUtils.parseIntAtIndex(value, 3, ',');
                    depList[i] = depName + "," + depCode;
                }
            }
            branchAdapter = new BranchAdapter();
            branchSpinner.setAdapter(branchAdapter);
            branchSpinner.setSelection(getBusinessCode());
        } else {
            branchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 在后台获取IP后发送登录请求
     */
    public void loginInBackground(final String account, final String pwd, final int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                sendLoginRequest(account, pwd, accountType, ip);
            }
        });

    }

    /**
     * 连接交易服务器
     */
    private void connectTradeServer(List<String> addresses) {
        addressPicking = false;
        showLoading("登录中，请稍侯...");
        this.app.initGpTradeNet(addresses);
        TradeConnection hsNet = this.app.mTradegpNet;
        if (hsNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        hsNet.setHandler(this.handler);
        DebugLog.logInfo(TAG,"是否断开连接："+this.app.mTradegpNet.checkWorker());
        if (!this.app.mTradegpNet.checkWorker()) {
            this.app.mTradegpNet.connectWithVersion();
        } else {
            this.app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * 发送登陆交易服务器请求
     */
    private void sendLoginRequest(String account, String pwd, int accountType, String ip) {
        this.app.mTradegpNet.setHandler(this.handler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = accountType;
        bean.att = 0;
        bean.market = 0;
        bean.account = account;
        bean.tradePwd = pwd;
        bean.phone = this.app.spUtils.getString("phone");
        bean.ip = ip;
        bean.mac = DeviceInfoUtil.getMacAddress2(this);
        bean.imei = this.app.IMEI;
        bean.imsi = this.app.IMSI;
        bean.iccid = this.app.ICCID;
        bean.lineNumber = this.app.LINENUMBER;
        bean.batteryPercentage = DeviceInfoUtil.getBatteryLevel(appContext);
        bean.version = "V5.4.0.63(20210309)";
        // app.yybCode is set by BranchAdapter.getView when it draws the selected row.
        bean.code_yyb = this.app.yybCode;
        bean.phoneOs = Build.MODEL + ',' + Build.VERSION.RELEASE;

        // Only mode 4 sends the typed box as safePwd. Other modes send an empty value, and the
        // captcha (mode 0) was already checked on the device.
        if (safeType == 4) {
            bean.safeType = safeType;
            bean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            bean.safeType = safeType;
            bean.safePwd = "";
        }

        bean.fileVersion = this.app.fileVersion;
        this.app.mTradegpNet.login(bean);
    }

    /**
     * Shows the broker's name and its icon; a missing "appicon_" + qsdm mipmap falls back to
     * login_icon. It then gathers trade addresses from the saved server list and from the bundled
     * brokers.cfg, keeping entries that contain the broker name but not "期权". The HashSet removes
     * duplicates but loses order. Finally it saves the list and reloads the broker's login config.
     */
    private void applyBrokerInfo(BrokersInfo mBrokersInfo) {
        brokerNameView.setText(mBrokersInfo.qsName);
        this.app.mBrokersInfo = mBrokersInfo;
        String imgId = "appicon_" + mBrokersInfo.qsdm;
        int imgResourceId = getResources().getIdentifier(imgId, "mipmap", this.appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgResourceId);
        if (imgResourceId == 0) {
            imgResourceId = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(imgResourceId);
        HashSet<String> fuzzyAddrList = new HashSet<>();
        String serverAddrList = this.app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The loop reads addr1..addrN, where N is the number of '|' characters; a string with
            // three '|' reads at most addr3, and the first empty field stops it.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String get = StringUtils.extractField(serverAddrList,
                        "addr" + i, '=', ',');
                if (TextUtils.isEmpty(get)) {
                    break;
                }
                if (get.contains(mBrokersInfo.qsName)
                        && !get.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + get);
                    fuzzyAddrList.add(get);
                }
            }
        }
        IniFile assetsBrokers = new IniFile();
        String strFile = assetsBrokers.readAsset(appContext, "brokers.cfg");
        assetsBrokers.parse(strFile);
        String addrList = assetsBrokers.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String get = StringUtils.extractField(addrList,
                    "addr" + i, '=', ',');
            if (TextUtils.isEmpty(get)) {
                break;
            }
            if (get.contains(mBrokersInfo.qsName)
                    && !get.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:" + get);
                fuzzyAddrList.add(get);
            }
        }

        List<String> addressList = new ArrayList<>();
        addressList.addAll(fuzzyAddrList);
        for (String address : addressList) {
            DebugLog.logInfo(TAG, "Final addr--->" + address);
        }
        this.app.spUtils.putStringList(addressList, "addr_trade_gp");
        this.addressList = filterAddresses(addressList, app.spUtils.getString("select_addr_trade_gp"));
        DebugLog.logInfo(TAG, "读取配置文件:trade_server" + mBrokersInfo.qsdm + ".ini");
        this.app.resetConfigurationFile();
        tradeCfg = this.app.getTradeCfg();
        loadLoginConfig();
    }


    /**
     * Preselects the option whose code matches the current accountType. A choice is saved under
     * account_type_gp, so loadLoginConfig restores it later.
     */
    private void showAccountTypeChooser(SparseArray<TypeOption> options) {
        String[] items = new String[options.size()];
        int checkedItem = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == this.accountType) {
                checkedItem = i;
            }
            items[i] = options.get(i).label;
        }
        MultiFunctionDialog inputDialog = new MultiFunctionDialog(this);
        inputDialog.showListWithSelection(items, checkedItem, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String title, int which) {
                app.spUtils.putInt("account_type_gp", options.get(which).code);
                accountType = options.get(which).code;
                if (options.get(which).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金帐号)");
                }
            }
        });
        inputDialog.show();
    }

    /**
     * Preselects the current safeType, and a choice is saved under auth_code_gp. Choosing the
     * captcha draws a new code, and choosing a command mode clears the box.
     */
    private void showAuthCodeChooser(SparseArray<TypeOption> options) {
        String[] items = new String[options.size()];
        int checkedItem = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == safeType) {
                checkedItem = i;
            }
            items[i] = options.get(i).label;
        }
        MultiFunctionDialog inputDialog = new MultiFunctionDialog(this);
        inputDialog.showListWithSelection(items, checkedItem, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String title, int which) {
                app.spUtils.putInt("auth_code_gp", options.get(which).code);
                safeType = options.get(which).code;
                if (options.get(which).code == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                authCheckButton.setText(title);
            }
        });
        inputDialog.show();
    }

    /**
     * Lists the static depList built by setupBranchView; getItem and getItemId both return the
     * position.
     */
    private class BranchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return depList == null ? 0 : depList.length;
        }

        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(appContext).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.textView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A null slot becomes "", so the row shows an empty label.
            String[] branchs = (depList[position] == null ? "" : depList[position]).split(",");
            // Drawing the selected row records the branch, its position and app.yybCode from the
            // code after the comma. Entries written by setupBranchView always hold that comma, so
            // index 1 exists.
            if (position == branchSpinner.getSelectedItemPosition() && depList[position] != null) {
                branchItem = depList[position];
                branchIndex = position;
                app.yybCode = branchs[1];
            }
            holder.textView.setText(branchs[0] + "");

            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    /**
     * 从地址列表中取出第一个包含当前指定地址的项;
     * 未指定地址或找不到时返回原始列表
     *
     * @param addressList    原始地址列表
     * @param currentAddress 当前用户指定的地址
     */
    private List<String> filterAddresses(List<String> addressList, String currentAddress) {

        List<String> resultAddressList = new ArrayList<>();

        if (!TextUtils.isEmpty(currentAddress)) {
            for (String item : addressList) {
                if (item.contains(currentAddress)) {
                    resultAddressList.add(item);
                    break;
                }
            }
        }

        if (resultAddressList.size() == 0) {
            return addressList;
        } else {
            return resultAddressList;
        }

    }

    /**
     * Lists saved addresses by their second '|' token and marks the one equal to the current
     * connection. A choice reconnects using that single address only.
     */
    private void showAddressDialog() {
        List<String> addresses = this.app.spUtils.getStringList("addr_trade_gp");
        String currentAddress = this.app.mConnectAddress.gpAddress;

        if (addresses == null || addresses.size() < 1) {
            return;
        }

        List<String> arrays = new ArrayList<>();
        int checkedItem = 0;
        int i = 0;
        for (String item : addresses) {

            String itemText = StringUtils.extractToken(item, 2, '|');
            // Matching uses exact string equality with app.mConnectAddress.gpAddress, so an entry
            // that differs only by format is not marked.
            if (TextUtils.equals(item, currentAddress)) {
                checkedItem = i;
                itemText = itemText + " (当前连接服务器)";
            }

            arrays.add(itemText);
            i++;
        }


        // Set before showing, so that connection-failure prompts stay hidden while the picker is
        // open.
        addressPicking = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(arrays, checkedItem, new SingleChoiceDialog.OnChoiceListener() {

            @Override
            public void onChoiceSelected(String title, int which) {
                List<String> addr_list = new ArrayList<>();
                addr_list.add(addresses.get(which));
                DebugLog.logInfo("address==选择==>" + addr_list.get(0));
                // 选择地址后重新连接
                connectTradeServer(addr_list);
                addressPicking = false;
            }
        });
        dialog.setOnDismissListener(d -> addressPicking = false);
        dialog.show();
    }
}
