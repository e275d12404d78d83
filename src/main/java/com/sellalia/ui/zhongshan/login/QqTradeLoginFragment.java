/*
 * Drives the options-trading login screen: it builds the account-type and security-method choices
 * from the trade config, collects the account, password and security code, then talks to the
 * options trade connection (app.mTradeqqNet) through the fragment's handler. A login click
 * validates input, gathers phone identifiers (asking for READ_PHONE_STATE if needed) and opens the
 * connection with startTradeLogin; handleResultMessage then receives each server reply and moves
 * the flow forward: send the login request, show a confirmation or risk dialog, force a
 * command-password change, or finish. On success, connectTradeNet saves the account, starts the
 * heartbeat and closes the hosting activity. Broker choice, server address lists and most user
 * choices persist in app.spUtils and are restored when the screen is set up.
 */
package com.sellalia.ui.zhongshan.login;

import android.Manifest;
import android.app.Activity;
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
import com.sellalia.common.view.ConfirmDialogFragment;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.LoginRouterFragment;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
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
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 期权交易登录Fragment
 */

public class QqTradeLoginFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = LoginRouterFragment.class.getSimpleName();

    private ImageView brokerIcon;
    private ImageView userIcon;
    private EditText accountInput;
    private EditText authCodeInput;
    private RelativeLayout authCodeLayout;
    private ImageView authCodeImage;
    private TextView brokerNameText;
    private TextView accountTypeText;
    private TextView clearText;
    private EditText passwordInput;

    private TextView minuteText;
    private Button loginButton;
    private LinearLayout loginQqLayout;
    /**
     * Trimmed password from the last login click; it is reused by the login request, the saved
     * account record and the basic info filled in proceedLogin.
     */
    private String password;

    /**
     * Account name actually sent to the server, resolved in onClick from the typed text and zjzh.
     */
    private String accountName;
    /**
     * Unmasked account value; the input field shows only the masked form from
     * StringUtils.maskMiddle, so this copy is kept alongside it.
     */
    private String zjzh;

    /**
     * Backing store for the numbered "QQ_Account" records read and written through AccountStore.
     */
    public PreferenceHelper accountStore;
    public Gson gson = new Gson();

    /**
     * Account type code sent in the login request; code 7 switches the label to the
     * customer-number wording.
     */
    private int accountType;
    //安全方式，0为图形验证码
    private int safeType;
    /**
     * Trade config loaded lazily in loadTradeConfig and replaced after a broker change in
     * updateBroker.
     */
    private IniFile tradeConfig = null;
    /**
     * Read in findViews from the "LoginAuthCode" ini section; only the value 1 shows the captcha
     * row and enables captcha checking in validateAuthCode.
     */
    private int authCodeMode = -1;
    /**
     * Text of the captcha currently drawn; validateAuthCode compares the user's input against it.
     */
    private String authCodeValue;
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    /**
     * New command password typed in the change dialog; it is written into the basic info only
     * after the server reports success (arg1 25).
     */
    private String commandPassword;
    /**
     * Server addresses passed to startTradeLogin on a login click, narrowed by filterAddresses to
     * the user's selected server when one matches.
     */
    private List<String> tradeAddresses;
    private DialogUtils messageDialog;
    /**
     * True while the server picker is open; showErrorDialog checks it so a connection error cannot
     * stack a dialog on top of the picker.
     */
    private boolean addressDialogShowing;
    private LoginProgressPopup minutePopup;
    /**
     * Account-type options keyed by their position in the config string (0, 1, 2, ...), so get(i)
     * follows config order.
     */
    private SparseArray<LoginOption> accountTypes = new SparseArray<>();
    /**
     * Security-method options, keyed by position like accountTypes.
     */
    private SparseArray<LoginOption> authCodeTypes = new SparseArray<>();
    private Button authCodeTypeButton;

    /**
     * Draws a fresh 4-character captcha into the image and resets the input; in debug builds with
     * safeType 0 it pre-fills the code instead, and in debug with any other safeType the input is
     * left as is.
     */
    private void refreshAuthCode() {
        authCodeValue = codeGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(codeGenerator.createCaptchaImage(authCodeValue));
        codeGenerator.createCaptchaImage(authCodeValue).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeInput.setText(authCodeValue);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * Final step of a successful login: copies the chosen security type, account type and both
     * passwords into the shared basic info before branching.
     */
    private void proceedLogin() {
        final AccountInfo.BasicInfo info = app.qqAccountInfo.mBasicInfo;
        info.safeType = safeType;
        info.accountType = accountType;
        info.PassWord = password;
        info.CommandPassWord = commandPassword;
        // A loginType of "1" requires a command-password change first; the login completes later
        // in handleResultMessage when arg1 is 25.
        if ("1".equals(info.loginType)) {
            showChangePasswordDialog();
        } else {
            app.isTradeLogin = true;
            connectTradeNet();
            recordLoginTime();
            getActivity().finish();
        }
    }

    /**
     * Parses the "login" section of the trade config: each option is separated by '|' and its
     * fields by ','. Account types take the label from token 1 and the code from token 2, while
     * security methods take the code from token 3.
     */
    private void loadTradeConfig() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        String accountTypeConfig = tradeConfig.getValue("login", "账号类型", "");
        String authCodeConfig = tradeConfig.getValue("login", "安全方式", "");
        app.fileVersion = tradeConfig.getValue("base", "ver", "");
        DebugLog.logInfo(TAG, "账号类型:" + accountTypeConfig);
        DebugLog.logInfo(TAG, "安全方式:" + authCodeConfig);
        String[] accountSplit = accountTypeConfig.split("\\|");
        accountTypes.clear();
        if (accountSplit.length > 0) {
            for (int i = 0; i < accountSplit.length; i++) {
                LoginOption opt = new LoginOption();
                opt.label = StringUtils.extractToken(accountSplit[i], 1, ',');
                opt.code = StringUtils.parseIntAtIndex(accountSplit[i], 2, ',');
                StringUtils.parseIntAtIndex(accountSplit[i], 3, ',');
                accountTypes.put(i, opt);
            }
        }
        // A saved account-type choice wins; -1 means none was saved, so the first configured
        // option is used.
        int account = app.spUtils.getIntWithDefault("account_type_qq",-1);
        if(account==-1){
            account=accountTypes.get(0).code;
        }
        // Example: a config option with code 7 gives the customer-number label, any other code
        // gives the fund-account label.
        if (account == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType=account;

        // The security-method list is rebuilt from scratch here, then updateAuthCodeView picks the
        // active method and sets up the input for it.
        String[] authCodeSplit = authCodeConfig.split("\\|");
        authCodeTypes.clear();
        if (accountSplit.length > 0) {
            for (int i = 0; i < authCodeSplit.length; i++) {
                LoginOption opt = new LoginOption();
                opt.label = StringUtils.extractToken(authCodeSplit[i], 1, ',');
                opt.code = StringUtils.parseIntAtIndex(authCodeSplit[i], 3, ',');
                StringUtils.parseIntAtIndex(authCodeSplit[i], 2, ',');
                authCodeTypes.put(i, opt);
            }
        }
        updateAuthCodeView();
    }

    /**
     * Keeps a single stored record per account name: the first numbered slot whose saved name
     * matches is removed, then the current account is appended under a new slot and the slot
     * counter is persisted.
     */
    private void updateSavedAccounts() {
        // Slots run from QQ_Account0 to QQ_Account<COUNTQQ>; for example, with COUNTQQ at 2 the
        // keys 0, 1 and 2 are checked.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, accountStore, ("QQ_Account" + i)) != null
                    && TextUtils.equals(AccountStore.loadAccount
                    (gson, accountStore, ("QQ_Account" + i)).accName, accountName)) {
                AccountStore.removeAccount(accountStore, ("QQ_Account" + i));
                break;
            }
        }
        // saveCurrentAccount increments COUNTQQ before writing, so the counter saved on the next
        // line is the slot just used.
        saveCurrentAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Chooses the active security method and configures the input for it: code 0 uses a numeric
     * captcha with its image, any other code uses a masked numeric password field. Nothing changes
     * when no methods are configured.
     */
    private void updateAuthCodeView() {
        if(authCodeTypes.size()>0){
            // A saved choice under "auth_code_qq" is used unless it is -1, in which case the first
            // option's code is taken.
            int authCode = app.spUtils.getIntWithDefault("auth_code_qq",-1);
            if(authCode==-1){
                authCode=authCodeTypes.get(0).code;
            }
            // With only one option the saved choice is ignored, and the type button is hidden only
            // when that single option is the captcha.
            if (authCodeTypes.size() == 1) {
                authCode = authCodeTypes.get(0).code;
                if (authCodeTypes.get(0).code == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeTypeButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    authCodeTypeButton.setText(authCodeTypes.get(0).label);
                }
            } else {
                // The button label is set from the option whose code matches; if none matches, the
                // label keeps its previous text.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if(authCodeTypes.get(i).code==authCode){
                        authCodeTypeButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                if (authCode == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint( "请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            // safeType follows the displayed method so validateAuthCode and sendTradeLogin act on
            // what the user sees.
            safeType=authCode;
        }
    }

    /**
     * Stores the login moment as "yyyy-MM-dd HH:mm:ss" text in encrypted preferences under
     * "login_time_qq".
     */
    private void recordLoginTime() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String format = f.format(new Date());
        DebugLog.logError("当前时间：" + format);
        app.spUtils.putEncryptedString("login_time_qq", "" + format);
    }

    /**
     * Appends the current account as a new numbered record; its share list holds one entry for
     * each shareholder account in gdzhList.
     */
    private void saveCurrentAccount() {
        // Incrementing first means a counter of 0 writes to QQ_Account1, so slot numbers start at
        // 1 after a fresh start.
        app.COUNTQQ++;
        Account account = new Account();
        String accountName = this.accountName;
        String accountPwd = password;
        account.accName = accountName;
        account.accPwd = accountPwd;
        for (AccountInfo.StockHolderInfo info : app.qqAccountInfo.gdzhList) {
            String gdzh = info.gdzh;
            Shares entity = new Shares();
            entity.shaName = gdzh;
            account.lst.add(entity);
        }
        AccountStore.saveAccount(account, gson, accountStore, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * One configured choice: the numeric code sent to the server and the label shown in pickers;
     * code defaults to 0 and label to "".
     */
    private class LoginOption {
        public int code;
        public String label = "";
    }

    /**
     * Lists the saved server addresses by alias and logs in again on the chosen one; it does
     * nothing when none are saved.
     */
    private void showAddressSelectDialog() {
        final List<String> addresses = app.spUtils.getStringList("addr_trade_qq");
        String currentAddress = app.mConnectAddress.qqAddress;
        // A missing or empty "addr_trade_qq" list leaves no server to choose, so no dialog
        // appears.
        if (addresses == null || addresses.size() < 1) {
            return;
        }

        List<String> aliases = new ArrayList<>();
        int selectedIndex = 0;
        int index = 0;
        // The alias is token 2 of the '|'-separated address string; the entry equal to the active
        // address is preselected and tagged as the current server.
        for (String address : addresses) {
            String alias = StringUtils.extractToken(address, 2, '|');
            if (TextUtils.equals(address, currentAddress)) {
                selectedIndex = index;
                alias = alias + " (当前连接服务器)";
            }
            aliases.add(alias);
            index++;
        }
        // Set before the dialog opens and cleared both on selection and on dismiss, so the flag
        // cannot stay stuck after the picker closes.
        addressDialogShowing = true;
        final SingleChoiceDialog choiceDialog = new SingleChoiceDialog(context);
        choiceDialog.setDialogTitle("选择交易服务器");
        // The chosen position indexes the original address list, so the login uses the full
        // address string and not the displayed alias.
        choiceDialog.setData(aliases, selectedIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String label, int position) {
                List<String> selectedAddresses = new ArrayList<>();
                selectedAddresses.add(addresses.get(position));
                DebugLog.logInfo("address==选择==>" + selectedAddresses.get(0));
                startTradeLogin(selectedAddresses);
                addressDialogShowing = false;
            }
        });
        choiceDialog.setOnDismissListener(d -> addressDialogShowing = false);
        choiceDialog.show();
    }

    /**
     * Shows the command-password change form; its confirm action reads the three fields through
     * modfiyPwd.
     */
    private void showChangePasswordDialog() {
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(context);
        multiFunctionDialog.setDialogTitle("修改口令");
        multiFunctionDialog.showCustomView(dialogView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String label, int position) {
                modfiyPwd(dialogView);
            }
        });
        multiFunctionDialog.show();
    }

    /**
     * Completes login bookkeeping: saves the account name, refreshes the stored records and posts
     * LoginEvent(1, 3) to subscribers.
     */
    private void connectTradeNet() {
        app.spUtils.putEncryptedString("account_qq", accountName);
        updateSavedAccounts();
        EventBus.getDefault().post(new LoginEvent(1, 3));
        // The heartbeat starts on its own thread, keeping network work off the UI thread;
        // exceptions are only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    app.mTradeqqNet.startHeartbeat();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Shows the server's risk notice when RiskInfo is non-empty, with MutualInfo passed as the
     * dialog's button data; with no notice, login proceeds at once.
     */
    private void checkRiskAndProceed() {
        AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
        String riskInfo = basicInfo.RiskInfo;
        String riskButtons = basicInfo.MutualInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", riskInfo);
            args.putString("dialog_button", riskButtons);
            SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    // Only the button whose key is "2" continues; any other button leaves the
                    // login unfinished.
                    if ("2".equals(button.key)) {
                        proceedLogin();
                    }
                }
            });
            dialog.show(getFragmentManager(), "");
        } else {
            proceedLogin();
        }
    }

    /**
     * Returns true without checking unless safeType is 0 and authCodeMode is 1. On a mismatch the
     * captcha is regenerated, so a wrong guess cannot be retried against the same code.
     */
    private boolean validateAuthCode() {
        if (safeType != 0) {
            return true;
        }
        String authCode = authCodeInput.getText().toString().trim();
        // With captcha mode off the row is hidden (see initAdapter), so there is nothing to
        // compare.
        if (authCodeMode != 1) {
            return true;
        }
        if (authCode.length() < 1) {
            showMessageDialog("请输入验证码!");
            return false;
        }
        // Case-sensitive exact match against the drawn text; for example, an input of "ab12" fails
        // against "AB12".
        if (!authCodeValue.equals(authCode)) {
            showMessageDialog("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    /**
     * Validates the change form in order (old, new, confirm, then new equals confirm) and stops at
     * the first failure with a toast.
     */
    public void modfiyPwd(View dialogView) {
        EditText pwdInput = dialogView.findViewById(R.id.et_pwd);
        EditText newPwdInput = dialogView.findViewById(R.id.et_newPwd);
        EditText confirmPwdInput = dialogView.findViewById(R.id.et_confirmPwd);

        String pwd = pwdInput.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = newPwdInput.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = confirmPwdInput.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Kept before the request is sent so the success reply (arg1 25) can store it in the basic
        // info.
        commandPassword = newPwd;
        sendModifyPassword(pwd, newPwd, 4);
    }

    /**
     * The request code is not checked, so a cancel from either AccountManageActivity or
     * AuthCodeActivity posts LoginEvent(0, 0) and closes the host.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if (resultCode == Activity.RESULT_CANCELED) {
            EventBus.getDefault().post(new LoginEvent(0, 0));
            getActivity().finish();
        } else if (resultCode == 577) {
            zjzh = data.getStringExtra("account_qq_zjzh");
            accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }

    /**
     * Dispatches clicks for all controls bound in bindClickListeners and initBrokers.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) {
            String userNameValue = accountInput.getText().toString().trim();
            password = passwordInput.getText().toString().trim();
            // Checks run in order: network, account, password, captcha; the first failure stops
            // the login.
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            } else if (TextUtils.isEmpty(userNameValue)) {
                showToast("输入账户不能为空！");
                return;
            } else {
                // Resolves accountName from the typed text together with zjzh through
                // StringUtils.fallbackIfMasked.
                accountName = StringUtils.fallbackIfMasked(userNameValue, zjzh);
            }
            if (TextUtils.isEmpty(password)) {
                showToast("输入密码不能为空！");
                return;
            }
            if (!validateAuthCode()) {
                return;
            }
            // Without READ_PHONE_STATE the login continues in onRequestPermissionsResult (request
            // code 122); with it, the identifiers are read here and login starts directly.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(getActivity());
                app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                startTradeLogin(tradeAddresses);
            }
        } else if (id == R.id.layout_loginqq_on) {
            // A new popup is created on every click; its callback stores the picked minutes both
            // in preferences and in app.ProgressTimeQQ.
            minutePopup = new LoginProgressPopup(getActivity(), 0);
            minutePopup.setAnimationStyle(R.style.PopupAnimation);
            if (minutePopup.isShowing()) {
                minutePopup.dismiss();
            } else {
                minutePopup.showAtLocation(loginQqLayout,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                minutePopup.isShowing();
                minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String progress) {
                        minuteText.setText(progress + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", progress);
                        app.ProgressTimeQQ= progress;
                    }
                });
            }
        } else if (id == R.id.iv_user) {
            // Opens account management for a result; a picked account returns with result code
            // 577.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypes.size());
            // The picker only opens when there is more than one account type.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            // The same rule applies to security methods: a single option is fixed.
            if (authCodeTypes.size() <= 1) {
                return;
            }
            showAuthCodeTypeDialog(authCodeTypes);
        } else if (id == R.id.tv_clear) {
            accountInput.setText("");
        }
    }

    /**
     * Receives the broker picked elsewhere, delivered on the main thread, applies it and persists
     * its code and name for initBrokers to restore.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) {
            return;
        }
        updateBroker(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }

    /**
     * Either way the login continues: a denied permission replaces the identifiers with fixed text
     * or empty strings and still calls startTradeLogin.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(context);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(context);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(context);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(context);
                    startTradeLogin(tradeAddresses);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    startTradeLogin(tradeAddresses);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Relies on the views bound in findViews: it restores the broker, options, masked account,
     * popup minutes and captcha row, then selects the addresses for login.
     */
    @Override
    public void initAdapter() {
        initBrokers();
        loadTradeConfig();
        String account = app.spUtils.getString2("account_qq");
        if (!TextUtils.isEmpty(account)) {
            zjzh = account;
            accountInput.setText(StringUtils.maskMiddle(account));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
        // A saved minute value overrides app.ProgressTimeQQ; otherwise the app's current value is
        // shown.
        String progress = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progress)) {
            minuteText.setText(progress + "分钟");
            app.ProgressTimeQQ= progress;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }
        // authCodeMode (read in findViews) decides whether the captcha row exists at all.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // Narrows the saved address list to the user's selected server; see filterAddresses for
        // the fallback.
        tradeAddresses = filterAddresses(app.spUtils.getStringList("addr_trade_qq"), app.spUtils.getString2("select_addr_trade_qq"));
    }

    /**
     * Binds views and reads startup settings. authCodeMode and COUNTQQ are loaded here, so later
     * steps (initAdapter, updateSavedAccounts) depend on this running first.
     */
    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        brokerNameText = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountInput = rootView.findViewById(R.id.et_user);
        passwordInput = rootView.findViewById(R.id.et_pwd);
        accountTypeText = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginQqLayout = rootView.findViewById(R.id.layout_loginqq_on);
        minuteText = rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeInput = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearText = rootView.findViewById(R.id.tv_clear);
        accountStore = PreferenceHelper.getInstance(context);
        // Restores the account-slot counter that updateSavedAccounts persisted under
        // "QQACCOUNTVELUE".
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        authCodeTypeButton = rootView.findViewById(R.id.bt_check);
        accountInput.addTextChangedListener(accountTextWatcher);
        bindClickListeners();
    }

    /**
     * Broker handling applies only when the ini qsdm is 0; the default of -1 or any fixed code
     * returns early.
     */
    public void initBrokers() {
        IniFile loginConfig = app.getMIniFile();
        int brokersCode = loginConfig.getInt("login", "qsdm", -1);
        if (brokersCode != 0) {//券商代码不为0则无需选择券商
            return;
        }

        // A stored non-zero broker code restores the last picked broker; otherwise the name
        // prompts the user to pick one.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            updateBroker(app.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row becomes clickable when no broker is set or when app.isGpLogin is false.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    protected void bindClickListeners() {
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCodeTypeButton.setOnClickListener(this);
        clearText.setOnClickListener(this);
    }

    /**
     * Counts matches of substring by moving the search start one past each hit; -2 marks the first
     * pass so the search begins at index 0. Example: "a|b|c" with "|" finds indices 1 and 3 and
     * returns 2, and overlapping matches also count ("aaa" with "aa" gives 2).
     */
    private int countOccurrences(String string, String substring) {
        int count = 0, fromIndex = -2;
        while (fromIndex != -1) {
            if (fromIndex == -2)
                fromIndex = -1;

            fromIndex = string.indexOf(substring, fromIndex + 1);

            if (fromIndex != -1)
                count++;
        }
        return count;
    }

    /**
     * Opens the options trade connection for the given addresses and routes its replies to this
     * fragment's handler; the first reply arrives in handleResultMessage.
     */
    private void startTradeLogin(List<String> serverAddresses) {
        // Cleared here because this method is also reached from the server picker, whose choice
        // ends the picker phase.
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(serverAddresses);
        // initQqTradeNet leaves mTradeqqNet null when it cannot build a connection, which ends the
        // attempt with a toast.
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // An unconnected link first requests the version; a live link sends the version string
        // directly.
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.requestVersion();
        } else {
            app.mTradeqqNet.sendVersion("20090514.01");
        }
    }

    /**
     * Shows the clear control only while the account field holds text.
     */
    TextWatcher accountTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearText.setVisibility(View.VISIBLE);
            } else {
                clearText.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Sends the user's answer to the confirmation dialog (code "1" on OK) with the fund account
     * and trade password from the basic info.
     */
    private void sendMutualVerify(String code) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        final AccountInfo.BasicInfo info = app.qqAccountInfo.mBasicInfo;
        sdxInfo.zjzh = info.ZJZH;
        sdxInfo.tradePwd = info.PassWord;
        sdxInfo.mutualValue = code;
        app.mTradeqqNet.sendSdxInfo(sdxInfo);
    }

    /**
     * Shows one error dialog at a time, replacing any open one; OK opens the server picker so the
     * user can try another address.
     */
    private void showErrorDialog(final String errorMsg) {
        // While the server picker is open, errors are dropped and not queued.
        if (addressDialogShowing) {
            return;
        }
        try {
            // The old dialog is closed and the reference cleared before a new one is built, so the
            // OK and cancel callbacks always refer to the new dialog.
            if (messageDialog != null && messageDialog.isShowing()) {
                messageDialog.cancel();
                messageDialog.dismiss();
                messageDialog = null;
            }
            messageDialog = new DialogUtils(context, "提示", errorMsg, null, true);
            messageDialog.setonClick(new IClickCallBack() {

                @Override
                public void onClickCancel() {
                    messageDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressSelectDialog();
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Besides returning the layout, this starts AuthCodeActivity (request code 1) when the SMS
     * switch is 1 and no phone number is saved; cancelling it ends the login in onActivityResult.
     */
    @Override
    public int getLayoutId() {
        IniFile loginConfig = app.getMIniFile();
        int switchSmsOnOff = loginConfig.getInt("SmsSwitch", "switch", 0);
        if (switchSmsOnOff == 1 && TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }
        return R.layout.ql_activity_login_qq;
    }

    /**
     * Builds the password-change request from the basic info's fund account and trade password;
     * modfiyPwd calls it with pwdType 4.
     */
    private void sendModifyPassword(String oldPwd, String newPwd, int pwdType) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean modfiyPwd = new ModfiyPwdBean();
        AccountInfo.BasicInfo info = app.qqAccountInfo.mBasicInfo;
        modfiyPwd.zjzh = info.ZJZH;
        modfiyPwd.tradePwd = info.PassWord;
        modfiyPwd.pwd = oldPwd;
        modfiyPwd.newPwd = newPwd;
        modfiyPwd.pwdType = pwdType;
        app.mTradeqqNet.requestModifyPwd(modfiyPwd);
    }

    /**
     * Handles server replies by msg.what: 100 advances the login using msg.arg1, 102 and 106
     * report failures, and 204 reports a lost connection.
     */
    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 100: {
                int choose = msg.arg1;
                // arg1 0 means the link is ready: the password and command password are re-read
                // from the inputs and the login request is sent.
                if (choose == 0) {
                    password = passwordInput.getText().toString().trim();
                    commandPassword = authCodeInput.getText().toString().trim();
                    loginTrade(accountName, password, accountType);
                } else if (choose == 1) {
                    dismissLoading();
                    AccountInfo.BasicInfo info = app.qqAccountInfo.mBasicInfo;
                    if (!TextUtils.isEmpty(info.Confirmation)
                            && info.Confirmation.contains("0x3024")) {
                        app.mTradeqqNet.sendAccountPwd(accountName, password);
                    } else {
                        proceedLogin();
                    }
                } else if (choose == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    app.isTradeLogin = true;
                    connectTradeNet();
                    recordLoginTime();
                    getActivity().finish();
                } else if (msg.arg2 == 18 && choose == 2) {
                    if (msg.obj instanceof RecordSet) {
                        RecordSet recordSet = (RecordSet) msg.obj;
                        showConfirmationDialog(recordSet);
                    }
                }
                break;
            }
            case 102:
                if (msg.obj instanceof String) {
                    String message = (String) msg.obj;
                    int qsdm = app.getMIniFile().getInt("login", "qsdm", 0);
                    // When the ini qsdm is 34 and the server reports a machine binding, login is
                    // retried once with safeType 1; the safeType != 1 check stops a second retry,
                    // and return skips the captcha refresh.
                    if (qsdm == 34 && message.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginTrade(accountName, password, accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection failure gets the dialog with the server picker; any other text
                    // gets a plain message unless an error dialog is already up.
                    if (message.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (messageDialog == null || !messageDialog.isShowing()) {
                        showMessageDialog((String) msg.obj);
                    }
                }
                // The captcha is regenerated after each failure so the next attempt needs the new
                // code.
                refreshAuthCode();
                // arg1 36 completes the login even though an error text was reported.
                if (msg.arg1 == 36) {
                    proceedLogin();
                }
                break;
            case 106:
                dismissLoading();
                // arg1 1 is treated as a connection failure; otherwise a text payload becomes a
                // toast.
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToast((String) msg.obj);
                }
                refreshAuthCode();
                break;
            case 204:
                dismissLoading();
                // Network availability picks the message: with a network, the server-picker dialog
                // is offered, without one a toast asks the user to check the network.
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            default:
                break;
        }
    }

    /**
     * Lists the security methods with the current safeType preselected (position 0 if none
     * matches); a pick is persisted under "auth_code_qq" and reconfigures the input at once.
     */
    private void showAuthCodeTypeDialog(final SparseArray<LoginOption> options) {
        int currentSelection = 0;
        String[] types = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == safeType) {
                currentSelection = i;
            }
            types[i] = options.get(i).label;
        }
        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(getActivity());
        multiFunctionDialog.showListWithSelection(types, currentSelection, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String label, int position) {
                app.spUtils.putInt("auth_code_qq", options.get(position).code);
                safeType = options.get(position).code;
                // Switching to the captcha draws a new code; switching away clears the input so no
                // captcha text is sent as a password.
                if (options.get(position).code == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint( "请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                authCodeTypeButton.setText(label);
            }
        });
        multiFunctionDialog.show();
    }

    /**
     * Builds the confirmation text with one line per row; getNumber(index) moves to each row
     * before its field 559 is read. An empty result skips the dialog.
     */
    private void showConfirmationDialog(RecordSet recordSet) {
        final int rows = recordSet.getCount();
        StringBuilder contentBuilder = new StringBuilder();
        for (int index = 0; index < rows; index++) {
            recordSet.getNumber(index);
            String confirmationInfo = recordSet.getText(559);
            recordSet.getLength(1820);
            contentBuilder.append(confirmationInfo);
            contentBuilder.append("\n");
        }
        // Each row appends a newline, so the text is empty only when the set has no rows; in that
        // case the flow goes straight to the risk check.
        if (TextUtils.isEmpty(contentBuilder.toString())) {
            checkRiskAndProceed();
        } else {
            ConfirmDialogFragment.newInstance("确认书", contentBuilder.toString(), new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    Toast.makeText(context, "用户取消登录", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onClickOk() {
                    sendMutualVerify("1");
                    checkRiskAndProceed();
                }
            }).show(getFragmentManager(), "");
        }
    }

    /**
     * Lists the account types with the current accountType preselected; a pick is persisted under
     * "account_type_qq" and relabels the field.
     */
    private void showAccountTypeDialog(final SparseArray<LoginOption> options) {
        int currentSelection = 0;
        String[] types = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType) {
                currentSelection = i;
            }
            types[i] = options.get(i).label;
        }
        MultiFunctionDialog accountDialog = new MultiFunctionDialog(getActivity());
        accountDialog.showListWithSelection(types, currentSelection, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String label, int position) {
                app.spUtils.putInt("account_type_qq", options.get(position).code);
                accountType = options.get(position).code;

                if (options.get(position).code == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        accountDialog.show();
    }

    /**
     * Sends the login request through CallbackUtil.execute with the device IP, keeping the request
     * work inside its callback.
     */
    public void loginTrade(final String account, final String tradePwd, final int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendTradeLogin(account, tradePwd, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Fills the login request from the arguments, stored phone and device identifiers gathered in
     * onClick or onRequestPermissionsResult, and the config file version from loadTradeConfig.
     */
    private void sendTradeLogin(String account, String tradePwd, int type, String clientIp) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = type;
        bean.att = 6;
        bean.market = 0;
        bean.account = account;
        bean.tradePwd = tradePwd;
        bean.phone = app.spUtils.getString2("phone");//电话号码
        bean.ip = clientIp;
        bean.mac = DeviceInfoUtil.getMacAddress2(context);
        bean.imei = app.IMEI;
        bean.imsi = app.IMSI;
        bean.iccid = app.ICCID;
        bean.lineNumber = app.LINENUMBER;
        bean.version = "V5.4.0.63(20210309)";
        bean.code_yyb = app.yybCode;
        bean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only safeType 4 sends the typed security code as safePwd; every other type sends an
        // empty string.
        if(safeType==4){
            bean.safeType= safeType;
            bean.safePwd = authCodeInput.getText().toString().trim();
        }else{
            bean.safeType=safeType;
            bean.safePwd="";
        }
        bean.fileVersion = app.fileVersion;
        app.mTradeqqNet.requestLogin(bean);
        // The serialized request is kept in encrypted preferences under "qqlogin_info" after it is
        // sent.
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(bean));
    }

    /**
     * Opens the broker picker when the account row is clicked; the result comes back as a
     * BrokersEvent.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Applies a broker: updates its name and icon, rebuilds the options server list from the saved
     * "addr_list" and the bundled brokers.cfg, then reloads the trade config for that broker.
     */
    private void updateBroker(BrokersInfo brokersInfo) {
        brokerNameText.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;

        // The icon is looked up as mipmap "appicon_<qsdm>"; a lookup result of 0 falls back to the
        // default login icon.
        String imgIdStr = "appicon_" + brokersInfo.qsdm;
        int imgId = getResources().getIdentifier(imgIdStr, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        // A set merges the saved and bundled lists without duplicates, but it does not keep their
        // order.
        Set<String> addrSet = new HashSet<>();
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The number of '|' characters bounds the addrN keys tried, and the loop stops at the
            // first key with no value. Entries must name the broker and must not contain "股票"
            // (stocks).
            int addrLength = countOccurrences(serverAddrList, "|");
            for (int index = 1; index <= addrLength; index++) {
                String addrValue = StringUtils.extractField(serverAddrList, ("addr" + index), '=', ',');
                if (TextUtils.isEmpty(addrValue)) {
                    break;
                } else if (addrValue.contains(brokersInfo.qsName) && !addrValue.contains("股票")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + addrValue);
                    addrSet.add(addrValue);
                }
            }
        }
        // The bundled brokers.cfg is scanned the same way, under "addr_list"/"add".
        IniFile brokersConfig = new IniFile();
        brokersConfig.parse(brokersConfig.readAsset(context,("brokers.cfg")));
        String addrList = brokersConfig.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int length = countOccurrences(addrList, "|");
        for (int i = 1; i <= length; i++) {
            String addrValue = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addrValue)) {
                break;
            } else if (addrValue.contains(brokersInfo.qsName) && !addrValue.contains("股票")) {
                DebugLog.logInfo(TAG, "localaddr:" + addrValue);
                addrSet.add(addrValue);

            }
        }
        List<String> addrList2 = new ArrayList<>();
        addrList2.addAll(addrSet);
        for (String addrInfo : addrList2) {
            DebugLog.logInfo(TAG, "Final addr--->" + addrInfo);
        }
        // The merged list replaces "addr_trade_qq", which showAddressSelectDialog reads later.
        app.spUtils.putStringList(addrList2, "addr_trade_qq");
        tradeAddresses = filterAddresses(addrList2, app.spUtils.getString2("select_addr_trade_qq"));
        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();
        // Re-reading the trade config after the reset rebuilds the account and auth-code options
        // for the new broker; accountTypes is cleared before it is refilled, so a shorter list
        // leaves no stale tail entries.
        loadTradeConfig();
    }

    private List<String> filterAddresses(List<String> addresses, String newAddress) {
        List<String> filtered = new ArrayList<>();
        if (!TextUtils.isEmpty(newAddress)) {
            for (String addr : addresses) {
                if (addr.contains(newAddress)) {
                    filtered.add(addr);
                    break;
                }
            }
        }
        //如果不存在，返回列表
        if (filtered.size() == 0) {
            // The fallback returns the caller's own list object and not a copy.
            return addresses;
        } else {
            return filtered;
        }
    }
}
