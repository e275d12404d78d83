/*
 * Drives the stock-trading login screen: settings read from the app's ini files decide which
 * account types, security-check options and branch spinner appear, and picking a broker rebuilds
 * the list of trade server addresses. Pressing login checks the input, gathers phone identifiers
 * (asking for the phone-state permission when needed) and calls connectTrade. Numbered messages
 * from mobileApp.mTradegpNet then arrive in handleResultMessage. Message 100 with arg1 0 sends the
 * real login through login(). Message 100 with arg1 1 either opens the change-command dialog or
 * stores the account and closes the activity. State is shared through mobileApp fields and spUtils
 * preference keys such as account_gp and addr_trade_gp.
 */
package com.sellalia.ui.pingan.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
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

import androidx.annotation.NonNull;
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
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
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
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fields below carry user input and config-derived options between the click handler, the
 * network message callbacks and the dialogs, so most methods read state that another method wrote
 * earlier.
 */
public class GpTradeLoginFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = GpTradeLoginFragment.class.getSimpleName();
    
    /**
     * Used only to turn Account objects into stored form and back through AccountStore in the
     * saved-account slot methods.
     */
    public Gson gson = new Gson();

    private TextView titleView, backView, brokerNameView, accTypeView, clearButton;
    private EditText accountInput;
    private EditText pwdInput; //交易密码
    private Button loginButton, authCheckButton;
    LoginProgressPopup popupWindow;
    private RelativeLayout yybLayout;
    private String accountNo;  //账户
    private String tradePwd; //交易密码
    private String commandPwd; //认证口令
    private String zjzhAccount; //资金账号
    private Spinner yybSpinner; //营业部选择
    private YybAdapter yybAdapter = null;
    /**
     * Set to 1 by setupYybSpinner when the trade config asks for a branch, otherwise -1; only the
     * value 1 lets saveBusinessCode persist the chosen branch index.
     */
    private int businessState = -1; //是否显示选择营业部菜单栏
    private String yybName = "";
    /**
     * yybName and yybIndex are not set by a selection listener; YybAdapter.getView writes them
     * while it draws the row at the spinner's selected position.
     */
    private int yybIndex = -1;
    public PreferenceHelper accountCache; //账号储存
    private int accountType; //账号类型
    private ImageView userIcon, yybIcon, brokerIcon;
    private EditText authCodeInput; //短信认证码,验证码
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;//验证码layout
    private LinearLayout popupAnchor; //登录间隔时间popupWindow的anchor
    private TextView minuteView;
    private String authCode; //图形验证码
    /**
     * Read in findViews from LoginAuthCode/authcode (default 0); only the value 1 shows the
     * captcha layout in initAdapter and makes checkAuthCode compare the typed code.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    /**
     * Static, so the branch list is shared by every instance of this fragment; each entry is
     * "name,code", and an entry stays null when its ini value was empty.
     */
    private static String[] depNames = null;
    protected IniFile zhongtaiIni;
    private IniFile tradeCfg = null;
    /**
     * Both arrays are keyed 0..n-1 in parse order, so get(i) with a loop index or a dialog
     * position behaves like a list lookup.
     */
    private SparseArray<AuthOption> accountTypes = new SparseArray<>();
    private SparseArray<AuthOption> authCodeTypes = new SparseArray<>();
    private QlMobileApp mobileApp;
    /**
     * Code of the chosen security option: 0 means the locally drawn captcha is checked, 4 makes
     * doTradeLogin send the typed code as safePwd, and handleResultMessage may force it to 1 for a
     * retry.
     */
    private int authType; //认证方式
    /**
     * Addresses handed to connectTrade: either the single last-used server when it is still in the
     * saved list, or the whole list.
     */
    private List<String> addressList;
    private DialogUtils dialogUtils;
    /**
     * While true, showConfirmDialog does nothing, so a connection failure cannot stack a second
     * dialog over the open server picker.
     */
    private boolean addressDialogShowing;//服务器选择弹框是否已经在显示

    /**
     * Besides returning the layout, this sets mobileApp and iniFile, which findViews and
     * initAdapter use. When SmsSwitch/switch is 1 and no phone is stored, it starts
     * AuthCodeActivity with request code 1; a cancelled result then finishes the hosting activity
     * in onActivityResult.
     */
    @Override
    public int getLayoutId() {
        mobileApp = app;
        iniFile = mobileApp.getMIniFile();
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) { //如果用短信验证码
            if (TextUtils.isEmpty(mobileApp.spUtils.getString2("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp; //返回布局文件
    }
    
    /**
     * One option parsed from a '|'-separated config segment: a display label plus the integer code
     * that is compared, saved to preferences and sent in the login request.
     */
    private class AuthOption {
        public int code;
        public String label = "";
    }

    /**
     * Needs the views found in findViews. initBrokers may already rebuild the trade config through
     * setBroker; loadTradeConfig then runs again here so the options always match the current
     * tradeCfg.
     */
    @Override
    public void initAdapter() {
        initBrokers();
        loadTradeConfig();

        titleView.setText(R.string.ql_gp_trade_login);

        String account = app.spUtils.getString2("account_gp");
        //上次登录成功的账号,显示
        if (!TextUtils.isEmpty(account)) {
            // The stored value is kept in zjzhAccount while the field shows it through
            // StringUtils.maskMiddle, so onClick can still submit the stored value when the field
            // text is left unchanged.
            zjzhAccount = account;
            accountInput.setText(StringUtils.maskMiddle(account));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }

        // The captcha row is shown only in mode 1, and a first code is drawn at once so the field
        // is never checked against a null authCode.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        //两次登陆间隔时间
        String interval = mobileApp.spUtils.getString2("ProgressTimeGP_progress");
        // A stored interval wins and is copied into mobileApp.ProgressTimeGP; without one the
        // app's current ProgressTimeGP value is shown unchanged.
        if (!TextUtils.isEmpty(interval)) {
            minuteView.setText(interval + "分钟");
            mobileApp.ProgressTimeGP = interval;
        } else {
            minuteView.setText(mobileApp.ProgressTimeGP + "分钟");
        }
        List<String> addrList = mobileApp.spUtils.getStringList("addr_trade_gp");
        String lastConnectAddr = mobileApp.spUtils.getString2("select_addr_trade_gp");
        // Narrows the saved server list to the last selected address when that address is still
        // present; see filterAddresses.
        addressList = filterAddresses(addrList, lastConnectAddr);
    }

    /**
     * authCodeMode is read here so that it is ready before initAdapter tests it.
     */
    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);
        brokerNameView = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountInput = rootView.findViewById(R.id.et_user);
        pwdInput = rootView.findViewById(R.id.et_pwd);
        accTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        popupAnchor = rootView.findViewById(R.id.layout_logingp_on); //设置两次登录间隔时间popupWindow的锚点
        minuteView = rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = rootView.findViewById(R.id.spinner_yyb); //营业部spinner
        TextView textView = rootView.findViewById(R.id.tv_yyb);
        yybLayout = rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = rootView.findViewById(R.id.iv_yyb2);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeInput = rootView.findViewById(R.id.et_authCode); //认证码,验证码
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode); //验证码整体layout
        clearButton = rootView.findViewById(R.id.tv_clear); //清空账号文字
        accountCache = PreferenceHelper.getInstance(getActivity()); //账户相关内容储存
        // COUNTGP is the highest saved-account slot number; saveAccountSlot scans slots 0..COUNTGP
        // and saveAccount writes the next one.
        mobileApp.COUNTGP = mobileApp.spUtils.getInt("GPACCOUNTVELUE"); //用于记录保存的账户数量
        authCheckButton = rootView.findViewById(R.id.bt_check);
        // Attached to the account field: the clear button is shown only while that field holds
        // text.
        accountInput.addTextChangedListener(pwdWatcher);
        bindListeners();
    }
    
    TextWatcher pwdWatcher = new TextWatcher() {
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
     * Runs only when the main ini's login/qsdm is exactly 0; a missing key gives -1 and returns at
     * once. A stored brokers_code of 0 means no broker was chosen yet. The account row opens the
     * broker picker only when no broker is set or trade login is not active.
     */
    public void initBrokers() {
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        if (mobileApp.spUtils.getInt("brokers_code") != 0) {
            mobileApp.mBrokersInfo = new BrokersInfo();
            mobileApp.mBrokersInfo.qsdm = mobileApp.spUtils.getInt("brokers_code");
            mobileApp.mBrokersInfo.qsName = mobileApp.spUtils.getString2("brokers_name");
            setBroker(mobileApp.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        if (mobileApp.mBrokersInfo == null || !mobileApp.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
        }
    }

    protected void bindListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        popupAnchor.setOnClickListener(this); //点击设置两次登录间隔时间的文字设置
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * The broker picker is started without a request code; its choice comes back as a BrokersEvent
     * to onEvent, not through onActivityResult.
     */
    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                Intent intent = new Intent(context, QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Draws a new four-character code as the image background. In debug builds with authType 0 the
     * field is pre-filled with the code; in other builds the field is cleared so the old input
     * cannot be resubmitted.
     */
    private void refreshAuthCode() {
        authCode = codeGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(codeGenerator.createCaptchaImage(authCode));
        codeGenerator.createCaptchaImage(authCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeInput.setText(authCode);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * Returns the branch index saved by saveBusinessCode under Busines_Code; setupYybSpinner uses
     * it as the spinner's starting selection.
     */
    private int getBusinessCode() {
        int business_code = mobileApp.spUtils.getInt("Busines_Code");
        if (!TextUtils.isEmpty("" + business_code)) {
            business_code = mobileApp.spUtils.getInt("Busines_Code");
        } else {
            business_code = 0;
        }

        return business_code;
    }

    /**
     * Builds accountTypes from the [login] "账号类型" list and authCodeTypes from the [login] "安全方式"
     * list of the trade config; both lists are '|'-separated. Each segment gives the label from
     * token 1, and the code from token 2 for account types or token 3 for security options, as
     * counted by StringUtils.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String yybs = tradeCfg.getValue("login", "账号类型", "");
        String types = tradeCfg.getValue("login", "安全方式", "");

        mobileApp.fileVersion = tradeCfg.getValue("base", "ver", "");

        // String.split always returns at least one element, even for an empty string, so
        // accountTypes always has an entry 0 for the fallback below.
        String array1[] = yybs.split("\\|");
        accountTypes.clear();
        if (array1.length > 0) {
            for (int i = 0; i < array1.length; i++) {
                AuthOption option = new AuthOption();
                option.label = StringUtils.extractToken(array1[i], 1, ',');
                option.code = StringUtils.parseIntAtIndex(array1[i], 2, ',');
                StringUtils.parseIntAtIndex(array1[i], 3, ',');
                accountTypes.put(i, option);
            }
        }
        // A saved account_type_gp wins; -1 means nothing was saved, so the first configured type's
        // code is used.
        int type = mobileApp.spUtils.getIntWithDefault("account_type_gp", -1);
        if (type == -1) {
            type = accountTypes.get(0).code;
        }
        // Code 7 is labelled as customer number and every other code as fund account;
        // showAccountTypeDialog applies the same rule.
        if (type == 7) {
            accTypeView.setText("账户类型(客户号)");
        } else {
            accTypeView.setText("账户类型(资金帐号)");
        }
        accountType = type;

        String array2[] = types.split("\\|");
        authCodeTypes.clear();
        if (array1.length > 0) {
            for (int i = 0; i < array2.length; i++) {
                AuthOption option = new AuthOption();
                option.label = StringUtils.extractToken(array2[i], 1, ',');
                option.code = StringUtils.parseIntAtIndex(array2[i], 3, ',');
                StringUtils.parseIntAtIndex(array2[i], 2, ',');
                authCodeTypes.put(i, option);
            }
        }
        // Order matters: refreshAuthCodeView needs authCodeTypes filled, and setupYybSpinner reads
        // tradeCfg, which is set above.
        refreshAuthCodeView();
        setupYybSpinner();
    }

    /**
     * Removes the first slot among GP_Account0..GP_Account{COUNTGP} whose accName equals
     * accountNo, then saveAccount writes to a new top slot, so a repeat login moves the account
     * instead of storing it twice. Example: COUNTGP 2 and the account in slot 1: slot 1 is
     * removed, the account is written to GP_Account3, and GPACCOUNTVELUE becomes 3.
     */
    private void saveAccountSlot() {
        for (int i = 0; i < mobileApp.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, accountCache, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, accountCache, "GP_Account" + i).accName, accountNo)) {
                    AccountStore.removeAccount(accountCache, "GP_Account" + i);
                    break;
                }
            }
        }
        saveAccount();
        mobileApp.spUtils.putInt("GPACCOUNTVELUE", mobileApp.COUNTGP);
    }

    /**
     * With several options, the saved auth_code_gp code (or the first option's code) picks the
     * button label. Code 0 shows the captcha image with plain numeric input; any other code hides
     * the image and uses numeric password input. With exactly one option its code is always used,
     * and the switch button is hidden only when that code is 0. The chosen code ends up in
     * authType.
     */
    private void refreshAuthCodeView() {
        if (authCodeTypes.size() > 0) {
            int safeType = mobileApp.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (safeType == -1) {
                safeType = authCodeTypes.get(0).code;
            }
            if (authCodeTypes.size() != 1) {
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).code == safeType) {
                        authCheckButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }

                if (safeType == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCheckButton.setVisibility(View.VISIBLE);

                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);

                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");

                    authCodeInput.setText("");
                }
            } else {
                safeType = authCodeTypes.get(0).code;
                if (authCodeTypes.get(0).code == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCheckButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);

                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);

                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");

                    authCodeInput.setText("");
                    authCheckButton.setText(authCodeTypes.get(0).label);
                }
            }
            authType = safeType;
        }
    }

    /**
     * The branch index is saved only when the spinner was shown, so a hidden spinner never
     * overwrites an earlier choice.
     */
    private void saveBusinessCode() {
        if (businessState == 1) {
            mobileApp.spUtils.putInt("Busines_Code", yybIndex);
        }
    }

    /**
     * COUNTGP is raised first, so the new slot number is one past the previous highest. The record
     * holds accountNo, tradePwd and one Shares entry per gdzh in gpAccountInfo.gdzhList, so it
     * must run after login has filled gpAccountInfo.
     */
    private void saveAccount() {
        mobileApp.COUNTGP++;
        Account account = new Account();
        String accName = accountNo;
        String pwd = tradePwd;
        account.accName = accName;
        account.accPwd = pwd;
        for (int i = 0; i < mobileApp.gpAccountInfo.gdzhList.size(); i++) {
            String shaName = mobileApp.gpAccountInfo.gdzhList.get(i).gdzh;
            Shares shares = new Shares();
            shares.shaName = shaName;
            account.lst.add(shares);
        }

        AccountStore.saveAccount(account, gson, accountCache, "GP_Account" + mobileApp.COUNTGP);
    }

    /**
     * The current time is formatted as yyyy-MM-dd HH:mm:ss and stored under login_time_gp through
     * putEncryptedString.
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        String tc = df.format(new Date());
        DebugLog.logError("当前时间：" + tc);
        mobileApp.spUtils.putEncryptedString("login_time_gp", tc + "");
    }

    /**
     * Only the exact value "yes" turns the branch row on. Branch N is read from
     * trade_zhongtai/depN for N = 1..DepAccount, keeping token 1 as the name and token 3 as the
     * code. Example: DepAccount 2 with dep2 empty leaves depNames[1] null, and the adapter shows
     * an empty label for it.
     */
    private void setupYybSpinner() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String switchString = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(switchString, "yes")) {
            businessState = 1;
        } else {
            businessState = -1;
        }

        if (businessState == 1) {
            yybLayout.setVisibility(View.VISIBLE);

            zhongtaiIni = mobileApp.getTradZtMIniFile();
            int count = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            depNames = new String[count];
            for (int i = 0; i < count; i++) {
                String value = zhongtaiIni.getValue("trade_zhongtai", "dep" + (i + 1), "");

                if (value.length() > 0) {
                    String depName = StringUtils.extractToken(value, 1, ',');
                    int code = StringUtils.parseIntAtIndex(value, 3, ',');
                    depNames[i] = depName + "," + code;
                }
            }

            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Lists the saved addr_trade_gp entries by their token 2 after '|', marks and preselects the
     * one equal to the current gpAddress, and reconnects using only the chosen entry. It returns
     * without a dialog when the list is null or empty. Both a choice and a dismiss clear
     * addressDialogShowing.
     */
    private void showAddressDialog() {
        List<String> addrList = mobileApp.spUtils.getStringList("addr_trade_gp");
        String add = mobileApp.mConnectAddress.gpAddress;

        if (addrList == null || addrList.size() < 1) {
            return;
        }

        List<String> items = new ArrayList<>();
        int i = 0;
        int select = 0;
        for (String addr : addrList) {
            String item = StringUtils.extractToken(addr, 2, '|');
            if (TextUtils.equals(addr, add)) {
                item += " (当前连接服务器)";
                select = i;
            }
            items.add(item);
            i++;
        }
        addressDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(items, select, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String item, int position) {
                List<String> address = new ArrayList<>();
                address.add(addrList.get(position));

                DebugLog.logInfo("address==选择==>" + address.get(0));
                connectTrade(address);
                addressDialogShowing = false;
            }
        });
        dialog.setOnDismissListener(d -> addressDialogShowing = false);
        dialog.show();
    }

    /**
     * A dialog that is already showing is cancelled and replaced, so only the newest message is
     * shown. OK opens the server picker so the user can try another address. Any exception while
     * building or showing the dialog is only logged.
     */
    private void showConfirmDialog(String message) {
        if (addressDialogShowing) {
            return;
        }

        try {
            if (dialogUtils != null) {
                if (dialogUtils.isShowing()) {
                    dialogUtils.cancel();
                    dialogUtils.dismiss();
                    dialogUtils = null;
                }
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
     * The login branch checks, in order, the network, a non-empty account, a non-empty password
     * and the captcha. It then needs READ_PHONE_STATE: with the permission the identifiers are
     * read and connectTrade runs at once; without it they are set to fixed strings, the permission
     * is requested with code 122, and the connection starts in onRequestPermissionsResult.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) {
            String tmpAccount = accountInput.getText().toString().trim();
            tradePwd = pwdInput.getText().toString().trim();

            //检查网络连接
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            }

            //检查登陆数据是否合法
            if (TextUtils.isEmpty(tmpAccount)) {
                showToast("输入账户不能为空！");
                return;
            }
            
            // StringUtils.fallbackIfMasked chooses between the typed text and zjzhAccount.
            // zjzhAccount holds the account loaded from storage or returned by
            // AccountManageActivity.
            accountNo = StringUtils.fallbackIfMasked(tmpAccount, zjzhAccount);

            if (TextUtils.isEmpty(tradePwd)) {
                showToast("输入密码不能为空！");
                return;
            }
            if (!checkAuthCode() ) {
                return;
            }
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                mobileApp.IMEI = "ERR9401";
                mobileApp.IMSI = "ERR9401";
                mobileApp.ICCID = "ERR9401";
                mobileApp.LINENUMBER = "ERR9401";
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                mobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                mobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                connectTrade(addressList);
            }
        } else if (id == R.id.layout_logingp_on) {

            // The minutes chosen in the popup are shown, stored under ProgressTimeGP_progress for
            // initAdapter to read back, and copied into mobileApp.ProgressTimeGP.
            popupWindow = new LoginProgressPopup(getActivity(), 1);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(popupAnchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String numbers) {
                        minuteView.setText(numbers + "分钟");
                        mobileApp.spUtils.putEncryptedString("ProgressTimeGP_progress", numbers + "");
                        mobileApp.ProgressTimeGP = numbers;
                    }

                });
            }

        } else if (id == R.id.iv_yyb2) {
            // Tapping the branch icon opens the same spinner as tapping the row itself.
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {
            // Uses request code 1; a result code of 577 brings back the chosen account, and a
            // cancel finishes the screen (see onActivityResult).
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 1);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // The picker dialogs open only when there is a real choice, that is more than one
            // configured option.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authCodeTypes.size() <= 1) {
                return;
            }
            showAuthCodeDialog(authCodeTypes);
        } else if (id == R.id.tv_clear) {
            accountInput.setText("");
        }
    }

    /**
     * Receives the broker chosen in QLSelectBrokersActivity. setBroker runs first to rebuild
     * addresses and config, and then the code and name are saved so that initBrokers restores them
     * next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo mBrokersInfoTemp = event.getBrokers();
        if (mBrokersInfoTemp == null) return;
        setBroker(mBrokersInfoTemp);
        mobileApp.spUtils.putInt("brokers_code", mBrokersInfoTemp.qsdm);
        mobileApp.spUtils.putEncryptedString("brokers_name", mBrokersInfoTemp.qsName);
    }

    /**
     * Clears the picker flag, shows progress and builds the trade network for the given addresses;
     * a null mTradegpNet means no address was usable. When no worker is running it first connects
     * with the version exchange, otherwise it goes straight to connectTrade. Replies arrive
     * through handler in handleResultMessage.
     */
    private void connectTrade(List<String> addresses) {
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        mobileApp.initGpTradeNet(addresses);
        if (mobileApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        mobileApp.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + mobileApp.mTradegpNet.checkWorker());
        if (!mobileApp.mTradegpNet.checkWorker()) { // 没有连接，连接服务器后再登录
            mobileApp.mTradegpNet.connectWithVersion(); //连接交易
        } else {
            mobileApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Both AuthCodeActivity and AccountManageActivity use request code 1, so a cancel from either
     * one finishes the hosting activity. Result 577 carries account_gp_zjzh, which is kept raw in
     * zjzhAccount and shown masked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 577) {
            zjzhAccount = data.getStringExtra("account_gp_zjzh");
            accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }

    /**
     * Code 122 matches the request made in onClick. The login always goes ahead: with the real
     * identifiers when granted, and with fixed strings when denied or when the result array is
     * empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 122:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    mobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    mobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    connectTrade(addressList);
                } else {
                    mobileApp.IMEI = "ERR9402";
                    mobileApp.IMSI = "ERR9402";
                    mobileApp.ICCID = "ERR9402";
                    mobileApp.LINENUMBER = "ERR9402";
                    connectTrade(addressList);
                }
                break;
        }
    }

    /**
     * Reads the three fields of the inflated command dialog. All must be non-empty and the new
     * value must equal the confirmation. The new value is kept in commandPwd so that the success
     * reply (message 100 with arg1 25) can store it, and the change is sent with type 4.
     */
    public void modfiyPwd(View view) {
        //原密码
        EditText et_pwd = view.findViewById(R.id.et_pwd);
        //新密码
        EditText et_newPwd = view.findViewById(R.id.et_newPwd);
        //确认密码
        EditText et_confirmPwd = view.findViewById(R.id.et_confirmPwd);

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
        modifyPassword(oldPwd, newPwd, 4);
    }

    /**
     * Saves the account as the last used account, moves it to a new slot, posts LoginEvent(2, 3),
     * records the time and branch, and only then finishes the activity, so all saves happen before
     * the screen goes away.
     */
    private void onLoginSuccess() {
        mobileApp.spUtils.putEncryptedString("account_gp", accountNo);
        saveAccountSlot();
        EventBus.getDefault().post(new LoginEvent(2, 3));
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish(); //登录成功销毁登录界面
    }

    /**
     * Reads the device IP and runs doTradeLogin through CallbackUtil.execute, which is handed a
     * Callback with a run method.
     */
    public void login(final String account, final String password, final int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                doTradeLogin(account, password, type, ip);
            }
        });
    }

    /**
     * Blocks the login only when authType is 0 and the captcha mode is 1. Empty input gives a
     * prompt. Input that does not match exactly (String.equals, case-sensitive) gives an error and
     * draws a new code, so the same wrong code cannot simply be sent again.
     */
    private boolean checkAuthCode() {
        if (authType != 0) {
            return true;
        }

        String inputCode = authCodeInput.getText().toString().trim();
        if (authCodeMode != 1 ) {
            return true;
        }
        if (inputCode.length() < 1) {
            showMessageDialog("请输入验证码!");
            return false;
        }
        if (!authCode.equals(inputCode)) {
            showMessageDialog("验证码不正确!");
            refreshAuthCode();
            return false;
        }

        return true;
    }

    /**
     * The first search starts at -1, which indexOf treats as 0; each later search starts one past
     * the last match, so overlapping matches are counted. Example: "a|b|c" with "|" finds indexes
     * 1 and 3 and then -1, giving 2; "aaa" with "aa" gives 2.
     */
    private int countOccurrences(String input, String substr) {
        int count = 0;
        int index = -2;
        while ((index = input.indexOf(substr, (index == -2) ? index + 1 : index + 1)) != -1) {
            ++count;
        }
        return count;
    }

    /**
     * Fills the request from the entered credentials, the stored phone, the device identifiers
     * gathered in onClick, the battery level and the branch code set by YybAdapter; att and market
     * are fixed at 0. Only authType 4 sends the typed security code as safePwd; every other type
     * sends an empty one.
     */
    private void doTradeLogin(String account, String tradePwd, int type, String ip) {
        mobileApp.mTradegpNet.setHandler(handler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = type;
        bean.att = 0;
        bean.market = 0;
        bean.account = account;
        bean.tradePwd = tradePwd;
        
        bean.phone = mobileApp.spUtils.getString2("phone");
        bean.ip = ip;
        bean.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        bean.imei = mobileApp.IMEI;
        bean.imsi = mobileApp.IMSI;
        bean.iccid = mobileApp.ICCID;
        bean.lineNumber = mobileApp.LINENUMBER;
        //获取手机电量
        bean.batteryPercentage = DeviceInfoUtil.getBatteryLevel(context);
        bean.version = "V5.4.0.63(20210309)";
        bean.code_yyb = mobileApp.yybCode;
        bean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (authType == 4) {
            bean.safeType = authType;
            bean.safePwd = authCodeInput.getText().toString().trim();
        } else {
            bean.safeType = authType;
            bean.safePwd = "";
        }
        bean.fileVersion = mobileApp.fileVersion;
        mobileApp.mTradegpNet.login(bean);
    }

    /**
     * Preselects the option whose code equals authType. A choice saves auth_code_gp and updates
     * authType. Code 0 shows the captcha image with numeric input and draws a new code; any other
     * code hides the image and clears the field for password-style input.
     */
    private void showAuthCodeDialog(SparseArray<AuthOption> options) {
        String[] items = new String[options.size()];
        int select = 0;
        int index = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == authType) {
                select = index;
            }
            items[index++] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(items, select, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int position) {
                mobileApp.spUtils.putInt("auth_code_gp", options.get(position).code);
                authType = options.get(position).code;

                if (options.get(position).code == 0 ) {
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
                authCheckButton.setText(text);
            }
        });
        dialog.show();
    }

    /**
     * Preselects the option whose code equals accountType. A choice saves account_type_gp and
     * relabels the type row with the same code-7 rule as loadTradeConfig.
     */
    private void showAccountTypeDialog(SparseArray<AuthOption> options) {
        String[] items = new String[options.size()];
        int select = 0;
        int index = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType) {
                select = index;
            }
            items[index++] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(items, select, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int position) {
                mobileApp.spUtils.putInt("account_type_gp", options.get(position).code);
                accountType = options.get(position).code;
                if (options.get(position).code == 7) {
                    accTypeView.setText("账户类型(客户号)");
                } else {
                    accTypeView.setText("账户类型(资金帐号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Each failure branch draws a new captcha, so the next attempt must use the new code. In 107,
     * arg1 1 leads to the server-choice dialog and any other arg1 shows the String payload as a
     * toast.
     */
    @Override
    public void handleResultMessage(Message message) {
        switch (message.what) {
            case 205: //服务器连接失败
                dismissLoading();
                //弹出对话框
                //显示自定义布局的dialog
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showConfirmDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 107: //登录结果
                app.isGpLogin = false;
                dismissLoading();
                if (message.arg1 == 1) { // 连接服务器失败
                    showConfirmDialog("连接交易服务器失败!");
                } else {
                    if (message.obj instanceof String) {
                        String errorMsg = (String) message.obj;
                        showToast(errorMsg);
                    }
                }
                refreshAuthCode();
                break;
            case 102:
                if (message.obj instanceof String) {
                    String errorMsg = (String) message.obj;
                    // Only when the main ini's broker code is 34 does a machine-binding error,
                    // with authType not already 1, switch authType to 1 and log in again. The
                    // loading view stays up during this retry, and a second such error is not
                    // retried because authType is then 1.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34) {
                        if ((errorMsg.contains("您的账户已做过机器绑定") && authType != 1)) {
                            DebugLog.logError("您的账户已做过机器绑定");
                            authType = 1;
                            login(accountNo, tradePwd, accountType);
                            return;
                        }
                    }
                    dismissLoading();
                    // A connection failure carried in message 102 offers the server picker and
                    // returns before the captcha is refreshed. Other errors show a message dialog
                    // unless a confirm dialog is already visible.
                    if (errorMsg.contains("连接交易服务器失败")) { // 连接服务器失败
                        showConfirmDialog("连接交易服务器失败!");
                        return;
                    }

                    if (dialogUtils == null || !dialogUtils.isShowing()) {
                        showMessageDialog((String) message.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 100:
                // arg1 0 re-reads the password and security inputs before the formal login. arg1 1
                // copies the credentials into BasicInfo; a loginType of "1" forces the
                // command-change dialog before completion. arg1 25 reports that the command change
                // succeeded, so the new command is stored and the login is completed.
                if (message.arg1 == 0) {
                    String pwd = pwdInput.getText().toString().trim();
                    String mCommandPwd = authCodeInput.getText().toString().trim();
                    tradePwd = pwd;
                    commandPwd = mCommandPwd;
                    login(accountNo, tradePwd, accountType); // 正式登录
                } else if (message.arg1 == 1) { // 用户校验是否通过
                    dismissLoading();
                    AccountInfo.BasicInfo basicInfo = mobileApp.gpAccountInfo.mBasicInfo;
                    basicInfo.safeType = authType;
                    basicInfo.accountType = accountType;
                    basicInfo.PassWord = tradePwd;
                    basicInfo.CommandPassWord = commandPwd;

                    if ("1".equals(mobileApp.gpAccountInfo.mBasicInfo.loginType)) { // 弹出修改密码框
                        showModifyPwdDialog();
                    } else {
                        mobileApp.isGpLogin = true;
                        onLoginSuccess();
                    }
                } else if (message.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    mobileApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    mobileApp.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                }
                break;

        }
    }

    /**
     * The dialog's confirm action runs modfiyPwd on the inflated view, so its field ids must match
     * those that modfiyPwd looks up.
     */
    private void showModifyPwdDialog() {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(dialogView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int position) {
                modfiyPwd(dialogView);
            }
        });
        dialog.show();
    }

    /**
     * Takes ZJZH and PassWord from the BasicInfo filled when message 100 arrives with arg1 1, so
     * it works only after that step. The reply comes back as message 100 with arg1 25.
     */
    private void modifyPassword(String oldPwd, String newPwd, int mPwdType) {
        mobileApp.mTradegpNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        AccountInfo.BasicInfo basicInfo = mobileApp.gpAccountInfo.mBasicInfo;
        modfiyPwdBean.zjzh = basicInfo.ZJZH;
        modfiyPwdBean.tradePwd = basicInfo.PassWord;
        modfiyPwdBean.pwd = oldPwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = mPwdType;
        mobileApp.mTradegpNet.changePassword(modfiyPwdBean);
    }

    /**
     * The icon is looked up as mipmap appicon_<qsdm>, and 0 (not found) falls back to the default
     * login icon. Server addresses are then collected from the saved addr_list and from the
     * bundled brokers.cfg, keeping those that contain the broker name and not 期权. They are saved
     * under addr_trade_gp, and the trade config is reloaded for this broker.
     */
    private void setBroker(BrokersInfo mBrokersInfoTemp) {
        brokerNameView.setText(mBrokersInfoTemp.qsName);
        mobileApp.mBrokersInfo = mBrokersInfoTemp;
        String imgName = "appicon_" + mBrokersInfoTemp.qsdm;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);


        // A HashSet drops addresses found in both sources, but the saved list's order then follows
        // the set's iteration, not the order of the sources.
        Set<String> addrList = new HashSet<>();
        String addr1 = mobileApp.spUtils.getString2("addr_list"); //地址列表
        if (!TextUtils.isEmpty(addr1)) { //判断地址列表是否为空
            DebugLog.logInfo(TAG, "serverAddrList=" + addr1); //输出地址列表配置内容
            // The number of '|' characters limits how many addrN fields are tried, and the loop
            // stops early at the first missing field.
            int countServerAddr = countOccurrences(addr1, "|"); //统计配置文件中服务器地址总数
            for (int i = 1; i <= countServerAddr; i++) {
                String serverAddr = StringUtils.extractField(addr1, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serverAddr)) {
                    break;
                }
                if (serverAddr.contains(mBrokersInfoTemp.qsName) && !serverAddr.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + serverAddr);
                    addrList.add(serverAddr);
                }
            }
        }

        IniFile brokerCfg = new IniFile();
        String brokerInfos = brokerCfg.readAsset(context, "brokers.cfg");
        brokerCfg.parse(brokerInfos); //压缩包内的信息文件
        String localServerAddrList = brokerCfg.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + localServerAddrList);
        int count = countOccurrences(localServerAddrList, "|");
        for (int i = 1; i <= count; i++) {
            String serverAddr = StringUtils.extractField(localServerAddrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(serverAddr)) {
                break;
            }
            if (serverAddr.contains(mBrokersInfoTemp.qsName) && !serverAddr.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:" + serverAddr);
                addrList.add(serverAddr);
            }
        }

        List<String> result = new ArrayList<>();
        result.addAll(addrList);
        for (String str : result) {
            DebugLog.logInfo(TAG, "Final addr--->" + str);
        }
        mobileApp.spUtils.putStringList(result, "addr_trade_gp");
        // The last selected address is applied again to the new list, so a broker change keeps the
        // old server only when it is still in the list.
        addressList = filterAddresses(result, mobileApp.spUtils.getString2("select_addr_trade_gp"));

        DebugLog.logInfo(TAG, "读取配置文件:trade_server" + mBrokersInfoTemp.qsdm + ".ini");
        // tradeCfg is replaced after resetConfigurationFile, and loadTradeConfig rebuilds the
        // account, security and branch options from it.
        mobileApp.resetConfigurationFile();
        tradeCfg = mobileApp.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Substring match: the first address that contains lastConnectAddr is returned alone;
     * otherwise the input list itself is returned. Example: ["A|x", "B|y"] with "B" gives ["B|y"];
     * with "C" or an empty value it gives both entries.
     */
    private List<String> filterAddresses(List<String> addrList, String lastConnectAddr) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(lastConnectAddr)) {
            for (String addr : addrList) {
                if (addr.contains(lastConnectAddr)) {
                    result.add(addr);
                    break;
                }
            }
        }
        if (result.size() == 0) {
            return addrList;
        }
        return result;
    }
    
    /**
     * Row count comes from the static depNames. getView records the row at the spinner's selected
     * position into yybName, yybIndex and mobileApp.yybCode; this is how the chosen branch reaches
     * doTradeLogin and saveBusinessCode.
     */
    private class YybAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (depNames == null) return 0;
            return depNames.length;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, viewGroup, false);
                holder = new ViewHolder();
                holder.label = view.findViewById(R.id.tv_text);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // A null entry becomes "", which splits to a single empty label, and the null check
            // below keeps such a row from being recorded as the selected branch; array[1] is the
            // code part of "name,code".
            String array[] = (depNames[i] == null ? "" : depNames[i]).split(",");
            if (i == yybSpinner.getSelectedItemPosition() && depNames[i] != null) {
                yybName = depNames[i];
                yybIndex = i;
                mobileApp.yybCode = array[1];
            }
            holder.label.setText("" + array[0]);

            return view;
        }

        public final class ViewHolder {
            public TextView label;
        }
    }
}
