/*
 * Runs the sign-in screen for the trade connection held in app.mTradeqqNet. It loads the chosen
 * broker's server addresses and the account-type and security-method options from config, checks
 * the typed account, password and locally drawn captcha, then connects and sends a login request.
 * Replies come back in handleResultMessage, keyed on msg.what and msg.arg1; every sending step
 * first hands the fragment's handler to the connection. Fields such as accountName, tradePwd,
 * accountType and safeType are set on click or by config loading, and are read later when the
 * reply arrives. After acceptance, server-sent hint, risk and letter dialogs may run before
 * finishLogin saves the account, starts the heartbeat, posts LoginEvent objects and closes the
 * activity.
 */
package com.sellalia.ui.lianxun.login;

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

import trade.protocol.RequestBuilder;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.Account;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.BrokersEvent;
import com.sellalia.common.bean.BrokersInfo;
import com.sellalia.common.bean.MarkBean;
import com.sellalia.common.bean.ModfiyPwdBean;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleButtonDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.CallbackUtil;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.DeviceInfoUtil;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.DebugLog;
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

public class TradeQqLoginFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = TradeQqLoginFragment.class.getSimpleName();

    /**
     * Preference store passed to AccountStore to load, save and remove saved accounts under the
     * keys "QQ_Account" plus a slot index; it is set in findViews.
     */
    public PreferenceHelper accountStore;
    public Gson gson = new Gson();
    /**
     * Filled lazily from app.getTradeCfg() in loadAccountTypes, and read again in showBroker after
     * app.resetConfigurationFile(), so the option lists follow the broker that is selected.
     */
    private IniFile tradeConfig = null;
    private LoginProgressPopup timePopup;
    private ImageView accountManageButton;
    private EditText authCodeEdit, passwordEdit;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    /**
     * Captcha text drawn by refreshAuthCode. checkAuthCode reads it only when authCodeMode is 1
     * and safeType is 0, and initAdapter draws one whenever authCodeMode is 1.
     */
    private String authCodeText;
    private Button checkButton;
    /**
     * Account-type code taken from the saved "account_type_qq" or from the first config entry, and
     * sent as the login type; code 7 switches the label to the customer-number wording.
     */
    private int accountType;
    /**
     * Security-method code. 0 means the local image captcha, 4 sends the auth-code field as
     * safePwd, and any other code sends an empty safePwd. The retry path for message 102 also sets
     * it to 1.
     */
    private int safeType;
    /**
     * Holds either the auth-code field text read at login time, which goes to CommandPassWord
     * after reply arg1 1, or the new password from the change dialog, which goes there after reply
     * arg1 25.
     */
    private String commandPassword;
    private TextView clearButton;
    /**
     * Server list passed to connectTrade on a login click; filterAddresses narrows it to the one
     * entry that matches the user's stored server choice, when such an entry exists.
     */
    private List<String> tradeAddresses;
    private DialogUtils alertDialog;
    /**
     * True while the server picker is open; showErrorDialog returns at once while it is set, so a
     * connection error does not stack a second dialog over the picker.
     */
    private boolean addressSelecting;
    /**
     * First character of the second comma field of QQBIniURL, or "1" if that parse throws; it is
     * handed to RiskCheckActivity.
     */
    private String protocolIndex;
    private EditText accountEdit;
    private String tradePwd;
    private TextView accountTypeText;
    private Button loginButton;
    private LinearLayout minuteLayout;
    private TextView minuteText;
    private TextView brokerNameText;
    private ImageView brokerIcon;

    // 已保存的资金账号
    private String fundAccount;
    // 当前输入交易账号
    private String accountName;

    /**
     * Read from section "LoginAuthCode", key "authcode" (default 0) in findViews; only the value 1
     * shows the captcha row and makes checkAuthCode enforce it.
     */
    private int authCodeMode = -1;

    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();

    /**
     * One option parsed from a "|"-separated config list: label is token 1, and code is token 2
     * for account types or token 3 for security methods.
     */
    private static class AccountTypeItem {
        public String label = "";
        public int code;
    }

    /**
     * Keyed by position 0..n-1 in config order, so get(i) in the pickers and get(0) for the
     * defaults refer to the i-th configured option.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<AccountTypeItem>();
    private SparseArray<AccountTypeItem> authTypes = new SparseArray<AccountTypeItem>();

    /**
     * Shows the clear button only while the account field holds text; it is attached to
     * accountEdit in findViews.
     */
    TextWatcher clearTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    };

    @Override
    public int getLayoutId() {
        // When SmsSwitch is 1 and no phone number is saved, AuthCodeActivity opens with request
        // code 1 before the layout id is returned. A canceled result from it finishes the host
        // activity in onActivityResult. Request code 1 is shared with RiskCheckActivity, and only
        // resultCode 273 is treated as the risk-book reply.
        int isSmsSwitch = app.getMIniFile().getInt("SmsSwitch", "switch", 0);
        if (isSmsSwitch == 1) {
            String phone = app.spUtils.getString("phone");
            if (TextUtils.isEmpty(phone)) {
                Intent mIntent = new Intent(getActivity(), AuthCodeActivity.class);
                mIntent.putExtra("from_which_page", 9);
                startActivityForResult(mIntent, 1);
            }
        }

        return R.layout.ql_activity_login_qq;
    }

    @Override
    public void initAdapter() {
        // initBrokers may already reach loadAccountTypes through showBroker; the call below covers
        // the case where initBrokers returns early.
        initBrokers();

        loadAccountTypes();

        String lastAccount = app.spUtils.getString("account_qq");
        if (!TextUtils.isEmpty(lastAccount)) {
            fundAccount = lastAccount;
            // The field shows the masked form while the real account stays in fundAccount; onClick
            // passes both to fallbackIfMasked to resolve the name it sends. The cursor is placed
            // at the end of the text.
            accountEdit.setText(StringUtils.maskMiddle(lastAccount));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        // 时间
        String timeString = app.spUtils.getString("ProgressTimeQQ_progress");
        // A saved login duration overrides the app default and is copied into app.ProgressTimeQQ
        // so that both agree; the label appends 分钟 (minutes).
        if (!TextUtils.isEmpty(timeString)) {
            minuteText.setText(timeString + "分钟");
            app.ProgressTimeQQ = timeString;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }

        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // Recomputed here because showBroker, which also sets this list, may not have run during
        // this setup.
        tradeAddresses = filterAddresses(app.spUtils.getStringList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
    }

    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Captcha mode is read here; initAdapter later uses it to decide whether to show and draw
        // the captcha.
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);

        brokerNameText = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountEdit = rootView.findViewById(R.id.et_user);
        passwordEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeText = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        minuteLayout = rootView.findViewById(R.id.layout_loginqq_on);
        minuteText = rootView.findViewById(R.id.tv_loginqq_minute);
        accountManageButton = rootView.findViewById(R.id.iv_user);

        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);

        accountStore = PreferenceHelper.getInstance(context);
        // Restores the saved-account counter, which removeOldAccount and saveNewAccount use as the
        // highest slot index.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");

        checkButton = rootView.findViewById(R.id.bt_check);

        accountEdit.addTextChangedListener(clearTextWatcher);

        bindClicks();
    }

    /**
     * Every view here is routed to the onClick switch; the broker row uses brokerClickListener
     * instead.
     */
    protected void bindClicks() {
        loginButton.setOnClickListener(this);
        minuteLayout.setOnClickListener(this);
        accountManageButton.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * Does nothing unless login/qsdm in the app ini equals 0, and a missing key reads as -1 and
     * also skips. A non-zero "brokers_code" counts as a saved broker and is shown. The broker row
     * can be tapped only when no broker info exists or isGpLogin is false.
     */
    public void initBrokers() {
        int qsdm = app.getMIniFile().getInt("login", "qsdm", -1);
        if (qsdm != 0) {
            return;
        }
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            showBroker(app.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }

        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * Opens broker selection; the chosen broker comes back as a BrokersEvent handled in onEvent.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_account:
                    startActivity(new Intent(context, QLSelectBrokersActivity.class));
                    break;
            }
        }
    };

    /**
     * Each entry displays the field that extractToken returns for index 2 of the "|"-separated
     * string. The entry equal to app.mConnectAddress.qqAddress is marked and preselected. Choosing
     * an entry connects to a one-element list that holds only that entry. The method returns
     * without showing anything when no addresses are saved.
     */
    private void showAddressPicker() {
        List<String> stringList = app.spUtils.getStringList("addr_trade_qq");
        String selectedAddress = app.mConnectAddress.qqAddress;
        if (stringList == null || stringList.size() < 1) {
            return;
        }
        int checkedItem = 0;
        List<String> list = new ArrayList<>();
        for (int i = 0; i < stringList.size(); i++) {
            String item = stringList.get(i);
            String addr = StringUtils.extractToken(item, 2, '|');
            if (TextUtils.equals(item, selectedAddress)) {
                addr = addr + " (当前连接服务器)";
                checkedItem = i;
            }
            list.add(addr);
        }

        final List<String> addresses = stringList;
        addressSelecting = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(list, checkedItem, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String title, int pos) {
                final List<String> selected = new ArrayList<>();
                selected.add(addresses.get(pos));
                DebugLog.logInfo("address==选择==>" + selected.get(0));
                connectTrade(selected);
                addressSelecting = false;
            }
        });
        // Dismissing without a choice clears the flag so that error dialogs can show again.
        dialog.setOnDismissListener(d -> addressSelecting = false);
        dialog.show();
    }

    // 修改口令
    private void showChangePwdDialog() {
        // The dialog's confirm action hands the inflated layout to modfiyPwd, which reads the
        // three password fields from it.
        View content = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog customViewFragment = new MultiFunctionDialog(context);
        customViewFragment.setDialogTitle("修改口令");
        customViewFragment.showCustomView(content, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String title, int pos) {
                // 修改密码
                modfiyPwd(content);
            }
        });
        customViewFragment.show();
    }

    /**
     * Checks the fields in order (old, new, confirm) and stops with a toast at the first empty
     * one, then requires new to equal confirm. The new value is kept in commandPassword so the
     * arg1 25 reply can store it, and the request goes out with type 4.
     */
    public void modfiyPwd(View content) {
        EditText oldPwd = content.findViewById(R.id.et_pwd);
        EditText newPwd = content.findViewById(R.id.et_newPwd);
        EditText confirmPwd = content.findViewById(R.id.et_confirmPwd);
        String strPwd = oldPwd.getText().toString().trim();
        if (TextUtils.isEmpty(strPwd)) {
            showToast("请输入原密码");
            return;
        }
        String strNewPwd = newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(strNewPwd)) {
            showToast("请输入新密码");
            return;
        }
        String strConfirmPwd = confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(strConfirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(strNewPwd, strConfirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPassword = strNewPwd;
        sendModifyPwd(strPwd, strNewPwd, 4);
    }

    /**
     * Counts matches that may overlap, because each search restarts one past the last hit. The -2
     * sentinel makes the first search start at 0. For example, "a|b|c" with "|" gives 2, and "aaa"
     * with "aa" also gives 2.
     */
    private int countOccurrences(String sourceStr, String findStr) {
        // 初始化计数器变量
        int count = 0;
        // 初始化开始搜索的索引位置
        int index = -2;
        // 循环检查每个位置，看是否出现了查找子字符串
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            // 在源字符串中搜索查找子字符串，从索引位置+1开始搜索
            index = sourceStr.indexOf(findStr, index + 1);
            // 如果找到了查找子字符串，增加计数器
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Takes ZJZH and the trade password from the current account info, which is filled only after
     * the login reply with arg1 1, so this is usable only after that reply.
     */
    private void sendModifyPwd(String oldPwd, String newPwd, int type) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = oldPwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = type;
        app.mTradeqqNet.sendModifyPwd(modfiyPwdBean);
    }

    @Override
    public void handleResultMessage(Message msg) {
        // For what 100: arg1 0 sends the login, 1 marks the login as accepted, and 25 marks a
        // completed command-password change. What 102, 106 and 204 report failures and redraw the
        // captcha.
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 0) {
                    // 发送登录请求
                    tradePwd = passwordEdit.getText().toString().trim();
                    commandPassword = authCodeEdit.getText().toString().trim();
                    loginTrade(accountName, tradePwd, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    // Copies the values used for this attempt into the shared account info, where
                    // the change-password, mark and sdx requests later read them.
                    app.qqAccountInfo.mBasicInfo.safeType = safeType;
                    app.qqAccountInfo.mBasicInfo.accountType = accountType;
                    app.qqAccountInfo.mBasicInfo.PassWord = tradePwd;
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    // qqSdxEnable gates the chain of hint, risk and letter dialogs; without it the
                    // login completes at once through finishLogin.
                    if (app.qqSdxEnable) {
                        final String accountHint = app.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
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
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        finishLogin();
                    }
                } else if (msg.arg1 == 25) {
                    // Completes the login the same way finishLogin does, except that no sticky
                    // LoginEvent(0, 0) is posted.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    app.isTradeLogin = true;
                    postLoginSuccess();
                    // 记录登录成功的时间
                    recordLoginTime();
                    getActivity().finish();
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String resultMessage = (String) msg.obj;
                    // Retries once: when qsdm is 34, the text contains the machine-binding message
                    // and safeType is not yet 1, safeType becomes 1 and the login is resent while
                    // loading stays up. The safeType != 1 test stops a second retry.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && resultMessage.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginTrade(accountName, tradePwd, accountType);
                        return;
                    }
                    dismissLoading();
                    // Connection failures get the error dialog, whose OK opens the server picker;
                    // any other text gets a message dialog unless alertDialog is already showing.
                    if (resultMessage.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (alertDialog == null || !alertDialog.isShowing()) {
                        showMessageDialog((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 106:
                dismissLoading();
                // arg1 1 means a connection failure; otherwise any text in msg.obj is shown as a
                // toast.
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 204:
                dismissLoading();
                // Tells a missing network apart from a server that cannot be reached, so each case
                // gets its own prompt.
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:
                // The checks run in order: network, empty account, empty password, then captcha.
                // Each stops the click at the first failure, before any permission request or
                // connection.
                String account = accountEdit.getText().toString().trim();
                tradePwd = passwordEdit.getText().toString().trim();
                boolean available = DeviceInfoUtil.isNetworkAvailable(context);
                if (!available) {
                    showMessageDialog("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(account)) {
                    showToast("输入账户不能为空！");
                    return;
                }
                // fallbackIfMasked receives the typed text and the saved fundAccount; its result
                // is the name sent at login and stored afterwards.
                accountName = StringUtils.fallbackIfMasked(account, fundAccount);
                if (TextUtils.isEmpty(tradePwd)) {
                    showToast("输入密码不能为空！");
                    return;
                }

                if (!checkAuthCode()) {
                    return;
                }

                // Without READ_PHONE_STATE, the permission is requested with code 122, and
                // onRequestPermissionsResult continues the connection whether it is granted or
                // denied. Otherwise the device identifiers are read now and the connection starts.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceInfoUtil.getImei(getActivity());
                    app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    connectTrade(tradeAddresses);
                }
                break;

            case R.id.layout_loginqq_on:
                // A new popup is built on each tap; the chosen duration is saved encrypted and
                // copied to app.ProgressTimeQQ.
                timePopup = new LoginProgressPopup(getActivity(),0);
                // 设置动画效果
                timePopup.setAnimationStyle(R.style.PopupAnimation);
                if (timePopup.isShowing()) {
                    timePopup.dismiss();
                } else {
                    // 设置弹出窗体的显现
                    timePopup.showAtLocation(minuteLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    // 显示窗体标志
                    timePopup.isShowing();
                    timePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String str) {
                            minuteText.setText(str + "分钟");
                            app.spUtils.putEncryptedString("ProgressTimeQQ_progress", str);
                            app.ProgressTimeQQ = str;
                        }
                    });
                }
                break;

            case R.id.iv_user:
                // A result of 577 from this screen carries the chosen account back to
                // onActivityResult.
                Intent intent2 = new Intent(getActivity(), AccountManageActivity.class);
                intent2.putExtra("from_which_page_account", 13);
                startActivityForResult(intent2, 0);
                break;

            case R.id.iv_authCode:
                refreshAuthCode();
                break;

            case R.id.iv_accType:
                DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypes.size());
                // The picker opens only when there is more than one option to choose from.
                if (accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypeDialog(accountTypes);
                break;

            case R.id.bt_check:

                // The security-method picker likewise needs at least two configured options.
                if (authTypes.size() <= 1) {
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
     * Preselects the entry whose code equals safeType; the last match wins, and index 0 is used
     * when none match. A choice saves "auth_code_qq". Code 0 shows the captcha image with plain
     * numeric input, and any other code hides it, switches to numeric password input and clears
     * the field.
     */
    private void showAuthTypeDialog(final SparseArray<AccountTypeItem> items) {
        String[] list = new String[items.size()];

        int checkedItem = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == safeType) {
                checkedItem = i;
            }
            list[i] = items.get(i).label;
        }

        MultiFunctionDialog customViewFragment = new MultiFunctionDialog(getActivity());
        customViewFragment.showListWithSelection(list, checkedItem, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String title, int pos) {
                app.spUtils.putInt("auth_code_qq", items.get(pos).code);
                safeType = items.get(pos).code;
                if (items.get(pos).code == 0) {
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
                checkButton.setText(title);
            }
        });
        customViewFragment.show();
    }

    /**
     * Preselects the entry whose code equals accountType and saves a choice under
     * "account_type_qq"; code 7 gets the customer-number label and every other code the
     * fund-account label.
     */
    private void showAccountTypeDialog(final SparseArray<AccountTypeItem> items) {
        String[] list = new String[items.size()];

        int checkedItem = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == accountType) {
                checkedItem = i;
            }
            list[i] = items.get(i).label;
        }

        MultiFunctionDialog customViewFragment = new MultiFunctionDialog(getActivity());
        customViewFragment.showListWithSelection(list, checkedItem, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String title, int pos) {
                app.spUtils.putInt("account_type_qq", items.get(pos).code);
                accountType = items.get(pos).code;
                if (items.get(pos).code == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        customViewFragment.show();
    }

    /**
     * Passes when safeType is not 0 or captcha mode is not 1. Otherwise the text must be non-empty
     * and equal authCodeText exactly, and a mismatch draws a new code.
     */
    private boolean checkAuthCode() {
        if (safeType != 0) {
            return true;
        }
        String authCode = authCodeEdit.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        }
        if (authCode.length() < 1) {
            showMessageDialog("请输入验证码!");
            return false;
        } else if (!authCodeText.equals(authCode)) {
            showMessageDialog("验证码不正确!");
            refreshAuthCode();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Draws a new four-character code. Debug builds prefill it when safeType is 0, while other
     * builds clear the field so the user types it.
     */
    private void refreshAuthCode() {
        authCodeText = captchaGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptchaImage(authCodeText));
        captchaGenerator.createCaptchaImage(authCodeText).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(authCodeText);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();

        // A canceled result from any request finishes the host activity, whether it came from the
        // auth-code, account-manage or risk-check screen.
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 577) {
            fundAccount = data.getStringExtra("account_qq_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

        // 风险揭示书回调
        if (requestCode == 1 && resultCode == 273) {
            showConfirmDialog();
        }
    }

    private void showConfirmDialog() {
        SingleButtonDialogFragment.newInstance(
                getString(R.string.txt_tip),
                getString(R.string.lianxun_txt_test_confirm),
                new SingleButtonDialogFragment.OnOkClickListener() {
                    @Override
                    public void onOkClick(SingleButtonDialogFragment dialog) {
                        dialog.dismiss();
                    }
                }).show(getFragmentManager(), "");
    }

    /**
     * Both branches continue with connectTrade, so login goes on without the permission; denial
     * sends fixed placeholder text for IMEI and IMSI and empty ICCID and line number.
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
                    connectTrade(tradeAddresses);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(tradeAddresses);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the picker flag and shows loading. initQqTradeNet builds the connection from the
     * list, and a null result means no usable address, so loading closes. A live connection gets
     * the request at once; otherwise connect() is called, and the reply to either comes through
     * the handler set just before.
     */
    private void connectTrade(List<String> tradeServerList) {
        addressSelecting = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(tradeServerList);
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.sendRequest("20090514.01");
        } else {
            app.mTradeqqNet.connect();
        }
    }

    private void finishLogin() {
        // 需要修改口令
        if ("1".equals(app.qqAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            app.isTradeLogin = true;
            EventBus.getDefault().postSticky(new LoginEvent(0, 0));
            postLoginSuccess();
            // 记录登录成功的时间
            recordLoginTime();
            getActivity().finish();
        }
    }

    /**
     * Empty RiskInfo goes straight to finishLogin. MutualInfo supplies the dialog buttons: key 1
     * or 2 finishes the login, 3 or 4 opens the risk book, and 5 opens the letter dialog. Keys 3
     * and 4 close the dialog without finishing the login.
     */
    private void showRiskInfo() {
        String riskInfo = app.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            String mutualInfo = app.qqAccountInfo.mBasicInfo.MutualInfo;
            String title = app.qqAccountInfo.mBasicInfo.HaveCheckBox;
            bundle.putString("dialog_title", title);
            bundle.putString("dialog_button", mutualInfo);
            DebugLog.logDebug(TAG, "mutualInfoClick: mutualInfo = " + mutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    refreshAuthCode();
                    dialog.dismiss();
                    if ("1".equals(button.key) || "2".equals(button.key)) {//确认并登陆
                        finishLogin();
                    } else if ("3".equals(button.key) || "4".equals(button.key)) {//查看风险揭示书
                        String riskUrl = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(riskUrl)) {
                            // A URL starting with "http" is opened with a VIEW intent; the "https"
                            // test is covered by the first one.
                            if (riskUrl.toLowerCase().startsWith("http") || riskUrl.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(riskUrl);
                                intent.setData(content_url);
                                startActivity(intent);
                            } else {
                                try {
                                    // For a value such as "x,2abc" the index becomes "2"; a value
                                    // without a second field throws and falls back to "1".
                                    String[] protocolInfos = riskUrl.split(",");
                                    protocolIndex = protocolInfos[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                } catch (Exception e) {
                                    protocolIndex = "1";
                                }
                                try {
                                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("protical_index", protocolIndex);
                                    bundle.putInt("from_where", 1);
                                    intent.putExtras(bundle);
                                    // Request code 1 with result 273 brings the reply back to
                                    // onActivityResult, which shows showConfirmDialog.
                                    startActivityForResult(intent, 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if ("5".equals(button.key)) {// 查看信函
                        showLetterDialog(button.key);
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            finishLogin();
        }
    }

    /**
     * Saves the account name encrypted and rebuilds the saved-account slots. The heartbeat starts
     * on a new thread so this method does not block, and LoginEvent(1, 3) is then posted.
     */
    private void postLoginSuccess() {
        app.spUtils.putEncryptedString("account_qq", accountName);
        removeOldAccount();
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
            }
        }).start();

        EventBus.getDefault().post(new LoginEvent(1, 3));
    }

    private void recordLoginTime() {
        String loginTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        DebugLog.logError("当前时间：" + loginTime);
        // Stored as a local-time string in the pattern shown, under "login_time_qq".
        app.spUtils.putEncryptedString("login_time_qq", "" + loginTime);
    }

    /**
     * Scans slots 0..COUNTQQ and removes the first slot whose accName equals accountName, so the
     * same account is not kept twice. saveNewAccount then stores the account in the next slot and
     * the count is saved. Example: with COUNTQQ 2 and the account in slot 1, slot 1 is removed,
     * QQ_Account3 is written and 3 is saved.
     */
    private void removeOldAccount() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i) == null) {
            } else if (TextUtils.equals(AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i).accName, accountName)) {
                AccountStore.removeAccount(accountStore, "QQ_Account" + i);
                break;
            }
        }
        saveNewAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    private void saveNewAccount() {
        // The counter rises before it is used as the key, so each save lands one slot past the
        // highest index.
        app.COUNTQQ++;
        Account account = new Account();
        String name = accountName;
        String key = tradePwd;
        account.accName = name;
        account.accPwd = key;
        // Keeps each shareholder account number from gdzhList as a Shares entry on the saved
        // account.
        for (AccountInfo.StockHolderInfo info : app.qqAccountInfo.gdzhList) {
            String zhlx = info.gdzh;
            Shares shares = new Shares();
            shares.shaName = zhlx;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, accountStore, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * Suppressed while the server picker is open. Any dialog already showing is replaced, OK opens
     * the server picker, and exceptions from building or showing the dialog are only logged.
     */
    private void showErrorDialog(String errorMessage) {
        if (addressSelecting) {
            return;
        }
        try {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.cancel();
                alertDialog.dismiss();
                alertDialog = null;
            }
            alertDialog = new DialogUtils(context, "提示", errorMessage, null, true);
            alertDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    alertDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressPicker();
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Receives the broker picked on the selection screen on the main thread; a null broker is
     * ignored, and a valid one is shown and saved under "brokers_code" and "brokers_name".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent brokersEvent) {
        final BrokersInfo brokersInfo = brokersEvent.getBrokers();
        if (brokersInfo == null) {
            return;
        }
        showBroker(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }

    private void showBroker(BrokersInfo brokersInfo) {
        brokerNameText.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;
        String pictureName = "appicon_" + brokersInfo.qsdm;
        // The icon resource name is "appicon_" plus qsdm; when no such mipmap exists,
        // getIdentifier returns 0 and the default login icon is used.
        int imgId = getResources().getIdentifier(pictureName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(imgId);

        // 合并服务端下发的地址与本地 brokers.cfg 中的地址
        HashSet<String> list = new HashSet<>();

        String serverAddrs = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrs)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrs);
            // The number of "|" characters caps the addrN keys tried: a value with three "|" tries
            // addr1 to addr3, and the loop stops early at the first empty field.
            int size = countOccurrences(serverAddrs, "|");
            for (int j = 1; j <= size; j++) {
                String addr = StringUtils.extractField(serverAddrs, "addr" + j, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }

                if (addr.contains(brokersInfo.qsName) && !addr.contains("股票")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + addr);
                    list.add(addr);
                }
            }
        }

        IniFile brokersConfig = new IniFile();
        String config = brokersConfig.readAsset(context, "brokers.cfg");
        brokersConfig.parse(config);
        String addrList = brokersConfig.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int size = countOccurrences(addrList, "|");
        for (int i = 1; i <= size; i++) {
            String addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }

            if (addr.contains(brokersInfo.qsName) && !addr.contains("股票")) {
                DebugLog.logInfo(TAG, "localaddr:" + addr);
                list.add(addr);
            }
        }

        List<String> stringList = new ArrayList<>();
        stringList.addAll(list);
        for (String s : stringList) {
            DebugLog.logInfo(TAG, "Final addr--->" + s);
        }
        // The merged list is saved before filtering, so the server picker always offers the whole
        // list.
        app.spUtils.putStringList(stringList, "addr_trade_qq");
        tradeAddresses = filterAddresses(stringList, app.spUtils.getString("select_addr_trade_qq"));
        // The trade config is reloaded for the new broker, then the option lists are rebuilt from
        // it.
        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();
        loadAccountTypes();
    }

    /**
     * With a non-empty preferred address, the first entry containing it is kept. With no match, or
     * no preferred address, the given list itself is returned unchanged.
     */
    private List<String> filterAddresses(List<String> serverAddresses, String newServerAddress) {
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(newServerAddress)) {
            for (String serverAddress : serverAddresses) {
                if (serverAddress.contains(newServerAddress)) {
                    list.add(serverAddress);
                    break;
                }
            }
        }
        if (list.size() == 0) {
            return serverAddresses;
        } else {
            return list;
        }
    }

    /**
     * Reads the "账号类型" and "安全方式" lists and "base"/"ver" from the trade config; each "|" piece
     * becomes one option. The saved account type, or else the first option, sets accountType and
     * its label, and updateAuthCodeView then sets safeType.
     */
    private void loadAccountTypes() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        String accounts = tradeConfig.getValue("login", "账号类型", "");
        String safeText = tradeConfig.getValue("login", "安全方式", "");
        app.fileVersion = tradeConfig.getValue("base", "ver", "");

        DebugLog.logInfo(TAG, "账号类型:" + accounts);
        DebugLog.logInfo(TAG, "安全方式:" + safeText);
        String[] accountCfg = accounts.split("\\|");

        accountTypes.clear();
        if (accountCfg.length > 0) {

            for (int i = 0; i < accountCfg.length; i++) {
                AccountTypeItem item = new AccountTypeItem();

                item.label = StringUtils.extractToken(accountCfg[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(accountCfg[i], 2, ',');
                StringUtils.parseIntAtIndex(accountCfg[i], 3, ',');

                accountTypes.put(i, item);
            }
        }

        // -1 means no account type has been chosen yet, so the first configured option is used.
        int lastAccountType = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (lastAccountType == -1) {
            lastAccountType = accountTypes.get(0).code;
        }
        if (lastAccountType == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }

        accountType = lastAccountType;

        String[] safeTextCfg = safeText.split("\\|");

        authTypes.clear();
        if (accountCfg.length > 0) {

            for (int i = 0; i < safeTextCfg.length; i++) {
                AccountTypeItem item = new AccountTypeItem();

                item.label = StringUtils.extractToken(safeTextCfg[i], 1, ',');
                // For security methods the code is token 3, unlike account types, which use token
                // 2.
                item.code = StringUtils.parseIntAtIndex(safeTextCfg[i], 3, ',');
                StringUtils.parseIntAtIndex(safeTextCfg[i], 2, ',');

                authTypes.put(i, item);
            }
        }

        updateAuthCodeView();
    }

    /**
     * Uses the saved "auth_code_qq", or else the first option. A single option forces its code,
     * and the selector button is hidden when that code is 0. With several options the button shows
     * the matching label. safeType takes checkCode even when the saved code matches no option.
     */
    private void updateAuthCodeView() {
        if (authTypes.size() > 0) {
            int checkCode = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (checkCode == -1) {
                checkCode = authTypes.get(0).code;
            }

            if (authTypes.size() == 1) {
                checkCode = authTypes.get(0).code;
                if (authTypes.get(0).code == 0) {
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
                    if (authTypes.get(i).code == checkCode) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (checkCode == 0) {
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
            safeType = checkCode;
        }
    }

    /**
     * doTradeLogin runs through CallbackUtil.execute, and the device IP address is read inside
     * that callback.
     */
    public void loginTrade(final String name, final String pwd, final int accType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                doTradeLogin(name, pwd, accType, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Builds the request from the arguments, the saved phone, the identifiers gathered at click or
     * permission time, the branch code and the device model and OS. safePwd carries the auth-code
     * field only when safeType is 4. After sending, the same bean is stored encrypted as JSON
     * under "qqlogin_info".
     */
    private void doTradeLogin(String name, String pwd, int accType, String ipAddress) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = accType;
        bean.att = 6;
        bean.market = 0;

        bean.account = name;// 资金账号
        bean.tradePwd = pwd;// 交易密码
        bean.phone = app.spUtils.getString("phone");
        bean.ip = ipAddress;
        bean.mac = DeviceInfoUtil.getMacAddress(context);
        bean.imei = app.IMEI;
        bean.imsi = app.IMSI;
        bean.iccid = app.ICCID;
        bean.lineNumber = app.LINENUMBER;
        bean.version = "V5.4.0.63(20210309)";
        bean.code_yyb = app.yybCode;
        bean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (safeType == 4) {
            bean.safeType = safeType;
            bean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            bean.safeType = safeType;
            bean.safePwd = "";
        }
        bean.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendLogin(bean);

        Gson gson = new Gson();
        String json = gson.toJson(bean);
        app.spUtils.putEncryptedString("qqlogin_info", json);

    }

    /**
     * Joins the two letter parts; when they are empty the login finishes at once. Confirming sends
     * a mark request and an sdx request with the button key, ignores any exception from them, and
     * then finishes the login in every case.
     */
    private void showLetterDialog(final String mutualValue) {
        Bundle bundle = new Bundle();
        // 拼接信函内容
        String appealContent = app.qqAccountInfo.mBasicInfo.LetterContentOne + app.qqAccountInfo.mBasicInfo.LetterContentTwo;

        if (TextUtils.isEmpty(appealContent)) {

            finishLogin();
        } else {
            bundle.putString("dialog_title", getString(R.string.lianxun_txt_confirm_title));
            bundle.putString("dialog_content", appealContent);
            bundle.putString("dialog_button", "5,确认|");
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    try {
                        MarkBean mark = new MarkBean();
                        mark.mutualValue = "y";
                        // Line breaks are stripped from RiskMark before it is sent.
                        mark.riskMark = app.qqAccountInfo.mBasicInfo.RiskMark.replace("\r", "").replace("\n", "");
                        mark.elecSign = "1";
                        mark.account = app.qqAccountInfo.mBasicInfo.ZJZH;
                        mark.password = app.qqAccountInfo.mBasicInfo.PassWord;
                        sendMarkBean(mark);
                        sendSdxInfo(mutualValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    refreshAuthCode();
                    dialog.dismiss();
                    finishLogin();
                }
            });
            dialog.show(getFragmentManager(), "");
        }
    }

    /**
     * Re-registers the handler so that a reply to the mark request reaches handleResultMessage.
     */
    private void sendMarkBean(MarkBean bean) {
        app.mTradeqqNet.setHandler(handler);
        RequestBuilder.sendMarkRequest(app.mTradeqqNet, bean);
    }

    /**
     * mutualValue carries the key of the letter-dialog button, "5" when called from
     * showLetterDialog.
     */
    private void sendSdxInfo(String value) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = value;
        app.mTradeqqNet.requestSdx4(sdxInfo);
    }
}
