/*
 * Runs the option-trading login screen. It reads account types and security modes from the trade
 * config, restores the last account, broker, server address and session length from preferences,
 * and checks the typed input and a locally drawn captcha. It then connects through app.mTradeqqNet
 * and acts on the numeric messages delivered to handleResultMessage. A successful login may pass
 * through an account hint, a risk dialog and a questionnaire chain before onLoginVerified stores
 * the account and closes the activity. Fields such as safeType, accountType, loginAccount and
 * protocolIndex are shared by the click handlers and the message handler, so the click path must
 * set them before a server reply arrives.
 */
package com.sellalia.ui.dongfangcaifuzhengquan.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.DeviceInfoUtil;
import com.sellalia.utils.CaptchaGenerator;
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
 * 登录 页面
 */
public class QqLoginFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = LoginRouterFragment.class.getSimpleName();
    /**
     * Preference store that AccountStore reads and writes; cached accounts live in it under the
     * keys "QQ_Account" plus a slot number.
     */
    public PreferenceHelper cache;
    /**
     * Serializer handed to AccountStore for turning Account objects into stored text and back.
     */
    public Gson gson = new Gson();
    /**
     * 账号和密码输入框
     */
    private EditText fragmentAccountInput;
    /**
     * Read once when the login button is tapped and read again when the connection reports ready
     * (message 100, arg1 0), so edits made in between are what get sent.
     */
    private EditText fragmentPwdInput;

    /**
     * 用户输入密码
     */
    private String loginPassword;
    /**
     * Loaded on first use in initAccountTypes. showBrokerInfo replaces it after resetting the
     * configuration, because each broker can bring its own account and safety lists.
     */
    private IniFile tradeCfg = null;
    private TextView fragmentAccountTypeText;
    /**
     * Shows the session length as "<n>分钟". The value comes from preferences, app.ProgressTimeQQ or
     * the duration popup.
     */
    private TextView minuteTimeText;
    /**
     * 上次登录保存的账号
     */
    private String sdkAccount;
    /**
     * 本次登录使用的账号
     */
    private String loginAccount;
    private ImageView userIcon;
    /**
     * The server list given to startTradeLogin. It is either the single saved selection or every
     * address found for the broker; see filterAddresses.
     */
    private List<String> tradeAddresses;
    /**
     * While true, showErrorDialog shows nothing, so a failed connection cannot put an error dialog
     * over the server picker.
     */
    private boolean addressDialogShowing;
    /**
     * 是否启用验证码：0不启用，1启用
     */
    private int authCodeMode = -1;
    /**
     * Shown only when authCodeMode is 1, and then initAdapter draws a first code into it.
     */
    private RelativeLayout authCodeLayout;
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    /**
     * The code drawn most recently. checkAuthCode compares the trimmed user input against it, so
     * each refreshAuthCode call makes the previously shown code invalid.
     */
    private String authCode;
    private ImageView authCodeImage;
    private EditText authCodeInput;
    /**
     * Holds the text from authCodeInput in command-password mode, or the new password from the
     * change dialog. It is stored as CommandPassWord after login or after a successful change.
     */
    private String commandPassword;
    /**
     * Value 0 means the local captcha is used. Any other value comes from the config's safety
     * list, and authCodeInput then holds a password sent as commandPassword instead of a drawn
     * code.
     */
    private int safeType; // 安全方式
    private int accountType;
    /**
     * A single character cut from QQBIniURL in showRiskInfo. The later questionnaire requests and
     * the RiskCheckActivity extras reuse it, so it must be set before messages 36, 37 and 39
     * arrive.
     */
    private String protocolIndex;
    /**
     * Keyed 0..n-1 in config order, so get(i) works as a positional index in the chooser dialogs.
     */
    private SparseArray<AuthOption> accountTypes = new SparseArray<AuthOption>();
    private SparseArray<AuthOption> authCodeTypes = new SparseArray<AuthOption>();
    private Button checkButton;
    private TextView fragmentclearButton;
    private DialogUtils dialog;
    private LoginProgressPopup timePopup;
    /**
     * Filled by message 36, extended with answer choices by message 37, then passed whole to
     * RiskCheckActivity on message 39.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    /**
     * Shows the clear button only while the account field has text; findViews attaches it to the
     * account input.
     */
    TextWatcher authInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty field hides the button with GONE rather than INVISIBLE, so it also stops
            // taking layout space.
            if (s.length() > 0) {
                fragmentclearButton.setVisibility(View.VISIBLE);
            } else {
                fragmentclearButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Returns true straight away unless the local captcha mode is on (safeType 0). With
     * authCodeMode 1, empty input or input that differs from authCode shows a message and returns
     * false. A wrong entry also draws a new code, so the next attempt must match the new image.
     * With authCodeMode 0 it always passes.
     */
    private boolean checkAuthCode() {
        if (safeType != 0) {
            return true;
        }
        String code = authCodeInput.getText().toString().trim();
        if (authCodeMode == 1) {
            if (code.length() < 1) {
                showMessageDialog("请输入验证码!");
                return false;
            }
            // The comparison is exact and case-sensitive; only surrounding spaces are removed by
            // trim.
            if (!authCode.equals(code)) {
                showMessageDialog("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }
    /**
     * qq 登录 加载 页面
     */

    @Override
    public int getLayoutId() {
        // Besides naming the layout, this may open AuthCodeActivity with request code 1 when the
        // SMS switch is 1 and no phone is stored. If that screen returns RESULT_CANCELED,
        // onActivityResult finishes the host activity.
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1) {
            // 有手机号, 不用填写
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }

        return R.layout.ql_activity_login_qq;
    }

    /**
     * qq 登录 头像
     */
    private ImageView fragmentiquser;
    /**
     * qq 登录
     */
    private Button fragmentBtnloginqq;
    /**
     * 登录时长设置
     */
    private LinearLayout fragmentLayout;
    /**
     * 券商 名称
     */
    private TextView fragmentTvServer;
    /**
     * 券商 图标
     */
    private ImageView fragmentIvServer;

    /**
     * Needs findViews to have run first, because it uses authCodeMode and the view fields set
     * there. initBrokers may already call initAccountTypes through showBrokerInfo, and the call
     * below then rebuilds both lists from the config that is current at that point.
     */
    @Override
    public void initAdapter() {
        initBrokers();
        // 加载账号类型，安全方式
        initAccountTypes();
        // 加载上次登录的资金账号
        String account = app.spUtils.getString("account_qq");

        if (!TextUtils.isEmpty(account)) {
            sdkAccount = account; // 加载上次登录的资金账号
            // Only a masked form is displayed. The real number stays in sdkAccount, and onClick
            // recovers it with fallbackIfMasked when the field still holds the masked text.
            fragmentAccountInput.setText(StringUtils.maskMiddle(account));
            fragmentAccountInput.setSelection(fragmentAccountInput.getText().toString().trim().length());
        }
        // A saved duration takes precedence and is also copied into app.ProgressTimeQQ. Without
        // one, the app's current default value is shown.
        String progress = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progress)) {
            minuteTimeText.setText(progress + "分钟");
            app.ProgressTimeQQ =progress;
        }else {
            minuteTimeText.setText(app.ProgressTimeQQ + "分钟");
        }

        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // Narrows the saved broker addresses to the one the user picked last, if it is still in
        // the list; otherwise every address is kept.
        List<String> addresses = app.spUtils.getStringList("addr_trade_qq");
        String savedAddress = app.spUtils.getString("select_addr_trade_qq");
        tradeAddresses = filterAddresses(addresses, savedAddress);
    }

    @Override
    public void findViews() {
        // Only binds views and reads settings. Text and visibility that depend on the config are
        // set later in initAdapter and initAccountTypes.
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // 是否需要 输入验证码 0 不需要 1 需要
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        fragmentTvServer = rootView.findViewById(R.id.tv_qs);
        fragmentIvServer = rootView.findViewById(R.id.iv_qsicon);
        fragmentAccountInput = rootView.findViewById(R.id.et_user);
        fragmentPwdInput = rootView.findViewById(R.id.et_pwd);
        fragmentAccountTypeText = rootView.findViewById(R.id.tv_type);

        // 登录交易按钮
        fragmentBtnloginqq = rootView.findViewById(R.id.btn_login_trade);
        fragmentLayout = rootView.findViewById(R.id.layout_loginqq_on);
        minuteTimeText = rootView.findViewById(R.id.tv_loginqq_minute);
        fragmentiquser = rootView.findViewById(R.id.iv_user);

        authCodeInput = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        fragmentclearButton = rootView.findViewById(R.id.tv_clear);
        // Must be set before any login succeeds, because saveAccountToCache and addAccountToCache
        // store accounts through it.
        cache = PreferenceHelper.getInstance(context);

        // Restores the number of account slots used so far; addAccountToCache adds one slot per
        // successful login.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");

        checkButton = rootView.findViewById(R.id.bt_check);

        fragmentAccountInput.addTextChangedListener(authInputWatcher);

        //绑定控件点击监听器
        bindClickListeners();
    }

    /**
     * 生成新的验证码
     */
    private void refreshAuthCode() {
        // Draws a new four-character code and sets the rendered image as the background of
        // authCodeImage.
        authCode = codeGenerator.generateCode(4); // 获取4位验证码
        authCodeImage.setBackgroundDrawable(codeGenerator.createCaptchaImage(authCode)); // 绘制验证码
        codeGenerator.createCaptchaImage(authCode).getBitmap().recycle();
        // Debug模式 添加验证码
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeInput.setText(authCode);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * A server loginType of "1" means the user must set a new command password first. In that case
     * the activity only closes after message 100 with arg1 25, not here.
     */
    private void onLoginVerified() {
        if ("1".equals(app.qqAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            app.isTradeLogin = true;
            onTradeLoginSuccess();
            saveLoginTime();
            // The account is saved and the heartbeat started before the hosting activity closes.
            getActivity().finish();
        }
    }

    /**
     * Splits the two config strings on '|' into entries and each entry on ','. Account entries use
     * token 1 as the label and the integer at position 2 as the value; safety entries use the
     * integer at position 3 as the value. It then chooses the account type and calls
     * updateAuthCodeView to set safeType.
     */
    private void initAccountTypes() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        String accountTypeStr = tradeCfg.getValue("login", "账号类型", "");
        String safeTypeStr = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");

        DebugLog.logInfo(TAG, "账号类型:" + accountTypeStr);
        DebugLog.logInfo(TAG, "安全方式:" + safeTypeStr);

        // Splitting an empty string still gives one empty element, so accountTypes always holds at
        // least one entry and get(0) below returns an option.
        String[] items = accountTypeStr.split("\\|");
        accountTypes.clear();
        if (items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                AuthOption item = new AuthOption();
                item.label = StringUtils.extractToken(items[i], 1, ',');
                item.value = StringUtils.parseIntAtIndex(items[i], 2, ',');
                StringUtils.parseIntAtIndex(items[i], 3, ',');
                // Keys are reused on each call; the list is cleared first, so when showBrokerInfo
                // calls this method again no entries from an earlier broker stay behind.
                accountTypes.put(i, item);
            }
        }
        // A type the user chose earlier (saved as "account_type_qq") takes precedence; the first
        // config entry is the default. Value 7 switches the label to the customer-number wording,
        // and every other value shows the fund-account wording.
        int defaultQQAccountType = app.spUtils.getInt("account_type_qq", -1);
        if (defaultQQAccountType == -1) {
            defaultQQAccountType = accountTypes.get(0).value;
        }
        if (defaultQQAccountType == 7) {
            fragmentAccountTypeText.setText("账户类型(客户号)");
        } else {
            fragmentAccountTypeText.setText("账户类型(资金账号)");
        }
        accountType = defaultQQAccountType;

        // Builds the safety choices the same way. Their numeric value becomes safeType, which
        // decides between the captcha and the command password.
        String[] safeTypes = safeTypeStr.split("\\|");
        authCodeTypes.clear();
        if (items.length > 0) {
            for (int i = 0; i < safeTypes.length; i++) {
                AuthOption item = new AuthOption();
                item.label = StringUtils.extractToken(safeTypes[i], 1, ',');
                item.value = StringUtils.parseIntAtIndex(safeTypes[i], 3, ',');
                StringUtils.parseIntAtIndex(safeTypes[i], 2, ',');
                authCodeTypes.put(i, item);
            }
        }

        updateAuthCodeView();
    }

    /**
     * Looks through slots 0..COUNTQQ for an account with the same name and removes the first
     * match, then appends the account as a new slot and saves the counter. Example: with COUNTQQ 3
     * and the account in slot 2, slot 2 is removed, the account is saved as slot 4 and 4 is stored
     * under "QQACCOUNTVELUE".
     */
    private void saveAccountToCache() {
        // 保存用户名到缓存
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, cache, "QQ_Account" + i) != null
                    && TextUtils.equals(AccountStore.loadAccount(gson, cache, "QQ_Account" + i).accName, loginAccount)) {
                AccountStore.removeAccount(cache, "QQ_Account" + i);
                break;
            }
        }
        addAccountToCache();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * A label and integer pair for one entry of the account-type or safety-type lists.
     */
    private class AuthOption {
        public String label = "";
        public int value;
    }

    /**
     * Does nothing when there are no safety options. A single option overrides any saved choice
     * and fixes the mode. With several options, the saved "auth_code_qq" value (or the first
     * option) picks the mode, and the chooser button shows the matching label. If no option
     * matches, the button keeps its previous text.
     */
    private void updateAuthCodeView() {
        if (authCodeTypes.size() <= 0) {
            return;
        }

        int defaultQQAuthType = app.spUtils.getInt("auth_code_qq", -1);
        if (defaultQQAuthType == -1) {
            defaultQQAuthType = authCodeTypes.get(0).value;
        }

        // With only one safety option, value 0 hides the chooser button and shows the captcha
        // image. Any other value hides the image and shows the button with that option's label.
        if (authCodeTypes.size() == 1) {
            defaultQQAuthType = authCodeTypes.get(0).value;
            if (authCodeTypes.get(0).value == 0) {
                authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                checkButton.setVisibility(View.GONE);
                authCodeImage.setVisibility(View.VISIBLE);
                authCodeInput.setHint("请输入验证码");
            } else {
                authCodeImage.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeInput.setHint("请口令验证码");
                authCodeInput.setText("");
                checkButton.setText(authCodeTypes.get(0).label);
            }
        } else {
            for (int i = 0; i < authCodeTypes.size(); i++) {
                if (authCodeTypes.get(i).value == defaultQQAuthType) {
                    checkButton.setText(authCodeTypes.get(i).label);
                    break;
                }
            }
            // Value 0 uses plain numeric input next to the captcha image. Other values use a
            // masked numeric password field and clear any code left in it.
            if (defaultQQAuthType == 0) {
                authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                authCodeImage.setVisibility(View.VISIBLE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeInput.setHint("请输入验证码");
            } else {
                authCodeImage.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeInput.setHint("请输入口令验证码");
                authCodeInput.setText("");
            }
        }
        // safeType is always assigned here, so checkAuthCode and the login request see the mode
        // that is now on screen.
        safeType = defaultQQAuthType;
    }

    /**
     * 保存当前登录时间
     */
    private void saveLoginTime() {
        // Stores the device's local time in "yyyy-MM-dd HH:mm:ss" form under "login_time_qq".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String qqSaveTime = simpleDateFormat.format(new Date()); // 当前时间
        DebugLog.logError("当前时间：" + qqSaveTime);
        app.spUtils.putString("login_time_qq", qqSaveTime + "");
    }

    /**
     * 添加缓存账号
     */
    private void addAccountToCache() {
        // The counter goes up before saving, so the new account takes slot COUNTQQ after the
        // increment. Example: COUNTQQ 0 becomes 1 and the account is written as "QQ_Account1".
        app.COUNTQQ += 1;
        Account user = new com.sellalia.common.bean.Account();
        user.accName = loginAccount;
        // Copies each shareholder account code (gdzh) the server returned into the cached
        // account's share list.
        for (AccountInfo.StockHolderInfo info : app.qqAccountInfo.gdzhList) {
            String name = info.gdzh;
            com.sellalia.common.bean.Shares shares = new com.sellalia.common.bean.Shares();
            shares.shaName = name;
            user.lst.add(shares);
        }
        AccountStore.saveAccount(user, gson, cache, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * Does nothing when no addresses are saved. Each entry is labelled by its field 2 when split
     * on '|', and the address in use gets a suffix and the initial selection. Picking a row starts
     * a new login restricted to that single address.
     */
    private void showAddressDialog() {
        final List<String> addresses = app.spUtils.getStringList("addr_trade_qq");
        String currentAddress = app.mConnectAddress.qqAddress;
        if (addresses == null || addresses.size() < 1) {
            return;
        }

        List<String> labels = new ArrayList<>();
        int selectIndex = 0;
        int i = 0;
        for (String address : addresses) {
            String labelText = StringUtils.extractToken(address, 2, '|');
            if (TextUtils.equals(address, currentAddress)) {
                labelText = labelText + " (当前连接服务器)";
                selectIndex = i;
            }
            labels.add(labelText);
            i++;
        }
        // While this flag is set, showErrorDialog shows nothing, so a failed connect does not
        // stack a dialog over the picker. The flag is cleared once the picker closes or the next
        // login starts.
        addressDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(labels, selectIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String item, int which) {
                final List<String> address = new ArrayList<>();
                // Only the chosen address is passed on, so initQqTradeNet connects to that server
                // and no other.
                address.add(addresses.get(which));
                DebugLog.logInfo("address==选择==>" + address.get(0));
                startTradeLogin(address);
                addressDialogShowing = false;
            }
        });
        dialog.setOnDismissListener(d -> addressDialogShowing = false);
        dialog.show();
    }

    /**
     * Shows the command-password form. Its confirm action only validates and sends the request;
     * the dialog is not closed here, and the result arrives as message 100 with arg1 25.
     */
    private void showChangePwdDialog() {
        final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        final MultiFunctionDialog dialogView = new MultiFunctionDialog(context);
        dialogView.setDialogTitle("修改口令");
        dialogView.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String content, int index) {
                modfiyPwd(view);
            }
        });
        dialogView.show();
    }

    /**
     * Saves the real account (not the masked text) as the last login, updates the account cache
     * and starts the heartbeat on a new thread before posting the login event.
     */
    private void onTradeLoginSuccess() {
        app.spUtils.putString("account_qq", loginAccount);
        saveAccountToCache();

        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
            }
        }).start();

        org.greenrobot.eventbus.EventBus.getDefault().post(new LoginEvent(1, 3));
    }

    /**
     * Shows the server's risk text, with buttons described by MutualInfo. The button key and
     * ForceRiskBJ decide the next step. With an empty or "0" flag, key "0" stops and any other key
     * verifies the login. With "1", keys 1 and 2 verify and keys 3 and 4 open a link or the
     * questionnaire. With no risk text, the login is verified at once.
     */
    private void showRiskInfo() {
        String riskInfo = app.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", riskInfo);
            args.putString("dialog_button", app.qqAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(args);
            final String forceRisk = app.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            dialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton dialogButton) {
                    dialogFragment.dismiss();

                    // After this branch, control continues to the later checks. They require
                    // ForceRiskBJ to be "1" or "2", so nothing more happens for an empty or "0"
                    // flag.
                    if (TextUtils.isEmpty(forceRisk) || "0".equals(forceRisk)) {
                        if ("0".equals(dialogButton.key)) {
                            return;
                        }
                        onLoginVerified();
                    }

                    if ("1".equals(forceRisk)) {
                        if ("0".equals(dialogButton.key)) {
                            return;
                        }
                        if ("1".equals(dialogButton.key) || "2".equals(dialogButton.key)) {
                            onLoginVerified();
                        } else if ("3".equals(dialogButton.key) || "4".equals(dialogButton.key)) {
                            String url = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                // A value starting with "http" opens in the system browser through
                                // ACTION_VIEW; the "https" test is already covered by the "http"
                                // test.
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    final Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                } else {
                                    // Any other value must contain a comma. The first character of
                                    // the second comma field becomes protocolIndex, and the
                                    // questionnaire request starts. Example: "a,5b" gives "5".
                                    // Without a comma, the index [1] throws.
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolIndex(protocolIndex);
                                }
                            }
                            return;
                        }
                    }

                    // With ForceRiskBJ "2" and MutualBJ "1", the pressed key is also reported to
                    // the server. Key "0" is reported but the login is not verified; keys 1 and 2
                    // are reported and then verified.
                    final String mutualBJ = app.qqAccountInfo.mBasicInfo.MutualBJ;
                    if ("2".equals(forceRisk)) {
                        if ("0".equals(dialogButton.key)) {
                            if ("1".equals(mutualBJ)) {
                                sendMutualInfo(dialogButton.key);
                            }
                        } else if ("1".equals(dialogButton.key) || "2".equals(dialogButton.key)) {
                            if ("1".equals(mutualBJ)) {
                                sendMutualInfo(dialogButton.key);
                                onLoginVerified();
                            } else {
                                onLoginVerified();
                            }
                        } else if ("3".equals(dialogButton.key) || "4".equals(dialogButton.key)) {
                            String url = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http")|| url.toLowerCase().startsWith("https")) {
                                    final Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                } else {
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolIndex(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            // The dialog is shown with the tag "riskInfo".
            dialogFragment.show(getFragmentManager(), "riskInfo");
        } else {
            onLoginVerified();
        }
    }

    /**
     * Checks in order that the old, new and confirmation passwords are non-empty and that the new
     * and confirmation entries match, stopping with a toast at the first failure. The new value is
     * kept in commandPassword so message 100 with arg1 25 can store it.
     */
    public void modfiyPwd(View view) {
        EditText oldPwd = view.findViewById(R.id.et_pwd);
        EditText newPwd = view.findViewById(R.id.et_newPwd);
        EditText confirmPwd = view.findViewById(R.id.et_confirmPwd);

        String oldPwdStr = oldPwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwdStr)) {
            showToast("请输入原密码");
            return;
        }
        String newPwdStr = newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwdStr)) {
            showToast("请输入新密码");
            return;
        }
        String comfirmPwdStr = confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(comfirmPwdStr)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwdStr, comfirmPwdStr)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPassword = newPwdStr;
        // Type 4 selects the command (authentication) password, not the trading password.
        sendModifyPwd(oldPwdStr, commandPassword, 4);
    }

    /**
     * Any cancelled result closes the host activity, whether it came from AuthCodeActivity
     * (request 1) or the account manager (request 0). Result code 577 carries a chosen account,
     * which is kept unmasked in sdkAccount and shown masked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Activity activity = getActivity();
        if (resultCode == Activity.RESULT_CANCELED) {
            activity.finish();
        } else if (resultCode == 577) {
            sdkAccount = intent.getStringExtra("account_qq_zjzh");

            fragmentAccountInput.setText(StringUtils.maskMiddle(intent.getStringExtra("account_qq_zjzh")));
            fragmentAccountInput.setSelection(fragmentAccountInput.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. The login button goes through validation and a permission check;
        // the other branches open screens, dialogs or the duration popup.
        int id = v.getId();
        if (id == R.id.btn_login_trade) { // 交易登录

            String account = fragmentAccountInput.getText().toString().trim();
            loginPassword = fragmentPwdInput.getText().toString().trim();

            // Connectivity is checked before any input, so an offline device gets the network
            // message even when the fields are empty.
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            }
            // If the field still shows the masked saved account, the real number from sdkAccount
            // is used; otherwise the typed text is used as is.
            loginAccount = StringUtils.fallbackIfMasked(account, sdkAccount);
            if (TextUtils.isEmpty(loginPassword)) {
                showToast("输入密码不能为空！");
                return;
            }

            if (!checkAuthCode()) {
                return;
            }

            // Without READ_PHONE_STATE the login waits for request 122 in
            // onRequestPermissionsResult, which starts it whatever the user answers. With the
            // permission, device identifiers are read and the login starts at once.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(getActivity());
                app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                startTradeLogin(tradeAddresses);
            }

        } else if (id == R.id.iv_user) {        // 账号管理页面
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);

        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();

        } else if (id == R.id.iv_accType) { // 选择账号类型
            DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypes.size());
            // With a single account type there is nothing to choose, so the dialog is skipped; the
            // safety chooser below uses the same rule.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authCodeTypes.size() <= 1) {
                return;
            }
            showAuthTypeDialog(authCodeTypes);
        } else if (id == R.id.tv_clear) {// 清除账号输入
            fragmentAccountInput.setText("");
        } else if (id==R.id.layout_loginqq_on){
            //交易进度条
            timePopup = new LoginProgressPopup(getActivity(), 0);
            timePopup.setAnimationStyle(R.style.PopupAnimation);
            if (timePopup.isShowing()) {
                timePopup.dismiss();
            } else {
                timePopup.showAtLocation(fragmentLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                timePopup.isShowing();
                timePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String editNumber) {
                        minuteTimeText.setText(editNumber + "分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", editNumber);
                        app.ProgressTimeQQ = editNumber;
                    }
                });
            }
        }
    }

    /**
     * Runs on the main thread when the broker picker posts a choice. A null broker is ignored;
     * otherwise the screen is rebuilt and the code and name are saved so initBrokers can restore
     * them next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        //此处为选择券商 返回数据->刷新页面
        final BrokersInfo info = event.getBrokers();
        if (null == info) {
            return;
        }
        showBrokerInfo(info);

        //缓存
        app.spUtils.putInt("brokers_code", info.qsdm);
        app.spUtils.putString("brokers_name", info.qsName);

    }

    /**
     * Both outcomes of request 122 start the login. When denied, fixed placeholder strings and
     * empty values are sent in place of the device identifiers.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(context);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(context);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(context);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(context);
                    startTradeLogin(tradeAddresses);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    startTradeLogin(tradeAddresses);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs only when the config's "qsdm" is 0, which means the user picks the broker. A stored
     * non-zero "brokers_code" restores the last broker; otherwise a prompt is shown. The broker
     * row opens the picker only while no broker is set or isGpLogin is false.
     */
    public void initBrokers() {
        // 配置为 0 时才可以选择证券公司
        int compType = app.getMIniFile().getInt("login", "qsdm", -1);
        if (!(compType == 0)) {
            return;
        }
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");

            showBrokerInfo(app.mBrokersInfo);
        } else {
            fragmentTvServer.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

        if (app.mBrokersInfo == null || !app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }
    /**
     * 绑定点击监听
     */
    protected void bindClickListeners() {
        fragmentBtnloginqq.setOnClickListener(this);
        fragmentLayout.setOnClickListener(this);
        fragmentiquser.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        fragmentclearButton.setOnClickListener(this);
    }
    /**
     * 选择券商 跳转到 选择券商 页面
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 选择券商
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Clears the picker flag so connection errors can be shown again, builds the network object
     * for the given addresses and sets this fragment's handler before connecting, so the first
     * reply is not lost. A null network object ends the attempt with a toast.
     */
    private void startTradeLogin(List<String> addresses) {
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");

        // 开始连接交易服务器
        app.initQqTradeNet(addresses);

        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }

        app.mTradeqqNet.setHandler(handler);

        // A live connection only needs the version request; a closed one connects with a fixed
        // version string. Both paths lead to message 100 with arg1 0.
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isDisconnected());
        // Either branch sends the version handshake, and message 100 with arg1 0 then starts the
        // login.
        if (!app.mTradeqqNet.isDisconnected()) {
            app.mTradeqqNet.requestVersion();
        } else {
            app.mTradeqqNet.connect("20090514.01");
        }
    }

    /**
     * 204 and 106 report connection failures. 102 carries an error text. 100 with arg1 0 means
     * connected and ready to log in; arg1 1 means logged in; 25 means the command password was
     * changed; 36, 37 and 39 return questionnaire questions, answers and title. Every failure path
     * draws a new captcha.
     */
    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 204:
                dismissLoading();
                // With the network up, the error dialog can lead to the server picker; without it,
                // only a toast is shown.
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 106:
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToast((String) msg.obj);
                }
                refreshAuthCode();
                break;
            case 102: {
                if (msg.obj instanceof String) {
                    String msgStr = (String) msg.obj;
                    // For the broker configured as code 34, a machine-binding error switches to
                    // safeType 1 and retries the login once while the loading indicator stays up.
                    // The safeType != 1 test stops a second retry.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34) {
                        if (msgStr.contains("您的账户已做过机器绑定") && safeType != 1) {
                            DebugLog.logError("您的账户已做过机器绑定");
                            safeType = 1;
                            onLoginAttempt(loginAccount, loginPassword, accountType);
                            return;
                        }
                    }
                    dismissLoading();
                    // This error opens the dialog that offers another server and returns before
                    // the captcha is refreshed. Other texts fall through to a new captcha.
                    if (msgStr.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                }
                refreshAuthCode();
            }
            break;
            case 100: {
                if (msg.arg1 == 0) {
                    // Both values are read again at this point, so the request uses what the
                    // fields hold when the connection becomes ready.
                    loginPassword = fragmentPwdInput.getText().toString().trim();
                    commandPassword = authCodeInput.getText().toString().trim();
                    onLoginAttempt(loginAccount, loginPassword, accountType);
                } else if (msg.arg1 == 1) { // 登录成功 查询互动信息
                    dismissLoading();
                    // The session data keeps the modes and passwords, because later requests such
                    // as sendMutualInfo and sendModifyPwd read PassWord from it.
                    app.qqAccountInfo.mBasicInfo.safeType = safeType;
                    app.qqAccountInfo.mBasicInfo.accountType = accountType;
                    app.qqAccountInfo.mBasicInfo.PassWord = loginPassword;
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;

                    // When this flag is set, a non-empty AccountHint is shown first and its button
                    // leads to showRiskInfo. When it is off, the login is verified directly.
                    if (app.qqSdxEnable) {
                        final String accountHint = app.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", accountHint);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(args);
                            dialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton dialogButton) {
                                    dialogFragment.dismiss();
                                    showRiskInfo();
                                }
                            });
                            dialogFragment.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        onLoginVerified();
                    }
                } else if (msg.arg1 == 25) {
                    // 口令修改成功
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    app.isTradeLogin = true;

                    //保存登录账号到sp中
                    onTradeLoginSuccess();
                    //保存当前登录时间
                    saveLoginTime();
                    // The activity closes only after the account and login time are saved.
                    getActivity().finish();
                } else if (msg.arg1 == 36) {  // 获取互动问题
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    // Rebuilds the question list from scratch. orderNum is 1-based, so titles read
                    // "1、…", "2、…". Once all rows are read, the answers are requested.
                    RecordSet recordSet = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    int count = recordSet.getCount();
                    for (int i = 0; i < count; i++) {
                        recordSet.getNumber(i);
                        int titleQuestNo = recordSet.getLength(682);
                        String titleStr = recordSet.getText(685);
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = titleQuestNo;
                        data.orderNum = i + 1;
                        data.title = data.orderNum + "、" + titleStr;
                        riskQuestions.add(data);
                    }
                    // Despite its name, this call sends queryRiskAnswers, which continues the
                    // chain 36 → 37 → 39.
                    sendRiskQuestions(protocolIndex);
                } else if (msg.arg1 == 37) { // 获取互动答案
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    int count = recordSet.getCount();
                    for (int i = 0; i < count; i++) {
                        recordSet.getNumber(i);
                        String answerStr = recordSet.getText(687);
                        int questNo = recordSet.getLength(682);// 获取试题id
                        // Each answer row is attached to the question with the same number; rows
                        // without a matching question are dropped.
                        RiskCheckData data = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                        if (data != null) {
                            data.chooseItem.add(answerStr);
                        }
                    }
                    // This call sends queryRiskPaper; the title arrives as message 39.
                    sendRiskAnswers(protocolIndex);
                } else if (msg.arg1 == 39) { // 获取互动试卷标题
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    String paperTitle = recordSet.getText(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        // The list is an ArrayList, so it can go into the Bundle as Serializable.
                        // Each RiskCheckData element must be serializable too.
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            break;
            default:
                break;
        }
    }

    /**
     * Preselects the option whose value equals safeType, or index 0 when none matches. Choosing
     * saves the value as "auth_code_qq", sets safeType and switches the input between captcha and
     * password modes; the captcha mode also draws a fresh code.
     */
    private void showAuthTypeDialog(final SparseArray<AuthOption> authCodeTypes) {
        String[] authTypes = new String[authCodeTypes.size()];
        int index = 0;
        for (int i = 0; i < authCodeTypes.size(); i++) {
            if (authCodeTypes.get(i).value == safeType) {
                index = i;
            }
            authTypes[i] = authCodeTypes.get(i).label;
        }

        MultiFunctionDialog dialogView = new MultiFunctionDialog(getActivity());
        dialogView.showListWithSelection(authTypes, index, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String content, int index) {
                app.spUtils.putInt("auth_code_qq", authCodeTypes.get(index).value);
                safeType = authCodeTypes.get(index).value;
                if (authCodeTypes.get(index).value == 0) {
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
                checkButton.setText(content);
            }
        });
        dialogView.show();
    }

    /**
     * Preselects the current accountType, or index 0 when none matches. Choosing saves the value
     * as "account_type_qq", sets accountType and sets the label (7 gives the customer-number
     * wording).
     */
    private void showAccountTypeDialog(final SparseArray<AuthOption> qqAccountTypes) {
        String[] accountTypeNames = new String[qqAccountTypes.size()];
        int index = 0;
        for (int i = 0; i < qqAccountTypes.size(); i++) {
            if (qqAccountTypes.get(i).value == accountType) {
                index = i;
            }
            accountTypeNames[i] = qqAccountTypes.get(i).label;
        }

        MultiFunctionDialog dialogView = new MultiFunctionDialog(getActivity());
        dialogView.showListWithSelection(accountTypeNames, index, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String content, int index) {
                app.spUtils.putInt("account_type_qq", qqAccountTypes.get(index).value);
                accountType = qqAccountTypes.get(index).value;
                if (qqAccountTypes.get(index).value == 7) {
                    fragmentAccountTypeText.setText("账户类型(客户号)");
                } else {
                    fragmentAccountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialogView.show();
    }

    /**
     * Shows the broker's name and icon, then collects trade addresses whose text contains the
     * broker name but not "股票". They come from both the preference "addr_list" and the bundled
     * brokers.cfg asset. The addresses are saved and filtered, and the config is reloaded before
     * account types are rebuilt.
     */
    private void showBrokerInfo(BrokersInfo info) {
        fragmentTvServer.setText(info.qsName);
        app.mBrokersInfo = info;
        String imgName = "appicon_" + info.qsdm;

        // getIdentifier returns 0 when no "appicon_<code>" mipmap exists, and the default login
        // icon is used then.
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        fragmentIvServer.setImageResource(imgId != 0 ? imgId : R.mipmap.login_icon);

        // A HashSet drops addresses found in both sources, but the saved list then has no fixed
        // order.
        HashSet<String> addresses = new HashSet<>();

        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            String serverAddr = "";
            // The count of '|' characters sets how many "addrN" keys are tried. Example: three '|'
            // characters mean addr1 to addr3 are read, stopping early at the first missing key.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                serverAddr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serverAddr)) {
                    break;
                }
                // An entry counts when it names this broker and is not a stock (股票) line. The
                // whole entry is kept, so the chooser can show its name.
                if (serverAddr.contains(info.qsName) && !(serverAddr.contains("股票"))) {
                    DebugLog.logInfo(TAG, "serveraddr:" + serverAddr);
                    addresses.add(serverAddr);
                }
            }
        }

        IniFile localBrokersCfg = new IniFile();
        localBrokersCfg.parse(localBrokersCfg.readAsset(context, "brokers.cfg"));
        String localAddresses = localBrokersCfg.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + localAddresses);
        int count = countOccurrences(localAddresses, "|");
        for (int i = 1; i <= count; i++) {
            String brokerInfo = StringUtils.extractField(localAddresses, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(brokerInfo)) {
                break;
            }
            if (brokerInfo.contains(info.qsName) && !(brokerInfo.contains("股票"))) {
                DebugLog.logInfo(TAG, "localaddr:" + brokerInfo);
                addresses.add(brokerInfo);
            }
        }

        List<String> finalAddress = new ArrayList<>();
        finalAddress.addAll(addresses);
        for (String mAddress : finalAddress) {
            DebugLog.logInfo(TAG, "Final addr--->" + mAddress);
        }

        // The list must be saved before it is filtered, because showAddressDialog and initAdapter
        // read it back from "addr_trade_qq".
        app.spUtils.putStringList(finalAddress, "addr_trade_qq");
        tradeAddresses = filterAddresses(finalAddress, app.spUtils.getString("select_addr_trade_qq"));
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        initAccountTypes();
    }

    /**
     * Returns a one-element list holding the first entry that contains the saved address. If the
     * saved address is empty or matches nothing, the input list itself is returned. Example:
     * ["A|x", "B|y"] with "B" gives ["B|y"]; with "C" it gives the whole list.
     */
    private List<String> filterAddresses(List<String> list, String address) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(address)) {
            for (String item : list) {
                if (item.contains(address)) {
                    result.add(item);
                    break;
                }
            }
        }

        if (result.size() == 0) {
            return list;
        }
        return result;
    }

    public void onLoginAttempt(String account, String password, int accountType) {

    }

    /**
     * Counts matches by searching again one character after each hit. The -2 start turns into -1,
     * so the first search begins at index 0. Example: "a|b|c" with "|" gives 2; a string with no
     * match gives 0.
     */
    private int countOccurrences(String str, String target) {
        int count = 0;
        int pos = -2;
        while (true) {
            pos = (pos == -2) ? -1 : pos;
            pos = str.indexOf(target, pos + 1);
            if (pos == -1) {
                break;
            }
            count++;
        }

        return count;
    }

    /**
     * Each request sets this fragment's handler again, so the reply reaches handleResultMessage
     * even if another screen changed it. The account and trading password come from the session
     * stored at login.
     */
    private void sendMutualInfo(String key) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = key;
        app.mTradeqqNet.requestSdx4(sdxInfo);
    }

    /**
     * Starts the questionnaire with queryRiskQuestions; the questions arrive as message 100 with
     * arg1 36.
     */
    private void sendProtocolIndex(String index) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        app.mTradeqqNet.queryRiskQuestions(sdxInfo);
    }

    /**
     * Sent after the questions arrive; asks for the answers of the same protocol index.
     */
    private void sendRiskQuestions(String protocolIndex) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        app.mTradeqqNet.queryRiskAnswers(sdxInfo);
    }

    /**
     * Sent after the answers arrive; the paper title comes back as arg1 39 and opens
     * RiskCheckActivity.
     */
    private void sendRiskAnswers(String protocolIndex) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        app.mTradeqqNet.queryRiskPaper(sdxInfo);
    }
    /**
     * 修改口令
     */
    private void sendModifyPwd(String pwd, String newPwd, int pwdType) {
        // The handler must be set before the request so message 100 with arg1 25 comes back here.
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH; //资金账号
        modfiyPwdBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = pwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = pwdType; // 4表示认证口令
        app.mTradeqqNet.modifyPassword(modfiyPwdBean);
    }

    /**
     * Skipped while the server picker is open. Any dialog already showing is closed and replaced,
     * so at most one is shown. OK opens the server picker for a retry, Cancel only closes.
     * Failures while showing are logged and otherwise ignored.
     */
    private void showErrorDialog(String msg) {
        if (addressDialogShowing) {
            return;
        }
        try {
            if (null != dialog) {
                if (dialog.isShowing()) {
                    dialog.cancel();
                    dialog.dismiss();
                    dialog = null;
                }
            }
            dialog = new DialogUtils(context, "提示", msg, null, true);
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
}
