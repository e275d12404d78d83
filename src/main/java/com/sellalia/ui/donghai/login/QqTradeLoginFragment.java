/*
 * Drives a trading login screen: it reads account types and security methods from the trade
 * config, gathers server addresses for the chosen broker, and checks the account, password and
 * optional local captcha before logging in. The login button checks the phone-state permission
 * first, and both the granted and denied paths call doTradeLogin, which connects app.mTradeqqNet
 * with this fragment's handler. Network replies come back through handleResultMessage, keyed on
 * msg.what and msg.arg1. A connect reply sends the login bean. A success reply may run hint, risk,
 * questionnaire or password-change steps before startTradeSession saves the account and finishes
 * the activity. State is shared through fields on app and app.spUtils keys, so initAccountConfig
 * must set accountType and safeType before a login is sent.
 */
package com.sellalia.ui.donghai.login;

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

import trade.protocol.RecordSet;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.IClickCallBack;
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
import com.sellalia.utils.StringUtils;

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

/**
 * @类描述：交易登录
 */
public class QqTradeLoginFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = QqTradeLoginFragment.class.getSimpleName();
    /**
     * Shared serializer that AccountStore uses to read and write the saved account slots.
     */
    public Gson gson = new Gson();
    /**
     * Assigned in findViews and used only as the backing store for the saved account slots.
     */
    public PreferenceHelper accountStore;
    /**
     * Trade config loaded lazily by initAccountConfig; showBroker reloads it after
     * app.resetConfigurationFile so the broker's own options apply.
     */
    private IniFile tradeCfg = null;
    private LoginProgressPopup popupWindow;
    private ImageView userIcon;
    /**
     * Stays -1 until findViews reads it from config; only the value 1 shows the captcha row and
     * makes checkAuthCode compare the input.
     */
    private int authCodeMode = -1;
    private EditText authCodeEdit;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    /**
     * Last code drawn by refreshAuthCode; checkAuthCode compares it exactly, so case and length
     * must match the trimmed input.
     */
    private String authCode;
    private CaptchaGenerator captchaUtils = new CaptchaGenerator();
    private Button checkButton;
    /**
     * Keyed 0..n-1 in the order the entries appear in the config; index 0 supplies the default
     * code when nothing is stored.
     */
    private SparseArray<AccountOption> accountTypes = new SparseArray<>();
    /**
     * Filled the same way as accountTypes, but from the config's security-method entries.
     */
    private SparseArray<AccountOption> authTypes = new SparseArray<>();
    /**
     * Code sent as the login bean's type and stored under account_type_qq; the value 7 switches
     * the label to the customer-number wording.
     */
    private int accountType;
    /**
     * The value 0 selects the local captcha check; the value 4 sends the authCodeEdit text as
     * safePwd; any other value sends an empty safePwd.
     */
    private int safeType; // 验证方式
    /**
     * Captured from authCodeEdit when the connection reply arrives, or set to the new value in
     * modfiyPwd, then copied into the account info.
     */
    private String commandPassword; // 认证口令;
    private TextView clearView;
    /**
     * Passed to app.initQqTradeNet; it is either the single stored entry that matches the saved
     * selection or the whole address list.
     */
    private List<String> serverAddrs;
    private DialogUtils dialog;
    /**
     * While the server chooser is open, showErrorDialog does nothing, so a later connection
     * failure does not stack a second dialog on top of it.
     */
    private boolean addressDialogShowing;
    /**
     * One character taken from QQBIniURL; the questionnaire requests reuse it, and it is passed on
     * to RiskCheckActivity.
     */
    private String protocolIndex;

    private Button loginButton;
    private LinearLayout loginQqLayout;
    private TextView minuteView;
    private TextView brokerNameView;
    private EditText accountEdit;
    private EditText pwdEdit;
    private TextView accTypeView;
    private ImageView brokerIcon;
    /**
     * Unmasked account number kept behind the masked text shown in accountEdit; onClick resolves
     * the real account from it.
     */
    private String zjAccount;
    private String accountName; // 资金账号
    private String tradePwd; // 交易密码;
    /**
     * Built by the question reply, filled with options by the answer reply, then handed to
     * RiskCheckActivity as a Serializable.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    /**
     * One selectable option parsed from a config entry: the label shown in the pickers and the
     * integer code sent to the server.
     */
    private class AccountOption {
        public String label = "";
        public int code;
    }

    /**
     * Shows the clear button only while the account field holds at least one character.
     */
    TextWatcher clearWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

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
     * Before returning the layout, it opens AuthCodeActivity with request code 1 when the
     * SmsSwitch config is 1 and no phone number is stored; onActivityResult finishes the host
     * activity if that screen is cancelled.
     */
    @Override
    public int getLayoutId() {
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1)
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        return R.layout.ql_activity_login_qq;
    }

    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);

        // Must be read here, before initAdapter uses it to decide whether to show and generate the
        // captcha.
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0); // 0 关闭 1-登录时开启
        brokerNameView = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountEdit = rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        accTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginQqLayout = rootView.findViewById(R.id.layout_loginqq_on);
        minuteView = rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearView = rootView.findViewById(R.id.tv_clear);
        accountStore = PreferenceHelper.getInstance(context);
        // Count of saved account slots; saveQqAccount scans slots 0..COUNTQQ and writes the next
        // one.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = rootView.findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(clearWatcher);
        bindClickListeners();
    }

    /**
     * Routes every control on the screen to onClick, which dispatches on the view id.
     */
    protected void bindClickListeners() {
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * Attached in initBrokers only when no broker is known or app.isGpLogin is false, so the
     * broker row is otherwise not clickable; onEvent handles the BrokersEvent that carries a
     * chosen broker.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {

                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }

        }
    };

    /**
     * initBrokers may already call showBroker, which reloads tradeCfg and runs initAccountConfig;
     * the second call here makes sure the pickers are filled even when no broker is restored.
     */
    @Override
    public void initAdapter() {
        initBrokers();
        initAccountConfig();

        // Prefills the field with the masked stored account and keeps the real value in zjAccount;
        // the cursor goes to the end of the masked text.
        if (!TextUtils.isEmpty(app.spUtils.getString2("account_qq"))) {
            zjAccount = app.spUtils.getString2("account_qq");
            accountEdit.setText(StringUtils.maskMiddle(app.spUtils.getString2("account_qq")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        // A stored minute value overrides app.ProgressTimeQQ; without one, the app's current value
        // is shown unchanged.
        if (!TextUtils.isEmpty(app.spUtils.getString2("ProgressTimeQQ_progress"))) {
            minuteView.setText(app.spUtils.getString2("ProgressTimeQQ_progress") + "分钟");
            app.ProgressTimeQQ = app.spUtils.getString2("ProgressTimeQQ_progress");
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }

        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // Narrows the stored broker addresses to the one the user last chose, if it is still in
        // the list.
        serverAddrs = filterAddresses(app.spUtils.getStringList("addr_trade_qq"),
                app.spUtils.getString2("select_addr_trade_qq"));
    }

    /**
     * Returns a new list holding only the first address that contains selectedAddr. For example,
     * with ["a|s1", "b|s2"] and "s2" it returns ["b|s2"]. An empty selection or no match returns
     * the input list object itself.
     */
    private List<String> filterAddresses(List<String> serverAddrList, String selectedAddr) {
        List<String> tempList = new ArrayList<>();

        if (!TextUtils.isEmpty(selectedAddr)) {
            for (String addr : serverAddrList) {
                if (addr.contains(selectedAddr)) {
                    tempList.add(addr);
                    break;
                }
            }
        }

        if (tempList.size() == 0)
            return serverAddrList;
        else
            return tempList;
    }

    /**
     * Runs on the main thread for broker choices. A null broker is ignored; otherwise it shows the
     * broker and persists its code and name so initBrokers can restore them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokers = event.getBrokers();
        if (brokers == null)
            return;
        showBroker(brokers);
        app.spUtils.putInt("brokers_code", brokers.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokers.qsName);
    }

    /**
     * Looks up the icon resource "appicon_" plus qsdm in mipmap; getIdentifier returns 0 when it
     * is missing, and login_icon is used instead.
     */
    private void showBroker(BrokersInfo mBrokersInfo) {
        brokerNameView.setText(mBrokersInfo.qsName);
        app.mBrokersInfo = mBrokersInfo;
        String localImgId = "appicon_" + mBrokersInfo.qsdm;
        int resIcon = getResources().getIdentifier(localImgId, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + resIcon);
        if (resIcon == 0)
            resIcon = R.mipmap.login_icon;
        brokerIcon.setImageResource(resIcon);

        // A HashSet merges addresses found in both sources, so duplicates collapse but the order
        // of the final list is not fixed.
        Set<String> addresses = new HashSet<>();
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The number of '|' characters serves as the upper bound for the keys addr1..addrN;
            // the loop stops at the first key that yields nothing.
            int serverAddrCnt = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= serverAddrCnt; i++) {
                String key = "addr" + i;
                String serverAddr = StringUtils.extractField(serverAddrList, key, '=', ',');
                if (!TextUtils.isEmpty(serverAddr)) {
                    if (serverAddr.contains(mBrokersInfo.qsName)) {
                        // Entries for the broker that contain "股票" (stock) are skipped, so only
                        // the other trading addresses are kept.
                        if (serverAddr.contains("股票"))
                            continue;
                        DebugLog.logInfo(TAG, "serveraddr:" + serverAddr);
                        addresses.add(serverAddr);
                    }
                } else {
                    break;
                }
            }
        }

        // Repeats the same scan over the bundled brokers.cfg asset and adds its matches to the
        // same set.
        IniFile iniConfig = new IniFile();
        iniConfig.parse(iniConfig.readAsset(context, "brokers.cfg"));
        String addrList = iniConfig.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int addrCnt = countOccurrences(addrList, "|");
        for (int i = 1; i <= addrCnt; i++) {
            String key = "addr" + i;
            String addr = StringUtils.extractField(addrList, key, '=', ',');
            if (!TextUtils.isEmpty(addr)) {
                if (addr.contains(mBrokersInfo.qsName)) {
                    if (addr.contains("股票"))
                        continue;
                    DebugLog.logInfo(TAG, "localaddr:" + addr);
                    addresses.add(addr);
                }
            } else {
                break;
            }
        }

        List<String> addressList = new ArrayList<>();
        addressList.addAll(addresses);
        for (String addr : addressList)
            DebugLog.logInfo(TAG, "Final addr--->" + addr);

        // Persists the merged list, then recomputes serverAddrs, resets and reloads the trade
        // config, and rebuilds the pickers for this broker.
        app.spUtils.putStringList(addressList, "addr_trade_qq");
        serverAddrs = filterAddresses(addressList, app.spUtils.getString2("select_addr_trade_qq"));
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        initAccountConfig();
    }

    // 统计 target 在 source 中出现的次数
    private int countOccurrences(String source, String target) {
        int index = -2;
        int count = 0;
        while (index != -1) {
            if (index == -2)
                index = -1;
            index++;
            index = source.indexOf(target, index);
            if (index != -1)
                count++;
        }
        return count;
    }

    /**
     * Parses the '|'-separated account-type entries. Each entry gives a label in field 1 and a
     * code in field 2, read through the StringUtils helpers with ','.
     */
    private void initAccountConfig() {
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();

        String type = tradeCfg.getValue("login", "账号类型", "");
        String safe = tradeCfg.getValue("login", "安全方式", "");
        String fileVersion = tradeCfg.getValue("base", "ver", "");
        // The config's base/ver value is kept on app and later sent as the login bean's
        // fileVersion.
        app.fileVersion = fileVersion;
        String[] accList = type.split("\\|");

        DebugLog.logInfo(TAG, "账号类型:" + type);
        DebugLog.logInfo(TAG, "安全方式:" + safe);

        accountTypes.clear();
        if (accList.length > 0) {
            for (int i = 0; i < accList.length; i++) {
                AccountOption item = new AccountOption();
                item.label = StringUtils.extractToken(accList[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(accList[i], 2, ',');
                StringUtils.parseIntAtIndex(accList[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // The stored choice wins; if none is stored (-1), the first config entry's code is used,
        // which requires at least one entry.
        int spAccountType = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (spAccountType == -1)
            spAccountType = accountTypes.get(0).code;
        if (spAccountType == 7) {
            accTypeView.setText("账户类型(客户号)");
        } else {
            accTypeView.setText("账户类型(资金账号)");
        }
        accountType = spAccountType;

        // Security entries keep the label in field 1 but the code in field 3, the reverse of the
        // account-type layout.
        String[] safes = safe.split("\\|");
        authTypes.clear();
        if (accList.length > 0) {
            for (int i = 0; i < safes.length; i++) {
                AccountOption item = new AccountOption();
                item.label = StringUtils.extractToken(safes[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(safes[i], 3, ',');
                StringUtils.parseIntAtIndex(safes[i], 2, ',');
                authTypes.put(i, item);
            }
        }
        refreshAuthType();
    }

    /**
     * With exactly one security method, its code is forced whatever is stored. Code 0 shows the
     * captcha image and hides the picker button; any other code hides the image, shows the button
     * with that label and masks numeric input. With several methods, the stored code picks the
     * button label.
     */
    private void refreshAuthType() {
        int spSafeType = 0;
        if (authTypes.size() > 0) {
            spSafeType = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (spSafeType == -1)
                spSafeType = authTypes.get(0).code;
            if (authTypes.size() == 1) {
                spSafeType = authTypes.get(0).code;
                AccountOption type = authTypes.get(0);
                if (type.code == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authTypes.get(0).label);
                }
            } else {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == spSafeType) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (spSafeType == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            // safeType changes only when at least one method is configured; otherwise it keeps its
            // previous value.
            safeType = spSafeType;
        }
    }

    /**
     * The login branch checks in order: network, non-empty account, non-empty password, then
     * captcha. Any failure returns before a connection is attempted.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.btn_login_trade) {  //交易登录
            String account = accountEdit.getText().toString().trim();

            tradePwd = pwdEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            }
            // The account actually sent is resolved from the typed text and zjAccount through
            // StringUtils.fallbackIfMasked.
            accountName = StringUtils.fallbackIfMasked(account, zjAccount);
            if (TextUtils.isEmpty(tradePwd)) {
                showToast("输入密码不能为空！");
                return;
            }
            if (!checkAuthCode())
                return;

            // Request code 122 resumes in onRequestPermissionsResult; when the permission is
            // already granted, the device identifiers are read here and the login starts at once.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(getActivity());
                app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                doTradeLogin(serverAddrs);
            }
        } else if (id == R.id.layout_loginqq_on) {
            // A fresh popup is built on every tap; its listener shows the picked minutes and
            // stores them in both preferences and app.ProgressTimeQQ.
            popupWindow = new LoginProgressPopup(getActivity(), 0);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(loginQqLayout,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String str) {
                        minuteView.setText(str + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", str + "");
                        app.ProgressTimeQQ = str;
                    }
                });
            }
        } else if (id == R.id.iv_user) {// 选择 账号
            // Request code 0; onActivityResult handles the result code 577 this screen returns
            // with the chosen account.
            Intent i = new Intent(getActivity(), AccountManageActivity.class);
            i.putExtra("from_which_page_account", 13);
            startActivityForResult(i, 0);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypes.size());
            // With one option or none there is nothing to choose, so no picker is shown.
            if (accountTypes.size() <= 1)
                return;
            showAccountTypePicker(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authTypes.size() <= 1)
                return;
            showAuthTypePicker(authTypes);
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    /**
     * A denied permission still logs in, using fixed placeholder identifiers and empty SIM fields,
     * so the permission is never required.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(context);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(context);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(context);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(context);
                    doTradeLogin(serverAddrs);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    doTradeLogin(serverAddrs);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any cancelled result, from either the SMS screen or the account screen, posts LoginEvent(0)
     * and closes the host activity. Result 577 replaces the account with the returned one, shown
     * masked.
     */
    @Override
    public void onActivityResult(int i, int j, Intent intent) {
        super.onActivityResult(i, j, intent);
        Activity activity = getActivity();
        if (j == Activity.RESULT_CANCELED) {
            EventBus.getDefault().post(new LoginEvent(0));
            getActivity().finish();
        } else if (577 == j) {//账户管理选择客户号
            zjAccount = intent.getStringExtra("account_qq_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(intent.getStringExtra("account_qq_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    /**
     * Acts only when the config's login/qsdm equals 0; a missing key reads as -1 and returns. A
     * broker code stored earlier restores the broker; without one the prompt text asks the user to
     * pick a broker.
     */
    public void initBrokers() {
        int qsdm = app.getMIniFile().getInt("login", "qsdm", -1);
        if (qsdm != 0)
            return;
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            showBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * Runs sendTradeLogin through CallbackUtil.execute with the device IP address, so the request
     * is built off the caller's code path.
     */
    public void startLogin(final String account, final String tradePwd, final int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendTradeLogin(account, tradePwd, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Clears addressDialogShowing so error dialogs can show again, then shows the loading view and
     * builds the network object from the given addresses. A disconnected link calls connect; a
     * live one calls startOptionConnect. Either way the outcome arrives through
     * handleResultMessage.
     */
    private void doTradeLogin(List<String> serverAddrList) {
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(serverAddrList);

        // Without a network object the loading view is closed and a toast reports that no
        // option-trading address exists.
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.startOptionConnect("20090514.01");
        }
    }

    /**
     * Fills the login bean from the fields and the device identifiers set before the login.
     * safeType must already hold the chosen method, since only the value 4 carries the typed code.
     */
    private void sendTradeLogin(String account, String pwd, int accountType, String ip) {
        String imei = app.IMEI;
        DebugLog.logInfo(TAG, "IMEI:" + imei);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean loginBean = new TradeLoginBean();
        loginBean.type = accountType;
        loginBean.att = 6;
        loginBean.market = 0;
        loginBean.account = account;
        loginBean.tradePwd = pwd;
        loginBean.phone = app.spUtils.getString2("phone");
        loginBean.ip = ip;
        loginBean.mac = DeviceInfoUtil.getMacAddress2(context);
        loginBean.imei = app.IMEI;
        loginBean.imsi = app.IMSI;
        loginBean.iccid = app.ICCID;
        loginBean.lineNumber = app.LINENUMBER;
        loginBean.version = "V5.4.0.63(20210309)";
        loginBean.code_yyb = app.yybCode;
        loginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (safeType == 4) {
            loginBean.safeType = safeType;
            loginBean.safePwd = authCodeEdit.getText().toString().trim(); // 验证码/认证口令
        } else {
            loginBean.safeType = safeType;
            loginBean.safePwd = "";
        }
        loginBean.fileVersion = app.fileVersion;
        app.mTradeqqNet.requestLogin(loginBean);
        // Stores the JSON of the full bean in encrypted preferences under qqlogin_info after the
        // request is sent.
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(loginBean));// 保存账户信息
    }

    // 显示地址选择框
    private void showAddressChooser() {
        final List<String> addressList = app.spUtils.getStringList("addr_trade_qq");

        String connectAddr = app.mConnectAddress.qqAddress;
        if (addressList != null && addressList.size() >= 1) {
            final List<String> labels = new ArrayList<>();
            int selected = 0;
            int i = 0;
            for (String address : addressList) {
                String addr = StringUtils.extractToken(address, 2, '|');
                if (TextUtils.equals(address, connectAddr)) {
                    addr += " (当前连接服务器)";
                    selected = i;
                }
                labels.add(addr);
                ++i;
            }
            addressDialogShowing = true;
            SingleChoiceDialog choiceDialog = new SingleChoiceDialog(context);
            choiceDialog.setDialogTitle("选择交易服务器");
            choiceDialog.setData(labels, selected, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String choice, int position) {
                    List<String> serverAddrList = new ArrayList<>();
                    serverAddrList.add(addressList.get(position));
                    DebugLog.logInfo("address==选择==>" + serverAddrList.get(0));
                    doTradeLogin(serverAddrList);
                    addressDialogShowing = false;
                }
            });
            // Dismissing the chooser by any means clears the flag, so later errors can show a
            // dialog again.
            choiceDialog.setOnDismissListener(d -> addressDialogShowing = false);
            choiceDialog.show();
        }
    }

    /**
     * The dialog's confirm callback reads the three fields from the inflated view through
     * modfiyPwd.
     */
    private void showChangePwdDialog() {
        View contentView = LayoutInflater.from(context).inflate(
                R.layout.ql_dialog_command_pwd, null);

        MultiFunctionDialog pwdDialog = new MultiFunctionDialog(context);
        pwdDialog.setDialogTitle("修改口令");
        pwdDialog.showCustomView(contentView, new MultiFunctionDialog.ItemSelectListener() {

            @Override
            public void onItemSelected(String item, int position) {
                modfiyPwd(contentView);
            }
        });
        pwdDialog.show();
    }

    /**
     * Requires old, new and confirm values that are non-empty after trimming, with the new value
     * equal to the confirmation. commandPassword is set before sending so the reply with arg1 25
     * can store it.
     */
    public void modfiyPwd(View contentView) {
        EditText et_pwd = contentView.findViewById(R.id.et_pwd);
        EditText et_newPwd = contentView.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = contentView.findViewById(R.id.et_confirmPwd);
        String pwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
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
        commandPassword = newPwd;
        sendModifyPwd(pwd, newPwd, 4);
    }

    /**
     * Reads the account and trading password from app.qqAccountInfo, so it needs a prior login
     * reply with arg1 1 that filled them in.
     */
    private void sendModifyPwd(String pwd, String newPwd, int pwdType) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = pwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = pwdType;
        app.mTradeqqNet.sendModifyPwd(modfiyPwdBean);
    }

    /**
     * Replaces any showing dialog with a new prompt whose OK button opens the server chooser;
     * failures while showing are only logged.
     */
    private void showErrorDialog(String errorInfo) {
        if (addressDialogShowing)
            return;
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.cancel();
                    dialog.dismiss();
                    dialog = null;
                }
            }
            dialog = new DialogUtils(context, "提示", errorInfo, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressChooser();
                    dialog.dismiss();
                }

            });
            dialog.show();

        } catch (Exception e1) {
            DebugLog.logError(TAG + "--->DialogShow:" + e1.toString());
        }
    }

    /**
     * Only the local captcha method (safeType 0) with authCodeMode 1 is checked; every other case
     * passes. A wrong code draws a new captcha, so each attempt needs fresh input.
     */
    private boolean checkAuthCode() {
        if (safeType != 0) {
            return true;
        }
        String userInput = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (userInput.length() < 1) {
                showMessageDialog("请输入验证码!");
                return false;
            }
            if (!authCode.equals(userInput)) {
                showMessageDialog("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;

    }

    /**
     * Draws a new 4-character code, sets its image as the background and clears the input box.
     */
    private void refreshAuthCode() {
        authCode = captchaUtils.generateCode(4);
        authCodeImage.setBackgroundDrawable(captchaUtils.createCaptchaImage(authCode));
        captchaUtils.createCaptchaImage(authCode).getBitmap().recycle();// 手动释放位图资源
        authCodeEdit.setText("");
    }

    /**
     * Reply codes arrive in msg.what, and msg.arg1 picks the step for what 100. arg1 0 sends the
     * login once connected; arg1 1 finishes a login; arg1 25 confirms a password change. arg1 36,
     * 37 and 39 chain the questionnaire download.
     */
    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 100:
                int arg1 = msg.arg1;
                if (arg1 == 0) {
                    // The password and command code are read again here because the login runs
                    // only after the connect reply.
                    tradePwd = pwdEdit.getText().toString().trim(); // 交易密码
                    commandPassword = authCodeEdit.getText().toString().trim();
                    startLogin(accountName, tradePwd, accountType);
                } else if (arg1 == 1) { //登录成功
                    dismissLoading();
                    // Copies the locally known choices and secrets into the account info that the
                    // server reply filled in, for later requests.
                    app.qqAccountInfo.mBasicInfo.safeType = safeType;
                    app.qqAccountInfo.mBasicInfo.accountType = accountType;
                    app.qqAccountInfo.mBasicInfo.PassWord = tradePwd; // 交易密码
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword; // 认证口令

                    // When app.qqSdxEnable is set, a non-empty AccountHint is shown first and its
                    // button leads to showRiskInfo. Without a hint, showRiskInfo runs at once.
                    if (app.qqSdxEnable) {
                        final String accountHint = app.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", accountHint);
                            args.putString("dialog_button", getString(R.string.ql_ok));

                            final SdxDialogFragment hintDialog = SdxDialogFragment.newInstance(args);
                            hintDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    hintDialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            hintDialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        proceedLogin();
                    }
                }else if (arg1 == 25){//修改认证口令成功
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    app.isTradeLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    getActivity().finish();
                } else if (arg1 == 36) { //取试题信息成功
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet set = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    int iCount = set.getCount();
                    for (int i = 0; i < iCount; i++) {
                        set.getNumber(i);
                        int QuestNo = set.getLength(682);
                        String subject = set.getText(685);
                        RiskCheckData item = new RiskCheckData();
                        item.questNo = QuestNo;
                        item.orderNum = i + 1;
                        item.title = "" + item.orderNum + "、" + subject;
                        riskQuestions.add(item);
                    }
                    requestQuestions(protocolIndex);
                } else if (arg1 == 37) { //取取答案信息成功
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet set = (RecordSet) msg.obj;
                    int iCount = set.getCount();
                    for (int i = 0; i < iCount; i++) {
                        set.getNumber(i);
                        String answer = set.getText(687);
                        int QuestNo = set.getLength(682);
                        // Each answer row is attached to the question with the same number; rows
                        // without a match are dropped. requestAnswers then sends the next request
                        // in the chain.
                        RiskCheckData riskCheckData = RiskCheckData.getDataFromQuestNo(QuestNo, riskQuestions);
                        if (riskCheckData != null)
                            riskCheckData.chooseItem.add(answer);
                    }
                    requestAnswers(protocolIndex);

                } else if (arg1 == 39) { //取试卷信息成功
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet set = (RecordSet) msg.obj;
                    // The last step opens RiskCheckActivity with the paper title, protocolIndex
                    // and the collected questions; launch errors are only printed.
                    String papertitle = set.getText(693);

                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle mBundle = new Bundle();
                        mBundle.putString("paper_title", papertitle);
                        mBundle.putString("protical_index", protocolIndex);
                        mBundle.putInt("from_where", 1);
                        mBundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(mBundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;

            case 102:
                if (msg.obj instanceof String) {
                    String content = (String) msg.obj;
                    // For qsdm 34, a binding message while safeType is not 1 switches to method 1
                    // and resends the login without closing the loading view. Because safeType is
                    // then 1, the switch happens only once.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34) {
                        if (content.contains("您的账户已做过机器绑定") && safeType != 1) {
                            DebugLog.logError("您的账户已做过机器绑定");
                            safeType = 1;
                            startLogin(accountName, tradePwd, accountType);
                            return;
                        }
                    }
                    dismissLoading();
                    // Connection failures get the dialog that offers the server chooser; any other
                    // message only leads to a captcha refresh below.
                    if (content.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (dialog != null) {
                        dialog.isShowing();
                    }
                }

                // A new captcha is drawn after every failure reply, so the old code cannot be
                // reused.
                refreshAuthCode();
                break;

            case 106:
                dismissLoading();
                // arg1 1 means the connection failed and shows the server chooser prompt;
                // otherwise any string payload is shown as a toast.
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;

            case 204:
                dismissLoading();
                // With the network up, the failure is blamed on the server and the chooser is
                // offered; with it down, only a toast is shown.
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络",
                            Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Sends the heartbeat on its own thread, then saves the account and posts LoginEvent(1, 3) on
     * the caller's thread.
     */
    private void startTradeSession() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.sendHeartbeat();
                DebugLog.logDebug(TAG, "run: 开始发送心跳");
            }
        }).start();
        app.spUtils.putEncryptedString("account_qq", accountName);
        saveQqAccount();
        EventBus.getDefault().post(new LoginEvent(1, 3));
    }

    /**
     * The local array shadows the authTypes field. The entry whose code equals safeType is
     * preselected, defaulting to index 0.
     */
    private void showAuthTypePicker(final SparseArray<AccountOption> safeTypes) {
        String[] authTypes = new String[safeTypes.size()];
        int selected = 0;
        for (int i = 0; i < safeTypes.size(); ++i) {
            AccountOption authType = safeTypes.get(i);
            if (authType.code == safeType)
                selected = i;
            authTypes[i] = safeTypes.get(i).label;
        }
        MultiFunctionDialog authTypeDialog = new MultiFunctionDialog(getActivity());
        authTypeDialog.showListWithSelection(authTypes, selected, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                // The chosen code is persisted under auth_code_qq, so refreshAuthType restores it
                // next time. Code 0 also draws a new captcha, and other codes clear the input.
                app.spUtils.putInt("auth_code_qq", safeTypes.get(position).code);
                safeType = safeTypes.get(position).code;
                if (safeTypes.get(position).code == 0) {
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
                checkButton.setText(item);
            }
        });

        authTypeDialog.show();
    }

    /**
     * Preselects the entry whose code equals accountType and persists the choice under
     * account_type_qq; code 7 switches the label to the customer-number wording.
     */
    private void showAccountTypePicker(final SparseArray<AccountOption> accountTypes) {
        String[] accTypes = new String[accountTypes.size()];
        int selected = 0;
        for (int i = 0; i < accountTypes.size(); ++i) {
            AccountOption accType = accountTypes.get(i);
            if (accType.code == accountType)
                selected = i;
            accTypes[i] = accountTypes.get(i).label;
        }
        MultiFunctionDialog accTypeDialog = new MultiFunctionDialog(getActivity());
        accTypeDialog.showListWithSelection(accTypes, selected, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                app.spUtils.putInt("account_type_qq", accountTypes.get(position).code);
                accountType = accountTypes.get(position).code;
                if (accountTypes.get(position).code == 7) {
                    accTypeView.setText("账户类型(客户号)");
                } else {
                    accTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        accTypeDialog.show();
    }

    /**
     * An empty RiskInfo skips the dialog and proceeds. Otherwise the button set comes from
     * MutualInfo, and the ForceRiskBJ value picks how each button key is handled.
     */
    private void showRiskInfo() {
        String mutualInfo = app.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(mutualInfo)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", mutualInfo);
            String options = app.qqAccountInfo.mBasicInfo.MutualInfo;
            args.putString("dialog_button", options);

            final SdxDialogFragment riskDialog = SdxDialogFragment.newInstance(args);
            final String forceRiskBj = app.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            riskDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    riskDialog.dismiss();

                    // With no ForceRiskBJ value or "0", key "0" stops and any other key proceeds
                    // with the login.
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            return;
                        } else {
                            proceedLogin();
                        }
                    }

                    //强制同意时
                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            return;
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            proceedLogin();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            final String addr = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(addr)) {
                                // An address starting with "http" in any case is opened with
                                // ACTION_VIEW. Any other address yields protocolIndex from the
                                // first character of its second comma field; for example "x,5abc"
                                // gives "5".
                                if (addr.toLowerCase().startsWith("http") || addr.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(addr);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = addr.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolIndex(protocolIndex);
                                }
                            }
                        }
                    }

                    // MutualBJ "1" means the chosen button key is sent back to the server.
                    final String sendMsg = app.qqAccountInfo.mBasicInfo.MutualBJ; // 1发参数 0 不发

                    // With ForceRiskBJ "2", key "0" only reports the choice, if reporting is on.
                    // Keys "1" and "2" report, if reporting is on, and then proceed. Keys "3" and
                    // "4" behave as in the "1" case.
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(sendMsg)) {
                                sendMutualValue(button.key);
                            }
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            if ("1".equals(sendMsg)) {
                                sendMutualValue(button.key);
                                proceedLogin();
                            } else {
                                proceedLogin();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            final String addr = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(addr)) {
                                if (addr.toLowerCase().startsWith("http") || addr.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(addr);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = addr.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolIndex(protocolIndex);
                                }
                            }
                        }
                    }

                }

            });
            riskDialog.show(getFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

    /**
     * Like the other SDX requests below, it re-registers this handler and identifies the account
     * with the ZJZH and password from the login reply.
     */
    private void sendMutualValue(String value) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = value;
        app.mTradeqqNet.sendMutualValue(sdxInfo);
    }

    /**
     * Starts the questionnaire chain; the reply handled as arg1 36 then calls requestQuestions.
     */
    private void sendProtocolIndex(String index) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        app.mTradeqqNet.requestSdx36(sdxInfo);
    }

    /**
     * Called from the arg1 36 reply; its follow-up, handled as arg1 37, calls requestAnswers.
     */
    private void requestQuestions(String index) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        app.mTradeqqNet.requestSdx37(sdxInfo);
    }

    /**
     * Called from the arg1 37 reply; the arg1 39 reply it leads to opens RiskCheckActivity.
     */
    private void requestAnswers(String index) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        app.mTradeqqNet.requestSdx39(sdxInfo);
    }

    /**
     * loginType "1" requires a new command code first, and the reply with arg1 25 then completes
     * the same finishing steps as the else branch.
     */
    private void proceedLogin() {
        if("1".equals(app.qqAccountInfo.mBasicInfo.loginType))
            showChangePwdDialog();
        else{
            app.isTradeLogin = true;
            startTradeSession();
            saveLoginTime();
            getActivity().finish();
        }
    }

    /**
     * Stores the local login time in "yyyy-MM-dd HH:mm:ss" form under login_time_qq.
     */
    private void saveLoginTime(){
        //记录登陆开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String time = sdf.format(curDate);
        DebugLog.logError("当前时间："+time);
        app.spUtils.putEncryptedString("login_time_qq",time+"");
    }

    /**
     * Scans slots 0..COUNTQQ and removes the first one whose accName equals accountName, then
     * writes the account to a new slot and persists the count. For example, with COUNTQQ 2, slots
     * 0 to 2 are checked and the account lands in QQ_Account3 with a count of 3. Emptied slots
     * load as null and are skipped.
     */
    private void saveQqAccount(){
        // 删除已存在的同名账户
        for (int i = 0; i < app.COUNTQQ + 1; ++i) {
            Account account1 = AccountStore.loadAccount(gson, accountStore,
                    "QQ_Account" + i);
            if (account1 != null) {
                if (TextUtils.equals(
                        AccountStore.loadAccount(gson, accountStore,
                                "QQ_Account" + i).accName, accountName)) {
                    AccountStore.removeAccount(accountStore, "QQ_Account"
                            + i);
                    break;
                }
            }
        }
        addAccountToStorage();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Raises the count first, so the new slot number is one past the previous highest. The account
     * holds the name, the password and one Shares entry for each gdzh in
     * app.qqAccountInfo.gdzhList.
     */
    private void addAccountToStorage() {
        ++app.COUNTQQ;
        // 存入QQ_Account
        Account account = new Account();
        account.accName = accountName;
        account.accPwd = tradePwd;
        for (AccountInfo.StockHolderInfo item :
                app.qqAccountInfo.gdzhList) {
            String holder = item.gdzh;
            Shares shares = new Shares();
            shares.shaName = holder;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson,
                accountStore, "QQ_Account" + app.COUNTQQ);//保存账户信息
    }
}
