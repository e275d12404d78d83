/*
 * Runs the login screen for the options trading account. It builds account-type and
 * verification-method options from the trade configuration and restores the last broker, account
 * and session length from app.spUtils. On a login tap it checks the input and a captcha generated
 * on the device, then connects app.mTradeqqNet and sends a TradeLoginBean. handleResultMessage
 * reacts to Messages: for what 100, arg1 marks the stage (connected, logged in, passcode changed,
 * or one of three risk-questionnaire replies), and other codes report failures. After a successful
 * login, an optional account hint and risk dialog lead to proceedLogin, which either asks for a
 * new passcode or saves the account, starts the heartbeat, posts a LoginEvent and finishes the
 * activity. A broker chosen elsewhere arrives as a BrokersEvent, and showBroker then rebuilds the
 * address list and the configuration.
 */
package com.sellalia.ui.dongxing.login;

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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.LoginRouterFragment;
import com.sellalia.login.RiskCheckData;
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

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import trade.protocol.RecordSet;

/**
 * 期权交易登录页面
 */

public class QqTradeLoginFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The tag is taken from LoginRouterFragment, so this fragment's log lines appear under that
     * class name.
     */
    private static final String TAG = LoginRouterFragment.class.getSimpleName();
    /**
     * Shared with AccountStore to serialize and read back saved Account objects.
     */
    public Gson gson = new Gson();//json工具
    /**
     * Obtained in findViews and used only by the AccountStore calls in saveQqAccount and
     * saveAccountInfo.
     */
    public PreferenceHelper storage;
    /**
     * Fetched lazily in loadAccountConfig; showBroker replaces it after app.resetConfigurationFile
     * so the new broker's settings are read.
     */
    private IniFile tradeCfg = null;//交易配置文件

    /**
     * Either a single-item list with the address that matches the saved selection, or the whole
     * stored list; see filterAddresses. The login button and the permission callback both pass it
     * to startTradeLogin.
     */
    private List<String> tradeAddresses;//查询到满足条件的交易地址

    /**
     * Read from the app ini in findViews with default 0, so the captcha is off unless the ini sets
     * it to 1.
     */
    private int authCodeMode = -1;// 1:启用验证码  其他:不启用验证码

    /**
     * Set while the server chooser is open. showTradeErrorDialog returns early while it is true,
     * so a connection error cannot stack an error dialog on top of the chooser.
     */
    private boolean addressDialogShowing;//地址推荐 对话框是否正在显示

    private TextView brokerNameText;//券商名称
    private ImageView brokerIcon;//券商的icon
    private EditText accountInput;//账号
    private EditText pwdInput;//密码
    private TextView accountTypeText;//账号类型

    /**
     * Value of the chosen AccountTypeOption; it is sent as bean.type, and 7 switches the label to
     * the customer-number text.
     */
    private int accountType;//账号类型
    /**
     * Real account number behind the masked text shown in accountInput; fallbackIfMasked resolves
     * the input back to it on login.
     */
    private String fundAccount;//资金账号
    /**
     * Value of the chosen verification option. 0 means the local numeric captcha checked by
     * checkAuthCode, 4 sends the input field as safePwd, and the machine-binding retry in case 102
     * forces 1.
     */
    private int safeType;//认证方式

    private CaptchaGenerator captcha = new CaptchaGenerator();//验证码工具类
    /**
     * Current captcha text. refreshAuthCode regenerates it and checkAuthCode compares the user's
     * input against it.
     */
    private String authCode;//验证码字符串
    /**
     * Re-read from the password field when the connection succeeds, then copied into qqAccountInfo
     * and the saved Account.
     */
    private String password;//交易密码
    /**
     * Text of the verification input captured at connect time, or the new passcode set in
     * modfiyPwd; it is written to CommandPassWord on login or after a passcode change.
     */
    private String commandPwd;//认证密码

    private Button loginButton;//登录按钮
    private LinearLayout loginQqLayout;//登录时长选择
    private ImageView userIcon;//账户图标
    private ImageView authCodeImage;//验证码图片
    private RelativeLayout authCodeLayout;//验证码布局
    /**
     * Keys are positions 0..n-1 in configuration order, so get(i) in the choosers works as an
     * index lookup.
     */
    private SparseArray<AccountTypeOption> accountTypes = new SparseArray<>();//账号类型选项
    /**
     * Same layout as accountTypes, but each value is a verification method that becomes safeType.
     */
    private SparseArray<AccountTypeOption> authCodeTypes = new SparseArray<>();//验证码选项
    private EditText authCodeInput;//验证码输入框
    private TextView minuteText;//登录时长(分钟)
    private TextView clearView;//清除显示的账号
    /**
     * Session-length picker; its callback stores the chosen minutes, both encrypted in spUtils and
     * in app.ProgressTimeQQ.
     */
    private LoginProgressPopup popupWindow;
    /**
     * Most recent error dialog. Case 102 does not open a message dialog while it is showing, and
     * showTradeErrorDialog replaces it.
     */
    private DialogUtils dialogUtils;//弹框
    private Button checkButton;//认证方式选择

    // 风险测评试题
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    /**
     * Taken from QQBIniURL in showRiskInfo and reused for all three questionnaire requests and for
     * the RiskCheckActivity extras.
     */
    private String protocolIndex;


    /**
     * Account actually sent to the server and saved, resolved from the input by fallbackIfMasked.
     */
    private String accountName;//账号


    /**
     * Returns the options login layout. As a side effect, when SmsSwitch/switch is 1 in the app
     * ini and no phone is stored, it opens AuthCodeActivity with request code 1; if that screen
     * returns RESULT_CANCELED, onActivityResult finishes the host activity.
     */
    @Override
    public int getLayoutId() {
        //未绑定手机时跳转手机认证
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                //跳转到手机认证页面
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_qq;
    }

    /**
     * Fills the form using the views bound in findViews. Broker and configuration come first
     * because loadAccountConfig sets accountType and safeType; then come the saved account,
     * session length, captcha and address list.
     */
    @Override
    public void initAdapter() {
        // When a saved broker exists, this ends in showBroker, which already calls
        // loadAccountConfig and writes addr_trade_qq; the next line loads the configuration once
        // more.
        initBrokers();
        loadAccountConfig();
        //缓存中保存的登录账号
        String account = app.spUtils.getString2("account_qq");
        // The field shows only a masked form from maskMiddle while fundAccount keeps the full
        // value, so the number is not displayed in clear.
        if (!TextUtils.isEmpty(account)) {
            fundAccount = account;
            accountInput.setText(StringUtils.maskMiddle(account));
            // Puts the cursor after the last character of the masked text.
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }

        // Saved minutes override app.ProgressTimeQQ; with nothing saved, the app's current value
        // is shown unchanged.
        String progress = app.spUtils.getString2("ProgressTimeQQ_progress");
        //显示进度时间
        if (!TextUtils.isEmpty(progress)) {
            minuteText.setText(progress + "分钟");
            app.ProgressTimeQQ = progress;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }
        // Only mode 1 shows the captcha row and draws a first code; any other mode hides the whole
        // row.
        if (authCodeMode == 1) {
            //显示验证码
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            //不显示验证码
            authCodeLayout.setVisibility(View.GONE);
        }
        //地址过滤
        tradeAddresses = filterAddresses(app.spUtils.getStringList("addr_trade_qq"), app.spUtils.getString2("select_addr_trade_qq"));

    }

    @Override
    public void findViews() {
        // This page hides its own title bar.
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        //1:启用验证码  其他:不启用验证码
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        brokerNameText = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountInput = rootView.findViewById(R.id.et_user);
        pwdInput = rootView.findViewById(R.id.et_pwd);
        accountTypeText = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginQqLayout = rootView.findViewById(R.id.layout_loginqq_on);
        minuteText = rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeInput = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearView = rootView.findViewById(R.id.tv_clear);
        storage = PreferenceHelper.getInstance(context);
        // Highest saved account slot index; saveQqAccount scans slots 0 through this value and
        // saveAccountInfo appends after it.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        // 认证方式选择按钮
        checkButton = rootView.findViewById(R.id.bt_check);
        // The watcher only shows or hides the clear button.
        accountInput.addTextChangedListener(accountWatcher);
        bindListeners();
    }

    /**
     * Sends every tap to onClick. iv_accType is bound again in initBrokers, which has no further
     * effect because it is the same listener.
     */
    protected void bindListeners() {
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * Dispatches on the view id; only the login button starts network work.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) {
            //登录点击
            String strAcc = accountInput.getText().toString().trim();
            password = pwdInput.getText().toString().trim();

            //检测网络
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            }

            //用户名空判断
            if (TextUtils.isEmpty(strAcc)) {
                showToast("输入账户不能为空！");
                return;
            }
            // When the input is still the masked text, the stored fundAccount is used instead.
            accountName = StringUtils.fallbackIfMasked(strAcc, fundAccount);

            //密码为空判断
            if (TextUtils.isEmpty(password)) {
                showToast("输入密码不能为空！");
                return;
            }
            // On a wrong code, checkAuthCode has already shown a dialog and drawn a new captcha.
            if (!checkAuthCode()) return;

            // Without READ_PHONE_STATE, permission request 122 is made. onRequestPermissionsResult
            // then starts the login whether or not it is granted, so the tap never ends at the
            // prompt.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                //拒绝
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                // These identifiers are stored on app and later copied into the TradeLoginBean by
                // sendTradeLogin.
                app.IMEI = DeviceInfoUtil.getImei(getActivity());
                app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                /** 登录交易服务器 */
                startTradeLogin(tradeAddresses);
            }

        } else if (id == R.id.layout_loginqq_on) {
            // A new popup is built on every tap. Its chosen minutes are persisted and mirrored
            // into app.ProgressTimeQQ.
            popupWindow = new LoginProgressPopup(getActivity(), 0);
            // 设置动画
            popupWindow.setAnimationStyle(R.style.PopupAnimation);

            if (popupWindow.isShowing()) { // 如果窗口正在显示，则关闭
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String str) {
                        minuteText.setText(str + "分钟");
                        //保存进度显示的时间
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", str);
                        app.ProgressTimeQQ = str;
                    }
                });

            }
        } else if (id == R.id.iv_user) {
            // Request code 0. If the account manager returns result 577 with account_qq_zjzh,
            // onActivityResult fills in that account.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypes.size());
            // With a single type or none there is nothing to choose, so the tap is ignored.
            if (accountTypes.size() <= 1) return;
            showAccountTypeChooser(accountTypes);
        } else if (id == R.id.bt_check) {// 选择认证方式
            // The same rule applies to verification methods: the chooser opens only when there are
            // at least two.
            if (authCodeTypes.size() <= 1) return;
            showAuthCodeChooser(authCodeTypes);
        } else if (id == R.id.tv_clear) {
            // Clearing the text also hides this clear button through accountWatcher.
            accountInput.setText("");
        }
    }

    /**
     * 选择券商后的事件回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo mBrokersInfo = event.getBrokers();
        if (mBrokersInfo == null) {
            return;
        }
        showBroker(mBrokersInfo);
        app.spUtils.putInt("brokers_code", mBrokersInfo.qsdm);//保存券商id
        app.spUtils.putEncryptedString("brokers_name", mBrokersInfo.qsName);//保存券商名字
    }

    /**
     * 选择券商点击事件
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * 刷新验证码
     */
    private void refreshAuthCode() {
        authCode = captcha.generateCode(4);//生成验证码
        authCodeImage.setBackgroundDrawable(captcha.createCaptchaImage(authCode));//显示验证码图片
        captcha.createCaptchaImage(authCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            //调试模式下自动填入验证码
            if (safeType == 0) authCodeInput.setText(authCode);
        } else {
            //清空验证码
            authCodeInput.setText("");
        }
    }

    /**
     * Handles request 122 from the login tap. Both branches go on to startTradeLogin; when
     * permission is denied, the identifiers become fixed placeholder text or empty strings, so the
     * login bean still carries values.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // An empty grantResults array is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 被授权
                    app.IMEI = DeviceInfoUtil.getImei(context);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(context);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(context);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(context);

                    startTradeLogin(tradeAddresses);

                } else {
                    // 没有被授权
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";

                    startTradeLogin(tradeAddresses);
                }

                break;
            default:
                break;
        }
    }

    /**
     * 获取券商信息
     */
    public void initBrokers() {
        if (app.getMIniFile().getInt("login", "qsdm", -1) != 0) return;

        /** 获取上次选择的券商 */

        if (app.spUtils.getInt("brokers_code") != 0) {
            // showBroker sets app.mBrokersInfo again to the same object and loads that broker's
            // addresses and configuration.
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            // 显示出券商
            showBroker(app.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

        // The broker row becomes tappable only when no broker is known or app.isGpLogin is false.
        if (app.mBrokersInfo == null || !app.isGpLogin)
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
    }

    /**
     * 账号输入监听，控制清除按钮的显示
     */
    TextWatcher accountWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            int length = s.length();
            if (length > 0) {
                //有字符显示  清除按钮
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }

        }
    };


    /**
     * 校验输入的验证码
     */
    private boolean checkAuthCode() {
        //非数字验证码方式无需校验
        if (safeType != 0) return true;
        String userAuthCode = authCodeInput.getText().toString().trim();//输入的验证码字符串
        if (authCodeMode == 1) {
            if (userAuthCode.length() < 1) {
                showMessageDialog("请输入验证码!");
                return false;
            }
            if (!authCode.equals(userAuthCode)) {
                //重新生成验证码
                showMessageDialog("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    /**
     * 保存QQ账号
     */
    private void saveQqAccount() {
        /** 去除重复的登录账号信息 */
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, storage, "QQ_Account" + i) == null) continue;
            if (TextUtils.equals(AccountStore.loadAccount(gson, storage, "QQ_Account" + i).accName, accountName)) {
                AccountStore.removeAccount(storage, "QQ_Account" + i);
                break;
            }
        }

        /** 保存账号 */
        saveAccountInfo();
        // The incremented counter is persisted so that the next findViews restores it.
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * 处理验证码类型
     */
    private void applyAuthCodeType() {
        if (authCodeTypes.size() > 0) {
            int authCodeType = app.spUtils.getIntWithDefault("auth_code_qq", -1);

            if (authCodeType == -1) {
                authCodeType = authCodeTypes.get(0).value;
            }
            // With several options the selector button stays visible and takes the label of the
            // option whose value matches. If the saved value matches no option, the label is left
            // as it was, but safeType still becomes the saved value.
            if (authCodeTypes.size() != 1) {
                // 有多种验证方式可以选
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).value == authCodeType) {
                        checkButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }

                // Value 0 is the numeric captcha: plain number input with the image visible. Any
                // other value hides the image and switches to hidden-digit entry with the field
                // cleared.
                if (authCodeType == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            } else {
                // With a single option the saved preference is ignored, and the button is hidden
                // only when that option is the numeric captcha.
                authCodeType = authCodeTypes.get(0).value;
                // 只有一种验证方式
                if (authCodeTypes.get(0).value == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    checkButton.setText(authCodeTypes.get(0).label);
                }
            }

            safeType = authCodeType;
        }
    }

    /**
     * 显示地址选择框
     */
    private void showAddressDialog() {
        final List<String> addrs = app.spUtils.getStringList("addr_trade_qq");
        String tradeAddrSelected = app.mConnectAddress.qqAddress;
        if (addrs == null || addrs.size() < 1) return;
        List<String> items = new ArrayList<>();
        int checkedIndex = 0;
        int index = 0;
        for (String addr : addrs) {
            String addrName = StringUtils.extractToken(addr, 2, '|');
            if (TextUtils.equals(addr, tradeAddrSelected)) {
                checkedIndex = index;
                addrName = addrName + " (当前连接服务器)";
            }
            items.add(addrName);
            index++;
        }
        addressDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(items, checkedIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String value, int position) {
                List<String> list = new ArrayList<String>();
                list.add(addrs.get(position));
                DebugLog.info("address==选择==>" + list.get(0));
                startTradeLogin(list);
                addressDialogShowing = false;
            }
        });
        // Dismissing without a choice also clears the flag, so error dialogs can appear again.
        dialog.setOnDismissListener(d -> addressDialogShowing = false);
        dialog.show();
    }

    /**
     * 修改认证口令
     */
    private void showChangePwdDialog() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        final MultiFunctionDialog dialog = new MultiFunctionDialog(context);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(contentView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int position) {
               QqTradeLoginFragment.this.modfiyPwd(contentView);
            }
        });
        dialog.show();
    }

    /**
     * Completes a login: the plain account is persisted, the account slot is saved, the heartbeat
     * starts on a separate thread so this thread is not blocked, and a LoginEvent is posted for
     * other subscribers.
     */
    private void onLoginFinished() {
        app.spUtils.putEncryptedString("account_qq", accountName);
        //保存qq账号信息
        saveQqAccount();

        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
            }
        }).start();
        EventBus.getDefault().post(new LoginEvent(1, 3));
    }

    /**
     * 登录交易服务器
     *
     * @param serverAddrs 交易服务器地址列表
     */
    private void startTradeLogin(List<String> serverAddrs) {
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(serverAddrs);
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        // The handler is set before connect so that the connection result reaches this fragment.
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.startOptionConnect("20090514.01");
        }
    }


    /**
     * For what 100, arg1 selects the stage: 0 connected, 1 logged in, 25 passcode changed, and 36,
     * 37 and 39 the questionnaire replies. 204, 106 and 102 report failures, and each failure path
     * ends by drawing a new captcha.
     */
    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 100:
                int state = msg.arg1;
                if (state == 0) {//连接成功，发送登录
                    // Both fields are read again here so that the values sent are those present
                    // when the connection came up.
                    password = pwdInput.getText().toString().trim();
                    commandPwd = authCodeInput.getText().toString().trim();
                    startLogin(accountName, password, accountType);
                } else if (state == 1) {//登录成功
                    dismissLoading();
                    // Stored on the shared account info; later requests such as sendMutualInfo,
                    // sendProtocolC and sendModifyPwd read PassWord and ZJZH from there.
                    app.qqAccountInfo.mBasicInfo.safeType = safeType;
                    app.qqAccountInfo.mBasicInfo.accountType = accountType;
                    app.qqAccountInfo.mBasicInfo.PassWord = password;
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    // With qqSdxEnable, a non-empty AccountHint is shown first and its button
                    // continues to showRiskInfo; otherwise the login completes through
                    // proceedLogin.
                    if (app.qqSdxEnable) {
                        String mhinfo = app.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(mhinfo)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", mhinfo);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton which) {
                                    dialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        proceedLogin();
                    }
                } else if (state == 25) {//修改口令
                    // Reached after modfiyPwd. It completes the login the same way as
                    // proceedLogin's normal branch, with the new passcode kept in commandPwd.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isTradeLogin = true;

                    onLoginFinished();
                    saveLoginTime();
                    getActivity().finish();
                } else if (state == 36) {//获取试题信息
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    riskQuestions.clear();

                    int questionNumber = recordSet.getCount();
                    for (int i = 0; i < questionNumber; i++) {
                        recordSet.getNumber(i);
                        // 682	int	试题编号
                        int questNo = recordSet.getLength(682);
                        // 685	varchar	试题内容
                        String title = recordSet.getText(685);
                        RiskCheckData item = new RiskCheckData();
                        item.questNo = questNo;
                        item.orderNum = i + 1;
                        item.title = item.orderNum + "、" + title;
                        riskQuestions.add(item);
                    }
                    //取答案信息
                    sendProtocolD(protocolIndex);
                } else if (state == 37) {//取答案信息
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;

                    int answerNumber = recordSet.getCount();
                    for (int i = 0; i < answerNumber; i++) {
                        recordSet.getNumber(i);
                        // 687	varchar	答案内容
                        String title = recordSet.getText(687);
                        // 682	int	试题编号
                        int questNo = recordSet.getLength(682);

                        // 按试题编号把答案归到对应试题下
                        RiskCheckData oldItem = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                        if (oldItem != null) {
                            oldItem.chooseItem.add(title);
                        }
                    }
                    //取试卷信息
                    sendProtocolE(protocolIndex);
                } else if (state == 39) {// 试卷信息
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    // 693	varchar	试卷名称
                    String paperTitle = recordSet.getText(693);

                    Intent intent1 = null;
                    try {
                        intent1 = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle b = new Bundle();
                        b.putString("paper_title", paperTitle);
                        b.putString("protical_index", protocolIndex);
                        // 来源：登录页
                        b.putInt("from_where", 1);
                        b.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent1.putExtras(b);

                        getActivity().startActivity(intent1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // With no network a short toast is shown. When the network is up, the error dialog
            // lets the user choose another server.
            case 204:// 连接失败
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showTradeErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            // arg1 equal to 1 means the server could not be reached and opens the server chooser
            // dialog; otherwise a String payload is shown as a toast and any other payload is
            // ignored.
            case 106:// 请求失败
                dismissLoading();
                if (msg.arg1 == 1) {//服务器连接失败
                    showTradeErrorDialog("连接交易服务器失败!");
                } else {
                    Object obj = msg.obj;
                    if (obj instanceof String) {
                        showToast((String) obj);
                    }
                }
                refreshAuthCode();
                break;
            // Server error text. A payload that is not a String only refreshes the captcha.
            case 102:// 错误信息
                Object obj = msg.obj;
                if (!(obj instanceof String)) {
                    refreshAuthCode();
                    break;
                }
                String message = (String) obj;
                // When login/qsdm in the app ini is 34 and the message reports machine binding,
                // the login is resent once with safeType 1. The safeType != 1 check stops it from
                // retrying again, and the loading indicator stays up during the retry.
                if (this.app.getMIniFile().getInt("login", "qsdm", 0) == 34) {
                    if (message.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        startLogin(accountName, password, accountType);
                        break;
                    }
                }
                dismissLoading();
                // Connection failures reported as text get the same dialog with the server chooser
                // as case 204.
                if (message.contains("连接交易服务器失败")) {
                    showTradeErrorDialog("连接交易服务器失败!");
                    break;
                }
                // No message dialog is opened while the connection error dialog is showing.
                if (!(dialogUtils != null && dialogUtils.isShowing())) {
                    showMessageDialog((String) obj);
                }
                refreshAuthCode();
                break;
            default:
                break;
        }
    }

    /**
     * 登陆交易账号
     *
     * @param account 交易账号
     * @param pwd     交易密码
     * @param type    交易账号类型
     */
    public void startLogin(final String account, final String pwd, final int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendTradeLogin(account, pwd, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * 发送交易登录请求
     */
    private void sendTradeLogin(String account, String tradePwd, int type, String ip) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = type;
        bean.att = 6;
        bean.market = 0;
        bean.account = account;
        bean.tradePwd = tradePwd;
        bean.phone = app.spUtils.getString2("phone");
        bean.ip = ip;
        bean.mac = DeviceInfoUtil.getMacAddress2(context);
        bean.imei = app.IMEI;
        bean.imsi = app.IMSI;
        bean.iccid = app.ICCID;
        bean.lineNumber = app.LINENUMBER;
        bean.version = "V5.4.0.63(20210309)";
        bean.code_yyb = app.yybCode;
        // Device model and OS release joined by a comma.
        bean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;

        // Only safeType 4 sends the verification input as safePwd; every other type sends an empty
        // safePwd.
        if (safeType == 4) {
            bean.safeType = safeType;
            bean.safePwd = authCodeInput.getText().toString().trim();
        } else {
            bean.safeType = safeType;
            bean.safePwd = "";
        }

        bean.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendLogin(bean);

        // The full bean, including account and password, is stored as JSON, encrypted, under
        // qqlogin_info.
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(bean));
    }

    /**
     * 统计一个子串在字符串中出现的次数，每次从上次找到的位置后一位继续查找，直到indexOf()返回-1
     *
     * @param str    要查找的原字符串
     * @param subStr 要查找的字符串
     */
    private int countOccurrences(String str, String subStr) {
        int count = 0, index = -2;
        //记录子字符出现的次数
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = str.indexOf(subStr, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Any cancelled result finishes the host activity, whether it comes from AuthCodeActivity
     * (request 1) or the account manager (request 0). Result 577 expects data to carry
     * account_qq_zjzh and shows it masked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 577) {//从切换账号界面跳转
            fundAccount = data.getStringExtra("account_qq_zjzh");
            accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }

    /**
     * 保存账号信息
     */
    private void saveAccountInfo() {
        app.COUNTQQ += 1;
        Account mAccount = new Account();
        mAccount.accName = accountName;
        mAccount.accPwd = password;
        for (AccountInfo.StockHolderInfo gdzh : app.qqAccountInfo.gdzhList) {
            String gdzhs = gdzh.gdzh;
            Shares mShares = new Shares();
            mShares.shaName = gdzhs;
            mAccount.lst.add(mShares);
        }
        AccountStore.saveAccount(mAccount, gson, storage, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * 保存登录时间到本地
     */
    private void saveLoginTime() {
        //保存登录时间
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(System.currentTimeMillis());//获取当前时间
        String timeStr = format.format(date);
        DebugLog.logError("当前时间：" + timeStr);
        app.spUtils.putEncryptedString("login_time_qq", timeStr + "");
    }

    /**
     * Reads the '|'-separated account-type and verification-method lists from the trade
     * configuration. Each entry is ','-separated: token 1 is the label, field 2 holds the
     * account-type value and field 3 the verification value. It also sets app.fileVersion, which
     * sendTradeLogin puts in the bean.
     */
    private void loadAccountConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String serverAllow = tradeCfg.getValue("login", "账号类型", "");
        String authStr = tradeCfg.getValue("login", "安全方式", "");

        //配置文件版本号
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        DebugLog.logInfo(TAG, "账号类型:" + serverAllow);
        DebugLog.logInfo(TAG, "安全方式:" + authStr);

        String[] serverAllowAr = serverAllow.split("\\|");
        //服务器允许的账号类型
        accountTypes.clear();
        if (serverAllowAr.length > 0) {
            for (int i = 0; i < serverAllowAr.length; i++) {
                String text = serverAllowAr[i];
                AccountTypeOption opt = new AccountTypeOption();
                opt.label = StringUtils.extractToken(text, 1, ',');
                opt.value = StringUtils.parseIntAtIndex(text, 2, ',');
                StringUtils.parseIntAtIndex(text, 3, ',');
                accountTypes.put(i, opt);
            }
        }
        // A saved account_type_qq wins; otherwise the first configured option's value is used.
        int accountTypeQq = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (accountTypeQq == -1) {
            accountTypeQq = accountTypes.get(0).value;
        }
        // 7 shows the customer-number label; every other value shows the fund-account label.
        if (accountTypeQq == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金帐号)");
        }
        accountType = accountTypeQq;

        // 认证方式
        String authCodeStringAr[] = authStr.split("\\|");
        authCodeTypes.clear();
        if (serverAllowAr.length > 0) {
            for (int i = 0; i < authCodeStringAr.length; i++) {
                String text = authCodeStringAr[i];
                AccountTypeOption opt = new AccountTypeOption();
                opt.label = StringUtils.extractToken(text, 1, ',');
                opt.value = StringUtils.parseIntAtIndex(text, 3, ',');
                StringUtils.parseIntAtIndex(text, 2, ',');
                authCodeTypes.put(i, opt);
            }
        }
        // Applies the new verification list to safeType and the input field.
        applyAuthCodeType();
    }

    /**
     * 显示风险信息
     */
    private void showRiskInfo() {
        /** 风险信息 */
        String riskInfo = app.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.qqAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            final String forceRisk = app.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton which) {
                    dialog.dismiss();
                    // When ForceRiskBJ is empty or "0", any key other than "0" proceeds; nothing
                    // further applies because the later branches need "1" or "2".
                    if (TextUtils.isEmpty(forceRisk) || "0".equals(forceRisk)) {
                        if ("0".equals(which.key)) {
                            return;
                        }
                        proceedLogin();
                    }
                    // With ForceRiskBJ "1", keys "1" and "2" proceed, and keys "3" and "4" open
                    // the link or questionnaire and keep the user on this page.
                    if ("1".equals(forceRisk)) {
                        if ("0".equals(which.key)) {
                            return;
                        }
                        if ("1".equals(which.key) || "2".equals(which.key)) {
                            proceedLogin();
                        }
                        if ("3".equals(which.key) || "4".equals(which.key)) {//协议或链接
                            String url = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // The index is the first character of the second comma field;
                                    // for example, "form,3" gives "3".
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolC(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                    String mutualBJ = app.qqAccountInfo.mBasicInfo.MutualBJ;
                    // With ForceRiskBJ "2" and MutualBJ "1", the tapped key is reported through
                    // sendMutualInfo. Key "0" only reports it, while keys "1" and "2" report it
                    // and then proceed.
                    if ("2".equals(forceRisk)) {
                        //风险测评处理
                        if ("0".equals(which.key)) {
                            if ("1".equals(mutualBJ)) {
                                sendMutualInfo(which.key);
                            }
                        }
                        if ("1".equals(which.key) || "2".equals(which.key)) {
                            if ("1".equals(mutualBJ)) {
                                sendMutualInfo(which.key);
                                proceedLogin();
                            } else {
                                proceedLogin();
                            }
                        }
                        if ("3".equals(which.key) || "4".equals(which.key)) {//协议或链接
                            String url = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolC(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");

        } else {
            proceedLogin();
        }
    }

    /**
     * 确定风险自主选择
     */
    private void sendMutualInfo(String key) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        info.mutualValue = key;
        app.mTradeqqNet.requestSdx4(info);
    }

    /**
     * @param index 按协议序号请求风险测评试题
     */
    private void sendProtocolC(String index) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = index;
        app.mTradeqqNet.requestSdx36(info);
    }

    /**
     * @param index 取答案信息
     */
    private void sendProtocolD(String index) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = index;
        app.mTradeqqNet.requestSdx37(info);
    }

    /**
     * @param index 取试卷信息
     */
    private void sendProtocolE(String index) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = index;
        app.mTradeqqNet.requestSdx39(info);
    }


    /**
     * 连接服务器失败 错误框
     */
    private void showTradeErrorDialog(String value) {
        if (addressDialogShowing) return;
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(context, "提示", value, null, true);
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
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * 用户进入登录页面操作
     */
    private void proceedLogin() {
        if ("1".equals(app.qqAccountInfo.mBasicInfo.loginType)) {
            // 提示修改口令
            showChangePwdDialog();
        } else {
            app.isTradeLogin = true;

            onLoginFinished();
            saveLoginTime();
            getActivity().finish();
        }
    }

    /**
     * 券商信息显示，并整理该券商的交易地址
     */
    private void showBroker(BrokersInfo mBrokersInfo) {
        brokerNameText.setText(mBrokersInfo.qsName);
        app.mBrokersInfo = mBrokersInfo;
        String iconName = "appicon_" + mBrokersInfo.qsdm;
        int identifier = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + identifier);
        brokerIcon.setImageResource(identifier == 0 ? R.mipmap.login_icon : identifier);
        HashSet<String> addrSet = new HashSet<>();
        // 服务器下发的地址
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The '|' count sets how many keys addr1..addrN are tried; for example, 3 separators
            // try addr1 to addr3. The loop stops at the first key that is missing.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String addr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                // Keeps only entries that contain the broker name and do not contain "股票".
                if (addr.contains(mBrokersInfo.qsName) && !addr.contains("股票")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + addr);
                    addrSet.add(addr);
                }
            }
        }
        // 本地配置的地址
        IniFile brokersCfg = new IniFile();
        brokersCfg.parse(brokersCfg.readAsset(context, "brokers.cfg"));
        String localAddrList = brokersCfg.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + localAddrList);
        int count = countOccurrences(localAddrList, "|");
        for (int i = 1; i <= count; i++) {
            String addr = StringUtils.extractField(localAddrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(mBrokersInfo.qsName) && !addr.contains("股票")) {
                DebugLog.logInfo(TAG, "localaddr:" + addr);
                addrSet.add(addr);
            }
        }
        // The HashSet does not keep insertion order, so the saved list order may differ from the
        // source order.
        List<String> addrList = new ArrayList<>();
        addrList.addAll(addrSet);
        for (String addr : addrList) {
            DebugLog.logInfo(TAG, "Final addr--->" + addr);
        }
        app.spUtils.putStringList(addrList, "addr_trade_qq");
        tradeAddresses = filterAddresses(addrList, app.spUtils.getString2("select_addr_trade_qq"));
        // The trade configuration is reset and fetched again before loadAccountConfig reads the
        // new broker's options.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadAccountConfig();
    }

    /**
     * Label and value pair used for both account types and verification methods.
     */
    private class AccountTypeOption {
        public String label = "";
        public int value;
    }

    /**
     * 显示认证方式
     */
    private void showAuthCodeChooser(final SparseArray<AccountTypeOption> options) {
        int currentIndex = 0;
        String labels[] = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).value == safeType) {
                currentIndex = i;
            }
            labels[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(labels, currentIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int position) {
                app.spUtils.putInt("auth_code_qq", options.get(position).value);
                safeType = options.get(position).value;
                if (options.get(position).value == 0) {// 数字验证码
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    //数字验证码选择后，验证码刷新
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                checkButton.setText(value);
            }
        });
        dialog.show();
    }

    /**
     * 显示账号类型
     *
     */
    private void showAccountTypeChooser(final SparseArray<AccountTypeOption> options) {
        int currentIndex = 0;
        String labels[] = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).value == accountType) {
                currentIndex = i;
            }
            labels[i] = options.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(labels, currentIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int position) {
                app.spUtils.putInt("account_type_qq", options.get(position).value);
                accountType = options.get(position).value;
                if (options.get(position).value == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金帐号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * With a non-empty filter, returns a one-item list holding the first address that contains it.
     * Otherwise, or when nothing matches, returns the input list itself. Example: ["a|X","b|Y"]
     * with "Y" gives ["b|Y"], and with "Z" gives the original list.
     */
    private List<String> filterAddresses(List<String> serverAddrs, String filterStr) {
        List<String> addrList = new ArrayList<>();
        if (!TextUtils.isEmpty(filterStr)) {
            for (String value : serverAddrs) {
                if (value.contains(filterStr)) {
                    addrList.add(value);
                    break;
                }
            }
        }
        if (addrList.size() == 0) {
            return serverAddrs;
        }
        return addrList;
    }

    /**
     * 发送修改口令请求
     *
     * @param pwd    旧密码
     * @param newPwd 新密码
     * @param type   修改密码类型，4 为认证口令
     */
    private void sendModifyPwd(final String pwd, final String newPwd, final int type) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = pwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = type;
        app.mTradeqqNet.sendModifyPwd(modfiyPwdBean);
    }

    /**
     * Checks the three fields in order and stops at the first empty one or at a mismatch between
     * the new and confirmed passcodes. commandPwd is set before sending so that state 25 stores
     * the new passcode.
     */
    public void modfiyPwd(View contentView) {
            EditText pwdEd = contentView.findViewById(R.id.et_pwd);
            EditText newPwdEd = contentView.findViewById(R.id.et_newPwd);
            EditText confirmPwdEd = contentView.findViewById(R.id.et_confirmPwd);
            String pwd = pwdEd.getText().toString().trim();
            if (TextUtils.isEmpty(pwd)) {
                showToast("请输入原密码");
                return;
            }
            String newPwd = newPwdEd.getText().toString().trim();
            if (TextUtils.isEmpty(newPwd)) {
                showToast("请输入新密码");
                return;
            }
            String confirmPwd = confirmPwdEd.getText().toString().trim();
            if (TextUtils.isEmpty(confirmPwd)) {
                showToast("请输入确认密码");
                return;
            }
            if (!TextUtils.equals(newPwd, confirmPwd)) {
                showToast("新密码与确认密码不一致,请重新输入");
                return;
            }
            // 发送请求
            commandPwd = newPwd;
            sendModifyPwd(pwd, newPwd, 4);
    }

}
