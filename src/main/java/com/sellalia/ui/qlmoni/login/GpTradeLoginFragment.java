/*
 * Runs the stock-trading login screen. It reads the selected broker's trade config to build the
 * account-type and security-mode choices and an optional branch spinner, checks the typed account,
 * password and captcha or token, then connects the app's stock trade network and sends a login
 * request. Replies come back as handler messages to handleResultMessage, which retries, shows
 * errors with a server chooser, or steps through account-hint, risk, evaluation and
 * password-change dialogs before onLoginSuccess persists the account, time and branch and finishes
 * the activity. Broker changes arrive as a BrokersEvent and go through applyBroker, which rebuilds
 * the server address list and reloads the config. findViews and initAdapter depend on qlApp and
 * iniFile being set in getLayoutId, and initAdapter depends on the views found in findViews.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Most controls share the single onClick below, which dispatches on view id; the broker row uses
 * brokerClickListener instead.
 */
public class GpTradeLoginFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = GpTradeLoginFragment.class.getSimpleName();

    private TextView titleView;
    private TextView backView;
    private TextView accountTypeView;
    private ImageView userIcon;
    private EditText accountEdit;
    private EditText pwdEdit;
    private TextView clearView;
    private TextView brokerNameView;
    private ImageView brokerIcon;
    private LinearLayout minuteLayout;
    /**
     * A new popup is built on every click of the minutes row and kept here.
     */
    LoginProgressPopup loginPopup;
    private TextView minuteView;
    private Button loginButton;
    private Spinner yybSpinner;
    private RelativeLayout yybLayout;
    private ImageView yybIcon;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private Button authCheckButton;
    private RelativeLayout authCodeLayout;

    /**
     * Set to the base class's app in getLayoutId, so both names refer to the same application
     * object.
     */
    private QlMobileApp qlApp;
    public PreferenceHelper cfgStore;
    public Gson gson = new Gson();
    /**
     * Trimmed account text, with any masked display replaced by zjzh before it is sent or saved.
     */
    private String account;
    private String tradePwd;
    /**
     * Command password: taken from the auth-code field before login, or set to the new value in
     * modfiyPwd so a later reply can store it.
     */
    private String cmdPwd;
    /**
     * Code of the selected account type from accTypes; 7 is labelled 客户号, any other code 资金账号.
     */
    private int accountType;
    /**
     * Code of the selected security mode: 0 means the local captcha is checked, 4 sends the
     * auth-code field to the server as safePwd, and 1 is forced after a machine-binding error.
     */
    private int safeType;
    /**
     * Current captcha text; checkAuthCode compares the user's input against it.
     */
    private String authCode;

    private YybAdapter yybAdapter = null;

    /**
     * 1 when the trade config asks for a branch (the spinner is shown and its index saved), -1
     * otherwise.
     */
    private int needYybFlag = -1;
    /**
     * Static, so the "name,code" branch entries outlive a single fragment instance; entries whose
     * config value is empty stay null.
     */
    private static String[] yybItems = null;
    private String selectedYyb = "";
    private int yybIndex = -1;
    protected IniFile ztIniFile;
    private DialogUtils dialog;
    /**
     * Read from the main ini in findViews; 1 shows the captcha layout and makes checkAuthCode
     * enforce it.
     */
    private int authCodeMode = -1;

    private CaptchaGenerator codeGen = new CaptchaGenerator();
    /**
     * Addresses handed to connectTrade: the broker's saved list, narrowed by filterAddrs to the
     * remembered server when one matches.
     */
    private List<String> tradeAddrs;
    /**
     * Full, unmasked account number; the edit box shows only the masked form, and this value is
     * restored when the user leaves it unchanged.
     */
    private String zjzh;
    /**
     * True while the server chooser is open, so showErrorDialog does not stack an error dialog on
     * top of it.
     */
    private boolean addrSelecting;
    /**
     * Loaded lazily from app.getTradeCfg and replaced whenever applyBroker resets the
     * configuration.
     */
    private IniFile tradeCfgFile = null;

    /**
     * Besides returning the layout, it sets qlApp and iniFile for the later setup methods. When
     * SmsSwitch/switch is 1 and no phone is stored, it starts AuthCodeActivity with request code
     * 1, whose cancel result finishes the activity in onActivityResult.
     */
    @Override
    public int getLayoutId() {
        qlApp = app;
        iniFile = qlApp.getMIniFile();
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(qlApp.spUtils.getString2("phone"))) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }

        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initAdapter() {
        // initBrokers can call applyBroker, which reloads the account config itself; the
        // loadAccountCfg call after it covers the case where no broker was applied.
        initBrokers();
        loadAccountCfg();
        titleView.setText(R.string.ql_gp_trade_login);
        String userName = app.spUtils.getString2("account_gp");
        if (!TextUtils.isEmpty(userName)) {
            // zjzh keeps the real number while the field shows the masked form; the login click
            // turns the masked text back into zjzh.
            zjzh = userName;
            accountEdit.setText(com.sellalia.utils.StringUtils.maskMiddle(userName));
            // Puts the cursor after the last character of the prefilled text.
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // A saved progress time overrides app.ProgressTimeGP; without one, the app's current value
        // is shown unchanged.
        String progressTime = app.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progressTime)) {
            minuteView.setText(progressTime + "分钟");
            app.ProgressTimeGP = progressTime;
        } else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }

        // Restores the address list that applyBroker saved earlier, narrowed to the user's last
        // chosen server if that entry still exists.
        tradeAddrs = filterAddrs(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString2("select_addr_trade_gp"));
    }

    @Override
    public void findViews() {
        // Hides the title row; the fragment's own title view is still filled in initAdapter.
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Read here, before initAdapter, which decides from it whether to show the captcha layout.
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);

        brokerNameView = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountEdit = rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeView = rootView.findViewById(R.id.tv_type);

        loginButton = rootView.findViewById(R.id.btn_login_trade);
        minuteLayout = rootView.findViewById(R.id.layout_logingp_on);
        minuteView = rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView yybTextView = rootView.findViewById(R.id.tv_yyb);
        yybLayout = rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = rootView.findViewById(R.id.iv_yyb2);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeIcon = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearView = rootView.findViewById(R.id.tv_clear);

        cfgStore = PreferenceHelper.getInstance(getActivity());
        // Restores the number of saved stock accounts, which saveGpAccount uses as the upper bound
        // when scanning GP_Account keys.
        qlApp.COUNTGP = qlApp.spUtils.getInt("GPACCOUNTVELUE");

        // 安全类型
        authCheckButton = rootView.findViewById(R.id.bt_check);
        // Shows or hides the clear button as the account text becomes non-empty or empty.
        accountEdit.addTextChangedListener(clearWatcher);
        bindListeners();
    }

    /**
     * Only acts when the main ini's login/qsdm is 0, meaning the broker is chosen in the app. A
     * nonzero brokers_code saved by onEvent rebuilds BrokersInfo from preferences and applies it;
     * otherwise the prompt text is shown. Any other qsdm returns before listeners are attached.
     */
    public void initBrokers() {
        // 初始化券商信息
        int qsdm = iniFile.getInt("login", "qsdm", -1);
        if (qsdm == 0) {
            int qsdm2 = qlApp.spUtils.getInt("brokers_code");
            if (qsdm2 != 0) {
                app.mBrokersInfo = new BrokersInfo();
                app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
                applyBroker(app.mBrokersInfo);
            } else {
                brokerNameView.setText("请选择券商");
            }
        } else {
            return;
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row opens the broker picker only when no broker is set or no trade login is
        // active.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * Routes every clickable control of the form to this fragment's onClick.
     */
    protected void bindListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        minuteLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each branch is chosen by the id of the clicked view.
        int id = v.getId();
        // 登录交易
        if (id == R.id.btn_login_trade) {
            // Both values are trimmed, so surrounding spaces never reach the server.
            account = accountEdit.getText().toString().trim();
            tradePwd = pwdEdit.getText().toString().trim();
            /**
             * 判断网络的连接情况
             */
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                // Stops before any connect attempt when no network is reported.
                showMessageDialog("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            } else {
                // If the field still holds the masked display, StringUtils.fallbackIfMasked swaps
                // in zjzh so the real account number is used.
                account = com.sellalia.utils.StringUtils.fallbackIfMasked(account, zjzh);
            }
            if (TextUtils.isEmpty(tradePwd)) {
                showToast("输入密码不能为空！");
                return;
            }
            // A false result has already shown its own message.
            if (!checkAuthCode()) {
                return;
            }

            // Login goes on whether or not the permission is granted. When the permission is
            // missing, request code 122 defers connectTrade to onRequestPermissionsResult; when it
            // is granted, the device identifiers are read now and the connect happens at once.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else { //已有授权
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(getActivity());
                app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                connectTrade(tradeAddrs);
            }

        } else if (id == R.id.layout_logingp_on) {
            // The chosen minutes are written to the view, to encrypted preferences under
            // ProgressTimeGP_progress, and to app.ProgressTimeGP, which initAdapter reads back
            // next time.
            loginPopup = new LoginProgressPopup(getActivity(), 1);
            loginPopup.setAnimationStyle(R.style.PopupAnimation);
            // 如果Popup已经显示，点击后则隐藏Popup
            if (loginPopup.isShowing()) {
                loginPopup.dismiss();
            } else {
                // 没显示则显示在Layout的底部
                loginPopup.showAtLocation(minuteLayout, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 10);
                loginPopup.isShowing();
                loginPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String Loginprogress) {
                        minuteView.setText(Loginprogress + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeGP_progress", Loginprogress);
                        app.ProgressTimeGP = Loginprogress;
                    }
                });
            }
        } else if (id == R.id.iv_yyb2) {
            // The arrow icon opens the branch spinner's drop-down.
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {
            // Request code 1 with page id 14; a result code of 577 returns a chosen account in
            // onActivityResult.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 1);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // 只有一种账户类型,不需要显示对话框
            if (accTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accTypes);
        } else if (id == R.id.bt_check) {
            // The security-mode dialog likewise needs at least two modes.
            if (authModes.size() <= 1) {
                return;
            }
            showAuthModeDialog(authModes);
        } else if (id == R.id.tv_clear) {
            // Clearing the field also hides the clear button through clearWatcher.
            accountEdit.setText("");
        }
    }

    /**
     * Delivered on the main thread. A null broker is ignored; otherwise the broker is applied and
     * its code and name are stored so initBrokers can restore them on the next open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokers = event.getBrokers();
        if (brokers == null) return;
        applyBroker(brokers);

        app.spUtils.putInt("brokers_code", brokers.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokers.qsName);
    }

    // 动态权限申请回调处理
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 122, from the login click, is handled.
        switch (requestCode) {
            case 122: {
                // 判断返回信息是否有权限
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted: the real identifiers are read and the login connect
                    // proceeds.
                    app.IMEI = DeviceInfoUtil.getImei(getActivity());
                    app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    connectTrade(tradeAddrs);
                } else {// 已取消授权
                    // Denied: fixed placeholder texts and empty strings fill the identifiers, and
                    // the connect still proceeds, so login does not depend on this permission.
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(tradeAddrs);
                }
                break;
            }
        }

    }

    /**
     * Clears addrSelecting so that error dialogs can appear again, then builds the trade network
     * for the given addresses. A null network means there was no address. The handler is set
     * before connecting so that replies reach handleResultMessage. checkWorker decides between
     * connectWithVersion and connectTrade with a fixed version string.
     */
    private void connectTrade(List<String> tradeAddrs) {
        addrSelecting = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(tradeAddrs);
        if (app.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradegpNet.checkWorker());
        if (app.mTradegpNet.checkWorker() == false) {
            app.mTradegpNet.connectWithVersion();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Handles the trade network's replies by msg.what: 107, 100 and 205 from the connection, and
     * 102 carrying an error text. Each failure path refreshes the captcha, so every retry needs a
     * new code.
     */
    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            // Marks the stock login as off. arg1 1 shows the server-failure dialog, whose OK opens
            // the server chooser; any other arg1 shows a String payload as a toast.
            case 107:
                app.isGpLogin = false;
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
            case 100:
                // arg2 146 with arg1 0 triggers the login request: the password is read again and
                // the auth-code field becomes cmdPwd before loginTrade sends the fields.
                if (msg.arg2 == 146 && msg.arg1 == 0) {
                    tradePwd = pwdEdit.getText().toString().trim();
                    cmdPwd = authCodeEdit.getText().toString().trim();
                    loginTrade(account, tradePwd, accountType);
                } else if (msg.arg1 == 1) {
                    // 登录成功
                    dismissLoading();
                    // The values used for this login are copied into the shared account info, so
                    // later requests such as sendModifyPwd and sendRiskConfirm read the password
                    // from there.
                    app.gpAccountInfo.mBasicInfo.safeType = safeType;
                    app.gpAccountInfo.mBasicInfo.accountType = accountType;
                    app.gpAccountInfo.mBasicInfo.PassWord = tradePwd;
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = cmdPwd;
                    // With gpSdxEnable, a non-empty AccountHint is shown first and its button
                    // leads to showRiskInfo; without a hint, showRiskInfo runs directly; with the
                    // flag off, startLogin runs at once.
                    if (app.gpSdxEnable) {
                        String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bundle);
                            sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    sdxDialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            sdxDialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        startLogin();
                    }
                } else if (msg.arg1 == 25) {
                    // arg1 25 follows a command-password change; the new cmdPwd set by modfiyPwd
                    // is stored and the login is completed.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = cmdPwd;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    // 保存营业部代码
                    saveBusinessCode();
                    getActivity().finish();
                } else if (msg.arg2 == 18 && msg.arg1 == 0 && msg.obj instanceof RecordSet) {
                    // arg2 18 with arg1 0 and a RecordSet payload opens the evaluation dialog,
                    // using Compwdforcmodiflag as its text.
                    showEvaluationDialog(app.gpAccountInfo.mBasicInfo.Compwdforcmodiflag);
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    final String errorMsg = (String) msg.obj;

                    // For qsdm 34, a machine-binding error while safeType is not yet 1 switches
                    // safeType to 1 and resends the login once; the loading indicator stays up. A
                    // second such error has safeType 1 and falls through to the normal error path.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && errorMsg.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginTrade(account, tradePwd, accountType);
                        return;
                    }
                    dismissLoading();
                    // Connection failures get the dialog that offers the server chooser; other
                    // texts appear in a plain message dialog, but only if no DialogUtils dialog is
                    // already showing.
                    if (errorMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else if (dialog == null || !dialog.isShowing()) {
                        showMessageDialog((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 205:
                dismissLoading();
                // A server failure with the network up offers the chooser; with the network down,
                // only a toast is shown.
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
     * One parsed config choice: code is what gets compared, stored and sent, and label is what the
     * dialogs and button show.
     */
    private class ModeItem {
        public int code;
        public String label = "";
    }

    /**
     * Both arrays are keyed 0..n-1 in config order, so the get(i) calls elsewhere act as index
     * lookups.
     */
    private SparseArray<ModeItem> accTypes = new SparseArray<>();
    private SparseArray<ModeItem> authModes = new SparseArray<>();

    /**
     * 配置文件加载后,初始化营业部选择
     */
    private void initYybSpinner() {

        // Reads the trade config's login/"是否需要设置营业部"; only "yes" shows the branch row, and any
        // other value or a missing key hides it.
        if (tradeCfgFile == null) {
            tradeCfgFile = app.getTradeCfg();
        }
        String isNeedYyb = tradeCfgFile.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(isNeedYyb, "yes")) {
            needYybFlag = 1;
        } else {
            needYybFlag = -1;
        }
        if (needYybFlag == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            // 初始化营业部配置文件
            ztIniFile = app.getTradZtMIniFile();
            // Builds one slot per DepAccount and reads keys dep1..depN from the trade_zhongtai
            // section. Each non-empty value becomes "name,code", from token 1 and the integer at
            // index 3 of the comma-separated value; e.g. DepAccount 2 gives slots 0 and 1 from
            // dep1 and dep2.
            int depCount = ztIniFile.getInt("trade_zhongtai", "DepAccount",
                    0);
            yybItems = new String[depCount];
            for (int index = 0; index < depCount; index++) {
                String depCode = "dep" + (index + 1);
                String depParams = ztIniFile.getValue("trade_zhongtai",
                        depCode, "");
                if (depParams.length() > 0) {
                    String depName = com.sellalia.utils.StringUtils.extractToken(depParams,
                            1, ',');
                    int yybCode = com.sellalia.utils.StringUtils.parseIntAtIndex(
                            depParams, 3, ',');
                    yybItems[index] = depName + "," + yybCode;
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            // The saved Busines_Code is the spinner index stored by saveBusinessCode, so the last
            // used branch is preselected.
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    // 营业部适配器
    private class YybAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero rows until initYybSpinner has filled the static array.
            return yybItems == null ? 0 : yybItems.length;
        }

        @Override
        public Object getItem(int position) {
            // Item and id are both the position; the row text comes from yybItems.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // Rows are reused through the ItemHolder tag to avoid repeated inflation and lookups.
            ItemHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ItemHolder();
                holder.textView = convertView
                        .findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            // getView also records the selection. The spinner's selected row becomes selectedYyb,
            // yybIndex and app.yybCode, and splits[1] is the branch code from the "name,code" form.
            String[] splits = (yybItems[position] == null ? "" : yybItems[position]).split(",");
            if (position == yybSpinner.getSelectedItemPosition() && yybItems[position] != null) {
                selectedYyb = yybItems[position];
                yybIndex = position;
                app.yybCode = splits[1];
            }
            // A null slot splits into a single empty token, so its row is blank, and the null
            // check above keeps splits[1] from being read on it.
            holder.textView.setText("" + splits[0]);
            return convertView;
        }

        /**
         * Caches the row's TextView on the view tag.
         */
        public final class ItemHolder {
            public TextView textView;
        }
    }

    /**
     * Parses the trade config. login/"账号类型" and login/"安全方式" are '|'-separated lists of
     * comma-separated fields. Account types take label token 1 and the integer at index 2 as code;
     * security modes take label token 1 and the integer at index 3. An empty value still splits
     * into one element, giving one parsed item.
     */
    private void loadAccountCfg() {
        if (tradeCfgFile == null) {
            tradeCfgFile = app.getTradeCfg();
        }
        String confAccType = tradeCfgFile.getValue("login", "账号类型", "");
        String confSafeType = tradeCfgFile.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfgFile.getValue("base", "ver", "");

        String[] token = confAccType.split("\\|");
        accTypes.clear();
        if (token.length > 0) {
            for (int i = 0; i < token.length; i++) {
                ModeItem accTypeItem = new ModeItem();
                accTypeItem.label = com.sellalia.utils.StringUtils
                        .extractToken(token[i], 1, ',');
                accTypeItem.code = com.sellalia.utils.StringUtils.parseIntAtIndex(
                        token[i], 2, ',');
                com.sellalia.utils.StringUtils.parseIntAtIndex(token[i], 3, ',');
                accTypes.put(i, accTypeItem);
            }
        }
        // A saved account_type_gp wins; with none (-1), the first configured type is used.
        int accType = app.spUtils.getIntWithDefault("account_type_gp", -1);
        if (accType == -1) {
            accountType = accTypes.get(0).code;
        } else {
            accountType = accType;
        }
        if (accountType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }

        //安全
        String[] secureTokens = confSafeType.split("\\|");
        // authModes is cleared before it is filled, as accTypes was above, so a reload after a
        // broker change does not keep old entries.
        authModes.clear();
        if (token.length > 0) {
            for (int i = 0; i < secureTokens.length; i++) {
                ModeItem authTypeItem = new ModeItem();
                authTypeItem.label = com.sellalia.utils.StringUtils
                        .extractToken(secureTokens[i], 1, ',');
                authTypeItem.code = com.sellalia.utils.StringUtils.parseIntAtIndex(
                        secureTokens[i], 3, ',');
                com.sellalia.utils.StringUtils.parseIntAtIndex(secureTokens[i], 2, ',');
                authModes.put(i, authTypeItem);
            }
        }

        // initAuthCodeMode needs the freshly filled authModes, and initYybSpinner rereads the
        // branch settings from the same tradeCfgFile.
        initAuthCodeMode();
        initYybSpinner();
    }

    /**
     * 保存股票账户信息
     */
    private void saveGpAccount() {
        // Example: with COUNTGP 2, keys 0, 1 and 2 are checked; the new record is written as
        // GP_Account3 and 3 is persisted.
        for (int i = 0; i < (app.COUNTGP + 1); i++) {
            if (AccountStore.loadAccount(gson, cfgStore, "GP_Account" + i) != null) {

                if (TextUtils.equals(AccountStore.loadAccount(gson, cfgStore, "GP_Account" + i).accName, account)) {
                    // 如果已经有登录账户，先删除
                    AccountStore.removeAccount(cfgStore, "GP_Account" + i);
                    break;
                }
            }
        }
        saveAccountInfo();
        // 保存股票账户数量
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    // 安全方式 验证码初始值
    private void initAuthCodeMode() {
        if (authModes.size() <= 0)
            return;
        int authCode = app.spUtils.getIntWithDefault("auth_code_gp", -1);
        if (authCode == -1) {
            safeType = authModes.get(0).code;
        } else {
            safeType = authCode;
        }

        if (authModes.size() != 1) {
            for (int i = 0; i < authModes.size(); i++) {
                if (authModes.get(i).code == safeType) {
                    authCheckButton.setText(authModes.get(i).label);
                    break;
                }
            }
            if (safeType == 0) {
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                authCodeIcon.setVisibility(View.VISIBLE);
                authCheckButton.setVisibility(View.VISIBLE);
                authCodeEdit.setHint("请输入验证码");
            } else {
                authCodeIcon.setVisibility(View.GONE);
                authCheckButton.setVisibility(View.VISIBLE);
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeEdit.setHint("请输入口令验证码");
                authCodeEdit.setText("");
            }
        } else {
            safeType = authModes.get(0).code;
            if (authModes.get(0).code == 0) {
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                authCheckButton.setVisibility(View.GONE);
                authCodeIcon.setVisibility(View.VISIBLE);
                authCodeEdit.setHint("请输入验证码");
            } else {
                authCodeIcon.setVisibility(View.GONE);
                authCheckButton.setVisibility(View.VISIBLE);
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeEdit.setHint("请口令验证码");
                authCodeEdit.setText("");
                authCheckButton.setText(authModes.get(0).label);
            }
        }
    }

    // 刷新验证码
    private void refreshAuthCode() {
        // Makes a new 4-character code and draws it as the captcha image's background.
        authCode = codeGen.generateCode(4);
        authCodeIcon.setBackgroundDrawable(codeGen.createCaptchaImage(authCode));
        codeGen.createCaptchaImage(authCode).getBitmap().recycle();

        // 调试模式下自动填入验证码
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * 验证安全方式
     */
    private boolean checkAuthCode() {
        if (safeType != 0)
            return true;
        // 验证码输入框中用户输入的内容
        String userAuthCode = authCodeEdit.getText().toString().trim();
        if (authCodeMode != 1) return true;
        //判断验证码输入的不能为空
        if (userAuthCode.length() < 1) {
            showMessageDialog("请输入验证码!");
            return false;
        }
        //和规则生成的验证码比较
        if (!authCode.equals(userAuthCode)) {
            showMessageDialog("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    /**
     * 得到营业部编号
     */
    private int getBusinessCode() {
        // A string built from an int is never empty, so the stored Busines_Code is what is
        // returned.
        if (!TextUtils.isEmpty("" + qlApp.spUtils.getInt("Busines_Code"))) {
            return qlApp.spUtils.getInt("Busines_Code");
        } else {
            return 0;
        }
    }

    /**
     * 登录类型为1时先修改口令,否则完成登录
     */
    private void startLogin() {
        if ("1".equals(qlApp.gpAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            qlApp.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * 保存登录信息
     */
    private void saveAccountInfo() {
        // The count is raised before the key is built, so the new record lands one past the
        // highest index scanned in saveGpAccount. The record holds the name, the password and one
        // Shares entry for each gdzh in gdzhList.
        qlApp.COUNTGP++;
        Account account1 = new Account();
        String accName = account;
        String accPwd = tradePwd;
        account1.accName = accName;
        account1.accPwd = accPwd;
        for (AccountInfo.StockHolderInfo stockHolder : qlApp.gpAccountInfo.gdzhList) {
            String mgdzh = stockHolder.gdzh;
            Shares shares = new Shares();
            shares.shaName = mgdzh;
            account1.lst.add(shares);
        }

        AccountStore.saveAccount(account1, gson, cfgStore, "GP_Account" + qlApp.COUNTGP);
    }

    /**
     * 保存最近一次的登录时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Formats the current time as, e.g., 2000-01-02 03:04:05 before storing it encrypted under
        // login_time_gp.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        String sCurDate = formatter.format(curDate);
        DebugLog.logError("当前时间：" + sCurDate);
        app.spUtils.putEncryptedString("login_time_gp", "" + sCurDate);
    }

    /**
     * 营业部Id
     */
    private void saveBusinessCode() {
        // Nothing is stored when the branch row is hidden, so an earlier saved index stays in
        // place.
        if (needYybFlag == 1) {
            app.spUtils.putInt("Busines_Code", yybIndex);
        }
    }

    /**
     * 选择交易服务器
     */
    private void showTradeAddrChooser() {
        // Uses the full saved list, not the filtered tradeAddrs. Each label is token 2 of the
        // '|'-separated address. The entry equal to the current gpAddress is marked and
        // preselected. Nothing opens when the list is empty.
        final List<String> addrs = app.spUtils.getStringList("addr_trade_gp");
        final String addr = app.mConnectAddress.gpAddress;
        if (addrs == null || addrs.size() < 1)
            return;
        int sel = 0, i = 0;
        final List<String> labels = new ArrayList<>();
        for (String address : addrs) {
            String label = com.sellalia.utils.StringUtils.extractToken(address, 2, '|');
            if (TextUtils.equals(address, addr)) {
                labels.add(label + " (当前连接服务器)");
                sel = i;
            } else {
                labels.add(label);
            }
            i++;
        }

        // Set before the dialog opens so that connection errors arriving meanwhile do not cover
        // it; both choosing an entry and dismissing the dialog reset it.
        addrSelecting = true;
        SingleChoiceDialog choiceDialog = new SingleChoiceDialog(context);
        choiceDialog.setDialogTitle("选择交易服务器");
        choiceDialog.setData(labels, sel, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String string, int index) {
                List<String> seladdrs = new ArrayList<String>();
                seladdrs.add(addrs.get(index));
                DebugLog.logInfo("address==选择==>" + seladdrs.get(0));
                // Connects to the chosen address alone.
                connectTrade(seladdrs);
                addrSelecting = false;
            }
        });
        choiceDialog.setOnDismissListener(d -> addrSelecting = false);
        choiceDialog.show();
    }


    /**
     * The confirm action passes the inflated view to modfiyPwd, which reads the three password
     * fields from it.
     */
    private void showModifyPwdDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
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
     * 登录成功后,保存登录账号信息,关闭登录界面
     */
    private void onLoginSuccess() {
        app.spUtils.putEncryptedString("account_gp", account);
        // 保存股票信息
        saveGpAccount();
        // 保存登录时间
        saveLoginTime();
        // 保存营业部代码
        saveBusinessCode();
        EventBus.getDefault().postSticky(new LoginEvent(2, 3));
        getActivity().finish();
    }

    /**
     * Shows RiskInfo with buttons described by MutualInfo. Key 0 only confirms, when MutualBJ is
     * "1", and does not log in. Keys 1 and 2 confirm when MutualBJ is "1" and then call
     * startLogin. Keys 3 and 4 open QQBIniURL in a browser if it starts with "http", and
     * RiskCheckActivity otherwise. Key 8 sends a base query, and 99 shows the level table. Empty
     * RiskInfo goes straight to startLogin.
     */
    private void showRiskInfo() {
        final String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bundle);
            final String forceRiskBj = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    refreshAuthCode();
                    sdxDialog.dismiss();

                    String mutualBJ = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    if ("0".equals(button.key)) {
                        if ("1".equals(mutualBJ)) {
                            sendRiskConfirm(button.key);
                        }
                    } else if ("1".equals(button.key)) {
                        if ("1".equals(mutualBJ)) {
                            sendRiskConfirm(button.key);
                            startLogin();
                        } else {
                            startLogin();
                        }
                    } else if ("2".equals(button.key)) {
                        if ("1".equals(mutualBJ)) {
                            sendRiskConfirm(button.key);
                            startLogin();
                        } else {
                            startLogin();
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
                                try {
                                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("from_where", 2);
                                    intent.putExtras(bundle);
                                    getActivity().startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if ("8".equals(button.key)) {
                        TradeBaseBean tradeLoginBean = new TradeBaseBean();
                        tradeLoginBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
                        tradeLoginBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
                        app.mTradegpNet.sendBaseQuery(tradeLoginBean);
                    } else if ("99".equals(button.key)) {   //风险等级对照表
                        showRiskLevelTable();
                    }
                }
            });
            sdxDialog.show(getFragmentManager(), "riskInfo");
        } else {
            startLogin();
        }
    }

    // 风险等级
    private void showRiskLevelTable() {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "风险等级对照表");
        bundle.putString("data_url", getString(R.string.feng_xian_url));
        bundle.putString("dialog_button", "5,确认|");
        final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bundle);
        sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    showRiskInfo();
                    sdxDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        sdxDialog.show(getFragmentManager(), "");
    }

    // 应用券商的配置文件
    private void applyBroker(BrokersInfo brokersInfo) {
        brokerNameView.setText(brokersInfo.qsName);
        this.app.mBrokersInfo = brokersInfo;
        // 根据qsdm找相对应券商的img
        int imgId = 0;
        String imgName = "appicon_" + brokersInfo.qsdm;
        imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        //1.从已保存的地址列表读取交易服务器地址
        HashSet<String> addrFilter = new HashSet<>();

        String addrKey = "";
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            //计算出有多少addr字段
            int addrCount = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= addrCount; i++) {
                addrKey = "addr" + i;
                String serverAddr = com.sellalia.utils.StringUtils.extractField(serverAddrList, addrKey, '=', ',');
                if (TextUtils.isEmpty(serverAddr)) {
                    break;
                }
                // Only entries whose text contains the broker name and not "期权" are kept, and the
                // whole entry goes into the set.
                if (serverAddr.contains(brokersInfo.qsName) && !serverAddr.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + serverAddr);
                    addrFilter.add(serverAddr);
                }
            }
        }

        //2.从本地brokers.cfg读取交易服务器地址
        IniFile brokersCfg = new IniFile();
        brokersCfg.parse(brokersCfg.readAsset(context, "brokers.cfg"));
        String addrList = brokersCfg.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        //计算出有多少addr字段
        int addrCount = countOccurrences(addrList, "|");
        for (int i = 1; i <= addrCount; i++) {
            addrKey = "addr" + i;
            String localAddr = com.sellalia.utils.StringUtils.extractField(addrList, addrKey, '=', ',');
            //之后遇到的都是不需要的地址
            if (TextUtils.isEmpty(localAddr)) {
                break;
            }
            if (localAddr.contains(brokersInfo.qsName) && !localAddr.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:" + localAddr);
                addrFilter.add(localAddr);
            }
        }

        // Copied from a HashSet, so the list order follows the set's iteration and not the order
        // of the sources.
        List<String> addrs = new ArrayList<>();
        addrs.addAll(addrFilter);
        for (String addr : addrs) {
            DebugLog.logInfo(TAG, "Final addr--->" + addr);
        }
        app.spUtils.putStringList(addrs, "addr_trade_gp");
        tradeAddrs = filterAddrs(addrs, app.spUtils.getString2("select_addr_trade_gp"));
        DebugLog.logInfo(TAG, "读取配置文件:" + "trade_server" + brokersInfo.qsdm + ".ini");
        app.resetConfigurationFile();
        tradeCfgFile = app.getTradeCfg();
        loadAccountCfg();
    }

    /**
     * Counts occurrences of target by restarting the search one character past each match, so
     * overlapping matches of a longer target are counted. The -2 start value only marks the first
     * pass, which searches from 0. Example: "a|b|" with "|" finds positions 1 and 3, giving 2.
     */
    private int countOccurrences(String source, String target) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) index = -1;
            index++;
            index = source.indexOf(target, index);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sends a password change that carries the logged-in ZJZH and trade password along with the
     * old and new values; the reply reaches handleResultMessage through the reset handler.
     */
    private void sendModifyPwd(String pwd, String newPwd, int pwdType) {
        app.mTradegpNet.setHandler(handler);

        ModfiyPwdBean modifyPwdBean = new ModfiyPwdBean();
        modifyPwdBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        modifyPwdBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        modifyPwdBean.pwd = pwd;//旧密码
        modifyPwdBean.newPwd = newPwd;//新密码
        modifyPwdBean.pwdType = pwdType;//密码类型
        app.mTradegpNet.changePassword(modifyPwdBean);
    }

    /**
     * 提交修改口令
     */
    public void modfiyPwd(View v) {
        EditText etPwd = v.findViewById(R.id.et_pwd);
        EditText etNewPwd = v.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = v.findViewById(R.id.et_confirmPwd);

        // 验证原密码
        String pwd = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        // 验证新密码
        String newPwd = etNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = etConfirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        // 验证新密码和确认密码是否一致
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        cmdPwd = newPwd;
        sendModifyPwd(pwd, newPwd, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both activities started with request code 1 return here, so cancelling either the SMS
        // check or the account manager closes the host activity.
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 577) {
            // Result 577 carries the chosen account; it is kept unmasked in zjzh and shown masked,
            // with the cursor at the end.
            zjzh = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(com.sellalia.utils.StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    // 动态测评
    private void showEvaluationDialog(String Compwdforcmodiflag) {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "动态测评");
        bundle.putString("dialog_content", Compwdforcmodiflag);
        bundle.putString("dialog_button", "0,确认|1,取消");
        final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bundle);
        sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    if ("0".equals(button.key)) {
                        TradeBaseBean tradeLoginBean = new TradeBaseBean();
                        tradeLoginBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
                        tradeLoginBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
                        app.mTradegpNet.sendBaseInfo(tradeLoginBean);

                        startLogin();
                    }
                    sdxDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        sdxDialog.show(getFragmentManager(), "");
    }

    /**
     * Sends the key of the pressed risk button as mutualValue, together with the account and trade
     * password.
     */
    private void sendRiskConfirm(String trustLevel) {
        app.mTradegpNet.setHandler(this.handler);

        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = trustLevel;
        app.mTradegpNet.querySdxG(sdxInfo);
    }

    /**
     * Suppressed while the server chooser is open. Any dialog already showing is closed and
     * replaced, so only one error dialog exists at a time. OK opens the server chooser, and cancel
     * just closes the dialog.
     */
    private void showErrorDialog(String message) {
        if (addrSelecting) {
            return;
        }
        try {
            if ((dialog != null) && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(context, "提示", message, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showTradeAddrChooser();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Drives the clear button from the account field: visible only while the field has text.
     */
    TextWatcher clearWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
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

    // 验证码类型
    private void showAuthModeDialog(SparseArray<GpTradeLoginFragment.ModeItem> modes) {
        int selectIndex = 0;
        String[] typeItems = new String[modes.size()];
        for (int i = 0; i < modes.size(); i++) {
            ModeItem modeItem = modes.get(i);
            if (modeItem.code == safeType)
                selectIndex = i;
            String label = modes.get(i).label;
            typeItems[i] = label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(typeItems, selectIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                app.spUtils.putInt("auth_code_gp", modes.get(position).code);
                safeType = modes.get(position).code;
                if (modes.get(position).code == 0) {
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
                authCheckButton.setText(item);
            }
        });
        dialog.show();
    }

    //账号类型
    private void showAccountTypeDialog(SparseArray<GpTradeLoginFragment.ModeItem> modes) {
        int selectIndex = 0;
        String[] typeItems = new String[modes.size()];
        for (int i = 0; i < modes.size(); i++) {
            ModeItem modeItem = modes.get(i);
            if (modeItem.code == accountType)
                selectIndex = i;
            String label = modes.get(i).label;
            typeItems[i] = label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(typeItems, selectIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                app.spUtils.putInt("account_type_gp", modes.get(position).code);
                accountType = modes.get(position).code;
                if (modes.get(position).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Hands the send to CallbackUtil.execute; the client IP is looked up inside that callback,
     * just before sending.
     */
    public void loginTrade(final String account, final String tradePwd, final int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendTradeLogin(account, tradePwd, accountType, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Builds the login request from the typed account, the saved phone, network and device
     * identifiers, branch code, a fixed client version, the device model and release, and the
     * config file version. Only safeType 4 sends the auth-code field as safePwd; other modes send
     * an empty one. After sending, the whole bean is serialized to JSON and stored encrypted under
     * gplogin_info.
     */
    private void sendTradeLogin(String loginAccount, String tradePwd, int accountType, String clientIp) {
        app.mTradegpNet.setHandler(handler);

        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = accountType;//登录类型
        tradeLoginBean.att = 0;
        tradeLoginBean.market = 0;//市场(默认为0)
        tradeLoginBean.account = loginAccount;//账户
        tradeLoginBean.tradePwd = tradePwd;//密码
        tradeLoginBean.phone = app.spUtils.getString2("phone");//绑定手机号
        tradeLoginBean.ip = clientIp;//IP地址
        tradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        tradeLoginBean.imei = app.IMEI;
        tradeLoginBean.imsi = app.IMSI;
        tradeLoginBean.iccid = app.ICCID;
        tradeLoginBean.lineNumber = app.LINENUMBER;
        tradeLoginBean.version = "V5.4.0.63(20210309)";
        tradeLoginBean.code_yyb = app.yybCode;//营业代码
        tradeLoginBean.phoneOs = Build.MODEL + ","
                + Build.VERSION.RELEASE;

        if (safeType == 4) {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = "";
        }

        tradeLoginBean.fileVersion = app.fileVersion;//当前配置文件版本
        app.mTradegpNet.login(tradeLoginBean);

        app.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(tradeLoginBean));
    }

    /**
     * The broker row opens QLSelectBrokersActivity; a broker change is applied in onEvent.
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
     * Returns a one-element list holding the first address that contains key, or the input list
     * itself when key is empty or nothing matches. Example: key "B" on ["A|x", "B|y"] gives
     * ["B|y"], while key "C" returns the input list unchanged.
     */
    private List<String> filterAddrs(List<String> addrs, String key) {
        List<String> filteredAddrs = new ArrayList<>();
        if (!TextUtils.isEmpty(key)) {
            for (String addr : addrs) {
                if (addr.contains(key)) {
                    filteredAddrs.add(addr);
                    break;
                }
            }
        }
        if (filteredAddrs.size() == 0) {
            return addrs;
        }
        return filteredAddrs;
    }
}
