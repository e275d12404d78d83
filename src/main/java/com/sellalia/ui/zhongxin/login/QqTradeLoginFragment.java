/*
 * Drives the login screen for a trade account. The user's account, password and security code go
 * to a trade server over `app.mTradeqqNet`, and every server reply returns through
 * `handleResultMessage`. A login click checks the input and the phone-state permission, then calls
 * `connectTradeServer`. Flag 0 of reply 100 then triggers `loginTrade`/`doLogin`. Later replies
 * lead through an optional confirmation dialog, the risk dialog in `checkRiskInfo` and
 * `proceedLogin`, which either finishes the activity or first forces a command-password change
 * through `modfiyPwd` and `sendModifyPwd`. Several pieces of state are shared across these
 * callbacks, so their order matters: the fields `account`, `tradePwd`, `commandPwd`, `safeType`,
 * `accountType`, `addrList` and `addrSelecting`, plus app-wide objects such as
 * `app.qqAccountInfo`.
 */
package com.sellalia.ui.zhongxin.login;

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
import com.sellalia.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One `onClick` handles every view registered in `setClickListeners` and `initBrokers`,
 * dispatching on the view id. The broker row is the exception and uses `brokerClickListener`.
 */
public class QqTradeLoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = LoginRouterFragment.class.getSimpleName();
    /**
     * Set in `findViews` and passed to `AccountStore` for the saved-account slots keyed
     * "QQ_Account" plus a number.
     */
    public PreferenceHelper accountStore;
    public Gson gson = new Gson();
    private EditText etUser;
    private EditText etPwd;
    private EditText etAuthCode;
    private String authCode;
    private ImageView ivAuthCode;
    private TextView tvType;
    private TextView tvBroker;
    private ImageView ivBrokerIcon;
    private Button btnLoginTrade;
    private LinearLayout layoutMinute;
    private TextView tvMinute;
    private LoginProgressPopup accountPopup;
    private ImageView userIcon;
    private RelativeLayout authCodeLayout;
    private IniFile tradeCfg = null;
    /**
     * Stays -1 until `findViews` reads the "LoginAuthCode"/"authcode" setting. Value 1 shows the
     * captcha row and makes `checkAuthInput` compare input against `authCode`; other values skip
     * the check.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    private String account;
    private String tradePwd;
    /**
     * Holds the auth field's text after a flag-0 reply, or the new password from `modfiyPwd`.
     * `proceedLogin` and the flag-25 reply copy it into the shared basic info.
     */
    private String commandPwd;
    /**
     * The value of the chosen security mode. 0 means the local captcha, and only 4 makes `doLogin`
     * send the auth field as `safePwd`. It is set by `initAuthCodeMode` and the auth-mode picker,
     * and a 102 reply can force it to 1.
     */
    private int safeType;
    /**
     * Sent as the login type. Value 7 switches the label to the customer-number wording; any other
     * value shows the fund-account wording.
     */
    private int accountType;
    private Button checkButton;
    /**
     * Keys are the 0-based positions from parsing the config, so `get(i)` inside loops lines up
     * with dialog indices.
     */
    private SparseArray<SelectItem> accountTypes = new SparseArray<>();
    private SparseArray<SelectItem> authCodeTypes = new SparseArray<>();
    private TextView clearView;
    private DialogUtils dialogUtils;
    /**
     * The list handed to `connectTradeServer` on a login click. It holds just the entry matching
     * the saved selection when one matches, else every stored address.
     */
    private List<String> addrList =  new ArrayList<>();
    /**
     * While this is true, `showErrorDialog` shows nothing. It is cleared when the picker closes or
     * when the next connect starts.
     */
    private boolean addrSelecting;

    /**
     * Makes a new 4-character code and draws it as the captcha image. In a debug build with
     * `authCodeMode` 0 the field is pre-filled with the code, in a debug build with any other mode
     * the field is left as is, and outside debug the field is cleared.
     */
    private void refreshAuthCode() {
        authCode = codeGenerator.generateCode(4);
        // 验证码图片
        ivAuthCode.setBackgroundDrawable(codeGenerator.createCaptchaImage(authCode));
        codeGenerator.createCaptchaImage(authCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeMode == 0) {
                etAuthCode.setText(authCode);
            }
        } else {
            etAuthCode.setText("");
        }
    }

    /**
     * Copies the login choices into the shared basic info so later requests reuse them. A
     * `loginType` of "1" opens the command-password dialog instead of finishing, and the flag-25
     * reply later completes the login.
     */
    private void proceedLogin() {
        AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
        basicInfo.safeType = safeType;
        basicInfo.accountType = accountType;
        basicInfo.PassWord = tradePwd;
        basicInfo.CommandPassWord = commandPwd;
        if ("1".equals(basicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            app.isTradeLogin = true;
            // `connectTrade` must run before `finish()` so the username, account cache and login
            // event are written while the fragment is still attached.
            connectTrade();
            // 保存登录时间
            saveLoginTime();
            getActivity().finish();
        }
    }

    /**
     * Rebuilds both pickers from the trade config's "login" section, whose entries are split on
     * '|' with fields split on ','. For account types, the label comes from token 1 and the value
     * from token 2. Safe-auth entries take their value from token 3 instead.
     */
    private void initAccountTypes() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accountTypeStr = tradeCfg.getValue("login", "账号类型", "");
        String safeAuthStr = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver","");
        DebugLog.logInfo(TAG, "账号类型:" + accountTypeStr);
        DebugLog.logInfo(TAG, "安全方式:" + safeAuthStr);
        String[] accountTypes_Arr = accountTypeStr.split("\\|");
        accountTypes.clear();
        if (accountTypes_Arr.length > 0) {
            for (int i = 0; i < accountTypes_Arr.length; i++) {
                SelectItem item = new SelectItem();
                item.label = StringUtils.extractToken(accountTypes_Arr[i], 1, ',');
                item.value = StringUtils.parseIntAtIndex(accountTypes_Arr[i], 2, ',');
                StringUtils.parseIntAtIndex(accountTypes_Arr[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // Restores the user's last account-type choice. With none saved (-1), the first configured
        // entry's value is used.
        int type = app.spUtils.getIntWithDefault("account_type_qq",-1);
        if (type == -1) {
            type = accountTypes.get(0).value;
        }
        if (type == 7) {
            tvType.setText("账户类型(客户号)");
        } else {
            tvType.setText("账户类型(资金账号)");
        }
        accountType = type;
        // Safe-auth entries are parsed into `authCodeTypes` the same way, and `initAuthCodeMode`
        // then applies the resulting mode to the UI.
        String[] safeAuth_Arr = safeAuthStr.split("\\|");
        authCodeTypes.clear();
        if (accountTypes_Arr.length > 0) {
            for (int i = 0; i < safeAuth_Arr.length; i++) {
                SelectItem item = new SelectItem();
                item.label = StringUtils.extractToken(safeAuth_Arr[i], 1, ',');
                item.value = StringUtils.parseIntAtIndex(safeAuth_Arr[i], 3, ',');
                StringUtils.parseIntAtIndex(safeAuth_Arr[i], 2, ',');
                authCodeTypes.put(i, item);
            }
        }
        initAuthCodeMode();
    }

    /**
     * Scans slots 0 through `COUNTQQ` and deletes the first slot whose saved name equals
     * `account`, so the same account is not stored twice. `saveAccountInfo` then writes a fresh
     * slot and the counter is persisted. For example, with `COUNTQQ` at 2 and the account in slot
     * 1, slot 1 is removed, the new entry goes to slot 3, and 3 is saved.
     */
    private void removeAccountCache() {
        //判断已经缓存帐号信息
        for (int i = 0; i < (app.COUNTQQ + 1); i++) {
            if (AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i).accName, account)) {
                    AccountStore.removeAccount(accountStore, "QQ_Account" + i);
                    break;
                }
            }
        }
        //缓存的帐号信息;账号和密码
        saveAccountInfo();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Does nothing when no safe-auth modes were parsed, leaving `safeType` unchanged. Otherwise
     * the mode is the saved "auth_code_qq" value or, when none is saved, the first entry's value.
     * That mode sets the field's input type and hint and which controls show, and ends up in
     * `safeType`.
     */
    private void initAuthCodeMode() {
        if (authCodeTypes.size() > 0) {
            int type = app.spUtils.getIntWithDefault("auth_code_qq",-1);
            if (type == -1) {
                type = authCodeTypes.get(0).value;
            }
            // With a single mode, the saved "auth_code_qq" choice is ignored and the only entry
            // decides the UI and safeType.
            if (authCodeTypes.size() == 1) {
                type = authCodeTypes.get(0).value;
                if (authCodeTypes.get(0).value == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请口令验证码");
                    etAuthCode.setText("");
                    checkButton.setText(authCodeTypes.get(0).label);
                }
            } else {
                // With several modes, the button shows the label of the entry whose value matches.
                // If none matches, the button keeps its current text.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).value == type) {
                        checkButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                if (type == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }
            }
            safeType = type;
        }
    }

    /**
     * Stores the current local time as "yyyy-MM-dd HH:mm:ss", encrypted, under "login_time_qq".
     */
    private void saveLoginTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = simpleDateFormat.format(new Date());
        DebugLog.logError("当前时间：" + date);
        app.spUtils.putEncryptedString("login_time_qq",date + "");
    }

    /**
     * Increments `COUNTQQ` first, so each call writes a slot number one past the previous highest.
     * The saved record holds the account name, the trade password and one `Shares` entry per
     * stockholder code in `gdzhList`.
     */
    private void saveAccountInfo() {
        app.COUNTQQ++;
        Account info = new Account();
        info.accName = account;
        info.accPwd = tradePwd;

        for(AccountInfo.StockHolderInfo stockHolderInfo : app.qqAccountInfo.gdzhList) {

            String shaName = stockHolderInfo.gdzh;
            Shares shares = new Shares();
            shares.shaName = shaName;
            info.lst.add(shares);
        }

        AccountStore.saveAccount(info, gson, accountStore, "QQ_Account" + app.COUNTQQ);
    }

    private class SelectItem {
        public String label = "";
        public int value;
    }
    /**
     * Offers the full stored address list, not the filtered `addrList`. Each entry is shown by its
     * second '|'-separated token, and the entry equal to the current connection address is marked
     * and preselected. Nothing is shown when the list is missing or empty.
     */
    private void showAddressDialog() {
        final List<String> addrList = app.spUtils.getStringList("addr_trade_qq");
        final String curAddr = app.mConnectAddress.qqAddress;
        if (addrList == null || addrList.size() < 1) {
            return;
        }
        int index = 0;
        int checkIndex = 0;
        List<String> proxyIpList = new ArrayList<>();
        for (String proxy : addrList) {
            String proxyIP = StringUtils.extractToken(proxy, 2, '|');
            boolean isCurAddr = TextUtils.equals(proxy, curAddr);
            if (isCurAddr) {
                proxyIP += " (当前连接服务器)";
                checkIndex = index;
            }
            proxyIpList.add(proxyIP);
            index++;
        }
        // While this is true, showErrorDialog shows nothing. It is cleared when the picker
        // closes or when the next connect starts.
        addrSelecting = true;

        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(proxyIpList, checkIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String item, int which) {
                List<String> list = new ArrayList<>();
                // Connects to just the picked entry, wrapped in a one-element list, rather than
                // the whole list.
                list.add(addrList.get(which));
                DebugLog.logInfo( "address==选择==>" +list.get(0));
                connectTradeServer(list);
                addrSelecting = false;
            }
        });
        dialog.setOnDismissListener(d -> addrSelecting = false);
        dialog.show();
    }
    /**
     * The three password fields come from the inflated layout. Confirming runs `modfiyPwd`, which
     * validates them and may return without sending anything.
     */
    private void showChangePwdDialog() {
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog builder = new MultiFunctionDialog(context);
        builder.setDialogTitle("修改口令");
        builder.showCustomView(dialogView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int which) {
                modfiyPwd(dialogView);
            }
        });
        builder.show();
    }

    /**
     * Saves the username encrypted, refreshes the saved-account slots, and posts `LoginEvent(1,
     * 3)` before starting the heartbeat.
     */
    private void connectTrade () {
        // 存用户名
        app.spUtils.putEncryptedString("account_qq",account);
        removeAccountCache();
        EventBus.getDefault().post(new LoginEvent(1, 3));
        // startHeartbeat runs off the main thread, and its exceptions are only printed.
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
     * When `RiskInfo` is non-empty, shows it with `MutualInfo` passed as the button data. Only a
     * button whose key is "2" continues to `proceedLogin`; any other button leaves the login
     * unfinished. With no risk text, login proceeds directly.
     */
    private void checkRiskInfo() {
        //风险信息
        AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
        String riskTitle = basicInfo.RiskInfo;
        String riskContent =basicInfo.MutualInfo;
        if (!TextUtils.isEmpty(riskTitle)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskTitle);
            bundle.putString("dialog_button", riskContent);
            SdxDialogFragment sdxDialogFragment = SdxDialogFragment.newInstance(bundle);
            sdxDialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton dialogButton) {
                    if ("2".equals(dialogButton.key)) {
                        proceedLogin();
                    }
                }
            });
            sdxDialogFragment.show(getFragmentManager(),"");
        } else {
            proceedLogin();
        }
    }

    /**
     * Validates only when the safe mode is 0 and the captcha row is enabled (`authCodeMode` 1);
     * every other combination passes. Input is trimmed and compared exactly, so "1234 " matches
     * "1234" but "1235" does not.
     */
    private boolean checkAuthInput() {
        if (safeType != 0) {
            return true;
        }
        String inputText = etAuthCode.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        }
        if (inputText.length() < 1) {
            showMessageDialog("请输入验证码!");
            return false;
        }
        if (!authCode.equals(inputText)) {
            showMessageDialog("验证码不正确!");
            // A wrong guess regenerates the code, so the same code cannot be tried twice.
            refreshAuthCode();
            return false;
        }
        return true;
    }

    /**
     * 修改口令
     */
    public void modfiyPwd(final View dialogView) {
        final EditText et1 = dialogView.findViewById(R.id.et_pwd);
        final EditText et2 = dialogView.findViewById(R.id.et_newPwd);
        final EditText et3 = dialogView.findViewById(R.id.et_confirmPwd);

        String pwd1 = et1.getText().toString().trim();
        if (TextUtils.isEmpty(pwd1)) {
            showToast("请输入原密码");
            return;
        }
        String pwd2 = et2.getText().toString().trim();
        if (TextUtils.isEmpty(pwd2)) {
            showToast("请输入新密码");
            return;
        }
        String pwd3 = et3.getText().toString().trim();
        if (TextUtils.isEmpty(pwd3)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(pwd2, pwd3)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }

        commandPwd = pwd2;

        sendModifyPwd(pwd1, pwd2, 4);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        getActivity();
        switch (resultCode) {
            case 0:
                EventBus.getDefault().post(new LoginEvent(0, 0));
                getActivity().finish();
                break;
            case 577:
                etUser.setText(intent.getStringExtra("account_qq_zjzh"));
                etUser.setSelection(etUser.getText().toString().trim().length());
                break;
        }
    }
    @Override
    public int getLayoutId() {
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }
        return R.layout.ql_activity_login_qq_zhongxin;
    }

    /**
     * 初始化页面控件
     */
    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);

        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        tvBroker = rootView.findViewById(R.id.tv_qs);
        ivBrokerIcon = rootView.findViewById(R.id.iv_qsicon);
        etUser = rootView.findViewById(R.id.et_user);
        etPwd = rootView.findViewById(R.id.et_pwd);
        tvType = rootView.findViewById(R.id.tv_type);
        btnLoginTrade = rootView.findViewById(R.id.btn_login_trade);
        layoutMinute = rootView.findViewById(R.id.layout_loginqq_on);
        tvMinute = rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon = rootView.findViewById(R.id.iv_user);
        etAuthCode = rootView.findViewById(R.id.et_authCode);
        ivAuthCode = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearView = rootView.findViewById(R.id.tv_clear);
        accountStore = PreferenceHelper.getInstance(context);
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = rootView.findViewById(R.id.bt_check);
        etUser.addTextChangedListener(textWatcher);
        //setOnClickListener
        setClickListeners();

    }

    /**
     * Shows the clear control only while the account field holds text.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Opens broker selection with plain `startActivity`, so no result returns through
     * `onActivityResult`. A chosen broker arrives as a `BrokersEvent` in `onEvent`.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.rl_account) {
                Intent intent = new Intent(context,QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * 初始化
     */
    @Override
    public void initAdapter() {
        initBrokers();
        initAccountTypes();
        String user = app.spUtils.getString2("account_qq");
        if (!TextUtils.isEmpty(user)) {
            etUser.setText(user);
            etUser.setSelection(etUser.getText().toString().trim().length());
        }
        // A saved duration takes priority and is copied into `app.ProgressTimeQQ`. Otherwise the
        // app's current value is displayed.
        String time = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(time)) {
            tvMinute.setText(time + "分钟");
            app.ProgressTimeQQ = time;
        } else {
            tvMinute.setText(app.ProgressTimeQQ + "分钟");
        }
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        //已保存的服务器地址集合
        List<String> addrList = app.spUtils.getStringList("addr_trade_qq");

        //当前选择的服务器地址
        String nowAddr = app.spUtils.getString2("select_addr_trade_qq");
        //只显示当前设置的服务器
        this.addrList = filterAddresses(addrList,nowAddr);
    }

    /**
     * 初始化数据
     */
    public void initBrokers() {
        if (app.getMIniFile().getInt("login", "qsdm", -1) != 0) {
            return;
        }
        //判断是否显示选择券商
        if (app.spUtils.getInt("brokers_code")  != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            updateBrokerUi(app.mBrokersInfo);
        }  else {
            tvBroker.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row stays tappable only while no broker is chosen or `app.isGpLogin` is
        // false.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    protected void setClickListeners() {
        btnLoginTrade.setOnClickListener(this);
        layoutMinute.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        ivAuthCode.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);

    }

    /**
     * 控件的点击事件
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_login_trade) {
            account = etUser.getText().toString().trim();
            tradePwd = etPwd.getText().toString().trim();
            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            }
            if (TextUtils.isEmpty(tradePwd)) {
                showToast("输入密码不能为空！");
                return;
            }
            if (!checkAuthInput()) {
                return;
            }
            boolean isGranted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            if (!isGranted) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                //请求权限
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},122);
            }else {
                DebugLog.logInfo(TAG,"READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(getActivity());
                app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                connectTradeServer(addrList);
            }

        } else if (id == R.id.layout_loginqq_on) {
            accountPopup = new LoginProgressPopup(getActivity(), 0);
            accountPopup.setAnimationStyle(R.style.PopupAnimation);
            if (accountPopup.isShowing()) {
                accountPopup.dismiss();
            } else {
                accountPopup.showAtLocation(layoutMinute, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                accountPopup.isShowing();

                // The chosen minutes are shown, saved encrypted under "ProgressTimeQQ_progress"
                // and kept in `app.ProgressTimeQQ`, which `initAdapter` restores next time.
                accountPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String time) {
                        tvMinute.setText(time + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress",time);
                        app.ProgressTimeQQ = time;;
                    }
                });
            }
        } else if (id == R.id.iv_user) {
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            // Request code 0. A result code of 577 from this activity fills the account field in
            // `onActivityResult`.
            startActivityForResult(intent, 0);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            DebugLog.logInfo(TAG,"点击选择账号类型" + accountTypes.size());
            // The picker opens only with two or more types, because a single entry leaves nothing
            // to choose.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            // The same two-entry minimum applies to the auth-mode picker.
            if (authCodeTypes.size() <= 1) {
                return;
            }
            showAuthCodeDialog(authCodeTypes);
        } else if (id == R.id.tv_clear) {
            etUser.setText("");
        }
    }

    /**
     * Delivered on the main thread. A null broker is ignored; otherwise the UI and address list
     * are rebuilt, and the code and name are saved so `initBrokers` can restore them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo info = event.getBrokers();
        if (info == null) {
            return;
        }
        // 更新券商数据
        updateBrokerUi(info);
        app.spUtils.putInt("brokers_code", info.qsdm);
        // 存券商名称
        app.spUtils.putEncryptedString("brokers_name", info.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions,  int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(context);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(context);
                    connectTradeServer(addrList);
                }else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(addrList);
                }
                break;
        }
    }

    /**
     * Counts matches by searching again from one past each hit. -2 marks the first pass, so the
     * first search starts at index 0. "a|b|c" with "|" gives 2. Because the next search starts
     * just one character after a hit, overlapping matches count: "aaa" with "aa" gives 2.
     */
    private int countOccurrences (String text, String target) {
        int pos = -2;
        int count = 0;
        while (pos != -1) {
            if (pos == -2) {
                pos = -1;
            }
            pos = text.indexOf(target,pos + 1);
            if (pos != -1) {
                count++;
            }
        }
        return count;
    }
    /**
     * Clears `addrSelecting` so errors from this attempt can be shown, then builds the connection
     * from the given addresses. With no connection object, the user is told there is no address.
     * Otherwise this fragment's handler receives replies, and an existing connection requests a
     * version while a disconnected one connects.
     */
    private void connectTradeServer(List<String> addrList) {
        addrSelecting = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addrList);
        TradeRequestSender mTradeqqNet = app.mTradeqqNet;
        if (mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isDisconnected());
        if (!app.mTradeqqNet.isDisconnected()) {
            app.mTradeqqNet.requestVersion();
        } else {
            app.mTradeqqNet.connect("20090514.01");
        }
    }

    /**
     * Sends the user's confirmation choice with the account's fund number and trade password from
     * the basic info. It is called with "1" when the confirmation dialog is accepted.
     */
    private void sendSdxInfo(String type) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        AccountInfo.BasicInfo info = app.qqAccountInfo.mBasicInfo;
        sdxInfo.zjzh = info.ZJZH;
        sdxInfo.tradePwd = info.PassWord;
        sdxInfo.mutualValue = type;
        app.mTradeqqNet.requestSdx4(sdxInfo);
    }
    /**
     * Does nothing while the address picker is open. Otherwise an open dialog is dismissed and
     * replaced. OK opens the address picker so the user can retry on another server. Errors while
     * showing are logged rather than thrown.
     */
    private void showErrorDialog(String showText) {
        if (addrSelecting) {
            return;
        }
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(context,"提示",showText,null,true);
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
        }catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Uses the stored trade password from the basic info alongside the old and new passwords typed
     * in the dialog. The reply comes back as flag 25 of message 100.
     */
    private void sendModifyPwd(String oldPwd, String newPwd, int type) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        AccountInfo.BasicInfo info = app.qqAccountInfo.mBasicInfo;
        modfiyPwdBean.zjzh = info.ZJZH;
        modfiyPwdBean.tradePwd = info.PassWord;//交易密码
        modfiyPwdBean.pwd = oldPwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = type;
        app.mTradeqqNet.modifyPwd(modfiyPwdBean);
    }

    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 204:
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }

                refreshAuthCode();
                break;
            case 100:
                int flag = msg.arg1;
                if (flag == 0) {
                    // The fields are read again here, so edits made after pressing login but
                    // before the connect reply are what get sent.
                    account = etUser.getText().toString().trim();
                    tradePwd = etPwd.getText().toString().trim();
                    commandPwd = etAuthCode.getText().toString().trim();
                    loginTrade(account, tradePwd, accountType);
                } else if (flag == 1) {
                    dismissLoading();
                    // When the `Confirmation` text contains "0x3024", the account and password are
                    // sent again instead of finishing the login.
                    if (!TextUtils.isEmpty(app.qqAccountInfo.mBasicInfo.Confirmation) && app.qqAccountInfo.mBasicInfo.Confirmation.contains("0x3024")) {
                        app.mTradeqqNet.sendAccountPwd(account, tradePwd);
                    } else {
                        proceedLogin();
                    }
                } else if (flag == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isTradeLogin = true;
                    connectTrade();
                    // 保存登录时间
                    saveLoginTime();
                    getActivity().finish();
                } else if (msg.arg2 == 18 && flag == 2) {
                    Object object = msg.obj;
                    if (object instanceof RecordSet) {
                        RecordSet recordSet = (RecordSet) object;
                        showConfirmDialog(recordSet);
                    }
                }
                break;
            case 102:
                Object object1 = msg.obj;
                if (object1 instanceof String) {
                    String message = (String) object1;
                    // Retries the login once with `safeType` 1 for broker code 34 when the message
                    // reports a machine binding. Setting `safeType` to 1 stops a second retry,
                    // because the condition requires it to differ from 1.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34
                            && message.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginTrade(account, tradePwd, accountType);
                        return;
                    }

                    dismissLoading();
                    if (message.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else {
                        // A message dialog is skipped while the connection-error dialog is already
                        // visible, so the two dialogs do not stack.
                        if (dialogUtils == null || !dialogUtils.isShowing()) {
                            showMessageDialog((String) msg.obj);
                        }
                    }

                }
                refreshAuthCode();

                // With `arg1` 36 the login still proceeds after the message is shown.
                if (msg.arg1 == 36) {
                    proceedLogin();
                }
                break;
            case 106:
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                }else {
                    Object object = msg.obj;
                    if (object instanceof String) {
                        showToast((String) object);
                    }
                }

                refreshAuthCode();
                break;


        }
    }
    /**
     * Preselects the entry whose value equals `safeType`. If several match, the last one wins; if
     * none do, the first is preselected. Picking an entry saves it under "auth_code_qq" and
     * switches between the captcha image and the password-style command field.
     */
    private void showAuthCodeDialog(SparseArray<SelectItem> authCodeTypes) {
        final SparseArray<SelectItem> items = authCodeTypes;
        String[] arr = new String[items.size()];

        int checkItem = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).value == safeType) {
                checkItem = i;
            }
            arr[i] = items.get(i).label;
        }

        MultiFunctionDialog dialog=new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(arr, checkItem, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int which) {
                app.spUtils.putInt("auth_code_qq",items.get(which).value);
                safeType = items.get(which).value;
                if (items.get(which).value == 0) {
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    etAuthCode.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }
                checkButton.setText(item);
            }
        });
        dialog.show();
    }

    /**
     * Each row adds its field-559 text plus a newline. The joined text is therefore empty only
     * when the record set has no rows, and in that case login goes straight to `checkRiskInfo`.
     * Accepting sends the confirmation and then runs the risk check; cancelling only shows a
     * toast.
     */
    private void showConfirmDialog(RecordSet recordSet) {
        final RecordSet rs = recordSet;
        int count = recordSet.getCount();
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < count; i++) {
            rs.getNumber(i);
            String strConfirmation = rs.getText(559);
            rs.getLength(1820);
            content.append(strConfirmation).append("\n");
        }
        if (TextUtils.isEmpty(content.toString())) {
            checkRiskInfo();
        } else {
            ConfirmDialogFragment.newInstance("确认书", content.toString(), new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    Toast.makeText(context, "用户取消登录", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onClickOk() {
                    // 发送认证请求
                    sendSdxInfo("1");
                    checkRiskInfo();
                }
            }).show(getFragmentManager(), "");
        }
    }
    /**
     * Preselects the entry matching `accountType`, using the same last-match rule. Picking one
     * saves it under "account_type_qq" and updates the label, with 7 selecting the customer-number
     * wording.
     */
    private void showAccountTypeDialog(SparseArray<SelectItem> accountTypes) {
        final SparseArray<SelectItem> items = accountTypes;
        String[] arr = new String[items.size()];

        int checkItem = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).value == accountType) {
                checkItem = i;
            }
            arr[i] = items.get(i).label;
        }

        MultiFunctionDialog dialog=new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(arr, checkItem,new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int which) {
                app.spUtils.putInt("account_type_qq", items.get(which).value);
                accountType = items.get(which).value;
                if (items.get(which).value == 7) {
                    tvType.setText("账户类型(客户号)");
                } else {
                    tvType.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Runs `doLogin` through `CallbackUtil.execute`, after getting the device IP that the login
     * request carries.
     */
    public void loginTrade(final String account, final String tradePwd, final int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                doLogin(account, tradePwd, type, ip);
            }
        });
    }

    /**
     * Fills a `TradeLoginBean` from the arguments, the saved phone, device identifiers, the broker
     * branch code and the config `fileVersion`. `safePwd` carries the auth field only when
     * `safeType` is 4 and is empty otherwise. After sending, the whole bean is stored as encrypted
     * JSON under "qqlogin_info".
     */
    private void doLogin(String account, String tradePwd, int type, String ip) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = type;
        bean.att = 6;
        bean.market = 0;
        bean.account = account;//用户名
        bean.tradePwd = tradePwd;//密码
        bean.phone = app.spUtils.getString2("phone");
        bean.ip = ip;// ip地址
        bean.mac = DeviceInfoUtil.getMacAddress2(context);
        bean.imei = app.IMEI;
        bean.imsi = app.IMSI;
        bean.version = "V5.4.0.63(20210309)";
        bean.code_yyb = app.yybCode;
        bean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (safeType == 4) {
            bean.safeType = safeType;
            bean.safePwd = etAuthCode.getText().toString().trim();
        } else {
            bean.safeType = safeType;
            bean.safePwd = "";
        }
        bean.fileVersion = app.fileVersion;
        app.mTradeqqNet.login(bean);
        app.spUtils.putEncryptedString("qqlogin_info",new Gson().toJson(bean));
    }

    /**
     * Looks up the icon named "appicon_" plus the broker code in mipmap and falls back to the
     * default login icon when `getIdentifier` returns 0. It then gathers this broker's addresses,
     * stores them, and reloads the trade config and account types for the new broker.
     */
    private void updateBrokerUi(BrokersInfo info) {
        tvBroker.setText(info.qsName);
        app.mBrokersInfo = info;//当前券商
        String drawableId = "appicon_" + info.qsdm;
        int imgId = getResources().getIdentifier(drawableId, "mipmap",
                context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        ivBrokerIcon.setImageResource(imgId);

        HashSet<String> serSet = new HashSet<>();
        //服务器缓存列表
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG,"serverAddrList=" + serverAddrList);
            // The number of '|' characters is the upper bound for keys "addr1", "addr2" and so on.
            // The loop stops at the first missing key. An entry is kept only when it names this
            // broker and does not contain "股票".
            int count =  countOccurrences(serverAddrList,"|");
            for (int i = 1; i <= count; i++) {
                String valur = StringUtils.extractField(serverAddrList, ("addr" + i),'=',',');
                if (TextUtils.isEmpty(valur)) {
                    break;
                }
                if(valur.contains(info.qsName) && !valur.contains("股票")){
                    DebugLog.logInfo(TAG,"serveraddr:" + valur);
                    // The whole entry is kept, and the HashSet removes duplicates when both the
                    // server list and brokers.cfg carry the same entry.
                    serSet.add(valur);
                }
            }
        }

        //本地 brokers.cfg 中的地址
        IniFile iniConfig = new IniFile();
        // Addresses bundled in the app's brokers.cfg asset, under the "add" key of the "addr_list"
        // section, are read with the same key scheme and filter rule.
        String content = iniConfig.readAsset(context,"brokers.cfg");
        iniConfig.parse(content);
        String addrListStr = iniConfig.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG,"addrList=" + addrListStr);
        int count =  countOccurrences(addrListStr,"|");
        for (int i = 1; i <= count; i++) {
            String valur = StringUtils.extractField(addrListStr, ("addr" + i),'=',',');
            if (TextUtils.isEmpty(valur)) {
                break;
            }
            if(valur.contains(info.qsName) && !valur.contains("股票")){
                DebugLog.logInfo(TAG,"localaddr:" + valur);
                serSet.add(valur);
            }
        }

        final List<String> addrList  = new ArrayList<>();
        // Copying from the HashSet loses any source order, so the stored list order is not the
        // order of the config files.
        addrList.addAll(serSet);
        for (String addr : addrList) {
            DebugLog.logInfo(TAG,"Final addr--->" + addr);
        }
        //重新设置地址信息
        app.spUtils.putStringList(addrList,"addr_trade_qq");
        // The app config is reset before `getTradeCfg`, so the account and safe-auth types come
        // from the newly selected broker's config.
        this.addrList = filterAddresses(addrList, app.spUtils.getString2("select_addr_trade_qq"));
        app.resetConfigurationFile();
        //重新获取一下交易配置文件
        tradeCfg = app.getTradeCfg();
        initAccountTypes();
    }

    /**
     * Returns a one-element list with the first entry containing `curAddr` as a substring. When
     * `curAddr` is empty or nothing matches, the given list itself is returned. For example,
     * entries "A|x" and "B|y" with `curAddr` "B" yield only "B|y".
     */
    private List<String> filterAddresses (List<String> addrList, String curAddr) {
        List<String> lsit = new ArrayList<>();
        if (!TextUtils.isEmpty(curAddr)) {
            for (String addr : addrList) {
                if (addr.contains(curAddr)) {
                    lsit.add(addr);
                    break;
                }
            }
        }
        if (lsit.size() == 0) {
            return addrList;
        }
        return lsit;
    }
}
