/*
 * Runs the login screen for an option-trading account. It gathers an account, a password and a
 * captcha or command code, connects to a trade server chosen from broker-specific address lists,
 * and turns server replies into dialogs or into starting a session. initParams binds views and
 * reads the launch mode. initListener loads broker, account-type and auth-mode config. The login
 * button checks the input and the phone-state permission, then calls connectTrade. Replies arrive
 * in onMessage, which sends the login request and, on success, goes through optional hint, risk
 * and evaluation dialogs to proceedLogin. That step either forces a command-password change or
 * saves the account and routes by fromPage. State is shared through the app object's fields and
 * its spUtils preferences.
 */
package com.sellalia.ui.guojin.login;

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
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fields app, iniFile, handler, activity, appContext and isSubHandError, and the helpers
 * showLoading, dismissLoading, showToast and showToastMessage, are not declared here; they are
 * reached through BaseActivity.
 */
public class GuoJinLoginForQQActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = GuoJinLoginForQQActivity.class.getSimpleName();
    private LoginProgressPopup popupWindow;
    private TextView titleView;
    private TextView backView;
    private LinearLayout loginQqLayout;
    private EditText accountEdit;
    private EditText pwdEdit;
    private TextView brokerNameView;
    private TextView accTypeText;
    private Button loginButton;
    /**
     * Read from the "from_which_page" extra in initParams and stays -1 when the extra is absent.
     * startTradeSession and setCancelResult branch on it to decide where the user goes after login
     * or cancel.
     */
    private int fromPage = -1;
    private TextView minuteText;
    private ImageView userIcon;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private RelativeLayout authCodeLayout;
    private Button checkButton;
    private ImageView qsIcon;
    /**
     * Backs the AccountStore slots named "QQ_Account" plus a number, which removeSavedAccount and
     * saveAccount read and write.
     */
    public PreferenceHelper loginHelper;
    public Gson gson = new Gson();
    private TextView clearText;

    /**
     * The server list that the login button passes to connectTrade. filterAddresses narrows it to
     * the single entry matching the user's saved server choice when one matches; otherwise it is
     * the whole broker list.
     */
    private List<String> addressList;// 交易服务器地址

    /**
     * Only fromPage 2 and 9 set RESULT_CANCELED. Every other value leaves the result untouched
     * before the back button finishes the activity.
     */
    private void setCancelResult() {
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Assigned in initData from QlMobileApp.getInstance(). The risk, hint and evaluation paths
     * read account info through it, while most other code goes through app.
     */
    protected QlMobileApp mobileApp;


    /**
     * Called once login is accepted. It persists the account, starts heartbeats and routes by
     * fromPage. Values not listed below only persist and start heartbeats; callers such as
     * proceedLogin finish the activity afterwards.
     */
    private void startTradeSession() {
        // Stored encrypted under "account_qq"; initListener reads it back to prefill the account
        // field on the next visit, unless fromPage is 3.
        app.spUtils.putEncryptedString("account_qq", accountNo);
        // Deduplicates the saved-account slots and appends this account, so the account picker
        // lists it once.
        removeSavedAccount();

        // Heartbeats are sent on a separate thread so this UI-thread callback is not blocked by
        // the network call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.sendHeartbeat();
                DebugLog.logDebug(TAG, "run: 开始发送心跳");
            }
        }).start();
        // The routing table. For example, fromPage 13 opens TradeActivity at trade_index 0, and 19
        // and 10 reuse the incoming intent so its extras reach the next screen. 2, 9 and 21 report
        // RESULT_OK, while 12 and 15 use the custom codes 986 and 985.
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
        } else if (fromPage == 21) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * 检查是否需要风险程序
     */
    private void checkRiskInfo() {
        // An empty RiskInfo skips the dialog and continues login directly. Otherwise the server
        // text becomes the dialog body, and MutualInfo defines its buttons.
        String riskInfo = mobileApp.qqAccountInfo.mBasicInfo.RiskInfo;
        if (TextUtils.isEmpty(riskInfo)) {
            proceedLogin();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", mobileApp.qqAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            String forceRiskBJ = mobileApp.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    // Every button press regenerates the captcha and closes the dialog first, so
                    // any later retry needs a fresh code.
                    refreshAuthCode();
                    dialog.dismiss();
                    String mutualBJ = mobileApp.qqAccountInfo.mBasicInfo.MutualBJ;
                    // Key "0" reports the choice to the server when MutualBJ is "1" but does not
                    // continue login. Keys "1" and "2" report the same way and then call
                    // proceedLogin.
                    if ("0".equals(button.key)) {
                        if ("1".equals(mutualBJ))
                            sendMutualValue(button.key);
                    } else if ("1".equals(button.key) || "2".equals(button.key)) {
                        if ("1".equals(mutualBJ))
                            sendMutualValue(button.key);
                        proceedLogin();
                    } else if ("3".equals(button.key) || "4".equals(button.key)) {
                        // Keys "3" and "4" leave login pending. An address starting with "http"
                        // opens in a browser through ACTION_VIEW; any other non-empty value opens
                        // RiskCheckActivity with from_where 1. An empty QQBIniURL does nothing.
                        String riskUrl = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(riskUrl)) {
                            if (riskUrl.toLowerCase().startsWith("http") || riskUrl.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(riskUrl);
                                intent.setData(content_url);
                                startActivity(intent);
                            } else {
                                try {
                                    Intent intent = new Intent(GuoJinLoginForQQActivity.this, RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("from_where", 1);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if ("99".equals(button.key)) {
                        // The risk table's confirm button calls checkRiskInfo again, so this
                        // dialog reappears afterwards.
                        showRiskTable();
                    } else if ("8".equals(button.key)) {
                        // Key "8" sends the account's fund number and trade password through
                        // requestTradeBase0, and the dialog stays closed without continuing login.
                        TradeBaseBean bean = new TradeBaseBean();
                        bean.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
                        bean.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
                        mobileApp.mTradeqqNet.requestTradeBase0(bean);
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        }
    }

    /**
     * 验证登录验证码
     */
    private boolean checkAuthCode() {
        // Only captcha mode (safeType 0) is checked here; command-code modes pass and their code
        // goes to the server in doLogin. When authCodeMode is not 1 the captcha is skipped even in
        // mode 0.
        if (safeType != 0) {
            return true;
        }
        String authcode = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (authcode.length() < 1) {
                showToast("请输入验证码!");
                return false;
            }
            // The trimmed input must equal the generated code exactly, case included. A mismatch
            // regenerates the captcha, so the user cannot retry the same code.
            if (!this.authCode.equals(authcode)) {
                showToast("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    /**
     * 更新验证码
     */
    private void refreshAuthCode() {
        // A four-character code is generated, and its image replaces the background of
        // authCodeIcon.
        authCode = codeGenerator.generateCode(4);//验证码长度
        authCodeIcon.setBackgroundDrawable(codeGenerator.createCaptchaImage(authCode));
        codeGenerator.createCaptchaImage(authCode).getBitmap().recycle();
        // In debug builds captcha mode prefills the answer so testers can log in quickly. In
        // release builds the field is cleared. In debug with a command-code mode the field is left
        // as it was.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Rebuilds accountTypes and authModes from the trade config's "login" section. Each
     * "|"-separated entry is parsed with "," as the field separator. Account types take the label
     * from field 1 and the type from field 2; auth modes take the label from field 1 and the type
     * from field 3. Entries are keyed by position, so "a|b|c" gives keys 0, 1 and 2.
     */
    private void loadAccountConfig() {
        // Loaded lazily; showBrokers replaces it after resetConfigurationFile so a broker change
        // reloads the right file.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accTypeStr = tradeCfg.getValue("login", "账号类型", "");//获取账号类型配置
        String safeTypeStr = tradeCfg.getValue("login", "安全方式", "");//获取安全方式配置
        // Sent later as bean.fileVersion in doLogin.
        app.fileVersion = tradeCfg.getValue("base", "ver", "");//加载配置文件版本号
        DebugLog.logInfo(TAG, "账号类型:" + accTypeStr);
        DebugLog.logInfo(TAG, "安全方式:" + safeTypeStr);
        String[] accountTypeArray = accTypeStr.split("\\|");
        authModes.clear();
        accountTypes.clear();
        // Java's split returns one element even for an empty string, so an empty "账号类型" value
        // still puts an entry with an empty label at key 0. The accountTypes.get(0) fallback below
        // therefore finds an item.
        if (accountTypeArray.length > 0) {
            for (int i = 0; i < accountTypeArray.length; i++) {
                OptionItem item = new OptionItem();
                item.label = StringUtils.extractToken(accountTypeArray[i], 1, ',');
                item.type = StringUtils.parseIntAtIndex(accountTypeArray[i], 2, ',');
                StringUtils.parseIntAtIndex(accountTypeArray[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // A type the user picked earlier, saved by showAccountTypeDialog, wins over the first
        // config entry.
        int accountType = app.spUtils.getIntWithDefault("account_type_qq",-1);
        if (accountType == -1) {
            accountType = accountTypes.get(0).type;
        }
        // Type 7 labels the field as a customer number; every other type labels it as a fund
        // account.
        if (accountType == 7) {
            accTypeText.setText("账户类型(客户号)");
        } else {
            accTypeText.setText("账户类型(资金账号)");
        }
        this.accountType = accountType;
        String[] safeTypeStrPaeArray = safeTypeStr.split("\\|");
        if (accountTypeArray.length > 0) {
            for (int i = 0; i < safeTypeStrPaeArray.length; i++) {
                OptionItem item = new OptionItem();
                item.label = StringUtils.extractToken(safeTypeStrPaeArray[i], 1, ',');
                item.type = StringUtils.parseIntAtIndex(safeTypeStrPaeArray[i], 3, ',');
                StringUtils.parseIntAtIndex(safeTypeStrPaeArray[i], 2, ',');
                authModes.put(i, item);
            }
        }
        // Runs after authModes is filled, since it picks the active auth mode from that array.
        updateAuthCodeView();
    }

    /**
     * Scans slots 0 through COUNTQQ inclusive and removes the first one whose accName equals
     * accountNo. saveAccount then writes the account to a new slot, and the counter is persisted
     * under "QQACCOUNTVELUE", which initParams reads back. Nothing here decrements COUNTQQ, so
     * removed slots leave gaps and new slots keep getting higher numbers.
     */
    private void removeSavedAccount() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            // 保存新账户前，先删除已保存的同名账户
            if (AccountStore.loadAccount(gson, loginHelper, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, loginHelper, "QQ_Account" + i).accName, accountNo)) {
                    AccountStore.removeAccount(loginHelper, "QQ_Account" + i);
                    break;
                }
            }
        }
        saveAccount(); // 作用是保存 登陆成功后的 account
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    private DialogUtils dialogUtils;

    /**
     * Points the net's handler at this activity so the reply reaches onMessage, where arg1 25
     * completes the change. The current session's fund account and trade password authenticate the
     * request.
     */
    private void sendModifyPwd(String oldPwd, String newPwd, int pwdType) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        bean.pwd = oldPwd;
        bean.newPwd = newPwd;
        bean.pwdType = pwdType;
        app.mTradeqqNet.sendModifyPwd(bean);
    }

    /**
     * 保存账号
     */
    private void saveAccount() {
        app.COUNTQQ++;
        Account account = new Account();//保存账号
        String accname = accountNo;
        String accpwd = password;
        account.accName = accname;
        account.accPwd = accpwd;
        for (AccountInfo.StockHolderInfo holderInfo : app.qqAccountInfo.gdzhList) {//取股东账号
            String saveShares = holderInfo.gdzh;
            Shares shares = new Shares();
            shares.shaName = saveShares;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, loginHelper, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * True while the server picker is open. showErrorDialog returns early in that state so an
     * error dialog does not stack over the picker.
     */
    private boolean addressDialogShowing;

    /**
     * 选择交易服务器
     */
    private void showAddressSelector() {
        // Reads the list showBrokers saved under "addr_trade_qq". Each row shows token 2 of its
        // "|"-separated entry. The entry equal to the current connection address gets a suffix and
        // is preselected. A null or empty list shows nothing.
        final List<String> addrs = app.spUtils.getStringList("addr_trade_qq");
        String connectAddress = app.mConnectAddress.qqAddress;
        if (addrs != null && addrs.size() >= 1) {
            final List<String> nameAddrs = new ArrayList<>();
            int selectIndex = 0;
            int index = 0;
            for (String str : addrs) {
                String name = StringUtils.extractToken(str, 2, '|');
                if (TextUtils.equals(str, connectAddress)) {
                    name += " (当前连接服务器)";
                    selectIndex = index;
                }
                nameAddrs.add(name);
                index++;
            }
            addressDialogShowing = true;
            SingleChoiceDialog addressDialog = new SingleChoiceDialog(this);
            addressDialog.setTitle("选择交易服务器");
            addressDialog.setData(nameAddrs, selectIndex, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String text, int position) {
                    List<String> addressbak = new ArrayList<>();
                    // The chosen entry is wrapped in a one-element list so connectTrade tries only
                    // that server.
                    addressbak.add(addrs.get(position));
                    DebugLog.logInfo("address==选择==>" + addressbak.get(0));

                    connectTrade(addressbak);
                    addressDialogShowing = false;
                }
            });
            addressDialog.setOnDismissListener(d -> addressDialogShowing = false);
            addressDialog.show();
        }
    }

    /**
     * Any item callback from the custom view runs modfiyPwd, which reads the three password fields
     * from the inflated layout.
     */
    private void showChangeCmdPwdDialog() {
        final View viewDialog = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog pwdDialog = new MultiFunctionDialog(this);
        pwdDialog.setTitle("修改口令");
        pwdDialog.showCustomView(viewDialog, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int pos) {
                modfiyPwd(viewDialog);
            }
        });
        pwdDialog.show();
    }

    /**
     * Formats the current time as "yyyy-MM-dd HH:mm:ss" in the default locale and time zone, and
     * stores it encrypted under "login_time_qq".
     */
    private void saveLoginTime() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        String format = df.format(new Date());//当前时间
        DebugLog.logError("当前时间：" + format);
        app.spUtils.putEncryptedString("login_time_qq", "" + format);

    }

    //修改密码
    public void modfiyPwd(View viewDialog) {
        EditText oldPwdVu = viewDialog.findViewById(R.id.et_pwd);
        EditText newPwdVu = viewDialog.findViewById(R.id.et_newPwd);
        EditText confirmPwdVu = viewDialog.findViewById(R.id.et_confirmPwd);
        String oldPwd = oldPwdVu.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwd = newPwdVu.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToastMessage("请输入新密码");
            return;
        }

        String confirmPwd = confirmPwdVu.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Kept before sending because the arg1 25 branch of onMessage copies commandPassword into
        // the account info once the server confirms the change.
        commandPassword = newPwd;

        sendModifyPwd(oldPwd, newPwd, 4);

    }

    /**
     * Replaces any error dialog already showing. Its OK button opens the server picker, so after a
     * connection failure the user can retry on another server.
     */
    private void showErrorDialog(String mss) {
        if (addressDialogShowing) {
            return;
        }
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(GuoJinLoginForQQActivity.this, "提示", mss, null,
                    true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressSelector();
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->" + "DialogShow:" + e.toString());
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initListener() {
        initBrokers();
        loadAccountConfig();
        titleView.setText(R.string.ql_option_trade_login);
        // The account comes from the "account_qq_zjzh" extra when present. Otherwise it is empty
        // for fromPage 3, or the last account saved by startTradeSession.
        String accountFromLogin = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(accountFromLogin)) {
            if (fromPage == 3) {
                accountFromLogin = "";
            } else {
                accountFromLogin = app.spUtils.getString2("account_qq");
            }
        }
        // The field shows a masked form, so the full number is kept in accountZjzh. onClick
        // recovers it through fallbackIfMasked when the user leaves the masked text unchanged.
        accountZjzh = accountFromLogin;
        accountEdit.setText(StringUtils.maskMiddle(accountFromLogin));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        // A session length the user chose earlier in the popup overrides the app default and is
        // copied into app.ProgressTimeQQ.
        String time = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(time)) {
            minuteText.setText(time + "分钟");
            app.ProgressTimeQQ = time;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }

        // The captcha row appears only when the ini switch authCodeMode is 1, matching the
        // condition in checkAuthCode.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_qq"),
                app.spUtils.getString2("select_addr_trade_qq"));
    }

    /**
     * Returns a new one-element list holding the first entry that contains the saved address as a
     * substring. When the address is empty or nothing matches, it returns the input list itself.
     * For example, with ["s1", "s2"] and "s2" it returns ["s2"]; with "s9" it returns the original
     * list.
     */
    private List<String> filterAddresses(List<String> addressList, String address) {
        List<String> newList = new ArrayList<>();
        if (!TextUtils.isEmpty(address)) {
            for (String rkTrade : addressList) {
                if (rkTrade.contains(address)) {
                    newList.add(rkTrade);
                    break;
                }
            }
        }
        if (newList.size() == 0) {
            return addressList;
        }
        return newList;
    }

    @Override
    protected void initParams() {
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        qsIcon = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        pwdEdit = findViewById(R.id.et_pwd);
        accTypeText = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        loginQqLayout = findViewById(R.id.layout_loginqq_on);
        minuteText = findViewById(R.id.tv_loginqq_minute);
        userIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeIcon = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearText = findViewById(R.id.tv_clear);
        loginHelper = PreferenceHelper.getInstance(this);
        // Restores the saved-account slot counter that removeSavedAccount persists.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(textWatcher);
    }

    /**
     * Shows the clear button only while the account field has text.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearText.setVisibility(View.VISIBLE);
            } else {
                clearText.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearText.setOnClickListener(this);
    }


    /**
     * 更新验证码验证状态
     */
    private void updateAuthCodeView() {
        if (authModes.size() > 0) {
            int safeType = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (safeType == -1) {
                safeType = authModes.get(0).type;
            }

            if (authModes.size() != 1) {
                for (int i = 0; i < authModes.size(); i++) {
                    if (authModes.get(i).type == safeType) {
                        checkButton.setText(authModes.get(i).label);
                        break;
                    }
                }
                // Type 0 is captcha mode: digits-only plain input with the image shown. Any other
                // type hides the image and uses a numeric password field for a command code,
                // clearing what was typed.
                if (safeType == 0) { // 当选中的是验证码验证时
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD
                            | InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            } else {
                safeType = authModes.get(0).type;
                // With a single captcha mode there is nothing to switch to, so the switch button
                // is hidden.
                if (authModes.get(0).type == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD
                            | InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authModes.get(0).label);
                }
            }
            // Stored for checkAuthCode, which validates only mode 0, and for doLogin, which sends
            // the field text only for mode 4.
            this.safeType = safeType;
        }
    }

    /**
     * Acts only when the ini value login/qsdm is 0, meaning a broker must be picked. A saved
     * broker code is restored through showBrokers; otherwise the label prompts for a choice.
     */
    public void initBrokers() {
        int index = iniFile.getInt("login", "qsdm", -1);
        if (index == 0) { // 表示需要选择券商
            if (app.spUtils.getInt("brokers_code") != 0) {
                app.mBrokersInfo = new BrokersInfo();
                app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
                showBrokers(app.mBrokersInfo);
            } else {
                brokerNameView.setText("请选择券商");
            }
            findViewById(R.id.iv_accType).setOnClickListener(this);
            // The broker row opens the picker only when no broker is loaded or isGpLogin is false.
            // The chosen broker comes back through onEvent.
            if (app.mBrokersInfo == null || !app.isGpLogin) {
                findViewById(R.id.rl_account).setOnClickListener(brokerClickListener); // 券商点击监听
            }
        }
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rl_account) {
                startActivity(new Intent(appContext,
                        QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Builds the net object from the given addresses; a null result means no usable address, so
     * loading stops with a toast. The handler is set before connecting so connection events reach
     * onMessage. The login request itself is sent later, from onMessage.
     */
    private void connectTrade(List<String> addressList) {
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addressList);
        if (app.mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // A fresh connect when disconnected. When already connected it skips straight to
        // startOptionConnect on the open link.
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.startOptionConnect("20090514.01");
        }
    }

    private IniFile tradeCfg = null;
    /**
     * -1 until initParams reads the ini value; 1 enables the captcha row and check.
     */
    private int authCodeMode = -1;
    /**
     * The full account number sent in the login request. It is set in onClick and never taken from
     * the masked field text alone.
     */
    private String accountNo;
    private String password;
    private String authCode;
    /**
     * The active auth mode type: 0 is captcha, 4 sends the command code in doLogin, and other
     * values send an empty code.
     */
    private int safeType;
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    private int accountType;
    private String commandPassword;//认证口令
    /**
     * Both arrays map list position to a parsed config entry and are rebuilt by loadAccountConfig.
     */
    private SparseArray<OptionItem> accountTypes = new SparseArray<>();
    private SparseArray<OptionItem> authModes = new SparseArray<>();
    private String accountZjzh;

    @Override
    protected void initData(Bundle savedInstanceState) {
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        // The layout is set here; the findViewById calls in initParams need it in place.
        setContentView(R.layout.ql_activity_login_qq);
        mobileApp = QlMobileApp.getInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            accountZjzh = data.getStringExtra("account_qq_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View view) {
        int viewID = view.getId();
        // Checks run in order: network, account, password, captcha. accountNo is resolved before
        // the password check, so it holds a value even when login stops there.
        if (viewID == R.id.btn_login_trade) {
            String account = accountEdit.getText().toString().trim();
            password = pwdEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(account)) {
                showToastMessage("输入账户不能为空！");
                return;
            }
            accountNo = StringUtils.fallbackIfMasked(account, accountZjzh);
            if (TextUtils.isEmpty(password)) {
                showToastMessage("输入密码不能为空！");
                return;
            }

            if (!checkAuthCode()) {
                return;
            }

            // Without READ_PHONE_STATE a request with code 122 is made, and connection continues
            // in onRequestPermissionsResult. With it, device identifiers are read into app for the
            // login request before connecting.
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(activity);
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                connectTrade(addressList);
            }

        } else if (viewID == R.id.layout_loginqq_on) {
            // A new popup is created on each click. The minutes chosen update the label and are
            // stored under "ProgressTimeQQ_progress", which initListener reads on the next visit.
            popupWindow = new LoginProgressPopup(this, 0);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String minutes) {
                        minuteText.setText(minutes + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", minutes);
                        app.ProgressTimeQQ = minutes;
                    }
                });
            }
        } else if (viewID == R.id.tv_back) {
            setCancelResult();
            finish();
        } else if (viewID == R.id.iv_user) {
            // Opens the account manager with from_which_page_account 13; a picked account returns
            // as result 577.
            Intent intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);

        } else if (viewID == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (viewID == R.id.iv_accType) {
            DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypes.size());
            // The account-type and auth-mode pickers open only when there is more than one option
            // to choose from.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (viewID == R.id.bt_check) {
            if (authModes.size() <= 1) {
                return;
            }
            showAuthModeDialog(authModes);
        } else if (viewID == R.id.tv_clear) {
            accountEdit.setText("");
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo mBrokersInfo = event.getBrokers();
        if (mBrokersInfo == null)
            return;
        showBrokers(mBrokersInfo); // 显示券商信息及地址信息
        app.spUtils.putInt("brokers_code", mBrokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", mBrokersInfo.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //权限请求回调
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    //权限通过
                    connectTrade(addressList);
                } else {
                    // Permission Denied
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

    /**
     * Runs doLogin through CallbackUtil.execute, reading the device IP inside the callback.
     */
    public void startLogin(String account, String password, int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                doLogin(account, password, accountType, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Fills the login request from the form state and the device identifiers stored in app. Only
     * safeType 4 sends the typed command code; every other mode sends an empty safePwd.
     */
    private void doLogin(String account, String password, int accountType, String ip) {
        DebugLog.logInfo(TAG, "IMEI:"+app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = accountType;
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
        if (this.safeType == 4) {
            bean.safeType = this.safeType;
            bean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            bean.safeType = this.safeType;
            bean.safePwd = "";
        }
        bean.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendLogin(bean);

        // The full request, password included, is saved as Gson JSON in an encrypted preference
        // under "qqlogin_info".
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(bean));
    }

    /**
     * Updates the broker label and icon, rebuilds the trade-server list for the broker, then
     * reloads the broker's config. The icon is looked up by the resource name "appicon_" plus the
     * broker code; getIdentifier returns 0 when it is absent, and the default icon is used.
     */
    private void showBrokers(BrokersInfo brokersInfo) {
        brokerNameView.setText(brokersInfo.qsName); // 切换券商
        app.mBrokersInfo = brokersInfo; // 持有券商数据
        String iconName = "appicon_" + brokersInfo.qsdm;
        int imgId = getResources().getIdentifier(iconName, "mipmap",
                appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            qsIcon.setImageResource(R.mipmap.login_icon);
        } else {
            qsIcon.setImageResource(imgId);
        }
        // 切换券商时 获取 券商的 具体地址
        HashSet<String> addrQQSet = new HashSet<>();

        //从已保存的地址列表中读取服务器列表
        String serverAddrListStr = app.spUtils.getString2("addr_list");
        // Entries are read as addr1, addr2 and so on, up to the number of "|" characters in the
        // string, and reading stops at the first empty key. Only entries that contain the broker
        // name and do not contain "股票" are kept.
        if (!TextUtils.isEmpty(serverAddrListStr)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrListStr);
            int addrcount = countSubstring(serverAddrListStr, "|");//取地址的总个数
            for (int i = 1; i <= addrcount; i++) {
                String strKey = "addr" + i;//取地址标记
                String strperOne = StringUtils.extractField(serverAddrListStr, strKey, '=', ',');
                if (TextUtils.isEmpty(strperOne))
                    break;
                if (strperOne.contains(brokersInfo.qsName) && !strperOne.contains("股票")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + strperOne);
                    addrQQSet.add(strperOne);
                }
            }
        }
        // The bundled brokers.cfg asset is scanned with the same rules, so saved and bundled
        // addresses are merged.
        IniFile brokersIni = new IniFile();
        String content = brokersIni.readAsset(appContext, "brokers.cfg");
        brokersIni.parse(content);
        //从brokers.cfg中读取服务器列表
        String addrListStr = brokersIni.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrListStr);
        int addrcount = countSubstring(addrListStr, "|");//取地址的总个数
        for (int i = 1; i <= addrcount; i++) {
            String strKey = "addr" + i;//取地址标记
            String strperOne = StringUtils.extractField(addrListStr, strKey, '=', ',');
            if (TextUtils.isEmpty(strperOne))
                break;
            if (strperOne.contains(brokersInfo.qsName) && !strperOne.contains("股票")) {
                DebugLog.logInfo(TAG, "localaddr:" + strperOne);
                addrQQSet.add(strperOne);
            }
        }

        //合并两处的服务器列表
        List<String> addrQQlst = new ArrayList<>();
        // The HashSet removes duplicates between the two sources but does not keep their order, so
        // the saved list order is not defined.
        addrQQlst.addAll(addrQQSet);
        for (String s : addrQQlst) {
            DebugLog.logInfo(TAG, "Final addr--->" + s);
        }
        app.spUtils.putStringList(addrQQlst, "addr_trade_qq");
        addressList = filterAddresses(addrQQlst, app.spUtils.getString2("select_addr_trade_qq"));
        // Resetting the config and reloading the account config rebuilds the account types and
        // auth modes for the new broker.
        app.resetConfigurationFile(); // 根据券商重置配置文件
        tradeCfg = app.getTradeCfg();
        loadAccountConfig();
    }

    /**
     * Counts matches of inputString, starting each search one character past the last match. For
     * "a|b|c" and "|", indexOf returns 1, then 3, then -1, giving 2. The -2 sentinel only makes
     * the first search start at index 0.
     */
    private int countSubstring(String inputStr, String inputString) {
        int count = 0;
        int index = -2;
        while (true) {
            if (index == -2) {
                index = -1;
            }
            index = inputStr.indexOf(inputString, index + 1);
            if (index == -1) {
                break;
            } else
                count++;
        }
        return count;
    }

    /**
     * A loginType of "1" forces a command-password change, and the session then starts from the
     * arg1 25 reply. Otherwise the session starts, the time is saved and the screen closes.
     */
    private void proceedLogin() {
        final AccountInfo.BasicInfo basicInfo = mobileApp.qqAccountInfo.mBasicInfo;
        if ("1".equals(basicInfo.loginType)) { // 显示修改口令框
            showChangeCmdPwdDialog();
        } else {
            mobileApp.isTradeLogin = true;
            startTradeSession();
            saveLoginTime();
            finish();
        }
    }

    @Override
    public void onMessage(Message msg) {
        String err;
        switch (msg.what) {
            // Code 204: a connection failure. When the network is up, the server picker dialog is
            // offered; otherwise a toast is shown. The captcha is refreshed either way.
            case 204:
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            // Code 106 clears the logged-in flag. arg1 1 offers the server picker; otherwise a
            // String payload is shown as a toast.
            case 106:
                dismissLoading();
                app.isTradeLogin = false;
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        err = (String) msg.obj;
                        showToastMessage(err);
                    }
                }
                refreshAuthCode();
                break;
            // Code 102 carries error text, handled only when isSubHandError is false.
            case 102:
                if (msg.obj instanceof String && !isSubHandError) {
                    String mss = (String) msg.obj;
                    // When ini qsdm is 34 and the server reports a machine binding, login is
                    // retried once with safeType 1. The safeType != 1 check stops the same reply
                    // from looping.
                    if (iniFile.getInt("login", "qsdm", 0) == 34 &&
                            mss.contains("您的账户已做过机器绑定") && this.safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        this.safeType = 1;
                        startLogin(accountNo, password, accountType);
                        return;
                    }
                    dismissLoading();
                    if (mss.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // The toast is skipped while an error dialog is showing, to avoid two messages
                    // at once.
                    if (dialogUtils == null ||
                            !dialogUtils.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            // Code 100 with arg2 146 and arg1 0 sends the actual login request. The password and
            // command code are reread from the form at that moment.
            case 100:
                if (msg.arg2 == 146 && msg.arg1 == 0) {
                    password = pwdEdit.getText().toString().trim();

                    commandPassword = authCodeEdit.getText().toString().trim();
                    startLogin(accountNo, password, accountType);
                } else if (msg.arg1 == 1) { // 登录成功
                    dismissLoading();
                    final AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
                    basicInfo.safeType = this.safeType;
                    basicInfo.accountType = this.accountType;
                    basicInfo.PassWord = password;
                    basicInfo.CommandPassWord = commandPassword;
                    // When qqSdxEnable is set, a non-empty AccountHint is shown first and its
                    // button leads to the risk check. Without a hint the risk check runs at once.
                    if (mobileApp.qqSdxEnable) {
                        String accounthint = mobileApp.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accounthint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accounthint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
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
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");//修改口令
                    final AccountInfo.BasicInfo baseTmp = app.qqAccountInfo.mBasicInfo;
                    baseTmp.CommandPassWord = commandPassword;
                    app.isTradeLogin = true;
                    startTradeSession();
                    saveLoginTime();

                    finish();
                } else if (msg.arg2 == 18 && msg.arg1 == 0 && msg.obj instanceof RecordSet) {
                    showDynamicEval(mobileApp.qqAccountInfo.mBasicInfo.Compwdforcmodiflag);
                }
                break;
            default:
                break;

        }
    }

    /**
     * One parsed config entry: type is the numeric code used by the login logic, and label is the
     * text shown in the pickers.
     */
    private class OptionItem {
        public int type;
        public String label = "";
    }

    /**
     * Preselects the row whose type equals the current accountType; with no match, row 0 is
     * selected. A pick is saved as "account_type_qq", which loadAccountConfig prefers on the next
     * load.
     */
    private void showAccountTypeDialog(final SparseArray<OptionItem> accountTypes) {
        String[] accTypes = new String[accountTypes.size()];
        int selectIndex = 0;
        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).type == accountType) {
                selectIndex = i;
            }
            accTypes[i] = accountTypes.get(i).label;
        }
        MultiFunctionDialog accountDialog = new MultiFunctionDialog(this);
        accountDialog.showListWithSelection(accTypes, selectIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int pos) {
                app.spUtils.putInt("account_type_qq", accountTypes.get(pos).type);
                GuoJinLoginForQQActivity.this.accountType = accountTypes.get(pos).type;
                if (accountTypes.get(pos).type == 7) {
                    accTypeText.setText("账户类型(客户号)");
                }else {
                    accTypeText.setText("账户类型(资金账号)");
                }

            }
        });
        accountDialog.show();


    }

    /**
     * The local safeType here is a row index, not a mode type: it is the row whose type matches
     * the current mode, defaulting to 0.
     */
    private void showAuthModeDialog(final SparseArray<OptionItem> authModes) {
        String modes[] = new String[authModes.size()];
        int safeType = 0;
        for (int i = 0; i < authModes.size(); i++) {
            if (authModes.get(i).type == this.safeType) {
                safeType = i;
            }
            modes[i] = authModes.get(i).label;
        }

        MultiFunctionDialog authModelDialog = new MultiFunctionDialog(this);
        authModelDialog.showListWithSelection(modes, safeType, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int pos) {
                // Saved as "auth_code_qq" for updateAuthCodeView. Switching to captcha mode
                // generates a fresh code; other modes clear the field for a command code.
                app.spUtils.putInt("auth_code_qq", authModes.get(pos).type);
                GuoJinLoginForQQActivity.this.safeType = authModes.get(pos).type;
                if (authModes.get(pos).type == 0) { // 当选中的是验证码验证时
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD
                            | InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(text);
            }
        });

        authModelDialog.show();
    }

    /**
     * The button spec lists "key,label" pairs separated by "|". Key "0" sends requestTradeBase1
     * with the account credentials and then continues login. Any other key only closes the dialog,
     * leaving login pending on this screen.
     */
    private void showDynamicEval(String dialogStr) {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "动态测评");
        bundle.putString("dialog_content", dialogStr);
        bundle.putString("dialog_button", "0,确认|1,取消");
        final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    if ("0".equals(button.key))
                    {
                        TradeBaseBean bean = new TradeBaseBean();
                        bean.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
                        bean.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
                        mobileApp.mTradeqqNet.requestTradeBase1(bean);
                        proceedLogin();
                    }
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * The table content comes from the feng_xian_url string resource. Its single button reopens
     * the risk dialog through checkRiskInfo.
     */
    private void showRiskTable() {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "风险等级对照表");
        bundle.putString("data_url", getString(R.string.feng_xian_url));
        bundle.putString("dialog_button", "5,确认|");
        final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    checkRiskInfo();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Sends the pressed button key with the fund account and password through sendSdxInfo. The
     * handler is set first so any reply reaches onMessage.
     */
    private void sendMutualValue(String key) {
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH; // 风险测评 传给 后台
        sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = key;
        mobileApp.mTradeqqNet.sendSdxInfo(sdxInfo);

    }

    @Override
    protected void initView() {
    }


}
