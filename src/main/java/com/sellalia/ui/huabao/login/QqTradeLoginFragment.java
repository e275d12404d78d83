package com.sellalia.ui.huabao.login;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import trade.protocol.RecordSet;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseFragment;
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
import com.sellalia.login.RiskCheckData;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.CallbackUtil;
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
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the click listener for the login button, duration row, account manager icon, captcha
 * image, account-type and safety-type buttons and clear text; every request method installs this
 * fragment's handler on app.mTradeqqNet before sending, and the replies are handled in
 * handleResultMessage.
 */
public class QqTradeLoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = QqTradeLoginFragment.class.getSimpleName();

    private EditText etAccount, etPwd, etAuthCode;
    private TextView tvClear;
    private ImageView ivUser, ivBrokerIcon, ivAuthCode;
    private TextView tvBrokerName, tvAccType, tvLoginMinute;
    private Button btnLogin, btnCheck;
    private LinearLayout loginQqLayout;
    private RelativeLayout authCodeLayout;
    private LoginProgressPopup loadingPopup;
    /**
     * Loaded lazily by initAccountTypes and replaced by updateBrokerInfo after the app
     * configuration is reset, so option lists always follow the current broker.
     */
    private IniFile tradeConfig = null;
    /**
     * Server addresses handed to loginTrade; filterAddresses narrows it to the single entry
     * matching the saved server choice, or keeps the whole list.
     */
    private List<String> addrList;
    /**
     * accName is what gets logged in and saved; zjzh holds the unmasked account behind the masked
     * text in etAccount; commandPwd is either the code typed at login or the new code from
     * modfiyPwd.
     */
    private String accName, tradePwd, zjzh, commandPwd;
    private String authCode;
    /**
     * Taken from QQBIniURL in showRiskInfo and reused by every risk questionnaire request and
     * passed to RiskCheckActivity.
     */
    private String protocolIndex;
    /**
     * Numeric type of the chosen account option; 7 switches the label to 客户号, anything else shows
     * 资金账号.
     */
    private int accountType;
    /**
     * Type of the chosen safety option: 0 means the local captcha checked by validateAuthCode, 4
     * sends the typed code as safePwd; case 102 may switch it to 1 and retry.
     */
    private int safeType;
    /**
     * Stays -1 until findViews reads LoginAuthCode/authcode; only 1 shows the captcha row and
     * enables the captcha check.
     */
    private int authCodeMode = -1;
    /**
     * While true, showErrorDialog does nothing, so a connection error cannot stack a second dialog
     * over the server chooser.
     */
    private boolean addrDialogShowing;
    public Gson gson = new Gson();
    public PreferenceHelper accountCache;

    private DialogUtils dialogUtils;//连接失败提示框

    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();
    /**
     * Both arrays are keyed 0..n-1 in configuration order, so get(i) by position is valid for
     * every i below size().
     */
    private SparseArray<AccountOption> accountOptions = new SparseArray<>();
    private SparseArray<AccountOption> authOptions = new SparseArray<>();
    /**
     * Filled by status 36, given answer choices by status 37, and passed to RiskCheckActivity by
     * status 39 as an ArrayList cast to Serializable.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    /**
     * When SmsSwitch/switch is 1 and no phone is stored, AuthCodeActivity is started with request
     * code 1 before the layout id is returned; if it comes back RESULT_CANCELED, onActivityResult
     * closes the host activity.
     */
    @Override
    public int getLayoutId() {
        if (1 == app.getMIniFile().getInt("SmsSwitch", "switch", 0)) {
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_qq;
    }

    /**
     * Binds the views and listeners; it must run before initAdapter, which reads authCodeMode and
     * writes into these views.
     */
    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        tvBrokerName = rootView.findViewById(R.id.tv_qs);
        ivBrokerIcon = rootView.findViewById(R.id.iv_qsicon);
        etAccount = rootView.findViewById(R.id.et_user);
        etPwd = rootView.findViewById(R.id.et_pwd);
        tvAccType = rootView.findViewById(R.id.tv_type);
        btnLogin = rootView.findViewById(R.id.btn_login_trade);
        loginQqLayout = rootView.findViewById(R.id.layout_loginqq_on);
        tvLoginMinute = rootView.findViewById(R.id.tv_loginqq_minute);
        ivUser = rootView.findViewById(R.id.iv_user);
        etAuthCode = rootView.findViewById(R.id.et_authCode);
        ivAuthCode = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        tvClear = rootView.findViewById(R.id.tv_clear);
        accountCache = PreferenceHelper.getInstance(context);
        // Restores the count of saved-account slots that saveAccountCache scans and extends.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        btnCheck = rootView.findViewById(R.id.bt_check);
        etAccount.addTextChangedListener(clearTextWatcher);
        bindListeners();
    }

    public void initBrokers() {
        // Everything here runs only when login/qsdm in the main config is 0; the -1 default skips
        // broker restoring and the broker chooser entirely.
        if (app.getMIniFile().getInt("login", "qsdm", -1) == 0) {
            // A nonzero saved broker code rebuilds a BrokersInfo from storage and runs
            // updateBrokerInfo, which also reloads addresses and option lists.
            if (app.spUtils.getInt("brokers_code") != 0) {
                app.mBrokersInfo = new BrokersInfo();
                app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
                updateBrokerInfo(app.mBrokersInfo);
            } else {
                tvBrokerName.setText("请选择券商");
            }
            rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

            // The account row opens the broker chooser unless a broker is already set and
            // app.isGpLogin is true.
            if (app.mBrokersInfo == null || !app.isGpLogin) {
                rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }
    }

    protected void bindListeners() {
        btnLogin.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivAuthCode.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        btnCheck.setOnClickListener(this);
        tvClear.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:
                // The account is read before the network check but only used after it; the
                // password is stored in the field so later steps reuse it.
                String accountStr = etAccount.getText().toString().trim();
                tradePwd = etPwd.getText().toString().trim();

                // 先检查网络，在检查参数
                if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                    // With no network only this dialog appears; input checks, captcha check,
                    // permission request and login are all skipped.
                    showMessageDialog("请检查网络是否连接!");
                } else if (TextUtils.isEmpty(accountStr)) {
                    showToast("输入账户不能为空！");
                    return;
                } else {
                    // accName comes from StringUtils.fallbackIfMasked with the typed text and
                    // zjzh, the raw account saved when the field was filled with a masked value.
                    accName = com.sellalia.utils.StringUtils.fallbackIfMasked(accountStr, zjzh);
                    if (TextUtils.isEmpty(tradePwd)) {
                        showToast("输入密码不能为空！");
                        return;
                    } else if (!validateAuthCode()) {
                        return;
                    }

                    // 检查系统相关权限
                    if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Without the permission the login is not started here;
                        // onRequestPermissionsResult for request code 122 logs in whether it is
                        // granted or not.
                        DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                        requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE},
                                122);
                    } else {
                        DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                        // Device identifiers are kept on the app object and later copied into
                        // TradeLoginBean by sendLoginRequest.
                        app.IMEI = DeviceInfoUtil.getImei(getActivity());
                        app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                        app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                        app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                        // loginTrade only connects; the login request itself is sent when
                        // handleResultMessage receives what 100 with status 0.
                        loginTrade(addrList);
                    }
                }
                break;
            case R.id.layout_loginqq_on:
                // 选择登录时长
                loadingPopup = new LoginProgressPopup(getActivity(), 0);
                loadingPopup.setAnimationStyle(R.style.PopupAnimation);
                if (loadingPopup.isShowing()) {
                    loadingPopup.dismiss();
                } else {
                    // The popup's listener receives the chosen duration text, e.g. "30" becomes
                    // "30分钟" in tvLoginMinute.
                    loadingPopup.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    loadingPopup.isShowing();
                    loadingPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String time) {
                            tvLoginMinute.setText(time + "分钟");
                            // Stored encrypted under ProgressTimeQQ_progress so initAdapter shows
                            // the same duration next time, and mirrored into app.ProgressTimeQQ.
                            app.spUtils.putEncryptedString("ProgressTimeQQ_progress", time);
                            app.ProgressTimeQQ = time;
                        }
                    });
                }
                break;
            case R.id.iv_user:
                // Request code 0; a result code of 577 carries the picked account in
                // account_qq_zjzh, handled in onActivityResult.
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 13);
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                DebugLog.logInfo(TAG, "点击选择账号类型" + accountOptions.size());
                // A chooser with one or no option would offer nothing, so the click is ignored;
                // the safety-type button follows the same rule.
                if (accountOptions.size() <= 1) return;
                showAccountTypeDialog(accountOptions);
                break;
            case R.id.bt_check:
                if (authOptions.size() <= 1) return;
                showAuthTypeDialog(authOptions);
                break;
            case R.id.tv_clear:
                etAccount.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * 根据输入内容显示或隐藏清空按钮
     */
    TextWatcher clearTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                tvClear.setVisibility(View.VISIBLE);
            } else {
                tvClear.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Attached only in initBrokers; the broker picked there comes back through the BrokersEvent
     * handler, not through an activity result.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_account:
                    startActivity(new Intent(context, QLSelectBrokersActivity.class));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 如果safeType != 0 则不需要检验验证码，直接返回true； 如果验证码相符返回true
     */
    private boolean validateAuthCode() {
        // The input is checked only when safeType is 0 and authCodeMode is 1; for example safeType
        // 4 or authCodeMode 0 passes straight through. authCode is set because initAdapter calls
        // refreshAuthCode whenever authCodeMode is 1. A wrong entry draws a new code, so each
        // retry faces a fresh captcha; the comparison is case-sensitive.
        if (safeType == 0) {
            String authCodeInput = etAuthCode.getText().toString().trim();
            if (authCodeMode == 1) {
                if (authCodeInput.length() < 1) {
                    showMessageDialog("请输入验证码!");
                    return false;
                } else {
                    if (authCode.equals(authCodeInput) != true) {
                        showMessageDialog("验证码不正确!");
                        refreshAuthCode();
                        return false;
                    }
                }
            }
        }

        return true;
    }

    private void refreshAuthCode() {
        // Four characters are generated and drawn as the captcha image; authCode keeps the text
        // that validateAuthCode compares against.
        authCode = authCodeGenerator.generateCode(4);
        ivAuthCode.setBackgroundDrawable(authCodeGenerator.createCaptchaImage(authCode));
        authCodeGenerator.createCaptchaImage(authCode).getBitmap().recycle();
        // In debug builds the field is prefilled with the code when the captcha method is active;
        // otherwise any stale input is cleared.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                etAuthCode.setText(authCode);
            }
        } else {
            etAuthCode.setText("");
        }
    }

    /**
     * A loginType of "1" from the server requires a new command code first; that path finishes
     * through status 25 in handleResultMessage instead of here.
     */
    private void goNextAfterLogin() {
        if ("1".equals(app.qqAccountInfo.mBasicInfo.loginType)) {
            // 需要修改密码
            showModifyPwdDialog();
        } else {
            // onLoginDone runs before saveLoginTime and the activity finishing, so the account is
            // saved and LoginEvent posted while the fragment is still attached.
            app.isTradeLogin = true;

            // 登录成功
            onLoginDone();
            //保存登录的时间
            saveLoginTime();
            getActivity().finish();
        }
    }

    /**
     * Reads two '|'-separated lists from the login section: 账号类型 for account types and 安全方式 for
     * safety methods, each entry a comma-separated record parsed by StringUtils helpers. An empty
     * value still yields one option, because splitting "" gives a single empty string; two entries
     * yield keys 0 and 1. Account labels come from token 1 and types from token 2, while safety
     * labels come from token 1 and types from token 3.
     */
    private void initAccountTypes() {
        if (tradeConfig == null) tradeConfig = app.getTradeCfg();
        String accountType = tradeConfig.getValue("login", "账号类型", "");
        String authCode = tradeConfig.getValue("login", "安全方式", "");
        app.fileVersion = tradeConfig.getValue("base", "ver", "");
        DebugLog.logInfo(TAG, "账号类型:" + accountType);
        DebugLog.logInfo(TAG, "安全方式:" + authCode);
        String[] accountTypes = accountType.split("\\|");
        accountOptions.clear();
        if (accountTypes.length > 0) {
            for (int i = 0; i < accountTypes.length; i++) {
                AccountOption option = new AccountOption();
                option.label = com.sellalia.utils.StringUtils.extractToken(accountTypes[i], 1, ',');
                option.type = com.sellalia.utils.StringUtils.parseIntAtIndex(accountTypes[i], 2, ',');
                com.sellalia.utils.StringUtils.parseIntAtIndex(accountTypes[i], 3, ',');
                accountOptions.put(i, option);
            }
        }
        // A -1 result falls back to the first configured type; a saved type is used even if the
        // current broker's list lacks it.
        int type = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (-1 == type) type = accountOptions.get(0).type;
        if (7 == type) {
            tvAccType.setText("账户类型(客户号)");
        } else {
            tvAccType.setText("账户类型(资金账号)");
        }
        this.accountType = type;
        // Safety options are rebuilt from scratch, then initAuthCodeType picks the active one, so
        // it must run after this loop.
        String[] authCodes = authCode.split("\\|");
        authOptions.clear();
        if (accountTypes.length > 0) {
            for (int i = 0; i < authCodes.length; i++) {
                AccountOption option = new AccountOption();
                option.label = com.sellalia.utils.StringUtils.extractToken(authCodes[i], 1, ',');
                option.type = com.sellalia.utils.StringUtils.parseIntAtIndex(authCodes[i], 3, ',');
                com.sellalia.utils.StringUtils.parseIntAtIndex(authCodes[i], 2, ',');
                authOptions.put(i, option);
            }
        }
        initAuthCodeType();
    }

    /**
     * 保存账号记录
     */
    private void saveAccountCache() {
        // Scans slots QQ_Account0 through QQ_Account{COUNTQQ} and removes the first slot already
        // holding this accName, so logging in again does not duplicate an account. Example:
        // COUNTQQ 2 scans slots 0, 1 and 2.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, accountCache, "QQ_Account" + i) != null &&
                    TextUtils.equals(AccountStore.loadAccount(gson, accountCache, "QQ_Account" + i).accName, accName)) {
                AccountStore.removeAccount(accountCache, "QQ_Account" + i);
                break;
            }
        }
        // saveAccountInfo increments COUNTQQ and writes the next slot, so with COUNTQQ 2 the
        // account lands in QQ_Account3 and 3 is persisted; removed slot numbers are not reused.
        saveAccountInfo();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * 初始化安全类型
     */
    private void initAuthCodeType() {
        // With no safety options, safeType keeps its previous value.
        if (authOptions.size() > 0) {
            int authType = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (-1 == authType) authType = authOptions.get(0).type;
            // A single option ignores the saved auth_code_qq choice and forces its own type; type
            // 0 hides the switch button and shows the captcha image, any other type shows the
            // button labelled with the option.
            if (authOptions.size() == 1) {
                authType = authOptions.get(0).type;
                if (authOptions.get(0).type == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    btnCheck.setVisibility(View.GONE);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btnCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请口令验证码");
                    etAuthCode.setText("");
                    btnCheck.setText(authOptions.get(0).label);
                }
            } else {
                // With several options the button shows the label of the option matching the saved
                // or default type; if none matches, the button text is left as it was.
                for (int i = 0; i < authOptions.size(); i++) {
                    if (authOptions.get(i).type == authType) {
                        btnCheck.setText(authOptions.get(i).label);
                        break;
                    }
                }
                if (authType == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    btnCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btnCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }
            }
            // safeType is updated only here, after the inputs are set up, so validateAuthCode and
            // sendLoginRequest use the same type the screen shows.
            this.safeType = authType;
        }
    }

    /**
     * 保存登录时间
     */
    private void saveLoginTime() {
        // Local time formatted as year-month-day hours:minutes:seconds, stored encrypted under
        // login_time_qq.
        String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        DebugLog.logError("当前时间：" + timeStr);

        app.spUtils.putEncryptedString("login_time_qq", "" + timeStr);
    }

    /**
     * 保存账号信息
     */
    private void saveAccountInfo() {
        // Incremented before writing, so the first save after a zero count goes to slot
        // QQ_Account1 and slot numbers only grow.
        app.COUNTQQ++;
        Account account = new Account();
        account.accName = accName;
        account.accPwd = tradePwd;
        // One Shares entry per stock-holder account in app.qqAccountInfo.gdzhList, which comes
        // from the completed login; the password is saved with the account name.
        for (AccountInfo.StockHolderInfo holder : app.qqAccountInfo.gdzhList) {
            String gdzh = holder.gdzh;
            Shares shares = new Shares();
            shares.shaName = gdzh;
            account.lst.add(shares);
        }

        AccountStore.saveAccount(account, gson, accountCache, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * 服务器对话框
     */
    private void showAddressDialog() {
        // Returns without showing anything when no server list is stored under addr_trade_qq.
        List<String> addrs = app.spUtils.getStringList("addr_trade_qq");
        String address = app.mConnectAddress.qqAddress;//已连接的地址，如果存在标识出来
        if (addrs == null || addrs.size() < 1) return;
        List<String> shrotItems = new ArrayList<>();
        int i = 0;
        int checkedItem = 0;
        for (String info : addrs) {
            String shortName = StringUtils.extractToken(info, 2, '|');
            // The entry equal to the currently connected address gets a marker and becomes the
            // preselected row; each label is token 2 of the '|'-separated entry.
            if (TextUtils.equals(info, address)) {
                shortName = shortName + " (当前连接服务器)";
                checkedItem = i;
            }
            shrotItems.add(shortName);
            i++;
        }
        addrDialogShowing = true;
        SingleChoiceDialog addrDialog = new SingleChoiceDialog(context);
        addrDialog.setDialogTitle("选择交易服务器");
        // Picking a row logs in against that single address only, so a failing server can be
        // bypassed.
        addrDialog.setData(shrotItems, checkedItem, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String label, int position) {
                List<String> addrs1 = new ArrayList<>();
                addrs1.add(addrs.get(position));
                DebugLog.logInfo("address==选择==>" + addrs1.get(0));
                loginTrade(addrs1);
                addrDialogShowing = false;
            }
        });
        // Cancelling the chooser also clears the flag, otherwise later connection errors would
        // never show their dialog.
        addrDialog.setOnDismissListener(d -> addrDialogShowing = false);
        addrDialog.show();
    }

    // 弹窗修改口令
    private void showModifyPwdDialog() {
        // The dialog's callback hands the inflated view to modfiyPwd, which reads the three
        // password fields from it.
        final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(context);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String s, int idx) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    // 修改密码
    public void modfiyPwd(View view) {
        // Checks old, new and confirmation fields in that order, toasting and stopping at the
        // first empty one; the new value must equal the confirmation.
        EditText et_oldPwd = view.findViewById(R.id.et_pwd);
        EditText et_newPwd = view.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = view.findViewById(R.id.et_confirmPwd);

        String pwd = et_oldPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = et_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Kept so status 25 can store the new command code in the account info once the server
        // accepts it; password type 4 is sent with the request.
        commandPwd = newPwd;
        modifyPwdRequest(pwd, newPwd, 4);
    }

    /**
     * The request code is not checked: a cancelled result from AuthCodeActivity or from
     * AccountManageActivity alike posts LoginEvent(0) and closes the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity context = getActivity();
        if (resultCode == Activity.RESULT_CANCELED) {
            EventBus.getDefault().post(new LoginEvent(0));
            context.finish();
        } else if (resultCode == 577) {
            // The raw account goes into zjzh while the field shows StringUtils.maskMiddle of it,
            // and the cursor is moved to the end of the masked text.
            zjzh = data.getStringExtra("account_qq_zjzh");
            etAccount.setText(com.sellalia.utils.StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh"))); /*QQ模块：在QQ账号输入框中，分别自动最多填入上次登录过的一个账号，结合帐户管理中的存储的账户ID*/
            etAccount.setSelection(etAccount.getText().toString().trim().length());
        }
    }

    /**
     * 券商选择结果
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent msg) {
        // Runs on the main thread for a broker picked in QLSelectBrokersActivity; a null broker is
        // ignored, otherwise code and name are saved so initBrokers can restore them.
        BrokersInfo info = msg.getBrokers();
        if (info == null) return;
        updateBrokerInfo(info);
        app.spUtils.putInt("brokers_code", info.qsdm);
        app.spUtils.putEncryptedString("brokers_name", info.qsName);
    }

    /**
     * Only the first grant result is read; a denial still logs in, sending marker strings for IMEI
     * and IMSI and empty strings for ICCID and line number.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 122: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(context);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(context);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(context);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(context);
                    loginTrade(addrList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    loginTrade(addrList);
                }
            }
            break;
            default:
        }
    }

    /**
     * Restores the screen state once views exist: broker, options, saved account, login duration,
     * captcha row and server list.
     */
    @Override
    public void initAdapter() {
        // initBrokers may already call updateBrokerInfo, which runs initAccountTypes itself; the
        // following call then runs it again with the same configuration.
        initBrokers();
        initAccountTypes();
        // account_qq is written by onLoginDone, so the last logged-in account reappears masked
        // while zjzh keeps the real value.
        String account = app.spUtils.getString2("account_qq");
        if (!TextUtils.isEmpty(account)) {
            zjzh = account;
            etAccount.setText(com.sellalia.utils.StringUtils.maskMiddle(account));
            etAccount.setSelection(etAccount.getText().toString().trim().length());
        }
        //登录时长(分钟)
        String ProgressTime = app.spUtils.getString2("ProgressTimeQQ_progress");
        // A saved duration wins; otherwise the app's current ProgressTimeQQ is displayed
        // unchanged.
        if (!TextUtils.isEmpty(ProgressTime)) {
            tvLoginMinute.setText(ProgressTime + "分钟");
            app.ProgressTimeQQ = ProgressTime;
        } else {
            tvLoginMinute.setText(app.ProgressTimeQQ + "分钟");
        }

        // The captcha is drawn only in mode 1, which also guarantees authCode is set before
        // validateAuthCode compares it.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        addrList = filterAddresses(app.spUtils.getStringList("addr_trade_qq"), app.spUtils.getString2("select_addr_trade_qq"));
    }

    /**
     * 切换服务器：取第一个包含所选地址的条目，没有则返回全部地址
     */
    private List<String> filterAddresses(List<String> addr, String selected) {
        // Keeps only the first address containing the saved selection. Example: ["a|x", "b|y"]
        // with selected "b" gives ["b|y"]; an empty selection or no match returns the given list
        // itself, not a copy.
        List<String> filteredAddresses = new ArrayList<>();
        if (!TextUtils.isEmpty(selected)) {
            for (String address : addr) {
                if (address.contains(selected)) {
                    filteredAddresses.add(address);
                    break;
                }
            }
        }
        if (filteredAddresses.size() == 0) filteredAddresses = addr;
        return filteredAddresses;
    }

    /**
     * Counts matches by restarting indexOf one character after each hit, with -2 as the first-pass
     * marker so the search starts at 0. Example: "a|b|c" with "|" finds positions 1 and 3 and
     * returns 2; a string without the text returns 0.
     */
    private int countOccurrences(String str, String toFind) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) index = -1;
            index++;
            index = str.indexOf(toFind, index);
            if (index != -1) count++;
        }
        return count;
    }

    /**
     * 修改密码
     */
    private void modifyPwdRequest(String pwd, String newPwd, int pwdType) {
        // Reuses ZJZH and PassWord stored in the account info by status 1; the server's answer
        // comes back as what 100 with status 25.
        app.mTradeqqNet.setHandler(handler);
        final ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = pwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = pwdType;
        app.mTradeqqNet.modifyPwd(modfiyPwdBean);
    }

    /**
     * Dispatches replies: what 100 carries login and questionnaire steps in arg1, 102 and 106
     * carry error replies, and 204 a connection failure; the error cases draw a new captcha.
     */
    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 100: // 登录
                int status = msg.arg1;
                // Status 0 comes after loginTrade connects; password and command code are reread
                // from the fields before the login request is sent.
                if (status == 0) {
                    tradePwd = etPwd.getText().toString().trim();
                    commandPwd = etAuthCode.getText().toString().trim();

                    loginWithAccount(accName, tradePwd, accountType);
                } else if (status == 1) { // 登录成功
                    dismissLoading();

                    // 数据本地化处理
                    app.qqAccountInfo.mBasicInfo.safeType = safeType;
                    // Copying the chosen types and passwords into the account info lets later
                    // requests, such as password change and questionnaire queries, reuse them.
                    app.qqAccountInfo.mBasicInfo.accountType = accountType;

                    app.qqAccountInfo.mBasicInfo.PassWord = tradePwd;
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;

                    if (app.qqSdxEnable) {  //是否显示风险测评信息
                        // An account hint is shown first and its button leads to showRiskInfo;
                        // without a hint the risk step starts at once.
                        final String accountHint = app.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment accountHintDialog = SdxDialogFragment.newInstance(bundle);
                            accountHintDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton which) {
                                    accountHintDialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            accountHintDialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        goNextAfterLogin();
                    }
                } else if (status == 25) {
                    // Finishes the same way as goNextAfterLogin's normal path, after storing the
                    // new command code in the account info.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isTradeLogin = true;

                    // 登录成功
                    onLoginDone();
                    //保存登录的时间
                    saveLoginTime();
                    getActivity().finish();
                } else if (status == 36) { //取试题信息
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet record = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    int RecordCount = record.getCount();
                    for (int k = 0; k < RecordCount; k++) {
                        record.getNumber(k);
                        int questNo = record.getLength(682);
                        String title = record.getText(685);
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questNo;
                        data.orderNum = k + 1;
                        data.title = data.orderNum + "、" + title;
                        riskQuestions.add(data);
                    }

                    // The next query in the chain is sent only after all questions are stored,
                    // because answers are matched to them by question number.
                    requestRiskQuestions(protocolIndex);
                } else if (status == 37) { //取答案信息
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet record = (RecordSet) msg.obj;
                    int RecordCount = record.getCount();
                    for (int k = 0; k < RecordCount; k++) {
                        record.getNumber(k);
                        String answerTxt = record.getText(687);
                        int questId = record.getLength(682);
                        // Answers whose question number matches no stored question are dropped.
                        RiskCheckData data = RiskCheckData.getDataFromQuestNo(questId, riskQuestions);
                        if (data != null) {
                            data.chooseItem.add(answerTxt);
                        }
                    }

                    // After answers are attached, the last query is sent; its reply is status 39.
                    requestRiskAnswers(protocolIndex);
                } else if (status == 39) { // 取试卷信息
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet record = (RecordSet) msg.obj;
                    String title = record.getText(693);

                    // Starts RiskCheckActivity with the paper title, protocolIndex, from_where 1
                    // and the full question list; a failure is only printed.
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", title);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
            // For text replies, the broker-specific check below can retry the login once before
            // the error is shown.
            case 102:
                if (msg.obj instanceof String) {
                    String resText = (String) msg.obj;
                    // When login/qsdm is 34 and the reply reports a machine binding, safeType is
                    // switched to 1 and the login is sent again without hiding the loading view;
                    // the safeType != 1 check stops a second retry.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 &&
                            resText.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;  //账户已做过机器绑定，需要做web口令登录验证
                        loginWithAccount(accName, tradePwd, accountType);
                        break;
                    }
                    dismissLoading();

                    // A connection failure opens the error dialog and leaves via break, so the
                    // captcha is not redrawn in that case.
                    if (resText.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        break;
                    }
                    if (dialogUtils != null && dialogUtils.isShowing()) {

                    }
                }

                refreshAuthCode();
                break;
            // arg1 1 means a connection failure and offers the server chooser; otherwise a String
            // reply is toasted.
            case 106:
                dismissLoading();

                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Object errInfo = msg.obj;
                    if (errInfo instanceof String) {
                        showToast((String) errInfo);
                    }
                }

                refreshAuthCode();
                break;
            case 204:
                dismissLoading();

                // A reachable network points to the server, so the error dialog offers another
                // server; without network only a toast is shown.
                if (DeviceInfoUtil.isNetworkAvailable(context)) { // 网络可用

                    showErrorDialog("连接交易服务器失败!");
                } else { // 网络不可用
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }

                refreshAuthCode();
                break;
            default:
                break;
        }
    }

    /**
     * Applies a broker choice: name, icon, server address list, saved selection filter and option
     * lists are all refreshed from it.
     */
    private void updateBrokerInfo(BrokersInfo info) {
        tvBrokerName.setText(info.qsName);
        app.mBrokersInfo = info;
        String imgName = "appicon_" + info.qsdm;
        // getIdentifier returns 0 when no appicon_<qsdm> mipmap exists, in which case the generic
        // login icon is used.
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        ivBrokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        // A HashSet merges the stored and bundled lists without duplicates, so the final list
        // order is not guaranteed.
        Set<String> addrs = new HashSet<String>();
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // Keys addr1 through addrN are read, where N is the number of '|' characters; e.g. a
            // string with 3 '|' checks addr1 to addr3 and stops early at the first missing key.
            final int MAX_ADDR_COUNT = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= MAX_ADDR_COUNT; i++) {
                String addr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) break;
                // Only entries mentioning the broker's name and not containing "股票" are kept.
                if (addr.contains(info.qsName) && !addr.contains("股票")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + addr);
                    addrs.add(addr);
                }
            }
        }

        // The same filtering runs over the bundled brokers.cfg asset, under addr_list/add.
        IniFile brokerConfig = new IniFile();
        brokerConfig.parse(brokerConfig.readAsset(context, "brokers.cfg"));
        String addrList = brokerConfig.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        final int MAX_ADDR_COUNT = countOccurrences(addrList, "|");
        for (int i = 1; i <= MAX_ADDR_COUNT; i++) {
            String addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) break;
            if (addr.contains(info.qsName) && !addr.contains("股票")) {
                DebugLog.logInfo(TAG, "localaddr:" + addr);
                addrs.add(addr);
            }
        }

        List<String> addrsList = new ArrayList<>();
        addrsList.addAll(addrs);

        for (String addr : addrsList) {
            DebugLog.logInfo(TAG, "Final addr--->" + addr);
        }

        // The merged list is saved as addr_trade_qq, which showAddressDialog and initAdapter read
        // back later.
        app.spUtils.putStringList(addrsList, "addr_trade_qq");
        this.addrList = filterAddresses(addrsList, app.spUtils.getString2("select_addr_trade_qq"));
        // The configuration is reset and reloaded before initAccountTypes so the option lists
        // match the new broker.
        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();
        initAccountTypes();
    }

    /**
     * The preselected row is the last option whose type equals safeType, or row 0 when none
     * matches.
     */
    private void showAuthTypeDialog(final SparseArray<AccountOption> options) {
        String[] opts = new String[options.size()];
        int idx=0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == safeType) idx = i;
            opts[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(opts, idx, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String s, int idx) {
                // The choice is persisted to auth_code_qq and becomes safeType; choosing type 0
                // draws a fresh captcha, any other type clears the field for a command code.
                app.spUtils.putInt("auth_code_qq", options.get(idx).type);
                safeType = options.get(idx).type;
                if (options.get(idx).type == 0) {
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    etAuthCode.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }
                btnCheck.setText(s);
            }
        });
        dialog.show();
    }

    /**
     * Preselects the option matching accountType; a choice is persisted to account_type_qq and
     * updates the label, with 7 meaning 客户号.
     */
    private void showAccountTypeDialog(final SparseArray<AccountOption> options) {
        String[] opts = new String[options.size()];
        int idx=0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == accountType) idx=i;
            opts[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(opts, idx, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String s, int idx) {
                app.spUtils.putInt("account_type_qq", options.get(idx).type);
                accountType = options.get(idx).type;
                if (options.get(idx).type == 7) {
                    tvAccType.setText("账户类型(客户号)");
                } else {
                    tvAccType.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * 登录
     */
    public void loginWithAccount(final String account, final String tradePwd, final int type) {
        // The device IP is looked up inside the CallbackUtil callback just before sending, rather
        // than being taken from the app object like the other identifiers.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                sendLoginRequest(account, tradePwd, type, ip);
            }
        });
    }

    /**
     * Builds TradeLoginBean from the arguments, the stored phone, device identifiers, broker
     * branch code and configuration version, then sends it and caches it as JSON encrypted under
     * qqlogin_info.
     */
    private void sendLoginRequest(String account, String tradePwd, int type, String ip) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = type;
        tradeLoginBean.att = 6;
        tradeLoginBean.market = 0;
        tradeLoginBean.account = account;
        tradeLoginBean.tradePwd = tradePwd;
        tradeLoginBean.phone = app.spUtils.getString2("phone");
        tradeLoginBean.ip = ip;
        tradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(context);
        tradeLoginBean.imei = app.IMEI;
        tradeLoginBean.imsi = app.IMSI;
        tradeLoginBean.iccid = app.ICCID;
        tradeLoginBean.lineNumber = app.LINENUMBER;
        tradeLoginBean.version = "V5.4.0.63(20210309)";
        tradeLoginBean.code_yyb = app.yybCode;
        tradeLoginBean.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;

        // Both branches send safeType; only safeType 4 carries the typed code as safePwd, every
        // other type sends an empty string.
        if (safeType == 4) {
            tradeLoginBean.safeType = safeType;

            tradeLoginBean.safePwd = etAuthCode.getText().toString().trim();
        } else {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = "";
        }
        // fileVersion is set by initAccountTypes from base/ver, so the options must have been
        // loaded before logging in.
        tradeLoginBean.fileVersion = app.fileVersion;
        app.mTradeqqNet.login(tradeLoginBean);
        //存储QQ交易登录请求到缓存
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(tradeLoginBean));
    }

    private void loginTrade(List<String> addrs) {
        // Clearing the flag first means a connection error during this attempt can show its dialog
        // again.
        addrDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addrs);
        // initQqTradeNet leaves mTradeqqNet null when no usable address was given; the loading
        // view is then hidden and nothing is sent.
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }

        app.mTradeqqNet.setHandler(handler);
        // 断开连接尝试连接一下
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // A disconnected link is connected; an existing one runs startOptionConnect, and either
        // way the flow continues through handleResultMessage.
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.startOptionConnect("20090514.01");
        }
    }

    /**
     * 账号类型/安全方式选项
     */
    private class AccountOption {
        /**
         * type is the numeric code compared with accountType or safeType; label is the display
         * text, empty until parsed.
         */
        public int type;
        public String label = "";
    }

    /**
     * Sends the pressed dialog button key as the mutual value, together with the logged-in account
     * and password.
     */
    private void sendMutualValue(String mutualValue) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = mutualValue;
        app.mTradeqqNet.requestSdx4(sdxInfo);
    }

    /**
     * First step of the questionnaire chain: queryRiskQuestions answers with status 36, which
     * calls requestRiskQuestions (queryRiskAnswers, status 37), which calls requestRiskAnswers
     * (queryRiskPaper, status 39).
     */
    private void sendProtocolIndex(String protocolIndex) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        app.mTradeqqNet.queryRiskQuestions(sdxInfo);
    }

    private void requestRiskQuestions(String protocolIndex) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        app.mTradeqqNet.queryRiskAnswers(sdxInfo);
    }

    private void requestRiskAnswers(String protocolIndex) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        app.mTradeqqNet.queryRiskPaper(sdxInfo);
    }

    /**
     * Shows the server's risk text with buttons from MutualInfo; an empty RiskInfo proceeds
     * directly to goNextAfterLogin.
     */
    private void showRiskInfo() {
        String riskInfo = app.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.qqAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment riskDialog = SdxDialogFragment.newInstance(bundle);
            // ForceRiskBJ selects how the button keys are handled: empty or "0", "1", or "2".
            final String forceRiskBj = app.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            riskDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton which) {
                    riskDialog.dismiss();
                    // For empty or "0", key "0" closes the dialog and stays; any other key
                    // proceeds. The later "1" and "2" checks then do not match.
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(which.key)) {
                            return;
                        }
                        goNextAfterLogin();
                    }
                    // For "1", keys "1" and "2" proceed, keys "3" and "4" open the link or start
                    // the questionnaire without logging in further, and key "0" stays.
                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(which.key)) {
                            return;
                        } else if ("1".equals(which.key)) {
                            goNextAfterLogin();
                        } else if ("2".equals(which.key)) {
                            goNextAfterLogin();
                        } else if ("3".equals(which.key) || "4".equals(which.key)) {

                            String qqBIniURL = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            // A value starting with http opens in a browser; otherwise
                            // protocolIndex is the first character of the second comma-separated
                            // field, e.g. "x,25" gives "2", and the questionnaire chain starts.
                            if (!TextUtils.isEmpty(qqBIniURL)) {
                                //在这里判断是否跳出H5界面
                                if (qqBIniURL.toLowerCase().startsWith("http") || qqBIniURL.toLowerCase()
                                        .startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri content_url = Uri.parse(qqBIniURL);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // 需要选择协议，请求服务器
                                    protocolIndex = qqBIniURL.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolIndex(protocolIndex);
                                }

                            }
                        }
                        return;
                    } else if ("2".equals(forceRiskBj)) {
                        // 根据MutualBJ判断是否需要调MutualValue接口
                        String mutualBJ = app.qqAccountInfo.mBasicInfo.MutualBJ;
                        // For "2", when MutualBJ is "1" the key is reported first; key "0" only
                        // reports and stays, keys "1" and "2" also proceed.
                        if ("0".equals(which.key)) {

                            if ("1".equals(mutualBJ)) {
                                sendMutualValue(which.key);
                            }
                        } else if ("1".equals(which.key)) {
                            if ("1".equals(mutualBJ)) {
                                sendMutualValue(which.key);
                                goNextAfterLogin();
                            } else {
                                goNextAfterLogin();
                            }
                        } else if ("2".equals(which.key)) {
                            if ("1".equals(mutualBJ)) {
                                sendMutualValue(which.key);
                                goNextAfterLogin();
                            } else {
                                goNextAfterLogin();
                            }
                        } else if ("3".equals(which.key) || "4".equals(which.key)) {
                            // Same link-or-questionnaire handling as under ForceRiskBJ "1".
                            String qqBIniURL = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqBIniURL)) {
                                //在这里判断是否跳出H5界面
                                if (qqBIniURL.toLowerCase().startsWith("http") || qqBIniURL.toLowerCase()
                                        .startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri content_url = Uri.parse(qqBIniURL);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // 需要选择协议，请求服务器
                                    protocolIndex = qqBIniURL.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolIndex(protocolIndex);
                                }

                            }
                        }
                    }
                }
            });
            riskDialog.show(getFragmentManager(), "riskInfo");
        } else {
            goNextAfterLogin();
        }
    }

    /**
     * 连接失败提示框，确定后选择服务器
     */
    private void showErrorDialog(String msg) {
        // Skipped while the server chooser is open; any dialog already showing is closed and
        // replaced, and show failures are only logged.
        if (addrDialogShowing) return;
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(context,
                    "提示", msg, null, true);
            dialogUtils
                    .setonClick(new IClickCallBack() {

                        @Override
                        public void onClickOk() {
                            // Confirming opens the server chooser so the user can retry against
                            // another address.
                            showAddressDialog();
                            dialogUtils.dismiss();
                        }

                        @Override
                        public void onClickCancel() {
                            dialogUtils.dismiss();
                        }
                    });
            dialogUtils.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Completes a login: starts the heartbeat on a new thread, remembers the account for the next
     * visit, saves it into the account slots and posts LoginEvent(1, 3).
     */
    private void onLoginDone() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
                DebugLog.logDebug(TAG, "run: 开始发送心跳");
            }
        }).start();

        // Stored plain, not masked; initAdapter masks it again when showing it.
        app.spUtils.putEncryptedString("account_qq", accName);

        saveAccountCache();

        EventBus.getDefault().post(new LoginEvent(1, 3));
    }
}
