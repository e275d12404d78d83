/*
 * Drives the login screen for the option-trading connection, from account entry to a logged-in
 * session. It reads account-type and verification-mode choices from the trade configuration and
 * builds a server address list for the chosen broker. The login button checks the input, gathers
 * device identifiers and opens the trade connection through app.mTradeqqNet. Replies come back
 * through onMessage, which sends the login request and then runs a chain of prompts: account hint,
 * risk notice, agreement signing and a forced password change. Once that chain ends,
 * onLoginSuccess saves the account, starts heartbeats and routes onward according to fromPage.
 */
package com.sellalia.ui.huaan.login;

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
import com.sellalia.ui.huaan.sdx.HuaAnAgreementSignActivity;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.CallbackUtil;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DeviceInfoUtil;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StringUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import trade.protocol.RecordSet;

public class HuaAnLoginForQQActivity extends BaseActivity implements View.OnClickListener {
    private static final String LOG_TAG = LoginForQQActivity.class.getSimpleName();

    private TextView titleView;
    private TextView backView;
    private EditText accountEdit;
    private EditText pwdEdit;
    private TextView minuteView;
    private Button loginButton;
    private LinearLayout loginQqLayout;
    private ImageView userIconView;
    private ImageView authCodeIcon;
    private EditText authCodeEdit;
    private RelativeLayout authCodeLayout;
    /**
     * The four-character code last drawn on the captcha image; checkAuthCode compares the user's
     * entry against it.
     */
    private String authCode;
    private TextView clearView;
    public Gson gson = new Gson();
    private String accountName;
    public PreferenceHelper accountStore;
    /**
     * Unmasked account number behind the masked text in accountEdit; the login click uses it when
     * the field still shows the masked form.
     */
    private String savedAccount;
    private TextView accountTypeView;
    /**
     * Opens the broker selection screen; initBrokers attaches it to rl_account only when no broker
     * is known or the stock login is not active.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };
    private Button authCheckButton;
    private TextView brokerNameView;
    private ImageView brokerIconView;
    private int accountType;
    /**
     * Verification mode sent with the login request; 0 selects the local captcha and 4 sends the
     * typed command password as safePwd. updateAuthCodeView, the chooser and the bound-machine
     * retry in onMessage all set it.
     */
    private int safeType;
    private String tradePwd;
    /**
     * Holds the command password from the field at login, or the new one entered in the change
     * dialog, so the value can be copied into the account info once the server accepts it.
     */
    private String commandPwd;
    private LoginProgressPopup loginPopup;
    /**
     * Taken from the "from_which_page" extra, with -1 when absent; onLoginSuccess and
     * setCancelResult branch on it, and 3 also blanks the prefilled account.
     */
    private int fromPage = -1;
    /**
     * Addresses handed to connectTrade: one server when a saved selection matches, otherwise the
     * whole broker list (see filterAddresses).
     */
    private List<String> addressList;
    private DialogUtils errorDialog;
    /**
     * True while the server chooser is open, so connection errors arriving meanwhile do not pop a
     * second dialog over it.
     */
    private boolean addressSelecting;


    protected QlMobileApp mobileApp;
    /**
     * 交易配置文件
     */
    private IniFile tradeCfg = null;
    /**
     * 验证码的使用类型
     */
    private int authCodeMode = -1;

    // 验证码对象
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    /**
     * Both arrays are keyed 0..n-1 in configuration order, so a dialog position maps straight back
     * to its TypeOption.
     */
    private SparseArray<TypeOption> accountTypeOptions = new SparseArray<>();
    private SparseArray<TypeOption> authCodeOptions = new SparseArray<>();
    private String protocolIndex;
    /**
     * Filled by reply 36 and extended with choices by reply 37, then passed whole to the risk test
     * screen on reply 39.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    /**
     * Only fromPage 2 and 9 report a cancel result; other callers get whatever default result the
     * activity returns.
     */
    private void setCancelResult() {
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);
        }

    }

    /**
     * Heartbeats start on a separate thread so this call does not wait on the network. The account
     * is saved before any routing, and the callers finish the activity afterwards, so only
     * setResult or a new screen happens here.
     */
    private void onLoginSuccess() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mobileApp.mTradeqqNet.startHeartbeat();
                DebugLog.logDebug(LOG_TAG, "run: 开始发送心跳");

            }
        }).start();
        // Remembered account; initListener prefills it next time unless fromPage is 3.
        app.spUtils.putEncryptedString("account_qq", accountName);
        saveAccountToStore();
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 7) {
            Intent intent = new Intent(this, QueryHistoryOrderActivity.class);
            startActivity(intent);
        } else if (fromPage == 5) {
            Intent intent = new Intent(this, LockUnlockActivity.class);
            startActivity(intent);
        } else if (fromPage == 8) {
            Intent intent = new Intent(this, ExerciseActivity.class);
            startActivity(intent);
        } else if (fromPage == 6) {
            Intent intent = new Intent(this, BankTransferActivity.class);
            startActivity(intent);
        } else if (fromPage == 9) {
            setResult(RESULT_OK);
        } else if (fromPage == 12) {
            // 986 and 985 are custom result codes for the callers that started this screen with
            // fromPage 12 and 15.
            setResult(986);
        } else if (fromPage == 13) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 0);
            startActivity(intent);
        } else if (fromPage == 15) {
            setResult(985);
        } else if (fromPage == 19) {
            // Reuses the incoming intent so its extras reach the next screen unchanged.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (fromPage == 10) {
            Intent intent = getIntent();
            intent.setClass(this, RiseFallActivity.class);
            startActivity(intent);
        }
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
            // Shows the clear button only while the account field has text.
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
     * Shows the risk notice with buttons built from MutualInfo. Key "6" leads to the risk-level
     * mismatch dialog, and any other key continues the login. With no notice the login continues
     * at once.
     */
    private void checkRiskInfo() {
        String riskInfo = mobileApp.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", riskInfo);
            args.putString("dialog_button", mobileApp.qqAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    if ("6".equals(button.key)) {
                        showRiskLevelDialog();
                    } else if ("2".equals(button.key)) {
                        continueLogin();
                    } else {
                        continueLogin();
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            continueLogin();
        }
    }

    /**
     * Confirm ("0") opens agreement signing for request 100, and onActivityResult resumes
     * continueLogin when it returns OK. Cancel only closes the dialog, so the login is left
     * unfinished.
     */
    private void showRiskLevelDialog() {
        String riskLevelNotMatch = mobileApp.qqAccountInfo.mBasicInfo.RiskLevelNotMatch;
        Bundle args = new Bundle();
        args.putString("dialog_content", riskLevelNotMatch);
        args.putString("dialog_button", "1,取消|0,确定|");
        SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                dialog.dismiss();
                if ("0".equals(button.key)) {
                    Bundle args = new Bundle();
                    args.putInt("from_where", 1);
                    args.putString("title_name", "协议签署");
                    Intent intent = new Intent(HuaAnLoginForQQActivity.this, HuaAnAgreementSignActivity.class);
                    intent.putExtras(args);
                    startActivityForResult(intent, 100);
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * 验证码验证
     */
    private boolean checkAuthCode() {
        if (safeType != 0) {
            return true;
        }

        String userCode = authCodeEdit.getText().toString().trim();

        if (authCodeMode != 1) {
            return true;
        }

        if (userCode.length() < 1) {
            showToast("请输入验证码!");
            return false;
        }

        if (!authCode.equals(userCode)) {
            showToast("验证码不正确!");
            refreshAuthCode();
            return false;
        }

        return true;
    }

    // 刷新验证码
    private void refreshAuthCode() {
        authCode = codeGenerator.generateCode(4);
        authCodeIcon.setBackgroundDrawable(codeGenerator.createCaptchaImage(authCode));
        codeGenerator.createCaptchaImage(authCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * loginType "1" means the server wants the command password changed first. The login then
     * completes on reply 25 instead of here.
     */
    private void continueLogin() {
        if ("1".equals(mobileApp.qqAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            mobileApp.isTradeLogin = true;
            onLoginSuccess();
            saveLoginTime();
            finish();
        }
    }

    /**
     * Splits the "login" section into options: "|" separates entries and "," separates fields.
     * Account types take field 1 as label and field 2 as type; verification modes take field 3 as
     * type. Both arrays are rebuilt from scratch on each call. It runs both from showBroker and
     * from initListener, so the labels follow the broker's configuration.
     */
    private void loadAccountConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        String accountTypeStr = tradeCfg.getValue("login", "账号类型", "");
        String safeTypeStr = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        DebugLog.logInfo(LOG_TAG, "账号类型:" + accountTypeStr);
        DebugLog.logInfo(LOG_TAG, "安全方式:" + safeTypeStr);

        //账号类型
        String[] typeAccount = accountTypeStr.split("\\|");
        authCodeOptions.clear();

        accountTypeOptions.clear();
        if (typeAccount.length > 0) {
            for (int i = 0; i < typeAccount.length; i++) {

                TypeOption option = new TypeOption();
                option.label = StringUtils.extractToken(typeAccount[i], 1, ',');
                option.type = StringUtils.parseIntAtIndex(typeAccount[i], 2, ',');
                StringUtils.parseIntAtIndex(typeAccount[i], 3, ',');
                accountTypeOptions.put(i, option);
            }
        }

        // A stored choice wins; otherwise the first configured account type is the default.
        int accountTypeValue = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (accountTypeValue == -1) {
            accountTypeValue = accountTypeOptions.get(0).type;
        }

        // Type 7 is shown as a customer number; every other type is shown as a fund account.
        if (accountTypeValue == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = accountTypeValue;

        String[] typeAuth = safeTypeStr.split("\\|");
        if (typeAccount.length > 0) {
            for (int i = 0; i < typeAuth.length; i++) {

                TypeOption option = new TypeOption();
                option.label = StringUtils.extractToken(typeAuth[i], 1, ',');
                option.type = StringUtils.parseIntAtIndex(typeAuth[i], 3, ',');
                StringUtils.parseIntAtIndex(typeAuth[i], 2, ',');
                authCodeOptions.put(i, option);
            }
        }

        updateAuthCodeView();
    }

    // 保持账号
    private void saveAccountToStore() {
        for (int n = 0; n < app.COUNTQQ + 1; n++) {
            Account savedAccount = AccountStore.loadAccount(gson, accountStore, "QQ_Account" + n);

            if (savedAccount == null) {
                continue;
            }

            if (TextUtils.equals(savedAccount.accName, accountName)) {
                AccountStore.removeAccount(accountStore, "QQ_Account" + n);
                break;
            }
        }
        saveAccountInfo();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Chooses the verification mode: the stored "auth_code_qq" value, else the first option. A
     * single configured option overrides the stored value. With several options the button label
     * is taken from the matching type and keeps its text if none match. With no options, safeType
     * keeps its previous value.
     */
    private void updateAuthCodeView() {

        if (authCodeOptions.size() > 0) {
            int prvAuthCode = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (prvAuthCode == -1) {
                prvAuthCode = authCodeOptions.get(0).type;
            }
            if (authCodeOptions.size() == 1) {
                prvAuthCode = authCodeOptions.get(0).type;
                if (authCodeOptions.get(0).type == 0) {// 只有验证码一种并且为 验证码时
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCheckButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);// 密码隐藏
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    authCheckButton.setText(authCodeOptions.get(0).label);
                }
            } else {
                for (int i = 0; i < authCodeOptions.size(); i++) {
                    if (authCodeOptions.get(i).type == prvAuthCode) {
                        authCheckButton.setText(authCodeOptions.get(i).label);
                        break;
                    }
                }
                if (prvAuthCode == 0) {// 上次选择验证码
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);// 密码隐藏
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }

            }
            safeType = prvAuthCode;
        }
    }

    // 保存登录记录时间
    private void saveLoginTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = simpleDateFormat.format(new Date());
        DebugLog.logError("当前时间：" + date);
        app.spUtils.putEncryptedString("login_time_qq", "" + date);
    }

    private void saveAccountInfo() {
        // The counter is bumped before the write, so the new record takes the next free slot
        // number.
        ++app.COUNTQQ;
        Account account = new Account();
        account.accName = accountName;
        account.accPwd = tradePwd;

        // Keeps each shareholder code from the login reply with the account.
        for (AccountInfo.StockHolderInfo info : app.qqAccountInfo.gdzhList) {
            String code = info.gdzh;

            Shares shares = new Shares();
            shares.shaName = code;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, accountStore, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * Lists stored addresses and labels each item with field 2 of its "|" entry, marking the
     * current server and preselecting it. Picking an item reconnects to that one address only.
     * Does nothing when no addresses are stored.
     */
    private void showAddressDialog() {
        List<String> addresses = app.spUtils.getStringList("addr_trade_qq");
        String currentAddress = app.mConnectAddress.qqAddress;

        if (addresses == null || addresses.size() < 1) {
            return;
        }

        List<String> list = new ArrayList<>();
        int position = 0;
        int i = 0;
        for (String address : addresses) {
            String itemName = StringUtils.extractToken(address, 2, '|');
            if (TextUtils.equals(address, currentAddress)) {
                position = i;
                itemName += " (当前连接服务器)";
            }
            list.add(itemName);
            i++;
        }

        addressSelecting = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(list, position, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String item, int position) {
                List<String> selectedAddress = new ArrayList<>();
                selectedAddress.add(addresses.get(position));
                DebugLog.logInfo("address==选择==>" + selectedAddress.get(0));
                connectTrade(selectedAddress);
                addressSelecting = false;
            }
        });
        // Cleared on dismissal too, so an abandoned chooser does not keep blocking error dialogs.
        dialog.setOnDismissListener(d -> addressSelecting = false);
        dialog.show();
    }

    private void showModifyPwdDialog() {
        final View dialogView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(dialogView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                modfiyPwd(dialogView);
            }
        });
        dialog.show();
    }

    /**
     * All three fields must be non-empty and the new value must match the confirmation before
     * type-4 change request is sent. The result arrives as reply 25 in onMessage.
     */
    public void modfiyPwd(View view) {
        EditText curPwd = view.findViewById(R.id.et_pwd);
        EditText newPwd = view.findViewById(R.id.et_newPwd);
        EditText confirmPwd = view.findViewById(R.id.et_confirmPwd);
        String password = curPwd.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newStr = newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newStr)) {
            showToastMessage("请输入新密码");
            return;
        }
        String confirmStr = confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmStr)) {
            showToastMessage("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newStr, confirmStr)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }

        commandPwd = newStr;
        modifyPassword(password, newStr, 4);
    }

    /**
     * Any cancelled child finishes this screen, including the SMS check from initData (request 1)
     * and agreement signing (request 100). Code 577 carries an account chosen in the account
     * manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            savedAccount = data.getStringExtra("account_qq_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        } else if (requestCode == 100 && resultCode == RESULT_OK) {
            continueLogin();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Checks run in order: network, account, password, then captcha. accountName comes from
        // fallbackIfMasked, which is given the typed text and savedAccount, so a masked prefill
        // can still log in.
        if (id == R.id.btn_login_trade) {
            String userStr = accountEdit.getText().toString().trim();
            tradePwd = pwdEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }

            if (TextUtils.isEmpty(userStr)) {
                showToastMessage("输入账户不能为空！");
                return;
            }

            accountName = StringUtils.fallbackIfMasked(userStr, savedAccount);

            if (TextUtils.isEmpty(tradePwd)) {
                showToastMessage("输入密码不能为空！");
                return;
            }

            if (!checkAuthCode()) {
                return;
            }

            // Without the phone-state permission, the request is made and the connection waits for
            // onRequestPermissionsResult code 122. With it, the identifiers are read and the
            // connection starts here.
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


        } else if (id == R.id.layout_loginqq_on) {
            // A fresh popup is built on each click, so the isShowing check always sees a new one.
            // The picked minute value is stored encrypted and in app.ProgressTimeQQ.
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
        } else if (id == R.id.tv_back) {
            setCancelResult();
            finish();

        } else if (id == R.id.iv_user) {
            Intent intent = new Intent(HuaAnLoginForQQActivity.this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);

        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();

        } else if (id == R.id.iv_accType) {
            DebugLog.logInfo(LOG_TAG, "点击选择账号类型" + accountTypeOptions.size());
            // With one option or none there is nothing to choose, so the chooser is skipped.
            if (accountTypeOptions.size() <= 1) {
                return;
            }
            showAccountTypeChooser(accountTypeOptions);

        } else if (id == R.id.bt_check) {
            if (authCodeOptions.size() <= 1) {
                return;
            }
            showAuthCodeChooser(authCodeOptions);

        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and recording of this screen while passwords are typed.
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            // 启动登录页屏幕不能截图
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Runs on the main thread because it updates views. It saves the broker code and name, so
     * initBrokers can restore them next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokers = event.getBrokers();
        if (brokers == null) {
            return;
        }
        showBroker(brokers);
        app.spUtils.putInt("brokers_code", brokers.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokers.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 122: {
                // Both outcomes connect; a denial only swaps the identifiers for fixed
                // placeholders or empty strings.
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

                    //没权限也照样交易登录
                    connectTrade(addressList);
                }
            }
        }
    }

    /**
     * Uses the views found in initParams, so that must run first. initBrokers may already have
     * loaded the configuration through showBroker. loadAccountConfig runs again here so the labels
     * exist even when no broker step applies.
     */
    @Override
    protected void initListener() {
        initBrokers();
        loadAccountConfig();
        titleView.setText(R.string.ql_option_trade_login);
        String savedAccountZjzh = getIntent().getStringExtra("account_qq_zjzh");

        // An extra from the caller wins; otherwise the remembered account, except for fromPage 3,
        // which starts blank.
        if (TextUtils.isEmpty(savedAccountZjzh)) {
            savedAccountZjzh = fromPage == 3 ? "" : app.spUtils.getString2("account_qq");
        }

        savedAccount = savedAccountZjzh;
        accountEdit.setText(StringUtils.maskMiddle(savedAccountZjzh));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());

        // A stored duration overrides the app default and is copied back into app.ProgressTimeQQ.
        String progress = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progress)) {
            minuteView.setText(progress + "分钟");
            app.ProgressTimeQQ = progress;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }

        // The captcha row is shown only when authCodeMode is 1, and a first code is drawn then.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_qq"), app.spUtils.getString2("select_addr_trade_qq"));
    }

    /**
     * findViewById only finds views after initData has set the content view, so this must run
     * after it. Authcode mode defaults to 0, which keeps the captcha row hidden.
     */
    @Override
    protected void initParams() {
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIconView = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        pwdEdit = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        loginQqLayout = findViewById(R.id.layout_loginqq_on);
        minuteView = findViewById(R.id.tv_loginqq_minute);
        userIconView = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeIcon = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);
        accountStore = PreferenceHelper.getInstance(this);
        // Restores the slot counter used by saveAccountToStore.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        authCheckButton = findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountTextWatcher);
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIconView.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * Only configuration qsdm 0 uses a chosen broker; any other value returns and leaves the
     * broker row alone. A stored non-zero broker code is restored through showBroker, which also
     * rebuilds the address list.
     */
    public void initBrokers() {
        int companyType = iniFile.getInt("login", "qsdm", -1);
        if (companyType != 0) {
            return;
        }

        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            showBroker(app.mBrokersInfo);

        } else {
            brokerNameView.setText("请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);
        if (null == app.mBrokersInfo || !app.isGpLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // With the SMS switch on and no phone number stored, the phone check opens first; a cancel
        // there closes this screen through onActivityResult.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1 &&
                TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
            Intent intent = new Intent(this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }


        setContentView(R.layout.ql_activity_login_qq);
        mobileApp = QlMobileApp.getInstance();
    }

    /**
     * Clears addressSelecting, builds the connection from the given addresses and routes its
     * messages to this activity. A connection that is already open gets a handshake instead of a
     * new connect. A null connection means no address was usable.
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
        DebugLog.logInfo(LOG_TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.sendHandshake("20090514.01");
        }
    }

    /**
     * Both requests carry the fund account and password from the login reply plus the protocol
     * index. This one sends queryRiskPaper, whose reply 39 opens the test screen.
     */
    private void submitRiskAnswers(String protocolIndex) {
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        AccountInfo.BasicInfo moreInfo = mobileApp.qqAccountInfo.mBasicInfo;
        sdxInfo.zjzh = moreInfo.ZJZH;
        sdxInfo.tradePwd = moreInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        mobileApp.mTradeqqNet.queryRiskPaper(sdxInfo);
    }

    /**
     * Sends queryRiskAnswers; reply 37 attaches the choices to riskQuestions.
     */
    private void requestRiskQuestions(String protocolIndex) {
        mobileApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        AccountInfo.BasicInfo moreInfo = mobileApp.qqAccountInfo.mBasicInfo;
        sdxInfo.zjzh = moreInfo.ZJZH;
        sdxInfo.tradePwd = moreInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        mobileApp.mTradeqqNet.queryRiskAnswers(sdxInfo);
    }

    /**
     * Any open error dialog is closed first so only one is on screen. OK opens the server chooser
     * so the user can try another address. Failures while building the dialog are logged, not
     * thrown.
     */
    private void showErrorDialog(String msg) {
        if (addressSelecting) {
            return;
        }
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(this, "提示", msg, null, true);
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
            DebugLog.logError(LOG_TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * 修改密码
     */
    private void modifyPassword(String oldPwd, String newPwd, int pwdType) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean modifyPwdBean = new ModfiyPwdBean();
        AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
        modifyPwdBean.zjzh = basicInfo.ZJZH;
        modifyPwdBean.tradePwd = basicInfo.PassWord;
        modifyPwdBean.pwd = oldPwd;
        modifyPwdBean.newPwd = newPwd;
        modifyPwdBean.pwdType = pwdType;
        app.mTradeqqNet.modifyPassword(modifyPwdBean);
    }

    /**
     * 处理接收到的消息
     */
    @Override
    public void onMessage(Message msg) {
        // Message 100 carries progress codes in arg1; 106, 102 and 204 are failure paths that
        // close the loading view. Each failure path draws a new captcha code unless it returns
        // early.
        switch (msg.what) {
            case 100:
                // arg1 0 reads the fields again and sends the login request; arg1 1 means the
                // login was accepted.
                if (msg.arg1 == 0) {
                    tradePwd = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    loginTrade(accountName, tradePwd, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    // Copies the mode, type and passwords into the shared account info, which
                    // later requests such as modifyPassword and the risk queries read.
                    AccountInfo.BasicInfo mBasicInfo = app.qqAccountInfo.mBasicInfo;
                    mBasicInfo.safeType = safeType;
                    mBasicInfo.accountType = accountType;
                    mBasicInfo.PassWord = tradePwd;
                    mBasicInfo.CommandPassWord = commandPwd;

                    // With this flag set, the login passes through the account hint and
                    // checkRiskInfo; otherwise it goes straight to continueLogin.
                    if (mobileApp.qqSdxEnable) {
                        String accountHint = mobileApp.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", accountHint);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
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
                        continueLogin();
                    }

                } else if (msg.arg1 == 25) { // 口令修改成功
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isTradeLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    finish();

                } else if (msg.arg1 == 36) { // 取试题信息
                    DebugLog.logError(LOG_TAG, "handlerRecvMsg: 取试题信息成功");
                    // Each record becomes a question numbered from 1 in record order. Example: the
                    // third record gets orderNum 3 and a title prefixed "3、".
                    RecordSet set = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    int count = set.getCount();
                    for (int i = 0; i < count; i++) {
                        set.moveTo(i);
                        int questNo = set.getLength(682);
                        String title = set.getText(685);
                        int type = set.getLength(683);
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questNo;
                        data.orderNum = i + 1;
                        data.questType = type;
                        data.title = data.orderNum + "、" + title;
                        riskQuestions.add(data);
                    }
                    requestRiskQuestions(protocolIndex);
                } else if (msg.arg1 == 37) {  //取取答案信息
                    DebugLog.logError(LOG_TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet set = (RecordSet) msg.obj;
                    int count = set.getCount();
                    for (int i = 0; i < count; i++) {
                        set.moveTo(i);
                        String choice = set.getText(687);
                        // Choices are matched to questions by question number; a choice whose
                        // number is not in the list is dropped.
                        RiskCheckData data = RiskCheckData.getDataFromQuestNo(set.getLength(682), riskQuestions);
                        if (data != null) {
                            data.chooseItem.add(choice);
                        }
                    }
                    submitRiskAnswers(protocolIndex);
                } else if (msg.arg1 == 39) { // 取试卷信息
                    DebugLog.logError(LOG_TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet set = (RecordSet) msg.obj;
                    String title = set.getText(693);
                    try {
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle args = new Bundle();
                        args.putString("paper_title", title);
                        args.putString("protical_index", protocolIndex);
                        args.putInt("from_where", 1);
                        // The list is passed as Serializable, so the receiving screen gets its own
                        // copy.
                        args.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(args);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 106:
                dismissLoading();
                app.isTradeLogin = false;
                // arg1 1 is a connection failure, which gets the dialog with the server chooser;
                // other failures show the server text if any.
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");

                } else {
                    if (msg.obj instanceof String) {
                        showToastMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;

            case 102:
                if (msg.obj instanceof String) {
                    // isSubHandError is inherited; when set, the error text is not shown.
                    if (!isSubHandError) {
                        String ErrorMessage = (String) msg.obj;
                        // With broker code 34 and the bound-machine message, the login is sent
                        // once more with safeType 1. Once safeType is 1 the check fails, so it
                        // cannot loop.
                        if (iniFile.getInt("login", "qsdm", 0) == 34
                                && ErrorMessage.contains("您的账户已做过机器绑定") && safeType != 1) {
                            DebugLog.logError("您的账户已做过机器绑定");
                            safeType = 1;
                            loginTrade(accountName, tradePwd, accountType);
                            return;
                        }
                        dismissLoading();
                        if (ErrorMessage.contains("连接交易服务器失败")) {
                            showErrorDialog("连接交易服务器失败!");
                            return;
                        } else if (errorDialog == null || !errorDialog.isShowing()) {
                            showToast((String) msg.obj);
                        }
                    }
                }
                refreshAuthCode();
                break;

            case 204:
                dismissLoading();
                // Tells a server failure, which offers the chooser, apart from a missing network.
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }

                refreshAuthCode();
                break;

            default:
                break;
        }
    }

    /**
     * Counts matches, overlaps included, by searching again one position past each hit; the -2
     * start makes the first search begin at 0. Example: "a|b|" finds "|" at 1 and 3, then -1, and
     * returns 2. An empty string gives 0.
     */
    private int countOccurrences(String str, String subStr) {
        int index = -2;
        int count = 0;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = str.indexOf(subStr, index + 1);
            if (index != -1) {
                count++;
            }
        }

        return count;
    }

    /**
     * Preselects the entry for the current safeType, or 0 if none matches. A pick is saved to
     * "auth_code_qq" and set up at once, and captcha mode draws a new code.
     */
    private void showAuthCodeChooser(final SparseArray<TypeOption> options) {
        String[] selections = new String[options.size()];
        int position = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == safeType) {
                position = i;
            }
            selections[i] = options.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(selections, position, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                app.spUtils.putInt("auth_code_qq", options.get(position).type);
                safeType = options.get(position).type;

                if (options.get(position).type == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);// 密码隐藏
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }

                authCheckButton.setText(item);
            }
        });
        dialog.show();
    }

    /**
     * Same pattern for account type: preselects the current type, then saves the pick to
     * "account_type_qq" and updates the label, with type 7 as a customer number.
     */
    private void showAccountTypeChooser(final SparseArray<TypeOption> options) {
        String[] selections = new String[options.size()];
        int position = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == accountType) {
                position = i;
            }
            selections[i] = options.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(selections, position, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                app.spUtils.putInt("account_type_qq", options.get(position).type);
                accountType = options.get(position).type;
                if (options.get(position).type == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }


    /**
     * 登录交易服务器
     */
    public void loginTrade(final String userStr, final String pass, final int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                sendTradeLogin(userStr, pass, accountType, ip);
            }
        });
    }

    /**
     * 登录信息
     */
    private void sendTradeLogin(String userStr, String pwd, int type, String ip) {
        DebugLog.logInfo(LOG_TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);

        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = type;
        tradeLoginBean.att = 6;
        tradeLoginBean.market = 0;
        tradeLoginBean.account = userStr;
        tradeLoginBean.tradePwd = pwd;
        tradeLoginBean.phone = app.spUtils.getString2("phone");
        tradeLoginBean.ip = ip;
        tradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(HuaAnLoginForQQActivity.this);
        tradeLoginBean.imei = app.IMEI;
        tradeLoginBean.imsi = app.IMSI;
        tradeLoginBean.iccid = app.ICCID;
        tradeLoginBean.lineNumber = app.LINENUMBER;
        tradeLoginBean.version = "V5.4.0.63(20210309)";
        tradeLoginBean.code_yyb = app.yybCode;
        tradeLoginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;

        // 验证码方式
        if (safeType == 4) {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = "";
        }
        tradeLoginBean.fileVersion = app.fileVersion;
        app.mTradeqqNet.login(tradeLoginBean);
        mobileApp.spUtils.putEncryptedString("qqlogin_info",
                new Gson().toJson(tradeLoginBean));
    }

    /**
     * The icon is looked up as "appicon_" plus the broker code, falling back to the default icon
     * when no resource exists. Addresses come from the stored "addr_list" and from the bundled
     * brokers.cfg. Only entries naming this broker and not containing "股票" are kept.
     */
    private void showBroker(BrokersInfo brokersInfo) {
        brokerNameView.setText(brokersInfo.qsName);

        app.mBrokersInfo = brokersInfo;
        String iconName = "appicon_" + brokersInfo.qsdm;
        int imgId = getResources().getIdentifier(iconName, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(LOG_TAG, "imgId:" + imgId);
        brokerIconView.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        HashSet<String> uniqueAddress = new HashSet<>();
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(LOG_TAG, "serverAddrList=" + serverAddrList);
            int count = countOccurrences(serverAddrList, "|");  //连接服务器地址数量
            // Reads keys addr1..addrN, with N being the number of "|" in the text, and stops at
            // the first missing key.
            for (int i = 1; i <= count; i++) {
                String serveraddr = com.sellalia.utils.StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serveraddr)) {
                    break;
                }

                if (serveraddr.contains(brokersInfo.qsName) && !serveraddr.contains("股票")) {
                    DebugLog.logInfo(LOG_TAG, "serveraddr:" + serveraddr);
                    uniqueAddress.add(serveraddr);
                }
            }
        }


        IniFile addrCfg = new IniFile();
        String addressContext = addrCfg.readAsset(appContext, "brokers.cfg");
        addrCfg.parse(addressContext);
        String addrList = addrCfg.getValue("addr_list", "add", "");
        DebugLog.logInfo(LOG_TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");

        for (int i = 1; i <= count; i++) {
            String addrStr = com.sellalia.utils.StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addrStr)) {
                break;
            }
            if (addrStr.contains(brokersInfo.qsName) && !addrStr.contains("股票")) {
                DebugLog.logInfo(LOG_TAG, "localaddr:" + addrStr);
                uniqueAddress.add(addrStr);
            }
        }

        // The HashSet drops duplicates, so the stored list has no fixed order.
        List<String> list = new ArrayList<>();
        list.addAll(uniqueAddress);

        for (String address : list) {
            DebugLog.logInfo(LOG_TAG, "Final addr--->" + address);
        }

        app.spUtils.putStringList(list, "addr_trade_qq");
        addressList = filterAddresses(list, app.spUtils.getString2("select_addr_trade_qq"));

        // The trade configuration is reloaded after the broker changes, so the account-type and
        // verification options come from it.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadAccountConfig();
    }

    /**
     * Returns a one-item list holding the first address that contains the saved selection. With no
     * selection or no match it returns the input list itself, not a copy. Example: a selection "B"
     * over ["A|x", "B|y"] returns ["B|y"].
     */
    private List<String> filterAddresses(List<String> addresses, String selectedAddress) {
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(selectedAddress)) {
            for (String address : addresses) {
                if (address.contains(selectedAddress)) {
                    list.add(address);
                    break;
                }
            }

        }

        if (list.size() == 0) {
            return addresses;
        }
        return list;
    }

    /**
     * One configured choice: the label shown in dialogs and the numeric type sent to the server.
     */
    private class TypeOption {
        public String label = "";
        public int type;
    }

}
