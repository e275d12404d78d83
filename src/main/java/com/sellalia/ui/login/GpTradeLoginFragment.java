/*
 * Drives the stock-trading login screen from broker choice to a finished session. Broker and trade
 * config set which account types, security modes, departments and server addresses are offered. A
 * login click checks the inputs and device permission, then connects through qlApp.mTradegpNet
 * with this fragment's handler. Every network reply comes back through handleResultMessage keyed
 * by msg.arg1, which sends the login and then runs the optional account-hint, risk,
 * password-change or questionnaire steps. completeLogin starts the heartbeat, saves the account
 * and login time, posts a LoginEvent and closes the host activity.
 */
package com.sellalia.ui.login;

import android.Manifest;
import android.annotation.SuppressLint;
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
import com.sellalia.login.LoginRouterFragment;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Most state lives in fields set by the UI callbacks and read later by the asynchronous message
 * handler. Examples are accountName, tradePwd, accountType, safeType, commandPwd and
 * protocolIndex. A field must hold the right value before the matching network reply arrives.
 */
public class GpTradeLoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = LoginRouterFragment.class.getSimpleName();
    /**
     * Preference store passed to AccountStore for the numbered GP_Account slots; it is assigned in
     * findViews.
     */
    public PreferenceHelper storage;
    /**
     * A fresh popup is built on every click of the minute layout, so it is shown each time that
     * layout is tapped.
     */
    LoginProgressPopup minutePopup;
    public Gson gson = new Gson();
    /**
     * Department config read by loadBusinessOptions only when a department must be chosen.
     */
    protected IniFile zhongtaiIni;
    /**
     * Lazily filled from qlApp.getTradeCfg(); applyBrokerInfo reloads it after a broker switch so
     * later parsing uses the new broker's file.
     */
    private IniFile tradeCfg = null;
    private EditText accountInput, pwdInput, authCodeInput;
    private TextView titleView, brokerName, backView, accountTypeView, minuteView,
            clearButton;
    private Button loginButton, checkButton;
    private Spinner yybSpinner;
    private ImageView brokerIcon, yybIcon, userIcon, authCodeIcon;
    /**
     * Server addresses used by the login click and the permission callback: the remembered address
     * alone if it is found, otherwise every address stored for the broker.
     */
    private List<String> addressList;
    private LinearLayout minuteLayout;
    private RelativeLayout yybLayout, authCodeLayout;
    /**
     * Static, so it is shared by every instance of this fragment and outlives the view. Entries
     * are "name,code" strings, and null where a dep key was empty.
     */
    private static String[] depNames = null;//营业部名称
    private String yybCodeText = "";
    /**
     * Stays -1 until YybAdapter.getView renders the spinner's selected row; saveBusinessCode
     * persists whatever value it holds.
     */
    private int yybIndex = -1;
    private DialogUtils errorDialog;
    /**
     * Read from the ini in findViews; value 1 turns on the local image captcha.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator captcha = new CaptchaGenerator();
    private String captchaText;
    /**
     * Full, unmasked account behind the masked text shown in accountInput.
     */
    private String savedAccount;
    /**
     * Both arrays are keyed 0..n-1 in config order, so index i maps straight to dialog position i.
     */
    private SparseArray<AuthOption> accountTypes = new SparseArray<>();
    private SparseArray<AuthOption> authCodes = new SparseArray<>();
    /**
     * accountType is the code sent as the login type; safeType is the chosen security mode, where
     * 0 means image captcha and 4 sends the typed code as safePwd.
     */
    private int accountType, safeType;
    private String commandPwd, accountName, tradePwd,protocolIndex;
    /**
     * While true, showErrorDialog does nothing, so a failed connection cannot stack an error
     * dialog over the server picker.
     */
    private boolean addressDialogShowing;
    private QlMobileApp qlApp;
    /**
     * Filled by reply 36 and extended by reply 37, then passed as a Serializable to
     * RiskCheckActivity on reply 39.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    /**
     * Called after a successful login reply when gpSdxEnable is set. If RiskInfo is empty it logs
     * in at once; otherwise it shows a dialog whose buttons come from MutualInfo. Each button's
     * key is then handled by the ForceRiskBJ mode read below. Key "0" in modes empty, "0" and "1"
     * returns at once without logging in. In mode "2", key "0" only reports the choice when
     * MutualBJ is "1", and it does not log in.
     */
    private void showRiskInfo() {
        String RiskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(RiskInfo)) {
            Bundle bundle1 = new Bundle();
            bundle1.putString("dialog_content", RiskInfo);
            bundle1.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment dialog1 = SdxDialogFragment.newInstance(bundle1);
            // Captured once when the dialog is built, so the branches below use the mode as it was
            // when the dialog opened.
            String ForceRiskBj = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog1.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    // Closed before branching so a key that neither logs in nor opens a page still
                    // leaves the dialog dismissed.
                    dialog1.dismiss();
                    // ForceRiskBJ为空或为"0"时，除"0"外直接登录
                    if (TextUtils.isEmpty(ForceRiskBj)||"0".equals(ForceRiskBj)) {
                        if ("0".equals(button.key)) {
                            return;
                        }
                        doLogin();
                    }
                    // ForceRiskBJ="1"时，"1","2"直接登录，"3","4"打开协议地址或查询协议
                    if ("1".equals(ForceRiskBj)) {
                        if ("0".equals(button.key)){
                            return;
                        }
                        if ("1".equals(button.key)||"2".equals(button.key)) {
                            doLogin();
                        }
                        // Keys "3" and "4" do not log in here. An http(s) value is opened in a
                        // browser, and any other value starts the protocol query chain.
                        if ("3".equals(button.key) || "4".equals(button.key)) {
                            String QQBIniURL = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(QQBIniURL)) {
                                if (QQBIniURL.toLowerCase().startsWith("http") || QQBIniURL.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");//设置其属性;
                                    Uri content_url = Uri.parse(QQBIniURL);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // A non-URL value is read as comma fields, and only the first
                                    // character of the second field is kept. For example "x,7abc"
                                    // gives protocolIndex "7". The value must contain a comma, or
                                    // split[1] throws.
                                    String[] split = QQBIniURL.split(",");
                                    protocolIndex = split[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: "+protocolIndex);
                                    // Starts the chain of replies 36, 37 and 39 in
                                    // handleResultMessage, which all reuse this protocolIndex.
                                    sendProtocolIndex(protocolIndex);
                                }
                            }
                        }
                    }
                    // Only mode "2" reads MutualBJ; when it is "1", the button choice is reported
                    // before any login.
                    String MutualBj = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    // ForceRiskBJ="2"时，MutualBJ为"1"则先提交相互了解信息
                    if ("2".equals(ForceRiskBj)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(MutualBj)){
                                sendMutualInfo(button.key);
                            }
                        } else  if ("1".equals(button.key) || "2".equals(button.key)) {
                            // With MutualBJ "1" the choice is sent and then the login goes on;
                            // otherwise the login goes on directly.
                            if ("1".equals(MutualBj)){
                                sendMutualInfo(button.key);
                                doLogin();
                            }else {
                                doLogin();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String QQBIniURL = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(QQBIniURL)) {
                                if (QQBIniURL.toLowerCase().startsWith("http") || QQBIniURL.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");//设置其属性;
                                    Uri content_url = Uri.parse(QQBIniURL);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    String[] split = QQBIniURL.split(",");
                                    protocolIndex = split[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: "+protocolIndex);
                                    sendProtocolIndex(protocolIndex);
                                }
                            }
                        }
                    }

                }
            });
            // Uses the fragment manager of the host; the tag lets the dialog be found again by
            // name.
            dialog1.show(getFragmentManager(), "riskInfo");
        } else {
            doLogin();
        }
    }


    /**
     * Returns true at once when safeType is not 0. With safeType 0 and authCodeMode 1, it rejects
     * empty input and input that differs from captchaText. The comparison is case-sensitive after
     * trimming, and a wrong entry gets a new image.
     */
    private boolean checkAuthCodeInput() {
        if (safeType != 0) return true;
        String Authcode = authCodeInput.getText().toString().trim();
        if (authCodeMode == 1) {
            if (Authcode.length() < 1) {
                showMessageDialog("请输入验证码!");
                return false;
            } else if (!captchaText.equals(Authcode)) {
                showMessageDialog("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        } else {
            return true;
        }
        return true;
    }

    /**
     * Makes a new 4-character code and draws it as the image background. Debug builds fill the
     * field with it when safeType is 0; other builds clear the field so the old entry cannot be
     * resubmitted.
     */
    private void refreshAuthCode() {
        captchaText = captcha.generateCode(4);
        authCodeIcon.setBackgroundDrawable(captcha.createCaptchaImage(captchaText));
        captcha.createCaptchaImage(captchaText).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) authCodeInput.setText(captchaText);
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * Gives the stored department index that sets the spinner's first selection in
     * loadBusinessOptions.
     */
    private int getBusinessCode() {
        String contents = "" + qlApp.spUtils.getInt("Busines_Code");
        if (!TextUtils.isEmpty(contents)) {
            return qlApp.spUtils.getInt("Busines_Code");
        }
        return 0;
    }

    /**
     * loginType "1" from the server forces a password change first; success then arrives as reply
     * 25, which finishes the login. Any other value completes the login now.
     */
    private void doLogin() {
        if ("1".equals(qlApp.gpAccountInfo.mBasicInfo.loginType)){
            //需要修改口令
            showModifyPwdDialog();
        }else {
            qlApp.isGpLogin = true;
            completeLogin();
        }
    }

    /**
     * Parses the account-type and security-mode lists from the broker's trade config. Both lists
     * are '|'-separated entries of comma fields. For account types, field 1 is the label and field
     * 2 the code; for security modes, field 1 is the label and field 3 the code. It also stores
     * the config file's base version, which sendTradeLogin sends as fileVersion.
     */
    private void loadAccountTypes() {
        if (tradeCfg == null) {
            tradeCfg = qlApp.getTradeCfg();
        }
        String accountTypeConfig = tradeCfg.getValue("login", "账号类型", "");
        String authCodeConfig = tradeCfg.getValue("login", "安全方式", "");
        qlApp.fileVersion = tradeCfg.getValue("base", "ver", "");
        // split always gives at least one element, even for an empty string, so
        // accountTypes.get(0) below always exists.
        String[] accountTypeSplits = accountTypeConfig.split("\\|");
        accountTypes.clear();
        if (accountTypeSplits.length > 0) {
            for (int i = 0; i < accountTypeSplits.length; i++) {
                AuthOption option = new AuthOption();
                option.label = StringUtils.extractToken(accountTypeSplits[i], 1, ',');
                option.accountTypeCode = StringUtils.parseIntAtIndex(accountTypeSplits[i], 2, ',');
                StringUtils.parseIntAtIndex(accountTypeSplits[i], 3, ',');
                accountTypes.put(i, option);
            }
        }
        // -1 means nothing is stored yet, and the first configured type is used; a saved choice
        // comes from showAccountTypeDialog.
        int accTypeCode = qlApp.spUtils.getIntWithDefault("account_type_gp", -1);
        if (accTypeCode == -1) {
            accTypeCode = accountTypes.get(0).accountTypeCode;
        }
        // Code 7 is labelled as the customer-number type; every other code is labelled as the
        // fund-account type. showAccountTypeDialog uses the same rule.
        if (accTypeCode == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = accTypeCode;

        String[] authCodeSplits = authCodeConfig.split("\\|");
        authCodes.clear();
        if (accountTypeSplits.length > 0) {
            for (int i = 0; i < authCodeSplits.length; i++) {
                AuthOption option = new AuthOption();
                option.label = StringUtils.extractToken(authCodeSplits[i], 1, ',');
                option.accountTypeCode = StringUtils.parseIntAtIndex(authCodeSplits[i], 3, ',');
                StringUtils.parseIntAtIndex(authCodeSplits[i], 2, ',');
                authCodes.put(i, option);
            }
        }
        // The security-mode UI and the department spinner depend on the config read above, so they
        // are rebuilt every time the types are reloaded.
        loadAuthCodes();
        loadBusinessOptions();
    }

    /**
     * Removes the first stored slot, GP_Account0 to GP_Account{COUNTGP}, whose account name
     * matches the one just logged in, and then appends a fresh entry. For example, with COUNTGP 2
     * and a match in slot 1, slot 1 is removed, the new entry goes to slot 3 and the counter saved
     * is 3, so gaps can stay between slots.
     */
    private void saveGpAccount() {
        for (int i = 0; i < qlApp.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, storage, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, storage, "GP_Account" + i).accName, accountName)) {
                    AccountStore.removeAccount(storage, "GP_Account" + i);
                    break;
                }
            }
        }
        saveAccountToStorage();
        qlApp.spUtils.putInt("GPACCOUNTVELUE", qlApp.COUNTGP);
    }

    /**
     * Sets the security-mode UI and safeType from the stored choice "auth_code_gp", or from the
     * first configured mode if none is stored. With more than one mode the selector button shows
     * the chosen label. Mode 0 shows the numeric captcha image, and any other mode hides it and
     * masks the input as a numeric password. It does nothing when no mode is configured, leaving
     * safeType unchanged.
     */
    private void loadAuthCodes() {
        if (authCodes.size() > 0) {
            int selectedCode = qlApp.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (selectedCode == -1) {
                selectedCode = authCodes.get(0).accountTypeCode;
            }
            if (authCodes.size() != 1) {
                for (int i = 0; i < authCodes.size(); i++) {
                    if (authCodes.get(i).accountTypeCode == selectedCode) {
                        checkButton.setText(authCodes.get(i).label);
                        break;
                    }
                }
                if (selectedCode == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            } else {
                // With a single mode the stored choice is ignored, because only the configured
                // mode can apply. The selector is hidden for captcha mode, since there is nothing
                // to switch to.
                selectedCode = authCodes.get(0).accountTypeCode;
                if (authCodes.get(0).accountTypeCode == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    checkButton.setText(authCodes.get(0).label);
                }
            }
            safeType = selectedCode;
        }
    }

    /**
     * The department index is only persisted when the current broker requires a department.
     */
    private void saveBusinessCode() {
        if (needBusinessCode == 1) {
            qlApp.spUtils.putInt("Busines_Code", yybIndex);
        }
    }

    /**
     * Increments the shared slot counter before writing, so the new entry takes the next free
     * number. The entry holds the name, the trade password and one Shares item per shareholder
     * account in gdzhList.
     */
    private void saveAccountToStorage() {
        qlApp.COUNTGP = qlApp.COUNTGP + 1;
        Account item = new Account();
        item.accName = accountName;
        item.accPwd = tradePwd;
        for (AccountInfo.StockHolderInfo sh : qlApp.gpAccountInfo.gdzhList) {
            String stockAccount = sh.gdzh;
            Shares shares = new Shares();
            shares.shaName = stockAccount;

            item.lst.add(shares);
        }
        AccountStore.saveAccount(item, gson, storage, "GP_Account" + qlApp.COUNTGP);
    }

    /**
     * Stores the login time as "yyyy-MM-dd HH:mm:ss" in encrypted preferences under
     * "login_time_gp".
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String time = sdf.format(curDate);
        DebugLog.logError("当前时间：" + time);
        qlApp.spUtils.putEncryptedString("login_time_gp", time + "");
    }

    //解析营业部
    private void loadBusinessOptions() {
        // Shares the lazy config load with loadAccountTypes, so either method can run first.
        if (tradeCfg == null) {
            tradeCfg = qlApp.getTradeCfg();
        }
        // Only the exact string "yes" enables the department step; a missing key defaults to "no".
        String businessOptions = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(businessOptions, "yes")) {
            needBusinessCode = 1;
        } else {
            needBusinessCode = -1;
        }
        if (needBusinessCode == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = qlApp.getTradZtMIniFile();
            // DepAccount gives the array size, and entries are read from keys dep1 to depN. For
            // example, DepAccount 3 reads dep1, dep2 and dep3 into indexes 0 to 2. Each entry
            // keeps field 1 as its name and field 3 parsed as an int code, joined as "name,code".
            int DepAccount = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            depNames = new String[DepAccount];
            for (int i = 0; i < DepAccount; i++) {
                String dbKey = "dep" + (i + 1);
                String DepAccountName = zhongtaiIni.getValue("trade_zhongtai", dbKey, "");
                if (DepAccountName.length() > 0) {
                    String[] info = new String[2];
                    info[0] = StringUtils.extractToken(DepAccountName, 1, ',');
                    int yybCode = StringUtils.parseIntAtIndex(DepAccountName, 3, ',');
                    depNames[i] = info[0] + "," + yybCode;
                }
            }
            // A new adapter is made each time because depNames has just been replaced.
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    private YybAdapter yybAdapter = null;
    private int needBusinessCode = -1;

    /**
     * 显示交易服务器列表
     */
    private void showServerAddressDialog() {
        // Each stored address is shown by its second '|' field. The entry equal to the current
        // connection address gets a marker and is preselected.
        final List<String> addresses = qlApp.spUtils.getStringList("addr_trade_gp");
        String currentAddress = qlApp.mConnectAddress.gpAddress;
        if (addresses == null || addresses.size() < 1) return;
        List<String> nameList = new ArrayList<>();
        int selectedIndex = 0;
        int index = 0;
        for (String addr : addresses) {
            String serverName = StringUtils.extractToken(addr, 2, '|');
            if (TextUtils.equals(addr, currentAddress)) {
                serverName += " (当前连接服务器)";
                selectedIndex = index;
            }
            nameList.add(serverName);
            index++;
        }

        // Set before showing so any connect error raised while the picker is open is not covered
        // by an error dialog.
        addressDialogShowing = true;

        final SingleChoiceDialog dialog = new
                SingleChoiceDialog(context);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(nameList, selectedIndex,
                new SingleChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onChoiceSelected(String result, int position) {
                        // Connects to the chosen server only, as a one-element list, instead of
                        // the whole remembered set.
                        List<String> newAddrist = new ArrayList<>();
                        newAddrist.add(addresses.get(position));
                        DebugLog.logInfo("address==选择==>" +
                                newAddrist.get(0));
                        connectGpTrade(newAddrist);
                        addressDialogShowing = false;
                    }
                });
        // Clears the flag when the picker closes without a choice, so later connection errors can
        // show again.
        dialog.setOnDismissListener(d -> addressDialogShowing = false);
        dialog.show();
    }

    /**
     * The dialog's confirm action hands the inflated view to modfiyPwd, which reads the three
     * password fields from it.
     */
    private void showModifyPwdDialog() {
        final View pwdView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(pwdView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String result, int position) {
                modfiyPwd(pwdView);
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The login click checks in order the network, a non-empty account, a non-empty password
        // and the local captcha. It then needs READ_PHONE_STATE: with it, the device identifiers
        // are read and the connection starts here. Without it, the request goes out under code 122
        // and onRequestPermissionsResult carries on.
        if (id == R.id.btn_login_trade) {
            String inputAccount = accountInput.getText().toString().trim();
            tradePwd = pwdInput.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            }

            if (TextUtils.isEmpty(inputAccount)) {
                showToast( "输入账户不能为空！");
                return;
            }
            // The field may show a masked copy of savedAccount; StringUtils.fallbackIfMasked
            // decides from that text and savedAccount which account is used.
            accountName = com.sellalia.utils.StringUtils.fallbackIfMasked(inputAccount, savedAccount);
            if (TextUtils.isEmpty(tradePwd)) {
                showToast( "输入密码不能为空！");
                return;
            }
            if (!checkAuthCodeInput()) {
                return;
            }

            //判断READ_PHONE_STATE权限是否已经授权
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                // The connect reply with arg1 0 in handleResultMessage is what actually sends the
                // login request.
                connectGpTrade(addressList);
            }
        } else if (id == R.id.layout_logingp_on) {
            minutePopup = new LoginProgressPopup(getActivity(), 1);
            minutePopup.setAnimationStyle(R.style.PopupAnimation);
            if (minutePopup.isShowing()) {
                minutePopup.dismiss();
            } else {

                minutePopup.showAtLocation(minuteLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                minutePopup.isShowing();
                minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String minute) {
                        // The chosen number of minutes is shown, saved encrypted and put into
                        // qlApp.ProgressTimeGP.
                        minuteView.setText(minute + "分钟");
                        qlApp.spUtils.putEncryptedString("ProgressTimeGP_progress", minute);
                        qlApp.ProgressTimeGP = minute;
                    }
                });
            }
        } else if (id == R.id.iv_yyb2) {
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {
            //账号管理页面
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            // Comes back in onActivityResult, where result 577 carries the chosen account.
            startActivityForResult(intent, 1);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // A selector with one option or none opens no dialog.
            if (accountTypes.size() <= 1) return;
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authCodes.size() <= 1) return;
            showAuthCodeDialog(authCodes);
        } else if (id == R.id.tv_clear) {
            accountInput.setText("");
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on resultCode, not requestCode. Result 0, the Android RESULT_CANCELED value,
        // closes the host activity, for example when the SMS check started from getLayoutId is
        // cancelled.
        switch (resultCode) {
            case 0:
                getActivity().finish();
                break;
            case 577:
                // Keeps the full account and shows only its masked form, with the cursor placed at
                // the end.
                savedAccount = data.getStringExtra("account_gp_zjzh");
                accountInput.setText(com.sellalia.utils.StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
                accountInput.setSelection(accountInput.getText().toString().trim().length());
                break;
        }

    }

    /**
     * Runs on the main thread because it updates views. A null broker is ignored; otherwise the
     * broker is applied and its code and name are saved for initBrokers on the next start.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent brokersEvent) {
        BrokersInfo brokers = brokersEvent.getBrokers();
        if (brokers == null) return;
        applyBrokerInfo(brokers);
        qlApp.spUtils.putInt("brokers_code", brokers.qsdm);
        qlApp.spUtils.putEncryptedString("brokers_name", brokers.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //回调权限结果 -1为权限被拒绝  0允许
        switch (requestCode) {
            case 122:
                // The login goes on whether or not the permission was granted. When denied, the
                // IMEI and IMSI become fixed marker strings and the ICCID and line number become
                // empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    connectGpTrade(addressList);
                } else {
                    qlApp.IMEI = "NoPermissionGetIMEI";
                    qlApp.IMSI = "NoPermissionGetIMSI";
                    qlApp.ICCID = "";
                    qlApp.LINENUMBER = "";
                    connectGpTrade(addressList);
                }
                break;
        }
    }

    /**
     * 绑定监听器
     */
    protected void bindClickListeners() {
        // Click routing goes through onClick by view id.
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        minuteLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * Builds the trade connection from the given addresses. A null net object after init means
     * there was no usable address, and the method stops there. The handler must be set before
     * connecting so the replies reach handleResultMessage. The result of checkWorker picks between
     * connectWithVersion and connectTrade with a fixed version string.
     */
    private void connectGpTrade(List<String> addressList) {
        // Cleared here because picking a server from the dialog also comes through this method.
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        qlApp.initGpTradeNet(addressList);
        if (qlApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        qlApp.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + qlApp.mTradegpNet.checkWorker());
        if (!qlApp.mTradegpNet.checkWorker()) {
            qlApp.mTradegpNet.connectWithVersion();
        } else {
            qlApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Sends the risk-dialog button key, along with the fund account and password from the last
     * login reply. The handler is rebound first so the reply is delivered here.
     */
    private void sendMutualInfo(String key){
            app.mTradegpNet.setHandler(handler);
            SdxInfo info = new SdxInfo();
            info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
            info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
            info.mutualValue = key;
            app.mTradegpNet.querySdxG(info);
    }

    /**
     * Starts the questionnaire chain using the protocol index taken from QQBIniURL.
     */
    private void sendProtocolIndex(String protocolIndex){
            app.mTradegpNet.setHandler(handler);
            SdxInfo info = new SdxInfo();
            info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
            info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
            info.ProtocalIndex = protocolIndex;
            app.mTradegpNet.querySdxE(info);
    }

    /**
     * Called after reply 36 has filled the question list; its reply 37 adds answer choices to
     * those questions.
     */
    private void sendRiskQuestions(String protocolIndex){
        app.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protocolIndex;
        app.mTradegpNet.querySdxD(info);
    }

    /**
     * Called after reply 37; its reply 39 brings the paper title and opens RiskCheckActivity.
     */
    private void sendRiskAnswers(String protocolIndex){
        app.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protocolIndex;
        app.mTradegpNet.querySdxB(info);
    }


    /**
     * 显示登入错误弹窗
     */
    private void showErrorDialog(String msg) {
        // Any dialog already showing is replaced rather than stacked. OK opens the server picker
        // so another server can be tried. A failure while showing is only logged.
        if (addressDialogShowing) return;
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(context, "提示", msg, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showServerAddressDialog();
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception ex) {
            DebugLog.logError(TAG + "--->DialogShow:" + ex.toString());
        }
    }

    /**
     * Spinner adapter over the static depNames array. Rendering the selected row also records that
     * department as the current choice.
     */
    private class YybAdapter extends BaseAdapter {
        public final class YybItemHolder {
            public TextView textView;
        }

        @Override
        public int getCount() {
            // A null array, which means no department step has been loaded, shows an empty
            // spinner.
            return depNames == null ? 0 : depNames.length;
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
            YybItemHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new YybItemHolder();
                holder.textView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (YybItemHolder) convertView.getTag();
            }
            // A null entry, from an empty dep key, renders as an empty label.
            String[] yybArray = (depNames[position] == null ? "" : depNames[position]).split(",");
            // Picking the selection inside getView means yybIndex and qlApp.yybCode only update
            // when the spinner draws the selected row. An entry "X,12" sets yybCode to "12" and
            // shows "X". sendTradeLogin reads qlApp.yybCode as code_yyb.
            if (position == yybSpinner.getSelectedItemPosition() && depNames[position] != null) {
                yybCodeText = depNames[position];
                yybIndex = position;
                qlApp.yybCode = yybArray[1];
            }
            holder.textView.setText(yybArray[0] + "");
            return convertView;
        }
    }

    @Override
    public int getLayoutId() {
        // Sets qlApp and iniFile, which findViews reads, so this must run before it. When the SMS
        // switch is 1 and no phone is stored, verification opens with request code 1.
        qlApp = app;
        iniFile = qlApp.getMIniFile();
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(qlApp.spUtils.getString2("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initAdapter() {
        // initBrokers may already call loadAccountTypes through applyBrokerInfo; the second call
        // here makes sure the lists exist even when no broker is restored.
        initBrokers();
        loadAccountTypes();

        titleView.setText(R.string.ql_gp_trade_login);

        //初始化账户
        String s = app.spUtils.getString2("account_gp");
        if (!TextUtils.isEmpty(s)) {
            savedAccount = s;
            accountInput.setText(com.sellalia.utils.StringUtils.maskMiddle(s));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        //显示多久退出 用户登入退出
        String progress = qlApp.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progress)) {
            minuteView.setText(progress + "分钟");
            qlApp.ProgressTimeGP = progress;
        } else {
            minuteView.setText(qlApp.ProgressTimeGP + "分钟");
        }
        //记录登入地址
        String selectedAddress = qlApp.spUtils.getString2("select_addr_trade_gp");
        addressList = filterAddresses(qlApp.spUtils.getStringList("addr_trade_gp"), selectedAddress);
    }

    @Override
    public void findViews() {
        // title
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Needs iniFile from getLayoutId. authCodeMode must be read before initAdapter, which uses
        // it to show the captcha row.
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);

        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);
        brokerName = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountInput = rootView.findViewById(R.id.et_user);
        pwdInput = rootView.findViewById(R.id.et_pwd);
        accountTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        minuteLayout = rootView.findViewById(R.id.layout_logingp_on);
        minuteView = rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView yybText = rootView.findViewById(R.id.tv_yyb);
        yybLayout = rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = rootView.findViewById(R.id.iv_yyb2);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeInput = rootView.findViewById(R.id.et_authCode);
        authCodeIcon = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);

        storage = PreferenceHelper.getInstance(getActivity());
        // Loads the slot counter that saveGpAccount and saveAccountToStorage extend; it must be
        // set before any login completes.
        qlApp.COUNTGP = qlApp.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = rootView.findViewById(R.id.bt_check);
        // addTextChangedListener
        accountInput.addTextChangedListener(accountWatcher);
        bindClickListeners();
    }

    /**
     * Only runs when the ini's login qsdm is 0; a missing key reads as -1 and skips it. A stored
     * broker code other than 0 is rebuilt into qlApp.mBrokersInfo and applied; otherwise the
     * picker prompt is shown.
     */
    public void initBrokers() {
        if (iniFile.getInt("login", "qsdm", -1) != 0) return;
        if (qlApp.spUtils.getInt("brokers_code") != 0) {
            qlApp.mBrokersInfo = new BrokersInfo();
            qlApp.mBrokersInfo.qsdm = qlApp.spUtils.getInt("brokers_code");
            qlApp.mBrokersInfo.qsName = qlApp.spUtils.getString2("brokers_name");
            applyBrokerInfo(qlApp.mBrokersInfo);
        } else {
            brokerName.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // Once a broker is set and the trade session is logged in, the broker row gets no click
        // handler, so the broker cannot be changed here.
        if (qlApp.mBrokersInfo != null && qlApp.isTradeLogin) return;
        rootView.findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
    }

    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is shown only while the account field has text.
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Sends the change request, signed with the fund account and password from the login reply;
     * reply 25 reports success.
     */
    private void modifyPassword(String oldPwd, String newPwd, int ptype) {
        qlApp.mTradegpNet.setHandler(handler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = qlApp.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = qlApp.gpAccountInfo.mBasicInfo.PassWord;
        bean.pwd = oldPwd;
        bean.newPwd = newPwd;
        bean.pwdType = ptype;
        qlApp.mTradegpNet.changePassword(bean);
    }

    /**
     * Counts how many times findStr occurs, starting each search one past the previous hit. The -2
     * start value makes the first search begin at index 0. For example, "a|b|c" with "|" gives 2.
     * applyBrokerInfo uses the count as the highest addr index to try.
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
     * Checks in order that the old, new and confirm fields are non-empty and that new equals
     * confirm; the first failure shows a toast. The new password is kept in commandPwd, so reply
     * 25 can store it as CommandPassWord. Password type 4 is always sent.
     */
    public void modfiyPwd(View view) {
        EditText et_pwd = view.findViewById(R.id.et_pwd);//原密码
        EditText et_newPwd = view.findViewById(R.id.et_newPwd);//新密码
        EditText et_confirmPwd = view.findViewById(R.id.et_confirmPwd);//确认密码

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

        String confirmPwd = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwd;
        modifyPassword(pwd, newPwd, 4);
    }

    @Override
    public void handleResultMessage(Message msg) {
        // Replies arrive as msg.what codes. Under 100, msg.arg1 picks the step: 0 connected, 1
        // login accepted, 25 password changed, 36 questions, 37 answers and 39 paper. Codes 102,
        // 205 and 107 report errors, and each ends with a new captcha.
        switch (msg.what) {
            case 100:
                int connectNo = msg.arg1;
                if (connectNo == 0) {
                    // The password and code are read again from the fields at connect time, so the
                    // login uses what is typed now.
                    tradePwd = pwdInput.getText().toString().trim();
                    commandPwd = authCodeInput.getText().toString().trim();
                    tradeLogin(accountName, tradePwd, accountType);
                } else if (connectNo == 1) {
                    dismissLoading();
                    // Copies the values used for this login into the shared account info. Later
                    // requests such as the SDX queries and modifyPassword read the password from
                    // there.
                    qlApp.gpAccountInfo.mBasicInfo.safeType = safeType;
                    qlApp.gpAccountInfo.mBasicInfo.accountType = accountType;
                    qlApp.gpAccountInfo.mBasicInfo.PassWord = tradePwd;
                    qlApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    // With gpSdxEnable, a non-empty AccountHint is shown first, and only its
                    // button leads to showRiskInfo.
                    if (app.gpSdxEnable) {
                        String AccountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(AccountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", AccountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    dialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    }else {
                        doLogin();
                    }
                } else if (connectNo == 25) {
                    // A password change made during login finishes the login itself: heartbeat,
                    // account saving and event all come from completeLogin. completeLogin already
                    // saves the time, saves the department and closes the activity, so those steps
                    // repeat here.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    qlApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    qlApp.isGpLogin = true;
                    completeLogin();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                } else if (connectNo == 36) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    // Each record row is reached by getNumber(i) before its fields are read.
                    // orderNum is 1-based, so the first title reads "1、" plus its text.
                    for (int i = 0, total = recordSet.getCount(); i < total; i++) {
                        recordSet.getNumber(i);
                        int questNo = recordSet.getLength(682);
                        String title = recordSet.getText(685);
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questNo;
                        data.orderNum = i + 1;
                        data.title = data.orderNum + "、" + title;
                        riskQuestions.add(data);
                    }
                    sendRiskQuestions(protocolIndex);
                } else if (connectNo == 37) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    // Each answer row is added to the question with the same number; an answer
                    // whose number matches no question is dropped.
                    for (int i = 0, total = recordSet.getCount(); i < total; i++) {
                        recordSet.getNumber(i);
                        String answer = recordSet.getText(687);
                        int questNo = recordSet.getLength(682);
                        RiskCheckData data = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                        if (data != null) data.chooseItem.add(answer);
                    }
                    sendRiskAnswers(protocolIndex);
                } else if (connectNo == 39) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    String paperTitle = recordSet.getText(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title",paperTitle);
                        bundle.putString("protical_index",protocolIndex);
                        bundle.putInt("from_where",2);
                        // riskQuestions is an ArrayList, so the cast to Serializable holds;
                        // exceptions from starting the activity are only logged.
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String text = (String) msg.obj;

                    // For broker code 34, a machine-binding error switches safeType to 1 and sends
                    // the login again. The safeType != 1 check allows just one retry, and the
                    // loading indicator stays up during it.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && text.contains("您的账户已做过机器绑定") && safeType != 1) {

                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;

                        tradeLogin(accountName, tradePwd, accountType);

                        return;
                    }
                    dismissLoading();
                    // Only a connection failure message gets the error dialog with its server
                    // choice.
                    if (text.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (errorDialog != null && !errorDialog.isShowing()) {

                    }
                }
                refreshAuthCode();
                break;
            case 205:
                // Code 205 shows the server error dialog when the network is up, and a network
                // toast otherwise.
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 107:
                //登陆返回异常
                dismissLoading();
                // arg1 1 is treated as a server connection failure; any other value shows the
                // server's text, if it is a String, as a toast.
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        String msgObj = (String) msg.obj;
                        showToast(msgObj);
                    }
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * The heartbeat starts on its own thread, and the null checks guard against a session torn
     * down first. The account name is saved encrypted so initAdapter can restore it next time.
     * getActivity().finish() comes last, after every save.
     */
    private void completeLogin() {
        qlApp.isGpLogin = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (app != null && app.mTradegpNet != null) {
                    app.mTradegpNet.startHeartbeat();
                }
            }
        }).start();

        qlApp.spUtils.putEncryptedString("account_gp", accountName);
        saveGpAccount();
        //发送公共广播
        EventBus.getDefault().post(new LoginEvent(2));
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * Preselects the entry whose code equals the current safeType, or the first one if none
     * matches. A choice is saved as "auth_code_gp" and switches the field between captcha mode
     * (code 0, with a new image) and masked numeric code entry.
     */
    private void showAuthCodeDialog(final SparseArray<AuthOption> codes) {
        int size = codes.size();
        int curIndex = 0;
        final String[] authCodes = new String[size];
        for (int i = 0; i < codes.size(); i++) {
            if (codes.get(i).accountTypeCode == safeType) {
                curIndex = i;
            }
            authCodes[i] = codes.get(i).label;
        }

        final MultiFunctionDialog dialog = new
                MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(authCodes, curIndex, new MultiFunctionDialog.ItemSelectListener
                () {
            @Override
            public void onItemSelected(String result, int position) {
                qlApp.spUtils.putInt("auth_code_gp", codes.get(position)
                        .accountTypeCode);
                safeType = codes.get(position).accountTypeCode;
                if (codes.get(position).accountTypeCode == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                checkButton.setText(result);
            }
        });
        dialog.show();

    }

    /**
     * Preselects the current accountType. A choice is saved as "account_type_gp", becomes the next
     * login's type and updates the label with the same code-7 rule as loadAccountTypes.
     */
    private void showAccountTypeDialog(final SparseArray<AuthOption> codes) {
        int size = codes.size();
        int accTypeIndex = 0;
        final String[] authCodes = new String[size];
        for (int i = 0; i < codes.size(); i++) {
            if (codes.get(i).accountTypeCode == accountType) {
                accTypeIndex = i;
            }
            authCodes[i] = codes.get(i).label;
        }

        final MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(authCodes, accTypeIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String result, int position) {
                qlApp.spUtils.putInt("account_type_gp", codes.get(position).accountTypeCode);
                accountType = codes.get(position).accountTypeCode;

                if (codes.get(position).accountTypeCode == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Hands the IP lookup and the send to CallbackUtil.execute instead of doing them inline.
     */
    public void tradeLogin(final String accountName, final String pwd, final int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {

            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                sendTradeLogin(accountName, pwd, type, ip);
            }
        });
    }

    /**
     * Fills the login request from the method's arguments, the device identifiers stored by the
     * permission step, qlApp.yybCode and the config file version. The handler is rebound first so
     * the reply reaches handleResultMessage.
     */
    private void sendTradeLogin(String accountName, String pwd, int type, String ip) {
        qlApp.mTradegpNet.setHandler(handler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = type;
        bean.att = 0;
        bean.market = 0;
        bean.account = accountName;
        bean.tradePwd = pwd;
        bean.phone = qlApp.spUtils.getString2("phone");
        bean.ip = ip;
        bean.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        bean.imei = qlApp.IMEI;
        bean.imsi = qlApp.IMSI;
        bean.iccid = qlApp.ICCID;
        bean.lineNumber = qlApp.LINENUMBER;
        bean.version = "V5.4.0.63(20210309)";
        bean.code_yyb = qlApp.yybCode;
        bean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;

        // Only mode 4 sends the typed code as safePwd; every other mode, including image captcha
        // 0, sends an empty safePwd.
        if (safeType == 4) {
            //口令验证码
            bean.safeType = safeType;
            String code = authCodeInput.getText().toString().trim();
            bean.safePwd = code;
        } else {
            bean.safeType = safeType;
            bean.safePwd = "";
        }

        bean.fileVersion = qlApp.fileVersion;
        qlApp.mTradegpNet.login(bean);
        // The whole request bean, fields included, is saved as encrypted JSON under "gplogin_info"
        // after sending.
        qlApp.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(bean));
    }

    /**
     * Applies a chosen or restored broker: name and icon, its server addresses, then its config
     * and the lists built from it. The icon is found as mipmap "appicon_" plus the broker code,
     * and a missing resource (id 0) falls back to login_icon.
     */
    private void applyBrokerInfo(BrokersInfo info) {
        brokerName.setText(info.qsName);
        qlApp.mBrokersInfo = info;
        int imgId = getResources().getIdentifier("appicon_" + info.qsdm, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource((imgId == 0) ? R.mipmap.login_icon : imgId);
        HashSet<String> addrSet = new HashSet<>();
        String serverAddrList = qlApp.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            String formatStr = "addr";
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // Both address sources use "addr1=...,addr2=..." fields. Indexes run from 1 up to the
            // number of '|' characters, and the loop stops at the first missing index. Only
            // addresses containing the broker name and not containing "期权" are kept.
            int addrLength = countOccurrences(serverAddrList, "|");
            for (int k = 1; k <= addrLength; k++) {
                String addr = StringUtils.extractField(serverAddrList, formatStr + k, '=', ',');
                if (TextUtils.isEmpty(addr)) break;
                if (!addr.contains(info.qsName) || addr.contains("期权")) continue;
                DebugLog.logInfo(TAG, "serveraddr:" + addr);
                addrSet.add(addr);
            }
        }

        // Addresses bundled in the brokers.cfg asset are merged with the stored ones; the HashSet
        // drops duplicates.
        IniFile config = new IniFile();
        config.parse(config.readAsset(context, "brokers.cfg"));
        String addrList = config.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int itemLen = countOccurrences(addrList, "|");
        for (int i = 1; i <= itemLen; i++) {
            String addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) break;
            if (!addr.contains(info.qsName) || addr.contains("期权")) continue;
            DebugLog.logInfo(TAG, "localaddr:" + addr);
            addrSet.add(addr);
        }
        // HashSet iteration order is unspecified, so the saved list order, which is also the
        // server picker order, is not the source order.
        List<String> addressList = new ArrayList<>();
        addressList.addAll(addrSet);
        for (String addr : addressList) {
            DebugLog.logInfo(TAG, "Final addr--->" + addr);
        }
        qlApp.spUtils.putStringList(addressList, "addr_trade_gp");
        // The fresh broker list replaces the login addresses, limited again to the remembered
        // server when it is present.
        this.addressList = filterAddresses(addressList, qlApp.spUtils.getString2("select_addr_trade_gp"));
        //切换券商，重新读取配置文件
        DebugLog.logInfo(TAG, "读取配置文件:" + "trade_server" + info.qsdm + ".ini");
        // The config must be reset before tradeCfg is read again; otherwise loadAccountTypes would
        // parse the previous broker's file.
        qlApp.resetConfigurationFile();
        tradeCfg = qlApp.getTradeCfg();
        loadAccountTypes();
    }

    private List<String> filterAddresses(List<String> fullList, String selectedAddress) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(selectedAddress)) {
            for (String addr : fullList) {
                if (addr.contains(selectedAddress)) {
                    result.add(addr);
                    break;
                }
            }
        }
        if (result.size() == 0) {
            return fullList;
        }
        return result;
    }

    /**
     * One config entry. accountTypeCode holds the account-type code in accountTypes and the
     * security-mode code in authCodes.
     */
    private class AuthOption {
        public int accountTypeCode;
        public String label = "";
    }
}
