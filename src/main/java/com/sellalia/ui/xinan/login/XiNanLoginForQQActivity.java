/*
 * Runs a trade-server login screen. It reads account-type and security-method options from the
 * trade config and collects the account, password and an optional captcha. It then connects to a
 * server list built from the chosen broker's addresses. Server replies come back through
 * onMessage, which sends the login request on one reply code. On success it steps through an
 * optional account hint, risk dialogs and a forced command-password change before proceedLogin and
 * startTradeSession end the flow. State is shared through fields and through the app object and
 * its preferences, and fromPage from the launching intent picks the result or next screen after
 * login.
 */
package com.sellalia.ui.xinan.login;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.view.Window;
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
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginForQQActivity;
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
import com.sellalia.ui.xinan.sdx.XiNanAgreementSignActivity;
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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XiNanLoginForQQActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LoginForQQActivity.class.getSimpleName();
    /**
     * Caller code read from the "from_which_page" extra in initParams; -1 when absent. It selects
     * the cancel result and the post-login branch in startTradeSession.
     */
    private int fromPage = -1;
    private TextView titleView;
    private TextView backView;
    private EditText accountEdit;
    private EditText pwdEdit;
    private TextView accountTypeView;
    private Button loginButton;
    private LinearLayout loginQqLayout;
    private TextView minuteView;
    private TextView brokerNameView;
    private ImageView brokerIcon;
    /**
     * Real account number sent to the server, resolved on login click from the typed text or, when
     * the text is masked, from savedAccount.
     */
    private String accountName;
    private String tradePwd;
    public PreferenceHelper dbHelper;
    public Gson gson = new Gson();
    private LoginProgressPopup loginPopup;
    private ImageView accountManageIcon;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private RelativeLayout authCodeLayout;
    private DialogUtils dialog;
    /**
     * New command password kept between the change request and its success reply, so the reply
     * handler can store it into the account info.
     */
    private String commandPwd;
    private IniFile tradeCfg = null;
    /**
     * Code of the selected account type; 7 labels the field as a customer number, any other code
     * as a fund account.
     */
    private int accountType;
    /**
     * Selected security method code: 0 means the local captcha, 4 sends the typed code as safePwd,
     * and other codes send an empty safePwd.
     */
    private int authCodeType;
    /**
     * Read from the ini file in initParams, default 0. Only the value 1 shows the captcha row and
     * enforces the captcha check.
     */
    private int authCodeSwitch = -1;
    private CaptchaGenerator captchaHelper = new CaptchaGenerator();
    private String authCode;
    private Button checkButton;
    /**
     * Options keyed by their position in the config string (0, 1, 2, …), so get(i) in the loops
     * below walks them in config order.
     */
    private SparseArray<AccountOption> accountTypes = new SparseArray<AccountOption>();
    private SparseArray<AccountOption> authCodeTypes = new SparseArray<AccountOption>();
    /**
     * Server addresses passed to connectTrade from the login button; either the full stored list
     * or just the one entry matching the saved selection.
     */
    private List<String> addressList;
    /**
     * True while the server picker is open; showErrorDialog checks it so a failure dialog does not
     * stack on top of the picker.
     */
    private boolean addressSelecting;
    private TextView clearView;
    /**
     * Unmasked account behind the masked text shown in accountEdit; set from the intent,
     * preferences or the account manager result.
     */
    private String savedAccount;

    protected QlMobileApp mobileApp;

    /**
     * Both caller codes 2 and 9 report RESULT_CANCELED; any other caller gets no explicit result
     * before finish.
     */
    private void setCancelResult() {
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 122 is the READ_PHONE_STATE request made from the login click. The connection
        // attempt proceeds whether the permission is granted or denied; only the identifier values
        // differ.
        switch (requestCode) {
            case 122: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //获取IMEI码需要获取android.permission.READ_PHONE_STATE权限
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTrade(addressList);
                } else {
                    //权限被拒绝
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(addressList);
                }
                break;
            }
        }
    }

    /**
     * Finalises a successful login. It starts the heartbeat on its own thread, stores the account
     * and refreshes the saved-account slots, then routes by fromPage. Codes 2 and 9 return
     * RESULT_OK, 12 and 15 return the custom codes 986 and 985, and 5–8 and 13 open a trade
     * screen. Codes 19 and 10 re-target the incoming intent so its extras carry over. Callers
     * finish this activity afterwards.
     */
    private void startTradeSession() {
        // The heartbeat call runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mobileApp.mTradeqqNet.startHeartbeat();
            }
        }).start();

        app.spUtils.putEncryptedString("account_qq", accountName);
        removeDuplicateAccount();
        switch (fromPage) {
            case 2:
                setResult(RESULT_OK);
                break;
            case 3:
                finish();
                break;
            case 7:
                startActivity(new Intent(this, QueryHistoryOrderActivity.class));
                break;
            case 5:
                startActivity(new Intent(this, LockUnlockActivity.class));
                break;
            case 8:
                startActivity(new Intent(this, ExerciseActivity.class));
                break;
            case 6:
                startActivity(new Intent(this, BankTransferActivity.class));
                break;
            case 9:
                setResult(RESULT_OK);
                break;
            case 12:
                setResult(986);
                break;
            case 13:
                Intent openintent1 = new Intent(this, TradeActivity.class);
                openintent1.putExtra("trade_index", 0);
                startActivity(openintent1);
                break;
            case 15:
                setResult(985);
                break;
            case 19:
                // Reusing getIntent() keeps every extra the caller supplied and only changes the
                // target class.
                Intent strainedIntent = getIntent();
                strainedIntent.setClass(this, QLPolicySelectActivity.class);
                startActivity(strainedIntent);
                break;
            case 10:
                Intent riseFallIntent = getIntent();
                riseFallIntent.setClass(this, RiseFallActivity.class);
                startActivity(riseFallIntent);
                break;
        }
    }

    /**
     * Shows the server's RiskInfo text with buttons parsed from MutualInfo. Button key "6" opens
     * the risk-level mismatch dialog, "2" continues the login, and "3" or "4" open the risk check
     * screen with request code 100. Any other key only closes the dialog. An empty RiskInfo skips
     * straight to proceedLogin.
     */
    private void showRiskInfo() {
        String riskInfo = mobileApp.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", mobileApp.qqAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment fragment = SdxDialogFragment.newInstance(bundle);
            fragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    fragment.dismiss();
                    String buttonKey = button.key;
                    if ("6".equals(buttonKey)) {
                        showRiskLevelDialog();
                    } else if ("2".equals(buttonKey)) {
                        proceedLogin();
                    } else if ("3".equals(buttonKey) || "4".equals(buttonKey)) {
                        try {
                            Intent intent = new Intent(XiNanLoginForQQActivity.this, RiskCheckActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("from_where", 1);
                            bundle.putString("title_name", button.label);
                            intent.putExtras(bundle);
                            // Request code 100 returning RESULT_OK resumes the login in
                            // onActivityResult; a cancel closes this screen instead.
                            startActivityForResult(intent, 100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            fragment.show(getSupportFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

    private void showRiskLevelDialog() {

        String riskLevelMsg = mobileApp.qqAccountInfo.mBasicInfo.RiskLevelNotMatch;
        Bundle bundle = new Bundle();
        bundle.putString("dialog_content", riskLevelMsg);
        // Buttons are encoded as "key,label|" pairs. Key 0 opens agreement signing and key 1
        // continues the login without signing.
        bundle.putString("dialog_button", "0,确定|1,取消|");
        final SdxDialogFragment fragment = SdxDialogFragment.newInstance(bundle);
        fragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                fragment.dismiss();
                String key = button.key;
                if ("0".equals(key)) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("from_where", 1);
                    bundle.putString("title_name", "协议签署");
                    Intent intent = new Intent(XiNanLoginForQQActivity.this, XiNanAgreementSignActivity.class);
                    intent.putExtras(bundle);
                    // Shares request code 100 with the risk check screen, so a signed agreement
                    // (RESULT_OK) also resumes the login.
                    startActivityForResult(intent, 100);
                } else if ("1".equals(key)) {
                    proceedLogin();
                }
            }
        });
        fragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Returns true without checking unless the security method is 0 and the captcha switch is 1.
     * An empty entry only shows a toast. A wrong entry is compared exactly, case included, with
     * the generated code, and it also regenerates the captcha so the same guess cannot be retried.
     */
    private boolean checkAuthCode() {
        if (authCodeType != 0) {
            return true;
        }
        String codeInput = authCodeEdit.getText().toString().trim();
        if (authCodeSwitch != 1) {
            return true;
        }
        if (codeInput.length() < 1) {
            showToast("请输入验证码!");
            return false;
        } else if (!authCode.equals(codeInput)) {
            showToast("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    /**
     * Generates a new 4-character code and draws it into the captcha view. In debug builds the
     * field is pre-filled with the code when the method is 0; in release builds the field is
     * cleared.
     */
    private void refreshAuthCode() {
        authCode = captchaHelper.generateCode(4);
        authCodeIcon.setBackgroundDrawable(captchaHelper.createCaptchaImage(authCode));
        captchaHelper.createCaptchaImage(authCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * loginType "1" from the server forces the command-password dialog. The session then completes
     * only after the change succeeds (reply 100 with arg1 25). Otherwise the login is marked done
     * and the screen closes.
     */
    private void proceedLogin() {
        if ("1".equals(mobileApp.qqAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            mobileApp.isTradeLogin = true;
            startTradeSession();
            saveLoginTime();
            finish();
        }
    }

    /**
     * Parses the "login" section of the trade config into accountTypes and authCodeTypes. Each
     * entry is a '|'-separated item of ','-separated fields. For account types the name is at
     * field 1 and the code at field 2. For security methods the name is at field 1 and the code at
     * field 3, with field numbering as StringUtils defines it. It then applies the stored or first
     * account type and refreshes the security-method views.
     */
    private void loadAccountConfig() {
        // The config is fetched lazily; showBrokerInfo reassigns it after resetting the config
        // file so the reload here sees the new broker's values.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String nameType = tradeCfg.getValue("login", "账号类型", "");
        String nameAuth = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        DebugLog.logInfo(TAG, "账号类型:" + nameType);
        DebugLog.logInfo(TAG, "安全方式:" + nameAuth);
        String aliasnew[] = nameType.split("\\|");
        // Both option lists are rebuilt from scratch, because this method runs again each time a
        // broker is chosen.
        authCodeTypes.clear();
        accountTypes.clear();
        if (aliasnew.length > 0) {
            for (int i = 0; i < aliasnew.length; i++) {
                AccountOption option = new AccountOption();
                String ia = StringUtils.extractToken(aliasnew[i], 1, ',');
                option.name = ia;
                int ib = StringUtils.parseIntAtIndex(aliasnew[i], 2, ',');
                option.code = ib;
                StringUtils.parseIntAtIndex(aliasnew[i], 3, ',');
                accountTypes.put(i, option);
            }
        }
        // A stored choice wins; without one the first configured account type is used, which
        // assumes the config lists at least one.
        int defaultType = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (defaultType == -1) {
            defaultType = accountTypes.get(0).code;
        }
        if (defaultType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = defaultType;
        String authAlias[] = nameAuth.split("\\|");
        if (aliasnew.length > 0) {
            for (int i = 0; i < authAlias.length; i++) {
                AccountOption option = new AccountOption();
                String ia = StringUtils.extractToken(authAlias[i], 1, ',');
                option.name = ia;
                int ib = StringUtils.parseIntAtIndex(authAlias[i], 3, ',');
                option.code = ib;
                StringUtils.parseIntAtIndex(authAlias[i], 2, ',');
                authCodeTypes.put(i, option);
            }
        }
        updateAuthCodeView();
    }

    /**
     * Scans slots QQ_Account0 to QQ_Account{COUNTQQ} and deletes the first one holding the same
     * account name, then saves the current account into a fresh slot. For example, with COUNTQQ 2
     * and the account in slot 1, slot 1 is removed, the account is written to slot 3, and 3 is
     * persisted as the new count.
     */
    private void removeDuplicateAccount() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, dbHelper, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, dbHelper, "QQ_Account" + i).accName, accountName)) {
                    AccountStore.removeAccount(dbHelper, "QQ_Account" + i);
                    break;
                }
            }
        }
        saveAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Sets the security-method views from authCodeTypes and stores the result in authCodeType.
     * With several methods, the stored choice (or the first method) picks the button label, and
     * code 0 shows the captcha image while other codes switch to a numeric password field. With a
     * single method, the stored choice is ignored, and the picker button is hidden when that
     * method is the captcha.
     */
    private void updateAuthCodeView() {
        if (authCodeTypes.size() > 0) {
            int currentAuthCode = -1;
            currentAuthCode = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (currentAuthCode == -1) {
                currentAuthCode = authCodeTypes.get(0).code;
            }

            if (authCodeTypes.size() != 1) {
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).code == currentAuthCode) {
                        checkButton.setText(authCodeTypes.get(i).name);
                        break;
                    }
                }

                if (currentAuthCode == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            } else {
                currentAuthCode = authCodeTypes.get(0).code;
                if (authCodeTypes.get(0).code == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authCodeTypes.get(0).name);
                }
            }
            authCodeType = currentAuthCode;
        }

    }

    /**
     * Stores the login time as local "yyyy-MM-dd HH:mm:ss" text, for example 2 p.m. becomes "…
     * 14:00:00".
     */
    private void saveLoginTime() {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        DebugLog.logError("当前时间：" + time);
        app.spUtils.putEncryptedString("login_time_qq", "" + time);
    }

    /**
     * COUNTQQ is incremented before the write, so each save takes the slot one past the previous
     * highest. The saved entry holds the account name, the password and one Shares entry per gdzh
     * in the current account info.
     */
    private void saveAccount() {
        app.COUNTQQ++;
        Account newData = new Account();
        String accountName = this.accountName;
        String accountPwd = tradePwd;
        newData.accName = accountName;
        newData.accPwd = accountPwd;
        for (AccountInfo.StockHolderInfo holderInfo : app.qqAccountInfo.gdzhList) {
            String gdzh = holderInfo.gdzh;
            Shares shares = new Shares();
            shares.shaName = gdzh;
            newData.lst.add(shares);
        }
        AccountStore.saveAccount(newData, gson, dbHelper, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * Offers the stored trade addresses, each shown by its '|'-separated field 2, with the current
     * connection marked and preselected. Picking one reconnects using only that address. Nothing
     * is shown when the stored list is null or empty.
     */
    private void showAddressDialog() {
        final List<String> addresses = app.spUtils.getStringList("addr_trade_qq");
        String currentAddress = app.mConnectAddress.qqAddress;
        if (addresses == null || addresses.size() < 1) {
            return;
        }
        List<String> employOptions = new ArrayList<String>();
        {
            int prefaceIndex = 0;
            int currentIndex = 0;
            for (String position : addresses) {
                String name2 = StringUtils.extractToken(position, 2, '|');
                if (TextUtils.equals(position, currentAddress)) {
                    name2 += " (当前连接服务器)";
                    prefaceIndex = currentIndex;
                }
                employOptions.add(name2);
                currentIndex++;
            }

            addressSelecting = true;
            SingleChoiceDialog dialog = new SingleChoiceDialog(this);
            dialog.setDialogTitle("选择交易服务器");
            dialog.setData(employOptions, prefaceIndex, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String item, int index) {
                    List<String> options = new ArrayList<String>();
                    options.add(addresses.get(index));
                    DebugLog.logInfo("address==选择==>" + options.get(0));

                    connectTrade(options);
                    addressSelecting = false;
                }
            });
            // Dismissing without a choice also clears the flag, so later connection errors can
            // show their dialog again.
            dialog.setOnDismissListener(d -> addressSelecting = false);
            dialog.show();
        }

    }


    /**
     * The dialog's confirm callback validates and sends the change each time it fires; the dialog
     * itself does not close the screen.
     */
    private void showChangePwdDialog() {
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int pos) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Checks that the old, new and confirmation fields are non-empty and that new equals
     * confirmation, stopping at the first failure with a toast. It then sends a change of password
     * type 4. The success reply (arg1 25) completes the login with the new command password.
     */
    public void modfiyPwd(View view) {
        EditText mPwd = view.findViewById(R.id.et_pwd);
        EditText mNewPwd = view.findViewById(R.id.et_newPwd);
        EditText mConfirmPwd = view.findViewById(R.id.et_confirmPwd);

        String oldPwd = mPwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwd = mNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        String confirmPwd = mConfirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwd;
        requestModifyPwd(oldPwd, newPwd, 4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancel is tested before the request code, so a cancel from any launched screen (SMS
        // auth, account manager, risk check, agreement) closes the login screen.
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            savedAccount = intent.getStringExtra("account_qq_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(intent.getStringExtra("account_qq_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        } else if (requestCode == 100 && resultCode == RESULT_OK) {
            proceedLogin();
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Login click. The checks run in order: network, account, password and captcha. The
        // account text is resolved against savedAccount in case it is still the masked display.
        // The READ_PHONE_STATE permission is checked last, because either path reads the device
        // identifiers before connectTrade.
        if (i == R.id.btn_login_trade) {
            String inputAccount = accountEdit.getText().toString().trim();
            tradePwd = pwdEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }
            else if (TextUtils.isEmpty(inputAccount)) {
                showToastMessage("输入账户不能为空！");
                return;
            }
            // The field usually shows maskMiddle(savedAccount); fallbackIfMasked maps that masked
            // text back to the saved number.
            accountName = StringUtils.fallbackIfMasked(inputAccount, savedAccount);
            if (TextUtils.isEmpty(tradePwd)) {
                showToastMessage("输入密码不能为空！");
                return;
            }
            if (!checkAuthCode()) {
                return;
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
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
                connectTrade(addressList);
            }
        } else if (i == R.id.layout_loginqq_on) {
            // A new popup is built on each click, so the isShowing branch only matters if
            // construction shows it. Choosing a value stores the minutes both in preferences and
            // in app.ProgressTimeQQ.
            loginPopup = new LoginProgressPopup(this, 0);
            loginPopup.setAnimationStyle(R.style.PopupAnimation);
            if (loginPopup.isShowing()) {
                loginPopup.dismiss();
            } else {
                loginPopup.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                loginPopup.isShowing();
                loginPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String minutes) {
                        minuteView.setText(minutes + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", minutes);
                        app.ProgressTimeQQ = minutes;
                    }
                });
            }
        } else if (i == R.id.tv_back) {
            setCancelResult();
            finish();
        } else if (i == R.id.iv_user) {
            Intent intent1 = new Intent(this, AccountManageActivity.class);
            // The account manager is told the caller is page 13, and a picked account returns with
            // result code 577.
            intent1.putExtra("from_which_page_account", 13);
            startActivityForResult(intent1, 0);
        } else if (i == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (i == R.id.iv_accType) {
            DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypes.size());
            // The pickers open only when the config offers more than one choice.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypePicker(accountTypes);
        } else if (i == R.id.bt_check) {
            if (authCodeTypes.size() <= 1) {
                return;
            }
            showAuthTypePicker(authCodeTypes);
        } else if (i == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and screen recording when the config
        // asks for it.
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            Window win = getWindow();
            win.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Receives the broker chosen on the broker screen on the main thread, redraws this screen for
     * it and persists its code and name for the next launch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokers = event.getBrokers();
        if (brokers == null) {
            return;
        }
        showBrokerInfo(brokers);
        app.spUtils.putInt("brokers_code", brokers.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokers.qsName);
    }


    /**
     * Shows the clear button only while the account field has text.
     */
    TextWatcher accountWatcher = new TextWatcher() {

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

    /**
     * initBrokers may already reload the account config through showBrokerInfo; the reload here
     * covers the case where no broker was restored. The account shown comes from the intent extra,
     * else is empty for caller 3, else is the last saved login. The server list is narrowed to the
     * saved selection when one matches.
     */
    @Override
    protected void initListener() {
        initBrokers();
        loadAccountConfig();
        titleView.setText(R.string.ql_option_trade_login);

        String savedAccount = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(savedAccount)) {
            if (fromPage == 3) {
                savedAccount = "";
            } else {
                savedAccount = app.spUtils.getString2("account_qq");
            }
        }
        this.savedAccount = savedAccount;
        accountEdit.setText(StringUtils.maskMiddle(savedAccount));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());

        String username = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(username)) {
            minuteView.setText(username + "分钟");
            app.ProgressTimeQQ = username;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }
        if (authCodeSwitch == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // Uses the stored address list; showBrokerInfo replaces addressList when a broker is
        // displayed.
        addressList = filterAddressList(app.spUtils.getStringList("addr_trade_qq"),
                app.spUtils.getString2("select_addr_trade_qq"));
    }

    @Override
    protected void initParams() {
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        // A missing key yields 0, which keeps the captcha row hidden.
        authCodeSwitch = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        pwdEdit = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        loginQqLayout = findViewById(R.id.layout_loginqq_on);
        minuteView = findViewById(R.id.tv_loginqq_minute);
        accountManageIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeIcon = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);
        dbHelper = PreferenceHelper.getInstance(this);
        // Restores the highest used saved-account slot index so saveAccount continues numbering
        // from it.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountWatcher);
    }

    /**
     * Returns a one-item list with the first entry containing filter, or fullList unchanged when
     * filter is empty or nothing matches. For example, ["a|X","b|Y"] with "Y" gives ["b|Y"], while
     * with "Z" it gives both entries.
     */
    private List<String> filterAddressList(List<String> fullList, String filter) {
        List<String> selectedList = new ArrayList<String>();
        if (!TextUtils.isEmpty(filter)) {
            for (String item : fullList) {
                if (item.contains(filter)) {
                    selectedList.add(item);
                    break;
                }
            }
        }
        if (selectedList.size() == 0) {
            return fullList;
        }
        return selectedList;
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        accountManageIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * Applies only when the ini file's login qsdm is 0; a missing key (-1) or any other code
     * leaves the broker views untouched. A saved broker code is turned back into app.mBrokersInfo
     * and displayed. The broker row opens the broker list unless a broker is set and the stock
     * side is already logged in.
     */
    public void initBrokers() {

        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            showBrokerInfo(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo != null && app.isGpLogin) {      //如果股票已登陆
        } else {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }


    /**
     * Rebuilds the trade connection from the given addresses and directs its replies to this
     * screen's handler. A fresh connection calls connect(); an existing one calls
     * startOptionConnect. When no connection can be built, it shows a toast and drops the loading
     * state.
     */
    private void connectTrade(List<String> addressList) {
        addressSelecting = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addressList);

        if (app.mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.startOptionConnect("20090514.01");
        }
    }


    /**
     * Replaces any open error dialog with a new one; OK opens the server picker so the user can
     * try another address. It is skipped while the picker is open, and dialog errors are only
     * logged.
     */
    private void showErrorDialog(String message) {
        if (addressSelecting) {
            return;
        }
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(this, "提示", message, null, true);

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
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * 请求修改密码
     *
     * @param oldPwd  原密码
     * @param newPwd  新密码
     * @param modType 密码类型
     */
    private void requestModifyPwd(String oldPwd, String newPwd, int modType) {
        // Re-attaching the handler makes the change reply arrive here even if another screen took
        // the connection's handler.
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean mfBean = new ModfiyPwdBean();
        // Account and trade password come from the basic info filled in by the successful login
        // reply.
        mfBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        mfBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        mfBean.pwd = oldPwd;
        mfBean.newPwd = newPwd;
        mfBean.pwdType = modType;
        app.mTradeqqNet.modifyPwd(mfBean);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // When the SMS switch is 1 and no phone number is stored, the SMS auth screen opens first
        // with request code 1; cancelling it closes this screen through onActivityResult.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        // The views looked up in initParams come from this layout.
        setContentView(R.layout.ql_activity_login_qq);
        mobileApp = QlMobileApp.getInstance();
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = v.getId();
            if (i == R.id.rl_account) {
                Intent intent = new Intent(appContext, QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Lists the security methods with the current one preselected; when no code matches, the first
     * item is used, and when codes repeat, the last match wins. The choice is stored under
     * "auth_code_qq" and switches the field between captcha entry (code 0, with a new captcha) and
     * password-style code entry.
     */
    private void showAuthTypePicker(final SparseArray<AccountOption> options) {
        String[] nameOptions = new String[options.size()];
        int currentIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == authCodeType) {
                currentIndex = i;
            }
            nameOptions[i] = options.get(i).name;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(nameOptions, currentIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int index) {
                app.spUtils.putInt("auth_code_qq", options.get(index).code);
                authCodeType = options.get(index).code;
                if (options.get(index).code == 0) {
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
                checkButton.setText(item);
            }
        });
        dialog.show();
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            // arg1 0 sends the login request with the current password and security code. arg1 1
            // records the login state; when the config enables it, an optional AccountHint dialog
            // is shown before the risk dialogs, otherwise it goes straight to proceedLogin. arg1
            // 25 is the command-password change succeeding.
            case 100:  //登录结果处理
                if (msg.arg1 == 0) {
                    tradePwd = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    login(accountName, tradePwd, accountType);
                }
                else if (msg.arg1 == 1) {
                    dismissLoading();
                    AccountInfo.BasicInfo info = app.qqAccountInfo.mBasicInfo;
                    // These values go into the shared account info so later requests, such as the
                    // password change, reuse them.
                    info.safeType = (authCodeType);
                    info.accountType = accountType;
                    info.PassWord = tradePwd;
                    info.CommandPassWord = commandPwd;
                    if (mobileApp.mConfigInfo.getShowXiNaZiMu()) {
                        String accountHint = mobileApp.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment fragment = SdxDialogFragment.newInstance(bundle);
                            fragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    fragment.dismiss();
                                    showRiskInfo();
                                }
                            });
                            fragment.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = (commandPwd);
                    app.isTradeLogin = (true);
                    startTradeSession();
                    saveLoginTime();
                    finish();
                }
                break;
            case 102:   // 登录失败
                // Messages are skipped when isSubHandError is set, but the captcha is still
                // refreshed below.
                if (msg.obj instanceof String && !isSubHandError) {
                    String content = (String) msg.obj;
                    // For broker 34 a machine-binding error triggers one automatic retry with
                    // security method 1. The authCodeType != 1 guard stops a second retry if the
                    // retry fails the same way.
                    if (iniFile.getInt("login", "qsdm", 0) == 34
                            && content.contains("您的账户已做过机器绑定") && authCodeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        authCodeType = 1;
                        login(accountName, tradePwd, accountType);
                        return;
                    }
                    dismissLoading();
                    if (content.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        break;
                    }
                    // The toast is suppressed while an error dialog is already on screen.
                    if (dialog == null || !dialog.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 204:
                dismissLoading();
                // A network check separates a server failure, which offers the server picker, from
                // no network at all, which only shows a toast.
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 106:
                dismissLoading();
                app.isTradeLogin = false; //登录失败时取消登录状态记录
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToastMessage((String) msg.obj);
                }
                refreshAuthCode();
                break;
        }

    }

    /**
     * Counts non-overlapping-start matches by repeated indexOf from one past the last hit. For
     * example, "a|b|c" with "|" finds positions 1 and 3 and returns 2. The -2 start marker lets
     * the first search begin at index 0.
     */
    private int countOccurrences(String source, String item) {
        int lastPos = -2;
        int count = 0;

        while (lastPos != -1) {
            if (lastPos == -2) lastPos = -1;
            // Get the location of the text we are looking for
            lastPos = source.indexOf(item, lastPos + 1);
            if (lastPos != -1) count++;
        }
        return count;
    }

    /**
     * One configured choice: display name plus the numeric code sent to the server.
     */
    private class AccountOption {
        public String name = "";
        public int code;
    }

    /**
     * Same selection rules as the security-method picker. The chosen code is stored under
     * "account_type_qq" and relabels the account field, with code 7 as customer number and any
     * other code as fund account.
     */
    private void showAccountTypePicker(final SparseArray<AccountOption> options) {
        String[] nameOptions = new String[options.size()];
        int currentIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType) {
                currentIndex = i;
            }
            nameOptions[i] = options.get(i).name;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(nameOptions, currentIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int index) {
                app.spUtils.putInt("account_type_qq", options.get(index).code);
                accountType = options.get(index).code;
                if (options.get(index).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });

        dialog.show();
    }

    /**
     * Reads the IP address and builds the request inside CallbackUtil.execute rather than directly
     * in the caller.
     */
    public void login(final String accountName, final String pwd, final int accType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                doLogin(accountName, pwd, accType, DeviceInfoUtil.getIpAddress());
            }
        });

    }

    /**
     * Fills the login request with account, password, account type, phone, IP, MAC, the SIM and
     * device identifiers captured on login click, build model and OS version, branch code and
     * config version. safePwd carries the typed code only for method 4. The request is also stored
     * as JSON under "qqlogin_info".
     */
    private void doLogin(String accountName, String pwd, int accType, String ip) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean arg1 = new TradeLoginBean();
        arg1.type = (accType);
        arg1.att = (6);
        arg1.market = (0);
        arg1.account = (accountName);
        arg1.tradePwd = (pwd);
        arg1.phone = app.spUtils.getString2("phone");
        arg1.ip = (ip);
        arg1.mac = (DeviceInfoUtil.getMacAddress2(this));
        arg1.imei = (app.IMEI);
        arg1.imsi = (app.IMSI);
        arg1.iccid = (app.ICCID);
        arg1.lineNumber = app.LINENUMBER;
        arg1.version = ("V5.4.0.63(20210309)");
        arg1.code_yyb = (app.yybCode);
        arg1.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (authCodeType == 4) {
            arg1.safeType = (authCodeType);
            arg1.safePwd = (authCodeEdit.getText().toString().trim());
        } else {
            arg1.safeType = (authCodeType);
            arg1.safePwd = ("");
        }

        arg1.fileVersion = (app.fileVersion);

        app.mTradeqqNet.login(arg1);
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(arg1));
    }

    /**
     * Shows the broker name and its icon "appicon_<qsdm>", falling back to the default icon when
     * no such resource exists. It collects addresses from the saved "addr_list" and the bundled
     * brokers.cfg that contain the broker name and not "股票". It then stores them as the trade
     * list, narrows addressList, and reloads the config-driven account options.
     */
    private void showBrokerInfo(BrokersInfo info) {
        brokerNameView.setText(info.qsName);
        app.mBrokersInfo = (info);

        String name = "appicon_" + info.qsdm;
        int imgId = getResources().getIdentifier(name, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:"+imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        Set<String> addressSet = new HashSet<String>();
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The '|' count bounds how many "addrN" keys are tried; the loop stops early at the
            // first missing one.
            int count = countOccurrences(serverAddrList, "|");
            ;
            for (int i = 1; i <= count; i++) {
                String serveraddr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serveraddr)) {
                    break;
                }

                if (serveraddr.contains(info.qsName) && !serveraddr.contains("股票")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + serveraddr);
                    addressSet.add(serveraddr);
                }
            }
        }
        IniFile brokersCfg = new IniFile();
        brokersCfg.parse(brokersCfg.readAsset(appContext, "brokers.cfg"));
        String addrList = brokersCfg.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        ;

        for (int i = 1; i <= count; i++) {
            String localaddr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(localaddr)) {
                break;
            }

            if (localaddr.contains(info.qsName) && !localaddr.contains("股票")) {
                DebugLog.logInfo(TAG, "localaddr:" + localaddr);
                addressSet.add(localaddr);
            }
        }

        // Copied from a HashSet, so duplicates are dropped and the order of addresses is not
        // preserved.
        List<String> finalList = new ArrayList<String>();
        finalList.addAll(addressSet);

        for (String address : finalList) {
            DebugLog.logInfo(TAG, "Final addr--->" + address);
        }
        app.spUtils.putStringList(finalList, "addr_trade_qq");
        addressList = filterAddressList(finalList, app.spUtils.getString2("select_addr_trade_qq"));
        // The trade config is reset before it is re-read, so loadAccountConfig picks up the
        // options for the newly selected broker.
        app.resetConfigurationFile();

        tradeCfg = app.getTradeCfg();
        loadAccountConfig();
    }


}
