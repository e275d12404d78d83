/*
 * Runs the stock-trading login screen, from filling in broker, account-type, security-method,
 * branch and server-address choices to starting the connection and reading back its replies.
 * getLayoutId caches the app object and its ini file, and findViews and initAdapter both read
 * them, so it has to run before either. The login click checks the input, reads device identifiers
 * and calls startTradeLogin, which connects through the app's shared trade network object with
 * this fragment's handler. Replies reach handleResultMessage as Messages. A connection reply (what
 * 100, arg1 0) sends the account login; a login reply (arg1 1) may pass through hint, risk or
 * command-password dialogs before onLoginSuccess saves the account and closes the activity.
 * Failure codes show errors, can offer a server picker that reconnects with one chosen address,
 * and regenerate the local captcha.
 */
package com.sellalia.ui.zhongxinjiantou.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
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
import com.geemee.devices.DeviceConfig;
import com.geemee.devices.NetworkChange;
import com.geemee.devices.NetworkListener;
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
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.LoginProgressPopup;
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
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Most views send their clicks to the onClick switch at the end of this class; the broker row uses
 * brokerClickListener instead.
 */
public class GpLoginFragment extends BaseFragment implements View.OnClickListener {
    /**
     * DebugLog tag; it takes LoginRouterFragment's simple class name, so log lines appear under
     * that name.
     */
    private static final String LOG_TAG = LoginRouterFragment.class.getSimpleName();
    /**
     * Shared with AccountStore to serialize and read the saved Account records.
     */
    public Gson gson = new Gson();
    private EditText accountEdit;
    private EditText pwdEdit;
    private TextView accountTypeView;
    private Button loginButton;
    private LinearLayout popupAnchorLayout;
    LoginProgressPopup popupWindow;
    private TextView loginMinuteView;
    private Spinner yybSpinner;
    /**
     * Unmasked account number sent to the server, set on the login click from the typed text or
     * from zjzhAccount.
     */
    private String accountNo;
    /**
     * Read on the login click and read again when the connection succeeds, so the value sent is
     * what the field holds at that moment.
     */
    private String tradePwd;
    /**
     * Taken from authCodeEdit when the connection succeeds, or set to the new value in modfiyPwd
     * before a change request is sent.
     */
    private String commandPwd;
    /**
     * Static, so every instance shares it; each slot holds "name,code" built in initYybSpinner,
     * and a slot stays null when its dep entry is blank.
     */
    private static String[] yybItems = null;
    private RelativeLayout yybLayout;
    private ImageView yybSelectIcon;
    private YybAdapter yybAdapter = null;
    private ImageView userIcon;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    /**
     * Full account number behind the masked text in accountEdit; it is restored from preferences
     * or from the account-manager result.
     */
    private String zjzhAccount;
    private TextView titleView;
    private TextView backView;
    private TextView brokerNameView;
    private ImageView brokerIconView;
    private QlMobileApp mobileApp;
    private RelativeLayout authCodeLayout;
    /**
     * 1 when the trade config asks for a branch, -1 otherwise; saveBusinessCode writes only when
     * it is 1.
     */
    private int businessFlag = -1;
    /**
     * Set from getView when the adapter draws the row at the spinner's selected position, not when
     * the user picks a row.
     */
    private String selectedYyb = "";
    private int selectedYybIndex = -1;

    /**
     * Read from LoginAuthCode/authcode in findViews; only the value 1 shows the captcha row and
     * makes validateInput compare the code.
     */
    private int authCodeMode = -1;
    /**
     * The four-character code drawn in authCodeIcon; validateInput compares it with the typed
     * text.
     */
    private String generatedCode;
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    /**
     * Loaded on first use and replaced in setBrokerInfo after the broker changes.
     */
    private IniFile tradeCfg = null;
    protected IniFile zhongtaiConfig;

    /**
     * Selected security method. 0 means the local image captcha, 4 sends authCodeEdit's text as
     * safePwd, and any other value sends an empty safePwd. The 102 handler switches it to 1 for
     * one retry.
     */
    private int safeType;
    private Button checkButton;
    /**
     * Keyed by position in the config list (0, 1, 2 …), so get(i) in a loop over size() walks the
     * list in order.
     */
    private SparseArray<OptionItem> accountTypes = new SparseArray<>();
    private SparseArray<OptionItem> authCodeTypes = new SparseArray<>();
    /**
     * Server code of the chosen account type; code 7 is labelled as customer number, every other
     * code as fund account.
     */
    private int accountType;

    private TextView clearButton;

    /**
     * Set in initNetwork; doTradeLogin adds device fingerprint data only when it is non-null.
     */
    DeviceConfig deviceInfo =null;
    public PreferenceHelper accountStore;

    /**
     * Requested at startup with request code 1; onRequestPermissionsResult case 1 compares the
     * result length against this array's length.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE,//获取设备颗id权限
            Manifest.permission.ACCESS_NETWORK_STATE,
    };


    /**
     * Only logs the new network type; login flow does not react to these changes.
     */
    NetworkListener networkListener = new NetworkListener() {
        @Override
        public void onNetworkChanged(int TYPE_NETWORK_WIFI, int TYPE_NETWORK_MOBILE, int TYPE_NETWORK_NONE, int TYPE_NETWORK_ETHERNET, int netWorkType) {
            if (netWorkType == TYPE_NETWORK_NONE) {
                DebugLog.logInfo("没有网络" + netWorkType);
            }
            if (netWorkType == TYPE_NETWORK_MOBILE) {
                DebugLog.logInfo("移动" + netWorkType);
            }
            if (netWorkType == TYPE_NETWORK_WIFI) {
                DebugLog.logInfo("移动" + netWorkType);
                if (TYPE_NETWORK_ETHERNET == TYPE_NETWORK_MOBILE) {
                    DebugLog.logInfo("移动" + netWorkType);
                }
            }
        }
    };

    private void requestPhonePermission() {
        // Below Android M nothing is requested, so onRequestPermissionsResult case 1 never runs on
        // those devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(getActivity(), REQUIRED_PERMISSIONS,1);
        }
    }

    //网络相关
    private void initNetwork() {
        // Starts the device fingerprint collector that doTradeLogin later reads through
        // getSysInfo, and adds the network listener that onDestroy removes.
        requestPhonePermission();
        deviceInfo = DeviceConfig.getInstance(getContext());
        deviceInfo.start();// 设备指纹启动
        NetworkChange.getInstance().register(getContext());
        NetworkChange.getInstance().addListener(networkListener);
    }

    //网络相关
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view exists, so the permission prompt and the fingerprint start come
        // ahead of findViews.
        initNetwork();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // NetworkChange is reached through getInstance, so the listener, which holds this
        // fragment, is taken out when the fragment is destroyed.
        NetworkChange.getInstance().removeListener(networkListener);
    }

    /**
     * Shows the clear button only while the account field has text; typing or clearing toggles it
     * after each edit.
     */
    TextWatcher authWatcher = new TextWatcher() {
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
     * One choice parsed from the trade config: name is shown to the user, code is the value stored
     * and sent.
     */
    private class OptionItem {
        public String name = "";
        public int code;
    }

    /**
     * Opens a list of security methods with the entry whose code equals safeType preselected. The
     * pick is persisted as auth_code_gp for initAuthCodeType and copied into safeType. Code 0
     * turns the field into a plain numeric captcha input and draws a new image; any other code
     * hides the image and makes the field a masked numeric password, cleared.
     */
    private void showAuthCodeTypeDialog(SparseArray<OptionItem> list) {
        // Defaults to the first row, and when several entries share safeType's code the last of
        // them is preselected.
        int defIndex = 0;
        String[] lst = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).code == safeType) {
                defIndex = i;
            }
            lst[i] = list.get(i).name;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(lst, defIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int position) {
                mobileApp.spUtils.putInt("auth_code_gp", list.get(position).code);
                safeType = list.get(position).code;

                if (list.get(position).code == 0) {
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
                // The chosen name becomes the chooser button's label, matching what
                // initAuthCodeType shows on the next start.
                checkButton.setText(value);
            }
        });
        dialog.show();
    }

    /**
     * Same pattern as the security-method chooser, for account types; the pick is saved as
     * account_type_gp and sets accountType and its label.
     */
    private void showAccountTypeDialog(SparseArray<OptionItem> list) {
        int defIndex = 0;
        String[] lst = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).code == accountType) {
                defIndex = i;
            }
            lst[i] = list.get(i).name;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(lst, defIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int position) {
                mobileApp.spUtils.putInt("account_type_gp", list.get(position).code);
                accountType = list.get(position).code;
                if (list.get(position).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    @Override
    public int getLayoutId() {
        // Assigns mobileApp and iniFile here; findViews and initAdapter use both without checks.
        iniFile = (mobileApp = app).getMIniFile();

        // With the SMS switch on and no saved phone, AuthCodeActivity is opened with request 1; if
        // it returns result code 0, onActivityResult posts a LoginEvent and closes the screen.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            String phone = mobileApp.spUtils.getString("phone");
            if (TextUtils.isEmpty(phone)) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initAdapter() {
        // initBrokers may call setBrokerInfo, which already runs initAccountTypes; the next call
        // rebuilds both option lists again from the current tradeCfg.
        initBrokers();
        initAccountTypes();
        titleView.setText(R.string.ql_gp_trade_login);

        // A restored account is shown masked while zjzhAccount keeps the full number for the login
        // click.
        String mAccountNo = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(mAccountNo)) {
            zjzhAccount = mAccountNo;
            accountEdit.setText(StringUtils.maskMiddle(mAccountNo));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        // Only mode 1 shows the captcha row and draws a first code.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        //进度条
        String ProgressTimeGP_progress = mobileApp.spUtils.getString("ProgressTimeGP_progress");
        // A saved minute value overrides the app's ProgressTimeGP and is copied into it; otherwise
        // the app's current value is shown.
        if (!TextUtils.isEmpty(ProgressTimeGP_progress)) {
            loginMinuteView.setText(ProgressTimeGP_progress + "分钟");
            mobileApp.ProgressTimeGP = ProgressTimeGP_progress;
        } else {
            loginMinuteView.setText(mobileApp.ProgressTimeGP + "分钟");
        }

        // addrList becomes the single saved address that contains the selected one, or the whole
        // saved list when nothing matches; the field is what the login click connects with.
        List<String> addrList = mobileApp.spUtils.getStringList("addr_trade_gp");
        String selectAddr = mobileApp.spUtils.getString("select_addr_trade_gp");
        this.addrList=addrList = filterAddresses(addrList, selectAddr);
    }

    @Override
    public void findViews() {
        // The screen hides its title bar. authCodeMode is read here because initAdapter depends on
        // it.
        View rlTitle = rootView.findViewById(R.id.rl_title);
        rlTitle.setVisibility(View.GONE);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);

        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);
        brokerNameView = rootView.findViewById(R.id.tv_qs);
        brokerIconView = rootView.findViewById(R.id.iv_qsicon);
        accountEdit = rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        popupAnchorLayout = rootView.findViewById(R.id.layout_logingp_on);
        loginMinuteView = rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView yybTextView = rootView.findViewById(R.id.tv_yyb);
        yybLayout = rootView.findViewById(R.id.rl_yyb_code);
        yybSelectIcon = rootView.findViewById(R.id.iv_yyb2);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeIcon = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);
        // Preference store handed to AccountStore for the numbered GP_Account slots.
        accountStore = PreferenceHelper.getInstance(getActivity());
        // Restores how many account slots have been used; saveAccountRecord adds one per
        // successful login.
        mobileApp.COUNTGP = mobileApp.spUtils.getInt("GPACCOUNTVELUE");

        checkButton = rootView.findViewById(R.id.bt_check);

        accountEdit.addTextChangedListener(authWatcher);
        bindClickListeners();
    }

    /**
     * 券商信息初始化
     */
    public void initBrokers() {
        // Only a login/qsdm value of exactly 0 continues; any other value, including the -1
        // default, leaves the broker row without a listener or name.
        int qsdm = iniFile.getInt("login", "qsdm", -1);
        if (qsdm != 0) {
            return;
        }

        int brokers_code = mobileApp.spUtils.getInt("brokers_code");
        // A saved broker code of 0 counts as none chosen, so the row asks the user to pick one.
        if (brokers_code != 0) {
            mobileApp.mBrokersInfo = new BrokersInfo();
            mobileApp.mBrokersInfo.qsdm = mobileApp.spUtils.getInt("brokers_code");
            mobileApp.mBrokersInfo.qsName = mobileApp.spUtils.getString("brokers_name");
            setBrokerInfo(mobileApp.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }

        View iconLapyer = rootView.findViewById(R.id.iv_accType);
        iconLapyer.setOnClickListener(this);
        //初始化默认券商信息
        if (mobileApp.mBrokersInfo == null || !mobileApp.isTradeLogin) {
            // Broker selection stays open while no broker info exists or no trade login is active.
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }

    }

    /**
     * Routes each clickable view to onClick, whose switch on the view id decides the action.
     */
    protected void bindClickListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        popupAnchorLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybSelectIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

    }

    /**
     * Builds a new four-character code and draws it as the captcha image. In debug builds with
     * safeType 0 the code is typed in for the user; in other builds the field is cleared. In debug
     * builds with another safeType the field is left untouched.
     */
    private void refreshAuthCode() {
        generatedCode = codeGenerator.generateCode(4);
        authCodeIcon.setBackgroundDrawable(codeGenerator.createCaptchaImage(generatedCode));
        codeGenerator.createCaptchaImage(generatedCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()){
            if (safeType == 0){
                authCodeEdit.setText(generatedCode);
            }
        }else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Passes right away when the method is not the image captcha or when authCodeMode is not 1.
     * Otherwise the typed text must match generatedCode exactly with String.equals. A wrong entry
     * shows an error and draws a new image, so the next try must use the fresh code.
     */
    private boolean validateInput() {
        if (safeType != 0) {
            return true;
        }
        String inputCode = authCodeEdit.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        }
        if (inputCode.length() < 1) {
            showMessageDialog("请输入验证码!");
            return false;
        }
        if (!generatedCode.equals(inputCode)) {
            showMessageDialog("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    /**
     * 启动交易登录
     */
    private void startTradeLogin(List<String> list) {
        // Clearing the flag lets showErrorDialog report failures of this attempt. The reply
        // arrives on the handler as what 100 with arg1 0 once connected.
        addrDialogShowing = false;
        showLoading("登录中，请稍侯...");

        // A null network object after initialisation means no usable address, so loading is
        // dismissed and nothing is sent.
        mobileApp.initGpTradeNet(list);
        if (mobileApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        mobileApp.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(LOG_TAG, "是否断开连接：" + mobileApp.mTradegpNet.checkWorker());
        // checkWorker decides whether to connect with connectWithVersion or with connectTrade and
        // its fixed string; both replies go to the same handler.
        if (!mobileApp.mTradegpNet.checkWorker()) {
            mobileApp.mTradegpNet.connectWithVersion();
        } else {
            mobileApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    private DialogUtils dialogUtils;
    /**
     * True while the server picker is open; showErrorDialog stays silent during that time so
     * dialogs do not stack.
     */
    private boolean addrDialogShowing;

    /**
     * Replaces any visible error dialog with a new one. OK opens the server picker and Cancel only
     * closes. Exceptions while showing are logged and swallowed.
     */
    private void showErrorDialog(String message) {
        if (addrDialogShowing) {
            return;
        }
        try {
            if ((dialogUtils != null) && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(context, "提示", message, null, true);
            dialogUtils.setonClick(new IClickCallBack() {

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
            DebugLog.logError(LOG_TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * 显示地址选择窗口
     */
    private void showAddressDialog() {
        // Uses the full saved list, not the filtered addrList, so any broker server can be chosen.
        // Each label is the token at index 2 of the '|'-separated entry, and the entry equal to
        // the current gpAddress is tagged and preselected. An empty or missing list shows nothing.
        final List<String> addressList = mobileApp.spUtils.getStringList("addr_trade_gp");
        String currentHost = mobileApp.mConnectAddress.gpAddress;
        if (addressList == null || addressList.size() < 1) {
            return;
        }
        int currentIndex = 0;
        int index2 = 0;
        List<String> displayList = new ArrayList<>();
        for (String address : addressList) {
            String label = StringUtils.extractToken(address, 2, '|');
            if (TextUtils.equals(address, currentHost)) {
                label = label + " (当前连接服务器)";
                currentIndex = index2;
            }
            displayList.add(label);
            index2++;
        }

        // Set before showing so failure messages during the picker session are suppressed;
        // dismissing or choosing clears it.
        addrDialogShowing = true;
        SingleChoiceDialog addressDialog = new SingleChoiceDialog(context);
        addressDialog.setDialogTitle("选择交易服务器");
        addressDialog.setData(displayList, currentIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String value, int index) {
                // The chosen entry alone becomes the address list, so startTradeLogin connects
                // only to that server.
                List<String> selectedAddressList = new ArrayList<>();
                selectedAddressList.add(addressList.get(index));
                DebugLog.logInfo("address==选择==>" + selectedAddressList.get(0));
                startTradeLogin(selectedAddressList);
                addrDialogShowing = false;
            }
        });
        addressDialog.setOnDismissListener(d -> addrDialogShowing = false);
        addressDialog.show();
    }

    /**
     * Address list used by the login click and by the permission callback; setBrokerInfo and
     * initAdapter refresh it through filterAddresses.
     */
    private List<String> addrList;

    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 205: {
                dismissLoading();
                // With a network present, the failure dialog can lead to the server picker;
                // without one, only a toast appears.
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            }
            case 107: {
                // 107 clears the logged-in flag. arg1 1 offers the retry dialog, and otherwise a
                // string payload is shown as a toast.
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToast((String) msg.obj);
                }
                refreshAuthCode();
                break;
            }
            case 100: {
                QlMobileApp path = app;
                if (msg.arg1 == 0) {
                    // arg1 0 means the connection is up, so the account login is sent with the
                    // current field values.
                    tradePwd = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    login(accountNo, tradePwd, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    // Login accepted: the choices and passwords are stored on the app's account
                    // info, and sendModifyPassword later reads PassWord from it.
                    path.gpAccountInfo.mBasicInfo.safeType = safeType;
                    path.gpAccountInfo.mBasicInfo.accountType = accountType;
                    path.gpAccountInfo.mBasicInfo.PassWord = tradePwd;
                    path.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    // With gpSdxEnable, a non-empty AccountHint is shown first and checkRiskInfo
                    // runs when its button is pressed; without it the risk step is skipped.
                    if (path.gpSdxEnable) {
                        final String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));

                            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    dialog.dismiss();
                                    checkRiskInfo();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            checkRiskInfo();
                        }
                    } else {
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {
                    // arg1 25 answers a command-password change: the new value replaces the stored
                    // one and the success path runs.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.isGpLogin = true;
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                }
                break;
            }
            case 102: {
                if (msg.obj instanceof String) {
                    String err1 = (String) msg.obj;
                    // For broker 34, a machine-binding error while safeType is not 1 switches
                    // safeType to 1 and sends the login again; the guard stops a second retry.
                    // Example: safeType 0 gets the error, becomes 1, retries, and a repeat error
                    // falls through to the dialog below.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && err1.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        login(accountNo, tradePwd, accountType);
                        break;
                    }
                    dismissLoading();
                    // This text is treated like a connection failure and goes to the retry dialog;
                    // that branch and the retry branch skip the captcha refresh.
                    if (err1.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        break;
                    }
                    // The server text is not shown while an error dialog is still visible.
                    if (dialogUtils == null || !dialogUtils.isShowing()) {
                        showMessageDialog((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            }
        }
    }

    /**
     * Opens this app's system settings page, from which permissions can be granted.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
        startActivity(intent);

    }

    /**
     * 检查风险提示
     */
    private void checkRiskInfo() {
        // A non-empty RiskInfo is shown with buttons described by MutualInfo. Keys 1 and 2
        // continue the login. Keys 3 and 4 open QQBIniURL. Any other key only closes the dialog,
        // so the login is not completed.
        String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);

            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    if ("1".equals(button.key) || "2".equals(button.key)) {
                        proceedLogin();
                    } else if ("3".equals(button.key) || "4".equals(button.key)) {
                        //自定义地址
                        String qqUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(qqUrl)) {
                            // Any URL beginning with http, https included, opens in a viewer
                            // through ACTION_VIEW.
                            if (qqUrl.toLowerCase().startsWith("http") || qqUrl.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(qqUrl);
                                intent.setData(content_url);
                                startActivity(intent);
                            } else {
                                // Other values need a comma followed by at least one character;
                                // the first character after it is the protocol index. Example:
                                // "a,7x" gives "7". RiskCheckActivity uses request 101, and a
                                // RESULT_OK return continues through proceedLogin.
                                String protocolIndex = qqUrl.split(",")[1].substring(0, 1);
                                DebugLog.logDebug(LOG_TAG, "mutualInfoClick: " + protocolIndex);
                                try {
                                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle b = new Bundle();
                                    b.putString("protical_index", protocolIndex);
                                    b.putInt("from_where", 2);
                                    intent.putExtras(b);
                                    startActivityForResult(intent, 101);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

    /**
     * loginType "1" forces a command-password change before success; a successful change arrives
     * as what 100, arg1 25.
     */
    private void proceedLogin() {
        String loginType = app.gpAccountInfo.mBasicInfo.loginType;
        if ("1".equals(loginType)) {
            //弹出修改口令框
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * Marks the login, saves the account, posts LoginEvent(2, 3), starts the heartbeat on a new
     * thread, stores the time and branch, and closes the activity.
     */
    private void onLoginSuccess() {
        app.isGpLogin = true;
        mobileApp.spUtils.putString("account_gp", accountNo);
        saveGpAccount();
        EventBus.getDefault().post(new LoginEvent(2, 3));
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
                DebugLog.logDebug(LOG_TAG, "run: 开始发送心跳");
            }
        }).start();
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * Builds the account-type and security-method lists from the trade config. Each list is
     * '|'-separated with comma fields: the name is token 1, the account code is the int at field 2
     * and the method code is the int at field 3. An empty config value still splits into one empty
     * element, so each list gets at least one entry.
     */
    private void initAccountTypes() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String accts = tradeCfg.getValue("login", "账号类型","");
        String authCodes = tradeCfg.getValue("login", "安全方式","");
        mobileApp.fileVersion=tradeCfg.getValue("base", "ver","");
        String[] lst = accts.split("\\|");
        accountTypes.clear();
        if (lst.length > 0) {
            for (int i = 0; i < lst.length; i++) {
                OptionItem opt = new OptionItem();
                opt.name = StringUtils.extractToken(lst[i], 1, ',');
                opt.code = StringUtils.parseIntAtIndex(lst[i], 2, ',');
                StringUtils.parseIntAtIndex(lst[i], 3, ',');
                accountTypes.put(i, opt);
            }
        }

        // With no saved choice the first entry's code is used; Java's split always returns at
        // least one element, so get(0) exists here.
        int defaultCode = mobileApp.spUtils.getInt("account_type_gp", -1);
        if (defaultCode == -1) {
            defaultCode = accountTypes.get(0).code;
        }
        if (defaultCode==7){
            accountTypeView.setText("账户类型(客户号)");
        }else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = defaultCode;


        lst = authCodes.split("\\|");
        authCodeTypes.clear();
        if (lst.length > 0) {
            for (int i = 0; i < lst.length; i++) {
                OptionItem opt = new OptionItem();
                opt.name = StringUtils.extractToken(lst[i], 1, ',');
                opt.code = StringUtils.parseIntAtIndex(lst[i], 3, ',');
                StringUtils.parseIntAtIndex(lst[i], 2, ',');

                authCodeTypes.put(i, opt);
            }
        }
        // Both calls rely on tradeCfg, which is loaded above when still null.
        initAuthCodeType();

        initYybSpinner();
    }

    /**
     * Picks the security method at startup. One method: its code is used, and the chooser button
     * is hidden only when that code is 0. Several methods: the saved auth_code_gp, or the first
     * code, sets the label and the field style. A saved code absent from the list leaves the label
     * unchanged but still becomes safeType.
     */
    private void initAuthCodeType() {
        if (authCodeTypes.size() > 0) {
            int defaultCode = mobileApp.spUtils.getInt("auth_code_gp", -1);
            if (defaultCode == -1) {
                defaultCode = authCodeTypes.get(0).code;
            }

            if (authCodeTypes.size() == 1) {
                defaultCode = authCodeTypes.get(0).code;
                int code = authCodeTypes.get(0).code;
                if (code == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                }else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authCodeTypes.get(0).name);
                }
            } else {
                for (int index=0;index<authCodeTypes.size();index++){
                    if (authCodeTypes.get(index).code==defaultCode) {
                        checkButton.setText(authCodeTypes.get(index).name);
                        break;
                    }
                }
                if (defaultCode == 0) {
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
            safeType = defaultCode;
        }
    }

    /**
     * Scans slots 0 to COUNTGP and removes the first one whose name equals accountNo, then appends
     * a new record and saves the count. Example: COUNTGP 3 with the account in slot 2 removes slot
     * 2, writes slot 4 and stores 4.
     */
    private void saveGpAccount() {
        for (int index = 0; index < mobileApp.COUNTGP + 1; index++) {
            Account mLoadAccount = AccountStore.loadAccount(gson, accountStore, "GP_Account" + index);
            if (mLoadAccount != null && TextUtils.equals(mLoadAccount.accName, accountNo)) {
                AccountStore.removeAccount(accountStore, "GP_Account" + index);
                break;
            }
        }
        saveAccountRecord();
        mobileApp.spUtils.putInt("GPACCOUNTVELUE", mobileApp.COUNTGP);
    }

    /**
     * 关闭交易登录
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches on the result code, not the request code. 0 from any started activity posts
        // LoginEvent(0, 0) and closes the screen. 577 brings an account from the account manager
        // and needs non-null data. -1 continues the login only for the risk check's request 101.
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case 0:
                EventBus.getDefault().post(new LoginEvent(0, 0));
                getActivity().finish();
                return;
            case 577:
                zjzhAccount = data.getStringExtra("account_gp_zjzh");
                accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
                // 将光标移动到EditText的末尾
                accountEdit.setSelection(accountEdit.getText().toString().trim().length());
                return;
            case -1:
                if (requestCode == 101) {
                    proceedLogin();
                }
                break;
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = format.format(date);
        DebugLog.logError("当前时间：" + dateStr);
        mobileApp.spUtils.putString("login_time_gp", dateStr + "");
    }

    /**
     * Appending "" to an int always gives a non-empty string, so the method returns the stored
     * Busines_Code value, which is a spinner position.
     */
    private int getSavedBusinessCode() {
        String YybCode = mobileApp.spUtils.getInt("Busines_Code") + "";
        int code = 0;
        if (!TextUtils.isEmpty(YybCode)) {
            code = mobileApp.spUtils.getInt("Busines_Code");
            return code;
        }
        return code;
    }

    /**
     * 根据配置文件，如果需要选择营业部，设置相关信息.
     */
    private void initYybSpinner() {
        // When the config asks for a branch, reads DepAccount entries dep1…depN from the zhongtai
        // ini file. Each entry becomes "name,code", with the name as token 1 and the code as the
        // int at field 3. The saved position is then selected; otherwise the branch row is hidden.
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }

        String needYyb = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(needYyb, "yes")) {
            businessFlag = 1;
        } else {
            businessFlag = -1;
        }
        //如果需要营业部代码，显示输入
        if (businessFlag == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            zhongtaiConfig = mobileApp.getTradZtMIniFile();

            int count = zhongtaiConfig.getInt("trade_zhongtai", "DepAccount", 0);
            yybItems = new String[count];
            for (int i = 0; i < count; ++i) {
                String dep = zhongtaiConfig.getValue("trade_zhongtai", "dep" + (i + 1), "");
                if (dep.length() > 0) {
                    String depName = StringUtils.extractToken(dep, 1, ',');
                    int depCode = StringUtils.parseIntAtIndex(dep, 3, ',');
                    yybItems[i] = depName + "," + depCode;
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            //首先获取之前保存的数据
            int yybIndex = getSavedBusinessCode();
            yybSpinner.setSelection(yybIndex);
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter over yybItems. Drawing the selected row also records selectedYyb, selectedYybIndex
     * and the app's yybCode, which doTradeLogin sends. Example: "Main,12" shows "Main" and sets
     * yybCode "12"; a null slot splits "" to one element and shows an empty label.
     */
    private class YybAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return yybItems == null ? 0 : yybItems.length;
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
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.textView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String[] yybInfo = (yybItems[position] == null ? "" : yybItems[position]).split(",");
            // yybInfo[1] is read only for a non-null entry, and built entries always contain a
            // comma.
            if (position == yybSpinner.getSelectedItemPosition() && yybItems[position] != null) {
                selectedYyb = yybItems[position];
                selectedYybIndex = position;
                mobileApp.yybCode = yybInfo[1];
            }
            holder.textView.setText("" + yybInfo[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    /**
     * Non-cancelable prompt whose positive button opens the app settings; the negative button only
     * closes it.
     */
    private void showPermissionDenied() {
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setMessage("手机READ_PHONE_STATE权限，是否去设置？")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openAppSettings();
                    }
                })
                .setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 修改口令弹窗
     */
    private void showModifyPwdDialog() {
        //设置提示框标题
        View dialog_view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        // The confirm button runs modfiyPwd with the inflated view; a successful change returns as
        // what 100, arg1 25.
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(dialog_view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int position) {
                modfiyPwd(dialog_view);
            }
        });
        dialog.show();
    }


    //发送密码
    private void sendModifyPassword(String oldpwd, String newPwd, int pwdType) {
        // Rebinds the handler so the reply comes here. Sends ZJZH and the stored trade password
        // together with the old and new passwords and the type.
        mobileApp.mTradegpNet.setHandler(handler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        QlMobileApp app = mobileApp;
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bean.pwd = oldpwd;
        bean.newPwd = newPwd;
        bean.pwdType = pwdType;
        app.mTradegpNet.changePassword(bean);
    }

    //修改密码确认
    public void modfiyPwd(View view) {
        // All three fields must be non-empty and the new password must equal the confirmation.
        // commandPwd takes the new value before sending so the arg1 25 handler can store it. Type
        // 4 is always used.
        EditText et_pwd = view.findViewById(R.id.et_pwd);
        EditText et_newPwd = view.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = view.findViewById(R.id.et_confirmPwd);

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
        commandPwd = newPwd;
        sendModifyPassword(pwd, newPwd, 4);
    }

    /**
     * Counts matches by restarting one character past each hit, so overlapping matches count. The
     * -2 start makes the first search begin at 0. Example: "a|b|c" with "|" finds 1 and 3 and
     * returns 2; an empty source returns 0.
     */
    private int countOccurrences(String src, String target) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = index + 1;
            index = src.indexOf(target, index);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * 交易服务器登录
     */
    public void login(final String accountNo, final String pwd, final int type) {
        // 在后台线程获取IP后再登录
        CallbackUtil.execute(new CallbackUtil.Callback() {
            // doTradeLogin runs on CallbackUtil's thread, so authCodeEdit, safeType and the app
            // fields are read from that thread.
            @Override
            public void run() {
                doTradeLogin(accountNo, pwd, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Builds the login bean with account, password, phone, fingerprint, ids and branch code and
     * sends it. Method 4 sends the auth field as safePwd; others send it empty. The bean as sent
     * is then stored as JSON under gplogin_info.
     */
    private void doTradeLogin(String account, String tradePwd, int type, String ip) {
        mobileApp.mTradegpNet.setHandler(handler);
        TradeLoginBean trader = new TradeLoginBean();
        trader.type = type;
        trader.att = 0;
        trader.market = 0;
        trader.account = account;
        trader.tradePwd = tradePwd;
        trader.phone = mobileApp.spUtils.getString("phone");
        if (deviceInfo != null) {
            // The phone and flag are set on DeviceConfig before getSysInfo, so the fingerprint is
            // built after those settings.
            DeviceConfig.setPhone(trader.phone);
            DeviceConfig.setFlag("0");
            trader.app_sys_info = deviceInfo.getSysInfo();// 设备指纹字段
        }
        // Process id and the current thread's id; here that is the CallbackUtil worker, not the UI
        // thread.
        trader.tfi_1_pid=String.valueOf(android.os.Process.myPid());
        trader.tfi_1_thread_id=String.valueOf(Thread.currentThread().getId());
        trader.ip =ip;//设备IP
        trader.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        trader.imei = mobileApp.IMEI;
        trader.imsi = mobileApp.IMSI;
        trader.iccid = mobileApp.ICCID;
        trader.lineNumber = mobileApp.LINENUMBER;
        trader.version = "V5.4.0.63(20210309)";
        trader.code_yyb = mobileApp.yybCode;
        trader.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (safeType == 4) {
            trader.safeType = safeType;
            trader.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            trader.safeType = safeType;
            trader.safePwd = "";
        }
        trader.fileVersion=mobileApp.fileVersion;
        mobileApp.mTradegpNet.login(trader);
        //存储登录参数信息
        mobileApp.spUtils.putString("gplogin_info", new Gson().toJson(trader));
    }

    /**
     * 设置券商信息
     */
    private void setBrokerInfo(BrokersInfo bi) {
        // Shows the broker name and the mipmap "appicon_" plus its code, falling back to
        // login_icon. It then gathers server addresses from the addr_list preference and from the
        // brokers.cfg asset, keeping entries that contain the broker name and not the text 期权. The
        // merged set is saved as addr_trade_gp, addrList is refiltered, and the account and
        // security lists are rebuilt.
        brokerNameView.setText(bi.qsName);

        mobileApp.mBrokersInfo = bi;
        //根据券商号设置不同的图标
        String logName = "appicon_" + bi.qsdm;
        int imgId = getResources().getIdentifier(logName, "mipmap", context.getPackageName());
        DebugLog.logInfo(LOG_TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIconView.setImageResource(imgId);
        // A HashSet drops duplicates found in both sources, but its order is not kept in the saved
        // list.
        Set<String> uniqueIpPaisSet = new HashSet<>();
        String addrDefaultListContent = mobileApp.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(addrDefaultListContent)) {
            DebugLog.logInfo(LOG_TAG, "serverAddrList=" + addrDefaultListContent);
            // The number of '|' characters bounds the keys addr1…addrN, and the loop stops at the
            // first empty value. Example: two pipes means addr1 and addr2 are tried.
            int addrCount = countOccurrences(addrDefaultListContent, "|");
            for (int i = 1; i <= addrCount; ++i) {
                String addrStr = StringUtils.extractField(addrDefaultListContent, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addrStr)) {
                    break;
                }
                if (addrStr.contains(bi.qsName) && (!addrStr.contains("期权"))) {
                    DebugLog.logInfo(LOG_TAG, "serveraddr:" + addrStr);
                    uniqueIpPaisSet.add(addrStr);
                }
            }
        }
        //读取brokers.cfg里的地址
        IniFile iniConfig = new IniFile();
        String config = iniConfig.readAsset(context, "brokers.cfg");
        iniConfig.parse(config);
        String addrListString = iniConfig.getValue("addr_list", "add", "");
        DebugLog.logInfo(LOG_TAG, "addrList=" + addrListString);
        int addrCount = countOccurrences(addrListString, "|");
        for (int i = 1; i <= addrCount; ++i) {
            String addrStr = StringUtils.extractField(addrListString, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addrStr)) {
                break;
            }
            if (addrStr.contains(bi.qsName) && (!addrStr.contains("期权"))) {
                DebugLog.logInfo(LOG_TAG, "localaddr:" + addrStr);
                uniqueIpPaisSet.add(addrStr);
            }
        }
        List<String> addressList = new ArrayList<>();
        addressList.addAll(uniqueIpPaisSet);
        for (String addr : addressList) {
            DebugLog.logInfo(LOG_TAG, "Final addr--->" + addr);
        }
        mobileApp.spUtils.putStringList(addressList, "addr_trade_gp");
        addrList = filterAddresses(addressList, mobileApp.spUtils.getString("select_addr_trade_gp"));


        //读取当券商前配置文件
        String tradeSerFileName = "trade_server" + bi.qsdm + ".ini";
        DebugLog.logInfo(LOG_TAG, "读取配置文件:" + tradeSerFileName);
        mobileApp.resetConfigurationFile();
        tradeCfg = mobileApp.getTradeCfg();

        initAccountTypes();
    }

    /**
     * Increments first, so the new record goes into slot COUNTGP after the increment. It stores
     * the account name, the trade password and one Shares per shareholder account in gdzhList.
     */
    private void saveAccountRecord() {
        mobileApp.COUNTGP++;
        Account mAccount = new Account();
        mAccount.accName = accountNo;
        mAccount.accPwd = tradePwd;
        for (AccountInfo.StockHolderInfo holderInfo : mobileApp.gpAccountInfo.gdzhList) {
            String value = holderInfo.gdzh;
            Shares shares = new Shares();
            shares.shaName = value;
            mAccount.lst.add(shares);
        }
        AccountStore.saveAccount(mAccount, gson, accountStore, "GP_Account" + mobileApp.COUNTGP);
    }

    /***
     * 保存上次登录使用的营业部
     */

    private void saveBusinessCode() {
        // Writes only when a branch is required; the stored value is the spinner position, which
        // getSavedBusinessCode restores.
        if (businessFlag == 1) {
            mobileApp.spUtils.putInt("Busines_Code", selectedYybIndex);
        }
    }

    private List<String> filterAddresses(List<String> serverAddresses, String selectedAddress) {
        List<String> filteredAddresses = new ArrayList<>();
        if (!TextUtils.isEmpty(selectedAddress)) {
            for (String address : serverAddresses) {
                if (address.contains(selectedAddress)) {
                    filteredAddresses.add(address);
                    break;
                }
            }
        }
        if (filteredAddresses.size() == 0) {
            return serverAddresses;
        }

        return filteredAddresses;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:         //登录
                // Checks run in a fixed order: network, account, resolve the account, password,
                // captcha, then permission. Each failure stops before any connection is made.
                String inputAccount = accountEdit.getText().toString().trim();
                tradePwd = pwdEdit.getText().toString().trim();
                if (!DeviceInfoUtil.isNetworkAvailable(context)) { //网络检查
                    showMessageDialog("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(inputAccount)) {
                    showToast("输入账户不能为空！");
                    return;
                }
                // The field may show a masked restored account, so StringUtils.fallbackIfMasked
                // decides between the typed text and zjzhAccount.
                accountNo = StringUtils.fallbackIfMasked(inputAccount, zjzhAccount);
                if (TextUtils.isEmpty(tradePwd)) {
                    showToast("输入密码不能为空！");
                    return;
                }
                if(!validateInput()){
                    return;
                }
                // Without READ_PHONE_STATE, request 122 is raised and onRequestPermissionsResult
                // continues the login. With it, the identifiers are read now and the connection
                // starts.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(LOG_TAG, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    DebugLog.logInfo(LOG_TAG, "READ_PHONE_STATE Permission 已授权");
                    mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    mobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    mobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    //直接去链接
                    startTradeLogin(addrList);
                }
                break;
            case R.id.layout_logingp_on:
                // A fresh popup is built on every click, so isShowing() is false and the popup is
                // shown; a chosen value is stored both in preferences and in ProgressTimeGP.
                popupWindow = new LoginProgressPopup(getActivity(), 1);
                popupWindow.setAnimationStyle(R.style.PopupAnimation);
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    popupWindow.showAtLocation(popupAnchorLayout,
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    popupWindow.isShowing();
                    popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String progress) {
                            loginMinuteView.setText(progress + "分钟");
                            mobileApp.spUtils.putString("ProgressTimeGP_progress", progress);
                            mobileApp.ProgressTimeGP = progress;
                        }
                    });
                }
                break;
            case R.id.iv_yyb2:
                yybSpinner.performClick();
                break;
            case R.id.iv_user:
                // Request 1; the account manager's result code 577 fills the account field in
                // onActivityResult.
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 1);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                // The chooser opens only when there is more than one option; a single option needs
                // no choice.
                if (accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:
                if (authCodeTypes.size() <= 1) {
                    return;
                }
                showAuthCodeTypeDialog(authCodeTypes);
                break;
            case R.id.tv_clear:
                accountEdit.setText("");
                break;
        }
    }

    /**
     * Opens broker selection; a chosen broker comes back through onEvent when a BrokersEvent is
     * posted.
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
     * Runs on the main thread because it updates views. The broker is applied first, then its code
     * and name are saved so initBrokers restores them later; a null broker is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo bi = event.getBrokers();
        if (bi == null) return;
        setBrokerInfo(bi);  //设置券商
        mobileApp.spUtils.putInt("brokers_code", bi.qsdm);//把券商号保存

        mobileApp.spUtils.putString("brokers_name", bi.qsName);//把券商名保存
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    mobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    mobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    startTradeLogin(addrList);
                } else {
                    mobileApp.IMEI = "NoPermissionGetIMEI";
                    mobileApp.IMSI = "NoPermissionGetIMSI";
                    mobileApp.ICCID = "";
                    mobileApp.LINENUMBER = "";
                    //直接去链接
                    startTradeLogin(addrList);
                }
                break;
            case 1:
                if (grantResults.length == REQUIRED_PERMISSIONS.length) {
                    // Check if all permissions are granted
                    boolean allPermissionsGranted = true;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            allPermissionsGranted = false;
                            break;
                        }
                    }
                    if (allPermissionsGranted) {

                    } else {
                        showPermissionDenied();
                        // Permission denied, handle accordingly
                        Toast.makeText(getContext(), "请求权限被拒绝", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), "已授权", Toast.LENGTH_LONG).show();
                }
        }
    }
}
