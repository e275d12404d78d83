/*
 * Runs the stock trading login screen: it collects the account, the trade password and an optional
 * verification code or command password, connects to a trade server chosen from a broker-specific
 * address list, sends the login and reacts to server replies. getLayoutId must run before
 * findViews, because it sets qlApp and iniFile, which findViews reads; initAdapter then uses the
 * views that findViews found. A login tap validates the input and asks for the phone-state
 * permission, then startTradeConnect attaches the fragment's handler and connects.
 * handleResultMessage then sends the login, records the accepted credentials, walks the hint, risk
 * and protocol dialogs, and ends in doLogin, which saves the account and finishes the activity.
 * The steps share state through qlApp (network object, account info, device identifiers), its
 * preference store and the fields safeType, accountType, account, tradePwd and commandPwd.
 */
package com.sellalia.ui.xinan.login;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.ViewGroup;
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

import com.sellalia.utils.StringUtils;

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
import com.sellalia.login.LoginRouterFragment;
import com.sellalia.login.RiskCheckData;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.CallbackUtil;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.DeviceInfoUtil;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.PreferenceHelper;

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

public class GpLoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = LoginRouterFragment.class.getSimpleName();

    /**
     * Serializes Account beans into the account slots and the login bean into the encrypted
     * "gplogin_info" preference.
     */
    public Gson gson = new Gson();

    /**
     * Loaded only when the trade config enables branch selection; it supplies the DepAccount count
     * and the dep1..depN entries.
     */
    protected IniFile zhongtaiIni;
    /**
     * Static, so every instance shares it; each entry is "name,code", or null when its config
     * value was empty, and YybAdapter reads it directly.
     */
    private static String[] depNames = null;
    private YybAdapter yybAdapter = null;

    /**
     * Set to 1 when the config value for branch setup is "yes", otherwise -1; only 1 lets
     * saveBusinessCode store the spinner index.
     */
    private int busiFlag = -1;
    /**
     * Written only by YybAdapter.getView when it draws the selected row, together with yybIndex.
     */
    private String currentYyb = "";
    private int yybIndex = -1;

    private TextView backView;
    private TextView titleView;
    private TextView brokerNameView;
    private ImageView brokerIcon;
    private EditText userEdit;
    private EditText pwdEdit;
    private ImageView userIcon;
    private RelativeLayout yybLayout;
    private ImageView yybArrow;
    private Spinner yybSpinner;
    private Button loginButton;

    private LinearLayout timeLayout;
    private TextView timeView;
    /**
     * A new popup is built on every tap of the time row; its listener stores the chosen session
     * minutes.
     */
    LoginProgressPopup timePopup;

    /**
     * Account type code taken from the saved "account_type_gp" preference or from the first config
     * option; code 7 switches the label to the customer-number wording.
     */
    private int accountType;
    private TextView accountTypeView;

    private RelativeLayout authCodeLayout;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    /**
     * Auth mode code: 0 means the local captcha is checked by checkAuthInput, 4 sends the typed
     * code as safePwd, and a binding reply for broker 34 forces it to 1 before a retry.
     */
    private int safeType;
    private Button authTypeButton;

    /**
     * Read from the LoginAuthCode/authcode ini key in findViews; only 1 shows the code row and
     * turns on the captcha check.
     */
    private int authCodeMode = -1;

    private TextView clearIcon;

    public PreferenceHelper store;

    private CaptchaGenerator verifyCodeGen = new CaptchaGenerator();
    /**
     * The last generated four-character code; checkAuthInput compares the typed text against it
     * with exact, case-sensitive equality.
     */
    private String captchaCode;

    /**
     * Cached trade config; applyBroker replaces it after the broker changes, and loadTradeConfig
     * and initYybSpinner fetch it lazily when it is null.
     */
    private IniFile tradeCfg = null;

    /**
     * Keys run 0..n-1 in config order, so get(i) acts like a list lookup in the pickers and in
     * applyAuthOptions.
     */
    private SparseArray<AuthOption> accountTypeOptions = new SparseArray<>();
    private SparseArray<AuthOption> authTypeOptions = new SparseArray<>();

    /**
     * The password as read at the tap; stored into gpAccountInfo on acceptance and into the saved
     * account slot.
     */
    private String tradePwd;
    /**
     * Holds the typed auth code at login, or the new command password while a change is pending,
     * so a successful change can record it.
     */
    private String commandPwd;
    /**
     * The real account sent to the server, which can differ from the masked text shown in
     * userEdit.
     */
    private String account;
    /**
     * Unmasked account restored from preferences or returned by the account manager screen; the
     * login tap derives account from it.
     */
    private String fundAccount;

    private QlMobileApp qlApp;
    /**
     * True while the server picker is open; showErrorDialog returns early during that time so no
     * error dialog stacks over the picker.
     */
    private boolean addressSelecting;
    /**
     * Candidate server addresses handed to initGpTradeNet; narrowed to one entry when a saved
     * selection matches.
     */
    private List<String> addrList;

    private DialogUtils dialogUtils;

    /**
     * One character taken from the second comma field of QQBIniURL; the protocol check, query and
     * submit calls and the risk activity all reuse it.
     */
    private String protocolIndex;
    /**
     * Filled with questions on reply 36, given answers on reply 37 and passed to RiskCheckActivity
     * on reply 39.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    /**
     * Applies a broker chosen on another screen and persists its code and name, so initBrokers can
     * rebuild it on the next launch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokers = event.getBrokers();
        if (brokers == null) return;
        applyBroker(brokers);
        qlApp.spUtils.putInt("brokers_code", brokers.qsdm);
        qlApp.spUtils.putEncryptedString("brokers_name", brokers.qsName);
    }

    /**
     * A label and code pair parsed from one comma-separated entry of the trade config.
     */
    private class AuthOption {
        public int code;
        public String label = "";
    }

    /**
     * Shows the clear button only while the user field holds text and hides it again when the
     * field is empty.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                clearIcon.setVisibility(View.VISIBLE);
            } else {
                clearIcon.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public int getLayoutId() {
        // Side effects run here, before any view exists: qlApp and iniFile are set for findViews,
        // and when the SMS switch is 1 with no stored phone the auth screen is opened with request
        // 1.
        qlApp = app;
        iniFile = qlApp.getMIniFile();
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(qlApp.spUtils.getString2("phone"))) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initAdapter() {
        // initBrokers may call applyBroker, which already ends in loadTradeConfig; the following
        // call loads the config again for the case where no broker was applied.
        initBrokers();
        loadTradeConfig();
        titleView.setText(R.string.ql_gp_trade_login);

        // A saved account is shown masked, while fundAccount keeps the full value for the login
        // tap.
        String account = app.spUtils.getString2("account_gp");
        if (!TextUtils.isEmpty(account)) {
            fundAccount = account;
            userEdit.setText(StringUtils.maskMiddle(account));
            userEdit.setSelection(userEdit.getText().toString().trim().length());
        }

        // authCodeMode was read in findViews, which must have run already for this check to see
        // the configured value.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // A saved session time overrides the app default and is copied back to qlApp; either value
        // is shown with the minutes suffix.
        String progressTime = qlApp.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progressTime)) {
            timeView.setText(progressTime + "分钟");
            qlApp.ProgressTimeGP = progressTime;
        } else timeView.setText(qlApp.ProgressTimeGP + "分钟");

        // The address list is narrowed to the first saved address containing the stored selection,
        // or kept whole when nothing matches.
        addrList = qlApp.spUtils.getStringList("addr_trade_gp");
        String selectAddress = qlApp.spUtils.getString2("select_addr_trade_gp");
        addrList = filterAddresses(addrList, selectAddress);
    }

    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);

        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);
        brokerNameView = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        userEdit = rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        timeLayout = rootView.findViewById(R.id.layout_logingp_on);
        timeView = rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView yybNameText = rootView.findViewById(R.id.tv_yyb);
        yybLayout = rootView.findViewById(R.id.rl_yyb_code);
        yybArrow = rootView.findViewById(R.id.iv_yyb2);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeIcon = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearIcon = rootView.findViewById(R.id.tv_clear);
        store = PreferenceHelper.getInstance(getActivity());
        // Restores the highest account slot number used so far; saveAccountAndCount scans slots up
        // to it.
        qlApp.COUNTGP = qlApp.spUtils.getInt("GPACCOUNTVELUE");

        authTypeButton = rootView.findViewById(R.id.bt_check);

        userEdit.addTextChangedListener(textWatcher);

        bindListeners();

    }

    public void initBrokers() {
        // The broker section is set up only when the login/qsdm ini value is exactly 0; a missing
        // key defaults to -1 and returns here.
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }

        int code = qlApp.spUtils.getInt("brokers_code");
        // A stored code of 0 means no broker was chosen, so only a prompt is shown; otherwise the
        // broker is rebuilt from preferences and applied.
        if (code == 0) {
            brokerNameView.setText("请选择券商");
        } else {
            qlApp.mBrokersInfo = new BrokersInfo();
            qlApp.mBrokersInfo.qsdm = qlApp.spUtils.getInt("brokers_code");
            qlApp.mBrokersInfo.qsName = qlApp.spUtils.getString2("brokers_name");
            applyBroker(qlApp.mBrokersInfo);
        }

        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The account row opens broker selection unless a broker exists and a trade login is
        // already active.
        if (qlApp.mBrokersInfo == null || !qlApp.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(yybClickListener);
        }
    }

    protected void bindListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybArrow.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authTypeButton.setOnClickListener(this);
        clearIcon.setOnClickListener(this);
    }

    private View.OnClickListener yybClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Backs the branch spinner with depNames; getView also records the selected branch as a side
     * effect of drawing it.
     */
    private class YybAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return depNames == null ? 0 : depNames.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item,
                        parent, false);
                holder = new ViewHolder();
                holder.nameView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A null entry becomes the empty string, whose split gives one element, so the shown
            // name is empty.
            String[] array = (depNames[position] == null ? "" : depNames[position]).split(",");
            // When the selected row is drawn, its code becomes qlApp.yybCode, which sendLogin
            // sends; for example "Main,12" sets yybCode to "12" and shows "Main".
            if (position == yybSpinner.getSelectedItemPosition() && depNames[position] != null) {
                currentYyb = depNames[position];
                yybIndex = position;
                qlApp.yybCode = array[1];
            }
            holder.nameView.setText("" + array[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView nameView;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request 122 is issued by the login tap; the connection proceeds either way, with fixed
        // marker strings for the identifiers when the permission is refused.
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    startTradeConnect(addrList);
                } else {
                    qlApp.IMEI = "NoPermissionGetIMEI";
                    qlApp.IMSI = "NoPermissionGetIMSI";
                    qlApp.ICCID = "";
                    qlApp.LINENUMBER = "";
                    startTradeConnect(addrList);
                }
                break;
            default:
                break;
        }
    }

    private void startTradeConnect(List<String> addrList) {
        // Clears the picker flag first, so error dialogs from this attempt can be shown again.
        addressSelecting = false;
        showLoading("登录中，请稍侯...");
        // The network object is built from the given list; a null result means no usable address,
        // so loading is cancelled and the user is told.
        qlApp.initGpTradeNet(addrList);
        if (qlApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        // Attaching the handler before connecting routes the connection replies to this fragment.
        qlApp.mTradegpNet.setHandler(handler);
        DebugLog.i(TAG, "是否断开连接：" + qlApp.mTradegpNet.checkWorker());
        // checkWorker decides the connect call: false leads to connectWithVersion, true to
        // connectTrade with a fixed version string.
        if (!qlApp.mTradegpNet.checkWorker()) {
            qlApp.mTradegpNet.connectWithVersion();
        } else {
            qlApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Validates the three fields of the change dialog in order and stops at the first empty one or
     * a mismatch; the new value is kept in commandPwd so reply 25 can record it, and the request
     * is sent with type 4.
     */
    public void modfiyPwd(View view) {
        EditText oldEdit = view.findViewById(R.id.et_pwd);
        EditText newEdit = view.findViewById(R.id.et_newPwd);
        EditText confirmEdit = view.findViewById(R.id.et_confirmPwd);
        String pwd = oldEdit.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }

        String newPwd = newEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }

        String confirmPwd = confirmEdit.getText().toString().trim();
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
    public void handleResultMessage(Message msg) {
        // Dispatches on msg.what; the login, account and protocol steps all come in as what 100
        // and are told apart by arg1.
        switch (msg.what) {
            case 100:
                // Reply 0 re-reads both input fields and sends the login through loginAsync with
                // the stored account and type.
                if (msg.arg1 == 0) {
                    tradePwd = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    loginAsync(account, tradePwd, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    qlApp.gpAccountInfo.mBasicInfo.safeType = safeType;
                    qlApp.gpAccountInfo.mBasicInfo.accountType = accountType;
                    qlApp.gpAccountInfo.mBasicInfo.PassWord = tradePwd;
                    qlApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    if (app.mConfigInfo.getShowXiNaZiMu()) {
                        String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton dialogButton) {
                                    dialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else showRiskInfo();
                    } else loginFlow();
                } else if (msg.arg1 == 25) {
                    // Reply 25 confirms the command password change; the new value is recorded,
                    // the login is completed and the activity closes.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    qlApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    qlApp.isGpLogin = true;
                    doLogin();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    // Builds the question list: getNumber(i) is called for each row before its
                    // fields are read, and the titles are numbered from 1, as in "1、question".
                    RecordSet res = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    int count = res.getCount();
                    for (int i = 0; i < count; i++) {
                        res.getNumber(i);
                        int questionNo = res.getLength(682);
                        String question = res.getText(685);
                        RiskCheckData item = new RiskCheckData();
                        item.questNo = questionNo;
                        item.orderNum = i + 1;
                        item.title = item.orderNum + "、" + question;
                        riskQuestions.add(item);
                    }
                    sendProtocolQuery(protocolIndex);
                } else if (msg.arg1 == 37) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    // Answers are attached to questions by question number, and an answer whose
                    // number matches no question is dropped; the submit request follows.
                    RecordSet res = (RecordSet) msg.obj;
                    int count = res.getCount();
                    for (int i = 0; i < count; i++) {
                        res.getNumber(i);
                        String answer = res.getText(687);
                        int questionNo = res.getLength(682);
                        RiskCheckData item = RiskCheckData.getDataFromQuestNo(questionNo, riskQuestions);
                        if (item != null)
                            item.chooseItem.add(answer);
                    }
                    sendProtocolSubmit(protocolIndex);
                } else if (msg.arg1 == 39) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    // The paper title and collected questions are handed to the risk activity;
                    // riskQuestions is an ArrayList, so the Serializable cast holds.
                    RecordSet res = (RecordSet) msg.obj;
                    String paperTitle = res.getText(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 102:
                // For broker 34 a machine-binding message retries once with safeType 1; after that
                // safeType is 1, so a second such reply falls through to the error path.
                if (msg.obj instanceof String) {
                    String msgInfo = (String) msg.obj;
                    int qsdm = app.getMIniFile().getInt("login", "qsdm", 0);
                    if (qsdm == 34 && msgInfo.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginAsync(account, tradePwd, accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection failure opens the error dialog, whose OK button leads to the
                    // server picker.
                    if (msgInfo.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // Other messages are shown only when no error dialog is already on screen.
                    if (dialogUtils == null || !dialogUtils.isShowing())
                        showMessageDialog((String) msg.obj);
                }
                // A new captcha is drawn after each failure, so the next attempt needs a fresh
                // code.
                refreshAuthCode();
                break;
            case 107:
                // Connection replies under 107 clear the login flag; arg1 1 opens the
                // server-failure dialog, other values show any text as a toast.
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 != 1) {
                    if ((msg.obj instanceof String))
                        showToast((String) msg.obj);
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 205:
                dismissLoading();
                // Network availability decides between the server-failure dialog and a
                // check-your-network toast.
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            default:
                break;
        }

    }

    private boolean checkAuthInput() {
        // Only safeType 0 with authCodeMode 1 is checked; an empty entry asks for input, and a
        // wrong entry shows an error and draws a new code.
        if (safeType != 0) return true;

        String value = authCodeEdit.getText().toString().trim();
        if (authCodeMode != 1) return true;
        if (value.length() < 1) {
            showMessageDialog("请输入验证码!");
            return false;
        }
        if (!captchaCode.equals(value)) {
            showMessageDialog("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }


    private void refreshAuthCode() {
        // A four-character code is drawn as an image for the code icon; debug builds prefill it
        // when safeType is 0, other builds clear the field.
        captchaCode = verifyCodeGen.generateCode(4);
        authCodeIcon.setBackgroundDrawable(verifyCodeGen.createCaptchaImage(captchaCode));
        verifyCodeGen.createCaptchaImage(captchaCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) authCodeEdit.setText(captchaCode);
        } else {
            authCodeEdit.setText("");
        }
    }

    private int getBusinessCode() {
        // The decimal string of any int is non-empty, so the stored "Busines_Code" value is
        // returned and used as the spinner selection.
        if (!TextUtils.isEmpty("" + qlApp.spUtils.getInt("Busines_Code"))) {
            return qlApp.spUtils.getInt("Busines_Code");
        }
        return 0;
    }

    private void saveBusinessCode() {
        // The index is saved only when branch selection is on; yybIndex comes from the last draw
        // of the selected row.
        if (busiFlag == 1)
            qlApp.spUtils.putInt("Busines_Code", yybIndex);
    }

    private void saveAccountAndCount() {
        // Scans slots 0..COUNTGP and removes the first slot whose account name matches; for
        // example, with COUNTGP 3 and the account in slot 2, slot 2 is removed, the new record
        // goes to slot 4 and 4 is persisted.
        for (int j = 0; j < qlApp.COUNTGP + 1; j++) {
            if (AccountStore.loadAccount(gson, store, "GP_Account" + j) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, store, "GP_Account" + j).accName, account)) {
                    AccountStore.removeAccount(store, "GP_Account" + j);
                    break;
                }
            }
        }
        saveAccountInfo();
        qlApp.spUtils.putInt("GPACCOUNTVELUE", qlApp.COUNTGP);
    }

    private void saveAccountInfo() {
        // The counter rises before saving, so the new slot number equals the new count, and slots
        // emptied earlier stay as gaps that the scan skips.
        qlApp.COUNTGP++;

        Account accountBean = new Account();
        accountBean.accName = account;
        accountBean.accPwd = tradePwd;

        // Each shareholder code of the logged-in account is stored as one Shares entry of the
        // record.
        for (AccountInfo.StockHolderInfo gdzh : qlApp.gpAccountInfo.gdzhList) {
            String value = gdzh.gdzh;
            Shares share = new Shares();
            share.shaName = value;
            accountBean.lst.add(share);
        }
        AccountStore.saveAccount(accountBean, gson, store, "GP_Account" + qlApp.COUNTGP);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // The time is written as yyyy-MM-dd HH:mm:ss and stored encrypted under "login_time_gp".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String currentTime = sdf.format(date);
        DebugLog.logError("当前时间：" + currentTime);
        qlApp.spUtils.putEncryptedString("login_time_gp", currentTime + "");
    }

    private void loadTradeConfig() {
        if (tradeCfg == null) tradeCfg = qlApp.getTradeCfg();
        // Both values are "|"-separated lists whose entries hold comma-separated fields parsed by
        // StringUtils.
        String accountTypeValue = tradeCfg.getValue("login", "账号类型", "");
        String safeTypeValue = tradeCfg.getValue("login", "安全方式", "");
        qlApp.fileVersion = tradeCfg.getValue("base", "ver", "");
        String[] accountTypes = accountTypeValue.split("\\|");
        accountTypeOptions.clear();
        if (accountTypes.length > 0) {
            for (int i = 0; i < accountTypes.length; i++) {
                AuthOption item = new AuthOption();
                // For account types the label is field 1 and the code field 2; field 3 is parsed
                // but its result is not kept.
                item.label = StringUtils.extractToken(accountTypes[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(accountTypes[i], 2, ',');
                StringUtils.parseIntAtIndex(accountTypes[i], 3, ',');
                accountTypeOptions.put(i, item);
            }
        }
        // A saved type wins; with none saved, the first option's code is used.
        int type = qlApp.spUtils.getIntWithDefault("account_type_gp", -1);
        if (type == -1)
            type = accountTypeOptions.get(0).code;

        if (type == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = type;

        String[] safeTypes = safeTypeValue.split("\\|");
        authTypeOptions.clear();
        if (accountTypes.length > 0) {
            for (int i = 0; i < safeTypes.length; i++) {
                AuthOption item = new AuthOption();
                // For safe types the code is field 3 and the label field 1, the reverse field
                // order of the account types.
                item.label = StringUtils.extractToken(safeTypes[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(safeTypes[i], 3, ',');
                StringUtils.parseIntAtIndex(safeTypes[i], 2, ',');
                authTypeOptions.put(i, item);
            }
        }
        // Auth options are applied before the branch spinner is built.
        applyAuthOptions();
        initYybSpinner();

    }

    private void initYybSpinner() {
        if (tradeCfg == null) tradeCfg = qlApp.getTradeCfg();
        // Any value other than "yes", including a missing key, turns branch selection off and
        // hides the row.
        String switchCombo = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(switchCombo, "yes"))
            busiFlag = 1;
        else busiFlag = -1;

        if (busiFlag == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = qlApp.getTradZtMIniFile();

            // Reads dep1..depN, where N is the DepAccount count; each entry keeps field 1 as the
            // name and field 3 as the code, and empty entries stay null.
            int count = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            depNames = new String[count];
            for (int i = 0; i < count; i++) {
                int index = i + 1;
                String str = "dep" + index;
                String sztemp = zhongtaiIni
                        .getValue("trade_zhongtai", str, "");
                if (sztemp.length() > 0) {
                    String name = StringUtils.extractToken(sztemp, 1, ',');
                    int code = StringUtils.parseIntAtIndex(sztemp, 3, ',');
                    depNames[i] = name + "," + code;
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            int logBizCode = getBusinessCode();
            // Restores the last saved branch index as the spinner selection.
            yybSpinner.setSelection(logBizCode);
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    private void applyAuthOptions() {
        // With no options, safeType keeps its previous value.
        if (authTypeOptions.size() <= 0) return;

        // The saved code from "auth_code_gp" wins, otherwise the first option's code is used.
        int savedAuthCode = qlApp.spUtils.getIntWithDefault("auth_code_gp", -1);
        if (savedAuthCode == -1)
            savedAuthCode = authTypeOptions.get(0).code;

        int authCodeValue = savedAuthCode;
        // With several options the button shows the matching label and stays visible; code 0 uses
        // a plain numeric field with the captcha image, any other code a hidden numeric field
        // without it.
        if (authTypeOptions.size() != 1) {
            for (int i = 0; i < authTypeOptions.size(); i++) {
                if (authTypeOptions.get(i).code == authCodeValue) {
                    authTypeButton.setText(authTypeOptions.get(i).label);
                    break;
                }
            }
            if (authCodeValue == 0) {
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                authCodeIcon.setVisibility(View.VISIBLE);
                authTypeButton.setVisibility(View.VISIBLE);
                authCodeEdit.setHint("请输入验证码");
            } else {
                authCodeIcon.setVisibility(View.GONE);
                authTypeButton.setVisibility(View.VISIBLE);
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeEdit.setHint("请输入口令验证码");
                authCodeEdit.setText("");
            }
        } else {
            // With a single option the saved code is replaced by that option's code, and the
            // chooser button is hidden when that code is 0.
            savedAuthCode = authTypeOptions.get(0).code;
            if (authTypeOptions.get(0).code == 0) {
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                authTypeButton.setVisibility(View.GONE);
                authCodeIcon.setVisibility(View.VISIBLE);
                authCodeEdit.setHint("请输入验证码");
            } else {
                authCodeIcon.setVisibility(View.GONE);
                authTypeButton.setVisibility(View.VISIBLE);
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeEdit.setHint("请口令验证码");
                authCodeEdit.setText("");
                authTypeButton.setText(authTypeOptions.get(0).label);
            }
        }
        // safeType ends as the code that the shown layout was built for.
        safeType = savedAuthCode;
    }

    private void showAddressPicker() {
        // Entries are "|"-separated; token 2 is shown as the name, and the entry equal to the
        // current address gets a marker and is preselected.
        final List<String> addresses = qlApp.spUtils.getStringList("addr_trade_gp");
        String current = qlApp.mConnectAddress.gpAddress;
        if (addresses == null || addresses.size() < 1) return;

        List<String> texts = new ArrayList<>();
        int selectedPosition = 0;

        for (int i = 0, count = addresses.size();i < count;i++) {
            String addr = addresses.get(i);
            String name = StringUtils.extractToken(addr, 2, '|');
            if (TextUtils.equals(addr, current)) {
                name += " (当前连接服务器)";
                selectedPosition = i;
            }
            texts.add(name);
        }
        // The flag stays true until a choice is made or the dialog is dismissed.
        addressSelecting = true;
        final SingleChoiceDialog choiceDialog = new SingleChoiceDialog(context);
        choiceDialog.setDialogTitle("选择交易服务器");
        choiceDialog.setData(texts, selectedPosition, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String str, int position) {
                // A choice reconnects using only that one address.
                List<String> lst = new ArrayList<>();
                lst.add(addresses.get(position));
                DebugLog.logInfo("address==选择==>" + lst.get(0));
                startTradeConnect(lst);
                addressSelecting = false;
            }
        });
        choiceDialog.setOnDismissListener(d -> addressSelecting = false);
        choiceDialog.show();
    }

    private void showChangePwdDialog() {
        // The dialog's confirm action runs modfiyPwd on the inflated view, so the field lookups in
        // modfiyPwd resolve inside this layout.
        final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        final MultiFunctionDialog functionDialog = new MultiFunctionDialog(getActivity());
        functionDialog.setDialogTitle("修改口令");
        functionDialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String str, int position) {
                modfiyPwd(view);
            }
        });
        functionDialog.show();
    }

    private void loginFlow() {
        // A loginType of "1" requires a command password change first, and reply 25 completes that
        // login; any other value completes it now.
        if ("1".equals(qlApp.gpAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            qlApp.isGpLogin = true;
            doLogin();
        }
    }

    private void showRiskInfo() {
        // Shows RiskInfo with MutualInfo as the button text; the pressed key together with
        // ForceRiskBJ decides what follows, and an empty RiskInfo goes straight to loginFlow.
        String msg = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(msg)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", msg);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            final String forceRiskBj = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton dialogButton) {
                    dialog.dismiss();
                    // With ForceRiskBJ empty or "0", key "0" stays on the screen and any other key
                    // continues the login; no later branch matches these values.
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(dialogButton.key)) return;
                        else loginFlow();
                    }
                    // With "1", keys "1" and "2" continue the login, and keys "3" and "4" open
                    // QQBIniURL as a web page or start the protocol check.
                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(dialogButton.key)) return;
                        else if ("1".equals(dialogButton.key) || "2".equals(dialogButton.key)) loginFlow();
                        else if ("3".equals(dialogButton.key) || "4".equals(dialogButton.key)) {
                            String urls = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(urls)) {
                                if (urls.toLowerCase().startsWith("http") || urls.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(urls);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // A value that is not a web link is read as comma fields, and
                                    // the first character of field 2 becomes the index; for
                                    // example "p,3x" gives "3".
                                    protocolIndex = urls.split(",")[1].substring(0, 1);
                                    DebugLog.d(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolCheck(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                    // With "2", the key is reported to the server when MutualBJ is "1"; key "0"
                    // then stops, keys "1" and "2" continue the login.
                    String mutualBj = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(dialogButton.key)) {
                            if ("1".equals(mutualBj))
                                sendMutualInfo(dialogButton.key);
                        } else if ("1".equals(dialogButton.key) || "2".equals(dialogButton.key)) {
                            if ("1".equals(mutualBj)) {
                                sendMutualInfo(dialogButton.key);
                                loginFlow();
                            } else loginFlow();
                        } else if ("3".equals(dialogButton.key) || "4".equals(dialogButton.key)) {
                            String urls = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(urls)) {
                                if (urls.toLowerCase().startsWith("http") || urls.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(urls);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = urls.split(",")[1].substring(0, 1);
                                    DebugLog.d(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolCheck(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            loginFlow();
        }
    }

    /**
     * The device IP is looked up and the login sent inside a CallbackUtil.execute callback instead
     * of directly in the caller.
     */
    public void loginAsync(final String account, final String pwd,
                           final int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                sendLogin(account, pwd, accountType, ip);
            }
        });
    }

    private void doLogin() {
        // The flag is set and the heartbeat starts on a new thread, which returns quietly when the
        // app or its network object is gone.
        qlApp.isGpLogin = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (app == null || app.mTradegpNet == null) return;
                app.mTradegpNet.startHeartbeat();
                DebugLog.d(TAG, "run: 开始发送心跳");
            }
        }).start();
        // The real account is stored encrypted for the next launch, and the account slots are
        // updated.
        qlApp.spUtils.putEncryptedString("account_gp", account);

        saveAccountAndCount();

        // A LoginEvent(2, 3) is posted before the activity closes so that other screens learn of
        // the login.
        EventBus.getDefault().post(new LoginEvent(2, 3));
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked: a cancel from either request-1 screen closes the activity,
        // and 577 carries the account chosen in the account manager.
        switch (resultCode) {
            case Activity.RESULT_CANCELED:
                getActivity().finish();
                break;
            case 577:
                fundAccount = data.getStringExtra("account_gp_zjzh");
                userEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
                userEdit.setSelection(userEdit.getText().toString().trim().length());
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_clear) {
            userEdit.setText("");
        } else if (id == R.id.bt_check) {
            if (authTypeOptions.size() <= 1)
                return;
            showAuthTypePicker(authTypeOptions);
        } else if (id == R.id.btn_login_trade) {
            // The checks run in order: network, non-empty user, account derivation, non-empty
            // password and auth code; only then is the phone-state permission checked and the
            // connection started.
            String userText = userEdit.getText().toString().trim();
            tradePwd = pwdEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(userText)) {
                showToast("输入账户不能为空！");
                return;
            }
            // The typed text and the stored fundAccount both go into StringUtils.fallbackIfMasked,
            // which decides the account that is sent.
            account = StringUtils.fallbackIfMasked(userText, fundAccount);
            if (TextUtils.isEmpty(tradePwd)) {
                showToast("输入密码不能为空！");
                return;
            }
            if (!checkAuthInput()) return;

            // Without the permission, the connection waits for onRequestPermissionsResult with
            // request 122; with it, the identifiers are read now.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                DebugLog.i(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                DebugLog.i(TAG, "READ_PHONE_STATE Permission 已授权");
                qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                startTradeConnect(addrList);
            }
        } else if (id == R.id.layout_logingp_on) {
            timePopup = new LoginProgressPopup(getActivity(), 1);
            timePopup.setAnimationStyle(R.style.PopupAnimation);
            if (timePopup.isShowing()) {
                timePopup.dismiss();
            } else {
                timePopup.showAtLocation(timeLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                timePopup.isShowing();
                timePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String progressTime) {
                        timeView.setText(progressTime + "分钟");
                        // The chosen minutes are shown, saved encrypted and copied to
                        // qlApp.ProgressTimeGP.
                        qlApp.spUtils.putEncryptedString("ProgressTimeGP_progress", progressTime);
                        qlApp.ProgressTimeGP = progressTime;
                    }
                });
            }
        } else if (id == R.id.iv_yyb2) {
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {
            final Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 1);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // The account type picker opens only when more than one option exists.
            if (accountTypeOptions.size() <= 1) return;
            showAccountTypePicker(accountTypeOptions);
        }
    }

    /**
     * The -2 start value makes the first search begin at index 0, and each next search starts one
     * past the last hit; for example "a|b|c" with "|" gives 2.
     */
    private int countOccurrences(String data, String symbol) {
        int count = 0;
        int startPos = -2;
        while (startPos != -1) {
            if (startPos == -2) {
                startPos = -1;
            }
            startPos = data.indexOf(symbol, startPos + 1);
            if (startPos != -1) {
                count++;
            }
        }
        return count;
    }

    // Returns the first address containing the selection, or all addresses when none matches.
    private  List<String> filterAddresses(List<String> addresses, String select) {
        List<String> selectAddrLst = new ArrayList<>();
        if (!TextUtils.isEmpty(select)) {
            for (String addr : addresses) {
                if (addr.contains(select)) {
                    selectAddrLst.add(addr);
                    break;
                }
            }
        }
        // An empty selection or no match returns the given list object itself rather than a new
        // list.
        if (selectAddrLst.size() == 0) return addresses;
        return selectAddrLst;
    }

    private void showErrorDialog(String msg) {
        // Nothing is shown while the server picker is open; an existing dialog is closed and
        // replaced, and OK opens the server picker.
        if (addressSelecting) return;
        try {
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
                    showAddressPicker();
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    private void showAuthTypePicker(final SparseArray<AuthOption> options) {
        // The row whose code equals safeType is preselected, or row 0 when none matches.
        String[] items = new String[options.size()];
        int itemPosition = 0;
        for (int i = 0;i < options.size();i++) {
            if (options.get(i).code == safeType)
                itemPosition = i;
            items[i] = options.get(i).label;
        }
        final MultiFunctionDialog functionDialog = new MultiFunctionDialog(getActivity());
        functionDialog.showListWithSelection(items, itemPosition, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String label, int selectedPosition) {
                // The choice is saved and becomes safeType; code 0 brings back the captcha image
                // with a fresh code, other codes clear the field and hide the image.
                qlApp.spUtils.putInt("auth_code_gp", options.get(selectedPosition).code);
                safeType = options.get(selectedPosition).code;
                if (options.get(selectedPosition).code == 0) {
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
                authTypeButton.setText(label);
            }
        });

        functionDialog.show();
    }

    private void showAccountTypePicker(final SparseArray<AuthOption> options) {
        // The row whose code equals accountType is preselected; a choice saves the code and sets
        // the label, with 7 giving the customer-number wording.
        String[] items = new String[options.size()];
        int itemPosition = 0;
        for (int i = 0;i < options.size();i++) {
            if (options.get(i).code == accountType)
                itemPosition = i;
            items[i] = options.get(i).label;
        }
        final MultiFunctionDialog functionDialog = new MultiFunctionDialog(getActivity());
        functionDialog.showListWithSelection(items, itemPosition, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String label, int selectedPosition) {
                qlApp.spUtils.putInt("account_type_gp", options.get(selectedPosition).code);
                accountType = options.get(selectedPosition).code;
                if (options.get(selectedPosition).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        functionDialog.show();
    }

    private void applyBroker(BrokersInfo brokers) {
        brokerNameView.setText(brokers.qsName);
        qlApp.mBrokersInfo = brokers;
        String iconName = "appicon_" + brokers.qsdm;
        // The icon is looked up by the name "appicon_" plus the broker code, and a lookup result
        // of 0 falls back to the default login icon.
        int imgId = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
        DebugLog.i(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        // A set merges the stored and bundled addresses without duplicates, so the resulting list
        // order is whatever HashSet iteration gives.
        Set<String> lst = new HashSet<>();
        String serverAddrList = qlApp.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.i(TAG, "serverAddrList=" + serverAddrList);
            // The number of "|" characters bounds the keys tried; for example, two of them try
            // addr1 and addr2, and the loop stops at the first empty value.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String addr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) break;
                // Only addresses containing the broker name and not containing the options marker
                // 期权 are kept.
                if (addr.contains(brokers.qsName) && !addr.contains("期权")) {
                    DebugLog.i(TAG, "serveraddr:" + addr);
                    lst.add(addr);
                }
            }
        }
        IniFile config = new IniFile();
        config.parse(config.readAsset(context, "brokers.cfg"));
        String addrList = config.getValue("addr_list", "add", "");
        DebugLog.i(TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) break;
            if (addr.contains(brokers.qsName) && !addr.contains("期权")) {
                DebugLog.i(TAG, "localaddr:" + addr);
                lst.add(addr);
            }
        }
        List<String> addrList2 = new ArrayList<>();
        addrList2.addAll(lst);
        for (String addr : addrList2) {
            DebugLog.i(TAG, "Final addr--->" + addr);
        }
        // The merged list is saved for the server picker and then narrowed by the saved selection
        // for the next connection.
        qlApp.spUtils.putStringList(addrList2, "addr_trade_gp");
        this.addrList = filterAddresses(addrList2, qlApp.spUtils.getString2("select_addr_trade_gp"));
        DebugLog.i(TAG, "读取配置文件:" + "trade_server" + brokers.qsdm + ".ini");
        // The configuration is reset before tradeCfg is fetched again, and the account, auth and
        // branch options are then rebuilt from it.
        qlApp.resetConfigurationFile();
        tradeCfg = qlApp.getTradeCfg();
        loadTradeConfig();
    }

    private void sendLogin(final String account, final String pwd,
                           final int accountType, final String ip) {
        // The handler is attached again, so the login reply reaches this fragment.
        qlApp.mTradegpNet.setHandler(this.handler);
        TradeLoginBean loginBean = new TradeLoginBean();
        loginBean.type = accountType;
        loginBean.att = 0;
        loginBean.market = 0;
        loginBean.account = account;
        loginBean.tradePwd = pwd;
        loginBean.phone = qlApp.spUtils.getString2("phone");
        loginBean.ip = ip;
        loginBean.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        loginBean.imei = qlApp.IMEI;
        loginBean.imsi = qlApp.IMSI;
        loginBean.iccid = qlApp.ICCID;
        loginBean.lineNumber = qlApp.LINENUMBER;
        loginBean.version = "V5.4.0.63(20210309)";
        loginBean.code_yyb = qlApp.yybCode;
        loginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only safeType 4 sends the typed code as safePwd; other modes send an empty string.
        if (safeType == 4) {
            loginBean.safeType = safeType;
            loginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            loginBean.safeType = safeType;
            loginBean.safePwd = "";
        }
        loginBean.fileVersion = qlApp.fileVersion;
        qlApp.mTradegpNet.login(loginBean);
        Gson gson = new Gson();
        // The whole login bean, including the password, is stored encrypted under "gplogin_info".
        qlApp.spUtils.putEncryptedString("gplogin_info", gson.toJson(loginBean));
    }

    private void sendMutualInfo(final String mutualInfo) {
        // Sends the pressed risk dialog key with the account and password from the accepted login.
        app.mTradegpNet.setHandler(this.handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = mutualInfo;
        app.mTradegpNet.querySdxG(sdxInfo);
    }

    private void sendProtocolCheck(final String protocalIndex) {
        // Starts the protocol steps; reply 36 leads to the query, reply 37 to the submit, and
        // reply 39 opens the risk activity.
        app.mTradegpNet.setHandler(this.handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocalIndex;
        app.mTradegpNet.querySdxE(sdxInfo);
    }

    private void sendProtocolQuery(final String protocalIndex) {
        // Sent by the reply-36 branch once the question list has been rebuilt.
        app.mTradegpNet.setHandler(this.handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocalIndex;
        app.mTradegpNet.querySdxD(sdxInfo);
    }

    private void sendProtocolSubmit(final String protocalIndex) {
        // Sent by the reply-37 branch after the answers have been attached to their questions.
        app.mTradegpNet.setHandler(this.handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocalIndex;
        app.mTradegpNet.querySdxB(sdxInfo);
    }

    private void sendModifyPwd(String pwd, String newPwd, int pwdType) {
        // Uses the account and current trade password of the accepted login; reply 25 reports
        // success.
        qlApp.mTradegpNet.setHandler(this.handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = qlApp.gpAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = qlApp.gpAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = pwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = pwdType;
        qlApp.mTradegpNet.changePassword(modfiyPwdBean);
    }
}
