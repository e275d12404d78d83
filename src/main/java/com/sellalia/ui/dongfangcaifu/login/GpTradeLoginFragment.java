/*
 * Drives the stock-trading login screen. It loads account-type and authentication options from the
 * trade config, restores the saved broker, account and server address list, and when the login
 * button is tapped it checks the inputs, asks for phone-state permission and connects
 * qlApp.mTradegpNet. Replies arrive in handleResultMessage. A connect reply triggers the request
 * built in doLogin. A login success walks through the optional account-hint, risk and
 * password-change dialogs to finishLogin, and failure replies show dialogs that can lead to
 * picking another server. State shared across these steps lives in fields such as safeType,
 * accountType, account, tradePwd, commandPwd and addrList, and in qlApp, and getLayoutId,
 * findViews and initAdapter must run in that order because each uses objects the previous one
 * sets.
 */
package com.sellalia.ui.dongfangcaifu.login;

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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click listener for most of its own views; network replies are handled in
 * handleResultMessage.
 */
public class GpTradeLoginFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = GpTradeLoginFragment.class.getSimpleName();

    private ImageView brokerIcon;
    private EditText accountInput;
    private EditText pwdInput;
    private EditText authCodeInput;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    private Button loginButton;
    private LinearLayout minuteLayout;
    private TextView minuteView;
    private Spinner yybSpinner;
    private RelativeLayout yybLayout;
    private ImageView yybIcon;
    private ImageView userIcon;
    private TextView brokerNameView;
    private TextView accountTypeView;
    private TextView clearText;
    private TextView titleView;
    private TextView backView;

    private QlMobileApp qlApp;
    private String account;
    private String tradePwd;
    /**
     * Holds the value read from the auth-code field when the connection succeeds, or the new
     * password from modfiyPwd; it is copied into BasicInfo.CommandPassWord after login or after a
     * password change.
     */
    private String commandPwd;
    /**
     * The four-character captcha last drawn by refreshAuthCode; validateAuthCode compares the
     * trimmed typed text to it exactly.
     */
    private String authCode;
    public PreferenceHelper authCodeHelper;
    public Gson gson = new Gson();
    /**
     * Server addresses passed to loginTrade; filterAddrsByName narrows them to the one matching
     * the saved selection when there is one, and showBroker rebuilds them whenever it runs.
     */
    private List<String> addrList;
    /**
     * Code of the chosen authentication method: 0 turns on the local captcha check and 4 makes
     * doLogin send the typed field as safePwd. It is set by refreshAuthUi, by the auth dialog, or
     * by the retry in handleResultMessage.
     */
    private int safeType;
    /**
     * Sent as loginBean.type; 7 shows the 客户号 label and any other value shows the 资金账号 label.
     */
    private int accountType;
    private Button checkButton;
    private DialogUtils dialog;
    LoginProgressPopup minutePopup;
    /**
     * Read only by showErrorDialog; showAddressDialog sets it, and loginTrade, a choice or a
     * dismissal clears it.
     */
    private boolean addrSelecting;
    protected IniFile zhongtaiIni;

    /**
     * Static, so the array is shared by every instance of this fragment and outlives any one of
     * them; each entry is "name,code" or null, and initYybSpinner replaces the whole array.
     */
    private static String[] yybItems = null;
    private YybAdapter yybAdapter = null;
    /**
     * 1 when the trade config asks for a yyb choice, else -1; only 1 lets saveBusinessCode persist
     * the spinner index.
     */
    private int bizFlag = -1;
    private String selectedYyb = "";
    private int selectedYybIndex = -1;
    /**
     * Read from iniFile in findViews; 1 shows the captcha row in initAdapter and turns on the
     * captcha check in validateAuthCode.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Loaded lazily by loadAccountConfig or initYybSpinner, and reloaded by showBroker after the
     * configuration is reset for a new broker.
     */
    private IniFile tradeCfg = null;

    /**
     * Both maps are keyed 0..n-1 by position in the config string, so get(i) in the loops and the
     * dialog's row index line up with the order shown.
     */
    private SparseArray<OptionItem> accountTypes = new SparseArray<>();
    private SparseArray<OptionItem> authTypes = new SparseArray<>();

    @Override
    public int getLayoutId() {
        // Besides returning the layout, this sets qlApp and iniFile, which findViews uses, so it
        // must run before findViews.
        qlApp = app;
        iniFile = qlApp.getMIniFile();
        // With SmsSwitch at 1 and no phone saved, AuthCodeActivity opens first; if it returns
        // RESULT_CANCELED, onActivityResult closes the host activity.
        int smsSwitch =iniFile.getInt("SmsSwitch","switch",0);
        if (smsSwitch == 1 && TextUtils.isEmpty(qlApp.spUtils.getString2("phone"))){
            Intent i = new Intent(getActivity(), AuthCodeActivity.class);
            i.putExtra("from_which_page", 10);
            startActivityForResult(i, 1);// 请求码为1
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initAdapter() {
        // initBrokers needs brokerNameView from findViews; when it restores a broker, showBroker
        // rebuilds addrList and the config before loadAccountConfig runs here.
        initBrokers();
        loadAccountConfig();
        titleView.setText(R.string.ql_gp_trade_login);
        // The account last saved by finishLogin is put back, with the cursor moved to the end of
        // its trimmed text.
        String account = qlApp.spUtils.getString2("account_gp");
        if (!TextUtils.isEmpty(account)) {
            accountInput.setText(account);
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
        // refreshAuthCode fills authCode here, so validateAuthCode has a value to compare against
        // once the row is on.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // Saved progress minutes take priority over qlApp.ProgressTimeGP and are copied into it,
        // so the app value matches the label; for example, a saved "5" shows "5分钟".
        String timeNum = qlApp.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(timeNum)) {
            minuteView.setText(timeNum + "分钟");
            qlApp.ProgressTimeGP = timeNum;
        } else {
            minuteView.setText(qlApp.ProgressTimeGP + "分钟");
        }

        // addrList is rebuilt from the stored address list and narrowed to the saved selection;
        // this overwrites the list showBroker may have just set from the same stored data.
        List<String> stringList1 = qlApp.spUtils.getStringList("addr_trade_gp");
        String select_addr_trade_gp = qlApp.spUtils.getString2("select_addr_trade_gp");
        addrList = filterAddrsByName(stringList1, select_addr_trade_gp);

    }

    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // authCodeMode is read before any view lookup because initAdapter and validateAuthCode
        // depend on it.
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);

        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);

        brokerNameView = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);

        accountInput = rootView.findViewById(R.id.et_user);
        pwdInput = rootView.findViewById(R.id.et_pwd);
        accountTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        minuteLayout = rootView.findViewById(R.id.layout_logingp_on);
        minuteView = rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView yyCodeBtn = rootView.findViewById(R.id.tv_yyb);
        yybLayout = rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = rootView.findViewById(R.id.iv_yyb2);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeInput = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearText = rootView.findViewById(R.id.tv_clear);
        // authCodeHelper is the preference store AccountStore works on; COUNTGP, the highest
        // saved-account slot number, is restored here for removeGpAccount and saveGpAccount.
        authCodeHelper = PreferenceHelper.getInstance(getActivity());
        qlApp.COUNTGP = qlApp.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = rootView.findViewById(R.id.bt_check);
        // The watcher shows the clear button only while the account field has text.
        accountInput.addTextChangedListener(accountWatcher);
        setListeners();
    }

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
                clearText.setVisibility(View.VISIBLE);
            } else {
                clearText.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Only the rl_account row uses this listener; it opens broker selection, and the choice comes
     * back through onEvent.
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

    public void initBrokers() {
        // Broker handling runs only when the ini's login qsdm is exactly 0; any other value,
        // including a missing key (read as -1), skips it.
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }

        // A saved code of 0 counts as no broker; otherwise a BrokersInfo is rebuilt from the saved
        // code and name and applied through showBroker.
        int tradeCode = qlApp.spUtils.getInt("brokers_code");
        if (tradeCode != 0) {
            qlApp.mBrokersInfo = new BrokersInfo();
            qlApp.mBrokersInfo.qsdm = qlApp.spUtils.getInt("brokers_code");
            qlApp.mBrokersInfo.qsName = qlApp.spUtils.getString2("brokers_name");
            showBroker(qlApp.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker can be changed only when none is set or trade login has not happened;
        // otherwise the row gets no listener.
        if (qlApp.mBrokersInfo == null || !qlApp.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    protected void setListeners() {
        // Most views send taps to onClick below; the broker row gets its own listener in
        // initBrokers.
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        minuteLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:
                boolean flag;
                // Checks run in order: network, account, password, then captcha, and the first
                // failure stops the login.
                account = accountInput.getText().toString().trim();
                tradePwd = pwdInput.getText().toString().trim();
                boolean isNet = DeviceInfoUtil.isNetworkAvailable(getActivity());
                if (!isNet) {
                    showMessageDialog("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(account)) {
                    showToast("输入账户不能为空！");
                    break;
                } else if (TextUtils.isEmpty(tradePwd)) {
                    showToast("输入密码不能为空！");
                    return;
                }
                // validateAuthCode blocks only when safeType is 0 and the captcha row is on; other
                // auth types pass here.
                flag = validateAuthCode();
                if (!flag) {
                    return;
                }
                // Login continues in both branches: directly when READ_PHONE_STATE is held, or
                // from onRequestPermissionsResult after the prompt, with request code 122 linking
                // the two.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    // 122: 读取手机状态权限的请求码
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                            122);
                } else {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                    // IMEI and IMSI are kept on qlApp because doLogin reads them from there when
                    // it builds the request.
                    qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    loginTrade(addrList);
                }
                return;
            case R.id.layout_logingp_on:
                // The listener saves the chosen minutes under ProgressTimeGP_progress, which
                // initAdapter restores the next time the screen opens.
                minutePopup = new LoginProgressPopup(getActivity(), 1);
                minutePopup.setAnimationStyle(R.style.PopupAnimation);
                if (minutePopup.isShowing()) {
                    minutePopup.dismiss();
                } else {
                    minutePopup.showAtLocation(minuteLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    boolean isShow = minutePopup.isShowing();
                    minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String timeNum) {
                            minuteView.setText(timeNum + "分钟");
                            qlApp.spUtils.putEncryptedString("ProgressTimeGP_progress", timeNum);
                            qlApp.ProgressTimeGP = timeNum;
                        }
                    });
                }
                return;
            case R.id.iv_yyb2:
                // The icon opens the same spinner list that the yyb row shows.
                yybSpinner.performClick();
                break;
            case R.id.iv_user:
                // AccountManageActivity can return a chosen account with result code 577, and
                // onActivityResult then puts it into the account field.
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 1);// 请求码为1
                return;
            case R.id.iv_authCode:
                refreshAuthCode();
                return;
            case R.id.iv_accType:
                // The type dialogs open only when there are at least two choices; with one choice,
                // that option is already applied.
                if (accountTypes.size() <= 1) return;
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:
                if (authTypes.size() <= 1) return;
                showAuthTypeDialog(authTypes);
                return;
            case R.id.tv_clear:
                // Clearing the text also hides this button through accountWatcher.
                accountInput.setText("");
                return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Either result goes on to loginTrade; when the prompt is denied or cancelled, fixed
            // placeholder strings take the place of IMEI and IMSI in the login request.
            case 122:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    loginTrade(addrList);
                } else {
                    qlApp.IMEI = "NoPermissionGetIMEI";
                    qlApp.IMSI = "NoPermissionGetIMSI";
                    loginTrade(addrList);
                }
                return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both activities started here use request code 1 and the code is not checked, so a cancel
        // from either one closes the host activity.
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 577) {
            // Result code 577 carries the account chosen in AccountManageActivity under the
            // account_gp_zjzh extra.
            accountInput.setText(data.getStringExtra("account_gp_zjzh"));
        }
    }

    private void loginTrade(List<String> addrs) {
        // Starting a login clears addrSelecting, so error dialogs from this attempt can show
        // again.
        addrSelecting = false;
        showLoading("登录中，请稍侯...");
        // initGpTradeNet builds qlApp.mTradegpNet from the given addresses; a null connection
        // means login cannot start, so the loading dialog is closed again.
        qlApp.initGpTradeNet(addrs);
        TradeConnection tradeNet = qlApp.mTradegpNet;
        if (tradeNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        // The fragment's handler is attached before connecting so that the connection's replies
        // are delivered to it.
        tradeNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + qlApp.mTradegpNet.checkWorker());
        // checkWorker decides the call: false uses connectWithVersion, true uses connectTrade with
        // a fixed version string.
        if (!qlApp.mTradegpNet.checkWorker()) {
            qlApp.mTradegpNet.connectWithVersion();
        } else {
            qlApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        // A null broker in the event is ignored; otherwise showBroker rebuilds the addresses and
        // config for the new broker.
        BrokersInfo brokers = event.getBrokers();
        if (brokers == null) return;
        showBroker(brokers);
        // The chosen broker is saved so that initBrokers can restore it the next time the screen
        // opens.
        qlApp.spUtils.putInt("brokers_code", brokers.qsdm);
        qlApp.spUtils.putEncryptedString("brokers_name", brokers.qsName);
    }

    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // After the connection succeeds, the fields are read again rather than reused, so
                // edits made during the connect are what get sent; loginAsync then sends the login
                // request.
                if (msg.arg2 == 146 && msg.arg1 == 0) {// 服务器连接成功
                    account = accountInput.getText().toString().trim();
                    tradePwd = pwdInput.getText().toString().trim();
                    commandPwd = authCodeInput.getText().toString().trim();
                    loginAsync(account,tradePwd,accountType);
                } else if (msg.arg1 == 1) {// 数据登录成功
                    dismissLoading();
                    // The values used for this login are copied into gpAccountInfo.mBasicInfo,
                    // where modifyPwdRequest, sendMutualInfo and the risk buttons read PassWord
                    // and ZJZH.
                    AccountInfo.BasicInfo basicInfo = qlApp.gpAccountInfo.mBasicInfo;
                    basicInfo.safeType = safeType;
                    basicInfo.accountType = accountType;
                    basicInfo.PassWord = tradePwd;
                    basicInfo.CommandPassWord = commandPwd;
                    // With gpSdxEnable on, a non-empty AccountHint is shown first and its button
                    // leads to checkRiskInfo; with no hint, checkRiskInfo runs at once; with the
                    // flag off, goNextLogin runs directly.
                    if (app.gpSdxEnable) {
                        String content = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(content)) {
                            Bundle bndl = new Bundle();
                            bndl.putString("dialog_content", content);
                            bndl.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bndl);
                            sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    sdxDialog.dismiss();
                                    checkRiskInfo();
                                }
                            });
                            sdxDialog.show(getFragmentManager(), "accounthint");
                        } else {
                            checkRiskInfo();
                        }
                    } else {
                        goNextLogin();
                    }
                } else if (msg.arg1 == 25) {
                    // arg1 25 follows a password change sent from modfiyPwd; commandPwd already
                    // holds the new value, so it is stored as the command password before the
                    // login completes.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    qlApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    qlApp.isGpLogin = true;
                    finishLogin();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                } else if (msg.arg2 == 18 && msg.arg1 == 0) {
                    // The dynamic assessment dialog is offered only when the reply object is a
                    // RecordSet; its text comes from Compwdforcmodiflag.
                    if (msg.obj instanceof RecordSet) {
                        showDynamicComment(app.gpAccountInfo.mBasicInfo.Compwdforcmodiflag);
                    }
                }
                break;
            case 107:
                // Each 107 reply clears isGpLogin and shows either the message text (when arg1 is
                // not 1) or the connect-failure dialog; in each case a new captcha is drawn.
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        String message = (String) msg.obj;
                        showToast(message);
                    }

                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String message = (String) msg.obj;
                    // Example: with login qsdm 34 and safeType 0, a reply containing the
                    // machine-binding text sets safeType to 1 and sends the login again. A second
                    // such reply skips this branch because safeType is now 1, and it goes on to
                    // the dialog.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34) {
                        if (message.contains("您的账户已做过机器绑定") && safeType != 1) {
                            DebugLog.logError("您的账户已做过机器绑定");
                            safeType = 1;
                            loginAsync(account,tradePwd,accountType);
                            return;
                        }
                    }
                    dismissLoading();
                    // A connect-failure text opens showErrorDialog, whose OK leads to the server
                    // picker; this path returns before the captcha refresh below.
                    if (message.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else {
                        // Other messages are shown only if no dialog created by showErrorDialog is
                        // open.
                        if (dialog != null && dialog.isShowing()) {
                        } else {
                            showMessageDialog((String) msg.obj);
                        }
                    }
                }
                // A new captcha after each failure means the next attempt needs the code again,
                // unless getIsDebug fills it in.
                refreshAuthCode();
                break;
            case 205:
                dismissLoading();
                // A dead network is shown as a toast; a reachable network with a failed server
                // gets the dialog that offers other servers.
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    private void goNextLogin() {
        // loginType "1" forces a command-password change before the login is finished; any other
        // value completes it directly.
        if ("1".equals(qlApp.gpAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            qlApp.isGpLogin = true;
            finishLogin();
        }
    }

    private void loadAccountConfig() {
        if (tradeCfg == null) {
            tradeCfg = qlApp.getTradeCfg();
        }
        // Both option strings are '|'-separated lists of ','-separated fields; StringUtils picks
        // the label from field 1 and the code from field 2 for account types and from field 3 for
        // auth types.
        String type = tradeCfg.getValue("login", "账号类型", "");
        String auth = tradeCfg.getValue("login", "安全方式", "");
        qlApp.fileVersion = tradeCfg.getValue("base", "ver", "");
        accountTypes.clear();
        // String.split drops trailing empty entries but returns at least one element for any
        // string, so accountTypes always gets an item and get(0) below exists; an empty config
        // value gives one item built from "".
        if (type.split("\\|").length > 0) {
            String[] types = type.split("\\|");
            OptionItem item;
            for (int i = 0; i < types.length; i++) {
                item = new OptionItem();
                item.label = StringUtils.extractToken(types[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(types[i], 2, ',');
                StringUtils.parseIntAtIndex(types[i], 3, ',');
                accountTypes.put(i, item);
            }
        }

        // A saved account_type_gp wins; -1 means nothing is saved, so the first configured code is
        // used. For example, a saved 7 shows the 客户号 label.
        int temp = qlApp.spUtils.getIntWithDefault("account_type_gp", -1);
        if (temp == -1) temp = accountTypes.get(0).code;
        if (temp == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = temp;

        // authTypes is cleared because showBroker calls this method again. accountTypes is cleared
        // for the same reason before it is filled.
        authTypes.clear();
        if (type.split("\\|").length > 0) {
            String[] authItems = auth.split("\\|");
            OptionItem item = null;
            for (int i = 0; i < authItems.length; i++) {
                item = new OptionItem();
                item.label = StringUtils.extractToken(authItems[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(authItems[i], 3, ',');
                StringUtils.parseIntAtIndex(authItems[i], 2, ',');
                authTypes.put(i, item);
            }
        }
        // refreshAuthUi sets safeType from authTypes, and initYybSpinner reads the same tradeCfg,
        // so both must follow the parsing above.
        refreshAuthUi();
        initYybSpinner();
    }

    private void removeGpAccount() {
        // Slots 0..COUNTGP are searched for the current account name and only the first match is
        // removed, then saveGpAccount writes the account into a new slot. Example: with COUNTGP 2
        // and the account in slot 1, slot 1 is removed, the account is saved in slot 3, and
        // GPACCOUNTVELUE becomes 3.
        for (int i = 0; i < qlApp.COUNTGP + 1; i++) {
            Account gpAccount = AccountStore.loadAccount(gson, authCodeHelper, "GP_Account" + i);
            if (gpAccount != null && TextUtils.equals(gpAccount.accName, account)) {
                AccountStore.removeAccount(authCodeHelper, "GP_Account" + i);
                break;
            }
        }
        saveGpAccount();
        qlApp.spUtils.putInt("GPACCOUNTVELUE", qlApp.COUNTGP);
    }

    private boolean validateAuthCode() {
        // Any non-zero safeType skips the local captcha check entirely.
        if (safeType != 0) return true;
        String code = authCodeInput.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        } else if (code.length() < 1) {
            showMessageDialog("请输入验证码!");
            return false;
        } else if (!authCode.equals(code)) {
            showMessageDialog("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    private void refreshAuthCode() {
        // Each call draws a new four-character code and its image, replacing authCode.
        authCode = captchaGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptchaImage(authCode));
        captchaGenerator.createCaptchaImage(authCode).getBitmap().recycle();
        // When getIsDebug is true, the code is filled in for safeType 0; otherwise the field is
        // cleared, so each attempt needs a fresh entry.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0)
                authCodeInput.setText(authCode);
        } else {
            authCodeInput.setText("");
        }
    }

    private void refreshAuthUi() {
        // With one auth option, its code is forced whatever was saved; with several, the saved
        // auth_code_gp picks the option and the button shows its label. Example: options with
        // codes 0 and 4 and a saved 4 give a password-style field, a hidden captcha and safeType
        // 4.
        if (authTypes.size() > 0) {
            int temp = qlApp.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (temp == -1) temp = authTypes.get(0).code;
            if (authTypes.size() == 1) {
                temp = authTypes.get(0).code;
                if (authTypes.get(0).code == 0) {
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
                    checkButton.setText(authTypes.get(0).label);
                }
            } else {
                // If the saved code matches no option, the button text stays as it was, but
                // safeType still takes the saved code.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == temp) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (temp == 0) {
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
            safeType = temp;
        }
    }

    private void saveBusinessCode() {
        // The index is saved only when the yyb row is in use; initYybSpinner restores it through
        // getBusinessCode.
        if (bizFlag == 1) {
            qlApp.spUtils.putInt("Busines_Code", selectedYybIndex);
        }
    }

    private int getBusinessCode() {
        // Returns the saved spinner index as spUtils.getInt reads it; initYybSpinner passes it to
        // setSelection.
        int businessCode = 0;
        String code = qlApp.spUtils.getInt("Busines_Code") + "";
        if (!TextUtils.isEmpty(code)) {
            businessCode = qlApp.spUtils.getInt("Busines_Code");
        }
        return businessCode;
    }

    private void saveGpAccount() {
        // COUNTGP is raised first, so the account lands in the next slot number and later searches
        // in removeGpAccount cover it.
        qlApp.COUNTGP++;
        Account accountBean = new Account();
        accountBean.accName = account;
        accountBean.accPwd = tradePwd;
        // Each gdzh in the logged-in account's holder list is kept as a Shares entry with the
        // saved account.
        for (AccountInfo.StockHolderInfo s : qlApp.gpAccountInfo.gdzhList) {
            String tempStr = s.gdzh;
            Shares shares = new Shares();
            shares.shaName = tempStr;
            accountBean.lst.add(shares);
        }
        AccountStore.saveAccount(accountBean, gson, authCodeHelper, "GP_Account" + qlApp.COUNTGP);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Stored as yyyy-MM-dd HH:mm:ss text under login_time_gp.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String format = sdf.format(new Date());
        DebugLog.logError("当前时间：" + format);
        qlApp.spUtils.putEncryptedString("login_time_gp", "" + format);
    }

    /**
     * Adapter over the static yybItems; each row shows the text before the first comma.
     */
    private class YybAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return yybItems == null ? 0 : yybItems.length;
        }

        /**
         * getItem returns the position itself, not the entry.
         */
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
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.labelView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Rendering the spinner's selected row records it as the selected branch and sets the
            // branch code that goes into the login request.
            String item = yybItems[position];
            // A null entry, left when a depN value is empty, shows an empty row and is never taken
            // as the selection.
            String name = item == null ? "" : item.split(",")[0];
            if (position == yybSpinner.getSelectedItemPosition() && item != null) {
                selectedYyb = item;
                selectedYybIndex = position;
                qlApp.yybCode = item.split(",")[1];
            }
            holder.labelView.setText(name + "");
            return convertView;
        }

        public final class ViewHolder {
            public TextView labelView;
        }
    }

    private void initYybSpinner() {
        if (tradeCfg == null) {
            tradeCfg = qlApp.getTradeCfg();
        }
        // The config flag must be exactly "yes"; anything else, including a missing key, hides the
        // yyb row.
        String bizSwitch = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(bizSwitch, "yes")) {
            bizFlag = 1;
        } else {
            bizFlag = -1;
        }
        if (bizFlag == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = qlApp.getTradZtMIniFile();
            // DepAccount sets the array size, and keys dep1..depN are read; each entry keeps field
            // 1 as the name and field 3, parsed as an int, as the code, joined as "name,code".
            int totalInt = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            yybItems = new String[totalInt];
            String yyb;
            String depName;
            String depValue;

            for (int i = 0; i < totalInt; i++) {
                depName = "dep" + (i + 1);
                depValue = zhongtaiIni.getValue("trade_zhongtai", depName, "");
                if (depValue.length() > 0) {
                    yyb = StringUtils.extractToken(depValue, 1, ',');
                    int yybInt = StringUtils.parseIntAtIndex(depValue, 3, ',');
                    yybItems[i] = yyb + "," + yybInt;
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            // The saved index becomes the selection, and rendering that row puts its code into
            // qlApp.yybCode for doLogin.
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    private void finishLogin() {
        // Persists the account name, the saved-account list, the login time and the yyb index,
        // then posts a sticky LoginEvent, which EventBus also delivers to subscribers that
        // register later, and closes the host activity.
        qlApp.spUtils.putEncryptedString("account_gp", account);
        removeGpAccount();
        saveLoginTime();
        saveBusinessCode();
        EventBus.getDefault().postSticky(new LoginEvent(2, 3));
        getActivity().finish();
    }

    private void showAuthTypeDialog(final SparseArray<OptionItem> items) {
        // The current safeType picks the checked row; if no option matches, row 0 is checked.
        String[] choiceItems = new String[items.size()];
        int checkedItem = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == safeType) {
                checkedItem = i;
            }
            choiceItems[i] = items.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(choiceItems, checkedItem, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectedItem, int which) {
                // The choice is saved under auth_code_gp so refreshAuthUi restores it; code 0
                // switches to the captcha and draws a new one, and any other code switches to a
                // hidden numeric field.
                qlApp.spUtils.putInt("auth_code_gp", items.get(which).code);
                safeType = items.get(which).code;
                if (items.get(which).code == 0) {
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
                checkButton.setText(selectedItem);
            }
        });
        dialog.show();
    }

    private void showAddressDialog() {
        // No dialog appears when no addresses are stored; each row shows field 2 of the
        // '|'-separated address, and the one equal to mConnectAddress.gpAddress is checked and
        // marked as current.
        final List<String> addrs = qlApp.spUtils.getStringList("addr_trade_gp");
        String curr = qlApp.mConnectAddress.gpAddress;// 当前连接服务器
        if (addrs == null || addrs.size() < 1) {
            return;
        }
        List<String> list = new ArrayList<>();
        int checkedItem = 0;
        String item;
        int index = 0;
        for (String addr : addrs) {
            item = StringUtils.extractToken(addr, 2, '|');
            if (TextUtils.equals(addr, curr)) {
                checkedItem = index;
                item += " (当前连接服务器)";
            }
            list.add(item);
            index++;
        }

        // While this dialog is open, error dialogs are suppressed. The flag is reset when the
        // dialog closes, with or without a choice, or the next login starts.
        addrSelecting = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(list, checkedItem, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String choice, int ckeckId) {
                List<String> vList = new ArrayList<>();
                // Only the chosen address is passed to loginTrade, so this attempt uses that one
                // server.
                vList.add(addrs.get(ckeckId));
                DebugLog.logInfo("address==选择==>" + vList.get(0));
                loginTrade(vList);
                addrSelecting = false;
            }
        });
        dialog.setOnDismissListener(d -> addrSelecting = false);
        dialog.show();
    }

    private void showBroker(BrokersInfo mBrokersInfo) {
        // mBrokersInfo is set on qlApp before the address work, so the code that follows sees the
        // new broker.
        brokerNameView.setText(mBrokersInfo.qsName);
        qlApp.mBrokersInfo = mBrokersInfo;
        // The icon is looked up by the name "appicon_" plus the code; getIdentifier returns 0 when
        // no such resource exists, and the default login icon is used.
        String icon = "appicon_" + mBrokersInfo.qsdm;
        int imgId = getResources().getIdentifier(icon, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(imgId);
        int num;
        String addr;
        HashSet<String> addrSet = new HashSet<>();
        String serverAddrList = qlApp.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The count of '|' characters bounds the keys tried: with three, addr1, addr2 and
            // addr3 are looked up, and the loop stops at the first empty value.
            num = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= num; i++) {
                String key = "addr" + i;
                String value = StringUtils.extractField(serverAddrList, key, '=', ',');
                if (TextUtils.isEmpty(value)) break;
                // Only entries that mention the broker's name and do not contain "期权" are kept.
                // The whole entry is stored.
                if (value.contains(mBrokersInfo.qsName) && !value.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + value);
                    addrSet.add(value);
                }
            }
        }
        // The bundled brokers.cfg asset adds its own matching addresses; the HashSet drops
        // duplicates across both sources but keeps no order.
        IniFile cfg = new IniFile();
        cfg.parse(cfg.readAsset(context, "brokers.cfg"));
        String addrList = cfg.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        num = countOccurrences(addrList, "|");
        for (int i = 1; i <= num; i++) {
            String key = "addr" + i;
            String value = StringUtils.extractField(addrList, key, '=', ',');
            if (TextUtils.isEmpty(value)) break;
            if (value.contains(mBrokersInfo.qsName) && !value.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:" + value);
                addrSet.add(value);
            }
        }
        List<String> toList = new ArrayList<>();
        toList.addAll(addrSet);
        for (String s : toList) {
            DebugLog.logInfo(TAG, "Final addr--->" + s);
        }
        // The merged list replaces addr_trade_gp, which showAddressDialog and initAdapter read,
        // and addrList is narrowed again to the saved selection.
        qlApp.spUtils.putStringList(toList, "addr_trade_gp");
        this.addrList = filterAddrsByName(toList, qlApp.spUtils.getString2("select_addr_trade_gp"));
        DebugLog.logInfo(TAG, "读取配置文件:trade_server" + mBrokersInfo.qsdm + ".ini");
        // The configuration is reset for the new broker before tradeCfg is reloaded, and
        // loadAccountConfig then rebuilds the account and auth options and the yyb spinner from
        // it.
        qlApp.resetConfigurationFile();
        tradeCfg = qlApp.getTradeCfg();
        loadAccountConfig();
    }

    private int countOccurrences(String text, String find) {
        // index -2 marks the first pass so the search starts at position 0. Example: "a|b|c" finds
        // '|' at 1 and then at 3, then gets -1, giving 2; an empty text gives 0.
        int count = 0, index = -2;
        while (index != -1) {
            if (index == -2) index = -1;
            index = text.indexOf(find, index + 1);
            if (index != -1) count++;
        }
        return count;
    }

    // 返回第一个包含 query 的地址；没有匹配时返回原列表
    private List<String> filterAddrsByName(List<String> addresses, String query) {
        // Example: ["s1|A", "s2|B"] with query "B" gives ["s2|B"]; an empty query or no match
        // returns the same list object that was passed in.
        List<String> filteredAddresses = new ArrayList<>();
        if(!TextUtils.isEmpty(query)) {
            for (String address : addresses) {
                if (address.contains(query)) {
                    filteredAddresses.add(address);
                    break;
                }
            }
        }

        if (filteredAddresses.size() == 0)
            return addresses;

        return filteredAddresses;
    }

    private void showAccountTypeDialog(final SparseArray<OptionItem> items) {
        // Same selection logic as showAuthTypeDialog but keyed on accountType; the choice is saved
        // under account_type_gp, which loadAccountConfig reads.
        String[] choiceItems = new String[items.size()];
        int checkedItem = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == accountType) {
                checkedItem = i;
            }
            choiceItems[i] = items.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(choiceItems, checkedItem, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectedItem, int which) {
                qlApp.spUtils.putInt("account_type_gp", items.get(which).code);
                accountType = items.get(which).code;
                if (items.get(which).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    private void showErrorDialog(String msg) {
        // While the server dialog is open, this returns without showing anything.
        if (addrSelecting) return;
        try {
            // An open dialog is closed and dropped so only one error dialog exists at a time; the
            // 102 branch of handleResultMessage checks this same field.
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.cancel();
                    dialog.dismiss();
                    dialog = null;
                }
            }
            dialog = new DialogUtils(context, "提示", msg, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    // OK opens the server picker, from which a new login starts against a single
                    // chosen address.
                    showAddressDialog();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            // Any exception while building or showing the dialog is logged and not rethrown.
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    public void modfiyPwd(View view) {
        EditText et_pwd = view.findViewById(R.id.et_pwd);
        EditText et_newPwd = view.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = view.findViewById(R.id.et_confirmPwd);
        String pwd = et_pwd.getText().toString().trim();
        // Checks run in order: the old, new and confirmation values must be non-empty and the new
        // one must equal the confirmation; the first failure shows a toast and sends nothing.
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
        // commandPwd takes the new value before the request because the arg1 25 reply handler
        // copies commandPwd into BasicInfo.
        commandPwd = newPwd;
        modifyPwdRequest(pwd, newPwd, 4);
    }

    private void modifyPwdRequest(String pwd, String newPwd, int pwdType) {
        // The request reuses the account id and trade password stored in BasicInfo at login;
        // pwdType comes from the caller, and modfiyPwd passes 4.
        qlApp.mTradegpNet.setHandler(handler);
        ModfiyPwdBean modfiyBean = new ModfiyPwdBean();
        modfiyBean.zjzh = qlApp.gpAccountInfo.mBasicInfo.ZJZH;
        modfiyBean.tradePwd = qlApp.gpAccountInfo.mBasicInfo.PassWord;
        modfiyBean.pwd = pwd;
        modfiyBean.newPwd = newPwd;
        modfiyBean.pwdType = pwdType;
        qlApp.mTradegpNet.changePassword(modfiyBean);
    }

    private void checkRiskInfo() {
        // An empty RiskInfo skips the dialog and goes straight on; otherwise MutualInfo supplies
        // the button definitions, and each button's key decides the next step.
        String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bndl = new Bundle();
            bndl.putString("dialog_content", riskInfo);
            bndl.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bndl);
            String forceRiskBj = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    // Every button first draws a new captcha. Key 0 only reports the choice when
                    // MutualBJ is "1" and does not go on; keys 1 and 2 go on to goNextLogin,
                    // reporting first when MutualBJ is "1".
                    refreshAuthCode();
                    sdxDialog.dismiss();
                    String mutualBj = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    if ("0".equals(button.key)) {
                        if ("1".equals(mutualBj)) {
                            sendMutualInfo(button.key);
                        }
                    } else if ("1".equals(button.key) || "2".equals(button.key)) {
                        if ("1".equals(mutualBj)) {
                            sendMutualInfo(button.key);
                            goNextLogin();
                        } else {
                            goNextLogin();
                        }
                    } else if ("3".equals(button.key) || "4".equals(button.key)) {
                        String link = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(link)) {
                            // A link starting with http, which also covers https, opens in a
                            // viewer activity; any other non-empty value opens RiskCheckActivity,
                            // and an empty link does nothing.
                            if (link.toLowerCase().startsWith("http") || link.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(link));
                                startActivity(intent);
                            } else {
                                try {
                                    Intent i = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("from_where", 2);
                                    i.putExtras(bundle);
                                    getActivity().startActivity(i);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if ("99".equals(button.key)) {
                        // Key 99 shows the risk table, whose confirm reopens this risk dialog; key
                        // 8 sends a base query over the stock connection.
                        showRiskTable();
                    } else if ("8".equals(button.key)) {
                        TradeBaseBean baseBean = new TradeBaseBean();
                        baseBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
                        baseBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
                        qlApp.mTradegpNet.sendBaseQuery(baseBean);
                    }
                }
            });
            sdxDialog.show(getFragmentManager(), "riskInfo");
        } else {
            goNextLogin();
        }
    }

    private void showRiskTable() {
        Bundle bndl = new Bundle();
        bndl.putString("dialog_title", "风险等级对照表");
        bndl.putString("data_url", getString(R.string.feng_xian_url));
        // The table dialog has one button, key 5, so the handler below treats any button the same
        // way.
        bndl.putString("dialog_button", "5,确认|");
        final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bndl);
        sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    // checkRiskInfo is shown again before this dialog closes, returning the user
                    // to the risk choices.
                    checkRiskInfo();
                    sdxDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        sdxDialog.show(getFragmentManager(), "");
    }

    private void showChangePwdDialog() {
        // The custom view holds the three password fields that modfiyPwd reads when the dialog's
        // action fires.
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(dialogView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectedItem, int which) {
                modfiyPwd(dialogView);
            }
        });
        dialog.show();
    }

    private void showDynamicComment(String content) {
        Bundle bndl = new Bundle();
        bndl.putString("dialog_title", "动态测评");
        bndl.putString("dialog_content", content);
        bndl.putString("dialog_button", "0,确认|1,取消");
        final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bndl);
        sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    // Only key 0 sends the base info and completes the login; key 1 just closes
                    // the dialog.
                    if ("0".equals(button.key)){
                        TradeBaseBean baseBean = new TradeBaseBean();
                        baseBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
                        baseBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
                        app.mTradegpNet.sendBaseInfo(baseBean);

                        goNextLogin();
                    }
                    sdxDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        sdxDialog.show(getFragmentManager(), "");
    }

    private void sendMutualInfo(String mutualValue) {
        // Sends the chosen button key as mutualValue, with the account id and password taken from
        // BasicInfo.
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = mutualValue;
        app.mTradegpNet.querySdxG(sdxInfo);
    }

    /**
     * One option from the trade config: the label shown in the dialogs and the code stored as
     * accountType or safeType.
     */
    private class OptionItem {
        public String label = "";
        public int code;
    }

    public void loginAsync(String account, String tradePwd, int accountType) {
        // doLogin runs inside CallbackUtil.execute, and the IP address is fetched there as well.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                doLogin(account,tradePwd,accountType,DeviceInfoUtil.getIpAddress());
            }
        });
    }
    private void doLogin(String account, String tradePwd, int accountType, String ipAddress) {
        qlApp.mTradegpNet.setHandler(handler);
        TradeLoginBean loginBean = new TradeLoginBean();

        // att and market are always sent as 0.
        loginBean.type = accountType;
        loginBean.att = 0;
        loginBean.market = 0;
        loginBean.account = account;
        loginBean.tradePwd = tradePwd;
        loginBean.phone = qlApp.spUtils.getString2("phone");
        loginBean.ip = ipAddress;
        loginBean.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        loginBean.imei = qlApp.IMEI;
        loginBean.imsi = qlApp.IMSI;
        loginBean.version = "V5.4.0.63(20210309)";
        // code_yyb is whatever the spinner adapter last stored in qlApp.yybCode.
        loginBean.code_yyb = qlApp.yybCode;
        loginBean.phoneOs = Build.MODEL+","+android.os.Build.VERSION.RELEASE;
        // Only safeType 4 sends the typed field as safePwd; every other type sends an empty
        // safePwd.
        if (safeType == 4) {
            loginBean.safeType = safeType;
            loginBean.safePwd = authCodeInput.getText().toString().trim();
        } else {
            loginBean.safeType = safeType;
            loginBean.safePwd = "";
        }
        loginBean.fileVersion = qlApp.fileVersion;
        qlApp.mTradegpNet.login(loginBean);
        // The request as sent, serialized with Gson, is stored under gplogin_info.
        qlApp.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(loginBean));
    }
}
