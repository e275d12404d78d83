/*
 * Runs the stock-trading login screen. It picks a broker and that broker's trade-server addresses,
 * reads the account-type and security-mode choices from the broker's trade config, and checks the
 * typed account, password and captcha. It then connects and logs in through the app's stock trade
 * network object. Replies come back as Message objects in onMessage, which sends them on to retry,
 * error dialogs, the optional risk-disclosure and command-password dialogs, and finally
 * startTradeSession. Much of the state lives on the shared app object: broker info, device
 * identifiers, branch code, login flags and the trade network. fromWhere, read from the launching
 * intent, decides how success and cancel are reported.
 */
package com.sellalia.ui.minsheng.login;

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
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.LoginForGPActivity;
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

public class MinShengLoginForGPActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The log tag is taken from LoginForGPActivity's simple name, so log lines from this screen
     * carry that class's tag.
     */
    private static final String TAG = LoginForGPActivity.class.getSimpleName();
    /**
     * Branch entries, each stored as "name,code" and built by loadYybSpinner for YybAdapter to
     * read. The field is static, so the array outlives this activity instance and is replaced each
     * time loadYybSpinner runs with branches enabled.
     */
    private static String[] yybItems = null;


    protected IniFile zhongtaiIni;
    private QlMobileApp mobileApp;

    public PreferenceHelper storeUtils;
    private YybAdapter yybAdapter = null;
    /**
     * Set to 1 when the trade config asks for a branch and -1 otherwise. It controls whether the
     * branch spinner is shown and whether saveBusinessCode writes anything.
     */
    private int needYyb = -1;
    private String yybItem = "";
    /**
     * Spinner position of the branch last drawn as selected by YybAdapter. saveBusinessCode
     * persists it and getBusinessCode restores it.
     */
    private int yybIndex = -1; //营业部序号
    /**
     * account is the full account string used for login and storage, which may differ from the
     * masked text shown in the field. protocolIndex is taken from the risk URL value.
     */
    private String account, password, protocolIndex;
    /**
     * Caller code from the "from_which_page" extra, or -1 when the extra is absent.
     * setCancelResult and startTradeSession branch on it.
     */
    private int fromWhere = -1;
    public Gson gson = new Gson();

    private EditText accountEdit;
    private EditText passwordEdit;
    private TextView accountTypeView;
    private Button loginButton;
    private LinearLayout popupAnchorLayout;
    LoginProgressPopup timePopup;
    private TextView minuteView, titleView, backView;
    private Spinner yybSpinner;
    private RelativeLayout yybLayout;
    private ImageView yybIcon, userIcon;

    /**
     * safeType is the security mode sent with the login request, where 0 means the image captcha.
     * accountType is the account kind sent as the login type. authCodeType comes from the ini and
     * only the value 1 turns the captcha check and layout on.
     */
    private int safeType, accountType, authCodeType = -1;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private RelativeLayout authCodeLayout;
    /**
     * Current captcha text created by refreshAuthCode and compared exactly in checkAuthCode.
     */
    private String authCode;
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();
    /**
     * The broker-specific trade config. updateBroker replaces it, and loadAccountTypes and
     * loadYybSpinner fetch it lazily if it is still null.
     */
    private IniFile tradeCfg = null;
    /**
     * Both arrays are keyed 0..n-1 in the order the entries appear in the config, which the
     * pickers rely on when turning a list position back into an item.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<>();
    private SparseArray<AccountTypeItem> authCodeTypes = new SparseArray<>();
    private Button checkButton;
    /**
     * Command password typed at login or newly chosen in the change dialog. It is copied into the
     * account info after success.
     */
    private String commandPwd;
    private TextView clearView;

    /**
     * Shows the clear button only while the account field holds text, and hides it once the field
     * is emptied.
     */
    TextWatcher clearWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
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

    @Override
    public void onBackPressed() {
        setCancelResult();
        finish();
    }

    /**
     * A caller that came with fromWhere 2 gets RESULT_CANCELED. Every other caller is told through
     * an EventBus LoginEvent(0) that login was abandoned.
     */
    private void setCancelResult() {
        if (fromWhere == 2) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            EventBus.getDefault().post(new LoginEvent(0));
        }
    }

    private TextView brokerNameView;
    private ImageView brokerIcon;

    /**
     * True while the server picker is open. showErrorDialog checks it so a failed reconnect does
     * not stack another dialog over the picker.
     */
    private boolean addrPickerShowing;
    private DialogUtils errorDialog;
    /**
     * Candidate server addresses handed to connectTrade. When a saved selection matches,
     * filterAddrs narrows this to a single address.
     */
    private List<String> addrList;

    @Override
    protected void initView() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置是否可以截屏，
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Runs on the main thread because it updates views. A null broker is ignored, and the chosen
     * broker's code and encrypted name are stored so initBrokers can restore them later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokers = event.getBrokers();
        if (brokers == null) {
            return;
        }

        updateBroker(brokers);

        app.spUtils.putInt("brokers_code", brokers.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokers.qsName);
    }

    /**
     * Counts matches of findStr in str. The -2 sentinel makes the first search start at index 0,
     * and each later search resumes one past the previous match. For example, "a|b|c" with "|"
     * finds index 1 and then 3, and returns 2. Because the search resumes one character after a
     * match start, overlapping matches of longer patterns are counted: "aaa" with "aa" gives 2.
     */
    private int countOccurrences(String str, String findStr) {
        int lastIndex = -2;
        int count = 0;

        while (lastIndex != -1) {
            if (lastIndex == -2) {
                lastIndex = -1;
            }
            lastIndex = str.indexOf(findStr, lastIndex + 1);

            if (lastIndex != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Does nothing unless the ini "login/qsdm" value is exactly 0; a missing key reads as -1 and
     * also returns. A saved broker code of 0 means none was stored, so the label asks the user to
     * pick one.
     */
    public void initBrokers() {
        int accAttr = iniFile.getInt("login", "qsdm", -1);
        if (accAttr != 0) {
            return;
        }

        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            updateBroker(app.mBrokersInfo);

        } else {
            brokerNameView.setText("请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);

        // The account row opens broker selection only when no broker is known or the trade login
        // flag is off.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
        }
    }

    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Applies a broker in four steps: label and icon, a merged address list, a reloaded trade
     * config, and the account types read from it. For the icon, "appicon_" plus the code is looked
     * up as a mipmap name. For code 12 that is "appicon_12", and getIdentifier returns 0 when no
     * such resource exists, which falls back to login_icon.
     */
    private void updateBroker(BrokersInfo brokersInfo) {
        brokerNameView.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;

        String qs_icon = "appicon_" + brokersInfo.qsdm;
        int imgId = getResources().getIdentifier(qs_icon, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        // The HashSet drops addresses that appear in both the saved and the bundled lists, so each
        // address is offered once.
        HashSet<String> addrSet = new HashSet<>();

        String addrListStr = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(addrListStr)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + addrListStr);
            // The number of "|" characters caps how many keys addr1, addr2, … are probed, and the
            // loop stops early at the first key with no value.
            int addrListSize = countOccurrences(addrListStr, "|");

            for (int i = 1; i <= addrListSize; i++) {
                String serverAddr = StringUtils.extractField(addrListStr, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serverAddr)) {
                    break;
                }
                // Only addresses whose text contains the broker name and does not contain "期权" are
                // kept, so options servers are left out of the stock list.
                if (serverAddr.contains(brokersInfo.qsName) && !serverAddr.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + serverAddr);
                    addrSet.add(serverAddr);
                }
            }
        }

        //本地兜底地址
        IniFile iniFile1 = new IniFile();
        // The bundled brokers.cfg is read on every broker change, and its "addr_list/add" value is
        // scanned with the same addrN rule as the saved list.
        iniFile1.parse(iniFile1.readAsset(appContext, "brokers.cfg"));
        String addrList = iniFile1.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int addrListSize1 = countOccurrences(addrList, "|");

        for (int i = 1; i <= addrListSize1; i++) {
            String localAddr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(localAddr)) {
                break;
            }
            if (localAddr.contains(brokersInfo.qsName) && !localAddr.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:" + localAddr);
                addrSet.add(localAddr);
            }
        }

        // The list takes the HashSet's iteration order, so its order does not follow either
        // source.
        List<String> addres = new ArrayList<>();
        addres.addAll(addrSet);
        for (String s : addres) {
            DebugLog.logInfo(TAG, "Final addr--->" + s);
        }

        // The merged list is stored under "addr_trade_gp", which both initListener and
        // showAddressPicker read back.
        app.spUtils.putStringList(addres, "addr_trade_gp");
        this.addrList = filterAddrs(addres, app.spUtils.getString2("select_addr_trade_gp"));

        DebugLog.logInfo(TAG, "读取配置文件:" + "trade_server" + brokersInfo.qsdm + ".ini");
        // tradeCfg is fetched again after the app resets its configuration, with app.mBrokersInfo
        // already switched above, so loadAccountTypes reads whatever config the app now returns.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadAccountTypes();
    }

    /**
     * Fills accountTypes from the "账号类型" entries and authCodeTypes from the "安全方式" entries, then
     * picks the current account type, refreshes the security-mode widgets and rebuilds the branch
     * spinner. In an account-type entry, field 1 is the name and field 2 the type. In a
     * security-mode entry, the type comes from field 3. The remaining parsed field in each entry
     * is discarded.
     */
    private void loadAccountTypes() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String typeString = tradeCfg.getValue("login", "账号类型", "");
        String safeString = tradeCfg.getValue("login", "安全方式", "");

        // The config's base/ver value becomes app.fileVersion, which sendTradeLogin sends with
        // every login.
        app.fileVersion = tradeCfg.getValue("base", "ver", "");

        // The pipe is escaped because split takes a regex. An empty string splits into one empty
        // element rather than an empty array, so accountTypes always gets an entry 0, which the
        // default below depends on.
        String[] typeParts = typeString.split("\\|");
        accountTypes.clear();
        if (typeParts.length > 0) {
            for (int i = 0; i < typeParts.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.name = StringUtils.extractToken(typeParts[i], 1, ',');
                item.type = StringUtils.parseIntAtIndex(typeParts[i], 2, ',');
                StringUtils.parseIntAtIndex(typeParts[i], 3, ',');
                accountTypes.put(i, item);
            }
        }

        // -1 means the user never picked a type, so the first configured type is used.
        int type = app.spUtils.getIntWithDefault("account_type_gp", -1);
        if (type == -1) {
            type = accountTypes.get(0).type;
        }
        //更新界面
        if (type == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        this.accountType = type;

        String[] safeParts = safeString.split("\\|");

        authCodeTypes.clear();
        if (typeParts.length > 0) {
            for (int i = 0; i < safeParts.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.name = StringUtils.extractToken(safeParts[i], 1, ',');
                item.type = StringUtils.parseIntAtIndex(safeParts[i], 3, ',');
                StringUtils.parseIntAtIndex(safeParts[i], 2, ',');
                authCodeTypes.put(i, item);
            }
        }

        refreshAuthCodeMode();

        loadYybSpinner();
    }

    /**
     * Does nothing when no security modes are configured. Otherwise the saved "auth_code_gp"
     * choice wins, falling back to the first mode. With exactly one mode the saved choice is
     * ignored and the mode button appears only for non-captcha modes. With several modes the
     * button takes the name of the mode whose type matches; if none matches, its text is left
     * unchanged while the saved type is still applied. safeType is written last so every branch
     * updates it.
     */
    private void refreshAuthCodeMode() {
        if (authCodeTypes.size() > 0) {
            int type = app.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (type == -1) {
                type = authCodeTypes.get(0).type;
            }

            if (authCodeTypes.size() == 1) {
                type = authCodeTypes.get(0).type;
                // Mode 0 is the image captcha: numeric input with the image shown. Any other mode
                // takes a hidden numeric code and clears the field.
                if (authCodeTypes.get(0).type == 0) {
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
                    checkButton.setText(authCodeTypes.get(0).name);
                }
            } else {
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).type == type) {
                        checkButton.setText(authCodeTypes.get(i).name);
                        break;
                    }
                }

                if (type == 0) {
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

            safeType = type;
        }
    }

    /**
     * Handles replies from the trade network. 205 and 107 are connection failures, 102 is a server
     * error text, and 100 carries a progress step in arg1. In arg1, 0 means connected, 1 means
     * logged in and 25 means the command password was changed. Every failure path regenerates the
     * captcha so a used code cannot be resent.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 205:         // 连接交易服务器失败
                dismissLoading();
                // Only the dialog path offers the server picker. When the device is offline, a
                // toast is shown instead because changing server would not help.
                if (DeviceInfoUtil.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 107:             // 连接失败
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToastMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 102:        // 业务错误信息
                // Error texts are ignored while the base class's isSubHandError flag is set.
                if (msg.obj instanceof String && !isSubHandError) {
                    String error = (String) msg.obj;
                    // For broker code 34, a machine-binding error switches to security mode 1 and
                    // resends the login at once, keeping the loading indicator up. The safeType !=
                    // 1 guard makes this retry happen only once, so a repeated error falls through
                    // to the normal toast.
                    if (iniFile.getInt("login", "qsdm", 0) == 34
                            && error.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginWithIp(this.account, this.password, accountType);
                        return;
                    }
                    dismissLoading();
                    if (error.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // The toast is skipped while the error dialog is visible so the two do not
                    // overlap.
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;

            case 100://消息提示
                switch (msg.arg1) {
                    case 0:
                        // Connected: the password and command code are re-read from the fields at
                        // this moment, while account keeps the value resolved when the login
                        // button was pressed.
                        password = passwordEdit.getText().toString().trim();
                        commandPwd = authCodeEdit.getText().toString().trim();
                        loginWithIp(account, password, accountType);
                        break;
                    case 1://登录成功，跳转
                        dismissLoading();
                        // The login choices are copied into the shared account info so later trade
                        // screens and password changes can reuse them.
                        AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
                        basicInfo.safeType = safeType;
                        basicInfo.accountType = accountType;
                        basicInfo.PassWord = password;
                        basicInfo.CommandPassWord = commandPwd;
                        // With gpSdxEnable set, any AccountHint text is shown first and its button
                        // leads to showRiskInfo. Without it, login continues directly.
                        if (mobileApp.gpSdxEnable) {
                            final String accounthint = mobileApp.gpAccountInfo.mBasicInfo.AccountHint;
                            if (!TextUtils.isEmpty(accounthint)) {
                                Bundle args = new Bundle();
                                args.putString("dialog_content", accounthint);
                                args.putString("dialog_button", getString(R.string.ql_ok));
                                final SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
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
                        } else {
                            continueLogin();
                        }
                        break;
                    case 25://修改密码成功
                        // After the command password is changed, the new value is stored and the
                        // session starts, so the user does not have to log in again.
                        showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");

                        app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                        app.isGpLogin = true;
                        startTradeSession();
                        saveLoginTime();
                        saveBusinessCode();

                        finish();
                        break;
                }

                break;
        }
    }

    /**
     * Shows RiskInfo with MutualInfo as the button set. The button key and ForceRiskBJ decide what
     * happens next. When ForceRiskBJ is empty or "0", key "0" stays on this screen and any other
     * key continues. When it is "1", key "0" stays, "1" or "2" continue, and "3" or "4" open
     * QQBIniURL. When it is "2", the behaviour matches "1", but if MutualBJ is "1" the key is also
     * reported through sendRiskCheck, even for key "0". Other values only dismiss the dialog. With
     * no risk text, login continues directly.
     */
    private void showRiskInfo() {
        String content = mobileApp.gpAccountInfo.mBasicInfo.RiskInfo;

        if (!TextUtils.isEmpty(content)) {
            Bundle args1 = new Bundle();
            args1.putString("dialog_content", content);
            args1.putString("dialog_button", mobileApp.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog1 = SdxDialogFragment.newInstance(args1);

            final String forceRiskBj = mobileApp.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog1.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog1.dismiss();

                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            return;
                        } else {
                            continueLogin();
                        }
                    }
                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            return;
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            continueLogin();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String qqUrl = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqUrl)) {
                                if (qqUrl.toLowerCase().startsWith("http") || qqUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(qqUrl));
                                    startActivity(intent);
                                } else {
                                    // A non-web value is read as comma-separated fields, and the
                                    // first character of field 2 becomes the protocol index. For
                                    // example, "p,2x" gives "2".
                                    String[] protocolIndexs = qqUrl.split(",");
                                    protocolIndex = protocolIndexs[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    try {
                                        Intent intent = new Intent(MinShengLoginForGPActivity.this, RiskCheckActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("protical_index", protocolIndex);
                                        bundle.putInt("from_where", 2);
                                        intent.putExtras(bundle);
                                        // Request code 102 is matched in onActivityResult, where
                                        // RESULT_OK resumes login through continueLogin.
                                        startActivityForResult(intent, 102);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            return;
                        }
                    }

                    // MutualBJ "1" means the user's choice must be reported back to the server
                    // before or instead of continuing.
                    String mutualBj = mobileApp.gpAccountInfo.mBasicInfo.MutualBJ;
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(mutualBj)) {
                                sendRiskCheck(button.key);
                            }
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            if ("1".equals(mutualBj)) {
                                sendRiskCheck(button.key);
                                continueLogin();
                            } else {
                                continueLogin();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String qqUrl = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqUrl)) {
                                if (qqUrl.toLowerCase().startsWith("http") || qqUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(qqUrl));
                                    startActivity(intent);
                                } else {
                                    String[] protocolIndexs = qqUrl.split(",");
                                    protocolIndex = protocolIndexs[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    try {
                                        Intent intent = new Intent(MinShengLoginForGPActivity.this, RiskCheckActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("protical_index", protocolIndex);
                                        bundle.putInt("from_where", 2);
                                        intent.putExtras(bundle);
                                        startActivityForResult(intent, 102);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            });
            dialog1.show(getSupportFragmentManager(), "riskInfo");
        } else {
            continueLogin();
        }
    }

    /**
     * The dialog's confirm callback passes the inflated view to modfiyPwd, which reads the old,
     * new and confirm fields from it.
     */
    private void showCommandPwdDialog() {
        final View dialogView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);

        //Tip:多功能弹框
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(dialogView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String content, int position) {
                modfiyPwd(dialogView);
            }
        });
        dialog.show();
    }

    /**
     * Sends the chosen risk button key along with the fund account and trade password. The handler
     * is set first so the reply reaches onMessage.
     */
    private void sendRiskCheck(String k) {
        mobileApp.mTradegpNet.setHandler(handler);

        SdxInfo mSdxInfo = new SdxInfo();
        mSdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        mSdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        mSdxInfo.mutualValue = k;

        mobileApp.mTradegpNet.querySdxG(mSdxInfo);
    }

    /**
     * The check applies only when both the captcha mode (safeType 0) and the ini captcha flag
     * (authCodeType 1) are active; every other combination passes. The comparison is exact and
     * case-sensitive, and a wrong code also replaces the captcha.
     */
    private boolean checkAuthCode() {
        if (safeType != 0) {
            return true;
        }
        String code = authCodeEdit.getText().toString().trim();

        if (authCodeType == 1) {
            if (code.length() < 1) {
                showToast("请输入验证码!");
                return false;
            } else if (!authCode.equals(code)) {
                showToast("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }

        return true;
    }

    /**
     * Creates a new 4-character code and draws it as the background of the captcha image. In debug
     * builds, captcha mode pre-fills the field with the answer; in release builds the field is
     * cleared.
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
     * Supplies branch names to the spinner. Drawing the item at the selected position also records
     * yybItem, yybIndex and app.yybCode, so the branch code sent with login is set during
     * rendering rather than by a selection listener.
     */
    private class YybAdapter extends BaseAdapter {

        @Override
        public int getCount() {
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

        public final class ViewHolder {
            public TextView text;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(appContext).inflate(R.layout.ql_spinner_yyb_item, parent, false);

                holder = new ViewHolder();
                holder.text = convertView.findViewById(R.id.tv_text);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            // "Main,1201" splits into name "Main" and code "1201". A null slot, left by an empty
            // dep value, splits into one empty string and is shown blank without touching the
            // code.
            String[] yybItemInfo = (yybItems[position] == null ? "" : yybItems[position]).split(",");
            if (position == yybSpinner.getSelectedItemPosition() && yybItems[position] != null) {
                yybItem = yybItems[position];
                yybIndex = position;
                app.yybCode = yybItemInfo[1];
            }

            holder.text.setText(yybItemInfo[0] + "");
            return convertView;
        }
    }

    /**
     * Concatenating an int with "" never gives an empty string, so this returns the stored
     * "Busines_Code" spinner position as is.
     */
    private int getBusinessCode() {
        return !TextUtils.isEmpty(app.spUtils.getInt("Busines_Code") + "") ? app.spUtils.getInt("Busines_Code") : 0;
    }
    
    /**
     * The branch position is stored only when the config requires a branch.
     */
    private void saveBusinessCode() {
        if (needYyb == 1) {
            app.spUtils.putInt("Busines_Code", yybIndex); //保存网点
        }
    }

    /**
     * Shows the branch spinner only when the config flag is exactly "yes". The count comes from
     * "DepAccount" and the keys are read as dep1 to depN. Each key's field 1 is the name and field
     * 3 is parsed as the integer code, giving "name,code". Empty values leave their slot null. The
     * saved position is then selected again.
     */
    private void loadYybSpinner() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        String needYybFlag = tradeCfg.getValue("login", "是否需要设置营业部", "no"); //yes no
        if (TextUtils.equals(needYybFlag, "yes")) {
            needYyb = 1; //展示营业部选择下拉框
        } else {
            needYyb = -1;
        }

        if (needYyb == 1) {
            yybLayout.setVisibility(View.VISIBLE);

            zhongtaiIni = app.getTradZtMIniFile();
            int count = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            String depKey, depValue;

            yybItems = new String[count];

            for (int i = 0; i < count; i++) {
                depKey = "dep" + (i + 1);
                depValue = zhongtaiIni.getValue("trade_zhongtai", depKey, "");
                if (depValue.length() > 0) {
                    String nm = StringUtils.extractToken(depValue, 1, ',');
                    int depCode = StringUtils.parseIntAtIndex(depValue, 3, ',');
                    yybItems[i] = nm + "," + depCode;
                }
            }

            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The login button checks, in order, network, a non-empty account, the password and the
     * captcha. It then needs READ_PHONE_STATE: if granted, device identifiers are read and the
     * connection starts at once; otherwise the permission is requested with code 122 and
     * onRequestPermissionsResult connects whichever way the user answers.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) {
            String account1 = accountEdit.getText().toString().trim();
            password = passwordEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            } else if (TextUtils.isEmpty(account1)) {
                showToastMessage("输入账户不能为空！");
                return;
            }
            // The field may show the masked form of accountZjzh, so fallbackIfMasked is given both
            // the typed text and the stored full account to pick the value sent with login.
            account = StringUtils.fallbackIfMasked(account1, accountZjzh);

            if (TextUtils.isEmpty(password)) {
                showToastMessage("输入密码不能为空！");
                return;
            }

            if (!checkAuthCode()) {
                return;
            }

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(activity);
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);

                connectTrade(addrList);
            }

        } else if (id == R.id.layout_logingp_on) {
            timePopup = new LoginProgressPopup(this, 1);
            timePopup.setAnimationStyle(R.style.PopupAnimation);
            if (timePopup.isShowing()) {
                timePopup.dismiss();
            } else {
                timePopup.showAtLocation(popupAnchorLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                timePopup.isShowing();
                // The chosen minutes are stored encrypted under "ProgressTimeGP_progress" and
                // mirrored in app.ProgressTimeGP, and initListener restores them on the next open.
                timePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String minute) {
                        minuteView.setText(minute + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeGP" + "_progress", minute);
                        app.ProgressTimeGP = minute;
                    }
                });
            }
        } else if (id == R.id.tv_back) {
            setCancelResult();
            finish();
        } else if (id == R.id.iv_yyb2) {
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {
            // The account manager returns result code 577 with the chosen account in
            // "account_gp_zjzh".
            Intent intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 1);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // With one option or none there is nothing to choose, so the picker is not opened.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypePicker(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authCodeTypes.size() <= 1) {
                return;
            }
            showAuthCodePicker(authCodeTypes);
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    private String accountZjzh;

    /**
     * Any cancelled result closes this screen, including the SMS verification started in initData
     * and the risk check. A 577 result stores the full account and shows it masked with the cursor
     * at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            String resultValue = data.getStringExtra("account_gp_zjzh");
            accountZjzh = resultValue;
            accountEdit.setText(StringUtils.maskMiddle(resultValue));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            continueLogin();
        }
    }

    /**
     * LoginType "1" requires the command-password change dialog before the session starts; any
     * other type starts the session at once.
     */
    private void continueLogin() {
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showCommandPwdDialog();
        } else {
            app.isGpLogin = true;
            startTradeSession();
        }
    }

    /**
     * Marks the stock login active, saves the account and its history record, and starts the
     * heartbeat on a new thread. It then reports to the caller by fromWhere. Codes 2 and 9 set
     * RESULT_OK, 10 sets result 988, 5 opens the lock screen, 14 opens the trade screen on tab 1,
     * and 18 opens the policy screen. Unless code 18 stops early, the login time and branch are
     * saved and the screen closes.
     */
    private void startTradeSession() {
        DebugLog.logInfo(TAG, "fromWhere:" + fromWhere);

        app.isGpLogin = true;
        app.spUtils.putEncryptedString("account_gp", account);
        saveAccountRecord();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mobileApp != null && mobileApp.mTradegpNet != null) {
                    mobileApp.mTradegpNet.startHeartbeat();
                    DebugLog.logDebug(TAG, "run: 开始发送心跳");
                }
            }
        }).start();
        if (fromWhere == 2) {
            setResult(Activity.RESULT_OK);
        } else if (fromWhere == 3) {
            finish();
        } else if (fromWhere == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromWhere == 10) {
            setResult(988);
        } else if (fromWhere == 9) {
            setResult(Activity.RESULT_OK);
        } else if (fromWhere == 14) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 1);
            startActivity(intent);
        } else if (fromWhere == 18) {
            // 判断期权与股票账户是否一致
            if (!TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME, app.gpAccountInfo.mBasicInfo.NAME)) {
                showToastMessage("期权与股票账户不一致");
                app.isGpLogin = false;
                app.mTradegpNet.cancelPending();
                return;
            }

            // The launching intent is reused so its extras reach the policy trade screen.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicyTradeActivity.class);
            startActivity(intent);
        }
        saveLoginTime();
        saveBusinessCode();
        finish();
    }


    /**
     * Holds one config entry, used for both account types and security modes. type is the numeric
     * code the login request carries.
     */
    private class AccountTypeItem {
        public String name = "";
        public int type;
    }

    /**
     * Pre-selects the entry whose type equals accountType; if several match, the last one wins. A
     * pick is persisted under "account_type_gp" and updates the label with the same type-7 rule as
     * loadAccountTypes.
     */
    private void showAccountTypePicker(final SparseArray<AccountTypeItem> items) {
        String[] itemsArray = new String[items.size()];
        int defaultSelected = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == accountType) {
                defaultSelected = i;
            }
            itemsArray[i] = items.get(i).name;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(itemsArray, defaultSelected, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                app.spUtils.putInt("account_type_gp", items.get(position).type);
                accountType = items.get(position).type;
                if (items.get(position).type == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Works like the account-type picker but for safeType. Choosing mode 0 switches to the image
     * captcha and draws a fresh code, while other modes clear the field for a hidden numeric code.
     */
    private void showAuthCodePicker(final SparseArray<AccountTypeItem> items) {
        String[] itemsArray = new String[items.size()];
        int defaultSelected = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == safeType) {
                defaultSelected = i;
            }
            itemsArray[i] = items.get(i).name;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(itemsArray, defaultSelected, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                app.spUtils.putInt("auth_code_gp", items.get(position).type);
                safeType = items.get(position).type;
                if (items.get(position).type == 0) {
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
     * For request 122 the connection proceeds whether or not permission was granted. A denial
     * sends fixed placeholder strings for IMEI and IMSI, and empty ICCID and line number.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
    }

    /**
     * Routes clicks on the screen's controls to onClick; iv_accType is also wired in initBrokers.
     */
    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        popupAnchorLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * initBrokers may already have loaded the account types through updateBroker; loadAccountTypes
     * runs again here so they are set even when no broker was restored. The account is taken from
     * the intent extra first. When the extra is missing, fromWhere 3 starts empty and other
     * callers get the saved "account_gp". The address list is rebuilt from the stored list with
     * the saved selection.
     */
    @Override
    protected void initListener() {
        initBrokers();

        loadAccountTypes();

        titleView.setText(R.string.ql_gp_trade_login);

        String account1 = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(account1)) {
            if (fromWhere == 3) {
                account1 = "";
            } else {
                account1 = app.spUtils.getString2("account_gp");
            }
        }
        accountZjzh = account1;
        accountEdit.setText(StringUtils.maskMiddle(account1));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());

        if (authCodeType == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        final String pro = app.spUtils.getString2("ProgressTimeGP" + "_progress");
        if (!TextUtils.isEmpty(pro)) {
            minuteView.setText(pro + "分钟");
            app.ProgressTimeGP = pro;
        } else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }

        addrList = filterAddrs(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString2("select_addr_trade_gp"));
    }

    // Returns the first address containing the filter, or the whole list if none matches
    private List<String> filterAddrs(List<String> source, String filter) {
        List<String> tmp = new ArrayList<>();
        if (!TextUtils.isEmpty(filter)) {
            for (String s : source) {
                if (s.contains(filter)) {
                    tmp.add(s);
                    // Stopping at the first hit means a matching saved selection gives
                    // connectTrade exactly one address.
                    break;
                }
            }
        }
        if (tmp.size() == 0) {
            // With no filter or no match, the source list object itself is returned, not a copy.
            return source;
        }
        return tmp;
    }

    /**
     * Reads the caller code and the ini captcha flag (default 0, off), looks up the views the
     * other hooks use, and loads the stored count of saved account slots.
     */
    @Override
    protected void initParams() {
        fromWhere = getIntent().getIntExtra("from_which_page", -1);
        authCodeType = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        passwordEdit = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        popupAnchorLayout = findViewById(R.id.layout_logingp_on);
        minuteView = findViewById(R.id.tv_logingp_minute);
        yybSpinner = findViewById(R.id.spinner_yyb);
        TextView tvYyb = findViewById(R.id.tv_yyb);
        yybLayout = findViewById(R.id.rl_yyb_code);
        yybIcon = findViewById(R.id.iv_yyb2);
        userIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeIcon = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);
        storeUtils = PreferenceHelper.getInstance(this);
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(clearWatcher);
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        // When the ini SMS switch is 1 and no phone number is saved, SMS verification is opened
        // first; cancelling it closes this screen through onActivityResult.
        int shortcutSms = iniFile.getInt("SmsSwitch", "switch", 0);
        String phone = app.spUtils.getString2("phone");
        if (shortcutSms == 1 && TextUtils.isEmpty(phone)) {
            Intent intent = new Intent(this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }

        setContentView(R.layout.ql_activity_login_gp);

        mobileApp = QlMobileApp.getInstance();
    }


    /**
     * Requires all three fields to be non-empty and the new and confirm values to match.
     * commandPwd is set before sending so the success reply (arg1 25) can store the new value.
     */
    public void modfiyPwd(View dialogView) {
        EditText etOldPwd = dialogView.findViewById(R.id.et_pwd);
        EditText etNewPwd = dialogView.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = dialogView.findViewById(R.id.et_confirmPwd);

        String pwd = etOldPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPsw = etNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPsw)) {
            showToastMessage("请输入新密码");
            return;
        }
        String confirmPsw = etConfirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPsw)) {
            showToastMessage("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPsw, confirmPsw)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }

        commandPwd = newPsw;
        sendModifyPwd(pwd, newPsw, 4);
    }

    /**
     * Sends the change with password type 4, using the account and trade password kept from login.
     * Setting the handler routes the reply to onMessage.
     */
    private void sendModifyPwd(String pwd, String newPsw, int nPwdType) {
        app.mTradegpNet.setHandler(handler);

        ModfiyPwdBean mModfiyPwdBean = new ModfiyPwdBean();
        mModfiyPwdBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        mModfiyPwdBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        mModfiyPwdBean.pwd = pwd;
        mModfiyPwdBean.newPwd = newPsw;
        mModfiyPwdBean.pwdType = nPwdType;

        app.mTradegpNet.changePassword(mModfiyPwdBean);
    }

    /**
     * Passes the device IP, looked up inside a CallbackUtil callback, to sendTradeLogin along with
     * the captured arguments.
     */
    public void loginWithIp(final String account, final String password, final int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendTradeLogin(account, password, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Builds the login request from the typed values, device identifiers, branch code, OS model
     * and config file version. The typed auth code is sent as safePwd only for security mode 4;
     * every other mode sends an empty string. The whole request is also stored as encrypted JSON
     * under "gplogin_info".
     */
    private void sendTradeLogin(final String account, String password, final int type, String ip) {
        app.mTradegpNet.setHandler(handler);

        TradeLoginBean mTradeLoginBean = new TradeLoginBean();
        mTradeLoginBean.type = type;
        mTradeLoginBean.att = 0;
        mTradeLoginBean.market = 0;
        mTradeLoginBean.account = account;
        mTradeLoginBean.tradePwd = password;
        mTradeLoginBean.phone = app.spUtils.getString2("phone");
        mTradeLoginBean.ip = ip;
        mTradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(this);
        mTradeLoginBean.imei = app.IMEI;
        mTradeLoginBean.imsi = app.IMSI;
        mTradeLoginBean.iccid = app.ICCID;
        mTradeLoginBean.lineNumber = app.LINENUMBER;
        mTradeLoginBean.version = "V5.4.0.63(20210309)";
        mTradeLoginBean.code_yyb = app.yybCode;
        mTradeLoginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;

        if (safeType == 4) {
            mTradeLoginBean.safeType = safeType;
            mTradeLoginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            mTradeLoginBean.safeType = safeType;
            mTradeLoginBean.safePwd = "";
        }

        mTradeLoginBean.fileVersion = app.fileVersion;

        app.mTradegpNet.login(mTradeLoginBean);
        app.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(mTradeLoginBean));
    }

    /**
     * Removes the first slot among GP_Account0 to GP_AccountN (N = COUNTGP) whose name equals the
     * current account, then saves the account in a new slot. For example, with COUNTGP 3 and the
     * account in slot 1, slot 1 is removed, the record goes to slot 4, and the stored count
     * becomes 4. Slot numbers keep growing and are not reused.
     */
    private void saveAccountRecord() {
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, storeUtils, "GP_Account" + i) != null) {
                Account account1 = AccountStore.loadAccount(gson, storeUtils, "GP_Account" + i);
                if (TextUtils.equals(account1.accName, account)) {
                    AccountStore.removeAccount(storeUtils, "GP_Account" + i);
                    break;
                }
            }
        }

        saveAccountInfo();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * Skipped while the server picker is open. An existing dialog is closed and replaced, and its
     * OK button opens the server picker. Exceptions raised while building or showing the dialog
     * are only logged.
     */
    private void showErrorDialog(String content) {
        if (addrPickerShowing) {
            return;
        }
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(this, "提示", content, null, true);
            errorDialog.setonClick(new IClickCallBack() {

                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressPicker();
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Lists every stored address, not the filtered one, labelling each with field 2 of its
     * '|'-separated text. The address equal to the current connection is marked and pre-selected.
     * Picking one reconnects to that single address, and dismissing the dialog clears
     * addrPickerShowing.
     */
    private void showAddressPicker() {
        //用户选择交易地址
        final List<String> addresses = app.spUtils.getStringList("addr_trade_gp");
        String address = app.mConnectAddress.gpAddress;
        if (addresses != null && addresses.size() >= 1) {
            List<String> aliasAddresses = new ArrayList<>();
            int selectedPos = 0;
            int i = 0;
            for (String addr : addresses) {
                String newAddr = StringUtils.extractToken(addr, 2, '|');
                if (TextUtils.equals(addr, address)) {
                    newAddr = newAddr + " (当前连接服务器)";
                    selectedPos = i;
                }
                aliasAddresses.add(newAddr);
                i++;
            }
            addrPickerShowing = true;
            SingleChoiceDialog choiceDialog = new SingleChoiceDialog(this);
            choiceDialog.setDialogTitle("选择交易服务器");
            choiceDialog.setData(aliasAddresses, selectedPos,
                    new SingleChoiceDialog.OnChoiceListener() {
                        @Override
                        public void onChoiceSelected(String address, int pos) {
                            List<String> selectedAddr = new ArrayList<>();
                            selectedAddr.add(addresses.get(pos));
                            DebugLog.logInfo("address==选择==>" + selectedAddr.get(0));
                            connectTrade(selectedAddr);
                            addrPickerShowing = false;
                        }
                    });
            choiceDialog.setOnDismissListener(d -> addrPickerShowing = false);
            choiceDialog.show();
        }
    }

    /**
     * Asks the app to build the trade network for the given addresses; a null result means no
     * usable address. If the worker is not running, a versioned connect starts it; otherwise the
     * existing worker connects with a fixed version string. The reply arrives as message 100 with
     * arg1 0, which sends the login.
     */
    private void connectTrade(List<String> addrs) {
        addrPickerShowing = false;
        showLoading("登录中，请稍侯...");

        app.initGpTradeNet(addrs);

        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);

        //判断是否需要重连
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradegpNet.checkWorker());
        if (!app.mTradegpNet.checkWorker()) {
            app.mTradegpNet.connectWithVersion();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * COUNTGP is incremented before saving, so the record goes into the next slot number. The
     * record also lists each holder account from gdzhList as a Shares entry.
     */
    private void saveAccountInfo() {
        app.COUNTGP++;

        String accName = this.account;
        String accPwd = this.password;
        Account accountBean = new Account();

        accountBean.accName = accName;
        accountBean.accPwd = accPwd;

        for (AccountInfo.StockHolderInfo holderInfo : app.gpAccountInfo.gdzhList) {
            String gdzh = holderInfo.gdzh;
            Shares shares = new Shares();
            shares.shaName = gdzh;
            accountBean.lst.add(shares);
        }
        AccountStore.saveAccount(accountBean, gson, storeUtils, "GP_Account" + app.COUNTGP);
    }

    /**
     * Stores the current local time as "yyyy-MM-dd HH:mm:ss", encrypted under "login_time_gp".
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String nowTime = time.format(new Date());
        DebugLog.logError("当前时间：" + nowTime);
        app.spUtils.putEncryptedString("login_time_gp", "" + nowTime);
    }
}
