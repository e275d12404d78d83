/*
 * Drives the stock-trading login screen, from building the form out of the trade configuration to
 * routing the caller once login completes. loadAccountTypes and loadDepartments read the config
 * and build the account-type, security-method and branch choices. A login click validates the
 * input, collects phone identifiers and calls connectTrade. Server replies come back through the
 * shared handler to onMessage: a connection triggers loginTrade, and a login success passes
 * through the optional hint and risk dialogs into proceedLogin and then onLoginSuccess. State
 * lives in the fields account, password, authType and accountType, and in the app singleton
 * (spUtils, gpAccountInfo, mTradegpNet, COUNTGP, yybCode). initData must set the layout before
 * initParams binds the views that initListener and initOther use.
 */
package com.sellalia.ui.dongfangcaifuzhengquan.login;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.sellalia.login.RiskCheckData;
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
 * 股票交易登录界面
 */

public class DongFangCaiFuZhengQuanLoginForGPActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = DongFangCaiFuZhengQuanLoginForGPActivity.class.getSimpleName();

    /**
     * Static, so it is shared by every instance of the screen and is replaced on each
     * loadDepartments call. Each entry is "name,code", and an entry stays null when its config
     * line is empty. DepAdapter and the spinner listener both read it.
     */
    private static String[] depItems = null;

    private QlMobileApp mobileApp;
    private String protocolIndex;
    /**
     * Taken from the "from_which_page" extra; -1 when absent. onLoginSuccess and finishWithResult
     * branch on it, and initListener uses the value 3 to leave the account field blank.
     */
    private int fromPage = -1;
    public Gson gson = new Gson();
    private DepAdapter depAdapter = null;
    /**
     * 1 when the config key asks for a branch, otherwise -1. saveDepCode writes the selection only
     * when it is 1.
     */
    private int needDep = -1;
    private String currentDep = "";
    /**
     * Spinner position of the chosen branch. It stays -1 until the spinner fires onItemSelected,
     * and saveDepCode persists this index rather than the branch code.
     */
    private int currentDepIndex = -1;
    protected IniFile zhongtaiIni;
    /**
     * Read from the "LoginAuthCode" section; only the value 1 shows the captcha row and turns on
     * the check in checkAuthCode.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator captchaUtils = new CaptchaGenerator();
    private IniFile tradeCfg = null;
    /**
     * Keys are the positions 0..n-1 in config order, so get(i) inside a loop over size() walks the
     * options in order.
     */
    private SparseArray<AuthOption> accountTypes = new SparseArray<>();
    /**
     * Filled the same way as accountTypes. In the code, option code 0 means the picture captcha,
     * and code 4 is sent with the typed value as safePwd.
     */
    private SparseArray<AuthOption> authTypes = new SparseArray<>();
    /**
     * Code of the chosen account type, sent as loginBean.type. The code 7 switches the label to
     * the customer-number wording.
     */
    private int accountType;
    /**
     * Code of the chosen security method, sent as loginBean.safeType and stored into
     * BasicInfo.safeType after login.
     */
    private int authType;

    private String account, password, commandPwd;
    /**
     * Full account number behind the masked text shown in accountEdit. The login click maps the
     * masked input back to this value through fallbackIfMasked.
     */
    private String accountZjzh;

    private List<String> addrList; // 交易地址列表
    private DialogUtils errorDialog; // 登录错误提示弹框(可能存在)
    /**
     * True while the server picker is open; showErrorDialog returns early so a failed attempt does
     * not stack a second dialog.
     */
    private boolean addrSelecting; // 是否正在选择服务器
    private List<RiskCheckData> riskQuestions = new ArrayList<>(); // 风险测评题目

    private TextView titleText;
    private TextView backButton;
    private EditText accountEdit;
    private EditText passwordEdit;
    private TextView accountTypeText;
    private Button loginButton;
    private LinearLayout popupAnchor; // 登录进度弹窗的参照布局
    private TextView minuteText; // 登录进度值文本
    private Spinner depSpinner; //营业部
    private RelativeLayout depLayout; //营业部
    private ImageView yybIcon; //营业部
    private ImageView accountIcon;
    private EditText authCodeEdit; // 口令验证码编辑框

    private ImageView authCodeImage; // 图片验证码图片
    private RelativeLayout authCodeLayout; // 认证模式布局容器(图片验证码和口令验证码)
    private String authCode; // 图片验证码值

    private Button authTypeButton; // 认证模式选择按钮(图片验证码和口令验证码的切换)

    private TextView clearButton; // 清除账户按钮

    private TextView brokerNameText; // 券商名称文本
    private ImageView brokerIcon;

    LoginProgressPopup minutePopup;
    public PreferenceHelper dataStore;

    /**
     * Keeps the clear button visible only while the account field has text.
     */
    TextWatcher clearWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
        }

        @Override
        public void afterTextChanged(Editable arg0) {
            if (arg0.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Attached to the broker row only by initBrokers, and only when broker switching is allowed.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_account:
                    startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
                    break;
            }
        }
    };

    /**
     * One selectable option parsed from a config entry: label is field 1 and code is a numbered
     * field of the comma-separated entry.
     */
    private class AuthOption {
        public int code;
        public String label = "";
    }

    /**
     * Reports a cancelled login: callers that came with fromPage 2 receive an activity result, and
     * every other caller receives a LoginEvent on EventBus. It does not finish the screen; both
     * call sites call finish right after.
     */
    private void finishWithResult() {//重写手机返回键，以及标题的返回功能
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else {
            EventBus.getDefault().post(new LoginEvent(RESULT_CANCELED));
        }
    }

    /**
     * Persists the account, starts the heartbeat, stores the account record, then routes by
     * fromPage before saving the login time and branch and finishing. For fromPage 18, a
     * holder-name mismatch between the options and stock accounts undoes the login and returns
     * early, leaving the screen open and skipping the time and branch saves.
     */
    private void onLoginSuccess() {
        DebugLog.logInfo(TAG, "fromWhere:"+fromPage);
        app.spUtils.putString("account_gp", account);
        // The heartbeat starts on its own thread so the UI thread is not held by the network
        // object.
        new Thread(new Runnable() {

            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
            }
        }).start();

        //保存信息
        saveGpAccount();
        // 2 and 9 return RESULT_OK, 10 returns 988, 3 only finishes, 5 opens the lock screen and
        // 14 opens the trade screen on tab 1. Any other value just falls through to the saves and
        // finish.
        if (fromPage == 2) {
            setResult(RESULT_OK);
        }else if (fromPage == 3) {
            finish();
        }else if (fromPage == 5) { // 更多模块锁屏
            startActivity(new Intent(this, LockUnlockActivity.class));
        }else if (fromPage == 10) {
            setResult(988);
        }else if (fromPage == 9) {
            setResult(RESULT_OK);
        }else if (fromPage == 14) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 1);
            startActivity(intent);
        } else if (fromPage == 18) {
            // Needs both gpAccountInfo and qqAccountInfo filled, because their basic-info NAME
            // fields are compared directly.
            if (!TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME, app.gpAccountInfo.mBasicInfo.NAME)) {
                showToastMessage("期权与股票账户不一致");
                app.isGpLogin = false;
                app.mTradegpNet.cancelPending();
                return;
            }
            // The incoming intent is reused so its extras reach the policy trade screen unchanged.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicyTradeActivity.class);
            startActivity(intent);
        }
        //保存登录
        saveLoginTime();
        saveDepCode();
        finish();
    }

    /**
     * Only enforces anything when the picture captcha is in use (authType 0) and authCodeMode is
     * 1. A wrong entry regenerates the code, so the user must match the new image.
     */
    private boolean checkAuthCode() {
        if(authType != 0) return true;   // 不使用验证码则无需后续检测

        // Compared against authCode, which initListener fills through refreshAuthCode whenever
        // authCodeMode is 1.
        String editCode = authCodeEdit.getText().toString().trim();
        switch (authCodeMode) {
            case 1: // 需要
                if (editCode.length() < 1) {
                    showToast("请输入验证码!");
                    return false;
                } else if (!authCode.equals(editCode)) {
                    showToast("验证码不正确!");
                    refreshAuthCode();
                    return false;
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Draws a new 4-character code into the image view. In debug builds the field is prefilled
     * only for the picture captcha; otherwise the field is cleared, which also clears a typed
     * token.
     */
    private void refreshAuthCode(){  // 更新验证码及其对应的图片
        // authCode is the value checkAuthCode compares against, so every failure path in onMessage
        // regenerates it.
        authCode = captchaUtils.generateCode(4);

        authCodeImage.setBackgroundDrawable(captchaUtils.createCaptchaImage(authCode));
        Bitmap bitmap = captchaUtils.createCaptchaImage(authCode).getBitmap();
        bitmap.recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if(authType == 0) { // 仅当使用图片验证码时才填写编辑框
                authCodeEdit.setText(authCode);
            }
        }else {
            authCodeEdit.setText("");
        }
    }


    /**
     * Returns the spinner index saved by saveDepCode, which loadDepartments passes to setSelection
     * to restore the last branch.
     */
    private int getSavedDepCode() {
        int code = 0;
        if (TextUtils.isEmpty(app.spUtils.getInt("Busines_Code") + "")) {
            code = 0;
        } else {
            code = app.spUtils.getInt("Busines_Code");
        }
        return code;
    }


    /**
     * A loginType of "1" in the basic info forces a password change first; the success path then
     * resumes from onMessage case 25.
     */
    private void proceedLogin() {
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            // 需要修改口令
            showChangePwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * Builds both option lists from the "login" section of the trade config. Entries are separated
     * by '|' and fields by ','; account types take their code from field 2 and security methods
     * from field 3. Ends by refreshing the captcha UI and the branch picker, which both depend on
     * the lists just built.
     */
    private void loadAccountTypes() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        String account_type_str = tradeCfg.getValue("login", "账号类型", "");
        String safe_type_str = tradeCfg.getValue("login", "安全方式", "");
        // Sent later as loginBean.fileVersion.
        app.fileVersion = tradeCfg.getValue("base", "ver", "");

        // String.split always returns at least one element, even for an empty config value, so
        // accountTypes.get(0) below has an entry to read.
        String account_type[] = account_type_str.split("\\|");
        String auth_type[] = safe_type_str.split("\\|");

        accountTypes.clear();
        if (account_type.length > 0) {
            for (int i = 0; i < account_type.length; i++) {
                AuthOption opt = new AuthOption();
                opt.label = com.sellalia.utils.StringUtils.extractToken(account_type[i], 1, ',');
                opt.code = com.sellalia.utils.StringUtils.parseIntAtIndex(account_type[i], 2, ',');
                com.sellalia.utils.StringUtils.parseIntAtIndex(account_type[i], 3, ',');
                accountTypes.put(i, opt);
            }
        }
        // -1 means the user never picked a type; the first configured option is used instead.
        int acc_type = app.spUtils.getIntOrDefault("account_type_gp", -1);//获取用户之前是否选择过账号类型
        if (acc_type == -1) {
            acc_type = accountTypes.get(0).code;
        }

        // Example: a saved or default code of 7 shows the customer-number label; any other code
        // shows the fund-account label.
        if(acc_type == 7){
            accountTypeText.setText("账户类型(客户号)");
        }else {
            accountTypeText.setText("账户类型(资金账号)");
        }

        accountType = acc_type;

        authTypes.clear();
        if (account_type.length > 0) {
            for (int i = 0; i < auth_type.length; i++) {
                AuthOption opt = new AuthOption();
                opt.label = com.sellalia.utils.StringUtils.extractToken(auth_type[i], 1, ',');
                opt.code = com.sellalia.utils.StringUtils.parseIntAtIndex(auth_type[i], 3, ',');
                com.sellalia.utils.StringUtils.parseIntAtIndex(auth_type[i], 2, ',');
                authTypes.put(i, opt);
            }
        }
        // Must run after authTypes is filled, since it picks the current method from that list.
        updateAuthCodeUi();

        // Runs last because it can show the branch row that the login depends on for app.yybCode.
        loadDepartments();
    }

    /**
     * Scans slots "GP_Account0" to "GP_Account"+COUNTGP and removes the first one whose stored
     * name equals the current account, then appends a fresh record. Example: with COUNTGP 3, slots
     * 0 to 3 are checked, the new record lands in slot 4 and "GPACCOUNTVELUE" becomes 4. A removed
     * slot is left empty, not compacted.
     */
    private void saveGpAccount() {
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if(AccountStore.loadAccount(gson,dataStore, "GP_Account"+i)!=null){
                String save_account = AccountStore.loadAccount(gson,dataStore, "GP_Account"+i).accName;
                if (TextUtils.equals(save_account, account)) {
                    AccountStore.removeAccount(dataStore, "GP_Account"+i);
                    break;
                }
            }
        }
        // Must follow the removal loop, because it advances COUNTGP that the loop bound uses.
        saveAccountRecord();
        // Read back by initParams into app.COUNTGP on the next launch.
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);   //保存最新的账号List<Shares>列表的index

    }

    /**
     * Sets authType and shapes the code field for it. With one configured method that method is
     * forced. With several, the saved "auth_code_gp" choice is used, falling back to the first
     * option. Nothing changes when authTypes is empty.
     */
    private void updateAuthCodeUi() {
        if (authTypes.size() > 0) {
            int auth = app.spUtils.getIntOrDefault("auth_code_gp" , -1);  // 用户上次使用的验证码
            if (auth == -1) {
                auth = authTypes.get(0).code;
            }
            // With one method the switch button stays visible only for a non-picture method, where
            // it shows that method's label.
            if (authTypes.size() == 1) {
                auth = authTypes.get(0).code;
                if (authTypes.get(0).code == 0){ // 仅用图片验证码
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authTypeButton.setVisibility(View.GONE); // 不显示验证码切换按钮
                    authCodeImage.setVisibility(View.VISIBLE); // 显示图片验证码
                    authCodeEdit.setHint("请输入验证码");
                }else { // 仅用口令验证码
                    authCodeImage.setVisibility(View.GONE); // 不显示图片验证码
                    authTypeButton.setVisibility(View.VISIBLE); // 显示验证码切换按钮
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText(""); // 清除填入验证码
                    authTypeButton.setText(authTypes.get(0).label);
                }
            }else {// 两种都有或多种
                // Only sets the button label. A saved code matching no option leaves the old
                // label, but authType still takes the saved code.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == auth) {
                        authTypeButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (auth == 0){ // 使用图片验证码
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE); // 显示图片验证码
                    authTypeButton.setVisibility(View.VISIBLE); // 显示验证码切换按钮
                    authCodeEdit.setHint("请输入验证码");
                }else { // 使用口令验证码
                    authCodeImage.setVisibility(View.GONE); // 不显示图片验证码
                    authTypeButton.setVisibility(View.VISIBLE); // 显示验证码切换按钮
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText(""); // 清除填入验证码
                }
            }
            // Every branch above ends here, so authType always reflects the chosen method after
            // this call.
            authType = auth;
        }
    }

    /**
     * Stores the spinner position, not the branch code; getSavedDepCode reads it back as a
     * position.
     */
    private void saveDepCode() {
        if (needDep == 1) {
            app.spUtils.putInt("Busines_Code", currentDepIndex);
        }
    }

    /**
     * 保存登录成功后的账号，用于下次登录的记录中
     */
    private void saveAccountRecord() {
        // Incremented first, so the new record takes the slot one past the previous highest and
        // the counter equals that slot.
        app.COUNTGP = app.COUNTGP + 1;//账号个数
        Account accountBean = new Account();
        String name_inner = account;
        String pwd_inner = password;
        accountBean.accName = name_inner;
        accountBean.accPwd = pwd_inner;
        // One Shares entry per shareholder account returned with the login, so a later login with
        // the same account can list them.
        for (AccountInfo.StockHolderInfo info : app.gpAccountInfo.gdzhList) {  //保存同一账号下多个股东账户ID
            String shaName = info.gdzh;
            Shares bean = new Shares();
            bean.shaName = shaName;
            accountBean.lst.add(bean);
        }
        // The key index matches the value saveGpAccount then writes to "GPACCOUNTVELUE".
        AccountStore.saveAccount(accountBean, gson, dataStore, "GP_Account" + app.COUNTGP);
    }

    /**
     * Records the success time as "yyyy-MM-dd HH:mm:ss" under "login_time_gp".
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        //登录成功,记录登录时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        String currentTime = sdf.format(new Date());// 获取当前时间
        DebugLog.printError("当前时间：" + currentTime);
        app.spUtils.putString("login_time_gp", currentTime + "");
    }

    /**
     * Shows the branch row only when the config flag is exactly "yes". It then reads the
     * "DepAccount" count and keys "dep1" to "depN", keeping each entry as "name,code" and leaving
     * null for empty lines.
     */
    private void loadDepartments() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String workSpace = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(workSpace, "yes")) {
            needDep = 1;
        } else {
            needDep = -1;
        }

        if (needDep == 1) {
            depLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = app.getTradZtMIniFile();
            // A missing count gives 0, which yields an empty array and an empty spinner.
            int depCount = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            depItems = new String[depCount];
            for (int i = 0; i < depCount; i++) {
                String key = "dep" + (i + 1);
                String dep = zhongtaiIni.getValue("trade_zhongtai", key, "");
                // Empty lines are skipped, leaving that array slot null.
                if (dep.length() > 0) {
                    String depName = com.sellalia.utils.StringUtils.extractToken(dep, 1, ',');
                    int code = com.sellalia.utils.StringUtils.parseIntAtIndex(dep, 3, ',');
                    depItems[i] = depName + "," + code;
                }
            }
            depAdapter = new DepAdapter();
            depSpinner.setAdapter(depAdapter);
            // On each selection, the code part after the comma goes into app.yybCode, which
            // sendLoginRequest sends as code_yyb. Example: "East,12" sets yybCode to "12".
            depSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    currentDep = depItems[position];
                    currentDepIndex = position;
                    // Guards the null slots left for empty config lines.
                    if (currentDep != null) {
                        app.yybCode = currentDep.split(",")[1];
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the position saved on the last successful login.
            depSpinner.setSelection(getSavedDepCode());
        } else {
            depLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Lists the saved addresses under "addr_trade_gp" by the field 2 of each '|'-separated entry,
     * marking the one equal to the current connection and preselecting it. Picking an entry
     * reconnects using a one-item list. Nothing opens when no addresses are saved.
     */
    private void showAddrPicker() {
        final List<String> addrs = app.spUtils.getList("addr_trade_gp");
        String gpAddress = app.mConnectAddress.gpAddress;
        // Returns before addrSelecting is set, so error dialogs are not suppressed when there is
        // nothing to pick.
        if (addrs == null || addrs.size() < 1) {
            return;
        }
        List<String> names = new ArrayList<>();
        int defaultIndex = 0;
        for (int i = 0; i < addrs.size(); i++) {
            String tempName = com.sellalia.utils.StringUtils.extractToken(addrs.get(i), 2, '|');
            if (TextUtils.equals(addrs.get(i), gpAddress)) {
                tempName = tempName + " (当前连接服务器)";
                defaultIndex = i;
            }
            names.add(tempName);
        }
        // Set before showing, so connection errors raised while the picker is open are ignored by
        // showErrorDialog.
        addrSelecting = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(names, defaultIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String text, int which) {
                List<String> list = new ArrayList<>();
                list.add(addrs.get(which));
                DebugLog.logInfo("address==选择==>"+list.get(0));
                connectTrade(list);
                addrSelecting = false;
            }
        });
        // Clears the flag on any dismissal, including a cancel without a choice.
        dialog.setOnDismissListener(d -> addrSelecting = false);
        dialog.show();
    }

    /**
     * Inflates the old/new/confirm password form; the confirm action hands the form to modfiyPwd.
     */
    private void showChangePwdDialog() {
        View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int which) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     *
     * 修改密码
     *
     * @param view
     */
    public void modfiyPwd(View view) {
        // Checks the old, new and confirm fields in order, stopping at the first empty one or at a
        // mismatch. The new value is kept in commandPwd so that case 25 in onMessage can store it
        // once the server accepts it. Type 4 is passed to modifyPassword.
        EditText oldPwdEdit = view.findViewById(R.id.et_pwd);
        EditText newPwdEdit = view.findViewById(R.id.et_newPwd);
        EditText confirmPwdEdit = view.findViewById(R.id.et_confirmPwd);
        String oldPwd = oldPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String modfiyPwd = newPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(modfiyPwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        String assuredmodfiyPwd = confirmPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(assuredmodfiyPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(modfiyPwd, assuredmodfiyPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = modfiyPwd;
        modifyPassword(oldPwd, modfiyPwd, 4);
    }


    /**
     * Any cancelled child result finishes this screen, including the phone-binding screen started
     * by initData and the account manager. Result 577 carries the chosen account, which is kept
     * unmasked in accountZjzh and shown masked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            finish();
        }else if (resultCode == 577) {
            accountZjzh = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    /**
     * The login path checks in order: network, non-empty account, non-empty password, then the
     * captcha. It then either reads the phone identifiers and connects, or requests
     * READ_PHONE_STATE with code 122. In that case the connection continues in
     * onRequestPermissionsResult.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:
                String inputAccount = accountEdit.getText().toString().trim();
                password = passwordEdit.getText().toString().trim();

                if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                    showToast("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(inputAccount)) {
                    showToastMessage("输入账户不能为空！");
                    return;
                }
                // Restores the stored full number when the field still holds the masked text from
                // maskMiddle.
                account = StringUtils.fallbackIfMasked(inputAccount, accountZjzh);

                if (TextUtils.isEmpty(password)) {
                    showToastMessage("输入密码不能为空！");
                    return;
                }
                if(!checkAuthCode()) return;

                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE},
                            122);
                } else {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    // Uses the list built in initListener or showBroker, filtered to the saved
                    // server choice if one matches.
                    connectTrade(addrList);
                }
                break;
            case R.id.layout_logingp_on://登录的时间
                // The chosen minutes are saved under "ProgressTimeGP_progress" and mirrored in
                // app.ProgressTimeGP; initListener restores both on the next launch.
                minutePopup = new LoginProgressPopup(this,1);
                minutePopup.setAnimationStyle(R.style.PopupAnimation);
                if(minutePopup.isShowing()){
                    minutePopup.dismiss();
                }else {
                    minutePopup.showAtLocation(popupAnchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    minutePopup.isShowing();
                    minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String progress) {
                            minuteText.setText(progress+"分钟");
                            app.spUtils.putString("ProgressTimeGP" + "_progress"
                                    , progress);
                            app.ProgressTimeGP=progress;
                        }
                    });
                }

                break;
            case R.id.tv_back:
                finishWithResult();
                finish();
                break;
            case R.id.iv_yyb2:
                depSpinner.performClick();
                break;
            case R.id.iv_user:
                Intent intent = new Intent(this, AccountManageActivity.class);
                // Page code 14 tells the account manager who called; its chosen account returns
                // through result code 577.
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 1);
                break;
            case R.id.iv_authCode:  // 刷新验证码
                refreshAuthCode();
                break;
            case R.id.iv_accType: // 选择账号类型
                // The picker opens only when there is more than one option to choose from.
                if (accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check: // 选择认证模式
                if (authTypes.size() <= 1) {
                    return;
                }
                showAuthTypeDialog(authTypes);
                break;
            case R.id.tv_clear: // 清除账号
                accountEdit.setText("");
                break;
        }
    }

    /**
     * Marks the window secure when the app config disables screenshots on password screens, so its
     * contents stay out of screenshots and recents.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Delivered on the main thread by EventBus. It updates the broker UI and reloads addresses and
     * config through showBroker, then persists the code and name that initBrokers restores.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if(brokersInfo == null) return;

        showBroker(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putString("brokers_name", brokersInfo.qsName);
    }

    /**
     * Back reports a cancel and finishes before the default key handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 运行时权限的回调
     * <p>
     * requestCode 权限请求的标识码
     * permissions 权限的数组
     * grantResults 授予权限的结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 122 from the login click is handled. Granted or denied, the login
        // still connects; denial just sends fixed placeholder identifiers.
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTrade(addrList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(addrList);
                }
                break;
        }
    }

    /**
     * Wires the click targets that onClick dispatches on. It needs the views bound by initParams.
     */
    @Override
    protected void initOther() {
        backButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        popupAnchor.setOnClickListener(this);
        depLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        accountIcon.setOnClickListener(this);
        accountIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authTypeButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

    }

    /**
     * Broker switching applies only when the main ini has login.qsdm equal to 0. A saved non-zero
     * "brokers_code" restores the last broker and its addresses through showBroker; otherwise the
     * user is prompted to choose.
     */
    public void initBrokers(){
        boolean broker = iniFile.getInt("login", "qsdm", -1) == 0;

        if (broker) {
            // 有券商记录则显示之前登录的券商信息，否则提示选择券商
            if (app.spUtils.getInt("brokers_code") != 0) {
                app.mBrokersInfo = new BrokersInfo();
                app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
                showBroker(app.mBrokersInfo);
            } else {
                brokerNameText.setText("请选择券商");
            }
            findViewById(R.id.iv_accType).setOnClickListener(this);
            // 未登录时方可切换券商
            if (app.mBrokersInfo == null || !app.isTradeLogin) {
                // The broker row stays clickable only before a trade login, or when no broker is
                // set yet.
                findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }
    }


    /**
     * Sends the risk dialog's button key to the server, identified by the logged-in fund account
     * and password.
     */
    private void sendMutualValue(String mutualValue) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo bean = new SdxInfo();
        bean.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        bean.mutualValue = mutualValue;
        mobileApp.mTradegpNet.querySdxG(bean);
    }

    /**
     * 查询协议
     *
     * @param index 协议索引值
     */
    private void requestProtocol(String index) {
        // Starts the protocol chain for protocolIndex. The onMessage handlers for arg1 36 and 37
        // then request the next step with the same index, and arg1 39 opens RiskCheckActivity.
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo bean = new SdxInfo();
        bean.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        bean.ProtocalIndex = index;
        mobileApp.mTradegpNet.querySdxE(bean);
    }

    /**
     * @param index 协议索引值
     */
    private void requestRiskQuestions(String index) {
        // Second step of the protocol chain, sent from onMessage case 36 after the questions are
        // stored.
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo bean = new SdxInfo();
        bean.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        bean.ProtocalIndex = index;
        mobileApp.mTradegpNet.querySdxD(bean);
    }

    /**
     * @param index 协议索引值
     */
    private void requestRiskAnswers(String index) {
        // Third step, sent from onMessage case 37 after the answers are attached to their
        // questions.
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo bean = new SdxInfo();
        bean.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        bean.ProtocalIndex = index;
        mobileApp.mTradegpNet.querySdxB(bean);
    }


    /**
     * 是否需要弹出专业投资提示弹框
     */
    private void showRiskInfo() {
        // With RiskInfo empty, the login proceeds directly. Otherwise a dialog offers buttons
        // built from MutualInfo, and ForceRiskBJ decides the outcome. Empty or "0": key "0"
        // cancels and any other key proceeds. "1" or "2": key "0" cancels, keys "1" and "2"
        // proceed, and keys "3" and "4" open the URL or protocol instead of logging in. With "2",
        // keys "0" to "2" also report the key when MutualBJ is "1".
        String riskInfo = mobileApp.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            final Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", mobileApp.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            final String forceRiskBJ = mobileApp.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    if (TextUtils.isEmpty(forceRiskBJ) || "0".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) { //取消登录
                            return;
                        }
                        proceedLogin();
                    }
                    if ("1".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {
                            return;
                        } else if ("1".equals(button.key) || "2".equals(button.key)) { //如果选择了确定进入，则继续登陆
                            proceedLogin();
                        }else if("3".equals(button.key)||"4".equals(button.key)){
                            String strURL = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(strURL)){
                                // An http(s) value opens in a browser. Otherwise the first
                                // character after the first comma is the protocol index; for
                                // example "abc,7x" gives "7".
                                if (strURL.toLowerCase().startsWith("http") || strURL.toLowerCase().startsWith("https")){
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    final Uri contentUrl = Uri.parse(strURL);
                                    intent.setData(contentUrl);
                                    startActivity(intent);
                                }else {
                                    String[] arr = strURL.split(",");
                                    protocolIndex = arr[1].substring(0, 1); // 协议索引值取逗号后第一个字符
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestProtocol(protocolIndex); // 查询协议
                                }
                            }
                            return;
                        }
                    }
                    String mutualBJ = mobileApp.gpAccountInfo.mBasicInfo.MutualBJ;  //是否需要做问答
                    // The empty or "0" branch above already ran and never reaches here with "2",
                    // so only the "2" rule adds the mutual-value report.
                    if ("2".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {
                            if("1".equals(mutualBJ)){
                                sendMutualValue(button.key);
                            }
                        } else if ("1".equals(button.key) || "2".equals(button.key)) { //如果选择了确定进入，则继续登陆
                            if ("1".equals(mutualBJ)) {
                                sendMutualValue(button.key);
                                proceedLogin();
                            } else {
                                proceedLogin();
                            }
                        }else if("3".equals(button.key)||"4".equals(button.key)){
                            String strURL = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(strURL)){
                                if (strURL.toLowerCase().startsWith("http") || strURL.toLowerCase().startsWith("https")){
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    final Uri contentUrl = Uri.parse(strURL);
                                    intent.setData(contentUrl);
                                    startActivity(intent);
                                }else {
                                    String[] arr = strURL.split(",");
                                    protocolIndex = arr[1].substring(0, 1); // 协议索引值取逗号后第一个字符
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestProtocol(protocolIndex); // 查询协议
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }

    }

    /**
     * Replaces any dialog already showing so only one error is visible. Its OK button opens the
     * server picker for another attempt. Show failures are logged rather than thrown.
     */
    private void showErrorDialog(String msg) {
        if (addrSelecting) {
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
                public void onClickCancel() {
                    errorDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddrPicker();
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception ex) {
            DebugLog.printError(TAG + "--->DialogShow:" + ex.toString());
        }
    }

    /**
     * initBrokers runs first because showBroker rebuilds the config and addresses.
     * loadAccountTypes then fills the option lists before the account field is prefilled. The
     * account comes from the intent extra, or from the last saved account unless fromPage is 3.
     */
    @Override
    protected void initListener() {

        initBrokers();
        //读取配置文件
        loadAccountTypes();
        titleText.setText(R.string.ql_gp_trade_login);
        String z = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(z)) {
            if (fromPage == 3) {
                z = "";
            } else {
                z = app.spUtils.getString("account_gp");
            }
        }
        accountZjzh = z;
        accountEdit.setText(StringUtils.maskMiddle(z));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());

        // Only authCodeMode 1 shows the captcha row and creates the first code that checkAuthCode
        // compares against.
        if (authCodeMode == 1) {//显示图形验证码
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        String progress_time = app.spUtils.getString("ProgressTimeGP" + "_progress");//获取用户设置的登录进度时间
        if (!TextUtils.isEmpty(progress_time)) {
            minuteText.setText(progress_time+"分钟");
            app.ProgressTimeGP = progress_time;
        }else {//若无设置值，则显示默认值
            minuteText.setText(app.ProgressTimeGP+"分钟");
        }
        // Keeps only the saved server when it appears in the address list, otherwise every
        // address.
        addrList = filterAddrList(app.spUtils.getList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp")); // 过滤交易地址
    }

    @Override
    protected void initView() {

    }

    /**
     * Binds views and reads fromPage and authCodeMode, which initListener needs. It also restores
     * COUNTGP so saveGpAccount scans every stored slot.
     */
    @Override
    protected void initParams() {
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleText = findViewById(R.id.tv_title);
        backButton = findViewById(R.id.tv_back);
        brokerNameText = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        passwordEdit = findViewById(R.id.et_pwd);
        accountTypeText = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        popupAnchor = findViewById(R.id.layout_logingp_on);
        minuteText = findViewById(R.id.tv_logingp_minute);
        depSpinner = findViewById(R.id.spinner_yyb);
        TextView yybText = findViewById(R.id.tv_yyb);
        depLayout = findViewById(R.id.rl_yyb_code);
        yybIcon = findViewById(R.id.iv_yyb2);
        accountIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearButton = findViewById(R.id.tv_clear);
        dataStore = PreferenceHelper.getInstance(this);
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        authTypeButton = findViewById(R.id.bt_check);

        accountEdit.addTextChangedListener(clearWatcher);
    }

    /**
     * 修改服务器登录密码
     */
    private void modifyPassword(String oldPwd, String newPwd, int pwd_type) {
        // Sends the change identified by the logged-in fund account and password; success comes
        // back as onMessage case 25.
        app.mTradegpNet.setHandler(handler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bean.pwd = oldPwd;
        bean.newPwd = newPwd;
        bean.pwdType = pwd_type;
        app.mTradegpNet.changePassword(bean);
    }

    /**
     * Rebuilds the trade connection from the given addresses with the handler attached. An idle
     * worker connects with the version handshake, otherwise the existing one logs in with a fixed
     * protocol string. Success arrives in onMessage as what 100, arg1 0.
     */
    private void connectTrade(List<String> addrList) {
        addrSelecting = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(addrList);
        // No network object means no usable address, so the spinner is removed and nothing is
        // sent.
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(TAG,"是否断开连接："+app.mTradegpNet.checkWorker());
        if (!app.mTradegpNet.checkWorker()) {
            app.mTradegpNet.connectWithVersion();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Starts phone binding when the SMS switch is on and no phone is saved. It sets the layout
     * that the view lookups in initParams depend on.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        if(iniFile.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString("phone"))){// 股票是否需要绑定手机号
            Intent intent = new Intent(this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        setContentView(R.layout.ql_activity_login_gp);
        mobileApp = QlMobileApp.getInstance();
    }

    /**
     * Preselects the option matching authType. A choice is saved as "auth_code_gp" and switches
     * the field between the picture captcha, with a new code, and a masked token entry.
     */
    private void showAuthTypeDialog(final SparseArray<AuthOption> options) {
        final String[] auths = new String[options.size()];
        int lastAuth = 0;  // 上次选择认证方式的序号
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == authType) {
                lastAuth = i;
            }
            auths[i] = options.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(auths, lastAuth, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String name, int which) {
                app.spUtils.putInt("auth_code_gp", options.get(which).code);
                authType = options.get(which).code;
                if (options.get(which).code == 0) {  //图形验证码
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {  // 口令验证码
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText(""); // 清除填入验证码
                }
                authTypeButton.setText(name);
            }
        });
        dialog.show();
    }

    /**
     * what 100 carries successes, with arg1 selecting the step. 102 carries a server error text,
     * 107 a failed connection and 205 a connection exception. Every failure path regenerates the
     * captcha, so the user must enter a fresh one next time.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 100:
                switch (msg.arg1) {
                    case 0: // 交易服务器连接成功
                        // The fields are read again at connect time, so the login sends what is
                        // typed now.
                        password = passwordEdit.getText().toString().trim();
                        commandPwd = authCodeEdit.getText().toString().trim();
                        loginTrade(account, password, accountType);
                        break;
                    case 1: // 交易登录成功
                        dismissLoading();
                        AccountInfo.BasicInfo basic = app.gpAccountInfo.mBasicInfo;
                        // Kept in the basic info for later requests; sendMutualValue and the
                        // protocol queries reuse PassWord from here.
                        basic.safeType = authType; // 保存安全方式
                        basic.accountType = accountType; // 保存账号类型
                        basic.PassWord = password;
                        basic.CommandPassWord = commandPwd; // 保存交易验证码供后续使用
                        // Without this option the login skips the hint and risk dialogs; with it,
                        // a non-empty AccountHint is acknowledged before showRiskInfo runs.
                        if (mobileApp.gpSdxEnable){
                            // 进入专业投资者登录提示与协议选择功能界面
                            String accountHint = mobileApp.gpAccountInfo.mBasicInfo.AccountHint;
                            if (!TextUtils.isEmpty(accountHint)) {
                                final Bundle bundle = new Bundle();
                                bundle.putString("dialog_content", accountHint );
                                bundle.putString("dialog_button", getString(R.string.ql_ok));
                                final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                                dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                    @Override
                                    public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                        dialog.dismiss();
                                        showRiskInfo();
                                    }
                                });
                                dialog.show(getSupportFragmentManager(), "accounthint");
                            } else {
                                showRiskInfo();
                            }
                        }else{
                            // 进入交易主界面,跳过专业投资者登录提示界面
                            proceedLogin();
                        }
                        break;
                    // Reached after modfiyPwd. It stores the new token and completes the login
                    // that proceedLogin held back.
                    case 25: // 认证口令修改成功
                        showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                        app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                        app.isGpLogin = true;
                        onLoginSuccess();
                        saveLoginTime();
                        saveDepCode();
                        finish();
                        break;
                    case 36: // 取试题信息
                        DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                        // Rebuilds riskQuestions row by row, numbering titles from 1; for example
                        // row 0 gives the title "1、" followed by the question text. Case 37 finds
                        // each question by the same question-number field.
                        RecordSet recordSet = (RecordSet) msg.obj;
                        riskQuestions.clear();
                        int askCount = recordSet.getCount();
                        for (int j = 0; j < askCount; j++) {
                            recordSet.getNumber(j);
                            int questionNo = recordSet.getLength(682);
                            String question = recordSet.getText(685);
                            RiskCheckData item = new RiskCheckData();
                            item.questNo = questionNo;
                            item.orderNum = j + 1;
                            item.title = item.orderNum + "、" + question;
                            riskQuestions.add(item);
                        }
                        requestRiskQuestions(protocolIndex);
                        break;
                    case 37: // 取取答案信息
                        DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                        // Each answer row is attached to the question with the same number; rows
                        // whose number matches no stored question are dropped.
                        recordSet = (RecordSet) msg.obj;
                        askCount = recordSet.getCount();
                        for (int j = 0; j < askCount; j++) {
                            recordSet.getNumber(j);
                            String answer = recordSet.getText(687);
                            int questionNo = recordSet.getLength(682);
                            RiskCheckData item = RiskCheckData.getDataFromQuestNo(questionNo, riskQuestions);
                            if (item != null) {
                                item.chooseItem.add(answer);
                            }
                        }
                        requestRiskAnswers(protocolIndex);
                        break;
                    case 39: // 取试卷信息
                        DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                        recordSet = (RecordSet) msg.obj;
                        // Passes the paper title, protocol index and the collected questions to
                        // the check screen, with from_where 2.
                        String paperTitle = recordSet.getText(693);
                        try {
                            Intent intent = new Intent(this, RiskCheckActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("paper_title", paperTitle);
                            bundle.putString("protical_index", protocolIndex);
                            bundle.putInt("from_where", 2);
                            bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                break;
            case 102: // 错误信息
                if (msg.obj instanceof String && !isSubHandError) {
                    String body = (String) msg.obj;
                    // For broker code 34, a machine-binding error retries once with authType 1.
                    // Because authType is then 1, a second failure falls through to the normal
                    // error handling instead of looping.
                    if (iniFile.getInt("login", "qsdm", 0) == 34 && body.contains("您的账户已做过机器绑定") && authType != 1) {
                        DebugLog.printError("您的账户已做过机器绑定");
                        authType = 1;
                        loginTrade(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    if (body.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // A toast is skipped while an error dialog is showing, so the two do not
                    // overlap.
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 107: // 连接服务器失败
                dismissLoading();
                // arg1 1 means the server itself was unreachable and offers the server picker;
                // other values only show the message.
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToastMessage((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 205: // 连接异常
                dismissLoading();
                // Distinguishes a lost network from a server fault before deciding between the
                // picker dialog and a toast.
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
     * Returns a one-item list holding the first address containing filter, else the whole list.
     * Example: filter "B" over ["A1","B1","B2"] gives ["B1"], while "Z" gives all three. addrList
     * must be non-null when filter is non-empty.
     */
    private List<String> filterAddrList(List<String> addrList, String filter) {
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(filter)) {
            for (String addr : addrList) {
                if (addr.contains(filter)) {
                    list.add(addr);
                    break;
                }
            }
        }
        if (list.size() == 0) {
            return addrList;
        }
        return list;
    }

    /**
     * Counts matches by resuming the search one character past each hit, with -2 as the start
     * marker. Example: "a|b|c" with "|" finds index 1, then 3, then -1, returning 2.
     */
    private int countOccurrences(String content, String key) {
        int nIndex = -2;
        int count = 0;
        while (nIndex != -1) {
            if (nIndex == -2) {
                nIndex = -1;
            }
            nIndex++;
            nIndex = content.indexOf(key, nIndex);
            if (nIndex != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Preselects the option matching accountType. A choice is saved as "account_type_gp" and
     * updates the label, with code 7 showing the customer-number wording.
     */
    private void showAccountTypeDialog(final SparseArray<AuthOption> options) {
        final String[] types = new String[options.size()];
        int lastType = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType) {
                lastType = i;
            }
            types[i] = options.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(types, lastType, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String type, int which) {
                app.spUtils.putInt("account_type_gp", options.get(which).code);
                accountType = options.get(which).code;
                if(options.get(which).code == 7){
                    accountTypeText.setText("账户类型(客户号)");
                }else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();

    }

    /**
     * Runs through CallbackUtil.execute so the IP lookup and the request happen inside the
     * callback rather than inline in onMessage.
     */
    public void loginTrade(final String account, final String password, final int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                sendLoginRequest(account, password, accountType, ip);
            }
        });
    }

    /**
     * 发送登录信息
     *
     * @param account
     * @param password
     * @param accountType
     */
    private void sendLoginRequest(String account, String password, int accountType, String ip_address) {
        // Fills the request from the method arguments and from identifiers stored on app by the
        // login click. The branch code comes from the spinner, and only authType 4 sends the typed
        // token as safePwd. The request is also stored as JSON under "gplogin_info".
        app.mTradegpNet.setHandler(handler);
        TradeLoginBean loginBean = new TradeLoginBean();
        loginBean.type = accountType;
        loginBean.att = 0;
        loginBean.market = 0;
        loginBean.account = account;
        loginBean.tradePwd = password;
        loginBean.phone = app.spUtils.getString("phone");
        loginBean.ip = ip_address;
        loginBean.mac = DeviceInfoUtil.getMacAddress2(this);
        loginBean.imei = app.IMEI;
        loginBean.imsi = app.IMSI;
        loginBean.iccid = app.ICCID;
        loginBean.lineNumber = app.LINENUMBER;
        loginBean.version = "V5.4.0.63(20210309)";
        loginBean.code_yyb = app.yybCode;
        loginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (authType == 4) {// 使用口令验证码
            loginBean.safeType = authType;
            loginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else { // 使用普通登录
            loginBean.safeType = authType;
            loginBean.safePwd = "";
        }
        loginBean.fileVersion = app.fileVersion;
        app.mTradegpNet.login(loginBean);
        app.spUtils.putString("gplogin_info", new Gson().toJson(loginBean));
    }

    /**
     * 选择券商之后
     *
     * @param brokersBean 券商bean
     */
    private void showBroker(BrokersInfo brokersBean) {
        // Shows the broker's name and icon, falling back to the default icon when no
        // "appicon_"+code resource exists. It merges the pushed and bundled address lists, keeping
        // entries that contain the broker name and not "期权". It then reloads the trade config and
        // option lists for that broker.
        brokerNameText.setText(brokersBean.qsName);
        app.mBrokersInfo = brokersBean;

        // 券商旁边图标
        String logo = "appicon_" + brokersBean.qsdm;
        int imgId =getResources().getIdentifier(logo,"mipmap",appContext.getPackageName());
        DebugLog.logInfo(TAG,"imgId:"+imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        // 交易地址要从主推与本地地址中进行匹配
        HashSet<String> set = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");// 主推
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList="+serverAddrList);
            int count = countOccurrences(serverAddrList, "|");
            // The number of '|' characters sets how many "addrN" keys are tried; the loop stops at
            // the first missing key.
            for (int i = 1; i <= count; i++) {
                String addr = com.sellalia.utils.StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                } else if (addr.contains(brokersBean.qsName) && !addr.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:"+addr);
                    set.add(addr);
                }
            }
        }
        IniFile config = new IniFile();
        config.parse(config.readAsset(appContext, "brokers.cfg"));
        String address = config.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList="+address);
        int count = countOccurrences(address,"|");
        for (int i = 1; i <= count; i++) {
            String addr = com.sellalia.utils.StringUtils.extractField(address, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            } else if (addr.contains(brokersBean.qsName) && !addr.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:"+addr);
                set.add(addr);
            }
        }
        // The HashSet drops duplicates found in both sources, but does not keep their order in the
        // saved list.
        List<String> list = new ArrayList<>();
        list.addAll(set);
        for (String temp : list) {
            DebugLog.logInfo(TAG, "Final addr--->" + temp);
        }
        // Saved for showAddrPicker, then filtered to the saved server choice for the next
        // connection.
        app.spUtils.putList(list, "addr_trade_gp");
        addrList = filterAddrList(list, app.spUtils.getString("select_addr_trade_gp"));

        DebugLog.logInfo(TAG, "读取配置文件:trade_server" + brokersBean.qsdm + ".ini");
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadAccountTypes();
    }

    /**
     * Adapter over the static depItems array; each row shows only the name before the comma. A
     * null slot shows as empty text.
     */
    private class DepAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return depItems == null ? 0 : depItems.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(appContext)
                        .inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.text = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String item = depItems[position];
            // 每项格式为 "营业部名称,营业部代码"
            String[] parts = (item == null ? "" : item).split(",");
            holder.text.setText("" + parts[0]);
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public final class ViewHolder {
            public TextView text;
        }
    }

}
