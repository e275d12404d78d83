/*
 * Runs the stock trading login screen as a fragment. It loads account-type, security-method and
 * yyb options from the trade config, restores the last account (shown masked) and broker, and on
 * login validates the input, gathers device identifiers, connects to a trade server and sends the
 * login request from a CallbackUtil callback. Replies come back to handleResultMessage through the
 * handler set on the shared connection in mobileApp. On success the code may first show an account
 * hint, a risk dialog, a password-change form or a three-step risk questionnaire, then saves the
 * account, posts a LoginEvent and finishes the host activity. getLayoutId must run before
 * findViews and initAdapter because it assigns mobileApp and iniFile, which both of them read.
 */
package com.sellalia.ui.huaan.login;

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

import com.datong.fz.R;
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

import trade.protocol.RecordSet;

import com.google.gson.Gson;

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

public class GpLoginActivity extends BaseFragment implements View.OnClickListener {

        private static final String TAG = LoginRouterFragment.class.getSimpleName();
        /**
         * Yyb entries built by initYybSpinner in the form "name,code", one slot per configured dep
         * line. The field is static, so every instance of this fragment shares it. It is null
         * until the first build, which YybAdapter.getCount reports as zero items, and a slot stays
         * null when its config line is empty.
         */
        private static String[] depNames = null;

        /**
         * Set from the risk URL when a risk button is pressed, or set to "1" when the URL cannot
         * be split. The same value is passed to all three chained risk requests and then to
         * RiskCheckActivity.
         */
        private String protocolIndex;
        public PreferenceHelper cacheHelper;
        public Gson gson = new Gson();
        private YybAdapter yybAdapter = null;
        /**
         * 1 when the trade config asks for a yyb, otherwise -1. Only the value 1 shows the yyb row
         * and lets saveBusinessCode persist the selected position.
         */
        private int businessFlag = -1;
        private String selectedYyb = "";
        /**
         * The real account number sent at login. It is never the masked text shown in userEdit.
         */
        private String account;
        private String tradePwd;
        /**
         * Holds the auth field text after the connect reply, or the new password typed in the
         * change form. The login and password-change replies copy it into CommandPassWord.
         */
        private String commandPwd;
        /**
         * Position of the selected yyb row, recorded by YybAdapter.getView and saved by
         * saveBusinessCode.
         */
        private int businessCode = -1;
        /**
         * Code of the chosen account-type option. Code 7 is labelled 客户号 and any other code 资金账号.
         */
        private int accountType;
        /**
         * Code of the chosen security method. 0 means the locally drawn captcha is checked before
         * connecting. 4 means the auth field text is sent as safePwd. The bound-machine retry in
         * handleResultMessage sets it to 1.
         */
        private int safeType;

        /**
         * Read from LoginAuthCode/authcode in findViews, with a default of 0. It stays -1 until
         * then. Only 1 shows the captcha layout and enables the local captcha check.
         */
        private int authCodeMode = -1;

        /**
         * The last code drawn by refreshAuthCode. validateAuthCode compares the typed input
         * against it exactly.
         */
        private String captchaText;
        private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();
        /**
         * Loaded on first use, and replaced in applyBrokers after the app resets its configuration
         * file.
         */
        private IniFile tradeCfg = null;
        /**
         * Options keyed by their 0-based position in the config list, so get(0) is always the
         * first configured entry.
         */
        private SparseArray<TypeOption> accountTypes = new SparseArray<>();
        private SparseArray<TypeOption> authTypes = new SparseArray<>();
        private TextView titleView;
        private TextView backView;
        private ImageView brokerIcon;
        private TextView brokerNameView;
        private EditText userEdit;
        private EditText pwdEdit;
        private TextView accountTypeView;
        private Button authCheckButton;
        private EditText authCodeEdit;
        private ImageView authCodeImage;
        private RelativeLayout authCodeLayout;
        private RelativeLayout yybLayout;
        private Spinner yybSpinner;
        private Button loginButton;
        private LinearLayout popupAnchor;
        /**
         * A new popup is created on every click of the session-time row.
         */
        LoginProgressPopup popupWindow;
        private TextView minuteView;
        private ImageView yybHelpIcon;
        private ImageView userButton;
        private TextView clearButton;
        protected IniFile yybIni;
        private QlMobileApp mobileApp;
        private DialogUtils messageDialog;
        /**
         * True while the trade server chooser is open. showConnectFailDialog checks it so that no
         * failure dialog covers the chooser.
         */
        private boolean addressDialogShowing;
        /**
         * Addresses used for the next connect. It is narrowed to the locally selected server when
         * that server matches one of the entries.
         */
        private List<String> addressList;
        /**
         * Filled by the question reply (arg1 36), given answers by arg1 37, and sent whole to
         * RiskCheckActivity on arg1 39.
         */
        private List<RiskCheckData> riskQuestions = new ArrayList<>();
        // 脱敏前的账号
        private String accountNoRaw;

        /**
         * Shows the RiskInfo text in a dialog whose buttons come from MutualInfo, then acts on the
         * pressed key according to ForceRiskBJ. With no risk text the login completes at once
         * through onLoginRequested. Keys "1" and "2" continue the login. Keys "3" and "4" open the
         * risk assessment, either as a web page or as a questionnaire built from three chained
         * server requests. Key "0" cancels.
         */
        private void showRiskInfoDialog() {
                String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
                if (!TextUtils.isEmpty(riskInfo)) {
                        Bundle arguments = new Bundle();
                        arguments.putString("dialog_content", riskInfo);
                        arguments.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);

                        SdxDialogFragment dialog = SdxDialogFragment.newInstance(arguments);

                        // Read once when the dialog is built, so the click handler acts on the
                        // value in effect when it was shown.
                        String forceRiskBJ = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
                        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                        dialog.dismiss();
                                        // Empty or "0": key "0" closes without logging in and any
                                        // other key logs in. The "1" and "2" blocks below cannot
                                        // match in this case, so only one action runs.
                                        if (TextUtils.isEmpty(forceRiskBJ) || "0".equals(forceRiskBJ)) {
                                                //---------------------为空或者0的情况------------------------begin
                                                if ("0".equals(button.key)) { // 取消
                                                        return;
                                                } else {
                                                        onLoginRequested();
                                                }
                                                //---------------------为空或者0的情况------------------------end
                                        }
                                        // "1": key "0" cancels, "1"/"2" log in and "3"/"4" open
                                        // the risk assessment. Other keys do nothing.
                                        if ("1".equals(forceRiskBJ)) {  //---------------------风险测评按钮可点击 强制风险提醒为 1------------------------begin
                                                if ("0".equals(button.key)) { // 取消或互风险不一致都在一起走
                                                        return;
                                                }
                                                if ("1".equals(button.key) || "2".equals(button.key)) { // 交易
                                                        onLoginRequested();
                                                }
                                                if ("3".equals(button.key) || "4".equals(button.key)) { // 风险测评按钮 点击 // 查询地址配置
                                                        String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                                                        if (!TextUtils.isEmpty(url)) {
                                                                // A URL starting with http opens in a browser
                                                                // through ACTION_VIEW. An https URL already passes
                                                                // the first test. Any other text is treated as a
                                                                // comma-separated protocol entry.
                                                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                                                        Intent intent = new Intent();
                                                                        intent.setAction("android.intent.action.VIEW");
                                                                        Uri content_url = Uri.parse(url);
                                                                        intent.setData(content_url);
                                                                        startActivity(intent);
                                                                } else { // 只往协议
                                                                        try {
                                                                                // Takes the first character after the first comma,
                                                                                // so "x,2ab" gives "2". "x," (no second part) or
                                                                                // "x,,y" (empty second part) makes the index or the
                                                                                // substring throw, and the catch falls back to "1".
                                                                                protocolIndex = url.split(",")[1].substring(0, 1);
                                                                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                                                                // Starts the chain: the question reply (arg1 36)
                                                                                // requests answers, and the answer reply (arg1 37)
                                                                                // requests the paper.
                                                                                requestRiskQuestions(protocolIndex);  // 请求试题信息
                                                                        } catch (Exception e) {
                                                                                protocolIndex = "1";  // 默认协议
                                                                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                                                                requestRiskQuestions(protocolIndex);
                                                                        }
                                                                }
                                                        }
                                                }
                                        }
                                        //---------------------风险测评按钮可点击 强制风险提醒为 1------------------------end
                                        // 下面是风险测评不可点击
                                        String isMutualStatus = app.gpAccountInfo.mBasicInfo.MutualBJ;
                                        // "2": when MutualBJ is "1", the pressed key is first sent
                                        // with sendMutualValue. Then "0" only cancels, "1"/"2" log
                                        // in and "3"/"4" open the risk assessment as in the "1"
                                        // case.
                                        if ("2".equals(forceRiskBJ)) {  //---------------------风险测评按钮不可点击 强制风险提醒为 2---------------------begin
                                                if ("0".equals(button.key)) { // 取消
                                                        // With MutualBJ other than "1", a cancel here does
                                                        // nothing beyond closing the dialog.
                                                        if ("1".equals(isMutualStatus)) { // 互风险不一致则发送 不可下单
                                                                sendMutualValue(button.key);
                                                        }
                                                } else if ("1".equals(button.key) || "2".equals(button.key)) { // 交易
                                                        if ("1".equals(isMutualStatus)) { // 互风险不一致则发送 不可下单
                                                                sendMutualValue(button.key);
                                                                onLoginRequested();
                                                        } else {
                                                                onLoginRequested();
                                                        }
                                                } else if ("3".equals(button.key) || "4".equals(button.key)) { // 风险测评按钮 点击 // 查询地址配置
                                                        String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                                                        if (!TextUtils.isEmpty(url)) {
                                                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                                                        Intent intent = new Intent();
                                                                        intent.setAction("android.intent.action.VIEW");
                                                                        Uri content_url = Uri.parse(url);
                                                                        intent.setData(content_url);
                                                                        startActivity(intent);
                                                                } else { // 只往协议
                                                                        try {
                                                                                protocolIndex = url.split(",")[1].substring(0, 1);
                                                                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                                                                requestRiskQuestions(protocolIndex);  // 请求试题信息
                                                                        } catch (Exception e) {
                                                                                protocolIndex = "1";  // 默认协议
                                                                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                                                                requestRiskQuestions(protocolIndex);
                                                                        }
                                                                }
                                                        }
                                                }
                                        }
                                        //---------------------风险测评按钮不可点击 强制风险提醒为 2---------------------end
                                }
                        });
                        // Uses the tag "riskInfo" with the fragment manager, separate from the
                        // "accounthint" dialog that may come before it.
                        dialog.show(getFragmentManager(), "riskInfo");
                } else {
                        // 没有风险提示，直接登录
                        onLoginRequested();
                }
        }

        /**
         * Passes at once unless safeType is 0 and authCodeMode is 1, so the local captcha is
         * checked only in that combination. An empty input or a mismatch shows a message and
         * fails. A mismatch also draws a new code, so the user must type the fresh one.
         * captchaText is set because initAdapter calls refreshAuthCode whenever authCodeMode is 1.
         */
        private boolean validateAuthCode() {
                if (safeType != 0) {
                        return true;
                }

                String userInput = authCodeEdit.getText().toString().trim();

                if (authCodeMode != 1) {
                        return true;
                }

                if (userInput.length() < 1) {
                        showMessageDialog("请输入验证码!");
                        return false;
                }

                // The match is exact and case-sensitive against the trimmed input. For example,
                // typing " ab12 " matches a code of "ab12".
                if (!captchaText.equals(userInput)) {
                        showMessageDialog("验证码不正确!");
                        refreshAuthCode();
                        return false;
                }

                return true;
        }

        /**
         * Draws a new 4-character code and sets its image as the background of authCodeImage. In
         * debug builds with safeType 0 the field is filled with the code. Outside debug the field
         * is cleared. In debug with any other safeType the field is left as it was.
         */
        private void refreshAuthCode() {
                captchaText = authCodeGenerator.generateCode(4);
                authCodeImage.setBackgroundDrawable(authCodeGenerator.createCaptchaImage(captchaText));
                authCodeGenerator.createCaptchaImage(captchaText).getBitmap().recycle();
                if (QlMobileApp.getInstance().getIsDebug()) {
                        if (safeType == 0) {
                                authCodeEdit.setText(captchaText);
                        }
                } else {
                        authCodeEdit.setText("");
                }
        }

        /**
         * Returns the saved Busines_Code value, which initYybSpinner uses as the initial spinner
         * position.
         */
        private int getBusinessCode() {
                return TextUtils.isEmpty("" + mobileApp.spUtils.getInt("Busines_Code")) ? 0 : mobileApp.spUtils.getInt("Busines_Code");
        }

        /**
         * loginType "1" from the server requires a command password change, and login then
         * completes on reply arg1 25. Any other value marks the stock login as done and finishes
         * at once.
         */
        private void onLoginRequested() {
                if ("1".equals(mobileApp.gpAccountInfo.mBasicInfo.loginType)) { // 修改口令
                        showModifyPwdDialog();
                } else {
                        mobileApp.isGpLogin = true;
                        onLoginSuccess();
                }
        }

        /**
         * Builds the account-type and security-method options from the [login] section of the
         * trade config and applies the saved choices. Each config value is a '|'-separated list of
         * comma-separated fields. An account type takes its label from field 1 and its code from
         * field 2. A security method takes its label from field 1 and its code from field 3. It
         * also stores base/ver as fileVersion, which sendTradeLogin sends.
         */
        private void loadAccountConfig() {
                if (tradeCfg == null) {
                        tradeCfg = mobileApp.getTradeCfg();
                }

                String accountTypeConfig = tradeCfg.getValue("login", "账号类型", "");
                String authTypeConfig = tradeCfg.getValue("login", "安全方式", "");
                String imcVersion = tradeCfg.getValue("base", "ver", "");// 获取下配置文件版本号
                mobileApp.fileVersion = imcVersion;

                // Splitting an empty string still yields one (empty) token, so accountTypes always
                // gets an entry at index 0 and the get(0) fallback below finds one.
                String[] accountTypeTokens = accountTypeConfig.split("\\|");
                accountTypes.clear();
                if (accountTypeTokens.length > 0) {
                        for (int index = 0; index < accountTypeTokens.length; ++index) {
                                TypeOption option = new TypeOption();
                                option.label = StringUtils.extractToken(accountTypeTokens[index], 1, ',');
                                option.code = StringUtils.parseIntAtIndex(accountTypeTokens[index], 2, ',');
                                StringUtils.parseIntAtIndex(accountTypeTokens[index], 3, ',');
                                accountTypes.put(index, option);
                        }
                }

                // -1 means no account type was ever chosen. The first configured option's code is
                // then used.
                int savedAccountType = mobileApp.spUtils.getIntWithDefault("account_type_gp", -1);
                if (savedAccountType == -1) {
                        savedAccountType = accountTypes.get(0).code;
                }
                // The same code-7 rule appears in showAccountTypeDialog, so the label matches
                // whichever path set the type.
                if (savedAccountType == 7) {
                        accountTypeView.setText("账户类型(客户号)");
                } else {
                        accountTypeView.setText("账户类型(资金账号)");
                }
                accountType = savedAccountType;

                String[] authTypeTokens = authTypeConfig.split("\\|");
                authTypes.clear();
                if (accountTypeTokens.length > 0) {
                        for (int index = 0; index < authTypeTokens.length; ++index) {
                                TypeOption option = new TypeOption();
                                option.label = StringUtils.extractToken(authTypeTokens[index], 1, ',');
                                option.code = StringUtils.parseIntAtIndex(authTypeTokens[index], 3, ',');
                                StringUtils.parseIntAtIndex(authTypeTokens[index], 2, ',');
                                authTypes.put(index, option);
                        }
                }

                // Runs after authTypes is rebuilt so that the auth widgets reflect the new option
                // list. The yyb spinner is then rebuilt from the yyb config.
                updateAuthTypeView();
                initYybSpinner();
        }

    /**
     * Moves the current account to the newest history slot. It scans GP_Account0 up to
     * GP_Account<COUNTGP>, removes the first slot whose accName equals the account, appends a
     * fresh slot and stores the new count under GPACCOUNTVELUE. Example: COUNTGP 3 with a match in
     * slot 2 removes slot 2, writes GP_Account4 and saves 4. Removed slots leave gaps, which the
     * null check skips.
     */
    private void saveGpAccount() {
        for (int index = 0; index < mobileApp.COUNTGP + 1; ++index) {
            if (AccountStore.loadAccount(gson, cacheHelper, "GP_Account" + index) == null) {
                continue;
            }
            if (TextUtils.equals(AccountStore.loadAccount(gson, cacheHelper, "GP_Account" + index).accName, account)) {
                AccountStore.removeAccount(cacheHelper, "GP_Account" + index);
                break;
            }
        }
        saveAccountToStorage();
        mobileApp.spUtils.putInt("GPACCOUNTVELUE", mobileApp.COUNTGP);
    }

        /**
         * Configures the auth widgets and sets safeType. With one configured method, that method's
         * code overrides any saved choice and the selector button is hidden only when the code is
         * 0. With several methods, the saved code (or the first code) picks the button label. Code
         * 0 shows the captcha image with a plain numeric field. Any other code hides the image and
         * uses a numeric password field with the text cleared.
         */
        private void updateAuthTypeView() {
                if (authTypes.size() <= 0) {
                        return;
                }

                int savedAuthType = mobileApp.spUtils.getIntWithDefault("auth_code_gp", -1);
                if (savedAuthType == -1) {
                        savedAuthType = authTypes.get(0).code;
                }

                // A lone option fixes the method regardless of the saved auth_code_gp value.
                if (authTypes.size() == 1) {
                        savedAuthType = authTypes.get(0).code;
                        if (authTypes.get(0).code == 0) {
                                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                                authCheckButton.setVisibility(View.GONE);
                                authCodeImage.setVisibility(View.VISIBLE);
                                authCodeEdit.setHint("请输入验证码");
                        } else {
                                authCodeImage.setVisibility(View.GONE);
                                authCheckButton.setVisibility(View.VISIBLE);
                                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                                authCodeEdit.setHint("请口令验证码");
                                authCodeEdit.setText("");
                                authCheckButton.setText(authTypes.get(0).label);
                        }
                } else {
                        // If the saved code matches no option, the button label stays as it was,
                        // but safeType still takes the saved code below.
                        for (int index = 0; index < authTypes.size(); ++index) {
                                if (authTypes.get(index).code == savedAuthType) {
                                        authCheckButton.setText(authTypes.get(index).label);
                                        break;
                                }
                        }
                        if (savedAuthType == 0) {
                                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                                authCodeImage.setVisibility(View.VISIBLE);
                                authCheckButton.setVisibility(View.VISIBLE);
                                authCodeEdit.setHint("请输入验证码");
                        } else {
                                authCodeImage.setVisibility(View.GONE);
                                authCheckButton.setVisibility(View.VISIBLE);
                                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                                authCodeEdit.setHint("请输入口令验证码");
                                authCodeEdit.setText("");
                        }
                }

                safeType = savedAuthType;
        }

        /**
         * Persists the yyb position only when the config requires a yyb. getBusinessCode reads it
         * back on the next initYybSpinner.
         */
        private void saveBusinessCode() {
                if (businessFlag==1) {
                        mobileApp.spUtils.putInt("Busines_Code", businessCode);
                }
        }

        /**
         * COUNTGP is incremented before writing, so each save takes a new slot number one above
         * the previous highest. With a fresh count of 0 the first entry goes to GP_Account1. The
         * entry holds the account, the trade password and one Shares per gdzh in
         * gpAccountInfo.gdzhList.
         */
        private void saveAccountToStorage() {
                mobileApp.COUNTGP++;
                Account gpAccount = new Account();
                String accountName = account;
                String accountPwd = tradePwd;
                gpAccount.accName = accountName;
                gpAccount.accPwd = accountPwd;
                for (AccountInfo.StockHolderInfo holderInfo : mobileApp.gpAccountInfo.gdzhList) {
                        String gdzh = holderInfo.gdzh;
                        Shares shares = new Shares();
                        shares.shaName = gdzh;
                        gpAccount.lst.add(shares);
                }
                AccountStore.saveAccount(gpAccount, gson, cacheHelper, "GP_Account" + mobileApp.COUNTGP);
        }

        /**
         * Stores the current local time, for example "2000-01-31 09:05:00" in the form yyyy-MM-dd
         * HH:mm:ss, encrypted under login_time_gp.
         */
        @SuppressLint("SimpleDateFormat")
        private void saveLoginTime() {
                Date date = new Date();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dateString = formatter.format(date);
                DebugLog.logError("当前时间：" + dateString);
                mobileApp.spUtils.putEncryptedString("login_time_gp", dateString + "");
        }

        /**
         * 初始化营业部Spinner，并设置选中的营业部
         */
        private void initYybSpinner() {
                if (tradeCfg == null) {
                        tradeCfg = mobileApp.getTradeCfg();
                }
                // Only the exact text "yes" enables the yyb row. A missing key defaults to "no".
                String businessFlagStr = tradeCfg.getValue("login", "是否需要设置营业部", "no");
                if (TextUtils.equals(businessFlagStr, "yes")) {
                        businessFlag = 1;
                } else {
                        businessFlag = -1;
                }

                if (businessFlag==1) {
                        yybLayout.setVisibility(View.VISIBLE);
                        // 读取营业部配置
                        yybIni = mobileApp.getTradZtMIniFile();
                        // DepAccount gives the number of entries, read as dep1..depN in
                        // trade_zhongtai. Each non-empty entry keeps field 1 as the name and field
                        // 3 as the code, stored as "name,code". An empty entry leaves its slot
                        // null, and getView renders it blank.
                        int depAccount = yybIni.getInt("trade_zhongtai", "DepAccount", 0);
                        depNames = new String[depAccount];
                        for (int i = 0; i < depAccount; i++) {
                                int j = i + 1;
                                String dep = "dep" + j;
                                String depString = yybIni.getValue("trade_zhongtai", dep, "");
                                if (depString.length() > 0) {
                                        String depName = StringUtils.extractToken(depString, 1, ',');
                                        int depCode = StringUtils.parseIntAtIndex(depString, 3, ',');
                                        depNames[i] = depName + "," + depCode;
                                }
                        }
                        yybAdapter = new YybAdapter();
                        yybSpinner.setAdapter(yybAdapter);
                        // The saved position from the last login is restored. getView records the
                        // yyb code when the spinner draws the selected row.
                        yybSpinner.setSelection(getBusinessCode());
                } else {
                        yybLayout.setVisibility(View.GONE);
                }
        }

        /**
         * Lists each saved addr_trade_gp entry by field 2 of its '|'-separated text. The entry
         * equal to the current gpAddress is marked and preselected. Choosing an entry reconnects
         * with that single address. Nothing is shown when the saved list is null or empty.
         */
        private void showTradeServerChooser() {
                List<String> addr_trade_gp = mobileApp.spUtils.getStringList("addr_trade_gp");
                String mTradegpAddress = mobileApp.mConnectAddress.gpAddress;
                if ((addr_trade_gp != null) && (addr_trade_gp.size() >= 1)) {
                        List<String> results = new ArrayList<>();
                        int selectedIndex = 0;
                        int index = 0;
                        for (String address : addr_trade_gp) {
                                String name = StringUtils.extractToken(address, 2, '|');
                                if (TextUtils.equals(address, mTradegpAddress)) {
                                        name += " (当前连接服务器)";
                                        selectedIndex = index;
                                }
                                results.add(name);
                                index++;
                        }
                        // Set before showing, so that connection failures reported while the
                        // chooser is open do not raise another dialog. A choice or a dismiss
                        // clears it.
                        addressDialogShowing = true;
                        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
                        dialog.setDialogTitle("选择交易服务器");
                        dialog.setData(results, selectedIndex, new SingleChoiceDialog.OnChoiceListener() {
                                @Override
                                public void onChoiceSelected(String name, int index) {
                                        List<String> address = new ArrayList<>();
                                        address.add(addr_trade_gp.get(index));
                                        DebugLog.logInfo("address==选择==>" + address.get(0));
                                        connectTradeServer(address);
                                        addressDialogShowing = false;
                                }
                        });
                        dialog.setOnDismissListener(d -> addressDialogShowing = false);
                        dialog.show();
                }
        }

        /**
         * Shows the command-password form. Each confirm runs modfiyPwd, which validates the fields
         * and sends the change. Success arrives as reply arg1 25.
         */
        private void showModifyPwdDialog() {
                final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);

                final MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
                dialog.setDialogTitle("修改口令");
                dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
                        @Override
                        public void onItemSelected(String name, int position) {
                                // 修改口令。
                                modfiyPwd(view);
                        }
                });
                dialog.show();
        }

        /**
         * Saves the real account (never the masked text) and updates the history slots. It then
         * posts LoginEvent(2, 3) on EventBus, records the login time and yyb position, and
         * finishes the host activity.
         */
        private void onLoginSuccess() {
                mobileApp.spUtils.putEncryptedString("account_gp", account);
                saveGpAccount();
                EventBus.getDefault().post(new LoginEvent(2, 3));
                saveLoginTime();
                saveBusinessCode();

                getActivity().finish();
        }

        /**
         * Checks the three fields in order. Each must be non-empty after trimming, and the new and
         * confirm values must be equal. The first failure shows a toast and stops. On success
         * commandPwd keeps the new value, so the arg1 25 reply can store it. The request is sent
         * with pwdType 4.
         */
        public void modfiyPwd(View view){
                EditText etPwd =  view.findViewById(R.id.et_pwd);
                EditText etNewPwd =  view.findViewById(R.id.et_newPwd);
                EditText etConfirmPwd =  view.findViewById(R.id.et_confirmPwd);

                String pwd = etPwd.getText().toString().trim();
                if (TextUtils.isEmpty(pwd)) {
                        showToast("请输入原密码");
                        return;
                }
                String newPwd = etNewPwd.getText().toString().trim();
                if (TextUtils.isEmpty(newPwd)) {
                        showToast("请输入新密码");
                        return;
                }
                String confirmPwd = etConfirmPwd.getText().toString().trim();
                if (TextUtils.isEmpty(confirmPwd)) {
                        showToast("请输入确认密码");
                        return;
                }
                if (!TextUtils.equals(newPwd, confirmPwd)) {
                        showToast("新密码与确认密码不一致,请重新输入");
                        return;
                }
                commandPwd = newPwd; // 暂存认证口令
                sendModifyPwd(pwd, newPwd, 4);
        }

        /**
         * Both AuthCodeActivity and AccountManageActivity use request code 1, so only the result
         * code tells them apart. Any cancelled result finishes the host activity. Result 577
         * carries the raw account number, which is kept in accountNoRaw while the field shows its
         * masked form with the cursor at the end.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data){
                super.onActivityResult(requestCode, resultCode, data);
                Activity activity = getActivity();
                if (resultCode == Activity.RESULT_CANCELED) {
                        activity.finish();
                }else if (resultCode == 577){ //返回的历史信息
                        accountNoRaw = data.getStringExtra("account_gp_zjzh");
                        userEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
                        userEdit.setSelection(userEdit.getText().toString().trim().length());
                }
        }

        /**
         * Dispatches every click routed here by view id.
         */
        @Override
        public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btn_login_trade) {
                        // Stock login is refused until isTradeLogin is set, as the message says,
                        // by the options login.
                        if (!mobileApp.isTradeLogin) {
                                showDialog("提示", "请先登录期权，然后才可以登录股票。", true);
                                return;
                        }
                        String inputAccount = userEdit.getText().toString().trim();
                        // Both fields are trimmed, so surrounding spaces are never sent.
                        tradePwd = pwdEdit.getText().toString().trim();

                        if (!DeviceInfoUtil.isNetworkAvailable(context)) { // 无网络可用
                                showMessageDialog("请检查网络是否连接!");
                                return;
                        }

                        if (TextUtils.isEmpty(inputAccount)) {
                                showToast("输入账户不能为空！");
                                return;
                        }

                        // 账号名用户名是脱敏过的。如果登录，这里需要拿历史的实际账号名。
                        account = StringUtils.fallbackIfMasked(inputAccount, accountNoRaw);

                        if (TextUtils.isEmpty(tradePwd)) {
                                showToast("输入密码不能为空！");
                                return;
                        }

                        // Runs after the account and password checks, so a wrong captcha is
                        // reported only once both are filled.
                        if (!validateAuthCode()) {
                                return;
                        }

                        // 判断是否具有Manifest.permission.READ_PHONE_STATE权限
                        int checkPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);
                        // Without READ_PHONE_STATE the connect is deferred to
                        // onRequestPermissionsResult under request code 122, which connects
                        // whether or not the permission is granted.
                        if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                                // 申请Manifest.permission.READ_PHONE_STATE权限
                                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                        } else {
                                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                                // Identifiers are kept on the app and copied into the login bean
                                // by sendTradeLogin.
                                mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                                mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                                mobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                                mobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                                connectTradeServer(addressList);
                        }

                } else if (id == com.datong.fz.R.id.layout_logingp_on) {
                        popupWindow = new LoginProgressPopup(getActivity(),1);
                        popupWindow.setAnimationStyle(com.datong.fz.R.style.PopupAnimation);
                        if (popupWindow.isShowing()) {
                                popupWindow.dismiss();
                        } else {
                                popupWindow.showAtLocation(popupAnchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                                popupWindow.isShowing();
                                // The chosen minutes are shown, saved encrypted under
                                // ProgressTimeGP_progress and kept in ProgressTimeGP. initAdapter
                                // restores them on the next open.
                                popupWindow.setListener(new LoginProgressPopup.OnLoginListener(){
                                        @Override
                                        public void onLogin(String minute) {
                                                minuteView.setText(minute + "分钟");
                                                mobileApp.spUtils.putEncryptedString("ProgressTimeGP_progress", minute);
                                                mobileApp.ProgressTimeGP = minute;
                                        }
                                });
                        }
                } else if (id == com.datong.fz.R.id.iv_yyb2) {
                        // The help icon opens the yyb spinner's list, as tapping the spinner
                        // would.
                        yybSpinner.performClick();
                } else if (id == com.datong.fz.R.id.iv_user) { //历史登录用户信息
                        Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                        intent.putExtra("from_which_page_account", 14);
                        // The account manager answers with result 577, which onActivityResult
                        // handles.
                        this.startActivityForResult(intent, 1);
                } else if (id == com.datong.fz.R.id.iv_authCode) {
                        refreshAuthCode();
                } else if (id == com.datong.fz.R.id.iv_accType) {
                        // A list with one option or none has nothing to choose, so no dialog
                        // opens.
                        if (accountTypes.size() <= 1) {
                                return;
                        }
                        showAccountTypeDialog(accountTypes);
                } else if (id == com.datong.fz.R.id.bt_check) {
                        if (authTypes.size() <= 1) {
                                return;
                        }
                        showAuthTypeDialog(authTypes);
                } else if (id == com.datong.fz.R.id.tv_clear) {
                        userEdit.setText("");
                }
        }

        /**
         * Receives a broker choice on the main thread, applies its addresses and config, and saves
         * its code and name so that initBrokers can restore it next time. A null broker is
         * ignored.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(BrokersEvent event) { // 更新服务器配置信息
                BrokersInfo sdkInfo = event.getBrokers();
                if (sdkInfo == null) {
                        return;
                }
                applyBrokers(sdkInfo);

                mobileApp.spUtils.putInt("brokers_code", sdkInfo.qsdm); // 最后一次选择的券商代码
                mobileApp.spUtils.putEncryptedString("brokers_name", sdkInfo.qsName); // 最后一次选择的券商名
        }

        /**
         * 申请权限回调
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                // Only request code 122 is handled. A denial still connects, but with placeholder
                // IMEI/IMSI text and empty ICCID and line number.
                switch (requestCode) {
                        case 122:
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // 同意
                                        mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                                        mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                                        mobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                                        mobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                                        connectTradeServer(addressList);

                                } else {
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
         * Depends on mobileApp and iniFile from getLayoutId. It reads the captcha mode, binds the
         * views, loads COUNTGP (which the history slot logic in saveGpAccount relies on) and
         * attaches the listeners.
         */
        @Override
        public void findViews() {
                rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
                authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
                titleView = rootView.findViewById(R.id.tv_title);
                backView = rootView.findViewById(R.id.tv_back);
                brokerNameView = rootView.findViewById(R.id.tv_qs);
                brokerIcon = rootView.findViewById(R.id.iv_qsicon);
                userEdit = rootView.findViewById(R.id.et_user);
                pwdEdit = rootView.findViewById(R.id.et_pwd);
                accountTypeView = rootView.findViewById(R.id.tv_type);
                loginButton = rootView.findViewById(R.id.btn_login_trade);
                popupAnchor = rootView.findViewById(com.datong.fz.R.id.layout_logingp_on);
                minuteView = rootView.findViewById(com.datong.fz.R.id.tv_logingp_minute);
                yybSpinner = rootView.findViewById(R.id.spinner_yyb);
                TextView yybText = rootView.findViewById(R.id.tv_yyb);
                yybLayout = rootView.findViewById(R.id.rl_yyb_code);
                yybHelpIcon = rootView.findViewById(R.id.iv_yyb2);
                userButton = rootView.findViewById(R.id.iv_user);
                authCodeEdit = rootView.findViewById(R.id.et_authCode);
                authCodeImage=rootView.findViewById(R.id.iv_authCode);
                authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
                clearButton = rootView.findViewById(R.id.tv_clear);

                this.cacheHelper = PreferenceHelper.getInstance(getActivity());
                // 本地保存的账户数量
                mobileApp.COUNTGP=mobileApp.spUtils.getInt("GPACCOUNTVELUE");
                authCheckButton = rootView.findViewById(R.id.bt_check);
                // Shows the clear button only while the account field contains text.
                userEdit.addTextChangedListener(pwdWatcher);
                bindListeners();
        }

        /**
         * Active only when login/qsdm in iniFile is 0; the default -1 returns at once. A saved
         * broker code is restored through applyBrokers, which also rebuilds the addresses and
         * config. Otherwise the user is prompted to pick a broker. The broker row opens the broker
         * picker only while no broker is set or the options login is not done.
         */
        public void initBrokers() {
                if (iniFile.getInt("login", "qsdm", -1) != 0) {
                        return;
                }
                if (mobileApp.spUtils.getInt("brokers_code") != 0) { // 恢复上次选择的券商
                        mobileApp.mBrokersInfo = new BrokersInfo();
                        mobileApp.mBrokersInfo.qsdm = mobileApp.spUtils.getInt("brokers_code");
                        mobileApp.mBrokersInfo.qsName = mobileApp.spUtils.getString2("brokers_name");
                        applyBrokers(mobileApp.mBrokersInfo);
                } else {
                        brokerNameView.setText("请选择券商");
                }
                rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
                if (mobileApp.mBrokersInfo == null || !mobileApp.isTradeLogin) {
                        rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
                }
        }

    /**
     * Assigns mobileApp and iniFile before returning the layout, so it must run before the view
     * and data setup that reads them. With SmsSwitch set to 1 and no saved phone, it starts
     * AuthCodeActivity with request code 1. A cancel there finishes the host through
     * onActivityResult.
     */
    @Override
    public int getLayoutId() {
            mobileApp = app;
            iniFile = mobileApp.getMIniFile();
            // 是否已经绑定手机号
            if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
                    if (TextUtils.isEmpty(mobileApp.spUtils.getString2("phone"))) {
                            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                            intent.putExtra("from_which_page", 10);
                            startActivityForResult(intent, 1);
                    }
            }
            return R.layout.ql_activity_login_gp;
    }

    /**
     * initBrokers runs first, because applyBrokers reloads the trade config and addressList. The
     * other steps then restore the masked account, the captcha and the session minutes.
     */
    @Override
    public void initAdapter() {
            // 初始化基础信息
            initBrokers();
            loadAccountConfig();
            titleView.setText(R.string.ql_gp_trade_login);
            String localAccount = app.spUtils.getString2("account_gp");
            if (!TextUtils.isEmpty(localAccount)) {
                    // The raw number is kept so that a login with the untouched masked text sends
                    // the real account.
                    accountNoRaw = localAccount;
                    userEdit.setText(StringUtils.maskMiddle(localAccount));
                    userEdit.setSelection(userEdit.getText().toString().trim().length());
            }

            if (authCodeMode == 1) {
                    authCodeLayout.setVisibility(View.VISIBLE);
                    refreshAuthCode();
            } else {
                    authCodeLayout.setVisibility(View.GONE);
            }
            String minutes = mobileApp.spUtils.getString2("ProgressTimeGP_progress");
            if (!TextUtils.isEmpty(minutes)) {
                    minuteView.setText(minutes + "分钟");
                    mobileApp.ProgressTimeGP = minutes;
            } else {
                    // With nothing saved, the app's current ProgressTimeGP value is shown.
                    minuteView.setText(mobileApp.ProgressTimeGP + "分钟");
            }
            // Replaces any list set by applyBrokers with the stored one, narrowed to the server
            // chosen earlier when it matches.
            addressList = mobileApp.spUtils.getStringList("addr_trade_gp");
            addressList = filterAddresses(addressList, mobileApp.spUtils.getString2("select_addr_trade_gp")); // 只要本地选择的服务器

    }


        /**
         * One option parsed from a config token: its numeric code and its display label.
         */
        private class TypeOption {
                public int code;
                public String label = "";
        }

        /**
         * Serves the shared depNames array to the yyb spinner. Item and id are both just the
         * position.
         */
        private class YybAdapter extends BaseAdapter {
                public YybAdapter() {
                }

                @Override
                public int getCount() {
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

                /**
                 * Shows the name part of "name,code". Drawing the selected position also records
                 * it in selectedYyb, businessCode (saved later) and the app's yybCode, which the
                 * login bean sends as code_yyb. Entries built by initYybSpinner always contain the
                 * comma, so index 1 holds the code whenever the slot is non-null.
                 */
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                        String[] yybInfo;
                        ViewHolder viewHolder;
                        if (convertView == null) {
                                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                                viewHolder = new ViewHolder();
                                viewHolder.textView = convertView.findViewById(R.id.tv_text);
                                convertView.setTag(viewHolder);
                        } else {
                                viewHolder = (ViewHolder) convertView.getTag();
                        }
                        yybInfo = (depNames[position] == null ? "" : depNames[position]).split(",");
                        if (position == yybSpinner.getSelectedItemPosition() && depNames[position] != null) {
                                selectedYyb = depNames[position];
                                businessCode = position;
                                mobileApp.yybCode = yybInfo[1];
                        }
                        viewHolder.textView.setText(yybInfo[0] + "");
                        return convertView;
                }

                public final class ViewHolder {
                        public TextView textView;
                }
        }

        /**
         * Preselects the option whose code equals safeType, or the first one if none does. On
         * choice it saves the code under auth_code_gp and sets safeType. Code 0 switches to
         * captcha entry with a new code drawn. Any other code switches to password-style numeric
         * entry with the field cleared.
         */
        private void showAuthTypeDialog(final SparseArray<TypeOption> authTypes) {

                int selectedIndex = 0;
                String[] authCodeList = new String[authTypes.size()];
                for (int index = 0; index < authTypes.size(); ++index) {
                        if (authTypes.get(index).code == safeType) {
                                selectedIndex = index;
                        }
                        authCodeList[index] = authTypes.get(index).label;
                }

                MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
                dialog.showListWithSelection(authCodeList, selectedIndex, new MultiFunctionDialog.ItemSelectListener() {
                        @Override
                        public void onItemSelected(String name, int position) {
                                mobileApp.spUtils.putInt("auth_code_gp", authTypes.get(position).code);
                                safeType = authTypes.get(position).code;
                                if (authTypes.get(position).code == 0) {
                                        authCodeImage.setVisibility(View.VISIBLE);
                                        authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                                        authCodeEdit.setHint("请输入验证码");
                                        refreshAuthCode();
                                } else {
                                        authCodeImage.setVisibility(View.GONE);
                                        authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                                        authCodeEdit.setHint("请输入口令验证码");
                                        authCodeEdit.setText("");
                                }
                                authCheckButton.setText(name);
                        }
                });
                dialog.show();

        }

        /**
         * Preselects the option matching accountType, or the first one if none does. On choice it
         * saves the code under account_type_gp and relabels the field using the code-7 rule from
         * loadAccountConfig.
         */
        private void showAccountTypeDialog(final SparseArray<TypeOption> accountTypes) {

                int selectedIndex = 0;
                String[] accountList = new String[accountTypes.size()];
                for (int index = 0; index < accountTypes.size(); ++index) {
                        if (accountTypes.get(index).code == accountType) {
                                selectedIndex = index;
                        }
                        accountList[index] = accountTypes.get(index).label;
                }

                MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
                dialog.showListWithSelection(accountList, selectedIndex, new MultiFunctionDialog.ItemSelectListener() {
                        @Override
                        public void onItemSelected(String name, int position) {
                                mobileApp.spUtils.putInt("account_type_gp", accountTypes.get(position).code);
                                accountType = accountTypes.get(position).code;
                                if (accountTypes.get(position).code == 7) {
                                        accountTypeView.setText("账户类型(客户号)");
                                } else {
                                        accountTypeView.setText("账户类型(资金账号)");
                                }
                        }
                });
                dialog.show();
        }

        /**
         * Only afterTextChanged does work. It keeps the clear button in step with whether the
         * field is empty.
         */
        private TextWatcher pwdWatcher = new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                        if (s.length() > 0) {
                                clearButton.setVisibility(View.VISIBLE);
                        } else {
                                clearButton.setVisibility(View.GONE);
                        }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
        };

        // 点击券商栏进入券商选择页
        private View.OnClickListener brokerClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        // Ignores clicks from any view other than the rl_account row.
                        if (view.getId() == R.id.rl_account) {
                                startActivity(new Intent(context, QLSelectBrokersActivity.class));
                        }
                }
        };

        /**
         * Each listener routes to onClick, which decides by view id.
         */
        protected void bindListeners() {
                backView.setOnClickListener(this);
                loginButton.setOnClickListener(this);
                popupAnchor.setOnClickListener(this);
                yybLayout.setOnClickListener(this);
                yybHelpIcon.setOnClickListener(this);
                userButton.setOnClickListener(this);
                userButton.setOnClickListener(this);
                authCodeImage.setOnClickListener(this);
                rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
                authCheckButton.setOnClickListener(this);
                clearButton.setOnClickListener(this);
        }

        /**
         * Shows the loading indicator, builds the app's trade connection from the given addresses
         * and points its handler here so that replies reach handleResultMessage. With no
         * connection it reports this and stops. The login itself is sent only when reply 100 with
         * arg1 0 arrives.
         */
        private void connectTradeServer(List<String> addresses) {
                // A connect attempt means the chooser is closed, so failure dialogs may show
                // again.
                addressDialogShowing = false;
                showLoading("登录中，请稍侯...");
                mobileApp.initGpTradeNet(addresses);
                if (mobileApp.mTradegpNet == null) { // 还是null的话，这里就退出即可
                        showToast("无股票交易连接地址");
                        dismissLoading();
                        return;
                }
                mobileApp.mTradegpNet.setHandler(handler);
                DebugLog.logInfo(TAG, "是否断开连接：" + mobileApp.mTradegpNet.checkWorker());
                // checkWorker false leads to connectWithVersion. Otherwise connectTrade is called
                // with a fixed string.
                if (!mobileApp.mTradegpNet.checkWorker()) {
                        mobileApp.mTradegpNet.connectWithVersion();
                } else {
                        mobileApp.mTradegpNet.connectTrade("20090514.01");
                }
        }

        /**
         * Sends the pressed risk-dialog key as mutualValue, together with the account's ZJZH and
         * stored password. The handler is reset first so that the reply reaches this fragment.
         */
        private void sendMutualValue(String mutual){
                app.mTradegpNet.setHandler(handler);
                SdxInfo info=new SdxInfo();
                info.zjzh=app.gpAccountInfo.mBasicInfo.ZJZH;
                info.tradePwd=app.gpAccountInfo.mBasicInfo.PassWord;
                info.mutualValue=mutual;
                app.mTradegpNet.querySdxG(info);
        }

        /**
         * First step of the questionnaire chain. The reply arrives as arg1 36.
         */
        private void requestRiskQuestions(String protocolIndex) { // 请求试题
                app.mTradegpNet.setHandler(handler);
                SdxInfo info=new SdxInfo();
                info.zjzh=app.gpAccountInfo.mBasicInfo.ZJZH;
                info.tradePwd=app.gpAccountInfo.mBasicInfo.PassWord;
                info.ProtocalIndex=protocolIndex;
                app.mTradegpNet.querySdxE(info);
        }

    /**
     * Second step, called from the arg1 36 reply. The answers arrive as arg1 37.
     */
    private void requestRiskAnswers(String protocolIndex) {
            // 请求答案
            app.mTradegpNet.setHandler(handler);
            SdxInfo info=new SdxInfo();
            info.zjzh=app.gpAccountInfo.mBasicInfo.ZJZH;
            info.tradePwd=app.gpAccountInfo.mBasicInfo.PassWord;
            info.ProtocalIndex=protocolIndex;
            app.mTradegpNet.querySdxD(info);
    }

    /**
     * Last step, called from the arg1 37 reply. The paper arrives as arg1 39 and opens
     * RiskCheckActivity.
     */
    private void requestRiskPaper(String protocolIndex) {
            // 请求问卷
            app.mTradegpNet.setHandler(handler);
            SdxInfo info=new SdxInfo();
            info.zjzh=app.gpAccountInfo.mBasicInfo.ZJZH;
            info.tradePwd=app.gpAccountInfo.mBasicInfo.PassWord;
            info.ProtocalIndex=protocolIndex;
            app.mTradegpNet.querySdxB(info);
    }

    /**
     * Does nothing while the server chooser is open. Otherwise it replaces any visible message
     * dialog with a new one whose OK opens the server chooser. Exceptions while showing are only
     * logged.
     */
    private void showConnectFailDialog(String message) {
            if(addressDialogShowing){
                    return;
            }
            try {
                    if (messageDialog != null && messageDialog.isShowing()) {
                            messageDialog.cancel();
                            messageDialog.dismiss();
                            messageDialog = null;
                    }
                    messageDialog = new DialogUtils(context, "提示", message, null, true);
                    messageDialog.setonClick(new IClickCallBack() {
                            @Override
                            public void onClickCancel() {
                                    messageDialog.dismiss();
                            }

                            @Override
                            public void onClickOk() {
                                    showTradeServerChooser();
                                    messageDialog.dismiss();
                            }
                    });
                    messageDialog.show();
            } catch (Exception e) {
                    DebugLog.logError(TAG + "--->" + "DialogShow:" + e.toString());
            }
    }

        /**
         * Uses ZJZH and the PassWord stored at login, so it must run after a successful login. The
         * reply is arg1 25.
         */
        private void sendModifyPwd(String pwd, String newPwd, int pwdType) {
                mobileApp.mTradegpNet.setHandler(handler);
                ModfiyPwdBean bean = new ModfiyPwdBean();
                bean.zjzh=mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
                bean.tradePwd=mobileApp.gpAccountInfo.mBasicInfo.PassWord;
                bean.pwd=pwd;
                bean.newPwd=newPwd;
                bean.pwdType=pwdType;
                mobileApp.mTradegpNet.changePassword(bean);
        }

        /**
         * Counts matches by restarting the search one character after each hit. The -2 start value
         * makes the first search begin at index 0. Example: "addr1=a|addr2=b|" with "|" gives 2.
         * Callers pass only "|".
         */
        private int countOccurrences(String ParentContent,String ChildContent) {
                int lastIndex = -2;
                int count = 0;
                while(lastIndex!=-1) {
                        if (lastIndex==-2) {
                                lastIndex = -1;
                        }
                        lastIndex = ParentContent.indexOf(ChildContent,lastIndex+1);
                        if (lastIndex!=-1) {
                                count++;
                        }
                }
                return count;
        }

        /**
         * Handles the replies posted to the handler that every request sets on the trade
         * connection.
         */
        @Override
        public void handleResultMessage(Message message) {
                switch (message.what) {
                        case 102: // 业务查询结果
                                if (message.obj instanceof String) {
                                        String failMsg=(String) message.obj;
                                        // Retries only for qsdm 34, and only once, because
                                        // safeType becomes 1 and the check then fails. The loading
                                        // indicator stays up during the retry.
                                        if (app.getMIniFile().getInt("login", "qsdm", 0)==34 && failMsg.contains("您的账户已做过机器绑定") && safeType != 1) { // 账户已绑定机器时改用安全方式 1 重新登录
                                                DebugLog.logError("您的账户已做过机器绑定");
                                                safeType = 1;
                                                loginTradeAsync(account,tradePwd, accountType);
                                                return;
                                        }
                                        dismissLoading();
                                        if (failMsg.contains("连接交易服务器失败")) {
                                                showConnectFailDialog("连接交易服务器失败!");
                                                return;
                                        }
                                        // Avoids stacking a message on top of a visible
                                        // connect-fail dialog.
                                        if (messageDialog==null || !messageDialog.isShowing()) {
                                                showMessageDialog((String) message.obj);
                                        }
                                }
                                // Reached for non-string results and plain failure messages. The
                                // retry and connect-fail returns above skip the new captcha.
                                refreshAuthCode();
                                break;
                        // Clears isGpLogin. arg1 1 is reported as a server connection failure, and
                        // any other value toasts the message text.
                        case 107:
                                app.isGpLogin = false;
                                dismissLoading();
                                if (message.arg1 != 1) {
                                        if (message.obj instanceof String) {
                                                showToast((String) message.obj);
                                        }
                                } else {
                                        showConnectFailDialog("连接交易服务器失败!");
                                }
                                refreshAuthCode();
                                break;
                        case 205: // 连接失败
                                dismissLoading();
                                // A lost network gets a toast instead of the server chooser.
                                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                                        showConnectFailDialog("连接交易服务器失败!");
                                } else {
                                        Toast.makeText(context,"网络连接异常,请检查网络",Toast.LENGTH_SHORT).show();
                                }
                                refreshAuthCode();
                                break;
                        case 100:
                                int arg1 = message.arg1;
                                // The password is re-read from the field. The auth field text is
                                // kept as commandPwd and stored as CommandPassWord after login.
                                if (arg1 == 0) { // 连接服务器成功，发送登录
                                        tradePwd = pwdEdit.getText().toString().trim();
                                        String authCode = authCodeEdit.getText().toString().trim();
                                        commandPwd = authCode;   // 暂存验证口令
                                        loginTradeAsync(this.account,this.tradePwd, accountType);
                                } else if (arg1 == 1) { // 登录成功
                                        dismissLoading();
                                        mobileApp.gpAccountInfo.mBasicInfo.safeType = safeType;
                                        mobileApp.gpAccountInfo.mBasicInfo.accountType = accountType;
                                        mobileApp.gpAccountInfo.mBasicInfo.PassWord = tradePwd;
                                        mobileApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                                        if (app.gpSdxEnable) {
                                                String hintStr = app.gpAccountInfo.mBasicInfo.AccountHint;
                                                if (!TextUtils.isEmpty(hintStr)) {
                                                        Bundle args = new Bundle();
                                                        args.putString("dialog_content", hintStr);
                                                        args.putString("dialog_button", getString(R.string.ql_ok));
                                                        SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
                                                        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                                                @Override
                                                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                                                        dialog.dismiss();
                                                                        showRiskInfoDialog();
                                                                }
                                                        });
                                                        dialog.show(getFragmentManager(), "accounthint");
                                                } else {
                                                        showRiskInfoDialog();
                                                }

                                        } else {
                                                onLoginRequested();
                                        }
                                } else if (arg1 == 25) { // 更改认证口令 成功则登录成功
                                        showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                                        mobileApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd; //认证口令保存
                                        mobileApp.isGpLogin = true;
                                        onLoginSuccess();
                                        saveLoginTime();
                                        saveBusinessCode();
                                        getActivity().finish();
                                }else if (arg1 == 36){ // 风险测评 试题信息 返回
                                        DebugLog.logError(TAG,"handlerRecvMsg: 取试题信息成功");
                                        RecordSet itemSet = (RecordSet) message.obj;

                                        riskQuestions.clear();
                                        int itemCount = itemSet.getCount();
                                        for (int i = 0; i < itemCount; ++i) {
                                                itemSet.getNumber(i);

                                                int questionNo = itemSet.getLength(0x2AA);

                                                String choiceLine = itemSet.getText(0x2AD);

                                                int questionType = itemSet.getLength(0x2AB);

                                                RiskCheckData questionEntity = new RiskCheckData();
                                                questionEntity.questNo = questionNo;
                                                questionEntity.orderNum = i + 1;
                                                questionEntity.questType = questionType; // 多选还是单选
                                                questionEntity.title = questionEntity.orderNum + "、" + choiceLine;
                                                riskQuestions.add(questionEntity);
                                        }
                                        requestRiskAnswers(protocolIndex); // 取试题答案
                                }else if (arg1 == 37){ // 风险测评 答案信息 返回
                                        DebugLog.logError(TAG,"handlerRecvMsg: 取取答案信息成功");
                                        RecordSet itemSet = (RecordSet) message.obj;
                                        int itemCount = itemSet.getCount();
                                        for (int i = 0; i < itemCount; ++i) {
                                                itemSet.getNumber(i);

                                                int questionNo = itemSet.getLength(0x2AA);

                                                String answerTitle = itemSet.getText(0x2AF);
                                                RiskCheckData toModify = RiskCheckData.getDataFromQuestNo(questionNo, riskQuestions);
                                                if (toModify!=null) {
                                                        toModify.chooseItem.add(answerTitle);
                                                }
                                        }
                                        requestRiskPaper(protocolIndex); // 取试卷
                                }else if (arg1 == 39){ // 风险测评 试卷信息 返回
                                        DebugLog.logError(TAG,"handlerRecvMsg: 取试卷信息成功");
                                        RecordSet itemSet = (RecordSet) message.obj;
                                        String paperTitle = itemSet.getText(0x2B5);
                                        // 跳转到问卷界面
                                        try {
                                                Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                                Bundle args = new Bundle();
                                                args.putString("paper_title", paperTitle);
                                                args.putString("protical_index", protocolIndex);
                                                args.putInt("from_where", 2); // 来自于登录
                                                args.putSerializable("paper_item", (Serializable) riskQuestions);
                                                intent.putExtras(args);
                                                getActivity().startActivity(intent);

                                        } catch (Exception e1) {
                                                e1.printStackTrace();
                                        }
                                }
                                break;
                }
        }

        /**
         * 只保留包含本地所选服务器的第一个地址，没有则返回全部地址
         */
        private List<String> filterAddresses(List<String> riskAddrList, String selectAddr) {
                List<String> filteredAddrList = new ArrayList<>();
                // Example: list ["A|x", "B|y"] with selection "B" returns ["B|y"]. An empty
                // selection, or one that matches nothing, returns the input list itself.
                if (!TextUtils.isEmpty(selectAddr)) {
                        for (String addr : riskAddrList) {
                                if (addr.contains(selectAddr)) {
                                        filteredAddrList.add(addr);
                                        break;
                                }
                        }
                }
                return filteredAddrList.size() == 0 ? riskAddrList : filteredAddrList;
        }

        /**
         * Shows the broker name and its appicon_<qsdm> mipmap, or login_icon when no such resource
         * exists. It then collects the addresses naming the broker from the stored addr_list and
         * the bundled brokers.cfg, skipping entries that contain 期权, and saves them as
         * addr_trade_gp. The HashSet removes duplicates and leaves the order unspecified. Finally
         * it reloads the trade config and the account options.
         */
        private void applyBrokers(BrokersInfo brokers) { // 这个地方更新服务器连接的地址以及更新其他信息
                brokerNameView.setText(brokers.qsName);
                app.mBrokersInfo = brokers;
                String imgName = "appicon_" + brokers.qsdm;
                int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
                DebugLog.logInfo(TAG, "imgId:" + imgId);
                brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
                Set<String> addrSet = new HashSet<>();
                String serverAddrList = app.spUtils.getString2("addr_list");
                if (!TextUtils.isEmpty(serverAddrList)) {
                        DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
                        int serverAddrCount = countOccurrences(serverAddrList, "|");
                        // Reads addr1..addrN, one per '|' counted, and stops at the first index
                        // with no value.
                        for (int i = 1; i <= serverAddrCount; i++) {
                                String serveraddr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                                if (TextUtils.isEmpty(serveraddr)) {
                                        break;
                                }
                                if (serveraddr.contains(brokers.qsName)) {
                                        if (serveraddr.contains("期权")) {
                                                continue;
                                        }
                                        DebugLog.logInfo(TAG, "serveraddr:" + serveraddr);
                                        addrSet.add(serveraddr);
                                }
                        }
                }

                IniFile localCfg = new IniFile();
                String localContent = localCfg.readAsset(context, "brokers.cfg");
                localCfg.parse(localContent);
                String localAddrList = localCfg.getValue("addr_list", "add", "");
                DebugLog.logInfo(TAG, "addrList=" + localAddrList);
                int localAddrCount = countOccurrences(localAddrList, "|");
                for (int i = 1; i <= localAddrCount; i++) {
                        String localaddr = StringUtils.extractField(localAddrList, "addr" + i, '=', ',');
                        if (TextUtils.isEmpty(localaddr)) {
                                break;
                        }
                        if (localaddr.contains(brokers.qsName)) {
                                if (localaddr.contains("期权")) { // 去除交易配置中期权交易地址
                                        continue;
                                }
                                DebugLog.logInfo(TAG, "localaddr:" + localaddr);
                                addrSet.add(localaddr);
                        }
                }

                final List<String> riskAddrList = new ArrayList<>();
                riskAddrList.addAll(addrSet);

                for (String addr : riskAddrList) {
                        DebugLog.logInfo(TAG, "Final addr--->" + addr);
                }
                // Saved before filtering, so the server chooser lists every candidate.
                app.spUtils.putStringList(riskAddrList, "addr_trade_gp");
                addressList = filterAddresses(riskAddrList, mobileApp.spUtils.getString2("select_addr_trade_gp"));
          DebugLog.logInfo(TAG, "读取配置文件:trade_server" + brokers.qsdm + ".ini");
                app.resetConfigurationFile();
                tradeCfg = app.getTradeCfg();
                loadAccountConfig();
        }

    /**
     * Looks up the device IP and sends the login from a CallbackUtil callback. The outcome arrives
     * through the handler as reply 100 with arg1 1, or as an error code.
     */
    public void loginTradeAsync(final String account, final String tradePwd, final int accountType) {
            CallbackUtil.execute(new CallbackUtil.Callback() {
                    @Override
                    public void run() {
                            String ip = DeviceInfoUtil.getIpAddress();
                            sendTradeLogin(account, tradePwd, accountType, ip);
                    }
            });
    }

    /**
     * Fills the login bean from the arguments, the saved phone, the device identifiers captured
     * before connecting, the yyb code, the device model and OS release, and the config file
     * version. safePwd carries the auth field only when safeType is 4. The whole bean is also
     * saved as encrypted JSON under gplogin_info.
     */
    private void sendTradeLogin(String account, String tradePwd, int tradeAccountType, String ip) {
            mobileApp.mTradegpNet.setHandler(handler); // 初始化登录参数
            TradeLoginBean bean = new TradeLoginBean();
            bean.type=tradeAccountType;
            bean.att=0;
            bean.market=0;
            bean.account=account;
            bean.tradePwd=tradePwd;
            bean.phone=mobileApp.spUtils.getString2("phone");
            bean.ip=ip;
            bean.mac=DeviceInfoUtil.getMacAddress2(getActivity());
            bean.imei=mobileApp.IMEI;
            bean.imsi=mobileApp.IMSI;
            bean.iccid=mobileApp.ICCID;
            bean.lineNumber=mobileApp.LINENUMBER;
            bean.version = "V5.4.0.63(20210309)";
            bean.code_yyb=mobileApp.yybCode; // 营业部代码
            bean.phoneOs=Build.MODEL+","+Build.VERSION.RELEASE;
            if (safeType==4) { // 安全方式为 4 时需要传口令
                    bean.safeType=safeType;
                    bean.safePwd=authCodeEdit.getText().toString().trim();
            }else{
                    bean.safeType=safeType;
                    bean.safePwd="";
            }

            bean.fileVersion=mobileApp.fileVersion;
            app.mTradegpNet.login(bean);
            app.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(bean));
    }

}
