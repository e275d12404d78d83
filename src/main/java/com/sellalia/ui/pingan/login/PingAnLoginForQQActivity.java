/*
 * Runs the option-trade login screen: the user picks a broker, account type and security mode,
 * enters account, password and a captcha or token, and the activity connects the application's
 * trade network object, logs in and then routes to a follow-up screen. initListener reads the
 * views bound in initParams, restores the broker, builds the account and security option lists
 * from the trade config, and loads the stored server list. A login click validates the input,
 * gathers device identifiers (asking for READ_PHONE_STATE if needed) and calls connectTrade.
 * Network replies arrive in onMessage by what code, which sends the login request, reports errors
 * or finishes the session. Fields such as safeType, accountType, account, tradePwd and commandPwd,
 * plus the app's shared fields and preferences, carry state between these steps.
 */
package com.sellalia.ui.pingan.login;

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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalia.utils.StringUtils;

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
import com.sellalia.common.view.SingleChoiceDialog;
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
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.DeviceInfoUtil;
import com.sellalia.utils.CallbackUtil;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.CaptchaGenerator;

import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @abstract 登录QQ
 */
public class PingAnLoginForQQActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = PingAnLoginForQQActivity.class.getSimpleName();

    private TextView titleText;
    private TextView backText;
    private EditText accountEdit;                    // 账号
    private EditText passwordEdit;                    // 密码
    private TextView accountTypeText;                // 账户类型
    private Button loginButton;                        // 登录
    private LinearLayout loginQqLayout;            // 登录进度
    private TextView minuteText;

    private TextView brokerNameText;
    private ImageView brokerIcon;
    private ImageView accountIcon;

    private EditText authCodeEdit;                    // 验证码
    private ImageView authCodeIcon;                    // 验证码
    private RelativeLayout authCodeLayout;
    private Button checkButton;

    public PreferenceHelper authHelper;
    private LoginProgressPopup popupWindow;
    /**
     * Full account number behind the masked text shown in accountEdit; it comes from the intent,
     * the saved "account_qq" value or the account manager result, and the login click passes it to
     * StringUtils.fallbackIfMasked together with the typed text.
     */
    private String accountZjzh;
    /**
     * Account used for the current login attempt; set on the login click and reused by the retry
     * in onMessage and by removeSavedAccount.
     */
    private String account;                    // 账号
    /**
     * Read from the password box on the login click and read again when message 100 with arg1 0
     * arrives; copied into the account info on success.
     */
    private String tradePwd;                    // 登录密码

    private DialogUtils dialog;

    /**
     * Caller code from the "from_which_page" extra, -1 when absent; setCancelResult and
     * startTradeSession pick a result code or a next screen from it.
     */
    private int fromWhichPage = -1;

    public Gson gson = new Gson();
    /**
     * True while the server chooser is open, so that showErrorDialog stays silent; cleared on a
     * choice, on dismiss and at the start of connectTrade.
     */
    private boolean addressDialogShowing;

    /**
     * Loaded lazily in loadAccountConfig and replaced in showBrokerInfo after a broker change.
     */
    private IniFile tradeConfig = null;

    /**
     * Type value of the chosen account option; type 7 is labelled as a customer number, every
     * other type as a fund account.
     */
    private int accountType;                        //账号类型
    /**
     * Security mode value; 0 makes checkAuthCode compare the captcha, 4 makes sendLogin send the
     * typed token as safePwd, and onMessage switches it to 1 for the machine-binding retry.
     */
    private int safeType;                        //安全方式
    private String commandPwd;                    //口令
    /**
     * Read from the LoginAuthCode section of the ini file in initParams; only the value 1 shows
     * the captcha row and enforces the captcha check.
     */
    private int authCodeMode = -1;            //验证码模式

    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();

    /**
     * Last generated four-character captcha, compared with the typed text in checkAuthCode.
     */
    private String authCode;                    //验证码

    /**
     * Both arrays are keyed 0..n-1 in config order, so get(i) matches list position i in the
     * choice dialogs.
     */
    private SparseArray<OptionItem> accountTypes = new SparseArray<>();
    private SparseArray<OptionItem> authTypes = new SparseArray<>();
    private TextView clearText;
    /**
     * Servers passed to connectTrade; it holds a single entry when the saved selection matches one
     * of them, otherwise the full stored list.
     */
    private List<String> addressList;

    /**
     * One parsed option from the trade config: a numeric type code plus the label shown in the
     * pickers.
     */
    private class OptionItem {
        public int type;
        public String label = "";
    }


    /**
     * Shows the clear button only while the account box holds text.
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
            if (s.length() > 0) {
                clearText.setVisibility(View.VISIBLE);
            } else {
                clearText.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Opens the broker picker when the rl_account row is tapped; initBrokers attaches this
     * listener only when no broker is known or the isGpLogin flag is off.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Views are bound in initParams instead.
     */
    @Override
    protected void initView() {

    }

    /**
     * Handles the reply to request 122 sent from onClick. Either way the login goes on through
     * connectTrade: on grant the four device fields are read from the device, and on denial or an
     * empty grant array they get the fixed "ERR9402" string, replacing the "ERR9401" set before
     * the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTrade(addressList);
                } else {
                    // 拒绝权限申请
                    app.IMEI = "ERR9402";
                    app.IMSI = "ERR9402";
                    app.ICCID = "ERR9402";
                    app.LINENUMBER = "ERR9402";
                    connectTrade(addressList);
                }
                break;
            default:
                break;
        }
    }

    /**
     * EventBus subscriber run on the main thread; a null broker is ignored. showBrokerInfo reloads
     * addresses and config, and the code and name are then persisted so that initBrokers can
     * restore them on the next visit.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokers = event.getBrokers();
        if (brokers == null) {
            return;
        }
        showBrokerInfo(brokers);

        app.spUtils.putInt("brokers_code", brokers.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokers.qsName);
    }

    @Override
    protected void initData(Bundle save) {
        // When the SmsSwitch flag is 1 and no phone number is stored, the SMS screen opens for a
        // result first; if it comes back RESULT_CANCELED, onActivityResult closes this screen too.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
            Intent intent = new Intent(this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }

        setContentView(R.layout.ql_activity_login_qq);
    }

    /**
     * Only callers 2 and 9 receive RESULT_CANCELED; for any other caller the result is left
     * untouched.
     */
    private void setCancelResult() {
        if (fromWhichPage == 2) {
            setResult(Activity.RESULT_CANCELED);
        } else if (fromWhichPage == 9) {
            this.setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Saves the account, rebuilds the saved-account slots, then acts on the caller code: 2 and 9
     * get RESULT_OK, 12 gets 986, 15 gets 985, 3 finishes, and 5, 6, 7, 8, 10, 13 and 19 open a
     * screen. Callers in onMessage call finish afterwards anyway.
     */
    private void startTradeSession() {
        app.spUtils.putEncryptedString("account_qq", account);
        removeSavedAccount();
        if (fromWhichPage == 2) {
            this.setResult(Activity.RESULT_OK);
        } else if (fromWhichPage == 3) {
            finish();
        } else if (fromWhichPage == 7) {
            startActivity(new Intent(this, QueryHistoryOrderActivity.class));
        } else if (fromWhichPage == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromWhichPage == 8) {
            startActivity(new Intent(this, ExerciseActivity.class));
        } else if (fromWhichPage == 6) {
            startActivity(new Intent(this, BankTransferActivity.class));
        } else if (fromWhichPage == 9) {
            this.setResult(Activity.RESULT_OK);
        } else if (fromWhichPage == 12) {
            this.setResult(986);
        } else if (fromWhichPage == 13) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 0);
            startActivity(intent);
        } else if (fromWhichPage == 15) {
            this.setResult(985);
        } else if (fromWhichPage == 19) {
            // Reusing this activity's own intent forwards every extra the caller passed in to the
            // next screen; cases 19 and 10 both do this.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (fromWhichPage == 10) {
            Intent intent = getIntent();
            intent.setClass(this, RiseFallActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Passes at once unless safeType is 0, and compares only when authCodeMode is 1. The
     * comparison is an exact String.equals on the trimmed input: with authCode "4821", typing "
     * 4821 " passes, while "4812" shows a toast and draws a new captcha.
     */
    private boolean checkAuthCode() {
        if (safeType != 0) {
            return true;
        }
        // 验证码
        String authCodeStr = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (authCodeStr.length() < 1) {
                showToast("请输入验证码!");
                return false;
            }
            if (!authCode.equals(authCodeStr)) {
                showToast("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }

        return true;
    }

    /**
     * Draws a new four-character code and shows it as the image background. In debug builds with
     * safeType 0 the field is pre-filled with the code; in release builds the field is cleared; in
     * debug builds with another safeType the field is left as it is.
     */
    private void refreshAuthCode() {
        authCode = authCodeGenerator.generateCode(4);
        authCodeIcon.setBackgroundDrawable(authCodeGenerator.createCaptchaImage(authCode));
        authCodeGenerator.createCaptchaImage(authCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Builds the option lists from the login section of the trade config. Each value is a
     * '|'-separated list of comma-separated entries: for account types the label comes from token
     * 1 and the type from token 2, and for security modes the label comes from token 1 and the
     * type from token 3. The config version is stored in app.fileVersion.
     */
    private void loadAccountConfig() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        // 帐号类型
        String accountTypeStr = tradeConfig.getValue("login", "帐号类型", "");
        // 安全方式
        String safeTypeStr = tradeConfig.getValue("login", "安全方式", "");
        app.fileVersion = tradeConfig.getValue("base", "ver", "");
        DebugLog.logInfo(TAG, "帐号类型:" + accountTypeStr);
        DebugLog.logInfo(TAG, "安全方式:" + safeTypeStr);
        // Java's split returns one empty element for an empty string, so both lists always receive
        // at least one item and accountTypes.get(0) below has an entry to read.
        String[] accountTypeStr2 = accountTypeStr.split("\\|");
        authTypes.clear();
        accountTypes.clear();
        if (accountTypeStr2.length > 0) {
            for (int i = 0; i < accountTypeStr2.length; i++) {
                OptionItem item = new OptionItem();
                item.label = StringUtils.extractToken(accountTypeStr2[i], 1, ',');
                item.type = StringUtils.parseIntAtIndex(accountTypeStr2[i], 2, ',');
                StringUtils.parseIntAtIndex(accountTypeStr2[i], 3, ',');
                accountTypes.put(i, item);
            }
        }

        // -1 means no saved choice, so the first configured type is used.
        int type = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (type == -1) {
            type = accountTypes.get(0).type;
        }
        if (type == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金帐号)");
        }
        accountType = type;

        String[] safeTypeStr2 = safeTypeStr.split("\\|");
        if (accountTypeStr2.length > 0) {
            for (int i = 0; i < safeTypeStr2.length; i++) {
                OptionItem item = new OptionItem();
                item.label =
                        StringUtils.extractToken(safeTypeStr2[i], 1, ',');
                item.type =
                        StringUtils.parseIntAtIndex(safeTypeStr2[i], 3, ',');
                StringUtils.parseIntAtIndex(safeTypeStr2[i], 2, ',');
                authTypes.put(i, item);
            }
        }


        // Must run after authTypes is filled, because it picks the saved or first security mode
        // from that list.
        updateAuthCodeMode();
    }

    /**
     * Scans slots QQ_Account0 through QQ_AccountCOUNTQQ, drops the first slot whose name equals
     * the account, and then appends the account as a new slot. For example, with COUNTQQ 3 and the
     * account stored in slot 2, slot 2 is removed, the account is written to slot 4, and 4 is
     * persisted as QQACCOUNTVELUE.
     */
    private void removeSavedAccount() {
        // 当帐号已经存在时，替换原来的帐号
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, authHelper, "QQ_Account" + i) == null) {
                continue;
            }
            if (TextUtils.equals(AccountStore.loadAccount(gson, authHelper, "QQ_Account" + i).accName, account)) {
                AccountStore.removeAccount(authHelper, "QQ_Account" + i);
                break;
            }
        }
        addAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Picks the saved "auth_code_qq" mode or the first configured one, adjusts the captcha UI, and
     * stores the result in safeType. With an empty list, safeType is left unchanged.
     */
    private void updateAuthCodeMode() {
        if (authTypes.size() > 0) {
            int authCode = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (authCode == -1) {
                authCode = authTypes.get(0).type;
            }
            // With several modes, the button shows the label of the matching mode so the user can
            // switch. Mode 0 shows the captcha image with plain numeric input; any other mode
            // hides the image and masks the numeric input as a token.
            if (authTypes.size() != 1) {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).type == authCode) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (authCode == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(
                            InputType.TYPE_CLASS_NUMBER
                                    | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            } else {
                // With a single mode, the saved choice is ignored and the only configured type
                // wins; the switch button is hidden for mode 0.
                authCode = authTypes.get(0).type;
                if (authTypes.get(0).type == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility( View.VISIBLE);
                    authCodeEdit.setInputType(
                            InputType.TYPE_CLASS_NUMBER
                                    | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authTypes.get(0).label);
                }
            }
            safeType = authCode;
        }
    }

    /**
     * Stores the current local time, formatted with the device's default locale, encrypted under
     * "login_time_qq".
     */
    private void saveLoginTime() {
        SimpleDateFormat tempDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String sTempDate = tempDate.format(new java.util.Date());
        DebugLog.logError("当前时间：" + sTempDate);
        app.spUtils.putEncryptedString("login_time_qq", "" + sTempDate);
    }

    /**
     * 保存登录的账号至本地，交易密码不保存
     */
    private void addAccount() {
        // COUNTQQ is incremented before the slot key is built, so the new account always goes to a
        // slot one past the previous highest. The stored Account carries tradePwd in accPwd and
        // one Shares entry for each holder account in app.qqAccountInfo.gdzhList.
        QlMobileApp app = this.app;
        final String pwd = tradePwd;
        app.COUNTQQ += 1;
        Account account = new Account();
        account.accName = this.account;
        account.accPwd = pwd;
        for (AccountInfo.StockHolderInfo holderInfo : app.qqAccountInfo.gdzhList) {
            String stockAccount = holderInfo.gdzh;
            Shares shares = new Shares();
            shares.shaName = stockAccount;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, authHelper, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * Lists the stored "addr_trade_qq" servers, labelled by '|'-token 2 of each entry, with the
     * current connection marked and preselected; returns without showing anything when the list is
     * empty. Picking one reconnects using only that address.
     */
    private void showAddressDialog() {
        final List<String> addresses = app.spUtils.getStringList("addr_trade_qq");
        String currentAddress = app.mConnectAddress.qqAddress;
        if (addresses == null || addresses.size() < 1) {
            return;
        }
        List<String> names = new ArrayList<>();
        int defaultIndex = 0;
        int index = 0;
        for (final String address : addresses) {
            String addressText = StringUtils.extractToken(address, 2, '|');
            // Whole entries are compared with app.mConnectAddress.qqAddress, so the mark appears
            // only on an exact match; otherwise index 0 is preselected.
            if (TextUtils.equals(address, currentAddress)) {
                addressText += " (当前连接服务器)";
                defaultIndex = index;
            }
            names.add(addressText);
            index++;
        }

        addressDialogShowing = true;

        SingleChoiceDialog chooseDialog = new SingleChoiceDialog(this);
        chooseDialog.setDialogTitle("选择交易服务器");
        chooseDialog.setData(names, defaultIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String choice, int position) {
                List<String> addrList = new ArrayList<String>();
                addrList.add(addresses.get(position));

                DebugLog.logInfo("address==选择==>" + addrList.get(0));
                connectTrade(addrList);
                addressDialogShowing = false;
            }
        });
        chooseDialog.setOnDismissListener(d -> addressDialogShowing = false);
        chooseDialog.show();
    }

    /**
     * Reached when a successful login reports loginType "1"; the confirm action passes the
     * inflated view to modfiyPwd, which reads its three fields.
     */
    private void showChangePwdDialog() {
        View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog changePwdDialog = new MultiFunctionDialog(this);
        changePwdDialog.setDialogTitle("修改口令");
        changePwdDialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String msg, int which) {
                modfiyPwd(view);
            }
        });
        changePwdDialog.show();
    }

    // 修改密码
    public void modfiyPwd(View view) {
        EditText pwdEdit = view.findViewById(R.id.et_pwd);
        EditText newPwdEdit = view.findViewById(R.id.et_newPwd);
        EditText confirmEdit = view.findViewById(R.id.et_confirmPwd);

        String pwd = pwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToastMessage("请输入原密码");
            return;
        }

        String newPwdStr = newPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPwdStr)) {
            showToastMessage("请输入新密码");
            return;
        }

        String pwdConfirmStr = confirmEdit.getText().toString().trim();
        if (TextUtils.isEmpty(pwdConfirmStr)) {
            showToastMessage("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwdStr, pwdConfirmStr)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwdStr;
        sendModifyPwd(pwd, newPwdStr, 4);
    }

    /**
     * Dispatches trade-network replies by what. Codes 204, 106 and 102 report failures and redraw
     * the captcha; code 100 drives the login itself.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            // Connection failure: with a network present, an error dialog offers the server
            // chooser; without one, only a toast is shown.
            case 204:
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(PingAnLoginForQQActivity.this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            // Failure that also clears isTradeLogin; arg1 1 shows the server dialog, and any other
            // arg1 shows msg.obj as a toast when it is a String.
            case 106:
                dismissLoading();
                app.isTradeLogin = false;
                // 连接失败
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToastMessage((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            // Server error text, ignored when isSubHandError is set. For broker code 34, the
            // machine-binding message triggers one retry with safeType 1; the loading indicator
            // stays up, the captcha is not redrawn, and because safeType is now 1 the same message
            // cannot trigger a second retry.
            case 102:
                if (msg.obj instanceof String && !isSubHandError) {
                    if (iniFile.getInt("login", "qsdm", 0) == 34
                            && ((String) msg.obj).contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        requestLogin(account, tradePwd, accountType);
                        return;
                    }
                    dismissLoading();
                    String enTrust = (String) msg.obj;
                    if (enTrust.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // The toast is suppressed while an error dialog is already showing, so the
                    // same failure is not reported twice.
                    if (dialog == null || !dialog.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 100:
                // 登录结果
                if (msg.arg1 == 0) {
                    tradePwd = passwordEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    // 请求登录
                    requestLogin(account, tradePwd, accountType);
                } else if (msg.arg1 == 1) {// 登录成功
                    dismissLoading();
                    // On success the chosen modes and passwords are copied into the shared account
                    // info; sendModifyPwd later reads PassWord from there.
                    AccountInfo.BasicInfo info = app.qqAccountInfo.mBasicInfo;
                    info.safeType = safeType;
                    info.accountType = accountType;
                    info.PassWord = tradePwd;
                    info.CommandPassWord = commandPwd;
                    // loginType "1" forces a token change through showChangePwdDialog before the
                    // session starts; the session then starts only after the arg1 25 reply.
                    if ("1".equals(info.loginType)) {
                        showChangePwdDialog();
                    } else {
                        app.isTradeLogin = true;
                        startTradeSession();
                        saveLoginTime();
                        finish();
                    }
                } else if (msg.arg1 == 25) {
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isTradeLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts matches by searching again one character after each hit; the -2 sentinel makes the
     * first search start at index 0. For example, "a|b|c" with "|" gives 2.
     */
    private int countOccurrences(String source, String target) {
        int count = 0;
        int lastIndex = -2;

        while (lastIndex != -1) {
            if (lastIndex == -2) {
                lastIndex = -1;
            }
            lastIndex = source.indexOf(target, lastIndex + 1);
            if (lastIndex != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * 展示登陆的错误弹出框
     *
     * @param msg 提示内容
     */
    private void showErrorDialog(String msg) {
        // Returns early while the server chooser is open, so a failure reply does not cover the
        // dialog the user is working in.
        if (addressDialogShowing) {
            return;
        }

        try {
            // Any dialog already showing is closed and replaced, so at most one error dialog is
            // open. Its OK button opens the server chooser, and exceptions raised while showing it
            // are only logged.
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(this, "提示", msg, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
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

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) {
            // The network check runs before the empty-field checks, so with no network the user
            // sees only that toast.
            String acc = accountEdit.getText().toString().trim();
            tradePwd = passwordEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }

            if (TextUtils.isEmpty(acc)) {
                showToastMessage("输入账户不能为空！");
                return;
            }
            // Resolves the typed text against accountZjzh, so masked text shown from a stored
            // account is used together with the full number.
            account = StringUtils.fallbackIfMasked(acc, accountZjzh);

            if (TextUtils.isEmpty(tradePwd)) {
                showToastMessage("输入密码不能为空！");
                return;
            }

            // 验证码
            if (!checkAuthCode()) {
                return;
            }

            //检查权限
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                app.IMEI = "ERR9401";
                app.IMSI = "ERR9401";
                app.ICCID = "ERR9401";
                app.LINENUMBER = "ERR9401";
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(activity);
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                connectTrade(addressList);
            }

        } else if (id == R.id.layout_loginqq_on) {
            //点击时登录进度
            popupWindow = new LoginProgressPopup(PingAnLoginForQQActivity.this, 0);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String msg) {
                        minuteText.setText(msg + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", msg);
                        app.ProgressTimeQQ = msg;
                    }
                });
            }
        } else if (id == R.id.tv_back) {
            setCancelResult();
            finish();
        } else if (id == R.id.iv_user) {
            // The account manager returns a picked account with result code 577, handled in
            // onActivityResult.
            Intent it = new Intent(this, AccountManageActivity.class);
            it.putExtra("from_which_page_account", 13);
            startActivityForResult(it, 0);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypes.size());
            // The pickers open only when there is more than one option to choose from.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authTypes.size() <= 1){
                return;
            }
            showAuthCodeTypeDialog(authTypes);
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            accountZjzh = data.getStringExtra("account_qq_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    /**
     * Preselects the last option whose type equals safeType, or index 0 if none does. The choice
     * is saved as "auth_code_qq", sets safeType, and switches between the captcha image (drawing a
     * new code) and masked token input.
     */
    private void showAuthCodeTypeDialog(final SparseArray<OptionItem> items) {
        int selected = 0;
        String[] list = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == safeType) {
                selected = i;
            }
            list[i] = items.get(i).label;
        }

        MultiFunctionDialog safeTypeDialog = new MultiFunctionDialog(this);
        safeTypeDialog.showListWithSelection(list, selected, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String msg, int which) {
                app.spUtils.putInt("auth_code_qq", items.get(which).type);
                safeType = items.get(which).type;
                if (items.get(which).type == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(
                            InputType.TYPE_CLASS_NUMBER
                                    | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(msg);
            }
        });
        safeTypeDialog.show();
    }

    /**
     * Preselects the last option whose type equals accountType, or index 0 if none does. The
     * choice is saved as "account_type_qq" and updates the account-type label.
     */
    private void showAccountTypeDialog(final SparseArray<OptionItem> items) {
        int selected = 0;
        String[] list = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == accountType) {
                selected = i;
            }
            list[i] = items.get(i).label;
        }
        MultiFunctionDialog accountTypeDialog = new MultiFunctionDialog(this);
        accountTypeDialog.showListWithSelection(list, selected, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String msg, int which) {
                app.spUtils.putInt("account_type_qq", items.get(which).type);
                accountType = items.get(which).type;
                if (items.get(which).type == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金帐号)");
                }
            }
        });
        accountTypeDialog.show();
    }


    /**
     * Hands sendLogin to CallbackUtil.execute, resolving the IP address inside that callback;
     * called for reply 100 with arg1 0 and for the machine-binding retry.
     */
    public void requestLogin(final String acc, final String tradePwd, final int accType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendLogin(acc, tradePwd, accType, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    // 向后台请求登录
    private void sendLogin(String acc, String tradePwd, int accountType, String ipAddress) {
        DebugLog.logInfo(TAG,"IMEI:" + app.IMEI);
        // The handler is attached again so that the login reply is delivered to this activity's
        // onMessage.
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean loginBean = new TradeLoginBean();
        loginBean.type = accountType;
        loginBean.att = 6;
        loginBean.market = 0;
        loginBean.account = acc;
        loginBean.tradePwd = tradePwd;
        loginBean.phone = app.spUtils.getString2("phone");
        loginBean.ip = ipAddress;
        loginBean.mac = DeviceInfoUtil.getMacAddress2(this);
        loginBean.imei = app.IMEI;
        loginBean.imsi = app.IMSI;
        loginBean.iccid = app.ICCID;
        loginBean.lineNumber = app.LINENUMBER;
        loginBean.batteryPercentage = DeviceInfoUtil.getBatteryLevel(appContext);
        loginBean.version = "V5.4.0.63(20210309)";
        loginBean.code_yyb = app.yybCode;
        loginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;

        // Only mode 4 sends the typed token as safePwd; every other mode sends an empty safePwd
        // with its own safeType.
        if (safeType == 4) {
            loginBean.safeType = safeType;
            loginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            loginBean.safeType = safeType;
            loginBean.safePwd = "";
        }
        loginBean.fileVersion = app.fileVersion;
        app.mTradeqqNet.login(loginBean);
        // The whole request, including the trade password and the device identifiers, is
        // serialized with Gson and stored encrypted under "qqlogin_info".
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(loginBean));
    }

    /**
     * 展示券商信息
     *
     * @param mBrokersInfo 券商信息
     */
    private void showBrokerInfo(BrokersInfo mBrokersInfo) {
        // Shows the broker name and the "appicon_<code>" mipmap, falling back to login_icon when
        // getIdentifier returns 0. It then gathers the broker's servers from the stored
        // "addr_list" and from the bundled brokers.cfg, stores them, narrows them by the saved
        // selection, and reloads the trade config and the option lists.
        brokerNameText.setText(mBrokersInfo.qsName);

        app.mBrokersInfo = mBrokersInfo;

        String ModeStr = "appicon_" + mBrokersInfo.qsdm;
        int imgId = getResources().getIdentifier(ModeStr, "mipmap", appContext.getPackageName());

        DebugLog.logInfo(TAG,"imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(imgId);

        Set<String> addressList = new HashSet<>();
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The number of '|' characters bounds the addrN keys that are tried, so each addrN
            // entry is expected to hold a single '|'; the loop stops at the first missing key.
            int addrListCount = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= addrListCount; i++) {
                String serverAddr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serverAddr)) {
                    break;
                }
                if (serverAddr.contains(mBrokersInfo.qsName)
                        && !serverAddr.contains("股票")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + serverAddr);
                    // The whole matching entry is kept as the address. Entries naming "股票" are
                    // skipped, so only option-trade servers of the chosen broker are collected.
                    addressList.add(serverAddr);
                }
            }
        }

        // This local IniFile shadows the inherited iniFile field and reads only the bundled
        // brokers.cfg.
        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readAsset(appContext, "brokers.cfg"));
        String addrList = iniFile.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int addrCount = countOccurrences(addrList, "|");
        for (int i = 1; i <= addrCount; i++) {
            String addrStr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addrStr)) {
                break;
            }
            if (addrStr.contains(mBrokersInfo.qsName)
                    && !addrStr.contains("股票")) {
                DebugLog.logInfo(TAG, "localaddr:" + addrStr);
                addressList.add(addrStr);
            }
        }

        // The addresses come from a HashSet, which drops duplicates but leaves their order
        // unspecified, so the first entry handed to connectTrade is not fixed.
        List<String> address = new ArrayList<>();
        address.addAll(addressList);
        for (String targetAddr : address) {
            DebugLog.logInfo(TAG, "Final addr--->" + targetAddr);
        }
        app.spUtils.putStringList(address, "addr_trade_qq");
        this.addressList = filterAddresses(address, app.spUtils.getString2("select_addr_trade_qq"));
        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();
        loadAccountConfig();
    }

    /**
     * 返回第一个包含所选地址的地址，找不到时返回原列表
     */
    private List<String> filterAddresses(List<String> addressesList, String selected_address_port) {
        List<String> outList = new ArrayList<>();
        if (!TextUtils.isEmpty(selected_address_port)) {
            for (String address : addressesList) {
                if (address.contains(selected_address_port)) {
                    outList.add(address);
                    break;
                }
            }
        }
        if (outList.size() == 0) {
            return addressesList;
        } else {
            return outList;
        }
    }

    @Override
    protected void initListener() {
        initBrokers();
        loadAccountConfig();
        titleText.setText(R.string.ql_option_trade_login);
        accountZjzh = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(accountZjzh)) {
            if (fromWhichPage == 3) {
                accountZjzh = "";
            } else {
                accountZjzh = app.spUtils.getString2("account_qq");
            }
        }
        accountEdit.setText(StringUtils.maskMiddle(accountZjzh));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());

        String ProgressTimeQQ_Str = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(ProgressTimeQQ_Str)) {
            minuteText.setText(ProgressTimeQQ_Str + "分钟");
            app.ProgressTimeQQ = ProgressTimeQQ_Str;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }

        // The captcha row and the first code appear only when authCodeMode is 1.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_qq"), app.spUtils.getString2("select_addr_trade_qq"));
    }

    @Override
    protected void initParams() {
        fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleText = findViewById(R.id.tv_title);
        backText = findViewById(R.id.tv_back);
        brokerNameText = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        passwordEdit = findViewById(R.id.et_pwd);
        accountTypeText = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        loginQqLayout = findViewById(R.id.layout_loginqq_on);
        minuteText = findViewById(R.id.tv_loginqq_minute);
        accountIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeIcon = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearText = findViewById(R.id.tv_clear);
        authHelper = PreferenceHelper.getInstance(this);
        QlMobileApp app = this.app;
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountWatcher);
    }

    @Override
    protected void initOther() {
        backText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        accountIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearText.setOnClickListener(this);
    }

    /**
     * Runs only when the login qsdm ini value is 0; a missing key gives -1 and skips it. A saved
     * non-zero broker code is rebuilt into app.mBrokersInfo and displayed; otherwise a prompt to
     * choose a broker is shown.
     */
    public void initBrokers() {
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }

        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            showBrokerInfo(app.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);

        if (app.mBrokersInfo == null || !app.isGpLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    private void connectTrade(List<String> addressList) {
        // Clears the chooser flag, shows the loading indicator and asks the app to build the trade
        // network from the given addresses. A null network shows a toast and stops. Otherwise the
        // handler is attached, then the network either connects or, when already connected, sends
        // a handshake with a fixed token; replies reach onMessage.
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addressList);
        if (app.mTradeqqNet == null) {
            Toast.makeText(PingAnLoginForQQActivity.this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);

        DebugLog.logInfo(TAG,"是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.sendHandshake("20090514.01");
        }
    }

    /**
     * 修改密码
     *
     * @param mpwdText 原密码
     * @param mnewText 新密码
     * @param type     密码类型
     */
    private void sendModifyPwd(String mpwdText, String mnewText, final int type) {
        // Takes the fund account and password from the account info filled on a successful login,
        // so it relies on app.qqAccountInfo.mBasicInfo already being set; modfiyPwd passes type 4.
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean mModfiyPwdBean = new ModfiyPwdBean();
        mModfiyPwdBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        mModfiyPwdBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        mModfiyPwdBean.pwd = mpwdText;
        mModfiyPwdBean.newPwd = mnewText;
        mModfiyPwdBean.pwdType = type;
        app.mTradeqqNet.modifyPwd(mModfiyPwdBean);
    }
}
