/*
 * Runs the trade-account login screen, from reading the login options to sending the login request
 * and acting on the server's replies. It builds the account-type and security-mode choices from
 * the trade config, refills the last account and broker, and checks the input, including a captcha
 * made on the device. It then collects device identifiers, asking for READ_PHONE_STATE first if
 * needed, binds this screen's handler to app.mTradeqqNet and connects to an address from
 * addressList. Server replies come back through onMessage as msg.what plus arg1/arg2 codes; they
 * start the login, open hint, risk, assessment or password-change dialogs, or show errors that can
 * lead to picking another server. A finished login saves the account slot and login time, starts
 * the heartbeat and routes onward by fromPage, while accountName, tradePwd, commandPwd, accType
 * and authType are the state shared between the click path and the reply handler.
 */
package com.sellalia.ui.datong.login;

import android.Manifest;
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

import com.sellalia.utils.StringUtils;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DaTongLoginForQQActivity extends BaseActivity implements View.OnClickListener {


    private static final String TAG = DaTongLoginForQQActivity.class.getSimpleName();
    private ImageView brokerIcon;// 券商图标
    private TextView backView;// 返回
    private TextView titleView; // 标题
    private TextView brokerNameView;// 券商名称
    private LoginProgressPopup popupWindow;
    private TextView minuteView;

    /**
     * Read from the "from_which_page" intent extra and stays -1 when that extra is absent;
     * onTradeLoginSuccess uses it to choose where to go next and setCancelResult uses it to choose
     * the result code.
     */
    private int fromPage = -1;
    /**
     * Holds the full account while accountEdit may show only the maskMiddle form of it; the login
     * click passes it to fallbackIfMasked together with the typed text.
     */
    private String accountZjzh;//资金账号
    private String accountName; // 账号名
    /**
     * tradePwd is read on the login click and again on the reply that starts the login; commandPwd
     * is read from the auth-code field at that reply, and modfiyPwd also sets it before a change
     * request. Both are copied into BasicInfo when the login is accepted.
     */
    private String tradePwd, commandPwd;// 交易密码  认证口令
    private LinearLayout loginLayout;
    private EditText accountEdit, pwdEdit, authCodeEdit;
    private TextView clearView;
    private ImageView userIconView ,authCodeImage;
    private Button loginButton,authCodeTypeButton;
    /**
     * The current captcha text; checkAuthCodeInput compares the typed code against it exactly, so
     * refreshAuthCode must have run at least once before a check in mode 1.
     */
    private String authCodeText;// 验证码文本

    public PreferenceHelper cacheUtil;//缓存到本地工具
    public Gson gson = new Gson();
    private TextView accTypeView;
    private RelativeLayout authCodeLayout;

    /**
     * Both hold codes parsed from the trade config rather than list positions. For authType, 0
     * turns on the local captcha check, 4 sends the auth-code field as safePwd, and the
     * machine-binding retry in onMessage switches it to 1.
     */
    private int accType, authType; // 账号类型 安全方式
    /**
     * Loaded lazily in loadAccountTypes and reloaded in applyBrokers after the configuration
     * reset, so a broker change picks up that broker's options.
     */
    private IniFile tradeCfg = null;

    /**
     * Kept so that only one error dialog exists at a time; showErrorDialog replaces it, and the
     * reply handler skips its toast while it is showing.
     */
    private DialogUtils errorDialog;

    /**
     * True while the server picker is open; showErrorDialog returns early in that state so a
     * failed retry does not stack a second dialog on the picker. It is cleared on a choice, on
     * dismiss and at the start of each login attempt.
     */
    private boolean addressDialogShowing;
    /**
     * Read from the LoginAuthCode/authcode ini entry with a default of 0; only the value 1 shows
     * the captcha block and turns on the local code check.
     */
    private int authCodeMode = -1;// 1: 显示客户端生成的验证码
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();

    /**
     * Both arrays use keys 0..n-1 in config order, so get(i) also works as a position lookup in
     * the dialogs and in updateAuthCodeView.
     */
    private SparseArray<AccountOption> accTypeOptions = new SparseArray<>();
    private SparseArray<AccountOption> authCodeOptions = new SparseArray<>();

    /**
     * The server addresses handed to the next login attempt: either the single stored entry that
     * matches the selected address or the whole stored list.
     */
    private List<String> addressList;

    protected QlMobileApp mobileApp;


    /**
     * 账号类型 / 安全方式选项
     */
    private class AccountOption {
        /**
         * The code is what gets persisted and sent to the server; the label is only shown in the
         * selection dialogs and on the mode button.
         */
        public int code;
        public String label = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and screen recordings while the app
        // config asks for that on password screens.
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Runs on the main thread because it updates views. A broker picked on another screen is
     * applied at once, and its code and name are saved so initBrokers can rebuild it the next time
     * this screen opens; an event without a broker is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo info = event.getBrokers();
        if (info == null) {
            return;
        } else {
            applyBrokers(info);
            app.spUtils.putInt("brokers_code", info.qsdm);
            app.spUtils.putEncryptedString("brokers_name", info.qsName);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 122 matches the READ_PHONE_STATE request made in onClick; any other code is
        // ignored.
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    // Login continues whether or not the permission was granted; the denied branch
                    // below fills the identifiers with fixed placeholders or empty strings so the
                    // login request still carries values.
                    loginWithAddresses(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    loginWithAddresses(addressList);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled child result closes this screen, whether it came from AuthCodeActivity
        // (request 1) or from the account manager (request 0).
        if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            accountZjzh = data.getStringExtra("account_qq_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    private void onTradeLoginSuccess() {
        // The account is saved as the last one used, and initListener refills the field from it
        // next time unless the intent supplies an account or fromPage is 3.
        app.spUtils.putEncryptedString("account_qq", accountName);
        removeDuplicateAccount();
        // The heartbeat is started on its own thread so that this call returns at once and routing
        // can go on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
                DebugLog.logDebug(TAG, "run: 开始发送心跳");
            }
        }).start();

        // The branches that only set a result (2, 9, 12, 15) still close the screen because every
        // caller calls finish() right after this method returns.
        if (fromPage == 2) {
            setResult(Activity.RESULT_OK);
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
            Intent it_go = new Intent(this, TradeActivity.class);
            it_go.putExtra("trade_index", 0);
            startActivity(it_go);
        } else if (fromPage == 15) {
            setResult(985);
        } else if (fromPage == 19) {
            // Pages 19 and 10 reuse this screen's own intent with its extras and only change the
            // target class, so whatever the caller put in is passed on.
            Intent preStore = getIntent();
            preStore.setClass(DaTongLoginForQQActivity.this, QLPolicySelectActivity.class);
            startActivity(preStore);
        } else if (fromPage == 10) {
            Intent silver = getIntent();
            silver.setClass(DaTongLoginForQQActivity.this, RiseFallActivity.class);
            startActivity(silver);
        } else if (fromPage == 21) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void showRiskTable() {
        // A single-button dialog showing the risk-level table loaded from the feng_xian_url
        // resource; its button leads back to checkRiskInfo, so the risk dialog comes up again
        // after the table is read.
        Bundle args = new Bundle();
        args.putString("dialog_title", "风险等级对照表");
        args.putString("data_url",
                getString(R.string.feng_xian_url));
        // The button spec pairs a key with a label and separates buttons with '|', the same form
        // as the "0,确认|1,取消" spec in showTradeDynamicDialog.
        args.putString("dialog_button", "5,确认|");
        final SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {

            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    checkRiskInfo();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    private void checkRiskInfo() {
        // RiskInfo, MutualInfo, MutualBJ, ForceRiskBJ and QQBIniURL are all fields of the
        // BasicInfo the server filled in during login.
        String riskInfo = mobileApp.qqAccountInfo.mBasicInfo.RiskInfo;
        // With no risk text the login finishes straight away; otherwise the server-given button
        // spec decides what happens next.
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", riskInfo);
            args.putString("dialog_button",
                    mobileApp.qqAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
            String forceRiskBj = mobileApp.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {

                @Override
                public void onButtonClick(
                        SdxDialogFragment.DialogButton button) {
                    // The captcha is renewed on every button press, so if the user stays on this
                    // screen the old code can no longer be used.
                    refreshAuthCode();
                    dialog.dismiss();

                    String bj = mobileApp.qqAccountInfo.mBasicInfo.MutualBJ;
                    // Key 0 only reports the choice, and only when MutualBJ is "1"; the login is
                    // not completed, so the user stays on this screen.
                    if ("0".equals(button.key)) {
                        if ("1".equals(bj)) {
                            sendRiskCheck(button.key);
                        }
                    } else if ("1".equals(button.key)
                            || "2".equals(button.key)) {
                        if ("1".equals(bj)) {
                            sendRiskCheck(button.key);
                            proceedLogin();
                        } else {
                            proceedLogin();
                        }
                    } else if ("3".equals(button.key)
                            || "4".equals(button.key)) {
                        String QQBURL = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(QQBURL)) {
                            if (QQBURL.toLowerCase().startsWith("http")
                                    || QQBURL.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(QQBURL);
                                intent.setData(content_url);
                                startActivity(intent);
                            } else {
                                try {
                                    Intent intent = new Intent(
                                            DaTongLoginForQQActivity.this,
                                            RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("from_where", 1);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if ("8".equals(button.key)) {
                        TradeBaseBean bean = new TradeBaseBean();
                        bean.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
                        bean.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
                        mobileApp.mTradeqqNet.requestTradeBase0(bean);
                    } else if ("99".equals(button.key)) {
                        showRiskTable();
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

    //校验验证码
    private boolean checkAuthCodeInput() {
        // Input only fails for security mode 0 combined with captcha mode 1; every other pairing
        // passes, and the server then checks the code or the command password itself.
        if (authType == 0) {
            String str = authCodeEdit.getText().toString().trim();
            if (authCodeMode == 1) {
                if (str.length() < 1) {
                    showToast("请输入验证码!");
                    return false;
                } else if (!authCodeText.equals(str)) {
                    showToast("验证码不正确!");
                    refreshAuthCode();
                    return false;
                }
            }
        }
        return true;
    }

    // 刷新验证码
    private void refreshAuthCode() {
        // A new 4-character code is made every time; the image built from it becomes the
        // background of authCodeImage.
        authCodeText = authCodeGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(authCodeGenerator
                .createCaptchaImage(authCodeText));
        authCodeGenerator.createCaptchaImage(authCodeText).getBitmap()
                .recycle();
        // The input is cleared so that an entry typed for the old code is not checked against the
        // new one.
        authCodeEdit.setText("");
    }

    private void proceedLogin() {
        // When loginType is "1" the user must change the command password first; the login is then
        // finished by the arg1 25 branch of onMessage, not here.
        String loginType = mobileApp.qqAccountInfo.mBasicInfo.loginType;
        if ("1".equals(loginType)) {
            showModifyPwdDialog();
        } else {
            // The order matters: the flag is set, the account is saved and routing is chosen, and
            // only then is the time saved and the screen closed, because some routing branches
            // only set a result and rely on this finish().
            mobileApp.isTradeLogin = true;
            onTradeLoginSuccess();
            saveLoginTime();//保存登录时间
            finish();
        }
    }

    @Override
    protected void initView() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:// 交易登录

                // The password is read before the network check so that tradePwd already holds the
                // current entry if the user taps again once the network is back.
                String accStr = accountEdit.getText().toString().trim();
                tradePwd = pwdEdit.getText().toString().trim();
                if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                    showToast("请检查网络是否连接!");
                    return;
                }
                if (!TextUtils.isEmpty(accStr)) {
                    // accountName is the value later sent in the login request and saved in the
                    // account slots; it comes from the typed text together with the unmasked
                    // accountZjzh.
                    accountName = StringUtils.fallbackIfMasked(accStr, accountZjzh);
                    if (!TextUtils.isEmpty(tradePwd)) {
                        if (!checkAuthCodeInput()) {
                            return;
                        }
                        // The device identifiers go into the login request, so they are read only
                        // once the permission is known; when it is missing, the login resumes in
                        // onRequestPermissionsResult under request code 122.
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                                != PackageManager.PERMISSION_GRANTED) {
                            // 没有 READ_PHONE_STATE 权限, 则申请该权限
                            DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                        } else {
                            DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                            app.IMEI = DeviceInfoUtil.getImei(activity);
                            app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                            app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                            app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                            loginWithAddresses(addressList);
                        }

                    } else {
                        showToastMessage("输入密码不能为空！");
                    }
                } else {
                    showToastMessage("输入账户不能为空！");
                }
                break;
            case R.id.layout_loginqq_on:
                // The popup lets the user pick a number of minutes; the pick is shown with "分钟",
                // saved encrypted under ProgressTimeQQ_progress and copied into
                // app.ProgressTimeQQ, and initListener restores it on the next visit.
                popupWindow = new LoginProgressPopup(this, 0);
                popupWindow.setAnimationStyle(R.style.PopupAnimation);
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    popupWindow.showAtLocation(loginLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    boolean showing = popupWindow.isShowing();
                    popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String string) {
                            minuteView.setText(string + "分钟");
                            app.spUtils.putEncryptedString("ProgressTimeQQ_progress", string);
                            app.ProgressTimeQQ = string;
                        }
                    });
                }
                break;
            case R.id.tv_back:// 返回
                setCancelResult();
                finish();
                break;
            case R.id.iv_user:// 选择账户
                // The account manager is told it was opened from page 13; its result code 577 is
                // handled in onActivityResult.
                Intent intent = new Intent(this, AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 13);
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_authCode:// 验证码更换
                refreshAuthCode();
                break;
            case R.id.iv_accType://账号类型
                DebugLog.logInfo(TAG, "点击选择账号类型" + accTypeOptions.size());
                // With only one account type or security mode there is nothing to choose, so the
                // selection dialog is not shown.
                if (accTypeOptions.size() <= 1) return;
                showAccountTypeDialog(accTypeOptions);
                break;
            case R.id.bt_check:
                if (authCodeOptions.size() <= 1) return;
                showAuthCodeTypeDialog(authCodeOptions);
                break;
            case R.id.tv_clear:
                accountEdit.setText("");
                break;
        }
    }

    @Override
    protected void initParams() {
        // The findViewById lookups below rely on the layout that initData applies with
        // setContentView.
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniFile.getIntValue("LoginAuthCode", "authcode", 0);
        titleView = findViewById(R.id.tv_title);//顶部标题按钮
        backView = findViewById(R.id.tv_back);//顶部返回按钮
        brokerNameView = findViewById(R.id.tv_qs);//券商名称
        brokerIcon = findViewById(R.id.iv_qsicon);//券商图标
        accountEdit = findViewById(R.id.et_user);// 账号编辑框
        pwdEdit = findViewById(R.id.et_pwd); //密码编辑框
        accTypeView = findViewById(R.id.tv_type);//账号类型按钮
        loginButton = findViewById(R.id.btn_login_trade);// 交易登录按钮
        loginLayout = findViewById(R.id.layout_loginqq_on);
        minuteView = findViewById(R.id.tv_loginqq_minute);
        userIconView = findViewById(R.id.iv_user);//右方更换账号icon按钮
        authCodeEdit = findViewById(R.id.et_authCode);//验证码输入编辑框
        authCodeImage = findViewById(R.id.iv_authCode);//验证码右方图片
        authCodeLayout = findViewById(R.id.rl_login_authcode);//验证码组合控件
        clearView = findViewById(R.id.tv_clear);//账号编辑框右方清除按钮

        cacheUtil = PreferenceHelper.getInstance(this);

        // COUNTQQ is the highest account slot number in use; saveAccount adds one to it before
        // each save.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        authCodeTypeButton = findViewById(R.id.bt_check);//验证码输入方式切换

        accountEdit.addTextChangedListener(accountWatcher);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // When the SMS switch is on and no phone number has been saved, phone verification is
        // opened first; cancelling it closes this screen through onActivityResult.
        int smsSwitch = iniFile.getIntValue("SmsSwitch", "switch", 0);
        String temp = app.spUtils.getString2("phone");
        if (smsSwitch == 1 && TextUtils.isEmpty(temp)) {
            Intent i = new Intent(this, AuthCodeActivity.class);
            // 保存发起身份验证页面
            i.putExtra("from_which_page", 9);
            startActivityForResult(i, 1);
        }
        // The layout must be set before any view is looked up or used, including the lookups in
        // initParams and the listeners in initOther.
        setContentView(R.layout.ql_activity_login_qq);
        mobileApp = QlMobileApp.getInstance();
    }

    @Override
    protected void initOther() {
        // The login button, the minutes popup, the account picker, the captcha image, the mode
        // switch and the clear button all go through onClick, which tells them apart by view id.
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        userIconView.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authCodeTypeButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    @Override
    protected void initListener() {
        // initBrokers may already call applyBrokers, which loads the account types and sets
        // addressList; both are loaded again below, so the later values are the ones that count.
        initBrokers();
        loadAccountTypes();
        titleView.setText(R.string.ql_option_trade_login);
        // The account shown comes from the intent extra if there is one, is empty for page 3, and
        // is otherwise the last account that logged in.
        String stringExtra = getIntent().getStringExtra("account_qq_zjzh");
        if (!TextUtils.isEmpty(stringExtra)) {
            accountZjzh = stringExtra;
        } else if (fromPage == 3) {
            accountZjzh = "";
        } else {
            accountZjzh = app.spUtils.getString2("account_qq");
        }
        accountEdit.setText(StringUtils.maskMiddle(accountZjzh));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());

        // A saved minutes value wins over the one the app already holds and is also copied into
        // app.ProgressTimeQQ.
        String process1 = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(process1)) {
            minuteView.setText(process1 + "分钟");
            app.ProgressTimeQQ = process1;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }

        // Captcha mode 1 shows the captcha block and makes the first code, which
        // checkAuthCodeInput needs; in any other mode the block stays hidden.
        if (authCodeMode == 1) {// 1: 显示客户端生成的验证码
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // addressList is rebuilt from the stored full list and narrowed to the entry matching the
        // saved selected address, if one matches.
        List<String> tempAddressList = app.spUtils.getStringList("addr_trade_qq");
        String selectIp = app.spUtils.getString2("select_addr_trade_qq");
        addressList = filterAddresses(tempAddressList, selectIp);

    }

    // 账户输入框监听
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is shown only while the account field has text.
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * 按选中的地址筛选地址列表
     *
     * @param sourceAddresses 所有地址
     * @param selectAddressItem 选中的地址
     * @return 第一个包含选中地址的地址; 无匹配时返回全部地址
     */
    private List<String> filterAddresses(List<String> sourceAddresses, String selectAddressItem) {
        // The match is a substring test and only the first matching entry is kept. For example,
        // with stored entries A, B and C and a selected string found in both B and C, the result
        // is [B].
        List<String> targetAddressList = new ArrayList<>();
        if (!TextUtils.isEmpty(selectAddressItem)) {
            for (String address : sourceAddresses) {
                if (address.contains(selectAddressItem)) {
                    targetAddressList.add(address);
                    break;
                }
            }
        }
        // When the selected string is empty or matches nothing, the original list object itself is
        // returned, not a copy.
        if (targetAddressList.size() == 0) {
            return sourceAddresses;
        }
        return targetAddressList;
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // This reply starts the actual login; both passwords are read again from their
                // fields so that edits made since the click are used.
                if (msg.arg2 == 146 && msg.arg1 == 0) {
                    tradePwd = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    loginAsync(accountName, tradePwd, accType);
                    break;
                }
                // arg1 1 means the login was accepted. The mode, account type and both passwords
                // are stored in the server-filled BasicInfo, and sendRiskCheck, sendModifyPwd and
                // the assessment requests read the account and password from there.
                if (msg.arg1 == 1) {
                    dismissLoading();
                    AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
                    basicInfo.safeType = authType;
                    basicInfo.accountType = accType;
                    basicInfo.PassWord = tradePwd;
                    basicInfo.CommandPassWord = commandPwd;
                    // When qqSdxEnable is set, the account hint is shown first if there is one and
                    // its OK button leads to checkRiskInfo; without it the login finishes at once.
                    if (mobileApp.qqSdxEnable) {
                        String accountHint = mobileApp.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", accountHint);
                            args.putString("dialog_button",
                                    getString(R.string.ql_ok));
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
                    } else {
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {// 认证口令修改成功
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isTradeLogin = true;
                    onTradeLoginSuccess();
                    saveLoginTime();//保存登录时间
                    finish();
                } else if (msg.arg2 == 18 && msg.arg1 == 0) {
                    if (msg.obj instanceof RecordSet) {
                        showTradeDynamicDialog(mobileApp.qqAccountInfo.mBasicInfo.Compwdforcmodiflag);
                    }
                }
                break;
            case 106:
                // A failure clears the login flag. arg1 1 means the connection failed and brings
                // up the error dialog that can open the server picker; any other failure shows the
                // text it carries.
                app.isTradeLogin = false;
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
            case 102:
                if (msg.obj instanceof String && !isSubHandError) {
                    String errorTip = (String) msg.obj;
                    // When the ini broker code is 34 and the server reports the machine-binding
                    // message, the login is sent again with security mode 1 and no message is
                    // shown. Because authType is then 1, this retry happens only once, and the
                    // mode stays 1 for later attempts from this screen.
                    if (iniFile.getIntValue("login", "qsdm", 0) == 34 && errorTip.contains("您的账户已做过机器绑定") && authType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        authType = 1;
                        loginAsync(accountName, tradePwd, accType);
                        // This break also skips refreshAuthCode, so the captcha the user typed
                        // stays valid during the silent retry.
                        break;
                    } else {
                        dismissLoading();
                        if (errorTip.contains("连接交易服务器失败")) {
                            showErrorDialog("连接交易服务器失败!");
                            break;
                        }
                        // A toast would be hidden behind the error dialog, so it is shown only
                        // when no error dialog is open.
                        if (errorDialog == null || !errorDialog.isShowing()) {
                            showToast((String) msg.obj);
                        }
                    }
                }
                refreshAuthCode();
                break;
            case 204://断开连接
                dismissLoading();
                // With the network up a disconnect points to the server, so the error dialog with
                // the server picker is offered; with the network down only a toast is shown.
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    private int countOccurrences(String src, String find) {
        // The sentinel -2 makes the first search start at index 0, and each later search starts
        // one past the last match, so overlapping matches are counted. For example, "a|b|c" with
        // "|" finds index 1, then index 3, then -1, giving 2.
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = src.indexOf(find, index + 1);
            if (index != -1) count++;
        }
        return count;
    }

    /**
     * 弹框显示交易动态答案
     */
    private void showTradeDynamicDialog(String content) {
        Bundle args = new Bundle();
        args.putString("dialog_title", "动态测评");
        args.putString("dialog_content", content);
        args.putString("dialog_button",
                "0,确认|1,取消");
        final SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {

            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    // Confirming sends the dynamic assessment request and finishes the login;
                    // cancel only closes the dialog, and the user stays on this screen.
                    if ("0".equals(button.key)) {
                        TradeBaseBean bean = new TradeBaseBean();
                        bean.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
                        bean.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
                        mobileApp.mTradeqqNet.requestTradeBase1(bean);// 动态测评
                        proceedLogin();
                    }
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    private void sendRiskCheck(String key) {
        // The handler is bound again so the reply to this request reaches this screen's onMessage;
        // the button key is sent as the mutual value.
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = key;
        mobileApp.mTradeqqNet.sendSdxInfo(sdxInfo);
    }


    /**
     * 点击行情券商logo跳转到券商列表界面
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only the account row opens the broker list; initBrokers attaches this listener only
            // when no broker is set or isGpLogin is false.
            switch (v.getId()) {
                case R.id.rl_account:
                    startActivity(new Intent(appContext,
                            QLSelectBrokersActivity.class));
                    break;

                default:
                    break;
            }
        }
    };

    private void setCancelResult() {
        // Only pages 2 and 9 get an explicit RESULT_CANCELED; for every other page the result is
        // left as it is.
        if (fromPage == 2) {
            setResult(Activity.RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(Activity.RESULT_CANCELED);
        }
    }


    private void showErrorDialog(String errorTip) {
        // While the server picker is open a new error is dropped instead of covering the picker.
        if (addressDialogShowing) {
            return;
        }

        try {
            // An open dialog is closed and dropped so that the field always points at the one
            // being shown.
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(DaTongLoginForQQActivity.this,
                    "提示", errorTip, null, true);
            // OK opens the server picker so the user can retry on another address; cancel only
            // closes the dialog.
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
     * 保存用户登录成功的时间
     */
    private void saveLoginTime() {
        // 保存当前时间
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The time is formatted as yyyy-MM-dd HH:mm:ss in the device's default time zone and
        // stored encrypted under login_time_qq.
        Date curDate = new Date(System.currentTimeMillis());
        String now = formatter.format(curDate);
        DebugLog.logError("当前时间：" + now);
        // 存入登录时间到sp
        app.spUtils.putEncryptedString("login_time_qq", now + "");
    }

    public void initBrokers() {
        // Everything here runs only when the ini broker code is 0; for any other value the broker
        // comes from elsewhere and this method does nothing.
        if (iniFile.getIntValue("login", "qsdm", -1) == 0) {
            // A saved code of 0 counts as no broker chosen and leads to the "请选择券商" prompt; any
            // other code rebuilds BrokersInfo from the saved code and name and applies it, which
            // also rebuilds the address list.
            String remoteCode = app.spUtils.getInt("brokers_code") + "";
            if (!remoteCode.equals("0")) {// 选择券商代码
                app.mBrokersInfo = new BrokersInfo();
                app.mBrokersInfo.qsdm = app.spUtils
                        .getInt("brokers_code");
                app.mBrokersInfo.qsName = app.spUtils
                        .getString2("brokers_name");
                applyBrokers(app.mBrokersInfo);
            } else {
                brokerNameView.setText("请选择券商");
            }
            findViewById(R.id.iv_accType).setOnClickListener(this);
            // The account row opens the broker list only while no broker is set or isGpLogin is
            // false.
            if (app.mBrokersInfo == null || !app.isGpLogin) {
                findViewById(R.id.rl_account).setOnClickListener(
                        brokerClickListener);
            }
        }
    }


    private void saveAccount() {

        // The counter is raised before the save, so a new account always gets a slot number one
        // higher than any used so far; for example, with COUNTQQ 0 the first save goes to
        // QQ_Account1.
        app.COUNTQQ++;
        Account account = new Account();
        String accountName = this.accountName;
        String accountPassword = tradePwd;


        account.accName = accountName;
        account.accPwd = accountPassword;
        // Each shareholder account returned at login is stored by its gdzh as a Shares entry under
        // the saved account.
        for (AccountInfo.StockHolderInfo stockHolderInfo : app.qqAccountInfo.gdzhList) {
            String gdzh = stockHolderInfo.gdzh;
            Shares share = new Shares();
            share.shaName = gdzh;
            account.lst.add(share);
        }
        AccountStore.saveAccount(account, gson, cacheUtil, "QQ_Account" + app.COUNTQQ);

    }

    private void removeDuplicateAccount() {
        // The loop covers slots 0 through COUNTQQ inclusive and removes only the first slot whose
        // name matches. For example, with COUNTQQ 3 and the account in slot 2, slot 2 is removed
        // and the new entry goes to QQ_Account4, with the counter saved as 4.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, cacheUtil, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, cacheUtil, "QQ_Account" + i).accName, accountName)) {
                    AccountStore.removeAccount(cacheUtil, "QQ_Account" + i);
                    break;
                }
            }
        }

        // Slots are never renumbered, so the counter only grows; saving it keeps initParams and
        // later saves in step with the slots that were written.
        saveAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }


    /**
     * 交易服务器地址选择对话框
     */
    private void showAddressDialog() {

        // The full stored list is used here, not the filtered addressList, so any known server can
        // be chosen. Nothing is shown when that list is null or empty.
        List<String> entireSetOfAddresses = app.spUtils.getStringList("addr_trade_qq");
        String m_strLastSuccessAddr = app.mConnectAddress.qqAddress;

        if (entireSetOfAddresses != null && entireSetOfAddresses.size() >= 1) {
            List<String> addressPairs = new ArrayList<>();
            int checkedPosition = 0;
            int position = 0;
            for(String server : entireSetOfAddresses){
                // Each row shows the '|'-separated token at index 2 of an entry; the entry equal
                // to the current connection address is marked and preselected.
                String ip = com.sellalia.utils.StringUtils.extractToken(server,2,'|');
                if (TextUtils.equals(server,m_strLastSuccessAddr)){
                    ip+=" (当前连接服务器)";
                    checkedPosition = position;
                }
                addressPairs.add(ip);
                position++;
            }
            // The flag is set before the picker shows so that a connection error during the retry
            // does not open a second error dialog.
            addressDialogShowing = true;
            final SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(this);
            singleChoiceDialog.setDialogTitle("选择交易服务器");
            singleChoiceDialog.setData(addressPairs, checkedPosition, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String name, int position) {
                    // 选中的服务器
                    List<String> address = new ArrayList<>();
                    // Rows are added in the same order as the stored list, so the chosen position
                    // maps straight back to its full entry, and the login is retried on that one
                    // address alone.
                    address.add(entireSetOfAddresses.get(position));
                    DebugLog.logInfo("address==选择==>" + address.get(0));
                    loginWithAddresses(address);
                    addressDialogShowing = false;
                }
            });
            // Dismissing without a choice also clears the flag so error dialogs can show again.
            singleChoiceDialog.setOnDismissListener(d -> addressDialogShowing = false);
            singleChoiceDialog.show();

        }
    }

    /**
     * 修改口令
     */
    private void showModifyPwdDialog() {
        // The dialog holds fields for the old password, the new one and a confirmation; modfiyPwd
        // checks them when the dialog's item is selected.
        View modifyView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);

        MultiFunctionDialog commandPswModifyDialog = new MultiFunctionDialog(this);
        commandPswModifyDialog.setDialogTitle("修改口令");

        // The dialog is not closed from here; a failed check only shows a toast, so the user can
        // correct the entry.
        commandPswModifyDialog.showCustomView(modifyView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String name, int position) {
                modfiyPwd(modifyView);
            }
        });
        commandPswModifyDialog.show();
    }

    public void modfiyPwd(View v) {
        // The checks run in order: old, new and confirmation must each be non-empty after
        // trimming, and the new password must equal the confirmation, before any request is sent.
        final EditText text = v.findViewById(R.id.et_pwd);
        final EditText text2 = v.findViewById(R.id.et_newPwd);
        final EditText text3 = v.findViewById(R.id.et_confirmPwd);
        String enterpwd = text.getText().toString().trim();
        if (TextUtils.isEmpty(enterpwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String pwd = text2.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        String pwd2 = text3.getText().toString().trim();
        if (TextUtils.isEmpty(pwd2)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(pwd, pwd2)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        // The new password is kept before sending so that the arg1 25 reply can store it in
        // BasicInfo.
        commandPwd = pwd;
        sendModifyPwd(enterpwd, pwd, 4);
    }

    private void loginWithAddresses(List<String> vecAddress) {
        // Each attempt clears the picker flag so that error dialogs for this attempt can be shown.
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        // 初始化断网机制和连接交易地址
        app.initQqTradeNet(vecAddress);
        // initQqTradeNet builds the connection from the given addresses, and a null result means
        // there was nothing to connect to.
        if (app.mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        // The handler must be bound before connecting so that every reply reaches onMessage; the
        // login request itself is sent only when the what 100 / arg2 146 / arg1 0 reply arrives.
        app.mTradeqqNet.setHandler(handler);// 绑定句柄
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // A new connection is opened only when none exists; an open connection is reused through
        // startOptionConnect with a fixed protocol string.
        if (!app.mTradeqqNet.isConnected()) {// 建立连接
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.startOptionConnect("20090514.01");
        }
    }

    /**
     * 发送修改密码请求
     *
     * @param originPassword 原密码
     * @param newPwd         新密码
     * @param code           修改密码类型
     */
    private void sendModifyPwd(String originPassword, final String newPwd, int code) {
        app.mTradeqqNet.setHandler(handler);
        // The account and the trade password come from the last accepted login; pwd is the old
        // password typed in the dialog and pwdType tells the server which password is changed,
        // here 4.
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord; // 上次登录成功的交易密码
        bean.pwd = originPassword; // 编辑框输入的旧密码
        bean.newPwd = newPwd;
        bean.pwdType = code;

        app.mTradeqqNet.modifyPassword(bean);
    }

    private void showAuthCodeTypeDialog(SparseArray<AccountOption> allAuthTypes) {


        // The checked row is the last option whose code equals authType, or the first row when
        // none match.
        String[] authCodes = new String[allAuthTypes.size()];
        int checkedPosition = 0;
        for (int i = 0; i < allAuthTypes.size(); i++) {
            if (allAuthTypes.get(i).code == authType) {
                checkedPosition = i;
            }
            authCodes[i] = allAuthTypes.get(i).label;
        }
        MultiFunctionDialog authCodeSelectDialog = new MultiFunctionDialog(this);
        authCodeSelectDialog.showListWithSelection(authCodes, checkedPosition, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String name, int position) {
                // The chosen code is persisted so updateAuthCodeView brings it back, and it
                // becomes authType for the next login.
                app.spUtils.putInt("auth_code_qq", allAuthTypes.get(position).code);
                authType = allAuthTypes.get(position).code;
                // Code 0 means the local captcha: its image is shown, numeric input is used and a
                // fresh code is made; any other code hides the image and takes a masked numeric
                // command password instead.
                if (allAuthTypes.get(position).code == 0) {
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
                authCodeTypeButton.setText(name);
            }
        });
        authCodeSelectDialog.show();
    }

    private void showAccountTypeDialog(SparseArray<AccountOption> allAccountTypes) {
        // The checked row is the last option whose code equals accType, or the first row when none
        // match; the choice is persisted under account_type_qq.
        String[] accountTypes = new String[allAccountTypes.size()];
        int checkedPosition = 0;
        for (int i = 0; i < allAccountTypes.size(); i++) {
            if (allAccountTypes.get(i).code == accType) {
                checkedPosition = i;
            }
            accountTypes[i] = allAccountTypes.get(i).label;
        }
        MultiFunctionDialog accountTypeSelectDialog = new MultiFunctionDialog(this);
        accountTypeSelectDialog.showListWithSelection(accountTypes, checkedPosition, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String name, int position) {
                app.spUtils.putInt("account_type_qq", allAccountTypes.get(position).code);
                accType = allAccountTypes.get(position).code;
                // Code 7 labels the account as a customer number (客户号); every other code labels it
                // as a fund account (资金账号).
                if (allAccountTypes.get(position).code == 7) {
                    accTypeView.setText("账户类型(客户号)");
                } else {
                    accTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        accountTypeSelectDialog.show();
    }

    /**
     * 加载资金账号,安全方式
     */
    private void loadAccountTypes() {
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();
        // Both entries are lists with '|' between options and ',' between fields; an empty value
        // still splits into one empty option, so index 0 always exists.
        String text = tradeCfg.getValue("login", "账号类型", "");
        String clmText = tradeCfg.getValue("login", "安全方式", "");
        // The trade config version saved here is sent as fileVersion in every login request.
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        DebugLog.logInfo(TAG, "账号类型:" + text);
        DebugLog.logInfo(TAG, "安全方式:" + clmText);
        // Account types take the label from token 1 and the code from token 2, while security
        // modes below take the code from token 3.
        String[] strings = text.split("\\|");
        authCodeOptions.clear();
        accTypeOptions.clear();
        if (strings.length > 0) {
            for (int i = 0; i < strings.length; i++) {
                AccountOption accountOption = new AccountOption();
                accountOption.label = com.sellalia.utils.StringUtils.extractToken(strings[i], 1, ',');
                accountOption.code = com.sellalia.utils.StringUtils.parseIntAtIndex(strings[i], 2, ',');
                com.sellalia.utils.StringUtils.parseIntAtIndex(strings[i], 3, ',');
                accTypeOptions.put(i, accountOption);
            }
        }
        // A saved choice wins; otherwise the first configured account type is used.
        int accountType = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (accountType == -1) {
            AccountOption accountOption = accTypeOptions.get(0);
            accountType = accountOption.code;
        }

        // Only code 7 shows the customer-number label; this must match the labels set in
        // showAccountTypeDialog.
        if (accountType == 7) {
            accTypeView.setText("账户类型(客户号)");
        } else {
            accTypeView.setText("账户类型(资金账号)");
        }
        accType = accountType;

        // The security-mode options are rebuilt after a clear, so a broker change does not leave
        // options from the previous config.
        String[] strings2 = clmText.split("\\|");
        if (strings.length > 0) {
            for (int i = 0; i < strings2.length; i++) {
                AccountOption accountOption = new AccountOption();
                accountOption.label = com.sellalia.utils.StringUtils.extractToken(strings2[i], 1, ',');
                accountOption.code = com.sellalia.utils.StringUtils.parseIntAtIndex(strings2[i], 3, ',');
                com.sellalia.utils.StringUtils.parseIntAtIndex(strings2[i], 2, ',');
                authCodeOptions.put(i, accountOption);
            }
        }

        updateAuthCodeView();
    }


    private void updateAuthCodeView() {

        // The saved mode is used, falling back to the first option when nothing has been saved.
        if (authCodeOptions.size() > 0) {
            int savedAuthCode = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (savedAuthCode == -1) {
                savedAuthCode = authCodeOptions.get(0).code;
            }
            // With a single option the saved value is ignored and that option is forced. For code
            // 0 the switch button is hidden since there is nothing to switch to; otherwise the
            // button stays visible as a label for the mode.
            if (authCodeOptions.size() == 1) {
                savedAuthCode = authCodeOptions.get(0).code;
                if (authCodeOptions.get(0).code == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeTypeButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeTypeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    authCodeTypeButton.setText(authCodeOptions.get(0).label);
                }
            } else {
                // If the saved code matches none of the options, the button keeps its old text
                // while authType still takes the saved code.
                for (int i = 0; i < authCodeOptions.size(); i++) {
                    if (authCodeOptions.get(i).code == savedAuthCode) {
                        authCodeTypeButton.setText(authCodeOptions.get(i).label);
                        break;
                    }
                }
                if (savedAuthCode == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeTypeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeTypeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            // authType ends up as the resolved code, which checkAuthCodeInput and doLogin both
            // read.
            authType = savedAuthCode;
        }
    }

    /**
     * 交易登录接口
     *
     * @param account
     * @param tradePwd
     * @param type
     */
    public void loginAsync(final String account, final String tradePwd, final int type) {
        // The device IP is read inside the callback, at the moment doLogin runs rather than when
        // the login is requested.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                doLogin(account, tradePwd, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * 交易登录
     *
     * @param account
     * @param bankPwd
     */
    private void doLogin(String account, String bankPwd, int type, String ip) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        // The handler is bound again before the request so the login reply reaches this screen's
        // onMessage.
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean loginBean = new TradeLoginBean();
        loginBean.type = type; // 类型
        loginBean.att = 6; // 属性
        loginBean.market = 0; // 市场
        loginBean.account = account; // 账号
        loginBean.tradePwd = bankPwd; // 密码
        loginBean.phone = app.spUtils.getString2("phone");
        loginBean.ip = ip;
        loginBean.mac = DeviceInfoUtil.getMacAddress2(this);
        loginBean.imei = app.IMEI;
        loginBean.imsi = app.IMSI;
        loginBean.iccid = app.ICCID;
        loginBean.lineNumber = app.LINENUMBER;
        // The attribute, market and client version are fixed values; the device identifiers come
        // from the app fields filled in before the connection was opened.
        loginBean.version = "V5.4.0.63(20210309)";
        loginBean.code_yyb = app.yybCode;
        loginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only security mode 4 sends the auth-code field as safePwd; every other mode sends an
        // empty string.
        if (authType == 4) {
            loginBean.safeType = authType;
            loginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            loginBean.safeType = authType;
            loginBean.safePwd = "";
        }
        loginBean.fileVersion = app.fileVersion;
        //开始登录
        app.mTradeqqNet.requestLogin(loginBean);
        // The whole request, including the account and password, is stored encrypted under
        // qqlogin_info after it has been sent.
        app.spUtils.putEncryptedString("qqlogin_info",new Gson().toJson(loginBean));
    }


    /**
     * 应用券商信息
     *
     * @param brokers
     */

    private void applyBrokers(BrokersInfo brokers) {

        brokerNameView.setText(brokers.qsName);
        app.mBrokersInfo = brokers;
        // The icon is looked up by the name appicon_ plus the broker code in mipmap, and a lookup
        // result of 0 falls back to login_icon.
        String iconKey = "appicon_" + brokers.qsdm;
        int imgId = getResources().getIdentifier(iconKey, "mipmap",
                appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(imgId);
        // A set is used so that an address found in both the saved list and the bundled config is
        // kept only once; the final list order is the set's iteration order.
        Set<String> vecAddress = new HashSet<>();
        String vserverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(vserverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + vserverAddrList);

            // The number of '|' characters sets how many keys addr1..addrN are tried; the loop
            // stops early at the first key with no value. For example, a string with 3 '|' tries
            // addr1 to addr3.
            int count = countOccurrences(vserverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String key = "addr" + i;
                String addr = com.sellalia.utils.StringUtils.extractField(vserverAddrList, key, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                // An address is kept only when it contains the broker's name and does not contain
                // "股票".
                if (addr.contains(brokers.qsName) && !addr.contains("股票")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + addr);
                    vecAddress.add(addr);
                }
            }
        }

        // The second source is the bundled brokers.cfg asset, filtered by the same rules.
        IniFile config = new IniFile();
        config.parse(config.readAsset(appContext, "brokers.cfg"));
        String addrList = config.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int num = countOccurrences(addrList, "|");
        for (int i = 1; i <= num; i++) {
            String key = "addr" + i;
            String addr = com.sellalia.utils.StringUtils.extractField(addrList, key, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(brokers.qsName) && !addr.contains("股票")) {
                DebugLog.logInfo(TAG, "localaddr:" + addr);
                vecAddress.add(addr);
            }
        }
        // The merged list replaces addr_trade_qq, which showAddressDialog and initListener read,
        // and addressList is narrowed to the saved selected address.
        List<String> reverseAddress = new ArrayList<>();
        reverseAddress.addAll(vecAddress);
        for (String s : reverseAddress)
            DebugLog.logInfo(TAG, "Final addr--->" + s);

        app.spUtils.putStringList(reverseAddress, "addr_trade_qq");
        addressList = filterAddresses(reverseAddress, app.spUtils.getString2("select_addr_trade_qq"));
        // The configuration is reset and tradeCfg reloaded before loadAccountTypes, so the options
        // come from the current configuration rather than the previous one.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadAccountTypes();
    }
}
