/*
 * Runs the stock trading login screen. It reads account types, security modes, branches and server
 * addresses from the trade config, checks the typed account, password and captcha, then connects
 * through app.mTradegpNet and sends a TradeLoginBean. Replies come back as Message objects to
 * onMessage, which leads on to login, risk-disclosure and password-change dialogs until
 * finishLogin saves the account and routes by fromWhere. A BrokersEvent swaps the broker, rebuilds
 * the address list and reloads the config. State is shared through the app object: yybCode, device
 * identifiers, isGpLogin and the stored preferences.
 */
package com.sellalia.ui.qlmoni.login;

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

import com.sellalia.utils.StringUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import trade.protocol.RecordSet;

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
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Uses app, iniFile, handler, activity, appContext, isSubHandError and the loading and toast
 * helpers without declaring them, so they come from BaseActivity; handler is what routes trade
 * replies into onMessage.
 */
public class QlMoNiLoginForGPActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = QlMoNiLoginForGPActivity.class.getSimpleName();
    private EditText pwdEdit, accountEdit, authCodeEdit;
    private TextView titleView, backView, clearView;
    private TextView accountTypeView, brokerNameView;
    private Button loginButton,checkButton;
    private LinearLayout minuteLayout;
    private TextView minuteView;
    private RelativeLayout branchLayout, authCodeLayout;
    private Spinner branchSpinner;
    private ImageView yybArrow, userIcon, brokerIcon, authCodeImage;
    protected IniFile tradeZtIni;
    /**
     * Read from the "from_which_page" extra, with -1 when it is absent; finishLogin and
     * exitWithResult branch on it, and the value 3 also leaves the account field empty on open.
     */
    private int fromWhere = -1;
    public Gson gson = new Gson();
    private BranchAdapter branchAdapter = null;
    /**
     * Set to 1 only when the config key holds "yes", otherwise -1; saveBranchCode writes nothing
     * unless it is 1.
     */
    private int needBranch = -1;
    /**
     * Static, so branches loaded by one instance stay visible to a later instance until
     * loadBranchSetting replaces them; each slot holds "name,code" or stays null.
     */
    private static String[] depEntries = null;
    private String selectedBranch = "";
    /**
     * Written by BranchAdapter.getView when it draws the spinner's selected row, and stored by
     * saveBranchCode as "Busines_Code" so that getBranchIndex can restore it.
     */
    private int selectedBranchIndex = -1;
    /**
     * zjzhAccount keeps the full account while the field shows only the masked form; commandPwd
     * holds the security password taken at login, or the new one after a password change.
     */
    private String zjzhAccount, commandPwd;
    private String authCodeValue;   // 验证码图片的值
    private int authCodeMode = -1;   // 临时加载登录验证码 0:不加载 1:加载
    /**
     * Code of the chosen account type; the code 7 switches the label to customer number, and any
     * other code shows fund account.
     */
    private int accountType;
    /**
     * Code of the current security mode; 0 means the on-screen captcha is checked locally, and 4
     * sends the field text as safePwd in doLogin.
     */
    private int authType;
    /**
     * Addresses handed to connectTradeServer; filterAddresses may narrow it to the single address
     * the user last selected.
     */
    private List<String> addressList;
    /**
     * True while the server picker is open, and showErrorDialog stays silent during that time so a
     * failure does not cover the picker.
     */
    private boolean addressPicking;
    private QlMobileApp mobileApp;
    private String account, password;

    private DialogUtils dialog;

    /**
     * Makes the captcha text and its image; refreshAuthCode keeps the text in authCodeValue for
     * checkAuthCode to compare.
     */
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();

    LoginProgressPopup popup;
    IniFile tradeCfg = null;
    /**
     * Both arrays are keyed 0 to n-1 in config order, so get(i) works as a list index and size()
     * counts the entries.
     */
    private SparseArray<OptionItem> accountTypes = new SparseArray<>();
    private SparseArray<OptionItem> authTypes = new SparseArray<>();
    public PreferenceHelper storage;

    /**
     * One parsed config option: the label shown in the dialogs and the numeric code sent or
     * compared.
     */
    private class OptionItem {
        public String label = "";
        public int code;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QlMobileApp cfg = QlMobileApp.getInstance();
        // When the config says so, FLAG_SECURE stops screenshots and recording of this screen,
        // because it shows password fields.
        if (cfg.mConfigInfo.getScreensInPwdDisabled()) { // 防止截屏
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any canceled result closes this screen, including one from AuthCodeActivity or
        // AccountManageActivity, since both are started with request code 1.
        if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {//资金信息
            // Result 577 carries a chosen account: the full value goes to zjzhAccount, the field
            // shows it masked, and the cursor moves to the end. data must be non-null on this
            // path.
            zjzhAccount = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The checks run in order: network, non-empty account, non-empty password, captcha.
            // Only then is the phone-state permission checked, and the connection started.
            case R.id.btn_login_trade:
                String input = accountEdit.getText().toString().trim();
                password = pwdEdit.getText().toString().trim();
                if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                    showToast("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(input)) {
                    showToastMessage("输入账户不能为空！");
                    return;
                }

                // The field may still hold the masked text set from zjzhAccount, so
                // StringUtils.fallbackIfMasked decides between the typed input and the stored full
                // account.
                account = StringUtils.fallbackIfMasked(input, zjzhAccount);

                if (TextUtils.isEmpty(password)) {
                    showToastMessage("输入密码不能为空！");
                    return;
                }

                if (!checkAuthCode()) {
                    return;
                }

                // Without the permission, the request code 122 hands control to
                // onRequestPermissionsResult, which connects whether or not it is granted; with
                // it, the device identifiers are read before connecting.
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTradeServer(addressList);
                }
                break;
            case R.id.layout_logingp_on:
                // The minutes picked in the popup are shown, stored encrypted as
                // "ProgressTimeGP_progress" and put in app.ProgressTimeGP; initListener reads the
                // stored value back on the next open.
                popup = new LoginProgressPopup(this, 1);
                popup.setAnimationStyle(R.style.PopupAnimation);
                if (popup.isShowing()) { // 如果窗口是可见的
                    popup.dismiss();
                } else {
                    // 在底部显示
                    popup.showAtLocation(minuteLayout,
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    popup.isShowing();
                    popup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String s) {
                            minuteView.setText(s + "分钟");
                            app.spUtils.putEncryptedString("ProgressTimeGP_progress", s);
                            app.ProgressTimeGP = s;
                        }
                    });
                }
                break;
            case R.id.tv_back:
                // exitWithResult reports the cancel, as a result or as a LoginEvent depending on
                // fromWhere, before finish closes the screen.
                exitWithResult();
                finish();
                break;
            case R.id.iv_yyb2:
                // The arrow opens the branch spinner's own drop-down, so both ways of choosing go
                // through BranchAdapter.
                branchSpinner.performClick();
                break;
            case R.id.iv_user:
                Intent intent = new Intent(this, AccountManageActivity.class);
                // AccountManageActivity replies through onActivityResult, where result 577 fills
                // the account field.
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 1);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;

            case R.id.iv_accType:
                // A single type leaves nothing to choose, so the dialog opens only when there are
                // two or more entries.
                if (accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:
                // Same rule as account types: the security-mode dialog needs at least two options.
                if (authTypes.size() <= 1) {
                    return;
                }
                showAuthTypeDialog(authTypes);
                break;
            case R.id.tv_clear:
                // Clearing the text makes accountWatcher hide the clear button again.
                accountEdit.setText("");
                break;
        }
    }

    /**
     * Feeds the branch spinner from the static depEntries; getItem and getItemId both return the
     * position itself.
     */
    private class BranchAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Shows zero rows while no branches have been loaded.
            return depEntries == null ? 0 : depEntries.length;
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
            final ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(appContext).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.text = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // getView also writes the selected branch and app.yybCode when it renders the
            // spinner's selected row, which sets the branch code sent at login.
            // Each entry is "name,code" as built in loadBranchSetting; split[1] is the code that
            // goes into the login request.
            String[] split = (depEntries[position] == null ? "" : depEntries[position]).split(",");
            if (position == branchSpinner.getSelectedItemPosition() && depEntries[position] != null) {
                selectedBranch = depEntries[position];
                selectedBranchIndex = position;
                app.yybCode = split[1];
            }
            holder.text.setText(split[0] + "");
            return convertView;
        }

        public final class ViewHolder {
            public TextView text;
        }
    }

    @Override
    protected void initListener() {
        // initBrokers may call applyBroker, which runs loadAccountConfig itself, so with a saved
        // broker the config is parsed twice; the second pass reads the tradeCfg now in place.
        initBrokers();
        loadAccountConfig();
        titleView.setText(R.string.ql_gp_trade_login);

        // The account comes from the intent extra first; when that is empty, fromWhere 3 keeps it
        // blank and any other value falls back to the stored "account_gp".
        String string2 = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(string2)) {
            if (fromWhere == 3) {
                string2 = "";
            } else {
                string2 = app.spUtils.getString2("account_gp");
            }
        }

        zjzhAccount = string2;
        accountEdit.setText(StringUtils.maskMiddle(string2));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());

        // authCodeMode comes from initParams, so that must run first; mode 1 shows the captcha row
        // and draws a first code, which checkAuthCode needs for its comparison.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // A stored minute value takes priority and is copied into app.ProgressTimeGP; otherwise
        // the value already in the app is shown.
        String string = app.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(string)) {
            minuteView.setText(string + "分钟");
            app.ProgressTimeGP = string;
        } else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }

        // The stored broker addresses are narrowed to the last selected server, or kept whole when
        // that selection is empty or matches nothing.
        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString2("select_addr_trade_gp"));
    }

    @Override
    protected void initParams() {
        fromWhere = getIntent().getIntExtra("from_which_page", -1);
        // Captcha mode from the ini file, 0 when the key is absent; only 1 turns the captcha on.
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);

        // These lookups need the layout from initData's setContentView, or findViewById returns
        // null.
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        pwdEdit = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        minuteLayout = findViewById(R.id.layout_logingp_on);
        minuteView = findViewById(R.id.tv_logingp_minute);
        branchSpinner = findViewById(R.id.spinner_yyb);//营业部
        TextView branchView = findViewById(R.id.tv_yyb);
        branchLayout = findViewById(R.id.rl_yyb_code);
        yybArrow = findViewById(R.id.iv_yyb2);
        userIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);
        storage = PreferenceHelper.getInstance(this);
        // COUNTGP is the highest slot number used for saved accounts; saveGpAccount scans slots 0
        // through COUNTGP.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountWatcher);
    }

    /**
     * Shows the clear button only while the account field holds text.
     */
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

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


    @Override
    protected void initData(Bundle savedInstanceState) {
        // With SMS verification switched on and no stored phone number, AuthCodeActivity opens
        // first; canceling it closes this screen through onActivityResult.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
            Intent intent = new Intent(QlMoNiLoginForGPActivity.this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        // Sets the layout that initParams searches for its views.
        setContentView(R.layout.ql_activity_login_gp);
        mobileApp = QlMobileApp.getInstance();
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            // A failed connection shows the server error dialog when the network is up, or a toast
            // when it is down; both paths draw a new captcha, since the old one was used.
            case 205:
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                    refreshAuthCode();
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                    refreshAuthCode();
                }

                break;
            case 100:
                // This combination starts the login request: the password and security field are
                // read again at this moment, and account and accountType come from the last login
                // tap.
                if (msg.arg2 == 146 && msg.arg1 == 0) {
                    password = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    loginAsync(account, password, accountType);
                } else if (msg.arg1 == 1) { // 登录成功
                    // The values the user entered are copied into the shared account info, because
                    // later requests such as sendBaseInfo, changePassword and querySdxG read
                    // PassWord and ZJZH from it.
                    dismissLoading();
                    AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
                    basicInfo.safeType = authType;
                    basicInfo.accountType = accountType;
                    basicInfo.PassWord = password;
                    basicInfo.CommandPassWord = commandPwd;
                    // With gpSdxEnable off, the hint and risk dialogs are skipped and proceedLogin
                    // runs at once; otherwise a non-empty AccountHint is shown before
                    // showRiskInfo.
                    if (mobileApp.gpSdxEnable) {
                        String accountHint = mobileApp.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SdxDialogFragment fragment = SdxDialogFragment.newInstance(bundle);
                            fragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton btn) {
                                    fragment.dismiss();
                                    showRiskInfo();
                                }
                            });

                            fragment.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {//修改密码成功
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    // commandPwd was set to the new value in modfiyPwd before the request was
                    // sent, so the stored security password matches what the server now expects.
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    finishLogin();

                    saveLoginTime();

                    saveBranchCode();

                    finish();
                } else if (msg.arg2 == 18 && msg.arg1 == 0) {
                    if (msg.obj instanceof RecordSet) {
                        showEvaluationDialog(mobileApp.gpAccountInfo.mBasicInfo.Compwdforcmodiflag);
                    }
                }
                break;

            case 107:
                // Any message of this kind marks the stock login as ended; arg1 1 shows the server
                // error dialog, and any other value toasts the text carried in obj.
                this.app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToastMessage((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 102:
                // When isSubHandError is set, the message text is ignored and only the captcha is
                // refreshed.
                if (msg.obj instanceof String && !isSubHandError) {
                    String desc = (String) msg.obj;
                    // For broker code 34, a machine-binding message starts one retry with authType
                    // 1; the authType != 1 check stops that retry from repeating.
                    if (iniFile.getInt("login", "qsdm", 0) == 34 && desc.contains("您的账户已做过机器绑定") && authType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        authType = 1;
                        loginAsync(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    if (desc.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // The toast is left out while the error dialog is on screen, so two notices do
                    // not stack.
                    if (dialog == null || !dialog.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;

        }
    }

    /**
     * The button string uses the form "key,label|key,label"; key "0" sends the base info and goes
     * on with login, and any other key only closes the dialog.
     */
    private void showEvaluationDialog(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "动态测评");
        bundle.putString("dialog_content", value);
        bundle.putString("dialog_button", "0,确认|1,取消");
        SdxDialogFragment fragment = SdxDialogFragment.newInstance(bundle);
        fragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton btn) {
                try {
                    if ("0".equals(btn.key)) {
                        TradeBaseBean bean = new TradeBaseBean();
                        bean.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
                        bean.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
                        mobileApp.mTradegpNet.sendBaseInfo(bean);
                        proceedLogin();
                    }
                    fragment.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        fragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Runs on the main thread because it updates views; a null broker is ignored, and the chosen
     * code and name are stored for initBrokers to restore.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo mBrokersInfo = event.getBrokers();
        if (mBrokersInfo == null) {
            return;
        }
        applyBroker(mBrokersInfo);
        app.spUtils.putInt("brokers_code", mBrokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", mBrokersInfo.qsName);
    }

    //选择券商
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };

    public void initBrokers() {
        // Broker selection applies only when the ini "qsdm" is 0; an absent key gives -1 and
        // returns early as well.
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }

        // A stored non-zero broker code rebuilds app.mBrokersInfo from preferences and applies it,
        // which also loads that broker's addresses and config.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            applyBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row stays clickable only while no broker is set or no trade login is active.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        minuteLayout.setOnClickListener(this);
        branchLayout.setOnClickListener(this);
        yybArrow.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * Builds the trade connection from the given addresses; replies go to onMessage, where a
     * failure arrives as 205 and the ready state goes on to loginAsync.
     */
    private void connectTradeServer(List<String> address) {
        // Cleared so that failures from this attempt can show the error dialog again.
        addressPicking = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(address);
        // initGpTradeNet leaves mTradegpNet null when it cannot build a connection, and the
        // attempt stops here with a toast.
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        // Setting the handler before connecting makes sure the first reply reaches this screen.
        app.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradegpNet.checkWorker());
        // A worker that checkWorker reports as down is started with connectWithVersion; a live one
        // reuses the connection through connectTrade.
        if (!app.mTradegpNet.checkWorker()) {
            app.mTradegpNet.connectWithVersion();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Sends a password change for the logged-in account, using the ZJZH and PassWord stored on
     * login success; a successful reply comes back with arg1 25.
     */
    private void requestModifyPwd(String pwd, String newPwd, int pwdType) {
        app.mTradegpNet.setHandler(handler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bean.pwd = pwd;
        bean.newPwd = newPwd;
        bean.pwdType = pwdType;
        app.mTradegpNet.changePassword(bean);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 122: {
                // Either outcome connects: a grant reads the real identifiers, and a denial puts
                // fixed placeholder text in IMEI and IMSI and empties ICCID and the line number.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTradeServer(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTradeServer(addressList);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns false to block login only when the security mode is 0 and the captcha row is on
     * (mode 1); the field must then match authCodeValue exactly, so "1234" passes for the code
     * "1234" and " 12 " fails.
     */
    private boolean checkAuthCode() {
        if (authType == 0) {
            String et = authCodeEdit.getText().toString().trim();
            if (authCodeMode == 1) {

                if (et.length() < 1) {
                    showToast("请输入验证码!");
                    return false;
                }

                if (!authCodeValue.equals(et)) {
                    showToast("验证码不正确!");
                    // A wrong guess draws a new code, so each code can be tried only once.
                    refreshAuthCode();
                    return false;
                }
            }
        }
        return true;
    }

    private void refreshAuthCode() {
        // A new four-character code becomes the image behind the captcha view, and authCodeValue
        // keeps the text for checkAuthCode.
        authCodeValue = authCodeGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(authCodeGenerator.createCaptchaImage(authCodeValue));
        authCodeGenerator.createCaptchaImage(authCodeValue).getBitmap().recycle();
        // In debug builds with mode 0 the field is filled with the answer; in release builds it is
        // always cleared.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeEdit.setText(authCodeValue);
            }
        } else {
            authCodeEdit.setText("");//验证码
        }

    }

    /**
     * Counts non-overlapping-start matches by searching again from one past each hit; -2 is only a
     * first-pass marker that turns into a start at 0. Example: "a|b|c" with "|" finds 1, then 3,
     * then -1, and returns 2.
     */
    private int countOccurrences(String content, String matchString) {
        int number = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = content.indexOf(matchString, index + 1);
            if (index != -1) {
                number = number + 1;
            }
        }
        return number;
    }

    /**
     * Rebuilds the account-type and security-mode lists from tradeCfg, chooses the stored or first
     * value for each, refreshes the captcha views and then reloads branch settings.
     */
    private void loadAccountConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String valueAcounType = tradeCfg.getValue("login", "账号类型", "");

        String valueAuthType = tradeCfg.getValue("login", "安全方式", "");

        // Kept in the app so that doLogin sends it as fileVersion.
        app.fileVersion = tradeCfg.getValue("base", "ver", "");

        // Entries are separated by "|" and the fields inside by commas; an empty config value
        // still gives one entry, because splitting "" returns a single empty string.
        String[] accounTypeArray = valueAcounType.split("\\|");
        accountTypes.clear();
        if (accounTypeArray.length > 0) {
            for (int i = 0; i < accounTypeArray.length; i++) {
                OptionItem item = new OptionItem();
                item.label = StringUtils.extractToken(accounTypeArray[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(accounTypeArray[i], 2, ',');
                int order = StringUtils.parseIntAtIndex(accounTypeArray[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // The account type stored from the dialog wins; without one, the first config entry is
        // used, which must exist for get(0) to return an item.
        int accountType = app.spUtils.getIntWithDefault("account_type_gp", -1);
        if (accountType == -1) {
            accountType = accountTypes.get(0).code;
        }
        if (accountType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        this.accountType = accountType;

        // Security entries keep their label at field 1 and their code at field 3, unlike account
        // types, which keep the code at field 2.
        String[] authTypesArray = valueAuthType.split("\\|");
        authTypes.clear();
        if (accounTypeArray.length > 0) {
            for (int i = 0; i < authTypesArray.length; i++) {
                OptionItem item = new OptionItem();
                item.label = StringUtils.extractToken(authTypesArray[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(authTypesArray[i], 3, ',');
                int order = StringUtils.parseIntAtIndex(authTypesArray[i], 2, ',');
                authTypes.put(i, item);
            }
        }
        // Must run after authTypes is filled, since it picks authType from that list.
        updateAuthCodeUi();
        loadBranchSetting();
    }

    /**
     * Returns the stored branch index from "Busines_Code", which saveBranchCode writes after a
     * successful login.
     */
    private int getBranchIndex() {
        int branchIndex = 0;
        if (!TextUtils.isEmpty("" + app.spUtils.getInt("Busines_Code"))) {
            branchIndex = app.spUtils.getInt("Busines_Code");
        }
        return branchIndex;
    }

    /**
     * Sets authType and the captcha views from authTypes; with no entries it changes nothing, and
     * authType keeps its earlier value.
     */
    private void updateAuthCodeUi() {
        if (authTypes.size() > 0) {
            // 优先取上次选择并保存的认证方式
            int code = app.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (code == -1) {
                code = authTypes.get(0).code;
            }
            // With a single mode, its code wins over any stored choice: code 0 shows the captcha
            // image and hides the mode button, and other codes show the button labeled with that
            // mode.
            if (authTypes.size() == 1) {
                code = authTypes.get(0).code;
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
                // With several modes, the button takes the label of the entry whose code matches;
                // if none matches, the label stays as it was.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == code) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (code == 0) {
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
            this.authType = code;
        }
    }

    /**
     * Stores the row index, not the branch code, so the restored selection depends on the config
     * keeping the same branch order.
     */
    private void saveBranchCode() {
        if (needBranch == 1) {
            //存储营业部编码
            app.spUtils.putInt("Busines_Code", selectedBranchIndex);
        }
    }


    private void loadBranchSetting() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // Only the exact value "yes" turns the branch row on; a missing key falls back to "no".
        String needBranchSetting = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(needBranchSetting, "yes")) {
            needBranch = 1;
        } else {
            needBranch = -1;
        }
        if (needBranch == 1) {
            branchLayout.setVisibility(View.VISIBLE);
            tradeZtIni = app.getTradZtMIniFile();

            // DepAccount sets how many keys, dep1 to depN, are read.
            int intInSection = tradeZtIni.getInt("trade_zhongtai", "DepAccount", 0);
            // The array length comes from DepAccount; a depN key with an empty value leaves its
            // slot null, which getView renders as an empty row.
            depEntries = new String[intInSection];
            for (int i = 0; i < intInSection; i++) {
                // Keys are 1-based while slots are 0-based. Example: if token 1 of dep1 is "East"
                // and field 3 parses to 12, slot 0 becomes "East,12", the spinner shows "East" and
                // selecting it sets yybCode to "12".
                String value = tradeZtIni.getValue("trade_zhongtai", "dep" + (i + 1), "");
                if (value.length() > 0) {
                    String branch = StringUtils.extractToken(value, 1, ',');
                    int branchCode = StringUtils.parseIntAtIndex(value, 3, ',');
                    depEntries[i] = branch + "," + branchCode;
                }
            }
            branchAdapter = new BranchAdapter();
            branchSpinner.setAdapter(branchAdapter);
            // Restores the stored index; drawing the selected row then sets app.yybCode through
            // getView.
            branchSpinner.setSelection(getBranchIndex());
        } else {
            branchLayout.setVisibility(View.GONE);
        }
    }


    @Override
    protected void initView() {

    }

    /**
     * fromWhere 2 returns a canceled result to the caller; every other value posts a canceled
     * LoginEvent on EventBus instead.
     */
    private void exitWithResult() {
        if (fromWhere == 2) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            EventBus.getDefault().post(new LoginEvent(Activity.RESULT_CANCELED));
        }
    }

    /**
     * Stores the full account, updates the saved account list, then acts by fromWhere: some values
     * set a result, others start the next screen, and 18 first requires the option and stock
     * account names to match.
     */
    private void finishLogin() {
        DebugLog.logInfo(TAG, "fromWhere:" + fromWhere);
        app.spUtils.putEncryptedString("account_gp", account);
        saveGpAccount();
        if (fromWhere == 2) {
            setResult(Activity.RESULT_OK);
        } else if (fromWhere == 3) {
            finish();
        } else if (fromWhere == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromWhere == 10) {
            setResult(988);
        } else if (fromWhere == 9) {
            setResult(Activity.RESULT_OK);
        } else if (fromWhere == 14) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 1);
            startActivity(intent);
        } else if (fromWhere == 18) {
            // A name mismatch ends the stock login and cancels pending requests, then returns
            // before the login time and branch are saved and without closing the screen.
            if (!TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME, app.gpAccountInfo.mBasicInfo.NAME)) {
                showToastMessage("期权与股票账户不一致");
                app.isGpLogin = false;
                app.mTradegpNet.cancelPending();
                return;
            } else {
                // Reuses this screen's intent, extras included, retargeted to the policy trade
                // screen.
                Intent intent = getIntent();
                intent.setClass(this, QLPolicyTradeActivity.class);
                startActivity(intent);
            }
        }

        saveLoginTime();

        saveBranchCode();

        finish();
    }

    /**
     * Removes the first saved slot whose name equals the account, then adds a fresh record in a
     * new slot. Example: with COUNTGP 2 and the account in slot 1, slot 1 is removed, the record
     * goes to slot 3 and COUNTGP 3 is stored; gaps are skipped by the null check.
     */
    private void saveGpAccount() {
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, storage, "GP_Account" + i) == null) {
                continue;
            }
            if (TextUtils.equals(AccountStore.loadAccount(gson, storage, "GP_Account" + i).accName, account)) {
                AccountStore.removeAccount(storage, "GP_Account" + i);
                break;
            }
        }
        addAccountRecord();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * Increments COUNTGP before saving, so each new record takes the next slot number; each holder
     * account in gdzhList becomes one Shares entry.
     */
    private void addAccountRecord() {
        app.COUNTGP += 1;
        Account account = new Account();
        String name = QlMoNiLoginForGPActivity.this.account;
        String password = this.password;
        account.accName = name;
        account.accPwd = password;
        for (AccountInfo.StockHolderInfo stockHolderInfo : app.gpAccountInfo.gdzhList) {
            String shareAcc = stockHolderInfo.gdzh;
            Shares shares = new Shares();
            shares.shaName = shareAcc;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, storage, "GP_Account" + app.COUNTGP);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Stores the local time of this login, formatted to the second, encrypted under
        // "login_time_gp".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        //获取当前时间
        String time = formatter.format(curDate);
        DebugLog.logError("当前时间：" + time);
        //存储登录时间
        app.spUtils.putEncryptedString("login_time_gp", time + "");
    }

    /**
     * loginType "1" makes the user change the security password first, and finishLogin waits for
     * the success message with arg1 25; any other value finishes at once.
     */
    private void proceedLogin() {
        // 改密码
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            app.isGpLogin = true;
            finishLogin();
        }
    }

    /**
     * 修改密码弹窗
     */
    private void showChangePwdDialog() {
        // The dialog's confirm action runs modfiyPwd on the inflated view, which holds the old,
        // new and confirm fields.
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int index) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Checks in order that the old, new and confirm fields are non-empty and that new and confirm
     * match, then requests the change as password type 4.
     */
    public void modfiyPwd(View view) {
        EditText et_pwd = view.findViewById(R.id.et_pwd);
        EditText et_newPwd = view.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = view.findViewById(R.id.et_confirmPwd);

        String pwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwd = et_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        String confirmPwd = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }

        // Set before the request so the success handler can copy the new password into the account
        // info.
        commandPwd = newPwd;
        requestModifyPwd(pwd, newPwd, 4);
    }

    /**
     * Preselects the entry whose code equals authType; if several match, the last one wins, and if
     * none matches the first is shown.
     */
    private void showAuthTypeDialog(final SparseArray<OptionItem> items) {
        String[] labels = new String[items.size()];
        int selectIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == authType) {
                selectIndex = i;
            }
            labels[i] = items.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(labels, selectIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int index) {
                // The stored choice is read by updateAuthCodeUi the next time the screen opens;
                // code 0 switches back to the image captcha and draws a new code.
                app.spUtils.putInt("auth_code_gp", items.get(index).code); // 保存本次选择的安全方式, 下次进来显示
                authType = items.get(index).code;
                if (items.get(index).code == 0) {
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
                checkButton.setText(text);
            }
        });
        dialog.show();
    }

    /**
     * Works like the security dialog, but for accountType; the stored "account_type_gp" is what
     * loadAccountConfig restores.
     */
    private void showAccountTypeDialog(final SparseArray<OptionItem> items) {
        String[] labels = new String[items.size()];
        int selectIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == accountType) {
                selectIndex = i;
            }
            labels[i] = items.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(labels, selectIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int index) {
                app.spUtils.putInt("account_type_gp", items.get(index).code); // 保存本次选择的帐号类型, 下次进来显示
                accountType = items.get(index).code;
                if (items.get(index).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Wraps doLogin in a CallbackUtil callback; the local IP is looked up inside the callback at
     * the moment it runs.
     */
    public void loginAsync(final String account, final String password, final int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                doLogin(account, password, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Fills the login request from the arguments, device identifiers, the branch code and the
     * config version, sends it on mTradegpNet, then stores the request as JSON under
     * "gplogin_info".
     */
    private void doLogin(String account, String password, int type, String ip) {
        this.app.mTradegpNet.setHandler(handler);
        TradeLoginBean bean = new TradeLoginBean();

        bean.type = type;
        bean.att = 0;
        bean.market = 0;
        bean.account = account;
        bean.tradePwd = password;
        bean.phone = this.app.spUtils.getString2("phone");
        bean.ip = ip;
        bean.mac = DeviceInfoUtil.getMacAddress2(this);
        bean.imei = this.app.IMEI;
        bean.imsi = this.app.IMSI;
        bean.iccid = this.app.ICCID;
        bean.lineNumber = this.app.LINENUMBER;
        bean.version = "V5.4.0.63(20210309)";
        // yybCode is set by BranchAdapter.getView, so it holds whatever branch was last drawn as
        // selected.
        bean.code_yyb = this.app.yybCode;
        bean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only mode 4 sends the security field as safePwd; every other mode sends an empty safePwd
        // with its code.
        if (authType == 4) {
            bean.safeType = authType;
            bean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            bean.safeType = authType;
            bean.safePwd = "";
        }
        bean.fileVersion = this.app.fileVersion;
        this.app.mTradegpNet.login(bean);

        app.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(bean));


    }

    private void applyBroker(BrokersInfo info) {
        brokerNameView.setText(info.qsName);
        app.mBrokersInfo = info;
        String imgName = "appicon_" + info.qsdm;
        // Finds the icon named "appicon_" plus the broker code; getIdentifier returns 0 when no
        // such icon exists, and the default icon is used instead.
        int imgId = getResources().getIdentifier(imgName, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        HashSet<String> set = new HashSet<>();
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // Reads keys addr1 to addrN, where N is the number of "|" characters, and stops at the
            // first key that is empty or missing.
            int serverTotal = countOccurrences(serverAddrList, "|");
            String server;
            for (int i = 1; i <= serverTotal; i++) {
                server = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(server)) {
                    break;
                }
                // Keeps entries that mention the broker name but not the options marker, so only
                // stock servers remain.
                if (server.contains(info.qsName) && !server.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + server);
                    // The whole entry is added to a set, so the same entry from the saved list and
                    // from brokers.cfg is stored once.
                    set.add(server);
                }
            }
        }
        // The bundled brokers.cfg asset adds its matching addresses with the same filter.
        IniFile config = new IniFile();
        config.parse(config.readAsset(appContext, "brokers.cfg"));
        String addrList = config.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int addrTotal = countOccurrences(addrList, "|");
        String addr;
        for (int i = 1; i <= addrTotal; i++) {
            addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(info.qsName) && !addr.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:" + addr);
                set.add(addr);
            }
        }
        List<String> list = new ArrayList<>();
        list.addAll(set);
        for (String temp : list) {
            DebugLog.logInfo(TAG, "Final addr--->" + temp);
        }
        // The merged list is stored for initListener and showAddressPicker; a HashSet keeps no
        // fixed order, so the stored order can change between calls.
        app.spUtils.putStringList(list, "addr_trade_gp");
        this.addressList = filterAddresses(list, app.spUtils.getString2("select_addr_trade_gp"));
        DebugLog.logInfo(TAG, "读取配置文件:" + "trade_server" + info.qsdm + ".ini");
        // The config is reset before tradeCfg is fetched again, so loadAccountConfig parses the
        // new broker's file.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadAccountConfig();
    }

    /**
     * Returns a one-item list with the first address containing the filter text, or the input list
     * unchanged when the filter is empty or matches nothing. Example: ["A|x","B|y"] with "B" gives
     * ["B|y"].
     */
    private List<String> filterAddresses(List<String> addresses, String filterString) {
        List<String> addressList = new ArrayList<String>();
        if (!TextUtils.isEmpty(filterString)) {
            for (String address : addresses) {
                if (address.contains(filterString)) {
                    addressList.add(address);
                    break;
                }
            }
        }
        if (addressList.size() == 0) {
            return addresses;
        }
        return addressList;
    }

    private void showAddressPicker() {
        final String filterStr = "addr_trade_gp";
        // Lists the stored broker addresses and marks the one currently connected; with none
        // stored, no picker opens.
        final List<String> addresses = app.spUtils.getStringList(filterStr);
        String address = app.mConnectAddress.gpAddress;
        if (addresses == null || addresses.size() < 1) {
            return;
        }
        List<String> items = new ArrayList<>();
        int checkedIndex = 0;
        int index = 0;
        for (String addr : addresses) {
            // Shows the token at index 2 of each "|"-separated entry, and the current server gets
            // the suffix and is preselected.
            String sn = StringUtils.extractToken(addr, 2, '|');
            if (TextUtils.equals(addr, address)) {
                sn += " (当前连接服务器)";
                checkedIndex = index;
            }
            items.add(sn);
            index++;
        }
        addressPicking = true;

        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(items, checkedIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String choice, int index) {
                final List<String> list = new ArrayList<String>();
                // Reconnects with only the chosen address, and the reply goes through onMessage as
                // usual.
                list.add(addresses.get(index));
                DebugLog.logInfo("address==选择==>" + list.get(0));
                connectTradeServer(list);
                addressPicking = false;
            }
        });
        // Clears the flag when the picker closes without a choice, so error dialogs show again.
        dialog.setOnDismissListener(d -> addressPicking = false);
        dialog.show();
    }

    /**
     * Shows at most one error dialog at a time; confirming opens the server picker so the user can
     * try another server.
     */
    private void showErrorDialog(String message) {
        if (addressPicking) {
            // 正在选择服务器时不再提示
            return;
        }
        try {
            // Any earlier dialog is closed and dropped before a new one is made, because onMessage
            // checks this field to suppress toasts.
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(this,
                    "提示", message, null,
                    true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressPicker();
                    dialog.dismiss();
                }

            });
            dialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }

    }

    private void showRiskInfo() {
        // With no risk text, login goes on at once; otherwise the buttons come from MutualInfo and
        // each key leads to its own step.
        String riskinfo = mobileApp.gpAccountInfo.mBasicInfo.RiskInfo;

        if (!TextUtils.isEmpty(riskinfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskinfo);
            bundle.putString("dialog_button", mobileApp.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment fragment = SdxDialogFragment.newInstance(bundle);
            final String sdxbj = mobileApp.gpAccountInfo.mBasicInfo.ForceRiskBJ;

            fragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton btn) {
                    // Every button refreshes the captcha and closes the dialog before its key is
                    // handled.
                    refreshAuthCode();
                    fragment.dismiss();
                    String mutbj = mobileApp.gpAccountInfo.mBasicInfo.MutualBJ;
                    // Key "0" reports the choice when MutualBJ is "1", but does not go on with
                    // login.
                    if ("0".equals(btn.key)) {
                        if ("1".equals(mutbj)) {
                            sendSdxInfo(btn.key);

                        }
                    } else if ("1".equals(btn.key) || "2".equals(btn.key)) {
                        // Keys "1" and "2" go on with login, reporting the choice first when
                        // MutualBJ is "1".
                        if ("1".equals(mutbj)) {
                            sendSdxInfo(btn.key);
                            proceedLogin();
                        } else {
                            proceedLogin();
                        }
                    } else if ("3".equals(btn.key) || "4".equals(btn.key)) {
                        // Keys "3" and "4" open QQBIniURL in a browser when it starts with http,
                        // or the risk-check screen otherwise; an empty URL does nothing.
                        String qqbIniUrl = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(qqbIniUrl)) {
                            if (qqbIniUrl.toLowerCase().startsWith("http") || qqbIniUrl.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri uri = Uri.parse(qqbIniUrl);
                                intent.setData(uri);
                                startActivity(intent);
                            } else {
                                try {
                                    Intent intent = new Intent(QlMoNiLoginForGPActivity.this, RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("from_where", 2);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }


                    } else if ("99".equals(btn.key)) {
                        // Key "99" shows the risk-level table, and closing that table shows this
                        // risk dialog again.
                        showRiskTable();
                    } else if ("8".equals(btn.key)) {
                        // Key "8" sends a base query for the account and leaves the dialog closed.
                        TradeBaseBean bean = new TradeBaseBean();
                        bean.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
                        bean.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
                        app.mTradegpNet.sendBaseQuery(bean);
                    }
                }
            });
            fragment.show(getSupportFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }


    /**
     * Reports the chosen disclosure button on behalf of the logged-in account, and the reply comes
     * back to this screen's handler.
     */
    private void sendSdxInfo(String type) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        info.mutualValue = type;
        mobileApp.mTradegpNet.querySdxG(info);
    }

    /**
     * Shows the risk-level table from a URL resource with a single button; any press reopens
     * showRiskInfo and closes the table.
     */
    private void showRiskTable() {
        Bundle bundle2 = new Bundle();
        bundle2.putString("dialog_title", "风险等级对照表");
        bundle2.putString("data_url", getString(R.string.feng_xian_url));
        bundle2.putString("dialog_button", "5,确认|");
        final SdxDialogFragment fragment2 = SdxDialogFragment.newInstance(bundle2);
        fragment2.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton type) {
                try {
                    showRiskInfo();
                    fragment2.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        fragment2.show(getSupportFragmentManager(), "");
    }

}
