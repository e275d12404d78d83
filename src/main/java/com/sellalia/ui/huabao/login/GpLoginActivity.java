/*
 * Drives the stock-trading login screen inside a fragment. Setup runs in stages: getLayoutId binds
 * the app object and main config, findViews wires the widgets, and initAdapter restores the
 * broker, account types, security modes, branches, cached account and server addresses from the
 * trade config and preferences. Choosing a broker fires a BrokersEvent, which rebuilds the address
 * list and reloads the config-driven choices. Login connects to the trade server. Server replies
 * come back through handleResultMessage, which sends the login, may step through a risk-disclosure
 * or assessment exchange or a forced command-password change, and ends in doLogin, which saves the
 * account and closes the host activity.
 */
package com.sellalia.ui.huabao.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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

import trade.protocol.RecordSet;
import trade.protocol.TradeConnection;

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
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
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

public class GpLoginActivity extends BaseFragment implements View.OnClickListener {
    private TextView backView, brokersNameView, accountTypeView, clearButton;
    private TextView minuteView, titleView;

    private Button loginButton, authCheckButton;

    private EditText accountInput, authCodeInput, pwdInput;

    private ImageView authCodeImage, brokersIcon, yybIcon, userIcon;

    private RelativeLayout branchLayout;
    private RelativeLayout authCodeLayout;

    private Spinner branchSpinner;

    private LinearLayout loginGpLayout;

    private QlMobileApp qlApp;
    public  PreferenceHelper configStore;
    public Gson gson = new Gson();
    LoginProgressPopup timePopup;

    private String accountName;
    private String zjzhAccount;
    private String tradePwd;
    private String commandPwd;

    private String protocolIndex;// 协议编号
    protected IniFile ztIniFile;
    private IniFile tradeCfg = null;
    private boolean addressDialogShowing;
    private DialogUtils dialogUtils;

    private int branchFlag = -1;
    private int authCodeFlag = -1;
    private int accountType;
    private int safeType;
    private String authCodeValue;
    private CaptchaGenerator authUtil = new CaptchaGenerator();
    private SparseArray<AuthItem> accountTypes = new SparseArray<>();
    private SparseArray<AuthItem> authCodeTypes = new SparseArray<>();

    private List<String> addressList;// 交易服务器地址列表
    private List<RiskCheckData> riskQuestions = new ArrayList<>();// 风险评估题库

    /**
     * Receives the broker chosen on the broker selection screen. It applies the broker to this
     * screen, then saves its code and name so that initBrokers can restore the same broker next
     * time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent brokersEvent) {
        BrokersInfo mBrokersInfo = brokersEvent.getBrokers();
        if (mBrokersInfo == null) {
            return;
        }
        applyBrokers(mBrokersInfo);
        qlApp.spUtils.put("brokers_code", mBrokersInfo.qsdm);
        qlApp.spUtils.put("brokers_name", mBrokersInfo.qsName);
    }

    /**
     * Caches the label view of a branch spinner row so that recycled rows skip findViewById.
     */
    public class ViewHolder {
        public TextView text;
    }

    /**
     * One row parsed from the trade config. It holds the label shown in a chooser and the integer
     * type that is saved to preferences and sent in the login request.
     */
    private class AuthItem {
        public String label = "";
        public int type;
    }

    /**
     * Spinner adapter over the static branchNames array. Each item is stored as "name,code".
     */
    private class BranchAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // An unloaded or empty branch table gives an empty spinner rather than a null
            // dereference.
            return (branchNames == null) ? 0 : branchNames.length;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.ql_spinner_yyb_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.text = convertView.findViewById(R.id.tv_text);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // A null entry (its dep value in the config was empty) is split as an empty string, so
            // brench[0] is "" and the row shows blank.
            String[] brench = (branchNames[position] == null ? "" : branchNames[position]).split(",");
            // The selection is captured here while the selected row is being drawn, not in an
            // item-selected listener. Drawing that row stores the raw entry and index and sets
            // qlApp.yybCode to the code part, which sendLogin later sends as code_yyb. For
            // example, "Main,12" sets yybCode to "12". The null check keeps brench[1] from being
            // read on a blank row.
            if (position == branchSpinner.getSelectedItemPosition() && branchNames[position] != null) {
                selectedBranch = branchNames[position];
                selectedBranchIndex = position;
                qlApp.yybCode = brench[1];
            }
            viewHolder.text.setText(brench[0] + "");
            return convertView;
        }
    }

    private static final String TAG = GpLoginActivity.class.getSimpleName();

    /**
     * Created in loadBranches only when the config requires a branch. It stays null otherwise.
     */
    private BranchAdapter branchAdapter = null;

    /**
     * 选择的营业部，格式：名称,代码
     */
    private String selectedBranch = "";
    /**
     * 选择的营业部序号
     */
    private int selectedBranchIndex = -1;
    /**
     * 营业部下拉列表
     */
    private static String[] branchNames = null;

    /**
     * Shows the clear button only while the account field holds text. It is attached to the
     * account input in findViews.
     */
    TextWatcher clearWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };


    /**
     * Both child screens started from here use request code 1, so the request code is not checked.
     * Any cancel from either screen closes the host activity. Result code 577 carries an account
     * under "account_gp_zjzh": the full value goes to zjzhAccount and only a masked form is shown,
     * with the cursor placed at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (577 == resultCode) {
            zjzhAccount = data.getStringExtra("account_gp_zjzh");
            accountInput.setText(StringUtils.maskMiddle(data
                    .getStringExtra("account_gp_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim()
                    .length());
        }
    }

    /**
     * Besides returning the layout, this binds qlApp and iniFile, which findViews and initAdapter
     * both read, so it must run before them. When SmsSwitch/switch is 1 and no phone number is
     * stored yet, it first opens the phone verification screen.
     */
    @Override
    public int getLayoutId() {
        qlApp = app;
        this.iniFile = qlApp.getMIniFile();
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(qlApp.spUtils.getString("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    /**
     * Restores the saved broker only when login/qsdm in the main config is exactly 0. A missing
     * key reads as -1 and also returns early, leaving the broker views untouched.
     */
    public void initBrokers() {
        // 券商ID
        int qsdm = iniFile.getInt("login", "qsdm", -1);
        if (qsdm != 0) {
            return;
        }
        // A saved brokers_code of 0 means no broker was ever picked, so the prompt text is shown
        // instead of calling applyBrokers.
        if (qlApp.spUtils.getInt("brokers_code") != 0) {
            qlApp.mBrokersInfo = new BrokersInfo();
            qlApp.mBrokersInfo.qsdm = qlApp.spUtils.getInt("brokers_code");
            qlApp.mBrokersInfo.qsName = qlApp.spUtils.getString("brokers_name");
            applyBrokers(qlApp.mBrokersInfo);
        } else {
            brokersNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row stays clickable only while no broker is set or no trade session is logged
        // in.
        if (qlApp.mBrokersInfo == null || !qlApp.isTradeLogin) {
            // 点击选择券商
            rootView.findViewById(R.id.rl_account).setOnClickListener(
                    branchClickListener);
        }
    }

    /**
     * Looks up every widget once and reads LoginAuthCode/authcode, which later decides whether the
     * image captcha is shown and checked.
     */
    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        this.authCodeFlag = this.iniFile.getInt("LoginAuthCode",
                "authcode", 0);
        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);
        brokersNameView = rootView.findViewById(R.id.tv_qs);
        brokersIcon = rootView.findViewById(R.id.iv_qsicon);
        accountInput = rootView.findViewById(R.id.et_user);
        pwdInput = rootView.findViewById(R.id.et_pwd);
        accountTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginGpLayout = rootView.findViewById(R.id.layout_logingp_on);
        minuteView = rootView.findViewById(R.id.tv_logingp_minute);
        branchSpinner = (Spinner) rootView
                .findViewById(R.id.spinner_yyb);
        TextView branchNameView = (TextView) rootView
                .findViewById(R.id.tv_yyb);
        branchLayout = rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = rootView.findViewById(R.id.iv_yyb2);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeInput = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);

        this.configStore = PreferenceHelper.getInstance(getActivity());
        // COUNTGP is the highest slot number used for saved accounts. saveAccount scans up to it
        // and saveAccountInfo increments it, so it must be restored before any login completes.
        this.qlApp.COUNTGP = qlApp.spUtils.getInt("GPACCOUNTVELUE");
        // 安全方式
        authCheckButton = rootView.findViewById(R.id.bt_check);
        // setListeners runs last because it needs every widget field assigned above.
        accountInput.addTextChangedListener(clearWatcher);
        setListeners();
    }

    protected void setListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginGpLayout.setOnClickListener(this);
        branchLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * Order matters here. initBrokers may already call applyBrokers, which reloads the config and
     * calls loadAccountTypes. The explicit loadAccountTypes that follows then fills the account
     * types, security modes and branches when no broker was restored.
     */
    @Override
    public void initAdapter() {
        // 基础功能初始化
        this.initBrokers();
        // 加载资金账号类型
        loadAccountTypes();
        // 标题
        titleView.setText(R.string.ql_gp_trade_login);
        // 加载普通登陆缓存账号
        String asset2 = app.spUtils.getString("account_gp");
        // The cached account is shown masked. zjzhAccount keeps the full value so that the login
        // click can swap the masked text back.
        if (!TextUtils.isEmpty(asset2)) {
            zjzhAccount = asset2 + "";
            accountInput.setText(StringUtils.maskMiddle(asset2));
            accountInput.setSelection(accountInput.getText().toString().trim()
                    .length());
        }
        if (authCodeFlag == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // 登录保持时长
        String data = qlApp.spUtils.getString("ProgressTimeGP_progress");
        // A minutes value saved earlier from the duration popup overrides the app default.
        if (!TextUtils.isEmpty(data)) {
            minuteView.setText(data + "分钟");
            qlApp.ProgressTimeGP = data;
        } else {
            minuteView.setText(qlApp.ProgressTimeGP + "分钟");
        }
        // 加载交易服务器地址
        addressList = addressList = filterAddresses(qlApp.spUtils.getList("addr_trade_gp"), qlApp.spUtils.getString("select_addr_trade_gp"));
    }

    /**
     * Parses the "账号类型" and "安全方式" rows of the trade config into accountTypes and authCodeTypes,
     * keyed by row index 0..n-1. It also records the config version, which is sent in the login
     * request, then refreshes the security-mode views and the branch spinner.
     */
    private void loadAccountTypes() {
        if (tradeCfg == null) {
            tradeCfg = qlApp.getTradeCfg();
        }
        String strLoginAccountType = tradeCfg.getValue("login", "账号类型", "");
        String strListAuthCode = tradeCfg.getValue("login", "安全方式", "");

        // 获取当前配置文件版本
        String fileVersionStr = tradeCfg.getValue("base", "ver", "");
        qlApp.fileVersion = fileVersionStr;

        // Entries are separated by '|' and fields inside an entry by ','. For account types, field
        // 1 is the label and field 2 is the type. An empty config string still splits into one
        // empty entry, so accountTypes always has a row 0 for the fallback below.
        String[] accountTypes_ = strLoginAccountType.split("\\|");
        // 解析账号类型字符串
        accountTypes.clear();
        if (accountTypes_.length > 0) {
            for (int i = 0; i < accountTypes_.length; i++) {
                AuthItem authItem = new AuthItem();
                authItem.label = StringUtils.extractToken(accountTypes_[i], 1,
                        ',');
                authItem.type = StringUtils.parseIntAtIndex(accountTypes_[i], 2,
                        ',');
                StringUtils.parseIntAtIndex(accountTypes_[i], 3, ',');
                accountTypes.put(i, authItem);
            }
        }
        // 加载上次资金账号类型
        int sf = qlApp.spUtils.getInt("account_type_gp", -1);
        // With no saved choice, the first row's type becomes the account type. Type 7 switches the
        // caption to customer-number mode, and any other type shows the fund-account caption.
        if (sf == -1) {
            // 没有登录记录，默认为表的第一行
            sf = accountTypes.get(0).type;
        }
        if (sf == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = sf;
        // Security-mode rows keep the label in field 1 but take the type from field 3, unlike
        // account types.
        String[] authCodes = strListAuthCode.split("\\|");
        authCodeTypes.clear();
        if (accountTypes_.length > 0) {
            for (int i = 0; i < authCodes.length; i++) {
                AuthItem authItem = new AuthItem();
                authItem.label = StringUtils.extractToken(authCodes[i], 1, ',');
                authItem.type = StringUtils.parseIntAtIndex(authCodes[i], 3, ',');
                StringUtils.parseIntAtIndex(authCodes[i], 2, ',');
                authCodeTypes.put(i, authItem);
            }
        }
        refreshAuthType();
        loadBranches();
    }

    /**
     * Scans slots GP_Account0 through GP_Account{COUNTGP} and removes the first one saved with the
     * same account name, then appends the account to a new highest slot and persists the counter.
     * For example, with COUNTGP 2 and the account stored in slot 1, slot 1 is removed and slot 3
     * is written, so slot numbers only grow.
     */
    private void saveAccount() {
        /** 保存登录账号 */
        for (int f = 0; f < (qlApp.COUNTGP + 1); f++) {
            if (AccountStore.loadAccount(gson, configStore, "GP_Account" + f) != null) {
                if (TextUtils
                        .equals(AccountStore
                                        .loadAccount(gson, configStore,
                                                "GP_Account" + f).accName,
                                accountName)) {
                    AccountStore.removeAccount(configStore, "GP_Account" + f);
                    break;
                }
            }
        }
        saveAccountInfo();
        qlApp.spUtils.put("GPACCOUNTVELUE", qlApp.COUNTGP);
    }

    /**
     * Sets safeType and the captcha or command-password widgets from the saved "auth_code_gp"
     * choice, falling back to the first config row. Type 0 means the 4-digit image captcha. Any
     * other type hides the image and turns the input into a numeric password field.
     */
    private void refreshAuthType() {
        if (authCodeTypes.size() > 0) {
            int sf = qlApp.spUtils.getInt("auth_code_gp", -1);
            if (sf == -1) {
                // 没有登录记录，默认为表的第一行
                sf = authCodeTypes.get(0).type;
            }

            // With a single mode, that mode is forced whatever was saved. The chooser button is
            // hidden for the image captcha, or shows the mode's label otherwise, and onClick
            // ignores taps while there is only one mode.
            if (authCodeTypes.size() == 1) {
                sf = authCodeTypes.get(0).type;
                // 唯一安全方式
                if (authCodeTypes.get(0).type == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCheckButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    authCheckButton.setText(authCodeTypes.get(0).label);
                }
            } else {
                // 有多个安全方式
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).type == sf) {
                        authCheckButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                if (sf == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            // 保存安全方式
            safeType = sf;
        }
    }

    /**
     * The spinner index is saved only when the config requires a branch, and getBusinessCode
     * restores it on the next visit.
     */
    private void saveBusinessCode() {
        if (branchFlag == 1) {
            // 保存营业部
            qlApp.spUtils.put("Busines_Code", selectedBranchIndex);
        }
    }

    /**
     * 保存登录账户的信息
     */
    private void saveAccountInfo() {
        // Incremented before saving, so the new account takes slot COUNTGP+1 and saveAccount
        // persists the new count afterward.
        qlApp.COUNTGP = qlApp.COUNTGP + 1;

        Account mAccount = new Account();
        String temp = accountName;
        String temp2 = tradePwd;
        mAccount.accName = temp;
        mAccount.accPwd = temp2;

        for (AccountInfo.StockHolderInfo mStockHolderInfo : qlApp.gpAccountInfo.gdzhList) {
            String mGdzh = mStockHolderInfo.gdzh;
            Shares mShares = new Shares();
            mShares.shaName = mGdzh;
            mAccount.lst.add(mShares);
        }
        AccountStore.saveAccount(mAccount, gson, configStore, "GP_Account"
                + qlApp.COUNTGP);
    }

    /**
     * The timestamp is saved as text under "login_time_gp" in the pattern shown.
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        /** 保存登录时间 **/
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = df.format(new Date());
        DebugLog.info("当前时间：" + date);
        qlApp.spUtils.put("login_time_gp", date + "");
    }

    /**
     * Builds branchNames from the branch table only when "是否需要设置营业部" is "yes". Otherwise the
     * branch row is hidden and branchFlag stays -1.
     */
    private void loadBranches() {
        if (tradeCfg == null) {
            tradeCfg = qlApp.getTradeCfg();
        }
        String strNeedBranchCode = tradeCfg.getValue("login", "是否需要设置营业部",
                "no");
        if (TextUtils.equals(strNeedBranchCode, "yes")) {
            branchFlag = 1;
        } else {
            branchFlag = -1;
        }
        if (branchFlag == 1) {
            branchLayout.setVisibility(View.VISIBLE);
            ztIniFile = qlApp.getTradZtMIniFile();
            // DepAccount gives the count, and entries are read as dep1..depN. Each keeps field 1
            // (the name) and the integer in field 3, rejoined as "name,code". For example, N=2
            // fills indexes 0 and 1, and an empty depK value leaves index K-1 null.
            int depCount = ztIniFile.getInt("trade_zhongtai", "DepAccount", 0);
            branchNames = new String[depCount];
            String value = "";
            String name = "";
            for (int i = 0; i < depCount; i++) {
                int depNo = i + 1;
                value = ztIniFile.getValue("trade_zhongtai", "dep" + depNo, "");
                if (value.length() > 0) {
                    name = StringUtils.extractToken(value, 1, ',');
                    int m = StringUtils.parseIntAtIndex(value, 3, ',');
                    value = name + "," + m;
                    branchNames[i] = value;
                }
            }
            branchAdapter = new BranchAdapter();
            branchSpinner.setAdapter(branchAdapter);
            branchSpinner.setSelection(getBusinessCode());

        } else {
            branchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the spinner index saved under "Busines_Code". That value is used as the initial
     * spinner selection, so it must be within the rebuilt branch table.
     */
    private int getBusinessCode() {
        String data = "" + qlApp.spUtils.getInt("Busines_Code");
        if (!TextUtils.isEmpty(data)) {
            return qlApp.spUtils.getInt("Busines_Code");
        }
        return 0;
    }

    /**
     * Generates a fresh 4-character code and draws it as the captcha image background. In debug
     * builds the image-captcha field is pre-filled with the code. In other builds the field is
     * cleared, so a mistyped code is not resubmitted.
     */
    private void refreshAuthCode() {
        authCodeValue = authUtil.generateCode(4);
        authCodeImage.setBackgroundDrawable(authUtil
                .createCaptchaImage(authCodeValue));
        authUtil.createCaptchaImage(authCodeValue).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeInput.setText(authCodeValue);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * Checks the image captcha only when safeType is 0 and the captcha is enabled (authCodeFlag
     * 1). The input must equal the generated code exactly, and a wrong entry regenerates the
     * image. Every other mode passes here and is checked by the server.
     */
    private boolean validateInput() {
        if (safeType == 0) {
            String authCode = authCodeInput.getText().toString().trim();
            if (authCodeFlag == 1) {
                if (authCode.length() < 1) {
                    showToast("请输入验证码!");
                    return false;
                }
                if (!authCodeValue.equals(authCode)) {
                    showToast("验证码不正确!");
                    refreshAuthCode();
                    return false;
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Opens the broker selection screen. The chosen broker comes back as a BrokersEvent to
     * onEvent, not as an activity result.
     */
    private View.OnClickListener branchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * The login branch checks, in order: network, non-empty account, non-empty password, then
     * captcha. fallbackIfMasked sends the stored full account in place of the masked field text.
     * Reading the device identifiers needs READ_PHONE_STATE. When that permission is missing, the
     * connection starts from onRequestPermissionsResult under request code 122.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_login_trade) {
            String account = accountInput.getText().toString().trim();
            tradePwd = pwdInput.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showToast("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            }
            accountName = StringUtils.fallbackIfMasked(account, zjzhAccount);
            if (TextUtils.isEmpty(tradePwd)) {
                showToast("输入密码不能为空！");
                return;
            }
            if (!validateInput()) {
                return;
            }
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.verbose(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.verbose(TAG, "READ_PHONE_STATE Permission 已授权");
                qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                connectTradeServer(addressList);
            }
        } else if (viewId == R.id.layout_logingp_on) {
            // The chosen minutes are saved under "ProgressTimeGP_progress", the same key
            // initAdapter reads to restore the duration label.
            timePopup = new LoginProgressPopup(getActivity(), 1);
            timePopup.setAnimationStyle(R.style.PopupAnimation);

            if (timePopup.isShowing()) {
                timePopup.dismiss();
            } else {
                timePopup.showAtLocation(loginGpLayout, Gravity.BOTTOM
                        | Gravity.CENTER_HORIZONTAL, 0, 10);

                timePopup.isShowing();
                timePopup
                        .setListener(new LoginProgressPopup.OnLoginListener() {
                            @Override
                            public void onLogin(String minute) {
                                minuteView.setText(minute + "分钟");
                                qlApp.spUtils.put("ProgressTimeGP_progress", minute);
                                qlApp.ProgressTimeGP = minute;
                            }
                        });
            }
        } else if (viewId == R.id.iv_yyb2) {
            branchSpinner.performClick();
        } else if (viewId == R.id.iv_user) {
            Intent intent = new Intent(getActivity(),
                    AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 1);
        } else if (viewId == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (viewId == R.id.iv_accType) {
            // Account-type and security-mode choosers open only when the config lists more than
            // one row.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeChooser(accountTypes);
        } else if (viewId == R.id.bt_check) {
            if (authCodeTypes.size() <= 1) {
                return;
            }
            showAuthCodeChooser(authCodeTypes);
        } else if (viewId == R.id.tv_clear) {
            accountInput.setText("");
        }
    }

    /**
     * Request code 122 is the permission request from the login click. The connection starts
     * whether or not permission is granted. On denial, fixed placeholder identifiers are sent in
     * place of the IMEI and IMSI, and the ICCID and line number are empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    connectTradeServer(addressList);
                } else {
                    qlApp.IMEI = "NoPermissionGetIMEI";
                    qlApp.IMSI = "NoPermissionGetIMSI";
                    qlApp.ICCID = "";
                    qlApp.LINENUMBER = "";
                    connectTradeServer(addressList);
                }
                return;
            }
        }
    }

    /**
     * Handles trade-connection replies posted to this fragment's handler. Every request method
     * here registers that handler before sending, so all replies arrive in this method.
     */
    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            // 登录应答
            case 102: {
                // For broker 34, a bound-device rejection triggers one automatic resend with
                // safeType 1. The safeType != 1 check stops this from looping if the retry is
                // rejected the same way.
                if (msg.obj instanceof String) {
                    String obj = (String) msg.obj;
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34
                            && obj.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.info("您的账户已做过机器绑定");
                        safeType = 1;
                        loginAsync(accountName, tradePwd, accountType);
                        return;
                    } else {
                        dismissLoading();
                        if (obj.contains("连接交易服务器失败")) {
                            showErrorDialog("连接交易服务器失败!");
                            return;
                        } else if ((dialogUtils != null) && dialogUtils.isShowing()) {

                        }
                    }
                }
                // Any other login failure keeps the screen open with a fresh captcha, so the old
                // code cannot be reused.
                refreshAuthCode();
            }
            break;
            // 连接交易服务器应答
            case 205:

                dismissLoading();
                // The connection failure is reported as a server problem when the network is up,
                // and as a network problem otherwise.
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }

                refreshAuthCode();
                break;
            // 登录返回处理
            case 100: {
                // arg1 0 comes after the connection is made: the password and command password are
                // read again from the fields and the login is sent. arg1 1 means login succeeded:
                // the credentials are copied into basicInfo, which later password-change and risk
                // requests read. If gpSdxEnable is set, the account hint and risk dialogs come
                // before login.
                if (msg.arg1 == 0) {
                    tradePwd = pwdInput.getText().toString().trim();
                    commandPwd = authCodeInput.getText().toString().trim();
                    loginAsync(accountName, tradePwd, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    AccountInfo.BasicInfo basicInfo = qlApp.gpAccountInfo.mBasicInfo;
                    basicInfo.safeType = safeType;
                    basicInfo.accountType = accountType;
                    basicInfo.PassWord = tradePwd;
                    basicInfo.CommandPassWord = commandPwd;
                    if (app.gpSdxEnable) {
                        String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            final Bundle args = new Bundle();
                            args.putString("dialog_content", accountHint);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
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
                        login();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    qlApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    qlApp.isGpLogin = true;
                    doLogin();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {
                    DebugLog.info(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet rs = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    for (int i = 0, count = rs.getCount(); i < count; i++) {
                        rs.getNumber(i);
                        // 题目序号
                        int questNo = rs.getLength(682);
                        // 题目内容
                        String title = rs.getText(685);
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questNo;
                        data.orderNum = (i + 1);
                        data.title = data.orderNum + "、" + title;
                        riskQuestions.add(data);
                    }
                    // 请求答案
                    requestRiskAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {
                    DebugLog.info(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet rs = (RecordSet) msg.obj;
                    for (int i = 0, count = rs.getCount(); i < count; i++) {
                        rs.getNumber(i);
                        // 答案内容
                        String anwserValue = rs.getText(687);
                        // 题目序号
                        int anwserNo = rs.getLength(682);
                        RiskCheckData data = RiskCheckData
                                .getDataFromQuestNo(anwserNo, riskQuestions);
                        if (null != data) {
                            data.chooseItem.add(anwserValue);
                        }
                    }
                    requestRiskPaper(protocolIndex);

                } else if (msg.arg1 == 39) {
                    DebugLog.info(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet rs = (RecordSet) msg.obj;
                    // 试卷标题
                    String title = rs.getText(693);
                    try {
                        Intent intent = new Intent(getActivity(),
                                RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", title);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item",
                                (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
            break;
            // arg1 1 means the server could not be reached, so the dialog that leads to the
            // address picker is shown. Otherwise the server text is shown as a toast.
            case 107: {
                dismissLoading();

                if (msg.arg1 == 1) {
                    // 链接服务器失败
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        String obj = (String) msg.obj;
                        showToast(obj);
                    }
                }
                refreshAuthCode();
            }
            break;
            default:
                break;
        }

    }

    /**
     * Shows the broker's name and logo and rebuilds its trade-server list, then reloads the
     * broker's trade config and the choices derived from it. The logo resource is "appicon_" plus
     * the broker code, with login_icon used when no such mipmap exists.
     */
    private void applyBrokers(BrokersInfo brokers) {
        brokersNameView.setText(brokers.qsName);
        qlApp.mBrokersInfo = brokers;

        String strLogoName = "appicon_" + brokers.qsdm;
        Resources res = getResources();
        int imgId = res.getIdentifier(strLogoName, "mipmap", context.getPackageName());
        DebugLog.verbose(TAG, "imgId:" + imgId);
        brokersIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        // Addresses come from the saved "addr_list" and from the bundled brokers.cfg. A HashSet
        // drops duplicates, so the list order is not preserved.
        Set<String> setAddresses = new HashSet<>();

        String tempServerAddrList = qlApp.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(tempServerAddrList)) {
            DebugLog.verbose(TAG, "serverAddrList=" + tempServerAddrList);
            // The count of '|' characters sets how many addrN keys are read. For example, two '|'
            // read addr1 and addr2, and reading stops early at the first empty value. Only entries
            // containing the broker name and not containing "期权" are kept.
            int count = countOccurrences(tempServerAddrList, "|");//得到：|的个数
            String value = "";
            for (int i = 1; i <= count; i++) {
                value = StringUtils.extractField(tempServerAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(value))
                    break;
                if (value.contains(brokers.qsName) && !value.contains("期权")) {
                    DebugLog.verbose(TAG, "serveraddr:" + value);
                    setAddresses.add(value);
                }
            }
        }

        IniFile iniConfig = new IniFile();
        iniConfig.parse(iniConfig.readAsset(context, "brokers.cfg"));
        String addrList = iniConfig.getValue("addr_list", "add", "");
        DebugLog.verbose(TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        String value = "";
        for (int i = 1; i <= count; i++) {
            value = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(value))
                break;
            if (value.contains(brokers.qsName) && !value.contains("期权")) {
                DebugLog.verbose(TAG, "localaddr:" + value);
                setAddresses.add(value);
            }
        }

        List<String> listAddresses = new ArrayList<>();
        listAddresses.addAll(setAddresses);

        for (String string : listAddresses) {
            DebugLog.verbose(TAG, "Final addr--->" + string);
        }
        // The full list is saved for the server picker, while addressList is narrowed to the
        // previously chosen server if one still matches.
        qlApp.spUtils.putList(listAddresses, "addr_trade_gp");
        addressList = filterAddresses(listAddresses, qlApp.spUtils.getString("select_addr_trade_gp"));

        // 重新读取配置文件
        DebugLog.verbose(TAG, "读取配置文件:trade_server" + brokers.qsdm + ".ini");
        // The config is reset so that account types, security modes and branches come from the
        // newly selected broker's file.
        qlApp.resetConfigurationFile();
        tradeCfg = qlApp.getTradeCfg();
        loadAccountTypes();
    }

    /**
     * Returns a one-element list with the first address containing addr. If addr is empty or
     * nothing matches, it returns the input list itself. For example, with ["A|x", "B|y"], addr
     * "B" gives ["B|y"] and addr "C" gives the original list.
     */
    private List<String> filterAddresses(List<String> addresses, String addr) {
        List<String> filter = new ArrayList<>();
        if (!TextUtils.isEmpty(addr)) {
            for (String string : addresses) {
                if (string.contains(addr)) {
                    filter.add(string);
                    break;
                }
            }
        }
        if (filter.size() == 0) {
            return addresses;
        } else {
            return filter;
        }
    }

    /**
     * Lists the saved servers by field 2 of each '|'-separated entry and preselects the one equal
     * to the current connection, or row 0. Picking a row reconnects to that single address only.
     */
    private void showAddressDialog() {
        final List<String> addresses = app.spUtils.getList("addr_trade_gp");
        String currentConnected = app.mConnectAddress.gpAddress;
        if (addresses == null || addresses.size() < 1) {
            return;
        }
        List<String> list = new ArrayList<>();
        int address_index = 0;
        int count = 0;
        for (String string : addresses) {
            String name = StringUtils.extractToken(string, 2, '|');
            if (TextUtils.equals(string, currentConnected)) {
                name += " (当前连接服务器)";
                address_index = count;
            }
            list.add(name);
            count++;
        }
        // While this flag is set, showErrorDialog does nothing, so a failed reconnect does not
        // stack an error dialog over the picker.
        addressDialogShowing = true;
        SingleChoiceDialog multiFunctionDialog = new SingleChoiceDialog(context);
        multiFunctionDialog.setDialogTitle("选择交易服务器");
        multiFunctionDialog.setData(list, address_index, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String text, int i) {
                List<String> temp = new ArrayList<>();
                temp.add(addresses.get(i));
                DebugLog.logInfo("address==选择==>" + temp.get(0));
                connectTradeServer(temp);
                addressDialogShowing = false;
            }
        });
        multiFunctionDialog.setOnDismissListener(d -> addressDialogShowing = false);
        multiFunctionDialog.show();
    }

    /**
     * Replaces any open error dialog with a new one. OK leads to the server picker, so the user
     * can retry on another address.
     */
    private void showErrorDialog(final String mg) {
        if (addressDialogShowing) {
            return;
        }
        try {
            if ((dialogUtils != null) && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(context, "提示", mg,null, true);
            dialogUtils
                    .setonClick(new IClickCallBack() {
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
            DebugLog.info(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Preselects the row whose type equals safeType. If several rows match, the last one wins, and
     * if none match, row 0 is used. A pick is saved under "auth_code_gp" and switches between the
     * image captcha (type 0, with a new code) and the numeric password input.
     */
    private void showAuthCodeChooser(final SparseArray<AuthItem> authCodeTypes){

        String[] labels = new String[authCodeTypes.size()];
        int index = 0;
        for (int i = 0; i < authCodeTypes.size(); i++) {
            if (authCodeTypes.get(i).type == safeType) {
                index = i;
            }
            labels[i] = authCodeTypes.get(i).label;
        }
        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(getActivity());
        multiFunctionDialog.showListWithSelection(labels, index, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int i) {
                qlApp.spUtils.put("auth_code_gp", authCodeTypes.get(i).type);
                safeType = authCodeTypes.get(i).type;
                if (authCodeTypes.get(i).type == 0) {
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
        multiFunctionDialog.show();
    }

    /**
     * Same preselection rule, using accountType. A pick is saved under "account_type_gp" and sets
     * the caption, with type 7 meaning customer number.
     */
    private void showAccountTypeChooser(final SparseArray<AuthItem> accountTypes){
        String[] labels = new String[accountTypes.size()];
        int index = 0;
        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).type == accountType) {
                index = i;
            }
            labels[i] = accountTypes.get(i).label;
        }
        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(getActivity());
        multiFunctionDialog.showListWithSelection(labels, index, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int i) {
                qlApp.spUtils.put("account_type_gp", accountTypes.get(i).type);
                accountType = accountTypes.get(i).type;
                if (accountTypes.get(i).type == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        multiFunctionDialog.show();
    }

    /**
     * Validates the change-password dialog fields. commandPwd must be set before the request,
     * because the success reply (arg1 25) stores it as the account's command password. Type 4 is
     * passed to the server as the password kind.
     */
    public void modfiyPwd(View contentView) {
        EditText editexPwd = contentView.findViewById(R.id.et_pwd);// 原密码
        EditText et_newPwd = contentView.findViewById(R.id.et_newPwd);// 新密码
        EditText et_confirmPwd = (EditText) contentView
                .findViewById(R.id.et_confirmPwd);// 确认密码
        String oldPwd = editexPwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }
        final String newPwd = et_newPwd.getText().toString().trim();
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
     * Completes a successful login. The heartbeat is started on a new thread, the full account is
     * cached for next time, and the account list is updated. A LoginEvent is posted, the time and
     * branch are saved, and the host activity is closed.
     */
    private void doLogin() {
        qlApp.isGpLogin = true;//登录标志设置为true
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 开启心跳包机制
                if (app != null && app.mTradegpNet != null) {
                    app.mTradegpNet.startHeartbeat();
                }
            }
        }).start();
        qlApp.spUtils.put("account_gp", accountName);
        saveAccount();
        EventBus.getDefault().post(new LoginEvent(2, 3));
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * 修改密码
     */
    private void modifyPassword(String oldPwd, String newPwd, int pwdType) {
        qlApp.mTradegpNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = qlApp.gpAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = qlApp.gpAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = oldPwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = pwdType;
        qlApp.mTradegpNet.changePassword(modfiyPwdBean);
    }

    /**
     * Counts matches of find in src, resuming the search one character after each hit. For
     * example, "a|b|c" with "|" finds index 1, then 3, then nothing, and returns 2. A -2 start
     * value lets the first pass search from index 0.
     */
    private int countOccurrences(String src, String find) {
        int count = 0;
        for (int i = -2; i != -1; ) {
            if (i == -2)
                i = -1;
            int j = i + 1;
            i = src.indexOf(find, j);
            if (i != -1)
                count++;
        }
        return count;
    }

    /**
     * Runs sendLogin through CallbackUtil with the device IP read at call time. The reply reaches
     * handleResultMessage under code 102 or code 100 with arg1 1.
     */
    public void loginAsync(final String account, final String tradePwd, final int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                sendLogin(account, tradePwd, accountType, ip);
            }
        });
    }

    /**
     * Builds the login request from the account, device identifiers gathered at the login click,
     * branch code, config version and security mode. safePwd carries the input only for safeType
     * 4, and every other mode sends it empty. The finished bean is also saved as JSON under
     * "gplogin_info".
     */
    private void sendLogin(String account, String tradePwd, int accountType, String ip) {
        qlApp.mTradegpNet.setHandler(handler);
        TradeLoginBean mLoginBean = new TradeLoginBean();
        mLoginBean.type = accountType;
        mLoginBean.att = 0;
        mLoginBean.market = 0;
        mLoginBean.account = account;
        mLoginBean.tradePwd = tradePwd;
        mLoginBean.phone = qlApp.spUtils.getString("phone");
        mLoginBean.ip = ip;
        mLoginBean.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        mLoginBean.imei = qlApp.IMEI;
        mLoginBean.imsi = qlApp.IMSI;
        mLoginBean.iccid = qlApp.ICCID;
        mLoginBean.lineNumber = qlApp.LINENUMBER;
        mLoginBean.version = "V5.4.0.63(20210309)";
        mLoginBean.code_yyb = qlApp.yybCode;
        mLoginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (safeType == 4) {
            // 口令认证
            mLoginBean.safeType = safeType;
            mLoginBean.safePwd = authCodeInput.getText().toString().trim();
        } else {
            mLoginBean.safeType = safeType;
            mLoginBean.safePwd = "";// 非口令认证，口令传空
        }

        mLoginBean.fileVersion = qlApp.fileVersion;
        qlApp.mTradegpNet.login(mLoginBean);
        app.spUtils.put("gplogin_info", new Gson().toJson(mLoginBean));
    }

    /**
     * Resets the picker flag and shows progress, then builds the trade connection from the given
     * addresses. A null connection means there is no usable address. Otherwise the handler is
     * registered before connecting, so the connect reply (code 100 or 205) reaches this fragment.
     * The check on the worker state selects which connect call is used.
     */
    private void connectTradeServer(List<String> address) {
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        qlApp.initGpTradeNet(address);

        TradeConnection mTradeConnection = qlApp.mTradegpNet;
        if (mTradeConnection == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        mTradeConnection.setHandler(handler);
        DebugLog.verbose(TAG, "是否断开连接：" + qlApp.mTradegpNet.checkWorker());
        if (!qlApp.mTradegpNet.checkWorker()) {
            qlApp.mTradegpNet.connectWithVersion();
        } else {
            qlApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * 发送风险评测信息
     */
    private void sendMutualInfo(String mutualValue) {
        app.mTradegpNet.setHandler(handler);

        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = mutualValue;
        app.mTradegpNet.querySdxG(sdxInfo);
    }

    /**
     * 查询风险信息
     */
    private void sendProtocolIndex(String protocalIndex) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocalIndex;
        app.mTradegpNet.querySdxE(sdxInfo);
    }

    /**
     * 请求答案
     */
    private void requestRiskAnswers(String protocalIndex) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocalIndex;
        app.mTradegpNet.querySdxD(sdxInfo);
    }

    /**
     * 请求试卷
     */
    private void requestRiskPaper(String protocalIndex) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocalIndex;
        app.mTradegpNet.querySdxB(sdxInfo);
    }

    /**
     * Shows the server's risk notice, if any, before login. With no notice, login continues
     * directly.
     */
    private void showRiskInfo() {
        String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        // 0不强制 1强制
        if (!TextUtils.isEmpty(riskInfo)) {
            final Bundle args = new Bundle();
            args.putString("dialog_content", riskInfo);
            args.putString("dialog_button",
                    app.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);

            // Button handling depends on ForceRiskBJ. Empty or "0": key "0" cancels and any other
            // key logs in. "1": keys "1" or "2" log in, and "3" or "4" follow QQBIniURL. "2": the
            // same, but when MutualBJ is "1" the key is also reported, even on cancel, which does
            // not log in.
            final String forceRiskBj = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    if (TextUtils.isEmpty(forceRiskBj)
                            || (TextUtils.equals("0", forceRiskBj))) {// 不强制
                        if (TextUtils.equals("0", button.key)) {
                            // 取消按钮点击事件
                            return;
                        } else {// 点击确定
                            login();
                        }
                    }
                    if (TextUtils.equals("1", forceRiskBj)) {// 强制

                        if (TextUtils.equals("0", button.key)) {
                            // 取消按钮点击事件
                            return;
                        } else if (TextUtils.equals("1", button.key)
                                || TextUtils.equals("2", button.key)) {// 确定

                            login();
                        } else if (TextUtils.equals("3", button.key)
                                || TextUtils.equals("4", button.key)) {// 网址跳转
                            // 获取URL，解析URL，请求协议，题库，提交答案
                            String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                // An http or https value opens in a browser. Otherwise
                                // protocolIndex is the first character of the second
                                // comma-separated field, for example "x,3abc" gives "3", and the
                                // questionnaire is requested.
                                if (url.toLowerCase().startsWith("http")
                                        || url.toLowerCase().startsWith("https")) {
                                    Intent it = new Intent();
                                    it.setAction(Intent.ACTION_VIEW);
                                    it.setData(Uri.parse(url));
                                    startActivity(it);
                                } else {
                                    String[] array = url.split(",");
                                    protocolIndex = array[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: "
                                            + protocolIndex);
                                    sendProtocolIndex(protocolIndex);
                                }
                            }
                        }
                    }
                    String mutualBj = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    if (TextUtils.equals("2", forceRiskBj)) {// 选择强制
                        if (TextUtils.equals("0", button.key)) {
                            // 取消按钮点击事件
                            if (TextUtils.equals("1", mutualBj)) {// 上送测评值
                                sendMutualInfo(button.key);
                            }
                        } else if (TextUtils.equals("1", button.key)
                                || TextUtils.equals("2", button.key)) {// 确定

                            if (TextUtils.equals("1", mutualBj)) {// 上送测评值
                                sendMutualInfo(button.key);
                                login();
                            } else {
                                login();
                            }
                        } else if (TextUtils.equals("3", button.key)
                                || TextUtils.equals("4", button.key)) {// 网址跳转
                            // 获取URL，解析URL，请求协议，题库，提交答案
                            String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http")
                                        || url.toLowerCase().startsWith("https")) {
                                    Intent it = new Intent();
                                    it.setAction(Intent.ACTION_VIEW);
                                    it.setData(Uri.parse(url));
                                    startActivity(it);
                                } else {
                                    String[] array = url.split(",");
                                    protocolIndex = array[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: "
                                            + protocolIndex);
                                    sendProtocolIndex(protocolIndex);
                                }

                            }
                        }
                    }
                }
            });

            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            login();
        }
    }

    /**
     * loginType "1" forces a command-password change before the session is completed. The change
     * reply (arg1 25) then finishes the login.
     */
    private void login() {
        if (TextUtils.equals("1", qlApp.gpAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            qlApp.isGpLogin = true;
            doLogin();
        }
    }

    /**
     * The dialog's confirm button passes its own content view to modfiyPwd, which reads the three
     * password fields from it.
     */
    private void showChangePwdDialog() {
        View contentView = LayoutInflater.from(context).inflate(
                R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(getActivity());
        multiFunctionDialog.setDialogTitle("修改口令");
        multiFunctionDialog.showCustomView(contentView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int i) {
                modfiyPwd(contentView);
            }
        });
        multiFunctionDialog.show();
    }
}
