/*
 * Runs the option-trade login screen. It builds account-type and security-method choices from the
 * trade config, restores the saved broker, account and server addresses, and on login checks the
 * input, reads device identifiers and connects to a trade address. Replies from the trade
 * connection arrive in onMessage: a ready connection sends the login request, and a successful
 * login may show account-hint and risk dialogs before continueLogin ends the flow. continueLogin
 * either demands a password change or starts the session and routes by fromPage. Fields such as
 * safeType, accountType, accountName, tradePassword, protocolIndex and riskCheckList carry state
 * between these callbacks, while connection and account data live on the shared app object.
 */
package com.sellalia.ui.donghai.login;

import android.Manifest;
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

public class DongHaiLoginForQQActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = DongHaiLoginForQQActivity.class.getSimpleName();
    private EditText passwordInput;
    private EditText authCodeInput;
    private ImageView authCodeImage;
    private TextView brokerNameView;
    private TextView progressMinuteView;
    private TextView accountTypeView;
    private RelativeLayout authCodeLayout;
    private TextView backView;
    private TextView titleView;
    private TextView clearView;
    private LinearLayout loginLayout;
    private ImageView userIconView;
    private Button checkButton;
    private Button loginButton;
    private ImageView brokerIconView;
    private EditText accountInput;
    /**
     * Unmasked account behind the masked text in accountInput. It is set from an intent extra,
     * from storage or from AccountManageActivity, and is passed to StringUtils.fallbackIfMasked
     * when login is clicked.
     */
    private String savedAccount;
    /**
     * Account resolved when login is clicked. It is sent in the login request, saved under
     * "account_qq", and used to match stored account records.
     */
    private String accountName;
    private String tradePassword;
    private List<String> addressList;
    public PreferenceHelper accountStorage;
    /**
     * Value of the "from_which_page" extra, or -1 when the extra is absent. It decides the result
     * code or the next screen in setCancelResult and startTradeSession, and an empty account field
     * for value 3.
     */
    private int fromPage = -1;
    protected QlMobileApp mobileApp;
    public Gson gson = new Gson();
    /**
     * Holds the auth-code field text when the connection becomes ready, or the new password from
     * modfiyPwd. It is copied into the account basic info as CommandPassWord.
     */
    private String commandPassword;
    /**
     * authType of the chosen account-type option. Value 7 labels the field as 客户号 and any other
     * value as 资金账号.
     */
    private int accountType;
    /**
     * authType of the chosen security method. 0 turns on the captcha check, 4 sends the auth-code
     * field as safePwd, and 1 is forced when the binding error is retried.
     */
    private int safeType;
    private DialogUtils dialog;
    private LoginProgressPopup progressPopup;
    private String protocolIndex;
    /**
     * Read from the ini key LoginAuthCode/authcode, default 0. Only the value 1 shows the captcha
     * layout and makes checkAuthCodeValid compare the input.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();
    private String authCode;
    private IniFile tradeConfig = null;
    /**
     * Keyed by position 0..n-1 in config order, so get(i) with i below size() works like a list
     * index. loadLoginConfig clears and refills it.
     */
    private SparseArray<AuthOption> accountTypeOptions = new SparseArray<>();
    /**
     * Security-method options, keyed by position just like accountTypeOptions.
     */
    private SparseArray<AuthOption> authOptions = new SparseArray<>();
    /**
     * Questions filled by reply 36 and answers added by reply 37. The whole list is handed to
     * RiskCheckActivity on reply 39.
     */
    private List<RiskCheckData> riskCheckList = new ArrayList<>();
    /**
     * True while the server picker is up, so showErrorDialog does nothing during that time.
     * login() and the picker's dismiss listener reset it.
     */
    private boolean addressDialogShowing;

    /**
     * 返回事件
     */
    private void setCancelResult() {
        // Only the callers marked 2 and 9 get RESULT_CANCELED. Other callers get no explicit
        // result.
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    private void startTradeSession() {
        // The heartbeat is started on a separate thread, so the rest of this method runs without
        // waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 心跳连接
                mobileApp.mTradeqqNet.startHeartbeat();
                DebugLog.logDebug(TAG, "run: 开始发送心跳");
            }
        }).start();

        // 保存当前登录账户
        app.spUtils.putEncryptedString("account_qq", accountName);
        updateAccountRecords();
        // Routing by caller. 2 and 9 get RESULT_OK, 12 gets 986 and 15 gets 985. 3 only finishes,
        // and both callers also call finish afterwards. 19 and 10 reuse the incoming intent, so
        // its extras go to the next screen. 20 opens the stock login first unless that login is
        // already done. Any other value, including -1, does nothing here.
        if (fromPage == 2) {
            setResult(RESULT_OK);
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
            Intent intent = getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (fromPage == 10) {
            Intent intent = getIntent();
            intent.setClass(this, RiseFallActivity.class);
            startActivity(intent);
        } else if (fromPage == 20) {
            if (!mobileApp.isGpLogin) {
                Intent intent = new Intent(this, LoginForGPActivity.class);
                intent.putExtra("from_which_page", 20);
                startActivity(intent);
            } else {
                startActivity(new Intent(this, ZhdcStructureZuHeActivity.class));
            }
        }
    }

    /**
     * Empty RiskInfo skips the dialog and goes straight to continueLogin. Otherwise the dialog
     * text comes from RiskInfo and its buttons from MutualInfo, and the pressed button key is
     * handled according to ForceRiskBJ.
     */
    private void showRiskInfoDialog() {
        String riskInfo = mobileApp.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", mobileApp.qqAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bundle);
            String forceRiskBj = mobileApp.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    sdxDialog.dismiss();
                    //ForceRiskBj：风险提示
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {//可选，点按钮就进入程序
                        //button.key：点的按钮
                        if ("0".equals(button.key)) {//取消键
                            return;
                        } else {
                            continueLogin();
                        }
                    }
                    // Forced mode. Key "0" stops, keys "1" and "2" continue, and keys "3" and "4"
                    // open the QQBIniURL link or start a protocol request. Any other key does
                    // nothing.
                    if ("1".equals(forceRiskBj)) {//强制
                        if ("0".equals(button.key)) {//取消键
                            return;
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            continueLogin();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String url = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                // A value starting with "http" opens in a viewer. Otherwise the
                                // value is split on commas and the first character of the second
                                // field becomes the protocol index; for example "a,5x" gives "5".
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    // Starts the chain handled in onMessage: reply 36 triggers
                                    // sendProtocolSubmit, reply 37 triggers sendProtocolConfirm,
                                    // and reply 39 opens RiskCheckActivity.
                                    sendProtocolRequest(protocolIndex);
                                }
                            }
                        }
                    }

                    String mutualBj = mobileApp.qqAccountInfo.mBasicInfo.MutualBJ;
                    // Required mode. When MutualBJ is "1", the pressed key is reported to the
                    // server through sendSdxMutual, even for cancel. Cancel never continues the
                    // login, while keys "1" and "2" always do.
                    if ("2".equals(forceRiskBj)) {//必选
                        if ("0".equals(button.key)) {//取消键
                            if ("1".equals(mutualBj)) {//强制
                                sendSdxMutual(button.key);
                            }
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            if ("1".equals(mutualBj)) {//强制
                                sendSdxMutual(button.key);
                                continueLogin();
                            } else {
                                continueLogin();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String url = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolRequest(protocolIndex);
                                }
                            }
                        }
                    }

                }
            });
            sdxDialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            continueLogin();
        }
    }

    /**
     * The input is checked only when safeType is 0 and authCodeMode is 1; every other combination
     * passes. Empty input just warns. A mismatch warns, draws a new code and clears the field.
     */
    private boolean checkAuthCodeValid() {
        // 不需要验证码登录
        if (safeType != 0)//0 是验证码登录
            return true;
        String authCodeText = authCodeInput.getText().toString().trim();
        if (authCodeMode == 1) {
            if (authCodeText.length() < 1) {
                showToast("请输入验证码!");
                return false;
            } else if (!authCode.equals(authCodeText)) {
                showToast("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    private void refreshAuthCode() {
        // Makes a fresh 4-character code, so a code that has been compared cannot be reused after
        // a refresh.
        authCode = authCodeGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(authCodeGenerator.createCaptchaImage(authCode));
        authCodeGenerator.createCaptchaImage(authCode).getBitmap().recycle();
        authCodeInput.setText("");
    }

    /**
     * loginType "1" opens the password-change dialog, and the login then finishes on reply 25.
     * Otherwise the login is marked done, the session starts, the time is saved and the screen
     * closes.
     */
    private void continueLogin() {
        if ("1".equals(mobileApp.qqAccountInfo.mBasicInfo.loginType)) {//1-修改密码
            showModifyPwdDialog();
        } else {
            mobileApp.isTradeLogin = true;

            // 保存账户并跳转页面
            startTradeSession();
            saveLoginTime();
            finish();
        }
    }

    /**
     * Entries in the "账号类型" and "安全方式" config values are split on '|' and their fields on ','.
     * Account types take the label from token 1 and the type from token 2. Security methods take
     * the label from token 1 and the type from token 3.
     */
    private void loadLoginConfig() {
        if (tradeConfig == null)
            tradeConfig = app.getTradeCfg();
        // 账号类型
        String loginTypes = tradeConfig.getValue("login", "账号类型", "");
        // 安全方式
        String loginWays = tradeConfig.getValue("login", "安全方式", "");
        // Kept on app and sent as fileVersion in the login request by doLogin.
        app.fileVersion = tradeConfig.getValue("base", "ver", "");
        DebugLog.logInfo(TAG, "账号类型:" + loginTypes);
        DebugLog.logInfo(TAG, "安全方式:" + loginWays);
        // 账户类型，如客户号
        String[] loginTypeGroup = loginTypes.split("\\|");

        // Both arrays are cleared first because applyBrokerInfo calls this method again after
        // reloading the config, and old options must not remain.
        authOptions.clear();
        accountTypeOptions.clear();
        if (loginTypeGroup.length > 0) {
            for (int i = 0; i < loginTypeGroup.length; i++) {
                AuthOption entry = new AuthOption();
                entry.label = StringUtils.extractToken(loginTypeGroup[i], 1, ',');
                entry.authType = StringUtils.parseIntAtIndex(loginTypeGroup[i], 2, ',');
                StringUtils.parseIntAtIndex(loginTypeGroup[i], 3, ',');
                accountTypeOptions.put(i, entry);
            }
        }
        // A stored choice wins; otherwise the first option's type is used. get(0) always exists
        // here because split returns at least one element, even for an empty config value.
        int targetAccountType = app.spUtils.getIntWithDefault("account_type_qq", -1);//账户类型
        if (targetAccountType == -1) {
            targetAccountType = accountTypeOptions.get(0).authType;
        }
        if (targetAccountType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = targetAccountType;

        // 安全方式如验证码
        String[] loginWaysGroup = loginWays.split("\\|");
        if (loginTypeGroup.length > 0) {
            for (int i = 0; i < loginWaysGroup.length; i++) {
                AuthOption opt = new AuthOption();
                opt.label = StringUtils.extractToken(loginWaysGroup[i], 1, ',');
                opt.authType = StringUtils.parseIntAtIndex(loginWaysGroup[i], 3, ',');
                StringUtils.parseIntAtIndex(loginWaysGroup[i], 2, ',');
                authOptions.put(i, opt);
            }
        }
        // Decides the security UI and sets safeType from the options just loaded.
        updateAuthCodeUi();
    }

    /**
     * Scans slots QQ_Account0 through QQ_Account{COUNTQQ} and removes the first one whose name
     * matches, then appends the current account in a new slot. Example: with COUNTQQ 3 and a match
     * in slot 1, slot 1 is removed, the new record goes to slot 4 and the counter becomes 4. Freed
     * slots are not reused.
     */
    private void updateAccountRecords() {
        for (int acctIndex = 0; acctIndex < app.COUNTQQ + 1; ++acctIndex) {
            Account savedAccount = AccountStore.loadAccount(gson, accountStorage, "QQ_Account" + acctIndex);
            if (savedAccount != null && TextUtils.equals(savedAccount.accName, accountName)) {
                AccountStore.removeAccount(accountStorage, "QQ_Account" + acctIndex);
                break;
            }
        }
        addAccountRecord();
        // Persists the counter that initParams reads back into app.COUNTQQ.
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    private void updateAuthCodeUi() {
        // With no security options, the UI and safeType stay unchanged.
        if (authOptions.size() > 0) {
            int targetAuthType = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (targetAuthType == -1) {
                targetAuthType = authOptions.get(0).authType;
            }
            // A single option overrides any stored choice. For captcha the switch button is
            // hidden; for other methods the button stays visible with that option's label.
            if (authOptions.size() == 1) {
                targetAuthType = authOptions.get(0).authType;
                if (authOptions.get(0).authType == 0) {//0-验证码
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    checkButton.setText(authOptions.get(0).label);
                }
            } else {
                // The button takes the label of the first option matching the chosen type. If no
                // option matches, the button keeps its earlier text.
                for (int i = 0; i < authOptions.size(); i++) {
                    if (authOptions.get(i).authType == targetAuthType) {
                        checkButton.setText(authOptions.get(i).label);
                        break;
                    }
                }

                if (targetAuthType == 0) {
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

           // This becomes the value read by checkAuthCodeValid, doLogin and showAuthCodeDialog.
           safeType = targetAuthType;
        }
    }

    //登录时保存当前的时间
    private void saveLoginTime() {
        // The pattern gives a second-precision local timestamp, which is stored encrypted under
        // "login_time_qq".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String format = sdf.format(new Date());
        DebugLog.logError("当前时间：" + format);
        app.spUtils.putEncryptedString("login_time_qq", "" + format);
    }

    private void addAccountRecord() {
        Account savedAccount = null;
        // The counter is raised before the key is built, so the new record never overwrites the
        // highest existing slot.
        ++app.COUNTQQ;
        savedAccount = new Account();
        String account = accountName;
        String password = tradePassword;
        savedAccount.accName = account;
        savedAccount.accPwd = password;
        List<AccountInfo.StockHolderInfo> holders = app.qqAccountInfo.gdzhList;
        // One Shares entry is stored per holder account in the login reply, holding only its gdzh
        // value.
        for (AccountInfo.StockHolderInfo holder : holders) {
            String holderId = holder.gdzh;
            Shares share = new Shares();
            share.shaName = holderId;
            savedAccount.lst.add(share);
        }
        AccountStore.saveAccount(savedAccount, gson, accountStorage, "QQ_Account" + app.COUNTQQ);
    }

    private void showErrorDialog(String msg) {
        // Does nothing while the server picker is open, so connection errors do not stack on top
        // of it.
        if (addressDialogShowing) return;
        try {
            // Any dialog already showing is closed and replaced, so only one error dialog is
            // visible at a time.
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
                    // OK lets the user pick another trade server. The login is then retried
                    // against that single address.
                    showAddressPicker();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception ex) {
            DebugLog.logError(TAG + "--->DialogShow:" + ex.toString());
        }
    }

    /**
     * Clears the picker flag, shows the loading view and builds the trade connection from the
     * given addresses. If no connection object results, a toast is shown and the loading view is
     * dismissed. Otherwise the handler is set so replies reach onMessage.
     */
    private void login(List<String> addressList) {
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addressList);
        if (null == app.mTradeqqNet) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }

        app.mTradeqqNet.setHandler(handler);
        //判断当前交易是否已经连接，如果当前交易没有连接，会先调用交易连接。连接成功，再登陆帐号
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // A closed connection is opened first. The message 100 with arg1 0 then triggers
        // requestLogin, while an open connection goes straight to startOptionConnect.
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.startOptionConnect("20090514.01");
        }
    }

    /**
     * Each of these senders first binds the handler, then sends ZJZH and the stored trade password
     * from the login reply. This one also sends the pressed dialog key as the mutual value.
     */
    private void sendSdxMutual(String key) {
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = key;
        mobileApp.mTradeqqNet.sendMutualValue(sdxInfo);
    }

    /**
     * Requests the protocol's question list, which arrives as reply 36.
     */
    private void sendProtocolRequest(String index) {
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        mobileApp.mTradeqqNet.requestSdx36(sdxInfo);
    }

    /**
     * Requests the protocol's answers, which arrive as reply 37.
     */
    private void sendProtocolSubmit(String index) {
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        mobileApp.mTradeqqNet.requestSdx37(sdxInfo);
    }

    /**
     * Requests the paper title, which arrives as reply 39.
     */
    private void sendProtocolConfirm(String index) {
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        mobileApp.mTradeqqNet.requestRiskPaper(sdxInfo);
    }


    TextWatcher accountTextWatcher = new TextWatcher() {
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
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The credentials of the current session go with the old and new passwords. Success comes back
     * as reply 25.
     */
    private void modifyPassword(final String oldPwd, final String newPwd, final int type) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = oldPwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = type;
        app.mTradeqqNet.modifyPassword(modfiyPwdBean);
    }

    /**
     * All three fields are trimmed and must be non-empty, and the new and confirm fields must
     * match. Otherwise a toast is shown and nothing is sent.
     */
    public void modfiyPwd(View view) {
        EditText pwdText = view.findViewById(R.id.et_pwd);
        EditText newPwdTest = view.findViewById(R.id.et_newPwd);
        EditText confirmPwdText = view.findViewById(R.id.et_confirmPwd);
        String pwd = pwdText.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwd = newPwdTest.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        String confirmPwd = confirmPwdText.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Set before sending so that reply 25 can copy it into the account basic info.
        commandPassword = newPwd;
        modifyPassword(pwd, newPwd, 4);
    }

    private void showModifyPwdDialog() {
        // The same inflated view is later passed to modfiyPwd, which reads the three password
        // fields from it.
        View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectedItem, int selectedIndex) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * One config entry: the text shown in pickers and the numeric type stored in accountType or
     * safeType.
     */
    private class AuthOption {
        public String label = "";
        public int authType;
    }

    /**
     * 显示可用地址列表，从中选一个
     */
    private void showAddressPicker() {
        // Each saved entry is shown by its token 2 split on '|'. The entry equal to the connected
        // address is preselected and marked. A missing or empty list returns before the flag is
        // set.
        List<String> serverList = app.spUtils.getStringList("addr_trade_qq");//地址
        String connectedAddr = app.mConnectAddress.qqAddress;//连接上的地址
        if (null == serverList || serverList.size() < 1) return;

        final List<String> items = new ArrayList<>();
        int currentSelection = 0;
        int itemIndex = 0;

        for (String addrEntry : serverList) {
            String label = StringUtils.extractToken(addrEntry, 2, '|');

            if (TextUtils.equals(addrEntry, connectedAddr)) {
                currentSelection = itemIndex;
                label += " (当前连接服务器)";
            }

            items.add(label);

            ++itemIndex;
        }
        addressDialogShowing = true;
        SingleChoiceDialog choiceDialog = new SingleChoiceDialog(this);
        choiceDialog.setDialogTitle("选择交易服务器");

        choiceDialog.setData(items, currentSelection, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String choice, int index) {
                List<String> selectServerList = new ArrayList<>();
                // Only the chosen address is passed on, so the retry connects to that one server.
                selectServerList.add(serverList.get(index));
                DebugLog.logInfo("address==选择==>" + selectServerList.get(0));
                login(selectServerList);
                addressDialogShowing = false;
            }
        });
        // Closing without a choice also clears the flag, so later errors can show their dialog
        // again.
        choiceDialog.setOnDismissListener(d -> addressDialogShowing = false);
        choiceDialog.show();
    }

    private void showAuthCodeDialog(SparseArray<AuthOption> options) {
        int selectedIndex = 0;

        String[] items = new String[options.size()];
        // Preselects the option whose type equals safeType. The last match wins, and the first row
        // is used when nothing matches.
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).authType == safeType) {
                selectedIndex = i;
            }
            items[i] = options.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(items, selectedIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectedItem, int selectedIndex) {
                // Stored under "auth_code_qq", which updateAuthCodeUi reads on the next config
                // load.
                app.spUtils.putInt("auth_code_qq", options.get(selectedIndex).authType);
                safeType = options.get(selectedIndex).authType;

                if (options.get(selectedIndex).authType == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    // Switching to captcha draws a new code at once, so the image is never stale.
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }

                checkButton.setText(selectedItem);
            }
        });
        dialog.show();
    }

    private void showAccountTypePicker(SparseArray<AuthOption> options) {
        int selectedIndex = 0;

        String[] items = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            // Preselects the current accountType; the choice is stored under "account_type_qq",
            // which loadLoginConfig reads back.
            if (options.get(i).authType == accountType) {
                selectedIndex = i;
            }
            items[i] = options.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(items, selectedIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectedItem, int selectedIndex) {
                app.spUtils.putInt("account_type_qq", options.get(selectedIndex).authType);
                accountType = options.get(selectedIndex).authType;
                if (options.get(selectedIndex).authType == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    public void requestLogin(final String account, final String tradePwd, final int accountType) {
        // doLogin runs through CallbackUtil, and the local IP address is read inside that
        // callback.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                doLogin(account, tradePwd, accountType, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    private void doLogin(String account, String tradePwd, int accountType, String localIp) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = accountType;
        // att and market are fixed values in every login request.
        tradeLoginBean.att = 6;
        tradeLoginBean.market = 0;
        tradeLoginBean.account = account;
        tradeLoginBean.tradePwd = tradePwd;
        tradeLoginBean.phone = app.spUtils.getString2("phone");
        tradeLoginBean.ip = localIp;
        tradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(this);
        tradeLoginBean.imei = app.IMEI;
        tradeLoginBean.imsi = app.IMSI;
        tradeLoginBean.iccid = app.ICCID;
        tradeLoginBean.lineNumber = app.LINENUMBER;
        tradeLoginBean.phoneOs = android.os.Build.MODEL + "," + Build.VERSION.RELEASE;
        tradeLoginBean.version = "V5.4.0.63(20210309)";
        tradeLoginBean.code_yyb = app.yybCode;

        // Only safeType 4 sends the auth-code field as safePwd. Every other method sends an empty
        // value.
        if (safeType == 4) {//安全方式
            tradeLoginBean.safeType = safeType;
            String auth = authCodeInput.getText().toString().trim();
            tradeLoginBean.safePwd = auth;
        } else {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = "";
        }
        tradeLoginBean.fileVersion = app.fileVersion;

        app.mTradeqqNet.login(tradeLoginBean);
        // 存储登陆信息
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(tradeLoginBean));
    }

    @Override
    protected void initListener() {
        // initBrokers runs first because applyBrokerInfo reloads the trade config and the address
        // list. loadLoginConfig then builds the options from the current config.
        initBrokers();
        loadLoginConfig();
        titleView.setText(R.string.ql_option_trade_login);

        // 账户信息
        String account = getIntent().getStringExtra("account_qq_zjzh");
        // An empty extra falls back to the saved account, except for caller 3, which starts with
        // an empty field.
        if (TextUtils.isEmpty(account)) {
            if (fromPage == 3) {
                account = "";
            } else {
                account = app.spUtils.getString2("account_qq");
            }
        }
        // 账户-掩码
        savedAccount = account;
        // The field shows the masked form, while savedAccount keeps the real value.
        accountInput.setText(StringUtils.maskMiddle(account));
        accountInput.setSelection(accountInput.getText().toString().trim().length());

        String result = app.spUtils.getString2("ProgressTimeQQ_progress");
        // A stored minute value replaces the app default and is also written into
        // app.ProgressTimeQQ.
        if (!TextUtils.isEmpty(result)) {
            progressMinuteView.setText(result + "分钟");
            app.ProgressTimeQQ = result;
        } else {
            progressMinuteView.setText(app.ProgressTimeQQ + "分钟");
        }

        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // 交易地址
        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_qq"), app.spUtils.getString2("select_addr_trade_qq"));
    }

    @Override
    protected void initParams() {
        // Views used by initListener and initOther are bound here, so this method must run before
        // them.
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIconView = findViewById(R.id.iv_qsicon);
        accountInput = findViewById(R.id.et_user);
        passwordInput = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        loginLayout = findViewById(R.id.layout_loginqq_on);
        progressMinuteView = findViewById(R.id.tv_loginqq_minute);
        userIconView = findViewById(R.id.iv_user);
        authCodeInput = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);
        accountStorage = PreferenceHelper.getInstance(this);
        // Restores the account-slot counter written by updateAccountRecords.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);
        accountInput.addTextChangedListener(accountTextWatcher);
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        userIconView.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    public void initBrokers() {
        // Broker restore and selection run only when the ini value login/qsdm is exactly 0, and -1
        // when missing; any other value returns.
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        // A stored broker code of 0 means no broker has been chosen yet, so the name prompt is
        // shown instead.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            applyBrokerInfo(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);

        // The broker chooser can be opened only when no broker is set or the stock login has not
        // been done.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };

    // 添加券商后，回调处理
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo info = event.getBrokers();
        // An event without broker data is ignored. Otherwise the broker is applied and its code
        // and name are stored for initBrokers.
        if (info == null) {
            return;
        }
        applyBrokerInfo(info);
        app.spUtils.putInt("brokers_code", info.qsdm);
        app.spUtils.putEncryptedString("brokers_name", info.qsName);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 122 matches the request made in onClick. Both outcomes continue the login; a
            // denial sends fixed placeholder identifiers instead of device values.
            case 122:
                //如果用户取消，permissions可能为null,所以grantResults[0]可能会出现空指针异常，在此做特殊处理
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //说明权限被用户同意，可以读取设备信息等
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    login(addressList);
                } else {
                    //权限被用户拒绝了
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    login(addressList);
                }
                break;
        }
    }

    // 处理交易连接与登录回报
    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {

            // Stops the loading view. The server error dialog with the picker appears only when
            // the network is up; otherwise a network toast is shown. A new captcha is drawn in
            // both cases.
            case 204:
                //如果交易连接不成功，就提示用户进行切换交易地址
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(DongHaiLoginForQQActivity.this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;

            case 106://连接断开
                dismissLoading();
                // The login flag is cleared on disconnect, so other screens no longer treat the
                // trade session as active.
                this.app.isTradeLogin = false;
                if (1 == msg.arg1) {//如果交易连接不成功，就提示用户进行切换交易地址
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToastMessage((String) msg.obj);
                }
                refreshAuthCode();
                break;

            case 100://登录回报
                // The connection is ready. The password and auth-code fields are read again and
                // the login request is sent with the accountName resolved earlier.
                if (msg.arg1 == 0) {
                    tradePassword = passwordInput.getText().toString().trim();
                    commandPassword = authCodeInput.getText().toString().trim();
                    requestLogin(accountName, tradePassword, accountType);
                } else if (msg.arg1 == 1) {//1为登录返回信息
                    dismissLoading();
                    // The values used for this login are copied into the session's basic info,
                    // which the sdx senders and modifyPassword read later.
                    AccountInfo.BasicInfo basic = app.qqAccountInfo.mBasicInfo;
                    basic.safeType = safeType;
                    basic.accountType = accountType;
                    basic.PassWord = tradePassword;
                    basic.CommandPassWord = commandPassword;

                    // With the sdx switch on, a non-empty AccountHint is shown first and the risk
                    // dialog follows after any button. With the switch off, the flow goes straight
                    // to continueLogin.
                    if (mobileApp.qqSdxEnable) {
                        String accountHint = mobileApp.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bundle);
                            sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    sdxDialog.dismiss();
                                    showRiskInfoDialog();
                                }
                            });
                            sdxDialog.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            showRiskInfoDialog();
                        }
                    } else {
                        continueLogin();
                    }
                } else if (msg.arg1 == 25) {//25为修改密码回报
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    app.isTradeLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    finish();
                } else if (msg.arg1 == 36) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet rs = (RecordSet) msg.obj;
                    riskCheckList.clear();
                    // Each row is selected with getNumber(i) before its fields are read. The
                    // titles are numbered from 1, so rows "A" and "B" become "1、A" and "2、B".
                    for (int r = rs.getCount(), i = 0; i < r; ++i) {
                        rs.getNumber(i);
                        int questNo = rs.getLength(682);//题号
                        String title = rs.getText(685);
                        RiskCheckData riskCheckData = new RiskCheckData();
                        riskCheckData.questNo = questNo;
                        riskCheckData.orderNum = i + 1;
                        riskCheckData.title = riskCheckData.orderNum + "、" + title;
                        riskCheckList.add(riskCheckData);
                    }
                    sendProtocolSubmit(protocolIndex);
                } else if (msg.arg1 == 37) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet rs = (RecordSet) msg.obj;
                    // Each answer is attached to the question with the same number. Answers with
                    // no matching question are dropped.
                    for (int r = rs.getCount(), i = 0; i < r; ++i) {
                        rs.getNumber(i);
                        String answer = rs.getText(687);
                        int questNo = rs.getLength(682);
                        RiskCheckData riskCheckData = RiskCheckData.getDataFromQuestNo(questNo, riskCheckList);
                        if (riskCheckData != null)
                            riskCheckData.chooseItem.add(answer);
                    }
                    sendProtocolConfirm(protocolIndex);
                } else if (msg.arg1 == 39) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet rs = (RecordSet) msg.obj;
                    // Field 693 gives the paper title. The screen gets that title, the protocol
                    // index and the collected question list.
                    String result = rs.getText(693);
                    try {
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", result);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        bundle.putSerializable("paper_item", (Serializable) riskCheckList);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 102: {
                // Handled only when the error is a string and isSubHandError is false. In every
                // path that does not return, a new captcha is drawn.
                if (msg.obj instanceof String && !isSubHandError) {
                    String errorMsg = (String) msg.obj;
                    // When ini qsdm is 34 and the message reports a machine binding, the login is
                    // sent again with safeType 1. The safeType != 1 test lets this retry happen
                    // only once.
                    if (iniFile.getInt("login", "qsdm", 0) == 34 && errorMsg.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        requestLogin(accountName, tradePassword, accountType);
                        return;
                    } else {
                        dismissLoading();
                        if (errorMsg.contains("连接交易服务器失败")) {
                            showErrorDialog("连接交易服务器失败!");
                            return;
                        } else if (dialog == null || !dialog.isShowing()) {
                            showToast((String) msg.obj);
                        }
                    }
                }
                refreshAuthCode();
                break;
            }
        }
    }

    /**
     * Counts occurrences of target by searching again from one past each hit. The -2 start marks
     * the first pass so that the search begins at index 0. Example: "a|b|c" with "|" finds 1 and
     * 3, then -1, and returns 2.
     */
    private int countSubstring(String text, String target) {
        int count = 0;
        int idx = -2;

        while (idx != -1) {
            if (idx == -2) idx = -1;

            idx = text.indexOf(target, idx + 1);

            if (idx != -1) ++count;
        }

        return count;
    }

    private void applyBrokerInfo(BrokersInfo brokersInfo) {
        brokerNameView.setText(brokersInfo.qsName);

        // 存储当前券商
        app.mBrokersInfo = brokersInfo;
        // 券商图标
        String targetIconName = "appicon_" + brokersInfo.qsdm;
        // The icon is looked up by the name "appicon_" plus the broker code. Resource id 0 means
        // no icon exists, so the default login icon is used.
        int imgId = getResources().getIdentifier(targetIconName, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);

        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }

        brokerIconView.setImageResource(imgId);

        //保存券商对应的交易服务器
        HashSet<String> mServerAddrList = new HashSet<>();

        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The count of '|' sets how many keys are tried, addr1 through addrN; for example,
            // three '|' try addr1 to addr3. The first empty field stops the loop. An entry is kept
            // when it contains the broker name and does not contain 股票.
            int addrNum = countSubstring(serverAddrList, "|");
            for (int addrIndex = 1; addrIndex <= addrNum; ++addrIndex) {
                String addrEntry = StringUtils.extractField(serverAddrList, "addr" + addrIndex, '=', ',');

                if (TextUtils.isEmpty(addrEntry)) {
                    break;
                } else {
                    if (addrEntry.contains(brokersInfo.qsName) && !addrEntry.contains("股票")) {
                        DebugLog.logInfo(TAG, "serveraddr:" + addrEntry);
                        mServerAddrList.add(addrEntry);
                    }
                }
            }
        }

        // The bundled brokers.cfg asset is read with the same rules. The HashSet drops entries
        // already found in the saved list.
        IniFile brokerFile = new IniFile();
        brokerFile.parse(brokerFile.readAsset(appContext, "brokers.cfg"));
        String addrList = brokerFile.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int addrNum = countSubstring(addrList, "|");
        for (int addrIndex = 1; addrIndex <= addrNum; ++addrIndex) {
            String addrEntry = StringUtils.extractField(addrList, "addr" + addrIndex, '=', ',');
            if (TextUtils.isEmpty(addrEntry)) {
                break;
            } else {
                if (addrEntry.contains(brokersInfo.qsName) && !addrEntry.contains("股票")) {
                    DebugLog.logInfo(TAG, "localaddr:" + addrEntry);
                    mServerAddrList.add(addrEntry);
                }
            }
        }

        List<String> validAddr = new ArrayList<>();
        // HashSet iteration order decides the list order, so the saved order may differ from the
        // source order.
        validAddr.addAll(mServerAddrList);

        for (String str : validAddr) {
            DebugLog.logInfo(TAG, "Final addr--->" + str);
        }

        // Saved for showAddressPicker, then narrowed by the selected key. The config is then reset
        // and reloaded so the options match this broker.
        app.spUtils.putStringList(validAddr, "addr_trade_qq");
        addressList = filterAddresses(validAddr, app.spUtils.getString2("select_addr_trade_qq"));
        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();
        loadLoginConfig();
    }

    // 返回第一个包含 key 的地址；没有则返回原列表
    private List<String> filterAddresses(List<String> addrList, String key) {
        // Example: the key "B" with ["A1","B1","B2"] gives ["B1"]. An empty key or no match
        // returns the same list object that was passed in.
        List<String> targetAddrList = new ArrayList<>();

        if (!TextUtils.isEmpty(key)) {
            for (String addrEntry : addrList) {
                if (addrEntry.contains(key)) {
                    targetAddrList.add(addrEntry);
                    break;
                }
            }
        }

        if (targetAddrList.size() == 0) {
            targetAddrList = addrList;
        }

        return targetAddrList;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // When the SMS switch is on and no phone is stored, phone verification opens for a result.
        // A cancel there closes this screen in onActivityResult.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            String phone = app.spUtils.getString2("phone");
            if (TextUtils.isEmpty(phone)) {
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        setContentView(R.layout.ql_activity_login_qq);
        mobileApp = QlMobileApp.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots of this password screen when the config turns that option
        // on.
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void initView() {
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled child screen closes this one, whether it was the phone check or the
        // account manager.
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            savedAccount = data.getStringExtra("account_qq_zjzh");
            accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The checks run in order: network, account, password, then auth code. The first failure
        // shows a toast and stops.
        if (viewId == R.id.btn_login_trade) {
            String account = accountInput.getText().toString().trim();
            tradePassword = passwordInput.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }

            if (TextUtils.isEmpty(account)) {
                showToastMessage("输入账户不能为空！");
                return;
            }
            // The typed text and savedAccount go to StringUtils.fallbackIfMasked. The result is
            // what gets logged in and recorded.
            accountName = StringUtils.fallbackIfMasked(account, savedAccount);

            if (TextUtils.isEmpty(tradePassword)) {
                showToastMessage("输入密码不能为空！");
                return;
            }
            if (!checkAuthCodeValid()) {
                return;
            }
            // Without the phone-state permission, the login continues in
            // onRequestPermissionsResult after the user answers.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                //已经获得了权限，可以执行方法了
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(activity);
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                login(addressList);
            }
        } else if (viewId == R.id.layout_loginqq_on) {
            progressPopup = new LoginProgressPopup(this, 0);
            progressPopup.setAnimationStyle(R.style.PopupAnimation);
            if (progressPopup.isShowing()) {
                progressPopup.dismiss();
            } else {
                // The chosen minute value is shown, stored encrypted under
                // "ProgressTimeQQ_progress" for initListener, and written to app.ProgressTimeQQ.
                progressPopup.showAtLocation(loginLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                progressPopup.isShowing();
                progressPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String result) {
                        progressMinuteView.setText(result + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", result);
                        app.ProgressTimeQQ = result;

                    }
                });
            }

        } else if (viewId == R.id.tv_back) {
            setCancelResult();
            finish();
        } else if (viewId == R.id.iv_user) {
            Intent intent = new Intent(this, AccountManageActivity.class);
            // Opened for a result; a returned account comes back through result code 577.
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (viewId == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (viewId == R.id.iv_accType) {//切换资金账号/客户号
            DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypeOptions.size());
            // The picker opens only when there are at least two options to choose from.
            if (accountTypeOptions.size() <= 1) {
                return;
            }
            showAccountTypePicker(accountTypeOptions);
        } else if (viewId == R.id.bt_check) {//动态口令/验证码
            if (authOptions.size() <= 1) {
                return;
            }
            showAuthCodeDialog(authOptions);
        } else if (viewId == R.id.tv_clear) {
            // Clearing the text also hides this button through accountTextWatcher.
            accountInput.setText("");
        }
    }
}
