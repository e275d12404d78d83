/*
 * Drives the stock-trading login screen: it loads broker, account-type, authentication and branch
 * choices from the app's INI configuration, checks the form, then connects through the app's
 * shared trade network object and sends a login request. Results come back as Messages to
 * handleResultMessage, which starts the next step: a finished connection leads to sendTradeLogin,
 * and a successful login passes through an optional account-hint dialog and the risk dialog to
 * startLogin. A forced command-password change or a risk questionnaire chain can come before
 * onLoginSuccess. Much state is shared with QlMobileApp (account info, device identifiers, broker,
 * branch code, login flags) and with encrypted preferences that later screens and later visits
 * read back. Broker changes arrive as BrokersEvent on the main thread and rebuild the server
 * address list and the account configuration.
 */
package com.sellalia.ui.caifu.login;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class GpLoginFragment extends BaseFragment implements View.OnClickListener{

    private static final String TAG = GpLoginFragment.class.getSimpleName();

    /**
     * Preference store handed to AccountStore when remembered accounts are saved or removed under
     * keys GP_Account<n>; assigned in findViews.
     */
    public PreferenceHelper fileCache;
    /**
     * Shared Gson instance that AccountStore uses to turn Account objects to and from text.
     */
    public Gson gson = new Gson();

    private EditText accountEdit;
    private EditText pwdEdit;
    private TextView clearView;

    private BranchSpinnerAdapter branchAdapter = null;
    /**
     * Static, so every instance of the fragment shares the same branch list; setupBranchSpinner
     * rebuilds it, and BranchSpinnerAdapter and the spinner listener read it. Each slot holds
     * "name,code", or null when its INI entry was empty.
     */
    private static String[] branchItems = null;

    // 营业部
    private int branchMode = -1;
    /**
     * Spinner selection: selectedBranch holds the "name,code" entry and branchIndex its position,
     * which saveBranchCode stores as Busines_Code so getBranchCode can restore it as the starting
     * selection next time.
     */
    private String selectedBranch = "";
    private int branchIndex = -1;
    private ImageView branchIcon;
    private RelativeLayout branchLayout;
    private Spinner branchSpinner;

    // 验证码
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private RelativeLayout authCodeLayout;
    private Button checkButton;
    /**
     * Expected captcha text from the last refreshAuthCode call; validateInput compares the typed
     * code against it.
     */
    private String authCode;
    private ImageView userIcon;
    /**
     * commandPwd is the text of the auth code box or a newly set command password, accountNo is
     * the real account number sent to the server, and tradePwd is the trimmed password; after
     * login all three are copied into the app's account info or the stored account.
     */
    private String commandPwd, accountNo, tradePwd;
    /**
     * Set in findViews from LoginAuthCode/authcode; only the value 1 shows the captcha row and
     * turns on the local captcha check.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();

    /**
     * Real account number behind the masked text shown in accountEdit, taken from preferences or
     * from the AccountManageActivity result.
     */
    private String zjzhAccount;

    private TextView titleView;
    private TextView backView;
    private ImageView brokerIconView;
    private TextView brokerNameView;
    private TextView accountTypeView;

    private Button loginButton;
    private LinearLayout progressLayout;
    private TextView minuteView;

    private QlMobileApp mobileApp;
    private DialogUtils dialog;
    private IniFile tradeCfg = null;
    protected IniFile tradeZtIni;

    /**
     * accountType is the server code for the account kind, where 7 is labelled customer number and
     * anything else fund account; safeType is the chosen authentication method, where 0 means the
     * local captcha and 4 sends the typed code as safePwd.
     */
    private int accountType, safeType;

    /**
     * Both maps use keys 0..n-1 in configuration order, so get(i) in the pickers lines up with
     * list position i.
     */
    private SparseArray<AuthTypeItem> accountTypes = new SparseArray<>();
    private SparseArray<AuthTypeItem> authTypes = new SparseArray<>();

    LoginProgressPopup progressPopup;

    /**
     * Addresses handed to loginGpTrade: the saved list for the broker, cut down by filterAddrs to
     * the server picked last time when it is still present.
     */
    private List<String> tradeAddrs;
    /**
     * True while the server choice dialog is open; showErrorDialog checks it so a connection
     * failure does not put a second dialog over the choice.
     */
    private boolean addrDialogShowing;
    /**
     * Questions are filled in on result 36, answers are appended on result 37, and the whole list
     * goes to RiskCheckActivity as a Serializable extra on result 39.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    /**
     * One-character index cut from the protocol entry when it is not a web URL; each request in
     * the risk questionnaire chain sends it again.
     */
    private String protocolIndex;

    @Override
    public int getLayoutId() {
        // mobileApp and iniFile are assigned here instead of in a constructor; findViews and
        // initAdapter read both of them.
        mobileApp = app;
        iniFile = mobileApp.getMIniFile();
        // 短信验证开关
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            // 手机号为空
            if (TextUtils.isEmpty(mobileApp.spUtils.getString2("phone"))) {
                // With the SMS switch on and no stored phone number, the phone verification screen
                // opens first; if it comes back with result code 0, onActivityResult finishes the
                // host activity.
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initAdapter() {
        // initBrokers can already rebuild the trade configuration through applyBroker;
        // loadAccountConfig then fills the account-type and auth-type pickers from whatever
        // configuration is current.
        initBrokers();
        loadAccountConfig();
        titleView.setText(R.string.ql_gp_trade_login);

        // The saved account is shown masked, while the real number stays in zjzhAccount for the
        // login request; the cursor goes to the end of the text.
        if (!TextUtils.isEmpty(app.spUtils.getString2("account_gp"))) {
            zjzhAccount = app.spUtils.getString2("account_gp");
            accountEdit.setText(StringUtils.maskMiddle(app.spUtils.getString2("account_gp")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length()); //将光标移至文字末尾
        }
        // Only mode 1 shows the captcha row, and it generates the first code at once so
        // validateInput has something to compare with.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // A minute value saved from the progress popup overrides the app's default ProgressTimeGP
        // and is copied back into it.
        if (!TextUtils.isEmpty(mobileApp.spUtils.getString2("ProgressTimeGP_progress"))) {
            minuteView.setText(mobileApp.spUtils.getString2("ProgressTimeGP_progress") + "分钟");
            mobileApp.ProgressTimeGP = mobileApp.spUtils.getString2("ProgressTimeGP_progress");
        } else {
            minuteView.setText(mobileApp.ProgressTimeGP + "分钟");
        }

        // Rebuild tradeAddrs from the saved list, preferring the server the user chose before.
        List<String> addrs = mobileApp.spUtils.getStringList("addr_trade_gp");
        String selectAddr = mobileApp.spUtils.getString2("select_addr_trade_gp");
        tradeAddrs = filterAddrs(addrs, selectAddr);
    }

    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);

        // Read before initAdapter, which decides from it whether the captcha row is visible.
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);

        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);

        brokerNameView = rootView.findViewById(R.id.tv_qs);
        brokerIconView = rootView.findViewById(R.id.iv_qsicon);

        accountEdit = rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        progressLayout = rootView.findViewById(R.id.layout_logingp_on);
        minuteView = rootView.findViewById(R.id.tv_logingp_minute);

        branchSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView yybView = rootView.findViewById(R.id.tv_yyb);
        branchLayout = rootView.findViewById(R.id.rl_yyb_code);
        branchIcon = rootView.findViewById(R.id.iv_yyb2);

        userIcon = rootView.findViewById(R.id.iv_user);

        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeIcon = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearView = rootView.findViewById(R.id.tv_clear);

        fileCache = PreferenceHelper.getInstance(getActivity());
        // COUNTGP is the highest GP_Account slot number used so far; saveGpAccount scans slots up
        // to it and saveAccountToStore writes the next one.
        mobileApp.COUNTGP = mobileApp.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = rootView.findViewById(R.id.bt_check);
        // clearWatcher keeps the clear button in step with the account text.
        accountEdit.addTextChangedListener(clearWatcher);

        bindClickListeners();
    }

    TextWatcher clearWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The clear button shows only while the account box has text; clicking tv_clear
            // empties the box, which hides it again.
            if (editable.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    public void initBrokers() {
        // Continues only when the INI login/qsdm value is 0; any other value, including a missing
        // key (default -1), returns at once and leaves broker selection alone.
        if (iniFile.getInt("login", "qsdm", -1) != 0) return;
        // A nonzero saved brokers_code rebuilds BrokersInfo from preferences and applies it, which
        // also rebuilds the address list and reloads the configuration.
        if (mobileApp.spUtils.getInt("brokers_code") != 0) {
            mobileApp.mBrokersInfo = new BrokersInfo();
            mobileApp.mBrokersInfo.qsdm = mobileApp.spUtils.getInt("brokers_code");
            mobileApp.mBrokersInfo.qsName = mobileApp.spUtils.getString2("brokers_name");
            applyBroker(mobileApp.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }

        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The account row opens broker selection only while no broker is set or no trade login is
        // active; the pick comes back through onEvent.
        if (mobileApp.mBrokersInfo == null || !mobileApp.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
        }
    }

    protected void bindClickListeners() {
        // Every one of these views goes to onClick, which picks its action by view id.
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        progressLayout.setOnClickListener(this);
        branchLayout.setOnClickListener(this);
        branchIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_account:
                    // Opens broker selection; the chosen broker arrives later as a BrokersEvent.
                    startActivity(new Intent(context, QLSelectBrokersActivity.class));
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login_trade:
                // Login: check network, account and password, then the captcha, then the
                // phone-state permission, and only then connect.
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
                // The edit box holds a masked form of the number, so the typed text and the
                // remembered zjzhAccount go through StringUtils.fallbackIfMasked to get the number
                // to send.
                accountNo = StringUtils.fallbackIfMasked(account, zjzhAccount);
                if (TextUtils.isEmpty(tradePwd)) {
                    showToast("输入密码不能为空！");
                    return;
                }

                // Stops here on a wrong or empty captcha; validateInput shows its own message.
                if (!validateInput()) return;

                // READ_PHONE_STATE gates the device identifiers sent with the login; when it is
                // not granted, request code 122 lets onRequestPermissionsResult carry on with the
                // login whether or not the user grants it.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                    mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    mobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    mobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    loginGpTrade(tradeAddrs);
                }
                break;
            case R.id.bt_check:
                // A picker is only shown when there are two or more choices.
                if (authTypes.size() <= 1) {
                    return;
                }
                showAuthTypePicker(authTypes);
                break;
            case R.id.iv_user:
                // Result 577 from AccountManageActivity brings back a chosen account; result 0
                // finishes the host activity.
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 1);
                break;
            case R.id.iv_yyb2:
                // The arrow icon opens the spinner's own dropdown.
                branchSpinner.performClick();
                break;
            case R.id.layout_logingp_on:
                // The chosen minute value is saved encrypted and into ProgressTimeGP, so
                // initAdapter shows it again next time.
                progressPopup = new LoginProgressPopup(getActivity(), 1);
                progressPopup.setAnimationStyle(R.style.PopupAnimation);
                if (progressPopup.isShowing()) {
                    progressPopup.dismiss();
                } else {
                    progressPopup.showAtLocation(progressLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    progressPopup.isShowing();
                    progressPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String unAtAccount) {
                            minuteView.setText(unAtAccount + "分钟");
                            mobileApp.spUtils.putEncryptedString("ProgressTimeGP_progress", unAtAccount);
                            mobileApp.ProgressTimeGP = unAtAccount;
                        }
                    });
                }
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                if (accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypePicker(accountTypes);
                break;
            case R.id.tv_clear:
                // Clearing the text hides the clear button through clearWatcher.
                accountEdit.setText("");
                break;
            default:
                break;
        }

    }

    private boolean validateInput() {
        // Local captcha check, applied only when safeType is 0 and authCodeMode is 1; every other
        // auth method returns true and is left to the server. A mismatch also makes a new code, so
        // the user has to type again.
        if (safeType != 0) return true;
        String inputAuthCode = authCodeEdit.getText().toString().trim();
        if (authCodeMode != 1) return true;
        if (inputAuthCode.length() < 1) {
            showMessageDialog("请输入验证码!");
            return false;
        }
        if (!authCode.equals(inputAuthCode)) {
            showMessageDialog("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    private int countOccurrences(String haystack, String needle) {
        // pos starts at -2 to mark "not searched yet". The first pass searches from -1, which
        // indexOf treats as 0; each later pass counts the hit before it and searches from one past
        // it. Example "a|b|c" with "|": hits at 1 and 3, then -1, so the count is 2. An empty
        // haystack gives 0.
        int count = 0, pos = -2;
        do {
            if( pos != -2 ) {
                count++;
            }
            pos += 1;
            pos = haystack.indexOf(needle, pos);
        } while(pos != -1);
        return count;
    }

    private List<String> filterAddrs(List<String> addrs, String selectAddr) {
        // Keeps only the first address containing selectAddr. Example ["A|x", "B|y"] with "B"
        // gives ["B|y"]. An empty selectAddr or no match returns the full input list itself, not a
        // copy.
        List<String> filteredAddrs = new ArrayList<>();
        if (!TextUtils.isEmpty(selectAddr)) {
            for (String addr : addrs) {
                if (addr.contains(selectAddr)) {
                    filteredAddrs.add(addr);
                    break;
                }
            }
        }
        if (filteredAddrs.size() == 0) {
            return addrs;
        }
        return filteredAddrs;
    }

    private void refreshAuthCode() {
        // Makes a new four-character code and its image; the old code is no longer accepted by
        // validateInput.
        authCode = authCodeGenerator.generateCode(4);
        authCodeIcon.setBackgroundDrawable(authCodeGenerator.createCaptchaImage(authCode));
        authCodeGenerator.createCaptchaImage(authCode).getBitmap().recycle();
        // In debug builds with captcha auth the box is filled in ahead of time; in release builds
        // it is cleared so an old entry cannot match the new code.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    private int getBranchCode() {
        // Returns the spinner position that saveBranchCode stored under Busines_Code, used as the
        // first selection in setupBranchSpinner.
        if (!TextUtils.isEmpty(mobileApp.spUtils.getInt("Busines_Code") + "")) {
            return mobileApp.spUtils.getInt("Busines_Code");
        } else {
            return 0;
        }
    }

    /** 交易登录结果处理 */
    @Override
    public void handleResultMessage(Message msg) {
        // msg.what picks the outcome: 100 is a success report whose arg1 names the finished step;
        // 107, 205 and 102 are failures that end the loading state and make a new captcha.
        switch (msg.what) {
            case 100:
                int errorCode = msg.arg1;
                switch (errorCode) {
                    case 0:
                        // Connection finished: read the current password and code box, then send
                        // the login request through loginWithIp.
                        tradePwd = pwdEdit.getText().toString().trim();
                        commandPwd = authCodeEdit.getText().toString().trim();
                        loginWithIp(accountNo, tradePwd, accountType);
                        break;
                    case 1:
                        // Login accepted: copy the chosen auth and account types and both
                        // passwords into the shared account info before any dialog, since later
                        // steps such as the risk queries and password change read them from there.
                        dismissLoading();
                        AccountInfo.BasicInfo accountInfoMBasicInfo = mobileApp.gpAccountInfo.mBasicInfo;
                        accountInfoMBasicInfo.safeType = safeType;
                        accountInfoMBasicInfo.accountType = accountType;
                        app.echoInfo = app.gpAccountInfo.mBasicInfo.getEchoInfo();
                        mobileApp.gpAccountInfo.mBasicInfo.PassWord = tradePwd;
                        mobileApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                        mobileApp.spUtils.putBoolean("isRemindLastLoginInfor", true);

                        // A server account hint is shown first; its button goes on to
                        // showRiskInfo, and with no hint showRiskInfo runs at once.
                        String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundledialog = new Bundle();
                            bundledialog.putString("dialog_content", accountHint);
                            bundledialog.putString("dialog_button", getString(R.string.ql_ok));
                            SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(bundledialog);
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

                        break;
                    case 25:
                        // Command password changed: keep the new value, mark the login done and
                        // leave the screen. onLoginSuccess itself saves the time and branch and
                        // finishes the activity, so the calls that follow repeat those steps.
                        showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                        mobileApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;

                        mobileApp.isGpLogin = true;
                        onLoginSuccess();
                        saveLoginTime();
                        saveBranchCode();
                        getActivity().finish();
                        break;
                    case 36:
                        DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                        // Question list received: rebuild riskQuestions from scratch, reading each
                        // question's number and text by the record set's field ids.
                        RecordSet recordset = (RecordSet) msg.obj;
                        riskQuestions.clear();
                        for (int i = 0; i < recordset.getCount(); i++) {
                            recordset.getNumber(i);
                            int number = recordset.getLength(682);
                            String question = recordset.getText(685);
                            RiskCheckData data = new RiskCheckData();
                            data.questNo = number;
                            data.title = number + "、" + question;
                            riskQuestions.add(data);
                        }
                        // Continue the chain with requestRiskQuestions (querySdxD), using the same
                        // protocolIndex.
                        requestRiskQuestions(protocolIndex);
                        break;
                    case 37:
                        DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                        recordset = (RecordSet) msg.obj;
                        for (int i = 0; i < recordset.getCount(); i++) {
                            recordset.getNumber(i);
                            String item = recordset.getText(687);
                            // Answer rows are grouped four to a question: rows 0-3 go to question
                            // 0 and rows 4-7 to question 1, so riskQuestions must already hold one
                            // entry per group.
                            int index = i / 4;
                            riskQuestions.get(index).chooseItem.add(item);
                        }
                        // Continue the chain with submitRiskAnswers (querySdxB).
                        submitRiskAnswers(protocolIndex);
                        break;
                    case 39:
                        DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                        recordset = (RecordSet) msg.obj;
                        // Last step of the chain: open RiskCheckActivity with the paper title, the
                        // protocol index and the gathered questions.
                        final String paperTitle = recordset.getText(693);
                        try {
                            Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("paper_title", paperTitle);
                            bundle.putString("protical_index", protocolIndex);
                            bundle.putInt("from_where", 2);
                            // riskQuestions is an ArrayList, so this cast holds.
                            bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                            intent.putExtras(bundle);
                            getActivity().startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                break;
            case 107:
                // Failure: clear the login flag; arg1 1 means the connection failed and offers the
                // server choice dialog, otherwise a String in msg.obj is shown as a toast.
                this.app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();

                break;
            case 205:
                // With a network present the failure is put on the server, with the option to
                // choose another; otherwise only a network warning is shown.
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String result = (String) msg.obj;
                    // For broker code 34, a machine-binding reply retries the login once with
                    // safeType 1; checking safeType != 1 stops the retry from looping, and
                    // returning keeps the loading state.
                    if (this.app.getMIniFile().getInt("login", "qsdm", 0) == 34) {
                        if (result.contains("您的账户已做过机器绑定") && safeType != 1) {
                            DebugLog.logError("您的账户已做过机器绑定");
                            safeType = 1;
                            loginWithIp(accountNo, tradePwd, accountType);
                            return;
                        }
                    }
                    dismissLoading();
                    if (result.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else {
                        // A message dialog is not stacked over an error dialog that is already
                        // showing.
                        if (dialog == null || !dialog.isShowing()) {
                            showMessageDialog((String) msg.obj);
                        }
                    }
                }

                refreshAuthCode();
                break;

        }
    }

    private void loginGpTrade(List<String> addrs) {
        // Each new attempt clears the address dialog flag so failures can show the error dialog
        // again.
        addrDialogShowing = false;
        showLoading("登录中，请稍侯...");
        // initGpTradeNet builds the shared connection from the given addresses; if none is made,
        // the login stops with a toast.
        mobileApp.initGpTradeNet(addrs);
        if (mobileApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        // Results of this connection go to this fragment's handler and arrive in
        // handleResultMessage.
        mobileApp.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + mobileApp.mTradegpNet.checkWorker());
        // A worker that is not running connects with a version exchange; a running one goes
        // straight to the trade connection.
        if (!mobileApp.mTradegpNet.checkWorker()) {
            mobileApp.mTradegpNet.connectWithVersion();
        } else {
            mobileApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    private void sendMutualValue(String mutualEditValue) {
        // Sends the chosen dialog button key to the server along with the logged-in account and
        // password.
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = mutualEditValue;
        app.mTradegpNet.querySdxG(sdxInfo);
    }

    private void sendProtocolC(String ProtocalIndex) {
        // Asks for the protocol with the given index; this starts the risk questionnaire chain
        // that handleResultMessage continues.
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = ProtocalIndex;
        app.mTradegpNet.querySdxE(sdxInfo);
    }

    private void requestRiskQuestions(String protocalIndex) {
        // Second request of the questionnaire chain, sent after the questions arrive (result 36).
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocalIndex;
        app.mTradegpNet.querySdxD(sdxInfo);
    }

    private void submitRiskAnswers(String protocalIndex) {
        // Third request of the chain, sent after the answers are attached (result 37).
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocalIndex;
        app.mTradegpNet.querySdxB(sdxInfo);
    }

    private void showRiskInfo() {
        // With no risk text the login goes on at once; otherwise the dialog's button keys decide,
        // under the ForceRiskBJ mode, whether to stop, go on, show a protocol or report the
        // choice.
        String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(bundle);

            final String forceRiskBj = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialogFragment.dismiss();
                    // Empty or "0" mode: key "0" stops the login and any other key goes on. The
                    // later checks for "1" and "2" do not match this mode, so nothing else runs.
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            //中止登录
                        } else {
                            //继续登录, button.key=1、2
                            startLogin();
                        }
                    }

                    // Mode "1": 0 stops, 1 or 2 go on, and 3 or 4 open the protocol and return;
                    // other keys do nothing.
                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            //中止登录
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            //继续登录
                            startLogin();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            //查看协议
                            String protocolUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(protocolUrl)) {
                                // Entries starting with http open in a viewer through ACTION_VIEW;
                                // any other entry is read as "name,index..." and its second
                                // field's first character becomes protocolIndex. Example "help,2"
                                // gives "2".
                                if (protocolUrl.toLowerCase().startsWith("http") || protocolUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(protocolUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // 查看Help.Ini协议
                                    protocolIndex = protocolUrl.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolC(protocolIndex);
                                }
                            }
                            return;
                        }
                    }

                    // MutualBJ "1" means the button choice is also sent to the server through
                    // sendMutualValue.
                    String mutualBJ = app.gpAccountInfo.mBasicInfo.MutualBJ;

                    // Mode "2": the same key meanings as mode "1", but keys 0, 1 and 2 also report
                    // the choice when MutualBJ is "1".
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(mutualBJ)) {
                                // 中止登录
                                sendMutualValue(button.key);
                            } else {
                                // 中止登录
                            }
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            //继续登录
                            if ("1".equals(mutualBJ)) {
                                sendMutualValue(button.key);
                                startLogin();
                            } else {
                                startLogin();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            //查看协议
                            String protocolUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(protocolUrl)) {
                                if (protocolUrl.toLowerCase().startsWith("http") || protocolUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(protocolUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // 查看Help.Ini协议
                                    protocolIndex = protocolUrl.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolC(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            dialogFragment.show(getFragmentManager(), "riskInfo");
        } else {
            startLogin();
        }
    }

    private void startLogin() {
        // A loginType of "1" requires a new command password first; result 25 finishes the login
        // after it has been changed.
        String needChangePwd = mobileApp.gpAccountInfo.mBasicInfo.loginType;
        if ("1".equals(needChangePwd)) {
            showModifyPwdDialog();
        } else {
            mobileApp.isGpLogin = true;
            onLoginSuccess();
        }
    }

    private void loadAccountConfig() {
        // Takes the current trade configuration only if none is loaded; applyBroker sets tradeCfg
        // itself before calling this.
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String accType = tradeCfg.getValue("login", "账号类型", "");
        String authType = tradeCfg.getValue("login", "安全方式", "");
        mobileApp.fileVersion = tradeCfg.getValue("base", "ver", "");
        // Each "|" part of the account type setting is one choice, with its label taken from comma
        // token 1 and its type code from field 2. An empty setting still splits into one empty
        // part, so accountTypes.get(0) exists below.
        String[] accParams = accType.split("\\|");
        accountTypes.clear();
        if (accParams.length > 0) {
            for (int i = 0; i < accParams.length; ++i) {
                AuthTypeItem item = new AuthTypeItem();
                item.label = StringUtils.extractToken(accParams[i], 1, ',');
                item.type = StringUtils.parseIntAtIndex(accParams[i], 2, ',');

                StringUtils.parseIntAtIndex(accParams[i], 3, ',');
                accountTypes.put(i, item);
            }
        }

        // A saved account type wins; otherwise the first configured type is used.
        int accTypeConfig = mobileApp.spUtils.getIntWithDefault("account_type_gp", -1);
        if (accTypeConfig == -1) {
            accTypeConfig = accountTypes.get(0).type;
        }

        // Type 7 is labelled customer number and every other type fund account, matching
        // showAccountTypePicker.
        if (accTypeConfig == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = accTypeConfig;

        // Auth choices use the label at token 1 and the type code at field 3.
        String[] authParams = authType.split("\\|");
        authTypes.clear();
        if (accParams.length > 0) {
            for (int i = 0; i < authParams.length; ++i) {
                AuthTypeItem item = new AuthTypeItem();
                item.label = StringUtils.extractToken(authParams[i], 1, ',');
                item.type = StringUtils.parseIntAtIndex(authParams[i], 3, ',');
                StringUtils.parseIntAtIndex(authParams[i], 2, ',');
                authTypes.put(i, item);
            }
        }

        // Both need the freshly loaded configuration: the auth view reads authTypes and the branch
        // spinner reads tradeCfg.
        setupAuthCodeView();
        setupBranchSpinner();
    }

    private void showAuthTypePicker(SparseArray<AuthTypeItem> items) {
        // Marks the current safeType as selected, defaulting to position 0 when no choice matches.
        String[] list = new String[items.size()];
        int selectedIndex = 0;  // Initialize with first item as default
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == safeType) {
                selectedIndex = i;
            }
            list[i] = items.get(i).label;
        }
        
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(list, selectedIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectedItem, int position) {
                // The pick is saved as auth_code_gp so setupAuthCodeView restores it next time.
                mobileApp.spUtils.putInt("auth_code_gp", items.get(position).type);
                safeType = items.get(position).type;
                // Type 0 shows the captcha image and asks for a plain number; other types hide it,
                // mask the input and clear it.
                if (items.get(position).type == 0) {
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
                checkButton.setText(selectedItem);
            }
        });
        dialog.show();
    }

    private void showAccountTypePicker(SparseArray<AuthTypeItem> items) {
        // Marks the current accountType as selected, defaulting to position 0.
        String[] list = new String[items.size()];
        int selectedIndex = 0;  // Initialize with first item as default
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == accountType) {
                selectedIndex = i;
            }
            list[i] = items.get(i).label;
        }
        
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(list, selectedIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectedItem, int position) {
                // Saved as account_type_gp so loadAccountConfig restores it next time.
                mobileApp.spUtils.putInt("account_type_gp", items.get(position).type);
                accountType = items.get(position).type;
                if (items.get(position).type == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    private void setupAuthCodeView() {
        // Nothing changes when no auth type is configured, so safeType keeps its earlier value.
        if (authTypes.size() > 0) {
            int tradAuthType = mobileApp.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (tradAuthType == -1) {
                tradAuthType = authTypes.get(0).type;
            }

            // With a single choice the saved value is ignored; the check button is hidden for
            // captcha auth and shown as a label otherwise.
            if (authTypes.size() == 1) {
                tradAuthType = authTypes.get(0).type;
                if (authTypes.get(0).type == 0) {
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
                    checkButton.setText(authTypes.get(0).label);
                }
            } else {
                // With several choices the button shows the saved or first type's label; if the
                // saved type is no longer configured the label stays unchanged.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).type == tradAuthType) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (tradAuthType == 0) {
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
            }
            // safeType follows the restored choice, which decides whether validateInput checks the
            // captcha and what sendTradeLogin sends.
            safeType = tradAuthType;
        }
    }

    private void setupBranchSpinner() {

        
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        //是否需要设置营业部
        String isPresetYyb = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        // Only "yes" shows the branch row; any other value hides it and leaves saveBranchCode
        // doing nothing.
        if (TextUtils.equals(isPresetYyb, "yes")) branchMode = 1;
        else {
            branchMode = -1;
        }

        if (branchMode == 1) {
            branchLayout.setVisibility(View.VISIBLE);

            tradeZtIni = mobileApp.getTradZtMIniFile();
            // DepAccount sets the array size; entries dep1..depN fill positions 0..N-1. A count of
            // 0 gives an empty spinner.
            int depAccount = tradeZtIni.getInt("trade_zhongtai", "DepAccount", 0);
            branchItems = new String[depAccount];

            for (int i = 0; i < depAccount; i++) {
                String keyDep = "dep" + (i + 1);
                String dep = tradeZtIni.getValue("trade_zhongtai", keyDep, "");

                // Entries stay null when their value is empty; the adapter shows them blank and
                // the listener does not set a code for them.
                if (dep.length() > 0) {
                    String branchName = StringUtils.extractToken(dep, 1, ',');
                    int code = StringUtils.parseIntAtIndex(dep, 3, ',');

                    // 以"名称,编号"保存营业部
                    branchItems[i] = branchName + "," + code;
                }
            }
            branchAdapter = new BranchSpinnerAdapter();
            branchSpinner.setAdapter(branchAdapter);
            // Restores the last saved position; the listener then sets yybCode for the login
            // request.
            branchSpinner.setSelection(getBranchCode());
            branchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Example: an entry "East,102" sets selectedBranch to it and mobileApp.yybCode
                    // to "102", which sendTradeLogin sends as code_yyb.
                    selectedBranch = branchItems[position];
                    branchIndex = position;
                    if (selectedBranch != null) {
                        mobileApp.yybCode = selectedBranch.split(",")[1];
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            branchLayout.setVisibility(View.GONE);
        }
    }

    private void showTradeAddressDialog() {
        // Lists every saved address for the broker, not only the filtered tradeAddrs, so the user
        // can switch server.
        final List<String> servAddrs = mobileApp.spUtils.getStringList("addr_trade_gp");
        String currentAddr = mobileApp.mConnectAddress.gpAddress;
        if (servAddrs == null || servAddrs.size() < 1) {
            return;
        }
        List<String> items = new ArrayList<>();
        int currentIndex = 0;
        for (int i = 0; i < servAddrs.size(); i++) {
            // Each row shows "|" token 2 of its address; the row equal to the current connection
            // is marked and preselected.
            String item = StringUtils.extractToken(servAddrs.get(i), 2, '|');
            if (TextUtils.equals(servAddrs.get(i), currentAddr)) {
                item += " (当前连接服务器)";
                currentIndex = i;
            }
            items.add(item);
        }
        addrDialogShowing = true;
        SingleChoiceDialog choiceDialog = new SingleChoiceDialog(context);
        choiceDialog.setDialogTitle("选择交易服务器");
        choiceDialog.setData(items, currentIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String choice, int position) {
                List<String> selectedAddr = new ArrayList<>();
                // The retry uses only the chosen address.
                selectedAddr.add(servAddrs.get(position));
                DebugLog.logInfo("address==选择==>" + selectedAddr.get(0));
                loginGpTrade(selectedAddr);
                addrDialogShowing = false;
            }
        });
        // Dismissing without a choice also clears the flag, so later errors can show their dialog.
        choiceDialog.setOnDismissListener(d -> addrDialogShowing = false);
        choiceDialog.show();
    }

    private void showModifyPwdDialog() {
        // The dialog's confirm action reads the three fields of the inflated layout through
        // modfiyPwd.
        View contentView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());

        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(contentView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String view, int which) {
                modfiyPwd(contentView);
            }
        });

        dialog.show();
    }

    private void modifyPassword(String pwd, String newPwd, int pwdType) {
        // The reply comes to handleResultMessage; arg1 25 means the change succeeded.
        mobileApp.mTradegpNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = pwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = pwdType;
        mobileApp.mTradegpNet.changePassword(modfiyPwdBean);
    }

    public void modfiyPwd(View view) {

        EditText et_pwd = view.findViewById(R.id.et_pwd);
        EditText et_new_pwd = view.findViewById(R.id.et_newPwd);
        EditText et_confirm_pwd = view.findViewById(R.id.et_confirmPwd);
        String pwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)){
            showToast("请输入原密码");
            return;
        }
        String newPwd = et_new_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)){
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = et_confirm_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)){
            showToast("请输入确认密码");
            return;
        }

        if(!TextUtils.equals(newPwd,confirmPwd)){
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // commandPwd is set before sending so result 25 can store the new value; type 4 is sent as
        // the password type.
        commandPwd=newPwd;
        modifyPassword(pwd, newPwd, 4);
    }

    private void onLoginSuccess() {
        mobileApp.isGpLogin = true;
        // The real account number is saved encrypted so initAdapter can show it masked next time.
        mobileApp.spUtils.putEncryptedString("account_gp", accountNo);
        saveGpAccount();

        // The heartbeat is started on a new thread instead of the calling one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mobileApp.mTradegpNet.startHeartbeat();
            }
        }).start();

        // Tells other screens that the trade login succeeded, then saves time and branch and
        // closes the host activity.
        EventBus.getDefault().post(new LoginEvent(2, 3));
        saveLoginTime();
        saveBranchCode();
        getActivity().finish();
    }

    private void saveGpAccount() {
        // Slots 0..COUNTGP are scanned and the first one holding the same account is removed, so
        // each account is stored once; the new record always goes into a new, higher slot.
        for (int i = 0; i < mobileApp.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, fileCache, "GP_Account" + i) != null) {
                String usName = AccountStore.loadAccount(gson, fileCache, "GP_Account" + i).accName;
                if (TextUtils.equals(usName, accountNo)) {
                    AccountStore.removeAccount(fileCache, "GP_Account" + i);
                    break;
                }
            }
        }
        // Example: with COUNTGP 2, slots 0-2 are scanned, the new account goes to GP_Account3 and
        // 3 is saved as GPACCOUNTVELUE.
        saveAccountToStore();
        mobileApp.spUtils.putInt("GPACCOUNTVELUE", mobileApp.COUNTGP);
    }

    private void saveAccountToStore() {
        // Increments before writing, so the new slot number is always one above the last.
        mobileApp.COUNTGP++;
        Account account = new Account();
        String loginAccountKey = accountNo;
        String loginPasswordValue = tradePwd;
        account.accName = loginAccountKey;
        account.accPwd = loginPasswordValue;
        List<AccountInfo.StockHolderInfo> shareList = mobileApp.gpAccountInfo.gdzhList;//股东帐号
        // Each shareholder account from the login reply is stored under the account for later use.
        for (AccountInfo.StockHolderInfo info : shareList) {
            String shareNumber = info.gdzh;
            Shares share = new Shares();
            share.shaName = shareNumber;
            account.lst.add(share);
        }
        AccountStore.saveAccount(account, gson, fileCache, "GP_Account" + mobileApp.COUNTGP);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Stores the local time as "yyyy-MM-dd HH:mm:ss" under login_time_gp.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date();
        String str = formatter.format(curDate);
        DebugLog.logError("当前时间：" + str);
        mobileApp.spUtils.putEncryptedString("login_time_gp", "" + str);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Decided by resultCode alone, so any screen started here that returns 0
        // (Activity.RESULT_CANCELED) finishes the host activity.
        switch (resultCode) {
            case 0:
                getActivity().finish();
                break;
            case 577:
                // Account chosen in AccountManageActivity: keep the real number and show it masked
                // with the cursor at the end.
                zjzhAccount = data.getStringExtra("account_gp_zjzh");
                accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
                accountEdit.setSelection(accountEdit.getText().toString().trim().length());//将光标移至文字末尾
                break;
        }
    }

    public void loginWithIp(final String account, final String tradePwd, final int type) {
        // The IP lookup and the login request both run inside the callback handed to
        // CallbackUtil.execute.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendTradeLogin(account, tradePwd, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    private void sendTradeLogin(String account, String tradePwd, int type, String ip) {
        // The reply comes to handleResultMessage as what 100 with arg1 1 on success, or as one of
        // the failure codes.
        mobileApp.mTradegpNet.setHandler(handler);
        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = type;
        tradeLoginBean.att = 0;
        tradeLoginBean.market = 0;
        tradeLoginBean.account = account;
        tradeLoginBean.tradePwd = tradePwd;
        tradeLoginBean.phone = mobileApp.spUtils.getString2("phone");
        tradeLoginBean.ip = ip;
        tradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        tradeLoginBean.imei = mobileApp.IMEI;
        tradeLoginBean.imsi = mobileApp.IMSI;
        tradeLoginBean.iccid = mobileApp.ICCID;
        tradeLoginBean.lineNumber = mobileApp.LINENUMBER;
        tradeLoginBean.version = "V5.4.0.63(20210309)";
        tradeLoginBean.code_yyb = mobileApp.yybCode;
        tradeLoginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only auth type 4 sends the typed code as safePwd; every other type sends an empty
        // string.
        if (safeType == 4) {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = "";
        }
        tradeLoginBean.fileVersion = mobileApp.fileVersion;
        mobileApp.mTradegpNet.login(tradeLoginBean);
        // The request is also saved encrypted as JSON under gplogin_info.
        mobileApp.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(tradeLoginBean));
    }

    private void applyBroker(BrokersInfo mInfo) {
        // Shows the broker name and icon, then rebuilds the address list and configuration for
        // that broker.
        brokerNameView.setText(mInfo.qsName);
        mobileApp.mBrokersInfo = mInfo;
        String iconName = "appicon_" + mInfo.qsdm;
        // 按券商代码查找图标资源，找不到时为0
        int imgId = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        brokerIconView.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        HashSet<String> hashSet = new HashSet<>();
        String serverAddrList = mobileApp.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // addr_list holds entries addr1=..,addr2=..; its "|" count is used as the number of
            // entries to read, stopping early at the first empty one.
            int count = countOccurrences(serverAddrList, "|");//已保存的地址数量
            for (int i = 1; i <= count; i++) {
                String addr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (!TextUtils.isEmpty(addr)) {
                    // Keeps addresses containing the broker name but not 期权, so option servers are
                    // left out.
                    if (addr.contains(mInfo.qsName)) {
                        if (!addr.contains("期权")) {
                            DebugLog.logInfo(TAG, "serveraddr:" + addr);
                            hashSet.add(addr);
                        }
                    }
                } else {
                    break;
                }
            }
        }

        IniFile brokersIni = new IniFile();
        // Addresses bundled in brokers.cfg are merged with the saved ones under the same filter;
        // the HashSet drops duplicates but keeps no order.
        brokersIni.parse(brokersIni.readAsset(context, "brokers.cfg"));
        String addrList = brokersIni.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");//brokers.cfg 中的地址数量
        for (int i = 1; i <= count; i++) {
            String addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (!TextUtils.isEmpty(addr)) {
                if (addr.contains(mInfo.qsName)) {
                    if (!addr.contains("期权")) {
                        DebugLog.logInfo(TAG, "localaddr:" + addr);
                        hashSet.add(addr);
                    }
                }
            } else {
                break;
            }
        }

        List<String> addrs = new ArrayList<>();
        addrs.addAll(hashSet);
        for (String addr : addrs) {
            DebugLog.logInfo(TAG, "Final addr--->" + addr);
        }
        // The merged list is saved as addr_trade_gp and filtered to the last picked server for the
        // next login.
        mobileApp.spUtils.putStringList(addrs, "addr_trade_gp");
        tradeAddrs = filterAddrs(addrs, mobileApp.spUtils.getString2("select_addr_trade_gp"));
        DebugLog.logInfo(TAG, "读取配置文件:trade_server" + mInfo.qsdm + ".ini");
        // Reloads the trade configuration for the new broker before account and auth types are
        // read again.
        mobileApp.resetConfigurationFile();
        tradeCfg = mobileApp.getTradeCfg();
        loadAccountConfig();
    }

    private void showErrorDialog(String message) {
        // Nothing is shown while the server choice dialog is open.
        if (addrDialogShowing) return;
        try {
            // Any error dialog already showing is closed and replaced, so only one is on screen.
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(context, "提示", message, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    //选择服务器
                    showTradeAddressDialog();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }

    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // Identifiers are read only when permission is granted; otherwise placeholder
                // texts are sent. The login goes ahead in both cases.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    mobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    mobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    loginGpTrade(tradeAddrs);
                } else {
                    mobileApp.IMEI = "NoPermissionGetIMEI";
                    mobileApp.IMSI = "NoPermissionGetIMSI";
                    mobileApp.ICCID = "";
                    mobileApp.LINENUMBER = "";

                    loginGpTrade(tradeAddrs);
                }
                break;
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent brokersInfo) {
        BrokersInfo mInfo = brokersInfo.getBrokers();
        if (mInfo == null) return;
        applyBroker(mInfo);
        // Saved after applying so initBrokers can restore the same broker next time.
        mobileApp.spUtils.putInt("brokers_code", mInfo.qsdm);
        mobileApp.spUtils.putEncryptedString("brokers_name", mInfo.qsName);
    }

    private void saveBranchCode() {
        // Only stored when the branch row is shown; the stored value is the spinner position, not
        // the branch code.
        if (branchMode == 1) {
            mobileApp.spUtils.putInt("Busines_Code", branchIndex);
        }
    }

    /**
     * One configured choice: the text shown in a picker and the type code sent to the server.
     */
    private class AuthTypeItem {
        public String label = "";
        public int type;
    }

    /** 营业部设置 */
    private class BranchSpinnerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count follows the shared static array, so a rebuilt list appears after the
            // spinner gets a new adapter.
            return (branchItems == null) ? 0 : branchItems.length;
        }

        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            BranchViewHolder holder = null;
            if (arg1 == null) {
                arg1 = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, arg2, false);
                holder = new BranchViewHolder();
                holder.textView = arg1.findViewById(R.id.tv_text);
                arg1.setTag(holder);
            } else {
                holder = (BranchViewHolder) arg1.getTag();
            }

            // Null slots show as blank; otherwise the name before the comma is shown and the code
            // is left out.
            String[] yyb = (branchItems[arg0] == null ? "" : branchItems[arg0]).split(",");
            holder.textView.setText(yyb[0] + "");// 设置TextView的值

            return arg1;
        }

        public final class BranchViewHolder {
            public TextView textView;
        }
    }

}
