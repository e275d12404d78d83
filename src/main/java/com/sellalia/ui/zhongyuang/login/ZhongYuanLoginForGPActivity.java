/*
 * Drives stock trading login: it collects the account, password, account type, security method
 * (image captcha or typed code) and an optional branch, then connects to the trade server and
 * sends the login. Server replies come back through onMessage as msg.what codes, and for code 100
 * as msg.arg1 levels, so the flow runs connect, then login, then optional account hint,
 * risk-disclosure and command-password dialogs, then onLoginSuccess. Most state lives on the
 * shared QlMobileApp object: the connection, account info, device ids, branch code and stored
 * preferences. The view lookups in initParams only work after initData has set the layout.
 */
package com.sellalia.ui.zhongyuang.login;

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

import com.sellalia.utils.StringUtils;

import trade.protocol.RecordSet;
import trade.protocol.TradeConnection;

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
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 股票登录
 */
public class ZhongYuanLoginForGPActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Both this field and mobileApp come from QlMobileApp.getInstance(); the login flow reads and
     * writes connection and account state through either one.
     */
    private QlMobileApp qlMobileApp = QlMobileApp.getInstance();

    private static final String TAG = ZhongYuanLoginForGPActivity.class.getSimpleName();

    private TextView titleView;
    private TextView backView;
    private TextView brokerNameView;
    private ImageView brokerIconView;
    private EditText accountEdit;
    private EditText passwordEdit;
    private TextView accountTypeView;
    private Button loginButton;
    /**
     * Read from the "from_which_page" extra, or -1 when absent. onLoginSuccess picks the
     * post-login route from it (2, 3, 5, 9, 10, 14, 18), and only 2 gets an explicit cancel result
     * on back.
     */
    private int fromWhere = -1;
    private LinearLayout loginOnLayout;
    private TextView minuteView;
    /**
     * A new popup is built on each click of the duration layout; its listener writes the chosen
     * minutes back to the view and preferences.
     */
    LoginProgressPopup minutePopup;
    public PreferenceHelper storeHelper;
    public Gson gson = new Gson();
    private RelativeLayout yybCodeLayout;
    private ImageView yybArrowView;
    private Spinner yybSpinner;
    private YybAdapter yybAdapter = null;
    /**
     * 1 when the trade config asks for a branch, otherwise -1; saveBusinessCode only persists the
     * spinner index when this is 1.
     */
    private int yybEnabled = -1;
    /**
     * Set by YybAdapter.getView when it renders the selected row, not by a spinner selection
     * callback.
     */
    private String currentYybItem = "";
    /**
     * Index of the branch row last rendered as selected; saved as "Busines_Code" and restored by
     * getBusinessCode on the next visit.
     */
    private int yybIndex = -1;
    /**
     * Static, so it outlives this activity instance; each entry is "name,code", and a config row
     * with an empty value stays null.
     */
    private static String[] yybItems = null;
    private ImageView userImage;
    private QlMobileApp mobileApp;
    private TextView clearView;
    private EditText authCodeEdit;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    /**
     * Text of the current image captcha; refreshAuthCode regenerates it and validateAuthCode
     * compares the typed value against it, case-sensitively.
     */
    private String authCode;
    /**
     * From the ini key "LoginAuthCode"/"authcode", default 0; only 1 shows the captcha layout and
     * makes validateAuthCode check the code.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Loaded on first use from qlMobileApp.getTradeCfg() and replaced in applyBrokerInfo after the
     * configuration files are reset for a new broker.
     */
    private IniFile tradeCfg = null;
    private Button authCodeTypeButton;
    /**
     * Both maps are keyed by the 0-based position of the entry in its config string, so dialog
     * positions map straight to keys.
     */
    private SparseArray<OptionItem> accountTypeOptions = new SparseArray<OptionItem>();
    private SparseArray<OptionItem> authCodeOptions = new SparseArray<OptionItem>();
    /**
     * The account actually sent to the server, which can differ from the masked text shown in
     * accountEdit.
     */
    private String account;
    private String password;
    private int accountType;
    /**
     * Chosen security method code: 0 means image captcha, 4 sends the typed code as safePwd, and 1
     * is forced by the machine-binding retry in onMessage.
     */
    private int safeType;
    /**
     * Unmasked account behind the masked text in accountEdit; onClick uses it to recover the real
     * account when the field still holds the masked form.
     */
    private String accountZjzh;

    /**
     * One entry parsed from a pipe-separated config list: label is shown in the choice dialog and
     * code is stored and sent.
     */
    private class OptionItem {
        public String label = "";
        public int code;
    }

    /**
     * Single character taken from the risk URL in showRiskInfo, then passed to the three risk
     * queries and to RiskCheckActivity.
     */
    private String protocolIndex;
    /**
     * Rebuilt from the question rows at login level 36, filled with answer options at level 37,
     * and handed to RiskCheckActivity at level 39.
     */
    private List<RiskCheckData> riskCheckItems = new ArrayList<RiskCheckData>();

    /**
     * Left empty; all view lookups happen in initParams.
     */
    @Override
    protected void initView() {

    }

    @Override
    protected void initParams() {
        fromWhere = getIntent().getIntExtra("from_which_page", -1);
        // iniFile is read before any view work; the mode decides whether initListener shows the
        // captcha row.
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);

        // These lookups need the layout set by initData to be in place already.
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIconView = findViewById(R.id.iv_qsicon);
        loginButton = findViewById(R.id.btn_login_trade);
        accountEdit = findViewById(R.id.et_user);
        passwordEdit = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginOnLayout = findViewById(R.id.layout_logingp_on);
        minuteView = findViewById(R.id.tv_logingp_minute);
        yybSpinner = findViewById(R.id.spinner_yyb);
        TextView yybView = findViewById(R.id.tv_yyb);
        yybCodeLayout = findViewById(R.id.rl_yyb_code);
        yybArrowView = findViewById(R.id.iv_yyb2);
        userImage = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);
        //储存帐号信息
        storeHelper = PreferenceHelper.getInstance(this);

        //获取当前已经使用的GP配置账号个数
        qlMobileApp.COUNTGP = qlMobileApp.spUtils.getInt("GPACCOUNTVELUE");
        // Adding the watcher here means the prefilled account set later in initListener already
        // toggles the clear button.
        authCodeTypeButton=findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountTextWatcher);
    }

    /**
     * Only a caller that opened this screen with fromWhere 2 receives RESULT_CANCELED; other
     * callers get the default result.
     */
    private void setCancelResult() {
        if (fromWhere == 2) {
            setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Starts the heartbeat, stores the account as "account_gp" for prefilling next time, updates
     * the saved account list, then routes by fromWhere. For 18 the option and stock account holder
     * names must match; otherwise it shows a toast, clears isGpLogin, cancels pending requests and
     * returns without finishing. Every other route ends by saving the login time and branch index
     * and finishing.
     */
    private void onLoginSuccess() {
        DebugLog.logInfo(TAG, "fromWhere:" + fromWhere);

        // The heartbeat is started from a separate thread so the call never runs on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                qlMobileApp.mTradegpNet.startHeartbeat();
            }
        }).start();
        qlMobileApp.spUtils.putString("account_gp", account);
        //股票账户保存
        saveGpAccount();
        if (fromWhere == 2) {
            setResult(Activity.RESULT_OK);
        }else if(fromWhere == 3){
            finish();
        }else if(fromWhere == 5){
            startActivity(new Intent(this, LockUnlockActivity.class));
        }else if(fromWhere == 10){
            // 988 is a custom result code returned to the caller that opened this screen with
            // fromWhere 10.
            setResult(988);
        }else if(fromWhere == 9){
            setResult(Activity.RESULT_OK);
        }else if(fromWhere == 14){
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 1);
            startActivity(intent);
        } else if (fromWhere == 18){
            if(!TextUtils.equals(qlMobileApp.qqAccountInfo.mBasicInfo.NAME,
                    qlMobileApp.gpAccountInfo.mBasicInfo.NAME)){
                showToastMessage("期权与股票账户不一致");
                qlMobileApp.isGpLogin = false;
                qlMobileApp.mTradegpNet.cancelPending();
                return;
            }
            // The incoming intent is reused so its extras reach QLPolicyTradeActivity unchanged.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicyTradeActivity.class);
            startActivity(intent);
        }
        saveLoginTime();
        saveBusinessCode();
        finish();
    }

    /**
     * Shows the clear button only while the account field holds text; an empty field hides it.
     */
    TextWatcher accountTextWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if(s.length()>0){
                clearView.setVisibility(View.VISIBLE);
            }else{
                clearView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * 显示风险提示，按风险测评标记和客户的选择继续登录、记录选择或进入风险测评
     */
    private void showRiskInfo() {
        // An empty RiskInfo skips the dialog and goes straight to proceedLogin.
        final String riskInfo = mobileApp.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", mobileApp.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment riskDialog = SdxDialogFragment.newInstance(bundle);
            // ForceRiskBJ picks the branch taken on a click. Empty or "0": any key except "0" logs
            // in. "1": keys 1 or 2 log in, keys 3 or 4 start the risk assessment. "2": the same
            // split, but when MutualBJ is "1" the key is first sent with sendRiskChoice, and key
            // "0" only records it.
            final String forceRiskBJ = mobileApp.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            riskDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    // The dialog is dismissed before any branch runs, so each path either logs in,
                    // opens an assessment or leaves the user on this screen.
                    riskDialog.dismiss();
                    //忽略风险测评情况下直接登录
                    if (TextUtils.isEmpty(forceRiskBJ) || "0".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {
                            return;
                        }
                        proceedLogin();
                    }
                    if ("1".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {
                            return;
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            proceedLogin();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            // A URL starting with "http" is opened with ACTION_VIEW. Any other
                            // value is read as comma-separated, and the first character of its
                            // second field becomes protocolIndex; for example "abc,7xyz" gives
                            // "7".
                            String url = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri contentUrl = Uri.parse(url);
                                    intent.setData(contentUrl);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG,"mutualInfoClick: " + protocolIndex);
                                    //获取风测问题
                                    requestRiskQuestions(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                    // For "2", a MutualBJ of "1" decides whether the button key is reported to the
                    // server before the login continues.
                    String mutualBJ = mobileApp.gpAccountInfo.mBasicInfo.MutualBJ;
                    if ("2".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(mutualBJ)) {
                                sendRiskChoice(button.key);
                            }
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            if ("1".equals(mutualBJ)) {
                                sendRiskChoice(button.key);
                                proceedLogin();
                            } else {
                                proceedLogin();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String url = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri contentUrl = Uri.parse(url);
                                    intent.setData(contentUrl);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG,"mutualInfoClick: " + protocolIndex);
                                    //获取风测问题
                                    requestRiskQuestions(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            riskDialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

    /**
     * 登录前校验图片验证码
     */
    private boolean validateAuthCode() {
        // Only safeType 0 (image captcha) is checked here; other security types pass, and their
        // typed code travels in the login request.
        if (safeType != 0) {
            return true;
        }
        String authCode = authCodeEdit.getText().toString().trim();
        // A wrong code calls refreshAuthCode, so the user must type the newly generated code
        // rather than correct the old one.
        if (authCodeMode == 1) {
            if (authCode.length() < 1) {
                showToast("请输入验证码!");
                return false;
            }
            if (!(this.authCode.equals(authCode))) {
                showToast("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    private void refreshAuthCode() {
        // Generates a 4-character code and uses its rendered image as the background of the
        // captcha view.
        authCode = captchaGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptchaImage(authCode));
        captchaGenerator.createCaptchaImage(authCode).getBitmap().recycle();
        // In debug builds the field is prefilled with the code, and only for captcha mode;
        // otherwise the field is cleared.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    private int getBusinessCode() {
        // Returns the stored "Busines_Code" index, which setupYybSpinner uses as the initial
        // spinner selection.
        String yybCode = "" + qlMobileApp.spUtils.getInt("Busines_Code");
        if (TextUtils.isEmpty(yybCode))
            return 0;
        else
            return qlMobileApp.spUtils.getInt("Busines_Code");
    }

    private void proceedLogin() {
        // A loginType of "1" requires changing the command password first; the login then finishes
        // at level 25 in onMessage instead of here.
        if ("1".equals(qlMobileApp.gpAccountInfo.mBasicInfo.loginType)) {
            showCommandPwdDialog();
        } else {
            qlMobileApp.isGpLogin = true;
            onLoginSuccess();
        }
    }

    private void initAccountTypes() {
        // Loaded on first use, so a tradeCfg already set by applyBrokerInfo is kept.
        if (tradeCfg == null)
            tradeCfg = qlMobileApp.getTradeCfg();
        String rywtlxala = tradeCfg.getValue("login", "账号类型", "");
        String rywtlxala2 = tradeCfg.getValue("login", "安全方式", "");
        // Stored on the app object so sendTradeLogin can send it as fileVersion.
        qlMobileApp.fileVersion = tradeCfg.getValue("base", "ver", "");
        // String.split takes a regex, hence the escaped pipe; "A|B|C" gives three entries stored
        // under keys 0, 1 and 2.
        String[] items1 = rywtlxala.split("\\|");
        accountTypeOptions.clear();
        if(items1.length>0){
            for(int i = 0; i < items1.length; i++){
                OptionItem item = new OptionItem();
                // For account types, token 1 is the label and the integer at index 2 is the code.
                item.label = com.sellalia.utils.StringUtils.extractToken(items1[i], 1, ',');
                item.code = com.sellalia.utils.StringUtils.parseIntAtIndex(items1[i], 2, ',');
                com.sellalia.utils.StringUtils.parseIntAtIndex(items1[i], 3, ',');
                accountTypeOptions.put(i, item);
            }
        }

        // A stored choice wins; otherwise the first configured type is used. Code 7 is labelled as
        // a customer number and every other code as a fund account.
        int type = qlMobileApp.spUtils.getInt("account_type_gp", -1);
        if (type == -1)
            type = accountTypeOptions.get(0).code;
        if (type == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = type;

        // The security method list uses index 3 for the code, so its fields are read differently
        // from the account type list.
        String[] items2 = rywtlxala2.split("\\|");
        authCodeOptions.clear();
        if(items1.length>0){
            for(int i = 0; i < items2.length; i++){
                OptionItem item = new OptionItem();
                item.label = com.sellalia.utils.StringUtils.extractToken(items2[i], 1, ',');
                item.code = com.sellalia.utils.StringUtils.parseIntAtIndex(items2[i], 3, ',');
                com.sellalia.utils.StringUtils.parseIntAtIndex(items2[i], 2, ',');
                authCodeOptions.put(i, item);
            }
        }

        // applyAuthCodeType must run after authCodeOptions is filled, because it picks the initial
        // safeType from it.
        applyAuthCodeType();

        setupYybSpinner();
    }

    /**
     * 保存股票账号：先移除同名的已存账号，再作为最新一条保存
     */
    private void saveGpAccount(){
        // Scans keys GP_Account0 to GP_Account<COUNTGP> and removes the first entry with the same
        // account name. The new record is then stored under the next key. For example, with
        // COUNTGP 2 and the account in GP_Account1, GP_Account1 is removed, the account is saved
        // as GP_Account3 and the count becomes 3. Removed slots stay empty and are skipped by the
        // null check.
        for (int i = 0; i < qlMobileApp.COUNTGP + 1; i++) {
            if(AccountStore.loadAccount(gson, storeHelper, "GP_Account" + i)!=null){
                if(TextUtils.equals(AccountStore.loadAccount(gson, storeHelper, "GP_Account" + i).accName, account)){
                    AccountStore.removeAccount(storeHelper, "GP_Account" + i);
                    break;
                }
            }
        }

        saveGpAccountInfo();
        qlMobileApp.spUtils.putInt("GPACCOUNTVELUE", qlMobileApp.COUNTGP);
    }

    /**
     * 保存用户名，股票帐户列表，交易密码不保存
     */
    private void saveGpAccountInfo() {
        // The counter goes up first, so the new record uses the highest key and saveGpAccount
        // persists that value.
        qlMobileApp.COUNTGP++;

        Account accountBean = new Account();
        String name = account;
        String pwd = password;
        accountBean.accName = name;
        // accPwd is set from the password field, and each holder account in gdzhList becomes one
        // Shares entry in the saved record.
        accountBean.accPwd = pwd;

        for (AccountInfo.StockHolderInfo holderInfo : qlMobileApp.gpAccountInfo.gdzhList) {
            String gdzh = holderInfo.gdzh;

            Shares shareA = new Shares();
            shareA.shaName = gdzh;
            accountBean.lst.add(shareA);
        }
        AccountStore.saveAccount(accountBean, gson, storeHelper, "GP_Account"
                + qlMobileApp.COUNTGP);
    }

    /**
     * 保存登录时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Stored as text under "login_time_gp" in the pattern yyyy-MM-dd HH:mm:ss, local time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String str = dateFormat.format(new Date());
        DebugLog.logError("当前时间：" + str);
        qlMobileApp.spUtils.putString("login_time_gp", str + "");
    }

    private void saveBusinessCode() {
        // Without the branch option enabled the index is not saved, so getBusinessCode returns
        // whatever was stored earlier.
        if (yybEnabled == 1) {
            qlMobileApp.spUtils.putInt("Busines_Code", yybIndex);
        }
    }

    private void setupYybSpinner() {
        if (tradeCfg == null)
            tradeCfg = qlMobileApp.getTradeCfg();
        // Only the exact value "yes" enables the branch row; a missing key defaults to "no".
        if ("yes".equals(tradeCfg.getValue("login", "是否需要设置营业部", "no")))
            yybEnabled = 1;
        else
            yybEnabled = -1;
        if (yybEnabled == 1) {
            yybCodeLayout.setVisibility(View.VISIBLE);
            zhongtaiConfig = qlMobileApp.getTradZtMIniFile();
            // DepAccount gives the row count N; keys dep1 to depN fill indices 0 to N-1. With N=3,
            // dep2 goes to index 1, and an empty dep value leaves that slot null, which the
            // adapter shows as a blank row.
            int count = zhongtaiConfig.getInt("trade_zhongtai", "DepAccount", 0);
            yybItems = new String[count];
            for (int i = 0; i < count; i++) {
                String strYybRowName = "dep" + (i + 1);
                String str = zhongtaiConfig.getValue("trade_zhongtai", strYybRowName, "");
                if (str.length() > 0) {
                    String yybName = com.sellalia.utils.StringUtils.extractToken(str, 1, ',');
                    int yybCode = com.sellalia.utils.StringUtils.parseIntAtIndex(str, 3, ',');
                    yybItems[i] = yybName + "," + yybCode;
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            // The saved index is applied before the adapter renders, so getView records the branch
            // code of the restored row.
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybCodeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Set by setupYybSpinner when the branch option is enabled.
     */
    protected IniFile zhongtaiConfig;
    /**
     * Candidate server addresses for the next login: all broker addresses, or just the one
     * matching the saved selected address.
     */
    private List<String> addressList;
    /**
     * The error dialog from showErrorDialog; while it shows, login failure toasts in onMessage are
     * suppressed.
     */
    private DialogUtils dialog;
    /**
     * True while the server chooser is open; showErrorDialog does nothing while it is set.
     */
    private boolean addressDialogOpen;

    /**
     * Opens broker selection; the chosen broker comes back as a BrokersEvent handled by onEvent.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int vId = v.getId();
            if (vId == R.id.rl_account) {
                Intent intent = new Intent(appContext, QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void initOther() {
        // Every listener is this activity, so onClick dispatches on the view id.
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginOnLayout.setOnClickListener(this);
        yybCodeLayout.setOnClickListener(this);
        yybArrowView.setOnClickListener(this);
        userImage.setOnClickListener(this);
        userImage.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authCodeTypeButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    public void initBrokers() {
        // Anything other than 0 means a single-broker setup, and the broker row stays inactive.
        int isIncQs = iniFile.getInt("login", "qsdm", -1);
        if (isIncQs != 0) {
            //没有多券商
            return;
        }
        int code = qlMobileApp.spUtils.getInt("brokers_code");
        // A stored code of 0 means no broker has been chosen yet; otherwise applyBrokerInfo
        // reloads its addresses and config.
        if (code != 0) {
            qlMobileApp.mBrokersInfo = new BrokersInfo();
            qlMobileApp.mBrokersInfo.qsdm = qlMobileApp.spUtils.getInt("brokers_code");
            qlMobileApp.mBrokersInfo.qsName = qlMobileApp.spUtils.getString("brokers_name");
            applyBrokerInfo(qlMobileApp.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        //非交易登录时才能修改券商
        if(qlMobileApp.mBrokersInfo == null || !qlMobileApp.isTradeLogin)
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
    }

    @Override
    protected void initListener() {
        // initBrokers runs first because applyBrokerInfo resets the trade config that
        // initAccountTypes then reads.
        initBrokers();
        initAccountTypes();
        titleView.setText(R.string.ql_gp_trade_login);

        String zjzh = getIntent().getStringExtra("account_gp_zjzh");
        // The caller's extra wins; without it the last logged-in account is used, except for
        // fromWhere 3, which starts blank.
        if (TextUtils.isEmpty(zjzh)) {
            if(fromWhere != 3) {
                zjzh = qlMobileApp.spUtils.getString("account_gp");
            } else zjzh = "";
        }

        accountZjzh = zjzh;
        // The field shows the masked account while accountZjzh keeps the raw value; the cursor is
        // moved to the end.
        accountEdit.setText(StringUtils.maskMiddle(zjzh));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());

        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // A duration saved from the popup overrides the app default ProgressTimeGP and is copied
        // back onto it.
        String minute = qlMobileApp.spUtils.getString("ProgressTimeGP_progress");
        if(!TextUtils.isEmpty(minute)){
            minuteView.setText(minute + "分钟");
            qlMobileApp.ProgressTimeGP = minute;
        }else {
            minuteView.setText(qlMobileApp.ProgressTimeGP + "分钟");
        }

        // Starts from the saved broker address list, narrowed to the previously chosen server when
        // that address is still in it.
        addressList = filterAddressList(qlMobileApp.spUtils.getList("addr_trade_gp"), qlMobileApp.spUtils.getString("select_addr_trade_gp"));
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // Checks run in order: network, empty account, empty password, captcha. Any failure stops
        // the login with a message.
        if (vId == R.id.btn_login_trade) {
            String accountText = accountEdit.getText().toString().trim();
            password = passwordEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(accountText)) {
                showToastMessage("输入账户不能为空！");
                return;
            }
            // fallbackIfMasked gets both the field text and accountZjzh, so an untouched masked
            // field still sends the real account.
            account = StringUtils.fallbackIfMasked(accountText, accountZjzh);
            if (TextUtils.isEmpty(password)) {
                showToastMessage("输入密码不能为空！");
                return;
            }
            if (!validateAuthCode()) return;

            // Without READ_PHONE_STATE a permission request with code 122 is made, and the login
            // continues in onRequestPermissionsResult; with it, device ids are read and the
            // connection starts at once.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG,"READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                DebugLog.logInfo(TAG,"READ_PHONE_STATE Permission 已授权");
                qlMobileApp.IMEI = DeviceInfoUtil.getImei(activity);
                qlMobileApp.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                qlMobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                qlMobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                loginWithAddresses(addressList);
            }
        } else if (vId == R.id.layout_logingp_on) {
            minutePopup = new LoginProgressPopup(this, 1);
            minutePopup.setAnimationStyle(R.style.PopupAnimation);
            if (minutePopup.isShowing()) {
                minutePopup.dismiss();
            } else {
                minutePopup.showAtLocation(loginOnLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                minutePopup.isShowing();
                minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String text) {
                        minuteView.setText(text + "分钟");
                        qlMobileApp.spUtils.putString("ProgressTimeGP_progress", text);
                        qlMobileApp.ProgressTimeGP=text;
                    }
                });
            }
        } else if (vId == R.id.tv_back) {
            setCancelResult();
            finish();
        } else if (vId == R.id.iv_yyb2) {
            yybSpinner.performClick();
        } else if (vId == R.id.iv_user) {
            Intent intentUser = new Intent(this, AccountManageActivity.class);
            intentUser.putExtra("from_which_page_account", 14);
            // Request code 1; a 577 result carrying the selected account is handled in
            // onActivityResult.
            startActivityForResult(intentUser, 1);
        } else if (vId == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (vId == R.id.iv_accType) {
            // The type dialogs open only when there is more than one option to choose from.
            if(accountTypeOptions.size() <= 1) return;
            showAccountTypeDialog(accountTypeOptions);
        } else if (vId == R.id.bt_check) {
            if(authCodeOptions.size() <= 1) return;
            showAuthCodeTypeDialog(authCodeOptions);
        } else if (vId == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) return;
        applyBrokerInfo(brokersInfo);
        qlMobileApp.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        qlMobileApp.spUtils.putString("brokers_name", brokersInfo.qsName);
    }

    /**
     * 6.0以上权限申请的返回
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the phone-state request started by the login button is handled here.
        if (requestCode != 122) {
            return;
        }
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 权限被授予
            qlMobileApp.IMEI = DeviceInfoUtil.getImei(activity);
            // Grant and denial both continue the login; on denial fixed placeholder strings
            // replace IMEI and IMSI, and ICCID and line number are sent empty.
            qlMobileApp.IMSI = DeviceInfoUtil.getSubscriberId(activity);
            qlMobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
            qlMobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
            loginWithAddresses(addressList);
        } else {
            // 权限被拒绝
            qlMobileApp.IMEI = "NoPermissionGetIMEI";
            qlMobileApp.IMSI = "NoPermissionGetIMSI";
            qlMobileApp.ICCID = "";
            qlMobileApp.LINENUMBER = "";
            loginWithAddresses(addressList);
        }
    }

    /**
     * Rows come from the static yybItems; getItem returns the position because the selection is
     * read back through getSelectedItemPosition.
     */
    private class YybAdapter extends BaseAdapter {
        public int getCount() {
            return yybItems == null ? 0 : yybItems.length;
        }

        public Object getItem(int i) {
            return i;
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View view, ViewGroup viewgroup) {
            ViewHolder viewHolder;
            if (view == null) {
                view = LayoutInflater.from(appContext).inflate(R.layout.ql_spinner_yyb_item, viewgroup, false);
                viewHolder = new ViewHolder();
                viewHolder.textView = view.findViewById(R.id.tv_text);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Each entry splits into name and code; "Branch,101" shows "Branch" and gives "101" as
            // the code. A null entry becomes "", and its row is blank.
            String[] temp = (yybItems[i] == null ? "" : yybItems[i]).split(",");
            // Rendering the selected row is what sets yybIndex and qlMobileApp.yybCode, which
            // sendTradeLogin sends as code_yyb.
            if (i == yybSpinner.getSelectedItemPosition() && yybItems[i] != null) {
                currentYybItem = yybItems[i];
                yybIndex = i;
                qlMobileApp.yybCode = temp[1];
            }
            viewHolder.textView.setText("" + temp[0]);
            return view;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    /**
     * 股票交易
     */
    @Override
    public void onMessage(Message msg) {
        // Every failure case calls refreshAuthCode, so a retry needs a new captcha. 205 reports a
        // connect failure, 107 a failure that clears the login flag, 102 a login error message,
        // and 100 a success whose arg1 level picks the next step.
        switch (msg.what) {
            case 205:
                dismissLoading();
                // With the network up the server is blamed and the error dialog offers the server
                // chooser; otherwise only a toast is shown.
                if(DeviceInfoUtil.isNetworkAvailable(activity)){
                    showErrorDialog("连接交易服务器失败!");
                }else {
                    Toast.makeText(this,"网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 107:
                qlMobileApp.isGpLogin = false;
                dismissLoading();
                // arg1 1 means a server connection failure; any other value shows the message text
                // when obj is a String.
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String)
                        showToastMessage((String) msg.obj);
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 102:
                // 登录失败,提示错误信息
                if (msg.obj instanceof String && !isSubHandError) {
                    String str = (String) msg.obj;
                    // For broker code 34, a machine-binding message switches safeType to 1 and
                    // resends the login with the loading indicator still up. The safeType check
                    // stops a second retry.
                    if (iniFile.getInt("login", "qsdm", 0) == 34
                            && str.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginAfterIp(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    if (str.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // Toasts are skipped while the error dialog is showing, so the user sees one
                    // message at a time.
                    if (dialog == null || !dialog.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 100:
                int loginLevel = msg.arg1;
                // Level 0 comes after the connection succeeds: the password and command code are
                // re-read from the fields and the login is sent.
                if (loginLevel == 0) {
                    password = passwordEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    loginAfterIp(account, password, accountType);
                } else if (loginLevel == 1) {
                    dismissLoading();
                    // The login inputs are copied into the account's basic info, so later
                    // password-change and risk requests can send PassWord and ZJZH.
                    AccountInfo.BasicInfo basicInfo = qlMobileApp.gpAccountInfo.mBasicInfo;
                    basicInfo.safeType = safeType;
                    basicInfo.accountType = accountType;
                    basicInfo.PassWord = password;
                    basicInfo.CommandPassWord = commandPwd;
                    // With gpSdxEnable an optional account hint is shown first, then the risk
                    // disclosure; without it the login goes straight on.
                    if (mobileApp.gpSdxEnable) {
                        String hint = mobileApp.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(hint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", hint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment hintDialog = SdxDialogFragment.newInstance(bundle);
                            hintDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    hintDialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            hintDialog.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        proceedLogin();
                    }
                } else if (loginLevel == 25) {
                    // Level 25 confirms the command password change, stores the new code and
                    // completes the login that proceedLogin deferred.
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    qlMobileApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    qlMobileApp.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    finish();
                } else if (loginLevel == 36) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    // Level 36 rebuilds the question list; orderNum is 1-based, so the second row
                    // titled "X" becomes "2、X". Then the answers are requested.
                    RecordSet rs = (RecordSet) msg.obj;
                    riskCheckItems.clear();
                    int countTimu = rs.getCount();
                    for (int i = 0; i < countTimu; i++) {
                        rs.moveTo(i);
                        int questNo = rs.getInt(682);
                        String questTitle = rs.getText(685);
                        RiskCheckData riskCheckData = new RiskCheckData();
                        riskCheckData.questNo = questNo;
                        riskCheckData.orderNum = i + 1;
                        riskCheckData.title = riskCheckData.orderNum + "、" + questTitle;
                        riskCheckItems.add(riskCheckData);
                    }
                    requestRiskAnswers(protocolIndex);
                } else if (loginLevel == 37) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    // Each answer row is added to the question with the same number; a row whose
                    // question is not in the list is dropped. The paper title is requested next.
                    RecordSet rs = (RecordSet) msg.obj;
                    int count = rs.getCount();
                    for (int i = 0; i < count; i++) {
                        rs.moveTo(i);
                        String questAnswers = rs.getText(687);
                        int questNo = rs.getInt(682);
                        RiskCheckData riskCheckData = RiskCheckData.getDataFromQuestNo(questNo, riskCheckItems);
                        if (riskCheckData != null) {
                            riskCheckData.chooseItem.add(questAnswers);
                        }
                    }
                    requestRiskPaper(protocolIndex);
                } else if (loginLevel == 39) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet rs = (RecordSet) msg.obj;
                    // The last step opens RiskCheckActivity with the title, protocolIndex,
                    // from_where 2 and the question list; any exception is only printed.
                    String title = rs.getText(693);
                    try {
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", title);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) riskCheckItems);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }

    }


    /**
     * Counts matches, searching again from one position after each hit, so overlaps count. For
     * "a|b|c" and "|" the hits are at 1 and 3, giving 2. applyBrokerInfo uses the result as the
     * highest addrN key to try.
     */
    private int countOccurrences(String src,String flag){
         int nPos = -2;
         int nSum = 0;
         while(nPos != -1) {
             if(nPos == -2)
                 nPos = -1;
             nPos++;
             nPos  = src.indexOf(flag, nPos);
             if (nPos != -1)
                 ++nSum;
         }
         return nSum;
    }

    private void showAccountTypeDialog(final SparseArray<OptionItem> options) {
        // The preselected row is the last option whose code equals accountType, or row 0 when none
        // does.
        int selected = 0;
        String items[] = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            if(options.get(i).code == accountType) selected = i;
            items[i] = options.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(items, selected, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                // The choice is stored as "account_type_gp", so initAccountTypes restores it the
                // next time the screen opens.
                qlMobileApp.spUtils.putInt("account_type_gp", options.get(position).code);
                accountType = options.get(position).code;
                if (options.get(position).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    private void applyAuthCodeType() {
        // The stored "auth_code_gp" choice is used, or the first option. A single option is always
        // forced, and the type button is hidden when it is the captcha (code 0). Code 0 shows the
        // captcha image with numeric input; any other code hides the image, switches to a numeric
        // password field and clears it. safeType ends up as the chosen code.
        if(authCodeOptions.size() > 0){
            int authCodeType = qlMobileApp.spUtils.getInt("auth_code_gp", -1);
            if (authCodeType == -1)
                authCodeType = authCodeOptions.get(0).code;
            if (authCodeOptions.size() == 1)
                authCodeType = authCodeOptions.get(0).code;
            if(authCodeOptions.size() == 1)
                if(authCodeOptions.get(0).code == 0){
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeTypeButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                }else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeTypeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    authCodeTypeButton.setText(authCodeOptions.get(0).label);
                }
            else {
                // The button shows the label of the matching option; a stored code that matches no
                // option leaves the label unchanged but still becomes safeType.
                for(int i = 0; i < authCodeOptions.size(); i++){
                    if(authCodeOptions.get(i).code == authCodeType){
                        authCodeTypeButton.setText(authCodeOptions.get(i).label);
                        break;
                    }
                }
                if(authCodeType==0){
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeTypeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                }else{
                    authCodeImage.setVisibility(View.GONE);
                    authCodeTypeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            safeType = authCodeType;
        }
    }
    private void showAuthCodeTypeDialog(final SparseArray<OptionItem> options) {
        // Same selection rule as the account type dialog, but matched against safeType.
        String items[] = new String[options.size()];
        int selected = 0;
        for (int i = 0; i < options.size(); i++) {
            if(options.get(i).code == safeType) selected = i;
            items[i] = options.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(items, selected, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                qlMobileApp.spUtils.putInt("auth_code_gp", options.get(position).code);
                safeType = options.get(position).code;
                // Switching to captcha generates a new code at once, so the image and authCode
                // stay in step.
                if(options.get(position).code == 0){
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                }else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                authCodeTypeButton.setText(item);
            }
        });
        dialog.show();
    }

    private void showCommandPwdDialog() {
        // The confirm button only calls modfiyPwd; the login completes when level 25 arrives in
        // onMessage.
        final View dialogView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd,null);
        MultiFunctionDialog cpasswdDialog = new MultiFunctionDialog(this);
        cpasswdDialog.setDialogTitle("修改口令");
        cpasswdDialog.showCustomView(dialogView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                modfiyPwd(dialogView);
            }
        });
        cpasswdDialog.show();
    }

    public void modfiyPwd(View dialogview) {
        // Every field must be non-empty and the new code must equal the confirmation; otherwise a
        // toast is shown and nothing is sent.
        EditText etPwd = dialogview.findViewById(R.id.et_pwd);
        EditText etNewPwd = dialogview.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = dialogview.findViewById(R.id.et_confirmPwd);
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
        // commandPwd is set before sending so that level 25 can copy the new code into the account
        // info; type 4 is the password kind sent.
        commandPwd = newPwd;
        sendModifyPwd(pwd, newPwd, 4);
    }

    /**
     * Filled from the code field at level 0 and from modfiyPwd, then copied into the account's
     * CommandPassWord.
     */
    private String commandPwd;

    private void sendModifyPwd(String oldPwd, String newPwd, int type) {
        // The handler is set again so the reply reaches this activity's onMessage; ZJZH and
        // PassWord come from the basic info filled at level 1.
        qlMobileApp.mTradegpNet.setHandler(handler);

        ModfiyPwdBean bean = new ModfiyPwdBean();
        AccountInfo.BasicInfo basicInfo = qlMobileApp.gpAccountInfo.mBasicInfo;
        bean.zjzh = basicInfo.ZJZH;
        bean.tradePwd = basicInfo.PassWord;
        bean.pwd = oldPwd;
        bean.newPwd = newPwd;
        bean.pwdType = type;
        qlMobileApp.mTradegpNet.changePassword(bean);
    }

    private void sendRiskChoice(String mutualValue) {
        // Reports the risk dialog button key to the server.
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        AccountInfo.BasicInfo basicInfo = mobileApp.gpAccountInfo.mBasicInfo;
        info.zjzh = basicInfo.ZJZH;
        info.tradePwd = basicInfo.PassWord;
        info.mutualValue = mutualValue;
        mobileApp.mTradegpNet.querySdxG(info);
    }

    private void requestRiskQuestions(String index) {
        // Starts the risk assessment chain from showRiskInfo; the level 36 branch of onMessage
        // parses the question rows and then calls requestRiskAnswers.
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        AccountInfo.BasicInfo basicInfo = mobileApp.gpAccountInfo.mBasicInfo;
        info.zjzh = basicInfo.ZJZH;
        info.tradePwd = basicInfo.PassWord;
        info.ProtocalIndex = index;
        mobileApp.mTradegpNet.querySdxE(info);
    }

    private void requestRiskAnswers(String index) {
        // Called from the level 36 branch; the level 37 branch attaches the answers and then calls
        // requestRiskPaper.
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        AccountInfo.BasicInfo basicInfo = mobileApp.gpAccountInfo.mBasicInfo;
        info.zjzh = basicInfo.ZJZH;
        info.tradePwd = basicInfo.PassWord;
        info.ProtocalIndex = index;
        mobileApp.mTradegpNet.querySdxD(info);
    }

    private void requestRiskPaper(String index) {
        // Called from the level 37 branch; the level 39 branch reads the paper title and opens
        // RiskCheckActivity.
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        AccountInfo.BasicInfo basicInfo = mobileApp.gpAccountInfo.mBasicInfo;
        info.zjzh = basicInfo.ZJZH;
        info.tradePwd = basicInfo.PassWord;
        info.ProtocalIndex = index;
        mobileApp.mTradegpNet.queryRiskPaper(info);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any canceled result finishes this screen, including one from AuthCodeActivity opened by
        // initData, since both launches use request code 1.
        if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        }
        // 577 carries the chosen account: the raw value goes to accountZjzh and the field shows it
        // masked.
        if (resultCode == 577) {
            accountZjzh = intent.getStringExtra("account_gp_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(intent.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    private void loginWithAddresses(List<String> addrList) {
        // Clears the chooser flag so the next connection error can show its dialog again.
        addressDialogOpen = false;
        showLoading("登录中，请稍侯...");
        // A null connection after this call means no address was usable, so the login stops with a
        // toast.
        qlMobileApp.initGpTradeNet(addrList);
        TradeConnection tradegpNet = qlMobileApp.mTradegpNet;
        if(tradegpNet == null){
            Toast.makeText(this,"无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        tradegpNet.setHandler(handler);
        DebugLog.logInfo(TAG,"是否断开连接：" + qlMobileApp.mTradegpNet.checkWorker());
        // With no running worker a fresh versioned connection is made; otherwise the existing
        // worker is reused. A successful connect comes back as level 0 and triggers the login.
        if (!qlMobileApp.mTradegpNet.checkWorker()) {
            qlMobileApp.mTradegpNet.connectWithVersion();
        } else {
            qlMobileApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    private void sendTradeLogin(String zjzh, String pwd, int type, final String ip) {
        qlMobileApp.mTradegpNet.setHandler(handler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = type;
        bean.att = 0;
        bean.market = 0;
        bean.account = zjzh;
        bean.tradePwd = pwd;
        bean.phone = qlMobileApp.spUtils.getString("phone");
        bean.ip = ip;
        bean.mac = DeviceInfoUtil.getMacAddress2(this);
        bean.imei = qlMobileApp.IMEI;
        bean.imsi = qlMobileApp.IMSI;
        bean.iccid = qlMobileApp.ICCID;
        bean.lineNumber = qlMobileApp.LINENUMBER;
        bean.version = "V5.4.0.63(20210309)";
        bean.code_yyb = qlMobileApp.yybCode;
        bean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only safeType 4 sends the code field as safePwd; the captcha and other types send an
        // empty string.
        if (safeType == 4) {
            bean.safeType = safeType;
            bean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            bean.safeType = safeType;
            bean.safePwd = "";
        }
        bean.fileVersion = qlMobileApp.fileVersion;
        qlMobileApp.mTradegpNet.login(bean);
        // The whole login bean, as sent, is stored as JSON under "gplogin_info".
        qlMobileApp.spUtils.putString("gplogin_info", new Gson().toJson(bean));
    }

    /**
     * The IP is looked up inside the CallbackUtil callback, and the login is sent from there.
     */
    public void loginAfterIp(final String zjzh, final String pwd, final int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendTradeLogin(zjzh, pwd, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // With the SMS switch on and no stored phone number, AuthCodeActivity opens first, and a
        // canceled result closes this screen.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(qlMobileApp.spUtils.getString("phone"))) {
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        // The layout must be set here for the lookups in initParams; mobileApp is also first
        // assigned here.
        setContentView(R.layout.ql_activity_login_gp);
        mobileApp = QlMobileApp.getInstance();
    }

    private void applyBrokerInfo(BrokersInfo info) {
        brokerNameView.setText(info.qsName);
        qlMobileApp.mBrokersInfo = info;
        // The icon is looked up as mipmap "appicon_<qsdm>", with login_icon used when no such
        // resource exists.
        String imgName = "appicon_" + info.qsdm;
        int imgId = getResources().getIdentifier(imgName, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG,"imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIconView.setImageResource(imgId);

        Set<String> addrSet = new HashSet<String>();
        String addrStr = qlMobileApp.spUtils.getString("addr_list");

        if (!TextUtils.isEmpty(addrStr)) {
            DebugLog.logInfo(TAG,"serverAddrList=" + addrStr);
            // Addresses come from the stored "addr_list" and from brokers.cfg. For each source,
            // keys addr1 to addrN are tried, where N is the number of "|" characters; the loop
            // stops at the first empty value. Only addresses that contain the broker name and not
            // "期权" are kept.
            int maxCount = countOccurrences(addrStr,"|");
            for (int i = 1; i <= maxCount; i++) {
                String value = "addr" + i;
                String serverAddr = com.sellalia.utils.StringUtils.extractField(addrStr, value, '=', ',');
                if (TextUtils.isEmpty(serverAddr)) {
                    break;
                }
                if (serverAddr.contains(info.qsName) && !serverAddr.contains("期权")) {
                    DebugLog.logInfo(TAG,"serveraddr:" + serverAddr);
                    addrSet.add(serverAddr);
                }
            }
        }
        IniFile brokerCfg = new IniFile();
        brokerCfg.parse(brokerCfg.readAsset(appContext, "brokers.cfg"));
        String addrList = brokerCfg.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG,"addrList=" + addrList);
        int maxCount = countOccurrences(addrList,"|");
        for (int i = 1; i <= maxCount; i++) {
            String value = "addr" + i;
            String localAddr = com.sellalia.utils.StringUtils.extractField(addrList, value, '=', ',');
            if (TextUtils.isEmpty(localAddr)) {
                break;
            }
            if (localAddr.contains(info.qsName) && !localAddr.contains("期权")) {
                DebugLog.logInfo(TAG,"localaddr:" + localAddr);
                addrSet.add(localAddr);
            }
        }

        List<String> mallList = new ArrayList<String>();
        // The HashSet drops duplicates across both sources, so the list order is not the order in
        // the config.
        mallList.addAll(addrSet);
        for (String add : mallList) {
            DebugLog.logInfo(TAG,"Final addr--->" + add);
        }
        // Persists the list for the server chooser, then narrows it for the next login to the
        // saved selected address when present.
        qlMobileApp.spUtils.putList(mallList, "addr_trade_gp");
        addressList = filterAddressList(mallList, qlMobileApp.spUtils.getString("select_addr_trade_gp"));
        DebugLog.logInfo(TAG,"读取配置文件:trade_server" + info.qsdm + ".ini");
        // The configuration files are reset for the new broker before tradeCfg is reloaded and the
        // account types are rebuilt.
        qlMobileApp.resetConfigurationFile();
        tradeCfg = qlMobileApp.getTradeCfg();
        initAccountTypes();
    }

    private List<String> filterAddressList(List<String> mallList, String currentAddr) {
        // With a non-empty current address, returns only the first entry that contains it as a
        // substring, so "host-a" also matches "host-ab". When nothing matches, the full list is
        // returned unchanged.
        List<String> addrList = new ArrayList<String>();
        if (!TextUtils.isEmpty(currentAddr)) {
            for (String s : mallList) {
                //只能用于判断较长地址中某部分字符串是否相同
                if (s.contains(currentAddr)) {
                    addrList.add(s);
                    break;
                }
            }
        }
        if (addrList.size() == 0) return mallList;
        return addrList;
    }

    private void showErrorDialog(String message) {
        // While the server chooser is open, connection errors do not stack a dialog on top of it.
        if (addressDialogOpen) return;
        final String cmd = message;
        try {
            // Any dialog already showing is closed and replaced, so only the latest message is
            // visible.
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(this, "提示", cmd, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    // OK opens the server chooser so the user can retry on another address.
                    showAddressChooser();
                    dialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    private void showAddressChooser() {
        // Each entry shows its token 2 split on '|'. The entry equal to the current connection
        // address is marked and preselected; otherwise row 0 is selected.
        final List<String> addrList = qlMobileApp.spUtils.getList("addr_trade_gp");
        String current = qlMobileApp.mConnectAddress.gpAddress;
        if (addrList == null || addrList.size() < 1) return;
        List<String> showList = new ArrayList<String>();
        int selected = 0;
        int i = 0;
        for (String s : addrList) {
            String tmp = com.sellalia.utils.StringUtils.extractToken(s, 2, '|');
            if (TextUtils.equals(s, current)) {
                tmp = tmp + " (当前连接服务器)";
                selected = i;
            }
            showList.add(tmp);
            i++;
        }
        addressDialogOpen = true;
        final SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(showList, selected, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String item, int index) {
                // The login is retried with only the chosen address, and the flag is cleared on
                // choosing or dismissing.
                List<String> tmpList = new ArrayList<String>();
                tmpList.add(addrList.get(index));
                DebugLog.logInfo("address==选择==>" + tmpList.get(0));
                loginWithAddresses(tmpList);
                addressDialogOpen = false;
            }
        });
        dialog.setOnDismissListener(d -> addressDialogOpen = false);
        dialog.show();
    }
}
