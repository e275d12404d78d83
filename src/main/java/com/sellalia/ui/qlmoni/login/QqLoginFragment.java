/*
 * Runs the trading-account login screen and its follow-up prompts. findViews binds the views and
 * reads the captcha mode. initAdapter then loads the broker, the server addresses and the
 * account-type and security-method options, which decide how the auth-code row looks. A login tap
 * validates input and captures device identifiers, then opens the connection through
 * app.mTradeqqNet. Replies come back through handleResultMessage, which may show an account hint,
 * risk dialogs or a forced command-password change before onLoginSuccess stores the account,
 * starts the heartbeat, posts a sticky LoginEvent and finishes the host activity. Most state is
 * shared on the app object and its spUtils store.
 */
package com.sellalia.ui.qlmoni.login;

import android.Manifest;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
 * QQ交易账号登录页面
 */

public class QqLoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = QqLoginFragment.class.getSimpleName();
    private EditText accountInput;
    private EditText pwdInput;
    /**
     * Serializes Account objects for AccountStore when accounts are loaded from and saved to
     * accountCache.
     */
    public Gson gson = new Gson();
    private Button loginButton;
    private LinearLayout loginQqLayout;
    private TextView minuteText;
    /**
     * Preference store holding saved accounts under keys "QQ_Account" followed by a slot number,
     * with slots counted by app.COUNTQQ.
     */
    public PreferenceHelper accountCache;
    private TextView clearButton;
    private ImageView authCodeImage;
    private EditText authCodeInput;
    private Button checkButton;
    /**
     * Server address list handed to doLogin: either the full "addr_trade_qq" list or, through
     * filterAddresses, just the entry matching the last selected server.
     */
    private List<String> addresses;
    private DialogUtils dialog;
    /**
     * True while the server chooser is open; showErrorDialog returns early while it is set, so a
     * failure reply cannot stack an error dialog on top of the chooser.
     */
    private boolean addressDialogShowing;
    /**
     * Code of the chosen account-type option, sent as TradeLoginBean.type; code 7 switches the
     * label to the customer-number wording, any other code shows the fund-account wording.
     */
    private int accountType;
    /**
     * account holds the real account number after fallbackIfMasked has replaced a masked entry;
     * tradePwd is the trimmed password field, copied into mBasicInfo.PassWord on success.
     */
    private String account, tradePwd;
    private ImageView userIcon;
    private LoginProgressPopup loginPopup;
    private RelativeLayout authCodeLayout;
    private TextView accountTypeText;
    /**
     * Command password recorded into mBasicInfo.CommandPassWord after login or after a successful
     * change; it is set from the auth input on reply 146 or from the new password in modfiyPwd.
     */
    private String commandPwd;
    /**
     * Selected security-method code. 0 makes checkAuthCode compare against the local captcha, 4
     * sends the auth input as safePwd, and reply 102 can force it to 1 for broker 34.
     */
    private int safeType;
    /**
     * Stays -1 until findViews reads [LoginAuthCode] authcode; only the value 1 shows the captcha
     * row and enables the captcha check.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator captchaUtils = new CaptchaGenerator();
    /**
     * Current captcha text, regenerated by refreshAuthCode and compared exactly (case-sensitive
     * String.equals) with the trimmed input.
     */
    private String captcha;
    private TextView brokerNameText;
    private ImageView brokerIcon;
    /**
     * Unmasked account number behind the masked text shown in accountInput; used by
     * fallbackIfMasked when the user submits the masked text.
     */
    private String fundAccount;
    /**
     * Trade configuration, loaded lazily by loadAccountTypes and replaced by showBrokers after
     * app.resetConfigurationFile.
     */
    private IniFile tradeConfig = null;

    /**
     * One selectable option parsed from a comma-separated config entry: the display label and its
     * numeric code.
     */
    private class AuthOption {
        public String label = "";
        public int code;
    }

    /**
     * Both arrays are keyed 0..n-1 by entry position, so get(i) and size() are used like a list
     * index; lookups by code loop over the entries.
     */
    private SparseArray<AuthOption> accountTypes = new SparseArray<>();
    private SparseArray<AuthOption> authTypes = new SparseArray<>();

    /**
     * Shown after a successful login when app.qqSdxEnable is on. An empty RiskInfo goes straight
     * to continueLogin; otherwise the dialog's buttons come from MutualInfo and each button key
     * picks a branch. Every branch first refreshes the captcha and closes the dialog.
     */
    private void checkRiskInfo() {
        String str = app.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(str)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", str);
            bundle.putString("dialog_button", app.qqAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(bundle);
            String str2 = app.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            dialogFragment.setButtonListener(btn -> {
                refreshAuthCode();
                dialogFragment.dismiss();
                String mutualBJ = app.qqAccountInfo.mBasicInfo.MutualBJ;
                // Key "0" only submits the choice when MutualBJ is "1" and does not continue, so
                // the user stays on this screen and must log in again.
                if ("0".equals(btn.key)) {
                    if (("1").equals(mutualBJ)) {
                        // 在此提交风险测评信息
                        submitRiskCheck(btn.key);
                    }
                } else if ("1".equals(btn.key)) {
                    // Keys "1" and "2" behave the same: submit the key as the risk answer when
                    // MutualBJ is "1", then continue in either case.
                    if (("1").equals(mutualBJ)) {
                        submitRiskCheck(btn.key);
                        // 继续登录进入交易
                        continueLogin();
                    } else {
                        continueLogin();
                    }
                } else if ("2".equals(btn.key)) {
                    if (("1").equals(mutualBJ)) {
                        submitRiskCheck(btn.key);
                        // 继续登录进入交易
                        continueLogin();
                    } else {
                        continueLogin();
                    }
                } else if ("3".equals(btn.key)) {
                    //获取风险测评URL
                    String strURL = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                    // Keys "3" and "4" open the assessment: an http-prefixed QQBIniURL goes to
                    // ACTION_VIEW, any other non-empty value launches RiskCheckActivity with
                    // from_where 1, and an empty value does nothing.
                    if (!TextUtils.isEmpty(strURL)) {
                        if (strURL.toLowerCase().startsWith("http")
                                || strURL.toLowerCase().startsWith("https")) {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            Uri content_url = Uri.parse(strURL);
                            intent.setData(content_url);
                            startActivity(intent);
                        } else {
                            // Launch errors are caught and printed so a failed start does not
                            // crash the dialog callback.
                            try {
                                Intent intent;
                                intent = new Intent(getActivity(), RiskCheckActivity.class);
                                Bundle b = new Bundle();
                                b.putInt("from_where", 1);
                                intent.putExtras(b);
                                getActivity().startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if ("4".equals(btn.key)) {
                    //获取客户风险测评URL
                    String strURL = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                    if (!TextUtils.isEmpty(strURL)) {
                        if (strURL.toLowerCase().startsWith("http")
                                || strURL.toLowerCase().startsWith("https")) {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            Uri content_url = Uri.parse(strURL);
                            intent.setData(content_url);
                            startActivity(intent);
                        } else {
                            try {
                                Intent intent;
                                intent = new Intent(getActivity(), RiskCheckActivity.class);
                                Bundle b = new Bundle();
                                b.putInt("from_where", 1);
                                intent.putExtras(b);
                                getActivity().startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if ("8".equals(btn.key)) {
                    // Key "8" sends a trade-base request with the logged-in fund account and
                    // password; login does not continue from this branch.
                    TradeBaseBean baseBean = new TradeBaseBean();
                    baseBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
                    baseBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
                    app.mTradeqqNet.requestTradeBase0(baseBean);
                } else if ("99".equals(btn.key)) {
                    // Key "99" shows the risk table, whose confirm button calls checkRiskInfo
                    // again, so this dialog reappears.
                    showRiskTable();
                }
            });
            dialogFragment.show(getFragmentManager(), "riskInfo");
        } else {
            continueLogin();
        }
    }

    /**
     * Returns true at once unless safeType is 0. With safeType 0 and authCodeMode 1, an empty
     * input or a mismatch fails with a message, and a mismatch also draws a new captcha. With any
     * other authCodeMode no check is done.
     */
    private boolean checkAuthCode() {
        if (safeType != 0) {
            return true;
        }
        String code = authCodeInput.getText().toString().trim();
        if (authCodeMode == 1) {
            if (code.length() < 1) {
                showMessageDialog("请输入验证码!");
                return false;
            }
            // Exact comparison after trimming the input: for a captcha of four characters, the
            // same four with surrounding spaces pass, while any differing character, letter case
            // included, fails.
            if (!captcha.equals(code)) {
                showMessageDialog("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a fresh four-character captcha as the image background. Debug builds prefill the input
     * when safeType is 0; otherwise the input is cleared, including in command-password mode.
     */
    private void refreshAuthCode() {
        captcha = captchaUtils.generateCode(4);
        authCodeImage.setBackgroundDrawable(captchaUtils.createCaptchaImage(captcha));
        captchaUtils.createCaptchaImage(captcha).getBitmap().recycle();
        // Called after every failure reply, so each retry needs the newly drawn code.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeInput.setText(captcha);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * 继续执行登录操作
     */
    private void continueLogin() {
        // loginType "1" demands a command-password change first; the login is then completed by
        // the reply with arg1 25 in handleResultMessage instead of here.
        if ("1".equals(app.qqAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            // The order is: mark the trade login, persist the account and start the heartbeat,
            // stamp the time, then close the host activity.
            app.isTradeLogin = true;
            onLoginSuccess();
            recordLoginTime();
            getActivity().finish();
        }
    }

    /**
     * Reads the "账号类型" (account types) and "安全方式" (security methods) values from the [login]
     * section, and the file version from [base]. Each value is a '|'-separated list of
     * comma-separated entries, which fill accountTypes and authTypes before the auth row is
     * redrawn.
     */
    private void loadAccountTypes() {
        if (tradeConfig == null) tradeConfig = app.getTradeCfg();
        String accountTypesStr = tradeConfig.getValue("login", "账号类型", "");
        String authTypesStr = tradeConfig.getValue("login", "安全方式", "");
        app.fileVersion = tradeConfig.getValue("base", "ver", "");
        DebugLog.logInfo(TAG, "账号类型:" + accountTypesStr);
        DebugLog.logInfo(TAG, "安全方式:" + authTypesStr);

        // split takes a regex, hence the escaped pipe; an empty config value still yields one
        // empty entry, giving one option with default label and code.
        String[] accountTypes = accountTypesStr.split("\\|");
        AuthOption option;
        this.accountTypes.clear();
        if (accountTypes.length > 0) {
            for (int i = 0; i < accountTypes.length; i++) {
                option = new AuthOption();
                // For account types, token 1 is the label and token 2 the code; auth types below
                // take the code from token 3 instead.
                option.label = StringUtils.extractToken(accountTypes[i], 1, ',');
                option.code = StringUtils.parseIntAtIndex(accountTypes[i], 2, ',');
                StringUtils.parseIntAtIndex(accountTypes[i], 3, ',');
                this.accountTypes.put(i, option);
            }
        }
        // A stored choice under "account_type_qq" wins; -1, meaning nothing stored, falls back to
        // the first option's code.
        int cachedAccountTypeCode = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (cachedAccountTypeCode == -1) cachedAccountTypeCode = this.accountTypes.get(0).code;

        if (cachedAccountTypeCode == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = cachedAccountTypeCode;

        String[] authItems = authTypesStr.split("\\|");
        authTypes.clear();
        if (accountTypes.length > 0) {
            for (int i = 0; i < authItems.length; i++) {
                option = new AuthOption();
                option.label = StringUtils.extractToken(authItems[i], 1, ',');
                option.code = StringUtils.parseIntAtIndex(authItems[i], 3, ',');
                StringUtils.parseIntAtIndex(authItems[i], 2, ',');
                authTypes.put(i, option);
            }
        }
        // Must run after authTypes is filled, because updateAuthCodeView reads its size and codes.
        updateAuthCodeView();
    }

    /**
     * Scans slots 0 through COUNTQQ for an entry with the same account name, removes only the
     * first match, then saves the account under a new slot and persists the count. Example:
     * COUNTQQ 3 with the account in slot 1 removes slot 1, saves slot 4 and stores 4.
     */
    private void saveAccount() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            // Empty slots load as null and are skipped, so gaps left by earlier removals are
            // tolerated.
            if (AccountStore.loadAccount(gson, accountCache, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, accountCache, "QQ_Account" + i).accName, account)) {
                    AccountStore.removeAccount(accountCache, "QQ_Account" + i);
                    break;
                }
            }
        }
        saveAccountInfo();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Picks the security method from "auth_code_qq", else the first option, and configures the
     * input. With a single option its code is forced and the selector is hidden only for the
     * captcha method. With several options the selector label shows the option whose code matches.
     * Nothing changes when authTypes is empty.
     */
    private void updateAuthCodeView() {
        if (authTypes.size() > 0) {
            int cachedAuthCodeType = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (cachedAuthCodeType == -1) cachedAuthCodeType = authTypes.get(0).code;
            if (authTypes.size() == 1) {
                cachedAuthCodeType = authTypes.get(0).code;
                if (authTypes.get(0).code == 0) {
                    // Code 0 is the captcha method: a numeric input with the captcha image
                    // visible.
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    // Any non-zero code takes a hidden numeric password, and the image is hidden
                    // because there is no local captcha to compare.
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    checkButton.setText(authTypes.get(0).label);
                }
            } else {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == cachedAuthCodeType) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (cachedAuthCodeType == 0) {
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
            // The result is kept in safeType, which checkAuthCode and sendLoginRequest read.
            safeType = cachedAuthCodeType;
        }
    }

    /**
     * Formats the current time in the device's default time zone and stores it encrypted under
     * "login_time_qq".
     */
    private void recordLoginTime() {
        // 获取当前时间
        Date currentDate = new Date();
        // 定义时间格式
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 输出格式化后的时间
        String formattedDate = simpleDateFormat.format(currentDate);
        DebugLog.logError("当前时间：" + formattedDate);
        // 保存登录时间
        app.spUtils.putEncryptedString("login_time_qq", formattedDate + "");
    }

    /**
     * COUNTQQ is incremented before the key is built, so slot numbers start one above the previous
     * count. The account is stored with one Shares entry per holder account; its password is
     * blanked.
     */
    private void saveAccountInfo() {
        app.COUNTQQ++;
        Account account = new Account();
        account.accName = this.account;
        account.accPwd = tradePwd;
        // Adds one Shares entry per holder account in gdzhList, naming it after the holder-account
        // field; an empty list gives an account with no shares.
        for (AccountInfo.StockHolderInfo stockHolder : app.qqAccountInfo.gdzhList) {
            String gdzh = stockHolder.gdzh;
            Shares share = new Shares();
            share.shaName = gdzh;
            account.lst.add(share);
        }
        AccountStore.saveAccount(account, gson, accountCache, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * Lists the saved servers from "addr_trade_qq", showing token 2 of each '|'-separated entry.
     * The entry equal to the current connection address is tagged and preselected. Picking one
     * starts doLogin with a single-element list. With no saved servers nothing is shown.
     */
    private void showAddressDialog() {
        final List<String> savedAddresses = app.spUtils.getStringList("addr_trade_qq");
        final String defaultAddress = app.mConnectAddress.qqAddress;
        if (savedAddresses == null || savedAddresses.size() < 1) {
            // 找不到服务器
            return;
        }
        final List<String> displayAddresses = new ArrayList<>();
        int defaultIndex = 0;
        int index = 0;
        for (String addressEntry : savedAddresses) {
            String serverName = StringUtils.extractToken(addressEntry, 2, '|');
            if (TextUtils.equals(addressEntry, defaultAddress)) {
                serverName += " (当前连接服务器)";
                defaultIndex = index;
            }
            displayAddresses.add(serverName);
            index++;
        }
        // Set before showing, so connection errors arriving while the chooser is open do not pop
        // an error dialog; both selection and dismissal clear it.
        addressDialogShowing = true;
        final SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(displayAddresses, defaultIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String content, int position) {
                List<String> addressData = new ArrayList<>();
                addressData.add(savedAddresses.get(position));
                DebugLog.logInfo("address==选择==>" + addressData.get(0));
                doLogin(addressData);
                addressDialogShowing = false;
            }
        });
        dialog.setOnDismissListener(d -> addressDialogShowing = false);
        dialog.show();
    }

    /**
     * Any item selection in the custom dialog runs modfiyPwd against the inflated view, whose
     * fields hold the old, new and confirm passwords.
     */
    private void showModifyPwdDialog() {
        View commandPwdView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        final MultiFunctionDialog dialog = new MultiFunctionDialog(context);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(commandPwdView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String content, int position) {
                modfiyPwd(commandPwdView);
            }
        });
        dialog.show();
    }

    /**
     * 修改口令
     */
    public void modfiyPwd(View commandPwdView) {
        // 原密码
        EditText expPwd = commandPwdView.findViewById(R.id.et_pwd);
        // 新密码
        EditText newPwd = commandPwdView.findViewById(R.id.et_newPwd);
        // 确认密码
        EditText confirmPwd = commandPwdView.findViewById(R.id.et_confirmPwd);
        // Fields are checked in order (old, new, confirm, then match); the first failure shows a
        // toast and stops, leaving the dialog for another try.
        String pwd = expPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String pwd2 = newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd2)) {
            showToast("请输入新密码");
            return;
        }
        String pwd3 = confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd3)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(pwd2, pwd3)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Saved before sending so the arg1 25 success reply can copy it into
        // mBasicInfo.CommandPassWord.
        commandPwd = pwd2;
        // Type 4 is passed as pwdType for this command-password change.
        changePwd(pwd, pwd2, 4);
    }

    TextWatcher clearWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shows the clear button only while the account field has text.
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches on resultCode, not requestCode, so a cancel from either AuthCodeActivity or
        // AccountManageActivity finishes the host activity.
        switch (resultCode) {
            case Activity.RESULT_CANCELED:
                getActivity().finish();
                break;
            case 577:// 账户管理返回刷新
                // Code 577 comes with an Intent carrying the chosen account; the real value goes
                // to fundAccount and only the masked form is shown, with the cursor placed at the
                // end.
                fundAccount = data.getStringExtra("account_qq_zjzh");
                accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
                accountInput.setSelection(accountInput.getText().toString().trim().length());
                break;
            default:
                break;
        }
    }

    /**
     * 请选择的点击事件.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The broker row opens the broker picker; the pick returns through a BrokersEvent
            // handled in onEvent.
            switch (v.getId()) {
                case R.id.rl_account: // 选择券商
                    startActivity(new Intent(context, QLSelectBrokersActivity.class));
                    break;
            }
        }
    };

    @Override
    public int getLayoutId() {
        // Side effect while the layout is requested: when [SmsSwitch] switch is 1 and no phone is
        // stored, SMS verification starts with request 1, and cancelling it closes the host
        // activity through onActivityResult.
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1
                && TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }
        return R.layout.ql_activity_login_qq;
    }

    /**
     * loadAccountTypes must run after initBrokers, because a stored broker reloads the trade config.
     * Addresses are narrowed to the last selected server if it still appears in the list.
     */
    @Override
    public void initAdapter() {
        initBrokers();
        loadAccountTypes();
        // Restores the last logged-in account, shown masked, while the real value is kept in
        // fundAccount.
        String str = app.spUtils.getString2("account_qq");
        if (!TextUtils.isEmpty(str)) {
            fundAccount = str;
            accountInput.setText(StringUtils.maskMiddle(str));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
        // A stored "ProgressTimeQQ_progress" value overrides app.ProgressTimeQQ; otherwise the app
        // default is shown.
        String timeStr = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(timeStr)) {
            minuteText.setText(timeStr + "分钟");
            app.ProgressTimeQQ = timeStr;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }
        // authCodeMode must already be set by findViews; only mode 1 shows the captcha row and
        // draws the first code.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        addresses = filterAddresses(app.spUtils.getStringList("addr_trade_qq"),
                app.spUtils.getString2("select_addr_trade_qq"));
    }


    @Override
    public void findViews() {
        //隐藏导航栏
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Read before initAdapter and checkAuthCode, which both branch on this mode.
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        brokerNameText = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountInput = rootView.findViewById(R.id.et_user);
        pwdInput = rootView.findViewById(R.id.et_pwd);
        accountTypeText = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginQqLayout = rootView.findViewById(R.id.layout_loginqq_on);
        minuteText = rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeInput = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);
        accountCache = PreferenceHelper.getInstance(context);
        // Restores the highest used account slot so saveAccountInfo continues numbering after
        // earlier sessions.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = rootView.findViewById(R.id.bt_check);
        accountInput.addTextChangedListener(clearWatcher);
        bindClickListeners();
    }

    /**
     * Runs only when [login] qsdm is 0; a missing key reads as -1 and returns at once. A stored
     * broker is shown through showBrokers, which also reloads addresses and config. The broker row
     * stays selectable unless a broker is set and app.isGpLogin is true.
     */
    public void initBrokers() {
        int brokerCode = app.getMIniFile().getInt("login", "qsdm", -1);
        if (brokerCode != 0) // 厂家券商号为0时才进行默认设置
            return;
        int storedBrokerCode = app.spUtils.getInt("brokers_code");
        if (storedBrokerCode != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            showBrokers(app.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // 已经登录则不能修改券商
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }


    /**
     * Routes every other clickable view to onClick, which dispatches on view id.
     */
    protected void bindClickListeners() {
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * Re-targets the network handler so the reply arrives in handleResultMessage, and
     * authenticates with the fund account and trade password stored at login.
     */
    private void changePwd(String oldPwd, String newPwd, int type) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = oldPwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = type;
        app.mTradeqqNet.sendModifyPwd(modfiyPwdBean);
    }

    @Override
    public void handleResultMessage(Message msg) {
        // Reply codes: 106 and 204 are connection failures, 102 carries an error text, and 100
        // carries the arg1/arg2 combinations for the login step, login success, a password change
        // and the evaluation result.
        switch (msg.what) {
            case 106:
                // 关闭正在显示的旋转提框
                this.app.isTradeLogin = false;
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
                    String obj = (String) msg.obj;
                    // For broker 34, a machine-binding message retries once with safeType 1; the
                    // safeType != 1 guard stops a second identical reply from looping.
                    if (this.app.getMIniFile().getInt("login", "qsdm", 0) == 34
                            && obj.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        startLogin(account, tradePwd, accountType);
                        return;
                    }
                    dismissLoading();
                    if (obj.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // The message dialog is skipped while an error dialog is showing, so the
                    // server-choice prompt is not covered.
                    if (dialog == null || !dialog.isShowing()) {
                        showMessageDialog((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 100:
                // This reply (arg2 146 with arg1 0) triggers the actual login request, re-reading
                // the password and the auth input into tradePwd and commandPwd first.
                if (msg.arg2 == 146 && msg.arg1 == 0) {
                    tradePwd = pwdInput.getText().toString().trim();
                    commandPwd = authCodeInput.getText().toString().trim();
                    startLogin(account, tradePwd, accountType);
                } else {
                    if (msg.arg1 == 1) {
                        // 登录成功
                        dismissLoading();
                        // The values used for this session are copied into mBasicInfo, which the
                        // risk, password-change and trade-base requests later read.
                        app.qqAccountInfo.mBasicInfo.safeType = safeType;
                        app.qqAccountInfo.mBasicInfo.accountType = accountType;
                        app.qqAccountInfo.mBasicInfo.PassWord = tradePwd;
                        app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                        // With app.qqSdxEnable, a non-empty AccountHint is acknowledged first and
                        // then checkRiskInfo runs; otherwise login continues at once.
                        if (app.qqSdxEnable) {
                            String strAccountTip = app.qqAccountInfo.mBasicInfo.AccountHint;
                            if (!TextUtils.isEmpty(strAccountTip)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("dialog_content", strAccountTip);
                                bundle.putString("dialog_button", getString(R.string.ql_ok));
                                SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(bundle);
                                dialogFragment.setButtonListener(btn -> {
                                    dialogFragment.dismiss();
                                    // 判断风险
                                    checkRiskInfo();
                                });
                                dialogFragment.show(getFragmentManager(), "accounthint");
                            } else {
                                // 判断风险
                                checkRiskInfo();
                            }
                        } else {
                            // 继续登录进入交易
                            continueLogin();
                        }
                    } else if (msg.arg1 == 25) {
                        // 口令修改成功
                        showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                        // Completes the login that continueLogin deferred for loginType "1",
                        // repeating its tail steps.
                        app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                        // 口令修改成功后，继续登陆流程
                        app.isTradeLogin = true;
                        onLoginSuccess();
                        recordLoginTime();
                        getActivity().finish();
                    } else if (msg.arg2 == 18 && msg.arg1 == 0) {
                        // 在线测评结果
                        if (msg.obj instanceof RecordSet) {
                            // 是否弹出动态测评
                            showEvaluationDialog(app.qqAccountInfo.mBasicInfo.Compwdforcmodiflag);
                        }
                    }
                }
                break;
            // Tells an unreachable server (error dialog with server choice) apart from no network
            // at all (toast).
            case 204:// 网络连接失败
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    // 连接异常
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    // 网络异常
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Preselects the option whose code equals safeType (the last one if codes repeat, index 0 if
     * none match). A pick persists the code to "auth_code_qq", updates safeType and switches the
     * input between captcha and command-password mode.
     */
    private void showAuthTypeDialog(SparseArray<AuthOption> options) {
        String[] items = new String[options.size()];
        int selectedIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == safeType) selectedIndex = i;
            items[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(items, selectedIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String s, int position) {
                app.spUtils.putInt("auth_code_qq", options.get(position).code);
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
                checkButton.setText(s);
            }
        });
        dialog.show();
    }

    /**
     * Preselects the option matching accountType; a pick persists the code to "account_type_qq",
     * updates accountType and relabels the field, with code 7 taking the customer-number wording.
     */
    private void showAccountTypeDialog(SparseArray<AuthOption> options) {
        String[] items = new String[options.size()];
        int selectedIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType) selectedIndex = i;
            items[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(items, selectedIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String s, int position) {
                app.spUtils.putInt("account_type_qq", options.get(position).code);
                accountType = options.get(position).code;
                if (options.get(position).code == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    public void startLogin(String accountName, String password, int accountType) {
        // Runs through CallbackUtil.execute, which resolves the device IP and sends the request.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendLoginRequest(accountName, password, accountType, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Builds the login request from the fields and the device identifiers gathered in onClick. att
     * and market are fixed at 6 and 0. After sending, the complete bean is stored as JSON under
     * "qqlogin_info".
     */
    private void sendLoginRequest(String accountNumber, String password, int accountType, String ipAddress) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        // 登录
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = accountType;
        bean.att = 6;
        bean.market = 0;
        bean.account = accountNumber;
        bean.tradePwd = password;
        bean.phone = app.spUtils.getString2("phone");
        bean.ip = ipAddress;
        bean.mac = DeviceInfoUtil.getMacAddress2(context);
        bean.imei = app.IMEI;
        bean.imsi = app.IMSI;
        bean.iccid = app.ICCID;
        bean.lineNumber = app.LINENUMBER;
        bean.version = "V5.4.0.63(20210309)";
        bean.code_yyb = app.yybCode;
        bean.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
        // Only safeType 4 sends the trimmed auth input as safePwd; every other method sends an
        // empty safePwd.
        if (safeType == 4) {
            bean.safeType = safeType;
            bean.safePwd = authCodeInput.getText().toString().trim();
        } else {
            bean.safeType = safeType;
            bean.safePwd = "";
        }
        bean.fileVersion = app.fileVersion;
        app.mTradeqqNet.requestLogin(bean);
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(bean));
    }

    /**
     * 监听EventBus事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        // Runs on the main thread; a null broker is ignored. showBrokers reloads addresses and
        // config before the code and name are persisted.
        BrokersInfo brokers = event.getBrokers();
        if (brokers == null) return;
        showBrokers(brokers);
        app.spUtils.putInt("brokers_code", brokers.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokers.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // Request 122 comes from the login tap. Granted reads the SIM and device
                // identifiers; denied or empty results, as on an interrupted request, store
                // placeholders. Both paths go on to doLogin.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 权限被允许
                    app.IMEI = DeviceInfoUtil.getImei(context);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(context);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(context);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(context);
                    doLogin(addresses);
                } else {
                    // 权限被拒绝
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    doLogin(addresses);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login_trade:
                // Check order: network, then empty account, then unmasking, then empty password,
                // then captcha; the first failure stops the tap.
                String account = accountInput.getText().toString().trim();
                tradePwd = pwdInput.getText().toString().trim();

                // 判断用户名密码是否为空，空为Toast
                if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                    showMessageDialog("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(account)) {
                    showToast("输入账户不能为空！");
                    return;
                }
                // 如果输入的是带 ******的账号，将取之前保存的全局id为准
                this.account = StringUtils.fallbackIfMasked(account, fundAccount);

                if (TextUtils.isEmpty(tradePwd)) {
                    showToast("输入密码不能为空！");
                    return;
                }

                if (!checkAuthCode()) {
                    return;
                }

                // Without READ_PHONE_STATE the login continues in onRequestPermissionsResult once
                // the user answers.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // 未获得READ_PHONE_STATE权限，进行动态权限申请
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                            122);
                } else {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceInfoUtil.getImei(getActivity());
                    app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    doLogin(addresses);
                }
                break;

            case R.id.layout_loginqq_on:
                // A new popup is built on each tap; the minute value chosen in it is shown,
                // persisted encrypted and kept in app.ProgressTimeQQ.
                loginPopup = new LoginProgressPopup(getActivity(), 0);
                loginPopup.setAnimationStyle(R.style.PopupAnimation);
                if (loginPopup.isShowing()) {
                    loginPopup.dismiss();// 关闭
                } else {
                    loginPopup.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    loginPopup.isShowing();
                    loginPopup.setListener(new LoginProgressPopup.OnLoginListener() {

                        @Override
                        public void onLogin(String str) {

                            minuteText.setText(str + "分钟");
                            app.spUtils.putEncryptedString("ProgressTimeQQ_progress", str);
                            app.ProgressTimeQQ = str;
                        }
                    });
                }
                break;
            case R.id.iv_user:
                // Request 0; returning with result 577 fills the account field in
                // onActivityResult.
                Intent it = new Intent(getActivity(), AccountManageActivity.class);
                it.putExtra("from_which_page_account", 13);
                startActivityForResult(it, 0);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypes.size());
                // The selectors open only with more than one option, since a single option leaves
                // nothing to choose.
                if (accountTypes.size() <= 1) return;
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:
                if (authTypes.size() <= 1) return;
                showAuthTypeDialog(authTypes);
                break;
            case R.id.tv_clear:
                accountInput.setText("");
                break;
        }
    }

    /**
     * Counts matches of sub by searching from one past each previous match; -2 marks the first
     * pass so the search starts at index 0. Example: "a|b|c" with "|" matches at 1 and 3 and
     * returns 2; overlapping matches are counted.
     */
    private int countOccurrences(String s, String sub) {
        int count = 0, lastIndex = -2;
        while (lastIndex != -1) {
            if (lastIndex == -2) lastIndex = -1;
            lastIndex += 1;// 新指定的位置
            lastIndex = s.indexOf(sub, lastIndex);// 返回子串的位置
            if (lastIndex != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * 调用TradeNet 登录功能
     */
    private void doLogin(List<String> addresses) {
        // Shows the loading popup, then builds the connection from the given addresses; a null
        // connection afterwards means there was no usable address.
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addresses);
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        // Set before connecting so every reply, including connection failures, reaches
        // handleResultMessage.
        app.mTradeqqNet.setHandler(handler); // 添加通讯handler,用来接收数据返回
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // A fresh connection is opened when disconnected; an existing one is reused by sending the
        // version request directly.
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.sendVersion("20090514.01");
        }
    }

    /**
     * 弹出动态测评提示框
     */
    private void showEvaluationDialog(String message) {
        // Key "0" confirms the evaluation with a trade-base request and continues the login; any
        // other key only closes the dialog. Exceptions in the callback are printed and swallowed.
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "动态测评");
        bundle.putString("dialog_content", message);
        bundle.putString("dialog_button", "0,确认|1,取消");
        SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(bundle);
        dialogFragment.setButtonListener(btn -> {
            try {
                if ("0".equals(btn.key)) {
                    TradeBaseBean baseBean = new TradeBaseBean();
                    baseBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
                    baseBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
                    app.mTradeqqNet.requestTradeBase1(baseBean);
                    // 进入交易界面
                    continueLogin();
                }
                dialogFragment.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        dialogFragment.show(getFragmentManager(), "");
    }

    /**
     * 风险测评结果提交
     */
    private void submitRiskCheck(String input) {
        // Sends the pressed button key as the mutual value, using the session's fund account and
        // password; the handler is re-targeted to receive the reply.
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = input;
        app.mTradeqqNet.sendSdxInfo(sdxInfo);
    }

    private void showErrorDialog(String message) {
        // Suppressed while the server chooser is open. Any dialog still showing is cancelled and
        // replaced. OK opens the server chooser and Cancel just closes. Failures while showing,
        // such as a detached window, are only logged.
        if (addressDialogShowing) {
            return;
        }
        try {
            // 防止意外情况
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(context, "提示", message, null, true);
            dialog.setonClick(new IClickCallBack() {

                @Override
                public void onClickOk() {
                    // 选择连接
                    showAddressDialog();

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

    /**
     * 登录成功，讲交易账号、密码保存到注册表中
     */
    private void onLoginSuccess() {
        // Persists the account first, then moves it to the newest slot via saveAccount.
        app.spUtils.putEncryptedString("account_qq", account);
        saveAccount();
        // The heartbeat is started on its own thread so the UI thread is not blocked while it is
        // sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.sendHeartbeat();
                DebugLog.logDebug(TAG, "run: 开始发送心跳");
            }
        }).start();
        // Sticky, so subscribers registering after this screen closes still receive the login
        // event.
        EventBus.getDefault().postSticky(new LoginEvent(1, 3));
    }

    /**
     * 显示风险对照表
     */
    private void showRiskTable() {
        // Shows the risk-level table loaded from R.string.feng_xian_url; confirming reopens the
        // risk dialog via checkRiskInfo.
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "风险等级对照表");
        bundle.putString("data_url", getString(R.string.feng_xian_url));
        bundle.putString("dialog_button", "5,确认|");
        SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(bundle);
        dialogFragment.setButtonListener(btn -> {
            try {
                checkRiskInfo();
                dialogFragment.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        dialogFragment.show(getFragmentManager(), "");
    }

    /**
     * 显示券商信息
     */
    private void showBrokers(BrokersInfo brokersInfo) {
        // Records the broker globally and shows its icon from mipmap "appicon_" plus the broker
        // code; a missing resource resolves to 0 and falls back to login_icon.
        brokerNameText.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;
        String iconName = "appicon_" + brokersInfo.qsdm;
        int drawableId = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + drawableId);
        brokerIcon.setImageResource(drawableId == 0 ? R.mipmap.login_icon : drawableId);

        //上次请求的服务器
        HashSet<String> addressSet = new HashSet<>();
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The count of '|' bounds how many numbered keys are tried. Example: two '|' means
            // addr1 and addr2 are read; the loop stops early at the first key with no value.
            int countServer = countOccurrences(serverAddrList, "|");
            String serverAddr = "";
            for (int i = 1; i <= countServer; i++) {
                serverAddr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serverAddr)) {
                    break;
                }
                // Only entries that mention this broker's name and do not contain "股票" are kept;
                // the whole entry becomes the address.
                if (serverAddr.contains(brokersInfo.qsName)
                        && !serverAddr.contains("股票")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + serverAddr);
                    addressSet.add(serverAddr);
                }
            }
        }
        // 本地的服务器
        IniFile localIniFile = new IniFile();
        localIniFile.parse(localIniFile.readAsset(context, "brokers.cfg"));

        String localAddrList = localIniFile.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + localAddrList);

        int countLocal = countOccurrences(localAddrList, "|");
        String localAddr = "";
        for (int i = 1; i <= countLocal; i++) {
            localAddr = StringUtils.extractField(localAddrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(localAddr)) {
                break;
            }
            if (localAddr.contains(brokersInfo.qsName)
                    && !localAddr.contains("股票")) {
                DebugLog.logInfo(TAG, "localaddr:" + localAddr);
                addressSet.add(localAddr);
            }
        }
        // The HashSet removes duplicate entries between the two sources, so the saved list has no
        // duplicates and its order is unspecified.
        List<String> addresses = new ArrayList<>();
        addresses.addAll(addressSet);
        for (String address : addresses) {
            DebugLog.logInfo(TAG, "Final addr--->" + address);
        }
        // Persists the merged list for showAddressDialog and initAdapter, then reloads the trade
        // config and the account and auth options for the new broker.
        app.spUtils.putStringList(addresses, "addr_trade_qq");
        this.addresses = filterAddresses(addresses, app.spUtils.getString2("select_addr_trade_qq"));
        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();
        loadAccountTypes();
    }

    /**
     * Returns a one-element list with the first address containing ip as a substring. When ip is
     * empty or nothing matches, the original list instance itself is returned. Example: ip "srvB"
     * against ["x srvA", "y srvB", "z srvB"] gives ["y srvB"]. A null list with an empty ip comes
     * back as null.
     */
    private List<String> filterAddresses(List<String> addresses, String ip) {
        List<String> filteredAddresses = new ArrayList<>();

        if (!TextUtils.isEmpty(ip)) {
            for (String address : addresses) {
                if (address.contains(ip)) {
                    filteredAddresses.add(address);
                    break; // 找到匹配项后跳出循环
                }
            }
        }

        // 如果 filteredAddresses 为空，则用原始地址列表填充
        if (filteredAddresses.size() == 0) {
            filteredAddresses = addresses;
        }

        return filteredAddresses;
    }
}
