/*
 * Runs the login screen for the Qq trade connection. A tap on the login button checks the input
 * and the phone-state permission, then calls loginTrade, which connects app.mTradeqqNet and points
 * its replies at handleResultMessage. A connect reply sends the login, and a success reply leads
 * through an optional account hint, the risk dialog, an optional forced password change and an
 * optional risk questionnaire. At the end the account is saved and the host activity closes.
 * Fields such as account, tradePwd, commandPwd, safeType, accountType, protocolIndex,
 * riskQuestions and addrList carry state between these asynchronous steps, and findViews must run
 * before initAdapter.
 */
package com.sellalia.ui.zhongyuang.login;

import android.Manifest;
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
 * Qq交易登陆界面
 */

public class QqTradeLoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String logTag = QqTradeLoginFragment.class.getSimpleName();


    private TextView brokerNameText;
    private ImageView brokerIcon;
    private EditText userEdit;
    private EditText pwdEdit;
    private TextView accountTypeText;
    private Button loginButton;
    private LinearLayout loginQqLayout;
    private TextView minuteText;
    private ImageView userIcon;
    /**
     * Full, unmasked account that is sent in the login request and stored after success; onClick
     * sets it from the field, or from zjzhAccount when the field shows the masked form.
     */
    private String account;
    /**
     * Trade password read from the field on the login tap and read again when the connect reply
     * arrives, so a change in between is what gets sent.
     */
    private String tradePwd;
    /**
     * Loaded lazily by initAccountTypes and reloaded by showBroker after the config file is reset,
     * so account and safety types follow the selected broker.
     */
    private IniFile tradeCfg = null;
    private LoginProgressPopup popupWindow;

    /**
     * Preference store that AccountStore uses to keep saved accounts under the keys "QQ_Account"
     * plus a slot number; it is assigned in findViews.
     */
    public PreferenceHelper dataCache;
    /**
     * One Gson instance shared by every AccountStore load and save call in this class.
     */
    public Gson gson = new Gson();

    /**
     * Read in findViews from the LoginAuthCode section; it stays -1 until then, and only the value
     * 1 shows the captcha row and turns on the captcha check in validateInput.
     */
    private int authCodeMode = -1;

    private EditText authCodeEdit;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    /**
     * Last code made by refreshCaptcha; validateInput compares the typed code with it.
     */
    private String authCode;
    private CaptchaGenerator captchaMaker = new CaptchaGenerator();
    private Button checkButton;

    /**
     * Account types parsed from the trade config, keyed 0..n-1 in config order, so position loops
     * and get(i) line up.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<>();
    /**
     * Safety methods parsed the same way; each item's type is a method code, not a list position.
     */
    private SparseArray<AccountTypeItem> safeTypes = new SparseArray<>();
    /**
     * Type code of the chosen account type, not its list position; 7 is labelled as a customer
     * number and any other value as a fund account.
     */
    private int accountType;
    /**
     * Chosen safety method code: 0 uses the local captcha, 4 sends the typed code as safePwd, and
     * a 102 reply can switch it to 1 and retry.
     */
    private int safeType;
    /**
     * Holds the code-field text captured when the connection comes up, or the new password from
     * the change dialog; both end in BasicInfo.CommandPassWord.
     */
    private String commandPwd;
    /**
     * Unmasked account behind the masked text shown in userEdit, filled from saved preferences or
     * from the account-manager result.
     */
    private String zjzhAccount;
    private TextView clearView;
    /**
     * Server addresses handed to initQqTradeNet; filterAddrs cuts it to the single saved selection
     * when one matches.
     */
    private List<String> addrList;
    private DialogUtils dialog;
    /**
     * True while the server chooser is open; showErrorDialog checks it so that dialogs do not
     * stack.
     */
    private boolean addrDialogShowing;
    /**
     * One character taken from QQBIniURL; the 36, 37 and 39 reply branches send it with each step
     * of the questionnaire.
     */
    private String protocolIndex;

    /**
     * Question list built by the 36 reply, given options by the 37 reply and passed to
     * RiskCheckActivity on the 39 reply.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    /**
     * Blocks login only when the safety method is 0 and authCodeMode is 1. The check uses
     * String.equals on trimmed input, so case and every character matter: with authCode "4821",
     * typing "4812" shows the mismatch message and makes a new code, while an empty field only
     * shows the prompt.
     */
    private boolean validateInput() {
        if (safeType == 0) {
            String input = authCodeEdit.getText().toString().trim();
            if (authCodeMode == 1) {
                if (input.length() < 1) {
                    showMessageDialog("请输入验证码!");
                    return false;
                } else if (!authCode.equals(input)) {
                    showMessageDialog("验证码不正确!");
                    refreshCaptcha();
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * One parsed config entry: a display name (empty by default) and the numeric type code the
     * server expects.
     */
    private class AccountTypeItem {
        public String name = "";
        public int type;
    }

    /**
     * Makes a new 4-character code and draws it as the image background. In debug mode with method
     * 0 the field is filled with the code; outside debug mode the field is cleared, and in debug
     * mode with another method the field is left unchanged.
     */
    private void refreshCaptcha() {
        authCode = captchaMaker.generateCode(4);
        authCodeImage.setBackgroundDrawable(captchaMaker.createCaptchaImage(authCode));
        captchaMaker.createCaptchaImage(authCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            //调试模式下自动填入验证码
            if (safeType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }


    /**
     * A loginType of "1" forces a password change first, and login then finishes in the arg1 25
     * reply branch. Otherwise the login is marked done, finishLogin runs, the time is saved and
     * the activity closes; finishLogin comes before finish because it uses fragment state.
     */
    private void loginOrConfirm() {
        if ("1".equals(app.qqAccountInfo.mBasicInfo.loginType)) { //登录类型为1时需先修改口令
            showModifyPwdDialog();
        } else {
            app.isTradeLogin = true;
            finishLogin();
            saveLoginTime();
            getActivity().finish();
        }
    }

    /**
     * Reads the "账号类型" and "安全方式" strings from the login section, along with the file version that
     * sendTradeLogin later sends. Each string holds entries split by '|' with comma-separated
     * fields: account entries take the name from field 1 and the type from field 2, and safety
     * entries take the name from field 1 and the type from field 3, as StringUtils counts them.
     */
    private void initAccountTypes() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accountTypeStr = tradeCfg.getValue("login", "账号类型", "");
        String safeTypeStr = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        DebugLog.logInfo(logTag, "账号类型:" + accountTypeStr);
        DebugLog.logInfo(logTag, "安全方式:" + safeTypeStr);

        // An empty config value still splits into one empty entry, so the loop below makes at
        // least one item in that case.
        String[] accTypes = accountTypeStr.split("\\|");
        accountTypes.clear();
        if (accTypes.length > 0) {
            for (int i = 0; i < accTypes.length; i++) {
                AccountTypeItem atItem = new AccountTypeItem();
                atItem.name = StringUtils.extractToken(accTypes[i], 1, ',');
                atItem.type = StringUtils.parseIntAtIndex(accTypes[i], 2, ',');
                StringUtils.parseIntAtIndex(accTypes[i], 3, ',');
                accountTypes.put(i, atItem);
            }
        }
        // A saved choice under "account_type_qq" wins; when none is saved (-1), the first config
        // entry's type is used.
        int sType = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (sType == -1) {
            sType = accountTypes.get(0).type;
        }
        if (sType == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = sType;

        // Rebuilt on every call, for example after a broker change, so choices left over from an
        // earlier broker config are dropped.
        String[] stypes = safeTypeStr.split("\\|");
        safeTypes.clear();
        if (accTypes.length > 0) {
            for (int i = 0; i < stypes.length; i++) {
                AccountTypeItem atItem = new AccountTypeItem();
                atItem.name = StringUtils.extractToken(stypes[i], 1, ',');
                atItem.type = StringUtils.parseIntAtIndex(stypes[i], 3, ',');
                StringUtils.parseIntAtIndex(stypes[i], 2, ',');
                safeTypes.put(i, atItem);
            }
        }


        // Runs last because it reads safeTypes, which was just filled.
        initAuthCodeType();
    }


    /**
     * Moves the current account to the newest slot. It scans slots 0..COUNTQQ, removes the first
     * slot whose accName equals account, and then saveQqAccount writes the account again at
     * COUNTQQ+1. For example, with COUNTQQ 3 and the account in slot 1, slot 1 is removed, slot 4
     * is written and QQACCOUNTVELUE becomes 4.
     */
    private void removeQqAccount() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, dataCache, "QQ_Account" + i) == null) {
                continue;
            }
            if (TextUtils.equals(AccountStore.loadAccount(gson, dataCache, "QQ_Account" + i).accName, account)) {
                AccountStore.removeAccount(dataCache, "QQ_Account" + i);
                break;
            }
        }
        saveQqAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Does nothing when no safety types are configured, and safeType then keeps its old value. A
     * saved choice under "auth_code_qq" is used, or the first type when none is saved.
     */
    private void initAuthCodeType() {
        if (safeTypes.size() > 0) {
            int sType = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (sType == -1) {
                sType = safeTypes.get(0).type;
            }
            // With one method the saved choice is ignored. Method 0 shows the captcha image and
            // hides the chooser button; any other method hides the image and shows the button as a
            // label with that method's name.
            if (safeTypes.size() == 1) { //只支持一种验证码
                sType = safeTypes.get(0).type;
                if (safeTypes.get(0).type == 0) { //固定验证码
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
                    checkButton.setText(safeTypes.get(0).name);
                }
            } else {
                // With several methods the button shows the name whose type matches sType; if none
                // matches, the label is left as it was.
                for (int i = 0; i < safeTypes.size(); i++) {
                    if (safeTypes.get(i).type == sType) {
                        checkButton.setText(safeTypes.get(i).name);
                        break;
                    }
                }
                if (sType == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);  //按钮显示出来
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            // Stored only here, after the views match the chosen method, so validateInput and
            // sendTradeLogin see the same method the screen shows.
            safeType = sType;
        }
    }

    /**
     * Stores the current time as text such as "2000-01-02 03:04:05" under login_time_qq through
     * the encrypted putter.
     */
    private void saveLoginTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date();//获取当前时间
        String time = simpleDateFormat.format(curDate);
        DebugLog.logError("当前时间：" + time);
        app.spUtils.putEncryptedString("login_time_qq", "" + time);
    }


    /**
     * COUNTQQ is raised before the slot key is built, so COUNTQQ 2 writes "QQ_Account3". The entry
     * holds account, tradePwd and one Shares item for each shareholder account in gdzhList.
     */
    private void saveQqAccount() {
        app.COUNTQQ++;

        Account accountBean = new Account();
        String accName = account;
        String accPwd = tradePwd;
        accountBean.accName = accName;
        accountBean.accPwd = accPwd;
        for (AccountInfo.StockHolderInfo holderInfo : app.qqAccountInfo.gdzhList) {
            String gdzh = holderInfo.gdzh;
            Shares split = new Shares();
            split.shaName = gdzh;
            accountBean.lst.add(split);
        }
        AccountStore.saveAccount(accountBean, gson, dataCache, "QQ_Account" + app.COUNTQQ);
    }

    //显示可选择连接服务器地址列表
    private void showAddressDialog() {
        final List<String> addrs = app.spUtils.getStringList("addr_trade_qq");
        String qqAddress = app.mConnectAddress.qqAddress;
        if (addrs == null || addrs.size() < 1) return;
        List<String> data = new ArrayList<>();
        int selected = 0;
        int index = 0;
        for (String addr : addrs) {
            String desc = StringUtils.extractToken(addr, 2, '|');
            if (!TextUtils.equals(addr, qqAddress)) {
                data.add(desc);
            } else {
                selected = index;
                desc += " (当前连接服务器)";
                data.add(desc);
            }
            index++;
        }
        addrDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setDialogTitle("选择交易服务器");
        // Picking an entry logs in again using only that address, in a one-element list.
        dialog.setData(data, selected, new SingleChoiceDialog.OnChoiceListener() {

            @Override
            public void onChoiceSelected(String text, int position) {
                List<String> addrList = new ArrayList<>();
                addrList.add(addrs.get(position));
                DebugLog.logInfo("address==选择==>" + addrList.get(0));
                loginTrade(addrList);
                addrDialogShowing = false;
            }

        });
        // Clears the flag on any dismissal, so later connection errors can show the error dialog
        // again.
        dialog.setOnDismissListener(d -> addrDialogShowing = false);
        dialog.show();
    }

    //显示修改密码对话框
    private void showModifyPwdDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View v = inflater.inflate(R.layout.ql_dialog_command_pwd, null);

        final MultiFunctionDialog dialog = new MultiFunctionDialog(context);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(v, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String s, int position) {
                modfiyPwd(v);
            }
        });
        dialog.show();
    }

    /**
     * The heartbeat starts on its own thread. The account is stored encrypted under account_qq,
     * which initAdapter reads to prefill the field, the saved accounts are reordered, and a
     * LoginEvent(1, 3) is posted for other listeners.
     */
    private void finishLogin() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
            }
        }).start();
        app.spUtils.putEncryptedString("account_qq", account);
        removeQqAccount();
        EventBus.getDefault().post(new LoginEvent(1, 3));
    }

    //显示风险提示，并按所点按钮继续登录或处理协议
    private void showRiskInfo() {
        String riskInfo = app.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.qqAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            final String forceRisk = app.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {

                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    // Empty or "0" ForceRiskBJ: key "0" stops the login, and any other key goes on
                    // with it.
                    if (TextUtils.isEmpty(forceRisk) || "0".equals(forceRisk)) {
                        if ("0".equals(button.key)) {
                            return;
                        }
                        loginOrConfirm();
                    }
                    // For "1", keys "1" and "2" go on with login, key "0" stops it, and keys "3"
                    // and "4" open the agreement without logging in.
                    if ("1".equals(forceRisk)) {
                        if ("0".equals(button.key)) {
                            return;
                        }
                        if (!"1".equals(button.key) && !"2".equals(button.key)) {
                            if ("3".equals(button.key) || "4".equals(button.key)) {
                                String url = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                                if (!TextUtils.isEmpty(url)) {
                                    // A URL not starting with http is read as a protocol
                                    // reference: for "abc,7x" the first character of the second
                                    // comma field gives protocolIndex "7", which starts the
                                    // questionnaire through sendProtocolIndex. An http URL opens
                                    // in a viewer through ACTION_VIEW.
                                    if (!url.toLowerCase().startsWith("http") && !url.toLowerCase().startsWith("https")) {
                                        protocolIndex = url.split(",")[1].substring(0, 1);
                                        DebugLog.logDebug(logTag, "mutualInfoClick: " + protocolIndex);
                                        sendProtocolIndex(protocolIndex);
                                    } else {
                                        Intent intent = new Intent();
                                        intent.setAction("android.intent.action.VIEW");
                                        intent.setData(Uri.parse(url));
                                        startActivity(intent);
                                    }
                                }
                                return;
                            }
                        } else {
                            loginOrConfirm();
                        }
                    }
                    String mutualFlag = app.qqAccountInfo.mBasicInfo.MutualBJ;
                    // For "2", key "0" only reports the choice, and only when MutualBJ is "1".
                    // Keys "3" and "4" open the agreement. Any other key reports the choice when
                    // MutualBJ is "1" and then goes on with login.
                    if ("2".equals(forceRisk)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(mutualFlag)) {
                                sendMutualValue(button.key);
                            }
                        } else if (!"1".equals(button.key) && !"2".equals(button.key)) {
                            if ("3".equals(button.key) || "4".equals(button.key)) {
                                String url = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                                if (!TextUtils.isEmpty(url)) {
                                    if (!url.toLowerCase().startsWith("http") && !url.toLowerCase().startsWith("https")) {
                                        protocolIndex = url.split(",")[1].substring(0, 1);
                                        DebugLog.logDebug(logTag, "mutualInfoClick: " + protocolIndex);
                                        sendProtocolIndex(protocolIndex);
                                    } else {
                                        Intent intent = new Intent();
                                        intent.setAction("android.intent.action.VIEW");
                                        intent.setData(Uri.parse(url));
                                        startActivity(intent);
                                    }
                                }
                            }
                        } else if ("1".equals(mutualFlag)) {
                            sendMutualValue(button.key);
                            loginOrConfirm();
                        } else {
                            loginOrConfirm();
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            loginOrConfirm();
        }
    }

    /**
     * Each of the three trimmed fields must be non-empty and the new password must equal the
     * confirmation, otherwise a toast explains why. The new password is kept in commandPwd so that
     * the arg1 25 reply branch can store it; the request is sent with type 4.
     */
    public void modfiyPwd(View view) {
        final EditText pwdEdit = view.findViewById(R.id.et_pwd);
        final EditText newPwdEdit = view.findViewById(R.id.et_newPwd);
        final EditText confirmPwdEdit = view.findViewById(R.id.et_confirmPwd);
        String pwd = pwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = newPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = confirmPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }

        commandPwd = newPwd;
        sendModifyPwd(pwd, newPwd, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 0x241) {
            zjzhAccount = data.getStringExtra("account_qq_zjzh");
            userEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            userEdit.setSelection(userEdit.getText().toString().trim().length());
        }
    }

    /**
     * Shows the clear button only while the account field holds text.
     */
    TextWatcher inputWatcher = new TextWatcher() {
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
     * Opens broker selection; the chosen broker comes back as a BrokersEvent, which onEvent
     * handles.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_account:
                    startActivity(new Intent(context, QLSelectBrokersActivity.class));
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:
                //登录
                String accout = userEdit.getText().toString().trim();
                tradePwd = pwdEdit.getText().toString().trim();
                if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                    showMessageDialog("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(accout)) {
                    showToast("输入账户不能为空！");
                    return;
                }
                //账号和资金账号是否有脱敏
                account = StringUtils.fallbackIfMasked(accout, zjzhAccount);

                if (TextUtils.isEmpty(tradePwd)) {
                    showToast("输入密码不能为空！");
                    return;
                }
                if (validateInput() == false)
                    return;
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceInfoUtil.getImei(getActivity());
                    app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    loginTrade(addrList);
                }
                break;
            case R.id.layout_loginqq_on:
                // The chosen minute count is shown, saved encrypted under ProgressTimeQQ_progress
                // and copied to app.ProgressTimeQQ; initAdapter restores it from the same key.
                popupWindow = new LoginProgressPopup(getActivity(), 0);
                popupWindow.setAnimationStyle(R.style.PopupAnimation);
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    popupWindow.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    popupWindow.isShowing();
                    popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String string) {
                            minuteText.setText(string + "分钟");
                            app.spUtils.putEncryptedString("ProgressTimeQQ_progress", string);
                            app.ProgressTimeQQ = string;
                        }
                    });
                }
                break;
            // Opens the account manager with page tag 13 and request code 0; the chosen account
            // comes back through onActivityResult.
            case R.id.iv_user:
                //选择账号
                Intent intentAccountManager = new Intent(getActivity(), AccountManageActivity.class);
                intentAccountManager.putExtra("from_which_page_account", 13);
                startActivityForResult(intentAccountManager, 0);
                break;
            case R.id.iv_authCode:
                refreshCaptcha();
                break;
            // The chooser opens only when there is more than one type; with one or none, the tap
            // does nothing.
            case R.id.iv_accType:
                DebugLog.logInfo(logTag, "点击选择账号类型" + accountTypes.size());
                if (accountTypes.size() <= 1)
                    return;
                showAccountTypeChooser(accountTypes);
                break;
            // Like the account-type tap, the safety-method chooser opens only when there is more
            // than one method.
            case R.id.bt_check:
                if (safeTypes.size() <= 1)
                    return;
                showAuthCodeChooser(safeTypes);
                break;
            case R.id.tv_clear:
                userEdit.setText("");
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokers = event.getBrokers();
        if (brokers == null) return;
        showBroker(brokers);

        app.spUtils.putInt("brokers_code", brokers.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokers.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
                break;
            default:
                break;
        }
    }

    /**
     * Applies only when the ini login/qsdm value is 0. A saved non-zero broker code rebuilds
     * app.mBrokersInfo and shows it; otherwise the user is asked to choose. The broker row is made
     * clickable only when there is no broker info or isGpLogin is false.
     */
    public void initBrokers() {
        if (app.getMIniFile().getInt("login", "qsdm", -1) == 0) {
            if (app.spUtils.getInt("brokers_code") != 0) {
                app.mBrokersInfo = new BrokersInfo();
                app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
                showBroker(app.mBrokersInfo);
            } else {
                brokerNameText.setText("请选择券商");
            }
            rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
            if ((app.mBrokersInfo == null || !app.isGpLogin)) {
                rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }
    }

    /**
     * Every listed view goes to onClick, which picks the action by view id.
     */
    protected void bindClicks() {
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * Clears the chooser flag and shows the loading view before building the connection from the
     * given list; a null connection means no address was usable. The handler is set before
     * connecting so that every reply reaches handleResultMessage. An unconnected link calls
     * connect, and its arg1 0 reply sends the login; an open link sends a fixed handshake string
     * instead.
     */
    private void loginTrade(List<String> addrList) {
        addrDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addrList);
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(logTag, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.sendHandshake("20090514.01");
        }
    }

    /**
     * Reports the risk-dialog button key. The fund account and password come from BasicInfo, which
     * the arg1 1 reply filled in.
     */
    private void sendMutualValue(String value) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo bean = new SdxInfo();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        bean.mutualValue = value;
        app.mTradeqqNet.sendMutualInfo(bean);
    }

    /**
     * First questionnaire step; the handler's arg1 36 branch then builds the question list and
     * calls requestRiskQuestions.
     */
    private void sendProtocolIndex(String protocolIndex) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo bean = new SdxInfo();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        bean.ProtocalIndex = protocolIndex;
        app.mTradeqqNet.requestSdx36(bean);
    }

    /**
     * Second step; the handler's arg1 37 branch adds options to the questions and then calls
     * submitRiskAnswers.
     */
    private void requestRiskQuestions(String protocolIndex) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo bean = new SdxInfo();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        bean.ProtocalIndex = protocolIndex;
        app.mTradeqqNet.requestSdx37(bean);
    }

    /**
     * Third step; the handler's arg1 39 branch reads the paper title and opens RiskCheckActivity.
     */
    private void submitRiskAnswers(String protocolIndex) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo bean = new SdxInfo();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        bean.ProtocalIndex = protocolIndex;
        app.mTradeqqNet.requestSdx39(bean);
    }

    /**
     * Skipped while the server chooser is open. Any error dialog already showing is closed first,
     * so only one exists, and OK opens the server chooser so the user can retry on another
     * address. Display errors are logged, not thrown.
     */
    private void showErrorDialog(String str) {
        if (addrDialogShowing) { //防止看多个弹窗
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

                    showAddressDialog();

                    dialog.dismiss();

                }
            });
            dialog.show();
        } catch (Exception e) {
            DebugLog.logError(logTag + "--->DialogShow:" + e.toString());
        }
    }

    @Override
    public int getLayoutId() {
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1) {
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
        //一些数据的初始化
        initBrokers();
        //初始化账户类型、安全方式列表
        initAccountTypes();
        // A saved account is kept raw in zjzhAccount and shown masked, so logging in with the
        // untouched field can resolve it back to the full account.
        String qq = app.spUtils.getString2("account_qq");
        if (!TextUtils.isEmpty(qq)) {
            zjzhAccount = qq;
            userEdit.setText(StringUtils.maskMiddle(qq));
            userEdit.setSelection(userEdit.getText().toString().trim().length());
        }
        String progresstiemqq_progress = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progresstiemqq_progress)) {
            minuteText.setText(progresstiemqq_progress + "分钟");
            app.ProgressTimeQQ = progresstiemqq_progress;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }
        // The captcha row shows only in mode 1, and a first code is drawn right away so
        // validateInput has an authCode to compare against.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        addrList = filterAddrs(app.spUtils.getStringList("addr_trade_qq"), app.spUtils.getString2("select_addr_trade_qq"));
    }

    @Override
    public void findViews() {
        //屏蔽标题头
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        brokerNameText = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        userEdit = rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeText = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginQqLayout = rootView.findViewById(R.id.layout_loginqq_on);
        minuteText = rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearView = rootView.findViewById(R.id.tv_clear);
        dataCache = PreferenceHelper.getInstance(context);
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = rootView.findViewById(R.id.bt_check);
        userEdit.addTextChangedListener(inputWatcher);
        bindClicks();
    }

    /**
     * 统计target在src中出现的次数
     */
    private int countOccurrences(String src, String target) {
        // 因使用indexOf方法所以定义fromIndex变量
        int fromIndex = -2;
        // 计数器
        int count = 0;
        // 进行循环
        while (fromIndex != -1) {
            // 每次循环都使fromIndex+1
            fromIndex = fromIndex == -2 ? -1 : fromIndex + 1;
            // 在src中寻找target的存在并返回位置，fromIndex是起始位置
            fromIndex = src.indexOf(target, fromIndex);
            // The first search starts at -1, which indexOf treats as 0, and each later search
            // starts one past the last hit, so overlapping matches count too: "a|b|c" with "|"
            // gives 2.
            if (fromIndex != -1)
                count++;
        }
        // 返回结果
        return count;
    }


    /**
     * The server reply with arg1 25 finishes login with commandPwd as the new command password.
     */
    private void sendModifyPwd(String pwd, String newPwd, int type) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
        bean.zjzh = basicInfo.ZJZH;
        bean.tradePwd = basicInfo.PassWord;
        bean.pwd = pwd;
        bean.newPwd = newPwd;
        bean.pwdType = type;
        app.mTradeqqNet.modifyPwd(bean);
    }

    @Override
    public void handleResultMessage(Message msg) {
        RecordSet rs;
        switch (msg.what) {
            // Failure: login is marked not done and loading ends. arg1 1 offers the server chooser
            // through the error dialog; otherwise a String payload is shown as a toast.
            case 106:
                app.isTradeLogin = false;
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshCaptcha();
                break;
            case 100:
                // The password and command code are read again from the fields here, so the values
                // sent match the screen at the moment of connecting.
                if (msg.arg1 == 0) {  //连接成功，发送登录请求
                    tradePwd = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    login(account, tradePwd, accountType);
                } else if (msg.arg1 == 1) { //登录成功
                    // The chosen methods, the password and the command code are stored in
                    // BasicInfo, where later requests read the fund account and password. With
                    // qqSdxEnable, a non-empty AccountHint is shown before the risk dialog;
                    // without it, login goes straight on.
                    dismissLoading();
                    AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
                    basicInfo.safeType = safeType;
                    basicInfo.accountType = accountType;
                    basicInfo.PassWord = tradePwd;
                    basicInfo.CommandPassWord = commandPwd;
                    if (app.qqSdxEnable) {
                        String accountHint = basicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) { //弹出提示页面
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {

                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    dialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        loginOrConfirm();
                    }
                } else if (msg.arg1 == 25) { //修改密码
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isTradeLogin = true;
                    finishLogin();
                    saveLoginTime();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {
                    DebugLog.logError(logTag, "handlerRecvMsg: 取试题信息成功");
                    // Each record row i is selected with getNumber(i), then field 682 gives the
                    // question number and field 685 the title. orderNum counts from 1, so the
                    // second row gets the title "2、" plus its text.
                    rs = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    int count = rs.getCount(); // 题目数
                    for (int i = 0; i < count; i++) {
                        rs.getNumber(i);
                        int questNo = rs.getLength(682); // 题号
                        String title = rs.getText(685);

                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questNo;
                        data.orderNum = i + 1;
                        data.title = data.orderNum + "、" + title;
                        riskQuestions.add(data);
                    }
                    requestRiskQuestions(protocolIndex);
                } else if (msg.arg1 == 37) {
                    DebugLog.logError(logTag, "handlerRecvMsg: 取取答案信息成功");
                    // Each option row is attached to the question whose number matches field 682;
                    // options with no matching question are dropped.
                    rs = (RecordSet) msg.obj;
                    int size = rs.getCount(); // 选项数
                    for (int i = 0; i < size; i++) {
                        rs.getNumber(i);
                        String optionTitle = rs.getText(687);
                        RiskCheckData data = RiskCheckData.getDataFromQuestNo(rs.getLength(682), riskQuestions);
                        if (data != null) {
                            data.chooseItem.add(optionTitle);
                        }
                    }
                    submitRiskAnswers(protocolIndex);
                } else if (msg.arg1 == 39) {
                    DebugLog.logError(logTag, "handlerRecvMsg: 取试卷信息成功");
                    // Field 693 gives the paper title. The question list is passed as Serializable
                    // together with protocolIndex, and a failure to start the activity is only
                    // printed.
                    rs = (RecordSet) msg.obj;

                    String title = rs.getText(693);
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
            // A connection failure shows the retry dialog when the network is up, or a toast about
            // the network when it is down.
            case 204:  //连接交易服务器失败
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshCaptcha();
                break;
            case 102: //操作失败
                if (msg.obj instanceof String) {
                    String result = (String) msg.obj;
                    // With ini broker code 34, a binding message is answered by retrying once with
                    // method 1 while the loading view stays up. safeType then equals 1, so the
                    // same message a second time falls through to the normal error handling.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34) {
                        if (result.contains("您的账户已做过机器绑定") && safeType != 1) {
                            DebugLog.logError("您的账户已做过机器绑定");
                            safeType = 1;
                            login(account, tradePwd, accountType);
                            break;
                        }
                    }
                    dismissLoading();
                    // A connection failure goes to the retry dialog, and this break also skips the
                    // captcha refresh. Other messages are shown only when no error dialog is up.
                    if (result.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        break;
                    }
                    if (dialog == null || !dialog.isShowing()) {
                        showMessageDialog((String) msg.obj);
                    }
                }
                refreshCaptcha();
                break;
        }
    }

    /**
     * Preselects the entry whose type equals safeType, the last match if several, or 0 when none
     * match. A choice is saved under auth_code_qq and applied: method 0 shows the image and draws
     * a new code, while other methods switch to masked numeric input with the field cleared.
     */
    private void showAuthCodeChooser(final SparseArray<AccountTypeItem> items) {
        String[] titles = new String[items.size()];
        int selected = 0;
        for (int i = 0; i < items.size(); i++) {
            boolean isSameCode = items.get(i).type == safeType;
            if (isSameCode) {
                selected = i;
            }
            titles[i] = items.get(i).name;
        }

        MultiFunctionDialog choiceDialog = new MultiFunctionDialog(getActivity());
        choiceDialog.showListWithSelection(titles, selected, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String string, int position) {
                app.spUtils.putInt("auth_code_qq", items.get(position).type);
                safeType = items.get(position).type;
                if (items.get(position).type == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshCaptcha();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(string);
            }
        });
        choiceDialog.show();
    }

    /**
     * Works like the safety chooser, for accountType: the choice is saved under account_type_qq,
     * and type 7 switches the label to customer number.
     */
    private void showAccountTypeChooser(final SparseArray<AccountTypeItem> items) {
        //计算选中项位置
        String[] titles = new String[items.size()];
        int selected = 0;
        for (int i = 0; i < items.size(); i++) {

            boolean isSameCode = items.get(i).type == accountType;
            if (isSameCode) {
                selected = i;
            }
            titles[i] = items.get(i).name;
        }

        MultiFunctionDialog choiceDialog = new MultiFunctionDialog(getActivity());
        choiceDialog.showListWithSelection(titles, selected, new MultiFunctionDialog.ItemSelectListener() {

            @Override
            public void onItemSelected(String string, int position) {
                app.spUtils.putInt("account_type_qq", items.get(position).type);
                accountType = items.get(position).type;
                if (items.get(position).type == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        choiceDialog.show();
    }

    /**
     * The work goes to CallbackUtil.execute, and the device IP is read inside that callback just
     * before the request is built. The parameters are final so the anonymous callback can capture
     * them.
     */
    public void login(final String account, final String tradePwd, final int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                sendTradeLogin(account, tradePwd, accountType, ip);
            }
        });
    }

    /**
     * att 6 and market 0 are fixed. phoneOs joins the model and OS release with a comma, so model
     * "X" and release "12" give "X,12". Only method 4 sends the typed code as safePwd; the others
     * send an empty string.
     */
    private void sendTradeLogin(String account, String tradePwd, int accountType, String ip) {
        DebugLog.logInfo(logTag, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = accountType;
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
        //品牌型号，版本
        String deviceName = android.os.Build.MODEL;
        String osName = android.os.Build.VERSION.RELEASE;
        tradeLoginBean.phoneOs = deviceName + "," + osName;

        if (safeType == 4) {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = "";
        }
        tradeLoginBean.fileVersion = app.fileVersion;
        app.mTradeqqNet.requestLogin(tradeLoginBean);
        // The bean is saved as JSON under qqlogin_info after the request is sent.
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(tradeLoginBean));


    }


    /**
     * The icon is looked up as mipmap "appicon_" plus the broker code, and a lookup result of 0
     * falls back to login_icon. Addresses come from the saved addr_list and from the brokers.cfg
     * asset; only those naming this broker and not containing "股票" are kept.
     */
    private void showBroker(BrokersInfo brokers) {
        brokerNameText.setText(brokers.qsName);
        app.mBrokersInfo = brokers;
        String imgName = "appicon_" + brokers.qsdm;
        int resID = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        DebugLog.logInfo(logTag, "imgId:" + resID);
        brokerIcon.setImageResource(resID == 0 ? R.mipmap.login_icon : resID);

        HashSet<String> addrSet = new HashSet<>();
        //本地存的地址
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(logTag, "serverAddrList=" + serverAddrList);
            // The number of '|' characters sets how many keys addr1..addrN are tried. Three bars
            // try addr1 to addr3, and the first empty key stops early.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String addr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                if (addr.contains(brokers.qsName)
                        && !addr.contains("股票")) {
                    DebugLog.logInfo(logTag, "serveraddr:" + addr);
                    addrSet.add(addr);
                }
            }
        }
        //config文件中保存的地址
        IniFile addrCfg = new IniFile();
        addrCfg.parse(addrCfg.readAsset(context, "brokers.cfg"));
        String addrList = addrCfg.getValue("addr_list", "add", "");
        DebugLog.logInfo(logTag, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(brokers.qsName)
                    && !addr.contains("股票")) {
                DebugLog.logInfo(logTag, "localaddr:" + addr);
                addrSet.add(addr);
            }
        }
        // The HashSet removes addresses found in both sources, and its iteration order becomes the
        // list order.
        List<String> addrs = new ArrayList<>();
        addrs.addAll(addrSet);
        for (String addr : addrs) {
            DebugLog.logInfo(logTag, "Final addr--->" + addr);
        }
        // The list is saved for showAddressDialog, cut to the saved selection, and the trade
        // config is reloaded before initAccountTypes so that types and methods follow the new
        // broker.
        app.spUtils.putStringList(addrs, "addr_trade_qq");
        this.addrList = filterAddrs(addrs, app.spUtils.getString2("select_addr_trade_qq"));
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        initAccountTypes();
    }

    /**
     * Returns a one-element list with the first address that contains selectAddr, for example
     * ["b|x"] from ["a|y", "b|x"] with "b". With no selection or no match, the given list itself
     * is returned.
     */
    private List<String> filterAddrs(List<String> addrs, String selectAddr) {
        List<String> tempAddr = new ArrayList<>();
        if (!TextUtils.isEmpty(selectAddr)) {
            for (String s : addrs) {
                if (s.contains(selectAddr)) {
                    tempAddr.add(s);
                    break;
                }
            }
        }
        if (tempAddr.size() == 0) {
            return addrs;
        } else {
            return tempAddr;
        }
    }

}
