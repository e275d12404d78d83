/*
 * Runs a trading login screen that reads login options from the trade config, lets the user pick
 * an account type, security method, broker and server, checks the inputs and drives a
 * message-based login over the app's shared trading connection. The login button checks the fields
 * and the phone-state permission; both permission outcomes reach loginWithAddresses, which
 * connects or sends a version string. Replies arrive in handleResultMessage: message 100 with arg1
 * 0 sends the login, arg1 1 stores the credentials and sends a follow-up request, and arg1 153
 * either opens a pending-items screen or calls proceedAfterLogin. The fields safeType,
 * accountType, account, tradePwd, commandPwd and addressList carry state between these steps, and
 * choosing a broker through EventBus rebuilds the server list and reloads the config.
 */
package com.sellalia.ui.anxin.login;

import android.Manifest;
import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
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
import trade.protocol.RequestBuilder;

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
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.RiskCheckData;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.ui.anxin.sdx.AnXinAgencyActivity;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A single onClick dispatches by view id for the login button, the timeout row, the history icon,
 * the captcha image, the account-type icon, the security-method button and the clear label; the
 * broker row uses its own listener.
 */
public class QqLoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = QqLoginFragment.class.getSimpleName();
    private LoginProgressPopup loginPopup;
    private ImageView user, authCodeIcon, brokerIcon;
    /**
     * Read in findViews from the LoginAuthCode/authcode ini value, which defaults to 0; only the
     * value 1 shows the captcha row and makes validateAuthCode compare the typed code. It stays -1
     * until findViews runs.
     */
    private int authCodeMode = -1;
    private EditText accountEdit, pwd, authCodePwd;
    /**
     * The last generated captcha text, which validateAuthCode compares with the typed input.
     */
    private String authCode;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private Button authCodeBtn;
    /**
     * 账号类型集合
     */
    private SparseArray<SelectItem> accountItems = new SparseArray<>();
    /**
     * 安全验证集合
     */
    private SparseArray<SelectItem> authCodeItems = new SparseArray<>();
    /**
     * Code of the selected account type, sent as TradeLoginBean.type; code 7 shows the 客户号 label
     * and any other code shows 资金账号.
     */
    private int accountType;
    /**
     * Code of the selected security method: 0 means the image captcha, 4 sends the typed code as
     * safePwd, and a binding message from broker 34 switches it to 1 for a single retry.
     */
    private int safeType;
    /**
     * Set from the security-code box when message 100 arrives with arg1 0, or to the new password
     * from the change dialog, and copied into mBasicInfo.CommandPassWord.
     */
    private String commandPwd;
    private String tradePwd;
    private Button bind_mobile;
    private TextView account_type, minute, qs, clear;
    /**
     * Candidate server entries handed to app.initQqTradeNet; built in initAdapter and in
     * showBroker, and narrowed by filterAddresses to the saved selection when one matches.
     */
    private List<String> addressList;
    public PreferenceHelper localStore;
    public Gson gson = new Gson();
    /**
     * Loaded lazily from app.getTradeCfg on the first loadConfig, and fetched again by showBroker
     * after the config is reset.
     */
    private IniFile tradeCfg = null;
    private DialogUtils dialog;
    /**
     * Filled row by row on arg1 36, given answer options on arg1 37, and passed whole to the risk
     * activity on arg1 39.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    private LinearLayout login_on;
    private RelativeLayout rl_login_authcode;
    /**
     * account is the value actually sent to the server; zjzh holds the unmasked value behind the
     * masked text shown in accountEdit.
     */
    private String account, zjzh, protocolIndex;
    /**
     * Shows the clear label only while the account box holds at least one character.
     */
    TextWatcher myTextWatcher = new TextWatcher() {


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {


        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            if (s.length() > 0) {
                clear.setVisibility(View.VISIBLE);
            } else {
                clear.setVisibility(View.GONE);
            }
        }


    };

    /**
     * Makes a new 4-character code and sets its rendered image as the icon background, so the
     * shown image and authCode always change together.
     */
    private void refreshCaptcha() {
        authCode = captchaGenerator.generateCode(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createCaptchaImage(authCode));
        captchaGenerator.createCaptchaImage(authCode).getBitmap().recycle();

        // In debug builds with safeType 0 the box is pre-filled with the correct code; in other
        // builds it is emptied so an old code cannot be sent again by mistake.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodePwd.setText(authCode);
            }
        } else {
            authCodePwd.setText("");
        }
    }

    /**
     * 交易登录后续处理：登录类型为 1 时先修改口令，否则保存会话并关闭页面
     */
    private void proceedAfterLogin() {
        // Only a loginType of "1" demands a new command password before the session starts; every
        // other value, null included, goes straight to the session.
        if ("1".equals(app.qqAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            // Order matters: isTradeLogin is set first, then startSession saves the account and
            // starts the heartbeat, the time is stored, and the host activity is closed last.
            app.isTradeLogin = true;
            startSession();
            saveLoginTime();
            getActivity().finish();
        }
    }

    /**
     * One parsed config entry: label is the text shown in the dialogs and on the button, and code
     * is the value stored in preferences and sent in the login.
     */
    private class SelectItem {
        public int code;
        public String label = "";
    }

    /**
     * Parses the [login] 账号类型 and 安全方式 lists, each a '|'-separated list of comma-separated
     * entries. Account-type entries take the label from token 1 and the code from the integer at
     * index 2; security entries take the label from token 1 and the code from index 3. It also
     * records the config's base/ver value as app.fileVersion, which doLogin sends.
     */
    private void loadConfig() {
        if (null == tradeCfg)
            tradeCfg = app.getTradeCfg();
        String accountTypeStr = tradeCfg.getValue("login", "账号类型", "");
        String authCodeStr = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");



        DebugLog.logInfo(TAG, "账号类型:" + accountTypeStr);
        DebugLog.logInfo(TAG, "安全方式:" + authCodeStr);

        // The pipe is escaped because split takes a regex, where a bare | means alternation.
        String[] types = accountTypeStr.split("\\|");
        accountItems.clear();
        if (types.length > 0) {
            for (int i = 0; i < types.length; i++) {
                SelectItem item = new SelectItem();
                item.label = StringUtils.extractToken(types[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(types[i], 2, ',');
                StringUtils.parseIntAtIndex(types[i], 3, ',');
                // Keys are the positions 0..n-1, so get(i) in the dialogs walks the entries in
                // config order.
                accountItems.put(i, item);
            }
        }

        // A choice saved under account_type_qq wins; the default of -1 falls back to the first
        // config entry.
        int accountTypeCode = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (accountTypeCode == -1) {
            accountTypeCode = accountItems.get(0).code;
        }
        if (accountTypeCode == 7) {
            account_type.setText("账户类型(客户号)");
        } else {
            account_type.setText("账户类型(资金账号)");
        }
        accountType = accountTypeCode;

        types = authCodeStr.split("\\|");
        authCodeItems.clear();
        if (types.length > 0) {
            for (int i = 0; i < types.length; i++) {
                SelectItem item = new SelectItem();
                item.label = StringUtils.extractToken(types[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(types[i], 3, ',');
                StringUtils.parseIntAtIndex(types[i], 2, ',');
                authCodeItems.put(i, item);
            }
        }

        // Called after authCodeItems has been rebuilt, since it reads those entries to choose
        // safeType.
        updateAuthCodeUi();
    }

    /**
     * Moves the current account to the newest storage slot. Example: with COUNTQQ at 2 and the
     * account in QQ_Account1, slot 1 is removed, saveAccount raises COUNTQQ to 3 and writes
     * QQ_Account3, and QQACCOUNTVELUE becomes 3.
     */
    private void removeStoredAccount() {
        // The bound is inclusive because saveAccount writes to the slot numbered by the
        // already-incremented counter, so slot COUNTQQ is in use.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, localStore, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, localStore, "QQ_Account" + i).accName, account)) {
                    AccountStore.removeAccount(localStore, "QQ_Account" + i);
                    break;
                }
            }
        }
        saveAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Chooses safeType from the saved auth_code_qq value or the first entry, then sets the input
     * type, hint and which of the image and button are visible. With no entries nothing changes
     * and safeType keeps its earlier value.
     */
    private void updateAuthCodeUi() {
        if (authCodeItems.size() > 0) {
            int authCodeCode = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (authCodeCode == -1) {
                authCodeCode = authCodeItems.get(0).code;
            }
            // With a single entry the saved preference is ignored; for the captcha entry the
            // selector button is hidden, otherwise it shows that entry's label.
            if (authCodeItems.size() == 1) {
                authCodeCode = authCodeItems.get(0).code;
                if (authCodeItems.get(0).code == 0) {
                    authCodePwd.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeBtn.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodePwd.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeBtn.setVisibility(View.VISIBLE);
                    authCodePwd.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodePwd.setHint("请口令验证码");
                    authCodePwd.setText("");
                    authCodeBtn.setText(authCodeItems.get(0).label);
                }
            } else {
                // If no entry matches the saved code, the button text stays as it was, but
                // safeType still takes the saved code below.
                for (int i = 0; i < authCodeItems.size(); i++) {
                    if (authCodeItems.get(i).code == authCodeCode) {
                        authCodeBtn.setText(authCodeItems.get(i).label);
                        break;
                    }
                }

                // Only code 0 shows the captcha image; other codes expect a numeric password-style
                // code and clear any earlier input.
                if (authCodeCode == 0) {
                    authCodePwd.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeBtn.setVisibility(View.VISIBLE);
                    authCodePwd.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeBtn.setVisibility(View.VISIBLE);
                    authCodePwd.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodePwd.setHint("请输入口令验证码");
                    authCodePwd.setText("");
                }
            }

            safeType = authCodeCode;
        }
    }

    /**
     * 保存登录时间
     */

    private void saveLoginTime() {
        //格式化当前时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String nowTime = sdf.format(date);
        DebugLog.logError("当前时间：" + nowTime);
        //保存当前时间
        app.spUtils.putEncryptedString("login_time_qq", nowTime + "");

    }


    /**
     * The counter is raised before writing, so the new slot is one past the highest slot used so
     * far. Each gdzh in the account info's gdzhList becomes one Shares entry on the stored
     * account, and tradePwd is stored as accPwd.
     */
    private void saveAccount() {
        app.COUNTQQ++;
        Account mAccount = new Account();
        String accNum = account;
        String accPass = tradePwd;
        mAccount.accName = accNum;
        mAccount.accPwd = accPass;
        for (AccountInfo.StockHolderInfo shareInfo : app.qqAccountInfo.gdzhList) {
            String s = shareInfo.gdzh;
            Shares mShares = new Shares();
            mShares.shaName = s;
            mAccount.lst.add(mShares);
        }

        AccountStore.saveAccount(mAccount, gson, localStore, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * 登录交易服务器
     */
    private void loginTrade() {
        // Re-points the connection's handler at this fragment each time so the reply is handled
        // here; it sends the request with the ZJZH and PassWord just stored in mBasicInfo.
        app.mTradeqqNet.setHandler(handler);

        String zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        String pwd = app.qqAccountInfo.mBasicInfo.PassWord;
        RequestBuilder.sendExtraRequest(app.mTradeqqNet, zjzh, pwd, "0");
    }

    /**
     * While true, showErrorDialog returns early so a failure during server selection does not
     * stack another dialog; cleared on choice, on dismiss and at the start of loginWithAddresses.
     */
    private boolean addressDialogShowing;

    /**
     * Lists the saved addr_trade_qq entries by token 2 of each '|'-separated entry, marks and
     * preselects the one equal to the current connection, and logs in again with only the chosen
     * entry. It returns without showing anything when no entries are saved.
     */
    private void showAddressChooser() {
        final List<String> addresses = app.spUtils.getStringList("addr_trade_qq");
        String curAddress = app.mConnectAddress.qqAddress;
        if (addresses == null || addresses.size() < 1) {
            return;
        }
        List<String> addressList = new ArrayList<>();
        int selectIndex = 0;
        int index = 0;
        for (String addr : addresses) {
            String address = StringUtils.extractToken(addr, 2, '|');
            // The whole raw entry is compared with app.mConnectAddress.qqAddress, not just the
            // displayed token.
            if (TextUtils.equals(addr, curAddress)) {
                selectIndex = index;
                address += " (当前连接服务器)";
            }
            addressList.add(address);
            index++;
        }
        addressDialogShowing = true;
        SingleChoiceDialog addressChoiceDialog = new SingleChoiceDialog(context);
        addressChoiceDialog.setDialogTitle("选择交易服务器");
        addressChoiceDialog.setData(addressList, selectIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String selectedValue, int position) {
                List<String> addresses_selected = new ArrayList<>();
                // position indexes both lists because addressList was built from addresses in the
                // same order.
                addresses_selected.add(addresses.get(position));

                DebugLog.logInfo("address==选择==>" + addresses_selected.get(0));
                loginWithAddresses(addresses_selected);
                addressDialogShowing = false;
            }
        });
        addressChoiceDialog.setOnDismissListener(d -> addressDialogShowing = false);
        addressChoiceDialog.show();
    }

    /**
     * The inflated view holds the old, new and confirm fields; modfiyPwd reads them when the
     * dialog's confirm callback fires.
     */
    private void showChangePwdDialog() {
        View mView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(context);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(mView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectedValue, int index) {
                modfiyPwd(mView);
            }
        });
        dialog.show();
    }

    /**
     * Saves the account key, moves the stored account to the newest slot, posts a sticky
     * LoginEvent(1, 3) so subscribers that register later still get it, and sends the heartbeat
     * from a new background thread.
     */
    private void startSession() {
        app.spUtils.putEncryptedString("account_qq", account);
        removeStoredAccount();
        EventBus.getDefault().postSticky(new LoginEvent(1, 3));
        new Thread(new Runnable() {

            @Override
            public void run() {
                app.mTradeqqNet.sendHeartbeat();
                DebugLog.logDebug(TAG, "run: " + "开始发送心跳");
            }
        }).start();


    }

    /**
     * Only blocks when safeType is 0 and authCodeMode is 1; every other combination passes. The
     * match is exact and case-sensitive against the trimmed input, so a code "7K2p" typed as
     * "7k2p" fails, shows a message and draws a new captcha.
     */
    private boolean validateAuthCode() {
        if (safeType != 0) {
            return true;
        }
        String inputCode = authCodePwd.getText().toString().trim();

        if (authCodeMode != 1) {
            return true;
        }

        if (inputCode.length() < 1) {
            showMessageDialog("请输入验证码!");
            return false;
        }
        if (!authCode.equals(inputCode)) {
            showMessageDialog("验证码不正确!");
            refreshCaptcha();
            return false;
        }
        return true;
    }

    /**
     * 修改密码
     */

    public void modfiyPwd(View mView) {
        EditText ed_pwd = mView.findViewById(R.id.et_pwd);
        EditText ed_newPwd = mView.findViewById(R.id.et_newPwd);
        EditText ed_confirmPwd = mView.findViewById(R.id.et_confirmPwd);
        String pwd = ed_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = ed_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = ed_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (TextUtils.equals(newPwd, confirmPwd)) {
            commandPwd = newPwd;
            modifyPassword(pwd, newPwd, 4);
        } else {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        // The switch is on resultCode alone, so a cancel from any screen this fragment started
        // (request 0, 1 or 103) posts LoginEvent(0) and closes the host activity.
        switch (resultCode) {
            case Activity.RESULT_CANCELED: {
                EventBus.getDefault().post(new LoginEvent(0));
                getActivity().finish();
            }
            break;
            case 0x241: {
                zjzh = data.getStringExtra("account_qq_zjzh");
                // The box shows the masked form while zjzh keeps the real value, which onClick
                // uses when the masked text comes back unchanged.
                accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
                accountEdit.setSelection(accountEdit.getText().toString().trim().length());
            }
            break;
        }

        // A successful return from the pending-items screen resumes the login exactly as if there
        // had been no items.
        if (requestCode == 103 && resultCode == Activity.RESULT_OK) {
            proceedAfterLogin();
        }

    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Checks run in order: network, empty account, masked-account resolution, empty password,
        // captcha, then permission; the first failure stops the attempt.
        if (i == R.id.btn_login_trade) {
            String accountText = accountEdit.getText().toString().trim();
            tradePwd = pwd.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            }

            if (TextUtils.isEmpty(accountText)) {
                showToast("输入账户不能为空！");
                return;
            }

            // The box can hold the masked form of zjzh, so the value to send is resolved through
            // StringUtils.fallbackIfMasked with zjzh.
            account = StringUtils.fallbackIfMasked(accountText, zjzh);//解决掩码问题

            if (TextUtils.isEmpty(tradePwd)) {
                showToast("输入密码不能为空！");
                return;
            }
            if (!validateAuthCode()) {
                return;
            }
            // When the permission is missing the login continues in onRequestPermissionsResult
            // under request code 122, whether it is granted or not.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(getActivity());
                app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                loginWithAddresses(addressList);
            }
        } else if (i == R.id.layout_loginqq_on) {

            loginPopup = new LoginProgressPopup(getActivity(), 0);


            loginPopup.setAnimationStyle(R.style.PopupAnimation);
            if (loginPopup.isShowing()) {
                loginPopup.dismiss();
            } else {
                loginPopup.showAtLocation(login_on, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 10);
                loginPopup.isShowing();
                // The chosen minutes are written both encrypted under ProgressTimeQQ_progress and
                // to app.ProgressTimeQQ; initAdapter reads the stored value back on the next
                // visit.
                loginPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String minutes) {
                        minute.setText(minutes + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", minutes);
                        app.ProgressTimeQQ = minutes;
                    }
                });
            }
        } else if (i == R.id.iv_user) {
            //来自历史登录信息
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            // Request code 0; an account picked there comes back through onActivityResult with
            // result code 0x241.
            startActivityForResult(intent, 0);
        } else if (i == R.id.iv_authCode) {
            refreshCaptcha();
        } else if (i == R.id.iv_accType) {
            DebugLog.logInfo(TAG, "点击选择账号类型" + accountItems.size());
            // The selector opens only when there are at least two choices.
            if (accountItems.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountItems);
        } else if (i == R.id.bt_check) {
            if (authCodeItems.size() <= 1) {
                return;
            }
            showAuthCodeDialog(authCodeItems);
        } else if (i == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    /**
     * A broker picked elsewhere arrives on the main thread; a null broker is ignored. showBroker
     * rebuilds the servers and config first, then the code and name are stored for initBrokers to
     * restore next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) {
            return;
        }
        showBroker(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // READ_PHONE_STATE 权限请求码
            case 122: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(context);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(context);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(context);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(context);
                    loginWithAddresses(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    loginWithAddresses(addressList);
                }
                break;
            }
        }
    }

    @Override
    public int getLayoutId() {
        // Besides returning the layout, when the SmsSwitch/switch value is 1 and no phone is
        // stored it starts AuthCodeActivity with request code 1; a cancel there closes this screen
        // through onActivityResult.
        boolean openImageCode = app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1;

        if (openImageCode) {
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_qq;
    }

    @Override
    public void initAdapter() {
        initBrokers();
        loadConfig();

        String str = app.spUtils.getString2("account_qq");
        if (!TextUtils.isEmpty(str)) {
            zjzh = str;
            accountEdit.setText(StringUtils.maskMiddle(str));//给资金账号打码
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        String minutes = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(minutes)) {
            minute.setText(minutes + "分钟");
            app.ProgressTimeQQ = minutes;
        } else {
            minute.setText(app.ProgressTimeQQ + "分钟");
        }

        // The captcha row is shown only in mode 1, and a first code is drawn right away so the
        // image is never empty.
        if (authCodeMode == 1) {
            rl_login_authcode.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            rl_login_authcode.setVisibility(View.GONE);
        }

        // A saved select_addr_trade_qq value narrows the list to the single matching entry;
        // otherwise every stored entry is tried.
        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_qq"), app.spUtils.getString2("select_addr_trade_qq"));
    }

    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        qs = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountEdit = rootView.findViewById(R.id.et_user);
        pwd = rootView.findViewById(R.id.et_pwd);
        account_type = rootView.findViewById(R.id.tv_type);
        bind_mobile = rootView.findViewById(R.id.btn_login_trade);
        login_on = rootView.findViewById(R.id.layout_loginqq_on);
        minute = rootView.findViewById(R.id.tv_loginqq_minute);
        user = rootView.findViewById(R.id.iv_user);
        authCodePwd = rootView.findViewById(R.id.et_authCode);
        authCodeIcon = rootView.findViewById(R.id.iv_authCode);
        rl_login_authcode = rootView.findViewById(R.id.rl_login_authcode);
        clear = rootView.findViewById(R.id.tv_clear);
        localStore = PreferenceHelper.getInstance(context);
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        authCodeBtn = rootView.findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(myTextWatcher);

        bindListeners();
    }

    /**
     * Runs only when the app ini's [login] qsdm is 0; any other value, or a missing one, leaves
     * the broker row as it is. A saved nonzero brokers_code restores the broker through
     * showBroker; otherwise a prompt is shown.
     */
    public void initBrokers() {
        if (app.getMIniFile().getInt("login", "qsdm", -1) != 0) {
            return;
        }
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            showBroker(app.mBrokersInfo);
        } else {
            qs.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row opens the broker list unless a broker is already set and isGpLogin is
        // true.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    protected void bindListeners() {
        bind_mobile.setOnClickListener(this);
        login_on.setOnClickListener(this);
        user.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCodeBtn.setOnClickListener(this);
        clear.setOnClickListener(this);
    }

    /**
     * 统计字符串中出现某些字串的次数
     */
    private int countOccurrences(String str, String subStr) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            index = index == -2 ? -1 : index;
            index = str.indexOf(subStr, index + 1);
            count = index == -1 ? count : count + 1;
        }
        return count;
    }

    /**
     * app.initQqTradeNet builds the connection from the list, and a null result means no usable
     * address. An open connection gets the version string and a closed one is connected; replies
     * come back through handleResultMessage, where message 100 with arg1 0 starts requestLogin.
     */
    private void loginWithAddresses(List<String> addresses) {
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addresses);
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.sendVersion("20090514.01");
        } else {
            app.mTradeqqNet.connect();
        }
    }

    /**
     * 查询风险测评信息
     */
    private void queryRiskQuestions(String protocolIndex) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        app.mTradeqqNet.requestSdx37(sdxInfo);
    }

    /**
     * 获取风险测评信息
     */
    private void queryRiskAnswers(String protocolIndex) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        app.mTradeqqNet.requestSdx39(sdxInfo);
    }

    //连接交易服务器失败
    private void showErrorDialog(String str) {
        if (addressDialogShowing) {
            return;
        }
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(context, "提示", str, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressChooser();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Sends the change request with the credentials kept in mBasicInfo; the reply with arg1 25 is
     * handled in handleResultMessage.
     */
    private void modifyPassword(String pwd, String newPwd, int pwdType) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean pwdBean = new ModfiyPwdBean();
        pwdBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        pwdBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        pwdBean.pwd = pwd;
        pwdBean.newPwd = newPwd;
        pwdBean.pwdType = pwdType;
        app.mTradeqqNet.sendModifyPwd(pwdBean);
    }

    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            // Connection failure: with a network present the dialog offers another server,
            // otherwise only a toast is shown. The captcha is redrawn because this attempt has
            // ended.
            case 204: {
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshCaptcha();
            }
            break;
            case 106: {
                dismissLoading();
                int err = msg.arg1;
                // arg1 1 is shown as a connection failure with the server choice; any other value
                // shows the message text when the object is a String.
                if (err != 1) {
                    if (msg.obj instanceof String) {
                        String errMsg = (String) msg.obj;
                        showToast(errMsg);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshCaptcha();
            }
            break;
            case 102: {
                if (msg.obj instanceof String) {
                    String ss = (String) msg.obj;
                    //券商代码为 34 且账户已做过机器绑定时，改用安全方式 1 重新登录
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34) {
                        // The safeType != 1 check limits this to one retry; without it a repeated
                        // binding reply would trigger requestLogin again and again.
                        if (ss.contains("您的账户已做过机器绑定") && safeType != 1) {
                            DebugLog.logError("您的账户已做过机器绑定");
                            safeType = 1;
                            requestLogin(account, tradePwd, accountType);
                            return;
                        }
                    }
                    dismissLoading();
                    //判断连接交易服务器失败是否为这个
                    String diss = "连接交易服务器失败";
                    if (ss.contains(diss)) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                }
                // arg2 108 with arg1 153 goes on as a login with no pending items.
                if (msg.arg2 == 108 && msg.arg1 == 153) {
                    proceedAfterLogin();
                }
                refreshCaptcha();
            }
            break;
            case 100: {
                int error = msg.arg1;
                // arg1 0 reads both password boxes again just before sending the login, so edits
                // made while connecting are used.
                if (error == 0) {
                    tradePwd = pwd.getText().toString().trim();
                    commandPwd = authCodePwd.getText().toString().trim();
                    requestLogin(account, tradePwd, accountType);

                } else if (error == 1 && !app.isTradeLogin) {
                    dismissLoading();
                    app.qqAccountInfo.mBasicInfo.safeType = safeType;
                    app.qqAccountInfo.mBasicInfo.accountType = accountType;
                    app.qqAccountInfo.mBasicInfo.PassWord = tradePwd;
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;//交易口令
                    app.isTradeLogin = true;
                    loginTrade();
                } else {
                    if (msg.arg1 == 25) {//认证口令修改成功
                        showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                        app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                        app.isTradeLogin = true;
                        startSession();
                        saveLoginTime();
                        getActivity().finish();
                    } else if (msg.arg1 == 36) {//获取风险测评问题
                        DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                        RecordSet paper = (RecordSet) msg.obj;
                        riskQuestions.clear();
                        int cnt = paper.getCount();
                        RiskCheckData data;
                        // paper.getNumber(i) is called for each row before its fields are read;
                        // the title gets a 1-based prefix, so the third row reads "3、" followed by
                        // its text.
                        for (int i = 0; i < cnt; i++) {
                            paper.getNumber(i);
                            int questNo = paper.getLength(682);
                            String title = paper.getText(685);
                            data = new RiskCheckData();
                            data.questNo = questNo;
                            data.orderNum = i + 1;
                            data.title = data.orderNum + "、" + title;
                            riskQuestions.add(data);
                        }
                        queryRiskQuestions(protocolIndex); //获取取答案信息
                    } else if (msg.arg1 == 37) {//获取风险测评答案
                        DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                        RecordSet paper = (RecordSet) msg.obj;
                        int cnt = paper.getCount();
                        RiskCheckData data;
                        for (int i = 0; i < cnt; i++) {
                            paper.getNumber(i);
                            String answer = paper.getText(687);
                            int questNo1 = paper.getLength(682);
                            // Options are attached by question number; rows whose number matches
                            // no stored question are dropped.
                            data = RiskCheckData.getDataFromQuestNo(questNo1, riskQuestions);
                            if (data != null) {
                                data.chooseItem.add(answer);
                            }
                        }
                        queryRiskAnswers(protocolIndex);
                    } else if (msg.arg1 == 39) {
                        DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                        RecordSet rs = (RecordSet) msg.obj;
                        String title = rs.getText(693);
                        try {
                            Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("paper_title", title);
                            bundle.putString("protical_index", protocolIndex);
                            bundle.putInt("from_where", 1);
                            // riskQuestions is an ArrayList, so the cast to Serializable holds and
                            // the whole list travels in the bundle.
                            bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                            intent.putExtras(bundle);
                            getActivity().startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (msg.arg1 == 153) {//待办事项查询
                        // A non-RecordSet object is ignored; a count above 0 opens the
                        // pending-items screen with request 103, and a count of 0 goes straight
                        // on.
                        if (msg.obj instanceof RecordSet) {
                            int count = ((RecordSet) msg.obj).getCount();
                            if (count > 0) {
                                //待办事项
                                Intent intent = new Intent(getActivity(), AnXinAgencyActivity.class);
                                intent.putExtra("from_where", "from_qq");
                                intent.putExtra("token_flag", "1");
                                intent.putExtra("title", getString(R.string.txt_sdx_dbsx));
                                startActivityForResult(intent, 103);
                            } else {
                                proceedAfterLogin();
                            }
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Preselects the entry whose code equals safeType, or entry 0 when none matches. The choice is
     * saved under auth_code_qq, updates safeType and switches the input; choosing code 0 also
     * draws a fresh captcha.
     */
    private void showAuthCodeDialog(final SparseArray<SelectItem> authCodeParam) {
        MultiFunctionDialog multiFunctionDialog;
        String[] items;
        items = new String[authCodeParam.size()];
        int curItem = 0;
        for (int i = 0; i < authCodeParam.size(); i++) {
            if (authCodeParam.get(i).code == safeType) {
                curItem = i;
            }
            items[i] = authCodeParam.get(i).label;
        }
        multiFunctionDialog = new MultiFunctionDialog(getActivity());

        multiFunctionDialog.showListWithSelection(items, curItem, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectedItem, int position) {
                // 处理用户的选择
                app.spUtils.putInt("auth_code_qq", authCodeParam.get(position).code);
                safeType = authCodeParam.get(position).code;
                if (authCodeParam.get(position).code == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodePwd.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodePwd.setHint("请输入验证码");
                    refreshCaptcha();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodePwd.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodePwd.setHint("请输入口令验证码");
                    authCodePwd.setText("");
                }
                authCodeBtn.setText(selectedItem);
            }
        });
        multiFunctionDialog.show();
    }

    /**
     * Preselects the entry matching accountType, or entry 0. The choice is saved under
     * account_type_qq and the label switches to 客户号 only for code 7.
     */
    private void showAccountTypeDialog(final SparseArray<SelectItem> accountTypeParam) {
        MultiFunctionDialog multiFunctionDialog;
        String[] items;
        items = new String[accountTypeParam.size()];
        int curItem = 0;
        for (int i = 0; i < accountTypeParam.size(); i++) {
            if (accountTypeParam.get(i).code == accountType) {
                curItem = i;
            }
            items[i] = accountTypeParam.get(i).label;
        }
        multiFunctionDialog = new MultiFunctionDialog(getActivity());

        multiFunctionDialog.showListWithSelection(items, curItem, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectedItem, int position) {
                // 处理用户的选择
                app.spUtils.putInt("account_type_qq", accountTypeParam.get(position).code);
                accountType = accountTypeParam.get(position).code;
                if (accountTypeParam.get(position).code == 7) {
                    account_type.setText("账户类型(客户号)");
                } else {
                    account_type.setText("账户类型(资金账号)");
                }
            }
        });
        multiFunctionDialog.show();
    }

    /**
     * Set on rl_account only by initBrokers; opens the broker list, whose result comes back as a
     * BrokersEvent.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));

            }
        }
    };


    /**
     * The parameters are final so the callback can read them; doLogin, including the IP lookup,
     * runs inside CallbackUtil.execute.
     */
    public void requestLogin(final String account, final String tradePwd, final int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                doLogin(account, tradePwd, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Fills a login bean from the arguments, the device identifiers stored on app, the saved phone
     * and the current config version. Only safeType 4 sends the typed security code as safePwd;
     * every other method sends an empty string. The same bean is then stored as JSON, encrypted
     * under qqlogin_info.
     */
    private void doLogin(String account, String tradePwd, int type, String ip) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean data = new TradeLoginBean();
        data.type = type;

        data.att = 6;
        data.market = 0;
        data.account = account;
        data.tradePwd = tradePwd;
        data.phone = app.spUtils.getString2("phone");

        data.ip = ip;
        data.mac = DeviceInfoUtil.getMacAddress2(context);
        data.imei = app.IMEI;
        data.imsi = app.IMSI;
        data.iccid = app.ICCID;
        data.lineNumber = app.LINENUMBER;
        data.version = "V5.4.0.63(20210309)";

        data.code_yyb = app.yybCode;
        data.phoneOs = android.os.Build.MODEL + "," + Build.VERSION.RELEASE;
        if (safeType == 4) {
            data.safeType = safeType;
            data.safePwd = authCodePwd.getText().toString().trim();
        } else {
            data.safeType = safeType;
            data.safePwd = "";
        }
        data.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendLogin(data);
        //保存登录信息
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(data));
    }

    private void showBroker(BrokersInfo brokersInfo) {
        qs.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;


        // getIdentifier returns 0 when no appicon_<qsdm> mipmap exists, and the default login icon
        // is used then.
        int img = getResources().getIdentifier("appicon_" + brokersInfo.qsdm, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + img);
        brokerIcon.setImageResource(img == 0 ? R.mipmap.login_icon : img);


        // Collects server entries from the stored addr_list and from the bundled brokers.cfg,
        // keeping those that contain the broker name and lack 股票; the set removes duplicates found
        // in both sources.
        HashSet<String> addresses = new HashSet<>();

        String appspStr = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(appspStr)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + appspStr);
            // The '|' count sets how many addrN keys are tried, and the loop stops at the first
            // missing one; with a count of 3 it tries addr1 to addr3.
            int cnt = countOccurrences(appspStr, "|");
            for (int i = 1; i <= cnt; i++) {
                String addr = StringUtils.extractField(appspStr, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                if (addr.contains(brokersInfo.qsName) && !addr.contains("股票")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + addr);
                    // The whole matching entry is kept, so the chooser can show its name.
                    addresses.add(addr);
                }
            }
        }
        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readAsset(context, "brokers.cfg"));
        String addrList = iniFile.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);

        int cnt = countOccurrences(addrList, "|");
        for (int i = 1; i <= cnt; i++) {
            String addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');

            if (TextUtils.isEmpty(addr)) {

                break;
            }
            if (addr.contains(brokersInfo.qsName) && !addr.contains("股票")) {
                DebugLog.logInfo(TAG, "localaddr:" + addr);
                addresses.add(addr);
            }
        }
        // The order comes from the HashSet, so the server chooser may not follow the config order.
        List<String> _addresses = new ArrayList<>();
        _addresses.addAll(addresses);
        for (String addr : _addresses) {
            DebugLog.logInfo(TAG, "Final addr--->" + addr);
        }
        app.spUtils.putStringList(_addresses, "addr_trade_qq");
        this.addressList = filterAddresses(_addresses, app.spUtils.getString2("select_addr_trade_qq"));
        // tradeCfg is fetched again after the reset so loadConfig parses the reloaded config
        // rather than the object cached before.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadConfig();
    }

    /**
     * 过滤地址列表
     *
     * @param addressList 地址列表
     * @param key         地址列表的关键字
     * @return 筛选后的地址列表
     */
    private List<String> filterAddresses(List<String> addressList, String key) {
        List<String> filteredAddresses = new ArrayList<>();
        if (!TextUtils.isEmpty(key)) {
            for (String address : addressList) {
                if (address.contains(key)) {
                    filteredAddresses.add(address);
                    break;
                }
            }
        }
        if (filteredAddresses.size() == 0) {
            return addressList;
        }
        return filteredAddresses;
    }
}
