/*
 * Runs the options-trading login screen. It reads the trade config to build the account-type and
 * security-mode choices, and it builds a server address list for the chosen broker. On login it
 * checks the input, gets phone-state permission and then calls connectTrade, which gives the
 * address list and this fragment's handler to app.mTradeqqNet. Server replies come back to
 * handleResultMessage by message.what and arg1, and they can lead through a confirmation document,
 * a risk dialog or a password change before proceedLogin marks the app logged in, saves the
 * account and closes the activity. Connection errors offer a server picker that reconnects to one
 * chosen address, and most shared state lives in app fields and app.spUtils preferences.
 */
package com.sellalia.ui.zhongxinjiantou.login;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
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

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sellalia.utils.StringUtils;

import trade.protocol.RecordSet;

import com.datong.fz.R;
import com.geemee.devices.DeviceConfig;
import com.geemee.devices.NetworkChange;
import com.geemee.devices.NetworkListener;
import com.google.gson.Gson;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseFragment;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QqTradeLoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The tag is taken from LoginRouterFragment's simple name, so log lines from this fragment
     * appear under that class's name.
     */
    private static final String LOG_TAG = LoginRouterFragment.class.getSimpleName();
    private ImageView brokerIcon, userIcon, authCodeImage;
    private RelativeLayout authCodeLayout;
    private Button loginButton, authTypeButton;
    private EditText accountInput, passwordInput, authCodeInput;
    private TextView brokerNameText, accountTypeText, minuteText, clearView;
    private LinearLayout minuteLayout;
    private LoginProgressPopup minutePopup;
    /**
     * The account actually sent to the server. onClick sets it from the typed text, or from zjzh
     * when the field holds the masked form.
     */
    private String account;
    private String password;
    /**
     * Preference store for the numbered QQ_Account history slots. findViews sets it, and
     * removeSavedAccount and saveAccountToStore read and write through it.
     */
    public PreferenceHelper accountStore;
    public Gson gson = new Gson();
    /**
     * Cached trade config. applyBroker replaces it after resetting the configuration files, so
     * loadTradeConfig then reads the new broker's values.
     */
    private IniFile tradeConfig = null;
    /**
     * Read from the main ini's LoginAuthCode section in findViews. A value of 1 shows the captcha
     * row and turns on captcha checking; any other value hides the row and skips the check. It
     * stays -1 until findViews runs.
     */
    private int authCodeMode = -1;
    /**
     * Full account number behind the masked text in accountInput. It is set from saved preferences
     * in initAdapter or from the account manager's result in onActivityResult.
     */
    private String zjzh;
    private DialogUtils dialogUtils;
    /**
     * Code of the chosen account-type option. It is sent as the login type, and the code 7 changes
     * the label to client number while every other code shows fund account.
     */
    private int accountType;
    /**
     * Code of the chosen security mode. 0 means the local captcha checked by validateAuthCode, and
     * 4 sends the typed code as safePwd in doTradeLogin. A value of 1 is forced in
     * handleResultMessage for the machine-binding retry.
     */
    private int authType;
    /**
     * New command password. It is taken from the auth-code field before login, or from the
     * change-password dialog, and copied into the shared basic info after login.
     */
    private String commandPassword;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * The last generated captcha. validateAuthCode compares it exactly with the typed code.
     */
    private String captchaText;
    /**
     * Keyed by the 0-based segment index from the config string, so get(i) walks the options in
     * config order.
     */
    private SparseArray<SelectOption> accountTypeOptions = new SparseArray<>();
    private SparseArray<SelectOption> authTypeOptions = new SparseArray<>();
    /**
     * Addresses handed to connectTrade on login. This is either the single saved entry that
     * contains the selected address, or the whole saved list.
     */
    private List<String> addressList;
    /**
     * True while the server picker is open. showErrorDialog checks it and connectTrade clears it.
     */
    private boolean addressDialogShowing;

    @Override
    public int getLayoutId() {
        // When the main ini's SmsSwitch is 1 and no phone number is stored, AuthCodeActivity is
        // started with request code 1 before the layout id is returned. If that activity comes
        // back cancelled, onActivityResult closes this screen.
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                Intent intent1 = new Intent(getActivity(), AuthCodeActivity.class);
                intent1.putExtra("from_which_page", 9);
                startActivityForResult(intent1, 1);
            }
        }
        return R.layout.ql_activity_login_qq;
    }

    @Override
    public void initAdapter() {
        // initBrokers may call applyBroker, which already reloads the config and addressList. The
        // steps after it then run on the final broker state, and they use authCodeMode and the
        // view fields set in findViews.
        initBrokers();
        loadTradeConfig();
        // 读取账号
        String defaultAccount = app.spUtils.getString2("account_qq");
        if (!TextUtils.isEmpty(defaultAccount)) {
            // Only the masked form is shown in the field. zjzh keeps the full number so onClick
            // can send it.
            zjzh = defaultAccount;
            accountInput.setText(StringUtils.maskMiddle(defaultAccount));
            // 光标移到末尾
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }

        String progress = app.spUtils.getString2("ProgressTimeQQ_progress");
        // A saved minutes value also overwrites app.ProgressTimeQQ, so the app value and the label
        // agree. Without one, the label simply shows the app's current value.
        if (!TextUtils.isEmpty(progress)) {
            minuteText.setText(progress + "分钟");
            app.ProgressTimeQQ = progress;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }

        // The captcha row follows the ini switch only. refreshCaptcha runs here so a code exists
        // before the first check.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // The saved server list is narrowed to the first entry containing the selected address.
        // filterAddresses returns the whole list when nothing matches or no address is selected.
        List<String> listaddr = app.spUtils.getStringList("addr_trade_qq");
        String serverAdd = app.spUtils.getString2("select_addr_trade_qq");
        addressList = filterAddresses(listaddr, serverAdd);
    }

    /**
     * Called at the end of findViews. Every control shares this fragment as its listener, and
     * onClick dispatches on the view id.
     */
    protected void bindListeners() {
        loginButton.setOnClickListener(this);
        minuteLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authTypeButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * 刷新验证码
     */
    private void refreshCaptcha() {
        // A new 4-character code replaces the old one and is drawn as the image background, so
        // validateAuthCode always compares against the latest picture.
        captchaText = captchaGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptchaImage(captchaText));
        captchaGenerator.createCaptchaImage(captchaText).getBitmap().recycle();
        // Debug builds prefill the field with the code in captcha mode, and leave it as it is in
        // other modes. Non-debug builds always clear it, so each new captcha needs fresh input.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeInput.setText(captchaText);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:
                // 登录交易
                String input = accountInput.getText().toString().trim();
                password = passwordInput.getText().toString().trim();

                // The network check comes first, so no other prompt appears while offline.
                if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                    showMessageDialog("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(input)) {
                    showToast("输入账户不能为空！");
                    return;
                }
                account = StringUtils.fallbackIfMasked(input, zjzh);
                if (TextUtils.isEmpty(password)) {
                    showToast("输入密码不能为空！");
                    return;
                }

                // On failure validateAuthCode has already shown its own dialog, and has refreshed
                // the captcha on a mismatch.
                if (!validateAuthCode()) return;

                // Without READ_PHONE_STATE, permission is requested with code 0x7A and connecting
                // waits for onRequestPermissionsResult, which connects whether or not the
                // permission is granted. With it, the device identifiers are read into app fields
                // now because doTradeLogin later copies them into the login request.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(LOG_TAG, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0x7A);
                } else {
                    DebugLog.logInfo(LOG_TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceInfoUtil.getImei(getActivity());
                    app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    connectTrade(addressList);
                }
                break;
            case R.id.layout_loginqq_on: // 进度时间
                minutePopup = new LoginProgressPopup(getActivity(), 0);
                minutePopup.setAnimationStyle(R.style.PopupAnimation);
                if (minutePopup.isShowing()) {
                    minutePopup.dismiss();
                } else {
                    minutePopup.showAtLocation(minuteLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    minutePopup.isShowing();
                    // The chosen minutes are saved encrypted and copied to app.ProgressTimeQQ.
                    // initAdapter restores the saved value on the next visit.
                    minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String mins) {
                            // 更新界面
                            minuteText.setText(mins + "分钟");
                            // 保存到持久化存储
                            app.spUtils.putEncryptedString("ProgressTimeQQ_progress", mins);
                            app.ProgressTimeQQ = mins;
                        }
                    });
                }
                break;
            case R.id.iv_user: // 历史登录账号
                // Request code 0. A result code of 577 brings the picked account back through
                // onActivityResult.
                Intent intent2 = new Intent(getActivity(), AccountManageActivity.class);
                intent2.putExtra("from_which_page_account", 13);
                startActivityForResult(intent2, 0);
                break;
            case R.id.iv_authCode://验证码
                refreshCaptcha();
                break;
            case R.id.iv_accType: //选择账户类型
                DebugLog.logInfo(LOG_TAG, "点击选择账号类型" + accountTypeOptions.size());
                // With one option or none there is nothing to choose, so the tap is ignored and no
                // dialog opens.
                if (accountTypeOptions.size() <= 1) break;
                showAccountTypeDialog(accountTypeOptions);
                break;
            case R.id.bt_check: //选择认证方式
                if (authTypeOptions.size() <= 1) break;
                // Same rule as for account types: the chooser opens only when at least two
                // security modes are configured.
                showAuthTypeDialog(authTypeOptions);
                break;
            case R.id.tv_clear:
                accountInput.setText("");
                break;
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Monitoring starts once per fragment instance. The network listener added here is removed
        // again in onDestroy.
        startDeviceMonitoring(); // 启动设备监控
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NetworkChange.getInstance().removeListener(networkListener);
    }

    /**
     * 定义 EventBus 事件监听器
     **/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        // A null broker is ignored. Otherwise the broker is applied and its code and name are
        // saved, so initBrokers can restore it on the next start.
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) {
            return;
        }

        applyBroker(brokersInfo);

        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }

    private void onTradeLoginReady() {
        // The typed account is saved before the history update, and removeSavedAccount uses the
        // same account field to drop its old slot.
        app.spUtils.putEncryptedString("account_qq", account);
        removeSavedAccount();

        // Posts LoginEvent(1, 3) to subscribers before the afterLogin work starts.
        EventBus.getDefault().post(new LoginEvent(1, 3));

        // afterLogin runs on its own thread, apart from the main thread that proceedLogin goes on
        // to finish. Any exception is only printed and does not undo the login.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    app.mTradeqqNet.afterLogin();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void checkRiskThenLogin() {
        AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
        String riskInfo = basicInfo.RiskInfo;
        String mutualInfo = basicInfo.MutualInfo;

        // With risk text present, SdxDialogFragment shows it with MutualInfo passed as the button
        // data. Only a button whose key is "2" continues to proceedLogin, and any other button
        // leaves the user on this screen. Without risk text, login proceeds at once.
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", mutualInfo);
            SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    if ("2".equals(button.key)) {
                        proceedLogin();
                    }
                }
            });
            dialog.show(getFragmentManager(), "");
        } else {
            proceedLogin();
        }
    }

    /**
     * 验证验证码（当需要时）
     *
     * @return true=通过，false=未通过（已做提示和内部刷新）
     */
    private boolean validateAuthCode() {
        // 本功能只在“验证码”模式下校验
        if (authType != 0) return true;

        String code = authCodeInput.getText().toString().trim();
        if (authCodeMode != 1) return true;

        if (code.length() < 1) {
            showMessageDialog("请输入验证码!");
            return false;
        } else if (!captchaText.equals(code)) {
            showMessageDialog("验证码不正确!");
            refreshCaptcha();
            return false;
        }
        return true;
    }

    private void proceedLogin() {
        // The chosen modes and both passwords are written into the shared basic info first.
        // requestModifyPwd and sendMutualConfirm later read the password back from there.
        AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
        basicInfo.safeType = authType;
        basicInfo.accountType = accountType;
        basicInfo.PassWord = password;
        basicInfo.CommandPassWord = commandPassword;

        // A loginType of "1" in the server's basic info sends the user to change the command
        // password. Login then completes only when handleResultMessage gets arg1 25.
        if ("1".equals(basicInfo.loginType)) {
            showChangePasswordDialog();
        } else {
            // 交易成功
            app.isTradeLogin = true;
            onTradeLoginReady();
            saveLoginTime();
            getActivity().finish();
        }
    }

    /**
     * 加载/刷新交易配置（账号类型/安全方式、版本等），并更新对应 UI
     */
    private void loadTradeConfig() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }

        // 读取原始配置
        String loginTypeConfig = tradeConfig.getValue("login", "账号类型", "");
        String safeTypeConfig = tradeConfig.getValue("login", "安全方式", "");
        app.fileVersion = tradeConfig.getValue("base", "ver", "");

        DebugLog.logInfo(LOG_TAG, "账号类型:" + loginTypeConfig);
        DebugLog.logInfo(LOG_TAG, "安全方式:" + safeTypeConfig);

        // 解析账号类型
        String[] loginTypeSegments = loginTypeConfig.split("\\|");
        // Cleared first because applyBroker calls this method again after a broker change, and
        // stale options would otherwise remain.
        accountTypeOptions.clear();
        if (loginTypeSegments.length > 0) {
            for (int i = 0; i < loginTypeSegments.length; i++) {
                SelectOption option = new SelectOption();
                option.label = com.sellalia.utils.StringUtils.extractToken(loginTypeSegments[i], 1, ',');
                option.code = com.sellalia.utils.StringUtils.parseIntAtIndex(loginTypeSegments[i], 2, ',');
                com.sellalia.utils.StringUtils.parseIntAtIndex(loginTypeSegments[i], 3, ',');
                accountTypeOptions.put(i, option);
            }
        }

        // 初始化或读取本地存储的账号类型
        int selectedAccountType = app.spUtils.getIntWithDefault("account_type_qq", -1);
        // A choice saved by showAccountTypeDialog wins. -1 means nothing is saved, so the first
        // option's code is used.
        if (selectedAccountType == -1) {
            selectedAccountType = accountTypeOptions.get(0).code;
        }
        if (selectedAccountType == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        // The shown label and the stored accountType come from the same selectedAccountType value,
        // so the two stay in step.
        accountType = selectedAccountType;

        // 解析安全方式
        String[] safeTypeSegments = safeTypeConfig.split("\\|");
        authTypeOptions.clear();
        // This loop depends on loginTypeSegments.length, which is always at least 1, so it always
        // parses every safe-type segment. authTypeOptions is cleared first because applyBroker
        // calls this method again; accountTypeOptions is cleared above for the same reason.
        if (loginTypeSegments.length > 0) {
            for (int i = 0; i < safeTypeSegments.length; i++) {
                SelectOption option = new SelectOption();
                option.label = com.sellalia.utils.StringUtils.extractToken(safeTypeSegments[i], 1, ',');
                option.code = com.sellalia.utils.StringUtils.parseIntAtIndex(safeTypeSegments[i], 3, ',');
                com.sellalia.utils.StringUtils.parseIntAtIndex(safeTypeSegments[i], 2, ',');
                authTypeOptions.put(i, option);

            }
        }

        // 刷新认证方式 UI（验证码/下拉框）
        refreshAuthCodeView();
    }

    /**
     * 刷新认证方式UI（验证码/下拉框）
     */
    private void refreshAuthCodeView() {
        // With no options this method changes nothing and authType keeps its previous value.
        if (authTypeOptions.size() > 0) {
            int selectedSafeMode = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (selectedSafeMode == -1) {
                selectedSafeMode = authTypeOptions.get(0).code;
            }

            // With exactly one option, any saved choice is ignored and that option is used. In
            // captcha mode the mode button is hidden; in any other mode it stays visible with the
            // option's label, but onClick will not open a chooser for it.
            if (authTypeOptions.size() == 1) {
                selectedSafeMode = authTypeOptions.get(0).code;
                if (authTypeOptions.get(0).code == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authTypeButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authTypeButton.setText(authTypeOptions.get(0).label);
                    authCodeInput.setText("");
                }
            } else {
                // With several options, the button label comes from the option whose code matches
                // the saved or default mode. If no code matches, the label is left as it was. For
                // example, codes 0 and 4 with 4 saved give the second label, hide the captcha
                // image and use a numeric password field.
                for (int i = 0; i < authTypeOptions.size(); i++) {
                    if (authTypeOptions.get(i).code == selectedSafeMode) {
                        authTypeButton.setText(authTypeOptions.get(i).label);
                        break;
                    }
                }
                if (selectedSafeMode == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            // authType is set here, so validateAuthCode and doTradeLogin see the same mode that
            // the UI shows.
            authType = selectedSafeMode;
        }
    }

    /**
     * 移除历史列表中与当前账号同名的记录，再保存当前账号
     */
    private void removeSavedAccount() {
        // Checks slots QQ_Account0 through QQ_Account<COUNTQQ> and removes the first one whose
        // accName equals the account. The account is then saved under a new, higher slot. For
        // example, with COUNTQQ 2 and the account in slot 1, slot 1 is removed, the account goes
        // to slot 3 and the stored count becomes 3.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i) != null
                    && TextUtils.equals(AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i).accName, account)) {
                AccountStore.removeAccount(accountStore, "QQ_Account" + i);
                break;
            }
        }
        saveAccountToStore();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * 设备监控：监听网络状态变化
     */
    DeviceConfig deviceHelper = null;
    /**
     * This listener only writes log lines. It compares the network argument with the other
     * arguments exactly as they are passed in.
     */
    NetworkListener networkListener = new NetworkListener() {
        @Override
        public void onNetworkChanged(int wifi2g4G, int wifi2G, int wifi, int operator, int network) {
            if (network == wifi) {
                DebugLog.logInfo("没有网络" + network);
            }
            if (network == wifi2G) {
                DebugLog.logInfo("移动" + network);
            }
            if (network == wifi2g4G) {
                DebugLog.logInfo("移动" + network);
                if (operator == wifi2G) {
                    DebugLog.logInfo("移动" + network);
                }
            }
        }
    };

    /**
     * 启动设备监控：申请权限、开启监听
     */
    private void startDeviceMonitoring() {
        // Requests permissions, starts DeviceConfig and registers with NetworkChange in that
        // order, all from onCreate.
        requestPhonePermission();
        deviceHelper = DeviceConfig.getInstance(this.getContext());
        deviceHelper.start();
        NetworkChange.getInstance().register(getContext());
        NetworkChange.getInstance().addListener(networkListener);
    }

    /**
     * Two permissions. Case 1 of onRequestPermissionsResult compares the result length with this
     * count.
     */
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
    };

    /**
     * 申请权限
     */
    private void requestPhonePermission() {
        // Runtime permission requests exist only from API 23 (M), so older devices skip this call.
        // The request code 1 matches case 1 of onRequestPermissionsResult.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, 1);
        }
    }


    /**
     * 保存登录时间
     */
    private void saveLoginTime() {
        // The time is formatted with the device's default time zone and locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String currentTime = formatter.format(date);
        DebugLog.logError("当前时间：" + currentTime);
        app.spUtils.putEncryptedString("login_time_qq", currentTime + "");
    }

    /**
     * 保存账号
     */
    private void saveAccountToStore() {
        // The count is raised first, so the new slot number is one past the highest slot used so
        // far, and removeSavedAccount then stores this new count.
        app.COUNTQQ++;
        String name = account;

        com.sellalia.common.bean.Account saveAccount = new com.sellalia.common.bean.Account();
        saveAccount.accName = name;

        // Each shareholder account in gdzhList becomes one Shares entry, so the history entry
        // lists the holder accounts returned by this login.
        for (int j = 0; j < app.qqAccountInfo.gdzhList.size(); j++) {
            String gdzh = app.qqAccountInfo.gdzhList.get(j).gdzh;

            Shares zh = new Shares();
            zh.shaName = gdzh;

            saveAccount.lst.add(zh);
        }
        AccountStore.saveAccount(saveAccount, gson, accountStore, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * 引导到app设置
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        // Opens this app's system details page so the user can grant the permission by hand.
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
        startActivity(intent);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request from the login button. Login continues either way: a grant reads the real
            // device identifiers, and a denial stores placeholder IMEI and IMSI values with empty
            // ICCID and line number before connecting.
            case 0x7A: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(context);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(context);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(context);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(context);
                    connectTrade(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";

                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(addressList);
                }
                break;
            }
            case 1: {
                // When every permission has a result, the first denial shows the settings prompt
                // and a toast once, then stops checking. A result array of any other length,
                // including an empty one, shows the granted toast instead.
                if (grantResults.length == PERMISSIONS.length) {
                    // for循环判断用户权限，是否存在拒绝权限。
                    for (int i = 0; i < grantResults.length; i++) {
                        // 当拒绝时 某个权限值等于-1
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            showPermissionRationale();
                            Toast.makeText(getContext(), "请求权限被拒绝", Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                } else {
                    Toast.makeText(getContext(), "已授权", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * 二次弹框提示申请权限
     */
    private void showPermissionRationale() {
        // The dialog cannot be cancelled, so the user has to pick yes, which opens app settings,
        // or no.
        new AlertDialog.Builder(getContext())
                .setMessage("手机READ_PHONE_STATE权限，是否去设置？")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openAppSettings();
                    }
                })
                .setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 弹窗选择交易服务器
     */
    private void showAddressPicker() {
        // Uses the full saved list rather than the filtered addressList, so every server of the
        // broker is offered. With no saved list the method returns without showing anything and
        // without setting the flag.
        final List<String> addresses = app.spUtils.getStringList("addr_trade_qq");
        String selectedAddress = app.mConnectAddress.qqAddress;

        if (addresses == null || addresses.size() < 1) {
            return;
        }
        List<String> addressLabels = new ArrayList<>();
        int addressSelectIndex = 0;
        int index = 0;
        for (String encodedAddress : addresses) {
            // The label is token 2 of each '|'-separated entry. Only the entry that equals the
            // current connection's address is marked and preselected, so index 0 is preselected
            // when none match.
            String address = com.sellalia.utils.StringUtils.extractToken(encodedAddress, 2, '|');
            if (TextUtils.equals(encodedAddress, selectedAddress)) {
                address += " (当前连接服务器)";
                addressSelectIndex = index;
            }
            addressLabels.add(address);
            index++;
        }
        addressDialogShowing = true;

        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(addressLabels, addressSelectIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String value, int Index) {
                List<String> selectedAddressList = new ArrayList<>();
                // The chosen entry is the only address passed to connectTrade, so the reconnect
                // tries just that server.
                selectedAddressList.add(addresses.get(Index));
                DebugLog.logInfo("address==选择==>" + selectedAddressList.get(0));

                connectTrade(selectedAddressList);
                addressDialogShowing = false;
            }
        });
        // Closing the picker without a choice clears the flag, so later connection errors are
        // shown again.
        dialog.setOnDismissListener(d -> addressDialogShowing = false);
        dialog.show();
    }

    /**
     * 弹出修改口令对话框
     */
    private void showChangePasswordDialog() {
        // The dialog's confirm action passes the inflated view to modfiyPwd, which reads its three
        // password fields.
        final View inflate = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(context);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(inflate, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int Index) {
                modfiyPwd(inflate);
            }
        });
        dialog.show();
    }

    /**
     * 修改密码
     */
    public void modfiyPwd(View inflate) {
        EditText et_pwd = inflate.findViewById(R.id.et_pwd);
        EditText et_newPwd = inflate.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = inflate.findViewById(R.id.et_confirmPwd);

        String oldPwd = et_pwd.getText().toString().trim();
        // Each field is trimmed and must be non-empty, and the new and confirmed values must
        // match. Each failed check shows a toast and sends nothing.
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
        // The new value is kept before the request. handleResultMessage copies it into the basic
        // info when arg1 25 reports success, and the request goes out with type 4.
        commandPassword = newPwd;
        requestModifyPwd(oldPwd, newPwd, 4);
    }

    /**
     * 处理页面返回结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        getActivity();
        // A cancelled result from either started activity, AuthCodeActivity with code 1 or the
        // account manager with code 0, posts LoginEvent(0, 0) and closes the screen.
        if (resultCode == Activity.RESULT_CANCELED) {
            EventBus.getDefault().post(new LoginEvent(0, 0));
            getActivity().finish();
            return;
        } else if (resultCode == 577) {
            String account_qq_zjzh = resultIntent.getStringExtra("account_qq_zjzh");
            zjzh = account_qq_zjzh;
            accountInput.setText(StringUtils.maskMiddle(resultIntent.getStringExtra("account_qq_zjzh")));
            accountInput.setSelection(this.accountInput.getText().toString().trim().length());
            return;
        }
    }

    private void applyBroker(BrokersInfo brokersInfo) {
        brokerNameText.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;

        String cfg = "appicon_" + brokersInfo.qsdm;
        // getIdentifier returns 0 when no mipmap named appicon_<qsdm> exists, and the default
        // login icon is used then.
        int imgid = getResources().getIdentifier(cfg, "mipmap", context.getPackageName());
        DebugLog.logInfo(LOG_TAG, "imgId:" + imgid);
        if (imgid == 0) imgid = R.mipmap.login_icon;
        brokerIcon.setImageResource(imgid);

        HashSet<String> endAddrs = new HashSet<String>();
        // 已保存的服务器地址列表
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(LOG_TAG, "serverAddrList=" + serverAddrList);
            // The number of '|' characters sets how many keys are tried, addr1 up to addrN, and
            // the first empty value ends the loop. For example, three '|' characters try addr1 to
            // addr3, unless addr2 is empty, which stops the loop after addr1.
            int addrNum = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= addrNum; i++) {
                String addkey = "addr" + i;
                String serverAddr = com.sellalia.utils.StringUtils.extractField(serverAddrList, addkey, '=', ',');
                if (TextUtils.isEmpty(serverAddr)) {
                    break;
                }
                // Keeps entries whose text contains the broker name but not "股票", and stores the
                // whole entry. The HashSet drops entries that appear in both sources, so the order
                // of the final list is not fixed.
                if (serverAddr.contains(brokersInfo.qsName) && !serverAddr.contains("股票")) {
                    DebugLog.logInfo(LOG_TAG, "serveraddr:" + serverAddr);
                    endAddrs.add(serverAddr);
                }
            }
        }
        // brokers.cfg 中配置的券商地址
        IniFile brokerCfg = new IniFile();
        // Addresses bundled in the brokers.cfg asset are added by the same rules as the saved ones
        // and go into the same set.
        brokerCfg.parse(brokerCfg.readAsset(context, "brokers.cfg"));
        String addrList = brokerCfg.getValue("addr_list", "add", "");
        DebugLog.logInfo(LOG_TAG, "addrList=" + addrList);
        int addrNum = countOccurrences(addrList, "|");
        for (int i = 1; i <= addrNum; i++) {
            String addkey = "addr" + i;
            String addr = com.sellalia.utils.StringUtils.extractField(addrList, addkey, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(brokersInfo.qsName) && !addr.contains("股票")) {
                DebugLog.logInfo(LOG_TAG, "localaddr:" + addr);
                endAddrs.add(addr);
            }
        }

        List<String> addresses = new ArrayList<>();
        addresses.addAll(endAddrs);
        for (String address : addresses) {
            DebugLog.logInfo(LOG_TAG, "Final addr--->" + address);
        }

        // The merged list is saved under addr_trade_qq, where initAdapter and showAddressPicker
        // read it. addressList is then narrowed again by the selected address.
        app.spUtils.putStringList(addresses, "addr_trade_qq");//保存服务器列表
        addressList = filterAddresses(addresses, app.spUtils.getString2("select_addr_trade_qq"));
        // The configuration files are reset and the trade config is fetched again before
        // loadTradeConfig, so the options are rebuilt from the new broker's file.
        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();
        loadTradeConfig(); // 重新加载账号类型和安全方式，同步UI
    }

    private int countOccurrences(String text, String subText) {
        // The -2 start becomes 0 on the first pass, and each later search starts one past the last
        // hit. Overlapping matches therefore count: "a|b|c" with "|" gives 2, and "aaa" with "aa"
        // finds index 0 and index 1, also 2.
        int count = 0, index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index++;
            index = text.indexOf(subText, index);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    private void connectTrade(List<String> addresses) {
        // Clears the picker flag because a new connection attempt now starts, and any later error
        // dialog may show again.
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");

        // app.initQqTradeNet builds the connection object from the given addresses. A null result
        // means there is nowhere to connect, so loading is dismissed and the method stops.
        app.initQqTradeNet(addresses);
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        // 设置处理接收信息的Handler
        app.mTradeqqNet.setHandler(handler);

        DebugLog.logInfo(LOG_TAG, "是否断开连接：" + app.mTradeqqNet.isDisconnected());
        // An open connection only requests the version. Otherwise it connects with a fixed
        // protocol string, and in both cases the next step happens in handleResultMessage.
        if (!app.mTradeqqNet.isDisconnected()) {
            app.mTradeqqNet.requestVersion();
        } else {
            app.mTradeqqNet.connect("20090514.01");
        }
    }

    public void loginWithIp(final String account, final String tradePwd, final int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                // doTradeLogin runs through CallbackUtil.execute with the address that
                // DeviceInfoUtil.getIpAddress reports for the device.
                doTradeLogin(account, tradePwd, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    private void doTradeLogin(String account, String tradePwd, int type, String ip) {
        DebugLog.logInfo(LOG_TAG, "IMEI:" + app.IMEI);
        // The handler is set again, so login replies reach this fragment even if another screen
        // set its own handler on the shared connection.
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean param = new TradeLoginBean();
        param.type = type;
        // att 6 and market 0 are fixed for every login sent from this screen.
        param.att = 6;
        param.market = 0;
        param.account = account;//输入的资金账号或客户号
        param.tradePwd = tradePwd;

        // 得到手机号码
        param.phone = app.spUtils.getString2("phone");
        if (deviceHelper != null) {// 获取app以及设备的相关信息
            // The phone number and flag are given to DeviceConfig before getSysInfo is called, so
            // the info string is built after they are set.
            DeviceConfig.setPhone(param.phone);
            DeviceConfig.setFlag("0");
            String ns = deviceHelper.getSysInfo();
            param.app_sys_info = ns;
        }
        // 获取app的进程id
        param.tfi_1_pid = String.valueOf(android.os.Process.myPid());
        // 获取当前线程id
        param.tfi_1_thread_id = String.valueOf(Thread.currentThread().getId());

        param.ip = ip;
        param.mac = DeviceInfoUtil.getMacAddress2(context);

        param.imei = app.IMEI;
        param.imsi = app.IMSI;
        param.iccid = app.ICCID;
        param.lineNumber = app.LINENUMBER;

        // 版本号
        param.version = "V5.4.0.63(20210309)";
        // 营业部代码
        param.code_yyb = app.yybCode;

        param.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;

        // Only mode 4 sends the typed code as safePwd. Every other mode, including captcha mode 0,
        // sends an empty value because the captcha is checked only on the device.
        if (authType == 4) {
            param.safeType = authType;
            param.safePwd = authCodeInput.getText().toString().trim();
        } else {
            param.safeType = authType;
            param.safePwd = "";
        }

        param.fileVersion = app.fileVersion;
        app.mTradeqqNet.login(param);

        // The request is stored as JSON after the login call, whatever the server later answers.
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(param));

    }

    /**
     * 修改密码
     */
    private void requestModifyPwd(String pwd, String newPwd, int pwdType) {
        // Uses the account number and trade password held in the basic info, which proceedLogin
        // filled before showing the change-password dialog.
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean param = new ModfiyPwdBean();
        param.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        param.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        param.pwd = pwd;
        param.newPwd = newPwd;
        param.pwdType = pwdType;
        app.mTradeqqNet.modifyPwd(param);
    }

    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // authCodeMode must be read here, before initAdapter decides whether the captcha row is
        // shown.
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        brokerNameText = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountInput = rootView.findViewById(R.id.et_user);
        passwordInput = rootView.findViewById(R.id.et_pwd);
        accountTypeText = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        minuteLayout = rootView.findViewById(R.id.layout_loginqq_on);
        minuteText = rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeInput = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearView = rootView.findViewById(R.id.tv_clear); // 清除按钮

        accountStore = PreferenceHelper.getInstance(context);
        // COUNTQQ comes from QQACCOUNTVELUE, so history slot numbers continue across launches.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");

        //选择安全方式
        authTypeButton = rootView.findViewById(R.id.bt_check);
        // 输入时控制清除按钮显隐
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is visible only while the account field has text.
                if (s.length() > 0) {
                    clearView.setVisibility(View.VISIBLE);
                } else {
                    clearView.setVisibility(View.GONE);
                }
            }
        });

        bindListeners(); // 绑定对应控件事件
    }

    public void initBrokers() {
        // Runs only when the main ini's login qsdm is exactly 0; a missing value gives -1 and
        // returns at once. A saved broker code other than 0 is restored through applyBroker, and
        // otherwise a prompt asks the user to pick a broker.
        int curQs = app.getMIniFile().getInt("login", "qsdm", -1);
        if (curQs != 0) return;

        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            applyBroker(app.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }

        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

        // The account row opens broker selection when no broker is set, or when one is set but
        // app.isGpLogin is false.
        if (app.mBrokersInfo == null) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(addressClickListener);
        } else if (!app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(addressClickListener);
        }
    }

    private View.OnClickListener addressClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_account:
                    // Opens QLSelectBrokersActivity, and the fragment does not wait for an
                    // activity result from it.
                    startActivity(new Intent(context, QLSelectBrokersActivity.class));
                    break;
            }
        }
    };

    @Override
    public void handleResultMessage(Message message) {
        switch (message.what) {
            case 100:
                // arg1 0 makes this fragment send the login: it reads the password and command
                // password from the fields again, then calls loginWithIp.
                if (message.arg1 == 0) {
                    password = passwordInput.getText().toString().trim();
                    commandPassword = authCodeInput.getText().toString().trim();

                    loginWithIp(account, password, accountType);
                } else if (message.arg1 == 1) {
                    dismissLoading();
                    String confirm = app.qqAccountInfo.mBasicInfo.Confirmation;
                    // Only a Confirmation that contains "0x3024" sends the account and password
                    // again. Any other reply with arg1 1 goes straight to proceedLogin.
                    if (!TextUtils.isEmpty(confirm) && app.qqAccountInfo.mBasicInfo.Confirmation.contains("0x3024")) {
                        app.mTradeqqNet.sendAccountPwd(account, password);
                    } else {
                        proceedLogin();
                    }
                } else if (message.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    // 交易成功
                    app.isTradeLogin = true;
                    onTradeLoginReady();
                    saveLoginTime();
                    getActivity().finish();
                } else if (message.arg2 == 18 && message.arg1 == 2) {
                    if (message.obj instanceof RecordSet) {
                        RecordSet mutualInfo = (RecordSet) message.obj;
                        showConfirmDialog(mutualInfo);
                    }
                }
                break;
            case 102: {
                if (message.obj instanceof String) {
                    String msg = (String) message.obj;

                    int qsdm = app.getMIniFile().getInt("login", "qsdm", 0);
                    // 提示已做过机器绑定时，改用安全方式 1 重新登录
                    if (qsdm == 34 && msg.contains("您的账户已做过机器绑定") && authType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        authType = 1;
                        loginWithIp(account, password, accountType);
                        return;
                    }

                    dismissLoading();
                    // This early return, like the binding retry, skips the captcha refresh and the
                    // arg1 36 check below.
                    if (msg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }

                    // A message dialog is shown only when no DialogUtils dialog is already on
                    // screen.
                    if (dialogUtils == null || !dialogUtils.isShowing()) {
                        showMessageDialog((String) message.obj);
                    }
                }

                // Every other 102 reply gets a new captcha, even when obj is not a String. arg1 36
                // still continues to proceedLogin after the message.
                refreshCaptcha();
                if (message.arg1 == 36) {
                    proceedLogin();
                }
                break;
            }
            case 106:
                dismissLoading();
                // arg1 1 means the connection failed and shows the dialog that offers the server
                // picker. Other codes show the text as a toast when one is given.
                if (message.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (message.obj instanceof String) {
                        showToast((String) message.obj);
                    }
                }
                refreshCaptcha();
                break;
            case 204:
                dismissLoading();
                // A live network suggests a server problem, so the picker dialog is offered.
                // Without a network only a toast is shown.
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshCaptcha();
                break;
        }
    }

    /**
     * 选择账户类型
     */
    private void showAccountTypeDialog(final SparseArray<SelectOption> options) {
        String[] typeLabels = new String[options.size()];
        int defaultIndex = 0;
        // The default is the last option whose code matches accountType, or index 0 when none
        // match.
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType) {
                defaultIndex = i;
            }
            typeLabels[i] = options.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(typeLabels, defaultIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int Index) {
                // The choice is saved under account_type_qq, which loadTradeConfig reads to
                // restore it next time.
                app.spUtils.putInt("account_type_qq", options.get(Index).code);
                accountType = options.get(Index).code;

                if (options.get(Index).code == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * 选择认证方式
     */
    private void showAuthTypeDialog(final SparseArray<SelectOption> options) {
        String[] typeLabels = new String[options.size()];
        int defaultIndex = 0;
        // Preselects the option matching authType, the same way as the account-type dialog.
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == authType) {
                defaultIndex = i;
            }
            typeLabels[i] = options.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(typeLabels, defaultIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int Index) {
                // Saved under auth_code_qq, which refreshAuthCodeView reads back. Choosing code 0
                // shows the captcha and draws a new one, while other codes hide it and clear the
                // field.
                app.spUtils.putInt("auth_code_qq", options.get(Index).code);
                authType = options.get(Index).code;

                if (options.get(Index).code == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshCaptcha();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                authTypeButton.setText(value);
            }
        });
        dialog.show();
    }

    /**
     * 完成确认书
     */
    private void showConfirmDialog(RecordSet mutualInfo) {
        int rowCount = mutualInfo.getCount();
        StringBuilder confirmText = new StringBuilder();
        // Each row adds its text plus a newline, so any row count of 1 or more makes the text
        // non-empty even when every row is blank. Only 0 rows skip the dialog.
        for (int i = 0; i < rowCount; i++) {
            mutualInfo.getNumber(i);
            String content = mutualInfo.getText(559);
            mutualInfo.getLength(1820);
            confirmText.append(content);
            confirmText.append("\n");
        }
        if (TextUtils.isEmpty(confirmText.toString())) {
            checkRiskThenLogin();
        } else {
            ConfirmDialogFragment.newInstance("确认书", confirmText.toString(),
                    new IClickCallBack() {
                        @Override
                        public void onClickCancel() {
                            // Cancelling only shows a toast. Nothing is sent and login does not
                            // continue.
                            Toast.makeText(context, "用户取消登录", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onClickOk() {
                            // Sends the agreement with the value "1" first, then goes through the
                            // same risk check used when there is no document.
                            sendMutualConfirm("1");
                            checkRiskThenLogin();
                        }
                    }).show(getFragmentManager(), "");
        }
    }

    /**
     * 完成确认书
     */
    private void sendMutualConfirm(String s) {

        // The handler is set before sending, so the reply to the agreement also reaches
        // handleResultMessage.
        app.mTradeqqNet.setHandler(handler);
        SdxInfo param = new SdxInfo();
        param.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        param.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        param.mutualValue = s;
        app.mTradeqqNet.sendMutualInfo(param);
    }

    private void showErrorDialog(String msg) {
        // While the server picker is open, new connection errors are suppressed, so it is not
        // covered. The flag is cleared when the picker closes or the next connect starts.
        if (addressDialogShowing) {
            return;
        }

        try {
            // Any dialog already showing is closed and replaced, so only the latest error message
            // is on screen.
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }

            dialogUtils = new DialogUtils(context, "提示", msg, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    // 去选择交易服务器
                    showAddressPicker();
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            DebugLog.logError(LOG_TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * 取第一个包含选中地址的条目，找不到时返回原列表
     */
    private List<String> filterAddresses(List<String> stringList, String stringValue) {
        List<String> filteredStrings = new ArrayList<String>();
        // For example, with list A, B, C and a selected address found inside both B and C, the
        // result is just B. An empty selection or no match returns the same list object that was
        // passed in.
        if (!TextUtils.isEmpty(stringValue)) {
            for (String value : stringList) {
                if (value.contains(stringValue)) {
                    filteredStrings.add(value);
                    break;
                }
            }
        }
        if (filteredStrings.size() == 0) {
            filteredStrings = stringList;
        }
        return filteredStrings;
    }

    /**
     * One config choice: label is the text shown in dialogs, and code is the value stored and
     * sent. The label defaults to an empty string.
     */
    private class SelectOption {
        public String label = "";
        public int code;
    }
}
