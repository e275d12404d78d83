/*
 * Runs the login screen for an options trading account. The user enters an account, password and,
 * depending on the security method, a captcha or command code; account-type and security-method
 * choices are parsed from the trade config and the user's last picks. Login connects to a list of
 * candidate server addresses and sends a login request. Server replies arrive in onMessage as
 * numbered messages. They lead, when the server asks, through a confirmation document, a risk
 * disclosure and a forced command-password change, and end in doLogin. doLogin saves the account,
 * starts a heartbeat and routes on to a page picked by the calling page's code.
 */
package com.sellalia.ui.zhongshan.login;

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
 * 登录 QQ 交易界面
 */

public class ZhongShanLoginForQQActivity extends BaseActivity implements View.OnClickListener{
    private final static String TAG = LoginForQQActivity.class.getSimpleName();
    /**
     * Preference store that AccountStore uses to keep saved accounts in numbered slots named
     * "QQ_Account" plus an index.
     */
    public PreferenceHelper cfgHelper;
    /**
     * Serializes Account objects for AccountStore in saveAccount and removeSavedAccount.
     */
    public Gson gson = new Gson();
    private TextView tv_title ;
    private TextView tv_back ;
    private TextView tv_qs;
    private ImageView iv_qsicon;
    private EditText et_user, et_pwd;
    private TextView tv_type;
    private Button button_login_trade;
    private LinearLayout ll_loginqq_on;
    private TextView tv_loginqq_minute;
    private LoginProgressPopup popupWindow;
    private ImageView iv_user;
    private EditText et_authCode;
    private ImageView iv_authCode;

    /**
     * Read from the "from_which_page" extra. The -1 default matches none of the codes, so no
     * routing or result code is set for it. The value 3 also starts the account field empty.
     */
    private int fromPage = -1;//来源页面
    /**
     * Loaded lazily in loadTradeConfig and replaced in showBroker after the app resets its
     * configuration file, so it follows the selected broker.
     */
    private IniFile tradeCfg = null;
    /**
     * Read from iniFile [LoginAuthCode] authcode with default 0, so a missing key means no captcha
     * row and no captcha check.
     */
    private int authCodeMode = -1;//0 不需要验证码 1 需要验证码
    private CaptchaGenerator captchaHelper = new CaptchaGenerator();
    /**
     * The code last drawn into iv_authCode. checkAuthCode compares input against it exactly, so it
     * must be refreshed whenever the image changes.
     */
    private String authCodeText ;
    private RelativeLayout rl_login_authcode;
    /**
     * typeCode of the chosen account type. The value 7 shows the customer-number label; any other
     * value shows the fund-account label.
     */
    private int accountType ;
    /**
     * typeCode of the chosen security method. A value of 0 enables the captcha check, and 4 sends
     * et_authCode's text as safePwd. It is set by updateAuthCodeView and the type dialog, and
     * forced to 1 by one retry path in onMessage.
     */
    private int authType ;
    private String tradePassword;
    /**
     * Unmasked account that is sent to the server and saved. It is resolved from the field text
     * through fallbackIfMasked.
     */
    private String qqAccount;
    private Button btn_check;
    /**
     * Keyed 0..n-1 in the order the entries appear in the config string. The dialogs and defaults
     * rely on index 0 being the first entry.
     */
    private SparseArray<ChoiceItem> accountTypes = new SparseArray<>();
    private SparseArray<ChoiceItem> authTypes = new SparseArray<>();
    private TextView tv_clear;
    /**
     * Real account behind the masked text shown in et_user. On login it is used in place of the
     * field text while that text is still the masked form.
     */
    private String zjzhAccount;
    /**
     * Candidate server addresses for connectTrade, narrowed by filterAddresses to the previously
     * selected address when one matches.
     */
    private List<String> addressList;
    private DialogUtils errorDialog; // 连接异常弹窗
    private boolean addressDialogShowing; // 地址选择对话框是否已在显示(防重复创建)
    protected QlMobileApp mobileApp;
    /**
     * Set from et_authCode when the connection is ready, or from the new password in modfiyPwd. It
     * is copied into the basic account info in doLogin and after a successful password change.
     */
    private String commandPwd; //认证验证码

    /**
     * Shows the clear button only while the account field has text, so clearing it through
     * tv_clear also hides the button.
     */
    TextWatcher accountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                tv_clear.setVisibility(View.VISIBLE);
            }else{
                tv_clear.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Attached to the broker row only in initBrokers, and only while no broker is known or the
     * stock login flag is off. Otherwise the row does nothing on tap.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_account: // 券商
                    startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        {
            //如果需要防录屏
            if(QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()){
                // FLAG_SECURE is added after super.onCreate and covers the whole window, so
                // screenshots and recordings of the password screen show no content while the
                // config switch is on.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
    }

    /**
     * Binds the views and reads intent extras and config. initListener and initOther use these
     * fields, so they fail if this has not run first.
     */
    @Override
    protected void initParams() {
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        getIntent().getStringExtra("go_sy");
        // authCodeMode decides in initListener whether the captcha row is shown and refreshed.
        authCodeMode = iniFile.getInt("LoginAuthCode","authcode",0);
        tv_title = findViewById(R.id.tv_title);
        tv_back = findViewById(R.id.tv_back);
        tv_qs = findViewById(R.id.tv_qs);
        iv_qsicon = findViewById(R.id.iv_qsicon);
        et_user = findViewById(R.id.et_user);
        et_pwd = findViewById(R.id.et_pwd);
        tv_type = findViewById(R.id.tv_type);
        button_login_trade = findViewById(R.id.btn_login_trade);
        ll_loginqq_on = findViewById(R.id.layout_loginqq_on);
        tv_loginqq_minute = findViewById(R.id.tv_loginqq_minute);
        iv_user = findViewById(R.id.iv_user);
        et_authCode = findViewById(R.id.et_authCode);
        iv_authCode = findViewById(R.id.iv_authCode);
        rl_login_authcode = findViewById(R.id.rl_login_authcode);
        tv_clear = findViewById(R.id.tv_clear);
        cfgHelper = PreferenceHelper.getInstance(ZhongShanLoginForQQActivity.this);
        // Restores COUNTQQ, the highest saved-account slot index, which removeSavedAccount scans
        // up to and saveAccount increments.
        app.COUNTQQ=app.spUtils.getInt("QQACCOUNTVELUE");
        btn_check = findViewById(R.id.bt_check);

        et_user.addTextChangedListener(accountTextWatcher);
    }

    @Override
    protected void initView() {

    }

    /**
     * initBrokers can call showBroker, which itself calls loadTradeConfig. The call below may then
     * rebuild the same choice arrays a second time, and the clear() calls inside make that
     * harmless.
     */
    @Override
    protected void initListener() {
        initBrokers();
        loadTradeConfig();
        tv_title.setText(R.string.ql_option_trade_login);

        // Account precedence: the intent extra, otherwise an empty field when opened from page 3,
        // otherwise the last account stored under "account_qq".
        String account = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(account)) {
            if (fromPage == 3) {
                account = "";
            } else {
                account = app.spUtils.getString2("account_qq");
            }
        }
        zjzhAccount = account;
        // Only the masked form is displayed; the real value stays in zjzhAccount for
        // fallbackIfMasked to restore at login.
        et_user.setText(StringUtils.maskMiddle(account));
        et_user.setSelection(et_user.getText().toString().trim().length());

        // A saved progress-time choice overrides the app default and is copied back into it, so
        // the label and app.ProgressTimeQQ agree.
        String ProgressTime = app.spUtils.getString2("ProgressTimeQQ_progress");
        if(!TextUtils.isEmpty(ProgressTime)){
            tv_loginqq_minute.setText(ProgressTime+"分钟");
            app.ProgressTimeQQ=ProgressTime;
        }else {
            tv_loginqq_minute.setText(app.ProgressTimeQQ+"分钟");
        }
        //初始化验证码
        if (authCodeMode == 1) {
            rl_login_authcode.setVisibility(View.VISIBLE);
            refreshAuthCode();
        }else{
            rl_login_authcode.setVisibility(View.GONE);
        }
        // Starts from the stored broker addresses. If the last selected address matches one of
        // them, only that one is tried.
        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_qq"),app.spUtils.getString2( "select_addr_trade_qq"));
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // With the SMS switch on and no phone stored, the SMS verification screen opens first. Its
        // RESULT_CANCELED reaches onActivityResult, which closes this screen too.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString2( "phone"))) {
            Intent intent = new Intent(this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }
        setContentView(R.layout.ql_activity_login_qq);
        mobileApp=QlMobileApp.getInstance();
    }

    @Override
    protected void initOther() {
        tv_back.setOnClickListener(this);
        button_login_trade.setOnClickListener(this);
        ll_loginqq_on.setOnClickListener(this);
        iv_user.setOnClickListener(this);
        iv_authCode.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        btn_check.setOnClickListener(this);
        tv_clear.setOnClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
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

    /**
     * Returns unless [login] qsdm is exactly 0; the -1 default means a missing key also skips
     * broker handling. A stored brokers_code other than 0 rebuilds the broker info and runs
     * showBroker.
     */
    public void initBrokers() {
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2( "brokers_name");
            showBroker(app.mBrokersInfo);
        }else{
            tv_qs.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }


    /**
     * The login branch checks, in order: network, non-empty account, the masked-account fallback,
     * non-empty password, then the captcha. Only then does it gather device identifiers and
     * connect. Without the phone-state permission, connecting continues from
     * onRequestPermissionsResult instead.
     */
    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.tv_back) {
            setResultForPage();
            finish();

        }
        // 交易登陆
        else if (vId == R.id.btn_login_trade) {
            String account = et_user.getText().toString().trim();
            tradePassword = et_pwd.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(account)) {
                showToastMessage("输入账户不能为空！");
                return;
            }
            // When the field still holds the masked text that initListener or onActivityResult put
            // there, the stored real account is used instead.
            qqAccount = StringUtils.fallbackIfMasked(account,zjzhAccount);
            if (TextUtils.isEmpty(tradePassword)) {
                showToastMessage("输入密码不能为空！");
                return;
            }
            if (!checkAuthCode()) return;

            int permissionCheck = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_PHONE_STATE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG,"READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_PHONE_STATE}, 122);
            }else{
                DebugLog.logInfo(TAG,"READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(activity);
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                connectTrade(addressList);
            }
        }
        // 交易登陆进度时间
        else if (vId == R.id.layout_loginqq_on) {
            popupWindow = new LoginProgressPopup(this, 0);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(ll_loginqq_on, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                // The picked minute count is saved under "ProgressTimeQQ_progress", which
                // initListener reads back on the next visit.
                popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String count) {
                        tv_loginqq_minute.setText(count + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", count);
                        app.ProgressTimeQQ=count;
                    }
                });
            }
        } else if (vId == R.id.iv_user) {
            // Opens account management with request 0. A result of 577 carries the picked account
            // back through onActivityResult.
            Intent intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (vId == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (vId == R.id.iv_accType) {
            DebugLog.logInfo(TAG,"点击选择账号类型"+accountTypes.size());
            // With one option or none there is nothing to choose, so the dialog is skipped. The
            // same rule guards the security-method dialog below.
            if (accountTypes.size() <= 1) return;
            showAccountTypeDialog(accountTypes);
        } else if (vId == R.id.bt_check) {
            if (authTypes.size() <= 1) return;

            showAuthTypeDialog(authTypes);
        }else if (vId == R.id.tv_clear) {
            et_user.setText("");
        }
    }

    /**
     * Parses [login] "账号类型" and "安全方式" into the choice arrays: entries are separated by '|' and
     * fields by ','. Account entries take label from token 1 and code from token 2, while security
     * entries take code from token 3, as StringUtils counts tokens. It ends by letting
     * updateAuthCodeView pick authType.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accountTypeStr = tradeCfg.getValue("login", "账号类型", "");
        String authType = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");

        DebugLog.logInfo(TAG,"账号类型:" + accountTypeStr);
        DebugLog.logInfo(TAG,"安全方式:" + authType);
        // split takes a regex, so the pipe is escaped. An empty config value still splits into one
        // empty entry, so each array gets at least one item.
        String[] areas = accountTypeStr.split("\\|");
        // Clearing matters when a broker change leaves fewer entries than before; put alone would
        // leave stale higher indices behind.
        authTypes.clear();
        accountTypes.clear();
        if (areas.length > 0) {
            for (int i = 0; i < areas.length; i++) {
                ChoiceItem item = new ChoiceItem();
                item.label = StringUtils.extractToken(areas[i], 1,',');
                item.typeCode = StringUtils.parseIntAtIndex(areas[i], 2,',');
                StringUtils.parseIntAtIndex(areas[i], 3,',');
                accountTypes.put(i,item);
            }

        }
        // The last saved choice wins; with none saved (-1) the first entry's code is used. For
        // example, a saved 7 shows the customer-number label.
        int saveType = app.spUtils.getIntWithDefault("account_type_qq",-1);
        if(saveType == -1){
            saveType = accountTypes.get(0).typeCode;
        }
        if (saveType == 7) {
            tv_type.setText("账户类型(客户号)");
        }else{
            tv_type.setText("账户类型(资金账号)");
        }
        accountType = saveType;
        areas = authType.split("\\|");
        if (areas.length > 0) {
            for (int i = 0; i < areas.length; i++) {
                ChoiceItem item = new ChoiceItem();
                item.label = StringUtils.extractToken(areas[i], 1,',');
                item.typeCode = StringUtils.parseIntAtIndex(areas[i], 3,',');
                StringUtils.parseIntAtIndex(areas[i], 2,',');
                authTypes.put(i,item);
            }
        }
        updateAuthCodeView();
    }



    /**
     * 校验认证码
     */
    private boolean checkAuthCode() {
        // The captcha is checked only when the security method is 0 and captcha mode is 1; every
        // other combination passes straight through.
        if (authType != 0) return true;

        String authCodeInput = et_authCode.getText().toString().trim();
        if(authCodeMode != 1)
        {
            return true;
        }
        if (authCodeInput.length() < 1) {
            showToast("请输入验证码!");
            return false;
        }
        // The comparison is exact and case-sensitive. On a mismatch a new code is drawn, so the
        // next attempt must match the new image.
        if (!authCodeText.equals(authCodeInput)) {
            showToast("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    /**
     * 重置验证码图片
     */
    private void refreshAuthCode() {
        // Draws a new 4-character code and sets it as the image background. Debug builds prefill
        // the answer for captcha mode; other builds clear the input.
        authCodeText = captchaHelper.generateCode(4);
        iv_authCode.setBackgroundDrawable(captchaHelper.createCaptchaImage(authCodeText));
        captchaHelper.createCaptchaImage(authCodeText).getBitmap().recycle();

        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                et_authCode.setText(authCodeText);
            }
        }else {
            et_authCode.setText("");
        }
    }

    /**
     * Stores the chosen types, password and command password in the shared account info before
     * deciding. loginType "1" makes the user change the command password first. submitModfiyPwd
     * reads PassWord from this info, so the order matters.
     */
    private void doLogin() {
        //登录状态
        mobileApp.qqAccountInfo.mBasicInfo.safeType=authType;
        mobileApp.qqAccountInfo.mBasicInfo.accountType=accountType;
        mobileApp.qqAccountInfo.mBasicInfo.PassWord=tradePassword;
        mobileApp.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;

        if ("1".equals(mobileApp.qqAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            mobileApp.isTradeLogin = true;
            onLoginSuccess();
            saveLoginTime();
            finish();
        }
    }

    /**
     * 更新验证码选择界面
     */
    private void updateAuthCodeView(){
        //验证码控件
        if (authTypes.size()>0) {
            //上次使用记录
            int saveAuthType = app.spUtils.getIntWithDefault("auth_code_qq",-1);
            // No saved method (-1) falls back to the first entry. A saved code that matches no
            // entry is still kept as authType.
            if(saveAuthType == -1){
                saveAuthType = authTypes.get(0).typeCode;
            }
            // With a single method, its code always wins over any saved one. Captcha hides the
            // type button. Other methods show the button only as a label, since the dialog needs
            // more than one option.
            if (authTypes.size() == 1) {
                saveAuthType = authTypes.get(0).typeCode;
                if (authTypes.get(0).typeCode == 0) {
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    btn_check.setVisibility(View.GONE);
                    iv_authCode.setVisibility(View.VISIBLE);
                    et_authCode.setHint("请输入验证码");

                }else{
                    iv_authCode.setVisibility(View.GONE);
                    btn_check.setVisibility(View.VISIBLE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et_authCode.setHint("请口令验证码");
                    et_authCode.setText("");
                    btn_check.setText(authTypes.get(0).label);
                }

            }else{
                // Example: entries [captcha 0, token 4] with saved 4. The button shows the token
                // label, the image hides and input becomes a numeric password, and doTradeLogin
                // will send it as safePwd.
                for (int i=0;i<authTypes.size();i++) {
                    if (authTypes.get(i).typeCode ==saveAuthType){
                        btn_check.setText(authTypes.get(i).label);
                        break;
                    }
                }

                if (saveAuthType == 0) {
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    iv_authCode.setVisibility(View.VISIBLE);
                    btn_check.setVisibility(View.VISIBLE);
                    et_authCode.setHint("请输入验证码");
                }else{
                    iv_authCode.setVisibility(View.GONE);
                    btn_check.setVisibility(View.VISIBLE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et_authCode.setHint("请输入口令验证码");
                    et_authCode.setText("");
                }
            }
            this.authType = saveAuthType;
        }
    }

    /**
     * Scans slots 0..COUNTQQ inclusive and removes the first one whose account name equals
     * qqAccount. saveAccount then appends the fresh record under a new slot. Example: COUNTQQ 3
     * with a match in slot 2 removes slot 2, writes slot 4 and stores 4 as the counter. Slots are
     * never renumbered.
     */
    private void removeSavedAccount() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, cfgHelper, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson,cfgHelper, "QQ_Account" + i).accName, qqAccount)) {
                    AccountStore.removeAccount(cfgHelper, "QQ_Account" + i);
                    break;
                }
            }
        }
        saveAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Remembers the account, refreshes its saved record and starts the heartbeat off the main
     * thread. It then routes by fromPage: 2 and 9 return RESULT_OK, 12 returns 986, 15 returns
     * 985, and 3 finishes. The other known codes open a follow-up screen; unknown codes add
     * nothing, and doLogin finishes afterwards anyway.
     */
    private void onLoginSuccess() {
        app.spUtils.putEncryptedString("account_qq", qqAccount);
        removeSavedAccount();
        new Thread(new Runnable() {
            public void run() {
                try {
                    mobileApp.mTradeqqNet.startHeartbeat();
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
            Intent intent = new Intent(this, QueryHistoryOrderActivity.class);
            startActivity(intent);
        } else if (fromPage == 5) {
            Intent intent = new Intent(this, LockUnlockActivity.class);
            startActivity(intent);
        } else if (fromPage == 8) {
            Intent intent = new Intent(this, ExerciseActivity.class);
            startActivity(intent);
        } else if (fromPage == 6) {
            Intent intent = new Intent(this, BankTransferActivity.class);
            startActivity(intent);
        } else if (fromPage == 9) {
            setResult(RESULT_OK);
        } else if (fromPage == 12) {
            setResult(986);
        } else if (fromPage == 13) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 0);
            startActivity(intent);
        }else if (fromPage == 15) {
            setResult(985);
        }else if (fromPage == 19) {
            // Reusing this screen's own intent forwards every original extra to the target screen.
            Intent intent = getIntent();
            intent.setClass(this,QLPolicySelectActivity.class);
            startActivity(intent);
        }else if (fromPage == 10) {
            Intent intent = getIntent();
            intent.setClass(this,RiseFallActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Only callers 2 and 9 are told of a cancel on back; other callers receive no explicit result.
     */
    private void setResultForPage() {
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if(fromPage == 9){
            setResult(RESULT_CANCELED);
        }
    }

    private void saveLoginTime() {
        // Local time is formatted with the default locale and timezone, then stored encrypted
        // under "login_time_qq".
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        DebugLog.logError("当前时间："+now);
        app.spUtils.putEncryptedString("login_time_qq", "" + now);
    }


    private void saveAccount() {
        // The counter is incremented before the write, so with a count of 0 the first record lands
        // in slot 1. Each record holds the account name, the password and one Shares entry per
        // stockholder code.
        app.COUNTQQ++;
        Account acc = new Account();
        String accName = qqAccount;
        String accPwd = tradePassword;
        acc.accName = accName;
        acc.accPwd = accPwd;
        for(AccountInfo.StockHolderInfo stockHolderInfo : app.qqAccountInfo.gdzhList){
            String shaName = stockHolderInfo.gdzh;
            Shares shares = new Shares();
            shares.shaName = shaName;
            acc.lst.add(shares);
        }
        AccountStore.saveAccount(acc, gson, cfgHelper, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * 地址选择
     */
    private void showAddressDialog(){
        // Lists the stored addresses, showing token 2 of each '|'-separated entry and marking the
        // one currently connected. Choosing an entry connects to that single address. The flag set
        // here stops showErrorDialog from stacking on top, and it is cleared on choice or dismiss.
        List list = app.spUtils.getStringList("addr_trade_qq");
        String selectedAddr = app.mConnectAddress.qqAddress;
        if(list == null || list.size() < 1){
            return;
        }
        List<String> listTmp = new ArrayList<>();
        int checkIndex = 0;
        int index = 0;
        for (Object i : list) {
            String addr = StringUtils.extractToken((String) i, 2,'|');
            if (TextUtils.equals((String) i,selectedAddr)) {
                checkIndex = index;
                addr += " (当前连接服务器)";
            }
            listTmp.add(addr);
            index ++;
        }
        addressDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(listTmp, checkIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String category, int position) {
                List<String> addrs = new ArrayList<>();
                addrs.add((String) list.get(position));
                DebugLog.logInfo("address==选择==>" + addrs.get(0));
                connectTrade(addrs);
                addressDialogShowing = false;
            }
        });
        dialog.setOnDismissListener(d -> addressDialogShowing = false);
        dialog.show();
    }

    /**
     * 修改认证口令弹窗
     */
    private void showModifyPwdDialog() {
        // Confirming the dialog runs modfiyPwd against the inflated view. The server's reply
        // returns as message 100 with arg1 25.
        View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String content, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Validates old, new and confirm fields in that order, stopping at the first problem. The new
     * value is kept in commandPwd before sending, so it can be stored once the change succeeds.
     * Type 4 is passed as pwdType.
     */
    public void modfiyPwd(View view) {
        EditText et_oldPwd = view.findViewById(R.id.et_pwd);
        EditText et_newPwd = view.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = view.findViewById(R.id.et_confirmPwd);
        String oldPwd = et_oldPwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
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
        commandPwd = newPwd;
        submitModfiyPwd(oldPwd, newPwd, 4);
    }

    /**
     * 绑定账号类型
     *
     * @param select
     */
    private void showAccountTypeDialog(final SparseArray<ChoiceItem> select) {

        // The current accountType preselects its row; if no entry matches, row 0 is checked. A
        // pick is saved as "account_type_qq", which loadTradeConfig reads as the default next
        // time.
        String[] lst = new String[select.size()];
        int checkIndex = 0;
        for (int i =0;i<select.size();i++) {
            if (select.get(i).typeCode == accountType) {
                checkIndex = i;
            }
            lst[i] = select.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(lst, checkIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String content, int position) {
                app.spUtils.putInt("account_type_qq",select.get(position).typeCode);
                accountType = select.get(position).typeCode;
                if (select.get(position).typeCode == 7) {
                    tv_type.setText("账户类型(客户号)");
                }else{
                    tv_type.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * 绑定验证码类型
     *
     * @param select
     */
    private void showAuthTypeDialog(final SparseArray<ChoiceItem> select) {

        // Same pattern for the security method, saved as "auth_code_qq" for updateAuthCodeView.
        // Choosing captcha draws a fresh code; any other method clears the input for a typed
        // command code.
        String[] lst = new String[select.size()];
        int checkIndex = 0;
        for (int i =0;i<select.size();i++) {
            if (select.get(i).typeCode == authType) {
                checkIndex = i;
            }
            lst[i] = select.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(lst, checkIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String content, int position) {
                app.spUtils.putInt("auth_code_qq",select.get(position).typeCode);
                authType = select.get(position).typeCode;
                if (select.get(position).typeCode == 0) {
                    iv_authCode.setVisibility(View.VISIBLE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    et_authCode.setHint("请输入验证码");
                    refreshAuthCode();
                }else{
                    iv_authCode.setVisibility(View.GONE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et_authCode.setHint("请输入口令验证码");
                    et_authCode.setText("");
                }
                btn_check.setText(content);
            }
        });
        dialog.show();
    }


    @Override
    public void onMessage(Message message) {
        Object obj = message.obj;
        switch (message.what) {
            case 100:
                if (message.arg1 == 0) {
                    // Fields are re-read here, not reused from the click, so the command code
                    // typed in et_authCode reaches commandPwd.
                    tradePassword = et_pwd.getText().toString().trim();
                    commandPwd = et_authCode.getText().toString().trim();
                    loginWithIp(qqAccount, tradePassword, accountType);
                } else if (message.arg1 == 1) {
                    dismissLoading();
                    if(mobileApp.qqAccountInfo.mBasicInfo.Confirmation!=null&&mobileApp.qqAccountInfo.mBasicInfo.Confirmation.contains("0x3024")) {
                        mobileApp.mTradeqqNet.sendAccountPwd(qqAccount, tradePassword);//查询确认书
                    }else {
                        doLogin();
                    }
                }else if (message.arg1 == 25) {
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    mobileApp.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    mobileApp.isTradeLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    finish();
                } else if (message.arg2 == 18 && message.arg1 == 2) {
                    if (obj instanceof RecordSet) {
                        showConfirmDialog((RecordSet) obj);
                    }
                }
                break;
            case 102:
                if (obj instanceof String) {
                    if (!isSubHandError) {
                        String errorString = (String) obj;
                        // Retry rule: for broker setting 34 and the machine-binding error, the
                        // method switches to 1 and logs in again. Since authType is then 1, a
                        // second identical error does not retry again. The early return keeps the
                        // loading indicator up and the captcha unchanged during the retry.
                        if(iniFile.getInt("login", "qsdm", 0) == 34&&errorString.contains("您的账户已做过机器绑定") && this.authType != 1){
                            DebugLog.logError("您的账户已做过机器绑定");
                            this.authType=1;
                            loginWithIp(qqAccount, tradePassword, accountType);
                            return;
                        }else{
                            dismissLoading();
                            // Connection failures get the dialog that offers server selection.
                            // Other errors become a toast, unless an error dialog is already
                            // visible.
                            if (errorString.contains("连接交易服务器失败")) {
                                showErrorDialog("连接交易服务器失败!");
                                return;
                            } else if (errorDialog == null || (!errorDialog.isShowing())) {
                                showToast((String) message.obj);
                            }
                        }
                    }
                }
                refreshAuthCode();
                // This error pair still completes the login through doLogin after the message has
                // been shown.
                if(message.arg2 == 48&&message.arg1 == 36){
                    doLogin();
                }
                break;
            case 204: //连接异常，弹提示
                dismissLoading();
                // The server dialog is offered only when the network is up; otherwise a toast asks
                // the user to check the connection.
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;

            case 106:
                dismissLoading();
                if (message.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (obj instanceof String) {
                        showToastMessage((String) obj);
                    }
                }
                refreshAuthCode();
                break;
            default:
                break;
        }
    }

    /**
     * 连接异常弹窗
     */
    private void showErrorDialog(String msg) {
        // Suppressed while the address chooser is open. A visible error dialog is replaced rather
        // than stacked. OK opens the address chooser; exceptions while showing, such as with no
        // usable window, are only logged.
        if (addressDialogShowing) return; // 地址选择对话框在显示时不弹出

        try {
            if (errorDialog != null) {
                if (errorDialog.isShowing()) {
                    errorDialog.cancel();
                    errorDialog.dismiss();
                    errorDialog = null;
                }
            }
            errorDialog = new DialogUtils(this, "提示", msg, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressDialog();
                    errorDialog.dismiss();

                }

                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Delivered on the main thread by EventBus. A null broker is ignored; otherwise the broker is
     * shown and its code and name are stored for initBrokers to restore.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo info = event.getBrokers();
        if (info == null) return;

        showBroker(info);
        app.spUtils.putInt("brokers_code", info.qsdm);
        app.spUtils.putEncryptedString("brokers_name", info.qsName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any canceled child, including the SMS screen and account management, closes this login
        // screen.
        if (resultCode == RESULT_CANCELED) {
            finish();
        }
        else if (resultCode == 577) {
            zjzhAccount = data.getStringExtra("account_qq_zjzh");
            et_user.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            et_user.setSelection(et_user.getText().toString().trim().length());
        }
    }

    /**
     * Clears the address flag so later errors can show, and shows loading. The app builds the
     * trade connection from the given list; a null connection ends with a toast. Responses are
     * routed to this screen's handler. A new connection is opened if needed; otherwise the version
     * handshake is resent on the existing one.
     */
    private void connectTrade(List<String> list){
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(list);
        TradeRequestSender mTradeqqNet = app.mTradeqqNet;
        if(mTradeqqNet == null) {
            Toast.makeText(this,"无期权交易连接地址",Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG,"是否断开连接："+app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        }else{
            app.mTradeqqNet.sendVersion("20090514.01");
        }
    }

    /**
     * 检查是否要显示风析书
     */
    private void checkRiskInfo(){
        // With a non-empty risk text a dialog shows it, with buttons built from MutualInfo. Only
        // the button whose key is "2" proceeds to doLogin, and any other key leaves the screen
        // open without logging in. With no risk text, login finishes directly.
        String riskInfo = mobileApp.qqAccountInfo.mBasicInfo.RiskInfo;
        String mutualInfo = mobileApp.qqAccountInfo.mBasicInfo.MutualInfo;
        if(!TextUtils.isEmpty(riskInfo)){
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content",riskInfo);
            bundle.putString("dialog_button",mutualInfo);
            SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton btn) {
                    if("2".equals(btn.key)){
                        doLogin();
                    }
                }
            });
            dialog.show(getSupportFragmentManager(),"");
        }else{
            doLogin();
        }
    }
    /**
     * Sends the user's answer flag together with the fund account and password already stored in
     * the basic info by doLogin, through this screen's handler.
     */
    private void sendMutualInfo(String flag) {
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo mutualInfo = new SdxInfo();
        mutualInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        mutualInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        mutualInfo.mutualValue = flag;
        mobileApp.mTradeqqNet.requestSdx4(mutualInfo);
    }

    /**
     * For each row index it calls getNumber(i), reads field 559 and adds a newline. The text is
     * therefore empty only when there are no rows: two rows give "a\nb\n". With no text it goes
     * straight to the risk check. Accept sends "1" and continues; cancel only shows a toast.
     */
    private void showConfirmDialog(RecordSet recordSet) {
        int rows = recordSet.getCount();
        StringBuilder sb=new StringBuilder();
        for (int i = 0; i < rows; i++) {
            recordSet.getNumber(i);
            String text = recordSet.getText(559);
            recordSet.getLength(1820);
            sb.append(text);
            sb.append("\n");
        }
        if(TextUtils.isEmpty(sb.toString())){
            checkRiskInfo();
        }else {
            ConfirmDialogFragment.newInstance("确认书", sb.toString(), new IClickCallBack() {
                @Override
                public void onClickOk() {
                    sendMutualInfo("1");
                    checkRiskInfo();
                }

                @Override
                public void onClickCancel() {
                    Toast.makeText(appContext, "用户取消登录", Toast.LENGTH_SHORT).show();
                }
            }).show(getSupportFragmentManager(), "");
        }
    }

    /**
     * Builds the change request from the fund account and the trade password stored in the basic
     * info by doLogin, plus the old and new values and the type flag. The reply comes through this
     * screen's handler.
     */
    private void submitModfiyPwd(String oldPassword, String newPassword, int flag) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = oldPassword;
        modfiyPwdBean.newPwd = newPassword;
        modfiyPwdBean.pwdType = flag;
        app.mTradeqqNet.modifyPassword(modfiyPwdBean);
    }

    /**
     * The -2 sentinel makes the first search start at index 0, and each later search starts one
     * past the last hit, so overlapping matches count. Example: "a|b|c" with "|" finds 1, then 3,
     * then -1, and returns 2.
     */
    private int countOccurrences(String text, String substring) {
        int lastIndex = -2;
        int result = 0;
        while(lastIndex != -1){
            if(lastIndex == -2){
                lastIndex = -1;
            }
            lastIndex = text.indexOf(substring,lastIndex + 1);
            if(lastIndex != -1){
                result ++;
            }
        }
        return result;
    }

    /**
     * Runs doTradeLogin through CallbackUtil with the device IP, passing the account, password and
     * type straight through.
     */
    public void loginWithIp(String account, String tradePassword, int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                doTradeLogin(account, tradePassword, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }
    /**
     * Fills the login request from the arguments, the device identifiers gathered at click time,
     * the stored phone, the app's branch code and the config file version, then sends it. Only
     * method 4 sends the typed command code as safePwd; all others send an empty one. Every field
     * is then stored as encrypted JSON under "qqlogin_info", password included.
     */
    private void doTradeLogin(String account, String tradePassword, int type, String ip) {
        DebugLog.logInfo(TAG,"IMEI:"+app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = type;
        bean.att = 6;
        bean.market = 0;
        bean.account = account;
        bean.tradePwd = tradePassword;
        bean.phone = app.spUtils.getString2("phone");
        bean.ip = ip;
        bean.mac = DeviceInfoUtil.getMacAddress2(this);
        bean.imei = app.IMEI;
        bean.imsi = app.IMSI;
        bean.iccid = app.ICCID;
        bean.lineNumber = app.LINENUMBER;
        bean.version = "V5.4.0.63(20210309)";
        bean.code_yyb = app.yybCode;
        bean.phoneOs = android.os.Build.MODEL+","+android.os.Build.VERSION.RELEASE;
        if (authType == 4) {
            bean.safeType = authType;
            bean.safePwd = et_authCode.getText().toString().trim();
        } else {
            bean.safeType = authType;
            bean.safePwd = "";
        }
        bean.fileVersion = app.fileVersion;
        app.mTradeqqNet.login(bean);
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(bean));
    }

    /**
     * One parsed config option: typeCode is matched against accountType or authType, and label is
     * the text shown in dialogs and on the type button.
     */
    private class ChoiceItem {
        //账号,安全方式的类型ID
        public int typeCode;
        public String label = "";
    }

    /**
     * 选择券商后更新交易地址和界面数据
     * @param info
     */
    private void showBroker(BrokersInfo info) {
        // Updates the broker name and icon: the mipmap named "appicon_" plus the code, or
        // login_icon when lookup returns 0. Matching addresses are gathered from the saved
        // "addr_list" and the bundled brokers.cfg, the list is stored and narrowed, and the
        // broker's trade config is reloaded.
        tv_qs.setText(info.qsName);
        //券商地址
        app.mBrokersInfo = info;
        String qsicon = "appicon_" + info.qsdm;
        int imgId = getResources().getIdentifier(qsicon, "mipmap",appContext.getPackageName());
        DebugLog.logInfo(TAG,"imgId:" + imgId);
        iv_qsicon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        Set<String> lstAddress = new HashSet<>();

        String serverAddrList = app.spUtils.getString2("addr_list");
        if(!TextUtils.isEmpty(serverAddrList)){
            DebugLog.logInfo(TAG,"serverAddrList="+serverAddrList);
            // The count of '|' characters bounds how many keys addr1..addrN are tried. The loop
            // stops at the first empty value and keeps entries that contain the broker name but
            // not "股票".
            int count = countOccurrences(serverAddrList,"|");
            for(int i=1;i<=count;i++){
                String addr = StringUtils.extractField(serverAddrList,"addr"+i,'=',',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                if (addr.contains(info.qsName) && !addr.contains("股票")) {
                    DebugLog.logInfo(TAG,"serveraddr:"+addr);
                    lstAddress.add(addr);
                }
            }
        }
        // The bundled brokers.cfg is always consulted as well. Because lstAddress is a HashSet,
        // duplicates across both sources collapse and the original order is lost.
        IniFile local = new IniFile();
        String brokers = local.readAsset(appContext,"brokers.cfg");
        local.parse(brokers);
        String localAddrList = local.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG,"addrList="+localAddrList);
        int count = countOccurrences(localAddrList,"|");
        for(int i=1;i<=count;i++){
            String addr = StringUtils.extractField(localAddrList,"addr"+i,'=',',');
            if (TextUtils.isEmpty(addr)) break;
            if (addr.contains(info.qsName) && !addr.contains("股票")) {
                DebugLog.logInfo(TAG,"localaddr:"+addr);
                lstAddress.add(addr);
            }
        }

        List<String> addrTrade_set = new ArrayList<>();
        addrTrade_set.addAll(lstAddress);

        for (String i : addrTrade_set) {
            DebugLog.logInfo(TAG,"Final addr--->" + i);
        }
        app.spUtils.putStringList(addrTrade_set,"addr_trade_qq");
        addressList = filterAddresses(addrTrade_set, app.spUtils.getString2( "select_addr_trade_qq"));
        // The configuration file is reset before reloading, so loadTradeConfig parses the options
        // of the newly selected broker.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Returns a one-element list holding the first item that contains preMatch. Otherwise, or when
     * preMatch is empty, it returns items itself. Example: ["A|x", "B|y"] with "B" gives ["B|y"],
     * and with "C" gives the original list.
     */
    private List<String> filterAddresses(List<String> items,String preMatch){
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(preMatch)) {
            for(String i : items) {
                if (i.contains(preMatch)) {
                    result.add(i);
                    break;
                }
            }
        }
        if (result.size() == 0) {
            return items;
        }
        return result;
    }

}
