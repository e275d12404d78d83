/*
 * Drives the stock-trading login screen. It loads broker, account-type, security-mode and branch
 * settings from preferences and config files into the form, validates the input, connects to a
 * trade server and sends the login request. Network replies arrive in handleResultMessage through
 * the handler set on app.mTradegpNet, so each send method re-registers that handler before calling
 * the network object. A successful reply copies the credentials into app.gpAccountInfo and may
 * pass through an account hint, a risk disclosure with a questionnaire fetch, or a forced password
 * change before loginGpTrade closes the screen. Fields such as accountName, tradePwd, safeType and
 * accountType are captured at click time and read again by those later callbacks.
 */
package com.sellalia.ui.lianchu.login;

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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 登录界面
 */
public class GpLoginFragment extends BaseFragment implements View.OnClickListener {
    /**
     * getLayoutId copies this into app, so after that both names refer to the same application
     * instance.
     */
    private QlMobileApp qlApp = QlMobileApp.getInstance();

    private static final String logTag = GpLoginFragment.class.getSimpleName();
    public PreferenceHelper iniHelper;
    public Gson gson = new Gson();
    private QlMobileApp app;
    /**
     * Candidate server addresses passed to connectTrade. initAdapter and applyBrokers set it
     * through filterAddresses, so it holds either the single saved address or the whole stored
     * list.
     */
    private List<String> addressList;
    private DialogUtils dialogUtils;
    /**
     * True only while the server chooser from showTradeAddressDialog is open. showErrorDialog
     * returns early meanwhile, so a further connection error does not stack a dialog over the
     * chooser. connectTrade, a choice in the chooser and its dismissal all reset it.
     */
    private boolean selectingAddress;

    /**
     * 用户，密码输入框
     */
    private EditText userEdit, pwdEdit;
    private Button loginButton;
    private TextView clearButton, minuteView;
    private TextView titleView, backView, brokersNameView;
    private ImageView brokersIconView;

    private LinearLayout loginLayout;
    private RelativeLayout accountTypeLayout;

    protected IniFile tradeIni;

    /**
     * 营业部选择
     */
    private ImageView branchIconView;
    private Spinner branchSpinner;
    private ImageView userIconView;
    private BranchAdapter branchAdapter = null;
    /**
     * Entries are "name,code" strings built in initBranchSpinner, with positions matching spinner
     * positions, and a blank config line leaves a null entry. The array is static, so every
     * instance of this fragment shares it, and BranchAdapter reads it directly.
     */
    private static String[] branchNames = null;
    /**
     * Set to 1 when the trade config asks for a branch and to -1 otherwise. saveBusinessCode
     * persists the branch position only when this is 1.
     */
    private int needBranch = -1;
    private String selectedBranch = "";
    /**
     * Spinner position of the selected branch. BranchAdapter.getView writes it, and it is saved
     * under "Busines_Code" so getBusinessCode can restore it next time.
     */
    private int selectedBranchIndex = -1;
    /**
     * Captured in onClick and read later by handler callbacks (the login request, the
     * machine-binding retry, account saving), so they hold the values of the latest login attempt.
     */
    private String tradePwd, accountName;

    /**
     * The full account number behind the masked text shown in userEdit. It is set from preferences
     * in initAdapter or from AccountManageActivity's result in onActivityResult.
     */
    private String zjAccount;

    /**
     * Dispatches clicks by view id. For the login button the checks run in this order: network,
     * empty account, empty password, captcha, then the READ_PHONE_STATE permission. Each failed
     * step returns before any connection is made.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_login_trade) {
            String account = userEdit.getText().toString().trim();
            tradePwd = pwdEdit.getText().toString().trim();
            /**
             * 检查手机网络情况
             */
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            }

            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            }
            // userEdit normally shows StringUtils.maskMiddle(zjAccount), so both the typed text
            // and zjAccount go to StringUtils.fallbackIfMasked to pick the account sent to the
            // server. This runs before the password check, so accountName is updated even when the
            // attempt stops there.
            accountName = StringUtils.fallbackIfMasked(account, zjAccount);
            if (TextUtils.isEmpty(tradePwd)) {
                showToast("输入密码不能为空！");
                return;
            }
            if (!checkAuthCode()) {
                return;
            }
            // Device identifiers are read only when the permission is held. Otherwise request code
            // 122 is issued and onRequestPermissionsResult continues the login, so connectTrade
            // runs on either path.
            if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(getActivity());
                app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                connectTrade(addressList);

            }
        } else if (viewId == R.id.layout_logingp_on) {
            // A new popup is built on every click and shown near the bottom of loginLayout. Its
            // listener writes the chosen minutes to the label, to preferences under
            // "ProgressTimeGP_progress" and to app.ProgressTimeGP; initAdapter reads that same key
            // back.
            progressPopup = new LoginProgressPopup(getActivity(), 1);
            progressPopup.setAnimationStyle(R.style.PopupAnimation);
            if (progressPopup.isShowing()) {
                progressPopup.dismiss();
            } else {
                progressPopup.showAtLocation(loginLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                progressPopup.isShowing();
                progressPopup.setListener(time -> {
                    minuteView.setText(time + "分钟");
                    app.spUtils.putEncryptedString("ProgressTimeGP_progress", time);
                    app.ProgressTimeGP = time;
                });
            }
        } else if (viewId == R.id.iv_yyb2) {//营业部点击
            // The branch icon opens the spinner's dropdown as if the spinner itself were tapped.
            branchSpinner.performClick();
        } else if (viewId == R.id.iv_user) {
            // Request code 1 is also used by the SMS screen opened in getLayoutId.
            // onActivityResult tells the two apart only by result code, and a cancel from either
            // finishes the host activity.
            Intent intent1 = new Intent(getActivity(), AccountManageActivity.class);
            intent1.putExtra("from_which_page_account", 14);
            startActivityForResult(intent1, 1);
        } else if (viewId == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (viewId == R.id.iv_accType) {//更换账户类型
            // With one type or none there is nothing to switch to, so no chooser is shown. The
            // security-mode button below follows the same rule.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (viewId == R.id.bt_check) {
            if (authCodeTypes.size() <= 1) {
                return;
            }
            showAuthTypeDialog(authCodeTypes);
        } else if (viewId == R.id.tv_clear) {
            // Emptying the field triggers userTextWatcher, which hides this clear button again.
            userEdit.setText("");
        }
    }

    /**
     * Continues the login that onClick deferred with request code 122. When permission is denied,
     * fixed placeholder strings replace IMEI and IMSI and the SIM fields are emptied. connectTrade
     * runs in both cases, so a refusal never stops the login.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(getActivity());
                    app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    connectTrade(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(addressList);
                }
                break;
        }
    }

    /**
     * Binds the views of the layout from getLayoutId. It reads iniFile and app, which getLayoutId
     * assigns, so that method must run first. authCodeMode comes from the "LoginAuthCode" section
     * (default 0) and later decides whether the captcha row is shown. app.COUNTGP is loaded from
     * "GPACCOUNTVELUE" so saveGpAccount knows how many saved account slots to scan.
     */
    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);
        brokersNameView = rootView.findViewById(R.id.tv_qs);
        brokersIconView = rootView.findViewById(R.id.iv_qsicon);
        userEdit = rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginLayout = rootView.findViewById(R.id.layout_logingp_on);
        minuteView = rootView.findViewById(R.id.tv_logingp_minute);
        branchSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView branchText = rootView.findViewById(R.id.tv_yyb);
        accountTypeLayout = rootView.findViewById(R.id.rl_yyb_code);
        branchIconView = rootView.findViewById(R.id.iv_yyb2);
        userIconView = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeIcon = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);
        iniHelper = PreferenceHelper.getInstance(getActivity());
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = rootView.findViewById(R.id.bt_check);
        userEdit.addTextChangedListener(userTextWatcher);
        bindClickListeners();
    }

    /**
     * Broker selection is set up only when the ini value login/qsdm is exactly 0. A missing value
     * gives -1 and returns like any fixed code. A saved nonzero "brokers_code" is rebuilt into
     * app.mBrokersInfo and applied, which also loads addresses and account types. The broker row
     * gets its click listener only when no broker is set or no trade login is active.
     */
    public void initBrokers() {
        // 配置了固定券商时不显示券商选择
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            applyBrokers(app.mBrokersInfo);
        } else {
            brokersNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this); // 更换账户类型
        //如果已经选中并登陆则不能点击选择券商
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokersClickListener);
        }
    }

    /**
     * Registers this fragment as the click handler for the form's views. onClick then tells the
     * views apart by id.
     */
    protected void bindClickListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        accountTypeLayout.setOnClickListener(this);
        branchIconView.setOnClickListener(this);
        userIconView.setOnClickListener(this);
        userIconView.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this); // 更换账户类型
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * Builds the trade network object from the given addresses and starts connecting. Results come
     * back through handler into handleResultMessage. selectingAddress is cleared first so that a
     * failure can show its dialog again. When initGpTradeNet leaves mTradegpNet null, the loading
     * indicator is removed and nothing is sent. The checkWorker result picks between
     * connectWithVersion and connectTrade with a fixed version string.
     */
    private void connectTrade(List<String> addressList) {
        selectingAddress = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(addressList);
        if (app.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(logTag, "是否断开连接：" + app.mTradegpNet.checkWorker());
        if (!app.mTradegpNet.checkWorker()) {
            app.mTradegpNet.connectWithVersion();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Handles a BrokersEvent on the main thread and ignores a null broker. Otherwise the broker is
     * applied to the form, and its code and name are persisted so initBrokers restores them on the
     * next launch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) return;
        applyBrokers(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }

    /**
     * Reports the risk-dialog button key for the interactive disclosure mode. Like the other send
     * helpers, it reads account and password from gpAccountInfo, which is filled only after a
     * successful login reply.
     */
    private void sendMutualValue(String mutualValue) {
        qlApp.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = qlApp.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = qlApp.gpAccountInfo.mBasicInfo.PassWord;
        info.mutualValue = mutualValue;
        qlApp.mTradegpNet.querySdxG(info);
    }

    /**
     * First character of the second comma field of QQBIniURL. checkRiskInfo sets it, and it is
     * reused by all three questionnaire requests and passed to RiskCheckActivity.
     */
    private String protocolIndex; // 问卷索引

    /**
     * Starts the questionnaire chain. handleResultMessage then calls sendRiskQuestions on arg1 36
     * and sendRiskAnswers on arg1 37, and opens RiskCheckActivity on arg1 39.
     */
    private void sendProtocolIndex(String protocolIndex) {
        qlApp.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = qlApp.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = qlApp.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protocolIndex;
        qlApp.mTradegpNet.querySdxE(info);
    }

    /**
     * Filled with numbered titles on arg1 36, given option codes on arg1 37 and passed as a
     * Serializable to RiskCheckActivity on arg1 39. It is cleared only at the start of arg1 36.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>(); // 风险测评问题

    private void sendRiskQuestions(String protocolIndex) {
        qlApp.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = qlApp.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = qlApp.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protocolIndex;
        qlApp.mTradegpNet.querySdxD(info);
    }

    private void sendRiskAnswers(String protocolIndex) {
        qlApp.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = qlApp.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = qlApp.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protocolIndex;
        qlApp.mTradegpNet.querySdxB(info);
    }

    /**
     * Shows a two-button prompt whose OK opens the server chooser, so the user can retry with
     * another address. A dialog already showing is cancelled and replaced, so only one exists at a
     * time, and nothing is shown while the chooser is open. Exceptions raised while showing are
     * logged, not thrown.
     */
    private void showErrorDialog(String errMsg) {
        if (selectingAddress) return;
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(context, "提示", errMsg, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickOk() {
                    //跳显示服务器地址对话框
                    showTradeAddressDialog();
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            DebugLog.logError(logTag + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Besides returning the layout, this sets app and iniFile, which findViews and later methods
     * need. When SmsSwitch/switch is 1 and no phone number is saved, AuthCodeActivity opens with
     * request code 1, and a cancel there finishes the activity in onActivityResult.
     */
    @Override
    public int getLayoutId() {
        app = qlApp;
        iniFile = app.getMIniFile();
        int smsSwitch = iniFile.getInt("SmsSwitch", "switch", 0);
        if (smsSwitch == 1) {
            String phone = app.spUtils.getString2("phone");
            if (TextUtils.isEmpty(phone)) {
                Intent entrustAuthCodePwdIntent = new Intent(getActivity(), AuthCodeActivity.class);
                entrustAuthCodePwdIntent.putExtra("from_which_page", 10);
                startActivityForResult(entrustAuthCodePwdIntent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    /**
     * Fills the form after the views are bound: broker, account and security types, the saved
     * account (masked, with the cursor moved to its end), the captcha row, the session-length
     * label and the address list. loadAccountTypes runs after initBrokers, so it rebuilds the
     * types even when applyBrokers already did. filterAddresses narrows the stored addresses to
     * the one matching "select_addr_trade_gp" when it is found.
     */
    @Override
    public void initAdapter() {
        initBrokers();
        loadAccountTypes();
        titleView.setText(R.string.ql_gp_trade_login);
        String account = qlApp.spUtils.getString2("account_gp");
        if (!TextUtils.isEmpty(account)) {
            zjAccount = account;
            userEdit.setText(StringUtils.maskMiddle(account));
            userEdit.setSelection(userEdit.getText().toString().trim().length());
        }
        // Only mode 1 shows the captcha. refreshAuthCode draws the first code here so
        // checkAuthCode has a vcCode to compare against.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // A saved value wins and also overwrites app.ProgressTimeGP. Otherwise the label shows
        // whatever app.ProgressTimeGP already holds.
        String progressTime = app.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progressTime)) {
            minuteView.setText(progressTime + "分钟");
            app.ProgressTimeGP = progressTime;
        } else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }

        List<String> savedAddresses = app.spUtils.getStringList("addr_trade_gp");
        String selectedAddr = app.spUtils.getString2("select_addr_trade_gp");
        this.addressList = filterAddresses(savedAddresses, selectedAddr);
    }

    /**
     * Sends a password change with the logged-in account and password from gpAccountInfo;
     * modfiyType selects which password, and modfiyPwd passes 4. handleResultMessage treats arg1
     * 25 as the success reply.
     */
    private void sendModifyPwd(String pwd, String newPwd, int modfiyType) {
        app.mTradegpNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = pwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = modfiyType;
        app.mTradegpNet.changePassword(modfiyPwdBean);
    }

    /**
     * Command password for the current attempt. It is read from authCodeEdit before each login
     * request and replaced by the new value in modfiyPwd, so arg1 25 copies only a confirmed
     * change into gpAccountInfo.
     */
    private String commandPwd;

    /**
     * Counts matches by restarting indexOf one character after each hit, so overlapping matches of
     * a longer sub are counted too. Example: "a|b|c" with "|" finds index 1, then 3, then -1,
     * giving 2. applyBrokers uses this count as the number of addrN keys to try.
     */
    private int countOccurrences(String str, String sub) {
        int count = 0;

        // 从 -1 开始以确保第一次 indexOf 从 0 开始
        int index = -1;

        // 使用 while 循环和 indexOf 方法查找子串
        while ((index = str.indexOf(sub, index + 1)) != -1) {
            count++;
        }

        return count;
    }

    /**
     * Central receiver for replies from app.mTradegpNet. For msg.what 100, arg1 selects the step:
     * 0 sends the account login, 1 is a successful login, and 25, 36, 37 and 39 continue the
     * password and questionnaire flows. 107, 102 and 205 report failures. 107 and 205 always
     * remove the loading indicator and draw a new captcha, so a retry needs a fresh code.
     */
    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // The connection is ready. Password and command password are read again from the
                // fields, not taken from the click, and the login request is sent with the
                // captured account and type.
                if (msg.arg1 == 0) {
                    tradePwd = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    loginTrade(accountName, tradePwd, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    // These values are copied into gpAccountInfo because the later requests
                    // (password change, questionnaire, mutual value) read account and password
                    // from there, not from the fragment.
                    app.gpAccountInfo.mBasicInfo.safeType = safeType;
                    app.gpAccountInfo.mBasicInfo.accountType = accountType;
                    app.gpAccountInfo.mBasicInfo.PassWord = tradePwd;
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    // With gpSdxEnable, any account hint is shown first and checkRiskInfo runs
                    // when its button is pressed. Without it the risk steps are skipped and
                    // proceedLogin decides between a password change and finishing the login.
                    if (this.qlApp.gpSdxEnable) {
                        String hintInfo = qlApp.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(hintInfo)) {
                            final Bundle args = new Bundle();
                            args.putString("dialog_content", hintInfo);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
                            dialog.setButtonListener(button -> {
                                dialog.dismiss();
                                checkRiskInfo();
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            checkRiskInfo();
                        }
                    } else {
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) { // 修改认证口令成功
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    // commandPwd holds the value set in modfiyPwd, so the confirmed new password
                    // replaces the old one before the login is completed.
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    loginGpTrade();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                } else if (msg.arg1 == 36) { // 取试题信息
                    DebugLog.logError(logTag, "handlerRecvMsg: 取试题信息成功");
                    RecordSet rs = (RecordSet) msg.obj;
                    this.riskQuestions.clear();
                    int count = rs.getCount();
                    for (int i = 0; i < count; i++) {
                        // getNumber(i) is called for each record before fields 682 and 685 are
                        // read, because those reads take no record index. Each title gets its
                        // 1-based position as a prefix, so the third record becomes "3、" plus its
                        // text.
                        rs.getNumber(i);
                        int questcode = rs.getLength(682);
                        String questTitle = rs.getText(685);
                        RiskCheckData questItem = new RiskCheckData();
                        questItem.questNo = questcode;
                        questItem.orderNum = i + 1;
                        questItem.title = questItem.orderNum + "、" + questTitle;
                        this.riskQuestions.add(questItem);
                    }
                    sendRiskQuestions(protocolIndex);
                } else if (msg.arg1 == 37) { // 取答案信息
                    DebugLog.logError(logTag, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet rs = (RecordSet) msg.obj;
                    int count = rs.getCount();
                    for (int i = 0; i < count; i++) {
                        rs.getNumber(i);
                        // Options are matched to questions by number through
                        // RiskCheckData.getDataFromQuestNo. An option whose question is not in
                        // riskQuestions is dropped.
                        String quseSubCode = rs.getText(687);
                        int queseNo = rs.getLength(682);
                        RiskCheckData questItem = RiskCheckData.getDataFromQuestNo(queseNo, riskQuestions);
                        if (questItem != null) {
                            questItem.chooseItem.add(quseSubCode);
                        }
                    }
                    sendRiskAnswers(protocolIndex);
                } else if (msg.arg1 == 39) { // 取试卷信息
                    DebugLog.logError(logTag, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet rs = (RecordSet) msg.obj;
                    String paperTitle = rs.getText(693);
                    try {
                        // The paper title, protocolIndex and the collected questions go to
                        // RiskCheckActivity with from_where 2. An exception while starting it is
                        // only printed.
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 107:
                // Connection failure: isGpLogin is cleared. arg1 1 offers the server chooser
                // through showErrorDialog; otherwise a String payload is shown as a toast.
                this.qlApp.isGpLogin = false;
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
                    String errMsg = (String) msg.obj;
                    // Retry rule: for configured broker code 34, a machine-binding error switches
                    // safeType to 1 and sends the login again without removing the loading
                    // indicator. Because of the safeType != 1 check, this retry happens at most
                    // once, and a second identical error gets the normal handling.
                    int businessCode = this.qlApp.getMIniFile().getInt("login", "qsdm", 0);
                    if (businessCode == 34 && errMsg.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginTrade(accountName, tradePwd, accountType); // 再次调用登录
                        return;
                    }
                    dismissLoading();
                    // A connection-failure text leads to the server-chooser prompt instead of a
                    // plain message. Other texts show a message dialog only when no error dialog
                    // is already visible.
                    if (errMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (dialogUtils == null || !dialogUtils.isShowing()) {
                        showMessageDialog((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 205:
                dismissLoading();
                // Separates a server problem from a lost network: with the network available the
                // chooser prompt is offered, otherwise only a toast is shown.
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
     * Validates the password-change dialog in this order: old, new, confirmation, then whether new
     * and confirmation match. The first failing check shows a toast and nothing is sent. view is
     * the inflated dialog layout, so the ids are looked up inside it.
     */
    public void modfiyPwd(View view) {
        EditText oldPwdEdit = view.findViewById(R.id.et_pwd);
        EditText newPwdEdit = view.findViewById(R.id.et_newPwd);
        EditText confirmPwdEdit = view.findViewById(R.id.et_confirmPwd);
        String pwd = oldPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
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
        // Stored before sending so that the arg1 25 reply can put the new value into
        // gpAccountInfo.
        commandPwd = newPwd;
        sendModifyPwd(pwd, newPwd, 4);
    }

    /**
     * Both activities started here use request code 1, so only resultCode is checked. A cancel
     * from either finishes the host activity. Result 577 returns the chosen account, which is kept
     * in full in zjAccount and shown masked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == getActivity().RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 577) {
            zjAccount = data.getStringExtra("account_gp_zjzh");
            userEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            userEdit.setSelection(userEdit.getText().toString().trim().length());
        }
    }

    /**
     * loginType "1" in the login reply forces the command-password change dialog, and the login
     * completes on that change's success reply (arg1 25). Any other value completes the login
     * directly.
     */
    private void proceedLogin() {
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            loginGpTrade();
        }
    }

    /**
     * Final step of a login. It marks the app logged in, remembers the account and updates the
     * saved-account list. It posts a sticky LoginEvent(2, 3), so subscribers that register later
     * still receive it, then records time and branch, starts the heartbeat on a new thread and
     * closes the activity.
     */
    private void loginGpTrade() {
        app.isGpLogin = true;
        app.spUtils.putEncryptedString("account_gp", accountName);
        saveGpAccount();
        EventBus.getDefault().postSticky(new LoginEvent(2, 3));
        saveLoginTime();
        saveBusinessCode();
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
            }
        }).start();
        getActivity().finish();
    }

    /**
     * Code sent as the login type. loadAccountTypes and the account-type dialog set it.
     */
    private int accountType;

    /**
     * Reads account types and security modes from the broker's trade config as "|"-separated
     * entries. Each entry is split on commas into a label and an integer code and stored at keys
     * 0..n-1. Splitting an empty string yields one empty entry, so accountTypes always has key 0
     * and the get(0) fallback always finds an item. A saved "account_type_gp" wins over the first
     * entry. Code 7 labels the field as customer number, any other code as fund account. The
     * method ends by setting up the security-mode views and the branch spinner.
     */
    private void loadAccountTypes() {
        if (this.tradeCfg == null) {
            this.tradeCfg = app.getTradeCfg();
        }
        String accTypeStr = tradeCfg.getValue("login", "账号类型", "");
        String authTypeStr = tradeCfg.getValue("login", "安全方式", "");
        // The config version is kept on app so sendTradeLogin can send it as fileVersion.
        this.app.fileVersion = tradeCfg.getValue("base", "ver", "");
        String accTypeNames[] = accTypeStr.split("\\|");
        accountTypes.clear();
        if (accTypeNames.length > 0) {
            for (int i = 0; i < accTypeNames.length; i++) {
                TypeItem typeItem = new TypeItem();
                typeItem.label = StringUtils.extractToken(accTypeNames[i], 1, ',');
                typeItem.code = StringUtils.parseIntAtIndex(accTypeNames[i], 2, ',');
                StringUtils.parseIntAtIndex(accTypeNames[i], 3, ',');
                accountTypes.put(i, typeItem);
            }
        }
        int accountType = this.app.spUtils.getIntWithDefault("account_type_gp", -1);
        if (accountType == -1) {
            accountType = accountTypes.get(0).code;
        }
        if (accountType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        this.accountType = accountType;
        String authTypeNames[] = authTypeStr.split("\\|");
        this.authCodeTypes.clear();
        if (accTypeNames.length > 0) {
            for (int i = 0; i < authTypeNames.length; i++) {
                TypeItem typeItem = new TypeItem();
                typeItem.label = StringUtils.extractToken(authTypeNames[i], 1, ',');
                typeItem.code = StringUtils.parseIntAtIndex(authTypeNames[i], 3, ',');
                StringUtils.parseIntAtIndex(authTypeNames[i], 2, ',');
                this.authCodeTypes.put(i, typeItem);
            }
        }
        loadAuthCodeTypes();
        initBranchSpinner();
    }

    /**
     * Security-mode code. 0 uses the on-screen captcha checked by checkAuthCode, 4 sends the
     * field's text with the login, and the 102 retry may set it to 1.
     */
    private int safeType;

    /**
     * Keeps one saved entry per account name. Slots GP_Account0..GP_Account<COUNTGP> are scanned
     * and the first whose accName matches is removed; saveAccountInfo then writes a new slot and
     * the counter is persisted. Example: with COUNTGP 2 and a match in slot 1, slot 1 is removed,
     * the account goes to GP_Account3 and "GPACCOUNTVELUE" becomes 3.
     */
    private void saveGpAccount() {
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, iniHelper, "GP_Account" + i) != null
                    && TextUtils.equals(AccountStore.loadAccount(gson, iniHelper, "GP_Account" + i).accName, accountName)) {
                AccountStore.removeAccount(iniHelper, "GP_Account" + i);
                break;
            }
        }
        this.saveAccountInfo();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * Chooses the security mode and shapes the code field. Code 0 gives numeric input with the
     * captcha image visible. Any other code hides the image and makes the field a cleared numeric
     * password. With a single mode its code is forced, and the switch button is hidden for code 0.
     * With several modes, the saved "auth_code_gp" (or the first code) picks the label shown on
     * the button.
     */
    private void loadAuthCodeTypes() {
        int count = authCodeTypes.size();
        if (count <= 0) return;
        int safeType = app.spUtils.getIntWithDefault("auth_code_gp", -1);
        if (safeType == -1) {
            safeType = authCodeTypes.get(0).code;
        }
        if (authCodeTypes.size() == 1) {
            safeType = authCodeTypes.get(0).code;
            if (authCodeTypes.get(0).code == 0) {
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
                checkButton.setText(authCodeTypes.get(0).label);
            }
        } else {
            for (int i = 0; i < authCodeTypes.size(); i++) {
                if (authCodeTypes.get(i).code == safeType) {
                    checkButton.setText(authCodeTypes.get(i).label);
                    break;
                }
            }
            if (safeType == 0) {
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
        this.safeType = safeType;
    }

    /**
     * Stores the spinner position rather than the branch code, so getBusinessCode can select it
     * again. Nothing is saved when no branch is required.
     */
    private void saveBusinessCode() {
        if (needBranch == 1) { // 需要选择营业部
            app.spUtils.putInt("Busines_Code", selectedBranchIndex);
        }
    }

    /**
     * COUNTGP is incremented before writing, so the account goes to the next slot number. The
     * shareholder accounts from the login reply are copied in as Shares entries.
     */
    private void saveAccountInfo() {
        this.app.COUNTGP++;
        Account ac = new Account();
        String account = this.accountName;
        String password = this.tradePwd;
        ac.accName = account;//用户名
        ac.accPwd = password;
        for (AccountInfo.StockHolderInfo item : this.app.gpAccountInfo.gdzhList) {
            String gdzh = item.gdzh;
            Shares sh = new Shares();
            sh.shaName = gdzh;
            ac.lst.add(sh);
        }
        AccountStore.saveAccount(ac, gson, iniHelper, "GP_Account" + this.app.COUNTGP);
    }

    /**
     * Stores the local time of the login, formatted as "yyyy-MM-dd HH:mm:ss", under
     * "login_time_gp".
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        DebugLog.logError("当前时间：" + dateString);
        app.spUtils.putEncryptedString("login_time_gp", dateString + "");
    }

    /**
     * Shows the branch row only when the config value is "yes". Lines dep1..depN are read from the
     * trade_zhongtai section, where N is DepAccount, and each is stored as "name,code" at index
     * N-1. An empty line leaves a null slot, which BranchAdapter shows as an empty row. The
     * spinner then reselects the saved position.
     */
    private void initBranchSpinner() {
        if (this.tradeCfg == null) {
            this.tradeCfg = app.getTradeCfg();
        }
        String supportVill = this.tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(supportVill, "yes")) {
            this.needBranch = 1;
        } else {
            this.needBranch = -1;
        }
        if (this.needBranch == 1) {
            this.accountTypeLayout.setVisibility(View.VISIBLE);
            tradeIni = app.getTradZtMIniFile();
            int depCount = tradeIni.getInt("trade_zhongtai", "DepAccount", 0);
            branchNames = new String[depCount];
            for (int i = 0; i < depCount; i++) {
                int depId = i + 1;
                String depLine = tradeIni.getValue("trade_zhongtai", "dep" + depId, "");
                if (depLine.length() > 0) {
                    String depName = StringUtils.extractToken(depLine, 1, ',');
                    int code = StringUtils.parseIntAtIndex(depLine, 3, ',');
                    branchNames[i] = depName + "," + code;
                }
            }
            this.branchAdapter = new BranchAdapter();
            this.branchSpinner.setAdapter(branchAdapter);

            // 选中上次保存的营业部
            this.branchSpinner.setSelection(this.getBusinessCode());

        } else {
            this.accountTypeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the position that saveBusinessCode stored under "Busines_Code", used as the
     * spinner's starting selection.
     */
    private int getBusinessCode() {
        String businessCode = app.spUtils.getInt("Busines_Code") + "";
        if (!TextUtils.isEmpty(businessCode)) {
            return app.spUtils.getInt("Busines_Code");
        }
        return 0;
    }

    /**
     * Lists the stored addresses, using each one's second '|' field as its display name, and marks
     * and preselects the one equal to app.mConnectAddress.gpAddress. Choosing an entry connects
     * with a one-element list holding only that address. Nothing is shown when no addresses are
     * stored.
     */
    private void showTradeAddressDialog() {
        final String ITEM_FORMAT = " (当前连接服务器)";

        List<String> serverAddrList = app.spUtils.getStringList("addr_trade_gp");
        String selectedAddr = app.mConnectAddress.gpAddress;
        if (serverAddrList == null || serverAddrList.size() < 1) {
            return;
        }
        List<String> items = new ArrayList<String>();
        int i = 0;
        int selectedIdx = 0;
        for (String item : serverAddrList) {
            // 每项第二个字段是名称
            String name = StringUtils.extractToken(item, 2, '|');
            if (TextUtils.equals(item, selectedAddr)) {
                name = name + ITEM_FORMAT;
                selectedIdx = i;
            }
            items.add(name);
            i++;
        }
        final List<String> addresses = serverAddrList;
        selectingAddress = true;
        SingleChoiceDialog choiceDialog = new SingleChoiceDialog(context);
        choiceDialog.setDialogTitle("选择交易服务器");
        choiceDialog.setData(items, selectedIdx, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String item, int index) {
                List<String> addr_list = new ArrayList<String>();
                addr_list.add(addresses.get(index));
                DebugLog.logInfo("address==选择==>" + addr_list.get(0));
                connectTrade(addr_list);
                selectingAddress = false;
            }
        });
        choiceDialog.setOnDismissListener(d -> selectingAddress = false);
        choiceDialog.show();
    }

    /**
     * Opens the command-password change form. Its confirm action runs modfiyPwd on the inflated
     * view, which sends the request once the fields pass validation.
     */
    private void showChangePwdDialog() {
        View dialogEntrustAuthCodePwdView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(dialogEntrustAuthCodePwdView, (item, position) -> GpLoginFragment.this.modfiyPwd(dialogEntrustAuthCodePwdView));
        dialog.show();
    }

    /**
     * Preselects the mode whose code equals safeType, or position 0 if none matches. A pick is
     * saved under "auth_code_gp" and applied to safeType at once. Choosing code 0 also draws a new
     * captcha so checkAuthCode has a fresh value.
     */
    private void showAuthTypeDialog(SparseArray<TypeItem> authCodes) {
        String[] items = new String[authCodes.size()];
        int selectedPostion = 0;
        for (int i = 0; i < authCodes.size(); i++) {
            if (authCodes.get(i).code == safeType) {
                selectedPostion = i;
            }
            items[i] = authCodes.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(items, selectedPostion, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int index) {
                app.spUtils.putInt("auth_code_gp", authCodes.get(index).code);
                safeType = authCodes.get(index).code;
                if (authCodes.get(index).code == 0) {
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
                checkButton.setText(item);

            }
        });
        dialog.show();
    }

    /**
     * Same pattern for account types. The current accountType is preselected, and a pick is saved
     * under "account_type_gp", used for the next login request and shown in the field label.
     */
    private void showAccountTypeDialog(SparseArray<TypeItem> accountTypes) {
        String[] items = new String[accountTypes.size()];
        int selectedPostion = 0;
        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).code == accountType) {
                selectedPostion = i;
            }
            items[i] = accountTypes.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(items, selectedPostion, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int index) {
                app.spUtils.putInt("account_type_gp", accountTypes.get(index).code);
                accountType = accountTypes.get(index).code;
                if (accountTypes.get(index).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();

    }

    /**
     * Runs sendTradeLogin through CallbackUtil.execute with the local IP address.
     * handleResultMessage treats what 100 with arg1 1 as a successful login.
     */
    public void loginTrade(final String accountName, final String tradePwd, final int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendTradeLogin(accountName, tradePwd, accountType, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Builds the login request from the form values and the device details gathered in onClick or
     * onRequestPermissionsResult. Only safeType 4 sends the text of authCodeEdit as safePwd; every
     * other mode sends an empty one. The branch code comes from app.yybCode, which BranchAdapter
     * sets. After sending, the whole bean is serialized with Gson and stored under "gplogin_info".
     */
    private void sendTradeLogin(String account, String password, int accountType, String ip) {
        app.mTradegpNet.setHandler(this.handler);
        TradeLoginBean loginBean = new TradeLoginBean();
        loginBean.type = accountType;
        loginBean.att = 0;
        loginBean.market = 0;
        loginBean.account = account;
        loginBean.tradePwd = password;
        loginBean.phone = app.spUtils.getString2("phone");
        loginBean.ip = ip;
        loginBean.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        loginBean.imei = app.IMEI;
        loginBean.imsi = app.IMSI;
        loginBean.iccid = app.ICCID;
        loginBean.lineNumber = app.LINENUMBER;
        loginBean.version = "V5.4.0.63(20210309)";
        loginBean.code_yyb = app.yybCode;
        loginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (safeType == 4) {
            loginBean.safeType = safeType;
            loginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            loginBean.safeType = safeType;
            loginBean.safePwd = "";
        }
        loginBean.fileVersion = app.fileVersion;
        app.mTradegpNet.login(loginBean);
        app.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(loginBean));
    }

    /**
     * Applies a broker's name and icon. The icon is "appicon_<qsdm>" from mipmap; getIdentifier
     * returns 0 when that resource is missing, which selects login_icon. Addresses come from the
     * saved "addr_list" and the bundled brokers.cfg asset and are merged in a HashSet, so
     * duplicates disappear and order is not kept. Finally the trade config is reloaded for this
     * broker and the account types are rebuilt.
     */
    private void applyBrokers(BrokersInfo info) {
        brokersNameView.setText(info.qsName);
        this.app.mBrokersInfo = info;
        String imageName = "appicon_" + info.qsdm;
        int imgId = getResources().getIdentifier(imageName, "mipmap", context.getPackageName());
        DebugLog.logInfo(logTag, "imgId:" + imgId);
        brokersIconView.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        HashSet<String> addressSet = new HashSet<String>();

        // 在券商数据里找
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(logTag, "serverAddrList=" + serverAddrList);
            // Keys addr1..addrN are tried, where N is the number of '|' characters, and reading
            // stops at the first missing key. Only entries that contain the broker name and do not
            // contain "期权" are kept. Example: with three '|' characters, addr1 to addr3 are read.
            int addrCount = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= addrCount; i++) {
                String fmt = "addr" + i;
                String addr = StringUtils.extractField(serverAddrList, fmt, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                // 用券商名过滤
                if (!addr.contains(info.qsName) || addr.contains("期权")) continue;
                DebugLog.logInfo(logTag, "serveraddr:" + addr);
                addressSet.add(addr);
            }
        }

        // 在配置文件中找
        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readAsset(context, "brokers.cfg"));
        String addrList = iniFile.getValue("addr_list", "add", "");
        DebugLog.logInfo(logTag, "addrList=" + addrList);
        int addrCountLocal = countOccurrences(addrList, "|");
        for (int i = 1; i <= addrCountLocal; i++) {
            String fmt = "addr" + i;
            String addr = StringUtils.extractField(addrList, fmt, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            // 用券商名过滤
            if (!addr.contains(info.qsName) || addr.contains("期权")) continue;
            DebugLog.logInfo(logTag, "localaddr:" + addr);
            addressSet.add(addr);
        }

        List<String> addressStringList = new ArrayList<>();
        addressStringList.addAll(addressSet);
        for (String addr : addressStringList) {
            DebugLog.logInfo(logTag, "Final addr--->" + addr);
        }
        // The merged list replaces "addr_trade_gp", which showTradeAddressDialog lists.
        // addressList is then narrowed to the saved selection if it is present.
        app.spUtils.putStringList(addressStringList, "addr_trade_gp");
        addressList = filterAddresses(addressStringList, app.spUtils.getString2("select_addr_trade_gp"));
        //加载交易配置文件
        DebugLog.logInfo(logTag, "读取配置文件:trade_server" + info.qsdm + ".ini");
        app.resetConfigurationFile();
        this.tradeCfg = app.getTradeCfg();
        loadAccountTypes();
    }

    /**
     * Shows the risk disclosure when RiskInfo is set, using MutualInfo as the button definition,
     * and routes the pressed key by ForceRiskBJ; without RiskInfo the login proceeds at once. Key
     * "0" stays on this screen and keys "1" and "2" proceed. Keys "3" and "4" open QQBIniURL in a
     * browser when it starts with http and otherwise fetch the questionnaire. In mode "2", when
     * MutualBJ is "1", the key is first reported with sendMutualValue.
     */
    private void checkRiskInfo() {
        String riskInfo = this.qlApp.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            final Bundle args = new Bundle();
            args.putString("dialog_content", riskInfo);
            args.putString("dialog_button", this.qlApp.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
            final String forceRiskBJ = this.qlApp.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(button -> {
                dialog.dismiss();
                if (TextUtils.isEmpty(forceRiskBJ) || "0".equals(forceRiskBJ)) {
                    // 普通按钮模式，直接进登录流程
                    if ("0".equals(button.key)) {
                        return;
                    }
                    proceedLogin();
                }
                if ("1".equals(forceRiskBJ)) { // 强制风险揭示
                    if ("0".equals(button.key)) {
                        return;
                    }
                    // 继续登录
                    if ("1".equals(button.key) || "2".equals(button.key)) {
                        proceedLogin();
                    }
                    // 打开详情链接或拉取风险测评
                    if ("3".equals(button.key) || "4".equals(button.key)) {
                        String url = this.qlApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(url)) {
                            String lower = url.toLowerCase();
                            if (lower.startsWith("http") || lower.startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri uri = Uri.parse(url);
                                intent.setData(uri);
                                this.startActivity(intent);
                            } else {
                                // A value that is not a web address is split on commas, and the
                                // first character of its second part becomes protocolIndex; for
                                // example, "x,12" gives "1".
                                String[] pairs = url.split(",");
                                protocolIndex = pairs[1].substring(0, 1);
                                DebugLog.logDebug(logTag, "mutualInfoClick: " + protocolIndex);
                                sendProtocolIndex(protocolIndex);
                            }
                        }
                    }
                }
                // 交互风险揭示
                String mutualBJ = this.qlApp.gpAccountInfo.mBasicInfo.MutualBJ;
                if ("2".equals(forceRiskBJ)) {
                    if ("0".equals(button.key)) {
                        if ("1".equals(mutualBJ)) {
                            sendMutualValue(button.key);
                        }
                        return;
                    }
                    // 继续登录
                    if ("1".equals(button.key) || "2".equals(button.key)) {
                        if ("1".equals(mutualBJ)) {
                            sendMutualValue(button.key);
                            proceedLogin();
                        } else {
                            proceedLogin();
                        }
                    }
                    // 打开详情链接或拉取风险测评
                    if ("3".equals(button.key) || "4".equals(button.key)) {
                        String url = this.qlApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(url)) {
                            String lower = url.toLowerCase();
                            if (lower.startsWith("http") || lower.startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri uri = Uri.parse(url);
                                intent.setData(uri);
                                this.startActivity(intent);
                            } else {
                                String[] pairs = url.split(",");
                                protocolIndex = pairs[1].substring(0, 1);
                                DebugLog.logDebug(logTag, "mutualInfoClick: " + protocolIndex);
                                sendProtocolIndex(protocolIndex);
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
     * Stays -1 until findViews reads the ini value. Only 1 shows the captcha row and enables the
     * check in checkAuthCode.
     */
    private int authCodeMode = -1;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private CaptchaGenerator vcGen = new CaptchaGenerator();
    private RelativeLayout authCodeLayout;
    /**
     * The code currently drawn on authCodeIcon, which checkAuthCode compares against.
     */
    private String vcCode;

    /**
     * Returns true without any check unless safeType is 0 and captcha mode is 1. In that case an
     * empty field or any difference from vcCode fails; the comparison is exact, and a mismatch
     * draws a new code.
     */
    private boolean checkAuthCode() {
        if (safeType != 0) return true;
        String authCode = this.authCodeEdit.getText().toString().trim();
        if (authCodeMode != 1) return true;
        if (authCode.length() < 1) {
            showMessageDialog("请输入验证码!");
            return false;
        }
        if (!vcCode.equals(authCode)) {
            showMessageDialog("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    /**
     * Shows the clear button only while the account field has text.
     */
    TextWatcher userTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Draws a new four-character code onto authCodeIcon. In debug builds the field is pre-filled
     * with the code when safeType is 0; otherwise the field is emptied.
     */
    private void refreshAuthCode() {
        vcCode = vcGen.generateCode(4);
        authCodeIcon.setBackgroundDrawable(vcGen.createCaptchaImage(vcCode));
        vcGen.createCaptchaImage(vcCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(vcCode);
            }
        } else {
            this.authCodeEdit.setText("");
        }
    }

    /**
     * Session-length popup, built again on each click of loginLayout.
     */
    LoginProgressPopup progressPopup;

    /**
     * One configured option: the label shown in the dialogs and the integer code that becomes
     * accountType or safeType.
     */
    private class TypeItem {
        public int code;
        public String label = "";
    }

    /**
     * Trade config of the current broker. loadAccountTypes and initBranchSpinner load it when it
     * is still null, and applyBrokers replaces it after resetConfigurationFile.
     */
    private IniFile tradeCfg = null;
    private SparseArray<TypeItem> accountTypes = new SparseArray<TypeItem>();
    private TextView accountTypeView;
    private Button checkButton;
    private SparseArray<TypeItem> authCodeTypes = new SparseArray<TypeItem>();

    /**
     * Spinner adapter over the static branchNames. getView has a side effect: when it draws the
     * selected position, it records selectedBranch, selectedBranchIndex and app.yybCode. The
     * branch code sent with the login therefore depends on the spinner having drawn that row.
     */
    private final class BranchAdapter extends BaseAdapter {
        @Override
        public final int getCount() {
            return branchNames == null ? 0 : branchNames.length;
        }

        @Override
        public final Object getItem(int position) {
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.textView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Entries have the form "name,code"; for "BranchA,3" the split gives ["BranchA","3"],
            // so the row shows "BranchA" and selecting it sets yybCode to "3". A null entry
            // becomes [""], and the null check stops branchType[1] from being read.
            String[] branchType = (branchNames[position] == null ? "" : branchNames[position]).split(",");
            if (position == branchSpinner.getSelectedItemPosition() && branchNames[position] != null) {
                selectedBranch = branchNames[position];
                selectedBranchIndex = position;
                app.yybCode = branchType[1];
            }
            holder.textView.setText((branchType[0] + ""));
            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }

    }

    /**
     * 券商选择点击事件
     */
    private View.OnClickListener brokersClickListener = new View.OnClickListener() {
        // Opens the broker picker. initBrokers attaches this listener only while no broker is set
        // or no trade login is active.
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            if (viewId == R.id.rl_account) {// 更换券商
                startActivity(new Intent(GpLoginFragment.this.context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Returns a new one-element list holding the first address that contains savedAddress. When
     * nothing is saved or nothing matches, it returns the input list itself rather than a copy.
     * Example: ["A|x","B|y"] with saved "B" gives ["B|y"], while saved "C" gives the original
     * list.
     */
    private List<String> filterAddresses(List<String> addrsFromTradeIni, String savedAddress) {
        List<String> addressList = new ArrayList<>();
        if (!TextUtils.isEmpty(savedAddress)) {
            for (String addr : addrsFromTradeIni) {
                if (addr.contains(savedAddress)) {
                    addressList.add(addr);
                    break;
                }
            }
        }
        if (addressList.size() == 0) {
            return addrsFromTradeIni;
        }
        return addressList;
    }

}
