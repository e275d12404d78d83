/*
 * Drives a trading login screen. It reads account-type and security-mode options from the trade
 * config and offers them as choices. It checks the typed account, password and (when enabled) a
 * locally drawn captcha, then connects to a list of server addresses and sends a login request.
 * Replies come back through onMessage, which branches on msg.what and arg1 to continue the login,
 * show confirmation and risk prompts, or show errors and a server picker. The steps share the
 * fields safeType, accountType, accountQq, password and addressList. They also share the app-wide
 * basic-info object and several preference keys, so later steps read what earlier ones wrote. The
 * views looked up in initParams only exist once initData has set the content view.
 */
package com.sellalia.ui.guangzhou.login;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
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
import com.sellalia.common.view.ConfirmDialogFragment;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.main.activity.RiseFallActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.BankTransferActivity;
import com.sellalia.options.activity.ExerciseActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.options.activity.QueryHistoryOrderActivity;
import com.sellalia.policy.activity.QLPolicySelectActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every clickable control registered in initOther and initBrokers points at this one listener, and
 * onClick dispatches on the view id.
 */
public class GuangZhouLoginForQQActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = LoginForQQActivity.class.getSimpleName();
    /**
     * Stays -1 when the launching intent has no from_which_page extra. Other values pick the
     * result code or the follow-up screen in startTradeSession and setCancelResult.
     */
    private int fromPage = -1;
    /**
     * Fetched lazily in loadLoginConfig and fetched again in showBroker after the configuration
     * file is reset for a newly chosen broker.
     */
    private IniFile tradeCfg = null;
    public Gson gson = new Gson();
    public PreferenceHelper profileStore;
    private ImageView brokerIcon;
    private TextView brokerNameView;
    private TextView backView;
    private TextView titleView;
    private EditText accountEdit;
    private EditText pwdEdit;
    private EditText authCodeEdit;
    private TextView accountTypeView;
    private Button loginButton;
    private LoginProgressPopup minutePopup;
    private LinearLayout loginQqLayout;
    private TextView minuteView;
    private ImageView userIcon;
    private RelativeLayout authCodeLayout;
    private ImageView authCodeIcon;
    /**
     * Read from the LoginAuthCode/authcode setting in initParams, defaulting to 0. Only the value
     * 1 shows the captcha layout and makes checkAuthCode compare the typed text.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    /**
     * Keys run 0..n-1 in the order of the '|'-separated entries of the account-type setting. An
     * option whose code is 7 is labelled as a customer number; any other code is labelled as a
     * fund account.
     */
    private SparseArray<AccountTypeOption> accountTypes = new SparseArray<>();
    private String accountZjzh;// 资金账号（接收跳转过来时传过来的账号）
    private String accountQq;
    /**
     * Passed to connectTrade. Built by getExistTmpIp, so it holds just the saved selected server
     * when one matches, or else every known address.
     */
    private List<String> addressList;
    private String password;// 登录密码
    private String commandPassword; //账号更改指令密码
    /**
     * Set by refreshAuthCode and compared with String.equals, so the match is exact and
     * case-sensitive after the input is trimmed.
     */
    private String expectedAuthCode;
    private Button authCheckButton ;
    /**
     * Options parsed from the security-mode setting. Code 0 means the image captcha. Any other
     * code uses a typed token, and only code 4 sends that token as safePwd.
     */
    private SparseArray<AccountTypeOption> authCodeTypes = new SparseArray<>();
    private TextView clearButton;
    /**
     * 0 makes checkAuthCode validate the captcha. 4 sends the auth field in the login request.
     * onMessage switches it to 1 when a machine-binding message arrives for broker code 34.
     */
    private int safeType; //安全方式
    private int accountType; //资金账号 或 客户号登录
    /**
     * While true, showErrorDialog returns at once, so connection errors do not stack a dialog over
     * the open server picker.
     */
    private boolean addressSelecting;//是否正在选择主站

    private DialogUtils dialogUtils;
    protected QlMobileApp mApp;

    /**
     * 返回取消结果
     */
    private void setCancelResult() {
        // Only callers with fromPage 2 or 9 get an explicit RESULT_CANCELED here; every other
        // value sets nothing before the activity finishes.
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    TextWatcher accountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Also fires for text set in code, such as the masked account in initListener, so the
        // clear button appears for a prefilled account too.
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
     * Runs after a successful login: it caches the account, refreshes the stored account slots,
     * starts the after-login call and routes by fromPage.
     */
    private void startTradeSession() {
        // 置入缓存
        app.spUtils.putString("account_qq", accountQq);
        // Removing the old slot before saveAccount writes a new one moves this account to the
        // newest slot instead of duplicating it.
        removeSavedAccount();
        // afterLogin runs on a plain background thread so network work stays off the main thread.
        // Its exceptions are only printed, so the routing below goes ahead either way.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mApp.mTradeqqNet.afterLogin();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();

        // Results set here reach the caller because doLogin and the modify-password reply finish
        // the activity right after this call. fromPage 2 and 9 get RESULT_OK, 12 gets 986 and 15
        // gets 985; the other listed values open a follow-up screen.
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 7) {//历史委托查询
            startActivity(new Intent(this, QueryHistoryOrderActivity.class));
        } else if (fromPage == 5) {//证券锁定解锁
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromPage == 8) {
            startActivity(new Intent(this, ExerciseActivity.class));
        } else if (fromPage == 6) {//银证转账
            startActivity(new Intent(this, BankTransferActivity.class));
        } else if (fromPage == 9) {
            setResult(RESULT_OK);
        } else if (fromPage == 12) {
            setResult(986);
        } else if (fromPage == 13) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 0);
            startActivity(intent);
        } else if (fromPage == 15) {
            setResult(985);
        } else if (fromPage == 19)
        {
            // Reusing the launching intent carries all of its extras on to the next screen; only
            // the target class changes.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (fromPage == 10) { // 回到涨跌停界面
            Intent intent = getIntent();
            intent.setClass(this,RiseFallActivity.class);
            startActivity(intent);
        }


    }

    /**
     * 风险提示
     */
    private void showRiskDialog() {
        // With empty RiskInfo the login completes at once. Otherwise only the dialog button whose
        // key is "2" calls doLogin; any other button leaves the screen as it is.
        AccountInfo.BasicInfo info = mApp.qqAccountInfo.mBasicInfo;
        String riskHint = info.RiskInfo;
        String btnTxt = info.MutualInfo;
        if (!TextUtils.isEmpty(riskHint) ) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskHint);
            bundle.putString("dialog_button", btnTxt);
            SdxDialogFragment f = SdxDialogFragment.newInstance(bundle);
            f.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton clickedButton) {
                    if ("2".equals(clickedButton.key)) {
                        doLogin();
                    }
                }
            });
            f.show(getSupportFragmentManager(), "");
        } else {
            doLogin();
        }
    }

    /**
     * Returns true for any safeType other than 0, and also when authCodeMode is not 1. Example:
     * expected "A3k9" and typed " A3k9 " passes after trim, while "a3k9" fails and draws a new
     * code, so the user cannot retry against the old image.
     */
    private boolean checkAuthCode() {//检查验证码是否正确
        if(safeType != 0){
            return true;
        }

        String input = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {// 文字验证码验证
            if (input.length() < 1) {
                showToast("请输入验证码!");
                return false;
            } else if (!expectedAuthCode.equals(input)) {
                showToast("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    //产生验证码
    private void refreshAuthCode() {
        // Draws a new four-character code and its image. Each call replaces the code that
        // checkAuthCode expects.
        expectedAuthCode = codeGenerator.generateCode(4);
        authCodeIcon.setBackgroundDrawable(codeGenerator.createCaptchaImage(expectedAuthCode));
        codeGenerator.createCaptchaImage(expectedAuthCode).getBitmap().recycle();
        // Debug builds prefill the field with the code when safeType is 0; release builds clear it
        // on every refresh.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(expectedAuthCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    //点击登录按钮后真正登录
    private void doLogin() {
        // The values are copied into the shared basic-info object before either branch, so
        // sendSdxAuth, sendModifyPwd and the session start later read this login's values.
        AccountInfo.BasicInfo basicInfo = mApp.qqAccountInfo.mBasicInfo;
        basicInfo.safeType = safeType;
        basicInfo.accountType = accountType;
        basicInfo.PassWord =  password;
        basicInfo.CommandPassWord = commandPassword;
        // loginType "1" requires a command-password change first. The session then starts only
        // when onMessage receives arg1 25 for the change request.
        if ("1".equals(basicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            mApp.isTradeLogin = true;
            startTradeSession();
            saveLoginTime();
            finish();
        }
    }

    private void loadLoginConfig() {
        //账号类型不同:account_type_qq
        //安全方式不同: auth_code_qq
        if (tradeCfg == null) {
            // Reuses the config fetched by showBroker when one is already held.
            tradeCfg = app.getTradeCfg();
        }

        String accountClas = tradeCfg.getValue("login", "账号类型", "");
        String authType = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");

        DebugLog.logInfo(TAG, "账号类型:" + accountClas);
        DebugLog.logInfo(TAG, "安全方式:" + authType);

        // Each '|'-separated entry is a comma-separated record. For account types, the token at
        // position 1 is the label and the integer at position 2 is the code, with positions as
        // StringUtils counts them.
        String[] tmpAccounts = accountClas.split("\\|");
        // Both arrays are cleared so that a reload after a broker change replaces the options
        // instead of appending to them.
        authCodeTypes.clear();
        accountTypes.clear();
        if (tmpAccounts.length > 0) {
            for (int i = 0; i < tmpAccounts.length; i++) {
                String label = tmpAccounts[i];
                AccountTypeOption option = new AccountTypeOption();
                option.label = StringUtils.extractToken(label, 1, ',');
                option.code = StringUtils.parseIntAtIndex(label, 2, ',');
                StringUtils.parseIntAtIndex(label, 3, ',');
                accountTypes.put(i, option);
            }
        }
        // A saved choice wins. -1 means nothing was ever saved, so the first configured option's
        // code is used.
        int accountT = app.spUtils.getInt("account_type_qq", -1);
        if (accountT == -1) {
            accountT = accountTypes.get(0).code;
        }
        if (accountT == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = accountT;

        // Security-mode entries keep the label at position 1 but take the code from position 3.
        String[] tmpAuths = authType.split("\\|");
        if (tmpAccounts.length > 0) {
            for (int i = 0; i < tmpAuths.length; i++) {
                String label = tmpAuths[i];
                AccountTypeOption option = new AccountTypeOption();
                option.label = StringUtils.extractToken(label, 1, ',');
                option.code = StringUtils.parseIntAtIndex(label, 3, ',');
                StringUtils.parseIntAtIndex(label, 2, ',');
                authCodeTypes.put(i, option);
            }
        }
        // Must run after authCodeTypes is filled, because it picks safeType and sets up the
        // auth-code views from those options.
        updateAuthCodeView();
    }

    private void removeSavedAccount() {

        // Scans slots QQ_Account0 through QQ_Account{COUNTQQ} and removes only the first slot
        // whose name equals accountQq. Example: COUNTQQ 2 with the account in slot 1 removes slot
        // 1; saveAccount then writes slot 3 and stores 3 as the counter.
        for (int i = 0; i < app.COUNTQQ+1; i++) {
            Account ac = AccountStore.loadAccount(gson, profileStore, "QQ_Account" + i);

            if (ac!=null&&TextUtils.equals(AccountStore.loadAccount(gson, profileStore, "QQ_Account" + i).accName, this.accountQq)) {
                AccountStore.removeAccount(profileStore, "QQ_Account" + i);
                break;
            }
        }
        saveAccount();
        // Persisting the incremented counter lets initParams restore it next time, so new slots
        // keep numbering upward.
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);

    }

    private void updateAuthCodeView() {
        // Does nothing when no security mode is configured, which leaves safeType as it was.
        if (authCodeTypes.size() > 0) {
            int authT = app.spUtils.getInt("auth_code_qq", -1);
            if (authT == -1) {
                authT = authCodeTypes.get(0).code;
            }
            // With several modes, the saved or first code selects the matching label for the
            // button, and the button stays visible so the user can switch. If no option matches
            // the saved code, the button keeps its old text.
            if (authCodeTypes.size() != 1) {
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).code == authT) {
                        authCheckButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                if (authT == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                }else{
                    authCodeIcon.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            } else {//只有一个安全方式
                // With a single mode, any saved preference is ignored and that mode's code is
                // used.
                authT = authCodeTypes.get(0).code;
                //验证码或者口令验证码
                if (authCodeTypes.get(0).code == 0) {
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
                    authCheckButton.setText(authCodeTypes.get(0).label);
                }
            }
            // The chosen code becomes safeType, which checkAuthCode and sendTradeLogin read.
            safeType = authT;
        }
    }

    private void saveAccount() {
        // The counter goes up before the write, so the account lands in slot COUNTQQ+1 of the
        // count at entry.
        app.COUNTQQ++;
        Account account = new Account();
        String akZhuanHuaBeforeQQ= accountQq;
        String akMm = password;
        account.accName = akZhuanHuaBeforeQQ;
        account.accPwd = akMm;
        // Stores one Shares entry for each holder account in gdzhList, so the login reply must
        // already have filled qqAccountInfo.
        for (AccountInfo.StockHolderInfo info : app.qqAccountInfo.gdzhList) {
            String gd = info.gdzh;
            Shares share = new Shares();
            share.shaName = gd;
            account.lst.add(share);
        }
        AccountStore.saveAccount(account, gson, profileStore, "QQ_Account" + app.COUNTQQ);

    }

    private void saveLoginTime() {
        // Stored as text in the device's local time zone under login_time_qq.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String str = formatter.format(curDate);
        DebugLog.logError("当前时间：" + str);
        app.spUtils.putString("login_time_qq", "" + str);
    }

    private void showAddressDialog() {
        // Entries come from the address list that showBroker saved. An empty or missing list makes
        // the method return without showing anything.
        final List<String> data = app.spUtils.getStringList("addr_trade_qq");
        String address = app.mConnectAddress.qqAddress;
        if (data == null || data.size() < 1)
            return;

        //不同地址显示就可以了
        List<String> tmps = new ArrayList<>();
        int select = 0;
        for (int i = 0; i < data.size(); i++) {
            String one = data.get(i);
            // Each row shows token 2 of its '|'-split entry. The entry equal to the current
            // connection address gets a marker and is preselected.
            String tag = StringUtils.extractToken(one, 2, '|');
            if (TextUtils.equals(one, address)) {
                tag += " (当前连接服务器)";
                select = i;
            }
            tmps.add(tag);
        }

        // Set before showing the picker so that errors from the running connection stay hidden,
        // and cleared again on choice and on dismiss.
        addressSelecting = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(GuangZhouLoginForQQActivity.this);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(tmps, select, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String s, int which){

                List<String> selectAddress = new ArrayList<>();
                String selectMainflagServerAddress = data.get(which);
                //目的是为了确保传入的list里的ip是客户选择的那个
                selectAddress.add(selectMainflagServerAddress);

                DebugLog.logInfo("address==选择==>" + selectAddress.get(0));
                // Connects using only the chosen entry instead of the whole address list.
                connectTrade(selectAddress);
                addressSelecting = false;
            }
        });

        dialog.setOnDismissListener(d -> addressSelecting = false);
        dialog.show();
    }

    //修改账号指令密码
    private void showModifyPwdDialog() {
        // The inflated view is kept so the confirm callback can read its three password fields in
        // modfiyPwd.
        final View contentView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(contentView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int position){
                modfiyPwd(contentView);
            }
        });
        dialog.show();
    }

    //修改密码
    public void modfiyPwd(View view) {
        // Checks run in order: old, new, then confirm, and then new equals confirm. The first
        // failure shows a toast and returns, so nothing is sent.
        EditText etPwd = view.findViewById(R.id.et_pwd);
        EditText etNewPwd = view.findViewById(R.id.et_newPwd);
        EditText etConPwd = view.findViewById(R.id.et_confirmPwd);

        String pwdString = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwdString)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwdString = etNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwdString)) {
            showToastMessage("请输入新密码");
            return;
        }
        String conPwdString = etConPwd.getText().toString().trim();
        if (TextUtils.isEmpty(conPwdString)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwdString, conPwdString)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }

        // The new password is kept before the request goes out so that the success reply (arg1 25)
        // can copy it into the basic info.
        commandPassword = newPwdString;

        sendModifyPwd(pwdString, newPwdString, 4);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancel from either launched screen (AuthCodeActivity with request 1,
        // AccountManageActivity with request 0) closes this login screen too.
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            accountZjzh = intent.getStringExtra("account_qq_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(intent.getStringExtra("account_qq_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Login checks run in order: network, account, password, captcha, then the phone-state
        // permission. Each failure returns before any connection is made.
        if (i == R.id.btn_login_trade) {// 登录
            String account = accountEdit.getText().toString().trim();
            password = pwdEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(account)) {
                showToastMessage("输入账户不能为空！");
                return;
            } else {
                //如果有掩码账号,所以用程序赋值时用这个方法
                accountQq = StringUtils.fallbackIfMasked(account,accountZjzh);
            }
            if (TextUtils.isEmpty(password)) {
                showToastMessage("输入密码不能为空！");
                return;
            }

            //验证码验证
            if (!checkAuthCode()) {
                return;
            }
            //读取手机权限IMEI
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                //先判断有没有权限 ，没有就在这里进行权限的申请
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);

            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                //说明已经获取到读取手机状态权限了
                app.IMEI = DeviceInfoUtil.getImei(activity);
                //获取手机Imsi
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                //获取SIM卡串号
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                //获取手机号
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                connectTrade(addressList);

            }

        } else if (i == R.id.layout_loginqq_on) {//设置超时时间
            // A chosen minute value is stored both in the ProgressTimeQQ_progress preference and
            // in app.ProgressTimeQQ, which initListener reads back.
            minutePopup = new LoginProgressPopup(this, 0);
            minutePopup.setAnimationStyle(R.style.PopupAnimation);
            if (minutePopup.isShowing()) {
                minutePopup.dismiss();
            } else {
                minutePopup.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                minutePopup.isShowing();
                minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String time) {
                        minuteView.setText(time + "分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", time);
                        app.ProgressTimeQQ = time;

                    }
                });
            }

        } else if (i == R.id.tv_back) {
            setCancelResult();
            finish();

        } else if (i == R.id.iv_user) {
            // The account screen's pick comes back through onActivityResult as result code 577.
            Intent intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (i == R.id.iv_authCode) {
            refreshAuthCode();
        }
        else if(i == R.id.iv_accType){
            DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypes.size());
            // The pickers open only when there is more than one option to choose from.
            if(accountTypes.size() <= 1)
                return;
            showAccountTypeDialog(accountTypes);
        }else if(i == R.id.bt_check){
            if(authCodeTypes.size() <= 1)
                return;
            showAuthCodeDialog(authCodeTypes);
        }
        else if( i == R.id.tv_clear){
            accountEdit.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots and screen recordings.
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {// 启用不允许截屏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Delivered on the main thread. A null broker is ignored. showBroker also rebuilds the address
     * list and reloads the login config, and the code and name are saved so initBrokers can
     * restore them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent brokersEvent) {
        BrokersInfo brokersInfo = brokersEvent.getBrokers();
        if (brokersInfo == null) return;
        showBroker(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putString("brokers_name", brokersInfo.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // Only the first grant result is checked. A denial still connects, with
                // placeholder identifiers, so the login goes ahead either way.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //如果有读取手机状态硬件的权限
                    //获取手机IMEI(唯一标示)
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    //获取手机Imsi
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    //获取SIM卡串号
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    //获取手机号
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTrade(addressList);
                } else {//没有授权的话。。拒绝授权
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER ="";
                    connectTrade(addressList);
                }
                break;
        }
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initListener() {
        // When initBrokers restores a broker, showBroker has already called loadLoginConfig. It
        // runs again here so the options are loaded on both paths.
        initBrokers();
        loadLoginConfig();
        titleView.setText(R.string.ql_option_trade_login);
        //判断是否有账户输入，有就赋值，没有就显示文字提示
        accountZjzh = getIntent().getStringExtra("account_qq_zjzh");
        // 初始化时，获取客户号

        if (TextUtils.isEmpty(accountZjzh)) {
            if (fromPage == 3) {
                accountZjzh = "";
            } else {
                accountZjzh = app.spUtils.getString("account_qq");
            }
        }
        accountEdit.setText(StringUtils.maskMiddle(accountZjzh));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        // A saved timeout overrides the app default and is copied into app.ProgressTimeQQ.
        String progressTime = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progressTime)) {
            minuteView.setText(progressTime + "分钟");
            app.ProgressTimeQQ = progressTime;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // Narrows the saved address list to the saved selection, or keeps every address when
        // nothing matches.
        addressList = getExistTmpIp(app.spUtils.getStringList("addr_trade_qq"),app.spUtils.getString("select_addr_trade_qq"));
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // With the SMS switch on and no saved phone number, the code screen is launched with
        // request 1. startActivityForResult does not block, so the content view below is still
        // set.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            String phoneNum = app.spUtils.getString("phone");
            if (TextUtils.isEmpty(phoneNum)) {
                //跳转验证码验证的界面
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }

        setContentView(R.layout.ql_activity_login_qq);
        mApp = QlMobileApp.getInstance();

    }

    @Override
    protected void initParams() {
        // Reads the launch context and looks up every view. The lookups need the layout that
        // initData sets.
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        getIntent().getStringExtra("go_sy");
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        pwdEdit = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        loginQqLayout = findViewById(R.id.layout_loginqq_on);
        minuteView = findViewById(R.id.tv_loginqq_minute);
        userIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeIcon = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearButton = findViewById(R.id.tv_clear);
        //账号管理类
        profileStore = PreferenceHelper.getInstance(this);
        // Restores the slot counter that removeSavedAccount scans up to and saveAccount
        // increments.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        authCheckButton = findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountTextWatcher);
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    public void initBrokers() {
        // Broker selection applies only when qsdm is configured as 0. Any other value, including a
        // missing entry (-1), skips it entirely.
        int qsdm = iniFile.getInt("login", "qsdm", -1);
        if (qsdm != 0) {
            return;
        }
        // A saved non-zero broker code restores the broker and its addresses. Otherwise the name
        // view asks the user to pick one.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            showBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row becomes clickable unless a broker is already set and isGpLogin is true.
        if (app.mBrokersInfo != null && app.isGpLogin) {
            return;
        }
        findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };

    private void connectTrade(List<String> lst){
        // Rebuilds the trade connection for the given list. Replies reach onMessage through the
        // handler. An existing connection skips connect() and sends the handshake directly.
        addressSelecting = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(lst);
        if (app.mTradeqqNet != null) {
            app.mTradeqqNet.setHandler(handler);

            DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
            if (!app.mTradeqqNet.isConnected())
                app.mTradeqqNet.connect();
            else {
                app.mTradeqqNet.sendHandshake("20090514.01");
            }
        } else {
            // A null connection after init means there was no usable address, so the loading view
            // is dismissed here because no reply will arrive.
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
        }
    }

    /**
     * 发送确认信息
     */
    private void sendSdxAuth(String mutualValue) {
        // Sends the confirmation answer with the fund account and trade password that doLogin or
        // the login reply stored in the basic info.
        mApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        AccountInfo.BasicInfo info = mApp.qqAccountInfo.mBasicInfo;
        sdxInfo.zjzh = info.ZJZH;
        sdxInfo.tradePwd = info.PassWord;
        sdxInfo.mutualValue = mutualValue;
        mApp.mTradeqqNet.sendSdxInfo(sdxInfo);
    }

    private void showErrorDialog(String errorInfo){
        // The whole method is skipped while the server picker is open.
        if(addressSelecting)
            return;

        try{
            // Any showing dialog is closed first, so at most one error dialog exists. Its OK
            // button opens the server picker.
            if (dialogUtils != null && dialogUtils.isShowing()){
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(GuangZhouLoginForQQActivity.this,"提示",errorInfo,null,true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressDialog();
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        }catch(Exception ex){
            // A failure to show the dialog, for example while the activity is closing, is only
            // logged.
            DebugLog.logError(TAG + "--->DialogShow:" + ex.toString());
        }

    }

    /**
     * 修改口令
     */
    private void sendModifyPwd(String oldPwd, String newPwd, int pwdType) {
        // The reply arrives in onMessage as msg.what 100 with arg1 25. pwdType 4 is the value that
        // modfiyPwd passes.
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean modifyPwdBean = new ModfiyPwdBean();
        AccountInfo.BasicInfo info = app.qqAccountInfo.mBasicInfo;
        modifyPwdBean.zjzh = info.ZJZH;
        modifyPwdBean.tradePwd = info.PassWord;
        modifyPwdBean.pwd = oldPwd;
        modifyPwdBean.newPwd = newPwd;
        modifyPwdBean.pwdType = pwdType;
        app.mTradeqqNet.modifyPwd(modifyPwdBean);
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // arg1 0 means the connection is ready: the password is read from its field again
                // and the auth field becomes the command password before the login request is
                // sent.
                int result = msg.arg1;
                if (result == 0) {
                    password = pwdEdit.getText().toString().trim();
                    commandPassword = authCodeEdit.getText().toString().trim();
                    loginTrade(accountQq, password, accountType);
                } else {
                    // arg1 1 means the login was accepted. When Confirmation contains the marker
                    // string checked here, the account password is sent again; otherwise doLogin
                    // completes the login.
                    if (result == 1) {
                        dismissLoading();
                        if (!TextUtils.isEmpty(mApp.qqAccountInfo.mBasicInfo.Confirmation)
                                && mApp.qqAccountInfo.mBasicInfo.Confirmation.contains("0x3024")) {
                            mApp.mTradeqqNet.sendAccountPwd(accountQq, password);
                        } else {
                            doLogin();
                        }
                    } else if (result == 25) {//修改口令返回
                        showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                        mApp.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                        mApp.isTradeLogin = true;
                        startTradeSession();
                        saveLoginTime();
                        finish();
                    } else if (msg.arg2 == 18 &&
                            msg.arg1 == 2) {//查询确认信息
                        if ((msg.obj instanceof RecordSet))
                        {
                            showConfirmDialog((RecordSet) msg.obj);
                        }
                    }
                }
                break;
            case 106:
                dismissLoading();
                // arg1 1 means the connection failed and opens the error dialog. Other replies
                // show their text if it is a String. The captcha is redrawn in every case.
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToastMessage((String) msg.obj);
                }
                refreshAuthCode();
                break;
            case 102:
                // Error texts are skipped while isSubHandError is set.
                if ((msg.obj instanceof String) && !isSubHandError) {
                    String sMsg = (String) msg.obj;
                    int dm = iniFile.getInt("login", "qsdm", 0);
                    // For broker code 34, a machine-binding message retries the login once with
                    // safeType 1. The safeType != 1 guard stops a second retry, and the early
                    // return leaves the loading view shown.
                    if (dm == 34 && sMsg.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginTrade(accountQq, password, accountType);
                        return;
                    } else {
                        dismissLoading();
                        if (sMsg.contains("连接交易服务器失败")) {
                            showErrorDialog("连接交易服务器失败!");
                            return;
                        } else if (dialogUtils == null || !dialogUtils.isShowing()) {
                            showToast((String) msg.obj);
                        }
                    }
                }
                refreshAuthCode();
                // The reply with arg2 48 and arg1 36 still completes the login after its message
                // has been shown.
                if (msg.arg2 == 48&&msg.arg1==36) {
                    doLogin();
                }

                break;
            case 204:
                dismissLoading();
                // Network availability picks the outcome: with a network, the server is blamed and
                // the picker is offered; without one, only a toast is shown.
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Counts matches of str2 in str1. The -2 sentinel makes the first search start at 0, and each
     * later search starts one past the last match. Example: "a|b|c" with "|" finds 1 and then 3,
     * and returns 2.
     */
    private int countOccurrences(String str1, String str2) {
        int count = 0;
        int index = -2;
        while ((index = str1.indexOf(str2, index == -2 ? 0 : index + 1)) != -1) {
            count++;
        }
        return count;
    }

    private void showConfirmDialog(RecordSet rs) {
        // Appends the text of field 559 plus a newline for each of the nCount iterations. So the
        // text is empty, and the risk dialog is shown directly, only when nCount is 0.
        int nCount = rs.getCount();
        String info;
        StringBuilder stringBuilder = new StringBuilder();
        for (int index = 0; index < nCount; index++) {
            rs.getNumber(index);
            info = rs.getText(559);
            rs.getLength(1820);
            stringBuilder.append(info);
            stringBuilder.append("\n");
        }
        //如果没有确认书 就直接风险指示
        if (TextUtils.isEmpty(stringBuilder.toString())){
            showRiskDialog();
            return;
        }
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance("确认书", stringBuilder.toString(), new IClickCallBack() {
            @Override
            public void onClickCancel() {
                // A cancel only shows a toast; no message is sent and the screen stays open.
                Toast.makeText(appContext, "用户取消登录", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onClickOk() {
                // Accepting sends the value "1" as the confirmation answer and then moves on to
                // the risk prompt, which can finish the login.
                sendSdxAuth("1");
                showRiskDialog();
            }
        });

        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Preselects the option whose code equals accountType, or index 0 if none does. A choice is
     * saved under account_type_qq, which loadLoginConfig reads on the next load.
     */
    private void showAccountTypeDialog(SparseArray<AccountTypeOption> options) {
        String[] tmps = new String[options.size()];
        int select = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType) {
                select = i;
            }
            tmps[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(GuangZhouLoginForQQActivity.this);
        dialog.showListWithSelection(tmps, select, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int position){
                app.spUtils.putInt("account_type_qq", options.get(position).code);
                accountType= options.get(position).code;
                if (options.get(position).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }
    /**
     * Preselects by safeType. A choice is saved under auth_code_qq for updateAuthCodeView. Code 0
     * draws a fresh captcha, and other codes clear the field for a typed token.
     */
    private void showAuthCodeDialog(SparseArray<AccountTypeOption> options) {
        String[] tmps = new String[options.size()];
        int select = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == safeType) {
                select = i;
            }
            tmps[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(tmps, select, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int position){
                app.spUtils.putInt("auth_code_qq", options.get(position).code);
                safeType = options.get(position).code;
                if (options.get(position).code == 0) {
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
                authCheckButton.setText(value);
            }
        });
        dialog.show();
    }

    /**
     * Hands the request to CallbackUtil.execute, and the device IP address is read inside the
     * callback at send time.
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
     * 交易登录
     */
    private void sendTradeLogin(String account, String pwd, int type, String ip) {
        // Fills the request from the arguments, the identifiers stored in app, the saved phone
        // number and safeType. att 6 and market 0 are fixed values. The bean is serialized with
        // Gson under qqlogin_info after it is sent.
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = type;
        tradeLoginBean.att = 6;
        tradeLoginBean.market = 0;
        tradeLoginBean.account = account;
        tradeLoginBean.tradePwd = pwd;
        String phoneNum = app.spUtils.getString("phone");
        tradeLoginBean.phone = phoneNum;
        tradeLoginBean.ip = ip;
        tradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(this);
        tradeLoginBean.imei = app.IMEI;
        tradeLoginBean.imsi = app.IMSI;
        tradeLoginBean.iccid = app.ICCID;
        tradeLoginBean.lineNumber = app.LINENUMBER;
        tradeLoginBean.version = "V5.4.0.63(20210309)";
        tradeLoginBean.code_yyb = app.yybCode;
        tradeLoginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE; //获取设备的型号、版本

        // Only safeType 4 sends the typed auth field as safePwd. Every other mode sends an empty
        // string.
        if (safeType == 4) {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = "";
        }
        tradeLoginBean.fileVersion = app.fileVersion;
        app.mTradeqqNet.login(tradeLoginBean);
        app.spUtils.putString("qqlogin_info", new Gson().toJson(tradeLoginBean));


    }

    private void showBroker(BrokersInfo info) {
        brokerNameView.setText(info.qsName);
        app.mBrokersInfo = info;
        // Looks up the icon named appicon_ plus the broker code in mipmap. getIdentifier returns 0
        // when no such resource exists, so the default icon is used then.
        String iconStr = "appicon_" + info.qsdm;
        int imgId = getResources().getIdentifier(iconStr, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        HashSet<String> lst = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // Reads keys addr1..addrN, where N is the number of '|' characters, and stops at the
            // first missing key. It keeps entries that contain the broker name and do not contain
            // 股票.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String addr = StringUtils.extractField(serverAddrList, "addr" + i,'=',',');
                if (!TextUtils.isEmpty(addr)) {
                    if (addr.contains(info.qsName) && !addr.contains("股票")) {
                        DebugLog.logInfo(TAG, "serveraddr:" + addr);
                        lst.add(addr);
                    }
                } else {
                    break;
                }
            }
        }
        // The bundled brokers.cfg is scanned the same way. The HashSet removes duplicates across
        // both sources but does not keep their order.
        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readAsset(appContext, "brokers.cfg"));
        int count;
        String addrList = iniFile.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String addr = StringUtils.extractField(addrList, "addr" + i,'=',',');
            if (!TextUtils.isEmpty(addr)) {
                if (addr.contains(info.qsName) && !addr.contains("股票")) {
                    DebugLog.logInfo(TAG, "localaddr:" + addr);
                    lst.add(addr);
                }
            } else {
                break;
            }
        }
        List<String> data = new ArrayList<>();
        data.addAll(lst);
        for (String addr : data) {
            DebugLog.logInfo(TAG, "Final addr--->" + addr);
        }
        // The merged list becomes the server list for showAddressDialog and for the next login.
        // The trade config is then reset and reloaded so the options match the new broker.
        app.spUtils.putStringList(data, "addr_trade_qq");
        addressList = getExistTmpIp(data, app.spUtils.getString("select_addr_trade_qq"));
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadLoginConfig();
    }

    // 取第一个包含所选地址的主站，没有则返回全部
    private List<String> getExistTmpIp(List<String> exist,String tmp){
        // Example: exist ["a|x","b|y"] with tmp "b" returns ["b|y"], because only the first entry
        // containing tmp is kept. When tmp is "z" or empty, the same exist list object is
        // returned.
        List<String> mTmpList = new ArrayList<>();
        if (!TextUtils.isEmpty(tmp)){
            for(String one:exist){
                if(one.contains(tmp)){
                    mTmpList.add(one);
                    break;
                }
            }
        } else {
            return exist;
        }
        if(mTmpList.size()==0){
            return exist;
        }
        return mTmpList;
    }

    /**
     * Holds one parsed option for both pickers. code keeps its default of 0 until the parser sets
     * it.
     */
    private class AccountTypeOption {
        public String label = "";
        public int code;
    }
}
