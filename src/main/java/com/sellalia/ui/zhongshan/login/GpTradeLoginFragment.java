/*
 * Shows the stock trade login form and carries one login from input to a finished session. Broker
 * choice (via BrokersEvent) rebuilds the server address list and reloads the trade config. That
 * config fills the account-type and auth-type options and the optional yyb department spinner. A
 * login click checks the input, asks for the phone-state permission, then calls loginTrade, which
 * connects the shared mTradegpNet with this fragment's handler. Replies arrive in
 * handleResultMessage: msg 100 arg1 0 sends the login request, arg1 1 runs the optional hint and
 * risk dialogs before doLogin, and onLoginSuccess saves state and finishes the activity. qlApp is
 * assigned in getLayoutId, and findViews and initAdapter read it, so getLayoutId must run before
 * them.
 */
package com.sellalia.ui.zhongshan.login;

import android.Manifest;
import android.annotation.SuppressLint;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 交易账号登陆界面(股票)
 */

public class GpTradeLoginFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Popup for picking the estimated login time in minutes; a new instance is built on each click
     * of the progress row.
     */
    LoginProgressPopup addressPopup;
    protected IniFile zhongtaiIni;
    public PreferenceHelper configLoader;
    public Gson gson = new Gson();
    /**
     * Static, so it is shared by every instance of this fragment; each entry is "name,code" built
     * by initBusinessDept, and stays null where its config value was empty.
     */
    private static String[] depNames = null;
    /**
     * accountName is the real account sent to the server, never the masked text shown in the
     * input; tradePwd is the trimmed password taken at click time and re-read when the login
     * request is sent.
     */
    private String accountName, tradePwd;
    /**
     * Full account behind the masked text in accountInput; set from the account_gp preference or
     * from the account-manage result (code 577).
     */
    private String savedAccount;
    private String selectedDep = "";
    private IniFile tradeCfg = null;
    /**
     * authCodeMode 1 shows the local captcha row; needSetDept is 1 or -1; safeType 0 means local
     * captcha, 4 sends the input as safePwd; accountType 7 is labelled as a customer number;
     * selectedDepIndex stays -1 until the spinner draws its selected row.
     */
    private int authCodeMode = -1, selectedDepIndex = -1, needSetDept = -1, safeType, accountType;
    /**
     * Text of the captcha currently drawn; validateAuthCode compares the input with it, case and
     * all.
     */
    private String authCode;
    private YybAdapter yybAdapter = null;
    /**
     * The tag comes from LoginRouterFragment, so this fragment's log lines appear under that
     * router's name.
     */
    private static final String TAG = LoginRouterFragment.class.getSimpleName();
    /**
     * Server addresses that loginTrade receives; usually the one entry matching the user's chosen
     * address, or every stored address if none matches.
     */
    private List<String> addressList;
    private DialogUtils errorDialog;
    /**
     * Holds the command password: the auth input read at login time, or the new value typed in the
     * change dialog so the arg1 25 reply can store it.
     */
    private String commandPwd;
    private QlMobileApp qlApp;
    private TextView brokerName, backView, accountTypeView, minuteView, clearButton, titleView;
    private ImageView brokerIcon, yybIcon, accountManageIcon, authCodeImage;
    private LinearLayout progressLayout;
    private Button loginButton, authCheckButton;
    private EditText accountInput, pwdInput, authCodeInput;
    private RelativeLayout yybLayout, authCodeLayout;
    private Spinner yybSpinner;
    /**
     * Shows the clear button only while the account input has text, so clearing the field also
     * hides the button.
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
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Keyed 0..n-1 in config order, so get(i) acts like a list index and the dialog row index maps
     * straight to an option.
     */
    private SparseArray<AccountOption> accountTypes = new SparseArray();

    private SparseArray<AccountOption> authTypes = new SparseArray();
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();
    /**
     * Returns the stored yyb spinner position. An int joined with "" is never empty, so the result
     * is just whatever getInt returns for Busines_Code.
     */
    private int getBusinessCode() {
        int businessCode = 0;
        String s = qlApp.spUtils.getInt("Busines_Code") + "";
        if (!TextUtils.isEmpty(s)) {
            businessCode = qlApp.spUtils.getInt("Busines_Code");
        }
        return businessCode;
    }

    private void initAccountConfig() {
        // The trade config is loaded lazily; showBrokers replaces it after a broker change before
        // calling here again.
        if (tradeCfg == null) tradeCfg = qlApp.getTradeCfg();
        String acts = tradeCfg.getValue("login", "账号类型", "");
        String safes = tradeCfg.getValue("login", "安全方式", "");
        // fileVersion is kept on the app and sent in every later login request as
        // TradeLoginBean.fileVersion.
        qlApp.fileVersion = tradeCfg.getValue("base", "ver", "");
        // Entries are separated by '|', and each entry's fields by ','. Field 1 becomes the label
        // and field 2 the value, counted the way StringUtils counts them. For example, "A|B" gives
        // two options under keys 0 and 1.
        String[] actss = acts.split("\\|");
        if (actss.length > 0) {
            AccountOption action;
            // Cleared first because this runs again after each broker change; stale options from
            // the last broker would otherwise stay.
            accountTypes.clear();
            for (int i = 0; i < actss.length; i++) {
                action = new AccountOption();
                action.label = StringUtils.extractToken(actss[i], 1, ',');
                action.value = StringUtils.parseIntAtIndex(actss[i], 2, ',');
                int defvalue = StringUtils.parseIntAtIndex(actss[i], 3, ',');
                accountTypes.put(i, action);
            }
        }
        // A type the user picked earlier (saved by showAccountTypeDialog) wins; with none saved,
        // the first configured option is used.
        int acttype = qlApp.spUtils.getIntWithDefault("account_type_gp", -1);
        if (acttype == -1)
            acttype = accountTypes.get(0).value;
        if (acttype == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = acttype;
        // Auth methods use the same '|' and ',' layout, but here the value comes from field 3, not
        // field 2.
        String[] protectss = safes.split("\\|");
        authTypes.clear();
        if (actss.length > 0) {
            AccountOption action;
            for (int i = 0; i < protectss.length; i++) {
                action = new AccountOption();
                action.label = StringUtils.extractToken(protectss[i], 1, ',');
                action.value = StringUtils.parseIntAtIndex(protectss[i], 3, ',');
                int defvalue = StringUtils.parseIntAtIndex(protectss[i], 2, ',');
                authTypes.put(i, action);
            }
        }
        // refreshAuthType reads authTypes, so it must run after the list is rebuilt; department
        // setup comes last because it only reads the trade config.
        refreshAuthType();

        initBusinessDept();
    }

    private void saveAccount() {
        // The counter is raised first, so the new record goes to a fresh key. For example, COUNTGP
        // 2 writes GP_Account3.
        qlApp.COUNTGP++;
        Account account = new Account();
        String accName = accountName;
        String accPwd = tradePwd;
        account.accName = accName;
        account.accPwd = accPwd;
        // Only shareholder codes (gdzh) are kept, one Shares entry per holder in the logged-in
        // account info.
        for (AccountInfo.StockHolderInfo holder : qlApp.gpAccountInfo.gdzhList) {
            String gh = holder.gdzh;
            Shares gd = new Shares();
            gd.shaName = gh;
            account.lst.add(gd);
        }
        AccountStore.saveAccount(account, gson, configLoader, "GP_Account" + qlApp.COUNTGP);
    }

    private void saveGpAccount() {
        // Checks keys GP_Account0 through GP_Account{COUNTGP} and removes the first one holding
        // the same account name, so re-login does not duplicate it. The freed key is not reused;
        // saveAccount appends at COUNTGP+1 and the counter is stored for the next start.
        for (int i = 0; i < qlApp.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, configLoader, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, configLoader, "GP_Account" + i).accName, accountName)) {
                    AccountStore.removeAccount(configLoader, "GP_Account" + i);
                    break;
                }
            }
        }
        saveAccount();
        qlApp.spUtils.putInt("GPACCOUNTVELUE", qlApp.COUNTGP);
    }

    //刷新验证方式配置
    private void refreshAuthType() {
        // Picks safeType from the saved choice (auth_code_gp), falling back to the first option.
        // Also sets the auth input, captcha image and method button to match that choice. Nothing
        // changes when the config lists no auth method.
        if (authTypes.size() > 0) {
            int safe = qlApp.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (safe == -1)
                safe = authTypes.get(0).value;
            // With one method the saved choice is ignored. Captcha (0) hides the method button.
            // Any other method shows the button, but onClick will not open the chooser for a
            // single option.
            if (authTypes.size() == 1) {// 配置中只存在一种验证方式
                safe = authTypes.get(0).value;
                if (authTypes.get(0).value == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCheckButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    authCheckButton.setText(authTypes.get(0).label);
                }
            } else {
                // If the saved value matches no option, the button keeps its old label while
                // safeType still takes the saved value.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).value == safe) {
                        authCheckButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (safe == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            // safeType drives validateAuthCode, refreshAuthCode's debug prefill and the safePwd
            // rule in sendLoginRequest.
            safeType = safe;
        }
    }

    /**
     * Label/value pair for one configured account type or auth method.
     */
    private class AccountOption {
        public String label = "";
        public int value;
    }

    /**
     * Binds views and reads the captcha mode from iniFile, so iniFile must already be set
     * (getLayoutId does this). COUNTGP is restored from GPACCOUNTVELUE so saved accounts continue
     * numbering where the last run stopped.
     */
    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);
        brokerName = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountInput = rootView.findViewById(R.id.et_user);
        pwdInput = rootView.findViewById(R.id.et_pwd);
        accountTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        progressLayout = rootView.findViewById(R.id.layout_logingp_on);
        minuteView = rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView tv_yyb_code = rootView.findViewById(R.id.tv_yyb);
        yybLayout = rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = rootView.findViewById(R.id.iv_yyb2);
        accountManageIcon = rootView.findViewById(R.id.iv_user);
        authCodeInput = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);
        configLoader = PreferenceHelper.getInstance(getActivity());
        qlApp.COUNTGP = qlApp.spUtils.getInt("GPACCOUNTVELUE");
        authCheckButton = rootView.findViewById(R.id.bt_check);
        accountInput.addTextChangedListener(accountWatcher);
        setListeners();
    }

    /**
     * Sends every click on these views to onClick, which switches on the view id.
     */
    protected void setListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        progressLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        accountManageIcon.setOnClickListener(this);
        accountManageIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    private void initBusinessDept() {
        // Only the exact value "yes" turns the department row on; a missing key reads as "no".
        if (tradeCfg == null) tradeCfg = qlApp.getTradeCfg();
        String result = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        boolean isNeed = TextUtils.equals(result, "yes");
        if (isNeed) {
            needSetDept = 1;
        } else needSetDept = -1;
        if (needSetDept == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = qlApp.getTradZtMIniFile();
            // DepAccount gives the count; entries are read from keys dep1..depN into array slots
            // 0..N-1. For example, a count of 2 reads dep1 and dep2 into slots 0 and 1.
            int num = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            depNames = new String[num];
            String key, depName;
            String value;
            for (int i = 0; i < num; i++) {
                key = "dep" + (i + 1);
                value = zhongtaiIni.getValue("trade_zhongtai", key, "");
                if (value.length() > 0) {
                    depName = StringUtils.extractToken(value, 1, ',');
                    // Keeps field 1 as the name and field 3 as the code, stored as "name,code" for
                    // the adapter to split.
                    int depCode = StringUtils.parseIntAtIndex(value, 3, ',');
                    value = depName + "," + depCode;
                    depNames[i] = value; //营业部名称,营业部编号
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            // Restores the position saved by saveBusinessCode after the last successful login.
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Lists department names for the yyb spinner. getView also records the currently selected
     * department as a side effect.
     */
    private class YybAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero rows while depNames is unset, which is also the case when the department row is
            // hidden.
            return depNames == null ? 0 : depNames.length;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            YybViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new YybViewHolder();
                holder.textView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else holder = (YybViewHolder) convertView.getTag();
            // A null slot renders as an empty name; split on "" yields one empty element, so only
            // index 0 is read for it.
            String[] depnames = (depNames[position] == null ? "" : depNames[position]).split(",");
            // The selection is captured only when the selected row is drawn. The yyb code sent at
            // login, and the index that saveBusinessCode stores, come from this rendering path.
            if (position == yybSpinner.getSelectedItemPosition() && depNames[position] != null) {
                selectedDep = depNames[position];
                selectedDepIndex = position;
                qlApp.yybCode = depnames[1];
            }
            holder.textView.setText("" + depnames[0]);
            return convertView;
        }

        public final class YybViewHolder {
            public TextView textView;
        }
    }

    /**
     * Runs only when the main ini has qsdm 0, meaning the broker is user-chosen. It restores the
     * saved broker (a non-zero brokers_code), or prompts for one.
     */
    public void initBrokers() {
        if (iniFile.getInt("login", "qsdm", -1) == 0) {
            if (qlApp.spUtils.getInt("brokers_code") != 0) {
                qlApp.mBrokersInfo = new BrokersInfo();
                qlApp.mBrokersInfo.qsdm = qlApp.spUtils.getInt("brokers_code");
                qlApp.mBrokersInfo.qsName = qlApp.spUtils.getString2("brokers_name");
                showBrokers(qlApp.mBrokersInfo);
            } else {
                brokerName.setText("请选择券商");
            }
            rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
            // The account row opens the broker picker only while no broker is set or no trade
            // login is active.
            if (qlApp.mBrokersInfo == null || !qlApp.isTradeLogin) {
                rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }
    }

    /**
     * Opens the broker picker; the chosen broker returns as a BrokersEvent handled by onEvent.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_account:
                    startActivity(new Intent(GpTradeLoginFragment.this.context, QLSelectBrokersActivity.class));
                    break;
            }
        }
    };

    /**
     * initBrokers may call showBrokers, which already runs initAccountConfig; the call below then
     * runs it a second time with the same config.
     */
    @Override
    public void initAdapter() {
        initBrokers();
        initAccountConfig();

        titleView.setText(R.string.ql_gp_trade_login);
        String account = app.spUtils.getString2("account_gp");
        if (!TextUtils.isEmpty(account)) {
            savedAccount = account;
            // Only the masked form is shown; savedAccount keeps the real value, which
            // fallbackIfMasked restores at login.
            accountInput.setText(StringUtils.maskMiddle(account));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
        // The first captcha is drawn here only when captcha mode is on.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // A previously chosen estimate overrides the app default and is copied back into the app
        // so other code sees it.
        String estimateTime = qlApp.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(estimateTime)) {
            minuteView.setText(estimateTime + "分钟");
            qlApp.ProgressTimeGP = estimateTime;
        } else {
            minuteView.setText(qlApp.ProgressTimeGP + "分钟");
        }
        // Narrows the stored addresses to the user's selected server, if any; see filterAddresses.
        List<String> lists = qlApp.spUtils.getStringList("addr_trade_gp");
        String selectAddresses = qlApp.spUtils.getString2("select_addr_trade_gp");
        addressList = filterAddresses(lists, selectAddresses);
    }

    @Override
    public int getLayoutId() {
        // qlApp is assigned here, as the layout is requested, before findViews and initAdapter use
        // it.
        iniFile = (qlApp = app).getMIniFile();
        //开启短信验证且未保存手机号时，先进行短信验证
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(qlApp.spUtils.getString2("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    /**
     * The login branch checks, in order: network, account, password, captcha, then phone-state
     * permission. Any failed check stops with a message before a connection is opened.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:// 登录
                String account = accountInput.getText().toString().trim();
                tradePwd = pwdInput.getText().toString().trim();
                if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                    showMessageDialog("请检查网络是否连接!");
                    return;
                } else if (TextUtils.isEmpty(account)) {
                    showToast("输入账户不能为空！");
                    return;
                } else {
                    // If the input is still the masked display, the stored full account is used
                    // instead.
                    accountName = StringUtils.fallbackIfMasked(account, savedAccount);
                }
                if (TextUtils.isEmpty(tradePwd)) {
                    showToast("输入密码不能为空！");
                    return;
                }
                if (!validateAuthCode())
                    return;
                // When permission is missing the login continues in onRequestPermissionsResult
                // (request 122), whichever way the user answers.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                    qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    loginTrade(addressList);
                }
                break;
            case R.id.layout_logingp_on:
                addressPopup = new LoginProgressPopup(getActivity(), 1);
                addressPopup.setAnimationStyle(R.style.PopupAnimation);
                if (addressPopup.isShowing()) {
                    addressPopup.dismiss();
                } else {
                    addressPopup.showAtLocation(progressLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    addressPopup.isShowing();
                    // A chosen estimate updates the label, the encrypted preference read by
                    // initAdapter, and the app field.
                    addressPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String msg) {
                            minuteView.setText(msg + "分钟");
                            qlApp.spUtils.putEncryptedString("ProgressTimeGP_progress", msg);
                            qlApp.ProgressTimeGP = msg;
                        }
                    });
                }
                break;
            case R.id.iv_yyb2:
                yybSpinner.performClick();
                break;
            case R.id.iv_user://账号管理
                // Request code 1; a chosen account comes back with result 577 and replaces the
                // input.
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 1);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType://选择账户类型
                // Nothing to choose with one option or none, so no dialog.
                if (accountTypes.size() <= 1) return;
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:// 安全方式
                if (authTypes.size() <= 1) return;
                showAuthTypeDialog(authTypes);
                break;
            case R.id.tv_clear:
                accountInput.setText("");
                break;
        }
    }

    /**
     * Checks only when the method is captcha (safeType 0) and captcha mode is on; other methods
     * pass here and are checked by the server.
     */
    private boolean validateAuthCode() {
        if (safeType == 0) {  // 验证方式为验证码
            String inputCode = authCodeInput.getText().toString().trim();
            if (authCodeMode == 1) {
                if (inputCode.length() < 1) {
                    showMessageDialog("请输入验证码!");
                    return false;
                }
                // A wrong entry draws a new code, so the same code cannot be retried.
                if (!authCode.equals(inputCode)) {
                    showMessageDialog("验证码不正确!");
                    refreshAuthCode();
                    return false;
                }
            }
        }
        return true;
    }

    private void refreshAuthCode() {
        // Draws a new 4-character code and sets its image as the background.
        authCode = authCodeGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(authCodeGenerator.createCaptchaImage(authCode));
        authCodeGenerator.createCaptchaImage(authCode).getBitmap().recycle();

        // In debug builds the captcha is filled in for the user. Outside debug the input is
        // cleared, including for non-captcha methods.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeInput.setText(authCode);
            }
        } else {
            authCodeInput.setText("");
        }

    }

    /**
     * Handles the broker chosen in the picker on the main thread, then saves its code and name so
     * initBrokers can restore them on the next start.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo info = event.getBrokers();
        if (info == null) return;
        showBrokers(info);
        qlApp.spUtils.putInt("brokers_code", info.qsdm);
        qlApp.spUtils.putEncryptedString("brokers_name", info.qsName);
    }

    /**
     * Sets the broker name and icon (falling back to login_icon when no appicon_<qsdm> exists).
     * Then rebuilds the trade address list and reloads the trade config and options for this
     * broker.
     */
    private void showBrokers(BrokersInfo info) {
        brokerName.setText(info.qsName);
        qlApp.mBrokersInfo = info;
        String strImgName = "appicon_" + info.qsdm;
        int imgId = getResources().getIdentifier(strImgName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        if (imgId == 0) imgId = R.mipmap.login_icon;
        brokerIcon.setImageResource(imgId);
        Set<String> set = new HashSet<>();
        final String serveraddr = qlApp.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serveraddr)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serveraddr);
            // The number of '|' characters bounds the keys tried. The loop stops at the first
            // missing addrN. For example, "addr1=x,|addr2=y,|" has 2 pipes and reads addr1 and
            // addr2.
            final int len = countOccurrences(serveraddr, "|");
            for (int i = 1; i <= len; i++) {
                String serveraddrss = "addr" + i;
                String dns = StringUtils.extractField(serveraddr, serveraddrss, '=', ',');
                if (!TextUtils.isEmpty(dns)) {
                    // Keeps entries naming this broker and drops those carrying the 期权 marker.
                    if (dns.contains(info.qsName) && !dns.contains("期权")) {
                        DebugLog.logInfo(TAG, "serveraddr:" + dns);
                        set.add(dns);
                    }
                } else break;
            }
        }
        // Same filtering over the list bundled in the brokers.cfg asset; the HashSet removes
        // addresses found in both sources.
        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readAsset(context, "brokers.cfg"));
        String addrList = iniFile.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        final int len = countOccurrences(addrList, "|");
        for (int i = 1; i <= len; i++) {
            String addr = "addr" + i;
            String dns = StringUtils.extractField(addrList, addr, '=', ',');
            if (TextUtils.isEmpty(dns)) break;
            if (dns.contains(info.qsName) && !dns.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:" + dns);
                set.add(dns);
            }
        }
        List<String> list = new ArrayList<>();
        // Copying from the HashSet gives no fixed order, so the stored address order may differ
        // between runs.
        list.addAll(set);
        for (String adddd : list) {
            DebugLog.logInfo(TAG, "Final addr--->" + adddd);
        }
        qlApp.spUtils.putStringList(list, "addr_trade_gp");
        addressList = filterAddresses(list, qlApp.spUtils.getString2("select_addr_trade_gp"));
        DebugLog.logInfo(TAG, "读取配置文件:" + "trade_server" + info.qsdm + ".ini");
        // The broker's own trade config must be loaded before initAccountConfig reads it.
        qlApp.resetConfigurationFile();
        tradeCfg = qlApp.getTradeCfg();
        initAccountConfig();
    }

    /**
     * Counts non-overlapping matches. The -2 start is a sentinel that turns into -1, so the first
     * search starts at index 0. For example, "a|b|" with "|" finds 1 and 3 and returns 2.
     */
    private int countOccurrences(String str, String targetStr) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) index = -1;
            index = str.indexOf(targetStr, index + 1);
            if (index != -1) count++;
        }
        return count;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel from any request code (SMS check, account manage, risk check) ends the login
        // screen.
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if (resultCode == Activity.RESULT_CANCELED) {
            EventBus.getDefault().post(new LoginEvent(0, 0));
            getActivity().finish();
        } else if (resultCode == 577) {
            savedAccount = data.getStringExtra("account_gp_zjzh");
            accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        } else if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            doLogin();
        }
    }

    /**
     * 口令修改对话框
     */
    private void showChangePwdDialog() {
        // Inflated with no parent, so the dialog hosts it; the dialog's confirm callback runs
        // modfiyPwd on this view.
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int index) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * 口令修改对话框操作逻辑
     */
    public void modfiyPwd(View v) {
        // Needs the old, new and confirm fields non-empty after trimming, and new equal to
        // confirm; each failure shows a toast and sends nothing.
        EditText et_pwd = v.findViewById(R.id.et_pwd);
        EditText et_newPwd = v.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = v.findViewById(R.id.et_confirmPwd);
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
        // Kept so the arg1 25 reply can store the new command password into the account info.
        commandPwd = newPwd;
        modifyPassword(pwd, newPwd, 4);
    }

    /**
     * Sends a change request of the given type for the logged-in account, using the account and
     * trade password saved at login. The handler is reattached so the reply reaches this fragment.
     */
    private void modifyPassword(String pwd, String newPwd, int pwdType) {
        qlApp.mTradegpNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        AccountInfo accountInfo = qlApp.gpAccountInfo;
        AccountInfo.BasicInfo basicInfo = accountInfo.mBasicInfo;
        modfiyPwdBean.zjzh = basicInfo.ZJZH;
        modfiyPwdBean.tradePwd = basicInfo.PassWord;
        modfiyPwdBean.pwd = pwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = pwdType;
        qlApp.mTradegpNet.changePassword(modfiyPwdBean);
    }

    /**
     * Network replies: 107 ends a failed login (arg1 1 means connection failure), 102 carries an
     * error text, 205 is a connection error, and 100 reports progress. For 100, arg1 0 means ready
     * to send the login, 1 means logged in, and 25 means the command password changed.
     */
    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 107:
                this.app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String str = (String) msg.obj;
                    int ii = app.getMIniFile().getInt("login", "qsdm", 0);
                    // For qsdm 34, a machine-binding error is retried once with safeType 1. The
                    // safeType != 1 check stops a second retry.
                    if (ii == 34 && str.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        startTradeLogin(accountName, tradePwd, accountType);
                        return;
                    }
                    dismissLoading();
                    if (str.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else if (errorDialog == null || !errorDialog.isShowing()) {
                        showMessageDialog((String) msg.obj);
                    }
                }
                // Any failed attempt gets a fresh captcha, since the old one may have been seen.
                refreshAuthCode();
                break;
            case 205:
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(context))
                    showErrorDialog("连接交易服务器失败!");
                else
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                refreshAuthCode();
                break;
            case 100:
                if (msg.arg1 == 0) {
                    // Password and command password are re-read from the inputs just before the
                    // request is sent.
                    tradePwd = pwdInput.getText().toString().trim();
                    commandPwd = authCodeInput.getText().toString().trim();
                    startTradeLogin(accountName, tradePwd, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    AccountInfo accountInfo = qlApp.gpAccountInfo;
                    AccountInfo.BasicInfo basicInfo = accountInfo.mBasicInfo;
                    // The login choices and passwords go into the shared account info;
                    // modifyPassword later reads the password from here.
                    basicInfo.safeType = safeType;
                    basicInfo.accountType = accountType;
                    basicInfo.PassWord = tradePwd;
                    basicInfo.CommandPassWord = commandPwd;
                    // With gpSdxEnable, an account hint (if any) is shown first, then the risk
                    // disclosure, and only then doLogin.
                    if (app.gpSdxEnable) {
                        String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle b = new Bundle();
                            b.putString("dialog_content", accountHint);
                            b.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(b);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton clickedButton) {
                                    dialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        doLogin();
                    }
                } else if (msg.arg1 == 25) {
                    // The command password was changed after a login that required it; the new
                    // value is stored and the session is completed the same way as a normal login.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    qlApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    qlApp.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                }
                break;
        }
    }

    /**
     * Skipped while the server chooser is open. An already-open error dialog is replaced. OK opens
     * the server chooser so the user can retry on another address.
     */
    private void showErrorDialog(String message) {
        if (addressDialogShowing)
            return;
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(context, "提示", message, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showServerAddressDialog();
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();

        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * True from opening the server chooser until a choice, a dismiss, or the next loginTrade call.
     */
    private boolean addressDialogShowing;

    private void showServerAddressDialog() {
        // Reads the full stored list, not the filtered field, so every server for the broker can
        // be picked.
        List<String> addressList = qlApp.spUtils.getStringList("addr_trade_gp");
        String currentAddress = qlApp.mConnectAddress.gpAddress;
        if (addressList == null || addressList.size() < 1)
            return;
        List<String> showDialogList = new ArrayList<>();
        int selection = 0;
        int i = 0;
        for (String address : addressList) {
            // Shows field 2 of each '|'-separated address. The entry equal to the current
            // connection is marked and preselected.
            String value = StringUtils.extractToken(address, 2, '|');
            if (TextUtils.equals(address, currentAddress)) {
                value = value + " (当前连接服务器)";
                selection = i;
            }
            showDialogList.add(value);
            i++;
        }
        addressDialogShowing = true;
        SingleChoiceDialog choiceDialog = new SingleChoiceDialog(context);
        choiceDialog.setDialogTitle("选择交易服务器");
        choiceDialog.setData(showDialogList, selection, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String item, int position) {
                // The login is retried against only the picked address.
                List<String> list = new ArrayList<>();
                list.add(addressList.get(position));
                DebugLog.logInfo("address" + "==选择==>" + list.get(0));
                loginTrade(list);
                addressDialogShowing = false;
            }
        });
        choiceDialog.setOnDismissListener(d -> addressDialogShowing = false);
        choiceDialog.show();
    }

    private void loginTrade(List<String> addressList) {
        // Clears the chooser flag so later connection errors can show the error dialog again.
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        // Builds mTradegpNet from the given addresses; a null result means there was nothing to
        // connect to.
        qlApp.initGpTradeNet(addressList);
        if (null == qlApp.mTradegpNet) {
            showToast("无股票交易连接地址");
            dismissLoading();
        } else {
            // 登陆校验
            qlApp.mTradegpNet.setHandler(handler);
            DebugLog.logInfo(TAG, "是否断开连接：" + qlApp.mTradegpNet.checkWorker());
            // Without a live worker a fresh versioned connect is made; otherwise connectTrade is
            // used on the existing one.
            if (!qlApp.mTradegpNet.checkWorker()) {
                qlApp.mTradegpNet.connectWithVersion();
            } else {
                qlApp.mTradegpNet.connectTrade("20090514.01");
            }
        }
    }

    public void startTradeLogin(final String accname, final String pwd, final int type) {
        // Runs the IP lookup and the login request inside CallbackUtil.execute rather than
        // directly in the caller.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                sendLoginRequest(accname, pwd, type, ip);
            }
        });
    }

    /**
     * Fills a TradeLoginBean from the arguments, stored device data, the selected yyb code and the
     * current auth method, then sends it with the handler attached.
     */
    private void sendLoginRequest(String accname, String pwd, int accountType, String ip) {
        qlApp.mTradegpNet.setHandler(handler);
        // 登陆请求
        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = accountType;
        tradeLoginBean.att = 0;
        tradeLoginBean.market = 0;
        tradeLoginBean.account = accname;
        tradeLoginBean.tradePwd = pwd;
        tradeLoginBean.phone = qlApp.spUtils.getString2("phone");
        tradeLoginBean.ip = ip;
        tradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        tradeLoginBean.imei = qlApp.IMEI;
        tradeLoginBean.imsi = qlApp.IMSI;
        tradeLoginBean.iccid = qlApp.ICCID;
        tradeLoginBean.lineNumber = qlApp.LINENUMBER;
        tradeLoginBean.version = "V5.4.0.63(20210309)";
        tradeLoginBean.code_yyb = qlApp.yybCode;
        tradeLoginBean.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
        // Only method 4 sends the auth input as safePwd; every other method sends an empty one.
        if (safeType == 4) {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = authCodeInput.getText().toString().trim();
        } else {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = "";
        }
        tradeLoginBean.fileVersion = qlApp.fileVersion;
        qlApp.mTradegpNet.login(tradeLoginBean);
        // The whole request, serialized with Gson, is saved encrypted under gplogin_info.
        qlApp.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(tradeLoginBean));
    }

    /**
     * Preselects the row whose value equals safeType, or row 0 if none does. A pick is saved to
     * auth_code_gp, which refreshAuthType reads next time.
     */
    private void showAuthTypeDialog(final SparseArray<AccountOption> options) {
        String[] items = new String[options.size()];
        int posi = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).value == safeType)
                posi = i;
            items[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(items, posi, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int index) {
                qlApp.spUtils.putInt("auth_code_gp", options.get(index).value);
                safeType = options.get(index).value;
                // Captcha (0) shows the image and draws a new code; other methods hide it and
                // clear the input for a typed code.
                if (options.get(index).value == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                authCheckButton.setText(item);
            }
        });
        dialog.show();
    }

    /**
     * Preselects the row matching accountType. A pick is saved to account_type_gp, which
     * initAccountConfig reads on the next load.
     */
    private void showAccountTypeDialog(final SparseArray<AccountOption> options) {
        String[] items = new String[options.size()];
        int posi = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).value == accountType) posi = i;
            items[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(items, posi, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int index) {
                qlApp.spUtils.putInt("account_type_gp", options.get(index).value);
                accountType = options.get(index).value;
                if (options.get(index).value == 7)
                    accountTypeView.setText("账户类型(客户号)");
                else accountTypeView.setText("账户类型(资金账号)");
            }
        });
        dialog.show();
    }

    //显示风险揭示书
    private void showRiskInfo() {
        // With no risk text the login finishes at once. Otherwise the text is shown with buttons
        // described by MutualInfo.
        String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (TextUtils.isEmpty(riskInfo)) {
            doLogin();
            return;
        }
        Bundle b = new Bundle();
        b.putString("dialog_content", riskInfo);
        b.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
        final SdxDialogFragment dialog = SdxDialogFragment.newInstance(b);
        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton clickedButton) {
                dialog.dismiss();
                // Button keys 1 and 2 accept and finish the login; keys 3 and 4 open the agreement
                // from QQBIniURL.
                if ("1".equals(clickedButton.key) || "2".equals(clickedButton.key)) {
                    doLogin();
                } else if ("3".equals(clickedButton.key) || "4".equals(clickedButton.key)) {
                    String qqbiniUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                    if (TextUtils.isEmpty(qqbiniUrl))
                        return;
                    // A web address opens in a viewer, and the login stays unfinished here.
                    if (qqbiniUrl.toLowerCase().startsWith("http")
                            || qqbiniUrl.toLowerCase().startsWith("https")) {
                        Intent it = new Intent();
                        it.setAction(Intent.ACTION_VIEW);
                        it.setData(Uri.parse(qqbiniUrl));
                        startActivity(it);
                    } else {
                        // Otherwise the first character of the second comma field is the protocol
                        // index. For example, "p,2x" gives "2". RiskCheckActivity then opens with
                        // request 0x65 (101), whose OK result calls doLogin.
                        String[] protocalIndex = qqbiniUrl.split(",");
                        String index = protocalIndex[1].substring(0, 1);
                        DebugLog.logDebug(TAG, "mutualInfoClick: " + index);
                        try {
                            Intent mutualIntent = new Intent(getActivity(), RiskCheckActivity.class);
                            Bundle b = new Bundle();
                            b.putString("protical_index", index);
                            b.putInt("from_where", 2);
                            mutualIntent.putExtras(b);
                            startActivityForResult(mutualIntent, 0x65);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        dialog.show(getFragmentManager(), "riskInfo");
    }

    private void doLogin() {
        // loginType "1" forces a command password change first. Success then arrives as msg 100
        // arg1 25 instead of going through onLoginSuccess here.
        if ("1".equals(qlApp.gpAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            qlApp.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * Saves the local time as yyyy-MM-dd HH:mm:ss, encrypted under login_time_gp.
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sDateFormat.format(new java.util.Date());
        DebugLog.logError("当前时间：" + date);
        qlApp.spUtils.putEncryptedString("login_time_gp", "" + date);
    }

    private void saveBusinessCode() {
        // Saves the spinner position recorded by YybAdapter.getView; that is -1 if the selected
        // row was never drawn.
        if (needSetDept == 1) {
            qlApp.spUtils.putInt("Busines_Code", selectedDepIndex);
        }
    }

    // 取第一个包含所选地址的服务器地址，无匹配时返回全部地址
    private List<String> filterAddresses(List<String> addrList, String addrSelect) {
        // Returns the first address containing the selection in a new one-element list. For
        // example, ["A|x","B|y"] with "B" gives ["B|y"]. With an empty selection or no match, the
        // given list itself is returned.
        List<String> newAddrList = new ArrayList<>();
        if (!TextUtils.isEmpty(addrSelect)) {
            for (String address : addrList) {
                if (address.contains(addrSelect)) {
                    newAddrList.add(address);
                    break;
                }
            }
        }
        return newAddrList.size() == 0 ? addrList : newAddrList;
    }

    //登录交易成功事件
    private void onLoginSuccess() {
        // Order: mark logged in, save the account name for the masked prefill, update the saved
        // account list, post LoginEvent(2,3), and start the heartbeat on a new thread. Then save
        // time and department, and close the activity.
        qlApp.isGpLogin = true;
        //存储当前登录交易账号
        qlApp.spUtils.putEncryptedString("account_gp", accountName);
        // 存储股票账号
        saveGpAccount();
        EventBus.getDefault().post(new LoginEvent(2, 3));
        new Thread(new Runnable() {
            @Override
            public void run() {
                //启动心跳维护线程
                app.mTradegpNet.startHeartbeat();
                DebugLog.logDebug(TAG, "run: 开始发送心跳");
            }
        }).start();
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * Request 122 continues the login either way. A grant reads the device identifiers; a denial
     * fills fixed placeholder text or empty strings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    loginTrade(addressList);
                } else {
                    // 未授予权限
                    qlApp.IMEI = "NoPermissionGetIMEI";
                    qlApp.IMSI = "NoPermissionGetIMSI";
                    qlApp.ICCID = "";
                    qlApp.LINENUMBER = "";
                    loginTrade(addressList);
                }
                break;
        }
    }
}
