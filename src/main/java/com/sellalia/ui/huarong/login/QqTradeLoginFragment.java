/*
 * Runs the login screen for the option-trading connection that the app object holds as
 * mTradeqqNet. The screen loads the account-type and security-mode choices from the trade config
 * and gathers the broker's server addresses. When the login button is pressed it checks the input
 * and a local captcha, then connects and sends a login request. Server replies come back as
 * Messages to handleResultMessage, and their what and arg1 values move the flow along: connect,
 * send the login, show the hint and risk dialogs, optionally change the command password, then
 * save the account and finish the activity. State is shared through fields such as safeType,
 * accountType, accName and addressList, and through the app object and its spUtils preferences.
 * initAdapter fills addressList and the type lists, through initBrokers, applyBroker and
 * loadAccountConfig, before any login click reads them.
 */
package com.sellalia.ui.huarong.login;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registered as the click listener for the controls wired in bindListeners; onClick tells them
 * apart by view id.
 */
public class QqTradeLoginFragment extends BaseFragment implements View.OnClickListener {

    final static private String TAG = QqTradeLoginFragment.class.getSimpleName();

    /**
     * Preference store that holds the saved account slots named QQ_Account followed by a number;
     * findViews sets it, and saveQqAccount and addAccountRecord read and write through it.
     */
    public PreferenceHelper dataCache;
    private EditText mAccountEdit;

    private EditText mPwdEdit;
    public Gson gson = new Gson();
    private Button mLoginTradeBtn;
    private TextView mAccountTypeText;
    private ImageView mBrokerIcon;
    private TextView brokerNameText;
    private LinearLayout loginQq_On_Layout;
    private TextView minuteText;
    private ImageView mUserIcon;
    /**
     * Taken from the app lazily in loadAccountConfig. applyBroker replaces it after
     * app.resetConfigurationFile, so the account and security lists follow the chosen broker.
     */
    private IniFile tradeCfg = null;

    /*
    * 登录信息变量
    * */
    private int accountType;
    /**
     * Full, unmasked account text. The account box only shows StringUtils.maskMiddle of it, so the
     * login click needs this value to recover the real account.
     */
    private String zjzhAccount;
    /**
     * Account sent in the login request. saveQqAccount also uses it as the key for finding and
     * dropping an older saved slot for the same account.
     */
    private String accName;
    private String password;
    /**
     * Copied into mBasicInfo after a successful login. On reply arg1 0 it is filled from the
     * auth-code field, and in modfiyPwd it is set to the newly chosen password.
     */
    private String commandPassword;
    /**
     * Code of the chosen security mode. Code 0 means a local captcha, which checkAuthCode
     * verifies. Code 4 sends the auth-code field as safePwd. Any other code sends an empty
     * safePwd. It is set by applyAuthCodeType, by the selection dialog, and by the binding retry
     * in case 102.
     */
    private int safeType;

    /*
    * 布局的变量
    * */
    private int authCodeFlag = -1;
    private Button mAuthcodeTypeButton;


    /**
     * Latest captcha text, compared by checkAuthCode; it stays null until refreshAuthCode has run
     * once.
     */
    private String mAuthCode;

    private RelativeLayout mAuthCodeLayout;
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    private ImageView mAuthCodeImg;
    private EditText mAuthCodeEdit;
    private LoginProgressPopup popupWindow;
    /**
     * Keys run 0 to n-1 in config order, so get(i) works as a plain index lookup in the loops and
     * dialogs below.
     */
    private SparseArray<AccountTypeItem> mAccountTypes = new SparseArray<>();
    /**
     * Security modes parsed from the 安全方式 config entry, with the same 0-based keys as
     * mAccountTypes.
     */
    private SparseArray<AccountTypeItem> mAuthCodeTypes = new SparseArray<>();
    /**
     * The one connection-error dialog. showErrorDialog closes any open one before building a new
     * one, and case 102 checks it so that a second message dialog is not stacked on top.
     */
    private DialogUtils brokerDialog;
    private TextView clearTxet;
    /**
     * Server list handed to app.initQqTradeNet. It is either a single entry matching the saved
     * selection or the whole list for the broker.
     */
    private List<String> addressList;
    /**
     * True while the server picker is open. showErrorDialog returns early during that time, so
     * failure popups do not cover the picker.
     */
    private boolean addressDialogShowing;

    /**
     * One character cut from the QQBIniURL value and passed to RiskCheckActivity as
     * protical_index.
     */
    private String protocolIndex;

    /**
     * Returns true with no check unless safeType is 0 and authCodeFlag is 1. In that case the
     * trimmed field must be non-empty and equal mAuthCode under String.equals, so letter case must
     * match too. A wrong entry shows a message and draws a new code, so the next attempt is
     * against a fresh image.
     */
    private boolean checkAuthCode() {
        if (safeType != 0) return true;
        String authCode = mAuthCodeEdit.getText().toString().trim();

        if (authCodeFlag != 1)
            return true;
        if (authCode.length() < 1) {
            showMessageDialog("请输入验证码!");
            return false;
        }
        if (!mAuthCode.equals(authCode)) {
            showMessageDialog("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    /**
     * Draws a new 4-character code as the image background. In debug builds with safeType 0 the
     * field is pre-filled with the answer. Release builds clear the field. Debug builds with any
     * other safeType leave the field as it is.
     */
    private void refreshAuthCode() {
        mAuthCode = codeGenerator.generateCode(4);
        mAuthCodeImg.setBackgroundDrawable(codeGenerator.createCaptchaImage(mAuthCode));
        codeGenerator.createCaptchaImage(mAuthCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                mAuthCodeEdit.setText(mAuthCode);
            }
        } else {
            mAuthCodeEdit.setText("");
        }
    }


    /**
     * Final step once the hint and risk dialogs are passed. If mBasicInfo.loginType is "1",
     * control goes to the command-password dialog, and completion waits for reply arg1 25.
     * Otherwise the method marks the app as logged in, saves the account, starts the heartbeat,
     * records the time and closes the host activity.
     */
    private void proceedLogin() {

        if ("1".equals(app.qqAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            app.isTradeLogin = true;
            connectTrade();
            saveLoginTime();
            getActivity().finish();
        }
    }

    /**
     * Reads two '|'-separated lists from the [login] section. In each comma-separated entry, token
     * 1 becomes the name. For account types the integer at position 2 is the code; for security
     * modes the integer at position 3 is the code. The config version from [base] ver is also
     * stored for doTradeLogin.
     */
    private void loadAccountConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accounts = tradeCfg.getValue("login", "账号类型", "");
        String safeArray = tradeCfg.getValue("login", "安全方式", "");

        app.fileVersion = tradeCfg.getValue("base", "ver", "");

        DebugLog.logInfo(TAG, "账号类型:" + accounts);
        DebugLog.logInfo(TAG, "安全方式:" + safeArray);

        String[] ats = accounts.split("\\|");
        mAccountTypes.clear();
        if (ats.length > 0) {
            for (int i = 0; i < ats.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.name = StringUtils.extractToken(ats[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(ats[i], 2, ',');
                StringUtils.parseIntAtIndex(ats[i], 3, ',');
                mAccountTypes.put(i, item);
            }
        }
        // account_type_qq holds the last code picked in showAccountTypeDialog. The value -1 means
        // nothing was saved, so the code of the first configured type is used instead.
        int accountT = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (accountT == -1) {
            accountT = mAccountTypes.get(0).code;
        }
        // Code 7 labels the field as a customer number and any other code as a fund account.
        // showAccountTypeDialog applies the same rule.
        if (accountT == 7) {
            mAccountTypeText.setText("账户类型(客户号)");
        } else {
            mAccountTypeText.setText("账户类型(资金账号)");
        }
        accountType = accountT;

        String[] safeTypeArray = safeArray.split("\\|");
        mAuthCodeTypes.clear();
        if (ats.length > 0) {
            for (int i = 0; i < safeTypeArray.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.name = StringUtils.extractToken(safeTypeArray[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(safeTypeArray[i], 3, ',');
                StringUtils.parseIntAtIndex(safeTypeArray[i], 2, ',');
                mAuthCodeTypes.put(i, item);
            }
        }
        // Sets safeType and the auth-code widgets from the list just rebuilt, so both follow the
        // current config.
        applyAuthCodeType();
    }

    /**
     * Saved slots run from QQ_Account0 to QQ_Account followed by COUNTQQ. The loop removes the
     * first slot whose accName matches, then a new record is appended and the counter is stored. A
     * removed slot stays empty, and the null check skips it on later scans. Example: with COUNTQQ
     * 2 and the account in slot 1, slot 1 is cleared, the record goes to slot 3, and 3 is saved.
     */
    private void saveQqAccount() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {

            if (AccountStore.loadAccount(gson, dataCache, "QQ_Account" + i) == null) {
                continue;
            }
            if (TextUtils.equals(AccountStore.loadAccount(gson, dataCache, "QQ_Account" + i).accName, accName)) {
                AccountStore.removeAccount(dataCache, "QQ_Account" + i);
                break;
            }
        }
        addAccountRecord();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * With a single configured mode, that mode is forced. With several, the saved auth_code_qq
     * code is used, or the first mode if none is saved, and the button shows the name of the
     * matching item. Mode 0 shows the captcha image with plain numeric input. Any other mode hides
     * the image, switches to numeric password input and clears the field.
     */
    private void applyAuthCodeType() {
        if (mAuthCodeTypes.size() > 0) {
            int authCodeType = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (authCodeType == -1) {
                authCodeType = mAuthCodeTypes.get(0).code;
            }
            if (mAuthCodeTypes.size() == 1) {
                authCodeType = mAuthCodeTypes.get(0).code;
                if (mAuthCodeTypes.get(0).code == 0) {
                    mAuthCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    mAuthcodeTypeButton.setVisibility(View.GONE);
                    mAuthCodeImg.setVisibility(View.VISIBLE);
                    mAuthCodeEdit.setHint("请输入验证码");
                } else {
                    mAuthCodeImg.setVisibility(View.GONE);
                    mAuthcodeTypeButton.setVisibility(View.VISIBLE);
                    mAuthCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    mAuthCodeEdit.setHint("请口令验证码");
                    mAuthCodeEdit.setText("");
                    mAuthcodeTypeButton.setText(mAuthCodeTypes.get(0).name);
                }
            } else {
                for (int i = 0; i < mAuthCodeTypes.size(); i++) {
                    if (mAuthCodeTypes.get(i).code == authCodeType) {
                        mAuthcodeTypeButton.setText(mAuthCodeTypes.get(i).name);
                        break;
                    }
                }
                if (authCodeType == 0) {
                    mAuthCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    mAuthCodeImg.setVisibility(View.VISIBLE);
                    mAuthcodeTypeButton.setVisibility(View.VISIBLE);
                    mAuthCodeEdit.setHint("请输入验证码");
                } else {
                    mAuthCodeImg.setVisibility(View.GONE);
                    mAuthcodeTypeButton.setVisibility(View.VISIBLE);
                    mAuthCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    mAuthCodeEdit.setHint("请输入口令验证码");
                    mAuthCodeEdit.setText("");
                }
            }
            // If the config gave no modes, this step is skipped and safeType keeps its earlier
            // value.
            safeType = authCodeType;
        }
    }

    /**
     * Stores the current local time as yyyy-MM-dd HH:mm:ss, encrypted, under login_time_qq.
     */
    private void saveLoginTime() {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sDateFormat.format(new Date());
        DebugLog.logError("当前时间：" + date);
        app.spUtils.putEncryptedString("login_time_qq", date + "");
    }

    /**
     * COUNTQQ is incremented before saving, so the record lands in the next free slot number.
     * Example: counter 3 gives slot QQ_Account4. The holder codes come from
     * qqAccountInfo.gdzhList, which must already be filled by the login reply.
     */
    private void addAccountRecord() {

        app.COUNTQQ++;
        Account account = new Account();
        account.accName = accName;
        account.accPwd = password;
        for (AccountInfo.StockHolderInfo gdzhInfo : app.qqAccountInfo.gdzhList) {
            String gdzh = gdzhInfo.gdzh;
            Shares lsts = new Shares();
            lsts.shaName = gdzh;
            account.lst.add(lsts);
        }
        AccountStore.saveAccount(account, gson, dataCache, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * Stored entries are '|'-separated, and token 2 is the label shown in the list. The entry
     * whose full text equals mConnectAddress.qqAddress is marked as current and preselected. If
     * there are no stored addresses, nothing is shown.
     */
    private void showAddressSelector() {
        final List<String> addresses = app.spUtils.getStringList("addr_trade_qq");
        String selectedAddr = app.mConnectAddress.qqAddress;



        if (addresses != null && addresses.size() >= 1) {
            List<String> addressesPrint = new ArrayList<String>();
            int loginIndex = 0;
            int i = 0;
            for (String address : addresses) {
                String addr = StringUtils.extractToken(address, 2, '|');
                if (TextUtils.equals(address, selectedAddr)) {
                    addr += " (当前连接服务器)";
                    loginIndex = i;
                }
                addressesPrint.add(addr);
                i++;
            }
            addressDialogShowing = true;
            SingleChoiceDialog autodialog = new SingleChoiceDialog(context);
            autodialog.setDialogTitle("选择交易服务器");
            autodialog.setData(addressesPrint, loginIndex, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String itemName, int position) {
                    // A one-element list makes initQqTradeNet connect only to the server just
                    // picked.
                    List<String> tempAddress = new ArrayList<String>();
                    tempAddress.add(addresses.get(position));
                    DebugLog.logInfo("address==选择==>" + tempAddress.get(0));
                    connectTradeServer(tempAddress);
                    addressDialogShowing = false;
                }
            });
            // Closing the picker without a choice clears the flag, so error dialogs can appear
            // again.
            autodialog.setOnDismissListener(d -> addressDialogShowing = false);
            autodialog.show();

        }
    }

    /**
     * Confirming the dialog passes the inflated view to modfiyPwd, which reads its three password
     * fields.
     */
    private void showChangePwdDialog() {
        final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(context);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String name, int index) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Stores the account, encrypted, as account_qq so initAdapter can pre-fill it next time. Then
     * it records the account slot, posts LoginEvent(1, 3) to EventBus subscribers, and calls
     * sendHeartbeat off the main thread.
     */
    private void connectTrade() {

                app.spUtils.putEncryptedString("account_qq", accName);

                saveQqAccount();
                EventBus.getDefault().post(new LoginEvent(1, 3));

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Checks for null in case the app or its connection is gone by the time
                        // the thread runs.
                        if (app != null && app.mTradeqqNet != null) {
                            app.mTradeqqNet.sendHeartbeat();
                            DebugLog.logDebug(TAG, "run: 开始发送心跳");
                        }
                    }
                }).start();
    }

    /**
     * If RiskInfo is empty, the login goes ahead at once. Otherwise a dialog shows RiskInfo with
     * MutualInfo as its button spec, and ForceRiskBJ decides what each button key does. Empty or
     * "0": key "0" stays on the screen and any other key logs in. "1": "0" stays, "1" or "2" log
     * in, "3" or "4" open a page without logging in. "2": the same keys, and when MutualBJ is "1",
     * keys 0 to 2 are also sent to the server.
     */
    private void checkRiskInfo() {
    final String riskInfo = app.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {

            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);

            final String mutualInfo = app.qqAccountInfo.mBasicInfo.MutualInfo;
            bundle.putString("dialog_button", mutualInfo);

            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);

            final String forceRiskBJ = app.qqAccountInfo.mBasicInfo.ForceRiskBJ;


            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();

                    //提示风险，可以多次
                    if (TextUtils.isEmpty(forceRiskBJ) || "0".equals(forceRiskBJ)) {
                        // In this branch ForceRiskBJ is empty or "0", so the "1" and "2" checks
                        // below do not match and no second login can start.
                        if ("0".equals(button.key)) {
                            return;
                        } else {
                            proceedLogin();
                        }
                    }

                    //强制风险提示，在登录时必须选择一个选项才能继续登录,不选择不能登录,
                    // 如果选择不同意的按钮 返回登录界面,不能登录
                    if ("1".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {//返回登陆界面
                            return;
                        } else if ("1".equals(button.key) || "2".equals(button.key)) { //直接登陆

                            proceedLogin();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {//跳转到其它页面。
                            // A value starting with http opens through ACTION_VIEW. Any other
                            // value is split on commas, and the first character of the second
                            // field becomes the protocol index. Example: "a,2b" gives "2". The
                            // split and substring run outside the try, so the value needs a comma
                            // followed by a non-empty field.
                            String mutualInfoURL = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(mutualInfoURL)) {//判断是否超文本
                                if (mutualInfoURL.toLowerCase().startsWith("http") || mutualInfoURL.toLowerCase().startsWith("https")) {
                                    Intent inten = new Intent();
                                    inten.setAction("android.intent.action.VIEW");
                                    Uri contentUrl = Uri.parse(mutualInfoURL);
                                    inten.setData(contentUrl);
                                    startActivity(inten);
                                } else {
                                    protocolIndex = mutualInfoURL.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    try {
                                        //跳转到风险揭示界面
                                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("protical_index", protocolIndex);
                                        bundle.putInt("from_where", 1);
                                        intent.putExtras(bundle);
                                        getActivity().startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Returning here keeps keys "3" and "4" away from the later branches,
                            // so the user stays on the login screen.
                            return;
                        }
                    }


                    //双向提示，在登录时必须选择一个选项才能继续登录,不选择不能登录
                    //如果选择不同意的按钮 返回登录界面,不能登录

                    String mutualBJ = app.qqAccountInfo.mBasicInfo.MutualBJ;
                    // Here ForceRiskBJ "2" works like "1", except that MutualBJ decides whether
                    // the choice is also reported to the server.
                    if ("2".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {//非同意按钮　不登陆
                            // Key "0" never logs in; the refusal is only sent when MutualBJ is
                            // "1".
                            if ("1".equals(mutualBJ)) {//当MutualBJ=1时，点非同意按钮时，把选择结果发送给服务器。
                                sendMutualValue(button.key);
                            }
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {//同意跳转
                            if ("1".equals(mutualBJ)) {//MutualBJ=1时，发送给服务器后登陆
                                // proceedLogin runs as soon as sendMutualValue returns, with no
                                // reply message awaited first.
                                sendMutualValue(button.key);
                                proceedLogin();
                            } else {
                                proceedLogin();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key) ) {//跳转到其它界面，不能登陆。
                            String mutualInfoURL = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(mutualInfoURL)) {
                                if (mutualInfoURL.toLowerCase().startsWith("http") || mutualInfoURL.toLowerCase().startsWith("https")) {
                                    Intent inten = new Intent();
                                    inten.setAction("android.intent.action.VIEW");
                                    Uri contentUrl = Uri.parse(mutualInfoURL);
                                    inten.setData(contentUrl);
                                    startActivity(inten);
                                } else {
                                    protocolIndex = mutualInfoURL.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    try {
                                        //跳转到风险揭示界面
                                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("protical_index", protocolIndex);
                                        bundle.putInt("from_where", 1);
                                        intent.putExtras(bundle);
                                        getActivity().startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            });
            // Shown through the FragmentManager under the tag riskInfo; the listener above
            // dismisses it before acting.
            dialog.show(getFragmentManager(), "riskInfo");

        } else {
            proceedLogin();
        }
    }

    //修改认证口令
    public void modfiyPwd(View view) {
        // Checks in order that the old, new and confirm fields are non-empty, then that new equals
        // confirm; the first failure shows a toast and stops. Example: new "1234" and confirm
        // "1243" shows the mismatch toast and sends nothing. On success the new value is kept in
        // commandPassword so the arg1 25 reply can store it, and the request goes out with type 4.
        EditText pwdEditor = view.findViewById(R.id.et_pwd);
        EditText newPwdEditor = view.findViewById(R.id.et_newPwd);
        EditText confirmPwdEditor = view.findViewById(R.id.et_confirmPwd);
        String pwd = pwdEditor.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = newPwdEditor.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = confirmPwdEditor.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPassword = newPwd;
        sendModifyPwd(pwd, newPwd, 4);
    }

    /**
     * Any cancelled result, whether from AuthCodeActivity (request 1) or AccountManageActivity
     * (request 0), finishes the host activity, so backing out of either screen closes the login.
     * Result 577 supplies a full account. It is kept in zjzhAccount, shown masked, and the cursor
     * is placed at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();

        if (resultCode == activity.RESULT_CANCELED) {
            activity.finish();
        }else if(resultCode==577){
            zjzhAccount=data.getStringExtra("account_qq_zjzh");
            mAccountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            mAccountEdit.setSelection(mAccountEdit.getText().toString().trim().length());
        }
    }

    /**
     * For the login button, the order is: network check, non-empty account, resolve accName,
     * non-empty password, captcha. Then READ_PHONE_STATE decides the route. If it is missing,
     * permission is requested with code 122 and onRequestPermissionsResult continues the login.
     * Otherwise device ids are read here. Both routes end in connectTradeServer(addressList).
     */
    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.btn_login_trade) {//qq登录


            String account = mAccountEdit.getText().toString().trim();
            password = mPwdEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            }

            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            }
                // The box shows a masked form of zjzhAccount. fallbackIfMasked is given both the
                // typed text and the stored full value to pick the account that is sent.
                accName=StringUtils.fallbackIfMasked(account,zjzhAccount);
            if (TextUtils.isEmpty(password)) {
                showToast("输入密码不能为空！");
                return;
            }
            if (!checkAuthCode()) {
                return;
            }

            int hasReadPhonePermission = ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.READ_PHONE_STATE);

            if (hasReadPhonePermission != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                // 已授权
                app.IMEI = DeviceInfoUtil.getImei(getActivity());
                app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());

                connectTradeServer(addressList);
            }

        } else if (vId == R.id.layout_loginqq_on) {
            // The popup picks a login duration. The choice is shown with the 分钟 suffix, stored
            // encrypted under ProgressTimeQQ_progress and copied to app.ProgressTimeQQ, where
            // initAdapter reads it back.
            popupWindow = new LoginProgressPopup(getActivity(), 0);

            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {

                popupWindow.showAtLocation(loginQq_On_Layout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String str) {
                        minuteText.setText(str + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", str);
                        app.ProgressTimeQQ=str;
                    }
                });
            }
        } else if (vId == R.id.iv_user) {
            // Opens the account manager with source 13 under request 0; a chosen account comes
            // back through onActivityResult.
            Intent intent=new Intent(getActivity(),AccountManageActivity.class);
            intent.putExtra("from_which_page_account",13);
            startActivityForResult(intent,0);
        } else if (vId == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (vId == R.id.iv_accType) {
            DebugLog.logInfo(TAG, "点击选择账号类型" + mAccountTypes.size());
            // A selector list only opens when there is more than one choice to make.
            if (mAccountTypes.size() <= 1) return;
            showAccountTypeDialog(mAccountTypes);
        } else if (vId == R.id.bt_check) {
            if (mAuthCodeTypes.size() <= 1) return;
            showAuthCodeTypeDialog(mAuthCodeTypes);
        } else if (vId == R.id.tv_clear) {
            mAccountEdit.setText("");
        }
    }

    /**
     * Receives a broker chosen on another screen and delivers it on the main thread, because
     * applyBroker touches views. A null broker is ignored. The code and name are stored so that
     * initBrokers can rebuild the choice on the next start.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        final BrokersInfo mBrokersInfo = event.getBrokers();
        if (mBrokersInfo == null)
            return;
        applyBroker(mBrokersInfo);
        app.spUtils.putInt("brokers_code", mBrokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", mBrokersInfo.qsName);

    }

    /**
     * For request 122 a grant reads the real device ids. A denial, or an empty result when the
     * request was interrupted, fills fixed placeholder ids and blank ICCID and line number. The
     * login continues either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 122: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 获得权限
                    app.IMEI = DeviceInfoUtil.getImei(context);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(context);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(context);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(context);

                    connectTradeServer(addressList);
                } else {
                    // 权限被拒绝
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";

                    connectTradeServer(addressList);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Counts the matches of findStr, restarting one character after each hit, so overlapping
     * matches count too. The -2 start makes the first search begin at index 0. Example: "a|b|c"
     * with "|" finds hits at 1 and 3 and returns 2; "aaa" with "aa" returns 2.
     */
    private int countOccurrences(String message, String findStr) {
        int lastIndex = -2;
        int count = 0;

        while (lastIndex != -1) {
            if (lastIndex == -2) {
                lastIndex = -1;
            }
            lastIndex += 1;
            lastIndex = message.indexOf(findStr, lastIndex);
            if (lastIndex != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Clears the picker flag, since the picker route also ends here. It then shows the loading
     * popup, builds the connection from the given list and sends its replies to this fragment's
     * handler. If there is no connection, it shows a toast and stops. An unconnected link calls
     * connect; a connected one sends request 20090514.01. Either reply arrives in
     * handleResultMessage.
     */
    private void connectTradeServer(List<String> addressList) {
        addressDialogShowing = false;

        //实例化交易地址连接服务器
        showLoading("登录中，请稍侯...");

        app.initQqTradeNet(addressList);

        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + (app.mTradeqqNet.isConnected()));
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else
            app.mTradeqqNet.sendRequest("20090514.01");

    }

    //发送选择性风险
    private void sendMutualValue(String value) {
        // Sends the chosen risk-dialog key along with the fund account and trade password from
        // mBasicInfo. The handler is set again so the reply reaches this fragment.
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd =  app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = value;
        app.mTradeqqNet.sendSdxInfo(sdxInfo);
    }

    /**
     * Skipped while the server picker is open. Pressing OK opens the picker so a different server
     * can be tried, and Cancel just closes the dialog. Any exception while building or showing the
     * dialog is logged and swallowed.
     */
    private void showErrorDialog(String content) {
        if (addressDialogShowing) return;
        try {
            if (brokerDialog != null && brokerDialog.isShowing()) {
                brokerDialog.cancel();
                brokerDialog.dismiss();
                brokerDialog = null;
            }
            brokerDialog = new DialogUtils(context, "提示", content, null, true);
            brokerDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressSelector();
                    brokerDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    brokerDialog.dismiss();
                }
            });
            brokerDialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Has a side effect besides returning the layout. When SmsSwitch/switch in the app ini is 1
     * and no phone is stored, it launches AuthCodeActivity under request 1. Cancelling that screen
     * closes the host through onActivityResult. The stored phone is also sent in the login.
     */
    @Override
    public int getLayoutId() {
        if ((app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1)) {
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }

        return R.layout.ql_activity_login_qq;
    }

    /**
     * Runs initBrokers, which may call applyBroker and through it loadAccountConfig, then
     * loadAccountConfig again for the current config. After that it restores the masked account,
     * the login minutes (the saved value, else the app default), the captcha row according to
     * authCodeFlag, and the server list.
     */
    @Override
    public void initAdapter() {
        initBrokers();
        loadAccountConfig();
        String account = app.spUtils.getString2("account_qq");


        if (!TextUtils.isEmpty(account)) {
            zjzhAccount=account;
            mAccountEdit.setText(StringUtils.maskMiddle(account));
            mAccountEdit.setSelection(mAccountEdit.getText().toString().trim().length());
        }
        String mLoginTime = app.spUtils.getString2("ProgressTimeQQ_progress");


        if (!TextUtils.isEmpty(mLoginTime)) {
            minuteText.setText(mLoginTime + "分钟");
            app.ProgressTimeQQ=mLoginTime;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }

        if (authCodeFlag == 1) {
            mAuthCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            mAuthCodeLayout.setVisibility(View.GONE);
        }
        // Also built here from the stored list and saved selection, so addressList is set even
        // when initBrokers did not reach applyBroker.
        List<String> addressesFromIni = app.spUtils.getStringList("addr_trade_qq");
        String selectedAddr = app.spUtils.getString2("select_addr_trade_qq");
        addressList = filterAddresses(addressesFromIni, selectedAddr);
    }

    /**
     * Reads authCodeFlag, which initAdapter and checkAuthCode depend on. It also loads the slot
     * counter QQACCOUNTVELUE into app.COUNTQQ, so saveQqAccount scans the right range of saved
     * slots.
     */
    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeFlag = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        brokerNameText = rootView.findViewById(R.id.tv_qs);
        mBrokerIcon = rootView.findViewById(R.id.iv_qsicon);
        mAccountEdit = rootView.findViewById(R.id.et_user);
        mPwdEdit = rootView.findViewById(R.id.et_pwd);
        mAccountTypeText = rootView.findViewById(R.id.tv_type);
        mLoginTradeBtn = rootView.findViewById(R.id.btn_login_trade);
        loginQq_On_Layout = rootView.findViewById(R.id.layout_loginqq_on);
        minuteText = rootView.findViewById(R.id.tv_loginqq_minute);
        mUserIcon = rootView.findViewById(R.id.iv_user);

        mAuthCodeEdit = rootView.findViewById(R.id.et_authCode);
        mAuthCodeImg = rootView.findViewById(R.id.iv_authCode);
        mAuthCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearTxet=rootView.findViewById(R.id.tv_clear);
        dataCache = PreferenceHelper.getInstance(context);
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        mAuthcodeTypeButton = rootView.findViewById(R.id.bt_check);
        mAccountEdit.addTextChangedListener(accountWatcher);
        bindListeners();
    }

    public void initBrokers() {    // 读取配置文件
        // Runs only when login/qsdm in the app ini is 0. A stored non-zero brokers_code rebuilds
        // and applies the saved broker; otherwise a prompt to choose one is shown. The broker row
        // opens QLSelectBrokersActivity unless a broker is already set and isGpLogin is true. The
        // choice returns as a BrokersEvent.
        if (app.getMIniFile().getInt("login", "qsdm", -1) == 0) {

            if (app.spUtils.getInt("brokers_code") != 0) {
                app.mBrokersInfo = new BrokersInfo();
                app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");

                app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");

                applyBroker(app.mBrokersInfo);
            } else {
                brokerNameText.setText("请选择券商");
            }

            rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
            if (app.mBrokersInfo == null || !app.isGpLogin) {
                rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }

        }
    }

    /**
     * Shows the clear button only while the account box holds text.
     */
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearTxet.setVisibility(View.VISIBLE);
            } else {
                clearTxet.setVisibility(View.GONE);
            }
        }
    };
    /**
     * 选择券商事件
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = v.getId();
            if (i == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));

            }
        }
    };

    protected void bindListeners() {
        mLoginTradeBtn.setOnClickListener(this);
        loginQq_On_Layout.setOnClickListener(this);
        mUserIcon.setOnClickListener(this);
        mAuthCodeImg.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

        mAuthcodeTypeButton.setOnClickListener(this);
        clearTxet.setOnClickListener(this);
    }

    /**
     * ZJZH and PassWord from mBasicInfo go along with the old and new values, and pwdType comes
     * from the caller (4 from modfiyPwd). Success comes back as reply 100 with arg1 25.
     */
    private void sendModifyPwd(String pwd, String newPwd, int pwdType) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd =  app.qqAccountInfo.mBasicInfo.PassWord;
        bean.pwd = pwd;
        bean.newPwd = newPwd;
        bean.pwdType = pwdType;
        app.mTradeqqNet.sendModifyPwd(bean);
    }

    /**
     * Case 100 branches on arg1: 0 sends the login, 1 means the login was accepted, 25 means the
     * command password was changed. Case 102 carries error text. Case 106 with arg1 1 shows the
     * failure dialog, otherwise a toast. Case 204 checks the network. Each of 102, 106 and 204
     * draws a new captcha, except where case 102 breaks early.
     */
    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 1) {
                    dismissLoading();
                    AccountInfo info = app.qqAccountInfo;


                    // The values used for this login are written into the shared account info.
                    // PassWord is later read by sendModifyPwd and sendMutualValue.
                    info.mBasicInfo.safeType = safeType;
                    app.qqAccountInfo.mBasicInfo.accountType = accountType;
                    app.qqAccountInfo.mBasicInfo.PassWord = password;
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    // When qqSdxEnable is set, AccountHint (if any) is shown first and then the
                    // risk check runs. Otherwise both are skipped and the login goes straight to
                    // proceedLogin.
                    if (app.qqSdxEnable) {
                        String accountHint = info.mBasicInfo.AccountHint;

                        if (!TextUtils.isEmpty(accountHint)) {

                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    dialog.dismiss();

                                    checkRiskInfo();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            checkRiskInfo();
                        }
                    } else {
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {
                    // Completes the login the same way as the non-change branch of proceedLogin.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    app.isTradeLogin=true;
                    connectTrade();
                    saveLoginTime();
                    getActivity().finish();
                } else if (msg.arg1 == 0) {
                    // The password and command value are read from the fields again, since they
                    // may have changed since the click, before the login request is built.
                    password = mPwdEdit.getText().toString().trim();
                    commandPassword = mAuthCodeEdit.getText().toString().trim();
                    startLogin(accName, password, accountType);
                }
                break;
            case 102:
                if (msg.obj instanceof String) {

                    String msgObj = (String) msg.obj;

                    // Only for app ini qsdm 34: a machine-binding message triggers one automatic
                    // retry with safeType 1, and the safeType check stops a second retry. The
                    // break skips dismissLoading and the captcha refresh because the login is
                    // still pending.
                    if (this.app.getMIniFile().getInt("login", "qsdm", 0) == 34) {
                        //账户已做过机器绑定时，改用安全方式1自动重新登录
                        if (msgObj.contains("您的账户已做过机器绑定") && safeType != 1) {
                            DebugLog.logError("您的账户已做过机器绑定");
                            safeType = 1;
                            startLogin(accName , password, accountType);
                            break;
                        }
                    }

                    dismissLoading();
                    // A connection-failure text opens the retry dialog, and the break skips the
                    // captcha refresh. Any other text goes to a message dialog, unless the error
                    // dialog is already showing.
                    if (msgObj.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        break;
                    } else if (brokerDialog == null || !brokerDialog.isShowing()) {
                        showMessageDialog((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 106:
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Object msgObj = msg.obj;
                    if (msgObj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 204:
                dismissLoading();
                // Uses the current network state to choose between the server-retry dialog and a
                // network warning toast.
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;

        }
    }

    /**
     * The name is shown in the selectors. The code is saved to preferences and used as accountType
     * or safeType.
     */
    private class AccountTypeItem {
        public String name = "";
        public int code;
    }

    /**
     * Preselects the last item whose code equals safeType, or index 0 if none does. A pick saves
     * auth_code_qq, sets safeType and switches the widgets as applyAuthCodeType does. Picking code
     * 0 also draws a fresh captcha.
     */
    private void showAuthCodeTypeDialog(final SparseArray<AccountTypeItem> items) {
        String[] datas = new String[items.size()];
        int selectIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == safeType) {
                selectIndex = i;
            }
            datas[i] = items.get(i).name;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(datas, selectIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String name, int index) {
                app.spUtils.putInt("auth_code_qq", items.get(index).code);
                safeType = items.get(index).code;
                if(items.get(index).code==0){
                    mAuthCodeImg.setVisibility(View.VISIBLE);
                    mAuthCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    mAuthCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                }else{
                    mAuthCodeImg.setVisibility(View.GONE);
                    mAuthCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    mAuthCodeEdit.setHint("请输入口令验证码");
                    mAuthCodeEdit.setText("");
                }
                mAuthcodeTypeButton.setText(name);
            }
        });
        dialog.show();

    }

    /**
     * Preselects the last item matching accountType. A pick saves account_type_qq and relabels the
     * field using the code 7 rule.
     */
    private void showAccountTypeDialog(final SparseArray<AccountTypeItem> items) {
        String[] datas = new String[items.size()];
        int selectIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == accountType) {
                selectIndex = i;
            }
            datas[i] = items.get(i).name;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(datas, selectIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String name, int index) {
                app.spUtils.putInt("account_type_qq", items.get(index).code);
                accountType = items.get(index).code;
                if (items.get(index).code == 7) {
                    mAccountTypeText.setText("账户类型(客户号)");
                } else {
                    mAccountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Hands doTradeLogin to CallbackUtil.execute with the given values captured; the IP address is
     * read when the callback runs.
     */
    public void startLogin(final String account, final String password, final int accountType) {

        CallbackUtil.execute(new CallbackUtil.Callback() {
                                 @Override
                                 public void run() {
                                     doTradeLogin(account, password, accountType, DeviceInfoUtil.getIpAddress());
                                 }
                             }
        );
    }

    /**
     * Builds the login from the arguments, the stored phone, the device ids from the permission
     * step, the MAC, yybCode, the device model and OS release, and the config fileVersion. Only
     * safeType 4 sends the auth-code field as safePwd. Once sent, the bean is stored as JSON,
     * encrypted, under qqlogin_info.
     */
    private void doTradeLogin(String account, String tradePwd, int type, String ip) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);

        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean login = new TradeLoginBean();
        login.type = type;
        login.att = 6;
        login.market = 0;
        login.account = account;
        login.tradePwd = tradePwd;
        login.phone = app.spUtils.getString2("phone");
        login.ip = ip;
        login.mac = DeviceInfoUtil.getMacAddress2(context);
        login.imei = app.IMEI;
        login.imsi = app.IMSI;
        login.iccid = app.ICCID;
        login.lineNumber = app.LINENUMBER;
        login.version = "V5.4.0.63(20210309)";
        login.code_yyb = app.yybCode;
        login.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (safeType == 4) {
            login.safeType = safeType;
            String safePwd = mAuthCodeEdit.getText().toString().trim();
            login.safePwd = safePwd;
        } else {
            login.safeType = safeType;
            login.safePwd = "";
        }
        login.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendLogin(login);
        app.spUtils.putEncryptedString("qqlogin_info",new Gson().toJson(login));
    }

    /**
     * Shows the broker name and the mipmap named appicon_ followed by qsdm. If no such resource
     * exists, getIdentifier returns 0 and login_icon is used. Addresses come from the stored
     * addr_list and from the bundled brokers.cfg. Because they go into a HashSet, duplicates are
     * dropped and the stored order is not kept.
     */
    private void applyBroker(BrokersInfo mBrokersInfo) {
        brokerNameText.setText(mBrokersInfo.qsName);
        app.mBrokersInfo = mBrokersInfo;
        String imgName = "appicon_" + mBrokersInfo.qsdm;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        mBrokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        HashSet<String> addressSet = new HashSet<String>();
        String serverAddrList = app.spUtils.getString2("addr_list");


        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The number of '|' characters sets the upper bound for the keys addr1 to addrN, and
            // the loop stops at the first key that is missing. Example: three '|' tries addr1,
            // addr2 and addr3.
            int deep = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= deep; i++) {
                String serveraddr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serveraddr)) {
                    break;
                }
                // Keeps an entry only if it contains the broker name, and leaves out any entry
                // containing 股票.
                if (serveraddr.contains(mBrokersInfo.qsName)) {
                    if (!serveraddr.contains("股票")) {
                        DebugLog.logInfo(TAG, "serveraddr:" + serveraddr);
                        addressSet.add(serveraddr);
                    }
                }
            }
        }

        IniFile iniConfig = new IniFile();
        iniConfig.parse(iniConfig.readAsset(context, "brokers.cfg"));

        String localAddrList = iniConfig.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + localAddrList);

        // Parsed the same way as the stored list: the '|' count bounds the addr keys, and scanning
        // stops at the first empty one.
        int localDeep = countOccurrences(localAddrList, "|");
        for (int i = 1; i <= localDeep; i++) {
            String localaddr = StringUtils.extractField(localAddrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(localaddr)) {
                break;
            }
            if (localaddr.contains(mBrokersInfo.qsName)) {
                if (!localaddr.contains("股票")) {
                    DebugLog.logInfo(TAG, "localaddr:" + localaddr);
                    addressSet.add(localaddr);
                }
            }
        }
        List<String> address = new ArrayList<String>();
        address.addAll(addressSet);
        for (String print : address) {
            DebugLog.logInfo(TAG, "Final addr--->" + print);
        }
        // The merged list is stored first, because showAddressSelector and initAdapter read
        // addr_trade_qq later.
        app.spUtils.putStringList(address, "addr_trade_qq");
        addressList = filterAddresses(address, app.spUtils.getString2("select_addr_trade_qq"));
        // The config is reset and re-read, then the account and security lists are rebuilt so they
        // match the new broker.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadAccountConfig();


    }

    /**
     * With a non-empty selectedAddr, returns a new list holding the first entry that contains it
     * as a substring. If nothing matches, or the selection is empty, oldList itself is returned.
     * Example: ["s1|A","s2|B"] with "s2" gives ["s2|B"]; with "s9" it gives the original list.
     */
    private List<String> filterAddresses(List<String> oldList, String selectedAddr) {
        List<String> ret = new ArrayList<String>();
        do {
            if (TextUtils.isEmpty(selectedAddr)) break;
            Iterator<String> iterator = oldList.iterator();
            while (iterator.hasNext()) {
                String addr = iterator.next();
                if (addr.contains(selectedAddr)) {
                    ret.add(addr);
                    break;
                }
            }
        } while (false);
        if (ret.size() == 0) {
            return oldList;
        } else {
            return ret;
        }
    }
}
