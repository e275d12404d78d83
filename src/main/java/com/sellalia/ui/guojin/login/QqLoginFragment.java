/*
 * Runs the login screen for the trade connection held in app.mTradeqqNet. It loads account-type
 * and security-mode choices from the trade config, restores the last account, checks the typed
 * input, then connects through connectTrade. Replies arrive through the inherited handler in
 * handleResultMessage, which sends the login, shows optional hint, risk and evaluation dialogs,
 * and ends in proceedAfterLogin or a forced command-password change. The fields accountName,
 * password, accountType, safeType and commandPwd are filled when the user acts and read later when
 * replies arrive, so they form the state the steps share. A broker choice arrives as a
 * BrokersEvent and rebuilds the server list and the config-driven lists.
 */
package com.sellalia.ui.guojin.login;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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
import trade.protocol.TradeRequestSender;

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
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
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
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the one click listener for every view bound in bindClickListeners and dispatches by
 * view id in onClick. Trade-net replies are handled in handleResultMessage, because each request
 * first installs the inherited handler on app.mTradeqqNet.
 */
public class QqLoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = QqLoginFragment.class.getSimpleName();

    /**
     * Passed to AccountStore to read and write the saved account entries, which are keyed
     * QQ_Account0, QQ_Account1 and so on up to app.COUNTQQ.
     */
    public Gson gson = new Gson();

    /**
     * Loaded from LoginAuthCode/authcode in findViews. Any value other than 1 hides the captcha
     * row, and validateAuthCode then skips the captcha check.
     */
    private int authCodeMode = -1;  //为1时显示验证码

    private TextView clearButton;    //清空账号数据
    private LinearLayout loginQqLayout;
    private EditText accountInput;//交易账号
    private EditText passwordInput;//交易密码
    private TextView accountTypeText;//账户类型
    private TextView brokerName;//券商名称
    private ImageView brokerIcon;//券商图标
    private ImageView userIcon;
    private ImageView authCodeImage;//验证码图片
    private EditText authCodeInput;//安全方式
    private TextView minuteText;
    private Button loginButton;    //登录按钮
    private Button checkButton;    //安全方式
    private RelativeLayout authCodeLayout;    //安全方式
    public PreferenceHelper accountStore; //保存登录账户用户数据

    /**
     * Makes the four-character captcha in refreshAuthCode. The last text it generated stays in
     * authCode, and validateAuthCode compares the input against it.
     */
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    private LoginProgressPopup popupWindow;
    private IniFile tradeCfg = null;
    /**
     * The address list that connectTrade receives on login. initAdapter sets it, and setBrokerInfo
     * sets it again each time it rebuilds addr_trade_qq.
     */
    private List<String> serverAddresses;

    /**
     * Code of the chosen account type. Code 7 labels the field as a customer number and any other
     * code labels it as a fund account. doLogin sends it as the login type.
     */
    private int accountType;  //账号类型
    /**
     * Code of the chosen security mode. 0 selects the local image captcha. 4 makes doLogin send
     * the typed security input as safePwd. The remaining codes come only from the config list.
     */
    private int safeType;      //安全方式
    /**
     * The unmasked account, restored from preferences or from AccountManageActivity. The input
     * shows only the masked form, so the real value has to be kept here for fallbackIfMasked.
     */
    private String accountZjzh;//资金账号
    private String accountName;  //交易账号
    private String password;  //交易密码
    private DialogUtils dialogUtils;//提示对话框
    private String authCode;  //验证码
    private String commandPwd;  //认证口令
    /**
     * Keyed by position 0..n-1, so get(i) and the dialog's position both index the same entry.
     */
    private SparseArray<SelectItem> accountTypes = new SparseArray<>();//账户类型
    private SparseArray<SelectItem> authCodeTypes = new SparseArray<>();//安全方式
    /**
     * While this is true, showErrorDialog does nothing, so a connection error cannot cover the
     * server chooser. The flag is cleared when the chooser closes or the next connect starts.
     */
    private boolean addressDialogShowing;

    /**
     * Before it returns the layout, checks two conditions: if SmsSwitch is on and no phone is
     * stored, it opens AuthCodeActivity with request code 1. onActivityResult finishes the host
     * activity if any launched screen comes back cancelled.
     */
    @Override
    public int getLayoutId() {
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_qq;
    }

    /**
     * Binds the views and reads authCodeMode. app.COUNTQQ is reloaded from QQACCOUNTVELUE here, so
     * that saveAccountInfo writes after the highest slot already stored.
     */
    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        brokerName = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountInput = rootView.findViewById(R.id.et_user);
        passwordInput = rootView.findViewById(R.id.et_pwd);
        accountTypeText = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginQqLayout = rootView.findViewById(R.id.layout_loginqq_on);
        minuteText = rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeInput = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);
        accountStore = PreferenceHelper.getInstance(context);
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = rootView.findViewById(R.id.bt_check);
        accountInput.addTextChangedListener(clearWatcher);
        bindClickListeners();
    }

    protected void bindClickListeners() {
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * Order matters. initBrokers may call setBrokerInfo, which itself runs initAccountTypes. The
     * direct call that follows then rebuilds both lists from whatever trade config is current.
     */
    @Override
    public void initAdapter() {
        initBrokers();
        initAccountTypes();
        String account = app.spUtils.getString2("account_qq");
        // Only the masked form is shown. The raw value goes into accountZjzh so that the login can
        // still use it when the field is left untouched.
        if (!TextUtils.isEmpty(account)) {
            accountZjzh = account;
            accountInput.setText(StringUtils.maskMiddle(account));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
        // A time saved earlier by the progress popup takes priority and is copied into
        // app.ProgressTimeQQ. Without one, the app's in-memory value is shown.
        String time = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(time)) {
            minuteText.setText(time + "分钟");
            app.ProgressTimeQQ = time;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }
        if (authCodeMode == 1) {  //显示验证码模块
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // This must run after initBrokers, because choosing a broker there rewrites addr_trade_qq. If
        // a server was selected, only the first address containing it is used; otherwise all
        // stored addresses are used.
        serverAddresses = filterAddresses(app.spUtils.getStringList("addr_trade_qq"), app.spUtils.getString2("select_addr_trade_qq"));
    }


    /**
     * Fills accountTypes and authCodeTypes from the pipe-separated 账号类型 and 安全方式 values in the
     * config's login section. Each entry is comma-separated. For account types, token 1 is the
     * label and token 2 is the code. For security modes, the code is read from token 3 instead.
     */
    private void initAccountTypes() {
        // Loaded lazily. setBrokerInfo replaces tradeCfg after resetting the configuration, so a
        // later call parses the new broker's file.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        final String loginType = tradeCfg.getValue("login", "账号类型", "");
        String authcodeType = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        DebugLog.logInfo(TAG, "账号类型:" + loginType);
        DebugLog.logInfo(TAG, "安全方式:" + authcodeType);

        // An empty config value still splits into one empty entry, because "".split returns an
        // array of length one. So the loop runs at least once and list entry 0 exists.
        String[] loginTypes = loginType.split("\\|");
        accountTypes.clear();
        if (loginTypes.length > 0) {
            for (int i = 0; i < loginTypes.length; i++) {
                SelectItem selectItem = new SelectItem();
                selectItem.label = StringUtils.extractToken(loginTypes[i], 1, ',');
                selectItem.code = StringUtils.parseIntAtIndex(loginTypes[i], 2, ',');
                StringUtils.parseIntAtIndex(loginTypes[i], 3, ',');
                accountTypes.put(i, selectItem);
            }
        }
        // -1 means nothing was saved, and the first parsed code becomes the default. For example,
        // with no saved value and a first entry whose code is 7, the customer-number label is
        // shown.
        int account_type = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (account_type == -1)
            account_type = accountTypes.get(0).code;
        if (account_type == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = account_type;

        // Security modes are parsed the same way, but their code comes from token 3.
        // updateAuthCodeView must run after the list is filled, because it reads entry 0 and the
        // saved choice.
        String[] authCodeTypes1 = authcodeType.split("\\|");
        // The auth types are cleared before refilling, as the account types were above.
        authCodeTypes.clear();
        if (loginTypes.length > 0) {
            for (int i = 0; i < authCodeTypes1.length; i++) {
                SelectItem selectItem1 = new SelectItem();
                selectItem1.label = StringUtils.extractToken(authCodeTypes1[i], 1, ',');
                selectItem1.code = StringUtils.parseIntAtIndex(authCodeTypes1[i], 3, ',');
                StringUtils.parseIntAtIndex(authCodeTypes1[i], 2, ',');
                authCodeTypes.put(i, selectItem1);
            }
        }
        updateAuthCodeView();
    }

    /**
     * Removes the first saved slot, QQ_Account0 through QQ_Account<COUNTQQ> inclusive, whose name
     * equals accountName. It then saves the current account in a new slot, so a repeat login moves
     * its entry to the newest slot instead of adding a duplicate. Example: with COUNTQQ at 2 and
     * the account in slot 1, slot 1 is removed, COUNTQQ becomes 3, and the entry is written as
     * QQ_Account3.
     */
    private void clearStoredAccount() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i).accName, accountName)) {
                    AccountStore.removeAccount(accountStore, "QQ_Account" + i);
                    break;
                }
            }
        }
        saveAccountInfo();
        // The raised counter is stored so that findViews resumes from it on the next visit.
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Sets up the security input from authCodeTypes. With a single mode, that mode is forced
     * whatever was saved. With several, the saved auth_code_qq code is used, falling back to the
     * first code, and its label is shown. Code 0 means the image captcha with plain numeric input.
     * Any other code hides the image and uses a cleared numeric password field. An empty list
     * leaves the views unchanged.
     */
    private void updateAuthCodeView() {
        if (authCodeTypes.size() > 0) {
            int type = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (type == -1)
                type = authCodeTypes.get(0).code;
            safeType = type;
            // With only one mode there is nothing to switch to. For code 0 the switch button is
            // hidden; otherwise it stays visible and just shows the mode's label.
            if (authCodeTypes.size() == 1) {
                safeType = authCodeTypes.get(0).code;
                if (authCodeTypes.get(0).code == 0) {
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
            } else {
                // If the saved code is not in the list, the button keeps its previous text, but
                // safeType still holds the saved code.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).code == type) {
                        checkButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                if (type == 0) {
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
            }

        }
    }

    /**
     * Records the login moment in local time in the yyyy-MM-dd HH:mm:ss pattern, encrypted under
     * login_time_qq.
     */
    private void saveLoginTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(new Date());
        DebugLog.logError("当前时间：" + date);
        app.spUtils.putEncryptedString("login_time_qq", date + "");
    }

    /**
     * COUNTQQ is raised before saving, so each call writes a fresh slot. The share list gets one
     * Shares for each stockholder code in app.qqAccountInfo.gdzhList, so that list has to be
     * filled before this runs.
     */
    private void saveAccountInfo() {
        app.COUNTQQ++;
        Account account = new Account();
        account.accName = accountName;
        account.accPwd = password;
        for (AccountInfo.StockHolderInfo stockHolderInfo : app.qqAccountInfo.gdzhList) {
            String gdzh = stockHolderInfo.gdzh;
            Shares lostShares = new Shares();
            lostShares.shaName = gdzh;
            account.lst.add(lostShares);
        }
        AccountStore.saveAccount(account, gson, accountStore, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * The dialog's confirm callback passes the inflated view to modfiyPwd, which reads the three
     * password fields from it.
     */
    private void showChangePwdDialog() {
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(context);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(dialogView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String content, int position) {
                modfiyPwd(dialogView);
            }
        });
        dialog.show();
    }

    /**
     * Checks, in order, that the old, new and confirm fields are non-empty after trimming, then
     * that new equals confirm. The first check that fails shows a toast and stops. On success it
     * sends a change request with password type 4.
     */
    public void modfiyPwd(View view) {
        EditText etPwd = view.findViewById(R.id.et_pwd);
        EditText etNewPwd = view.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = view.findViewById(R.id.et_confirmPwd);
        String oldPwd = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = etNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = etConfirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Must be set before the request, because the arg1 25 reply copies commandPwd into
        // mBasicInfo as the new command password.
        commandPwd = newPwd;
        changePassword(oldPwd, newPwd, 4);
    }

    /**
     * 修改密码
     */
    private void changePassword(String pwd, String newPwd, int pwdType) {
        // The handler is attached again so the reply reaches handleResultMessage. The request
        // carries the ZJZH and trade password that were stored in mBasicInfo when login succeeded.
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean sendPwdBean = new ModfiyPwdBean();
        sendPwdBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sendPwdBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sendPwdBean.pwd = pwd;
        sendPwdBean.newPwd = newPwd;
        sendPwdBean.pwdType = pwdType;
        app.mTradeqqNet.requestModifyPwd(sendPwdBean);
    }

    /**
     * Lists the stored addr_trade_qq entries, each shown by its token 2 with '|' as the separator.
     * The entry equal to the current qqAddress is marked and preselected. With no stored addresses
     * it returns without showing anything.
     */
    private void showAddressDialog() {
        final String selectAddr = this.app.mConnectAddress.qqAddress;
        final List<String> addresses = this.app.spUtils.getStringList("addr_trade_qq");
        if (addresses == null || addresses.size() < 1) {
            return;
        }
        List<String> names = new ArrayList<>();
        int defIndex = 0;
        int index = 0;
        for (String address : addresses) {
            String name = StringUtils.extractToken(address, 2, '|');
            if (TextUtils.equals(address, selectAddr)) {
                defIndex = index;
                name = name + " (当前连接服务器)";
            }
            names.add(name);
            index++;
        }
        // Set before the dialog appears, so error dialogs triggered while the chooser is open are
        // suppressed by showErrorDialog.
        addressDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this.context);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(names, defIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String name, int position) {
                List<String> address = new ArrayList<>();
                // Only the chosen entry is passed on, so the reconnect tries that one server
                // alone.
                address.add(addresses.get(position));
                DebugLog.logInfo("address==选择==>" + address.get(0));
                connectTrade(address);
                addressDialogShowing = false;
            }
        });
        dialog.setOnDismissListener(d -> addressDialogShowing = false);
        dialog.show();
    }

    /**
     * Narrows the list to one server if a saved selection matches. Example: with entries "A|x" and
     * "B|y" and selection "B", the result is just "B|y". With selection "C" or an empty selection,
     * the original list object is returned unchanged.
     */
    private List<String> filterAddresses(List<String> allAddresses, String selectedAddress) {
        List<String> addresses = new ArrayList<>();
        if (!TextUtils.isEmpty(selectedAddress)) {
            for (String address : allAddresses) {
                if (address.contains(selectedAddress)) {
                    addresses.add(address); // 只保留第一个包含所选地址的地址
                    break;
                }
            }
        }
        if (addresses.size() == 0) {
            return allAddresses;
        }
        return addresses;
    }

    /**
     * Rebuilds the trade net for the given addresses and reports an error if no net could be made.
     * An existing connection gets the version string directly; otherwise connect() is called. In
     * both cases the reply comes to handleResultMessage, where what 100 with arg2 146 and arg1 0
     * starts loginAsync.
     */
    private void connectTrade(List<String> addresses) {
        // Clears the chooser flag, so errors from this new attempt can show their dialog again.
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addresses);
        TradeRequestSender tradeNet = app.mTradeqqNet;
        // A null net after initQqTradeNet means no usable address, so the loading indicator opened
        // just above is closed again.
        if (tradeNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        tradeNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.sendVersion("20090514.01");
        }
    }

    /**
     * A cancelled result finishes the host activity, whichever screen returned it. Result 577
     * carries an account picked in the manager: it is kept raw in accountZjzh and shown masked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == getActivity().RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 577) {
            accountZjzh = data.getStringExtra("account_qq_zjzh");
            accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_login_trade) {
            // The password is stored in the field right away, because handleResultMessage copies
            // it into mBasicInfo once login succeeds.
            String account = accountInput.getText().toString().trim();
            password = passwordInput.getText().toString().trim();
            // Checks run in this order: network, account, password, then captcha. Only the first
            // failure is reported.
            if (!DeviceInfoUtil.isNetworkAvailable(this.context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            }
            // The field may show masked text. Both the typed text and the stored raw account are
            // passed, and StringUtils decides which becomes the login name.
            accountName = StringUtils.fallbackIfMasked(account, accountZjzh);
            if (TextUtils.isEmpty(password)) {
                showToast("输入密码不能为空！");
                return;
            }

            if (!validateAuthCode()) {
                return;
            }
            // Device identifiers are read only when READ_PHONE_STATE is already granted. Otherwise
            // permission is requested with code 122, and onRequestPermissionsResult then connects
            // whatever the user answers.
            if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(this.getActivity());
                app.IMSI = DeviceInfoUtil.getSubscriberId(this.getActivity());
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(this.getActivity());
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(this.getActivity());
                connectTrade(serverAddresses);
            }
        } else if (i == R.id.layout_loginqq_on) {
            popupWindow = new LoginProgressPopup(getActivity(), 0);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                // The chosen minute value updates the label, the encrypted ProgressTimeQQ_progress
                // preference and app.ProgressTimeQQ, which is where initAdapter restores it from.
                popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String minute) {
                        minuteText.setText(minute + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", minute);
                        app.ProgressTimeQQ = minute;
                    }
                });
            }
        } else if (i == R.id.iv_user) {
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            // A pick made there comes back as result code 577 in onActivityResult.
            startActivityForResult(intent, 0);
        } else if (i == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (i == R.id.iv_accType) {
            DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypes.size());
            // With one account type or none, there is no choice to offer, so no dialog is shown.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (i == R.id.bt_check) {
            // The security-mode switcher is likewise shown only when more than one mode is
            // configured.
            if (authCodeTypes.size() <= 1) {
                return;
            }
            showAuthCodeTypeDialog(authCodeTypes);
        } else if (i == R.id.tv_clear) {
            // Emptying the field lets clearWatcher hide the clear button. accountZjzh is left as
            // it was.
            accountInput.setText("");
        }
    }

    /**
     * Handled on the main thread. Null brokers are ignored. setBrokerInfo rebuilds the server
     * list, and the broker's code and name are saved so initBrokers can restore them next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null)
            return;
        setBrokerInfo(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }

    /**
     * One parsed config entry: the text shown in the chooser and the numeric code sent to the
     * server or stored in preferences.
     */
    private class SelectItem {
        public String label = "";
        public int code;
    }

    /**
     * Both outcomes go on to connectTrade. If permission is denied, fixed marker texts stand in
     * for IMEI and IMSI, and ICCID and line number are sent empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 已授权读取手机状态
                    app.IMEI = DeviceInfoUtil.getImei(context);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(context);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(context);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(context);
                    connectTrade(serverAddresses);
                } else {
                    // 用户取消授权
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(serverAddresses);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Broker choice applies only when login/qsdm in the app ini is 0. A saved brokers_code other
     * than 0 restores that broker through setBrokerInfo, while 0 means none has been chosen yet.
     * The broker row opens the picker while no broker is set or app.isGpLogin is false.
     */
    public void initBrokers() {
        if (app.getMIniFile().getInt("login", "qsdm", -1) == 0) {  //qsdm=0时允许选择券商
            if (app.spUtils.getInt("brokers_code") != 0) {
                app.mBrokersInfo = new BrokersInfo();
                app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
                setBrokerInfo(app.mBrokersInfo);
            } else {
                brokerName.setText("请选择券商");
            }
            rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

            if (app.mBrokersInfo == null || !app.isGpLogin) {
                rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }
    }

    /**
     * Shows the clear button only while the account field holds text, checking the length after
     * each edit.
     */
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
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * 券商选择监听事件初始化
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The listener is attached only to the broker row in initBrokers, and it opens the
            // broker picker from there.
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Dispatches trade-net messages by their what code. 100 carries replies told apart by arg1 and
     * arg2. 102 carries an error text. 106 clears the login flag. 204 reports a connection error.
     * Every error branch draws a fresh captcha, so a code that was shown before cannot be reused.
     */
    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // The inputs are read again here, so the values sent are the ones on screen when
                // the connection reply arrives.
                if (msg.arg2 == 146 && msg.arg1 == 0) {
                    password = passwordInput.getText().toString().trim();
                    commandPwd = authCodeInput.getText().toString().trim();
                    loginAsync(accountName, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    app.qqAccountInfo.mBasicInfo.safeType = safeType;
                    app.qqAccountInfo.mBasicInfo.accountType = accountType;
                    app.qqAccountInfo.mBasicInfo.PassWord = password;
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    // With qqSdxEnable set, a non-empty AccountHint is shown first and its button
                    // leads on to showRiskInfo. Without the flag, the login finishes through
                    // proceedAfterLogin.
                    if (app.qqSdxEnable) {
                        final String accountHint = app.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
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
                        proceedAfterLogin();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isTradeLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    getActivity().finish();
                } else if (msg.arg2 == 18 && msg.arg1 == 0 && msg.obj instanceof RecordSet) {
                    showEvaluationDialog(app.qqAccountInfo.mBasicInfo.Compwdforcmodiflag);
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String str = (String) msg.obj;
                    // When the app ini's qsdm is 34 and the error says the account is
                    // machine-bound, the login is retried with safeType 1. The safeType != 1 guard
                    // means this retry happens only once.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34
                            && str.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginAsync(accountName, password, accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection failure uses showErrorDialog, whose OK button opens the server
                    // chooser. Other texts get a plain message dialog.
                    if (str.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // Skips the message dialog while an error dialog is still open, so the two do
                    // not stack.
                    if (dialogUtils == null || !dialogUtils.isShowing()) {
                        showMessageDialog((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 106:
                app.isTradeLogin = false;
                dismissLoading();
                // arg1 1 is treated as a connection failure and opens the error dialog. Any other
                // value shows the attached text, if there is one, as a toast.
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
                // The error dialog appears only while the network is up. Without a network only a
                // toast is shown, since choosing another server would not help.
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
            default:
                break;
        }
    }

    /**
     * Counts matches by restarting indexOf one past each hit. The -2 sentinel marks the first
     * pass, so the first search starts at 0. Example: "a|b|c" with "|" finds index 1, then index
     * 3, then -1, and returns 2.
     */
    private int countOccurrences(String str, String substr) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            index = (index == -2) ? -1 : index;
            index = str.indexOf(substr, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Shows the broker's name and the icon appicon_<qsdm>, falling back to login_icon when
     * getIdentifier returns 0. It then gathers the broker's servers from the addr_list preference
     * and the bundled brokers.cfg. A HashSet merges both sources, so an entry found in both is
     * kept once and the config order is lost.
     */
    private void setBrokerInfo(BrokersInfo brokersInfo) {
        this.brokerName.setText(brokersInfo.qsName);
        this.app.mBrokersInfo = brokersInfo;
        String brokersImage = "appicon_" + brokersInfo.qsdm;
        int imgId = getResources().getIdentifier(brokersImage, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);

        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        Set<String> localAddress = new HashSet<>();

        //从addr_list中读取一次地址
        String serverAddrList = app.spUtils.getString2("addr_list");
        // Entries are looked up as addr1, addr2 and so on, up to the number of '|' characters. For
        // example, three '|' lead to tries of addr1 to addr3. The first empty lookup ends the scan
        // early.
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            int lines = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= lines; i++) {
                String addr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                // Only entries whose text contains the broker name and not "股票" are kept. Each
                // is stored whole.
                if (addr.contains(brokersInfo.qsName) && !addr.contains("股票")) {
                    // Entries whose text contains the broker name but not "股票" are kept.
                    DebugLog.logInfo(TAG, "serveraddr:" + addr);
                    localAddress.add(addr);
                }
            }
        }

        //从默认地址列表中读取一遍地址
        IniFile iniFile = new IniFile();
        // The bundled asset is parsed on every call and filtered by the same rules as the
        // preference list above.
        iniFile.parse(iniFile.readAsset(context, "brokers.cfg"));
        String addrList = iniFile.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int lines = countOccurrences(addrList, "|");
        for (int i = 1; i <= lines; i++) {
            String addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(brokersInfo.qsName) && !addr.contains("股票")) {
                DebugLog.logInfo(TAG, "localaddr:" + addr);
                localAddress.add(addr);
            }
        }

        //将set结构转为list
        List<String> addrs = new ArrayList<>();
        // The list follows the set's iteration order. This is the order stored in addr_trade_qq
        // and offered by showAddressDialog.
        addrs.addAll(localAddress);
        for (String str : addrs) {
            DebugLog.logInfo(TAG, "Final addr--->" + str);
        }

        // The stored list is replaced before filtering, so a saved select_addr_trade_qq is matched
        // against this broker's servers only.
        app.spUtils.putStringList(addrs, "addr_trade_qq");
        serverAddresses = filterAddresses(addrs, app.spUtils.getString2("select_addr_trade_qq"));
        // tradeCfg is fetched again after resetConfigurationFile, so that initAccountTypes parses
        // the refreshed config and not the object cached in the field.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        initAccountTypes();
    }

    /**
     * Preselects the entry whose code equals safeType, or entry 0 if none matches. A pick is saved
     * to auth_code_qq and updates safeType and the input. Code 0 also draws a new captcha, because
     * the image reappears.
     */
    private void showAuthCodeTypeDialog(final SparseArray<SelectItem> items) {
        String[] labels = new String[items.size()];
        int select = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == this.safeType) {
                select = i;
            }
            labels[i] = items.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(labels, select, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int position) {
                app.spUtils.putInt("auth_code_qq", items.get(position).code);
                safeType = items.get(position).code;
                if (items.get(position).code == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                checkButton.setText(text);
            }
        });
        dialog.show();
    }

    /**
     * Preselects the entry matching accountType. A pick is saved to account_type_qq, and the label
     * changes between customer number (code 7) and fund account.
     */
    private void showAccountTypeDialog(final SparseArray<SelectItem> items) {
        final String[] labels = new String[items.size()];
        int select = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == this.accountType) {
                select = i;
            }
            labels[i] = items.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(labels, select, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int position) {
                app.spUtils.putInt("account_type_qq", items.get(position).code);
                accountType = items.get(position).code;
                if (items.get(position).code == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }

            }
        });
        dialog.show();
    }

    /**
     * Checks something only when safeType is 0 and authCodeMode is 1; every other mode passes
     * here. The trimmed input must exactly match the last generated authCode. A mismatch draws a
     * new code, so the next try must match the new image.
     */
    private boolean validateAuthCode() {
        if (this.safeType == 0)  //验证码
        {
            if (this.authCodeMode != 1) {  //隐藏验证码输入框时,跳过验证码验证
                return true;
            }
            final String inputCode = authCodeInput.getText().toString().trim();
            if (inputCode.length() < 1) {
                showMessageDialog("请输入验证码!");
                return false;
            }

            if (!this.authCode.equals(inputCode)) {
                showMessageDialog("验证码不正确!");
                refreshAuthCode();
                return false;
            }

        }
        return true;
    }

    private void refreshAuthCode() {
        // Each call replaces the expected text, so an earlier image stops being valid.
        this.authCode = codeGenerator.generateCode(4);
        this.authCodeImage.setBackgroundDrawable(codeGenerator.createCaptchaImage(authCode));
        Bitmap bitmap = codeGenerator.createCaptchaImage(authCode).getBitmap();
        bitmap.recycle();
        // In debug builds with the captcha mode active, the answer is typed in already. In other
        // builds the input is cleared. A debug build with another mode leaves the text as it is.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeInput.setText(authCode);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * 显示动态测评对话框
     */
    private void showEvaluationDialog(String data) {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "动态测评");
        bundle.putString("dialog_content", data);
        // The button spec lists key,label pairs separated by '|'. Key 0 confirms and key 1
        // cancels.
        String button = "0,确认|1,取消";
        bundle.putString("dialog_button", button);

        final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton btn) {
                try {
                    // Only confirm sends requestTradeBase1 and continues the login. Any other key
                    // just closes the dialog and leaves the user on the login screen.
                    if ("0".equals(btn.key)) {
                        TradeBaseBean sendData = new TradeBaseBean();
                        sendData.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
                        sendData.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
                        app.mTradeqqNet.requestTradeBase1(sendData);
                        proceedAfterLogin();
                    }
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.show(getFragmentManager(), "");
    }

    /**
     * A loginType of "1" forces a command-password change first, and the session then starts on
     * the arg1 25 reply. Otherwise it marks the login, starts the session, records the time and
     * finishes the host activity.
     */
    private void proceedAfterLogin() {
        if ("1".equals(app.qqAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            app.isTradeLogin = true;
            startTradeSession();
            saveLoginTime();
            getActivity().finish();
        }

    }

    /**
     * Reports the pressed risk-dialog button key as mutualValue, together with the credentials
     * stored at login.
     */
    private void sendSdxInfo(String key) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo info = new SdxInfo();

        info.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        info.mutualValue = key;

        app.mTradeqqNet.requestSdx4(info);
    }

    /**
     * Shows RiskInfo, with buttons taken from MutualInfo. An empty RiskInfo goes straight to
     * proceedAfterLogin. Button keys work as follows. Key 0 only reports the press, when MutualBJ
     * is "1", and stays on the screen. Keys 1 and 2 report the press when MutualBJ is "1", then
     * continue the login. Keys 3 and 4 open the evaluation. Key 99 shows the risk table, which
     * returns here. Key 8 sends requestTradeBase0.
     */
    private void showRiskInfo() {
        final String data = app.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(data)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", data);
            bundle.putString("dialog_button", app.qqAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            final String forceRiskbj = app.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton btn) {
                    // A new captcha is drawn for every button, since several keys leave the user
                    // on the login screen to try again.
                    refreshAuthCode();
                    dialog.dismiss();
                    String data = app.qqAccountInfo.mBasicInfo.MutualBJ;
                    if ("0".equals(btn.key)) {
                        if ("1".equals(data)) {
                            sendSdxInfo(btn.key);
                        }
                    } else if ("1".equals(btn.key)
                            || "2".equals(btn.key)) {
                        if ("1".equals(data)) {
                            sendSdxInfo(btn.key);
                            proceedAfterLogin();
                        } else {
                            proceedAfterLogin();
                        }

                    } else if ("3".equals(btn.key)
                            || "4".equals(btn.key)) {
                        String qqBiniurl = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(qqBiniurl)) {
                            // A value starting with http, in any letter case, opens through
                            // ACTION_VIEW. Any other non-empty value launches RiskCheckActivity
                            // with from_where 1. An empty value does nothing.
                            if (qqBiniurl.toLowerCase().startsWith("http") ||
                                    qqBiniurl.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                intent.setData(Uri.parse(qqBiniurl));
                                startActivity(intent);
                            } else {
                                try {
                                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("from_where", 1);   //判定在哪里跳转的风险测评
                                    intent.putExtras(bundle);
                                    getActivity().startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if ("99".equals(btn.key)) {
                        showRiskTable();
                    } else if ("8".equals(btn.key)) {
                        TradeBaseBean sendData = new TradeBaseBean();
                        sendData.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
                        sendData.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
                        app.mTradeqqNet.requestTradeBase0(sendData);
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            proceedAfterLogin();
        }
    }

    /**
     * Displays the page named by R.string.feng_xian_url with a single key-5 button. Any button
     * press returns to showRiskInfo, so the user is brought back to the same risk prompt.
     */
    private void showRiskTable() {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "风险等级对照表");
        bundle.putString("data_url", getString(R.string.feng_xian_url));
        String button = "5,确认|";
        bundle.putString("dialog_button", button);
        final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton btn) {
                try {
                    showRiskInfo();


                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    /**
     * Suppressed while the server chooser is open. Otherwise it replaces any open dialogUtils, so
     * only one error dialog is shown at a time. OK opens the server chooser and Cancel only
     * closes. A failure while showing is logged, not thrown.
     */
    private void showErrorDialog(String message) {
        if (addressDialogShowing) {
            return;
        }
        try {

            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(context, "提示", message, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressDialog();
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }

    }

    /**
     * The account, password and type are fixed when the call is made. safeType and the security
     * input, however, are read only when doLogin runs inside the CallbackUtil callback.
     */
    public void loginAsync(final String account, final String tradePwd, final int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                doLogin(account, tradePwd, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Builds the request from the arguments, the stored phone and the device identifiers set
     * during the permission step, with att 6 and market 0 fixed.
     */
    private void doLogin(String account, String pwd, int type, String ip) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean sendLoginBean = new TradeLoginBean();
        sendLoginBean.type = type;
        sendLoginBean.att = 6;
        sendLoginBean.market = 0;
        sendLoginBean.account = account;
        sendLoginBean.tradePwd = pwd;
        sendLoginBean.phone = app.spUtils.getString2("phone");
        sendLoginBean.ip = ip;
        sendLoginBean.mac = DeviceInfoUtil.getMacAddress(context);
        sendLoginBean.imei = app.IMEI;
        sendLoginBean.imsi = app.IMSI;
        sendLoginBean.iccid = app.ICCID;
        sendLoginBean.lineNumber = app.LINENUMBER;
        sendLoginBean.version = "V5.4.0.63(20210309)";
        sendLoginBean.code_yyb = app.yybCode;
        sendLoginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only mode 4 sends the typed security input as safePwd. All other modes send safeType
        // with an empty safePwd.
        if (safeType == 4) {
            sendLoginBean.safeType = safeType;
            sendLoginBean.safePwd = authCodeInput.getText().toString().trim();
        } else {
            sendLoginBean.safeType = safeType;
            sendLoginBean.safePwd = "";
        }

        sendLoginBean.fileVersion = app.fileVersion;

        app.mTradeqqNet.requestLogin(sendLoginBean);

        // The bean is saved as JSON through putEncryptedString under qqlogin_info after the
        // request is sent.
        String sendLoginBeanStr = new Gson().toJson(sendLoginBean);
        app.spUtils.putEncryptedString("qqlogin_info", sendLoginBeanStr);
    }

    /**
     * Stores the account under account_qq, which initAdapter restores on the next visit. It then
     * moves the saved entry to a new slot through clearStoredAccount, sends a heartbeat from a new
     * thread, and posts LoginEvent(1, 3) as a sticky event, so subscribers that register later
     * still receive it.
     */
    private void startTradeSession() {
        app.spUtils.putEncryptedString("account_qq", accountName);
        clearStoredAccount();

        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.sendHeartbeat();
                DebugLog.logDebug(TAG, "run: 开始发送心跳");
            }
        }).start();
        EventBus.getDefault().postSticky(new LoginEvent(1, 3));
    }
}
