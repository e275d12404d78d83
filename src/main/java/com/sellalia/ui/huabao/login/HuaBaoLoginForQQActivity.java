/*
 * Runs the options trading login screen: it checks the account, password and optional captcha or
 * command password, connects to a trade server and sends the login through the shared
 * app.mTradeqqNet connection. Replies from that connection arrive in onMessage, which drives the
 * sequence. A code 100 reply with errno 0 sends the login, errno 1 stores the credentials and may
 * show account and risk dialogs, and errno 36, 37 and 39 step through a risk questionnaire.
 * finishLogin and afterTradeLogin then save the account, mark the app as logged in and pick the
 * next screen from the from_which_page extra. Broker selection rebuilds the list of candidate
 * server addresses and reloads the trade config that supplies the account and auth type choices.
 */
package com.sellalia.ui.huabao.login;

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
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.login.RiskCheckData;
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
import com.sellalia.zhdc.ui.activity.ZhdcStructureZuHeActivity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A single onClick handles every control registered in initListener and branches on the view id.
 */
public class HuaBaoLoginForQQActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = HuaBaoLoginForQQActivity.class.getSimpleName();
    /**
     * Addresses handed to connectTrade. When a server has been selected before, filterAddresses
     * narrows this to that one entry.
     */
    private List<String> addressList;
    private TextView titleText;
    private TextView backText;
    private TextView brokerName;
    private ImageView brokerIcon;
    private EditText accountEdit;
    private EditText passwordEdit;
    private TextView accountTypeText;
    private Button loginButton;
    private LinearLayout loginQqLayout;
    private TextView minuteText;
    /**
     * A new popup is built on each tap of the duration row. Its listener stores the chosen minutes
     * for later logins.
     */
    private LoginProgressPopup minutePopup;
    private ImageView userIconView;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private TextView clearButton;
    private Button checkButton;
    private RelativeLayout authCodeLayout;
    /**
     * Preference store that AccountStore reads and writes under the "QQ_Account" + n slot keys.
     */
    public PreferenceHelper dbHelper;
    /**
     * Loaded lazily by loadTradeConfig and reloaded by setBrokers after the configuration file is
     * reset.
     */
    private IniFile tradeCfg = null;   //交易系统ini配置为了取出帐号类型和验证码类型

    /**
     * The full, unmasked account that is sent to the server and saved after login.
     */
    private String accountName;
    private String tradePassword;
    /**
     * Holds the complete account while accountEdit shows only its masked form from
     * StringUtils.maskMiddle.
     */
    private String zjzhAccount;
    /**
     * Text of the captcha currently drawn. checkAuthCode compares the typed input against it.
     */
    private String authCodeValue;
    /**
     * Command password captured at login, or the new one from modfiyPwd, copied into the account
     * info after a successful reply.
     */
    private String commandPwd;
    /**
     * accountType and authType hold SelectOption.value entries, not indexes into the option
     * arrays.
     */
    private int accountType;
    private int authType;

    /**
     * Read from the intent in initParams. afterTradeLogin and setCancelResult branch on it, and -1
     * matches none of their cases.
     */
    private int fromPage = -1;
    public Gson gson = new Gson();
    /**
     * Shared between queryRiskQuestions, queryRiskAnswers and queryRiskPaper, so all three steps
     * of one questionnaire use the same protocol index.
     */
    private String protocolIndex;
    /**
     * Loaded from the ini key LoginAuthCode/authcode. Only the value 1 shows and checks the
     * captcha.
     */
    private int authCodeEnabled = -1;   //是否开启验证码
    private CaptchaGenerator captchaUtils = new CaptchaGenerator();
    /**
     * Keys run 0..n-1 in config order, so get(j) over size() walks the options in order.
     */
    private SparseArray<SelectOption> accountTypeOptions = new SparseArray<>();  //账号类型，沪、深、qq、操作员等
    private SparseArray<SelectOption> authTypeOptions = new SparseArray<>();    //验证类型，验证码、口令、动态令牌等
    private DialogUtils dialog;
    /**
     * Filled when the errno 36 reply arrives, given answers by errno 37, and passed as the
     * serialized list at errno 39.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    /**
     * While true, showConnectFailDialog does nothing, so a failure dialog never opens over the
     * chooser.
     */
    private boolean addressChooserShowing; //是否显示了服务器地址选择框

    TextWatcher accountTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Shows the clear button only while the account field holds text.
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        // Only the broker row's id starts broker selection. The pick comes back through the
        // BrokersEvent handler.
        public void onClick(View view) {
            if (view.getId() == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Assigned in initData from QlMobileApp.getInstance(). The login and risk steps read
     * qqAccountInfo through it.
     */
    protected QlMobileApp appInstance;

    /**
     * 风险提示信息框
     */
    private void showRiskInfo() {
        // With no RiskInfo text the login completes at once. Otherwise a dialog's button keys are
        // dispatched according to ForceRiskBJ, and only some paths reach finishLogin.
        String riskInfo = appInstance.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", appInstance.qqAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            String forceRiskBj = appInstance.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    // The dialog closes before any branch runs, so key "0" just leaves the user on
                    // this screen without completing the login.
                    dialog.dismiss();
                    //强制风险告知标识==0  不进行风险评测  用户可以直接交易
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        // Here any key other than "0", for example "1", completes the login.
                        if ("0".equals(button.key)) {
                            return;
                        } else {
                            finishLogin();
                        }
                    }
                    //强制风险告知标识==1  强制风险评测  用户必须评测后才可以交易
                    if ("1".equals(forceRiskBj)) {
                        // With ForceRiskBJ "1", keys "1" and "2" complete the login. Keys "3" and
                        // "4" only open reading material and return, so the login is not finished
                        // on that path.
                        if ("0".equals(button.key)) {
                            return;
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {//执行风险评测
                            finishLogin();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {  //执行阅读
                            String riskUrl = appInstance.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(riskUrl)) {
                                // A value starting with "http" is opened through ACTION_VIEW. Any
                                // other value needs at least two comma-separated fields.
                                if (riskUrl.toLowerCase().startsWith("http") || riskUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(riskUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // The first character of the second field becomes the protocol
                                    // index. For example, "a,2x" gives "2", which starts the
                                    // questions → answers → paper query chain.
                                    protocolIndex = riskUrl.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    queryRiskQuestions(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                    //强制风险告知标识==2   原有互动交流标志评测方式，如果是否互动交流标志==1则进行弹框提示，==0则直接进行风险评测
                    String mutualBj = appInstance.qqAccountInfo.mBasicInfo.MutualBJ;
                    // With ForceRiskBJ "2", MutualBJ "1" makes every key be reported to the server
                    // through sendMutualValue. Key "0" is reported without finishing the login,
                    // while "1" and "2" are reported and then finish it.
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(mutualBj))
                                sendMutualValue(button.key);
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            if ("1".equals(mutualBj)) {
                                sendMutualValue(button.key);
                                finishLogin();
                            } else {
                                finishLogin();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {  //执行阅读
                            String riskUrl = appInstance.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(riskUrl)) {
                                if (riskUrl.toLowerCase().startsWith("http") || riskUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(riskUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = riskUrl.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    queryRiskQuestions(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            // Shown through the fragment manager under the tag "riskInfo".
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            finishLogin();
        }
    }

    /**
     * Returns true for every auth type other than 0, since command and token codes are sent to the
     * server rather than checked here. Type 0 is also accepted when authCodeEnabled is not 1.
     */
    private boolean checkAuthCode() {
        String code;
        if (authType == 0) {
            code = authCodeEdit.getText().toString().trim();
        } else {
            return true;
        }
        if (authCodeEnabled == 1) {
            if (code.length() < 1) {
                showToast("请输入验证码!");
                return false;
            } else {
                // The comparison is exact and case-sensitive against the trimmed input. On a
                // mismatch a new code is drawn, so the user has to read the new image.
                if (!authCodeValue.equals(code)) {
                    showToast("验证码不正确!");
                    refreshAuthCode();
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            return true;
        }
    }

    private void refreshAuthCode() {
        // Draws a new 4-character code and sets its rendered image as the background of
        // authCodeIcon.
        authCodeValue = captchaUtils.generateCode(4);
        authCodeIcon.setBackgroundDrawable(captchaUtils.createCaptchaImage(authCodeValue));
        captchaUtils.createCaptchaImage(authCodeValue).getBitmap().recycle();
        // Debug builds prefill the field only for auth type 0. Release builds always clear the
        // field, whatever the type.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0)
                authCodeEdit.setText(authCodeValue);
        } else {
            authCodeEdit.setText("");
        }
    }

    private void finishLogin() {
        // When loginType is "1", the user must first change the command password. The login then
        // completes only when the errno 25 reply arrives.
        if ("1".equals(appInstance.qqAccountInfo.mBasicInfo.loginType)) {
            showModifyCommandPwdDialog();
        } else {
            appInstance.isTradeLogin = true;
            // afterTradeLogin runs before finish so that any setResult it makes is delivered to
            // the caller.
            afterTradeLogin();
            saveLoginTime();
            finish();
        }
    }

    /**
     * Reads two pipe-separated lists from the [login] section. Each item is comma-separated:
     * account items take their label from token 1 and value from token 2, while auth items take
     * value from token 3, as StringUtils indexes them.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accounttype = tradeCfg.getValue("login", "账号类型", "");
        String authcode = tradeCfg.getValue("login", "安全方式", "");

        app.fileVersion = tradeCfg.getValue("base", "ver", "");   //获取ini的文件版本号version
        DebugLog.logInfo(TAG, "账号类型:" + accounttype);
        DebugLog.logInfo(TAG, "安全方式:" + authcode);
        String[] AccountItems = accounttype.split("\\|");
        authTypeOptions.clear();
        SelectOption option = null;
        accountTypeOptions.clear();
        if (AccountItems.length > 0) {
            for (int i = 0; i < AccountItems.length; i++) {
                option = new SelectOption();
                option.label = StringUtils.extractToken(AccountItems[i], 1, ',');
                option.value = StringUtils.parseIntAtIndex(AccountItems[i], 2, ',');
                StringUtils.parseIntAtIndex(AccountItems[i], 3, ',');
                accountTypeOptions.put(i, option);
            }
        }
        // A value saved earlier by the account type chooser wins. Otherwise the first configured
        // option's value is used, which needs at least one option to exist.
        int accountTypeDefault = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (accountTypeDefault == -1) {
            accountTypeDefault = accountTypeOptions.get(0).value;
        }
        // Only the value 7 switches the label to 客户号. Every other value shows the 资金账号 label.
        if(accountTypeDefault==7){
            accountTypeText.setText("账户类型(客户号)");
        }else{
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = accountTypeDefault;
        // Each call rebuilds both option arrays from scratch, because of the clear() calls above.
        // setBrokers calls this again after reloading the config.
        String[] authCodeItems = authcode.split("\\|");
        if (AccountItems.length > 0) {
            for (int i = 0; i < authCodeItems.length; i++) {
                option = new SelectOption();
                option.label = StringUtils.extractToken(authCodeItems[i], 1, ',');
                option.value = StringUtils.parseIntAtIndex(authCodeItems[i], 3, ',');
                StringUtils.parseIntAtIndex(authCodeItems[i], 2, ',');
                authTypeOptions.put(i, option);
            }
        }
        // initAuthType must run after authTypeOptions has been filled, because it reads the
        // options to choose the default and set up the input.
        initAuthType();
    }

    /**
     * Scans slots 0..COUNTQQ for a saved entry with the same name and removes the first match,
     * then appends a fresh entry. For example, with COUNTQQ 2 and a match in slot 1, slot 1 is
     * removed, the account is written to slot 3, and 3 is saved as the counter.
     */
    private void saveAccount() {
        for (int i = 0; i < this.app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, dbHelper, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, dbHelper, "QQ_Account" + i).accName, accountName)) {
                    AccountStore.removeAccount(dbHelper, "QQ_Account" + i);
                    break;
                }
            }
        }
        addAccount();
        this.app.spUtils.putInt("QQACCOUNTVELUE", this.app.COUNTQQ);
    }

    /**
     * With no auth options configured, nothing changes and authType keeps its earlier value, which
     * is 0 at first.
     */
    private void initAuthType() {
        if (authTypeOptions.size() > 0) {
            int verifyTypeDefault = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (verifyTypeDefault == -1) {
                verifyTypeDefault = authTypeOptions.get(0).value;
            }
            // A single option overrides any saved choice. For the captcha type the check button is
            // hidden, since there is nothing to switch to.
            if (authTypeOptions.size() == 1) {
                verifyTypeDefault = authTypeOptions.get(0).value;
                if (authTypeOptions.get(0).value == 0) {   //验证码
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {                                                                                    //口令
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authTypeOptions.get(0).label);
                }
            } else {
                // A saved value that matches no option leaves the button text unchanged, but
                // authType still takes that saved value.
                for (int i = 0; i < authTypeOptions.size(); i++) {
                    if (authTypeOptions.get(i).value == verifyTypeDefault) {
                        checkButton.setText(authTypeOptions.get(i).label);
                        break;
                    }
                }
                // With several options the check button stays visible in both cases, so the user
                // can switch types.
                if (verifyTypeDefault == 0) {  //验证码
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {                         //口令
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            authType = verifyTypeDefault;
        }
    }

    /**
     * Saves the current local time under "login_time_qq" in the pattern yyyy-MM-dd HH:mm:ss.
     */
    private void saveLoginTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String Date = formatter.format(curDate);
        DebugLog.logError("当前时间：" + Date);
        app.spUtils.putString("login_time_qq", Date + "");
    }

    private void addAccount() {

        // The counter is increased first, so the new slot is one past the highest used. Removed
        // slots leave gaps, because the counter only grows.
        app.COUNTQQ++;
        Account account = new Account();
        String name = accountName;
        String pwd = tradePassword;
        account.accName = name;
        account.accPwd = pwd;
        // Needs gdzhList to be filled by the login reply. Each gdzh becomes one Shares entry on
        // the saved account.
        List<AccountInfo.StockHolderInfo> data = app.qqAccountInfo.gdzhList;
        for (int i = 0, count = data.size(); i < count; i++) {
            String gdzh = data.get(i).gdzh;
            Shares shares = new Shares();
            shares.shaName = gdzh;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, dbHelper, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * Does nothing when no addresses are stored. Entries are '|'-separated strings whose token 2
     * is the name shown to the user.
     */
    private void showAddressChooser() {
        List<String> addrList = app.spUtils.getStringList("addr_trade_qq");
        String currentAddr = app.mConnectAddress.qqAddress;
        if (addrList != null && addrList.size() >= 1) {
            int currentAddrIndex = 0;
            List<String> addrNames = new ArrayList<>();
            int counter = 0;
            for (String addr : addrList) {
                String addrName = StringUtils.extractToken(addr, 2, '|');
                // The address in use is tagged and preselected. If none matches, the first entry
                // is preselected.
                if (TextUtils.equals(addr, currentAddr)) {
                    addrName = addrName + " (当前连接服务器)";
                    currentAddrIndex = counter;
                }
                addrNames.add(addrName);
                counter++;
            }
            addressChooserShowing = true;
            SingleChoiceDialog choiceDialog = new SingleChoiceDialog(this);
            choiceDialog.setDialogTitle("选择交易服务器");
            choiceDialog.setData(addrNames, currentAddrIndex, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String choice, int index) {
                    // Reconnects using only the chosen address, not the whole list.
                    List<String> connectAddress = new ArrayList<>();
                    connectAddress.add(addrList.get(index));
                    DebugLog.logInfo("address==选择==>" + connectAddress.get(0));
                    connectTrade(connectAddress);
                    addressChooserShowing = false;
                }
            });
            // Dismissing the dialog without choosing also clears the flag, so connection failure
            // dialogs can show again.
            choiceDialog.setOnDismissListener(d -> addressChooserShowing = false);
            choiceDialog.show();
        }
    }

    private void showModifyCommandPwdDialog() {
        View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog multiDialog = new MultiFunctionDialog(this);
        multiDialog.setDialogTitle("修改口令");
        // Any item callback reads the inflated view's three fields through modfiyPwd.
        multiDialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String str, int which) {
                modfiyPwd(view);
            }
        });
        multiDialog.show();
    }

    /**
     * Fields are trimmed and checked in order: old, new, then confirmation. The first failure only
     * shows a toast. commandPwd is set before the request so the errno 25 reply can store the new
     * value.
     */
    public void modfiyPwd(View view) {
        EditText et_pwd = view.findViewById(R.id.et_pwd);
        EditText et_newPwd = view.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = view.findViewById(R.id.et_confirmPwd);
        //获取输入的密码
        String pwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = et_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String newConfirmPwd = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newConfirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, newConfirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwd;
        modifyCommandPwd(pwd, newPwd, 4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so a canceled result from either child screen closes
        // this screen as well.
        if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            zjzhAccount = data.getStringExtra("account_qq_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) {   //登录
            // Checks run in this order: network, account, password, auth code. Only then is phone
            // state read and the connection started.
            String account = accountEdit.getText().toString().trim();
            tradePassword = passwordEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            } else {
                // Combines the typed text with the stored full account, so a field still showing
                // the masked value can still log in.
                accountName = StringUtils.fallbackIfMasked(account, zjzhAccount);
            }
            if (TextUtils.isEmpty(tradePassword)) {
                showToast("输入密码不能为空！");
                return;
            }
            if (!checkAuthCode())
                return;
            // Without READ_PHONE_STATE the request with code 122 is made, and
            // onRequestPermissionsResult connects once the user answers.
            int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{
                                Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(activity);
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                connectTrade(addressList);
            }
        } else if (id == R.id.layout_loginqq_on) {
            minutePopup = new LoginProgressPopup(HuaBaoLoginForQQActivity.this, 0);
            minutePopup.setAnimationStyle(R.style.PopupAnimation);
            // The popup shows the choice. The picked minutes go to the label, to preferences and
            // to app.ProgressTimeQQ, and initOther restores them.
            if (minutePopup.isShowing()) {
                minutePopup.dismiss();
            } else {
                minutePopup.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                minutePopup.isShowing();
                minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String minuste) {
                        minuteText.setText(minuste + "分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", minuste);
                        app.ProgressTimeQQ = minuste;
                    }
                });
            }
        } else if (id == R.id.tv_back) {
            setCancelResult();
            finish();
        } else if (id == R.id.iv_user) {
            Intent intent = new Intent(this, AccountManageActivity.class);
            // Opened with page 13. The selected account comes back as result 577 in
            // onActivityResult.
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypeOptions.size());
            // The choosers open only when there are at least two options to pick from.
            if (accountTypeOptions.size() <= 1)
                return;
            showAccountTypeChooser(accountTypeOptions);
        } else if (id == R.id.bt_check) {
            if (authTypeOptions.size() <= 1)
                return;
            showAuthTypeChooser(authTypeOptions);
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //按配置禁止截屏
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            // FLAG_SECURE blocks screenshots and hides the window in the recent-apps preview while
            // it is set.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Runs on the main thread. setBrokers updates the icon, addresses and config first, and then
     * the broker code and name are saved for initBrokers to restore later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo info = event.getBrokers();
        if (info == null)
            return;
        setBrokers(info);
        app.spUtils.putInt("brokers_code", info.qsdm);
        app.spUtils.putString("brokers_name", info.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // Both outcomes connect. Only the first grant result is checked, and a denial
                // sends fixed placeholder values instead of device data.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.app.IMEI = DeviceInfoUtil.getImei(activity);
                    this.app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    this.app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    this.app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTrade(addressList);
                } else {
                    this.app.IMEI = "NoPermissionGetIMEI";
                    this.app.IMSI = "NoPermissionGetIMSI";
                    this.app.ICCID = "";
                    this.app.LINENUMBER = "";
                    connectTrade(addressList);
                }
                break;
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // When SMS verification is on and no phone number is saved, AuthCodeActivity is opened
        // first. A canceled result there finishes this screen through onActivityResult.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {          //是否短信验证标志，0--关闭，1--开启
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        // The layout must be set before initParams looks up views.
        setContentView(R.layout.ql_activity_login_qq);
        appInstance = QlMobileApp.getInstance();
    }

    @Override
    protected void initView() {

    }

    /**
     * initBrokers may already call loadTradeConfig through setBrokers. The second call here makes
     * sure the options are loaded even when broker info is disabled.
     */
    @Override
    protected void initOther() {
        initBrokers();
        loadTradeConfig();
        titleText.setText(R.string.ql_option_trade_login);
        // An account in the intent wins. Without one, page 3 starts empty and other pages prefill
        // the last saved "account_qq".
        String user_account = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(user_account)) {
            if (fromPage == 3) {
                user_account = "";
            } else {
                user_account = app.spUtils.getString("account_qq");
            }
        }
        zjzhAccount = user_account;
        accountEdit.setText(StringUtils.maskMiddle(user_account));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        String minute = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(minute)) {
            minuteText.setText(minute + "分钟");
            app.ProgressTimeQQ = minute;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }
        // Depends on authCodeEnabled, which initParams loads.
        if (authCodeEnabled == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // Recomputed last from the stored list, which setBrokers may just have rewritten.
        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
    }

    @Override
    protected void initParams() {
        // fromPage and authCodeEnabled must be set here before initOther reads them.
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeEnabled = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleText = findViewById(R.id.tv_title);
        backText = findViewById(R.id.tv_back);
        brokerName = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        passwordEdit = findViewById(R.id.et_pwd);
        accountTypeText = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        loginQqLayout = findViewById(R.id.layout_loginqq_on);
        minuteText = findViewById(R.id.tv_loginqq_minute);
        userIconView = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeIcon = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearButton = findViewById(R.id.tv_clear);
        dbHelper = PreferenceHelper.getInstance(this);
        // Restores the slot counter that saveAccount persists.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountTextWatcher);
    }

    @Override
    protected void initListener() {
        backText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIconView.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    public void initBrokers() {
        // Broker restore and selection are active only when the ini login qsdm is 0.
        if (iniFile.getInt("login", "qsdm", -1) != 0) //0开放券商信息
            return;
        // A stored broker code of 0 counts as no broker chosen.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            setBrokers(app.mBrokersInfo);
        } else {
            brokerName.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row accepts taps only when no broker is set or the stock login is not active.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    private void sendMutualValue(String mutualValue) {
        // Each request first points the connection's handler at this screen so the reply reaches
        // onMessage. All of them use the ZJZH and PassWord stored at the errno 1 reply.
        appInstance.mTradeqqNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = appInstance.qqAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = appInstance.qqAccountInfo.mBasicInfo.PassWord;
        info.mutualValue = mutualValue;
        appInstance.mTradeqqNet.sendMutualValue(info);
    }

    private void queryRiskQuestions(String protocolValue) {
        // Starts the questionnaire chain: the reply to this request arrives as errno 36, which
        // then asks for the answers.
        appInstance.mTradeqqNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = appInstance.qqAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = appInstance.qqAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protocolValue;
        appInstance.mTradeqqNet.requestSdx36(info);
    }

    private void queryRiskAnswers(String protocolValue) {
        // The errno 37 reply attaches these answers to questions, then asks for the paper.
        appInstance.mTradeqqNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = appInstance.qqAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = appInstance.qqAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protocolValue;
        appInstance.mTradeqqNet.requestSdx37(info);
    }

    private void queryRiskPaper(String protocolValue) {
        // The errno 39 reply carries the paper text and opens RiskCheckActivity.
        appInstance.mTradeqqNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = appInstance.qqAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = appInstance.qqAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protocolValue;
        appInstance.mTradeqqNet.requestSdx39(info);
    }

    private void setCancelResult() {
        // Only pages 2 and 9 get an explicit RESULT_CANCELED. Other callers get whatever result
        // was set before.
        if (fromPage == 2) {
            setResult(Activity.RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(Activity.RESULT_CANCELED);
        }
    }

    private void afterTradeLogin() {
        // The heartbeat is sent on a new thread, so the network call stays off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                appInstance.mTradeqqNet.sendHeartbeat();
                DebugLog.logDebug(TAG, "run: 开始发送心跳");
            }
        }).start();
        // The name is saved before the account list, so the next visit prefills this account.
        app.spUtils.putString("account_qq", accountName);
        saveAccount();
        // Pages 2, 9, 12 and 15 return a result code to their caller. The others open their next
        // screen, and finishLogin then closes this one.
        if (fromPage == 2) {
            setResult(Activity.RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 7) {
            startActivity(new Intent(this, QueryHistoryOrderActivity.class));
        } else if (fromPage == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromPage == 8) {
            startActivity(new Intent(this, ExerciseActivity.class));
        } else if (fromPage == 6) {
            startActivity(new Intent(this, BankTransferActivity.class));
        } else if (fromPage == 9) {
            setResult(Activity.RESULT_OK);
        } else if (fromPage == 12) {
            setResult(986);
        } else if (fromPage == 13) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 0);
            startActivity(intent);
        } else if (fromPage == 15) {
            setResult(985);
        } else if (fromPage == 19) {
            // Pages 19 and 10 reuse the incoming intent, so its extras are passed on to the next
            // screen.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (fromPage == 10) {
            Intent intent = getIntent();
            intent.setClass(this, RiseFallActivity.class);
            startActivity(intent);
        } else if (fromPage == 20) {
            // Page 20 goes through the stock login first when that login is not yet active.
            if (!appInstance.isGpLogin) {
                Intent intent = new Intent(this, LoginForGPActivity.class);
                intent.putExtra("from_which_page", 20);
                startActivity(intent);
            } else {
                startActivity(new Intent(this, ZhdcStructureZuHeActivity.class));
            }
        }
    }

    /**
     * The -2 sentinel marks the first pass and becomes -1, so the search starts at 0. Each hit
     * restarts one character later, so overlapping matches count: "aaa" with "aa" gives 2, and
     * "a|b|c" with "|" gives 2.
     */
    private int countOccurrences(String mainString, String findString) {
        int counter = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = mainString.indexOf(findString, index + 1);
            if (index != -1) {
                counter++;
            }
        }
        return counter;
    }

    private void showAccountTypeChooser(SparseArray<SelectOption> options) {
        String[] items = new String[options.size()];
        int defaultSelected = 0;
        // Preselects the entry whose value equals the current accountType, with the last match
        // winning. Index 0 is used when none matches.
        for (int j = 0; j < options.size(); j++) {
            if (options.get(j).value == accountType) {
                defaultSelected = j;
            }
            items[j] = options.get(j).label;
        }
        MultiFunctionDialog multiDialog = new MultiFunctionDialog(this);
        multiDialog.showListWithSelection(items, defaultSelected, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String str, int index) {
                // The choice is saved under "account_type_qq", which loadTradeConfig reads as the
                // default next time.
                app.spUtils.putInt("account_type_qq", options.get(index).value);
                accountType = options.get(index).value;
                if(options.get(index).value==7){
                    accountTypeText.setText("账户类型(客户号)");
                }else{
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        multiDialog.show();
    }

    private void showAuthTypeChooser(SparseArray<SelectOption> options) {
        String[] items = new String[options.size()];
        int defaultSelected = 0;
        for (int j = 0; j < options.size(); j++) {
            if (options.get(j).value == authType) {
                defaultSelected = j;
            }
            items[j] = options.get(j).label;
        }
        MultiFunctionDialog multiDialog = new MultiFunctionDialog(this);
        multiDialog.showListWithSelection(items, defaultSelected, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String str, int index) {
                // Saved under "auth_code_qq" for initAuthType. Switching to type 0 draws a fresh
                // captcha, and other types clear the field.
                app.spUtils.putInt("auth_code_qq", options.get(index).value);
                authType = options.get(index).value;
                if (options.get(index).value == 0) {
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
                checkButton.setText(str);
            }
        });
        multiDialog.show();
    }

    /**
     * Hands doLogin to CallbackUtil.execute together with the current IP address from
     * DeviceInfoUtil.
     */
    public void loginAsync(final String accountNo, final String tradePassword, final int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                doLogin(accountNo, tradePassword, accountType, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * The device fields come from the permission step, so onClick or onRequestPermissionsResult
     * must have filled them first.
     */
    private void doLogin(final String accountNo, final String tradePassword, final int accountType, String ipAddress) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = accountType;
        bean.att = 6;
        bean.market = 0;
        bean.account = accountNo;
        bean.tradePwd = tradePassword;
        bean.phone = app.spUtils.getString("phone");
        bean.ip = ipAddress;
        bean.mac = DeviceInfoUtil.getMacAddress2(this);
        bean.imei = this.app.IMEI;
        bean.imsi = app.IMSI;
        bean.iccid = app.ICCID;
        bean.lineNumber = app.LINENUMBER;
        bean.version = "V5.4.0.63(20210309)";
        bean.code_yyb = app.yybCode;
        String model = Build.MODEL;
        String version = Build.VERSION.RELEASE;   //获取手机Android 版本
        // phoneOs is sent as "MODEL,RELEASE" from android.os.Build.
        bean.phoneOs = model + "," + version;    //手机型号
        // Only auth type 4 sends the field text as safePwd. Other types send an empty string, with
        // the type still set.
        if (authType == 4) { //动态令牌
            bean.safeType = authType;
            bean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            bean.safeType = authType;
            bean.safePwd = "";
        }
        bean.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendLogin(bean);
        // The request as sent is also saved as JSON under "qqlogin_info".
        app.spUtils.putString("qqlogin_info", new Gson().toJson(bean));
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 100:
                int errno = msg.arg1;
                if (errno == 0) {
                    // Password and command password are reread from the fields at reply time, so
                    // the values actually sent are the current ones.
                    tradePassword = passwordEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    loginAsync(accountName, tradePassword, accountType);
                } else if (errno == 1) {
                    dismissLoading();
                    // These values are copied into the account info, which the risk queries,
                    // sendMutualValue and modifyCommandPwd read later.
                    this.app.qqAccountInfo.mBasicInfo.safeType = authType;
                    this.app.qqAccountInfo.mBasicInfo.accountType = accountType;
                    this.app.qqAccountInfo.mBasicInfo.PassWord = tradePassword;
                    this.app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    // When qqSdxEnable is false, the account hint and risk dialogs are skipped and
                    // the login completes directly.
                    if (appInstance.qqSdxEnable) {
                        String account_hint = appInstance.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(account_hint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", account_hint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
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
                        finishLogin();
                    }
                } else if (errno == 25) { //认证口令修改成功
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    // The new command password becomes the stored one, and then the same
                    // completion steps as finishLogin run.
                    this.app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    this.app.isTradeLogin = true;
                    afterTradeLogin();
                    saveLoginTime();
                    finish();
                } else if (errno == 36) {  // 取试题信息
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet record = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    int rcdCount = record.getCount();
                    // getNumber(i) is called for each row before its fields are read. orderNum is
                    // 1-based, so the first title reads "1、" plus the question name.
                    for (int i = 0; i < rcdCount; i++) {
                        record.getNumber(i);
                        int questIndexNum = record.getLength(682);  //试题号
                        String questName = record.getText(685);     //试题名称
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questIndexNum;
                        data.orderNum = i + 1;
                        data.title = data.orderNum + "、" + questName;
                        riskQuestions.add(data);
                    }
                    queryRiskAnswers(protocolIndex);
                } else if (errno == 37) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet record = (RecordSet) msg.obj;
                    int rcdCount = record.getCount();
                    for (int i = 0; i < rcdCount; i++) {
                        record.getNumber(i);
                        String optionContent = record.getText(687);
                        int questNo = record.getLength(682);
                        // Answers are matched to questions by questNo. Rows with no matching
                        // question are dropped.
                        RiskCheckData data = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                        if (data != null) {
                            data.chooseItem.add(optionContent);   //答案
                        }
                    }
                    queryRiskPaper(protocolIndex);
                } else if (errno == 39) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet record = (RecordSet) msg.obj;
                    String paperInfo = record.getText(693);  //试卷提示语
                    try {
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperInfo);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        // riskQuestions is an ArrayList, so the cast to Serializable holds.
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            case 106:
                // A failure always clears isTradeLogin. arg1 1 shows the connection dialog, while
                // any other value shows the text in obj, if present.
                dismissLoading();
                app.isTradeLogin = false;
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast(((String) msg.obj).toString());
                    }
                } else {
                    showConnectFailDialog("连接交易服务器失败!");
                }
                // A new captcha is drawn after every failure, so the old code cannot be reused.
                refreshAuthCode();

                break;
            case 102: {
                if (msg.obj instanceof String && !isSubHandError) {
                    String errStr = (String) msg.obj;
                    //账户已做过机器绑定时的处理
                    if (iniFile.getInt("login", "qsdm", 0) == 34) {
                        if (errStr.contains("您的账户已做过机器绑定") && authType != 1) {
                            DebugLog.logError("您的账户已做过机器绑定");
                            authType = 1;
                            loginAsync(accountName, tradePassword, accountType);
                            break;
                        }
                    }

                    dismissLoading();   //登录失败
                    if (errStr.contains("连接交易服务器失败")) {
                        showConnectFailDialog("连接交易服务器失败!");
                        break;
                    }
                    // While the connection dialog is open, the error toast is not shown.
                    if (dialog == null || !dialog.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            }
            case 204:
                dismissLoading();
                // With a network present, the dialog offers a choice of server. Without one, only
                // a toast is shown.
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showConnectFailDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            default:
                break;
        }
    }

    private void connectTrade(List<String> addrList) {
        // The flag is cleared first so a failure on this attempt can still open the dialog.
        addressChooserShowing = false;
        showLoading("登录中，请稍侯...");
        // initQqTradeNet builds app.mTradeqqNet from the list. A null result means there was no
        // usable address.
        app.initQqTradeNet(addrList);
        if (app.mTradeqqNet == null) {
            Toast.makeText(HuaBaoLoginForQQActivity.this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
        } else {
            app.mTradeqqNet.setHandler(handler);
            DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
            // An existing connection only gets the version message. Otherwise connect is called,
            // and in both cases the reply comes back to onMessage.
            if (!app.mTradeqqNet.isConnected()) {
                app.mTradeqqNet.connect();
            } else {
                app.mTradeqqNet.sendVersion("20090514.01");
            }
        }
    }

    private void showConnectFailDialog(String msg) {
        if (addressChooserShowing)
            return;
        // Any open dialog is replaced, so only one failure dialog is ever open. OK leads to the
        // address chooser, and any exception is only logged.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(this, "提示", msg, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressChooser();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    private void modifyCommandPwd(String oldPwd, String newPwd, int type) {
        // Uses the ZJZH and PassWord stored at the errno 1 reply. Success comes back as errno 25
        // in onMessage.
        this.app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = this.app.qqAccountInfo.mBasicInfo.ZJZH;    //资金账号
        modfiyPwdBean.tradePwd = this.app.qqAccountInfo.mBasicInfo.PassWord; //交易密码
        modfiyPwdBean.pwd = oldPwd;       //口令信息
        modfiyPwdBean.newPwd = newPwd;    //新口令信息
        modfiyPwdBean.pwdType = type;     //口令类型，该参数固定为4
        this.app.mTradeqqNet.sendModifyPwd(modfiyPwdBean);
    }

    private void setBrokers(BrokersInfo info) {
        brokerName.setText(info.qsName);
        app.mBrokersInfo = info;
        // The icon resource is looked up as "appicon_" plus the broker code. A lookup result of 0
        // means not found and falls back to login_icon.
        String string = "appicon_" + info.qsdm;
        int identifier = getResources().getIdentifier(string, "mipmap",
                appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + identifier);
        brokerIcon.setImageResource(identifier == 0 ? R.mipmap.login_icon : identifier);
        HashSet<String> addrSet = new HashSet<>();
        //收集已到服务器地址
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The count of '|' sets how many addrN keys are tried, and the loop stops at the first
            // empty one. An entry is kept only if it contains the broker name and does not contain
            // 股票.
            int count = countOccurrences(serverAddrList, "|");
            for (int j = 1; j <= count; j++) {
                String str = StringUtils.extractField(serverAddrList, "addr" + j, '=', ',');
                if (TextUtils.isEmpty(str)) {
                    break;
                }
                if (str.contains(info.qsName) && !str.contains("股票")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + str);
                    addrSet.add(str);
                }
            }
        }
        //收集本地文件中服务器地址
        IniFile tempFile = new IniFile();
        // Addresses bundled in the brokers.cfg asset are merged in with the same rules.
        tempFile.parse(tempFile.readAsset(this.appContext, "brokers.cfg"));
        String addrList = tempFile.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);

        int count2 = countOccurrences(addrList, "|");
        for (int j = 1; j <= count2; j++) {
            String str = StringUtils.extractField(addrList, "addr" + j, '=', ',');
            if (TextUtils.isEmpty(str)) {
                break;
            }
            if (str.contains(info.qsName) && !str.contains("股票")) {
                DebugLog.logInfo(TAG, "localaddr:" + str);
                addrSet.add(str);
            }
        }
        List<String> finalAddrList = new ArrayList<>();
        // The HashSet removes entries found in both sources but does not keep their order.
        finalAddrList.addAll(addrSet);
        for (String addr : finalAddrList) {
            DebugLog.logInfo(TAG, "Final addr--->" + addr);
        }

        // The merged list is saved so showAddressChooser and initOther read the same addresses.
        app.spUtils.putStringList(finalAddrList, "addr_trade_qq");
        addressList = filterAddresses(finalAddrList, app.spUtils.getString("select_addr_trade_qq"));
        // After the configuration file is reset, the trade config is reread and the account and
        // auth options are rebuilt.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();   //获取配置文件信息
        loadTradeConfig();
    }

    /**
     * Returns a one-element list with the first address containing selectedServer. For example,
     * ["a|x","b|y"] with "b" gives ["b|y"]. An empty selection or no match returns the input list
     * itself.
     */
    private List<String> filterAddresses(List<String> listAddresses, String selectedServer) {
        List<String> filteredServer = new ArrayList<>();
        if (!TextUtils.isEmpty(selectedServer)) {
            for (String server : listAddresses) {
                if (server.contains(selectedServer)) {
                    filteredServer.add(server);
                    break;
                }
            }
        }
        if (filteredServer.size() == 0) {
            return listAddresses;
        } else {
            return filteredServer;
        }
    }

    /**
     * One selectable choice: label is shown in the lists, and value is what accountType or
     * authType stores.
     */
    private class SelectOption {
        public String label = "";
        public int value;
    }
}
