/*
 * Runs the stock trading account login screen. It reads ini switches and the trade config to build
 * the account type, security method and branch choices, then checks the input and connects to a
 * list of trade server addresses. Results come back as Message objects in handleResultMessage:
 * what 100 with arg1 0 sends the login on a worker, arg1 1 leads through optional hint and risk
 * dialogs to login(), and that either asks for a password change or calls onLoginSuccess. State is
 * shared through mobileApp fields (mTradegpNet, gpAccountInfo, IMEI/IMSI, yybCode, COUNTGP) and
 * spUtils preference keys. A BrokersEvent reloads the addresses and the config for the chosen
 * broker.
 */
package com.sellalia.ui.zhongxin.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.Account;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.BrokersEvent;
import com.sellalia.common.bean.BrokersInfo;
import com.sellalia.common.bean.ModfiyPwdBean;
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.LoginRouterFragment;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GpTradeLoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Log tag built from LoginRouterFragment's simple name, so these log lines carry that tag
     * rather than this class's name.
     */
    private static final String TAG = LoginRouterFragment.class.getSimpleName();

    /**
     * Preference store passed to AccountStore when saved accounts are loaded, removed and written;
     * assigned in findViews.
     */
    public PreferenceHelper configCache;
    public Gson gson = new Gson();

    private TextView titleView;//标题
    private ImageView brokersIcon;//券商图标
    private TextView backView;//返回
    private TextView brokersNameView;//券商名称
    private EditText accountInput;//账号输入框
    private EditText pwdInput;//交易密码
    private TextView accTypeView;//账户类型
    private EditText authCodeInput;//安全验证输入框
    private TextView clearButton;//账号清空

    private Button authCheckButton;//验证方式Button
    private Button loginButton;//交易登录
    private LinearLayout timeLayout;//设置当日进度安全验证显示自动登录时间线性布局
    private TextView minuteView;//显示验证时间    
    private Spinner yybSpinner;//营业部Spinner
    private RelativeLayout yybLayout;//营业部部布局
    private ImageView userIcon;//用户图标
    private ImageView yybIcon;//营业部图标
    private ImageView authCodeIcon;//验证码
    private RelativeLayout authCodeLayout;//验证码布局

    /**
     * Created only when the trade config asks for a branch; it reads the static yybItems array.
     */
    private YybSpinnerAdapter yybAdapter = null;
    /**
     * 1 when the trade config value "是否需要设置营业部" is "yes", otherwise -1; saveBusinessCode stores
     * the branch index only when this is 1.
     */
    private int yybFlag = -1;//营业部标识
    /**
     * yybItem and yybIndex are written by the adapter's getView when it draws the row that is
     * selected in the spinner.
     */
    private String yybItem = "";
    private int yybIndex = -1;
    /**
     * Static, so it is shared by every instance of this fragment. Each entry is "name,code", built
     * in setupYybSpinner; an entry stays null when its depN value is empty.
     */
    private static String[] yybItems = null;

    private String account;//用户名
    private String tradePassword;//交易密码
    /**
     * Text of the security code box at connect time, or the new value from the change-password
     * dialog; copied into gpAccountInfo after login.
     */
    private String commandPwd;
    /**
     * 1 shows the local captcha layout; read from section LoginAuthCode, key authcode, defaulting
     * to 0.
     */
    private int authCodeMode = -1;//MIniFile验证码开关状态
    /**
     * Current captcha text; validateAuthCode compares the typed code to it with equals, so case
     * counts.
     */
    private String authCodeValue;
    /**
     * Code of the chosen account type; 7 is shown as customer number and any other value as fund
     * account.
     */
    private int accType;//账户类型
    /**
     * Code of the chosen security method; 0 uses the local captcha and 4 sends the box text as
     * safePwd. It defaults to 0 until setupAuthCodeUi sets it.
     */
    private int authType;//安全验证代码

    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();//生成动态验证码工具类
    LoginProgressPopup timePopup;
    private QlMobileApp mobileApp;
    private IniFile tradeCfg = null;
    protected IniFile miniFile;
    /**
     * Both arrays are keyed by the 0-based position in the config list, so get(i) for i below
     * size() works like a list index.
     */
    private SparseArray<AuthOption> accTypes = new SparseArray<>();
    private SparseArray<AuthOption> authOptions = new SparseArray<>();
    /**
     * Candidate server addresses for connectTrade; filterAddrs may narrow them to a single saved
     * choice.
     */
    private List<String> tradeAddrs;
    private DialogUtils dialog;//弹框
    /**
     * True while the server picker is open; showErrorDialog does nothing while it is set, so no
     * error dialog covers the picker.
     */
    private boolean addrDialogShowing;

    /**
     * Besides giving the layout, this assigns mobileApp and iniFile, which findViews and
     * initAdapter read, so it must run before them. When SmsSwitch is 1 and no phone is saved, it
     * starts AuthCodeActivity with request 1; a cancelled result there finishes the host activity
     * in onActivityResult.
     */
    @Override
    public int getLayoutId() {
        mobileApp = app;
        iniFile = mobileApp.getMIniFile();
        int value_main = iniFile.getInt("SmsSwitch", "switch", 0);
        if (value_main == 1) {
            if (TextUtils.isEmpty(mobileApp.spUtils.getString2("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp_zhongxin;
    }

    @Override
    public void findViews() {
        // The shared title bar is hidden; titleView is still set later in initAdapter.
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Read here because initAdapter decides from this value whether to show the captcha and
        // draw one.
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);

        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);
        brokersNameView = rootView.findViewById(R.id.tv_qs);
        brokersIcon = rootView.findViewById(R.id.iv_qsicon);
        accountInput = rootView.findViewById(R.id.et_user);
        pwdInput = rootView.findViewById(R.id.et_pwd);
        accTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        timeLayout = rootView.findViewById(R.id.layout_logingp_on);
        minuteView = rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView tvYybCode = rootView.findViewById(R.id.tv_yyb);
        yybLayout = rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = rootView.findViewById(R.id.iv_yyb2);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeInput = rootView.findViewById(R.id.et_authCode);
        authCodeIcon = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);
        configCache = PreferenceHelper.getInstance(getActivity());
        // Restores the count of saved account slots; updateSavedAccounts and saveAccountInfo
        // extend and rewrite it.
        mobileApp.COUNTGP = mobileApp.spUtils.getInt("GPACCOUNTVELUE");
        authCheckButton = rootView.findViewById(R.id.bt_check);
        // The watcher toggles the clear button for the account field.
        accountInput.addTextChangedListener(accountWatcher);
        bindClickListeners();
    }

    /**
     * initBrokers may already call loadTradeConfig through showBrokerInfo; the call that follows
     * here then loads the config again from the current tradeCfg.
     */
    @Override
    public void initAdapter() {
        initBrokers();
        loadTradeConfig();
        titleView.setText(R.string.ql_gp_trade_login);
        // Pre-fills the last account saved by onLoginSuccess and puts the cursor at the end of the
        // trimmed text.
        String account_ = app.spUtils.getString2("account_gp");
        if (!TextUtils.isEmpty(account_)) {
            accountInput.setText(account_);
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }

        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            // A captcha is drawn only in captcha mode, so authCodeValue stays unset while the
            // captcha is off.
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // A saved auto-login minute value wins and is copied to the app; otherwise the app's
        // current ProgressTimeGP is shown.
        String progressTime = mobileApp.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progressTime)) {
            minuteView.setText(progressTime + "分钟");
            mobileApp.ProgressTimeGP = progressTime;
        } else {
            minuteView.setText(mobileApp.ProgressTimeGP + "分钟");
        }

        // Restores the addresses saved by showBrokerInfo, then narrows them to the one holding the
        // address picked earlier, if it exists.
        tradeAddrs = mobileApp.spUtils.getStringList("addr_trade_gp");
        String selectAddress = mobileApp.spUtils.getString2("select_addr_trade_gp");
        tradeAddrs = filterAddrs(tradeAddrs, selectAddress);
    }

    /**
     * Acts only when login/qsdm is exactly 0, meaning the broker is chosen in the app; any other
     * value, including the -1 default, returns at once.
     */
    public void initBrokers() {
        int value = iniFile.getInt("login", "qsdm", -1);
        if (value != 0)
            return;
        // A non-zero saved broker code rebuilds mobileApp.mBrokersInfo and loads that broker's
        // addresses and config; 0 means none has been chosen yet.
        if (mobileApp.spUtils.getInt("brokers_code") != 0) {
            mobileApp.mBrokersInfo = new BrokersInfo();
            mobileApp.mBrokersInfo.qsdm = mobileApp.spUtils.getInt("brokers_code");
            mobileApp.mBrokersInfo.qsName = mobileApp.spUtils.getString2("brokers_name");
            showBrokerInfo(mobileApp.mBrokersInfo);
        } else {
            brokersNameView.setText("请选择券商");
        }

        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

        // The broker row opens the picker only when no broker is known or no trade login is
        // active.
        if (mobileApp.mBrokersInfo == null || !mobileApp.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    protected void bindClickListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * Handles replies from mTradegpNet, which gets this fragment's handler in connectTrade,
     * sendTradeLogin and sendModifyPwd. what 100 carries progress in arg1; 205, 102 and 107 are
     * failure paths, and each failure path draws a fresh captcha.
     */
    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // The connection is ready. Fields are read again because the user may have edited
                // them while connecting; commandPwd is captured only here.
                if (msg.arg1 == 0) {
                    account = accountInput.getText().toString().trim();
                    tradePassword = pwdInput.getText().toString().trim();
                    commandPwd = authCodeInput.getText().toString().trim();
                    loginTrade(account, tradePassword, accType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    // The login was accepted. The chosen security type, account type and passwords
                    // are copied into the account info before any dialog, so later steps can read
                    // them.
                    mobileApp.gpAccountInfo.mBasicInfo.safeType = authType;
                    mobileApp.gpAccountInfo.mBasicInfo.accountType = accType;
                    mobileApp.gpAccountInfo.mBasicInfo.PassWord = tradePassword;
                    mobileApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    // With gpSdxEnable, a non-empty AccountHint is shown first and its button
                    // leads to showRiskInfo; otherwise the flow goes straight to login().
                    if (app.gpSdxEnable) {
                        String AccountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (TextUtils.isEmpty(AccountHint)) {
                            showRiskInfo();
                        } else {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", AccountHint);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            SdxDialogFragment accountHint = SdxDialogFragment.newInstance(args);
                            accountHint.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton btn) {
                                    accountHint.dismiss();
                                    showRiskInfo();
                                }
                            });
                            accountHint.show(getFragmentManager(), "accounthint");
                        }
                    } else {
                        login();
                    }
                } else if (msg.arg1 == 25) {     //认证口令修改成功
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    mobileApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    mobileApp.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                }
                break;
            case 205:     //连接交易服务器失败
                dismissLoading();
                // The error dialog offers the server picker; without a network only a toast is
                // shown.
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 102:     //登录错误,错误信息在msg.obj中（String）
                if (msg.obj instanceof String) {
                    String errorMsg = (String) msg.obj;
                    // For broker code 34, a machine binding error triggers one retry with authType
                    // 1. The authType != 1 check stops a second retry, and the return keeps the
                    // loading indicator up.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34
                            && errorMsg.contains("您的账户已做过机器绑定") && authType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        authType = 1;
                        loginTrade(account, tradePassword, accType);
                        return;
                    }
                    dismissLoading();
                    if (errorMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // A message dialog is not stacked on an error dialog that is still open.
                    if (dialog == null || !dialog.isShowing()) {
                        showMessageDialog((String) msg.obj);
                    }
                }
                // A new captcha after each failure means the code already used can't be sent
                // again.
                refreshAuthCode();
                break;
            case 107:
                // The login flag is cleared before any message; arg1 1 is treated like a
                // connection failure.
                mobileApp.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToast((String) msg.obj);
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * resultCode is checked before requestCode, so a cancel from any started activity (auth code
     * page, account manager, risk check) posts LoginEvent(0, 0) and closes the host activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if (resultCode == Activity.RESULT_CANCELED) {
            EventBus.getDefault().post(new LoginEvent(0, 0));
            getActivity().finish();
        } else if (resultCode == 577) {
            String riskLevel = data.getStringExtra("account_gp_zjzh");
            accountInput.setText(riskLevel);
        } else if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            login();
        }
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
            // The clear button is shown only while the account text is non-empty; tv_clear empties
            // the field, which hides the button again.
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // The checks run in order: empty account, empty password, then captcha. Any failure
        // returns before a connection starts.
        if (i == R.id.btn_login_trade) {
            account = accountInput.getText().toString().trim();
            tradePassword = pwdInput.getText().toString().trim();
            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            } else if (TextUtils.isEmpty(tradePassword)) {
                showToast("输入密码不能为空！");
                return;
            }
            if (!validateAuthCode()) {
                return;
            }
            // Without READ_PHONE_STATE the connection waits for onRequestPermissionsResult
            // (request 122), which connects whether or not the permission is granted.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) { // 读取手机状态权限未授权
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                // IMEI and IMSI are stored on the app before connecting because sendTradeLogin
                // copies them into the login bean.
                mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                connectTrade(tradeAddrs);
            }
        } else if (i == R.id.layout_logingp_on) {
            // A new popup is built on every click. The chosen minutes are shown, saved encrypted
            // under ProgressTimeGP_progress and put on the app; initAdapter restores them.
            timePopup = new LoginProgressPopup(getActivity(), 1);
            timePopup.setAnimationStyle(R.style.PopupAnimation);
            if (timePopup.isShowing()) {
                timePopup.dismiss();
            } else {
                timePopup.showAtLocation(timeLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                timePopup.isShowing();
                timePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String minuteTime) {
                        minuteView.setText(minuteTime + "分钟");
                        mobileApp.spUtils.putEncryptedString("ProgressTimeGP_progress", minuteTime);
                        mobileApp.ProgressTimeGP = minuteTime;
                    }
                });
            }
        } else if (i == R.id.iv_yyb2) {
            yybSpinner.performClick();
        } else if (i == R.id.iv_user) {
            // Request 1 to the account manager; a 577 result fills the account field.
            Intent intent99 = new Intent(getActivity(), AccountManageActivity.class);
            intent99.putExtra("from_which_page_account", 14);
            startActivityForResult(intent99, 1);

        } else if (i == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (i == R.id.iv_accType) {
            //账户类型切换
            if (accTypes.size() <= 1) {
                return;
            }
            showAccTypeDialog(accTypes);

        } else if (i == R.id.bt_check) {
            //多种安全验证切换
            if (authOptions.size() <= 1) {
                return;
            }

            showAuthTypeDialog(authOptions);

        } else if (i == R.id.tv_clear) {
            accountInput.setText("");

        }
    }

    /**
     * Preselects the option whose code matches authType (index 0 if none does). A pick saves the
     * code under auth_code_gp and updates authType. Code 0 shows the captcha image with plain
     * numeric input and draws a new captcha; any other code hides the image, masks the numeric
     * input and clears it. For example, picking an option with code 4 makes sendTradeLogin send
     * the box text as safePwd.
     */
    private void showAuthTypeDialog(final SparseArray<AuthOption> options) {

        String[] items = new String[options.size()];
        int selectedIndex = 0;

        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == authType) {
                selectedIndex = i;
            }

            items[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(items, selectedIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(final String item, int which) {
                mobileApp.spUtils.putInt("auth_code_gp", options.get(which).code);
                authType = options.get(which).code;
                if (options.get(which).code == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                authCheckButton.setText(item);
            }
        });
        dialog.show();

    }

    /**
     * 账户类型切换
     *
     * @param options
     */
    private void showAccTypeDialog(final SparseArray<AuthOption> options) {
        String[] items = new String[options.size()];
        int selectedIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accType) {
                selectedIndex = i;
            }
            items[i] = options.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(items, selectedIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(final String item, int which) {
                mobileApp.spUtils.putInt("account_type_gp", options.get(which).code);
                accType = options.get(which).code;
                if (options.get(which).code == 7) {
                    accTypeView.setText("账户类型(客户号)");
                } else {
                    accTypeView.setText("账户类型(资金账号)");
                }

            }
        });

        dialog.show();

    }

    /**
     * 验证验证码
     *
     * @return 是否通过验证
     */
    private boolean validateAuthCode() {

        if (authType != 0) {
            return true;
        }

        String code = authCodeInput.getText().toString().trim();

        if (authCodeMode != 1) {
            return true;
        }

        if (code.length() < 1) {
            showMessageDialog("请输入验证码!");
            return false;
        } else if (!authCodeValue.equals(code)) {
            showMessageDialog("验证码不正确!");
            refreshAuthCode();
            return false;
        }

        return true;
    }

    /**
     * Makes a 4-character code and draws it as the captcha background. In debug builds the box is
     * pre-filled only for authType 0; in other builds the box is cleared whatever the security
     * method is.
     */
    private void refreshAuthCode() {
        authCodeValue = captchaGenerator.generateCode(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createCaptchaImage(authCodeValue));
        captchaGenerator.createCaptchaImage(authCodeValue).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeInput.setText(authCodeValue);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    // 加载账号类型、安全方式及营业部
    private void loadTradeConfig() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String option = tradeCfg.getValue("login", "账号类型", "");
        String authcode = tradeCfg.getValue("login", "安全方式", "");
        mobileApp.fileVersion = tradeCfg.getValue("base", "ver", "");
        String[] options = option.split("\\|");
        accTypes.clear();
        if (options.length > 0) {
            for (int i = 0; i < options.length; i++) {
                AuthOption opt = new AuthOption();
                // The label comes from comma field 1 and the code from field 2, as StringUtils
                // counts fields.
                opt.label = StringUtils.extractToken(options[i], 1, ',');     //账户类型名称
                opt.code = StringUtils.parseIntAtIndex(options[i], 2, ',');   //账号类型
                int accountType_ = StringUtils.parseIntAtIndex(options[i], 3, ',');
                accTypes.put(i, opt);
            }
        }
        // A saved account type wins; with none saved (-1), the first config entry's code is used,
        // and that entry always exists after the split.
        int ACCOUNTTYPE_ = mobileApp.spUtils.getIntWithDefault("account_type_gp", -1);
        if (ACCOUNTTYPE_ == -1) {
            ACCOUNTTYPE_ = accTypes.get(0).code;
        }
        if (ACCOUNTTYPE_ == 7) {
            accTypeView.setText("账户类型(客户号)");
        } else {
            accTypeView.setText("账户类型(资金账号)");
        }

        accType = ACCOUNTTYPE_;

        String[] authOptionStrings = authcode.split("\\|");
        authOptions.clear();
        if (options.length > 0) {
            for (int i = 0; i < authOptionStrings.length; i++) {
                AuthOption opt = new AuthOption();
                // Security entries keep the label in field 1 but the code in field 3.
                opt.label = StringUtils.extractToken(authOptionStrings[i], 1, ',');
                opt.code = StringUtils.parseIntAtIndex(authOptionStrings[i], 3, ',');
                int authCodeFlag = StringUtils.parseIntAtIndex(authOptionStrings[i], 2, ',');
                authOptions.put(i, opt);
            }
        }

        // The security UI is set up before the branch spinner.
        setupAuthCodeUi();
        setupYybSpinner();
    }

    /**
     * Picks the saved security code, or the first option's code when none is saved. With one
     * option its code is forced even if another was saved, and a non-captcha option shows its
     * label on the button. With several options the button shows the label of the matching code.
     * authType is set only when at least one option exists.
     */
    private void setupAuthCodeUi() {
        if (authOptions.size() > 0) {
            int ACCOUNTTYPE_ = mobileApp.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (ACCOUNTTYPE_ == -1) {
                ACCOUNTTYPE_ = authOptions.get(0).code;
            }

            if (authOptions.size() == 1) {
                ACCOUNTTYPE_ = authOptions.get(0).code;
                //只有一种安全验证
                if (authOptions.get(0).code == 0) {
                    //0代表动态验证码
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCheckButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    //不是动态验证码
                    authCodeIcon.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    authCheckButton.setText(authOptions.get(0).label);
                }
            } else {
                //有多种安全验证

                for (int i = 0; i < authOptions.size(); i++) {
                    if (authOptions.get(i).code == ACCOUNTTYPE_) {
                        authCheckButton.setText(authOptions.get(i).label);
                        break;
                    }
                }
                if (ACCOUNTTYPE_ == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            authType = ACCOUNTTYPE_;
        }
    }

    /**
     * 显示券商信息
     *
     * @param info
     */
    private void showBrokerInfo(BrokersInfo info) {
        brokersNameView.setText(info.qsName);
        mobileApp.mBrokersInfo = info;

        String iconName = "appicon_" + info.qsdm;
        int imgId = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokersIcon.setImageResource(imgId);
        HashSet<String> tradeaddrs = new HashSet<String>();
        String serverAddrList = mobileApp.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The '|' count bounds the addrN keys read, and the loop stops at the first missing
            // key. For example, three '|' reads addr1 to addr3 at most.
            int len = countOccurrences(serverAddrList, "|");
            String addr;
            for (int i = 1; i <= len; i++) {
                addr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                if (addr.contains(info.qsName) && !addr.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + addr);
                    tradeaddrs.add(addr);
                }
            }
        }
        //加载配置文件中的地址
        IniFile tempMiniFile = new IniFile();
        tempMiniFile.parse(tempMiniFile.readAsset(context, "brokers.cfg"));
        String addrList = tempMiniFile.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int len = countOccurrences(addrList, "|");
        String addr;
        for (int i = 1; i <= len; i++) {
            addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(info.qsName) && !addr.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:" + addr);
                tradeaddrs.add(addr);
            }
        }

        // The list is saved unfiltered under addr_trade_gp so the server picker can offer all
        // addresses, while tradeAddrs gets the filtered view.
        ArrayList<String> tempTradeAddrs = new ArrayList<String>();
        tempTradeAddrs.addAll(tradeaddrs);

        for (String mString : tempTradeAddrs) {
            DebugLog.logInfo(TAG, "Final addr--->" + mString);
        }

        mobileApp.spUtils.putStringList(tempTradeAddrs, "addr_trade_gp");
        tradeAddrs = filterAddrs(tempTradeAddrs, mobileApp.spUtils.getString2("select_addr_trade_gp"));
        DebugLog.logInfo(TAG, "读取配置文件:" + "trade_server" + info.qsdm + ".ini");
        mobileApp.resetConfigurationFile();
        tradeCfg = mobileApp.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * 计算字符串中某段字符串出现的次数
     */
    private int countOccurrences(String str, String other) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = str.indexOf(other, index + 1);

            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * 选择券商
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.rl_account) {
                Intent intent = new Intent(context, QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Runs on the main thread because showBrokerInfo updates views. A null broker is ignored;
     * otherwise the code and name are saved so initBrokers can restore them next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent mBrokersEvent) {
        BrokersInfo brokersInfo = mBrokersEvent.getBrokers();
        if (brokersInfo == null) {
            return;
        }
        showBrokerInfo(brokersInfo);
        mobileApp.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        mobileApp.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }

    /**
     * Lists every saved address, not the filtered one. Each row shows '|' field 2 of the address,
     * and the row equal to the current connection is marked and preselected. Choosing a row
     * connects to that single address.
     */
    private void showTradeServerDialog() {
        final List<String> tradeAddrs = mobileApp.spUtils.getStringList("addr_trade_gp");
        String currentAddr = mobileApp.mConnectAddress.gpAddress;
        if (tradeAddrs == null || tradeAddrs.size() < 1) {
            return;
        }
        List<String> strings = new ArrayList<>();
        int index = 0;
        int position = 0;
        for (String addr : tradeAddrs) {
            String addrLimit = StringUtils.extractToken(addr, 2, '|');
            if (TextUtils.equals(addr, currentAddr)) {
                addrLimit += " (当前连接服务器)";
                position = index;
            }
            strings.add(addrLimit);
            index++;
        }
        addrDialogShowing = true;
        final SingleChoiceDialog sdxDialog = new SingleChoiceDialog(context);
        sdxDialog.setDialogTitle("选择交易服务器");
        sdxDialog.setData(strings, position, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String choice, int position) {
                List<String> log = new ArrayList<>();
                log.add(tradeAddrs.get(position));
                DebugLog.logInfo("address==选择==>" + log.get(0));
                connectTrade(log);
                addrDialogShowing = false;
            }
        });
        // Closing without a choice also clears the flag, so error dialogs can show again.
        sdxDialog.setOnDismissListener(d -> addrDialogShowing = false);
        sdxDialog.show();
    }

    /**
     * 交易连接服务器
     *
     * @param tempAddrs
     */
    private void connectTrade(List<String> tempAddrs) {
        addrDialogShowing = false;
        showLoading("登录中，请稍侯...");
        mobileApp.initGpTradeNet(tempAddrs);
        if (mobileApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        //设置异步事件响应接口
        mobileApp.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + mobileApp.mTradegpNet.checkWorker());
        // 交易与信息连接
        if (!mobileApp.mTradegpNet.checkWorker()) {
            mobileApp.mTradegpNet.connectWithVersion();
        } else {
            mobileApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Replaces any open dialog with a new one whose OK button opens the server picker. Exceptions
     * thrown while showing it are only logged.
     */
    private void showErrorDialog(String message) {
        if (addrDialogShowing) {
            return;
        }
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(context, "提示", message, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showTradeServerDialog();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * 发送修改密码请求
     *
     * @param Pwd
     * @param newPwd
     * @param pwdType 密码类型
     */
    private void sendModifyPwd(String Pwd, String newPwd, int pwdType) {
        mobileApp.mTradegpNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = Pwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = pwdType;
        mobileApp.mTradegpNet.changePassword(modfiyPwdBean);
    }

    /**
     * The dialog's confirm action reads its own inflated view through modfiyPwd.
     */
    private void showChangePwdDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int which) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Needs old, new and confirm values that are all non-empty after trimming, and new must equal
     * confirm. The new value goes into commandPwd before sending, so the success path can copy it
     * into the account info. Type 4 is passed as the password type.
     */
    public void modfiyPwd(View dialogView) {
        EditText et_pwd, et_newpwd, et_commandPwd;
        et_pwd = dialogView.findViewById(R.id.et_pwd);
        et_newpwd = dialogView.findViewById(R.id.et_newPwd);
        et_commandPwd = dialogView.findViewById(R.id.et_confirmPwd);

        String pwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = et_newpwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String commandPwd = et_commandPwd.getText().toString().trim();
        if (TextUtils.isEmpty(commandPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, commandPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        this.commandPwd = newPwd;
        sendModifyPwd(pwd, newPwd, 4);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 122) {
            // Granted reads the real identifiers; denied puts placeholder strings on the app. Both
            // paths go on to connect.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                connectTrade(tradeAddrs);
            } else {
                mobileApp.IMEI = "NoPermissionGetIMEI";
                mobileApp.IMSI = "NoPermissionGetIMSI";
                connectTrade(tradeAddrs);
            }
        }
    }

    /**
     * loginType "1" requires the user to change the command password first; any other value, or
     * null, completes the login.
     */
    private void login() {
        String loginType = mobileApp.gpAccountInfo.mBasicInfo.loginType;
        if ("1".equals(loginType)) {
            showChangePwdDialog();
        } else {
            mobileApp.isGpLogin = true;
            onLoginSuccess();
        }
    }


    /**
     * Runs sendTradeLogin through CallbackUtil.execute, and the IP address is read inside the
     * callback.
     */
    public void loginTrade(final String account, final String tradePassword, final int accType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendTradeLogin(account, tradePassword, accType, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Fills the login bean from the arguments, saved phone, device identifiers, branch code from
     * the spinner, device model and OS release, and config version. The whole bean, trade password
     * included, is saved as JSON under gplogin_info with putEncryptedString.
     */
    private void sendTradeLogin(String account, String tradePassword, int accType, String ip) {
        //设置异步事件响应接口
        mobileApp.mTradegpNet.setHandler(handler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = accType;// 账户类型
        bean.att = 0;
        bean.market = 0;
        bean.account = account;
        bean.tradePwd = tradePassword;
        bean.phone = mobileApp.spUtils.getString2("phone");
        bean.ip = ip;
        bean.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        bean.imei = mobileApp.IMEI;
        bean.imsi = mobileApp.IMSI;
        bean.version = "V5.4.0.63(20210309)";
        bean.code_yyb = app.yybCode;
        bean.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;    //手机型号+操作系统版本
        bean.safeType = authType;
        // 验证码
        if (authType == 4) {
            bean.safePwd = authCodeInput.getText().toString().trim();
        } else {
            bean.safePwd = "";
        }
        bean.fileVersion = app.fileVersion; //服务器端使用的配置文件版本号
        app.mTradegpNet.login(bean);
        mobileApp.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(bean));
    }

    /**
     * 登录成功
     */
    private void onLoginSuccess() {
        mobileApp.isGpLogin = true;
        mobileApp.spUtils.putEncryptedString("account_gp", account);
        updateSavedAccounts();
        EventBus.getDefault().post(new LoginEvent(2, 3));
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
                Log.d(TAG, "run: 开始发送心跳");
            }
        }).start();
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * Saves the spinner index recorded by the adapter, and only when the branch is required.
     */
    private void saveBusinessCode() {
        if (yybFlag == 1) {
            mobileApp.spUtils.putInt("Busines_Code", yybIndex);
        }

    }

    /**
     * Increments the count first, then writes to the new slot; with COUNTGP 2 the account goes to
     * GP_Account3. Holder accounts come from gpAccountInfo.gdzhList.
     */
    private void saveAccountInfo() {
        mobileApp.COUNTGP = mobileApp.COUNTGP + 1;
        Account acc = new Account();
        acc.accName = account;
        acc.accPwd = tradePassword;
        List<AccountInfo.StockHolderInfo> gdzhList = mobileApp.gpAccountInfo.gdzhList;
        for (AccountInfo.StockHolderInfo holderInfo : gdzhList) {
            String sh = holderInfo.gdzh;
            Shares shares = new Shares();
            shares.shaName = sh;
            acc.lst.add(shares);
        }
        AccountStore.saveAccount(acc, gson, configCache, "GP_Account" + mobileApp.COUNTGP);
    }

    /**
     * 保存该用户此次登录的时间 格式：  yyyy-MM-dd HH:mm:ss
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String str = sdf.format(new Date());
        DebugLog.logError("当前时间：" + str);
        mobileApp.spUtils.putEncryptedString("login_time_gp", "" + str);
    }

    /**
     * 设置营业部下拉框
     */
    private void setupYybSpinner() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String s = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(s, "yes")) {
            yybFlag = 1;
        } else {
            yybFlag = -1;
        }
        if (yybFlag == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            miniFile = mobileApp.getTradZtMIniFile();
            int dep = miniFile.getInt("trade_zhongtai", "DepAccount", 0);
            yybItems = new String[dep];
            for (int i = 0; i < dep; i++) {
                String dept = "dep" + (i + 1);
                String v = miniFile.getValue("trade_zhongtai", dept, "");
                if (v.length() > 0) {
                    String nameString = StringUtils.extractToken(v, 1, ',');
                    int code = StringUtils.parseIntAtIndex(v, 3, ',');
                    yybItems[i] = nameString + "," + String.valueOf(code);
                }
            }

            yybAdapter = new YybSpinnerAdapter();
            yybSpinner.setAdapter(yybAdapter);
            int code = getBusinessCode();
            yybSpinner.setSelection(code);
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the index saved by saveBusinessCode; an int turned into a string is never empty, so
     * the stored value is what comes back.
     */
    private int getBusinessCode() {
        String str = mobileApp.spUtils.getInt("Busines_Code") + "";
        int code = 0;
        if (!TextUtils.isEmpty(str)) {
            code = mobileApp.spUtils.getInt("Busines_Code");
        }
        return code;
    }

    /**
     * 营业部下拉框适配器
     */
    private class YybSpinnerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (yybItems == null) ? 0 : yybItems.length;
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
            YybViewHolder holder = null;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);

                holder = new YybViewHolder();
                holder.textView = convertView.findViewById(R.id.tv_text);

                convertView.setTag(holder);
            } else {
                holder = (YybViewHolder) convertView.getTag();
            }

            // A null entry becomes "" so it draws as an empty row. Field 1 is read only for
            // non-null entries, because "" splits into a single field.
            String[] item_array = (yybItems[position] == null ? "" : yybItems[position]).split(",");
            // Drawing the selected row is what records the branch: yybItem, yybIndex and the app's
            // yybCode (field 1, the code) are set here for sendTradeLogin and saveBusinessCode.
            if (position == yybSpinner.getSelectedItemPosition() && yybItems[position] != null) {
                yybItem = yybItems[position];
                yybIndex = position;
                mobileApp.yybCode = item_array[1];
            }
            holder.textView.setText("" + item_array[0]);
            return convertView;
        }


        public final class YybViewHolder {
            public TextView textView;
        }

    }

    /*移除同名的已保存账户后重新保存当前账户*/
    private void updateSavedAccounts() {
        for (int i = 0; i < mobileApp.COUNTGP + 1; i++) {
            Account modelGpTrade = AccountStore.loadAccount(gson, configCache, "GP_Account" + i);
            if (modelGpTrade != null && TextUtils.equals(modelGpTrade.accName, account)) {
                AccountStore.removeAccount(configCache, "GP_Account" + i);
                break;
            }
        }
        saveAccountInfo();
        mobileApp.spUtils.putInt("GPACCOUNTVELUE", mobileApp.COUNTGP);
    }

    /**
     * An empty RiskInfo goes straight to login(). Otherwise the dialog shows it with buttons from
     * MutualInfo: keys 1 and 2 continue the login. Keys 3 and 4 open QQBIniURL, in a browser when
     * it starts with http, otherwise by passing the first character of its second comma field to
     * RiskCheckActivity as request 101.
     */
    private void showRiskInfo() {
        String RiskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(RiskInfo)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", RiskInfo);
            args.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(args);
            sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton dialogButton) {
                    sdxDialog.dismiss();
                    if ("1".equals(dialogButton.key) || "2".equals(dialogButton.key)) {
                        login();
                    } else if ("3".equals(dialogButton.key) || "4".equals(dialogButton.key)) {
                        String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(url)) {
                            if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                //尝试用浏览器打开
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(url);
                                intent.setData(content_url);
                                startActivity(intent);
                            } else {
                                String tab = url.split(",")[1];
                                String protocolIndex = tab.substring(0, 1);
                                Log.d(TAG, "mutualInfoClick: " + protocolIndex);
                                try {
                                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("protical_index", protocolIndex);
                                    bundle.putInt("from_where", 2);
                                    intent.putExtras(bundle);
                                    startActivityForResult(intent, 101);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
            sdxDialog.show(getFragmentManager(), "riskInfo");
        } else {
            login();
        }
    }

    /**
     * 只保留第一个包含已选地址的交易地址，没有则返回原列表
     */
    private List<String> filterAddrs(List<String> addrs, String selectAddr) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(selectAddr)) {
            for (String addr : addrs) {
                if (addr.contains(selectAddr)) {
                    result.add(addr);
                    break;
                }
            }
        }
        if (result.size() == 0) {
            return addrs;
        }
        return result;
    }

    /**
     * Pairs a display label with its numeric code for one account type or security method, in the
     * order read from the trade config.
     */
    private class AuthOption {
        public int code;
        public String label = "";
    }
}
