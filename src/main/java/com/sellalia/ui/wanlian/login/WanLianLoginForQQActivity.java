/*
 * Shows the options trade-login screen, sends the login through mTradeqqNet and, once it succeeds,
 * routes the user on according to the caller's page code. initData sets the layout, and initParams
 * binds the views that initListener and the other methods use; initListener restores the broker,
 * the login options, the last account and the server address list. onClick checks the input, may
 * ask for the phone-state permission, and then calls doLogin, which either connects or sends a
 * handshake. onMessage handles each server reply: it sends the credentials, runs the account-hint,
 * risk and mutual dialogs, chains the risk-question requests through protocolIndex, or reports
 * errors with a server-choice dialog. State shared across these steps includes account, tradePwd,
 * authCodeType, accountType, tradeAddrList and riskQuestions.
 */
package com.sellalia.ui.wanlian.login;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.sellalia.zhdc.ui.activity.ZhdcStructureZuHeActivity;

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
 * 交易登录
 */
public class WanLianLoginForQQActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = WanLianLoginForQQActivity.class.getSimpleName();


    /**
     * True while the server picker is open, so showErrorDialog does not stack a dialog over it;
     * picking a server, dismissing the picker and each doLogin call clear it.
     */
    private boolean addressDialogShowing;

    /**
     * Assigned in initData; code that runs before initData cannot use it.
     */
    protected QlMobileApp mobileApp;
    /**
     * Holds the first character of the second comma field of QQBIniURL. The request chain
     * requestProtocol, requestPaper and requestAnswer reuses it, and it is passed on to
     * RiskCheckActivity.
     */
    private String protocolIndex;
    /**
     * Filled lazily by loadTradeConfig. updateBrokerInfo replaces it after resetting the
     * configuration file, so the new broker's options are read.
     */
    private IniFile tradeCfg = null;

    /**
     * Text of the current captcha from refreshAuthCode; checkAuthCode compares the typed code with
     * it exactly, so case and length must match.
     */
    private String authCode;

    /**
     * Serializes the saved accounts kept in cacheHelper under the keys "QQ_Account" plus a number.
     */
    public Gson gson = new Gson();
    /**
     * Set in initParams; it is the store that saveQqAccount scans and writes.
     */
    public PreferenceHelper cacheHelper;

    /**
     * 账号类型选项
     */
    private SparseArray<AuthOption> accountTypeOptions = new SparseArray<>();
    /**
     * 安全方式选项
     */
    private SparseArray<AuthOption> authCodeOptions = new SparseArray<>();


    /**
     * Filled by the arg1 36 reply, given answers by the 37 reply and sent whole to
     * RiskCheckActivity on the 39 reply; only the 36 branch clears it.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();



    /**
     * Shows the clear button only while the account field holds text, so clearing the field
     * (tv_clear) also hides the button.
     */
    TextWatcher authTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length()>0){
                tvClear.setVisibility(View.VISIBLE);
            }else {
                tvClear.setVisibility(View.GONE);
            }
        }
    }  ;

    @Override
    protected void initView() {

    }

    /**
     * Runs on the main thread because it updates views; the code and name are saved so initBrokers can
     * restore them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo b = event.getBrokers();
        // A broker-less event changes nothing: no views, no stored code, no address list.
        if (b == null) return;
        updateBrokerInfo(b);
        app.spUtils.putInt("brokers_code", b.qsdm);
        app.spUtils.putEncryptedString("brokers_name", b.qsName);

    }

    /**
     * Only page codes 2 and 9 set RESULT_CANCELED explicitly; for other callers no result is set
     * here before finish.
     */
    private void setCancelResult() {
        if (fromWhichPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromWhichPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Starts the heartbeat on its own thread, saves the account, adds it to the saved-account list
     * and then acts on fromWhichPage. For codes 2, 9, 12 and 15 it only sets a result, which
     * reaches the caller when the finish() that follows in onLoginComplete or the reply-25 branch
     * runs. For example, code 12 delivers 986.
     */
    private void startTradeSession() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                mobileApp.mTradeqqNet.startHeartbeat();
                DebugLog.logDebug(TAG, "run: 开始发送心跳");
            }
        }).start();
        // account must already hold the resolved, unmasked account from onClick, because this
        // stores it as the account to restore next time.
        app.spUtils.putEncryptedString("account_qq", account);
        saveQqAccount();
        if (fromWhichPage == 2) {
            setResult(RESULT_OK);
        } else if (fromWhichPage == 3) {
            finish();
        } else if (fromWhichPage == 7) {
            Intent query = new Intent(this, QueryHistoryOrderActivity.class);
            startActivity(query);
        } else if (fromWhichPage == 5) {
            Intent lockUnlockIntent = new Intent(this, LockUnlockActivity.class);
            startActivity(lockUnlockIntent);
        } else if (fromWhichPage == 8) {
            Intent exerciseIntent = new Intent(this, ExerciseActivity.class);
            startActivity(exerciseIntent);
        } else if (fromWhichPage == 6) {
            Intent bankTransferIntent = new Intent(this, BankTransferActivity.class);
            startActivity(bankTransferIntent);
        } else if (fromWhichPage == 9) {
            setResult(RESULT_OK);
        } else if (fromWhichPage == 12) {
            setResult(986);
        } else if (fromWhichPage == 13) {
            Intent itTrade = new Intent(this, TradeActivity.class);
            itTrade.putExtra("trade_index", 0);
            startActivity(itTrade);


        }else if (fromWhichPage == 15) {

            setResult(985);

        }else if (fromWhichPage == 19) {
            // Reuses the intent that opened this screen, so every extra it carried is forwarded to
            // the new activity.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);

        }else if (fromWhichPage ==10){
            Intent intent = getIntent();
            intent.setClass(this, RiseFallActivity.class);
            startActivity(intent);

        }else if (fromWhichPage == 20) {
            // For 20 without a stock login, the stock login opens with the same page code.
            if (!mobileApp.isGpLogin) {
                Intent it = new Intent(this, LoginForGPActivity.class);
                it.putExtra("from_which_page", 20);
                startActivity(it);
            } else {
                Intent it = new Intent(this, ZhdcStructureZuHeActivity.class);
                startActivity(it);
            }
        }
    }


    /**
     * An empty RiskInfo completes the login at once. Otherwise a dialog is shown, and ForceRiskBJ
     * together with the pressed button's key decides the outcome: empty or "0" completes on any
     * key except "0"; "1" completes on "1" or "2" and opens QQBIniURL on "3" or "4"; "2" also
     * reports the key through sendMutualRequest when MutualBJ is "1".
     */
    private void showRiskInfo() {
        String content = mobileApp.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(content)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", content);
            args.putString("dialog_button", mobileApp.qqAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
            // Read once, before the dialog shows, so every click is judged against the same flag.
            final String forceRiskBj = mobileApp.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {

                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    // The dialog closes before any branch runs, so key "0" just closes it and
                    // leaves the user on this screen, not logged in.
                    dialog.dismiss();
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) return;
                        onLoginComplete();
                    }

                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) return;
                        if ("1".equals(button.key) || "2".equals(button.key)) {
                            onLoginComplete();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String QQBIniUrl = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(QQBIniUrl)) {
                                // A value starting with "http" (this check also covers "https")
                                // opens in an external viewer, and the login is not completed
                                // here.
                                if (QQBIniUrl.toLowerCase().startsWith("http")
                                        || QQBIniUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(QQBIniUrl));
                                    startActivity(intent);
                                } else {
                                    // Any other value must have at least two comma-separated
                                    // fields and a non-empty second one. For example, "x,25" gives
                                    // protocolIndex "2".
                                    String[] tempString = QQBIniUrl.split(",");
                                    String fileIndex = tempString[1];
                                    protocolIndex = fileIndex.substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    // Starts the risk-question chain: onMessage's arg1 36 branch
                                    // calls requestPaper, the 37 branch calls requestAnswer, and
                                    // the 39 branch opens the question page.
                                    requestProtocol(protocolIndex); // 请求协议
                                }
                            }
                            // Returns so that the "2" handling below cannot also complete the
                            // login for this click.
                            return;
                        }
                    }

                    String mutualBj = mobileApp.qqAccountInfo.mBasicInfo.MutualBJ;
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(mutualBj)) {
                                // With key "0", the answer is only reported, and only when
                                // MutualBJ is "1"; the login is not completed.
                                sendMutualRequest(button.key);
                            }
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            if ("1".equals(mutualBj)) {
                                sendMutualRequest(button.key);
                                onLoginComplete();
                            } else {
                                onLoginComplete();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String QQBIniUrl = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(QQBIniUrl)) {
                                if (QQBIniUrl.toLowerCase().startsWith("http")
                                        || QQBIniUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(QQBIniUrl));
                                    startActivity(intent);
                                } else {
                                    String[] tempString = QQBIniUrl.split(",");
                                    String fileIndex = tempString[1];
                                    protocolIndex = fileIndex.substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestProtocol(protocolIndex); // 请求协议
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            onLoginComplete();
        }

    }


    /**
     * The check only applies to the picture captcha (authCodeType 0) when the ini enables captchas
     * (authCodeMode 1); every other combination passes. Empty input fails with a prompt, and a
     * wrong code fails and shows a new captcha, so the old code cannot be retried.
     */
    private boolean checkAuthCode() {
        if (authCodeType != 0) return true;

        String inputCode = etAuthCode.getText().toString().trim();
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
     * Makes a new four-character code and shows its image as the field background. In debug builds
     * with the picture captcha, the field is prefilled with the code. In other builds it is
     * cleared; in debug builds with another security mode it is left as it is.
     */
    private void refreshAuthCode() {
        authCode = authCodeGenerator.generateCode(4);
        ivAuthCode.setBackgroundDrawable(authCodeGenerator.createCaptchaImage(authCode));
        Bitmap bitmap = authCodeGenerator.createCaptchaImage(authCode).getBitmap();
        bitmap.recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                etAuthCode.setText(authCode);
            }
        } else
            etAuthCode.setText("");
    }

    /**
     * When loginType is "1", isTradeLogin and the session wait until the password change succeeds
     * (reply arg1 25). Otherwise the session starts, the time is saved and the screen closes.
     */
    private void onLoginComplete() {
        if ("1".equals(mobileApp.qqAccountInfo.mBasicInfo.loginType)) { // 登录类型为1时需要修改口令
            showChangePwdDialog();
        } else {
            mobileApp.isTradeLogin = true;
            startTradeSession();
            saveLoginTime();
            finish();
        }
    }

    /**
     * Builds the account-type and security-mode options from the "login" section. Each value is a
     * '|' separated list of comma-separated entries: for account types, token 1 is the label and
     * token 2 the code; for security modes, token 1 is the label and token 3 the code.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        String accountTypeStr = tradeCfg.getValue("login", "账号类型", "");
        String authCodeStr = tradeCfg.getValue("login", "安全方式", "");
        // Kept on app so that doTradeLogin can send it as fileVersion.
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        DebugLog.logInfo(TAG, "账号类型:" + accountTypeStr);
        DebugLog.logInfo(TAG, "安全方式:" + authCodeStr);
        // The pipe is escaped because split takes a regular expression, and an unescaped "|" would
        // split between every character. An empty config value still yields one entry, the empty
        // string, so option 0 exists.
        String[] accountTypeList = accountTypeStr.split("\\|");
        // Both option lists are cleared, so no stale higher indices from a longer earlier list
        // remain.
        authCodeOptions.clear();
        accountTypeOptions.clear();
        if (accountTypeList.length > 0) {
            for (int i = 0; i < accountTypeList.length; i++) {
                AuthOption option = new AuthOption();
                option.label = StringUtils.extractToken(accountTypeList[i], 1, ',');
                option.code = StringUtils.parseIntAtIndex(accountTypeList[i], 2, ',');
                int accountTypeFlag = StringUtils.parseIntAtIndex(accountTypeList[i], 3, ',');
                accountTypeOptions.put(i, option);
            }
        }
        // -1 means no account type has been saved, so the first configured option is used.
        int accountTypeCode = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (accountTypeCode == -1)//没有保存过
            accountTypeCode = accountTypeOptions.get(0).code; // 默认获取第一个账号类型
        // Code 7 gets the customer-number label, and every other code the fund-account label;
        // showAccountTypePicker uses the same rule.
        if (accountTypeCode == 7) {
            tvAccountType.setText("账户类型(客户号)");
        } else {
            tvAccountType.setText("账户类型(资金账号)");
        }
        // This code is what loginWithIp sends as the login type, and it is copied into the basic
        // info on success.
        accountType = accountTypeCode;
        String[] authCodeList = authCodeStr.split("\\|");
        if (accountTypeList.length > 0) {
            for (int i = 0; i < authCodeList.length; i++) {
                AuthOption option = new AuthOption();
                option.label = StringUtils.extractToken(authCodeList[i], 1, ',');
                // The code comes from token 3 here but from token 2 for account types, so the two
                // lists have different field layouts.
                option.code = StringUtils.parseIntAtIndex(authCodeList[i], 3, ',');
                int authFlag = StringUtils.parseIntAtIndex(authCodeList[i], 2, ',');
                authCodeOptions.put(i, option);
            }
        }
        // Must run after the options are rebuilt, because it reads authCodeOptions to set the
        // button, the image and authCodeType.
        updateAuthCodeView();

    }

    /**
     * Scans slots 0 to COUNTQQ and removes the first saved account with the same name, then saves
     * the current account in a new slot. For example, with COUNTQQ 3 and the account in slot 2,
     * slot 2 is removed, the account is saved as slot 4 and 4 is persisted. Slots are not
     * compacted, and here the counter only grows.
     */
    private void saveQqAccount() {

        for (int a = 0; a < app.COUNTQQ + 1; a++) {
            if (AccountStore.loadAccount(gson, cacheHelper, "QQ_Account" + a) != null
                    && TextUtils.equals(AccountStore.loadAccount(gson, cacheHelper, "QQ_Account" + a).accName, account)) {
                AccountStore.removeAccount(cacheHelper, "QQ_Account" + a);
                break;
            }
        }
        saveAccountInfo();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Uses the saved auth_code_qq or the first option's code. With several options, the button
     * shows the matching label; code 0 shows the captcha image with numeric input, and other codes
     * hide it and use numeric password input. With a single option, the saved choice is ignored.
     * If there are no options, authCodeType keeps its old value.
     */
    private void updateAuthCodeView() {

        if (authCodeOptions.size() > 0) {
            int authCodeCode = app.spUtils.getIntWithDefault("auth_code_qq", -1);//没有保存过
            if (authCodeCode == -1)
                authCodeCode = authCodeOptions.get(0).code; // 默认获取第一个验证方式
            if (authCodeOptions.size() != 1) {
                for (int index = 0; index < authCodeOptions.size(); index++) {
                    if (authCodeOptions.get(index).code == authCodeCode) {
                        btCheck.setText(authCodeOptions.get(index).label);
                        break;
                    }
                }
                if (authCodeCode == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER); // 数字
                    ivAuthCode.setVisibility(View.VISIBLE);
                    btCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); // 数字密码
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }

            } else {
                // A single option overrides any saved code, so a choice saved under a longer list
                // cannot carry over.
                authCodeCode = authCodeOptions.get(0).code;
                if (authCodeOptions.get(0).code == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER); // 数字
                    btCheck.setVisibility(View.GONE);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");

                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); // 数字密码
                    etAuthCode.setHint("请口令验证码");
                    etAuthCode.setText("");
                    btCheck.setText(authCodeOptions.get(0).label);
                }
            }
            authCodeType = authCodeCode;
        }


    }

    /**
     * Stored as local time in the form "yyyy-MM-dd HH:mm:ss", for example "2020-01-02 03:04:05".
     */
    private void saveLoginTime() {
        Date dt = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formatLoginTime = sdf.format(dt);
        DebugLog.logError("当前时间：" + formatLoginTime);
        app.spUtils.putEncryptedString("login_time_qq", formatLoginTime+"");
    }

    /**
     * The counter is increased before saving, so the new record takes the slot one past the
     * highest number used so far. It stores the name, the password and one Shares entry for each
     * gdzh in app.qqAccountInfo.gdzhList.
     */
    private void saveAccountInfo() {
        app.COUNTQQ++;
        Account mAccount = new Account();
        mAccount.accName = account;
        mAccount.accPwd = tradePwd;
        for (AccountInfo.StockHolderInfo info : app.qqAccountInfo.gdzhList) {
            String gdzh = info.gdzh;
            Shares sn = new Shares();
            sn.shaName = gdzh;
            mAccount.lst.add(sn);
        }
        AccountStore.saveAccount(mAccount, gson, cacheHelper, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * Does nothing when no addresses are stored. Each entry's token 2 (split on '|') is its
     * display name. The entry exactly equal to the current address gets a suffix and is
     * preselected, and otherwise the first entry is preselected.
     */
    private void showServerAddressDialog() {
        List<String> addrs = app.spUtils.getStringList("addr_trade_qq");
        String currentAddress = app.mConnectAddress.qqAddress;
        if (addrs == null || addrs.size() < 1)
            return;
        List<String> showData = new ArrayList<>();
        int index = 0;
        int select = 0;
        for (String s : addrs) {

            String name = StringUtils.extractToken(s, 2, '|');
            if (TextUtils.equals(s, currentAddress)) {
                name += " (当前连接服务器)";
                select = index;
            }
            showData.add(name);
            index++;
        }
        addressDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(showData, select, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String selectedText, int position) {
                List<String> localAddr = new ArrayList<>();
                // Logs in with only the chosen entry. The tradeAddrList field is not changed, so
                // the next button login uses the full list again.
                localAddr.add(addrs.get(position));
                DebugLog.logInfo("address==选择==>" + localAddr.get(0));
                doLogin(localAddr);
                addressDialogShowing = false;
            }
        });
        // Dismissing the picker without a choice also clears the flag, so later error dialogs can
        // appear again.
        dialog.setOnDismissListener(d -> addressDialogShowing = false);
        dialog.show();
    }

    private void showChangePwdDialog() {
        // The inflated view is passed to modfiyPwd, which reads the three password fields from it.
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectedText, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }


    /**
     * All three trimmed fields must be non-empty, and the new and confirm fields must match; any
     * failure shows a message and sends nothing. commandPwd keeps the new password so the reply-25
     * branch can write it into the basic info. The request goes out with type 4.
     */
    public void modfiyPwd(View v) {

        EditText et_pwd = v.findViewById(R.id.et_pwd);
        EditText et_newPwd = v.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = v.findViewById(R.id.et_confirmPwd);
        String pwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwd = et_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        String confirmPwd = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwd;
        sendModifyPwd(pwd, newPwd, 4);

    }


    /*##############################################################################
     * 初始化 界面跳转
     *############################################################################*/
    public void initBrokers() {
        // Runs only when the ini's login qsdm is 0; any other value, or -1 when the key is
        // missing, returns before any listener is set. initOther sets iv_accType separately, so
        // that button works either way.
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        // A zero stored code counts as no saved broker, and the user is asked to choose one.
        if (app.spUtils.getInt("brokers_code") != 0) { // 有券商数据

            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            // Also rebuilds the server list and reloads the trade config for this broker.
            updateBrokerInfo(app.mBrokersInfo);

        } else {
            tvBrokerName.setText("请选择券商");

        }
        findViewById(R.id.iv_accType).setOnClickListener(this);

        // When a broker is known and the stock login is active, rl_account gets no listener, so
        // the broker cannot be changed from this screen.
        if (app.mBrokersInfo != null) {
            if (!app.isGpLogin) {
                findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }

        } else {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * 券商点击事件
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                // The chosen broker comes back as a BrokersEvent, which onEvent handles.
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Sets the handler first so the reply reaches onMessage. ZJZH and PassWord come from the basic
     * info that the successful-login branch fills in.
     */
    private void sendMutualRequest(String op) {
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = op;
        mobileApp.mTradeqqNet.sendMutualInfo(sdxInfo);// 上送互诚信息
    }

    /**
     * 请求协议
     */

    private void requestProtocol(String index) {
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        // The reply is handled in onMessage's arg1 36 branch, which rebuilds riskQuestions.
        mobileApp.mTradeqqNet.requestSdx36(sdxInfo);
    }

    /**
     * Called from the arg1 36 branch with the same protocolIndex; the 37 branch then appends
     * answers to riskQuestions.
     */
    private void requestPaper(String index) {
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        mobileApp.mTradeqqNet.requestSdx37(sdxInfo);
    }

    /**
     * Called from the arg1 37 branch; the 39 branch then opens RiskCheckActivity.
     */
    private void requestAnswer(String index) {
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        mobileApp.mTradeqqNet.requestSdx39(sdxInfo);
    }

    /**
     * 权限申请回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 122 is the request code used in onClick. The login goes ahead whether or not permission
        // is granted: without it, fixed placeholder and empty device values are sent instead of
        // real ones.
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    doLogin(tradeAddrList);
                } else {

                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    doLogin(tradeAddrList);
                }
                break;
        }
    }

    /**
     * initBrokers runs first, and through updateBrokerInfo it may already reload the config and
     * set tradeAddrList. loadTradeConfig then rebuilds the options, and the end of this method
     * sets tradeAddrList again from the stored list.
     */
    @Override
    protected void initListener() {

        /*
         * 账户类型，安全方式解析
         */

        initBrokers();
        loadTradeConfig();


        tvTitle.setText(R.string.ql_option_trade_login);

        // An account passed in the intent wins. Otherwise page 3 starts blank and other pages
        // restore the last saved account.
        String accountFromIntent = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(accountFromIntent)) {
            if (fromWhichPage == 3) {
                accountFromIntent = "";
            } else {
                accountFromIntent = app.spUtils.getString2("account_qq");
            }

        }
        // The full account is kept here while the field shows a masked form; onClick uses it when
        // the field still holds that masked text.
        accountQqZjzh = accountFromIntent;
        etAccount.setText(StringUtils.maskMiddle((accountFromIntent)));
        etAccount.setSelection(etAccount.getText().toString().trim().length());

        // A stored progress time overrides app.ProgressTimeQQ, so the popup's last choice survives
        // restarts.
        String loginQQMinute = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(loginQQMinute)) {
            tvLoginQqMinute.setText(loginQQMinute + "分钟");
            app.ProgressTimeQQ = loginQQMinute;
        } else {
            tvLoginQqMinute.setText(app.ProgressTimeQQ + "分钟");
        }
        // The captcha row appears only when the ini sets authcode to 1; in that case the first
        // captcha is drawn here.
        if (authCodeMode == 1) {
            rlAuthCode.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            rlAuthCode.setVisibility(View.GONE);
        }
        // The address list is computed here. A later broker change rewrites the stored list and
        // tradeAddrList.
        List<String> tradeAddrs = app.spUtils.getStringList("addr_trade_qq");
        String selectedTradeAddr = app.spUtils.getString2("select_addr_trade_qq");
        // A stored selected address narrows the list to its first match; otherwise all addresses
        // are used.
        tradeAddrList = filterAddresses(tradeAddrs, selectedTradeAddr);
    }

    /**
     * Full account from the intent, the saved value or the account manager; never the masked text
     * shown in etAccount.
     */
    private String accountQqZjzh;
    /**
     * The account actually submitted, resolved in onClick before every login.
     */
    private String account;
    private String tradePwd;

    /**
     * Holds the security-code field during login, or the new password during a password change; it
     * is written into CommandPassWord on success.
     */
    private String commandPwd;
    private TextView tvTitle;
    private TextView tvBack;
    private TextView tvBrokerName;
    private ImageView ivBrokerIcon;
    private EditText etAccount;
    private EditText etPwd;
    private TextView tvAccountType;
    private Button btnLogin;
    private LinearLayout layoutLoginQqOn;
    private TextView tvLoginQqMinute;
    private ImageView ivUser;
    private LoginProgressPopup popupWindow;
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();
    private EditText etAuthCode;
    private ImageView ivAuthCode;
    private RelativeLayout rlAuthCode;
    private Button btCheck;
    private TextView tvClear;
    /**
     * -1 until initParams reads the ini, where a missing key gives 0; only 1 enables the captcha.
     */
    private int authCodeMode = -1;
    private DialogUtils dialogUtils;
    /**
     * Code of the chosen security mode. 0 means the picture captcha is checked locally; only 4
     * sends the field as safePwd; the binding-error retry switches it to 1.
     */
    private int authCodeType;
    private int accountType;
    /**
     * -1 when the caller passes no page code; startTradeSession and setCancelResult branch on it.
     */
    private int fromWhichPage = -1;
    /**
     * Addresses used by the button and permission logins; set in initListener and replaced by
     * updateBrokerInfo.
     */
    private List<String> tradeAddrList;

    /*
     *---------------------------------------------------------------------------
     *
     * 按钮响应函数
     *
     *--------------------------------------------------------------------------
     * 登陆按钮响应
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The checks run in order: network, empty account, empty password, then captcha. The first
        // failure stops the login.
        if (id == R.id.btn_login_trade) {
            String acc = etAccount.getText().toString().trim();
            tradePwd = etPwd.getText().toString().trim();
            // 判断网络
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }

            if (TextUtils.isEmpty(acc)) {
                showToastMessage("输入账户不能为空！");
                return;
            }
            // If the field still shows the masked stored account, the full stored account is used
            // instead.
            account = StringUtils.fallbackIfMasked(acc, accountQqZjzh);
            if (TextUtils.isEmpty(tradePwd)) {
                showToastMessage("输入密码不能为空！");
                return;
            }

            if (!checkAuthCode())
                return;
            // Without permission the login waits for onRequestPermissionsResult, which continues
            // it under request code 122.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(activity);
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                doLogin(tradeAddrList);
            }
        } else if (id == R.id.layout_loginqq_on) {
            popupWindow = new LoginProgressPopup(this, 0);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                //如果是显示状态,点击的时候就隐藏
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(layoutLoginQqOn, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                boolean showing = popupWindow.isShowing();

                // The chosen value is shown in minutes, stored encrypted and put in
                // app.ProgressTimeQQ, so initListener restores it next time.
                popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String string) {


                        tvLoginQqMinute.setText(string + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", string);
                        app.ProgressTimeQQ = string;
                    }
                });
            }
        } else if (id == R.id.tv_back) {
            setCancelResult();
            finish();
        } else if (id == R.id.iv_user) {
            Intent it = new Intent(WanLianLoginForQQActivity.this, AccountManageActivity.class);
            // The account manager's result comes back in onActivityResult; result code 577 carries
            // the chosen account.
            it.putExtra("from_which_page_account", 13); // 标识来自哪个页面

            startActivityForResult(it, 0);
        } else if (id == R.id.iv_authCode) {

            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypeOptions.size());
            // The picker opens only when there is a real choice; with one option or none the tap
            // is ignored.
            if (accountTypeOptions.size() <= 1) return;
            showAccountTypePicker(accountTypeOptions);
        } else if (id == R.id.bt_check) {
            if (authCodeOptions.size() <= 1) return;
            showAuthCodeTypePicker(authCodeOptions);
        } else if (id == R.id.tv_clear) {

            // The text watcher then hides tv_clear.
            etAccount.setText("");
        }
    }

    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {
        super.onActivityResult(arg0, arg1, arg2);
        // A cancel from any activity started here closes this screen as well, including the
        // AuthCodeActivity opened from initData.
        if (arg1 == RESULT_CANCELED) {
            finish();
        } else if (arg1 == 577) {
            // The full account is kept in accountQqZjzh, and the field shows it masked with the
            // cursor at the end.
            accountQqZjzh = arg2.getStringExtra("account_qq_zjzh");
            etAccount.setText(StringUtils.maskMiddle(arg2.getStringExtra("account_qq_zjzh")));
            etAccount.setSelection(etAccount.getText().toString().trim().length());
        }
    }

    /*
     * 初始化对象
     */
    @Override
    protected void initParams() {
        fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);//1=需要验证码，没有该字段时默认为0
        tvTitle = findViewById(R.id.tv_title);
        tvBack = findViewById(R.id.tv_back);
        tvBrokerName = findViewById(R.id.tv_qs);
        ivBrokerIcon = findViewById(R.id.iv_qsicon);

        etAccount = findViewById(R.id.et_user);
        etPwd = findViewById(R.id.et_pwd);
        tvAccountType = findViewById(R.id.tv_type);
        btnLogin = findViewById(R.id.btn_login_trade);
        layoutLoginQqOn = findViewById(R.id.layout_loginqq_on);
        tvLoginQqMinute = findViewById(R.id.tv_loginqq_minute);
        ivUser = findViewById(R.id.iv_user);
        etAuthCode = findViewById(R.id.et_authCode);
        ivAuthCode = findViewById(R.id.iv_authCode);
        rlAuthCode = findViewById(R.id.rl_login_authcode);
        tvClear = findViewById(R.id.tv_clear);
        cacheHelper = PreferenceHelper.getInstance(this);
        // Loaded here so that saved-account slot numbers continue across runs.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        btCheck = findViewById(R.id.bt_check);
        etAccount.addTextChangedListener(authTextWatcher);

    }

    @Override
    protected void initOther() {
        tvBack.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        layoutLoginQqOn.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivAuthCode.setOnClickListener(this);
        // Set here as well as in initBrokers, because initBrokers returns early for brokers fixed
        // in the ini.
        findViewById(R.id.iv_accType).setOnClickListener(this);
        btCheck.setOnClickListener(this);
        tvClear.setOnClickListener(this);

    }

    @Override
    protected void initData(Bundle bundle) {


        // With the SMS switch on and no stored phone, the phone check opens first (page 9, request
        // code 1); cancelling it closes this screen through onActivityResult.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        // The layout must be set before initParams calls findViewById, or those view fields would
        // be null.
        setContentView(R.layout.ql_activity_login_qq);
        mobileApp = QlMobileApp.getInstance();

    }


    /*
     * 界面设置
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the config flag is set, FLAG_SECURE keeps this window's content out of screenshots
        // and non-secure displays.
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * One picker entry: label is the text shown, and code is the value saved to preferences and
     * sent in the login.
     */
    private class AuthOption {

        // 下拉类别名称

        public String label = "";

        // 下拉类别标识

        public int code = 0;
    }


    /**
     * 安全方式
     */
    private void showAuthCodeTypePicker(final SparseArray<AuthOption> options) {
        // Preselects the option whose code equals authCodeType, or the first one. The choice is
        // saved to auth_code_qq and applied at once, and choosing code 0 draws a fresh captcha.
        int selected = 0;
        String sel[] = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == authCodeType)
                selected = i;
            sel[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(sel, selected, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectedText, int position) {


                app.spUtils.putInt("auth_code_qq", options.get(position).code);
                authCodeType = options.get(position).code;
                if (options.get(position).code == 0) {
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER); // 数字
                    etAuthCode.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); // 数字密码
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }

                btCheck.setText(selectedText);
            }
        });
        dialog.show();
    }

    @Override
    public void onMessage(Message msg) {

        switch (msg.what) {
            // Hides the loading view and clears isTradeLogin. arg1 1 shows the error dialog, which
            // offers a server choice; any other arg1 toasts a String payload. The captcha is
            // refreshed in both cases.
            case 106:
                dismissLoading();
                app.isTradeLogin = false;
                if (msg.arg1 != 1) { // 失败

                    if (msg.obj instanceof String) {
                        String error = (String) msg.obj;
                        showToastMessage(error);
                    }
                } else { // 失败
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 100:
                // Sends the credentials, rereading the password and the security-code field from
                // the views first.
                if (msg.arg1 == 0) {
                    //发送账号和密码
                    tradePwd = etPwd.getText().toString().trim();
                    commandPwd = etAuthCode.getText().toString().trim();
                    loginWithIp(account, tradePwd, accountType);
                } else if (msg.arg1 == 1) { // 登录成功
                    dismissLoading();
                    AccountInfo.BasicInfo info = app.qqAccountInfo.mBasicInfo;
                    info.safeType = authCodeType;
                    info.accountType = accountType;
                    info.PassWord = tradePwd;
                    info.CommandPassWord = commandPwd;
                    if (mobileApp.qqSdxEnable) { // 能显示互诚信息
                        String hint = mobileApp.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(hint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", hint);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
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
                        onLoginComplete();
                    }
                } else if (msg.arg1 == 25) { // 修改密码
                    // 修改成功
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    AccountInfo.BasicInfo info = app.qqAccountInfo.mBasicInfo;
                    info.CommandPassWord = commandPwd;
                    app.isTradeLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    finish();
                } else if (msg.arg1 == 36) { // 取题
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    riskQuestions.clear();

                    // Each row becomes a numbered question. For example, row 0 with content "X"
                    // gets orderNum 1 and title "1、X".
                    int rowCount = recordSet.getCount();
                    for (int i = 0; i < rowCount; i++) {
                        recordSet.getNumber(i);
                        int questNo = recordSet.getLength(682);// 题号
                        String questContent = recordSet.getText(685);// 内容
                        RiskCheckData risk = new RiskCheckData();
                        risk.questNo = questNo;
                        risk.orderNum = i + 1;
                        risk.title = risk.orderNum + "、" + questContent;
                        riskQuestions.add(risk);
                    }
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 37) { // 取答案信息
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;

                    int rowCount = recordSet.getCount();
                    for (int i = 0; i < rowCount; i++) {
                        recordSet.getNumber(i);
                        String answer = recordSet.getText(687);// 答案内容

                        // An answer is added to the question whose questNo matches; answers with
                        // no matching question are dropped.
                        RiskCheckData condition = RiskCheckData.getDataFromQuestNo(recordSet.getLength(682), riskQuestions);
                        if (null != condition) {
                            condition.chooseItem.add(answer);
                        }
                    }
                    requestAnswer(protocolIndex);
                } else if (msg.arg1 == 39) { // 取卷信息
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    // 跳入答题页面
                    RecordSet recordSet = (RecordSet) msg.obj;
                    String paperDes = recordSet.getText(693);// 试卷描述
                    // Any failure building or starting the question page is only printed, and the
                    // user stays on this screen.
                    try {
                        Intent it = new Intent(this, RiskCheckActivity.class);
                        Bundle args = new Bundle();
                        args.putString("paper_title", paperDes);
                        args.putString("protical_index", protocolIndex);// 协议索引

                        args.putInt("from_where", 1);//判断是来自哪

                        args.putSerializable("paper_item", (Serializable) riskQuestions);
                        it.putExtras(args);
                        startActivity(it);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 102:
                // Replies are skipped entirely while isSubHandError is set, apart from the captcha
                // refresh below.
                if (msg.obj instanceof String && !isSubHandError) {
                    String errorText = (String) msg.obj;
                    // For ini qsdm 34, this binding message retries the login once with
                    // authCodeType 1 and keeps the loading view up. Because authCodeType is then
                    // 1, a second identical error is reported normally.
                    if ((iniFile.getInt("login", "qsdm", 0) == 34) && errorText.contains("您的账户已做过机器绑定") && authCodeType != 1) {//机器绑定错误特殊处理
                        DebugLog.logError("您的账户已做过机器绑定");
                        authCodeType = 1;
                        this.loginWithIp(account, tradePwd, accountType);
                        return;
                    }
                    dismissLoading();
                    if (errorText.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }

                    // The raw message is toasted only when no error dialog is already showing.
                    if (dialogUtils == null || !dialogUtils.isShowing())
                        showToast((String) msg.obj);
                }
                refreshAuthCode();
                break;
            case 204:
                // With the network up the failure is blamed on the server and a server choice is
                // offered; without it, only a network toast is shown.
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    dismissLoading();
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    dismissLoading();
                    Toast.makeText(WanLianLoginForQQActivity.this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }

                refreshAuthCode();
                break;
            default:
                break;
        }
    }

    /**
     * 显示错误对话框
     */
    private void showErrorDialog(String message) {
        // Suppressed while the server picker is open. An error dialog already on screen is
        // replaced, its OK opens the server picker, and any failure while showing is only logged.
        if (addressDialogShowing) return;
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }

            dialogUtils = new DialogUtils(this, "提示", message, null, true);

            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickOk() {
                    showServerAddressDialog();
                    dialogUtils.dismiss();

                }
            });

            dialogUtils.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Shows the loading view and builds the trade connection from the given addresses. If none is
     * created, a toast is shown and nothing is sent. An existing connection gets the handshake at
     * once; otherwise connect is called, and onMessage drives the next steps.
     */
    private void doLogin(List<String> tradeAddrList) {
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(tradeAddrList);
        if (app.mTradeqqNet == null) {
            Toast.makeText(WanLianLoginForQQActivity.this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.sendHandshake("20090514.01");
        }
    }

    /**
     * Uses ZJZH and PassWord from the basic info, so it needs a successful login first. The result
     * is handled by onMessage's arg1 25 branch.
     */
    private void sendModifyPwd(String pwd, String newPwd, int type) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean pwdInfo = new ModfiyPwdBean();
        pwdInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        pwdInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        pwdInfo.pwd = pwd;
        pwdInfo.newPwd = newPwd;
        pwdInfo.pwdType = type;
        app.mTradeqqNet.modifyPassword(pwdInfo);
    }

    /**
     * Preselects the option whose code equals accountType, or the first one. The choice is saved
     * to account_type_qq and updates the label with the same code-7 rule as loadTradeConfig.
     */
    private void showAccountTypePicker(final SparseArray<AuthOption> options1) {
        int selected = 0;
        String sel[] = new String[options1.size()];
        for (int i = 0; i < options1.size(); i++) {
            if (options1.get(i).code == accountType)
                selected = i;
            sel[i] = options1.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(sel, selected, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectedText, int position) {
                app.spUtils.putInt("account_type_qq", options1.get(position).code);
                accountType = options1.get(position).code;
                if (options1.get(position).code == 7) {
                    tvAccountType.setText("账户类型(客户号)");
                } else {
                    tvAccountType.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    public void loginWithIp(final String name,
                            final String password, final int type) {
        // The IP lookup and request building run inside the CallbackUtil callback, not directly on
        // the caller's thread.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                doTradeLogin(name, password, type, ip);
            }
        });
    }

    private void doTradeLogin(String name, String password, int type, String ip) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);

        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean tradeLogin = new TradeLoginBean();
        tradeLogin.type = type;
        tradeLogin.att = 6;
        tradeLogin.market = 0;


        tradeLogin.account = name;
        tradeLogin.tradePwd = password;
        tradeLogin.phone = app.spUtils.getString2("phone");

        tradeLogin.ip = ip;
        tradeLogin.mac = DeviceInfoUtil.getMacAddress2(this);
        tradeLogin.imei = app.IMEI;
        tradeLogin.imsi = app.IMSI;
        tradeLogin.iccid = app.ICCID;
        tradeLogin.lineNumber = app.LINENUMBER;
        tradeLogin.version = "V5.4.0.63(20210309)";
        tradeLogin.code_yyb = app.yybCode;
        tradeLogin.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
        // Only security mode 4 sends the typed field as safePwd; every other mode sends an empty
        // value with its code.
        if (authCodeType == 4) {
            tradeLogin.safeType = authCodeType;
            tradeLogin.safePwd = etAuthCode.getText().toString().trim();
        } else {
            tradeLogin.safeType = authCodeType;
            tradeLogin.safePwd = "";
        }
        tradeLogin.fileVersion = app.fileVersion;
        app.mTradeqqNet.login(tradeLogin);
        // The request, with every field set above, is also stored encrypted under qqlogin_info.
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(tradeLogin));
    }


    /**
     * Shows the broker's name and its mipmap icon "appicon_" plus qsdm, falling back to login_icon
     * when no such resource exists. It then gathers trade addresses from the stored addr_list and
     * from the brokers.cfg asset. The HashSet removes duplicates across both sources but keeps no
     * order. The list is stored and the config reloaded.
     */
    private void updateBrokerInfo(BrokersInfo b) {
        tvBrokerName.setText(b.qsName);
        app.mBrokersInfo = b;
        String imgName = "appicon_" + b.qsdm;
        int brokerImageId = getResources().getIdentifier(imgName, "mipmap", appContext.getPackageName());//券商图标
        DebugLog.logInfo(TAG, "imgId:" + brokerImageId);
        if (brokerImageId == 0) {//使用默认图片
            brokerImageId = R.mipmap.login_icon;
        }
        ivBrokerIcon.setImageResource(brokerImageId);


        Set<String> localAddrsList = new HashSet<>();
        String item = "";

        String addrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(addrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + addrList);
            // The number of '|' characters sets how many addrN keys are tried. For example,
            // "a|b|c" gives 2, so addr1 and addr2 are read; the loop stops early at the first
            // missing key.
            int iCount = countOccurrences(addrList, "|");
            for (int i = 1; i <= iCount; i++) {
                item = StringUtils.extractField(addrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(item)) {
                    break;
                }
                // Entries are kept only when they mention this broker's name and do not contain
                // "股票"; the whole entry is stored.
                if (item.contains(b.qsName) && !item.contains("股票")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + item);
                    localAddrsList.add(item);
                }
            }
        }


        //从备用配置文件中获取默认备选地址
        IniFile cf = new IniFile();
        cf.parse(cf.readAsset(appContext, "brokers.cfg"));
        addrList = cf.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int iCount = countOccurrences(addrList, "|");

        for (int i = 1; i <= iCount; i++) {
            item = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(item)) {
                break;
            }
            if (item.contains(b.qsName) && !item.contains("股票")) {
                DebugLog.logInfo(TAG, "localaddr:" + item);
                localAddrsList.add(item);
            }
        }

        List<String> tempList = new ArrayList<>();
        tempList.addAll(localAddrsList);
        for (String str : tempList) {
            DebugLog.logInfo(TAG, "Final addr--->" + str);
        }

        // The stored list is what showServerAddressDialog and initListener read later.
        app.spUtils.putStringList(tempList, "addr_trade_qq");
        this.tradeAddrList = filterAddresses(tempList, app.spUtils.getString2("select_addr_trade_qq"));
        // tradeCfg is replaced after the reset because loadTradeConfig only fetches a new one when
        // the field is null.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * With a selected address, returns a one-item list holding the first entry that contains it.
     * For example, ["a|x","b|y"] with "b" gives ["b|y"]. An empty selection, or no match, returns
     * the given list object itself.
     */
    private List<String> filterAddresses(List<String> addresses, String address) {
        List<String> tradeAddrList = new ArrayList<>();
        if (!TextUtils.isEmpty(address)) {
            for (String addr : addresses) {
                if (addr.contains(address)) {
                    tradeAddrList.add(addr);
                    break;
                }
            }
        }
        if (tradeAddrList.size() == 0) {
            tradeAddrList = addresses;
        }
        return tradeAddrList;
    }

    // 辅助函数 计算出现次数
    private int countOccurrences(String str, String sub) {
        int iCount = 0;
        int index = -2;

        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index += 1;
            index = str.indexOf(sub, index);
            if (index != -1) {
                iCount += 1;
            }
        }

        return iCount;
    }
}
