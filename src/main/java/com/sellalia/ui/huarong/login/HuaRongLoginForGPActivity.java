/*
 * Runs the stock-trading login screen, from broker and config setup through to what happens after
 * the server accepts the login. It reads the account types, security modes and optional branch
 * list from the trade config. On a login tap it checks the inputs, gathers device identifiers once
 * the phone-state permission is answered, and connects through app.mTradegpNet. Server replies
 * arrive in onMessage: a ready connection sends the login bean, and an accepted login may pass
 * through the account-hint, risk and password-change dialogs before onLoginSuccess saves the
 * account and routes by fromWhere. The click handlers, dialogs and message handler share safeType,
 * accountType, tradeAccount, tradePassword, commandPwd and serverAddrs.
 */
package com.sellalia.ui.huarong.login;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.WindowManager;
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
import com.sellalia.common.base.BaseActivity;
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
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.policy.activity.QLPolicyTradeActivity;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HuaRongLoginForGPActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LoginForGPActivity.class.getSimpleName();
    /**
     * Caller page code from the "from_which_page" extra, or -1 when absent. It decides how a
     * cancel is reported and where onLoginSuccess navigates (2, 3, 5, 9, 10, 14, 18).
     */
    private int fromWhere = -1;
    private TextView titleText, backText;
    public Gson gson = new Gson();
    /**
     * Static, so it is shared by every instance. Each entry is "name,code" built by
     * initBranchSpinner; an entry stays null when its ini line is empty. BranchAdapter reads it.
     */
    private static String[] branchItems = null;
    private BranchAdapter branchAdapter = null;
    private EditText accountEdit;
    private EditText pwdEdit;
    /**
     * 1 when the trade config enables branch selection, otherwise -1. saveBranchCode only writes
     * when it is 1.
     */
    private int needBranch = -1;
    private String selectedBranch = "";
    /**
     * Set only by BranchAdapter.getView when it draws the selected row, and saved under
     * "Busines_Code" after a successful login. It stays -1 until that row has been drawn.
     */
    private int branchIndex = -1;
    private String tradeAccount;
    private TextView accTypeText;
    private Button loginBtn;
    private String tradePassword;
    private LinearLayout popupLayout;
    private TextView minuteText;
    private ImageView yybArrowView;
    LoginProgressPopup popupWindow;
    private RelativeLayout branchLayout;
    private Spinner branchSpinner;
    public PreferenceHelper cacheStore;
    /**
     * Read from LoginAuthCode/authcode with a default of 0. Only the value 1 shows the captcha row
     * and makes checkAuthCodeInput enforce it.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Text of the last captcha drawn by refreshAuthCode; checkAuthCodeInput compares the typed
     * value against it.
     */
    private String authCode;
    private ImageView userIcon, authCodeImage;
    private EditText authCodeEdit;
    private RelativeLayout authCodeLayout;
    private Button authTypeBtn;
    /**
     * Code of the chosen account-type entry. It is sent as bean.type and copied into BasicInfo
     * after login.
     */
    private int accountType;
    /**
     * Code of the chosen auth type. 0 means the local image captcha, 4 means the typed value is
     * sent as safePwd, and 1 is forced by the machine-binding retry in onMessage.
     */
    private int safeType;
    private TextView clearText;
    private IniFile tradeCfg = null;
    /**
     * Keyed by position 0..n-1, so get(i) can be used like a list index in the pickers.
     */
    private SparseArray<OptionItem> accountTypes = new SparseArray<>();
    private SparseArray<OptionItem> authTypes = new SparseArray<>();
    /**
     * Addresses handed to connectTrade. filterAddrs narrows them to the saved server choice when
     * that choice matches one of them.
     */
    private List<String> serverAddrs;
    /**
     * The unmasked account. accountEdit only shows the masked form, so the login resolves the
     * typed text against this value.
     */
    private String zjzhAccount;
    /**
     * True while the server picker is open; showErrorDialog stays silent during that time.
     */
    private boolean addrDialogShown;
    private DialogUtils errorDialog;
    private ImageView brokerIcon;
    private TextView brokerNameText;
    /**
     * Command password for the auth step. It comes from the auth field when the connection is
     * ready, or from the new password in the change dialog, and is copied into BasicInfo.
     */
    private String commandPwd;
    private QlMobileApp qlApp;
    protected IniFile zhongtaiIni;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops screenshots and screen recording of this window while the app config
        // asks for it.
        if(QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Runs on the main thread when a broker is chosen elsewhere (the broker row opens
     * QLSelectBrokersActivity). Events without broker data are ignored. showBroker reloads the
     * address list and config, and the code and name are saved so initBrokers can restore them on
     * the next launch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent message) {
        BrokersInfo brokersInfo = message.getBrokers();
        if (brokersInfo == null)
            return;
        showBroker(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }

    /**
     * Shows the clear button only while the account field has text, so clearing through it also
     * hides it.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearText.setVisibility(View.VISIBLE);
            } else {
                clearText.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        // initBrokers runs first because showBroker swaps tradeCfg and calls loadLoginConfig
        // itself. When a saved broker exists, the config is therefore loaded twice, and the second
        // load uses the broker-specific file.
        initBrokers();
        loadLoginConfig();
        titleText.setText(R.string.ql_gp_trade_login);
        // Account priority: the intent extra first; if that is empty, an empty field for page 3,
        // otherwise the saved "account_gp".
        String account = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(account)) {
            if (fromWhere == 3) {
                account = "";
            } else {
                account = app.spUtils.getString2("account_gp");
            }
        }
        zjzhAccount = account;
        // The field shows the masked form while zjzhAccount keeps the real value. The cursor is
        // placed at the end of the text.
        accountEdit.setText(StringUtils.maskMiddle(account));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        // loadLoginConfig has already set safeType through updateAuthCodeView, so the debug
        // auto-fill in refreshAuthCode sees the configured mode.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // A saved minute value wins over the app default and is written back into
        // app.ProgressTimeGP.
        String progress = app.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progress)) {
            minuteText.setText(progress + "分钟");
            app.ProgressTimeGP = progress;
        } else {
            minuteText.setText(app.ProgressTimeGP + "分钟");
        }
        // When the saved server choice matches an address, only that address is tried; otherwise
        // the whole saved list is used.
        serverAddrs = filterAddrs(app.spUtils.getStringList("addr_trade_gp"),
                app.spUtils.getString2("select_addr_trade_gp"));
    }

    @Override
    protected void initParams() {
        // Read here before any view is touched, because initListener and the login handlers branch
        // on it.
        fromWhere = getIntent().getIntExtra("from_which_page", -1);
        // A missing key gives 0, which keeps the captcha row hidden.
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        // These lookups need the layout that initData sets with setContentView to be in place
        // already.
        titleText = findViewById(R.id.tv_title);
        backText = findViewById(R.id.tv_back);
        brokerNameText = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        pwdEdit = findViewById(R.id.et_pwd);
        accTypeText = findViewById(R.id.tv_type);
        loginBtn = findViewById(R.id.btn_login_trade);
        popupLayout = findViewById(R.id.layout_logingp_on);
        minuteText = findViewById(R.id.tv_logingp_minute);
        branchSpinner = findViewById(R.id.spinner_yyb);

        TextView branchNameText = findViewById(R.id.tv_yyb);
        branchLayout = findViewById(R.id.rl_yyb_code);
        yybArrowView = findViewById(R.id.iv_yyb2);
        userIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearText = findViewById(R.id.tv_clear);
        cacheStore = PreferenceHelper.getInstance(this);
        // Number of saved account slots. saveGpAccount scans slots 0..COUNTGP and
        // saveAccountRecord appends after them.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        authTypeBtn = findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(textWatcher);
    }

    public void initBrokers() {
        // Only the value 0 (a multi-broker setup) continues. Any other code, including the default
        // -1, returns before the broker row or the account-type arrow get listeners here.
        int qsCode = iniFile.getInt("login", "qsdm", -1);
        if (qsCode != 0)
            return;
        // A nonzero "brokers_code" means a broker was picked earlier, so it is rebuilt from the
        // saved code and name and shown.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            showBroker(app.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row only opens the broker list when no broker is set or no trade login is
        // active. The saved broker restored just above counts as set.
        if(app.mBrokersInfo == null || !app.isTradeLogin)
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id == R.id.rl_account){
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };

    @Override
    protected void initData(Bundle savedInstanceState) {
        // With the SMS switch on and no saved phone, the phone check opens first with request code
        // 1. If it returns result code 0, onActivityResult finishes this screen.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                Intent it = new Intent(this, AuthCodeActivity.class);
                it.putExtra("from_which_page", 10);
                startActivityForResult(it, 1);
            }
        }
        setContentView(R.layout.ql_activity_login_gp);
        qlApp = QlMobileApp.getInstance();
    }

    /**
     * Entries in both config values are separated by "|" and hold comma fields. Account types take
     * their label from field 1 and their code from field 2; auth types take their code from field
     * 3. An empty value still splits into one empty entry, so get(0) below finds an item.
     */
    private void loadLoginConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String raw = tradeCfg.getValue("login", "账号类型", "");
        String safeTypeRaw = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        String[] values = raw.split("\\|");
        accountTypes.clear();
        if (values.length > 0) {
            for (int i = 0; i < values.length; i++) {
                OptionItem item = new OptionItem();
                item.label = StringUtils.extractToken(values[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(values[i], 2, ',');
                StringUtils.parseIntAtIndex(values[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // A saved account-type choice wins; without one, the first entry's code is used.
        int accType = app.spUtils.getIntWithDefault("account_type_gp", -1);
        if (accType == -1) {
            accType = accountTypes.get(0).code;
        }
        // Code 7 labels the field as a customer number; any other code labels it as a fund
        // account.
        if (accType == 7)
            accTypeText.setText("账户类型(客户号)");
        else
            accTypeText.setText("账户类型(资金账号)");
        accountType = accType;
        // Auth types fill authTypes the same way by position, but read their code from field 3.
        String[] values2 = safeTypeRaw.split("\\|");
        authTypes.clear();
        if (values.length > 0) {
            for (int i = 0; i < values2.length; i++) {
                OptionItem item = new OptionItem();
                item.label = StringUtils.extractToken(values2[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(values2[i], 3, ',');
                StringUtils.parseIntAtIndex(values2[i], 2, ',');
                authTypes.put(i, item);
            }
        }
        // Must follow the loop above, because updateAuthCodeView reads authTypes to pick safeType
        // and set up the auth field.
        updateAuthCodeView();
        initBranchSpinner();
    }

    /**
     * With an empty authTypes list nothing changes and safeType keeps its old value. With one
     * entry, that entry's code is used whatever was saved, and the picker button is hidden only
     * when the code is 0. With several entries, the saved code (or else the first entry's code) is
     * used; the button label changes only when some entry has that code.
     */
    private void updateAuthCodeView() {
        if (authTypes.size() > 0) {
            int authType = app.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (authType == -1) {
                authType = authTypes.get(0).code;
            }
            if (authTypes.size() == 1) {
                authType = authTypes.get(0).code;
                if (authTypes.get(0).code == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authTypeBtn.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authTypeBtn.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(
                            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    authTypeBtn.setText(authTypes.get(0).label);
                }
            } else {
                // Finds the label for the active code. If no entry matches, the button keeps its
                // previous text.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == authType) {
                        authTypeBtn.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (authType == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authTypeBtn.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authTypeBtn.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(
                            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            // Only 0 selects the image captcha in checkAuthCodeInput; doTradeLogin sends the typed
            // value only for 4.
            safeType = authType;
        }
    }

    @Override
    public void onClick(View v) {
        final int i = v.getId();
        // Checks run in order: network, account, password, captcha, then permission. The first
        // failure shows a message and stops without connecting.
        if (i == R.id.btn_login_trade) {
            String acc = accountEdit.getText().toString().trim();
            tradePassword = pwdEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(acc)) {
                showToastMessage("输入账户不能为空！");
                return;
            }

            // Turns the masked text shown in the field back into the stored real account when the
            // user has not retyped it.
            tradeAccount = StringUtils.fallbackIfMasked(acc, zjzhAccount);

            if (TextUtils.isEmpty(tradePassword)) {
                showToastMessage("输入密码不能为空！");
                return;
            }
            if (!checkAuthCodeInput())
                return;

            // When permission has not been granted, the request with code 122 continues in
            // onRequestPermissionsResult, which connects whether or not the user grants it.
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // Permission Denied
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_PHONE_STATE}, 122);

            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");

                app.IMEI = DeviceInfoUtil.getImei(activity);
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                // Device identifiers must be set before connectTrade, because doTradeLogin later
                // copies them from app into the login bean.
                connectTrade(serverAddrs);
            }
        } else if (i == R.id.layout_logingp_on) {
            popupWindow = new LoginProgressPopup(this, 1);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(popupLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                // The chosen minutes are shown, saved encrypted and stored in app.ProgressTimeGP;
                // initListener reads the saved value back on the next launch.
                popupWindow.setListener((minute) -> {
                    minuteText.setText(minute + "分钟");
                    app.spUtils.putEncryptedString("ProgressTimeGP_progress", minute);
                    app.ProgressTimeGP = minute;
                });
            }
        } else if (i == R.id.tv_back) {
            cancelLogin();
            finish();
        } else if (i == R.id.iv_yyb2) {
            branchSpinner.performClick();
        } else if (i == R.id.iv_user) {
            // Page code 14 tells the account manager who asked. A result of 577 sends back an
            // account in "account_gp_zjzh".
            Intent intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 1);
        } else if (i == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (i == R.id.iv_accType) {
            // With one entry or none there is nothing to choose, so no picker opens.
            if (accountTypes.size() <= 1)
                return;
            showAccountTypePicker(accountTypes);
        } else if (i == R.id.bt_check) {
            if (authTypes.size() <= 1)
                return;
            showAuthTypePicker(authTypes);
        } else if (i == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    /**
     * Preselects the row whose code equals safeType, or row 0 if none matches. A pick saves the
     * code under "auth_code_gp", updates safeType and switches the input between the image captcha
     * (code 0, which also draws a new captcha) and a hidden numeric command password.
     */
    private void showAuthTypePicker(SparseArray<OptionItem> data) {
        String[] array = new String[data.size()];
        int select = 0;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).code == safeType) {
                select = i;
            }
            array[i] = data.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(array, select, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                app.spUtils.putInt("auth_code_gp", data.get(position).code);
                safeType = data.get(position).code;
                if (data.get(position).code == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(
                            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                authTypeBtn.setText(item);
            }
        });
        dialog.show();

    }

    /**
     * Preselects the row matching accountType, or row 0. A pick saves the code under
     * "account_type_gp" and relabels the field; code 7 shows the customer-number label.
     */
    private void showAccountTypePicker(SparseArray<OptionItem> data) {
        String[] array = new String[data.size()];
        int select = 0;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).code == accountType) {
                select = i;
            }
            array[i] = data.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(array, select, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                app.spUtils.putInt("account_type_gp", data.get(position).code);
                accountType = data.get(position).code;
                if (data.get(position).code == 7)
                    accTypeText.setText("账户类型(客户号)");
                else
                    accTypeText.setText("账户类型(资金账号)");
            }
        });
        dialog.show();
    }

    /**
     * Draws a new four-character captcha as the background of the captcha image. In debug builds
     * it fills the field only when safeType is 0; in other builds the field is always cleared, so
     * an old entry cannot be reused.
     */
    private void refreshAuthCode() {
        authCode = captchaGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptchaImage(authCode));// 验证码图片
        captchaGenerator.createCaptchaImage(authCode).getBitmap().recycle();
        // 调试模式下验证码自动填入
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * The saved value is the list position written by saveBranchCode, so it goes straight to
     * setSelection as the initial spinner row.
     */
    private int getSavedBranchCode() {
        return TextUtils.isEmpty("" + app.spUtils.getInt("Busines_Code")) ? 0 : app.spUtils.getInt("Busines_Code");
    }

    /**
     * Page 2 gets a cancelled result; every other caller gets a LoginEvent with RESULT_CANCELED on
     * the EventBus.
     */
    private void cancelLogin() {
        if (fromWhere == 2)
            setResult(RESULT_CANCELED);

        else
            EventBus.getDefault().post(new LoginEvent(RESULT_CANCELED));
    }

    /**
     * Saves the account, starts the heartbeat on a background thread, then routes by fromWhere.
     * For example, 14 opens TradeActivity on tab 1 and then the screen finishes. Page 18 requires
     * the option account and stock account names to match. On a mismatch it clears the login flag,
     * cancels pending requests and returns without saving the time or branch and without
     * finishing.
     */
    private void onLoginSuccess() {
        DebugLog.logInfo(TAG, "fromWhere:" + fromWhere);
        app.isGpLogin = true;
        app.spUtils.putEncryptedString("account_gp", tradeAccount);
        // Must follow the "account_gp" write and runs before routing, so the account list is
        // current whichever screen opens next.
        saveGpAccount();
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (qlApp != null && qlApp.mTradegpNet != null) {
                    qlApp.mTradegpNet.startHeartbeat();
                    DebugLog.logDebug(TAG, "run: 开始发送心跳");
                }
            }
        }).start();
        if (fromWhere == 2) {
            setResult(RESULT_OK);
        } else if (fromWhere == 3) {
            finish();
        } else if (fromWhere == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromWhere == 10) {
            setResult(988);
        } else if (fromWhere == 9) {
            setResult(RESULT_OK);
        } else if (fromWhere == 14) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 1);
            startActivity(intent);

        } else if (fromWhere == 18) {
            if (!TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME, app.gpAccountInfo.mBasicInfo.NAME)) {
                showToastMessage("期权与股票账户不一致");
                app.isGpLogin = false;
                app.mTradegpNet.cancelPending();
                return;
            } else {
                Intent intent = getIntent();
                intent.setClass(this, QLPolicyTradeActivity.class);
                startActivity(intent);
            }
        }
        saveLoginTime();
        saveBranchCode();
        finish();
    }

    private boolean checkAuthCodeInput() {
        // Only the image captcha mode (safeType 0) with authCodeMode 1 is checked here; every
        // other combination passes.
        if (safeType != 0)
            return true;
        String authCodeInput = authCodeEdit.getText().toString().trim();
        if (authCodeMode != 1)
            return true;
        if (authCodeInput.length() < 1) {
            showToast("请输入验证码!");
            return false;
        }
        // The comparison is exact and case-sensitive: with authCode "AB12", typing "ab12" fails
        // and a new captcha is drawn.
        if (!authCode.equals(authCodeInput)) {
            showToast("验证码不正确!");
            refreshAuthCode();
            return false;
        }

        return true;
    }

    /**
     * Scans slots GP_Account0..GP_Account{COUNTGP} and removes the first slot holding this
     * account, then appends a fresh record. Example: COUNTGP 2 with the account in slot 1 removes
     * slot 1, writes slot 3 and saves 3 as the new count.
     */
    private void saveGpAccount() {
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, cacheStore, "GP_Account" + i) != null
                    && TextUtils.equals(AccountStore.loadAccount(gson, cacheStore, "GP_Account" + i).accName,
                    tradeAccount)) {
                AccountStore.removeAccount(cacheStore, "GP_Account" + i);
                break;
            }
        }
        saveAccountRecord();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    @Override
    public void onBackPressed() {
        cancelLogin();
        finish();
    }

    private void goToNextStep() {
        // A server loginType of "1" means the command password must be changed first; the
        // successful change finishes the login in onMessage case 100 with arg1 25.
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * An empty RiskInfo skips straight to goToNextStep. Otherwise a dialog shows RiskInfo with
     * MutualInfo as its buttons, and ForceRiskBJ decides what each button key does.
     */
    private void showRiskInfo() {
        AccountInfo.BasicInfo mBasicInfo = qlApp.gpAccountInfo.mBasicInfo;
        String content = "";
        content = mBasicInfo.RiskInfo;

        if (!TextUtils.isEmpty(content)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", content);
            bundle.putString("dialog_button", mBasicInfo.MutualInfo);
            SdxDialogFragment dialog1 = SdxDialogFragment.newInstance(bundle);
            final String forceRiskBJ = mBasicInfo.ForceRiskBJ;
            dialog1.setButtonListener((view) -> {
                dialog1.dismiss();
                // In non-forced mode (empty or "0"), key "0" keeps the user here and any other key
                // continues. The later ForceRiskBJ checks cannot match in this mode.
                if (TextUtils.isEmpty(forceRiskBJ) || "0".equals(forceRiskBJ)) {
                    if ("0".equals(view.key)) {
                        return;
                    } else {
                        goToNextStep();
                    }
                }

                // In mode "1", keys 1 and 2 continue. Keys 3 and 4 open QQBIniURL: an http or
                // https address goes to the browser, and anything else opens RiskCheckActivity.
                if ("1".equals(forceRiskBJ)) {
                    if ("0".equals(view.key)) {
                        return;
                    } else if ("1".equals(view.key) || "2".equals(view.key)) {
                        goToNextStep();
                    } else if ("3".equals(view.key) || "4".equals(view.key)) {
                        String url = qlApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(url)) {
                            if (url.toLowerCase().startsWith("http")
                                    || url.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            } else {
                                // Takes the first character of the second comma field, so "abc,5x"
                                // gives "5". The request code 102 lets a RESULT_OK from
                                // RiskCheckActivity resume the login in onActivityResult.
                                protocolIndex = url.split(",")[1].substring(0, 1);
                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                try {
                                    Intent intent = new Intent(this, RiskCheckActivity.class);
                                    Bundle bun = new Bundle();
                                    bun.putString("protical_index", protocolIndex);
                                    bun.putInt("from_where", 2);
                                    intent.putExtras(bun);
                                    startActivityForResult(intent, 102);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        return;
                    }
                }
                String mutualBJ = qlApp.gpAccountInfo.mBasicInfo.MutualBJ;
                // Mode "2" behaves like mode "1", but when MutualBJ is "1" the chosen key is also
                // reported through sendRiskResult. That includes key "0", which stays on this
                // screen.
                if ("2".equals(forceRiskBJ)) {
                    if ("0".equals(view.key)) {
                        if ("1".equals(mutualBJ)) {
                            sendRiskResult(view.key);
                        }
                    } else if ("1".equals(view.key) || "2".equals(view.key)) {
                        if ("1".equals(mutualBJ)) {
                            sendRiskResult(view.key);
                            goToNextStep();
                        } else {
                            goToNextStep();
                        }
                    } else if ("3".equals(view.key) || "4".equals(view.key)) {
                        String url = qlApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(url)) {
                            if (url.toLowerCase().startsWith("http")
                                    || url.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            } else {
                                protocolIndex = url.split(",")[1].substring(0, 1);
                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                try {
                                    Intent intent = new Intent(HuaRongLoginForGPActivity.this,
                                            RiskCheckActivity.class);
                                    Bundle bun = new Bundle();
                                    bun.putString("protical_index", protocolIndex);
                                    bun.putInt("from_where", 2);
                                    intent.putExtras(bun);
                                    startActivityForResult(intent, 102);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
            dialog1.show(getSupportFragmentManager(), "riskInfo");
        } else {
            goToNextStep();
        }
    }

    /**
     * Sends the chosen risk key with the account and login password through querySdxG. Replies
     * reach this activity's handler.
     */
    private void sendRiskResult(String key) {
        qlApp.mTradegpNet.setHandler(handler);
        SdxInfo data = new SdxInfo();
        QlMobileApp mobileApp = qlApp;
        AccountInfo.BasicInfo mBasicInfo = mobileApp.gpAccountInfo.mBasicInfo;
        data.zjzh = mBasicInfo.ZJZH;
        data.tradePwd = mBasicInfo.PassWord;
        data.mutualValue = key;

        mobileApp.mTradegpNet.querySdxG(data);
    }

    /**
     * A result code of 0 from any screen started here closes this screen, whether it came from the
     * phone check, the account manager or the risk check. A code of 577 carries a chosen account,
     * which is shown masked.
     */
    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {
        super.onActivityResult(arg0, arg1, arg2);
        if (arg1 == 0) {
            finish();
        } else if (arg1 == 577) {
            zjzhAccount = arg2.getStringExtra("account_gp_zjzh");
            accountEdit.setText(
                    StringUtils.maskMiddle(arg2.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        // The risk check (request 102) succeeded, so the login continues where the risk dialog
        // left off.
        if (arg0 == 102 && arg1 == RESULT_OK) {
            goToNextStep();
        }
    }

    /**
     * COUNTGP is increased before the save, so the new record takes the slot after the last one.
     * It holds the account, the password and one Shares entry per shareholder account in gdzhList.
     */
    private void saveAccountRecord() {
        app.COUNTGP = app.COUNTGP + 1;
        Account account = new Account();
        String userid = tradeAccount;
        String accpwd = tradePassword;
        account.accName = userid;
        account.accPwd = accpwd;
        for (AccountInfo.StockHolderInfo shanghaiGdzh : app.gpAccountInfo.gdzhList) {
            String name = shanghaiGdzh.gdzh;
            Shares share = new Shares();
            share.shaName = name;
            account.lst.add(share);
        }
        AccountStore.saveAccount(account, gson, cacheStore, "GP_Account" + app.COUNTGP);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Local time in year-month-day hour:minute:second form, saved encrypted under
        // "login_time_gp".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String time = sdf.format(date);
        DebugLog.logError("当前时间：" + time);
        app.spUtils.putEncryptedString("login_time_gp", "" + time);
    }

    private void initBranchSpinner() {
        boolean enable = true;
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // Only the exact value "yes" turns on branch selection; anything else, including a missing
        // key, hides the branch row.
        String serval = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(serval, "yes"))
            enable = true;
        else
            enable = false;
        if (enable) {
            needBranch = 1;
        } else {
            needBranch = -1;
        }

        if (needBranch == 1) {
            branchLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = app.getTradZtMIniFile();
            // DepAccount gives the count N, and the entries are read from dep1..depN. Example: a
            // count of 2 reads dep1 into branchItems[0] and dep2 into branchItems[1]. Each item
            // keeps field 1 as the name and field 3 as the code.
            int branches = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            branchItems = new String[branches];
            for (int i = 0; i < branches; ++i) {
                String name = "dep" + (i + 1);
                String value = zhongtaiIni.getValue("trade_zhongtai", name, "");
                if (value.length() > 0) {
                    String depName = StringUtils.extractToken(value, 1, ',');
                    int depCode = StringUtils.parseIntAtIndex(value, 3, ',');
                    branchItems[i] = depName + "," + depCode;
                }
            }
            branchAdapter = new BranchAdapter();
            branchSpinner.setAdapter(branchAdapter);
            branchSpinner.setSelection(getSavedBranchCode());
        } else {
            branchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the spinner position recorded by BranchAdapter, and only when branch selection is on.
     */
    private void saveBranchCode() {
        if (needBranch == 1) {
            app.spUtils.putInt("Busines_Code", branchIndex);
        }
    }

    private String protocolIndex;

    /**
     * Builds the picker from the saved "addr_trade_gp" list and shows field 2 of each
     * '|'-separated line. The line equal to the current address is marked and preselected. Picking
     * a line reconnects using only that address. With no saved list nothing is shown.
     */
    private void showAddressDialog() {
        final List<String> addrList = app.spUtils.getStringList("addr_trade_gp");
        String currAddress = app.mConnectAddress.gpAddress;
        if (addrList != null && addrList.size() >= 1) {

            List<String> dataList = new ArrayList<>();
            int idx = 0;
            int num = 0;
            for (String addr : addrList) {
                String value = StringUtils.extractToken(addr, 2, '|');
                if (TextUtils.equals(addr, currAddress)) {
                    value += " (当前连接服务器)";
                    idx = num;
                }
                dataList.add(value);
                num++;
            }
            addrDialogShown = true;
            SingleChoiceDialog choiceDialog = new SingleChoiceDialog(this);
            choiceDialog.setDialogTitle("选择交易服务器");
            choiceDialog.setData(dataList, idx, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String item, int position) {
                    List<String> newAddrList = new ArrayList<>();
                    newAddrList.add(addrList.get(position));
                    DebugLog.logInfo("address==选择==>" + newAddrList.get(0));
                    connectTrade(newAddrList);
                    addrDialogShown = false;
                }
            });
            // Clears the flag on any dismissal so later connection errors can show their dialog
            // again.
            choiceDialog.setOnDismissListener(d -> addrDialogShown = false);
            choiceDialog.show();
        }
    }

    private void showModifyPwdDialog() {
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * The old, new and confirm fields must all be non-empty and the new password must equal the
     * confirmation. Only then is commandPwd set and the change sent as password type 4.
     */
    public void modfiyPwd(View view) {
        EditText oldEdit = view.findViewById(R.id.et_pwd);
        EditText newEdit = view.findViewById(R.id.et_newPwd);
        EditText conformEdit = view.findViewById(R.id.et_confirmPwd);
        String oldPwd = oldEdit.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwd = newEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        String confirmPwd = conformEdit.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwd;
        requestModifyPwd(oldPwd, newPwd, 4);
    }

    /**
     * Sends the account and login password from BasicInfo along with the old and new values. A
     * success reply arrives as message 100 with arg1 25.
     */
    private void requestModifyPwd(String oldPwd, String newPwd, int value) {
        app.mTradegpNet.setHandler(handler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        AccountInfo.BasicInfo mBasicInfo = app.gpAccountInfo.mBasicInfo;
        bean.zjzh = mBasicInfo.ZJZH;
        bean.tradePwd = mBasicInfo.PassWord;
        bean.pwd = oldPwd;
        bean.newPwd = newPwd;
        bean.pwdType = value;
        app.mTradegpNet.changePassword(bean);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:

                // Both branches connect. A refusal stores placeholder identifiers so the login
                // bean still has values.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTrade(serverAddrs);
                } else {
                    // Permission Denied
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(serverAddrs);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the connection from addrList; a null connection means there was no usable address.
     * When the worker is not running, a versioned connect is used; otherwise the existing worker
     * connects with the key. In both cases the outcome comes back through onMessage.
     */
    private void connectTrade(List<String> addrList) {
        addrDialogShown = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(addrList);
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradegpNet.checkWorker());
        String key = "20090514.01";
        if (!app.mTradegpNet.checkWorker()) {
            app.mTradegpNet.connectWithVersion();
        } else {
            app.mTradegpNet.connectTrade(key);
        }
    }

    /**
     * Does nothing while the server picker is open. Any dialog already showing is replaced. OK
     * opens the server picker so the user can try another address. Exceptions are logged instead
     * of thrown.
     */
    private void showErrorDialog(String msg) {
        if (addrDialogShown)
            return;
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(this, "提示", msg, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressDialog();
                    errorDialog.dismiss();
                }
            });

            errorDialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Finds the icon by resource name: code 34 looks up "appicon_34", and a missing resource
     * returns 0, which falls back to login_icon. It then gathers this broker's stock addresses,
     * saves them, reloads the broker's trade config and reruns loadLoginConfig.
     */
    private void showBroker(BrokersInfo brokersInfo) {
        brokerNameText.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;
        String pre = "appicon_";
        String id = pre + brokersInfo.qsdm;
        int imgId = getResources().getIdentifier(id, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        HashSet<String> addrset = new HashSet<>();
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // One addrN key is tried per '|' in the text, and the loop stops at the first missing
            // key. Lines must contain the broker name and not the options label.
            int size = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= size; i++) {
                String key = "addr" + i;
                String line = StringUtils.extractField(serverAddrList, key, '=', ',');
                if (TextUtils.isEmpty(line))
                    break;
                if (line.contains(brokersInfo.qsName) && !line.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + line);
                    addrset.add(line);
                }
            }
        }
        // Addresses bundled in the brokers.cfg asset are merged with the saved ones. The HashSet
        // drops duplicates but does not keep their order.
        IniFile iniLocal = new IniFile();
        iniLocal.parse(iniLocal.readAsset(appContext, "brokers.cfg"));
        String addrList = iniLocal.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int size = countOccurrences(addrList, "|");
        for (int i = 1; i <= size; i++) {
            String key = "addr" + i;
            String line = StringUtils.extractField(addrList, key, '=', ',');
            if (TextUtils.isEmpty(line))
                break;
            if (line.contains(brokersInfo.qsName) && !line.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:" + line);
                addrset.add(line);
            }
        }
        List<String> filterList = new ArrayList<>();
        filterList.addAll(addrset);
        for (String temp : filterList) {
            DebugLog.logInfo(TAG, "Final addr--->" + temp);
        }
        app.spUtils.putStringList(filterList, "addr_trade_gp");
        serverAddrs = filterAddrs(filterList, app.spUtils.getString2("select_addr_trade_gp"));
        DebugLog.logInfo(TAG, "读取配置文件:" + "trade_server" + brokersInfo.qsdm + ".ini");
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadLoginConfig();
    }

    /**
     * Counts matches by searching from one past each hit; the -2 start value makes the first
     * search begin at index 0. Example: "a|b|c" with "|" gives 2, and an empty text gives 0.
     */
    private int countOccurrences(String text, String target) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2)
                index = -1;
            index = text.indexOf(target, index + 1);
            if (index != -1)
                count++;
        }
        return count;
    }

    /**
     * Returns a list holding only the first item that contains key. When key is empty or nothing
     * matches, rawContent itself is returned. Example: key "B" over ["A1","B2","B3"] gives ["B2"].
     */
    private List<String> filterAddrs(List<String> rawContent, String key) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(key)) {
            for (String item : rawContent) {
                if (item.contains(key)) {
                    result.add(item);
                    break;
                }
            }
        }
        if (result.size() == 0)
            return rawContent;
        else
            return result;
    }

    @Override
    public void onMessage(Message message) {
        // Code 100 reports progress: arg1 0 means the connection is ready, 1 means the login was
        // accepted, and 25 means the command password change succeeded. Codes 102, 107 and 205 are
        // failures, and each one redraws the captcha.
        switch (message.what) {
            case 100:
                int arg = message.arg1;
                if (arg == 0) {
                    tradePassword = pwdEdit.getText().toString().trim();
                    // The auth field is read as the command password here, before the login is
                    // sent, so BasicInfo gets it when the login is accepted.
                    commandPwd = authCodeEdit.getText().toString().trim();
                    requestTradeLogin(tradeAccount, tradePassword, accountType);
                } else if (arg == 1) {
                    dismissLoading();
                    AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
                    // These values exist only on the client, so they are copied into the session's
                    // BasicInfo for later trade requests.
                    basicInfo.safeType = safeType;
                    basicInfo.accountType = accountType;
                    basicInfo.PassWord = tradePassword;
                    basicInfo.CommandPassWord = commandPwd;
                    // When gpSdxEnable is set, a non-empty AccountHint is shown first and its
                    // button leads into showRiskInfo; without that flag the risk step is skipped.
                    if (qlApp.gpSdxEnable) {
                        String hint = qlApp.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(hint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", hint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                            dialog.setButtonListener((view) -> {
                                dialog.dismiss();
                                showRiskInfo();
                            });
                            dialog.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else
                        goToNextStep();
                } else if (arg == 25) {
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBranchCode();
                    finish();
                }
                break;
            case 102:
                if (message.obj instanceof String && !isSubHandError) {
                    String errorStr = (String) message.obj;

                    // For broker code 34, a machine-binding error retries the login once with
                    // safeType 1. The safeType != 1 check stops it from looping.
                    if (iniFile.getInt("login", "qsdm", 0) == 34 && errorStr.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        requestTradeLogin(tradeAccount, tradePassword, accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection failure opens the dialog offering the server picker. Other
                    // errors show as a toast unless an error dialog is already on screen.
                    if (errorStr.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        showToast((String) message.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 107:
                app.isGpLogin = false;
                dismissLoading();
                // arg1 1 marks a connection failure and gets the dialog with the server picker;
                // other values show the server text, if any, as a toast.
                if (message.arg1 != 1) {
                    if (message.obj instanceof String) {
                        showToastMessage((String) message.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 205:
                dismissLoading();
                // The network check separates a server problem, which gets the error dialog, from
                // a lost network, which gets a toast.
                if (DeviceInfoUtil.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * One parsed config option: the label shown in pickers and the code stored and sent.
     */
    private class OptionItem {
        public int code;
        public String label = "";
    }

    /**
     * Lists branchItems by name. Drawing the selected row also records selectedBranch, branchIndex
     * and app.yybCode, so the branch code sent at login depends on that row having been drawn.
     */
    private class BranchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return null == branchItems ? 0 : branchItems.length;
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
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(appContext).inflate(R.layout.ql_spinner_yyb_item, parent,
                        false);
                viewHolder = new ViewHolder();
                viewHolder.text = convertView.findViewById(R.id.tv_text);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // A null entry splits into one empty field and shows as blank; the null check below
            // keeps it from becoming the selection.
            String[] tempB = (branchItems[position] == null ? "" : branchItems[position]).split(",");
            if (position == branchSpinner.getSelectedItemPosition() && branchItems[position] != null) {
                selectedBranch = branchItems[position];
                branchIndex = position;
                app.yybCode = tempB[1];
            }
            viewHolder.text.setText("" + tempB[0]);

            return convertView;
        }

        public final class ViewHolder {
            public TextView text;
        }

    }

    @Override
    protected void initOther() {
        backText.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        popupLayout.setOnClickListener(this);
        branchLayout.setOnClickListener(this);
        yybArrowView.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authTypeBtn.setOnClickListener(this);
        clearText.setOnClickListener(this);
    }

    /**
     * The device IP is read inside the CallbackUtil callback and passed to doTradeLogin with the
     * account, password and type.
     */
    public void requestTradeLogin(String account, String pwd, int acctype) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                doTradeLogin(account, pwd, acctype, ip);
            }
        });
    }

    /**
     * Fills the login request from the arguments, the device identifiers stored in app, the branch
     * code and the saved phone. Only safeType 4 sends the auth field as safePwd; other modes send
     * an empty safePwd. The whole request is also saved as JSON under "gplogin_info".
     */
    private void doTradeLogin(String tradeAccount, String tradePassword, int account_type,
                              String ip) {
        app.mTradegpNet.setHandler(handler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = account_type;
        bean.att = 0;
        bean.market = 0;
        bean.account = tradeAccount;
        bean.tradePwd = tradePassword;
        bean.phone = app.spUtils.getString2("phone");
        bean.ip = ip;
        bean.mac = DeviceInfoUtil.getMacAddress2(this);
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
        app.mTradegpNet.login(bean);
        app.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(bean));
    }
}
