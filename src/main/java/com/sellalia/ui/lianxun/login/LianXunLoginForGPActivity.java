/*
 * Runs the stock trading login screen: it collects the account, password and verification code,
 * connects to a trade server, sends the login request and, on success, routes to the next screen.
 * The broker choice (applyBroker) rebuilds the server address list and reloads the trade config.
 * initAccountTypes then rebuilds the account-type and verification-type options from that config.
 * A tap on the login button checks the inputs and the phone-state permission, then calls
 * connectTrade. Every server reply comes back through onMessage, keyed by what and arg1: connect,
 * send login, then account hint, risk dialogs, command-password change and startTradeSession.
 * Shared state lives on the app singleton (trade connection, account info, preferences) and in
 * fields such as safeType, account and password.
 */
package com.sellalia.ui.lianxun.login;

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

import com.datong.fz.R;
import com.sellalia.utils.StringUtils;

import trade.protocol.RecordSet;
import trade.protocol.RequestBuilder;
import trade.protocol.TradeConnection;

import com.google.gson.Gson;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.Account;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.BrokersEvent;
import com.sellalia.common.bean.BrokersInfo;
import com.sellalia.common.bean.MarkBean;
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
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.policy.activity.QLPolicyTradeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.DeviceInfoUtil;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.CallbackUtil;
import com.sellalia.utils.PreferenceHelper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 描述：股票交易登录界面
 */
public class LianXunLoginForGPActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LianXunLoginForGPActivity.class.getSimpleName();

    private TextView titleView;
    private TextView backView;
    private ImageView userIcon;
    private EditText accountInput;
    private EditText pwdInput;
    private TextView accTypeView;
    private Button loginButton;
    private LinearLayout loginLayout;
    private TextView minuteView;

    /**
     * Read from the "from_which_page" extra, default -1; startTradeSession branches on it after
     * login: 2 and 9 set RESULT_OK, 3 only finishes, 5 opens lock/unlock, 10 sets result 988, 14
     * opens the trade page at index 1, and 18 first checks that the option and stock account names
     * match.
     */
    private int fromWhere = -1;
    private Spinner branchSpinner;
    private ImageView yybIcon;

    /**
     * Static, so it outlives this activity instance; initBranchView fills it with "name,code"
     * strings, and a slot stays null when its dep entry in the config is empty.
     */
    private static String[] branchNames = null;
    private RelativeLayout branchLayout;
    private EditText authCodeInput;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    /**
     * Text of the captcha currently drawn; checkAuthCode compares the typed code against it
     * exactly, case included.
     */
    private String authCode;
    /**
     * Read from the LoginAuthCode/authcode ini key, default 0; only the value 1 shows the captcha
     * layout and makes checkAuthCode test the typed code.
     */
    private int authCodeMode = -1;
    private Button checkButton;
    /**
     * Code of the chosen verification type. 0 means the local captcha is checked, 4 sends the
     * typed code as safePwd, and the 102 handler may force it to 1. It is set by
     * updateAuthCodeView, showAuthTypeDialog and onMessage.
     */
    private int safeType;
    /**
     * Holds the new command password from the change dialog, or the verification input when the
     * login request is sent; it is copied into the account info on success.
     */
    private String commandPwd;

    private DialogUtils errorDialog;
    /**
     * Addresses handed to connectTrade, produced by filterAddrList from the stored "addr_trade_gp"
     * list and the stored selected address.
     */
    private List<String> addrList;
    public PreferenceHelper storage;

    /**
     * True while the server-choice dialog is open; showErrorDialog returns early then, so a
     * connection error does not stack a second dialog over the chooser.
     */
    private boolean addrDialogShown;
    private QlMobileApp mobileApp;
    /**
     * Protocol index for the risk-check flow; set from the QQBIniURL text and reused by the
     * 36/37/39 replies in onMessage.
     */
    private String protocolIndex;

    /**
     * Row of the branch spinner last rendered as selected; saveBranchCode stores it under
     * "Busines_Code" and getBranchCode restores it as the initial selection.
     */
    private int branchPos = -1;
    /**
     * 1 when the trade config asks for a branch, otherwise -1; it decides both whether the branch
     * row is shown and whether saveBranchCode writes anything.
     */
    private int needBranch = -1;
    /**
     * Code of the chosen account type, stored as "account_type_gp"; code 7 changes the label to
     * customer number, any other code shows the fund-account label.
     */
    private int accountType;
    public Gson gson = new Gson();

    private String selectedBranch = "";

    /**
     * Unmasked account number; the input shows StringUtils.maskMiddle of it, and fallbackIfMasked
     * uses this value when the user leaves the masked text untouched.
     */
    private String savedAccount;
    /**
     * Account actually used for the login request and saved after success, as resolved in onClick.
     */
    private String account;
    private String password;

    LoginProgressPopup minutePopup;

    /**
     * Only a caller that opened the screen with fromWhere 2 gets an explicit RESULT_CANCELED;
     * other callers get whatever the activity reports by default.
     */
    private void setCancelResult() {
        if (fromWhere == 2) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Finishes a successful login: starts the heartbeat, saves the account, routes by fromWhere,
     * then saves the login time and branch and closes the screen. The one early return is the
     * fromWhere 18 name mismatch, which clears isGpLogin and cancels pending requests without
     * saving anything or finishing.
     */
    private void startTradeSession() {
        // The heartbeat is started on a separate thread, so that call does not run on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
            }
        }).start();
        DebugLog.logInfo(TAG, "fromWhere:" + fromWhere);

        // Stored encrypted under "account_gp"; initOther reads this key back to prefill the
        // account on the next visit.
        app.spUtils.putEncryptedString("account_gp", account);
        saveGpAccount();
        if (fromWhere == 2) {
            setResult(RESULT_OK);
        } else if (fromWhere == 3) {
            finish();
        } else if (fromWhere == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromWhere == 10) {
            setResult(988);
        } else if (fromWhere == 9) {
            setResult(RESULT_OK);
        } else if (fromWhere == 14) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 1);
            startActivity(intent);
        } else if (fromWhere == 18) {
            // For entry 18, the option account (qqAccountInfo) and the stock account
            // (gpAccountInfo) must carry the same name before the policy trade screen opens.
            if (!TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME, app.gpAccountInfo.mBasicInfo.NAME)) {
                showToastMessage("期权与股票账户不一致");
                app.isGpLogin = false;
                app.mTradegpNet.cancelPending();
                return;
            }
            // Reuses the launching intent, so whatever extras the caller passed reach the policy
            // trade screen unchanged.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicyTradeActivity.class);
            startActivity(intent);
        }
        // Reached by every fromWhere value except the mismatch return; finish closes the login
        // screen even when another screen was just started.
        saveLoginTime();
        saveBranchCode();
        finish();

    }

    /**
     * If the account has no RiskInfo text, login proceeds at once. Otherwise a dialog shows
     * RiskInfo, titled with HaveCheckBox and with buttons built from MutualInfo. Button keys 1 and
     * 2 log in, 3 and 4 open the QQBIniURL target, and 5 moves to the confirmation letter.
     */
    private void showRiskInfo() {
        final String riskInfo = mobileApp.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle b = new Bundle();
            b.putString("dialog_content", riskInfo);
            String mutualInfo = mobileApp.gpAccountInfo.mBasicInfo.MutualInfo;
            String title = mobileApp.gpAccountInfo.mBasicInfo.HaveCheckBox;
            b.putString("dialog_title", title);
            b.putString("dialog_button", mutualInfo);
            DebugLog.logDebug(TAG, "mutualInfoClick: mutualInfo = " + mutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(b);
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    // The captcha is renewed before any button action, so a later retry needs a
                    // fresh code.
                    refreshAuthCode();
                    dialog.dismiss();
                    if ("1".equals(button.key) || "2".equals(button.key)) {
                        doLogin();
                    } else if ("3".equals(button.key) || "4".equals(button.key)) {
                        final String qqBIniURL = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(qqBIniURL)) {
                            // A value starting with "https" also starts with "http", so the first
                            // test alone decides whether the value is opened in a browser.
                            if (qqBIniURL.toLowerCase().startsWith("http") || qqBIniURL.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(qqBIniURL));
                                startActivity(intent);
                            } else {
                                // 非网址时取逗号后第一位作为协议序号
                                try {
                                    // Takes the first character after the first comma. Example:
                                    // "abc,2x" splits to ["abc","2x"], giving "2". With no comma,
                                    // or with nothing after it ("abc," drops its trailing empty
                                    // part), index 1 throws and the catch sets "1".
                                    protocolIndex = qqBIniURL.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                } catch (Exception e) {
                                    protocolIndex = "1";
                                }
                                try {
                                    Intent intent = new Intent(LianXunLoginForGPActivity.this, RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("protical_index", protocolIndex);
                                    bundle.putInt("from_where", 2);
                                    intent.putExtras(bundle);
                                    // Request code 1; onActivityResult closes this screen when the
                                    // risk check returns RESULT_CANCELED.
                                    startActivityForResult(intent, 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }
                        }
                    } else if ("5".equals(button.key)) {
                        // The key "5" itself is passed on as the protocol index for sendRiskMark.
                        showRiskConfirm(button.key);
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            doLogin();
        }
    }


    /**
     * Returns true without checking when safeType is not 0 or authCodeMode is not 1. Otherwise an
     * empty code fails with a prompt. A code that differs from authCode fails and draws a new
     * captcha, so the same wrong guess cannot be retried against the old image.
     */
    private boolean checkAuthCode() {
        if (safeType != 0) {
            return true;
        }
        String code = authCodeInput.getText().toString().trim();
        if (authCodeMode == 1) {
            if (code.length() < 1) {
                showToast("请输入验证码!");
                return false;
            }
            if (!authCode.equals(code)) {
                showToast("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new four-character captcha. In debug builds with safeType 0 the input is prefilled
     * with the answer. Outside debug builds the input is cleared.
     */
    private void refreshAuthCode() {
        authCode = captchaMaker.generateCode(4);
        authCodeImage.setBackgroundDrawable(captchaMaker.createCaptchaImage(authCode));
        captchaMaker.createCaptchaImage(authCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeInput.setText(authCode);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * Returns the branch row saved by saveBranchCode under "Busines_Code"; initBranchView uses it
     * as the spinner's starting selection.
     */
    private int getBranchCode() {
        return !TextUtils.isEmpty(app.spUtils.getInt("Busines_Code") + "") ? app.spUtils.getInt("Busines_Code") : 0;
    }

    /**
     * A loginType of "1" means the command password must be changed first; then the session only
     * starts when the change reply (arg1 25) arrives. Any other value marks the stock login done
     * and starts the session.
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
     * Rebuilds the account-type and verification-type lists from the trade config's login section.
     * Each section value holds entries split by "|", and each entry holds comma-separated tokens
     * read through StringUtils. It then restores the saved choices through updateAuthCodeView and
     * rebuilds the branch row. applyBroker calls it again after it reloads the config.
     */
    private void initAccountTypes() {
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();
        String accountTypeStr = tradeCfg.getValue("login", "账号类型", "");
        String authCodeStr = tradeCfg.getValue("login", "安全方式", "");
        // The config's base/ver value is kept on the app and sent as fileVersion in every login
        // request.
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        String[] split = accountTypeStr.split("\\|");
        accTypes.clear();
        if (split.length > 0) {
            for (int i = 0; i < split.length; i++) {
                OptionItem item = new OptionItem();
                item.label = StringUtils.extractToken(split[i], 1, ',');
                // Account-type entries take the label from token 1 and the code from token 2, as
                // StringUtils counts tokens.
                item.code = StringUtils.parseIntAtIndex(split[i], 2, ',');
                StringUtils.parseIntAtIndex(split[i], 3, ',');
                accTypes.put(i, item);
            }
        }
        // -1 means nothing saved yet, so the first config entry's code becomes the default.
        this.accountType = app.spUtils.getIntWithDefault("account_type_gp", -1);
        if (accountType == -1) {
            this.accountType = accTypes.get(0).code;
        }
        if (accountType == 7) {
            accTypeView.setText("账户类型(客户号)");
        } else {
            accTypeView.setText("账户类型(资金账号)");
        }
        // Verification entries take the code from token 3, not token 2 as account types do.
        String[] splitIsTwo = authCodeStr.split("\\|");
        authTypes.clear();
        if (split.length > 0) {
            for (int i = 0; i < splitIsTwo.length; i++) {
                OptionItem item = new OptionItem();
                item.label = StringUtils.extractToken(splitIsTwo[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(splitIsTwo[i], 3, ',');
                StringUtils.parseIntAtIndex(splitIsTwo[i], 2, ',');
                authTypes.put(i, item);
            }
        }

        // Must run after authTypes is filled, because updateAuthCodeView reads it to set safeType
        // and the input style.
        updateAuthCodeView();
        initBranchView();
    }


    /**
     * Removes the first stored slot GP_Account0..GP_AccountCOUNTGP whose account name matches,
     * then appends the account in a new slot. Example: COUNTGP 2 with this account in slot 1, so
     * slot 1 is removed and the new record goes to slot 3. GPACCOUNTVELUE then becomes 3, so the
     * count grows on every successful login.
     */
    private void saveGpAccount() {
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, storage, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, storage, "GP_Account" + i).accName, account)) {
                    AccountStore.removeAccount(storage, "GP_Account" + i);
                    break;
                }

            }
        }
        saveAccountInfo();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * Picks the verification type: the saved "auth_code_gp" code, else the first entry's. With
     * several types, the button shows the matching label. Code 0 shows the captcha image with a
     * plain numeric input; any other code hides the image and uses a hidden numeric input. A
     * single type is forced, and its button is hidden when its code is 0. An empty list leaves
     * safeType unchanged.
     */
    private void updateAuthCodeView() {
        if (authTypes.size() > 0) {
            int tradeLoginCode = app.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (tradeLoginCode == -1) {
                tradeLoginCode = this.authTypes.get(0).code;
            }

            if (authTypes.size() != 1) {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == tradeLoginCode) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }

                if (tradeLoginCode == 0) {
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
            } else {
                tradeLoginCode = authTypes.get(0).code;
                if (authTypes.get(0).code == 0) {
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
                    checkButton.setText(this.authTypes.get(0).label);
                }
            }
            safeType = tradeLoginCode;
        }
    }

    /**
     * Only writes when branch selection is in use, so a hidden branch row never overwrites the
     * saved position.
     */
    private void saveBranchCode() {
        if (needBranch == 1) {
            app.spUtils.putInt("Busines_Code", branchPos);
        }
    }

    /**
     * Increments COUNTGP before writing, so the new record goes into the next free slot number.
     * Every shareholder code in gdzhList is stored with the account and password.
     */
    private void saveAccountInfo() {

        app.COUNTGP = app.COUNTGP + 1;
        Account lastAccount = new Account();
        String acc = account;
        String pwd = password;
        lastAccount.accName = acc;
        lastAccount.accPwd = pwd;
        for (AccountInfo.StockHolderInfo item : app.gpAccountInfo.gdzhList) {
            String shaName = item.gdzh;
            Shares shares = new Shares();
            shares.shaName = shaName;
            lastAccount.lst.add(shares);
        }
        AccountStore.saveAccount(lastAccount, gson, storage, "GP_Account" + app.COUNTGP);
    }

    /**
     * Stores the current local time, formatted as year-month-day hour:minute:second, encrypted
     * under "login_time_gp".
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        String str = "";
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        Date date = new Date();// new Date()为获取当前系统时间
        str = df.format(date);
        DebugLog.logError("当前时间：" + str);
        app.spUtils.putEncryptedString("login_time_gp", str + "");
    }

    /**
     * Shows the branch row only when the config key for it is "yes". In that case it reads
     * DepAccount from the trade_zhongtai section and builds one "name,code" string per key
     * dep1..depN. The spinner adapter is then reset and the saved position reselected.
     */
    private void initBranchView() {
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();
        String needbranch = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(needbranch, "yes")) {
            needBranch = 1;
        } else {
            needBranch = -1;
        }
        if (needBranch == 1) {
            branchLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = app.getTradZtMIniFile();
            int branchNum = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            branchNames = new String[branchNum];
            for (int i = 0; i < branchNum; i++) {
                int branchindex = i + 1;
                String branchSection = "dep" + branchindex;
                String sValue = zhongtaiIni.getValue("trade_zhongtai", branchSection, "");
                // Empty entries leave a null slot; BranchAdapter shows a blank row for it and
                // never picks it as the selection.
                if (sValue.length() > 0) {
                    String branchName = StringUtils.extractToken(sValue, 1, ',');
                    int branchCode = StringUtils.parseIntAtIndex(sValue, 3, ',');
                    branchNames[i] = branchName + "," + branchCode;
                }
            }
            branchAdapter = new BranchAdapter();
            branchSpinner.setAdapter(branchAdapter);
            branchSpinner.setSelection(getBranchCode());
        } else {
            branchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Lists the stored trade servers, labelled by token 2 of each "|"-separated entry, and marks
     * and preselects the one currently connected. Picking a row reconnects with only that address.
     * With no stored addresses it returns without showing anything.
     */
    private void showAddressDialog() {
        //显示界面供选择
        final List<String> addresses = app.spUtils.getStringList("addr_trade_gp");
        String gpAddress = app.mConnectAddress.gpAddress;
        if (addresses == null || addresses.size() < 1)
            return;
        List<String> listItems = new ArrayList<String>();
        int selectedIndex = 0;

        {
            int index = 0;
            for (String item : addresses) {
                String title = StringUtils.extractToken(item, 2, '|');
                if (TextUtils.equals(item, gpAddress)) {
                    title += " (当前连接服务器)";
                    selectedIndex = index;
                }
                listItems.add(title);
                index++;
            }
        }
        // Set before the dialog opens so connection errors raised meanwhile are suppressed;
        // cleared again on a pick or on dismiss.
        addrDialogShown = true;


        SingleChoiceDialog choiceDialog = new SingleChoiceDialog(LianXunLoginForGPActivity.this);
        choiceDialog.setDialogTitle("选择交易服务器");
        choiceDialog.setData(listItems, selectedIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String selectedValue, int selectedIndex) {
                List<String> ret = new ArrayList<String>();
                ret.add(addresses.get(selectedIndex));
                DebugLog.logInfo("address==选择==>" + ret.get(0));
                connectTrade(ret);
                addrDialogShown = false;
            }
        });
        choiceDialog.setOnDismissListener(d -> addrDialogShown = false);
        choiceDialog.show();
    }

    /**
     * The dialog's confirm action hands the inflated view to modfiyPwd, which reads the three
     * password fields from it.
     */
    private void showCommandPwdDialog() {
        View rootView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(rootView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectedTxt, int selectedPos) {
                modfiyPwd(rootView);
            }
        });
        dialog.show();
    }

    /**
     * Checks the old, new and confirm fields in that order and stops at the first problem with a
     * prompt. Example: old "1", new "22", confirm "23" stops at the mismatch. The new value is
     * kept in commandPwd before the request, so the arg1 25 reply can store it on the account.
     */
    public void modfiyPwd(View rootView) {
        EditText et_pwd = rootView.findViewById(R.id.et_pwd);
        EditText et_newPwd = rootView.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = rootView.findViewById(R.id.et_confirmPwd);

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
        this.commandPwd = newPwd;
        sendModifyPwd(pwd, newPwd, 4);
    }

    /**
     * Any RESULT_CANCELED closes this screen. That includes the SMS-code and risk-check screens,
     * which are also started with request code 1. Result 577 comes from the account manager with a
     * chosen account to prefill.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            // The unmasked value is kept in savedAccount while only the masked form is shown.
            savedAccount = data.getStringExtra("account_gp_zjzh");
            accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_login_trade://登录
                // This local shadows the account field; the field is set only after the
                // masked-input check.
                String account = accountInput.getText().toString().trim();
                password = pwdInput.getText().toString().trim();
                if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                    showToast("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(account)) {
                    showToastMessage("输入账户不能为空！");
                    return;
                } else {
                    // If the input still holds the masked text, the stored full account is used
                    // instead.
                    this.account = StringUtils.fallbackIfMasked(account, savedAccount);
                }
                if (TextUtils.isEmpty(password)) {
                    showToastMessage("输入密码不能为空！");
                    return;
                }
                if (!checkAuthCode()) {
                    return;
                }

                // A result other than 0 (PERMISSION_GRANTED) asks for the permission with code
                // 122. In that case the connection starts from onRequestPermissionsResult, not
                // here.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != 0) {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTrade(addrList);
                }
                break;
            case R.id.layout_logingp_on://选择登录时长
                //创建并实例化弹出窗口
                minutePopup = new LoginProgressPopup(LianXunLoginForGPActivity.this, 1);
                minutePopup.setAnimationStyle(R.style.PopupAnimation);
                if (minutePopup.isShowing()) {
                    minutePopup.dismiss();
                } else {
                    minutePopup.showAtLocation(loginLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);

                    minutePopup.isShowing();
                    minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String minute) {
                            minuteView.setText(minute + "分钟");
                            app.spUtils.putEncryptedString("ProgressTimeGP_progress", minute);
                            app.ProgressTimeGP = minute;
                        }
                    });
                }
                break;
            case R.id.tv_back:
                setCancelResult();
                finish();
                break;
            case R.id.iv_yyb2:
                branchSpinner.performClick();
                break;
            // The account manager replies with result 577 and the "account_gp_zjzh" extra.
            case R.id.iv_user:
                intent = new Intent(this, AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 1);
                break;
            case R.id.iv_authCode: //刷新验证码
                refreshAuthCode();

                break;
            case R.id.iv_accType: //账户类型选择
                // With one type or none there is nothing to choose, so no dialog opens.
                if (accTypes.size() <= 1) return;
                showAccTypeDialog(accTypes);
                break;
            case R.id.bt_check://选择验证方式
                if (authTypes.size() <= 1) return;
                showAuthTypeDialog(authTypes);
                break;
            case R.id.tv_clear:
                accountInput.setText("");
                break;

        }
    }

    /**
     * When the config disables screenshots on password screens, FLAG_SECURE keeps this window out
     * of screenshots and recordings.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Receives a broker chosen on the broker screen, delivered on the main thread. It applies the
     * broker, which rebuilds addresses and config, and persists its code and name for initBrokers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokers = event.getBrokers();
        if (brokers == null) return;
        applyBroker(brokers);

        app.spUtils.putInt("brokers_code", brokers.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokers.qsName);
    }

    /**
     * The connection starts whether or not the permission was granted; on denial, fixed
     * placeholder IMEI and IMSI strings and empty ICCID and line number are sent instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 122: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.app.IMEI = DeviceInfoUtil.getImei(activity);
                    this.app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    this.app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    this.app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTrade(addrList);
                } else {
                    this.app.IMEI = "NoPermissionGetIMEI";
                    this.app.IMSI = "NoPermissionGetIMSI";
                    this.app.ICCID = "";
                    this.app.LINENUMBER = "";
                    connectTrade(addrList);
                }

                break;

            }
        }
    }

    /**
     * Runs only when the ini login/qsdm value is 0. It restores the broker from the stored
     * "brokers_code", or asks the user to pick one when the code is 0. The account row opens the
     * broker chooser while no broker is set or trading is not logged in.
     */
    public void initBrokers() {
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            applyBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }


    /**
     * Joins LetterContentOne and LetterContentTwo into one letter; when both are empty, login
     * proceeds directly. Confirming sends the mark and risk-mark requests. Any exception there is
     * only printed, and login proceeds either way.
     */
    private void showRiskConfirm(final String protocolIndex) {
        Bundle b = new Bundle();
        String title = mobileApp.gpAccountInfo.mBasicInfo.LetterContentOne;
        String content = mobileApp.gpAccountInfo.mBasicInfo.LetterContentTwo;
        String mustread = title + content;

        if (TextUtils.isEmpty(mustread)) {
            doLogin();
        } else {
            b.putString("dialog_title", getString(R.string.lianxun_txt_confirm_title));
            b.putString("dialog_content", mustread);
            // Button spec in the same "key,label|" form as MutualInfo, with key 5.
            b.putString("dialog_button", "5,确认|");
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(b);
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    try {
                        MarkBean mark = new MarkBean();
                        mark.mutualValue = "y";
                        // Carriage returns and line feeds are removed from RiskMark before it is
                        // sent.
                        mark.riskMark = mobileApp.gpAccountInfo.mBasicInfo.RiskMark.replace("\r", "").replace("\n", "");
                        mark.elecSign = "1";
                        mark.account = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
                        mark.password = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
                        sendMarkBean(mark);
                        sendRiskMark(protocolIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    refreshAuthCode();
                    doLogin();
                    dialog.dismiss();
                }
            });
            dialog.show(getSupportFragmentManager(), "");
        }
    }

    /**
     * Each request helper sets this activity's handler first, so its reply is delivered to
     * onMessage.
     */
    private void sendRiskMark(String mutualValue) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = mutualValue;
        mobileApp.mTradegpNet.querySdxG(sdxInfo);
    }


    /**
     * Sent by the arg1 36 reply once the question list is built; its reply arrives as arg1 37.
     */
    private void requestRiskQuestions(String protocolIndex) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        mobileApp.mTradegpNet.querySdxD(sdxInfo);
    }

    /**
     * Sent by the arg1 37 reply after answers are attached; its reply arrives as arg1 39, which
     * opens the risk check screen.
     */
    private void requestRiskAnswers(String protocolIndex) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        mobileApp.mTradegpNet.querySdxB(sdxInfo);

    }


    /**
     * Does nothing while the server chooser is open. Otherwise it replaces any visible error
     * dialog with a new one whose OK button opens the server chooser. Exceptions while showing it
     * are logged and ignored.
     */
    private void showErrorDialog(String message) {

        if (addrDialogShown)
            return;

        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }

            errorDialog = new DialogUtils(LianXunLoginForGPActivity.this, "提示", message,
                    null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressDialog();
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * initBrokers runs first because a restored broker, through applyBroker, reloads the config
     * and addresses before the types are built. The account prefill comes from the intent extra;
     * if that is empty, fromWhere 3 starts blank and every other caller gets the stored
     * "account_gp".
     */
    @Override
    protected void initOther() {
        initBrokers();
        initAccountTypes();
        titleView.setText(R.string.ql_gp_trade_login);
        String account = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(account)) {
            if (fromWhere == 3) {
                account = "";
            } else {
                account = app.spUtils.getString("account_gp");
            }
        }
        savedAccount = account;
        accountInput.setText(StringUtils.maskMiddle(account));
        accountInput.setSelection(accountInput.getText().toString().trim().length());
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        String checkedItem = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(checkedItem)) {
            minuteView.setText(checkedItem + "分钟");
            app.ProgressTimeGP = checkedItem;
        } else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }
        // Prefers the stored selected server: only the first address containing it is kept, else
        // all stored addresses are used.
        addrList = filterAddrList(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));

    }

    @Override
    protected void initListener() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        branchLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * Binds views and reads the entry point and captcha mode from intent and ini. COUNTGP is
     * restored here because saveGpAccount and saveAccountInfo count slots from it.
     */
    @Override
    protected void initParams() {
        fromWhere = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountInput = findViewById(R.id.et_user);
        pwdInput = findViewById(R.id.et_pwd);
        accTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        loginLayout = findViewById(R.id.layout_logingp_on);
        minuteView = findViewById(R.id.tv_logingp_minute);
        branchSpinner = findViewById(R.id.spinner_yyb);
        TextView yybNameView = findViewById(R.id.tv_yyb);
        branchLayout = findViewById(R.id.rl_yyb_code);
        yybIcon = findViewById(R.id.iv_yyb2);
        userIcon = findViewById(R.id.iv_user);
        authCodeInput = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);

        clearView = findViewById(R.id.tv_clear);
        storage = PreferenceHelper.getInstance(this);
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);
        accountInput.addTextChangedListener(textWatcher);
    }

    /**
     * pwdType 4 is the command-password type used by modfiyPwd; the reply arrives as arg1 25
     * through the handler set here.
     */
    private void sendModifyPwd(String pwd, String newPwd, int pwdType) {
        app.mTradegpNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = pwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = pwdType;
        app.mTradegpNet.changePassword(modfiyPwdBean);
    }

    /**
     * Shows the loading state and builds the stock trade connection from the given addresses. When
     * none could be built, it toasts and stops. checkWorker decides between connectWithVersion and
     * connectTrade with a fixed version string. Replies reach onMessage: what 100 with arg1 0
     * continues to the login request, while 107, 102 and 205 report failures.
     */
    private void connectTrade(List<String> addrs) {
        addrDialogShown = false;
        String info = "登录中，请稍侯...";
        showLoading(info);
        app.initGpTradeNet(addrs);
        TradeConnection gpNet = app.mTradegpNet;
        if (gpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        gpNet.setHandler(handler);

        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradegpNet.checkWorker());
        if (!app.mTradegpNet.checkWorker()) {
            app.mTradegpNet.connectWithVersion();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }

    }

    /**
     * With the SMS switch on and no stored phone, the SMS code screen opens with request code 1;
     * cancelling it closes this screen through onActivityResult.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent intent1 = new Intent(this, AuthCodeActivity.class);
                intent1.putExtra("from_which_page", 10);
                startActivityForResult(intent1, 1);
            }
        }
        setContentView(R.layout.ql_activity_login_gp);
        mobileApp = QlMobileApp.getInstance();

    }

    /**
     * Shows the clear button only while the account field holds text.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {


        }

        @Override
        public void afterTextChanged(Editable edit) {

            if (edit.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    // 账户类型选择
    private void showAccTypeDialog(final SparseArray<OptionItem> items) {


        int length = items.size();
        int yy_selected = 0;
        String[] items_txt = new String[length];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == accountType)
                yy_selected = i;
            items_txt[i] = items.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(LianXunLoginForGPActivity.this);
        dialog.showListWithSelection(items_txt, yy_selected, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectText, int position) {
                app.spUtils.putInt("account_type_gp", items.get(position).code);
                accountType = items.get(position).code;
                if (items.get(position).code == 7) {
                    accTypeView.setText("账户类型(客户号)");

                } else {
                    accTypeView.setText("账户类型(资金账号)");

                }
            }
        });
        dialog.show();

    }


    /**
     * Runs sendTradeLogin through CallbackUtil.execute; the device IP is looked up inside the
     * callback, not by the caller.
     */
    public void loginWithAccount(final String accountNo, final String tradePwd, final int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendTradeLogin(accountNo, tradePwd, accountType, DeviceInfoUtil.getIpAddress());
            }
        });
    }


    /**
     * Fills the login request from the inputs, the device identifiers collected before connecting,
     * the branch code set by BranchAdapter and the config version. Only safeType 4 sends the typed
     * code as safePwd; every other type sends an empty one.
     */
    private void sendTradeLogin(String accountNo, String tradePwd, int accountType, String ip) {
        app.mTradegpNet.setHandler(handler);
        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = accountType;
        tradeLoginBean.att = 0;
        tradeLoginBean.market = 0;
        tradeLoginBean.account = accountNo;
        tradeLoginBean.tradePwd = tradePwd;
        tradeLoginBean.phone = app.spUtils.getString("phone");
        tradeLoginBean.ip = ip;
        tradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(this);
        tradeLoginBean.imei = app.IMEI;
        tradeLoginBean.imsi = app.IMSI;
        tradeLoginBean.iccid = app.ICCID;
        tradeLoginBean.lineNumber = app.LINENUMBER;
        tradeLoginBean.version = "V5.4.0.63(20210309)";
        tradeLoginBean.code_yyb = app.yybCode;
        tradeLoginBean.phoneOs = "" + Build.MODEL + "," + Build.VERSION.RELEASE + "";
        if (this.safeType == 4) {
            tradeLoginBean.safeType = this.safeType;
            tradeLoginBean.safePwd = this.authCodeInput.getText().toString().trim();
        } else {
            tradeLoginBean.safeType = this.safeType;
            tradeLoginBean.safePwd = "";
        }
        tradeLoginBean.fileVersion = app.fileVersion;
        app.mTradegpNet.login(tradeLoginBean);
    }


    /**
     * Shows the broker's name and its icon "appicon_<qsdm>", falling back to the default icon when
     * no such mipmap exists. It then merges matching server addresses from stored preferences and
     * the bundled brokers.cfg and saves them. Finally it reloads the trade config and rebuilds the
     * login options.
     */
    private void applyBroker(BrokersInfo bi) {
        brokerNameView.setText(bi.qsName);
        app.mBrokersInfo = bi;

        String pkg = "appicon_" + bi.qsdm;
        int imgId = getResources().getIdentifier(pkg, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        if (imgId == 0) imgId = R.mipmap.login_icon;
        brokerIcon.setImageResource(imgId);

        HashSet<String> set = new HashSet<String>();
        String addrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(addrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + addrList);
            // The number of "|" characters bounds the keys addr1..addrN that are read; the loop
            // stops at the first key with no value.
            int count = countOccurrences(addrList, "|");
            for (int i = 1; i <= count; i++) {
                String addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) break;
                // Keeps addresses that mention the broker name but not the options marker; the
                // HashSet drops duplicates found in both sources, and list order follows the set,
                // not the sources.
                if (addr.contains(bi.qsName) && !addr.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + addr);
                    set.add(addr);
                }
            }
        }

        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readAsset(appContext, "brokers.cfg"));
        // This local addrList hides the field of the same name; the field is only set further down
        // through filterAddrList.
        addrList = iniFile.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) break;
            if (addr.contains(bi.qsName) && !addr.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:" + addr);
                set.add(addr);
            }
        }
        List<String> list = new ArrayList<>();
        list.addAll(set);
        for (String s : list) {
            DebugLog.logInfo(TAG, "Final addr--->" + s);
        }
        app.spUtils.putStringList(list, "addr_trade_gp");
        this.addrList = filterAddrList(list, app.spUtils.getString("select_addr_trade_gp"));

        DebugLog.logInfo(TAG, "读取配置文件:trade_server" + bi.qsdm + ".ini");
        app.resetConfigurationFile();

        tradeCfg = app.getTradeCfg();
        initAccountTypes();
    }

    // 有选中的地址时只保留第一个包含它的地址，否则返回全部
    private List<String> filterAddrList(List<String> addrs, String selected) {
        // Example: addrs ["a|x","b|y"] with selected "b" gives ["b|y"]. With selected "z", or an
        // empty selected, it returns the addrs list itself, not a copy.
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(selected)) {
            for (String addr : addrs) {
                if (addr.contains(selected)) {
                    result.add(addr);
                    break;
                }
            }
        }
        if (result.size() == 0) {
            return addrs;
        }
        return result;
    }

    /**
     * Counts matches with indexOf. The -2 start marks the first pass so the first search begins at
     * index 0. Example: "a|b|c" with "|" finds 1 and 3, then -1, and returns 2. The search
     * restarts one past each match, so overlapping matches count: "aaa" with "aa" gives 2.
     */
    private int countOccurrences(String src, String find) {
        int count = 0, lastIndex = -2;
        while (lastIndex != -1) {
            if (lastIndex == -2) {
                lastIndex = -1;
            }
            lastIndex = src.indexOf(find, lastIndex + 1);
            if (lastIndex != -1) {
                count++;
            }
        }
        return count;
    }

    private void sendMarkBean(MarkBean mark) {
        mobileApp.mTradegpNet.setHandler(handler);
        // RequestBuilder sends the mark through the stock connection, with this activity's handler
        // set to take the reply.
        RequestBuilder.sendMarkRequest(mobileApp.mTradegpNet, mark);
    }

    /**
     * Attached by initBrokers to the account row only while no broker is set or trading is not
     * logged in.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * One choice parsed from the config: the label shown in dialogs and the code stored and sent.
     */
    private class OptionItem {
        public String label = "";
        public int code;
    }

    /**
     * Spinner adapter over branchNames. Each item and id is just its position. getView also
     * records the selection: rendering the row at the spinner's selected position sets
     * selectedBranch, branchPos and app.yybCode.
     */
    private class BranchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (branchNames == null) {
                return 0;
            } else {
                return branchNames.length;
            }
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            final ViewHolder vh;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(appContext).inflate(R.layout.ql_spinner_yyb_item, viewGroup, false);
                vh.textView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Splits "name,code". Example: "Main,12" shows "Main", and when selected sets yybCode
            // to "12". A null slot becomes "" and shows an empty label.
            String[] str = (branchNames[i] == null ? "" : branchNames[i]).split(",");
            if (i == branchSpinner.getSelectedItemPosition() && branchNames[i] != null) {
                selectedBranch = branchNames[i];
                branchPos = i;
                app.yybCode = str[1];
            }

            vh.textView.setText("" + str[0]);

            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }


    private SparseArray<OptionItem> accTypes = new SparseArray<>();    // 账户类型
    private SparseArray<OptionItem> authTypes = new SparseArray<>();    // 验证方式
    private CaptchaGenerator captchaMaker = new CaptchaGenerator();
    private IniFile tradeCfg = null;
    private BranchAdapter branchAdapter = null;
    /**
     * Built by the arg1 36 reply, extended with answers by 37, and handed to the risk check screen
     * by 39.
     */
    private List<RiskCheckData> riskItems = new ArrayList<>();

    protected IniFile zhongtaiIni;
    private TextView brokerNameView;
    private ImageView brokerIcon;
    private TextView clearView;


    /**
     * Preselects the entry matching safeType. A pick saves the code under "auth_code_gp", switches
     * between captcha and password-style input, and labels the button with the chosen text.
     */
    private void showAuthTypeDialog(final SparseArray<OptionItem> items) {

        int length = items.size();
        int yy_selected = 0;
        String[] items_txt = new String[length];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == safeType)
                yy_selected = i;
            items_txt[i] = items.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(LianXunLoginForGPActivity.this);

        dialog.showListWithSelection(items_txt, yy_selected, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectText, int position) {
                app.spUtils.putInt("auth_code_gp", items.get(position).code);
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
                checkButton.setText(selectText);
            }
        });
        dialog.show();

    }


    /**
     * what 100 carries the success steps, told apart by arg1. 107, 102 and 205 are failures; 107,
     * 205 and most 102 cases hide the loading state and every one of them draws a new captcha.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // The inputs are read again here, so the request uses what the fields hold at the
                // moment the server answers.
                if (msg.arg1 == 0) {
                    password = pwdInput.getText().toString().trim();
                    commandPwd = authCodeInput.getText().toString().trim();
                    loginWithAccount(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    // Copies the chosen credentials into the account info, because later requests
                    // (password change, marks, risk queries) take ZJZH and PassWord from there.
                    app.gpAccountInfo.mBasicInfo.safeType = safeType;
                    app.gpAccountInfo.mBasicInfo.accountType = accountType;
                    app.gpAccountInfo.mBasicInfo.PassWord = password;
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    // Only with gpSdxEnable does the account hint or risk flow run; the hint, if
                    // present, must be acknowledged before showRiskInfo.
                    if (mobileApp.gpSdxEnable) {
                        final String accountHint = mobileApp.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle b = new Bundle();
                            b.putString("dialog_content", accountHint);
                            b.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(b);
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
                } else if (msg.arg1 == 25) {
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    saveBranchCode();
                    finish();
                } else if (msg.arg1 == 36) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet data = (RecordSet) msg.obj;
                    riskItems.clear();
                    // Field numbers passed to RecordSet are protocol field ids; orderNum is
                    // 1-based, so record 0 gets the title "1、" followed by the question name.
                    int recNum = data.getCount();
                    for (int nRecNo = 0; nRecNo < recNum; nRecNo++) {
                        data.getNumber(nRecNo);
                        int questNo = data.getLength(682);
                        String questName = data.getText(685);
                        int questType = data.getLength(683);
                        RiskCheckData checkData = new RiskCheckData();
                        checkData.questNo = questNo;
                        checkData.orderNum = nRecNo + 1;
                        checkData.questType = questType;
                        checkData.title = checkData.orderNum + "、" + questName;
                        riskItems.add(checkData);
                    }
                    requestRiskQuestions(protocolIndex);
                } else if (msg.arg1 == 37) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet data = (RecordSet) msg.obj;
                    int recNum = data.getCount();
                    for (int nRecNo = 0; nRecNo < recNum; nRecNo++) {
                        data.getNumber(nRecNo);
                        String questAnswer = data.getText(687);
                        int questNo = data.getLength(682);
                        // Answers are attached by question number; a number with no built question
                        // is skipped.
                        RiskCheckData checkData = RiskCheckData.getDataFromQuestNo(questNo, riskItems);
                        if (checkData != null) {
                            checkData.chooseItem.add(questAnswer);
                        }
                    }
                    requestRiskAnswers(protocolIndex);
                } else if (msg.arg1 == 39) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet data = (RecordSet) msg.obj;
                    String  questName = data.getText(693);
                    try {
                        Intent intent = new Intent(LianXunLoginForGPActivity.this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", questName);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        // The list is passed as Serializable, which relies on riskItems being an
                        // ArrayList.
                        bundle.putSerializable("paper_item", (Serializable) riskItems);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Marks the stock login as not done; arg1 1 shows the reconnect dialog, other failures
            // toast the message when it is a String.
            case 107:
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToastMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            // Reports a server error text, unless isSubHandError is set. When the ini qsdm is 34
            // and the text reports a machine binding, safeType switches to 1 and the login is
            // resent with loading still shown. The safeType != 1 check stops this from repeating.
            // A connection failure opens the reconnect dialog; other texts are toasted only when
            // no error dialog is visible.
            case 102:
                if (msg.obj instanceof String && !isSubHandError) {
                    String errorInfo = (String) msg.obj;
                    if (iniFile.getInt("login", "qsdm", 0) == 34
                            && errorInfo.contains("您的账户已做过机器绑定") && safeType != 1) {

                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginWithAccount(account, password, accountType);
                        return;
                    }
                    dismissLoading();

                    if (errorInfo.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            // With the network up, the failure is treated as server-side and opens the reconnect
            // dialog; otherwise only a network toast is shown.
            case 205:
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(activity)) {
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

}
