/*
 * Drives the trade-account login screen, from loading the broker, account-type and security-type
 * options through connecting, logging in and the checks that must pass before login counts as
 * finished. findViews reads the captcha setting and binds the views, and initAdapter then fills
 * the screen from preferences and the trade config. A login click checks the input, collects phone
 * identifiers and connects, and the connection's results come back through handleResultMessage.
 * Login success runs an account-hint dialog, then a risk dialog, then either a forced password
 * change or finishLogin. The screen and the app object share the connection (app.mTradeqqNet), the
 * logged-in account data (app.qqAccountInfo) and preference keys ending in "_qq".
 */
package com.sellalia.ui.caifu.login;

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

import com.datong.fz.R;
import com.sellalia.utils.StringUtils;

import trade.protocol.RecordSet;
import trade.protocol.TradeRequestSender;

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
import com.sellalia.login.LoginRouterFragment;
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

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every view bound in bindClickListeners reports here, except the broker row, which uses
 * brokerClickListener. Network results come back through the inherited handler, which each sender
 * re-attaches to the connection before it sends.
 */
public class QqTradeLoginFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The tag is taken from LoginRouterFragment, so this screen's log lines appear under that
     * class's name.
     */
    private static final String logTag = LoginRouterFragment.class.getSimpleName();
    public Gson gson = new Gson();

    public PreferenceHelper storage; //缓存用户信息
    /**
     * Holds a code from accountTypes and is sent as the login type. The value 7 switches the label
     * to the customer-number wording.
     */
    private int accountType = 0;
    /**
     * Stays -1 until findViews reads it from the ini file, whose default is 0. Only 1 shows the
     * captcha row and turns on the captcha check.
     */
    private int authCodeMode = -1;//1:有验证码; 0:无验证码
    /**
     * The last captcha text drawn by refreshAuthCode, which checkInput compares against the typed
     * code.
     */
    private String authCode;
    /**
     * The selected security-type code. A value of 0 means the local captcha is used, and only 4
     * sends the auth-code field as safePwd. It is set by updateAuthType and the auth-type dialog,
     * and it is forced to 1 by the machine-binding retry in handleResultMessage.
     */
    private int safeType;
    private String accountName;
    private String tradePwd;
    /**
     * Holds either the auth-code field text captured at login or the new password from modfiyPwd.
     * It is copied into CommandPassWord once login or the password change succeeds.
     */
    private String commandPwd;
    /**
     * The address list handed to connectTrade. It is narrowed by filterAddresses to the saved
     * selected address whenever one matches.
     */
    private List<String> addressList;
    private DialogUtils addressDialog;
    /**
     * While true, showConnectError does nothing, so a failure that arrives while the picker is
     * open does not stack a dialog on top of it.
     */
    private boolean addressDialogShowing;
    /**
     * A single character cut from QQBIniURL, reused by each request in the risk-questionnaire
     * chain and passed on to RiskCheckActivity.
     */
    private String protocolIndex;
    /**
     * The unmasked account whose masked form is shown in accountEdit. It is set from preferences
     * or from the account picker's result.
     */
    private String capitalAccount;

    private LoginProgressPopup popupWindow;
    /**
     * Loaded lazily by initAccountTypes and replaced by showBroker after the configuration is
     * reset.
     */
    private IniFile tradeCfg = null;

    private EditText accountEdit;
    private EditText pwdEdit;

    private Button authCheckButton;
    private EditText authCodeEdit;
    private Button loginButton;
    private ImageView authCodeImage;
    private ImageView userIconView;

    private RelativeLayout authCodeLayout;
    private LinearLayout loginQqLayout;
    private TextView minuteView;
    private TextView accountTypeView;
    private TextView brokerNameView;
    private ImageView brokerIconView;
    private TextView clearView;

    // 验证码生成器
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();


    // 帐号类型和安全方式数据
    private SparseArray<AuthOption> accountTypes = new SparseArray<>();
    /**
     * Keys run from 0 to n-1 in config order, so get(i) by position and size() stay in step; the
     * dialogs rely on this.
     */
    private SparseArray<AuthOption> authTypes = new SparseArray<>();
    /**
     * Filled by the arg1 36 result and extended with answer text by the arg1 37 result, then sent
     * whole to RiskCheckActivity.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    /**
     * Passes at once unless safeType is 0. It blocks only when captcha mode is 1 and the trimmed
     * input is empty or differs from authCode, where the comparison is case-sensitive. A wrong
     * code also draws a new captcha, so the old code cannot be retried.
     */
    private boolean checkInput() {
        if (safeType != 0) return true;
        String code = authCodeEdit.getText().toString().trim();

        if (authCodeMode == 1) {
            if (code.length() < 1) {
                showMessageDialog("请输入验证码!");
                return false;
            }
            if (!authCode.equals(code)) {
                showMessageDialog("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new four-character captcha. In debug builds with safeType 0 the answer is prefilled;
     * in other builds the input is cleared.
     */
    private void refreshAuthCode() {
        authCode = authCodeGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(authCodeGenerator.createCaptchaImage(authCode));
        authCodeGenerator.createCaptchaImage(authCode).getBitmap().recycle();
        if (!QlMobileApp.getInstance().getIsDebug()) {
            authCodeEdit.setText("");
        } else {
            if (safeType == 0) {
                authCodeEdit.setText(authCode);
            }
        }
    }

    /**
     * 登录流程验证完成
     */
    private void onLoginVerified() {
        // Login type "1" forces a password change first; the success result of that change
        // finishes login instead. Otherwise the trade login flag is set, the account and time are
        // saved, and the host activity closes.
        if ("1".equals(app.qqAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            app.isTradeLogin = true;
            finishLogin();
            saveLoginTime();
            getActivity().finish();
        }
    }

    /**
     * Each config value is a '|'-separated list of comma-separated entries. Account types take the
     * label from field 1 and the code from field 2, while security types take the label from field
     * 1 and the code from field 3, with fields counted as StringUtils counts them. Both maps are
     * rebuilt before updateAuthType applies the security choice.
     */
    private void initAccountTypes() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String qsType = tradeCfg.getValue("login", "账号类型", "");
        String authType = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        DebugLog.logInfo(logTag, "账号类型:" + qsType);
        DebugLog.logInfo(logTag, "安全方式:" + authType);

        String[] kinds = qsType.split("\\|");
        accountTypes.clear();
        if (kinds.length > 0) {
            for (int i = 0; i < kinds.length; i++) {
                AuthOption authOption = new AuthOption();
                authOption.label = StringUtils.extractToken(kinds[i], 1, ',');
                authOption.code = StringUtils.parseIntAtIndex(kinds[i], 2, ',');
                StringUtils.parseIntAtIndex(kinds[i], 3, ',');
                accountTypes.put(i, authOption);
            }
        }
        // A saved choice wins. The value -1 means nothing is saved, so the first configured entry
        // is used.
        int tAccountType = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (tAccountType == -1) {
            tAccountType = accountTypes.get(0).code;
        }
        if (tAccountType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = tAccountType;

        String[] types = authType.split("\\|");
        // Cleared because showBroker calls this again after reloading the config; accountTypes is
        // cleared above for the same reason.
        authTypes.clear();
        if (kinds.length > 0) {
            for (int i = 0; i < types.length; i++) {
                AuthOption authOption = new AuthOption();
                authOption.label = StringUtils.extractToken(types[i], 1, ',');
                authOption.code = StringUtils.parseIntAtIndex(types[i], 3, ',');
                StringUtils.parseIntAtIndex(types[i], 2, ',');
                authTypes.put(i, authOption);
            }
        }
        updateAuthType();
    }

    /*-------------- QQ帐号保存 -------------*/
    private void saveQqAccount() {
        for (int i = 0; i < (app.COUNTQQ + 1); i++) {
            if (AccountStore.loadAccount(gson, storage, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, storage, "QQ_Account" + i).accName, accountName)) {
                    AccountStore.removeAccount(storage, "QQ_Account" + i);
                    break;
                }
            }
        }
        saveAccountInfo();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Does nothing when no security types are configured. With a single type, that type's code
     * wins over any saved one. A code of 0 shows the captcha image and numeric input, and any
     * other code hides the image and asks for a masked numeric password.
     */
    private void updateAuthType() {
        if (authTypes.size() > 0) {
            int tAuthCode = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (tAuthCode == -1) {
                tAuthCode = authTypes.get(0).code;
            }
            // With one option, a captcha type hides the chooser button entirely, while an
            // auth-code type keeps it visible as a label; onClick ignores taps on it when there is
            // only one option.
            if (authTypes.size() == 1) {
                tAuthCode = authTypes.get(0).code;
                if (authTypes.get(0).code == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCheckButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    authCheckButton.setText(authTypes.get(0).label);
                }
            } else {
                // If the saved code matches no entry, the button keeps its old text but safeType
                // still takes the saved code.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == tAuthCode) {
                        authCheckButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (tAuthCode == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            // Applied last so the hints and visibility above match the stored safeType.
            safeType = tAuthCode;
        }
    }

    /**
     * Stored encrypted under login_time_qq as "yyyy-MM-dd HH:mm:ss" in the device's local time.
     */
    private void saveLoginTime() {
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String loginTime = format.format(date);
        DebugLog.logDebug("当前时间：" + loginTime);
        app.spUtils.putEncryptedString("login_time_qq", loginTime + "");
    }

    /**
     * The counter is incremented before building the key, so with COUNTQQ at 2 the account goes to
     * QQ_Account3. The slot stores the name, the trade password and one Shares entry for each
     * holder id in gdzhList.
     */
    private void saveAccountInfo() {
        app.COUNTQQ++;
        Account account = new Account();
        account.accName = accountName;
        account.accPwd = tradePwd;
        for (AccountInfo.StockHolderInfo info : app.qqAccountInfo.gdzhList) {
            String holderId = info.gdzh;
            Shares shares = new Shares();
            shares.shaName = holderId;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, storage, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * Returns without a dialog when no trade addresses are stored. Labels are field 2 of each
     * '|'-separated address, and choosing one reconnects using only that address.
     */
    private void showAddressPicker() {
        final List<String> tQuotesAddrs = this.app.spUtils.getStringList("addr_trade_qq");
        String strLastAddr = this.app.mConnectAddress.qqAddress;

        if ((tQuotesAddrs == null) || (tQuotesAddrs.size() < 1)) {
            return;
        }

        List<String> strList = new ArrayList<>();
        Iterator<String> localObject = tQuotesAddrs.iterator();
        int position = 0;
        int i = 0;
        while (localObject.hasNext()) {
            String strAddr = localObject.next();
            String strName = StringUtils.extractToken(strAddr, 2, '|');
            // Uses exact string equality with the current connection address; when nothing
            // matches, the first row is preselected.
            if (TextUtils.equals(strAddr, strLastAddr)) {
                strName += " (当前连接服务器)";
                position = i;
            }
            strList.add(strName);
            i++;
        }

        // This flag makes showConnectError stay silent while the picker is open. It is reset when
        // the picker closes or the next connect starts.
        addressDialogShowing = true;
        SingleChoiceDialog choiceDialog = new SingleChoiceDialog(context);
        choiceDialog.setDialogTitle("选择交易服务器");
        choiceDialog.setData(strList, position, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String text, int which) {
                List<String> url = new ArrayList<>();
                url.add(tQuotesAddrs.get(which));
                DebugLog.logInfo("address==选择==>" + url.get(0));
                // connectTrade also clears the flag; the dismiss listener covers closing without a
                // choice.
                connectTrade(url);
                addressDialogShowing = false;
            }
        });
        choiceDialog.setOnDismissListener(d -> addressDialogShowing = false);
        choiceDialog.show();
    }

    //修改口令
    private void showModifyPwdDialog() {
        final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);

        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(context);
        multiFunctionDialog.setDialogTitle("修改口令");
        multiFunctionDialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String title, int index) {
                modfiyPwd(view);
            }
        });
        multiFunctionDialog.show();
    }

    /**
     * startHeartbeat runs on a new background thread, while the account saving and event posting
     * continue on the calling thread without waiting for it.
     */
    private void finishLogin() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
            }
        }).start();
        // initAdapter reads this value back to prefill the account field in masked form on the
        // next visit.
        app.spUtils.putEncryptedString("account_qq", accountName);
        saveQqAccount();
        EventBus.getDefault().post(new LoginEvent(1, 3));
    }

    /**
     * With no RiskInfo, login completes at once. Otherwise the dialog's buttons come from
     * MutualInfo, and ForceRiskBJ decides what each button key does. Any ForceRiskBJ value other
     * than empty, "0", "1" or "2" leaves the dialog closed without completing login.
     */
    private void showRiskInfo() {
        String riskInfo = this.app.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", riskInfo);
            String mutualInfo = this.app.qqAccountInfo.mBasicInfo.MutualInfo;
            args.putString("dialog_button", mutualInfo);
            final SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(args);
            final String forceRiskBj = this.app.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            dialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialogFragment.dismiss();

                    // Empty or "0": key "0" just closes the dialog with login unfinished, and any
                    // other key completes login.
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {

                        } else {
                            onLoginVerified();
                        }
                    }
                    // "1": keys 1 and 2 complete login. Keys 3 and 4 open QQBIniURL in a viewer
                    // when it starts with http; otherwise they start the risk-questionnaire
                    // request chain.
                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {

                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            onLoginVerified();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String QQBIniURL = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(QQBIniURL)) {
                                if (QQBIniURL.toLowerCase().startsWith("http") || QQBIniURL.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(QQBIniURL));
                                    startActivity(intent);
                                } else {
                                    // Takes the first character of the second comma field; for
                                    // example, "a,5x" gives "5".
                                    protocolIndex = QQBIniURL.split(",")[1].substring(0, 1);
                                    DebugLog.logVerbose(logTag, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolInfo(protocolIndex);
                                }
                            }
                        }
                    }
                    String mutualBj = app.qqAccountInfo.mBasicInfo.MutualBJ;
                    // "2" works like "1", except that when MutualBJ is "1" the pressed key is
                    // reported through sendMutualInfo. This report is sent even for key "0", which
                    // does not complete login.
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(mutualBj)) {
                                sendMutualInfo(button.key);
                            }
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            if ("1".equals(mutualBj)) {
                                sendMutualInfo(button.key);
                                onLoginVerified();
                            } else {
                                onLoginVerified();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String QQBIniURL = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(QQBIniURL)) {
                                if (QQBIniURL.toLowerCase().startsWith("http") || QQBIniURL.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(QQBIniURL));
                                    startActivity(intent);
                                } else {
                                    protocolIndex = QQBIniURL.split(",")[1].substring(0, 1);
                                    DebugLog.logVerbose(logTag, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolInfo(protocolIndex);
                                }
                            }

                        }
                    }

                }
            });
            dialogFragment.show(getFragmentManager(), "riskInfo");
        } else {
            onLoginVerified();
        }

    }


    /**
     * Requires all three trimmed fields to be non-empty and the new and confirm fields to match.
     * The new value is kept in commandPwd so that the arg1 25 result can store it, and the change
     * is sent with password type 4.
     */
    public void modfiyPwd(View view) {
        EditText et_pwd = view.findViewById(R.id.et_pwd);
        EditText et_newPwd = view.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = view.findViewById(R.id.et_confirmPwd);
        String pwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newpwd = et_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newpwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newpwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newpwd;
        sendModifyPwd(pwd, newpwd, 4);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        switch (resultCode) {
            case Activity.RESULT_CANCELED:
                EventBus.getDefault().post(new LoginEvent(0));
                getActivity().finish();
                break;
            case 577:
                // The raw account is kept for login while only its masked form is displayed, with
                // the cursor moved to the end.
                capitalAccount = data.getStringExtra("account_qq_zjzh");
                accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
                accountEdit.setSelection(accountEdit.getText().toString().trim().length());
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.btn_login_trade) {
            String account = accountEdit.getText().toString().trim();
            tradePwd = pwdEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            }
            // accountName, not the field text, is what requestLogin later sends; capitalAccount
            // supplies the unmasked value behind a masked display.
            accountName = StringUtils.fallbackIfMasked(account, capitalAccount);

            if (TextUtils.isEmpty(tradePwd)) {
                showToast("输入密码不能为空！");
                return;
            }

            if (!checkInput()) {
                return;
            }

            // Without the permission the connection waits for onRequestPermissionsResult with
            // request 122, which connects whether or not access is granted.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(getActivity());
                app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                connectTrade(addressList);
            }
        } else if (i == R.id.layout_loginqq_on) {
            popupWindow = new LoginProgressPopup(getActivity(), 0);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER, 0, 10);
                popupWindow.isShowing();
                popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String minute) {
                        // The chosen minutes are also stored encrypted, and initAdapter restores
                        // them on the next visit.
                        minuteView.setText(minute + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", minute);
                        app.ProgressTimeQQ = minute;
                    }
                });
            }
        } else if (i == R.id.iv_user) {
            Intent selAccountIntent = new Intent(getActivity(), AccountManageActivity.class);
            // Uses request code 0; the picked account comes back through onActivityResult as
            // result code 577.
            selAccountIntent.putExtra("from_which_page_account", 13);
            startActivityForResult(selAccountIntent, 0);

        } else if (i == R.id.iv_authCode) {
            refreshAuthCode();


        } else if (i == R.id.iv_accType) {
            DebugLog.logInfo(logTag, "点击选择账号类型" + accountTypes.size());
            // Options are offered only when there is more than one to choose from.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);

        } else if (i == R.id.bt_check) {
            if (authTypes.size() <= 1) {
                return;
            }
            showAuthTypeDialog(authTypes);


        } else if (i == R.id.tv_clear) {
            accountEdit.setText("");

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent brokersEvent) {
        BrokersInfo brokers = brokersEvent.getBrokers();
        if (brokers == null) {
            return;
        }
        showBroker(brokers);
        // Persisted so that initBrokers can rebuild the broker on the next launch without the picker.
        app.spUtils.putInt("brokers_code", brokers.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokers.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(context);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(context);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(context);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(context);
                    connectTrade(addressList);
                } else {
                    // These placeholders travel to the server through sendLogin's imei and imsi
                    // fields.
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(addressList);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs only when the ini value login/qsdm is exactly 0. A saved broker code other than 0
     * rebuilds app.mBrokersInfo from preferences and applies it; otherwise the row prompts for a
     * broker.
     */
    public void initBrokers() {
        boolean configured = app.getMIniFile().getInt("login", "qsdm", -1) == 0;
        if (!configured) return;
        int brokers_code = app.spUtils.getInt("brokers_code");
        if (brokers_code != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            showBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }

        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

        // When a broker is already set and isGpLogin is true, the account row gets no
        // broker-picker listener, so the broker cannot be changed here.
        if (app.mBrokersInfo != null && app.isGpLogin) {

        } else {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    protected void bindClickListeners() {
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIconView.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearView.setOnClickListener(this);

    }

    /**
     * Clears the picker flag so that failures show again, and shows loading before the connection
     * is built. A null connection after initQqTradeNet means there was no usable address. The
     * handler is attached before connect or handshake so the results reach handleResultMessage,
     * where message 100 with arg1 0 sends the login.
     */
    private void connectTrade(List<String> addressList) {
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addressList);
        TradeRequestSender tradeNet = app.mTradeqqNet;
        if (tradeNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        tradeNet.setHandler(handler);
        DebugLog.logInfo(logTag, "是否断开连接：" + app.mTradeqqNet.isConnected());

        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.sendHandshake("20090514.01");
        }
    }

    /**
     * This and the next three senders re-attach the handler and take the account number and
     * password from mBasicInfo. handleResultMessage fills mBasicInfo on login success, so these
     * can run only after it.
     */
    private void sendMutualInfo(String mutualInfo) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = this.app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = this.app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = mutualInfo;
        this.app.mTradeqqNet.requestSdx4(sdxInfo);
    }

    private void sendProtocolInfo(String protocolIndex) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = this.app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = this.app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        this.app.mTradeqqNet.requestSdx36(sdxInfo);
    }

    private void requestRiskQuestions(String index) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = this.app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = this.app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        this.app.mTradeqqNet.requestSdx37(sdxInfo);
    }

    private void requestRiskAnswers(String index) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = this.app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = this.app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        this.app.mTradeqqNet.requestSdx39(sdxInfo);
    }

    /**
     * Does nothing while the address picker is open. An existing error dialog is closed and
     * replaced, so only one shows at a time. OK opens the picker, and a failure to show is only
     * logged.
     */
    private void showConnectError(String message) {
        if (addressDialogShowing) return;
        try {
            if (addressDialog != null && addressDialog.isShowing()) {
                addressDialog.cancel();
                addressDialog.dismiss();
                addressDialog = null;
            }
            addressDialog = new DialogUtils(context, "提示", message, null, true);
            addressDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    addressDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressPicker();
                    addressDialog.dismiss();
                }
            });
            addressDialog.show();
        } catch (Exception e) {
            DebugLog.logDebug(logTag + "--->DialogShow:" + e.toString());
        }
    }

    @Override
    public int getLayoutId() {
        int smsSwitch = app.getMIniFile().getInt("SmsSwitch", "switch", 0);
        if (smsSwitch == 1 && TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
            Intent authCodeActivity = new Intent(getActivity(), AuthCodeActivity.class);
            authCodeActivity.putExtra("from_which_page", 9);
            startActivityForResult(authCodeActivity, 1);
        }
        return R.layout.ql_activity_login_qq;
    }

    @Override
    public void initAdapter() {
        initBrokers();
        initAccountTypes();
        String accountName = app.spUtils.getString2("account_qq");
        if (!TextUtils.isEmpty(accountName)) {
            capitalAccount = accountName;
            accountEdit.setText(StringUtils.maskMiddle(accountName));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

        String minute = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(minute)) {
            minuteView.setText(minute + "分钟");
            app.ProgressTimeQQ = minute;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }

        // 1有验证码；0无验证码
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }


        String selAddr = app.spUtils.getString2("select_addr_trade_qq");
        final List<String> tQuotesAddrs = app.spUtils.getStringList("addr_trade_qq");
        // Narrows the stored addresses to the saved selected one when it matches, for the first
        // login click.
        addressList = filterAddresses(tQuotesAddrs, selAddr);

    }

    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);

        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);

        brokerNameView = rootView.findViewById(R.id.tv_qs);
        brokerIconView = rootView.findViewById(R.id.iv_qsicon);
        accountEdit = rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginQqLayout = rootView.findViewById(R.id.layout_loginqq_on);
        minuteView = rootView.findViewById(R.id.tv_loginqq_minute);
        userIconView = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearView = rootView.findViewById(R.id.tv_clear);


        storage = PreferenceHelper.getInstance(context);
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        authCheckButton = rootView.findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(clearWatcher);
        bindClickListeners();
    }

    /**
     * 查找字符串在源字符串中出现的次数
     * src:源字符串
     * findStr:要找的字符串
     */
    private int countOccurrences(String src, String findStr) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index++;
            index = src.indexOf(findStr, index);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Serves both account types and security types: a display label and the code sent or stored
     * for it.
     */
    private class AuthOption {
        public String label = "";
        public int code;
    }

    /**
     * The current password from mBasicInfo goes with the old and new values; the arg1 25 result
     * then completes login.
     */
    private void sendModifyPwd(String oldPwd, String newPwd, int type) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = oldPwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = type;
        app.mTradeqqNet.modifyPassword(modfiyPwdBean);
    }


    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 100://期权登录
                if (msg.arg1 == 0) {
                    // The fields are re-read here so that what is sent matches the screen at
                    // connect time.
                    tradePwd = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    requestLogin(accountName, tradePwd, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    AccountInfo.BasicInfo basicInfo1 = app.qqAccountInfo.mBasicInfo;
                    // Saves the security type, account type and passwords on the account data,
                    // where later requests and the echo info read them.
                    basicInfo1.safeType = safeType;
                    basicInfo1.accountType = accountType;
                    basicInfo1.PassWord = tradePwd;
                    basicInfo1.CommandPassWord = commandPwd;
                    app.spUtils.putBoolean("isRemindLastLoginInfor", true);
                    app.echoInfo = app.qqAccountInfo.mBasicInfo.getEchoInfo();

                    // A non-empty AccountHint is shown first, and its button then leads to
                    // showRiskInfo.
                    String accountHint = app.qqAccountInfo.mBasicInfo.AccountHint;
                    if (!TextUtils.isEmpty(accountHint)) {
                        Bundle args = new Bundle();
                        args.putString("dialog_content", accountHint);
                        args.putString("dialog_button", getString(R.string.ql_ok));
                        final SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(args);
                        dialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                            @Override
                            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                dialogFragment.dismiss();
                                showRiskInfo();
                            }
                        });
                        dialogFragment.show(getFragmentManager(), "accounthint");
                    } else {
                        showRiskInfo();
                    }
                } else if (msg.arg1 == 25) {//修改口令成功
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    // Ends like the plain branch of onLoginVerified, but first stores the new
                    // password kept by modfiyPwd.
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isTradeLogin = true;
                    finishLogin();
                    saveLoginTime();
                    getActivity().finish();

                } else if (msg.arg1 == 36) {//取试题信息成功
                    DebugLog.logDebug(logTag, "handlerRecvMsg: 取试题信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    // Cleared first so that a repeated chain does not append questions to a
                    // previous list.
                    riskQuestions.clear();
                    int rowCount = recordSet.getCount();
                    for (int i = 0; i < rowCount; i++) {
                        recordSet.getNumber(i);
                        int intVal = recordSet.getLength(682);
                        String strVal = recordSet.getText(685);
                        RiskCheckData questionItem = new RiskCheckData();
                        questionItem.questNo = intVal;
                        questionItem.title = intVal + "、" + strVal;
                        riskQuestions.add(questionItem);
                    }
                    // Each step issues the next request with the same protocolIndex, and the last
                    // result opens the questionnaire screen.
                    requestRiskQuestions(protocolIndex);
                } else if (msg.arg1 == 37) {//取答案信息成功
                    DebugLog.logDebug(logTag, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    int rowCount = recordSet.getCount();
                    for (int i = 0; i < rowCount; i++) {
                        recordSet.getNumber(i);
                        String strVal = recordSet.getText(687);
                        // Answers are taken as four rows per question, in question order: rows 0
                        // to 3 go to question 0 and rows 4 to 7 to question 1.
                        int questNo = i / 4;
                        riskQuestions.get(questNo).chooseItem.add(strVal);
                    }
                    requestRiskAnswers(protocolIndex);
                } else if (msg.arg1 == 39) {//取试卷信息成功
                    DebugLog.logDebug(logTag, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    String paperTitle = recordSet.getText(693);

                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        // The whole question list, with answer texts added, is passed as one
                        // Serializable extra together with the title and protocolIndex.
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
            case 204://登录失败时弹出连接服务器失败
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showConnectError("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;

            case 106:
                dismissLoading();
                // arg1 1 means a connection failure and opens the retry dialog; any other value
                // shows the server's text when it is a String.
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showConnectError("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;

            case 102:
                if (msg.obj instanceof String) {
                    String errorMsg = (String) msg.obj;
                    // Only when the ini value login/qsdm is 34 and the error is the
                    // machine-binding message, the login is resent once with safeType 1. The
                    // safeType != 1 check stops a second retry, and loading stays up because the
                    // retry skips dismissLoading.
                    if (this.app.getMIniFile().getInt("login", "qsdm", 0) == 34) {
                        if (errorMsg.contains("您的账户已做过机器绑定") && safeType != 1) {
                            DebugLog.logDebug("您的账户已做过机器绑定");

                            safeType = 1;
                            requestLogin(accountName, tradePwd, accountType);
                            break;
                        }
                    }
                    dismissLoading();
                    // Connection-failure text opens the server-choice dialog; any other text is
                    // shown unless an error dialog is already showing.
                    if (errorMsg.contains("连接交易服务器失败")) {
                        showConnectError("连接交易服务器失败!");
                        break;
                    } else if (addressDialog == null || !addressDialog.isShowing()) {
                        showMessageDialog((String) msg.obj);//提示信息
                    }
                }
                refreshAuthCode();

                break;
        }
    }

    /**
     * Preselects the entry whose code equals safeType. The choice is stored under auth_code_qq,
     * which updateAuthType reads on the next load, and choosing code 0 draws a fresh captcha.
     */
    private void showAuthTypeDialog(final SparseArray<AuthOption> authTypes) {
        int checked = 0;
        final String[] tList = new String[authTypes.size()];
        for (int i = 0; i < authTypes.size(); i++) {
            if (authTypes.get(i).code == this.safeType) {
                checked = i;
            }
            tList[i] = authTypes.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(tList, checked, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String title, int position) {
                app.spUtils.putInt("auth_code_qq", authTypes.get(position).code);
                safeType = authTypes.get(position).code;
                if (authTypes.get(position).code == 0) {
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
                authCheckButton.setText(title);
            }
        });
        dialog.show();
    }

    /**
     * Preselects the entry matching accountType. The choice is stored under account_type_qq for
     * initAccountTypes, and only code 7 switches to the customer-number label.
     */
    private void showAccountTypeDialog(final SparseArray<AuthOption> accountTypes) {
        int checked = 0;
        final String[] temp = new String[accountTypes.size()];
        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).code == this.accountType) {
                checked = i;
            }
            temp[i] = accountTypes.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(temp, checked, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String title, int position) {
                app.spUtils.putInt("account_type_qq", accountTypes.get(position).code);
                accountType = accountTypes.get(position).code;
                if (accountTypes.get(position).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Shows the clear button only while the account field has text.
     */
    TextWatcher clearWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    //更换券商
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

    /**
     * Runs sendLogin through CallbackUtil, so the device IP is looked up when the callback runs,
     * not at the click.
     */
    public void requestLogin(String accountName, String tradePwd, int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendLogin(accountName, tradePwd, accountType, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Builds the login request from the arguments and the identifiers stored on app. Only safeType
     * 4 sends the auth-code field as safePwd, and every other type sends an empty one. After
     * sending, the request is stored as encrypted JSON under qqlogin_info, including the trade
     * password.
     */
    private void sendLogin(String accountName, String tradePwd, int accountType, String venderIp) {
        DebugLog.logInfo(logTag, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean msg = new TradeLoginBean();
        msg.type = accountType;
        msg.att = 6;
        msg.market = 0;
        msg.account = accountName;
        msg.tradePwd = tradePwd;
        msg.phone = app.spUtils.getString2("phone");
        msg.ip = venderIp;
        msg.mac = DeviceInfoUtil.getMacAddress2(context);
        msg.imei = app.IMEI;
        msg.imsi = app.IMSI;
        msg.iccid = app.ICCID;
        msg.lineNumber = app.LINENUMBER;
        msg.version = "V5.4.0.63(20210309)";
        msg.code_yyb = app.yybCode;
        msg.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;//登录设备系统
        if (safeType == 4) {
            msg.safeType = safeType;
            msg.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            msg.safeType = safeType;
            msg.safePwd = "";
        }

        msg.fileVersion = app.fileVersion;
        app.mTradeqqNet.login(msg);
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(msg));
    }

    /**
     * Shows the broker, picking the icon named appicon_<code> and falling back to the default icon
     * when none exists. It merges this broker's addresses from the saved list and the bundled
     * brokers.cfg, then stores them, resets the app configuration and reloads the account and
     * security types from it.
     */
    private void showBroker(BrokersInfo brokersInfo) {
        brokerNameView.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;
        String imgName = "appicon_" + brokersInfo.qsdm;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        DebugLog.logInfo(logTag, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIconView.setImageResource(imgId);


        //读取已添加的服务器地址，并加入地址集合
        Set<String> addrSet = new HashSet<>();
        String strServerAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(strServerAddrList)) {
            DebugLog.logInfo(logTag, "serverAddrList=" + strServerAddrList);
            // The number of '|' characters sets how many addrN keys are read. A list with three
            // '|' tries addr1 to addr3 and stops at the first empty value.
            int tAddrCount = countOccurrences(strServerAddrList, "|");
            for (int i = 1; i <= tAddrCount; i++) {
                String strAddr = StringUtils.extractField(strServerAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(strAddr)) break;
                // Only addresses naming this broker and not marked as stock are kept; the whole
                // entry is stored.
                if (strAddr.contains(brokersInfo.qsName) && !strAddr.contains("股票")) {
                    DebugLog.logInfo(logTag, "serveraddr:" + strAddr);
                    addrSet.add(strAddr);
                }
            }
        }
        //获取本地服务器，并添加到资源服务器地址中
        IniFile brokerCfg = new IniFile();
        String strConfig = brokerCfg.readAsset(context, "brokers.cfg");
        brokerCfg.parse(strConfig);

        String localAddrList = brokerCfg.getValue("addr_list", "add", "");
        DebugLog.logInfo(logTag, "addrList=" + localAddrList);
        int localAddrCount = countOccurrences(localAddrList, "|");
        for (int i = 1; i <= localAddrCount; i++) {
            String strAddr = StringUtils.extractField(localAddrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(strAddr)) break;
            if (strAddr.contains(brokersInfo.qsName) && !strAddr.contains("股票")) {
                DebugLog.logInfo(logTag, "localaddr:" + strAddr);
                addrSet.add(strAddr);
            }
        }
        //更新地址列表
        List<String> addrList = new ArrayList<>();
        // Taken from a HashSet, so duplicates across both sources are removed and the stored order
        // does not follow either source.
        addrList.addAll(addrSet);
        for (String addr : addrList) {
            DebugLog.logInfo(logTag, "Final addr--->" + addr);
        }
        this.app.spUtils.putStringList(addrList, "addr_trade_qq");
        addressList = filterAddresses(addrList, app.spUtils.getString2("select_addr_trade_qq"));
        this.app.resetConfigurationFile();

        tradeCfg = this.app.getTradeCfg();
        initAccountTypes();
    }

    /**
     * An empty code returns the input list itself. Otherwise the first matching entry is returned
     * as a one-item list, or the input when nothing matches; for example, ["A|x","B|y"] with "B"
     * gives ["B|y"].
     */
    private List<String> filterAddresses(List<String> tAddrList, String cityCode) {
        List<String> result = new ArrayList<>();
        if (TextUtils.isEmpty(cityCode)) {
            return tAddrList;
        }
        for (String addr : tAddrList) {
            if (addr.contains(cityCode)) {
                result.add(addr);
                break;
            }
        }
        if (result.size() == 0) return tAddrList;
        return result;
    }
}
