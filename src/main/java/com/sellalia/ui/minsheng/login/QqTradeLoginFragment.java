/*
 * Runs the login screen for an options trading account. It builds the account-type and
 * security-method choices from the trade configuration and collects the account, password and
 * captcha or token input. It then connects to a trade server and sends a login request. The
 * network object is given the fragment's handler, and handleResultMessage acts on the returned
 * codes: status 0 sends the login, status 1 shows account and risk prompts, and handleLoginResult
 * either asks for a token change or starts the session. Most shared state lives on the app object
 * (mTradeqqNet, qqAccountInfo, device ids) and in spUtils preference keys that are read back on
 * the next launch.
 */
package com.sellalia.ui.minsheng.login;

import android.Manifest;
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
import com.sellalia.utils.DeviceInfoUtil;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StringUtils;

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

public class QqTradeLoginFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = QqTradeLoginFragment.class.getSimpleName();

    /**
     * Serializes saved Account objects through AccountStore, in both saveAccountInfo and
     * removeStoredAccount.
     */
    public Gson gson = new Gson();

    /**
     * Assigned in findViews; holds the saved accounts under the keys "QQ_Account" plus a slot
     * number.
     */
    public PreferenceHelper accountStore;

    /**
     * Loaded lazily by loadTradeConfig and replaced in showBroker after the configuration is
     * reset, so the account and security choices follow the selected broker.
     */
    private IniFile tradeCfg = null;
    private TextView brokerNameText;
    private ImageView brokerIcon;
    private EditText accountEdit;
    private EditText pwdEdit;
    private TextView accountTypeText;
    private Button loginButton, authCheckButton;
    private LinearLayout loginQqLayout;
    private LoginProgressPopup popupWindow;
    private TextView minuteText;

    private DialogUtils dialogUtils;

    /**
     * Read in findViews from LoginAuthCode/authcode with a default of 0; only the value 1 shows
     * the captcha layout and enforces the local captcha check.
     */
    private int authCodeMode = -1;  //验证码模式
    private EditText authCodeEdit;
    private ImageView authCodeImage, userIcon;
    private TextView clearButton;
    private RelativeLayout authCodeLayout;
    /**
     * The text drawn on the current captcha image; checkAuthCode compares user input against it.
     * It stays null until refreshAuthCode first runs.
     */
    private String authCode;
    //验证码生成
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();
    /**
     * accountType 7 selects the customer-number label and any other value the fund-account label;
     * authType 0 is the local image captcha and 4 sends the token field as safePwd.
     */
    private int accountType, authType;
    /**
     * Keyed by the 0-based position of each configuration entry, so get(i) for i below size()
     * returns the entries in configuration order.
     */
    private SparseArray<AuthOption> accountTypes = new SparseArray<>();
    private SparseArray<AuthOption> authTypes = new SparseArray<>();

    /**
     * accountZjzh is the unmasked account taken from storage or from the account manager;
     * accountName is the value actually sent and saved, worked out in onClick.
     */
    private String accountZjzh, accountName;//登录账号
    /**
     * Both are captured again when the connection reports status 0. commandPwd holds the token
     * input, or the new token from the change dialog, and is copied into BasicInfo.
     */
    private String tradePwd, commandPwd;
    /**
     * While true, showErrorDialog does nothing. It is cleared when a server is chosen, when the
     * chooser is dismissed and at the start of every connection attempt.
     */
    private boolean addressDialogShowing;
    /**
     * The address list passed to connectTradeServer on login: either the single entry that matches
     * the saved selection or every stored address.
     */
    private List<String> tradeAddrs;

    /**
     * Set only from QQBIniURL in the risk dialog and passed on to RiskCheckActivity.
     */
    private String protocolIndex;


    /**
     * Shows the clear button only while the account field has text.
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
            if (s.length() > 0)
                clearButton.setVisibility(View.VISIBLE);
            else
                clearButton.setVisibility(View.GONE);
        }
    };

    /**
     * 检查验证码
     */
    private boolean checkAuthCode() {
        //非图形验证码方式
        if (authType != 0) {
            // Only method 0 uses the locally generated image; every other method passes here and
            // is not checked locally.
            return true;
        }

        //如果不是验证码验证模式
        String code = authCodeEdit.getText().toString().trim();
        // With captcha mode off, even method 0 passes, because the captcha layout is hidden in
        // initAdapter.
        if (authCodeMode != 1) {
            return true;
        }

        if (code.length() < 1) {
            showMessageDialog("请输入验证码!");
            return false;
        }

        // Exact, case-sensitive match against the trimmed input; on a mismatch a new code is
        // drawn, so the user must read and type the new one.
        if (!authCode.equals(code)) {
            showMessageDialog("验证码不正确!");
            refreshAuthCode();
            return false;
        }

        return true;
    }

    /**
     * 刷新验证码
     */
    private void refreshAuthCode() {
        // Draws a new 4-character code and sets it as the background of the captcha image view.
        authCode = authCodeGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(authCodeGenerator.createCaptchaImage(authCode));

        Bitmap qrCode = authCodeGenerator.createCaptchaImage(authCode).getBitmap();
        qrCode.recycle();

        //Debug状态下,在验证码按钮旁自动填充验证码,
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeEdit.setText(this.authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * 处理登录后的流程
     */
    private void handleLoginResult() {

        //校验口令是否过期 1为过期
        if ("1".equals(app.qqAccountInfo.mBasicInfo.loginType)) {
            // No session starts on this path; a successful change arrives as status 25 in
            // handleResultMessage, which runs the same start steps.
            showChangePwdDialog();
        } else {
            // The flag is set before the session starts. Saving the account list and the time both
            // happen before the hosting activity is finished.
            app.isTradeLogin = true;
            startTradeSession();

            saveLoginTime();
            getActivity().finish();
        }
    }


    /**
     * 显示安全方式单选对话框
     */
    private void showAuthTypeDialog(final SparseArray<AuthOption> options) {

        String[] labels = new String[options.size()];
        // Stays 0, the first entry, when the current authType is not among the options.
        int index = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == authType) index = i;
            labels[i] = options.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(labels, index, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String str, int position) {
                // Persisted under "auth_code_qq" so that updateAuthCodeUi restores the choice on
                // the next load.
                app.spUtils.putInt("auth_code_qq", options.get(position).type);
                authType = options.get(position).type;

                // Method 0 shows the image and plain numeric input; any other method hides the
                // image, masks the numeric input and clears it.
                if (options.get(position).type == 0) {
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
                authCheckButton.setText(str);
            }

        });
        dialog.show();
    }

    /**
     * 显示账号类型单选对话框
     */
    private void showAccountTypeDialog(final SparseArray<AuthOption> options) {

        String[] labels = new String[options.size()];
        // Preselects the current accountType, falling back to the first entry.
        int index = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == accountType) index = i;
            labels[i] = options.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(labels, index, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String str, int position) {
                // Persisted under "account_type_qq", which loadTradeConfig reads back as the
                // starting accountType.
                app.spUtils.putInt("account_type_qq", options.get(position).type);
                accountType = options.get(position).type;
                // Only type 7 gets the customer-number label; every other type is shown as a fund
                // account.
                if (options.get(position).type == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }

        });
        dialog.show();
    }

    /**
     * Rebuilds both option lists from the [login] section of the trade configuration and then
     * updates the security-method UI, so it must run after findViews has bound the views.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        //账号类型
        String fields[];
        String fields2[];

        // Each value is a '|'-separated list of entries made of ','-separated tokens. Accounts
        // take their label from token 1 and their type from token 2; security methods take their
        // type from token 3, by StringUtils's token indexing.
        String accountTypeValue = tradeCfg.getValue("login", "账号类型", "");
        String authTypeValue = tradeCfg.getValue("login", "安全方式", "");
        // Kept on the app and later sent as fileVersion in every login request.
        app.fileVersion = tradeCfg.getValue("base", "ver", "");

        DebugLog.logInfo(TAG, "账号类型:" + accountTypeValue);
        DebugLog.logInfo(TAG, "安全方式:" + authTypeValue);

        //账号类型
        fields = accountTypeValue.split("\\|");

        //交易登录类型设置
        accountTypes.clear();
        if (fields.length > 0) {
            for (int i = 0; i < fields.length; ++i) {
                AuthOption accountType = new AuthOption();

                accountType.label = StringUtils.extractToken(fields[i], 1, ',');
                accountType.type = StringUtils.parseIntAtIndex(fields[i], 2, ',');
                StringUtils.parseIntAtIndex(fields[i], 3, ',');

                accountTypes.put(i, accountType);
            }
        }
        // account_type
        int accType = app.spUtils.getIntWithDefault("account_type_qq", -1);
        // With no stored choice, the first configured account type is used; a stored value is used
        // even if the current configuration no longer lists it.
        if (accType == -1) {
            accType = accountTypes.get(0).type;
        }
        if (accType == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = accType;
        //动态安全方式
        fields2 = authTypeValue.split("\\|");
        // Cleared first so that a broker switch does not leave methods from the previous
        // configuration.
        authTypes.clear();
        //交易登录类型设置
        if (fields.length > 0) {
            for (int i = 0; i < fields2.length; ++i) {
                AuthOption authType = new AuthOption();

                authType.label = StringUtils.extractToken(fields2[i], 1, ',');
                authType.type = StringUtils.parseIntAtIndex(fields2[i], 3, ',');
                StringUtils.parseIntAtIndex(fields2[i], 2, ',');

                authTypes.put(i, authType);
            }
        }

        // Must follow the parsing above, because the UI update reads authTypes.
        updateAuthCodeUi();
    }

    /**
     * 如果当前登录账号，和account帐户相同时将这些账号删除
     */
    private void removeStoredAccount() {
        // Scans slots 0 through COUNTQQ inclusive and removes only the first slot whose name
        // matches. Example: COUNTQQ=2 with a match in slot 1 removes "QQ_Account1";
        // saveAccountInfo then writes "QQ_Account3" and 3 is persisted as the new count.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            Account mAccount = AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i);
            if (mAccount != null && TextUtils.equals(mAccount.accName, accountName)) {
                AccountStore.removeAccount(accountStore, "QQ_Account" + i);
                break;
            }
        }
        saveAccountInfo();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    private void updateAuthCodeUi() {
        // Does nothing when no security method is configured, leaving authType at its previous
        // value.
        if (authTypes.size() > 0) {

            // Starts from the stored preference, falling back to the first configured method.
            int authType = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (authType == -1) {
                authType = authTypes.get(0).type;
            }

            // With a single method the stored preference is ignored. The selector button is hidden
            // for the captcha and otherwise just shows the label, since onClick ignores taps when
            // there are fewer than two options.
            if (authTypes.size() == 1) {
                authType = authTypes.get(0).type;
                if (authTypes.get(0).type == 0) {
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
                // The button label comes from the entry matching the chosen type; if the stored
                // type is not in the list, the label is left as it was while authType still takes
                // the stored value.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).type == authType) {
                        authCheckButton.setText(authTypes.get(i).label);
                        break;
                    }
                }

                if (authType == 0) {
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
            // Writes the field; the local variable of the same name shadows it inside this method.
            this.authType = authType;
        }
    }

    /**
     * 保存登录成功的时间
     */
    private void saveLoginTime() {
        // Stored as text under "login_time_qq" in the form "2024-01-31 09:05:00".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String str = formatter.format(curDate);
        DebugLog.logError("当前时间：" + str);
        app.spUtils.putString("login_time_qq", "" + str);
    }

    /**
     * 保存账号信息
     */
    private void saveAccountInfo() {
        // Incremented before writing, so the new slot number equals the new count.
        app.COUNTQQ++;
        Account mAccount = new Account();
        String account = this.accountName;
        mAccount.accName = account;
        String pwd = this.tradePwd;
        mAccount.accPwd = pwd;
        // Adds one Shares per shareholder entry in qqAccountInfo.gdzhList, so this must run after
        // a successful login has filled that list.
        for (AccountInfo.StockHolderInfo data : app.qqAccountInfo.gdzhList) {
            String gddm = data.gdzh;
            Shares mShares = new Shares();
            mShares.shaName = gddm;
            mAccount.lst.add(mShares);
        }
        AccountStore.saveAccount(mAccount, gson, accountStore, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * 选择服务器
     */
    private void showAddressChooser() {
        // Stored entries are full address strings; the chooser shows token 2 split on '|', and the
        // current server is found by comparing the whole string.
        final List<String> addressesStore = this.app.spUtils.getStringList("addr_trade_qq");
        String selectAddress = this.app.mConnectAddress.qqAddress;
        // With no stored addresses no dialog is shown.
        if (addressesStore == null || addressesStore.size() < 1) {
            return;
        }

        List<String> addresses = new ArrayList<String>();
        int select = 0;
        int i = 0;
        // 服务器列表展示处理
        for (String addr : addressesStore) {
            String disAddr = StringUtils.extractToken(addr, 2, '|');
            if (TextUtils.equals(addr, selectAddress)) {
                disAddr = disAddr + " (当前连接服务器)";
                select = i;
            }
            addresses.add(disAddr);
            i++;
        }

        addressDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(addresses, select, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String choiceTitle, int which) {
                // 选择后的处理
                List<String> addrSelects = new ArrayList<>();
                // Only the chosen raw entry is passed on, so connectTradeServer restarts the login
                // flow against that single server.
                addrSelects.add(addressesStore.get(which));
                DebugLog.logInfo("address==选择==>" + addrSelects.get(0));
                connectTradeServer(addrSelects);
                addressDialogShowing = false;
            }
        });
        // Dismissing without a choice also clears the flag so that later errors can show again.
        dialog.setOnDismissListener(d -> addressDialogShowing = false);
        dialog.show();
    }

    /**
     * 修改口令
     */
    private void showChangePwdDialog() {
        // The layout must contain et_pwd, et_newPwd and et_confirmPwd, which modfiyPwd reads.
        final View itemView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);

        MultiFunctionDialog dialog = new MultiFunctionDialog(context);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(itemView, new MultiFunctionDialog.ItemSelectListener() {

            @Override
            public void onItemSelected(String str, int position) {
                // Validation failures in modfiyPwd only show a toast and send nothing.
                modfiyPwd(itemView);
            }
        });
        dialog.show();
    }

    /**
     * 启动会话
     */
    private void startTradeSession() {
        // Stores the account name for the prefill in initAdapter on the next visit.
        this.app.spUtils.putString("account_qq", this.accountName);
        // Rewrites the saved account list so this account sits in the newest slot.
        removeStoredAccount();
        EventBus.getDefault().post(new LoginEvent(1, 3));
        // The heartbeat is sent on a new thread and skipped if the app or the trade net is gone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (app != null && app.mTradeqqNet != null) {
                    app.mTradeqqNet.sendHeartbeat();
                    DebugLog.logDebug(TAG, "run: 开始发送心跳");
                }
            }
        }).start();
    }

    /**
     * 风险提示
     */
    private void checkRiskInfo() {
        // With no RiskInfo text, login continues at once; otherwise ForceRiskBJ decides how each
        // button key is handled.
        AccountInfo.BasicInfo mBasicInfo = app.qqAccountInfo.mBasicInfo;
        final String cusRiskContent = mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(cusRiskContent)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", cusRiskContent);
            bundle.putString("dialog_button", mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            final String finalForceRiskBj = mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    // Empty or "0" mode: any key except "0" continues the login.
                    if (TextUtils.isEmpty(finalForceRiskBj) || "0".equals(finalForceRiskBj)) {
                        if ("0".equals(button.key)) return;
                        handleLoginResult();
                    }
                    // Mode "1": keys 1 and 2 continue; keys 3 and 4 open QQBIniURL and do not
                    // continue; key 0 keeps the user on this screen.
                    if ("1".equals(finalForceRiskBj)) {
                        if ("0".equals(button.key)) return;
                        if ("1".equals(button.key)) {
                            handleLoginResult();
                        } else if ("2".equals(button.key)) {
                            handleLoginResult();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            final String qqbIniURL = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqbIniURL)) {
                                // A value starting with http is opened in a browser; any other
                                // value is read as a protocol reference for RiskCheckActivity.
                                if (qqbIniURL.toLowerCase().startsWith("http") || qqbIniURL.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(qqbIniURL));
                                    startActivity(intent);
                                } else {
                                    // Takes the first character of the second comma-separated
                                    // field, so the value must contain a comma followed by at
                                    // least one character. Example: "p,3b" gives "3".
                                    protocolIndex = qqbIniURL.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    try {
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

                    // When MutualBJ is "1" in mode "2", the button key is sent through
                    // sendRiskConfirm.
                    String mutualBJ = app.qqAccountInfo.mBasicInfo.MutualBJ;

                    // Mode "2": key 0 only sends the confirmation and stays; keys 1 and 2 send the
                    // confirmation if required and then continue; keys 3 and 4 open QQBIniURL as
                    // in mode "1".
                    if ("2".equals(finalForceRiskBj)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(mutualBJ)) {
                                sendRiskConfirm(button.key);
                            }
                        } else if ("1".equals(button.key)) {
                            if ("1".equals(mutualBJ)) {
                                sendRiskConfirm(button.key);
                                handleLoginResult();
                            } else {
                                handleLoginResult();
                            }
                        } else if ("2".equals(button.key)) {
                            if ("1".equals(mutualBJ)) {
                                sendRiskConfirm(button.key);
                                handleLoginResult();
                            } else {
                                handleLoginResult();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            final String qqbIniURL = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqbIniURL)) {
                                if (qqbIniURL.toLowerCase().startsWith("http") || qqbIniURL.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(qqbIniURL));
                                    startActivity(intent);
                                } else {
                                    protocolIndex = qqbIniURL.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    try {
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
            // Shown with the tag "riskInfo"; the login goes on only from its button listener.
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            handleLoginResult();
        }
    }

    /**
     * Reads the three fields of the change-token dialog, checks them in order (old, new, confirm,
     * match) and stops at the first failure with a toast.
     */
    public void modfiyPwd(View itemView) {
        final EditText et_pwd = itemView.findViewById(R.id.et_pwd);
        final EditText et_newPwd = itemView.findViewById(R.id.et_newPwd);
        final EditText et_confirmPwd = itemView.findViewById(R.id.et_confirmPwd);
        final String pwdStr = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwdStr)) {
            showToast("请输入原密码");
            return;
        }
        String newPwdStr = et_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwdStr)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwdStr = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwdStr)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwdStr, confirmPwdStr)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }

        // Kept so that status 25 can copy the new token into BasicInfo.
        this.commandPwd = newPwdStr;
        // The type value 4 is passed unchanged to the modify request.
        sendModifyPwd(pwdStr, newPwdStr, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled result finishes the host activity, whatever the request code, so backing
        // out of AuthCodeActivity (request 1) or the account manager (request 0) closes the login
        // screen.
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 577) {
            accountZjzh = data.getStringExtra("account_qq_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

    }

    @Override
    public void onClick(View view) {
        int vid = view.getId();
        if (vid == R.id.btn_login_trade) {
            // Both inputs are trimmed; tradePwd is read again from the field when the connection
            // reports status 0.
            String user = accountEdit.getText().toString().trim();
            String pwd = this.pwdEdit.getText().toString().trim();
            tradePwd = pwd;
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(user)) {
                showToast("输入账户不能为空！");
                return;
            }

            //防止账号框内为格式化账号，导致登录失败
            accountName = StringUtils.fallbackIfMasked(user, accountZjzh);

            if (TextUtils.isEmpty(tradePwd)) {
                showToast("输入密码不能为空！");
                return;
            }
            // The captcha is checked last, after the network, account and password checks.
            if (!checkAuthCode()) {
                return;
            }

            // Device identifiers are read only with READ_PHONE_STATE granted; otherwise request
            // 122 resumes in onRequestPermissionsResult, which connects either way.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(getActivity());
                app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                connectTradeServer(tradeAddrs);
            }
        } else if (vid == R.id.layout_loginqq_on) {
            popupWindow = new LoginProgressPopup(getActivity(), 0);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String progress) {
                        // The chosen minutes are stored in preferences and on the app; initAdapter
                        // restores them.
                        minuteText.setText(progress + "分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", progress);//进度
                        app.ProgressTimeQQ = progress;
                    }
                });
            }

        } else if (vid == R.id.iv_user) {
            // Request code 0; the chosen account comes back through onActivityResult with result
            // 577.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (vid == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (vid == R.id.iv_accType) {
            DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypes.size());
            // The selection dialogs open only when there are at least two options.
            if (accountTypes.size() <= 1) return;
            showAccountTypeDialog(accountTypes);
        } else if (vid == R.id.bt_check) {
            if (authTypes.size() <= 1) return;
            showAuthTypeDialog(authTypes);

        } else if (vid == R.id.tv_clear) {
            // Clearing the text fires the watcher, which hides the clear button.
            accountEdit.setText("");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo mBrokersInfo = event.getBrokers();
        if (mBrokersInfo == null) return;

        showBroker(mBrokersInfo);

        //保存所选券商信息
        app.spUtils.putInt("brokers_code", mBrokersInfo.qsdm);
        app.spUtils.putString("brokers_name", mBrokersInfo.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(context);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(context);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(context);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(context);
                    connectTradeServer(tradeAddrs);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";

                    connectTradeServer(tradeAddrs);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts matches by starting each search one index past the last hit, so overlapping matches
     * count too. Example: "a|b|c" with "|" gives 2.
     */
    private int countOccurrences(String haystack, String needle) {
        int count = 0;
        for (int index = haystack.indexOf(needle); index != -1; index = haystack.indexOf(needle, index + 1)) {
            count++;
        }
        return count;
    }

    private void connectTradeServer(List<String> addresses) {
        // Cleared so that errors from this attempt can open the error dialog.
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        // The app builds the trade net from the given addresses; a null result means no usable
        // address, and the attempt ends with a toast.
        app.initQqTradeNet(addresses);

        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        // Routes connection and login results to handleResultMessage.
        app.mTradeqqNet.setHandler(handler);

        // 防止因为网络中断导致连接中断时，重新连接网络。
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // A dropped link reconnects; an existing link sends the version check straight away
        // instead.
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            // 发送版本校验
            app.mTradeqqNet.startOptionConnect("20090514.01");
        }
    }

    private void sendRiskConfirm(String mutualValue) {
        // Reads the account and password from BasicInfo, which status 1 filled in, so it is only
        // valid after a successful login.
        app.mTradeqqNet.setHandler(handler);
        SdxInfo mSdxInfo = new SdxInfo();
        AccountInfo.BasicInfo mBasicInfo = app.qqAccountInfo.mBasicInfo;
        mSdxInfo.zjzh = mBasicInfo.ZJZH;
        mSdxInfo.tradePwd = mBasicInfo.PassWord;

        mSdxInfo.mutualValue = mutualValue;
        app.mTradeqqNet.sendSdxInfo(mSdxInfo);
    }

    private void showErrorDialog(String msg) {
        // Skipped entirely while the server chooser is open.
        if (addressDialogShowing) return;
        try {
            // Any open error dialog is closed and replaced, so only one is shown at a time.
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }

            dialogUtils = new DialogUtils(context, "提示", msg, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickOk() {
                    // OK opens the server chooser so the user can retry against another address.
                    showAddressChooser();
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();

        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }


    @Override
    public int getLayoutId() {
        // Side effect before the layout is returned: when SmsSwitch/switch is 1 and no phone is
        // stored, AuthCodeActivity starts with request 1, and cancelling it finishes the host
        // through onActivityResult.
        int isShowSms = app.getMIniFile().getInt("SmsSwitch", "switch", 0);
        String phone = app.spUtils.getString("phone");
        if (isShowSms == 1 && TextUtils.isEmpty(phone)) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }
        return R.layout.ql_activity_login_qq;
    }

    @Override
    public void initAdapter() {
        // initBrokers may call showBroker, which already loads the configuration; loadTradeConfig
        // then runs again against the current tradeCfg.
        initBrokers();
        loadTradeConfig();

        //初始化用户名
        String account = app.spUtils.getString("account_qq");
        // The stored raw account is kept in accountZjzh while only a masked form is shown.
        if (!TextUtils.isEmpty(account)) {
            accountZjzh = account;
            accountEdit.setText(StringUtils.maskMiddle(account));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

        //登录进度时间
        String progressTimeQQ = app.spUtils.getString("ProgressTimeQQ_progress");
        // The stored value wins; otherwise the app's current ProgressTimeQQ is shown.
        if (!TextUtils.isEmpty(progressTimeQQ)) {
            minuteText.setText(progressTimeQQ + "分钟");
            app.ProgressTimeQQ = progressTimeQQ;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }

        // Depends on authCodeMode, which findViews sets earlier.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // Overrides any tradeAddrs set by showBroker with the stored list, narrowed to the saved
        // selection when one matches.
        tradeAddrs = filterAddresses(app.spUtils.getStringList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));

    }

    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Read here so that initAdapter can decide whether to show the captcha layout.
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        brokerNameText = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountEdit = rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeText = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginQqLayout = rootView.findViewById(R.id.layout_loginqq_on);
        minuteText = rootView.findViewById(R.id.tv_loginqq_minute);

        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);

        clearButton = rootView.findViewById(R.id.tv_clear);

        accountStore = PreferenceHelper.getInstance(context);
        // Restores the highest saved account slot number; saveAccountInfo and removeStoredAccount
        // depend on it.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");

        authCheckButton = rootView.findViewById(R.id.bt_check);

        accountEdit.addTextChangedListener(accountWatcher);

        // Must run after every view above has been bound.
        bindClickListeners();
    }

    public void initBrokers() {
        // Broker selection applies only when login/qsdm in the main configuration is exactly 0; a
        // missing key reads as -1 and returns early.
        int initQshdm = app.getMIniFile().getInt("login", "qsdm", -1);
        if (initQshdm != 0) {
            return;
        }
        int qsdm = app.spUtils.getInt("brokers_code");
        // A stored broker code other than 0 restores the broker and loads its addresses and
        // configuration through showBroker.
        if (qsdm != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            showBroker(app.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }

        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

        // The account row opens the broker picker only when no broker is set or app.isGpLogin is
        // false.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
        }

    }

    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Every one of these views is handled by onClick, which dispatches on the view id.
     */
    protected void bindClickListeners() {
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }


    private void sendModifyPwd(String oldPwd, String newPwd, int pwdType) {
        // Sends the account and trade password from BasicInfo along with the old and new values;
        // success comes back as status 25.
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        AccountInfo.BasicInfo mBasicInfo = app.qqAccountInfo.mBasicInfo;
        bean.zjzh = mBasicInfo.ZJZH;
        bean.tradePwd = mBasicInfo.PassWord;
        bean.pwd = oldPwd;
        bean.newPwd = newPwd;
        bean.pwdType = pwdType;
        app.mTradeqqNet.requestModifyPwd(bean);
    }

    @Override
    public void handleResultMessage(Message msg) {
        // Message codes: 100 carries a connection or login status in arg1; 102, 106 and 204 report
        // failures.
        switch (msg.what) {
            case 100:
                // 连接及登录状态
                int status = msg.arg1;
                // Status 0 means the link is ready: both inputs are read again and the login
                // request is sent.
                if (status == 0) {
                    this.tradePwd = pwdEdit.getText().toString().trim();
                    this.commandPwd = authCodeEdit.getText().toString().trim();

                    login(accountName, this.tradePwd, accountType);
                } else if (status == 1) {
                    // Status 1 is an accepted login: the chosen types and passwords are stored in
                    // BasicInfo, which sendRiskConfirm and sendModifyPwd read later.
                    dismissLoading();
                    AccountInfo.BasicInfo mBasicInfo = app.qqAccountInfo.mBasicInfo;
                    mBasicInfo.safeType = authType;
                    mBasicInfo.accountType = accountType;
                    mBasicInfo.PassWord = this.tradePwd;
                    mBasicInfo.CommandPassWord = this.commandPwd;

                    // 是否拥有风险体系，拥有才弹窗
                    if (app.qqSdxEnable) {
                        // 风险提示
                        String accountHint = mBasicInfo.AccountHint;
                        // Shows AccountHint first, and runs the risk check only after its button
                        // is pressed.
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
                        handleLoginResult();
                    }
                } else if (status == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = this.commandPwd;
                    app.isTradeLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    getActivity().finish();
                }
                return;
            case 102:
                if (msg.obj instanceof String) {
                    String errorMsg = (String) msg.obj;
                    // When broker code 34 is set, the error contains the machine-binding text and
                    // method 1 is not yet in use, the login is sent again once with authType 1;
                    // the guard stops a loop and the loading view stays up.
                    if (this.app.getMIniFile().getInt("login", "qsdm", 0) == 34 && errorMsg.contains("您的账户已做过机器绑定") && authType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        authType = 1;
                        login(accountName, this.tradePwd, accountType);
                        return;
                    }

                    dismissLoading();
                    // Connection failures open the error dialog, whose OK button leads to the
                    // server chooser.
                    if (errorMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // Other error text is not shown while an error dialog is already open.
                    if (dialogUtils == null || !dialogUtils.isShowing()) {
                        showMessageDialog((String) msg.obj);
                    }
                }

                // Every error path draws a new captcha, so the next attempt needs a fresh code.
                refreshAuthCode();
                return;
            case 106:
                dismissLoading();
                // arg1 of 1 means the server connection failed; any other value shows the message
                // text as a toast.
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                return;
            case 204:
                dismissLoading();

                // 是否切换服务器
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                return;
            default:
                return;
        }
    }

    public void login(final String user, final String pwd, final int type) {
        // Runs sendTradeLogin through CallbackUtil.execute, and the device IP address is read
        // inside that callback.
        CallbackUtil.execute(new CallbackUtil.Callback() {

            @Override
            public void run() {
                sendTradeLogin(user, pwd, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    private void sendTradeLogin(String user, String pwd, int type, String ip) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        // The handler is set again so the login reply reaches handleResultMessage.
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean loginBean = new TradeLoginBean();
        loginBean.type = type;
        loginBean.att = 6;
        loginBean.market = 0;
        loginBean.account = user;
        loginBean.tradePwd = pwd;
        // The phone number may be absent if the SMS verification step was skipped.
        loginBean.phone = app.spUtils.getString("phone");

        loginBean.ip = ip;
        loginBean.mac = DeviceInfoUtil.getMacAddress2(context);
        loginBean.imei = app.IMEI;
        loginBean.imsi = app.IMSI;
        loginBean.iccid = app.ICCID;
        loginBean.lineNumber = app.LINENUMBER;
        //系统当前版本
        loginBean.version = "V5.4.0.63(20210309)";
        //营业厅代码
        loginBean.code_yyb = app.yybCode;
        //手机系统版本
        loginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;

        // Only method 4 sends the token text as safePwd; every other method, the captcha included,
        // sends an empty one.
        if (authType == 4) {//处理口令验证码安全验证方式
            loginBean.safeType = authType;
            loginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            loginBean.safeType = authType;
            loginBean.safePwd = "";
        }
        loginBean.fileVersion = app.fileVersion;
        app.mTradeqqNet.requestLogin(loginBean);
        // The full request, password included, is stored as JSON under "qqlogin_info".
        app.spUtils.putString("qqlogin_info", new Gson().toJson(loginBean));
    }

    private void showBroker(BrokersInfo mBrokersInfo) {
        brokerNameText.setText(mBrokersInfo.qsName);
        app.mBrokersInfo = mBrokersInfo;
        // Looks for a mipmap named "appicon_" plus the broker code; getIdentifier returns 0 when
        // none exists, and the default icon is used instead.
        String imgName = "appicon_" + mBrokersInfo.qsdm;
        int drawableId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + drawableId);
        if (drawableId == 0) {
            drawableId = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(drawableId);

        // A HashSet merges duplicates from both sources; its iteration order is not the order in
        // which entries were read.
        Set<String> addresses = new HashSet<>();
        String serverAddrList = this.app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {// 使用文件中的serveraddr地址填充实际交易地址列表

            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The number of '|' characters sets how many addrN keys are tried. Example: 3 pipes
            // try addr1 to addr3, stopping at the first empty one.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; ++i) {
                String addr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');

                if (TextUtils.isEmpty(addr)) {
                    break;
                }

                // 只取期权相关的交易地址
                if (addr.contains(mBrokersInfo.qsName) && !addr.contains("股票")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + addr);
                    addresses.add(addr);// 整条地址，含服务器名称
                }
            }
        }

        // Bundled brokers.cfg; its [addr_list] "add" value is read in the same format as the
        // stored list.
        IniFile brokersConfig = new IniFile();
        String brokersConfigStr = brokersConfig.readAsset(context, "brokers.cfg");
        brokersConfig.parse(brokersConfigStr);

        String addrList = brokersConfig.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');

            if (TextUtils.isEmpty(addr)) {
                break;
            }

            if (addr.contains(mBrokersInfo.qsName) && !addr.contains("股票")) {
                DebugLog.logInfo(TAG, "localaddr:" + addr);
                addresses.add(addr);
            }
        }

        List<String> addrs = new ArrayList<String>();
        addrs.addAll(addresses);
        for (String item : addrs) {
            DebugLog.logInfo(TAG, "Final addr--->" + item);
        }

        // Persisted for showAddressChooser and initAdapter.
        this.app.spUtils.putStringList(addrs, "addr_trade_qq");
        tradeAddrs = filterAddresses(addrs, app.spUtils.getString("select_addr_trade_qq"));

        // 重置配置文件，以加载交易配置文件《addr_trade_qq》
        app.resetConfigurationFile();

        // Reloaded after the reset so that loadTradeConfig builds the options for the new broker.
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Returns a one-element list holding the first entry that contains searchString. An empty
     * search or no match returns the input list itself. Example: ["A-x", "B-y"] with "B" gives
     * ["B-y"].
     */
    private List<String> filterAddresses(List<String> addrs, String searchString) {

        List<String> result = new ArrayList<String>();
        if (!TextUtils.isEmpty(searchString)) {
            // 只取第一个包含所选地址的条目
            for (String addr : addrs) {
                if (addr.contains(searchString)) {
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
     * A security method or account type parsed from the configuration: the numeric type and its
     * display label, which defaults to empty.
     */
    private class AuthOption {
        public int type;
        public String label = "";
    }

}
