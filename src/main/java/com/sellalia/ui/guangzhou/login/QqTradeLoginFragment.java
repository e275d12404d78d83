/*
 * Drives login to the option trading connection held in app.mTradeqqNet. It reads account-type and
 * security-method choices from the trade config, checks the form, connects, then reacts to handler
 * messages until the session is marked logged in and the host activity finishes. A login tap runs
 * validateAuthCode, the permission check and connectTrade. The reply what 100 with arg1 0 calls
 * login, which passes sendLoginRequest to CallbackUtil.execute. Later replies can pass through
 * showCertDialog and checkRiskInfo to doLogin. A BrokersEvent rebuilds the server addresses and
 * option lists through applyBroker.
 */
package com.sellalia.ui.guangzhou.login;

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

import com.sellalia.utils.StringUtils;

import trade.protocol.RecordSet;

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
import com.sellalia.common.view.ConfirmDialogFragment;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.LoginRouterFragment;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * One onClick handles taps on the login button, progress-time layout, account-manager icon,
 * captcha image, account-type and security-method pickers and clear button, telling them apart by
 * view id. The broker row uses brokerClickListener instead.
 */
public class QqTradeLoginFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = LoginRouterFragment.class.getSimpleName();
    /**
     * Preference store passed to AccountStore for the numbered QQ_Account records. It is assigned
     * in findViews, so saving or removing accounts needs findViews to have run first.
     */
    public PreferenceHelper accountStore;
    public Gson gson = new Gson();
    /**
     * Shows the clear button only while the account field holds text, including the masked text
     * set by initAdapter or onActivityResult.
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
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };
    private TextView minuteText;
    private EditText accountEdit, pwdEdit, authCodeEdit;
    private LinearLayout loginQqLayout;
    private RelativeLayout authCodeLayout;
    private Button loginButton;
    private Button authTypeButton;
    private TextView accountTypeText;
    private ImageView userButton, brokerIcon;
    private ImageView authCodeImage;
    private TextView clearButton;
    private TextView brokerNameText;

    /**
     * Filled lazily by loadLoginConfig. applyBroker replaces it after app.resetConfigurationFile
     * so that the next load reads the new broker's settings.
     */
    private IniFile tradeCfg = null;
    private DialogUtils errorDialog;
    private LoginProgressPopup accountPopup;
    /**
     * zjzhAccount keeps the real account behind the masked text in accountEdit, and accountName is
     * the value sent and saved. commandPassword carries either the security-code field or a new
     * password until doLogin or the arg1 25 branch stores it in the session.
     */
    private String zjzhAccount, accountName, password, commandPassword, authCodeText;

    /**
     * Only the value 1 shows the captcha row and makes validateAuthCode compare the input with
     * authCodeText. A missing key reads as 0.
     */
    private int authCodeMode = -1;
    /**
     * authType is the code of the chosen security method: 0 is the local captcha and 4 sends the
     * typed code as safePwd. accountType is the chosen account-type code, and 7 switches the label
     * to customer number.
     */
    private int authType, accountType;
    private boolean addressDialogShowing;
    private CaptchaGenerator captchaHelper = new CaptchaGenerator();
    /**
     * Both arrays are keyed 0..n-1 in the order the entries appear in the config string, so get(i)
     * in the picker loops is also the list position.
     */
    private SparseArray<AuthOption> accountTypeOptions = new SparseArray<>();
    private SparseArray<AuthOption> authOptions = new SparseArray<>();
    /**
     * Addresses handed to connectTrade on a login tap: either the single previously selected
     * server or every merged address, as filterAddresses decides.
     */
    private List<String> addressList;

    /**
     * Besides returning the layout, this starts AuthCodeActivity with request code 1 when
     * SmsSwitch is 1 and no phone is stored. The result comes back through onActivityResult, which
     * switches on the result code.
     */
    @Override
    public int getLayoutId() {
        //第一次登陆时跳转到发验证码Activity
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1) {
            String phone = app.spUtils.getString2("phone");
            if (TextUtils.isEmpty(phone)) {//未曾注册过
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_qq;
    }

    /**
     * Needs findViews to have bound the views. initBrokers may call applyBroker, which ends in
     * loadLoginConfig, so the config can be loaded twice here.
     */
    @Override
    public void initAdapter() {
        initBrokers();
        loadLoginConfig();
        // 登录帐号
        String account = app.spUtils.getString2("account_qq");
        if (!TextUtils.isEmpty(account)) {
            zjzhAccount = account;
            // The field shows a masked form while zjzhAccount keeps the real value. onClick passes
            // both to StringUtils.fallbackIfMasked to choose the account that is sent.
            accountEdit.setText(StringUtils.maskMiddle(account));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        // A saved progress time replaces app.ProgressTimeQQ. With none saved, the app's current
        // value is shown unchanged.
        String timeQQ = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(timeQQ)) {
            minuteText.setText(timeQQ + "分钟");
            app.ProgressTimeQQ = timeQQ;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }
        //如果开启了验证码，则显示出来
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // Restores the merged list saved by applyBroker. It is narrowed to the last chosen server
        // when an entry contains it.
        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_qq"), app.spUtils.getString2("select_addr_trade_qq"));
    }

    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Read here with a default of 0; initAdapter and validateAuthCode only react to the value
        // 1.
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        brokerNameText = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountEdit = rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeText = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginQqLayout = rootView.findViewById(R.id.layout_loginqq_on);
        minuteText = rootView.findViewById(R.id.tv_loginqq_minute);
        userButton = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);

        // 存放用户密码信息
        accountStore = PreferenceHelper.getInstance(context);
        // COUNTQQ is the highest QQ_Account index used so far. saveAccountRecord raises it, and
        // removeDuplicateAccount writes it back under this same key.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");

        authTypeButton = rootView.findViewById(R.id.bt_check);

        accountEdit.addTextChangedListener(accountTextWatcher);
        bindClickListeners();
    }

    /**
     * All these views send their taps to onClick. iv_accType is bound again in initBrokers with
     * the same listener, which simply replaces it.
     */
    protected void bindClickListeners() {
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userButton.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authTypeButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    //生成验证码
    private void refreshAuthCode() {
        // Each call replaces authCodeText with a new 4-character code, so input typed for an
        // earlier image no longer matches in validateAuthCode.
        authCodeText = captchaHelper.generateCode(4);
        authCodeImage.setBackgroundDrawable(captchaHelper.createCaptchaImage(authCodeText));
        captchaHelper.createCaptchaImage(authCodeText).getBitmap().recycle();
        // Debug builds prefill the code when the captcha method is active. Release builds always
        // clear the field, so each new image needs fresh input.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeEdit.setText(authCodeText);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    //处理交易连接返回的消息
    @Override
    public void handleResultMessage(Message msg) {
        // what 100 carries protocol steps in arg1, 102 a server text, and 204 a case reported as a
        // connection or network failure. 106 either shows the connection-failure dialog (arg1 1)
        // or toasts its text. Each of 102, 204 and 106 normally ends by renewing the captcha.
        switch (msg.what) {
            case 100:
                // The step after the connection is up: the password and security code are read
                // again from the fields, and the login request is sent with the account type
                // chosen earlier.
                if (msg.arg1 == 0) {
                    password = pwdEdit.getText().toString().trim();
                    commandPassword = authCodeEdit.getText().toString().trim();
                    login(accountName, password, accountType);

                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    // If the returned confirmation text contains 0x3024, the account password is
                    // sent again through sendAccountPwd instead of finishing. Otherwise doLogin
                    // completes the login.
                    if (!TextUtils.isEmpty(app.qqAccountInfo.mBasicInfo.Confirmation) && app.qqAccountInfo.mBasicInfo.Confirmation.contains("0x3024")) {
                        app.mTradeqqNet.sendAccountPwd(accountName, password);
                    } else {
                        doLogin();
                    }
                } else if (msg.arg1 == 25) {
                    // Follows a password change sent by modfiyPwd. commandPassword, set there to
                    // the new value, becomes the session's command password before the usual
                    // success steps run.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    //修改口令成功后保存指令密码
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    app.isTradeLogin = true;
                    //修改密码成功后保存登录时间至缓存
                    saveAndNotifyLogin();
                    saveLoginTime();
                    getActivity().finish();
                } else if (msg.arg2 == 18 && msg.arg1 == 2) {
                    if (msg.obj instanceof RecordSet)
                        showCertDialog((RecordSet) msg.obj);
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String temp = (String) msg.obj;
                    // Only for broker code 34, a machine-binding message triggers one automatic
                    // retry with authType 1. The authType != 1 test prevents a second retry, and
                    // the early return skips refreshAuthCode and keeps the spinner showing.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && temp.contains("您的账户已做过机器绑定") && authType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        authType = 1;
                        login(accountName, password, accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection-failure text gets the error dialog, whose OK opens the server
                    // picker, instead of the plain message dialog.
                    if (temp.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // A message dialog is not stacked over an error dialog that is still showing.
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        showMessageDialog((String) msg.obj);
                    }
                }
                // Any server message renews the captcha, so the user must type a new code before
                // the next attempt.
                refreshAuthCode();
                // arg1 36 continues into doLogin even after the message has been shown.
                if (msg.arg1 == 36) {
                    doLogin();
                }
                break;
            case 204:
                dismissLoading();
                // Only a failure while the device has network offers the error dialog and its
                // server picker. Without network, a toast is shown instead.
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 106:
                dismissLoading();
                // arg1 1 is treated as a connection failure; any other arg1 shows the string
                // payload as a toast.
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * The login branch stops at the first failed check: network, empty account, empty password,
     * then the captcha. Each failure shows its own message.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) {// 登录按钮
            // password is kept in a field because doLogin and saveAccountRecord read it later,
            // after the server replies arrive.
            String account = accountEdit.getText().toString().trim();
            password = pwdEdit.getText().toString().trim();

            // 网络连接提示
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            }
            //账号不能为空！
            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            }
            // The shown text may be the maskMiddle form of zjzhAccount.
            // StringUtils.fallbackIfMasked chooses between the typed text and zjzhAccount.
            accountName = StringUtils.fallbackIfMasked(account, zjzhAccount);
            if (TextUtils.isEmpty(password)) {
                showToast("输入密码不能为空！");
                return;
            }
            // validateAuthCode returns true whenever the security method is not the captcha.
            if (!validateAuthCode()) {
                return;
            }
            // Without READ_PHONE_STATE, a request with code 122 is made and
            // onRequestPermissionsResult connects whether or not it is granted. With the
            // permission, the device identifiers are read here and the connection starts at once.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                //获取手机IMEI号
                app.IMEI = DeviceInfoUtil.getImei(getActivity());
                //获取手机IMSI号
                app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                //获取手机ICCID号
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                //获取手机LINENUMBER号
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                // The login request itself goes out only when the handler later receives what 100
                // with arg1 0.
                connectTrade(addressList);
            }

        } else if (id == R.id.layout_loginqq_on) {//弹出popupwindow
            accountPopup = new LoginProgressPopup(getActivity(), 0);
            accountPopup.setAnimationStyle(R.style.PopupAnimation);
            if (accountPopup.isShowing()) { //存在时关闭
                accountPopup.dismiss();
            } else { //不存在时打开
                accountPopup.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                accountPopup.isShowing();
                // The chosen time is shown, saved encrypted under ProgressTimeQQ_progress and
                // copied to app.ProgressTimeQQ, which initAdapter restores on the next start.
                accountPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String time) {
                        minuteText.setText(time + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", time);
                        app.ProgressTimeQQ = time;
                    }
                });
            }

        } else if (id == R.id.iv_user) {
            // Result code 577 from this screen returns a chosen account, which onActivityResult
            // puts into the account field.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            //切换账号类型
            DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypeOptions.size());
            // With one option or none there is nothing to switch, so the tap is ignored. The same
            // holds for the security-method button below.
            if (accountTypeOptions.size() > 1) {
                showAccountTypePicker(accountTypeOptions);
            } else
                return;
        } else if (id == R.id.bt_check) {
            if (authOptions.size() > 1) {
                showAuthTypePicker(authOptions);
            } else {
                return;
            }
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    /**
     * One configured choice. label is the token at index 1 of a comma-separated entry, and code is
     * the integer at index 2 for account types or at index 3 for security methods.
     */
    private class AuthOption {
        public String label = "";
        public int code;
    }

    //保存当前登录账号及其股东账号
    private void saveAccountRecord() {
        // The counter is raised first so the record gets a fresh key. For example, with COUNTQQ 3
        // the account is saved as QQ_Account4.
        app.COUNTQQ++;
        String accName = "", accPwd = "";
        Account account = new Account();
        accName = accountName;
        accPwd = password;
        account.accName = accName;
        account.accPwd = accPwd;
        //默认股东账号
        for (AccountInfo.StockHolderInfo stockholderinfo : app.qqAccountInfo.gdzhList) {
            // Only the gdzh of each stockholder account in the session's gdzhList is kept with the
            // record.
            Shares shares = new Shares();
            shares.shaName = stockholderinfo.gdzh;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, accountStore, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * The starting method is the saved auth_code_qq, else the first option; with exactly one
     * option, that option always wins. Example: saved 4 with options coded 0 and 4 selects the
     * label for 4, hides the captcha image, clears the field and makes it a numeric password.
     */
    private void updateAuthCodeView() {
        if (authOptions.size() > 0) {
            int def = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (def == -1)
                def = authOptions.get(0).code;
            if (authOptions.size() == 1)
                def = authOptions.get(0).code;
            if (authOptions.size() != 1) {
                for (int i = 0; i < authOptions.size(); i++) {
                    if (authOptions.get(i).code == def) {
                        authTypeButton.setText(authOptions.get(i).label);
                        break;
                    }
                }

                // Code 0 is the local captcha, so its image is shown. Any other code is a typed
                // code, so the image is hidden and the field is cleared.
                if (def == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            } else if (authOptions.get(0).code == 0) {
                // A single captcha option hides the picker button because there is nothing to
                // switch to. A single non-captcha option keeps the button so its label stays
                // visible.
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                authTypeButton.setVisibility(View.GONE);
                authCodeImage.setVisibility(View.VISIBLE);
                authCodeEdit.setHint("请输入验证码");
            } else {
                authCodeImage.setVisibility(View.GONE);
                authTypeButton.setVisibility(View.VISIBLE);
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeEdit.setHint("请口令验证码");
                authCodeEdit.setText("");
                authTypeButton.setText(authOptions.get(0).label);
            }
            // Reached only when options exist. With an empty list, authType keeps its previous
            // value.
            authType = def;
        }

    }

    //保存登录时间
    private void saveLoginTime() {
        // Stored encrypted under login_time_qq as local time text in yyyy-MM-dd HH:mm:ss form.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String str = format.format(new Date());
        DebugLog.logError("当前时间：" + str);
        app.spUtils.putEncryptedString("login_time_qq", "" + str);
    }

    /**
     * Reads two '|'-separated option lists from the login section of the trade config, each entry
     * being comma-separated fields. It also stores base/ver in app.fileVersion, which
     * sendLoginRequest sends as fileVersion.
     */
    private void loadLoginConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        String accoutTypesString = tradeCfg.getValue("login", "账号类型", "");
        String authTypesString = tradeCfg.getValue("login", "安全方式", "");
        //fileVersion
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        DebugLog.logInfo(TAG, "账号类型:" + accoutTypesString);
        DebugLog.logInfo(TAG, "安全方式:" + authTypesString);
        //加载账号类型选择
        String[] dataArray = accoutTypesString.split("\\|");
        accountTypeOptions.clear();
        if (dataArray.length > 0) {
            for (int i = 0; i < dataArray.length; i++) {
                AuthOption obj = new AuthOption();
                obj.label = StringUtils.extractToken(dataArray[i], 1, ',');
                obj.code = StringUtils.parseIntAtIndex(dataArray[i], 2, ',');
                StringUtils.parseIntAtIndex(dataArray[i], 3, ',');
                accountTypeOptions.put(i, obj);
            }
        }
        //加载账号类型  ---默认账号 ，记住上一次登录的账户类型
        int type = app.spUtils.getIntWithDefault("account_type_qq", -1);
        // With no saved choice, the first configured account type is used. Code 7 shows the
        // customer-number label, and any other code shows the fund-account label.
        if (type == -1)
            type = accountTypeOptions.get(0).code;
        if (type == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = type;
        //加载安全方式
        String[] dataAuthArray = authTypesString.split("\\|");
        // Security options are cleared before reloading, because applyBroker calls this method
        // again. Account type options are cleared above for the same reason.
        authOptions.clear();
        if (dataArray.length > 0) {
            for (int i = 0; i < dataAuthArray.length; i++) {
                AuthOption obj = new AuthOption();
                obj.label = StringUtils.extractToken(dataAuthArray[i], 1, ',');
                obj.code = StringUtils.parseIntAtIndex(dataAuthArray[i], 3, ',');
                StringUtils.parseIntAtIndex(dataAuthArray[i], 2, ',');
                authOptions.put(i, obj);
            }
        }
        // Runs after authOptions is rebuilt, so the button, hint and authType follow the new list.
        updateAuthCodeView();
    }

    /**
     * view is the change-password dialog's inflated layout, so these fields are the dialog's and
     * not the fragment's pwdEdit. Empty or mismatched input stops with a toast. Otherwise the new
     * value waits in commandPassword for the arg1 25 branch and is sent as password type 4.
     */
    public void modfiyPwd(View view) {
        EditText pwdEdit = view.findViewById(R.id.et_pwd);
        EditText newPwdEdit = view.findViewById(R.id.et_newPwd);
        EditText confirmPwdEdit = view.findViewById(R.id.et_confirmPwd);
        String pwd = pwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = newPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = confirmPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPassword = newPwd;
        sendChangePwd(pwd, newPwd, 4);
    }

    /**
     * Switches on resultCode, not requestCode. 0 has the same value as Activity.RESULT_CANCELED:
     * it posts a LoginEvent and finishes the host activity. 577 carries a selected account.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        switch (resultCode) {
            case 0:
                EventBus.getDefault().post(new LoginEvent(0x000, 0));
                getActivity().finish();
                break;
            case 577:
                // Keeps the real account and shows it masked, the same way initAdapter does.
                zjzhAccount = data.getStringExtra("account_qq_zjzh");
                accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
                accountEdit.setSelection(accountEdit.getText().toString().trim().length());
                break;
        }
    }

    /**
     * Parameters are final so that the callback passed to CallbackUtil.execute can read them. The
     * device IP is taken when the callback runs.
     */
    public void login(final String account, final String tradePwd, final int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendLoginRequest(account, tradePwd, accountType, DeviceInfoUtil.getIpAddress());
            }
        });
    }


    /**
     * The handler is set again so the reply reaches this fragment. The bean combines the
     * arguments, the device identifiers collected in onClick or onRequestPermissionsResult, and
     * the current authType.
     */
    private void sendLoginRequest(String account, String tradePwd, int accountType, String ip) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = accountType;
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
        bean.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
        // safeType is always authType, but only method 4 sends the typed code; every other method
        // sends an empty safePwd.
        if (authType == 4) {
            bean.safeType = authType;
            bean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            bean.safeType = authType;
            bean.safePwd = "";
        }
        bean.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendLogin(bean);

        // The whole bean, password included, is serialized to JSON and stored encrypted under
        // qqlogin_info.
        Gson gson = new Gson();
        String qqLoginInfo = gson.toJson(bean);
        app.spUtils.putEncryptedString("qqlogin_info", qqLoginInfo);
    }

    /**
     * Shows the broker, then rebuilds the server list from the addr_list preference and from the
     * brokers.cfg asset. Keys addr1, addr2, and so on are read up to the number of '|' characters
     * in each list, stopping at the first empty one; a list with three '|' checks addr1 to addr3.
     * It ends by reloading the trade config and option lists.
     */
    private void applyBroker(BrokersInfo brokersInfo) {
        brokerNameText.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;
        String imgName = "appicon_" + brokersInfo.qsdm;
        //根据字符串获得对应的资源的id
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        // getIdentifier returns 0 when there is no mipmap named appicon_<qsdm>, and that case
        // falls back to the default login icon.
        if (imgId != 0) {
            brokerIcon.setImageResource(imgId);
        } else {
            brokerIcon.setImageResource(R.mipmap.login_icon);
        }

        String addrList;
        List<String> serverAddrList = new ArrayList<>();
        Set<String> addrSet = new HashSet<>();
        String s = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(s)) {
            serverAddrList.add(s);
            if (serverAddrList.size() > 0) {
                addrList = serverAddrList.get(0);
                DebugLog.logInfo(TAG, "serverAddrList=" + addrList);
            } else {
                addrList = "";
            }
            String addrRule = "addr";
            int addrCount = countOccurrences(addrList, "|");
            for (int i = 1; i <= addrCount; i++) {
                String qqaddr = StringUtils.extractField(addrList, addrRule + i, '=', ',');
                if (TextUtils.isEmpty(qqaddr)) {
                    break;
                }
                // Entries that name the broker and do not contain "股票" are kept. The whole entry
                // is stored, and the set removes duplicates between server and local lists.
                if (qqaddr.contains(brokersInfo.qsName) && !qqaddr.contains("股票")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + qqaddr);
                    addrSet.add(qqaddr);
                }
            }
        }
        // 本地 brokers.cfg 中的地址
        IniFile brokersFile = new IniFile();
        // The local entries go into the same set, so an address found in both sources appears
        // once. The HashSet keeps no fixed order.
        brokersFile.parse(brokersFile.readAsset(context, "brokers.cfg"));
        addrList = brokersFile.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        String addrRule = "addr";
        int addrCount = countOccurrences(addrList, "|");
        for (int i = 1; i <= addrCount; i++) {
            String qqaddr = StringUtils.extractField(addrList, addrRule + i, '=', ',');
            if (TextUtils.isEmpty(qqaddr)) {
                break;
            }
            if (qqaddr.contains(brokersInfo.qsName) && !qqaddr.contains("股票")) {
                DebugLog.logInfo(TAG, "localaddr:" + qqaddr);
                addrSet.add(qqaddr);
            }
        }

        List<String> newAddrList = new ArrayList<>();
        newAddrList.addAll(addrSet);
        for (String s1:newAddrList){
            DebugLog.logInfo(TAG, "Final addr--->" + s1);
        }
        //保存合并后的交易地址列表
        app.spUtils.putStringList(newAddrList, "addr_trade_qq");
        // The saved merged list is also what showAddressPicker offers later.
        addressList = filterAddresses(newAddrList, app.spUtils.getString2("select_addr_trade_qq"));
        // The config is reset and read again before loadLoginConfig, so the option lists follow
        // the new broker.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadLoginConfig();
    }

    /**
     * Searches again one character after each hit. -2 marks the first pass, which searches from
     * -1, and indexOf treats that as 0. Example: "a|b|c" with "|" finds indices 1 and 3 and
     * returns 2.
     */
    private int countOccurrences(String str, String target) {
        int count = 0;
        int start = -2;
        while (start != -1) {
            start = (start == -2) ? -1 : start + 1;
            start = str.indexOf(target, start);
            if (start != -1) {
                count++;
            }
        }
        return count;
    }

    //优先使用上次选中的交易地址，没有匹配时返回全部地址
    private List<String> filterAddresses(List<String> list, String selected) {
        // Keeps only the first entry containing selected. Example: selected "B" with entries
        // "A-x", "B-y" and "B-z" returns just "B-y". With no match or an empty selected, the given
        // list object itself is returned.
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(selected)) {
            for (String addr : list) {
                if (addr.contains(selected)) {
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

    /**
     * Preselects the row whose code equals accountType, or row 0 if none matches. A choice is
     * saved under account_type_qq so that loadLoginConfig restores it.
     */
    private void showAccountTypePicker(final SparseArray<AuthOption> options) {
        int def = 0;
        String[] labels = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType)
                def = i;
            labels[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(labels, def, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String name, int index) {
                app.spUtils.putInt("account_type_qq", options.get(index).code);
                accountType = options.get(index).code;
                if (options.get(index).code == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Works like the account-type picker, saving to auth_code_qq for updateAuthCodeView. Code 0
     * shows and renews the captcha image; any other code hides it and clears the field.
     */
    private void showAuthTypePicker(final SparseArray<AuthOption> options) {
        int def = 0;
        String[] labels = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == authType)
                def = i;
            labels[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(labels, def, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String name, int index) {
                app.spUtils.putInt("auth_code_qq", options.get(index).code);
                authType = options.get(index).code;
                if (options.get(index).code == 0) {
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
                authTypeButton.setText(name);
            }
        });
        dialog.show();
    }

    private void showErrorDialog(String msg) {
        // While the address picker is open, further error dialogs are suppressed so they cannot
        // stack on top of it. The flag is reset when the picker closes or the next connect
        // starts.
        if (addressDialogShowing) {
            return;
        }
        // A dialog already showing is closed and replaced, so only the latest error is visible. A
        // failure while showing is only logged.
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(context, "提示", msg, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    // OK opens the server picker so the login can be retried on another address.
                    showAddressPicker();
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
     * Clears the picker flag so errors from this attempt can show, then rebuilds app.mTradeqqNet
     * for the given addresses. A net that is not connected is connected first; a connected one
     * runs startOptionConnect. Replies go to the handler set here.
     */
    private void connectTrade(List<String> addressList) {
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");

        app.initQqTradeNet(addressList);
        // A null net is reported as having no option trade address. The spinner is closed here
        // because no handler message will follow.
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {//若没连接，先连接
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.startOptionConnect("20090514.01");
        }
    }

    /**
     * Sends the acknowledgement value with the fund account and password held in
     * app.qqAccountInfo. showCertDialog sends "1" when the user accepts.
     */
    private void sendMutualConfirm(String mutualValue) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        info.mutualValue = mutualValue;
        app.mTradeqqNet.requestSdx4(info);
    }

    /**
     * The session's account and password authorize the change, and pwdType is passed through
     * unchanged. modfiyPwd uses 4, and success returns as what 100 with arg1 25.
     */
    private void sendChangePwd(String oldPwd, String newPwd, int what) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean pwdBean = new ModfiyPwdBean();
        pwdBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        pwdBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        pwdBean.pwd = oldPwd;
        pwdBean.newPwd = newPwd;
        pwdBean.pwdType = what;
        app.mTradeqqNet.sendModifyPwd(pwdBean);
    }

    /**
     * Copies the form state into the shared session info, which later code reads from
     * app.qqAccountInfo. A loginType of "1" opens the change-password dialog, and the success
     * steps then run from the arg1 25 branch. Otherwise the session is marked logged in, the
     * account saved and the host activity finished.
     */
    private void doLogin() {
        AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
        basicInfo.safeType = authType;
        basicInfo.accountType = accountType;
        basicInfo.PassWord = password;
        basicInfo.CommandPassWord = commandPassword;

        if ("1".equals(basicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            app.isTradeLogin = true;
            saveAndNotifyLogin();  //登录成功发通知
            saveLoginTime();   //保存登录时间
            getActivity().finish();
        }
    }

    /**
     * For request 122 the login continues either way. When denied, fixed text goes out as IMEI and
     * IMSI, and ICCID and line number are sent empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //获取手机IMEI号
                    app.IMEI = DeviceInfoUtil.getImei(context);
                    //获取手机IMSI号
                    app.IMSI = DeviceInfoUtil.getSubscriberId(context);
                    //获取手机ICCID号
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(context);
                    //获取手机LINENUMBER号
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(context);
                    connectTrade(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(addressList);
                }
                return;
            default:
                break;
        }
    }

    /**
     * Does nothing unless login/qsdm is exactly 0; a missing key reads as -1. A saved non-zero
     * broker code is restored through applyBroker; otherwise the field prompts for a broker. The
     * broker row is clickable only while no broker is set or app.isGpLogin is false.
     */
    public void initBrokers() {
        if (app.getMIniFile().getInt("login", "qsdm", -1) != 0) {
            return;
        }
        int code = app.spUtils.getInt("brokers_code");
        if (code != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            applyBroker(app.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * Opens the broker list. A broker change reaches this fragment through onEvent.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.rl_account) {//选择券商
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Runs on the main thread because applyBroker updates views, and a null broker is ignored. The
     * code and name are saved so that initBrokers can restore the broker on the next start.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        //更换券商信息显示
        BrokersInfo b = event.getBrokers();
        if (b == null) {
            return;
        }
        applyBroker(b);
        app.spUtils.putInt("brokers_code", b.qsdm);
        app.spUtils.putEncryptedString("brokers_name", b.qsName);
    }

    /**
     * Lists the saved merged addresses, labelled by the token at index 2 of each '|'-separated
     * entry. The entry equal to the current connection address is marked and preselected. Choosing
     * an entry reconnects to that address alone.
     */
    private void showAddressPicker() {
        List<String> addrs = app.spUtils.getStringList("addr_trade_qq"); //取出的地址
        String curAddr = app.mConnectAddress.qqAddress;
        if (addrs == null || addrs.size() < 1) {
            return;
        }

        int index = 0, def = 0;
        List<String> labels = new ArrayList<>();
        for (String addr : addrs) {
            String qqAddr = StringUtils.extractToken(addr, 2, '|');
            if (TextUtils.equals(addr, curAddr)){
                def = index;
                qqAddr += " (当前连接服务器)";
            }
            labels.add(qqAddr);
            index++;
        }

        addressDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(labels, def, new SingleChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onChoiceSelected(String serviceAddr, int index) {
                        List<String> mCurrent = new ArrayList<>();
                        mCurrent.add(addrs.get(index));
                        DebugLog.logInfo("address==选择==>" + mCurrent.get(0).toString());
                        connectTrade(mCurrent);
                        addressDialogShowing = false;
                    }
                }
        );
        // Closing without a choice also clears the flag, so later errors can show again.
        dialog.setOnDismissListener(d -> addressDialogShowing = false);
        dialog.show();
    }

    /**
     * The inflated view is passed to modfiyPwd on confirm, so the passwords are read from this
     * dialog's fields.
     */
    private void showChangePwdDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);

        MultiFunctionDialog dialog = new MultiFunctionDialog(context);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String name, int index) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Reached from doLogin and from the arg1 25 branch. accountName must already hold the unmasked
     * account, as onClick sets it.
     */
    private void saveAndNotifyLogin() {
        // 保存帐号
        app.spUtils.putEncryptedString("account_qq", accountName);
        // 如果用户登录过（帐号和保存的帐号数据一样）删除原来的帐号
        removeDuplicateAccount();
        // The event is posted before the heartbeat starts. startHeartbeat runs on a raw
        // thread so a failure in it is only logged.
        EventBus.getDefault().post(new LoginEvent(0x001, 3));

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    app.mTradeqqNet.startHeartbeat();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Scans QQ_Account0 through QQ_Account<COUNTQQ> and removes the first record with the same
     * name, then saves the login under a higher key. Example: COUNTQQ 2 with the name at
     * QQ_Account1 removes that key, saves QQ_Account3 and stores 3 under QQACCOUNTVELUE.
     */
    private void removeDuplicateAccount() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            Account account = AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i);
            if (account != null && TextUtils.equals(account.accName, accountName)) {
                AccountStore.removeAccount(accountStore, "QQ_Account" + i);
                break;
            }
        }
        //写入当前登录的账号
        saveAccountRecord();
        //保存记录+1后的数字
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * With risk text present, a dialog shows it with MutualInfo as its button data, and only the
     * button keyed "2" continues to doLogin. Any other button leaves the login unfinished. Without
     * risk text, doLogin runs directly.
     */
    private void checkRiskInfo() {
        String strRisk, strMutual;
        strRisk = app.qqAccountInfo.mBasicInfo.RiskInfo;
        strMutual = app.qqAccountInfo.mBasicInfo.MutualInfo;

        if (!TextUtils.isEmpty(strRisk)) {
            Bundle mBundle = new Bundle();
            mBundle.putString("dialog_content", strRisk);
            mBundle.putString("dialog_button", strMutual);
            SdxDialogFragment mDialog = SdxDialogFragment.newInstance(mBundle);
            mDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    if ("2".equals(button.key)) {
                        doLogin();
                    }
                }
            });
            mDialog.show(getFragmentManager(), "");
        } else {
            doLogin();
        }
    }

    /**
     * The checks apply only to the captcha method and only when authCodeMode is 1. A wrong code
     * also renews the image, so the next attempt needs the new code.
     */
    private boolean validateAuthCode() {
        if (authType != 0) {
            return true;
        }
        String authCode = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (authCode.length() < 1) {
                showMessageDialog("请输入验证码!");
                return false;
            } else if (!authCodeText.equals(authCode)) {
                showMessageDialog("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    //显示证书填写的信息
    private void showCertDialog(RecordSet mRecordSet) {
        // Each row adds text ending in a newline, so the content is empty only when the set has no
        // rows. In that case checkRiskInfo runs at once.
        int Rows = mRecordSet.getCount();
        StringBuilder sContent = new StringBuilder();
        for (int i = 0; i < Rows; i++) {
            mRecordSet.getNumber(i);
            String sName = mRecordSet.getText(559);
            mRecordSet.getLength(1820);
            sContent.append("").append(sName).append("\n");
        }
        if (TextUtils.isEmpty(sContent.toString())) {
            // Accepting sends acknowledgement "1" and then runs the risk check. Cancelling only
            // shows a toast and leaves the login unfinished.
            checkRiskInfo();
        } else {
            ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance("确认书", sContent.toString(), new IClickCallBack() {
                @Override
                public void onClickOk() {
                    sendMutualConfirm("1");
                    checkRiskInfo();
                }

                @Override
                public void onClickCancel() {
                    Toast.makeText(context, "用户取消登录", Toast.LENGTH_SHORT).show();
                }
            });
            confirmDialogFragment.show(getFragmentManager(), "");
        }
    }
}
