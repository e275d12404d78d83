/*
 * Runs the login screen for the options trading account. It reads the account and safety types
 * from the trade config, restores the saved broker and account, and checks the form. It then
 * connects through app.mTradeqqNet and sends a TradeLoginBean once that link reports back. Every
 * server reply arrives in onMessage, which switches on msg.what and msg.arg1 to move the chain on:
 * success leads to an optional account hint, then the risk dialog, then either a forced password
 * change or completeLogin. A risk questionnaire is fetched in three chained requests that share
 * protocolIndex and riskQuestions, and connection failures offer a dialog for picking another
 * trade server and retrying.
 */
package com.sellalia.ui.dongxing.login;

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
import com.sellalia.login.LoginForQQActivity;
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

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DongXingLoginForQQActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LoginForQQActivity.class.getSimpleName();
    /**
     * Read from the "from_which_page" extra in initParams. The default -1 matches no branch in
     * startTradeSession or setCancelResult.
     */
    private int fromPage = -1;
    private TextView titleView;
    private TextView backView;
    private TextView brokerNameView;
    private ImageView brokerIconView;
    private EditText accountInput;
    /**
     * Unmasked account text. The input field only shows StringUtils.maskMiddle of this value, so
     * login uses it when the typed text is still the masked form.
     */
    private String zjzhAccount;
    private EditText passwordInput;
    private String accountName, password;
    public Gson gson = new Gson();//声明Gson对象
    /**
     * Preference store for the numbered QQ_Account slots, read and written through AccountStore
     * together with gson.
     */
    public PreferenceHelper cacheStore;
    private TextView accountTypeView;
    private Button loginButton;
    private LinearLayout timeLayout;
    private TextView minuteView;
    private ImageView accountManageIcon;
    /**
     * safeType is the chosen safety code: 0 uses the image captcha and 4 sends the typed auth text
     * as safePwd. accountType is the chosen account type code, and 7 labels the field as 客户号.
     */
    private int safeType, accountType;
    private EditText authCodeInput;
    private ImageView authCodeImage;
    private IniFile tradeConfig = null;
    /**
     * Read from the LoginAuthCode section of iniFile. Only the value 1 shows the captcha row and
     * makes checkAuthCodeValid compare the input.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();
    /**
     * The four-character code last drawn by refreshAuthCode. checkAuthCodeValid compares the typed
     * code against it exactly.
     */
    private String generatedAuthCode;
    /**
     * Both maps are keyed by the 0-based position of the entry in the config string. get(0) is
     * therefore the first listed option, and the dialogs use the keys as list positions.
     */
    private SparseArray<TypeOption> accountTypeOptions = new SparseArray<>();
    private SparseArray<TypeOption> authTypeOptions = new SparseArray<>();
    private Button checkButton;
    /**
     * Value that ends up in mBasicInfo.CommandPassWord: the typed auth input at login, or the new
     * password once a password change succeeds.
     */
    private String commandPassword;
    private RelativeLayout authCodeLayout;
    private TextView clearView;
    /**
     * Addresses passed to startTradeLogin by the login button and by the permission callback.
     * Rebuilt in initListener and in applyBroker.
     */
    private List<String> addressList;
    private DialogUtils errorDialog;
    /**
     * True while the server chooser dialog is open, so showErrorDialog stays silent instead of
     * stacking a dialog over it.
     */
    private boolean addressSelecting;
    /**
     * Protocol id parsed from QQBIniURL. It is kept so the follow-up requests and
     * RiskCheckActivity use the same id as the first questionnaire request.
     */
    private String protocolIndex;
    /**
     * Filled by the 36 reply, given answers by the 37 reply, and passed as a Serializable to
     * RiskCheckActivity after the 39 reply.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    /**
     * One selectable option from the trade config: the text shown in dialogs and the numeric code
     * sent to the server.
     */
    private class TypeOption {
        public int code;
        public String label = "";
    }

    protected QlMobileApp mobileApp;

    /**
     * Sets RESULT_CANCELED only for pages 2 and 9, the same two pages that get RESULT_OK on
     * success. Other callers receive no explicit result.
     */
    private void setCancelResult() {
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    private void startTradeSession() {
        // afterLogin runs on its own thread so its work stays off the UI thread. The rest of this
        // method does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mobileApp.mTradeqqNet.afterLogin();
            }
        }).start();
        // Saved encrypted as the last used account. initListener reads it back to prefill the
        // field unless fromPage is 3.
        app.spUtils.putEncryptedString("account_qq", accountName);
        removeDuplicateAccount();
        // Routes by caller: pages 2 and 9 get RESULT_OK, 12 and 15 get the result codes 986 and
        // 985, 3 only finishes, and the others open the next screen. Both callers of this method
        // finish the activity right after it returns.
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 7) {//历史委托查询
            startActivity(new Intent(this, QueryHistoryOrderActivity.class));
        } else if (fromPage == 5) {//标的证券的锁定解锁
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromPage == 8) {
            startActivity(new Intent(this, ExerciseActivity.class));
        } else if (fromPage == 6) {//银证转帐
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
            // Pages 19 and 10 reuse the launching intent with only its class swapped, so every
            // extra it carried reaches the next screen.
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
     * Runs after a successful login. With no RiskInfo text it goes straight to completeLogin;
     * otherwise the pressed dialog button decides whether login completes.
     */
    private void showRiskInfo() {
        String riskInfo = mobileApp.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", riskInfo);
            args.putString("dialog_button", mobileApp.qqAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
            // ForceRiskBJ sets the button policy. With empty or "0", any key except "0" completes
            // login. With "1", keys "1" and "2" complete, and "3" or "4" open the protocol. With
            // "2" the same keys apply, and the pressed key is also reported when MutualBJ is "1".
            final String forceRiskBj = mobileApp.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            return;
                        }
                        completeLogin();
                    }
                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            return;
                        }
                        if ("1".equals(button.key) || "2".equals(button.key)) {
                            completeLogin();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            // Keys "3" and "4" never complete login here. They open QQBIniURL in a
                            // browser when it starts with http; otherwise they start the
                            // three-step questionnaire.
                            String qqBIniUrl = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqBIniUrl)) {
                                if (qqBIniUrl.toLowerCase().startsWith("http") ||
                                        qqBIniUrl.toLowerCase().startsWith("https")) {//调用浏览器网页
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(qqBIniUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {//请求网络协议
                                    // Takes the first character after the first comma. For
                                    // example, a value such as "a,7b" gives protocolIndex "7".
                                    protocolIndex = qqBIniUrl.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolQuery(protocolIndex);
                                }
                            }
                        }
                    }
                    String mutualBj = mobileApp.qqAccountInfo.mBasicInfo.MutualBJ;
                    // Under policy "2", button "0" still reports its key when MutualBJ is "1" but
                    // leaves login incomplete. Keys "1" and "2" report first and then complete.
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(mutualBj)) {
                                sendMutualValue(button.key);
                            }
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            if ("1".equals(mutualBj)) {
                                sendMutualValue(button.key);
                                completeLogin();
                            } else {
                                completeLogin();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String qqBIniUrl = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqBIniUrl)) {
                                if (qqBIniUrl.toLowerCase().startsWith("http") ||
                                        qqBIniUrl.toLowerCase().startsWith("https")) {//调用浏览器网页
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(qqBIniUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {//请求网络协议
                                    protocolIndex = qqBIniUrl.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolQuery(protocolIndex);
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
     * Returns true without checking unless safeType is 0 and authCodeMode is 1. An empty entry
     * returns false; a wrong entry also draws a new code, so the old one cannot be tried again.
     */
    private boolean checkAuthCodeValid() {
        if (safeType != 0) {
            return true;
        }
        String input = authCodeInput.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        } else {
            if (input.length() < 1) {
                showToast("请输入验证码!");
                return false;
            } else if (!generatedAuthCode.equals(input)) {
                showToast("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    private void refreshAuthCode() {
        // Each call replaces generatedAuthCode with a new four-character code and its image, so an
        // older image no longer validates.
        generatedAuthCode = authCodeGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(authCodeGenerator.createCaptchaImage(generatedAuthCode));
        authCodeGenerator.createCaptchaImage(generatedAuthCode).getBitmap().recycle();
        // In debug builds the code is prefilled when safeType is 0. In other builds the field is
        // cleared, so each new image needs fresh input.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0)
                authCodeInput.setText(generatedAuthCode);
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * loginType "1" forces a password change first, and the session then starts only after the
     * change succeeds (onMessage arg1 25). Otherwise the login flag is set, the session started,
     * the time saved and the screen closed.
     */
    private void completeLogin() {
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
     * Builds accountTypeOptions and authTypeOptions from the "login" section of the trade config,
     * then applies the defaults to the UI. Each value holds '|'-separated entries whose fields are
     * comma-separated. Runs from initListener, and again at the end of applyBroker after
     * tradeConfig is reloaded.
     */
    private void loadTradeConfig() {//加载配置文件
        if (null == tradeConfig) tradeConfig = app.getTradeCfg();
        String accTypeValue = tradeConfig.getValue("login", "账号类型", "");
        String safeTypeValue = tradeConfig.getValue("login", "安全方式", "");
        app.fileVersion = tradeConfig.getValue("base", "ver", "");
        DebugLog.logInfo(TAG, "账号类型:" + accTypeValue);
        DebugLog.logInfo(TAG, "安全方式:" + safeTypeValue);
        String accArr[] = accTypeValue.split("\\|");
        authTypeOptions.clear();
        accountTypeOptions.clear();
        if (accArr.length > 0) {
            for (int i = 0; i < accArr.length; i++) {
                TypeOption opt = new TypeOption();
                // For account types, field 1 is the label and field 2 the code. Safe types below
                // read their code from field 3. The other parsed field is not stored in either
                // case.
                opt.label = com.sellalia.utils.StringUtils.extractToken(accArr[i], 1, ',');
                opt.code = com.sellalia.utils.StringUtils.parseIntAtIndex(accArr[i], 2, ',');
                com.sellalia.utils.StringUtils.parseIntAtIndex(accArr[i], 3, ',');
                accountTypeOptions.put(i, opt);
            }
        }
        //账号类型的默认值
        int defaultAccountType = app.spUtils.getIntWithDefault("account_type_qq", -1);
        // A choice saved under "account_type_qq" wins; otherwise the first configured option's
        // code is used. The config must therefore list at least one account type.
        if (defaultAccountType == -1) {
            defaultAccountType = accountTypeOptions.get(0).code;
        }
        if (defaultAccountType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金帐号)");
        }
        accountType = defaultAccountType;

        String safeArr[] = safeTypeValue.split("\\|");
        if (accArr.length > 0) {
            for (int i = 0; i < safeArr.length; i++) {
                TypeOption opt = new TypeOption();
                opt.label = com.sellalia.utils.StringUtils.extractToken(safeArr[i], 1, ',');
                opt.code = com.sellalia.utils.StringUtils.parseIntAtIndex(safeArr[i], 3, ',');
                com.sellalia.utils.StringUtils.parseIntAtIndex(safeArr[i], 2, ',');
                authTypeOptions.put(i, opt);
            }
        }
        // refreshAuthType then derives safeType and the auth widgets from the freshly built
        // authTypeOptions.
        refreshAuthType();
    }

    /**
     * Keeps one slot per account name. The first slot from QQ_Account0 to QQ_Account{COUNTQQ}
     * holding the same accName is removed, then saveAccount writes to a new slot. Example: with
     * COUNTQQ 3, slots 0 to 3 are scanned and the account lands in slot 4. COUNTQQ is never
     * lowered, so slot numbers only grow.
     */
    private void removeDuplicateAccount() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, cacheStore, "QQ_Account" + i) != null
                    && TextUtils.equals(AccountStore.loadAccount(gson, cacheStore, "QQ_Account" + i).accName, accountName)) {
                AccountStore.removeAccount(cacheStore, "QQ_Account" + i);
                break;
            }
        }
        saveAccount();
        // Persists the counter that initParams reads back into app.COUNTQQ on the next launch.
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Chooses safeType and sets up the auth input widgets. With no options nothing changes and
     * safeType keeps its value.
     */
    private void refreshAuthType() {
        if (authTypeOptions.size() > 0) {
            int defaultAuthType = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (defaultAuthType == -1) {
                defaultAuthType = authTypeOptions.get(0).code;
            }
            // With a single option the saved choice is ignored and that option is used. Code 0
            // shows the captcha image; any other code hides it and turns the field into a numeric
            // password entry labelled with the option.
            if (authTypeOptions.size() == 1) {
                defaultAuthType = authTypeOptions.get(0).code;
                if (authTypeOptions.get(0).code == 0) {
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
                    checkButton.setText(authTypeOptions.get(0).label);
                }
            } else {
                // The button takes the label of the option whose code matches the default. If none
                // matches, the label stays as it was, while safeType still takes the saved code.
                for (int i = 0; i < authTypeOptions.size(); i++) {
                    if (authTypeOptions.get(i).code == defaultAuthType) {
                        checkButton.setText(authTypeOptions.get(i).label);
                        break;
                    }
                }
                if (defaultAuthType == 0) {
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
            safeType = defaultAuthType;
        }
    }

    // 获取当前登录时间并保存到SP中
    private void saveLoginTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(new Date());
        DebugLog.logError("当前时间：" + date);
        app.spUtils.putEncryptedString("login_time_qq", "" + date);
    }

    /**
     * Increments COUNTQQ before writing, so the account goes to the slot one past the old count.
     * The stored bean holds the name, the password and one Shares per gdzh in
     * app.qqAccountInfo.gdzhList.
     */
    private void saveAccount() {
        app.COUNTQQ += 1;
        List<AccountInfo.StockHolderInfo> gdhList = app.qqAccountInfo.gdzhList;
        Account bean = new Account();
        bean.accName = accountName;
        bean.accPwd = password;
        for (AccountInfo.StockHolderInfo info : gdhList) {
            String account = info.gdzh;
            Shares shares = new Shares();
            shares.shaName = account;
            bean.lst.add(shares);
        }
        AccountStore.saveAccount(bean, gson, cacheStore, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * Lists the addresses saved under "addr_trade_qq", naming each by field 2 of its '|' split and
     * preselecting the one equal to the current qqAddress. Does nothing when the list is empty or
     * absent.
     */
    private void chooseTradeAddress() {
        final List list = app.spUtils.getStringList("addr_trade_qq");
        String currentServerAddress = app.mConnectAddress.qqAddress;
        if (list != null && list.size() >= 1) {
            List<String> choices = new ArrayList<>();
            int i = 0;
            int defaultIndex = 0;
            for (Iterator iterator = list.iterator(); iterator.hasNext(); i++) {
                String addr = (String) iterator.next();
                String name = com.sellalia.utils.StringUtils.extractToken(addr, 2, '|');
                if (TextUtils.equals(addr, currentServerAddress)) {
                    name += " (当前连接服务器)";
                    defaultIndex = i;
                }
                choices.add(name);
            }
            addressSelecting = true;
            SingleChoiceDialog scd = new SingleChoiceDialog(DongXingLoginForQQActivity.this);
            scd.setDialogTitle("选择交易服务器");
            scd.setData(choices, defaultIndex, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String value, int position) {
                    List<String> selected = new ArrayList<>();
                    // The chosen position indexes the original list, so login retries with that
                    // single full address string.
                    selected.add((String) list.get(position));
                    DebugLog.logInfo("address==选择==>" + selected.get(0));
                    startTradeLogin(selected);
                    addressSelecting = false;
                }
            });
            // Clears the flag on any dismissal so later errors can show again.
            scd.setOnDismissListener(d -> addressSelecting = false);
            scd.show();
        }
    }

    /**
     * Password change dialog. The listener reads the three fields each time it fires, so a
     * rejected entry can be corrected and submitted again.
     */
    private void showModifyPwdDialog() {
        View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(DongXingLoginForQQActivity.this);
        multiFunctionDialog.setDialogTitle("修改口令");
        multiFunctionDialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int position) {
                modfiyPwd(view);
            }
        });
        multiFunctionDialog.show();
    }

    /**
     * Rejects empty fields one at a time, and rejects a new password that differs from its
     * confirmation. On success commandPassword is set before sending so the arg1 25 reply can
     * store it.
     */
    public void modfiyPwd(View view) {
        EditText oldPwd = view.findViewById(R.id.et_pwd);
        EditText newPwd = view.findViewById(R.id.et_newPwd);
        EditText sureNewPwd = view.findViewById(R.id.et_confirmPwd);

        String oldPwdStr = oldPwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwdStr)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwdStr = newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwdStr)) {
            showToastMessage("请输入新密码");
            return;
        }
        String sureNewPwdStr = sureNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(sureNewPwdStr)) {
            showToastMessage("请输入确认密码");
            return;
        }

        if (TextUtils.equals(newPwdStr, sureNewPwdStr)) {
            commandPassword = newPwdStr;
            int clearType = 4;
            sendModifyPwd(oldPwdStr, newPwdStr, clearType);
        } else {
            showToastMessage("新密码与确认密码不一致,请重新输入");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled child result closes this screen. That includes the phone screen started in
        // initData (request 1) and the account manager (request 0).
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            zjzhAccount = data.getStringExtra("account_qq_zjzh");
            accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        // Checks run in order (network, account, password, captcha), and the first failure shows a
        // message and stops.
        if (id == R.id.btn_login_trade) {
            String account = accountInput.getText().toString().trim();
            password = passwordInput.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(account)) {
                showToastMessage("输入账户不能为空！");
                return;
            }
            // The field may still show the masked form of zjzhAccount.
            // StringUtils.fallbackIfMasked is given both values to get the account actually sent.
            accountName = StringUtils.fallbackIfMasked(account, zjzhAccount);
            if (TextUtils.isEmpty(password)) {
                showToastMessage("输入密码不能为空！");
                return;
            }
            if (!checkAuthCodeValid()) {
                return;
            }
            //判断手机权限
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {//没有读取手机状态权限
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                //申请权限
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {//已允许
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(activity);
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                // Device identifiers are read before connecting so doTradeLogin can send them.
                // Without the permission, request 122 is made and onRequestPermissionsResult
                // continues the login instead.
                startTradeLogin(addressList);
            }
        } else if (id == R.id.layout_loginqq_on) {
            // A new popup is built on each tap. The chosen minute value is shown, saved encrypted
            // under "ProgressTimeQQ_progress" and copied to app.ProgressTimeQQ, and initListener
            // restores it next time.
            loginPopup = new LoginProgressPopup(this, 0);
            loginPopup.setAnimationStyle(R.style.PopupAnimation);
            if (loginPopup.isShowing()) {
                loginPopup.dismiss();
            } else {
                loginPopup.showAtLocation(timeLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                loginPopup.isShowing();
                loginPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String loginStr) {
                        minuteView.setText(loginStr + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", loginStr);
                        app.ProgressTimeQQ = loginStr;
                    }
                });
            }
        } else if (id == R.id.tv_back) {
            setCancelResult();
            finish();
        } else if (id == R.id.iv_user) {
            Intent intent = new Intent(this, AccountManageActivity.class);
            // The account manager's result comes back to onActivityResult with request code 0.
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypeOptions.size());
            // With a single configured option there is nothing to pick, so the dialog opens only
            // for two or more.
            if (accountTypeOptions.size() <= 1) return;
            showAccountTypeDialog(accountTypeOptions);
        } else if (id == R.id.bt_check) {
            if (authTypeOptions.size() <= 1) return;
            showAuthTypeDialog(authTypeOptions);
        } else if (id == R.id.tv_clear) {
            accountInput.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and screen recordings when the config
        // disables them on password screens.
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Shows the clear button only while the account field has text.
     */
    private TextWatcher accountTextWatcher = new TextWatcher() {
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

    /**
     * Delivered on the main thread because applyBroker updates views. The code and name saved here
     * are what initBrokers restores on the next launch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) {
            return;
        }
        applyBroker(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);

    }

    /**
     * 请求权限回调
     *
     * @param requestCode  请求码
     * @param permissions  权限
     * @param grantResults 授权结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Login goes on whether the permission is granted or not. A denial sends fixed placeholder
        // strings for IMEI and IMSI, and empty ICCID and line number.
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    startTradeLogin(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    startTradeLogin(addressList);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void initListener() {
        // initBrokers runs first because applyBroker rebuilds the address list and reloads
        // tradeConfig. loadTradeConfig then reads the config that belongs to that broker.
        initBrokers();
        loadTradeConfig();
        titleView.setText(R.string.ql_option_trade_login);
        //接收另外界面传递过来的数据
        String account = getIntent().getStringExtra("account_qq_zjzh");
        // An intent extra wins. Otherwise the last saved account is used, except from page 3,
        // where the field starts empty.
        if (TextUtils.isEmpty(account)) {
            account = fromPage == 3 ? "" : app.spUtils.getString2("account_qq");
        }
        zjzhAccount = account;
        accountInput.setText(StringUtils.maskMiddle(account));
        accountInput.setSelection(accountInput.getText().toString().trim().length());
        String spMinute = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(spMinute)) {
            minuteView.setText(spMinute + "分钟");
            app.ProgressTimeQQ = spMinute;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }
        // Only authCodeMode 1 shows the captcha row and draws the first code.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        }else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // A saved selected address narrows the list to its first match when one exists (see
        // filterAddresses).
        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_qq"), app.spUtils.getString2("select_addr_trade_qq"));

    }

    @Override
    protected void initParams() {
        // The views and stores bound here are used by the other init methods and the click
        // handlers. findViewById needs the layout set in initData first.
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
        timeLayout = findViewById(R.id.layout_loginqq_on);
        minuteView = findViewById(R.id.tv_loginqq_minute);
        accountManageIcon = findViewById(R.id.iv_user);
        authCodeInput = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);

        cacheStore = PreferenceHelper.getInstance(this);
        // Restores the account slot counter used by removeDuplicateAccount and saveAccount.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");

        checkButton = findViewById(R.id.bt_check);
        accountInput.addTextChangedListener(accountTextWatcher);
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        accountManageIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(DongXingLoginForQQActivity.this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    public void initBrokers() {
        // Broker setup runs only when the login qsdm in iniFile is 0. Any other value, or the
        // missing-key default of -1, skips it.
        if (iniFile.getInt("login", "qsdm", -1) != 0) return;
        /*券商配置*/
        int brokersCode = app.spUtils.getInt("brokers_code");
        // A stored broker code of 0 means no broker has been chosen yet.
        if (brokersCode != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            applyBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(DongXingLoginForQQActivity.this);
        // Broker picking is offered when no broker is known or app.isGpLogin is false.
        if ((app.mBrokersInfo == null) || (!app.isGpLogin)) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * Opens QLSelectBrokersActivity. onEvent applies a broker when a BrokersEvent arrives.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int id = view.getId();
            if (id == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Each of these four requests re-registers handler so the reply lands in onMessage. Each also
     * sends the zjzh and trade password kept in mBasicInfo. This one reports the pressed button
     * key through requestSdx4.
     */
    private void sendMutualValue(String value) {
        mobileApp.mTradeqqNet.setHandler(handler);
        final SdxInfo info = new SdxInfo();
        info.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        info.mutualValue = value;
        mobileApp.mTradeqqNet.requestSdx4(info);
    }

    /**
     * First questionnaire step. Its reply (arg1 36) calls sendProtocolNext with the same
     * protocolIndex.
     */
    private void sendProtocolQuery(String protocolIndex) {
        mobileApp.mTradeqqNet.setHandler(handler);
        final SdxInfo info = new SdxInfo();
        info.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protocolIndex;
        mobileApp.mTradeqqNet.requestSdx36(info);
    }

    /**
     * Second step. The arg1 37 reply attaches answers and then calls sendProtocolFinish.
     */
    private void sendProtocolNext(String protocolIndex) {
        mobileApp.mTradeqqNet.setHandler(handler);
        final SdxInfo info = new SdxInfo();
        info.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protocolIndex;
        mobileApp.mTradeqqNet.requestSdx37(info);
    }

    /**
     * Third step. The arg1 39 reply opens RiskCheckActivity.
     */
    private void sendProtocolFinish(String protocolIndex) {
        mobileApp.mTradeqqNet.setHandler(handler);
        final SdxInfo info = new SdxInfo();
        info.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protocolIndex;
        mobileApp.mTradeqqNet.requestSdx39(info);
    }

    /**
     * Skipped while the server chooser is open. Replaces any visible error dialog, and its OK
     * button opens the chooser so login can be retried on another address.
     */
    private void showErrorDialog(String msg) {
        if (addressSelecting) return;
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(DongXingLoginForQQActivity.this,
                    "提示", msg,
                    null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    chooseTradeAddress();
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Shows loading and builds the trade connection for the given addresses. A link that is not
     * yet connected is told to connect; an open link is sent the version string. Either way the
     * outcome comes back through handler to onMessage. With no connection object it stops with a
     * toast.
     */
    private void startTradeLogin(List<String> mAddessList) {
        addressSelecting = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(mAddessList);
        if (null == app.mTradeqqNet) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());

        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.sendVersion("20090514.01");

        }
    }

    private LoginProgressPopup loginPopup;

    /**
     * Uses the zjzh and password from the current login. The server's reply arrives as arg1 25.
     */
    private void sendModifyPwd(String pwd, String newPwd, int type) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean modifyPwdBean = new ModfiyPwdBean();
        modifyPwdBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        modifyPwdBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        modifyPwdBean.pwd = pwd;
        modifyPwdBean.newPwd = newPwd;
        modifyPwdBean.pwdType = type;
        app.mTradeqqNet.modifyPassword(modifyPwdBean);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // With the SMS switch on and no stored phone, the phone verification screen opens first.
        // Cancelling it finishes this screen through onActivityResult.
        boolean sms = iniFile.getInt("SmsSwitch", "switch", 0) == 1;
        if (sms && TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
            Intent intent = new Intent(this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }
        setContentView(R.layout.ql_activity_login_qq);
        mobileApp = QlMobileApp.getInstance();
    }

    /**
     * Preselects the option whose code equals safeType, or the last one if several match. The
     * choice is saved under "auth_code_qq" and applied to safeType and the widgets; code 0 also
     * draws a fresh captcha.
     */
    private void showAuthTypeDialog(final SparseArray<TypeOption> options) {
        String[] arr1 = new String[options.size()];
        int defaultItem = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == safeType) {
                defaultItem = i;
            }
            arr1[i] = options.get(i).label;
        }
        MultiFunctionDialog multi1 = new MultiFunctionDialog(DongXingLoginForQQActivity.this);
        multi1.showListWithSelection(arr1, defaultItem, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int position) {
                app.spUtils.putInt("auth_code_qq", options.get(position).code);
                safeType = options.get(position).code;
                if (options.get(position).code == 0) {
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
                checkButton.setText(value);
            }
        });
        multi1.show();
    }

    @Override
    public void onMessage(Message msg) {
        // For what 100, arg1 carries the stage of the login chain. Cases 102, 106 and 204 are
        // failure paths that redraw the captcha when they reach their end.
        switch (msg.what) {
            case 100:
                // arg1 0 sends the login request with the current form values. arg1 1 is the
                // successful login reply.
                if (msg.arg1 == 0) {
                    password = passwordInput.getText().toString().trim();
                    commandPassword = authCodeInput.getText().toString().trim();
                    loginWithCallback(accountName, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    // Stored in mBasicInfo for later requests such as the password change and the
                    // questionnaire.
                    app.qqAccountInfo.mBasicInfo.safeType = safeType;
                    app.qqAccountInfo.mBasicInfo.accountType = accountType;
                    app.qqAccountInfo.mBasicInfo.PassWord = password;
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    // With qqSdxEnable off, the account hint and risk dialogs are skipped.
                    if (mobileApp.qqSdxEnable) {
                        String accountHint = mobileApp.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", accountHint);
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
                        completeLogin();
                    }
                } else if (msg.arg1 == 25) {//修改认证口令成功
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    // Same final steps as the normal path of completeLogin, now using the new
                    // command password.
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    app.isTradeLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    finish();
                } else if (msg.arg1 == 36) {//取题信息
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    //解析数据集
                    final RecordSet set = (RecordSet) msg.obj;
                    // Each reply rebuilds the question list. orderNum is the 1-based row, so the
                    // third row gets the title "3、" followed by the question text.
                    riskQuestions.clear();
                    int nRow = set.getCount();
                    for (int i = 0; i < nRow; i++) {
                        set.getNumber(i);
                        int questNo = set.getLength(682);     //题目序号
                        String questTitle = set.getText(685);    //试题内容
                        /*赋值到实体类*/
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questNo;
                        data.orderNum = i + 1;
                        data.title = data.orderNum + "、" + questTitle;
                        riskQuestions.add(data);
                    }
                    sendProtocolNext(protocolIndex);
                } else if (msg.arg1 == 37) {//取答案信息
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    final RecordSet set = (RecordSet) msg.obj;
                    int nRow = set.getCount();
                    for (int i = 0; i < nRow; i++) {
                        set.getNumber(i);
                        String answerContent = set.getText(687);//试题答案
                        // Each answer is attached to the question with the same number. An answer
                        // whose number matches no question is dropped.
                        RiskCheckData data = RiskCheckData.getDataFromQuestNo(set.getLength(682), riskQuestions);
                        if (data != null) data.chooseItem.add(answerContent);
                    }
                    sendProtocolFinish(protocolIndex);
                } else if (msg.arg1 == 39) {//取试卷信息
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    final RecordSet set = (RecordSet) msg.obj;
                    String paperTitle = set.getText(693);
                    /*打开答题Activity*/
                    try {
                        //跳转到答题界面
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        // The list of RiskCheckData goes through putSerializable. A failure to
                        // start the screen is only printed.
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 102:
                // Acts only when obj is a String and isSubHandError is false; otherwise only the
                // captcha is redrawn.
                if (msg.obj instanceof String && !isSubHandError) {
                    String errMsg = (String) msg.obj;
                    // The check requires safeType other than 1, and the retry sets it to 1, so
                    // this retry happens at most once. The loading indicator stays up during it.
                    if (this.iniFile.getInt("login", "qsdm", 0) == 34 &&
                            errMsg.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginWithCallback(accountName, password, accountType);
                        return;
                    }//已做过机器绑定时改用safeType=1重新登录
                    dismissLoading();
                    // A connection failure gets the dialog that offers another server and returns
                    // before refreshAuthCode. Other errors are toasted unless an error dialog is
                    // already showing.
                    if (errMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 106:
                dismissLoading();
                // Clears the login flag. arg1 1 opens the server choice dialog, while other values
                // show the message text.
                this.app.isTradeLogin = false;
                if (msg.arg1 != 1) {//显示详细的失败信息
                    if (msg.obj instanceof String)
                        showToastMessage((String) msg.obj);
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 204:
                dismissLoading();
                // Tells a server problem apart from a missing network before offering another
                // server.
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    @Override
    protected void initView() {
    }

    /**
     * Counts matches by restarting the search one character after each hit, so overlapping matches
     * count too. -2 is a start marker turned into -1 so the first search begins at index 0.
     * Example: for "a|b|c" and "|", hits at 1 and 3 are counted, the search from 4 fails, and the
     * result is 2.
     */
    private int countOccurrences(String input, String token) {
        int count = 0;
        int lastIndex = -2;
        while (lastIndex != -1) {
            if (lastIndex == -2) {
                lastIndex = -1;
            }
            lastIndex = input.indexOf(token, lastIndex + 1);
            if (lastIndex != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Works like the auth type dialog but for accountType. The choice is saved under
     * "account_type_qq", and code 7 switches the label to 客户号.
     */
    private void showAccountTypeDialog(final SparseArray<TypeOption> options) {
        String[] arr1 = new String[options.size()];
        int defaultItem = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType) {
                defaultItem = i;
            }
            arr1[i] = options.get(i).label;
        }
        MultiFunctionDialog multi1 = new MultiFunctionDialog(DongXingLoginForQQActivity.this);
        multi1.showListWithSelection(arr1, defaultItem, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int position) {
                app.spUtils.putInt("account_type_qq", options.get(position).code);
                accountType = options.get(position).code;
                if (options.get(position).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金帐号)");
                }
            }
        });
        multi1.show();
    }

    /**
     * The IP is fetched through DeviceInfoUtil inside the CallbackUtil task, and the login is then
     * sent.
     */
    public void loginWithCallback(final String account, final String tradePwd, final int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                doTradeLogin(account, tradePwd, type, ip);
            }
        });
    }

    /**
     * Packs the account, password, device identifiers read at the login tap, safety type and
     * config file version into a TradeLoginBean. The reply comes back to onMessage through
     * handler.
     */
    private void doTradeLogin(String account, String tradePwd, int type, String ip) {
        DebugLog.logInfo(TAG, "IMEI:" + this.app.IMEI);
        this.app.mTradeqqNet.setHandler(handler);
        TradeLoginBean loginBean = new TradeLoginBean();
        loginBean.type = type;    //登录类别
        loginBean.att = 6;        //属性
        loginBean.market = 0;     //市场代码
        loginBean.account = account; //账号
        loginBean.tradePwd = tradePwd; //交易密码
        loginBean.phone = this.app.spUtils.getString2("phone"); //手机号
        loginBean.ip = ip; //ip地址
        loginBean.mac = DeviceInfoUtil.getMacAddress2(this); //MAC地址
        loginBean.imei = this.app.IMEI;// 手机IMEI码
        loginBean.imsi = this.app.IMSI;
        loginBean.iccid = this.app.ICCID;
        loginBean.lineNumber = this.app.LINENUMBER;
        loginBean.version = "V5.4.0.63(20210309)";
        loginBean.code_yyb = app.yybCode;
        loginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only safeType 4 sends the auth field text as safePwd; every other type sends an empty
        // one.
        if (this.safeType != 4) {
            loginBean.safeType = this.safeType;
            loginBean.safePwd = "";
        } else {
            loginBean.safeType = this.safeType;
            loginBean.safePwd = authCodeInput.getText().toString().trim();
        }
        loginBean.fileVersion = this.app.fileVersion;
        this.app.mTradeqqNet.login(loginBean);
        // The sent bean is stored as JSON under the encrypted key "qqlogin_info".
        this.app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(loginBean));
    }

    //加载券商个性化属性
    private void applyBroker(BrokersInfo info) {
        brokerNameView.setText(info.qsName);
        app.mBrokersInfo = info;
        //APPICON
        String iconName = "appicon_" + info.qsdm;
        // The icon is looked up among mipmaps by the name "appicon_" plus qsdm. A result of 0
        // means no such icon exists, so the default login_icon is used.
        int imgId = getResources().getIdentifier(iconName, "mipmap",
                appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIconView.setImageResource(imgId);
        /*获取服务器下载地址列表,以及本地brokerscfg文件中的地址列表 */
        HashSet<String> addrSet = new HashSet<>();
        /*从服务器取地址*/
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The number of '|' characters sets how many keys addr1..addrN are tried, and the scan
            // stops at the first missing key. An entry is kept only if it contains the broker name
            // and does not contain 股票.
            int addrCount = countOccurrences(serverAddrList, "|");
            String addrInfo = "";
            for (int i = 1; i <= addrCount; i++) {
                addrInfo = com.sellalia.utils.StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addrInfo)) {
                    break;
                }
                if (addrInfo.contains(info.qsName)) {
                    if (!addrInfo.contains("股票")) {
                        DebugLog.logInfo(TAG, "serveraddr:" + addrInfo);
                        addrSet.add(addrInfo);
                    }
                }
            }
        }
        /*从本地配置文件brokers.cfg中读取*/
        IniFile cfg = new IniFile();
        cfg.parse(cfg.readAsset(appContext, "brokers.cfg"));
        String addrList = cfg.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        // Same key scan and filter for the bundled address list.
        int addrCount = countOccurrences(addrList, "|");
        String addrInfo = "";
        for (int i = 1; i <= addrCount; i++) {
            addrInfo = com.sellalia.utils.StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addrInfo)) {
                break;
            }
            if (addrInfo.contains(info.qsName)) {
                if (!addrInfo.contains("股票")) {
                    DebugLog.logInfo(TAG, "localaddr:" + addrInfo);
                    addrSet.add(addrInfo);
                }
            }
        }
        // The HashSet drops addresses found in both sources, and its iteration order decides the
        // list order.
        List<String> list = new ArrayList<>();
        list.addAll(addrSet);
        for (String str : list) {
            DebugLog.logInfo(TAG, "Final addr--->" + str);
        }
        app.spUtils.putStringList(list, "addr_trade_qq");
        addressList = filterAddresses(list, app.spUtils.getString2("select_addr_trade_qq"));
        // The config is reloaded first so that loadTradeConfig builds the options for the broker
        // just applied.
        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();
        loadTradeConfig();
    }


    /**
     * Returns a one-item list holding the first address that contains filter. Returns the input
     * list itself when filter is empty or nothing matches. Example: for filter "B" and ["1|A",
     * "2|B", "3|B"] the result is ["2|B"].
     */
    private List<String> filterAddresses(List<String> addresses, String filter) {
        List<String> mList = new ArrayList<>();
        if (!TextUtils.isEmpty(filter)) {
            for (String str : addresses) {
                if (str.contains(filter)) {
                    mList.add(str);
                    break;
                }
            }
        }
        if (mList.size() == 0) {
            return addresses;
        } else {
            return mList;
        }
    }
}
