/*
 * Runs the trade login screen: it reads the account-type and security-method choices from the
 * trade config, collects account, password and an optional captcha, then connects through
 * app.mTradeqqNet and logs in. Control flows from onClick (validation and the phone-state
 * permission) to connectTrade, then through server replies delivered to onMessage; a what 100 /
 * arg1 0 reply starts loginAsync, and an arg1 1 reply leads through optional hint and risk dialogs
 * to finishLogin. Broker choice (initBrokers, onEvent) runs applyBroker, which rebuilds the saved
 * server address list and reloads the account config. Fields such as account, password, safeType,
 * accountType, addressList, protocolIndex and riskQuestions carry state between these steps and
 * the asynchronous replies. The views looked up in initParams must exist before initListener and
 * initOther use them.
 */
package com.sellalia.ui.dongwu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements View.OnClickListener so that one onClick, switching on view id, serves every control
 * registered in initOther and initBrokers.
 */
public class DongWuLoginForQQActivity extends BaseActivity implements View.OnClickListener {

    private static final String LOG_TAG = DongWuLoginForQQActivity.class.getSimpleName();
    /**
     * Assigned in initData from QlMobileApp.getInstance(); the heartbeat, risk dialogs and risk
     * requests read through it, while other paths use the inherited app field.
     */
    protected QlMobileApp mobileApp;
    private EditText accountInput;
    private EditText passwordInput;
    private Button checkButton;
    private EditText authCodeInput;
    private Button loginButton;
    private ImageView authCodeIcon;
    private TextView accountTypeView;
    private TextView titleView;
    private TextView backView;
    private TextView clearView;
    private TextView brokerName;
    private ImageView brokerIcon;
    private ImageView userIcon;
    private RelativeLayout authCodeLayout;
    private LinearLayout popupLayout;
    private TextView minuteView;
    /**
     * The account actually logged in with, resolved at login click time; it is stored on success
     * and matched against the saved login history.
     */
    private String account;
    /**
     * Trimmed password text, read on the login click and read again when the connection reply
     * arrives in onMessage.
     */
    private String password;
    /**
     * Account-type code from the config or the saved choice; code 7 shows the customer-number
     * label, any other code the fund-account label.
     */
    private int accountType;
    /**
     * Security-method code: 0 means a locally checked picture captcha, 4 sends the typed
     * verification text as safePwd, and a machine-binding error can force it to 1.
     */
    private int safeType;
    /**
     * Text of the captcha currently shown; checkAuthCode compares the input against it and
     * refreshAuthCode replaces it.
     */
    private String authCode;
    /**
     * Verification text captured when the connection reply arrives, or the new password after a
     * password change; it is copied into the account info on success.
     */
    private String commandPassword;
    /**
     * Unmasked account behind the masked text shown in accountInput; set from the intent, saved
     * history or the account manager result, and used to resolve the typed text on login.
     */
    private String zjzhAccount;
    /**
     * While true, showErrorDialog returns early so an error dialog does not stack on the server
     * picker; cleared on pick, on dismiss and at the start of connectTrade.
     */
    private boolean addressDialogShowing;
    /**
     * From the "from_which_page" intent extra, -1 when absent; selects the result code or next
     * screen in startTradeSession and setCancelResult.
     */
    private int fromPage = -1;
    public Gson gson = new Gson();
    /**
     * Preference store holding the login history entries keyed "QQ_Account" plus a slot number.
     */
    public PreferenceHelper accountStore;
    /**
     * Server addresses passed to connectTrade on login; built by filterAddresses in initListener
     * and again in applyBroker.
     */
    private List<String> addressList;
    /**
     * Loaded from the ini key LoginAuthCode/authcode with default 0; only value 1 shows the
     * captcha layout and turns on the check in checkAuthCode.
     */
    private int authCodeMode = -1;
    /**
     * The single error dialog; showErrorDialog replaces it, and reply 102 skips its toast while it
     * is showing.
     */
    private DialogUtils dialog;
    private LoginProgressPopup loginPopup;
    /**
     * One-character index cut from QQBIniURL; it is carried through the three questionnaire
     * requests and handed to RiskCheckActivity.
     */
    private String protocolIndex;

    /**
     * Loaded lazily by loadAccountConfig and replaced by applyBroker after the config file is
     * reset.
     */
    private IniFile tradeCfg = null;//交易配置文件
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();

    //账号类型/安全方式选项
    private class OptionItem {
        public String label = "";
        public int code;
    }
    /**
     * Keyed by position 0..n-1 in config order, so loops can call get(i) as a list index;
     * authTypes follows the same layout.
     */
    private SparseArray<OptionItem> accountTypes = new SparseArray<OptionItem>();
    private SparseArray<OptionItem> authTypes = new SparseArray<OptionItem>();

    /**
     * Questionnaire built across replies: questions on reply 36, answers appended on reply 37,
     * then passed as a Serializable on reply 39.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    /**
     * 取消登录时设置返回结果
     */
    private void setCancelResult() {
        // Only pages 2 and 9 get RESULT_CANCELED set explicitly; for any other fromPage the
        // activity result is left as it was.
        if (fromPage == 2) {
            setResult(Activity.RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * 登录成功后的处理
     */
    private void startTradeSession() {
        // Records the account as last used, rebuilds the history so it is newest, and starts the
        // heartbeat on a new thread so the caller is not blocked; callers finish() this activity
        // afterwards.
        app.spUtils.putEncryptedString("account_qq",account);

        // 删除账号历史记录中相同的账号
        removeSavedAccount();
        new Thread(new Runnable() {
            @Override
            public void run() {
                mobileApp.mTradeqqNet.startHeartbeat();
            }
        }).start();

        // Each branch either sets a result for the caller or opens the follow-up screen; for pages
        // 19 and 10 the incoming intent is reused with only its class changed, so its extras
        // travel on. Any other fromPage value does nothing here.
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
            // Pages 12 and 15 receive the non-standard result codes 986 and 985 instead of
            // RESULT_OK.
            setResult(986);
        } else if (fromPage == 13) {
            Intent intent13 = new Intent(this, TradeActivity.class);
            intent13.putExtra("trade_index", 0);
            startActivity(intent13);
        } else if (fromPage == 15) {
            setResult(985);
        } else if (fromPage == 19) {
            Intent intent19 = getIntent();
            intent19.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent19);
        } else if (fromPage == 10) {//涨跌
            Intent intent10 = getIntent();
            intent10.setClass(this, RiseFallActivity.class);
            startActivity(intent10);
        }
    }

    /**
     * 风险信息弹窗
     */
    private void showRiskInfoDialog() {
        // With no RiskInfo the login completes at once; otherwise a dialog is shown whose button
        // spec is MutualInfo, and the outcome depends on ForceRiskBJ together with the pressed
        // button key.
        String riskInfo = mobileApp.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            /*提示弹窗显示*/
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content",riskInfo);
            bundle.putString("dialog_button", mobileApp.qqAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bundle);
            String forceRiskFlag = mobileApp.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    // The dialog is dismissed before any branch runs, so a "stay" choice leaves
                    // the user on the login screen without a dialog and without completing login.
                    sdxDialog.dismiss();
                    // An empty or "0" flag lets every key except "0" complete login; the checks
                    // for "1" and "2" below cannot match in that case. Any flag value other than
                    // empty, "0", "1" or "2" just dismisses the dialog.
                    if(TextUtils.isEmpty(forceRiskFlag) || "0".equals(forceRiskFlag)){
                        if ("0".equals(button.key) ) {
                            return;
                        } else {
                            finishLogin();
                        }
                    }
                    // Flag "1": keys 1 and 2 complete login; keys 3 and 4 start the questionnaire
                    // or open a link and return without completing login.
                    if ("1".equals(forceRiskFlag)) {
                        if ("0".equals(button.key)) {
                            return;
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            finishLogin();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String url = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                // A value not starting with "http" is treated as a comma list
                                // whose second item's first character becomes protocolIndex; for
                                // example "a,3b" gives "3". A web address is opened with
                                // ACTION_VIEW instead.
                                if (!url.toLowerCase().startsWith("http") && !url.toLowerCase().startsWith("https")) {
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(LOG_TAG, "mutualInfoClick: " + protocolIndex);
                                    /*网络服务测评*/
                                    startRiskCheck(protocolIndex);
                                } else {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                }
                            }
                            return;
                        }
                    }
                    // MutualBJ equal to "1" means the pressed key is reported to the server
                    // through sendMutualValue before the flow continues.
                    String mutualBj = mobileApp.qqAccountInfo.mBasicInfo.MutualBJ;
                    // Flag "2" behaves like "1" except that key "0" and keys 1 and 2 are also
                    // reported to the server when MutualBJ is "1".
                    if ("2".equals(forceRiskFlag)) {
                        if ("0".equals(button.key)) {
                            if (!TextUtils.isEmpty(mutualBj) && "1".equals(mutualBj)) {//是否传输风险标识到服务器
                                sendMutualValue(button.key);
                            }
                            return;
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            if (!TextUtils.isEmpty(mutualBj) && "1".equals(mutualBj)) {//是否传输风险标识到服务器
                                sendMutualValue(button.key);
                                finishLogin();
                            } else {
                                finishLogin();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String url = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                if (!url.toLowerCase().startsWith("http") && !url.toLowerCase().startsWith("https")) {
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(LOG_TAG, "mutualInfoClick: " + protocolIndex);
                                    /*网络服务测评*/
                                    startRiskCheck(protocolIndex);
                                } else {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                }
                            }
                            return;
                        }
                    }
                }
            });
            sdxDialog.show(getSupportFragmentManager(),"riskInfo");
        } else {
            finishLogin();
        }

    }

    /**
     * 检测验证码输入是否正确
     *
     * @return true：正确，false：不正确
     */
    private boolean checkAuthCode() {
        // Only a picture captcha (safeType 0) with authCodeMode 1 is checked locally; every other
        // combination passes and any verification text goes to the server.
        if (safeType != 0) {
            return true;
        }
        String code = authCodeInput.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        }
        // Empty input fails with a prompt; a mismatch, compared exactly with equals, fails and
        // generates a new captcha so the next attempt must use the new image. Example: shown code
        // "4821", typed "4812" leads to a toast and a fresh code.
        if (code.length() < 1) {
            showToast("请输入验证码!");
            return false;
        } else if (!authCode.equals(code)) {
            showToast("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    /**
     * 刷新验证码
     */
    private void refreshAuthCode() {
        // Generates four characters and draws them as the background of authCodeIcon.
        authCode = captchaGenerator.generateCode(4);//生成验证码字符
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createCaptchaImage(authCode));//赋值验证码图片
        Bitmap img = captchaGenerator.createCaptchaImage(authCode).getBitmap();//对内存回收，避免内存泄露
        img.recycle();
        // In debug builds the picture captcha is filled in automatically; in other builds the
        // field is cleared so the old entry cannot be resubmitted against the new code.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeInput.setText(authCode);
            }
        } else {
            authCodeInput.setText("");//清空验证码输入框
        }
    }

    /**
     * 结束当前登录activity
     */
    private void finishLogin() {
        // loginType "1" forces the password-change dialog before the session starts, and
        // completion then happens on reply arg1 25; otherwise the login is marked done, the
        // session started, the time saved and the screen closed.
        if ("1".equals(mobileApp.qqAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            mobileApp.isTradeLogin = true;
            startTradeSession();
            saveLoginTime();
            finish();
        }
    }

    /**
     * 读取账号配置
     */
    private void loadAccountConfig() {
        // Reads the login section's two option lists; each is "|"-separated entries with
        // comma-separated fields. Account types take the label from field 1 and the code from
        // field 2, while security methods take the label from field 1 and the code from field 3.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        String accountTypeStr = tradeCfg.getValue("login", "账号类型","");
        String safeTypeStr = tradeCfg.getValue("login", "安全方式","");
        app.fileVersion = tradeCfg.getValue("base", "ver","");
        DebugLog.logInfo(LOG_TAG, "账号类型:" + accountTypeStr);
        DebugLog.logInfo(LOG_TAG, "安全方式:" + safeTypeStr);
        //解析账号类型
        String[] types = accountTypeStr.split("\\|");
        // Both arrays are cleared because applyBroker calls this again after a broker change, and
        // entries are re-put by position.
        accountTypes.clear();
        authTypes.clear();
        if (types.length > 0) {
            for (int i = 0; i < types.length; i++) {
                OptionItem item = new OptionItem();
                item.label = StringUtils.extractToken(types[i], 1,',');
                item.code = StringUtils.parseIntAtIndex(types[i], 2,',');
                StringUtils.parseIntAtIndex(types[i], 3,',');
                accountTypes.put(i, item);
            }
        }

        //读取用户上次选择的账号类型
        int type = app.spUtils.getIntWithDefault("account_type_qq", -1);
        // With no saved choice the first configured account type becomes the default.
        if (type == -1) {
            type = accountTypes.get(0).code;//默认账户
        }
        if (type == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = type;
        //解析安全方式
        String[] safeTypes = safeTypeStr.split("\\|");
        if (types.length > 0) {
            for (int i = 0; i < safeTypes.length; i++) {
                OptionItem item = new OptionItem();
                item.label = StringUtils.extractToken(safeTypes[i], 1,',');
                item.code = StringUtils.parseIntAtIndex(safeTypes[i], 3,',');
                StringUtils.parseIntAtIndex(safeTypes[i], 2,',');
                authTypes.put(i, item);
            }
        }
        // Applies the saved or default security method to the captcha widgets and sets safeType.
        updateAuthCodeUi();
    }

    /**
     * 删除登录界面列表缓存中相同的账号
     */
    private void removeSavedAccount() {
        // Scans slots 0..COUNTQQ, removes only the first entry whose name equals account, then
        // saveAccount writes it to a new highest slot. Example: COUNTQQ 3 with the account in slot
        // 1 removes slot 1, saves slot 4 and persists 4.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i).accName, account)) {
                    AccountStore.removeAccount(accountStore, "QQ_Account" + i);
                    break;
                }
            }
        }
        saveAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    private void updateAuthCodeUi() {
        // With no configured security method nothing changes, including safeType.
        if (authTypes.size() > 0) {
            //读取用户上次选择的安全方式
            int type = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (type == -1) {
                //默认选择第一个
                type = authTypes.get(0).code;
            }
            // A single configured method overrides any saved choice; the check button is hidden
            // for a lone picture captcha because there is nothing to switch to.
            if (authTypes.size() == 1) {
                type = authTypes.get(0).code;
                if (authTypes.get(0).code == 0) {//图片验证码
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);//显示“口令”按钮
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");//清空输入框
                    checkButton.setText(authTypes.get(0).label);}
            } else {
                // With several methods the button label comes from the entry matching the saved or
                // default code, and the button stays visible so the user can switch.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == type) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (type == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);//显示“口令”按钮
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);//显示“口令”按钮
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");//清空输入框

                }
            }
            safeType = type;
        }
    }

    /**
     * 保存登录时间
     */
    private void saveLoginTime() {
        // Stores the local time as "yyyy-MM-dd HH:mm:ss", encrypted, under login_time_qq.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        DebugLog.printError("当前时间：" + str);
        app.spUtils.putEncryptedString("login_time_qq", "" + str);
    }

    /**
     * 保存账号
     */
    private void saveAccount() {
        // COUNTQQ is incremented before use, so the new entry's key is the incremented value;
        // removeSavedAccount then persists that counter.
        app.COUNTQQ = app.COUNTQQ + 1;
        Account account = new Account();
        String accName = this.account;
        String accPwd = password;
        account.accName = accName;
        account.accPwd = accPwd;
        // Each stock-holder code from the logged-in account info is attached to the saved entry;
        // the list is iterated directly, so it must be non-null when this runs after login.
        List<AccountInfo.StockHolderInfo> list = app.qqAccountInfo.gdzhList;
        for (AccountInfo.StockHolderInfo stockhd : list) {
            String shaName = stockhd.gdzh;
            Shares shares = new Shares();
            shares.shaName = shaName;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, accountStore, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * 显示地址选择对话框
     */
    private void showAddressDialog() {
        // Returns silently when no saved addresses exist, so no picker appears.
        final List<String> addresses = app.spUtils.getStringList("addr_trade_qq");
        String defaultAddress = app.mConnectAddress.qqAddress;
        if(addresses == null || addresses.size() < 1){
            return;
        }
        int checkIdx = 0;
        List<String> desc = new ArrayList<>();
        int cnt = 0;
        // Each entry is shown by its second '|'-separated token; an entry equal to the current
        // connected address is preselected and marked as the current server.
        for (String addr : addresses) {
            String subAddr = StringUtils.extractToken(addr, 2,'|');
            if (TextUtils.equals(addr, defaultAddress)) {
                subAddr += " (当前连接服务器)";
                checkIdx = cnt;
            }
            desc.add(subAddr);
            cnt++;
        }
        addressDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(desc, checkIdx, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String label, int position) {
                // A pick reconnects with only the chosen address in the list.
                List<String> selectedAddr = new ArrayList<>();
                selectedAddr.add(addresses.get(position));
                DebugLog.logInfo("address==选择==>" + selectedAddr.get(0));
                connectTrade(selectedAddr);
                addressDialogShowing = false;
            }
        });
        dialog.setOnDismissListener(d -> addressDialogShowing = false);
        dialog.show();
    }

    /**
     * 显示修改口令对话框
     */
    private void showModifyPwdDialog() {
        // The dialog's confirm callback runs modfiyPwd, which validates the three fields and sends
        // the change; the server's reply arrives as arg1 25.
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);//inflate成View
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * 修改口令
     *
     * @param view 修改口令对话框的视图
     */
    public void modfiyPwd(View view) {
        EditText et_pwd = view.findViewById(R.id.et_pwd);
        EditText et_newPwd = view.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = view.findViewById(R.id.et_confirmPwd);
        // Checks run in order: old, new and confirm must all be non-empty, then new and confirm
        // must match; the first failure shows a message and stops.
        String inputPwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(inputPwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String pwd = et_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        String confirmPwd = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(pwd, confirmPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Kept so the arg1 25 reply can copy the new value into the account info; type 4 is passed
        // to the request.
        commandPassword = pwd;
        sendModifyPwd(inputPwd, pwd, 4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled child result closes this screen, including the phone check started in
        // initData and the account manager.
        if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        }else if (resultCode == 577) {//账号管理返回数据
            zjzhAccount = data.getStringExtra("account_qq_zjzh");
            accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));// 设置账号
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade://点击登录
                String inputAccount = accountInput.getText().toString().trim();
                password = passwordInput.getText().toString().trim();
                // Checks run in order: network, non-empty account, non-empty password, captcha;
                // each failure shows a message and stops before any connection.
                if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                    showToast("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(inputAccount)) {
                    showToastMessage("输入账户不能为空！");
                    return;
                }
                // The field shows maskMiddle of zjzhAccount rather than the account itself, so the
                // typed text is resolved against zjzhAccount through StringUtils.fallbackIfMasked.
                account = StringUtils.fallbackIfMasked(inputAccount, zjzhAccount);
                if (TextUtils.isEmpty(password)) {
                    showToastMessage("输入密码不能为空！");
                    return;
                }
                if (!checkAuthCode()) {
                    return;
                }
                // Without the phone-state permission a request with code 122 is made and login
                // continues in onRequestPermissionsResult; with it, device identifiers are read
                // and the connection starts here.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(LOG_TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    DebugLog.logInfo(LOG_TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTrade(addressList);
                }

                break;
            case R.id.layout_loginqq_on://保持登录
                // Each click builds a new popup; the chosen minute count is shown, saved encrypted
                // under ProgressTimeQQ_progress and copied to app.ProgressTimeQQ.
                loginPopup = new LoginProgressPopup(this, 0);
                loginPopup.setAnimationStyle(R.style.PopupAnimation);
                if (loginPopup.isShowing()) {
                    loginPopup.dismiss();
                } else {
                    loginPopup.showAtLocation(popupLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    loginPopup.isShowing();
                    loginPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String msg) {
                            minuteView.setText(msg + "分钟");
                            app.spUtils.putEncryptedString("ProgressTimeQQ_progress", msg);
                            app.ProgressTimeQQ = msg;
                        }
                    });
                }
                break;
            case R.id.tv_back:
                setCancelResult();
                finish();
                break;
            case R.id.iv_user://账号历史
                // Opens login history with page code 13 and request code 0; a chosen account
                // returns as result 577.
                Intent intent = new Intent(this, AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 13);
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_authCode://点击刷新验证码
                refreshAuthCode();//更新验证码
                break;
            case R.id.iv_accType://选择账户类型
                DebugLog.logInfo(LOG_TAG, "点击选择账号类型" + accountTypes.size());
                // The pickers open only when more than one option exists.
                if (accountTypes.size() <= 1) {//1个以上才弹出
                    return;
                }
                showAccountTypePicker(accountTypes);
                break;
            case R.id.bt_check://点击选择安全方式
                if (authTypes.size() <= 1) {//1个以上才弹出
                    return;
                }
                showAuthTypePicker(authTypes);
                break;
            case R.id.tv_clear://清空账号输入框
                accountInput.setText("");//清空账号
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and screen recordings when the config
        // asks for it.
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {//券商选择回调
        final BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) {
            return;
        }
        applyBroker(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets the cancel result and finishes, and the event is still passed to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            setCancelResult();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122://点击登录后触发权限申请
                // Login proceeds whether or not the permission is granted; on denial placeholder
                // identifiers are sent instead of device values.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTrade(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(addressList);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void initListener() {
        // initBrokers may already run applyBroker, which loads the account config;
        // loadAccountConfig is then run again here regardless.
        initBrokers();
        // 加载账号配置
        loadAccountConfig();

        titleView.setText(R.string.ql_option_trade_login);//标题
        String clickedAccount = getIntent().getStringExtra("account_qq_zjzh");
        // Prefill order: the intent's account, otherwise empty for page 3, otherwise the last
        // saved account.
        if (TextUtils.isEmpty(clickedAccount)) {
            if (fromPage == 3) {
                clickedAccount = "";
            } else {
                // 得到上次登录的账号
                clickedAccount = app.spUtils.getString2("account_qq");//上次保存的账号
            }
        }
        zjzhAccount = clickedAccount;
        accountInput.setText(StringUtils.maskMiddle(clickedAccount));// 设置账号
        accountInput.setSelection(accountInput.getText().toString().trim().length());
        //读取倒计时分钟数
        String minutes = app.spUtils.getString2("ProgressTimeQQ_progress");
        // A saved keep-login minute count wins; otherwise the app's current value is shown.
        if (!TextUtils.isEmpty(minutes)) {
            minuteView.setText(minutes + "分钟");
            app.ProgressTimeQQ = minutes;
        } else{
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }

        //是否显示验证码
        if (authCodeMode == 1) {//显示
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        //筛选地址
        final List<String> localAddress = app.spUtils.getStringList("addr_trade_qq");
        final String beding = app.spUtils.getString2("select_addr_trade_qq");
        addressList = filterAddresses(localAddress, beding);
    }
    @Override
    protected void initView() {

    }

    @Override
    protected void initParams() {
        // Reads the caller page and captcha mode, looks up every view used later, and loads the
        // history counter; the account watcher is attached last, once clearView is found.
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniFile.getIntValue("LoginAuthCode", "authcode", 0);//加载验证码模式配置
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerName = findViewById(R.id.tv_qs);//券商名称
        brokerIcon = findViewById(R.id.iv_qsicon);//券商图标
        accountInput = findViewById(R.id.et_user);//输入账号框
        passwordInput = findViewById(R.id.et_pwd);//输入密码框
        accountTypeView = findViewById(R.id.tv_type);//账号类型
        loginButton = findViewById(R.id.btn_login_trade);//登录按钮
        popupLayout = findViewById(R.id.layout_loginqq_on);//保持登录按钮
        minuteView = findViewById(R.id.tv_loginqq_minute);//分钟
        userIcon = findViewById(R.id.iv_user);//账号图标
        authCodeInput = findViewById(R.id.et_authCode);//验证码输入框
        authCodeIcon = findViewById(R.id.iv_authCode);//验证码图标
        authCodeLayout = findViewById(R.id.rl_login_authcode);//验证码布局
        clearView = findViewById(R.id.tv_clear);//清空按钮
        accountStore = PreferenceHelper.getInstance(this);
        // Restores the history slot counter so saveAccount continues numbering from the last
        // login.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);//选择安全方式
        accountInput.addTextChangedListener(accountTextWatcher);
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
            // The clear button is visible only while the account field has text.
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void initOther() {
        // Routes every control's click to this activity's onClick.
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        popupLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);//选择账户类型
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);//清空输入框
    }

    public void initBrokers() {
        // Runs only when the ini login/qsdm value is exactly 0; the default -1 for a missing key
        // also returns early.
        int defaultBrokerCode = iniFile.getIntValue("login", "qsdm", -1);
        if (defaultBrokerCode != 0) {
            return;
        }
        int brokerCode = app.spUtils.getInt("brokers_code");
        // A saved non-zero broker code rebuilds the broker info and applies it; otherwise the user
        // is prompted to pick one.
        if (brokerCode != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            applyBroker(app.mBrokersInfo);
        } else {
            brokerName.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The account row opens the broker picker unless a broker is set and isGpLogin is true.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }

    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.rl_account) {//选择券商
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };

    private void sendMutualValue(String MutualValue) {
        // Resets the net handler so the reply reaches onMessage, then reports the pressed
        // risk-dialog key together with the stored account and login password.
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;//资金账号
        sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;//登录密码
        sdxInfo.mutualValue = MutualValue;
        mobileApp.mTradeqqNet.sendMutualValue(sdxInfo);
    }

    /**
     * First of a three-step chain: reply 36 brings the questions and calls requestRiskAnswers,
     * reply 37 brings the answers and calls requestRiskPaper, and reply 39 opens
     * RiskCheckActivity.
     */
    private void startRiskCheck(String ProtocalIndex) {
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;//资金账号
        sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;//登录密码
        sdxInfo.ProtocalIndex = ProtocalIndex;
        mobileApp.mTradeqqNet.requestSdx36(sdxInfo);
    }

    private void requestRiskAnswers(String ProtocalIndex) {
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;//资金账号
        sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;//登录密码
        sdxInfo.ProtocalIndex = ProtocalIndex;
        mobileApp.mTradeqqNet.requestSdx37(sdxInfo);
    }

    private void requestRiskPaper(String ProtocalIndex) {
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;//资金账号
        sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;//登录密码
        sdxInfo.ProtocalIndex = ProtocalIndex;
        mobileApp.mTradeqqNet.requestRiskPaper(sdxInfo);
    }

    /**
     * 错误对话框
     */
    private void showErrorDialog(String msg) {
        // Skipped while the server picker is open; an existing dialog is closed and replaced, and
        // OK opens the server picker so the user can retry with another address.
        if (addressDialogShowing) {
            return;
        }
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
                    showAddressDialog();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            DebugLog.printError(LOG_TAG + "--->DialogShow:" + e.toString());
        }
    }

    private void connectTrade(List<String> addresses) {
        // Builds the trade connection from the given address list; a null connection means there
        // is no address to use, so the loading indicator is removed and a toast shown.
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addresses);
        if (app.mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        // Replies are routed to onMessage; an open connection skips connect and sends the version
        // directly.
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(LOG_TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.sendVersion("20090514.01");
        }
    }

    private void sendModifyPwd(String inputPwd, String newPwd, int type) {
        // Uses the fund account and login password stored on login success, plus the old and new
        // values and the type, and the reply arrives as arg1 25.
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        bean.pwd = inputPwd;
        bean.newPwd = newPwd;
        bean.pwdType = type;
        app.mTradeqqNet.modifyPassword(bean);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // When SMS checking is on and no phone is saved, the phone check opens with page code 9
        // and request code 1; a cancelled result closes this screen through onActivityResult.
        if (iniFile.getIntValue("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                Intent phoneIntent = new Intent(this, AuthCodeActivity.class);
                phoneIntent.putExtra("from_which_page", 9);
                startActivityForResult(phoneIntent, 1);
            }
        }

        setContentView(R.layout.ql_activity_login_qq);
        mobileApp = QlMobileApp.getInstance();
    }

    /**
     * 选择安全方式
     * @param authCodeTypes 可选的安全方式
     */
    private void showAuthTypePicker(final SparseArray<OptionItem> authCodeTypes) {
        // Preselects the entry matching the current safeType and falls back to position 0 when
        // none matches.
        int selectedPosition = 0;
        String[] opts = new String[authCodeTypes.size()];
        for (int i = 0; i < authCodeTypes.size(); i++) {
            if (authCodeTypes.get(i).code == safeType) {
                selectedPosition = i;
            }
            opts[i] = authCodeTypes.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(opts, selectedPosition, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                // The pick is persisted for updateAuthCodeUi and applied at once; a picture
                // captcha gets a fresh code, other methods get a masked numeric field that is
                // cleared.
                app.spUtils.putInt("auth_code_qq", authCodeTypes.get(position).code);
                safeType = authCodeTypes.get(position).code;
                if (authCodeTypes.get(position).code == 0) {//图片验证码
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshAuthCode();//刷新
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");//清空输入框
                }
                checkButton.setText(item);
            }
        });
        dialog.show();
    }

    @Override
    public void onMessage(Message msg) {
        // Dispatches on what: 100 carries normal replies selected by arg1, 102 error text, 106 a
        // connection result, and 204 a connection error.
        switch (msg.what) {
            case 100:
                // Connection ready: password and verification text are read again from the fields,
                // then login is sent with the stored account and type.
                if (msg.arg1 == 0) {
                    password = passwordInput.getText().toString().trim();
                    commandPassword = authCodeInput.getText().toString().trim();//获取输入的验证码
                    loginAsync(account, password, accountType);
                } else if (msg.arg1 == 1) {//登录成功返回
                    dismissLoading();
                    // Stores the chosen type, security method, password and verification text in
                    // the account info, where later requests such as sendMutualValue and
                    // sendModifyPwd read them.
                    app.qqAccountInfo.mBasicInfo.safeType = safeType;//安全方式
                    app.qqAccountInfo.mBasicInfo.accountType = accountType;//账号类型
                    app.qqAccountInfo.mBasicInfo.PassWord = password;//密码
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;//验证码
                    // With the feature enabled, a non-empty AccountHint is shown first and its
                    // button leads to the risk dialog; otherwise login completes directly.
                    if (mobileApp.qqSdxEnable) {
                        final String RiskHint = mobileApp.qqAccountInfo.mBasicInfo.AccountHint;//账户提示框
                        if (!TextUtils.isEmpty(RiskHint)) {
                            /*提示弹窗显示*/
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content",RiskHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bundle);
                            sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    sdxDialog.dismiss();
                                    showRiskInfoDialog();
                                }
                            });
                            sdxDialog.show(getSupportFragmentManager(),"accounthint");
                        } else {
                            showRiskInfoDialog();
                        }
                    } else {
                        finishLogin();
                    }
                } else if (msg.arg1 == 25) {//修改口令
                    // Password change confirmed: completes login the same way as the non-forced
                    // branch of finishLogin, with the new value recorded.
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    app.isTradeLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    finish();
                } else if (msg.arg1 == 36) {//取题目
                    DebugLog.logError(LOG_TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    int rows = recordSet.getCount();
                    // Each row yields a question number and text; orderNum is 1-based and prefixes
                    // the title, so row 0 with text "Q" becomes "1、Q".
                    for (int i = 0; i < rows; i++) {
                        recordSet.getNumber(i);
                        int nQuestionNo = recordSet.getLength(682);//题目编号
                        String sQuestion = recordSet.getText(685);
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = nQuestionNo;
                        data.orderNum = i + 1;
                        data.title = data.orderNum + "、" + sQuestion;
                        riskQuestions.add(data);
                    }
                    requestRiskAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {//取答案
                    DebugLog.logError(LOG_TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    int rows = recordSet.getCount();
                    // Each answer is attached to the question with the same number; an answer
                    // whose number matches no question is dropped.
                    for (int i = 0; i < rows; i++) {
                        recordSet.getNumber(i);
                        String sAnswer = recordSet.getText(687);
                        int nQuestNo = recordSet.getLength(682);//题目编号
                        RiskCheckData data = RiskCheckData.getDataFromQuestNo(nQuestNo, riskQuestions);
                        if (data != null) {
                            data.chooseItem.add(sAnswer);
                        }
                    }
                    requestRiskPaper(protocolIndex);
                } else if (msg.arg1 == 39) {//取卷
                    DebugLog.logError(LOG_TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    // Opens the questionnaire with the paper title, the protocol index, from_where
                    // 1 and the question list; a failure here is only printed.
                    String sPaperTitle = recordSet.getText(693);
                    try {
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title" , sPaperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    // Error text is ignored when isSubHandError is set; the captcha is still
                    // refreshed at the end unless an early return is taken.
                    if (!isSubHandError) {
                        String msgStr = (String) msg.obj;
                        // With ini qsdm 34 and a machine-binding message, login is retried once
                        // with safeType 1; the safeType != 1 check stops a second retry on the
                        // same message.
                        if (iniFile.getIntValue("login", "qsdm", 0) == 34
                                && msgStr.contains("您的账户已做过机器绑定") && safeType != 1) {
                            DebugLog.printError("您的账户已做过机器绑定");
                            safeType = 1;
                            loginAsync(account, password, accountType);
                            return;
                        }
                        dismissLoading();
                        // A connection failure gets a dialog offering another server; any other
                        // text is a toast, shown only when no error dialog is up.
                        if (msgStr.contains("连接交易服务器失败")) {
                            showErrorDialog("连接交易服务器失败!");
                            return;
                        }
                        if (dialog == null || !dialog.isShowing()) {
                            showToast((String) msg.obj);
                        }
                    }
                }
                refreshAuthCode();
                break;
            case 106:
                dismissLoading();
                // arg1 1 means the connection failed and gets the server-choice dialog; any other
                // arg1 shows the text if present.
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToastMessage((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();//刷新验证码
                break;
            case 204://交易连接错误
                dismissLoading();
                // Separates a server failure, which offers server choice, from no network at all,
                // which gets only a toast.
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();//刷新验证码
                break;
            default:
                break;
        }
    }

    private void applyBroker(BrokersInfo brokersInfo) {
        // Shows the broker's name and the mipmap "appicon_" plus its code; getIdentifier returns 0
        // when no such icon exists, so the default icon is used.
        brokerName.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;
        int qsId = brokersInfo.qsdm;
        String logoRes = "appicon_" + qsId;
        int imgId = getResources().getIdentifier(logoRes, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(LOG_TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        // Addresses from the saved server list and the bundled brokers.cfg are merged; the HashSet
        // drops duplicates but loses their order.
        HashSet<String> QsAddressset = new HashSet<>();
        String serverAddressList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddressList)) {
            DebugLog.logInfo(LOG_TAG, "serverAddrList=" + serverAddressList);
            // The '|' count bounds the addrN keys tried; with 3 separators it tries addr1 to addr3
            // and stops at the first missing one. An entry qualifies if it names this broker and
            // does not contain "股票".
            int count = countOccurrences(serverAddressList, "|");
            for (int i = 1; i <= count; i++) {
                String address = StringUtils.extractField(serverAddressList, "addr" + i, '=' ,',');
                if (TextUtils.isEmpty(address)) break;//没有找到
                if (address.contains(brokersInfo.qsName) && !address.contains("股票")) {
                    DebugLog.logInfo(LOG_TAG, "serveraddr:" + address);
                    QsAddressset.add(address);
                }
            }
        }
        //处理本地券商地址
        IniFile cfgFile = new IniFile();
        cfgFile.parse(cfgFile.readAsset(appContext, "brokers.cfg"));
        String addrList = cfgFile.getValue("addr_list", "add","");//券商地址
        DebugLog.logInfo(LOG_TAG, "addrList=" + addrList);

        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String wha = StringUtils.extractField(addrList, "addr" + i, '=' ,',');
            if (TextUtils.isEmpty(wha)) break;//没有找到
            if (wha.contains(brokersInfo.qsName) && !wha.contains("股票")) {
                DebugLog.logInfo(LOG_TAG, "localaddr:" + wha);
                QsAddressset.add(wha);
            }
        }

        List<String> localAddress = new ArrayList<>();
        localAddress.addAll(QsAddressset);
        for (String str : localAddress) {
            DebugLog.logInfo(LOG_TAG, "Final addr--->" + str);
        }
        // The merged list replaces the saved addr_trade_qq list, the selection filter is
        // reapplied, and the config is reset and reloaded because the account options may differ
        // per broker.
        app.spUtils.putStringList(localAddress,"addr_trade_qq");
        addressList = filterAddresses(localAddress, app.spUtils.getString2("select_addr_trade_qq"));
        app.resetConfigurationFile();
        tradeCfg =  app.getTradeCfg();
        loadAccountConfig();
    }

    /**
     * 统计子串出现次数
     */
    private int countOccurrences(String whole, String part) {
        // Counts occurrences by searching again one past each match; the -2 start makes the first
        // search begin at 0. Example: "a|b|c" with "|" finds 1, then 3, then -1, returning 2.
        int n = -2;
        int count = 0;
        while (n != -1) {
            n = (n == -2) ? -1 : n;
            n++;
            n = whole.indexOf(part, n);
            if (n != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * 过滤地址：返回第一个包含指定地址的项，没有则返回原列表
     */
    private List<String> filterAddresses(List<String> addresses, String bendi) {
        // Returns a one-item list holding the first entry containing bendi; with empty bendi or no
        // match the given list itself is returned, not a copy.
        List<String> addrDataArray = new ArrayList<>();
        if(!TextUtils.isEmpty(bendi)) {
            for (String item : addresses) {
                if (item.contains(bendi)) {
                    addrDataArray.add(item);
                    break;
                }
            }
        }
        if (addrDataArray.size() == 0) {
            addrDataArray = addresses;
        }
        return addrDataArray;
    }

    /**
     * 选择账户类型
     *
     * @param accountTypes 可选的账户类型
     */
    private void showAccountTypePicker(final SparseArray<OptionItem> accountTypes) {
        // Same pattern as the security picker: preselects the current code, and a pick is
        // persisted under account_type_qq, which loadAccountConfig reads back.
        int selectedPosition = 0;
        String[] opts = new String[accountTypes.size()];
        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).code == accountType) {
                selectedPosition = i;
            }
            opts[i] = accountTypes.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(opts, selectedPosition, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                app.spUtils.putInt("account_type_qq", accountTypes.get(position).code);
                accountType = accountTypes.get(position).code;
                if (accountTypes.get(position).code == 7) {//客户号
                    accountTypeView.setText("账户类型(客户号)");
                } else {//资金账号
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * 异步登录
     */
    public void loginAsync(final String user, final String pass, final int type) {
        // Passes the login to CallbackUtil.execute; the IP address is looked up inside the
        // callback, when the request is built.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                doLogin(user, pass, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    private void doLogin(String account, String password, int type, String ip) {
        // Device identifiers must have been set by onClick or onRequestPermissionsResult before
        // this runs; the handler is reset so the reply reaches onMessage.
        DebugLog.logInfo(LOG_TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = type;//账号类型，7客户号
        bean.att = 6;
        bean.market = 0;
        bean.account = account;
        bean.tradePwd = password;
        bean.phone = app.spUtils.getString2("phone");
        bean.ip = ip;
        bean.mac = DeviceInfoUtil.getMacAddress2(this);
        bean.imei = app.IMEI;
        bean.imsi = app.IMSI;
        bean.iccid = app.ICCID;
        bean.lineNumber = app.LINENUMBER;
        bean.version = "V5.4.0.63(20210309)";
        bean.code_yyb = app.yybCode;
        bean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only security method 4 sends the typed verification text as safePwd; every other method
        // sends an empty string.
        if (safeType == 4) {
            bean.safeType = safeType;
            bean.safePwd = authCodeInput.getText().toString().trim();//口令
        } else {
            bean.safeType = safeType;
            bean.safePwd = "";
        }
        bean.fileVersion = app.fileVersion;
        app.mTradeqqNet.login(bean);
        // After sending, the whole request, including every field set above, is stored encrypted
        // as JSON under qqlogin_info.
        String loginStr = new Gson().toJson(bean);
        app.spUtils.putEncryptedString("qqlogin_info", loginStr);
    }

}
