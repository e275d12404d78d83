/*
 * Runs the trade login screen for the mTradeqqNet connection. It reads account types and
 * authentication modes from the trade config, restores the last account in masked form, connects
 * to a server address list, and sends a login bean once the network layer reports readiness.
 * Results come back through onMessage, which chains an optional account hint, a risk dialog, a
 * forced password change, saving the account list and routing to the page named by the
 * from_which_page extra. Broker choice arrives as an EventBus event that rebuilds the address list
 * and config. initData must run before initParams, which must run before initListener and
 * initOther, because each step uses what the previous one set up.
 */
package com.sellalia.ui.huarong.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.main.activity.RiseFallActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.BankTransferActivity;
import com.sellalia.options.activity.ExerciseActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.options.activity.QueryHistoryOrderActivity;
import com.sellalia.options.activity.TradeOptionsActivity;
import com.sellalia.policy.activity.QLPolicySelectActivity;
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
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 登陆
 */
public class HuaRongLoginForQQActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 页面TAG
     */
    private static final String TAG = HuaRongLoginForQQActivity.class.getSimpleName();
    /**
     * 来源页面
     */
    private int fromPage = -1;

    /**
     * All view references are bound by findViewById in initParams, and the other methods use them
     * without null checks, so nothing that touches the UI may run before initParams.
     */
    private TextView titleView;
    private TextView backView;
    private TextView brokerNameView;
    private ImageView brokerIconView;
    private EditText accountInput;
    private EditText passwordInput;
    private TextView accountTypeView;
    private Button loginButton;
    private LinearLayout popupLayout;
    /**
     * A new instance is created on every tap of the duration row in onClick.
     */
    private LoginProgressPopup timePopup;
    private TextView minuteView;
    private ImageView userIconView;
    private EditText authCodeInput;
    private ImageView authCodeIconView;
    private RelativeLayout authCodeLayout;
    private Button authCodeButton;
    private TextView clearView;
    /**
     * 协议编号
     */
    private String protocolIndex;
    /**
     * Gson 解析对象
     */
    public Gson gson = new Gson();
    /**
     * KEY  --- 登录账号
     */
    private String account;
    /**
     * KEY  --- 交易密码
     */
    private String password;
    /**
     * 账号存储
     */
    public PreferenceHelper storage;
    /**
     * 当前选择的安全方式
     */
    private int authType;
    /**
     * 当前选择的账号类型
     */
    private int accountType;
    /**
     * 交易委托认证口令
     */
    private String commandPwd;
    /**
     * qq 交易连接服务器地址
     */
    private List<String> addressList;
    /**
     * 个性化参数配置文件对象
     */
    private IniFile tradeCfg = null;
    /**
     * 是否启用验证码，默认不启用
     */
    private int authCodeEnabled = -1;
    /**
     * 验证码管理
     */
    private CaptchaGenerator captchaHelper = new CaptchaGenerator();
    /**
     * 验证码字符串
     */
    private String authCodeText;
    /**
     * Only one error dialog is kept at a time: showErrorDialog closes a showing one before
     * creating another, and onMessage skips its toast while one is visible.
     */
    private DialogUtils errorDialog;
    /**
     * True while the server picker is open. It suppresses showErrorDialog and is cleared by
     * connectTrade, by a picker choice and by the picker's dismiss listener.
     */
    private boolean addressDialogShown;
    /**
     * 全局参数
     */
    protected QlMobileApp mobileApp;
    /**
     * 存储登录界面的账号类型
     */
    private SparseArray<AuthOption> accountTypes = new SparseArray<>();
    /**
     * 存储登录界面的认证方式
     */
    private SparseArray<AuthOption> authTypes = new SparseArray<>();
    /**
     * 账号输入框输入变化监听
     */
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shows the clear button only while the field has text. Setting the masked account in
            // initListener also fires this, so a restored account shows the button at once.
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };
    /**
     * 当前交易账号 - 资金账号
     */
    private String zjzhAccount;
    /**
     * 证券选择事件监听
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This listener is attached to rl_account only when initBrokers finds no broker info
            // or isGpLogin is false. The chosen broker comes back through onEvent, not as an
            // activity result.
            if (v.getId() == R.id.rl_account) {
                Intent intent = new Intent(appContext, QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * 返回时设置取消结果
     */
    private void setCancelResult() {
        // Only pages 2 and 9 get an explicit RESULT_CANCELED; for every other source the result is
        // left as it was.
        if (fromPage == 2) {
            setResult(Activity.RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * 登录成功后的处理
     */
    private void handleLoginSuccess() {
        // Stored under account_qq so that initListener can prefill this account next time when no
        // account extra is passed and fromPage is not 3.
        app.spUtils.putEncryptedString("account_qq", account);
        //将登录成功的账号进行排序放入存储中
        replaceSavedAccount();
        // The heartbeat starts on a plain background thread. The null checks mean it is skipped if
        // the app or its connection is gone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mobileApp != null && mobileApp.mTradeqqNet != null) {
                    mobileApp.mTradeqqNet.startHeartbeat();
                    DebugLog.logDebug(TAG, "run: 开始发送心跳");
                }
            }
        }).start();

        //直接进入期权
        if (app.getQSIDFromMIniFile() == 75) {
            // When the configured id is 75, options trading opens and the method returns before
            // any from-page routing; completeLogin still finishes this screen afterwards.
            startActivity(new Intent(HuaRongLoginForQQActivity.this, TradeOptionsActivity.class));
            return;
        }
        // Routing by source page: 2 and 9 return RESULT_OK, 12 returns 986, 15 returns 985, 3 only
        // finishes, and 5, 6, 7, 8 and 13 open fixed pages. Pages 19 and 10 retarget the original
        // intent, keeping all its extras. Any other value, such as the default -1, does nothing
        // here, and the caller simply finishes.
        if (fromPage == 2) {
            setResult(Activity.RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 7) { // 跳转委托查询页面
            startActivity(new Intent(this, QueryHistoryOrderActivity.class));
        } else if (fromPage == 5) { // 锁定解锁
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromPage == 8) { // 行权
            startActivity(new Intent(this, ExerciseActivity.class));
        } else if (fromPage == 6) { // 跳转转账页面
            startActivity(new Intent(this, BankTransferActivity.class));
        } else if (fromPage == 9) {
            setResult(Activity.RESULT_OK);
        } else if (fromPage == 12) {
            setResult(986);
        } else if (fromPage == 13) {//交易入口
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 0);
            startActivity(intent);
        } else if (fromPage == 15) {
            setResult(985);
        } else if (fromPage == 19) {
            // Reusing getIntent passes every incoming extra, including from_which_page, on to the
            // policy page.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (fromPage == 10) {
            //涨跌停
            Intent intent = getIntent();
            intent.setClass(this, RiseFallActivity.class);
            startActivity(intent);
        }
    }


    /**
     * 显示风险信息弹窗
     */
    private void showRiskInfoDialog() {
        // Reads the risk text from the account info filled in by a successful login. An empty text
        // skips the dialog and completes the login directly.
        String riskInfo = mobileApp.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", mobileApp.qqAccountInfo.mBasicInfo.MutualInfo);

            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            // ForceRiskBJ decides how the dialog's button keys are handled. It is captured once,
            // when the dialog is built.
            final String forceRiskBj = mobileApp.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    // Mode empty or "0": key "0" just closes the dialog, and any other key
                    // completes the login. The later "1" and "2" checks cannot match this mode, so
                    // nothing else runs.
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            return;
                        }
                        completeLogin();
                    }
                    // Mode "1": key "0" cancels, keys "1" and "2" log in, and keys "3" and "4"
                    // open the risk page. Other keys fall through to the "2" block, which does not
                    // match, so they do nothing.
                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            return;
                        }
                        if ("1".equals(button.key) || "2".equals(button.key)) {
                            completeLogin();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String riskUrl = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (TextUtils.isEmpty(riskUrl)) {
                                return;
                            }
                            // A URL starting with "http" (which also covers https) opens in a
                            // browser through ACTION_VIEW. Any other value is split on commas, and
                            // the first character of the second field becomes the protocol index;
                            // for example "x,3ab" gives "3". That index is passed to
                            // RiskCheckActivity with from_where 1.
                            if (riskUrl.toLowerCase().startsWith("http") || riskUrl.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                intent.setData(Uri.parse(riskUrl));
                                startActivity(intent);
                            } else {
                                String[] riskSplit = riskUrl.split(",");
                                protocolIndex = riskSplit[1].substring(0, 1);//协议编号
                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                try {
                                    Intent intent = new Intent(HuaRongLoginForQQActivity.this, RiskCheckActivity.class);
                                    Bundle proticalIndex = new Bundle();
                                    proticalIndex.putString("protical_index", protocolIndex);
                                    proticalIndex.putInt("from_where", 1);
                                    intent.putExtras(proticalIndex);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return;
                        }
                    }
                    // Mode "2": key "0" only sends the answer when MutualBJ is "1" and does not
                    // log in. Keys "1" and "2" send the answer (when MutualBJ is "1") and then
                    // complete the login. Keys "3" and "4" repeat the risk-page handling. Any
                    // other mode value just closes the dialog.
                    String mutualBj = mobileApp.qqAccountInfo.mBasicInfo.MutualBJ;
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {


                            if ("1".equals(mutualBj)) {
                                sendMutualValue(button.key);
                            }


                        } else if ("1".equals(button.key) || "2".equals(button.key)) {

                            if ("1".equals(mutualBj)) {
                                sendMutualValue(button.key);
                                completeLogin();
                            } else {
                                //登录操作
                                completeLogin();
                            }


                        } else if ("3".equals(button.key) || "4".equals(button.key)) {

                            String riskUrl = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (TextUtils.isEmpty(riskUrl)) {
                                return;
                            }
                            if (riskUrl.toLowerCase().startsWith("http") || riskUrl.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                intent.setData(Uri.parse(riskUrl));
                                startActivity(intent);
                            } else {
                                String[] riskSplit = riskUrl.split(",");
                                protocolIndex = riskSplit[1].substring(0, 1);//协议编号
                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                try {
                                    Intent intent = new Intent(HuaRongLoginForQQActivity.this, RiskCheckActivity.class);
                                    Bundle proticalIndex = new Bundle();
                                    proticalIndex.putString("protical_index", protocolIndex);
                                    proticalIndex.putInt("from_where", 1);
                                    intent.putExtras(proticalIndex);
                                    startActivity(intent);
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
            completeLogin();
        }
    }


    /**
     * 检测验证码是否有效
     */
    private boolean checkAuthCode() {
        // Only auth type 0 uses the image captcha; every other type passes here and is checked
        // server side through safePwd.
        if (authType != 0) { // 0 -- 验证码
            return true;
        }
        String authCode = authCodeInput.getText().toString().trim();
        // authCodeEnabled comes from the LoginAuthCode/authcode ini entry, which defaults to 0, so
        // the captcha is enforced only when that entry is exactly 1.
        if (authCodeEnabled != 1) { // 未启用验证码
            return true;
        }
        // Compares the trimmed input to authCodeText exactly, so case matters. On a mismatch the
        // code is regenerated, so the same wrong guess can't simply be resubmitted against the old
        // image.
        if (authCode.length() < 1) {
            showToast("请输入验证码!");
            return false;
        } else if (!authCodeText.equals(authCode)) {
            showToast("验证码不正确!");
            // 刷新验证码
            refreshAuthCode();
            return false;
        } else {
            return true;
        }
    }

    /**
     * 刷新验证码
     */
    private void refreshAuthCode() {
        // Generates a fresh 4-character code and sets its rendered image as the captcha view's
        // background.
        authCodeText = captchaHelper.generateCode(4);
        authCodeIconView.setBackgroundDrawable(captchaHelper.createCaptchaImage(authCodeText));
        // 释放Bitmap对象
        BitmapDrawable bitmapDrawable = captchaHelper.createCaptchaImage(authCodeText);
        bitmapDrawable.getBitmap().recycle();
        // In debug mode with captcha auth, the new code is prefilled. Otherwise the input is
        // cleared, and because this runs after every failed login in onMessage, a typed command
        // password is wiped too.
        if (QlMobileApp.getInstance().getIsDebug()) { // 如果是调试模式，为了方便登录，自动填充；否则置为空
            if (authType == 0) {
                authCodeInput.setText(authCodeText);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * 完成登录
     */
    private void completeLogin() {
        // 查询出的loginType，如果为"1"，需要修改口令
        if ("1".equals(mobileApp.qqAccountInfo.mBasicInfo.loginType)) {
            // A loginType of "1" diverts to the password-change dialog. The login is then finished
            // from onMessage case 25 after the change succeeds, not here.
            showChangePasswordDialog();
            return;
        }
        // Order matters: the login flag is set first, then handleLoginSuccess may call setResult,
        // which has to happen before finish for the caller to receive it.
        mobileApp.isTradeLogin = true;
        handleLoginSuccess();
        saveLoginTime();
        finish();
    }


    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        // initBrokers may already call applyBrokerInfo, which reloads the config itself.
        // loadLoginConfig clears its arrays before refilling, so running it twice is harmless.
        initBrokers();
        loadLoginConfig();
        titleView.setText(R.string.ql_option_trade_login);
        // 获取qq的账号
        String mzZjzh = getIntent().getStringExtra("account_qq_zjzh");
        if (!TextUtils.isEmpty(mzZjzh)) {
            zjzhAccount = mzZjzh;
        } else if (fromPage == 3) {
            zjzhAccount = "";
        } else {
            zjzhAccount = app.spUtils.getString2("account_qq");
        }
        // The field shows a masked form, while the real number stays in zjzhAccount. onClick uses
        // that field to recover the real account when the masked text is submitted unchanged.
        accountInput.setText(StringUtils.maskMiddle(zjzhAccount));
        accountInput.setSelection(accountInput.getText().toString().trim().length());
        // 获取上次保存的分钟数
        String ProgressTimeQQ = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(ProgressTimeQQ)) {
            minuteView.setText(ProgressTimeQQ + "分钟");
            app.ProgressTimeQQ = ProgressTimeQQ;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }
        // The captcha row depends on authCodeEnabled, which initParams has to read first.
        if (authCodeEnabled == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // 获取服务器地址
        List<String> serverList = app.spUtils.getStringList("addr_trade_qq");
        // 获取上次选择的服务器
        String selectIp = app.spUtils.getString2("select_addr_trade_qq");
        // If a previously selected address is stored, the list narrows to the first entry
        // containing it; with nothing stored or no match, the full list is used.
        addressList = filterByPrefix(serverList, selectIp);
    }

    @Override
    protected void initParams() {
        // Defaults to -1, which matches no routing branch in handleLoginSuccess or
        // setCancelResult.
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeEnabled = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIconView = findViewById(R.id.iv_qsicon);
        accountInput = findViewById(R.id.et_user);
        passwordInput = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        popupLayout = findViewById(R.id.layout_loginqq_on);
        minuteView = findViewById(R.id.tv_loginqq_minute);
        userIconView = findViewById(R.id.iv_user);
        authCodeInput = findViewById(R.id.et_authCode);
        authCodeIconView = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);
        // storage holds the saved-account slots that replaceSavedAccount and saveNewAccount read
        // and write through AccountStore.
        storage = PreferenceHelper.getInstance(this);

        // COUNTQQ is the highest saved-account slot index; it is written back to QQACCOUNTVELUE
        // after each successful login.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        authCodeButton = findViewById(R.id.bt_check);
        // Added only after clearView is bound, because the watcher's callback uses it.
        accountInput.addTextChangedListener(accountWatcher);
    }

    @Override
    protected void initOther() {
        // All these clicks are handled in onClick by view id. iv_accType also gets the same
        // listener in initBrokers.
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        popupLayout.setOnClickListener(this);
        userIconView.setOnClickListener(this);
        authCodeIconView.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authCodeButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设备安全策略 - 控制是否允许截屏
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * 初始化APP
     */
    public void initBrokers() {
        // 配置的qsdm非0时不处理券商信息
        int config_qsdm = iniFile.getInt("login", "qsdm", -1);
        // Broker handling only runs when login/qsdm in the ini is exactly 0; a missing key reads
        // as -1 and skips it.
        if (config_qsdm != 0)
            return;
        // 登录页判断本地是否有券商的信息
        int local_qsdm = this.app.spUtils.getInt("brokers_code");
        // A stored broker code is turned back into BrokersInfo and applied, which rebuilds the
        // address list and config for that broker.
        if (local_qsdm != 0) {
            this.app.mBrokersInfo = new BrokersInfo();
            this.app.mBrokersInfo.qsdm = this.app.spUtils.getInt("brokers_code");
            this.app.mBrokersInfo.qsName = this.app.spUtils.getString2("brokers_name");
            applyBrokerInfo(this.app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker picker is clickable when no broker is known or when isGpLogin is false.
        if (this.app.mBrokersInfo == null || !this.app.isGpLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * 连接交易服务器
     *
     * @param addressList 服务器地址列表
     */
    private void connectTrade(List<String> addressList) {
        // Clears the picker flag so that failures from this attempt can show the error dialog.
        addressDialogShown = false;
        showLoading("登录中，请稍侯...");
        // 初始化交易网络连接
        app.initQqTradeNet(addressList);
        if (app.mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        // 注册连接服务器事件处理句柄
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // An existing connection gets the version request right away; otherwise connect is called.
        // In both cases the login request itself is sent only when onMessage receives what 100
        // with arg1 0.
        if (app.mTradeqqNet.isConnected()) { // 已连接
            // 请求版本号
            app.mTradeqqNet.startOptionConnect("20090514.01");
        } else {
            // 连接交易服务器
            app.mTradeqqNet.connect();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 返回按钮
            case R.id.tv_back:
                setCancelResult();
                finish();
                break;
            // 登录按钮的点击事件
            case R.id.btn_login_trade:
                // A local variable shadows the field. The checks run in this order: network,
                // account, password, captcha, phone-state permission.
                String account = accountInput.getText().toString().trim();
                password = passwordInput.getText().toString().trim();
                if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                    showToast("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(account)) {
                    showToastMessage("输入账户不能为空！");
                    return;
                }
                // Passes the field text and the stored real account to
                // StringUtils.fallbackIfMasked. The result becomes this.account, which is what
                // login, account saving and prefs use.
                this.account = StringUtils.fallbackIfMasked(account, zjzhAccount);
                if (TextUtils.isEmpty(password)) {
                    showToastMessage("输入密码不能为空！");
                    return;
                }
                if (!checkAuthCode()) {
                    return;
                }
                // Without READ_PHONE_STATE, the permission is requested with code 122 and the
                // connection starts from onRequestPermissionsResult, whatever the user answers.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Permission Denied
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                    // Device identifiers are captured into app fields before connecting, because
                    // sendLoginRequest copies them into the login bean.
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTrade(addressList);
                }
                break;
            // 进度条布局的点击事件
            case R.id.layout_loginqq_on: // 进度条
                // The chosen minutes are shown, saved encrypted under ProgressTimeQQ_progress and
                // kept in app.ProgressTimeQQ, which initListener restores on the next visit.
                timePopup = new LoginProgressPopup(this, 0);
                timePopup.setAnimationStyle(R.style.PopupAnimation);
                if (timePopup.isShowing()) {
                    timePopup.dismiss(); // 关闭
                } else {
                    timePopup.showAtLocation(popupLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10); // 显示
                    timePopup.isShowing();
                    timePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String minutes) {
                            minuteView.setText(minutes + "分钟");
                            app.spUtils.putEncryptedString("ProgressTimeQQ_progress", minutes);
                            app.ProgressTimeQQ = minutes;
                        }
                    });
                }
                break;
            case R.id.iv_user:  //登录头像点击
                // Account management returns 577 with a new account to switch to, while
                // RESULT_CANCELED closes this screen (see onActivityResult).
                Intent intent = new Intent(HuaRongLoginForQQActivity.this, AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 13);
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_authCode: // 验证码
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypes.size());
                // Both selection dialogs open only when there is more than one option to choose
                // from.
                if (accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:
                if (authTypes.size() <= 1) {
                    return;
                }
                showAuthTypeDialog(authTypes);
                break;
            case R.id.tv_clear: // 清除账号
                accountInput.setText("");
                break;

        }
    }

    /**
     * 处理交易网络消息
     */
    @Override
    public void onMessage(Message message) {
        // Network events by what: 100 carries progress (arg1 0 is ready to log in, 1 success, 25
        // password changed), 102 a text failure, 106 a login error, and 204 a network failure.
        // Every failure path dismisses the loading view and regenerates the captcha.
        switch (message.what) {
            case 100:
                switch (message.arg1) {
                    case 0:
                        // Re-reads the password and takes the auth input as commandPwd, then sends
                        // the login off the UI thread with this.account.
                        password = passwordInput.getText().toString().trim();
                        commandPwd = authCodeInput.getText().toString().trim();
                        loginTradeAsync(account, password, accountType);
                        break;
                    case 1:// 登录成功
                        // Copies the chosen auth and account types and both passwords into the
                        // shared account info; sendMutualValue and requestPwdChange later read
                        // PassWord from there.
                        dismissLoading();
                        app.qqAccountInfo.mBasicInfo.safeType = authType;
                        app.qqAccountInfo.mBasicInfo.accountType = accountType;
                        app.qqAccountInfo.mBasicInfo.PassWord = password;
                        app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                        // When qqSdxEnable is set, a non-empty AccountHint is shown first and its
                        // button leads on to the risk dialog; otherwise the login completes
                        // directly.
                        if (mobileApp.qqSdxEnable) {
                            String accountHint = mobileApp.qqAccountInfo.mBasicInfo.AccountHint;
                            if (!TextUtils.isEmpty(accountHint)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("dialog_content", accountHint);
                                bundle.putString("dialog_button", getString(R.string.ql_ok));

                                final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                                dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                    @Override
                                    public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                        dialog.dismiss();
                                        showRiskInfoDialog();
                                    }
                                });
                                dialog.show(getSupportFragmentManager(), "accounthint");
                            } else {
                                showRiskInfoDialog();
                            }
                        } else {
                            completeLogin();
                        }
                        break;
                    case 25:// 口令修改
                        // Reached after requestPwdChange succeeds. It stores the new command
                        // password and then runs the same finishing steps as completeLogin,
                        // without the loginType check.
                        showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                        app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                        app.isTradeLogin = true;
                        handleLoginSuccess();
                        saveLoginTime();
                        finish();
                        break;
                    default:
                        break;
                }
                break;
            case 102:
                // isSubHandError comes from the base class. When it is set, or obj is not a
                // String, only the captcha refresh at the end runs.
                if (message.obj instanceof String && !isSubHandError) {
                    String loginInfo = (String) message.obj;
                    // For ini qsdm 34, a machine-binding rejection switches authType to 1 and
                    // retries the login once. The authType != 1 check stops a loop, and this
                    // switch is not saved to prefs.
                    if (iniFile.getInt("login", "qsdm", 0) == 34
                            && loginInfo.contains("您的账户已做过机器绑定") && authType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        authType = 1;
                        loginTradeAsync(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection failure opens the error dialog, whose OK button leads to the
                    // server picker.
                    if (loginInfo.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // The raw message is toasted only when no error dialog is already showing.
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        showToast((String) message.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 106:
                dismissLoading();
                // Clears the login flag. arg1 1 is treated as a server connection failure; any
                // other value toasts the String in obj.
                app.isTradeLogin = false;
                if (message.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (message.obj instanceof String) {
                        showToastMessage((String) message.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 204:  // 网络错误
                dismissLoading();
                // Separates a device with no network, which gets a toast, from an unreachable
                // server, which gets the dialog and picker.
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            default:
                break;
        }
    }

    //连接券商界面
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        // Runs on the main thread because it updates views. A null broker is ignored. The code and
        // encrypted name are saved so that initBrokers can restore them next time.
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) {
            return;
        }
        applyBrokerInfo(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // Denial still lets the login go ahead, with placeholder IMEI and IMSI texts and
                // empty ICCID and line number.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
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
     * 加载配置文件
     */
    private void loadLoginConfig() {
        // tradeCfg is loaded once and then replaced only by applyBrokerInfo, after it resets the
        // configuration file.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String mAccountTypes = tradeCfg.getValue("login", "账号类型", "");
        String mAuthTypes = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        DebugLog.logInfo(TAG, "账号类型:" + mAccountTypes);
        DebugLog.logInfo(TAG, "安全方式:" + mAuthTypes);
        // Each "|"-separated entry of 账号类型 is a comma list: extractToken index 1 gives the label
        // and parseIntAtIndex index 2 gives the code.
        String[] typesSplit = mAccountTypes.split("\\|");
        // Both arrays are cleared because this method runs again for every broker change.
        authTypes.clear();
        accountTypes.clear();
        // String.split always returns at least one element, so an empty setting still produces one
        // option.
        if (typesSplit.length > 0) {
            for (int i = 0; i < typesSplit.length; i++) {
                AuthOption authOption = new AuthOption();
                authOption.label = StringUtils.extractToken(typesSplit[i], 1, ',');
                authOption.code = StringUtils.parseIntAtIndex(typesSplit[i], 2, ',');
                StringUtils.parseIntAtIndex(typesSplit[i], 3, ',');
                accountTypes.put(i, authOption);
            }
        }
        // A saved account type takes priority; -1 means none was saved, and the first configured
        // option's code is used instead.
        int mAccountType = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (mAccountType == -1) {
            AuthOption authOption = accountTypes.get(0);
            mAccountType = authOption.code;
        }
        // Code 7 is labelled 客户号 and every other code 资金账号; showAccountTypeDialog applies the same
        // rule.
        if (mAccountType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        this.accountType = mAccountType;
        // Auth entries use the same layout as account types, except that the code comes from comma
        // index 3 instead of 2.
        String[] typesSplit1 = mAuthTypes.split("\\|");
        if (typesSplit.length > 0) {
            for (int i = 0; i < typesSplit1.length; i++) {
                AuthOption authOption = new AuthOption();
                authOption.label = StringUtils.extractToken(typesSplit1[i], 1, ',');
                authOption.code = StringUtils.parseIntAtIndex(typesSplit1[i], 3, ',');
                StringUtils.parseIntAtIndex(typesSplit1[i], 2, ',');
                authTypes.put(i, authOption);
            }
        }
        // 更新验证码UI状态
        updateAuthCodeView();
    }

    /**
     * 排序账号
     */
    private void replaceSavedAccount() {
        // Scans slots QQ_Account0 through QQ_Account<COUNTQQ> and removes the first slot whose
        // name matches this.account. saveNewAccount then writes the account one past the highest
        // slot, so the newest login always holds the top index. For example, with COUNTQQ 2 and
        // the account in slot 1: slot 1 is removed and the account is saved to slot 3, making
        // COUNTQQ 3.
        Account account;
        //移除已存在的同名账号
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            account = AccountStore.loadAccount(gson, storage, "QQ_Account" + i);
            if (account == null) {
                continue;
            }
            if (TextUtils.equals(account.accName, this.account)) {
                AccountStore.removeAccount(storage, "QQ_Account" + i);
                break;
            }
        }
        saveNewAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * 更新验证码UI状态
     */
    private void updateAuthCodeView() {
        //判断是否有验证方式
        if (authTypes.size() > 0) {
            // The saved auth choice is used if present; -1 means none was saved, and the first
            // option's code is used instead.
            int code_select = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (code_select == -1) {
                AuthOption authOption = authTypes.get(0);
                code_select = authOption.code;
            }
            // With a single option, its code overrides any saved choice. Code 0 shows the captcha
            // image and hides the selector button; other codes switch to a hidden numeric input
            // and label the button with the option's name.
            if (authTypes.size() == 1) {
                code_select = authTypes.get(0).code;
                if (authTypes.get(0).code == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeButton.setVisibility(View.GONE);
                    authCodeIconView.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeIconView.setVisibility(View.GONE);
                    authCodeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    authCodeButton.setText(authTypes.get(0).label);
                }
            } else {
                // With several options, the button shows the label matching the chosen code. If
                // the saved code is not in the list, the label stays as it was, but authType still
                // takes that code.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == code_select) {
                        authCodeButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (code_select == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIconView.setVisibility(View.VISIBLE);
                    authCodeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeIconView.setVisibility(View.GONE);
                    authCodeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            // authType changes only when at least one option exists; otherwise it keeps its
            // current value, initially 0, which checkAuthCode treats as captcha auth.
            this.authType = code_select;
        }
    }

    /**
     * 设置最后登录时间
     */
    private void saveLoginTime() {
        // 获取系统时间
        String time = "";
        // Formats the current local time to the second and stores it encrypted under
        // login_time_qq.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        time = sdf.format(date);
        DebugLog.logError("当前时间：" + time);
        // 保存获取到系统时间到SharedPreferences
        app.spUtils.putEncryptedString("login_time_qq", "" + time);
    }

    /**
     * 保存当前账号到本地
     */
    private void saveNewAccount() {
        // COUNTQQ is increased first, so the new slot is one past the previous highest. One Shares
        // entry is stored per gdzh in the logged-in account's gdzhList, which therefore has to be
        // populated.
        app.COUNTQQ += 1;
        Account account = new Account();
        account.accName = this.account;
        account.accPwd = this.password;
        // 获取股东账号
        for (AccountInfo.StockHolderInfo info : app.qqAccountInfo.gdzhList) {
            String shareName = info.gdzh;
            Shares shares = new Shares();
            shares.shaName = shareName;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, storage, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * 显示地址选择器
     */
    private void showAddressPicker() {
        // Each label is field 2 of a "|"-separated address entry. The entry equal to the current
        // connection is tagged and preselected.
        int defaultAddrIdx = 0;
        List<String> addrList = new ArrayList<>();
        List<String> addrListN = app.spUtils.getStringList("addr_trade_qq");
        String currAddr = app.mConnectAddress.qqAddress;
        // A missing or empty list shows nothing and leaves addressDialogShown false.
        if (addrListN != null && addrListN.size() >= 1) {
            // 添加地址项
            int i = 0;
            for (String addr : addrListN) {
                String addrExp = StringUtils.extractToken(addr, 2, '|');
                if (TextUtils.equals(addr, currAddr)) {
                    addrExp = addrExp + " (当前连接服务器)";
                    defaultAddrIdx = i;
                }
                addrList.add(addrExp);
                i++;
            }
            // Set before showing the picker, so that failures during selection do not stack an
            // error dialog on top of it.
            addressDialogShown = true;
            SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(this);
            singleChoiceDialog.setDialogTitle("选择交易服务器");
            singleChoiceDialog.setData(addrList, defaultAddrIdx, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String text, int position) {
                    // The chosen address is used on its own for the new connection, bypassing the
                    // saved-selection filter.
                    List<String> addressList = new ArrayList<>();
                    addressList.add(addrListN.get(position));
                    DebugLog.logInfo("address==选择==>" + addressList.get(0));
                    connectTrade(addressList);
                    addressDialogShown = false;
                }
            });
            singleChoiceDialog.setOnDismissListener(d -> addressDialogShown = false);
            singleChoiceDialog.show();
        }
    }

    /**
     * 展示修改密码弹框
     */
    private void showChangePasswordDialog() {
        LayoutInflater layoutInflater = getLayoutInflater();
        // The same inflated view is passed to modfiyPwd, which reads the three password fields
        // from it when the dialog confirms.
        View view = layoutInflater.inflate(R.layout.ql_dialog_command_pwd, null);

        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(this);
        multiFunctionDialog.setDialogTitle("修改口令");
        multiFunctionDialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                modfiyPwd(view);
            }
        });
        multiFunctionDialog.show();
    }

    /**
     * 修改密码
     */
    public void modfiyPwd(View view) {
        EditText etPwd = view.findViewById(R.id.et_pwd);
        EditText etNewPwd = view.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = view.findViewById(R.id.et_confirmPwd);

        // The checks run in this order: old, new, then confirmation; the first empty or mismatched
        // field stops with a toast.
        String pwd = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwd = etNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        String confirmPwd = etConfirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        // commandPwd takes the new value before the request, so that onMessage case 25 stores the
        // new password. Password type 4 is sent.
        commandPwd = newPwd;
        requestPwdChange(pwd, newPwd, 4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        // Any canceled child screen closes this login screen, including the SMS verification
        // started from initData with request code 1.
        if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            //账号管理-切换账号
            zjzhAccount = returnIntent.getStringExtra("account_qq_zjzh");
            // The switched-to account replaces zjzhAccount and is shown masked, the same way
            // initListener shows it.
            accountInput.setText(StringUtils.maskMiddle(returnIntent.getStringExtra("account_qq_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }

    @Override
    protected void initData(Bundle bundle) {
        // When the SMS switch is on and no phone is stored, phone verification is launched first;
        // the phone is later sent in the login bean.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            String phone = app.spUtils.getString2("phone");
            if (TextUtils.isEmpty(phone)) {
                Intent intent = new Intent(HuaRongLoginForQQActivity.this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        // The layout is set here, so initData must run before initParams looks up views.
        setContentView(R.layout.ql_activity_login_qq);
        mobileApp = QlMobileApp.getInstance();
    }

    /**
     * 登录选项（名称与代码）
     */
    private class AuthOption {
        /**
         * code defaults to 0, which is the captcha auth code elsewhere in this screen.
         */
        public String label = "";
        public int code;
    }

    /**
     * 显示认证口令弹框
     *
     * @param authTypes
     */
    private void showAuthTypeDialog(final SparseArray<AuthOption> authTypes) {
        // Preselects the last option whose code equals the current authType, or index 0 if none
        // matches.
        String[] authList = new String[authTypes.size()];
        int selected = 0;
        for (int i = 0; i < authTypes.size(); i++) {
            if (authTypes.get(i).code == this.authType) {
                selected = i;
            }
            authList[i] = authTypes.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(authList, selected, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, final int position) {
                // The choice is saved under auth_code_qq so that updateAuthCodeView restores it.
                // Choosing captcha (code 0) also generates a fresh captcha.
                app.spUtils.putInt("auth_code_qq", authTypes.get(position).code);
                authType = authTypes.get(position).code;
                if (authTypes.get(position).code == 0) { // 验证码
                    authCodeIconView.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeIconView.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                authCodeButton.setText(item);
            }
        });
        dialog.show();
    }

    /**
     * 显示账号类型弹框
     */
    private void showAccountTypeDialog(final SparseArray<AuthOption> accountTypes) {
        // Preselects the option matching the current accountType. The choice is saved under
        // account_type_qq, which loadLoginConfig reads back.
        String[] accList = new String[accountTypes.size()];
        int selected = 0;
        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).code == this.accountType) {
                selected = i;
            }
            accList[i] = accountTypes.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(accList, selected, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, final int position) {
                app.spUtils.putInt("account_type_qq", accountTypes.get(position).code);
                accountType = accountTypes.get(position).code;

                if (accountTypes.get(position).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * 异步登录交易
     */
    public void loginTradeAsync(final String account, final String pass, final int accountType) {
        // CallbackUtil runs the send off the UI thread, using the device IP address from
        // DeviceInfoUtil.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendLoginRequest(account, pass, accountType, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * 登录交易服务器
     *
     * @param cZjzh       账号
     * @param cJymm       密码
     * @param accountType 账号类型
     */
    private void sendLoginRequest(final String cZjzh, final String cJymm, final int accountType, String ip) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        // 注册连接服务器事件处理句柄
        app.mTradeqqNet.setHandler(handler);
        // 信息 - 登录信息
        TradeLoginBean loginBean = new TradeLoginBean();
        // The bean combines the account, password and type with the device identifiers captured in
        // onClick or onRequestPermissionsResult, and the phone stored by SMS verification.
        loginBean.type = accountType;
        loginBean.att = 6;
        loginBean.market = 0;
        loginBean.account = cZjzh;
        loginBean.tradePwd = cJymm;
        loginBean.phone = app.spUtils.getString2("phone");  // 验证码手机号
        loginBean.ip = ip;
        loginBean.mac = DeviceInfoUtil.getMacAddress2(this);
        loginBean.imei = app.IMEI;
        loginBean.imsi = app.IMSI;
        loginBean.iccid = app.ICCID;
        loginBean.lineNumber = app.LINENUMBER;
        loginBean.version = "V5.4.0.63(20210309)";
        loginBean.code_yyb = app.yybCode;
        loginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only auth type 4 sends the auth input as safePwd; every other type sends an empty
        // safePwd, but all of them record authType.
        if (authType == 4) {
            loginBean.safeType = authType;
            loginBean.safePwd = authCodeInput.getText().toString().trim();
        } else {
            loginBean.safeType = authType;
            loginBean.safePwd = "";
        }
        loginBean.fileVersion = app.fileVersion;
        // 发送登录信息
        app.mTradeqqNet.login(loginBean);

        // The whole bean, including tradePwd, is serialized with Gson and stored encrypted under
        // qqlogin_info.
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(loginBean));
    }

    /**
     * 应用券商信息到UI
     *
     * @param brokersInfo 券商信息
     */
    private void applyBrokerInfo(BrokersInfo brokersInfo) {
        // The icon resource name is appicon_ plus the broker code, for example appicon_12 for code
        // 12; getIdentifier returns 0 when no such mipmap exists, and login_icon is used.
        brokerNameView.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;
        // 主页的图标
        String imgName = "appicon_" + brokersInfo.qsdm;
        int imgId = this.getResources().getIdentifier(imgName, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        int setImgId = imgId == 0 ? R.mipmap.login_icon : imgId;
        brokerIconView.setImageResource(setImgId);
        //在服务器地址列表和本地地址列表根据券商名匹配券商地址
        HashSet<String> addrList = new HashSet<String>();
        // 服务器地址列表
        String serverAddrList = app.spUtils.getString2("addr_list");
        // Reads entries addr1..addrN from the addr_list pref, where N is the number of "|"
        // characters, and stops at the first empty entry. Entries are kept when they contain the
        // broker name and do not contain 股票.
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            int addrCount = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= addrCount; i ++) {
                String serveraddr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serveraddr)) {
                    break;
                }
                if (serveraddr.contains(brokersInfo.qsName) && (!serveraddr.contains("股票"))) {
                    DebugLog.logInfo(TAG, "serveraddr:" + serveraddr);
                    addrList.add(serveraddr);
                }
            }
        }
        // 本地地址列表
        IniFile tradeCfgBroker = new IniFile();
        String tradeCfgBrokerData = tradeCfgBroker.readAsset(appContext, "brokers.cfg");
        tradeCfgBroker.parse(tradeCfgBrokerData);
        String localAddrList = tradeCfgBroker.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + localAddrList);
        int addrCount = countOccurrences(localAddrList, "|");
        for (int i = 1; i <= addrCount; i ++) {
            String localAddr = StringUtils.extractField(localAddrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(localAddr)) {
                break;
            }
            if (localAddr.contains(brokersInfo.qsName) && (!localAddr.contains("股票"))) {
                DebugLog.logInfo(TAG, "localaddr:" + localAddr);
                addrList.add(localAddr);
            }
        }
        // The HashSet merges duplicates found in both lists, so the order of the final list is not
        // fixed.
        List<String> addressList = new ArrayList<>();
        addressList.addAll(addrList);
        for (String addr : addressList) {
            DebugLog.logInfo(TAG, "Final addr--->" + addr);
        }
        // Saved under addr_trade_qq, which initListener and showAddressPicker read later.
        app.spUtils.putStringList(addressList, "addr_trade_qq");
        this.addressList = filterByPrefix(addressList, app.spUtils.getString2("select_addr_trade_qq"));
        // The configuration is reset and reloaded so that the account and auth types reflect the
        // newly chosen broker.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadLoginConfig();

    }

    /**
     * 显示错误信息的弹框
     */
    private void showErrorDialog(String msg) {
        // Errors are not shown while the server picker is open.
        if (addressDialogShown) {
            return;
        }
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(this, "提示", msg, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    // OK opens the server picker, letting the user retry the login on a different
                    // server.
                    showAddressPicker();
                    errorDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * 发送风险等级检查
     *
     * @param mutualValue
     */
    private void sendMutualValue(String mutualValue) {
        // Sends the dialog's answer key with the account and the password stored at login success,
        // through the handler registered on this screen.
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo bean = new SdxInfo();
        bean.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        bean.mutualValue = mutualValue;
        mobileApp.mTradeqqNet.sendSdxInfo(bean);
    }

    /**
     * 请求密码修改
     *
     * @param oldPwd      旧密码
     * @param newPwd      新密码
     * @param pwdTyp      密码类型
     */
    private void requestPwdChange(String oldPwd, String newPwd, int pwdTyp) {
        // The current account and trade password come from the shared account info filled in at
        // login success, while the old and new values come from the dialog.
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean tradeLoginBean = new ModfiyPwdBean();
        tradeLoginBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        tradeLoginBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        tradeLoginBean.pwd = oldPwd;
        tradeLoginBean.newPwd = newPwd;
        tradeLoginBean.pwdType = pwdTyp;
        app.mTradeqqNet.modifyPassword(tradeLoginBean);
    }

    private int countOccurrences(String input, String pattern) {
        int count = 0;
        // The -2 marker turns into -1 on the first pass, so the first search starts at index 0.
        // For "a|b|c" with "|", the matches are at 2 and 4, giving 2.
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = input.indexOf(pattern, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    private List<String> filterByPrefix(List<String> input, String prefix) {
        List<String> filtered = new ArrayList<>();
        // Returns a one-item list with the first entry that contains the given text anywhere. For
        // ["a|1","b|2"] and "b", it returns ["b|2"]. An empty text or no match returns the input
        // list itself.
        if (!TextUtils.isEmpty(prefix)) {
            for (String item : input) {
                if (item.contains(prefix)) {
                    filtered.add(item);
                    break;
                }
            }
        }
        return filtered.size() == 0 ? input : filtered;
    }

}
