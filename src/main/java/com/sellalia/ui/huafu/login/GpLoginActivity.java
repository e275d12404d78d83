/*
 * Logs a user into a stock trading account from a form of account, password and an optional
 * verification code, then saves the account and closes the host activity. getLayoutId assigns
 * mobileApp and iniFile, which findViews reads, and initAdapter then restores the broker, parses
 * account and safety types from the trade config, and picks the server addresses. A login click
 * validates the form and settles the phone-state permission before startTradeLogin builds
 * mobileApp.mTradegpNet and registers this fragment's handler. Replies arrive in
 * handleResultMessage, which sends the login request, runs the optional hint and risk dialogs, and
 * ends in continueLogin. State is shared through mobileApp fields and preference keys.
 */
package com.sellalia.ui.huafu.login;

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
import android.util.Log;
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
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.LoginRouterFragment;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.DeviceInfoUtil;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.CallbackUtil;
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
 * 登录界面
 */
public class GpLoginActivity extends BaseFragment implements View.OnClickListener {
    /**
     * The tag is taken from LoginRouterFragment rather than this class, so log lines from this
     * fragment appear under that class's simple name.
     */
    private static final String TAG = LoginRouterFragment.class.getSimpleName();
    /**
     * Static, so it is shared by every instance; initBranchSpinner rebuilds it, and BranchAdapter
     * reads it by position. Each slot is "name,code", or null when its config entry was empty.
     */
    private static String[] branchList = null;

    private TextView titleView;
    private TextView brokerNameView;
    private ImageView brokerIcon;
    private TextView clearView;
    private EditText accountEdit;
    private EditText passwordEdit;
    private TextView accountTypeView;
    private Button loginButton;
    private ImageView branchIcon;
    private ImageView userIcon;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private TextView backView;
    private RelativeLayout authCodeLayout;
    private RelativeLayout branchLayout;
    private LinearLayout progressLayout;
    private TextView progressView;
    private Spinner branchSpinner;
    private BranchAdapter branchAdapter = null;
    private String account;
    private String password;
    private String commandPwd;
    /**
     * Set to 1 when the trade config asks for a branch and to -1 otherwise. saveBusinessCode
     * stores the branch only when this is 1.
     */
    private int needBranch = -1;
    private String selectedBranch = "";
    /**
     * Stays -1 until BranchAdapter binds the spinner's selected row; saveBusinessCode persists
     * this index, not the code.
     */
    private int selectedBranchIndex = -1;
    /**
     * Numeric account type from the config or from the "account_type_gp" preference; 7 switches
     * the label to the customer-number wording and doLogin sends it as the bean type.
     */
    private int accountType;
    /**
     * Numeric safety type. Value 0 means the locally drawn captcha checked in validateAuthCode; 4
     * makes doLogin send the code field as safePwd. handleResultMessage may set it to 1 before a
     * retry.
     */
    private int safeType;
    /**
     * Read from LoginAuthCode/authcode in findViews; only 1 shows the captcha row and makes
     * validateAuthCode compare the input.
     */
    private int authCodeMode = -1;
    /**
     * The code drawn by the last refreshAuthCode call, and the only value validateAuthCode
     * accepts.
     */
    private String expectedAuthCode;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private Button checkButton;
    /**
     * Fetched lazily from mobileApp; setBroker replaces it after resetConfigurationFile, so later
     * parses read the new broker's file.
     */
    private IniFile tradeCfg = null;
    /**
     * The address list handed to startTradeLogin. filterAddresses reduces it to one preferred
     * entry or leaves it as the whole stored list.
     */
    private List<String> addrList;
    /**
     * Keyed 0..n-1 in config order, so the get(i) loops in the dialogs walk the entries in order;
     * the same holds for authTypes.
     */
    private SparseArray<AuthItem> accountTypes = new SparseArray<>();
    private SparseArray<AuthItem> authTypes = new SparseArray<>();
    /**
     * True while the server chooser dialog is open; showErrorDialog does nothing in that state, so
     * a failure reply cannot stack a second dialog over the chooser.
     */
    private boolean addressSelecting;
    LoginProgressPopup popupWindow;
    public Gson gson = new Gson();
    public PreferenceHelper dataHelper;
    private QlMobileApp mobileApp;
    protected IniFile zhongtaiIni;

    private DialogUtils dialogUtils;

    /**
     * Shows the clear button only while the account field holds text, and hides it again once the
     * text is deleted.
     */
    TextWatcher clearTextWatcher = new TextWatcher() {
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
     * Besides returning the layout, assigns mobileApp and iniFile, which findViews and the later
     * setup steps read. When SmsSwitch/switch is 1 and no phone is stored, it opens
     * AuthCodeActivity with request code 1; a result code of 0 from it makes onActivityResult post
     * LoginEvent(0,0) and finish.
     */
    @Override
    public int getLayoutId() {
        mobileApp = app;
        iniFile = mobileApp.getMIniFile();
        int i = iniFile.getInt("SmsSwitch", "switch", 0);
        if (i == 1) {
            if (TextUtils.isEmpty(mobileApp.spUtils.getString2("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp_huafu;
    }

    /**
     * setupBrokerView may already call setBroker, which ends in loadAccountConfig; the explicit
     * loadAccountConfig here also covers the case where no broker was restored. The saved account
     * is restored with the cursor placed at its end.
     */
    @Override
    public void initAdapter() {
        setupBrokerView();
        loadAccountConfig();
        titleView.setText(R.string.ql_gp_trade_login);
        String str = app.spUtils.getString2("account_gp");
        if (!TextUtils.isEmpty(str)) {
            accountEdit.setText(str);
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

        // authCodeMode was read in findViews, so the captcha row and its first code are ready
        // before the user can press login.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // A stored progress value wins and is copied into mobileApp.ProgressTimeGP; otherwise the
        // app's current value is shown with the minutes suffix.
        String str2 = mobileApp.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(str2)) {
            progressView.setText(str2 + "分钟");
            mobileApp.ProgressTimeGP = str2;
        } else {
            progressView.setText(mobileApp.ProgressTimeGP + "分钟");
        }
        // If the stored selected address is contained in one stored entry, only that entry is
        // used; otherwise every stored address is passed on.
        List<String> serverList = mobileApp.spUtils.getStringList("addr_trade_gp");
        String selectedServer = mobileApp.spUtils.getString2("select_addr_trade_gp");
        addrList = filterAddresses(serverList, selectedServer);

    }

    /**
     * Looks up the views, reads authCodeMode, and restores COUNTGP, the highest index used in the
     * "GP_Account" keys that removeDuplicateAccount and saveAccount walk.
     */
    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);
        brokerNameView = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountEdit = rootView.findViewById(R.id.et_user);
        passwordEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        progressLayout = rootView.findViewById(R.id.layout_logingp_on);
        progressView = rootView.findViewById(R.id.tv_logingp_minute);
        branchSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView textView = rootView.findViewById(R.id.tv_yyb);
        branchLayout = rootView.findViewById(R.id.rl_yyb_code);
        branchIcon = rootView.findViewById(R.id.iv_yyb2);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeIcon = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearView = rootView.findViewById(R.id.tv_clear);
        dataHelper=PreferenceHelper.getInstance(getActivity());
        mobileApp.COUNTGP=mobileApp.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = rootView.findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(clearTextWatcher);
        bindClickListeners();
    }


    /**
     * Acts only when login/qsdm is 0. It restores a broker from the stored code and name when the
     * code is nonzero, otherwise it prompts for one. The account row opens the broker picker only
     * when no broker is set or the user is not trade-logged-in.
     */
    public void setupBrokerView() {
        int qsdm = iniFile.getInt("login", "qsdm", -1);
        if (qsdm == 0) {
            if (mobileApp.spUtils.getInt("brokers_code")!=0) {
                mobileApp.mBrokersInfo = new BrokersInfo();
                mobileApp.mBrokersInfo.qsdm = mobileApp.spUtils.getInt("brokers_code");
                mobileApp.mBrokersInfo.qsName = mobileApp.spUtils.getString2("brokers_name");
                setBroker(mobileApp.mBrokersInfo);
            } else {
                brokerNameView.setText("请选择券商");
            }

            rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
            if (mobileApp.mBrokersInfo == null || !mobileApp.isTradeLogin) {
                rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }
    }

    /**
     * Every listener here routes to onClick, whose branch is chosen by view id; the account row
     * uses brokerClickListener instead.
     */
    protected void bindClickListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        progressLayout.setOnClickListener(this);
        branchLayout.setOnClickListener(this);
        branchIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * Parses the "账号类型" and "安全方式" values, each a '|'-separated list of ','-separated items. The
     * label comes from token 1 in both lists, but the type comes from token 2 for accounts and
     * from token 3 for safety types. An empty value still splits into one empty item, so each list
     * gets at least one entry.
     */
    private void loadAccountConfig() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String accountTypeStr = tradeCfg.getValue("login", "账号类型", "");
        String safeTypeStr = tradeCfg.getValue("login", "安全方式", "");
        // Kept on mobileApp because doLogin sends it as the bean's fileVersion.
        mobileApp.fileVersion = tradeCfg.getValue("base", "ver", "");

        String[] accountParts = accountTypeStr.split("\\|");
        accountTypes.clear();
        if (accountParts.length > 0) {
            for (int i = 0; i < accountParts.length; i++) {
                AuthItem authItem = new AuthItem();
                authItem.label = StringUtils.extractToken(accountParts[i], 1, ',');
                authItem.type = StringUtils.parseIntAtIndex(accountParts[i], 2, ',');
                StringUtils.parseIntAtIndex(accountParts[i], 3, ',');
                // accountTypes is cleared before this loop, like authTypes, so a reload keeps no
                // higher keys from a longer earlier list.
                accountTypes.put(i, authItem);
            }
        }

        // A saved choice, written by showAccountTypeDialog, wins. The -1 default means nothing is
        // saved, and then the first config entry's type is used.
        int declaredType = mobileApp.spUtils.getIntWithDefault("account_type_gp", -1);
        if (declaredType == -1) {
            declaredType = accountTypes.get(0).type;
        }
        if (declaredType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }

        // The safety list is parsed next; its loop bound is safeParts.length, and items are stored
        // by position just like the account list.
        this.accountType = declaredType;
        String[] safeParts = safeTypeStr.split("\\|");
        authTypes.clear();
        if (accountParts.length > 0) {
            for (int i = 0; i < safeParts.length; i++) {
                AuthItem authItem = new AuthItem();
                authItem.label = StringUtils.extractToken(safeParts[i], 1, ',');
                authItem.type = StringUtils.parseIntAtIndex(safeParts[i], 3, ',');
                StringUtils.parseIntAtIndex(safeParts[i], 2, ',');
                authTypes.put(i, authItem);
            }
        }

        // updateAuthCodeUi needs authTypes filled first, and initBranchSpinner reads the tradeCfg
        // loaded above.
        updateAuthCodeUi();
        initBranchSpinner();
    }

    /**
     * Scans keys GP_Account0 through GP_Account<COUNTGP> and removes the first stored account
     * whose accName equals the one just logged in. saveAccount then stores it under a new key.
     * Example: COUNTGP 2 and a match at GP_Account1, so that key is removed, the account is saved
     * as GP_Account3, and 3 is persisted as the counter.
     */
    private void removeDuplicateAccount(){
        for (int i = 0; i <mobileApp. COUNTGP + 1; i++) {
            Account account1 = com.sellalia.utils.AccountStore.loadAccount(gson, dataHelper, "GP_Account" + i);
            if (account1!=null){
               if ( TextUtils.equals(com.sellalia.utils.AccountStore.loadAccount(gson, dataHelper, "GP_Account" + i).accName,account)){
                   com.sellalia.utils.AccountStore.removeAccount(dataHelper,"GP_Account"+i);
                   break;
               }
            }
        }
        saveAccount();
        // Persisting the counter after saveAccount has incremented it lets findViews restore the
        // right upper bound for the next scan.
        mobileApp.spUtils.putInt("GPACCOUNTVELUE",mobileApp.COUNTGP);
    }

    /**
     * Sets the code field for the current safety type. With one configured type, that type
     * overrides any saved choice and the check button is hidden for type 0. With several types,
     * the saved or first type labels the button, which stays visible so showAuthTypeDialog can
     * switch. safeType changes only when the list is non-empty.
     */
    private void updateAuthCodeUi() {
        if (authTypes.size() > 0) {
            int defaultSafe = mobileApp.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (defaultSafe == -1) {
                defaultSafe = authTypes.get(0).type;
            }

            // Type 0 gets a plain numeric field and the captcha image; any other type gets a
            // numeric password field, no image, and a cleared field.
            if (authTypes.size() == 1) {
                defaultSafe = authTypes.get(0).type;
                if (authTypes.get(0).type == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authTypes.get(0).label);
                }
            } else {
                // Finds the label for the default type; when no entry matches, the button keeps
                // its current text.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).type == defaultSafe) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (defaultSafe == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            this.safeType = defaultSafe;
        }
    }

    /**
     * The branch list is built only when the trade config says "yes". Each "depN" entry, counted
     * from 1, becomes "name,code" from fields 1 and 3. An empty entry leaves a null slot, which
     * the adapter shows as an empty row.
     */
    private void initBranchSpinner() {
        // Reuses a tradeCfg already loaded by loadAccountConfig or setBroker; anything other than
        // "yes", including a missing key, hides the branch row.
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String value = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(value, "yes")) {
            needBranch = 1;
        } else {
            needBranch = -1;
        }
        if (needBranch == 1) {
            branchLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = mobileApp.getTradZtMIniFile();
            // DepAccount gives the slot count; 0 yields an empty array, so the spinner has no rows
            // and no yybCode is set by the adapter.
            int dep = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            branchList = new String[dep];
            for (int i = 0; i < dep; i++) {
                String dey_yyb = "dep" + (i + 1);
                String dep_key = zhongtaiIni.getValue("trade_zhongtai", dey_yyb, "");
                if (dep_key.length() > 0) {
                    String dep_name = StringUtils.extractToken(dep_key, 1, ',');
                    int dep_code = StringUtils.parseIntAtIndex(dep_key, 3, ',');
                    branchList[i] = dep_name + "," + dep_code;
                }
            }

            branchAdapter = new BranchAdapter();
            branchSpinner.setAdapter(branchAdapter);
            // Restores the index that saveBusinessCode stored, so the previously chosen branch row
            // is preselected.
            branchSpinner.setSelection(getBusinessCode());
        } else {
            branchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the stored Busines_Code value, which is a spinner position written by
     * saveBusinessCode.
     */
    private int getBusinessCode() {
        int code = 0;
        String busin = mobileApp.spUtils.getInt("Busines_Code") + "";
        if (!TextUtils.isEmpty(busin)) {
            code = mobileApp.spUtils.getInt("Busines_Code");
            return code;
        }
        return 0;
    }

    /**
     * Checks only the local captcha, that is safeType 0 with authCodeMode 1; every other case
     * passes here, and a type-4 code goes with the request in doLogin. The input is trimmed and
     * compared exactly.
     */
    private boolean validateAuthCode() {
        if (this.safeType != 0) {
            return true;
        }

        String authCode = authCodeEdit.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        }

        if (authCode.length() < 1) {
            showMessageDialog("请输入验证码!");
            return false;
        }

        // A wrong entry regenerates the captcha, so each new try must match a fresh code.
        if (!expectedAuthCode.equals(authCode)) {
            showMessageDialog("验证码不正确!");
            refreshAuthCode();
            return false;
        }

        return true;
    }


    /**
     * Draws a new four-character code and sets its image as the icon background. In debug builds
     * with safeType 0 the field is prefilled; otherwise it is cleared.
     */
    private void refreshAuthCode() {
        expectedAuthCode = captchaGenerator.generateCode(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createCaptchaImage(expectedAuthCode));
        captchaGenerator.createCaptchaImage(expectedAuthCode).getBitmap().recycle();

        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0)
                authCodeEdit.setText(expectedAuthCode);
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Opens the broker picker; the chosen broker comes back as a BrokersEvent handled in onEvent.
     */
    private TextView.OnClickListener brokerClickListener = new TextView.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * When the account info carries RiskInfo, shows it in a dialog whose buttons are defined by
     * MutualInfo. Keys "1" or "2" continue the login; "3" or "4" open QQBIniURL. An empty RiskInfo
     * continues at once.
     */
    private void showRiskDialog() {
        String risk = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(risk)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", risk);
            args.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
            dialog.setButtonListener(button -> {
                dialog.dismiss();
                if ("1".equals(button.key) || "2".equals(button.key)) {
                    continueLogin();
                } else if ("3".equals(button.key) || "4".equals(button.key)) {
                    String mutualInfo = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                    if (!TextUtils.isEmpty(mutualInfo)) {
                        // A value starting with "http" (which also covers "https") opens in a
                        // viewer through ACTION_VIEW.
                        if (mutualInfo.toLowerCase().startsWith("http") || mutualInfo.toLowerCase().startsWith("https")) {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            intent.setData(Uri.parse(mutualInfo));
                            startActivity(intent);
                        } else {
                            // Otherwise the value needs at least two comma fields; the first
                            // character of the second field is the protocol index. Example: "a,3x"
                            // gives "3". RiskCheckActivity is opened with request code 101, and
                            // RESULT_OK leads back to continueLogin through onActivityResult.
                            String[] items = mutualInfo.split(",");
                            String protocolIndex = items[1].substring(0, 1);

                            android.util.Log.d(TAG, "mutualInfoClick: " + protocolIndex);
                            final Intent intent;
                            try {
                                intent = new Intent(getActivity(), RiskCheckActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("protical_index", protocolIndex);
                                bundle.putInt("from_where", 2);
                                intent.putExtras(bundle);
                                startActivityForResult(intent, 101);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            continueLogin();
        }
    }

    /**
     * A loginType of "1" forces a command password change first; success then arrives as message
     * 100 with arg1 25. Any other value finishes the login right away.
     */
    private void continueLogin() {
        if ("1".equals(mobileApp.gpAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            mobileApp.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * Must run after the login reply has filled gpAccountInfo, because saveAccount reads its stock
     * holder list. It persists the account, posts LoginEvent(2,3), starts the heartbeat on a new
     * thread, saves the login time and branch, and finishes the host activity.
     */
    private void onLoginSuccess() {
        mobileApp.isGpLogin = true;
        mobileApp.spUtils.putEncryptedString("account_gp", account);
        removeDuplicateAccount();
        EventBus.getDefault().post(new LoginEvent(2, 3));
        new Thread(() -> {
            app.mTradegpNet.startHeartbeat();
            Log.d(TAG, "run: 开始发送心跳");
        }).start();

        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * Stores the spinner index, not the branch code, so getBusinessCode can restore the position
     * on the next visit.
     */
    private void saveBusinessCode() {
        if (needBranch == 1) {
            mobileApp.spUtils.putInt("Busines_Code", selectedBranchIndex);
        }
    }

    /**
     * COUNTGP is incremented before saving, so the new key is GP_Account plus the new count. Each
     * stock holder account from gpAccountInfo becomes one Shares entry in the stored Account.
     */
    private void saveAccount() {
        mobileApp.COUNTGP=mobileApp.COUNTGP+ 1;
        Account account1=new Account();
        String account_init=account;
        String password_inti=password;
        account1.accName=account_init;
        account1.accPwd=password_inti;

        for (AccountInfo.StockHolderInfo stockHolderInfo : mobileApp.gpAccountInfo.gdzhList) {
           String acountshuai= stockHolderInfo.gdzh;
            Shares shares = new Shares();
            shares.shaName=acountshuai;
            account1.lst.add(shares);
        }
        com.sellalia.utils.AccountStore.saveAccount(account1,gson,dataHelper,"GP_Account"+mobileApp.COUNTGP);
    }

    /**
     * Stores the current local time as "yyyy-MM-dd HH:mm:ss", encrypted under "login_time_gp".
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        DebugLog.logError("当前时间：" + str);
        mobileApp.spUtils.putEncryptedString("login_time_gp", str + "");
    }

    /**
     * Lists the stored addresses by token 2 of each '|'-separated entry. The entry exactly equal
     * to the connected address is marked and preselected. Picking a row reconnects with a
     * one-element list, so only that server is tried. A null or empty list shows nothing.
     */
    private void addressChooser() {
        List<String> addressList = mobileApp.spUtils.getStringList("addr_trade_gp");
        String selectedServer = mobileApp.mConnectAddress.gpAddress;
        if (addressList != null && addressList.size() >= 1) {
            List<String> servers = new ArrayList<>();
            int selected = 0;
            int i = 0;
            for (String entry : addressList) {
                String name = StringUtils.extractToken(entry, 2, '|');
                if (TextUtils.equals(entry, selectedServer)) {
                    name += " (当前连接服务器)";
                    selected = i;
                }
                servers.add(name);
                i++;
            }

            // Set before showing, and cleared both on a pick and on dismiss, so showErrorDialog
            // stays quiet only while the chooser is up.
            addressSelecting = true;
            final SingleChoiceDialog dialog = new SingleChoiceDialog(context);
            dialog.setDialogTitle("选择交易服务器");
            dialog.setData(servers, selected, (text, position) -> {
                List<String> address = new ArrayList<>();
                address.add(addressList.get(position));
                DebugLog.logInfo("address==选择==>" + address.get(0));
                startTradeLogin(address);
                addressSelecting = false;
            });
            dialog.setOnDismissListener(d -> addressSelecting = false);
            dialog.show();
        }
    }

    /**
     * The confirm callback passes the inflated view to modfiyPwd, which reads the three password
     * fields from it.
     */
    private void showModifyPwdDialog() {
        View v = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(v, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int position) {
                modfiyPwd(v);
            }
        });
        dialog.show();
    }

    /**
     * Skipped while the chooser is open. A dialog already showing is closed and replaced. OK opens
     * the server chooser and Cancel just closes. Any exception is logged instead of thrown.
     */
    private void showErrorDialog(String content) {
        if (addressSelecting) return;
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(context, "提示", content, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickOk() {
                    addressChooser();
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Rows map one-to-one to branchList slots, and getItem returns the position itself.
     */
    private class BranchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return branchList == null ? 0 : branchList.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binding the spinner's selected row also records it as the selected branch and sets
         * yybCode. Each entry must have the form "name,code", or split[1] fails.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the row's ViewHolder from its tag when convertView is recycled, so the text
            // view lookup happens once per row view.
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();

                holder.textView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 营业部绑定数据
            String[] split = (branchList[position] == null ? "" : branchList[position]).split(",");
            // The branch is recorded only when the row at the current selection is bound, so
            // yybCode follows the spinner after it redraws the selected row. A null slot splits to
            // one empty string and shows blank.
            if (position == branchSpinner.getSelectedItemPosition() && branchList[position] != null) {
                selectedBranch = branchList[position];
                selectedBranchIndex = position;
                mobileApp.yybCode = split[1];
            }
            holder.textView.setText(split[0] + "");
            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    /**
     * Requires old, new and confirm fields non-empty and new equal to confirm, each failure giving
     * a toast and returning. The new value is kept in commandPwd so the success branch of
     * handleResultMessage can store it; type 4 is sent.
     */
    public void modfiyPwd(View v) {
        EditText oldPwdEdit = v.findViewById(R.id.et_pwd);
        EditText newPwdEdit = v.findViewById(R.id.et_newPwd);
        EditText confirmPwdEdit = v.findViewById(R.id.et_confirmPwd);
        String oldPwd = oldPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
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
        commandPwd = newPwd;
        sendModifyPwd(oldPwd, newPwd, 4);
    }

    /**
     * A result code of 0 from any request, including AuthCodeActivity and the account manager,
     * posts LoginEvent(0,0) and finishes. Code 577 fills the account field from "account_gp_zjzh".
     * Request 101 with RESULT_OK resumes the login after the risk check.
     */
    @Override
    public void onActivityResult(int arg0, int arg1, Intent arg2) {
        super.onActivityResult(arg0, arg1, arg2);
        if (arg1 == 0) {
            EventBus.getDefault().post(new LoginEvent(0, 0));
            getActivity().finish();
        } else if (arg1 == 577) {
            accountEdit.setText(arg2.getStringExtra("account_gp_zjzh"));
        } else if (arg0 == 101 && arg1 == Activity.RESULT_OK) {
            continueLogin();
        }
    }

    /**
     * Dispatches on view id. For login, both fields are trimmed and must be non-empty, and the
     * captcha must pass. Without phone-state permission the login waits for
     * onRequestPermissionsResult with code 122; otherwise IMEI and IMSI are read and
     * startTradeLogin runs with addrList.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_login_trade) {
            account = accountEdit.getText().toString().trim();
            password = passwordEdit.getText().toString().trim();

            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            }
            if (TextUtils.isEmpty(password)) {
                showToast("输入密码不能为空！");
                return;
            }
            if (!validateAuthCode()) {
                return;
            }
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                startTradeLogin(addrList);
            }
        } else if (i == R.id.layout_logingp_on) {
            // The popup's selection updates the minutes label, the encrypted
            // "ProgressTimeGP_progress" preference, and mobileApp.ProgressTimeGP, which
            // initAdapter restores later.
            popupWindow = new LoginProgressPopup(getActivity(), 1);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(progressLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                popupWindow.setListener(text -> {
                    progressView.setText(text + "分钟");
                    mobileApp.spUtils.putEncryptedString("ProgressTimeGP_progress", text);
                    mobileApp.ProgressTimeGP = text;
                });
            }
        } else if (i == R.id.iv_yyb2) {
            branchSpinner.performClick();
        } else if (i == R.id.iv_user) {
            Intent intent2 = new Intent(getActivity(), AccountManageActivity.class);
            intent2.putExtra("from_which_page_account", 14);
            startActivityForResult(intent2, 1);
        } else if (i == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (i == R.id.iv_accType) {
            // The type dialogs open only when there is more than one choice.
            if (accountTypes.size() <= 1) return;
            showAccountTypeDialog(accountTypes);
        } else if (i == R.id.bt_check) {
            if (authTypes.size() <= 1) return;
            showAuthTypeDialog(authTypes);
        } else if (i == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    /**
     * Runs on the main thread. A null broker is ignored. Otherwise setBroker reloads the addresses
     * and config, and the code and name are saved so setupBrokerView can restore them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) return;

        setBroker(brokersInfo);
        mobileApp.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        mobileApp.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }

    /**
     * For code 122, a denied permission stores placeholder strings for IMEI and IMSI. The login
     * proceeds in both cases.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                } else {
                    mobileApp.IMEI = "NoPermissionGetIMEI";
                    mobileApp.IMSI = "NoPermissionGetIMSI";
                }
                startTradeLogin(addrList);
                break;
            default:
                break;
        }
    }

    /**
     * Clears addressSelecting, since the chooser calls in here too. A null mTradegpNet after
     * initGpTradeNet means no usable address and stops with a toast. Setting the handler routes
     * replies to handleResultMessage, and checkWorker decides between connectWithVersion and
     * connectTrade.
     */
    private void startTradeLogin(List<String> address) {
        addressSelecting = false;
        showLoading("登录中，请稍侯...");
        mobileApp.initGpTradeNet(address);
        if (mobileApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        mobileApp.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + mobileApp.mTradegpNet.checkWorker());
        if (!mobileApp.mTradegpNet.checkWorker()) {
            mobileApp.mTradegpNet.connectWithVersion();
        } else {
            mobileApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Takes the fund account and trade password from gpAccountInfo, which handleResultMessage
     * filled on the 100/1 reply; success comes back as 100 with arg1 25.
     */
    private void sendModifyPwd(String oldPwd, String newPwd, int pwdType) {
        mobileApp.mTradegpNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = oldPwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = pwdType;
        mobileApp.mTradegpNet.changePassword(modfiyPwdBean);
    }

    /**
     * Counts matches by searching again from one past each hit; -2 marks the first search and -1
     * ends the loop. Example: "a|b|c" with "|" gives 2, and an empty s gives 0.
     */
    private int countOccurrences(String s, String target) {
        int ret = -2;
        int count = 0;

        while (ret != -1) {
            if (ret == -2) {
                ret = s.indexOf(target);
            } else {
                ret = s.indexOf(target, ret + 1);
            }
            if (ret != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * A 100 reply with arg1 0 re-reads the fields and sends the login request. With arg1 1, it
     * copies safeType, accountType and both passwords into gpAccountInfo, then runs the optional
     * hint and risk dialogs or continueLogin directly. With arg1 25, it finishes after a password
     * change.
     */
    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 0) {
                    account = accountEdit.getText().toString().trim();
                    password = passwordEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    requestLogin(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    mobileApp.gpAccountInfo.mBasicInfo.safeType = safeType;
                    mobileApp.gpAccountInfo.mBasicInfo.accountType = accountType;
                    mobileApp.gpAccountInfo.mBasicInfo.PassWord = password;
                    mobileApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    // When gpSdxEnable is on, a non-empty AccountHint is shown first, and its
                    // button leads on to showRiskDialog.
                    if (app.gpSdxEnable) {
                        String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", accountHint);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    dialog.dismiss();
                                    showRiskDialog();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskDialog();
                        }
                    } else {
                        continueLogin();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    mobileApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    mobileApp.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String message = (String) msg.obj;
                    // Only for broker code 34, a reply containing the machine-binding text retries
                    // the login once with safeType 1; the safeType != 1 test prevents a repeat
                    // loop.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34) {
                        if (message.contains("您的账户已做过机器绑定") && safeType != 1) {
                            DebugLog.logError("您的账户已做过机器绑定");
                            safeType = 1;
                            requestLogin(account, password, accountType);
                            return;
                        }
                    }
                    dismissLoading();
                    // A connection failure offers the server chooser instead of a plain message
                    // and returns before the captcha is refreshed.
                    if (message.contains("连接交易服务器失败")) {
                        //需要选择交易地址
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else {
                        // The plain message is shown only when the error dialog is not already on
                        // screen.
                        if (dialogUtils == null || !dialogUtils.isShowing()) {
                            showMessageDialog((String) msg.obj);
                        }

                    }
                }
                // Each failed attempt gets a fresh captcha.
                refreshAuthCode();

                break;
            // Clears isGpLogin. With arg1 1 it offers the server chooser; otherwise it toasts a
            // string payload.
            case 107:
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 == 1) {
                    //需要选择交易地址
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();

                break;
            // Checks network availability to choose between the chooser dialog and a network
            // toast.
            case 205:
                dismissLoading();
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


    /**
     * Preselects the row whose type equals safeType; with duplicate types the last match wins. The
     * pick is saved under "auth_code_gp", which updateAuthCodeUi reads on the next load, and type
     * 0 draws a fresh captcha.
     */
    private void showAuthTypeDialog(SparseArray<AuthItem> types) {
        String[] items = new String[types.size()];
        int selected = 0;
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).type == safeType) {
                selected = i;
            }
            items[i] = types.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(items, selected, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int position) {
                mobileApp.spUtils.putInt("auth_code_gp", types.get(position).type);
                safeType = types.get(position).type;
                if (types.get(position).type == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(text);
            }
        });
        dialog.show();
    }

    /**
     * Preselects the row matching accountType. The pick is saved under "account_type_gp", which
     * loadAccountConfig reads, and the label switches for type 7.
     */
    private void showAccountTypeDialog(final SparseArray<AuthItem> types) {
        String[] items = new String[types.size()];
        int selected = 0;
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).type == accountType) {
                selected = i;
            }
            items[i] = types.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(items, selected, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int position) {
                mobileApp.spUtils.putInt("account_type_gp", types.get(position).type);
                accountType = types.get(position).type;
                if (types.get(position).type == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Hands doLogin to CallbackUtil.execute, so the IP lookup and the send happen inside that
     * callback.
     */
    public void requestLogin(String account, String tradePwd, int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                doLogin(account, tradePwd, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Builds the login bean from the arguments, device data, the branch code set by BranchAdapter,
     * and fileVersion. Only safeType 4 sends the code field as safePwd; other types send an empty
     * one. After sending, the bean is stored as JSON under "gplogin_info".
     */
    private void doLogin(String account, String tradePwd, int type, String ip) {
        mobileApp.mTradegpNet.setHandler(handler);
        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = type;
        tradeLoginBean.att = 0;
        tradeLoginBean.market = 0;
        tradeLoginBean.account = account;
        tradeLoginBean.tradePwd = tradePwd;
        tradeLoginBean.phone = mobileApp.spUtils.getString2("phone");
        tradeLoginBean.ip = ip;
        tradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        tradeLoginBean.imei = mobileApp.IMEI;
        tradeLoginBean.imsi = mobileApp.IMSI;
        tradeLoginBean.version = "V5.4.0.63(20210309)";
        tradeLoginBean.code_yyb = mobileApp.yybCode;
        tradeLoginBean.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
        if (safeType == 4) {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = "";
        }
        tradeLoginBean.fileVersion = mobileApp.fileVersion;
        mobileApp.mTradegpNet.login(tradeLoginBean);
        mobileApp.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(tradeLoginBean));
    }

    /**
     * Shows the broker's name and its "appicon_<qsdm>" mipmap, falling back to the default icon
     * when no such resource exists. It then gathers addresses from two sources, stores them, and
     * reloads the broker's trade config and account types.
     */
    private void setBroker(BrokersInfo brokersInfo) {
        brokerNameView.setText(brokersInfo.qsName);
        mobileApp.mBrokersInfo = brokersInfo;

        String imagName = "appicon_" + brokersInfo.qsdm;
        int identifier = getResources().getIdentifier(imagName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + identifier);
        brokerIcon.setImageResource(identifier == 0 ? R.mipmap.login_icon : identifier);

        Set<String> addrSet = new HashSet<>();

        String serverAddrList = mobileApp.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);

            // The number of '|' characters bounds how many "addrN" keys are probed. The loop also
            // stops at the first missing key. Only entries that name this broker and do not
            // contain "期权" are kept. The stored value is the whole entry.
            int i = countOccurrences(serverAddrList, "|");
            for (int j = 1; j <= i; j++) {
                String addrInfo = StringUtils.extractField(serverAddrList, "addr" + j, '=', ',');
                if (TextUtils.isEmpty(addrInfo)) {
                    break;
                }
                if (addrInfo.contains(brokersInfo.qsName) && !addrInfo.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + addrInfo);
                    addrSet.add(addrInfo);
                }
            }
        }

        // A separate IniFile parsed from the "brokers.cfg" asset; being local, it leaves the
        // inherited iniFile untouched.
        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readAsset(context, "brokers.cfg"));
        String addrList = iniFile.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        // The asset list is scanned with the same bound and filter, and the set drops entries
        // already taken from the stored list.
        int i = countOccurrences(addrList, "|");
        for (int j = 1; j <= i; j++) {
            String addrInfo = StringUtils.extractField(addrList, "addr" + j, '=', ',');
            if (TextUtils.isEmpty(addrInfo)) {
                break;
            }
            if (addrInfo.contains(brokersInfo.qsName) && (!addrInfo.contains("期权"))) {
                DebugLog.logInfo(TAG, "localaddr:" + addrInfo);
                addrSet.add(addrInfo);
            }
        }

        // The list is copied from a HashSet, so its order is not the order of either source.
        List<String> finalAddrList = new ArrayList<>();
        finalAddrList.addAll(addrSet);
        for (String addr : finalAddrList) {
            DebugLog.logInfo(TAG, "Final addr--->" + addr);
        }
        mobileApp.spUtils.putStringList(finalAddrList, "addr_trade_gp");
        // The stored selected address may narrow the list to one entry, as in initAdapter.
        this.addrList = filterAddresses(finalAddrList, mobileApp.spUtils.getString2("select_addr_trade_gp"));

        DebugLog.logInfo(TAG, "读取配置文件:trade_server" + brokersInfo.qsdm + ".ini");
        mobileApp.resetConfigurationFile();
        tradeCfg = mobileApp.getTradeCfg();
        loadAccountConfig();
    }

    /**
     * Returns a new one-element list holding the first address that contains matcher. With an
     * empty matcher or no hit, it returns the input list itself. Example: ["a|x","b|y"] with
     * matcher "b" gives ["b|y"], while "z" gives the whole input.
     */
    private List<String> filterAddresses(List<String> all, String matcher) {
        List<String> filtered = new ArrayList<>();
        if (!TextUtils.isEmpty(matcher)) {
            for (String address : all) {
                if (address.contains(matcher)) {
                    filtered.add(address);
                    break;
                }
            }
        }
        if (filtered.size() == 0) {
            return all;
        }
        return filtered;
    }

    /**
     * One configured choice: label is the text shown in dialogs and buttons, and type is the
     * numeric code compared with accountType or safeType.
     */
    private class AuthItem {
        public String label = "";
        public int type;
    }
}
