/*
 * Runs the options trade login screen: it restores the broker, the server addresses and the last
 * account, builds account-type and security-type choices from the trade INI config, and checks the
 * input before connecting through app.mTradeqqNet. Replies come back through handleResultMessage
 * and drive the rest of the flow: a handshake reply sends the login packet, a login reply leads
 * through hint and risk dialogs to loginOrFinish, and other replies run the command-password
 * change and the risk-paper chain that opens RiskCheckActivity. initAdapter needs the views and
 * authCodeMode that findViews sets, so findViews must run first. The fields accountName, password,
 * authType, accountType and protocolIndex carry the state from the click handlers to the message
 * handler.
 */
package com.sellalia.ui.fangzheng.login;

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
import android.view.ViewGroup;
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
 * Implements OnClickListener so that one onClick method handles every view wired in
 * bindClickListeners by switching on the view id; the broker row uses its own brokerClickListener
 * instead.
 */
public class QqTradeLoginFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Serializes and deserializes the saved Account records passed to AccountStore.
     */
    public Gson gson = new Gson();
    /**
     * Set in findViews; AccountStore reads and writes saved accounts through it under the keys
     * "QQ_Account" followed by a slot number.
     */
    public PreferenceHelper cacheManager;

    /**
     * The trimmed password taken from pwdEdit on the login click and read again when the handshake
     * reply arrives; it is stored in the account info and in the saved account.
     */
    private String password;

    /**
     * Loaded lazily by loadTradeConfig and replaced in updateBrokerInfo after
     * app.resetConfigurationFile, so the choices follow the current broker.
     */
    private IniFile tradeConfig = null;

    /**
     * Popup for picking the minutes value shown in progressMinuteView; a new one is built on each
     * tap of the row.
     */
    private LoginProgressPopup minutePopup;

    // 验证码方式
    private int authCodeMode = -1;

    private ImageView userIcon;

    /**
     * Holds either the typed captcha (authType 0) or a command password; refreshAuthType and the
     * auth-type dialog switch its input type and hint.
     */
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private RelativeLayout authCodeLayout;
    /**
     * The last captcha generated by refreshAuthCode; isAuthCodeValid compares the input against it
     * exactly.
     */
    private String authCode;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();

    /**
     * Shows the label of the current security type, and tapping it opens the chooser only when
     * more than one type is configured.
     */
    private Button checkButton;

    /**
     * Account-type choices keyed 0..n-1 in config order; each one takes its label from comma field
     * 1 and its value from comma field 2.
     */
    private SparseArray<OptionItem> accountTypes = new SparseArray<>();

    /**
     * Security-type choices keyed like accountTypes, but each value comes from comma field 3
     * rather than field 2.
     */
    private SparseArray<OptionItem> authTypes = new SparseArray<>();

    /**
     * The selected account-type value sent in the login packet; the value 7 switches the label to
     * the customer-number wording.
     */
    private int accountType;
    /**
     * The selected security-type value: 0 checks the captcha locally, 4 sends the authCodeEdit
     * text as safePwd, and the machine-binding retry in handleResultMessage sets it to 1.
     */
    private int authType;

    /**
     * Taken from authCodeEdit on the handshake reply, or set to the new value in modfiyPwd; it is
     * stored as CommandPassWord once the login or the change succeeds.
     */
    private String commandPwd;

    private TextView clearView;
    private static final String TAG = QqTradeLoginFragment.class.getSimpleName();
    /**
     * The server addresses passed to loginTrade on a normal login; initAdapter and
     * updateBrokerInfo set it through filterAddresses.
     */
    private List<String> addressList;
    /**
     * The current error dialog, kept so that a new error replaces it and so that reply 102 skips
     * its message dialog while this one is showing.
     */
    private DialogUtils dialogUtils;

    // 地址选择弹窗是否已显示过
    private boolean addressDialogShown = false;
    /**
     * A single-character protocol index cut from QQBIniURL; each step of the risk chain reuses it,
     * and it is passed on to RiskCheckActivity.
     */
    private String protocolIndex;
    /**
     * Question rows filled by reply 36, given answer choices by reply 37, and handed to
     * RiskCheckActivity on reply 39.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    /**
     * The real account used for login and saving; when the field shows masked text,
     * fallbackIfMasked returns zjzhAccount in its place.
     */
    private String accountName;

    /**
     * Must run after findViews, since every view it uses comes from there.
     */
    protected void bindClickListeners() {
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * Counts the non-overlapping matches of str in findStr. The -2 sentinel is turned into -1 and
     * then incremented, so the first search starts at index 0, and each later search starts one
     * past the previous hit. For "a|b|c" and "|" it finds 1, then 3, then -1, and returns 2.
     */
    private int countOccurrences(String findStr, String str) {
        int i = -2;
        int occurrenceCount = 0;
        while (i != -1) {
            if (i == -2) {
                i = -1;
            }
            i++;
            i = findStr.indexOf(str, i);
            if (i != -1) {
                occurrenceCount++;
            }
        }
        return occurrenceCount;
    }

    /**
     * Besides returning the layout, when the SmsSwitch flag is 1 and no phone is stored it starts
     * AuthCodeActivity for a result; a cancelled result makes onActivityResult finish the host
     * activity.
     */
    @Override
    public int getLayoutId() {
        if (app.getMIniFile().getInt(
                "SmsSwitch","switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_qq;
    }

    /**
     * initBrokers may call updateBrokerInfo, which already reloads the trade config; the following
     * loadTradeConfig call covers the case where no broker was restored.
     */
    @Override
    public void initAdapter() {

        initBrokers();
        loadTradeConfig();

        // The saved account is shown masked in the field, while zjzhAccount keeps the real value
        // for fallbackIfMasked.
        String qqAccount = app.spUtils.getString2("account_qq");
        if (!TextUtils.isEmpty(qqAccount)) {
            zjzhAccount = qqAccount;
            accountEdit.setText(StringUtils.maskMiddle(qqAccount));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

        // A saved minutes value replaces app.ProgressTimeQQ; without one, the app's current value
        // is shown.
        String temTimeQq = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(temTimeQq)) {
            progressMinuteView.setText(temTimeQq+"分钟");
            app.ProgressTimeQQ = temTimeQq;
        } else {
            progressMinuteView.setText(app.ProgressTimeQQ+"分钟");
        }

        // authCodeMode comes from the LoginAuthCode section read in findViews; only mode 1 shows
        // the captcha row and generates a first code.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // Restores the address list saved by updateBrokerInfo and narrows it to the user's chosen
        // server, if one was saved.
        List<String> allAddressList = app.spUtils.getStringList("addr_trade_qq");
        String customAddr = app.spUtils.getString2("select_addr_trade_qq");
        addressList = filterAddresses(allAddressList, customAddr);
    }

    /**
     * Returns a one-element list holding the first address that contains customAddr. When
     * customAddr is empty, or nothing matches, it returns the whole list. For example, with
     * ["A-1","B-2"] and "B", it returns ["B-2"]; with "C", it returns both.
     */
    private List<String> filterAddresses(List<String> list, String customAddr) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(customAddr)) {
            for (String addr : list) {
                if (addr.contains(customAddr)) {
                    result.add(addr);
                    break;
                }
            }
        }
        return result.size() == 0 ? list : result;
    }

    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Read here rather than in initAdapter so the value is ready before initAdapter decides
        // whether the captcha row is visible.
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        brokerNameView = rootView.findViewById(R.id.tv_qs);
        brokerIconView = rootView.findViewById(R.id.iv_qsicon);
        accountEdit = rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginQqLayout = rootView.findViewById(R.id.layout_loginqq_on);
        progressMinuteView = rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeIcon = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearView = rootView.findViewById(R.id.tv_clear);
        cacheManager = PreferenceHelper.getInstance(context);
        // COUNTQQ is the highest saved-account slot; saveAccountInfo scans slots up to it and
        // saveQqAccount writes the next one.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = rootView.findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(clearWatcher);
        pwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);

        bindClickListeners();
    }

    /**
     * Handles every view id wired in bindClickListeners.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login_trade:
                String account = accountEdit.getText().toString().trim();
                password = pwdEdit.getText().toString().trim();
                // The checks run in order: network, then empty account, then empty password, then
                // captcha; the first failure stops the login with a message.
                if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                    showMessageDialog("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(account)) {
                    showToast("输入账户不能为空！");
                    return;
                }
                // Resolved before the password check, so accountName is set even when login stops
                // there.
                accountName = StringUtils.fallbackIfMasked(account, zjzhAccount);
                if (TextUtils.isEmpty(password)) {
                    showToast("输入密码不能为空！");
                    return;
                }

                if (!isAuthCodeValid()) {
                    return;
                }

                // Without READ_PHONE_STATE, the login is deferred: the request uses code 122, and
                // onRequestPermissionsResult finishes the login either way.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission
                        .READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                            122);//申请权限
                } else {//已有权限
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                    // Device identifiers are stored on app before loginTrade because
                    // sendTradeLogin copies them into the login packet.
                    app.IMEI = DeviceInfoUtil.getImei(getActivity());
                    app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    loginTrade(addressList);
                }

                break;

            case R.id.layout_loginqq_on:
                // The chosen minutes are shown, saved encrypted and set on app.ProgressTimeQQ;
                // initAdapter reads the saved value back on the next start.
                minutePopup = new LoginProgressPopup(getActivity(),0);
                minutePopup.setAnimationStyle(R.style.PopupAnimation);
                if(minutePopup.isShowing()) {
                    minutePopup.dismiss();
                } else {
                    minutePopup.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    minutePopup.isShowing();
                    minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {

                        @Override
                        public void onLogin(String minutes) {
                            progressMinuteView.setText(minutes+"分钟");
                            app.spUtils.putEncryptedString("ProgressTimeQQ_progress",minutes);
                            app.ProgressTimeQQ = minutes;
                        }
                    });
                }
                break;

            case R.id.iv_user:
                // AccountManageActivity returns result code 577 with the chosen account, which
                // onActivityResult puts into the field.
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 13);
                startActivityForResult(intent, 0);
                break;

            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                DebugLog.logInfo(TAG,"点击选择账号类型"+accountTypes.size());
                // With one or no account types there is nothing to choose, so the tap is ignored.
                if (accountTypes.size() <= 1){
                    return;
                }
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:
                if (authTypes.size() <= 1){
                    return;
                }
                showAuthTypeDialog(authTypes);
                break;
            case R.id.tv_clear:
                accountEdit.setText("");
                break;
        }
    }

    /**
     * Login goes ahead whether the permission is granted or denied; on denial, fixed placeholder
     * identifiers and empty strings go into the login packet.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(context);//IMIE码
                    app.IMSI = DeviceInfoUtil.getSubscriberId(context);//手机卡号
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(context);//手机卡标识ID
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(context);//电话号码

                    loginTrade(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    loginTrade(addressList);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs only when the login section's qsdm value is 0. A saved non-zero broker code rebuilds
     * app.mBrokersInfo and loads that broker's addresses and config; otherwise the user is asked
     * to pick a broker.
     */
    public void initBrokers() {
        if (app.getMIniFile().getInt("login", "qsdm", -1) == 0) {
            if (app.spUtils.getInt("brokers_code") != 0) {
                app.mBrokersInfo = new BrokersInfo();
                app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
                updateBrokerInfo(app.mBrokersInfo);
            } else {
                brokerNameView.setText("请选择券商");
            }
            rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

            // The broker row opens the broker picker only when no broker is set or isGpLogin is
            // false; a pick comes back as a BrokersEvent handled in onEvent.
            if (app.mBrokersInfo == null || !app.isGpLogin) {
                rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }
    }


    private EditText accountEdit;
    private EditText pwdEdit;
    private TextView accountTypeView;
    private Button loginButton;
    private LinearLayout loginQqLayout;
    private TextView progressMinuteView;
    private TextView brokerNameView;
    private ImageView brokerIconView;
    /**
     * The real, unmasked account behind the masked text in accountEdit, taken from preferences or
     * from the account manager's result.
     */
    private String zjzhAccount;

    /*********以下为逻辑方法***********/
    TextWatcher clearWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Only security type 0 checks the input here, and only when authCodeMode is 1; other types
     * pass through and are checked by the server. A wrong code regenerates the captcha, so the
     * next try must match the new image.
     */
    private boolean isAuthCodeValid() {
        if (authType != 0) {
            return true;
        }

        String inputCode = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (inputCode.length() < 1) {
                showMessageDialog("请输入验证码!");
                return false;
            } else {
                if (!authCode.equals(inputCode)) {
                    showMessageDialog("验证码不正确!");
                    refreshAuthCode();
                    return false;
                } else {
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Generates a new 4-character code and sets its image as the icon background; in debug builds
     * with type 0 it fills the field with the code, and in other builds it clears the field.
     */
    private void refreshAuthCode() {
        authCode = captchaGenerator.generateCode(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createCaptchaImage(authCode));
        captchaGenerator.createCaptchaImage(authCode).getBitmap().recycle();

        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * A loginType of "1" in the reply requires a command-password change before leaving; the
     * change's success reply then saves state and finishes. Otherwise the login is marked done,
     * saved and timestamped, and the activity closes.
     */
    private void loginOrFinish() {
        if ("1".equals(app.qqAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            app.isTradeLogin = true;
            saveLoginState();
            recordLoginTime();
            getActivity().finish();
        }
    }

    /**
     * Parses the account-type and security-type strings: entries are split on '|' and fields on
     * ','. Splitting an empty string still yields one entry, so accountTypes always has index 0
     * for the fallback below. For example, "x|y" becomes two options keyed 0 and 1.
     */
    private void loadTradeConfig() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        String accountTypeStr = tradeConfig.getValue("login", "账号类型", "");
        String authCodeStr = tradeConfig.getValue("login", "安全方式", "");
        app.fileVersion = tradeConfig.getValue("base", "ver", "");

        DebugLog.logInfo(TAG, "账号类型:" + accountTypeStr);
        DebugLog.logInfo(TAG, "安全方式:" + authCodeStr);

        String[] accountTypeArray = accountTypeStr.split("\\|");
        accountTypes.clear();
        if (accountTypeArray.length > 0) {
            for (int i = 0; i < accountTypeArray.length; i++) {
                OptionItem mOptionItem = new OptionItem();
                mOptionItem.label = StringUtils.extractToken(accountTypeArray[i], 1, ',');
                mOptionItem.value = StringUtils.parseIntAtIndex(accountTypeArray[i], 2, ',');
                StringUtils.parseIntAtIndex(accountTypeArray[i], 3, ',');
                accountTypes.put(i, mOptionItem);
            }
        }
        // The last saved choice wins; -1 means none was saved, so the first configured type is
        // used.
        int accountTypeLast = app.spUtils.getIntWithDefault("account_type_qq",-1);
        if (accountTypeLast == -1) {
            accountTypeLast = accountTypes.get(0).value;
        }

        if (accountTypeLast == 7){
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }

        // Set last so that accountType matches the label chosen just above.
        accountType = accountTypeLast;

        String[] authCodeArray = authCodeStr.split("\\|");
        authTypes.clear();
        if (accountTypeArray.length > 0) {
            for (int i = 0; i < authCodeArray.length; i++) {
                OptionItem mOptionItem = new OptionItem();
                mOptionItem.label = StringUtils.extractToken(authCodeArray[i], 1, ',');
                mOptionItem.value = StringUtils.parseIntAtIndex(authCodeArray[i], 3, ',');
                StringUtils.parseIntAtIndex(authCodeArray[i], 2, ',');
                authTypes.put(i, mOptionItem);
            }
        }

        // Runs after authTypes is rebuilt so that the selection, the hint and the visible controls
        // match the new list.
        refreshAuthType();
    }

    /**
     * Scans slots 0..COUNTQQ and removes the first one whose name matches accountName, then
     * appends a fresh record and stores the new count. For example, with COUNTQQ 2 and a match in
     * slot 1, slot 1 is removed and the record is written to slot 3. Slot numbers keep growing,
     * and freed slots are not reused.
     */
    private void saveAccountInfo() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            Account accounts = AccountStore.loadAccount(gson, cacheManager, "QQ_Account" + i);
            if (accounts != null) {
                if (TextUtils.equals(accounts.accName, accountName)) {
                    AccountStore.removeAccount(cacheManager, "QQ_Account" + i);
                    break;
                }
            }
        }
        saveQqAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * With a single configured type, that type is forced and a type-0 captcha hides the chooser
     * button. With several types, the last saved value, or else the first entry's value, is
     * selected and its label is shown. authType is updated only when the list is non-empty.
     */
    private void refreshAuthType() {
        if (authTypes.size() > 0) {
            int authTypeLast = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (authTypeLast == -1) {
                authTypeLast = authTypes.get(0).value;
            }

            if (authTypes.size() == 1) {
                authTypeLast = authTypes.get(0).value;
                if (authTypes.get(0).value == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authTypes.get(0).label);
                }
            } else {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).value == authTypeLast) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (authTypeLast == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            authType = authTypeLast;
        }
    }
    /**
     * Saves the login moment as "yyyy-MM-dd HH:mm:ss", for example "2000-01-02 03:04:05",
     * encrypted under login_time_qq.
     */
    private void recordLoginTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        DebugLog.logError("当前时间：" + str);
        app.spUtils.putEncryptedString("login_time_qq", ""+str);
    }

    /**
     * Increments COUNTQQ first, so with a count of 0 the first record goes to slot 1. Each
     * shareholder account in the login reply is added as a Shares entry on the saved record.
     */
    private void saveQqAccount() {
        ++app.COUNTQQ;
        Account account = new Account();
        String account_ = accountName;
        String pwd_ = password;
        account.accName = account_;
        account.accPwd = pwd_;
        for (AccountInfo.StockHolderInfo item : app.qqAccountInfo.gdzhList) {
            String mGdzh = item.gdzh;
            Shares share = new Shares();
            share.shaName = mGdzh;
            account.lst.add(share);
        }
        AccountStore.saveAccount(account, gson, cacheManager, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * Lists the saved addresses by field 2 of each '|'-separated entry, marks the one equal to the
     * connected server and preselects it. Picking one logs in against only that address. Nothing
     * is shown when no addresses are saved.
     */
    private void showAddressDialog() {
        List<String> addrs = app.spUtils.getStringList("addr_trade_qq");

        String serverAddr = app.mConnectAddress.qqAddress;
        if (addrs == null || addrs.size() < 1){
            return;
        }
        List<String> nameAddr = new ArrayList<>();
        int currentSelected = 0;
        int numIndex = 0;
        for (String item : addrs){
            String name = StringUtils.extractToken(item,2,'|');
            if (TextUtils.equals(item,serverAddr)){
                name += " (当前连接服务器)";
                currentSelected = numIndex;
            }
            numIndex ++;
            nameAddr.add(name);
        }

        addressDialogShown = true; // 标记弹窗已显示
        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(context);
        singleChoiceDialog.setDialogTitle("选择交易服务器");
        singleChoiceDialog.setData(nameAddr, currentSelected, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String selected, int position) {
                List<String> list = new ArrayList<>();
                list.add(addrs.get(position));
                DebugLog.logInfo("address==选择==>"+list.get(0));
                QqTradeLoginFragment.this.loginTrade(list);
                addressDialogShown = false; // 清除标志
            }
        });
        // Clearing the flag on dismiss lets later connection errors show their dialog again.
        singleChoiceDialog.setOnDismissListener(d -> addressDialogShown = false);
        singleChoiceDialog.show();
    }


    /**
     * Confirming the dialog hands its inflated view to modfiyPwd, which reads the three password
     * fields from it.
     */
    private void showChangePwdDialog() {
        final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, (ViewGroup)null);

        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(context);
        multiFunctionDialog.setDialogTitle("修改口令");
        multiFunctionDialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String content, int index) {
                QqTradeLoginFragment.this.modfiyPwd(view);
            }
        });
        multiFunctionDialog.show();
    }

    /**
     * Saves the account first, then updates the saved-account slots, then posts a sticky
     * LoginEvent so that subscribers registering later still receive it. The heartbeat is started
     * on a new thread.
     */
    private void saveLoginState() {
        app.spUtils.putEncryptedString("account_qq", accountName);
        saveAccountInfo();
        EventBus.getDefault().postSticky(new LoginEvent(1, 3));
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
            }
        }).start();
    }

    /**
     * An empty RiskInfo goes straight to loginOrFinish. Otherwise the buttons are handled
     * according to ForceRiskBJ: for empty or "0", key "0" just closes and any other key logs in;
     * for "1" and "2", keys "1" and "2" log in, "3" and "4" open QQBIniURL, and key "0" does
     * nothing further.
     */
    private void showRiskInfo() {
        String bRiskInfo = app.qqAccountInfo.mBasicInfo.RiskInfo;
        // 风险提示内容为空，跳过
        if (!TextUtils.isEmpty(bRiskInfo)){
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", bRiskInfo);
            bundle.putString("dialog_button", app.qqAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            String riskBj = app.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    if (TextUtils.isEmpty(riskBj) || "0".equals(riskBj)) {
                        if ("0".equals(button.key)) {
                            return;
                        } else {
                            loginOrFinish();
                        }
                    }

                    if ("1".equals(riskBj)) {
                        if ("0".equals(button.key)) {
                            return;
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            // 登录交易
                            loginOrFinish();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            // 打开网址
                            String infoUrl = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(infoUrl)){
                                // The "http" prefix also covers "https" addresses, which are
                                // opened in a VIEW intent.
                                if (infoUrl.toLowerCase().startsWith("http")
                                        || infoUrl.toLowerCase().startsWith("https")){
                                    Intent action = new Intent();
                                    action.setAction("android.intent.action.VIEW");
                                    action.setData(Uri.parse(infoUrl));
                                    startActivity(action);
                                } else {
                                    // 取第二段的首字符作为协议序号
                                    protocolIndex = infoUrl.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolInfo(protocolIndex);
                                }
                            }
                            return;
                        }
                    }

                    String mutualBJ = app.qqAccountInfo.mBasicInfo.MutualBJ;
                    // When ForceRiskBJ is "2" and MutualBJ is "1", the pressed key is sent as
                    // mutual info; keys "1" and "2" also log in.
                    if ("2".equals(riskBj)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(mutualBJ)){
                                sendMutualInfo(button.key);
                            }
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            // 发送互动信息并登录
                            if ("1".equals(mutualBJ)){
                                sendMutualInfo(button.key);
                                loginOrFinish();
                            } else {
                                loginOrFinish();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            // 打开网址
                            String infoUrl = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(infoUrl)){
                                if (infoUrl.toLowerCase().startsWith("http")
                                        || infoUrl.toLowerCase().startsWith("https")){
                                    Intent action = new Intent();
                                    action.setAction("android.intent.action.VIEW");
                                    action.setData(Uri.parse(infoUrl));
                                    startActivity(action);
                                } else {
                                    // 取第二段的首字符作为协议序号
                                    protocolIndex = infoUrl.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolInfo(protocolIndex);
                                }
                            }
                            return;
                        }

                    }
                }
            });
            dialog.show(getFragmentManager(),"riskInfo");
        } else {
            loginOrFinish();
        }
    }

    /**
     * Checks in order that the old password, the new password and the confirmation are non-empty
     * and that the new password equals its confirmation; the first failure shows a toast and
     * stops. The new value is kept in commandPwd so that reply 100/25 can store it.
     */
    public void modfiyPwd(View dialog) {
        EditText et_pwd = dialog.findViewById(R.id.et_pwd);
        EditText et_newPwd = dialog.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = dialog.findViewById(R.id.et_confirmPwd);
        String oldPwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = et_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwd;
        sendModifyPwd(oldPwd, newPwd, 4);
    }

    /**
     * A cancelled result from either launched activity finishes the host activity. Result 577
     * brings back a chosen account, which is shown masked while zjzhAccount keeps the real value.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Activity activity = getActivity();
        if (resultCode == Activity.RESULT_CANCELED) {
            activity.finish();
        } else if (resultCode == 577) {
            zjzhAccount = data.getStringExtra("account_qq_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    /**
     * Opens the broker picker; the pick comes back through onEvent.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.rl_account:
                    startActivity(new Intent(context, QLSelectBrokersActivity.class));
                    break;
            }
        }
    };

    /**
     * Runs on the main thread because it updates views. A null broker is ignored, and the code and
     * name are saved so that initBrokers can restore them next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) {
            return;
        }
        updateBrokerInfo(brokersInfo);

        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }

    /************************网络处理***********************/
    private void loginTrade(List<String> addrs){
        // Clears the address-dialog flag, builds the connection for the given addresses, and
        // either connects or, when already connected, sends the handshake. Replies reach
        // handleResultMessage through the handler set here.
        addressDialogShown = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addrs);
        // With no usable address initQqTradeNet leaves no connection, so the spinner is closed and
        // the login stops.
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        // The handler must be set before connecting so that the replies reach this fragment rather
        // than an earlier screen.
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG,"是否断开连接："+app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.sendHandshake("20090514.01");
        }
    }

    /**
     * Sends the pressed button key with the fund account and trade password from the login reply.
     */
    private void sendMutualInfo(String value) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = value;
        app.mTradeqqNet.sendMutualInfo(sdxInfo);
    }

    /**
     * First step of the risk-paper chain: the handler's arg1 36 branch stores the question rows
     * and calls requestRiskQuestions.
     */
    private void sendProtocolInfo(String index) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        app.mTradeqqNet.queryRiskQuestions(sdxInfo);
    }

    /**
     * Second step: the arg1 37 branch attaches the answer rows to their questions and calls
     * submitRiskAnswers.
     */
    private void requestRiskQuestions(String index) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        app.mTradeqqNet.queryRiskAnswers(sdxInfo);
    }

    /**
     * Third step: the arg1 39 branch takes the paper title and opens RiskCheckActivity with the
     * collected questions.
     */
    private void submitRiskAnswers(String index) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        app.mTradeqqNet.queryRiskPaper(sdxInfo);
    }

    // 显示错误信息弹窗
    private void showErrorDialog(String msg) {
        // While the address chooser is open, new connection errors are dropped so that they do not
        // stack on top of it.
        if (addressDialogShown) {
            return; // 如果弹窗已显示，不再显示
        }
        try {
            // Any dialog still showing is closed before the new one is built, so at most one error
            // dialog is open at a time.
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(context, "提示", msg, null, true);
            dialogUtils.setonClick(new IClickCallBack() {

                @Override
                public void onClickOk() {
                    // OK opens the server chooser so the user can retry against a single address.
                    QqTradeLoginFragment.this.showAddressDialog();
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
     * Sends the old and new passwords, plus the fund account and trade password from the login
     * reply; modfiyPwd passes 4 as the password type.
     */
    private void sendModifyPwd(String pwd, String newPwd, int pwdType) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = pwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = pwdType;
        app.mTradeqqNet.modifyPassword(modfiyPwdBean);
    }

    /*******************消息处理********************/
    @Override
    public void handleResultMessage(Message message) {
        // Every branch reacts to a reply from app.mTradeqqNet; branches that end the attempt close
        // the spinner and, for 204, 106 and 102, generate a new captcha.
        switch (message.what) {
            // With a network present, the failure dialog is shown, leading to the server chooser;
            // without one, a toast is shown instead.
            case 204:
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            // arg1 1 shows the connection-failure dialog; otherwise a String payload is shown as a
            // toast.
            case 106:
                dismissLoading();
                if (message.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (message.obj instanceof String) {
                    showToast((String) message.obj);
                }
                refreshAuthCode();
                break;
            case 102:
                if (message.obj instanceof String) {
                    String str = (String) message.obj;
                    // When the login section's qsdm is 34 and the message reports a machine
                    // binding, the login is resent once with authType 1 and the spinner stays up.
                    // The authType != 1 check stops this from repeating.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && str.contains("您的账户已做过机器绑定") && authType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        authType = 1;
                        requestLogin(accountName, password, accountType);
                        return;
                    } else {
                        dismissLoading();
                        if (str.contains("连接交易服务器失败")){
                            showErrorDialog("连接交易服务器失败!");
                            return;
                        }
                        // A server message is shown only when no error dialog is already open.
                        if (dialogUtils == null || !dialogUtils.isShowing()) {
                            showMessageDialog((String) message.obj);
                        }
                    }
                }
                refreshAuthCode();
                break;

            case 100:
                // arg1 0 re-reads the password and the command code from the fields and sends the
                // login packet.
                if(message.arg1 == 0){
                    password = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    requestLogin(accountName, password, accountType);
                    return;
                }else if(message.arg1 == 1){
                    dismissLoading();
                    // Stores the chosen types and both passwords in the account info; later
                    // requests such as sendMutualInfo and sendModifyPwd read the password back
                    // from it.
                    app.qqAccountInfo.mBasicInfo.safeType = authType;
                    app.qqAccountInfo.mBasicInfo.accountType = accountType;
                    app.qqAccountInfo.mBasicInfo.PassWord = password;
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    // 期权是否开启风险提示
                    if (app.qqSdxEnable) {
                        String accountHint = app.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)){
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    dialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            dialog.show(getFragmentManager(),"accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        loginOrFinish();
                    }

                }else if(message.arg1 == 25){
                    // arg1 25 follows a successful command-password change: the new value is
                    // stored and the same finishing steps as loginOrFinish run.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isTradeLogin = true;
                    saveLoginState();
                    recordLoginTime();
                    getActivity().finish();
                } else if (message.arg1 == 36) {
                    DebugLog.logError(TAG,"handlerRecvMsg: 取试题信息成功");
                    RecordSet recordSet = (RecordSet) message.obj;
                    // Question rows replace any earlier list, and each title is numbered from 1;
                    // for example, the third row becomes "3、" followed by its title.
                    riskQuestions.clear();
                    int count = recordSet.getCount();
                    for (int i = 0; i < count; i++) {
                        recordSet.getNumber(i);
                        int questNo = recordSet.getLength(682);
                        String title = recordSet.getText(685);
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questNo;
                        data.orderNum = i + 1;
                        data.title = data.orderNum + "、" + title;
                        riskQuestions.add(data);
                    }
                    requestRiskQuestions(protocolIndex);
                } else if (message.arg1 == 37) {
                    DebugLog.logError(TAG,"handlerRecvMsg: 取取答案信息成功");
                    RecordSet recordSet = (RecordSet) message.obj;
                    int count = recordSet.getCount();
                    for (int i = 0; i < count; i++) {
                        recordSet.getNumber(i);
                        String answerContent = recordSet.getText(687);
                        int questNo = recordSet.getLength(682);
                        // Each answer is attached to the question with the same questNo; answers
                        // with no matching question are dropped.
                        RiskCheckData data = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                        if (data != null) {
                            data.chooseItem.add(answerContent);
                        }
                    }
                    submitRiskAnswers(protocolIndex);
                } else if(message.arg1 == 39) {
                    DebugLog.logError(TAG,"handlerRecvMsg: 取试卷信息成功");
                    RecordSet recordSet = (RecordSet) message.obj;
                    String paper_title = recordSet.getText(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paper_title);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        // riskQuestions is an ArrayList, which is Serializable, so the cast to put
                        // it in the bundle succeeds.
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /*****************************动态登录界面****************/
    private void showAuthTypeDialog(final SparseArray<OptionItem> options) {
        // Preselects the option whose value equals authType, defaulting to index 0. A pick is
        // saved under auth_code_qq and switches the field between captcha and command-password
        // entry.
        int item = 0;
        final String[] items = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).value == authType) {
                item = i;
            }
            items[i] = options.get(i).label;
        }
        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(getActivity());
        multiFunctionDialog.showListWithSelection(items, item, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String str1, int index) {
                app.spUtils.putInt("auth_code_qq", options.get(index).value);
                authType = options.get(index).value;
                if (options.get(index).value == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(str1);
            }
        });
        multiFunctionDialog.show();
    }

    private void showAccountTypeDialog(final SparseArray<OptionItem> options) {
        // Preselects the option whose value equals accountType, defaulting to index 0. A pick is
        // saved under account_type_qq and changes the label: 7 shows the customer-number wording,
        // and any other value shows the fund-account wording.
        int item = 0;
        final String[] items = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).value == accountType) {
                item = i;
            }
            items[i] = options.get(i).label;
        }
        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(getActivity());
        multiFunctionDialog.showListWithSelection(items, item, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String str1, int index) {
                app.spUtils.putInt("account_type_qq", options.get(index).value);
                accountType = options.get(index).value;
                if (options.get(index).value == 7){
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        multiFunctionDialog.show();
    }

    /*********请求网络*******/
    public void requestLogin(final String account, final String tradePwd, final int accountType){
        // The IP lookup and the packet send both run inside the CallbackUtil.execute callback
        // rather than directly in the caller.
        CallbackUtil.execute(new CallbackUtil.Callback(){
            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                sendTradeLogin(account, tradePwd, accountType, ip);
            }
        });
    }
    /*************发送登录协议包************/
    private void sendTradeLogin(String accountStr, String pwd, int accountType, String ip) {
        //发送登录消息
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        // Packs the account, the password, the stored device identifiers and the build model and
        // release into a TradeLoginBean. The packet is also cached as JSON, encrypted under
        // qqlogin_info.
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = accountType;//账号类型
        tradeLoginBean.att = 6;
        tradeLoginBean.market = 0;
        tradeLoginBean.account = accountStr;//account
        tradeLoginBean.tradePwd = pwd;//pwd
        tradeLoginBean.phone = app.spUtils.getString2("phone");//phone
        tradeLoginBean.ip = ip;
        tradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(context);
        tradeLoginBean.imei = app.IMEI;
        tradeLoginBean.imsi = app.IMSI;
        tradeLoginBean.iccid = app.ICCID;
        tradeLoginBean.lineNumber = app.LINENUMBER;
        tradeLoginBean.version = "V5.4.0.63(20210309)";
        tradeLoginBean.code_yyb = app.yybCode;

        tradeLoginBean.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;

        // Only security type 4 sends the authCodeEdit text as safePwd; every other type sends an
        // empty one.
        if (authType == 4) {
            tradeLoginBean.safeType = authType;
            tradeLoginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            tradeLoginBean.safeType = authType;
            tradeLoginBean.safePwd = "";
        }
        tradeLoginBean.fileVersion = app.fileVersion;

        app.mTradeqqNet.login(tradeLoginBean);

        //缓存数据
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(tradeLoginBean));
    }
    /**
     * Shows the broker name and an icon named "appicon_" plus the broker code, falling back to
     * login_icon when no such resource exists. It then merges the saved and bundled addresses for
     * this broker, saves them and reloads the trade config.
     */
    private void updateBrokerInfo(BrokersInfo brokersInfo) {
        brokerNameView.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;

        String imgName = "appicon_" + brokersInfo.qsdm;

        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG,"imgId:" + imgId);
        if (imgId == 0){
            imgId = R.mipmap.login_icon;
        }
        brokerIconView.setImageResource(imgId);

        HashSet<String> addrSetList = new HashSet<String>();
        List<String> addrList = new ArrayList<String>();

        String serverAddrs = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrs)) {
            DebugLog.logInfo(TAG,"serverAddrList=" + serverAddrs);
            // The number of '|' characters bounds the entries tried; for example, three bars mean
            // addr1, addr2 and addr3. The loop stops at the first missing entry, keeps entries
            // containing the broker name and skips those marked for stocks.
            int nAddrCount = countOccurrences(serverAddrs, "|");
            for (int i = 1; i <= nAddrCount; i++) {
                String addrOne = StringUtils.extractField(serverAddrs, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addrOne)) {
                    break;
                }
                if (addrOne.contains(brokersInfo.qsName)){
                    if (addrOne.contains("股票")){
                        continue;
                    }
                    DebugLog.logInfo(TAG,"serveraddr:" + addrOne);
                    addrSetList.add(addrOne);
                }
            }
        }
        // Adds the addresses from the bundled brokers.cfg using the same rules; the set removes
        // duplicates of saved entries.
        IniFile iniConfig = new IniFile();
        iniConfig.parse(iniConfig.readAsset(context, "brokers.cfg"));
        String addr = iniConfig.getValue("addr_list", "add","");
        DebugLog.logInfo(TAG,"addrList=" +addr);
        int nAddrCount = countOccurrences(addr, "|");
        for (int i = 1; i <= nAddrCount; i++) {
            String addrOne = StringUtils.extractField(addr, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addrOne)) {
                break;
            }
            if (addrOne.contains(brokersInfo.qsName)){
                if (addrOne.contains("股票")){
                    continue;
                }
                DebugLog.logInfo(TAG,"localaddr:" + addrOne);
                addrSetList.add(addrOne);
            }
        }
        // The list takes the HashSet's iteration order, so the saved order does not follow the
        // config order.
        addrList.addAll(addrSetList);
        for (String add:addrList){
            DebugLog.logInfo(TAG,"Final addr--->" + add);
        }
        app.spUtils.putStringList(addrList, "addr_trade_qq");
        addressList = filterAddresses(addrList, app.spUtils.getString2("select_addr_trade_qq"));
        // The configuration is reset before it is re-read, so the account and security types
        // follow the new broker.
        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * A label and integer value pair shown in the account-type and security-type choosers.
     */
    private class OptionItem {

        public String label = "";
        public int value;
    }
}
