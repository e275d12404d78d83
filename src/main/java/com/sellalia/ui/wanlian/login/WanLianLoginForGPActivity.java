/*
 * Runs the stock-trading login screen, from choosing a broker and server address to handing off a
 * logged-in session. Setup fills the views and loads the account types, security modes,
 * departments and server addresses from the broker's trade config. A login click checks the input
 * and the local captcha, then connects to the trade server. The server replies arrive in
 * onMessage: a ready connection sends the login request, and a successful login passes through
 * optional hint and risk dialogs and an optional command-password change. It ends in
 * startTradeSession, which routes by fromWhichPage. The fields safeType, accountType, account,
 * password and addressList carry state between these steps.
 */
package com.sellalia.ui.wanlian.login;

import android.Manifest;
import android.annotation.SuppressLint;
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
import com.sellalia.login.LoginForQQActivity;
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
import com.sellalia.utils.StringUtils;
import com.sellalia.zhdc.ui.activity.ZhdcStructureZuHeActivity;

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
 * 类描述：股票登录
 */
public class WanLianLoginForGPActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = WanLianLoginForGPActivity.class.getSimpleName();
    private QlMobileApp mobileApp;
    private TextView titleView;
    private TextView backView;
    private EditText accountInput;
    private EditText passwordInput;
    private TextView accountTypeView;
    private Button loginButton;
    private LinearLayout minuteLayout;
    private TextView minuteView;
    private RelativeLayout yybLayout;
    private Spinner yybSpinner;
    private ImageView yybHelpIcon;
    private ImageView accountManageButton;
    private EditText authCodeInput;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    /**
     * Read from the "from_which_page" extra in initParams and stays -1 when that extra is absent.
     * It decides what setCancelResult and startTradeSession do with the caller.
     */
    private int fromWhichPage = -1;
    public Gson gson = new Gson();
    public PreferenceHelper storage;
    /**
     * A new popup is built on each click of the minute row. Its listener writes the chosen minutes
     * back to the screen and to storage.
     */
    LoginProgressPopup minutePopup;
    private TextView clearButton;
    private TextView brokerNameView;
    private ImageView brokerIconView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app config disables screenshots on password screens, FLAG_SECURE keeps this
        // window out of screenshots and screen recordings.
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    private void setCancelResult() {
        // Page 2 waits for an activity result, so it gets RESULT_CANCELED. Every other caller is
        // told through an EventBus LoginEvent with code 0x00 instead.
        if (fromWhichPage == 2) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            EventBus.getDefault().post(new LoginEvent(0x00));
        }
    }

    /**
     * 登录成功后的处理
     */
    private void startTradeSession() {
        // Runs after a successful login and after a successful command-password change. It sets
        // the login flag, starts the heartbeat, records the account and then routes to the next
        // screen.
        app.isGpLogin = true;
        DebugLog.logInfo(TAG, "fromWhere:" + fromWhichPage);
        // The heartbeat is started on a new thread so the network call does not block the UI
        // thread. It is skipped when the app or its stock trade connection is null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mobileApp != null && mobileApp.mTradegpNet != null) {
                    mobileApp.mTradegpNet.startHeartbeat();
                }
            }
        }).start();
        // This is the last-used account, stored encrypted. initListener reads it back to prefill
        // the account field when no account extra is passed in.
        app.spUtils.putEncryptedString("account_gp", account);
        saveGpAccount();
        // Routing by caller. Pages 2 and 9 get RESULT_OK, page 10 gets result code 988, page 3
        // just closes, page 5 opens LockUnlockActivity and page 14 opens TradeActivity on tab
        // index 1. Page 18 opens policy trading and page 20 continues to options login or to the
        // structure screen. Any other value only saves the time and department, then closes.
        if (fromWhichPage == 2) {
            setResult(Activity.RESULT_OK);
        } else if (fromWhichPage == 3) {
            finish();
        } else if (fromWhichPage == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromWhichPage == 10) {
            setResult(988);
        } else if (fromWhichPage == 9) {
            setResult(Activity.RESULT_OK);
        } else if (fromWhichPage == 14) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 1);
            startActivity(intent);
        } else if (fromWhichPage == 18) {
            // Page 18 needs the options account and the stock account to have the same NAME. On a
            // mismatch, pending requests are cancelled and the method returns before the time and
            // department are saved, so the screen stays open.
            if (!TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME, app.gpAccountInfo.mBasicInfo.NAME)) {
                showToastMessage("期权与股票账户不一致");
                app.mTradegpNet.cancelPending();
                return;
            }
            // The incoming intent is reused with only its target class changed, so all of its
            // extras reach QLPolicyTradeActivity.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicyTradeActivity.class);
            startActivity(intent);
        } else if (fromWhichPage == 20) {
            // If the options account is not logged in yet, the options login screen opens with
            // page 20 so it can continue the same flow. Otherwise the structure screen opens
            // directly.
            if (!mobileApp.isTradeLogin) {
                Intent intent = new Intent(this, LoginForQQActivity.class);
                intent.putExtra("from_which_page", 20);
                startActivity(intent);
            } else {
                startActivity(new Intent(this, ZhdcStructureZuHeActivity.class));
            }
        }
        saveLoginTime();// 保存登陆时间
        saveDepCode(); // -- 保存营业部的代码
        finish();
    }

    private void showRiskInfo() {
        // When RiskInfo is empty, no dialog is shown and the login goes on at once. Otherwise
        // MutualInfo describes the dialog buttons, and ForceRiskBJ together with the clicked
        // button key decides what happens.
        String info = mobileApp.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(info)) {
            Bundle b = new Bundle();
            b.putString("dialog_content", info);
            b.putString("dialog_button", mobileApp.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(b);
            final String forceRiskBJ = mobileApp.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    // When ForceRiskBJ is empty or "0", key "0" stops the login and any other key
                    // goes on. The later blocks only match "1" or "2", so nothing more runs in
                    // this case.
                    if (TextUtils.isEmpty(forceRiskBJ) || "0".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {
                            return;
                        } else {
                            proceedLogin();
                        }
                    }
                    // When ForceRiskBJ is "1", key "0" stops and keys "1" and "2" go on. Keys "3"
                    // and "4" open the contract, either as a web link or through the question and
                    // answer requests, and do not log in.
                    if ("1".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {
                            return;
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            proceedLogin();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String contractInfo = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(contractInfo)) {
                                if (contractInfo.toLowerCase().startsWith("http") || contractInfo.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(contractInfo);
                                    intent.setData(content_url);
                                    WanLianLoginForGPActivity.this.startActivity(intent);
                                } else {
                                    // A QQBIniURL value that is not a link is read as
                                    // comma-separated text. The protocol index is the first
                                    // character of the second field, so "a,7b" gives "7". It is
                                    // kept in a field because the later question, answer and paper
                                    // replies reuse it.
                                    protocolIndex = contractInfo.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                    // When MutualBJ is "1", the clicked key is also reported to the server through
                    // sendMutualValue.
                    String muutalBj = mobileApp.gpAccountInfo.mBasicInfo.MutualBJ;
                    // ForceRiskBJ "2" uses the same key rules as "1", but it also reports keys
                    // "0", "1" and "2" when MutualBJ is "1". Any other ForceRiskBJ value only
                    // dismisses the dialog.
                    if ("2".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(muutalBj)) {
                                sendMutualValue(button.key);
                            }
                            return;
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            if ("1".equals(muutalBj)) {
                                sendMutualValue(button.key);
                                proceedLogin();
                            } else {
                                proceedLogin();
                            }
                            return;
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String contractInfo = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(contractInfo)) {
                                if (contractInfo.toLowerCase().startsWith("http") || contractInfo.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(contractInfo);
                                    intent.setData(content_url);
                                    WanLianLoginForGPActivity.this.startActivity(intent);
                                } else {
                                    protocolIndex = contractInfo.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

    private boolean checkAuthCode() {
        // Only the local image captcha, safe type 0, is checked here. Other safe types pass, and
        // for type 4 the typed code goes to the server in sendLoginRequest.
        if (safeType != 0) return true;

        String authCode = authCodeInput.getText().toString().trim();
        // When authCodeHolder is not 1 the captcha row is hidden, so the check passes.
        if (authCodeHolder == 1) {
            if (authCode.length() < 1) {
                showToast("请输入验证码!");
                return false;
            }
            // The comparison is exact and case-sensitive after trimming. A wrong entry gets a
            // fresh image, so the same code cannot be tried twice.
            if (!this.authCode.equals(authCode)) {
                showToast("验证码不正确!");
                refreshAuthCode();
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * The text of the captcha last drawn by refreshAuthCode, which checkAuthCode compares against.
     */
    private String authCode;
    /**
     * Loaded in initParams from the LoginAuthCode/authcode ini key, where 1 turns the captcha on.
     * -1 holds until that load.
     */
    private int authCodeHolder = -1;
    private Button authCheckButton;
    private CaptchaGenerator authCodeGen = new CaptchaGenerator();

    private void refreshAuthCode() {
        // 生成验证码图片
        authCode = authCodeGen.generateCode(4);
        authCodeImage.setBackgroundDrawable(authCodeGen.createCaptchaImage(authCode));
        // 把验证码的位图取出来，释放掉位图所占用的内存
        Bitmap bitmap = authCodeGen.createCaptchaImage(authCode).getBitmap();
        bitmap.recycle();
        // Debug builds prefill the field with the code when safe type is 0. Release builds always
        // clear the field.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0)
                authCodeInput.setText(authCode);
        } else authCodeInput.setText("");
    }


    /**
     * 1 when the trade config asks for department selection, otherwise -1. It decides whether the
     * department row is shown and whether saveDepCode saves anything.
     */
    private int depEnabled = -1;
    private String currentDep = "";
    private DepartmentAdapter depAdapter = null;
    /**
     * Each entry is "name,code". Entries stay null where the ini line was empty. Because the field
     * is static, it is shared by every instance of this screen.
     */
    private static String[] deptItems = null;
    /**
     * Set by DepartmentAdapter.getView when it draws the selected item, and saved by saveDepCode.
     */
    private int depIndex = -1;

    private int getDepIndex() {
        // Returns the spinner position saved by saveDepCode under "Busines_Code", which
        // loadDepartments uses as the initial selection.
        int index = 0;
        if (!TextUtils.isEmpty(app.spUtils.getInt("Busines_Code") + "")) {
            index = app.spUtils.getInt("Busines_Code");
        }
        return index;
    }

    /**
     * 正常登录*
     */
    private void proceedLogin() {
        // A loginType of "1" requires the command password to be changed first. In that case
        // startTradeSession runs later from the arg1 25 reply in onMessage.
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showCommandPwdDialog();
        } else {
            app.isGpLogin = true;
            startTradeSession();
        }
    }

    /**
     * One config option: the label shown in the picker and the numeric type sent to the server.
     */
    private class OptionItem {
        public String label = "";
        public int type;
    }

    /**
     * Keyed 0 to n-1 in config order, so get(i) works like a list index and position 0 is the
     * default.
     */
    private SparseArray<OptionItem> accountTypes = new SparseArray<>();

    private int accountType;
    private IniFile tradeCfg = null;
    private SparseArray<OptionItem> authTypes = new SparseArray<>();
    private int safeType;
    /**
     * Parses the "账号类型" and "安全方式" keys of the [login] section. Each is a '|'-separated list whose
     * entries are ','-separated tokens. Account entries take the label from token 1 and the type
     * from index 2, and auth entries take the type from index 3.
     */
    private void loadLoginConfig() {
        // The config is loaded once and cached. applyBroker replaces it with the new broker's
        // config before calling this method again.
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();
        String accTypeCfg = tradeCfg.getValue("login", "账号类型", "");
        String authTypeCfg = tradeCfg.getValue("login", "安全方式", "");
        // Saved on the app so that sendLoginRequest sends it as fileVersion.
        String version = tradeCfg.getValue("base", "ver", "");
        app.fileVersion = version;
        // 登陆类型
        String[] types = accTypeCfg.split("\\|");
        // Both option maps are cleared first because this method runs again on every broker
        // change, and old entries would otherwise stay.
        accountTypes.clear();
        if (types.length > 0) {
            for (int i = 0; i < types.length; i++) {
                OptionItem item = new OptionItem();
                item.label = StringUtils.extractToken(types[i], 1, ',');
                item.type = StringUtils.parseIntAtIndex(types[i], 2, ',');
                StringUtils.parseIntAtIndex(types[i], 3, ',');
                accountTypes.put(i, item);
            }
        }

        // A type chosen earlier in the account-type picker wins. Without one, the first config
        // entry is used.
        accountType = app.spUtils.getIntWithDefault("account_type_gp", -1);
        if (accountType == -1) accountType = accountTypes.get(0).type;


        // Type 7 shows the customer-number label. Every other type shows the fund-account label.
        if (accountType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }

        String[] authTypes2 = authTypeCfg.split("\\|");
        authTypes.clear();
        if (types.length > 0) {
            for (int i = 0; i < authTypes2.length; i++) {
                OptionItem item = new OptionItem();
                item.label = StringUtils.extractToken(authTypes2[i], 1, ',');
                item.type = StringUtils.parseIntAtIndex(authTypes2[i], 3, ',');
                StringUtils.parseIntAtIndex(authTypes2[i], 2, ',');
                authTypes.put(i, item);
            }
        }
        // Must run after authTypes is filled, because updateAuthCodeUi reads it to pick the
        // security mode and set up the code input.
        updateAuthCodeUi();
        loadDepartments();
    }


    private void saveGpAccount() {

        // Slots GP_Account0 through GP_Account{COUNTGP} are scanned, skipping empty ones. The
        // first slot holding this account is removed, and then a new record is appended. For
        // example, with COUNTGP 3 and the account in slot 2, slot 2 is cleared and the record is
        // written to GP_Account4, so a repeat login moves the account instead of duplicating it.
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, storage, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, storage, "GP_Account" + i).accName, account)) {
                    AccountStore.removeAccount(storage, "GP_Account" + i);
                    break;
                }
            }
        }
        saveAccountRecord();
        // The new count is saved so that initParams can restore COUNTGP, and later scans and
        // appends continue after the existing slots.
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    private void updateAuthCodeUi() {
        if (authTypes.size() > 0) {
            // This local variable hides the field. The field is only written at the end, and only
            // when at least one auth type is configured.
            int safeType = app.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (safeType == -1) safeType = authTypes.get(0).type;
            // With a single auth type, that type is used no matter what was saved. Type 0 shows
            // the captcha image and hides the switch button. Any other type hides the image, shows
            // the button with the type's label and makes the input a numeric password.
            if (authTypes.size() == 1) {
                safeType = authTypes.get(0).type;
                if (authTypes.get(0).type == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCheckButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    authCheckButton.setText(authTypes.get(0).label);
                }
            } else {
                // With several types, the saved choice or else the first entry decides. The switch
                // button stays visible. If the saved type is not in the list, the button label is
                // left as it was, but that type is still used.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).type == safeType) {
                        authCheckButton.setText(authTypes.get(i).label);
                        break;
                    }
                }

                if (safeType == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            this.safeType = safeType;
        }
    }


    private void saveDepCode() {
        // Saves the spinner position, not the department code, and only when department selection
        // is on. getDepIndex reads it back.
        if (depEnabled == 1) {
            app.spUtils.putInt("Busines_Code", depIndex);
        }
    }

    /**
     * 存储账号记录*
     */
    private void saveAccountRecord() {
        // The count goes up before the save, so each record gets a new slot key. Starting from 0,
        // the first record is written to GP_Account1.
        app.COUNTGP += 1;
        Account account = new Account();
        String accName = WanLianLoginForGPActivity.this.account;
        String accPwd = password;
        account.accName = accName;
        account.accPwd = accPwd;
        // One Shares entry is added for each holder in gdzhList, keeping the gdzh value as its
        // name.
        for (AccountInfo.StockHolderInfo stockHolder : app.gpAccountInfo.gdzhList) {
            String shaName = stockHolder.gdzh;
            Shares shares = new Shares();
            shares.shaName = shaName;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, storage, "GP_Account" + app.COUNTGP);
    }

    /**
     * 保存登陆时间*
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // The current local time is formatted with seconds and stored encrypted under
        // "login_time_gp".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = sdf.format(new Date());
        DebugLog.logError("当前时间：" + time);
        app.spUtils.putEncryptedString("login_time_gp", time + "");
    }


    private void loadDepartments() {
        if (tradeCfg == null) tradeCfg = app.getTradeCfg();
        // Only the exact value "yes" turns department selection on. A missing key reads as "no".
        String depFlag = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(depFlag, "yes"))
            depEnabled = 1;
        else depEnabled = -1;
        if (depEnabled == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = app.getTradZtMIniFile();
            // The entries dep1 to depN of section trade_zhongtai are read, where N is DepAccount.
            // Each becomes "name,code" from token 1 and the integer at index 3. Empty lines leave
            // null slots, which the adapter shows as blank.
            int count = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            deptItems = new String[count];
            for (int index = 0; index < count; index++) {
                String tmp = zhongtaiIni.getValue("trade_zhongtai", "dep" + (index + 1), "");
                if (tmp.length() > 0) {
                    String depName = StringUtils.extractToken(tmp, 1, ',');
                    String depCode = StringUtils.parseIntAtIndex(tmp, 3, ',') + "";
                    deptItems[index] = depName + "," + depCode;
                }
            }
            depAdapter = new DepartmentAdapter();
            yybSpinner.setAdapter(depAdapter);
            // Selecting a position makes the adapter draw it, and drawing the selected row sets
            // depIndex and app.yybCode.
            yybSpinner.setSelection(getDepIndex());
        } else
            yybLayout.setVisibility(View.GONE);
    }

    protected IniFile zhongtaiIni;

    private void showAddressChooser() {
        // These are the addresses saved by applyBroker. A null or empty list opens no dialog.
        final List<String> addrs = app.spUtils.getStringList("addr_trade_gp");
        String select_addr = app.mConnectAddress.gpAddress;
        if (addrs != null) {
            if (addrs.size() < 1) return;
            List<String> labels = new ArrayList<>();
            int selection = 0;
            for (int i = 0; i < addrs.size(); i++) {
                // The label is the second '|' field of each address. The one equal to the current
                // gp address gets the current-server suffix and is preselected.
                String name = StringUtils.extractToken(addrs.get(i), 2, '|');
                if (TextUtils.equals(addrs.get(i), select_addr)) {
                    name += " (当前连接服务器)";
                    selection = i;
                }
                labels.add(name);
            }
            // While the chooser is open, showErrorDialog stays silent. The flag is cleared on a
            // choice, on dismiss, and at the start of connectTrade.
            addressSelecting = true;
            SingleChoiceDialog dialog = new SingleChoiceDialog(WanLianLoginForGPActivity.this);
            dialog.setDialogTitle("选择交易服务器");
            dialog.setData(labels, selection, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String choiceString, int position) {
                    List<String> curList = new ArrayList<>();
                    // Connecting with a one-item list pins the connection to the chosen server.
                    curList.add(addrs.get(position));
                    DebugLog.logInfo("address==选择==>" + curList.get(0));
                    connectTrade(curList);
                    addressSelecting = false;
                }
            });
            dialog.setOnDismissListener(d -> addressSelecting = false);
            dialog.show();
        }
    }

    /**
     * Holds the new command password from the change dialog, or the auth code input when the
     * connection is ready. On login success it is copied into BasicInfo.CommandPassWord.
     */
    private String commandPassword;

    private void showCommandPwdDialog() {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent. The same view is passed to modfiyPwd, which reads the three
        // password fields from it.
        final View dialogView = inflater.inflate(R.layout.ql_dialog_command_pwd, null);
        final MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(dialogView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                modfiyPwd(dialogView);
            }
        });
        dialog.show();
    }

    public void modfiyPwd(View view) {
        EditText etPwd = view.findViewById(R.id.et_pwd);
        EditText etNewPwd = view.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = view.findViewById(R.id.et_confirmPwd);

        // The fields are checked in order and the method stops at the first empty one. The new and
        // confirm values must be exactly equal after trimming.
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
        if (TextUtils.equals(newPwd, confirmPwd)) {
            // Stored before the request so the arg1 25 reply in onMessage can save it to the
            // account. pwdType 4 is passed as is.
            commandPassword = newPwd;
            // 修改口令
            sendModifyPwd(pwd, newPwd, 4);
        } else {
            showToastMessage("新密码与确认密码不一致,请重新输入");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result from any child started for result, such as the account manager or
        // AuthCodeActivity, closes this screen too.
        if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            accountZjzh = data.getStringExtra("account_gp_zjzh");
            accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The checks run in this order: network, non-empty account, real account, non-empty
            // password, captcha, phone-state permission. A failure shows a message and stops.
            case R.id.btn_login_trade:
                String qqAccount = accountInput.getText().toString().trim();
                password = passwordInput.getText().toString().trim();
                if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                    showToast("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(qqAccount)) {
                    showToastMessage("输入账户不能为空！");
                    return;
                }
                // The field may show the masked form set from accountZjzh.
                // StringUtils.fallbackIfMasked picks between the typed text and accountZjzh.
                account = StringUtils.fallbackIfMasked(qqAccount, accountZjzh);
                if (TextUtils.isEmpty(password)) {
                    showToastMessage("输入密码不能为空！");
                    return;
                }

                if (!checkAuthCode()) return;

                // Without READ_PHONE_STATE, the permission is requested with code 122, and
                // onRequestPermissionsResult connects whether or not it is granted. With it, the
                // device identifiers are read into the app and the connection starts now.
                if (ContextCompat.checkSelfPermission(WanLianLoginForGPActivity.this.activity, Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    //申请READ_PHONE_STATE权限
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(WanLianLoginForGPActivity.this.activity,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            122);
                } else {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceInfoUtil.getImei(WanLianLoginForGPActivity.this.activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(WanLianLoginForGPActivity.this.activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(WanLianLoginForGPActivity.this.activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(WanLianLoginForGPActivity.this.activity);//电话号码
                    connectTrade(addressList);
                }
                break;
            case R.id.layout_logingp_on:
                minutePopup = new LoginProgressPopup(this, 1);
                minutePopup.setAnimationStyle(R.style.PopupAnimation);
                if (minutePopup.isShowing()) {
                    minutePopup.dismiss();
                } else {
                    minutePopup.showAtLocation(minuteLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    minutePopup.isShowing();
                    // The chosen minutes are shown with the minute suffix and stored encrypted
                    // under "ProgressTimeGP_progress" and on app.ProgressTimeGP. initListener
                    // restores them on the next start.
                    minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String count) {
                            minuteView.setText(count + "分钟");
                            app.spUtils.putEncryptedString("ProgressTimeGP_progress", count);
                            app.ProgressTimeGP = count;
                        }
                    });
                }
                break;

            case R.id.tv_back:
                setCancelResult();
                finish();
                break;
            case R.id.iv_yyb2:
                // The help icon just opens the department spinner's dropdown.
                yybSpinner.performClick();
                break;
            case R.id.iv_user:
                // Opens the account manager with page 14 and request code 1. A pick comes back as
                // result 577 in onActivityResult.
                Intent intent = new Intent(this, AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 1);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                // Both pickers open only when there is more than one option.
                if (accountTypes.size() <= 1) return;
                showAccountTypePicker(accountTypes);
                break;
            case R.id.bt_check:
                if (authTypes.size() <= 1) return;
                showAuthTypePicker(authTypes);
                break;
            case R.id.tv_clear:
                accountInput.setText("");
                break;
        }
    }


    @Override
    public void onMessage(Message msg) {
        // Replies from the stock trade connection. what 100 carries success steps selected by
        // arg1, while 102, 107 and 205 are failures that clear the loading state and redraw the
        // captcha.
        switch (msg.what) {
            case 100: {
                // The connection is ready: the login request is sent with the current password,
                // and the auth code input becomes the command password.
                if (msg.arg1 == 0) {
                    password = passwordInput.getText().toString().trim();
                    commandPassword = authCodeInput.getText().toString().trim();
                    loginTrade(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
                    basicInfo.safeType = safeType;
                    basicInfo.accountType = accountType;
                    basicInfo.PassWord = password;
                    basicInfo.CommandPassWord = commandPassword;
                    if (mobileApp.gpSdxEnable) {
                        final String info = mobileApp.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(info)) {
                            Bundle b = new Bundle();
                            b.putString("dialog_content", info);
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
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    app.isGpLogin = true;
                    startTradeSession();
                    saveLoginTime();// 保存登陆时间
                    saveDepCode(); // -- 保存营业部的代码
                    finish();
                } else if (msg.arg1 == 36) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    // The question list arrived. riskQuestions is rebuilt and each entry is
                    // numbered from 1, so the third question's title starts with "3、". Then the
                    // answers are requested.
                    RecordSet rs = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    int count = rs.getCount();
                    for (int i = 0; i < count; i++) {
                        rs.getNumber(i);
                        int qCode = rs.getLength(682);
                        String title = rs.getText(685);
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = qCode;
                        data.orderNum = i + 1;
                        data.title = data.orderNum + "、" + title;
                        riskQuestions.add(data);
                    }
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet rs = (RecordSet) msg.obj;
                    int count = rs.getCount();
                    for (int i = 0; i < count; i++) {
                        rs.getNumber(i);
                        String answer = rs.getText(687);
                        int qCode = rs.getLength(682);
                        // Each answer is attached to the question with the same questNo. An answer
                        // with no matching question is dropped.
                        RiskCheckData data = RiskCheckData.getDataFromQuestNo(qCode, riskQuestions);
                        if (data != null) data.chooseItem.add(answer);
                    }
                    // Next the paper is requested, and its reply opens the check screen.
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet rs = (RecordSet) msg.obj;
                    String title = rs.getText(693);
                    try {
                        Intent intent1 = new Intent(this, RiskCheckActivity.class);
                        Bundle b = new Bundle();
                        b.putString("paper_title", title);
                        b.putString("protical_index", protocolIndex);
                        b.putInt("from_where", 2);
                        // The whole question list goes to RiskCheckActivity as a Serializable,
                        // along with the paper title, protocol index and from_where 2.
                        b.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent1.putExtras(b);
                        startActivity(intent1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 102: {
                if (msg.obj instanceof String && !isSubHandError) {
                    String tmpStr = (String) msg.obj;
                    // If login/qsdm is 34, the message mentions machine binding and safeType is
                    // not already 1, safeType becomes 1 and the login is sent again. The safeType
                    // check allows only one retry and keeps the loading state up meanwhile.
                    if (iniFile.getInt("login", "qsdm", 0) == 34
                            && tmpStr.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginTrade(account, password, accountType);
                        return;
                    } else {
                        dismissLoading();
                        // A server-connection failure opens the error dialog, which offers another
                        // server, and returns before the captcha is redrawn. Other messages are
                        // shown as a toast unless the error dialog is already up.
                        if (tmpStr.contains("连接交易服务器失败")) {
                            showErrorDialog("连接交易服务器失败!");
                            return;
                        } else {
                            if (errorDialog == null || !errorDialog.isShowing())
                                showToast((String) msg.obj);
                        }
                    }
                }
                // After a failed attempt a fresh captcha is drawn, so the user must type a new
                // code.
                refreshAuthCode();
                break;
            }

            case 107: {
                dismissLoading();
                // arg1 1 is a connection failure and opens the server-switch dialog. Otherwise a
                // string payload is shown as a toast.
                if (msg.arg1 == 1) { // 连接服务器失败
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String)
                        showToastMessage((String) msg.obj);
                }
                refreshAuthCode();
                break;
            }

            case 205: {
                dismissLoading();
                // The device network is checked to tell a server failure, which gets the
                // server-switch dialog, from a missing network, which gets a toast.
                if (DeviceInfoUtil.isNetworkAvailable(WanLianLoginForGPActivity.this.activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            }
        }
    }


    /**
     * Shared by the question and answer replies. It is cleared when a new question list arrives
     * and passed whole to RiskCheckActivity.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();


    /**
     * Shows the clear button only while the account field has text.
     */
    TextWatcher clearWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    private int countOccurrences(String haystack, String needle) {
        int count = 0;
        // -2 lets the loop run the first time and start the search at index 0. Each search then
        // starts one past the last hit, so "a|b|c" with "|" gives 2.
        int lastIndex = -2;

        while (lastIndex != -1) {

            if (lastIndex == -2) lastIndex = -1;
            lastIndex = haystack.indexOf(needle, lastIndex + 1);

            if (lastIndex != -1) {
                count++;
            }
        }

        return count;
    }

    public void loginTrade(final String account, final String pwd, final int accountType) {
        // Passes the request to CallbackUtil.execute along with the device's IP address.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendLoginRequest(account, pwd, accountType, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    private void sendMutualValue(String key) {
        // Each request points the connection's handler at this screen first, so the reply reaches
        // onMessage.
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = key;
        mobileApp.mTradegpNet.querySdxG(sdxInfo);
    }

    private void requestQuestions(String protocalIndex) {
        // Starts the risk-contract sequence. The arg1 36 branch of onMessage calls requestAnswers,
        // the arg1 37 branch calls requestPaper, and the arg1 39 branch opens RiskCheckActivity.
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocalIndex;
        mobileApp.mTradegpNet.querySdxE(sdxInfo);
    }

    private void requestAnswers(String protocalIndex) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocalIndex;
        mobileApp.mTradegpNet.querySdxD(sdxInfo);
    }

    private void requestPaper(String protocalIndex) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocalIndex;
        mobileApp.mTradegpNet.querySdxB(sdxInfo);
    }

    private String protocolIndex;
    private DialogUtils errorDialog;

    private void showErrorDialog(String text) {
        // Stays silent while the address chooser is open, so a failure does not cover the list.
        if (addressSelecting) return;
        try {
            // Any open error dialog is closed before a new one is built, so only one shows at a
            // time.
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(this, "提示", text, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    // OK opens the address chooser so the user can retry on a different server.
                    showAddressChooser();
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            // An exception from building or showing the dialog is logged, not rethrown.
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * True while the server chooser is open.
     */
    private boolean addressSelecting;

    @Override
    protected void initView() {

    }

    @Override
    protected void initOther() {
        // The views must already be bound by initParams. A tap on the department row itself
        // matches no case in onClick.
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        minuteLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybHelpIcon.setOnClickListener(this);
        accountManageButton.setOnClickListener(this);
        accountManageButton.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * 选择账户类型
     */
    private void showAccountTypePicker(final SparseArray<OptionItem> arrays) {

        // The entry whose type equals accountType is preselected, otherwise position 0.
        String[] types = new String[arrays.size()];
        int selection = 0;
        for (int i = 0; i < arrays.size(); i++) {
            if (arrays.get(i).type == accountType)
                selection = i;
            types[i] = arrays.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(types, selection, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                // The choice is saved under "account_type_gp", which loadLoginConfig reads as the
                // default, and the label rule matches loadLoginConfig's.
                app.spUtils.putInt("account_type_gp", arrays.get(position).type);
                accountType = arrays.get(position).type;
                if(arrays.get(position).type==7){
                    accountTypeView.setText("账户类型(客户号)");
                }else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void initParams() {
        // Reads the caller page and the captcha switch before the views are bound. initListener
        // uses both.
        fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeHolder = iniFile.getInt("LoginAuthCode", "authcode", 0);

        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIconView = findViewById(R.id.iv_qsicon);
        accountInput = findViewById(R.id.et_user);
        passwordInput = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);

        minuteLayout = findViewById(R.id.layout_logingp_on);
        minuteView = findViewById(R.id.tv_logingp_minute);
        yybSpinner = findViewById(R.id.spinner_yyb);
        TextView unuseful = findViewById(R.id.tv_yyb);
        yybLayout = findViewById(R.id.rl_yyb_code);
        yybHelpIcon = findViewById(R.id.iv_yyb2);
        accountManageButton = findViewById(R.id.iv_user);
        authCodeInput = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearButton = findViewById(R.id.tv_clear);
        storage = PreferenceHelper.getInstance(this);
        // The saved account count is restored so saveGpAccount scans existing slots and appends
        // after them.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");

        authCheckButton = findViewById(R.id.bt_check);
        accountInput.addTextChangedListener(clearWatcher);
    }

    @Override
    protected void initListener() {
        // initBrokers may call applyBroker, which already reloads the login config. The
        // loadLoginConfig call after it makes sure the config is loaded when no broker is
        // restored.
        initBrokers();
        // 加载交易配置
        loadLoginConfig();
        titleView.setText(R.string.ql_gp_trade_login);
        String account = getIntent().getStringExtra("account_gp_zjzh");
        // The account prefill comes from the extra. Failing that, page 3 starts empty, and any
        // other caller gets the last account saved by startTradeSession.
        if (TextUtils.isEmpty(account)) {
            if (fromWhichPage == 3)
                account = "";
            else
                account = app.spUtils.getString("account_gp");
        }
        accountZjzh = account;
        // Only the masked form is shown. The real value in accountZjzh is used when the masked
        // text is submitted.
        accountInput.setText(StringUtils.maskMiddle(account));
        accountInput.setSelection(accountInput.getText().toString().trim().length());
        if (authCodeHolder == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // 加入动态显示分钟
        String minuteGP = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(minuteGP)) {
            minuteView.setText(minuteGP + "分钟");
            app.ProgressTimeGP = minuteGP;
        } else {
            minuteView.setText((app.ProgressTimeGP) + "分钟");
        }

        List<String> temp = app.spUtils.getStringList("addr_trade_gp");
        String riskAddr = app.spUtils.getString("select_addr_trade_gp");
        // If a saved selected address matches one of the stored addresses, only that one is used.
        // Otherwise the whole list is used.
        addressList = filterAddresses(temp, riskAddr);
    }

    /**
     * The full account behind the masked text in the account field.
     */
    private String accountZjzh;
    private String account;
    private String password;
    /**
     * The server addresses passed to connectTrade by the login button and after the permission
     * result. applyBroker and initListener set it.
     */
    private List<String> addressList;

    /**
     * Shows the department names in the spinner. Drawing the selected row also records the
     * selection used by the login.
     */
    private class DepartmentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return deptItems == null ? 0 : deptItems.length;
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
                holder.textView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A null entry is drawn as a blank line and never recorded as the selection.
            String[] items = (deptItems[position] == null ? "" : deptItems[position]).split(",");
            // While drawing the spinner's selected position, currentDep and depIndex are stored,
            // and the code after the comma goes to app.yybCode, which sendLoginRequest sends.
            if (position == yybSpinner.getSelectedItemPosition() && deptItems[position] != null) {
                currentDep = deptItems[position];
                depIndex = position;
                app.yybCode = items[1];
            }
            holder.textView.setText("" + items[0]);
            return convertView;
        }

        final class ViewHolder {
            TextView textView;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo tempBrokersInfo = event.getBrokers();
        if (tempBrokersInfo == null) return;
        applyBroker(tempBrokersInfo);
        app.spUtils.putInt("brokers_code", tempBrokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", tempBrokersInfo.qsName);
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_account:
                    startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
                    break;
            }
        }
    };

    public void initBrokers() {
        // The broker row is only used when login/qsdm in the ini is 0. A missing key reads as -1
        // and skips it.
        Boolean isSystemLogin = iniFile.getInt("login", "qsdm", -1) == 0;
        if (!isSystemLogin) return;

        int tmp = app.spUtils.getInt("brokers_code");
        // A saved nonzero broker code is rebuilt into app.mBrokersInfo and applied. Otherwise the
        // broker name asks the user to choose one.
        if (tmp != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            applyBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row opens the broker list only when no broker is set or no trade login is
        // active.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // Both branches connect. When denied, fixed strings stand in for the IMEI and IMSI
                // and the SIM fields are left empty, so the login still goes ahead.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(WanLianLoginForGPActivity.this.activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(WanLianLoginForGPActivity.this.activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(WanLianLoginForGPActivity.this.activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(WanLianLoginForGPActivity.this.activity);//电话号码
                    connectTrade(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(addressList);
                }
                break;
        }
    }

    private void applyBroker(BrokersInfo brokersInfo) {
        brokerNameView.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;
        String iconText = "appicon_" + brokersInfo.qsdm;
        // The icon is looked up by the resource name "appicon_" plus the broker code. If no such
        // mipmap exists, the default login icon is used.
        int imgId = getResources().getIdentifier(iconText, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        if (imgId == 0) imgId = R.mipmap.login_icon;
        brokerIconView.setImageResource(imgId);

        List<String> addrList = new ArrayList<>();
        HashSet<String> addressSet = new HashSet<>();
        String localAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(localAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + localAddrList);
            // The number of '|' characters sets how many "addrN" keys to try, so three bars try
            // addr1 to addr3. The loop stops at the first missing key.
            int count = countOccurrences(localAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String dep = StringUtils.extractField(localAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(dep)) break;
                // Only addresses that contain the broker name and do not contain "期权" are kept.
                // The set removes duplicates between the saved list and the bundled brokers.cfg.
                if (dep.contains(brokersInfo.qsName) && !dep.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + dep);
                    addressSet.add(dep);
                }
            }
        }
        IniFile brokers = new IniFile();
        brokers.parse(brokers.readAsset(appContext, "brokers.cfg"));
        String inIAddrList = brokers.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + inIAddrList);
        int count = countOccurrences(inIAddrList, "|");
        for (int i = 1; i <= count; i++) {
            String dep = StringUtils.extractField(inIAddrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(dep)) break;
            if (dep.contains(brokersInfo.qsName)  && !dep.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:" + dep);
                addressSet.add(dep);
            }
        }
        // The copy from the HashSet does not keep the source order.
        addrList.addAll(addressSet);
        for (String address : addrList) {
            DebugLog.logInfo(TAG, "Final addr--->" + address);
        }
        // The merged list is saved for showAddressChooser and initListener. Then the saved
        // selection filters it into the list used for connecting.
        app.spUtils.putStringList(addrList, "addr_trade_gp");
        addressList = filterAddresses(addrList, app.spUtils.getString("select_addr_trade_gp"));
        String cfgName = "trade_server" + brokersInfo.qsdm + ".ini";
        DebugLog.logInfo(TAG, "读取配置文件:" + cfgName);
        // The app's config file is reset, and the login options are reloaded from the new broker's
        // trade config.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadLoginConfig();// 加载账号类型、安全方式等
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // When SMS login is on and no phone is bound, AuthCodeActivity opens for a result with
        // page 10. Cancelling there closes this screen through onActivityResult.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) { // 使用验证码登录
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {//未设置绑定手机号
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        // The layout is set here, and initParams's findViewById calls depend on it.
        setContentView(R.layout.ql_activity_login_gp);
        mobileApp = QlMobileApp.getInstance();
    }

    private void sendModifyPwd(String oldPwd, String newPwd, int pwdType) {
        // The reply comes back as arg1 25 in onMessage.
        app.mTradegpNet.setHandler(handler);
        ModfiyPwdBean info = new ModfiyPwdBean();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        info.pwd = oldPwd;
        info.newPwd = newPwd;
        info.pwdType = pwdType;
        app.mTradegpNet.changePassword(info);
    }

    private void connectTrade(List<String> addrList) {
        // The server chooser flag is cleared, and the loading indicator stays up until a reply in
        // onMessage clears it.
        addressSelecting = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(addrList);
        // A null connection after init means no usable address, so the attempt stops here.
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradegpNet.checkWorker());
        // A connection whose worker is not running starts with connectWithVersion. A running one
        // gets connectTrade with the fixed version string. The arg1 0 reply in onMessage then
        // sends the login.
        if (!app.mTradegpNet.checkWorker())
            app.mTradegpNet.connectWithVersion();
        else app.mTradegpNet.connectTrade("20090514.01");
    }

    private void sendLoginRequest(String account, String pwd, int acctountType, String ip) {
        app.mTradegpNet.setHandler(handler);
        TradeLoginBean info = new TradeLoginBean();
        info.type = acctountType;// 登陆方式
        info.att = 0;
        info.market = 0;
        info.account = account;
        info.tradePwd = pwd;
        info.phone = app.spUtils.getString("phone");
        info.ip = ip;
        info.mac = DeviceInfoUtil.getMacAddress2(this);
        info.imei = app.IMEI;
        info.imsi = app.IMSI;
        info.iccid = app.ICCID;
        info.lineNumber = app.LINENUMBER;
        info.version = "V5.4.0.63(20210309)";
        info.code_yyb = app.yybCode;
        info.phoneOs = Build.MODEL+","+Build.VERSION.RELEASE;
        // Only safe type 4 sends the typed code as safePwd. Type 0's captcha is checked locally in
        // checkAuthCode, and other types send an empty string.
        if (safeType == 4) {
            info.safeType = safeType;//登录安全方式
            info.safePwd = authCodeInput.getText().toString().trim();
        } else {
            info.safeType = safeType;//登录安全方式
            info.safePwd = "";
        }
        info.fileVersion = app.fileVersion;//交易版本文件标识
        app.mTradegpNet.login(info);
        // The whole request is also saved as encrypted JSON under "gplogin_info".
        String loginInfo = new Gson().toJson(info);
        app.spUtils.putEncryptedString("gplogin_info", loginInfo);
    }

    private List<String> filterAddresses(List<String> raw, String matchValue) {
        List<String> values = new ArrayList<>();
        // 只取第一个匹配的地址
        if (!TextUtils.isEmpty(matchValue)) for (String addr : raw) {
            if (addr.contains(matchValue)) {
                values.add(addr);
                break;
            }
        }
        // With no match or an empty matchValue, the raw list object itself is returned, not a
        // copy.
        if (values.size() == 0) values = raw;
        return values;
    }

    private void showAuthTypePicker(final SparseArray<OptionItem> arrays) {
        String[] types = new String[arrays.size()];
        int selection = 0;
        for (int i = 0; i < arrays.size(); i++) {
            // The entry matching the current safeType is preselected, otherwise position 0.
            if (arrays.get(i).type == safeType)
                selection = i;
            types[i] = arrays.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(types, selection, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                // The choice is saved under "auth_code_gp", which updateAuthCodeUi reads on the
                // next config load. Switching to type 0 draws a fresh captcha, and any other type
                // clears the field for a command code.
                app.spUtils.putInt("auth_code_gp", arrays.get(position).type);
                safeType = arrays.get(position).type;
                if (arrays.get(position).type == 0) {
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
                authCheckButton.setText(item);
            }
        });
        dialog.show();
    }

}
