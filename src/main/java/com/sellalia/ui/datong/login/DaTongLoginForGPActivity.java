/*
 * Runs the stock-trading login screen. It reads the broker's trade config to build the
 * account-type and verification-method choices and the optional branch spinner, checks the typed
 * account, password and local captcha, opens the trade connection, and sends a login request once
 * the connection reply arrives. Every server reply comes back through onMessage, keyed by what,
 * arg1 and arg2. A successful login may pass through risk-disclosure dialogs and a
 * command-password change before startTradeSession saves the account, time and branch, then routes
 * by fromPage. initListener uses views bound in initParams and the layout set in initData, so
 * those two must run first.
 */
package com.sellalia.ui.datong.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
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
import android.widget.AdapterView;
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
import trade.protocol.TradeConnection;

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
import com.sellalia.login.LoginEvent;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DaTongLoginForGPActivity extends BaseActivity implements View.OnClickListener {
    private static final String logTag = DaTongLoginForGPActivity.class.getSimpleName();

    /**
     * Static, so every instance of this activity shares it. loadDepartments fills it as
     * "name,code" strings, one per configured branch. Slots whose config line is empty stay null,
     * and both the adapter and the spinner listener allow for that.
     */
    private static String[] departments = null;
    private TextView titleView; //标题
    private TextView backView; //返回
    private TextView brokerNameView; //券商名称
    private ImageView brokerIconView; //券商图标
    private EditText accountEdit;
    private EditText pwdEdit;
    private TextView accTypeView;
    private Button loginButton;
    private LinearLayout loginOnLayout;
    private TextView minuteView;
    private Spinner yybSpinner;
    private ImageView yybIconView;
    private ImageView userImageView;
    private EditText authCodeEdit;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    private Button checkButton;

    private TextView clearView;
    public Gson gson = new Gson();
    private RelativeLayout yybLayout;

    /**
     * Account-type choices keyed by position 0..n-1 in config order; the pickers and the fallback
     * default read them by that position.
     */
    private SparseArray<OptionItem> accTypes = new SparseArray<>();
    /**
     * Verification-method choices keyed by position. Unlike accTypes, the code comes from field 3
     * of each config entry, not field 2.
     */
    private SparseArray<OptionItem> authTypes = new SparseArray<>();

    private String account;
    private String tradePwd;
    /**
     * Code of the chosen account type, sent as the login request's type. A value of 7 switches the
     * label to customer number; any other value shows the fund-account label.
     */
    private int accountType;
    private QlMobileApp mobileApp;

    public PreferenceHelper accountStore;
    LoginProgressPopup popup;
    /**
     * Set from the "from_which_page" extra, with -1 when absent. It decides where
     * startTradeSession goes after login and whether the saved account is prefilled (3 leaves the
     * field blank).
     */
    private int fromPage = -1;
    private DepartmentAdapter yybAdapter = null;
    /**
     * Set to 1 when the trade config asks for a branch, otherwise -1. Only 1 lets saveBusinessCode
     * persist the spinner position.
     */
    private int yybEnabled = -1;
    private String yybSelected = "";
    /**
     * Spinner position of the chosen branch, saved as "Busines_Code" and used to restore the
     * selection next time.
     */
    private int yybIndex = -1;
    protected IniFile ztIniFile;
    /**
     * Read from iniFile; 1 shows the captcha row and makes validateAuthCode check it, any other
     * value hides the row.
     */
    private int authMode = -1;
    /**
     * Text of the captcha image currently shown. validateAuthCode compares the typed value against
     * it exactly.
     */
    private String authCode;
    private CaptchaGenerator captchaUtil = new CaptchaGenerator();
    /**
     * Code of the active verification method. 0 means the local image captcha, and 4 sends the
     * typed value as safePwd. onMessage forces it to 1 for the machine-binding retry.
     */
    private int safeType;
    /**
     * Set from the new password in modfiyPwd, or from the verification field when the connection
     * becomes ready; copied into the account's basic info after login.
     */
    private String commandPwd;
    /**
     * Raw account number, kept here because the edit box shows only the masked form produced by
     * maskMiddle.
     */
    private String zjzh;
    private IniFile tradeCfg = null;
    /**
     * Server addresses that connectTrade is given on the next login. filterAddrs narrows them to
     * the user's saved server when that server is in the list.
     */
    private List<String> tradeAddrs;
    private DialogUtils dialog; //信息框
    /**
     * True while the server picker is open, so showErrorDialog does not stack an error dialog over
     * it.
     */
    private boolean addrSelecting;

    /**
     * When the screen was opened for a result (fromPage 2), cancel goes back to the caller; every
     * other origin is told through a LoginEvent(0) on the EventBus.
     */
    private void setCancelResult() {
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else {
            EventBus.getDefault().post(new LoginEvent(0));
        }
    }

    /**
     * Saves the account as the last used and moves it to the newest history slot, then picks the
     * next screen by fromPage. For example, 14 opens TradeActivity on tab 1, 5 opens
     * LockUnlockActivity, and 2 or 9 return RESULT_OK; values not listed just finish. Case 18 can
     * abort early, leaving login time and branch unsaved and the screen open.
     */
    private void startTradeSession() {
        DebugLog.logInfo(logTag, "fromWhere:" + fromPage);

        app.spUtils.putString("account_gp", account);
        saveAccount();
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            this.finish();
        } else if (fromPage == 5) {
            Intent intent = new Intent(this, LockUnlockActivity.class);
            this.startActivity(intent);
        } else if (fromPage == 10) {
            setResult(988);
        } else if (fromPage == 9) {
            setResult(RESULT_OK);
        } else if (fromPage == 14) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 1);
            startActivity(intent);
        } else if (fromPage == 18) {
            QlMobileApp app = this.app;
            // Case 18 needs the options account and the stock account to belong to the same person
            // (NAME compared). On mismatch, the stock login is marked inactive and pending
            // requests are cancelled.
            if (!TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME, app.gpAccountInfo.mBasicInfo.NAME)) {
                showToastMessage("期权与股票账户不一致");
                app.isGpLogin = false;
                app.mTradegpNet.cancelPending();
                return;
            }
            // Reuses the incoming intent so its extras reach QLPolicyTradeActivity unchanged.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicyTradeActivity.class);
            startActivity(intent);
        }
        saveLoginTime();
        saveBusinessCode();
        finish();
    }

    /**
     * Shows the risk-level table loaded from the feng_xian_url string, with a single confirm
     * button in the same "key,label|" form showDynamicTest uses. Confirming calls checkRiskInfo
     * again, so the user lands back on the risk prompt that offered the table.
     */
    private void showRiskTable() {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "风险等级对照表");
        bundle.putString("data_url", getString(R.string.feng_xian_url));
        bundle.putString("dialog_button", "5,确认|");
        SdxDialogFragment fragment = SdxDialogFragment.newInstance(bundle);
        fragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    checkRiskInfo();
                    fragment.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        fragment.show(getSupportFragmentManager(), "");
    }

    /**
     * If the login reply carried RiskInfo, shows it with the buttons the server sent in MutualInfo
     * and acts on the pressed key; otherwise goes straight to proceedLogin. Keys 1 and 2 continue
     * the login, sending the choice first when MutualBJ is "1". Key 0 only sends the choice. Keys
     * 3 and 4 open a risk assessment, 99 shows the table, and 8 sends a base query. Any other key
     * just closes the dialog.
     */
    private void checkRiskInfo() {
        String riskInfo = mobileApp.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", mobileApp.gpAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment fragment = SdxDialogFragment.newInstance(bundle);
            String forceRiskBj = mobileApp.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            fragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    //无论是什么返回值，都要刷新验证码
                    refreshAuthCode();
                    fragment.dismiss();
                    // MutualBJ "1" means the server expects the pressed key reported back through
                    // sendSdxRequest.
                    String mutualBj = mobileApp.gpAccountInfo.mBasicInfo.MutualBJ;
                    if ("0".equals(button.key)) {
                        if ("1".equals(mutualBj)) {
                            sendSdxRequest(button.key);//发送所选的值
                        }
                    } else if ("1".equals(button.key) || "2".equals(button.key)) {
                        if ("1".equals(mutualBj)) {
                            sendSdxRequest(button.key);
                            proceedLogin();
                        } else {
                            proceedLogin();
                        }
                    } else if ("3".equals(button.key) || "4".equals(button.key)) {//启动风险测评
                        String qqbUrl = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(qqbUrl)) {
                            // A QQBIniURL starting with http opens in an external viewer through
                            // ACTION_VIEW; anything else opens the in-app RiskCheckActivity,
                            // tagged with from_where 2.
                            if (qqbUrl.toLowerCase().startsWith("http") || qqbUrl.toLowerCase().startsWith("https")) {//如果是网页风险测评
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                Uri content_url = Uri.parse(qqbUrl);
                                intent.setData(content_url);
                                startActivity(intent);
                            } else {//如果是原生页风险测评
                                try {
                                    Intent intent = new Intent(DaTongLoginForGPActivity.this, RiskCheckActivity.class);
                                    Bundle extras = new Bundle();
                                    extras.putInt("from_where", 2);
                                    intent.putExtras(extras);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if ("99".equals(button.key)) {//显示风险等级对照表
                        showRiskTable();
                    } else if ("8".equals(button.key)) {
                        // Key 8 sends a base query with the stored account and password and does
                        // not continue the login from here.
                        TradeBaseBean bean = new TradeBaseBean();
                        bean.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
                        bean.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
                        app.mTradegpNet.sendBaseQuery(bean);
                    }
                }
            });
            fragment.show(getSupportFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

    /**
     * Checks only when the image captcha is active (safeType 0) and the captcha feature is on
     * (authMode 1); every other case passes. The trimmed input must equal authCode exactly, and a
     * wrong entry draws a new code, so the user must type the fresh one.
     */
    private boolean validateAuthCode() {
        if (safeType == 0) {
            String input = authCodeEdit.getText().toString().trim();
            if (authMode == 1) {
                if (input.length() < 1) {
                    showToast("请输入验证码!");
                    return false;
                }

                if (!authCode.equals(input)) {
                    showToast("验证码不正确!");
                    refreshAuthCode();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Draws a new 4-character code as the image background and clears the input, so a stale answer
     * cannot be reused. It is called after every failed attempt and server error.
     */
    private void refreshAuthCode() {
        authCode = captchaUtil.generateCode(4);
        authCodeImage.setBackgroundDrawable(captchaUtil.createCaptchaImage(authCode));
        captchaUtil.createCaptchaImage(authCode).getBitmap().recycle();
        authCodeEdit.setText("");
    }

    /**
     * Returns the saved branch position, used by loadDepartments to restore the spinner selection.
     */
    private int getBusinessCode() {
        String businesscode = app.spUtils.getInt("Busines_Code") + "";
        int businesCode = 0;
        if (!TextUtils.isEmpty(businesscode)) {
            businesCode = app.spUtils.getInt("Busines_Code");
        }
        return businesCode;
    }

    /**
     * An account whose loginType is "1" must first change its command password. The session then
     * starts only after the change succeeds (arg1 25 in onMessage). Other accounts are marked
     * logged in and enter at once.
     */
    private void proceedLogin() {
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showCommandPwdDialog();
        } else {
            app.isGpLogin = true;
            startTradeSession();
        }
    }

    /**
     * Parses the "login" section of the broker's trade config. Account types and verification
     * methods are '|'-separated entries of ','-separated fields, read by StringUtils' field
     * numbering. String.split always returns at least one element, so position 0 exists even when
     * a config value is empty. The verification UI and branch list are rebuilt last because they
     * depend on the parsed choices.
     */
    private void loadAccountConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accountTypeStr = tradeCfg.getValue("login", "账号类型", "");
        String authCodeStr = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");

        String[] types = accountTypeStr.split("\\|");
        if (types.length > 0) {
            OptionItem item;
            accTypes.clear();
            for (int i = 0; i < types.length; i++) {
                item = new OptionItem();
                item.label = StringUtils.extractToken(types[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(types[i], 2, ',');
                StringUtils.parseIntAtIndex(types[i], 3, ',');
                accTypes.put(i, item);
            }
        }

        // A type saved by showAccountTypePicker wins; -1 means none was saved, so the first config
        // entry becomes the default.
        accountType = app.spUtils.getInt("account_type_gp", -1);
        if (accountType == -1) {
            accountType = accTypes.get(0).code;
        }
        if (accountType == 7) {
            accTypeView.setText("账户类型(客户号)");
        } else {
            accTypeView.setText("账户类型(资金账号)");
        }

        // Verification entries take the label from field 1 and the code from field 3.
        String[] safeTypes = authCodeStr.split("\\|");
        authTypes.clear();
        if (types.length > 0) {
            OptionItem item;
            for (int i = 0; i < safeTypes.length; i++) {
                item = new OptionItem();
                item.label = StringUtils.extractToken(safeTypes[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(safeTypes[i], 3, ',');
                StringUtils.parseIntAtIndex(safeTypes[i], 2, ',');
                authTypes.put(i, item);
            }
        }

        updateAuthCodeUi();
        loadDepartments();
    }

    /**
     * History lives under keys GP_Account0..GP_AccountN with N = app.COUNTGP. An existing record
     * with the same account name is removed first, so a repeat login moves it to the newest slot
     * instead of duplicating it. For example, with COUNTGP 3 and the account in slot 1: slot 1 is
     * removed, the new record goes to GP_Account4, and 4 is saved as "GPACCOUNTVELUE".
     */
    private void saveAccount() {
        int acLength = app.COUNTGP + 1;
        for (int i = 0; i < acLength; i++) {
            if (AccountStore.loadAccount(gson, accountStore, "GP_Account" + i) != null) {
                String accountNumber = AccountStore.loadAccount(gson, accountStore, "GP_Account" + i).accName;
                if (TextUtils.equals(accountNumber, account)) {
                    AccountStore.removeAccount(accountStore, "GP_Account" + i);
                    break;
                }
            }
        }
        storeAccount();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * Picks the verification method (the saved "auth_code_gp" or else the first entry) and sets up
     * the field, captcha image and picker button to match. Code 0 means image captcha with numeric
     * input; other codes mean a masked numeric command password. With a single configured method
     * that method is forced, and the picker button is hidden only when it is code 0.
     */
    private void updateAuthCodeUi() {
        //如果有验证码方式
        if (authTypes.size() > 0) {
            int authCodeType = app.spUtils.getInt("auth_code_gp", -1);
            if (authCodeType == -1) {
                authCodeType = authTypes.get(0).code;
            }

            if (authTypes.size() == 1) {//如果认证值方式只有一个
                authCodeType = authTypes.get(0).code;
                if (authTypes.get(0).code == 0) {//如果等于0 显示图片,否则显示口令输入
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");

                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authTypes.get(0).label);
                }
            } else {//如果有多个认证方式
                // If the saved code is no longer in the list, the button keeps its previous text,
                // but safeType still takes the saved code below.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == authCodeType) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }

                if (authCodeType == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            safeType = authCodeType;
        }
    }

    /**
     * Stores the branch position only when branch selection is on, so a broker without branches
     * leaves the old value alone.
     */
    private void saveBusinessCode() {
        if (yybEnabled == 1) {
            app.spUtils.putInt("Busines_Code", yybIndex);
        }
    }

    /**
     * Increments COUNTGP before writing, so the record goes to the next free key. It holds the
     * account name, trade password and one Shares entry per shareholder account in gdzhList.
     */
    private void storeAccount() {
        app.COUNTGP++;
        String accountName = account;
        String accountPwd = tradePwd;
        Account account = new Account();
        account.accName = accountName;
        account.accPwd = accountPwd;
        for (AccountInfo.StockHolderInfo stockHolderInfo : app.gpAccountInfo.gdzhList) {
            String share = stockHolderInfo.gdzh;
            Shares shares = new Shares();
            shares.shaName = share;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, accountStore, "GP_Account" + app.COUNTGP);
    }

    /**
     * Saves the current time as "yyyy-MM-dd HH:mm:ss" under "login_time_gp".
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        /*当前时间*/
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String time = sdf.format(date);
        DebugLog.logError("当前时间：" + time);
        String loginTime = time;
        app.spUtils.putString("login_time_gp", loginTime + "");
    }

    /**
     * Shows the branch row only when the trade config's branch setting is exactly "yes". Branch
     * count comes from DepAccount in the zhongtai ini, and keys are 1-based: position 0 reads
     * "dep1", position 1 reads "dep2". Each entry keeps field 1 as the name and field 3 as the
     * code, stored as "name,code".
     */
    private void loadDepartments() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String business = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(business, "yes")) {
            yybEnabled = 1;
        } else {
            yybEnabled = -1;
        }
        if (yybEnabled == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            ztIniFile = app.getTradZtMIniFile();
            int n = ztIniFile.getInt("trade_zhongtai", "DepAccount", 0);
            departments = new String[n];
            for (int i = 0; i < n; i++) {
                String key = "dep" + (i + 1);
                String selection = ztIniFile.getValue("trade_zhongtai", key, "");
                if (selection.length() > 0) {
                    String yybName = StringUtils.extractToken(selection, 1, ',');
                    int yybCode = StringUtils.parseIntAtIndex(selection, 3, ',');
                    departments[i] = yybName + "," + yybCode;
                }
            }
            yybAdapter = new DepartmentAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Null slots (empty config lines) leave app.yybCode unchanged. Otherwise the
                    // code after the comma becomes the branch code sent with the login.
                    yybSelected = departments[position];
                    yybIndex = position;
                    if (yybSelected != null) {
                        app.yybCode = yybSelected.split(",")[1];
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens broker selection. The chosen broker comes back as a BrokersEvent in onEvent, not as an
     * activity result.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Lists the saved servers ("addr_trade_gp"), showing field 2 of each '|'-separated entry. The
     * server currently connected is tagged and preselected. Picking one reconnects with only that
     * address. Nothing is shown when no servers are saved. addrSelecting is cleared on a choice or
     * on dismiss so later errors can show again.
     */
    private void showAddressPicker() {
        List<String> addrs = app.spUtils.getStringList("addr_trade_gp");
        String addr = app.mConnectAddress.gpAddress;
        if (addrs == null || addrs.size() < 1) {
            return;
        }
        List<String> addr_vars = new ArrayList<>();
        int i = 0, index = 0;
        for (String serverAddr : addrs) {
            String var = StringUtils.extractToken(serverAddr, 2, '|');
            if (TextUtils.equals(serverAddr, addr)) {
                var += " (当前连接服务器)";
                index = i;
            }
            addr_vars.add(var);
            i++;
        }
        addrSelecting = true;
        SingleChoiceDialog choiceDialog = new SingleChoiceDialog(this);
        choiceDialog.setDialogTitle("选择交易服务器");
        choiceDialog.setData(addr_vars, index, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String item, int position) {
                List<String> selected = new ArrayList<>();
                selected.add(addrs.get(position));
                DebugLog.logInfo("address==选择==>" + selected.get(0));
                connectTrade(selected);
                addrSelecting = false;
            }
        });
        choiceDialog.setOnDismissListener(d -> addrSelecting = false);
        choiceDialog.show();
    }

    /**
     * Shows the old/new/confirm command-password form. Its confirm action runs modfiyPwd on the
     * inflated view.
     */
    private void showCommandPwdDialog() {
        View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog multiDialog = new MultiFunctionDialog(this);
        multiDialog.setDialogTitle("修改口令");
        multiDialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                modfiyPwd(view);
            }
        });
        multiDialog.show();
    }

    /**
     * Checks that all three fields are non-empty and that new and confirm match, then sends the
     * change as password type 4. The new value is kept in commandPwd so the success reply (arg1
     * 25) can store it in the account info.
     */
    public void modfiyPwd(View view) {
        EditText oldPwdEdit = view.findViewById(R.id.et_pwd);
        EditText newPwdEdit = view.findViewById(R.id.et_newPwd);
        EditText confirmPwdEdit = view.findViewById(R.id.et_confirmPwd);
        String oldPwd = oldPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwd = newPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        String confirmPwd = confirmPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwd;
        sendModifyPwd(oldPwd, newPwd, 4);
    }

    /**
     * Both activities started for a result here (account manager and SMS verification) use request
     * code 1, so a cancel from either closes this screen. Result 577 carries a chosen account: the
     * raw number goes to zjzh, and the field shows it masked with the cursor at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            zjzh = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    /**
     * Feeds the branch spinner from the static departments array. getView reuses recycled rows
     * through ViewHolder and shows the name before the comma; a null slot shows an empty row.
     */
    private class DepartmentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return departments == null ? 0 : departments.length;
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
            final ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(appContext);
                convertView = inflater.inflate(R.layout.ql_spinner_yyb_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            String[] var = (departments[position] == null ? "" : departments[position]).split(",");
            viewHolder.textView.setText("" + var[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    /**
     * One config choice: code is what gets stored and sent, label is what the pickers show.
     */
    private class OptionItem {
        public int code;
        public String label = "";
    }

    /**
     * When the config disables screenshots on password screens, FLAG_SECURE stops this window from
     * being captured.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Runs on the main thread because showBroker updates views. A null broker is ignored. The code
     * and name are saved so initBrokers can restore the broker on the next visit.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent brokers) {
        BrokersInfo selectBrokers = brokers.getBrokers();
        if (selectBrokers == null) {
            return;
        }
        showBroker(selectBrokers);
        app.spUtils.putInt("brokers_code", selectBrokers.qsdm);
        app.spUtils.putString("brokers_name", selectBrokers.qsName);
    }

    /**
     * Handles request 122 from the login click. The connection opens whether or not
     * READ_PHONE_STATE was granted: on denial, fixed placeholder IMEI/IMSI values and empty ICCID
     * and line number go into the login request instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTrade(tradeAddrs);     // 打开通道
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(tradeAddrs);     // 打开通道
                }
                return;
            }
        }
    }

    /**
     * Sends all screen controls to onClick, which tells them apart by view id.
     */
    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginOnLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIconView.setOnClickListener(this);
        userImageView.setOnClickListener(this);
        userImageView.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * Login path: network, non-empty account, masked-account resolution, non-empty password, then
     * captcha. After that, device identifiers are read now or after the permission prompt, and
     * connectTrade opens the channel. The login request itself is sent later, from onMessage, when
     * the connection reply arrives.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) {//登录交易
            String account = accountEdit.getText().toString().trim();
            tradePwd = pwdEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(account)) {
                showToastMessage("输入账户不能为空！");
                return;
            }
            // The field may still show the masked value set from zjzh, so the typed text and zjzh
            // go to fallbackIfMasked to get the real account number.
            this.account = StringUtils.fallbackIfMasked(account, zjzh);
            if (TextUtils.isEmpty(tradePwd)) {
                showToastMessage("输入密码不能为空！");
                return;
            }
            if (!validateAuthCode()) {
                return;
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(activity);
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                connectTrade(tradeAddrs);     // 打开通道
            }
        } else if (id == R.id.layout_logingp_on) {
            //点击分钟显示框
            popup = new LoginProgressPopup(this, 1);
            popup.setAnimationStyle(R.style.PopupAnimation);
            if (popup.isShowing()) {
                popup.dismiss();
            } else {
                popup.showAtLocation(this.loginOnLayout,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popup.isShowing();
                // The chosen minute count is shown, saved as "ProgressTimeGP_progress" and put
                // into app.ProgressTimeGP for this run.
                popup.setListener(new LoginProgressPopup.OnLoginListener() {

                    @Override
                    public void onLogin(String message) {
                        minuteView.setText(message + "分钟");
                        app.spUtils.putString("ProgressTimeGP_progress", message);
                        app.ProgressTimeGP = message;
                    }

                });
            }
        } else if (id == R.id.tv_back) {//退出
            // Tells the caller the login was abandoned before the screen closes.
            setCancelResult();
            this.finish();
        } else if (id == R.id.iv_yyb2) {// 营业部
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {//选择用户
            Intent intent = new Intent(this, AccountManageActivity.class);
            // The account manager's reply comes back to onActivityResult under request 1.
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 1);
        } else if (id == R.id.iv_authCode) {//刷新验证码
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {//账号类型点击
            // With one or no choices there is nothing to pick, so the picker is skipped.
            if (accTypes.size() <= 1) {
                return;
            }
            showAccountTypePicker(accTypes);//显示账号类型
        } else if (id == R.id.bt_check) {//认证码模式
            if (authTypes.size() <= 1) {
                return;
            }
            showAuthTypePicker(authTypes);//选择认证码模式的弹框
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    /**
     * Shows the clear control only while the account field has text.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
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

    @Override
    protected void initView() {

    }

    /**
     * initBrokers may already run loadAccountConfig through showBroker; the second call here
     * covers brokers fixed by config. The account is prefilled from the intent extra, or from the
     * saved "account_gp" unless fromPage is 3. The initial server list is computed here so a login
     * click has addresses ready.
     */
    @Override
    protected void initListener() {
        initBrokers();
        loadAccountConfig();
        titleView.setText(R.string.ql_gp_trade_login);
        zjzh = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(zjzh)) {
            zjzh = fromPage == 3 ? "" : app.spUtils.getString("account_gp");// 账号
        }
        accountEdit.setText(StringUtils.maskMiddle(zjzh));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());

        if (authMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // A saved minute count takes priority over the app's current default.
        String progressTime = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progressTime)) {
            minuteView.setText(progressTime + "分钟");
            app.ProgressTimeGP = progressTime;
        } else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }
        List<String> serverAddrs = app.spUtils.getStringList("addr_trade_gp");
        String selAddr = app.spUtils.getString("select_addr_trade_gp");
        tradeAddrs = filterAddrs(serverAddrs, selAddr);
    }

    /**
     * Binds the views the later setup steps use and reads fromPage and authMode. COUNTGP is
     * restored from preferences so saveAccount appends after earlier history rather than
     * overwriting slot 1.
     */
    @Override
    protected void initParams() {
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authMode = iniFile.getInt("LoginAuthCode", "authcode", 0);

        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back); //返回
        brokerNameView = findViewById(R.id.tv_qs); //券商名称
        brokerIconView = findViewById(R.id.iv_qsicon); //券商图标
        accountEdit = findViewById(R.id.et_user);
        pwdEdit = findViewById(R.id.et_pwd);
        accTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        loginOnLayout = findViewById(R.id.layout_logingp_on);
        minuteView = findViewById(R.id.tv_logingp_minute);
        yybSpinner = findViewById(R.id.spinner_yyb);
        TextView mTvYyb = findViewById(R.id.tv_yyb);
        yybLayout = findViewById(R.id.rl_yyb_code);
        yybIconView = findViewById(R.id.iv_yyb2);
        userImageView = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);
        accountStore = PreferenceHelper.getInstance(this);

        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);

        accountEdit.addTextChangedListener(textWatcher);
    }

    /**
     * Runs only when the config's qsdm is 0, meaning the user picks the broker; otherwise it
     * returns at once. A saved nonzero broker code is restored through showBroker, which also
     * reloads addresses and config. The broker row stays tappable only when no broker is set or no
     * trade login is active.
     */
    public void initBrokers() {
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            showBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }


    /**
     * With the SMS switch on and no saved phone, the verification screen opens first. A cancel
     * there closes this screen through onActivityResult. The layout is set afterwards, which is
     * why views are bound later in initParams.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        setContentView(R.layout.ql_activity_login_gp);
        mobileApp = QlMobileApp.getInstance();
    }

    /**
     * Confirm (key 0) reports the dynamic test with the stored account and password, then
     * continues the login. Cancel only closes the dialog, so the user stays on this screen.
     */
    private void showDynamicTest(String title) {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "动态测评");
        bundle.putString("dialog_content", title);
        bundle.putString("dialog_button", "0,确认|1,取消");
        SdxDialogFragment fragment = SdxDialogFragment.newInstance(bundle);
        fragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    if ("0".equals(button.key)) {
                        TradeBaseBean bean = new TradeBaseBean();
                        bean.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
                        bean.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
                        mobileApp.mTradegpNet.sendBaseInfo(bean);
                        proceedLogin();
                    }
                    fragment.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });//处理点击任意按钮事件
        fragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Reports the pressed risk-dialog key as mutualValue. The handler is set first so the server's
     * reply reaches onMessage.
     */
    private void sendSdxRequest(String equationCheckBJ) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = equationCheckBJ;
        mobileApp.mTradegpNet.querySdxG(sdxInfo);
    }

    /**
     * Message 100 carries trade replies, told apart by arg1/arg2. arg2 146 with arg1 0 means the
     * connection is ready, so the login is sent. arg1 1 means login succeeded. arg1 25 means the
     * command password was changed. arg2 18 with arg1 0 is the dynamic-test reply. Messages 102,
     * 107 and 205 report errors and refresh the captcha so a retry needs a new code.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 100: {//登录消息返回
                if (msg.arg2 == 146 && msg.arg1 == 0) {
                    // Re-read from the fields because the login is sent only now, after the
                    // connection round trip.
                    tradePwd = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    startLogin(account, tradePwd, accountType);
                } else if (msg.arg1 == 1) {//登录成功
                    dismissLoading();
                    // Stores the choices and passwords in the shared account info, because later
                    // risk, test and password requests read PassWord and ZJZH from there.
                    AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
                    basicInfo.safeType = safeType;
                    basicInfo.accountType = accountType;
                    basicInfo.PassWord = tradePwd;
                    basicInfo.CommandPassWord = commandPwd;
                    // With risk checks on, a non-empty AccountHint is shown first and
                    // checkRiskInfo runs after it is dismissed; with them off the login continues
                    // directly.
                    if (mobileApp.gpSdxEnable) {//如果开启风评
                        String accountHint = mobileApp.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SdxDialogFragment fragment = SdxDialogFragment.newInstance(bundle);
                            fragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    fragment.dismiss();
                                    checkRiskInfo();
                                }
                            });
                            fragment.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            checkRiskInfo();
                        }
                    } else {

                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {//口令修改成功
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    QlMobileApp app = this.app;
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;

                    app.isGpLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    saveBusinessCode();
                    finish();
                } else if (msg.arg2 == 18 && msg.arg1 == 0) {// 动态测评返回
                    if (msg.obj instanceof RecordSet) {
                        showDynamicTest(mobileApp.gpAccountInfo.mBasicInfo.Compwdforcmodiflag);
                    }
                }
                break;
            }
            case 102: {// 信息框提示
                Object obj = msg.obj;
                // String messages are shown only while isSubHandError is false.
                if (obj instanceof String && !isSubHandError) {
                    String text = (String) obj;
                    // Broker 34 with a machine-binding message retries the login once with
                    // safeType 1. The safeType != 1 check stops the retry from repeating.
                    if (iniFile.getInt("login", "qsdm", 0) == 34 && text.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        startLogin(account, tradePwd, accountType);
                        return;
                    }
                    dismissLoading();
                    // Connection failures get the dialog whose confirm button offers another
                    // server; other text toasts only if that dialog is not already up.
                    if (text.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    Dialog errorDialog = dialog;
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            }
            // Any 107 ends the logged-in state. arg1 1 is treated as a connection failure;
            // otherwise the attached text, if any, is shown.
            case 107: {
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 != 1) {
                    Object obj = msg.obj;
                    if (obj instanceof String) {
                        showToastMessage(((String) obj));
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            }
            // Tells apart a server failure (network up, so offer the server picker) from the
            // device having no network.
            case 205: {
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Preselects the entry matching safeType, falling back to position 0. A pick is saved as
     * "auth_code_gp" and switches the field at once: code 0 shows the image with a fresh captcha,
     * other codes hide it and clear the field for a command password.
     */
    private void showAuthTypePicker(SparseArray<OptionItem> options) {
        String[] authTypes = new String[options.size()];
        int checkedIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == safeType) {
                checkedIndex = i;
            }
            authTypes[i] = options.get(i).label;
        }
        MultiFunctionDialog listDialog = new MultiFunctionDialog(this);
        listDialog.showListWithSelection(authTypes, checkedIndex, new MultiFunctionDialog.ItemSelectListener() {

            @Override
            public void onItemSelected(String item, int position) {
                app.spUtils.putInt("auth_code_gp", options.get(position).code);
                safeType = options.get(position).code;
                if (options.get(position).code == 0) {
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
                checkButton.setText(item);
            }
        });
        listDialog.show();
    }

    /**
     * Counts matches of delimiter by searching from one past each hit. The -2 sentinel makes the
     * first search start at 0. For example, "a|b|c" with "|" returns 2.
     */
    private int countOccurrences(String text, String delimiter) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = text.indexOf(delimiter, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;

    }

    /**
     * Preselects the entry matching accountType, falling back to position 0. A pick is saved as
     * "account_type_gp" and updates the label at once, with code 7 meaning customer number.
     */
    private void showAccountTypePicker(SparseArray<OptionItem> options) {
        String[] accounttTypes = new String[options.size()];
        int checkedIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType) {
                checkedIndex = i;
            }
            accounttTypes[i] = options.get(i).label;
        }
        MultiFunctionDialog listDialog = new MultiFunctionDialog(this);
        listDialog.showListWithSelection(accounttTypes, checkedIndex, new MultiFunctionDialog.ItemSelectListener() {

            @Override
            public void onItemSelected(String item, int position) {
                app.spUtils.putInt("account_type_gp", options.get(position).code);
                accountType = options.get(position).code;
                if (options.get(position).code == 7) {
                    accTypeView.setText("账户类型(客户号)");
                } else {
                    accTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        listDialog.show();
    }

    /**
     * Runs the request inside a CallbackUtil callback, so the local IP lookup happens inside that
     * callback too.
     */
    public void startLogin(String user, String pwd, int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                doTradeLogin(user, pwd, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Builds the login request from the account, the device identifiers gathered at login click,
     * the branch code and the broker config's file version. Only safeType 4 sends the typed
     * verification value as safePwd; other methods send an empty one. The request is also saved as
     * JSON under "gplogin_info".
     */
    private void doTradeLogin(String user, String pwd, int type, String ip) {
        QlMobileApp app = this.app;
        app.mTradegpNet.setHandler(handler);
        TradeLoginBean req = new TradeLoginBean();//这个类是请求登录接口
        req.type = type;//这个type表示账号类型  客户号还是资金账号
        req.att = 0;
        req.market = 0;
        req.account = user;
        req.tradePwd = pwd;
        req.phone = app.spUtils.getString("phone");
        req.ip = ip;
        req.mac = DeviceInfoUtil.getMacAddress2(this);
        req.imei = app.IMEI;
        req.imsi = app.IMSI;
        req.iccid = app.ICCID;
        req.lineNumber = app.LINENUMBER;
        req.version = "V5.4.0.63(20210309)";
        req.code_yyb = app.yybCode;

        req.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;

        if (safeType == 4) {
            req.safeType = safeType;
            req.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            req.safeType = safeType;
            req.safePwd = "";
        }
        req.fileVersion = app.fileVersion;
        app.mTradegpNet.login(req);
        app.spUtils.putString("gplogin_info", new Gson().toJson(req));
    }

    /**
     * Shows the broker name and its "appicon_<qsdm>" mipmap, falling back to login_icon when
     * getIdentifier returns 0. It then gathers the broker's servers from the saved "addr_list" and
     * from bundled brokers.cfg, stores them as "addr_trade_gp" and reloads that broker's trade
     * config.
     */
    private void showBroker(BrokersInfo selectBrokers) {
        brokerNameView.setText(selectBrokers.qsName);
        app.mBrokersInfo = selectBrokers;

        String brokerIcon = "appicon_" + selectBrokers.qsdm;
        int imgId = getResources().getIdentifier(brokerIcon, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(logTag, "imgId:" + imgId);
        brokerIconView.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        Set<String> set = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(logTag, "serverAddrList=" + serverAddrList);
            // The number of '|' separators sets how many addrN keys are tried. For example, 3
            // separators try addr1 to addr3, stopping early at the first empty one.
            int n = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= n; i++) {
                String serverAddr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serverAddr)) {
                    break;
                }
                // Keeps only entries that name this broker and are not options ("期权") servers.
                if (!serverAddr.contains(selectBrokers.qsName) || serverAddr.contains("期权")) {
                    continue;
                }
                DebugLog.logInfo(logTag, "serveraddr:" + serverAddr);
                set.add(serverAddr);
            }
        }

        IniFile brokersCfg = new IniFile();
        brokersCfg.parse(brokersCfg.readAsset(appContext, "brokers.cfg"));

        String addrList = brokersCfg.getValue("addr_list", "add", "");
        DebugLog.logInfo(logTag, "addrList=" + addrList);
        int n = countOccurrences(addrList, "|");
        for (int i = 1; i <= n; i++) {
            String localaddr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(localaddr)) {
                break;
            }
            if (!localaddr.contains(selectBrokers.qsName) || localaddr.contains("期权")) {
                continue;
            }
            DebugLog.logInfo(logTag, "localaddr:" + localaddr);
            set.add(localaddr);
        }

        List<String> addrs = new ArrayList<>();
        // The HashSet drops duplicates found in both sources, but its order is arbitrary, so the
        // saved list's order is not the config order.
        addrs.addAll(set);
        for (String addr : addrs) {
            DebugLog.logInfo(logTag, "Final addr--->" + addr);
        }
        app.spUtils.putStringList(addrs, "addr_trade_gp");
        tradeAddrs = filterAddrs(addrs, app.spUtils.getString("select_addr_trade_gp"));
        DebugLog.logInfo(logTag, "读取配置文件:trade_server" + selectBrokers.qsdm + ".ini");
        // The config is reset so the following getTradeCfg reflects the newly selected broker
        // before loadAccountConfig reads it.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadAccountConfig();
    }

    /**
     * When a saved server is given, returns a one-item list with the first entry containing it;
     * with no saved server or no match, returns the whole list. For example, ["A|x", "B|y"] with
     * "B" gives ["B|y"], and with "C" gives both entries.
     */
    private List<String> filterAddrs(List<String> serverAddrs, String addr) {
        List<String> servers = new ArrayList<>();
        if (!TextUtils.isEmpty(addr)) {
            for (String item : serverAddrs) {
                if (item.contains(addr)) {
                    servers.add(item);
                    break;
                }
            }
        }
        if (servers.size() == 0) {
            return serverAddrs;
        }
        return servers;
    }

    /**
     * Shows the loading state, then has the app build the stock connection for these addresses. If
     * no connection results, the user is told there is no address. Otherwise replies are routed to
     * this screen's handler, and checkWorker picks between connectWithVersion and connectTrade
     * with a fixed protocol tag.
     */
    private void connectTrade(List<String> addrs) {
        addrSelecting = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(addrs);
        TradeConnection tradeNet = app.mTradegpNet;
        if (tradeNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        tradeNet.setHandler(handler);
        DebugLog.logInfo(logTag, "是否断开连接：" + app.mTradegpNet.checkWorker());
        if (!app.mTradegpNet.checkWorker()) {
            app.mTradegpNet.connectWithVersion();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Sends the change with the account and trade password already stored after login, so it only
     * works once login has succeeded; the reply arrives as arg1 25.
     */
    private void sendModifyPwd(String oldPwd, String newPwd, int pwdType) {
        app.mTradegpNet.setHandler(handler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bean.pwd = oldPwd;
        bean.newPwd = newPwd;
        bean.pwdType = pwdType;

        app.mTradegpNet.changePassword(bean);

    }

    //初始化弹出框
    private void showErrorDialog(String msg) {
        // Replaces any dialog still showing so only one error box is up. Confirming opens the
        // server picker so the user can retry on another server. Any exception while showing is
        // logged, not thrown.
        if (addrSelecting) {
            return;//如果服务器选择框是弹出的，就不显示报错信息了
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
                    showAddressPicker();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            DebugLog.logError(logTag + "--->DialogShow:" + e.toString());
        }
    }
}
