/*
 * Runs the stock trading login screen. It restores the chosen broker, its server addresses and the
 * saved account, and reads the trade config to offer account types, security methods and an
 * optional yyb list. Pressing login checks the typed input and passes through a phone-state
 * permission check into startTradeLogin, which connects qlApp.mTradegpNet. Replies arrive in
 * handleResultMessage, which sends the login request and, on success, either runs the risk and
 * mutual prompts from checkRiskInfo, forces a command password change, or finishes through
 * onLoginSuccess. Shared state lives on qlApp (account info, device ids, yybCode, fileVersion) and
 * in qlApp.spUtils preferences, and every network helper re-registers handler before it sends.
 */
package com.sellalia.ui.dongfangcaifuzhengquan.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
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

import com.sellalia.utils.StringUtils;

import trade.protocol.RecordSet;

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
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.LoginRouterFragment;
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

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GpLoginFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = LoginRouterFragment.class.getSimpleName();
    private QlMobileApp qlApp;

    /**
     * Rebuilt on each tap of layout_logingp_on; its listener writes the chosen minutes into
     * timeView, into preferences and into qlApp.ProgressTimeGP.
     */
    LoginProgressPopup timePopup;
    public Gson gson = new Gson();
    public PreferenceHelper cacheManager;
    /**
     * True while the server address chooser from showAddressChooser is open, and showErrorDialog
     * returns early during that time. startTradeLogin, the chooser's pick callback and its dismiss
     * listener all reset it to false.
     */
    private boolean isSelectingAddr;

    private TextView titleView, backView;

    private EditText accountEdit, pwdEdit;
    private TextView accTypeView;
    private Button loginButton;
    private LinearLayout timeLayout;
    private TextView timeView;

    private Spinner yybSpinner;
    /**
     * Holds entries of the form "name,code" built by initYybSpinner, with one slot per configured
     * dep line; a slot stays null when its line is empty. Because the array is static, every
     * instance of this fragment shares it, and YybAdapter and the spinner listener both read it.
     */
    private static String[] depAccountList = null;
    private YybAdapter yybAdapter = null;
    protected IniFile zhongtaiIni;
    /**
     * Set to 1 when the trade config asks for a yyb choice and to -1 otherwise; saveBusinessCode
     * persists the spinner position only when it is 1.
     */
    private int needBusinessSetting = -1;
    private String selectedYybInfo = "";
    /**
     * Spinner position of the last selection. saveBusinessCode stores it under Busines_Code, and
     * getBusinessCode feeds it back to setSelection on the next visit.
     */
    private int selectedYybIndex = -1;
    private RelativeLayout yybCodeLayout;
    private ImageView yybIcon;

    private ImageView userIcon;

    /**
     * Read from the LoginAuthCode/authcode ini entry in findViews. A value of 1 shows the captcha
     * row and makes validateInput check the typed code; any other value hides the row.
     */
    private int authCodeMode = -1;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private RelativeLayout authCodeLayout;
    /**
     * Last code drawn by refreshAuthCode. validateInput compares the typed captcha against it with
     * exact String equality.
     */
    private String generatedCode;

    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();

    private Button checkButton;
    private IniFile tradeCfgIni = null;
    /**
     * Both arrays are keyed by position 0..n-1 in the order the options appear in the trade
     * config, so row i picked in a selection dialog maps straight to get(i).
     */
    private SparseArray<AuthOption> accTypes = new SparseArray<>();
    private SparseArray<AuthOption> authTypes = new SparseArray<>();
    private List<RiskCheckData> riskItems = new ArrayList<>();

    /**
     * One option parsed from a comma-separated config entry: label is shown in dialogs and on the
     * method button, and code is the value sent to the server or persisted.
     */
    private class AuthOption {
        public String label = "";
        public int code;
    }

    private TextView brokersNameView;
    private ImageView brokersIcon;
    private TextView clearView;

    private DialogUtils dialog;
    private List<String> serverAddrs;
    /**
     * Code of the selected security method, copied into the login request. validateInput checks
     * the captcha only when it is 0, and sendTradeLogin sends the typed auth text as safePwd only
     * when it is 4.
     */
    private int safeType;
    /**
     * Code of the selected account type. It is sent as TradeLoginBean.type and kept on mBasicInfo
     * after a successful reply.
     */
    private int accountType;

    /**
     * Full account number behind the masked text shown in accountEdit. It is set from preferences
     * in initAdapter or from the account picker in onActivityResult.
     */
    private String zjzh;
    /**
     * Captured from pwdEdit when login is pressed and again on the arg1 0 reply. The same value is
     * copied into mBasicInfo.PassWord and into the saved Account.
     */
    private String tradePwd;
    /**
     * Holds the auth field text read on the arg1 0 reply. modfiyPwd replaces it with the new
     * password so that the arg1 25 reply can store that on mBasicInfo.
     */
    private String commandPwd;

    /**
     * The account actually used for login, resolved in onClick from the field text and zjzh;
     * onLoginSuccess and saveGpAccount persist it.
     */
    private String account;

    /**
     * Binds the views, reads authCodeMode from iniFile and loads the stored account count into
     * qlApp.COUNTGP. Both qlApp and iniFile are assigned in getLayoutId, so that method has to run
     * first. Click handling is wired last, after every view field it uses has been set.
     */
    @Override
    public void findViews() {

        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);

        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);

        brokersNameView = rootView.findViewById(R.id.tv_qs);
        brokersIcon = rootView.findViewById(R.id.iv_qsicon);

        accountEdit = rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        accTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        timeLayout = rootView.findViewById(R.id.layout_logingp_on);
        timeView = rootView.findViewById(R.id.tv_logingp_minute);

        yybSpinner = rootView.findViewById(R.id.spinner_yyb);

        TextView yybView = rootView.findViewById(R.id.tv_yyb);
        yybCodeLayout = rootView.findViewById(R.id.rl_yyb_code);

        yybIcon = rootView.findViewById(R.id.iv_yyb2);
        userIcon = rootView.findViewById(R.id.iv_user);

        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeIcon = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearView = rootView.findViewById(R.id.tv_clear);

        cacheManager = PreferenceHelper.getInstance(getActivity());
        // COUNTGP is the highest GP_Account slot number written so far; saveGpAccount scans the
        // slots up to it, and saveGpAccountInfo writes the next one.
        qlApp.COUNTGP = qlApp.spUtils.getInt("GPACCOUNTVELUE");

        checkButton = rootView.findViewById(R.id.bt_check);

        accountEdit.addTextChangedListener(accountTextWatcher);

        bindClickListeners();
    }


    /**
     * Besides returning the layout, this assigns qlApp and iniFile for the rest of the fragment.
     * When the SmsSwitch/switch ini entry is 1 and no phone number is stored, it first opens
     * AuthCodeActivity with request code 1, and a cancelled result from that activity finishes the
     * host activity in onActivityResult.
     */
    @Override
    public int getLayoutId() {
        qlApp = app;
        iniFile = qlApp.getMIniFile();
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            String phone = qlApp.spUtils.getString2("phone");
            if (TextUtils.isEmpty(phone)) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    /**
     * Broker and account-type setup run first because they fill the option arrays and labels that
     * the rest of the screen relies on. The saved account is shown masked while its full value
     * goes to zjzh. The captcha is drawn only in authCodeMode 1, which also ensures generatedCode
     * exists before validateInput compares against it.
     */
    @Override
    public void initAdapter() {

        initBrokers();
        initAccountTypes();
        titleView.setText(R.string.ql_gp_trade_login);

        String savedAccount = app.spUtils.getString2("account_gp");
        if (!TextUtils.isEmpty(savedAccount)) {
            this.zjzh = savedAccount;
            accountEdit.setText(StringUtils.maskMiddle(savedAccount));
            // Places the cursor after the last character of the masked text.
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // A stored ProgressTimeGP_progress value overrides qlApp.ProgressTimeGP; without one, the
        // current qlApp value is only displayed.
        String time = qlApp.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(time)) {
            timeView.setText(time + "分钟");
            qlApp.ProgressTimeGP = time;
        } else {
            timeView.setText(qlApp.ProgressTimeGP + "分钟");
        }

        // Restores the broker address list saved by showBrokers. filterAddrs then narrows it to
        // the stored select_addr_trade_gp entry when one matches.
        List<String> tempAddrs = qlApp.spUtils.getStringList("addr_trade_gp");
        String selectedAddr = qlApp.spUtils.getString2("select_addr_trade_gp");
        serverAddrs = filterAddrs(tempAddrs, selectedAddr);
    }

    /**
     * Only afterTextChanged does any work. The clear button appears whenever the account field
     * holds at least one character, and that includes the masked text set in initAdapter.
     */
    TextWatcher accountTextWatcher = new TextWatcher() {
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
     * Acts only when the login/qsdm ini entry is 0. A stored non-zero brokers_code rebuilds
     * qlApp.mBrokersInfo from preferences and runs showBrokers, which also reloads the trade
     * config; otherwise the broker label asks for a choice. The account row opens the broker
     * picker only while no broker is set or the trade login flag is off.
     */
    public void initBrokers() {
        int connectMode = iniFile.getInt("login", "qsdm", -1);
        if (connectMode == 0) {
            int qsdm = qlApp.spUtils.getInt("brokers_code");
            if (qsdm != 0) {
                qlApp.mBrokersInfo = new BrokersInfo();
                qlApp.mBrokersInfo.qsdm = qlApp.spUtils.getInt("brokers_code");
                qlApp.mBrokersInfo.qsName = qlApp.spUtils.getString2("brokers_name");
                showBrokers(qlApp.mBrokersInfo);
            } else {
                brokersNameView.setText("请选择券商");
            }
            rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
            if (qlApp.mBrokersInfo == null || !qlApp.isTradeLogin) {
                rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }
    }

    /**
     * Opens QLSelectBrokersActivity. Inside this fragment, a new broker is applied only by
     * onEvent(BrokersEvent).
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                Intent intent = new Intent(context, QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * 点击事件注册
     */
    protected void bindClickListeners() {
        // Every view registered here routes to onClick below, which dispatches on the view id.
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        yybCodeLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * Dispatches by view id. The login branch checks network, account, password and captcha in
     * that order and stops at the first failure with a message. Only after all pass does it gather
     * device ids, requesting READ_PHONE_STATE with request code 122 if the permission is missing.
     * The connection attempt therefore starts either here or from onRequestPermissionsResult.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) {
            String inputAccount = accountEdit.getText().toString().trim();
            tradePwd = pwdEdit.getText().toString().trim();

            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(inputAccount)) {
                showToast("输入账户不能为空！");
                return;
            }

            // The field may show the masked form of zjzh, so StringUtils.fallbackIfMasked decides
            // from the typed text and zjzh which value becomes the login account.
            account = StringUtils.fallbackIfMasked(inputAccount, zjzh);

            if (TextUtils.isEmpty(tradePwd)) {
                showToast("输入密码不能为空！");
                return;
            }

            if (!validateInput())
                return;
            // When the permission is already granted, the ids are read now and login starts at
            // once; otherwise login waits for the permission reply.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                startTradeLogin(serverAddrs);
            }
        } else if (id == R.id.layout_logingp_on) {
            //弹出窗
            timePopup = new LoginProgressPopup(getActivity(), 1);
            // Each tap builds a new popup. Its listener stores the chosen minutes encrypted under
            // ProgressTimeGP_progress, the key that initAdapter reads on the next visit.
            timePopup.setAnimationStyle(R.style.PopupAnimation);

            if (timePopup.isShowing()) {
                timePopup.dismiss();
            } else {
                timePopup.showAtLocation(timeLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                timePopup.isShowing();
                timePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String name) {
                        timeView.setText(name + "分钟");
                        qlApp.spUtils.putEncryptedString("ProgressTimeGP_progress", name);
                        qlApp.ProgressTimeGP = name;
                    }
                });
            }
        } else if (id == R.id.iv_yyb2) {
            // The icon opens the yyb spinner's drop-down as if the spinner itself had been tapped.
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {

            // The account picker shares request code 1 with AuthCodeActivity. onActivityResult
            // tells them apart only by result code, so a cancelled pick also finishes the host
            // activity.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 1);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // With one account type or none there is nothing to choose, so the dialog is skipped;
            // the same rule applies to security methods below.
            if (accTypes.size() <= 1) {
                return;
            }
            showAccTypeDialog(accTypes);
        } else if (id == R.id.bt_check) {
            if (authTypes.size() <= 1) {
                return;
            }
            showAuthTypeDialog(authTypes);
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    /**
     * Runs on the main thread for each BrokersEvent it receives, and a null broker is ignored.
     * showBrokers rebuilds the addresses and options, then the broker code and name are persisted
     * for initBrokers to restore next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent brokersEvent) {
        BrokersInfo brokersInfo = brokersEvent.getBrokers();
        if (brokersInfo == null) {
            return;
        }

        showBrokers(brokersInfo);

        qlApp.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        qlApp.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }

    /**
     * Any cancelled result, from either activity started with request code 1, finishes the host
     * activity. Result code 577 carries the chosen account under account_gp_zjzh: the full value
     * goes to zjzh, the masked form goes to the field, and the cursor is placed at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 577) {
            this.zjzh = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    /**
     * Only request code 122 is handled, and login proceeds whether or not the permission was
     * granted. A grant reads the real device ids first. A denial fills IMEI and IMSI with fixed
     * marker strings and ICCID and line number with empty strings, which sendTradeLogin then
     * sends. An empty grantResults array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                boolean granted = (grantResults.length > 0) && (grantResults[0] == 0);
                if (granted) {
                    qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    startTradeLogin(serverAddrs);
                } else {
                    qlApp.IMEI = "NoPermissionGetIMEI";
                    qlApp.IMSI = "NoPermissionGetIMSI";
                    qlApp.ICCID = "";
                    qlApp.LINENUMBER = "";
                    startTradeLogin(serverAddrs);
                }
                break;
        }
    }

    /**
     * Starts a connection attempt over addrLst; the outcome arrives later in handleResultMessage,
     * where what 100 with arg1 0 sends the actual login. It clears isSelectingAddr so a later
     * failure can show the error dialog again. If initGpTradeNet leaves no connection object, the
     * loading view is closed and nothing is sent. checkWorker decides between connectWithVersion
     * and connectTrade.
     */
    private void startTradeLogin(List<String> addrLst) {
        isSelectingAddr = false;
        showLoading("登录中，请稍侯...");

        qlApp.initGpTradeNet(addrLst);

        if (qlApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        qlApp.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + qlApp.mTradegpNet.checkWorker());
        if (!qlApp.mTradegpNet.checkWorker()) {
            qlApp.mTradegpNet.connectWithVersion();
        } else {
            qlApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Builds the login request from the given account, password and type. It adds the stored
     * phone, the device ids held on qlApp, qlApp.yybCode, the MAC and IP, the device model with OS
     * release, and the qlApp.fileVersion set by initAccountTypes. The bean is then serialized with
     * Gson and written encrypted under gplogin_info.
     */
    private void sendTradeLogin(String zhanghao, String pwd, int accountType, String ip) {
        qlApp.mTradegpNet.setHandler(handler);
        TradeLoginBean tradeLogin = new TradeLoginBean();
        tradeLogin.type = accountType;
        tradeLogin.att = 0;
        tradeLogin.market = 0;
        tradeLogin.account = zhanghao;
        tradeLogin.tradePwd = pwd;
        tradeLogin.phone = qlApp.spUtils.getString2("phone");
        tradeLogin.ip = ip;
        tradeLogin.mac = DeviceInfoUtil.getMacAddress2(this.getActivity());

        tradeLogin.imei = qlApp.IMEI;
        tradeLogin.imsi = qlApp.IMSI;
        tradeLogin.iccid = qlApp.ICCID;
        tradeLogin.lineNumber = qlApp.LINENUMBER; /**获取IMEI、IMSI、ICCID、手机号**/
        tradeLogin.version = "V5.4.0.63(20210309)";
        tradeLogin.code_yyb = qlApp.yybCode;

        // For example, model "X1" on release "12" gives "X1,12".
        tradeLogin.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;

        // safeType is sent in both branches; only safeType 4 takes safePwd from the auth field,
        // and every other value sends an empty string.
        if (safeType == 4) {
            tradeLogin.safeType = safeType;
            tradeLogin.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            tradeLogin.safeType = safeType;
            tradeLogin.safePwd = "";
        }

        tradeLogin.fileVersion = qlApp.fileVersion;
        qlApp.mTradegpNet.login(tradeLogin);

        String jsonPay = new Gson().toJson(tradeLogin);
        qlApp.spUtils.putEncryptedString("gplogin_info", jsonPay);
    }

    /**
     * A loginType of "1" on the returned basic info forces the command password change dialog, and
     * success then waits for that reply. Any other value marks the GP login done and finishes
     * through onLoginSuccess.
     */
    private void loginByType() {

        if ("1".equals(qlApp.gpAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            qlApp.isGpLogin = true;

            onLoginSuccess();
        }
    }

    /**
     * The dialog's confirm callback passes the inflated view to modfiyPwd, which reads the three
     * password fields from it.
     */
    private void showChangePwdDialog() {
        View view = LayoutInflater.from(this.context).inflate(R.layout.ql_dialog_command_pwd, null);

        MultiFunctionDialog mDialog = new MultiFunctionDialog(getActivity());
        mDialog.setDialogTitle("修改口令");
        mDialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String output, int id) {
                modfiyPwd(view);
            }
        });
        mDialog.show();
    }


    /**
     * Checks the old, new and confirmation fields in that order and stops at the first empty one;
     * new and confirmation must match exactly after trimming. The new value is kept in commandPwd
     * before the request so the arg1 25 reply can store it; a failed check leaves commandPwd
     * unchanged.
     */
    public void modfiyPwd(View view) {
        EditText etPwd = view.findViewById(R.id.et_pwd);
        EditText etNewPwd = view.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = view.findViewById(R.id.et_confirmPwd);

        String pwd = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = etNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmNewPwd = etConfirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmNewPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmNewPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwd;
        modifyPwdRequest(pwd, newPwd, 4);
    }

    /**
     * Identifies the account by the ZJZH and trade password already stored on mBasicInfo, so it
     * relies on the arg1 1 reply having filled them. pwdType is passed through as given.
     */
    private void modifyPwdRequest(String pwd, String newPwd, int pwdType) {
        qlApp.mTradegpNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = qlApp.gpAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = qlApp.gpAccountInfo.mBasicInfo.PassWord;

        modfiyPwdBean.pwd = pwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = pwdType;
        qlApp.mTradegpNet.changePassword(modfiyPwdBean);
    }


    /**
     * Central reply dispatcher for this screen. Messages with what 100 are split by arg1 into the
     * steps of the login, password-change and risk flows, while what 102, 107 and 205 report
     * errors, and most error paths draw a new captcha so a retry needs a fresh code.
     */
    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // arg1 0 re-reads the password and auth field, then sends the login request
                // through loginWithIp with the account resolved in onClick.
                if (msg.arg1 == 0) {
                    tradePwd = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    loginWithIp(account, tradePwd, accountType);
                } else if (msg.arg1 == 1) {
                    // arg1 1 handles the login reply. The chosen safeType, accountType and both
                    // passwords are stored on mBasicInfo before any follow-up, because the risk
                    // and password-change requests read PassWord from there. With gpSdxEnable on,
                    // a non-empty AccountHint is shown first and checkRiskInfo runs after its
                    // button; otherwise loginByType decides directly.
                    dismissLoading();
                    qlApp.gpAccountInfo.mBasicInfo.safeType = safeType;
                    qlApp.gpAccountInfo.mBasicInfo.accountType = accountType;
                    qlApp.gpAccountInfo.mBasicInfo.PassWord = tradePwd;
                    qlApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    if (app.gpSdxEnable) {
                        String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SdxDialogFragment infoDialog = SdxDialogFragment.newInstance(bundle);
                            infoDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    infoDialog.dismiss();
                                    checkRiskInfo();
                                }
                            });
                            infoDialog.show(getFragmentManager(), "accounthint");
                        } else {
                            checkRiskInfo();
                        }
                    } else {
                        loginByType();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    qlApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    qlApp.isGpLogin = true;
                    onLoginSuccess();

                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet data = (RecordSet) msg.obj;
                    riskItems.clear();
                    for (int i = 0, count = data.getCount(); i < count; i++) {
                        data.getNumber(i);
                        int questNo = data.getLength(682);
                        String questName = data.getText(685);
                        RiskCheckData item = new RiskCheckData();
                        item.questNo = questNo;
                        item.orderNum = (i + 1);
                        item.title = item.orderNum + "、" + questName;
                        riskItems.add(item);
                    }
                    sendRiskPaper(protocolIndex);
                } else if (msg.arg1 == 37) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet data = (RecordSet) msg.obj;
                    for (int i = 0, count = data.getCount(); i < count; i++) {
                        data.getNumber(i);
                        String answerContent = data.getText(687);
                        int questNo = data.getLength(682);
                        RiskCheckData item = RiskCheckData.getDataFromQuestNo(questNo, riskItems);
                        if (item != null) {
                            item.chooseItem.add(answerContent);
                        }
                    }
                    sendRiskAnswer(protocolIndex);
                } else if (msg.arg1 == 39) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet data = (RecordSet) msg.obj;
                    String title = data.getText(693);

                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", title);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) riskItems);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // A String error is checked first for the machine-binding text. Only when the
            // login/qsdm ini value is 34 and safeType is not already 1 does safeType become 1 and
            // the login get resent at once, so this retry happens at most once. Connection-failure
            // text opens the error dialog that leads to the address chooser.
            case 102: {
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String errorMsg = (String) obj;
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34
                            && errorMsg.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginWithIp(account, tradePwd, accountType);
                        return;
                    }
                    dismissLoading();
                    if (errorMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                }

                refreshAuthCode();
                break;
            }
            case 107:
                dismissLoading();
                // arg1 1 is reported as a connection failure and offers the address chooser; any
                // other arg1 shows the String payload, if there is one, as a toast.
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 205:
                dismissLoading();
                // The message depends on whether the device has a network right now. With one, the
                // server connection is reported and the address chooser is offered; without one, a
                // toast asks the user to check the network.
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * With no RiskInfo, login continues through loginByType. Otherwise a dialog shows RiskInfo
     * with buttons described by MutualInfo, and the pressed key is read against ForceRiskBJ. Empty
     * or "0" lets key "0" stop and any other key continue. "1" stops on "0", continues on "1" or
     * "2" and opens the risk link on "3" or "4". "2" behaves the same way but also reports the key
     * through sendMutualCheck when MutualBJ is "1".
     */
    private void checkRiskInfo() {
        String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment infoDialog = SdxDialogFragment.newInstance(bundle);
            String forceRiskBj = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            infoDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    infoDialog.dismiss();
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            return;
                        } else {
                            loginByType();
                        }
                    }

                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            return;
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            loginByType();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                // A value starting with http, in any letter case, is opened
                                // through an ACTION_VIEW intent. Anything else is treated as a
                                // comma list, and the first character of its second item becomes
                                // protocolIndex: "a,7x" gives "7". Such a value needs a comma with
                                // at least one character after it.
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolIndex(protocolIndex);
                                }
                            }
                            return;
                        }
                    }

                    // For ForceRiskBJ "2" with MutualBJ "1", the pressed key is always reported
                    // through sendMutualCheck; login continues only for keys "1" and "2", and key
                    // "0" is only reported.
                    String mutualBj = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(mutualBj)) {
                                sendMutualCheck(button.key);
                            }
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            if ("1".equals(mutualBj)) {
                                sendMutualCheck(button.key);
                                loginByType();
                            } else {
                                loginByType();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolIndex(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            infoDialog.show(getFragmentManager(), "riskInfo");
        } else {
            loginByType();
        }
    }

    /**
     * Sends the pressed button key as mutualValue, together with ZJZH and PassWord from
     * mBasicInfo, through querySdxG.
     */
    private void sendMutualCheck(String confirm) {
        app.mTradegpNet.setHandler(handler);

        SdxInfo sdx = new SdxInfo();
        sdx.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdx.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdx.mutualValue = confirm;
        app.mTradegpNet.querySdxG(sdx);
    }

    /**
     * Uses the same account fields as the other Sdx requests and carries the protocol index
     * through querySdxE.
     */
    private void sendProtocolIndex(String index) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdx = new SdxInfo();
        sdx.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdx.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdx.ProtocalIndex = index;
        app.mTradegpNet.querySdxE(sdx);
    }

    /**
     * Called from the arg1 36 reply once riskItems has been rebuilt; it sends querySdxD for the
     * same protocol index.
     */
    private void sendRiskPaper(String protocalIndex) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdx = new SdxInfo();
        sdx.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdx.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdx.ProtocalIndex = protocalIndex;
        app.mTradegpNet.querySdxD(sdx);
    }

    /**
     * Called from the arg1 37 reply once answers are attached; it sends querySdxB, and the arg1 39
     * reply then opens the risk paper.
     */
    private void sendRiskAnswer(String protocalIndex) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdx = new SdxInfo();
        sdx.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdx.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdx.ProtocalIndex = protocalIndex;
        app.mTradegpNet.querySdxB(sdx);
    }

    /**
     * Any non-zero safeType skips the check, and so does an authCodeMode other than 1. Otherwise
     * an empty code, or one that differs from generatedCode, fails with a message. A wrong code
     * also draws a new one, so the next attempt must match a new image.
     */
    private boolean validateInput() {
        if (safeType != 0) {
            return true;
        }
        String authcode = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (authcode.length() < 1) {
                showMessageDialog("请输入验证码!");
                return false;
            } else if (!generatedCode.equals(authcode)) {
                showMessageDialog("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new 4-character code and shows its image on authCodeIcon. When QlMobileApp reports
     * debug mode and safeType is 0, the field is prefilled with the code. When not in debug mode,
     * the field is emptied.
     */
    private void refreshAuthCode() {
        generatedCode = authCodeGenerator.generateCode(4);
        authCodeIcon.setBackgroundDrawable(authCodeGenerator.createCaptchaImage(generatedCode));
        Bitmap bitmap = authCodeGenerator.createCaptchaImage(generatedCode).getBitmap();
        bitmap.recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(generatedCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Returns the spinner position stored under Busines_Code by saveBusinessCode; initYybSpinner
     * uses it as the initial selection.
     */
    private int getBusinessCode() {
        if (!TextUtils.isEmpty(qlApp.spUtils.getInt("Busines_Code") + "")) {
            return qlApp.spUtils.getInt("Busines_Code");
        }
        return 0;
    }

    /**
     * Shows the yyb row only when the trade config's login entry for it equals "yes". The list
     * size comes from trade_zhongtai/DepAccount, and slot i reads key dep(i+1), so a count of 2
     * reads dep1 and dep2. A non-empty line is stored as its name and code joined by a comma. An
     * empty line leaves its slot null, which the adapter shows as an empty row.
     */
    private void initYybSpinner() {
        if (tradeCfgIni == null) {
            tradeCfgIni = qlApp.getTradeCfg();
        }
        String strNeedSetBussinesInfo = tradeCfgIni.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(strNeedSetBussinesInfo, "yes")) {
            needBusinessSetting = 1;
        } else {
            needBusinessSetting = -1;
        }

        if (needBusinessSetting == 1) {
            yybCodeLayout.setVisibility(View.VISIBLE);

            zhongtaiIni = qlApp.getTradZtMIniFile();

            int depAccountCount = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            depAccountList = new String[depAccountCount];
            for (int i = 0; i < depAccountCount; i++) {
                String line = "dep" + (i + 1);
                String info = zhongtaiIni.getValue("trade_zhongtai", line, "");
                if (info.length() > 0) {
                    String name = StringUtils.extractToken(info, 1, ',');
                    int code = StringUtils.parseIntAtIndex(info, 3, ',');
                    depAccountList[i] = name + "," + code;
                }
            }

            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // selectedYybInfo is null for an empty config line, and then qlApp.yybCode
                    // keeps its previous value. For "A,12" the code becomes "12", which
                    // sendTradeLogin sends as code_yyb.
                    selectedYybInfo = depAccountList[position];
                    selectedYybIndex = position;
                    if (selectedYybInfo != null) {
                        qlApp.yybCode = selectedYybInfo.split(",")[1];
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybCodeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Set from the risk link in checkRiskInfo; the later risk requests and RiskCheckActivity's
     * extras all reuse it.
     */
    private String protocolIndex;

    /**
     * Persists the spinner position only when a yyb choice is required; otherwise the earlier
     * stored value is kept.
     */
    private void saveBusinessCode() {
        if (needBusinessSetting == 1) {
            qlApp.spUtils.putInt("Busines_Code", selectedYybIndex);
        }
    }

    /**
     * Stores the current local time, formatted as year-month-day hours:minutes:seconds, encrypted
     * under login_time_gp.
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sim = sdf.format(new Date());
        DebugLog.logError("当前时间：" + sim);
        qlApp.spUtils.putEncryptedString("login_time_gp", sim + "");
    }

    /**
     * Keeps one stored entry per account name. It scans slots GP_Account0 through
     * GP_Account{COUNTGP}, removes the first whose accName equals the login account, then appends
     * a fresh entry. With COUNTGP 2 it checks slots 0, 1 and 2, and the new entry lands in slot 3.
     * The new count is persisted under GPACCOUNTVELUE for findViews to read.
     */
    private void saveGpAccount() {
        for (int i = 0; i < qlApp.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, cacheManager, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, cacheManager, "GP_Account" + i).accName, account)) {
                    AccountStore.removeAccount(cacheManager, "GP_Account" + i);
                    break;
                }
            }
        }
        saveGpAccountInfo();
        qlApp.spUtils.putInt("GPACCOUNTVELUE", qlApp.COUNTGP);
    }

    /**
     * Increments COUNTGP before saving, so the entry goes to the next slot number. The Account
     * takes the login account and the value of tradePwd, plus one Shares per entry in gdzhList.
     * gdzhList must be non-null because it is iterated directly.
     */
    private void saveGpAccountInfo() {
        qlApp.COUNTGP++;

        //保存账户（交易密码不保存）！
        String accountName = account;
        String accountPwd = tradePwd;
        Account imAccount = new Account();
        imAccount.accName = accountName;
        imAccount.accPwd = accountPwd;

        //保存股东账号
        List<AccountInfo.StockHolderInfo> gdzhList = qlApp.gpAccountInfo.gdzhList;
        for (AccountInfo.StockHolderInfo holderInfo : gdzhList) {
            String gdId = holderInfo.gdzh;
            Shares shares = new Shares();
            shares.shaName = gdId;
            imAccount.lst.add(shares);
        }

        AccountStore.saveAccount(imAccount, gson, cacheManager, "GP_Account" + qlApp.COUNTGP);
    }

    /**
     * Reads the account-type and security-method lists from the trade config, each a "|"-separated
     * list of comma-separated fields, and sets qlApp.fileVersion from base/ver. Account types take
     * their label from token index 1 and their code from index 2, while security methods take
     * their code from index 3. Splitting an empty string still yields one empty item, so accTypes
     * is never empty and accTypes.get(0) stays valid. It ends by applying the security method and
     * the yyb spinner.
     */
    private void initAccountTypes() {
        if (tradeCfgIni == null) {
            tradeCfgIni = qlApp.getTradeCfg();
        }

        String strAccountType = tradeCfgIni.getValue("login", "账号类型", "");
        String srtAuthType = tradeCfgIni.getValue("login", "安全方式", "");
        qlApp.fileVersion = tradeCfgIni.getValue("base", "ver", "");
        String[] accTypeValues = strAccountType.split("\\|");
        accTypes.clear();
        if (accTypeValues.length > 0) {
            for (int i = 0; i < accTypeValues.length; i++) {
                AuthOption authOption = new AuthOption();
                authOption.label = StringUtils.extractToken(accTypeValues[i], 1, ',');
                authOption.code = StringUtils.parseIntAtIndex(accTypeValues[i], 2, ',');
                StringUtils.parseIntAtIndex(accTypeValues[i], 3, ',');
                accTypes.put(i, authOption);
            }

        }
        // A stored account_type_gp value wins; otherwise the first configured code is used. Code 7
        // gets its own label text and every other code gets the alternative one, the same rule
        // showAccTypeDialog applies.
        int selectedAccType = qlApp.spUtils.getIntWithDefault("account_type_gp", -1);
        if (selectedAccType == -1) {
            selectedAccType = accTypes.get(0).code;
        }
        if (selectedAccType == 7) {
            accTypeView.setText("账户类型(客户号)");
        } else {
            accTypeView.setText("账户类型(资金账号)");
        }
        accountType = selectedAccType;

        String[] authTypeValues = srtAuthType.split("\\|");
        authTypes.clear();
        if (accTypeValues.length > 0) {
            for (int i = 0; i < authTypeValues.length; i++) {
                AuthOption authOption = new AuthOption();
                authOption.label = StringUtils.extractToken(authTypeValues[i], 1, ',');
                authOption.code = StringUtils.parseIntAtIndex(authTypeValues[i], 3, ',');
                StringUtils.parseIntAtIndex(authTypeValues[i], 2, ',');
                authTypes.put(i, authOption);
            }

        }
        initAuthTypes();
        initYybSpinner();
    }

    /**
     * Picks the security method: the stored auth_code_gp value, else the first option. With
     * exactly one option, that option is used whatever was stored. Code 0 means captcha input with
     * the refresh icon; any other code hides the icon and switches the field to a cleared numeric
     * password. With one option, the method button is hidden for captcha and labelled otherwise.
     * The result becomes safeType.
     */
    private void initAuthTypes() {
        if (authTypes.size() <= 0) {
            return;
        }
        int selectedAuthType = qlApp.spUtils.getIntWithDefault("auth_code_gp", -1);
        if (selectedAuthType == -1) {
            selectedAuthType = authTypes.get(0).code;
        }
        if (authTypes.size() == 1) {
            selectedAuthType = authTypes.get(0).code;
            if (authTypes.get(0).code == 0) {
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
            // With several options, the button shows the label whose code matches; if none
            // matches, the button text is left as it was.
            for (int i = 0; i < authTypes.size(); i++) {
                if (authTypes.get(i).code == selectedAuthType) {
                    checkButton.setText(authTypes.get(i).label);
                    break;
                }
            }

            if (selectedAuthType == 0) {
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                authCodeIcon.setVisibility(View.VISIBLE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeEdit.setHint("请输入验证码");
            } else {
                authCodeIcon.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeEdit.setHint("请输入口令验证码");
                authCodeEdit.setText("");
            }
        }
        safeType = selectedAuthType;
    }

    /**
     * Does nothing while the address chooser is open. Otherwise it replaces any dialog already
     * showing with a new one whose OK button opens showAddressChooser; cancel only closes it.
     * Exceptions while building or showing the dialog are logged, not thrown.
     */
    private void showErrorDialog(String str) {
        if (isSelectingAddr) {
            return;
        }
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(context, "提示", str, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressChooser();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }


    /**
     * Lists the stored broker addresses, showing token 2 of each "|"-separated entry. The entry
     * equal to qlApp.mConnectAddress.gpAddress is marked and preselected; row 0 is preselected if
     * none matches. Picking a row restarts login with only that address. Nothing opens when the
     * stored list is null or empty.
     */
    private void showAddressChooser() {
        List<String> addrLst = qlApp.spUtils.getStringList("addr_trade_gp");
        String gpAddress = qlApp.mConnectAddress.gpAddress;
        if (addrLst != null && addrLst.size() >= 1) {
            int selectIndex = 0;
            List<String> addrItems = new ArrayList<>();
            int i = 0;
            for (String s : addrLst) {
                String addr = StringUtils.extractToken(s, 2, '|');
                if (TextUtils.equals(s, gpAddress)) {
                    addr = addr + " (当前连接服务器)";
                    selectIndex = i;
                }
                addrItems.add(addr);
                i++;
            }
            isSelectingAddr = true;
            SingleChoiceDialog dlg = new SingleChoiceDialog(context);
            dlg.setDialogTitle("选择交易服务器");
            dlg.setData(addrItems, selectIndex, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String value, int index) {
                    List<String> addr = new ArrayList<>();
                    addr.add(addrLst.get(index));
                    DebugLog.logInfo("address==选择==>" + addr.get(0));
                    startTradeLogin(addr);
                    isSelectingAddr = false;
                }
            });
            dlg.setOnDismissListener(d -> isSelectingAddr = false);
            dlg.show();
        }
    }

    /**
     * Final step of both successful paths, reached through loginByType or the arg1 25 reply. It
     * persists the account, updates the stored account list, starts the heartbeat on a new thread,
     * posts LoginEvent(2, 3) on the default EventBus, saves the login time and yyb position, and
     * finishes the host activity. saveGpAccount reads gdzhList from qlApp.gpAccountInfo, so that
     * object must still hold the login reply.
     */
    private void onLoginSuccess() {
        qlApp.spUtils.putEncryptedString("account_gp", account);
        saveGpAccount();

        new Thread(new Runnable() {
            @Override
            public void run() {
                qlApp.mTradegpNet.startHeartbeat();
            }
        }).start();
        EventBus.getDefault().post(new LoginEvent(2, 3));
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * Preselects the row whose code equals safeType: the last such row if several match, row 0 if
     * none. A pick stores the code under auth_code_gp, updates safeType and the field mode the
     * same way initAuthTypes does, draws a fresh captcha for code 0, and puts the picked label on
     * the button.
     */
    private void showAuthTypeDialog(SparseArray<AuthOption> authoption) {
        int select = 0;
        String[] contents = new String[authoption.size()];
        for (int i = 0; i < authoption.size(); i++) {
            if (authoption.get(i).code == safeType) {
                select = i;
            }
            contents[i] = authoption.get(i).label;
        }
        MultiFunctionDialog dlg = new MultiFunctionDialog(getActivity());

        dlg.showListWithSelection(contents, select, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String output, int id) {
                qlApp.spUtils.putInt("auth_code_gp", authoption.get(id).code);
                safeType = authoption.get(id).code;
                if (authoption.get(id).code == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(output);
            }
        });
        dlg.show();
    }

    /**
     * Uses the same preselection rule against accountType. A pick stores the code under
     * account_type_gp, where initAccountTypes restores it, and updates accountType and its label.
     */
    private void showAccTypeDialog(SparseArray<AuthOption> authoption) {
        int select = 0;
        String[] contents = new String[authoption.size()];
        for (int i = 0; i < authoption.size(); i++) {
            if (authoption.get(i).code == accountType) {
                select = i;
            }
            contents[i] = authoption.get(i).label;
        }
        MultiFunctionDialog dlg = new MultiFunctionDialog(getActivity());

        dlg.showListWithSelection(contents, select, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String output, int id) {
                qlApp.spUtils.putInt("account_type_gp", authoption.get(id).code);
                accountType = authoption.get(id).code;
                if (authoption.get(id).code == 7) {
                    accTypeView.setText("账户类型(客户号)");
                } else {
                    accTypeView.setText("账户类型(资金账号)");
                }
            }
        });

        dlg.show();
    }

    /**
     * Wraps the work in a CallbackUtil.execute callback, so the device IP lookup and the login
     * request both happen inside it. The parameters are final because the anonymous callback
     * captures them.
     */
    public void loginWithIp(final String account, final String tradePwd, final int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String connectIp = DeviceInfoUtil.getIpAddress();
                sendTradeLogin(account, tradePwd, accountType, connectIp);
            }
        });
    }

    /**
     * Applies a broker. It sets the name and looks up an icon resource named appicon_ plus the
     * broker code, so code 12 looks up appicon_12, with login_icon as the fallback. It then
     * gathers matching server addresses from the stored addr_list and the brokers.cfg asset and
     * saves them under addr_trade_gp. Finally it recomputes serverAddrs, reloads the trade config
     * and reruns initAccountTypes.
     */
    private void showBrokers(BrokersInfo brokersInfo) {
        brokersNameView.setText(brokersInfo.qsName);
        qlApp.mBrokersInfo = brokersInfo;
        String iconName = "appicon_" + brokersInfo.qsdm;
        int imgId = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        brokersIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        // The HashSet drops addresses found in both sources, but its iteration order, not the
        // source order, decides the order of the saved list.
        HashSet<String> addrSet = new HashSet<>();
        String serverAddrList = qlApp.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The number of "|" separators bounds how many addrN keys are tried, and the loop
            // stops at the first missing one. An address is kept when it contains the broker name
            // and does not contain the excluded marker text.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String addr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                if (addr.contains(brokersInfo.qsName) && !addr.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + addr);
                    addrSet.add(addr);
                }
            }
        }

        // built-in broker address list
        IniFile brokersCfg = new IniFile();
        brokersCfg.parse(brokersCfg.readAsset(context, "brokers.cfg"));
        String localAddrList = brokersCfg.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + localAddrList);
        int count = countOccurrences(localAddrList, "|");
        for (int i = 1; i <= count; i++) {
            String addr = StringUtils.extractField(localAddrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(brokersInfo.qsName) && !addr.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:" + addr);
                addrSet.add(addr);
            }
        }

        List<String> addrs = new ArrayList<>();
        addrs.addAll(addrSet);
        for (String addr : addrs) {
            DebugLog.logInfo(TAG, "Final addr--->" + addr);
        }
        qlApp.spUtils.putStringList(addrs, "addr_trade_gp");
        // The stored select_addr_trade_gp choice, if any address contains it, narrows the login
        // list to that single address.
        serverAddrs = filterAddrs(addrs, qlApp.spUtils.getString2("select_addr_trade_gp"));
        DebugLog.logInfo(TAG, "读取配置文件:trade_server" + brokersInfo.qsdm + ".ini");
        qlApp.resetConfigurationFile();
        tradeCfgIni = qlApp.getTradeCfg();
        initAccountTypes();
    }

    /**
     * Counts every start position of sub in text, scanning from one past the previous hit. For
     * "a|b|c" and "|": the search from 0 finds 1, the next from 2 finds 3, and the next from 4
     * finds nothing, giving 2. An empty text gives 0.
     */
    private int countOccurrences(String text, String sub) {
        int index = -2;
        int count = 0;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index++;
            index = text.indexOf(sub, index);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }


    /**
     * Serves the spinner straight from the static depAccountList; getItem and getItemId both
     * return the position itself.
     */
    private class YybAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return depAccountList == null ? 0 : depAccountList.length;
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
            ViewHolder viewHolder = null;
            // Reuses the row view and its cached TextView when the spinner passes one back, and
            // inflates only for new rows.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // A null slot from an empty config line shows as an empty row; otherwise only the name
            // before the first comma is displayed.
            String info = depAccountList[position];
            String name = info == null ? "" : info.split(",")[0];
            viewHolder.textView.setText(name + "");

            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    /**
     * When selectAddr is non-empty, returns a new list holding just the first address that
     * contains it. With no match, or with an empty selectAddr, the input list itself is returned.
     * For ["A|1","B|2"] and "B" the result is ["B|2"].
     */
    private List<String> filterAddrs(List<String> addrs, String selectAddr) {
        List<String> selectedAddr = new ArrayList<>();
        if (!TextUtils.isEmpty(selectAddr)) {
            for (String addr : addrs) {
                if (addr.contains(selectAddr)) {
                    selectedAddr.add(addr);
                    break;
                }
            }
        }
        return (selectedAddr.size() == 0) ? addrs : selectedAddr;
    }
}
