/*
 * Drives the stock trading login screen: it loads the chosen broker, that broker's server
 * addresses and the account-type and security-method options from configuration, then collects the
 * account, password and an optional captcha or token code. A login tap checks the input and the
 * phone-state permission, then connects to the trade server; the connection's replies come back
 * through onMessage. onMessage sends the login request, copies the session values into the shared
 * account info and walks through the account-hint, risk and forced password-change dialogs. On
 * success the saved account list, login time and branch index are stored, the heartbeat starts and
 * the screen routes on fromPage before closing. Many fields are shared across these callbacks, so
 * the reply handlers depend on values set by the earlier steps.
 */
package com.sellalia.ui.wukuang.login;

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
import com.sellalia.common.bean.Shares;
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
 * Activity whose set-up is split across the overridden hooks initData, initParams, initOther and
 * initListener; onClick, onMessage, onActivityResult and onRequestPermissionsResult then carry the
 * login flow forward.
 */
public class WuKuangLoginForGPActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = WuKuangLoginForGPActivity.class.getSimpleName();
    /**
     * 启动页面
     */
    private int fromPage = -1;
    public Gson gson = new Gson();
    private TextView titleView;
    private TextView backView;
    private TextView brokerNameView;
    private ImageView brokerIconView;
    private EditText accountInput;
    private EditText pwdInput;
    private TextView accTypeView;
    private Button loginButton;
    /**
     * Preference store through which AccountStore reads and writes the GP_Account slots.
     */
    public PreferenceHelper prefs;
    //登录
    LoginProgressPopup loginPopup;
    private LinearLayout loginLayout;
    private TextView minuteView;
    //营业部代码部分
    private static String[] yybItems = null;
    private YybAdapter yybAdapter = null;
    private Spinner yybSpinner;
    /**
     * 1 when the trade config asks for a branch, else -1; saveBusinessCode stores the branch index
     * only when it is 1.
     */
    private int busineesFlag = -1;//是否显示营业部
    private RelativeLayout yybLayout;
    private ImageView yybArrowIcon, userIcon;
    private String yybCode = "";
    /**
     * Spinner position last recorded by YybAdapter.getView; it is saved as Busines_Code and fed
     * back to setSelection the next time the spinner is built.
     */
    private int yybIndex = -1;
    private EditText authCodeInput;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    // 保存是查询到的账号信息
    private String zjzh;
    /**
     * Number actually sent in the login request. zjzh holds the full number behind the masked
     * field text, while accountNo is resolved from the field and zjzh on each login tap and is the
     * name the account is saved under.
     */
    private String accountNo;
    private String pwd;
    /**
     * Captcha text last generated by refreshAuthCode; validateAuthCode compares the typed code
     * against it exactly, case included.
     */
    private String authCodeValue;
    /**
     * Read from LoginAuthCode/authcode. Only the value 1 shows the captcha layout and makes
     * validateAuthCode check the code.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private Button authCodeCheckButton;
    private IniFile tradeCfg = null;
    /**
     * Both arrays are keyed by position 0..n-1 in config order, so get(i) inside a size() loop
     * walks them like lists.
     */
    private SparseArray<AccountOption> accTypeOptions = new SparseArray<>();
    private SparseArray<AccountOption> authOptions = new SparseArray<>();
    protected IniFile zhongtaiIni;
    /**
     * Account-type code sent in the login request; code 7 switches the label to the
     * customer-number text.
     */
    private int accountType;
    /**
     * Security-method code: 0 is the image captcha, 4 sends the typed code as safePwd, and 1 is
     * forced by the bind retry in onMessage.
     */
    private int safeType;
    /**
     * Token or new password that is copied into mBasicInfo.CommandPassWord when a login reply or a
     * password-change reply arrives.
     */
    private String commandPwd;
    private TextView clearView;
    private QlMobileApp appInstance;
    /**
     * Shows the clear button only while the account field has text. afterTextChanged also fires
     * for setText calls, so programmatic fills update the button too.
     */
    TextWatcher userTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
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

    /**
     * One option parsed from the trade config: a display name plus the numeric code that is sent
     * to the server or stored as the default.
     */
    private class AccountOption {
        public int code;
        public String name = "";
    }

    @Override
    protected void initParams() {
        //启动页面
        Intent intent = getIntent();
        // This int extra decides where onLoginSuccess goes afterwards. With -1 none of its
        // branches match, so the screen just saves its data and closes.
        fromPage = intent.getIntExtra("from_which_page", -1);
        intent.getStringExtra("go_sy");

        // Defaults to 0 when the key is missing, which keeps the captcha layout hidden.
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);

        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIconView = findViewById(R.id.iv_qsicon);
        accountInput = findViewById(R.id.et_user);//账号
        pwdInput = findViewById(R.id.et_pwd);//密码
        accTypeView = findViewById(R.id.tv_type);//类型
        loginButton = findViewById(R.id.btn_login_trade);//登录
        loginLayout = findViewById(R.id.layout_logingp_on);//登陆等待
        minuteView = findViewById(R.id.tv_logingp_minute);//登陆等待时间
        yybSpinner = findViewById(R.id.spinner_yyb);//营业部 Spinner
        TextView yybTextView = findViewById(R.id.tv_yyb);//营业部
        yybLayout = findViewById(R.id.rl_yyb_code);//营业部
        yybArrowIcon = findViewById(R.id.iv_yyb2);//营业部 箭头
        userIcon = findViewById(R.id.iv_user);//账号管理
        authCodeInput = findViewById(R.id.et_authCode);//验证码/口令
        authCodeImage = findViewById(R.id.iv_authCode);//验证码 图片
        authCodeLayout = findViewById(R.id.rl_login_authcode);//验证码 布局
        clearView = findViewById(R.id.tv_clear);//清除账号按钮
        prefs = PreferenceHelper.getInstance(this);

        // Restores the saved-account count that saveGpAccount writes back under the same key, so
        // slot numbering continues across launches.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        authCodeCheckButton = findViewById(R.id.bt_check);//验证方式

        accountInput.addTextChangedListener(userTextWatcher);
    }

    /**
     * Every clickable control here is routed to onClick, which tells them apart by view id.
     */
    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybArrowIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authCodeCheckButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    @Override
    protected void initView() {
    }

    /**
     * initBrokers may call updateBroker, which itself reloads the options and the stored address
     * list. loadAccountOptions runs again here so the options match the current trade config even
     * when no broker is restored.
     */
    @Override
    protected void initListener() {
        initBrokers();
        loadAccountOptions();

        titleView.setText(R.string.ql_gp_trade_login);
        // An account passed by the caller wins. Otherwise fromPage 3 starts with an empty field,
        // and every other caller gets the last account that onLoginSuccess saved under account_gp.
        String zjzh1 = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(zjzh1)) {
            if (fromPage == 3) {
                zjzh1 = "";
            } else {
                zjzh1 = app.spUtils.getString2("account_gp");
            }
        }
        zjzh = zjzh1;
        // Only the masked form is shown; the full number stays in zjzh for the login tap to fall
        // back on.
        accountInput.setText(StringUtils.maskMiddle(zjzh1));
        accountInput.setSelection(accountInput.getText().toString().trim().length());
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // A saved wait time overrides the app default and is also copied into it, so the label and
        // app.ProgressTimeGP agree.
        String timer = app.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(timer)) {
            minuteView.setText(timer + "分钟");
            app.ProgressTimeGP = timer;
        } else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }
        List<String> addrs = app.spUtils.getStringList("addr_trade_gp");
        // 上次选择的地址
        String selectAddrs = app.spUtils.getString2("select_addr_trade_gp");
        // Computed last from the same stored keys updateBroker wrote, so this replaces the list
        // updateBroker set; connectTradeServer is later handed this list.
        addressList = filterAddresses(addrs, selectAddrs);
    }
    private DialogUtils dialogUtils;

    /**
     * True while the server chooser is open. showErrorDialog returns early during that time, so a
     * failed connection does not stack a second dialog over the chooser.
     */
    private boolean addressDialogShowing = false;
    private List<String> addressList;

    /**
     * Any dialog already showing is closed and replaced, so dialogUtils holds at most one error
     * dialog. Its OK button opens the server chooser, giving the user another address after a
     * failed connect.
     */
    private void showErrorDialog(String msg) {
        if (addressDialogShowing) return;
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(this, "提示", msg, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickOk() {
                    showServerAddressChooser();
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            // Exceptions while building or showing the dialog are only logged.
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }


    /**
     * Registers this screen's handler first so the reply reaches onMessage, whose arg1=25 branch
     * stores the new password and completes the login. The account and current trade password come
     * from mBasicInfo, which the arg1=1 branch filled.
     */
    private void modifyPassword(String pwd, String newPwd, int pwdType) {
        app.mTradegpNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = pwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = pwdType;
        app.mTradegpNet.changePassword(modfiyPwdBean);
    }


    /**
     * Clears the chooser flag and shows the loading view before building the connection from the
     * given addresses. If the app has no connection object afterwards, the loading view is removed
     * and the attempt stops. Otherwise the handler is set so the replies reach onMessage, and
     * checkWorker chooses between connectWithVersion and connectTrade.
     */
    private void connectTradeServer(List<String> addressList) {
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(addressList);
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);
        boolean yes = app.mTradegpNet.checkWorker();
        DebugLog.logInfo(TAG, "是否断开连接：" + yes);
        if (!app.mTradegpNet.checkWorker()) {
            app.mTradegpNet.connectWithVersion();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }
    /**
     * Reads the three fields of the dialog view. Each must be non-empty after trimming and the new
     * and confirm values must match; otherwise a toast is shown and nothing is sent.
     */
    public void modfiyPwd(View view){
        EditText etPwd = view.findViewById(R.id.et_pwd);//原密码
        EditText etNewPwd = view.findViewById(R.id.et_newPwd);//新密码
        EditText etConfirmPwd = view.findViewById(R.id.et_confirmPwd);//确认密码

        String pwd = etPwd.getText().toString().trim();
        // 旧密码
        if (TextUtils.isEmpty(pwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        //新密码
        String netPwd = etNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(netPwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        // 确认密码
        String payWdPwd = etConfirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(payWdPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(netPwd, payWdPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Kept so the arg1=25 reply in onMessage can store the new value as the command password.
        commandPwd = netPwd;
        modifyPassword(pwd, netPwd, 4);
    }
    /**
     * 修改口令弹窗
     */

    private void showChangePwdDialog() {
        // Shown from loginByType when loginType is "1". The confirm callback validates and sends
        // from the inflated view, so the fields are read at tap time, and the login is not marked
        // complete until the change reply arrives.
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String itemText, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled result from any child activity closes this login. Result 577 brings back an
        // account picked in account management. RESULT_OK from the risk check (101) finishes the
        // login flow.
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            // Stores the full returned number in zjzh and shows only its masked form, as
            // initListener does.
            zjzh = data.getStringExtra("account_gp_zjzh");
            accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            loginByType();
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Checks run in this order: network, non-empty account, non-empty password, captcha. The
        // first failure shows a message and stops.
        if (id == R.id.btn_login_trade) {
            String user = accountInput.getText().toString().trim();//账号
            pwd = pwdInput.getText().toString().trim();
            // 检查网络连通性
            boolean isNetworkAvailable = DeviceInfoUtil.isNetworkAvailable(this);
            if (!isNetworkAvailable) {
                showToast("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(user)) {
                this.showToastMessage("输入账户不能为空！");
                return;
            } else {
                // The field normally holds the masked form of zjzh, so both the typed text and
                // zjzh are passed in to decide the number that is sent and saved.
                accountNo = StringUtils.fallbackIfMasked(user, zjzh);
            }

            if (TextUtils.isEmpty(pwd)) {
                showToastMessage("输入密码不能为空！");
                return;
            }
            if (!validateAuthCode()) {
                //验证失败
                return;
            }

            // 手机设备权限控制
            int hasPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
            // Device identifiers are read only once READ_PHONE_STATE is granted. Otherwise the
            // request with code 122 is made, and onRequestPermissionsResult continues the connect
            // whichever way the user answers.
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                // These identifiers are later copied into the login request by sendTradeLogin.
                app.IMEI = DeviceInfoUtil.getImei(activity);
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                connectTradeServer(addressList);
            }
        } else if (id == R.id.layout_logingp_on) {
            // The popup lets the user pick the login wait time. The choice is shown in minutes,
            // saved encrypted under ProgressTimeGP_progress and read back by initListener on the
            // next launch.
            loginPopup = new LoginProgressPopup(this, 1);
            loginPopup.setAnimationStyle(R.style.PopupAnimation);
            if (loginPopup.isShowing()) {
                loginPopup.dismiss();
            } else {
                loginPopup.showAtLocation(this.loginLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                loginPopup.isShowing();
                loginPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String strResponse) {
                        minuteView.setText(strResponse + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeGP_progress", strResponse);
                        app.ProgressTimeGP = strResponse;
                    }
                });
            }
        } else if (id == R.id.tv_back) {
            // returnResult reports the cancel to the caller before the activity closes.
            returnResult();
            finish();
        } else if (id == R.id.iv_yyb2) {
            // The arrow forwards its tap to the spinner so that both open the same list.
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {
            // Account management returns a picked account with result code 577, which
            // onActivityResult handles.
            Intent intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 1);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // Both chooser buttons (this one and bt_check) open only when their option list has
            // two or more entries; with one entry there is nothing to pick.
            if (accTypeOptions.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accTypeOptions);
        } else if (id == R.id.bt_check) {
            if (authOptions.size() <= 1)
                return;

            showAuthOptionDialog(authOptions);
        } else if (id == R.id.tv_clear) {
            // Clearing the text also hides the clear button through userTextWatcher.
            accountInput.setText("");
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // When the SMS switch is on and no phone number is stored, the verification screen opens
        // first with request code 1; a cancelled result from it closes this login through
        // onActivityResult. The layout set below is the one initParams looks up its views in.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                Intent intent1 = new Intent(this, AuthCodeActivity.class);
                intent1.putExtra("from_which_page", 10);
                startActivityForResult(intent1, 1);
            }
        }
        setContentView(R.layout.ql_activity_login_gp);
        appInstance = QlMobileApp.getInstance();
    }

    /**
     * Broker handling runs only when login/qsdm in the ini file is exactly 0; any other value, or
     * the -1 default for a missing key, skips it. A stored broker code other than 0 is restored
     * with its name through updateBroker; otherwise the label asks the user to choose.
     */
    public void initBrokers() {
        if (iniFile.getInt("login", "qsdm", -1) != 0)
            return;

        if (app.spUtils.getInt("brokers_code")!= 0){
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            updateBroker(app.mBrokersInfo);
        }else {
            brokerNameView.setText("请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row stays tappable while no broker is set or the trade side is not logged in.
        // A tap opens the broker list, whose choice comes back as a BrokersEvent.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Runs on the main thread because it updates views. The code and name are persisted so
     * initBrokers restores this broker the next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) return;
        updateBroker(brokersInfo);
        app.spUtils.putInt("brokers_code",brokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name",brokersInfo.qsName);
    }

    /**
     * Shows the broker, rebuilds its stock trading address list, and reloads the trade config and
     * the option lists tied to it.
     */
    private void updateBroker(BrokersInfo brokersInfo) {
        brokerNameView.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;
        //更新券商icon
        String imgName = "appicon_" + brokersInfo.qsdm;
        int imgId = getResources().getIdentifier(imgName, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        brokerIconView.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        //分券商读取地址列表
        HashSet<String> addrList = new HashSet<>();
        // A HashSet merges the stored and bundled entries and drops duplicates, so the order of
        // targetList is not the order of either source.
        String LocalserverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(LocalserverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + LocalserverAddrList);
            // The number of '|' characters bounds how many keys addr1..addrN are tried; the loop
            // stops at the first key with no value.
            int addrCount = countOccurrences(LocalserverAddrList, "|");
            for (int i = 1; i <= addrCount; i++) {
                String keyName = "addr" + i;
                String keyValue = StringUtils.extractField(LocalserverAddrList, keyName, '=', ',');
                if (TextUtils.isEmpty(keyValue))
                    break;
                // Only entries that name the selected broker and do not contain "期权" are kept; the
                // whole entry is used as the address.
                if (keyValue.contains(brokersInfo.qsName) && !keyValue.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + keyValue);
                    addrList.add(keyValue);
                }
            }
        }
        // Entries bundled in the brokers.cfg asset are filtered with the same broker-name rule as
        // the stored ones.
        IniFile localIniFile = new IniFile();
        localIniFile.parse(localIniFile.readAsset(appContext, "brokers.cfg"));
        String addrs = localIniFile.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrs);
        int addrCount = countOccurrences(addrs, "|");
        for (int i = 1; i <= addrCount; i++) {
            String keyName = "addr" + i;
            String keyValue = StringUtils.extractField(addrs, keyName, '=', ',');
            if (TextUtils.isEmpty(keyValue))
                break;
            if (keyValue.contains(brokersInfo.qsName) && !keyValue.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:" + keyValue);
                addrList.add(keyValue);
            }
        }
        List<String> targetList = new ArrayList<>();
        targetList.addAll(addrList);
        for (String s : targetList) {
            DebugLog.logInfo(TAG, "Final addr--->" + s);
        }
        // Saved so that showServerAddressChooser and initListener later read the same list.
        app.spUtils.putStringList(targetList, "addr_trade_gp");
        addressList = filterAddresses(targetList, app.spUtils.getString2("select_addr_trade_gp"));
        DebugLog.logInfo(TAG, "读取配置文件:trade_server" + brokersInfo.qsdm + ".ini");
        // The trade config is reset and fetched again before loadAccountOptions, so the options
        // are parsed from the config returned after the reset.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadAccountOptions();
    }

    /**
     * 统计字符串中出现的次数
     *
     * @param str  被容纳的字符串
     * @param flag 容纳的字符串
     * @return 字符串中出现的个数
     */
    private int countOccurrences(String str, String flag) {
        // Counts each match, starting the next search one past the previous hit. For "a|b|c" and
        // "|": index goes -2, then -1, then 0; the search finds 1 (count 1), then from 2 finds 3
        // (count 2), then from 4 returns -1, so the result is 2. An empty string returns 0.
        int count = 0, index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index++;
            index = str.indexOf(flag, index);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    //取第一个包含上次所选地址的地址, 没有则返回全部地址
    private List<String> filterAddresses(List<String> configAddrList, String selectElementInfo) {
        // With entries A and B and a selection that only B contains, the result is [B]. The match
        // is a substring test, so a selection contained in several entries picks the first in list
        // order. When nothing matches or no selection is stored, the input list itself is
        // returned, not a copy.
        List<String> targetList = new ArrayList<>();
        if (!TextUtils.isEmpty(selectElementInfo)) {
            for (String elementInfo : configAddrList) {
                if (elementInfo.contains(selectElementInfo)) {
                    targetList.add(elementInfo);
                    break;
                }
            }
        }
        if (targetList.size() == 0) {
            return configAddrList;
        } else {
            return targetList;
        }
    }

    /**
     * 显示服务器地址选择对话框
     */
    private void showServerAddressChooser() {
        // Labels come from the second '|' token of each stored address. The entry equal to the
        // current connection is marked and preselected, and nothing is shown when the list is
        // missing or empty.
        List<String> tmpAddrs = app.spUtils.getStringList("addr_trade_gp");
        // 当前连接的地址
        String appgpAddress = app.mConnectAddress.gpAddress;
        if (tmpAddrs == null || tmpAddrs.size() < 1) {
            return;
        }
        final List<String> addrs = tmpAddrs;
        List<String> shortAddrs = new ArrayList<>();
        int currentSelection = 0, i = 0;
        for (String addr : addrs) {
            String shortAddr = StringUtils.extractToken(addr, 2, '|');
            // 高亮显示当前选中的地址
            if (TextUtils.equals(addr, appgpAddress)) {
                shortAddr += " (当前连接服务器)";
                currentSelection = i;
            }
            shortAddrs.add(shortAddr);
            i++;
        }
        // The flag is cleared when the chooser closes or the next connect starts, so closing
        // the chooser without a choice does not keep it set.
        addressDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(shortAddrs, currentSelection, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String key, int position) {
                List<String> selectedAddresses = new ArrayList<>();
                selectedAddresses.add(addrs.get(position));
                DebugLog.logInfo("address==选择==>" + selectedAddresses.get(0));
                connectTradeServer(selectedAddresses);
                // 清除对话框标记
                addressDialogShowing = false;
            }
        });
        dialog.setOnDismissListener(d -> addressDialogShowing = false);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FLAG_SECURE is added right after super.onCreate when the config disables screenshots; it
        // also blanks the window in the recent-apps view.
        super.onCreate(savedInstanceState);
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);//设置禁止截屏
        }
    }

    @Override
    public void onMessage(Message msg) {
        // Handles replies from the trade connection by message code. Codes 205, 102 and 107 end an
        // attempt with a dialog or toast and a fresh captcha. Code 100 advances by arg1: 0 sends
        // the login request, 1 stores the session values and runs the hint, risk and password
        // steps, and 25 completes the login after a password change.
        switch (msg.what) {
            case 205:
                dismissLoading();
                // A dialog offering another server is shown only when the device has a network;
                // without one, only a toast appears.
                if (DeviceInfoUtil.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 100:
                if (msg.arg1 == 0) {
                    // The password and command code are read from the fields at this point, so
                    // edits made while connecting are what get sent.
                    pwd = pwdInput.getText().toString().trim();
                    commandPwd = authCodeInput.getText().toString().trim();
                    loginTrade(accountNo, pwd, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    // Copied into the shared account info before any dialog, because
                    // modifyPassword and later screens read them from there.
                    app.gpAccountInfo.mBasicInfo.safeType = safeType;
                    app.gpAccountInfo.mBasicInfo.accountType = accountType;
                    app.gpAccountInfo.mBasicInfo.PassWord = pwd;
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    // With gpSdxEnable, a non-empty account hint is shown first and its button
                    // leads to the risk step. Without gpSdxEnable both steps are skipped and
                    // loginByType runs at once.
                    if (appInstance.gpSdxEnable) {
                        String accountHint = appInstance.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton dialogButton) {
                                    dialog.dismiss();
                                    showRiskInfoThenLogin();
                                }
                            });
                            dialog.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            showRiskInfoThenLogin();
                        }
                    } else {
                        loginByType();
                    }

                } else if (msg.arg1 == 25) {
                    // Stores the new command password, marks the stock login and then takes the
                    // same success path as a direct login.
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");

                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    finish();
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    if (!isSubHandError) {
                        String message = (String) msg.obj;
                        // Broker code 34 in the ini file gets one automatic retry with safeType 1
                        // when the reply says the account is already bound to a machine. The
                        // safeType check prevents a second retry, and the early return skips both
                        // the loading dismissal and the captcha refresh.
                        if (iniFile.getInt("login", "qsdm", 0) == 34) {
                            if (message.contains("您的账户已做过机器绑定") && safeType != 1) {
                                DebugLog.logError("您的账户已做过机器绑定");
                                safeType = 1;
                                loginTrade(accountNo, pwd, accountType);
                                return;
                            }
                        }
                        dismissLoading();
                        // A connection-failure text opens the server-choice dialog instead of a
                        // toast.
                        if (message.contains("连接交易服务器失败")) {
                            showErrorDialog("连接交易服务器失败!");
                            return;
                        }
                        // For arg1 4 no message is shown; like the returns above, this also skips
                        // the captcha refresh.
                        if (msg.arg1 == 4) {
                            return;
                        }
                        // The toast is skipped while an error dialog is showing, so the two
                        // messages do not overlap.
                        if (dialogUtils == null || !dialogUtils.isShowing()) {
                            showToast((String) msg.obj);
                        }
                    }
                }
                refreshAuthCode();
                break;
            case 107:
                dismissLoading();
                // arg1 1 is handled as a connection failure and offers another server; otherwise
                // any string payload is shown as a toast.
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToastMessage((String) msg.obj);
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * When RiskInfo is non-empty, shows it with the buttons described by MutualInfo; otherwise
     * logs in at once. Button keys 1 and 2 continue the login, keys 3 and 4 act on QQBIniURL, and
     * any other key only closes the dialog.
     */
    private void showRiskInfoThenLogin() {
        final String riskInfo = appInstance.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", appInstance.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton dialogButton) {
                    dialog.dismiss();
                    if ("1".equals(dialogButton.key) || "2".equals(dialogButton.key)) {
                        loginByType();
                    } else if ("3".equals(dialogButton.key) || "4".equals(dialogButton.key)) {
                        String pzsMgrUrl = appInstance.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(pzsMgrUrl)) {
                            // Web addresses open through ACTION_VIEW. Other values are read as
                            // comma-separated, and the first character of the second field is the
                            // protocol index, so "x,3y" gives "3". The risk check starts with
                            // request code 101, and a RESULT_OK from it resumes loginByType in
                            // onActivityResult.
                            if (pzsMgrUrl.toLowerCase().startsWith("http") || pzsMgrUrl.toLowerCase().startsWith("https")) {
                                Intent brIntent = new Intent();
                                brIntent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(pzsMgrUrl);
                                brIntent.setData(content_url);
                                startActivity(brIntent);
                            } else {
                                String protocolNo = pzsMgrUrl.split(",")[1].substring(0, 1);
                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolNo);
                                try {
                                    Intent intent = new Intent(WuKuangLoginForGPActivity.this, RiskCheckActivity.class);
                                    Bundle bundle1 = new Bundle();
                                    bundle1.putString("protical_index", protocolNo);
                                    bundle1.putInt("from_where", 2);
                                    intent.putExtras(bundle1);
                                    startActivityForResult(intent,101);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            loginByType();
        }
    }

    /**
     * A loginType of "1" shows the command-password change dialog, and the login completes only
     * when the change reply arrives. Any other value completes the login now.
     */
    private void loginByType() {
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * Only the captcha method (safeType 0) combined with authCodeMode 1 is checked; every other
     * combination passes. initListener draws a captcha whenever authCodeMode is 1, so
     * authCodeValue is set by then. A wrong code draws a new captcha, so the old one cannot be
     * retried.
     */
    private boolean validateAuthCode() {
        if (safeType != 0) {
            return true;
        }
        String vcode = authCodeInput.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        }
        if (vcode.length() < 1) {
            showToast("请输入验证码!");
            return false;
        } else if (!authCodeValue.equals(vcode)) {
            showToast("验证码不正确!");
            refreshAuthCode();
            return false;
        }

        return true;
    }

    /**
     * Generates a four-character code and its image; from now on validateAuthCode compares against
     * the new value. In debug mode the code is filled in when safeType is 0 and the field is left
     * alone otherwise. Outside debug mode the field is always cleared.
     */
    private void refreshAuthCode() {
        //生成验证码
        authCodeValue = captchaGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptchaImage(authCodeValue));
        captchaGenerator.createCaptchaImage(authCodeValue).getBitmap().recycle();
        //debug模式下直接显示验证码
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeInput.setText(authCodeValue);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * Returns the spinner position that saveBusinessCode stored under Busines_Code.
     */
    private int getBusinessCode() {
        int qsdm = 0;
        String code = "" + app.spUtils.getInt("Busines_Code");
        if (!TextUtils.isEmpty(code)) {
            qsdm = app.spUtils.getInt("Busines_Code");
        }
        return qsdm;
    }

    /**
     * Parses the login account types and security methods from the trade config: entries are
     * separated by '|' and each has comma-separated fields. It then sets the account-type label,
     * accountType, the security view and the branch spinner. The config is fetched once and cached
     * in tradeCfg; updateBroker refreshes it.
     */
    private void loadAccountOptions() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        final String accountTypeStr = tradeCfg.getValue("login", "账号类型", "");
        final String authTypeStr = tradeCfg.getValue("login", "安全方式", "");
        // The config's base/ver value is kept and sent as fileVersion in each login request.
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        String[] strSplit1;
        String[] strSplit2;
        // split always returns at least one element, so option 0 exists for the default chosen
        // below.
        strSplit1 = accountTypeStr.split("\\|");
        accTypeOptions.clear();
        if (strSplit1.length > 0) {
            for (int i = 0; i < strSplit1.length; i++) {
                AccountOption accountOption = new AccountOption();
                // Account types take their name from token 1 and their code from token 2; the
                // security methods below take their code from token 3.
                accountOption.name = StringUtils.extractToken(strSplit1[i], 1, ',');
                accountOption.code = StringUtils.parseIntAtIndex(strSplit1[i], 2, ',');
                StringUtils.parseIntAtIndex(strSplit1[i], 3, ',');
                accTypeOptions.put(i, accountOption);
            }
        }
        // A previously chosen type wins; otherwise the first configured type becomes the default.
        int defaultType = app.spUtils.getIntWithDefault("account_type_gp", -1);
        if (defaultType == -1) {
            defaultType = accTypeOptions.get(0).code;
        }
        if (defaultType == 7) {
            accTypeView.setText("账户类型(客户号)");
        } else {
            accTypeView.setText("账户类型(资金账号)");
        }
        this.accountType = defaultType;
        //安全方式
        strSplit2 = authTypeStr.split("\\|");
        // authOptions is cleared, as accTypeOptions was above, so if a later config has fewer
        // entries, none from an earlier broker remain.
        authOptions.clear();
        if (strSplit1.length > 0) {
            for (int i = 0; i < strSplit2.length; i++) {
                AccountOption accountOption = new AccountOption();
                accountOption.name = StringUtils.extractToken(strSplit2[i], 1, ',');
                accountOption.code = StringUtils.parseIntAtIndex(strSplit2[i], 3, ',');
                StringUtils.parseIntAtIndex(strSplit2[i], 2, ',');
                authOptions.put(i, accountOption);
            }
        }
        // Both follow-up steps depend on the lists just rebuilt and on tradeCfg.
        updateAuthCodeView();
        initYybSpinner();
    }

    /**
     * Saves the account under account_gp for the next launch and in the saved-account slots, and
     * starts the heartbeat on a new thread. It then acts on fromPage before saving the login time
     * and branch and closing.
     */
    private void onLoginSuccess() {
        DebugLog.logInfo(TAG,"fromWhere:"+fromPage);
        app.spUtils.putEncryptedString("account_gp", accountNo);
        app.isGpLogin = true;
        saveGpAccount();
        //登录成功之后开始发心跳
        new Thread(new Runnable() {
            @Override
            public void run() {
                appInstance.mTradegpNet.startHeartbeat();
                DebugLog.logDebug(TAG, "run: 开始发送心跳");
            }
        }).start();
        // Pages 2 and 9 return RESULT_OK and page 10 returns 988. Page 3 calls finish early, which
        // only schedules the close, so the saves below still run. Pages 5, 14 and 18 open the next
        // screen first.
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 5) {//锁仓解仓
            startActivity(new Intent(WuKuangLoginForGPActivity.this, LockUnlockActivity.class));
        } else if (fromPage == 10) {
            setResult(988);
        } else if (fromPage == 9) {
            setResult(RESULT_OK);
        } else if (fromPage == 14) {
            Intent intentLogin = new Intent(WuKuangLoginForGPActivity.this, TradeActivity.class);
            intentLogin.putExtra("trade_index", 1);
            startActivity(intentLogin);
        }else if (fromPage == 18){
            // For page 18 the option and stock account holders must have the same NAME. On a
            // mismatch the login is undone, pending network work is cancelled, and the method
            // returns before saving or closing, leaving the user on this screen.
            if (!TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME,app.gpAccountInfo.mBasicInfo.NAME)){
                showToastMessage("期权与股票账户不一致");
                app.isGpLogin = false;
                app.mTradegpNet.cancelPending();
                return;
            }else {
                // This activity's own intent, extras included, is re-targeted to the policy trade
                // screen.
                Intent intent = getIntent();
                intent.setClass(this, QLPolicyTradeActivity.class);
                startActivity(intent);
            }
        }
        saveLoginTime();
        //保存营业部
        saveBusinessCode();
        finish();
    }

    /**
     * Scans slots GP_Account0 through GP_Account<COUNTGP>, removes the first one holding this
     * account name, then writes the account to a new slot at the end. For example, with COUNTGP 2
     * and the account in slot 1, slot 1 is removed, the account goes to slot 3 and COUNTGP becomes
     * 3. Removed slots stay empty and are not reused.
     */
    private void saveGpAccount() {
        //account覆盖
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, prefs, "GP_Account" + i) != null) {
                String accounsName = AccountStore.loadAccount(gson, prefs, "GP_Account" + i).accName;
                if (TextUtils.equals(accounsName, accountNo)) {
                    AccountStore.removeAccount(prefs, "GP_Account" + i);
                    break;
                }
            }
        }
        saveAccountToStore();
        //账户的个数
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * Preselects the option whose code equals accountType, or the first option if none matches.
     * Picking an option saves its code as the default under account_type_gp and updates the label;
     * code 7 gives the customer-number text.
     */
    private void showAccountTypeDialog(final SparseArray<AccountOption> options) {
        String[] items = new String[options.size()];
        int selectedIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType) {
                selectedIndex = i;
            }
            items[i] = options.get(i).name;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(items, selectedIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String itemText, int position) {
                app.spUtils.putInt("account_type_gp", options.get(position).code);
                accountType = options.get(position).code;
                if (options.get(position).code == 7) {
                    accTypeView.setText("账户类型(客户号)");
                } else {
                    accTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Follows the same pattern for the security method: the code is saved under auth_code_gp and
     * becomes safeType. Code 0 shows the captcha image with a plain number field and draws a new
     * captcha. Any other code hides the image, masks the input as a numeric password and clears
     * it.
     */
    private void showAuthOptionDialog(final SparseArray<AccountOption> options) {
        String[] items = new String[options.size()];
        int selectedIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == safeType) {
                selectedIndex = i;
            }
            items[i] = options.get(i).name;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(items, selectedIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String itemText, int position) {
                app.spUtils.putInt("auth_code_gp", options.get(position).code);
                safeType = options.get(position).code;
                if (options.get(position).code == 0) {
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
                authCodeCheckButton.setText(itemText);
            }
        });
        dialog.show();
    }

    /**
     * Sets safeType and the security views from authOptions; it does nothing when the list is
     * empty.
     */
    private void updateAuthCodeView() {
        if (authOptions.size() > 0) {
            int defaultCode = app.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (defaultCode == -1) {
                defaultCode = authOptions.get(0).code;
            }
            // A single option overrides any stored choice. For code 0 the chooser button is
            // hidden, because there is nothing to switch to.
            if (authOptions.size() == 1) {
                defaultCode = authOptions.get(0).code;
                int code = authOptions.get(0).code;
                if (code == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeCheckButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    authCodeCheckButton.setText(authOptions.get(0).name);
                }
            } else {
                // With several options the button shows the name of the stored or first option. A
                // stored code missing from the list leaves the button text unchanged but still
                // becomes safeType.
                for (int i = 0; i < authOptions.size(); i++) {
                    if (authOptions.get(i).code == defaultCode) {
                        authCodeCheckButton.setText(authOptions.get(i).name);
                        break;
                    }
                }
                if (defaultCode == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            this.safeType = defaultCode;
        }
    }

    /**
     * Skipped while the branch row is hidden, which leaves any earlier saved position in place.
     */
    private void saveBusinessCode() {
        if (busineesFlag == 1) {
            app.spUtils.putInt("Busines_Code", yybIndex);
        }
    }

    /**
     * COUNTGP is incremented first, so the new account goes to the next slot number. The saved
     * entry holds the account number, the typed password and one Shares per shareholder code in
     * app.gpAccountInfo.gdzhList.
     */
    private void saveAccountToStore() {
        app.COUNTGP = app.COUNTGP + 1;
        Account account = new Account();
        String accounsName = accountNo;
        String accountPwd = pwd;
        account.accName = accounsName;
        account.accPwd = accountPwd;
        //创建集合
        for (AccountInfo.StockHolderInfo shareHolderInfo : app.gpAccountInfo.gdzhList) {
            String sharesName = shareHolderInfo.gdzh;
            Shares shares = new Shares();
            shares.shaName = sharesName;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, prefs, "GP_Account" + app.COUNTGP);
    }

    /**
     * Stores the current local time, in yyyy-MM-dd HH:mm:ss form and encrypted, under
     * login_time_gp.
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timet = format.format(new Date());
        DebugLog.logError("当前时间：" + timet);
        app.spUtils.putEncryptedString("login_time_gp", "" + timet);
    }

    // 获取营业部下拉框
    private class YybAdapter extends BaseAdapter {
        /**
         * Rows come from yybItems, a static array, so every instance of this activity shares the
         * last list that initYybSpinner built.
         */
        @Override
        public int getCount() {
            // Zero rows until initYybSpinner has built the list.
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are reused through a ViewHolder kept in the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(appContext).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.textView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The adapter's getView records the spinner's selected row as the chosen branch and
            // sets app.yybCode from it. Entries look like "name,code"; a null slot from an empty
            // dep value is shown as an empty row and never selected.

            String[] tt = (yybItems[position] == null ? "" : yybItems[position]).split(",");
            if (position == yybSpinner.getSelectedItemPosition() && yybItems[position] != null) {
                yybCode = yybItems[position];
                yybIndex = position;
                app.yybCode = tt[1];
            }

            // Only the name part before the comma is shown.
            holder.textView.setText("" + tt[0]);

            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    /**
     * Shows the branch row only when the trade config's login entry is "yes", then reads
     * DepAccount and the dep1..depN entries from the zhongtai ini. Each non-empty entry becomes
     * "name,code", with the name from token 1 and the code from token 3; for example, a DepAccount
     * of 2 reads dep1 and dep2. The adapter is rebuilt and the saved position is selected.
     */
    private void initYybSpinner() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        final String businesStr = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(businesStr, "yes")) {
            busineesFlag = 1;
        } else {
            busineesFlag = -1;
        }
        if (busineesFlag == 1) {
            yybLayout.setVisibility(View.VISIBLE);
        } else {
            yybLayout.setVisibility(View.GONE);
            return;
        }

        //营业部代码部分
        zhongtaiIni = app.getTradZtMIniFile();
        int count = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
        yybItems = new String[count];
        String xx;
        for (int i = 0; i < count; i++) {
            xx = "dep" + (i + 1);
            String value = zhongtaiIni.getValue("trade_zhongtai", xx, "");
            if (value.length() > 0) {
                String yybName = StringUtils.extractToken(value, 1, ',');
                int yybCode = StringUtils.parseIntAtIndex(value, 3, ',');
                yybItems[i] = "" + yybName + "," + yybCode;
            }
        }
        yybAdapter = new YybAdapter();
        yybSpinner.setAdapter(yybAdapter);
        int yybCode = getBusinessCode();
        yybSpinner.setSelection(yybCode);

    }

    /**
     * Hands the request to CallbackUtil.execute, so it is sent from the callback's run method; the
     * device IP is read inside that callback.
     */
    public void loginTrade(final String account, final String pwd, final int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendTradeLogin(account, pwd, accountType, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * 发送交易登录请求
     *
     * @param account  资金账户
     * @param tradePwd 密码
     * @param type     账户类型
     * @param ip       ip地址
     */
    private void sendTradeLogin(String account, String tradePwd, int type, String ip) {
        // Setting the handler here sends the login reply to this screen's onMessage.
        app.mTradegpNet.setHandler(handler);
        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = type;
        tradeLoginBean.att = 0;
        tradeLoginBean.market = 0;
        tradeLoginBean.account = account;
        tradeLoginBean.tradePwd = tradePwd;
        // The stored phone number (the key initData checks) and the device identifiers gathered in
        // the permission step go out with the login.
        tradeLoginBean.phone = app.spUtils.getString2("phone");
        tradeLoginBean.ip = ip;
        tradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(this);
        tradeLoginBean.imei = app.IMEI;
        tradeLoginBean.imsi = app.IMSI;
        tradeLoginBean.iccid = app.ICCID;
        tradeLoginBean.lineNumber = app.LINENUMBER;
        tradeLoginBean.version = "V5.4.0.63(20210309)";
        // app.yybCode is the branch code that YybAdapter took from the selected spinner row.
        tradeLoginBean.code_yyb = app.yybCode;
        tradeLoginBean.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
        //是否开启验证码登录
        if (safeType == 4) {
            // Only method 4 sends the typed code as safePwd; every other method sends an empty
            // one, and method 0 is the captcha already checked by validateAuthCode.
            tradeLoginBean.safeType = this.safeType;
            tradeLoginBean.safePwd = authCodeInput.getText().toString().trim();
        } else {
            tradeLoginBean.safeType = this.safeType;
            tradeLoginBean.safePwd = "";
        }
        tradeLoginBean.fileVersion = app.fileVersion;
        app.mTradegpNet.login(tradeLoginBean);
        //保存上次登录的信息
        String tradeLoginBeanStr = new Gson().toJson(tradeLoginBean);
        // The whole request, including the password, is saved encrypted under gplogin_info.
        app.spUtils.putEncryptedString("gplogin_info", tradeLoginBeanStr);
    }

    /**
     * A caller with fromPage 2 gets RESULT_CANCELED; every other caller is told through a
     * LoginEvent(0) posted on EventBus.
     */
    private void returnResult() {
        if (fromPage == 2)
            setResult(RESULT_CANCELED);
        else
            EventBus.getDefault().post(new LoginEvent(0));

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 122 is the one made in onClick. The connect goes ahead either way, using
        // placeholder identifiers when permission is denied, so a refusal never blocks the login.
        switch (requestCode) {
            case 122: {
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
                return;
            }
        }
    }

}
