/*
 * Runs a trading login screen: it builds account-type and auth-code choices from the trade config,
 * gathers server addresses for the chosen broker, connects through app.mTradeqqNet and sends a
 * login request. Network results come back to onMessage as Message codes, and an accepted login
 * may pass through an account hint and the risk dialog in checkRiskInfo before completeLogin.
 * completeLogin either forces a command-password change or records the session, saves the account
 * and routes by fromPage. State is shared across callbacks through fields such as safeType,
 * accountType, accountNo, password, serverAddresses and protocolIndex. Views are looked up in
 * initParams, so the layout set in initData must already be in place when it runs.
 */
package com.sellalia.ui.luzheng.login;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every tappable view on the screen is wired to this activity, and onClick branches on the view
 * id.
 */
public class LuZhengLoginForQQActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LuZhengLoginForQQActivity.class.getSimpleName();
    private TextView titleView;
    private TextView backView;
    private EditText accountInput;
    private EditText passwordInput;
    private Button loginButton;
    private ImageView accountManageIcon;
    private LinearLayout qqOnLayout;
    private TextView loginMinuteView;
    private String accountNo;
    private String password;
    /**
     * Holds the account-type code sent in the login request; code 7 gets the 客户号 label and every
     * other code gets the 资金账号 label.
     */
    private int accountType;
    private LoginProgressPopup loginPopup;
    public PreferenceHelper sp;
    public Gson gson = new Gson();
    private TextView clearButton;
    /**
     * Holds the unmasked account behind the masked text shown in accountInput. It is set from the
     * intent, saved preferences or the account manager result.
     */
    private String rawAccount;
    private EditText authCodeInput;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    /**
     * Holds the selected security mode code. Code 0 means a local captcha checked by
     * validateAuthCode, and code 4 makes doLogin send the typed code as safePwd. The auto-relogin
     * path in onMessage sets it to 1.
     */
    private int safeType;
    /**
     * Read in initParams from the ini key LoginAuthCode/authcode, with a default of 0. Only the
     * value 1 shows the captcha layout and turns on the captcha check.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private String currentAuthCode;
    /**
     * Both arrays are keyed by position 0..n-1 in config order, so get(i) in the choosers lines up
     * with the dialog row index.
     */
    private SparseArray<ChoiceItem> accountTypes = new SparseArray<>();
    private SparseArray<ChoiceItem> authCodeTypes = new SparseArray<>();
    private IniFile tradeCfg = null;
    private TextView accountTypeView;
    private String commandPwd;
    private Button authCodeTypeButton;

    private TextView brokerNameView;
    private ImageView brokerIcon;
    protected QlMobileApp qlApp;
    private DialogUtils dialogUtils;
    /**
     * Set to true while the server picker is open, so that showErrorDialog stays silent and does
     * not stack an error dialog over the picker.
     */
    private boolean addressSelecting;
    /**
     * Holds the addresses passed to connectAndLogin; filterByKeyword narrows them to the saved
     * selection when one matches.
     */
    private List<String> serverAddresses;
    /**
     * Holds the intent extra from_which_page, or -1 when it is absent. It decides the activity
     * result or the next screen after login and on cancel.
     */
    private int fromPage = -1;

    /**
     * Filled by the reply with arg1 36, extended by the reply with arg1 37, and handed to
     * RiskCheckActivity on the reply with arg1 39.
     */
    private List<RiskCheckData> riskCheckList = new ArrayList<>();
    private String protocolIndex;

    /**
     * Only fromPage values 2 and 9 report RESULT_CANCELED; any other caller gets no explicit
     * result from this method.
     */
    private void setCancelResult() {
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Stores the account encrypted under account_qq, which initListener offers as the default next
     * time. It then re-saves the account list and starts the heartbeat. After that it sets a
     * result code or opens a follow-up screen according to fromPage.
     */
    private void onLoginSuccess() {
        app.spUtils.putEncryptedString("account_qq", accountNo);
        removeSavedAccount();
        // startHeartbeat is started on a separate thread, so its work runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                qlApp.mTradeqqNet.startHeartbeat();
            }
        }).start();
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 7) {
            startActivity(new Intent(LuZhengLoginForQQActivity.this, QueryHistoryOrderActivity.class));
        } else if (fromPage == 5) {
            startActivity(new Intent(LuZhengLoginForQQActivity.this, LockUnlockActivity.class));
        } else if (fromPage == 8) {
            startActivity(new Intent(LuZhengLoginForQQActivity.this, ExerciseActivity.class));
        } else if (fromPage == 6) {
            startActivity(new Intent(LuZhengLoginForQQActivity.this, BankTransferActivity.class));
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
        } else if (fromPage == 19) {
            // The incoming intent is reused with a new target class, so any extras the caller
            // passed are carried on to the next screen.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (fromPage == 10) {
            Intent intent = getIntent();
            intent.setClass(this, RiseFallActivity.class);
            startActivity(intent);
        }

    }
    /**
     * 检查风险等的处理
     */
    private void checkRiskInfo() {
        // When RiskInfo is empty no dialog is shown and login completes at once. Otherwise the
        // dialog shows RiskInfo, with its buttons described by MutualInfo.
        String riskInfo = qlApp.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", qlApp.qqAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            String forceRiskBJ = qlApp.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            // ForceRiskBJ decides what each button key does. Empty or "0": key "0" stops and any
            // other key completes login. "1": key "0" stops, keys "1"/"2" complete, and keys
            // "3"/"4" open the risk URL. "2": keys "0"/"1"/"2" send the answer when MutualBJ is
            // "1", and only "1"/"2" complete; keys "3"/"4" open the URL.
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    // The dialog is closed before any branch, so every key, including one that
                    // returns early, leaves the dialog gone.
                    dialog.dismiss();
                    if (TextUtils.isEmpty(forceRiskBJ) || "0".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {
                            return;
                        } else {
                            completeLogin();
                        }
                    }
                    if ("1".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {
                            return;
                        }
                        if ("1".equals(button.key) || "2".equals(button.key)) {
                            completeLogin();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            // A value starting with http goes to an external viewer. Any other
                            // value must contain a comma with at least one character after it. For
                            // example, "p,5a" gives protocolIndex "5", which starts the question,
                            // answer and paper request chain.
                            String url = qlApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") ||
                                        url.toLowerCase().startsWith("https")) {
                                    //直接跳转h5页面
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                } else {
                                    String[] urls = url.split(",");
                                    protocolIndex = urls[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskInfo(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                    String mutualBJ = qlApp.qqAccountInfo.mBasicInfo.MutualBJ;
                    if ("2".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(mutualBJ)) {
                                // With key "0" the choice is only reported to the server; login is
                                // not completed, so the user stays on this screen.
                                loginWithMutual(button.key);
                            }
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            if ("1".equals(mutualBJ)) {
                                loginWithMutual(button.key);
                                completeLogin();
                            } else {
                                completeLogin();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String url = qlApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") ||
                                        url.toLowerCase().startsWith("https")) {
                                    //直接跳转h5页面
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                } else {
                                    String[] urls = url.split(",");
                                    protocolIndex = urls[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskInfo(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            completeLogin();
        }
    }

    /**
     * Returns true without checking unless safeType is 0 and authCodeMode is 1. The input is
     * trimmed and compared case-sensitively with currentAuthCode. That field must already be set,
     * which initListener ensures by calling refreshAuthCode when authCodeMode is 1.
     */
    private boolean validateAuthCode() {
        if (safeType != 0) return true;
        boolean result = true;
        String inputCode = authCodeInput.getText().toString().trim();
        if (authCodeMode == 1) {
            if (inputCode.length() < 1) {
                showToast("请输入验证码!");
                result = false;
            } else if (!currentAuthCode.equals(inputCode)) {
                showToast("验证码不正确!");
                // On a mismatch a new code and image are generated, so the next attempt has to
                // match the new image.
                refreshAuthCode();
                result = false;
            }
        }
        return result;
    }

    /**
     * Holds one parsed config entry: the label shown in a chooser and the numeric code stored and
     * sent.
     */
    private class ChoiceItem {
        public int code;
        public String label = "";
    }

    /**
     * Generates a 4-character code and draws it as the captcha background. It runs again after
     * each connection or login failure in onMessage, so every retry shows a fresh code.
     */
    private void refreshAuthCode() {
        currentAuthCode = captchaGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptchaImage(currentAuthCode));
        captchaGenerator.createCaptchaImage(currentAuthCode).getBitmap().recycle();
        // In debug builds with safeType 0 the input is pre-filled with the answer. In release
        // builds the input is always cleared. In debug builds with another safeType the input is
        // left untouched.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeInput.setText(currentAuthCode);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * When loginType is "1" the session is not finalised here. The password dialog opens instead,
     * and the reply with arg1 25 in onMessage then performs the same success steps.
     */
    private void completeLogin() {
        if ("1".equals(qlApp.qqAccountInfo.mBasicInfo.loginType)) {
            showChangePasswordDialog();
        } else {
            qlApp.isTradeLogin = true;
            onLoginSuccess();
            recordLoginTime();
            finish();
        }
    }
    /**
     * tradeCfg is fetched lazily; updateBroker replaces it before calling this method again. The
     * account and security entries are separated by '|', and each entry is comma-separated into a
     * label and a code.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null) tradeCfg = app.getTradeCfg();
        String typeString = tradeCfg.getValue("login", "账号类型", "");
        String auth_code_str = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        DebugLog.logInfo(TAG, "账号类型:" + typeString);
        DebugLog.logInfo(TAG, "安全方式:" + auth_code_str);
        final String[] codetype = typeString.split("\\|");
        authCodeTypes.clear();
        accountTypes.clear();
        if (codetype.length > 0) {
            for (int i = 0; i < codetype.length; i++) {
                ChoiceItem item = new ChoiceItem();
                item.label = StringUtils.extractToken(codetype[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(codetype[i], 2, ',');
                StringUtils.parseIntAtIndex(codetype[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // -1 means the user never picked a type, so the first parsed entry supplies the default
        // code.
        int defaultType = app.spUtils.getIntWithDefault("account_type_qq", -1); //record what type the user chose
        if (defaultType == -1) {
            defaultType = accountTypes.get(0).code;
        }
        // This label mapping repeats the one in showAccountTypeChooser; both must stay in step.
        if (defaultType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = defaultType;
        // Security entries take their code from token 3, not from token 2 as account entries do.
        final String[] authcodetype = auth_code_str.split("\\|");
        if (codetype.length > 0) {
            for (int i = 0; i < authcodetype.length; i++) {
                ChoiceItem item = new ChoiceItem();
                item.label = StringUtils.extractToken(authcodetype[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(authcodetype[i], 3, ',');
                StringUtils.parseIntAtIndex(authcodetype[i], 2, ',');
                authCodeTypes.put(i, item);
            }
        }
        // applyAuthCodeUi reads authCodeTypes, so it has to run after the list above is rebuilt.
        applyAuthCodeUi();
    }

    /**
     * Scans slots QQ_Account0..COUNTQQ, drops the first one saved under the same account, and then
     * appends the account as a new slot. For example, with COUNTQQ 2 and the account in slot 1:
     * slot 1 is removed, the account is saved as QQ_Account3, and 3 is persisted. Emptied slots
     * are skipped later by the null check.
     */
    private void removeSavedAccount() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, sp, "QQ_Account" + i) == null) continue;
            if (TextUtils.equals(AccountStore.loadAccount(gson, sp, "QQ_Account" + i).accName, accountNo)) {
                AccountStore.removeAccount(sp, "QQ_Account" + i);
                break;
            }
        }
        saveCurrentAccount();
        // Persists the counter that initParams reads back into app.COUNTQQ on the next launch.
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Does nothing when no security entries were parsed, so safeType keeps its earlier value. With
     * several entries the saved auth_code_qq choice, or else the first entry, selects the label
     * and the input style. Code 0 shows the captcha image; other codes hide it and use a numeric
     * password field.
     */
    private void applyAuthCodeUi() {
        if (authCodeTypes.size() > 0) {
            int defaultType = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (defaultType == -1) {
                defaultType = authCodeTypes.get(0).code;
            }
            if (authCodeTypes.size() != 1) {
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).code == defaultType) {
                        authCodeTypeButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                if (defaultType == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            } else {
                // With a single entry the saved choice is ignored. The switch button is hidden
                // only in captcha mode; otherwise it stays visible and shows the entry's label.
                defaultType = authCodeTypes.get(0).code;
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
            }
            safeType = defaultType;
        }
    }

    /**
     * Stores the local login time as text in the pattern yyyy-MM-dd HH:mm:ss, encrypted under
     * login_time_qq.
     */
    private void recordLoginTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d1 = new Date();
        String t1 = sdf.format(d1);
        DebugLog.logError("当前时间：" + t1);
        app.spUtils.putEncryptedString("login_time_qq", "" + t1);
    }

    /**
     * COUNTQQ is incremented before saving, so the new slot index is always one above the highest
     * index used so far. The gdzh values come from app.qqAccountInfo.gdzhList, which must be
     * populated by the login reply before this runs.
     */
    private void saveCurrentAccount() {
        app.COUNTQQ = app.COUNTQQ + 1;
        Account data = new Account();
        String account = accountNo;
        String password = this.password;
        data.accName = account;
        data.accPwd = password;
        for (AccountInfo.StockHolderInfo gdzhItem : app.qqAccountInfo.gdzhList) {
            String gdzh = gdzhItem.gdzh;
            Shares stockNumberItem = new Shares();
            stockNumberItem.shaName = gdzh;
            data.lst.add(stockNumberItem);
        }
        AccountStore.saveAccount(data, gson, sp, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * Shows the clear button only while the account field holds text.
     */
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };


    /**
     * Opens broker selection. The chosen broker comes back as a BrokersEvent handled in onEvent,
     * not as an activity result.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Runs only when the ini login/qsdm value is 0. A nonzero saved brokers_code restores that
     * broker through updateBroker; otherwise the user is prompted. The broker row stays tappable
     * only while no broker is loaded or isGpLogin is false.
     */
    public void initBrokers() {
        int qsdm = iniFile.getInt("login", "qsdm", -1);
        if (qsdm == 0) {
            //提前加载券商信息
            if (app.spUtils.getInt("brokers_code") != 0) {
                app.mBrokersInfo = new BrokersInfo();
                app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
                updateBroker(app.mBrokersInfo);
            } else {
                brokerNameView.setText("请选择券商");
            }
            findViewById(R.id.iv_accType).setOnClickListener(this);
            if (app.mBrokersInfo == null || !app.isGpLogin){
                findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }
    }

    /**
     * Sends the pressed button key as mutualValue, using ZJZH and PassWord that the accepted-login
     * branch of onMessage stored in mBasicInfo. The handler is set first so the reply reaches
     * onMessage.
     */
    private void loginWithMutual(String key) {
        qlApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = qlApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = qlApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = key;
        qlApp.mTradeqqNet.sendSdxInfo(sdxInfo);
    }
    /**
     * First step of the risk paper chain: its reply, with arg1 36, builds riskCheckList and calls
     * requestRiskAnswers with the same protocolIndex field.
     */
    private void requestRiskInfo(String protocolIndex) {
        qlApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = qlApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = qlApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        qlApp.mTradeqqNet.requestSdx36(sdxInfo);
    }

    /**
     * 获取风险评测答案
     */
    private void requestRiskAnswers(String protocolIndex) {
        qlApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = qlApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = qlApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        qlApp.mTradeqqNet.requestSdx37(sdxInfo);
    }
    /**
     * Last step: its reply, with arg1 39, opens RiskCheckActivity with the collected questions.
     */
    private void requestRiskPaper(String protocolIndex) {
        qlApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = qlApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = qlApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        qlApp.mTradeqqNet.requestSdx39(sdxInfo);
    }

    /**
     * Any visible dialog is dismissed and replaced, so at most one error dialog is held in
     * dialogUtils. OK opens the server picker so the user can retry on another address. Exceptions
     * from building or showing the dialog are only logged.
     */
    private void showErrorDialog(String error_hint) {
        if (addressSelecting) return;
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(this, "提示", error_hint, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressPicker();
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e1) {
            DebugLog.logError(TAG + "--->DialogShow:" + e1.toString());
        }
    }

    /**
     * Clears addressSelecting because a picker choice also lands here. When the link is not yet
     * connected, connect() is called; the onMessage branch for what 100 with arg1 0 then sends the
     * login. An already connected link is restarted with startOptionConnect instead.
     */
    private void connectAndLogin(List<String> addrList) {
        addressSelecting = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addrList);
        if (app.mTradeqqNet != null) {
            app.mTradeqqNet.setHandler(handler);
            DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
            if (!app.mTradeqqNet.isConnected()) {
                app.mTradeqqNet.connect();
            } else {
                app.mTradeqqNet.startOptionConnect("20090514.01");
            }
        } else {
            // A null mTradeqqNet after initQqTradeNet means no connection could be set up, so
            // loading is dismissed and a toast is shown.
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
        }
    }

    /**
     * Sends a password change request that carries the session credentials from mBasicInfo.
     * Success comes back as arg1 25 in onMessage, which finalises the pending login.
     */
    private void changePassword(String oldPwd, String newPwd, int changeType) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean request = new ModfiyPwdBean();
        request.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        request.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        request.pwd = oldPwd;
        request.newPwd = newPwd;
        request.pwdType = changeType;
        app.mTradeqqNet.sendModifyPwd(request);
    }
    /**
     * 展示交易服务器地址选择对话框
     */
    private void showAddressPicker() {
        // Returns without showing anything when no addresses are stored. Each row shows token 2 of
        // the '|'-separated entry, and the entry equal to mConnectAddress.qqAddress is marked and
        // preselected. Choosing a row connects with only that single address.
        final List<String> addrList = app.spUtils.getStringList("addr_trade_qq");
        String current = app.mConnectAddress.qqAddress;
        if (addrList == null || addrList.size() < 1) return;
        final List<String> addrDesc = new ArrayList<>();
        int pos = 0;
        int selectedPos = 0;
        for (String addr : addrList) {
            String tmp = StringUtils.extractToken(addr, 2, '|');
            if (TextUtils.equals(addr, current)) {
                tmp += " (当前连接服务器)";
                selectedPos = pos;
            }
            addrDesc.add(tmp);
            pos++;
        }
        addressSelecting = true;
        SingleChoiceDialog choiceDialog = new SingleChoiceDialog(this);
        choiceDialog.setDialogTitle("选择交易服务器");
        choiceDialog.setData(addrDesc, selectedPos, new SingleChoiceDialog.OnChoiceListener()
        {
            @Override
            public void onChoiceSelected(String choice, int pos) {
                List<String> addrChoose = new ArrayList<>();
                addrChoose.add(addrList.get(pos));
                DebugLog.logInfo("address" + "==选择==>" + addrChoose.get(0));
                connectAndLogin(addrChoose);
                addressSelecting = false;
            }
        });
        // Clears the flag when the dialog closes without a choice, so error dialogs can show
        // again.
        choiceDialog.setOnDismissListener(d -> addressSelecting = false);
        choiceDialog.show();
    }


    /**
     * 展示修改密码对话框
     */
    private void showChangePasswordDialog(){
        // Any button selection on the dialog runs modfiyPwd, because the position passed to the
        // listener is not checked.
        View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String btnText, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }
    /**
     * 修改密码
     */
    public void modfiyPwd(View view) {
        EditText et_pwd = view.findViewById(R.id.et_pwd);
        EditText et_new_pwd = view.findViewById(R.id.et_newPwd);
        EditText et_confirm_pwd = view.findViewById(R.id.et_confirmPwd);
        String pwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwd = et_new_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        String confirmPwd = et_confirm_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwd;
        changePassword(pwd, newPwd, 4);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((resultCode == RESULT_CANCELED)) {
            finish();
        } else if (resultCode == 577) {
            rawAccount = data.getStringExtra("account_qq_zjzh");
            accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Checks run in order: network, account, password, captcha, then the phone-state
        // permission. accountNo is resolved before the password check, so it is updated even when
        // the password is missing.
        if (id == R.id.btn_login_trade) {
            String user = accountInput.getText().toString().trim();
            password = passwordInput.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
            } else if (TextUtils.isEmpty(user)) {
                showToastMessage("输入账户不能为空！");
            } else {
                // The field may still show the masked text; fallbackIfMasked picks between the
                // typed text and rawAccount, the unmasked value kept behind the mask.
                accountNo = StringUtils.fallbackIfMasked(user, rawAccount);
                if (TextUtils.isEmpty(password)) {
                    showToastMessage("输入密码不能为空！");
                } else if (!validateAuthCode()) {
                } else {
                    // Without the permission the request uses code 122, and
                    // onRequestPermissionsResult continues the login either way.
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                122);
                    } else {
                        DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                        app.IMEI = DeviceInfoUtil.getImei(activity);
                        app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                        app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                        app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                        connectAndLogin(serverAddresses);
                    }
                }
            }
        } else if (id == R.id.tv_back) {
            setCancelResult();
            finish();
        } else if (id == R.id.layout_loginqq_on) {
            loginPopup = new LoginProgressPopup(LuZhengLoginForQQActivity.this, 0);
            loginPopup.setAnimationStyle(R.style.PopupAnimation);
            if (loginPopup.isShowing()) {
                loginPopup.dismiss();
            } else {
                loginPopup.showAtLocation(qqOnLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                        0, 10);
                loginPopup.isShowing();
                // The chosen minutes are shown, persisted encrypted as ProgressTimeQQ_progress and
                // copied to app.ProgressTimeQQ; initListener restores them on the next launch.
                loginPopup.setListener(new LoginProgressPopup.OnLoginListener() {

                    @Override
                    public void onLogin(String login) {
                        loginMinuteView.setText(login + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", login);
                        app.ProgressTimeQQ = login;
                    }
                });
            }
        } else if (id == R.id.iv_user) {
            Intent intent = new Intent(LuZhengLoginForQQActivity.this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypes.size());
            // A chooser with one or zero entries would offer nothing to change, so the tap is
            // ignored.
            if (accountTypes.size() <= 1) return;
            showAccountTypeChooser(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authCodeTypes.size() <= 1) return;
            showAuthCodeChooser(authCodeTypes);
        } else if (id == R.id.tv_clear) {
            accountInput.setText("");
        }
    }

    /**
     * Preselects the row whose code equals safeType, or row 0 when none matches. A pick persists
     * the code as auth_code_qq, switches the input style, and in captcha mode generates a new code
     * straight away.
     */
    private void showAuthCodeChooser(final SparseArray<ChoiceItem> items) {
        String[] authcodetypes = new String[items.size()];
        int initPos = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == safeType) {
                initPos = i;
            }
            authcodetypes[i] = items.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(authcodetypes, initPos, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String btnText, int position) {
                app.spUtils.putInt("auth_code_qq", items.get(position).code);
                safeType = items.get(position).code;
                if (items.get(position).code == 0) {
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
                authCodeTypeButton.setText(btnText);
            }
        });
        dialog.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        final BrokersInfo mBrokersInfo = event.getBrokers();
        if (mBrokersInfo == null) return;
        updateBroker(mBrokersInfo);
        app.spUtils.putInt("brokers_code", mBrokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", mBrokersInfo.qsName);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            setCancelResult();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectAndLogin(serverAddresses);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectAndLogin(serverAddresses);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void initListener() {
        initBrokers();
        loadTradeConfig();
        titleView.setText(R.string.ql_option_trade_login);
        String zjzh = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(zjzh)) {
            if (fromPage == 3) zjzh = "";
            else zjzh = app.spUtils.getString2("account_qq");
        }
        rawAccount = zjzh;
        accountInput.setText(StringUtils.maskMiddle(zjzh));
        accountInput.setSelection(accountInput.getText().toString().trim().length());

        String time = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(time)) {
            loginMinuteView.setText(time + "分钟");
            app.ProgressTimeQQ = time;
        } else {
            loginMinuteView.setText(app.ProgressTimeQQ + "分钟");
        }
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        serverAddresses = filterByKeyword(app.spUtils.getStringList("addr_trade_qq"),
                app.spUtils.getString2("select_addr_trade_qq"));
    }

    /**
     * Returns a one-element list holding the first entry that contains the keyword, or the list
     * itself when the keyword is empty or nothing matches. For example, ["A|x","B|y"] with keyword
     * "B" gives ["B|y"], while keyword "C" gives the whole list. The list must be non-null
     * whenever the keyword is non-empty.
     */
    private List<String> filterByKeyword(List<String> list, String keyword) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(keyword)) {
            for (String str : list) {
                if (str.contains(keyword)) {
                    result.add(str);
                    break;
                }
            }
        }
        if (result.size() == 0) return list;
        return result;
    }

    @Override
    protected void initParams() {
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);

        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountInput = findViewById(R.id.et_user);
        passwordInput = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        qqOnLayout = findViewById(R.id.layout_loginqq_on);
        loginMinuteView = findViewById(R.id.tv_loginqq_minute);
        accountManageIcon = findViewById(R.id.iv_user);
        authCodeInput = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearButton = findViewById(R.id.tv_clear);
        sp = PreferenceHelper.getInstance(this);
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        authCodeTypeButton = findViewById(R.id.bt_check);

        accountInput.addTextChangedListener(accountWatcher);
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        qqOnLayout.setOnClickListener(this);
        accountManageIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authCodeTypeButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1
                && TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
            Intent intent = new Intent(this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }
        setContentView(R.layout.ql_activity_login_qq);
        qlApp = QlMobileApp.getInstance();
    }

    @Override
    public void onMessage(Message message) {
        switch (message.what) {
            // Connection failure: an error dialog with the server picker is shown when the network
            // is up, and a network toast otherwise. The captcha is regenerated for the retry.
            case 204:
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 106:
                dismissLoading();
                // arg1 1 is treated as a server connection failure; any other arg1 shows the
                // message text when it is a String.
                if (message.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (message.obj instanceof String) {
                        showToastMessage((String) message.obj);
                    }
                }
                refreshAuthCode();
                break;
                
            case 102:
                if (message.obj instanceof String && !isSubHandError) {
                    String tip = (String) message.obj;
                    //自动重登
                    if (iniFile.getInt("login", "qsdm", 0) == 34 && tip.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        login(accountNo, password, accountType);
                        return;
                    }else {
                        dismissLoading();
                        if (tip.contains("连接交易服务器失败")) {
                            showErrorDialog("连接交易服务器失败!");
                            return;
                        } else {
                            // The error toast is suppressed while an error dialog is visible, so
                            // the two do not overlap.
                            if (dialogUtils == null || !dialogUtils.isShowing()) {
                                showToast((String) message.obj);
                            }
                        }
                    }
                }
                refreshAuthCode();
                
                break;
            case 100:
                // arg1 0 follows a successful connect: the password and command password are
                // re-read from the inputs at this point and the login request is sent.
                if (message.arg1 == 0) { //Login
                    password = passwordInput.getText().toString().trim();
                    commandPwd = authCodeInput.getText().toString().trim();
                    login(accountNo, password, accountType);
                } else if (message.arg1 == 1) {
                    dismissLoading();
                    // Copies the local choices into mBasicInfo. The later mutual, risk and
                    // password requests read PassWord, and in most cases ZJZH, from it.
                    AccountInfo.BasicInfo info = app.qqAccountInfo.mBasicInfo;
                    info.safeType = safeType;
                    info.accountType = accountType;
                    info.PassWord = password;
                    info.CommandPassWord = commandPwd;
                    // With qqSdxEnable set, a non-empty AccountHint is acknowledged first, then
                    // the risk check runs; otherwise login completes directly.
                    if (qlApp.qqSdxEnable) {
                        String accountHint = qlApp.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    dialog.dismiss();
                                    checkRiskInfo();
                                }
                            });
                            dialog.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            checkRiskInfo();
                        }
                    } else {
                        completeLogin();
                    }
                }else if (message.arg1 == 25) { //修改口令
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isTradeLogin = true;
                    onLoginSuccess();
                    recordLoginTime();
                    finish();
                } else if (message.arg1 == 36) { //查询风险评测问题
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet rs = (RecordSet) message.obj;
                    // The list is cleared before rebuilding, so repeated chains do not mix papers.
                    // Each row's titles are numbered from 1, for example row i=0 gives "1、"
                    // followed by the title.
                    riskCheckList.clear();
                    int count = rs.getCount();
                    for (int i = 0; i < count; i++) {
                        rs.getNumber(i);
                        int questNo = rs.getLength(682);
                        String questTitle = rs.getText(685);
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questNo;
                        data.orderNum = i + 1;
                        data.title = data.orderNum + "、" + questTitle;
                        riskCheckList.add(data);
                    }
                    requestRiskAnswers(protocolIndex);
                } else if (message.arg1 == 37) { //查询风险评测答案
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet rs = (RecordSet) message.obj;
                    int count = rs.getCount();
                    for (int i = 0; i < count; i++) {
                        rs.getNumber(i);
                        String answer = rs.getText(687);
                        int questNo = rs.getLength(682);
                        // Each answer is appended to the question with the same questNo; answers
                        // with no matching question are dropped.
                        RiskCheckData data = RiskCheckData.getDataFromQuestNo(questNo, riskCheckList);
                        if (data != null) {
                            data.chooseItem.add(answer);
                        }
                    }
                    requestRiskPaper(protocolIndex);
                } else if (message.arg1 == 39) { //查询风险评测试卷
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet rs = (RecordSet) message.obj;
                    String paperName = rs.getText(693);
                    try {
                        Intent intent = new Intent(LuZhengLoginForQQActivity.this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperName);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        // riskCheckList is always an ArrayList, which makes the Serializable cast
                        // succeed.
                        bundle.putSerializable("paper_item", (Serializable) riskCheckList);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Preselects the row whose code equals accountType, or row 0 when none matches. A pick
     * persists the code as account_type_qq, which loadTradeConfig uses as the default on the next
     * launch.
     */
    private void showAccountTypeChooser(final SparseArray<ChoiceItem> types) {
        String[] accountTypes = new String[types.size()];
        int initPos = 0;
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).code == accountType) {
                initPos = i;
            }
            accountTypes[i] = types.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(accountTypes, initPos, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String btnText, int position) {
                app.spUtils.putInt("account_type_qq", types.get(position).code);
                accountType = types.get(position).code;
                if (types.get(position).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    public void login(String account, String pwd, int type) {
        // The device IP is read inside the CallbackUtil callback, at the moment doLogin builds the
        // request.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                doLogin(account, pwd, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }
    /**
     * Builds the login request from the current fields and the device identifiers captured before
     * connecting, then sends it on the handler-bound link.
     */
    private void doLogin(String account, String pwd, int type, String ip) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean request = new TradeLoginBean();
        request.type = type;
        request.att = 6;
        request.market = 0;
        request.account = account;
        request.tradePwd = pwd;
        request.phone = app.spUtils.getString2("phone");
        request.ip = ip;
        request.mac = DeviceInfoUtil.getMacAddress2(this);
        request.imei = app.IMEI;
        request.imsi = app.IMSI;
        request.iccid = app.ICCID;
        request.lineNumber = app.LINENUMBER;
        request.version = "V5.4.0.63(20210309)";
        request.code_yyb = app.yybCode;
        request.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
        // safeType is always sent; the typed code is sent as safePwd only for mode 4 and is empty
        // for every other mode.
        if (safeType == 4) {
            request.safeType = safeType;
            request.safePwd = authCodeInput.getText().toString().trim();
        } else {
            request.safeType = safeType;
            request.safePwd = "";
        }
        request.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendLogin(request);

        // The complete request object is saved encrypted under qqlogin_info after it is sent.
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(request));
    }

    private void updateBroker(BrokersInfo mBrokersInfo) {
        brokerNameView.setText(mBrokersInfo.qsName);
        app.mBrokersInfo = mBrokersInfo;
        // Looks up a mipmap named from the broker code, for example qsdm 34 gives appicon_34, and
        // falls back to login_icon when getIdentifier returns 0.
        String iconName = "appicon_" + mBrokersInfo.qsdm;
        int imgId = getResources().getIdentifier(iconName, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        // Addresses from the saved addr_list and from the brokers.cfg asset are merged. Only
        // entries that contain the broker name and do not contain 股票 are kept, and the HashSet
        // drops duplicates without keeping their order.
        Set<String> addrSet = new HashSet<>();
        String serverAddrList = app.spUtils.getString2("addr_list"); //读取服务器地址列表
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The count of '|' characters bounds the addr1..addrN lookups, and the loop stops at
            // the first missing key.
            int addrCount = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= addrCount; i++) {
                String serverAddr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serverAddr)) {
                    break;
                }
                if (serverAddr.contains(mBrokersInfo.qsName)) {
                    if (!serverAddr.contains("股票")) {
                        DebugLog.logInfo(TAG, "serveraddr:" + serverAddr);
                        addrSet.add(serverAddr);
                    }
                }
            }
        }
        IniFile tmpConfig = new IniFile();
        String string = tmpConfig.readAsset(appContext, "brokers.cfg");
        tmpConfig.parse(string);
        String addrList = tmpConfig.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int addrCount = countOccurrences(addrList, "|");
        for (int i = 1; i <= addrCount; i++) {
            String addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(mBrokersInfo.qsName) && !addr.contains("股票")) {
                DebugLog.logInfo(TAG, "localaddr:" + addr);
                addrSet.add(addr);
            }
        }
        List<String> serverAddr = new ArrayList<>();
        serverAddr.addAll(addrSet);
        for (String s : serverAddr) {
            DebugLog.logInfo(TAG, "Final addr--->" + s);
        }
        // The merged list becomes addr_trade_qq, the same key that showAddressPicker and
        // initListener read.
        app.spUtils.putStringList(serverAddr, "addr_trade_qq");
        serverAddresses = filterByKeyword(serverAddr, app.spUtils.getString2("select_addr_trade_qq"));
        // tradeCfg is replaced after resetConfigurationFile, so loadTradeConfig rebuilds the
        // choices from the newly obtained config.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Counts matches by searching again from one past each hit; -2 marks the first pass so that
     * search starts at index 0. For example, "a|b|c" with "|" gives 2, and an empty string gives
     * 0.
     */
    private int countOccurrences(String str, String key) {
        int from = -2;
        int count = 0;
        while (from != -1) {
            if (from == -2) from = -1;
            from = str.indexOf(key, from + 1);
            if (from != -1) count++;
        }
        return count;
    }
}
