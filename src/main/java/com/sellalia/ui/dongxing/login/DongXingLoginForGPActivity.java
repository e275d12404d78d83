/*
 * Drives a stock-trading login screen: it loads the broker, account types, security methods and
 * branch list from configuration, checks the typed account, password and captcha, then connects
 * and logs in through app.mTradegpNet. Every network reply comes back into onMessage through the
 * shared handler, and each reply type moves the flow on: connect, then login, then optional hint
 * and risk dialogs, then doLogin and startTradeSession. startTradeSession saves the account and
 * routes according to the caller's fromWhere. A side chain fetches risk questions, answers and a
 * paper, and opens RiskCheckActivity with them. Fields such as account, password, safeType,
 * accountType, addrList and protocolIndex carry state between these steps, and initParams looks up
 * views in the layout that initData sets.
 */
package com.sellalia.ui.dongxing.login;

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
import com.sellalia.login.LoginEvent;
import com.sellalia.login.LoginForGPActivity;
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

/**
 * Activity that owns the whole login flow and is its own click listener; BaseActivity supplies
 * app, iniFile, handler, activity, appContext and the init hooks overridden here.
 */
public class DongXingLoginForGPActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Preference store handed to AccountStore; saved accounts live in it under the keys
     * "GP_Account" followed by a slot number.
     */
    public PreferenceHelper fileStore;
    public Gson gson = new Gson();
    LoginProgressPopup minutePopup;
    /**
     * Ini file that setupBusinessSpinner reads the branch list from; it is only fetched when a
     * branch must be chosen.
     */
    protected IniFile zhongtaiIni;
    /**
     * The tag comes from LoginForGPActivity, so log lines from this class appear under that
     * class's simple name.
     */
    private static final String LOG_TAG = LoginForGPActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance; setupBusinessSpinner refills it and YybAdapter
     * reads it. Each entry has the form "name,code", and a slot stays null when its config value
     * is empty.
     */
    private static String[] yybNames = null;
    /**
     * Caller code taken from the "from_which_page" extra, with -1 when absent; it decides what
     * startTradeSession and setCancelResult do.
     */
    private int fromWhere = -1;
    private TextView titleView;
    private TextView backView;
    private TextView brokersName;
    private ImageView brokersIcon;
    private EditText accountEdit;
    private EditText pwdEdit;
    private TextView accTypeView;
    private Button loginButton;
    private LinearLayout minuteLayout;
    private TextView minuteText;
    private RelativeLayout yybLayout;
    private Spinner yybSpinner;
    private ImageView yybIcon;
    private ImageView userIcon;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private RelativeLayout authCodeLayout;
    /**
     * Text of the captcha currently drawn; checkAuthCode compares the user's input against it.
     */
    private String authCode;
    private Button authCheckButton;
    /**
     * Account actually sent to the server; onClick resolves it from the typed text or from
     * zjzhAccount when the field shows a masked value.
     */
    private String account;
    /**
     * Full account kept behind the masked text shown in accountEdit; it is set in initListener and
     * by result 577 from the account manager.
     */
    private String zjzhAccount;
    private String password;
    private int accountType;
    /**
     * Selected security method. Type 0 means the locally drawn captcha, which checkAuthCode
     * verifies. Type 4 sends the auth field text as safePwd in doTradeLogin. A reply 102 handler
     * can switch it to 1 and retry.
     */
    private int safeType;
    private QlMobileApp mobileApp;
    /**
     * Command password that onMessage copies into BasicInfo after login, or the new one set by
     * modfiyPwd for reply 25.
     */
    private String commandPwd;
    private TextView clearText;
    /**
     * Addresses handed to connectTrade, already narrowed by filterAddresses to the saved selection
     * when one matches.
     */
    private List<String> addrList;
    private DialogUtils tipDialog;
    /**
     * True while the server picker is open; showTip returns early in that state so a failure tip
     * cannot cover the picker.
     */
    private boolean addrSelecting;

    /**
     * Only a caller with fromWhere 2 gets a RESULT_CANCELED result; every other caller is told
     * through an EventBus LoginEvent(0).
     */
    private void setCancelResult() {
        if (fromWhere == 2) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            EventBus.getDefault().post(new LoginEvent(0));
        }
    }

    /**
     * Called once login is accepted. It records the account and saves it to the account slots
     * before routing. Callers 2 and 9 get RESULT_OK, 10 gets result 988, 5 and 14 open a new
     * screen, and 18 first requires the two accounts to match.
     */
    private void startTradeSession() {
        DebugLog.logInfo(LOG_TAG,"fromWhere:"+fromWhere);
        app.spUtils.putString("account_gp", account);
        saveAccount();
        if (fromWhere == 2) {
            setResult(Activity.RESULT_OK);
        } else if (fromWhere == 3) {
            finish();
        } else if (fromWhere == 5) {
            Intent intent = new Intent(this, LockUnlockActivity.class);
            startActivity(intent);
        } else if (fromWhere == 10) {
            setResult(988);
        } else if (fromWhere == 9) {
            setResult(Activity.RESULT_OK);
        } else if (fromWhere == 14) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 1);
            startActivity(intent);
        } else if (fromWhere == 18) {
            // Both app.qqAccountInfo and app.gpAccountInfo must carry the same NAME. On mismatch
            // the login flag is cleared, pending network work is cancelled and the method returns,
            // so the time and branch are not saved and the screen stays open.
            if (!TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME, app.gpAccountInfo.mBasicInfo.NAME)) {
                showToastMessage("期权与股票账户不一致");
                app.isGpLogin = false;
                app.mTradegpNet.cancelPending();
                return;
            }
            Intent intent = getIntent();
            // Reuses this activity's own intent, with all its extras, to start the next screen.
            intent.setClass(this, QLPolicyTradeActivity.class);
            startActivity(intent);
        }
        // Runs for every fromWhere except a failed 18 check; finish() then closes the login
        // screen, including after the early finish() for caller 3.
        saveLoginTime();
        saveBusinessCode();
        finish();
    }

    /**
     * Shown after a successful login when the account info carries risk text. With empty RiskInfo
     * the login goes straight to doLogin. Otherwise a dialog built from RiskInfo and the
     * MutualInfo button spec asks the user, and ForceRiskBJ decides what each button key does.
     */
    private void showRiskInfo() {
        String alertMsg = mobileApp.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(alertMsg)) {
            // 风险提示
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", alertMsg);
            bundle.putString("dialog_button", mobileApp.gpAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            String forceRiskBJ = mobileApp.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    // An empty or "0" ForceRiskBJ treats key "0" as declining and returns; any
                    // other key logs in. The return also keeps the handler from reaching the later
                    // blocks.
                    if (TextUtils.isEmpty(forceRiskBJ) || "0".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {
                            return;
                        }
                        doLogin();
                    }
                    // ForceRiskBJ "1": key "0" does nothing, keys "1" and "2" log in, and keys "3"
                    // and "4" open the QQBIniURL target instead of logging in.
                    if ("1".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {
                            return;
                        }
                        if ("1".equals(button.key) || "2".equals(button.key)) {
                            doLogin();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {  // 签订的相关协议及办法
                            // 跳转到相关的协议或者取的题目
                            String qqbIniURL = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqbIniURL)) {
                                // A value starting with http opens in an external viewer via
                                // ACTION_VIEW. Otherwise it must hold a comma with a non-empty
                                // second field, whose first character becomes protocolIndex; for
                                // "a,7x" that is "7".
                                if (qqbIniURL.toLowerCase().startsWith("http") || qqbIniURL.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(qqbIniURL));
                                    startActivity(intent);
                                } else { // 风测链接
                                    // Stored in the field because the reply 36 and 37 handlers
                                    // pass the same index on to the next request.
                                    protocolIndex = qqbIniURL.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(LOG_TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskQuestions(protocolIndex);
                                }
                            }
                        }
                    }

                    String mutualBj = mobileApp.gpAccountInfo.mBasicInfo.MutualBJ;
                    // ForceRiskBJ "2" behaves like "1", except that when MutualBJ is "1" the
                    // pressed key is also reported through sendMutualInfo, even for key "0", which
                    // still does not log in.
                    if ("2".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(mutualBj)) {
                                sendMutualInfo(button.key);
                            }
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            if ("1".equals(mutualBj)) {
                                sendMutualInfo(button.key);
                                doLogin();
                            } else {
                                doLogin();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {  // 签订的相关协议及办法
                            // 跳转到相关的协议或者取的题目
                            String qqbIniURL = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqbIniURL)) {
                                if (qqbIniURL.toLowerCase().startsWith("http") || qqbIniURL.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(qqbIniURL));
                                    startActivity(intent);
                                } else { // 风测链接
                                    protocolIndex = qqbIniURL.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(LOG_TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskQuestions(protocolIndex);     // 取题
                                }
                            }
                        }
                    }
                }
            });
            // The tag "riskInfo" identifies this fragment in the support fragment manager.
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            doLogin();
        }
    }

    private int needBranch = -1;               //是否需要设置营业部(-1-不需要，1-需要)
    /**
     * Last "name,code" entry that YybAdapter rendered as the selected row.
     */
    private String currentYyb = "";
    /**
     * Spinner position of the selected branch; saveBusinessCode persists it under "Busines_Code"
     * and getBusinessCode restores it.
     */
    private int yybIndex = -1;
    private YybAdapter yybAdapter = null;
    /**
     * Read from iniFile section "LoginAuthCode", key "authcode", default 0; only 1 shows the
     * captcha row and turns on the local captcha check.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator captchaUtils = new CaptchaGenerator();
    /**
     * Fetched lazily from app.getTradeCfg(); applyBroker replaces it after
     * app.resetConfigurationFile() so the broker's own login options load.
     */
    private IniFile tradeCfg = null;

    /**
     * A loginType of "1" makes the user change the command password before the session starts. In
     * that case the session begins only when reply 25 arrives in onMessage.
     */
    private void doLogin() {
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showCommandPwdDialog();
        } else {
            app.isGpLogin = true;
            startTradeSession();
        }
    }

    /**
     * Returns true without checks unless safeType is 0 and authCodeMode is 1. In that case the
     * input must be non-empty and equal the drawn code exactly, case included. A wrong entry draws
     * a new code, so the user must read the new image.
     */
    private boolean checkAuthCode() {// 检测登录验证码
        if (safeType != 0) return true;
        String inputCode = authCodeEdit.getText().toString().trim();
        if (authCodeMode != 1) return true;
        if (inputCode.length() < 1) {
            showToast("请输入验证码!");
            return false;
        }
        if (!authCode.equals(inputCode)) {
            showToast("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    /**
     * Draws a new 4-character code as the image background. A debug build prefills the field only
     * for safeType 0, while a release build always empties it, so a failed attempt never leaves
     * old input behind.
     */
    private void refreshAuthCode() {
        authCode = captchaUtils.generateCode(4);
        authCodeIcon.setBackgroundDrawable(captchaUtils.createCaptchaImage(authCode));
        captchaUtils.createCaptchaImage(authCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) authCodeEdit.setText(authCode);
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Gives the branch position saved by saveBusinessCode, which setupBusinessSpinner uses as the
     * spinner's first selection.
     */
    private int getBusinessCode() {
        String yyb = "" + app.spUtils.getInt("Busines_Code");
        return (TextUtils.isEmpty(yyb)) ? 0 : app.spUtils.getInt("Busines_Code");
    }

    /**
     * Configures the security row from authCodes and leaves safeType untouched when the list is
     * empty. With several options the saved "auth_code_gp" choice wins, falling back to the first
     * option, and the selector button shows its label. With a single option the saved choice is
     * ignored and that option is used.
     */
    private void updateAuthCodeView() {
        if (authCodes.size() > 0) {
            int mCurType = app.spUtils.getInt("auth_code_gp", -1);
            if (mCurType == -1) mCurType = authCodes.get(0).type;

            if (authCodes.size() != 1) {
                for (int i = 0; i < authCodes.size(); i++) {
                    if (authCodes.get(i).type == mCurType) {
                        authCheckButton.setText(authCodes.get(i).label);
                        break;
                    }
                }
                // Type 0 shows the captcha image with plain digits; every other type hides the
                // image and asks for a hidden numeric code.
                if (mCurType == 0) { // 验证码
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            } else {
                mCurType = authCodes.get(0).type;
                if (authCodes.get(0).type == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // A single captcha option has nothing to switch to, so the selector button is
                    // hidden.
                    authCheckButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    authCheckButton.setText(authCodes.get(0).label);
                }
            }
            // The chosen type becomes safeType, which checkAuthCode and doTradeLogin read later.
            safeType = mCurType;
        }
    }

    /**
     * Reads the "login" section of the trade config. "账号类型" and "安全方式" each hold entries separated
     * by '|', each entry split on ','. Account types take field 1 as label and field 2 as type,
     * security methods field 1 and field 3. The lists are then applied to the view, and the branch
     * spinner is refreshed.
     */
    private void loadLoginConfig() {
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();

        String strAccType = tradeCfg.getValue("login", "账号类型", "");
        String strAuthCode = tradeCfg.getValue("login", "安全方式", "");
        // Kept on app so doTradeLogin can send it as fileVersion.
        app.fileVersion = tradeCfg.getValue("base", "ver", "");

        // 加载账号类型
        String[] accTypeArr = strAccType.split("\\|");
        accTypes.clear();
        if (accTypeArr.length > 0) {
            for (int i = 0; i < accTypeArr.length; i++) {
                LoginOption option = new LoginOption();
                option.label = StringUtils.extractToken(accTypeArr[i], 1, ',');
                option.type = StringUtils.parseIntAtIndex(accTypeArr[i], 2, ',');
                // The parsed value is discarded; only label and type are kept.
                StringUtils.parseIntAtIndex(accTypeArr[i], 3, ',');
                accTypes.put(i, option);
            }
        }
        // A saved "account_type_gp" choice overrides the first configured type. Type 7 gets the
        // first label text, and any other type gets the second.
        int mCurType = app.spUtils.getInt("account_type_gp", -1);
        if (mCurType == -1)
            mCurType = accTypes.get(0).type;
        if (mCurType == 7) {
            accTypeView.setText("账户类型(客户号)");
        } else {
            accTypeView.setText("账户类型(资金帐号)");
        }
        accountType = mCurType;

        // 加载验证码配置
        String authCodes[] = strAuthCode.split("\\|");
        this.authCodes.clear();
        // Guarded by the account-type array length; that array always has at least one element, so
        // the security entries are always parsed.
        if (accTypeArr.length > 0) {
            for (int i = 0; i < authCodes.length; i++) {
                LoginOption option = new LoginOption();
                option.label = StringUtils.extractToken(authCodes[i], 1, ',');
                option.type = StringUtils.parseIntAtIndex(authCodes[i], 3, ',');
                StringUtils.parseIntAtIndex(authCodes[i], 2, ',');
                this.authCodes.put(i, option);
            }
        }
        // Both calls depend on the lists just rebuilt, so they must run after parsing.
        updateAuthCodeView();
        setupBusinessSpinner();
    }

    /**
     * Moves the logged-in account to the newest slot. It scans slots 0 to COUNTGP, removes the
     * first slot whose accName equals account, then appends the account again. For example, with
     * COUNTGP 2 and the account in slot 1, slot 1 is removed, the account lands in slot 3 and the
     * stored counter becomes 3.
     */
    private void saveAccount() {
        for (int n = 0; n < app.COUNTGP + 1; n++) {
            // Removed slots leave gaps, so a null load is skipped rather than ending the scan.
            if (AccountStore.loadAccount(gson, fileStore, "GP_Account" + n) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, fileStore, "GP_Account" + n).accName, account)) {
                    AccountStore.removeAccount(fileStore, "GP_Account" + n);
                    break;
                }
            }
        }
        storeGpAccount();
        // Persists the counter under "GPACCOUNTVELUE", which initParams reads back into
        // app.COUNTGP.
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * One configured option: label is what the selection dialogs show, and type is the integer
     * code kept in accountType or safeType.
     */
    private class LoginOption {
        public String label = "";
        public int type;
    }

    /**
     * Keys are positions 0..n-1 as inserted by loadLoginConfig, so get(i) for i below size()
     * always finds an entry.
     */
    private SparseArray<LoginOption> accTypes = new SparseArray<>(); // 账号类型
    private SparseArray<LoginOption> authCodes = new SparseArray<LoginOption>(); //验证码类型

    /**
     * Persists the branch position only when the config requires a branch.
     */
    private void saveBusinessCode() {
        if (needBranch == 1) {
            app.spUtils.putInt("Busines_Code", yybIndex);
        }
    }

    /**
     * The counter is incremented first, so the new entry's key uses the incremented value. The
     * entry holds the account, the password as typed, and one Shares per gdzh in
     * gpAccountInfo.gdzhList.
     */
    private void storeGpAccount() {
        app.COUNTGP++;
        Account acc = new Account();
        acc.accName = account;
        acc.accPwd = password;
        for (AccountInfo.StockHolderInfo stockHolderInfo : app.gpAccountInfo.gdzhList) {
            String gdzh = stockHolderInfo.gdzh;
            Shares sh = new Shares();
            sh.shaName = gdzh;
            acc.lst.add(sh);
        }
        AccountStore.saveAccount(acc, gson, fileStore, "GP_Account" + app.COUNTGP);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Stored under "login_time_gp" as local time, for example "2000-01-02 03:04:05" with a
        // 24-hour clock.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        DebugLog.logError("当前时间：" + str);
        app.spUtils.putString("login_time_gp", "" + str);
    }

    /**
     * Shows the branch row only when the login config's "是否需要设置营业部" value is exactly "yes". It
     * then reads DepAccount from section trade_zhongtai as the count and keys dep1..depN as the
     * entries. A count of 0 gives an empty spinner.
     */
    private void setupBusinessSpinner() {
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();
        String value = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(value, "yes")) {
            needBranch = 1;
        } else {
            needBranch = -1;
        }
        if (needBranch == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = app.getTradZtMIniFile();
            int yybSize = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            yybNames = new String[yybSize];

            for (int i = 0; i < yybSize; ++i) {
                String yyb = "dep" + (i + 1);
                String yybValue = zhongtaiIni.getValue("trade_zhongtai", yyb, "");

                if (yybValue.length() > 0) {
                    String yybName = StringUtils.extractToken(yybValue, 1, ',');
                    // Field 1 is the shown name and field 3 the code; both are joined as
                    // "name,code" so the adapter can split them again.
                    int yybCode = StringUtils.parseIntAtIndex(yybValue, 3, ',');
                    yybNames[i] = yybName + "," + yybCode;
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            // Restores the saved position; the adapter's getView then copies that row's code into
            // app.yybCode.
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Lists the full saved address list, not the filtered addrList, and marks and preselects the
     * address currently connected. Choosing one reconnects with a list holding only that address.
     * With no saved addresses it returns without a dialog.
     */
    private void showAddressPicker() {
        final List<String> addrList = app.spUtils.getStringList("addr_trade_gp");
        String tempAddr = app.mConnectAddress.gpAddress;

        if (addrList == null || addrList.size() < 1) return;
        int selectedIndex = 0;
        List<String> items = new ArrayList<>();
        int index = 0;
        for (String addr : addrList) {
            // The second '|' field of each address is its display name.
            String name = StringUtils.extractToken(addr, 2, '|');
            if (TextUtils.equals(addr, tempAddr)) {
                name += " (当前连接服务器)";
                selectedIndex = index;
            }
            items.add(name);
            index++;
        }
        // Set before showing and cleared on choice or dismiss, so showTip stays silent only while
        // the picker is open.
        addrSelecting = true;
        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(this);
        singleChoiceDialog.setDialogTitle("选择交易服务器");
        singleChoiceDialog.setData(items, selectedIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String label, int index) {
                List<String> selected = new ArrayList<>();
                selected.add(addrList.get(index));
                DebugLog.logInfo("address==选择==>" + selected.get(0));
                connectTrade(selected);
                addrSelecting = false;
            }
        });
        singleChoiceDialog.setOnDismissListener(d -> addrSelecting = false);
        singleChoiceDialog.show();
    }

    /**
     * Confirming the dialog hands its inflated view to modfiyPwd, which reads the three fields
     * from it.
     */
    private void showCommandPwdDialog() {
        final View dialogView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(dialogView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String label, int index) {
                modfiyPwd(dialogView);
            }
        });
        dialog.show();
    }

    /**
     * Requires old, new and confirmation text, each trimmed and non-empty, with the new and
     * confirmation values equal. The new value is kept in commandPwd so that reply 25 can store it
     * in BasicInfo. Type 4 is sent as pwdType.
     */
    public void modfiyPwd(View dialogView) {
        final EditText etPwd = dialogView.findViewById(R.id.et_pwd);
        final EditText etNewPwd = dialogView.findViewById(R.id.et_newPwd);
        final EditText etConfirmPwd = dialogView.findViewById(R.id.et_confirmPwd);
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
        commandPwd = newPwd;
        //修改股票口令
        sendModifyPwd(pwd, newPwd, 4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled result closes this screen, whether it comes from the account manager or
        // from the SMS activity started in initData, since both use request code 1.
        if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            // Result 577 returns a chosen account: the full value goes to zjzhAccount, the field
            // shows it masked, and the cursor moves to its end.
            zjzhAccount = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View arg0) {
        // Checks run in order: network, then non-empty account, then password, then captcha, so
        // the first failure is the only message shown.
        if (arg0.getId() == R.id.btn_login_trade) {
            String inputAccount = accountEdit.getText().toString().trim();
            password = pwdEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(inputAccount)) {
                showToastMessage("输入账户不能为空！");
                return;
            }
            // StringUtils.fallbackIfMasked gets both the typed text and zjzhAccount, so a masked
            // display can still resolve to the full stored account.
            account = StringUtils.fallbackIfMasked(inputAccount, zjzhAccount);
            if (TextUtils.isEmpty(password)) {
                showToastMessage("输入密码不能为空！");
                return;
            }
            if (!checkAuthCode()) return;
            // Without READ_PHONE_STATE the connection waits for the permission reply under request
            // code 122. onRequestPermissionsResult then connects whether or not the permission was
            // granted.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(LOG_TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(LOG_TAG, "READ_PHONE_STATE Permission 已授权");
                // Device identifiers are copied onto app before connecting because doTradeLogin
                // reads them from there.
                app.IMEI = DeviceInfoUtil.getImei(activity);
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                connectTrade(addrList);
            }
        } else if (arg0.getId() == R.id.layout_logingp_on) {
            minutePopup = new LoginProgressPopup(this, 1);
            minutePopup.setAnimationStyle(R.style.PopupAnimation);
            if (minutePopup.isShowing()) {
                minutePopup.dismiss();
            } else {
                minutePopup.showAtLocation(minuteLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                minutePopup.isShowing();
                // The chosen minute value is shown, persisted under "ProgressTimeGP_progress" and
                // set on app.ProgressTimeGP; initListener restores it on the next start.
                minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String loginType) {
                        minuteText.setText(loginType + "分钟");
                        app.spUtils.putString("ProgressTimeGP_progress", loginType);
                        app.ProgressTimeGP = loginType;
                    }
                });
            }
        } else if (arg0.getId() == R.id.tv_back) {
            setCancelResult();
            finish();
        } else if (arg0.getId() == R.id.iv_yyb2) {
            yybSpinner.performClick();
        } else if (arg0.getId() == R.id.iv_user) {
            // Opens the account manager with source 14 and request code 1; a chosen account comes
            // back as result 577.
            Intent intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 1);

        } else if (arg0.getId() == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (arg0.getId() == R.id.iv_accType) {
            // Both pickers open only when there is more than one option to choose from.
            if (accTypes.size() > 1)
                showAccTypeDialog(accTypes);
        } else if (arg0.getId() == R.id.bt_check) {
            if (authCodes.size() > 1)
                showAuthCodeDialog(authCodes);
        } else if (arg0.getId() == R.id.tv_clear) {
            accountEdit.setText("");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while passwords
        // are typed, when the app config asks for it.
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Runs on the main thread because applyBroker updates views. A null broker is ignored;
     * otherwise the code and name are persisted so initBrokers can restore them next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo mBrokersInfo = event.getBrokers();
        if (mBrokersInfo == null)
            return;
        applyBroker(mBrokersInfo);

        app.spUtils.putInt("brokers_code", mBrokersInfo.qsdm);
        app.spUtils.putString("brokers_name", mBrokersInfo.qsName);
    }

    /**
     * Both outcomes continue the login. A grant reads the real identifiers, while a denial stores
     * fixed marker text for IMEI and IMSI and empty strings for the other two.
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

    /**
     * Routes every tappable control to onClick; the broker row gets its own listener in
     * initBrokers.
     */
    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        minuteLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearText.setOnClickListener(this);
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
     * Runs only when the global iniFile has qsdm 0 under "login". A saved non-zero broker code is
     * restored through applyBroker, which also reloads addresses and config. The broker row stays
     * tappable only when no broker is set or app.isTradeLogin is false.
     */
    public void initBrokers() {
        if (iniFile.getInt("login", "qsdm",-1) == 0 ) {
            int qsCode = app.spUtils.getInt("brokers_code");
            if (qsCode != 0) {
                app.mBrokersInfo = new BrokersInfo();
                app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
                applyBroker(app.mBrokersInfo);
            } else {
                brokersName.setText("请选择券商");
            }
            findViewById(R.id.iv_accType).setOnClickListener(this);
            if (app.mBrokersInfo == null || !app.isTradeLogin) {
                findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
            }
        }
    }

    /**
     * Reports the pressed risk-dialog key through querySdxG, together with the logged-in ZJZH and
     * password; the handler is set first so the reply reaches onMessage.
     */
    private void sendMutualInfo(String mutualValue) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        info.mutualValue = mutualValue;
        mobileApp.mTradegpNet.querySdxG(info);
    }

    private String protocolIndex;

    /**
     * First step of the risk chain, which continues in onMessage: reply 36 calls
     * requestRiskAnswers, 37 calls requestRiskPaper, and 39 opens RiskCheckActivity.
     */
    private void requestRiskQuestions(String protocolIndex) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protocolIndex;
        mobileApp.mTradegpNet.querySdxE(info);
    }

    private void requestRiskAnswers(String protocolIndex) {
        // 获取题目成功后，去获取所有的答案
        mobileApp.mTradegpNet.setHandler(handler);

        SdxInfo info = new SdxInfo();
        info.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protocolIndex;
        mobileApp.mTradegpNet.querySdxD(info);
    }

    private void requestRiskPaper(String protocolIndex) {
        // 获取所有答案成功后，去获取试卷
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protocolIndex;
        mobileApp.mTradegpNet.querySdxB(info);
    }

    /**
     * Filled by reply 36, given answers by reply 37 and sent as a Serializable by reply 39; only
     * reply 36 clears it, so a new chain starts from an empty list.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    /**
     * Shows a single tip at a time by closing any earlier one first. OK opens the server picker so
     * the user can try another address. Nothing is shown while that picker is already open, and
     * any failure to show is only logged.
     */
    private void showTip(String tipMsg) {
        if (addrSelecting)
            return;
        try {
            if (tipDialog != null && tipDialog.isShowing()) {
                tipDialog.cancel();
                tipDialog.dismiss();
                tipDialog = null;
            }
            tipDialog = new DialogUtils(this, "提示", tipMsg, null, true);
            tipDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    tipDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressPicker();
                    tipDialog.dismiss();
                }
            });
            tipDialog.show();

        } catch (Exception e) {
            DebugLog.logError(LOG_TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * initBrokers runs first because applyBroker rebuilds tradeCfg, the config lists and addrList.
     * The account field is prefilled from the intent extra; without one it uses the cached last
     * account, except for caller 3, which starts blank.
     */
    @Override
    protected void initListener() {
        initBrokers();
        loadLoginConfig();// 加载登录配置

        titleView.setText(R.string.ql_gp_trade_login);
        String inputAccount = getIntent().getStringExtra("account_gp_zjzh");

        if (TextUtils.isEmpty(inputAccount)) {
            if (fromWhere == 3) {
                inputAccount = "";
            } else {
                // 缓存的最近登录的股票账户
                inputAccount = app.spUtils.getString("account_gp");
            }
        }
        // The full value is kept while the field shows the masked form, so onClick can still
        // recover it.
        zjzhAccount = inputAccount;
        accountEdit.setText(StringUtils.maskMiddle(inputAccount));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());

        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // A saved minute value wins and is pushed to app.ProgressTimeGP; otherwise the app's
        // current value is only displayed.
        String forcePer = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(forcePer)) {
            minuteText.setText(forcePer + "分钟");
            app.ProgressTimeGP = forcePer;
        } else {
            forcePer = app.ProgressTimeGP;
            minuteText.setText(forcePer + "分钟");
        }
        // 过滤交易服务器地址
        addrList = filterAddresses(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
    }

    /**
     * Reads the caller code and captcha mode, then looks up views in the layout set by initData.
     * It also seeds app.COUNTGP from "GPACCOUNTVELUE" so that new saved accounts continue the
     * existing slot numbering.
     */
    @Override
    protected void initParams() {
        fromWhere = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);

        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);

        brokersName = findViewById(R.id.tv_qs);
        brokersIcon = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        pwdEdit = findViewById(R.id.et_pwd);
        accTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        minuteLayout = findViewById(R.id.layout_logingp_on);
        minuteText = findViewById(R.id.tv_logingp_minute);
        yybSpinner = findViewById(R.id.spinner_yyb);
        TextView yybTitle = findViewById(R.id.tv_yyb);
        yybLayout = findViewById(R.id.rl_yyb_code);
        yybIcon = findViewById(R.id.iv_yyb2);
        userIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeIcon = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearText = findViewById(R.id.tv_clear);
        fileStore = PreferenceHelper.getInstance(this);
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        authCheckButton = findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(textWatcher);
    }

    /**
     * Builds the change request from the logged-in ZJZH and password plus the old and new values;
     * the handler is set first so reply 25 or an error reaches onMessage.
     */
    private void sendModifyPwd(String pwd, String newpwd, int modifyPaw4) {
        app.mTradegpNet.setHandler(handler);
        ModfiyPwdBean info = new ModfiyPwdBean();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        info.pwd = pwd;
        info.newPwd = newpwd;
        info.pwdType = modifyPaw4;
        app.mTradegpNet.changePassword(info);
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is visible only while the account field has text.
            if (s.length() > 0) {
                clearText.setVisibility(View.VISIBLE);
            } else {
                clearText.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Builds the trade connection from the given addresses. The connection must exist, and the
     * handler is attached before connecting so the reply of type 100 or an error lands in
     * onMessage. A null connection ends with a toast and hides the loading indicator.
     */
    private void connectTrade(List<String> addrList) {
        addrSelecting = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(addrList);

        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(LOG_TAG, "是否断开连接：" + app.mTradegpNet.checkWorker());
        // checkWorker() decides between the two connect calls: connectWithVersion when it is
        // false, connectTrade with a fixed string otherwise.
        if (!app.mTradegpNet.checkWorker()) {
            app.mTradegpNet.connectWithVersion();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    @Override
    protected void initData(Bundle extras) {
        // When the SMS switch is 1 and no phone is stored, the SMS screen opens first; cancelling
        // it closes this screen through onActivityResult.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString("phone"))) {
            Intent intent = new Intent(this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        setContentView(R.layout.ql_activity_login_gp);
        mobileApp = QlMobileApp.getInstance();
    }

    /**
     * Preselects the option matching safeType, falling back to position 0. A choice is saved to
     * "auth_code_gp", which updateAuthCodeView reads on the next load, and becomes safeType. Type
     * 0 redraws the captcha; other types clear the field for a hidden numeric code.
     */
    private void showAuthCodeDialog(final SparseArray<LoginOption> options) {
        String[] args = new String[options.size()];
        int index = 0;

        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == safeType) {
                index = i;
            }
            args[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(args, index, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String label, int index) {
                app.spUtils.putInt("auth_code_gp", options.get(index).type);
                safeType = options.get(index).type;
                if (options.get(index).type == 0) {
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
                authCheckButton.setText(label);
            }
        });
        dialog.show();
    }

    /**
     * Handles every trade-network reply. what 100 is success, with arg1 choosing the stage; 107,
     * 102 and 205 are failures. Each failure path hides the loading indicator, except the retry in
     * 102, and draws a new captcha so the next attempt needs fresh input.
     */
    @Override
    public void onMessage(Message msg) {

        switch (msg.what) {
            case 100:
                int anaType = msg.arg1;
                // Stage 0 sends the login with the current password and the auth field text as
                // commandPwd, using the account and accountType fixed by onClick.
                if (anaType == 0) {
                    password = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    loginWithIp(account, password, accountType);
                } else if (anaType == 1) {
                    dismissLoading();

                    // On accepted login the values used are copied into the shared BasicInfo,
                    // which later requests and the password change read.
                    AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
                    basicInfo.safeType = safeType;
                    basicInfo.accountType = accountType;
                    basicInfo.PassWord = password;
                    basicInfo.CommandPassWord = commandPwd;

                    // With gpSdxEnable, a non-empty AccountHint is acknowledged first and
                    // showRiskInfo follows; without it doLogin runs directly.
                    if (mobileApp.gpSdxEnable) {
                        String accountHint = mobileApp.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            // 账户提醒
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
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
                        doLogin();
                    }
                } else if (anaType == 25) {
                    // Stage 25 follows a successful command-password change: the new password is
                    // stored and the session starts. startTradeSession already saves the time and
                    // branch and finishes, and the next calls repeat that.
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd; // 设置新的认证口令
                    app.isGpLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    saveBusinessCode();
                    finish();
                } else if (anaType == 36) {
                    DebugLog.logError(LOG_TAG, "handlerRecvMsg: 取试题信息成功");
                    // Stage 36 fills riskQuestions. Each of the getCount() rows gets questNo from
                    // field 682 and a title prefixed by its 1-based order, so the third row reads
                    // "3、" followed by its text.
                    RecordSet rcdSet = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    int xCount = rcdSet.getCount();
                    for (int i = 0; i < xCount; i++) {
                        rcdSet.getNumber(i);
                        int questNo = rcdSet.getLength(682); //题号
                        String questContent = rcdSet.getText(685); // 问题内容
                        RiskCheckData riskCheckData = new RiskCheckData();
                        riskCheckData.questNo = questNo;
                        riskCheckData.orderNum = i + 1;
                        riskCheckData.title = riskCheckData.orderNum + "、" + questContent;
                        riskQuestions.add(riskCheckData);
                    }
                    // Continues the chain with the same protocolIndex that requestRiskQuestions
                    // was given.
                    requestRiskAnswers(protocolIndex);
                } else if (anaType == 37) {
                    DebugLog.logError(LOG_TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet rcdSet = (RecordSet) msg.obj;
                    int xCount = rcdSet.getCount();
                    for (int i = 0; i < xCount; i++) {
                        rcdSet.getNumber(i);
                        String questAnswer = rcdSet.getText(687); // 问题答案
                        int questNo = rcdSet.getLength(682); //题号
                        // Each answer row is matched to its question by questNo; answers whose
                        // number matches no question are dropped.
                        RiskCheckData data = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                        if (data != null) {
                            data.chooseItem.add(questAnswer);
                        }
                    }
                    // 去取试卷信息
                    requestRiskPaper(protocolIndex);
                } else if (anaType == 39) {
                    DebugLog.logError(LOG_TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet rcdSet = ((RecordSet) msg.obj);
                    // Stage 39 takes the paper title and opens RiskCheckActivity with it, the
                    // protocol index, source 2 and the collected question list.
                    String paperTitle = rcdSet.getText(693);
                    // 跳转到试卷界面
                    try {
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle); // 试卷标题
                        bundle.putString("protical_index", protocolIndex); // 序号
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions); // 试卷
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 107:
                // Clears the login flag. arg1 1 offers the server picker through showTip; other
                // failures show the message only when it is a String.
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String)
                        showToastMessage((String) msg.obj);
                } else
                {
                    showTip("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 102:
                // Ignored when isSubHandError is set or the payload is not a String; in both cases
                // only the captcha is redrawn.
                if (msg.obj instanceof String && !isSubHandError) {
                    String errorStr = (String) msg.obj;

                    // For broker 34, a machine-binding message retries the login once with
                    // safeType 1. The retry does not repeat, because the check requires safeType
                    // not to be 1, and its return keeps the loading indicator shown and skips the
                    // captcha redraw.
                    if (iniFile.getInt("login", "qsdm", 0) == 34 && errorStr.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginWithIp(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection failure offers the server picker; any other error is toasted
                    // unless a tip dialog is already on screen.
                    if (errorStr.contains("连接交易服务器失败")) {
                        showTip("连接交易服务器失败!");
                        return;
                    } else if (tipDialog == null || !tipDialog.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 205:
                dismissLoading();
                // A reachable network means the server failed, so the picker is offered; otherwise
                // the user is told to check the network.
                if (DeviceInfoUtil.isNetworkAvailable(activity)) {
                    showTip("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Counts occurrences of pattern by restarting the search one character past each match start,
     * so overlapping matches count too. The -2 start only lets the first search begin at index 0.
     * For "a|b|c" with "|" matches are found at 1 and 3, giving 2.
     */
    private int countOccurrences(String str, String pattern) {
        int pos = -2;
        int count = 0;
        while (pos != -1) {
            if (pos == -2) {
                pos = -1;
            }
            pos++;
            pos = str.indexOf(pattern, pos);
            if (pos != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Preselects the option matching accountType, falling back to position 0. A choice is saved to
     * "account_type_gp", which loadLoginConfig reads, and becomes accountType; type 7 gets the
     * first label text.
     */
    private void showAccTypeDialog(final SparseArray<LoginOption> options) {
        String[] args = new String[options.size()];
        int index = 0;

        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == accountType) {
                index = i;
            }
            args[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(args, index, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String label, int index) {
                app.spUtils.putInt("account_type_gp", options.get(index).type);
                accountType = options.get(index).type;
                if (options.get(index).type == 7) {
                    accTypeView.setText("账户类型(客户号)");
                } else {
                    accTypeView.setText("账户类型(资金帐号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Spinner adapter over the static yybNames array; with no array it reports zero rows.
     */
    private class YybAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return yybNames == null ? 0 : yybNames.length;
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
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(appContext).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.text = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            // A null slot becomes an empty string so the split still yields one element for the
            // label; sub[1] is read only for a non-null entry.
            String[] sub = (yybNames[position] == null ? "" : yybNames[position]).split(",");
            // Rendering the selected row is what records the branch. currentYyb, yybIndex and
            // app.yybCode change only when the spinner draws that row, and doTradeLogin reads
            // app.yybCode.
            if (position == yybSpinner.getSelectedItemPosition() && yybNames[position] != null) {
                currentYyb = yybNames[position];
                yybIndex = position;
                app.yybCode = sub[1];
            }
            holder.text.setText("" + sub[0]);

            return convertView;
        }

        public final class ViewHolder {
            public TextView text;

        }
    }

    /**
     * Looks up the device IP inside a CallbackUtil callback and sends the login from there; the
     * parameters are final so the callback can capture them.
     */
    public void loginWithIp(final String account, final String password, final int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String address = DeviceInfoUtil.getIpAddress();
                doTradeLogin(account, password, accountType, address);
            }
        });
    }

    /**
     * Packs credentials, branch code, device identifiers, phone and config version into one
     * TradeLoginBean. att and market are always sent as 0. phoneOs joins the device model and
     * release with a comma.
     */
    private void doTradeLogin(String account, String password, int accountType, String address) {
        app.mTradegpNet.setHandler(handler);
        TradeLoginBean info = new TradeLoginBean();
        info.type = accountType;
        info.att = 0;
        info.market = 0;
        info.account = account;
        info.tradePwd = password;
        info.phone = app.spUtils.getString("phone");
        info.ip = address;
        info.mac = DeviceInfoUtil.getMacAddress2(this);
        info.imei = app.IMEI;
        info.imsi = app.IMSI;
        info.iccid = app.ICCID;
        info.lineNumber = app.LINENUMBER;

        info.version = "V5.4.0.63(20210309)";
        info.code_yyb = app.yybCode;

        info.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;

        // Only security type 4 sends the auth field text as safePwd; every other type sends an
        // empty safePwd.
        if (safeType == 4) {
            info.safeType = safeType;
            info.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            info.safeType = safeType;
            info.safePwd = "";
        }
        info.fileVersion = app.fileVersion;

        app.mTradegpNet.login(info);
    }

    /**
     * Switches the screen to a broker. It shows the name and the mipmap "appicon_<qsdm>", falling
     * back to login_icon when that resource is missing. It then rebuilds the trade address list,
     * reloads the broker's config, and re-applies the login options.
     */
    private void applyBroker(BrokersInfo mBrokersInfo) {
        brokersName.setText(mBrokersInfo.qsName);
        app.mBrokersInfo = mBrokersInfo;
        String icon_brokersid = "appicon_" + mBrokersInfo.qsdm;
        int imgId = getResources().getIdentifier(icon_brokersid, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(LOG_TAG, "imgId:" + imgId);
        brokersIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        Set<String> addrListSet = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(LOG_TAG, "serverAddrList=" + serverAddrList);
            // Entries are read as "addr1", "addr2" and so on, up to the number of '|' in the
            // string, and stop at the first missing key. With three '|' at most addr1 to addr3 are
            // tried.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String addr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr))
                    break;
                // Keeps addresses naming this broker and drops those containing "期权"; the HashSet
                // removes duplicates across the saved and bundled lists.
                if (addr.contains(mBrokersInfo.qsName) && !addr.contains("期权")) {
                    // 过滤出符合当前券商的服务器地址
                    DebugLog.logInfo(LOG_TAG, "serveraddr:" + addr);
                    addrListSet.add(addr);
                }
            }
        }
        IniFile iniConfig = new IniFile();
        // Bundled brokers.cfg supplies addresses in the same "addrN=" format, merged into the same
        // set.
        iniConfig.parse(iniConfig.readAsset(appContext, "brokers.cfg"));
        String addrList = iniConfig.getValue("addr_list", "add", "");
        DebugLog.logInfo(LOG_TAG, "addrList=" + addrList);

        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr))
                break;
            if (addr.contains(mBrokersInfo.qsName) && !addr.contains("期权")) {
                DebugLog.logInfo(LOG_TAG, "localaddr:" + addr);
                addrListSet.add(addr);
            }
        }
        // Copied from a HashSet, so the order of the saved list is not fixed.
        List<String> addrList1 = new ArrayList<>();
        addrList1.addAll(addrListSet);
        // 打印最终过滤的地址
        for (String addr : addrList1) {
            DebugLog.logInfo(LOG_TAG, "Final addr--->" + addr);
        }

        // The full list is saved for showAddressPicker, while addrList keeps only the user's
        // selected address when it is present.
        app.spUtils.putStringList(addrList1, "addr_trade_gp");
        this.addrList = filterAddresses(addrList1, app.spUtils.getString("select_addr_trade_gp"));
        DebugLog.logInfo(LOG_TAG, "读取配置文件:" + "trade_server" + mBrokersInfo.qsdm + ".ini");
        // Config is reset and refetched before loadLoginConfig so the options come from the new
        // broker.
        app.resetConfigurationFile();

        tradeCfg = app.getTradeCfg();
        loadLoginConfig();
    }

    /**
     * Returns a new one-element list with the first address containing search. With an empty
     * search or no match it returns the given list object itself. For example, a search for "x"
     * over ["ax","bx"] gives ["ax"].
     */
    private List<String> filterAddresses(List<String> addrList, String search) {
        List<String> resultList = new ArrayList<>();
        if (!TextUtils.isEmpty(search)) {
            // 只取第一个匹配的地址
            for (String str : addrList) {
                if (str.contains(search)) {
                    resultList.add(str);
                    break;
                }
            }
        }
        if (resultList.size() == 0) // 如果为空，用原列表
            return addrList;
        return resultList;
    }

    /**
     * Left empty; views are looked up in initParams and listeners attached in initOther.
     */
    @Override
    protected void initView() {
    }
}
