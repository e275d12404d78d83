/*
 * Runs the stock-trading login screen. It reads login options from the trade and INI
 * configuration, fills the account, account-type, auth-type and branch views, and when the login
 * button is pressed it checks the input, collects device identifiers (asking for the phone-state
 * permission first if needed) and connects to a trade server. Server replies come through
 * handleResultMessage: a connect success sends the login, an account reply runs optional hint and
 * risk dialogs before startLogin, and connection errors offer a server picker. The fields
 * accountName, tradePassword, accountType, authType and protocolIndex carry state between these
 * asynchronous steps. A BrokersEvent rebuilds the server address list and reloads the account
 * configuration.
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
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.RiskCheckData;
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

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GpTradeLoginFragment extends BaseFragment implements View.OnClickListener {
    //GP=====================
    private static final String LOG_TAG = GpTradeLoginFragment.class.getSimpleName();
    /**
     * Loaded in loadBranchConfig only when branch selection is enabled, and read for the
     * DepAccount count and the dep1..depN entries.
     */
    protected IniFile ztIniFile;
    /**
     * A new popup is built on each click of the progress layout, so this field only refers to the
     * most recent one.
     */
    LoginProgressPopup progressPopup;
    private TextView titleText;
    private TextView backText;
    // 券商
    private TextView brokerNameText;
    private ImageView brokerIcon;
    // input
    private EditText accountInput;
    private EditText pwdInput;
    private EditText authCodeInput;
    /**
     * Holds the unmasked account, because the input box only shows the masked form from
     * StringUtils.maskMiddle. It is set from saved preferences or from the account-manager result
     * and passed to fallbackIfMasked at login.
     */
    private String capitalAccount;
    /**
     * accountName is the account resolved at click time and sent in the login request.
     * tradePassword is read from the password box at click time and read again on the
     * connect-success reply.
     */
    private String accountName, tradePassword;
    /**
     * 交易账户类型
     */
    private TextView accountTypeText;
    /**
     * Loaded lazily from mobileApp.getTradeCfg(), and replaced in applyBroker after
     * resetConfigurationFile so the selected broker's file is used.
     */
    private IniFile tradeCfg = null;
    /**
     * Keys run 0..n-1 in configuration order, so a key equals a list position. The pickers depend
     * on this when they map a chosen index back with get(index).
     */
    private SparseArray<AuthOption> accountTypes = new SparseArray<>();
    /**
     * Same key layout as accountTypes. Code 0 means the local image captcha, any other code
     * switches the input to a numeric password field, and code 4 is the only code whose typed text
     * is sent as safePwd.
     */
    private SparseArray<AuthOption> authTypes = new SparseArray<>();
    private RelativeLayout authCodeLayout;
    private Button loginButton, authTypeButton;
    private LinearLayout progressLayout;
    private TextView progressMinuteText;
    /**
     * The last code made by refreshAuthCode, compared exactly (case-sensitive) in
     * validateAuthCode. It is null until refreshAuthCode first runs.
     */
    private String captchaCode;
    /**
     * 账户类型, 验证码类型
     */
    private int accountType, authType;
    //----------------营业部--------------------
    private Spinner branchSpinner;
    private ImageView yybArrowIcon;
    private ImageView userIcon, authCodeImage;
    private RelativeLayout branchLayout;
    /**
     * Static, so the array is shared by every instance of this fragment. Each slot is
     * "label,value", where value becomes mobileApp.yybCode. A slot stays null when its
     * configuration entry is empty.
     */
    private static String[] branchNames = null;
    private BranchAdapter branchAdapter = null;
    /**
     * 1 when the trade configuration says "yes" for branch setting, otherwise -1. Both
     * saveBusinessCode and the branch layout visibility depend on it.
     */
    private int needBranchSetting = -1;
    private String selectedBranch = "";
    /**
     * Set as a side effect of BranchAdapter.getView when the selected row is drawn, and persisted
     * by saveBusinessCode after a successful login.
     */
    private int selectedBranchIndex = -1;
    /**
     * Read from the INI in findViews. Value 1 shows the captcha layout and makes validateAuthCode
     * require a matching code. Any other value skips the check.
     */
    private int authCodeSwitch = -1;
    // 验证码生成器
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    // 跨页面账户管理，共用一套
    public PreferenceHelper accountStorage;
    /**
     * Shared Gson used to serialize and deserialize the saved account slots through AccountStore.
     */
    public Gson gson = new Gson();
    /**
     * Assigned in getLayoutId, so every method that uses it depends on getLayoutId having run
     * first.
     */
    private QlMobileApp mobileApp;
    /**
     * The list handed to connectTradeServer. It is built by filterAddresses in initAdapter and
     * again in applyBroker, so it holds either one preferred entry or the whole saved list.
     */
    private List<String> addressList;
    private DialogUtils dialog;
    /**
     * True while the server picker is open. showConnectError returns early in that state, so a
     * failed reconnect does not stack a second dialog over the picker.
     */
    private boolean addressDialogShown;
    /**
     * One character taken from the configured URL in checkRiskInfo. The questionnaire request
     * chain (C, D, E) and the extras sent to RiskCheckActivity all reuse it.
     */
    private String protocolIndex;
    /**
     * Cleared and filled by reply 36, given answer options by reply 37, and passed whole to
     * RiskCheckActivity by reply 39.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    /**
     * The command password. On connect success it is taken from the auth-code box; after a
     * password change it is the new value confirmed in modfiyPwd.
     */
    private String commandPassword;
    private TextView clearText;
    TextWatcher accountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Shows the clear button only while the account box has text, and hides it again once
            // the text is emptied.
            if (s.length() > 0) {
                clearText.setVisibility(View.VISIBLE);
            } else {
                clearText.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Attached to the broker row only by initBrokers, and only under its conditions, so the broker
     * list can be opened only in those states.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the broker selection screen. Its result comes back as a BrokersEvent handled
            // in onEvent, not through onActivityResult.
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Shows the server-supplied RiskInfo text in a dialog whose buttons come from MutualInfo, or
     * goes straight to startLogin when RiskInfo is empty. ForceRiskBJ selects the button rules:
     * empty or "0" logs in on any key except "0"; "1" adds keys 3 and 4, which open a link; "2"
     * also reports the key to the server when MutualBJ is "1". Keys outside these cases do nothing
     * after closing the dialog.
     */
    private void checkRiskInfo() {
        String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle=new Bundle();
            bundle.putString("dialog_content",riskInfo);
            bundle.putString("dialog_button",app.gpAccountInfo.mBasicInfo.MutualInfo);

            SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bundle);
            final String forceRiskBj = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton dialogButton) {
                    sdxDialog.dismiss();
                    // After startLogin here, control falls through to the "1" and "2" checks.
                    // Neither matches an empty or "0" flag, so nothing more runs.
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(dialogButton.key)) {
                            return;
                        }
                        startLogin();
                    }
                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(dialogButton.key)) {
                            return;
                        } else if ("1".equals(dialogButton.key) || "2".equals(dialogButton.key)) {
                            startLogin();
                        } else if ("3".equals(dialogButton.key) || "4".equals(dialogButton.key)) {
                            String qqUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqUrl)) {
                                // A value starting with "http" is opened in a browser through
                                // ACTION_VIEW. Any other value is treated as a comma-separated
                                // protocol reference.
                                if (qqUrl.toLowerCase().startsWith("http") || qqUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri uri = Uri.parse(qqUrl);
                                    intent.setData(uri);
                                    startActivity(intent);
                                } else {
                                    // Takes the first character of the text after the first comma,
                                    // so "x,5y" gives "5". The value must contain a comma and a
                                    // non-empty second field, or split/substring throws.
                                    protocolIndex = qqUrl.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(LOG_TAG, "mutualInfoClick: " + protocolIndex);
                                    // Starts the questionnaire requests. Cases 36, 37 and 39 of
                                    // handleResultMessage continue the sequence and finally open
                                    // RiskCheckActivity.
                                    requestProtocolC(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                    // Read after the "1" branch, which returns on every key except unknown ones,
                    // so in practice it is only used by the "2" rules below.
                    String mutualBj = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(dialogButton.key)) {
                            // With flag "2", key "0" only reports the choice, and only when
                            // MutualBJ is "1"; login does not continue.
                            if ("1".equals(mutualBj)) {
                                sendMutualValue(dialogButton.key);
                            }
                        } else if ("1".equals(dialogButton.key) || "2".equals(dialogButton.key)) {
                            if ("1".equals(mutualBj)) {
                                // The choice is sent before login starts. With MutualBJ not "1",
                                // login starts without reporting.
                                sendMutualValue(dialogButton.key);
                                startLogin();
                            } else {
                                startLogin();
                            }
                        } else if ("3".equals(dialogButton.key) || "4".equals(dialogButton.key)) {
                            String qqUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqUrl)) {
                                if (qqUrl.toLowerCase().startsWith("http") || qqUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri uri = Uri.parse(qqUrl);
                                    intent.setData(uri);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = qqUrl.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(LOG_TAG, "mutualInfoClick: " + protocolIndex);
                                    requestProtocolC(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                }
            });

            // Shown under the tag "riskInfo". Nothing else happens until a button is pressed.
            sdxDialog.show(getFragmentManager(), "riskInfo");

        } else {
            startLogin();
        }
    }

    /**
     * Returns false only when authType is 0, authCodeSwitch is 1 and the typed code is empty or
     * differs from captchaCode. Every other combination passes, including non-captcha auth types
     * whose code is checked by the server instead.
     */
    private boolean validateAuthCode() {
        if (authType != 0) return true;
        String authCode = authCodeInput.getText().toString().trim();
        if (authCodeSwitch == 1) {
            if (authCode.length() < 1) {
                showMessageDialog("请输入验证码!");
                return false;
            } else if (!captchaCode.equals(authCode)) {
                showMessageDialog("验证码不正确!");
                // A new code is drawn after a mismatch, so the same wrong guess cannot simply be
                // retried against the old image.
                refreshAuthCode();
                return false;
            }
        } else if (authCodeSwitch != 0) {
            return true;
        }
        return true;
    }

    /**
     * Draws a new 4-character code and shows it as the image background. In debug builds it fills
     * the code into the input when the captcha type is active; otherwise it clears the input. In
     * debug with another auth type the input is left untouched.
     */
    private void refreshAuthCode() {
        captchaCode = captchaGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptchaImage(captchaCode));
        captchaGenerator.createCaptchaImage(captchaCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeInput.setText(captchaCode);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * Returns the saved "Busines_Code" int, which saveBusinessCode stores as the branch index.
     * Converting an int to text always gives at least one digit, so the stored value is what is
     * returned; it is 0 when nothing was saved, if getIntValue defaults to 0.
     */
    private int getBusinessCode() {
        String businessCode = "";
        businessCode += mobileApp.spUtils.getIntValue("Busines_Code");
        int businesCode = 0;
        if (!TextUtils.isEmpty(businessCode)) {
            businesCode = mobileApp.spUtils.getIntValue("Busines_Code");
        }
        return businesCode;
    }

    /**
     * When the server's loginType is "1" the user must set a new command password first, and reply
     * 25 later completes the login. Otherwise the session is marked logged in and finished at
     * once.
     */
    private void startLogin() {
        if ("1".equals(mobileApp.gpAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            mobileApp.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * Parses the "|"-separated account-type and auth-type lists from the [login] section and
     * records the config file version. Account types take the label from field 1 and the code from
     * field 2; auth types take the code from field 3. It then restores the saved selections and
     * rebuilds the auth and branch views. Both initAdapter and applyBroker call it, so it must
     * stay repeatable: both arrays are cleared first.
     */
    private void loadAccountConfig() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }

        String accountTypesText = "";
        String authTypesText = "";
        accountTypesText = tradeCfg.getValue("login", "账号类型", "");
        authTypesText = tradeCfg.getValue("login", "安全方式", "");
        mobileApp.fileVersion = tradeCfg.getValue("base", "ver", "");

        // split takes a regex, so the pipe is escaped. Even an empty config value splits into one
        // element, so key 0 always exists below.
        String[] accountTypeItems = accountTypesText.split("\\|");
        accountTypes.clear();
        if (accountTypeItems.length > 0) {
            for (int i = 0; i < accountTypeItems.length; ++i) {
                AuthOption accountTypeAuthOption = new AuthOption();
                accountTypeAuthOption.label = StringUtils.extractToken(accountTypeItems[i], 1, ',');
                accountTypeAuthOption.code = StringUtils.parseIntAtIndex(accountTypeItems[i], 2, ',');
                StringUtils.parseIntAtIndex(accountTypeItems[i], 3, ',');
                accountTypes.put(i, accountTypeAuthOption);
            }
        }
        // 读取上次登录成功的账号类型,若没有,则显示第一个类型
        int lastAccountType = mobileApp.spUtils.getInt("account_type_gp", -1);
        if (lastAccountType == -1) {
            lastAccountType = accountTypes.get(0).code;
        }
        // Code 7 shows the customer-number label and every other code shows the capital-account
        // label, the same rule as in showAccountTypePicker.
        if (lastAccountType == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }

        accountType = lastAccountType;
        String[] authTypeItems = authTypesText.split("\\|");
        authTypes.clear();
        if (accountTypeItems.length > 0) {
            for (int i = 0; i < authTypeItems.length; ++i) {
                AuthOption authType = new AuthOption();
                authType.label = StringUtils.extractToken(authTypeItems[i], 1, ',');
                authType.code = StringUtils.parseIntAtIndex(authTypeItems[i], 3, ',');
                StringUtils.parseIntAtIndex(authTypeItems[i], 2, ',');
                authTypes.put(i, authType);
            }
        }
        // Must run after authTypes is refilled, because it reads it. loadBranchConfig comes last
        // and only touches the branch views.
        updateAuthTypeView();
        loadBranchConfig();
    }

    /**
     * Removes the first slot GP_Account0..GP_AccountN (N = COUNTGP) whose saved name equals
     * accountName, then appends a fresh record and persists the counter. Example: COUNTGP 2 with
     * the same account in slot 1; slot 1 is removed, the new record goes to slot 3 and
     * GPACCOUNTVELUE becomes 3. Removed slots are not reused, so slot numbers only grow.
     */
    private void saveAccountRecord() {
        for (int i = 0; i < mobileApp.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, accountStorage, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, accountStorage, "GP_Account" + i).accName, accountName)) {
                    AccountStore.removeAccount(accountStorage, "GP_Account" + i);
                    break;
                }
            }
        }
        saveAccountInfo();
        // Persisted after saveAccountInfo has incremented it, so findViews restores the latest
        // slot number on the next start.
        mobileApp.spUtils.putInt("GPACCOUNTVELUE", mobileApp.COUNTGP);
    }

    /**
     * Chooses the active auth code: the saved "auth_code_gp", or the first option when none is
     * saved. A single option forces its own code. When the list is empty nothing changes,
     * including authType.
     */
    private void updateAuthTypeView() {
        if (authTypes.size() > 0) {
            int authCode = mobileApp.spUtils.getInt("auth_code_gp", -1);
            if (authCode == -1) {
                authCode = authTypes.get(0).code;
            }
            // With one option there is nothing to choose, so for the captcha type the picker
            // button is hidden. For a non-captcha single option the button stays visible as a
            // label only, since onClick ignores it when there is one option or fewer.
            if (authTypes.size() == 1) {
                authCode = authTypes.get(0).code;
                if (authTypes.get(0).code == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authTypeButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);

                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    authTypeButton.setText(authTypes.get(0).label);
                }
            } else {
                // Labels the button with the option whose code matches. If the saved code is no
                // longer in the list, the label keeps its previous text while authType still takes
                // the saved code.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == authCode) {
                        authTypeButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (authCode == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authTypeButton.setVisibility(View.VISIBLE);

                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            // Final step; validateAuthCode, sendTradeLogin and the picker all read this value.
            authType = authCode;
        }
    }

    /**
     * Stores the branch index recorded by BranchAdapter so getBusinessCode can preselect it next
     * time. It is skipped when branch selection is off.
     */
    private void saveBusinessCode() {
        if (needBranchSetting == 1) {
            mobileApp.spUtils.putInt("Busines_Code", selectedBranchIndex);
        }
    }

    /**
     * Increments COUNTGP before writing, so the new slot number equals the new count. Each holder
     * account in gpAccountInfo.gdzhList becomes a Shares entry of the record.
     */
    private void saveAccountInfo() {
        mobileApp.COUNTGP++;

        Account account = new Account();
        String accName = accountName;
        String accPwd = tradePassword;
        account.accName = accName;
        account.accPwd = accPwd;

        String shaName;

        for (AccountInfo.StockHolderInfo info : mobileApp.gpAccountInfo.gdzhList) {
            shaName = info.gdzh;

            Shares shares = new Shares();
            shares.shaName = shaName;

            account.lst.add(shares);
        }

        // Writes the name, the password and the holder accounts under "GP_Account" plus the new
        // count.
        AccountStore.saveAccount(account, gson, accountStorage, "GP_Account" + mobileApp.COUNTGP);
    }

    /**
     * Stores the current local time as "yyyy-MM-dd HH:mm:ss" under "login_time_gp".
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String time = simpleDateFormat.format(new Date());
        DebugLog.logError("当前时间：" + time);
        mobileApp.spUtils.putString("login_time_gp", "" + time);
    }

    /**
     * Shows the branch spinner only when the [login] branch setting equals "yes" exactly; any
     * other value or a missing key hides it. Entries dep1..depN are read in order, where N is
     * DepAccount. Each becomes "field1,field3", and the spinner preselects the saved index.
     */
    private void loadBranchConfig() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String branchSetting = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(branchSetting, "yes")) {
            needBranchSetting = 1;
        } else {
            needBranchSetting = -1;
        }

        if (needBranchSetting == 1) {
            branchLayout.setVisibility(View.VISIBLE);
            ztIniFile = mobileApp.getTradZtMIniFile();

            String depName = "";
            int depCount = ztIniFile.getInt("trade_zhongtai", "DepAccount", 0);
            // Reallocated on every call, so a DepAccount of 0 gives an empty spinner.
            // BranchAdapter.getCount also covers the null case.
            branchNames = new String[depCount];
            for (int i = 0; i < depCount; i++) {
                String depItemKey = "dep" + (i + 1);
                String depItemValue = ztIniFile.getValue("trade_zhongtai", depItemKey, "");
                if (depItemValue.length() > 0) {
                    depName = StringUtils.extractToken(depItemValue, 1, ',');
                    int depValue = StringUtils.parseIntAtIndex(depItemValue, 3, ',');
                    // Example: an entry whose field 1 is "A" and field 3 is 12 is stored as
                    // "A,12". The adapter shows "A" and sends "12" as the branch code.
                    branchNames[i] = depName + "," + depValue;
                }
            }
            branchAdapter = new BranchAdapter();
            branchSpinner.setAdapter(branchAdapter);
            branchSpinner.setSelection(getBusinessCode());
        } else {
            branchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Lists the saved server entries by their second "|" field and marks and preselects the one
     * equal to the current connection address. It returns without a dialog when no list is saved.
     * Picking an entry reconnects using only that entry.
     */
    private void showAddressPicker() {
        final List<String> addresses = mobileApp.spUtils.getList("addr_trade_gp");
        String defaultAddress = mobileApp.mConnectAddress.gpAddress;
        if (addresses == null || addresses.size() < 1) return;

        List<String> options = new ArrayList<>();
        int defaultIndex = 0;
        int index = 0;
        for (String addr : addresses) {
            String displayName = StringUtils.extractToken(addr, 2, '|');
            if (TextUtils.equals(addr, defaultAddress)) {
                displayName += " (当前连接服务器)";
                defaultIndex = index;
            }
            options.add(displayName);
            index++;
        }
        // Set before the dialog shows and cleared on a choice or a dismiss, so showConnectError
        // stays quiet while the user is choosing.
        addressDialogShown = true;
        final List<String> showAddress = addresses;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(options, defaultIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String selectedText, int selectedIndex) {
                List<String> selectAdd = new ArrayList<>();
                selectAdd.add(showAddress.get(selectedIndex));
                String addressItem = selectAdd.get(0);
                DebugLog.logInfo("address==选择==>" + addressItem);
                // connectTradeServer clears addressDialogShown itself; it is cleared again here
                // once the reconnect has been started.
                connectTradeServer(selectAdd);
                addressDialogShown = false;
            }
        });
        dialog.setOnDismissListener(d -> addressDialogShown = false);
        dialog.show();
    }

    /**
     * Shows the command-password layout in a dialog. When an item is selected, the inflated view
     * is passed to modfiyPwd, which reads its three fields.
     */
    private void showModifyPwdDialog() {
        View v = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(v, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int index) {
                modfiyPwd(v);
            }
        });
        dialog.show();
    }

    /**
     * Completes a login: it starts the heartbeat, saves the account name and record, posts a
     * LoginEvent, records the time and branch, and closes the host activity. saveAccountRecord
     * needs accountName, which the login click set earlier.
     */
    private void onLoginSuccess() {
        // 发送心跳包
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Started on its own thread so the heartbeat call does not run on the UI thread
                // that called onLoginSuccess.
                mobileApp.mTradegpNet.startHeartbeat();
            }
        });
        thread.start();
        mobileApp.spUtils.putString("account_gp", accountName);

        saveAccountRecord();
        EventBus.getDefault().post(new LoginEvent(2, 3));

        saveLoginTime();
        saveBusinessCode();
        // Closing the host activity ends the login flow; all saving above must finish before this
        // call.
        getActivity().finish();
    }

    /**
     * Checks in order that the original, new and confirm entries are non-empty and that new equals
     * confirm, and shows a toast at the first failure. On success the new value is kept in
     * commandPassword and a change request with type 4 is sent. Reply 25 then stores it and
     * finishes the login.
     */
    public void modfiyPwd(View view) {
        EditText pwdNewEt = view.findViewById(R.id.et_pwd);
        EditText newPwdEt = view.findViewById(R.id.et_newPwd);
        EditText newconPwdEt = view.findViewById(R.id.et_confirmPwd);

        String pwdNewStr = pwdNewEt.getText().toString().trim();
        if (TextUtils.isEmpty(pwdNewStr)) {
            showToast("请输入原密码");
            return;
        } else {
            String newPwd = newPwdEt.getText().toString().trim();
            if (TextUtils.isEmpty(newPwd)) {
                showToast("请输入新密码");
                return;
            } else {
                String confirmPwd = newconPwdEt.getText().toString().trim();
                if (TextUtils.isEmpty(confirmPwd)) {
                    showToast("请输入确认密码");
                    return;
                } else {
                    if (TextUtils.equals(newPwd, confirmPwd)) {
                        commandPassword = newPwd;
                        sendModifyPwd(pwdNewStr, newPwd, 4);
                    } else {
                        showToast("新密码与确认密码不一致,请重新输入");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Switches on resultCode, not requestCode, so any started activity that returns 0 closes the
     * host activity. Both AuthCodeActivity and AccountManageActivity are started with request code
     * 1. Result 0x241 carries the account chosen in the account manager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        switch (resultCode) {
            case 0:
                getActivity().finish();
                break;
            case 0x241:  // 选择资金账户返回
                // The raw account is kept for login while the box shows only the masked form. The
                // cursor then moves to the end.
                capitalAccount = data.getStringExtra("account_gp_zjzh");
                accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
                accountInput.setSelection(accountInput.getText().toString().trim().length());
                break;
        }
    }

    /**
     * Dispatches every click registered in bindClickListeners and initBrokers.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) {
            // The checks run in order: network, empty account, empty password, captcha, and
            // finally the permission. Each failure stops before any server traffic.
            String accountNumber = accountInput.getText().toString().trim();
            tradePassword = pwdInput.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            }

            if (TextUtils.isEmpty(accountNumber)) {
                showToast("输入账户不能为空！");
                return;
            }
            // Resolved from the typed text and the unmasked capitalAccount, so a prefilled masked
            // account still logs in with the full value.
            accountName = StringUtils.fallbackIfMasked(accountNumber, capitalAccount);

            if (TextUtils.isEmpty(tradePassword)) {
                showToast("输入密码不能为空！");
                return;
            }
            if (!validateAuthCode()) {
                return;
            }
            // Without permission the request is made with code 122, and the connection continues
            // in onRequestPermissionsResult. Otherwise the identifiers are read now and the
            // connection starts at once.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(LOG_TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(LOG_TAG, "READ_PHONE_STATE Permission 已授权");
                mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                mobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                mobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                connectTradeServer(addressList);
            }
        } else if (id == R.id.layout_logingp_on) { //显示登录进度
            // Clicking the progress area opens a popup where the login-duration minutes are
            // chosen.
            progressPopup = new LoginProgressPopup(getActivity(), 1);
            progressPopup.setAnimationStyle(R.style.PopupAnimation);
            if (progressPopup.isShowing()) {
                progressPopup.dismiss();
            } else {
                progressPopup.showAtLocation(progressLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                progressPopup.isShowing();
                progressPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String text) {
                        // The chosen minutes are shown, stored under "ProgressTimeGP_progress" and
                        // placed on the app object. initAdapter reads the stored value back on the
                        // next start.
                        progressMinuteText.setText(text + "分钟");
                        mobileApp.spUtils.putString("ProgressTimeGP_progress", text);
                        mobileApp.ProgressTimeGP = text;
                    }
                });
            }
        } else if (id == R.id.iv_yyb2) {
            // The arrow icon opens the branch spinner's dropdown.
            branchSpinner.performClick();
        } else if (id == R.id.iv_user) {
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            // Opens the account manager. A picked account returns with result 0x241 and is handled
            // in onActivityResult.
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 1);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // Both pickers open only when there is more than one option.
            if (accountTypes.size() <= 1) return;
            showAccountTypePicker(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authTypes.size() <= 1) return;
            showAuthTypePicker(authTypes);
        } else if (id == R.id.tv_clear) {
            // Emptying the box also hides the clear button through accountTextWatcher.
            accountInput.setText("");
        }
    }

    /**
     * Delivered on the main thread because applyBroker updates views. A null broker is ignored.
     * The code and name are saved so initBrokers can restore this broker on the next start.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent brokersEvent) {
        BrokersInfo infos = brokersEvent.getBrokers();
        if (infos == null) return;
        applyBroker(infos);
        mobileApp.spUtils.putInt("brokers_code", infos.qsdm);
        mobileApp.spUtils.putString("brokers_name", infos.qsName);
    }

    /**
     * Handles request 122 from the login click. Both branches connect: a grant reads the real
     * identifiers, and a denial sends fixed placeholder IMEI and IMSI strings with empty ICCID and
     * line number.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    mobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    mobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    connectTradeServer(addressList);
                } else {
                    //用户拒绝了权限申请，使用一个默认的ID
                    mobileApp.IMEI = "NoPermissionGetIMEI";
                    mobileApp.IMSI = "NoPermissionGetIMSI";
                    mobileApp.ICCID = "";
                    mobileApp.LINENUMBER = "";
                    connectTradeServer(addressList);
                }
                break;
        }
    }

    /**
     * Binds the views and reads the captcha switch and the saved account-slot counter. It uses
     * mobileApp and iniFile, which getLayoutId assigns.
     */
    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeSwitch = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleText = rootView.findViewById(R.id.tv_title);
        backText = rootView.findViewById(R.id.tv_back);
        brokerNameText = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        // 输入框
        accountInput = rootView.findViewById(R.id.et_user);
        pwdInput = rootView.findViewById(R.id.et_pwd);
        // 交易账户类型
        accountTypeText = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        progressLayout = rootView.findViewById(R.id.layout_logingp_on);
        progressMinuteText = rootView.findViewById(R.id.tv_logingp_minute);

        branchSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView branchText = rootView.findViewById(R.id.tv_yyb);
        branchLayout = rootView.findViewById(R.id.rl_yyb_code);
        yybArrowIcon = rootView.findViewById(R.id.iv_yyb2);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeInput = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearText = rootView.findViewById(R.id.tv_clear);

        accountStorage = PreferenceHelper.getInstance(getActivity());

        // Restores the slot counter so new account records keep numbering after the slots written
        // earlier.
        mobileApp.COUNTGP = mobileApp.spUtils.getIntValue("GPACCOUNTVELUE");
        authTypeButton = rootView.findViewById(R.id.bt_check);
        accountInput.addTextChangedListener(accountTextWatcher);
        bindClickListeners();
    }

    /**
     * Runs only when the INI broker code is 0. A saved non-zero broker code is applied again;
     * otherwise the label asks for a broker. The broker row becomes clickable only when no broker
     * is known or no trade login is active.
     */
    public void initBrokers() {
        if (iniFile.getInt("login", "qsdm", -1) == 0) {
            if (mobileApp.spUtils.getIntValue("brokers_code") != 0) {
                mobileApp.mBrokersInfo = new BrokersInfo();
                mobileApp.mBrokersInfo.qsdm = mobileApp.spUtils.getIntValue("brokers_code");
                mobileApp.mBrokersInfo.qsName = mobileApp.spUtils.getString("brokers_name");
                this.applyBroker(mobileApp.mBrokersInfo);
            } else {
                brokerNameText.setText("请选择券商");
            }
            rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
            if (mobileApp.mBrokersInfo == null || !mobileApp.isTradeLogin) {
                rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }
    }

    /**
     * Registers this fragment as the click handler for the views dispatched in onClick.
     */
    protected void bindClickListeners() {
        backText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        progressLayout.setOnClickListener(this);
        branchLayout.setOnClickListener(this);
        yybArrowIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authTypeButton.setOnClickListener(this);
        clearText.setOnClickListener(this);
    }

    // 发出连接请求
    private void connectTradeServer(List<String> tradeAddresses) {
        // Clears the picker flag, shows the loading indicator and builds the connection from the
        // given addresses. A null connection means no address was usable, so the indicator is
        // removed and the call returns. The handler is registered before connecting so replies
        // reach handleResultMessage. checkWorker picks connectWithVersion when it returns false
        // and connectTrade with a fixed version string otherwise.
        addressDialogShown = false;
        showLoading("登录中，请稍侯...");
        mobileApp.initGpTradeNet(tradeAddresses);
        if (mobileApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        mobileApp.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(LOG_TAG, "是否断开连接：" + mobileApp.mTradegpNet.checkWorker());
        if (!mobileApp.mTradegpNet.checkWorker()) {
            mobileApp.mTradegpNet.connectWithVersion();
        } else {
            mobileApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Reports the risk-dialog button key to the server. It uses the capital account and password
     * that reply 100 case 1 stored in gpAccountInfo.
     */
    private void sendMutualValue(String key) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = key;
        app.mTradegpNet.querySdxG(sdxInfo);
    }

    /**
     * First questionnaire request (querySdxE). Case 36 of handleResultMessage then issues
     * requestProtocolD.
     */
    private void requestProtocolC(String protocalIndex) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocalIndex;
        app.mTradegpNet.querySdxE(sdxInfo);
    }

    /**
     * Second questionnaire request (querySdxD). Case 37 then issues requestProtocolE.
     */
    private void requestProtocolD(String protocalIndex) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocalIndex;
        app.mTradegpNet.querySdxD(sdxInfo);
    }

    /**
     * Third questionnaire request (querySdxB). Case 39 then opens RiskCheckActivity.
     */
    private void requestProtocolE(String protocalIndex) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocalIndex;
        app.mTradegpNet.querySdxB(sdxInfo);
    }

    /**
     * Does nothing while the server picker is open. Any dialog still showing is closed and
     * replaced, so only one error dialog exists. OK opens the server picker. Exceptions while
     * building or showing the dialog are only logged.
     */
    private void showConnectError(String tip) {
        if (addressDialogShown) return;
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel(); // 销毁之前显示的对话框
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(context, "提示", tip, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressPicker();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            DebugLog.logError(LOG_TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Besides returning the layout, it assigns mobileApp and iniFile for the other methods. When
     * the SMS switch is 1 and no phone number is saved, it first opens AuthCodeActivity; a result
     * of 0 there closes the host activity.
     */
    @Override
    public int getLayoutId() {
        mobileApp = app;
        iniFile = mobileApp.getMIniFile();
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(mobileApp.spUtils.getString("phone"))) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        return R.layout.ql_activity_login_gp;
    }

    /**
     * initBrokers runs first and may call applyBroker, which already calls loadAccountConfig. The
     * second call here then re-reads the same configuration. After that it prefills the saved
     * account in masked form, prepares the captcha and progress minutes, and builds addressList
     * from the saved servers.
     */
    @Override
    public void initAdapter() {
        initBrokers();
        loadAccountConfig();
        titleText.setText(R.string.ql_gp_trade_login);
        String account = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(account)) {
            capitalAccount = account;
            accountInput.setText(StringUtils.maskMiddle(account));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
        if (authCodeSwitch == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            // A code is generated before any click, so validateAuthCode always has a captchaCode
            // to compare against when the switch is 1.
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        String time = mobileApp.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(time)) {
            progressMinuteText.setText(time + "分钟");
            mobileApp.ProgressTimeGP = time;
        } else {
            // With no stored choice, the app object's current value is shown unchanged.
            progressMinuteText.setText(mobileApp.ProgressTimeGP + "分钟");
        }
        List<String> address = mobileApp.spUtils.getList("addr_trade_gp");
        String defaultAddress = mobileApp.spUtils.getString("select_addr_trade_gp");
        // Keeps only the server that matches the saved preferred one, or all saved servers when
        // there is none.
        addressList = filterAddresses(address, defaultAddress);
    }

    /**
     * Sends a password change with the session account and password stored by reply 100 case 1.
     * modifyType is the pwdType field, and modfiyPwd passes 4.
     */
    private void sendModifyPwd(String oldPwd, String newPwd, int modifyType) {
        mobileApp.mTradegpNet.setHandler(handler);
        ModfiyPwdBean pwdBean = new ModfiyPwdBean();
        pwdBean.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        pwdBean.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        pwdBean.pwd = oldPwd;
        pwdBean.newPwd = newPwd;
        pwdBean.pwdType = modifyType;
        mobileApp.mTradegpNet.changePassword(pwdBean);
    }

    /**
     * Counts matches by restarting indexOf one character after each hit, so overlapping matches
     * are counted. The -2 start becomes -1 on the first pass, so the search begins at 0. Example:
     * "a|b|c" with "|" finds indexes 1 and 3 and returns 2.
     */
    private int countOccurrences(String str, String toFind) {
        int count = 0;
        // 起始位置从-2开始, 方便使用下方的 index != -1
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = str.indexOf(toFind, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Dispatches connection replies. For what 100, arg1 selects the step: 0 sends the login, 1
     * finishes the account step, 25 follows a password change, and 36, 37 and 39 carry the
     * questionnaire. Codes 102, 107 and 205 carry errors and end with a fresh captcha.
     */
    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 100: // 账号验证成功
                switch (msg.arg1) {
                    case 0:// 交易账号登录成功
                        // Both inputs are read again here because the login request is built only
                        // after the connection answers.
                        tradePassword = pwdInput.getText().toString().trim();
                        commandPassword = authCodeInput.getText().toString().trim();
                        login(accountName, tradePassword, accountType);
                        break;
                    case 1: // 是否修改密码
                        // Saves the auth and account types and both passwords into gpAccountInfo,
                        // which later SDX and password-change requests read. When SDX is enabled,
                        // an AccountHint dialog may come first, and checkRiskInfo runs after it.
                        // Otherwise startLogin runs directly.
                        dismissLoading();
                        // 保存当前登录信息
                        mobileApp.gpAccountInfo.mBasicInfo.safeType = authType;
                        mobileApp.gpAccountInfo.mBasicInfo.accountType = accountType;
                        mobileApp.gpAccountInfo.mBasicInfo.PassWord = tradePassword;
                        mobileApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                        if (app.gpSdxEnable) {
                            String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                            if (!TextUtils.isEmpty(accountHint)) {
                                Bundle bundle=new Bundle();
                                bundle.putString("dialog_content",accountHint);
                                bundle.putString("dialog_button",getString(R.string.ql_ok));

                                SdxDialogFragment sdxDialog=SdxDialogFragment.newInstance(bundle);
                                sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                    @Override
                                    public void onButtonClick(SdxDialogFragment.DialogButton dialogButton) {
                                        sdxDialog.dismiss();
                                        checkRiskInfo();
                                    }
                                });

                                sdxDialog.show(getFragmentManager(),"accounthint");
                            }else{
                                checkRiskInfo();
                            }
                        } else {
                            startLogin();
                        }
                        break;
                    // Stores the new command password and completes the login. onLoginSuccess
                    // already saves the time and branch and closes the activity, and the following
                    // calls repeat those steps.
                    case 25: // 密码修改成功
                        showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                        mobileApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                        app.isGpLogin = true;
                        onLoginSuccess();
                        saveLoginTime();
                        saveBusinessCode();
                        getActivity().finish();
                        break;
                    // Rebuilds the question list from the record set. orderNum is the 1-based row
                    // position, so the second row gets the title "2、" followed by the text. Then
                    // the answer request is sent.
                    case 36: {
                        DebugLog.logError(LOG_TAG, "handlerRecvMsg: 取试题信息成功");
                        RecordSet pRecordSet = (RecordSet) msg.obj;
                        riskQuestions.clear();
                        int total = pRecordSet.getCount();
                        for (int lcurpos = 0; lcurpos < total; ++lcurpos) {
                            pRecordSet.moveTo(lcurpos);
                            int qno = pRecordSet.getInt(682);
                            String questTitle = pRecordSet.getText(685);
                            RiskCheckData question = new RiskCheckData();
                            question.questNo = qno;
                            question.orderNum = (lcurpos + 1);
                            question.title = question.orderNum + "、" + questTitle;
                            riskQuestions.add(question);
                        }
                        requestProtocolD(protocolIndex);
                        break;
                    }
                    // Appends each answer row to the question whose number matches. Rows whose
                    // number matches no question are dropped. Then the paper request is sent.
                    case 37: {
                        DebugLog.logError(LOG_TAG, "handlerRecvMsg: 取取答案信息成功");
                        RecordSet pRecordSet = (RecordSet) msg.obj;
                        String sAsk;
                        int total = pRecordSet.getCount();
                        for (int lcurpos = 0; lcurpos < total; ++lcurpos) {
                            pRecordSet.moveTo(lcurpos);
                            sAsk = pRecordSet.getText(687);
                            int num = pRecordSet.getInt(682);
                            RiskCheckData data = RiskCheckData.getDataFromQuestNo(num, riskQuestions);
                            if (data != null) {
                                data.chooseItem.add(sAsk);
                            }
                        }
                        requestProtocolE(protocolIndex);
                        break;
                    }
                    // Opens RiskCheckActivity with the paper title, protocolIndex, the source
                    // marker 2 and the whole question list. Failures are only printed.
                    case 39: {
                        DebugLog.logError(LOG_TAG, "handlerRecvMsg: 取试卷信息成功");
                        RecordSet pRecordSet = (RecordSet) msg.obj;
                        String lstrpaperName = pRecordSet.getText(693);
                        try {
                            Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("paper_title", lstrpaperName);
                            bundle.putString("protical_index", protocolIndex);
                            bundle.putInt("from_where", 2);
                            bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                            intent.putExtras(bundle);
                            getActivity().startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            // Handles an error message. When the INI broker code is 34, the text reports a machine
            // binding and authType is not yet 1, authType becomes 1 and the login is sent once
            // more without a fresh connection. A repeat of that error then follows the normal
            // path, since authType is already 1.
            case 102: {
                if (msg.obj instanceof String) {
                    String dataErr = (String) msg.obj;
                    int brokerCode = this.app.getMIniFile().getInt("login", "qsdm", 0);
                    if (brokerCode == 34 && dataErr.contains("您的账户已做过机器绑定") && authType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        authType = 1;
                        login(accountName, tradePassword, accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection-failure text gets the dialog that offers the server picker, and
                    // returns before the captcha refresh.
                    if (dataErr.contains("连接交易服务器失败")) {
                        showConnectError("连接交易服务器失败!");
                        return;
                    }
                    // Skipped while a connect-error dialog is showing, so two dialogs do not
                    // stack.
                    if (dialog == null || !dialog.isShowing()) {
                        showMessageDialog((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            }
            // Clears the logged-in flag. arg1 1 gets the server-picker dialog; otherwise a text
            // message is shown as a toast.
            case 107:
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 == 1) {
                    showConnectError("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        String dataErr = (String) msg.obj;
                        showToast(dataErr);
                    }
                }
                refreshAuthCode();
                break;
            // Offers the server picker only when the network is available. Without a network it
            // shows a toast instead.
            case 205: {
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showConnectError("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Lists labels in key order and preselects the entry whose code equals authType. A choice
     * saves the code under "auth_code_gp", sets authType and switches the input: code 0 shows the
     * captcha image and draws a new code, and other codes use a cleared numeric password field.
     */
    private void showAuthTypePicker(final SparseArray<AuthOption> authOptions) {
        String[] items = new String[authOptions.size()];
        int index = 0;
        int defaultIndex = 0;
        for (int i = 0; i < authOptions.size(); ++i) {
            if (authOptions.get(i).code == authType) {
                defaultIndex = index;
            }
            items[index++] = authOptions.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(items, defaultIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int index) {
                mobileApp.spUtils.putInt("auth_code_gp", authOptions.get(index).code);
                authType = authOptions.get(index).code;
                if (authOptions.get(index).code == 0) {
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
                authTypeButton.setText(item);
            }
        });
        dialog.show();
    }

    /**
     * Lists labels in key order and preselects the current accountType. A choice saves it under
     * "account_type_gp", which loadAccountConfig restores, and updates the label with the same
     * code-7 rule.
     */
    private void showAccountTypePicker(final SparseArray<AuthOption> accountTypes) {
        String[] items = new String[accountTypes.size()];
        int index = 0;
        int defaultIndex = 0;
        for (int i = 0; i < accountTypes.size(); ++i) {
            if (accountTypes.get(i).code == accountType) {
                defaultIndex = index;
            }
            items[index++] = accountTypes.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(items, defaultIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int index) {
                mobileApp.spUtils.putInt("account_type_gp", accountTypes.get(index).code);
                accountType = accountTypes.get(index).code;
                if (accountTypes.get(index).code == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Wraps the IP lookup and the request in a CallbackUtil callback, so both run wherever
     * CallbackUtil.execute runs it rather than in the reply handler itself.
     */
    public void login(final String account, final String pwd,
                      final int accType) {
        CallbackUtil.Callback callBack = new CallbackUtil.Callback() {

            @Override
            public void run() {
                String mIP = DeviceInfoUtil.getIpAddress();
                sendTradeLogin(account, pwd, accType, mIP);
            }
        };
        CallbackUtil.execute(callBack);
    }

    /**
     * Fills the login bean with the account, password, device identifiers from the permission
     * step, branch code, device model and config version. safePwd carries the auth-code text only
     * when authType is 4 and is empty for every other type. The whole bean is then saved as JSON
     * under "gplogin_info".
     */
    private void sendTradeLogin(String account, String pwd, int accType,
                                String mIP) {
        mobileApp.mTradegpNet.setHandler(handler);
        TradeLoginBean loginBean = new TradeLoginBean();
        loginBean.type = accType;
        loginBean.att = 0;
        loginBean.market = 0;
        loginBean.account = account;
        loginBean.tradePwd = pwd;
        loginBean.phone = mobileApp.spUtils.getString("phone");
        loginBean.ip = mIP;
        loginBean.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        //设备唯一标识
        loginBean.imei = mobileApp.IMEI;
        //用户唯一标识
        loginBean.imsi = mobileApp.IMSI;
        //sim标识
        loginBean.iccid = mobileApp.ICCID;
        //本机号码
        loginBean.lineNumber = mobileApp.LINENUMBER;
        loginBean.version = "V5.4.0.63(20210309)";
        loginBean.code_yyb = mobileApp.yybCode;
        loginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (authType == 4) {
            //口令
            loginBean.safeType = authType;
            loginBean.safePwd = authCodeInput.getText().toString().trim();
        } else {
            loginBean.safeType = authType;
            loginBean.safePwd = "";
        }
        loginBean.fileVersion = mobileApp.fileVersion;
        mobileApp.mTradegpNet.login(loginBean);
        mobileApp.spUtils.putString("gplogin_info", new Gson().toJson(loginBean));
    }

    /**
     * One configured option: the label shown in pickers and the code sent to the server.
     */
    private class AuthOption {
        public String label = "";
        public int code;
    }

    /**
     * Spinner adapter over the static branchNames. Item and id are both the position, so the
     * selected position serves as the branch index.
     */
    private class BranchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // No branches yet (null array) shows an empty spinner.
            return (branchNames == null) ? 0 : branchNames.length;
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
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.label = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A null slot becomes "", which splits into one element. Index 1 is read only for
            // non-null slots, which loadBranchConfig always builds with a comma.
            final String itemStr[] = (branchNames[position] == null ? "" : branchNames[position]).split(",");
            // Drawing the selected row records the branch, its index and yybCode. The login
            // request therefore takes the branch code from whichever row the spinner last drew as
            // selected.
            if (position == branchSpinner.getSelectedItemPosition() && branchNames[position] != null) {
                selectedBranch = branchNames[position];
                selectedBranchIndex = position;
                mobileApp.yybCode = itemStr[1];
            }
            holder.label.setText("" + itemStr[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView label;
        }
    }

    /**
     * Shows the broker name and an icon looked up as mipmap "appicon_" plus the code, or the
     * default icon when none exists. It then collects server entries for this broker from the
     * saved "addr_list" and the bundled brokers.cfg, saves them, rebuilds addressList and reloads
     * the broker's configuration.
     */
    private void applyBroker(BrokersInfo mBrokersInfo) {
        brokerNameText.setText(mBrokersInfo.qsName);
        mobileApp.mBrokersInfo = mBrokersInfo;
        String imgName = "appicon_" + mBrokersInfo.qsdm;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        DebugLog.logInfo(LOG_TAG, "imgId:" + imgId);
        brokerIcon.setImageResource((imgId == 0) ? R.mipmap.login_icon : imgId);
        Set<String> addr_sets = new HashSet<>();
        String serverAddrListStr = mobileApp.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrListStr)) {
            DebugLog.logInfo(LOG_TAG, "serverAddrList=" + serverAddrListStr);
            // The number of "|" characters bounds the addr1..addrN lookups, and the loop stops at
            // the first missing key. Example: a string with three pipes tries addr1 to addr3.
            int addrCount = countOccurrences(serverAddrListStr, "|");
            for (int i = 1; i <= addrCount; ++i) {
                String addrItem = StringUtils.extractField(serverAddrListStr, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addrItem)) {
                    break;
                } else {
                    // Keeps entries whose text contains the broker name and excludes any that also
                    // contain 期权 (options).
                    if (addrItem.contains(mBrokersInfo.qsName)) {
                        if (!addrItem.contains("期权")) {
                            DebugLog.logInfo(LOG_TAG, "serveraddr:" + addrItem);
                            addr_sets.add(addrItem);
                        }
                    }
                }
            }
        }

        // Bundled entries go into the same set, so an entry present in both sources is kept once.
        IniFile cfg = new IniFile();
        String localBrokers = cfg.readAsset(context, "brokers.cfg");
        cfg.parse(localBrokers);
        String addrList = cfg.getValue("addr_list", "add", "");
        DebugLog.logInfo(LOG_TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; ++i) {
            String addItem = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addItem)) {
                break;
            } else {
                if (addItem.contains(mBrokersInfo.qsName)) {
                    if (!addItem.contains("期权")) {
                        DebugLog.logInfo(LOG_TAG, "localaddr:" + addItem);
                        addr_sets.add(addItem);
                    }
                }
            }
        }
        List<String> addr_lsts = new ArrayList<>();
        // HashSet order is not defined, so the saved list order can differ between runs.
        addr_lsts.addAll(addr_sets);
        for (String addrItem : addr_lsts) {
            DebugLog.logInfo(LOG_TAG, "Final addr--->" + addrItem);
        }
        mobileApp.spUtils.putList(addr_lsts, "addr_trade_gp");
        addressList = filterAddresses(addr_lsts, mobileApp.spUtils.getString("select_addr_trade_gp"));
        DebugLog.logInfo(LOG_TAG, "读取配置文件:trade_server" + mBrokersInfo.qsdm + ".ini");
        // Resets the configuration before reading it, so getTradeCfg and loadAccountConfig use the
        // newly selected broker's file.
        mobileApp.resetConfigurationFile();
        tradeCfg = mobileApp.getTradeCfg();
        loadAccountConfig();
    }

    /**
     * Returns a one-element list holding the first entry that contains preferredAddress. With an
     * empty preference, or with no match, it returns the given list itself rather than a copy.
     * Example: preference "B" with entries "A|x" and "B|y" gives just "B|y".
     */
    private List<String> filterAddresses(List<String> addresses, String preferredAddress) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(preferredAddress)) {
            for (String addr : addresses) {
                if (addr.contains(preferredAddress)) {
                    result.add(addr);
                    break;
                }
            }
        }
        if (result.size() == 0) {
            result = addresses;
        }
        return result;
    }
}
